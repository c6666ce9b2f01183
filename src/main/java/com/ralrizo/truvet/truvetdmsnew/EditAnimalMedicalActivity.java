/*
 * Hosts the medical-treatment edit screen: it attaches EditAnimalMedicalFragment with the farm id
 * and the deworm and vaccine name lists, and on Save reads the animal rows that fragment built in
 * its static layout. Save first checks the wallet balance from the session. It then checks the
 * treatment name and each dated row, packs the rows with the farm, user and treatment fields into
 * a JSON object, and posts it through WebPost. A successful reply, Cancel or the Up button returns
 * to HomeActivity, and failures are reported with toasts.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalMedicalActivity extends AppCompatActivity {

    /**
     * Built in onCreate from the application context; its user-detail map supplies walletbalance,
     * farmid and userid.
     */
    SessionManager session;

    private static String CONSULTANT="CONSULTANT";
    private ShowProgress mProgress;
    /**
     * Read once in onCreate, so every later save uses the values captured then.
     */
    HashMap<String, String> mUser;

    /**
     * Looked up again on each save, because both widgets belong to the fragment's layout rather
     * than this activity's.
     */
    AutoCompleteTextView mSpnHealth,mTreatName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_medical_animal);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Session class instance
        session = new SessionManager(getApplicationContext());

        session.checkLogin();

        mUser = session.getUserDetails();
        // Shared progress helper, shown when the post starts and hidden in each of its callbacks.
        mProgress=ShowProgress.getInstance();

        Toolbar toolbar = findViewById(R.id.edit_animal_medical_toolbar);
        setSupportActionBar(toolbar);

        // Kept so the click listener can pass the activity itself, not the anonymous listener, to
        // the popup dialog.
        final EditAnimalMedicalActivity activity=this;

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_medical_save);
        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With too little balance, the save button is disabled and a popup is shown in
                // place of saving, so nothing is posted.
                if(!Utility.isBalanceinWallet(mUser.get("walletbalance")))
                {
                    appCompatButtonSave.setEnabled(false);

                    Utility.showPopupDialog(getApplicationContext(),activity,getResources().getString(R.string.lockedfeatures));


                }
                else {
                    saveAnimalMedicalData();

                }

            }
        });

        AppCompatButton appCompatButton = findViewById(R.id.edit_medical_cancel);
        appCompatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; anything typed in the rows is dropped.
                navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
            }
        });

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment with its arguments, and adding another would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString(EditAnimalMedicalFragment.ARG_FARM_ID,
                    mUser.get("farmid"));
            // Both lists arrive from the launching intent as comma-separated strings, which the
            // fragment splits into arrays.
            arguments.putString(EditAnimalMedicalFragment.ARG_DEWORM_LIST,
                    getIntent().getStringExtra(EditAnimalMedicalFragment.ARG_DEWORM_LIST));
            arguments.putString(EditAnimalMedicalFragment.ARG_VACCINE_LIST,
                    getIntent().getStringExtra(EditAnimalMedicalFragment.ARG_VACCINE_LIST));


            EditAnimalMedicalFragment fragment = new EditAnimalMedicalFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_medical_edit_container, fragment)
                    .commit();
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This ID represents the Home or Up button. In the case of this
        // activity, the Up button is shown.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id==android.R.id.home)
        {
            navigateUpTo(new Intent(this,HomeActivity.class));
            return  true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns false and stops at the first failing check, setting an error on the offending field.
     * It returns true only when at least one row had a date, every dated row passed, and building
     * the JSON raised no exception. Rows with an empty date are skipped rather than rejected.
     */
    public boolean saveAnimalMedicalData() {

        // stays true while no row with a date has been collected
        boolean isError=true;
        mSpnHealth= findViewById(R.id.spn_med_health);

        mTreatName= findViewById(R.id.autoCompleteTextView);


        // Each child is one animal row inflated by the fragment, so the fragment's view must
        // already exist when this runs.
        int rowsCount = EditAnimalMedicalFragment.mParentLinearLayout.getChildCount();
        List<String> mDataVal = new ArrayList<String>();
        List<String> medicalDataList = new ArrayList<String>();

        // The treatment name is checked before any row, so an empty name fails even when dates
        // were entered.
        if (TextUtils.isEmpty(mTreatName.getText().toString())) {

            mTreatName.setError("Required");
            return false;
        } else {
            mTreatName.setError(null);
        }

        for (int i = 0; i < rowsCount; i++)
        {

            EditText mEditText = EditAnimalMedicalFragment.mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_med_date);
            TextView mPrevMediGiven = EditAnimalMedicalFragment.mParentLinearLayout.getChildAt(i).findViewById(R.id.prev_medicine_given);

            String mEditTextValue = mEditText.getText().toString();
            String mPrevMediGivenValue=mPrevMediGiven.getText().toString();

            TextView mAnimalId = EditAnimalMedicalFragment.mParentLinearLayout.getChildAt(i).findViewById(R.id.animal_id_med);
            if(!TextUtils.isEmpty(mEditTextValue))
            {
                isError=false;

                try {

                    // Non-lenient parsing rejects impossible dates such as 32-01-2024 instead of
                    // rolling them into the next month.
                    SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
                    curFormater.setLenient(false);
                    Date mDate=curFormater.parse(mEditTextValue);
                    Date newDate = new Date();
                    // Compared with the current moment, so any later calendar day is rejected.
                    if(mDate.after(newDate)){
                        mEditText.setError("");
                        Toast toast=Toast.makeText(getApplicationContext(),getString(R.string.date_future_error),Toast.LENGTH_LONG);
                        toast.show();
                        return  false;
                    }
                    else {

                        // "NA" marks an animal with no earlier treatment. Otherwise the earlier
                        // date must not be later than the new one: previous 10-03-2024 with new
                        // 05-03-2024 is rejected, while equal dates pass because after() is
                        // strict.
                        if(!mPrevMediGivenValue.equalsIgnoreCase("NA"))
                        {
                            Date prevMediDate=curFormater.parse(mPrevMediGivenValue);
                            if(prevMediDate.after(mDate)) {

                                mEditText.setError("");
                                Toast toast=Toast.makeText(getApplicationContext(),getString(R.string.date_range_error),Toast.LENGTH_LONG);
                                toast.show();
                                return false;
                            }
                        }

                    }




                } catch (ParseException e) {
                    // Reached when either the entered date or the previous-given text fails to
                    // parse; both cases mark the entered date field.
                    mEditText.setError(getResources().getString(R.string.invalid_date));
                    Toast toast=Toast.makeText(getApplicationContext(),getString(R.string.date_format_error),Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }

                // The pair list is reused for each row: the animal id and date are added, wrapped
                // as one JSON array string, then cleared. For example, id A1 dated 05-03-2024
                // yields a row string holding the pair A1 and 05-03-2024.
                mDataVal.add(mAnimalId.getText().toString());
                mDataVal.add(mEditTextValue);
                JSONArray mDataRows = new JSONArray(Arrays.asList(new List[]{mDataVal}));
                medicalDataList.add(mDataRows.toString());
                mDataVal.clear();
            }


        }

        JSONArray mDataRows = new JSONArray(Arrays.asList(new List[]{medicalDataList}));
        // isError became false as soon as any row had a date; with no dated rows the no_changes
        // message is shown and nothing is posted.
        if (!isError) {
            JSONObject data=new JSONObject();
            JSONArray post_id=new JSONArray();
            try {
                post_id.put("all_all");
                data.put("farm_id", mUser.get("farmid"));
                data.put("user_id", mUser.get("userid"));
                data.put("treatmenttype",mSpnHealth.getText().toString());
                data.put("treatmentname",mTreatName.getText().toString());

                // Sent as a single string value made by the Java list's toString: the per-row JSON
                // strings are joined with ", " inside square brackets, not nested as real JSON.
                data.put("medicaldata", medicalDataList.toString());

            } catch (JSONException e) {
                String err=e.getMessage();
                isError=true;
                Toast.makeText(getApplicationContext(),getString(R.string.server_error)+err,Toast.LENGTH_LONG);

            }
            invokeWS(data.toString());
        } else {
            //show warning message of no changes

            Toast toast=Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_changes),Toast.LENGTH_LONG);
            toast.show();

        }
        // A JSONException above sets isError, so the result is then false.
        return !isError;
    }

    /**
     * Posts the serialized JSON to the farm_medicalupd_url resource. WebPost runs the request
     * through execute() and reports back through the listener, whose callbacks hide the progress
     * shown here.
     */
    public void invokeWS(String data) {

        String upd_url=getString(R.string.farm_medicalupd_url);
        mProgress.showProgress(this, "Saving...");
        WebPost farmUdpWs=new WebPost(getApplicationContext(),upd_url,data, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {

                try {
                    mProgress.hideProgress();
                    JSONObject jObj = new JSONObject(result);
                    // On a true status the saved message is shown and the screen returns home.
                    // Otherwise the server's message field is shown and the user stays on the
                    // form; a reply that is not JSON shows server_error.
                    if (jObj.getBoolean("status")) {
                        Toast toast=Toast.makeText(getApplicationContext(),getResources().getString(R.string.data_saved),Toast.LENGTH_LONG);
                        toast.show();

                        navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));

                    } else {
                        // Error in Saving. Get the error message
                        String errorMsg = jObj.getString("message");

                        Toast toast=Toast.makeText(getApplicationContext(),errorMsg,Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    mProgress.hideProgress();
                    Toast toast=Toast.makeText(getApplicationContext(),getResources().getString(R.string.server_error),Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void onError(String error)
            {
                // Transport errors append the error text to the generic error string.
                mProgress.hideProgress();
                Toast toast=Toast.makeText(getApplicationContext(),getResources().getString(R.string.error)+error,Toast.LENGTH_LONG);
                toast.show();
            }
        });
        farmUdpWs.execute();
    }

    /**
     * True only for more than four ASCII letters or digits: "AB123" passes, "AB12" is too short
     * and "AB-123" fails the pattern.
     */
    private boolean isAlphaNumeric(String s) {
        String pattern= "^[a-zA-Z0-9]*$";
        return s.length() > 4 && s.matches(pattern);
    }
}
