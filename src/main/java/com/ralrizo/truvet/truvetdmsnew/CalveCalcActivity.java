package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

/**
 * Hosts the calving calculator and passes the logged-in user's farm id to it.
 */
public class CalveCalcActivity extends AppCompatActivity {

    HashMap<String, String> mUser;
    SessionManager session;
    @Override
    protected void onCreate(Bundle mSavedInstanceState) {
        super.onCreate(mSavedInstanceState);
        setContentView(R.layout.activity_calv_calc);

        // session manager
        session = new SessionManager(getApplicationContext());
        //Check user is already logged in or not
        session.checkLogin();
        // Get user details & access control from Shared Preferences
        mUser = session.getUserDetails();

        Toolbar toolbar = findViewById(R.id.calve_calc_toolbar);
        setSupportActionBar(toolbar);
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (mSavedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle mBundle = new Bundle();
            // The fragment reads its arguments without a null check, so a Bundle must always be
            // set, even if "farmid" is absent.
            mBundle.putString(CalveCalcFragment.ARG_FARM_ID, mUser.get("farmid"));
            CalveCalcFragment fragment = new CalveCalcFragment();
            fragment.setArguments(mBundle);

            // The fragment's onCreate looks up calve_calc_toolbar in this activity to set its
            // title, so the content view must be set before this commit.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.calve_calc_container, fragment)
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //Handle the press of back button in action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        int id = mItem.getItemId();

        if (id == android.R.id.home) {

            navigateup();
            return true;
        }

        return super.onOptionsItemSelected(mItem);
    }

    //Go back to the home activity
    public void navigateup()
    {
        // Up always returns to HomeActivity, whichever screen opened the calculator.
        Intent homeactivity = new Intent(getApplicationContext(), HomeActivity.class);
        navigateUpTo(homeactivity);
    }

}
