/*
 * Shows the cattle feed landing screen: two buttons open the nutritive value editor and the feed
 * formulation list, and a tab strip with a paged view below them shows the feed tables. onCreate
 * loads the user's details from SessionManager, wires the buttons to the navigate methods and
 * binds the pager to the tabs. The Up action returns to HomeActivity. invokeValidateWS calls a
 * user-validation web service and, depending on its status flag, either refreshes the session's
 * stored alert, balance and remaining-days values or logs the user out.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CattleFeedHomeActivity extends AppCompatActivity {


    SessionManager session;
    HashMap<String, String> mUser;
    private String mUserType;
    private String mRegisteredType;
    private static final String TAG = CattleFeedHomeActivity.class.getSimpleName();
    TextView mTextBalance;
    TextView mTextNotifyItemCount;
    /**
     * Shared singleton progress helper, held statically so every instance of this screen uses the
     * same object.
     */
    private static ShowProgress mProgress;
    /**
     * Landing page container exposed as a public static field so other classes can reach this
     * screen's layout; it is reassigned on each onCreate.
     */
    public static LinearLayout mLandingPageLinearLayout;
    private static String CONSULTANT = "CONSULTANT";
    private static String MANAGER = "MANAGER";
    private static String OCONSULTANT = "OCONSULTANT";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cattle_feed_organizer);

        session = new SessionManager(getApplicationContext());
        // User details are read before checkLogin runs, so mUserType and mRegisteredType come from
        // whatever the session holds at that moment.
        mUser = session.getUserDetails();
        session.checkLogin();
        mUserType = mUser.get("usertype");
        mRegisteredType = mUser.get("registered_type");

        Toolbar toolbar = findViewById(R.id.toolbar_cattle_feed_organizer);
        setSupportActionBar(toolbar);
        mProgress = ShowProgress.getInstance();
        mLandingPageLinearLayout = findViewById(R.id.ll_cattle_feed_landing_page);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar.setTitle(getString(R.string.title_cattle_feed_org));

        Button nutritive_value_record_button = findViewById(R.id.bt_nutritive_value_entry);
        nutritive_value_record_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatetoEditNutValue();
            }
        });

        Button feed_formulation = findViewById(R.id.bt_feed_formulation);
        feed_formulation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatetoFeedFormulation();
            }
        });

        // The standard feed tables (raw roughages and concentrates) in two tabs below the buttons.
        TabLayout tabLayout = findViewById(R.id.tab_feed_tables);
        ViewPager viewPager = findViewById(R.id.feed_tables_pager);
        // The adapter gets the tab count declared in the layout, so the pager has one page per
        // tab; the two listeners below keep swipes and tab taps in step in both directions.
        viewPager.setAdapter(new MyTabAdapter(this, getSupportFragmentManager(), tabLayout.getTabCount()));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    private void invokeValidateWS(String param) {
        String url = getResources().getString(R.string.farmuser_valid_url);
        // The request URL is the configured validation URL with param appended as is, so the
        // caller must pass an already encoded query string.
        WebGet taskwebget = new WebGet(getApplicationContext(), url + param, new WebGet.OnTaskDoneListener() {
            public void onTaskDone(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean status = jsonObject.getBoolean("status");

                    if (status) {
                        String alert = "";
                        alert = jsonObject.getString("alerttext");
                        String alert_header = jsonObject.getString("alertheader");
                        String balance = jsonObject.getString("wallet_balance");
                        String daysremain = jsonObject.getString("daysremain");
                        Date date = new Date();
                        // Stores the current time in milliseconds since the epoch as a string,
                        // together with the alert text, header, wallet balance and days remaining,
                        // all read from the response as strings.
                        session.updateStates(Long.toString(date.getTime()), alert, alert_header, balance, daysremain);
                    } else {
                        // A false status ends the session; a malformed response or a network error
                        // leaves the session unchanged, because both the catch block and onError
                        // do nothing.
                        session.logoutUser();
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String errorMsg) {

            }
        });

        taskwebget.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up always goes to HomeActivity rather than to whichever screen opened this one, and
            // navigateUpTo finishes this activity on the way.
            navigateUpTo(new Intent(this, HomeActivity.class));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    public void navigatetoEditNutValue() {
        // Starts the nutritive value editor without extras, stacked on top of this screen.
        Intent intent = new Intent(getApplicationContext(), EditNutritiveValues.class);
        startActivity(intent);
    }

    /**
     * Opens the feed formulation list on top of this screen; its Add opens the editor, whose Up
     * returns to the list.
     */
    public void navigatetoFeedFormulation() {
        Intent intent = new Intent(getApplicationContext(), FeedFormulationListActivity.class);
        startActivity(intent);
    }

}
