/*
 * Fetches one farm's per-animal milk rows for a chosen date and lays them out as editable rows
 * with running totals. The farm id comes from the arguments and the date from a picker. The
 * retrieve button builds a query, and invokeMilkDetailsWS calls the web service, whose result
 * UpdateFields turns into inflated rows inside mParentLinearLayout. Text watchers on each row's
 * morning and evening fields recompute the per-row and overall totals through totalcost. The
 * layout is a public static field that the hosting activity reads directly when saving, so it
 * always points at the most recently created view.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalMilkIndvFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Static so EditAnimalMilkIndvActivity can walk the rows without a reference to this fragment;
     * it is reassigned each time onCreateView runs.
     */
    public static LinearLayout mParentLinearLayout;
    public static final String ARG_FARM_ID = "farm_id";

    private ShowProgress mProgress;

    /**
     * Stays null when the arguments lack ARG_FARM_ID.
     */
    private String mFarmId;
    TextView mEditMilkDate, mTotalCost;

    Button mRetrieve;

    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;

    public EditAnimalMilkIndvFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
        mProgress = ShowProgress.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_edit_milk_indv_animal, container, false);
        mParentLinearLayout  = rootView.findViewById(R.id.parent_linear_indv_layout);

        mEditMilkDate = rootView.findViewById(R.id.edit_milk_indv_date);
        mTotalCost = rootView.findViewById(R.id.milk_total_cost_indv);

        mEditMilkDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today unless the field holds text that parses as dd-MM-yyyy.
                // A parse failure is ignored, leaving today's date.
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mEditMilkDate.getText()))
                {
                    try {
                        String strDate = mEditMilkDate.getText().toString();
                        Date date = new SimpleDateFormat("dd-MM-yyyy").parse(strDate);
                        mCalendar.setTime(date);
                    } catch (ParseException e) {

                    }
                }

                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int month = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                        // Calendar months are zero-based, hence the +1. Values are not
                        // zero-padded, so day 5 of month index 2 is written as "5-3-" followed by
                        // the year, which the lenient default SimpleDateFormat above still reads
                        // back.
                        mEditMilkDate.setText(day + "-" + (month + 1) + "-" + year);
                        // Clears any error the activity set on this field when the date was
                        // missing or invalid.
                        mEditMilkDate.setError(null);
                    }
                }, year, month, day);
                mDatePickerDial.show();
            }
        });

        final Activity activity = getActivity();

        mRetrieve  = rootView.findViewById(R.id.button_retrieve_data);

        mRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds farmid=<encoded>&milkingdate=<encoded>, which is appended directly to the
                // configured URL, so that URL must end where a query string can begin.
                String query = "";
                try {
                    String farmid =
                            String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
                    String milkingdate =
                            String.format("&milkingdate=%s", URLEncoder.encode(mEditMilkDate.getText().toString(), "UTF-8"));

                    query = farmid + milkingdate;

                } catch (Exception e) {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            getResources().getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                invokeMilkDetailsWS(query);

            }
        });

        return rootView;
    }

    /**
     * Requests the milking rows for the farm and date. On success the progress dialog is closed by
     * UpdateFields; on any other outcome it is closed here.
     */
    private void invokeMilkDetailsWS(String query) {
        mProgress.showProgress(getContext(),"Retrieving...");
        final Activity activity = getActivity();
        String url = getString(R.string.animals_milking_indv_url);
        WebGet webGet = new WebGet(getContext(), url + query,
                new WebGet.OnTaskDoneListener() {

                    @Override
                    public void onTaskDone(String sResult) {

                        try {
                            JSONObject jsonResponse = new JSONObject(sResult);
                            if (jsonResponse.getBoolean("status")) {

                                // UpdateFields hides the progress dialog itself, so this branch
                                // does not.
                                UpdateFields(jsonResponse.getString("farmmilkingdataindv"));


                            } else {
                                Toast.makeText(activity.getApplicationContext(), jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                                mProgress.hideProgress();
                            }

                        } catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(
                                    activity.getApplicationContext(),
                                    getResources().getString(R.string.error) + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        mProgress.hideProgress();
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.error) + error,
                                Toast.LENGTH_LONG).show();
                    }
                });
        webGet.execute();
    }

    /**
     * Replaces the rows with one per element of the response array, each element being an array
     * read by index. Index 0 is the date, used only to fill an empty date field; 1 is the animal
     * id; 2 the name; 3 morning; 4 evening; 5 the day total; and 6 goes into the animal_dim view.
     * The total sums morning and evening over all rows, so rows (2.5, 3) and (4, blank) give 9.50.
     */
    private  void UpdateFields(String sResult) {

        final Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int rows = mParentLinearLayout.getChildCount();

        float totalcost=0;

        // Old rows are removed first, so an empty result leaves an empty list and a total of 0.00.
        mParentLinearLayout.removeAllViews();

        try {
            if (!TextUtils.isEmpty(sResult))
            {
                JSONArray milkRows = new JSONArray(sResult);

                int rowCount = milkRows.length();
                float milkingqty ;
                float milkingqtye ;

                for (int i = 0; i < rowCount; ++i) {

                        JSONArray row = milkRows.getJSONArray(i);

                        final View rowView = inflater.inflate(R.layout.edit_milk_indv, null);
                        mParentLinearLayout.addView(rowView, i);

                        // The first row's date only fills the field when the user left it empty; a
                        // picked date is kept.
                        if (TextUtils.isEmpty(mEditMilkDate.getText().toString())) {

                            mEditMilkDate.setText("" + row.getString(0));

                        }

                        TextView animalId = mParentLinearLayout.getChildAt(i).findViewById(R.id.animal_id_milk_indv);
                        animalId.setText(row.getString(1));

                        TextInputEditText animalName = mParentLinearLayout.getChildAt(i).findViewById(R.id.animal_name_milk_indv);
                        animalName.setText(row.getString(2));

                        EditText morningQty = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_milk_indv_morn_cost);
                        morningQty.setText(row.getString(3));
                        milkingqty = TextUtils.isEmpty(row.getString(3)) ? 0 : Float.parseFloat(row.getString(3));

                        EditText eveningQty = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_milk_indv_eve_cost);
                        eveningQty.setText(row.getString(4));
                        milkingqtye = TextUtils.isEmpty(row.getString(4)) ? 0 : Float.parseFloat(row.getString(4));

                        TextView animalDPC = mParentLinearLayout.getChildAt(i).findViewById(R.id.total_milk_indv_day_cost);
                        animalDPC.setText(row.getString(5));

                        TextView animalDIM = mParentLinearLayout.getChildAt(i).findViewById(R.id.animal_dim);
                        animalDIM.setText(row.getString(6));



                        totalcost+= milkingqty + milkingqtye;
                        // Watchers are attached after the fields are filled, so the setText calls
                        // above do not run totalcost for each row. Each row view is freshly
                        // inflated, so no field gets a second listener.
                        setTextChangedEvent(morningQty);
                        setTextChangedEvent(eveningQty);
                }
            }
        } catch (JSONException e1) {
            Toast.makeText( activity.getApplicationContext(), getResources().getString(R.string.error) + e1.getMessage(), Toast.LENGTH_LONG).show();
        }

        // After a JSONException, the rows added so far stay on screen and the total covers only
        // those rows.
        mTotalCost.setText( String.format("%.2f", totalcost));
        mProgress.hideProgress();

    }

    /**
     * Recomputes every row's day total and the overall total from what the fields currently show,
     * counting a blank as 0. For example, morning 1.5 with a blank evening shows 1.50 for that
     * row.
     */
    private void totalcost () {

        int rowCount = mParentLinearLayout.getChildCount();
        float totalcost = 0;
        float dailycost = 0;
        for ( int i = 0; i < rowCount ; ++i ) {
            TextView morningQty = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_milk_indv_morn_cost);
            TextView eveningQty = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_milk_indv_eve_cost);
            TextView tvwtotal = mParentLinearLayout.getChildAt(i).findViewById(R.id.total_milk_indv_day_cost);
            String morningQtys = morningQty.getText().toString();
            String eveningQtys = eveningQty.getText().toString();

            dailycost = (TextUtils.isEmpty(morningQtys) ? 0 : Float.parseFloat(morningQtys))
                    + (TextUtils.isEmpty(eveningQtys) ? 0 : Float.parseFloat(eveningQtys));
            totalcost += dailycost;
            tvwtotal.setText( String.format("%.2f", dailycost));
        }
        mTotalCost.setText( String.format("%.2f", totalcost));
    }

    private void setTextChangedEvent(EditText editText){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // A lone "." would make Float.parseFloat throw in totalcost, so it is cleared
                // instead. The clear fires this watcher again with empty text, which then
                // recalculates with that field as 0.
                if(editable.toString().equalsIgnoreCase(".")) {
                    editable.clear();
                } else{
                    totalcost();
                }
            }
        });
    }
}
