/*
 * Edits the feed entries of one animal. onCreate loads the animal from FeedList.ITEM_MAP by the
 * item_id extra, uses its tag name as the toolbar title, and adds EditAnimalFeedFragment, whose
 * static mParentLinearLayout holds one row view per feed entry. onDelete and saveAnimalFeedData
 * both work on that shared layout. When the wallet check passes, Save validates the date and each
 * row, packs the rows into a JSON payload and hands it to invokeWS. navigateup returns to
 * FeedListActivity with the original extras.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.FeedList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalFeedActivity extends AppCompatActivity {

    /**
     * The animal whose feed is edited. Its tag name titles the toolbar and its id is sent as
     * farm_animal_id.
     */
    private FeedList.FeedItem mItem;
    HashMap<String, String> mUser;
    SessionManager session;

    private ShowProgress mProgress;
    private static String CONSULTANT = "CONSULTANT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feed_animal);
        session = new SessionManager(getApplicationContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session.checkLogin();
        // get user data from session
        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();
        Toolbar toolbar = findViewById(R.id.edit_animal_feed_toolbar);
        setSupportActionBar(toolbar);

        final AppCompatButton appCompatButtonSave = findViewById(R.id.edit_feed_save);
        // Consultant users start with Save disabled.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
            appCompatButtonSave.setEnabled(false);
        final EditAnimalFeedActivity activity = this;

        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the wallet check fails, Save is disabled for the rest of this screen and a
                // popup replaces the save.
                if(!Utility.isBalanceinWallet(mUser.get("walletbalance"))) {
                    appCompatButtonSave.setEnabled(false);
                    Utility.showPopupDialog(getApplicationContext(), activity, getResources().getString(R.string.lockedfeatures));
                }else
                    saveAnimalFeedData();

            }
        });

        AppCompatButton appCompatButtonCancel = findViewById(R.id.edit_feed_cancel);
        appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateup();
            }
        });

        // The fragment is added only on a fresh start, with the item_id extra and the session
        // farm_id, so recreation does not stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            arguments.putString("farm_id", mUser.get("farmid"));
            EditAnimalFeedFragment fragment = new EditAnimalFeedFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_feed_edit_container, fragment)
                    .commit();

        }

        mItem = FeedList.ITEM_MAP.get(getIntent().getStringExtra("item_id"));


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Requires item_id to match an entry in FeedList.ITEM_MAP, since the title is read
            // from that entry.
            actionBar.setTitle(mItem.animal_tag_name);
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
     * Expects v to sit directly inside a row view that is itself a child of the fragment's shared
     * container.
     */
    public void onDelete(View v) {
        // The row containing the clicked view is removed
        EditAnimalFeedFragment.mParentLinearLayout.removeView((View) v.getParent());
    }

    /**
     * Returns false when validation stops the save, having sent nothing. The date is checked
     * first, then the rows in order, stopping at the first row with a missing detail or per-day
     * amount.
     */
    public boolean saveAnimalFeedData() {
        int childCount = EditAnimalFeedFragment.mParentLinearLayout.getChildCount();
        ArrayList<String> arrayFeedDetail = new ArrayList<>();
        ArrayList<String> arrayFeed = new ArrayList<>();

        JSONObject jsonSave = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        boolean error_flag = false;

        TextView tvFeedDate = findViewById(R.id.edit_feed_date);
        String actvFeedDate = tvFeedDate.getText().toString();
        if(TextUtils.isEmpty(actvFeedDate)) {
            tvFeedDate.setError("Date Required");
            error_flag = true;
        }
        // A date rejected by Utility.isValidDate stops the save with both a toast and a field
        // error.
        if(!Utility.isValidDate(tvFeedDate.getText().toString())){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.invalid_date), Toast.LENGTH_LONG).show();
            tvFeedDate.setError(getResources().getString(R.string.invalid_date));
            return false;
        }
        // An empty date that got past the validity check still stops here; it returns false
        // because error_flag is true.
        if(error_flag) return !error_flag;
        // Rows are read from the fragment's static container. All checks on a row finish before
        // the next row is read.
        for (int i = 0; i < childCount; i++) {
            TextView tvFeedDetails = EditAnimalFeedFragment.mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_details);
            TextView tvFeedPerDay = EditAnimalFeedFragment.mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_per_day);
            TextView tvFeedCost = EditAnimalFeedFragment.mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_cost);
            String actvFeedDetails = tvFeedDetails.getText().toString();
            String actvFeedPerDay = tvFeedPerDay.getText().toString();
            String actvFeedCost = tvFeedCost.getText().toString();

            if(TextUtils.isEmpty(actvFeedDetails)) {
                tvFeedDetails.setError("Data Required");
                error_flag = true;
            }
            if(TextUtils.isEmpty(actvFeedPerDay)) {
                tvFeedPerDay.setError("Data Required");
                error_flag = true;
            }
            if(TextUtils.isEmpty(actvFeedCost)) {
                tvFeedCost.setError("Data Required");
            }
            if(error_flag) return !error_flag;

            arrayFeedDetail.add(actvFeedDetails);
            arrayFeedDetail.add(actvFeedPerDay);
            arrayFeedDetail.add(actvFeedCost);

            // Each row becomes a flat JSON array string of its details, amount per day and cost.
            JSONArray jsonArrayFeedDetsils = new JSONArray(arrayFeedDetail);
            arrayFeed.add(jsonArrayFeedDetsils.toString());

            // The reused buffer is cleared so each row's array holds only that row's three values.
            arrayFeedDetail.clear();
        }

        try {
            jsonArray.put("all_all");
            jsonSave.put("farm_animal_id", mItem.animal_id);
            jsonSave.put("farm_id", mUser.get("farmid"));
            jsonSave.put("animal_feed_date", actvFeedDate);
            // arrayFeed.toString() uses ArrayList formatting, so the field is one string such as
            // [["hay","5","100"], ["silage","3","60"]], with ", " between rows, rather than a
            // nested JSON array.
            jsonSave.put("animal_feed_data", arrayFeed.toString());
            jsonSave.put("user_id", mUser.get("userid"));
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG);
            error_flag = true;
        }
        invokeWS(jsonSave.toString());
        return !error_flag;
    }

    /**
     * Shows the progress dialog, then posts to animals_feedupd_url. If status is true, the app
     * returns to the feed list; if it is false or the body is unreadable, a toast is shown and the
     * form stays open. Each callback hides the dialog through EditAnimalFeedFragment's static
     * mProgress.
     */
    public void invokeWS(String jsonToPost) {
        String url = getString(R.string.animals_feedupd_url);

        mProgress.showProgress(this, "Saving...");
        WebPost wpost = new WebPost(getApplicationContext(), url, jsonToPost, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String response) {
                try {
                    EditAnimalFeedFragment.mProgress.hideProgress();
                    JSONObject jsonFeed = new JSONObject(response);
                    boolean status = jsonFeed.getBoolean("status");
                    if (status) {
                        navigateup();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_not_saved), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    EditAnimalFeedFragment.mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                EditAnimalFeedFragment.mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + message, Toast.LENGTH_LONG).show();
            }
        });
        wpost.execute();
    }

    /**
     * Goes up to FeedListActivity, passing along the item_id and animalsfeedlist extras from the
     * intent that opened this screen.
     */
    public void navigateup() {
        Intent intent = new Intent(getApplicationContext(), FeedListActivity.class);
        intent.putExtra("item_id", getIntent().getStringExtra("item_id"));
        intent.putExtra("animalsfeedlist", getIntent().getStringExtra("animalsfeedlist"));
        navigateUpTo(intent);
    }

}
