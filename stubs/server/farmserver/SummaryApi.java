/*
 * Part of the server stand-in (see FarmServer): farm summaries, PR analysis, summary export, the score card, alerts and the records export.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import static farmserver.FarmServer.fail;
import static farmserver.FarmServer.ok;

class SummaryApi {
    static final String[] CATEGORIES = {"Adult", "Heifer", "Growing Heifer", "Calf", "Bull", "Bull Calf"};
    static final String[] CYCLES = {"Fresh", "Open", "Bred", "Pregnant"};
    /** The alert types the app acts on, in the order they are listed. */
    static final String[] ALERTS = {"In Heat", "AI Due", "Watch for Heat", "Due for PD", "Calving Due in next 30 days",
            "Past Calving due date", "Dry Off in next 30 days", "Past Dry Off due date"};
    static final long DAY = 86400000L;

    private final FarmServer server;
    private final Store store;

    private SummaryApi(FarmServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(FarmServer s) {
        SummaryApi api = new SummaryApi(s);
        s.summary = api;
        s.route("farm_summary_url", (q, b) -> api.forFarm(q, api::animalSummary));
        s.route("farm_breedsummarynew_url", (q, b) -> api.forFarm(q, api::breedingSummary));
        s.route("farm_milksummary_url", (q, b) -> api.forFarm(q, api::milkingSummary));
        s.route("farm_prsummary_url", (q, b) -> api.forFarm(q, f -> api.prSummary(f, q.getOrDefault("prsummarydate", ""))));
        s.route("farm_summaryexport_url", (q, b) -> api.forFarm(q, f -> api.summaryExport(f, q.getOrDefault("summarytype", ""))));
        s.route("farm_score_url", (q, b) -> api.forFarm(q, f -> api.score(f, q.getOrDefault("animaltype", ""))));
        s.route("farm_alertsext_url", (q, b) -> api.forFarm(q, api::alertList));
        s.route("alert_count_url", (q, b) -> api.forFarm(q, f -> {
            JsonObject o = ok();
            o.addProperty("alertcount", api.alerts(f.id).size());
            return o;
        }));
        s.route("export_summary_url", (q, b) -> api.forFarm(q, f -> api.exportRecords(f, q.getOrDefault("exportfrom", ""),
                q.getOrDefault("exportto", ""), q.getOrDefault("exporttype", ""))));
    }

    private JsonObject forFarm(Map<String, String> q, Function<Store.Farm, JsonObject> answer) {
        Store.Farm f = store.farm(q.getOrDefault("farmid", ""));
        return f == null ? fail("Unknown farm") : answer.apply(f);
    }

    // ---- The herd as the summaries read it ----

    /** The farm's animals that are not removed. */
    List<Store.Animal> active(int farmId) {
        List<Store.Animal> out = new ArrayList<>();
        for (Store.Animal a : store.herd(farmId)) {
            if (!"Y".equalsIgnoreCase(a.deleted)) {
                out.add(a);
            }
        }
        return out;
    }

    /** The farm's animals in breeding, as the breeding list has them. */
    List<Store.Animal> breeders(int farmId) {
        List<Store.Animal> out = new ArrayList<>();
        for (Store.Animal a : store.herd(farmId)) {
            if (BreedingApi.inBreeding(a)) {
                out.add(a);
            }
        }
        return out;
    }

    /** The cycle status the breeding list shows (Fresh turns Open as days pass). */
    static String status(Store.Animal a) {
        return BreedingApi.cycleStatus(a);
    }

    static boolean cow(Store.Animal a) {
        return "Cow".equalsIgnoreCase(a.type);
    }

    /** Days from AI to calving and to dry-off, as the app reckons them for a cow or a buffalo. */
    static int gestation(Store.Animal a) {
        return cow(a) ? 282 : 310;
    }

    static int dryOffDays(Store.Animal a) {
        return cow(a) ? 222 : 250;
    }

    /** The date part of "d-M-yyyy" or "d-M-yyyy H:m", or null. */
    static Date day(String s) {
        return s == null || s.trim().isEmpty() ? null : Store.date(s.trim().split("\\s+")[0]);
    }

    static Date today() {
        return Store.date(fmt(new Date()));
    }

    static String fmt(Date d) {
        return new SimpleDateFormat("dd-MM-yyyy").format(d);
    }

    static Date plus(Date d, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    static long days(Date from, Date to) {
        return Math.round((to.getTime() - from.getTime()) / (double) DAY);
    }

    private static void add(List<Date> dates, Date d) {
        if (d != null && !dates.contains(d)) {
            dates.add(d);
        }
    }

    /** The first date in (from, to), to null meaning open-ended; or null. */
    static Date first(List<Date> dates, Date from, Date to) {
        List<Date> in = between(dates, from, to);
        return in.isEmpty() ? null : in.get(0);
    }

    static List<Date> between(List<Date> dates, Date from, Date to) {
        List<Date> out = new ArrayList<>();
        for (Date d : dates) {
            if ((from == null || d.after(from)) && (to == null || d.before(to))) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * An animal's breeding life: the breeding part's recorded events, with what its current state
     * holds (the bull history and dates of this lactation). Dates are sorted.
     */
    class Life {
        final Store.Animal a;
        final Date dob;
        final String status;
        final List<Date> calvings = new ArrayList<>(), ais = new ArrayList<>(), heats = new ArrayList<>(),
                dryOffs = new ArrayList<>(), aborts = new ArrayList<>();
        /** AIs that gave a calving or the pregnancy now; AIs known to have failed. */
        final List<Date> conceived = new ArrayList<>(), failed = new ArrayList<>();

        Life(Store.Animal a) {
            this.a = a;
            dob = day(a.dob);
            status = status(a);
            for (BreedingApi.Event e : server.breeding.events(a.id)) {
                Date d = day(e.date);
                if (e.type.equals(BreedingApi.HEAT)) {
                    add(heats, d);
                } else if (e.type.equals(BreedingApi.AI)) {
                    add(ais, d);
                } else if (e.type.equals(BreedingApi.PD) && e.result.equals("No")) {
                    add(failed, day(e.aiDate));
                } else if (e.type.equals(BreedingApi.CALVING)) {
                    add(calvings, d);
                    add(calvings, day(e.prevCalving));
                    add(conceived, day(e.aiDate));
                } else if (e.type.equals(BreedingApi.ABORTION)) {
                    add(aborts, d);
                } else if (e.type.equals(BreedingApi.DRY_OFF)) {
                    add(dryOffs, d);
                }
            }
            for (String s : new String[]{a.calveDate, a.calveDateCurr, a.calveDateLast}) {
                add(calvings, day(s));
            }
            for (String entry : a.aiBullIdHistory.split(",")) {
                add(ais, day(entry.split(" - ")[0]));
            }
            add(ais, day(a.lastAiServiceDate));
            add(ais, day(a.aiServiceDate));
            for (String s : new String[]{a.firstHeatDatetime, a.prevHeatDatetime, a.heatDatetime}) {
                add(heats, day(s));
            }
            add(dryOffs, day(a.dryOffDate));
            add(aborts, day(a.abortDate));
            for (List<Date> dates : List.of(calvings, ais, heats, dryOffs, aborts)) {
                Collections.sort(dates);
            }
            Date last = lastAi();
            if (pregnant() && last != null) {
                add(conceived, last);
            }
            // A calving known without its event came from the last AI before it.
            for (Date c : calvings) {
                List<Date> before = between(ais, plus(c, -gestation(a) - 30), c);
                if (between(conceived, plus(c, -gestation(a) - 30), c).isEmpty() && !before.isEmpty()) {
                    add(conceived, before.get(before.size() - 1));
                }
            }
            // An AI failed when another followed it without a calving between, or the animal is open again.
            for (Date ai : ais) {
                if (conceived.contains(ai)) {
                    continue;
                }
                Date next = first(ais, ai, null);
                Date calved = first(calvings, ai, null);
                if (next != null && (calved == null || next.before(calved))
                        || next == null && calved == null && !"Bred".equals(status)) {
                    add(failed, ai);
                }
            }
        }

        boolean pregnant() {
            return "Pregnant".equalsIgnoreCase(status);
        }

        Date lastAi() {
            return ais.isEmpty() ? null : ais.get(ais.size() - 1);
        }

        /** The AI the current pregnancy comes from, or null. */
        Date conceivingAi() {
            return pregnant() ? lastAi() : null;
        }

        /** The latest calving, or null. */
        Date calved() {
            return calvings.isEmpty() ? null : calvings.get(calvings.size() - 1);
        }

        /** The calving before the date, or null. */
        Date calvedBefore(Date d) {
            List<Date> before = between(calvings, null, d);
            return before.isEmpty() ? null : before.get(before.size() - 1);
        }

        /** Carrying on that day: conceived before it, neither calved nor aborted since. */
        boolean pregnantOn(Date d) {
            for (Date c : conceived) {
                if (c.before(d) && first(calvings, c, d) == null && first(aborts, c, plus(d, 1)) == null) {
                    return true;
                }
            }
            return false;
        }

        /** All calvings are on record (the lactation number counts them), so the first is the first. */
        boolean wholeLife() {
            return Math.max(Store.toInt(a.lactation), 0) == calvings.size();
        }
    }

    private static JsonArray row(String... cells) {
        JsonArray r = new JsonArray();
        for (String c : cells) {
            r.add(c == null ? "" : c);
        }
        return r;
    }

    private static JsonObject summary(JsonArray rows, int total) {
        JsonObject o = ok();
        o.add("farmdata", rows);
        o.addProperty("total", Integer.toString(total));
        return o;
    }

    private static int count(List<Store.Animal> animals, Predicate<Store.Animal> p) {
        int n = 0;
        for (Store.Animal a : animals) {
            if (p.test(a)) {
                n++;
            }
        }
        return n;
    }

    // ---- Summaries ----

    /** Active animals per category (by their age today, as the herd's lists give it). */
    private JsonObject animalSummary(Store.Farm f) {
        List<Store.Animal> herd = active(f.id);
        JsonArray rows = new JsonArray();
        for (String c : CATEGORIES) {
            rows.add(row(c, Integer.toString(count(herd, a -> c.equalsIgnoreCase(HerdApi.category(a))))));
        }
        return summary(rows, herd.size());
    }

    /** Breeding animals per cycle status, the problem breeders and the herd rows to open them with. */
    private JsonObject breedingSummary(Store.Farm f) {
        List<Store.Animal> breeders = breeders(f.id);
        JsonArray rows = new JsonArray();
        for (String c : CYCLES) {
            rows.add(row(c, Integer.toString(count(breeders, a -> c.equalsIgnoreCase(status(a))))));
        }
        JsonObject o = summary(rows, breeders.size());
        JsonArray problem = problemBreeders(breeders);
        if (problem.size() == 0) {
            o.addProperty("problembreeder", "");
        } else {
            o.add("problembreeder", problem);
        }
        o.add("farmanimallist", server.herd.rows(f.id));
        return o;
    }

    /**
     * Repeat breeders (three or more AIs since calving without a pregnancy) and animals open more
     * than 120 days after calving, as [label, animal id].
     */
    JsonArray problemBreeders(List<Store.Animal> breeders) {
        JsonArray out = new JsonArray();
        Date today = today();
        for (Store.Animal a : breeders) {
            Life life = new Life(a);
            Date calved = life.calved();
            int failed = between(life.failed, calved, null).size();
            boolean open = "Open".equals(life.status) || "Fresh".equals(life.status);
            if (failed >= 3) {
                out.add(row(a.tag + " (" + failed + " AI, not conceived)", Integer.toString(a.id)));
            } else if (open && calved != null && days(calved, today) > 120) {
                out.add(row(a.tag + " (open " + days(calved, today) + " days)", Integer.toString(a.id)));
            }
        }
        return out;
    }

    /** Row 0 is the header; then the cows and buffaloes in milk and dry. */
    private JsonObject milkingSummary(Store.Farm f) {
        List<Store.Animal> herd = active(f.id);
        JsonArray rows = new JsonArray();
        rows.add(row("Milk Status", "Animals"));
        int total = 0;
        for (boolean cows : new boolean[]{true, false}) {
            for (String milk : new String[]{"Milking", "Dry"}) {
                int n = count(herd, a -> cow(a) == cows && milk.equalsIgnoreCase(a.milkStatus));
                rows.add(row((cows ? "Cows" : "Buffaloes") + (milk.equals("Milking") ? " in milk" : " dry"),
                        Integer.toString(n)));
                total += n;
            }
        }
        return summary(rows, total);
    }

    /**
     * The 21 days from the date: [bred], [cyclic: eligible to be bred, i.e. not carrying, past 40
     * days from calving or a heifer over 300 days], [conceived], [not conceived: bred and known to
     * have failed].
     */
    private JsonObject prSummary(Store.Farm f, String date) {
        Date from = day(date);
        if (from == null) {
            return fail("Enter a valid date");
        }
        Date to = plus(from, 21);
        int bred = 0, cyclic = 0, conceived = 0, notConceived = 0;
        for (Store.Animal a : breeders(f.id)) {
            Life life = new Life(a);
            List<Date> served = between(life.ais, plus(from, -1), to);
            boolean conc = !between(life.conceived, plus(from, -1), to).isEmpty();
            boolean eligible = !served.isEmpty();
            if (!eligible && life.dob != null && life.dob.before(from) && !life.pregnantOn(from)) {
                Date calved = life.calvedBefore(to);
                Date last = life.lastAi();
                boolean pending = last != null && last.before(from) && "Bred".equals(life.status);
                eligible = !pending && (calved == null ? days(life.dob, to) > 300 : days(calved, to) > 40);
            }
            bred += served.isEmpty() ? 0 : 1;
            cyclic += eligible ? 1 : 0;
            conceived += conc ? 1 : 0;
            notConceived += !conc && !between(life.failed, plus(from, -1), to).isEmpty() ? 1 : 0;
        }
        JsonArray data = new JsonArray();
        for (int n : new int[]{bred, cyclic, conceived, notConceived}) {
            JsonArray r = new JsonArray();
            r.add(n);
            data.add(r);
        }
        JsonObject o = ok();
        o.add("prsummarydata", data);
        return o;
    }

    /** The rows behind each summary type, for the CSV export. */
    private JsonObject summaryExport(Store.Farm f, String type) {
        JsonArray rows = new JsonArray();
        if (type.equalsIgnoreCase("ANIMALSUMMARY")) {
            for (Store.Animal a : store.herd(f.id)) {
                rows.add(row(a.tag, a.type, a.breed, a.dob, a.sex, HerdApi.category(a), a.milkStatus, a.calveDate, a.lactation,
                        a.sire, a.dam, a.remarks, a.deleted, a.deletedReason));
            }
        } else if (type.equalsIgnoreCase("BREEDINGSUMMARY")) {
            for (Store.Animal a : breeders(f.id)) {
                Life life = new Life(a);
                String heats = Integer.toString(between(life.heats, life.calved() == null ? null : plus(life.calved(), -1), null).size());
                rows.add(row(a.tag, a.type, a.breed, a.dob, a.milkStatus, a.lactation, status(a), a.heatDatetime,
                        a.aiServiceDate, a.calveDate, a.abortDate, heats, a.dryOffDate, a.remarks));
            }
        } else if (type.equalsIgnoreCase("MILKINGSUMMARY")) {
            rows = milkRows(f.id);
        } else {
            return fail("Unknown summary type " + type);
        }
        JsonObject o = ok();
        o.add("farmsummary", rows);
        return o;
    }

    /** Per day of herd milk: the date, then animals, litres, fat, SNF and price for cows and buffaloes, morning and evening. */
    private JsonArray milkRows(int farmId) {
        List<RecordsApi.HerdMilk> milk = new ArrayList<>(server.records.herdMilk(farmId));
        milk.sort(Comparator.comparing((RecordsApi.HerdMilk m) -> day(m.date)));
        JsonArray rows = new JsonArray();
        List<String> dates = new ArrayList<>();
        for (RecordsApi.HerdMilk m : milk) {
            if (!dates.contains(m.date)) {
                dates.add(m.date);
            }
        }
        for (String date : dates) {
            JsonArray r = row(date);
            for (String species : new String[]{"Cows", "Buffaloes"}) {
                RecordsApi.HerdMilk day = null;
                for (RecordsApi.HerdMilk m : milk) {
                    if (m.date.equals(date) && m.species.equalsIgnoreCase(species)) {
                        day = m;
                    }
                }
                if (day == null) {
                    r.addAll(row("", "", "", "", "", "", "", "", "", ""));
                } else {
                    r.addAll(row("" + day.mornAnimals, num(day.mornQty), day.mornFat, day.mornSnf, num(day.mornCost),
                            "" + day.eveAnimals, num(day.eveQty), day.eveFat, day.eveSnf, num(day.eveCost)));
                }
            }
            rows.add(r);
        }
        return rows;
    }

    static String num(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.US, "%.2f", v);
    }

    // ---- Score card ----

    /**
     * The 11 measures of the farm's cows or buffaloes, comma-separated in the order the app reads
     * them, "NA" where no animal gives the figure. Each lactation counts from its calving to the
     * next one (or today); the one in progress counts its pregnancy as projected.
     */
    private JsonObject score(Store.Farm f, String animalType) {
        boolean cows = animalType.equalsIgnoreCase("Cow");
        Date today = today();
        List<Double> interval = new ArrayList<>(), toHeat = new ArrayList<>(), toBreed = new ArrayList<>(),
                toConceive = new ArrayList<>(), dry = new ArrayList<>(), ageCalving = new ArrayList<>(),
                ageBreeding = new ArrayList<>();
        int heatSeen = 0, heatDue = 0, openLong = 0, openKnown = 0, withinThree = 0, moreThree = 0, served = 0;
        for (Store.Animal a : active(f.id)) {
            if (cow(a) != cows || !"Female".equalsIgnoreCase(a.sex)) {
                continue;
            }
            Life life = new Life(a);
            List<Date> lastMilk = milkDays(a);
            // Period 0 is the life before the first calving on record (a heifer's, when that calving was
            // her first, else a lactation whose start is not known); period i starts at calving i-1.
            for (int i = 0; i <= life.calvings.size(); i++) {
                Date start = i == 0 ? null : life.calvings.get(i - 1);
                Date end = i < life.calvings.size() ? life.calvings.get(i) : null;
                List<Date> ais = between(life.ais, start, end);
                List<Date> conc = between(life.conceived, start, end);
                Date conceived = conc.isEmpty() ? null : conc.get(conc.size() - 1);
                int n = end == null ? Math.max(ais.size(), Store.toInt(a.aiNum)) : ais.size();
                if (n > 0) {
                    served++;
                    withinThree += conceived != null && n <= 3 ? 1 : 0;
                    moreThree += n > 3 ? 1 : 0;
                }
                if (i == 0) {
                    if (life.wholeLife() && life.dob != null) {
                        if (!ais.isEmpty()) {
                            ageBreeding.add(days(life.dob, ais.get(0)) / 30.4);
                        }
                        if (end != null) {
                            ageCalving.add(days(life.dob, end) / 30.4);
                        }
                    }
                    continue;
                }
                long length = days(start, end == null ? today : end);
                Date firstAi = ais.isEmpty() ? null : ais.get(0);
                Date seen = first(life.heats, start, end);
                if (seen == null || firstAi != null && firstAi.before(seen)) {
                    seen = firstAi;
                }
                if (seen != null) {
                    toHeat.add((double) days(start, seen));
                }
                if (length >= 60) {
                    heatDue++;
                    heatSeen += seen != null && days(start, seen) <= 60 ? 1 : 0;
                }
                if (firstAi != null) {
                    toBreed.add((double) days(start, firstAi));
                }
                if (conceived != null) {
                    toConceive.add((double) days(start, conceived));
                    openKnown++;
                    openLong += days(start, conceived) > 120 ? 1 : 0;
                } else if (end == null && length > 120) {
                    openKnown++;
                    openLong++;
                }
                if (end != null) {
                    interval.add((double) days(start, end));
                } else if (conceived != null && life.pregnant()) {
                    interval.add((double) days(start, conceived) + gestation(a));
                }
            }
            // Dry periods: from the dry-off (or the last milk on record) to the calving that followed,
            // or to the expected calving of the pregnancy now.
            for (int i = 0; i <= life.calvings.size(); i++) {
                Date start = i == 0 ? null : life.calvings.get(i - 1);
                Date end = i < life.calvings.size() ? life.calvings.get(i) : null;
                List<Date> offs = between(life.dryOffs, start, end);
                Date dryOff = offs.isEmpty() ? null : offs.get(offs.size() - 1);
                if (end != null && dryOff == null && start != null) {
                    List<Date> milked = between(lastMilk, start, end);
                    dryOff = milked.isEmpty() ? null : plus(milked.get(milked.size() - 1), 1);
                }
                Date calving = end != null ? end
                        : life.conceivingAi() == null ? null : plus(life.conceivingAi(), gestation(a));
                if (dryOff != null && calving != null && calving.after(dryOff)) {
                    dry.add((double) days(dryOff, calving));
                }
            }
        }
        String[] values = {avg(interval, 0), avg(toHeat, 0), pct(heatSeen, heatDue), avg(toBreed, 0),
                avg(toConceive, 0), pct(openLong, openKnown), avg(dry, 0), avg(ageCalving, 1),
                avg(ageBreeding, 1), pct(withinThree, served), pct(moreThree, served)};
        JsonObject o = ok();
        o.addProperty("farmscore", String.join(",", values));
        return o;
    }

    /** The days the animal was milked, from the individual milk records, sorted. */
    private List<Date> milkDays(Store.Animal a) {
        List<Date> out = new ArrayList<>();
        for (RecordsApi.IndvMilk m : server.records.indvMilk(a.farmId)) {
            if (m.animalId == a.id && m.total() > 0) {
                add(out, day(m.date));
            }
        }
        Collections.sort(out);
        return out;
    }

    static String avg(List<Double> values, int decimals) {
        if (values.isEmpty()) {
            return "NA";
        }
        double t = 0;
        for (double v : values) {
            t += v;
        }
        return String.format(Locale.US, "%." + decimals + "f", t / values.size());
    }

    static String pct(int part, int whole) {
        return whole == 0 ? "NA" : Long.toString(Math.round(part * 100.0 / whole));
    }

    // ---- Alerts ----

    /** The alerts due now, as [type, label, animal id], in the order of ALERTS and then by tag. */
    List<String[]> alerts(int farmId) {
        List<String[]> out = new ArrayList<>();
        Date today = today();
        for (Store.Animal a : breeders(farmId)) {
            Life life = new Life(a);
            Date last = life.lastAi();
            if ("Open".equals(life.status)) {
                if (!a.heatDatetime.isEmpty()) {
                    String type = "Y".equalsIgnoreCase(a.readyForAi) ? "AI Due" : a.readyForAi.isEmpty() ? "In Heat" : null;
                    if (type != null) {
                        out.add(alert(type, a, "heat " + a.heatDatetime));
                    }
                } else {
                    String watch = watchForHeat(life, today);
                    if (watch != null) {
                        out.add(alert("Watch for Heat", a, watch));
                    }
                }
            }
            if ("Bred".equals(life.status) && last != null && days(last, today) >= 28) {
                out.add(alert("Due for PD", a, "AI " + fmt(last)));
            }
            if (life.pregnant() && last != null) {
                Date calving = plus(last, gestation(a));
                long left = days(today, calving);
                if (left < 0) {
                    out.add(alert("Past Calving due date", a, "due " + fmt(calving)));
                } else if (left <= 30) {
                    out.add(alert("Calving Due in next 30 days", a, "due " + fmt(calving)));
                }
                Date dryOff = plus(last, dryOffDays(a));
                left = days(today, dryOff);
                if ("Milking".equalsIgnoreCase(a.milkStatus)) {
                    if (left < 0) {
                        out.add(alert("Past Dry Off due date", a, "due " + fmt(dryOff)));
                    } else if (left <= 30) {
                        out.add(alert("Dry Off in next 30 days", a, "due " + fmt(dryOff)));
                    }
                }
            }
        }
        List<String> order = Arrays.asList(ALERTS);
        out.sort(Comparator.comparing((String[] r) -> order.indexOf(r[0])).thenComparing(r -> r[1].toLowerCase()));
        return out;
    }

    private static String[] alert(String type, Store.Animal a, String detail) {
        return new String[]{type, a.tag + " (" + detail + ")", Integer.toString(a.id)};
    }

    /**
     * An open animal with no heat since calving is watched from 40 days after it (a heifer
     * always); after a heat or an AI, within 3 days of each next 21-day cycle.
     */
    static String watchForHeat(Life life, Date today) {
        Date calved = life.calved();
        List<Date> seen = new ArrayList<>(between(life.heats, calved, null));
        seen.addAll(between(life.ais, calved, null));
        Collections.sort(seen);
        if (!seen.isEmpty()) {
            Date last = seen.get(seen.size() - 1);
            long d = days(last, today);
            return d >= 18 && (d % 21 >= 18 || d % 21 <= 3) ? "last heat " + fmt(last) : null;
        }
        if (calved == null) {
            return "no heat seen";
        }
        return days(calved, today) > 40 ? "calved " + fmt(calved) : null;
    }

    private JsonObject alertList(Store.Farm f) {
        List<String[]> alerts = alerts(f.id);
        JsonObject o = ok();
        if (alerts.isEmpty()) {
            o.addProperty("farmdata", "");
        } else {
            JsonArray rows = new JsonArray();
            for (String[] r : alerts) {
                rows.add(row(r));
            }
            o.add("farmdata", rows);
        }
        o.addProperty("alertcount", alerts.size());
        return o;
    }

    // ---- Records export ----

    /** The records of one type between two dates (at most 30 days apart), by date and then animal. */
    private JsonObject exportRecords(Store.Farm f, String from, String to, String type) {
        Date start = day(from), end = day(to);
        if (start == null || end == null || start.after(end)) {
            return fail("Enter a valid date range");
        }
        if (days(start, end) > 30) {
            return fail("Date range cannot be more than 30 days");
        }
        List<String[]> rows = new ArrayList<>();
        RecordsApi records = server.records;
        if (type.equalsIgnoreCase("Milking Data (Individual)")) {
            for (RecordsApi.IndvMilk m : records.indvMilk(f.id)) {
                rows.add(new String[]{tag(m.animalId), m.date, num(m.morn), num(m.eve)});
            }
        } else if (type.equalsIgnoreCase("Medical/Treatment")) {
            for (RecordsApi.Dose d : records.doses(f.id)) {
                rows.add(new String[]{tag(d.animalId), d.date, d.kind, d.name, "", ""});
            }
            for (RecordsApi.Treatment t : records.treatments(f.id)) {
                rows.add(new String[]{tag(t.animalId), t.date, "Treatment", "", t.details, t.treatedBy});
            }
        } else if (type.equalsIgnoreCase("Feed Details")) {
            for (RecordsApi.Feed feed : records.feeds(f.id)) {
                for (RecordsApi.FeedRow r : feed.rows) {
                    rows.add(new String[]{tag(feed.animalId), feed.date, r.details, r.perDay, num(r.amount())});
                }
            }
        } else {
            return fail("Unknown export type " + type);
        }
        rows.removeIf(r -> day(r[1]) == null || day(r[1]).before(start) || day(r[1]).after(end));
        rows.sort(Comparator.comparing((String[] r) -> day(r[1])).thenComparing(r -> r[0].toLowerCase()));
        JsonArray data = new JsonArray();
        for (String[] r : rows) {
            data.add(row(r));
        }
        JsonObject o = ok();
        o.add("summarydata", data);
        return o;
    }

    private String tag(int animalId) {
        Store.Animal a = store.animals.get(animalId);
        return a == null ? "" : a.tag;
    }
}
