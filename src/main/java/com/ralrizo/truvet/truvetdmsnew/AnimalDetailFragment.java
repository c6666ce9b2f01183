/*
 * Shows one animal's fields from a DummyContent item, plus four collapsible history sections
 * (medical, breeding, feed and milking) whose text loads on demand from a web service. A click on
 * a section's end icon sets that section's Clicked flag. If the section has not loaded yet,
 * gethistory turns the flag and mAnimalId into a query, shows progress and hands the query to
 * invokeWS. The WebGet reply goes to UpdateFields, which fills the section and sets its counter to
 * 1, after which clicks only toggle the section's visibility and icon. mAnimalId is set in
 * onCreateView, before any icon can be clicked.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Animal detail screen.
 */
public class AnimalDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Reason-for-removal views, made visible only when the item's deleted flag is "Y".
     */
    TextInputLayout mDeletedReasonLayout;
    TextView mDeletedReason;
    /**
     * The dummy content this fragment is presenting.
     */
    private DummyContent.DummyItem mItem;
    /**
     * Static, so one value is shared by every instance of this fragment; the last onCreateView
     * with an item sets it, and gethistory sends whatever value it holds.
     */
    public static int mAnimalId;
    /**
     * Shown in gethistory just before the request and hidden in each WebGet callback.
     */
    private ShowProgress mProgress;
    TextView mMedicalHist ;
    /**
     * Each Expanded flag records whether its section is visible now and, once the section has
     * loaded, decides which way the next click toggles it.
     */
    private boolean mMedicalHistExpanded;
    TextView mBreedHist;
    private boolean  mBreedHistExpanded;
    TextView mMilkHist;
    private boolean  mMilkHistExpanded;
    TextView mFeedHist;
    private boolean  mFeedHistExpanded;

    /**
     * Each history section has two fields. The "Clicked" flag marks the section just clicked,
     * until gethistory has built its request. The counter is 0 until that section's history has
     * loaded once, then 1.
     */
    private boolean mBreedHistoryClicked;
    private int mBreedHistory ;
    private boolean mMedicalHistoryClicked;
    private int mMedicalHistory ;

    private boolean mMilkHistoryClicked;
    private int mMilkHistory ;

    private boolean mFeedHistoryClicked;
    private int mFeedHistory ;
    /**
     * Each layout is shown and hidden together with its history TextView.
     */
    TextInputLayout mTxtBreedHistLayout;
    TextInputLayout mTxtMedHistLayout;
    TextInputLayout mTxtFeedHistLayout;
    TextInputLayout mTxtMilkHistLayout;
    /**
     * Wraps the breeding and milking sections; hidden for males, calves and growing heifers.
     */
    LinearLayout mBreedAndMilkLayout;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AnimalDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, and the hosting activity always sets a bundle. With no
        // id key, mItem stays null and onCreateView shows no animal fields.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the dummy content specified by the fragment
            // arguments.
            mItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }
        // Counters and flags are reset on every creation, so a recreated fragment fetches each
        // section again on its first click.
        mProgress = ShowProgress.getInstance();
        mMedicalHistory = 0 ;
        mBreedHistory = 0 ;
        mMilkHistory = 0;
        mFeedHistory = 0;

        mMedicalHistoryClicked = false;
        mBreedHistoryClicked = false;
        mBreedHistExpanded = false;
        mMedicalHistExpanded = false;
        mFeedHistoryClicked = false;
        mMilkHistoryClicked = false;
        mFeedHistExpanded = false;
        mMilkHistExpanded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.animal_detail, container, false);

        // Show the dummy content as text in the TextViews.
        TextView mTextViewItem ;
        // Stays empty when the birth date cannot be parsed.
        String age = "";
        if (mItem != null) {
            // Set here, before the icon listeners below are wired, so any history request uses
            // this item's id.
            mAnimalId = mItem.animal_id;
            mTextViewItem = rootView.findViewById(R.id.animalname);
            mTextViewItem.setText(mItem.animal_tag_name);

            mTextViewItem = rootView.findViewById(R.id.type);
            mTextViewItem.setText(mItem.animal_type);
            mTextViewItem = rootView.findViewById(R.id.breed);
            mTextViewItem.setText(mItem.animal_breed);

            mTextViewItem = rootView.findViewById(R.id.dob);
            mTextViewItem.setText(mItem.animal_dob);
            // Birth dates are parsed as day-month-year, e.g. "05-03-2020". A ParseException is
            // swallowed and the age field then shows empty.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Date dateObj;
            try {
                Date now = new Date();
                dateObj = sdf.parse(mItem.animal_dob);
                age = Utility.getDateDifferenceInDDMMYYYY(dateObj, now);

            }
            catch (ParseException e){

            }
            mTextViewItem = rootView.findViewById(R.id.age_detail);
            mTextViewItem.setText(age);
            mTextViewItem = rootView.findViewById(R.id.sex);
            mTextViewItem.setText(mItem.animal_sex);
            // Each of the three tests ignores case. A male, or an animal in either young category,
            // loses the calving date; a female in any other category keeps it.
            if (mItem.animal_sex.equalsIgnoreCase("Male") || mItem.animal_category.equalsIgnoreCase("Calf") || mItem.animal_category.equalsIgnoreCase("Growing Heifer")) {
                LinearLayout mCalveDateLayout = rootView.findViewById(R.id.calving_date_layout);
                mCalveDateLayout.setVisibility(View.GONE);
            }


                mTextViewItem = rootView.findViewById(R.id.category);
                // TextUtils.isEmpty is true for both null and "", and either is shown as a single
                // space.
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_category)?" ":mItem.animal_category);

                mTextViewItem = rootView.findViewById(R.id.milk_status);
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_milk_status)?" ":mItem.animal_milk_status);

                mTextViewItem = rootView.findViewById(R.id.calving_date);
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_calve_date)?" ":mItem.animal_calve_date);


                mTextViewItem = rootView.findViewById(R.id.lact_num);
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_lactation_num)?" ":mItem.animal_lactation_num);

                mTextViewItem = rootView.findViewById(R.id.cycle_status);
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_cyclestatus)?" ":mItem.animal_cyclestatus);

                mTextViewItem = rootView.findViewById(R.id.sire_name);
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_sire_name)?" ":mItem.animal_sire_name);

                mTextViewItem = rootView.findViewById(R.id.dam_name);
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_dam_name)?" ":mItem.animal_dam_name);

                mTextViewItem = rootView.findViewById(R.id.remarks);
                mTextViewItem.setText(TextUtils.isEmpty(mItem.animal_remarks)?" ":mItem.animal_remarks);
            // The field first holds txt_reason_removal_layout. For a removed animal it is
            // reassigned to animal_removal_reason_layout, which is then made visible with the
            // reason.
            mDeletedReasonLayout =  rootView.findViewById(R.id.txt_reason_removal_layout);
            if (mItem.animal_deleted.equalsIgnoreCase("Y"))
                {
                     mDeletedReasonLayout = rootView.findViewById(R.id.animal_removal_reason_layout);
                     mDeletedReasonLayout.setVisibility(View.VISIBLE);
                     mDeletedReason = rootView.findViewById(R.id.animal_removal_reason);
                     // The reason is shown as stored, without the empty-to-space replacement used
                     // above.
                     mDeletedReason.setText((mItem.animal_deleted_reason));


               }
        }
        // Looked up whether or not an item exists, so with a null mItem the sections still work
        // and mAnimalId keeps its last value.
        mTxtBreedHistLayout = rootView.findViewById(R.id.txt_breeding_history_layout);
        mTxtMedHistLayout = rootView.findViewById(R.id.txt_medical_history_layout);
        mTxtMilkHistLayout = rootView.findViewById(R.id.txt_milking_details_layout);
        mTxtFeedHistLayout = rootView.findViewById(R.id.txt_feed_details_layout);
        final TextInputLayout txtmedicalhistory = rootView.findViewById(R.id.txt_medical_history);
        final TextInputLayout txtbreedhistory = rootView.findViewById(R.id.txt_breeding_history);
        final TextInputLayout txtmilkingdetails = rootView.findViewById(R.id.txt_milking_details);
        final TextInputLayout txtfeedhistory = rootView.findViewById(R.id.txt_feed_history);
        mBreedAndMilkLayout = rootView.findViewById(R.id.ll_breeding_milk_history);

        // Same test as for the calving date, guarded for a null item, so for those animals neither
        // breeding nor milking history is shown.
        if (mItem != null && (mItem.animal_category.equalsIgnoreCase("Calf") || mItem.animal_category.equalsIgnoreCase("Growing Heifer") || mItem.animal_sex.equalsIgnoreCase("Male")))
        {
            mBreedAndMilkLayout.setVisibility(View.GONE);
        }



        // These four TextViews receive the joined history text in UpdateFields.
        mMedicalHist = rootView.findViewById(R.id.medicalhistory);
        mBreedHist = rootView.findViewById(R.id.breedinghistory);
        mMilkHist = rootView.findViewById(R.id.milking_details);
        mFeedHist = rootView.findViewById(R.id.feeddetails);


        // Milking section. While the counter is 0, a click fetches and expands at once. Until a
        // successful reply sets the counter to 1, each click sends another request.
        txtmilkingdetails.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mMilkHistoryClicked = true;

                if (mMilkHistory == 0) {
                    gethistory();
                    mMilkHistExpanded = true;
                    // The views are shown before the reply arrives; UpdateFields fills the text
                    // later.
                    mMilkHist.setVisibility(View.VISIBLE);
                    mTxtMilkHistLayout.setVisibility(View.VISIBLE);
                    txtmilkingdetails.setEndIconDrawable(R.drawable.baseline_expand_less_24);

                } else {
                    // Once loaded, each click flips the Expanded flag, the icon and the visibility
                    // of both views together.
                    if (mMilkHistExpanded) {
                        txtmilkingdetails.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                        mMilkHistExpanded = false;
                        mMilkHist.setVisibility(View.GONE);
                        mTxtMilkHistLayout.setVisibility(View.GONE);
                    } else {
                        mMilkHistExpanded = true;
                        txtmilkingdetails.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                        mMilkHist.setVisibility(View.VISIBLE);
                        mTxtMilkHistLayout.setVisibility(View.VISIBLE);

                    }
                    // The flag is cleared here after a toggle. For a fetch, gethistory clears
                    // it.
                    mMilkHistoryClicked = false;
                }
            }
        });

        // Feed section, same pattern as milking. gethistory reaches the feed flag only when the
        // medical and breeding flags are clear, which holds because it clears all four after each
        // request.
        txtfeedhistory.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mFeedHistoryClicked = true;

                if (mFeedHistory  == 0) {
                    gethistory();
                    mFeedHistExpanded = true;
                    mFeedHist.setVisibility(View.VISIBLE);
                    mTxtFeedHistLayout.setVisibility(View.VISIBLE);
                    txtfeedhistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);

                } else {
                    if (mFeedHistExpanded) {
                        txtfeedhistory.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                        mFeedHistExpanded = false;
                        mFeedHist.setVisibility(View.GONE);
                        mTxtFeedHistLayout.setVisibility(View.GONE);
                    } else {
                        mFeedHistExpanded = true;
                        txtfeedhistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                        mFeedHist.setVisibility(View.VISIBLE);
                        mTxtFeedHistLayout.setVisibility(View.VISIBLE);

                    }
                    mFeedHistoryClicked = false;
                }
            }
        });


        // Medical section, same fetch-then-toggle pattern; its flag is the first one gethistory
        // checks.
        txtmedicalhistory.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mMedicalHistoryClicked = true;

                if (mMedicalHistory == 0) {
                    gethistory();
                    mMedicalHistExpanded = true;
                    mMedicalHist.setVisibility(View.VISIBLE);
                    mTxtMedHistLayout.setVisibility(View.VISIBLE);
                    txtmedicalhistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);

                } else {
                    if (mMedicalHistExpanded) {
                        txtmedicalhistory.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                        mMedicalHistExpanded = false;
                        mMedicalHist.setVisibility(View.GONE);
                        mTxtMedHistLayout.setVisibility(View.GONE);
                    } else {
                        mMedicalHistExpanded = true;
                        txtmedicalhistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                        mMedicalHist.setVisibility(View.VISIBLE);
                        mTxtMedHistLayout.setVisibility(View.VISIBLE);

                    }
                    mMedicalHistoryClicked = false;
                }
            }
        });

        // Breeding section, same fetch-then-toggle pattern as the other three.
        txtbreedhistory.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBreedHistoryClicked = true;

                if (mBreedHistory == 0) {
                    gethistory();
                    mBreedHistExpanded = true;
                    mBreedHist.setVisibility(View.VISIBLE);
                    mTxtBreedHistLayout.setVisibility(View.VISIBLE);
                    txtbreedhistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);

                } else {
                    if (mBreedHistExpanded) {
                        txtbreedhistory.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                        mBreedHistExpanded = false;
                        mBreedHist.setVisibility(View.GONE);
                        mTxtBreedHistLayout.setVisibility(View.GONE);
                    } else {
                        mBreedHistExpanded = true;
                        txtbreedhistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                        mBreedHist.setVisibility(View.VISIBLE);
                        mTxtBreedHistLayout.setVisibility(View.VISIBLE);

                    }
                    mBreedHistoryClicked = false;
                }
            }
        });

        return rootView;
    }


    /**
     * The history type comes from the first flag set, checked in the order medical, breeding,
     * feed, milking. Only the flag for the clicked section is set when this runs, as the flags are
     * cleared once a request is built. With no flag set, it returns without sending a request. For
     * mAnimalId 12 and the medical flag, the query is "farm_animal_id=12&history_type=MEDICAL".
     */
    public void gethistory() {

        // If encoding throws, the toast is shown and the request still goes out with the query
        // built so far.
        String postshistoryurl = "";


        try {
            postshistoryurl = String.format("farm_animal_id=%s",
                    URLEncoder.encode(Integer.toString(mAnimalId), "UTF-8"));

            if (mMedicalHistoryClicked){
                postshistoryurl += String.format("&history_type=%s",
                        URLEncoder.encode("MEDICAL", "UTF-8"));
            }
            else if(mBreedHistoryClicked)
            {
                postshistoryurl += String.format("&history_type=%s",
                        URLEncoder.encode("BREEDING", "UTF-8"));
            }
            else if(mFeedHistoryClicked)
            {
                postshistoryurl += String.format("&history_type=%s",
                        URLEncoder.encode("FEED", "UTF-8"));
            }
            else
            if(mMilkHistoryClicked)
            {
                postshistoryurl += String.format("&history_type=%s",
                        URLEncoder.encode("MILKING", "UTF-8"));
            }
            else
                return;

        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.server_error) + e.getMessage(), Toast.LENGTH_LONG).show();

        }
        // The reply fills the section of the type in the query, whatever is clicked meanwhile.
        mMedicalHistoryClicked = mBreedHistoryClicked = mFeedHistoryClicked = mMilkHistoryClicked = false;
        mProgress.showProgress(getContext(), "Retrieving...");
        // invokeWS returns at once; the reply arrives later in the WebGet callbacks.
        invokeWS(postshistoryurl);


    }


    /**
     * Appends the query directly to the animal_history_url string with no separator added, so any
     * "?" must already be part of that string resource. Replies go to onTaskDone and failures to
     * onError.
     */
    public void invokeWS(String postshistoryurl) {

        // Captured now so the callbacks can reach the application context.
        final Activity activity = getActivity();
        String server_url= getString(R.string.animal_history_url);
        WebGet  webGet = new WebGet(activity.getApplicationContext(), server_url + postshistoryurl, new WebGet.OnTaskDoneListener() {

            @Override
            public void onTaskDone(String responseString) {

                try {

                    // The spinner is hidden before the isAdded check so it goes away even if the
                    // fragment was detached meanwhile. Returning then avoids getString and
                    // getResources, which throw on a detached fragment.
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject responseJson = new JSONObject(responseString);
                    String farmhistory = "";
                    // getBoolean throws JSONException if "status" is missing or not a boolean,
                    // which lands in the catch below and shows a server error.
                    boolean status = responseJson.getBoolean("status");

                    if (status)
                    {
                        // If the status is false, UpdateFields is not called and the counter
                        // stays 0.
                        farmhistory = responseJson.getString("farmhistory");
                        // The query is passed on so UpdateFields can tell which section asked.
                        UpdateFields(farmhistory, postshistoryurl);
                    }
                    else {

                        // Only a toast: the section stays expanded with its empty text, and the
                        // next click fetches again.
                        Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();

                    }
                }
                catch (JSONException e){
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onError(String responseString) {

                // Same order as onTaskDone: hide the spinner first, then stop if detached.
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(),getString(R.string.server_error) + responseString,Toast.LENGTH_LONG).show();
            }
        });
        // Starts the request; no view changes until a callback runs.
        webGet.execute();



    }

    /**
     * farmhistory is a JSON array of arrays. Only the first element of each inner array is used.
     * The entries are joined by a dashed separator line, so [["a"],["b"]] becomes "a", the
     * separator, then "b". The history type at the end of the request's query picks the section.
     */
    private void UpdateFields(String farmhistory, String postshistoryurl){
        // Starts empty, so a null or empty farmhistory, or an empty array, ends as "No details
        // found".
        String historyitems = "";
        JSONArray farmhistoryjson;

        try {
            if (!TextUtils.isEmpty(farmhistory))
            {
                farmhistoryjson = new JSONArray(farmhistory);

                int length = farmhistoryjson.length();
                // getJSONArray throws if an element is not an array, and getString(0) throws if an
                // inner array is empty; either sends control to the catch below with no section
                // changed.
                for (int i = 0; i < length; i++) {

                    // Parsing each json array
                    JSONArray farmhistoryitem = farmhistoryjson.getJSONArray(i);
                    // The separator follows each entry except the last, so three entries get two
                    // separators.
                    if(i==length-1)
                    {
                        historyitems += farmhistoryitem.getString(0);
                    }
                    else
                    {
                        historyitems += farmhistoryitem.getString(0) + "\n-----------------------------\n";
                    }

                }
            }

            if (TextUtils.isEmpty(historyitems))
            {
                historyitems = "No details found";
            }
            // The counter is set to 1 only for the requested section, so later clicks on it just
            // toggle visibility. All flags are then cleared, ready for the next request.
            if (postshistoryurl.endsWith("=MEDICAL")){
                mMedicalHistory = 1 ;
                mMedicalHist.setText(historyitems);
            }
            if(postshistoryurl.endsWith("=BREEDING"))
            {
                mBreedHistory = 1 ;
                mBreedHist.setText(historyitems);
            }
            if(postshistoryurl.endsWith("=FEED"))
            {
                mFeedHistory = 1 ;
                mFeedHist.setText(historyitems);
            }
            if(postshistoryurl.endsWith("=MILKING"))
            {
                mMilkHistory = 1 ;
                mMilkHist.setText(historyitems);
            }

            mMedicalHistoryClicked = false;
            mBreedHistoryClicked = false;
            mMilkHistoryClicked = false;
            mFeedHistoryClicked = false;

        }
        catch (JSONException e){
            // On this path no TextView is written and the counter stays 0, so the next click on
            // that section fetches again.
            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.server_error) + e.getMessage(),Toast.LENGTH_LONG).show();
        }

    }


}
