/*
 * Runs the add-or-edit farm screen. onCreate reads the farm id and an optional profile flag from
 * the launching intent, sets the toolbar title and wires Save and Cancel. On first creation it
 * adds FarmDetailFragment, which loads an existing farm into the form. Save reads the fragment's
 * fields by the same view ids, validates them, builds a JSON body and posts it through WebPost.
 * The response callback then picks the exit: add mode returns the new id, profile mode refreshes
 * the session and goes home, and a plain update returns the edited values with RESULT_FIRST_USER.
 * mFarmId, mOwnerId and the session's mUser are shared between the request builders and the exit
 * methods.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FarmDetailActivity extends AppCompatActivity {
    /**
     * "0" selects add mode; after a successful add it is replaced by the id the server returns, so
     * the result carries the real id.
     */
    String mFarmId;
    /**
     * Taken at save time from the hidden user_id view that the fragment fills when editing, or "0"
     * when that view is empty; it is also the id returned after a delete.
     */
    String mOwnerId;
    /**
     * A non-empty value selects profile mode, which changes the title and, after saving, refreshes
     * the session copy and navigates to HomeActivity instead of returning a result.
     */
    String mProfile;

    TextView mTxtUserId;
    TextInputEditText mFarmName;
    TextInputEditText mOwnerPhone;
    TextInputEditText mFarmAddress;
    TextInputEditText mOwnerName;
    TextInputEditText mEmail;
    TextInputEditText mPromoCode;
    /**
     * Logged-in user's session details; its "userid" entry is sent as req_user_id with every
     * request.
     */
    HashMap<String, String> mUser;

    SessionManager session;
    ShowProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm_detail);
        Toolbar toolbar = findViewById(R.id.farm_detail_toolbar);
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());
        mProgress = ShowProgress.getInstance();
        session.checkLogin();
        // get user data from session
        mUser = session.getUserDetails();

        // The launching intent must supply "farmid"; the value "0" means a new farm is being
        // added.
        mFarmId = getIntent().getStringExtra("farmid");

        String title;
        mProfile = getIntent().getStringExtra("UpdateProfile");

        if(!TextUtils.isEmpty(mProfile)) {
            title = "Update Profile";
        }
        else {
            title = "Update Farm";
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Add mode overrides profile mode: farmid "0" with UpdateProfile set still shows "Add
            // Farm".
            if (mFarmId.equalsIgnoreCase("0")) {
                actionBar.setTitle("Add Farm");
            } else {
                actionBar.setTitle(title);
            }
        }

        LinearLayout linear_layout = findViewById(R.id.linear_farm_savecancel);

        AppCompatButton btnSave = findViewById(R.id.btn_farm_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                saveFarm();
            }
        });

        AppCompatButton btnCancel = findViewById(R.id.btn_farm_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                navigatetofarmlist();
            }
        });

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The key matches FarmDetailFragment.ARG_FARM_ID, so the fragment sees the same raw
            // extra, including "0".
            arguments.putString("farmid", getIntent().getStringExtra("farmid"));
            FarmDetailFragment fragment = new FarmDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.farm_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up arrow behaves exactly like Cancel and discards unsaved edits.
        if (id == android.R.id.home) {
            navigatetofarmlist();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false at the first failed check or on a JSON error, and true once the request is
     * dispatched, which is before the server has answered.
     */
    private boolean saveFarm()
    {
        // Fields are looked up at save time because they belong to the fragment's layout, which is
        // only attached once the transaction committed in onCreate has run.
        mFarmName = findViewById(R.id.farm_name);
        mOwnerPhone = findViewById(R.id.owner_phone_number);
        mFarmAddress = findViewById(R.id.farm_address);
        mOwnerName = findViewById(R.id.owner_name);
        mEmail = findViewById(R.id.owner_email);
        mTxtUserId = findViewById(R.id.user_id);
        mPromoCode = findViewById(R.id.farm_promo_code);

        // Errors from an earlier attempt are cleared so that only the field failing now is marked;
        // address, email and promo code are never validated here.
        mFarmName.setError(null);
        mOwnerPhone.setError(null);
        mOwnerName.setError(null);

        // Checks run in order and stop at the first failure. For example, with both farm name and
        // owner name empty, only the farm-name toast and error appear.
        if (TextUtils.isEmpty(mFarmName.getText()))
        {
            Toast.makeText(getApplicationContext(), "Farm Name is required", Toast.LENGTH_SHORT).show();
            mFarmName.setError("Required");
            return false;
        }

        if (TextUtils.isEmpty(mOwnerName.getText()))
        {
            Toast.makeText(getApplicationContext(), "Owner Name is required", Toast.LENGTH_SHORT).show();
            mOwnerName.setError("Required");
            return false;
        }

        if (TextUtils.isEmpty(mOwnerPhone.getText()))
        {
            Toast.makeText(getApplicationContext(), "Phone Number is required", Toast.LENGTH_SHORT).show();
            mOwnerPhone.setError("Required");
            return false;
        }

        // The field holds the number without a country prefix; the format check is delegated to
        // Utility.IsValidMobileNumber.
        if (!Utility.IsValidMobileNumber(mOwnerPhone.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "Valid ten digit mobile number is required", Toast.LENGTH_SHORT).show();
            mOwnerPhone.setError("Required");
            return false;
        }

        String farmname = mFarmName.getText().toString();
        String ownername = mOwnerName.getText().toString();
        // The prefix is added only for sending: 9876543210 becomes +919876543210. The fragment
        // strips three characters on load, so an edited record round-trips to the same field text.
        String phonenumber = "+91" + mOwnerPhone.getText().toString();
        String emailid = mEmail.getText().toString();
        String farmaddress = mFarmAddress.getText().toString();
        String promocode = mPromoCode.getText().toString();

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            TextView txtuser = findViewById(R.id.user_id);

            // When editing, the fragment fills the hidden user_id view from the server; for a new
            // farm it stays empty, so "0" is sent.
            if (!TextUtils.isEmpty(txtuser.getText())) {
                mOwnerId = txtuser.getText().toString();
            } else {
                mOwnerId = "0";
            }

            jsonArray.put("all_all");
            jsonObject.put("farm_id", mFarmId);
            jsonObject.put("user_id", mOwnerId);
            jsonObject.put("username", ownername);
            jsonObject.put("phonenumber", phonenumber);
            jsonObject.put("emailid", emailid);
            jsonObject.put("farmname", farmname);
            jsonObject.put("farmaddress", farmaddress);
            // Every save sends the fixed usertype OWNER and registered flag "N", whatever the
            // mode.
            jsonObject.put("usertype", "OWNER");
            jsonObject.put("registered", "N");
            jsonObject.put("promocode", promocode);
            jsonObject.put("req_user_id", mUser.get("userid"));
            // The post is asynchronous; navigation and error reporting happen in the invokeWS
            // callback, not here.
            invokeWS(jsonObject.toString());

        } catch (JSONException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds a confirmation dialog. OK sends the farm id and requesting user to invokeWSForDelete;
     * Cancel only dismisses the dialog.
     */
    private void ShowPopupDialog() {
        try
        {
            View dialogview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupdialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogview);
            builder.setTitle("Confirm Inactivate Farm");

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();

                    try {
                        jsonArray.put("all_all");
                        jsonObject.put("farm_id", mFarmId);
                        jsonObject.put("req_user_id", mUser.get("userid"));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // If building the body fails, no request is sent and the dialog simply
                        // closes.
                        return;
                    }
                    invokeWSForDelete(jsonObject.toString());
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog, posts param to the manage-farm URL and routes the reply. Both
     * callbacks hide the progress dialog before doing anything else.
     */
    public void invokeWS(String param)
    {
        String geturl = getResources().getString(R.string.manage_farm_url);
        mProgress.showProgress(FarmDetailActivity.this, "Saving...");

        WebPost farmsave = new WebPost(getApplicationContext(), geturl,
                param,
                new WebPost.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String s) {
                        mProgress.hideProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A reply without a boolean "status", or one that is not JSON, lands
                            // in the catch and shows the generic server-error toast.
                            boolean status = jsonObject.getBoolean("status");

                            if (status) {
                                Toast.makeText(getApplicationContext(), "Details Updated Successfully",Toast.LENGTH_LONG).show();
                                // In add mode the server's new id is stored under "farmid" before
                                // finishing, so the caller receives it as insertfarmid.
                                if (mFarmId.equalsIgnoreCase("0")) {
                                    mFarmId = jsonObject.getString("farmid");
                                    navigatetouserlistafteradd();
                                }
                                else {
                                    if (!TextUtils.isEmpty(mProfile)) {
                                        // Profile mode updates the cached session details with the
                                        // prefixed phone, so screens that read the session show
                                        // the new values.
                                        session.updateFarmDetails(mFarmName.getText().toString(),
                                                mOwnerName.getText().toString(),
                                                "+91" + mOwnerPhone.getText().toString(),
                                                mEmail.getText().toString());
                                        navigateback();
                                    }
                                    else {
                                        navigatetouserlistafterupd();
                                    }
                                }
                            }
                            else {
                                // On a false status the server's message is shown and the screen
                                // stays open, so the user can correct the form and save again.
                                String errormsg = jsonObject.getString("message");
                                Toast.makeText(getApplicationContext(),errormsg, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException jsonException) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        mProgress.hideProgress();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error) + error, Toast.LENGTH_LONG).show();
                    }
                });
        farmsave.execute();
    }

    /**
     * Reuses the save flow's progress and response handling; on success it finishes with RESULT_OK
     * and the owner id.
     */
    public void invokeWSForDelete(String param)
    {
        mProgress.showProgress(FarmDetailActivity.this, "Saving...");

        WebPost farmdelete = new WebPost(getApplicationContext(), "",
                param,
                new WebPost.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String s) {
                        mProgress.hideProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(s);

                            boolean status = jsonObject.getBoolean("status");
                            if (status) {
                                navigatetouserlistafterdelete();
                            }
                            else {
                                String errormsg = jsonObject.getString("message");
                                Toast.makeText(getApplicationContext(),errormsg, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException jsonException) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        mProgress.hideProgress();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error) + error, Toast.LENGTH_LONG).show();
                    }
                });
        farmdelete.execute();
    }

    /**
     * Goes up to ManageFarmsActivity without setting a result.
     */
    public void navigatetofarmlist(){
        Intent intentfarmmaster = new Intent(this, ManageFarmsActivity.class);
        navigateUpTo(intentfarmmaster);
    }

    /**
     * RESULT_FIRST_USER lets the caller tell an update apart from add and delete, which use
     * RESULT_OK. The phone is returned without the prefix here, e.g. "9876543210".
     */
    public void navigatetouserlistafterupd(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("farm_name", mFarmName.getText().toString());
        returnIntent.putExtra("user_name", mOwnerName.getText().toString());
        returnIntent.putExtra("phone_number", mOwnerPhone.getText().toString());
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    /**
     * Returns mOwnerId as it was set by the last saveFarm call, or null if no save ran first.
     */
    public void navigatetouserlistafterdelete(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("deletedemplid", mOwnerId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Used only in profile mode: it goes up to HomeActivity rather than returning a result to a
     * list.
     */
    public void navigateback(){
        Intent intent = new Intent(this, HomeActivity.class);
        navigateUpTo(intent);
    }

    /**
     * Unlike an update, the phone is returned with the prefix, e.g. "+919876543210", along with
     * the server-assigned farm id.
     */
    public void navigatetouserlistafteradd(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("insertfarmid", mFarmId);
        returnIntent.putExtra("farm_name", mFarmName.getText().toString());
        returnIntent.putExtra("user_name", mOwnerName.getText().toString());
        returnIntent.putExtra("phone_number", "+91" + mOwnerPhone.getText().toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
