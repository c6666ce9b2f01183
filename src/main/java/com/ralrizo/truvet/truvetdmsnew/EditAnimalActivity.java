/*
 * Lets a user add a new animal, or edit or remove an existing one, on a form hosted by
 * EditAnimalFragment. onCreate looks up the animal in DummyContent.ITEM_MAP by the item_id extra
 * and wires the Save and Cancel buttons. A null mItem means the add case from then on: it decides
 * the title, the farm_animal_id and delete_ind sent, and the return screen. Save calls
 * saveAnimalData, which validates the fields, derives a category from sex and age, builds a JSON
 * object and passes it to invokeWS. On a successful response the in-memory map is changed through
 * updateItemMap or addItemMap, and navigateback picks the screen to return to.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalActivity extends AppCompatActivity {
    /**
     * Animal being edited, looked up by the item_id extra. It is null when the id has no map
     * entry, and every later step treats that as adding a new animal.
     */
    private DummyContent.DummyItem mItem;
    /**
     * Tag from the filterby extra naming the caller. After an edit, navigateback compares it with
     * SEARCHMENU and BREEDSUMM.
     */
    private String mFilterby;
    private ShowProgress mProgress;
    /**
     * Only the non-removal path of saveAnimalData sets this. updateItemMap and addItemMap read it
     * after the server answers, so it must be set before the post is sent.
     */
    private String mAnimalCategory;
    /**
     * Session values keyed by usertype, walletbalance, farmid and userid, as read in this class.
     */
    HashMap<String, String> mUser;
    SessionManager session;
    /**
     * Compared case-insensitively with the session usertype to decide whether Save starts
     * disabled.
     */
    private static String CONSULTANT = "CONSULTANT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_animal);
        // With this mode the window pans rather than resizes when the keyboard opens, so the
        // focused field stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        mUser = session.getUserDetails();

        Toolbar toolbar = findViewById(R.id.edit_animal_toolbar);
        setSupportActionBar(toolbar);
        mFilterby = getIntent().getStringExtra("filterby");
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding another here would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            arguments.putString("user_type", mUser.get("usertype"));
            EditAnimalFragment fragment = new EditAnimalFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_edit_container, fragment)
                    .commit();
        }


        mProgress = ShowProgress.getInstance();

        // Null when item_id is missing or unknown. That null selects the Add Animal title below
        // and the add path when saving.
        mItem = DummyContent.ITEM_MAP.get(getIntent().getStringExtra("item_id"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (mItem != null)
                actionBar.setTitle("Edit Animal");
            else
                actionBar.setTitle("Add Animal");

        }

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_animaldetail_save);
        // Consultant users can view the form but start with Save disabled.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
            appCompatButtonSave.setEnabled(false);
        final EditAnimalActivity activity = this;
        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wallet check runs on every click. When it fails, Save is disabled for the
                // rest of this screen and a popup is shown instead of saving.
                if (!Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), activity ,getResources().getString(R.string.lockedfeatures));
                } else
                    saveAnimalData();

            }
        });

        AppCompatButton appCompatButtonCancel = findViewById(R.id.edit_animaldetail_cancel);
        appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateup();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up arrow takes the same route as Cancel.
        if (id == android.R.id.home) {
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form and posts it. Each failed check either sets an error on its field or
     * shows a toast, then returns before anything is sent, so only the first failure is reported.
     * With the removal box ticked, only a reason is required and every other field check is
     * skipped, but all field values are still sent.
     */
    public void saveAnimalData() {
        JSONObject jsonSave = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // Stays empty unless removal is ticked. It is sent as animal_removal_reason in both cases.
        String animal_remove_reason = "";

        TextView tvAnimalName = findViewById(R.id.edit_animal_name);
        AutoCompleteTextView actvAnimalType = findViewById(R.id.edit_animal_type);
        AutoCompleteTextView actvAnimalBreed = findViewById(R.id.edit_animal_breed);
        TextView tvAnimalDob = findViewById(R.id.edit_dob);
        AutoCompleteTextView actvAnimalSex = findViewById(R.id.edit_animal_sex);
        TextView tvAnimalCalvingDate = findViewById(R.id.edit_calving_date);
        TextView tvAnimalLactNum = findViewById(R.id.edit_lact_num);
        AutoCompleteTextView actvAnimalStatus = findViewById(R.id.edit_animal_milk_status);

        TextInputEditText tedAnimalDelReason = findViewById(R.id.edit_delete_reason);
        // Clears any error left from an earlier attempt before this round of checks.
        tedAnimalDelReason.setError(null);

        AutoCompleteTextView actvAnimalCyclestatus = findViewById(R.id.edit_cycle_status);
        String animal_cycle_status = "";

        CheckBox chkboxDelAnimal = findViewById(R.id.chkbox_del_animal);

        try {
            if (chkboxDelAnimal.isChecked()) {
                if (TextUtils.isEmpty(tedAnimalDelReason.getText())) {
                    tedAnimalDelReason.setError("Enter Reason for Removal");
                    return;
                } else
                    animal_remove_reason = tedAnimalDelReason.getText().toString();
            } else {

                tvAnimalName.setError(null);
                if (TextUtils.isEmpty(tvAnimalName.getText().toString())) {
                    tvAnimalName.setError("Required");
                    return;
                }

                actvAnimalType.setError(null);
                if (TextUtils.isEmpty(actvAnimalType.getText().toString())) {
                    actvAnimalType.setError("Required");
                    return;
                }


                String actvAnimalbreed = actvAnimalBreed.getText().toString();
                actvAnimalBreed.setError(null);
                if (TextUtils.isEmpty(actvAnimalbreed)) {
                    actvAnimalBreed.setError("Required");
                    return;
                }

                String tvAnimaldob = "";
                if (TextUtils.isEmpty(tvAnimalDob.getText().toString())) {
                    tvAnimalDob.setError("Required");
                    return;
                } else
                    tvAnimaldob = tvAnimalDob.getText().toString();

                String actvAnimalsex = actvAnimalSex.getText().toString();
                actvAnimalSex.setError(null);
                if (TextUtils.isEmpty(actvAnimalsex)) {
                    actvAnimalSex.setError("Required");
                    return;
                }

                mAnimalCategory = "";
                // Calving date and lactation number are checked only when at least one is enabled.
                // A calving date needs a nonzero lactation number, a lactation number needs a
                // calving date, and any milk status needs both. For example, date 01-02-2022 with
                // lactation 0 stops with Enter Valid Lactation Number.
                if ((tvAnimalCalvingDate.isEnabled()) || (tvAnimalLactNum.isEnabled())) {
                    if (!TextUtils.isEmpty(tvAnimalCalvingDate.getText().toString())) {
                        if (TextUtils.isEmpty(tvAnimalLactNum.getText().toString())) {
                            tvAnimalLactNum.setError("Required");
                            return;
                        } else if (Integer.parseInt(tvAnimalLactNum.getText().toString()) == 0) {
                            tvAnimalLactNum.setError("Enter Valid Lactation Number");
                            return;
                        }
                    } else {
                        if (!TextUtils.isEmpty(tvAnimalLactNum.getText().toString())) {
                            tvAnimalCalvingDate.setError("Required");
                            return;
                        }
                    }

                    if (!TextUtils.isEmpty(actvAnimalStatus.getText().toString())) {
                        if (TextUtils.isEmpty(tvAnimalCalvingDate.getText().toString())) {
                            tvAnimalCalvingDate.setError("Required");
                            return;
                        } else if (TextUtils.isEmpty(tvAnimalLactNum.getText().toString())) {
                            tvAnimalLactNum.setError("Required");
                            return;
                        }
                    }
                } else {
                    // When both fields are disabled, an existing animal's stored values are
                    // written back into them. The payload below then carries those values
                    // unchanged.
                    if (mItem != null) {
                        tvAnimalLactNum.setText(mItem.animal_lactation_num);
                        tvAnimalCalvingDate.setText(mItem.animal_calve_date);
                    }
                }


                try {
                    // Parsing is strict dd-MM-yyyy. Because setLenient(false) is set, a date like
                    // 31-02-2020 throws ParseException and ends the save with the invalid-date
                    // toast instead of rolling over into March.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    sdf.setLenient(false);

                    Date dob_days = sdf.parse(tvAnimaldob);
                    String dob_compare = "01-01-1990";
                    // The birth date must be no earlier than 01-01-1990 and no later than now.
                    Date dob_1990 = sdf.parse(dob_compare);

                    Date date_now = new Date();
                    if (dob_days.after(date_now)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dob_in_future_err), Toast.LENGTH_LONG).show();
                        return;
                    } else if (dob_days.before(dob_1990)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.yob_in_past_err), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The calving date is checked only while its field is visible. It must not be
                    // in the future and must fall at least 600 days after birth.
                    if (tvAnimalCalvingDate.getVisibility() == View.VISIBLE) {
                        if (!TextUtils.isEmpty(tvAnimalCalvingDate.getText().toString())) {
                            Date calve_days = sdf.parse(tvAnimalCalvingDate.getText().toString());
                            if (calve_days.after(date_now)) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.doc_in_future_err), Toast.LENGTH_LONG).show();
                                return;
                            } else {

                                long diff = calve_days.getTime() - dob_days.getTime();
                                // Converts milliseconds to whole days, truncating toward zero.
                                // Example: birth 01-01-2020 and calving 01-06-2021 are 517 days
                                // apart, which is under 600, so the save stops with the
                                // doc_six_hundred toast.
                                int days_in_between = (int) (diff / (1000 * 60 * 60 * 24));
                                if (days_in_between < 600) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.doc_six_hundred), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }

                    }


                    // Age in whole days from the birth date to now, with any part day dropped.
                    Integer animal_age = (int) ((date_now.getTime() - dob_days.getTime()) / (1000 * 60 * 60 * 24));

                    // Category is derived from sex and age in days
                    if (actvAnimalsex.equalsIgnoreCase("Female")) {
                        // Female age bands: up to 90 days is Calf, 91 to 300 is Growing Heifer,
                        // and 301 to 600 is Heifer only when the calving date is empty; anything
                        // else is Adult. Example: 450 days with no calving date is Heifer, while
                        // the same animal with a calving date is Adult.
                        if (animal_age <= 90)
                            mAnimalCategory = "Calf";
                        else if ((animal_age > 90) && (animal_age <= 300))
                            mAnimalCategory = "Growing Heifer";
                        else if ((animal_age > 300) && (animal_age <= 600) && ((TextUtils.isEmpty(((TextView) findViewById(R.id.edit_calving_date)).getText().toString()))))
                            mAnimalCategory = "Heifer";
                        else mAnimalCategory = "Adult";
                    } else {
                        // Any sex value other than Female (compared case-insensitively) takes the
                        // male bands: up to 60 days is Bull Calf, older is Bull.
                        if (animal_age <= 60)
                            mAnimalCategory = "Bull Calf";
                        else
                            mAnimalCategory = "Bull";
                    }
                } catch (ParseException pe) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_date) + pe.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }


            }

            jsonArray.put("all_all");
            // New animals are sent with farm_animal_id 0 and delete_ind N. Existing animals send
            // their id, plus Y or N from the removal box.
            if (mItem != null) {
                jsonSave.put("farm_animal_id", mItem.animal_id);
                if (((CheckBox) findViewById(R.id.chkbox_del_animal)).isChecked())
                    jsonSave.put("delete_ind", "Y");
                else jsonSave.put("delete_ind", "N");
            } else {
                jsonSave.put("farm_animal_id", "0");
                jsonSave.put("delete_ind", "N");
            }
            jsonSave.put("farm_id", mUser.get("farmid"));
            jsonSave.put("animal_tag_name", ((TextView) findViewById(R.id.edit_animal_name)).getText().toString());
            jsonSave.put("animal_type", actvAnimalType.getText().toString());
            jsonSave.put("animal_breed", actvAnimalBreed.getText().toString());
            jsonSave.put("animal_dob", tvAnimalDob.getText().toString());
            jsonSave.put("animal_sex", actvAnimalSex.getText().toString());

            jsonSave.put("animal_milk_status", actvAnimalStatus.getText().toString());
            jsonSave.put("animal_lactation_num", tvAnimalLactNum.getText().toString());
            jsonSave.put("animal_sire_name", ((TextView) findViewById(R.id.edit_animal_sire_name)).getText().toString());
            jsonSave.put("animal_dam_name", ((TextView) findViewById(R.id.edit_animal_dam_name)).getText().toString());
            jsonSave.put("animal_remarks", ((TextView) findViewById(R.id.edit_animal_remarks)).getText().toString());
            String animal_calve_date = tvAnimalCalvingDate.getText().toString();

            // Cycle status is included only when an existing animal is edited.
            if (mItem != null) {
                animal_cycle_status = actvAnimalCyclestatus.getText().toString();
                if (mItem.animal_cyclestatus.equalsIgnoreCase(animal_cycle_status)) {
                    jsonSave.put("animal_cycle_status", animal_cycle_status);
                } else jsonSave.put("animal_cycle_status", animal_cycle_status);
            }

            jsonSave.put("animal_calve_date", animal_calve_date);
            jsonSave.put("animal_removal_reason", animal_remove_reason);

            jsonSave.put("user_id", mUser.get("userid"));

        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The progress dialog stays up until invokeWS's callback hides it, whether the call
        // succeeds, fails or returns an unreadable body.
        mProgress.showProgress(this, "Saving...");
        invokeWS(jsonSave.toString());
    }

    /**
     * Posts the JSON to animals_upd_url through WebPost, whose listener runs when the request
     * ends. If status is true, action decides the local change: update refreshes or removes the
     * entry, and any other value adds one under the server's farm_animal_id; then navigateback
     * leaves the screen. If status is false, the server's message is shown and the form stays
     * open.
     */
    public void invokeWS(String jsonToPost) {
        String url = getString(R.string.animals_upd_url);

        WebPost wpost = new WebPost(getApplicationContext(), url, jsonToPost, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String response) {
                try {
                    mProgress.hideProgress();
                    JSONObject jsonAnimal = new JSONObject(response);
                    boolean status = jsonAnimal.getBoolean("status");
                    if (status) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();

                        // The form fields are read again here, after the response arrives, so they
                        // must still hold the values that were submitted.
                        if (jsonAnimal.getString("action").equalsIgnoreCase("update"))
                            updateItemMap();
                        else
                            addItemMap(Integer.parseInt(jsonAnimal.getString("farm_animal_id")));


                        navigateback();

                    } else {
                        Toast.makeText(getApplicationContext(), jsonAnimal.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + message, Toast.LENGTH_LONG).show();
            }
        });
        wpost.execute();
    }

    /**
     * Copies a successful update into DummyContent. If the removal box is ticked, the entry is
     * removed with the typed reason. Otherwise every field is taken from the form, together with
     * the category worked out during validation.
     */
    public void updateItemMap() {

        if (((CheckBox) findViewById(R.id.chkbox_del_animal)).isChecked()) {
            DummyContent.removeItem(mItem.animal_id, ((TextView) findViewById(R.id.edit_delete_reason)).getText().toString());
        } else {
            DummyContent.updateItem(
                    mItem.animal_id,
                    ((TextView) findViewById(R.id.edit_animal_name)).getText().toString(),
                    ((AutoCompleteTextView) findViewById(R.id.edit_animal_type)).getText().toString(),
                    ((AutoCompleteTextView) findViewById(R.id.edit_animal_breed)).getText().toString(),
                    ((TextView) findViewById(R.id.edit_dob)).getText().toString(),
                    mAnimalCategory,
                    ((AutoCompleteTextView) findViewById(R.id.edit_animal_sex)).getText().toString(),
                    ((AutoCompleteTextView) findViewById(R.id.edit_animal_milk_status)).getText().toString(),
                    ((TextView) findViewById(R.id.edit_calving_date)).getText().toString(),
                    ((TextView) findViewById(R.id.edit_lact_num)).getText().toString(),
                    ((TextView) findViewById(R.id.edit_animal_sire_name)).getText().toString(),
                    ((TextView) findViewById(R.id.edit_animal_dam_name)).getText().toString(),
                    ((TextView) findViewById(R.id.edit_animal_remarks)).getText().toString(),
                    ((AutoCompleteTextView) findViewById(R.id.edit_cycle_status)).getText().toString()
            );

        }
    }

    /**
     * Adds the saved animal to DummyContent under the id the server returned, using the form
     * values and mAnimalCategory. The last four arguments are always empty, empty, N and empty.
     */
    public void addItemMap(int animal_id) {

        DummyContent.addNewItem(
                animal_id,
                ((TextView) findViewById(R.id.edit_animal_name)).getText().toString(),
                ((AutoCompleteTextView) findViewById(R.id.edit_animal_type)).getText().toString(),
                ((AutoCompleteTextView) findViewById(R.id.edit_animal_breed)).getText().toString(),
                ((TextView) findViewById(R.id.edit_dob)).getText().toString(),
                mAnimalCategory,
                ((AutoCompleteTextView) findViewById(R.id.edit_animal_sex)).getText().toString(),
                ((AutoCompleteTextView) findViewById(R.id.edit_animal_milk_status)).getText().toString(),
                ((TextView) findViewById(R.id.edit_calving_date)).getText().toString(),
                ((TextView) findViewById(R.id.edit_lact_num)).getText().toString(),
                ((TextView) findViewById(R.id.edit_animal_sire_name)).getText().toString(),
                ((TextView) findViewById(R.id.edit_animal_dam_name)).getText().toString(),
                ((TextView) findViewById(R.id.edit_animal_remarks)).getText().toString(),
                "",
                "",
                "N",
                ""
        );

    }

    /**
     * Returns to ManageAnimals through navigateUpTo, which also finishes this activity.
     */
    public void navigateup() {
        Intent intent = new Intent(getApplicationContext(), ManageAnimals.class);
        navigateUpTo(intent);
    }

    /**
     * Picks the screen shown after a successful save. For an edit, SEARCHMENU goes to HomeActivity
     * and BREEDSUMM goes to FarmSummaryActivity with summaryselected BREEDINGSUMMARY; both use
     * FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing instance are cleared. Any other
     * tag, and every add, goes up to ManageAnimals.
     */
    public void navigateback() {
        if (mItem != null) {
            if (mFilterby.equalsIgnoreCase("SEARCHMENU")) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (mFilterby.equalsIgnoreCase("BREEDSUMM")) {
                Intent intent = new Intent(getApplicationContext(), FarmSummaryActivity.class);
                intent.putExtra("summaryselected", "BREEDINGSUMMARY");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), ManageAnimals.class);
                navigateUpTo(intent);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), ManageAnimals.class);
            navigateUpTo(intent);
        }
    }
}
