/*
 * Shows the dry off date field for the animal whose id arrives in the arguments. The field is
 * pre-filled with a suggested date and changed through a date picker. onCreate resolves the item
 * from BreedList.ITEM_MAP and splits the bulls argument, and onCreateView builds the field and its
 * click handler. DryOffActivity reads this field by its view id when saving, so the text written
 * here is what gets validated and sent.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DryOffFragment extends Fragment  {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    private TextView mDryOffDate;
    private TextInputLayout mDryOffLayout;
    private BreedList.BreedItem mItem;
    String[] mBullsList;
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;
    String mStrDryOff;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DryOffFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lookups happen only when an item id was passed. The bulls string is split on commas
        // with surrounding whitespace dropped, so "B1 , B2" gives two names.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the item specified by the fragment arguments.
            mItem = BreedList.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
            mBullsList = getArguments().getString("farmbullsdata").split("\\s*,\\s*");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.content_dryoff_animal, container, false);

        mDryOffDate = rootView.findViewById(R.id.dry_off_date);
        mDryOffLayout = rootView.findViewById(R.id.dry_off_date_layout);

        // Suggest a dry off date counted from the last AI service date
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

        try {
            // The suggestion counts from the last AI service date: 222 days for a cow and 250 for
            // any other type. Calendar.add carries the count across month and year ends.
            Date pdate = df.parse(mItem.animal_last_ai_service_date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(pdate);
            if (mItem.animal_type.equalsIgnoreCase("Cow")) {
                calendar.add(Calendar.DAY_OF_MONTH, 222);
                mStrDryOff = df.format(calendar.getTime());
            }
            else {
                calendar.add(Calendar.DAY_OF_MONTH, 250);
                mStrDryOff = df.format(calendar.getTime());
            }
        } catch (ParseException e) {
            // An unparseable service date leaves the field empty, so the user must pick a date.
            mStrDryOff = "";
        }

        mDryOffLayout.setHint(getString(R.string.dry_off_date));
        mDryOffDate.setText(mStrDryOff);


        // On click listener to select dry off date
        mDryOffDate.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {

                mCalendar = Calendar.getInstance();

                int day, month, year;
                // The picker opens on the date already in the field, or on today when the field is
                // empty. A parse failure is ignored and also leaves today.
                if (!TextUtils.isEmpty(mDryOffDate.getText())) {
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                        Date pdate = df.parse((mDryOffDate.getText()).toString());
                        mCalendar.setTime(pdate);
                    } catch (ParseException e) {
                    }
                }

                day = mCalendar.get(Calendar.DAY_OF_MONTH);
                month = mCalendar.get(Calendar.MONTH);
                year = mCalendar.get(Calendar.YEAR);
                // DatePicker months are zero-based, so the listener adds one. Picking the third
                // month gives index 2 and writes "3", with no zero padding on day or month.
                mDatePickerDial = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {

                                // Display Selected date in text box
                                mDryOffDate.setText(dayOfMonth + "-"
                                        + (monthOfYear + 1) + "-" + year);
                                // Clears the "Required" error the activity may have set on this
                                // field.
                                mDryOffDate.setError(null);

                            }
                        }, year, month, day);
                mDatePickerDial.show();
            }
        });

        return rootView;
    }

}
