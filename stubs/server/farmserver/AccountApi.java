/*
 * Part of the server stand-in (see FarmServer): sign-in, registration, password reset, the one-time
 * codes (printed to the log in place of an SMS), session revalidation, the server alert and the
 * support contacts.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static farmserver.FarmServer.fail;
import static farmserver.FarmServer.ok;
import static farmserver.FarmServer.str;

class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final FarmServer server;
    private final Store store;

    private AccountApi(FarmServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(FarmServer s) {
        AccountApi a = new AccountApi(s);
        s.route("login_url", (q, b) -> a.login(q.get("phonenumber"), q.get("password")));
        s.route("verify_phone_url", (q, b) -> a.sendOtp(q.get("phonenumber"), q.get("action")));
        s.route("submit_otp_url", (q, b) -> a.checkOtp(q.get("phonenumber"), q.get("otp")));
        s.route("register_url", (q, b) -> a.registerFarm(b));
        s.route("reset_pwd_url", (q, b) -> a.resetPassword(b));
        s.route("farmuser_valid_url", (q, b) -> a.validate(q));
        s.route("update_alert_seen", (q, b) -> a.alertSeen(b));
        s.route("contactlist_url", (q, b) -> a.contacts());
    }

    /** The plain text of a password that the app encrypted with the shared key and IV. */
    String decrypt(String sent) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(server.settings.getProperty("encrypt_key").getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(server.settings.getProperty("init_vector").getBytes(StandardCharsets.UTF_8)));
            return new String(c.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject sendOtp(String rawPhone, String action) {
        Store.Account a = store.accountByPhone(rawPhone);
        String phone = Store.phone(rawPhone);
        if (phone.length() != 10) {
            return fail("Enter a valid 10 digit mobile number");
        }
        if ("REGISTER".equals(action) && a != null) {
            return fail("This phone number is already registered");
        }
        if (!"REGISTER".equals(action) && a == null) {
            return fail("This phone number is not registered");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        store.otps.put(phone, action + ":" + code);
        FarmServer.log("SMS to +91" + phone + ": your " + action + " OTP is " + code);
        JsonObject o = ok();
        o.addProperty("message", "OTP sent to +91" + phone);
        o.addProperty("timeremaining", 60);
        return o;
    }

    /** The action of the pending code when it matches, else null; a matched code is used up. */
    private String useOtp(String phone, String code) {
        String pending = store.otps.get(phone);
        if (pending == null || code == null || !pending.endsWith(":" + code)) {
            return null;
        }
        store.otps.remove(phone);
        return pending.substring(0, pending.indexOf(':'));
    }

    private JsonObject checkOtp(String rawPhone, String code) {
        String phone = Store.phone(rawPhone);
        String action = useOtp(phone, code);
        if (action == null) {
            return fail("Invalid OTP");
        }
        store.verified.put(phone, action);
        JsonObject o = ok();
        o.addProperty("message", "OTP verified");
        return o;
    }

    private JsonObject registerFarm(JsonObject b) {
        String phone = Store.phone(str(b, "phonenumber"));
        if (store.accountByPhone(phone) != null) {
            return fail("This phone number is already registered");
        }
        if (!"REGISTER".equals(store.verified.get(phone))) {
            return fail("Verify the phone number first");
        }
        String role = str(b, "usertype");
        if (!role.equals("OWNER") && !role.equals("OCONSULTANT")) {
            return fail("Unknown user type");
        }
        store.verified.remove(phone);
        Store.Account a = store.addAccount(phone, str(b, "password"), str(b, "username"), str(b, "emailid"));
        Store.Farm f = store.addFarm(str(b, "farmname"), str(b, "farmaddress"), a.id);
        f.promoCode = str(b, "promocode");
        store.setRole(a.id, f.id, role);
        return ok();
    }

    private JsonObject resetPassword(JsonObject b) {
        String phone = Store.phone(str(b, "phonenumber"));
        Store.Account a = store.accountByPhone(phone);
        if (a == null || !"RESETPASSWORD".equals(store.verified.get(phone))) {
            return fail("Verify the phone number first");
        }
        if (decrypt(str(b, "password")) == null) {
            return fail("Invalid password");
        }
        store.verified.remove(phone);
        a.password = str(b, "password");
        return ok();
    }

    private JsonObject login(String rawPhone, String password) {
        Store.Account a = store.accountByPhone(rawPhone);
        if (a == null || password == null) {
            return fail("Invalid phone number or password");
        }
        // Only a pending login code is used up here: a register or reset code stays pending.
        boolean byOtp = ("LOGIN:" + password).equals(store.otps.get(a.phone)) && useOtp(a.phone, password) != null;
        String plain = decrypt(password);
        if (!byOtp && (plain == null || !plain.equals(decrypt(a.password)))) {
            return fail("Invalid phone number or password");
        }
        List<Store.Role> roles = store.rolesOf(a.id);
        boolean consultant = roles.stream().anyMatch(r -> r.role.endsWith("CONSULTANT"));
        JsonObject o = ok();
        if (consultant) {
            o.addProperty("singlerecord", false);
            JsonArray users = new JsonArray();
            for (Store.Role r : roles) {
                Store.Farm f = store.farms.get(r.farmId);
                Store.Account payer = store.payer(f);
                JsonArray row = new JsonArray();
                for (String v : new String[]{"" + a.id, "" + f.id, f.name, a.name, "+91" + a.phone, r.role, "", "", "",
                        "" + payer.wallet, a.email, "" + payer.daysRemain}) {
                    row.add(v);
                }
                users.add(row);
            }
            o.add("users", users);
            return o;
        }
        o.addProperty("singlerecord", true);
        Store.Role r = roles.isEmpty() ? null : roles.get(0);
        Store.Farm f = r == null ? null : store.farms.get(r.farmId);
        Store.Account payer = f == null ? a : store.payer(f);
        o.addProperty("user_name", a.name);
        o.addProperty("farm_name", f == null ? "" : f.name);
        o.addProperty("user_type", r == null ? "CONSULTANT" : r.role);
        o.addProperty("phonenumber", "+91" + a.phone);
        o.addProperty("user_id", "" + a.id);
        o.addProperty("farm_id", f == null ? "0" : "" + f.id);
        o.addProperty("registered_type", payer.registered);
        o.addProperty("alerttext", a.alertText);
        o.addProperty("alertheader", a.alertHeader);
        o.addProperty("wallet_balance", "" + payer.wallet);
        o.addProperty("emailid", a.email);
        o.addProperty("daysremain", "" + payer.daysRemain);
        if (f != null) {
            o.add("farmdata", store.herdRows(f.id));
        }
        return o;
    }

    private JsonObject validate(Map<String, String> q) {
        Store.Account a = store.account(q.getOrDefault("user_id", ""));
        String farmId = q.getOrDefault("farm_id", "");
        Store.Farm f = store.farm(farmId);
        if (a == null || (!"0".equals(farmId) && (f == null || store.roleOn(a.id, f.id) == null))) {
            return fail("Your session is no longer valid");
        }
        Store.Account payer = f == null ? a : store.payer(f);
        JsonObject o = ok();
        o.addProperty("alerttext", a.alertText);
        o.addProperty("alertheader", a.alertHeader);
        o.addProperty("wallet_balance", "" + payer.wallet);
        o.addProperty("daysremain", "" + payer.daysRemain);
        return o;
    }

    private JsonObject alertSeen(JsonObject b) {
        Store.Account a = store.account(str(b, "user_id"));
        if (a == null) {
            return fail("Unknown user");
        }
        a.alertText = "";
        a.alertHeader = "";
        return ok();
    }

    private JsonObject contacts() {
        JsonArray rows = new JsonArray();
        for (String k : new String[]{"Phone", "Email"}) {
            JsonArray row = new JsonArray();
            row.add(k);
            row.add(server.settings.getProperty("contact_" + k.toLowerCase(), ""));
            rows.add(row);
        }
        JsonObject o = ok();
        o.add("contactlist", rows);
        return o;
    }
}
