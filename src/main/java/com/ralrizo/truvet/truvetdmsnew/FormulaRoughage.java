/*
 * Lets the user build a roughage mix by weight and shows each ingredient's share and the mix's
 * weighted nutrient values. onCreateView lists every roughage in NutritiveList except the current
 * nutritive, and an add button opens a multi-choice dialog that adds or removes rows in the shared
 * mOwnMixLayout container. On the first creation, while the static mEditMix flag is false, the
 * saved mix is fetched from a web service into OwnMixList; later creations rebuild rows straight
 * from OwnMixList. Each row's weight field carries a watcher that reruns recalcpercent and then
 * recalcnutritivevalues, except while mPopulating is set during a bulk fill.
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
 * Fragment for composing a mix of roughages by weight. It shows each roughage's share of the
 * mix and the weighted nutrient values of the whole mix in two columns.
 */
public class FormulaRoughage extends Fragment {


    /**
     * Argument keys read in onCreate. ARG_NUTRITIVE_ID picks both the mix to fetch and the
     * roughage left out of the picker.
     */
    public static final String ARG_NUTRITIVE_ID = "nutritiveid";
    public static final String ARG_FARM_ID = "farmid";
    /**
     * Container whose children are the inflated own_mix_field rows. Every calculation walks its
     * children, so its row order and count are the mix. Because it is static, it holds the
     * container of the most recently created view.
     */
    public static LinearLayout mOwnMixLayout;
    public static final String ARG_EDIT_MIX = "editmix";
    ShowProgress mProgress;
    String mNutritiveId = "0"; // a mix not yet saved: no one passes ARG_NUTRITIVE_ID
    String mFarmId;
    String mReqUserId;

    /**
     * True only inside populatelist, so the weight watchers don't recalculate once for each filled
     * row.
     */
    boolean mPopulating;
    /**
     * Static, so it outlives this fragment instance. Once it is set after the first fetch, later
     * instances rebuild from the already loaded OwnMixList instead of calling the service again.
     */
    public static boolean mEditMix;
    TextView mTxtUserId;
    boolean mSaved;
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

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public FormulaRoughage() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgress = ShowProgress.getInstance();
        mPopulating = false;
        mSaved = true;
        if (getArguments() != null) {
            // The current value is passed as the default, so a missing argument keeps the id at
            // "0".
            mNutritiveId = getArguments().getString(ARG_NUTRITIVE_ID, mNutritiveId);
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.own_mix, container, false);

        mOwnMixLayout = view.findViewById(R.id.ll_own_mix_layout);

        // Declared final so the INSERT listener below can inflate new rows with it.
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each nutrient has a pair of labels. The _1 label gets the weight-averaged value, and the
        // _2 label gets that value scaled by the mix dry-matter percent.
        mTxtDMBasisdm = view.findViewById(R.id.dm_1_txt);
        mTxtDMBasisfb = view.findViewById(R.id.dm_2_txt);

        mTxtDMBasiscpdm = view.findViewById(R.id.cp_1_txt);
        mTxtDMBasiscpfb = view.findViewById(R.id.cp_2_txt);

        mTxtDMBasiseedm = view.findViewById(R.id.ee_1_txt);
        mTxtDMBasiseefb = view.findViewById(R.id.ee_2_txt);

        mTxtDMBasiscfdm = view.findViewById(R.id.cf_1_txt);
        mTxtDMBasiscffb = view.findViewById(R.id.cf_2_txt);

        mTxtDMBasisndfdm = view.findViewById(R.id.ndf_1_txt);
        mTxtDMBasisndffb = view.findViewById(R.id.ndf_2_txt);

        mTxtDMBasisadfdm = view.findViewById(R.id.adf_1_txt);
        mTxtDMBasisadffb = view.findViewById(R.id.adf_2_txt);

        mTxtDMBasisrdpdm = view.findViewById(R.id.rdp_1_txt);
        mTxtDMBasisrdpfb = view.findViewById(R.id.rdp_2_txt);

        mTxtDMBasisudpdm = view.findViewById(R.id.udp_1_txt);
        mTxtDMBasisudpfb = view.findViewById(R.id.udp_2_txt);

        mTxtDMBasistadm = view.findViewById(R.id.ta_1_txt);
        mTxtDMBasistafb = view.findViewById(R.id.ta_2_txt);

        mTxtDMBasistdndm = view.findViewById(R.id.tdn_1_txt);
        mTxtDMBasistdnfb = view.findViewById(R.id.tdn_2_txt);

        // This takes two passes. The first counts the roughages other than the current
        // nutritive so the array can be sized, and the second fills it in the same order. The type
        // check ignores case.
        int roughageCount = 0;
        for (int i = 0; i < NutritiveList.ITEMS.size(); i++) {
            if (NutritiveList.ITEMS.get(i).nutritive_type.equalsIgnoreCase(NutritiveList.ROUGHAGE) && !NutritiveList.ITEMS.get(i).nutritive_id.equalsIgnoreCase(mNutritiveId)) {
                roughageCount++;
            }
        }
        final String[] roughages = new String[roughageCount];
        int j = 0;
        for (int i = 0; i < NutritiveList.ITEMS.size(); i++) {
            if (NutritiveList.ITEMS.get(i).nutritive_type.equalsIgnoreCase(NutritiveList.ROUGHAGE) && !NutritiveList.ITEMS.get(i).nutritive_id.equalsIgnoreCase(mNutritiveId)) {
                roughages[j] = NutritiveList.ITEMS.get(i).nutritive_name;
                j++;
            }
        }
        // Arrays.asList returns a fixed-size view over roughages, so selectedItems.get(i) is
        // roughages[i].
        final List<String> selectedItems = Arrays.asList(roughages);
        // One flag per entry of roughages. It lives as long as the view, so the dialog and its
        // INSERT handler share it across every opening.
        final boolean[] checkedItems = new boolean[roughageCount];
        final AppCompatButton addnutrientsbutton = view.findViewById(R.id.btn_nut_add_mix);
        // A new dialog is built on each press. Cancel is disabled, so only INSERT or CANCEL closes
        // it.
        addnutrientsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select Roughages");

                // Pre-check the roughages already present in the mix
                int itemCount = mOwnMixLayout.getChildCount();
                // Cleared on every opening, so a row removed since the last dialog does not stay
                // checked.
                for (int i = 0; i < checkedItems.length; i++)
                    checkedItems[i] = false;
                // A row whose name matches a roughage, ignoring case, checks that roughage, so the
                // dialog opens showing the current mix.
                for (int i = 0; i < itemCount; i++) {
                    TextView txtname = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_name);
                    for (int j = 0; j < checkedItems.length; j++) {
                        if (txtname.getText().toString().equalsIgnoreCase(roughages[j]))
                            checkedItems[j] = true;
                    }
                }


                // The dialog writes each toggle into checkedItems itself. That is why this
                // listener can stay empty and INSERT can read the final choices from the array.
                builder.setMultiChoiceItems(roughages, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                    }
                });
                builder.setCancelable(false);

                builder.setPositiveButton("INSERT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read once, then raised or lowered by hand as rows are added or removed,
                        // so it keeps tracking the child count during the loop.
                        int itemCount = mOwnMixLayout.getChildCount();
                        // checkedItems, roughages and selectedItems share indices, so index i
                        // names the same roughage in all three.
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                String selecteditem = selectedItems.get(i);
                                boolean exists = false;
                                // Names are compared case-insensitively, so a roughage already
                                // in the mix is not added twice. Setting j to itemCount ends the
                                // search.
                                for (int j = 0; j < itemCount; j++) {
                                    TextView txtname = mOwnMixLayout.getChildAt(j).findViewById(R.id.concentrate_name);
                                    if (txtname.getText().toString().equalsIgnoreCase(selecteditem)) {
                                        exists = true;
                                        j = itemCount;
                                    }
                                }
                                if (!exists) {
                                    // Rows are appended at the end, so before the increment the
                                    // new row sits at index itemCount. For example, with 3 rows
                                    // the new one is child 3.
                                    View nutritive = layoutInflater.inflate(R.layout.own_mix_field, null);
                                    mOwnMixLayout.addView(nutritive, mOwnMixLayout.getChildCount());
                                    TextView txtname = mOwnMixLayout.getChildAt(itemCount).findViewById(R.id.concentrate_name);
                                    EditText txtweight = mOwnMixLayout.getChildAt(itemCount).findViewById(R.id.concentrate_weight);
                                    // The watcher is attached before the name is set. Setting the
                                    // name changes a different view, so it does not trigger a
                                    // recalculation.
                                    setTextChangedEvent(txtweight);
                                    itemCount++;
                                    txtname.setText(selecteditem);
                                }
                            } else {
                                // An unchecked roughage removes any row with that name.
                                // itemCount is lowered to keep the loop within the child count.
                                for (int j = 0; j < itemCount; j++) {
                                    String selecteditem = selectedItems.get(i);
                                    TextView txtname = mOwnMixLayout.getChildAt(j).findViewById(R.id.concentrate_name);
                                    if (txtname.getText().toString().equalsIgnoreCase(selecteditem)) {
                                        mOwnMixLayout.removeViewAt(j);
                                        itemCount--;
                                    }
                                }
                            }
                        }
                        // Runs once after all additions and removals, percentages first. An empty
                        // weight counts as zero, so newly added rows change neither result until a
                        // weight is typed.
                        recalcpercent();
                        recalcnutritivevalues();
                    }
                });

                // CANCEL leaves the rows as they were. Toggles made in the dialog stay in
                // checkedItems until the next opening resets them.
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing, but close the dialog

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        if (!TextUtils.isEmpty(mFarmId) && !mFarmId.equalsIgnoreCase("0")) {
            try {
                String farmidreq = String.format("farm_id=%s", URLEncoder.encode(mFarmId, "UTF-8"));
            } catch (Exception ex) {
                return view;
            }
        }
        // The first creation fetches the saved mix and sets the flag. Later creations rebuild rows
        // from OwnMixList as it stands, with no network call.
        if (!mEditMix) {
            getComposedList();
            mEditMix = true;
        } else
            populatelist();

        return view;
    }

    /**
     * Builds the query "nutritiveid=<id>" with the id URL-encoded, clears OwnMixList and starts
     * the request. If encoding fails, a toast is shown and nothing is fetched.
     */
    private void getComposedList() {

        String prodreq;
        try {
            prodreq = String.format("nutritiveid=%s", URLEncoder.encode(mNutritiveId, "UTF-8"));
        } catch (Exception ex) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + ex.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared before the request so the response's items are not added on top of an earlier
        // mix.
        OwnMixList.resetmaps();
        invokeCompListWS(prodreq);

        return;
    }

    /**
     * Sends a GET to composed_list_url with params joined directly after it, no separator added.
     * If the response's "status" is true, its "composedlist" string is loaded into OwnMixList and
     * the rows are built. A progress dialog shows until either callback runs.
     */
    public void invokeCompListWS(String params) {

        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity activity = getActivity();
        String url = getString(R.string.composed_list_url);

        new WebGet(activity.getApplicationContext(), url + params, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String responseString) {
                try {
                    mProgress.hideProgress();
                    // The response can arrive after the fragment has left its activity. The
                    // progress dialog is hidden first so it closes either way, and after that
                    // nothing touches resources or views.
                    if (!isAdded()) return;
                    JSONObject resultobj = new JSONObject(responseString);
                    // A false status ends here with no rows built and no message shown.
                    if (resultobj.getBoolean("status")) {
                        OwnMixList.AddItems(resultobj.getString("composedlist"));
                        populatelist();
                    }
                } catch (JSONException e) {
                    // Also reached when the body is not JSON or lacks "status" or "composedlist".
                    mProgress.hideProgress();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String e) {
                // Same order as in onTaskDone: the progress dialog is hidden first, and the toast
                // is shown only while the fragment is attached.
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + e, Toast.LENGTH_LONG).show();
            }
        }).execute();

    }

    /**
     * Adds one row per OwnMixList item with its name, weight and cost, then recalculates once.
     */
    private void populatelist() {
        mPopulating = true;
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int itemcount = OwnMixList.ITEMS.size();
        for (int i = 0; i < itemcount; i++) {
            View weightlistitem = layoutInflater.inflate(R.layout.own_mix_field, null);
            mOwnMixLayout.addView(weightlistitem, mOwnMixLayout.getChildCount());
            // getChildAt(i) is the row just added only while the container started empty, as it
            // does after a fresh inflate. Any rows already present would shift the indices.
            TextView txtname = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_name);
            EditText txtweight = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_weight);
            EditText txtcost = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_cost);
            // The watcher is attached before the weight is filled in, so setText fires it.
            // mPopulating is what stops a recalculation for each row.
            setTextChangedEvent(txtweight);
            txtname.setText(OwnMixList.ITEMS.get(i).nutritivename);
            txtweight.setText(OwnMixList.ITEMS.get(i).mixweight);
            txtcost.setText(OwnMixList.ITEMS.get(i).mixcost);
        }
        recalcpercent();
        recalcnutritivevalues();
        mPopulating = false;
    }

    /**
     * Sets each row's percentage label to its weight over the sum of all parseable weights, to two
     * decimals. For example, weights 2 and 6 give a total of 8, so the labels show 25.00 and
     * 75.00.
     */
    private void recalcpercent() {

        int itemcount = mOwnMixLayout.getChildCount();
        float total = (float) 0.0;
        for (int i = 0; i < itemcount; i++) {
            TextView txtweight = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_weight);
            if (!TextUtils.isEmpty(txtweight.getText())) {
                try {
                    // Text that does not parse as a float adds nothing to the total instead of
                    // stopping the sum.
                    total += Float.parseFloat(txtweight.getText().toString());
                } catch (Exception e) {

                }
            }
        }
        // With a zero total (no rows, or all weights empty, zero or unparseable), the percentage
        // labels keep their previous text.
        if (total != (float) 0.0) {
            for (int j = 0; j < itemcount; j++) {
                TextView txtweight = mOwnMixLayout.getChildAt(j).findViewById(R.id.concentrate_weight);
                TextView txtpercent = mOwnMixLayout.getChildAt(j).findViewById(R.id.conc_percentage);
                if (!TextUtils.isEmpty(txtweight.getText())) {
                    try {
                        float tp = (Float.parseFloat(txtweight.getText().toString()) / total) * 100;
                        txtpercent.setText(String.format("%.02f", tp));
                    } catch (Exception e) {
                        // An unparseable weight shows 0.00, while the other rows still divide by
                        // the total that left it out.
                        txtpercent.setText("0.00");
                    }
                } else {
                    txtpercent.setText("0.00");
                }
            }
        }
    }

    /**
     * Looks up each row's roughage by name in NutritiveList and recomputes the nutrient table
     * from the entered weights.
     */
    private void recalcnutritivevalues() {

        int itemcount = mOwnMixLayout.getChildCount();
        float totalweight = (float) 0.0;

        float invdm = (float) 0.0;
        float invcp = (float) 0.0;
        float invee = (float) 0.0;
        float invcf = (float) 0.0;
        float invndf = (float) 0.0;
        float invadf = (float) 0.0;
        float invrdp = (float) 0.0;
        float invudp = (float) 0.0;
        float invta = (float) 0.0;
        float invtdn = (float) 0.0;

        for (int i = 0; i < itemcount; i++) {
            TextView txtweight = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_weight);
            TextView txtname = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_name);

            // The row's name is matched against NutritiveList ignoring case, and the first match
            // is used.
            int jentry = 0;
            for (int j = 0; j < NutritiveList.ITEMS.size(); j++) {
                if (NutritiveList.ITEMS.get(j).nutritive_name.equalsIgnoreCase(txtname.getText().toString())) {
                    jentry = j;
                    break;
                }
            }
            String dm_value = NutritiveList.ITEMS.get(jentry).dm_value;
            String cp_value = NutritiveList.ITEMS.get(jentry).cp_value;
            String ee_value = NutritiveList.ITEMS.get(jentry).ee_value;
            String cf_value = NutritiveList.ITEMS.get(jentry).cf_value;
            String ndf_value = NutritiveList.ITEMS.get(jentry).ndf_value;
            String adf_value = NutritiveList.ITEMS.get(jentry).adf_value;
            String rdp_value = NutritiveList.ITEMS.get(jentry).rdp_value;
            String udp_value = NutritiveList.ITEMS.get(jentry).udp_value;
            String totalash_value = NutritiveList.ITEMS.get(jentry).totalash_value;
            String tdn_value = NutritiveList.ITEMS.get(jentry).tdn_value;

            // An empty weight adds zero to the total weight and to every nutrient sum.
            float mixweight = 0;
            if (!TextUtils.isEmpty(txtweight.getText())) {
                mixweight = Float.parseFloat(txtweight.getText().toString());
            }
            totalweight += mixweight;

            // Each sum adds the stored value times the weight over 100, and an empty value adds
            // nothing. Example: roughage A with dm 90 at weight 10 and roughage B with dm 20 at
            // weight 30 give invdm = 9 + 6 = 15 over a total weight of 40.
            invdm += (!TextUtils.isEmpty(dm_value)) ? (Float.parseFloat(dm_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invcp += (!TextUtils.isEmpty(cp_value)) ? (Float.parseFloat(cp_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invee += (!TextUtils.isEmpty(ee_value)) ? (Float.parseFloat(ee_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invcf += (!TextUtils.isEmpty(cf_value)) ? (Float.parseFloat(cf_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invndf += (!TextUtils.isEmpty(ndf_value)) ? (Float.parseFloat(ndf_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invadf += (!TextUtils.isEmpty(adf_value)) ? (Float.parseFloat(adf_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invrdp += (!TextUtils.isEmpty(rdp_value)) ? (Float.parseFloat(rdp_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invudp += (!TextUtils.isEmpty(udp_value)) ? (Float.parseFloat(udp_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invta += (!TextUtils.isEmpty(totalash_value)) ? (Float.parseFloat(totalash_value) * mixweight) / (float) 100.0 : (float) 0.0;
            invtdn += (!TextUtils.isEmpty(tdn_value)) ? (Float.parseFloat(tdn_value) * mixweight) / (float) 100.0 : (float) 0.0;
        }
        // The positive-total guard keeps the divisions below from dividing by zero. Otherwise
        // every label is cleared.
        if (totalweight > (float) 0.0) {
            mTxtDMBasisdm.setText("");
            // Continuing the example, dmbasisdm = 15 / 40 * 100 = 37.5. The DM row leaves its
            // first label blank and shows 37.50 in the second.
            float dmbasisdm = (invdm / totalweight) * 100;
            mTxtDMBasisfb.setText(String.format("%.02f", dmbasisdm));
            // Each nutrient's first label is its weight-averaged value. With cp 10 and 5 at
            // weights 10 and 30, invcp = 1 + 1.5 = 2.5, and dmbasiscp = 2.5 / 40 * 100 = 6.25.
            float dmbasiscp = (invcp / totalweight) * 100;
            mTxtDMBasiscpdm.setText(String.format("%.02f", dmbasiscp));
            // The second label scales that average by the mix DM percent: 6.25 * 37.5 / 100 =
            // 2.34375, shown as 2.34.
            float dmbasiscpfb = dmbasiscp * dmbasisdm / (float) 100.0;
            mTxtDMBasiscpfb.setText(String.format("%.02f", dmbasiscpfb));

            float dmbasisee = (invee / totalweight) * 100;
            mTxtDMBasiseedm.setText(String.format("%.02f", dmbasisee));
            float dmbasiseefb = dmbasisee * dmbasisdm / (float) 100.0;
            mTxtDMBasiseefb.setText(String.format("%.02f", dmbasiseefb));

            float dmbasiscf = (invcf / totalweight) * 100;
            mTxtDMBasiscfdm.setText(String.format("%.02f", dmbasiscf));
            float dmbasiscffb = dmbasiscf * dmbasisdm / (float) 100.0;
            mTxtDMBasiscffb.setText(String.format("%.02f", dmbasiscffb));

            float dmbasisndf = (invndf / totalweight) * 100;
            mTxtDMBasisndfdm.setText(String.format("%.02f", dmbasisndf));
            float dmbasisndffb = dmbasisndf * dmbasisdm / (float) 100.0;
            mTxtDMBasisndffb.setText(String.format("%.02f", dmbasisndffb));

            float dmbasisadf = (invadf / totalweight) * 100;
            mTxtDMBasisadfdm.setText(String.format("%.02f", dmbasisadf));
            float dmbasisadffb = dmbasisadf * dmbasisdm / (float) 100.0;
            mTxtDMBasisadffb.setText(String.format("%.02f", dmbasisadffb));

            float dmbasisrdp = (invrdp / totalweight) * 100;
            mTxtDMBasisrdpdm.setText(String.format("%.02f", dmbasisrdp));
            float dmbasisrdpfb = dmbasisrdp * dmbasisdm / (float) 100.0;
            mTxtDMBasisrdpfb.setText(String.format("%.02f", dmbasisrdpfb));

            float dmbasisudp = (invudp / totalweight) * 100;
            mTxtDMBasisudpdm.setText(String.format("%.02f", dmbasisudp));
            float dmbasisudpfb = dmbasisudp * dmbasisdm / (float) 100.0;
            mTxtDMBasisudpfb.setText(String.format("%.02f", dmbasisudpfb));

            float dmbasisT = (invta / totalweight) * 100;
            mTxtDMBasistadm.setText(String.format("%.02f", dmbasisT));
            float dmbasisTfb = dmbasisT * dmbasisdm / (float) 100.0;
            mTxtDMBasistafb.setText(String.format("%.02f", dmbasisTfb));

            float dmbasisTDN = (invtdn / totalweight) * 100;
            mTxtDMBasistdndm.setText(String.format("%.02f", dmbasisTDN));
            float dmbasisTDNfb = dmbasisTDN * dmbasisdm / (float) 100.0;
            mTxtDMBasistdnfb.setText(String.format("%.02f", dmbasisTDNfb));
        } else {
            resettable();
        }
    }

    /**
     * Blanks both labels of every nutrient. Used when the mix has no positive total weight.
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

    /**
     * Hooks a weight field so that each edit recalculates percentages, then nutrient values, in
     * that order.
     */
    private void setTextChangedEvent(final EditText txtNumberField) {

        txtNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lone "." cannot be parsed as a float, so it is cleared. Clearing changes the
                // text again, and that second pass sees an empty field and recalculates.
                if (s.toString().equalsIgnoreCase(".")) {
                    s.clear();
                } else {
                    // During populatelist the recalculation is skipped here and done once at the
                    // end.
                    if (!mPopulating) {
                        recalcpercent();
                        recalcnutritivevalues();
                    }
                }
            }
        });
    }

    private void UpdateFields(JSONObject jsonObj) {

        try {
            String strMobileNo = jsonObj.getString("phonenumber").substring(3);
        } catch (JSONException e) {
        }
    }
}
