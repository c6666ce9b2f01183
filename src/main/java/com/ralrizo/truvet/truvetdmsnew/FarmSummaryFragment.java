/*
 * Loads one of three farm summaries from a web service and draws each returned row as a label, a
 * count and a share of the grand total. mSummary drives every branch: the toolbar title, the
 * request URL, whether the breeding widgets are bound, and how the first milking row is styled.
 * onCreate reads the arguments and onCreateView starts the first request, whose callback feeds
 * fillRows and, for breeding, populateproblembreeders and DummyContent. On the breeding screen a
 * picked date goes through getPRSummaryData, invokePRSummaryWS and updateCRSummary to fill the
 * rate fields. mProgress is shown before each request and hidden in every callback path.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing a farm, breeding or milking summary for a farm.
 */
public class FarmSummaryFragment extends Fragment {
    /**
     * The fragment argument representing the summary type that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "summaryselected";
    /**
     * Argument key for the farm id, which is URL-encoded as the farmid parameter of both requests.
     */
    public static final String ARG_FARM_ID = "farm_id";
    /**
     * Compared case-insensitively with ANIMALSUMMARY, BREEDINGSUMMARY and MILKINGSUMMARY; set only
     * in onCreate when the ARG_ITEM_ID argument is present.
     */
    private String mSummary;
    private String mFarmId;
    /**
     * Receives the rows built by fillRows and is emptied at the start of each fill.
     */
    public LinearLayout mParentLinearLayout;
    TextView mTotal;
    /**
     * Breeding-only panel; it and the fields up to mProblemBreedersll are bound only in the
     * BREEDINGSUMMARY branch of onCreateView, so they stay null for other summaries.
     */
    public LinearLayout mPRSummaryLayout;
    TextView mSummaryHeader;
    TextView mTwentyOneDaysHdr;
    TextView mTwentyOneDaysCR;
    TextView mTwentyOneDaysPR;
    TextView mSixtyThreeDaysPR;
    TextView mNotConceived;
    TextView mAnalyzeSummary;
    /**
     * Holds the chosen date as day-month-year joined by dashes without zero padding; both parsers
     * use dd-MM-yyyy, which still reads single-digit day and month when parsing.
     */
    EditText mSummaryDate;
    DatePickerDialog mDatePickerDial;
    /**
     * Recreated on every click of the date field, so it only seeds the picker and carries no state
     * between clicks.
     */
    Calendar mCalendar;
    LinearLayout mProblemBreedersll;
    /**
     * Shared progress indicator: showProgress before each WebGet and hideProgress at the start of
     * each callback.
     */
    private ShowProgress mProgress;
    /**
     * Mandatory constructor for the fragment manager to recreate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FarmSummaryFragment() {
    }

    /**
     * Reads the summary kind and farm id and titles the toolbar, which lives in the host activity
     * and is found through it; if the activity has no such toolbar the title is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = ShowProgress.getInstance();
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load Summary
            mSummary = getArguments().getString(ARG_ITEM_ID);
            mFarmId = getArguments().getString(ARG_FARM_ID);

            Activity activity = getActivity();
            Toolbar subToolbar = activity.findViewById(R.id.farm_summary_toolbar);
            if (subToolbar != null) {
                // Any summary name other than the two checked here is titled as a milking summary.
                // The same fallback picks the milking URL in invokeFarmSummaryWS.
                String summaryTitle = mSummary.equalsIgnoreCase("ANIMALSUMMARY")?"Farm Summary":(mSummary.equalsIgnoreCase("BREEDINGSUMMARY")?"Breeding Summary":"Milking Summary");
                subToolbar.setTitle(summaryTitle);
            }
        }
    }

    /**
     * Binds the views, wires the breeding controls when needed, then fires the summary request, so
     * every new view creation triggers a fresh fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_farm_summary, container, false);
        mTotal = rootView.findViewById(R.id.summary_total_last);
        mParentLinearLayout = rootView.findViewById(R.id.parent_farm_summary_linear_layout);
        // Only the breeding summary gets the date field, the Analyze action and the
        // problem-breeder area.
        if(mSummary.equalsIgnoreCase("BREEDINGSUMMARY")){
            mPRSummaryLayout = rootView.findViewById(R.id.farm_cr_summary_linear_layout);
            mPRSummaryLayout.setVisibility(View.VISIBLE);
            mAnalyzeSummary = rootView.findViewById(R.id.analyze_cr_summary);
            mSummaryDate = rootView.findViewById(R.id.cr_summary_date);
            mTwentyOneDaysHdr = rootView.findViewById(R.id.twentyonedays_hdr);
            mTwentyOneDaysCR = rootView.findViewById(R.id.twentyonedays_cr);
            mTwentyOneDaysPR = rootView.findViewById(R.id.twentyonedays_pr);
            mSixtyThreeDaysPR = rootView.findViewById(R.id.sixtythreedays_pr);
            mNotConceived = rootView.findViewById(R.id.not_conceived);
            mSummaryHeader = rootView.findViewById(R.id.cr_summary_header);
            mProblemBreedersll = rootView.findViewById(R.id.problem_breeders_ll);

            // Underlines the whole Analyze text so it reads as a clickable action.
            SpannableString analyzedate = new SpannableString("Analyze");
            analyzedate.setSpan(new UnderlineSpan(), 0, analyzedate.length(), 0);
            mAnalyzeSummary.setText(analyzedate);


            // Opens a date picker seeded with the date already in the field, or with today when
            // the field is empty.
            mSummaryDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCalendar = Calendar.getInstance();
                    // A field value that fails to parse is ignored silently and the picker opens
                    // on today.
                    if (!TextUtils.isEmpty(mSummaryDate.getText())) {
                        SimpleDateFormat sim = new SimpleDateFormat("dd-MM-yyyy");
                        try {
                            Date date = sim.parse(mSummaryDate.getText().toString());
                            mCalendar.setTime(date);
                        } catch (ParseException e) {
                        }
                    }
                    int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                    int month = mCalendar.get(Calendar.MONTH);
                    int year = mCalendar.get(Calendar.YEAR);
                    mDatePickerDial = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar calTemp = Calendar.getInstance();
                            // calTemp keeps the current time of day, and calToday is taken just
                            // after it, so the same calendar day never counts as "before" and
                            // today is accepted; only later days are rejected.
                            calTemp.set(year, monthOfYear, dayOfMonth);
                            Calendar calToday = Calendar.getInstance();
                            if (calToday.before(calTemp)) {
                                Toast.makeText(getContext(), getResources().getString(R.string.date_future_error), Toast.LENGTH_SHORT).show();
                                // A future date clears the field, so Analyze then stops with "Date
                                // is required".
                                mSummaryDate.setText("");
                            } else {
                                // Adds one to the zero-based month for display; picking the third
                                // day of the first month gives "3-1-" followed by the year.
                                mSummaryDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                                mSummaryDate.setError(null);
                            }
                        }
                    }, year, month, day);
                    mDatePickerDial.show();
                }
            });

            mAnalyzeSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation and the request both happen in getPRSummaryData; nothing is sent
                    // if the date is empty or invalid.
                    getPRSummaryData();
                }
            });
        }
        // params is appended straight onto the URL string resource, so that resource supplies any
        // separator before farmid.
        String params = "";
        Activity activity = getActivity();
        try {
            params += String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
        } catch (Exception e) {
            // If encoding throws, a toast is shown and the request below still goes out with
            // whatever params holds at that point.
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        invokeFarmSummaryWS(params);

        return rootView;
    }

    /**
     * Uses the same three-way fallback as the toolbar title: anything other than ANIMALSUMMARY or
     * BREEDINGSUMMARY gets the milking URL.
     */
    private void invokeFarmSummaryWS(String params){
        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity activity = getActivity();
        String farmIdUrl = mSummary.equalsIgnoreCase("ANIMALSUMMARY") ? getString(R.string.farm_summary_url) : (mSummary.equalsIgnoreCase("BREEDINGSUMMARY") ? getString(R.string.farm_breedsummarynew_url) : getString(R.string.farm_milksummary_url));
        new WebGet(getContext(), farmIdUrl + params, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    // The indicator is hidden before the isAdded check so it is cleared even when
                    // the fragment has gone away.
                    mProgress.hideProgress();
                    // Resources and the activity's views are only usable while the fragment is
                    // attached, so a late reply is dropped.
                    if (!isAdded()) return;
                    JSONObject resObj = new JSONObject(result);
                    // getBoolean and getString throw JSONException when a key is missing; the
                    // catch below turns that into an error toast.
                    Boolean status = resObj.getBoolean("status");
                    if (status) {
                        // farmdata and total must be present for every summary kind;
                        // problembreeder and farmanimallist are read only for breeding.
                        fillRows(resObj.getString("farmdata"), resObj.getString("total"));
                        if(mSummary.equalsIgnoreCase("BREEDINGSUMMARY")){
                            if (!TextUtils.isEmpty(resObj.getString("problembreeder"))) {
                                populateproblembreeders(resObj.getString("problembreeder"));
                            }
                            // resetmaps runs before AddItems; navigatetoAnimalDetail later checks
                            // DummyContent.ITEMS before opening a breeder.
                            if (!TextUtils.isEmpty(resObj.getString("farmanimallist"))) {
                                DummyContent.resetmaps();
                                DummyContent.AddItems(resObj.getString("farmanimallist"));
                            }
                        }
                    }else{
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Repeats the hide because the exception may come before the first
                    // hideProgress has run.
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String result) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Clears the area, inserts a header block with a title and an inner list, then adds one
     * underlined, clickable entry per element; each element is an array whose first value is shown
     * and whose second is the id opened on click.
     */
    private void populateproblembreeders(String problembreeder) {
        Activity activity = getActivity();
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProblemBreedersll.removeAllViews();
        try {
            if (!TextUtils.isEmpty(problembreeder)) {
                JSONArray attribs = new JSONArray(problembreeder);
                View questionView = vi.inflate(R.layout.breeder_field, null);
                mProblemBreedersll.addView(questionView, 0);
                // Child 0 is the header block inserted on the line above.
                TextView problembreedertxt = mProblemBreedersll.getChildAt(0).findViewById(R.id.alert_text_info);
                LinearLayout alert_ll = mProblemBreedersll.getChildAt(0).findViewById(R.id.ll_alert_list);
                problembreedertxt.setText(getString(R.string.problem_breeders));
                int attribLen = attribs.length();
                int index = 0;
                for (int i = 0; i < attribLen; i++) {
                    JSONArray attrib = attribs.getJSONArray(i);
                    View problembreeder_item = vi.inflate(R.layout.alert_list_item, null);
                    SpannableString breederid = new SpannableString(attrib.getString(0));
                    breederid.setSpan(new UnderlineSpan(), 0, breederid.length(), 0);
                    // index moves in step with i, so entries are appended in server order.
                    alert_ll.addView(problembreeder_item, index);
                    TextView breederitem = alert_ll.getChildAt(index).findViewById(R.id.alert_list_item_text);
                    // Copied into a final local so each click listener keeps its own id.
                    final String itemid = attrib.getString(1);
                    breederitem.setText(breederid);
                    breederitem.setBackgroundColor(getResources().getColor(R.color.colorAppDarkest, null));
                    breederitem.setVisibility(View.VISIBLE);
                    breederitem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigatetoAnimalDetail(itemid);
                        }
                    });
                    // Stretches the title to the list's current height whenever the list reports
                    // the greater height.
                    if(problembreedertxt.getHeight() < alert_ll.getHeight()) {
                        problembreedertxt.setHeight(alert_ll.getHeight());
                    }
                    index++;
                }
            } else {
                Toast.makeText(getContext(), "No Problem Breeders Found", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method to fill values in summary results.
     * @param farmData - JSON of summary details.
     * @param grandtotal - Total count of the summary.
     */
    private void fillRows(String farmData, String grandtotal){
        Activity activity = getActivity();
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Emptied first so that a repeated load replaces rows rather than appending to them.
        mParentLinearLayout.removeAllViews();
        try{
            int index = 0;
            // With empty farmData no rows are built, but the total label is still set below.
            if (!TextUtils.isEmpty(farmData)) {
                // The total is parsed once and used as the denominator for every percentage.
                int total = Integer.parseInt(grandtotal);
                JSONArray attribs = new JSONArray(farmData);
                int attribLen = attribs.length();
                for(int i=0; i<attribLen; i++) {
                    JSONArray attrib = attribs.getJSONArray(i);
                    View questionView = vi.inflate(R.layout.summary_field, null);
                    // index counts child views, not data rows: for a milking summary with three
                    // rows the children are row 0, a blank spacer, row 1 and row 2 at positions 0
                    // to 3, so index runs one ahead of i after the first row.
                    mParentLinearLayout.addView(questionView, index);
                    TextView question = mParentLinearLayout.getChildAt(index).findViewById(R.id.summary_text);
                    question.setText(attrib.getString(0));
                    TextView answer = mParentLinearLayout.getChildAt(index).findViewById(R.id.summary_text_field);
                    answer.setText(attrib.getString(1));
                    TextView ansper = mParentLinearLayout.getChildAt(index).findViewById(R.id.summary_text_percent);
                    // The first milking row is drawn as a darker header with yellow text and no
                    // percentage, followed by a blank spacer view.
                    if(mSummary.equalsIgnoreCase("MILKINGSUMMARY") && i == 0){
                        question.setBackgroundResource(R.drawable.borderdarkest);
                        answer.setBackgroundResource(R.drawable.borderdarkest);
                        ansper.setBackgroundResource(R.drawable.borderdarkest);
                        question.setTextColor(Color.parseColor("#faff00"));
                        answer.setTextColor(Color.parseColor("#faff00"));
                        index++;
                        View blankView = vi.inflate(R.layout.summary_field_blank, null);
                        mParentLinearLayout.addView(blankView, index);
                    } else {
                        int fraction = Integer.parseInt(attrib.getString(1));
                        // Integer division truncates: a count of 7 with a total of 30 gives 700 /
                        // 30 = 23%, and a total of 0 gives 0% instead of dividing by zero.
                        int percentage =  total != 0?((fraction * 100)/total):0;
                        ansper.setText(Integer.toString(percentage) + "%");
                    }
                    index++;
                }
            }
            mTotal.setText(grandtotal);
        } catch (JSONException e) {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method to get details of PR summary.
     */
    private void getPRSummaryData() {
        String prSummarydate;
        String params = "";
        Activity activity = getActivity();
        prSummarydate = mSummaryDate.getText().toString();
        // An empty field stops here with a toast and sends nothing.
        if (TextUtils.isEmpty(prSummarydate)) {
            Toast.makeText(getContext(), "Date is required", Toast.LENGTH_SHORT).show();
            return;
        } else {
            SimpleDateFormat sim = new SimpleDateFormat("dd-MM-yyyy");
            // Non-lenient parsing rejects impossible days, such as a 31st in a 30-day month,
            // instead of rolling them into the next month.
            sim.setLenient(false);
            try {
                Date prSummaryDate = sim.parse(prSummarydate);
                Calendar calPrSummarydate = Calendar.getInstance();
                calPrSummarydate.setTime(prSummaryDate);
                // The header shows the entered date and the date 21 days later; adding days rolls
                // over month and year ends as Calendar arithmetic does.
                calPrSummarydate.add(Calendar.DAY_OF_MONTH, 21);
                SimpleDateFormat newdatasdf = new SimpleDateFormat("dd-MM-yyyy");
                // The end date is printed with zero padding, while the start date is shown exactly
                // as typed.
                String newcaldate = newdatasdf.format(calPrSummarydate.getTime());
                mSummaryHeader.setText(getString(R.string.pr_analisys_from) + mSummaryDate.getText().toString() + " " + getResources().getString(R.string.to) + " " + newcaldate);
            } catch (ParseException e) {
                Toast.makeText(getContext(), getResources().getString(R.string.date_format_error), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached only after a successful parse; the date is sent in the form the user entered,
        // not reformatted.
        try {
            params = String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
            params += String.format("&prsummarydate=%s", URLEncoder.encode(prSummarydate, "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        invokePRSummaryWS(params);
    }

    /**
     * Mirrors invokeFarmSummaryWS but against the PR summary URL, passing prsummarydata on to
     * updateCRSummary.
     */
    private void invokePRSummaryWS(String params){
        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity activity = getActivity();
        String prSummaryUrl = getString(R.string.farm_prsummary_url);
        new WebGet(getContext(), prSummaryUrl + params, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject resObj = new JSONObject(result);
                    Boolean status = resObj.getBoolean("status");
                    if (status) {
                        updateCRSummary(resObj.getString("prsummarydata"));

                    } else {
                        // On a false status the reply must carry a message key, which is shown
                        // as-is; without it the catch shows an error instead.
                        Toast.makeText(activity.getApplicationContext(), resObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String result) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Does nothing until DummyContent.ITEMS holds entries, which the breeding summary load
     * supplies; otherwise opens AnimalDetailActivity with the breeder id, an empty animalslist and
     * the BREEDSUMM filter.
     */
    private void navigatetoAnimalDetail(String itemid) {
        if (DummyContent.ITEMS == null || DummyContent.ITEMS.size() == 0) {
        } else {
            Activity activity = getActivity();
            Intent detailIntent = new Intent(activity.getApplicationContext(), AnimalDetailActivity.class);
            detailIntent.putExtra("item_id", itemid);
            detailIntent.putExtra("animalslist", "");
            detailIntent.putExtra("filterby", "BREEDSUMM");
            startActivity(detailIntent);
        }
    }

    /**
     * Reads a positional array: element 0 holds the count bred within 21 days, element 1 the
     * cyclic count, element 2 the conceived count and element 3 the not-conceived text, each as
     * the element's first value. Missing elements keep 0, and extra elements are ignored.
     */
    private void updateCRSummary(String prSummary){
        Activity activity = getActivity();
        try{
            if (!TextUtils.isEmpty(prSummary)) {
                JSONArray attribs = new JSONArray(prSummary);
                int attribLen = attribs.length();
                int twentyonedaysbred = 0;
                int cyclic = 0;
                int concieved = 0;
                String notconcieved = "0";
                JSONArray attrib = null;
                for(int i=0; i<attribLen; i++) {
                    attrib = attribs.getJSONArray(i);
                    switch (i){
                        case 0:
                            twentyonedaysbred = attrib.getInt(0);
                            break;
                        case 1:
                            cyclic = attrib.getInt(0);
                            break;
                        case 2:
                            concieved = attrib.getInt(0);
                            break;
                        case 3:
                            notconcieved = attrib.getString(0);
                            // The not-conceived value is shown as text whatever the other counts
                            // are.
                            mNotConceived.setText(notconcieved);
                            break;
                    }
                }
                // With a cyclic count of 0 every rate shows NA, since cyclic is the denominator of
                // both hdr and pr.
                if(cyclic == 0){
                    mTwentyOneDaysCR.setText(getString(R.string.na));
                    mTwentyOneDaysHdr.setText(getString(R.string.na));
                    mTwentyOneDaysPR.setText(getString(R.string.na));
                    mSixtyThreeDaysPR.setText(getString(R.string.na));
                } else if(twentyonedaysbred == 0){
                    mTwentyOneDaysHdr.setText("0");
                    mTwentyOneDaysCR.setText(getString(R.string.na));
                    mTwentyOneDaysPR.setText(getString(R.string.na));
                    mSixtyThreeDaysPR.setText(getString(R.string.na));
                } else {
                    // The division is done in int before the cast, so decimals are lost: 7 bred
                    // out of 30 cyclic gives 700 / 30 = 23, shown as "23".
                    double hdr = (double) ((twentyonedaysbred*100)/cyclic);
                    mTwentyOneDaysHdr.setText(String.format("%.0f", hdr));
                    if(concieved == 0){
                        mTwentyOneDaysCR.setText("0");
                        mTwentyOneDaysPR.setText("0");
                        mSixtyThreeDaysPR.setText("0");
                    } else {
                        double twentyonedayscr = (double) ((concieved*100)/twentyonedaysbred);
                        // cr divides by the bred count and pr by the cyclic count; 5 conceived
                        // with 7 bred and 30 cyclic gives cr 71 and pr 16.
                        double twentyonedayspr = (double) ((concieved*100)/cyclic);
                        mTwentyOneDaysCR.setText(String.format("%.0f", twentyonedayscr));
                        mTwentyOneDaysPR.setText(String.format("%.0f", twentyonedayspr));
                        // Compounds the truncated 21-day value over three cycles: pr 16 gives 1 -
                        // 0.84^3 = 0.407, shown as "41"; %.0f uses the default locale.
                        double sixtythreepr = (1 - Math.pow(1 - (twentyonedayspr/100), 3)) * 100;
                        mSixtyThreeDaysPR.setText(String.format("%.0f", sixtythreepr));
                    }
                }
            }
        } catch (JSONException e) {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
