/*
 * Robolectric tests for the farm summary, breeding summary with PR analysis, milk summary, score
 * card, alert list and records export screens. Animals are written straight into the in-process
 * server's store, and records go in over HTTP through post. Each test then logs in, opens a
 * screen, waits with await for the screen's asynchronous server reply to show, and compares the
 * rendered text. The helpers rows, alerts and score flatten views into strings, and shared with
 * sharedFile unpack the share chooser intent and read the CSV it points to. Dates are built with
 * ago offsets, so the expected values stay fixed relative to the day the tests run.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import farmserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Farm summaries, problem breeders and PR analysis, summary export, score card, alerts and records export. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest extends AppTest {

    /** An active animal of the farm put straight into the store (test data). */
    static Store.Animal animal(Store.Account owner, String tag, String type, String category, String milk, String cycle) {
        // Takes the basic animal from the three-argument overload, then fills in the summary
        // fields while holding the store's monitor, so a server thread reading the store under the
        // same lock sees all of them set together.
        Store.Animal a = animal(owner, tag, type);
        synchronized (server.store) {
            // Breed follows type only: "Cow" gives Gir, and every other type gives Murrah.
            a.breed = type.equals("Cow") ? "Gir" : "Murrah";
            // The prefix test makes both "Bull" and "Bull Calf" male.
            a.sex = category.startsWith("Bull") ? "Male" : "Female";
            a.category = category;
            // Calf gets 50 days of age, Heifer 500 and anything else 1500; 500 puts a heifer above
            // the 300-day breeding age that the breeding summary test relies on.
            a.dob = ago(category.equals("Calf") ? 50 : category.equals("Heifer") ? 500 : 1500);
            a.milkStatus = milk;
            a.cycleStatus = cycle;
        }
        return a;
    }

    /**
     * Clicks one of Home's buttons and returns the activity that click started, through next with
     * the expected class.
     */
    static <T extends Activity> T open(HomeActivity home, int button, Class<T> cls) {
        home.findViewById(button).performClick();
        return next(home, cls);
    }

    /** The summary rows as "label value percent". */
    static List<String> rows(Activity summary) {
        LinearLayout parent = summary.findViewById(R.id.parent_farm_summary_linear_layout);
        // The rows are added only after the server replies, so an empty layout means not loaded
        // yet, not no data.
        await(() -> parent.getChildCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            TextView label = row.findViewById(R.id.summary_text);
            // Children without a summary_text view, such as the milk summary's blank spacer, are
            // skipped.
            if (label != null) {
                // An empty percent leaves a trailing space, which is why the milk header reads
                // "Milk Status Animals ".
                out.add(label.getText() + " " + text(row, R.id.summary_text_field) + " " + text(row, R.id.summary_text_percent));
            }
        }
        return out;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The intent the share chooser was started with (no toast instead). */
    static Intent shared(Activity activity) {
        // Waits for either outcome, so a failed export ends the wait with a toast instead of
        // hanging.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        // A shown toast means the export failed, and its text appears in the assertion failure.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Unlike the peek above, getNextStartedActivity consumes the intent, so a later check does
        // not see it again.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send;
    }

    /** The text of the CSV file it shares. */
    static String sharedFile(Activity activity, Intent send) throws Exception {
        // Exactly one stream is expected, served through the app's FileProvider authority.
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("com.ralrizo.truvet.truvetdmsnew.fileprovider", uris.get(0).getAuthority());
        // Reads the file of the URI's last segment from the "Folder" directory under the app's
        // files dir, decoded as UTF-8.
        File csv = new File(new File(activity.getFilesDir(), "Folder"), uris.get(0).getLastPathSegment());
        return new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
    }

    static void logout(HomeActivity home) {
        drawer(home, R.id.logout);
    }

    static void drawer(HomeActivity home, int item) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the selection listener directly with the menu item, without opening the drawer
        // view.
        home.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    /** Logs in and waits until Home has handled its own reply. */
    static HomeActivity loginAndSettle(Store.Account account) {
        HomeActivity home = login(account);
        // A null dialog on the ShowProgress singleton marks Home's own request as finished, so it
        // cannot race with the screen a test opens next.
        await(() -> ShowProgress.getInstance().mDialog == null);
        return home;
    }

    @Test
    public void animalBreedingAndMilkingSummariesShowCountsPercentagesAndTotal() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C1", "Cow", "Adult", "Milking", "Pregnant");
        animal(owner, "C2", "Cow", "Adult", "Dry", "Open");
        animal(owner, "B1", "Buffalo", "Adult", "Milking", "Bred");
        animal(owner, "B2", "Buffalo", "Heifer", "", "");
        animal(owner, "C3", "Cow", "Calf", "", "");
        HomeActivity home = login(owner);

        Activity animals = open(home, R.id.bt_farm_summary, FarmSummaryActivity.class);
        assertEquals(List.of("Adult 3 60%", "Heifer 1 20%", "Growing Heifer 0 0%", "Calf 1 20%", "Bull 0 0%",
                "Bull Calf 0 0%"), rows(animals));
        assertEquals("5", text(animals, R.id.summary_total_last));

        // Breeding leaves out the calf, which makes 4 animals: open C2 and B2 give 2/4 = 50%, bred
        // B1 25% and pregnant C1 25%.
        Activity breeding = open(home, R.id.bt_breed_summary, FarmSummaryActivity.class);
        // The heifer over 300 days old is in breeding too, open.
        assertEquals(List.of("Fresh 0 0%", "Open 2 50%", "Bred 1 25%", "Pregnant 1 25%"), rows(breeding));
        assertEquals("4", text(breeding, R.id.summary_total_last));

        // Milking counts only the three adults with a milk status, so each of C1, C2 and B1 is 1/3
        // = 33%.
        Activity milking = open(home, R.id.bt_milk_summary, FarmSummaryActivity.class);
        // Row 0 is the header (no percentage), then a blank spacer row.
        assertEquals(List.of("Milk Status Animals ", "Cows in milk 1 33%", "Cows dry 1 33%", "Buffaloes in milk 1 33%",
                "Buffaloes dry 0 0%"), rows(milking));
        assertEquals("3", text(milking, R.id.summary_total_last));
    }

    @Test
    public void summaryLeftBeforeItsReply() {
        HomeActivity home = loginAndSettle(paidAccount("OWNER"));
        // Builds the screen with the ANIMALSUMMARY extra and passes it to leave without waiting
        // for its reply, which is the case the test name describes.
        leave(Robolectric.buildActivity(FarmSummaryActivity.class,
                new Intent(home, FarmSummaryActivity.class).putExtra("summaryselected", "ANIMALSUMMARY")).create().start());
    }

    @Test
    public void percentagesAreTruncatedAndZeroWithoutAnimals() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "A1", "Cow", "Adult", "Milking", "");
        animal(owner, "H1", "Cow", "Heifer", "", "");
        animal(owner, "H2", "Buffalo", "Heifer", "", "");
        // The deleted flag keeps GONE out of both the rows and the total of 3.
        animal(owner, "GONE", "Cow", "Adult", "Milking", "").deleted = "Y";
        HomeActivity home = login(owner);
        Activity summary = open(home, R.id.bt_farm_summary, FarmSummaryActivity.class);
        List<String> rows = rows(summary);
        assertTrue(rows.contains("Adult 1 33%"));
        assertTrue(rows.contains("Heifer 2 66%"));
        assertEquals("3", text(summary, R.id.summary_total_last));

        logout(home);
        // The account logged in after logout has no animals, so a total of 0 must still give 0%
        // rows.
        Activity empty = open(login(paidAccount("OWNER")), R.id.bt_farm_summary, FarmSummaryActivity.class);
        assertTrue(rows(empty).contains("Adult 0 0%"));
        assertEquals("0", text(empty, R.id.summary_total_last));
    }

    @Test
    public void problemBreederOpensTheAnimalAndPrAnalysisGivesTheRates() {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal repeat = animal(owner, "PB1", "Cow", "Adult", "Milking", "Open");
        repeat.calveDate = ago(200);
        repeat.aiNum = "3";
        repeat.aiBullIdHistory = ago(100) + " - B1, " + ago(79) + " - B1, " + ago(58) + " - B1";
        Store.Animal returned = animal(owner, "X1", "Cow", "Adult", "Milking", "Open");
        returned.calveDate = ago(150);
        returned.aiNum = "1";
        returned.aiBullIdHistory = ago(28) + " - B2";
        Store.Animal conceived = animal(owner, "X2", "Cow", "Adult", "Milking", "Pregnant");
        conceived.calveDate = ago(100);
        conceived.aiNum = "1";
        conceived.lastAiServiceDate = ago(25);
        Store.Animal carrying = animal(owner, "X3", "Buffalo", "Adult", "Milking", "Pregnant");
        carrying.calveDate = ago(300);
        carrying.lastAiServiceDate = ago(200);
        animal(owner, "X4", "Cow", "Adult", "Milking", "Fresh").calveDate = ago(15);
        HomeActivity home = login(owner);
        Activity breeding = open(home, R.id.bt_breed_summary, FarmSummaryActivity.class);
        rows(breeding);

        LinearLayout breeders = breeding.findViewById(R.id.ll_alert_list);
        // The problem breeder list fills in after the summary reply, so the test waits for exactly
        // two entries.
        await(() -> breeders.getChildCount() == 2);
        assertEquals("PB1 (3 AI, not conceived)", text(breeders.getChildAt(0), R.id.alert_list_item_text));
        assertEquals("X1 (open 150 days)", text(breeders.getChildAt(1), R.id.alert_list_item_text));
        breeders.getChildAt(0).findViewById(R.id.alert_list_item_text).performClick();
        Activity detail = next(breeding, AnimalDetailActivity.class);
        // The detail screen receives the animal id as a string extra and shows the tag as its
        // title.
        assertEquals(Integer.toString(repeat.id), detail.getIntent().getStringExtra("item_id"));
        assertEquals("PB1", ((AnimalDetailActivity) detail).getSupportActionBar().getTitle());

        // The 21 days from 30 days ago: X1 bred (returned open), X2 bred and conceived, PB1 open
        // and not bred; X3 was already pregnant and X4 had calved too lately.
        ((TextView) breeding.findViewById(R.id.cr_summary_date)).setText(ago(30));
        breeding.findViewById(R.id.analyze_cr_summary).performClick();
        // With the existing comment's counts: heat detection is 2 bred of 3 eligible = 66,
        // conception is 1 conceived of 2 bred = 50, and pregnancy is 1 of 3 = 33, each cut off.
        await(() -> text(breeding, R.id.twentyonedays_hdr).equals("66"));
        // The window runs 21 days, from ago(30) to ago(9).
        assertEquals("PR analysis from " + ago(30) + " to " + ago(9), text(breeding, R.id.cr_summary_header));
        assertEquals("50", text(breeding, R.id.twentyonedays_cr));
        assertEquals("33", text(breeding, R.id.twentyonedays_pr));
        assertEquals("70", text(breeding, R.id.sixtythreedays_pr));
        assertEquals("1", text(breeding, R.id.not_conceived));
    }

    @Test
    public void prAnalysisNeedsAPastDateAndShowsNaWithoutCyclicOrBredAnimals() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "O1", "Cow", "Adult", "Milking", "Open").calveDate = ago(100);
        Activity breeding = open(login(owner), R.id.bt_breed_summary, FarmSummaryActivity.class);
        rows(breeding);
        TextView date = breeding.findViewById(R.id.cr_summary_date);
        View analyze = breeding.findViewById(R.id.analyze_cr_summary);

        analyze.performClick();
        // An empty date is rejected before any request is made.
        assertEquals("Date is required", ShadowToast.getTextOfLatestToast());
        // 31 February does not exist, so this date is refused even though it has the right shape.
        date.setText("31-02-2024");
        analyze.performClick();
        assertEquals("Incorrect date format. ", ShadowToast.getTextOfLatestToast());

        date.setText("");
        // Clicking the date field opens a DatePickerDialog instead of taking typed input.
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the callback posted by the positive button runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Date cannot be in the future", ShadowToast.getTextOfLatestToast());
        // The rejected future date is not written into the field.
        assertEquals("", date.getText().toString());

        // Before the animal was born: nothing cyclic.
        date.setText("01-01-2000");
        analyze.performClick();
        await(() -> text(breeding, R.id.twentyonedays_hdr).equals("N/A"));
        assertEquals("N/A", text(breeding, R.id.sixtythreedays_pr));
        // Cyclic but not bred: heat detection 0, the rest N/A.
        date.setText(ago(30));
        analyze.performClick();
        await(() -> text(breeding, R.id.twentyonedays_hdr).equals("0"));
        assertEquals("N/A", text(breeding, R.id.twentyonedays_cr));
        assertEquals("N/A", text(breeding, R.id.twentyonedays_pr));
        assertEquals("0", text(breeding, R.id.not_conceived));
    }

    @Test
    public void summaryExportSharesTheCsvOrHasNothingToExport() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal cow = animal(owner, "E1", "Cow", "Adult", "Milking", "Open");
        cow.calveDate = ago(60);
        cow.lactation = "2";
        cow.remarks = "Calm, \"steady\"";
        animal(owner, "E2", "Buffalo", "Heifer", "", "");
        HomeActivity home = login(owner);
        Activity animals = open(home, R.id.bt_farm_summary, FarmSummaryActivity.class);
        rows(animals);
        animals.findViewById(R.id.farm_summ_export).performClick();
        // CRLF-separated lines: one header plus one line for each of the two animals.
        String[] csv = sharedFile(animals, shared(animals)).split("\r\n");
        assertEquals(3, csv.length);
        assertTrue(csv[0].startsWith("Animal Name,Type,Breed,Date of Birth,Sex,Category"));
        // The remarks contain a comma and quotes, so the field is quoted and its inner quotes are
        // doubled, as in CSV.
        assertEquals("E1,Cow,Gir," + cow.dob + ",Female,Adult,Milking," + ago(60) + ",2,,,\"Calm, \"\"steady\"\"\",N,", csv[1]);
        assertTrue(csv[2].startsWith("E2,Buffalo,Murrah,"));

        Activity milking = open(home, R.id.bt_milk_summary, FarmSummaryActivity.class);
        rows(milking);
        milking.findViewById(R.id.farm_summ_export).performClick();
        // The milk summary's export gives the "Nothing to Export" toast and starts no share
        // activity.
        await(() -> "Nothing to Export".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(milking).peekNextStartedActivity());
    }

    /**
     * View ids in the order that score joins them; the expected strings in the score card test
     * depend on this order.
     */
    static final int[] SCORE = {R.id.calving_interval, R.id.avg_days_to_heat, R.id.cowsinheatpostcalve,
            R.id.avgdaystofirstbreed, R.id.avgdaystoconceive, R.id.cowsopentwenty, R.id.dryperiodlength,
            R.id.agefirstcalving, R.id.agefirstbreeding, R.id.cowswiththreeai, R.id.cowswithmorethreeai};

    /**
     * Joins the score fields with commas, so one assertEquals checks the whole card.
     */
    static String score(Activity activity) {
        List<String> values = new ArrayList<>();
        for (int id : SCORE) {
            values.add(text(activity, id));
        }
        return String.join(",", values);
    }

    @Test
    public void scoreCardGivesTheMeasuresOfCowsOrBuffaloes() {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal cow = animal(owner, "S1", "Cow", "Adult", "Milking", "Pregnant");
        cow.dob = ago(1000);
        cow.lactation = "1";
        cow.calveDate = ago(100);
        cow.firstHeatDatetime = ago(55) + " 06:30";
        cow.aiBullIdHistory = ago(52) + " - B1, " + ago(30) + " - B2";
        cow.lastAiServiceDate = ago(30);
        cow.aiNum = "2";
        Store.Animal heifer = animal(owner, "S2", "Buffalo", "Heifer", "", "Open");
        heifer.dob = ago(600);
        heifer.aiBullIdHistory = ago(100) + " - B3";
        heifer.aiNum = "1";
        Activity score = open(login(owner), R.id.bt_score_card, FarmScoreActivity.class);

        // Calved 100 days ago, first heat at 45 days, first AI at 48, conceived at 70 (+282 days
        // of gestation), first calving at 900 days of age (29.6 months), 2 AIs.
        await(() -> text(score, R.id.calving_interval).equals("352"));
        // In SCORE order: calving interval 352, days to heat 45, in heat after calving 100, days
        // to first breeding 48, days to conceive 70, then the open, dry and age measures.
        assertEquals("352,45,100,48,70,0,NA,29.6,NA,100,0", score(score));
        assertEquals("365-380", text(score, R.id.goal_1_txt));
        assertEquals("10", text(score, R.id.goal_11_txt));

        // The buffalo choice reloads the card for buffaloes, and the wait lasts until the cow
        // value 352 is replaced.
        score.findViewById(R.id.radioButtonBuffalo).performClick();
        await(() -> text(score, R.id.calving_interval).equals("NA"));
        // First bred at 500 days of age (16.4 months), not conceived.
        assertEquals("NA,NA,NA,NA,NA,NA,NA,NA,16.4,0,0", score(score));
    }

    @Test
    public void scoreCardLoadsAgainWhenRecreated() throws Exception {
        loginAndSettle(paidAccount("OWNER"));
        // setup takes the screen through create, start and resume, and the following wait lets the
        // first load finish, so the loaded card checked later comes from the recreated screen.
        ActivityController<FarmScoreActivity> screen = Robolectric.buildActivity(FarmScoreActivity.class).setup();
        await(() -> ShowProgress.getInstance().mDialog == null);
        // As on a rotation: the saved fragment is restored before the screen sets its layout.
        FarmScoreActivity score = screen.recreate().get();
        await(() -> text(score, R.id.calving_interval).equals("NA"));
        assertEquals("Farm Score", score.getSupportActionBar().getTitle());
    }

    /**
     * Each group view has its header in alert_text_info and its entries in ll_alert_list; a group
     * is flattened as "header: entry, entry".
     */
    static List<String> alerts(Activity activity) {
        LinearLayout groups = activity.findViewById(R.id.parent_alert_summary_ll);
        await(() -> groups.getChildCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < groups.getChildCount(); i++) {
            LinearLayout items = groups.getChildAt(i).findViewById(R.id.ll_alert_list);
            List<String> labels = new ArrayList<>();
            for (int k = 0; k < items.getChildCount(); k++) {
                labels.add(text(items.getChildAt(k), R.id.alert_list_item_text));
            }
            out.add(text(groups.getChildAt(i), R.id.alert_text_info) + ": " + String.join(", ", labels));
        }
        return out;
    }

    @Test
    public void alertsFromTheBellAreGroupedOpenTheBreedingScreenAndDismiss() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "H1", "Cow", "Adult", "Milking", "Open").heatDatetime = ago(0) + " 06:00";
        Store.Animal bred = animal(owner, "P1", "Cow", "Adult", "Milking", "Bred");
        bred.lastAiServiceDate = ago(35);
        bred.aiServiceDate = ago(35);
        Store.Animal calving = animal(owner, "K1", "Cow", "Adult", "Milking", "Pregnant");
        calving.lastAiServiceDate = ago(262);
        animal(owner, "K2", "Buffalo", "Adult", "Dry", "Pregnant").lastAiServiceDate = ago(300);
        HomeActivity home = login(owner);
        // The badge view may not exist until the alert reply arrives, so the null check comes
        // before the text is read.
        await(() -> home.findViewById(R.id.notify_badge) != null && text(home, R.id.notify_badge).equals("5"));

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_notification).getActionView().performClick();
        Activity alerts = next(home, AlertSummaryActivity.class);
        // K1's AI 262 days ago puts its due date 20 days ahead (282 days), and K2's buffalo AI 300
        // days ago puts its due date 10 days ahead (310 days); K1's dry-off date is 60 days before
        // its due date.
        assertEquals(List.of("In Heat: H1 (heat " + ago(0) + " 06:00)", "Due for PD: P1 (AI " + ago(35) + ")",
                "Calving Due in next 30 days: K1 (due " + ago(-20) + "), K2 (due " + ago(-10) + ")",
                "Past Dry Off due date: K1 (due " + ago(40) + ")"), alerts(alerts));
        // The badge count of 5 is also kept in SessionManager, and dismissing sets it to 0.
        assertEquals(5, new SessionManager(alerts).getNotifyCount());

        alerts.findViewById(R.id.alert_dismiss).performClick();
        assertEquals("Alerts dismissed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SessionManager(alerts).getNotifyCount());

        LinearLayout groups = alerts.findViewById(R.id.parent_alert_summary_ll);
        // Group 1 is "Due for PD"; its entry opens the PD update screen with the animal id and
        // "Alerts" as the caller.
        groups.getChildAt(1).findViewById(R.id.alert_list_item_text).performClick();
        Activity pd = next(alerts, UpdatePDStatusActivity.class);
        assertEquals(Integer.toString(bred.id), pd.getIntent().getStringExtra("item_id"));
        assertEquals("Alerts", pd.getIntent().getStringExtra("calleractivity"));
    }

    @Test
    public void alertsLeftBeforeTheirReply() {
        loginAndSettle(paidAccount("OWNER"));
        leave(Robolectric.buildActivity(AlertSummaryActivity.class).create().start());
    }

    /**
     * Sets both dates as text and presses export; the outcome shows as a toast or a share intent.
     */
    static void exportRange(Activity export, String from, String to) {
        ((TextView) export.findViewById(R.id.export_from_date)).setText(from);
        ((TextView) export.findViewById(R.id.export_to_date)).setText(to);
        export.findViewById(R.id.edit_export_summary_export).performClick();
    }

    @Test
    public void recordsExportTakesARangeOfAtMost30Days() {
        HomeActivity home = login(paidAccount("OWNER"));
        drawer(home, R.id.exportsummary);
        Activity export = next(home, ExportSummaryActivity.class);

        // The checks run in order: a missing date, then from after to, then a range over 30 days.
        exportRange(export, "", ago(1));
        assertEquals("Both From Date and To Date are required", ShadowToast.getTextOfLatestToast());
        exportRange(export, ago(1), ago(2));
        assertEquals("From Date should be before To Date", ShadowToast.getTextOfLatestToast());
        // ago(31) to ago(0) is 31 days apart and is refused, while ago(30) to ago(0) below is
        // accepted.
        exportRange(export, ago(31), ago(0));
        assertEquals("Date range cannot be more than 30 days", ShadowToast.getTextOfLatestToast());
        // 30 days apart is allowed: asked of the server, which has no records in it.
        exportRange(export, ago(30), ago(0));
        await(() -> "Nothing to Export".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Saves a record through the records part's route, as the app's screens do. */
    static void post(String route, Store.Account user, String... keysAndValues) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("farm_id", Integer.toString(farmOf(user).id));
        body.addProperty("user_id", Integer.toString(user.id));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The port is read from the in-process server's settings, so the request goes to the same
        // server the app uses.
        URL url = new URL("http://localhost:" + server.settings.getProperty("port") + "/" + route);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an HTTP error status; otherwise the JSON reply must have status
        // true, and the reply text is the failure message.
        String reply = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, JsonParser.parseString(reply).getAsJsonObject().get("status").getAsBoolean());
    }

    @Test
    public void recordsExportWritesTheChosenTypeInTheRange() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal cow = animal(owner, "M1", "Cow", "Adult", "Milking", "");
        String id = Integer.toString(cow.id);
        // medicaldata is a JSON array of [animal id, date] pairs.
        post("farm_medicalupd_url", owner, "treatmenttype", "Deworming", "treatmentname", "Albendazole",
                "medicaldata", "[[\"" + id + "\",\"" + ago(3) + "\"]]");
        // This vaccination is 40 days old, outside the 30-day range exported below, and must not
        // appear in the file.
        post("farm_medicalupd_url", owner, "treatmenttype", "Vaccination", "treatmentname", "FMD",
                "medicaldata", "[[\"" + id + "\",\"" + ago(40) + "\"]]");
        // A treatment record, which the export lists under the type "Treatment" with its details
        // quoted because they contain a comma.
        post("farm_treatupd_url", owner, "farm_animal_id", id, "treatment_date", ago(2),
                "treatment_details", "Mastitis, antibiotic", "treated_by", "Dr Rao");
        HomeActivity home = login(owner);
        drawer(home, R.id.exportsummary);
        Activity export = next(home, ExportSummaryActivity.class);

        // Picks medical records before exporting; the subject and the header below belong to that
        // type.
        export.findViewById(R.id.rb_export_medical).performClick();
        exportRange(export, ago(30), ago(0));
        Intent send = shared(export);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Medical/Treatment_"));
        assertEquals("Animal Name, Date, Treatment Type, Treatment Name, Treatment Details, Treated By\r\n"
                + "M1," + ago(3) + ",Deworming,Albendazole,,\r\n"
                + "M1," + ago(2) + ",Treatment,,\"Mastitis, antibiotic\",Dr Rao\r\n",
                sharedFile(export, send));
    }
}
