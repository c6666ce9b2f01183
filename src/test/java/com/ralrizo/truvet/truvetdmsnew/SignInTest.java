/*
 * Sign-in tests drive the login, register and reset-password screens against the in-process farm
 * server. The server keeps each pending one-time code in store.otps under the phone, as the action
 * name, a colon and the code, and otp() reads it from there as if it had been texted. Register and
 * reset reveal their sections in order, first phone, then code, then form, and the helpers wait
 * for each section to show before typing into it. Session results are checked through
 * SessionManager or directly in the "TruvetDMS" shared preferences.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import farmserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-in jobs from the login screen: register a farm, reset the password, log in, stay signed in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

    /** The code the server "texted" to the phone for the action. */
    static String otp(String phone, String action) {
        // The otps map is read while holding the store's lock, the same lock the tests take when
        // editing the store.
        synchronized (server.store) {
            String pending = server.store.otps.get(phone);
            // The assertion message is the pending value itself, so a failure shows which code was
            // waiting, or null when none was.
            assertTrue(pending, pending != null && pending.startsWith(action + ":"));
            // Strips the action and colon: a pending "LOGIN:1234" returns "1234".
            return pending.substring(action.length() + 1);
        }
    }

    static void typeOtp(Activity activity, String code) {
        int[] boxes = {R.id.otp_edit_box1, R.id.otp_edit_box2, R.id.otp_edit_box3, R.id.otp_edit_box4};
        // Types one character into each of the four boxes; a code shorter than four characters
        // makes substring throw.
        for (int i = 0; i < 4; i++) {
            type(activity, boxes[i], code.substring(i, i + 1));
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens Register from the login screen and gets past the phone's OTP. */
    static RegisterActivity verifiedRegister(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.register_phone_number, phone);
        click(reg, R.id.verify_phone);
        await(() -> shown(reg, R.id.otp_section));
        // The code is read from the server only after the OTP section shows, which means the
        // request has already been handled.
        typeOtp(reg, otp(phone, "REGISTER"));
        click(reg, R.id.submit_otp);
        await(() -> shown(reg, R.id.register_section));
        return reg;
    }

    static LoginActivity typeLogin(LoginActivity login, String phone, String password) {
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
        return login;
    }

    @Test
    public void registerFarmThenLogIn() {
        String phone = newPhone();
        RegisterActivity reg = verifiedRegister(phone);
        type(reg, R.id.farm_name, "Sunrise Dairy");
        type(reg, R.id.farm_address, "Canal Road");
        type(reg, R.id.person_name, "Meena Devi");
        type(reg, R.id.email_register, "meena@example.com");
        type(reg, R.id.password, "milk1234");
        type(reg, R.id.confirm_password, "milk1234");
        click(reg, R.id.register_button);

        // A successful registration returns to the login screen with a success message and no
        // progress dialog left open.
        LoginActivity login = next(reg, LoginActivity.class);
        assertNull(ShowProgress.getInstance().mDialog);
        assertEquals("Farm Registered Successfully", ((TextView) login.findViewById(R.id.login_message)).getText().toString());
        synchronized (server.store) {
            Store.Account a = server.store.accountByPhone(phone);
            assertEquals("Meena Devi", a.name);
            // A new registration is unpaid ("Free"), has an empty wallet and owns its new farm.
            assertEquals("Free", a.registered);
            assertEquals(0, a.wallet);
            Store.Farm f = farmOf(a);
            assertEquals("Sunrise Dairy", f.name);
            assertEquals("Canal Road", f.address);
            assertEquals("OWNER", server.store.roleOn(a.id, f.id));
        }
        HomeActivity home = next(typeLogin(login, phone, "milk1234"), HomeActivity.class);
        assertEquals("Sunrise Dairy", ((TextView) home.findViewById(R.id.nav_view).findViewById(R.id.txtFarmName)).getText().toString());
    }

    @Test
    public void registerRefusesTakenPhoneWrongOtpAndBadForm() {
        Store.Account taken = paidAccount("OWNER");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.register_phone_number, taken.phone);
        click(reg, R.id.verify_phone);
        awaitToast("This phone number is already registered");
        assertFalse(shown(reg, R.id.otp_section));

        String phone = newPhone();
        type(reg, R.id.register_phone_number, phone);
        click(reg, R.id.verify_phone);
        await(() -> shown(reg, R.id.otp_section));
        String code = otp(phone, "REGISTER");
        // Whichever of 1111 or 2222 differs from the real code is used, so the entered code is
        // always wrong.
        typeOtp(reg, code.equals("1111") ? "2222" : "1111");
        click(reg, R.id.submit_otp);
        awaitToast("Invalid OTP");
        assertFalse(shown(reg, R.id.register_section));
        typeOtp(reg, code);
        click(reg, R.id.submit_otp);
        await(() -> shown(reg, R.id.register_section));

        // The form: a missing farm name and passwords that differ stop it before the server.
        type(reg, R.id.person_name, "Meena Devi");
        type(reg, R.id.password, "milk1234");
        type(reg, R.id.confirm_password, "milk9999");
        click(reg, R.id.register_button);
        assertEquals(reg.getString(R.string.farm_name_req), ((TextView) reg.findViewById(R.id.farm_name)).getError().toString());
        assertEquals(reg.getString(R.string.error_incorrect_password), ((TextView) reg.findViewById(R.id.password)).getError().toString());

        // Both passwords left empty stop it too.
        type(reg, R.id.farm_name, "Sunrise Dairy");
        type(reg, R.id.password, "");
        type(reg, R.id.confirm_password, "");
        click(reg, R.id.register_button);
        assertEquals(reg.getString(R.string.error_incorrect_password), ((TextView) reg.findViewById(R.id.password)).getError().toString());

        // The server's refusal shows in the form: the phone was taken after it was verified.
        type(reg, R.id.password, "milk1234");
        type(reg, R.id.confirm_password, "milk1234");
        synchronized (server.store) {
            // The phone gets an account only after its code was verified, so the check happens at
            // submit on the server side.
            server.store.addAccount(phone, "x", "Someone Else", "");
        }
        click(reg, R.id.register_button);
        await(() -> "This phone number is already registered".equals(((TextView) reg.findViewById(R.id.register_error)).getText().toString()));
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() {
        Store.Account a = paidAccount("OWNER");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_forgot_password);
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        type(reset, R.id.reset_phone_number, a.phone);
        click(reset, R.id.reset_verify_phone);
        await(() -> shown(reset, R.id.reset_otp_section));
        typeOtp(reset, otp(a.phone, "RESETPASSWORD"));
        click(reset, R.id.reset_submit_otp);
        await(() -> shown(reset, R.id.reset_pwd_section));
        // Empty new passwords are refused on the screen before any request.
        click(reset, R.id.reset_pwd_button);
        assertEquals(reset.getString(R.string.error_incorrect_password), ((TextView) reset.findViewById(R.id.reset_new_password)).getError().toString());
        type(reset, R.id.reset_new_password, "newpass55");
        type(reset, R.id.reset_new_password_again, "newpass55");
        click(reset, R.id.reset_pwd_button);

        LoginActivity again = next(reset, LoginActivity.class);
        // After the reset the old PASSWORD fails and no activity starts; only the new password
        // reaches Home.
        typeLogin(again, a.phone, PASSWORD);
        awaitToast(again.getString(R.string.login_failed));
        assertNull(shadowOf(again).getNextStartedActivity());
        next(typeLogin(again, a.phone, "newpass55"), HomeActivity.class);
    }

    @Test
    public void ownerLogsInWithPasswordAndStaysLoggedIn() {
        Store.Account a = paidAccount("OWNER");
        animal(a, "GIR-7", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.login_button);
        TextInputLayout phoneLayout = login.findViewById(R.id.login_phone_layout);
        TextInputLayout passwordLayout = login.findViewById(R.id.login_password_layout);
        // A five-digit phone shows the phone error and keeps the button disabled; the short
        // password "ab" then keeps it disabled too.
        type(login, R.id.login_phone, "98765");
        assertEquals(login.getString(R.string.error_valid_phone_number), phoneLayout.getError().toString());
        assertFalse(button.isEnabled());
        type(login, R.id.login_phone, a.phone);
        type(login, R.id.login_password, "ab");
        assertNull(phoneLayout.getError());
        assertEquals(login.getString(R.string.invalid_password), passwordLayout.getError().toString());
        assertFalse(button.isEnabled());

        typeLogin(login, a.phone, "wrong123");
        // Both fields pass the on-screen rules, so the button is enabled and the wrong password is
        // refused only by the server.
        assertTrue(button.isEnabled());
        awaitToast(login.getString(R.string.login_failed));
        assertNull(shadowOf(login).getNextStartedActivity());

        next(typeLogin(login, a.phone, PASSWORD), HomeActivity.class);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The session stores the farm id as a string, so the test compares it with "" + id.
        assertEquals("" + farmOf(a).id, session.getFarmId());
        assertEquals("OWNER", session.getUserType());
        assertEquals("Paid", session.getUserDetails().get(SessionManager.KEY_REGISTERED_TYPE));
        // Login loads the farm's animals into the DummyContent cache.
        assertTrue(DummyContent.ITEM_MAP.values().stream().anyMatch(i -> i.animal_tag_name.equals("GIR-7")));

        // Started again while logged in, the launcher goes straight to Home.
        LoginActivity relaunched = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the session still logged in, the login screen forwards straight to Home without
        // showing its form.
        next(relaunched, HomeActivity.class);
    }

    @Test
    public void consultantLogsInWithOtp() {
        // This account's own role is OCONSULTANT; it also gets CONSULTANT on another owner's farm.
        Store.Account c = paidAccount("OCONSULTANT");
        Store.Farm client = farmOf(paidAccount("OWNER"));
        synchronized (server.store) {
            server.store.setRole(c.id, client.id, "CONSULTANT");
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_use_otp);
        assertTrue(shown(login, R.id.login_request_otp));
        type(login, R.id.login_phone, c.phone);
        click(login, R.id.login_request_otp);
        awaitToast("OTP sent to +91" + c.phone);
        String code = otp(c.phone, "LOGIN");
        // In OTP mode the password field takes the code, and the five-character value here is
        // flagged as an invalid OTP.
        type(login, R.id.login_password, "12345");
        assertEquals(login.getString(R.string.invalid_otp),
                ((TextInputLayout) login.findViewById(R.id.login_password_layout)).getError().toString());

        typeLogin(login, c.phone, code.equals("1111") ? "2222" : "1111");
        awaitToast(login.getString(R.string.login_failed));
        HomeActivity home = next(typeLogin(login, c.phone, code), HomeActivity.class);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TruvetDMS", 0);
        Store.Farm own = farmOf(c);
        assertEquals("OCONSULTANT", prefs.getString(SessionManager.KEY_USERTYPE, null));
        assertEquals("" + own.id, prefs.getString(SessionManager.KEY_FARMID, null));
        assertEquals("" + c.id, prefs.getString(SessionManager.KEY_USERID, null));
        assertEquals("Ravi Kumar", prefs.getString(SessionManager.KEY_USERNAME, null));
        // Both lists end with a comma and line up by position: the client farm with CONSULTANT
        // first, then the own farm with OCONSULTANT.
        assertEquals(client.id + "," + own.id + ",", prefs.getString(SessionManager.KEY_FARMLIST, null));
        assertEquals("CONSULTANT,OCONSULTANT,", prefs.getString(SessionManager.KEY_FARMROLELIST, null));
        android.view.Menu drawer = ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.selectfarm).isVisible());
        assertTrue(drawer.findItem(R.id.farmmanagement).isVisible());
        synchronized (server.store) {
            // A successful OTP login removes the pending code, so it cannot be used again.
            assertNull(server.store.otps.get(c.phone));
        }
    }

    @Test
    public void revalidatesAfterSixHoursAndLogsOutWhenRefused() {
        Store.Account a = paidAccount("OWNER");
        login(a);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TruvetDMS", 0);
        // Seven hours back is older than the six-hour revalidation interval, so the next check is
        // due.
        long sevenHoursAgo = System.currentTimeMillis() - 7 * 3600_000L;

        // Due and still valid: Home, entered again, takes the server's wallet and days.
        synchronized (server.store) {
            a.wallet = 800;
            a.daysRemain = 20;
        }
        // commit() writes synchronously, so the activity built next reads the old timestamp.
        prefs.edit().putString(SessionManager.KEY_LASTCHECK, "" + sevenHoursAgo).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> "800".equals(prefs.getString(SessionManager.KEY_WALLETBALANCE, null)));
        assertEquals("20", prefs.getString(SessionManager.KEY_DAYSREMAIN, null));
        // The last-check time moves forward after a successful revalidation.
        assertTrue(Long.parseLong(prefs.getString(SessionManager.KEY_LASTCHECK, "0")) > sevenHoursAgo);

        // Due and no longer valid (the role is gone): the next screen's checkLogin logs out.
        synchronized (server.store) {
            server.store.removeRole(a.id, farmOf(a).id);
        }
        prefs.edit().putString(SessionManager.KEY_LASTCHECK, "" + sevenHoursAgo).commit();
        // The calculator screen runs its login check with the role gone, and the refusal sends it
        // to the login screen with the session cleared.
        click(home, R.id.bt_calculator);
        CalveCalcActivity calc = next(home, CalveCalcActivity.class);
        next(calc, LoginActivity.class);
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }
}
