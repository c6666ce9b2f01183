/*
 * Keeps a light list of animals, just id and tag name, as a public static list and a map keyed by
 * the id as decimal text. AddItems reloads both from JSON rows of integer id and tag name, and
 * addNewItem appends one animal.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedList {

    public static class FeedItem {
        public int animal_id;
        public String animal_tag_name;

        public FeedItem(int animal_id, String animal_tag_name) {
            this.animal_id = animal_id;
            this.animal_tag_name = animal_tag_name;
        }

        @Override
        public String toString() {
            return animal_tag_name;
        }
    }

    public static List<FeedItem> ITEMS = new ArrayList<FeedItem>();

    public static Map<String, FeedItem> ITEM_MAP = new HashMap<String, FeedItem>();

    /**
     * Null or empty text keeps the current contents. A row whose first value is not a number
     * raises JSONException, which ends the load and keeps the earlier rows.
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
                    addItem(createDummyItem(jsubarr.getInt(0), jsubarr.getString(1)));
                }
            }
        } catch (JSONException jexp) {
        }
    }

    public static void addNewItem(int animal_id, String animal_tag_name) {
        addItem(createDummyItem(animal_id, animal_tag_name));
    }

    private static void addItem(FeedItem item) {
        ITEMS.add(item);
        // Lookups must pass the id as text, for example "7" for id 7.
        ITEM_MAP.put(Integer.toString(item.animal_id), item);
    }

    private static FeedItem createDummyItem(int animal_id, String animal_tag_name) {
        return new FeedItem(animal_id, animal_tag_name);
    }

    public static void resetmaps() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

}
