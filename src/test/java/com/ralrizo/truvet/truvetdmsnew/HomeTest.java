/*
 * Robolectric tests log in against an in-process farm server, then check the home screen for
 * different roles and payment states: the drawer header and items, the toolbar badges, and the
 * popups shown on entry. The shared helpers read the drawer menu, fire drawer items through
 * onNavigationItemSelected, and search Robolectric's list of shown dialogs for a view id or a
 * message. Account fields on server.store are changed only while holding the store's lock. Badge
 * views must not be read before awaitMenu returns, because they exist only after the options menu
 * is built and the alert-count reply has cleared the progress dialog.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import farmserver.FarmServer;
import farmserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** The home screen: header, alert, badges, gates, the drawer by role and its items. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * Hidden items stay in this menu, so the tests can check visibility on it without opening the
     * drawer.
     */
    static Menu drawer(HomeActivity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Calls the activity's listener directly instead of tapping the drawer, so no drawer has to
     * open; an id not in the menu passes null to the listener.
     */
    static void select(HomeActivity home, int id) {
        home.onNavigationItemSelected(drawer(home).findItem(id));
    }

    /**
     * A wrong id or a view that is not a TextView throws here, which fails the calling test.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown dialog holding the view id, or null. */
    static Dialog dialogWith(int id) {
        // Dismissed dialogs stay in Robolectric's shown list, so isShowing filters them out; the
        // first showing match in list order is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** The message of the latest shown popup that has one. */
    static String popupMessage() {
        // The loop keeps overwriting, so the last showing dialog with a non-empty message wins;
        // dialogs without android.R.id.message are skipped.
        String message = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && m.getText().length() > 0) {
                message = m.getText().toString();
            }
        }
        return message;
    }

    /** Waits until the options menu (badges) exists and the alert count call has answered. */
    static void awaitMenu(HomeActivity home) {
        // A non-null mTextNotifyItemCount means the options menu has been inflated; the shared
        // progress dialog going back to null means the alert-count request has finished.
        await(() -> home.mTextNotifyItemCount != null && ShowProgress.getInstance().mDialog == null);
    }

    @Test
    public void homeShowsAccountServerAlertAndBadges() {
        // The alert header and text are set on the server account before login, so the home screen
        // receives them in the login reply.
        Store.Account a = paidAccount("OWNER");
        synchronized (server.store) {
            a.alertHeader = "Maintenance";
            a.alertText = "The service is down on Sunday.";
        }
        HomeActivity home = login(a);
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ravi Kumar", text(header, R.id.txtUserName));
        assertEquals("Green Acres", text(header, R.id.txtFarmName));
        assertEquals("+91" + a.phone, text(header, R.id.txtUserPhone));

        Menu menu = drawer(home);
        assertTrue(menu.findItem(R.id.updateprofile).isVisible());
        assertTrue(menu.findItem(R.id.exportsummary).isVisible());
        assertFalse(menu.findItem(R.id.selectfarm).isVisible());
        assertFalse(menu.findItem(R.id.farmmanagement).isVisible());
        // The balance title pads the label and the amount with spaces; 500 is the wallet
        // paidAccount starts with, also shown as ₹500 on the wallet screen.
        assertEquals("Account Balance       ₹500", menu.findItem(R.id.walletbalance).getTitle().toString());

        awaitMenu(home);
        // The balance badge shows the account's 30 remaining days, the same figure the wallet
        // screen shows as "30 days".
        assertEquals("30", home.mTextBalance.getText().toString());
        assertEquals(View.VISIBLE, home.mTextBalance.getVisibility());
        // No alerts on the farm: the bell's badge stays hidden.
        assertEquals(View.GONE, home.mTextNotifyItemCount.getVisibility());

        // The alert is the dialog whose custom layout holds text_freeversion_alert; its header and
        // text sit in that dialog's own window.
        AlertDialog alert = (AlertDialog) dialogWith(R.id.text_freeversion_alert);
        assertEquals("Maintenance", text(alert.getWindow().getDecorView(), R.id.text_freeversion_alert_header));
        assertEquals("The service is down on Sunday.", text(alert.getWindow().getDecorView(), R.id.text_freeversion_alert));
        // The positive button dismisses the alert on the server: alertText becomes empty there and
        // in the stored session, after the "Notification Dismissed" toast.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Notification Dismissed".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store) {
            assertEquals("", a.alertText);
        }
        // A fresh SessionManager reads the saved preferences, so this checks persisted state
        // rather than a field of the activity.
        assertEquals("", new SessionManager(RuntimeEnvironment.getApplication()).getKeyAlertText());
    }

    @Test
    public void freeAccountGetsPaidPopupAndWalletNotices() {
        Store.Account free;
        synchronized (server.store) {
            // The password is stored as EncryptPwd produces it, so that logging in with PASSWORD
            // succeeds; the empty last argument leaves the account unpaid.
            free = server.store.addAccount(newPhone(),
                    EncryptPwd.encrypt("dairyfarmkey0016", "farmrecordsiv016", PASSWORD), "Asha", "");
            server.store.setRole(free.id, server.store.addFarm("Hill Farm", "", free.id).id, "OWNER");
        }
        HomeActivity home = login(free);
        // An unpaid account gets the locked-features popup as soon as Home opens.
        assertEquals(home.getString(R.string.lockedfeatures), popupMessage());

        // Manage-animals is gated for an unpaid account: it shows the paid-version dialog and
        // starts no activity, while the calculator below opens normally.
        home.findViewById(R.id.bt_manage_animals).performClick();
        Dialog paid = dialogWith(R.id.text_freeversion);
        assertTrue(text(paid.getWindow().getDecorView(), R.id.text_freeversion).contains("paid version"));
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.bt_calculator).performClick();
        assertEquals(CalveCalcActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A paid owner whose wallet lasts 2 more days gets the heads-up on entry.
        Store.Account soon = paidAccount("OWNER");
        synchronized (server.store) {
            soon.daysRemain = 2;
        }
        // Logs out so that the second account can log in within the same test; home is used
        // afterwards only for getString.
        select(home, R.id.logout);
        next(home, LoginActivity.class);
        login(soon);
        // The heads-up popup ends the headsup1 text with the remaining day count, here " 2 days.".
        assertTrue(popupMessage().startsWith(home.getString(R.string.headsup1) + " 2 days."));
    }

    @Test
    public void consultantAndManagerSeeTheirItems() {
        Store.Account c;
        // The consultant gets no farm of its own; its only role is CONSULTANT on another owner's
        // farm.
        synchronized (server.store) {
            c = server.store.addAccount(newPhone(),
                    EncryptPwd.encrypt("dairyfarmkey0016", "farmrecordsiv016", PASSWORD), "Dr Rao", "");
        }
        Store.Farm client = farmOf(paidAccount("OWNER"));
        synchronized (server.store) {
            server.store.setRole(c.id, client.id, "CONSULTANT");
        }
        HomeActivity home = login(c);
        // With no farm of its own, the consultant starts with no farm chosen and must pick one
        // from the drawer.
        assertTrue(home.getSupportActionBar().getTitle().toString().endsWith(" - No Farm Selected"));
        Menu menu = drawer(home);
        assertTrue(menu.findItem(R.id.selectfarm).isVisible());
        assertFalse(menu.findItem(R.id.updateprofile).isVisible());
        assertFalse(menu.findItem(R.id.exportsummary).isVisible());
        assertFalse(menu.findItem(R.id.walletbalance).isVisible());
        assertFalse(menu.findItem(R.id.farmmanagement).isVisible());
        assertFalse(home.findViewById(R.id.bt_manage_users).isEnabled());
        awaitMenu(home);
        // For a consultant the balance badge is INVISIBLE rather than GONE, so it still takes its
        // space in the toolbar.
        assertEquals(View.INVISIBLE, home.mTextBalance.getVisibility());
        home.findViewById(R.id.bt_farm_summary).performClick();
        // Farm features are refused with a toast until a farm has been chosen from the drawer.
        assertEquals(home.getString(R.string.select_farm_from_menu), ShadowToast.getTextOfLatestToast());
        select(home, R.id.logout);
        next(home, LoginActivity.class);

        HomeActivity manager = login(paidAccount("MANAGER"));
        assertFalse(drawer(manager).findItem(R.id.selectfarm).isVisible());
        assertFalse(manager.findViewById(R.id.bt_manage_users).isEnabled());
        // performClick runs the click listener even on a disabled view, so the refusal toast can
        // still be checked.
        manager.findViewById(R.id.bt_manage_users).performClick();
        assertEquals("You don't have access to this feature", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutClearsSessionAndCaches() {
        Store.Account a = paidAccount("OWNER");
        // The animal gives the farm something to load, so the non-empty DummyContent cache proves
        // logout clears it.
        animal(a, "HF-3", "");
        HomeActivity home = login(a);
        assertFalse(DummyContent.ITEMS.isEmpty());
        select(home, R.id.logout);
        // peekNextStartedActivity leaves the intent queued, so next() below can still open
        // LoginActivity from it.
        assertTrue((shadowOf(home).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(DummyContent.ITEMS.isEmpty());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        LoginActivity login = next(home, LoginActivity.class);
        assertTrue(login.findViewById(R.id.login_phone).isShown());
        // With the session cleared, the login screen stays on its form and does not forward to
        // Home.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aboutPagesAndContactList() {
        HomeActivity home = login(paidAccount("OWNER"));
        // Parallel arrays: the drawer item items[i] must open an About screen showing the string
        // texts[i].
        int[] items = {R.id.aboutapp, R.id.privacypolicy, R.id.termsconditions};
        int[] texts = {R.string.about_text, R.string.privacy_policy_text, R.string.terms_conditions_text};
        for (int i = 0; i < items.length; i++) {
            select(home, items[i]);
            AboutActivity about = next(home, AboutActivity.class);
            assertEquals(home.getString(texts[i]), text(about.getWindow().getDecorView(), R.id.about_text));
        }

        select(home, R.id.contactus);
        // Contact-us opens AboutActivity first, which then starts ContactListActivity.
        AboutActivity about = next(home, AboutActivity.class);
        ContactListActivity contacts = next(about, ContactListActivity.class);
        LinearLayout rows = contacts.findViewById(R.id.parent_contact_list_linear_layout);
        // Rows appear before the reply fills them in, so the wait needs both the row count and a
        // non-empty label; email is row 0, phone row 1.
        await(() -> rows.getChildCount() == 2 && !text(rows.getChildAt(1), R.id.contact_text).isEmpty());
        assertEquals("Phone", text(rows.getChildAt(1), R.id.contact_text));
        assertEquals(server.settings.getProperty("contact_phone"), text(rows.getChildAt(1), R.id.contact_text_field));
        assertEquals("Email", text(rows.getChildAt(0), R.id.contact_text));
        assertEquals(server.settings.getProperty("contact_email"), text(rows.getChildAt(0), R.id.contact_text_field));
    }

    @Test
    public void contactListLeftBeforeItsReply() {
        awaitMenu(login(paidAccount("OWNER")));
        // The activity is built directly with Robolectric, so its contact request starts without
        // going through Home.
        ActivityController<ContactListActivity> contacts = Robolectric.buildActivity(ContactListActivity.class).create().start().resume();
        // The request is under way and its reply not yet handled when the user leaves the screen.
        assertNotNull(ShowProgress.getInstance().mDialog);
        // The test passes only if tearing the screen down with the reply still pending raises no
        // error.
        leave(contacts);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void manageHealthAsksForDewormingNames() throws Exception {
        HomeActivity home = login(paidAccount("OWNER"));
        // Reflection reads the server's private route table to fetch the current handler, so the
        // wrapper below can delegate to it and restore it afterwards.
        Field routes = FarmServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        FarmServer.Api names = ((Map<String, FarmServer.Api>) routes.get(server)).get("farm_autodewormlist_url");
        // A one-element array lets the lambda record the query map it receives.
        Map<String, String>[] sent = new Map[1];
        server.route("farm_autodewormlist_url", (q, b) -> {
            sent[0] = q;
            return names.call(q, b);
        });
        try {
            home.findViewById(R.id.bt_manage_health).performClick();
            next(home, EditAnimalMedicalActivity.class);
            assertEquals("Deworming", sent[0].get("treatmenttype"));
        } finally {
            server.route("farm_autodewormlist_url", names);
        }
    }

    @Test
    public void shareAppAndChatWithSupport() {
        HomeActivity home = login(paidAccount("OWNER"));
        select(home, R.id.shareapp);
        // getNextStartedActivity removes the intent from the queue, so the chat intent fetched
        // below is the next one started.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.ralrizo.truvet.truvetdmsnew"));

        select(home, R.id.chatwithsupport);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The intent is pinned to one messaging app's package and opens a t.me link.
        assertEquals("org.telegram.messenger", chat.getPackage());
        assertTrue(chat.getDataString().startsWith("https://t.me/"));
    }
}
