/*
 * Keeps one static catalogue of nutritive items, built from a JSON array of rows and held both as
 * an ordered list and as a map keyed by item ID. AddItems replaces the whole catalogue from a
 * response, addNewItem appends one item, updateItem edits an item in place, and resetmaps empties
 * everything. Every insertion goes through createNutritiveItem and then addItem, so the
 * concentrate and roughage counters move in step with the two collections. Because the state is
 * static, every caller sees and changes the same catalogue.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class NutritiveList {

    /**
     * All loaded nutritive items.
     */
    public static List<NutritiveItem> ITEMS = new ArrayList<NutritiveItem>();

    /**
     * The loaded nutritive items, by ID.
     */
    public static Map<String, NutritiveItem> ITEM_MAP = new HashMap<String, NutritiveItem>();

    /**
     * Number of items whose type matched CONCENTRATE, ignoring case, counted when each item is
     * created.
     */
    private static int mConcCount;
    /**
     * Number of all other items, whatever their type string; like mConcCount, it is reset only by
     * AddItems with a non-empty response or by resetmaps.
     */
    private static int mRoughCount;

    /**
     * Type value that selects the concentrate counter; the match ignores case, so "concentrate"
     * also counts.
     */
    public final static String CONCENTRATE = "Concentrate";
    public final static String ROUGHAGE    = "Roughage";

    /**
     * Replaces the catalogue with the rows of a JSON array whose elements are arrays of 15 values
     * in fixed positions: ID, farm ID, name and type, then the nutrient values, with the
     * custom-mix flag last. A null or empty response leaves the current items and counts
     * untouched. Each value is read with getString, so numbers arrive in their string form.
     */
    public static void AddItems(String response)
    {
        try
        {
            if (!TextUtils.isEmpty(response))
            {
                // Counters and collections are cleared before parsing, so a reload never adds to
                // the old totals.
                mConcCount=0;
                mRoughCount=0;
                ITEMS.clear();
                ITEM_MAP.clear();
                JSONArray json_array  = new JSONArray(response);
                int array_size = json_array.length();
                for (int count = 0; count < array_size; count++) {
                    JSONArray json_row;
                    // getJSONArray and getString throw JSONException when a row is not an array or
                    // has fewer than 15 entries; the catch below then ends the load, and only the
                    // rows before the failing one remain.
                    json_row = json_array.getJSONArray(count);
                    String nutritive_id       = json_row.getString(0);
                    String farm_id            = json_row.getString(1);
                    String nutritive_name     = json_row.getString(2);
                    String nutritive_type     = json_row.getString(3);
                    String dm_value           = json_row.getString(4);
                    String cp_value           = json_row.getString(5);
                    String ee_value           = json_row.getString(6);
                    String cf_value           = json_row.getString(7);
                    String ndf_value          = json_row.getString(8);
                    String adf_value          = json_row.getString(9);
                    String totalash_value     = json_row.getString(10);
                    String tdn_value          = json_row.getString(11);
                    String rdp_value          = json_row.getString(12);
                    String udp_value          = json_row.getString(13);
                    String is_custom_mix      = json_row.getString(14);
                    // Example: a row typed "concentrate" raises concCount by one, while a row
                    // typed "Mineral" raises roughCount by one.
                    addItem(createNutritiveItem(nutritive_id,farm_id,nutritive_name,nutritive_type,dm_value,cp_value,ee_value,cf_value,ndf_value,adf_value,totalash_value,tdn_value,rdp_value,udp_value,is_custom_mix));
                }
            }
        } catch (JSONException je) {
        }
    }

    /**
     * Overwrites every editable field of the item stored under nutritive_id, keeping its ID, farm
     * ID and type, so the counters stay consistent. The ID must already be in ITEM_MAP, or the
     * first get returns null and a NullPointerException is thrown. ITEMS holds the same object, so
     * the change shows in both collections.
     */
    public static void updateItem (String nutritive_id, String nutritive_name, String dm_value, String cp_value, String ee_value, String cf_value, String ndf_value, String adf_value, String totalash_value, String tdn_value, String rdp_value, String udp_value, String is_custom_mix)
    {
        NutritiveList.ITEM_MAP.get(nutritive_id).nutritive_name = nutritive_name;
        NutritiveList.ITEM_MAP.get(nutritive_id).dm_value = dm_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).cp_value = cp_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).ee_value = ee_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).cf_value = cf_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).ndf_value = ndf_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).adf_value = adf_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).totalash_value = totalash_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).tdn_value = tdn_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).rdp_value = rdp_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).udp_value = udp_value;
        NutritiveList.ITEM_MAP.get(nutritive_id).is_custom_mix = is_custom_mix;
    }

    /**
     * Appends one item without clearing anything and counts it the same way as a parsed row.
     */
    public static void addNewItem (String nutritive_id, String farm_id, String nutritive_name, String nutritive_type, String dm_value, String cp_value, String ee_value, String cf_value, String ndf_value, String adf_value, String totalash_value, String tdn_value, String rdp_value, String udp_value, String is_custom_mix)
    {
        addItem(createNutritiveItem(nutritive_id, farm_id, nutritive_name, nutritive_type, dm_value, cp_value, ee_value, cf_value, ndf_value, adf_value, totalash_value, tdn_value, rdp_value, udp_value,is_custom_mix));
    }

    /**
     * A repeated ID replaces the map entry, but ITEMS keeps both objects and both were counted.
     */
    private static void addItem(NutritiveItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.nutritive_id, item);
    }

    private static NutritiveItem createNutritiveItem(String nutritive_id, String farm_id, String nutritive_name, String nutritive_type, String dm_value, String cp_value, String ee_value, String cf_value, String ndf_value, String adf_value, String totalash_value, String tdn_value, String rdp_value, String udp_value, String is_custom_mix) {

        // nutritive_type must not be null, because equalsIgnoreCase is called on it.
        if (nutritive_type.equalsIgnoreCase(CONCENTRATE))
            mConcCount++;
        else
            mRoughCount++;
        return new NutritiveItem(nutritive_id,farm_id,nutritive_name,nutritive_type,dm_value,cp_value,ee_value,cf_value,ndf_value,adf_value,totalash_value,tdn_value,rdp_value,udp_value,is_custom_mix);
    }

    /**
     * Empties the catalogue and both counters without needing a response, unlike AddItems.
     */
    public static void resetmaps() {
        ITEMS.clear();
        ITEM_MAP.clear();
        mRoughCount=0;
        mConcCount=0;
    }

    /**
     * A single nutritive item with its nutrient values.
     */
    public static class NutritiveItem {
        public String nutritive_id;
        public String farm_id;
        public String nutritive_name;
        public String nutritive_type;
        public String dm_value;
        public String cp_value;
        public String ee_value;
        public String cf_value;
        public String ndf_value;
        public String adf_value;
        public String totalash_value;
        public String tdn_value;
        public String rdp_value;
        public String udp_value;
        public String is_custom_mix;
        /**
         * Stores the values as given, with no parsing or checks, so numeric fields stay strings.
         */
        public NutritiveItem(String nutritive_id,String farm_id,String nutritive_name,String nutritive_type,String dm_value,String cp_value,String ee_value,String cf_value,String ndf_value,String adf_value,String totalash_value,String tdn_value,String rdp_value,String udp_value,String is_custom_mix) {
            this.nutritive_id = nutritive_id;
            this.farm_id = farm_id;
            this.nutritive_name = nutritive_name;
            this.nutritive_type = nutritive_type;
            this.dm_value = dm_value;
            this.cp_value = cp_value;
            this.ee_value = ee_value;
            this.cf_value = cf_value;
            this.ndf_value = ndf_value;
            this.adf_value = adf_value;
            this.totalash_value = totalash_value;
            this.tdn_value = tdn_value;
            this.rdp_value = rdp_value;
            this.udp_value = udp_value;
            this.is_custom_mix = is_custom_mix;
        }

        @Override
        public String toString() {
            // The name alone is the string form, so anything that renders an item as text shows
            // its name.
            return nutritive_name;
        }
    }

    /**
     * Counts items created since the last reset, including those added through addNewItem;
     * updateItem leaves both counts unchanged.
     */
    public static int concCount(){return mConcCount;}

    public static int roughCount(){return mRoughCount;}
}
