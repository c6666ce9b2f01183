/*
 * Shows the from and to date fields of the export screen and fills each one from a
 * DatePickerDialog. Tapping a field seeds the picker with the date already in it, or with today
 * when the field is empty or does not parse as dd-MM-yyyy, and the chosen day is written back as
 * day-month-year. The hosting activity reads these same TextViews by id when exporting, so the
 * text written here is exactly what it checks and sends. Both listeners share the mCalendar and
 * mDatePickerDial fields, and each tap replaces them.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A fragment holding the from/to date pickers of the export summary screen.
 */
public class ExportSummaryFragment extends Fragment {
    /**
     * The fragment argument representing the farm ID that this fragment
     * represents.
     */
    public static final String ARG_FARM_ID = "farm_id";

    /**
     * Recreated on each tap, so it holds today unless the field's current text parses.
     */
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments().containsKey(ARG_FARM_ID);
    }

    TextView mFromDate;
    TextView mToDate;
    String mFromDt;
    String mToDt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_export_summary, container, false);

        mFromDt = "";
        mToDt = "";

        // Context captured once so the listeners can build dialogs with it.
        final Context ct = getContext();
        mFromDate = rootView.findViewById(R.id.export_from_date);
        mToDate = rootView.findViewById(R.id.export_to_date);
        mFromDate.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        mCalendar = Calendar.getInstance();
                        // Empty text keeps today as the picker's start. Text that fails to parse
                        // is dropped by the empty catch, with the same result.
                        if(!(TextUtils.isEmpty(mFromDate.getText()))){
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                                Date efdt = sdf.parse(mFromDate.getText().toString());
                                mCalendar.setTime(efdt);
                            } catch (ParseException pe) {

                            }
                        }
                        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                        int month = mCalendar.get(Calendar.MONTH);
                        int year = mCalendar.get(Calendar.YEAR);
                        mDatePickerDial = new DatePickerDialog(
                                ct,
                                new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker dtPicker, int year, int month, int day) {
                                        Calendar c = Calendar.getInstance();
                                        c.set(year, month, day);
                                        // DatePicker months run from 0, hence month + 1. Nothing
                                        // is zero-padded, so the fifth day of the third month is
                                        // written 5-3 followed by the year, which dd-MM-yyyy still
                                        // parses.
                                        mFromDate.setText(day + "-" + (month + 1) + "-" + year);
                                    }
                                },
                                year, month, day);
                        mDatePickerDial.show();
                    }
                }
        );
        mToDate.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        mCalendar = Calendar.getInstance();
                        // Same seeding as the from field, but reading the to field's text.
                        if(!(TextUtils.isEmpty(mToDate.getText()))){
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                                Date etdt = sdf.parse(mToDate.getText().toString());
                                mCalendar.setTime(etdt);
                            } catch (ParseException pe) {

                            }
                        }
                        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                        int month = mCalendar.get(Calendar.MONTH);
                        int year = mCalendar.get(Calendar.YEAR);
                        mDatePickerDial = new DatePickerDialog(
                                ct,
                                new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker dtPicker, int year, int month, int day) {
                                        Calendar c = Calendar.getInstance();
                                        c.set(year, month, day);
                                        // Written in the same unpadded day-month-year form as the
                                        // from field.
                                        mToDate.setText(day + "-" + (month + 1) + "-" + year);
                                    }
                                },
                                year, month, day);
                        mDatePickerDial.show();
                    }
                }
        );
        return rootView;
    }

}
