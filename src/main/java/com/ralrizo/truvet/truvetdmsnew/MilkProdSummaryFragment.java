/*
 * Shows a farm's milk production summary. The user picks a radio choice (Daily, Animal or
 * Individual), a value from the drop-down, and either a date range or the quick-summary checkbox.
 * Retrieve then checks these inputs, builds a URL-encoded query and sends it through WebGet. When
 * the response status is true, fillRows draws the returned array as grid rows plus a totals line;
 * otherwise the grid is cleared. onCreate reads the farm id, and onCreateView finds every view
 * before attaching listeners that use them. A radio change reloads the list through setReportType,
 * which also clears the selection.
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment represents milk production summary for a farm
 */

public class MilkProdSummaryFragment extends Fragment {
    /**
     * Bundle key for the farm id. onCreate reads it, and it is sent as the farmid query parameter;
     * if the key is absent, mFarmId stays null.
     */
    public static final String ARG_FARM_ID = "farm_id";

    private String mFarmId;
    /**
     * Shared by both date-field click handlers. Each click replaces it with a fresh instance, set
     * to the field's date when its text parses.
     */
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;
    TextView mFromDate;
    TextView mToDate;
    TextView mTotalMilk;
    TextView mTotalAnimals;
    TextView mAvgMilk;
    Button mRetrieve;
    /**
     * Date strings actually sent with the query: empty for a quick summary, otherwise copies of
     * the two date fields taken at Retrieve time.
     */
    String mFromDt;
    String mToDt;
    /**
     * Column headings over the grid. setReportType switches them between the summary-type set and
     * the morning, evening and total set used for animals.
     */
    TextView mHeader1;
    TextView mHeader2;
    TextView mHeader3;

    /**
     * Drop-down whose list setReportType fills; its visible text is sent as reporttype.
     */
    AutoCompleteTextView mSpnReportType;
    /**
     * Third column of the item picked from the list. While it is empty, Retrieve refuses to run;
     * setReportType clears it on every list reload.
     */
    String mSelectedValue = "";

    /**
     * Last accepted selection, compared case-insensitively, so picking the current value again
     * does not clear the grid.
     */
    String mInitialVal;
    RadioButton mrbDaily;
    RadioButton mrbAnimal;
    RadioButton mrbInd;

    TextInputLayout mSummarytypelayout;

    RadioGroup mRgSelectType;
    CheckBox mChkQuickSummary;
    /**
     * Container for the result rows that fillRows inflates. Because it is static, all instances
     * share whichever view onCreateView assigned last.
     */
    public static LinearLayout mParentLinearLayout;
    /**
     * Progress indicator from ShowProgress.getInstance. It is shown before each request, and every
     * callback path hides it.
     */
    public static ShowProgress mProgress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MilkProdSummaryFragment() {
    }

    /**
     * getArguments() must return a Bundle here, so the fragment has to be created with arguments
     * set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // The view starts zeroed: empty dates and selection, totals of 0 and an average of 0.00.
        View rootView = inflater.inflate(R.layout.content_milk_prod_summary,container, false);
        mFromDt = "";
        mToDt = "";
        mInitialVal = "";
        // Captured once and used by the listeners below for the dialogs and toasts.
        final Context context = getContext();

        mChkQuickSummary = rootView.findViewById(R.id.chkbox_quick_milk_prod);
        mrbDaily = rootView.findViewById(R.id.radioButtonDaily);
        mrbInd = rootView.findViewById(R.id.radioButtonIndiv);
        // Daily is checked before the group listener is attached further down, so this does not
        // trigger a second setReportType call.
        mrbDaily.setChecked(true);
        mrbAnimal = rootView.findViewById(R.id.radioButtonAnimal);
        mFromDate = rootView.findViewById(R.id.milk_prod_from_date);
        mToDate = rootView.findViewById(R.id.milk_prod_to_date);
        mTotalMilk = rootView.findViewById(R.id.milk_prod_summary_total);
        mTotalAnimals = rootView.findViewById(R.id.milk_prod_summary_milked_total);
        mAvgMilk = rootView.findViewById(R.id.average_milk_per_day);

        mHeader1 = rootView.findViewById(R.id.milkheader1);
        mHeader2 = rootView.findViewById(R.id.milkheader2);
        mHeader3 = rootView.findViewById(R.id.milkheader3);
        mHeader1.setText(getString(R.string.header_3));
        mHeader2.setText(getString(R.string.no_of_animals));
        mHeader3.setText(getString(R.string.header_4));

        mTotalMilk.setText("0");
        mTotalAnimals.setText("0");
        mAvgMilk.setText("0.00");

        mSpnReportType = rootView.findViewById(R.id.milk_summary_animal_type);
        mSummarytypelayout = rootView.findViewById(R.id.summarytypelayout);
        // Loads the Cows/Buffaloes/Total list and resets the selection. The header views must
        // already be found, because setReportType writes to them.
        setReportType(context, "TYPE");

        mProgress = ShowProgress.getInstance();

        mFromDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog opens on today's date unless the field holds text that parses as
                // dd-MM-yyyy; a parse failure keeps today's date.
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mFromDate.getText())) {
                    SimpleDateFormat sdf;
                    Date date;
                    try {
                        sdf = new SimpleDateFormat("dd-MM-yyyy");
                        date = sdf.parse(mFromDate.getText().toString());
                        mCalendar.setTime(date);
                    }
                    catch (ParseException pe) {
                        // do nothing
                    }
                }
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int month = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);
                // The month is zero-based both in Calendar and in the dialog callback.
                mDatePickerDial = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                            {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, monthOfYear, dayOfMonth);
                                // Shown with the month shifted back to 1-based and no zero
                                // padding, e.g. day 5 and month index 2 give 5-3 before the year.
                                // dd-MM-yyyy still parses this, because dash-separated numeric
                                // fields accept fewer digits when parsing.
                                mFromDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        },
                        year, month, day);
                mDatePickerDial.show();
            }
        });

        mToDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same flow as the From field handler, applied to the To field.
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mToDate.getText())) {
                    SimpleDateFormat sdf;
                    Date date;
                    try {
                        sdf = new SimpleDateFormat("dd-MM-yyyy");
                        date = sdf.parse(mToDate.getText().toString());
                        mCalendar.setTime(date);
                    }
                    catch (ParseException pe) {
                        // do nothing
                    }
                }
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int month = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);
                mDatePickerDial = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                            {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, monthOfYear, dayOfMonth);
                                mToDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        },
                        year, month, day);
                mDatePickerDial.show();
            }
        });

        // Checking quick summary disables and empties both date fields, so Retrieve sends empty
        // dates. Unchecking re-enables the fields but leaves them empty.
        mChkQuickSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    mFromDate.setEnabled(false);
                    mFromDate.setText("");
                    mToDate.setEnabled(false);
                    mToDate.setText("");
                }
                else {
                    mFromDate.setEnabled(true);
                    mToDate.setEnabled(true);
                }
            }
        });

        mRetrieve = rootView.findViewById(R.id.button_milk_prod_retrieve_data);
        mRetrieve.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String appendQry;
                // A value must have been picked from the list; typed text alone leaves
                // mSelectedValue empty.
                if (mSelectedValue.isEmpty()) {
                    Toast.makeText(context, "Please select a valid value from the drop down", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!mChkQuickSummary.isChecked()) {
                    // Without quick summary, both dates are required.
                    if (TextUtils.isEmpty(mFromDate.getText()) || TextUtils.isEmpty(mToDate.getText())) {
                        Toast.makeText(context, "Both From Date and To Date are required", Toast.LENGTH_LONG).show();
                        return;
                    }

                    SimpleDateFormat sdf;
                    Date fromDate, toDate;
                    try {
                        sdf = new SimpleDateFormat("dd-MM-yyyy");
                        fromDate = sdf.parse(mFromDate.getText().toString());
                        toDate = sdf.parse(mToDate.getText().toString());
                        Calendar c = Calendar.getInstance();
                        c.setTime(fromDate);
                        // Equal dates pass; only a From date later than the To date is rejected.
                        if (fromDate.after(toDate)) {
                            Toast.makeText(context, "From Date should be before To Date", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else {
                            // Whole days between the two parsed midnights, with integer division
                            // truncating any remainder. A To date 31 days after From gives 31 and
                            // passes; 32 days gives 32 and is rejected.
                            int diffInDays = (int) ((toDate.getTime() - fromDate.getTime())/(1000 * 60 * 60 * 24));
                            if (diffInDays > 31) {
                                Toast.makeText(context, "Date range cannot be more than 31 days",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    catch (ParseException pe) {
                        // do nothing
                    }

                    // The field text is sent as displayed, in the picker's unpadded day-month-year
                    // form.
                    mToDt = mToDate.getText().toString();
                    mFromDt = mFromDate.getText().toString();
                }
                else { // quick summary
                    // A quick summary sends both dates as empty strings.
                    mFromDt = "";
                    mToDt = "";
                }
                try {
                    // Query appended to the configured URL. Each value is encoded as UTF-8, and
                    // the dates go in the expensefrom and expenseto parameters.
                    appendQry =  String.format("farmid=%s", URLEncoder.encode(mFarmId,"UTF-8"));
                    appendQry += String.format("&expensefrom=%s", URLEncoder.encode(mFromDt,"UTF-8"));
                    appendQry += String.format("&expenseto=%s", URLEncoder.encode(mToDt,"UTF-8"));
                    appendQry += String.format("&reporttype=%s", URLEncoder.encode(mSpnReportType.getText().toString(),"UTF-8"));
                    // Only the Animal radio adds animal_id, taken from mSelectedValue; the other
                    // two choices send just their source type.
                    if (mrbAnimal.isChecked()) { // Animal
                        appendQry += String.format("&sourcetype=%s", URLEncoder.encode ("Animal","UTF-8"));
                        appendQry += String.format("&animal_id=%s", URLEncoder.encode (mSelectedValue,"UTF-8"));
                    }
                    else if (mrbInd.isChecked()) { // Individual Animal
                        appendQry += String.format("&sourcetype=%s", URLEncoder.encode ("Individual","UTF-8"));
                    }
                    else { // Daily
                        appendQry += String.format("&sourcetype=%s", URLEncoder.encode ("Daily","UTF-8"));
                    }
                }
                catch (Exception e)
                {
                    // Any exception while encoding abandons the request without a message.
                    return;
                }
                invokeMilkSummaryWS(appendQry);
            }
        });

        mParentLinearLayout = rootView.findViewById(R.id.parent_milk_prod_summary_linear_layout);

        mSpnReportType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View arg1, int pos, long id) {
                // Column 3 holds the value used for the query: the label itself for summary types,
                // and the id as text for animals.
                AutoCompleteItem searchItem = (AutoCompleteItem)av.getItemAtPosition(pos);
                String value = searchItem.getColumn3();

                // Empty values and re-picks of the current value are ignored. A new value replaces
                // the selection and clears the grid and totals.
                if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase(mInitialVal)) {
                    mSelectedValue = value;
                    mInitialVal = value;
                    resetgrid();
                }
            }
        });

        mRgSelectType = rootView.findViewById(R.id.radiogroup_type);
        mRgSelectType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Branches on the button's position in the group, not on its id. The third child
                // loads the animal list and any other child loads summary types; both paths clear
                // the selection and the grid.
                View radioBtn = mRgSelectType.findViewById(checkedId);
                if (mRgSelectType.indexOfChild(radioBtn) == 2) {
                    setReportType(context, "ANIMAL");
                    mSummarytypelayout.setHint(getString(R.string.name));
                    resetgrid();
                }
                else {
                    setReportType(context, "TYPE");
                    mSummarytypelayout.setHint(getString(R.string.summarytype));
                    resetgrid();
                }
            }
        });
        return rootView;
    }

    /**
     * Sends a GET to the configured URL plus the query string. The callback can run after the
     * fragment is detached, so it hides progress first and then checks isAdded before using
     * resources or views.
     */
    private void invokeMilkSummaryWS(String appendQry) {
        String getMilkSummary = getString(R.string.farm_milkprodsummary_url);
        // The Activity is captured now for the toasts shown later in the callback.
        final Activity activity = getActivity();

        mProgress.showProgress(getContext(),"Retrieving...");
        WebGet milkSummaryGet = new WebGet(getContext(), getMilkSummary + appendQry,
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String responseData) {
                        try {
                            mProgress.hideProgress();
                            if (!isAdded()) return;
                            JSONObject jObj = new JSONObject (responseData);
                            // A true status passes the string form of the farmexpenses field to
                            // fillRows. Otherwise the grid and totals are cleared and a no-records
                            // toast is shown.
                            if (jObj.getBoolean("status")) {
                                // Success
                                String result = jObj.getString("farmexpenses");
                                fillRows(result);
                            }
                            else { // No records found
                                // Clear the display table
                                fillRows("");
                                Toast.makeText(activity.getApplicationContext(),
                                        getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Reached when the response is not valid JSON or a required field is
                            // missing; the parser's message is appended to the error text.
                            mProgress.hideProgress();
                            Toast.makeText(activity.getApplicationContext(),
                                    getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        mProgress.hideProgress();
                        if (!isAdded()) return;
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                    }
                });
        milkSummaryGet.execute ();
    }

    /**
     * Rebuilds the drop-down list and headings for a mode, always clearing the selection and the
     * typed text first so no stale value survives a mode change. "TYPE" gives three fixed entries
     * with the label in all three columns; any other name lists animals from DummyContent.ITEMS.
     */
    private void setReportType(Context context, String tableName)
    {
        mSelectedValue = "";
        mInitialVal = "";
        mSpnReportType.setText("");
        ArrayList<AutoCompleteItem> items = new ArrayList<>();
        if (tableName.equalsIgnoreCase("TYPE")) {
            String[] siArray = {"Cows", "Buffaloes", "Total"};
            for (int i = 0; i < siArray.length; i++) {
                AutoCompleteItem item = new AutoCompleteItem(siArray[i], siArray[i], siArray[i]);
                items.add(item);
            }
            mHeader1.setText(getString(R.string.header_3));
            mHeader2.setText(getString(R.string.no_of_animals));
            mHeader3.setText(getString(R.string.header_4));
        }
        else {
            mHeader1.setText(getString(R.string.morning_milk_qty));
            mHeader2.setText(getString(R.string.eve_milk_qty));
            mHeader3.setText(getString(R.string.total_milk_qty));
            // Get data from the global member
            int itemCount = DummyContent.ITEMS.size();
            String animal_tagname, animal_id;
            for (int i = 0; i < itemCount; i++) {
                // Keeps only animals that are not marked deleted, are female and are adult, each
                // compared case-insensitively. Each kept animal gets its tag name in the first two
                // columns and its id as text in the third.
                if (!DummyContent.ITEMS.get(i).animal_deleted.equalsIgnoreCase("Y") &&
                        DummyContent.ITEMS.get(i).animal_sex.equalsIgnoreCase("Female") &&
                        DummyContent.ITEMS.get(i).animal_category.equalsIgnoreCase("Adult")) {
                    {
                        animal_tagname = DummyContent.ITEMS.get(i).animal_tag_name;
                        animal_id = Integer.toString(DummyContent.ITEMS.get(i).animal_id);

                        AutoCompleteItem item = new AutoCompleteItem(animal_tagname, animal_tagname, animal_id);
                        items.add(item);
                    }
                }
            }
        }
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(getContext(), R.layout.multicolumn_autocomplete_row, items);

        // Suggestions appear after one typed character.
        mSpnReportType.setThreshold(1);
        mSpnReportType.setAdapter(adapter);
    }

    /**
     * Empties the row container and returns the totals to their zero display, so results from a
     * previous selection are not shown.
     */
    private void resetgrid()
    {
        mParentLinearLayout.removeAllViews();
        mTotalMilk.setText("0");
        mTotalAnimals.setText("0");
        mAvgMilk.setText("0.00");
    }

    /**
     * Expects a JSON array of inner arrays with four values each: date, total, animals and average
     * per animal. Every inner array except the last becomes a grid row, and the last fills the
     * totals from its values 1 to 3. For example, three entries give two rows plus totals. An
     * empty string only clears the grid.
     */
    private void fillRows(String jsonArrData)
    {
        final Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clear out the grid and set the totals as 0
        mTotalMilk.setText("0");
        mTotalAnimals.setText("0");
        mAvgMilk.setText("0.00");
        mParentLinearLayout.removeAllViews();

        try {
            if (!TextUtils.isEmpty(jsonArrData)) {
                JSONArray jsonArray = new JSONArray(jsonArrData);
                // Index of one past the final entry; the entry at last-1 is the totals line.
                int last = jsonArray.length();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonArrLevelArray = jsonArray.getJSONArray(i);
                    if (i == last-1) {
                        mTotalMilk.setText(jsonArrLevelArray.getString(1));
                        mTotalAnimals.setText(jsonArrLevelArray.getString(2));
                        mAvgMilk.setText(jsonArrLevelArray.getString(3));
                    }
                    else {
                        View childView = inflater.inflate(R.layout.milk_prod_summary_field, null);
                        // Added at index i, so getChildAt(i) right after this returns the new row,
                        // and rows keep the array order.
                        mParentLinearLayout.addView(childView, i);
                        ((TextView) mParentLinearLayout.getChildAt(i).findViewById(R.id.milk_prod_date)).setText(jsonArrLevelArray.getString(0));
                        ((TextView) mParentLinearLayout.getChildAt(i).findViewById(R.id.milk_prod_total)).setText(jsonArrLevelArray.getString(1));
                        ((TextView) mParentLinearLayout.getChildAt(i).findViewById(R.id.milk_prod_animals)).setText(jsonArrLevelArray.getString(2));
                        ((TextView) mParentLinearLayout.getChildAt(i).findViewById(R.id.milk_prod_average_per_animal)).setText(jsonArrLevelArray.getString(3));
                    }
                }
            }
        } catch (JSONException je) {
            // Parse errors show a toast, and any rows added before the error stay in the grid.
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error) + je.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
