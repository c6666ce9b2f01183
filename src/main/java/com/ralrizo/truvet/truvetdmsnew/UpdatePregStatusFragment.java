/*
 * Builds a form for recording the result of a pregnancy check on one animal record, which onCreate
 * looks up in BreedList.ITEM_MAP by the item id argument. onCreateView inflates the layout and
 * parses the record's "dd-MM-yyyy" strings to get days since service, age in days, and predicted
 * dry-off and calving dates, then fills the read-only fields. Listeners on a yes/no radio group,
 * two date fields and a dry-off switch then change which sections are visible. The switch clears
 * the radio group under a view-tag guard so that the group's listener ignores that change.
 * mStrDryOff is computed while the view is built and is reused later by the switch listener.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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

/**
 * A fragment for updating the pregnancy status of an animal.
 */
public class UpdatePregStatusFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Animal record the form shows; assigned only in onCreate, and only when the arguments carry
     * ARG_ITEM_ID, and read directly throughout onCreateView.
     */
    private BreedList.BreedItem mItem;
    /**
     * Replaced on every click of either date field and used to seed the picker's starting day.
     */
    Calendar mCalendar;
    /**
     * Dialog most recently opened by either date field; each click builds a new one.
     */
    DatePickerDialog mDatePickerDial;
    TextView mCalveDate;
    private TextView mDryOffDate;
    private SwitchCompat mDryOffButton;
    private TextInputLayout mPrevTextInputLayout;
    LinearLayout mLinearLayoutdryoff;
    LinearLayout mLinearLayoutCalfDetail;
    LinearLayout mLinearLayoutPregSuccess;
    private TextInputLayout mPregCalveLayout;
    private AutoCompleteTextView mCalfSex;
    TextInputLayout mDryOffDateLayout;
    private TextView mDryOffDateText;
    /**
     * Predicted dry-off date text, 222 days after service for "Cow" and 250 otherwise; the switch
     * listener copies it into the dry-off date field when turned on, and it is not set when the
     * service date fails to parse.
     */
    String mStrDryOff;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UpdatePregStatusFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // The string id from the arguments is the key into the shared item map.
            mItem = BreedList.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_update_pregstatus, container, false);
        mLinearLayoutdryoff = rootView.findViewById(R.id.ll_dry_off);
        mLinearLayoutCalfDetail = rootView.findViewById(R.id.ll_calf_detail);
        mLinearLayoutPregSuccess = rootView.findViewById(R.id.ll_pregnant_success);
        mDryOffButton = rootView.findViewById(R.id.swt_dry_off_preg);
        mCalfSex = rootView.findViewById(R.id.edit_calf_sex);
        // The calf sex starts as the female string before the dropdown adapter is attached.
        mCalfSex.setText(getString(R.string.female_animal));
        initSexStatus();
        // Set before the switch listener is attached further down, so this runs no listener code.
        mDryOffButton.setChecked(false);
        mDryOffDate = rootView.findViewById(R.id.dry_off_date_preg);
        mDryOffDateLayout = rootView.findViewById(R.id.dry_off_date_preg_layout);
        mPregCalveLayout = rootView.findViewById(R.id.preg_calve_date_layout);
        mDryOffDateText = rootView.findViewById(R.id.dry_off_txt_preg);
        // INVISIBLE rather than GONE keeps the space for the date until the switch shows it.
        mDryOffDate.setVisibility(View.INVISIBLE);
        mDryOffDateLayout.setVisibility(View.INVISIBLE);
        // The dry-off section is offered only while the record has no dry-off date yet.
        if(!TextUtils.isEmpty(mItem.animal_dry_off_date)) {
            mLinearLayoutdryoff.setVisibility(View.GONE);
        } else {
            mLinearLayoutdryoff.setVisibility(View.VISIBLE);
        }
        mCalveDate = rootView.findViewById(R.id.preg_calve_date);
        // The calving or termination date stays hidden until a radio choice reveals it.
        mPregCalveLayout.setVisibility(View.GONE);
        mCalveDate.setVisibility(View.GONE);
        mPrevTextInputLayout = rootView.findViewById(R.id.lt_prev_comments);
        // Both stay 0 if their date fails to parse; an ageDays of 0 then hides the dry-off
        // controls in the check near the end.
        int pregDays = 0;
        int ageDays = 0;
        String strCalvingDate = "";
        try {

            SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy");
            // A service date that fails to parse skips every derived value below, leaving pregDays
            // 0, the calving text empty and mStrDryOff unset.
            Date date = sdf.parse(mItem.animal_ai_service_date);
            Date todayDate = new Date();
            long diff = todayDate.getTime() - date.getTime();
            // Milliseconds are turned into whole days by integer division by 86,400,000; a
            // difference of 259,200,000 ms gives 3 days, and any part day is dropped.
            pregDays = (int) (diff / (1000 * 60 * 60 * 24));
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.setTime(date);
            // The nested try lets a bad birth date leave ageDays at 0 without losing the dates
            // derived from the service date.
            try {
                Date dobDate = sdf.parse(mItem.animal_dob);
                diff = todayDate.getTime() - dobDate.getTime();
                ageDays = (int) (diff / (1000 * 60 * 60 * 24));
            } catch (ParseException pe) {
            }
            // Calving is 60 days after dry-off, so "Cow" gives 222 and 282 days after service and
            // any other type gives 250 and 310; Calendar.add carries over month and year ends.
            if(mItem.animal_type.equalsIgnoreCase("Cow")) {
                myCalendar.add(Calendar.DAY_OF_MONTH, 222);
                mStrDryOff = sdf.format(myCalendar.getTime());
                myCalendar.add(Calendar.DAY_OF_MONTH, 60);
                strCalvingDate = sdf.format(myCalendar.getTime());
            } else {
                myCalendar.add(Calendar.DAY_OF_MONTH, 250);
                mStrDryOff = sdf.format(myCalendar.getTime());
                myCalendar.add(Calendar.DAY_OF_MONTH, 60);
                strCalvingDate = sdf.format(myCalendar.getTime());
            }


        }
        catch (ParseException pe){
        }

        TextView aidatetxt = rootView.findViewById(R.id.ai_service_date_preg);
        aidatetxt.setText(mItem.animal_ai_service_date);
        TextView daystxt = rootView.findViewById(R.id.number_of_days_preg);
        // Shows the whole days since service followed by the localized word for days.
        String desc = Integer.toString(pregDays) + " " + getResources().getString(R.string.days);
        daystxt.setText(desc);
        TextView txtBullId = rootView.findViewById(R.id.preg_with_sire);
        txtBullId.setText(mItem.animal_ai_bull_id);
        // With no recorded dry-off the predicted date is shown; otherwise the same field is
        // relabelled as done and shows the recorded date.
        if(TextUtils.isEmpty(mItem.animal_dry_off_date)) {
            TextView txtdryoffdt = rootView.findViewById(R.id.dry_off_due);
            txtdryoffdt.setText(mStrDryOff);
        } else {
            TextInputLayout dryoffdt = rootView.findViewById(R.id.dry_off_due_text_layout);
            dryoffdt.setHint(getString(R.string.dry_off_done));
            TextView txtdryoffdt = rootView.findViewById(R.id.dry_off_due);
            txtdryoffdt.setText(mItem.animal_dry_off_date);
        }
        TextView txtcalvedt = rootView.findViewById(R.id.expected_calving_dt);
        // Empty when the service date could not be parsed.
        txtcalvedt.setText(strCalvingDate);


        TextInputEditText edit_previous_remarks = rootView.findViewById(R.id.edit_previous_remarks);
        // The previous remarks layout is made visible only when the record has remarks.
        if(!TextUtils.isEmpty(mItem.remarks)) {
            mPrevTextInputLayout.setVisibility(View.VISIBLE);
            edit_previous_remarks.setText(mItem.remarks);
        }
        RadioGroup rgyesno = rootView.findViewById(R.id.radiogroup_yesno);
        TextView txtcomments = rootView.findViewById(R.id.preg_term_text);
        // The termination note stays hidden until the failure choice is picked.
        txtcomments.setVisibility(View.GONE);
        rgyesno.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                               @Override
                                               public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                   // A null tag marks a change made by the user; the
                                                   // switch listener sets the tag to "ignore" around
                                                   // clearCheck so that clearing skips this branch.
                                                   if (rgyesno.getTag() == null) {
                                                       View radioButton = rgyesno.findViewById(checkedId);
                                                       // The branch is chosen by the button's position in
                                                       // the group, not its id: index 0 means the calf was
                                                       // born, index 1 failure, and any other index changes
                                                       // nothing.
                                                       int idx = rgyesno.indexOfChild(radioButton);
                                                       if (idx == 0) {
                                                           // Calf is born
                                                           txtcomments.setText("");
                                                           txtcomments.setVisibility(View.GONE);
                                                           mPregCalveLayout.setHint(getString(R.string.animal_calve_date));
                                                           // If the switch was on, turning it off here runs its
                                                           // off branch, which clears the dry-off date and
                                                           // shows the success section again.
                                                           mDryOffButton.setChecked(false);
                                                           mDryOffDate.setText("");
                                                           mPregCalveLayout.setVisibility(View.VISIBLE);
                                                           mCalveDate.setVisibility(View.VISIBLE);
                                                           mLinearLayoutdryoff.setVisibility(View.GONE);
                                                           mLinearLayoutCalfDetail.setVisibility(View.VISIBLE);

                                                       } else  if (idx == 1) {
                                                           // Failure
                                                           mPregCalveLayout.setVisibility(View.VISIBLE);
                                                           mCalveDate.setVisibility(View.VISIBLE);
                                                           // Failure shows the dry-off section again only when
                                                           // no dry-off date is recorded, the same rule used at
                                                           // startup.
                                                           if(TextUtils.isEmpty(mItem.animal_dry_off_date)) {
                                                               mLinearLayoutdryoff.setVisibility(View.VISIBLE);
                                                           }
                                                           txtcomments.setVisibility(View.VISIBLE);
                                                           // The same date field is reused and relabelled as
                                                           // the termination date.
                                                           mPregCalveLayout.setHint(getString(R.string.termination_date));
                                                           mLinearLayoutCalfDetail.setVisibility(View.GONE);
                                                       }
                                                   }
                                               }
                                           }
        );
        mCalveDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // calender class's instance and get current date , month and year from calender
                mCalendar = Calendar.getInstance();
                // The picker opens on today unless the field already holds a date that parses.
                if(!TextUtils.isEmpty(mCalveDate.getText())) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        // Parsing with this pattern also accepts the unpadded "d-M-yyyy" text that
                        // onDateSet writes, so a chosen date reopens at the same day.
                        Date dt = formatter.parse(mCalveDate.getText().toString());
                        mCalendar.setTime(dt);
                    } catch (ParseException pe) {

                    }
                }

                int mDay = mCalendar.get(Calendar.DAY_OF_MONTH); // current day
                int mMonth = mCalendar.get(Calendar.MONTH); // current month
                int mYear = mCalendar.get(Calendar.YEAR); // current year


                // date picker dialog
                mDatePickerDial = new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener() {
                    // DatePicker months are zero-based, so month 2 from the picker is written as
                    // 3.
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // set day of month , month and year value in the edit text
                        // like "d-M-yyyy"
                        mCalveDate.setText(dayOfMonth + "-" + (month + 1) + "-" + year);

                    }
                }, mYear, mMonth, mDay);
                mDatePickerDial.show();
                // The calving date error is cleared when the dialog opens, not when a date is
                // picked.
                mCalveDate.setError(null);

            }
        });
        // Works like the calving date picker but targets the dry-off date field.
        mDryOffDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // calender class's instance and get current date , month and year from calender
                mCalendar = Calendar.getInstance();
                if(!TextUtils.isEmpty(mDryOffDate.getText())) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        Date dt = formatter.parse(mDryOffDate.getText().toString());
                        mCalendar.setTime(dt);
                    } catch (ParseException pe) {

                    }
                }
                int mDay = mCalendar.get(Calendar.DAY_OF_MONTH); // current day
                int mMonth = mCalendar.get(Calendar.MONTH); // current month
                int mYear = mCalendar.get(Calendar.YEAR); // current year


                // date picker dialog
                mDatePickerDial = new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // set day of month , month and year value in the edit text
                        // like "d-M-yyyy"
                        mDryOffDate.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                        // Here the error is cleared only after a date is picked.
                        mDryOffDate.setError(null);

                    }
                }, mYear, mMonth, mDay);
                mDatePickerDial.show();

            }
        });
        mDryOffButton.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on shows the dry-off date prefilled with mStrDryOff, hides
                // and empties the calving date, and hides the success section.
                if (isChecked) {
                    mDryOffDateLayout.setVisibility(View.VISIBLE);
                    mDryOffDate.setVisibility(View.VISIBLE);
                    mDryOffDate.setText(mStrDryOff);
                    mPregCalveLayout.setVisibility(View.GONE);
                    mCalveDate.setVisibility(View.GONE);
                    mCalveDate.setText("");
                    // Disable PD Check success & failure
                    rgyesno.setTag("ignore");
                    rgyesno.clearCheck();
                    rgyesno.setTag(null);
                    txtcomments.setText("");
                    txtcomments.setVisibility(View.GONE);
                    mLinearLayoutPregSuccess.setVisibility(View.GONE);
                } else {
                    // Turning it off empties the dry-off date and hides it without collapsing its
                    // space, then brings back the success section.
                    mDryOffDate.setText("");
                    mDryOffDate.setVisibility(View.INVISIBLE);
                    mDryOffDateLayout.setVisibility(View.INVISIBLE);
                    mLinearLayoutPregSuccess.setVisibility(View.VISIBLE);
                }
            }
        });
        // Runs after the listeners are attached and replaces the earlier INVISIBLE with GONE;
        // dry-off controls stay only for a "Milking" animal older than 600 days, so an age of 600
        // hides them and 601 keeps them.
        if(!(mItem.animal_milk_status.equalsIgnoreCase("Milking")) || ageDays <= 600) {
            mDryOffButton.setVisibility(View.GONE);
            mDryOffDate.setVisibility(View.GONE);
            mDryOffDateLayout.setVisibility(View.GONE);
            mDryOffDateText.setVisibility(View.GONE);
            TextInputLayout dryoffdtlayout = rootView.findViewById(R.id.dry_off_due_text_layout);
            dryoffdtlayout.setVisibility(View.GONE);
        }


        return rootView;
    }

    /**
     * Fills the calf sex dropdown from R.array.animalsex; it uses getContext, so it is called from
     * onCreateView while the fragment is attached.
     */
    public void initSexStatus() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.animalsex));
        mCalfSex.setAdapter(adapter);
    }
}
