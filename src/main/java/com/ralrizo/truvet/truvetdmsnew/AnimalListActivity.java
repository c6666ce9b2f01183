/*
 * Shows a filtered copy of the shared DummyContent.ITEMS cache. onCreate reads the "filterby"
 * extra, checks the session, wires the Add button, then builds the adapter once from the filtered
 * list. Items added to the cache later appear only when the activity is created again. The same
 * filter string is passed on to the edit and detail screens opened from here.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cached animals of one category, or the removed ones, as chosen on ManageAnimals.
 * Touching an animal opens AnimalDetailActivity; the Add button opens EditAnimalActivity in its
 * add mode.
 */
public class AnimalListActivity extends AppCompatActivity {

    // Category name, or "All Removed Animal" for the removed animals
    private String mFilter;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_list);

        mFilter = getIntent().getStringExtra("filterby");
        // A missing extra becomes "", so the equalsIgnoreCase calls below never run on null; the
        // toolbar title is then blank.
        if (mFilter == null) {
            mFilter = "";
        }

        Toolbar toolbar = findViewById(R.id.animal_list_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mFilter);
        }

        session = new SessionManager(getApplicationContext());
        // Runs after the toolbar is set up and before the button and list are built.
        session.checkLogin();

        // No item_id extra: EditAnimalActivity finds no animal and works as "Add Animal".
        AppCompatButton appCompatButtonAdd = findViewById(R.id.button_add_animal);
        appCompatButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), EditAnimalActivity.class);
                // The current filter goes along, so the add screen receives the same category or
                // removed-list value.
                intent.putExtra("filterby", mFilter);
                startActivity(intent);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.animal_list);
        setupRecyclerView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up always leads to ManageAnimals, the screen where the filter is chosen.
            Intent intent = new Intent(this, ManageAnimals.class);
            navigateUpTo(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same selection as the counts on ManageAnimals: the category with deleted flag "N", or any
     * animal flagged "Y" for "All Removed Animal".
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        // A new list is built for the adapter; ITEMS itself is only read here.
        List<DummyContent.DummyItem> mFilteredItems = new ArrayList<>();
        for (DummyContent.DummyItem item : DummyContent.ITEMS) {
            // Example: with filter "All Removed Animal", an item whose animal_deleted is "y" is
            // kept whatever its category. With filter "Cow", an item in category "COW" is kept
            // only when animal_deleted is "n". Items with any other deleted value are dropped in
            // both cases.
            if (mFilter.equalsIgnoreCase("All Removed Animal")) {
                if (item.animal_deleted.equalsIgnoreCase("Y"))
                    mFilteredItems.add(item);
            } else if (item.animal_category.equalsIgnoreCase(mFilter) && item.animal_deleted.equalsIgnoreCase("N")) {
                mFilteredItems.add(item);
            }
        }
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(mFilteredItems, mFilter));
    }

    /**
     * One listener serves every row and reads the bound item from the row's tag, so rows hold no
     * click state of their own.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<DummyContent.DummyItem> mValues;
        private final String mFilter;

        /**
         * Created before the constructor body runs, but it reads mFilter only when a row is
         * clicked, by which time the constructor has set it.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DummyContent.DummyItem item = (DummyContent.DummyItem) view.getTag();
                Context context = view.getContext();
                Intent intent = new Intent(context, AnimalDetailActivity.class);
                // The id is sent as a String under the detail fragment's key, together with the
                // filter, so the detail screen receives both.
                intent.putExtra(AnimalDetailFragment.ARG_ITEM_ID, Integer.toString(item.animal_id));
                intent.putExtra("filterby", mFilter);
                context.startActivity(intent);
            }
        };

        SimpleItemRecyclerViewAdapter(List<DummyContent.DummyItem> items, String filterby) {
            mValues = items;
            mFilter = filterby;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.animal_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            DummyContent.DummyItem item = mValues.get(position);
            holder.mAnimalNameView.setText(item.animal_tag_name);
            // For example, type "Cow" and breed "Jersey" show as "Cow - Jersey".
            holder.mAnimalDetailView.setText(item.animal_type + " - " + item.animal_breed);
            // The tag is set again on every bind, so a recycled row opens the item it now shows,
            // not the one it held before.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(mOnClickListener);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mAnimalNameView;
            final TextView mAnimalDetailView;

            /**
             * Each of the two text views is looked up once per inflated row and reused on every
             * bind.
             */
            ViewHolder(View view) {
                super(view);
                mAnimalNameView = view.findViewById(R.id.animal_list_name);
                mAnimalDetailView = view.findViewById(R.id.animal_list_detail);
            }
        }
    }
}
