/*
 * Lists breeding animals from the shared BreedList.ITEMS collection, filtered by the "filterby"
 * intent extra, and sends a tapped animal to the screen that updates its breeding record. onCreate
 * reads the filter, bull-data and caller extras, asks SessionManager to check the login, decides
 * two-pane mode from the layout, and only then builds the filtered list. The adapter builds each
 * row's status line from calving, pregnancy, heat and abort fields. Its single click listener
 * picks a dry-off, AI, PD or pregnancy update screen by filter and cycle status, and shows it as a
 * fragment or starts it as an activity carrying the same extras.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An activity representing a list of animals in breeding, filtered by
 * breeding cycle status. On handsets, touching an item opens the matching
 * update activity; in two-pane mode the matching update fragment is shown
 * beside the list.
 */
public class BreedListActivity extends AppCompatActivity {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    //session manager for user information
    SessionManager session;

    // User Information
    HashMap<String, String> mUser;
    // Filter for animal list to be displayed
    private String mFilter;
    //Farm bulls data
    private String mBullsList;
    //Intent Extra params for identifying caller activity
    private static String CONSULTANT = "CONSULTANT";
    /**
     * Only its emptiness matters here: an empty value sends Up back to ManageBreeding, and any
     * other value sends it to the alerts summary. It is also forwarded unchanged to every update
     * screen.
     */
    private String mCaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, since the toolbar, the detail
        // container and the list are all looked up in it.
        setContentView(R.layout.activity_breed_list);

        //Filter selected by user and to be applied on animal list view
        mFilter = getIntent().getStringExtra("filterby");
        // This is kept only to be passed on: back to ManageBreeding on Up, and forward to each
        // update screen.
        mBullsList = getIntent().getStringExtra("farmbullsdata");
        mCaller = getIntent().getStringExtra("calleractivity");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is built from the raw filter text, so a "filterby" extra of "Pregnant"
            // gives "List of Pregnant Animals".
            actionBar.setTitle("List of "+mFilter+" Animals");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // session manager
        session = new SessionManager(getApplicationContext());
        //Check user is already logged in or not
        session.checkLogin();
        // Get user details & access control from Shared Preferences
        mUser = session.getUserDetails();

        // Two-pane mode is decided only by whether the inflated layout variant contains the
        // AI-update container.
        if (findViewById(R.id.animal_updai_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        // This runs last because the adapter copies mTwoPane, mFilter, mBullsList and mCaller when
        // it is built, so they must already be set.
        RecyclerView recyclerView = findViewById(R.id.breed_list);
        setupRecyclerView(recyclerView);
    }

    //Handle the press of back button in action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        int id = mItem.getItemId();

        // android.R.id.home is the Up arrow enabled in onCreate.
        if (id == android.R.id.home) {
            // An empty or missing caller extra means the list was opened from ManageBreeding.
            if(TextUtils.isEmpty(mCaller)) {
                Intent visitIntent = new Intent(this, ManageBreeding.class);
                visitIntent.putExtra("filterby", mFilter);
                // The filter and bull data are put back on the Up intent so that ManageBreeding
                // gets the same values it sent.
                visitIntent.putExtra("farmbullsdata",mBullsList);
                navigateUpTo(visitIntent);
            }else{
                //Intent is initiated from Alerts , so go to Alerts list activity
                Intent visitIntent = new Intent(getApplicationContext(), AlertSummaryActivity.class);
                // This is a plain startActivity rather than navigateUpTo, so this list is not
                // finished by this call.
                startActivity(visitIntent);
            }
            // Returning true marks the Up press as handled, so the superclass does not process it
            // again.
            return true;
        }

        // Any other menu item falls through to the default AppCompat handling.
        return super.onOptionsItemSelected(mItem);
    }

    /**
     * Builds a new list instead of changing BreedList.ITEMS, so the shared collection stays whole
     * for other screens. Matching ignores case, so a filter of "open" keeps items whose status is
     * "Open".
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        List<BreedList.BreedItem> mFilteredItems= new ArrayList<>();

        for(int index=0;index<BreedList.ITEMS.size();index++){

            //Special case of Dry off filter, displayed list will be union of dry off pending animals in
            //dry off condition and intermediate condition like bred open etc.
            if(mFilter.equalsIgnoreCase("Dry Off")) {
                // For "Dry Off" the cycle status is ignored: any item with a non-empty
                // dryoff_pending value is kept, whatever state it is in.
                if( ! TextUtils.isEmpty(BreedList.ITEMS.get(index).dryoff_pending))
                    mFilteredItems.add(BreedList.ITEMS.get(index));
            }else {
                // Any other filter needs an exact case-insensitive match with the item's cycle
                // status. An item whose status differs only by spaces is dropped.
                if (BreedList.ITEMS.get(index).animal_cycle_status.equalsIgnoreCase(mFilter))
                    mFilteredItems.add(BreedList.ITEMS.get(index));
            }
        }

        // The adapter gets the filtered list and copies of the activity's navigation extras, which
        // it passes on from each row click.
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(this, mFilteredItems,
                mTwoPane, "",mFilter,mBullsList, mCaller));
    }

    /**
     * Shows one row per filtered animal, with the tag name and a status line, and routes clicks to
     * the matching update screen.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final BreedListActivity mParentActivity;
        private final List<BreedList.BreedItem> mValues;
        private final boolean mTwoPane;
        private final String mFilter;
        private final String mBullsList;
        private final String mCallerActivity;

        /**
         * Stores the given list as it is. The row count and the bound items come straight from it.
         */
        SimpleItemRecyclerViewAdapter (BreedListActivity parent,
                                              List<BreedList.BreedItem> items,
                                              boolean twoPane, String FilterUpdate,
                                              String filterby, String bullsresponse,
                                       String callerActivity) {
            mValues = items;
            mParentActivity = parent;
            mTwoPane = twoPane;
            mFilter = filterby;
            mBullsList = bullsresponse;
            mCallerActivity = callerActivity;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.breed_list_content, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Every branch below sets mAnimalPDView, even to an empty string. This is needed because
         * holders are recycled, and without it a row could keep the previous animal's status text.
         */
        @Override
        public void onBindViewHolder(final ViewHolder mHolder, int mPos) {

            String daysinmilk = "";
            String aiStatus = "";
            String pregdueinfo = "";

            // Days in milk is worked out only when a last calving date exists. Without one,
            // daysinmilk stays empty.
            if(!TextUtils.isEmpty(mValues.get(mPos).animal_calve_date_last))
            {
               if(!mValues.get(mPos).animal_milk_status.equalsIgnoreCase("Dry")){

                   Date lastCalveDate;
                   try {
                       // The date is parsed as day-month-year. The pattern lacks
                       // setLenient(false), so out-of-range values roll over instead of failing.
                       lastCalveDate = new SimpleDateFormat("dd-MM-yyyy").parse(
                               mValues.get(mPos).animal_calve_date_last);
                       Date currentDate = new Date();
                       long diff = currentDate.getTime() - lastCalveDate.getTime();
                       // Whole days are taken by truncating the millisecond difference. For
                       // example, 45 days and 20 hours gives 45, shown as "DIM (45)". A calving
                       // date in the future gives a negative count.
                       int difInDays = (int) (diff / (1000 * 60 * 60 * 24));
                       daysinmilk = "DIM ("+Integer.toString(difInDays)+")";
                   } catch (ParseException e) {
                       // An unparseable date drops the DIM part rather than failing the row.
                       daysinmilk = "";
                   }
               }else{
                   // A dry animal shows "Dry" in place of a day count.
                   daysinmilk = "Dry";
               }
            }

            mHolder.mAnimalNameView.setText(mValues.get(mPos).animal_tag_name);
            //Show status for pregnant animals with days remaining to deliver
            if(mValues.get(mPos).animal_cycle_status.equalsIgnoreCase("Pregnant")){
                String mPregDueDays = mValues.get(mPos).animal_preg_due_days;
                if(!TextUtils.isEmpty(mPregDueDays))
                {
                    pregdueinfo = mValues.get(mPos).animal_cycle_status+" ("+mPregDueDays+") ";
                }
                else
                {
                    pregdueinfo = mValues.get(mPos).animal_cycle_status;
                }
                if(TextUtils.isEmpty(daysinmilk))
                    mHolder.mAnimalPDView.setText(pregdueinfo);
                else
                    mHolder.mAnimalPDView.setText(pregdueinfo+", "+daysinmilk);

            }else {
                //Show status of open animals that serviced / confirmed in heat and AI status
                if (mValues.get(mPos).animal_cycle_status.equalsIgnoreCase("Open")) {
                    // If both the heat date-time and the ready-for-AI flag are set, the second
                    // check runs later and replaces the "Chk-In" text with "Due-In". Both texts
                    // show animal_heat_datetime.
                    if (!TextUtils.isEmpty(mValues.get(mPos).animal_heat_datetime))
                        aiStatus = "AI Chk-In Heat " + mValues.get(mPos).animal_heat_datetime;
                    if (!TextUtils.isEmpty(mValues.get(mPos).animal_ready_for_ai))
                        aiStatus = "AI Due-In Heat " + mValues.get(mPos).animal_heat_datetime;
                }
                // A fresh animal with an abort date shows "Aborted (date)" in place of an AI
                // status.
                if (mValues.get(mPos).animal_cycle_status.equalsIgnoreCase("Fresh")) {
                    if (!TextUtils.isEmpty(mValues.get(mPos).animal_abort_date))
                        aiStatus = "Aborted (" + mValues.get(mPos).animal_abort_date + ")";
                }
                // Without an AI or abort status, only the DIM part is shown. This can be empty,
                // which clears the field.
                if (!TextUtils.isEmpty(aiStatus)) {
                    if(TextUtils.isEmpty(daysinmilk))
                        mHolder.mAnimalPDView.setText(aiStatus);
                    else
                        mHolder.mAnimalPDView.setText(aiStatus + ", " + daysinmilk);

                } else {
                    mHolder.mAnimalPDView.setText(daysinmilk);
                }
            }

            // The item is stored on the row view so that the one shared click listener can tell
            // which animal was tapped.
            mHolder.itemView.setTag(mValues.get(mPos));
            // The same listener instance is set on every row. It reads all per-row data from the
            // view tag.
            mHolder.itemView.setOnClickListener(mOnClickListener);

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Picks the target screen by list filter first and by the item's cycle status second. A
         * "Dry Off" list always opens the dry-off screen. Items whose status is not Fresh, Open,
         * Bred or Pregnant do nothing when tapped.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View mView) {

                BreedList.BreedItem item = (BreedList.BreedItem) mView.getTag();

                if(mFilter.equalsIgnoreCase("Dry Off"))
                {
                    //If this is dualpane device. i.e. Tablet, then use fragment to show detail of animal on on one window pane
                    if (mTwoPane) {
                        Bundle arguments = new Bundle();
                        // Both the fragment and the activity get the numeric animal id as a string
                        // under the key "item_id".
                        arguments.putString("item_id", Integer.toString(item.animal_id));

                        DryOffFragment fragment = new DryOffFragment();
                        fragment.setArguments(arguments);
                        // replace swaps out any fragment already in the dry-off container, so one
                        // detail pane shows at a time.
                        mParentActivity.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.animal_dryoff_container, fragment)
                                .commit();
                    } else {
                        Context context = mView.getContext();
                        Intent intent = new Intent(context, DryOffActivity.class);
                        // The activity route also forwards the filter, bull data and caller. The
                        // fragment route passes only "item_id".
                        intent.putExtra("item_id", Integer.toString(item.animal_id));
                        intent.putExtra("filterby", mFilter);
                        intent.putExtra("farmbullsdata",mBullsList);
                        intent.putExtra("calleractivity",mCallerActivity);

                        context.startActivity(intent);
                    }
                }else {

                    // Fresh and Open animals both open the AI-status update, in the same
                    // container.
                    if (item.animal_cycle_status.equalsIgnoreCase("Fresh")) {
                        //If this is dualpane device. i.e. Tablet, then use fragment to show detail of animal on on one window pane
                        if (mTwoPane) {
                            Bundle arguments = new Bundle();
                            arguments.putString("item_id", Integer.toString(item.animal_id));

                            UpdateAIStatusFragment fragment = new UpdateAIStatusFragment();
                            fragment.setArguments(arguments);
                            mParentActivity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.animal_updai_container, fragment)
                                    .commit();
                        } else {
                            Context context = mView.getContext();
                            Intent intent = new Intent(context, UpdateAIStatusActivity.class);
                            intent.putExtra("item_id", Integer.toString(item.animal_id));
                            intent.putExtra("filterby", mFilter);
                            intent.putExtra("farmbullsdata",mBullsList);
                            intent.putExtra("calleractivity",mCallerActivity);

                            context.startActivity(intent);
                        }
                    } else if (item.animal_cycle_status.equalsIgnoreCase("Open")) {
                        //If this is dualpane device. i.e. Tablet, then use fragment to show detail of animal on on one window pane
                        if (mTwoPane) {
                            Bundle arguments = new Bundle();
                            arguments.putString("item_id", Integer.toString(item.animal_id));

                            UpdateAIStatusFragment fragment = new UpdateAIStatusFragment();
                            fragment.setArguments(arguments);
                            mParentActivity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.animal_updai_container, fragment)
                                    .commit();
                        } else {
                            Context context = mView.getContext();
                            Intent intent = new Intent(context, UpdateAIStatusActivity.class);
                            intent.putExtra("item_id", Integer.toString(item.animal_id));
                            intent.putExtra("filterby", mFilter);
                            intent.putExtra("farmbullsdata", mBullsList);
                            intent.putExtra("calleractivity",mCallerActivity);

                            context.startActivity(intent);
                        }
                    } else if (item.animal_cycle_status.equalsIgnoreCase("Bred")) {
                        //If this is dualpane device. i.e. Tablet, then use fragment to show detail of animal on on one window pane
                        if (mTwoPane) {
                            Bundle arguments = new Bundle();
                            arguments.putString("item_id", Integer.toString(item.animal_id));

                            // Bred animals open the PD-status update, shown in its own container.
                            UpdatePDStatusFragment fragment = new UpdatePDStatusFragment();
                            fragment.setArguments(arguments);
                            mParentActivity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.animal_updpd_container, fragment)
                                    .commit();
                        } else {
                            Context context = mView.getContext();
                            Intent intent = new Intent(context, UpdatePDStatusActivity.class);
                            intent.putExtra("item_id", Integer.toString(item.animal_id));
                            intent.putExtra("filterby", mFilter);
                            intent.putExtra("farmbullsdata",mBullsList);
                            intent.putExtra("calleractivity",mCallerActivity);

                            context.startActivity(intent);
                        }
                    } else if (item.animal_cycle_status.equalsIgnoreCase("Pregnant")) {
                        //If this is dualpane device. i.e. Tablet, then use fragment to show detail of animal on on one window pane
                        if (mTwoPane) {
                            Bundle mArguments = new Bundle();
                            mArguments.putString("item_id", Integer.toString(item.animal_id));

                            // Pregnant animals open the pregnancy-status update, shown in its own
                            // container.
                            UpdatePregStatusFragment mFragment = new UpdatePregStatusFragment();
                            mFragment.setArguments(mArguments);
                            mParentActivity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.animal_updpreg_container, mFragment)
                                    .commit();
                        } else {
                            Context mContext = mView.getContext();
                            Intent mIntent = new Intent(mContext, UpdatePregStatusActivity.class);
                            mIntent.putExtra("item_id", Integer.toString(item.animal_id));
                            mIntent.putExtra("filterby", mFilter);
                            mIntent.putExtra("farmbullsdata",mBullsList);
                            mIntent.putExtra("calleractivity",mCallerActivity);

                            mContext.startActivity(mIntent);
                        }
                    }
                }

            }
        };

        /**
         * Looks up the two text views once per inflated row, so that rebinding a recycled row does
         * not search the view tree again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mAnimalNameView;
            final TextView mAnimalPDView;

            ViewHolder(View mView) {
                super(mView);
                mAnimalNameView = mView.findViewById(R.id.animal_name);
                mAnimalPDView = mView.findViewById(R.id.animal_breeding_status);
            }
        }
    }
}
