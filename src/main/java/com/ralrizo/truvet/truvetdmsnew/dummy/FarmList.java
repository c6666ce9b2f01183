/*
 * Keeps farms as a public static list and a map keyed by farm id, both holding the same instances,
 * loaded in bulk from JSON or one at a time. Edits go through the map and reach the list through
 * the shared references, and removeItem drops a farm from both.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FarmList {

    public static class FarmItem {
        public String farmid;
        public String farmname;
        public String phonenumber;
        public String ownername;

        /**
         * A phone number shorter than three characters is kept as it is. A null throws
         * NullPointerException.
         */
        public FarmItem(String farmid, String farmname, String phonenumber, String ownername) {
            this.farmid = farmid;
            this.farmname = farmname;
            this.phonenumber = phonenumber.length() < 3 ? phonenumber : phonenumber.substring(3); // drop the three-character country code prefix
            this.ownername = ownername;
        }

        @Override
        public String toString() {
            return farmid;
        }
    }

    public static List<FarmItem> ITEMS = new ArrayList<FarmItem>();

    /**
     * A repeated farm id keeps both copies in ITEMS but only the later one here.
     */
    public static Map<String, FarmItem> ITEM_MAP = new HashMap<String, FarmItem>();

    /**
     * Same replace rules as the other lists, with four string fields per row.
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
                    // Each row gives id, name, phone and owner, and the phone goes through the
                    // constructor's prefix removal.
                    addItem(createFarmItem(jsubarr.getString(0), jsubarr.getString(1), jsubarr.getString(2), jsubarr.getString(3)));
                }
            }
        } catch (JSONException jexp) {
        }
    }

    /**
     * The phone number is stored as given, without the constructor's three-character trimming. An
     * unknown id throws NullPointerException.
     */
    public static void updateItem(String farmid, String farmname, String phonenumber, String ownername) {
        ITEM_MAP.get(farmid).farmname = farmname;
        ITEM_MAP.get(farmid).phonenumber = phonenumber;
        ITEM_MAP.get(farmid).ownername = ownername;
    }

    public static void addNewItem(String farmid, String farmname, String phonenumber, String ownername) {
        addItem(createFarmItem(farmid, farmname, phonenumber, ownername));
    }

    /**
     * Looks the farm up by its id rather than using the passed object, so the list loses the
     * instance the map holds. With a repeated id, an earlier copy stays in the list.
     */
    public static void removeItem(FarmItem farmItem) {
        ITEMS.remove(ITEM_MAP.get(farmItem.farmid));
        ITEM_MAP.remove(farmItem.farmid);
    }

    private static void addItem(FarmItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.farmid, item);
    }

    public static void resetmaps() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    private static FarmItem createFarmItem(String farmid, String farmname, String phonenumber, String ownername) {
        return new FarmItem(farmid, farmname, phonenumber, ownername);
    }

}
