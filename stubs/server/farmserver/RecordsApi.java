/*
 * Part of the server stand-in (see FarmServer): daily records: herd and individual milk, feed, deworming and vaccination, treatment and the milk production summary.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

import static farmserver.FarmServer.fail;
import static farmserver.FarmServer.ok;
import static farmserver.FarmServer.str;

class RecordsApi {
    private Store store;
    /** One day's herd milk of a farm for one species ("Cows" or "Buffaloes"): morning and evening. */
    static class HerdMilk {
        int farmId;
        String species = "", date = "", userId = "";
        /** Animals milked, litres, fat, SNF (as typed, may be "") and price per litre, morning then evening. */
        int mornAnimals, eveAnimals;
        double mornQty, mornCost, eveQty, eveCost;
        String mornFat = "", mornSnf = "", eveFat = "", eveSnf = "";

        double total() {
            return mornQty + eveQty;
        }

        double revenue() {
            return mornQty * mornCost + eveQty * eveCost;
        }
    }

    /** One animal's milk on one day: morning and evening litres. */
    static class IndvMilk {
        int farmId, animalId;
        String date = "", userId = "";
        double morn, eve;

        double total() {
            return morn + eve;
        }
    }

    /** One row of an animal's feed on a day: what was fed, quantity per day and price per unit (cost may be ""). */
    static class FeedRow {
        String details = "", perDay = "", cost = "";

        double amount() {
            return num(perDay) * num(cost);
        }
    }

    /** An animal's feed on one day: its rows. */
    static class Feed {
        int farmId, animalId;
        String date = "", userId = "";
        List<FeedRow> rows = new ArrayList<>();

        double cost() {
            double t = 0;
            for (FeedRow r : rows) {
                t += r.amount();
            }
            return t;
        }
    }

    /** A deworming or vaccination dose given to an animal: kind ("Deworming"/"Vaccination"), name and date. */
    static class Dose {
        int farmId, animalId;
        String kind = "", name = "", date = "", userId = "";
    }

    /** A treatment of an animal: date, what was done and who treated it. */
    static class Treatment {
        int farmId, animalId;
        String date = "", details = "", treatedBy = "", userId = "";
    }

    /** Every saved record, in the order saved; dates are dd-MM-yyyy. Read them through the methods below. */
    final List<HerdMilk> herdMilk = new ArrayList<>();
    final List<IndvMilk> indvMilk = new ArrayList<>();
    final List<Feed> feeds = new ArrayList<>();
    final List<Dose> doses = new ArrayList<>();
    final List<Treatment> treatments = new ArrayList<>();

    /** The records of one farm, in the order saved. */
    private static <T> List<T> ofFarm(List<T> all, ToIntFunction<T> farm, int farmId) {
        List<T> out = new ArrayList<>();
        for (T r : all) {
            if (farm.applyAsInt(r) == farmId) {
                out.add(r);
            }
        }
        return out;
    }

    /** A farm's herd milk records (each species and day). */
    List<HerdMilk> herdMilk(int farmId) {
        return ofFarm(herdMilk, m -> m.farmId, farmId);
    }

    /** A farm's individual milk records (each animal and day). */
    List<IndvMilk> indvMilk(int farmId) {
        return ofFarm(indvMilk, m -> m.farmId, farmId);
    }

    /** A farm's feed records (each animal and day). */
    List<Feed> feeds(int farmId) {
        return ofFarm(feeds, f -> f.farmId, farmId);
    }

    /** A farm's deworming and vaccination doses. */
    List<Dose> doses(int farmId) {
        return ofFarm(doses, d -> d.farmId, farmId);
    }

    /** A farm's treatments. */
    List<Treatment> treatments(int farmId) {
        return ofFarm(treatments, t -> t.farmId, farmId);
    }

    /** A figure as typed: "" or text that is not a number counts as 0. */
    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }


    static void register(FarmServer s) {
        RecordsApi api = new RecordsApi();
        api.store = s.store;
        s.records = api;
        s.route("animals_milk_count", (q, b) -> api.milkCount(q));
        s.route("animals_milkupd_url", (q, b) -> api.saveHerdMilk(b));
        s.route("animals_milking_url", (q, b) -> api.herdMilkOf(q));
        s.route("animals_milkindvupd_url", (q, b) -> api.saveIndvMilk(b));
        s.route("animals_milking_indv_url", (q, b) -> api.indvMilkOf(q));
        s.route("animals_feed_list_url", (q, b) -> api.feedList(q));
        s.route("animals_feedupd_url", (q, b) -> api.saveFeed(b));
        s.route("animals_feeddetails_url", (q, b) -> api.feedOf(q));
        s.route("farm_autodewormlist_url", (q, b) -> api.names(q));
        s.route("animals_medical_url", (q, b) -> api.lastDoses(q));
        s.route("farm_medicalupd_url", (q, b) -> api.saveDoses(b));
        s.route("farm_treatupd_url", (q, b) -> api.saveTreatment(b));
        s.route("animal_treat_history_url", (q, b) -> api.treatHistory(q));
        s.route("farm_milkprodsummary_url", (q, b) -> api.milkSummary(q));
        s.histories.put("MEDICAL", api::medicalHistory);
        s.histories.put("FEED", api::feedHistory);
        s.histories.put("MILKING", api::milkHistory);
    }

    /** Animals in milk per species: [["Cow","12"],["Buffalo","5"]]. */
    private JsonObject milkCount(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        if (f == null) {
            return fail("Farm not found");
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("Cow", 0);
        counts.put("Buffalo", 0);
        for (Store.Animal a : live(f.id)) {
            if ("Milking".equalsIgnoreCase(a.milkStatus)) {
                counts.merge(a.type.equalsIgnoreCase("Cow") ? "Cow" : a.type.equalsIgnoreCase("Buffalo") ? "Buffalo" : a.type, 1, Integer::sum);
            }
        }
        JsonArray rows = new JsonArray();
        counts.forEach((k, v) -> rows.add(row(k, "" + v)));
        JsonObject o = ok();
        o.add("animalsmilkcount", rows);
        return o;
    }

    private JsonObject saveHerdMilk(JsonObject b) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        String userId = str(b, "user_id");
        if (!member(f, userId)) {
            return fail("You are not a user of this farm");
        }
        String species = species(str(b, "animal_type"));
        String date = day(str(b, "milkingdate"));
        if (species == null) {
            return fail("Choose Cows or Buffaloes");
        }
        if (date == null) {
            return fail("Enter a valid milking date");
        }
        HerdMilk m = herdMilk(f.id, species, date);
        if (m == null) {
            m = new HerdMilk();
            m.farmId = f.id;
            m.species = species;
            m.date = date;
            herdMilk.add(m);
        }
        m.userId = userId;
        m.mornAnimals = Math.max(0, Store.toInt(str(b, "morninganimals")));
        m.eveAnimals = Math.max(0, Store.toInt(str(b, "eveninganimals")));
        m.mornQty = num(str(b, "morningqty"));
        m.mornFat = str(b, "morningfat");
        m.mornSnf = str(b, "morningsnf");
        m.mornCost = num(str(b, "morningcost"));
        m.eveQty = num(str(b, "eveningqty"));
        m.eveFat = str(b, "eveningfat");
        m.eveSnf = str(b, "eveningsnf");
        m.eveCost = num(str(b, "eveningcost"));
        return ok();
    }

    /** A saved day of herd milk as the flat 11-cell array; the figures the app multiplies are never "". */
    private JsonObject herdMilkOf(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        if (f == null) {
            return fail("Farm not found");
        }
        String species = species(q.getOrDefault("animaltype", ""));
        String date = day(q.getOrDefault("milkingdate", ""));
        if (species == null) {
            return fail("Choose Cows or Buffaloes");
        }
        if (date == null) {
            return fail("Enter a valid milking date");
        }
        HerdMilk m = herdMilk(f.id, species, date);
        if (m == null) {
            return fail("No milk entry for " + species + " on " + date);
        }
        JsonArray a = row(m.date, "" + m.mornAnimals, fmt(m.mornQty), m.mornFat, m.mornSnf, fmt(m.mornCost),
                "" + m.eveAnimals, fmt(m.eveQty), m.eveFat, m.eveSnf, fmt(m.eveCost));
        JsonObject o = ok();
        o.add("farmmilkingdata", a);
        return o;
    }

    private JsonObject saveIndvMilk(JsonObject b) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        String userId = str(b, "user_id");
        if (!member(f, userId)) {
            return fail("You are not a user of this farm");
        }
        String date = day(str(b, "milkingdate"));
        if (date == null) {
            return fail("Enter a valid milking date");
        }
        List<JsonArray> rows = rows(b.get("milkingdata"));
        for (JsonArray r : rows) {
            if (r.size() < 3 || animal(f, r.get(0).getAsString()) == null) {
                return fail("Animal not found on this farm");
            }
        }
        for (JsonArray r : rows) {
            int id = Store.toInt(r.get(0).getAsString());
            IndvMilk m = indvMilk(f.id, id, date);
            if (m == null) {
                m = new IndvMilk();
                m.farmId = f.id;
                m.animalId = id;
                m.date = date;
                indvMilk.add(m);
            }
            m.userId = userId;
            m.morn = num(r.get(1).getAsString());
            m.eve = num(r.get(2).getAsString());
        }
        return ok();
    }

    /** One row per animal in milk (and per animal with milk saved that day); the date defaults to today. */
    private JsonObject indvMilkOf(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        if (f == null) {
            return fail("Farm not found");
        }
        String raw = q.getOrDefault("milkingdate", "").trim();
        String date = raw.isEmpty() ? today() : day(raw);
        if (date == null) {
            return fail("Enter a valid milking date");
        }
        JsonArray rows = new JsonArray();
        for (Store.Animal a : store.herd(f.id)) {
            IndvMilk m = indvMilk(f.id, a.id, date);
            boolean inMilk = "Milking".equalsIgnoreCase(a.milkStatus) && !"Y".equalsIgnoreCase(a.deleted);
            if (m != null || inMilk) {
                rows.add(row(date, "" + a.id, a.tag, m == null ? "" : fmt(m.morn), m == null ? "" : fmt(m.eve),
                        m == null ? "" : money(m.total()), "" + Store.daysInMilk(a)));
            }
        }
        if (rows.isEmpty()) {
            return fail("No animals in milk on " + date);
        }
        JsonObject o = ok();
        o.add("farmmilkingdataindv", rows);
        return o;
    }

    /** The farm's animals for the feed list: [[id, tag], ...]. */
    private JsonObject feedList(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        if (f == null) {
            return fail("Farm not found");
        }
        JsonArray rows = new JsonArray();
        for (Store.Animal a : live(f.id)) {
            JsonArray r = new JsonArray();
            r.add(a.id);
            r.add(a.tag);
            rows.add(r);
        }
        JsonObject o = ok();
        o.add("farmfeeddata", rows);
        return o;
    }

    /** Replaces the animal's feed rows for the date; no rows removes that day's feed. */
    private JsonObject saveFeed(JsonObject b) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        String userId = str(b, "user_id");
        if (!member(f, userId)) {
            return fail("You are not a user of this farm");
        }
        Store.Animal a = animal(f, str(b, "farm_animal_id"));
        if (a == null) {
            return fail("Animal not found on this farm");
        }
        String date = day(str(b, "animal_feed_date"));
        if (date == null) {
            return fail("Enter a valid date");
        }
        List<FeedRow> rows = new ArrayList<>();
        for (JsonArray r : rows(b.get("animal_feed_data"))) {
            FeedRow row = new FeedRow();
            row.details = r.size() > 0 ? r.get(0).getAsString().trim() : "";
            row.perDay = r.size() > 1 ? r.get(1).getAsString().trim() : "";
            row.cost = r.size() > 2 ? r.get(2).getAsString().trim() : "";
            if (row.details.isEmpty()) {
                return fail("Enter what was fed");
            }
            rows.add(row);
        }
        Feed feed = feed(a.id, date);
        if (feed != null) {
            feeds.remove(feed);
        }
        if (!rows.isEmpty()) {
            feed = new Feed();
            feed.farmId = f.id;
            feed.animalId = a.id;
            feed.date = date;
            feed.userId = userId;
            feed.rows = rows;
            feeds.add(feed);
        }
        return ok();
    }

    /** The animal's feed rows of the date (or of its latest fed day) as [date, details, per day, cost]. */
    private JsonObject feedOf(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        if (f == null) {
            return fail("Farm not found");
        }
        Store.Animal a = animal(f, q.getOrDefault("farmanimalid", ""));
        if (a == null) {
            return fail("Animal not found on this farm");
        }
        String raw = q.getOrDefault("animalfeeddate", "").trim();
        Feed feed = null;
        if (raw.isEmpty()) {
            for (Feed x : feeds(f.id)) {
                if (x.animalId == a.id && (feed == null || Store.date(x.date).after(Store.date(feed.date)))) {
                    feed = x;
                }
            }
        } else {
            String date = day(raw);
            if (date == null) {
                return fail("Enter a valid date");
            }
            feed = feed(a.id, date);
        }
        JsonArray rows = new JsonArray();
        if (feed != null) {
            for (FeedRow r : feed.rows) {
                rows.add(row(feed.date, r.details, r.perDay, r.cost));
            }
        }
        JsonObject o = ok();
        o.add("farmfeeddetails", rows);
        return o;
    }

    /** The names given so far: [[deworming names], [vaccine names], [treatments]], each as comma-separated text. */
    private JsonObject names(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        if (f == null) {
            return fail("Farm not found");
        }
        Set<String> deworm = new LinkedHashSet<>();
        Set<String> vaccine = new LinkedHashSet<>();
        Set<String> treat = new LinkedHashSet<>();
        for (Dose d : doses(f.id)) {
            (d.kind.equals("Deworming") ? deworm : vaccine).add(d.name);
        }
        for (Treatment t : treatments(f.id)) {
            treat.add(t.details);
        }
        JsonArray lists = new JsonArray();
        for (Set<String> names : List.of(deworm, vaccine, treat)) {
            lists.add(row(String.join(",", names)));
        }
        JsonObject o = ok();
        o.add("medicalautolist", lists);
        return o;
    }

    /** Each animal of the farm with the last date it had this dose, or "NA". */
    private JsonObject lastDoses(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        String kind = kind(q.getOrDefault("treatmenttype", ""));
        String name = q.getOrDefault("treatmentname", "").trim();
        if (f == null || kind == null || name.isEmpty()) {
            return fail("Choose Deworming or Vaccination and a name");
        }
        JsonArray rows = new JsonArray();
        for (Store.Animal a : live(f.id)) {
            Dose last = null;
            for (Dose d : doses(f.id)) {
                if (d.animalId == a.id && d.kind.equals(kind) && d.name.equalsIgnoreCase(name)
                        && (last == null || Store.date(d.date).after(Store.date(last.date)))) {
                    last = d;
                }
            }
            rows.add(row("" + a.id, a.tag, last == null ? "NA" : last.date));
        }
        if (rows.isEmpty()) {
            return fail("No animals on this farm");
        }
        JsonObject o = ok();
        o.add("farmmedicaldata", rows);
        return o;
    }

    private JsonObject saveDoses(JsonObject b) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        String userId = str(b, "user_id");
        if (!member(f, userId)) {
            return fail("You are not a user of this farm");
        }
        String kind = kind(str(b, "treatmenttype"));
        String name = str(b, "treatmentname").trim();
        if (kind == null) {
            return fail("Choose Deworming or Vaccination");
        }
        if (name.isEmpty()) {
            return fail("Enter the " + kind.toLowerCase() + " name");
        }
        List<JsonArray> rows = rows(b.get("medicaldata"));
        for (JsonArray r : rows) {
            if (r.size() < 2 || animal(f, r.get(0).getAsString()) == null) {
                return fail("Animal not found on this farm");
            }
            if (day(r.get(1).getAsString()) == null) {
                return fail("Invalid date " + r.get(1).getAsString());
            }
        }
        for (JsonArray r : rows) {
            Dose d = new Dose();
            d.farmId = f.id;
            d.animalId = Store.toInt(r.get(0).getAsString());
            d.kind = kind;
            d.name = name;
            d.date = day(r.get(1).getAsString());
            d.userId = userId;
            doses.removeIf(x -> x.animalId == d.animalId && x.kind.equals(d.kind)
                    && x.name.equalsIgnoreCase(d.name) && x.date.equals(d.date));
            doses.add(d);
        }
        return ok();
    }

    private JsonObject saveTreatment(JsonObject b) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        String userId = str(b, "user_id");
        if (!member(f, userId)) {
            return fail("You are not a user of this farm");
        }
        Store.Animal a = animal(f, str(b, "farm_animal_id"));
        if (a == null) {
            return fail("Animal not found on this farm");
        }
        String date = day(str(b, "treatment_date"));
        if (date == null) {
            return fail("Enter a valid treatment date");
        }
        Treatment t = new Treatment();
        t.farmId = f.id;
        t.animalId = a.id;
        t.date = date;
        t.details = str(b, "treatment_details").trim();
        t.treatedBy = str(b, "treated_by").trim();
        t.userId = userId;
        if (t.details.isEmpty() || t.treatedBy.isEmpty()) {
            return fail("Enter the treatment and who treated the animal");
        }
        treatments.add(t);
        return ok();
    }

    private JsonObject treatHistory(Map<String, String> q) {
        Store.Animal a = store.animals.get(Store.toInt(q.getOrDefault("farm_animal_id", "")));
        if (a == null) {
            return fail("Animal not found");
        }
        JsonArray rows = new JsonArray();
        for (Treatment t : newestFirst(treatments(a.farmId), t -> t.date)) {
            if (t.animalId == a.id) {
                rows.add(row(t.date + ": " + t.details + " (by " + t.treatedBy + ")"));
            }
        }
        JsonObject o = ok();
        o.add("treathistory", rows);
        return o;
    }

    /**
     * The milk production summary over from..to (at most 32 days; both empty: the last 7 days),
     * one row per day with milk, then the totals row. Daily (herd milk) and Individual (animal
     * milk) rows are [date, litres, animals milked, litres per head] for Cows, Buffaloes or Total,
     * with totals [Total, litres, animal-days, litres per head]; Animal rows are [date, morning,
     * evening, day total] of one animal, with their sums.
     */
    private JsonObject milkSummary(Map<String, String> q) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        if (f == null) {
            return fail("Farm not found");
        }
        String from = q.getOrDefault("expensefrom", "").trim();
        String to = q.getOrDefault("expenseto", "").trim();
        Date start, end;
        if (from.isEmpty() && to.isEmpty()) {
            end = Store.date(today());
            Calendar c = Calendar.getInstance();
            c.setTime(end);
            c.add(Calendar.DAY_OF_MONTH, -6);
            start = c.getTime();
        } else {
            start = Store.date(from);
            end = Store.date(to);
            if (start == null || end == null || start.after(end)) {
                return fail("Enter a valid period");
            }
            if ((end.getTime() - start.getTime()) / 86400000L > 31) {
                return fail("The period cannot be more than 31 days");
            }
        }
        String source = q.getOrDefault("sourcetype", "");
        String type = q.getOrDefault("reporttype", "").trim();
        TreeMap<Date, double[]> days = new TreeMap<>();
        if (source.equalsIgnoreCase("Animal")) {
            Store.Animal a = animal(f, q.getOrDefault("animal_id", ""));
            if (a == null) {
                return fail("Animal not found on this farm");
            }
            for (IndvMilk m : indvMilk(f.id)) {
                Date d = Store.date(m.date);
                if (m.animalId == a.id && !d.before(start) && !d.after(end)) {
                    days.put(d, new double[]{m.morn, m.eve});
                }
            }
        } else {
            String species = type.equalsIgnoreCase("Total") ? "Total" : species(type);
            if (species == null) {
                return fail("Choose Cows, Buffaloes or Total");
            }
            boolean daily = !source.equalsIgnoreCase("Individual");
            if (daily) {
                for (HerdMilk m : herdMilk(f.id)) {
                    Date d = Store.date(m.date);
                    if ((species.equals("Total") || m.species.equals(species)) && !d.before(start) && !d.after(end)) {
                        double[] t = days.computeIfAbsent(d, k -> new double[2]);
                        t[0] += m.total();
                        t[1] += Math.max(m.mornAnimals, m.eveAnimals);
                    }
                }
            } else {
                for (IndvMilk m : indvMilk(f.id)) {
                    Store.Animal a = store.animals.get(m.animalId);
                    Date d = Store.date(m.date);
                    if (a != null && (species.equals("Total") || species.equals(species(a.type)))
                            && !d.before(start) && !d.after(end)) {
                        double[] t = days.computeIfAbsent(d, k -> new double[2]);
                        t[0] += m.total();
                        t[1] += 1;
                    }
                }
            }
        }
        if (days.isEmpty()) {
            return fail("No milk recorded in this period");
        }
        boolean animal = source.equalsIgnoreCase("Animal");
        SimpleDateFormat out = new SimpleDateFormat("dd-MM-yyyy");
        JsonArray rows = new JsonArray();
        double sum0 = 0, sum1 = 0;
        for (Map.Entry<Date, double[]> e : days.entrySet()) {
            double[] t = e.getValue();
            sum0 += t[0];
            sum1 += t[1];
            rows.add(animal ? row(out.format(e.getKey()), money(t[0]), money(t[1]), money(t[0] + t[1]))
                    : row(out.format(e.getKey()), money(t[0]), fmt(t[1]), money(t[1] == 0 ? 0 : t[0] / t[1])));
        }
        rows.add(animal ? row("Total", money(sum0), money(sum1), money(sum0 + sum1))
                : row("Total", money(sum0), fmt(sum1), money(sum1 == 0 ? 0 : sum0 / sum1)));
        JsonObject o = ok();
        o.add("farmexpenses", rows);
        return o;
    }

    /** The animal's deworming, vaccination and treatment entries, newest first. */
    JsonArray medicalHistory(Store.Animal a) {
        List<String[]> entries = new ArrayList<>();
        for (Dose d : doses(a.farmId)) {
            if (d.animalId == a.id) {
                entries.add(new String[]{d.date, d.date + ": " + d.kind + " - " + d.name});
            }
        }
        for (Treatment t : treatments(a.farmId)) {
            if (t.animalId == a.id) {
                entries.add(new String[]{t.date, t.date + ": Treatment - " + t.details + " (by " + t.treatedBy + ")"});
            }
        }
        JsonArray rows = new JsonArray();
        for (String[] e : newestFirst(entries, e -> e[0])) {
            rows.add(row(e[1]));
        }
        return rows;
    }

    /** The animal's feed per day, newest first: each row fed and the day's cost. */
    JsonArray feedHistory(Store.Animal a) {
        JsonArray rows = new JsonArray();
        for (Feed feed : newestFirst(feeds(a.farmId), x -> x.date)) {
            if (feed.animalId == a.id) {
                StringBuilder text = new StringBuilder(feed.date);
                for (FeedRow r : feed.rows) {
                    text.append("\n").append(r.details).append(": ").append(r.perDay).append(" x ").append(r.cost);
                }
                text.append("\nCost: ").append(money(feed.cost()));
                rows.add(row(text.toString()));
            }
        }
        return rows;
    }

    /** The animal's milk per day, newest first. */
    JsonArray milkHistory(Store.Animal a) {
        JsonArray rows = new JsonArray();
        for (IndvMilk m : newestFirst(indvMilk(a.farmId), x -> x.date)) {
            if (m.animalId == a.id) {
                rows.add(row(m.date + ": morning " + fmt(m.morn) + ", evening " + fmt(m.eve)
                        + ", total " + money(m.total()) + " ltr"));
            }
        }
        return rows;
    }

    private HerdMilk herdMilk(int farmId, String species, String date) {
        for (HerdMilk m : herdMilk) {
            if (m.farmId == farmId && m.species.equals(species) && m.date.equals(date)) {
                return m;
            }
        }
        return null;
    }

    private IndvMilk indvMilk(int farmId, int animalId, String date) {
        for (IndvMilk m : indvMilk) {
            if (m.farmId == farmId && m.animalId == animalId && m.date.equals(date)) {
                return m;
            }
        }
        return null;
    }

    private Feed feed(int animalId, String date) {
        for (Feed f : feeds) {
            if (f.animalId == animalId && f.date.equals(date)) {
                return f;
            }
        }
        return null;
    }

    /** Whether the user has a role on the farm. */
    private boolean member(Store.Farm f, String userId) {
        return f != null && store.roleOn(Store.toInt(userId), f.id) != null;
    }

    /** An animal of the farm by its id as text, or null. */
    private Store.Animal animal(Store.Farm f, String id) {
        Store.Animal a = store.animals.get(Store.toInt(id));
        return a == null || a.farmId != f.id ? null : a;
    }

    /** The farm's animals that are not removed. */
    private List<Store.Animal> live(int farmId) {
        List<Store.Animal> out = new ArrayList<>();
        for (Store.Animal a : store.herd(farmId)) {
            if (!"Y".equalsIgnoreCase(a.deleted)) {
                out.add(a);
            }
        }
        return out;
    }

    /** "Cows" or "Buffaloes" for the app's labels or a herd type (Cow, Buffalo), else null. */
    static String species(String s) {
        s = s == null ? "" : s.trim();
        if (s.equalsIgnoreCase("Cows") || s.equalsIgnoreCase("Cow")) {
            return "Cows";
        }
        if (s.equalsIgnoreCase("Buffaloes") || s.equalsIgnoreCase("Buffalo")) {
            return "Buffaloes";
        }
        return null;
    }

    /** "Deworming" or "Vaccination", else null. */
    private static String kind(String s) {
        s = s.trim();
        return s.equalsIgnoreCase("Deworming") ? "Deworming" : s.equalsIgnoreCase("Vaccination") ? "Vaccination" : null;
    }

    /** A d-M-yyyy or dd-MM-yyyy date written as dd-MM-yyyy, or null. */
    static String day(String s) {
        Date d = Store.date(s);
        return d == null ? null : new SimpleDateFormat("dd-MM-yyyy").format(d);
    }

    private static String today() {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    /**
     * The rows of a list the app posts: a string (or array) that decodes to [[[r...]], [[r...]]],
     * each row wrapped once more; plain [[r...]] rows are taken as they are.
     */
    private static List<JsonArray> rows(JsonElement e) {
        List<JsonArray> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) {
            return out;
        }
        if (e.isJsonPrimitive()) {
            String text = e.getAsString().trim();
            if (text.isEmpty()) {
                return out;
            }
            e = JsonParser.parseString(text);
        }
        for (JsonElement r : e.getAsJsonArray()) {
            JsonArray row = r.getAsJsonArray();
            out.add(row.size() == 1 && row.get(0).isJsonArray() ? row.get(0).getAsJsonArray() : row);
        }
        return out;
    }

    private static <T> List<T> newestFirst(List<T> items, java.util.function.Function<T, String> date) {
        List<T> out = new ArrayList<>(items);
        out.sort(Comparator.comparing((T t) -> Store.date(date.apply(t))).reversed());
        return out;
    }

    private static JsonArray row(String... cells) {
        JsonArray r = new JsonArray();
        for (String c : cells) {
            r.add(c);
        }
        return r;
    }

    /** A figure without needless zeros: 12.0 is "12", 12.50 is "12.5". */
    static String fmt(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** A figure with two decimals, e.g. "12.50". */
    static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }
}
