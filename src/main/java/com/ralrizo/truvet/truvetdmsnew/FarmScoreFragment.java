/*
 * Shows a farm's score figures for cows or buffaloes, fetched from a web service and laid out
 * beside fixed goal texts. onCreate reads the farm id from the arguments, and onCreateView wires
 * the cow/buffalo radio group and checks the cow button, which fires the group listener (when the
 * button was not already checked) and sends the first request. Each selection goes getscore, then
 * invokeFarmScoreWS, then the WebGet callback, then fillRows, which writes eleven comma-separated
 * values into the layout. mFarmId and mParentLinearLayout are set in the lifecycle methods and
 * read later by the request and the response.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing the farm score for cows or buffaloes.
 */
public class FarmScoreFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "summaryselected";
    /**
     * Argument key for the farm id sent as the farmid query value; onCreate reads it only when the
     * ARG_ITEM_ID key is also present.
     */
    public static final String ARG_FARM_ID = "farm_id";

    private String mFarmId;
    private ShowProgress mProgress;
    private RadioButton mRbCow;
    /**
     * fillRows looks up all value views inside it, so onCreateView must set it before any response
     * arrives.
     */
    public LinearLayout mParentLinearLayout;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FarmScoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with setArguments, since getArguments() is dereferenced
        // directly; without the ARG_ITEM_ID key mFarmId stays null and the title is left as it is.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mFarmId = getArguments().getString(ARG_FARM_ID);
            // The toolbar is looked up in the host activity's layout. When the activity is
            // recreated, the restored fragment gets here before the layout is set, so it is absent.
            Toolbar toolbar = getActivity().findViewById(R.id.farm_score_toolbar);
            if (toolbar != null)
                toolbar.setTitle("Farm Score");
        }

        // The same progress object is shown in invokeFarmScoreWS and hidden in its callbacks.
        mProgress = ShowProgress.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_farm_score, container, false);

        mRbCow = rootView.findViewById(R.id.radioButtonCow);
        RadioGroup cowBuffGroup = rootView.findViewById(R.id.radiogroup_cowbuff);

        mParentLinearLayout = rootView.findViewById(R.id.parent_farm_score_linear_layout);

        // Runs on every change of the checked button, so switching between cow and buffalo sends a
        // new request each time.
        cowBuffGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice goes by the button's position in the group: index 0 sends "Cow", and
                // any other index sends "Buffalo", including -1 if the view is not a direct child
                // of the group.
                View radioButton = cowBuffGroup.findViewById(checkedId);
                int radioIndex = cowBuffGroup.indexOfChild(radioButton);
                if (radioIndex == 0)
                    getscore("Cow");
                else
                    getscore("Buffalo");
            }
        });

        // Checking the cow button triggers the listener above, so the cow score loads as soon as
        // the view is created.
        mRbCow.setChecked(true);

        return rootView;
    }

    /**
     * Builds the query string for the chosen animal type and passes it on to invokeFarmScoreWS.
     */
    private void getscore(String animaltype)
    {
        final Activity activity = getActivity();

        String param = "";

        try {

            // Both values are URL-encoded. For a farm id of "12 A" and type "Cow", the result is
            // "farmid=12+A&animaltype=Cow". The caller appends this to the URL string with no
            // separator.
            param = String.format("farmid=%s",
                    URLEncoder.encode(mFarmId, "UTF-8"));
            param += String.format("&animaltype=%s",
                    URLEncoder.encode(animaltype, "UTF-8"));
        }
        catch (Exception ex)
        {
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error) + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        invokeFarmScoreWS(param);
    }

    private void invokeFarmScoreWS(String param)
    {
        // The dialog is shown before the request, and every callback path hides it again.
        mProgress.showProgress(getContext(), "Retrieving...");

        final Activity activity = getActivity();

        String url = getString(R.string.farm_score_url);

        WebGet webget = new WebGet(getContext(), url + param, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String output) {

                try {
                    // Hiding comes before the isAdded check, so the dialog is dismissed even when
                    // the fragment was detached while waiting; after detaching, getResources and
                    // the layout lookups could not be used.
                    mProgress.hideProgress();
                    if (!isAdded()) return;

                    JSONObject jOutput = new JSONObject(output);

                    // The JSONObject constructor and getBoolean both throw JSONException, for text
                    // that is not JSON or a missing "status" key, and the catch below turns that
                    // into a toast.
                    Boolean status = jOutput.getBoolean("status");

                    if (status)
                    {
                         String farmScore = jOutput.getString("farmscore");

                         fillRows(farmScore);
                    }
                    else {
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.no_records_found),
                                Toast.LENGTH_LONG).show();
                    }

                }
                catch (JSONException ex) {
                    mProgress.hideProgress();

                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error) + ex.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                mProgress.hideProgress();
                if (!isAdded()) return;

                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error) + error,
                        Toast.LENGTH_LONG).show();
            }
        });

        webget.execute();
    }


    /**
     * Writes one response into the views found under mParentLinearLayout. The values come in fixed
     * positional order and the goals are constant strings.
     */
    private void fillRows(String farmScore){

        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The regex also strips spaces around each comma, so "370, 52 ,60" gives "370", "52",
        // "60". Trailing empty items are dropped by split. At least eleven values are needed, and
        // any extras are ignored.
        String[] resultArray = farmScore.split("\\s*,\\s*");

        TextView calvInterval = mParentLinearLayout.findViewById(R.id.calving_interval);
        TextView avgDaysToHeat = mParentLinearLayout.findViewById(R.id.avg_days_to_heat);
        TextView cowsinheatpostcalve= mParentLinearLayout.findViewById(R.id.cowsinheatpostcalve);
        TextView avgdaystofirstbreed= mParentLinearLayout.findViewById(R.id.avgdaystofirstbreed);
        TextView avgdaystoconceive= mParentLinearLayout.findViewById(R.id.avgdaystoconceive);
        TextView cowsopentwenty = mParentLinearLayout.findViewById(R.id.cowsopentwenty);
        TextView dryperiodlength = mParentLinearLayout.findViewById(R.id.dryperiodlength);
        TextView agefirstcalving = mParentLinearLayout.findViewById(R.id.agefirstcalving);
        TextView agefirstbreeding = mParentLinearLayout.findViewById(R.id.agefirstbreeding);
        TextView cowswiththreeai = mParentLinearLayout.findViewById(R.id.cowswiththreeai);
        TextView cowswithmorethreeai = mParentLinearLayout.findViewById(R.id.cowswithmorethreeai);

        TextView goal_1 = mParentLinearLayout.findViewById(R.id.goal_1_txt);
        TextView goal_2 = mParentLinearLayout.findViewById(R.id.goal_2_txt);
        TextView goal_3 = mParentLinearLayout.findViewById(R.id.goal_3_txt);
        TextView goal_4 = mParentLinearLayout.findViewById(R.id.goal_4_txt);
        TextView goal_5 = mParentLinearLayout.findViewById(R.id.goal_5_txt);
        TextView goal_6 = mParentLinearLayout.findViewById(R.id.goal_6_txt);
        TextView goal_7 = mParentLinearLayout.findViewById(R.id.goal_7_txt);
        TextView goal_8 = mParentLinearLayout.findViewById(R.id.goal_8_txt);
        TextView goal_9 = mParentLinearLayout.findViewById(R.id.goal_9_txt);
        TextView goal_10 = mParentLinearLayout.findViewById(R.id.goal_10_txt);
        TextView goal_11 = mParentLinearLayout.findViewById(R.id.goal_11_txt);

        // These goal texts do not come from the response and do not change with the animal type;
        // they are rewritten on every response.
        goal_1.setText("365-380");
        goal_2.setText("45-60");
        goal_3.setText("50-70");
        goal_4.setText("15");
        goal_5.setText("50-60");
        goal_6.setText("85-100");
        goal_7.setText("24");
        goal_8.setText("> 90");
        goal_9.setText("< 10");
        goal_10.setText("90");
        goal_11.setText("10");

        // Array positions 0 to 10 map, in order, to the eleven value views looked up above.
        calvInterval.setText(resultArray[0]);
        avgDaysToHeat.setText(resultArray[1]);
        cowsinheatpostcalve.setText(resultArray[2]);
        avgdaystofirstbreed.setText(resultArray[3]);
        avgdaystoconceive.setText(resultArray[4]);
        cowsopentwenty.setText(resultArray[5]);
        dryperiodlength.setText(resultArray[6]);
        agefirstcalving.setText(resultArray[7]);
        agefirstbreeding.setText(resultArray[8]);
        cowswiththreeai.setText(resultArray[9]);
        cowswithmorethreeai.setText(resultArray[10]);

    }
}
