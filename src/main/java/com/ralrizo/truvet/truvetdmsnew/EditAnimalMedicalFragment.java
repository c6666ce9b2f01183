/*
 * Builds and manages the per-animal treatment rows for the medical edit screen. The treatment type
 * dropdown decides which name list, deworming or vaccination, feeds the treatment name field, and
 * switching type clears the rows. Retrieve sends farm, type and name as a URL-encoded query
 * through WebGet, and the returned farmmedicaldata array becomes rows showing animal id, name and
 * previous-given date, plus a date field backed by a date picker. The rows sit in a static layout
 * that the hosting activity reads when saving, and Select all copies the first row's date to the
 * others.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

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
 * A fragment for entering the medical treatment dates of the animals of a farm.
 */
public class EditAnimalMedicalFragment extends Fragment {
    /**
     * The fragment arguments passed in by the hosting activity.
     */
    public static final String ARG_FARM_ID = "farm_id";
    /**
     * Argument keys for the comma-separated deworming and vaccination name lists passed in by the
     * activity.
     */
    public static final String ARG_DEWORM_LIST="dewormlist";
    public static final String ARG_VACCINE_LIST="vaccinelist";

    /**
     * Static so the hosting activity can walk the rows on save; each onCreateView replaces it with
     * the newly inflated layout.
     */
    public static LinearLayout mParentLinearLayout;
    AutoCompleteTextView mSpnhealth,mAutoDewormnames;
    Button mRetrieve;

    TextInputLayout mTxtMedTreat;
    private String mFarmId;
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;
    String[] mVaccineList,mDewormlist;
    AppCompatButton mSelectAll;
    /**
     * Last treatment type seen by the text watcher, used to tell a real change from a repeat of
     * the same value.
     */
    String mInitialValue;

    private ShowProgress mProgress;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EditAnimalMedicalFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must have been set. Both list strings are expected whenever the farm id is
        // present, since split is called on them directly.
        if (getArguments().containsKey(ARG_FARM_ID)) {

            mFarmId = getArguments().getString(ARG_FARM_ID);
            // The regex also trims spaces around commas, so "x , y,z" becomes x, y and z.
            mDewormlist=getArguments().getString(ARG_DEWORM_LIST).split("\\s*,\\s*");
            mVaccineList=getArguments().getString(ARG_VACCINE_LIST).split("\\s*,\\s*");

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_edit_medical_animal, container, false);

        // Rows are added to and removed from this container; the activity reads the same reference
        // through the static field.
        mParentLinearLayout = rootView.findViewById(R.id.parent_linear_medical_layout);
        // Seeds the watcher's comparison value.
        mInitialValue="Deworming";
        final Context context=getContext();
        mProgress=ShowProgress.getInstance();


        mSpnhealth = rootView.findViewById(R.id.spn_med_health);
        mAutoDewormnames = rootView.findViewById(R.id.autoCompleteTextView);

        mTxtMedTreat= rootView.findViewById(R.id.textFieldMedTreat);
        // Set before the text watcher is attached below, so this initial text neither clears rows
        // nor reloads the name list.
        mSpnhealth.setText(getString(R.string.deworming));
        inithealth();
        initTreatment(mDewormlist,getString(R.string.deworming));
        mSelectAll = rootView.findViewById(R.id.btnselectall);
        // The underline span covers the whole label text.
        SpannableString content = new SpannableString(getString(R.string.action_selectall));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mSelectAll.setText(content);

        mSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copytorows();
            }
        });
        mSpnhealth.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                String newValue = mSpnhealth.getText().toString();
                // The case-insensitive comparison skips the rebuild when the same type is picked
                // again, so existing rows and dates survive.
                if(!newValue.equalsIgnoreCase(mInitialValue))
                {

                    mInitialValue=newValue;
                    // Rows are cleared for any new type, but only the two known names reload the
                    // name list; any other text leaves the rows empty and the previous suggestions
                    // in place.
                    mParentLinearLayout.removeAllViews();
                    if(newValue.equalsIgnoreCase("Deworming"))
                    {

                        initTreatment(mDewormlist,newValue);
                    }
                    else if(newValue.equalsIgnoreCase("Vaccination"))
                    {

                        initTreatment(mVaccineList,newValue);
                    }

                }




            }
        });
        mRetrieve=rootView.findViewById(R.id.button_retrieve_data);
        mRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With no type chosen, Retrieve does nothing; with a type but no name, it flags
                // the name field and sends nothing.
                if(!TextUtils.isEmpty(mSpnhealth.getText().toString()))
                {
                    if(TextUtils.isEmpty(mAutoDewormnames.getText().toString()))
                    {
                        mAutoDewormnames.setError("Required Name");
                        return;
                    }
                    //invoke ws to retrieve the medical details
                    String invoke_wsdata;
                    try {
                        // Builds the query farmid=…&treatmenttype=…&treatmentname=…, with each
                        // value URL-encoded, so a name "Drug X" is sent as Drug+X.
                        invoke_wsdata = String.format("farmid=%s",
                                URLEncoder.encode(mFarmId, "UTF-8"));

                        invoke_wsdata +=String.format("&treatmenttype=%s",
                                URLEncoder.encode(mSpnhealth.getText().toString(), "UTF-8"));

                        invoke_wsdata +=String.format("&treatmentname=%s",
                                URLEncoder.encode(mAutoDewormnames.getText().toString(), "UTF-8"));

                    } catch (Exception e) {

                        String err=e.getMessage();
                        Toast toast=Toast.makeText(context,getResources().getString(R.string.error)+err,Toast.LENGTH_LONG);
                        toast.show();
                        return;

                    }
                    // The query is concatenated directly after the URL resource, and no separator
                    // is added here.
                    invokeMedicalDetailsWS(invoke_wsdata);
                }

            }
        });
        return rootView;
    }



    private void invokeMedicalDetailsWS(String invoke_wsdata) {
        //substitute the extracted field data and call to retrieve the animal details
        final Activity activity = getActivity();
        // Progress is shown here, and both callbacks hide it.
        mProgress.showProgress(getContext(),"Retrieving...");
        String med_ws_url = getString(R.string.animals_medical_url);
        WebGet wsMedDetails=new WebGet(getContext(), med_ws_url+invoke_wsdata, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {

                try {
                    // Progress is hidden before the attachment check, so it goes away even when
                    // the fragment has left. The early return then avoids getResources, which
                    // needs an attached fragment.
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject jObj = new JSONObject(result);
                    // A false status shows no_records_found and leaves the current rows untouched.
                    if (jObj.getBoolean("status")) {

                        // Update the variables from the response JSON
                        String farmmedicaldata = jObj.getString("farmmedicaldata");
                        //populate the content from medicaldata set returned

                        UpdateFields(farmmedicaldata);


                    } else {
                        // Error in retrieving animal details
                        Toast toast=Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.no_records_found),Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    // JSON error
                    Toast toast=Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.server_error),Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void onError(String error) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast toast=Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error)+error,Toast.LENGTH_LONG);
                toast.show();
            }
        });
        wsMedDetails.execute();
    }

    //take the incoming json data from server into fields by adding rows as needed
    private void UpdateFields(String farmmedicaldata) {


        Activity activity=getActivity();
        // The inflater comes from the host activity, so this runs only while the fragment is
        // attached, which the callbacks check first.
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //count and remove all dynamic rows
        int rowCount = mParentLinearLayout.getChildCount();
        // Existing rows are dropped before rebuilding, so an empty farmmedicaldata string leaves
        // no rows at all.
        mParentLinearLayout.removeAllViews();

        try {
            if (!TextUtils.isEmpty(farmmedicaldata)) {
                JSONArray animalMedDataList = new JSONArray(farmmedicaldata);
                int newRowCount=animalMedDataList.length();
                for (int i = 0; i < newRowCount; i++) {

                    // Each element is an array of animal id, animal name, and previous-given date
                    // or "NA", read by position.
                    JSONArray arr = animalMedDataList.getJSONArray(i);
                    // Inflated with no parent and then added at index i, so getChildAt(i) below
                    // returns this new row.
                    View rowView = inflater.inflate(R.layout.edit_medical, null);
                    mParentLinearLayout.addView(rowView, i);
                    TextView tvAnimalId = mParentLinearLayout.getChildAt(i).findViewById(R.id.animal_id_med);
                    tvAnimalId.setText(arr.getString(0));

                    TextView tvAnimalName = mParentLinearLayout.getChildAt(i).findViewById(R.id.animal_name_med);
                    tvAnimalName.setText(arr.getString(1));

                    TextView tvPrevMediGiven = mParentLinearLayout.getChildAt(i).findViewById(R.id.prev_medicine_given);
                    tvPrevMediGiven.setText(arr.getString(2));

                    final EditText editMedDate = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_med_date);
                    editMedDate.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The picker opens on today, or on the field's current date when it
                            // parses; a parse failure silently keeps today.
                            mCalendar = Calendar.getInstance();

                            if(!TextUtils.isEmpty(editMedDate.getText()))
                            {
                                try {
                                    Date date1;
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                    date1 = dateFormat.parse(editMedDate.getText().toString());
                                    mCalendar.setTime(date1);
                                } catch (ParseException e1) {

                                }
                            }


                            final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                            final int month = mCalendar.get(Calendar.MONTH);

                            final int year = mCalendar.get(Calendar.YEAR);
                            mDatePickerDial = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {

                                    // DatePicker months are zero-based, hence the +1. Picking 5
                                    // March 2024 writes "5-3-2024", which the activity's
                                    // dd-MM-yyyy parser still accepts, because pattern letter
                                    // counts are ignored when parsing numbers.
                                    editMedDate.setText(day + "-" + (month + 1) + "-" + year);
                                    // Clears any error the activity set on this field during a
                                    // failed save.
                                    editMedDate.setError(null);
                                }
                            }, year, month, day);
                            mDatePickerDial.show();
                        }
                    });


                }

            }
        }
        catch (JSONException je)
        {
            // Malformed data stops the loop, so rows added before the bad element stay on screen.
            String errMsg=je.getMessage();
            Toast toast=Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error)+errMsg,Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Copies the first row's date text into every later row, overwriting them. An empty first date
     * blanks the rest, and zero or one row changes nothing.
     */
    private void copytorows() {

        String txt="";
        int rowCount = mParentLinearLayout.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            EditText editMedDate = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_med_date);
            // Row 0 is only the source and is never written. If row 0 holds 05-03-2024, rows 1 to
            // n all get 05-03-2024.
            if (i == 0) {
                editMedDate = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_med_date);
                txt=editMedDate.getText().toString();
            } else {

                editMedDate.setText(txt);
            }
        }


    }
    public void inithealth() {

        ArrayAdapter<String> healthtypeAdapter;

        // The dropdown choices come from the vaccination_deworming array resource.
        String[] array = getResources().getStringArray(R.array.vaccination_deworming);
        healthtypeAdapter=new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,array);

        mSpnhealth.setAdapter(healthtypeAdapter);



    }

    public void initTreatment(String[] tIncoming,String vaccordeworm) {

        ArrayAdapter<String> treatmentnameAdapter;
        // Clearing the name stops a name from the other type's list from staying in the field.
        mAutoDewormnames.setText("");
        treatmentnameAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, tIncoming);
        // Suggestions appear after one typed character.
        mAutoDewormnames.setThreshold(1);
        mAutoDewormnames.setAdapter(treatmentnameAdapter);


        // The hint names the chosen type, such as the type text followed by a space and the name
        // string.
        mTxtMedTreat.setHint(vaccordeworm+" "+getString(R.string.name));


    }

    /**
     * Selects the first adapter item whose text contains the given text (case-sensitive
     * substring); with no match the selection is left unchanged.
     */
    public void setSpinText(Spinner spin, String text)
    {
        for(int i=0; i < spin.getAdapter().getCount(); i++) {
            if (spin.getAdapter().getItem(i).toString().contains(text)) {
                spin.setSelection(i);
                return;
            }
        }
    }
}
