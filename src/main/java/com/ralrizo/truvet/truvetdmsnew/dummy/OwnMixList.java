/*
 * Keeps one static set of own-mix components built from a JSON array of rows, each linking a mix
 * ID to a nutritive item with a weight and a cost, stored both in insertion order and in a map
 * keyed by mix ID. AddItems rebuilds the set from a response, addNewItem appends a component,
 * updateItem changes weight and cost in place, and resetmaps empties it. Every insertion passes
 * through createOwnMixItem, which keeps the component counter in step.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class OwnMixList {

    /**
     * All loaded own-mix components.
     */
    public static List<OwnMixItem> ITEMS = new ArrayList<OwnMixItem>();

    /**
     * The loaded own-mix components, by ID.
     */
    public static Map<String, OwnMixItem> ITEM_MAP = new HashMap<String, OwnMixItem>();

    /**
     * Components created since the last reset, including any whose ID repeats an earlier one.
     */
    private static int mCompCount;

    /**
     * Rows are arrays of five values in fixed positions: mix ID, nutritive ID, nutritive name,
     * weight and cost. A null or empty response keeps the current contents, and a JSONException
     * ends the load with the rows before it kept.
     */
    public static void AddItems(String response)
    {
        try
        {
            if (!TextUtils.isEmpty(response))
            {
                // Cleared before parsing, so repeated loads do not accumulate.
                mCompCount=0;
                ITEMS.clear();
                ITEM_MAP.clear();
                JSONArray json_array  = new JSONArray(response);
                int array_size = json_array.length();
                for (int count = 0; count < array_size; count++) {
                    JSONArray json_row;
                    json_row = json_array.getJSONArray(count);
                    String ownmixid           = json_row.getString(0);
                    String nutritiveid        = json_row.getString(1);
                    String nutritivename      = json_row.getString(2);
                    String mixweight          = json_row.getString(3);
                    String mixcost            = json_row.getString(4);
                    addItem(createOwnMixItem(ownmixid,nutritiveid,nutritivename,mixweight,mixcost));
                }
            }
        } catch (JSONException je) {
        }
    }

    /**
     * The ID must already be present, or a NullPointerException is thrown; only weight and cost
     * change, and the object is shared with ITEMS.
     */
    public static void updateItem (String ownmixid, String nutritiveid, String mixweight, String mixcost)
    {
        OwnMixList.ITEM_MAP.get(ownmixid).mixweight = mixweight;
        OwnMixList.ITEM_MAP.get(ownmixid).mixcost   = mixcost;
    }

    public static void addNewItem(String ownmixid, String nutritiveid, String nutritivename, String mixweight, String mixcost)
    {
        addItem(createOwnMixItem(ownmixid, nutritiveid, nutritivename, mixweight, mixcost));
    }

    /**
     * A repeated ID replaces the map entry while ITEMS keeps both objects.
     */
    private static void addItem(OwnMixItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.ownmixid, item);
    }

    private static OwnMixItem createOwnMixItem(String ownmixid, String nutritiveid, String nutritivename, String mixweight, String mixcost) {

        mCompCount++;
        return new OwnMixItem(ownmixid,nutritiveid,nutritivename,mixweight,mixcost);
    }

    public static void resetmaps() {
        ITEMS.clear();
        ITEM_MAP.clear();
        mCompCount=0;
    }

    /**
     * A single component of an own mix.
     */
    public static class OwnMixItem {
        public String ownmixid;
        public String nutritiveid;
        public String nutritivename;
        public String mixweight;
        public String mixcost;
        public OwnMixItem(String ownmixid,String nutritiveid,String nutritivename,String mixweight,String mixcost) {
            this.ownmixid = ownmixid;
            this.nutritiveid = nutritiveid;
            this.nutritivename = nutritivename;
            this.mixweight = mixweight;
            this.mixcost = mixcost;
        }

        @Override
        public String toString() {
            // The string form is the mix ID, not the nutritive name.
            return ownmixid;
        }
    }

    public static int compCount(){return mCompCount;}
}
