/*
 * Shows the farm's feed formulations from the shared FeedFormulationList.ITEMS in a RecyclerView,
 * and on creation refreshes the static NutritiveList from the nutritive list web service. Tapping
 * a row hands its item back to the activity. The activity then requests that formulation's detail
 * using the farm, formulation and user ids. A progress dialog stays up until the WebGet callback
 * runs. On a true status the callback reloads NutritiveList and FormulationDetailList and then
 * starts EditFeedFormulation. The add button also opens EditFeedFormulation and is disabled for
 * consultant users. Session user details read in onCreate supply the farm id and user id that the
 * requests send.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrizo.truvet.truvetdmsnew.dummy.FeedFormulationList;
import com.ralrizo.truvet.truvetdmsnew.dummy.FormulationDetailList;
import com.ralrizo.truvet.truvetdmsnew.dummy.NutritiveList;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of feed formulations. Touching an item
 * loads the nutritive list and the parts of that formulation from the server
 * and opens the formulation editor.
 */
public class FeedFormulationListActivity extends AppCompatActivity {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    /**
     * Sent to EditFeedFormulation as the "filterby" extra when the add button is pressed.
     */
    private String mFilter;
    SessionManager session;
    /**
     * Shared progress dialog, shown before each request and hidden first thing in each WebGet
     * callback.
     */
    private ShowProgress mProgress;
    /**
     * Session user details; the shown code reads "usertype", "farmid" and "userid" from this map.
     */
    HashMap<String, String> mUser;
    /**
     * Matched case-insensitively against the user's usertype, so "consultant" or "Consultant" also
     * disables adding.
     */
    private static String CONSULTANT = "CONSULTANT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_formulation_list);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setTitle("Feed Formulation List");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        session = new SessionManager(getApplicationContext());
        mProgress = ShowProgress.getInstance();
        // User details are read only after the login check, and both the add button state and the
        // request parameters depend on them.
        session.checkLogin();

        // get user data from session
        mUser = session.getUserDetails();

        AppCompatButton buttonAdd = findViewById(R.id.edit_feed_formulation_list_add);

        // The map must hold a usertype, because equalsIgnoreCase is called on that value rather
        // than on the constant.
        if(mUser.get("usertype").equalsIgnoreCase(CONSULTANT)) {
            buttonAdd.setEnabled(false);
        }

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                Intent intent = new Intent(context, EditFeedFormulation.class);
                intent.putExtra("filterby", mFilter );
                context.startActivity(intent);

            }
        });
        RecyclerView recyclerView = findViewById(R.id.feed_formulation_list);
        setupRecyclerView(recyclerView);
        // The formulation tabs pick their feeds from NutritiveList, so the farm's feeds are loaded here.
        getNutList();
    }

    /**
     * Builds the query "farmid=<encoded>&nutritivetype=Both" and appends it to nutritive_list_url;
     * for farmid "12" this gives "farmid=12&nutritivetype=Both". If encoding throws, a toast is
     * shown and the method returns before the progress dialog appears, so no dialog is left open.
     */
    private void getNutList() {
        String params;
        try {
            params = String.format("farmid=%s", URLEncoder.encode(mUser.get("farmid"), "UTF-8"));
            params += "&" + String.format("nutritivetype=%s", URLEncoder.encode("Both", "UTF-8"));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + ex.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        mProgress.showProgress(this, "Retrieving...");
        // Captured so the anonymous callback can reach a context for its toasts.
        final Activity activity = this;
        new WebGet(getApplicationContext(), getString(R.string.nutritive_list_url) + params, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String response) {
                try {
                    mProgress.hideProgress();
                    JSONObject jObj = new JSONObject(response);
                    // A false status leaves NutritiveList as it was and shows nothing to the user.
                    if (jObj.getBoolean("status")) {
                        // Resetting first replaces entries from any earlier load instead of adding
                        // to them.
                        NutritiveList.resetmaps();
                        NutritiveList.AddItems(jObj.getString("nutritivelist"));
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                mProgress.hideProgress();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + message, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Only the row's formulationid is used; the other row fields play no part in the request.
     */
    private void callFormulationDetail(FeedFormulationList.FeedFormulationItem feedFormulation) {

        getFormulationDetail(feedFormulation.formulationid);
    }

    /**
     * Builds "farmid=…&feedformulationid=…&userid=…" with each value URL-encoded; farmid "12",
     * formulation "7" and userid "3" give "farmid=12&feedformulationid=7&userid=3". The caller
     * does not wait for a result, which arrives later through invokeWS's callbacks.
     */
    public void getFormulationDetail(String formulationid) {
        String urlParameters = "";

        try {

            urlParameters = String.format("farmid=%s",
                    URLEncoder.encode(mUser.get("farmid"), "UTF-8"));
            urlParameters += String.format("&feedformulationid=%s",
                    URLEncoder.encode(formulationid, "UTF-8"));
            urlParameters += String.format("&userid=%s",
                    URLEncoder.encode(mUser.get("userid"), "UTF-8"));


        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Shown here rather than in invokeWS, but every invokeWS callback hides it, so the two
        // calls come as a pair.
        mProgress.showProgress(this, "Retrieving...");

        invokeWS(urlParameters);


    }

    /**
     * Appends the prepared query to the feed_formulation_detail URL and runs the request. A true
     * status passes both response strings to calltoDetail. A false status shows no_records_found.
     * A parse failure, including a missing key, shows server_error, and a transport error shows
     * the error text with its message.
     */
    public void invokeWS(String urlParameters) {
        String serverurl = this.getString(R.string.feed_formulation_detail  );
        final Activity activity = this;

        new WebGet(getApplicationContext(), serverurl + urlParameters,  new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String responseString) {
                try {
                    mProgress.hideProgress();
                    JSONObject responseJSON = new JSONObject(responseString);

                    boolean status = responseJSON.getBoolean("status");
                    if (status) {

                        // getString throws JSONException if either key is absent, and that case
                        // falls into the server_error branch below.
                        String nutritivelist = responseJSON.getString("nutritivelist");
                        String feedformulationdetail = responseJSON.getString("feedformulationdetail");
                        calltoDetail(nutritivelist, feedformulationdetail);

                    } else {

                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.no_records_found),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.server_error),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errormessage) {
                mProgress.hideProgress();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error) + errormessage,
                        Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * NutritiveList is cleared and refilled from the detail response, replacing the list
     * getNutList loaded, so the editor sees the nutritive list returned with this formulation.
     * Both lists are filled before startActivity and no extras are passed, so EditFeedFormulation
     * must take its data from these static lists.
     */
    private void calltoDetail(String nutritivelist, String feedformulationdetail) {
        NutritiveList.resetmaps();
        NutritiveList.AddItems(nutritivelist);
        FormulationDetailList.AddItems(feedformulationdetail);
        startActivity(new Intent(this, EditFeedFormulation.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow enabled in onCreate goes back to the parent activity within the
                // same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The adapter keeps a reference to FeedFormulationList.ITEMS itself, so the rows reflect
        // whatever that shared list holds when they are bound.
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(this, FeedFormulationList.ITEMS));
    }

    /**
     * Binds formulation rows and sends clicks back to the owning activity; each row's item is
     * stored as its view tag so one listener can serve all rows.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final FeedFormulationListActivity mParentActivity;
        private final List<FeedFormulationList.FeedFormulationItem> mValues;


        /**
         * A single listener is shared by every row; the clicked item is read back from the tag set
         * in onBindViewHolder.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedFormulationList.FeedFormulationItem item =
                        (FeedFormulationList.FeedFormulationItem) view.getTag();
                mParentActivity.callFormulationDetail(item);

            }
        };

        SimpleItemRecyclerViewAdapter(FeedFormulationListActivity parent,
                                      List<FeedFormulationList.FeedFormulationItem> items
                                    ) {
            mValues = items;
            mParentActivity = parent;

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feed_formulation_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Seven text fields are copied straight from the item with no formatting, so numeric
            // values appear exactly as their strings hold them.
            holder.mFeedFormulationNameView.setText(mValues.get(position).feedformulationname);
            holder.mAnimalTypeView.setText(mValues.get(position).animaltype);
            holder.mAnimalCategoryView.setText(mValues.get(position).animalcategory);
            holder.mAnimalWeightView.setText(mValues.get(position).animalweight);
            holder.mAnimalMilkQtyView.setText(mValues.get(position).animalmilkavg);
            holder.mAnimalMilkFatView.setText(mValues.get(position).animalmilkfatavg);
            holder.mAnimalPregStatView.setText(mValues.get(position).animalpregstatus);

            // Setting the tag on each bind keeps it correct when a recycled view is reused for a
            // different position.
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(mOnClickListener);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Caches the seven TextView lookups once per inflated row so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mFeedFormulationNameView;
            final TextView mAnimalTypeView;
            final TextView mAnimalCategoryView;
            final TextView mAnimalWeightView;
            final TextView mAnimalMilkQtyView;
            final TextView mAnimalMilkFatView;
            final TextView mAnimalPregStatView;

            ViewHolder(View view) {
                super(view);
                mFeedFormulationNameView = view.findViewById(R.id.id_name_feed_formulation);
                mAnimalTypeView = view.findViewById(R.id.id_animal_type);
                mAnimalCategoryView = view.findViewById(R.id.id_animal_category);
                mAnimalWeightView = view.findViewById(R.id.id_animal_weight);
                mAnimalMilkQtyView = view.findViewById(R.id.id_animal_milk_qt);
                mAnimalMilkFatView = view.findViewById(R.id.id_animal_milk_fat);
                mAnimalPregStatView = view.findViewById(R.id.id_animal_pregnant_st);
            }
        }
    }
}
