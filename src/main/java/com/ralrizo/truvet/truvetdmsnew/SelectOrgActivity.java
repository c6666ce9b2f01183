/*
 * Lets a logged-in user choose the active farm and then loads that farm's data. onCreate reads
 * user details from SessionManager and hosts SelectOrgFragment, which lists the farms. The
 * activity reads the fragment's static views: a radio group plus comma-joined id, name and role
 * lists. On Select, setfarmid stores the lists and the chosen farm in the session. getFarmAnimals
 * then reads the farm id back and calls a web service, whose reply refills DummyContent and the
 * wallet balance. Cancel and the Up button both navigate to HomeActivity.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectOrgActivity extends AppCompatActivity {
    /**
     * Role stored with farm id "0" when the user's stored farm is no longer in the fetched list.
     */
    private static String CONSULTANT = "CONSULTANT";
    private String mUserType;
    HashMap<String, String> mUser;
    SessionManager mSession;
    private ShowProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orgselect);

        // Session manager
        mSession = new SessionManager(getApplicationContext());

        // The login check runs before the user details are read, since everything below depends on
        // them.
        mSession.checkLogin();

        // get user data from session
        mUser = mSession.getUserDetails();
        mUserType = mUser.get("usertype");
        mProgress = ShowProgress.getInstance();

        Toolbar toolbar = findViewById(R.id.edit_choose_org_toolbar);
        setSupportActionBar(toolbar);

        AppCompatButton orgselect = findViewById(R.id.org_select);
        orgselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fetch runs only when a farm was stored. It depends on setfarmid having
                // written the new farm id to the session first.
                if (setfarmid())
                    getFarmAnimals();
            }
        });

        AppCompatButton orgcancel = findViewById(R.id.org_cancel);
        orgcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                Intent intent = new Intent(context, HomeActivity.class);
                navigateUpTo(intent);
            }
        });

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString(SelectOrgFragment.ARG_USER_ID, mUser.get("userid"));
            // The fragment uses the stored farm id to pre-check the matching radio button.
            arguments.putString(SelectOrgFragment.ARG_FARM_ID, mUser.get("farmid"));
            SelectOrgFragment fragment = new SelectOrgFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.select_farm_container, fragment)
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
            Intent i = new Intent(SelectOrgActivity.this, HomeActivity.class);
            navigateUpTo(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false with a toast when nothing is checked. Otherwise it saves the lists and chosen
     * farm and returns true. Radio buttons are added in list order, so a button's child index
     * selects the matching id and role. With ids "12,15," and the second button checked, pos is 1
     * and farm 12's neighbour 15 is stored.
     */
    public boolean setfarmid() {
        String[] farmIds = SelectOrgFragment.mTxtFarmId.getText().toString().split(",");
        String[] farmRole = SelectOrgFragment.mTxtFarmRole.getText().toString().split(",");

    // Retrieve selected radio button's ID
    int radioButtonID = SelectOrgFragment.mFarmRadioGrp.getCheckedRadioButtonId();
        // A negative id means no button in the group is checked.
        if(radioButtonID < 0) {
            Toast.makeText(getApplicationContext(),
                    "No Farm Selected",
                    Toast.LENGTH_LONG).show();
            return false;
    }
    // The full lists are saved as soon as any button is checked, before the chosen button's
    // position is validated.
    mSession.updateFarmList(SelectOrgFragment.mTxtFarmId.getText().toString(),
            SelectOrgFragment.mTxtFarmNm.getText().toString(),
            SelectOrgFragment.mTxtFarmRole.getText().toString());

    // Retrieve the radio button's selected from radio group
    RadioButton radioButton = findViewById(radioButtonID);

    // Extract the farm name from the radio button text: the label in brackets comes last, and the
    // button's place in the group is the farm's place in the lists, as a name may hold a comma.
    String radioText = radioButton.getText().toString();
    // Labels look like name + "(" + role label + ")". Cutting at the last "(" turns "North(Your
    // farm)" into "North", and any "(" inside the name survives.
    int pos = radioText.lastIndexOf("(");
    radioText = radioText.substring(0,pos);
    // From here pos is the button's index in the group, no longer a character position.
    pos = SelectOrgFragment.mFarmRadioGrp.indexOfChild(radioButton);
    if(pos < 0) {
        Toast.makeText(getApplicationContext(),
                "Invalid Farm Name (" + radioButton.getText().toString() + ") Selected",
                Toast.LENGTH_LONG).show();
        return false;
    }
    Toast.makeText(getApplicationContext(),
            radioText + " Selected",
            Toast.LENGTH_LONG).show();

        // split drops the trailing empty piece, so "12,15," yields two ids that line up with the
        // buttons.
        mSession.updateFarmInfo(farmIds[pos], farmRole[pos], radioText);
        mSession.resetnotification();
        return true;
}

    /**
     * Called by SelectOrgFragment when the session's farm id is absent from the fetched list. It
     * resets the session to farm "0" with the CONSULTANT role.
     */
    public void updateNoFarmSelected() {
        mSession.updateFarmInfo("0", CONSULTANT, "No Farm Selected");
    }

    public void getFarmAnimals(){
        // Clears any progress dialog still showing before a new one is opened in invokeWS.
        mProgress.hideProgress();
        // Re-read so the request uses the farm id that setfarmid just stored, not the one read in
        // onCreate.
        mUser = mSession.getUserDetails();
        String url;
        try {
            url = String.format("farmid=%s", URLEncoder.encode(mUser.get("farmid"), "UTF-8"));

        } catch (Exception ex) {
            Toast.makeText(SelectOrgActivity.this.getApplicationContext(), SelectOrgActivity.this.getResources().getString(R.string.error) + ex.toString(),
                    Toast.LENGTH_LONG).show();
            return;
        }
        invokeWS(url);
    }

    /**
     * Appends the encoded query to the configured base URL and runs WebGet. Every callback path
     * hides the progress dialog. When status is false, nothing else happens and no message is
     * shown.
     */
    public void invokeWS(String url){
        mProgress.showProgress(SelectOrgActivity.this, "Retrieving...");
        url = SelectOrgActivity.this.getString(R.string.animals_list_balance_url) + url;
        new WebGet(SelectOrgActivity.this.getApplicationContext(), url,
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String result) {
                        try {
                            mProgress.hideProgress();

                            JSONObject jObj = new JSONObject(result);
                            if (jObj.getBoolean("status")) {
                                // The maps are cleared before adding, so items from the previously
                                // selected farm don't mix with the new farm's data.
                                DummyContent.resetmaps();
                                DummyContent.AddItems(jObj.getString("farmdata"));
                                mSession.updateWalletBalance(jObj.getString("accbalance"));
                            }
                        }
                        // try ends here
                        catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(SelectOrgActivity.this.getApplicationContext(), SelectOrgActivity.this.getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String err) {
                        mProgress.hideProgress();
                        Toast.makeText(SelectOrgActivity.this.getApplicationContext(), SelectOrgActivity.this.getResources().getString(R.string.error) + err,
                                Toast.LENGTH_LONG).show();
                    }
                }
        ).execute();
    }

}
