/*
 * Runs the expense entry screen for the signed-in user's farm. onCreate reads the session user
 * map, turns off saving for consultant users and, on first creation, adds an ExpenseMgmtFragment
 * carrying the farm id and the animal count. A save click first checks the wallet balance.
 * saveExpenseData then reads the date and fifteen expense fields straight from the fragment's
 * inflated views, builds a JSON object and passes it to invokeWS. invokeWS posts it and returns to
 * HomeActivity when the server reports success.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseMgmtActivity extends AppCompatActivity  {
    /**
     * Compared case-insensitively with the session's usertype; a match leaves the save button
     * disabled from the start.
     */
    private static String CONSULTANT = "CONSULTANT";
    /**
     * User details are read from the session once in onCreate. The click handlers and the save
     * code reuse this map for usertype, walletbalance, farmid and userid.
     */
    HashMap<String, String> mUser;
    private ShowProgress mProgress;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_mgmt);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();

        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();
        Toolbar toolbar = findViewById(R.id.edit_expense_toolbar);
        setSupportActionBar(toolbar);

        final AppCompatButton appCompatButtonSave = findViewById(R.id.expense_save);

        if(mUser.get("usertype").equalsIgnoreCase(CONSULTANT)){
            appCompatButtonSave.setEnabled(false);
        }

        final Activity activity = this;
        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The balance comes from the session map cached in onCreate. When the check fails,
                // the button stays disabled for the rest of this screen's life and a popup is
                // shown instead of saving.
                if(!Utility.isBalanceinWallet(mUser.get("walletbalance"))){

                    appCompatButtonSave.setEnabled(false);

                    Utility.showPopupDialog(
                            getApplicationContext(),
                            activity,
                            getResources().getString(R.string.lockedfeatures));
                }
                else{
                    saveExpenseData();
                }
            }
        });

        AppCompatButton appCompatCancel = findViewById(R.id.expense_cancel);
        appCompatCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel drops whatever was typed and goes up to HomeActivity without saving.
                navigateUpTo(new Intent(getApplicationContext(),HomeActivity.class));
            }
        });


        // Only the first creation adds the fragment. After recreation the fragment manager
        // restores the existing one, so adding another would stack a second form in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();

            arguments.putString(ExpenseMgmtFragment.ARG_FARM_ID,
                    mUser.get("farmid"));
            // The count is passed through from the launching intent's "farmanimalscount" extra.
            // The fragment puts it in all five animals fields as a default.
            arguments.putString(ExpenseMgmtFragment.ANIMALS_COUNT,
                    getIntent().getStringExtra("farmanimalscount"));

            ExpenseMgmtFragment fragment = new ExpenseMgmtFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.expense_container, fragment)
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            navigateUpTo(new Intent(this, HomeActivity.class));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the form from the views the fragment inflated into expense_container, so the fragment
     * must already be attached. An empty date sets the field error and cancel. An invalid date
     * returns false at once. Otherwise the JSON is built and sent, and the method returns true
     * unless building the JSON failed.
     */
    public boolean saveExpenseData(){
        boolean cancel = false;
        TextView tvExpenseDate = findViewById(R.id.edit_expense_date);

        if(TextUtils.isEmpty(tvExpenseDate.getText().toString())) {
            tvExpenseDate.setError("Expense Date Required");
            cancel = true;
        }
        else{
            tvExpenseDate.setError(null);
        }

        // The invalid-date error replaces any "required" error set above. Nothing is sent when
        // this branch returns.
        if(!Utility.isValidDate(tvExpenseDate.getText().toString())){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_date), Toast.LENGTH_LONG).show();
            tvExpenseDate.setError(getResources().getString(R.string.invalid_date));
            return false;
        }

        if (!cancel)
        {
            // Keys pair each category (feed, labour, medicine, treat, misc) with its detail, cost
            // and animals fields. All values are sent as the raw text typed, with no numeric
            // parsing here.
            JSONObject putJson = new JSONObject();
            JSONArray dataArray = new JSONArray();

            try{
                dataArray.put("all_all");
                putJson.put("farm_id", mUser.get("farmid"));
                putJson.put("user_id", mUser.get("userid"));
                putJson.put("expensedate", tvExpenseDate.getText().toString());
                putJson.put("feedexpensedetail",((EditText) findViewById(R.id.exp_feed_details)).getText().toString());
                putJson.put("feedexpensecost",((EditText) findViewById(R.id.exp_feed_cost)).getText().toString());
                putJson.put("feedexpenseanimals",((EditText) findViewById(R.id.exp_feed_animals)).getText().toString());
                putJson.put("labourexpensedetail",((EditText) findViewById(R.id.exp_labour_details)).getText().toString());
                putJson.put("labourexpensecost",((EditText) findViewById(R.id.exp_labour_cost)).getText().toString());
                putJson.put("labourexpenseanimals",((EditText) findViewById(R.id.exp_labour_animals)).getText().toString());
                putJson.put("medicineexpensedetail",((EditText) findViewById(R.id.exp_medicine_details)).getText().toString());
                putJson.put("medicineexpensecost",((EditText) findViewById(R.id.exp_medicine_cost)).getText().toString());
                putJson.put("medicineexpenseanimals",((EditText) findViewById(R.id.exp_medicine_animals)).getText().toString());
                putJson.put("treatexpensedetail",((EditText) findViewById(R.id.exp_treat_details)).getText().toString());
                putJson.put("treatexpensecost",((EditText) findViewById(R.id.exp_treat_cost)).getText().toString());
                putJson.put("treatexpenseanimals",((EditText) findViewById(R.id.exp_treat_animals)).getText().toString());
                putJson.put("miscexpensedetail",((EditText) findViewById(R.id.exp_misc_details)).getText().toString());
                putJson.put("miscexpensecost",((EditText) findViewById(R.id.exp_misc_cost)).getText().toString());
                putJson.put("miscexpenseanimals",((EditText) findViewById(R.id.exp_misc_animals)).getText().toString());

            }
            catch(JSONException e){
                // A JSON build failure makes the method return false and shows the exception
                // message. The request below is still issued with whatever was put so far.
                cancel = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error)+e.getMessage(),Toast.LENGTH_LONG).show();
            }

            invokeWS(putJson.toString());
        }

        return !cancel;
    }


    /**
     * Shows a progress dialog, then posts the JSON to the farm_expupd_url resource. The listener
     * decides what happens next from the server's reply.
     */
    public void invokeWS(String jsonForm){

        mProgress.showProgress(this, "Saving...");
        String saveURL = getString(R.string.farm_expupd_url);

        new WebPost(
                getApplicationContext(),
                saveURL,
                jsonForm,
                new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String jsonResult) {
                // The progress dialog is hidden on every outcome: parsed reply, parse failure, or
                // the onError path.
                try{
                    mProgress.hideProgress();
                    JSONObject jobject = new JSONObject(jsonResult);
                    // The reply must be a JSON object with a boolean "status". A missing key or
                    // non-JSON text lands in the catch below.
                    Boolean status = jobject.getBoolean("status");

                    if(status)
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_saved),Toast.LENGTH_LONG).show();
                        // On success the form is left for HomeActivity, so a saved entry is not
                        // submitted twice from this screen.
                        navigateUpTo(new Intent(getApplicationContext(),HomeActivity.class));
                    }
                    else{
                        // On a false status the server's "message" text is shown and the user
                        // stays on the form to correct it.
                        Toast.makeText(getApplicationContext(), jobject.getString("message"),Toast.LENGTH_LONG).show();
                    }
                }
                catch(JSONException e){
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onError(String msg) {
                // A transport failure keeps the form intact and only shows the error text.
                mProgress.hideProgress();
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.error) + msg,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }).execute();

    }

}
