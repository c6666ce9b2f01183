/*
 * Shows the logged-in user's farms in a paged RecyclerView, loads the pages from a web service,
 * and lets the user open, add or message a farm. The retrieve button calls invokefarmlist, which
 * resets state and calls loadPages. loadPages builds the query string and hands it to
 * invokeFarmListWS; the scroll listener reaches the same path through loadNextPage for later
 * pages. Each reply updates mRecordSetSize (the server total), mTotalRecords (rows shown),
 * isLoading and isLastPage, and the scroll listener reads these to decide when to ask for more.
 * Detail screens are started for a result, and onActivityResult patches the adapter and counts in
 * place instead of reloading.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrizo.truvet.truvetdmsnew.dummy.FarmList;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageFarmsActivity extends AppCompatActivity {


    /**
     * These request codes let onActivityResult tell a result for an existing farm apart from the
     * result of adding a new one.
     */
    private static final int REQUEST_CODE = 2902;
    private static final int REQUEST_CODE_ADD = 2903;
    RecyclerView mRecyclerView;
    /**
     * Holds the farm last opened for editing, so onActivityResult knows which row to remove or
     * update; it is cleared once the row has been handled.
     */
    FarmList.FarmItem mItem;

    /**
     * Number of rows asked for in each request, and the divisor for TOTAL_PAGES.
     */
    private static int mPageSize = 20;

    LinearLayoutManager linearLayoutManager;

    /**
     * mTotalRecords counts the rows in the adapter and is also the start offset of the next page;
     * mRecordSetSize is the total the server reports. With 45 farms, the first reply shows 20 of
     * 45 and the next request starts at 20, then at 40; the third reply brings the count to 45 and
     * sets isLastPage.
     */
    int mTotalRecords;
    int mRecordSetSize;
    TextView mTextRecs;

    ShowProgress mProgress;
    PaginationAdapter mPaginationAdapter;

    /**
     * The scroll listener reads these flags: isLoading holds back a second request while one is
     * pending, and isLastPage stops further loading once every row is shown.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Set to mRecordSetSize / mPageSize using integer division, so 45 farms give 2.
     */
    private int TOTAL_PAGES = 0;
    private static final int PAGE_START = 0;
    private int currentPage = 0;
    // Counts the list requests, so that a reply to one made before the last retrieve is dropped.
    private int mListRequest = 0;

    HashMap<String, String> mUser;
    String mUserId;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm_mgmt);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
        mTotalRecords = 0;
        mRecordSetSize = 0;
        // The login check runs before the user details are read; the user id taken from them is
        // URL-encoded into every list request.
        session.checkLogin();
        mProgress = ShowProgress.getInstance();
        mUser = session.getUserDetails();

        Toolbar toolbar = findViewById(R.id.edit_manage_farms_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.title_manage_farms));

        AppCompatButton addfarm=findViewById(R.id.edit_add_farm);
        addfarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokefarmdetailforadd();
            }
        });

        mTextRecs = findViewById(R.id.txt_display_recs);

        mUserId = mUser.get("userid");

        //Resetting any previous maps stored before
        FarmList.resetmaps();

        mRecyclerView = findViewById(R.id.farm_list_disp);
        mPaginationAdapter = new PaginationAdapter(this, this);
        linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mPaginationAdapter);

        // When the paginator asks for more, this marks loading before calling loadNextPage, so
        // scroll events that arrive before the reply cannot start a second request. The three
        // getters hand the activity's own state to the paginator.
        mRecyclerView.addOnScrollListener(new RecyclerViewPaginator(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isLoading = true;
                currentPage += 1;
                loadNextPage();
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        AppCompatButton btnretrievefarms=findViewById(R.id.retrieve_farms);
        btnretrievefarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokefarmlist();
            }
        });
    }

    /**
     * Starts a fresh list. Zeroing mTotalRecords makes the first page start at offset 0 and lets
     * the progress dialog show. Incrementing mListRequest makes callbacks from any earlier request
     * return early. mRecordSetSize is not reset here, because the reply overwrites it.
     */
    public void invokefarmlist(){
        mTextRecs.setText("");
        mPaginationAdapter.clear();
        mTotalRecords = 0;
        mListRequest++;

        isLoading = true;
        isLastPage = false;

        loadPages(PAGE_START,mPageSize);
    }

    public void invokefarmdetail(FarmList.FarmItem mItem){

        // The tapped item is remembered so the result can be applied to that row; only its farmid
        // is passed to the detail screen.
        this.mItem=mItem;
        Intent intent = new Intent(ManageFarmsActivity.this, FarmDetailActivity.class);
        intent.putExtra("farmid", this.mItem.farmid);
        startActivityForResult(intent, REQUEST_CODE);
    }


    /**
     * Builds a view URL from the farm's phone number and the URL-encoded invitation text. If
     * either of the two checked packages is installed, the URL opens through ACTION_VIEW;
     * otherwise a toast is shown and the store page opens.
     */
    public void sendWhatsApp(FarmList.FarmItem mItem){
        // The fixed digits 91 are put in front of the stored phone number.
        String toNumber = "91"+mItem.phonenumber;

        String url="";
        url = "https://api.whatsapp.com/send?phone="+ toNumber +"&text=";
        String message ="";
        try{
            message = "Hello, I recommend My Dairy Farm android app for your farm for record keeping purposes.\n\n";
            message="Hello, I recommend My Dairy Farm android app for your farm for record keeping purposes.\n\n" +
                    "https://play.google.com/store/apps/details?id=com.ralrizo.truvet.truvetdmsnew\n";
            message = URLEncoder.encode("Hello, I recommend My Dairy Farm android app for your farm for record keeping purposes.\n\n" +
                    "https://play.google.com/store/apps/details?id=com.ralrizo.truvet.truvetdmsnew\n", "UTF-8");
        } catch (Exception e){

        }

        // The encoded text is appended after the trailing "text=" parameter of the URL.
        url=url+message;
        boolean installWhatsapp = whatsappInstalledOrNot("com.whatsapp");
        boolean installWhatsAppBusiness = whatsappInstalledOrNot("com.whatsapp.w4b");
        if(installWhatsapp || installWhatsAppBusiness) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse(url));
            startActivity(sendIntent);
        } else {
            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            Toast.makeText(this,"WhatsApp not Installed",
                    Toast.LENGTH_SHORT).show();
            startActivity(goToMarket);
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so returning
     * normally means it is installed.
     */
    private boolean whatsappInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public void invokefarmdetailforadd(){
        Intent intent = new Intent(ManageFarmsActivity.this, FarmDetailActivity.class);
        // A farm id of "0" opens the detail screen for a new farm, and its result comes back under
        // REQUEST_CODE_ADD.
        intent.putExtra("farmid", "0");
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE)) {
            if (data != null && mItem != null) {
                String deletedemplid = data.getStringExtra("deletedemplid");
                mPaginationAdapter.remove(mItem);
                // Both counts drop together, so "showing 20 of 45" becomes 19 of 44, and
                // loadNextPage's offset moves back by one in step with the server's shorter list.
                mTotalRecords--;
                mRecordSetSize--;
                mTextRecs.setText(getResources().getString(R.string.showing)
                        + " " + mTotalRecords + " " + getResources().getString(R.string.of) + " " + mRecordSetSize + " "
                        + getResources().getString(R.string.farms));
                mItem=null;
            }
        }

        if ((resultCode == RESULT_FIRST_USER) && (requestCode == REQUEST_CODE)) {
            if (data != null) { //received the item value.
                String farmname = data.getStringExtra("farm_name");
                String username = data.getStringExtra("user_name");
                String phonenumber = data.getStringExtra("phone_number");
                // The row is changed in place with the returned name, owner and phone, so its
                // position in the list is kept.
                mPaginationAdapter.update(mItem,farmname,username,phonenumber);
                mItem=null;
            }
        }

        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_ADD)) {
            if (data != null) {
                String insertfarmid = data.getStringExtra("insertfarmid");
                String farmname = data.getStringExtra("farm_name");
                String username = data.getStringExtra("user_name");
                String phonenumber = data.getStringExtra("phone_number");
                // The constructor takes the id, farm name, phone and owner name, in that order,
                // with the phone before the owner.
                FarmList.FarmItem farmItem = new FarmList.FarmItem(insertfarmid, farmname,
                        phonenumber, username);
                mPaginationAdapter.add(farmItem);
                // Both counts rise together, which keeps the "showing" text and the next page
                // offset in step with the extra row on the server.
                mTotalRecords++;
                mRecordSetSize++;
                mTextRecs.setText(getResources().getString(R.string.showing)
                        + " " + mTotalRecords + " " + getResources().getString(R.string.of) + " " + mRecordSetSize + " "
                        + getResources().getString(R.string.farms));
            }
        }
    }

    /**
     * Builds the query fragment, with each parameter beginning with '&', that is appended directly
     * to the configured list URL. If encoding throws, nothing is sent.
     */
    private void loadPages(int startcount,  int reccount) {
        String data = "";
        try {
            data = data +  String.format("&start_count=%s", URLEncoder.encode(Integer.toString(startcount), "UTF-8"));
            data = data + String.format("&rec_count=%s", URLEncoder.encode(Integer.toString(reccount), "UTF-8"));
            data = data + String.format("&req_user_id=%s", URLEncoder.encode(mUserId, "UTF-8"));
        } catch (Exception e) {
            return;
        }

        invokeFarmListWS(data);
    }
    private void loadNextPage() {
        // Asks for more only while fewer rows are shown than the server total, starting at the
        // number of rows already shown.
        if (mTotalRecords < mRecordSetSize) {
            loadPages(mTotalRecords, mPageSize);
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

    private void invokeFarmListWS(String payload) {

            // The progress dialog appears only for the first page; later pages show the adapter's
            // loading footer instead.
            if(mTotalRecords == 0)
                mProgress.showProgress(this,"Loading...");
            String  getUrl = getString(R.string.get_farmlist_url);
            // Captures the current request number so that the callbacks can recognise a reply
            // belonging to an older retrieve.
            final int request = mListRequest;
            WebGet taskget = new WebGet(getApplicationContext(), getUrl+payload, new WebGet.OnTaskDoneListener() {
                @Override
                public void onTaskDone(String responseData) {
                    if (request != mListRequest) return;
                    mProgress.hideProgress();
                    // A failed page can be asked for again by scrolling.
                    isLoading = false;
                    try {
                        JSONObject jsnobject = new JSONObject(responseData);
                        // Maps the boolean "status" field to 0 for success and -1 for failure.
                        int Status = jsnobject.getBoolean("status") ? 0 : -1;

                        if (Status == 0) {
                            // The server total is overwritten on every successful reply.
                            mRecordSetSize = jsnobject.getInt("totalrecords");
                            if (mRecordSetSize == 0) {
                                mTextRecs.setText(getResources().getString(R.string.no_records_found));
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                            } else {


                                // The reply's "farmlist" string goes to FarmList.AddItems, and
                                // then FarmList.ITEMS is added to the adapter; the size of ITEMS
                                // is what moves the next offset forward.
                                FarmList.AddItems(jsnobject.getString("farmlist"));
                                // The footer is removed before the new rows are appended, so it
                                // never sits between them; it is added back below if more rows
                                // remain.
                                mPaginationAdapter.removeLoadingFooter();
                                isLoading = false;

                                mPaginationAdapter.addAll(FarmList.ITEMS);
                                mTotalRecords = mTotalRecords + FarmList.ITEMS.size();


                                TOTAL_PAGES = mRecordSetSize / mPageSize;

                                // With rows still missing, a footer goes back at the bottom for
                                // the next scroll; otherwise the paginator is told that no pages
                                // remain.
                                if (mTotalRecords < mRecordSetSize) {
                                    mPaginationAdapter.addLoadingFooter();
                                }
                                else{
                                    isLastPage = true;
                                }

                                mTextRecs.setText(getResources().getString(R.string.showing)
                                        + " " + mTotalRecords + " " + getResources().getString(R.string.of) + " " + mRecordSetSize + " "
                                        + getResources().getString(R.string.farms));
                            }
                        } else {
                            {
                                // When status is false, the server's own message is shown.
                                Toast.makeText(getApplicationContext(), jsnobject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks an expected field, ends here.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }

                }
                @Override
                public void onError(String message) {
                    // Errors from an older request are ignored in the same way as its replies.
                    if (request != mListRequest) return;
                    mProgress.hideProgress();
                    isLoading = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + message, Toast.LENGTH_LONG).show();
                }
            });
            taskget.execute();
    }


    /**
     * Binds each farm's name, owner name and phone number from the list it is given. It keeps the
     * passed list object itself, so changes to that list appear after the adapter is notified.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final ManageFarmsActivity mParentActivity;
        private final List<FarmList.FarmItem> mValues;

        SimpleItemRecyclerViewAdapter(ManageFarmsActivity parent,
                                      List<FarmList.FarmItem> items,
                                      String twoPane) {
            mValues = items;
            mParentActivity = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.farm_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mFarmName.setText(mValues.get(position).farmname);
            holder.mOwnerName.setText(mValues.get(position).ownername);
            holder.mOwnerNumber.setText(mValues.get(position).phonenumber);

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the three text views once per row view, so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mFarmName;
            final TextView mOwnerName;
            final TextView mOwnerNumber;

            ViewHolder(View view) {
                super(view);
                mFarmName = view.findViewById(R.id.id_farmname_display);
                mOwnerName = view.findViewById(R.id.id_ownername_display);
                mOwnerNumber = view.findViewById(R.id.id_phonenumber_display);


            }
        }
    }
}
