/*
 * Records one breeding update for a single animal: an observed heat, an AI readiness check, or a
 * completed AI service, with an optional dry-off date and remarks. onCreate reads the session user
 * and the intent extras, adds UpdateAIStatusFragment with the farm, item and bulls data, and wires
 * the Save and Cancel buttons. Save runs saveBreedData, which validates the entered dates against
 * the animal's BreedList item, picks a branch from the enabled state of the fragment's static
 * controls, builds a JSON payload and passes it to invokeWS. After the server confirms the save,
 * updateItemMapAI copies the change into BreedList and DummyContent using mAnimalOpenCycle and
 * mHeatDateTime, both set in saveBreedData, and then navigates back.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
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

public class UpdateAIStatusActivity extends AppCompatActivity {

    /**
     * Used once to enforce login and to read the user details map.
     */
    SessionManager session;
    /**
     * User details from the session; the keys read are farmid, usertype, walletbalance and userid.
     */
    HashMap<String, String> mUser ;
    /**
     * Animal record looked up in BreedList.ITEM_MAP by the item_id extra; it supplies the ids,
     * counters and stored dates used for validation and for the payload.
     */
    private BreedList.BreedItem mItem;
    /**
     * Set by saveBreedData to InHeat, AIReadyCheck or AIDone before posting, then read by
     * updateItemMapAI to choose the local update; while it stays empty no branch there matches.
     */
    private String mAnimalOpenCycle = "";
    /**
     * Passed unchanged to the fragment and back to BreedListActivity when leaving.
     */
    private String mBullsData;
    /**
     * mRemarks is assembled in saveBreedData and reused by updateItemMapAI; mFilter is the list
     * filter (empty when absent); an empty mCaller means the screen returns to BreedListActivity,
     * otherwise it goes to AlertSummaryActivity.
     */
    private String mRemarks, mFilter, mCaller;
    /**
     * Compared case-insensitively with the session usertype to decide whether Save is disabled.
     */
    private static String CONSULTANT = "CONSULTANT";
    /**
     * Shared progress dialog, shown in invokeWS and hidden on every callback path.
     */
    private ShowProgress mProgress;
    /**
     * Heat date and time in "dd-MM-yyyy HH:mm", or empty when In heat is not ticked with a date.
     */
    private String mHeatDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_aistatus);

        // Pans the window so the focused field stays visible when the keyboard opens, instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
        // Login is checked before the user details are read, because the rest of onCreate depends
        // on them.
        session.checkLogin();

        // get user data from session
        mUser = session.getUserDetails();

        mProgress = ShowProgress.getInstance();

        mFilter = getIntent().getStringExtra("filterby");
        // Normalising to empty lets later equalsIgnoreCase calls and the navigation extras run
        // without a null filter.
        if (TextUtils.isEmpty(mFilter)) {
            mFilter = "";
        }

        mBullsData  = getIntent().getStringExtra("farmbullsdata");

        mCaller  = getIntent().getStringExtra("calleractivity");

        Toolbar toolbar = findViewById(R.id.updai_animal_toolbar);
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
            // The fragment receives the farm id from the session, plus the same item_id and bulls
            // data this activity got.
            arguments.putString("farm_id", mUser.get("farmid"));
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            arguments.putString("farmbullsdata", mBullsData);

            UpdateAIStatusFragment fragment = new UpdateAIStatusFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_updai_container, fragment)
                    .commit();
        }


        // Get the requested item.
        mItem = BreedList.ITEM_MAP.get(getIntent().getStringExtra("item_id"));

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_animalai_save);
        // Either condition on its own disables Save: a consultant user, or a list opened with the
        // "Fresh" filter.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT)  || mFilter.equalsIgnoreCase("Fresh")) {
            appCompatButtonSave.setEnabled(false);
        }

        final Activity activity = this;
        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wallet balance is checked at click time; when it fails, Save stays disabled
                // for the rest of this screen and a locked-features popup is shown instead of
                // saving.
                if (!Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), activity,
                            getResources().getString(R.string.lockedfeatures));
                }else{
                    saveBreedData();
                }
            }
        });

        AppCompatButton appCompatButtonCancel = findViewById(R.id.edit_animalai_cancel);
        appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty caller means the screen was opened from the breed list, so navigateUpTo
                // returns there with the filter, caller and bulls data to restore the same list;
                // any caller value opens the alert summary instead.
                if (TextUtils.isEmpty(mCaller)) {
                    Intent detailIntent = new Intent(getApplicationContext(), BreedListActivity.class);
                    detailIntent.putExtra("filterby", mFilter);
                    detailIntent.putExtra("calleractivity", mCaller);
                    detailIntent.putExtra("farmbullsdata", mBullsData);
                    navigateUpTo(detailIntent);
                }else{
                    Intent alertIntent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
                    startActivity(alertIntent);
                }
            }
        });

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is the animal's tag name, which relies on mItem having been found in
            // ITEM_MAP.
            actionBar.setTitle(mItem.animal_tag_name);
        }
    }

    /**
     * The Up button behaves exactly like Cancel and returns true to consume the event; every other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            if (TextUtils.isEmpty(mCaller)) {
                Intent detailIntent = new Intent(this, BreedListActivity.class);
                detailIntent.putExtra("filterby", mFilter);
                detailIntent.putExtra("calleractivity", mCaller);
                detailIntent.putExtra("farmbullsdata", mBullsData);
                navigateUpTo(detailIntent);
            }else{
                Intent alertIntent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
                startActivity(alertIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the inputs and, if they pass, posts one update. The order is remarks, dry-off
     * date, a no-change check, then one of three branches; any failure shows an error or a toast
     * and returns without posting.
     */
    public void saveBreedData(){

        SwitchCompat mIsDryOff = findViewById(R.id.swt_dry_off_ai);
        TextView mDryOffDate = findViewById(R.id.dry_off_date_ai);
        TextView mRemarksControl = findViewById(R.id.edit_remarks);
        TextView mPrevRemarksControl = findViewById(R.id.edit_previous_remarks);

        String lv_PrevRemarks = "";
        String lv_Remarks = "";

        // With previous remarks present, new text goes on a new line after them: previous
        // "Checked" plus new "Treated" gives "Checked\nTreated", and an empty new remark leaves
        // "Checked". Without previous remarks, mRemarks is just the new text.
        if (!TextUtils.isEmpty(mPrevRemarksControl.getText())) {
            lv_PrevRemarks = mPrevRemarksControl.getText().toString();
            lv_Remarks = (!TextUtils.isEmpty(mRemarksControl.getText()) ? "\n" + mRemarksControl.getText().toString() : "");
            mRemarks = lv_PrevRemarks + lv_Remarks;
        }else{
            mRemarks = mRemarksControl.getText().toString();
        }

        // A ticked dry-off switch needs a date; the field error marks it.
        if (mIsDryOff.isChecked() && TextUtils.isEmpty(mDryOffDate.getText())) {
            mDryOffDate.setError("Required");
            return;
        }
        // Clears an earlier Required error once the dry-off input is acceptable.
        mDryOffDate.setError(null);

        // The date is validated whenever the field has text, even with the switch off, because
        // only the text is tested here.
        if (!TextUtils.isEmpty(mDryOffDate.getText())) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            // Strict parsing rejects an out-of-range day or month rather than rolling it into the
            // next month.
            dateFormat.setLenient(false);
            try {
                Date dryOffDate = dateFormat.parse(mDryOffDate.getText().toString());
                Date today = new Date();
                // The parsed date is midnight of that day and is compared with the current
                // instant, so today's date passes and tomorrow's fails.
                if (dryOffDate.after(today)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_future),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only a calving date strictly after the dry-off date is rejected; the same day
                // passes.
                if (!TextUtils.isEmpty(mItem.animal_calve_date_last)) {
                    Date date_Calved = dateFormat.parse(mItem.animal_calve_date_last);
                    if (date_Calved.after(dryOffDate)) {
                        Toast.makeText(getApplicationContext(), "Dry off date cannot be before last Calving (" + mItem.animal_calve_date_last + ")",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                if (!TextUtils.isEmpty(mItem.animal_dob)) {
                    Date date_dob = dateFormat.parse(mItem.animal_dob);
                    if (date_dob.after(dryOffDate)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dry_off_date_before_dob)
                                + " (" + mItem.animal_dob + ")", Toast.LENGTH_LONG).show();
                        return;
                    }
                }


            } catch (ParseException pe) {
                // Parse errors from the entered date and from the stored calving or birth date
                // strings all end here.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.date_format_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Check if any of the AI records have changed.
        if (!UpdateAIStatusFragment.mInHeat.isChecked() &&
                !mIsDryOff.isChecked()) {
            // Reached when neither In heat nor dry-off is ticked; this gate runs before the branch
            // choice, so the other two branches also stop here unless one of these is ticked.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_changes), Toast.LENGTH_LONG).show();
            return;
        }


        // The branch is chosen by the fragment controls' enabled state, not by what is ticked: In
        // heat enabled gives the heat update, otherwise AI ready enabled gives the readiness
        // check, otherwise the AI service update.
        if (UpdateAIStatusFragment.mInHeat.isEnabled()) {

            LinearLayout ll_override_ai_check = findViewById(R.id.ll_override_ai_check);
            SwitchCompat mIsOverride = findViewById(R.id.swt_override_check);

            // Set before validation; it only takes effect in updateItemMapAI, which runs after a
            // successful post.
            mAnimalOpenCycle = "InHeat";
            TextView mHeatDate = findViewById(R.id.edit_heat_date);
            TextView mHeatTime = findViewById(R.id.edit_heat_time);

            // Heat fields are validated only when In heat is ticked; with only dry-off ticked, the
            // heat update is still posted with an empty heat date and time.
            if (UpdateAIStatusFragment.mInHeat.isChecked()) {

                if (TextUtils.isEmpty(mHeatDate.getText())) {
                    mHeatDate.setError("Required");
                    return;
                }

                if (TextUtils.isEmpty(mHeatTime.getText())) {
                    mHeatTime.setError("Required");
                    return;
                }

                // Date and time are joined with one space and parsed strictly as a single value,
                // so both parts must match the pattern.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                dateFormat.setLenient(false);
                try {
                    Date heatDateTime = dateFormat.parse(mHeatDate.getText().toString() + " " +mHeatTime.getText().toString());

                    Date todayDate = new Date();

                    if (heatDateTime.after(todayDate)) {
                        Toast.makeText(getApplicationContext(), "Heat date and time cannot be in the future",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The stored first-heat value is parsed with the same date-and-time pattern,
                    // so it must include a time; an equal value passes.
                    if (!TextUtils.isEmpty(mItem.animal_first_heat_datetime)) {
                        Date date_heat = dateFormat.parse(mItem.animal_first_heat_datetime);
                        if (date_heat.after(heatDateTime)) {
                            Toast.makeText(getApplicationContext(), "Heat date and time cannot be before first heat date and time (" + mItem.animal_first_heat_datetime + ")",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    if (!TextUtils.isEmpty(mItem.animal_prev_heatdatetime)) {
                        Date date_heat = dateFormat.parse(mItem.animal_prev_heatdatetime);
                        if (date_heat.after(heatDateTime)) {
                            Toast.makeText(getApplicationContext(), "Heat date and time cannot be before previous heat date and time (" + mItem.animal_prev_heatdatetime + ")",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // This date-only parser stays lenient for the birth date and becomes strict
                    // once set below, which also applies to the abort date parse.
                    SimpleDateFormat calveDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    if (!TextUtils.isEmpty(mItem.animal_dob)) {
                        Date date_dob = calveDateFormat.parse(mItem.animal_dob);
                        // Milliseconds are divided by 86,400,000 and truncated, so only whole days
                        // count: 300 days and 23 hours gives 300 and is rejected, meaning at least
                        // 301 full days are needed.
                        int diffinDays = (int) ((heatDateTime.getTime() - date_dob.getTime()) / (1000 * 60 * 60 * 24));
                        if (diffinDays <= 300) {
                            Toast.makeText(getApplicationContext(), "Heat Date should be at least 300 days after date of birth (" + mItem.animal_dob + ")",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    if (!TextUtils.isEmpty(mItem.animal_calve_date_last)) {

                        calveDateFormat.setLenient(false);
                        Date date_Calved = calveDateFormat.parse(mItem.animal_calve_date_last);

                        int diffinDays = (int) ((heatDateTime.getTime() - date_Calved.getTime()) / (1000 * 60 * 60 * 24));
                        // Days since calving decide the outcome: 21 to 40 shows the override row
                        // and needs the override switch (35 without it is rejected, with it
                        // passes), 20 or fewer is always rejected, and above 40 passes.
                        if (diffinDays <= 40 && diffinDays > 20) {
                            ll_override_ai_check.setVisibility(View.VISIBLE);
                            if (!mIsOverride.isChecked()) {
                                Toast.makeText(getApplicationContext(), "Heat observed should be atleast 40 days after Calving (" + mItem.animal_calve_date_last + "), please review Heat Date or Override date check",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // Also catches a negative difference, where the heat comes before the last
                        // calving, and hides the override row because overriding is not allowed
                        // here.
                        if (diffinDays <= 20) {
                            ll_override_ai_check.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Heat observed should be 20 days after Calving (" + mItem.animal_calve_date_last + "), please review Heat Date",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    }

                    if (!TextUtils.isEmpty(mItem.animal_abort_date)) {
                        Date date_abort = calveDateFormat.parse(mItem.animal_abort_date);
                        int diffinDays = (int) ((heatDateTime.getTime() - date_abort.getTime()) / (1000 * 60 * 60 * 24));
                        // Thirty days or fewer after an abort is rejected; 30 days and 12 hours
                        // truncates to 30 and fails.
                        if (diffinDays <= 30) {
                            Toast.makeText(getApplicationContext(), "Heat date and time have to be at least 30 days after abort date (" + mItem.animal_abort_date + ")",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                } catch (ParseException pe) {

                    // The parser's message is appended so the user can see which value failed.
                    Toast.makeText(getApplicationContext(), "Incorrect Date Format - " + pe.getMessage(),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            JSONObject breedObj = new JSONObject();
            JSONArray keysArray = new JSONArray();
            try {

                keysArray.put("all_all");

                breedObj.put("farm_animal_id", mItem.animal_id);
                breedObj.put("farm_id", mUser.get("farmid"));

                // Kept in a field so that updateItemMapAI can write the same heat value into
                // BreedList after the post succeeds.
                if (UpdateAIStatusFragment.mInHeat.isChecked() && !TextUtils.isEmpty(mHeatDate.getText().toString())) {
                    mHeatDateTime = mHeatDate.getText().toString() + " " + mHeatTime.getText().toString();
                } else {
                    mHeatDateTime = "";
                }
                breedObj.put("animal_heat_datetime", mHeatDateTime);
                // A heat update keeps the cycle Open; cycle, lactation and AI counters are sent
                // unchanged from mItem.
                breedObj.put("animal_cycle_status", "Open");
                breedObj.put("animal_update_status", "InHeat");
                breedObj.put("animal_cycle_num", mItem.animal_cycle_num);
                breedObj.put("animal_lact_num", mItem.animal_lact_num);
                breedObj.put("animal_ai_num", mItem.animal_ai_num);
                breedObj.put("remarks", mRemarks);
                breedObj.put("user_id", mUser.get("userid"));

                if (mIsDryOff.isChecked()) {
                    breedObj.put("animal_dry_off_date", mDryOffDate.getText());
                } else {
                    breedObj.put("animal_dry_off_date", "");
                }

            } catch (JSONException je) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + je.getMessage(),
                        Toast.LENGTH_LONG).show();
            }

            invokeWS(breedObj.toString());

        } else if (UpdateAIStatusFragment.mAIReady.isEnabled()) {

            // Readiness branch, reached when In heat is disabled and AI ready is enabled.
            mAnimalOpenCycle = "AIReadyCheck";

            // At least one of ready, not ready or dry-off must be ticked.
            if (!UpdateAIStatusFragment.mReadyforAI.isChecked() &&
                    !UpdateAIStatusFragment.mNotReadyforAI.isChecked() &&
                    !mIsDryOff.isChecked()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_changes), Toast.LENGTH_LONG).show();
                return;
            }


            // Gives "Y" for ready and "N" for not ready, with "N" winning if both are ticked, and
            // empty when only dry-off is ticked.
            String mCycleReady = (UpdateAIStatusFragment.mReadyforAI.isChecked() ? "Y" : "");
            mCycleReady = (UpdateAIStatusFragment.mNotReadyforAI.isChecked() ? "N" : mCycleReady);

            JSONObject breedObj = new JSONObject();
            JSONArray keysArray = new JSONArray();
            try {

                keysArray.put("all_all");

                breedObj.put("farm_animal_id", mItem.animal_id);
                breedObj.put("farm_id", mUser.get("farmid"));
                breedObj.put("animal_cycle_status", "Open");
                breedObj.put("animal_update_status", "AIReadyCheck");
                breedObj.put("animal_cycle_num", mItem.animal_cycle_num);
                breedObj.put("animal_ai_ready", mCycleReady);
                breedObj.put("animal_lact_num", mItem.animal_lact_num);
                breedObj.put("animal_ai_num", mItem.animal_ai_num);
                breedObj.put("user_id", mUser.get("userid"));

                breedObj.put("remarks", mRemarks);

                if (mIsDryOff.isChecked()) {
                    breedObj.put("animal_dry_off_date", mDryOffDate.getText());
                } else {
                    breedObj.put("animal_dry_off_date", "");
                }

            } catch (JSONException je) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + je.getMessage(),
                        Toast.LENGTH_LONG).show();
            }

            invokeWS(breedObj.toString());

        } else {
            // AI service branch, reached when neither the In heat nor the AI ready control is
            // enabled.
            mAnimalOpenCycle = "AIDone";
            TextView mAINum = findViewById(R.id.ai_number);
            TextView mServiceDate = findViewById(R.id.edit_service_date);
            TextView mBullId = findViewById(R.id.edit_bull_id);

            // Required fields are checked in order: AI number, service date, then the date rules,
            // then bull info.
            if (TextUtils.isEmpty(mAINum.getText().toString())) {
                mAINum.setError("AI Number required");
                return;
            }

            if (TextUtils.isEmpty(mServiceDate.getText().toString())) {
                mServiceDate.setError("Service Date required");
                return;
            }

            TextView mHeatDate = findViewById(R.id.edit_heat_date);
            LinearLayout ll_override_ai_check = findViewById(R.id.ll_override_ai_check);
            SwitchCompat mIsOverride = findViewById(R.id.swt_override_check);



            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            dateFormat.setLenient(false);
            try {
                Date serviceDate = dateFormat.parse(mServiceDate.getText().toString());
                // The heat date field is read with the date-only pattern; an empty or malformed
                // value raises ParseException and shows the date format error.
                Date heatDate = dateFormat.parse(mHeatDate.getText().toString());
                // Truncated whole days from heat to service: a service one or more days after the
                // heat shows the override row and needs the override switch (heat on day 10 and
                // service on day 11 gives 1), while the same day gives 0 and passes.
                int diffinDays = (int) ( (serviceDate.getTime() - heatDate.getTime()) / (1000 * 60 * 60 * 24) );
                if(diffinDays >= 1){
                    ll_override_ai_check.setVisibility(View.VISIBLE);
                    if(!mIsOverride.isChecked()){
                        Toast.makeText(getApplicationContext(), "Heat observed atleast a day before AI Service Date, please review AI Service Date or Override check",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // A service before the heat gives a negative difference, which skips the override
                // check above and is rejected here.
                if(heatDate.after(serviceDate)){
                    Toast.makeText(getApplicationContext(), "AI cannot be before Heat Date", Toast.LENGTH_LONG).show();
                    return;
                }

                Date today = new Date();
                // Future service dates are rejected; today's date parses to midnight and passes.
                if(serviceDate.after(today)){
                    Toast.makeText(getApplicationContext(), "AI Service date cannot be in the future", Toast.LENGTH_LONG).show();
                    return;
                }

            }catch (ParseException e){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.date_format_error),
                        Toast.LENGTH_LONG).show();
                return;
            }



            // Bull info is checked only after all the date checks pass.
            if (TextUtils.isEmpty(mBullId.getText().toString())) {
                mBullId.setError("Bull Info required");
                return;
            }

            JSONObject breedObj = new JSONObject();
            JSONArray keysArray = new JSONArray();
            try {

                keysArray.put("all_all");

                breedObj.put("farm_animal_id", mItem.animal_id);
                breedObj.put("farm_id", mUser.get("farmid"));
                breedObj.put("animal_ai_service_date", mServiceDate.getText().toString());
                breedObj.put("animal_ai_num", mAINum.getText().toString());
                breedObj.put("animal_ai_bull_id", mBullId.getText().toString());
                // Recording a service marks the cycle Bred and the pregnancy status as the "no"
                // string resource.
                breedObj.put("animal_update_status", "AIDone");
                breedObj.put("animal_cycle_status", "Bred");
                breedObj.put("animal_cycle_num", mItem.animal_cycle_num);
                breedObj.put("animal_lact_num", mItem.animal_lact_num);
                breedObj.put("animal_preg_status", getString(R.string.animal_preg_status_no));
                breedObj.put("user_id", mUser.get("userid"));

                breedObj.put("remarks", mRemarks);

                if (mIsDryOff.isChecked()) {
                    breedObj.put("animal_dry_off_date", mDryOffDate.getText());
                } else {
                    breedObj.put("animal_dry_off_date", "");
                }

            } catch (JSONException je) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + je.getMessage(),
                        Toast.LENGTH_LONG).show();
            }

            invokeWS(breedObj.toString());
        }
    }

    /**
     * Shows the progress dialog and posts the JSON to the update URL from resources; every
     * callback path hides the dialog. A response whose "status" is true saves locally through
     * updateItemMapAI, false shows a not-saved toast, and a missing status or non-JSON text shows
     * the error toast.
     */
    public void invokeWS(String miObj){
        mProgress.showProgress(UpdateAIStatusActivity.this, "Saving...");

        String breed_url = getString(R.string.animals_aiupd_url);
        new WebPost(getApplicationContext(), breed_url, miObj, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String taskOutput) {
                JSONObject jsonRootObject = null;
                try {
                    mProgress.hideProgress();
                    jsonRootObject = new JSONObject(taskOutput);
                    boolean statusbreed = jsonRootObject.getBoolean("status");
                    if (statusbreed) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                        updateItemMapAI();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_not_saved), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException je) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + je.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errMsg) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errMsg,
                        Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Runs only after a confirmed save and reads the views again, so they must still hold the
     * posted values. The dry-off change applies to any branch; then the branch stored in
     * mAnimalOpenCycle chooses the item update.
     */
    public void updateItemMapAI(){

        SwitchCompat mIsDryOff = findViewById(R.id.swt_dry_off_ai);
        TextView mDryOffDate = findViewById(R.id.dry_off_date_ai);
        if (mIsDryOff.isChecked()) {
            // Marks the item as Dry with the entered date in BreedList and also updates the milk
            // status in DummyContent.
            BreedList.updateItemMS(mItem.animal_id, "Dry", mDryOffDate.getText().toString());
            DummyContent.updMilkStatusToDry(mItem.animal_id);
        }

        // Service details update BreedList, and DummyContent gets the same Bred cycle status.
        if (mAnimalOpenCycle.equalsIgnoreCase("AIDone")){
            TextView mAINum = findViewById(R.id.ai_number);
            TextView mServiceDate = findViewById(R.id.edit_service_date);
            TextView mBullId = findViewById(R.id.edit_bull_id);
            BreedList.updateItemAI(mItem.animal_id, mAINum.getText().toString(), mServiceDate.getText().toString(),
                    mBullId.getText().toString(), getString(R.string.animal_preg_status_no), "Bred", mRemarks);
            DummyContent.updCycleStatus(mItem.animal_id, "Bred");
        }

        if (mAnimalOpenCycle.equalsIgnoreCase("AIReadyCheck")){
            // Recomputed with the same rule as the posted value, so "N" wins if both are ticked.
            String mCycleReady = (UpdateAIStatusFragment.mReadyforAI.isChecked() ? "Y" : "");
            mCycleReady = (UpdateAIStatusFragment.mNotReadyforAI.isChecked() ? "N" : mCycleReady );
            BreedList.updateItemAICheckReady(mItem.animal_id, mCycleReady, mRemarks);
        }

        if (mAnimalOpenCycle.equalsIgnoreCase("InHeat")){
            // Uses the heat value saved in saveBreedData, which is empty when only dry-off was
            // recorded.
            BreedList.updateItemAIHeat(mItem.animal_id, mHeatDateTime, mRemarks);
        }

        // Return to the calling screen.
        if (TextUtils.isEmpty(mCaller)) {
            // Leaves the screen the same way Cancel does, so the breed list reopens with its
            // filter and bulls data.
            Intent detailIntent = new Intent(UpdateAIStatusActivity.this, BreedListActivity.class);
            detailIntent.putExtra("filterby", mFilter);
            detailIntent.putExtra("farmbullsdata", mBullsData);
            detailIntent.putExtra("calleractivity", mCaller);
            navigateUpTo(detailIntent);
        }else{
            Intent alertIntent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
            startActivity(alertIntent);
        }
    }

}
