/*
 * Lets the user view and edit the feed rows for one farm animal, where each row holds feed
 * details, pounds fed per day and cost, and keeps a running total of pounds times cost over all
 * rows. onCreate reads the animal and farm from the arguments, and onCreateView wires the date
 * picker, the add-row button and the retrieve button. Retrieving builds a query from the farm, the
 * animal and the chosen date, calls the feed details web service, and fillRows rebuilds the rows
 * from the reply. Every cost or pounds field gets a watcher that calls totalcost, so the total
 * shown follows each edit, row deletion or reload.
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

import com.ralrizo.truvet.truvetdmsnew.dummy.FeedList;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAnimalFeedFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Argument key for the farm id that is sent as the farmid request parameter.
     */
    public static final String ARG_FARM_ID = "farm_id";

    /**
     * The content this fragment is presenting.
     */
    private FeedList.FeedItem mItem;
    /**
     * Farm id taken from the arguments. It is only set when the item id argument is present.
     */
    private String mFarmId;


    /**
     * Calendar instance.
     */
    Calendar mCalendar;

    /**
     * DatePickerDialog instance.
     */
    DatePickerDialog mDatePickerDial;

    /**
     * TextView instance.
     */
    TextView mEditFeedDate;

    /**
     * Shows the summed cost written by fillRows and totalcost.
     */
    TextView mTotalCost;

    /**
     * Button instance.
     */
    Button mAddRow;
    /**
     * Starts the web request for the animal's feed on the chosen date.
     */
    Button mRetrieve;

    /**
     * Linear layout instance.
     */
    public static LinearLayout mParentLinearLayout;

    /**
     * Static, so it is shared by all instances of this fragment. It is obtained in onCreate and
     * used to show and hide the wait indicator around the web request.
     */
    public static ShowProgress mProgress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EditAnimalFeedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here. Without the item id key, mItem and mFarmId stay
        // null, and the retrieve click then fails while building its parameters.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = FeedList.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
        mProgress = ShowProgress.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_edit_feed_animal, container, false);

        //TextView for Feed date.
        mEditFeedDate = rootView.findViewById(R.id.edit_feed_date);

        //TextView for Total cost
        mTotalCost = rootView.findViewById(R.id.feed_total);

        mEditFeedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Get the instance of the Calendar
                mCalendar = Calendar.getInstance();
                //Start the picker at the date already entered, if any.
                if (!TextUtils.isEmpty(mEditFeedDate.getText())) {
                    // Parses the text the picker wrote back, such as "5-3-2024". A parse failure
                    // is ignored, so the picker opens on today's date.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        Date date = sdf.parse(mEditFeedDate.getText().toString());
                        mCalendar.setTime(date);
                    } catch (ParseException e) {}
                }
                int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
                // 0-11 so 1 less
                int mMonth = mCalendar.get(Calendar.MONTH);
                int mYear = mCalendar.get(Calendar.YEAR);

                // The picker reports a zero-based month, so March arrives as 2 and is written as
                // "3". Day and month are not zero-padded, giving "5-3-2024".
                mDatePickerDial = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mEditFeedDate.setText(dayOfMonth + "-"
                                + (monthOfYear + 1) + "-"  + year);
                        // Clears any validation error shown on the date field once a date is
                        // chosen.
                        mEditFeedDate.setError(null);
                    }
                }, mYear, mMonth, mDay);
                mDatePickerDial.show();
            }
        });

        //Getting the LinearLayout instance
        mParentLinearLayout = rootView.findViewById(R.id.parent_linear_layout);

        //Getting the instance of Activity
        final Activity activity = getActivity();

        //Button to add a field row
        mAddRow = rootView.findViewById(R.id.button_add_row);
        //Adding onClickListener to button
        mAddRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating a LayoutInflater instance
                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //Inflating the field row
                View row = layoutInflater.inflate(R.layout.feed_field, null);
                //Adding the row view to linear layout at last index
                mParentLinearLayout.addView(row, mParentLinearLayout.getChildCount());
                //Adding TextChangeEvent
                EditText editTextFeed = mParentLinearLayout.getChildAt(mParentLinearLayout.getChildCount() - 1)
                        .findViewById(R.id.edit_feed_per_day);
                // Both fields are looked up in the row just appended, the last child, so each row
                // gets its own watchers and delete button.
                EditText editTextCostPerPound = mParentLinearLayout.getChildAt(mParentLinearLayout.getChildCount() - 1)
                        .findViewById(R.id.edit_feed_cost);
                //Getting the instance of "delete row" button from row which handles the
                //deletion of each row/view.
                Button removeButton = mParentLinearLayout.getChildAt(mParentLinearLayout.getChildCount() - 1)
                        .findViewById(R.id.button_delete);
                //Adding onClickListener to button
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Removing the parent view "field row" on subsequent clicks from the LinearLayout
                        //on which "delete" button is clicked.

                        mParentLinearLayout.removeView((View) v.getParent());
                        // Recomputes the total so the removed row's cost is no longer counted.
                        totalcost();
                    }
                });
                //Set the EditText change listener.
                setTextChangedEvent(editTextFeed);
                // Watchers are attached only to the pounds and cost fields, since those are the
                // only fields that change the total.
                setTextChangedEvent(editTextCostPerPound);
            }
        });
        // Retrieve data.
        mRetrieve = rootView.findViewById(R.id.button_retrieve_data);
        mRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is built as farmid=12&farmanimalid=7&animalfeeddate=5-3-2024, with
                // each value URL-encoded. It is appended to the service URL without adding any
                // separator here.
                String params;
                try {
                    // Request parameters and other properties.
                    params = String.format("farmid=%s",
                            URLEncoder.encode(mFarmId, "UTF-8"));

                    params += String.format("&farmanimalid=%s",
                            URLEncoder.encode(Integer.toString(mItem.animal_id), "UTF-8"));

                    params += String.format("&animalfeeddate=%s",
                            URLEncoder.encode(mEditFeedDate.getText().toString(), "UTF-8"));
                }
                catch (Exception ex) {
                    // A null farm id or item makes the encoding step throw. The exception is
                    // caught here, so an error toast is shown and no request is sent.
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error)
                            + ex.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                // Runs only after all three parameters were encoded.
                invokeFeedDetailsWS(params);
            }
        });
        // Return the root view.
        return rootView;
    }

    private void invokeFeedDetailsWS(String params) {
        final Activity activity = getActivity();
        // The request URL is the configured feed details URL followed directly by the parameter
        // string.
        String postUrl = getString(R.string.animals_feeddetails_url);

        mProgress.showProgress(getContext(),"Retrieving...");
        // The request runs asynchronously, and its result comes back through onTaskDone or
        // onError.
        WebGet getAsync = new WebGet(getContext(), postUrl+params, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String responseBody) {
                try {
                    // The progress indicator is hidden before the isAdded check, so it is
                    // dismissed even when the fragment is no longer attached and no UI update
                    // follows.
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject json = new JSONObject(responseBody);
                    // The reply must be an object with a boolean "status". On success,
                    // "farmfeeddetails" holds a JSON array string. Otherwise "message" holds text
                    // for the user.
                    boolean bSuccess = json.getBoolean("status");
                    if (bSuccess) {
                        String farmanimalsdetails = json.getString("farmfeeddetails");
                        fillRows(farmanimalsdetails);
                     } else {
                        // Display message.
                        String message = json.getString("message");
                        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                     }
                } catch (JSONException ex) {
                    mProgress.hideProgress();
                    // A malformed or incomplete reply ends up here and shows a generic server
                    // error.
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                mProgress.hideProgress();
                // Returns early if the fragment was detached while the request ran, since
                // getResources needs an attached fragment.
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + error, Toast.LENGTH_LONG).show();
            }
        });
        getAsync.execute();
    }

    private void fillRows(String farmanimalsdetails) {

        final Activity activity = getActivity();

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int i, childcount = mParentLinearLayout.getChildCount();
        // All current rows, including unsaved ones the user added, are dropped before the server
        // rows are built.
        mParentLinearLayout.removeAllViews();
        float totalCost = 0;
        try {
            if (!TextUtils.isEmpty(farmanimalsdetails)) {
                JSONArray jsonArrayForm = new JSONArray(farmanimalsdetails);
                int rowCount = jsonArrayForm.length();
                for (i = 0; i < rowCount; i++) {
                    // Each element is itself an array of date, feed details, pounds per day and
                    // cost, read by position 0 to 3.
                    JSONArray jsonArrayRow = jsonArrayForm.getJSONArray(i);
                    View row = layoutInflater.inflate(R.layout.feed_field, null);

                    // Rows are added at index i, so the on-screen order matches the order of the
                    // server array.
                    mParentLinearLayout.addView(row, i);
                    // animalfeeddate
                    mEditFeedDate.setText(jsonArrayRow.getString(0));
                    // animalfeeddetails
                    TextView tvFeedDetails = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_details);
                    tvFeedDetails.setText(jsonArrayRow.getString(1));
                    // lbs per day
                    EditText editFeedPerDay = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_per_day);
                    editFeedPerDay.setText(jsonArrayRow.getString(2));
                    // cost per bag
                    EditText editFeedCost = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_cost);
                    editFeedCost.setText(jsonArrayRow.getString(3));

                    String feed = editFeedPerDay.getText().toString();
                    String cost = editFeedCost.getText().toString();

                    if (!TextUtils.isEmpty(feed) && !TextUtils.isEmpty(cost)) {
                        float feedFloat = Float.parseFloat(feed);
                        float costFloat = Float.parseFloat(cost);
                        // For example, rows of 2.5 lbs at 3 and 1 lb at 4 add up to 7.5 + 4 =
                        // 11.5.
                        totalCost +=  (feedFloat * costFloat);
                    }

                    // Watchers are attached only after the values are set. Filling the fields
                    // therefore does not call totalcost, because this method sums the rows itself.
                    setTextChangedEvent(editFeedPerDay);
                    setTextChangedEvent(editFeedCost);
                }
                // Only an empty array reaches this toast. An empty or missing string skips the
                // block and leaves the total at 0.
                if (rowCount == 0) {
                    // Display message.
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException ex) {

        }

        // If parsing stops on a JSON error, this shows the sum of the rows built so far.
        mTotalCost.setText(String.valueOf(totalCost));
    }

    /**
     * Recomputes the total from the current text of every row, so it stays right after any edit,
     * insertion or deletion. Rows with an empty pounds or cost field add nothing.
     */
    private void totalcost() {

        int i, childcount = mParentLinearLayout.getChildCount();
        float totalCost = 0;
        for (i = 0; i < childcount; i++) {
            TextView mFeed = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_per_day);
            TextView mCost = mParentLinearLayout.getChildAt(i).findViewById(R.id.edit_feed_cost);
            String feed = mFeed.getText().toString();
            String cost = mCost.getText().toString();

            if (!TextUtils.isEmpty(feed) && !TextUtils.isEmpty(cost)) {
                float feedFloat = Float.parseFloat(feed);
                float costFloat = Float.parseFloat(cost);
                totalCost += (feedFloat * costFloat);
            }
        }

        // Written with String.valueOf, so a total of 11.5 shows as "11.5" and an empty list shows
        // "0.0".
        mTotalCost.setText(String.valueOf(totalCost));
        }

    /**
     * This method contians event for EditText on text change event.
     *
     * @param editText - EditText on which event to apply.
     */
    private void setTextChangedEvent (final EditText editText) {
            // Each call adds a new watcher. Fields are passed here once, when their row is
            // created.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Removed the "." if user enters single dot without number.
                    if (s.toString().equalsIgnoreCase(".")) {
                        // Clearing the field edits the text again and fires this watcher with an
                        // empty string, which then recomputes the total without parsing ".".
                        s.clear();
                    } else {
                        totalcost();
                    }
                }
            });
        }
    }
