/*
 * Lists a farm's users for the role picked in a dropdown and shows each as an inflated row inside
 * mParentLinearLayout. The retrieve button builds a farmid query pair and passes it to
 * invokeUserListWS, which chooses the manager or consultant list URL from the role text and runs a
 * WebGet. When the response succeeds, UpdateFields rebuilds the rows from a JSON array of arrays.
 * Changing the role clears the rows, so the listed rows always belong to one role. The add button
 * appends blank rows, so the same container holds both fetched rows and new rows.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the managers or consultants of a farm, selected by role.
 */
public class ManageUsersFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Argument key for the farm id used in every user list request.
     */
    public static final String ARG_FARM_ID = "farm_id";
    Button mAddRow;
    Button mRetrieve;
    private ShowProgress mProgress;
    /**
     * The row container of this fragment's view. ManageUsersActivity reads the rows from it.
     */
    public LinearLayout mParentLinearLayout;
    AutoCompleteTextView mSpnRoles;
    /**
     * Last role text seen by the text watcher, compared case-insensitively to tell a real role
     * change from a repeat.
     */
    String mInitialValue;
    /**
     * Stays null when the arguments lack ARG_FARM_ID.
     */
    private String mFarmId;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ManageUsersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle.
        if (getArguments().containsKey(ARG_FARM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
        // A shared progress instance, shown by invokeUserListWS and hidden in each callback path.
        mProgress = ShowProgress.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_user_mgmt, container, false);
        mParentLinearLayout = rootView.findViewById(R.id.parent_linear_medical_layout);
        // Seeded before the watcher is attached so the setText below does not clear rows when the
        // resource text matches "Manager" case-insensitively.
        mInitialValue="Manager";
        mSpnRoles = rootView.findViewById(R.id.spn_user_roles);
        mSpnRoles.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The text is read from the view, not from charSequence, so the comparison uses
                // the full current value.
                String currVal = mSpnRoles.getText().toString();

                // Clear the listed users when the role changes.
                if(!currVal.equalsIgnoreCase(mInitialValue)) {
                    mInitialValue=currVal;
                    mParentLinearLayout.removeAllViews();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Sets the starting role and runs the watcher above.
        mSpnRoles.setText(getString(R.string.manager));
        initroles();
        mAddRow = rootView.findViewById(R.id.button_add_row);
        final Activity activity = getActivity();

        mAddRow.setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                // With exactly one row in the container, the click is ignored. With zero or two or
                // more rows, a row is added.
                if(mParentLinearLayout.getChildCount()==1) {
                    return;
                }
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.user_mgmt, null);
                // Appending at getChildCount() puts the new row last, so the lookup below at
                // getChildCount()-1 finds that same row.
                mParentLinearLayout.addView(rowView, mParentLinearLayout.getChildCount());
                CheckBox cb = mParentLinearLayout.getChildAt(mParentLinearLayout.getChildCount()-1).findViewById(R.id.chkbox_del_user);
                // Blank rows have nothing to delete, so their delete checkbox is hidden.
                cb.setVisibility(View.GONE);
            }

        });

        mRetrieve = rootView.findViewById(R.id.button_retrieve_data);

        mRetrieve.setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                // No request is sent until a role is chosen.
                if(TextUtils.isEmpty(mSpnRoles.getText().toString())) {
                    return;
                }

                String data = "";
                try {
                    // invokeUserListWS appends this pair directly to the end of the list URL,
                    // with no separator added.
                    data = String.format("farmid=%s",
                                             URLEncoder.encode(mFarmId,"UTF-8"));
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error)
                                    + e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                invokeUserListWS(data);
            }

        });
        return rootView;
    }

    /**
     * invoke List web service.
     */

    private void invokeUserListWS(String param) {
        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity activity = getActivity();

        // Only the text "Manager", in any letter case, selects the manager list. Any other role
        // selects the consultant list.
        String URL = mSpnRoles.getText().toString().equalsIgnoreCase("Manager") ? getString(R.string.user_mgr_list) :
                                                       getString(R.string.user_con_list);
        WebGet webGet = new WebGet(getContext(), URL + param,
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String responseData) {


                        try {
                            JSONObject resp = null;
                            // Progress is hidden before the isAdded check so the dialog does not
                            // stay up when the fragment has been detached in the meantime.
                            mProgress.hideProgress();
                            // getResources() and the row views need an attached fragment, so a
                            // detached fragment ignores the response.
                            if (!isAdded()) return;
                            resp = new JSONObject(responseData);
                            if (resp.getBoolean("status") == true) {

                                // "userlist" is read as a string, so an array value comes back as
                                // its JSON text and UpdateFields parses it again.
                                if (TextUtils.isEmpty(resp.getString("userlist"))) {
                                    Toast.makeText(
                                            activity.getApplicationContext(),
                                            getResources().getString(
                                                    R.string.no_records_found),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    UpdateFields(resp.getString("userlist"));
                                }
                            } else {
                                Toast.makeText(
                                        activity.getApplicationContext(),
                                        getResources().getString(
                                                R.string.no_records_found),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(
                                    activity.getApplicationContext(),
                                    getResources().getString(R.string.error)
                                            + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        mProgress.hideProgress();
                        // As above, the toast needs an attached fragment.
                        if (!isAdded()) return;
                        Toast.makeText(
                                activity.getApplicationContext(),
                                getResources().getString(R.string.error)
                                        + message, Toast.LENGTH_LONG).show();
                    }
                });
        webGet.execute();
    }

    /**
     * Replaces all rows with one row per inner array of the JSON text. Each inner array holds id,
     * name, phone and email at indexes 0 to 3. For example, [["7","Ann","+1 5551234","a@x"]] gives
     * one row. A malformed element stops the loop, keeps the rows built so far and shows an error
     * toast.
     */
    private void UpdateFields(String response) {
        final Activity activity = getActivity();
        JSONArray respJsonArray = null;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Remove all rows first.
        mParentLinearLayout.removeAllViews();
        try {
            if (!TextUtils.isEmpty(response)) {
                respJsonArray = new JSONArray(response);
                int len = respJsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONArray result = respJsonArray.getJSONArray(i);

                    View rowView = inflater.inflate(R.layout.user_mgmt,
                            null);

                    mParentLinearLayout.addView(rowView, i);

                    TextView entry_id = mParentLinearLayout
                            .getChildAt(i).findViewById(R.id.user_id);
                    entry_id.setText(result.getString(0));
                    TextView name = mParentLinearLayout
                            .getChildAt(i).findViewById(R.id.user_name);
                    name.setText(result.getString(1));
                    TextView user_phone = mParentLinearLayout
                            .getChildAt(i).findViewById(R.id.user_phone);
                    // Drop the three-character country code prefix. A shorter value is shown as
                    // it is.
                    String phone = result.getString(2);
                    // For example, "+1 5551234" is shown as "5551234".
                    user_phone.setText(phone.length() < 3 ? phone : phone.substring(3));
                    // The phone field of a fetched row is shown as read-only.
                    user_phone.setEnabled(false);

                    TextView user_email = mParentLinearLayout
                            .getChildAt(i).findViewById(R.id.user_email);
                    user_email.setText(result.getString(3));
                }
            }
        }  catch(JSONException e){
            Toast.makeText(
                    activity.getApplicationContext(),
                    getResources().getString(R.string.error)
                            + e.getMessage(),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Fills the role dropdown from the user_roles string array. It needs mSpnRoles, so it runs
     * only after that view is found in onCreateView.
     */
    public void initroles() {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        getResources()
                                .getStringArray(R.array.user_roles));
                mSpnRoles.setAdapter(adapter);

    }
}
