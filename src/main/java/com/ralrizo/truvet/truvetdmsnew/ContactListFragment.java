/*
 * Fetches the contact list for the user id passed in the fragment arguments from a web service and
 * shows it as label/value rows. onCreate takes the user id, onCreateView encodes it into a query
 * string and starts the request, and the callbacks hand the JSON text to fillRows, which rebuilds
 * the rows in mParentLinearLayout. The shared progress indicator is shown before the request and
 * hidden in each callback path.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListFragment extends Fragment {

    /**
     * Argument key for the user id; the hosting activity must set arguments, since onCreate calls
     * getArguments() without a null check.
     */
    public static final String ARG_ITEM_ID = "item_id";
    String mUserId;
    public LinearLayout mParentLinearLayout;

    private ShowProgress mProgress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            //User Id
            mUserId = getArguments().getString(ARG_ITEM_ID);
        }

        mProgress = ShowProgress.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_contact_list, container, false);
        mParentLinearLayout=rootView.findViewById(R.id.parent_contact_list_linear_layout);

        final Activity activity = getActivity();

        String param = "";

        // If encoding fails, a toast reports it and param stays empty, so the request below is
        // still sent to the bare contact list URL.
        try{
            param = String.format("req_user_id=%s",
                    URLEncoder.encode(mUserId, "UTF-8") );
        }catch(Exception e) {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();

        }
        invokeContactListWS(param);

        return rootView;
    }

    private void invokeContactListWS(String param)
    {
        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity activity = getActivity();
        // create task and execute
        String url = getString(R.string.contactlist_url);
        WebGet taskget = new WebGet(getContext(), url + param, new WebGet.OnTaskDoneListener() {
            public void onTaskDone(String result) {
                try {
                    // The progress indicator is hidden before the isAdded check so it does not
                    // stay on screen after the fragment has been removed.
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject jsonObject = new JSONObject(result);
                    // The response must be an object whose contactlist field holds the rows as
                    // JSON text; a missing field or bad JSON falls into the catch, which shows two
                    // blank placeholder rows.
                    fillRows(jsonObject.getString("contactlist"));


                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                    fillRows("");
                }
            }
            @Override
            public void onError(String errorMsg) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + errorMsg, Toast.LENGTH_LONG).show();
                fillRows("");
            }
        });
        taskget.execute();
    }

    private void fillRows(String contact_string)
    {
        final Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing first means each call fully replaces the previous rows rather than appending to
        // them.
        mParentLinearLayout.removeAllViews();

        try {
            if ((!TextUtils.isEmpty(contact_string))) {
                final JSONArray jsonoutput = new JSONArray(contact_string);
                int count = jsonoutput.length();

                for(int i=0;i<count;i++)
                {
                    // Each row is an inner array with the label at index 0 and the value at index
                    // 1.
                    JSONArray row = jsonoutput.getJSONArray(i);

                    // add the layout
                    View addView = inflater.inflate(R.layout.contact_list, null);
                    // Inserting at index 0 reverses the server order: for
                    // [["Phone","1"],["Email","2"]] the Email row ends up above the Phone row. The
                    // newest view is always child 0, which is why the lookups below read
                    // getChildAt(0).
                    mParentLinearLayout.addView(addView, 0);

                    TextView txt_field = mParentLinearLayout.getChildAt(0).findViewById(R.id.contact_text);
                    txt_field.setText(row.getString(0));

                    txt_field = mParentLinearLayout.getChildAt(0).findViewById(R.id.contact_text_field);
                    txt_field.setText(row.getString(1));
                }
            }

            else
            {
                // First Row
                View addView = inflater.inflate(R.layout.contact_list, null);
                // An empty string shows two blank placeholder rows instead of an empty list.
                mParentLinearLayout.addView(addView, 0);

                TextView txt_field = mParentLinearLayout.getChildAt(0).findViewById(R.id.contact_text);

                txt_field = mParentLinearLayout.getChildAt(0).findViewById(R.id.contact_text_field);

                // Second Row
                addView = inflater.inflate(R.layout.contact_list, null);
                mParentLinearLayout.addView(addView, 1);

                txt_field = mParentLinearLayout.getChildAt(1).findViewById(R.id.contact_text);

                txt_field = mParentLinearLayout.getChildAt(1).findViewById(R.id.contact_text_field);
            }


        } catch (JSONException e) {
            // A parse error part-way through keeps the rows already added and shows the error as a
            // toast.
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
}
