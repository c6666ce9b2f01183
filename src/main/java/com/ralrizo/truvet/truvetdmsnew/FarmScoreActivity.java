/*
 * Hosts FarmScoreFragment under a toolbar whose Cancel button and Up arrow both return to
 * HomeActivity. On first creation it passes the fragment the launching intent's "summaryselected"
 * extra and the farm id stored in the session.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

public class FarmScoreActivity extends AppCompatActivity {
    /**
     * Session details read after the login check; only the "farmid" entry is used, as the fragment
     * argument.
     */
    HashMap<String, String> mUser;
    SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm_score);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        // get user data from session
        mUser = session.getUserDetails();

        Toolbar toolbar = findViewById(R.id.farm_score_toolbar);
        setSupportActionBar(toolbar);

        AppCompatButton btnCancel = findViewById(R.id.farm_score_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                navigateup();
            }
        });

        // The fragment is added only on first creation, because a recreated activity gets its
        // fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("summaryselected", getIntent().getStringExtra("summaryselected"));
            // The farm id comes from the logged-in session rather than the intent, so the score is
            // shown for the session's farm.
            arguments.putString("farm_id", mUser.get("farmid"));

            FarmScoreFragment fragment = new FarmScoreFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.farm_score_container, fragment)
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
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by Cancel and the Up arrow; it goes up to HomeActivity without returning a result.
     */
    public void navigateup() {
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        navigateUpTo(i);
    }
}
