/*
 * Tracks the component rows of a feed formulation as a public static list and a map keyed by
 * feedformulationid, plus a count of rows created. The count rises with every creation and goes
 * back to zero on a non-empty AddItems or on resetmaps. removeItem leaves it as it is, so
 * compCount reports rows created since the last reset, not rows present.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FormulationDetailList {

    public static class FormulationDetailItem {
        public String feedformulationid;
        public String nutritiveid;
        public String nutritivename;
        public String nutritiveweight;
        public String nutritivetype;
        public String nutritivecost;

        /**
         * The parameters take type before weight, unlike the field order. JSON rows follow the
         * parameter order: formulation id, nutritive id, name, type, weight, cost.
         */
        public FormulationDetailItem(String feedformulationid, String nutritiveid, String nutritivename, String nutritivetype, String nutritiveweight, String nutritivecost) {
            this.feedformulationid = feedformulationid;
            this.nutritiveid = nutritiveid;
            this.nutritivename = nutritivename;
            this.nutritiveweight = nutritiveweight;
            this.nutritivetype = nutritivetype;
            this.nutritivecost = nutritivecost;
        }

        @Override
        public String toString() {
            return feedformulationid;
        }
    }

    public static List<FormulationDetailItem> ITEMS = new ArrayList<FormulationDetailItem>();

    /**
     * Components that share a feedformulationid collide here: the list keeps them all, and the map
     * keeps only the last.
     */
    public static Map<String, FormulationDetailItem> ITEM_MAP = new HashMap<String, FormulationDetailItem>();

    private static int mCompCount = 0;

    public static void AddItems(String jsonVal) {
        try {
            if (!TextUtils.isEmpty(jsonVal)) {
                // The counter goes back to zero only when there is input to load, so empty text
                // leaves the old count as well as the old rows.
                mCompCount = 0;
                ITEMS.clear();
                ITEM_MAP.clear();
                JSONArray jarr1 = new JSONArray(jsonVal);
                int lenarr1 = jarr1.length();
                for (int i = 0; i < lenarr1; i++) {
                    JSONArray jsubarr = jarr1.getJSONArray(i);
                    addItem(createFormulaDetItem(jsubarr.getString(0), jsubarr.getString(1), jsubarr.getString(2), jsubarr.getString(3), jsubarr.getString(4), jsubarr.getString(5)));
                }
            }
        } catch (JSONException jexp) {
        }
    }

    /**
     * Changes the record the map holds for that id. An id not present throws NullPointerException.
     */
    public static void updateItem(String feedformulationid, String nutritiveweight, String nutritivecost) {
        ITEM_MAP.get(feedformulationid).nutritiveweight = nutritiveweight;
        ITEM_MAP.get(feedformulationid).nutritivecost = nutritivecost;
    }

    public static void addNewItem(String feedformulationid, String nutritiveid, String nutritivename, String nutritivetype, String nutritiveweight, String nutritivecost) {
        addItem(createFormulaDetItem(feedformulationid, nutritiveid, nutritivename, nutritivetype, nutritiveweight, nutritivecost));
    }

    /**
     * Removes the map's instance from the list, then the key, and leaves the count unchanged.
     */
    public static void removeItem(String feedformulationid) {
        ITEMS.remove(ITEM_MAP.get(feedformulationid));
        ITEM_MAP.remove(feedformulationid);
    }

    private static void addItem(FormulationDetailItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.feedformulationid, item);
    }

    private static FormulationDetailItem createFormulaDetItem(String feedformulationid, String nutritiveid, String nutritivename, String nutritivetype, String nutritiveweight, String nutritivecost) {
        mCompCount++;
        return new FormulationDetailItem(feedformulationid, nutritiveid, nutritivename, nutritivetype, nutritiveweight, nutritivecost);
    }

    public static void resetmaps() {
        ITEMS.clear();
        ITEM_MAP.clear();
        mCompCount = 0;
    }

    public static int compCount() {
        return mCompCount;
    }

}
