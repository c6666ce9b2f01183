/*
 * Keeps a process-wide, in-memory table of animal breeding records and applies breeding events to
 * it. AddItems fills the table from a JSON array of 25-column rows, replacing what was there,
 * while addNewItem appends a single record; both go through addItem, so the list and the map
 * receive the same object. The update methods find a record in ITEM_MAP by animal id and change
 * its fields in place, and because the object is shared the change is also visible through ITEMS.
 * Several of them recompute dryoff_pending with calculateDryOff, which compares the days since the
 * last AI service with a threshold that depends on the animal type.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class BreedList {

    /**
     * All loaded breed items.
     */
    public static List<BreedItem> ITEMS = new ArrayList<BreedItem>();

    /**
     * Loaded breed items, by animal ID.
     */
    public static Map<String, BreedItem> ITEM_MAP = new HashMap<String, BreedItem>();


    /**
     * Does nothing for a null or empty string, so the previous contents are kept. Otherwise it
     * clears both collections first. Each row must be a JSON array with at least 25 entries, in
     * the column order noted below.
     */
    public static void AddItems(String taglist){

        try {
            if (!TextUtils.isEmpty(taglist)) {
                ITEMS.clear();
                ITEM_MAP.clear();
                // A JSONException from a malformed row is swallowed. Rows added before that row
                // stay loaded and the rest are skipped, so the table can end up partly filled.
                JSONArray tagarray = new JSONArray(taglist);
                for (int i = 0, count = tagarray.length(); i < count; i++) {
                    JSONArray row = tagarray.getJSONArray(i);
                    BreedList.addItem(BreedList.createBreedItem(
                            row.getInt(0),//animal_id
                            row.getString(1),//animal_tag_name
                            row.getString(2),//animal_type
                            row.getString(3),//animal_calve_date_last,
                            row.getString(4),//animal_cycle_status
                            row.getString(5),//animal_ai_num
                            row.getString(6),//animal_ai_service_date
                            row.getString(7),//animal_preg_due_days
                            row.getString(8),//animal_cycle_num
                            row.getString(9),//animal_heat_datetime
                            row.getString(10),//animal_ai_bull_id
                            row.getString(11),//animal_preg_stat
                            row.getString(12),//animal_calve_date_curr
                            row.getString(13),//remarks
                            row.getString(14),//animal_ready_for_ai
                            row.getString(15),//animal_lact_num
                            row.getString(16),//animal_milk_status
                            row.getString(17),//animal_dry_off_date
                            row.getString(18),//animal_dob
                            row.getString(19),//animal_first_heat_datetime
                            row.getString(20),//animal_breed
                            row.getString(21),//animal_abort_date
                            row.getString(22),//animal_last_ai_service_date
                            row.getString(23),//animal_ai_bull_id_history
                            row.getString(24)//animal_prev_heatdatetime
                    ));
                }
            }
        }catch (JSONException e) {

        }
    }
    /**
     * The id must already be loaded. Otherwise ITEM_MAP.get returns null and the first dereference
     * throws NullPointerException. The same precondition holds for every update method below.
     */
    public static void updateItemAI(int animal_id,String animal_ai_num, String animal_ai_service_date,String animal_ai_bull_id,String animal_preg_stat,String animal_cycle_status, String remarks) {


        ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_num = animal_ai_num;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_service_date = animal_ai_service_date;
        // The service date is written to both the current and the last AI service date. The
        // dry-off check further down reads the last one.
        ITEM_MAP.get(Integer.toString(animal_id)).animal_last_ai_service_date = animal_ai_service_date;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id = animal_ai_bull_id;
        ITEM_MAP.get(Integer.toString(animal_id)).remarks = remarks;

        // Builds a comma-separated log of "date - bull" pairs. An empty history becomes "D1 - B1",
        // and a second service makes it "D1 - B1, D2 - B2".
        if(TextUtils.isEmpty(ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id_history)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id_history =  animal_ai_service_date + " - " + animal_ai_bull_id;
        }
        else{
            ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id_history =  ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id_history  + ", " + animal_ai_service_date + " - " + animal_ai_bull_id;
        }

        ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id = animal_ai_bull_id;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_preg_stat = animal_preg_stat;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_status = animal_cycle_status;

        // Uses the stored milk status, so a record whose animal_milk_status is null throws
        // NullPointerException here. Any status other than "Milking", in any letter case, clears
        // the dry-off flag.
        if (ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status.equalsIgnoreCase("Milking")) {

            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = calculateDryOff(ITEM_MAP.get(Integer.toString(animal_id)).animal_last_ai_service_date,ITEM_MAP.get(Integer.toString(animal_id)).animal_type);
        }
        else{
            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = "";
        }
    }

    /**
     * An answer of "N", in any letter case, also clears the heat time so the heat has to be
     * recorded again. Any other value keeps it. A null answer throws NullPointerException.
     */
    public static void updateItemAICheckReady(int animal_id,String animal_ready_for_ai, String remarks) {


        ITEM_MAP.get(Integer.toString(animal_id)).animal_ready_for_ai = animal_ready_for_ai;
        if (animal_ready_for_ai.equalsIgnoreCase("N")){
            ITEM_MAP.get(Integer.toString(animal_id)).animal_heat_datetime="";
        }
        ITEM_MAP.get(Integer.toString(animal_id)).remarks = remarks;

    }

    public static void updateItemAIHeat(int animal_id,String animal_heat_datetime, String remarks) {


        // The new heat time is stored as both the current and the previous heat.
        ITEM_MAP.get(Integer.toString(animal_id)).animal_heat_datetime = animal_heat_datetime;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_prev_heatdatetime = animal_heat_datetime;
        ITEM_MAP.get(Integer.toString(animal_id)).remarks = remarks;
        // The first heat time is set only once: while it is still empty and the new value is
        // non-empty. Later heats never overwrite it.
        if(TextUtils.isEmpty(ITEM_MAP.get(Integer.toString(animal_id)).animal_first_heat_datetime) && !TextUtils.isEmpty(animal_heat_datetime)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_first_heat_datetime = animal_heat_datetime;
        }

    }

    /**
     * Empty or null arguments leave the matching field unchanged. animal_cycle_status and
     * animal_milk_status are also read directly later, so either one being null throws
     * NullPointerException.
     */
    public static void updateItemPD(int animal_id,String animal_preg_stat,String animal_cycle_status,String animal_milk_status,String animal_dry_off_date,String remarks) {

        if (!TextUtils.isEmpty(animal_preg_stat)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_preg_stat = animal_preg_stat;
        }
        if (!TextUtils.isEmpty(animal_cycle_status)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_status = animal_cycle_status;
        }
        if (!TextUtils.isEmpty(animal_milk_status)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status = animal_milk_status;
        }
        if (!TextUtils.isEmpty(animal_dry_off_date)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_dry_off_date = animal_dry_off_date;
        }
        // An "Open" result clears heat, service, bull and readiness. As a result the service date
        // read below is empty and the due-day count is not recomputed.
        if (animal_cycle_status.equalsIgnoreCase("Open")){
            ITEM_MAP.get(Integer.toString(animal_id)).animal_heat_datetime="";
            ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_service_date="";
            ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id="";
            ITEM_MAP.get(Integer.toString(animal_id)).animal_ready_for_ai="";
        }

        ITEM_MAP.get(Integer.toString(animal_id)).remarks = remarks;

        String ServiceDate = ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_service_date;

        try {

            // Stores the whole days elapsed since the service date, truncated by toDays. For
            // example, a service 100 days and some hours ago gives "100", and a future date gives
            // a negative count.
            if (!TextUtils.isEmpty(ServiceDate)) {
                Date agridate = new SimpleDateFormat("dd-MM-yyyy").parse(ServiceDate);
                Date today = new Date();

                long diff = today.getTime() - agridate.getTime();
                long days = TimeUnit.MILLISECONDS.toDays(diff);
                // A count beyond the int range makes toIntExact throw ArithmeticException. That
                // exception, or a parse failure, is caught below and leaves animal_preg_due_days
                // as it was.
                int intduedays = toIntExact(days);

                ITEM_MAP.get(Integer.toString(animal_id)).animal_preg_due_days = Integer.toString(intduedays);
            }
        }catch (Exception e){

        }

        // Tests the argument, not the stored status. An empty argument keeps the old stored status
        // but still clears dryoff_pending, because "" is not "Milking".
        if (animal_milk_status.equalsIgnoreCase("Milking")) {
            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = calculateDryOff(ITEM_MAP.get(Integer.toString(animal_id)).animal_last_ai_service_date,ITEM_MAP.get(Integer.toString(animal_id)).animal_type);
             }
        else{
            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = "";
        }

    }

    /**
     * The same partial-update rule as updateItemPD: empty arguments are skipped. The dry-off flag,
     * however, follows the argument, so a null animal_milk_status throws NullPointerException.
     */
    public static void updateItemMS(int animal_id,String animal_milk_status,String animal_dry_off_date) {
        if (!TextUtils.isEmpty(animal_milk_status)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status = animal_milk_status;
        }
        if (!TextUtils.isEmpty(animal_dry_off_date)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_dry_off_date = animal_dry_off_date;
        }


        if (animal_milk_status.equalsIgnoreCase("Milking")) {
            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = calculateDryOff(ITEM_MAP.get(Integer.toString(animal_id)).animal_last_ai_service_date,ITEM_MAP.get(Integer.toString(animal_id)).animal_type);
            }
        else{
            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = "";
        }

    }

    /**
     * Applies the milk-status, dry-off date and remarks changes for every check result. Only
     * "Aborted" and "Calved", in any letter case, reset the breeding fields. animal_abort_date
     * carries the abort date in the first case and the calving date in the second.
     */
    public static void updateItemMapPreg(int animal_id, String animal_abort_date, String animal_preg_check,String animal_milk_status, String animal_dry_off_date,String animal_ready_for_ai, String remarks) {


        if (!TextUtils.isEmpty(animal_milk_status)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status = animal_milk_status;
        }
        // Computed before the branches. The "Calved" branch later sets the status to "Milking" but
        // overwrites this flag with an empty string.
        if (animal_milk_status.equalsIgnoreCase("Milking")) {
            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = calculateDryOff(ITEM_MAP.get(Integer.toString(animal_id)).animal_last_ai_service_date,ITEM_MAP.get(Integer.toString(animal_id)).animal_type);
            }
        else{
            ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = "";
        }
        if (!TextUtils.isEmpty(animal_dry_off_date)) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_dry_off_date = animal_dry_off_date;
        }

        ITEM_MAP.get(Integer.toString(animal_id)).remarks = remarks;

        if (animal_preg_check.equalsIgnoreCase("Aborted")) { // its aborted case

            ITEM_MAP.get(Integer.toString(animal_id)).animal_abort_date = animal_abort_date;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setLenient(false); // Without this, Feb 30 will become Mar 1
            try {
                Date abortdate = sdf.parse(animal_abort_date);
                Date todaysdate = new Date();
                long diff = todaysdate.getTime() - abortdate.getTime();

                // Divides by 86,400,000 ms per day, truncating. An abort 10 days ago gives
                // "Fresh"; one 45 days ago gives "Open".
                int days = (int) (diff / (1000*60*60*24));

                if (days < 30) {
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_status = "Fresh";
                }
                else{
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_status = "Open";

                }
            } catch (ParseException e) {
                // An abort date that cannot be parsed strictly still resets the record, and its
                // cycle status falls back to "Open".
                ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_status = "Open";
            }

            ITEM_MAP.get(Integer.toString(animal_id)).animal_ready_for_ai = "";
            ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id = "";
            ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_service_date = "";
            ITEM_MAP.get(Integer.toString(animal_id)).animal_heat_datetime = "";
            ITEM_MAP.get(Integer.toString(animal_id)).animal_preg_stat = "";
            ITEM_MAP.get(Integer.toString(animal_id)).remarks = remarks;
            // The reset runs whether or not the date parsed. It clears every AI field and sets the
            // due days to "0".
            ITEM_MAP.get(Integer.toString(animal_id)).animal_preg_due_days = "0";

        }
        else if (animal_preg_check.equalsIgnoreCase("Calved")) { // its calved case

            // An empty calving date leaves the record untouched apart from the common updates made
            // above.
            if (!TextUtils.isEmpty(animal_abort_date)) {
                try {
                    // Parsed leniently, unlike the abort date, so an out-of-range day rolls into
                    // the next month instead of failing.
                    Date calvedate = new SimpleDateFormat("dd-MM-yyyy").parse(animal_abort_date);
                    Date todaysdate = new Date();
                    long diff = todaysdate.getTime() - calvedate.getTime();
                    int days = (int) (diff / (1000 * 60 * 60 * 24));

                    ITEM_MAP.get(Integer.toString(animal_id)).animal_ready_for_ai = "";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status = "Milking";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id = "";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_service_date = "";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_last_ai_service_date = "";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_heat_datetime = "";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_preg_stat = "";
                    ITEM_MAP.get(Integer.toString(animal_id)).remarks = "";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_preg_due_days = "0";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_num = "0";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_ai_bull_id_history = "";
                    // animal_lact_num must hold an integer, e.g. "2" becomes "3". A
                    // NumberFormatException is caught below after the fields above have already
                    // been reset, so the record is left partly updated.
                    int lactnumber = Integer.parseInt(ITEM_MAP.get(Integer.toString(animal_id)).animal_lact_num);
                    lactnumber = lactnumber + 1;
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_lact_num = Integer.toString(lactnumber);
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_num = "1";
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_calve_date_curr = animal_abort_date;
                    ITEM_MAP.get(Integer.toString(animal_id)).animal_calve_date_last = animal_abort_date;
                    ITEM_MAP.get(Integer.toString(animal_id)).dryoff_pending = "";

                    // Uses a 40-day boundary: 41 days since calving gives "Open", and 40 or fewer
                    // give "Fresh".
                    if (days > 40) {
                        ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_status = "Open";
                    } else {
                        ITEM_MAP.get(Integer.toString(animal_id)).animal_cycle_status = "Fresh";
                    }

                } catch (Exception e) {

                }
            }

        }


    }

    /**
     * Narrows the long and compares it with the original, so any value outside the int range is
     * rejected. For example, 3,000,000,000 casts to a negative int, the two differ, and
     * ArithmeticException is thrown.
     */
    public static int toIntExact(long value) {
        if ((int)value != value) {
            throw new ArithmeticException("integer overflow");
        }
        return (int)value;
    }

    /**
     * Appends without clearing. A repeated id adds a second entry to ITEMS, while the ITEM_MAP
     * entry is replaced by the new object.
     */
    public static void addNewItem(
            int animal_id,
            String animal_tag_name,
            String animal_type,
            String animal_calve_date_last,
            String animal_cycle_status,
            String animal_ai_num,
            String animal_ai_service_date,
            String animal_preg_due_days,
            String animal_cycle_num,
            String animal_heat_datetime,
            String animal_ai_bull_id,
            String animal_preg_stat,
            String animal_calve_date_curr,
            String remarks,
            String animal_ready_for_ai,
            String animal_lact_num,
            String animal_milk_status,
            String animal_dry_off_date ,
            String animal_dob,
            String animal_first_heat_datetime,
            String animal_breed,
            String animal_abort_date,
            String animal_last_ai_service_date,
            String animal_ai_bull_id_history,
            String animal_prev_heatdatetime) {
            addItem(createBreedItem(animal_id,animal_tag_name,animal_type,animal_calve_date_last,animal_cycle_status,animal_ai_num,animal_ai_service_date,animal_preg_due_days,animal_cycle_num,animal_heat_datetime,animal_ai_bull_id,animal_preg_stat,animal_calve_date_curr,remarks,animal_ready_for_ai,animal_lact_num,animal_milk_status,animal_dry_off_date,animal_dob,animal_first_heat_datetime,animal_breed,animal_abort_date,animal_last_ai_service_date,animal_ai_bull_id_history,animal_prev_heatdatetime));
    }

    /**
     * The only place records enter the collections. It keeps ITEMS in insertion order and indexes
     * the same instance in ITEM_MAP.
     */
    private static void addItem(BreedItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(Integer.toString(item.animal_id), item);
    }

    private static BreedItem createBreedItem(
            int animal_id,
            String animal_tag_name,
            String animal_type,
            String animal_calve_date_last,
            String animal_cycle_status,
            String animal_ai_num,
            String animal_ai_service_date,
            String animal_preg_due_days,
            String animal_cycle_num,
            String animal_heat_datetime,
            String animal_ai_bull_id,
            String animal_preg_stat,
            String animal_calve_date_curr,
            String remarks,
            String animal_ready_for_ai,
            String animal_lact_num,
            String animal_milk_status,
            String animal_dry_off_date,
            String animal_dob,
            String animal_first_heat_datetime,
            String animal_breed,
            String animal_abort_date,
            String animal_last_ai_service_date,
            String animal_ai_bull_id_history,
            String animal_prev_heatdatetime) {
        return new BreedItem(animal_id,animal_tag_name,animal_type,animal_calve_date_last,animal_cycle_status,animal_ai_num,animal_ai_service_date,animal_preg_due_days,animal_cycle_num,animal_heat_datetime,animal_ai_bull_id,animal_preg_stat,animal_calve_date_curr,remarks,animal_ready_for_ai,animal_lact_num,animal_milk_status,animal_dry_off_date,animal_dob,animal_first_heat_datetime,animal_breed,animal_abort_date,animal_last_ai_service_date,animal_ai_bull_id_history,animal_prev_heatdatetime);
    }

    /**
     * A breed record for one animal.
     */
    public static class BreedItem {
        /**
         * The only int field. All other values, including counts such as animal_lact_num and
         * animal_ai_num, are kept as strings.
         */
        public int animal_id;
        public String animal_tag_name;

        public String animal_type;
        public String animal_preg_stat ;

        public String animal_ai_num;
        public String animal_ai_bull_id;
        public String animal_ai_service_date;
        public String animal_preg_due_days;
        public String animal_cycle_num;
        public String animal_heat_datetime;
        public String animal_calve_date_curr;
        public String remarks;
        public String animal_calve_date_last;
        public String animal_cycle_status;
        public String animal_ready_for_ai;
        public String animal_lact_num;
        public String animal_milk_status;
        public String animal_dry_off_date;
        public String animal_dob;
        /**
         * Derived rather than loaded. It holds "DryOffPending" or "" and is recomputed by the
         * update methods from the milk status, last AI service date and type.
         */
        public String dryoff_pending;
        public String animal_first_heat_datetime;
        public String animal_breed;
        public String animal_abort_date;
        public String animal_last_ai_service_date;
        public String animal_ai_bull_id_history;
        public String animal_prev_heatdatetime;
        public BreedItem(int animal_id,
                         String animal_tag_name,
            String animal_type,
            String animal_calve_date_last,
            String animal_cycle_status,
            String animal_ai_num,
            String animal_ai_service_date,
            String animal_preg_due_days,
            String animal_cycle_num,
            String animal_heat_datetime,
            String animal_ai_bull_id,
            String animal_preg_stat,
            String animal_calve_date_curr,
            String remarks,
            String animal_ready_for_ai,
            String animal_lact_num,
            String animal_milk_status,
            String animal_dry_off_date,
            String animal_dob,
            String animal_first_heat_datetime,
            String animal_breed,
            String animal_abort_date,
            String animal_last_ai_service_date,
            String animal_ai_bull_id_history,
            String animal_prev_heatdatetime) {
            this.animal_id = animal_id;
            this.animal_tag_name = animal_tag_name;
            this.animal_type = animal_type;
            this.animal_preg_stat = animal_preg_stat;
            this.animal_ai_num = animal_ai_num;
            this.animal_ai_bull_id = animal_ai_bull_id;
            this.animal_ai_service_date = animal_ai_service_date;
            this.animal_preg_due_days = animal_preg_due_days;
            this.animal_cycle_num = animal_cycle_num;
            this.animal_heat_datetime = animal_heat_datetime;
            this.animal_calve_date_curr = animal_calve_date_curr;
            this.remarks = remarks;
            this.animal_calve_date_last = animal_calve_date_last;
            this.animal_cycle_status = animal_cycle_status;
            this.animal_ready_for_ai = animal_ready_for_ai;
            this.animal_lact_num=animal_lact_num;
            this.animal_milk_status = animal_milk_status;
            this.animal_dry_off_date =animal_dry_off_date;
            this.animal_dob = animal_dob;
            this.animal_first_heat_datetime = animal_first_heat_datetime;
            this.animal_breed = animal_breed;
            this.animal_abort_date = animal_abort_date;
            this.animal_last_ai_service_date = animal_last_ai_service_date;
            this.animal_ai_bull_id_history = animal_ai_bull_id_history;
            this.animal_prev_heatdatetime = animal_prev_heatdatetime;
            // Calls equalsIgnoreCase on animal_milk_status, so a null milk status in the input
            // makes construction throw NullPointerException.
            if (animal_milk_status.equalsIgnoreCase("Milking")) {
                dryoff_pending = calculateDryOff(animal_last_ai_service_date,animal_type);
            }
            else{
                dryoff_pending = "";
            }

        }

        @Override
        public String toString() {
            // Returns only the tag name, so any code that prints or lists a record shows just the
            // tag.
            return animal_tag_name;
        }
    }

    /**
     * Clears both collections together so the list and the map stay consistent.
     */
    public static void resetmaps(){
        ITEMS.clear();
        ITEM_MAP.clear();
    }


    /**
     * Returns "DryOffPending" once the last AI service is old enough, and "" otherwise, including
     * for an empty or unparsable date. animal_type must not be null when a date is present.
     */
    private static String  calculateDryOff(String last_ai_service_date,String animal_type ){
        String retdryoffinfo = "";

        if (!TextUtils.isEmpty(last_ai_service_date)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setLenient(false); // Without this, Feb 30 will become Mar 1
            try {
                Date lastservicedate = sdf.parse(last_ai_service_date);
                Date todaysdate = new Date();
                long diff = todaysdate.getTime() - lastservicedate.getTime();

                // Counts whole days, truncating. Today's date gives 0 and a future date gives a
                // negative count.
                int days = (int) (diff / (1000*60*60*24));

                if(animal_type.equalsIgnoreCase("Cow")) {
                    // For "Cow", in any letter case, the threshold is 255 - 33 = 222 days. For
                    // example, 230 days gives "DryOffPending", while the same 230 days for any
                    // other type stays below that type's 250-day threshold.
                    if (days >= (255-33)) {
                        retdryoffinfo = "DryOffPending";
                    }
                }
                else{


                    if (days >= 250) {
                        retdryoffinfo = "DryOffPending";
                    }
                }

            } catch (ParseException Ignore) {

            }
        }

        return retdryoffinfo;
    }
}
