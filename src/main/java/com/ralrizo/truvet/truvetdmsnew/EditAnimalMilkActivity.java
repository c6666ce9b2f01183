/*
 * Hosts the milk-record edit screen. It checks the login session, places EditAnimalMilkFragment
 * into its container and handles saving, while the fragment holds the form views. The fragment
 * gets the farm id from the session user map and the cow and buffalo counts from the launching
 * Intent's extras. On Save, saveAnimalMilkData reads the fragment's fields through the activity's
 * own view lookup and packs them into a JSON object. invokeWS posts that JSON and returns to
 * HomeActivity when the server reports success. Saving is gated by the user type and by Utility's
 * wallet balance check.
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
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalMilkActivity extends AppCompatActivity {

    /**
     * Session user details looked up by key; usertype, walletbalance, farmid and userid are read
     * here, and a key absent from the map yields null from get.
     */
    HashMap<String, String> mUser;
    SessionManager session;
    private ShowProgress mProgress;
    /**
     * Compared, ignoring case, with the session's usertype; a match disables saving for the whole
     * screen.
     */
    private static String CONSULTANT = "CONSULTANT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_milk_animal);

        // Pans the window instead of resizing it when the soft keyboard opens, so the focused form
        // field stays in view without relaying out the fragment.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        mUser = session.getUserDetails();

        mProgress = ShowProgress.getInstance();

        Toolbar toolbar = findViewById(R.id.edit_animal_milk_toolbar);
        setSupportActionBar(toolbar);

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_milk_save);
        // Consultant users can view and edit the form but never save, because the button is
        // disabled before any click can reach the listener below.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT)) {
            appCompatButtonSave.setEnabled(false);
        }
        final Activity activity = this;
        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wallet balance is checked on every click, not once at start; a failed check
                // disables the button for the rest of this screen's life and shows the
                // locked-features popup instead of saving.
                if (Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    saveAnimalMilkData();
                } else {
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(),
                            activity, getResources().getString(R.string.lockedfeatures));
                }
            }
        });

        AppCompatButton appCompatButtonCancel = findViewById(R.id.edit_milk_cancel);
        appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns to HomeActivity by up navigation, discarding whatever was typed.
                navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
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
            // The farm id comes from the session, while the two counts are forwarded from the
            // launching Intent under the fragment's own key names, so callers must put their
            // extras under those same keys; an absent extra is passed on as null.
            arguments.putString(EditAnimalMilkFragment.ARG_FARM_ID, mUser.get("farmid"));
            arguments.putString(EditAnimalMilkFragment.COWS_COUNT,
                    getIntent().getStringExtra(EditAnimalMilkFragment.COWS_COUNT));
            arguments.putString(EditAnimalMilkFragment.BUFFS_COUNT,
                    getIntent().getStringExtra(EditAnimalMilkFragment.BUFFS_COUNT));

            EditAnimalMilkFragment fragment = new EditAnimalMilkFragment();
            fragment.setArguments(arguments);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.animal_milk_edit_container, fragment);
            ft.commit();
        }

        // Enables the toolbar's up arrow, which onOptionsItemSelected routes to HomeActivity.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow; every other item falls through to the default
        // handling.
        if (id == android.R.id.home) {
            navigateUpTo(new Intent(this, HomeActivity.class));

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates and submits the form, returning true when a request was started. The views are
     * looked up on the activity, so they resolve to the fragment's fields only once the fragment's
     * view is attached to the container.
     */
    public boolean saveAnimalMilkData() {
        EditText mMilkMornQty = findViewById(R.id.edit_morn_milk_qty);
        EditText mMornAnimalsinMilk = findViewById(R.id.total_animals_in_milk_morn);
        EditText mMilkMornFat = findViewById(R.id.edit_morn_fat);
        EditText mMilkMornSnf = findViewById(R.id.edit_morn_snf);
        EditText mMilkMornCost = findViewById(R.id.edit_morn_cost);
        EditText mMilkEveQty = findViewById(R.id.edit_eve_milk_qty);
        EditText mEveAnimalsinMilk = findViewById(R.id.total_animals_in_milk_eve);
        EditText mMilkEveFat = findViewById(R.id.edit_eve_fat);
        EditText mMilkEveSnf = findViewById(R.id.edit_eve_snf);
        EditText mMilkEveCost = findViewById(R.id.edit_eve_cost);
        AutoCompleteTextView mSpnAnimalType = findViewById(R.id.spn_animal_type);
        TextInputEditText mEditMilkDate = findViewById(R.id.edit_milking_date);

        boolean cancel = false;

        // An empty date marks the field and sets cancel, but checking carries on, so the validity
        // check below still runs on the same text.
        if (TextUtils.isEmpty(mEditMilkDate.getText().toString())) {
            mEditMilkDate.setError("Milking Date Required");
            cancel = true;
        } else {
            mEditMilkDate.setError(null);
        }
        // Any date Utility.isValidDate rejects stops the save here with both a toast and a field
        // error, returning false without sending anything.
        if (!Utility.isValidDate(mEditMilkDate.getText().toString())) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.invalid_date), Toast.LENGTH_LONG).show();
            mEditMilkDate.setError(getResources().getString(R.string.invalid_date));
            return false;
        }

        // A fat or SNF field holding only a decimal point is emptied before sending; the
        // fragment's watcher does the same for the quantity and cost fields, which leaves these
        // four to be handled here.
        if (mMilkMornSnf.getText().toString().equalsIgnoreCase(".")) {
            mMilkMornSnf.setText("");
        }
        if (mMilkMornFat.getText().toString().equalsIgnoreCase(".")) {
            mMilkMornFat.setText("");
        }
        if (mMilkEveSnf.getText().toString().equalsIgnoreCase(".")) {
            mMilkEveSnf.setText("");
        }
        if (mMilkEveFat.getText().toString().equalsIgnoreCase(".")) {
            mMilkEveFat.setText("");
        }

        if (!cancel) {
            JSONObject animalsJsonObj = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray.put("all_all");
                // Farm and user ids come from the session map and the rest from the form; the date
                // is sent as typed, in the day-month-year form the fragment's picker writes.
                animalsJsonObj.put("farm_id", mUser.get("farmid"));
                animalsJsonObj.put("user_id", mUser.get("userid"));
                animalsJsonObj.put("animal_type", mSpnAnimalType.getText().toString());
                animalsJsonObj.put("milkingdate", mEditMilkDate.getText().toString());
                animalsJsonObj.put("morningqty", mMilkMornQty.getText());
                animalsJsonObj.put("morningfat", mMilkMornFat.getText());
                animalsJsonObj.put("morningsnf", mMilkMornSnf.getText());
                animalsJsonObj.put("morningcost", mMilkMornCost.getText());
                animalsJsonObj.put("eveningqty", mMilkEveQty.getText());
                animalsJsonObj.put("eveningfat", mMilkEveFat.getText());
                animalsJsonObj.put("eveningsnf", mMilkEveSnf.getText());
                animalsJsonObj.put("eveningcost", mMilkEveCost.getText());
                animalsJsonObj.put("morninganimals", mMornAnimalsinMilk.getText());
                animalsJsonObj.put("eveninganimals", mEveAnimalsinMilk.getText());
            } catch (JSONException ex) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error) + ex.getMessage(),
                        Toast.LENGTH_LONG).show();
                cancel = true;
            }
            invokeWS(animalsJsonObj.toString());
        }
        // True means a request was started; whether the server saved it is only known later, in
        // invokeWS's listener.
        return !cancel;
    }

    /**
     * Shows the progress dialog, posts the JSON text to the URL held in the animals_milkupd_url
     * resource, and handles the reply in the listener.
     */
    public void invokeWS(String jsonSelection) {
        mProgress.showProgress(this, "Saving...");
        String urlStr = getString(R.string.animals_milkupd_url);
        WebPost wsPost = new WebPost(getApplicationContext(), urlStr, jsonSelection,
                new WebPost.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String result) {
                        JSONObject jsonObj = null;
                        try {
                            // Progress is hidden before parsing so the dialog closes on any reply;
                            // the catch branch hides it as well.
                            mProgress.hideProgress();
                            jsonObj = new JSONObject(result);

                            // Only a true "status" counts as saved and leaves for HomeActivity;
                            // false keeps the form open with its input. A reply lacking "status"
                            // throws and lands in the catch.
                            if (jsonObj.getBoolean("status") == true) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                                navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.data_not_saved), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.error) + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        // Transport failures close the dialog and show the reported text after the
                        // localized error prefix.
                        mProgress.hideProgress();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                    }
                });
        // The request starts here; nothing after this call waits for the reply.
        wsPost.execute();
    }

}
