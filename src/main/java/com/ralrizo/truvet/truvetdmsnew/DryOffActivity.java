/*
 * Hosts the dry off form for one animal. onCreate adds a DryOffFragment that shows the date field,
 * loads the same animal from BreedList.ITEM_MAP by the id in the intent, and wires the save and
 * cancel buttons. Saving validates the date, builds a JSON body and posts it through WebPost. A
 * true status in the reply updates the shared in-memory lists and navigates back. Cancel, the Up
 * button and a successful save share one exit rule: an empty caller extra goes up to
 * BreedListActivity carrying the filter and bulls data, and any other caller starts
 * AlertSummaryActivity.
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

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity for recording the dry off date of an animal.
 */
public class DryOffActivity extends AppCompatActivity {

    /**
     * Shared progress indicator from ShowProgress.getInstance(). It is shown when a post starts
     * and hidden in every callback path of that post.
     */
    private ShowProgress mProgress;
    private BreedList.BreedItem mItem;
    /**
     * Compared case-insensitively with the session's usertype to turn the save button off for that
     * user type.
     */
    private static String CONSULTANT = "CONSULTANT";

    HashMap<String, String> mUser;
    // Session Manager Class
    SessionManager session;
    /**
     * Holds the calleractivity extra. Empty or absent sends every exit to BreedListActivity, and
     * any other value sends it to AlertSummaryActivity.
     */
    private String mCaller;
    /**
     * This and mBullsData are only passed back to BreedListActivity on exit, so the list can
     * reopen with the same filter and bulls data.
     */
    private String mFilter;
    private String mBullsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dryoff_animal);

        // Pan the window when the keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Session class instance
        session = new SessionManager(getApplicationContext());
        session.checkLogin();

        // get user data from session
        mUser = session.getUserDetails();

        mProgress = ShowProgress.getInstance();

        Toolbar toolbar = findViewById(R.id.dryoff_animal_toolbar);
        setSupportActionBar(toolbar);

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the existing fragment, and adding another would put a second form in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The fragment reads the item id and bulls data from its own arguments, so both extras
            // are copied across from the launching intent.
            arguments.putString(DryOffFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(DryOffFragment.ARG_ITEM_ID));
            arguments.putString("farmbullsdata",
                    getIntent().getStringExtra("farmbullsdata"));

            DryOffFragment fragment = new DryOffFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_dryoff_container, fragment)
                    .commit();
        }

        // Looks the animal up with the same id the fragment uses. Its dates and cycle fields feed
        // the validation and the request body.
        mItem = BreedList.ITEM_MAP.get(getIntent().getStringExtra(DryOffFragment.ARG_ITEM_ID));

        mCaller = getIntent().getStringExtra("calleractivity");
        mFilter = getIntent().getStringExtra("filterby");
        mBullsData = getIntent().getStringExtra("farmbullsdata");


        // Save dry off details
        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_dryoff_save);
        // A consultant session gets a disabled save button, so the save path below does not run
        // for it.
        if(mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
            appCompatButtonSave.setEnabled(false);

        final Activity activity = this;

        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wallet balance is checked at click time. With no balance the button is
                // disabled for the rest of this screen's life, and a locked-features popup shows
                // instead of a save.
                if(!Utility.isBalanceinWallet(mUser.get("walletbalance"))){
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(),activity, getResources().getString(R.string.lockedfeatures));
                }
                else
                    saveDryOffData();
            }
        });

        AppCompatButton appCompatButtonCancel = findViewById(R.id.edit_dryoff_cancel);
        appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // When there is no caller, the list gets the filter and bulls data back, and
                // navigateUpTo finishes this screen while returning to the list.
                if (TextUtils.isEmpty(mCaller)) {
                    Intent intent = new Intent(getApplicationContext(), BreedListActivity.class);
                    intent.putExtra("filterby", mFilter);
                    intent.putExtra("farmbullsdata", mBullsData);
                    intent.putExtra("calleractivity", mCaller);
                    navigateUpTo(intent);
                } else {
                    // we are from alerts activity
                    Intent intent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
                    // Any non-empty caller is treated as the alerts screen, so the summary is
                    // started instead of navigating up.
                    startActivity(intent);
                }
            }
        });

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is the animal's tag name from the looked-up item.
            actionBar.setTitle(mItem.animal_tag_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow follows the same two-way exit rule as the cancel button and returns true to
        // mark the event handled.
        if (id == android.R.id.home) {
            if (TextUtils.isEmpty(mCaller))  {
                Intent intent = new Intent(DryOffActivity.this, BreedListActivity.class);
                intent.putExtra("filterby", mFilter);
                intent.putExtra("farmbullsdata", mBullsData);
                intent.putExtra("calleractivity", mCaller);

                navigateUpTo(intent);
            } else {

                Intent toHome = new Intent(getApplicationContext(), AlertSummaryActivity.class);
                startActivity(toHome);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveDryOffData (){
        TextView dryDate = findViewById(R.id.dry_off_date);

        // An empty field gets an inline error and stops here. A filled field clears any earlier
        // error before the date checks.
        if (TextUtils.isEmpty(dryDate.getText())) {
            dryDate.setError("Dry Off Date Required");
            return;
        }
        else dryDate.setError ( null );

        if (!TextUtils.isEmpty(dryDate.getText()) ) {
            // Non-lenient parsing rejects impossible dates, such as day 31 in month 2, instead of
            // rolling them into the next month. The picker writes day and month without zero
            // padding, and this pattern still parses them.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            df.setLenient(false);

            try {
                Date inputdate = df.parse((dryDate.getText()).toString());
                Date systemDate = new Date();
                // Checks run in order and stop at the first failure: a date after now, then a last
                // calving date later than the input, then a birth date later than the input. Each
                // toast names the stored date that failed. A date equal to a stored date passes
                // because after() is strict.
                if (inputdate.after(systemDate)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_future), Toast.LENGTH_LONG).show();
                    return;
                }
                else if ((!TextUtils.isEmpty(mItem.animal_calve_date_last)) && df.parse(mItem.animal_calve_date_last).after(inputdate)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_before_calving) + " (" + mItem.animal_calve_date_last + ")", Toast.LENGTH_LONG).show();
                    return;
                }
                else if ((!TextUtils.isEmpty(mItem.animal_dob)) && df.parse(mItem.animal_dob).after(inputdate)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_before_dob) + " (" + mItem.animal_dob + ")", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (ParseException e) {
                // A malformed stored calving or birth date also ends here, so the format error can
                // show even when the typed date is valid.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.date_format_error), Toast.LENGTH_LONG).show();
                return;
            }
        }

        JSONObject dryoffObject = new JSONObject ();
        JSONArray devices = new JSONArray();
        try {
            devices.put("all_all");

            // Identifies the animal, farm and user. The farm and user ids come from the session
            // map.
            dryoffObject.put("farm_animal_id", mItem.animal_id);
            dryoffObject.put("farm_id", mUser.get("farmid"));
            dryoffObject.put("user_id",  mUser.get("userid"));

            // Cycle info
            dryoffObject.put("animal_cycle_num",  mItem.animal_cycle_num);
            dryoffObject.put("animal_lact_num",  mItem.animal_lact_num);
            dryoffObject.put("animal_cycle_status",  mItem.animal_cycle_status);

            // The date is sent as the typed text, in the same form that passed validation.
            dryoffObject.put("animal_dry_off_date",  dryDate.getText());
        } catch (JSONException e) {
            // A JSON failure stops here, before any network call.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        invokeWS(dryoffObject.toString());
    }

    /**
     * Shows progress, then posts the body to the dry off URL. The result arrives later in one of
     * the two callbacks below.
     */
    public void invokeWS(String jsonData){
        // Show progress icon
        mProgress.showProgress(this, "Saving...");

        // Preparing the web service URL
        String weburl = getString(R.string.animals_dryoff_url);
        WebPost mWebService = new WebPost(getApplicationContext(), weburl, jsonData, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String responseData) {
                try {
                    // Progress is hidden first, so it is cleared whether or not the reply parses.
                    mProgress.hideProgress();
                    // Read the response data
                    JSONObject jsonResponse = new JSONObject(responseData);
                    // getBoolean throws if status is missing or unusable, and the catch reports
                    // that as an error. Local data changes only on a true status.
                    boolean status = jsonResponse.getBoolean("status");
                    if (status == true) {
                        // Local lists are updated only after the server confirms, and that update
                        // also leaves this screen.
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                        // Update the item adapter data
                        updateItemMapDryOff();
                    } else {
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.data_not_saved) , Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Hide progress icon
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errorMsg) {// Hide progress icon
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errorMsg, Toast.LENGTH_LONG).show();
            }
        });
        // execute starts the request, and this method returns before the reply arrives.
        mWebService.execute();
    }

    /**
     * Marks the animal "Dry" in the shared in-memory breeding and animal lists so they show the
     * change without a reload. It then leaves by the same route the cancel button uses.
     */
    public void updateItemMapDryOff() {
        // Update the cycle status and dry off date
        EditText eDryOffdate = findViewById(R.id.dry_off_date);
        // Writes status "Dry" and the field's date text into the breeding list entry, then marks
        // the milk status dry in the animal list, keyed by the same animal id.
        BreedList.updateItemMS(mItem.animal_id, "Dry", eDryOffdate.getText().toString());
        DummyContent.updMilkStatusToDry(mItem.animal_id);

            // Move to the parent activity
        if (TextUtils.isEmpty(mCaller))  {
            Intent intent = new Intent(DryOffActivity.this, BreedListActivity.class);
            intent.putExtra("filterby", mFilter);
            intent.putExtra("farmbullsdata", mBullsData);
            intent.putExtra("calleractivity", mCaller);

            navigateUpTo(intent);
        } else {
            // we are from alerts activity
            Intent toHome = new Intent(getApplicationContext(), AlertSummaryActivity.class);
            startActivity(toHome);
        }
    }
}
