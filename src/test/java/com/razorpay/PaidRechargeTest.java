/*
 * Drives the wallet's recharge from the tap on the add-amount button to the server's completed
 * order, using the payment stub's paidForTests hook so that Checkout.open answers paid. payAs
 * installs the answer, and recharge51 sets it before the click because open reads the hook when it
 * is called. Each test then checks the result in the server's store, on the screen and in the
 * saved session. The @After hook resets the static shared state between tests.
 */
package com.razorpay;

import static com.ralrizo.truvet.truvetdmsnew.MoneyTest.openWallet;
import static com.ralrizo.truvet.truvetdmsnew.MoneyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralrizo.truvet.truvetdmsnew.AppTest;
import com.ralrizo.truvet.truvetdmsnew.MoneyTest;
import com.ralrizo.truvet.truvetdmsnew.R;
import com.ralrizo.truvet.truvetdmsnew.RechargeHistoryActivity;
import com.ralrizo.truvet.truvetdmsnew.SessionManager;
import com.ralrizo.truvet.truvetdmsnew.WalletMgmtActivity;

import farmserver.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The wallet's complete-order path: only here does the payment stand-in answer paid. */
@RunWith(RobolectricTestRunner.class)
public class PaidRechargeTest extends AppTest {

    @After
    public void unpaid() {
        // paidForTests is static, so without this reset a later test's Checkout.open would still
        // answer paid.
        Checkout.paidForTests = null;
    }

    /**
     * Holds the PaymentData of the latest paid answer, so a test can send the same payment again.
     */
    static PaymentData lastPayment;

    static void payAs(String paymentId, String orderId) {
        // With orderId null, the answer echoes the order_id the app passed to open, so it matches
        // the order. A given orderId forges a mismatch.
        Checkout.paidForTests = options -> lastPayment = new PaymentData(paymentId,
                orderId == null ? options.optString("order_id") : orderId, "sig_" + paymentId);
    }

    static boolean toast(String text) {
        // Only the latest toast counts, so earlier messages are not seen here.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Recharges ₹51 with a paid answer from the payment stand-in. */
    static WalletMgmtActivity recharge51(Store.Account owner) {
        // Must come before the click, because open reads paidForTests at call time.
        payAs("pay_1", null);
        WalletMgmtActivity wallet = openWallet(owner);
        ((RadioButton) wallet.findViewById(R.id.rb_recharge_51)).setChecked(true);
        wallet.findViewById(R.id.edit_walletmgmt_addamt).performClick();
        // The stub posts its answer to the main looper, so the result arrives after performClick
        // returns and has to be awaited.
        await(() -> toast("₹51 added to the wallet: 17 more days"));
        return wallet;
    }

    static long[] walletOf(Store.Account a) {
        // Reads both values under the store's lock, so index 0 (wallet) and index 1 (days) come
        // from one state.
        synchronized (server.store) {
            return new long[]{a.wallet, a.daysRemain};
        }
    }

    @Test
    public void paidRechargeCompletesOrder() {
        Store.Account owner = paidAccount("OWNER");
        WalletMgmtActivity wallet = recharge51(owner);
        // 551 and 47 are 51 rupees and 17 days on top of what paidAccount gave the owner. They are
        // checked in the store, on screen and in the session.
        assertEquals(551, walletOf(owner)[0]);
        assertEquals(47, walletOf(owner)[1]);
        assertEquals("551", text(wallet, R.id.wallet_balance));
        assertEquals("47", text(wallet, R.id.days_balance));
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals("551", session.getWalletBalance());
        assertEquals("47", session.getDaysRemain());
    }

    @Test
    public void replayedOrMismatchedPaymentIsRefused() {
        Store.Account owner = paidAccount("OWNER");
        WalletMgmtActivity wallet = recharge51(owner);
        // Sends the completed payment straight to the listener, skipping Checkout, to replay the
        // order.
        wallet.onPaymentSuccess(lastPayment.getPaymentId(), lastPayment);
        await(() -> toast("This order is already complete"));
        // This payment names order_forged whatever order the app opened.
        payAs("pay_2", "order_forged");
        wallet.findViewById(R.id.edit_walletmgmt_addamt).performClick();
        await(() -> toast("The payment does not match the order"));
        // Neither refusal may change the balance or the days.
        assertEquals(551, walletOf(owner)[0]);
        assertEquals(47, walletOf(owner)[1]);
        assertEquals("551", new SessionManager(RuntimeEnvironment.getApplication()).getWalletBalance());
    }

    @Test
    public void rechargeHistoryListsPaidRecharge() {
        WalletMgmtActivity wallet = recharge51(paidAccount("OWNER"));
        MoneyTest.toggleHistory(wallet);
        // The wallet's history line must show the recharge before the full list is opened.
        await(() -> text(wallet, R.id.rechargehistory).contains("₹51 for 17 days"));
        ((TextInputLayout) wallet.findViewById(R.id.txt_recharge_history)).getEditText().performClick();
        RechargeHistoryActivity history = next(wallet, RechargeHistoryActivity.class);
        LinearLayout rows = history.findViewById(R.id.parent_recharge_history_linear_layout);
        await(() -> rows.getChildCount() == 1);
        TextView row = rows.getChildAt(0).findViewById(R.id.rechargehist_text_field);
        // The single row matches the wallet's line and carries the payment id that payAs gave it.
        assertEquals(text(wallet, R.id.rechargehistory), row.getText().toString());
        assertTrue(row.getText().toString().contains("pay_1"));
    }
}
