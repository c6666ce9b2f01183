/*
 * Builds the milk-entry form for one farm and keeps its revenue figures current. Its arguments
 * supply the farm id and the counts of cows and buffaloes in milk; a count fills both
 * animals-in-milk fields, and the other count replaces it when the animal type changes. Retrieve
 * sends farm id, date and animal type as a GET query, then fills the form from the returned array
 * through UpdateFields, or clears it when the server reports no record. Watchers on the four
 * quantity and cost fields call UpdateTotalCost, so both revenue lines and their total follow
 * every edit, including those UpdateFields makes. The host activity does the saving by reading
 * these same views.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalMilkFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Argument keys; the activity fills them from the session and its Intent, and onCreate reads
     * them back.
     */
    public static final String ARG_FARM_ID = "farm_id";
    public static final String COWS_COUNT = "cowsmilkcount";
    public static final String BUFFS_COUNT = "buffsmilkcount";

    Button mRetrieve;
    TextView mEditMilkDate;
    EditText mMornAnimalsinMilk;
    EditText mEveAnimalsinMilk;

    /**
     * Counts kept as strings and written straight into the animals-in-milk fields; they stay null
     * when the arguments lack ARG_FARM_ID.
     */
    String mCowsCount, mBuffsCount;
    TextView mTotalCost;
    AutoCompleteTextView mSpnAnimalType;
    EditText mMilkMornQty, mMilkEveQty, mMilkMornCost, mMilkEveCost;
    /**
     * Revenue displays, written by UpdateTotalCost and UpdateFields and never read back.
     */
    TextView mMornRev, mEveRev;

    DatePickerDialog mDatePickerDial;
    Calendar mCalendar;
    private String mFarmId;
    private ShowProgress mProgress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EditAnimalMilkFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = ShowProgress.getInstance();
        // All three values are read only when a farm id is present; without one, the farm id and
        // both counts stay null.
        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
            mCowsCount = getArguments().getString(COWS_COUNT);
            mBuffsCount = getArguments().getString(BUFFS_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_edit_milk_animal, container, false);
        mEditMilkDate = v.findViewById(R.id.edit_milking_date);
        mTotalCost = v.findViewById(R.id.milk_total);

        final Activity activity = getActivity();

        mMilkMornCost = v.findViewById(R.id.edit_morn_cost);
        mMilkMornQty = v.findViewById(R.id.edit_morn_milk_qty);
        mMilkEveCost = v.findViewById(R.id.edit_eve_cost);
        mMilkEveQty = v.findViewById(R.id.edit_eve_milk_qty);

        mMornRev = v.findViewById(R.id.rev_morn_cost);
        mEveRev = v.findViewById(R.id.text_eve_rev);
        mMornAnimalsinMilk = v.findViewById(R.id.total_animals_in_milk_morn);
        mEveAnimalsinMilk = v.findViewById(R.id.total_animals_in_milk_eve);
        mSpnAnimalType = v.findViewById(R.id.spn_animal_type);
        ArrayList<String> animalArray = new ArrayList<>();
        // The default type is set before the type watcher is added further down, so this first
        // text neither swaps the counts nor clears the fields.
        mSpnAnimalType.setText(getString(R.string.cows));
        mMornAnimalsinMilk.setText(mCowsCount);
        mEveAnimalsinMilk.setText(mCowsCount);

        // The dropdown offers the two type labels; the type watcher compares the text only with
        // the cows label, so any other text is treated as buffaloes.
        animalArray.add(getString(R.string.cows));
        animalArray.add(getString(R.string.buffaloes));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity.getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item, animalArray);
        mSpnAnimalType.setAdapter(typeAdapter);

        mEditMilkDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date already in the field when it parses as
                // day-month-year, and on today otherwise.
                mCalendar = Calendar.getInstance();

                if (!TextUtils.isEmpty(mEditMilkDate.getText())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        Date mDate = sdf.parse(mEditMilkDate.getText().toString());
                        mCalendar.setTime(mDate);
                    } catch (ParseException e) {
                        // Unparsable date: the picker opens on today's date
                    }
                }
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int month = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // DatePicker months count from 0, hence the +1; day and month are
                                // written without zero padding. Clearing the error removes the
                                // empty-date mark the activity may have set.
                                mEditMilkDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                                mEditMilkDate.setError(null);
                            }
                        }, year, month, day);
                mDatePickerDial.show();
            }
        });

        mRetrieve = v.findViewById(R.id.button_retrieve_data);
        mRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String post_data;
                try {
                    // Each value is URL-encoded as UTF-8 and joined in the order farmid,
                    // milkingdate, animaltype; any exception while building shows a toast and
                    // sends nothing.
                    post_data = String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
                    post_data += String.format("&milkingdate=%s",
                            URLEncoder.encode(mEditMilkDate.getText().toString(), "UTF-8"));
                    post_data += String.format("&animaltype=%s",
                            URLEncoder.encode(mSpnAnimalType.getText().toString(), "UTF-8"));
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error) + ex.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                invokeMilkDetailsWS(post_data);
            }
        });

        mSpnAnimalType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cows label loads the cow count into both animals-in-milk fields and any
                // other text loads the buffalo count; in both cases quantity, fat, SNF and cost
                // are cleared, since they belonged to the previous type. UpdateFields("") never
                // touches the count fields, so the order of the two steps makes no difference.
                if (mSpnAnimalType.getText().toString().equalsIgnoreCase(getString(R.string.cows))) {
                    mMornAnimalsinMilk.setText(mCowsCount);
                    mEveAnimalsinMilk.setText(mCowsCount);
                    UpdateFields("");
                } else {
                    UpdateFields("");
                    mMornAnimalsinMilk.setText(mBuffsCount);
                    mEveAnimalsinMilk.setText(mBuffsCount);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Only the quantity and cost fields get the watcher because revenue depends on them alone;
        // fat and SNF edits change no total.
        setTextChangedEvent(mMilkMornQty);
        setTextChangedEvent(mMilkMornCost);
        setTextChangedEvent(mMilkEveQty);
        setTextChangedEvent(mMilkEveCost);

        return v;
    }

    /**
     * The query string is appended directly to the animals_milking_url resource, so that resource
     * must end where the farmid parameter can follow.
     */
    private void invokeMilkDetailsWS(String post_data) {
        final Activity activity = getActivity();
        String urlStr = getString(R.string.animals_milking_url);
        mProgress.showProgress(getContext(), "Retrieving...");
        WebGet wsGet = new WebGet(getContext(), urlStr + post_data, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                JSONObject jsonObj = null;
                try {
                    // The dialog is hidden before the isAdded check, so it closes even when the
                    // fragment has left its activity; past that check, views and resources are
                    // used only while attached.
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    jsonObj = new JSONObject(result);

                    // With status true, farmmilkingdata is read as text holding the JSON array
                    // that UpdateFields expects.
                    if (jsonObj.getBoolean("status")) {
                        UpdateFields(jsonObj.getString("farmmilkingdata"));
                    } else {
                        // With no stored record the form is cleared, both count fields go back to
                        // the argument count for the selected type, and the server's message is
                        // shown.
                        UpdateFields("");
                        if (mSpnAnimalType.getText().toString().equalsIgnoreCase(getString(R.string.cows))) {
                            mMornAnimalsinMilk.setText(mCowsCount);
                            mEveAnimalsinMilk.setText(mCowsCount);
                        } else {
                            mMornAnimalsinMilk.setText(mBuffsCount);
                            mEveAnimalsinMilk.setText(mBuffsCount);
                        }
                        Toast.makeText(activity.getApplicationContext(),
                                jsonObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    mProgress.hideProgress();
                }
            }

            @Override
            public void onError(String result) {
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                mProgress.hideProgress();
            }
        });
        wsGet.execute();
    }

    /**
     * Fills the form from JSON array text, or clears it when the text is empty or null. Position 0
     * is the date, 1 to 5 are morning animals, quantity, fat, SNF and cost, and 6 to 10 the same
     * for evening. Fat and SNF are reached through the activity's view tree because the fragment
     * keeps no fields for them.
     */
    private void UpdateFields(String farmdata) {
        final Activity activity = getActivity();
        try {
            if (!TextUtils.isEmpty(farmdata)) {
                JSONArray dataArray = new JSONArray(farmdata);
                mEditMilkDate.setText(dataArray.getString(0));
                mMornAnimalsinMilk.setText(dataArray.getString(1));
                mMilkMornQty.setText(dataArray.getString(2));
                ((EditText) activity.findViewById(R.id.edit_morn_fat)).setText(dataArray.getString(3));
                ((EditText) activity.findViewById(R.id.edit_morn_snf)).setText(dataArray.getString(4));
                mMilkMornCost.setText(dataArray.getString(5));
                mEveAnimalsinMilk.setText(dataArray.getString(6));
                mMilkEveQty.setText(dataArray.getString(7));
                ((EditText) activity.findViewById(R.id.edit_eve_fat)).setText(dataArray.getString(8));
                ((EditText) activity.findViewById(R.id.edit_eve_snf)).setText(dataArray.getString(9));
                mMilkEveCost.setText(dataArray.getString(10));

                // Revenue is quantity times cost; for example quantity "10" and cost "35" give
                // 350.00. Setting the fields above already fired the watchers with the same
                // figures; these lines compute them again from the array values. Positions 2, 5, 7
                // and 10 must hold numeric text.
                float morningCost = Float.parseFloat(dataArray.getString(2)) * Float.parseFloat(dataArray.getString(5));
                mMornRev.setText(String.format("%.2f", morningCost));

                float eveningCost = Float.parseFloat(dataArray.getString(7)) * Float.parseFloat(dataArray.getString(10));
                mEveRev.setText(String.format("%.2f", eveningCost));
                mTotalCost.setText(String.format("%.2f", morningCost + eveningCost));
            } else {
                // Clearing leaves the date and both animal counts as they are, so the type watcher
                // and the retrieve handler can set the counts themselves.
                mMilkMornQty.setText("");
                ((EditText) activity.findViewById(R.id.edit_morn_fat)).setText("");
                ((EditText) activity.findViewById(R.id.edit_morn_snf)).setText("");
                mMilkMornCost.setText("");
                mMilkEveQty.setText("");
                ((EditText) activity.findViewById(R.id.edit_eve_fat)).setText("");
                ((EditText) activity.findViewById(R.id.edit_eve_snf)).setText("");
                mMilkEveCost.setText("");

                // The watchers already ran on the cleared fields and produced zeros; these writes
                // set the same 0.00 directly.
                mMornRev.setText("0.00");
                mEveRev.setText("0.00");
                mTotalCost.setText("0.00");

            }
        } catch (JSONException e) {
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error) + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recomputes both revenue lines and the total from the four fields, counting an empty field as
     * 0. morningCost holds the cost field and morningQty the quantity field, and the
     * evening pair works the same way. Only their product is used. Example: quantity 10, cost 35
     * and empty evening fields give 350.00, 0.00 and 350.00.
     */
    private void UpdateTotalCost() {
        float eveningCost, morningCost,
                eveningQty, morningQty;
        morningCost = !TextUtils.isEmpty(mMilkMornCost.getText().toString()) ?
                Float.parseFloat(mMilkMornCost.getText().toString()) : 0;
        morningQty = !TextUtils.isEmpty(mMilkMornQty.getText().toString()) ?
                Float.parseFloat(mMilkMornQty.getText().toString()) : 0;
        eveningQty = !TextUtils.isEmpty(mMilkEveQty.getText().toString()) ?
                Float.parseFloat(mMilkEveQty.getText().toString()) : 0;
        eveningCost = !TextUtils.isEmpty(mMilkEveCost.getText().toString()) ?
                Float.parseFloat(mMilkEveCost.getText().toString()) : 0;

        mMornRev.setText(String.format("%.2f", morningCost * morningQty));
        mEveRev.setText(String.format("%.2f", eveningCost * eveningQty));
        mTotalCost.setText(String.format("%.2f", (morningCost * morningQty) + (eveningCost * eveningQty)));
    }

    /**
     * Attaches a watcher that recomputes the revenue lines and total after every change to the
     * given field.
     */
    private void setTextChangedEvent(EditText editTextBox) {
        editTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lone decimal point cannot be parsed as a float, so it is erased. clear() edits
                // the same text and fires this watcher again with empty text, which then
                // recomputes with this field counted as 0.
                if (s.toString().equalsIgnoreCase(".")) {
                    s.clear();
                    return;
                }
                UpdateTotalCost();
            }
        });
    }

}
