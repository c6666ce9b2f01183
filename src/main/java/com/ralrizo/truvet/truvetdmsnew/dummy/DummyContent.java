/*
 * Holds animal records in memory twice over: a public static list in load order and a map keyed by
 * the animal id as decimal text, both pointing at the same objects. AddItems rebuilds both from
 * JSON, addNewItem appends one record, and the upd* and updateItem methods change a record found
 * through the map, which the list sees at once. Cycle status and days in milk come from a
 * "dd-MM-yyyy" calving date, as whole days elapsed up to the current clock. Each edit method
 * throws NullPointerException when the id has not been loaded.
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

import org.json.JSONArray;
import org.json.JSONException;

public class DummyContent {

    /**
     * One animal record with public fields that the outer class's edit methods change directly.
     */
    public static class DummyItem {
        public int animal_id;
        public String animal_tag_name;
        public String animal_type;
        public String animal_breed;
        public String animal_dob;
        public String animal_category;
        public String animal_sex;
        public String animal_milk_status;
        public String animal_calve_date;
        public String animal_lactation_num;
        public String animal_sire_name;
        public String animal_dam_name;
        public String animal_remarks;
        public String animal_daysinmilk;
        public String animal_cyclestatus;
        public String animal_deleted;
        public String animal_deleted_reason;

        public DummyItem(int animal_id, String animal_tag_name, String animal_type, String animal_breed, String animal_dob, String animal_category, String animal_sex,
                         String animal_milk_status, String animal_calve_date, String animal_lactation_num, String animal_sire_name, String animal_dam_name, String animal_remarks,
                         String animal_daysinmilk, String animal_cyclestatus, String animal_deleted, String animal_deleted_reason) {
            this.animal_id = animal_id;
            this.animal_tag_name = animal_tag_name;
            this.animal_type = animal_type;
            this.animal_breed = animal_breed;
            this.animal_dob = animal_dob;
            this.animal_category = animal_category;
            this.animal_sex = animal_sex;
            this.animal_milk_status = animal_milk_status;
            this.animal_calve_date = animal_calve_date;
            this.animal_lactation_num = animal_lactation_num;
            this.animal_sire_name = animal_sire_name;
            this.animal_dam_name = animal_dam_name;
            this.animal_remarks = animal_remarks;
            this.animal_daysinmilk = animal_daysinmilk;
            this.animal_cyclestatus = animal_cyclestatus;
            this.animal_deleted = animal_deleted;
            this.animal_deleted_reason = animal_deleted_reason;
            // Derive the cycle status from the calving date when none was given
            if (TextUtils.isEmpty(animal_cyclestatus) && !TextUtils.isEmpty(animal_calve_date)) {
                try {
                    Date calvedt = new SimpleDateFormat("dd-MM-yyyy").parse(animal_calve_date);
                    Date curdttm = new Date();
                    long ndiffs = (curdttm.getTime() - calvedt.getTime()) / (1000 * 60 * 60 * 24);
                    if ((int) ndiffs > 40)
                        this.animal_cyclestatus = "Open";
                    else
                        this.animal_cyclestatus = "Fresh";
                } catch (Exception e) {

                }
            }
        }

        @Override
        public String toString() {
            // Only the tag name is shown wherever the record is rendered through toString.
            return animal_tag_name;
        }
    }

    /**
     * Holds every loaded record, including those marked deleted, since removeItem only flags them.
     */
    public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    /**
     * A repeated id keeps both copies in ITEMS but only the later one here.
     */
    public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    /**
     * Rows are arrays of 17 values: an integer id at index 0, then strings at 1 to 16 in
     * constructor order. Null or empty text leaves the current contents as they are. Otherwise
     * both collections are cleared first, and a malformed or short row ends the loop, keeping the
     * rows read so far and dropping the error.
     */
    public static void AddItems(String jsonVal) {
        try {
            if (!TextUtils.isEmpty(jsonVal)) {
                ITEMS.clear();
                ITEM_MAP.clear();
                JSONArray jarr1 = new JSONArray(jsonVal);
                int lenarr1 = jarr1.length();
                for (int i = 0; i < lenarr1; i++) {
                    JSONArray jsubarr = jarr1.getJSONArray(i);
                    addItem(createDummyItem(jsubarr.getInt(0), jsubarr.getString(1), jsubarr.getString(2), jsubarr.getString(3), jsubarr.getString(4), jsubarr.getString(5), jsubarr.getString(6),
                            jsubarr.getString(7), jsubarr.getString(8), jsubarr.getString(9), jsubarr.getString(10), jsubarr.getString(11), jsubarr.getString(12), jsubarr.getString(13), jsubarr.getString(14),
                            jsubarr.getString(15), jsubarr.getString(16)));
                }
            }
        } catch (JSONException jexp) {
        }
    }

    /**
     * Rewrites the editable fields of a loaded record; the id, deleted flag and deletion reason
     * stay as they were. Days in milk is recomputed only when the status is "Milking", ignoring
     * case, and any other status clears it. A null status throws only after the other fields have
     * been written.
     */
    public static void updateItem(int animal_id, String animal_tag_name, String animal_type, String animal_breed, String animal_dob, String animal_category, String animal_sex,
                                  String animal_milk_status, String animal_calve_date, String animal_lactation_num, String animal_sire_name, String animal_dam_name, String animal_remarks, String animal_cyclestatus) {
        ITEM_MAP.get(Integer.toString(animal_id)).animal_tag_name = animal_tag_name;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_type = animal_type;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_breed = animal_breed;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_dob = animal_dob;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_category = animal_category;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_sex = animal_sex;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status = animal_milk_status;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_calve_date = animal_calve_date;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_lactation_num = animal_lactation_num;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_sire_name = animal_sire_name;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_dam_name = animal_dam_name;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_remarks = animal_remarks;
        ITEM_MAP.get(Integer.toString(animal_id)).animal_cyclestatus = animal_cyclestatus;
        if (animal_milk_status.equalsIgnoreCase("Milking")) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            // Strict parsing rejects a value such as day 32 instead of rolling it into the next
            // month, unlike the constructor's parser.
            sdf.setLenient(false);
            try {
                Date dt1 = sdf.parse(animal_calve_date);
                Date dt2 = new Date();
                // A calving 100 days and 3 hours back gives "100".
                long ndiffs = (dt2.getTime() - dt1.getTime()) / (1000 * 60 * 60 * 24);
                ITEM_MAP.get(Integer.toString(animal_id)).animal_daysinmilk = Integer.toString((int) ndiffs);
            } catch (ParseException pex) {
                return;
            }
        } else {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_daysinmilk = "";
        }

    }

    public static void updMilkStatusToDry(int animal_id) {
        ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status = "Dry";
    }

    public static void updCycleStatus(int animal_id, String cyclestatus) {
        ITEM_MAP.get(Integer.toString(animal_id)).animal_cyclestatus = cyclestatus;
    }

    /**
     * Stores the date, derives the cycle status with the constructor's 40-day rule, and then
     * always sets "Milking". Days in milk is not recalculated here. If the date does not parse,
     * the cycle status keeps its old value, but the date and milk status are still written.
     */
    public static void updCalveDate(int animal_id, String animal_calve_date) {
        ITEM_MAP.get(Integer.toString(animal_id)).animal_calve_date = animal_calve_date;
        try {
            Date calvedt = new SimpleDateFormat("dd-MM-yyyy").parse(animal_calve_date);
            Date curdttm = new Date();
            long ndiffs = (curdttm.getTime() - calvedt.getTime()) / (1000 * 60 * 60 * 24);
            if ((int) ndiffs > 40)
                ITEM_MAP.get(Integer.toString(animal_id)).animal_cyclestatus = "Open";
            else
                ITEM_MAP.get(Integer.toString(animal_id)).animal_cyclestatus = "Fresh";
        } catch (Exception e) {

        }

        ITEM_MAP.get(Integer.toString(animal_id)).animal_milk_status = "Milking";
    }

    /**
     * Uses strict parsing. Fewer than 30 whole days since the abort gives "Fresh", so 29 days
     * gives "Fresh" and 30 gives "Open". A date that does not parse also gives "Open".
     */
    public static void updAbortDate(int animal_id, String animal_abort_dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        sdf.setLenient(false);
        try {
            Date dt1 = sdf.parse(animal_abort_dt);
            Date dt2 = new Date();
            long ndiffs = (dt2.getTime() - dt1.getTime()) / (1000 * 60 * 60 * 24);
            if ((int) ndiffs < 30)
                ITEM_MAP.get(Integer.toString(animal_id)).animal_cyclestatus = "Fresh";
            else
                ITEM_MAP.get(Integer.toString(animal_id)).animal_cyclestatus = "Open";
        } catch (ParseException pex) {
            ITEM_MAP.get(Integer.toString(animal_id)).animal_cyclestatus = "Open";
        }
    }

    /**
     * Days in milk is computed from the calving date only for a "Milking" status; for any other
     * status the passed value is kept. If that date fails strict parsing, the method returns
     * before adding anything. An empty cycle status is filled in by the constructor.
     */
    public static void addNewItem(int animal_id, String animal_tag_name, String animal_type, String animal_breed, String animal_dob, String animal_category, String animal_sex,
                                  String animal_milk_status, String animal_calve_date, String animal_lactation_num, String animal_sire_name, String animal_dam_name, String animal_remarks,
                                  String animal_daysinmilk, String animal_cyclestatus, String animal_deleted, String animal_deleted_reason) {
        String milkdays = animal_daysinmilk;
        if (animal_milk_status.equalsIgnoreCase("Milking")) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setLenient(false);
            try {
                Date dt1 = sdf.parse(animal_calve_date);
                Date dt2 = new Date();
                long ndiffs = (dt2.getTime() - dt1.getTime()) / (1000 * 60 * 60 * 24);
                milkdays = Integer.toString((int) ndiffs);
            } catch (ParseException pex) {
                return;
            }
        }
        addItem(createDummyItem(animal_id, animal_tag_name, animal_type, animal_breed, animal_dob, animal_category, animal_sex,
                animal_milk_status, animal_calve_date, animal_lactation_num, animal_sire_name, animal_dam_name, animal_remarks,
                milkdays, animal_cyclestatus, animal_deleted, animal_deleted_reason));
    }

    /**
     * The record stays in both collections with animal_deleted set to "Y", so code reading ITEMS
     * still sees it unless it checks that flag.
     */
    public static void removeItem(int animal_id, String animal_deleted_reason) {
        ITEM_MAP.get(Integer.toString(animal_id)).animal_deleted = "Y";
        ITEM_MAP.get(Integer.toString(animal_id)).animal_deleted_reason = animal_deleted_reason;
    }

    /**
     * AddItems and addNewItem both insert through here, which keeps the list and the map in step.
     */
    private static void addItem(DummyItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(Integer.toString(item.animal_id), item);
    }

    public static void resetmaps() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    private static DummyItem createDummyItem(int animal_id, String animal_tag_name, String animal_type, String animal_breed, String animal_dob, String animal_category, String animal_sex,
                                             String animal_milk_status, String animal_calve_date, String animal_lactation_num, String animal_sire_name, String animal_dam_name, String animal_remarks,
                                             String animal_daysinmilk, String animal_cyclestatus, String animal_deleted, String animal_deleted_reason) {
        return new DummyItem(animal_id, animal_tag_name, animal_type, animal_breed, animal_dob, animal_category, animal_sex, animal_milk_status, animal_calve_date, animal_lactation_num,
                animal_sire_name, animal_dam_name, animal_remarks, animal_daysinmilk, animal_cyclestatus, animal_deleted, animal_deleted_reason);
    }

}
