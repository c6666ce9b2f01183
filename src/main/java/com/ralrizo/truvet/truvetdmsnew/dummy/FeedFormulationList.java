/*
 * Holds feed formulation records as a public static list and a map keyed by formulation id, both
 * holding the same instances. AddItems replaces everything from a JSON array of 12-string rows,
 * addNewItem appends one record, and updateItem changes a record in place through the map. Every
 * field, numeric ones included, is kept as text exactly as received, with nothing parsed or
 * checked.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedFormulationList {

    public static class FeedFormulationItem {
        public String formulationid;
        public String farmid;
        public String animaltype;
        public String animalcategory;
        public String animalweight;
        public String feedformulationname;
        public String animalmilkavg;
        public String animalmilkfatavg;
        public String animalmilkstatus;
        public String animalpregstatus;
        public String animalage;
        public String animaladg;

        public FeedFormulationItem(String formulationid, String farmid, String animaltype, String animalcategory, String animalweight, String feedformulationname, String animalmilkavg, String animalmilkfatavg,
                      String animalmilkstatus, String animalpregstatus, String animalage, String animaladg) {
            this.formulationid = formulationid;
            this.farmid = farmid;
            this.animaltype = animaltype;
            this.animalcategory = animalcategory;
            this.animalweight = animalweight;
            this.feedformulationname = feedformulationname;
            this.animalmilkavg = animalmilkavg;
            this.animalmilkfatavg = animalmilkfatavg;
            this.animalmilkstatus = animalmilkstatus;
            this.animalpregstatus = animalpregstatus;
            this.animalage = animalage;
            this.animaladg = animaladg;
        }

        @Override
        public String toString() {
            return formulationid;
        }
    }

    public static List<FeedFormulationItem> ITEMS = new ArrayList<FeedFormulationItem>();

    /**
     * A repeated formulation id keeps both entries in ITEMS, while the map points at the later
     * one.
     */
    public static Map<String, FeedFormulationItem> ITEM_MAP = new HashMap<String, FeedFormulationItem>();

    /**
     * Null or empty input changes nothing. Otherwise both collections are cleared, and indexes 0
     * to 11 of each row feed the constructor parameters in order, from formulationid through
     * animaladg. A row with fewer than 12 values raises JSONException, which ends the loop
     * silently and keeps the rows read so far.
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
                    addItem(createFeedFormulationItem(jsubarr.getString(0), jsubarr.getString(1), jsubarr.getString(2), jsubarr.getString(3),
                            jsubarr.getString(4), jsubarr.getString(5), jsubarr.getString(6), jsubarr.getString(7),
                            jsubarr.getString(8), jsubarr.getString(9), jsubarr.getString(10), jsubarr.getString(11)));
                }
            }
        } catch (JSONException jexp) {
        }
    }

    /**
     * formulationid picks the record, and farmid is accepted but not written, so the record keeps
     * its farm. An id not in the map throws NullPointerException on the first assignment.
     */
    public static void updateItem(String formulationid, String farmid, String animaltype, String animalcategory, String animalweight, String feedformulationname, String animalmilkavg, String animalmilkfatavg,
                                  String animalmilkstatus, String animalpregstatus, String animalage, String animaladg) {
        ITEM_MAP.get(formulationid).animalcategory = animalcategory;
        ITEM_MAP.get(formulationid).animaltype = animaltype;
        ITEM_MAP.get(formulationid).animalweight = animalweight;
        ITEM_MAP.get(formulationid).feedformulationname = feedformulationname;
        ITEM_MAP.get(formulationid).animalmilkavg = animalmilkavg;
        ITEM_MAP.get(formulationid).animalmilkfatavg = animalmilkfatavg;
        ITEM_MAP.get(formulationid).animalmilkstatus = animalmilkstatus;
        ITEM_MAP.get(formulationid).animalpregstatus = animalpregstatus;
        ITEM_MAP.get(formulationid).animalage = animalage;
        ITEM_MAP.get(formulationid).animaladg = animaladg;
    }

    /**
     * Appends without checking for an existing id, so a repeat leaves two list entries and the map
     * pointing at the new one.
     */
    public static void addNewItem(String formulationid, String farmid, String animaltype, String animalcategory, String animalweight, String feedformulationname, String animalmilkavg, String animalmilkfatavg,
                                  String animalmilkstatus, String animalpregstatus, String animalage, String animaladg) {
        addItem(createFeedFormulationItem(formulationid, farmid, animaltype, animalcategory, animalweight, feedformulationname, animalmilkavg, animalmilkfatavg, animalmilkstatus, animalpregstatus,
                animalage, animaladg));
    }

    /**
     * Every insertion goes through here, which keeps the list and the map in step.
     */
    private static void addItem(FeedFormulationItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.formulationid, item);
    }

    private static FeedFormulationItem createFeedFormulationItem(String formulationid, String farmid, String animaltype, String animalcategory, String animalweight, String feedformulationname, String animalmilkavg, String animalmilkfatavg,
                                    String animalmilkstatus, String animalpregstatus, String animalage, String animaladg) {
        return new FeedFormulationItem(formulationid, farmid, animaltype, animalcategory, animalweight, feedformulationname, animalmilkavg, animalmilkfatavg, animalmilkstatus, animalpregstatus,
                animalage, animaladg);
    }

    public static void resetmaps() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

}
