/*
 * Part of the server stand-in (see FarmServer): breeding: heat, AI, pregnancy diagnosis, calving, abortion, dry-off and the farm's bulls.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static farmserver.FarmServer.fail;
import static farmserver.FarmServer.ok;
import static farmserver.FarmServer.str;

class BreedingApi {
    static final String HEAT = "Heat", AI_CHECK = "AI check", AI = "AI", PD = "Pregnancy diagnosis",
            CALVING = "Calving", ABORTION = "Abortion", DRY_OFF = "Dry off";

    /** One breeding event of an animal. Dates are dd-MM-yyyy, a heat's dd-MM-yyyy HH:mm. */
    static class Event {
        final String type, date, lactation;
        /** AI: its number, bull and service date; a diagnosis, calving or abortion: the AI it followed. */
        String aiNum = "", bull = "", aiDate = "";
        /** AI check: "Y"/"N"; pregnancy diagnosis: "Yes"/"No"; calving: the calf's sex; abortion: the reason. */
        String result = "";
        /** Calving: the calving before it, which the animal's calving date no longer holds. */
        String prevCalving = "";
        int calfId;

        Event(String type, String date, String lactation) {
            this.type = type;
            this.date = date;
            this.lactation = lactation;
        }

        String text() {
            String s;
            switch (type) {
                case AI_CHECK:
                    s = "AI check on " + date + ": " + ("Y".equals(result) ? "ready for AI" : "not ready for AI");
                    break;
                case AI:
                    s = "AI " + aiNum + " on " + date + ", bull " + bull;
                    break;
                case PD:
                    s = "Pregnancy diagnosis on " + date + ": " + ("Yes".equals(result) ? "pregnant" : "not pregnant")
                            + " (AI of " + aiDate + ", bull " + bull + ")";
                    break;
                case CALVING:
                    s = "Calved on " + date + ": " + result + " calf, id " + calfId + ", sire " + bull;
                    break;
                case ABORTION:
                    s = "Aborted on " + date + (result.isEmpty() ? "" : ": " + result);
                    break;
                default:
                    s = type + " on " + date;
            }
            return s + "\nLactation " + lactation;
        }
    }

    private final FarmServer server;
    private final Store store;
    private final Map<Integer, List<Event>> events = new LinkedHashMap<>();

    private BreedingApi(FarmServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(FarmServer s) {
        BreedingApi api = new BreedingApi(s);
        s.breeding = api;
        s.route("animals_breed_list_url", (q, b) -> api.breedList(q.getOrDefault("farmid", "")));
        s.route("animals_aiupd_url", (q, b) -> api.aiUpdate(b));
        s.route("animal_ai_history_url", (q, b) -> api.aiHistory(q));
        s.route("animals_pdupd_url", (q, b) -> api.pdUpdate(b));
        s.route("animals_pregupd_url", (q, b) -> api.pregUpdate(b));
        s.route("animals_dryoff_url", (q, b) -> api.dryOff(b));
        s.histories.put("BREEDING", api::history);
    }

    /** The animal's breeding events in the order they were recorded. */
    List<Event> events(int animalId) {
        return new ArrayList<>(events.getOrDefault(animalId, new ArrayList<>()));
    }

    /** The animal's events of one type (HEAT, AI, PD, ...), oldest first. */
    List<Event> events(int animalId, String type) {
        List<Event> out = new ArrayList<>();
        for (Event e : events(animalId)) {
            if (e.type.equals(type)) {
                out.add(e);
            }
        }
        return out;
    }

    /** A female of the herd that breeds: one that has calved, has a cycle status or is over 300 days old. */
    static boolean inBreeding(Store.Animal a) {
        Date dob = Store.date(a.dob);
        return "Female".equalsIgnoreCase(a.sex) && "N".equals(a.deleted)
                && (!calved(a).isEmpty() || !a.cycleStatus.isEmpty() || (dob != null && daysSince(dob) > 300));
    }

    /**
     * The cycle status as time moves it: Bred, Pregnant and Open stay; otherwise Fresh up to 40 days
     * after calving (under 30 after an abortion, when that came later) and Open after, or Open for a
     * heifer that never calved.
     */
    static String cycleStatus(Store.Animal a) {
        String s = a.cycleStatus;
        if (s.equalsIgnoreCase("Bred") || s.equalsIgnoreCase("Pregnant") || s.equalsIgnoreCase("Open")) {
            return s;
        }
        Date calved = Store.date(calved(a));
        Date aborted = Store.date(a.abortDate);
        if (aborted != null && (calved == null || aborted.after(calved))) {
            return daysSince(aborted) < 30 ? "Fresh" : "Open";
        }
        return calved != null && daysSince(calved) <= 40 ? "Fresh" : "Open";
    }

    /** The last calving date: the herd's, else the one breeding recorded. */
    static String calved(Store.Animal a) {
        return a.calveDate.isEmpty() ? a.calveDateLast : a.calveDate;
    }

    /** The lactation number as a whole number ("0" before the first calving). */
    static String lactation(Store.Animal a) {
        return Integer.toString(Math.max(Store.toInt(a.lactation), 0));
    }

    /** Days since the AI of a pregnant animal, else "0". */
    static String pregDueDays(Store.Animal a) {
        Date ai = Store.date(a.aiServiceDate);
        return "Pregnant".equalsIgnoreCase(cycleStatus(a)) && ai != null ? Long.toString(daysSince(ai)) : "0";
    }

    /** The 25-cell rows of the farm's animals in breeding, as the app's breeding list reads them. */
    JsonArray breedRows(int farmId) {
        JsonArray rows = new JsonArray();
        for (Store.Animal a : store.herd(farmId)) {
            if (!inBreeding(a)) {
                continue;
            }
            // Fresh turns Open as days pass; the herd's rows show the same status.
            if (!a.cycleStatus.isEmpty()) {
                a.cycleStatus = cycleStatus(a);
            }
            a.pregDueDays = pregDueDays(a);
            String calved = calved(a);
            JsonArray r = new JsonArray();
            r.add(a.id);
            for (String v : new String[]{a.tag, a.type, calved, cycleStatus(a),
                    Integer.toString(Math.max(Store.toInt(a.aiNum), 0)), a.aiServiceDate, a.pregDueDays, a.cycleNum,
                    a.heatDatetime, a.aiBullId, a.pregStat, calved,
                    a.remarks, a.readyForAi, lactation(a), a.milkStatus, a.dryOffDate, a.dob, a.firstHeatDatetime,
                    a.breed, a.abortDate, a.lastAiServiceDate, a.aiBullIdHistory, a.prevHeatDatetime}) {
                r.add(v);
            }
            rows.add(r);
        }
        return rows;
    }

    /** The farm's bulls, comma-separated: its male animals past the calf age, then the bulls used in AIs. */
    String bulls(int farmId) {
        Set<String> ids = new LinkedHashSet<>();
        for (Store.Animal a : store.herd(farmId)) {
            Date dob = Store.date(a.dob);
            if ("Male".equalsIgnoreCase(a.sex) && "N".equals(a.deleted) && dob != null && daysSince(dob) > 60) {
                ids.add(a.tag);
            }
        }
        for (Store.Animal a : store.herd(farmId)) {
            for (Event e : events(a.id, AI)) {
                ids.add(e.bull);
            }
            if (!a.aiBullId.isEmpty()) {
                ids.add(a.aiBullId);
            }
        }
        return String.join(", ", ids);
    }

    private JsonObject breedList(String farmId) {
        Store.Farm f = store.farm(farmId);
        if (f == null) {
            return fail("Unknown farm");
        }
        JsonObject o = ok();
        o.add("farmbreeddata", breedRows(f.id));
        o.addProperty("farmbullsddata", bulls(f.id));
        o.add("farmanimallist", server.herd.rows(f.id));
        return o;
    }

    /** The animal an update names, when it is on the farm and the user may record there; else null. */
    private Store.Animal target(JsonObject b) {
        Store.Animal a = store.animals.get(Store.toInt(str(b, "farm_animal_id")));
        Store.Farm f = store.farm(str(b, "farm_id"));
        Store.Account u = store.account(str(b, "user_id"));
        if (a == null || f == null || u == null || a.farmId != f.id || !"N".equals(a.deleted)) {
            return null;
        }
        String role = store.roleOn(u.id, f.id);
        return role == null || role.equals("CONSULTANT") ? null : a;
    }

    private Event add(Store.Animal a, String type, String date) {
        Event e = new Event(type, date, lactation(a));
        events.computeIfAbsent(a.id, k -> new ArrayList<>()).add(e);
        return e;
    }

    /** A dry-off sent along an update: the animal is dry from that date. */
    private void dryOff(Store.Animal a, String date) {
        if (!date.isEmpty()) {
            a.milkStatus = "Dry";
            a.dryOffDate = date;
            add(a, DRY_OFF, date);
        }
    }

    /** Why a dry-off date cannot be taken, or null: it must be a date, for an animal in milk. */
    private static String dryOffError(Store.Animal a, String date) {
        if (date == null) {
            return "Invalid dry off date";
        }
        return date.isEmpty() || "Milking".equalsIgnoreCase(a.milkStatus) ? null : "The animal is not in milk";
    }

    private JsonObject aiUpdate(JsonObject b) {
        Store.Animal a = target(b);
        if (a == null) {
            return fail("Animal not found on this farm");
        }
        String status = str(b, "animal_update_status");
        String dry = day(str(b, "animal_dry_off_date"));
        String heat = heatTime(str(b, "animal_heat_datetime"));
        String service = day(str(b, "animal_ai_service_date"));
        String ready = str(b, "animal_ai_ready");
        String aiNum = str(b, "animal_ai_num").trim();
        String bull = str(b, "animal_ai_bull_id").trim();
        String error = dryOffError(a, dry);
        if (error != null) {
            return fail(error);
        }
        if (!"Fresh".equals(cycleStatus(a)) && !"Open".equals(cycleStatus(a))) {
            return fail("The animal is " + cycleStatus(a));
        }
        if (status.equals("InHeat") && heat == null) {
            return fail("Invalid heat date and time");
        }
        if (status.equals("AIDone") && (service == null || service.isEmpty() || Store.toInt(aiNum) < 1 || bull.isEmpty())) {
            return fail("AI number, service date and bull are required");
        }
        if (!status.equals("InHeat") && !status.equals("AIReadyCheck") && !status.equals("AIDone")) {
            return fail("Unknown update " + status);
        }
        dryOff(a, dry);
        a.remarks = str(b, "remarks");
        if (status.equals("InHeat") && !heat.isEmpty()) {
            a.heatDatetime = heat;
            a.prevHeatDatetime = heat;
            if (a.firstHeatDatetime.isEmpty()) {
                a.firstHeatDatetime = heat;
            }
            a.readyForAi = "";
            a.cycleStatus = "Open";
            add(a, HEAT, heat);
        } else if (status.equals("AIReadyCheck") && (ready.equals("Y") || ready.equals("N"))) {
            // Not ready: the heat is over, and the next one is awaited.
            a.readyForAi = ready.equals("Y") ? "Y" : "";
            if (ready.equals("N")) {
                a.heatDatetime = "";
            }
            add(a, AI_CHECK, today()).result = ready;
        } else if (status.equals("AIDone")) {
            a.aiNum = Integer.toString(Store.toInt(aiNum));
            a.aiServiceDate = service;
            a.lastAiServiceDate = service;
            a.aiBullId = bull;
            a.aiBullIdHistory = (a.aiBullIdHistory.isEmpty() ? "" : a.aiBullIdHistory + ", ") + service + " - " + bull;
            a.pregStat = str(b, "animal_preg_status");
            a.cycleStatus = "Bred";
            Event e = add(a, AI, service);
            e.aiNum = a.aiNum;
            e.bull = bull;
            e.aiDate = service;
        }
        return ok();
    }

    private JsonObject aiHistory(Map<String, String> q) {
        Store.Animal a = store.animals.get(Store.toInt(q.getOrDefault("farm_animal_id", "")));
        if (a == null || a.farmId != Store.toInt(q.getOrDefault("farm_id", ""))) {
            return fail("Animal not found on this farm");
        }
        String lactation = q.getOrDefault("animal_lact_num", "");
        JsonArray rows = new JsonArray();
        for (Event e : events(a.id)) {
            if (e.lactation.equals(lactation) && (e.type.equals(HEAT) || e.type.equals(AI_CHECK) || e.type.equals(AI)
                    || e.type.equals(PD))) {
                rows.add(row(e.text()));
            }
        }
        JsonObject o = ok();
        o.add("aihistorylist", rows);
        return o;
    }

    private JsonObject pdUpdate(JsonObject b) {
        Store.Animal a = target(b);
        if (a == null) {
            return fail("Animal not found on this farm");
        }
        String status = str(b, "animal_update_status");
        String dry = day(str(b, "animal_dry_off_date"));
        String error = dryOffError(a, dry);
        if (error != null) {
            return fail(error);
        }
        if (!status.isEmpty() && !status.equals("Pregnant") && !status.equals("NotPregnant")) {
            return fail("Unknown update " + status);
        }
        if (!status.isEmpty() && !"Bred".equals(cycleStatus(a))) {
            return fail("The animal is " + cycleStatus(a));
        }
        dryOff(a, dry);
        a.remarks = str(b, "remarks");
        if (!status.isEmpty()) {
            Event e = add(a, PD, today());
            e.aiDate = a.aiServiceDate;
            e.bull = a.aiBullId;
            e.aiNum = a.aiNum;
            e.result = status.equals("Pregnant") ? "Yes" : "No";
            a.pregStat = str(b, "animal_preg_status");
            if (status.equals("Pregnant")) {
                a.cycleStatus = "Pregnant";
            } else {
                // Not pregnant: open again for the next heat, in a new cycle.
                a.cycleStatus = "Open";
                a.heatDatetime = "";
                a.aiServiceDate = "";
                a.aiBullId = "";
                a.readyForAi = "";
                a.cycleNum = Integer.toString(Math.max(Store.toInt(a.cycleNum), 0) + 1);
            }
        }
        return ok();
    }

    private JsonObject pregUpdate(JsonObject b) {
        Store.Animal a = target(b);
        if (a == null) {
            return fail("Animal not found on this farm");
        }
        String status = str(b, "animal_update_status");
        String dry = day(str(b, "animal_dry_off_date"));
        String date = day(str(b, "animal_calve_date"));
        String calfName = str(b, "animal_calf_name").trim();
        String error = dryOffError(a, dry);
        if (error != null) {
            return fail(error);
        }
        if (!status.isEmpty() && !status.equals("Calved") && !status.equals("Aborted")) {
            return fail("Unknown update " + status);
        }
        if (!status.isEmpty() && !"Pregnant".equals(cycleStatus(a))) {
            return fail("The animal is " + cycleStatus(a));
        }
        if (!status.isEmpty() && (date == null || date.isEmpty())) {
            return fail("Invalid date");
        }
        if (status.equals("Calved")) {
            if (calfName.isEmpty()) {
                return fail("Calf name required");
            }
            for (Store.Animal other : store.herd(a.farmId)) {
                if (other.tag.equalsIgnoreCase(calfName) && "N".equals(other.deleted)) {
                    return fail("An animal named " + calfName + " is already in the herd");
                }
            }
        }
        dryOff(a, dry);
        a.remarks = str(b, "animal_remarks");
        JsonObject o = ok();
        if (status.equals("Calved")) {
            Store.Animal calf = new Store.Animal();
            calf.id = store.newId();
            calf.farmId = a.farmId;
            calf.tag = calfName;
            calf.type = a.type;
            calf.breed = a.breed;
            calf.dob = date;
            calf.sex = str(b, "animal_calf_sex").trim();
            calf.lactation = "";
            calf.sire = a.aiBullId;
            calf.dam = a.tag;
            calf.remarks = str(b, "animal_calf_remarks");
            calf.category = HerdApi.category(calf);
            store.animals.put(calf.id, calf);
            // A new lactation begins: the breeding state of the past pregnancy is cleared.
            a.lactation = Integer.toString(Store.toInt(lactation(a)) + 1);
            Event e = add(a, CALVING, date);
            e.calfId = calf.id;
            e.bull = a.aiBullId;
            e.aiDate = a.aiServiceDate;
            e.result = calf.sex;
            e.prevCalving = a.calveDate;
            a.cycleNum = "1";
            a.calveDate = date;
            a.calveDateCurr = date;
            a.calveDateLast = date;
            a.milkStatus = "Milking";
            a.aiNum = "0";
            a.pregDueDays = "0";
            a.readyForAi = "";
            a.aiBullId = "";
            a.aiServiceDate = "";
            a.lastAiServiceDate = "";
            a.heatDatetime = "";
            a.pregStat = "";
            a.remarks = "";
            a.aiBullIdHistory = "";
            a.dryOffDate = "";
            a.abortDate = "";
            a.cycleStatus = "Fresh";
            a.cycleStatus = cycleStatus(a);
            o.addProperty("calfid", Integer.toString(calf.id));
        } else if (status.equals("Aborted")) {
            Event e = add(a, ABORTION, date);
            e.result = str(b, "animal_term_text").trim();
            e.bull = a.aiBullId;
            e.aiDate = a.aiServiceDate;
            a.abortDate = date;
            a.readyForAi = "";
            a.aiBullId = "";
            a.aiServiceDate = "";
            a.heatDatetime = "";
            a.pregStat = "";
            a.pregDueDays = "0";
            a.cycleNum = Integer.toString(Math.max(Store.toInt(a.cycleNum), 0) + 1);
            a.cycleStatus = "Fresh";
            a.cycleStatus = cycleStatus(a);
        }
        return o;
    }

    private JsonObject dryOff(JsonObject b) {
        Store.Animal a = target(b);
        if (a == null) {
            return fail("Animal not found on this farm");
        }
        String date = day(str(b, "animal_dry_off_date"));
        String error = date == null || date.isEmpty() ? "Dry off date required" : dryOffError(a, date);
        if (error != null) {
            return fail(error);
        }
        dryOff(a, date);
        return ok();
    }

    /** The BREEDING rows of animal_history_url: every breeding event of the animal. */
    private JsonArray history(Store.Animal a) {
        JsonArray rows = new JsonArray();
        for (Event e : events(a.id)) {
            rows.add(row(e.text()));
        }
        return rows;
    }

    private static JsonArray row(String text) {
        JsonArray r = new JsonArray();
        r.add(text);
        return r;
    }

    static long daysSince(Date d) {
        return (System.currentTimeMillis() - d.getTime()) / 86400000L;
    }

    private static String today() {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    /** A sent date as dd-MM-yyyy, "" when none was sent, null when it is no date. */
    static String day(String sent) {
        if (sent.trim().isEmpty()) {
            return "";
        }
        Date d = Store.date(sent);
        return d == null ? null : new SimpleDateFormat("dd-MM-yyyy").format(d);
    }

    /** A sent heat date and time as dd-MM-yyyy HH:mm, "" when none was sent, null when it is none. */
    static String heatTime(String sent) {
        if (sent.trim().isEmpty()) {
            return "";
        }
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        f.setLenient(false);
        try {
            return f.format(f.parse(sent.trim()));
        } catch (ParseException e) {
            return null;
        }
    }
}
