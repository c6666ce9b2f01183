/*
 * Tests for the expenses screen, the expense summary, the wallet and the recharge history, each
 * run after logging in against the in-process farm server. The helpers open each screen from a
 * Home button or a drawer item and wait on the latest toast to know when a request has finished.
 * saveDay clears the toast record after each save, so a later wait cannot match an old toast.
 * Dates are typed straight into the date TextViews, without the picker.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import farmserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Expenses, the expense summary, the wallet and the recharge history. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends AppTest {

    /** Logs in and opens the wallet from the drawer. */
    public static WalletMgmtActivity openWallet(Store.Account account) {
        HomeActivity home = login(account);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Fires the drawer's balance item through the listener, as the home tests do, without
        // opening the drawer.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.walletbalance));
        return next(home, WalletMgmtActivity.class);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the end icon of the wallet's recharge-history section. */
    public static void toggleHistory(WalletMgmtActivity wallet) {
        TextInputLayout section = wallet.findViewById(R.id.txt_recharge_history);
        // The end icon carries the Material library's own id inside the TextInputLayout, so it is
        // looked up within that section.
        section.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
    }

    static boolean toast(String text) {
        // Only the latest toast is compared, so an earlier matching toast no longer counts once
        // another one has shown.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    static void addAnimal(Store.Account owner, String tag, String deleted) {
        Store.Animal a = animal(owner, tag, "");
        synchronized (server.store) {
            // deleted takes "Y" or "N"; animals marked "Y" are left out of the expense screen's
            // animal counts.
            a.deleted = deleted;
        }
    }

    static ExpenseMgmtActivity openExpenses(HomeActivity home) {
        home.findViewById(R.id.bt_manage_expenses).performClick();
        return next(home, ExpenseMgmtActivity.class);
    }

    /** Saves a day's feed and labour costs on the expenses screen. */
    static void saveDay(HomeActivity home, String date, String feed, String labour) {
        ExpenseMgmtActivity expenses = openExpenses(home);
        ((TextView) expenses.findViewById(R.id.edit_expense_date)).setText(date);
        type(expenses, R.id.exp_feed_cost, feed);
        type(expenses, R.id.exp_labour_cost, labour);
        expenses.findViewById(R.id.expense_save).performClick();
        await(() -> toast(expenses.getString(R.string.data_saved)));
        // Clearing the toasts keeps the next saveDay's wait from passing on this save's "data
        // saved" toast.
        ShadowToast.reset();
    }

    @Test
    public void recordDayExpensesAndRetrieveIt() {
        Store.Account owner = paidAccount("OWNER");
        addAnimal(owner, "Gauri", "N");
        addAnimal(owner, "Lakshmi", "N");
        addAnimal(owner, "Sold one", "Y");
        HomeActivity home = login(owner);
        ExpenseMgmtActivity expenses = openExpenses(home);
        // Two animals are "N" and one is "Y", so every category's animal count starts at 2.
        for (int id : new int[]{R.id.exp_feed_animals, R.id.exp_labour_animals, R.id.exp_medicine_animals,
                R.id.exp_treat_animals, R.id.exp_misc_animals}) {
            assertEquals("2", text(expenses, id));
        }
        ((TextView) expenses.findViewById(R.id.edit_expense_date)).setText("5-3-2024");
        type(expenses, R.id.exp_feed_details, "Green fodder");
        type(expenses, R.id.exp_feed_cost, "120.5");
        type(expenses, R.id.exp_labour_cost, "300");
        type(expenses, R.id.exp_misc_animals, "1");
        type(expenses, R.id.exp_misc_cost, "30");
        // The total follows the typed fields: 120.5 + 300 + 30 = 450.50, shown with two decimals.
        assertEquals("450.50", text(expenses, R.id.total_expenses));
        expenses.findViewById(R.id.expense_save).performClick();
        await(() -> toast(expenses.getString(R.string.data_saved)));

        ExpenseMgmtActivity again = openExpenses(home);
        ((TextView) again.findViewById(R.id.edit_expense_date)).setText("05-03-2024");
        again.findViewById(R.id.button_retrieve_data).performClick();
        await(() -> text(again, R.id.exp_feed_details).equals("Green fodder"));
        assertEquals("05-03-2024", text(again, R.id.edit_expense_date));
        // Costs come back as they were typed, "120.5" not "120.50"; only the total is formatted.
        assertEquals("120.5", text(again, R.id.exp_feed_cost));
        assertEquals("300", text(again, R.id.exp_labour_cost));
        assertEquals("1", text(again, R.id.exp_misc_animals));
        assertEquals("450.50", text(again, R.id.total_expenses));
    }

    @Test
    public void expensesRefuseBadDateAndUnsavedDay() {
        Store.Account owner = paidAccount("OWNER");
        HomeActivity home = login(owner);
        ExpenseMgmtActivity expenses = openExpenses(home);
        type(expenses, R.id.exp_feed_cost, "80");
        expenses.findViewById(R.id.expense_save).performClick();
        // Saving without a date is refused before any request is sent, so the toast is already
        // there without waiting.
        assertTrue(toast(expenses.getString(R.string.invalid_date)));
        ((TextView) expenses.findViewById(R.id.edit_expense_date)).setText("6-3-2024");
        expenses.findViewById(R.id.button_retrieve_data).performClick();
        // The unpadded date typed here comes back zero-padded in the message.
        await(() -> toast("No expenses saved for 06-03-2024"));
    }

    @Test
    public void emptyWalletLocksSave() {
        Store.Account broke = paidAccount("OWNER");
        synchronized (server.store) {
            broke.wallet = 0;
        }
        ExpenseMgmtActivity locked = openExpenses(login(broke));
        ((TextView) locked.findViewById(R.id.edit_expense_date)).setText("6-3-2024");
        View save = locked.findViewById(R.id.expense_save);
        // With an empty wallet, the click disables save and shows the locked-features popup
        // instead of saving.
        save.performClick();
        assertFalse(save.isEnabled());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(locked.getString(R.string.lockedfeatures), message.getText().toString());
    }

    @Test
    public void expenseSummaryListsDaysWithTotalsAndExportsCsv() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        addAnimal(owner, "Gauri", "N");
        addAnimal(owner, "Lakshmi", "N");
        HomeActivity home = login(owner);
        saveDay(home, "1-3-2024", "100", "50");
        saveDay(home, "31-3-2024", "200", "");
        // The third day, 1 April, lies outside the March range asked for below and must not
        // appear.
        saveDay(home, "1-4-2024", "999", "");

        home.findViewById(R.id.bt_exp_summary).performClick();
        ExpenseSummaryActivity summary = next(home, ExpenseSummaryActivity.class);
        ((TextView) summary.findViewById(R.id.expense_from_date)).setText("1-3-2024");
        ((TextView) summary.findViewById(R.id.expense_to_date)).setText("31-3-2024");
        summary.findViewById(R.id.button_exp_retrieve_data).performClick();
        LinearLayout rows = summary.findViewById(R.id.parent_expense_summary_linear_layout);
        await(() -> rows.getChildCount() == 2);
        // Columns are date, feed, others (labour), total and per-animal cost: 150 / 2 animals =
        // 75.00, 200 / 2 = 100.00.
        String[][] shown = {{"01-03-2024", "100.00", "50.00", "150.00", "75.00"},
                {"31-03-2024", "200.00", "0.00", "200.00", "100.00"}};
        int[] cells = {R.id.exp_date, R.id.exp_feed, R.id.exp_others, R.id.exp_total, R.id.exp_summ_cop};
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < cells.length; c++) {
                assertEquals(shown[r][c], ((TextView) rows.getChildAt(r).findViewById(cells[c])).getText().toString());
            }
        }
        assertEquals("300.00", text(summary, R.id.total_exp_feed));
        assertEquals("50.00", text(summary, R.id.total_exp_others));
        assertEquals("350.00", text(summary, R.id.total_exp_total));
        // The 87.50 average agrees with the two rows' 75.00 and 100.00.
        assertEquals("87.50", text(summary, R.id.avg_cop));

        summary.findViewById(R.id.expense_sum_export).performClick();
        // The export runs in the background, so the test waits for the chooser before taking it.
        await(() -> shadowOf(summary).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The shared file sits under files/Folder, named by the last segment of the shared URI.
        File csv = new File(summary.getFilesDir(), "Folder/" + streams.get(0).getLastPathSegment());
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("Date,Feed Details,Cost,No Animals,Labor"));
        // Each row has the date, then details, cost and animal count for each of five categories;
        // costs keep their saved form ("100", not "100.00") and empty values stay blank.
        assertEquals("01-03-2024,,100,2,,50,2,,,2,,,2,,,2", lines.get(1));
        assertEquals("31-03-2024,,200,2,,,2,,,2,,,2,,,2", lines.get(2));
    }

    @Test
    public void expenseExportQuotesDetailsWithCommas() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        // The expense is posted straight to the server, so the summary has a row without the
        // expense screen.
        SummaryTest.post("farm_expupd_url", owner, "expensedate", "2-3-2024", "feedexpensedetail", "Hay, \"dry\"",
                "feedexpensecost", "40");
        HomeActivity home = login(owner);
        home.findViewById(R.id.bt_exp_summary).performClick();
        ExpenseSummaryActivity summary = next(home, ExpenseSummaryActivity.class);
        ((TextView) summary.findViewById(R.id.expense_from_date)).setText("1-3-2024");
        ((TextView) summary.findViewById(R.id.expense_to_date)).setText("3-3-2024");
        summary.findViewById(R.id.expense_sum_export).performClick();
        // Rows in the exported file are separated by CRLF.
        String[] csv = SummaryTest.sharedFile(summary, SummaryTest.shared(summary)).split("\r\n");
        // A detail holding a comma and quotes is wrapped in double quotes, with each inner quote
        // doubled; with no animals on the farm the count fields are blank.
        assertEquals("02-03-2024,\"Hay, \"\"dry\"\"\",40,,,,,,,,,,,,,", csv[1]);
    }

    @Test
    public void expenseSummaryLeftBeforeItsReply() {
        SummaryTest.loginAndSettle(paidAccount("OWNER"));
        ActivityController<ExpenseSummaryActivity> summary = Robolectric.buildActivity(ExpenseSummaryActivity.class).setup();
        ((TextView) summary.get().findViewById(R.id.expense_from_date)).setText("1-3-2024");
        ((TextView) summary.get().findViewById(R.id.expense_to_date)).setText("3-3-2024");
        summary.get().findViewById(R.id.button_exp_retrieve_data).performClick();
        // The retrieve request is still pending when the screen is torn down; the test passes only
        // if that raises no error.
        leave(summary);
    }

    @Test
    public void summaryRangeRules() {
        Store.Account owner = paidAccount("OWNER");
        HomeActivity home = login(owner);
        Calendar today = Calendar.getInstance();
        // Today's date is built without zero-padding; Calendar months count from 0, hence the + 1.
        saveDay(home, today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
                + today.get(Calendar.YEAR), "40", "");
        home.findViewById(R.id.bt_exp_summary).performClick();
        ExpenseSummaryActivity summary = next(home, ExpenseSummaryActivity.class);
        TextView from = summary.findViewById(R.id.expense_from_date);
        TextView to = summary.findViewById(R.id.expense_to_date);
        View retrieve = summary.findViewById(R.id.button_exp_retrieve_data);

        retrieve.performClick();
        assertTrue(toast("Both From Date and To Date are required"));
        from.setText("2-3-2024");
        to.setText("1-3-2024");
        retrieve.performClick();
        assertTrue(toast("From Date should be before To Date"));
        from.setText("1-3-2024");
        to.setText("1-4-2024");
        retrieve.performClick();
        // 1 March to 1 April spans 31 days, over the limit; 1 to 31 March is accepted below.
        assertTrue(toast("Date range cannot be more than 30 days"));
        summary.findViewById(R.id.expense_sum_export).performClick();
        // Export checks the same range rule as retrieve, before any request.
        assertTrue(toast("Date range cannot be more than 30 days"));
        to.setText("31-3-2024");
        retrieve.performClick();
        // None of the saved days falls within 1 to 31 March 2024, so the retrieve answers with the
        // no-records toast.
        await(() -> toast(summary.getString(R.string.no_records_found)));

        summary.findViewById(R.id.chkbox_quick_summary).performClick();
        // Ticking quick summary clears the typed From date, and the following retrieve returns the
        // 40.00 saved for today.
        assertEquals("", from.getText().toString());
        retrieve.performClick();
        await(() -> text(summary, R.id.total_exp_total).equals("40.00"));
    }

    @Test
    public void walletShowsBalanceAndUnpaidRechargeAddsNothing() {
        Store.Account owner = paidAccount("OWNER");
        WalletMgmtActivity wallet = openWallet(owner);
        assertEquals("₹500", text(wallet, R.id.wallet_balance));
        // A paidAccount starts with 500 in the wallet and 30 days remaining.
        assertEquals("30 days", text(wallet, R.id.days_balance));
        ((RadioButton) wallet.findViewById(R.id.rb_recharge_51)).setChecked(true);
        wallet.findViewById(R.id.edit_walletmgmt_addamt).performClick();
        // The payment never completes, so neither the server, the stored session nor the screen
        // gains anything.
        await(() -> toast("Payment not complete"));
        synchronized (server.store) {
            assertEquals(500, owner.wallet);
            assertEquals(30, owner.daysRemain);
        }
        assertEquals("500", new SessionManager(RuntimeEnvironment.getApplication()).getWalletBalance());
        assertEquals("₹500", text(wallet, R.id.wallet_balance));
    }

    @Test
    public void rechargeAmountRules() {
        Store.Account owner = paidAccount("OWNER");
        HomeActivity home = login(owner);
        // The toolbar's second action opens the wallet too, without the drawer.
        shadowOf(home).clickMenuItem(R.id.action_notification_two);
        WalletMgmtActivity wallet = next(home, WalletMgmtActivity.class);
        View add = wallet.findViewById(R.id.edit_walletmgmt_addamt);
        View otherBox = wallet.findViewById(R.id.ll_amount_display);

        add.performClick();
        assertTrue(toast("Please Select Amount"));
        ((RadioButton) wallet.findViewById(R.id.rb_recharge_other)).setChecked(true);
        assertEquals(View.VISIBLE, otherBox.getVisibility());
        add.performClick();
        assertTrue(toast("Please Select Amount"));
        type(wallet, R.id.txt_recharge_amt, "21");
        add.performClick();
        // Amounts are checked locally before any payment starts: 21 is below the minimum of 24,
        // and 25 is not a multiple of 3.
        assertTrue(toast("Please recharge with at least ₹24"));
        type(wallet, R.id.txt_recharge_amt, "25");
        add.performClick();
        assertTrue(toast("Please recharge with amount in multiples of ₹3"));
        type(wallet, R.id.txt_recharge_amt, "100002");
        add.performClick();
        // 100002 passes both local rules, so it reaches the payment step, which reports it as not
        // complete.
        await(() -> toast("Payment not complete"));

        ((RadioButton) wallet.findViewById(R.id.rb_recharge_102)).setChecked(true);
        // Choosing a preset amount hides the custom-amount box and clears what was typed in it.
        assertEquals(View.GONE, otherBox.getVisibility());
        assertEquals("", text(wallet, R.id.txt_recharge_amt));
    }

    @Test
    public void rechargeHistoryOnWalletAndItsOwnScreen() {
        Store.Account owner = paidAccount("OWNER");
        WalletMgmtActivity wallet = openWallet(owner);
        // The end icon toggles an inline history; an account with no recharges shows "No details
        // found".
        toggleHistory(wallet);
        await(() -> text(wallet, R.id.rechargehistory).equals("No details found"));
        assertTrue(wallet.findViewById(R.id.rechargehistory).isShown());
        toggleHistory(wallet);
        assertFalse(wallet.findViewById(R.id.rechargehistory).isShown());

        TextInputLayout section = wallet.findViewById(R.id.txt_recharge_history);
        // Tapping the section's text field, rather than its icon, opens the full history screen.
        section.getEditText().performClick();
        RechargeHistoryActivity history = next(wallet, RechargeHistoryActivity.class);
        LinearLayout rows = history.findViewById(R.id.parent_recharge_history_linear_layout);
        // An empty history adds no rows, so the wait is on the progress dialog closing rather than
        // on a row count.
        await(() -> ShowProgress.getInstance().mDialog == null);
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void rechargeHistoryLeftBeforeItsReply() {
        SummaryTest.loginAndSettle(paidAccount("OWNER"));
        // Only create and start run, so the history request starts but the screen is never resumed
        // before it is torn down.
        leave(Robolectric.buildActivity(RechargeHistoryActivity.class).create().start());
    }
}
