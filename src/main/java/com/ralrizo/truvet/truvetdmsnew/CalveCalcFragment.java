/*
 * A calving-date calculator: the user picks an AI date, and pressing Calculate shows the days
 * since AI, the expected calving date and a target dry-off date. onCreate reads the farm id from
 * the arguments and retitles the host's calve_calc_toolbar. onCreateView wires the date picker and
 * the button and selects the cow option by default. calculatedates parses the AI date strictly,
 * adds the cow or buffalo gestation length, and then steps back by the dry-off period.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalveCalcFragment extends Fragment  {

    private RadioButton mRbCowCalc;
    //Ui elements
    public static LinearLayout mParentLinearLayout;
    TextView mAIDate;
    TextView mTxtNoofDaysPreg;
    TextView mTxtexpcalvedate;
    TextView mTxtexpdryoffdate;
    // Farm id passed in the fragment arguments
    private String mFarmId;
    /**
     * The argument key under which the host passes the farm id. CalveCalcActivity fills it from
     * the session's "farmid".
     */
    public static final String ARG_FARM_ID = "farm_id";
    private ShowProgress mProgress;

    /**
     * These are gestation lengths in days added to the AI date: 282 when the cow option is
     * checked, otherwise 310.
     */
    private static int  COWPREGDAYS = 282;
    private static int  BUFFPREGDAYS = 310;
    /**
     * The target dry-off is this many days before the expected calving date.
     */
    private static int DRYOFFPERIOD = 60;

    // date picker
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;

    @Override
    public void onCreate(Bundle mSavedInstanceState) {
        super.onCreate(mSavedInstanceState);
        // getArguments() must not be null, so the fragment has to be created with a bundle, as
        // CalveCalcActivity does. The toolbar title is set only when the farm id key is present,
        // and it needs the host to contain calve_calc_toolbar.
        if (getArguments().containsKey(ARG_FARM_ID)) {

            mFarmId = getArguments().getString(ARG_FARM_ID);
            Activity mActivity = this.getActivity();
            ((Toolbar) mActivity.findViewById(R.id.calve_calc_toolbar)).setTitle("Calving Calculator");
        }
        //Initalize the progress diaglog object for showing progress
        mProgress = ShowProgress.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer,
                             Bundle savedInstanceState) {

        View rootView = mInflater.inflate(R.layout.content_calve_calc, mContainer, false);

        mRbCowCalc = rootView.findViewById(R.id.radioButtonCowCalc);
        //Parent linear layout of the calculator view
        mParentLinearLayout =  rootView.findViewById(R.id.parent_calve_calc_linear_layout);

        mAIDate = rootView.findViewById(R.id.aidatecalvecalc);
        AppCompatButton mBtnCalve = rootView.findViewById(R.id.btn_calve_calcute_calc);
        mBtnCalve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculatedates();
            }
        });

        mTxtNoofDaysPreg = rootView.findViewById(R.id.noofdayspreg);
        mTxtexpcalvedate = rootView.findViewById(R.id.expectedcalvedate);
        mTxtexpdryoffdate = rootView.findViewById(R.id.targetdryoff);

        // Strict parsing rejects impossible dates, such as day 31 in a 30-day month, instead of
        // rolling them over.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        sdf.setLenient(false);
        final Context curcontext = getContext();

        mAIDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh Calendar starts at today, so the picker opens on today unless the field
                // already holds a date that parses.
                mCalendar = Calendar.getInstance();
                // check for empty date
                if (!TextUtils.isEmpty(mAIDate.getText())) {

                    Date mSelectedDate;
                    try {
                        mSelectedDate = sdf.parse(mAIDate.getText().toString());
                        mCalendar.setTime(mSelectedDate);
                    } catch (ParseException e) {
                        // On a parse failure the picker still opens on today's date after the
                        // toast.
                        Toast.makeText(curcontext, getString(R.string.invalid_date),
                                Toast.LENGTH_LONG).show();
                    }
                }

                int cur_day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int cur_month = mCalendar.get(Calendar.MONTH);
                int cur_year = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(curcontext, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int mYear, int monthOfYear, int dayOfMonth) {

                        Calendar newDate = Calendar.getInstance();
                        newDate.set(mYear,monthOfYear,dayOfMonth);

                        // DatePicker months are zero-based, hence the +1. Day and month are
                        // written unpadded, such as "5-3-…". Hyphen-separated numeric fields still
                        // parse with the "dd-MM-yyyy" pattern.
                        mAIDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + mYear);
                    }
                }, cur_year, cur_month, cur_day);

                mDatePickerDial.show();
            }
        });
        // Cow gestation is the default until the other option is chosen.
        mRbCowCalc.setChecked(true);
        return rootView;
    }

    //To handle the onclick event of calculate button click, calculate the dates
    private void calculatedates() {

        Activity sumact = this.getActivity();
        //Show error message asking to enter the AI date
        if (TextUtils.isEmpty(mAIDate.getText().toString())) {
            Toast.makeText(sumact.getApplicationContext(),
                    getString(R.string.enter_ai_date), Toast.LENGTH_LONG).show();
            return;
        }
        SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd-MM-yyyy");
        mDateFormatter.setLenient(false);
        try {
            //Parse AI date in dd-mm-yyyy format
            Date mAIadate = mDateFormatter.parse(mAIDate.getText().toString());
            //get current date
            Date mCurDate = new Date();

            // Days pregnant are shown only for an AI date before now. For example, 100 days and 5
            // hours ago gives "100", truncated. A date now or later shows N/A.
            if(mAIadate.before(mCurDate)) {
                //get difference of days between dates
                long diff = mCurDate.getTime() - mAIadate.getTime();
                int diffDays = (int) (diff / (1000*60*60*24));

                mTxtNoofDaysPreg.setText(Integer.toString(diffDays));
            }else{
                mTxtNoofDaysPreg.setText(getString(R.string.na));
            }

            // One calendar is reused, and each add is cumulative: first it moves to the calving
            // date, then back from there. With the cow option, calving is AI+282 and dry-off is
            // AI+222. With the other option, they are AI+310 and AI+250.
            Calendar mCalCalc = Calendar.getInstance();
            mCalCalc.setTime(mAIadate);

            if(mRbCowCalc.isChecked()) {
                //Expected date of calving = Add Cow pregnancy days to AI date
                mCalCalc.add(Calendar.DATE, COWPREGDAYS);
                mTxtexpcalvedate.setText(mDateFormatter.format(mCalCalc.getTime()));
                //Expected dry off date = subtract dry off period from expected calving date
                mCalCalc.add(Calendar.DATE, 0 - DRYOFFPERIOD);
                mTxtexpdryoffdate.setText(mDateFormatter.format(mCalCalc.getTime()));
            }
            else
            {
                //Expected date of calving = Add buff pregnancy days to AI date
                mCalCalc.add(Calendar.DATE, BUFFPREGDAYS);
                mTxtexpcalvedate.setText(mDateFormatter.format(mCalCalc.getTime()));
                //Expected dry off date = subtract dry off period from expected calving date
                mCalCalc.add(Calendar.DATE, 0 - DRYOFFPERIOD);
                mTxtexpdryoffdate.setText(mDateFormatter.format(mCalCalc.getTime()));
            }
        } catch (ParseException e) {
            // The parser's own message is appended to the format error text.
            Toast.makeText(sumact.getApplicationContext(),
                    getString(R.string.date_format_error)+e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

}
