/*
 * Builds the form that UpdatePDStatusActivity reads back when saving: it shows the animal's AI
 * service date, bull id, AI number and earlier remarks, and runs the dry-off switch and date
 * field. The animal comes from BreedList.ITEM_MAP using the "item_id" argument in onCreate. A
 * suggested dry-off date is worked out from the AI service date and placed in the field when the
 * switch is turned on; the user can replace it through a date picker. The dry-off controls are
 * removed unless the animal is milking and more than 600 days old.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UpdatePDStatusFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    Calendar mCalendar;
    /**
     * A new picker and calendar are created on each tap of the date field.
     */
    DatePickerDialog mDatePickerDial;

    /**
     * The content this fragment is presenting.
     */
    private BreedList.BreedItem mItem;
    private TextInputLayout mPrevTextInputLayout;
    private TextView mDryOffDate;
    private TextInputLayout mDryOffDateLayout;

    /**
     * Suggested dry-off date in dd-MM-yyyy form; it stays null when the AI service date fails to
     * parse, so turning the switch on then leaves the field empty.
     */
    String mStrDryOff;
    private SwitchCompat mDryOffButton;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UpdatePDStatusFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the item specified by the fragment arguments.
            mItem = BreedList.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int days = 0;

        View rootView = inflater.inflate(R.layout.content_update_pdstatus, container, false);
        TextView aiDate = rootView.findViewById(R.id.text_ai_date);
        TextView bullId = rootView.findViewById(R.id.text_bull_id);

        TextView dryOffTxt = rootView.findViewById(R.id.dry_off_txt);

        aiDate.setText(mItem.animal_ai_service_date);
        bullId.setText(mItem.animal_ai_bull_id);

        mDryOffButton = rootView.findViewById(R.id.swt_dry_off);
        // The switch starts off with the date hidden and empty, so the activity sees no dry-off
        // change unless the user turns it on.
        mDryOffButton.setChecked(false);

        mDryOffDateLayout = rootView.findViewById(R.id.dry_off_date_layout_text);
        mDryOffDate = rootView.findViewById(R.id.dry_off_date);
        // INVISIBLE keeps the space these views take, so the layout does not shift when the switch
        // shows them.
        mDryOffDate.setVisibility(View.INVISIBLE);
        mDryOffDateLayout.setVisibility(View.INVISIBLE);

        mPrevTextInputLayout = rootView.findViewById(R.id.lt_prev_comments);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date aiServiceDate = sdf.parse(mItem.animal_ai_service_date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(aiServiceDate);
            if (mItem.animal_type.equalsIgnoreCase("Cow")) {
                // Calendar.add counts calendar days and carries over into later months and years,
                // so the suggestion is always exactly 222 days after the AI date for cows.
                calendar.add(Calendar.DATE, 222); // Dry off date computed is 222 days from Last AI Service date
                mStrDryOff = sdf.format(calendar.getTime());
            } else {
                // For other animal types, Dry off date is 250 days from Last AI Service date
                calendar.add(Calendar.DATE, 250);
                mStrDryOff = sdf.format(calendar.getTime());
            }
        } catch (ParseException ex) { /*Do nothing */ }

        mDryOffDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendar = Calendar.getInstance();

                // The picker opens on the date already in the field, or on today when the field is
                // empty or does not parse.
                if (!TextUtils.isEmpty(mDryOffDate.getText())) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                        Date currentDate = sdf.parse(mDryOffDate.getText().toString());
                        mCalendar.setTime(currentDate);
                    } catch (ParseException parseExp) { /*Do Nothing*/ }
                }
                int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
                int mMonth = mCalendar.get(Calendar.MONTH);
                int mYear = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based, hence the +1; day and month are not
                        // zero-padded, and dd-MM-yyyy still parses single digits because the
                        // dashes separate the fields.
                        mDryOffDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                        mDryOffDate.setError(null);
                    }
                }, mYear, mMonth, mDay);
                mDatePickerDial.show();
            }
        });
        mDryOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on always refills the suggested date, replacing any date
                // picked earlier; turning it off clears the field so the activity skips dry-off
                // validation.
                if (b) {
                    mDryOffDate.setVisibility(View.VISIBLE);
                    mDryOffDateLayout.setVisibility(View.VISIBLE);
                    mDryOffDate.setText(mStrDryOff);
                } else {
                    mDryOffDate.setText("");
                    mDryOffDate.setVisibility(View.INVISIBLE);
                    mDryOffDateLayout.setVisibility(View.INVISIBLE);
                }
            }

        });


        if (mItem != null) {

            try {
                Date animalDob = sdf.parse(mItem.animal_dob);
                Date currentDate = new Date();
                long diff = currentDate.getTime() - animalDob.getTime();

                // Age in whole days, truncated; it stays 0 when the birth date does not parse,
                // which hides the dry-off controls below.
                days = (int) (diff / (1000 * 60 * 60 * 24));

            } catch (ParseException parseExp) {
                // Do Nothing
            }

            final TextInputEditText prevRemarks = rootView.findViewById(R.id.edit_previous_remarks);

            // Earlier remarks appear only when present; the activity joins new remarks onto this
            // field's text when saving.
            if (!TextUtils.isEmpty(mItem.remarks)) {
                mPrevTextInputLayout.setVisibility(View.VISIBLE);
                prevRemarks.setText(mItem.remarks);
            }

            TextInputEditText aiNumEdit = rootView.findViewById(R.id.ai_number_pd);
            aiNumEdit.setText(mItem.animal_ai_num);

        }

        // Dry off is offered only for milking animals older than 600 days
        if (!mItem.animal_milk_status.equalsIgnoreCase("Milking") || days <= 600) {
            // GONE also frees the space these views take, and with the switch hidden and unchecked
            // the activity sends an empty dry-off date.
            mDryOffButton.setVisibility(View.GONE);
            mDryOffDate.setVisibility(View.GONE);
            mDryOffDateLayout.setVisibility(View.GONE);
            dryOffTxt.setVisibility(View.GONE);
        }

        return rootView;
    }
}
