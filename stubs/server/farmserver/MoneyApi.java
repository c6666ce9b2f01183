/*
 * Part of the server stand-in (see FarmServer): expenses, the expense summary, the wallet, payment orders and the recharge history.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static farmserver.FarmServer.fail;
import static farmserver.FarmServer.ok;
import static farmserver.FarmServer.str;

/**
 * A day's expenses are kept per farm and date as the 16 cells the app sends and reads back: the
 * date, then details, cost and animals of feed, labour, medicine, treatment and misc. In the
 * summary "others" is every cost but feed, and COP (cost per animal) is the sum over the categories
 * of cost / animals, leaving out a category with no animal count. Amounts of orders are in paise;
 * the wallet is in rupees, and a recharge adds one day per 3 rupees (51 rupees = 17 days, as the
 * app's choices say). Only a completed order adds to a wallet.
 */
class MoneyApi {
    private static final String[] KEYS = {"expensedate",
            "feedexpensedetail", "feedexpensecost", "feedexpenseanimals",
            "labourexpensedetail", "labourexpensecost", "labourexpenseanimals",
            "medicineexpensedetail", "medicineexpensecost", "medicineexpenseanimals",
            "treatexpensedetail", "treatexpensecost", "treatexpenseanimals",
            "miscexpensedetail", "miscexpensecost", "miscexpenseanimals"};
    private static final int RUPEES_PER_DAY = 3;
    private static final long MIN_PAISE = 2400;
    /** The stand-in takes no payment, so its key id names no merchant. */
    private static final String KEY_ID = "rzp_standin_nokey";
    private static final SecureRandom RANDOM = new SecureRandom();

    static class Order {
        String id, tranId, createdAt;
        long paise;
        int farmId, userId, payerId;
        boolean paid;
    }

    private final Store store;
    /** Each farm's days of expenses, by date. */
    private final Map<Integer, TreeMap<Date, String[]>> expenses = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    /** Each account's recharges, newest first, as the lines shown to the user. */
    private final Map<Integer, List<String>> recharges = new HashMap<>();
    private int nextTran = 1;

    private MoneyApi(Store store) {
        this.store = store;
    }

    static void register(FarmServer s) {
        MoneyApi api = new MoneyApi(s.store);
        s.money = api;
        s.route("farm_animals_count", (q, b) -> api.animalsCount(q.get("farmid")));
        s.route("farm_expupd_url", (q, b) -> api.saveDay(b));
        s.route("farm_expenselist_url", (q, b) -> api.day(q.get("farmid"), q.get("expensedate")));
        s.route("farm_expsummary_url", (q, b) -> api.summary(q, false));
        s.route("farm_expsummaryexport_url", (q, b) -> api.summary(q, true));
        s.route("rechargehist_url", (q, b) -> api.history(q.get("req_user_id"), q.get("farm_id")));
        s.route("createorder_url", (q, b) -> api.createOrder(b));
        s.route("completeorder_url", (q, b) -> api.completeOrder(b));
    }

    /** The 16 cells of each day of a farm's expenses from one date to another, both included, by date. */
    List<String[]> expenses(int farmId, Date from, Date to) {
        TreeMap<Date, String[]> days = expenses.getOrDefault(farmId, new TreeMap<>());
        return new ArrayList<>(days.subMap(from, true, to, true).values());
    }

    private JsonObject animalsCount(String farmId) {
        Store.Farm f = store.farm(farmId);
        if (f == null) {
            return fail("Select a farm");
        }
        long count = store.herd(f.id).stream().filter(a -> !"Y".equalsIgnoreCase(a.deleted)).count();
        JsonObject o = ok();
        o.addProperty("farmanimalscount", Long.toString(count));
        return o;
    }

    /** The user's role on the farm, null when the user does not work on it. */
    private String role(String userId, Store.Farm f) {
        Store.Account a = store.account(userId);
        return a == null || f == null ? null : store.roleOn(a.id, f.id);
    }

    private JsonObject saveDay(JsonObject b) {
        Store.Farm f = store.farm(str(b, "farm_id"));
        String role = role(str(b, "user_id"), f);
        if (role == null || role.equals("CONSULTANT")) {
            return fail("You cannot save expenses for this farm");
        }
        if (store.payer(f).wallet <= 0) {
            return fail("Recharge the wallet to save expenses");
        }
        Date day = Store.date(str(b, "expensedate"));
        if (day == null) {
            return fail("Enter a valid expense date");
        }
        String[] cells = new String[KEYS.length];
        cells[0] = format("dd-MM-yyyy", day);
        for (int i = 1; i < KEYS.length; i++) {
            cells[i] = str(b, KEYS[i]).trim();
            if (i % 3 == 2 && !cells[i].matches("(\\d+(\\.\\d*)?|\\.\\d+)?")) {
                return fail("Enter each cost as a number");
            }
            if (i % 3 == 0 && !cells[i].matches("\\d*")) {
                return fail("Enter each number of animals as a whole number");
            }
        }
        expenses.computeIfAbsent(f.id, k -> new TreeMap<>()).put(day, cells);
        return ok();
    }

    private JsonObject day(String farmId, String date) {
        Store.Farm f = store.farm(farmId);
        Date day = Store.date(date);
        if (f == null || day == null) {
            return fail("Select a valid expense date");
        }
        String[] cells = expenses.getOrDefault(f.id, new TreeMap<>()).get(day);
        if (cells == null) {
            return fail("No expenses saved for " + format("dd-MM-yyyy", day));
        }
        JsonArray data = new JsonArray();
        for (String c : cells) {
            data.add(c);
        }
        JsonObject o = ok();
        o.add("farmexpensedata", data);
        return o;
    }

    /**
     * The days from expensefrom to expenseto (both empty: the 30 days up to today), at most 30 days
     * apart: per day [date, feed, others, total, COP] and a totals row, or for the export the 16
     * cells of each day.
     */
    private JsonObject summary(Map<String, String> q, boolean export) {
        Store.Farm f = store.farm(q.get("farmid"));
        String fromText = q.getOrDefault("expensefrom", ""), toText = q.getOrDefault("expenseto", "");
        Date from, to;
        if (fromText.isEmpty() && toText.isEmpty()) {
            Calendar c = Calendar.getInstance();
            to = Store.date(format("dd-MM-yyyy", c.getTime()));
            c.add(Calendar.DAY_OF_MONTH, -30);
            from = Store.date(format("dd-MM-yyyy", c.getTime()));
        } else {
            from = Store.date(fromText);
            to = Store.date(toText);
        }
        if (f == null || from == null || to == null) {
            return fail("Both From Date and To Date are required");
        }
        if (from.after(to)) {
            return fail("From Date should be before To Date");
        }
        if ((to.getTime() - from.getTime()) / 86400000L > 30) {
            return fail("Date range cannot be more than 30 days");
        }
        List<String[]> days = expenses(f.id, from, to);
        JsonArray rows = new JsonArray();
        if (export) {
            for (String[] cells : days) {
                JsonArray row = new JsonArray();
                for (String c : cells) {
                    row.add(c);
                }
                rows.add(row);
            }
        } else {
            if (days.isEmpty()) {
                return fail("No records found");
            }
            double feed = 0, others = 0, cop = 0;
            for (String[] cells : days) {
                double dayFeed = number(cells[2]);
                double dayOthers = number(cells[5]) + number(cells[8]) + number(cells[11]) + number(cells[14]);
                double dayCop = 0;
                for (int i = 2; i < cells.length; i += 3) {
                    double animals = number(cells[i + 1]);
                    dayCop += animals > 0 ? number(cells[i]) / animals : 0;
                }
                rows.add(row(cells[0], dayFeed, dayOthers, dayCop));
                feed += dayFeed;
                others += dayOthers;
                cop += dayCop;
            }
            rows.add(row("Total", feed, others, cop / days.size()));
        }
        JsonObject o = ok();
        o.add("farmexpenses", rows);
        return o;
    }

    private static JsonArray row(String date, double feed, double others, double cop) {
        JsonArray row = new JsonArray();
        row.add(date);
        for (double v : new double[]{feed, others, feed + others, cop}) {
            row.add(String.format(Locale.ROOT, "%.2f", v));
        }
        return row;
    }

    private static double number(String s) {
        return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    private static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(d);
    }

    /** The account whose wallet pays for the farm ("0": the user's own), or null if the user may not use it. */
    private Store.Account payer(String userId, String farmId) {
        Store.Account a = store.account(userId);
        Store.Farm f = store.farm(farmId);
        if (a == null || (f == null && !"0".equals(farmId)) || (f != null && store.roleOn(a.id, f.id) == null)) {
            return null;
        }
        return f == null ? a : store.payer(f);
    }

    private JsonObject history(String userId, String farmId) {
        Store.Account payer = payer(userId, farmId);
        if (payer == null) {
            return fail("No records found");
        }
        JsonArray rows = new JsonArray();
        for (String line : recharges.getOrDefault(payer.id, new ArrayList<>())) {
            JsonArray row = new JsonArray();
            row.add(line);
            rows.add(row);
        }
        JsonObject o = ok();
        o.add("rechargehistory", rows);
        return o;
    }

    private JsonObject createOrder(JsonObject b) {
        Store.Account payer = payer(str(b, "user_id"), str(b, "farm_id"));
        Store.Farm f = store.farm(str(b, "farm_id"));
        if (payer == null || (f != null && "CONSULTANT".equals(role(str(b, "user_id"), f)))) {
            return fail("You cannot recharge this wallet");
        }
        long paise;
        try {
            paise = Long.parseLong(str(b, "transamt"));
        } catch (NumberFormatException e) {
            return fail("Select an amount");
        }
        if (paise < MIN_PAISE || paise % (RUPEES_PER_DAY * 100) != 0) {
            return fail("Recharge with at least ₹24, in multiples of ₹3");
        }
        Order order = new Order();
        order.id = "order_" + Long.toString(Math.abs(RANDOM.nextLong()), 36);
        order.tranId = "TXN" + nextTran++;
        order.createdAt = format("yyyy-MM-dd HH:mm:ss", new Date());
        order.paise = paise;
        order.farmId = f == null ? 0 : f.id;
        order.userId = store.account(str(b, "user_id")).id;
        order.payerId = payer.id;
        orders.put(order.id, order);
        JsonObject o = ok();
        o.addProperty("tranid", order.tranId);
        o.addProperty("createdat", order.createdAt);
        o.addProperty("orderid", order.id);
        o.addProperty("trankey", KEY_ID);
        return o;
    }

    private JsonObject completeOrder(JsonObject b) {
        Order order = orders.get(str(b, "wallet_order_id"));
        if (order == null || !order.id.equals(str(b, "order_id")) || !order.tranId.equals(str(b, "tran_id"))
                || !Long.toString(order.paise).equals(str(b, "transamt"))
                || !str(b, "user_id").equals(Integer.toString(order.userId))) {
            return fail("The payment does not match the order");
        }
        if (order.paid) {
            return fail("This order is already complete");
        }
        if (str(b, "payment_id").isEmpty() || str(b, "signature").isEmpty()) {
            return fail("The payment is not confirmed");
        }
        order.paid = true;
        Store.Account payer = store.accounts.get(order.payerId);
        long rupees = order.paise / 100;
        long days = rupees / RUPEES_PER_DAY;
        payer.wallet += rupees;
        payer.daysRemain += days;
        recharges.computeIfAbsent(payer.id, k -> new ArrayList<>()).add(0,
                format("dd-MM-yyyy HH:mm", new Date()) + ": ₹" + rupees + " for " + days + " days\nPayment "
                        + str(b, "payment_id") + ", order " + order.id);
        JsonObject o = ok();
        o.addProperty("daysremain", Integer.toString(payer.daysRemain));
        o.addProperty("message", "₹" + rupees + " added to the wallet: " + days + " more days");
        return o;
    }
}
