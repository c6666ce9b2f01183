/*
 * Part of the server stand-in (see FarmServer): farm profiles, users of a farm, farm selection for consultants and client farms.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static farmserver.FarmServer.fail;
import static farmserver.FarmServer.ok;
import static farmserver.FarmServer.str;

class FarmsApi {
    private final Store store;

    private FarmsApi(FarmServer server) {
        this.store = server.store;
    }

    static void register(FarmServer s) {
        FarmsApi api = new FarmsApi(s);
        s.farms = api;
        s.route("get_farmdetails_url", (q, b) -> api.farmDetails(q.getOrDefault("farm_id", "")));
        s.route("manage_farm_url", (q, b) -> api.manageFarm(b));
        s.route("get_farmlist_url", (q, b) -> api.clientFarms(q));
        s.route("getfarms_url", (q, b) -> api.myFarms(q.getOrDefault("req_user_id", "")));
        s.route("animals_list_balance_url", (q, b) -> api.animalsAndBalance(q.getOrDefault("farmid", "")));
        s.route("user_mgr_list", (q, b) -> api.users(q.getOrDefault("farmid", ""), "MANAGER"));
        s.route("user_con_list", (q, b) -> api.users(q.getOrDefault("farmid", ""), "CONSULTANT"));
        s.route("user_mgrupd_url", (q, b) -> api.saveUsers(b, "MANAGER"));
        s.route("user_conupd_url", (q, b) -> api.saveUsers(b, "CONSULTANT"));
    }

    private static JsonArray row(String... cells) {
        JsonArray r = new JsonArray();
        for (String c : cells) {
            r.add(c);
        }
        return r;
    }

    private JsonObject farmDetails(String farmId) {
        Store.Farm f = store.farm(farmId);
        if (f == null) {
            return fail("Farm not found");
        }
        Store.Account owner = store.payer(f);
        JsonObject o = ok();
        o.addProperty("phonenumber", "+91" + owner.phone);
        o.addProperty("farm_name", f.name);
        o.addProperty("farm_address", f.address);
        o.addProperty("user_name", owner.name);
        o.addProperty("emailid", owner.email);
        o.addProperty("user_id", "" + owner.id);
        o.addProperty("promo_code", f.promoCode);
        return o;
    }

    /**
     * farm_id "0" adds a client farm for a consultant: the owner is the account with that phone, or
     * a new one (it gets a password through the app's password reset). Otherwise the farm and its
     * owner are changed, by the owner or a consultant of the farm.
     */
    private JsonObject manageFarm(JsonObject b) {
        Store.Account req = store.account(str(b, "req_user_id"));
        if (req == null) {
            return fail("Unknown user");
        }
        String phone = Store.phone(str(b, "phonenumber"));
        if (phone.length() != 10) {
            return fail("Enter a valid 10 digit mobile number");
        }
        if (str(b, "farmname").trim().isEmpty() || str(b, "username").trim().isEmpty()) {
            return fail("Farm name and owner name are required");
        }
        Store.Account holder = store.accountByPhone(phone);
        if ("0".equals(str(b, "farm_id"))) {
            if (store.rolesOf(req.id).stream().noneMatch(r -> r.role.equals("OCONSULTANT"))) {
                return fail("Only a consultant can add client farms");
            }
            if (holder == req) {
                return fail("Enter the farm owner's phone number");
            }
            Store.Account owner = holder != null ? holder
                    : store.addAccount(phone, null, str(b, "username"), str(b, "emailid"));
            Store.Farm f = store.addFarm(str(b, "farmname"), str(b, "farmaddress"), owner.id);
            f.promoCode = str(b, "promocode");
            store.setRole(owner.id, f.id, "OWNER");
            store.setRole(req.id, f.id, "CONSULTANT");
            JsonObject o = ok();
            o.addProperty("farmid", "" + f.id);
            return o;
        }
        Store.Farm f = store.farm(str(b, "farm_id"));
        if (f == null) {
            return fail("Farm not found");
        }
        String role = store.roleOn(req.id, f.id);
        if (role == null || role.equals("MANAGER")) {
            return fail("Only the owner or a consultant of this farm can change it");
        }
        Store.Account owner = store.payer(f);
        if (holder != null && holder != owner) {
            return fail("This phone number is already registered");
        }
        f.name = str(b, "farmname");
        f.address = str(b, "farmaddress");
        f.promoCode = str(b, "promocode");
        owner.name = str(b, "username");
        owner.phone = phone;
        owner.email = str(b, "emailid");
        return ok();
    }

    /** The client farms of a consultant, newest first, so that a farm added in the app sits before the next page. */
    private JsonObject clientFarms(Map<String, String> q) {
        Store.Account req = store.account(q.getOrDefault("req_user_id", ""));
        if (req == null) {
            return fail("Unknown user");
        }
        List<Store.Farm> clients = new ArrayList<>();
        for (Store.Role r : store.rolesOf(req.id)) {
            if (r.role.equals("CONSULTANT")) {
                clients.add(0, store.farms.get(r.farmId));
            }
        }
        int start = Math.max(0, Store.toInt(q.getOrDefault("start_count", "0")));
        int count = Math.max(0, Store.toInt(q.getOrDefault("rec_count", "20")));
        JsonArray rows = new JsonArray();
        for (int i = start; i < clients.size() && i < start + count; i++) {
            Store.Farm f = clients.get(i);
            Store.Account owner = store.payer(f);
            rows.add(row("" + f.id, f.name, "+91" + owner.phone, owner.name));
        }
        JsonObject o = ok();
        o.addProperty("totalrecords", clients.size());
        o.add("farmlist", rows);
        return o;
    }

    /** The farms a user works on, with the role on each. */
    private JsonObject myFarms(String userId) {
        Store.Account a = store.account(userId);
        if (a == null) {
            return fail("Unknown user");
        }
        JsonArray rows = new JsonArray();
        for (Store.Role r : store.rolesOf(a.id)) {
            rows.add(row("" + r.farmId, store.farms.get(r.farmId).name, r.role));
        }
        JsonObject o = ok();
        if (rows.size() == 0) {
            o.addProperty("farmlist", "");
        } else {
            o.add("farmlist", rows);
        }
        return o;
    }

    private JsonObject animalsAndBalance(String farmId) {
        Store.Farm f = store.farm(farmId);
        if (f == null) {
            return fail("Farm not found");
        }
        JsonObject o = ok();
        o.add("farmdata", store.herdRows(f.id));
        o.addProperty("accbalance", "" + store.payer(f).wallet);
        return o;
    }

    private JsonObject users(String farmId, String role) {
        Store.Farm f = store.farm(farmId);
        if (f == null) {
            return fail("Farm not found");
        }
        JsonArray rows = new JsonArray();
        for (Store.Role r : store.roles) {
            if (r.farmId == f.id && r.role.equals(role)) {
                Store.Account a = store.accounts.get(r.userId);
                rows.add(row("" + a.id, a.name, "+91" + a.phone, a.email));
            }
        }
        JsonObject o = ok();
        if (rows.size() == 0) {
            o.addProperty("userlist", "");
        } else {
            o.add("userlist", rows);
        }
        return o;
    }

    /**
     * The owner's rows of managers or consultants: [user_id ("" for a new one), name, phone, type,
     * email, delete Y/N]. A new phone gets an account.
     */
    private JsonObject saveUsers(JsonObject b, String role) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        Store.Account req = store.account(str(b, "user_id"));
        if (f == null || req == null || f.ownerId != req.id) {
            return fail("Only the farm's owner can change its users");
        }
        JsonArray rows;
        try {
            rows = JsonParser.parseString(str(b, "userdata")).getAsJsonArray();
        } catch (RuntimeException e) {
            return fail("Invalid user data");
        }
        List<String[]> users = new ArrayList<>();
        for (JsonElement e : rows) {
            JsonArray r = e.getAsJsonArray();
            if (r.size() < 6) {
                return fail("Invalid user data");
            }
            String[] u = new String[6];
            for (int i = 0; i < 6; i++) {
                u[i] = r.get(i).getAsString();
            }
            if (u[1].trim().isEmpty() || Store.phone(u[2]).length() != 10) {
                return fail("Each user needs a name and a 10 digit mobile number");
            }
            Store.Account a = u[0].isEmpty() ? store.accountByPhone(u[2]) : store.account(u[0]);
            String held = a == null ? null : store.roleOn(a.id, f.id);
            if (!u[0].isEmpty() && held == null) {
                return fail(u[1] + " is not a user of this farm");
            }
            if (held != null && !held.equals(role)) {
                return fail("+91" + a.phone + " already works on this farm as " + held);
            }
            users.add(u);
        }
        for (String[] u : users) {
            Store.Account a = u[0].isEmpty() ? store.accountByPhone(u[2]) : store.account(u[0]);
            if ("Y".equals(u[5])) {
                store.removeRole(a.id, f.id);
                continue;
            }
            if (a == null) {
                a = store.addAccount(u[2], null, u[1], u[4]);
            } else if (!u[0].isEmpty()) {
                a.name = u[1];
                a.email = u[4];
            }
            store.setRole(a.id, f.id, role);
        }
        return ok();
    }
}
