/*
 * Fetches a user's recharge history for a farm from a web service and lists each record as a text
 * row. onCreate reads the user and farm IDs from the arguments, and onCreateView builds the query
 * string and starts the request. The WebGet callback parses the JSON reply and passes the history
 * array to fillRows, which rebuilds the linear layout. Failures are reported as toasts.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeHistoryFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_FARM_ID = "farm_id";
    /**
     * The layout of this fragment's view, which fillRows writes into.
     */
    public LinearLayout mParentLinearLayout;
    private ShowProgress mProgress;

    String mUserId;
    String mFarmId;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RechargeHistoryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The farm ID is read only when the user ID key is present; otherwise both stay null.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mUserId = getArguments().getString(ARG_ITEM_ID);
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }

        mProgress = ShowProgress.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.content_recharge_history, container, false);
        mParentLinearLayout = view.findViewById(R.id.parent_recharge_history_linear_layout);
        FragmentActivity callingActivity = getActivity();
        // If encoding fails, params stays empty or holds only the user part, and the request is
        // still sent with it.
        String params = "";
        try {
            // A user ID of "a b" becomes "req_user_id=a+b". Params has no leading "?" and is
            // appended directly to the URL string resource, so that resource must already end
            // where the query starts.
            params = String.format("req_user_id=%s", URLEncoder.encode(mUserId, "UTF-8"));
            params += String.format("&farm_id=%s", URLEncoder.encode(mFarmId, "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(callingActivity.getApplicationContext(),
                    getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        invokeRechargeHistWS(params);

        return view;
    }


    private void invokeRechargeHistWS(String params) {
        // Every callback path below hides this dialog again.
        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity callingActivity = getActivity();
        String history_url = getString(R.string.rechargehist_url);
        WebGet transTask = new WebGet(getContext(), history_url + params, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String jsonString) {
                try {
                    mProgress.hideProgress();
                    // The dialog is hidden before this check, so it is dismissed even when the
                    // fragment has been detached, but no view is touched then.
                    if (!isAdded()) return;
                    final JSONObject jsonObj = new JSONObject(jsonString);
                    // The reply must be an object with a boolean "status" and, when it is true, a
                    // "rechargehistory" value that fillRows parses as a JSON array.
                    boolean status = jsonObj.getBoolean("status");
                    if (status) {
                        String records = jsonObj.getString("rechargehistory");
                        fillRows(records);
                    } else {
                        Toast.makeText(callingActivity.getApplicationContext(),
                                getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(callingActivity.getApplicationContext(),
                            getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errmsg) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(callingActivity.getApplicationContext(),
                        getResources().getString(R.string.error) + errmsg, Toast.LENGTH_LONG).show();

            }
        });
        // The request runs asynchronously; onCreateView returns before either callback runs.
        transTask.execute();
    }


    private void fillRows(String records) {
        Activity callingActivity = getActivity();
        int rowCount = 0;
        LayoutInflater inflater = (LayoutInflater) callingActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old rows are cleared first, so a refill replaces the list instead of appending to it.
        mParentLinearLayout.removeAllViews();

        try {
            // An empty history leaves the layout empty and shows no message.
            if (!TextUtils.isEmpty(records)) {
                JSONArray jsonArray = new JSONArray(records);
                int recordCount = jsonArray.length();
                for (int l = 0; l < recordCount; l++) {
                    // Each record is itself an array, and only its first element is shown. For
                    // example, [["x"],["y"]] gives two rows that read x and y.
                    JSONArray record = jsonArray.getJSONArray(l);
                    View view = inflater.inflate(R.layout.recharge_history, null);
                    // rowCount counts the rows added, so each row is inserted at the end and then
                    // read back at rowCount - 1.
                    mParentLinearLayout.addView(view, rowCount++);
                    TextView textField = mParentLinearLayout.getChildAt(rowCount - 1).findViewById(R.id.rechargehist_text_field);
                    textField.setText(record.getString(0));
                }
            }

        } catch (JSONException e) {
            // A parse error partway through keeps the rows already added.
            Toast.makeText(callingActivity.getApplicationContext(),
                    getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
}
