/*
 * Loads an existing farm and fills the form that FarmDetailActivity later validates and saves.
 * onCreate reads the farm id argument. onCreateView inflates the layout, binds the fields and, for
 * any id other than empty or "0", sends a GET request with the URL-encoded id as farm_id. A
 * successful reply fills every field, including the hidden owner id that the save step reads. A
 * false status makes the host go back to the farm list, so the fragment must be hosted by
 * FarmDetailActivity.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FarmDetailFragment extends Fragment {
    /**
     * Must match the key FarmDetailActivity puts into the arguments bundle.
     */
    public static final String ARG_FARM_ID = "farmid";

    TextInputEditText mFarmName;
    TextInputEditText mOwnerPhone;
    TextInputEditText mFarmAddress;
    TextInputEditText mOwnerName;
    TextInputEditText mEmail;
    TextInputEditText mPromoCode;
    String mFarmId;
    String mReqUserId;

    TextView mTxtUserId;

    ShowProgress mProgress;

    /**
     * Needed so the framework can recreate the fragment after a configuration change and restore
     * its arguments.
     */
    public FarmDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgress = ShowProgress.getInstance();

        // FarmDetailActivity sets the arguments before adding the fragment. Without the key,
        // mFarmId stays null and onCreateView loads nothing.
        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.farm_detail, container, false);

        mFarmName = rootView.findViewById(R.id.farm_name);
        mOwnerPhone = rootView.findViewById(R.id.owner_phone_number);
        mFarmAddress = rootView.findViewById(R.id.farm_address);
        mOwnerName = rootView.findViewById(R.id.owner_name);
        mEmail = rootView.findViewById(R.id.owner_email);
        mTxtUserId = rootView.findViewById(R.id.user_id);
        mPromoCode = rootView.findViewById(R.id.farm_promo_code);

        // Empty or "0" means add mode, so the form is left blank for new input.
        if(!TextUtils.isEmpty(mFarmId)) {
            if (!mFarmId.equalsIgnoreCase("0")) {
                String param = "";
                try {
                    // For an id such as "12" the query becomes farm_id=12. If encoding fails, the
                    // blank view is returned and no request is made.
                    String encoded = URLEncoder.encode(mFarmId, "UTF-8");
                    param = String.format("farm_id=%s", encoded);
                } catch (Exception e) {
                    return rootView;
                }

                invokeFarmDetailsWS(param);
            }
        }

        return rootView;
    }

    private void invokeFarmDetailsWS(String param) {
        // The host is captured before the asynchronous call, and the callbacks use it for their
        // toasts.
        final Activity activity = getActivity();
        mProgress.showProgress(activity, "Loading...");
        // The encoded parameter is appended directly to the URL resource; no separator is added
        // here.
        String geturl = getResources().getString(R.string.get_farmdetails_url);
        WebGet farmget = new WebGet(getContext(),
                geturl + param,
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String result) {
                        mProgress.hideProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            boolean status = jsonObject.getBoolean("status");
                            if (status) {
                                UpdateFields(jsonObject);
                            }
                            else {
                                // The cast requires FarmDetailActivity as the host. The user is
                                // sent back to the farm list and the server message is shown.
                                FarmDetailActivity activity = (FarmDetailActivity)getActivity();
                                activity.navigatetofarmlist();
                                Toast.makeText(activity.getApplicationContext(),
                                        jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException jsonException) {
                            Toast.makeText(activity.getApplicationContext(),
                                    getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onError(String error) {
                        mProgress.hideProgress();
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.error) + error, Toast.LENGTH_LONG).show();
                    }
                });
        farmget.execute();
    }

    /**
     * Fields are filled in order, so a missing key stops at that point. The phone is read first,
     * so a reply without it leaves every field blank.
     */
    private void UpdateFields(JSONObject jsonObject) {
        try {
            // strip the "+91" country prefix
            String phonenumber = jsonObject.getString("phonenumber");
            // Assumes the stored number carries the three-character prefix that saveFarm adds:
            // "+919876543210" becomes "9876543210".
            phonenumber = phonenumber.substring(3);

            mFarmName.setText(jsonObject.getString("farm_name"));
            mOwnerPhone.setText(phonenumber);
            mFarmAddress.setText(jsonObject.getString("farm_address"));
            mOwnerName.setText(jsonObject.getString("user_name"));
            mEmail.setText(jsonObject.getString("emailid"));
            // This hidden value is what FarmDetailActivity.saveFarm sends as user_id.
            mTxtUserId.setText(jsonObject.getString("user_id"));
            mPromoCode.setText(jsonObject.getString("promo_code"));
        }
        catch (JSONException e) {
            return;
        }
    }
}
