/*
 * Shows the alerts screen for the logged-in user: it checks the login through SessionManager,
 * reads the user details, sets up the toolbar and wires the Cancel and Dismiss buttons. On first
 * creation it hosts an AlertSummaryFragment that gets the user's farm id. The fragment reads the
 * public session field of this activity, so session is assigned here before the fragment's view is
 * built.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

public class AlertSummaryActivity extends AppCompatActivity {

    public SessionManager session;
    HashMap<String, String> mUser;
    /**
     * Compared with the stored "usertype" value ignoring case, so "consultant" or "Consultant"
     * also matches.
     */
    private static String CONSULTANT = "CONSULTANT";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_summary);

        //check if user is still logged in
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        mUser = session.getUserDetails();

        Toolbar alertstoolbar = findViewById(R.id.alert_summary_toolbar);
        setSupportActionBar(alertstoolbar);

        // Cancel button
        String user_type = mUser.get("usertype");
        AppCompatButton cancelbtn = findViewById(R.id.alert_cancel);

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigate up to the home activity
                navigateup();
            }
        });

        // Dismiss button, disabled for consultants
        AppCompatButton dismissbtn = findViewById(R.id.alert_dismiss);
        // Consultants can see the alerts but cannot dismiss them.
        if (user_type.equalsIgnoreCase(CONSULTANT)) {
            dismissbtn.setEnabled(false);
        }

        dismissbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.alerts_dismissed), Toast.LENGTH_LONG).show();
                // Dismissing only resets the stored notification count to zero; the alert list on
                // screen is left as it is.
                session.updateNotifyCount(0);
            }
        });

        // After a recreation the fragment manager restores the existing fragment, so adding one
        // again here would stack a second copy in the container.
        if (savedInstanceState == null) {

            Bundle arguments = new Bundle();
            arguments.putString(AlertSummaryFragment.ARG_FARM_ID, mUser.get("farmid"));

            AlertSummaryFragment fragment = new AlertSummaryFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.alert_summary_container, fragment)
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Alerts");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shared by the Cancel button and the action bar Up button, so both leave through the same
     * explicit HomeActivity intent.
     */
    public void navigateup() {
        Intent upIntent = new Intent(getApplicationContext(), HomeActivity.class);
        navigateUpTo(upIntent);
    }

}
