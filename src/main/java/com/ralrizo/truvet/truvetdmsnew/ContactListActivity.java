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

/**
 * Hosts ContactListFragment and passes it the logged-in user's id.
 */
public class ContactListActivity extends AppCompatActivity {
    SessionManager session;
    HashMap<String,String> mUser;
    String mSummary;
    private static String CONSULTANT = "CONSULTANT";
    private String mFarmId;
    private ShowProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        session = new SessionManager(getApplicationContext());
        //session creation
        mProgress = ShowProgress.getInstance();
        // The login check runs before the user details are read.
        session.checkLogin();
        mUser = session.getUserDetails();
        mSummary = "";



        Toolbar toolbar = findViewById(R.id.contact_list_toolbar);
        setSupportActionBar(toolbar);
        // Cancel does the same as the Up button: it returns to HomeActivity.
        final AppCompatButton contact_cancel = findViewById(R.id.contact_cancel);

        contact_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateup();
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
            ContactListFragment fragment = new ContactListFragment();
            // The fragment reads this key in its onCreate. If the session has no "userid", a null
            // reaches the fragment.
            arguments.putString(fragment.ARG_ITEM_ID,mUser.get("userid"));
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contact_list_container, fragment)
                    .commit();
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Contact List");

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
     * Uses navigateUpTo, which finishes this activity on the way back to HomeActivity.
     */
    public void navigateup()
    {
        navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));

    }
}
