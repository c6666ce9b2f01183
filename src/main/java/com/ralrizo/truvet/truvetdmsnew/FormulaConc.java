/*
 * Builds an editable concentrate mix: the user picks Concentrate entries from NutritiveList in a
 * multi-choice dialog, types a weight on each row, and sees each row's share of the total weight
 * along with a table of weighted nutrient values. The first time a view is created in the process,
 * the mix's rows are fetched from a web service into OwnMixList. Later views rebuild the rows from
 * that cached list. Any weight edit runs recalcpercent and then recalcnutritivevalues through a
 * text watcher, except while populatelist is filling rows. The static mOwnMixLayout and mEditMix
 * are shared across instances.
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

public class FormulaConc extends Fragment {
    public static final String ARG_NUTRITIVE_ID = "nutritiveid";
    public static final String ARG_EDIT_MIX = "editmix";
    public static final String ARG_FARM_ID = "farmid";

    String mNutritiveId = "0"; // a mix not yet saved: no one passes ARG_NUTRITIVE_ID
    TextView mTxtUserId;
    /**
     * Static, and reassigned in every onCreateView, so it always points at the row container of
     * the most recently created view; every recalculation reads rows from here.
     */
    public static LinearLayout mOwnMixLayout;
    String mReqUserId;

    ShowProgress mProgress;
    boolean mSaved;
    /**
     * While true, the weight watchers skip recalculation, so populatelist can set many weights and
     * recompute once at the end.
     */
    boolean mPopulating;
    /**
     * Static, so it outlives the fragment: it is false only until the first onCreateView fetches
     * from the server, and afterwards new views are rebuilt from the cached OwnMixList.ITEMS.
     */
    public static boolean mEditMix = false;

    String mFarmId;

    public FormulaConc() {
        // Required empty public constructor
    }

    /**
     * Resets the flags on each creation and reads the arguments; mNutritiveId keeps "0" when
     * ARG_NUTRITIVE_ID is absent, and mFarmId stays null when ARG_FARM_ID is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = ShowProgress.getInstance();
        mPopulating = false;
        mSaved = true;
        if (getArguments() != null) {
            mNutritiveId = getArguments().getString(ARG_NUTRITIVE_ID, mNutritiveId);
            mFarmId = getArguments().getString(ARG_FARM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.own_mix, container, false);

        mOwnMixLayout = view.findViewById(R.id.ll_own_mix_layout);
        // Captured as final so the dialog's INSERT callback can inflate new rows long after
        // onCreateView has returned.
        final LayoutInflater inflatell = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Twenty result cells, two per nutrient: the first column holds the weighted percentage
        // and the second holds that percentage scaled by the dm value (see recalcnutritivevalues).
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

        // Two passes, one to size the array and one to fill it, select every Concentrate entry
        // except the one whose id equals mNutritiveId, so the mix cannot list itself; both
        // comparisons ignore case.
        int selcnt = 0;
        for (int x = 0; x < NutritiveList.ITEMS.size(); x++) {
            if (NutritiveList.ITEMS.get(x).nutritive_type.equalsIgnoreCase("Concentrate") && !NutritiveList.ITEMS.get(x).nutritive_id.equalsIgnoreCase(mNutritiveId)) {
                selcnt++;
            }
        }
        final String[] selectedItems = new String[selcnt];
        int y = 0;
        for (int x = 0; x < NutritiveList.ITEMS.size(); x++) {
            if (NutritiveList.ITEMS.get(x).nutritive_type.equalsIgnoreCase("Concentrate") && !NutritiveList.ITEMS.get(x).nutritive_id.equalsIgnoreCase(mNutritiveId)) {
                selectedItems[y] = NutritiveList.ITEMS.get(x).nutritive_name;
                y++;
            }
        }
        // Dialog index x maps to concItemsList.get(x) and selectedItems[x] alike.
        final List<String> concItemsList = Arrays.asList(selectedItems);
        // The dialog writes each toggle straight into this array, so it always holds the latest
        // ticks even though the item listener below is empty.
        final boolean[] checkedItems = new boolean[selcnt];
        AppCompatButton nutritive_add = view.findViewById(R.id.btn_nut_add_mix);
        nutritive_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select Concentrates");
                int siz = mOwnMixLayout.getChildCount();
                // Clear all ticks first and then tick every name that already has a row, so ticks
                // left behind by an earlier cancelled dialog do not carry over; name matching
                // ignores case.
                for (int z = 0; z < checkedItems.length; z++) {
                    checkedItems[z] = false;
                }
                for (int h = 0; h < siz; h++) {
                    TextView ownnutvname = mOwnMixLayout.getChildAt(h).findViewById(R.id.concentrate_name);
                    for (int z = 0; z < checkedItems.length; z++) {
                        if (ownnutvname.getText().toString().equalsIgnoreCase(selectedItems[z])) {
                            checkedItems[z] = true;
                        }
                    }
                }

                builder.setMultiChoiceItems(selectedItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {
                    }
                });

                // Not cancellable, so the dialog can only close through INSERT or CANCEL.
                builder.setCancelable(false);
                builder.setPositiveButton("INSERT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // sz tracks the live child count while rows are added or removed inside
                        // this loop, so the indexes used below stay in range.
                        int sz = mOwnMixLayout.getChildCount();
                        for (int x = 0; x < checkedItems.length; x++) {
                            // A ticked item gets a new row only if no row with that name exists
                            // yet; an unticked item has any row with its name removed.
                            if (checkedItems[x]) {
                                String sitem = concItemsList.get(x);
                                boolean selfound = false;
                                for (int i = 0; i < sz; i++) {
                                    TextView ownnutvname = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_name);
                                    if (ownnutvname.getText().toString().equalsIgnoreCase(sitem)) {
                                        // Setting i to sz ends the search once the first matching
                                        // row is found.
                                        i = sz;
                                        selfound = true;
                                    }
                                }

                                if (!selfound) {
                                    View vname = inflatell.inflate(R.layout.own_mix_field, null);
                                    mOwnMixLayout.addView(vname, mOwnMixLayout.getChildCount());
                                    // The new row was appended at the old count, so child sz is
                                    // the row that was just added.
                                    TextView nutvname = mOwnMixLayout.getChildAt(sz).findViewById(R.id.concentrate_name);
                                    EditText nutvweight = mOwnMixLayout.getChildAt(sz).findViewById(R.id.concentrate_weight);
                                    // A new row is hooked to the watcher before its name is set;
                                    // its weight starts empty, so it adds nothing to the totals
                                    // until the user types one.
                                    setTextChangedEvent(nutvweight);
                                    sz++;
                                    nutvname.setText(sitem);
                                }
                            } else {
                                for (int iz = 0; iz < sz; iz++) {
                                    String sitem = concItemsList.get(x);
                                    TextView ownnutvname = mOwnMixLayout.getChildAt(iz).findViewById(R.id.concentrate_name);
                                    if (ownnutvname.getText().toString().equalsIgnoreCase(sitem)) {
                                        mOwnMixLayout.removeViewAt(iz);
                                        sz--;
                                    }
                                }
                            }
                        }
                        // Runs once after every add and remove, so the percentages and the table
                        // reflect the final set of rows.
                        recalcpercent();
                        recalcnutritivevalues();
                    }
                });

                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        if (!TextUtils.isEmpty(mFarmId) && !mFarmId.equalsIgnoreCase("0")) {
            try {
                String query = String.format("farm_id=%s",
                        URLEncoder.encode(mFarmId, "UTF-8"));
            } catch (Exception ex) {
                return view;
            }
        }

        // On the first view the rows come from the server and the flag is then set; on later views
        // populatelist reuses whatever OwnMixList already holds.
        if (!mEditMix) {
            getComposedList();
            mEditMix = true;
        } else {
            populatelist();
        }
        return view;
    }

    /**
     * URL-encodes the mix id into the query; if encoding fails, a toast is shown and OwnMixList is
     * left untouched.
     */
    private void getComposedList() {
        String query;
        try {
            query = String.format("nutritiveid=%s",
                    URLEncoder.encode(mNutritiveId, "UTF-8"));
        } catch (Exception ex) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + ex.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        // Cleared just before the request, so the rows shown afterwards come only from this
        // response.
        OwnMixList.resetmaps();
        invokeCompListWS(query);
    }

    /**
     * The query is appended directly to the composed_list_url string, so that resource must end
     * where the parameters begin.
     */
    public void invokeCompListWS(String query) {
        // The progress indicator is hidden first in every callback path, before the isAdded check,
        // so it never stays on screen after the fragment has gone.
        mProgress.showProgress(getContext(), "Retrieving...");
        // The activity is captured before the asynchronous call because getActivity can return
        // null by the time a callback runs.
        final Activity activity = getActivity();
        String baseurl = getString(R.string.composed_list_url);
        new WebGet(activity.getApplicationContext(), baseurl + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String response) {
                try {
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject mjson = new JSONObject(response);
                    // Rows are filled only when "status" is true; a false status hides the
                    // progress and shows nothing.
                    if (mjson.getBoolean("status")) {
                        OwnMixList.AddItems(mjson.getString("composedlist"));
                        populatelist();
                    }
                } catch (JSONException ex) {
                    mProgress.hideProgress();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + error, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Inflates one row per OwnMixList item and fills in its name, weight and cost. Child i is read
     * back as the row just added, so the container must start with no rows.
     */
    private void populatelist() {
        mPopulating = true;
        final LayoutInflater inflatell = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < OwnMixList.ITEMS.size(); i++) {
            View vname = inflatell.inflate(R.layout.own_mix_field, null);
            mOwnMixLayout.addView(vname, mOwnMixLayout.getChildCount());

            TextView nutvname = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_name);
            EditText nutvweight = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_weight);
            EditText nutvprice = mOwnMixLayout.getChildAt(i).findViewById(R.id.concentrate_cost);
            // The watcher is attached before the weight is set; mPopulating keeps that setText
            // from triggering a recalculation on every row.
            setTextChangedEvent(nutvweight);
            nutvname.setText(OwnMixList.ITEMS.get(i).nutritivename);
            nutvweight.setText(OwnMixList.ITEMS.get(i).mixweight);
            nutvprice.setText(OwnMixList.ITEMS.get(i).mixcost);
        }
        // A single recalculation after all rows are filled, then the flag is cleared so user edits
        // recalculate again.
        recalcpercent();
        recalcnutritivevalues();
        mPopulating = false;
    }

    /**
     * Sums every row weight, then writes each row's weight divided by the total, times 100, with
     * two decimals. For example, weights 30 and 70 give 30.00 and 70.00; weights "2" and empty
     * give 100.00 and 0.00.
     */
    private void recalcpercent() {
        int szll = mOwnMixLayout.getChildCount();
        float ftotweight = 0.0f;
        for (int x = 0; x < szll; x++) {
            TextView nut_weight = mOwnMixLayout.getChildAt(x).findViewById(R.id.concentrate_weight);
            // Empty or unparseable weights are left out of the total.
            if (!TextUtils.isEmpty(nut_weight.getText())) {
                try {
                    ftotweight = ftotweight + Float.parseFloat(nut_weight.getText().toString());
                } catch (Exception ex) {
                }
            }
        }

        // When the total is zero (no rows, or every weight empty), the method returns early and
        // the old percentages stay on screen.
        if (ftotweight == 0.0f) {
            return;
        }

        for (int x = 0; x < szll; x++) {
            TextView nut_weight = mOwnMixLayout.getChildAt(x).findViewById(R.id.concentrate_weight);
            TextView nut_percent = mOwnMixLayout.getChildAt(x).findViewById(R.id.conc_percentage);
            if (!TextUtils.isEmpty(nut_weight.getText())) {
                try {
                    float fweight = Float.parseFloat(nut_weight.getText().toString());
                    nut_percent.setText(String.format("%.02f", fweight / ftotweight * 100));
                } catch (Exception ex) {
                    nut_percent.setText("0.00");
                }
            } else {
                nut_percent.setText("0.00");
            }
        }
    }

    /**
     * For each row, adds weight × value / 100 for all ten values of the matching NutritiveList
     * entry, then divides each sum by the total weight. For example, rows of 40 and 60 with
     * cp_value 20 and 10 give cp = 8 + 6 = 14, so the percentage is 14 / 100 × 100 = 14.00.
     */
    private void recalcnutritivevalues() {
        int szll1 = mOwnMixLayout.getChildCount();
        float total_weight = 0.0f;
        float dm = 0.0f, cp=0.0f, ee=0.0f, cf = 0.0f, ndf = 0.0f, adf = 0.0f, rdp = 0.0f, udp = 0.0f, ash = 0.0f, tdn = 0.0f;
        for (int h = 0; h < szll1; h++) {
            TextView nut_weight = mOwnMixLayout.getChildAt(h).findViewById(R.id.concentrate_weight);
            TextView nut_name = mOwnMixLayout.getChildAt(h).findViewById(R.id.concentrate_name);
            // find the nutritive entry matching this row's name (defaults to the first entry)
            int nutidx = 0;
            for (int i = 0; i < NutritiveList.ITEMS.size(); i++) {
                if (NutritiveList.ITEMS.get(i).nutritive_name.equalsIgnoreCase(nut_name.getText().toString())) {
                    nutidx = i;
                    break;
                }
            }
            // Values are kept as strings; an empty value counts as 0.0 for this row.
            String sdm = NutritiveList.ITEMS.get(nutidx).dm_value;
            String scp = NutritiveList.ITEMS.get(nutidx).cp_value;
            String see = NutritiveList.ITEMS.get(nutidx).ee_value;
            String scf = NutritiveList.ITEMS.get(nutidx).cf_value;
            String sndf = NutritiveList.ITEMS.get(nutidx).ndf_value;
            String sadf = NutritiveList.ITEMS.get(nutidx).adf_value;
            String srdp = NutritiveList.ITEMS.get(nutidx).rdp_value;
            String sudp = NutritiveList.ITEMS.get(nutidx).udp_value;
            String sash = NutritiveList.ITEMS.get(nutidx).totalash_value;
            String stdn = NutritiveList.ITEMS.get(nutidx).tdn_value;

            // An empty weight counts as 0, so that row adds nothing to the total or to any sum.
            float fweight = 0.0f;
            if (!TextUtils.isEmpty(nut_weight.getText())) {
                fweight = Float.parseFloat(nut_weight.getText().toString());
            }
            total_weight = total_weight + fweight;

            float mdm=0.0f, mcp=0.0f, mee=0.0f, mcf=0.0f, mndf=0.0f, madf=0.0f, mrdp=0.0f,
                    mudp=0.0f, mtotalash=0.0f, mtdn=0.0f;
            mdm = !TextUtils.isEmpty(sdm) ? Float.parseFloat(sdm)  * fweight / 100 : 0.0f;
            mcp = !TextUtils.isEmpty(scp) ? Float.parseFloat(scp) * fweight / 100 : 0.0f;
            mee = !TextUtils.isEmpty(see) ? Float.parseFloat(see) * fweight / 100 : 0.0f;
            mcf = !TextUtils.isEmpty(scf) ? Float.parseFloat(scf) * fweight / 100 : 0.0f;
            mndf = !TextUtils.isEmpty(sndf) ? Float.parseFloat(sndf) * fweight / 100 : 0.0f;
            madf = !TextUtils.isEmpty(sadf) ? Float.parseFloat(sadf) * fweight / 100 : 0.0f;
            mrdp = !TextUtils.isEmpty(srdp) ? Float.parseFloat(srdp) * fweight / 100 : 0.0f;
            mudp = !TextUtils.isEmpty(sudp) ? Float.parseFloat(sudp) * fweight / 100 : 0.0f;
            mtotalash = !TextUtils.isEmpty(sash) ? Float.parseFloat(sash) * fweight / 100 : 0.0f;
            mtdn = !TextUtils.isEmpty(stdn) ? Float.parseFloat(stdn) * fweight / 100 : 0.0f;

            dm = dm + mdm;
            cp = cp + mcp;
            ee = ee + mee;
            cf = cf + mcf;
            ndf = ndf + mndf;
            adf = adf + madf;
            rdp = rdp + mrdp;
            udp = udp + mudp;
            ash = ash + mtotalash;
            tdn = tdn + mtdn;
        }

        // With no weight at all the table is blanked rather than dividing by zero.
        if (total_weight > 0) {
            // The dm pair is handled differently: its first cell is blanked and its second cell
            // shows fdm itself. For example, dm_values 90 and 88 at weights 40 and 60 give (36 +
            // 52.8) / 100 × 100 = 88.80.
            mTxtDMBasisdm.setText("");
            float fdm = dm / total_weight * 100;
            mTxtDMBasisfb.setText(String.format("%.02f", fdm));

            float fcp = cp / total_weight * 100;
            mTxtDMBasiscpdm.setText(String.format("%.02f", fcp));
            // The second column scales the first by fdm / 100. For example, cp 14.00 with fdm 88.8
            // gives 14 × 88.8 / 100 = 12.43.
            mTxtDMBasiscpfb.setText(String.format("%.02f", fcp * fdm / 100));

            float fee = ee / total_weight * 100;
            mTxtDMBasiseedm.setText(String.format("%.02f", fee));
            mTxtDMBasiseefb.setText(String.format("%.02f", fee * fdm / 100));

            float fcf = cf / total_weight * 100;
            mTxtDMBasiscfdm.setText(String.format("%.02f", fcf));
            mTxtDMBasiscffb.setText(String.format("%.02f", fcf * fdm / 100));

            float fndf = ndf / total_weight * 100;
            mTxtDMBasisndfdm.setText(String.format("%.02f", fndf));
            mTxtDMBasisndffb.setText(String.format("%.02f", fndf * fdm / 100));

            float fadf = adf / total_weight * 100;
            mTxtDMBasisadfdm.setText(String.format("%.02f", fadf));
            mTxtDMBasisadffb.setText(String.format("%.02f", fadf * fdm / 100));

            float frdp = rdp / total_weight * 100;
            mTxtDMBasisrdpdm.setText(String.format("%.02f", frdp));
            mTxtDMBasisrdpfb.setText(String.format("%.02f", frdp * fdm / 100));

            float fudp = udp / total_weight * 100;
            mTxtDMBasisudpdm.setText(String.format("%.02f", fudp));
            mTxtDMBasisudpfb.setText(String.format("%.02f", fudp * fdm / 100));

            float fash = ash / total_weight * 100;
            mTxtDMBasistadm.setText(String.format("%.02f", fash));
            mTxtDMBasistafb.setText(String.format("%.02f", fash * fdm / 100));

            float ftdn = tdn / total_weight * 100;
            mTxtDMBasistdndm.setText(String.format("%.02f", ftdn));
            mTxtDMBasistdnfb.setText(String.format("%.02f", ftdn * fdm / 100));
        } else {
            resettable();
        }
    }

    /**
     * Blanks all twenty result cells; used when the total weight is zero.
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
     * Attaches the watcher that keeps the percentages and the table in step with a row's weight
     * field.
     */
    private void setTextChangedEvent(EditText inputedt) {
        inputedt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
                // A lone "." is cleared instead of recalculating; clearing it fires this watcher
                // again with empty text, which then recalculates (when not populating) with this
                // row's weight counted as 0.
                if (arg0.toString().equalsIgnoreCase(".")) {
                    arg0.clear();
                } else {
                    if (!mPopulating) {
                        recalcpercent();
                        recalcnutritivevalues();
                    }
                }
            }

            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }
        });
    }

    private void UpdateFields(JSONObject object) {
        try {
            String phone = object.getString("phonenumber").substring(3);

        } catch (JSONException ex) {

        }
    }

}
