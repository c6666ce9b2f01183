/*
 * Builds the treatment form: an animal-name box with suggestions, a date field backed by a picker
 * dialog, and a collapsible panel listing the chosen animal's past treatments. Picking a
 * suggestion writes the animal id into a separate text view, which both the history request and
 * the host activity's save read. The history is fetched once per selected animal on the first
 * expand click; after that, clicks only show or hide the panel. Whether it is loaded, expanded or
 * awaiting a reply is kept in static fields, which the host activity also resets after a save. A
 * reply that arrives after a different animal was picked is discarded.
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
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.google.android.material.textfield.TextInputEditText;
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
 * A fragment for entering an animal treatment and viewing its treatment history.
 * It is hosted by {@link EditAnimalTreatActivity}.
 */
public class  EditAnimalTreatFragment extends Fragment {
    /**
     * The fragment argument representing the farm ID that this fragment
     * represents.
     */
    public static final String ARG_FARM_ID = "farm_id";
    /**
     * 0 means no history is loaded for the current animal, and the next expand click fetches it; 1
     * means the panel already holds it, and clicks only toggle visibility.
     */
    public static int mTreatHistory = 0;
    /**
     * Set by the expand click that starts a fetch; UpdateFields fills the panel and sets the
     * loaded flag only while this is still true.
     */
    public static boolean mTreatHistoryClicked;
    public static boolean mTreatHistExpanded;
    Calendar mCalendar;
    TextView mSelectAnimalId;
    TextView mTreatHist;
    DatePickerDialog mDatePickerDial;
    TextInputEditText mTreatmentDate;
    TextInputLayout mTxtTreatHistLayout;
    private String mFarmId;
    /**
     * Tag name of the last animal picked, compared on each pick to decide whether the loaded
     * history must be dropped.
     */
    String mInitialValue;
    String mInitialTreatment;
    private ShowProgress mProgress;
    AutoCompleteTextView mAnimalName;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment ( when, for example, the screen is rotated).
     */
    public EditAnimalTreatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity always supplies this argument when it creates the fragment.
        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_edit_treat_animal, container, false);
        // The static flags outlive any one fragment instance, so each new view starts them over,
        // making a fresh form collapsed and not yet loaded.
        mInitialValue = "";
        final Context context = getContext();
        mProgress = ShowProgress.getInstance();
        mTreatHistExpanded = false;
        mTreatHistoryClicked = false;
        mTreatHistory = 0;
                mAnimalName = rootView.findViewById(R.id.aCTAnimalName);
                final TextInputLayout txtTreatHistLayout = rootView.findViewById(R.id.txt_treated_history);
                mTxtTreatHistLayout = rootView.findViewById(R.id.txt_treatment_history_layout);
                mTreatmentDate = rootView.findViewById(R.id.edit_treatement_date);
                mTreatHist = rootView.findViewById(R.id.treatmenthistory);
                mSelectAnimalId = rootView.findViewById(R.id.txt_select_animal_id);
                // Non-lenient parsing here makes malformed text in the date field fall back to
                // today's date in the picker instead of a rolled-over date.
                final java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("dd-MM-yyyy");
            simpleDateFormat.setLenient(false);
                mTreatmentDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // calender class's instance and get current date , month and year from calender
                        mCalendar = Calendar.getInstance();
                        // Opens the picker on the date already entered when it parses. Otherwise
                        // the calendar keeps the current date, and a toast reports the bad text.
                        if(!TextUtils.isEmpty(mTreatmentDate.getText())) {
                            Date currentDate;
                            try {
                                currentDate = simpleDateFormat.parse(mTreatmentDate.getText().toString());
                                mCalendar.setTime(currentDate);
                            } catch (ParseException e) {
                                Toast.makeText(context, getResources().getString(R.string.invalid_date), Toast.LENGTH_LONG).show();
                            }
                        }
                        int day = mCalendar.get(Calendar.DAY_OF_MONTH); // current day
                        int month = mCalendar.get(Calendar.MONTH); // current month
                        int year = mCalendar.get(Calendar.YEAR); // current year
                        mDatePickerDial = new DatePickerDialog(
                                context, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // set the final selected date in testview
                                mTreatmentDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        }, year, month, day);
                        mDatePickerDial.show();
                    }
                });


                txtTreatHistLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // History needs a picked animal id; a name typed without choosing a
                        // suggestion is not enough.
                        if(TextUtils.isEmpty(mSelectAnimalId.getText())){
                            Toast.makeText(getContext(),getResources().getString(R.string.valid_name),Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mTreatHistoryClicked = true;
                        // The panel is shown and the icon flipped right away, before the reply
                        // arrives, so the empty panel appears while the progress dialog runs.
                        if(mTreatHistory == 0) { // First time click, make a ws call to get the API
                            gethistory();
                            mTreatHistExpanded = true;
                            mTreatHist.setVisibility(View.VISIBLE);
                            mTxtTreatHistLayout.setVisibility(View.VISIBLE);
                            txtTreatHistLayout.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                        } else
                        {
                            // After loading, each click just flips between expanded and collapsed
                            // with no network call.
                            if(mTreatHistExpanded) {
                                txtTreatHistLayout.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                                mTreatHistExpanded = false;
                                mTreatHist.setVisibility(View.GONE);
                                mTxtTreatHistLayout.setVisibility(View.GONE);
                            }else
                            {
                                mTreatHistExpanded = true;
                                txtTreatHistLayout.setEndIconDrawable(R.drawable.baseline_expand_less_24);
                                mTreatHist.setVisibility(View.VISIBLE);
                                mTxtTreatHistLayout.setVisibility(View.VISIBLE);
                            }
                            // Cleared so a reply still in flight from an earlier fetch cannot
                            // overwrite the panel after the user has toggled it.
                            mTreatHistoryClicked = false;
                        }
                    }
                });


                mAnimalName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Column 1 holds the tag name and column 3 the animal id, matching how
                        // initAnimalList builds each item.
                        AutoCompleteItem firstListed = (AutoCompleteItem) parent.getItemAtPosition(position);

                        String animalId = firstListed.getColumn3();
                        String tagName = firstListed.getColumn1();
                        if(!TextUtils.isEmpty(animalId)) {
                            // Re-picking the same tag, in any letter case, keeps the loaded
                            // history. A different tag resets the panel to collapsed and not
                            // loaded, so the next expand fetches that animal's history.
                            if(!tagName.equalsIgnoreCase(mInitialValue)) {
                                mInitialValue = tagName;
                                // We need to reset the Treat History selection.
                                mTreatHistory = 0;
                                mTreatHist.setText("");
                                txtTreatHistLayout.setEndIconDrawable(R.drawable.baseline_expand_more_24);
                                mTreatHistExpanded = false;
                                mTreatHist.setVisibility(View.GONE);
                                mTxtTreatHistLayout.setVisibility(View.GONE);
                            }
                            // This id view is what the save and history requests read, not the
                            // text in the name box.
                            mSelectAnimalId.setText(animalId);
                        }
                        else
                            Toast.makeText(getContext(),getResources().getString(R.string.valid_name),Toast.LENGTH_SHORT).show();
                    }

                });


        initAnimalList();
        return rootView;
    }

    public void gethistory() {

        String queryStr = "";
        // The click handler has already checked this, but the method also guards itself when
        // called directly.
        if(TextUtils.isEmpty(mSelectAnimalId.getText())) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.valid_name), Toast.LENGTH_LONG).show();
            return;
        }
        try {

            // Builds a query such as farm_animal_id=12&history_type=TREATMENT, with each value
            // URL-encoded as UTF-8.
            queryStr = String.format("farm_animal_id=%s", java.net.URLEncoder.encode(mSelectAnimalId.getText().toString(), "UTF-8"));
            queryStr = queryStr + String.format("&history_type=%s", java.net.URLEncoder.encode("TREATMENT", "UTF-8"));


        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Shown here and hidden in every callback of invokeWS, whatever the outcome.
        mProgress.showProgress(getContext(), "Retrieving...");
        invokeWS(queryStr);
    }

    public void invokeWS(String strJson) {
        final android.app.Activity activity = getActivity();
        // The animal the history is asked for; a reply that comes after another animal is picked
        // is not shown.
        final String animalId = mSelectAnimalId.getText().toString();
        String strURL = getString(R.string.animal_treat_history_url) ;
        // The query string is appended directly to the URL text taken from resources, with no
        // separator added here.
        WebGet webGet = new WebGet(activity.getApplicationContext(), strURL + strJson,
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String result) {
                        try {
                            mProgress.hideProgress();
                            JSONObject jsonObject = new JSONObject(result);
                            // A false status is reported as "no records"; the panel keeps whatever
                            // it showed before.
                            if(jsonObject.getBoolean("status")) {
                                if (animalId.equals(mSelectAnimalId.getText().toString()))
                                    UpdateFields(jsonObject.getString("treathistory"));
                            }else {
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        mProgress.hideProgress();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                    }
                });
        webGet.execute();
    }

    /**
     * Expects a JSON array of arrays and joins the first element of each inner array with
     * newlines, without a trailing one; for example [["a"],["b"]] becomes "a" newline "b". An
     * empty or missing value gives "No details found".
     */
    private void UpdateFields(String treatHistory) {
        try {

            String treatHist = "";
            if(!TextUtils.isEmpty(treatHistory)) {
                JSONArray jsonArr = new JSONArray(treatHistory);
                int len = jsonArr.length();
                for (int i = 0; i < len; i++) {
                    JSONArray objArr = jsonArr.getJSONArray(i);
                    if (i == (len - 1))
                        treatHist += objArr.getString(0);
                    else
                        treatHist += objArr.getString(0) + "\n";
                }
            }
            if(TextUtils.isEmpty(treatHist))
                treatHist = "No details found";
            // If the flag was cleared while the request was in flight, the text is dropped and the
            // loaded flag stays 0, so the next expand fetches again.
            if (mTreatHistoryClicked) {
                mTreatHistory = 1;
                mTreatHist.setText(treatHist);
            }
            mTreatHistoryClicked = false;
        }
        catch (JSONException e) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the name suggestions from the shared in-memory animal list, skipping entries whose
     * deleted marker is "Y" in any case. The tag name serves as both the first and second column,
     * and the id as the third.
     */
    public void initAnimalList() {
        ArrayList<AutoCompleteItem> arrAutoComplete = new ArrayList<AutoCompleteItem>();
        int totalItems = DummyContent.ITEMS.size();

        for (int i=0; i<totalItems;i++) {
            if(!DummyContent.ITEMS.get(i).animal_deleted.equalsIgnoreCase("Y"))
                arrAutoComplete.add(new AutoCompleteItem(DummyContent.ITEMS.get(i).animal_tag_name, DummyContent.ITEMS.get(i).animal_tag_name, Integer.toString(DummyContent.ITEMS.get(i).animal_id)));
        }
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(getContext(), R.layout.multicolumn_autocomplete_row,arrAutoComplete);
        // A threshold of 1 shows suggestions after the first typed character.
        mAnimalName.setThreshold(1);
        mAnimalName.setAdapter(adapter);
    }

    /**
     * Selects the first adapter item whose string form contains the text, with a case-sensitive
     * substring match, so "Cow" would match "Cow A" before "Cow AB". If nothing matches, the
     * selection is left as it was.
     */
    public void setSpinText(Spinner spinner, String text)
    {
        for (int i =0; i < spinner.getAdapter().getCount(); i++) {
            if(spinner.getAdapter().getItem(i).toString().contains(text))
            {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
