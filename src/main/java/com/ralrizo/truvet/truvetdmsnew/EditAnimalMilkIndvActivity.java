/*
 * Screen for editing each animal's morning and evening milk values for one date. onCreate hosts
 * EditAnimalMilkIndvFragment, which fetches and shows the rows, and wires up the save, cancel and
 * Up actions. Saving reads the rows straight from the fragment's static parent layout, so the
 * fragment's view must already be created and filled. saveAnimalMilkData validates the date, turns
 * each non-blank row into a small JSON array and passes a JSON object with farm, user, date and
 * rows to invokeWS. invokeWS posts it and returns to HomeActivity on success, while session user
 * details gate the save button by user type and wallet balance.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalMilkIndvActivity extends AppCompatActivity {

    /**
     * User type whose save button is disabled; the comparison is case-insensitive.
     */
    private static String CONSULTANT = "CONSULTANT";
    TextInputEditText mEditMilkDate;
    EditText mMorningCost, mEveningCost, mMorningQty, mMorningFat, mEveningQty, mEveningFat, mMorningSNF, mEveningSNF;
    private ShowProgress mProgress;

    /**
     * Session details read once in onCreate; later code takes usertype, walletbalance, farmid and
     * userid from this map.
     */
    HashMap<String, String> mUser;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_milk_indv_animal);
        session = new SessionManager(getApplicationContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // checkLogin runs before getUserDetails, so the map is only read after the login check.
        session.checkLogin();
        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();

        Toolbar toolbar = findViewById(R.id.edit_animal_milk_indv_toolbar);
        setSupportActionBar(toolbar);

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_milk_indv_save);
        // Consultants get a disabled save button, so the click path below cannot start a save for
        // them.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
        {
            appCompatButtonSave.setEnabled(false);
        }
        final Activity activity = this;
        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click rechecks the wallet balance stored in the session; when Utility
                // reports no balance, the button stays disabled for the rest of this screen and a
                // locked-features popup appears instead of a save.
                if (!Utility.isBalanceinWallet(mUser.get("walletbalance")))
                {
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), activity, getResources().getString(R.string.lockedfeatures));
                }
                else
                    saveAnimalMilkData();
            }
        });

        AppCompatButton cancel = findViewById(R.id.edit_milk_indv_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
            }
        });

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The fragment needs the farm id to build its retrieve query.
            arguments.putString(EditAnimalMilkIndvFragment.ARG_FARM_ID,
                    mUser.get("farmid"));
            EditAnimalMilkIndvFragment fragment = new EditAnimalMilkIndvFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_milk_indv_edit_container, fragment)
                    .commit();
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.milk_mgmt_indv));
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            navigateUpTo(new Intent(this, HomeActivity.class));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when at least one row was queued and the payload was built. It returns
     * false for an invalid date or when every row is blank.
     */
    public boolean saveAnimalMilkData()
    {
        mEditMilkDate = findViewById(R.id.edit_milk_indv_date);
        // An empty date only flags the field here; whether the method stops is decided by the
        // isValidDate check that follows.
        if (TextUtils.isEmpty(mEditMilkDate.getText().toString())) {
            mEditMilkDate.setError("Milking Date Required");
        }
        if(!Utility.isValidDate(mEditMilkDate.getText().toString())){
            Toast.makeText( getApplicationContext(), getResources().getString(R.string.invalid_date), Toast.LENGTH_LONG).show();
            mEditMilkDate.setError(getResources().getString(R.string.invalid_date));

            return false;
        }

        // Static layout set in the fragment's onCreateView; it holds one inflated row per animal
        // from the last retrieve, so nothing is collected before a retrieve has run.
        final LinearLayout mParentLinearLayout = EditAnimalMilkIndvFragment.mParentLinearLayout;

        final int elementCount = mParentLinearLayout.getChildCount();

        final ArrayList<String> item = new ArrayList<>();
        final ArrayList<String> milkingdatad = new ArrayList<>();

        // Starts true so that a screen whose rows are all blank sends nothing and returns false.
        boolean error = true;

        for (int i=0; i<elementCount; ++i)
        {

            TextView animalId = mParentLinearLayout.getChildAt(i).findViewById(R.id.animal_id_milk_indv);
            TextView morningQty = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_milk_indv_morn_cost);
            TextView eveningQty = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_milk_indv_eve_cost);

            String morningqtys = morningQty.getText().toString();
            String eveningqtys = eveningQty.getText().toString();

            // Rows with both fields empty are skipped, and a row with only one field filled gets
            // "0" for the other. For example, id A7 with morning 4 and a blank evening becomes
            // ["A7","4","0"].
            if (!TextUtils.isEmpty(morningqtys) || !TextUtils.isEmpty(eveningqtys)) {
                if (TextUtils.isEmpty(morningqtys)) {

                    morningqtys = "0";

                }
                if (TextUtils.isEmpty(eveningqtys)) {

                    eveningqtys = "0";

                }

                item.add(animalId.getText().toString());
                item.add(morningqtys);
                item.add(eveningqtys);
                // The row is turned into its string at once, so clearing the reused list
                // afterwards does not affect what was stored.
                milkingdatad.add( new JSONArray(item).toString() );
                item.clear();
                error = false;
            }

        }

        JSONArray milkingdataJson = new JSONArray(milkingdatad);

        Toast.makeText(getApplicationContext(), milkingdataJson.toString(), Toast.LENGTH_LONG);

        if (!error)
        {
            final JSONObject jsonSave = new JSONObject();
            final JSONArray jsonArray = new JSONArray();

            try {
                jsonArray.put("all_all");
                jsonSave.put("farm_id", mUser.get("farmid"));
                jsonSave.put("user_id", mUser.get("userid"));
                jsonSave.put("milkingdate",mEditMilkDate.getText().toString());
                // milkingdata is sent as one string, not a nested array. ArrayList.toString joins
                // the row strings, giving for example [["A7","4","0"], ["B2","0","3"]].
                jsonSave.put("milkingdata",milkingdatad.toString());
            } catch (final JSONException e) {
                Toast.makeText( getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                error = true;
            }

            invokeWS(jsonSave.toString());

        }
        return !(error);

    }

    /**
     * Posts the JSON body with WebPost; the listener below runs when the request finishes or
     * fails.
     */
    public void invokeWS(String sObject) {

        mProgress.showProgress(this, "Saving...");

        // Post the milking data to the server.
        String url = getString(R.string.animals_milkindvupd_url);

        WebPost webPost = new WebPost(getApplicationContext(), url, sObject,
                new WebPost.OnTaskDoneListener() {

                    @Override
                    public void onTaskDone(String sResult) {

                        try {
                            // The progress dialog is hidden before parsing, so it also closes when
                            // the response is not valid JSON.
                            mProgress.hideProgress();
                            JSONObject jsonResponse = new JSONObject(sResult);
                            // Only a true status leaves the screen; otherwise the entered values
                            // stay in place for another attempt.
                            if (jsonResponse.getBoolean("status")) {

                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(R.string.data_saved),
                                        Toast.LENGTH_LONG).show();
                                navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));

                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(R.string.data_not_saved),
                                        Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e1) {
                            mProgress.hideProgress();
                            Toast.makeText( getApplicationContext(), getResources().getString(R.string.error) + e1.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    }

                    @Override
                    public void onError(String error) {
                        mProgress.hideProgress();
                        Toast.makeText( getApplicationContext(), getResources().getString(R.string.error) + error, Toast.LENGTH_LONG).show();
                    }


                });
        webPost.execute();

    }

}
