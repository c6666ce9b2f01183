/*
 * Records the outcome of one animal's pregnancy: calved, aborted, and/or a dry-off. The animal is
 * looked up in BreedList.ITEM_MAP by the "item_id" extra. onCreate hosts UpdatePregStatusFragment
 * and wires the Save, Cancel and Up actions. Save runs saveBreedData, which validates the form and
 * builds a JSON payload. invokeWS posts that payload, and on a successful response
 * updateItemMapPreg updates the in-memory lists, re-sorts them and navigates back. saveBreedData
 * sets the fields mDryOff, mDryOffDate, mTxtcomments and mRemarks, and updateItemMapPreg reads
 * them again, so it only works after a save in the same activity instance.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePregStatusActivity extends AppCompatActivity {
    private String mFilter;
    private String mBullsData;
    private BreedList.BreedItem mItem;
    /**
     * Matched case-insensitively against the session's "usertype"; a matching user gets a disabled
     * Save button.
     */
    private static String CONSULTANT = "CONSULTANT";
    /**
     * Stays empty unless a successful save with "Calved" selected returns a "calfid";
     * updateItemMapPreg adds the calf to DummyContent only when this is non-empty.
     */
    private String mCalfId;
    /**
     * Decides where every exit goes: empty means back up to BreedListActivity with the list's
     * filter extras, anything else means AlertSummaryActivity.
     */
    private String mCaller;
    SessionManager session;
    HashMap<String, String> mUser;
    TextView mTxtcomments, mDryOffDate;
    /**
     * Combined remarks built by saveBreedData (existing remarks, new remarks, abort note); the
     * same string is sent to the server and later passed to BreedList.updateItemMapPreg.
     */
    String mRemarks;
    TextInputEditText mTxtRemarks;
    /**
     * Null until saveBreedData looks it up; updateItemMapPreg dereferences it without a lookup of
     * its own.
     */
    SwitchCompat mDryOff;

    /**
     * Progress dialog shown while the save request runs; each branch of the request callback hides
     * it.
     */
    private ShowProgress mProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pregstatus);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // mCalfId is cleared here so a new activity instance never reuses a calf id from an
        // earlier save.
        session = new SessionManager(getApplicationContext());
        mCalfId = "";

        session.checkLogin();
        // Keys read later from this map are "usertype", "walletbalance", "farmid" and "userid".
        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();


        Toolbar toolbar = findViewById(R.id.updpreg_animal_toolbar);
        setSupportActionBar(toolbar);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The same "item_id" extra selects the fragment's content and, on the next lines,
            // mItem.
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            UpdatePregStatusFragment fragment = new UpdatePregStatusFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_updpreg_container, fragment)
                    .commit();
        }

        // Every validation rule and most payload fields below come from this item, such as the AI
        // service date, the animal type, the cycle and lactation numbers and existing remarks.
        mItem = BreedList.ITEM_MAP.get(getIntent().getStringExtra("item_id"));
        mFilter = getIntent().getStringExtra("filterby");
        mBullsData = getIntent().getStringExtra("farmbullsdata");
        mCaller = getIntent().getStringExtra("calleractivity");

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_animalpreg_save);
        // equalsIgnoreCase means "consultant" or any other casing of the constant also disables
        // saving.
        if(mUser.get("usertype").equalsIgnoreCase(CONSULTANT)) {
            appCompatButtonSave.setEnabled(false);
        }
        final Activity activity = this;

        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wallet is checked on every tap. Once it fails, the button is disabled and
                // nothing in this class enables it again while the activity lives.
                if (!Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), activity, getResources().getString(R.string.lockedfeatures));
                } else {
                    saveBreedData();
                }
            }
        });

        AppCompatButton appCompatButtonCancel = findViewById(R.id.edit_animalpreg_cancel);
        appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same two-way navigation as the Up button and the end of updateItemMapPreg; the
                // three places must be kept in step if the return targets change.
                if(TextUtils.isEmpty(mCaller)) {
                    Intent intent = new Intent(getApplicationContext(), BreedListActivity.class);
                    intent.putExtra("filterby", mFilter);
                    intent.putExtra("calleractivity", mCaller);
                    intent.putExtra("farmbullsdata",mBullsData);
                    navigateUpTo(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mItem.animal_tag_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the Up button is handled here; other menu items fall through to the superclass.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            if(TextUtils.isEmpty(mCaller)) {
                Intent previousIntent = new Intent(this, BreedListActivity.class);
                previousIntent.putExtra("filterby", mFilter);
                previousIntent.putExtra("calleractivity", mCaller);
                previousIntent.putExtra("farmbullsdata",mBullsData);
                navigateUpTo(previousIntent);
            } else {
                Intent previousIntent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
                startActivity(previousIntent);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation runs in this order, and each failure except a missing calving date shows a toast
     * and returns before anything is sent. The checks are: something chosen, dry-off date present,
     * dry-off date not in the future, calving or abort date not in the future, the gestation
     * window and calf name when calved, and abort not before AI.
     */
    public void saveBreedData() {
        boolean cancel = false;
        TextView calveDate = findViewById(R.id.preg_calve_date);
        String sCalfSex;
        mTxtcomments = findViewById(R.id.preg_term_text);
        mDryOff = findViewById(R.id.swt_dry_off_preg);
        mDryOffDate = findViewById(R.id.dry_off_date_preg);
        TextView calfNameView = findViewById(R.id.calf_name);
        sCalfSex = ((AutoCompleteTextView) findViewById(R.id.edit_calf_sex)).getText().toString();

        TextView calfReml = findViewById(R.id.calf_remarks);

        mTxtRemarks = findViewById(R.id.edit_remarks);
        mRemarks = "";


        RadioButton rbYes = findViewById(R.id.radioButtonYes);
        RadioButton rbNo = findViewById(R.id.radioButtonNo);

        // With neither radio button checked and dry-off off there is nothing to save.
        if (!rbYes.isChecked() && !rbNo.isChecked() && !mDryOff.isChecked()) {
            Toast.makeText(getApplicationContext(), "No Changes to Save", Toast.LENGTH_LONG).show();
            return;
        }

        if(mDryOff.isChecked() && TextUtils.isEmpty(mDryOffDate.getText())) {
            Toast.makeText(getApplicationContext(), "Enter Dry Off Date", Toast.LENGTH_LONG).show();
            return;
        }
        // A missing calving date only marks the field and sets cancel. The date checks below skip
        // an empty field, and cancel then stops the payload from being built.
        if(TextUtils.isEmpty(calveDate.getText().toString()) && (rbYes.isChecked() || rbNo.isChecked())) {
            calveDate.setError("Date required");
            cancel = true;
        } else {
            calveDate.setError(null);
        }
        // Non-lenient parsing makes a day or month outside its range throw ParseException instead
        // of rolling into the next month; both dates below share this formatter.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        formatter.setLenient(false);
        if(!TextUtils.isEmpty(mDryOffDate.getText())) {
            try {
                Date dryOffDate = formatter.parse(mDryOffDate.getText().toString());
                // Compared with the current moment, so today's date passes.
                if (dryOffDate.after(new Date())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_future), Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (ParseException e) {
                Toast.makeText(getApplicationContext(), "Incorrect Date Format - " + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if(!TextUtils.isEmpty(calveDate.getText())) {
            try {
                Date calvDate = formatter.parse(calveDate.getText().toString());
                // The AI service date is parsed even for an abort. If the stored value is not in
                // dd-MM-yyyy, the same "Incorrect Date Format" toast appears even though the
                // user's date is fine.
                Date fAIDate = formatter.parse(mItem.animal_ai_service_date);
                if (calvDate.after(new Date())) {
                    calveDate.setError("");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.date_future_error), Toast.LENGTH_LONG).show();
                    return;
                } else if (rbYes.isChecked()) {
                    int iDuration;
                    // Whole days between AI and calving, truncated by integer division. Example:
                    // calving 280 days after AI gives 280, inside the cow window of 260 to 300,
                    // while 259 is rejected.
                    long diff = calvDate.getTime() - fAIDate.getTime();
                    iDuration = (int) (diff / (1000 * 60 * 60 * 24));
                    if (mItem.animal_type.equalsIgnoreCase("Cow")) {
                        if (iDuration < 260 || iDuration > 300) {
                            Toast.makeText(getApplicationContext(), "Calving should be approx. between 260 to 300 days for Cows", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        // Any animal_type other than "Cow", in any casing, is held to the buffalo
                        // window of 290 to 330 days.
                        if (iDuration < 290 || iDuration > 330) {
                            Toast.makeText(getApplicationContext(), "Calving should be approx. between 290 to 330 days for Buffaloes", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    if (TextUtils.isEmpty(calfNameView.getText())) {
                        Toast.makeText(getApplicationContext(), "Calf Name required", Toast.LENGTH_LONG).show();
                        calfNameView.setError("Required");
                        return;
                    }
                }
                // after() is strict, so an abort dated the same day as the AI is accepted.
                if (rbNo.isChecked() && fAIDate.after(calvDate)) {
                    Toast.makeText(getApplicationContext(), "Termination cannot be before the AI Date (" + mItem.animal_ai_service_date + ")", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (ParseException e) {
                Toast.makeText(getApplicationContext(), "Incorrect Date Format - " + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // New remarks are appended to the stored ones on a new line; with no stored remarks the
        // new text is used alone, which may be empty.
        if( TextUtils.isEmpty(mItem.remarks)) {
            mRemarks = mTxtRemarks.getText().toString();
        } else {
            mRemarks = mItem.remarks + (TextUtils.isEmpty(mTxtRemarks.getText()) ? "" : "\n" + mTxtRemarks.getText().toString());
        }

        if (!cancel) {
            JSONObject jsonBreedData=new JSONObject();
            JSONArray userEvent = new JSONArray();
            try {
                userEvent.put("all_all");
                jsonBreedData.put("farm_animal_id",mItem.animal_id);
                jsonBreedData.put("farm_id",mUser.get("farmid"));
                // Sent even when only dry-off is chosen, in which case it may be an empty string.
                jsonBreedData.put("animal_calve_date",((TextView) findViewById(R.id.preg_calve_date)).getText().toString());
                if(rbYes.isChecked()) {
                    jsonBreedData.put("animal_update_status","Calved");
                    jsonBreedData.put("animal_preg_status","Calved");
                    jsonBreedData.put("animal_cycle_status","Calved");
                    // Calf details, sire (the AI bull id) and dam (this animal's tag) are sent
                    // only for a calving, so the server can create the calf and reply with its id.
                    jsonBreedData.put("animal_calf_name",calfNameView.getText());
                    jsonBreedData.put("animal_calf_sex",sCalfSex);
                    jsonBreedData.put("animal_calf_remarks", calfReml.getText());
                    jsonBreedData.put("animal_calf_sire", mItem.animal_ai_bull_id);
                    jsonBreedData.put("animal_calf_dam", mItem.animal_tag_name);
                    jsonBreedData.put("animal_calf_type", mItem.animal_type);
                    jsonBreedData.put("animal_calf_breed", mItem.animal_breed);
                } else if(rbNo.isChecked()){
                    // An abort marks the pregnancy aborted but resets the cycle to "Open". It also
                    // appends the abort date and termination text to mRemarks, so the note reaches
                    // both the payload and the local update.
                    jsonBreedData.put("animal_update_status","Aborted");
                    jsonBreedData.put("animal_preg_status","Aborted");
                    jsonBreedData.put("animal_cycle_status","Open");
                    if(!TextUtils.isEmpty(mRemarks)) {
                        mRemarks +=  "\nAborted Date - " + calveDate.getText().toString()
                            + " " + mTxtcomments.getText().toString();
                    } else {
                        mRemarks = "Aborted Date - " + calveDate.getText().toString()
                                + " " + mTxtcomments.getText().toString();
                    }

                } else {
                    // Dry-off-only saves send blank statuses alongside the dry-off date.
                    jsonBreedData.put("animal_update_status","");
                    jsonBreedData.put("animal_preg_status","");
                    jsonBreedData.put("animal_cycle_status","");
                }
                jsonBreedData.put("animal_term_text", mTxtcomments.getText());
                jsonBreedData.put("animal_cycle_num",mItem.animal_cycle_num);
                jsonBreedData.put("animal_lact_num", mItem.animal_lact_num);
                jsonBreedData.put("animal_remarks", mRemarks);
                jsonBreedData.put("user_id",mUser.get("userid"));
                // When the switch is off an empty dry-off date is sent, even if the date field
                // holds text.
                if(mDryOff.isChecked()) {
                    jsonBreedData.put("animal_dry_off_date", mDryOffDate.getText());
                } else {
                    jsonBreedData.put("animal_dry_off_date","");
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            invokeWS(jsonBreedData.toString());
        }
    }
    /**
     * Posts the payload through WebPost and handles the reply in the listener, after execute() on
     * the last line. Only a response whose "status" is true leads to updateItemMapPreg and
     * navigation; a false status shows the server's "message", and a bad response or transport
     * error shows an error toast and leaves the form open.
     */
    public void invokeWS(String jsonParams) {
        mProgress.showProgress(this, "Saving...");
        String sUrl = getString(R.string.animals_pregupd_url);
        WebPost updBreedData = new WebPost(getApplicationContext(), sUrl, jsonParams, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String jsonString) {
                try {
                    mProgress.hideProgress();
                    JSONObject jo = new JSONObject(jsonString);
                    if (jo.getBoolean("status")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                        // The radio button is read again when the reply arrives, so the calf id is
                        // taken only if "Calved" is still selected at that moment.
                        RadioButton rbYes = findViewById(R.id.radioButtonYes);
                        if (rbYes.isChecked()) {
                            mCalfId = jo.getString("calfid");
                        }
                        updateItemMapPreg();
                    } else {
                        Toast.makeText(getApplicationContext(), jo.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onError(String error) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + error, Toast.LENGTH_LONG).show();
            }
        });
        updBreedData.execute();
    }

    /**
     * Applies a saved change to the local data without a reload, then leaves the screen. It
     * re-reads the form views, so they must still hold what saveBreedData sent.
     */
    public void updateItemMapPreg() {
        RadioButton rbYes = findViewById(R.id.radioButtonYes);
        RadioButton rbNo  = findViewById(R.id.radioButtonNo);
        String calveDet = ((TextView) findViewById(R.id.preg_calve_date)).getText().toString();
        String statusUpdate = "";
        // Starts from the animal's current milk status and becomes "Dry" only when the dry-off
        // switch is on.
        String milk_status = mItem.animal_milk_status;
        String dry_off_date = "";

        if (mDryOff.isChecked()) {
            dry_off_date = mDryOffDate.getText().toString();
            DummyContent.updMilkStatusToDry(mItem.animal_id);
            milk_status = "Dry";
        }
        if(rbYes.isChecked()) {
            DummyContent.updCalveDate(mItem.animal_id, calveDet);
            // The calf is added locally only if the server returned an id, which is parsed as an
            // int for DummyContent.addNewItem.
            if (!TextUtils.isEmpty(mCalfId)) {
                String calfName = ((TextView) findViewById(R.id.calf_name)).getText().toString();
                String sCalfSex = ((AutoCompleteTextView) findViewById(R.id.edit_calf_sex)).getText().toString();
                TextView calfReml = findViewById(R.id.calf_remarks);
                // The category is derived from the calf's sex and its age as of the calving date;
                // see calccategory.
                String sCategory = calccategory(sCalfSex, calveDet);

                DummyContent.addNewItem(Integer.parseInt(mCalfId), calfName,
                        mItem.animal_type, mItem.animal_breed, calveDet, sCategory, sCalfSex, "", "",
                        "", mItem.animal_ai_bull_id, mItem.animal_tag_name, calfReml.getText().toString(), "", "", "N", "");
            }
            statusUpdate = "Calved";
        } else if(rbNo.isChecked()) {
            DummyContent.updAbortDate(mItem.animal_id, calveDet);
            // With neither radio button checked statusUpdate stays empty, which is the
            // dry-off-only case.
            statusUpdate = "Aborted";
        }
        BreedList.updateItemMapPreg(mItem.animal_id, calveDet, statusUpdate, milk_status, dry_off_date, mTxtcomments.getText().toString(), mRemarks);
        // Re-sorts the shared list by animal_preg_stat text, then by animal_preg_due_days parsed
        // as a number. Example: with equal status, due days "5" come before "12", whereas a text
        // comparison would put "12" first.
        Collections.sort(BreedList.ITEMS, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                int comp = ((BreedList.BreedItem)lhs).animal_preg_stat.compareTo(((BreedList.BreedItem)rhs).animal_preg_stat);
                if(comp != 0)
                    return comp;

                return Integer.valueOf(Integer.parseInt(((BreedList.BreedItem)lhs).animal_preg_due_days))
                       .compareTo(Integer.valueOf(Integer.parseInt(((BreedList.BreedItem)rhs).animal_preg_due_days)));
            }
        });
        if(TextUtils.isEmpty(mCaller)) {
            Intent previousIntent = new Intent(this, BreedListActivity.class);
            previousIntent.putExtra("filterby", mFilter);
            previousIntent.putExtra("calleractivity", mCaller);
            previousIntent.putExtra("farmbullsdata", mBullsData);
            navigateUpTo(previousIntent);
        } else {
            Intent previousIntent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
            startActivity(previousIntent);
        }
    }

    /**
     * Returns a category from the days elapsed between the calving date and now, or an empty
     * string if the date does not parse.
     */
    private String calccategory(String sCalfSex, String sCaldate) {
        String sCateg = "";
        int iAgeinDays = 0;
        long diff = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        formatter.setLenient(false);
        try {
            Date calvDate = formatter.parse(sCaldate);
            Date today = new Date();
            diff = today.getTime() - calvDate.getTime();
            // Truncated whole days. Because saveBreedData rejects future calving dates, a save
            // made on the calving day gives 0.
            iAgeinDays = (int) (diff / (1000 * 60 * 60 * 24));
            // Females: up to 90 days is "Calf", 91 to 300 is "Growing Heifer", 301 to 600 is
            // "Heifer", and over 600 is "Adult". For example, a female calving recorded 100 days
            // late becomes "Growing Heifer".
            if(sCalfSex.equalsIgnoreCase("Female")) {
                if(iAgeinDays <= 90) {
                    sCateg = "Calf";
                } else if (iAgeinDays > 90 && iAgeinDays <= 300) {
                    sCateg = "Growing Heifer";
                } else if (iAgeinDays > 300 && iAgeinDays <= 600) {
                    sCateg = "Heifer";
                } else if (iAgeinDays > 600) {
                    sCateg = "Adult";
                }
            } else {
                // Any sex other than "Female", including an empty field, uses the bull scale: up
                // to 60 days is "Bull Calf", older is "Bull".
                if(iAgeinDays <= 60) {
                    sCateg = "Bull Calf";
                } else {
                    sCateg = "Bull";
                }
            }

        } catch (ParseException e) {
            return sCateg;
        }

        return sCateg;
    }
}
