/*
 * Part of the server stand-in (see FarmServer): the in-memory store of accounts, farms, each
 * user's role on each farm, one-time codes and the herd with its breeding state. Phones are kept as their 10 digits.
 */
package farmserver;

import com.google.gson.JsonArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    public static class Account {
        public int id;
        public String phone, password, name, email, registered = "Free";
        public long wallet;
        public int daysRemain;
        public String alertText = "", alertHeader = "";
    }

    public static class Farm {
        public int id;
        public String name, address, promoCode = "NONE";
        public int ownerId;
    }

    public static class Role {
        public int userId, farmId;
        public String role;

        Role(int userId, int farmId, String role) {
            this.userId = userId;
            this.farmId = farmId;
            this.role = role;
        }
    }

    /** An animal of a farm's herd, with its breeding state. Dates are dd-MM-yyyy. */
    public static class Animal {
        public int id, farmId;
        public String tag = "", type = "", breed = "", dob = "", category = "", sex = "", milkStatus = "",
                calveDate = "", lactation = "0", sire = "", dam = "", remarks = "", cycleStatus = "",
                deleted = "N", deletedReason = "";
        public String calveDateLast = "", aiNum = "0", aiServiceDate = "", pregDueDays = "", cycleNum = "0",
                heatDatetime = "", aiBullId = "", pregStat = "", calveDateCurr = "", readyForAi = "",
                dryOffDate = "", firstHeatDatetime = "", abortDate = "", lastAiServiceDate = "",
                aiBullIdHistory = "", prevHeatDatetime = "";
    }

    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public final Map<Integer, Farm> farms = new LinkedHashMap<>();
    public final List<Role> roles = new ArrayList<>();
    public final Map<Integer, Animal> animals = new LinkedHashMap<>();
    /** Pending one-time codes by phone and action, and the phones whose code was last confirmed. */
    public final Map<String, String> otps = new LinkedHashMap<>();
    public final Map<String, String> verified = new LinkedHashMap<>();
    private int nextId = 1;

    public int newId() {
        return nextId++;
    }

    /** The 10 digits of a phone sent as "+91XXXXXXXXXX" or "XXXXXXXXXX". */
    public static String phone(String raw) {
        String digits = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    public Account accountByPhone(String raw) {
        String p = phone(raw);
        for (Account a : accounts.values()) {
            if (a.phone.equals(p)) {
                return a;
            }
        }
        return null;
    }

    public Account account(String id) {
        return accounts.get(toInt(id));
    }

    public Farm farm(String id) {
        return farms.get(toInt(id));
    }

    public Account addAccount(String phone, String password, String name, String email) {
        Account a = new Account();
        a.id = newId();
        a.phone = phone(phone);
        a.password = password;
        a.name = name;
        a.email = email;
        accounts.put(a.id, a);
        return a;
    }

    public Farm addFarm(String name, String address, int ownerId) {
        Farm f = new Farm();
        f.id = newId();
        f.name = name;
        f.address = address;
        f.ownerId = ownerId;
        farms.put(f.id, f);
        return f;
    }

    public void setRole(int userId, int farmId, String role) {
        removeRole(userId, farmId);
        roles.add(new Role(userId, farmId, role));
    }

    public void removeRole(int userId, int farmId) {
        roles.removeIf(r -> r.userId == userId && r.farmId == farmId);
    }

    public List<Role> rolesOf(int userId) {
        List<Role> out = new ArrayList<>();
        for (Role r : roles) {
            if (r.userId == userId) {
                out.add(r);
            }
        }
        return out;
    }

    public String roleOn(int userId, int farmId) {
        for (Role r : roles) {
            if (r.userId == userId && r.farmId == farmId) {
                return r.role;
            }
        }
        return null;
    }

    /** The farm's owner pays for it: the wallet, the days and the registration are the owner's. */
    public Account payer(Farm f) {
        return f == null ? null : accounts.get(f.ownerId);
    }

    public List<Animal> herd(int farmId) {
        List<Animal> out = new ArrayList<>();
        for (Animal a : animals.values()) {
            if (a.farmId == farmId) {
                out.add(a);
            }
        }
        return out;
    }

    /** The 17-cell rows of a farm's herd, as the app's animal cache reads them, each category as of today. */
    public JsonArray herdRows(int farmId) {
        JsonArray rows = new JsonArray();
        for (Animal a : herd(farmId)) {
            JsonArray r = new JsonArray();
            r.add(a.id);
            for (String v : new String[]{a.tag, a.type, a.breed, a.dob, HerdApi.category(a), a.sex, a.milkStatus,
                    a.calveDate, a.lactation, a.sire, a.dam, a.remarks, Long.toString(daysInMilk(a)),
                    a.cycleStatus, a.deleted, a.deletedReason}) {
                r.add(v);
            }
            rows.add(r);
        }
        return rows;
    }

    /** Days since the last calving while the animal is in milk, else 0. */
    public static long daysInMilk(Animal a) {
        Date calved = date(a.calveDate);
        if (calved == null || !"Milking".equalsIgnoreCase(a.milkStatus)) {
            return 0;
        }
        return (System.currentTimeMillis() - calved.getTime()) / 86400000L;
    }

    /** A d-M-yyyy or dd-MM-yyyy date, or null. */
    public static Date date(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        f.setLenient(false);
        try {
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
