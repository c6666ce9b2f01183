/*
 * Lets the user pick a concentrate feed from the shared NutritiveList, or start a new one, edit
 * its dry-matter (DM) percentage and nine nutrient percentages, and post the result to the
 * nutritive-values web service. Each nutrient field has a paired derived field holding value × DM
 * / 100, kept current by text watchers on both the nutrient field and the DM field. When the
 * own-mix checkbox is ticked, entry moves to OwnMixActivity, and on its return the nutrient fields
 * are rebuilt as weight-averaged values from OwnMixList rows matched by name against
 * NutritiveList. A selected id of "0" marks a new entry throughout, and a farm id of "0" marks a
 * locked entry that cannot be saved. After a successful save the in-memory NutritiveList is
 * updated and the autocomplete list is rebuilt.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.NutritiveList;
import com.ralrizo.truvet.truvetdmsnew.dummy.OwnMixList;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormulaSummary extends Fragment {

    /**
     * Request codes for OwnMixActivity: REQUEST_CODE when an existing entry is selected,
     * REQUEST_CODE_ADD when the selected id is "0". onActivityResult handles both the same way.
     */
    private static final int REQUEST_CODE = 2902;
    private static final int REQUEST_CODE_ADD = 2903;
    /**
     * Fields ending in "dm" hold the entered percentages and fields ending in "fb" hold values
     * derived from them. The exception is mTxtDMBasisfb, which holds the entered DM percentage and
     * drives all the derived fields. mTxtDMBasisdm is only ever cleared, enabled or disabled here.
     */
    TextView mTxtDMBasisdm, mTxtDMBasisfb, mTxtDMBasiscpdm, mTxtDMBasiscpfb, mTxtDMBasisadfdm,
            mTxtDMBasisadffb, mTxtDMBasisndfdm, mTxtDMBasisndffb, mTxtDMBasisrdpdm, mTxtDMBasisrdpfb, mTxtDMBasisudpdm, mTxtDMBasisudpfb;
    TextView mTxtDMBasiscffb, mTxtDMBasiscfdm, mTxtDMBasiseefb, mTxtDMBasiseedm, mTxtDMBasistadm, mTxtDMBasistafb;
    TextView mTxtDMBasistdndm, mTxtDMBasistdnfb;
    TextInputLayout mTxtConcAutoLay, mTxtConcEditLay;
    TextInputEditText mTxtName;
    MaterialCheckBox mChkOwnMix;
    HashMap<String, String> mUser;
    SessionManager session;
    /**
     * mInitList stops initList from re-sorting and rebuilding the adapter on every resume. It is
     * set false when the view is created and after a successful save, so the list is rebuilt with
     * the saved entry.
     */
    boolean mPopulating, mInitList;
    /**
     * "0" means a new, unsaved entry; otherwise this is the nutritive id from the chosen
     * autocomplete row. It decides the request code, which name field savedata reads, and whether
     * a successful save adds or updates.
     */
    String mSelectedNutritiveId;
    /**
     * Farm id of the current entry. "0" locks the form and makes savedata refuse to post. It
     * starts as the logged-in user's farm id.
     */
    String mSelectedFarmId;
    ShowProgress mProgress;
    private AutoCompleteTextView mSpnFeed;
    /**
     * Name of the last feed picked from the autocomplete list, used to detect when a different
     * feed is chosen.
     */
    String mInitialFeed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user details read from the session supply the farm and user ids that savedata posts.
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        // OwnMixFragment.mEditMix is static state shared with the own-mix screens. It is cleared
        // here, on reset, and whenever a different feed is picked.
        OwnMixFragment.mEditMix = false;
        mUser = session.getUserDetails();
        mSelectedFarmId = mUser.get("farmid");
        mSelectedNutritiveId = "0";
        mInitList = false;
        mProgress = ShowProgress.getInstance();

        View rootView = inflater.inflate(R.layout.edit_concentrate_fragment, container, false);

        mSpnFeed = rootView.findViewById(R.id.edit_feed_name_conc);

        mInitialFeed = "";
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
        mChkOwnMix = rootView.findViewById(R.id.chk_box_own_mix);

        // Each call wires one nutrient field to its derived partner. The DM field is not in these
        // pairs and gets its own watcher below, because a DM change must refresh all nine
        // partners.
        checkenteredValue(mTxtDMBasiscpdm, mTxtDMBasiscpfb);
        checkenteredValue(mTxtDMBasiseedm, mTxtDMBasiseefb);
        checkenteredValue(mTxtDMBasiscfdm, mTxtDMBasiscffb);
        checkenteredValue(mTxtDMBasisndfdm, mTxtDMBasisndffb);
        checkenteredValue(mTxtDMBasisadfdm, mTxtDMBasisadffb);
        checkenteredValue(mTxtDMBasisrdpdm, mTxtDMBasisrdpfb);
        checkenteredValue(mTxtDMBasisudpdm, mTxtDMBasisudpfb);
        checkenteredValue(mTxtDMBasistadm, mTxtDMBasistafb);
        checkenteredValue(mTxtDMBasistdndm, mTxtDMBasistdnfb);

        // Recomputes every derived field when the DM percentage changes. Example: with CP 20
        // already entered, typing DM 90 sets the CP partner to 20 / 100 × 90 = 18.00.
        mTxtDMBasisfb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTxtDMBasisfb.setError(null);
                // Empty text is ignored, so clearing DM leaves the derived values as they were. A
                // lone "." is flagged rather than parsed, since Float.parseFloat would throw on
                // it.
                if (!s.toString().isEmpty()) {

                    if (!s.toString().equalsIgnoreCase(".")) {
                        // Values above 99.99 are rejected, the same limit applied by
                        // checkenteredValue and checkInput.
                        if (Float.parseFloat(s.toString()) > 99.99) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
                            mTxtDMBasisfb.setError("Invalid Value");
                        } else if (!TextUtils.isEmpty(mTxtDMBasisfb.getText().toString())) {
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
                    } else {
                        mTxtDMBasisfb.setError("Invalid Value");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Two name inputs share one place in the layout: the autocomplete for picking an existing
        // feed and a plain text field for a new one. Only one is visible at a time, and savedata
        // reads whichever matches mSelectedNutritiveId.
        mTxtConcAutoLay = rootView.findViewById(R.id.edit_feed_name_conc_layout);
        mTxtConcEditLay = rootView.findViewById(R.id.new_feed_name_conc_layout);
        mTxtName = rootView.findViewById(R.id.new_feed_name_conc);

        mTxtConcAutoLay.setVisibility(View.VISIBLE);
        mSpnFeed.setVisibility(View.VISIBLE);
        mTxtConcEditLay.setVisibility(View.GONE);
        mTxtName.setVisibility(View.GONE);

        final AppCompatButton btnSaveConc = rootView.findViewById(R.id.btn_nut_conc_save);
        btnSaveConc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedata();
            }
        });

        final AppCompatButton btnAddConc = rootView.findViewById(R.id.btn_nut_conc_add);
        // Switches to new-entry mode. It shows the plain name field, clears the table and the
        // own-mix list, sets the id to "0" and puts the farm id back to the user's, so savedata
        // will post a new entry under the user's farm.
        btnAddConc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTxtConcEditLay.setVisibility(View.VISIBLE);
                mTxtName.setVisibility(View.VISIBLE);
                mTxtName.setText("");
                mTxtConcAutoLay.setVisibility(View.GONE);
                mSpnFeed.setVisibility(View.GONE);
                mChkOwnMix.setChecked(false);
                mChkOwnMix.setEnabled(true);
                OwnMixList.resetmaps();
                resettable();
                btnSaveConc.setEnabled(true);
                mSelectedNutritiveId = "0";
                mSelectedFarmId = mUser.get("farmid");
                setFieldsEnabledStatus(true);
            }
        });

        final AppCompatButton btnOwnMix = rootView.findViewById(R.id.btn_nut_conc_add_own_mix);

        btnOwnMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeAddEditMix();
            }
        });

        // Ticking the box hands nutrient entry to the own-mix screen, so the fields are disabled
        // and the own-mix button is shown. The listener also fires when code changes the state
        // through setChecked, as setFields and recalcnutritivevalues do.
        mChkOwnMix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    btnOwnMix.setVisibility(View.VISIBLE);
                    setFieldsEnabledStatus(false);
                } else {
                    btnOwnMix.setVisibility(View.GONE);
                    setFieldsEnabledStatus(true);
                }
            }
        });

        AppCompatButton btnReset = rootView.findViewById(R.id.btn_nut_conc_reset);
        // Returns to picking an existing feed with an empty form. initList here does nothing
        // unless mInitList has been cleared.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTxtConcAutoLay.setVisibility(View.VISIBLE);
                mSpnFeed.setVisibility(View.VISIBLE);
                mTxtConcEditLay.setVisibility(View.GONE);
                mTxtName.setVisibility(View.GONE);
                mTxtName.setText("");
                mSpnFeed.setText("");
                mChkOwnMix.setChecked(false);
                initList();
                mInitialFeed = "";
                mSelectedNutritiveId = "0";
                btnSaveConc.setEnabled(true);
                resettable();
                OwnMixList.resetmaps();
                OwnMixFragment.mEditMix = false;
            }
        });

        // Rows come from initList: column 1 is the name, column 2 the farm id and column 3 the
        // nutritive id.
        mSpnFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AutoCompleteItem ACItem = (AutoCompleteItem) parent.getItemAtPosition(position);

                String nutritiveid = ACItem.getColumn3();
                String selectedfeed = ACItem.getColumn1();

                // An empty id means no usable entry was picked, and the current selection is left
                // unchanged.
                if (!TextUtils.isEmpty(nutritiveid)) {
                    // mEditMix is cleared only when the picked name differs, ignoring case, from
                    // the previous pick, so re-picking the same feed keeps it.
                    if (!selectedfeed.equalsIgnoreCase(mInitialFeed)) {
                        mInitialFeed = selectedfeed;
                        OwnMixFragment.mEditMix = false;
                    }
                    mSelectedNutritiveId = nutritiveid;
                    mSelectedFarmId = ACItem.getColumn2();

                    // A farm id of "0" locks the entry: no own-mix, no save and no editing.
                    // Otherwise everything is enabled before setFields loads the values.
                    if (mSelectedFarmId.equalsIgnoreCase("0")) {
                        mChkOwnMix.setEnabled(false);
                        btnSaveConc.setEnabled(false);
                        setFieldsEnabledStatus(false);
                    } else {
                        mChkOwnMix.setEnabled(true);
                        btnSaveConc.setEnabled(true);
                        setFieldsEnabledStatus(true);
                    }
                    // setFields runs after the enable/disable step, so a custom-mix entry can
                    // still tick and lock the checkbox afterwards.
                    setFields(mSelectedNutritiveId);
                } else {
                    Toast.makeText(getContext(), "Please select a valid Name", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        initList();
        super.onResume();
    }

    /**
     * Opens OwnMixActivity with the current id, where "0" means no saved entry yet. The result
     * comes back in onActivityResult.
     */
    public void invokeAddEditMix() {
        Intent ownMixIntent = new Intent(getActivity(), OwnMixActivity.class);
        ownMixIntent.putExtra("nutritiveid", mSelectedNutritiveId);
        if (mSelectedNutritiveId.equalsIgnoreCase("0")) {
            startActivityForResult(ownMixIntent, REQUEST_CODE_ADD);
        } else {
            startActivityForResult(ownMixIntent, REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the nutrient fields are recomputed from OwnMixList. A cancelled result
        // leaves the form unchanged.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Refresh the fields based on Added Own Mix values
                recalcnutritivevalues();
            }
        } else if (requestCode == REQUEST_CODE_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                // Refresh the fields based on Added Own Mix values
                recalcnutritivevalues();
            }
        }
    }

    /**
     * Loads the entry with the given id into the form, using a linear search that ignores case on
     * the id. Each non-matching entry seen before the match clears the table, so when no entry
     * matches, the table ends up empty.
     */
    private void setFields(String nutritiveid) {
        for (int i = 0; i < NutritiveList.ITEMS.size(); i++) {
            if (NutritiveList.ITEMS.get(i).nutritive_id.equalsIgnoreCase(nutritiveid)) {
                // DM is set first so that each nutrient's watcher below already sees the new DM
                // and fills its derived field. For example, DM 88 then CP 22 gives 22 × 88 / 100 =
                // 19.36.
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

                // A custom-mix entry ticks and locks the checkbox. If the box was unticked,
                // ticking it fires the checkbox listener, which disables the fields.
                if (NutritiveList.ITEMS.get(i).is_custom_mix.equalsIgnoreCase("1")) {
                    mChkOwnMix.setChecked(true);
                    mChkOwnMix.setEnabled(false);
                } else {
                    mChkOwnMix.setChecked(false);
                    mChkOwnMix.setEnabled(true);
                }
                // Entries with farm id "0" keep the checkbox locked whatever their mix flag.
                if (NutritiveList.ITEMS.get(i).farm_id.equalsIgnoreCase("0")) {
                    mChkOwnMix.setEnabled(false);
                }
                // Stops at the first match.
                return;
            } else {
                resettable();
            }
        }
    }

    /**
     * Validates the form and builds the JSON request for the web service. Each failure shows a
     * toast, marks the field where there is one, and returns without posting.
     */
    private void savedata() {
        JSONObject jsonInputObject = new JSONObject();
        JSONArray jsMixArray = new JSONArray();
        List<String> mltemp = new ArrayList<String>();
        List<String> mlMixValue = new ArrayList<String>();

        try {
            // Locked entries (farm id "0") are never posted.
            if (mSelectedFarmId.equalsIgnoreCase("0")) {
                Toast.makeText(getActivity().getApplicationContext(), "Standard Nutritive Value - cannot be changed ", Toast.LENGTH_LONG).show();
                return;
            }

            jsMixArray.put("all_all");
            jsonInputObject.put("farmid", mUser.get("farmid"));
            jsonInputObject.put("user_id", mUser.get("userid"));
            jsonInputObject.put("nutritiveid", mSelectedNutritiveId);
            mTxtName.setError(null);

            // A new entry takes its name from the plain text field. An existing one takes it from
            // the autocomplete's current text.
            if (mSelectedNutritiveId.equalsIgnoreCase("0")) {
                if (TextUtils.isEmpty(mTxtName.getText().toString())) {
                    mTxtName.setError("Required");
                    Toast.makeText(getActivity().getApplicationContext(), "Valid Name Required", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    jsonInputObject.put("nutritivename", mTxtName.getText().toString());
                }
            } else {
                if (TextUtils.isEmpty(mSpnFeed.getText())) {
                    Toast.makeText(getActivity().getApplicationContext(), "Valid Name Required", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    jsonInputObject.put("nutritivename", mSpnFeed.getText().toString());
                }
            }

            // Validation for inputs
            if (!checkInput(mTxtDMBasisfb, "DM")) return;
            // Together with the DM check just above, fields are checked in this fixed order, and
            // the first failure stops the save, so only one toast shows at a time.
            if (!checkInput(mTxtDMBasiscpdm, "CP")) return;
            if (!checkInput(mTxtDMBasiseedm, "EE")) return;
            if (!checkInput(mTxtDMBasiscfdm, "CF")) return;
            if (!checkInput(mTxtDMBasisndfdm, "NDF")) return;
            if (!checkInput(mTxtDMBasisadfdm, "ADF")) return;
            if (!checkInput(mTxtDMBasistadm, "Total Ash")) return;
            if (!checkInput(mTxtDMBasistdndm, "TDN")) return;
            if (!checkInput(mTxtDMBasisrdpdm, "RDP")) return;
            if (!checkInput(mTxtDMBasisudpdm, "UDP")) return;

            // Loop through own mixes
            int maxOwnMixItems = OwnMixList.ITEMS.size();
            // Each own-mix row becomes a three-element JSON array of name, weight and cost, stored
            // as a string. mltemp is cleared after each row so rows do not accumulate.
            for (int i = 0; i < maxOwnMixItems; i++) {
                String mix_ingredient = OwnMixList.ITEMS.get(i).nutritivename;
                String mix_weight = OwnMixList.ITEMS.get(i).mixweight;
                String mix_cost = OwnMixList.ITEMS.get(i).mixcost;

                mltemp.add(mix_ingredient);
                mltemp.add(mix_weight);
                mltemp.add(mix_cost);

                mlMixValue.add(new JSONArray(mltemp).toString());
                mltemp.clear();
            }
            // The flag is "1" when any own-mix row exists, whatever the checkbox shows.
            String ownMixFlag = "0";
            if (maxOwnMixItems > 0) {
                ownMixFlag = "1";
            }

            jsonInputObject.put("nutritivetype", "Concentrate");
            jsonInputObject.put("dmvalue", mTxtDMBasisfb.getText().toString());
            jsonInputObject.put("cpvalue", mTxtDMBasiscpdm.getText().toString());
            jsonInputObject.put("eevalue", mTxtDMBasiseedm.getText().toString());
            jsonInputObject.put("cfvalue", mTxtDMBasiscfdm.getText().toString());
            jsonInputObject.put("ndfvalue", mTxtDMBasisndfdm.getText().toString());
            jsonInputObject.put("adfvalue", mTxtDMBasisadfdm.getText().toString());
            jsonInputObject.put("totalashvalue", mTxtDMBasistadm.getText().toString());
            jsonInputObject.put("tdnvalue", mTxtDMBasistdndm.getText().toString());
            jsonInputObject.put("rdpvalue", mTxtDMBasisrdpdm.getText().toString());
            jsonInputObject.put("udpvalue", mTxtDMBasisudpdm.getText().toString());
            jsonInputObject.put("ownmix", ownMixFlag);
            // ownmixlist is sent as one string. List.toString joins the row strings inside square
            // brackets with ", ", giving text such as [["a","5","10"], ["b","3","6"]].
            jsonInputObject.put("ownmixlist", mlMixValue.toString());
        } catch (JSONException e) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        invokeSaveDataWS(jsonInputObject.toString());
    }

    /**
     * Clears the DM field and all nutrient and derived fields. Clearing DM first makes its watcher
     * ignore the empty text. Clearing each nutrient field makes its watcher write "0.00" to the
     * partner, which the next line then clears.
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
     * Enables or disables every value field together, entered and derived alike.
     */
    private void setFieldsEnabledStatus(boolean status) {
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

    /**
     * Rebuilds the entered fields as a weighted average over the own-mix rows. Each row's
     * ingredient is looked up in NutritiveList by name, ignoring case. Each percentage times the
     * row weight / 100 gives kilograms, and at the end each total is divided by the total weight
     * and scaled back to a percentage.
     */
    private void recalcnutritivevalues() {

        float sumcpvalue = 0.0f;
        float sumeevalue = 0.0f;
        float sumcfvalue = 0.0f;
        float sumndfvalue = 0.0f;
        float sumadfvalue = 0.0f;
        float sumrdpvalue = 0.0f;
        float sumudpvalue = 0.0f;
        float sumtavalue = 0.0f;
        float sumtdnvalue = 0.0f;
        float sumdmvalue = 0.0f;
        float totalmixweight = 0.0f;

        int maxOwnMixItems = OwnMixList.ITEMS.size();
        for (int i = 0; i < maxOwnMixItems; i++) {
            String ownmixweight = OwnMixList.ITEMS.get(i).mixweight;
            String ownmixingredient = OwnMixList.ITEMS.get(i).nutritivename;

            int listindex = 0;
            int maxNutritiveItems = NutritiveList.ITEMS.size();
            for (int j = 0; j < maxNutritiveItems; j++) {
                if (NutritiveList.ITEMS.get(j).nutritive_name.equalsIgnoreCase(ownmixingredient)) {
                    listindex = j;
                    break;
                }
            }

            String dmbasisvalue = NutritiveList.ITEMS.get(listindex).dm_value;
            String cpvalue = NutritiveList.ITEMS.get(listindex).cp_value;
            String eevalue = NutritiveList.ITEMS.get(listindex).ee_value;
            String cfvalue = NutritiveList.ITEMS.get(listindex).cf_value;
            String ndfvalue = NutritiveList.ITEMS.get(listindex).ndf_value;
            String adfvalue = NutritiveList.ITEMS.get(listindex).adf_value;
            String rdpvalue = NutritiveList.ITEMS.get(listindex).rdp_value;
            String udpvalue = NutritiveList.ITEMS.get(listindex).udp_value;
            String tavalue = NutritiveList.ITEMS.get(listindex).totalash_value;
            String tdnvalue = NutritiveList.ITEMS.get(listindex).tdn_value;

            // An empty weight counts as zero, so that row adds nothing to any total.
            float dvalue = 0.0f;
            if (!TextUtils.isEmpty(ownmixweight)) {
                dvalue = Float.parseFloat(ownmixweight);
            }

            // Find Total Mix Weight
            totalmixweight = totalmixweight + dvalue;

            // DM value in kg
            float dmvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(dmbasisvalue)) {
                // Example: 60 kg of a feed with DM 90 adds 54 kg of dry matter.
                dmvalueinkg = Float.parseFloat(dmbasisvalue) * dvalue / 100;
            }

            // Calculate Nutritive Value based on Mix Weight
            float cpvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(cpvalue)) {
                cpvalueinkg = Float.parseFloat(cpvalue) * dvalue / 100;
            }
            float eevalueinkg = 0.0f;
            if (!TextUtils.isEmpty(eevalue)) {
                eevalueinkg = Float.parseFloat(eevalue) * dvalue / 100;
            }
            float cfvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(cfvalue)) {
                cfvalueinkg = Float.parseFloat(cfvalue) * dvalue / 100;
            }
            float ndfvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(ndfvalue)) {
                ndfvalueinkg = Float.parseFloat(ndfvalue) * dvalue / 100;
            }
            float adfvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(adfvalue)) {
                adfvalueinkg = Float.parseFloat(adfvalue) * dvalue / 100;
            }
            float rdpvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(rdpvalue)) {
                rdpvalueinkg = Float.parseFloat(rdpvalue) * dvalue / 100;
            }
            float udpvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(udpvalue)) {
                udpvalueinkg = Float.parseFloat(udpvalue) * dvalue / 100;
            }
            float tavalueinkg = 0.0f;
            if (!TextUtils.isEmpty(tavalue)) {
                tavalueinkg = Float.parseFloat(tavalue) * dvalue / 100;
            }
            float tdnvalueinkg = 0.0f;
            if (!TextUtils.isEmpty(tdnvalue)) {
                tdnvalueinkg = Float.parseFloat(tdnvalue) * dvalue / 100;
            }

            // Example with two rows, 60 kg at CP 20 and 40 kg at CP 10: the CP sum is 12 + 4 = 16
            // over a total of 100 kg, shown later as 16.00.
            sumdmvalue += dmvalueinkg;
            sumcpvalue += cpvalueinkg;
            sumeevalue += eevalueinkg;
            sumcfvalue += cfvalueinkg;
            sumndfvalue += ndfvalueinkg;
            sumadfvalue += adfvalueinkg;
            sumrdpvalue += rdpvalueinkg;
            sumudpvalue += udpvalueinkg;
            sumtavalue += tavalueinkg;
            sumtdnvalue += tdnvalueinkg;
        }

        mPopulating = true;
        // With no rows, or with all weights empty or zero, the total stays 0. The form is then
        // unticked and cleared instead of dividing by zero.
        if (totalmixweight > 0.0) {
            mTxtDMBasisdm.setText("");
            // Locale.US keeps "." as the decimal separator, which the text watchers need, since
            // each setText here triggers Float.parseFloat on the new text. DM is again set before
            // the nutrients so the derived fields use the new DM.
            mTxtDMBasisfb.setText(String.format(Locale.US, "%.02f", (sumdmvalue / totalmixweight * 100)));
            mTxtDMBasiscpdm.setText(String.format(Locale.US, "%.02f", (sumcpvalue / totalmixweight) * 100));
            mTxtDMBasiseedm.setText(String.format(Locale.US, "%.02f", (sumeevalue / totalmixweight) * 100));
            mTxtDMBasiscfdm.setText(String.format(Locale.US, "%.02f", (sumcfvalue / totalmixweight) * 100));
            mTxtDMBasisndfdm.setText(String.format(Locale.US, "%.02f", (sumndfvalue / totalmixweight) * 100));
            mTxtDMBasisadfdm.setText(String.format(Locale.US, "%.02f", (sumadfvalue / totalmixweight) * 100));
            mTxtDMBasisrdpdm.setText(String.format(Locale.US, "%.02f", (sumrdpvalue / totalmixweight) * 100));
            mTxtDMBasisudpdm.setText(String.format(Locale.US, "%.02f", (sumudpvalue / totalmixweight) * 100));
            mTxtDMBasistadm.setText(String.format(Locale.US, "%.02f", (sumtavalue / totalmixweight) * 100));
            mTxtDMBasistdndm.setText(String.format(Locale.US, "%.02f", (sumtdnvalue / totalmixweight) * 100));
            // If the box was unticked, ticking it fires its listener, which disables the fields so
            // mixed values cannot be edited by hand.
            mChkOwnMix.setChecked(true);
            mChkOwnMix.setEnabled(false);
        } else {
            mChkOwnMix.setChecked(false);
            mChkOwnMix.setEnabled(true);
            resettable();
        }
        mPopulating = false;
    }

    /**
     * Sorts the shared NutritiveList.ITEMS in place by type, then by name, using case-sensitive
     * compareTo. It then fills the autocomplete with the Concentrate entries in that order. The
     * mInitList guard makes repeat calls do nothing until it is cleared.
     */
    public void initList() {
        if (mInitList) {
            return;
        }
        mInitList = true;

        // Sorting changes the order of the shared list for every other reader. Lookups in this
        // class search by id or name, so they do not depend on the order.
        Collections.sort(NutritiveList.ITEMS, new Comparator() {

            @Override
            public int compare(Object s1, Object s2) {
                NutritiveList.NutritiveItem m1 = (NutritiveList.NutritiveItem) s1;
                NutritiveList.NutritiveItem m2 = (NutritiveList.NutritiveItem) s2;

                int nutritive_t = m1.nutritive_type.compareTo(m2.nutritive_type);
                if (nutritive_t != 0)
                    return nutritive_t;

                return (m1.nutritive_name.compareTo(m2.nutritive_name));
            }
        });

        ArrayList<AutoCompleteItem> listItems = new ArrayList<AutoCompleteItem>();
        int maxNutritiveItems = NutritiveList.ITEMS.size();
        for (int j = 0; j < maxNutritiveItems; j++) {
            // The type match ignores case, although the sort does not.
            if (NutritiveList.ITEMS.get(j).nutritive_type.equalsIgnoreCase("Concentrate")) {
                listItems.add(new AutoCompleteItem(NutritiveList.ITEMS.get(j).nutritive_name, NutritiveList.ITEMS.get(j).farm_id, NutritiveList.ITEMS.get(j).nutritive_id));
            }
        }

        final AutoCompleteAdapter adapter = new AutoCompleteAdapter(getContext(), R.layout.multicolumn_autocomplete_row, listItems);

        // Suggestions appear after one typed character.
        mSpnFeed.setThreshold(1);
        mSpnFeed.setAdapter(adapter);
    }

    /**
     * Posts the JSON through WebPost and handles the reply in callbacks. The progress dialog is
     * hidden before the isAdded check, so it is dismissed even when the fragment has been
     * detached.
     */
    private void invokeSaveDataWS(String postData) {

        final Activity activity = getActivity();
        mProgress.showProgress(getContext(), "Saving...");
        String url = getString(R.string.managenutval_url);

        WebPost saveVal = new WebPost(getContext(), url, postData, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();
                    if (!isAdded()) return;
                    JSONObject rootObject = new JSONObject(result);
                    // A reply with a true "status" counts as success; otherwise the server's
                    // "message" is shown. A reply that lacks either key, or is not JSON, lands in
                    // the catch below with a generic error.
                    boolean status = rootObject.getBoolean("status");
                    if (status) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();

                        // Recomputed from OwnMixList before resetmaps runs further down, so it
                        // reflects the mix that was just posted.
                        String ownMixFlag = "0";
                        if (OwnMixList.ITEMS.size() > 0) {
                            ownMixFlag = "1";
                        }

                        mChkOwnMix.setChecked(false);
                        mChkOwnMix.setEnabled(true);
                        // The in-memory list is updated with what was posted. A new entry is added
                        // under the id the server returns in "nutritive_values_id" and the user's
                        // farm. An existing one is updated in place with the current name and
                        // values.
                        if (mSelectedNutritiveId.equalsIgnoreCase("0")) {
                            String newItemId = rootObject.getString("nutritive_values_id");
                            NutritiveList.addNewItem(newItemId, mUser.get("farmid"), mTxtName.getText().toString(), "Concentrate", mTxtDMBasisfb.getText().toString(), mTxtDMBasiscpdm.getText().toString(), mTxtDMBasiseedm.getText().toString(), mTxtDMBasiscfdm.getText().toString(), mTxtDMBasisndfdm.getText().toString(), mTxtDMBasisadfdm.getText().toString(), mTxtDMBasistadm.getText().toString(), mTxtDMBasistdndm.getText().toString(), mTxtDMBasisrdpdm.getText().toString(), mTxtDMBasisudpdm.getText().toString(), ownMixFlag);
                        } else {
                            NutritiveList.updateItem(mSelectedNutritiveId, mSpnFeed.getText().toString(), mTxtDMBasisfb.getText().toString(), mTxtDMBasiscpdm.getText().toString(), mTxtDMBasiseedm.getText().toString(), mTxtDMBasiscfdm.getText().toString(), mTxtDMBasisndfdm.getText().toString(), mTxtDMBasisadfdm.getText().toString(), mTxtDMBasistadm.getText().toString(), mTxtDMBasistdndm.getText().toString(), mTxtDMBasisrdpdm.getText().toString(), mTxtDMBasisudpdm.getText().toString(), ownMixFlag);
                        }

                        mTxtConcAutoLay.setVisibility(View.VISIBLE);
                        mSpnFeed.setVisibility(View.VISIBLE);
                        mTxtConcEditLay.setVisibility(View.GONE);
                        mTxtName.setVisibility(View.GONE);
                        mTxtName.setText("");
                        OwnMixList.resetmaps();
                        mSpnFeed.setText("");
                        mInitialFeed = "";
                        // Clearing the guard is what makes initList rebuild the adapter, so the
                        // new or renamed entry appears in the suggestions.
                        mInitList = false;
                        initList();
                        // The table is cleared only after the list update above, which reads its
                        // values from these fields.
                        resettable();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), rootObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                // Same order as onTaskDone: hide the dialog, then stop if the fragment is no
                // longer attached, since getResources needs an attached fragment.
                mProgress.hideProgress();
                if (!isAdded()) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
        saveVal.execute();
    }

    /**
     * Keeps one derived field equal to its nutrient field times DM / 100 as the nutrient is typed.
     * Example: nutrient 15 with DM 80 writes 12.00.
     */
    private void checkenteredValue(final TextView parenttxtview, final TextView childtxtview) {

        parenttxtview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty nutrient text writes "0.00" to the partner. A lone "." also writes "0.00"
                // and marks the field, since it cannot be parsed.
                if (!s.toString().isEmpty()) {

                    if (s.toString().equalsIgnoreCase(".")) {
                        Toast.makeText(getActivity().getApplicationContext(), " Valid Value is Required", Toast.LENGTH_LONG).show();
                        childtxtview.setText("0.00");
                        parenttxtview.setError("Invalid Value");
                    } else {
                        float parentvalue = Float.parseFloat(s.toString());
                        // Above 99.99 the partner is zeroed and a toast is shown. Unlike the DM
                        // field, no error is set on the field itself; checkInput rejects it at
                        // save time.
                        if (parentvalue > 99.99) {
                            childtxtview.setText("0.00");
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
                        } else if (!TextUtils.isEmpty(mTxtDMBasisfb.getText().toString()) && !mTxtDMBasisfb.getText().toString().equalsIgnoreCase(".")) {
                            float result = (parentvalue * Float.parseFloat(mTxtDMBasisfb.getText().toString())) / 100;
                            // Uses the default locale, so the separator here can differ from the
                            // Locale.US values in recalcnutritivevalues. The derived fields are
                            // not parsed anywhere in this class.
                            childtxtview.setText(String.format("%.02f", (result)));
                        }
                    }
                } else {
                    childtxtview.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns true only for text that is non-empty, not a lone "." and at most 99.99, so 99.99
     * passes and 100 fails. Each failure marks the field and shows a toast naming the value.
     */
    private boolean checkInput(TextView inputtext, String message) {
        inputtext.setError(null);
        if (TextUtils.isEmpty(inputtext.getText())) {
            inputtext.setError("Required");
            Toast.makeText(getActivity().getApplicationContext(), message + " Value is Required", Toast.LENGTH_LONG).show();
            return false;
        }
        if (inputtext.getText().toString().equalsIgnoreCase(".")) {
            inputtext.setError("Required");
            Toast.makeText(getActivity().getApplicationContext(), message + " Valid Value is Required", Toast.LENGTH_LONG).show();
            return false;
        }

        if (Float.parseFloat(inputtext.getText().toString()) > 99.99) {
            inputtext.setError("Invalid value");
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Recomputes one derived field from its nutrient field and the given DM text. Empty DM writes
     * "0.00", while an empty or "." nutrient leaves the partner unchanged. Example: nutrient 30
     * with DM 50 gives 30 / 100 × 50 = 15.00.
     */
    private void assigncalcvalue(TextView parentres, TextView childres, String dmvalue) {

        if (dmvalue.isEmpty()) {
            childres.setText("0.00");
        } else if (!TextUtils.isEmpty(parentres.getText())) {

            String chldval = parentres.getText().toString();
            if (!chldval.equalsIgnoreCase(".")) {
                float dvalue = (Float.parseFloat(chldval) / 100) * Float.parseFloat(dmvalue);
                childres.setText(String.format("%.02f", dvalue));
            }
        }
    }
}
