/*
 * Fetches a farm's alerts from a web service, shows them grouped under one header per alert type,
 * and opens an update screen when an animal is tapped. onCreate reads the farm id, onCreateView
 * shows progress and calls invokeFarmAlertsWS, and its callback passes the farm data to
 * populatealertslist, which also stores the alert count in the session. A tap runs
 * navigatetoBreedMgmt, then invokeBreedListWS, which reloads the static BreedList maps before
 * startactivity picks the target activity from the breed state. The progress dialog is the shared
 * ShowProgress instance, and the host must be AlertSummaryActivity because its session field is
 * read.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertSummaryFragment extends Fragment {

    /**
     * Argument key under which the host passes the farm id.
     */
    public static final String ARG_FARM_ID = "farm_id";
    private String mFarmId;

    private ShowProgress mProgress;
    public LinearLayout mParentLinearLayout;
    SessionManager session;

    public AlertSummaryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);

            Activity activity = getActivity();
            Toolbar toolbar = activity.findViewById(R.id.alert_summary_toolbar);
        }
        mProgress = ShowProgress.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_alert_summary, container, false);

        final Activity activity = getActivity();

        // The cast ties this fragment to AlertSummaryActivity; any other host throws
        // ClassCastException here.
        session = ((AlertSummaryActivity) getActivity()).session;


        // If encoding fails this stays empty, and the request then goes to the base URL with no
        // farm id.
        String farmIdparam = "";
        try {
            //Get call params
             farmIdparam = String.format("farmid=%s",
                    URLEncoder.encode(mFarmId, "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), (getResources().getString(R.string.error) + e.getMessage()), Toast.LENGTH_LONG).show();
        }

        mParentLinearLayout = rootView.findViewById(R.id.parent_alert_summary_ll);

        // Hidden again in whichever callback of invokeFarmAlertsWS runs.
        mProgress.showProgress(getContext(), "Retrieving...");
        invokeFarmAlertsWS(farmIdparam);
        
        return rootView;
    }

    /**
     * The encoded query is appended directly to the URL string resource. The reply must be JSON
     * with a boolean "status", a "farmdata" string holding a JSON array and an integer
     * "alertcount"; a missing key ends in the JSONException toast.
     */
    private void invokeFarmAlertsWS(String farmIdparam) {

        final Activity activity = getActivity();
        String url = getString(R.string.farm_alertsext_url);

        WebGet wsget = new WebGet(getContext(), url + farmIdparam, new WebGet.OnTaskDoneListener() {

            @Override
            public void onTaskDone(String taskResult) {
                try {
                    ///Hide Progress bar
                    mProgress.hideProgress();
                    // Progress is hidden before this check so the dialog closes even when the
                    // fragment has been detached; the early return keeps getResources from being
                    // called on a detached fragment, where it throws IllegalStateException.
                    if (!isAdded()) return;

                    JSONObject jsonObj = new JSONObject(taskResult); //Create a new JSONObject

                    boolean status = jsonObj.getBoolean("status");

                    if (status) {
                        String farmdata = jsonObj.getString("farmdata");
                        int alertcount = jsonObj.getInt("alertcount");
                        populatealertslist(farmdata, alertcount);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), (getResources().getString(R.string.no_records_found)), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Hide Progress bar
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), (getResources().getString(R.string.error) + e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errorResult) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), (getResources().getString(R.string.error) + errorResult), Toast.LENGTH_LONG).show();
            }
        });
        wsget.execute();
    }


    /**
     * Each element of farmdata is an array of [alert type, display text, item id]. Only the
     * previous row's type is compared, so rows are grouped only while the same type is
     * consecutive: types A, A, B, A give three headers, A with two items, B with one and A again
     * with one.
     */
    private void populatealertslist(String farmdata, int alertcount) {

        // A negative count leaves the stored notification count unchanged.
        if (alertcount > -1) {
            session.updateNotifyCount(alertcount);
        }

        final Activity activity = getActivity();

        LayoutInflater inflater;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing first keeps a repeated call from appending a second copy of the list.
        mParentLinearLayout.removeAllViews();

        try {

            if (!TextUtils.isEmpty(farmdata)) {
                JSONArray jArray = new JSONArray(farmdata);

                int len = jArray.length();
                String alertstatus = "";
                LinearLayout parentlistcontent = null;
                TextView alerttextview = null;

                // j: index of the current alert group, k: index of the item within it
                int j = 0, k = 0;

                for (int i = 0; i < len; i++) {
                    View parentlist;
                    final JSONArray jListItem = jArray.getJSONArray(i);
                    parentlist = inflater.inflate(R.layout.alert_field, null);

                    // Add list item
                    View listitemcontent = inflater.inflate(R.layout.alert_list_item, null);

                    String alertaction = "";

                    // Maps the alert title to an action category; an unknown title leaves it
                    // empty, which later gives an empty breed state so a tap opens nothing.
                    switch (jListItem.getString(0)) {
                        case "Due for PD":
                            alertaction = "PD";
                            break;
                        case "AI Due":
                            alertaction = "AI";
                            break;
                        case "In Heat":
                            alertaction = "AI";
                            break;
                        case "Watch for Heat":
                            alertaction = "AI";
                            break;
                        case "Calving Due in next 30 days":
                            alertaction = "CALVE";
                            break;
                        case "Past Calving due date":
                            alertaction = "CALVE";
                            break;
                        case "Dry Off in next 30 days":
                            alertaction = "DRYOFF";
                            break;
                        case "Past Dry Off due date":
                            alertaction = "DRYOFF";
                            break;
                        default:
                            break;
                    }

                    // Maps the category to the breed state that startactivity switches on, for
                    // example "In Heat" becomes "AI" and then "Open".
                    String action = "";
                    switch (alertaction) {
                        case "PD":
                            action = "Bred";
                            break;
                        case "AI":
                            action = "Open";
                            break;
                        case "CALVE":
                            action = "Pregnant";
                            break;
                        case "DRYOFF":
                            action = "Dry Off";
                            break;
                        default:
                            break;
                    }

                    // Final copy so the click listeners below can capture it.
                    final String breedstate = action;

                    SpannableString spanttext = new SpannableString(jListItem.getString(1));
                    // The whole text is underlined so each animal reads as a link.
                    spanttext.setSpan(new UnderlineSpan(), 0, spanttext.length(), 0);

                    // A new group starts whenever the type differs from the previous row, ignoring
                    // case.
                    if (!alertstatus.equalsIgnoreCase(jListItem.getString(0))) {
                        // Display the title
                        mParentLinearLayout.addView(parentlist, j);
                        alerttextview = mParentLinearLayout.getChildAt(j).findViewById(R.id.alert_text_info);
                        parentlistcontent = mParentLinearLayout.getChildAt(j).findViewById(R.id.ll_alert_list);

                        alerttextview.setText(jListItem.getString(0));
                        parentlistcontent.addView(listitemcontent, 0);
                        TextView listitemtext = parentlistcontent.getChildAt(0).findViewById(R.id.alert_list_item_text);
                        alertstatus = jListItem.getString(0);

                        listitemtext.setText(spanttext);

                        final String itemid = jListItem.getString(2);
                        listitemtext.setVisibility(View.VISIBLE);
                        listitemtext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Show breeding details for animal
                                navigatetoBreedMgmt(breedstate, itemid);
                            }
                        });

                        // k resets so the next item of this group goes in at index 1 after the
                        // first one at index 0.
                        j++;
                        k = 0;
                    } else {
                        // k is the position of this item within the current group's list.
                        k++;
                        parentlistcontent.addView(listitemcontent, k);

                        TextView listitemtext = parentlistcontent.getChildAt(k).findViewById(R.id.alert_list_item_text);
                        listitemtext.setText(jListItem.getString(1));
                        listitemtext.setText(spanttext);

                        final String itemid = jListItem.getString(2);
                        listitemtext.setVisibility(View.VISIBLE);

                        listitemtext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Show breeding details for animal
                                navigatetoBreedMgmt(breedstate, itemid);
                            }
                        });
                        // Keeps the header text at least as tall as the group's item list; both
                        // heights come from the last layout pass, not from the items added in this
                        // loop.
                        if (alerttextview.getHeight() < parentlistcontent.getHeight()) {
                            alerttextview.setHeight(parentlistcontent.getHeight());
                        }
                    }

                }
            } else {
                // An empty farmdata string means the farm has no alerts rather than an error.
                Toast.makeText(getContext(), getResources().getString(R.string.no_alerts_found), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(activity.getApplicationContext(), (getResources().getString(R.string.error) + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops when no farm is selected or the farm id cannot be encoded, so no request is sent in
     * either case.
     */
    public void navigatetoBreedMgmt(String breedstate, String itemid) {

        //Check if farm or consultant was selected
        if (!checkFarmConsultant()) {
            return;
        }

        String breedListWSParam = "";

        try {
            //Get call params
            breedListWSParam = String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getContext(), getResources().getString(R.string.error) + e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        invokeBreedListWS(breedListWSParam, breedstate, itemid);
    }

    /**
     * On a reply whose status is true it reloads the static BreedList maps from "farmbreeddata"
     * and starts the update screen, passing the bull data on as an extra; when status is false it
     * only hides progress.
     */
    public void invokeBreedListWS(String breedListWSParam, String breedstate, String itemid) {

        // Show Progress bar
        final Activity activity = getActivity();
        mProgress.showProgress(getContext(), "Retrieving...");

        String url = getString(R.string.animals_breed_list_url);

        WebGet wsget = new WebGet(activity.getApplicationContext(),
                url + breedListWSParam, new WebGet.OnTaskDoneListener() {

            @Override
            public void onTaskDone(String taskResult) {
                try {
                    ///Hide Progress bar
                    mProgress.hideProgress();
                    if (!isAdded()) return;

                    JSONObject jsonObj = new JSONObject(taskResult); //Create a new JSONObject

                    boolean status = jsonObj.getBoolean("status");

                    if (status) {

                        BreedList.resetmaps();

                        String farmbreedata = jsonObj.getString("farmbreeddata");
                        // The key must match the service's reply exactly, spelling included.
                        String farmbullsdata = jsonObj.getString("farmbullsddata");

                        BreedList.resetmaps();
                        BreedList.AddItems(farmbreedata);

                        //Pass farmbullsdata to Update activity
                        startactivity(breedstate, itemid, farmbullsdata);
                    }
                } catch (JSONException e) {
                    // Hide Progress bar
                    mProgress.hideProgress();

                    Toast.makeText(activity.getApplicationContext(), (getResources().getString(R.string.error) + e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errorResult) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), (getResources().getString(R.string.error) + errorResult), Toast.LENGTH_LONG).show();
            }
        });
        wsget.execute();
    }

    /**
     * An action other than the four breed states returns without navigating. The target activity
     * gets the animal id as "item_id", the bull data and "Alerts" as the caller name.
     */
    private void startactivity(String action, String sid, String farmbullsdata) {

        Intent intent = null;

        switch (action) {
            case "Open":
                intent = new Intent(getContext(), UpdateAIStatusActivity.class);
                break;
            case "Bred":
                intent = new Intent(getContext(), UpdatePDStatusActivity.class);
                break;
            case "Pregnant":
                intent = new Intent(getContext(), UpdatePregStatusActivity.class);
                break;
            case "Dry Off":
                intent = new Intent(getContext(), DryOffActivity.class);
                break;
            default:
                break;
        }
        if (intent == null) {
            return;
        }
        intent.putExtra("item_id", sid);
        intent.putExtra("farmbullsdata", farmbullsdata);
        intent.putExtra("calleractivity", "Alerts");

        startActivity(intent);
    }

    //// Utilities
    private boolean checkFarmConsultant() {
        // "0" indicates farm hasn't been selected
        if (mFarmId.equalsIgnoreCase("0")) {
            Toast.makeText(getContext(), getResources().getString(R.string.select_farm_from_menu), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

}
