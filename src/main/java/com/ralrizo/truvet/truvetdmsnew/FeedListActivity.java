/*
 * Lists animals by tag name, parsed from the "animalsfeedlist" string extra into the shared
 * FeedList.ITEMS. Tapping a row opens the feed editor for that animal in one of two ways. When the
 * animal_feed_edit_container view exists (two-pane mode), it replaces an EditAnimalFeedFragment in
 * that container. Otherwise it starts EditAnimalFeedActivity. Either way the animal id is passed
 * as the "item_id" string, and the activity path also forwards the raw feed list string. The
 * two-pane flag must be set before setupRecyclerView, because the adapter copies it when it is
 * built.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrizo.truvet.truvetdmsnew.dummy.FeedList;

import java.util.HashMap;
import java.util.List;

/**
 * An activity representing a list of animal feeds. Touching an item opens
 * the feed editor for that animal, either in a side pane (two-pane mode)
 * or in {@link EditAnimalFeedActivity}.
 */
public class FeedListActivity extends AppCompatActivity {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    /**
     * Raw feed list string from the launching intent, kept so it can be passed unchanged to
     * EditAnimalFeedActivity.
     */
    private String mFeedList;
    HashMap<String, String> mUser;
    SessionManager session;


    private static String CONSULTANT = "CONSULTANT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_list);

        Intent i = getIntent();

        mFeedList  = i.getStringExtra("animalsfeedlist");

        // Filling FeedList here comes before setupRecyclerView, so the adapter's list already
        // holds the parsed items when it is first bound.
        FeedList.AddItems(mFeedList);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        session = new SessionManager(getApplicationContext());
        session.checkLogin();

        // get user data from session
        mUser = session.getUserDetails();


        // The container exists only in layouts that provide a side pane, and its presence alone
        // decides the mode.
        if (findViewById(R.id.animal_feed_edit_container) != null) {
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        View recyclerView = findViewById(R.id.feed_list);
        setupRecyclerView((RecyclerView) recyclerView);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // mTwoPane and mFeedList are copied into final adapter fields, so a later change to either
        // activity field does not reach the adapter.
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(this, FeedList.ITEMS, mTwoPane, mFeedList));
    }

    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final FeedListActivity mParentActivity;
        private final List<FeedList.FeedItem> mValues;
        private final boolean mTwoPane;
        private final String mFeedList;


        /**
         * Reads the clicked item from the row tag and turns its integer animal_id into a string,
         * so 42 becomes "42". The same "item_id" key is used for both the fragment arguments and
         * the intent extra.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedList.FeedItem item = (FeedList.FeedItem) view.getTag();
                if (mTwoPane) {
                    Bundle arguments = new Bundle();
                    arguments.putString("item_id",
                            Integer.toString(item.animal_id));
                    EditAnimalFeedFragment fragment = new EditAnimalFeedFragment();
                    fragment.setArguments(arguments);
                    // replace rather than add keeps only one editor fragment in the side pane as
                    // different rows are tapped.
                    mParentActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.animal_feed_edit_container, fragment)
                            .commit();
                } else {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, EditAnimalFeedActivity.class);
                    intent.putExtra("item_id", Integer.toString(item.animal_id));
                    // Only the single-pane path forwards the feed list string; the fragment
                    // receives just the item id.
                    intent.putExtra("animalsfeedlist", mFeedList);

                    context.startActivity(intent);
                }
            }
        };

        SimpleItemRecyclerViewAdapter(FeedListActivity parent,
                                      List<FeedList.FeedItem> items,
                                      boolean twoPane,
                                      String feedList) {
            mValues = items;
            mParentActivity = parent;
            mTwoPane = twoPane;
            mFeedList = feedList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feed_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mAnimalNameView.setText(mValues.get(position).animal_tag_name);
            // The tag is reset on every bind so a recycled row opens the animal now shown in it.
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(mOnClickListener);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the single name TextView looked up once when the row is inflated.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mAnimalNameView;

            ViewHolder(View view) {
                super(view);
                mAnimalNameView = view.findViewById(R.id.feed_animal_name);
            }
        }
    }
}
