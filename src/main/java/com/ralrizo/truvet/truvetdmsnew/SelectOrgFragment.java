/*
 * Fetches the current user's farms from a web service and shows each as a radio button for
 * SelectOrgActivity to read. The retrieve button drives getFarms, which URL-encodes the user id,
 * then invokeGetFarmsWS, then addRadioButtons on success. Results are shared through static
 * fields: the radio group and three TextViews holding comma-joined farm ids, names and roles in
 * the same order as the buttons. The farm id passed in arguments decides which button starts
 * checked.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectOrgFragment extends Fragment {

    private ShowProgress mProgress;

    // Static variables
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_FARM_ID = "farm_id";
    /**
     * Role value that labels a button with your_farm. Every other role gets your_client.
     */
    private static String OCONSULTANT = "OCONSULTANT";

    private String mUserId;

    private String mFarmId;

    /**
     * Static so SelectOrgActivity can read them directly. Each onCreateView overwrites them with
     * the newest view's widgets.
     */
    public static RadioGroup mFarmRadioGrp;
    public static TextView mTxtFarmId, mTxtFarmNm, mTxtFarmRole;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = ShowProgress.getInstance();

        // getArguments() must not be null, as SelectOrgActivity guarantees. mFarmId is read only
        // when the user id key is present.
        if (getArguments().containsKey(ARG_USER_ID)) {
            mUserId = getArguments().getString(ARG_USER_ID);
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_orgselect, container, false);

        AppCompatButton myfarmsbtn = v.findViewById(R.id.retrieve_myfarms);
        myfarmsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFarms();
            }
        });
        mTxtFarmId = v.findViewById(R.id.farm_id_list);
        mTxtFarmNm = v.findViewById(R.id.farm_name_list);
        mTxtFarmRole = v.findViewById(R.id.farm_role_list);
        mFarmRadioGrp = v.findViewById(R.id.radiogroup_farm);
        return v;
    }

    /**
     * Encodes the user id into the query string. On an encoding failure it shows the error and
     * sends no request.
     */
    private void getFarms() {
        final Activity currentActivity = getActivity();
        String url;
        try {
            url = String.format("req_user_id=%s", URLEncoder.encode(mUserId, "UTF-8"));

        } catch (Exception ex) {
            Toast.makeText(currentActivity.getApplicationContext(), getResources().getString(R.string.error) + ex.toString(),
                    Toast.LENGTH_LONG).show();
            return;
        }
        invokeGetFarmsWS(url);
    }

    private void invokeGetFarmsWS(String url) {

        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity currentActivity = getActivity();

        url = getString(R.string.getfarms_url) + url;
        new WebGet(getContext(), url,
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String result) {
                        try {
                            mProgress.hideProgress();
                            // The reply may arrive after the fragment is detached, and
                            // getResources would then fail. So once the dialog is hidden, the
                            // callback stops without touching the UI.
                            if (!isAdded()) return;

                            JSONObject jObj = new JSONObject(result);
                            boolean success = jObj.getBoolean("status");
                            if (success) {
                                // An empty farmlist and a false status both show the same "no
                                // records" toast and leave the old buttons in place.
                                if (TextUtils.isEmpty(jObj.getString("farmlist"))) {
                                    Toast.makeText(currentActivity.getApplicationContext(),
                                            getResources().getString(R.string.no_records_found),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    addRadioButtons(jObj.getString("farmlist"));
                                }
                            } else {
                                Toast.makeText(currentActivity.getApplicationContext(), getResources().getString(R.string.no_records_found),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        // try ends here
                        catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(currentActivity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String err) {
                        mProgress.hideProgress();
                        if (!isAdded()) return;
                        Toast.makeText(currentActivity.getApplicationContext(), getResources().getString(R.string.error) + err,
                                Toast.LENGTH_LONG).show();
                    }
                }
        ).execute();
    }

    /**
     * Each element of the JSON array is itself an array of [id, name, role]. For
     * [["12","North","OCONSULTANT"],["15","South","X"]], the ids become "12,15,", the names
     * "North,South,", and two buttons are built in that order.
     */
    public void addRadioButtons(String jsonList) {
        final Activity currentActivity = getActivity();
        String farmIds = "", farmNms = "", farmRole = "";
        List<String> names = new ArrayList<>();
        // Old buttons are removed so repeated retrievals don't append duplicates.
        mFarmRadioGrp.removeAllViews();

        try{
            if(TextUtils.isEmpty(jsonList)){
                // Nothing to parse, the lists stay empty
            } else {
                JSONArray jArr = new JSONArray(jsonList);
                JSONArray farmList;
                for (int i = 0, ilen=jArr.length(); i < ilen; i++) {
                    farmList = jArr.getJSONArray(i);
                    // Every entry ends with a comma, including the last. SelectOrgActivity's split
                    // relies on that layout.
                    farmIds = farmIds + farmList.getString(0) + ",";
                    farmNms = farmNms + farmList.getString(1) + ",";
                    names.add(farmList.getString(1));
                    farmRole = farmRole + farmList.getString(2) + ",";
                }
            }
         } catch (JSONException e) {
          // A parse error stops the loop, but the entries parsed so far are still written out and
          // shown below.
          Toast.makeText(currentActivity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG).show();
         }

        mTxtFarmId.setText(farmIds);
        mTxtFarmNm.setText(farmNms);
        mTxtFarmRole.setText(farmRole);

        // A farm name may hold a comma, so the names are not split back out of farmNms.
        String[] nameArr = names.toArray(new String[0]);
        // Trailing empty pieces are dropped, so idArr and roleArr have one entry per name in
        // names.
        String[] idArr = farmIds.split(",");
        String[] roleArr = farmRole.split(",");
        String selectedFarm = "";
        int ilen = nameArr.length;
        // "0" means no current farm, so no button is pre-checked.
        if(!mFarmId.equalsIgnoreCase("0")) {
            // Find the index of the current farm in the returned list. If found, we shall use that as selected
            int index = Arrays.asList(idArr).indexOf(mFarmId);
            // If the stored farm is gone, the activity resets the session to no farm, and no
            // button starts checked.
            if (index >= 0) {
                selectedFarm = nameArr[index];
            } else {
                ((SelectOrgActivity)getActivity()).updateNoFarmSelected();
            }
        }
        mFarmRadioGrp.setOrientation(RadioGroup.VERTICAL);
        for(int i=0; i<ilen; i++) {
            RadioButton curRadioButton = new RadioButton(getContext());
            // A unique generated id lets the RadioGroup keep a single checked button and lets the
            // activity find it with findViewById.
            curRadioButton.setId(View.generateViewId());
            // The "(" placed before the role label is where setfarmid cuts the label back to the
            // farm name.
            curRadioButton.setText(nameArr[i] + "(" + (roleArr[i].equalsIgnoreCase(OCONSULTANT) ? getResources().getString(R.string.your_farm) : getResources().getString(R.string.your_client)) + ")");
            // The pre-check compares names ignoring case, not ids.
            if(selectedFarm.equalsIgnoreCase(nameArr[i])) {
                curRadioButton.setChecked(true);
            }
            mFarmRadioGrp.addView(curRadioButton);
        }
    }
}
