/*
 * Shows the user's wallet balance, days remaining, the recharge amount choices and a collapsible
 * recharge history inside WalletMgmtActivity. The balances arrive as arguments that the activity
 * sets before adding the fragment. The amount radio group here only toggles the custom amount box,
 * while the activity reads the checked button itself when paying. History text is fetched through
 * WebGet and kept in the view, and the static mRechargeHist records that it was loaded. The
 * activity resets mRechargeHist to 0 after a recharge so the next expand fetches the history
 * again.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletMgmtFragment extends Fragment {

    private static final int REQUEST_CODE = 2902;
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Argument keys for the values the activity passes; onCreate reads all four only when
     * ARG_ITEM_ID is present.
     */
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_WALLET_BALANCE = "wallet_balance";
    public static final String ARG_DAYS_BALANCE = "days_balance";
    TextView mRechargeHistory;
    TextInputLayout mRechargeHistoryLayout;
    /**
     * mRechargeHistoryClicked marks a fetch started from the expand icon, and
     * mRechargeHistoryExpanded tracks whether the history views are currently shown.
     */
    private boolean mRechargeHistoryClicked;
    private boolean mRechargeHistoryExpanded;

    private String mItemId;
    private String mUserId;
    private String mWalletBalance;
    private String mDaysBalance;
    TextInputEditText mTxtWalletBalance;
    TextInputEditText mTxtDaysBalance;
    private ShowProgress mProgress;
    /**
     * 0 means the history text has not been loaded into mRechargeHistory yet, and 1 means it has.
     * It is static so WalletMgmtActivity can reset it without holding a reference to this
     * fragment.
     */
    public static int mRechargeHist;

    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WalletMgmtFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView calls equalsIgnoreCase on mDaysBalance, so the arguments must include
        // ARG_ITEM_ID and a non-null days balance.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItemId = getArguments().getString(ARG_ITEM_ID);
            mUserId = getArguments().getString(ARG_USER_ID);
            mWalletBalance = getArguments().getString(ARG_WALLET_BALANCE);
            mDaysBalance = getArguments().getString(ARG_DAYS_BALANCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        mProgress = ShowProgress.getInstance();
        View rootView = inflater.inflate(R.layout.content_wallet_mgmt, container, false);
        mTxtWalletBalance = rootView.findViewById(R.id.wallet_balance);
        mTxtDaysBalance = rootView.findViewById(R.id.days_balance);
        mTxtWalletBalance.setText("₹" + mWalletBalance);
        // Only an exact "1" takes the singular unit; "0", "2" or "01" all take the plural.
        if (mDaysBalance.equalsIgnoreCase("1"))
            mTxtDaysBalance.setText(mDaysBalance + " " + getResources().getString(R.string.day));
        else
            mTxtDaysBalance.setText(mDaysBalance + " " + getResources().getString(R.string.days));
        final TextInputEditText txtOtherAmt  = rootView.findViewById(R.id.txt_recharge_amt);
        final LinearLayout llAmtDisp  = rootView.findViewById(R.id.ll_amount_display);
        // The custom amount box starts hidden and is shown only while the child at index 7 of the
        // radio group is checked.
        llAmtDisp.setVisibility(View.GONE);
        // Each new view starts with the history unloaded and collapsed, so the first tap on the
        // icon always sends a request.
        mRechargeHist = 0;
        mRechargeHistoryClicked = false;
        mRechargeHistoryExpanded = false;
        mRechargeHistoryLayout = rootView.findViewById(R.id.txt_recharge_history_layout);
        mRechargeHistory = rootView.findViewById(R.id.rechargehistory);
        final TextInputLayout txtrechargehistory  = rootView.findViewById(R.id.txt_recharge_history);
        txtrechargehistory.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRechargeHistoryClicked = true;
                // While nothing is loaded, a tap fetches and expands at once, and the text arrives
                // later in UpdateFields. Once the history is loaded, taps only switch between
                // expanded and collapsed without another request.
                if (mRechargeHist == 0) {
                    // The flag stays set until the history response arrives
                    getrechargehistory();
                    mRechargeHistoryExpanded = true;
                    mRechargeHistory.setVisibility(View.VISIBLE);
                    mRechargeHistoryLayout.setVisibility(View.VISIBLE);
                    txtrechargehistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                } else {
                    if (mRechargeHistoryExpanded) {
                        txtrechargehistory.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                        mRechargeHistoryExpanded = false;
                        mRechargeHistory.setVisibility(View.GONE);
                        mRechargeHistoryLayout.setVisibility(View.GONE);
                    } else {
                        mRechargeHistoryExpanded = true;
                        txtrechargehistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                        mRechargeHistory.setVisibility(View.VISIBLE);
                        mRechargeHistoryLayout.setVisibility(View.VISIBLE);
                    }
                    mRechargeHistoryClicked = false;
                }
            }
        });
        // The section's title opens the full recharge history screen.
        txtrechargehistory.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), RechargeHistoryActivity.class));
            }
        });
        final RadioGroup radiogp = (RadioGroup)rootView.findViewById(R.id.rechargeamt);
        radiogp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = radiogp.findViewById(checkedId);
                // indexOfChild counts every child of the group, not only radio buttons, so index 7
                // is the eighth child in the layout. Checking any other child clears the typed
                // amount and hides its box.
                int index = radiogp.indexOfChild(radioButton);
                if (index == 7) {
                    llAmtDisp.setVisibility(View.VISIBLE);
                } else {
                    txtOtherAmt.setText("");
                    llAmtDisp.setVisibility(View.GONE);
                }
            }
        });
        return rootView;
    }

    /**
     * Builds a URL-encoded query from the user id and farm id; ids 12 and F/3 give
     * req_user_id=12&farm_id=F%2F3. invokeRechargeHistWS appends that query directly to the URL
     * resource without adding a separator. An encoding error shows a toast, but the request still
     * goes out with whatever part was built.
     */
    private void getrechargehistory() {
        FragmentActivity myContext = getActivity();
        String req = "";
        try {
            req = String.format("req_user_id=%s", URLEncoder.encode(mUserId, "UTF-8"));
            req += String.format("&farm_id=%s", URLEncoder.encode(mItemId, "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(myContext.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        invokeRechargeHistWS(req);
    }

    /**
     * Expects a JSON array of arrays and joins the first string of each inner array, with a dashed
     * line between entries but none after the last. For example, [["A"],["B"]] gives A, a dashed
     * line, then B, each on its own line. Empty or null input, or input that yields no text,
     * becomes No details found.
     */
    private void UpdateFields(String postedData) {
        try {
            String rechargehistory = "";
            if (!TextUtils.isEmpty(postedData)) {
                JSONArray jsonArr = new JSONArray(postedData);
                int cnt = jsonArr.length();
                for (int ni = 0; ni < cnt; ni++) {
                    JSONArray recharge = jsonArr.getJSONArray(ni);
                    if (ni == cnt - 1)
                        rechargehistory += recharge.getString(0);
                    else
                        rechargehistory += recharge.getString(0) + "\n------------------------------------\n";
                }
            }
            if (TextUtils.isEmpty(rechargehistory))
                rechargehistory = "No details found";
            // The text is applied, and the history marked loaded, only while a click-started fetch
            // is pending; the flag is cleared afterwards either way.
            if (mRechargeHistoryClicked) {
                mRechargeHist = 1;
                mRechargeHistory.setText(rechargehistory);
            }
            mRechargeHistoryClicked = false;
        } catch (JSONException e) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the progress dialog, sends a GET to the history URL with the query appended, and
     * passes the rechargehistory string from a successful reply to UpdateFields.
     */
    private void invokeRechargeHistWS(String result) {
        mProgress.showProgress(getContext(),"Retrieving...");
        final Activity myContext = getActivity();
        String url1 = getString(R.string.rechargehist_url);
        WebGet onlineGet = new WebGet(getContext(), url1 + result, new WebGet.OnTaskDoneListener() {
            @Override
            public void onError(String errorMessage) {
                mProgress.hideProgress();
                // The dialog is hidden before the attach check so it does not stay up. A detached
                // fragment then returns early, because getResources needs an attached fragment.
                if (!isAdded()) return;
                Toast.makeText(myContext.getApplicationContext(), getResources().getString(R.string.error) + errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTaskDone(String postedData) {
                try {
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject jsonObject = new JSONObject(postedData);
                    boolean status = jsonObject.getBoolean("status");

                    if (status)
                        UpdateFields(jsonObject.getString("rechargehistory"));
                    else
                        Toast.makeText(myContext.getApplicationContext(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(myContext.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        onlineGet.execute();
    }
}
