/*
 * Hosts an OwnMixFragment where the user fills in concentrate rows, then hands the result back to
 * the calling screen. onCreate checks login, reads the "nutritiveid" extra, wires the OK and
 * Cancel buttons and, on first creation only, adds the fragment with the nutritive id and edit
 * flag. OK validates cost and weight in every row, refills OwnMixList from those rows and finishes
 * with RESULT_OK. Cancel and the Up arrow finish with RESULT_CANCELED. Both button paths read the
 * static OwnMixFragment.mOwnMixLayout, so the fragment must already have populated it when a
 * button is pressed.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.OwnMixList;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnMixActivity extends AppCompatActivity {

    SessionManager session;
    HashMap<String, String> mUser;
    ShowProgress mProgress;
    String mProfile;
    String mOwnerId, mNutritiveId;
    TextView mTxtUserId;
    TextInputEditText mFarmName, mPromoCode, mEmail, mOwnerName, mOwnerPhone, mFarmAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ownmix_detail);
        Toolbar toolbar = findViewById(R.id.own_mix_toolbar);
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());
        mProgress = ShowProgress.getInstance();
        // Login is checked before the user details are read into mUser.
        session.checkLogin();

        mUser = session.getUserDetails();

        // Kept on the activity; the fragment receives its own copy of the same extra through its
        // arguments below.
        mNutritiveId = getIntent().getStringExtra("nutritiveid");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Own Mix Details");
        }

        AppCompatButton btnOk, btnCancel;

        btnOk = findViewById(R.id.btn_ownmix_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkvalues walks every row rather than stopping at the first gap, so one toast
                // appears while each empty field shows its own error.
                if (!checkvalues()) {
                    Toast.makeText(getApplicationContext(), "Values Missing - please enter required values", Toast.LENGTH_LONG).show();
                } else {

                    TextView tvName, tvCost, tvWeight;
                    // The shared list is reset before the copy. It is then refilled row by row in
                    // the layout's child order, with the first two arguments fixed at "0".
                    OwnMixList.resetmaps();

                    // Copy every concentrate row of the fragment into the mix list
                    for (int i = 0; i < OwnMixFragment.mOwnMixLayout.getChildCount(); i++) {
                        tvName = OwnMixFragment.mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_name);
                        tvCost = OwnMixFragment.mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_cost);
                        tvWeight = OwnMixFragment.mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_weight);
                        // The argument order is name, weight, then cost, which is not
                        // the order the views are looked up in.
                        OwnMixList.addNewItem("0", "0",
                                tvName.getText().toString(), tvWeight.getText().toString(),
                                tvCost.getText().toString());

                    }
                    // The result intent carries no extras, so the caller learns of the new mix
                    // only through RESULT_OK and the contents of OwnMixList.
                    navigatetonutlistafterok();
                }
            }
        });

        btnCancel = findViewById(R.id.btn_ownmix_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatetonutritive();
            }
        });

        // On recreation, such as a rotation, the fragment manager restores the existing fragment.
        // Adding another here would stack a second copy in own_mix_container.
        if (savedInstanceState == null) {
            Bundle bundleArg = new Bundle();

            bundleArg.putString("nutritiveid", getIntent().getStringExtra("nutritiveid"));
            // When the caller sent no "editmix" extra, the fragment receives false.
            bundleArg.putBoolean("editmix", getIntent().getBooleanExtra("editmix", false));

            OwnMixFragment own_mix_fragment = new OwnMixFragment();
            own_mix_fragment.setArguments(bundleArg);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.own_mix_container, own_mix_fragment)
                    .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar Up arrow behaves exactly like Cancel: it returns RESULT_CANCELED instead of
        // navigating up the task stack.
        if (id == android.R.id.home) {
            navigatetonutritive();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns false if any row has an empty cost or weight. The name field is not checked, and a
     * layout with zero rows returns true. For example, with two rows where only the second weight
     * is blank, that field shows "Value Required", the other fields have any earlier error
     * cleared, and the result is false.
     */
    private boolean checkvalues() {
        boolean isValid = true;
        TextView tvCost, tvWeight;

        for (int i = 0; i < OwnMixFragment.mOwnMixLayout.getChildCount(); i++) {

            tvCost = OwnMixFragment.mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_cost);
            tvWeight = OwnMixFragment.mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_weight);

            if (TextUtils.isEmpty(tvCost.getText())) {
                tvCost.setError("Value Required");
                isValid = false;
            } else
                tvCost.setError(null);

            if (TextUtils.isEmpty(tvWeight.getText())) {
                tvWeight.setError("Value Required");
                isValid = false;
            } else
                tvWeight.setError(null);
        }
        return isValid;
    }

    /**
     * Builds a confirmation dialog from the popupdialog layout. Cancel dismisses it with
     * dialog.cancel(). If building or showing the dialog throws, the stack trace is printed and no
     * dialog appears.
     */
    private void ShowPopupDialog() {
        try {

            LayoutInflater inflater;
            View layout;

            inflater = LayoutInflater.from(getApplicationContext());
            layout = inflater.inflate(R.layout.popupdialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setTitle("Confirm Inactivate Farm");

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            JSONObject jsonReq = new JSONObject();
                            JSONArray jsonArray = new JSONArray();
                            try {
                                // A JSONException from these puts is printed and not rethrown, so
                                // the click handler always returns normally.
                                jsonArray.put("all_all");
                                jsonReq.put("req_user_id", mUser.get("userid"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns RESULT_CANCELED with an empty intent and closes the screen.
     */
    public void navigatetonutritive() {

        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    public void navigatetonutlistafterok() {

        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns RESULT_OK with mOwnerId under the "deletedemplid" key so the caller can tell which
     * entry was removed.
     */
    public void navigatetouserlistafterdelete() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("deletedemplid", mOwnerId);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void navigateback() {

        // navigateUpTo returns to HomeActivity and finishes this activity, rather than handing a
        // result to the caller.
        Intent mySuperIntent = new Intent(this, HomeActivity.class);
        navigateUpTo(mySuperIntent);
    }

    public void navigatetouserlistafteradd() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("farm_name", mFarmName.getText().toString());
        returnIntent.putExtra("user_name", mOwnerName.getText().toString());
        // The phone number is sent with a "+91" prefix, so an entry of "9876543210" is returned as
        // "+919876543210".
        returnIntent.putExtra("phone_number", "+91" + mOwnerPhone.getText().toString());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


}
