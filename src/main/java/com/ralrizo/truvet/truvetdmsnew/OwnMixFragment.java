/*
 * Lets the user compose a mix of concentrate feeds, with a weight and a cost per kg on each row,
 * and shows each row's share of the weight, the total weight, the cost per kg and a weighted table
 * of nutritive values. onCreate reads the mix's nutritive id from the arguments. onCreateView
 * binds the table and builds the list of selectable concentrates from NutritiveList. It then
 * either fetches the saved rows into OwnMixList through a web service, or rebuilds them from
 * OwnMixList when the static mEditMix flag is already set. Edits to weight or cost, and the
 * dialog's INSERT button, call recalcpercent and then recalcnutritivevalues, which read every row
 * straight from the static mOwnMixLayout. mPopulating suppresses per-field recalculation while
 * rows are filled in bulk.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.NutritiveList;
import com.ralrizo.truvet.truvetdmsnew.dummy.OwnMixList;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Own Mix Module Fragment.
 */
public class OwnMixFragment extends Fragment {

    /**
     * Keys of the fragment arguments.
     */
    public static final String ARG_FARM_ID = "farmid";
    public static final String ARG_EDIT_MIX = "editmix";
    /**
     * Of these keys, onCreate reads only ARG_NUTRITIVE_ID, and only when the bundle contains it.
     */
    public static final String ARG_NUTRITIVE_ID = "nutritiveid";

    /**
     * Shared progress indicator from ShowProgress.getInstance(). It is shown before the web
     * request and hidden in every callback path.
     */
    ShowProgress mProgress;
    boolean mSaved;
    /**
     * True only while populatelist fills rows from OwnMixList, so the text watchers skip
     * recalculating once per setText call.
     */
    boolean mPopulating;
    String mReqUserId;
    String mFarmId;
    /**
     * Id of the mix being composed. It is left out of the concentrate choices and is sent as the
     * nutritiveid query value.
     */
    String mNutritiveId;
    /**
     * Static, so it outlives this fragment instance. Once a fragment has fetched the list, later
     * instances rebuild rows from the cached OwnMixList instead of calling the web service again.
     */
    public static boolean mEditMix = false;
    /**
     * Static container holding one inflated own_mix_field row per concentrate, each with a name, a
     * weight, a cost and a percentage. All the recalculation methods read their input from these
     * rows.
     */
    public static LinearLayout mOwnMixLayout;
    TextView mTxtDMBasisdm;
    TextView mTxtDMBasisfb;
    TextView mTxtDMBasiscpdm;
    TextView mTxtDMBasiscpfb;
    TextView mTxtDMBasiseedm;
    TextView mTxtDMBasiseefb;
    TextView mTxtDMBasiscfdm;
    TextView mTxtDMBasiscffb;
    TextView mTxtDMBasisndfdm;
    TextView mTxtDMBasisndffb;
    TextView mTxtDMBasisadfdm;
    TextView mTxtDMBasisadffb;
    TextView mTxtDMBasisrdpdm;
    TextView mTxtDMBasisrdpfb;
    TextView mTxtDMBasisudpdm;
    TextView mTxtDMBasisudpfb;
    TextView mTxtDMBasistadm;
    TextView mTxtDMBasistafb;
    TextView mTxtDMBasistdndm;
    TextView mTxtDMBasistdnfb;
    TextView mTxtCostPerKg;
    TextView mTxtTotalWt;

    TextView mTxtUserId;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OwnMixFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgress = ShowProgress.getInstance();

        // getArguments() is dereferenced without a check, so the fragment must be created with an
        // arguments bundle. Without ARG_NUTRITIVE_ID, mNutritiveId stays null.
        final Bundle bundle = getArguments();
        if (bundle.containsKey(ARG_NUTRITIVE_ID)) {
            mNutritiveId = bundle.getString(ARG_NUTRITIVE_ID);
        }
        mPopulating = false;
        mSaved = true;
    }  //end onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Create the view.
        View rootView = inflater.inflate(R.layout.own_mix, container, false);
        // Rows are added to and removed from this layout. Its children are the source of truth for
        // the mix.
        mOwnMixLayout = rootView.findViewById(R.id.ll_own_mix_layout);

        // Set up UI.
        Activity activity = getActivity();
        // Kept as a local so the INSERT handler can inflate new rows after this method returns.
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The table pairs a "dm" and an "fb" text view for each nutritive value;
        // recalcnutritivevalues fills both and resettable blanks both.
        mTxtDMBasisdm = rootView.findViewById(R.id.dm_1_txt);
        mTxtDMBasisfb = rootView.findViewById(R.id.dm_2_txt);
        mTxtDMBasiscpdm = rootView.findViewById(R.id.cp_1_txt);
        mTxtDMBasiscpfb = rootView.findViewById(R.id.cp_2_txt);
        mTxtDMBasiseedm = rootView.findViewById(R.id.ee_1_txt);
        mTxtDMBasiseefb = rootView.findViewById(R.id.ee_2_txt);
        mTxtDMBasiscfdm = rootView.findViewById(R.id.cf_1_txt);
        mTxtDMBasiscffb = rootView.findViewById(R.id.cf_2_txt);
        mTxtDMBasisndfdm = rootView.findViewById(R.id.ndf_1_txt);
        mTxtDMBasisndffb = rootView.findViewById(R.id.ndf_2_txt);
        mTxtDMBasisadfdm = rootView.findViewById(R.id.adf_1_txt);
        mTxtDMBasisadffb = rootView.findViewById(R.id.adf_2_txt);
        mTxtDMBasisrdpdm = rootView.findViewById(R.id.rdp_1_txt);
        mTxtDMBasisrdpfb = rootView.findViewById(R.id.rdp_2_txt);
        mTxtDMBasisudpdm = rootView.findViewById(R.id.udp_1_txt);
        mTxtDMBasisudpfb = rootView.findViewById(R.id.udp_2_txt);
        mTxtDMBasistadm = rootView.findViewById(R.id.ta_1_txt);
        mTxtDMBasistafb = rootView.findViewById(R.id.ta_2_txt);
        mTxtDMBasistdndm = rootView.findViewById(R.id.tdn_1_txt);
        mTxtDMBasistdnfb = rootView.findViewById(R.id.tdn_2_txt);
        mTxtTotalWt = rootView.findViewById(R.id.total_weight_kg);
        mTxtCostPerKg = rootView.findViewById(R.id.total_cost_per_kg);

        // The first pass only counts eligible concentrates so the names array can be sized
        // exactly. The second pass fills it using the same two filters.
        int concCount = 0;
        for (int  i = 0; i < NutritiveList.ITEMS.size(); i++) {
            if (!NutritiveList.ITEMS.get(i).nutritive_type.equalsIgnoreCase("Concentrate")) {
                continue;
            }

            // Skips the mix's own entry so a mix can't list itself as an ingredient. With a null
            // mNutritiveId, equalsIgnoreCase returns false and nothing is skipped.
            if (NutritiveList.ITEMS.get(i).nutritive_id.equalsIgnoreCase(mNutritiveId)) {
                continue;
            }

            concCount++;
        }
        String values[] = new String[concCount];
        // Reset so it serves as the write index in the fill pass. After that pass it again equals
        // the array length.
        concCount = 0;
        for (int  i = 0; i < NutritiveList.ITEMS.size(); i++) {
            if (!NutritiveList.ITEMS.get(i).nutritive_type.equalsIgnoreCase("Concentrate")) {
                continue;
            }

            if (NutritiveList.ITEMS.get(i).nutritive_id.equalsIgnoreCase(mNutritiveId)) {
                continue;
            }

            values[concCount] = NutritiveList.ITEMS.get(i).nutritive_name;
            concCount++;
        }

        // A fixed-size list view over values, used by the INSERT handler to look up the name at
        // index j.
        final List valueList = Arrays.asList(values);
        // Parallel to values: checkedItems[j] tells whether values[j] is selected. It is shared
        // between the dialog and its INSERT handler.
        final boolean[] checkedItems = new boolean[concCount];

        // Add a concentrate.
        AppCompatButton btnAddMix = rootView.findViewById(R.id.btn_nut_add_mix);
        // Each click builds a fresh dialog whose checks mirror the rows currently present in
        // mOwnMixLayout.
        btnAddMix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select Concentrates");

                // All checks are cleared first, so choices left over from a cancelled dialog don't
                // carry into this one.
                int totalcount = mOwnMixLayout.getChildCount();
                for (int j = 0; j < checkedItems.length; j++) {
                    checkedItems[j] = false;
                }

                for (int i = 0; i < totalcount; i++) {
                    View feildview = mOwnMixLayout.getChildAt(i);

                    TextView tvNutritiveName = feildview.findViewById(R.id.concentrate_name);
                    for (int j = 0; j < checkedItems.length; j++) {
                        // A check is set when a row's name matches a choice ignoring case. For
                        // example, a row named "Maize" checks the choice "maize".
                        if (tvNutritiveName.getText().toString().equalsIgnoreCase(values[j])) {
                            checkedItems[j] = true;
                        }
                    }
                }

                // The empty listener is enough because the dialog writes each toggle back into
                // checkedItems, and the INSERT handler reads the final choices from that array.
                builder.setMultiChoiceItems(values, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {

                    }
                });

                // Set the positive/yes button click listener.
                builder.setCancelable(false);
                // Syncs the rows to the choices: checked names get a row if they lack one, and
                // unchecked names lose any matching row. The totals are then recomputed once.
                builder.setPositiveButton("INSERT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Kept in step with the layout as rows are added or removed, so later
                        // searches in this pass see the current rows.
                        int totalcount = mOwnMixLayout.getChildCount();

                        boolean found = false;
                        for (int j = 0; j < checkedItems.length; j++) {
                            if (checkedItems[j]) {
                                String name = (String) valueList.get(j);

                                // Reset for each checked name, so a match found for one name
                                // doesn't suppress adding the next one.
                                found = false;
                                for (int i = 0; i < totalcount; i++) {
                                    View feildview = mOwnMixLayout.getChildAt(i);

                                    TextView tvNutritiveName = feildview.findViewById(R.id.concentrate_name);
                                    if (tvNutritiveName.getText().toString().equalsIgnoreCase(name)) {
                                        found = true;
                                        break;
                                    }
                                }

                                // If not found add a new row...
                                if (!found) {
                                    View view = mInflater.inflate(R.layout.own_mix_field, null);
                                    mOwnMixLayout.addView(view, mOwnMixLayout.getChildCount());

                                    // The new row was appended at the end, so before the increment
                                    // below its index equals totalcount. For example, with 2
                                    // existing rows the new row sits at index 2.
                                    TextView tvNutritiveName = mOwnMixLayout.getChildAt(totalcount).findViewById(R.id.concentrate_name);
                                    EditText etWeight = mOwnMixLayout.getChildAt(totalcount).findViewById(R.id.concentrate_weight);
                                    EditText etCost = mOwnMixLayout.getChildAt(totalcount).findViewById(R.id.concentrate_cost);
                                    setTextChangedEvent(etWeight);
                                    setTextChangedEvent(etCost);

                                    // Counts the new row so that names checked later in this pass
                                    // find it and don't add a duplicate.
                                    totalcount++;

                                    tvNutritiveName.setText(name);
                                }
                            } else {
                                // For an unchecked choice, every row carrying that name is
                                // removed, and the count shrinks with each removal.
                                for (int i = 0; i < totalcount; i++) {
                                    String name = (String) valueList.get(j);

                                    View feildview = mOwnMixLayout.getChildAt(i);

                                    TextView tvNutritiveName = feildview.findViewById(R.id.concentrate_name);
                                    if (tvNutritiveName.getText().toString().equalsIgnoreCase(name)) {
                                        mOwnMixLayout.removeViewAt(i);
                                        totalcount--;
                                    }
                                }
                            }
                        }

                        // Percentages must be computed before the nutritive table; both read the
                        // same rows.
                        recalcpercent();
                        recalcnutritivevalues();
                    }
                });

                // Set the negative/no button click listener.
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    // Cancel leaves the rows unchanged. Any toggles the dialog wrote into
                    // checkedItems are cleared on the next open.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Encode the farm id, if one is set.
        if (!TextUtils.isEmpty(mFarmId) && !mFarmId.equalsIgnoreCase("0")) {
            String query;
            try {
                query = String.format("farm_id=%s",
                        URLEncoder.encode(mFarmId, "UTF-8"));
            } catch (Exception ex) {
                // If encoding throws, the view is returned before the mix rows are fetched or
                // rebuilt.
                return rootView;
            }
        }

        // The first creation fetches the saved mix and sets the static flag. Later creations
        // rebuild rows from the OwnMixList items already held.
        if (mEditMix == false) {
            // Get the composed list.
            getComposedList();
            mEditMix = true;
        } else {
            populatelist();
        }

        return rootView;
    } //end onCreateView

    /**
     * Encodes the nutritive id as the query, clears OwnMixList and starts the fetch. On an
     * encoding failure it shows a toast and stops without touching the list.
     */
    private void getComposedList() {
        // Compose query string here.
        String query;
        try {
            query = String.format("nutritiveid=%s",
                    URLEncoder.encode(mNutritiveId, "UTF-8"));
        } catch (Exception ex) {
            Toast.makeText(
                    getActivity().getApplicationContext(), getResources().getString(R.string.error) + ex.toString(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Clears earlier items so the response doesn't add to a previous mix's rows.
        OwnMixList.resetmaps();

        // The call is asynchronous. The rows appear later, in onTaskDone.
        invokeCompListWS(query);
    }

    /**
     * Method to invoke the 'get composed list' Web service.
     */
    public void invokeCompListWS(String query) {

        // Shows a progress indicator that every callback path hides again.
        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity activity = getActivity();

        // The query is appended to the resource URL with no separator added, so the stored URL
        // must already end where the query belongs.
        String url = this.getString(R.string.composed_list_url);
        // Initialize a new WebGet to invoke the Web service.
        new WebGet(activity.getApplicationContext(), url.concat(query),
                new WebGet.OnTaskDoneListener() {

                    @Override
                    public void onError(String errString) {
                        mProgress.hideProgress();
                        // Returns early when the fragment is no longer attached, because
                        // getResources() needs an attached fragment.
                        if (!isAdded()) return;
                        // Handle the error.
                        Toast.makeText(
                                activity.getApplicationContext(),
                                getResources().getString(R.string.error) + errString, Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onTaskDone(String responseData) {

                        // Process the response from the Web service.
                        try {
                            mProgress.hideProgress();
                            // After the progress is hidden, a detached fragment ignores the
                            // response, because populatelist needs the activity and the view.
                            if (!isAdded()) return;

                            JSONObject jsonObj = new JSONObject(responseData);
                            // A false status leaves OwnMixList empty and adds no rows.
                            if (jsonObj.getBoolean("status")) {
                                OwnMixList.AddItems(jsonObj.getString("composedlist"));

                                populatelist();
                            }
                        } catch (JSONException jex) {
                            // Hides the progress again because the failure may come from new
                            // JSONObject, before the first hide ran.
                            mProgress.hideProgress();
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    getResources().getString(R.string.error) + jex.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    } //end onTaskDone
                }).execute(); //end WebGet
    } //end invokeCompListWS

    /**
     * Appends one row per OwnMixList item, fills its name, weight and cost, and then recalculates
     * once. It expects mOwnMixLayout to start empty.
     */
    private  void populatelist() {
        // Set before any setText, so the weight and cost watchers skip recalculating for each
        // field as it is filled.
        mPopulating = true;
        Activity activity = getActivity();
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int count = OwnMixList.ITEMS.size();

        for (int i = 0; i < count; i++) {
            View view = mInflater.inflate(R.layout.own_mix_field, null);
            mOwnMixLayout.addView(view, mOwnMixLayout.getChildCount());

            // getChildAt(i) is the row just appended only because the layout held no rows before
            // this loop.
            TextView tvNutritiveName = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_name);
            EditText etWeight = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_weight);
            EditText etCost = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_cost);
            setTextChangedEvent(etWeight);
            setTextChangedEvent(etCost);

            tvNutritiveName.setText(OwnMixList.ITEMS.get(i).nutritivename);
            etWeight.setText(OwnMixList.ITEMS.get(i).mixweight);
            etCost.setText(OwnMixList.ITEMS.get(i).mixcost);
        }

        // A single recalculation after all rows are filled replaces the per-field ones the flag
        // suppressed.
        recalcpercent();
        recalcnutritivevalues();
        // Cleared so that later user edits trigger recalculation again.
        mPopulating = false;
    }

    /**
     * Sets each row's share of the total weight, the total weight and the weighted cost per kg.
     * For example, 30 kg at 20 and 70 kg at 10 give shares of 30.00 and 70.00, a total of 100.00
     * and a cost per kg of 1300/100 = 13.00.
     */
    private void recalcpercent() {
        float totalweight = 0.0f;
        float totalcost = 0.0f;
        float weight;
        int totalcount = mOwnMixLayout.getChildCount();

        for (int i = 0; i < totalcount; i++) {
            View feildview = mOwnMixLayout.getChildAt(i);

            TextView etWeight = feildview.findViewById(R.id.concentrate_weight);
            TextView etCost = feildview.findViewById(R.id.concentrate_cost);

            // Rows with an empty weight are left out of both totals.
            if (!TextUtils.isEmpty(etWeight.getText())) {
                try {
                    totalweight = totalweight + Float.parseFloat(etWeight.getText().toString());
                    // The weight is added before the cost is parsed. A row with a valid weight but
                    // an empty or unparsable cost still counts toward the weight, while the
                    // exception skips its cost.
                    totalcost = totalcost + (Float.parseFloat(etWeight.getText().toString()) * Float.parseFloat(etCost.getText().toString()));
                } catch (Exception ex) {

                }
            }
        }

        // A zero total shows every share as 0.00, which also keeps the division below from
        // dividing by zero.
        if (totalweight != 0.0) {
            for (int i = 0; i < totalcount; i++) {
                View feildview = mOwnMixLayout.getChildAt(i);

                TextView etWeight = feildview.findViewById(R.id.concentrate_weight);
                TextView txtPercent = feildview.findViewById(R.id.conc_percentage);

                if (!TextUtils.isEmpty(etWeight.getText())) {
                    try {
                        weight = Float.parseFloat(etWeight.getText().toString());
                        // Share as a percentage with two decimals. For example, 25 out of 200
                        // shows 12.50.
                        txtPercent.setText(String.format("%.02f", ((weight / totalweight) * 100.0f)));
                    } catch (Exception ex) {
                        txtPercent.setText("0.00");
                    }
                } else {
                    txtPercent.setText("0.00");
                }
            }
        } else {
            for (int i = 0; i < totalcount; i++) {
                ((TextView) mOwnMixLayout.getChildAt(i).findViewById(R.id.conc_percentage)).setText("0.00");
            }
        }

        // A total weight of 0 shows as 0.00.
        mTxtTotalWt.setText(String.format("%.02f", totalweight));
        if (totalweight != 0.0) {
            // The cost per kg is the sum of weight times cost, divided by the total weight.
            mTxtCostPerKg.setText(String.format("%.02f", totalcost / totalweight));
        } else {
            // With no weight the text is "0.0", not the two-decimal form.
            mTxtCostPerKg.setText("0.0");
        }
    }

    /**
     * Sums weight × value / 100 over the rows for each nutritive value, then sets each as a
     * percentage of the total weight. For example, 40 kg at cp 20 and 60 kg at cp 10 give cp = 8 +
     * 6 = 14, shown as 14.00.
     */
    private void recalcnutritivevalues() {
        float totalweight = 0.0f;
        float dm = 0.0f;
        float cp = 0.0f;
        float ee = 0.0f;
        float cf = 0.0f;
        float ndf = 0.0f;
        float adf = 0.0f;
        float rdp = 0.0f;
        float udp = 0.0f;
        float totalash = 0.0f;
        float tdn = 0.0f;
        float weight;
        // The rows are read afresh on every call, so rows added or removed by the dialog are
        // included right away.
        int totalcount = mOwnMixLayout.getChildCount();

        for (int i = 0; i < totalcount; i++) {
            View feildview = mOwnMixLayout.getChildAt(i);

            TextView etWeight = feildview.findViewById(R.id.concentrate_weight);
            TextView etNutritiveName = feildview.findViewById(R.id.concentrate_name);

            // Defaults to 0, so a row whose name matches no NutritiveList item takes its values
            // from the first item.
            int id = 0;
            for (int j = 0; j < NutritiveList.ITEMS.size(); j++) {

                // The name matching ignores case, and the first match wins when names repeat.
                if(NutritiveList.ITEMS.get(j).nutritive_name
                        .equalsIgnoreCase(etNutritiveName.getText()
                                .toString())){
                    id = j;
                    break;
                }
            }

            String dm_value = NutritiveList.ITEMS.get(id).dm_value;
            String cp_value = NutritiveList.ITEMS.get(id).cp_value;
            String ee_value = NutritiveList.ITEMS.get(id).ee_value;
            String cf_value = NutritiveList.ITEMS.get(id).cf_value;
            String ndf_value = NutritiveList.ITEMS.get(id).ndf_value;
            String adf_value = NutritiveList.ITEMS.get(id).adf_value;
            String rdp_value = NutritiveList.ITEMS.get(id).rdp_value;
            String udp_value = NutritiveList.ITEMS.get(id).udp_value;
            String totalash_value = NutritiveList.ITEMS.get(id).totalash_value;
            String tdn_value = NutritiveList.ITEMS.get(id).tdn_value;

            // An empty weight counts as 0. A lone "." never reaches the parse because the watcher
            // clears it.
            if (!TextUtils.isEmpty(etWeight.getText())) {
                weight = Float.parseFloat(etWeight.getText().toString());
            }
            else{
                weight = 0.0f;
            }

            // Each row's weight counts toward the total even when some of its values are empty, so
            // an empty value lowers that average.
            totalweight = totalweight + weight;

            // Each nutritive value is skipped on its own when empty, so one missing value doesn't
            // block the others.
            if (!TextUtils.isEmpty(dm_value)) {
                dm = dm + ((weight * Float.parseFloat(dm_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(cp_value)) {
                cp = cp + ((weight * Float.parseFloat(cp_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(ee_value)) {
                ee = ee + ((weight * Float.parseFloat(ee_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(cf_value)) {
                cf = cf + ((weight * Float.parseFloat(cf_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(ndf_value)) {
                ndf = ndf + ((weight * Float.parseFloat(ndf_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(adf_value)) {
                adf = adf + ((weight * Float.parseFloat(adf_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(rdp_value)) {
                rdp = rdp + ((weight * Float.parseFloat(rdp_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(udp_value)) {
                udp = udp + ((weight * Float.parseFloat(udp_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(totalash_value)) {
                totalash = totalash + ((weight * Float.parseFloat(totalash_value)) / 100.0f);
            }

            if (!TextUtils.isEmpty(tdn_value)) {
                tdn = tdn + ((weight * Float.parseFloat(tdn_value)) / 100.0f);
            }
        }

        // No weight means nothing to average, so the table is blanked rather than divided by zero.
        if (totalweight > 0.0) {
            float dm_value = 0.0f;
            // The weighted average dm percentage; it also scales every fb column below.
            dm_value = (dm / totalweight * 100.0f);
            // The dm row shows its average only in the fb column and leaves the dm column blank.
            mTxtDMBasisdm.setText("");
            mTxtDMBasisfb.setText(String.format("%.02f", dm_value ));

            float cp_value = (cp / totalweight * 100.0f);
            mTxtDMBasiscpdm.setText(String.format("%.02f", cp_value ));
            // fb = dm-column value × average dm / 100. For example, cp 14 with dm 90 shows 12.60.
            mTxtDMBasiscpfb.setText(String.format("%.02f", ((cp_value * dm_value) / 100.0f )));

            float ee_value = (ee / totalweight * 100.0f);
            mTxtDMBasiseedm.setText(String.format("%.02f", ee_value ));
            mTxtDMBasiseefb.setText(String.format("%.02f", ((ee_value * dm_value) / 100.0f )));

            float cf_value = (cf / totalweight * 100.0f);
            mTxtDMBasiscfdm.setText(String.format("%.02f", cf_value ));
            mTxtDMBasiscffb.setText(String.format("%.02f", ((cf_value * dm_value) / 100.0f )));

            float ndf_value = (ndf / totalweight * 100.0f);
            mTxtDMBasisndfdm.setText(String.format("%.02f", ndf_value ));
            mTxtDMBasisndffb.setText(String.format("%.02f", ((ndf_value * dm_value) / 100.0f )));

            float adf_value = (adf / totalweight * 100.0f);
            mTxtDMBasisadfdm.setText(String.format("%.02f", adf_value ));
            mTxtDMBasisadffb.setText(String.format("%.02f", ((adf_value * dm_value) / 100.0f )));

            float rdp_value = (rdp / totalweight * 100.0f);
            mTxtDMBasisrdpdm.setText(String.format("%.02f", rdp_value ));
            mTxtDMBasisrdpfb.setText(String.format("%.02f", ((rdp_value * dm_value) / 100.0f )));

            float udp_value = (udp / totalweight * 100.0f);
            mTxtDMBasisudpdm.setText(String.format("%.02f", udp_value ));
            mTxtDMBasisudpfb.setText(String.format("%.02f", ((udp_value * dm_value) / 100.0f )));

            float totalash_value = (totalash / totalweight * 100.0f);
            mTxtDMBasistadm.setText(String.format("%.02f", totalash_value ));
            mTxtDMBasistafb.setText(String.format("%.02f", ((totalash_value * dm_value) / 100.0f )));

            float tdn_value = (tdn / totalweight * 100.0f);
            mTxtDMBasistdndm.setText(String.format("%.02f", tdn_value ));
            mTxtDMBasistdnfb.setText(String.format("%.02f", ((tdn_value * dm_value) / 100.0f )));
        }
        else{
            // Blanks the table when no row has any weight, including when there are no rows at
            // all.
            resettable();
        }
    }

    /**
     * Clears both columns of all ten nutritive rows. The total weight and cost per kg are left to
     * recalcpercent.
     */
    private void resettable() {
        mTxtDMBasisdm.setText("");
        mTxtDMBasisfb.setText("");
        mTxtDMBasiscpdm.setText("");
        mTxtDMBasiscpfb.setText("");
        mTxtDMBasiseedm.setText("");
        mTxtDMBasiseefb.setText("");
        mTxtDMBasiscfdm.setText("");
        mTxtDMBasiscffb.setText("");
        mTxtDMBasisndfdm.setText("");
        mTxtDMBasisndffb.setText("");
        mTxtDMBasisadfdm.setText("");
        mTxtDMBasisadffb.setText("");
        mTxtDMBasisrdpdm.setText("");
        mTxtDMBasisrdpfb.setText("");
        mTxtDMBasisudpdm.setText("");
        mTxtDMBasisudpfb.setText("");
        mTxtDMBasistadm.setText("");
        mTxtDMBasistafb.setText("");
        mTxtDMBasistdndm.setText("");
        mTxtDMBasistdnfb.setText("");
    }

    // Set the onTextChangedEvent.
    private void setTextChangedEvent(final EditText editText) {
        // Attached to both the weight field and the cost field of each row, so any edit refreshes
        // the totals and the table.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lone "." would make Float.parseFloat throw in recalcnutritivevalues, which has
                // no catch around the weight parse, so it is cleared instead.
                if (s.toString().equalsIgnoreCase(".")){
                    // Clearing changes the text again, which calls this watcher once more with an
                    // empty value. That call runs the recalculation, so this one returns.
                    s.clear();
                    return;
                }
                // Skipped while populatelist is filling rows. That method recalculates once when
                // it finishes.
                if (mPopulating == false) {
                    recalcpercent();
                    recalcnutritivevalues();
                }
            }
        });
    }

    // Reads the phone number without its prefix.
    private void UpdateFields(JSONObject json) {
        try {
            // substring(3) drops the first three characters and keeps the rest in a local. A
            // missing key throws JSONException, which is ignored below, but a value shorter than
            // three characters throws StringIndexOutOfBoundsException, which this catch does not
            // handle.
            String contactNo = json.getString("phonenumber").substring(3);
        } catch (JSONException jex) {
            // Error parsing the JSON object; ignore.
        }

    } //end UpdateFields.
}
