/*
 * Drives the farm screens end to end under Robolectric, against a server whose store the tests
 * read and change directly. Each test logs in an account made by the base class and clicks through
 * Home, Farm Detail, Manage Users, Select Farm or Manage Farms. It waits with await for the
 * replies, then checks both the store objects and the values SessionManager saved. Store reads and
 * writes that must be seen together sit in blocks synchronized on the store. The static helpers at
 * the top are shared across tests.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import farmserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Farm profile, users of a farm, farm selection for consultants and client farms. */
@RunWith(RobolectricTestRunner.class)
public class FarmsTest extends AppTest {

    /**
     * Calls the activity's navigation callback directly with the item taken from the drawer's
     * menu, so the drawer never has to be opened. The id must be an item of nav_view's menu;
     * otherwise findItem gives null and that null is passed on.
     */
    static void drawer(HomeActivity home, int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView or a subclass such as an
     * EditText or spinner text under the given view. A missing id fails with a
     * NullPointerException, and a view that is not a TextView fails with a ClassCastException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the window's decor view, so any view of the activity's window can be found,
     * not just its content layout.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Builds a new SessionManager on the application context on each call and returns its user
     * details map. The tests read keys such as phone, emailid, farmid, farmname, usertype,
     * farmlist and walletbalance from it.
     */
    static HashMap<String, String> session() {
        return new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails();
    }

    /**
     * Looks only at the latest toast, and a null latest text gives false, so this can be polled
     * inside await. Tests call ShadowToast.reset before a save whose toast text may already be the
     * latest one, so the wait cannot pass early.
     */
    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Another owner's farm in the store, with one cow and the owner's wallet. */
    static Store.Farm clientFarm(String name, Store.Account consultant, long wallet) {
        // The store lock is held over the whole setup, so the account, the farm, both roles and
        // the animal become visible together to other code that locks the store.
        synchronized (server.store) {
            // The new owner gets a fresh phone number so it never collides with accounts made by
            // earlier calls. A loop of 25 calls therefore makes 25 distinct owners.
            Store.Account owner = server.store.addAccount(newPhone(), null, "Mohan Lal", "");
            owner.wallet = wallet;
            Store.Farm f = server.store.addFarm(name, "Hill Road", owner.id);
            // The owner role is set first and the consultant role second. That second role makes
            // this farm appear in the consultant's lists as a client farm.
            server.store.setRole(owner.id, f.id, "OWNER");
            server.store.setRole(consultant.id, f.id, "CONSULTANT");
            // Adds one animal tagged with the farm name plus " cow". After switching to this farm,
            // the select-farm test expects exactly that tag as the only animal item.
            animal(owner, name + " cow", "");
            return f;
        }
    }

    /** The user rows of the Manage Users screen. */
    static LinearLayout rows(Activity users) {
        // Each child of this layout is one user row holding user_name, user_phone, user_email and
        // chkbox_del_user.
        return users.findViewById(R.id.parent_linear_medical_layout);
    }

    static void typeRow(Activity users, int index, String name, String phone, String email) {
        // getChildAt returns null past the last row. The index must therefore point at a row added
        // with Add Row or loaded by a retrieve, or the next line throws.
        View row = rows(users).getChildAt(index);
        ((TextView) row.findViewById(R.id.user_name)).setText(name);
        ((TextView) row.findViewById(R.id.user_phone)).setText(phone);
        ((TextView) row.findViewById(R.id.user_email)).setText(email);
    }

    /** Forgot password from the login screen: the one-time code is read from the SMS stand-in. */
    static void resetPassword(String phone) {
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // its views and click listeners are ready.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_password).performClick();
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        type(reset, R.id.reset_phone_number, phone);
        reset.findViewById(R.id.reset_verify_phone).performClick();
        // The code section shows only after the server answers the verify request. The code is
        // therefore read from the store only after this wait.
        await(() -> reset.findViewById(R.id.reset_otp_section).isShown());
        String code;
        synchronized (server.store) {
            // The stored value is split on colons and the second field is taken as the code. For
            // example, "abc:4821" splits into ["abc", "4821"], giving "4821".
            code = server.store.otps.get(phone).split(":")[1];
        }
        // Each of the four boxes takes one character. The code must have at least four characters,
        // or substring throws. Any characters beyond the fourth are ignored.
        int[] boxes = {R.id.otp_edit_box1, R.id.otp_edit_box2, R.id.otp_edit_box3, R.id.otp_edit_box4};
        for (int i = 0; i < 4; i++) {
            type(reset, boxes[i], code.substring(i, i + 1));
        }
        reset.findViewById(R.id.reset_submit_otp).performClick();
        await(() -> reset.findViewById(R.id.reset_pwd_section).isShown());
        // Sets the account's password to the shared PASSWORD, the same one typed at sign-in, so
        // the caller can log in afterwards.
        type(reset, R.id.reset_new_password, PASSWORD);
        type(reset, R.id.reset_new_password_again, PASSWORD);
        reset.findViewById(R.id.reset_pwd_button).performClick();
        // Waiting for the return to the login screen makes sure the reset finished before the
        // caller tries to sign in.
        next(reset, LoginActivity.class);
    }

    @Test
    public void updateProfileSavesAndShowsNewValues() {
        Store.Account owner = paidAccount("OWNER");
        Store.Farm farm = farmOf(owner);
        HomeActivity home = login(owner);
        drawer(home, R.id.updateprofile);
        FarmDetailActivity detail = next(home, FarmDetailActivity.class);
        // The form fills itself from a server reply. Waiting for the loaded farm name keeps a late
        // load from overwriting the values typed below.
        await(() -> text(detail, R.id.farm_name).equals("Green Acres"));
        assertEquals(owner.phone, text(detail, R.id.owner_phone_number));

        String phone = newPhone();
        type(detail, R.id.farm_name, "Sunrise Dairy");
        type(detail, R.id.owner_name, "Ravi Patel");
        type(detail, R.id.owner_phone_number, phone);
        type(detail, R.id.owner_email, "ravi@sunrise.in");
        type(detail, R.id.farm_address, "Anand");
        detail.findViewById(R.id.btn_farm_save).performClick();
        await(() -> toasted("Details Updated Successfully"));

        // The checks read the same Farm and Account objects the test holds, so they pass only if
        // the server changed those instances in place.
        assertEquals("Sunrise Dairy", farm.name);
        assertEquals("Anand", farm.address);
        assertEquals("Ravi Patel", owner.name);
        assertEquals(phone, owner.phone);
        assertEquals("ravi@sunrise.in", owner.email);
        HashMap<String, String> user = session();
        // The session keeps the phone with a +91 prefix, while the store keeps the bare ten digits
        // typed into the form.
        assertEquals("+91" + phone, user.get("phone"));
        assertEquals("ravi@sunrise.in", user.get("emailid"));
        // Up to Home: a new Home shows the new values in the drawer header.
        View header = ((NavigationView) Robolectric.buildActivity(HomeActivity.class).setup().get()
                .findViewById(R.id.nav_view)).getHeaderView(0);
        // The header of the freshly built Home shows the new farm name, owner name and prefixed
        // phone.
        assertEquals("Sunrise Dairy", text(header, R.id.txtFarmName));
        assertEquals("Ravi Patel", text(header, R.id.txtUserName));
        assertEquals("+91" + phone, text(header, R.id.txtUserPhone));
    }

    @Test
    public void farmFormChecksNameAndPhoneAndServerRefusesTakenPhone() {
        Store.Account owner = paidAccount("OWNER");
        Store.Account other = paidAccount("OWNER");
        Store.Farm farm = farmOf(owner);
        HomeActivity home = login(owner);
        drawer(home, R.id.updateprofile);
        FarmDetailActivity detail = next(home, FarmDetailActivity.class);
        await(() -> text(detail, R.id.farm_name).equals("Green Acres"));
        // The same Save button is clicked for every attempt below, with one field made invalid at
        // a time.
        View save = detail.findViewById(R.id.btn_farm_save);

        // The form checks farm name, then owner name, then phone, and toasts on the first failure
        // without sending anything. That is why the farm name is still unchanged at the first
        // check without any waiting.
        type(detail, R.id.farm_name, "");
        save.performClick();
        assertEquals("Farm Name is required", ShadowToast.getTextOfLatestToast());
        type(detail, R.id.farm_name, "New Name");
        type(detail, R.id.owner_name, "");
        save.performClick();
        assertEquals("Owner Name is required", ShadowToast.getTextOfLatestToast());
        type(detail, R.id.owner_name, "Ravi");
        // Five digits fail the ten-digit rule.
        type(detail, R.id.owner_phone_number, "98765");
        save.performClick();
        assertEquals("Valid ten digit mobile number is required", ShadowToast.getTextOfLatestToast());
        assertEquals("Green Acres", farm.name);

        // A well-formed number that another account already holds passes the form's checks and
        // reaches the server, which refuses it. The next lines show that no field, neither in the
        // store nor in the session, was applied.
        type(detail, R.id.owner_phone_number, other.phone);
        save.performClick();
        await(() -> toasted("This phone number is already registered"));
        assertEquals("Green Acres", farm.name);
        assertEquals("Ravi Kumar", owner.name);
        assertEquals("Green Acres", session().get("farmname"));
    }

    @Test
    public void manageUsersAddsRetrievesAndRemovesUsers() {
        Store.Account owner = paidAccount("OWNER");
        Store.Farm farm = farmOf(owner);
        HomeActivity home = login(owner);
        home.findViewById(R.id.bt_manage_users).performClick();
        ManageUsersActivity users = next(home, ManageUsersActivity.class);
        // The role spinner reads as text (text() casts it), and its default is Manager, so the row
        // added here becomes a manager.
        assertEquals("Manager", text(users, R.id.spn_user_roles));
        users.findViewById(R.id.button_add_row).performClick();
        String phone = newPhone();
        typeRow(users, 0, "Suresh", phone, "suresh@example.com");
        users.findViewById(R.id.edit_user_save).performClick();
        await(() -> toasted(users.getString(R.string.data_saved)));

        Store.Account manager;
        synchronized (server.store) {
            // The screen shows the role as Manager, while the store records it as MANAGER.
            manager = server.store.accountByPhone(phone);
            assertNotNull(manager);
            assertEquals("MANAGER", server.store.roleOn(manager.id, farm.id));
        }
        assertEquals("Suresh", manager.name);

        // The next retrieve shows the manager, whose name and email can be changed.
        home.findViewById(R.id.bt_manage_users).performClick();
        // Each visit builds a new screen with no rows, so the saved user appears only after
        // Retrieve.
        ManageUsersActivity again = next(home, ManageUsersActivity.class);
        again.findViewById(R.id.button_retrieve_data).performClick();
        await(() -> rows(again).getChildCount() == 1);
        assertEquals("Suresh", text(rows(again).getChildAt(0), R.id.user_name));
        assertEquals(phone, text(rows(again).getChildAt(0), R.id.user_phone));
        // Loaded rows have their phone field disabled, so a saved user's phone cannot be changed
        // here. typeRow still writes the same phone back into it.
        assertFalse(rows(again).getChildAt(0).findViewById(R.id.user_phone).isEnabled());
        typeRow(again, 0, "Suresh Kumar", phone, "sk@example.com");
        // Clears the data_saved toast of the first save, so the wait below needs a new one.
        ShadowToast.reset();
        again.findViewById(R.id.edit_user_save).performClick();
        await(() -> toasted(again.getString(R.string.data_saved)));
        assertEquals("Suresh Kumar", manager.name);
        assertEquals("sk@example.com", manager.email);

        // Marked for deletion and saved: the manager no longer works on the farm.
        home.findViewById(R.id.bt_manage_users).performClick();
        ManageUsersActivity third = next(home, ManageUsersActivity.class);
        third.findViewById(R.id.button_retrieve_data).performClick();
        await(() -> rows(third).getChildCount() == 1);
        ((CheckBox) rows(third).getChildAt(0).findViewById(R.id.chkbox_del_user)).setChecked(true);
        third.findViewById(R.id.edit_user_save).performClick();
        // Polls until the store has no role for the manager on this farm. The account itself is
        // not checked and may remain.
        await(() -> server.store.roleOn(manager.id, farm.id) == null);
    }

    @Test
    public void addedUsersGetAPasswordAndSeeTheFarmInTheirRole() {
        Store.Account owner = paidAccount("OWNER");
        Store.Farm farm = farmOf(owner);
        String managerPhone = newPhone();
        String consultantPhone = newPhone();
        HomeActivity home = login(owner);
        // Runs twice, once per role. Each pass opens a new Manage Users screen, types the role
        // into the spinner and fills row 0.
        for (String role : new String[]{"Manager", "Consultant"}) {
            home.findViewById(R.id.bt_manage_users).performClick();
            ManageUsersActivity users = next(home, ManageUsersActivity.class);
            type(users, R.id.spn_user_roles, role);
            users.findViewById(R.id.button_add_row).performClick();
            // The email is left empty, which the save accepts.
            typeRow(users, 0, role + " One", role.equals("Manager") ? managerPhone : consultantPhone, "");
            // Clears the earlier data_saved toast so the second pass waits for its own.
            ShadowToast.reset();
            users.findViewById(R.id.edit_user_save).performClick();
            await(() -> toasted(users.getString(R.string.data_saved)));
        }

        assertEquals("Consultant One", server.store.accountByPhone(consultantPhone).name);

        // A new account has no password: sign-in fails until the password is reset.
        drawer(home, R.id.logout);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone, managerPhone);
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // Sign-in with the shared password fails because the newly added account has none yet.
        await(() -> toasted(login.getString(R.string.login_failed)));

        resetPassword(managerPhone);
        HomeActivity managerHome = login(server.store.accountByPhone(managerPhone));
        // The session stores the farm id as a string, so the number is turned into text by
        // concatenation with "".
        assertEquals("" + farm.id, session().get("farmid"));
        assertEquals("MANAGER", session().get("usertype"));
        // A manager's Home has Manage Users disabled.
        assertFalse(managerHome.findViewById(R.id.bt_manage_users).isEnabled());

        drawer(managerHome, R.id.logout);
        resetPassword(consultantPhone);
        login(server.store.accountByPhone(consultantPhone));
        assertEquals("CONSULTANT", session().get("usertype"));
        // Both lists end every entry with a comma. One farm with id 7 gives "7,", and its name
        // list likewise carries a trailing comma.
        assertEquals("" + farm.id + ",", session().get("farmlist"));
        assertEquals("Green Acres,", session().get("farmnamelist"));
    }

    @Test
    public void manageUsersChecksRowsAndRefusals() {
        Store.Account owner = paidAccount("OWNER");
        Store.Farm farm = farmOf(owner);
        HomeActivity home = login(owner);
        home.findViewById(R.id.bt_manage_users).performClick();
        ManageUsersActivity users = next(home, ManageUsersActivity.class);
        users.findViewById(R.id.button_add_row).performClick();
        View save = users.findViewById(R.id.edit_user_save);
        TextView name = rows(users).getChildAt(0).findViewById(R.id.user_name);
        TextView phone = rows(users).getChildAt(0).findViewById(R.id.user_phone);

        save.performClick();
        assertEquals("Required", name.getError().toString());
        typeRow(users, 0, "Suresh", "12345", "");
        save.performClick();
        assertEquals("Valid Number Required", phone.getError().toString());
        int roles;
        // Counts the roles after the form-side refusals, so the later checks can show that the
        // server refusals added none.
        synchronized (server.store) {
            roles = server.store.roles.size();
        }

        // The owner cannot also be a manager of the farm.
        typeRow(users, 0, "Ravi", owner.phone, "");
        save.performClick();
        await(() -> toasted("+91" + owner.phone + " already works on this farm as OWNER"));
        assertEquals("OWNER", server.store.roleOn(owner.id, farm.id));
        assertEquals(roles, server.store.roles.size());

        // An empty wallet locks Save.
        owner.wallet = 0;
        drawer(home, R.id.logout);
        HomeActivity emptyWallet = login(owner);
        emptyWallet.findViewById(R.id.bt_manage_users).performClick();
        ManageUsersActivity locked = next(emptyWallet, ManageUsersActivity.class);
        locked.findViewById(R.id.button_add_row).performClick();
        typeRow(locked, 0, "Suresh", newPhone(), "");
        locked.findViewById(R.id.edit_user_save).performClick();
        // After the click, Save is disabled and a dialog shows the lockedfeatures text. The role
        // count confirms nothing was saved.
        assertFalse(locked.findViewById(R.id.edit_user_save).isEnabled());
        TextView popup = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(locked.getString(R.string.lockedfeatures), popup.getText().toString());
        assertEquals(roles, server.store.roles.size());
    }

    @Test
    public void selectFarmSwitchesFarmRoleAnimalsAndBalance() {
        // An OCONSULTANT account has a farm of its own and, through clientFarm, the CONSULTANT
        // role on a client farm.
        Store.Account consultant = paidAccount("OCONSULTANT");
        Store.Farm own = farmOf(consultant);
        Store.Farm client = clientFarm("Hill View", consultant, 120);
        HomeActivity home = login(consultant);
        assertEquals("OCONSULTANT", session().get("usertype"));
        drawer(home, R.id.selectfarm);
        SelectOrgActivity select = next(home, SelectOrgActivity.class);
        select.findViewById(R.id.retrieve_myfarms).performClick();
        RadioGroup farms = select.findViewById(R.id.radiogroup_farm);
        // Two radio buttons appear after Retrieve: the own farm first and the client second. Each
        // is labelled with the farm name and a bracketed your_farm or your_client text.
        await(() -> farms.getChildCount() == 2);
        RadioButton ownRadio = (RadioButton) farms.getChildAt(0);
        RadioButton clientRadio = (RadioButton) farms.getChildAt(1);
        assertEquals("Green Acres(" + select.getString(R.string.your_farm) + ")", ownRadio.getText().toString());
        assertEquals("Hill View(" + select.getString(R.string.your_client) + ")", clientRadio.getText().toString());
        assertTrue(ownRadio.isChecked());

        clientRadio.setChecked(true);
        // The toast comes at once, but the wallet, farm id, role and animal list follow the server
        // reply. The test therefore waits for the client owner's balance of 120 before checking
        // the rest.
        select.findViewById(R.id.org_select).performClick();
        assertEquals("Hill View Selected", ShadowToast.getTextOfLatestToast());
        await(() -> "120".equals(session().get("walletbalance")));
        assertEquals("" + client.id, session().get("farmid"));
        assertEquals("CONSULTANT", session().get("usertype"));
        // DummyContent.ITEMS holds the selected farm's animals. The client farm has only the one
        // animal clientFarm added.
        assertEquals(1, DummyContent.ITEMS.size());
        assertEquals("Hill View cow", DummyContent.ITEMS.get(0).animal_tag_name);

        // Home as a consultant of the client farm: its name in the title, no user or farm management.
        HomeActivity clientHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A Home built after the switch shows the client farm in its title. It disables Manage
        // Users and hides Farm Management, but keeps Select Farm.
        assertTrue(clientHome.getSupportActionBar().getTitle().toString().endsWith(" - Hill View"));
        assertFalse(clientHome.findViewById(R.id.bt_manage_users).isEnabled());
        NavigationView nav = clientHome.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.farmmanagement).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.selectfarm).isVisible());

        // Back to the own farm: the role is OCONSULTANT again.
        drawer(clientHome, R.id.selectfarm);
        SelectOrgActivity back = next(clientHome, SelectOrgActivity.class);
        // Select before any farm is retrieved and chosen changes nothing.
        back.findViewById(R.id.org_select).performClick();
        // No Retrieve has run, so no farm is chosen. Select only toasts, and a new Home's title
        // still names the client farm.
        assertEquals("No Farm Selected", ShadowToast.getTextOfLatestToast());
        assertTrue(Robolectric.buildActivity(HomeActivity.class).setup().get()
                .getSupportActionBar().getTitle().toString().endsWith(" - Hill View"));
        back.findViewById(R.id.retrieve_myfarms).performClick();
        RadioGroup again = back.findViewById(R.id.radiogroup_farm);
        await(() -> again.getChildCount() == 2);
        // After Retrieve, the farm now in the session, the client, is the checked one.
        assertTrue(((RadioButton) again.getChildAt(1)).isChecked());
        ((RadioButton) again.getChildAt(0)).setChecked(true);
        back.findViewById(R.id.org_select).performClick();
        // Returning to the own farm brings back the balance 500 in the session, the farm id of the
        // own farm and the OCONSULTANT role.
        await(() -> "500".equals(session().get("walletbalance")));
        assertEquals("" + own.id, session().get("farmid"));
        assertEquals("OCONSULTANT", session().get("usertype"));
    }

    @Test
    public void selectFarmWithBracketAndCommaInItsName() {
        Store.Account consultant = paidAccount("OCONSULTANT");
        // The name holds a bracket and a comma, the characters used in the radio label and in the
        // comma-terminated farm lists. The checks below show the id and the full name still come
        // through selection.
        Store.Farm client = clientFarm("Patel (East), Anand", consultant, 120);
        HomeActivity home = login(consultant);
        drawer(home, R.id.selectfarm);
        SelectOrgActivity select = next(home, SelectOrgActivity.class);
        select.findViewById(R.id.retrieve_myfarms).performClick();
        RadioGroup farms = select.findViewById(R.id.radiogroup_farm);
        await(() -> farms.getChildCount() == 2);
        RadioButton clientRadio = (RadioButton) farms.getChildAt(1);
        assertEquals("Patel (East), Anand(" + select.getString(R.string.your_client) + ")", clientRadio.getText().toString());
        clientRadio.setChecked(true);
        select.findViewById(R.id.org_select).performClick();
        assertEquals("" + client.id, session().get("farmid"));
        assertEquals("Patel (East), Anand", session().get("farmname"));
        await(() -> "120".equals(session().get("walletbalance")));
    }


    @Test
    public void leavingSelectFarmOrManageUsersBeforeTheReply() {
        login(paidAccount("OCONSULTANT"));
        // Both screens are built directly after login has set the session. Each is given the
        // button that starts its server request.
        leaveWhileLoading(Robolectric.buildActivity(SelectOrgActivity.class).setup(), R.id.retrieve_myfarms);
        leaveWhileLoading(Robolectric.buildActivity(ManageUsersActivity.class).setup(), R.id.button_retrieve_data);
    }

    @Test
    public void manageFarmsAddsEditsAndRecommendsTheApp() {
        Store.Account consultant = paidAccount("OCONSULTANT");
        HomeActivity home = login(consultant);
        drawer(home, R.id.farmmanagement);
        ManageFarmsActivity farms = next(home, ManageFarmsActivity.class);
        RecyclerView list = farms.findViewById(R.id.farm_list_disp);

        farms.findViewById(R.id.edit_add_farm).performClick();
        // Robolectric does not hand results back between activities. The started intent is
        // therefore kept so the form's result can be delivered by hand below.
        Intent addIntent = shadowOf(farms).peekNextStartedActivity();
        FarmDetailActivity add = next(farms, FarmDetailActivity.class);
        String ownerPhone = newPhone();
        type(add, R.id.farm_name, "River Side");
        type(add, R.id.owner_name, "Gopal");
        type(add, R.id.owner_phone_number, ownerPhone);
        add.findViewById(R.id.btn_farm_save).performClick();
        // Save finishes the form only after the server has answered.
        await(add::isFinishing);
        // Delivers the form's result code and intent to Manage Farms, as if returning to it. The
        // list then reports one farm.
        shadowOf(farms).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("Showing 1 of 1 farms", text(farms, R.id.txt_display_recs));

        Store.Account owner;
        Store.Farm farm;
        synchronized (server.store) {
            owner = server.store.accountByPhone(ownerPhone);
            // The new owner's only role points at the new farm. Adding the farm also makes the
            // consultant a CONSULTANT on it and marks the owner's account as Free.
            farm = server.store.farms.get(server.store.rolesOf(owner.id).get(0).farmId);
            assertEquals("OWNER", server.store.roleOn(owner.id, farm.id));
            assertEquals("CONSULTANT", server.store.roleOn(consultant.id, farm.id));
        }
        assertEquals("River Side", farm.name);
        assertEquals("Free", owner.registered);

        // Edit from the row: the form loads the farm, the row and the server take the new values.
        await(() -> list.getLayoutManager().findViewByPosition(0) != null);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("River Side", text(row, R.id.id_farmname_display));
        assertEquals(ownerPhone, text(row, R.id.id_phonenumber_display));
        row.findViewById(R.id.id_farmname_display).performClick();
        Intent editIntent = shadowOf(farms).peekNextStartedActivity();
        FarmDetailActivity edit = next(farms, FarmDetailActivity.class);
        await(() -> text(edit, R.id.owner_name).equals("Gopal"));
        type(edit, R.id.farm_name, "River Bank");
        edit.findViewById(R.id.btn_farm_save).performClick();
        await(edit::isFinishing);
        shadowOf(farms).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("River Bank", farm.name);
        // Waits for the layout pass after the result, so the row is rebound with the new name.
        await(() -> !list.isLayoutRequested());
        assertEquals("River Bank", text(list.getLayoutManager().findViewByPosition(0), R.id.id_farmname_display));

        // Recommend the app over WhatsApp from the row.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installs the messaging app's package so the share button opens a view intent instead of
        // some other path. getNextStartedActivity then takes that intent.
        shadowOf(farms.getPackageManager()).installPackage(whatsapp);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.id_button_share_app).performClick();
        Intent share = shadowOf(farms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        // The link carries the owner's number after a 91 prefix, followed by a text parameter.
        assertTrue(share.getDataString().startsWith("https://api.whatsapp.com/send?phone=91" + ownerPhone + "&text="));
    }

    @Test
    public void clientFarmsPageTwentyAtATime() {
        Store.Account consultant = paidAccount("OCONSULTANT");
        // Makes 25 client farms, named Farm 1 to Farm 25.
        for (int i = 1; i <= 25; i++) {
            clientFarm("Farm " + i, consultant, 0);
        }
        HomeActivity home = login(consultant);
        drawer(home, R.id.farmmanagement);
        ManageFarmsActivity farms = next(home, ManageFarmsActivity.class);
        farms.findViewById(R.id.retrieve_farms).performClick();
        // Retrieve fetches the first page of 20 of the 25 farms.
        await(() -> "Showing 20 of 25 farms".equals(text(farms, R.id.txt_display_recs)));

        // The twentieth farm is a farm row, followed by the loading row; scrolling to it loads the rest.
        RecyclerView list = farms.findViewById(R.id.farm_list_disp);
        // Scrolls to index 19, the last loaded farm, and idles the main looper so the row is laid
        // out.
        list.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        View twentieth = list.getLayoutManager().findViewByPosition(19);
        assertNotNull("the twentieth farm shows as the loading row", twentieth.findViewById(R.id.id_farmname_display));
        // The list runs newest first, so position i holds Farm (25 - i). Position 19 is therefore
        // Farm 6, and position 24 later is Farm 1.
        assertEquals("Farm 6", text(twentieth, R.id.id_farmname_display));
        // Reaching the last row asks for the next page, which brings the remaining 5 farms.
        await(() -> "Showing 25 of 25 farms".equals(text(farms, R.id.txt_display_recs)));
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollToPosition(24);
        await(() -> list.getLayoutManager().findViewByPosition(24) != null);
        assertEquals("Farm 1", text(list.getLayoutManager().findViewByPosition(24), R.id.id_farmname_display));
    }

    @Test
    public void failedNextPageIsAskedForAgainOnScroll() {
        Store.Account consultant = paidAccount("OCONSULTANT");
        // 21 farms make a full first page of 20 and a one-farm second page.
        for (int i = 1; i <= 21; i++) {
            clientFarm("Farm " + i, consultant, 0);
        }
        HomeActivity home = login(consultant);
        drawer(home, R.id.farmmanagement);
        ManageFarmsActivity farms = next(home, ManageFarmsActivity.class);
        farms.findViewById(R.id.retrieve_farms).performClick();
        await(() -> "Showing 20 of 21 farms".equals(text(farms, R.id.txt_display_recs)));

        // The server no longer knows the consultant when the second page is asked for.
        synchronized (server.store) {
            // Removes the consultant from the store, so the second-page request fails with Unknown
            // user.
            server.store.accounts.remove(consultant.id);
        }
        RecyclerView list = farms.findViewById(R.id.farm_list_disp);
        list.scrollToPosition(19);
        await(() -> toasted("Unknown user"));
        synchronized (server.store) {
            // Puts the same account object back under its id, so the retry succeeds.
            server.store.accounts.put(consultant.id, consultant);
        }
        // Scrolling back to the top and idling before scrolling down again makes the list reach
        // index 19 anew. That triggers a second request for the page.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(19);
        await(() -> "Showing 21 of 21 farms".equals(text(farms, R.id.txt_display_recs)));
    }
}
