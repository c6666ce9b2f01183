/*
 * Robolectric tests that drive the breeding screens from Home and check both what the app shows
 * and what its calls leave in the server's store. Before each test, ownFarm makes a paid owner and
 * their farm. The animal, milking and served helpers each build on the one before, writing each
 * animal straight into server.store under its lock. The navigation helpers click a button and take
 * the activity it started, and home() logs in once per test so later trips start from the same
 * Home. awaitStore joins the two sides: it waits for a store change, then for the app's progress
 * dialog to close, so both the store and the app's lists can be asserted afterwards.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.google.android.material.textfield.TextInputLayout;

import farmserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Breeding from Home: the dashboard, heat and AI, pregnancy diagnosis, calving, dry-off and the calculator. */
@RunWith(RobolectricTestRunner.class)
public class BreedingTest extends AppTest {
    /**
     * Set by ownFarm before each test; every helper adds animals for this account.
     */
    private Store.Account owner;
    private Store.Farm farm;
    /**
     * Null at the start of each test, because JUnit 4 makes a new instance per test method; home()
     * fills it in.
     */
    private HomeActivity home;

    /**
     * Runs before every test, so no test sees another test's account, farm or animals.
     */
    @Before
    public void ownFarm() {
        owner = paidAccount("OWNER");
        farm = farmOf(owner);
    }

    /** Test data: an animal of the farm's herd, as the herd screens add it. */
    private Store.Animal animal(String tag, String type, String sex, int ageDays) {
        // The base helper adds the animal; the fields are then changed under the store's lock, the
        // same lock the tests take when they read the store.
        Store.Animal a = animal(owner, tag, type);
        synchronized (server.store) {
            // Only "Cow" gets Gir; any other type, Buffalo here, gets Murrah.
            a.breed = type.equals("Cow") ? "Gir" : "Murrah";
            a.sex = sex;
            a.dob = ago(ageDays);
            // An empty lactation means the animal has not calved; milking() sets it to "1".
            a.lactation = "";
        }
        return a;
    }

    /** A milking cow or buffalo in her first lactation. */
    private Store.Animal milking(String tag, String type, int calvedDaysAgo) {
        // At 1500 days old she is well past breeding age, so only her calving date decides whether
        // she is Fresh or Open.
        Store.Animal a = animal(tag, type, "Female", 1500);
        synchronized (server.store) {
            a.milkStatus = "Milking";
            a.calveDate = ago(calvedDaysAgo);
            a.lactation = "1";
        }
        return a;
    }

    /** A milking animal bred to bull HF-101 some days ago, now Bred or Pregnant. */
    private Store.Animal served(String tag, String type, int aiDaysAgo, String status) {
        // She calved 120 days before the service, so served("Lali", ..., 50, ...) has her calving
        // 170 days ago and AI 50 days ago.
        Store.Animal a = milking(tag, type, aiDaysAgo + 120);
        synchronized (server.store) {
            // Heat is recorded at 08:00 on the day of the service itself.
            a.heatDatetime = ago(aiDaysAgo) + " 08:00";
            a.readyForAi = "Y";
            a.aiNum = "1";
            a.aiServiceDate = ago(aiDaysAgo);
            a.lastAiServiceDate = ago(aiDaysAgo);
            a.aiBullId = "HF-101";
            a.aiBullIdHistory = ago(aiDaysAgo) + " - HF-101";
            // Only "Pregnant" sets pregStat to "Yes"; "Bred" or any other status gives "No".
            a.pregStat = status.equals("Pregnant") ? "Yes" : "No";
            a.cycleStatus = status;
        }
        return a;
    }

    /** Home → Manage Breeding (after the breeding list call). */
    private static ManageBreeding manageBreeding(HomeActivity home) {
        home.findViewById(R.id.bt_manage_breeding).performClick();
        return next(home, ManageBreeding.class);
    }

    /** The Home screen, logged in as the farm's owner on the first call. */
    private HomeActivity home() {
        // Logging in only on the first call makes every later manageBreeding(home()) start from
        // the same Home activity.
        if (home == null) {
            home = login(owner);
        }
        return home;
    }

    /** Home → Manage Breeding → the list behind one of its buttons. */
    private BreedListActivity list(int button) {
        ManageBreeding breeding = manageBreeding(home());
        breeding.findViewById(button).performClick();
        return next(breeding, BreedListActivity.class);
    }

    /** The tags in a breeding list, in order. */
    private static String tags(BreedListActivity list) {
        // RowS are read from the RecyclerView's laid-out children, so only rows it has laid out
        // are counted.
        RecyclerView rows = list.findViewById(R.id.breed_list);
        // Idling the main looper lets the adapter bind and lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Joins the names with ", ", giving for example "Kamla, Rani".
            s.append(i == 0 ? "" : ", ").append(((TextView) rows.getChildAt(i).findViewById(R.id.animal_name)).getText());
        }
        return s.toString();
    }

    /** Taps the animal in a breeding list and starts the screen it opens. */
    private static <T extends Activity> T open(BreedListActivity list, String tag, Class<T> cls) {
        RecyclerView rows = list.findViewById(R.id.breed_list);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The first row whose animal_name matches exactly is tapped, and the activity that tap
            // started is returned.
            if (tag.equals(((TextView) row.findViewById(R.id.animal_name)).getText().toString())) {
                row.performClick();
                return next(list, cls);
            }
        }
        // fail throws, so the null return is never reached.
        fail(tag + " not in the list");
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs the work it posted, so toasts and dialogs exist before the
        // test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the pregnancy diagnosis' confirmation with OK. */
    private static void confirm() {
        // The latest dialog must be the confirmation that Save showed; assertNotNull fails the
        // test if none appeared.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server's store meets the condition and the app has handled the reply. */
    private static void awaitStore(java.util.function.BooleanSupplier condition) {
        // The store may already show the change before the app has handled the server's reply,
        // which is why a second wait follows.
        await(() -> {
            synchronized (server.store) {
                return condition.getAsBoolean();
            }
        });
        // The app has handled the reply once its progress dialog is gone.
        await(() -> ShowProgress.getInstance().mDialog == null);
    }

    @Test
    public void dashboardCountsEachCycleStatusAndOpensItsList() {
        milking("Gauri", "Cow", 10);
        milking("Kamla", "Cow", 100);
        animal("Rani", "Buffalo", "Female", 400);
        animal("Chhoti", "Cow", "Female", 30);
        animal("Raja", "Cow", "Male", 900);
        served("Lali", "Buffalo", 50, "Bred");
        served("Sundari", "Cow", 230, "Pregnant");

        // The expected counts leave out Chhoti, a 30-day-old heifer, and Raja, a male, giving 5:
        // Gauri is Fresh (calved 10 days ago), Kamla and Rani are Open, Lali is Bred and Sundari
        // is Pregnant.
        ManageBreeding breeding = manageBreeding(home());

        assertEquals("Total Animals in Breeding : 5", text(breeding, R.id.text_total_animals_in_breeding));
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n", text(breeding, R.id.button_fresh));
        assertEquals("Total : 2\nCows : 1\nBuffaloes : 1\n", text(breeding, R.id.button_open));
        assertEquals("Total : 1\nCows : 0\nBuffaloes : 1\n", text(breeding, R.id.button_bred));
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n", text(breeding, R.id.button_pregnant));
        // Only Sundari is due for dry-off, 230 days after her AI; Lali at 50 days after AI is not.
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n", text(breeding, R.id.button_dry_off));
        assertEquals(View.VISIBLE, breeding.findViewById(R.id.ll_dry_off_layout).getVisibility());
        // Raja appears here only as a bull, next to the AI bull HF-101 taken from the served
        // animals' records.
        assertEquals("Raja, HF-101", breeding.getIntent().getStringExtra("farmbullsdata"));

        breeding.findViewById(R.id.button_open).performClick();
        BreedListActivity open = next(breeding, BreedListActivity.class);
        // The Open list holds Kamla, open after calving, and Rani, who has never calved.
        assertEquals("Kamla, Rani", tags(open));
        breeding.findViewById(R.id.button_dry_off).performClick();
        assertEquals("Sundari", tags(next(breeding, BreedListActivity.class)));
    }

    @Test
    public void heatThenReadyForAiThenAiDoneWithHistory() {
        Store.Animal kamla = milking("Kamla", "Cow", 100);
        String heatDay = ago(2);
        BreedListActivity open = list(R.id.button_open);

        UpdateAIStatusActivity ai = open(open, "Kamla", UpdateAIStatusActivity.class);
        click(ai, R.id.chk_heat_info);
        type(ai, R.id.edit_heat_date, heatDay);
        // The time is typed as "9:5", and the store's heatDatetime ends in "09:05", so hour and
        // minute are zero-padded on save.
        type(ai, R.id.edit_heat_time, "9:5");
        click(ai, R.id.edit_animalai_save);
        awaitStore(() -> kamla.heatDatetime.equals(heatDay + " 09:05"));
        // Recording heat alone leaves the animal Open.
        assertEquals("Open", kamla.cycleStatus);

        ai = open(open, "Kamla", UpdateAIStatusActivity.class);
        click(ai, R.id.rbreadyforai);
        click(ai, R.id.edit_animalai_save);
        awaitStore(() -> kamla.readyForAi.equals("Y"));

        ai = open(open, "Kamla", UpdateAIStatusActivity.class);
        // With heat recorded and ready for AI set, the screen fills in the first AI number and the
        // heat day as the service date.
        assertEquals("1", text(ai, R.id.ai_number));
        assertEquals(heatDay, text(ai, R.id.edit_service_date));
        TextInputLayout history = ai.findViewById(R.id.txt_ai_history);
        history.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // ai is reassigned in this test, so a final copy is needed for the lambda below.
        UpdateAIStatusActivity screen = ai;
        // The history loads after a reply, so the test waits until the ready-for-AI entry has
        // appeared.
        await(() -> text(screen, R.id.aihistory).contains("ready for AI"));
        assertTrue(text(ai, R.id.aihistory).startsWith("Heat on " + heatDay + " 09:05"));

        type(ai, R.id.edit_bull_id, "HF-101");
        click(ai, R.id.edit_animalai_save);
        awaitStore(() -> kamla.cycleStatus.equals("Bred"));
        assertEquals(heatDay + " - HF-101", kamla.aiBullIdHistory);
        assertEquals("1", kamla.aiNum);
        // After AI, both the breeding list's map and the herd list's map show Bred, not only the
        // store.
        assertEquals("Bred", BreedList.ITEM_MAP.get("" + kamla.id).animal_cycle_status);
        assertEquals("Bred", DummyContent.ITEM_MAP.get("" + kamla.id).animal_cyclestatus);
    }

    @Test
    public void heatAndServiceDateRules() {
        // Kamla calved 60 days ago, so the heat dates below fall 15 and then 35 days after
        // calving.
        Store.Animal kamla = milking("Kamla", "Cow", 60);
        Store.Animal gauri = milking("Gauri", "Cow", 200);
        synchronized (server.store) {
            gauri.heatDatetime = ago(5) + " 07:30";
            gauri.readyForAi = "Y";
        }
        BreedListActivity open = list(R.id.button_open);

        UpdateAIStatusActivity ai = open(open, "Kamla", UpdateAIStatusActivity.class);
        click(ai, R.id.chk_heat_info);
        type(ai, R.id.edit_heat_time, "9:5");
        type(ai, R.id.edit_heat_date, ago(-1));
        click(ai, R.id.edit_animalai_save);
        assertEquals("Heat date and time cannot be in the future", toast());
        // 45 days ago is 15 days after calving, below the 20-day minimum.
        type(ai, R.id.edit_heat_date, ago(45));
        click(ai, R.id.edit_animalai_save);
        assertTrue(toast().startsWith("Heat observed should be 20 days after Calving"));
        // 25 days ago is 35 days after calving: this breaks only the 40-day rule, and that rule
        // offers the override switch.
        type(ai, R.id.edit_heat_date, ago(25));
        click(ai, R.id.edit_animalai_save);
        assertTrue(toast().startsWith("Heat observed should be atleast 40 days after Calving"));
        assertEquals(View.VISIBLE, ai.findViewById(R.id.ll_override_ai_check).getVisibility());
        // With the override switched on, the same 35-day date is saved.
        click(ai, R.id.swt_override_check);
        click(ai, R.id.edit_animalai_save);
        awaitStore(() -> kamla.heatDatetime.equals(ago(25) + " 09:05"));

        ai = open(open, "Gauri", UpdateAIStatusActivity.class);
        type(ai, R.id.edit_bull_id, "HF-101");
        // A service 3 days ago is 2 days after Gauri's heat 5 days ago, which still gets this
        // warning until it is overridden.
        type(ai, R.id.edit_service_date, ago(3));
        click(ai, R.id.edit_animalai_save);
        assertTrue(toast().startsWith("Heat observed atleast a day before AI Service Date"));
        type(ai, R.id.edit_service_date, ago(6));
        click(ai, R.id.edit_animalai_save);
        // A service 6 days ago is a day before the heat, and that is refused outright.
        assertEquals("AI cannot be before Heat Date", toast());
        synchronized (server.store) {
            // Neither refused save reached the server, so the service date is still empty.
            assertEquals("", gauri.aiServiceDate);
        }
        type(ai, R.id.edit_service_date, ago(3));
        click(ai, R.id.swt_override_check);
        click(ai, R.id.edit_animalai_save);
        awaitStore(() -> gauri.aiServiceDate.equals(ago(3)));
    }

    @Test
    public void pregnancyDiagnosisYesMakesTheAnimalPregnant() {
        Store.Animal lali = served("Lali", "Cow", 40, "Bred");
        UpdatePDStatusActivity pd = open(list(R.id.button_bred), "Lali", UpdatePDStatusActivity.class);
        // The bull id shown comes from the AI record set up by served().
        assertEquals("HF-101", text(pd, R.id.text_bull_id));

        click(pd, R.id.radioButtonYes);
        click(pd, R.id.edit_animalpd_save);
        confirm();
        awaitStore(() -> lali.cycleStatus.equals("Pregnant"));
        assertEquals("Yes", lali.pregStat);
        // The due-days value matches the 40 days since AI.
        assertEquals("40", BreedList.ITEM_MAP.get("" + lali.id).animal_preg_due_days);
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n",
                text(manageBreeding(home()), R.id.button_pregnant));
    }

    @Test
    public void pregnancyDiagnosisWithin28DaysOfAi() {
        // AI 10 days ago is inside the 28-day window in which a diagnosis is refused.
        Store.Animal lali = served("Lali", "Cow", 10, "Bred");
        UpdatePDStatusActivity pd = open(list(R.id.button_bred), "Lali", UpdatePDStatusActivity.class);

        click(pd, R.id.radioButtonYes);
        click(pd, R.id.edit_animalpd_save);
        confirm();
        assertEquals("Pregnancy confirmation possible only after 28 days from AI Service date", toast());
        click(pd, R.id.radioButtonNo);
        click(pd, R.id.edit_animalpd_save);
        confirm();
        // A No answer inside the window is accepted only with the override that this toast asks
        // for.
        assertEquals("If animal is not pregnant, override the check and Save", toast());
        assertEquals(View.VISIBLE, pd.findViewById(R.id.ll_confirm_preg).getVisibility());
        synchronized (server.store) {
            // Neither refused attempt changed the store.
            assertEquals("Bred", lali.cycleStatus);
        }
        click(pd, R.id.swt_preg_confirm);
        click(pd, R.id.edit_animalpd_save);
        confirm();
        // An overridden No makes her Open again and clears her AI date, heat date and pregnancy
        // flag.
        awaitStore(() -> lali.cycleStatus.equals("Open"));
        assertEquals("", lali.aiServiceDate);
        assertEquals("", lali.heatDatetime);
        assertEquals("No", lali.pregStat);
    }

    @Test
    public void calvingAddsTheCalfAndStartsANewLactation() {
        // At 280 days after AI she falls within the cow calving range checked in
        // calvingAndTerminationRules.
        Store.Animal sundari = served("Sundari", "Cow", 280, "Pregnant");
        UpdatePregStatusActivity preg = open(list(R.id.button_pregnant), "Sundari", UpdatePregStatusActivity.class);
        assertEquals("280 days", text(preg, R.id.number_of_days_preg));

        click(preg, R.id.radioButtonYes);
        type(preg, R.id.preg_calve_date, ago(0));
        type(preg, R.id.calf_name, "Chhoti");
        click(preg, R.id.edit_animalpreg_save);
        // The lactation going from "1" to "2" marks the calving as saved.
        awaitStore(() -> sundari.lactation.equals("2"));
        Store.Animal calf;
        synchronized (server.store) {
            // The calf is found by its tag among the farm's herd in the store.
            calf = server.store.herd(farm.id).stream().filter(a -> a.tag.equals("Chhoti")).findFirst().get();
            // The calf takes Sundari as dam, the AI bull as sire, today as its birth date and the
            // Calf category.
            assertEquals("Sundari HF-101 Female Calf " + ago(0), calf.dam + " " + calf.sire + " " + calf.sex + " "
                    + calf.category + " " + calf.dob);
            assertEquals("Fresh " + ago(0) + " Milking", sundari.cycleStatus + " " + sundari.calveDate + " " + sundari.milkStatus);
            // Calving clears the dam's AI service date.
            assertEquals("", sundari.aiServiceDate);
        }
        // The herd list picks up the new calf only after the reply has been handled, so the test
        // waits for it.
        await(() -> DummyContent.ITEM_MAP.containsKey("" + calf.id));
        assertEquals("Fresh", BreedList.ITEM_MAP.get("" + sundari.id).animal_cycle_status);
        assertEquals("Total : 1\nCows : 1\nBuffaloes : 0\n", text(manageBreeding(home()), R.id.button_fresh));

        Toolbar toolbar = home().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("Sundari", true);
        AnimalDetailActivity detail = next(home(), AnimalDetailActivity.class);
        TextInputLayout breeding = detail.findViewById(R.id.txt_breeding_history);
        breeding.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // A second section opened before the first one's reply gets its own history.
        TextInputLayout medical = detail.findViewById(R.id.txt_medical_history);
        medical.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // Both histories arrive by separate replies; the test waits until neither is empty.
        await(() -> !text(detail, R.id.breedinghistory).isEmpty() && !text(detail, R.id.medicalhistory).isEmpty());
        assertEquals("Calved on " + ago(0) + ": Female calf, id " + calf.id + ", sire HF-101\nLactation 2",
                text(detail, R.id.breedinghistory));
        // The medical history does not take the breeding reply; it shows its own empty result.
        assertEquals("No details found", text(detail, R.id.medicalhistory));
    }

    @Test
    public void calvingAndTerminationRules() {
        Store.Animal sundari = served("Sundari", "Cow", 100, "Pregnant");
        // Gauri's dob is blanked after served() has set it, to check the expected date without a
        // date of birth.
        served("Gauri", "Cow", 280, "Pregnant").dob = "";
        BreedListActivity pregnant = list(R.id.button_pregnant);

        // Service 280 days ago with the expected calving shown two days ahead gives 282 days from
        // service to expected calving for a cow.
        UpdatePregStatusActivity preg = open(pregnant, "Gauri", UpdatePregStatusActivity.class);
        // No date of birth: the expected calving still counts from the service date.
        assertEquals(ago(-2), text(preg, R.id.expected_calving_dt));
        click(preg, R.id.radioButtonYes);
        type(preg, R.id.preg_calve_date, ago(0));
        type(preg, R.id.calf_name, "Sundari");
        click(preg, R.id.edit_animalpreg_save);
        // The clash with an existing tag is reported after the server's reply, so the test waits
        // for the toast instead of asserting at once.
        await(() -> "An animal named Sundari is already in the herd".equals(toast()));

        preg = open(pregnant, "Sundari", UpdatePregStatusActivity.class);
        click(preg, R.id.radioButtonYes);
        type(preg, R.id.preg_calve_date, ago(0));
        type(preg, R.id.calf_name, "Moti");
        click(preg, R.id.edit_animalpreg_save);
        // Sundari's AI was only 100 days ago, far short of the 260 to 300 days allowed for cows.
        assertEquals("Calving should be approx. between 260 to 300 days for Cows", toast());
        click(preg, R.id.radioButtonNo);
        // 101 days ago is a day before her AI 100 days ago.
        type(preg, R.id.preg_calve_date, ago(101));
        click(preg, R.id.edit_animalpreg_save);
        assertTrue(toast().startsWith("Termination cannot be before the AI Date"));
        type(preg, R.id.preg_calve_date, ago(5));
        type(preg, R.id.preg_term_text, "Fever");
        click(preg, R.id.edit_animalpreg_save);
        // A termination 5 days ago with a reason is saved as the abort date.
        awaitStore(() -> sundari.abortDate.equals(ago(5)));
        assertEquals("Fresh", sundari.cycleStatus);
        assertEquals("Aborted Date - " + ago(5) + " Fever", sundari.remarks);
        // A termination makes her Fresh but does not start a new lactation.
        assertEquals("1", sundari.lactation);
    }

    @Test
    public void dryOffFromTheDryOffList() {
        Store.Animal sundari = served("Sundari", "Cow", 230, "Pregnant");
        DryOffActivity dry = open(list(R.id.button_dry_off), "Sundari", DryOffActivity.class);
        // The dry-off date is filled in as 222 days after the AI 230 days ago, so 8 days ago; the
        // calculator test gives the same 222-day gap.
        assertEquals(ago(8), text(dry, R.id.dry_off_date));

        click(dry, R.id.edit_dryoff_save);
        awaitStore(() -> sundari.milkStatus.equals("Dry"));
        assertEquals(ago(8), sundari.dryOffDate);
        assertEquals("Dry", DummyContent.ITEM_MAP.get("" + sundari.id).animal_milk_status);
        ManageBreeding breeding = manageBreeding(home());
        // Once Sundari, the only animal due, is Dry, the dry-off section on the dashboard is
        // hidden.
        assertEquals(View.GONE, breeding.findViewById(R.id.ll_dry_off_layout).getVisibility());
    }

    @Test
    public void dryOffAlongsideAiAndPregnancyDiagnosis() {
        Store.Animal kamla = milking("Kamla", "Cow", 100);
        Store.Animal lali = served("Lali", "Cow", 240, "Bred");

        UpdateAIStatusActivity ai = open(list(R.id.button_open), "Kamla", UpdateAIStatusActivity.class);
        click(ai, R.id.chk_heat_info);
        type(ai, R.id.edit_heat_date, ago(2));
        type(ai, R.id.edit_heat_time, "9:5");
        // Ticking the heat box a second time turns it off, so the heat typed above is not saved
        // and heatDatetime stays empty.
        click(ai, R.id.chk_heat_info);
        click(ai, R.id.swt_dry_off_ai);
        type(ai, R.id.dry_off_date_ai, ago(1));
        click(ai, R.id.edit_animalai_save);
        awaitStore(() -> kamla.milkStatus.equals("Dry"));
        // Only the dry-off was saved: dryOffDate is a day ago and heatDatetime is empty.
        assertEquals(ago(1) + " ''", kamla.dryOffDate + " '" + kamla.heatDatetime + "'");

        UpdatePDStatusActivity pd = open(list(R.id.button_bred), "Lali", UpdatePDStatusActivity.class);
        click(pd, R.id.swt_dry_off);
        // Lali's AI 240 days ago puts her 222-day dry-off date 18 days ago.
        assertEquals(ago(18), text(pd, R.id.dry_off_date));
        click(pd, R.id.edit_animalpd_save);
        confirm();
        awaitStore(() -> lali.milkStatus.equals("Dry"));
        // A dry-off saved from the diagnosis screen leaves the cycle status Bred.
        assertEquals("Bred", lali.cycleStatus);
        assertEquals("Bred", DummyContent.ITEM_MAP.get("" + lali.id).animal_cyclestatus);
        assertEquals("Dry", DummyContent.ITEM_MAP.get("" + lali.id).animal_milk_status);
    }

    @Test
    public void dryOffDateRulesAndAnAnimalRemovedMeanwhile() {
        Store.Animal sundari = served("Sundari", "Cow", 230, "Pregnant");
        DryOffActivity dry = open(list(R.id.button_dry_off), "Sundari", DryOffActivity.class);

        type(dry, R.id.dry_off_date, ago(-1));
        click(dry, R.id.edit_dryoff_save);
        assertEquals("Dry off date cannot be in the future", toast());
        // Sundari calved 350 days ago (230 + 120 days before now), so 351 days ago is before her
        // last calving.
        type(dry, R.id.dry_off_date, ago(351));
        click(dry, R.id.edit_dryoff_save);
        assertEquals("Dry off date cannot be before last calving (" + ago(350) + ")", toast());

        synchronized (server.store) {
            // Marking her deleted in the store makes the server turn down the next save.
            sundari.deleted = "Y";
        }
        type(dry, R.id.dry_off_date, ago(1));
        click(dry, R.id.edit_dryoff_save);
        await(() -> "Data not saved".equals(toast()));
        synchronized (server.store) {
            assertEquals("Milking", sundari.milkStatus);
        }
        // The refused save leaves Milking both in the store and in the app's breeding list.
        assertEquals("Milking", BreedList.ITEM_MAP.get("" + sundari.id).animal_milk_status);
    }

    @Test
    public void calvingCalculator() throws Exception {
        home().findViewById(R.id.bt_calculator).performClick();
        CalveCalcActivity calc = next(home, CalveCalcActivity.class);

        // Day and month are typed without leading zeros.
        type(calc, R.id.aidatecalvecalc, "1-1-2024");
        click(calc, R.id.btn_calve_calcute_calc);
        Date ai = new SimpleDateFormat("dd-MM-yyyy").parse("01-01-2024");
        // Whole days since the AI date, truncated by integer division of the millisecond
        // difference by 86400000.
        assertEquals("" + (new Date().getTime() - ai.getTime()) / 86400000L, text(calc, R.id.noofdayspreg));
        // From 1 January 2024, 282 days later is 9 October and 222 days later is 10 August, which
        // is 60 days before the calving.
        assertEquals("09-10-2024", text(calc, R.id.expectedcalvedate));
        assertEquals("10-08-2024", text(calc, R.id.targetdryoff));

        click(calc, R.id.radioButtonBuffCalc);
        type(calc, R.id.aidatecalvecalc, ago(-3));
        click(calc, R.id.btn_calve_calcute_calc);
        // With an AI date three days ahead, the days pregnant are shown as N/A.
        assertEquals("N/A", text(calc, R.id.noofdayspreg));
        // For a buffalo the gaps are 310 days to calving and 250 to dry-off, again 60 days apart.
        assertEquals(ago(-3 - 310), text(calc, R.id.expectedcalvedate));
        assertEquals(ago(-3 - 250), text(calc, R.id.targetdryoff));
    }
}
