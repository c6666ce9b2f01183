/*
 * Shows the logged-in user's recharge history in a RechargeHistoryFragment, under a toolbar with
 * up navigation and a cancel button. Both the up arrow and the cancel button return to
 * WalletMgmtActivity. onCreate reads the user details from the session and passes the user and
 * farm IDs to the fragment as arguments. The fragment is added only on a fresh start; after
 * recreation the fragment manager restores the existing one.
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

public class RechargeHistoryActivity extends AppCompatActivity {
    HashMap<String, String> mUser;
    SessionManager session;
    private ShowProgress mProgress;
    private String mFarmId;
    private static  String CONSULTANT = "CONSULTANT";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history);
        session = new SessionManager(getApplicationContext());
        mProgress = ShowProgress.getInstance();
        session.checkLogin();
        mUser = session.getUserDetails();

        Toolbar toolbar = findViewById(R.id.recharge_history_toolbar);
        setSupportActionBar(toolbar);
        AppCompatButton cancelBtn = findViewById(R.id.recharge_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateup();
            }
        });

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            RechargeHistoryFragment fragment = new RechargeHistoryFragment();
            // A key missing from the session map stores null. The fragment's URL encoding then
            // fails, and the fragment reports that in a toast.
            arguments.putString(RechargeHistoryFragment.ARG_ITEM_ID, mUser.get("userid"));
            arguments.putString(RechargeHistoryFragment.ARG_FARM_ID, mUser.get("farmid"));
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.recharge_history_container, fragment).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Recharge History");
        }
    }


    /*
    Toolbar Option Handlers
    _________________________________________________________________________________________________
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled by setDisplayHomeAsUpEnabled below.
        if (id == android.R.id.home) {
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the up arrow and the cancel button use this, so both return to an explicit
     * WalletMgmtActivity.
     */
    public void navigateup() {
        navigateUpTo(new Intent(getApplicationContext(), WalletMgmtActivity.class));
    }

}
