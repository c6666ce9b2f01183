/*
 * Robolectric tests that drive the app's herd screens against an in-process server whose store the
 * test also reads and writes. Test animals go straight into server.store, then the test logs in
 * and clicks through the chain home, dashboard, list, detail, edit, reading text views, intent
 * extras, toasts and dialogs. Each helper hands the next one the activity it reached, so dashboard
 * feeds list and list feeds open. Saves finish asynchronously, so results are checked by awaiting
 * a condition on the store or on the DummyContent cache. Every read or write of store objects
 * holds server.store's monitor.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import farmserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Function;

/** The herd: dashboard, animal lists, details with histories, add, edit, remove and search by tag. */
@RunWith(RobolectricTestRunner.class)
public class HerdTest extends AppTest {

    /** An animal put straight into the farm's herd in the server's store (test data). */
    static Store.Animal animal(Store.Account owner, String tag, String type, String sex, int daysOld, String calved) {
        // Fills in the fields the three-argument overload leaves, under the store's lock so the
        // server side never sees a half-set animal. Breed is Gir for "Cow" and Murrah for any
        // other type. An empty calved string leaves the animal with no calving date, as the heifer
        // and calf examples use.
        Store.Animal a = animal(owner, tag, type);
        synchronized (server.store) {
            a.breed = type.equals("Cow") ? "Gir" : "Murrah";
            a.sex = sex;
            a.dob = ago(daysOld);
            a.calveDate = calved;
        }
        return a;
    }

    /**
     * Scans the farm's herd for an exact, case-sensitive tag match. Null means not found, which
     * the await conditions below treat as not yet saved. The removal test reads the deleted flag
     * through this method, so it relies on removed animals still being returned here.
     */
    static Store.Animal stored(Store.Account owner, String tag) {
        synchronized (server.store) {
            for (Store.Animal a : server.store.herd(farmOf(owner).id)) {
                if (a.tag.equals(tag)) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not on the screen.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ManageAnimals dashboard(HomeActivity home) {
        home.findViewById(R.id.bt_manage_animals).performClick();
        return next(home, ManageAnimals.class);
    }

    static AnimalListActivity list(ManageAnimals manage, int button) {
        manage.findViewById(button).performClick();
        return next(manage, AnimalListActivity.class);
    }

    /** Lays a list out on a phone-sized area, so that its rows exist to be tapped. */
    static void layout(View list) {
        // A RecyclerView creates child rows only during layout, so without exact 1080 by 1920
        // measuring getChildCount stays 0 and open finds nothing. Rows below that height are never
        // created, so only tags in the first screenful can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    static RecyclerView rows(AnimalListActivity list) {
        RecyclerView rv = list.findViewById(R.id.animal_list);
        layout(rv);
        return rv;
    }

    /** Taps the list row showing the tag and returns the detail screen. */
    static AnimalDetailActivity open(AnimalListActivity list, String tag) {
        // Matches the row's name view exactly. It fails with an AssertionError, not null, so a
        // missing row stops the test at this point.
        RecyclerView rv = rows(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.animal_list_name)).getText().toString().equals(tag)) {
                row.performClick();
                return next(list, AnimalDetailActivity.class);
            }
        }
        throw new AssertionError(tag + " is not in the list");
    }

    /**
     * Back on the herd dashboard after a save: EditAnimalActivity goes there by navigateUpTo, which
     * recreates it (standard launch mode); Robolectric does not run navigateUpTo, so it is built here.
     */
    static ManageAnimals up(EditAnimalActivity edit) {
        // Builds a fresh dashboard, so its counts reflect whatever the store and cache hold at
        // that moment.
        return Robolectric.buildActivity(ManageAnimals.class).setup().get();
    }

    static void save(EditAnimalActivity edit) {
        edit.findViewById(R.id.edit_animaldetail_save).performClick();
    }

    @Test
    public void dashboardCountsActiveAnimalsPerCategoryAndSpecies() {
        // Worked categories, using the boundaries in categoryFollowsSexAndAgeAtTheBoundaries:
        // females of 400 days fall in 301 to 600, so H1 and H2 are heifers; a male of 30 days is a
        // bull calf; a female of 1000 days is adult. That gives 4 active animals: Heifer 2 (one
        // cow, one buffalo), Bull Calves 1, Adult 1 and Calves 0.
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "H1", "Cow", "Female", 400, "");
        animal(owner, "H2", "Buffalo", "Female", 400, "");
        animal(owner, "B1", "Cow", "Male", 30, "");
        animal(owner, "A1", "Cow", "Female", 1000, ago(200));

        ManageAnimals manage = dashboard(login(owner));

        assertEquals("Total Active Animals : 4", text(manage, R.id.text_total_animals));
        assertEquals("Total : 2\nCows : 1\nBuffaloes : 1\n", text(manage, R.id.button_heifer));
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n", text(manage, R.id.button_bull_calves));
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n", text(manage, R.id.button_adult));
        assertEquals("Total : 0\nCows : 0\nBuffaloes : 0\n", text(manage, R.id.button_calves));
        // With no removed animals, the removed section stays hidden.
        assertEquals(View.GONE, manage.findViewById(R.id.ll_removed_animals).getVisibility());
        // This class's helper never sets a category, so this checks that the server stored the one
        // derived from sex and age.
        assertEquals("Heifer", stored(owner, "H2").category);
    }

    @Test
    public void animalListShowsTheCategoryAndOpensDetails() {
        // H3 is flagged deleted and A1 is adult, so the Heifer list must hold exactly H1 and H2,
        // the buffalo of 350 days counting as a heifer.
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "H1", "Cow", "Female", 400, "");
        animal(owner, "H2", "Buffalo", "Female", 350, "");
        animal(owner, "H3", "Cow", "Female", 400, "").deleted = "Y";
        animal(owner, "A1", "Cow", "Female", 1000, ago(200));

        AnimalListActivity list = list(dashboard(login(owner)), R.id.button_heifer);

        assertEquals("Heifer", list.getSupportActionBar().getTitle());
        assertEquals(2, rows(list).getAdapter().getItemCount());
        AnimalDetailActivity detail = open(list, "H2");
        // The detail intent carries the server id as a string, together with the list's category
        // as filterby.
        assertEquals("" + stored(owner, "H2").id, detail.getIntent().getStringExtra("item_id"));
        assertEquals("Heifer", detail.getIntent().getStringExtra("filterby"));
        assertEquals("H2", detail.getSupportActionBar().getTitle());
    }

    @Test
    public void detailsShowEveryFieldAndTheFourHistories() {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal a = animal(owner, "A1", "Cow", "Female", 1000, ago(200));
        a.milkStatus = "Milking";
        a.lactation = "2";
        a.sire = "S7";
        a.dam = "D3";
        a.remarks = "Calm";

        AnimalDetailActivity detail = open(list(dashboard(login(owner)), R.id.button_adult), "A1");

        assertEquals("A1", text(detail, R.id.animalname));
        assertEquals("Cow", text(detail, R.id.type));
        assertEquals("Gir", text(detail, R.id.breed));
        assertEquals(ago(1000), text(detail, R.id.dob));
        // 1000 days lies between 730 and 1095, so the age text must begin with two whole years.
        assertTrue(text(detail, R.id.age_detail).startsWith("2 Years "));
        assertEquals("Adult", text(detail, R.id.category));
        assertEquals("Milking", text(detail, R.id.milk_status));
        assertEquals(ago(200), text(detail, R.id.calving_date));
        assertEquals("2", text(detail, R.id.lact_num));
        assertEquals("Open", text(detail, R.id.cycle_status));
        assertEquals("S7 D3 Calm", text(detail, R.id.sire_name) + " " + text(detail, R.id.dam_name)
                + " " + text(detail, R.id.remarks));
        assertEquals(View.GONE, detail.findViewById(R.id.animal_removal_reason_layout).getVisibility());

        // Each pair is the TextInputLayout whose end icon loads a history and the text view that
        // then shows it. The pairs line up index by index with the type names below.
        int[][] sections = {{R.id.txt_medical_history, R.id.medicalhistory}, {R.id.txt_breeding_history, R.id.breedinghistory},
                {R.id.txt_feed_history, R.id.feeddetails}, {R.id.txt_milking_details, R.id.milking_details}};
        String[] types = {"MEDICAL", "BREEDING", "FEED", "MILKING"};
        for (int i = 0; i < 4; i++) {
            TextInputLayout section = detail.findViewById(sections[i][0]);
            section.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
            int shown = sections[i][1];
            // The history loads in the background, so the test waits for text to appear before
            // comparing.
            await(() -> !text(detail, shown).isEmpty());
            assertEquals(types[i], expectedHistory(types[i], a), text(detail, shown));
            assertEquals(View.VISIBLE, detail.findViewById(shown).getVisibility());
        }
    }

    /** What the part keeping that history has for the animal, as the detail screen joins it. */
    static String expectedHistory(String type, Store.Animal a) {
        // server.histories maps a type name to the function that builds that history's rows; with
        // no function the result is an empty array.
        Function<Store.Animal, JsonArray> part = server.histories.get(type);
        StringBuilder s = new StringBuilder();
        synchronized (server.store) {
            JsonArray rows = part == null ? new JsonArray() : part.apply(a);
            for (int i = 0; i < rows.size(); i++) {
                // Joins the first column of each row, putting a dashed separator line between
                // rows. For example, rows "a" and "b" give "a", a newline, the dashes, a newline,
                // "b". No rows gives "No details found".
                s.append(i == 0 ? "" : "\n-----------------------------\n").append(rows.get(i).getAsJsonArray().get(0).getAsString());
            }
        }
        return s.length() == 0 ? "No details found" : s.toString();
    }

    @Test
    public void addAnimalFromTheListReachesServerCacheAndCounts() {
        Store.Account owner = paidAccount("OWNER");
        // Opened from the Growing Heifer list, the form reads "Add Animal" and hides the remove
        // checkbox.
        AnimalListActivity list = list(dashboard(login(owner)), R.id.button_growing_heifer);
        list.findViewById(R.id.button_add_animal).performClick();
        EditAnimalActivity add = next(list, EditAnimalActivity.class);
        assertEquals("Add Animal", add.getSupportActionBar().getTitle());
        assertEquals(View.GONE, add.findViewById(R.id.chkbox_del_animal).getVisibility());

        type(add, R.id.edit_animal_name, "GH7");
        type(add, R.id.edit_animal_type, "Buffalo");
        type(add, R.id.edit_animal_breed, "Murrah");
        type(add, R.id.edit_dob, ago(200));
        type(add, R.id.edit_animal_sex, "Female");
        type(add, R.id.edit_animal_sire_name, "S1");
        save(add);
        await(() -> stored(owner, "GH7") != null);

        Store.Animal a = stored(owner, "GH7");
        // A female of 200 days falls in 91 to 300, so Growing Heifer is expected, and a new animal
        // is stored with deleted "N".
        assertEquals("Growing Heifer Buffalo Murrah S1 N", a.category + " " + a.type + " " + a.breed + " " + a.sire + " " + a.deleted);
        await(() -> DummyContent.ITEM_MAP.containsKey("" + a.id));
        assertEquals("Growing Heifer", DummyContent.ITEM_MAP.get("" + a.id).animal_category);
        // The herd was empty, so the cache must hold the new animal and nothing else.
        assertEquals(1, DummyContent.ITEMS.size());
        assertEquals(add.getString(R.string.data_saved), ShadowToast.getTextOfLatestToast());
        ManageAnimals manage = up(add);
        assertEquals("Total : 1\nCows : 0\nBuffaloes : 1\n", text(manage, R.id.button_growing_heifer));
    }

    @Test
    public void editFromDetailsUpdatesServerCacheAndDetails() {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal a = animal(owner, "H1", "Cow", "Female", 400, "");
        animal(owner, "H2", "Cow", "Female", 400, "");
        AnimalDetailActivity detail = open(list(dashboard(login(owner)), R.id.button_heifer), "H1");
        detail.findViewById(R.id.edit_animal_edit).performClick();
        EditAnimalActivity edit = next(detail, EditAnimalActivity.class);
        assertEquals("Edit Animal", edit.getSupportActionBar().getTitle());
        assertEquals("H1", text(edit, R.id.edit_animal_name));

        type(edit, R.id.edit_animal_breed, "Sahiwal");
        type(edit, R.id.edit_animal_remarks, "Good yielder");
        save(edit);
        await(() -> "Good yielder".equals(stored(owner, "H1").remarks));

        // Reads the object the helper returned, so this passes only if the save changed that same
        // stored object rather than replacing it.
        assertEquals("Sahiwal Heifer", a.breed + " " + a.category);
        await(() -> "Good yielder".equals(DummyContent.ITEM_MAP.get("" + a.id).animal_remarks));
        // Two items means the edit updated H1 in the cache and added no copy of it.
        assertEquals(2, DummyContent.ITEMS.size());
        ManageAnimals manage = up(edit);
        AnimalDetailActivity again = open(list(manage, R.id.button_heifer), "H1");
        assertEquals("Sahiwal", text(again, R.id.breed));
        assertEquals("Good yielder", text(again, R.id.remarks));
    }

    @Test
    public void managerRemovesWithAReasonIntoTheRemovedList() {
        // The manager role runs the same removal path that owners use.
        Store.Account manager = paidAccount("MANAGER");
        Store.Animal a = animal(manager, "H1", "Cow", "Female", 400, "");
        HomeActivity home = login(manager);
        AnimalDetailActivity detail = open(list(dashboard(home), R.id.button_heifer), "H1");
        detail.findViewById(R.id.edit_animal_edit).performClick();
        EditAnimalActivity edit = next(detail, EditAnimalActivity.class);

        edit.findViewById(R.id.chkbox_del_animal).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.txt_reason_removal_layout).getVisibility());
        // Saving with the box ticked and no reason sets an error on the reason field; the second
        // save, after a reason is typed, is the one sent.
        save(edit);
        assertEquals("Enter Reason for Removal", ((TextView) edit.findViewById(R.id.edit_delete_reason)).getError().toString());
        type(edit, R.id.edit_delete_reason, "Sold");
        save(edit);
        await(() -> "Y".equals(stored(manager, "H1").deleted));

        assertEquals("Sold", a.deletedReason);
        ManageAnimals manage = up(edit);
        assertEquals("Total Active Animals : 0", text(manage, R.id.text_total_animals));
        assertEquals(View.VISIBLE, manage.findViewById(R.id.ll_removed_animals).getVisibility());
        AnimalDetailActivity removed = open(list(manage, R.id.removed_animals), "H1");
        assertEquals("H1(Removed)", removed.getSupportActionBar().getTitle());
        assertEquals("Sold", text(removed, R.id.animal_removal_reason));
        // A removed animal's detail shows its reason and keeps Edit disabled.
        assertFalse(removed.findViewById(R.id.edit_animal_edit).isEnabled());
        // Going through home again builds a new dashboard: the heifer moves from Heifer to the
        // removed count.
        ManageAnimals refreshed = dashboard(home);
        assertEquals("Total : 0\nCows : 0\nBuffaloes : 0\n", text(refreshed, R.id.button_heifer));
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n", text(refreshed, R.id.removed_animals));
    }

    @Test
    public void homeSearchFindsAnAnimalByTag() {
        Store.Account owner = paidAccount("OWNER");
        Store.Animal a = animal(owner, "Lakshmi", "Cow", "Female", 1000, "");
        animal(owner, "Ganga", "Cow", "Female", 1000, "");
        HomeActivity home = login(owner);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView();

        // A submitted query that matches a tag apart from letter case opens that animal's details,
        // with filterby "SEARCHMENU".
        search.setQuery("lakshmi", true);
        AnimalDetailActivity detail = next(home, AnimalDetailActivity.class);
        assertEquals("Lakshmi", text(detail, R.id.animalname));
        assertEquals("" + a.id, detail.getIntent().getStringExtra("item_id"));
        assertEquals("SEARCHMENU", detail.getIntent().getStringExtra("filterby"));

        // A partial tag is refused with a toast, and no activity is queued.
        search.setQuery("Laksh", true);
        assertEquals(home.getString(R.string.valid_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).peekNextStartedActivity());

        AutoCompleteTextView field = search.findViewById(R.id.search_src_text);
        // Expanding the view lets the typed "Gan" filter the suggestions to one entry. The popup
        // list is laid out so that row 0 exists before it is clicked.
        search.setIconified(false);
        field.setText("Gan");
        await(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        ListPopupWindow suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        layout(suggestions.getListView());
        suggestions.performItemClick(0);
        AnimalDetailActivity picked = next(home, AnimalDetailActivity.class);
        assertEquals("Ganga", text(picked, R.id.animalname));
    }

    /** The add form's checks stop a bad animal before anything is sent. */
    @Test
    public void addFormRefusesMissingAndOutOfRangeValues() {
        Store.Account owner = paidAccount("OWNER");
        login(owner);
        String old = ago(1500);
        // Each row holds name, date of birth, calving date, lactation number and the expected
        // message. Dates use day-month-year, as in "31-12-1989", and ago(-2) is two days in the
        // future.
        String[][] cases = {
                // name, dob, calving date, lactation, expected error or toast
                {"", old, "", "", "Required"},
                {"X1", ago(-2), "", "", "dob_in_future_err"},
                {"X1", "31-12-1989", "", "", "yob_in_past_err"},
                {"X1", "31-02-2020", "", "", "invalid_date"},
                {"X1", old, ago(100), "", "Required"},
                {"X1", old, ago(100), "0", "Enter Valid Lactation Number"},
                {"X1", old, "", "1", "Required"},
                {"X1", old, ago(-3), "1", "doc_in_future_err"},
                {"X1", old, ago(1000), "1", "doc_six_hundred"},
        };
        for (String[] c : cases) {
            // A fresh form is built for each case, so no error or typed text carries over from the
            // one before.
            EditAnimalActivity add = Robolectric.buildActivity(EditAnimalActivity.class,
                    new Intent().putExtra("filterby", "Adult")).setup().get();
            type(add, R.id.edit_animal_name, c[0]);
            type(add, R.id.edit_animal_type, "Cow");
            type(add, R.id.edit_animal_breed, "Gir");
            type(add, R.id.edit_dob, c[1]);
            type(add, R.id.edit_animal_sex, "Female");
            type(add, R.id.edit_calving_date, c[2]);
            type(add, R.id.edit_lact_num, c[3]);
            // Clears earlier toasts so that only this save's message is read.
            ShadowToast.reset();
            save(add);
            String shown = ShadowToast.getTextOfLatestToast();
            // A field error takes priority over the toast; when several fields have errors, the
            // last of name, calving date and lactation in that order wins.
            for (int id : new int[]{R.id.edit_animal_name, R.id.edit_calving_date, R.id.edit_lact_num}) {
                CharSequence error = ((TextView) add.findViewById(id)).getError();
                shown = error != null ? error.toString() : shown;
            }
            // Keys containing an underscore are string resource names looked up at run time; any
            // other key is compared as literal text. The check uses startsWith so the shown
            // message only has to begin with the expected text.
            String expected = c[4].contains("_") ? add.getString(add.getResources().getIdentifier(c[4], "string", add.getPackageName())) : c[4];
            assertNotNull(c[4], shown);
            assertTrue(c[4] + ": " + shown, shown.startsWith(expected));
            // The herd must still be empty a moment after the refused save.
            assertEquals(c[4], 0, sleepThenHerdSize(owner));
        }
    }

    /** The server refuses a second animal with a tag already in the herd; the app shows why and adds nothing. */
    @Test
    public void addWithATagAlreadyInTheHerdIsRefused() {
        Store.Account owner = paidAccount("OWNER");
        animal(owner, "H1", "Cow", "Female", 400, "");
        AnimalListActivity list = list(dashboard(login(owner)), R.id.button_heifer);
        list.findViewById(R.id.button_add_animal).performClick();
        EditAnimalActivity add = next(list, EditAnimalActivity.class);
        // "h1" differs from the stored "H1" only in case, yet the server refuses it and the toast
        // repeats the tag as typed.
        type(add, R.id.edit_animal_name, "h1");
        type(add, R.id.edit_animal_type, "Cow");
        type(add, R.id.edit_animal_breed, "Gir");
        type(add, R.id.edit_dob, ago(500));
        type(add, R.id.edit_animal_sex, "Female");
        ShadowToast.reset();
        save(add);

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An animal with the tag h1 is already in the herd", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sleepThenHerdSize(owner));
        assertEquals(1, DummyContent.ITEMS.size());
    }

    /**
     * Sleeps a fixed 100 ms so a send already in flight has time to land before counting. This
     * cannot show that nothing arrives later. On interrupt the thread's flag is set again rather
     * than lost.
     */
    static int sleepThenHerdSize(Store.Account owner) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (server.store) {
            return server.store.herd(farmOf(owner).id).size();
        }
    }

    /** The app and the server put an added animal in the same category, by sex and age in days. */
    @Test
    public void categoryFollowsSexAndAgeAtTheBoundaries() {
        Store.Account owner = paidAccount("OWNER");
        login(owner);
        // Boundaries in days: a female is a Calf up to 90, a Growing Heifer from 91 to 300, a
        // Heifer from 301 to 600 and an Adult from 601; a male is a Bull Calf up to 60 and a Bull
        // from 61. Each case sits on one side of a boundary.
        Object[][] cases = {{"Female", 90, "Calf"}, {"Female", 91, "Growing Heifer"}, {"Female", 300, "Growing Heifer"},
                {"Female", 301, "Heifer"}, {"Female", 600, "Heifer"}, {"Female", 601, "Adult"},
                {"Male", 60, "Bull Calf"}, {"Male", 61, "Bull"}};
        for (Object[] c : cases) {
            // The tag joins age and sex, such as "T90Female", so each case adds a distinct animal.
            String tag = "T" + c[1] + c[0];
            EditAnimalActivity add = Robolectric.buildActivity(EditAnimalActivity.class,
                    new Intent().putExtra("filterby", "Adult")).setup().get();
            type(add, R.id.edit_animal_name, tag);
            type(add, R.id.edit_animal_type, "Cow");
            type(add, R.id.edit_animal_breed, "Gir");
            type(add, R.id.edit_dob, ago((Integer) c[1]));
            type(add, R.id.edit_animal_sex, (String) c[0]);
            save(add);
            // Waits until the store and the cache both have the animal, so both can be compared
            // with the expected category.
            await(() -> stored(owner, tag) != null && DummyContent.ITEM_MAP.containsKey("" + stored(owner, tag).id));
            assertEquals(tag, c[2], stored(owner, tag).category);
            assertEquals(tag, c[2], DummyContent.ITEM_MAP.get("" + stored(owner, tag).id).animal_category);
        }
    }

    /** With an empty wallet, Edit and Save show the locked-features popup and open or send nothing. */
    @Test
    public void emptyWalletLocksEditAndSave() {
        Store.Account owner = paidAccount("OWNER");
        synchronized (server.store) {
            // The wallet is emptied under the lock and before login, so the app sees a zero
            // balance from the start.
            owner.wallet = 0;
        }
        animal(owner, "H1", "Cow", "Female", 400, "");
        AnimalListActivity list = list(dashboard(login(owner)), R.id.button_heifer);
        AnimalDetailActivity detail = open(list, "H1");

        // Clicking Edit disables the button and shows the popup instead of opening the form.
        detail.findViewById(R.id.edit_animal_edit).performClick();
        assertFalse(detail.findViewById(R.id.edit_animal_edit).isEnabled());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNull(shadowOf(detail).peekNextStartedActivity());
        popup.dismiss();

        // The add form still opens, but Save is disabled, shows the popup and sends nothing, so
        // the herd stays at its single animal.
        list.findViewById(R.id.button_add_animal).performClick();
        EditAnimalActivity add = next(list, EditAnimalActivity.class);
        type(add, R.id.edit_animal_name, "H9");
        type(add, R.id.edit_animal_type, "Cow");
        type(add, R.id.edit_animal_breed, "Gir");
        type(add, R.id.edit_dob, ago(400));
        type(add, R.id.edit_animal_sex, "Female");
        save(add);
        assertFalse(add.findViewById(R.id.edit_animaldetail_save).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, sleepThenHerdSize(owner));
    }
}
