/*
 * Part of the server stand-in (see FarmServer): the herd: animal lists, add, edit, remove and each animal's history.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import static farmserver.FarmServer.fail;
import static farmserver.FarmServer.ok;
import static farmserver.FarmServer.str;

class HerdApi {
    private final FarmServer server;
    private final Store store;

    private HerdApi(FarmServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(FarmServer s) {
        HerdApi h = new HerdApi(s);
        s.herd = h;
        s.route("animals_list_url", (q, b) -> h.list(q.getOrDefault("farmid", "")));
        s.route("animals_upd_url", (q, b) -> h.save(b));
        s.route("animal_history_url", (q, b) -> h.history(q.getOrDefault("farm_animal_id", ""),
                q.getOrDefault("history_type", "")));
    }

    /**
     * The category by the app's rule (EditAnimalActivity): from the sex and the age in whole days.
     * Females: up to 90 Calf, up to 300 Growing Heifer, up to 600 without a calving date Heifer,
     * else Adult; any other sex: up to 60 Bull Calf, else Bull. Without a valid birth date the
     * stored category stays.
     */
    static String category(Store.Animal a) {
        Date dob = Store.date(a.dob);
        if (dob == null) {
            return a.category;
        }
        long age = (System.currentTimeMillis() - dob.getTime()) / 86400000L;
        if (a.sex.equalsIgnoreCase("Female")) {
            if (age <= 90) {
                return "Calf";
            } else if (age <= 300) {
                return "Growing Heifer";
            } else if (age <= 600 && a.calveDate.isEmpty()) {
                return "Heifer";
            }
            return "Adult";
        }
        return age <= 60 ? "Bull Calf" : "Bull";
    }

    /** The farm's herd rows, each animal's category brought up to its age first. */
    JsonArray rows(int farmId) {
        for (Store.Animal a : store.herd(farmId)) {
            a.category = category(a);
        }
        return store.herdRows(farmId);
    }

    private JsonObject list(String farmId) {
        Store.Farm f = store.farm(farmId);
        if (f == null) {
            return fail("Unknown farm");
        }
        JsonObject o = ok();
        o.add("farmdata", rows(f.id));
        return o;
    }

    /** Add (farm_animal_id 0), edit, or remove (delete_ind "Y": the animal stays, flagged, with its reason). */
    private JsonObject save(JsonObject b) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        Store.Account user = store.account(str(b, "user_id"));
        if (f == null || user == null || store.roleOn(user.id, f.id) == null) {
            return fail("You have no access to this farm");
        }
        if (store.roleOn(user.id, f.id).equals("CONSULTANT")) {
            return fail("A consultant cannot change the herd");
        }
        int id = Store.toInt(str(b, "farm_animal_id"));
        Store.Animal a = store.animals.get(id);
        if (id != 0 && (a == null || a.farmId != f.id)) {
            return fail("Animal not found");
        }
        if (id != 0 && str(b, "delete_ind").equals("Y")) {
            if (str(b, "animal_removal_reason").trim().isEmpty()) {
                return fail("Enter the reason for removal");
            }
            a.deleted = "Y";
            a.deletedReason = str(b, "animal_removal_reason");
            return updated("update", a);
        }
        String tag = str(b, "animal_tag_name").trim();
        if (tag.isEmpty() || str(b, "animal_type").isEmpty() || str(b, "animal_sex").isEmpty()) {
            return fail("Enter the tag, type and sex of the animal");
        }
        Date dob = Store.date(str(b, "animal_dob"));
        if (dob == null || dob.after(new Date())) {
            return fail("Enter a valid date of birth");
        }
        String calved = str(b, "animal_calve_date");
        if (!calved.isEmpty() && Store.date(calved) == null) {
            return fail("Enter a valid calving date");
        }
        for (Store.Animal other : store.herd(f.id)) {
            if (other.id != id && other.deleted.equals("N") && other.tag.equalsIgnoreCase(tag)) {
                return fail("An animal with the tag " + tag + " is already in the herd");
            }
        }
        String action = "update";
        if (id == 0) {
            a = new Store.Animal();
            a.id = store.newId();
            a.farmId = f.id;
            store.animals.put(a.id, a);
            action = "insert";
        }
        a.tag = tag;
        a.type = str(b, "animal_type");
        a.breed = str(b, "animal_breed");
        a.dob = dayMonthYear(str(b, "animal_dob"));
        a.sex = str(b, "animal_sex");
        a.milkStatus = str(b, "animal_milk_status");
        a.lactation = str(b, "animal_lactation_num");
        a.sire = str(b, "animal_sire_name");
        a.dam = str(b, "animal_dam_name");
        a.remarks = str(b, "animal_remarks");
        a.calveDate = dayMonthYear(calved);
        if (b.has("animal_cycle_status")) {
            a.cycleStatus = str(b, "animal_cycle_status");
        }
        a.category = category(a);
        return updated(action, a);
    }

    private static JsonObject updated(String action, Store.Animal a) {
        JsonObject o = ok();
        o.addProperty("action", action);
        o.addProperty("farm_animal_id", "" + a.id);
        return o;
    }

    /** A d-M-yyyy date from the app's pickers, written dd-MM-yyyy as the store keeps dates; "" stays "". */
    private static String dayMonthYear(String s) {
        Date d = Store.date(s);
        return d == null ? s : new SimpleDateFormat("dd-MM-yyyy").format(d);
    }

    /** One history type's entries of an animal, from the part that keeps those records (none yet: empty). */
    private JsonObject history(String animalId, String type) {
        Store.Animal a = store.animals.get(Store.toInt(animalId));
        if (a == null) {
            return fail("Animal not found");
        }
        if (!type.equals("MEDICAL") && !type.equals("BREEDING") && !type.equals("FEED") && !type.equals("MILKING")) {
            return fail("Unknown history type " + type);
        }
        Function<Store.Animal, JsonArray> part = server.histories.get(type);
        JsonObject o = ok();
        o.add("farmhistory", part == null ? new JsonArray() : part.apply(a));
        return o;
    }
}
