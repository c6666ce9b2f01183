/*
 * Lets the user record a treatment for one farm animal and send it to the server, using a form
 * that a hosted fragment builds and wires up. onCreate checks the login, loads the session user,
 * and adds the fragment with the farm id only on a fresh start. The Save button runs
 * saveAnimalTreatData only while the wallet check passes. That method validates the form, builds a
 * JSON body and hands it to invokeWS, which posts it. On a successful reply, UpdateFields clears
 * the form and resets the fragment's static history state, so the next history request fetches
 * again.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting {@link EditAnimalTreatFragment} for recording an animal treatment.
 */
public class EditAnimalTreatActivity extends AppCompatActivity  {
    SessionManager session;
    private ShowProgress mProgress;
    /**
     * Session details keyed by name; this class reads "walletbalance", "farmid" and "userid".
     */
    HashMap<String, String> mUser;
    private static String CONSULTANT = "CONSULTANT";
    AutoCompleteTextView mAnimalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_treat_animal);

        // Pan mode moves the window so the focused field stays in view when the keyboard opens,
        // rather than resizing the layout.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Session class instance
        final Activity activity = this;
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();

        Toolbar toolbar =  findViewById(R.id.edit_animal_treat_toolbar);
        setSupportActionBar(toolbar);
        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_treat_save);
        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked on every tap against the balance stored in the session map, so a balance
                // change takes effect only once the session details are reloaded.
                if (!Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    // Once disabled, the button stays off for the life of this activity, since
                    // nothing in this class enables it again.
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), activity, getResources().getString(R.string.lockedfeatures));
                } else {
                    saveAnimalTreatData();
                }
            }
        });
            AppCompatButton appCompatButtonCancel = findViewById(R.id.edit_treat_cancel);
            appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel leaves without saving, going up to the home screen just as the
                    // toolbar Up button does.
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    navigateUpTo(intent);
                }
            });
        

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The fragment gets the farm id through its arguments, so a rebuilt fragment gets the
            // same value back after a configuration change.
            arguments.putString (EditAnimalTreatFragment.ARG_FARM_ID,
                    mUser.get("farmid") );
            EditAnimalTreatFragment fragment = new EditAnimalTreatFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_treat_edit_container, fragment)
                    .commit();
        }
        ActionBar actionBar = this.getSupportActionBar();
        // Show the Up button in the action bar.
        if (actionBar != null) {
            // The Up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, HomeActivity.class);
            navigateUpTo(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates in a fixed order: animal id, details, treated-by, then the date. It stops at the
     * first failure with a toast, and sets an error on that field where one is given. It returns
     * false on every path, including after the request is sent.
     */
    public boolean saveAnimalTreatData() {

        // Read the form fields.
        mAnimalName = findViewById(R.id.aCTAnimalName);
        TextView selectedAnimalId = findViewById(R.id.txt_select_animal_id);
        TextView treatmentDate = findViewById(R.id.edit_treatement_date);
        TextView treatmentDetails = findViewById(R.id.edit_treatement_details);
        TextView treatedBy = findViewById(R.id.edit_treatement_by);

        // Reset errors.
        treatmentDate.setError(null);
        treatmentDetails.setError(null);
        treatedBy.setError(null);
        mAnimalName.setError(null);

        // Check for a non-empty animal name field.
        if (TextUtils.isEmpty(selectedAnimalId.getText())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.valid_name),Toast.LENGTH_SHORT).show();
            mAnimalName.setError("Invalid Name");
            return false;
        }

        // Check for a non-empty treatment  field.
        if (TextUtils.isEmpty(treatmentDetails.getText())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_treatment_details),Toast.LENGTH_SHORT).show();
            treatmentDetails.setError("Required");
            return false;
        }
        // Check for a non-empty treated animal field.
        if (TextUtils.isEmpty(treatedBy.getText())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_treatment_name),Toast.LENGTH_SHORT).show();
            treatedBy.setError("Required");
            return false;
        }
        // With lenient parsing off, a day 31 in month 2 is rejected rather than rolled into the
        // next month. An empty date field also fails to parse, so it ends in the invalid-date
        // branch.
        java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormat.setLenient(false);
        try {
            Date inDate = simpleDateFormat.parse(treatmentDate.getText().toString());
            Date earliestDate = simpleDateFormat.parse("01-01-1990");
            Date currDate = new Date();

            // A date picked as today parses to midnight, which is not after the current time, so
            // today passes.
            if(inDate.after(currDate)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dot_future_error),Toast.LENGTH_LONG).show();
                return false;
            }
            if(inDate.before(earliestDate)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dot_earliest_error),Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (ParseException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_date),Toast.LENGTH_LONG).show();
            treatmentDate.setError("Invalid");
            return false;
        }

        // Values are sent as the text shown in the form; the date keeps the d-M-yyyy text the
        // picker wrote.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put("all_all");

            jsonObject.put("farm_id", mUser.get("farmid"));
            jsonObject.put("user_id", mUser.get("userid"));
            jsonObject.put("farm_animal_id",selectedAnimalId.getText().toString());
            jsonObject.put("treatment_date",treatmentDate.getText().toString());
            jsonObject.put("treatment_details",treatmentDetails.getText().toString());
            jsonObject.put("treated_by",treatedBy.getText().toString());
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(),Toast.LENGTH_LONG);
        }
        invokeWS(jsonObject.toString());
        return false;
    }
    public void invokeWS(String jsonObject){
        String strURL = getString(R.string.farm_treatupd_url);
        // The progress dialog opens before the request and is closed in each callback path:
        // success, JSON failure and transport error.
        mProgress.showProgress(this, "Saving...");
        WebPost webPost = new WebPost(this.getApplicationContext(), strURL, jsonObject,
                new WebPost.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String result) {
                        try {
                            mProgress.hideProgress();
                            JSONObject jsonObject = new JSONObject(result);
                            // A reply without a boolean "status", or a false status without
                            // "message", throws JSONException and shows the server-error toast.
                            if(jsonObject.getBoolean("status")) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                                // Clearing happens only on success, so a failed save leaves the
                                // user's input in place to retry.
                                UpdateFields();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }

                        }
                        catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        mProgress.hideProgress();
                        Toast.makeText(getApplicationContext(),  getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                    }
                });
        webPost.execute();
    }

    /**
     * Clears the date, details and treated-by fields, but keeps the chosen animal, so several
     * treatments can be entered for one animal in a row.
     */
    private void UpdateFields() {
        TextView treatmentDate = findViewById(R.id.edit_treatement_date);
        TextView treatmentDetails = findViewById(R.id.edit_treatement_details);
        TextView treatedBy = findViewById(R.id.edit_treatement_by);
        TextInputLayout txtTreatHistLayout = findViewById(R.id.txt_treated_history);
        TextInputLayout txtTreatHistoryLayout = findViewById(R.id.txt_treatment_history_layout);
        TextInputEditText mTreatHist = findViewById(R.id.treatmenthistory);
        txtTreatHistLayout.setEndIconDrawable(R.drawable.baseline_expand_more_24);
        // Setting the fragment's static counter back to 0 and marking the history collapsed makes
        // the next expand click call the server again, so the history includes the record just
        // saved.
        EditAnimalTreatFragment.mTreatHistory = 0;
        mTreatHist.setText("");
        EditAnimalTreatFragment.mTreatHistExpanded = false;
        mTreatHist.setVisibility(View.GONE);
        txtTreatHistoryLayout.setVisibility(View.GONE);
        treatmentDate.setText("");
        treatmentDetails.setText("");
        treatedBy.setText("");
    }

    /**
     * Returns true only for strings longer than four characters made entirely of ASCII letters and
     * digits: "abc12" is true, "ab1" is false for length, and "abcd-1" is false for the dash.
     */
    private boolean isAlphaNumeric(String s){
        String pattern= "^[a-zA-Z0-9]*$";
        if (s.length() > 4)
            return s.matches(pattern);
        else
            return false;
    }
}
