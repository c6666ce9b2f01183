/*
 * Builds the screen where a user records heat, AI readiness, AI service and dry-off details for
 * one animal, and fetches that animal's AI history from a web service on request. onCreate reads
 * the farm id, the animal (looked up in BreedList.ITEM_MAP) and the farm's bull list from the
 * arguments. onCreateView then inflates the layout, fills and locks fields from the animal's
 * stored values, and wires the date, time and toggle listeners. Clicking the AI history end icon
 * runs getaihistory, which builds a query, shows progress and calls invokeWS; its success callback
 * passes the JSON list to UpdateFields, which fills the history text. Several views are held in
 * static fields, so each new view creation replaces the ones that other code sees.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* A fragment for updating the heat and AI status of a single animal.
*/
public class UpdateAIStatusFragment extends Fragment {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Argument key for the farm id that is sent with the AI history request.
     */
    public static final String ARG_FARM_ID = "farm_id";

    /**
     * The animal this fragment is presenting.
     */
    private BreedList.BreedItem mItem;
    private String mFarmId;
    TextView mServiceDate;
    private TextView mDryOffDate;
    TextView mHeatDate;
    TextView mHeatTime;
    AutoCompleteTextView mBullIds;
    /**
     * These views are static, so they belong to the class rather than to an instance: each
     * onCreateView overwrites them with views from the layout it just inflated.
     */
    public static CheckBox mInHeat;
    public static LinearLayout mHeatInfo;
    public static LinearLayout mAIinHeat;
    public static LinearLayout mAIInfo;
    public static RadioGroup mAIReady;
    public static RadioButton mReadyforAI;
    public static RadioButton mNotReadyforAI;
    public static LinearLayout mllDryOff;
    private SwitchCompat mDryOffButton;
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;
    /**
     * Set when the history icon is clicked and cleared once a response is handled; UpdateFields
     * writes the history text only while this flag is still set.
     */
    private boolean mAIHistoryClicked;
    /**
     * Tracks whether the history panel is currently shown, so that clicks after the first load can
     * toggle it.
     */
    private boolean mAIHistoryExpanded;
    TextView mAIHist;
    private TextInputLayout mDryOffDateLayout;
    private TextInputLayout mPrevTextInputLayout;
    public static LinearLayout mAISuitable;
    /**
     * Suggested dry-off date in dd-MM-yyyy form, or empty when no service date is stored or it
     * fails to parse; it is copied into the dry-off field when the switch is turned on.
     */
    String mStrDryOff;
    /**
     * Stays 0 until a history response has been written to the screen, then becomes 1; while it is
     * 0, every icon click sends a new request.
     */
    private int mAIHistory;

    /**
     * Bull ids offered as suggestions in the bull id field.
     */
    String[] mBullsList;
    private ShowProgress mProgress;

    TextInputLayout mAIHistoryLayout;

    /**
    * Mandatory empty constructor for the fragment manager to instantiate the
    * fragment (e.g. upon screen orientation changes).
    */
    public UpdateAIStatusFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read only when an item id was supplied. The bull list is split on commas
        // with surrounding whitespace dropped, so "B1 , B2" gives the two entries B1 and B2.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
            mItem = BreedList.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
            mBullsList = getArguments().getString("farmbullsdata").split("\\s*,\\s*");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final Context context = getContext();

        // Shared progress indicator; getaihistory shows it and whichever invokeWS callback runs
        // hides it.
        mProgress = ShowProgress.getInstance();

        // Reset on every view creation, so the history starts collapsed and not yet loaded.
        mAIHistory = 0;
        mAIHistoryClicked =false;
        mAIHistoryExpanded = false;

        // Inflate the layout.
        View rootView = inflater.inflate(R.layout.content_update_aistatus, container, false);
        mHeatInfo = rootView.findViewById(R.id.ll_heat_info);
        mAIinHeat = rootView.findViewById(R.id.ll_ai_in_heat);
        mAIInfo = rootView.findViewById(R.id.ll_ai_info);
        mInHeat = rootView.findViewById(R.id.chk_heat_info);

        mReadyforAI = rootView.findViewById(R.id.rbreadyforai);
        mNotReadyforAI = rootView.findViewById(R.id.rbnotreadyforai);

        mAIReady =  rootView.findViewById(R.id.rdcheckai);
        mAISuitable = rootView.findViewById(R.id.ll_ai_suitable);
        mllDryOff = rootView.findViewById(R.id.ll_dry_off_ai);

        mAIHistoryLayout = rootView.findViewById(R.id.txt_ai_history_layout);
        mAIHist = rootView.findViewById(R.id.aihistory);

        mPrevTextInputLayout = rootView.findViewById(R.id.lt_prev_comments);

        final TextInputLayout txtaihistory = rootView.findViewById(R.id.txt_ai_history);
        txtaihistory.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mAIHistoryClicked = true;

                // First click loads the history; later clicks only toggle it
                if(mAIHistory == 0) {
                    // The panel is shown before the response arrives. If the request fails,
                    // mAIHistory stays 0, so the next click sends the request again instead of
                    // toggling.
                    getaihistory();
                    mAIHistoryExpanded = true;
                    mAIHist.setVisibility(View.VISIBLE);
                    mAIHistoryLayout.setVisibility(View.VISIBLE);
                    txtaihistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                }
                else {

                    if(mAIHistoryExpanded) {
                        txtaihistory.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                        mAIHistoryExpanded = false;
                        mAIHist.setVisibility(View.GONE);
                        mAIHistoryLayout.setVisibility(View.GONE);
                    } else {
                        mAIHistoryExpanded = true;
                        txtaihistory.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                        mAIHist.setVisibility(View.VISIBLE);
                        mAIHistoryLayout.setVisibility(View.VISIBLE);
                    }

                    mAIHistoryClicked = false;
                }
            }
        });

        mServiceDate = rootView.findViewById(R.id.edit_service_date);
        mHeatDate = rootView.findViewById(R.id.edit_heat_date);
        mHeatTime = rootView.findViewById(R.id.edit_heat_time);

        mBullIds = rootView.findViewById(R.id.edit_bull_id);

        mDryOffButton = rootView.findViewById(R.id.swt_dry_off_ai);
        // The switch starts off. The date field and its layout are INVISIBLE rather than GONE, so
        // they keep their space until the switch is turned on.
        mDryOffButton.setChecked(false);
        mDryOffDate = rootView.findViewById(R.id.dry_off_date_ai);
        mDryOffDateLayout = rootView.findViewById(R.id.dry_off_date_ai_layout);
        mDryOffDate.setVisibility(View.INVISIBLE);
        mDryOffDateLayout.setVisibility(View.INVISIBLE);

        ArrayAdapter<String> arrayAdapterBull = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item,mBullsList);
        // A threshold of 1 makes bull suggestions appear after a single typed character.
        mBullIds.setThreshold(1);
        mBullIds.setAdapter(arrayAdapterBull);
        mBullIds.setVisibility(View.VISIBLE);

        mServiceDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCalendar = Calendar.getInstance();
                // The picker opens on the field's current date when it parses as dd-MM-yyyy, and
                // otherwise on today.
                if (!TextUtils.isEmpty(mServiceDate.getText())) {
                    try {
                        Date dt = new SimpleDateFormat("dd-MM-yyyy").parse(mServiceDate.getText().toString());
                        mCalendar.setTime(dt);
                    } catch (ParseException e) {

                    }
                }
                int Day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int Month = mCalendar.get(Calendar.MONTH);
                int Year = mCalendar.get(Calendar.YEAR);
                mDatePickerDial = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int year, int month, int day) {

                                Calendar user_dt = Calendar.getInstance();
                                user_dt.set(year,month,day);

                                // The picked service date is accepted only if it is not earlier
                                // than the heat date. The same day passes, because user_dt keeps
                                // the current time of day while the parsed heat date sits at
                                // midnight. A day before the heat date shows a message and clears
                                // the field. An empty or unparsable heat date makes the parse
                                // throw, so the picked date is dropped and the field is left
                                // unchanged.
                                try {
                                    Date dtheat = new SimpleDateFormat("dd-MM-yyyy").parse(mHeatDate.getText().toString());
                                    Calendar dt_heat = Calendar.getInstance();
                                    dt_heat.setTime(dtheat);

                                    if(dt_heat.after(user_dt)) {
                                        Toast.makeText(context, "AI Service Date should be after Heat Date", Toast.LENGTH_SHORT).show();
                                        mServiceDate.setText("");
                                    } else {
                                        // DatePicker months are 0-based, hence month + 1. Parts
                                        // are not zero-padded, so day 5 of month index 2 is
                                        // written as 5-3-yyyy, a form that the dd-MM-yyyy parser
                                        // still reads back.
                                        mServiceDate.setText(day + "-" + (month + 1) + "-" + year);
                                    }

                                } catch (ParseException e) {
                                }

                            }
                        }, Year, Month, Day);
                mDatePickerDial.show();
            }
        });

        // Age of the animal in days
        int ageInDays = 0;
        if(mItem != null) {

            try {
                Date dob = new SimpleDateFormat("dd-MM-yyyy").parse(mItem.animal_dob);
                Date presentDate = new Date();
                long diff = presentDate.getTime() - dob.getTime();
                // The millisecond difference is divided by 86,400,000, the number of milliseconds
                // in a day, and the fraction is truncated; 51,840,000,000 ms gives 600. If the
                // birth date fails to parse, the age stays 0.
                ageInDays = (int)(diff / (1000 * 60 * 60 * 24)) ;
            } catch (ParseException e) {
            }

            TextInputEditText mEditPrevRemarks = rootView.findViewById(R.id.edit_previous_remarks);
            // Stored remarks and AI straw history appear only when they are non-empty.
            if (!TextUtils.isEmpty(mItem.remarks)) {
                mPrevTextInputLayout.setVisibility(View.VISIBLE);
                mEditPrevRemarks.setText(mItem.remarks);
            }
            if (!TextUtils.isEmpty(mItem.animal_ai_bull_id_history)) {
                TextInputLayout mStHistory = rootView.findViewById(R.id.straw_history);
                mStHistory.setVisibility(View.VISIBLE);
                TextInputEditText mEditStHistory = rootView.findViewById(R.id.txt_straw_history);
                mEditStHistory.setVisibility(View.VISIBLE);
                mEditStHistory.setText(mItem.animal_ai_bull_id_history);
            }
            // With no recorded heat, the heat info, AI info, remarks and AI suitability rows are
            // all hidden, leaving the in-heat checkbox as the way in.
            if(TextUtils.isEmpty(mItem.animal_heat_datetime)) {
                mHeatInfo.setVisibility(View.GONE);
                mAIInfo.setVisibility(View.GONE);
                TextInputLayout txtLyRemarks = rootView.findViewById(R.id.txt_lt_remarks);
                txtLyRemarks.setVisibility(View.GONE);
                mAISuitable.setVisibility(View.GONE);
            } else {

                // The stored heat value must contain a space: the text before the first space goes
                // to the date field and the rest goes to the time field. Without a space, indexOf
                // returns -1 and substring throws.
                mHeatDate.setText(mItem.animal_heat_datetime.substring(0,mItem.animal_heat_datetime.indexOf(' ')));
                mHeatTime.setText(mItem.animal_heat_datetime.substring(mItem.animal_heat_datetime.indexOf(' ')+1));
                // A recorded heat is locked: the checkbox is ticked, and the checkbox, date and
                // time are all disabled.
                mInHeat.setChecked(true);
                mInHeat.setEnabled(false);
                mHeatDate.setEnabled(false);
                mHeatTime.setEnabled(false);
                // When readiness for AI is stored, the radio group is fixed on Ready and disabled.
                // The next AI number is shown as the stored count plus one, so "2" displays 3; a
                // non-numeric count makes parseInt throw.
                if(TextUtils.isEmpty(mItem.animal_ready_for_ai)) {
                    mAIInfo.setVisibility(View.GONE);
                } else {
                    mAIReady.setEnabled(false);
                    mReadyforAI.setChecked(true);
                    mReadyforAI.setEnabled(false);
                    mNotReadyforAI.setEnabled(false);
                    mAIInfo.setVisibility(View.VISIBLE);
                    mAISuitable.setVisibility(View.GONE);
                    int aiNum = Integer.parseInt(mItem.animal_ai_num) +1;
                    TextView aiNumtext = rootView.findViewById(R.id.ai_number);
                    aiNumtext.setText(Integer.toString(aiNum));
                }

                // The service date defaults to the recorded heat date, which the service date
                // check then compares against.
                mServiceDate.setText(mHeatDate.getText());

            }

        }


        mHeatDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mHeatDate.getText())) {
                    try {
                        Date dt = new SimpleDateFormat("dd-MM-yyyy").parse(mHeatDate.getText().toString());
                        mCalendar.setTime(dt);
                    } catch (ParseException e) {

                    }
                }
                int Day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int Month = mCalendar.get(Calendar.MONTH);
                int Year = mCalendar.get(Calendar.YEAR);
                mDatePickerDial = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int year, int month, int day) {

                                Calendar user_dt = Calendar.getInstance();
                                user_dt.set(year,month,day);

                                // The heat date is written without comparing it to any other
                                // field, using the same unpadded day-month-year form as the
                                // service date.
                                mHeatDate.setText(day + "-" + (month + 1) + "-" + year);

                            }
                        }, Year, Month, Day);
                mDatePickerDial.show();
            }
        });

        mHeatTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mHeatTime.getText())) {
                    try {
                        Date dt = new SimpleDateFormat("hh:mm").parse(mHeatTime.getText().toString());
                        mCalendar.setTime(dt);
                    } catch (ParseException e) {

                    }
                }
                // The picker opens at the field's time when it parses, otherwise at the current
                // time. The final false argument asks for a 12-hour display.
                int Hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                int Minute = mCalendar.get(Calendar.MINUTE);
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Hour and minute are not zero-padded, so 9:05 is written as "9:5".
                        mHeatTime.setText(hourOfDay + ":" + minute);
                    }
                }, Hour, Minute, false);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });

        mInHeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                // Ticking the box shows the heat info and the remarks field; unticking hides both.
                if(cb.isChecked()) {
                    mHeatInfo.setVisibility(View.VISIBLE);
                    TextInputLayout txtLyRemarks = rootView.findViewById(R.id.txt_lt_remarks);
                    txtLyRemarks.setVisibility(View.VISIBLE);
                } else {
                    mHeatInfo.setVisibility(View.GONE);
                    TextInputLayout txtLyRemarks = rootView.findViewById(R.id.txt_lt_remarks);
                    txtLyRemarks.setVisibility(View.GONE);
                }
            }
        });

        // The dry-off row is shown only for a milking animal older than 600 days. An age left at 0
        // by a failed birth-date parse hides it.
        if(mItem != null && mItem.animal_milk_status.equalsIgnoreCase("Milking") && ageInDays > 600) {
            mllDryOff.setVisibility(View.VISIBLE);
        } else {
            mllDryOff.setVisibility(View.GONE);
        }

        // Suggested dry-off date counted from the last AI service date
        mStrDryOff = "";
        if(mItem != null && !TextUtils.isEmpty(mItem.animal_ai_service_date)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            try {
                    Date serviceDate = sdf.parse(mItem.animal_ai_service_date);
                    Calendar c = Calendar.getInstance();
                    c.setTime(serviceDate);

                    // A cow gets 222 days added to its last service date and any other type gets
                    // 250. Calendar.add rolls over month and year ends, and the result is
                    // formatted as dd-MM-yyyy.
                    if(mItem.animal_type.equalsIgnoreCase("Cow")) {
                        c.add(Calendar.DAY_OF_MONTH, 222);
                        mStrDryOff = sdf.format(c.getTime());
                    } else {
                        c.add(Calendar.DAY_OF_MONTH, 250);
                        mStrDryOff = sdf.format(c.getTime());
                    }

            } catch (ParseException e) {
            }
        }


        mDryOffDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCalendar = Calendar.getInstance();
                if(!TextUtils.isEmpty(mDryOffDate.getText())) {
                    try {
                        Date dt = new SimpleDateFormat("dd-MM-yyyy").parse(mDryOffDate.getText().toString());
                        mCalendar.setTime(dt);
                    } catch (ParseException e) {

                    }
                }
                int Day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int Month = mCalendar.get(Calendar.MONTH);
                int Year = mCalendar.get(Calendar.YEAR);
                mDatePickerDial = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                                mDryOffDate.setText(day + "-" + (month + 1) + "-" + year);
                                // Choosing a date clears any error shown on the dry-off field.
                                mDryOffDate.setError(null);
                            }
                        }, Year, Month, Day);
                mDatePickerDial.show();
            }
        });

        mDryOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on fills in the suggested date, which may be empty; turning
                // it off clears the text and hides the field again.
                if(isChecked) {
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


        // This runs after the earlier visibility choices, so for a Fresh animal it overrides them.
        // For example, the dry-off row is hidden even for a milking animal older than 600 days,
        // and the service info, bull id and remarks fields are hidden too.
        if(mItem != null && mItem.animal_cycle_status.equalsIgnoreCase("Fresh")){
            mInHeat.setEnabled(false);
            mAIinHeat.setVisibility(View.GONE);
            mAIInfo.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mItem.animal_ai_bull_id_history)) {
                TextInputLayout mStHistory = rootView.findViewById(R.id.straw_history);
                mStHistory.setVisibility(View.VISIBLE);
                TextInputEditText mEditStHistory = rootView.findViewById(R.id.txt_straw_history);
                mEditStHistory.setText(mItem.animal_ai_bull_id_history);
            }
            LinearLayout edServiceinfo = rootView.findViewById(R.id.ll_service_info);
            edServiceinfo.setVisibility(View.GONE);

            TextInputLayout mEditStbull = rootView.findViewById(R.id.txt_layout_bullid);
            mEditStbull.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(mItem.remarks)) {
                TextInputLayout mPrevComments = rootView.findViewById(R.id.lt_prev_comments);
                mPrevComments.setVisibility(View.VISIBLE);
            }
            TextInputLayout txtLyRemarks = rootView.findViewById(R.id.txt_lt_remarks);
            txtLyRemarks.setVisibility(View.GONE);
            mllDryOff.setVisibility(View.GONE);
        }

        // The override AI check row is hidden in every case.
        LinearLayout mOverrideAI = rootView.findViewById(R.id.ll_override_ai_check);
        mOverrideAI.setVisibility(View.GONE);


        return rootView;
    }

    /**
     * Builds a URL-encoded query from the animal id, farm id and lactation number, then shows
     * progress and sends the request. An exception while encoding only shows a message; the
     * request is still sent with whatever parameters were built before it.
     */
    public void getaihistory() {

        String strParams = "";

        try {
            strParams = String.format("farm_animal_id=%s",URLEncoder.encode(Integer.toString(mItem.animal_id), "UTF-8"));
            strParams += (String.format("&farm_id=%s",URLEncoder.encode(mFarmId, "UTF-8")));
            strParams += (String.format("&animal_lact_num=%s",URLEncoder.encode(mItem.animal_lact_num, "UTF-8")));
        } catch (Exception e) {

            Toast.makeText(UpdateAIStatusFragment.this.getActivity().getApplicationContext(), UpdateAIStatusFragment.this.getResources().getString(R.string.error) + e.getMessage(),Toast.LENGTH_LONG).show();
        }

        mProgress.showProgress(getContext(), "Retrieving...");
        invokeWS(strParams);
    }

    public void invokeWS(String params){

        final Activity activity = UpdateAIStatusFragment.this.getActivity();

        // The parameters are appended directly to the URL taken from the string resource.
        String strURL = getString(R.string.animal_ai_history_url);
        new WebGet(activity.getApplicationContext(), strURL+params, new WebGet.OnTaskDoneListener() {

            @Override
            public void onError(String result) {
                mProgress.hideProgress();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTaskDone(String result) {

                try {
                    UpdateAIStatusFragment.this.mProgress.hideProgress();
                    // The response must be a JSON object with a boolean "status". When it is true,
                    // the "aihistorylist" string goes to UpdateFields; when it is false, a
                    // no-records message appears. Malformed JSON or a missing key shows a server
                    // error message instead.
                    JSONObject jObject = new JSONObject(result);
                    boolean status = jObject.getBoolean("status");
                    if(status) {
                        String strdata = jObject.getString("aihistorylist");
                        UpdateFields(strdata);
                    }
                    else{
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.no_records_found),Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.server_error),Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    /**
     * Expects a JSON array of arrays and takes the first element of each inner array. The items
     * are joined with a dashed line between them, so three entries A, B and C give A, line, B,
     * line, C, with no separator after the last one.
     */
    private void UpdateFields(String aihistoryJson) {
        try {
            String historyItems = "";
            if (!TextUtils.isEmpty(aihistoryJson)) {

                JSONArray aiobj = new JSONArray(aihistoryJson);

                int iCount = aiobj.length();
                for(int i=0; i<iCount; i++){
                    JSONArray histChange = aiobj.getJSONArray(i);
                    if(i == iCount - 1) {
                        historyItems += histChange.getString(0);
                    } else {
                        historyItems += histChange.getString(0) + "\n" + "-----------------------------" + "\n";
                    }
                }
            }
            // An empty or missing list is shown as "No details found".
            if (TextUtils.isEmpty(historyItems)) {
                historyItems = "No details found";
            }

            // The text is written only while a click is pending. Setting mAIHistory to 1 here
            // makes later icon clicks toggle the panel instead of requesting the history again.
            if(mAIHistoryClicked) {
                mAIHistory = 1;
                mAIHist.setText(historyItems);
            }

            mAIHistoryClicked = false;


        } catch (JSONException e) {
            Toast.makeText(UpdateAIStatusFragment.this.getActivity().getApplicationContext(),
                    getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the first adapter item whose text contains the given text and leaves the selection
     * unchanged when none does. An empty string matches the first item, because every string
     * contains it.
     */
    public void setSpinText(Spinner spin , String text)
    {
        for(int i=0 ;i < spin.getAdapter().getCount(); i++)
        {
            if(spin.getAdapter().getItem(i).toString().contains(text))
            {
                spin.setSelection(i);
                return;
            }
        }
    }
}
