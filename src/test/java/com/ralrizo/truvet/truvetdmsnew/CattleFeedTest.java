/*
 * Robolectric tests of the cattle feed screens: the nutritive value editor with its roughage and
 * concentrate tabs, own mixes, the hub's standard feed tables and the feed formulation editor.
 * Each test logs in a paid owner, steps through the screens with the static helpers at the bottom,
 * and checks both the shown values and, through serverFeed, what the server lists for the farm.
 * view, loaded and tab wait until the pager has made a fragment's view and the progress dialog is
 * gone. pick and choose stand in for taps on suggestion lists and the mix dialog, and ok hands an
 * own mix's result back to the screen that opened it. formulation puts a saved formulation
 * straight into the server through reflection.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.ralrizo.truvet.truvetdmsnew.dummy.FeedFormulationList;
import com.ralrizo.truvet.truvetdmsnew.dummy.FormulationDetailList;

import farmserver.FarmServer;
import farmserver.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Cattle feed: nutritive values, own mixes, the standard feed tables and feed formulation. */
@RunWith(RobolectricTestRunner.class)
public class CattleFeedTest extends AppTest {
    /** The nutrient inputs (on DM), in the order of the feed list rows after the DM. */
    static final int[] NUTRIENTS = {R.id.cp_1_txt, R.id.ee_1_txt, R.id.cf_1_txt, R.id.ndf_1_txt, R.id.adf_1_txt,
            R.id.ta_1_txt, R.id.tdn_1_txt, R.id.rdp_1_txt, R.id.udp_1_txt};

    /**
     * Berseem is a standard feed: 18.50 crude protein on DM at 16 DM gives 18.50 × 0.16 = 2.96 as
     * fed.
     */
    @Test
    public void nutritiveValuesOfStandardAndOwnFeeds() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        HomeActivity home = login(owner);
        home.findViewById(R.id.bt_nutritive_values).performClick();
        EditNutritiveValues editor = next(home, EditNutritiveValues.class);
        View rough = loaded(editor, EditRoughFragment.class);

        pick(rough, R.id.edit_feed_name_rough, "Berseem");
        assertEquals("16.00", text(rough, R.id.dm_2_txt));
        assertEquals("18.50", text(rough, R.id.cp_1_txt));
        assertEquals("2.96", text(rough, R.id.cp_2_txt));
        // Standard feeds show their values read-only and cannot be saved.
        assertFalse(rough.findViewById(R.id.cp_1_txt).isEnabled());
        assertFalse(rough.findViewById(R.id.btn_nut_rough_save).isEnabled());

        click(rough, R.id.btn_nut_rough_add);
        set(rough, R.id.new_feed_name_rough, "Farm Hay");
        // Farm Hay at 85 DM with 7 protein on DM gives 7 × 0.85 = 5.95 as fed.
        fill(rough, "85", "7", "2", "30", "65", "38", "8", "55", "5", "2");
        assertEquals("5.95", text(rough, R.id.cp_2_txt));
        save(rough, R.id.btn_nut_rough_save);
        // The listed row holds the type, the DM, the nine nutrients in NUTRIENTS order, and a last
        // "0" flag for a feed that is not an own mix.
        assertEquals("[\"Roughage\",\"85\",\"7\",\"2\",\"30\",\"65\",\"38\",\"8\",\"55\",\"5\",\"2\",\"0\"]",
                values(serverFeed(owner, "Farm Hay")));
        // After a save the screen returns to the feed name picker.
        assertTrue(rough.findViewById(R.id.edit_feed_name_rough).isShown());

        pick(rough, R.id.edit_feed_name_rough, "Farm Hay");
        assertEquals("7", text(rough, R.id.cp_1_txt));
        // Unlike a standard feed, the farm's own feed opens with editable values.
        assertTrue(rough.findViewById(R.id.cp_1_txt).isEnabled());
        set(rough, R.id.cp_1_txt, "8.5");
        save(rough, R.id.btn_nut_rough_save);
        // Index 5 of the listed row is the protein on DM, here the edited 8.5.
        assertEquals("8.5", serverFeed(owner, "Farm Hay").getString(5));

        pick(rough, R.id.edit_feed_name_rough, "Farm Hay");
        click(rough, R.id.btn_nut_rough_reset);
        assertEquals("", text(rough, R.id.edit_feed_name_rough));
        assertEquals("", text(rough, R.id.cp_1_txt));
        // Reset clears the name and values and makes the fields read-only again.
        assertFalse(rough.findViewById(R.id.cp_1_txt).isEnabled());

        View conc = tab(editor, 1, EditConcFragment.class);
        pick(conc, R.id.edit_feed_name_conc, "Maize Grain");
        assertEquals("90.00", text(conc, R.id.dm_2_txt));
        // Maize Grain at 90 DM shows 8.10 protein as fed, so 9 on DM.
        assertEquals("8.10", text(conc, R.id.cp_2_txt));
        assertEquals("76.50", text(conc, R.id.tdn_2_txt));
    }

    @Test
    public void ownMixIsSavedWithItsPartsAndLoadsAgain() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        CattleFeedHomeActivity hub = hub(login(owner));
        hub.findViewById(R.id.bt_nutritive_value_entry).performClick();
        EditNutritiveValues editor = next(hub, EditNutritiveValues.class);
        loaded(editor, EditRoughFragment.class);
        View conc = tab(editor, 1, EditConcFragment.class);

        click(conc, R.id.btn_nut_conc_add);
        set(conc, R.id.new_feed_name_conc, "Dairy Mix");
        click(conc, R.id.chk_box_own_mix);
        OwnMixActivity mix = ownMix(editor, conc);
        View rows = view(mix, OwnMixFragment.class);
        choose(rows, "Maize Grain", "Soybean Meal");
        // Maize Grain gets 60 kg at cost 20 and Soybean Meal 40 kg at cost 30.
        part(rows, 0, "60", "20");
        part(rows, 1, "40", "30");
        assertEquals("100.00", text(rows, R.id.total_weight_kg));
        // (60 × 20 + 40 × 30) / 100 kg gives 24.00 per kg.
        assertEquals("24.00", text(rows, R.id.total_cost_per_kg));
        assertEquals("60.00", text(row(rows, 0), R.id.conc_percentage));
        // Protein is weighted by weight: 0.6 × 9 + 0.4 × 48 = 24.60 on DM, and at 90 DM that is
        // 22.14 as fed.
        assertEquals("24.60", text(rows, R.id.cp_1_txt));
        assertEquals("22.14", text(rows, R.id.cp_2_txt));
        // OK is pressed with a comma-decimal default locale, and the tab still shows values with a
        // decimal point.
        inCommaLocale(() -> ok(editor, mix));

        assertEquals("90.00", text(conc, R.id.dm_2_txt));
        assertEquals("24.60", text(conc, R.id.cp_1_txt));
        assertTrue(((CheckBox) conc.findViewById(R.id.chk_box_own_mix)).isChecked());
        save(conc, R.id.btn_nut_conc_save);
        // Index 14 of the listed row is the own-mix flag, "1" for this mix.
        assertEquals("1", serverFeed(owner, "Dairy Mix").getString(14));

        hub.findViewById(R.id.bt_nutritive_value_entry).performClick();
        EditNutritiveValues again = next(hub, EditNutritiveValues.class);
        loaded(again, EditRoughFragment.class);
        View conc2 = tab(again, 1, EditConcFragment.class);
        pick(conc2, R.id.edit_feed_name_conc, "Dairy Mix");
        assertEquals("24.60", text(conc2, R.id.cp_1_txt));
        assertTrue(((CheckBox) conc2.findViewById(R.id.chk_box_own_mix)).isChecked());
        View rows2 = view(ownMix(again, conc2), OwnMixFragment.class);
        // Reopening the saved mix loads both parts with their weights and costs.
        assertEquals(2, parts(rows2).getChildCount());
        assertEquals("Soybean Meal", text(row(rows2, 1), R.id.concentrate_name));
        assertEquals("40", text(row(rows2, 1), R.id.concentrate_weight));
        assertEquals("30", text(row(rows2, 1), R.id.concentrate_cost));
        assertEquals("24.00", text(rows2, R.id.total_cost_per_kg));
        set(row(rows2, 1), R.id.concentrate_cost, "40");
        // A cost of 40 for Soybean Meal gives (60 × 20 + 40 × 40) / 100 = 28.00 per kg.
        assertEquals("28.00", text(rows2, R.id.total_cost_per_kg));
    }

    @Test
    public void standardFeedTablesAtTheHub() {
        CattleFeedHomeActivity hub = hub(login(paidAccount("OWNER")));
        View rough = view(hub, RoughFragment.class);
        set(rough, R.id.feed_name_rough, "berseem");
        // The lookup ignores case: "berseem" finds Berseem, whose DM is shown as 100 on DM and 16
        // as fed.
        assertEquals("100.00", text(rough, R.id.dm_1_txt));
        assertEquals("16.00", text(rough, R.id.dm_2_txt));
        assertEquals("18.50", text(rough, R.id.cp_1_txt));
        assertEquals("2.96", text(rough, R.id.cp_2_txt));
        assertEquals("9.92", text(rough, R.id.tdn_2_txt));
        set(rough, R.id.feed_name_rough, "Bers");
        // A partial name such as "Bers" finds nothing and clears the values.
        assertEquals("", text(rough, R.id.cp_1_txt));

        ((TabLayout) hub.findViewById(R.id.tab_feed_tables)).getTabAt(1).select();
        // Selecting the second tab moves the pager with it.
        assertEquals(1, ((ViewPager) hub.findViewById(R.id.feed_tables_pager)).getCurrentItem());
        View conc = view(hub, ConcFragment.class);
        set(conc, R.id.feed_name_conc, "Soybean Meal");
        assertEquals("48.00", text(conc, R.id.cp_1_txt));
        assertEquals("43.20", text(conc, R.id.cp_2_txt));
        assertEquals("31.20", text(conc, R.id.rdp_1_txt));
    }

    @Test
    public void feedFormulationFromTheHub() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        CattleFeedHomeActivity hub = hub(login(owner));
        hub.findViewById(R.id.bt_feed_formulation).performClick();
        FeedFormulationListActivity list = next(hub, FeedFormulationListActivity.class);
        await(() -> ShowProgress.getInstance().mDialog == null);
        list.findViewById(R.id.edit_feed_formulation_list_add).performClick();
        // The toast count is taken before the editor opens, to show that opening a new formulation
        // shows no toast.
        int toasts = ShadowToast.shownToastCount();
        EditFeedFormulation editor = next(list, EditFeedFormulation.class);
        await(() -> ShowProgress.getInstance().mDialog == null);
        assertEquals(toasts, ShadowToast.shownToastCount());

        View animals = view(editor, FormulaAnimalDetail.class);
        set(animals, R.id.formulation_animal_wt, "450");
        View rough = tab(editor, 1, FormulaRoughage.class);
        choose(rough, "Berseem", "Wheat Straw");
        part(rough, 0, "30", "");
        part(rough, 1, "70", "");
        // 70 of the 100 kg of roughage is Wheat Straw.
        assertEquals("70.00", text(row(rough, 1), R.id.conc_percentage));
        // Weighted by weight, 0.3 × 16 + 0.7 × 90 = 67.80 DM, and 0.3 × 18.5 + 0.7 × 3.5 = 8.00
        // protein on DM, which at 67.80 DM is 5.42 as fed.
        assertEquals("67.80", text(rough, R.id.dm_2_txt));
        assertEquals("8.00", text(rough, R.id.cp_1_txt));
        assertEquals("5.42", text(rough, R.id.cp_2_txt));

        View conc = tab(editor, 2, FormulaConc.class);
        choose(conc, "Maize Grain", "Soybean Meal");
        part(conc, 0, "3", "");
        part(conc, 1, "1", "");
        // 3 kg Maize and 1 kg Soybean Meal give 75 percent Maize, and 0.75 × 9 + 0.25 × 48 = 18.75
        // protein.
        assertEquals("75.00", text(row(conc, 0), R.id.conc_percentage));
        assertEquals("18.75", text(conc, R.id.cp_1_txt));

        ViewPager pager = editor.findViewById(R.id.edit_feed_formulation_pager);
        pager.setCurrentItem(3);
        // Moving the pager to the summary page selects its tab as well.
        assertEquals(3, ((TabLayout) editor.findViewById(R.id.edit_tab_feed_formulation)).getSelectedTabPosition());
        View summary = view(editor, FormulaSummary.class);
        click(summary, R.id.btn_nut_conc_add);
        set(summary, R.id.new_feed_name_conc, "Calf Starter");
        fill(summary, "90", "22", "4", "6", "20", "8", "7", "78", "14", "8");
        // Calf Starter at 90 DM with 22 protein on DM gives 19.80 as fed.
        assertEquals("19.80", text(summary, R.id.cp_2_txt));
        save(summary, R.id.btn_nut_conc_save);
        assertEquals("Concentrate", serverFeed(owner, "Calf Starter").getString(3));
        View roughAgain = tab(editor, 1, FormulaRoughage.class);
        // Saving a feed from the summary keeps the roughage parts already chosen, along with their
        // result.
        assertEquals(2, parts(roughAgain).getChildCount());
        assertEquals("5.42", text(roughAgain, R.id.cp_2_txt));

        pager.setCurrentItem(3);
        click(summary, R.id.btn_nut_conc_add);
        click(summary, R.id.chk_box_own_mix);
        OwnMixActivity mix = ownMix(editor, summary);
        choose(view(mix, OwnMixFragment.class), "Maize Grain");
        part(view(mix, OwnMixFragment.class), 0, "1", "20");
        inCommaLocale(() -> ok(editor, mix));
        // A mix of Maize Grain alone takes its DM of 90.
        assertEquals("90.00", text(summary, R.id.dm_2_txt));

        // Up is navigateUpTo(the list), which started the editor: Android returns to it (Robolectric
        // keeps no task to return through, so only the call is seen here).
        assertTrue(shadowOf(editor).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }

    @Test
    public void aSavedFormulationOpensInTheEditor() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        CattleFeedHomeActivity hub = hub(login(owner));
        // Index 0 of the listed row is the feed's id, which the stored part references, with
        // weight 3 and cost 20.
        int id = formulation(owner, serverFeed(owner, "Maize Grain").getString(0), "3", "20");
        // The app's formulation list is emptied and seeded with the stored formulation's id, so
        // its row is the first child.
        FeedFormulationList.resetmaps();
        FeedFormulationList.addNewItem("" + id, "" + farmOf(owner).id, "Cow", "Adult", "450", "Milking cows", "12", "4.5", "", "No", "", "");
        hub.findViewById(R.id.bt_feed_formulation).performClick();
        FeedFormulationListActivity list = next(hub, FeedFormulationListActivity.class);
        await(() -> ShowProgress.getInstance().mDialog == null);
        ((RecyclerView) list.findViewById(R.id.feed_formulation_list)).getChildAt(0).performClick();
        next(list, EditFeedFormulation.class);
        // Opening the row loads the stored part from the server into the editor's detail list.
        assertEquals("Maize Grain", FormulationDetailList.ITEMS.get(0).nutritivename);
        assertEquals("3", FormulationDetailList.ITEMS.get(0).nutritiveweight);
    }

    @Test
    public void leavingTheFeedScreensBeforeTheirRepliesArrive() throws Exception {
        login(paidAccount("OWNER"));
        ActivityController<EditNutritiveValues> feeds = Robolectric.buildActivity(EditNutritiveValues.class).setup();
        View conc = tab(feeds.get(), 1, EditConcFragment.class);
        click(conc, R.id.btn_nut_conc_add);
        set(conc, R.id.new_feed_name_conc, "Left Mix");
        fill(conc, "90", "22", "4", "6", "20", "8", "7", "78", "14", "8");
        click(conc, R.id.btn_nut_conc_save);
        leaveOncePosted(feeds);

        // The own mix asks for its parts as it starts, and is left before it is shown.
        OwnMixFragment.mEditMix = false;
        leaveOncePosted(Robolectric.buildActivity(OwnMixActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OwnMixActivity.class).putExtra("nutritiveid", "0")).create().start());

        ActivityController<EditFeedFormulation> formulation = Robolectric.buildActivity(EditFeedFormulation.class).setup();
        ((ViewPager) formulation.get().findViewById(R.id.edit_feed_formulation_pager)).setCurrentItem(3);
        View summary = view(formulation.get(), FormulaSummary.class);
        click(summary, R.id.btn_nut_conc_add);
        set(summary, R.id.new_feed_name_conc, "Left Starter");
        fill(summary, "90", "22", "4", "6", "20", "8", "7", "78", "14", "8");
        click(summary, R.id.btn_nut_conc_save);
        leaveOncePosted(formulation);
    }

    @Test
    public void asFedValuesFollowTheDm() {
        HomeActivity home = login(paidAccount("OWNER"));
        home.findViewById(R.id.bt_nutritive_values).performClick();
        View rough = loaded(next(home, EditNutritiveValues.class), EditRoughFragment.class);
        click(rough, R.id.btn_nut_rough_add);
        set(rough, R.id.dm_2_txt, "40");
        set(rough, R.id.cp_1_txt, "20");
        // 20 on DM at 40 DM gives 8.00 as fed; after the DM changes to 50 the same protein gives
        // 10.00.
        assertEquals("8.00", text(rough, R.id.cp_2_txt));
        set(rough, R.id.dm_2_txt, "50");
        assertEquals("10.00", text(rough, R.id.cp_2_txt));
        set(rough, R.id.cp_1_txt, "");
        // An empty value, ".", or a value over 100 each leaves 0.00 as fed; "." also sets an error
        // on the field.
        assertEquals("0.00", text(rough, R.id.cp_2_txt));
        set(rough, R.id.cp_1_txt, ".");
        assertEquals("0.00", text(rough, R.id.cp_2_txt));
        assertNotNull(((TextView) rough.findViewById(R.id.cp_1_txt)).getError());
        set(rough, R.id.cp_1_txt, "120");
        assertEquals("0.00", text(rough, R.id.cp_2_txt));
        assertEquals(rough.getContext().getString(R.string.decimal_two_places_value), ShadowToast.getTextOfLatestToast());
        set(rough, R.id.dm_2_txt, ".");
        assertNotNull(((TextView) rough.findViewById(R.id.dm_2_txt)).getError());
    }

    @Test
    public void mixValuesWeighByWeightAndNeedEveryWeightAndCost() {
        HomeActivity home = login(paidAccount("OWNER"));
        home.findViewById(R.id.bt_nutritive_values).performClick();
        EditNutritiveValues editor = next(home, EditNutritiveValues.class);
        loaded(editor, EditRoughFragment.class);
        View conc = tab(editor, 1, EditConcFragment.class);
        click(conc, R.id.btn_nut_conc_add);
        click(conc, R.id.chk_box_own_mix);
        OwnMixActivity mix = ownMix(editor, conc);
        View rows = view(mix, OwnMixFragment.class);
        choose(rows, "Maize Grain", "Wheat Bran");
        part(rows, 0, "1", "");
        // With only Maize Grain weighed (1 kg), the mix takes its values alone: 90 DM and 9
        // protein.
        assertEquals("90.00", text(rows, R.id.dm_2_txt));
        assertEquals("9.00", text(rows, R.id.cp_1_txt));
        mix.findViewById(R.id.btn_ownmix_ok).performClick();
        assertEquals("Values Missing - please enter required values", ShadowToast.getTextOfLatestToast());
        // OK is refused while Wheat Bran has no weight, and the mix stays open.
        assertFalse(mix.isFinishing());

        part(rows, 0, "0", "12");
        part(rows, 1, "0", "9");
        // With both weights 0 no protein is computed and the cost per kg is 0.0.
        assertEquals("", text(rows, R.id.cp_1_txt));
        assertEquals("0.0", text(rows, R.id.total_cost_per_kg));
        ok(editor, mix);
        CheckBox box = conc.findViewById(R.id.chk_box_own_mix);
        // Accepting an empty mix leaves the own-mix box unticked but still enabled, and the values
        // empty.
        assertFalse(box.isChecked());
        assertTrue(box.isEnabled());
        assertEquals("", text(conc, R.id.cp_1_txt));
    }

    @Test
    public void valueChecksRefuseIncompleteStandardAndDuplicateFeeds() throws Exception {
        Store.Account owner = paidAccount("OWNER");
        HomeActivity home = login(owner);
        home.findViewById(R.id.bt_nutritive_values).performClick();
        View rough = loaded(next(home, EditNutritiveValues.class), EditRoughFragment.class);

        pick(rough, R.id.edit_feed_name_rough, "Wheat Straw");
        click(rough, R.id.btn_nut_rough_save);
        // Saving a standard feed is refused.
        assertEquals("Standard Nutritive Value - cannot be changed ", ShadowToast.getTextOfLatestToast());

        click(rough, R.id.btn_nut_rough_add);
        fill(rough, "85", "7", "2", "30", "65", "38", "8", "55", "5", "2");
        click(rough, R.id.btn_nut_rough_save);
        // The first check to fail is the missing name, then the missing DM, then an invalid NDF,
        // then a TDN of 100.
        assertEquals("Valid Name Required", ShadowToast.getTextOfLatestToast());
        set(rough, R.id.new_feed_name_rough, "wheat straw");
        set(rough, R.id.dm_2_txt, "");
        click(rough, R.id.btn_nut_rough_save);
        assertEquals("DM Value is Required", ShadowToast.getTextOfLatestToast());
        set(rough, R.id.dm_2_txt, "85");
        set(rough, R.id.ndf_1_txt, ".");
        click(rough, R.id.btn_nut_rough_save);
        assertEquals("NDF Valid Value is Required", ShadowToast.getTextOfLatestToast());
        set(rough, R.id.ndf_1_txt, "65");
        set(rough, R.id.tdn_1_txt, "100");
        click(rough, R.id.btn_nut_rough_save);
        assertEquals(rough.getContext().getString(R.string.decimal_two_places_value), ShadowToast.getTextOfLatestToast());
        set(rough, R.id.tdn_1_txt, "55");
        save(rough, R.id.btn_nut_rough_save);
        // The name check ignores case, so "wheat straw" clashes with the standard Wheat Straw, and
        // nothing reaches the server.
        assertEquals("A feed named wheat straw already exists", ShadowToast.getTextOfLatestToast());
        assertNull(serverFeed(owner, "wheat straw"));
    }

    // --- steps a person takes on these screens ---

    static CattleFeedHomeActivity hub(HomeActivity home) {
        // Opens the cattle feed hub from Home and returns the activity that was started.
        home.findViewById(R.id.bt_cattle_feed).performClick();
        return next(home, CattleFeedHomeActivity.class);
    }

    /** The view of the activity's fragment of that class, once the pager has made it. */
    static View view(FragmentActivity activity, Class<? extends Fragment> cls) {
        // A one-element array lets the lambda hand the fragment it finds back out.
        Fragment[] found = new Fragment[1];
        await(() -> {
            // If more than one fragment matches, the last one with a view is kept.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0].getView();
    }

    /** The fragment's view once the web call it started has answered. */
    static View loaded(FragmentActivity editor, Class<? extends Fragment> cls) {
        // Waits first for the fragment's view, then for the progress dialog of the call it started
        // to close.
        View root = view(editor, cls);
        await(() -> ShowProgress.getInstance().mDialog == null);
        return root;
    }

    static View tab(FragmentActivity activity, int position, Class<? extends Fragment> cls) {
        TabLayout tabs = activity.findViewById(R.id.edit_tab_nutritive_values);
        // The nutritive value editor and the formulation editor each have their own tab layout;
        // whichever this activity has is used.
        tabs = tabs != null ? tabs : activity.findViewById(R.id.edit_tab_feed_formulation);
        tabs.getTabAt(position).select();
        View root = view(activity, cls);
        await(() -> ShowProgress.getInstance().mDialog == null);
        return root;
    }

    /** Picks a name from a picker's suggestions, as a tap on the suggestion does. */
    static void pick(View root, int id, String name) {
        AutoCompleteTextView picker = root.findViewById(id);
        // The adapter's items are copied first so the name's position can be found.
        ListAdapter items = picker.getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItem(i));
        }
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).toString().equals(name)) {
                // A list with the same items is passed as the parent, so a listener reading the
                // item at position i from its parent finds the name.
                ListView list = new ListView(picker.getContext());
                list.setAdapter(new ArrayAdapter<>(picker.getContext(), android.R.layout.simple_list_item_1, shown));
                picker.setText(name);
                picker.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        // Thrown when the name is not among the picker's suggestions.
        throw new AssertionError(name + " is not offered");
    }

    /** The DM (as fed) and the nutrients (on DM) in the order of the save checks' list rows. */
    static void fill(View root, String dm, String... nutrients) {
        set(root, R.id.dm_2_txt, dm);
        // Up to nine nutrients map onto NUTRIENTS; a tenth would run past the array.
        for (int i = 0; i < nutrients.length; i++) {
            set(root, NUTRIENTS[i], nutrients[i]);
        }
    }

    static void save(View root, int button) {
        // Clicks, then waits until the save call's progress dialog has closed.
        click(root, button);
        await(() -> ShowProgress.getInstance().mDialog == null);
    }

    /** Opens the own mix of the feed with the tab's own-mix button, once its parts have loaded. */
    static OwnMixActivity ownMix(FragmentActivity editor, View conc) {
        // Waits for the mix fragment's view and then for its parts to load.
        click(conc, R.id.btn_nut_conc_add_own_mix);
        OwnMixActivity mix = next(editor, OwnMixActivity.class);
        view(mix, OwnMixFragment.class);
        await(() -> ShowProgress.getInstance().mDialog == null);
        return mix;
    }

    /** OK on the own mix, and its result back to the tab that opened it. */
    static void ok(FragmentActivity editor, OwnMixActivity mix) {
        mix.findViewById(R.id.btn_ownmix_ok).performClick();
        assertTrue(mix.isFinishing());
        // The mix's result is handed to the editor by hand, because Robolectric does not pass it
        // back on its own.
        shadowOf(editor).receiveResult(mix.getIntent(), shadowOf(mix).getResultCode(), shadowOf(mix).getResultIntent());
        await(() -> true);
    }

    /** Ticks these feeds in the mix's add dialog and inserts them. */
    static void choose(View mix, String... names) {
        click(mix, R.id.btn_nut_add_mix);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (String name : names) {
            // at stays -1 when no item matches; if several match, the last one is taken.
            int at = -1;
            for (int i = 0; i < list.getCount(); i++) {
                at = name.equals(list.getItemAtPosition(i).toString()) ? i : at;
            }
            assertTrue(name + " is not offered", at >= 0);
            // Clicking an item ticks it in the dialog's list.
            list.performItemClick(null, at, at);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the positive button has closed the dialog.
        await(() -> !dialog.isShowing());
    }

    static ViewGroup parts(View mix) {
        return mix.findViewById(R.id.ll_own_mix_layout);
    }

    static View row(View mix, int i) {
        return parts(mix).getChildAt(i);
    }

    static void part(View mix, int i, String weight, String cost) {
        set(row(mix, i), R.id.concentrate_cost, cost);
        set(row(mix, i), R.id.concentrate_weight, weight);
    }

    /** Runs a step with the device set to a locale that writes decimals with a comma. */
    static void inCommaLocale(Runnable step) {
        // The default is put back in finally, so a failing step does not leave the comma locale
        // for later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            step.run();
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Leaves the screen once the replies to its web calls are surely posted, then lets them run. */
    static void leaveOncePosted(ActivityController<?> screen) throws InterruptedException {
        // A fixed one-second sleep gives the web calls' replies time to be posted before the
        // screen is left.
        Thread.sleep(1000);
        leave(screen);
    }

    /** Test data: a saved formulation of the account's farm with one part, put straight into the server's store. */
    @SuppressWarnings("unchecked")
    static int formulation(Store.Account owner, String... part) throws Exception {
        // The server's private feed field and the private no-arg constructor of
        // FeedApi$Formulation are opened through reflection.
        Object feeds = open(FarmServer.class.getDeclaredField("feed")).get(server);
        Constructor<?> make = Class.forName("farmserver.FeedApi$Formulation").getDeclaredConstructor();
        make.setAccessible(true);
        Object saved = make.newInstance();
        // The id is taken and the formulation registered under one hold of the store's lock.
        synchronized (server.store) {
            int id = server.store.newId();
            open(saved.getClass().getDeclaredField("id")).setInt(saved, id);
            open(saved.getClass().getDeclaredField("farmId")).setInt(saved, farmOf(owner).id);
            ((List<String[]>) open(saved.getClass().getDeclaredField("parts")).get(saved)).add(part);
            ((Map<Integer, Object>) open(feeds.getClass().getDeclaredField("formulations")).get(feeds)).put(id, saved);
            return id;
        }
    }

    static Field open(Field field) {
        // Makes the private field readable and writable, and returns it so calls can chain.
        field.setAccessible(true);
        return field;
    }

    static void click(View root, int id) {
        // Unlike the breeding tests' click, this one does not idle the main looper.
        root.findViewById(id).performClick();
    }

    static void set(View root, int id, String text) {
        TextView field = root.findViewById(id);
        // A wrong id fails here as an assertion, not as a NullPointerException on setText.
        assertNotNull(field);
        field.setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The farm's feed of that name as the server lists it, or null. */
    static JSONArray serverFeed(Store.Account account, String name) throws Exception {
        // nutritivetype=Both asks for roughages and concentrates together.
        String url = RuntimeEnvironment.getApplication().getString(R.string.nutritive_list_url)
                + "farmid=" + farmOf(account).id + "&nutritivetype=Both";
        String body;
        try (InputStream in = new URL(url).openStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray rows = new JSONObject(body).getJSONArray("nutritivelist");
        for (int i = 0; i < rows.length(); i++) {
            // Column 2 is the feed name, matched exactly, case included.
            if (rows.getJSONArray(i).getString(2).equals(name)) {
                return rows.getJSONArray(i);
            }
        }
        return null;
    }

    /** The type, values and mix flag of a listed feed. */
    static String values(JSONArray row) throws Exception {
        JSONArray out = new JSONArray();
        // Columns 0 to 2 (id and name among them) are skipped; what is left is the type, DM,
        // nutrients and mix flag seen in the listed row.
        for (int i = 3; i < row.length(); i++) {
            out.put(row.getString(i));
        }
        return out.toString();
    }
}
