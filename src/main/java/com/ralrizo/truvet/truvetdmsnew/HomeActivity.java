/*
 * Acts as the app's home screen. On creation it reads the logged-in user's details from
 * SessionManager. It then either revalidates the account over the network or shows a balance
 * reminder from cached values, shows any stored alert, and wires a grid of feature buttons and a
 * navigation drawer whose items depend on the user type and registration type. Most feature
 * buttons pass two gates: a "Free" registration opens a paid-version popup, and
 * checkFarmConsultant stops the action when no farm is selected. Data-backed features first fetch
 * from a web service via WebGet with a URL-encoded query, fill the static lists or intent extras,
 * and then start the target activity. The options menu adds an animal-name search over
 * DummyContent.ITEMS and two badges for alert count and days remaining.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.ralrizo.truvet.truvetdmsnew.dummy.FarmList;
import com.ralrizo.truvet.truvetdmsnew.dummy.FeedList;
import com.google.android.material.navigation.NavigationView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Cow and buffalo milk counts, filled by getanimalscount and read immediately afterwards in
     * the invokeAnimalsMilkCountWS callback to build the intent extras; both reset to "0" on every
     * parse.
     */
    private String mCowsMilkCount;
    private String mBuffsMilkCount;
    private TextView mFarmNameView;
    private TextView mPhoneNumView;
    private TextView mUserNameView;
    /**
     * Raw list string from the last feed-list or breeding-list response; each of those callbacks
     * overwrites it before use.
     */
    private String mAnimalsList;
    /**
     * Copied from the session map in onCreate and compared with equalsIgnoreCase throughout, so it
     * must be non-null once onCreate has run; it decides menu visibility and access to user
     * management.
     */
    private String mUserType;
    /**
     * Registration tier from the session; the value "Free" makes most feature buttons open the
     * paid-version popup instead of navigating.
     */
    private String mRegisteredType;
    private static final String TAG = "HomeActivity";

    /**
     * Badge views that live inside the options-menu action views, so they stay null until
     * onCreateOptionsMenu runs; the setup methods check for null because the validation callback
     * may arrive before the menu exists.
     */
    TextView mTextNotifyItemCount;
    TextView mTextBalance;

    /**
     * Shared progress indicator instance; each web call shows it before executing and hides it in
     * every callback branch.
     */
    private static ShowProgress mProgress;
    SessionManager session;
    HashMap<String, String> mUser;
    /**
     * User-type values compared case-insensitively against the session's "usertype".
     */
    private static String CONSULTANT="CONSULTANT";
    private static String OCONSULTANT="OCONSULTANT";
    private static String MANAGER="MANAGER";
    /**
     * Summary selectors passed to FarmSummaryActivity as the "summaryselected" extra.
     */
    private static String BREEDINGSUMMARY="BREEDINGSUMMARY";
    private static String ANIMALSUMMARY="ANIMALSUMMARY";
    private static String MILKINGSUMMARY="MILKINGSUMMARY";
    /**
     * Static handle to the landing-page layout, assigned in onCreate so other code can reach it
     * without this activity's view tree.
     */
    public static LinearLayout mLandingPageLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Session class instance for Home page
        session = new SessionManager(getApplicationContext());
        // All later reads of farm id, user type, names and phone come from this one snapshot taken
        // at creation, not from fresh session reads.
        mUser = session.getUserDetails();
        // Exactly one path shows the balance notice: a value of 1 starts server validation whose
        // success callback shows it after updating the cached balance, and otherwise it is shown
        // at once from the cached values.
        if (session.checkHomePageLogin()==1) {
            doValidCheck();
        }
        else {
            showNotificationForBalance();
        }

        // Read after the login branch is safe because showNotificationForBalance looks up
        // "usertype" in mUser directly rather than using this field.
        mUserType = mUser.get("usertype");
        mRegisteredType= mUser.get("registered_type");

        // Shows a stored server alert, if one exists, as a dialog before the rest of the screen is
        // wired.
        checkAlertStatus();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        mProgress = ShowProgress.getInstance();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        // Stored in the static field so the landing layout is reachable from outside this
        // instance.
        mLandingPageLinearLayout = findViewById(R.id.ll_landing_page);

        mUserNameView = headerView.findViewById(R.id.txtUserName);
        mUserNameView.setText(mUser.get("username"));

        ActionBar actionBar = getSupportActionBar();

        mFarmNameView = headerView.findViewById(R.id.txtFarmName);

        // Only consultants get the selected farm's name appended to the action bar title; other
        // users only see the farm name in the drawer header.
        if (mUserType.equalsIgnoreCase(CONSULTANT)) {
            mFarmNameView.setText(mUser.get("farmname"));
            String farmid=mUser.get("farmid");
            // A farm id of "0" means no farm is chosen; checkFarmConsultant blocks the same case
            // when a button is pressed.
            if (farmid.equalsIgnoreCase("0")) {
                actionBar.setTitle(actionBar.getTitle() + " - " + "No Farm Selected");
            }
            else {
                // The id list and the name list are matched by position. For example, farmlist
                // "12,15,20", farmnamelist "A,B,C" and farmid "15" give index 1 and a title ending
                // " - B". An id missing from the list gives -1 and falls through to "No Farm
                // Selected".
                String[] farmnamelist=mUser.get("farmnamelist").split(",");
                int farmindex= Arrays.asList((mUser.get("farmlist")).split(",")).indexOf(farmid);
                if (farmindex>=0) {
                    actionBar.setTitle(actionBar.getTitle() + " - " + farmnamelist[farmindex]);
                }
                else {
                    actionBar.setTitle(actionBar.getTitle() + " - " + "No Farm Selected");
                }
            }
        }
        else {
            mFarmNameView.setText(mUser.get("farmname"));
        }

        // Each gated button follows the same rule: a "Free" registration only opens the
        // paid-version popup, and otherwise the matching navigate method runs its own farm check.
        Button buttonFarmSummary = findViewById(R.id.bt_farm_summary);
        buttonFarmSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoFarmSummary(ANIMALSUMMARY);
                }
            }
        });

        Button buttonBreedSummary = findViewById(R.id.bt_breed_summary);
        buttonBreedSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoFarmSummary(BREEDINGSUMMARY);
                }
            }
        });

        Button buttonManageBreeding = findViewById(R.id.bt_manage_breeding);
        buttonManageBreeding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoBreedMgmt();
                }
            }
        });

        Button buttonMilkSummary = findViewById(R.id.bt_milk_summary);
        buttonMilkSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoFarmSummary(MILKINGSUMMARY);
                }
            }
        });

        Button buttonExpenseSummary = findViewById(R.id.bt_exp_summary);
        buttonExpenseSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoExpenseSummary();
                }
            }
        });

        // Milk production summary has no registration gate; navigatetoMilkProdSummary still
        // requires a selected farm.
        Button buttonMilkProdSummary = findViewById(R.id.bt_milkprod_summary);
        buttonMilkProdSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatetoMilkProdSummary();
            }
        });

        Button buttonScoreCard = findViewById(R.id.bt_score_card);
        buttonScoreCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoScoreCard();
                }
            }
        });

        Button buttonManageHealth = findViewById(R.id.bt_manage_health);
        buttonManageHealth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoManageHealth();
                }
            }
        });

        Button buttonManageAnimals = findViewById(R.id.bt_manage_animals);
        buttonManageAnimals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoAnimalMgmt();
                }
            }
        });

        Button buttonDailyIndv= findViewById(R.id.bt_daily_indvd);
        buttonDailyIndv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoMilkMgmtInvd();
                }
            }
        });

        Button buttonTreatments= findViewById(R.id.bt_manage_treatment);
        buttonTreatments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoManageTreatment();
                }
            }
        });

        Button buttonFeedMgmt= findViewById(R.id.bt_manage_feeds);
        buttonFeedMgmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoFeedMgmt();
                }
            }
        });

        Button buttonManageUsers = findViewById(R.id.bt_manage_users);
        buttonManageUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoUserMgmt();
                }
            }
        });

        // Consultants and managers see the user-management button disabled; navigatetoUserMgmt
        // repeats the same check and shows a toast.
        if (mUserType.equalsIgnoreCase(CONSULTANT) || (mUserType.equalsIgnoreCase(MANAGER))) {
            buttonManageUsers.setEnabled(false);
        }

        Button buttonManageExpenses= findViewById(R.id.bt_manage_expenses);
        buttonManageExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisteredType.equalsIgnoreCase("Free")) {
                    showPopupDialog();
                }
                else {
                    navigatetoExpenseMgmt();
                }
            }
        });

        // Daily cumulative milk entry skips the registration gate but still needs a selected farm
        // inside navigatetoMilkMgmtCumu.
        Button buttonDailyComu= findViewById(R.id.bt_daily_milkentry);
        buttonDailyComu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatetoMilkMgmtCumu();
            }
        });

        // Nutritive values, the calculator and cattle feed open without either gate, because their
        // navigate methods never call checkFarmConsultant.
        Button buttonNutritionValues = findViewById(R.id.bt_nutritive_values);
        buttonNutritionValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatetoNutValues();
            }
        });

        Button buttonCalculator = findViewById(R.id.bt_calculator);
        buttonCalculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatetoCalculator();
            }
        });

        Button buttonCattleFeed = findViewById(R.id.bt_cattle_feed);
        buttonCattleFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               navigatetoCattleFeeed();
            }
        });

        mPhoneNumView = headerView.findViewById(R.id.txtUserPhone);
        mPhoneNumView.setText(mUser.get("phone"));

        Menu menu = navigationView.getMenu();
        // Farm management starts hidden, and only the OCONSULTANT branch below shows it again.
        MenuItem menuItem = menu.findItem(R.id.farmmanagement);
        menuItem.setVisible(false);

        MenuItem menuItemUpdateProfile = menu.findItem(R.id.updateprofile);
        menuItemUpdateProfile.setVisible(true);

        // Consultants lose profile update, export and the wallet entry, and gain farm selection;
        // the wallet item is also disabled so it cannot be selected.
        if (mUserType.equalsIgnoreCase(CONSULTANT)) {
            menuItemUpdateProfile.setVisible(false);

            MenuItem menuItemOne = menu.findItem(R.id.selectfarm);
            menuItemOne.setVisible(true);

            MenuItem menuItemTwo = menu.findItem(R.id.exportsummary);
            menuItemTwo.setVisible(false);

            MenuItem menuItemThree = menu.findItem(R.id.walletbalance);
            menuItemThree.setVisible(false);
            menuItemThree.setEnabled(false);
        }
        else {
            MenuItem menuItemOne = menu.findItem(R.id.walletbalance);
            // Non-consultants see the cached wallet balance in the menu title; updateMenuWallet
            // rewrites this same title after a successful validation.
            menuItemOne.setTitle(getResources().getString(R.string.account_balance) + "       ₹" + session.getWalletBalance());

            MenuItem menuItemTwo = menu.findItem(R.id.selectfarm);
            menuItemTwo.setVisible(false);

            // OCONSULTANT users are non-consultants who also get farm selection and farm
            // management, overriding the hide just above.
            if (mUserType.equalsIgnoreCase(OCONSULTANT)) {
                MenuItem menuItemThreefarm = menu.findItem(R.id.selectfarm);
                menuItemThreefarm.setVisible(true);
                MenuItem menuItemFourfarm = menu.findItem(R.id.farmmanagement);
                menuItemFourfarm.setVisible(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the activity when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        // The first notification item holds the alert-count badge, and the second holds the
        // days-remaining badge that opens the wallet screen.
        final MenuItem alertMenuItem = menu.findItem(R.id.action_notification);
        final MenuItem alertMenuItemTwo = menu.findItem(R.id.action_notification_two);

        final MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchItem.setVisible(true);
        if (searchItem != null) {
            final SearchView searchView = (SearchView) searchItem.getActionView();

            // The SearchView's inner text field is fetched by the support library's own view id so
            // it can be styled and given an autocomplete adapter.
            final AutoCompleteTextView searchAutoComplete = searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setBackgroundResource(R.drawable.search_bar_background);
            searchAutoComplete.setTextColor(getResources().getColor(R.color.colorPrimary, null));
            searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);
            searchAutoComplete.setHint(getString(R.string.enter_animal_name));
            // A threshold of 1 shows suggestions after the first typed character.
            searchAutoComplete.setThreshold(1);

            // Suggestions are a snapshot of DummyContent.ITEMS taken when the menu is created,
            // with the tag name in the first two columns and the animal id in the third. Animals
            // loaded later do not appear until the menu is built again.
            ArrayList<AutoCompleteItem> list = new ArrayList<>();
            int animalscount=DummyContent.ITEMS.size();
            for (int i=0; i<animalscount; i++) {
                list.add(new AutoCompleteItem(DummyContent.ITEMS.get(i).animal_tag_name, DummyContent.ITEMS.get(i).animal_tag_name, Integer.toString(DummyContent.ITEMS.get(i).animal_id)));
            }
            AutoCompleteAdapter adapter = new AutoCompleteAdapter(HomeActivity.this, R.layout.multicolumn_autocomplete_row, list);
            searchAutoComplete.setAdapter(adapter);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting opens an animal only on an exact, case-insensitive tag-name
                    // match; partial text shows the "valid name" toast.
                    if (!TextUtils.isEmpty(query)) {
                        String tagid="";
                        for (int i = 0; i < DummyContent.ITEMS.size(); i++) {
                            if (DummyContent.ITEMS.get(i).animal_tag_name.equalsIgnoreCase(query)) {
                                tagid=Integer.toString(DummyContent.ITEMS.get(i).animal_id);
                                // Assigning 9999 to i ends the scan after a match whenever the
                                // list is shorter than that, so the first matching animal in list
                                // order is the one opened.
                                i=9999;
                            }
                        }

                        if (!TextUtils.isEmpty(tagid)) {
                            Intent animalinfo = new Intent(getApplicationContext(), AnimalDetailActivity.class);
                            // AnimalDetailActivity receives the id with an empty animals list and
                            // the "SEARCHMENU" filter, the same extras the suggestion click sends.
                            animalinfo.putExtra("item_id", tagid);
                            animalinfo.putExtra("animalslist", "");
                            animalinfo.putExtra("filterby", "SEARCHMENU");
                            startActivity(animalinfo);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.valid_name), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.valid_name), Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks the submit as handled, so the SearchView does not
                    // launch its own search intent.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text changes need no handling here, because the AutoCompleteTextView adapter
                    // filters suggestions by itself.
                    return true;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets the SearchView carry out its default collapse on close.
                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

                    // The third column of the row holds the animal id that was put there when the
                    // list was built.
                    AutoCompleteItem item = (AutoCompleteItem) parent.getItemAtPosition(position);
                    String tagid = item.getColumn3();

                    // Writes the chosen tag name back into the field so the visible text matches
                    // the opened animal.
                    searchAutoComplete.setText("" + item.getColumn1());

                    if (!TextUtils.isEmpty(tagid)) {
                        Intent animalinfo = new Intent(getApplicationContext(), AnimalDetailActivity.class);
                        animalinfo.putExtra("item_id", tagid);
                        animalinfo.putExtra("animalslist", "");
                        animalinfo.putExtra("filterby", "SEARCHMENU");
                        startActivity(animalinfo);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.valid_name), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Links the SearchView to this activity's searchable configuration through the system
            // SearchManager.
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        //Alert Count
        View actionAlertView = alertMenuItem.getActionView();
        // Both badge views are assigned only here, which is why the later setup methods guard
        // against null.
        mTextNotifyItemCount = actionAlertView.findViewById(R.id.notify_badge);
        //Balance
        View actionBalanceView = alertMenuItemTwo.getActionView();
        mTextBalance = actionBalanceView.findViewById(R.id.notify_badge_two);

        //call-in method setupBadge and setBalance Details
        setupBadge();
        // Shows the cached days-remaining value first; a validation callback can replace it later.
        setupBalanceDetails(session.getDaysRemain());

        //notification alert common onclick
        actionAlertView.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Items with a custom action view do not send clicks to
                        // onOptionsItemSelected by themselves, so each view forwards its click to
                        // it manually.
                        onOptionsItemSelected(alertMenuItem);
                    }
                }
        );
        actionBalanceView.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(alertMenuItemTwo);
                    }
                }
        );

        // Consultants have no wallet, so the balance item and its badge are hidden.
        if (mUserType.equalsIgnoreCase(CONSULTANT)) {
            alertMenuItemTwo.setVisible(false);
            mTextBalance.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * Builds a query of farm id, user id and user type, each URL-encoded, and sends it for account
     * validation. If encoding throws, the query keeps only the parameters built before the
     * failure.
     */
    private void doValidCheck() {
        String query="";
        try {
            query = String.format("farm_id=%s", URLEncoder.encode(session.getFarmId(), "UTF-8"));
            query += String.format("&user_id=%s", URLEncoder.encode(session.getUserId(), "UTF-8"));
            query += String.format("&user_type=%s", URLEncoder.encode(session.getUserType(), "UTF-8"));
        }
        catch (Exception ex) {

        }
        invokeValidateWS(query);
    }

    /**
     * On status true it stores a millisecond timestamp with the alert text, alert header, wallet
     * balance and days remaining in the session, then refreshes the badge, the menu wallet title
     * and the balance notice in that order. On status false it logs the user out. A parse failure
     * or a network error does nothing.
     */
    private void invokeValidateWS(String query) {
        String urlbase =getResources().getString(R.string.farmuser_valid_url);
        WebGet webtaskgetlist = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    JSONObject user = new JSONObject(result);
                    boolean status = user.getBoolean("status");
                    if (status) {
                        String alerttext=user.getString("alerttext");
                        String alertheader=user.getString("alertheader");
                        String walletbalance=user.getString("wallet_balance");
                        String daysremain=user.getString("daysremain");

                        // The current time in epoch milliseconds is stored as a string, next to
                        // the refreshed values.
                        Date date=new Date();
                        long time=date.getTime();

                        session.updateStates(Long.toString(time), alerttext, alertheader, walletbalance, daysremain);
                        setupBalanceDetails(daysremain);

                        updateMenuWallet(walletbalance);
                        showNotificationForBalance();
                    }
                    else {
                        session.logoutUser();
                    }
                } catch (JSONException e) {
                }
            }
            @Override
            public void onError(String error) {
            }
        });
        webtaskgetlist.execute();
    }

    /**
     * When session.checkNotifications returns 0 the alert count is fetched from the server;
     * otherwise the count cached in the session is shown without a network call.
     */
    private void setupBadge() {
        if (session.checkNotifications() == 0) {
            String query = "";
            try {
                query = String.format("farmid=%s", URLEncoder.encode(mUser.get("farmid"), "UTF-8"));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
            invokeAlertCountWS(query);
        }
        else {
            int count = session.getNotifyCount();
            setupBadgeDetails(count);
        }
    }

    /**
     * A count of 0 hides the badge, and a positive count shows it capped at 99, so 150 shows "99".
     * The visibility checks skip calls that would not change anything.
     */
    private void setupBadgeDetails(int badgecount) {
        if (mTextNotifyItemCount != null) {
            if (badgecount == 0) {
                if (mTextNotifyItemCount.getVisibility() != View.GONE) {
                    mTextNotifyItemCount.setVisibility(View.GONE);
                }
            } else {
                mTextNotifyItemCount.setText(String.valueOf(Math.min(badgecount, 99)));
                if (mTextNotifyItemCount.getVisibility() != View.VISIBLE) {
                    mTextNotifyItemCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The badge shows the days-remaining string as given; it is made visible each time because it
     * has no hidden state of its own.
     */
    private void setupBalanceDetails(String mDaysRemain) {
        if (mTextBalance != null) {
            mTextBalance.setVisibility(View.VISIBLE);
            mTextBalance.setText(mDaysRemain);
        }
    }

    /**
     * Consultants never see these popups. Other users with no wallet balance get the
     * locked-features notice. With a balance, Utility.daysremain decides: 1 or fewer days gives
     * the singular "day." message, 2 or 3 days give the plural, and more than 3 show nothing. For
     * example, 3 produces "... 3 days. ...".
     */
    private void showNotificationForBalance() {
        if (!Utility.isBalanceinWallet(session.getWalletBalance())) {
            if (!mUser.get("usertype").equalsIgnoreCase(CONSULTANT)) {
                Utility.showPopupDialog(getApplicationContext(), this, getResources().getString(R.string.lockedfeatures));
            }
        }
        else {
            if (!mUser.get("usertype").equalsIgnoreCase(CONSULTANT)) {
                int days = Utility.daysremain(session.getDaysRemain());
                if (days <= 1) {
                    Utility.showPopupDialog(getApplicationContext(), this, getResources().getString(R.string.headsup1) + " " + days + " day. " + getResources().getString(R.string.headsup2));
                } else if (days > 1 && days <= 3) {
                    Utility.showPopupDialog(getApplicationContext(), this, getResources().getString(R.string.headsup1) + " " + days + " days." + " " + getResources().getString(R.string.headsup2));
                }
            }
        }
    }

    /**
     * Shows progress, fetches the farm's alert count, hands it to session.updateNotifyCount and
     * draws the badge. A false status only hides the progress; parse or network errors also show a
     * toast.
     */
    public void invokeAlertCountWS(String query) {
        mProgress.showProgress(this, "Retrieving...");
        String urlbase =getString(R.string.alert_count_url);

        WebGet webTaskGetAlertCount = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject objalertcount = new JSONObject(result);
                    boolean status = objalertcount.getBoolean("status");
                    if (status) {
                        int alertcount = objalertcount.getInt("alertcount");
                        session.updateNotifyCount(alertcount);

                        setupBadgeDetails(alertcount);
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webTaskGetAlertCount.execute();
    }

    /**
     * Rewrites the wallet menu title with the newly validated amount, using the same format as
     * onCreate.
     */
    private void updateMenuWallet(String amount) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();

        MenuItem menuItemOne = menu.findItem(R.id.walletbalance);
        menuItemOne.setTitle(getResources().getString(R.string.account_balance) + "       ₹" + amount);
    }

    /**
     * No dialog is shown when the stored alert text is empty. Otherwise the header is underlined
     * over its full length, and the dismiss button reports the alert as seen to the server. Any
     * exception while building the dialog is printed and the screen carries on.
     */
    private void checkAlertStatus() {
        try {
            final String mAlertText = session.getKeyAlertText();
            String mAlertHeader = session.getKeyAlertHeader();

            if (TextUtils.isEmpty(mAlertText)) {
                return;
            }
            else {
                View mPopupDailogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupdialogalert, null);
                TextView mTextCore = mPopupDailogView.findViewById(R.id.text_freeversion_alert);
                TextView mTextHeader = mPopupDailogView.findViewById(R.id.text_freeversion_alert_header);

                SpannableString content = new SpannableString(mAlertHeader);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                mTextHeader.setText(content);

                // Inter-word justification exists only from API 26 on, so older devices keep the
                // default alignment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mTextCore.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                    mTextHeader.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                }
                AlertDialog.Builder mPopupDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                mPopupDialogBuilder.setView(mPopupDailogView);
                mTextCore.setText(mAlertText);

                mPopupDialogBuilder.setPositiveButton("Dismiss Notification", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updateAlertSeen();
                    }
                });
                mPopupDialogBuilder.show();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The two badge items open the alerts screen and the wallet screen; all other ids fall
        // through to the framework handling.
        if (id == R.id.action_notification) {
            navigatetoAlerts();
        }

        if (id == R.id.action_notification_two) {
            navigatetoWalletMgmt();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.shareapp) {
            shareappwithothers();
        }

        if (id == R.id.chatwithsupport) {
            chatwithsupport();
        }

        if (id == R.id.aboutapp) {
            showaboutapp();
        } else if (id == R.id.privacypolicy) {
            showprivacypolicy();
        } else if (id == R.id.termsconditions) {
            showtermsconditions();
        }
        else if (id == R.id.exportsummary) {
            exportdata();
        }
        else if (id == R.id.selectfarm) {
            navigateToFarmSelect();
        }
        else if (id == R.id.farmmanagement) {
            navigateToFarmManagement();
        }
        else if (id == R.id.updateprofile) {
            navigateToUpdateProfile();
        }
        else if (id == R.id.walletbalance) {
            navigatetoWalletMgmt();
        }
        else if (id == R.id.contactus) {
            navigatetoContactList();
        }
        else if (id == R.id.logout) {
            // Logout clears all four static lists first, so another user logging in on the same
            // process cannot see stale animals, breeds, farms or feeds.
            DummyContent.resetmaps();
            BreedList.resetmaps();
            FarmList.resetmaps();
            FeedList.resetmaps();
            session.logoutUser();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the chat link in one specific messaging app by pinning the intent's package. If that
     * app is missing, startActivity throws and the catch shows a toast instead.
     */
    public void chatwithsupport() {
        try {
            //Start Telegram Chat
            String telegramUri = "https://t.me/+exampleinvite";
            Intent telegramIntent= new Intent(Intent.ACTION_VIEW,Uri.parse(telegramUri));
            telegramIntent.setPackage("org.telegram.messenger");
            startActivity(telegramIntent);
        }
        catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Telegram app is not installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a plain-text recommendation through the system chooser, so the user picks the app that
     * shares it.
     */
    public void shareappwithothers() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "My Dairy Farm");
            String shareMessage = "\nHello, I recommend My Dairy Farm android app for your farm for record keeping purposes.\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=com.ralrizo.truvet.truvetdmsnew" + "\n\n";

            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(intent, "Choose one"));
        } catch(Exception ex) {
        }
    }

    /**
     * About, privacy policy, terms and contacts all open AboutActivity, and the "optionchosen"
     * extra tells it which content to show.
     */
    public void showaboutapp() {
        Intent aboutapp = new Intent(getApplicationContext(), AboutActivity.class);
        aboutapp.putExtra("optionchosen", "about");
        startActivity(aboutapp);
    }

    public void showprivacypolicy() {
        Intent privacypolicy = new Intent(getApplicationContext(), AboutActivity.class);
        privacypolicy.putExtra("optionchosen", "privacypolicy");
        startActivity(privacypolicy);
    }

    public void showtermsconditions() {
        Intent termsconditions = new Intent(getApplicationContext(), AboutActivity.class);
        termsconditions.putExtra("optionchosen", "termsconditions");
        startActivity(termsconditions);
    }

    public void navigateToFarmManagement() {
        Intent farmmgmt = new Intent(getApplicationContext(), ManageFarmsActivity.class);
        startActivity(farmmgmt);
    }

    /**
     * Opens the farm detail screen in profile-update mode for the current farm id.
     */
    public void navigateToUpdateProfile() {
        Intent farmsummary = new Intent(getApplicationContext(), FarmDetailActivity.class);
        farmsummary.putExtra("farmid",mUser.get("farmid"));
        farmsummary.putExtra("UpdateProfile", "UpdateProfile");
        startActivity(farmsummary);
    }

    /**
     * The wallet screen receives the same farm id and "UpdateProfile" extras as the profile
     * screen.
     */
    public void navigatetoWalletMgmt() {
        Intent farmsummary = new Intent(getApplicationContext(), WalletMgmtActivity.class);
        farmsummary.putExtra("farmid",mUser.get("farmid"));
        farmsummary.putExtra("UpdateProfile", "UpdateProfile");
        startActivity(farmsummary);
    }

    public void navigatetoContactList() {
        Intent aboutapp = new Intent(getApplicationContext(), AboutActivity.class);
        aboutapp.putExtra("optionchosen", "contacts");
        startActivity(aboutapp);
    }

    public void exportdata() {
        Intent exportsummary = new Intent(getApplicationContext(), ExportSummaryActivity.class);
        startActivity(exportsummary);
    }

    /**
     * The summary type string picks which summary FarmSummaryActivity shows; without a selected
     * farm nothing opens.
     */
    public void navigatetoFarmSummary(String farmsummay) {
        if (!checkFarmConsultant()) return;

        Intent farmsummary = new Intent(getApplicationContext(), FarmSummaryActivity.class);
        farmsummary.putExtra("summaryselected", farmsummay);
        startActivity(farmsummary);
    }

    public void navigatetoExpenseSummary() {
        if (!checkFarmConsultant()) return;
        Intent expensesummary = new Intent(getApplicationContext(), ExpenseSummaryActivity.class);
        startActivity(expensesummary);
    }

    public void navigatetoMilkProdSummary() {
        if (!checkFarmConsultant()) return;

        Intent milkprodsummary = new Intent(getApplicationContext(), MilkProdSummaryActivity.class);
        startActivity(milkprodsummary);
    }

    public void navigatetoScoreCard() {
        if (!checkFarmConsultant()) return;

        Intent scorecard = new Intent(getApplicationContext(), FarmScoreActivity.class);
        startActivity(scorecard);
    }

    /**
     * The alerts screen also requires a selected farm, so a click on the badge with farm id "0"
     * only shows the select-farm toast.
     */
    public void navigatetoAlerts() {
        if (!checkFarmConsultant()) return;

        Intent alerts = new Intent(getApplicationContext(), AlertSummaryActivity.class);
        startActivity(alerts);
    }

    /**
     * Blocks consultants and managers even if the disabled button is bypassed, for example through
     * a direct call.
     */
    public void navigatetoUserMgmt() {
        if (mUserType.equalsIgnoreCase(CONSULTANT) || mUserType.equalsIgnoreCase(MANAGER)) {
            Toast.makeText(getApplicationContext(), "You don't have access to this feature", Toast.LENGTH_LONG).show();
            return;
        }

        Intent manageusers = new Intent(getApplicationContext(), ManageUsersActivity.class);
        startActivity(manageusers);
    }

    public void navigatetoNutValues() {
        Intent editnutvalues = new Intent(getApplicationContext(), EditNutritiveValues.class);
        startActivity(editnutvalues);
    }

    public void navigatetoCalculator() {
        Intent olintent = new Intent(getApplicationContext(), CalveCalcActivity.class);
        startActivity(olintent);
    }

    public void navigatetoCattleFeeed() {
        Intent olintent = new Intent(getApplicationContext(), CattleFeedHomeActivity.class);
        startActivity(olintent);
    }

    public void navigatetoManageTreatment() {
        if (!checkFarmConsultant()) return;
        Intent managetreat = new Intent(getApplicationContext(), EditAnimalTreatActivity.class);
        startActivity(managetreat);
    }

    /**
     * Sends the farm id with treatment type "Deworming" to the auto medical-list service;
     * invokeDewormList then opens the medical screen with the lists it returns.
     */
    public void navigatetoManageHealth() {
        if (!checkFarmConsultant()) return;
        String query = "";
        try {
            query = String.format("farmid=%s", URLEncoder.encode((mUser.get("farmid")), "UTF-8"));
            query += "&" + String.format("treatmenttype=%s", URLEncoder.encode("Deworming", "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        invokeDewormList(query);
    }

    /**
     * Fetches the per-species milk counts first, because the milk-entry screen is opened only from
     * that response's callback.
     */
    public void navigatetoMilkMgmtCumu() {
        if (!checkFarmConsultant()) return;
        String query= "";
        try {
            query = String.format("farmid=%s", URLEncoder.encode((mUser.get("farmid")), "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        invokeAnimalsMilkCountWS(query);
    }

    public void navigatetoMilkMgmtInvd() {
        if (!checkFarmConsultant()) return;
        Intent manageanmlmilkindv = new Intent(getApplicationContext(), EditAnimalMilkIndvActivity.class);
        startActivity(manageanmlmilkindv);
    }

    /**
     * Expense management needs the farm's animal count, so a web call comes before the screen
     * opens.
     */
    public void navigatetoExpenseMgmt() {
        if (!checkFarmConsultant()) return;
        String query = "";
        try {
            query = String.format("farmid=%s", URLEncoder.encode((mUser.get("farmid")), "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        invokeFarmAnimalsCountWS(query);
    }

    public void navigatetoFeedMgmt() {
        if (!checkFarmConsultant()) return;

        String query = "";
        try {
            query = String.format("farmid=%s", URLEncoder.encode((mUser.get("farmid")), "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        invokeFeedListWS(query);
    }

    /**
     * A true status passes the "medicalautolist" string on for parsing, and a false status shows
     * the server's own message; the progress indicator is hidden first so it closes whatever the
     * parse result.
     */
    public void invokeDewormList(String query) {
        mProgress.showProgress(this, "Retrieving...");
        String urlbase = getString(R.string.farm_autodewormlist_url);
        WebGet webtaskgetlist = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject user = new JSONObject(result);
                    boolean status = user.getBoolean("status");
                    if (status) {
                        getautomedicallist(user.getString("medicalautolist"));
                    } else {
                        String message = user.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webtaskgetlist.execute();
    }

    /**
     * Expects an array whose positions 0, 1 and 2 hold the deworming, vaccination and treatment
     * lists, each taken from the first element of its inner array. For example,
     * [["d"],["v"],["t"]] sends "d", "v" and "t". Entries past the third are ignored, missing ones
     * stay "", and an empty string opens nothing at all.
     */
    public void getautomedicallist(String json) {
        try {
            String deworminglist = "";
            String vaccinationlist = "";
            String treatmentslist = "";
            if (!TextUtils.isEmpty(json)) {
                JSONArray jsonmedicalArray = new JSONArray(json);
                int mSize = jsonmedicalArray.length();
                for (int i = 0; i < mSize; i++) {
                    JSONArray jsonmedicalarr = jsonmedicalArray.getJSONArray(i);

                    switch (i) {
                        case 0:
                            deworminglist = jsonmedicalarr.getString(0);
                            break;
                        case 1:
                            vaccinationlist = jsonmedicalarr.getString(0);
                            break;
                        case 2:
                            treatmentslist = jsonmedicalarr.getString(0);
                            break;
                        default:
                    }
                }
                Intent treatments = new Intent(getApplicationContext(), EditAnimalMedicalActivity.class);
                treatments.putExtra("dewormlist", deworminglist);
                treatments.putExtra("vaccinelist", vaccinationlist);
                treatments.putExtra("treatlist", treatmentslist);
                startActivity(treatments);
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On success the static feed list is cleared and the raw feed data is passed to
     * FeedListActivity as an extra, so that screen builds the list again from the string.
     */
    public void invokeFeedListWS(String query) {

        mProgress.showProgress(this, "Retrieving...");
        String urlbase = getString(R.string.animals_feed_list_url);
        WebGet webtaskgetlist = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject farms = new JSONObject(result);
                    boolean status = farms.getBoolean("status");
                    if (status) {
                        FeedList.resetmaps();
                        mAnimalsList = farms.getString("farmfeeddata");
                        Intent animalfeedlist = new Intent(getApplicationContext(), FeedListActivity.class);
                        animalfeedlist.putExtra("animalsfeedlist", mAnimalsList);
                        startActivity(animalfeedlist);
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webtaskgetlist.execute();
    }

    /**
     * Adds a fixed version parameter next to the farm id when requesting the animals list.
     */
    public void navigatetoAnimalMgmt() {
        if (!checkFarmConsultant()) return;
        String query = "";
        try {
            query = String.format("farmid=%s", URLEncoder.encode((mUser.get("farmid")), "UTF-8"));
            query += "&" + String.format("version=%s", URLEncoder.encode("JULY2021", "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        invokeWS(query);
    }

    /**
     * On success DummyContent is cleared before the new farm data is added, so the list is
     * replaced and not appended to. The intent uses FLAG_ACTIVITY_CLEAR_TOP, which brings back an
     * existing ManageAnimals instance in the task by clearing the activities above it.
     */
    public void invokeWS(String query) {
        mProgress.showProgress(this, "Retrieving...");
        String urlbase = getString(R.string.animals_list_url);
        WebGet webtaskgetlist = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject farms = new JSONObject(result);
                    boolean status = farms.getBoolean("status");
                    if (status) {
                        DummyContent.resetmaps();
                        Intent animaldata = new Intent(getApplicationContext(), ManageAnimals.class);
                        animaldata.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        DummyContent.AddItems(farms.getString("farmdata"));
                        startActivity(animaldata);
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webtaskgetlist.execute();
    }

    /**
     * Only a true status opens ExpenseMgmtActivity, with the animal count as a string extra.
     */
    public void invokeFarmAnimalsCountWS(String query) {
        mProgress.showProgress(this, "Retrieving...");
        String urlbase = getString(R.string.farm_animals_count);
        WebGet webtaskgetcount = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject farms = new JSONObject(result);
                    boolean status = farms.getBoolean("status");
                    if (status) {
                        String _farmanimalscount=farms.getString("farmanimalscount");

                        Intent manageexpenses = new Intent(getApplicationContext(), ExpenseMgmtActivity.class);
                        manageexpenses.putExtra("farmanimalscount", _farmanimalscount);
                        startActivity(manageexpenses);
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webtaskgetcount.execute();
    }

    /**
     * getanimalscount runs before the intent is built because it sets the two count fields that
     * the extras read.
     */
    public void invokeAnimalsMilkCountWS(String query) {
        String urlbase = getString(R.string.animals_milk_count);
        mProgress.showProgress(this, "Opening...");
        WebGet webtaskgetlist = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject farms = new JSONObject(result);
                    boolean status = farms.getBoolean("status");
                    if (status) {
                        getanimalscount(farms.getString("animalsmilkcount"));

                        Intent animalmilklist = new Intent(getApplicationContext(), EditAnimalMilkActivity.class);
                        animalmilklist.putExtra("cowsmilkcount", mCowsMilkCount);
                        animalmilklist.putExtra("buffsmilkcount", mBuffsMilkCount);
                        startActivity(animalmilklist);
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webtaskgetlist.execute();
    }

    /**
     * Fetches breeding data for the selected farm; the callback fills the static lists before
     * opening ManageBreeding.
     */
    public void navigatetoBreedMgmt() {
        if (!checkFarmConsultant()) return;
        String query = "";
        try {
            query = String.format("farmid=%s", URLEncoder.encode((mUser.get("farmid")), "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        invokeBreedListWS(query);
    }

    /**
     * Builds a JSON body with farm_id and user_id from the session snapshot and posts it to mark
     * the alert as seen.
     */
    public void updateAlertSeen() {
        JSONObject alertseenobj = new JSONObject();
        JSONArray alertseenarryobj = new JSONArray();
        try {
            alertseenarryobj.put("all_all");
            alertseenobj.put("farm_id", mUser.get("farmid"));
            alertseenobj.put("user_id", mUser.get("userid"));
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG);
        }

        invokeWSUpdateAlert(alertseenobj.toString());
    }

    /**
     * Unlike the other calls, this one uses WebPost with a JSON body. On success the toast
     * confirms the dismissal and session.updateAlertStatus is called; otherwise the server's
     * message is shown.
     */
    public void invokeWSUpdateAlert(String query) {
        String urlbase =getString(R.string.update_alert_seen);
        mProgress.showProgress(this, "Saving...");
        WebPost webTaskUpdateAlert = new WebPost(getApplicationContext(), urlbase, query, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject farms = new JSONObject(result);
                    boolean status = farms.getBoolean("status");
                    if (status) {
                        Toast.makeText(getApplicationContext(), "Notification Dismissed", Toast.LENGTH_LONG).show();
                        session.updateAlertStatus();
                    } else {
                        String message = farms.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webTaskUpdateAlert.execute();
    }

    /**
     * On success the breeding data replaces BreedList. DummyContent is replaced only when
     * "farmanimallist" is non-empty, so an empty value leaves the animals loaded earlier in place.
     * The bulls data goes to ManageBreeding as an extra.
     */
    public void invokeBreedListWS(String query) {
        mProgress.showProgress(this, "Retrieving...");
        String urlbase = getString(R.string.animals_breed_list_url);
        WebGet webtaskgetlist = new WebGet(getApplicationContext(), urlbase + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    JSONObject farms = new JSONObject(result);
                    boolean status = farms.getBoolean("status");
                    if (status) {
                        BreedList.resetmaps();
                        String mAnimalBullsList="";
                        mAnimalsList = farms.getString("farmbreeddata");
                        mAnimalBullsList= farms.getString("farmbullsddata");
                        BreedList.resetmaps();
                        BreedList.AddItems(mAnimalsList);
                        if (!TextUtils.isEmpty(farms.getString("farmanimallist"))) {
                            DummyContent.resetmaps();
                            DummyContent.AddItems(farms.getString("farmanimallist"));
                        }
                        Intent breedinginfo = new Intent(getApplicationContext(), ManageBreeding.class);
                        breedinginfo.putExtra("farmbullsdata", mAnimalBullsList);
                        startActivity(breedinginfo);
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errormessage, Toast.LENGTH_LONG).show();
            }
        });
        webtaskgetlist.execute();
    }

    /**
     * Each inner array is [species, count]. For example, [["Cow","12"],["Buffalo","5"]] gives cows
     * "12" and buffaloes "5". A species that is missing stays "0", and a repeated species keeps
     * its last value.
     */
    public void getanimalscount(String json) {
        mCowsMilkCount = "0";
        mBuffsMilkCount = "0";

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray jsonmilkcountArray = new JSONArray(json);
                int mSize = jsonmilkcountArray.length();
                for (int i = 0; i < mSize; i++) {
                    JSONArray jsonmilkcountarr = jsonmilkcountArray.getJSONArray(i);

                    if (jsonmilkcountarr.getString(0).equalsIgnoreCase("Buffalo")) {
                        mBuffsMilkCount = jsonmilkcountarr.getString(1);
                    }

                    if (jsonmilkcountarr.getString(0).equalsIgnoreCase("Cow")) {
                        mCowsMilkCount = jsonmilkcountarr.getString(1);
                    }
                }
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the paid-version notice from an HTML string resource, using FROM_HTML_MODE_LEGACY on
     * API 24 and later and the older single-argument fromHtml before that. OK only cancels the
     * dialog.
     */
    private void showPopupDialog( ) {
        try {
            View mPopupDailogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupdialog, null);
            AlertDialog.Builder mPopupDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            TextView mTextCore = mPopupDailogView.findViewById(R.id.text_freeversion);

            String source = "";
            source = getString(R.string.paidversiontext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mTextCore.setText(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY));
            } else {
                mTextCore.setText(Html.fromHtml(source));
            }

            mPopupDialogBuilder.setView(mPopupDailogView);
            mPopupDialogBuilder.setTitle("This access is for the Paid version.");
            mPopupDialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK
                            dialog.cancel();
                        }
                    });
            mPopupDialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void navigateToFarmSelect() {
        Intent farmselect = new Intent(getApplicationContext(), SelectOrgActivity.class);
        startActivity(farmselect);
    }

    /**
     * A farm id of "0" means no farm is selected: the method shows a toast asking the user to pick
     * one from the menu and returns false, so most navigate methods return early.
     */
    private boolean checkFarmConsultant() {
        if (mUser.get("farmid").equalsIgnoreCase("0")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_farm_from_menu), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
