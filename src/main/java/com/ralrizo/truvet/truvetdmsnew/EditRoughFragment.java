/*
 * Lets a farm user pick, add and edit roughage nutritive values, and shows each nutrient on a
 * second basis derived from the dry-matter percentage. On creation it reads the logged-in user's
 * farm id, ties each nutrient input field to a computed partner field through text watchers, and
 * requests the nutritive list from the server into the shared NutritiveList. initList then sorts
 * that list and offers the roughage entries as autocomplete suggestions. Picking a suggestion
 * copies its stored values into the inputs, which fires the watchers. Saving validates the inputs,
 * posts them as JSON, and on success updates NutritiveList in place and returns the form to pick
 * mode.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.NutritiveList;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form has two modes: pick mode shows the autocomplete of existing names, and add mode shows a
 * plain text field for a new name. mSelectedNutritiveId and mSelectedFarmId record which entry is
 * being edited and whether it may be saved.
 */
public class EditRoughFragment extends Fragment {
    TextView mTxtDMBasisdm;
    /**
     * Holds the DM percentage, whether typed or loaded by setFields. Every computed field is
     * scaled by this value, so its watcher recomputes all nine of them.
     */
    TextView mTxtDMBasisfb;
    /**
     * Each nutrient uses a pair of fields: the one ending in "dm" is the value that is typed,
     * loaded and saved, and the one ending in "fb" shows that value scaled by DM. The same pattern
     * holds for ee, cf, ndf, adf, rdp, udp, ta and tdn.
     */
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
     * Only one of these two layouts is visible at a time: the auto layout in pick mode and the
     * edit layout in add mode.
     */
    TextInputLayout mTxtRoughEditLay;
    TextInputLayout mTxtRoughAutoLay;
    private AutoCompleteTextView mSpnFeed;
    TextInputEditText mTxtName;
    /**
     * Farm id of the entry being edited; "0" marks a standard entry, which locks the fields and is
     * refused by savedata.
     */
    String mSelectedFarmId;
    /**
     * "0" means a new entry. Any other value is the id of the picked entry, sent as nutritiveid
     * and used after a save to choose between addNewItem and updateItem.
     */
    String mSelectedNutritiveId;
    SessionManager session;
    HashMap<String, String> mUser;
    ShowProgress mProgress;
    /**
     * Name last picked from the suggestions; cleared on reset and after a successful save.
     */
    String mInitialFeed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read, so the farm id below comes from the
        // current session.
        session.checkLogin();
        mUser = session.getUserDetails();
        // The form starts as a new entry owned by the user's farm, so its two ids match what the
        // add button sets.
        mSelectedNutritiveId = "0";
        mSelectedFarmId = mUser.get("farmid");

        mProgress = ShowProgress.getInstance();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.edit_roughage_fragment, container, false);

        mSpnFeed = v.findViewById(R.id.edit_feed_name_rough);
        mInitialFeed = "";

        mTxtDMBasisdm = v.findViewById(R.id.dm_1_txt);
        mTxtDMBasisfb = v.findViewById(R.id.dm_2_txt);

        mTxtDMBasiscpdm = v.findViewById(R.id.cp_1_txt);
        mTxtDMBasiscpfb = v.findViewById(R.id.cp_2_txt);

        mTxtDMBasiseedm = v.findViewById(R.id.ee_1_txt);
        mTxtDMBasiseefb = v.findViewById(R.id.ee_2_txt);

        mTxtDMBasiscfdm = v.findViewById(R.id.cf_1_txt);
        mTxtDMBasiscffb = v.findViewById(R.id.cf_2_txt);

        mTxtDMBasisndfdm = v.findViewById(R.id.ndf_1_txt);
        mTxtDMBasisndffb = v.findViewById(R.id.ndf_2_txt);

        mTxtDMBasisadfdm = v.findViewById(R.id.adf_1_txt);
        mTxtDMBasisadffb = v.findViewById(R.id.adf_2_txt);

        mTxtDMBasisrdpdm = v.findViewById(R.id.rdp_1_txt);
        mTxtDMBasisrdpfb = v.findViewById(R.id.rdp_2_txt);

        mTxtDMBasisudpdm = v.findViewById(R.id.udp_1_txt);
        mTxtDMBasisudpfb = v.findViewById(R.id.udp_2_txt);

        mTxtDMBasistadm = v.findViewById(R.id.ta_1_txt);
        mTxtDMBasistafb = v.findViewById(R.id.ta_2_txt);

        mTxtDMBasistdndm = v.findViewById(R.id.tdn_1_txt);
        mTxtDMBasistdnfb = v.findViewById(R.id.tdn_2_txt);

        // Registers a watcher on each nutrient input so that its computed partner is refreshed on
        // every keystroke, using the current DM.
        checkenteredValue(mTxtDMBasiscpdm, mTxtDMBasiscpfb);
        checkenteredValue(mTxtDMBasiseedm, mTxtDMBasiseefb);
        checkenteredValue(mTxtDMBasiscfdm, mTxtDMBasiscffb);
        checkenteredValue(mTxtDMBasisndfdm, mTxtDMBasisndffb);
        checkenteredValue(mTxtDMBasisadfdm, mTxtDMBasisadffb);
        checkenteredValue(mTxtDMBasisrdpdm, mTxtDMBasisrdpfb);
        checkenteredValue(mTxtDMBasisudpdm, mTxtDMBasisudpfb);
        checkenteredValue(mTxtDMBasistadm, mTxtDMBasistafb);
        checkenteredValue(mTxtDMBasistdndm, mTxtDMBasistdnfb);

        // When DM changes, every computed field must be rebuilt because each one is the nutrient
        // value times DM over 100; this watcher does that through assigncalcvalue.
        mTxtDMBasisfb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mTxtDMBasisfb.setError(null);

                // Clearing DM triggers no recompute here, so the computed fields keep their last
                // numbers until an input changes.
                if (!charSequence.toString().isEmpty()) {
                    // check whether the user has entered only decimal point which is an invalid value
                    if (!charSequence.toString().equalsIgnoreCase(".")) {
                        // A DM above 99.99 is flagged and the recompute is skipped, so the
                        // computed fields still reflect the previous valid DM.
                        if (Float.parseFloat(charSequence.toString()) > 99.99) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
                            mTxtDMBasisfb.setError("Invalid Value");
                        } else {
                            if (!TextUtils.isEmpty(mTxtDMBasisfb.getText().toString())) {
                                // The DM text is read back from the field; it holds the same text
                                // as charSequence at this point.
                                assigncalcvalue(mTxtDMBasiscpdm, mTxtDMBasiscpfb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasiseedm, mTxtDMBasiseefb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasiscfdm, mTxtDMBasiscffb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasisndfdm, mTxtDMBasisndffb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasisadfdm, mTxtDMBasisadffb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasisrdpdm, mTxtDMBasisrdpfb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasisudpdm, mTxtDMBasisudpfb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasistadm, mTxtDMBasistafb, mTxtDMBasisfb.getText().toString());
                                assigncalcvalue(mTxtDMBasistdndm, mTxtDMBasistdnfb, mTxtDMBasisfb.getText().toString());
                            }
                        }
                    } else {
                        mTxtDMBasisfb.setError("Invalid Value");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        mTxtRoughAutoLay = v.findViewById(R.id.edit_feed_name_rough_layout);
        mTxtRoughEditLay = v.findViewById(R.id.new_feed_name_rough_layout);
        mTxtName = v.findViewById(R.id.new_feed_name_rough);
        // Start in pick mode: the name comes from the autocomplete, and the new-name field is
        // hidden.
        mTxtRoughAutoLay.setVisibility(View.VISIBLE);
        mSpnFeed.setVisibility(View.VISIBLE);
        mTxtRoughEditLay.setVisibility(View.GONE);
        mTxtName.setVisibility(View.GONE);

        AppCompatButton btn_save = v.findViewById(R.id.btn_nut_rough_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savedata();
            }
        });

        AppCompatButton btn_add = v.findViewById(R.id.btn_nut_rough_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to add mode and clears the table. The farm id is restored to the user's
                // farm, so saving is allowed even when a standard entry had been picked before.
                mTxtRoughEditLay.setVisibility(View.VISIBLE);
                mTxtName.setVisibility(View.VISIBLE);
                mTxtName.setText("");
                mTxtRoughAutoLay.setVisibility(View.GONE);
                mSpnFeed.setVisibility(View.GONE);
                resettable();
                // nutritive id '0' indicates a new entry
                mSelectedNutritiveId = "0";
                btn_save.setEnabled(true);
                mSelectedFarmId = mUser.get("farmid");
                setFieldsEnabledStatus(true);
            }
        });

        AppCompatButton btn_reset = v.findViewById(R.id.btn_nut_rough_reset);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to pick mode with an empty name and rebuilt suggestions. The fields stay
                // disabled until an entry is picked or the add button is used.
                mTxtRoughAutoLay.setVisibility(View.VISIBLE);
                mSpnFeed.setVisibility(View.VISIBLE);
                mTxtRoughEditLay.setVisibility(View.GONE);
                mTxtName.setVisibility(View.GONE);
                mTxtName.setText("");
                mSpnFeed.setText("");
                initList();
                mInitialFeed = "";
                // nutritive id '0' indicates a new entry
                mSelectedNutritiveId = "0";
                btn_save.setEnabled(true);
                resettable();
                setFieldsEnabledStatus(false);
            }
        });


        mSpnFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Items come from initList with column1 as the name, column2 as the farm id and
                // column3 as the nutritive id.
                AutoCompleteItem ac = (AutoCompleteItem) parent.getItemAtPosition(position);
                String selectedId = ac.getColumn3();
                String selColumn1 = ac.getColumn1();
                if (!TextUtils.isEmpty(selectedId)) {
                    if (!selColumn1.equalsIgnoreCase(mInitialFeed)) {
                        mInitialFeed = selColumn1;
                    }


                    mSelectedNutritiveId = selectedId;
                    mSelectedFarmId = ac.getColumn2();
                    // A standard entry (farm id "0") is shown read-only. Save and all fields are
                    // disabled, matching the refusal in savedata.
                    if (mSelectedFarmId.equalsIgnoreCase("0")) {
                        btn_save.setEnabled(false);
                        setFieldsEnabledStatus(false);
                    } else {
                        setFieldsEnabledStatus(true);
                        btn_save.setEnabled(true);
                    }
                    // setFields writes DM first and then each nutrient input. Each input's watcher
                    // therefore computes with the new DM, overwriting whatever the DM watcher
                    // produced from the previous entry's inputs.
                    setFields(mSelectedNutritiveId);
                }else {
                    Toast.makeText(getContext(), "Please select a valid Name", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Fields stay locked until the user picks an entry or taps add; getNutList then starts the
        // request that fills the suggestions.
        setFieldsEnabledStatus(false);
        getNutList();

        return v;
    }

    private void setFields(String nutritiveid) {
        // Linear search of the shared list by nutritive_id, ignoring case. Each entry that does
        // not match before the hit clears the table, so if the hit is at index 3 the table is
        // cleared three times and then filled. With no hit at all the table ends empty.
        for (int i = 0; i < NutritiveList.ITEMS.size(); i++) {
            if (NutritiveList.ITEMS.get(i).nutritive_id.equalsIgnoreCase(nutritiveid)) {
                // Only the DM field and the nutrient input fields are written; the watchers fill
                // the computed fields.
                mTxtDMBasisfb.setText(NutritiveList.ITEMS.get(i).dm_value);
                mTxtDMBasiscpdm.setText(NutritiveList.ITEMS.get(i).cp_value);
                mTxtDMBasiseedm.setText(NutritiveList.ITEMS.get(i).ee_value);
                mTxtDMBasiscfdm.setText(NutritiveList.ITEMS.get(i).cf_value);
                mTxtDMBasisndfdm.setText(NutritiveList.ITEMS.get(i).ndf_value);
                mTxtDMBasisadfdm.setText(NutritiveList.ITEMS.get(i).adf_value);
                mTxtDMBasisrdpdm.setText(NutritiveList.ITEMS.get(i).rdp_value);
                mTxtDMBasisudpdm.setText(NutritiveList.ITEMS.get(i).udp_value);
                mTxtDMBasistadm.setText(NutritiveList.ITEMS.get(i).totalash_value);
                mTxtDMBasistdndm.setText(NutritiveList.ITEMS.get(i).tdn_value);
                break;
            } else {
                resettable();
            }
        }
    }

    private void setFieldsEnabledStatus(boolean status) {
        // Enables or disables all twenty fields together; the name fields are not affected.
        mTxtDMBasisdm.setEnabled(status);
        mTxtDMBasisfb.setEnabled(status);
        mTxtDMBasiscpdm.setEnabled(status);
        mTxtDMBasiscpfb.setEnabled(status);
        mTxtDMBasiseedm.setEnabled(status);
        mTxtDMBasiseefb.setEnabled(status);
        mTxtDMBasiscfdm.setEnabled(status);
        mTxtDMBasiscffb.setEnabled(status);
        mTxtDMBasisndfdm.setEnabled(status);
        mTxtDMBasisndffb.setEnabled(status);
        mTxtDMBasisadfdm.setEnabled(status);
        mTxtDMBasisadffb.setEnabled(status);
        mTxtDMBasisrdpdm.setEnabled(status);
        mTxtDMBasisrdpfb.setEnabled(status);
        mTxtDMBasisudpdm.setEnabled(status);
        mTxtDMBasisudpfb.setEnabled(status);
        mTxtDMBasistadm.setEnabled(status);
        mTxtDMBasistafb.setEnabled(status);
        mTxtDMBasistdndm.setEnabled(status);
        mTxtDMBasistdnfb.setEnabled(status);
    }

    private void savedata() {
        JSONObject jGroup = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            // A farm id of "0" marks a standard entry, so nothing is posted. This is checked
            // before any field is read.
            if (mSelectedFarmId.equalsIgnoreCase("0")) {
                Toast.makeText(getActivity().getApplicationContext(), "Standard Nutritive Value - cannot be changed ", Toast.LENGTH_LONG).show();

                return;
            } else {
                jArray.put("all_all");
            }
            // The owner sent is always the logged-in user's farm, not the farm of the picked
            // entry.
            jGroup.put("farmid", mUser.get("farmid"));
            jGroup.put("user_id", mUser.get("userid"));
            jGroup.put("nutritiveid", mSelectedNutritiveId);
            mTxtName.setError(null);

            // A new entry takes its name from the add-mode text field; an existing entry takes it
            // from the autocomplete text, which may have been edited after picking.
            if (mSelectedNutritiveId.equalsIgnoreCase("0")) {
                if (TextUtils.isEmpty(mTxtName.getText().toString())) {
                    mTxtName.setError("Required");
                    Toast.makeText(getActivity().getApplicationContext(), "Valid Name Required", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    jGroup.put("nutritivename", mTxtName.getText().toString());
                }
            } else {
                if (TextUtils.isEmpty(mSpnFeed.getText())) {
                    Toast.makeText(getActivity().getApplicationContext(), "Valid Name Required", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    jGroup.put("nutritivename", mSpnFeed.getText().toString());
                }
            }

            // Checks run in this order and stop at the first failure, so the user sees one error
            // and one toast at a time.
            if (!checkInput(mTxtDMBasisfb, "DM")) return;
            if (!checkInput(mTxtDMBasiscpdm, "CP")) return;
            if (!checkInput(mTxtDMBasiseedm, "EE")) return;
            if (!checkInput(mTxtDMBasiscfdm, "CF")) return;
            if (!checkInput(mTxtDMBasisndfdm, "NDF")) return;
            if (!checkInput(mTxtDMBasisadfdm, "ADF")) return;
            if (!checkInput(mTxtDMBasistadm, "Total Ash")) return;
            if (!checkInput(mTxtDMBasistdndm, "TDN")) return;
            if (!checkInput(mTxtDMBasisrdpdm, "RDP")) return;
            if (!checkInput(mTxtDMBasisudpdm, "UDP")) return;

            jGroup.put("nutritivetype", "Roughage");
            // Only DM and the nutrient input values are sent; the computed fields are display only
            // and can be rebuilt from these.
            jGroup.put("dmvalue", mTxtDMBasisfb.getText().toString());
            jGroup.put("cpvalue", mTxtDMBasiscpdm.getText().toString());
            jGroup.put("eevalue", mTxtDMBasiseedm.getText().toString());
            jGroup.put("cfvalue", mTxtDMBasiscfdm.getText().toString());
            jGroup.put("ndfvalue", mTxtDMBasisndfdm.getText().toString());
            jGroup.put("adfvalue", mTxtDMBasisadfdm.getText().toString());
            jGroup.put("totalashvalue", mTxtDMBasistadm.getText().toString());
            jGroup.put("tdnvalue", mTxtDMBasistdndm.getText().toString());
            jGroup.put("rdpvalue", mTxtDMBasisrdpdm.getText().toString());
            jGroup.put("udpvalue", mTxtDMBasisudpdm.getText().toString());
            // Roughage entries are never own mixes, so the mix flag is "0" and the mix list is
            // empty.
            jGroup.put("ownmix", "0");
            jGroup.put("ownmixlist", "");

        } catch (JSONException e) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Every early return above skips this post.
        invokeSaveDataWS(jGroup.toString());
    }

    private void resettable() {
        // Each input is cleared before its partner because clearing the input makes its watcher
        // write "0.00" into the partner. Clearing the partner next leaves it empty. Clearing DM
        // itself recomputes nothing, because the DM watcher ignores empty text.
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
     * Sort the nutritive list and fill the feed name suggestions with the roughage items
     */
    public void initList() {
        // Sorts the shared list in place, by type and then by name, using case-sensitive
        // compareTo. Other users of NutritiveList.ITEMS see the new order, and setFields searches
        // it in this order.
        Collections.sort(NutritiveList.ITEMS, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                String nutritiveTpye1 = ((NutritiveList.NutritiveItem) a).nutritive_type;
                String nutritiveTpye2 = ((NutritiveList.NutritiveItem) b).nutritive_type;
                int type_compare = nutritiveTpye1.compareTo(nutritiveTpye2);

                if (type_compare != 0) {
                    return type_compare;
                }
                String nutName1 = ((NutritiveList.NutritiveItem) a).nutritive_name;
                String nutName2 = ((NutritiveList.NutritiveItem) b).nutritive_name;
                return nutName1.compareTo(nutName2);
            }
        });

        // Only entries whose type is "Roughage" (ignoring case) become suggestions, so the "Both"
        // list fetched by getNutList is narrowed to roughage here.
        ArrayList<AutoCompleteItem> autodata = new ArrayList<>();
        int count = NutritiveList.ITEMS.size();
        for (int i = 0; i < count; i++) {
            if (NutritiveList.ITEMS.get(i).nutritive_type.equalsIgnoreCase("Roughage"))
                autodata.add(new AutoCompleteItem(NutritiveList.ITEMS.get(i).nutritive_name, NutritiveList.ITEMS.get(i).farm_id, NutritiveList.ITEMS.get(i).nutritive_id));
        }

        AutoCompleteAdapter adapter = new AutoCompleteAdapter(getContext(), R.layout.multicolumn_autocomplete_row, autodata);
        // A threshold of 1 shows suggestions as soon as one character is typed.
        mSpnFeed.setThreshold(1);
        mSpnFeed.setAdapter(adapter);
    }

    /**
     * Send the nutritive values to the server to be saved
     *
     * @param jGroup JSON string of the nutritive values
     */
    private void invokeSaveDataWS(String jGroup) {
        // The activity is captured before the asynchronous post so that the callbacks can build
        // toasts from it.
        mProgress.showProgress(getContext(), "Saving...");
        final Activity activity = getActivity();
        String geturl = getString(R.string.managenutval_url);
        WebPost webPost = new WebPost(getContext(), geturl, jGroup, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String response) {
                JSONObject jObj = null;

                try {
                    mProgress.hideProgress();
                    // The progress dialog is hidden first, so it never stays on screen when the
                    // fragment has been detached before the response arrives.
                    if (!isAdded()) return;
                    jObj = new JSONObject(response);
                    // A missing "status" key or a body that is not JSON throws JSONException and
                    // is reported as a server error.
                    boolean status = jObj.getBoolean("status");

                    if (status) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();

                        // Update the global list
                        if (mSelectedNutritiveId.equalsIgnoreCase("0")) {
                            NutritiveList.addNewItem(jObj.getString("nutritive_values_id"), mUser.get("farmid"), mTxtName.getText().toString(), "Roughage", mTxtDMBasisfb.getText().toString(), mTxtDMBasiscpdm.getText().toString(),
                                    mTxtDMBasiseedm.getText().toString(), mTxtDMBasiscfdm.getText().toString(), mTxtDMBasisndfdm.getText().toString(),
                                    mTxtDMBasisadfdm.getText().toString(), mTxtDMBasistadm.getText().toString(),
                                    mTxtDMBasistdndm.getText().toString(), mTxtDMBasisrdpdm.getText().toString(),
                                    mTxtDMBasisudpdm.getText().toString(), "0");
                        } else {
                            NutritiveList.updateItem(mSelectedNutritiveId, mSpnFeed.getText().toString(),
                                    mTxtDMBasisfb.getText().toString(), mTxtDMBasiscpdm.getText().toString(),
                                    mTxtDMBasiseedm.getText().toString(), mTxtDMBasiscfdm.getText().toString(),
                                    mTxtDMBasisndfdm.getText().toString(), mTxtDMBasisadfdm.getText().toString(),
                                    mTxtDMBasistadm.getText().toString(), mTxtDMBasistdndm.getText().toString(),
                                    mTxtDMBasisrdpdm.getText().toString(), mTxtDMBasisudpdm.getText().toString(),
                                    "0");
                        }

                        // Returns to pick mode. initList rebuilds the suggestions from the updated
                        // shared list, so the saved name appears at once without another request.
                        mTxtRoughAutoLay.setVisibility(View.VISIBLE);
                        mSpnFeed.setVisibility(View.VISIBLE);
                        mTxtRoughEditLay.setVisibility(View.GONE);
                        mTxtName.setVisibility(View.GONE);
                        mTxtName.setText("");
                        mSpnFeed.setText("");
                        mInitialFeed = "";

                        initList();
                        resettable();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), jObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + message, Toast.LENGTH_LONG).show();
            }
        });

        webPost.execute();
    }

    /**
     * Get the nutritive list from the server for the user's farm
     */
    private void getNutList() {
        String params;
        try {
            // Both parameters are URL-encoded. The list is requested for every type ("Both"), and
            // initList filters it down to roughage.
            params = String.format("farmid=%s", URLEncoder.encode(mUser.get("farmid"), "UTF-8"));
            params += "&" + String.format("nutritivetype=%s", URLEncoder.encode("Both", "UTF-8"));

        } catch (Exception ex) {
            // If the encoding fails, a toast is shown and the method returns before the shared
            // list is touched or any request is made.
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + ex.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        NutritiveList.resetmaps();
        invokeNutListWS(params);
    }

    public void invokeNutListWS(String params) {
        // params is appended directly to the URL string, so the resource string must supply any
        // separator before the first parameter.
        mProgress.showProgress(getContext(), "Retrieving...");
        final Activity activity = getActivity();
        String geturl = getString(R.string.nutritive_list_url);
        WebGet webGet = new WebGet(activity.getApplicationContext(), geturl + params, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String response) {
                JSONObject jObj = null;
                try {
                    mProgress.hideProgress();
                    // The progress dialog is hidden before the detached check, for the same reason
                    // as in the save callback.
                    if (!isAdded()) return;
                    jObj = new JSONObject(response);
                    Boolean status = jObj.getBoolean("status");
                    // A false status shows nothing and leaves the suggestions as they were.
                    if (status) {
                        // The list arrives as a string under "nutritivelist" and is parsed by
                        // AddItems before initList sorts and filters it.
                        NutritiveList.AddItems(jObj.getString("nutritivelist"));
                        initList();
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + message, Toast.LENGTH_LONG).show();
            }
        });


        webGet.execute();
    }


    /**
     * check whether the user has entered a valid value or not
     */
    private void checkenteredValue(final TextView txtInput, final TextView txtOutput) {

        // The partner value is input × DM / 100. For example, an input of 12.5 with DM 90 gives 90
        // × 12.5 / 100 = 11.25, shown as "11.25".
        txtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (!charSequence.toString().isEmpty()) {
                    // check whether the user has entered only decimal point which is an invalid value
                    if (charSequence.toString().equalsIgnoreCase(".")) {
                        Toast.makeText(getActivity().getApplicationContext(), " Valid Value is Required", Toast.LENGTH_LONG).show();
                        txtOutput.setText("0.00");
                        txtInput.setError("Invalid Value");
                        return;
                    }

                    float firVal = Float.parseFloat(charSequence.toString());
                    // Above 99.99 the partner is zeroed and a toast is shown, but no error is set
                    // on the input; checkInput flags it at save time.
                    if (firVal > 99.99) {
                        txtOutput.setText("0.00");
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
                    } else {
                        // When user has entered a valid input and the textview "DM Basis" is of valid value then do the calculations
                        if (TextUtils.isEmpty(mTxtDMBasisfb.getText().toString())) return;
                        if (mTxtDMBasisfb.getText().toString().equalsIgnoreCase(".")) return;

                        float secVal = Float.parseFloat(mTxtDMBasisfb.getText().toString());

                        float result = (secVal * firVal) / 100;

                        txtOutput.setText(String.format("%.02f", result));
                    }
                } else txtOutput.setText("0.00");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Check whether the values are are valid or not
     */
    private boolean checkInput(TextView txtInput, String name) {
        // Clears any earlier error first, so a field that now passes shows no stale mark.
        txtInput.setError(null);
        if (TextUtils.isEmpty(txtInput.getText())) {
            txtInput.setError("Required");
            Toast.makeText(getActivity().getApplicationContext(), name + " Value is Required", Toast.LENGTH_LONG).show();
            return false;
        }
        // check whether the user has entered only decimal point which is an invalid value
        if (txtInput.getText().toString().equalsIgnoreCase(".")) {
            txtInput.setError("Required");
            Toast.makeText(getActivity().getApplicationContext(), name + " Valid Value is Required", Toast.LENGTH_LONG).show();
            return false;
        }

        // The float is compared against the double 99.99. The text "99.99" becomes about
        // 99.98999786 as a float, so it passes, while "100" fails.
        if (Float.parseFloat(txtInput.getText().toString()) > 99.99) {
            txtInput.setError("Invalid value");
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * This function will do the necessary calculation to assign the value for textviews in "As Fed" section
     *
     * @param txtInput  input value textview object
     * @param txtOutput "As Fed" textview object
     * @param dmValue   DM value to be used in the calculations
     */
    private void assigncalcvalue(TextView txtInput, TextView txtOutput, String dmValue) {
        // if dm is notentered then return 0.00
        if (dmValue.isEmpty()) {
            // With no DM, the computed value is shown as "0.00" whatever the input holds.
            txtOutput.setText("0.00");
            return;
        }

        // if dm is entered and the input textview has a value then calculate the value to display
        if (!TextUtils.isEmpty(txtInput.getText())) {
            // An empty input leaves its partner unchanged, and so does a lone ".", which
            // parseFloat cannot read.
            String otherBasisValue = txtInput.getText().toString();
            if (otherBasisValue.equalsIgnoreCase(".")) return;
            float fBasisVal = Float.parseFloat(otherBasisValue);
            // Computes the same value as checkenteredValue, input × DM / 100. For example, an
            // input of 8.4 with DM 35 gives 0.084 × 35 = 2.94, shown as "2.94".
            float result = (fBasisVal / 100) * Float.parseFloat(dmValue);
            txtOutput.setText(String.format("%.02f", result));
        }
    }
}
