/*
 * Shows a farm's expense summary for a chosen date range: date fields filled through
 * DatePickerDialog, a quick-summary checkbox that clears and disables them, and a retrieve button
 * that validates the range, URL-encodes the farm id and dates, and fetches JSON from the summary
 * endpoint. fillRows turns all but the last returned row into inflated list rows and puts the last
 * one into the footer totals. The farm id must arrive in the arguments under ARG_FARM_ID before
 * onCreate. The hosting activity reads the same checkbox and date views for its CSV export, so
 * their ids and text format are shared with it.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseSummaryFragment extends Fragment{

    /**
     * Key under which the hosting activity puts the farm id in this fragment's arguments.
     */
    public static final String ARG_FARM_ID = "farm_id";
    TextView mFromDate, mToDate, mTotalFeed, mTotalOthers, mTotalTotal, mAvgCOP;
    /**
     * Dates last accepted by the retrieve button; reset to empty in onCreateView and set to empty
     * whenever quick summary is checked at retrieval.
     */
    String mFromDt, mToDt;
    /**
     * Both date fields reuse these two; each click replaces them with a fresh calendar and dialog.
     */
    DatePickerDialog mDatePickerDial;
    Calendar mCalendar;
    CheckBox mChkQuickSummary;
    Button mRetrieve;
    /**
     * Holds the inflated summary rows; fillRows empties it on each response.
     */
    public LinearLayout mParentLinearLayout;

    private String mFarmId;
    private ShowProgress mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be created with
        // arguments, as the activity does; without the key mFarmId stays null, URL-encoding it
        // throws, and the retrieve click returns silently.
        if(getArguments().containsKey(ARG_FARM_ID)){
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
        mProgress = ShowProgress.getInstance();

    }
    @Override
    public View onCreateView(LayoutInflater inf,
                             ViewGroup container,

                             Bundle savedInstanceState
    ) {

        View view = inf.inflate(R.layout.content_expense_summary, container, false);
        mFromDt =  "";
        mToDt = "";

        final Context context = getContext();

        // get checkbox for quick summary
        mChkQuickSummary = view.findViewById(R.id.chkbox_quick_summary);
        mFromDate = view.findViewById(R.id.expense_from_date);
        mToDate = view.findViewById(R.id.expense_to_date);
        mTotalFeed = view.findViewById(R.id.total_exp_feed);
        mTotalOthers = view.findViewById(R.id.total_exp_others);
        mTotalTotal = view.findViewById(R.id.total_exp_total);
        mAvgCOP = view.findViewById(R.id.avg_cop);

        // The footer reads zero until a response supplies the totals row.
        mTotalFeed.setText("0.00");
        mTotalOthers.setText("0.00");
        mTotalTotal.setText("0.00");
        mAvgCOP.setText("0.00");


        // pick the from date, starting at the current value if any
        mFromDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Seeds the dialog with today, replaced by the field's date when that text parses;
                // a parse failure leaves today.
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mFromDate.getText())) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        Date fromDate = dateFormat.parse(mFromDate.getText().toString());
                        mCalendar.setTime(fromDate);
                    } catch (ParseException p) {
                    }

                }
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int month = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar onCalendar = Calendar.getInstance();
                        onCalendar.set(year, monthOfYear, dayOfMonth);
                        // DatePicker months are zero-based, hence the +1; day and month are not
                        // zero-padded, e.g. day 5 of March gives 5-3-yyyy, which the dd-MM-yyyy
                        // parser still reads back because it ignores the letter count when parsing
                        // numbers.
                        String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;

                        mFromDate.setText(date);

                    }
                }, year, month, day);
                mDatePickerDial.show();
            }
        });

        // pick the to date, starting at the current value if any
        mToDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same seeding as the from date, but from the to field's text.
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mToDate.getText())) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        Date toDate = dateFormat.parse(mToDate.getText().toString());
                        mCalendar.setTime(toDate);
                    } catch (ParseException p) {
                    }

                }
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int month = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar onCalendar = Calendar.getInstance();
                        onCalendar.set(year, monthOfYear, dayOfMonth);
                        String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;

                        mToDate.setText(date);

                    }
                }, year, month, day);
                mDatePickerDial.show();
            }
        });
        mChkQuickSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Is the view now checked?
                boolean checked = ((CheckBox) view).isChecked();
                // Checking clears both texts, so this fragment and the activity's export both send
                // empty expensefrom and expenseto; unchecking re-enables the fields but leaves
                // them empty.
                if (checked) {
                    // disable from and to date
                    mFromDate.setEnabled(false);
                    mFromDate.setText("");
                    mToDate.setEnabled(false);
                    mToDate.setText("");
                } else {
                    // enable from and to date
                    mFromDate.setEnabled(true);
                    mToDate.setEnabled(true);

                }

            }
        });

        mRetrieve = view.findViewById(R.id.button_exp_retrieve_data);
        mRetrieve.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same checks as the activity's export: both dates are required, from must not be
                // after to, and the span, rounded to days of 86,400,000 ms, must be at most 30.
                if (!mChkQuickSummary.isChecked()) {
                    if ((TextUtils.isEmpty(mFromDate.getText())) || (TextUtils.isEmpty(mToDate.getText()))) {
                        Toast.makeText(context, "Both From Date and To Date are required", Toast.LENGTH_LONG).show();
                        return;
                    } else  // valid fields exist
                    {
                        // A text that fails to parse skips both range checks, and both texts are
                        // still accepted below.
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            Date fromDate = dateFormat.parse(mFromDate.getText().toString());
                            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            Date toDate = dateFormat.parse(mToDate.getText().toString());
                            // check if fromdate is before todate
                            Calendar c = Calendar.getInstance();
                            c.setTime(fromDate);
                            if (fromDate.after(toDate)) {
                                Toast.makeText(context, "From Date should be before To Date", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // check that the range between fromDate and toDate is at most 30 days
                                int diffInDays = (int) Math.round((toDate.getTime() - fromDate.getTime()) / (1000.0 * 60 * 60 * 24));
                                if (diffInDays > 30) {
                                    Toast.makeText(context, "Date range cannot be more than 30 days", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                        } catch (ParseException p) {
                        }
                        // Saved only when no check rejected the range; the request reads these
                        // fields, not the views.
                        mToDt = mToDate.getText().toString();
                        mFromDt = mFromDate.getText().toString();
                    }
                }
                else
                {
                    mToDt = "";
                    mFromDt = "";
                }
                String webservice_params = "";

                try {

                    // Any encoding failure, including a null farm id, returns with no request and
                    // no message.
                    webservice_params = String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
                    webservice_params = webservice_params + String.format("&expensefrom=%s", URLEncoder.encode(mFromDt, "UTF-8"));
                    webservice_params = webservice_params + String.format("&expenseto=%s", URLEncoder.encode(mToDt, "UTF-8"));

                } catch (Exception e) {
                    return;
                }
                invokeExpenseListWS(webservice_params);

            }
        });
        mParentLinearLayout = view.findViewById(R.id.parent_expense_summary_linear_layout);
        return view;
    }

    /**
     * Calls the summary endpoint, which differs from the activity's export endpoint; on status
     * true the farmexpenses string goes to fillRows, and a false status shows the no-records
     * message.
     */
    private void invokeExpenseListWS(String webservice_params) {

        mProgress.showProgress(getContext(), "Retrieving...");
        String exp_expenselist_url = getString(R.string.farm_expsummary_url);
        // Captured before the request for the toasts, since the response may arrive after the
        // fragment has detached.
        final Activity activity = getActivity();
        new WebGet(getContext(),exp_expenselist_url +webservice_params, new WebGet.OnTaskDoneListener() {

            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    // Progress is hidden first so it never stays up, then the response is dropped
                    // when the fragment is detached, because getResources throws
                    // IllegalStateException on a detached fragment.
                    if (!isAdded()) return;

                    JSONObject JsonResponse = new JSONObject(result);
                    boolean farm_success = JsonResponse.getBoolean("status");
                    if (farm_success) {
                        String ExpenseJsonString = JsonResponse.getString("farmexpenses");
                        fillRows(ExpenseJsonString);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errMessage) {
                mProgress.hideProgress();
                // Same detach guard as the success path, placed after hiding progress.
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + errMessage, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Expects a JSON array whose last element is the totals row and whose other elements are day
     * rows of at least five values: date, feed, others, total and the COP value. With three
     * elements, two rows are inflated and the third fills the footer. An empty string leaves the
     * list empty and does not touch the footer.
     */
    private void fillRows(String exp) {

        // Reached only from the response after the isAdded check, so getActivity() is attached
        // here.
        final Activity activity = getActivity();
        LayoutInflater layoutInflater

                = (LayoutInflater) activity

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // clear any old rows
        mParentLinearLayout.removeAllViews();

        try {

            if (!TextUtils.isEmpty(exp)) {
                JSONArray mExpenseSum = new JSONArray(exp);
                int arraylen = mExpenseSum.length();
                for (int i=0; i<arraylen;i++)
                {

                    JSONArray mExpense = mExpenseSum.getJSONArray(i);
                    // The totals row is picked by position alone, so a one-element response fills
                    // only the footer and adds no rows.
                    if (i == arraylen - 1) {
                        // last row holds the totals for the footer
                        mTotalFeed.setText(mExpense.getString(1));
                        mTotalOthers.setText(mExpense.getString(2));
                        mTotalTotal.setText(mExpense.getString(3));
                        mAvgCOP.setText(mExpense.getString(4));

                    } else {
                        // The list was cleared first, so the row added at index i becomes child i
                        // and getChildAt(i) below reaches that new row.
                        View rowView = layoutInflater.inflate(R.layout.expense_summary_field, null);
                        // Add the new row at position i
                        mParentLinearLayout.addView(rowView, i);
                        ((TextView) mParentLinearLayout.getChildAt(i).
                                findViewById(R.id.exp_date)).setText(mExpense.getString(0));
                        ((TextView) mParentLinearLayout.getChildAt(i).
                                findViewById(R.id.exp_feed)).setText(mExpense.getString(1));
                        ((TextView) mParentLinearLayout.getChildAt(i).
                                findViewById(R.id.exp_others)).setText(mExpense.getString(2));
                        ((TextView) mParentLinearLayout.getChildAt(i).
                                findViewById(R.id.exp_total)).setText(mExpense.getString(3));
                        ((TextView) mParentLinearLayout.getChildAt(i).
                                findViewById(R.id.exp_summ_cop)).setText(mExpense.getString(4));
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed element stops the fill partway, and rows already added stay on screen.
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
