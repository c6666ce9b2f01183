/*
 * Supplies the expense form that ExpenseMgmtActivity hosts and later reads from by view id.
 * onCreate takes the farm id and animal count from the arguments. onCreateView then wires a live
 * total over the five cost fields, prefills the five animals fields and attaches a date picker.
 * The retrieve button sends the farm id and chosen date as a query string to invokeExpenseListWS.
 * On a true status it hands the returned array to UpdateFields, which fills every field in a fixed
 * order and recomputes the total. The cost EditText fields are shared between the text watchers,
 * UpdateFields and UpdateTotalExpense.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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

public class ExpenseMgmtFragment extends Fragment {

    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_FARM_ID = "farm_id";
    public static final String ANIMALS_COUNT = "farmanimalscount";

    /**
     * Set from ARG_FARM_ID in onCreate. The retrieve button encodes it as the "farmid" query
     * parameter.
     */
    private String mFarmId;
    EditText mFeedexpense;
    EditText mLabourexpense;
    EditText mMedexpense;
    EditText mTreatexpense;
    EditText mMiscexpense;
    TextView mTotalExpense;
    /**
     * Set in onCreate only when ARG_FARM_ID is present. Copied into all five animals fields when
     * the view is built.
     */
    String mAnimalsCount;
    TextView mExpenseDate;
    Button mRetrieve;
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;
    private ShowProgress mProgress;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ExpenseMgmtFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The animal count is read only inside this check, so both values depend on the farm id
        // key having been supplied.
        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
            mAnimalsCount = getArguments().getString(ANIMALS_COUNT);
        }

        mProgress = ShowProgress.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_expense_mgmt, container, false);

        mFeedexpense = rootView.findViewById(R.id.exp_feed_cost);
        mLabourexpense = rootView.findViewById(R.id.exp_labour_cost);
        mMedexpense = rootView.findViewById(R.id.exp_medicine_cost);
        mTreatexpense = rootView.findViewById(R.id.exp_treat_cost);
        mMiscexpense = rootView.findViewById(R.id.exp_misc_cost);
        mTotalExpense = rootView.findViewById(R.id.total_expenses);

        // Each cost field gets its own watcher, so typing in any of them rewrites the total.
        setTextChangedEvent(mFeedexpense);
        setTextChangedEvent(mLabourexpense);
        setTextChangedEvent(mMedexpense);
        setTextChangedEvent(mTreatexpense);
        setTextChangedEvent(mMiscexpense);

        EditText mFeedanimals = rootView.findViewById(R.id.exp_feed_animals);
        mFeedanimals.setText(mAnimalsCount);
        EditText mLabouranimals = rootView.findViewById(R.id.exp_labour_animals);
        mLabouranimals.setText(mAnimalsCount);
        EditText mMedicineanimals = rootView.findViewById(R.id.exp_medicine_animals);
        mMedicineanimals.setText(mAnimalsCount);
        EditText mTreatanimals = rootView.findViewById(R.id.exp_treat_animals);
        mTreatanimals.setText(mAnimalsCount);
        EditText mMiscanimals = rootView.findViewById(R.id.exp_misc_animals);
        mMiscanimals.setText(mAnimalsCount);

        mExpenseDate = rootView.findViewById(R.id.edit_expense_date);



        mExpenseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today unless the field already holds a date. Text that
                // parses as dd-MM-yyyy moves the calendar there, and a parse failure silently
                // keeps today.
                mCalendar = Calendar.getInstance();

                if (!TextUtils.isEmpty(mExpenseDate.getText())) {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        Date date = format.parse(mExpenseDate.getText().toString());
                        mCalendar.setTime(date);
                    }
                    catch (ParseException e) {
                        // do nothing
                    }
                }

                int cDay = mCalendar.get(Calendar.DAY_OF_MONTH);
                int cMonth = mCalendar.get(Calendar.MONTH);
                int cYear = mCalendar.get(Calendar.YEAR);

                DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener(){
                    public void onDateSet(DatePicker view,int selectedYear, int selectedMonth, int selectedDay) {
                        int day = selectedDay;
                        // DatePicker months are zero-based. For example, selectedMonth 2 with day
                        // 5 is written as "5-3-" plus the year, with no zero padding.
                        int month = selectedMonth + 1;
                        int year = selectedYear;

                        String dialogdate = day + "-"+ month + "-" + year;

                        mExpenseDate.setText(dialogdate);
                        // Picking a date clears any error the activity set on this field during a
                        // failed save.
                        mExpenseDate.setError(null);
                    }
                };

                mDatePickerDial = new DatePickerDialog(getContext(), datePickerListener,
                        cYear,cMonth,cDay);
                mDatePickerDial.show();

            }
        });



        final Activity activity = getActivity();
        mRetrieve = rootView.findViewById(R.id.button_retrieve_data);
        mRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String inputJson;

                try{
                    // Builds "farmid=...&expensedate=..." with both values URL-encoded in UTF-8.
                    // The result is appended as-is to the list URL resource, so that resource must
                    // end where a query string can begin.
                    inputJson = String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8")) +
                            String.format("&expensedate=%s", URLEncoder.encode(mExpenseDate.getText().toString(), "UTF-8"));
                }
                catch (final Exception e) {
                    // An encoding failure shows the message and returns before any request is
                    // made.
                    Toast.makeText(
                            activity.getApplicationContext(),
                            getResources().getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                invokeExpenseListWS(inputJson);
            }
        });

        return rootView;
    }

    /**
     * Shows a progress dialog, issues a GET to the farm_expenselist_url resource plus the given
     * query string, and on a true status fills the form from "farmexpensedata".
     */
    private void invokeExpenseListWS(String urlparams) {
        mProgress.showProgress(getContext(),"Retrieving...");

        final Activity activity = getActivity();

        String url = getString(R.string.farm_expenselist_url);

        new WebGet(getContext(), url + urlparams, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String jsonResult) {

                JSONObject jobject;

                try{
                    mProgress.hideProgress();
                    // The dialog is hidden first so it cannot stay up. The early return then skips
                    // all UI work once the fragment has been detached while the request was
                    // running.
                    if (!isAdded()) return;
                    jobject = new JSONObject(jsonResult);
                    Boolean status = jobject.getBoolean("status");
                    if(status)
                    {
                        UpdateFields(jobject.getString("farmexpensedata"));
                    }
                    else{
                        // A false status shows the server's "message", and the form keeps its
                        // current values.
                        Toast.makeText(activity.getApplicationContext(),jobject.getString("message"),Toast.LENGTH_LONG).show();
                    }
                }
                catch(JSONException e){

                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG)
                            .show();

                }
            }

            @Override
            public void onError(String msg) {

                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error) + msg,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }).execute();

    }

    /**
     * Expects a JSON array string of sixteen entries. Index 0 is the date. Each category k (feed
     * 0, labour 1, medicine 2, treat 3, misc 4) uses 1+3k for details, 2+3k for cost and 3+3k for
     * animals. For example, medicine reads indexes 7, 8 and 9. An empty string leaves the form
     * untouched.
     */
    private void UpdateFields(String exparray) {
        Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        JSONArray jarray;
        try{
            if(!TextUtils.isEmpty(exparray)){
                jarray = new JSONArray(exparray);

                // The server's date text replaces the field as-is, without going through the
                // picker's format.
                mExpenseDate.setText(jarray.getString(0));

                EditText mFeeddetails = activity.findViewById(R.id.exp_feed_details);
                mFeeddetails.setText(jarray.getString(1));
                // Setting a cost field also fires its watcher. The total is therefore recomputed
                // along the way, and again by the explicit call at the end.
                mFeedexpense.setText(jarray.getString(2));
                EditText mFeedanimals = activity.findViewById(R.id.exp_feed_animals);
                mFeedanimals.setText(jarray.getString(3));
                EditText mLabourdetails = activity.findViewById(R.id.exp_labour_details);
                mLabourdetails.setText(jarray.getString(4));
                mLabourexpense.setText(jarray.getString(5));
                EditText mLaboutranimals = activity.findViewById(R.id.exp_labour_animals);
                mLaboutranimals.setText(jarray.getString(6));
                EditText mMedicinedetails = activity.findViewById(R.id.exp_medicine_details);
                mMedicinedetails.setText(jarray.getString(7));
                mMedexpense.setText(jarray.getString(8));
                EditText mMedicineanimals = activity.findViewById(R.id.exp_medicine_animals);
                mMedicineanimals.setText(jarray.getString(9));
                EditText mTreatdetails = activity.findViewById(R.id.exp_treat_details);
                mTreatdetails.setText(jarray.getString(10));
                mTreatexpense.setText(jarray.getString(11));
                EditText mTreatanimals = activity.findViewById(R.id.exp_treat_animals);
                mTreatanimals.setText(jarray.getString(12));
                EditText mMiscdetails = activity.findViewById(R.id.exp_misc_details);
                mMiscdetails.setText(jarray.getString(13));
                mMiscexpense.setText(jarray.getString(14));
                EditText mMiscanimals = activity.findViewById(R.id.exp_misc_animals);
                mMiscanimals.setText(jarray.getString(15));

                // Recomputes once all five cost fields hold the retrieved values.
                UpdateTotalExpense();
            }

        }
        catch (JSONException err) {
            // A short array or a bad entry stops filling at that index. Fields set before it keep
            // their new values.
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error) + err.getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Attaches a watcher that keeps the total current. Only afterTextChanged does any work.
     */
    private void setTextChangedEvent(EditText edit){
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A lone "." would make Float.parseFloat throw in the total. Clearing it fires
                // this watcher again with empty text, which counts as 0.
                if(s.toString().equalsIgnoreCase(".")){
                    s.clear();
                }
                else{
                    UpdateTotalExpense();
                }
            }
        });
    }

    /**
     * Each empty cost field counts as 0, and each non-empty field is parsed as a float. The sum is
     * shown with two decimals, so "12.5", "", "3", "" and "" give "15.50". The format uses the
     * device's default locale.
     */
    private void UpdateTotalExpense(){
        float mFeed=0;
        float mLabour=0;
        float mMedicine=0;
        float mTreat=0;
        float mMisc=0;

        if(!TextUtils.isEmpty(mFeedexpense.getText().toString())){
            mFeed = Float.parseFloat(mFeedexpense.getText().toString());
        }
        if(!TextUtils.isEmpty(mLabourexpense.getText().toString())){
            mLabour = Float.parseFloat(mLabourexpense.getText().toString());
        }
        if(!TextUtils.isEmpty(mMedexpense.getText().toString())){
            mMedicine = Float.parseFloat(mMedexpense.getText().toString());
        }
        if(!TextUtils.isEmpty(mTreatexpense.getText().toString())){
            mTreat = Float.parseFloat(mTreatexpense.getText().toString());
        }
        if(!TextUtils.isEmpty(mMiscexpense.getText().toString())){
            mMisc = Float.parseFloat(mMiscexpense.getText().toString());
        }

        mTotalExpense.setText(String.format("%.2f",(mFeed + mLabour + mMedicine + mTreat + mMisc)));
    }
}
