/*
 * Runs the pregnancy-diagnosis update screen for one animal. It adds UpdatePDStatusFragment, which
 * builds the form, and later reads that form back by view id. A save passes through a
 * wallet-balance check, a confirmation dialog, validation in saveBreedData and a JSON post in
 * invokeWS. When the reply's "status" is true, updateItemMapPD updates the in-memory BreedList and
 * DummyContent records, re-sorts BreedList.ITEMS and leaves the screen. The filter, bulls-data and
 * caller extras are kept so the screen it leaves for can be rebuilt; an empty caller means
 * up-navigation to BreedListActivity, otherwise AlertSummaryActivity is started.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePDStatusActivity extends AppCompatActivity {

    /**
     * Animal being edited, looked up from BreedList.ITEM_MAP by the "item_id" extra; its id, dates
     * and counters feed both validation and the posted JSON.
     */
    private BreedList.BreedItem mItem;
    /**
     * Passed back unchanged in the intent extras when returning to BreedListActivity.
     */
    private String mFilter;
    private String mBullsData;
    /**
     * An empty or missing caller selects BreedListActivity as the exit screen; any other value
     * leads to AlertSummaryActivity.
     */
    private String mCaller;
    private ShowProgress mProgress;
    /**
     * Remarks text built in saveBreedData and reused by updateItemMapPD, so the local record gets
     * the same text that was posted.
     */
    private String mRemarks;
    /**
     * Compared case-insensitively with the session's "usertype" value to decide whether saving is
     * allowed.
     */
    private static String CONSULTANT = "CONSULTANT";

    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;

    SessionManager session;
    HashMap<String, String> mUser;
    /**
     * These view fields are assigned only inside saveBreedData, from views the fragment inflated,
     * so updateItemMapPD relies on saveBreedData having run first.
     */
    RadioButton mrbYes;
    RadioButton mrbNo;

    SwitchCompat mDryOff;
    TextView mDryOffDate;
    SwitchCompat mOverrideCheck;
    LinearLayout mPregConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pdstatus);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        mUser = session.getUserDetails();

        mProgress = ShowProgress.getInstance();

        Toolbar toolbar = findViewById(R.id.updpd_animal_toolbar);
        setSupportActionBar(toolbar);

        UpdatePDStatusActivity activity = this;

        // On a fresh start the fragment is created here; after recreation the fragment manager
        // restores the existing one, and adding another would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString(UpdatePDStatusFragment.ARG_ITEM_ID, getIntent().getStringExtra("item_id"));
            UpdatePDStatusFragment fragment = new UpdatePDStatusFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_updpd_container, fragment)
                    .commit();
        }
        // Uses the same id the fragment receives, so both look up the same entry in
        // BreedList.ITEM_MAP.
        mItem = BreedList.ITEM_MAP.get(getIntent().getStringExtra("item_id"));

        mFilter = getIntent().getStringExtra("filterby");
        mBullsData = getIntent().getStringExtra("farmbullsdata");
        mCaller = getIntent().getStringExtra("calleractivity");

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_animalpd_save);

        // Consultant users see the form but the Save button is disabled from the start.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT)) {
              appCompatButtonSave.setEnabled(false);
        }

        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wallet check runs on every tap; once it fails, the button stays disabled for
                // the rest of this screen's life.
                if (!Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), activity, getResources().getString(R.string.lockedfeatures));
                    return;
                }

                // Saving does not start here; only the dialog's OK button calls saveBreedData.
                ShowPopupDialog();
            }
        });

        AppCompatButton appCompatButton = findViewById(R.id.edit_animalpd_cancel);
        appCompatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty caller means the user came from the breed list, so the list is restored
                // with its filter and bulls data; otherwise the alert summary is opened.
                if (TextUtils.isEmpty(mCaller)) {
                    Intent intent = new Intent(getApplicationContext(), BreedListActivity.class);
                    intent.putExtra("filterby", mFilter);
                    intent.putExtra("farmbullsdata", mBullsData);
                    intent.putExtra("calleractivity", mCaller);
                    UpdatePDStatusActivity.this.navigateUpTo(intent);
                }
                else {
                    // start AlertSummaryActivity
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
        // The Up arrow always returns to BreedListActivity, whatever the caller was, and does not
        // pass the caller extra.
        if (id == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), BreedListActivity.class);
            intent.putExtra("filterby", mFilter);
            intent.putExtra("farmbullsdata", mBullsData);
            navigateUpTo(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form and posts it through invokeWS. Some checks show a toast and return at
     * once; the "no changes" and missing dry-off date checks only set isError, so later checks
     * still run and may add their own toast, but nothing is posted. Views are found by id in the
     * fragment's layout, so this must run after the fragment view exists.
     */
    public void saveBreedData() {

        mrbYes = findViewById(R.id.radioButtonYes);
        mrbNo = findViewById(R.id.radioButtonNo);
        mDryOffDate = findViewById(R.id.dry_off_date);
        mDryOff = findViewById(R.id.swt_dry_off);
        mOverrideCheck = findViewById(R.id.swt_preg_confirm);
        mPregConfirm = findViewById(R.id.ll_confirm_preg);

        TextView tvRemarks =  findViewById(R.id.edit_remarks);
        TextView tvPrevRemarks = findViewById(R.id.edit_previous_remarks);

        boolean isError = false;

        // Example: previous remarks "Heat seen" and new remarks "Checked" become "Heat
        // seen\nChecked"; an empty new remark leaves the previous text unchanged, with no trailing
        // newline.
        if (!TextUtils.isEmpty(tvPrevRemarks.getText())) {
            String prevText = tvPrevRemarks.getText().toString();
            String currText = "";
            if (!TextUtils.isEmpty(tvRemarks.getText()))
                currText = "\n" + tvRemarks.getText().toString();
            mRemarks = prevText + currText;
        }
        else
            mRemarks = tvRemarks.getText().toString();

        // With neither pregnancy answer chosen and the dry-off switch off there is nothing to
        // send.
        if (!mrbYes.isChecked() && !mrbNo.isChecked() && !mDryOff.isChecked()) {
            Toast.makeText(getApplicationContext(), "No Changes to Save", Toast.LENGTH_LONG).show();
            isError = true;
        }

        if (mDryOff.isChecked() && TextUtils.isEmpty(mDryOffDate.getText())) {
            Toast.makeText(getApplicationContext(), "Enter Dry Off Date", Toast.LENGTH_LONG).show();
            isError = true;
        }

        // The fragment clears this field whenever the dry-off switch is turned off, so these
        // checks normally apply only to a dry-off date the user kept.
        if (!TextUtils.isEmpty(mDryOffDate.getText())) {
            // This formatter is left lenient, so an out-of-range day or month rolls over instead
            // of failing; the AI date check below turns leniency off.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            try {
                Date dryOffDate = sdf.parse(mDryOffDate.getText().toString());
                Date currentDate = new Date();
                // Reject if dryOffdate > currentDate
                if (dryOffDate.after(currentDate)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_future),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Reject if dryOffDate < dob || dryOffdate < lastCalveDate
                if (!TextUtils.isEmpty(mItem.animal_calve_date_last)) {
                    Date lastCalveDate = sdf.parse(mItem.animal_calve_date_last);

                    // Date.after is strict, so a dry-off date equal to the last calving date is
                    // accepted; the birth-date check below works the same way.
                    if (lastCalveDate.after(dryOffDate)) {
                        Toast.makeText(getApplicationContext(), "Dry off date cannot be before last Calving (" +
                                mItem.animal_calve_date_last + ")", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (!TextUtils.isEmpty(mItem.animal_dob)) {
                    Date animalDob = sdf.parse(mItem.animal_dob);
                    if (animalDob.after(dryOffDate)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_before_dob)
                                + " (" + mItem.animal_dob + ")", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

            } catch (ParseException parseExp) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.date_format_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Pregnancy checks need at least 28 whole days since the AI service date. Example: 19 days
        // after AI, "Yes" is rejected outright, while "No" is rejected until the override switch
        // is on; the first attempt reveals that switch through mPregConfirm.
        if (mrbYes.isChecked() || mrbNo.isChecked()) {
            TextView aiDate = findViewById(R.id.text_ai_date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setLenient(false);
            try {
                Date aiDay = sdf.parse(aiDate.getText().toString());
                Date currDay = new Date();

                long diff = currDay.getTime() - aiDay.getTime();

                // Integer division truncates, so 27 days and 23 hours counts as 27 and is still
                // under the limit; the divisor 86,400,000 fits in an int.
                int days = (int) (diff / (1000 * 60 * 60 * 24));
                String error = "Pregnancy confirmation possible only after 28 days from AI Service date";
                if (days < 28) {
                    if (mrbNo.isChecked()) {
                        if (!mOverrideCheck.isChecked()) {
                            Toast.makeText(getApplicationContext(), "If animal is not pregnant, override the check and Save",
                                    Toast.LENGTH_LONG).show();
                            mPregConfirm.setVisibility(View.VISIBLE);
                            return;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } catch (ParseException parseExp) {
                Toast.makeText(getApplicationContext(), "Incorrect Date Format - " + parseExp.getMessage(),
                        Toast.LENGTH_LONG).show();
                return;
            }

        }

        // Each validation that returned early never reaches this point, so only isError can still
        // block the post here.
        if (!isError) {
            JSONObject jsonInput = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray.put("all_all");
                jsonInput.put("farm_animal_id", mItem.animal_id);
                jsonInput.put("farm_id", mUser.get("farmid"));

                // Yes maps to Pregnant, No maps to Open and NotPregnant, and with neither chosen
                // (a dry-off-only save) all three status fields are sent empty.
                if (mrbYes.isChecked()) {
                    jsonInput.put("animal_update_status", "Pregnant");
                    jsonInput.put("animal_preg_status", getString(R.string.animal_preg_status_yes));
                    jsonInput.put("animal_cycle_status", "Pregnant");
                } else if (mrbNo.isChecked()) {
                    jsonInput.put("animal_cycle_status", "Open");
                    jsonInput.put("animal_preg_status", "No");
                    jsonInput.put("animal_update_status", "NotPregnant");
                } else {
                    jsonInput.put("animal_cycle_status", "");
                    jsonInput.put("animal_preg_status", "");
                    jsonInput.put("animal_update_status", "");
                }

                jsonInput.put("animal_cycle_num", mItem.animal_cycle_num);
                jsonInput.put("animal_lact_num", mItem.animal_lact_num);
                jsonInput.put("remarks", mRemarks);
                jsonInput.put("user_id", mUser.get("userid"));
                // The dry-off date is sent only when the switch is on; otherwise an empty string
                // tells the service there is no dry-off date.
                if (mDryOff.isChecked())
                    jsonInput.put("animal_dry_off_date", mDryOffDate.getText());
                else
                    jsonInput.put("animal_dry_off_date", "");

            } catch (JSONException jsonExp) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + jsonExp.getMessage(),
                        Toast.LENGTH_LONG).show();
            }

            invokeWS(jsonInput.toString());
        }
    }

    /**
     * Posts the JSON body to the URL held in the animals_pdupd_url resource. The progress
     * indicator is hidden on every outcome: success, unparsable reply and onError. The reply must
     * be a JSON object with a boolean "status"; only true leads to updateItemMapPD, which also
     * navigates away, so a failed save leaves the form open for another try.
     */
    public void invokeWS(String jsonInput) {
        mProgress.showProgress(this, "Saving...");
        String url = getString(R.string.animals_pdupd_url);
        WebPost webPost = new WebPost(getApplicationContext(), url, jsonInput, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject jObj = new JSONObject(result);
                    boolean status = jObj.getBoolean("status");
                    if (status) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                        updateItemMapPD();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.data_not_saved), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException jsonExp) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + jsonExp.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + error,
                        Toast.LENGTH_LONG).show();
            }
        });
        webPost.execute();
    }

    /**
     * Shows the confirmation dialog built from the popupdialog layout; OK runs saveBreedData and
     * Cancel just closes it. Any exception while building the dialog is printed and no dialog
     * appears.
     */
    private void ShowPopupDialog() {

        try {

            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            View promptView = layoutInflater.inflate(R.layout.popupdialog, null);

            // The builder takes the activity rather than the application context, because a dialog
            // window needs an activity window to attach to.
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(UpdatePDStatusActivity.this);
            alertDialogBuilderUserInput.setView(promptView);

            String title = "Confirm Pregnancy Selection";

            alertDialogBuilderUserInput.setTitle(title);

            // set dialog message
            alertDialogBuilderUserInput
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // save the selection; the item map is updated once saved
                                    saveBreedData();

                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });

            // create and show alert dialog
            AlertDialog alertDialog = alertDialogBuilderUserInput.create();
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Mirrors the saved values into the in-memory lists so the list screen shows them without
     * reloading. Yes stores preg status "Yes" and cycle "Pregnant"; No stores an empty preg status
     * and cycle "Open"; with neither, both stay empty. An active dry-off switch also turns the
     * milk status to "Dry".
     */
    public  void  updateItemMapPD() {
        String strMilking = mItem.animal_milk_status;

        String strDryOffDate = "";
        if (mDryOff.isChecked()) {
            strDryOffDate = mDryOffDate.getText().toString();
            DummyContent.updMilkStatusToDry(mItem.animal_id);
            strMilking = "Dry";
        }

        String strPregstatus = "";
        String strCycleStatus = "";
        if (mrbYes.isChecked()) {
            strPregstatus = "Yes";
            strCycleStatus = "Pregnant";
        } else if (mrbNo.isChecked()) {
            strCycleStatus = "Open";
        }

        BreedList.updateItemPD(mItem.animal_id, strPregstatus, strCycleStatus,
                strMilking, strDryOffDate, mRemarks);

        // DummyContent's cycle status changes only when one of the pregnancy answers was chosen.
        if (!TextUtils.isEmpty(strCycleStatus))
            DummyContent.updCycleStatus(mItem.animal_id, strCycleStatus);
        // Sort by pregnancy status, then by due days

        Collections.sort(BreedList.ITEMS, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                BreedList.BreedItem firstAnimal = (BreedList.BreedItem) o1;
                BreedList.BreedItem secondAnimal = (BreedList.BreedItem) o2;
                int result = firstAnimal.animal_preg_stat.compareTo(secondAnimal.animal_preg_stat);
                if (result != 0)
                    return result;
                Integer firstInt = Integer.valueOf(Integer.parseInt(firstAnimal.animal_preg_due_days));
                Integer secondInt = Integer.valueOf(Integer.parseInt(secondAnimal.animal_preg_due_days));
                return firstInt.compareTo(secondInt);
            }
        });

        // Leaves the screen the same way the Cancel button does once the local data has been
        // updated.
        if (TextUtils.isEmpty(mCaller)) {
            Intent intent = new Intent(UpdatePDStatusActivity.this, BreedListActivity.class);
            intent.putExtra("filterby", mFilter);
            intent.putExtra("farmbullsdata", mBullsData);
            intent.putExtra("calleractivity", mCaller);
            navigateUpTo(intent);
        }
        else {
            // start AlertSummaryActivity
            Intent intent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
            startActivity(intent);
        }

    }

}
