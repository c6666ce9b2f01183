/*
 * Runs the wallet top-up flow for the logged-in user. It hosts WalletMgmtFragment with balance
 * data from SessionManager, turns the chosen recharge option into an amount in paise, and posts it
 * to the create-order service. The ids in that reply are kept in fields, and a Razorpay Checkout
 * is opened with the key the server returns. On payment success the saved ids, the payment data
 * and the amount go to the complete-order service, whose reply updates the stored wallet and the
 * balance fields. mRechargeamount, mTransactionId, mCreatedAt and mWalletOrderId carry state
 * between these steps, so addAmount and invokeWS must set them before completeOrder runs.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletMgmtActivity extends AppCompatActivity implements PaymentResultWithDataListener {
    SessionManager session;
    private static final String TAG = WalletMgmtActivity.class.getSimpleName();
    HashMap<String, String> mUser;
    private static String CONSULTANT = "CONSULTANT";
    /**
     * Filled in sequence: addAmount sets mRechargeamount and invokeWS sets the other three from
     * the create-order reply. completeOrder later sends all four, so each new recharge overwrites
     * the previous one's values.
     */
    String mWalletOrderId, mTransactionId, mCreatedAt, mRechargeamount;
    private ShowProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_management);
        // Panning keeps the focused amount field visible when the soft keyboard opens, instead of
        // resizing the layout.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Session class instance
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        // get user data from session
        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();
        Toolbar toolbar = findViewById(R.id.wallet_mgmt_toolbar);
        setSupportActionBar(toolbar);
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The balances reach the fragment as plain strings, and the fragment adds the rupee
            // sign and the day unit when it shows them.
            arguments.putString(WalletMgmtFragment.ARG_ITEM_ID, mUser.get("farmid"));
            arguments.putString(WalletMgmtFragment.ARG_USER_ID, mUser.get("userid"));
            arguments.putString(WalletMgmtFragment.ARG_WALLET_BALANCE, mUser.get("walletbalance"));
            arguments.putString(WalletMgmtFragment.ARG_DAYS_BALANCE, mUser.get("daysremain"));
            WalletMgmtFragment fragment = new WalletMgmtFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wallet_mgmt_container, fragment)
                    .commit();
        }
        AppCompatButton button = findViewById(R.id.edit_walletmgmt_addamt);
        // A usertype of CONSULTANT, in any letter case, disables the recharge button, so such
        // users cannot start a payment from it.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
            button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAmount();
            }});
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
            button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAmount();
            }
        });
        // The same local variable is reused for the cancel button, which goes up to HomeActivity
        // just like the action bar's Up arrow.
        button = findViewById(R.id.edit_walletmgmt_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                navigateUpTo(intent);
            }
        });
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Preloading lets Checkout fetch its resources while the user is still choosing an amount,
        // before startPayment opens it.
        Checkout.preload(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, HomeActivity.class);
            navigateUpTo(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Razorpay calls this after a successful payment. Any exception from completeOrder is only
     * logged, so the user sees no message in that case.
     */
    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        try {
            completeOrder(paymentData);
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentSuccess", e);
        }
    }

    /**
     * A failed or cancelled payment only shows a short toast. No request goes to the
     * complete-order service, and this code does not touch the server order that invokeWS created.
     */
    @Override
    public void onPaymentError(int code, String response, PaymentData paymentData) {
        try {
            Toast.makeText(this, "Payment not complete", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
        Checkout.clearUserData(getApplicationContext());
    }

    /**
     * Builds the completion request from Razorpay's payment id, order id and signature, plus the
     * ids saved from the create-order reply, so the server can match the payment to its own
     * transaction. If a JSONException occurs, filling stops, but the partly filled object is still
     * posted.
     */
    public void completeOrder(PaymentData paymentData) {
        String paymentId = paymentData.getPaymentId();
        String razorpayOrderId = paymentData.getOrderId();
        String signature = paymentData.getSignature();
        Checkout.clearUserData(getApplicationContext());
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArr = new JSONArray();
        try {
            jsonArr.put("all_all");
            jsonObject.put("farm_id", mUser.get("farmid"));
            jsonObject.put("user_id", mUser.get("userid"));
            jsonObject.put("tran_id", mTransactionId);
            jsonObject.put("created_at", mCreatedAt);
            jsonObject.put("payment_id", paymentId);
            jsonObject.put("order_id", razorpayOrderId);
            jsonObject.put("wallet_order_id", mWalletOrderId);
            jsonObject.put("signature", signature);
            jsonObject.put("transamt", mRechargeamount);
            jsonObject.put("userphone", mUser.get("phone"));
            jsonObject.put("username", mUser.get("username"));
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        invokeWSforComplete(jsonObject.toString());
    }

    /**
     * Reads the checked radio button and maps its label to an amount in paise in mRechargeamount.
     * It then posts farm id, user id and that amount to the create-order service through invokeWS.
     * A failed check, or no checked button, shows a toast and returns before any request is sent.
     */
    public void addAmount() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArr = new JSONArray();
        RadioButton selectedRchg;
        RadioGroup rd = (RadioGroup) findViewById(R.id.rechargeamt);
        int rechargeamtgrp = rd.getCheckedRadioButtonId();
        RadioButton checkedRechargeamt = (RadioButton) findViewById(rechargeamtgrp);
        selectedRchg = checkedRechargeamt;
        // Resetting the fragment's history state makes the next expand of the recharge history
        // fetch it again instead of showing the text loaded before this recharge.
        WalletMgmtFragment.mRechargeHist = 0;
        mRechargeamount = "";
        if (selectedRchg != null) {
            // Matching uses the exact label text, so these cases must change together with the
            // radio labels in the layout. The preset labels map to paise: ₹51 gives 5100, ₹102
            // gives 10200 and ₹201 gives 20100.
            switch (selectedRchg.getText().toString()) {
                case "₹51(17 days)":
                    mRechargeamount = "5100";
                    break;
                case "₹102(34 days)":
                    mRechargeamount = "10200";
                    break;
                case "₹201(67 days)":
                    mRechargeamount = "20100";
                    break;
                case "Other Amount":
                    TextInputEditText oamt = (TextInputEditText) findViewById(R.id.txt_recharge_amt);
                    if (TextUtils.isEmpty(oamt.getText())) {
                        Toast.makeText(getApplicationContext(), "Please Select Amount", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        try {
                            // A non-numeric entry makes parseFloat throw, and the catch below
                            // turns that into the invalid-amount toast.
                            float oamt1 = Float.parseFloat(oamt.getText().toString());
                            // Custom amounts must be at least 24 rupees and a multiple of 3. For
                            // example, 24 and 30 pass; 23 fails the first test; 25 fails the
                            // second because 25 % 3 is 1; 24.5 also fails because its float
                            // remainder is 0.5.
                            if (oamt1 < 24) {
                                Toast.makeText(getApplicationContext(), "Please recharge with at least ₹24", Toast.LENGTH_LONG).show();
                                return;
                            } else if ((oamt1 % 3) != 0) {
                                Toast.makeText(getApplicationContext(), "Please recharge with amount in multiples of ₹3", Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                // The amount is converted to whole paise. For example, 27
                                // becomes "2700".
                                mRechargeamount = Long.toString((long) (oamt1 * 100));
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Please Enter Valid Amount", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    break;
                default: break;
            }
            try {
                jsonArr.put("all_all");
                jsonObject.put("farm_id", mUser.get("farmid"));
                jsonObject.put("user_id", mUser.get("userid"));
                jsonObject.put("transamt", mRechargeamount);
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            invokeWS(jsonObject.toString());
        } else
            Toast.makeText(getApplicationContext(), "Please Select Amount", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the create-order JSON. When status is true, it stores the transaction id, creation
     * time and wallet order id, then opens Checkout with the returned order id and trankey. A
     * false status or an error only shows a toast, and Checkout is not opened.
     */
    public void invokeWS(String result) {
        mProgress.showProgress(WalletMgmtActivity.this,"Saving...");
        String url1 = getString(R.string.createorder_url);
        WebPost onlinePost = new WebPost(getApplicationContext(), url1, result, new WebPost.OnTaskDoneListener() {
            @Override
            public void onError(String errorMessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errorMessage, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onTaskDone(String postedData) {
                try {
                    mProgress.hideProgress();
                    JSONObject jsonObject = new JSONObject(postedData);
                    // getBoolean throws when status is missing or not readable as a boolean, and
                    // that case lands in the catch below.
                    boolean status = jsonObject.getBoolean("status");

                    if (status) {
                        mTransactionId = jsonObject.getString("tranid");
                        mCreatedAt = jsonObject.getString("createdat");
                        mWalletOrderId = jsonObject.getString("orderid");
                        // The fields must be set before startPayment because completeOrder reads
                        // them once Razorpay reports success.
                        startPayment(mWalletOrderId, jsonObject.getString("trankey"));
                    }
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_not_saved), Toast.LENGTH_LONG).show();
                } catch(JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        onlinePost.execute();
    }

    /**
     * Opens the Razorpay Checkout screen with the server-supplied key, the server's order id, and
     * mRechargeamount in paise with currency INR; email and phone are prefilled from the session.
     * The result comes back through onPaymentSuccess or onPaymentError on this activity, which
     * implements PaymentResultWithDataListener.
     */
    public void startPayment(String orderId, String tranKey) {
        Checkout checkout = new Checkout();
        checkout.setKeyID(tranKey);
        checkout.setImage(R.mipmap.ic_truvet_mfr3);
        try {
            JSONObject options = new JSONObject();
            options.put("name", "Truvet Animal Nutrition CO");
            options.put("description", "Recharge Account");
            options.put("send_sms_hash", true);
            options.put("allow_rotation", true);
            options.put("order_id", orderId);
            options.put("currency", "INR");
            options.put("amount", mRechargeamount);
            JSONObject preFill = new JSONObject();
            preFill.put("email", mUser.get("emailid"));
            preFill.put("contact", mUser.get("phone"));

            options.put("prefill", preFill);

            checkout.open(this, options);
        } catch (Exception e) {
            Toast.makeText(this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Posts the completion JSON. When status is true, it records the added amount and the server's
     * daysremain in the session, then copies the session's wallet balance and days remaining into
     * the fragment's fields. findViewById can reach those fields because the fragment's views sit
     * in this activity's hierarchy. Either status shows the server's message.
     */
    public void invokeWSforComplete(String result) {
        mProgress.showProgress(WalletMgmtActivity.this,"Saving...");
        String url1 = getString(R.string.completeorder_url);
        WebPost onlinePost = new WebPost(getApplicationContext(), url1, result, new WebPost.OnTaskDoneListener() {
            @Override
            public void onError(String errorMessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errorMessage, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onTaskDone(String postedData) {
                try {
                    mProgress.hideProgress();
                    JSONObject jsonObject = new JSONObject(postedData);
                    boolean status = jsonObject.getBoolean("status");

                    if (status) {
                        session.updateWallet(mRechargeamount, jsonObject.getString("daysremain"));
                        final TextInputEditText mTxtWalletBalance = findViewById(R.id.wallet_balance);
                        // These fields receive the session values exactly as returned, without the
                        // rupee sign and day unit the fragment adds when it first fills them.
                        mTxtWalletBalance.setText(session.getWalletBalance());
                        final TextInputEditText mTxtDaysBalance = findViewById(R.id.days_balance);
                        mTxtDaysBalance.setText(session.getDaysRemain());
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                } catch(JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        onlinePost.execute();
    }
}
