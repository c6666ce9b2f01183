package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Suggestion adapter for the AutoCompleteTextViews. Each row (a TextView layout) shows column 1
 * of its AutoCompleteItem, and typed text is matched against column 1, because ArrayAdapter shows
 * and filters on the item's toString.
 */
public class AutoCompleteAdapter extends ArrayAdapter<AutoCompleteItem> {

    public AutoCompleteAdapter(Context context, int resource, ArrayList<AutoCompleteItem> items) {
        super(context, resource, items);
    }
}
