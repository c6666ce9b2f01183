/*
 * Edits the users of the current farm. onCreate adds a ManageUsersFragment carrying the farm id,
 * and saveUserData later reads the row views of that fragment directly. Saving is allowed only
 * when the wallet balance check passes; saveUserData checks each row, packs the rows into JSON and
 * posts them through invokeWS. The endpoint invokeWS uses depends on the text of the role field. A
 * successful reply returns to HomeActivity.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageUsersActivity extends AppCompatActivity {

    private ShowProgress mProgress;
    HashMap<String, String> mUser;
    SessionManager session;
    AutoCompleteTextView mSpnRoles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_mgmt);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();

        Toolbar mTopToolbar = findViewById(R.id.edit_manage_users_toolbar);
        setSupportActionBar(mTopToolbar);

        AppCompatButton btnsave=findViewById(R.id.edit_user_save);
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the wallet check fails, the button is disabled and a popup explains that
                // the feature is locked, so nothing is saved.
                if(! Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    btnsave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), ManageUsersActivity.this,getResources().getString(R.string.lockedfeatures));
                }
                else
                    saveUserData();
            }
        });

        AppCompatButton btncancel=findViewById(R.id.edit_user_cancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
            }
        });

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so it is never added twice.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("farm_id",
                    mUser.get("farmid"));
            ManageUsersFragment fragment = new ManageUsersFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.manage_users_container, fragment)
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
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
     * Stops at the first invalid row, marks the field with an error and returns false without
     * sending anything. With no rows, cancel stays true, so nothing is posted and the method
     * returns false.
     */
    public boolean saveUserData() {
        ArrayList<String> uservalues = new ArrayList<>();
        ArrayList<String> jsonreq = new ArrayList<>();

        mSpnRoles = findViewById(R.id.spn_user_roles);
        boolean cancel = true;

        // Rows are read straight from the fragment's layout. Each child is one user row.
        LinearLayout rows = ((ManageUsersFragment) getSupportFragmentManager()
                .findFragmentById(R.id.manage_users_container)).mParentLinearLayout;
        int count = rows.getChildCount();
        //loop through each row

        for (int index = 0; index < count; index++) {

            // Each row is expected to hold hidden and visible views with these ids; the row's user
            // id comes from a TextView within it.
            String userid = ((TextView)rows.getChildAt(index).findViewById(R.id.user_id)).getText().toString();

            TextView userName = rows.getChildAt(index).findViewById(R.id.user_name);

            if (TextUtils.isEmpty(userName.getText().toString())) {
                userName.setError("Required");
                return false;
            }

            TextView phonenumber = rows.getChildAt(index).findViewById(R.id.user_phone);

            if (TextUtils.isEmpty(phonenumber.getText())) {
                phonenumber.setError("Required");
                return false;
            }
            if (!Utility.IsValidMobileNumber(phonenumber.getText().toString())) {
                phonenumber.setError("Valid Number Required");
                return false;
            }

            CheckBox chkdelempl = rows.getChildAt(index).findViewById(R.id.chkbox_del_user);
            String usertype ="";
            TextView emailid = rows.getChildAt(index).findViewById(R.id.user_email);

            // Each row becomes a six-element array in a fixed order: id, name, phone with "+91" in
            // front, an empty user type, email, and "Y" or "N" for the delete box.
            uservalues.add(userid);
            uservalues.add(userName.getText().toString());
            uservalues.add("+91"+phonenumber.getText().toString());
            uservalues.add(usertype);
            uservalues.add(emailid.getText().toString());
            if(chkdelempl.isChecked())
                uservalues.add("Y");
            else
                uservalues.add("N");
            // The row is serialized at once, so the list can be cleared and reused for the next
            // row.
            jsonreq.add(new JSONArray(uservalues).toString());

            uservalues.clear();
            cancel = false;
        }

        if (!cancel) {

            JSONObject jsonroot = new JSONObject();
            JSONArray userarray = new JSONArray();

            try {
                userarray.put("all_all");
                jsonroot.put("farm_id", mUser.get("farmid"));
                jsonroot.put("user_id", mUser.get("userid"));
                // userdata is jsonreq.toString(), which joins the already serialized row arrays as
                // "[row1, row2]" and sends them as one string value rather than a nested JSON
                // array.
                jsonroot.put("userdata", jsonreq.toString());
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG);
                cancel = true;
            }

            invokeWS(jsonroot.toString());
        }

        return !cancel;
    }

    /**
     * Must run after saveUserData, which sets mSpnRoles. The manager endpoint is chosen when the
     * role field reads "Manager" in any letter case; any other text uses the other endpoint.
     */
    public void invokeWS(String payloadreq){

        mProgress.showProgress(this,"Saving...");
        String apiurl="";
        if(mSpnRoles.getText().toString().equalsIgnoreCase("Manager"))
            apiurl=getString(R.string.user_mgrupd_url);
        else
            apiurl=getString(R.string.user_conupd_url);

        WebPost task = new WebPost(getApplicationContext(), apiurl, payloadreq, new WebPost.OnTaskDoneListener() {

            @Override
            public void onTaskDone(String responseData) {

                try {
                    int Status;
                    // The dialog is hidden before parsing, and the catch block hides it again, so
                    // the dialog is dismissed whether parsing succeeds or fails.
                    mProgress.hideProgress();
                    JSONObject jsnobject = new JSONObject(responseData);
                    Status = jsnobject.getBoolean("status") ? 0 : -1;
                    if (Status == 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                        // After a successful save, the app returns to the home screen.
                        navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
                    } else {
                        Toast.makeText(getApplicationContext(), jsnobject.getString("message"), Toast.LENGTH_LONG).show();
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
        task.execute();
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }



}
