/*
 * Robolectric tests that drive the daily record screens from the home screen against the test
 * server's store, checking what each screen computes, saves and reads back. Each test first puts
 * an account and its animals in server.store, logs in, and clicks a home button. It then fills the
 * form, saves, and opens a fresh screen of the same kind to retrieve the same date and compare the
 * fields. Row-based screens are read through the static mParentLinearLayout of their fragment,
 * which is read only after the screen is up. Results are observed through the latest toast, field
 * errors, dialogs and the progress dialog closing.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/** Daily records from Home: herd and individual milk, feed, deworming/vaccination, treatment, milk summary. */
@RunWith(RobolectricTestRunner.class)
public class DailyRecordsTest extends AppTest {

    /** An animal of the farm, put in the server's store before login (the login hands the herd to the app). */
    static Store.Animal animal(Store.Account owner, String tag, String type, String milkStatus) {
        // Builds on the three-argument overload and then sets the milk-related fields under the
        // store's lock, the same lock the tests take when they change an account. A milking animal
        // gets a calving date 40 days back, so days in milk has a date to count from; any other
        // status leaves it empty.
        Store.Animal a = animal(owner, tag, type);
        synchronized (server.store) {
            a.sex = "Female";
            a.category = "Adult";
            a.milkStatus = milkStatus;
            a.calveDate = milkStatus.equals("Milking") ? daysAgo(40) : "";
        }
        return a;
    }

    /** A date as the date pickers write it (d-M-yyyy), the given number of days before today. */
    static String daysAgo(int days) {
        // Calendar.add rolls over month and year boundaries, so 10 days before 3 March gives a
        // date in February. A negative count gives a future date, as in daysAgo(-1) for tomorrow.
        // The d-M-yyyy pattern is not zero-padded, giving for example "5-3-2024", while the
        // screens show retrieved dates padded as "05-03-2024".
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("d-M-yyyy").format(c.getTime());
    }

    /**
     * Resolves the message from the app's resources, so assertions compare against the same text
     * the screens show rather than a copied literal.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads any TextView-based view of the screen. It fails with an exception if the id is not in
     * the current layout.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The row is the index of a child of the fragment's row container; the id is looked up inside
     * that one row, because every row repeats the same ids.
     */
    static String text(LinearLayout rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Setting the text directly reaches any text watcher on the field, which is how the row and
     * grand totals asserted after these calls get recomputed.
     */
    static void typeIn(LinearLayout rows, int row, int id, String value) {
        ((TextView) rows.getChildAt(row).findViewById(id)).setText(value);
    }

    /**
     * performClick runs the click listener at once on the test thread, so any validation toast or
     * field error can be asserted right after the call.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Matches only the latest toast. A toast with the same text left over from an earlier step
     * would satisfy this at once, which is why the summary test resets the toasts between saves.
     */
    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks the suggestion shown as text from the field's drop-down, as a tap on it does. */
    static void pick(AutoCompleteTextView field, String text) {
        // The throwaway ListView serves only as the adapter view handed to the listener and as a
        // way to look up items by position; the field's own popup is never shown.
        ListView dropDown = new ListView(field.getContext());
        dropDown.setAdapter(field.getAdapter());
        for (int i = 0; i < dropDown.getCount(); i++) {
            if (dropDown.getItemAtPosition(i).toString().equals(text)) {
                // Passing false keeps the adapter from refiltering on the new text, so the
                // listener sees the adapter state the loop just searched.
                field.setText(text, false);
                // Position and id are both i, since the field's adapter items are matched by
                // position.
                field.getOnItemClickListener().onItemClick(dropDown, null, i, i);
                return;
            }
        }
        // Reached when no suggestion's text equals the wanted one, for example a name before it
        // has been saved.
        throw new AssertionError("no suggestion " + text);
    }

    /** Starts the screen the activity opens and hands back its controller, so that a test can leave it. */
    static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> cls) {
        // The one-element array lets the lambda store the intent it finds. getNextStartedActivity
        // removes that intent from the queue, so it is handed to this screen only.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // setup() takes the new activity through create, start and resume, so its views and
        // listeners exist when the test touches them.
        return Robolectric.buildActivity(cls, started[0]).setup();
    }

    @Test
    public void herdMilkIsSavedWithRevenueAndRetrieved() {
        // Two milking cows, one dry cow and one milking buffalo, so the in-milk counts are 2 for
        // cows and 1 for buffaloes.
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C-1", "Cow", "Milking");
        animal(owner, "C-2", "Cow", "Milking");
        animal(owner, "C-3", "Cow", "Dry");
        animal(owner, "B-1", "Buffalo", "Milking");
        HomeActivity home = login(owner);
        click(home, R.id.bt_daily_milkentry);
        EditAnimalMilkActivity milk = next(home, EditAnimalMilkActivity.class);
        // Cows is the default type, and its in-milk count excludes the dry cow.
        assertEquals("Cows", text(milk, R.id.spn_animal_type));
        assertEquals("2", text(milk, R.id.total_animals_in_milk_morn));
        ((TextView) milk.findViewById(R.id.spn_animal_type)).setText("Buffaloes");
        assertEquals("1", text(milk, R.id.total_animals_in_milk_eve));

        type(milk, R.id.edit_milking_date, "5-3-2024");
        type(milk, R.id.edit_morn_milk_qty, "12.5");
        type(milk, R.id.edit_morn_fat, "6.5");
        type(milk, R.id.edit_morn_cost, "40");
        type(milk, R.id.edit_eve_milk_qty, "8");
        type(milk, R.id.edit_eve_cost, "40");
        // Revenue is quantity times price: 12.5 × 40 = 500.00 in the morning and 8 × 40 = 320.00
        // in the evening, making 820.00 for the day.
        assertEquals("500.00", text(milk, R.id.rev_morn_cost));
        assertEquals("320.00", text(milk, R.id.text_eve_rev));
        assertEquals("820.00", text(milk, R.id.milk_total));
        // An empty evening price counts as no evening revenue, so the day total falls back to the
        // morning's 500.00.
        type(milk, R.id.edit_eve_cost, "");
        assertEquals("500.00", text(milk, R.id.milk_total));
        click(milk, R.id.edit_milk_save);
        awaitToast(string(R.string.data_saved));

        // A new screen brings the saved buffalo day back; the price left empty comes back as 0.
        click(home, R.id.bt_daily_milkentry);
        EditAnimalMilkActivity again = next(home, EditAnimalMilkActivity.class);
        ((TextView) again.findViewById(R.id.spn_animal_type)).setText("Buffaloes");
        type(again, R.id.edit_milking_date, "5-3-2024");
        click(again, R.id.button_retrieve_data);
        await(() -> "500.00".equals(text(again, R.id.milk_total)));
        // The date comes back zero-padded even though it was typed as 5-3-2024.
        assertEquals("05-03-2024", text(again, R.id.edit_milking_date));
        assertEquals("12.5", text(again, R.id.edit_morn_milk_qty));
        assertEquals("6.5", text(again, R.id.edit_morn_fat));
        assertEquals("", text(again, R.id.edit_eve_fat));
        // The empty fat stays empty, but the empty price comes back as 0.
        assertEquals("0", text(again, R.id.edit_eve_cost));
        assertEquals("1", text(again, R.id.total_animals_in_milk_morn));

        // The cows of that day were never saved: the server says so and the form is cleared.
        ((TextView) again.findViewById(R.id.spn_animal_type)).setText("Cows");
        type(again, R.id.edit_milking_date, "5-3-2024");
        click(again, R.id.button_retrieve_data);
        awaitToast("No milk entry for Cows on 05-03-2024");
        assertEquals("", text(again, R.id.edit_morn_milk_qty));
        // The cleared form shows the count for Cows again, which is 2 milking cows.
        assertEquals("2", text(again, R.id.total_animals_in_milk_morn));
    }

    @Test
    public void herdMilkSaveNeedsAValidDate() {
        Store.Account owner = paidAccount("OWNER");
        HomeActivity home = login(owner);
        click(home, R.id.bt_daily_milkentry);
        EditAnimalMilkActivity milk = next(home, EditAnimalMilkActivity.class);
        type(milk, R.id.edit_morn_milk_qty, "10");
        click(milk, R.id.edit_milk_save);
        // With no date at all the screen only toasts, before anything is sent.
        assertEquals(string(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        type(milk, R.id.edit_milking_date, "31-2-2024");
        click(milk, R.id.edit_milk_save);
        // A date that does not exist in the calendar, 31 February, is refused with an error on the
        // date field itself.
        assertEquals(string(R.string.invalid_date), ((TextView) milk.findViewById(R.id.edit_milking_date)).getError());
    }

    @Test
    public void anEmptyWalletLocksSave() {
        Store.Account owner = paidAccount("OWNER");
        synchronized (server.store) {
            // A paid account with a wallet of 0; changed under the store's lock because the server
            // reads the same store.
            owner.wallet = 0;
        }
        HomeActivity broke = login(owner);
        click(broke, R.id.bt_daily_milkentry);
        EditAnimalMilkActivity locked = next(broke, EditAnimalMilkActivity.class);
        type(locked, R.id.edit_milking_date, "6-3-2024");
        type(locked, R.id.edit_morn_milk_qty, "10");
        click(locked, R.id.edit_milk_save);
        // After a save attempt on an empty wallet, the save button stays disabled and a dialog
        // shows the locked-features message.
        assertFalse(locked.findViewById(R.id.edit_milk_save).isEnabled());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.lockedfeatures),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        // Retrieval is not locked: it still reaches the server, which answers that nothing was
        // saved for that date.
        click(locked, R.id.button_retrieve_data);
        awaitToast("No milk entry for Cows on 06-03-2024");
    }

    @Test
    public void individualMilkRowsTotalsSaveAndRetrieve() {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal c1 = animal(owner, "C-1", "Cow", "Milking");
        animal(owner, "C-2", "Cow", "Dry");
        animal(owner, "B-1", "Buffalo", "Milking");
        HomeActivity home = login(owner);
        click(home, R.id.bt_daily_indvd);
        EditAnimalMilkIndvActivity indv = next(home, EditAnimalMilkIndvActivity.class);
        // Read once this screen's fragment exists. Retrieval lists only the milking animals, C-1
        // then B-1, so the dry cow gets no row.
        LinearLayout rows = EditAnimalMilkIndvFragment.mParentLinearLayout;
        type(indv, R.id.edit_milk_indv_date, "5-3-2024");
        click(indv, R.id.button_retrieve_data);
        await(() -> rows.getChildCount() == 2);
        assertEquals("C-1", text(rows, 0, R.id.animal_name_milk_indv));
        // Days in milk comes from the animal's calving date, set 40 days back by the helper.
        assertEquals("" + Store.daysInMilk(c1), text(rows, 0, R.id.animal_dim));
        assertEquals("B-1", text(rows, 1, R.id.animal_name_milk_indv));

        typeIn(rows, 0, R.id.edit_milk_indv_morn_cost, "5.5");
        typeIn(rows, 0, R.id.edit_milk_indv_eve_cost, "4");
        typeIn(rows, 1, R.id.edit_milk_indv_morn_cost, "3");
        // Each row adds morning and evening: 5.5 + 4 = 9.50 for C-1 and 3 + nothing = 3.00 for
        // B-1. The grand total is 9.50 + 3.00 = 12.50.
        assertEquals("9.50", text(rows, 0, R.id.total_milk_indv_day_cost));
        assertEquals("3.00", text(rows, 1, R.id.total_milk_indv_day_cost));
        assertEquals("12.50", text(indv, R.id.milk_total_cost_indv));
        click(indv, R.id.edit_milk_indv_save);
        awaitToast(string(R.string.data_saved));

        click(home, R.id.bt_daily_indvd);
        EditAnimalMilkIndvActivity again = next(home, EditAnimalMilkIndvActivity.class);
        // Read again once the second screen is up, so the rows checked are those the new screen
        // filled.
        LinearLayout saved = EditAnimalMilkIndvFragment.mParentLinearLayout;
        type(again, R.id.edit_milk_indv_date, "5-3-2024");
        click(again, R.id.button_retrieve_data);
        await(() -> saved.getChildCount() == 2);
        assertEquals("5.5", text(saved, 0, R.id.edit_milk_indv_morn_cost));
        assertEquals("4", text(saved, 0, R.id.edit_milk_indv_eve_cost));
        // B-1's evening was left empty and comes back as 0, as herd milk prices do.
        assertEquals("0", text(saved, 1, R.id.edit_milk_indv_eve_cost));
        assertEquals("12.50", text(again, R.id.milk_total_cost_indv));
    }

    @Test
    public void feedRowsAreSavedForTheAnimalAndRetrievedByDate() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C-1", "Cow", "Milking");
        animal(owner, "C-2", "Cow", "Dry");
        HomeActivity home = login(owner);
        click(home, R.id.bt_manage_feeds);
        FeedListActivity list = next(home, FeedListActivity.class);
        RecyclerView animals = list.findViewById(R.id.feed_list);
        // The feed list shows every animal, milking or dry.
        assertEquals(2, animals.getAdapter().getItemCount());
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        animals.measure(0, 0);
        animals.layout(0, 0, 1000, 1000);
        animals.findViewHolderForAdapterPosition(1).itemView.performClick();
        EditAnimalFeedActivity feed = next(list, EditAnimalFeedActivity.class);
        // Position 1 is C-2, and the feed screen is titled with that animal's tag.
        assertEquals("C-2", feed.getSupportActionBar().getTitle().toString());

        LinearLayout rows = EditAnimalFeedFragment.mParentLinearLayout;
        for (int i = 0; i < 3; i++) {
            click(feed, R.id.button_add_row);
        }
        typeIn(rows, 0, R.id.edit_feed_details, "Green fodder");
        typeIn(rows, 0, R.id.edit_feed_per_day, "20");
        typeIn(rows, 0, R.id.edit_feed_cost, "2.5");
        typeIn(rows, 1, R.id.edit_feed_details, "Concentrate");
        typeIn(rows, 1, R.id.edit_feed_per_day, "4");
        typeIn(rows, 1, R.id.edit_feed_cost, "25");
        typeIn(rows, 2, R.id.edit_feed_per_day, "9");
        typeIn(rows, 2, R.id.edit_feed_cost, "9");
        // The total is the sum of quantity × cost over rows: 20 × 2.5 + 4 × 25 + 9 × 9 = 50 + 100
        // + 81 = 231.0. The third row has no details.
        assertEquals("231.0", text(feed, R.id.feed_total));
        rows.getChildAt(2).findViewById(R.id.button_delete).performClick();
        // Deleting the third row takes its 81 off the total, leaving 150.0, so only two rows are
        // saved.
        assertEquals("150.0", text(feed, R.id.feed_total));
        type(feed, R.id.edit_feed_date, "5-3-2024");
        click(feed, R.id.edit_feed_save);
        // The save shows no toast to wait for, so the closing progress dialog marks the end of the
        // request.
        await(() -> ShowProgress.getInstance().mDialog == null);

        click(home, R.id.bt_manage_feeds);
        FeedListActivity list2 = next(home, FeedListActivity.class);
        RecyclerView animals2 = list2.findViewById(R.id.feed_list);
        animals2.measure(0, 0);
        animals2.layout(0, 0, 1000, 1000);
        animals2.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Started through a controller so the test can leave this screen at the end.
        ActivityController<EditAnimalFeedActivity> screen = controller(list2, EditAnimalFeedActivity.class);
        EditAnimalFeedActivity again = screen.get();
        LinearLayout saved = EditAnimalFeedFragment.mParentLinearLayout;
        type(again, R.id.edit_feed_date, "5-3-2024");
        click(again, R.id.button_retrieve_data);
        await(() -> saved.getChildCount() == 2);
        assertEquals("Concentrate", text(saved, 1, R.id.edit_feed_details));
        assertEquals("25", text(saved, 1, R.id.edit_feed_cost));
        assertEquals("150.0", text(again, R.id.feed_total));
        assertEquals("05-03-2024", text(again, R.id.edit_feed_date));

        // Another day has nothing saved.
        type(again, R.id.edit_feed_date, "6-3-2024");
        click(again, R.id.button_retrieve_data);
        awaitToast(string(R.string.no_records_found));
        // A date with nothing saved toasts and empties the rows, so no rows from the earlier date
        // stay on screen.
        assertEquals(0, saved.getChildCount());

        type(again, R.id.edit_feed_date, "5-3-2024");
        // Starts a retrieval of the saved date and leaves the screen while it is still loading,
        // the same check the milk and health screens get further down.
        leaveWhileLoading(screen, R.id.button_retrieve_data);
    }

    @Test
    public void feedSaveNeedsADateAndEachRowsDetailsAndQuantity() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C-1", "Cow", "Milking");
        HomeActivity home = login(owner);
        click(home, R.id.bt_manage_feeds);
        FeedListActivity list = next(home, FeedListActivity.class);
        RecyclerView animals = list.findViewById(R.id.feed_list);
        animals.measure(0, 0);
        animals.layout(0, 0, 1000, 1000);
        animals.findViewHolderForAdapterPosition(0).itemView.performClick();
        EditAnimalFeedActivity feed = next(list, EditAnimalFeedActivity.class);
        LinearLayout rows = EditAnimalFeedFragment.mParentLinearLayout;
        click(feed, R.id.button_add_row);
        typeIn(rows, 0, R.id.edit_feed_details, "Hay");
        click(feed, R.id.edit_feed_save);
        // The date is checked first; the row with details but no quantity is not reported yet.
        assertEquals(string(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        type(feed, R.id.edit_feed_date, "5-3-2024");
        click(feed, R.id.edit_feed_save);
        // Once the date is valid, each row needs a quantity per day; the error sits on that row's
        // field.
        assertEquals("Data Required", ((TextView) rows.getChildAt(0).findViewById(R.id.edit_feed_per_day)).getError());
        // No progress dialog means the incomplete form was never sent.
        assertNull(ShowProgress.getInstance().mDialog);
    }

    @Test
    public void dewormingIsDatedForAllAnimalsWithThePreviousDoseShown() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C-1", "Cow", "Milking");
        animal(owner, "B-1", "Buffalo", "Dry");
        HomeActivity home = login(owner);
        click(home, R.id.bt_manage_health);
        EditAnimalMedicalActivity med = next(home, EditAnimalMedicalActivity.class);
        LinearLayout rows = EditAnimalMedicalFragment.mParentLinearLayout;
        assertEquals("Deworming", text(med, R.id.spn_med_health));
        click(med, R.id.button_retrieve_data);
        // Retrieval needs a medicine name; without one the name field gets an error.
        assertEquals("Required Name", ((TextView) med.findViewById(R.id.autoCompleteTextView)).getError());
        type(med, R.id.autoCompleteTextView, "Albendazole");
        click(med, R.id.button_retrieve_data);
        // Every animal gets a row, whichever species or milk status it has.
        await(() -> rows.getChildCount() == 2);
        assertEquals("C-1", text(rows, 0, R.id.animal_name_med));
        // NA marks an animal with no earlier dose of this medicine.
        assertEquals("NA", text(rows, 1, R.id.prev_medicine_given));
        typeIn(rows, 0, R.id.edit_med_date, daysAgo(10));
        // Select all copies the date of the first row onto the other rows.
        click(med, R.id.btnselectall);
        assertEquals(daysAgo(10), text(rows, 1, R.id.edit_med_date));
        click(med, R.id.edit_medical_save);
        awaitToast(string(R.string.data_saved));

        // The name is now suggested, and each animal shows the date of its last dose.
        click(home, R.id.bt_manage_health);
        EditAnimalMedicalActivity again = next(home, EditAnimalMedicalActivity.class);
        AutoCompleteTextView name = again.findViewById(R.id.autoCompleteTextView);
        // The saved medicine name comes back as the first suggestion of the name field.
        assertEquals("Albendazole", name.getAdapter().getItem(0));
        LinearLayout saved = EditAnimalMedicalFragment.mParentLinearLayout;
        type(again, R.id.autoCompleteTextView, "Albendazole");
        click(again, R.id.button_retrieve_data);
        await(() -> saved.getChildCount() == 2);
        // Ten days back in milliseconds, formatted zero-padded as the screen shows it, for example
        // "05-03-2024".
        String prev = new SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date(
                System.currentTimeMillis() - 10 * 86400000L));
        assertEquals(prev, text(saved, 1, R.id.prev_medicine_given));

        // A dose before the previous one, or in the future, is refused; no date at all is no change.
        click(again, R.id.edit_medical_save);
        // With no dose dates entered there is nothing to save, and the screen says so instead of
        // sending.
        assertEquals(string(R.string.no_changes), ShadowToast.getTextOfLatestToast());
        // Eleven days back is before the last dose, given ten days back, so it falls outside the
        // allowed range.
        typeIn(saved, 0, R.id.edit_med_date, daysAgo(11));
        click(again, R.id.edit_medical_save);
        assertEquals(string(R.string.date_range_error), ShadowToast.getTextOfLatestToast());
        // Tomorrow is refused as a date in the future.
        typeIn(saved, 0, R.id.edit_med_date, daysAgo(-1));
        click(again, R.id.edit_medical_save);
        assertEquals(string(R.string.date_future_error), ShadowToast.getTextOfLatestToast());

        // Switching to vaccination clears the rows and offers the vaccine names (none yet).
        ((TextView) again.findViewById(R.id.spn_med_health)).setText("Vaccination");
        // Changing the type empties the rows and renames the name field's hint.
        assertEquals(0, saved.getChildCount());
        assertEquals("Vaccination Name",
                ((TextInputLayout) again.findViewById(R.id.textFieldMedTreat)).getHint().toString());
    }

    @Test
    public void treatmentIsSavedAndShownInTheHistory() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C-1", "Cow", "Milking");
        animal(owner, "C-7", "Cow", "Milking");
        HomeActivity home = login(owner);
        click(home, R.id.bt_manage_treatment);
        EditAnimalTreatActivity treat = next(home, EditAnimalTreatActivity.class);
        type(treat, R.id.edit_treatement_details, "Mastitis, antibiotics");
        click(treat, R.id.edit_treat_save);
        // Details alone are not enough; no animal has been picked from the drop-down yet.
        assertEquals(string(R.string.valid_name), ShadowToast.getTextOfLatestToast());

        pick(treat.findViewById(R.id.aCTAnimalName), "C-7");
        type(treat, R.id.edit_treatement_by, "Dr. Rao");
        // A date this early is refused with the earliest-date message before the future check is
        // reached.
        type(treat, R.id.edit_treatement_date, "31-12-1989");
        click(treat, R.id.edit_treat_save);
        assertEquals(string(R.string.dot_earliest_error), ShadowToast.getTextOfLatestToast());
        type(treat, R.id.edit_treatement_date, daysAgo(-2));
        click(treat, R.id.edit_treat_save);
        assertEquals(string(R.string.dot_future_error), ShadowToast.getTextOfLatestToast());
        type(treat, R.id.edit_treatement_date, "5-3-2024");
        click(treat, R.id.edit_treat_save);
        awaitToast(string(R.string.data_saved));
        // After a save the details are cleared while the picked animal stays, ready for another
        // entry.
        assertEquals("", text(treat, R.id.edit_treatement_details));
        assertEquals("C-7", text(treat, R.id.aCTAnimalName));

        TextInputLayout history = treat.findViewById(R.id.txt_treated_history);
        // The end icon of the history field asks for the picked animal's treatments.
        history.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        await(() -> text(treat, R.id.treatmenthistory).length() > 0);
        // Each entry reads as date: details (by who treated), with the date zero-padded.
        assertEquals("05-03-2024: Mastitis, antibiotics (by Dr. Rao)", text(treat, R.id.treatmenthistory));
        assertTrue(treat.findViewById(R.id.treatmenthistory).isShown());

        // The other animal has no treatment.
        pick(treat.findViewById(R.id.aCTAnimalName), "C-1");
        history.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        await(() -> text(treat, R.id.treatmenthistory).length() > 0);
        assertEquals("No details found", text(treat, R.id.treatmenthistory));

        // A history that arrives after another animal is picked is not shown for that one.
        pick(treat.findViewById(R.id.aCTAnimalName), "C-7");
        history.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        pick(treat.findViewById(R.id.aCTAnimalName), "C-1");
        await(() -> ShowProgress.getInstance().mDialog == null);
        // Asked again for C-1 after the C-7 reply has come back; C-1 still shows no details, so
        // the late reply did not reach the new animal's history.
        history.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        await(() -> text(treat, R.id.treatmenthistory).length() > 0);
        assertEquals("No details found", text(treat, R.id.treatmenthistory));
    }

    @Test
    public void leavingMilkOrHealthBeforeTheirRecordsArriveIsSafe() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C-1", "Cow", "Milking");
        HomeActivity home = login(owner);
        click(home, R.id.bt_daily_milkentry);
        // Controllers let each screen be left with a retrieval still pending.
        ActivityController<EditAnimalMilkActivity> milk = controller(home, EditAnimalMilkActivity.class);
        type(milk.get(), R.id.edit_milking_date, "5-3-2024");
        leaveWhileLoading(milk, R.id.button_retrieve_data);

        click(home, R.id.bt_manage_health);
        ActivityController<EditAnimalMedicalActivity> med = controller(home, EditAnimalMedicalActivity.class);
        type(med.get(), R.id.autoCompleteTextView, "Albendazole");
        leaveWhileLoading(med, R.id.button_retrieve_data);
    }

    @Test
    public void milkSummaryDailyIndividualAndAnimalWithTotalsAndExport() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "C-1", "Cow", "Milking");
        animal(owner, "B-1", "Buffalo", "Milking");
        HomeActivity home = login(owner);
        // Herd milk of some days and one day's milk per animal, through the milk screens.
        String[][] days = {{"3-3-2024", "Cows", "10", "8"}, {"4-3-2024", "Cows", "12", "9"},
                {"4-3-2024", "Buffaloes", "6", "5"}, {daysAgo(1), "Cows", "7", "7"}};
        for (String[] d : days) {
            click(home, R.id.bt_daily_milkentry);
            EditAnimalMilkActivity milk = next(home, EditAnimalMilkActivity.class);
            ((TextView) milk.findViewById(R.id.spn_animal_type)).setText(d[1]);
            type(milk, R.id.edit_milking_date, d[0]);
            type(milk, R.id.edit_morn_milk_qty, d[2]);
            type(milk, R.id.edit_eve_milk_qty, d[3]);
            click(milk, R.id.edit_milk_save);
            awaitToast(string(R.string.data_saved));
            // Clears the latest toast, so the next save's awaitToast waits for a new toast rather
            // than matching this one.
            ShadowToast.reset();
        }
        click(home, R.id.bt_daily_indvd);
        EditAnimalMilkIndvActivity indv = next(home, EditAnimalMilkIndvActivity.class);
        LinearLayout cows = EditAnimalMilkIndvFragment.mParentLinearLayout;
        // Individual milk on 4 March: C-1 gets 5 + 4 = 9 and B-1 gets 3 in the morning.
        type(indv, R.id.edit_milk_indv_date, "4-3-2024");
        click(indv, R.id.button_retrieve_data);
        await(() -> cows.getChildCount() == 2);
        typeIn(cows, 0, R.id.edit_milk_indv_morn_cost, "5");
        typeIn(cows, 0, R.id.edit_milk_indv_eve_cost, "4");
        typeIn(cows, 1, R.id.edit_milk_indv_morn_cost, "3");
        click(indv, R.id.edit_milk_indv_save);
        awaitToast(string(R.string.data_saved));

        click(home, R.id.bt_milkprod_summary);
        MilkProdSummaryActivity sum = next(home, MilkProdSummaryActivity.class);
        LinearLayout rows = MilkProdSummaryFragment.mParentLinearLayout;
        // Total merges cows and buffaloes. The entry dated yesterday falls outside 1 to 10 March,
        // so there are two rows.
        pick(sum.findViewById(R.id.milk_summary_animal_type), "Total");
        type(sum, R.id.milk_prod_from_date, "1-3-2024");
        type(sum, R.id.milk_prod_to_date, "10-3-2024");
        click(sum, R.id.button_milk_prod_retrieve_data);
        await(() -> rows.getChildCount() == 2);
        // Herd rows: the animals are the in-milk counts the form carried (1 cow, 1 buffalo).
        assertEquals("03-03-2024", text(rows, 0, R.id.milk_prod_date));
        // 3 March has only cows: 10 + 8 = 18.00.
        assertEquals("18.00", text(rows, 0, R.id.milk_prod_total));
        // 4 March adds cows 12 + 9 = 21 and buffaloes 6 + 5 = 11, giving 32.00. Its 2 animals are
        // the in-milk counts the forms carried, so 32 ÷ 2 = 16.00 per animal.
        assertEquals("32.00", text(rows, 1, R.id.milk_prod_total));
        assertEquals("2", text(rows, 1, R.id.milk_prod_animals));
        assertEquals("16.00", text(rows, 1, R.id.milk_prod_average_per_animal));
        // The period total is 18 + 32 = 50.00, and the milked count adds 1 + 2 = 3, giving 50.00 ÷
        // 3 = 16.67.
        assertEquals("50.00", text(sum, R.id.milk_prod_summary_total));
        assertEquals("3", text(sum, R.id.milk_prod_summary_milked_total));
        assertEquals("16.67", text(sum, R.id.average_milk_per_day));

        click(sum, R.id.milk_prod_sum_export);
        // Export writes the shown rows to a CSV under the app's files directory, with CRLF line
        // ends and a trailing comma after each row.
        File csv = new File(sum.getFilesDir(), "Folder/milkprodsummary.csv");
        assertEquals("Date, Milk produced(ltr),No of Animals,Avg ltr/head\r\n"
                        + "03-03-2024,18.00,1,18.00,\r\n04-03-2024,32.00,2,16.00,\r\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        // The file is shared through a chooser whose text gives the period as typed, not padded,
        // and whose stream is served by the app's file provider.
        Intent chooser = shadowOf(sum).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("For period - 1-3-2024 to 10-3-2024", share.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralrizo.truvet.truvetdmsnew.fileprovider", files.get(0).getAuthority());

        // Individual: the cows' own milk that day.
        click(sum, R.id.radioButtonIndiv);
        pick(sum.findViewById(R.id.milk_summary_animal_type), "Cows");
        click(sum, R.id.button_milk_prod_retrieve_data);
        await(() -> rows.getChildCount() == 1);
        assertEquals("9.00", text(rows, 0, R.id.milk_prod_total));
        assertEquals("1", text(rows, 0, R.id.milk_prod_animals));

        // Animal: one buffalo's morning, evening and day total.
        click(sum, R.id.radioButtonAnimal);
        // Animal mode relabels the columns and clears the rows left from the previous mode.
        assertEquals(string(R.string.morning_milk_qty), text(sum, R.id.milkheader1));
        assertEquals(0, rows.getChildCount());
        pick(sum.findViewById(R.id.milk_summary_animal_type), "B-1");
        click(sum, R.id.button_milk_prod_retrieve_data);
        await(() -> rows.getChildCount() == 1);
        // B-1 had 3 in the morning and nothing in the evening, so the day total and the daily
        // average are both 3.00 for the one day.
        assertEquals("3.00", text(rows, 0, R.id.milk_prod_total));
        assertEquals("0.00", text(rows, 0, R.id.milk_prod_animals));
        assertEquals("3.00", text(sum, R.id.average_milk_per_day));

        // Quick summary of the cows' herd milk: the last 7 days.
        click(sum, R.id.radioButtonDaily);
        pick(sum.findViewById(R.id.milk_summary_animal_type), "Cows");
        // The quick summary clears the from date and covers the last 7 days, so only yesterday's
        // cow entry of 7 + 7 = 14.00 falls inside it.
        click(sum, R.id.chkbox_quick_milk_prod);
        assertEquals("", text(sum, R.id.milk_prod_from_date));
        click(sum, R.id.button_milk_prod_retrieve_data);
        await(() -> rows.getChildCount() == 1);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date(
                System.currentTimeMillis() - 86400000L)), text(rows, 0, R.id.milk_prod_date));
        assertEquals("14.00", text(sum, R.id.milk_prod_summary_total));
    }

    @Test
    public void milkSummaryLeftBeforeItsReply() {
        // Opens the summary screen directly after login instead of through the home screen.
        SummaryTest.loginAndSettle(paidAccount("OWNER"));
        ActivityController<MilkProdSummaryActivity> sum = Robolectric.buildActivity(MilkProdSummaryActivity.class).setup();
        pick(sum.get().findViewById(R.id.milk_summary_animal_type), "Cows");
        click(sum.get(), R.id.chkbox_quick_milk_prod);
        click(sum.get(), R.id.button_milk_prod_retrieve_data);
        // Leaves the screen while the quick-summary reply is still pending.
        leave(sum);
    }

    @Test
    public void milkSummaryNeedsAPickedValueAndAPeriodOfAtMost31Days() {
        HomeActivity home = login(paidAccount("OWNER"));
        click(home, R.id.bt_milkprod_summary);
        MilkProdSummaryActivity sum = next(home, MilkProdSummaryActivity.class);
        // Typed text that was not picked from the drop-down is refused before the dates are
        // checked.
        type(sum, R.id.milk_summary_animal_type, "Cows");
        click(sum, R.id.button_milk_prod_retrieve_data);
        assertEquals("Please select a valid value from the drop down", ShadowToast.getTextOfLatestToast());
        pick(sum.findViewById(R.id.milk_summary_animal_type), "Cows");
        click(sum, R.id.button_milk_prod_retrieve_data);
        assertEquals("Both From Date and To Date are required", ShadowToast.getTextOfLatestToast());
        type(sum, R.id.milk_prod_from_date, "5-3-2024");
        type(sum, R.id.milk_prod_to_date, "1-3-2024");
        click(sum, R.id.button_milk_prod_retrieve_data);
        // A from date after the to date is refused.
        assertEquals("From Date should be before To Date", ShadowToast.getTextOfLatestToast());
        type(sum, R.id.milk_prod_from_date, "1-1-2024");
        click(sum, R.id.button_milk_prod_retrieve_data);
        // 1 January to 5 March spans more than 31 days.
        assertEquals("Date range cannot be more than 31 days", ShadowToast.getTextOfLatestToast());
        click(sum, R.id.milk_prod_sum_export);
        // With no rows retrieved, export writes nothing and only toasts.
        assertEquals("Nothing to Export", ShadowToast.getTextOfLatestToast());
    }
}
