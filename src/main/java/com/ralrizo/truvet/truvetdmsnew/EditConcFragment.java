/*
 * Edits the concentrate entries of the shared NutritiveList, either picking an existing one from
 * an autocomplete list or starting a new one through the Add button. Each nutrient has a pair of
 * fields: the user types the dm-side value, and a text watcher fills its fb-side partner by
 * scaling it by the DM percentage held in mTxtDMBasisfb. Own mixes go through OwnMixActivity; when
 * it returns OK, the values are rebuilt as a weight-averaged blend of the OwnMixList items. Saving
 * checks the fields, posts a JSON body through WebPost, then updates NutritiveList locally and
 * reloads the list. The mPopulating flag and the "0" ids for a new record or a standard farm entry
 * are the state these paths share.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose view state (visibility, enabled flags, checkbox) acts as a small state machine:
 * search mode for existing feeds, new-name mode after Add, and locked mode for standard or own-mix
 * entries.
 */
public class EditConcFragment extends Fragment {
    ShowProgress mProgress;
    SessionManager session;
    HashMap<String, String> mUser;
    private AutoCompleteTextView mSpnFeed;
    String mInitialFeed;
    /**
     * Request code for OwnMixActivity when an existing record is opened; REQUEST_CODE_ADD is used
     * when mSelectedNutritiveId is "0". onActivityResult handles both the same way.
     */
    private static final int REQUEST_CODE = 2902;
    private static final int REQUEST_CODE_ADD= 2903;
    /**
     * Twenty fields in ten pairs. Each *dm field is typed by the user and drives its *fb partner
     * through checkenteredValue. The exception is mTxtDMBasisfb, which holds the DM value itself
     * and drives all nine other fb fields. mTxtDMBasisdm is only ever cleared or enabled here.
     */
    TextView mTxtDMBasisdm,
    mTxtDMBasisfb,
    mTxtDMBasiscpdm,
    mTxtDMBasiscpfb,
    mTxtDMBasiseedm,
    mTxtDMBasiseefb,
    mTxtDMBasiscfdm,
    mTxtDMBasiscffb,
    mTxtDMBasisndfdm,
    mTxtDMBasisndffb,
    mTxtDMBasisadfdm,
    mTxtDMBasisadffb,
    mTxtDMBasisrdpdm,
    mTxtDMBasisrdpfb,
    mTxtDMBasisudpdm,
    mTxtDMBasisudpfb,
    mTxtDMBasistadm,
    mTxtDMBasistafb,
    mTxtDMBasistdndm,
    mTxtDMBasistdnfb;

    /**
     * mTxtConcAutoLay wraps the autocomplete used to pick an existing feed; mTxtConcEditLay wraps
     * mTxtName, used to type a name for a new one. Only one of the two is shown at a time.
     */
    TextInputLayout mTxtConcAutoLay,
            mTxtConcEditLay;
    TextInputEditText mTxtName;
    /**
     * mSelectedNutritiveId "0" means a new, unsaved record, and savedata, invokeAddEditMix and the
     * checkbox listener branch on it. mSelectedFarmId "0" marks a standard entry that cannot be
     * saved.
     */
    String mSelectedFarmId,
            mSelectedNutritiveId;
    MaterialCheckBox mChkOwnMix;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // Check if user is already logged in or not
        session.checkLogin();
        // Clears the static flag on OwnMixFragment so each newly created view starts with it
        // unset.
        OwnMixFragment.mEditMix = false;
        // get user data from session
        mUser = session.getUserDetails();
        mSelectedFarmId = mUser.get("farmid");
        // Until a feed is picked or saved, the fragment treats the form as a new record.
        mSelectedNutritiveId="0";

        // Left false so that the initList call from onResume builds the adapter the first time.
        mInitList = false;
        mProgress = ShowProgress.getInstance();

        View root = inflater.inflate(R.layout.edit_concentrate_fragment, container, false);
        mSpnFeed = root.findViewById(R.id.edit_feed_name_conc);
        mInitialFeed="";

        mTxtDMBasisdm=root.findViewById(R.id.dm_1_txt);
        mTxtDMBasisfb=root.findViewById(R.id.dm_2_txt);
        mTxtDMBasiscpdm=root.findViewById(R.id.cp_1_txt);
        mTxtDMBasiscpfb=root.findViewById(R.id.cp_2_txt);
        mTxtDMBasiseedm=root.findViewById(R.id.ee_1_txt);
        mTxtDMBasiseefb=root.findViewById(R.id.ee_2_txt);
        mTxtDMBasiscfdm=root.findViewById(R.id.cf_1_txt);
        mTxtDMBasiscffb=root.findViewById(R.id.cf_2_txt);
        mTxtDMBasisndfdm=root.findViewById(R.id.ndf_1_txt);
        mTxtDMBasisndffb=root.findViewById(R.id.ndf_2_txt);
        mTxtDMBasisadfdm=root.findViewById(R.id.adf_1_txt);
        mTxtDMBasisadffb=root.findViewById(R.id.adf_2_txt);
        mTxtDMBasisrdpdm=root.findViewById(R.id.rdp_1_txt);
        mTxtDMBasisrdpfb=root.findViewById(R.id.rdp_2_txt);
        mTxtDMBasisudpdm=root.findViewById(R.id.udp_1_txt);
        mTxtDMBasisudpfb=root.findViewById(R.id.udp_2_txt);
        mTxtDMBasistadm=root.findViewById(R.id.ta_1_txt);
        mTxtDMBasistafb=root.findViewById(R.id.ta_2_txt);
        mTxtDMBasistdndm=root.findViewById(R.id.tdn_1_txt);
        mTxtDMBasistdnfb=root.findViewById(R.id.tdn_2_txt);
        mChkOwnMix  =root.findViewById(R.id.chk_box_own_mix);

        // Wires each nutrient's dm field to its fb partner. This has to run after the views are
        // found, because the watchers read mTxtDMBasisfb and mChkOwnMix.
        checkenteredValue(mTxtDMBasiscpdm,mTxtDMBasiscpfb);
        checkenteredValue(mTxtDMBasiseedm,mTxtDMBasiseefb);
        checkenteredValue(mTxtDMBasiscfdm,mTxtDMBasiscffb);
        checkenteredValue(mTxtDMBasisndfdm,mTxtDMBasisndffb);
        checkenteredValue(mTxtDMBasisadfdm,mTxtDMBasisadffb);
        checkenteredValue(mTxtDMBasisrdpdm,mTxtDMBasisrdpfb);
        checkenteredValue(mTxtDMBasisudpdm,mTxtDMBasisudpfb);
        checkenteredValue(mTxtDMBasistadm,mTxtDMBasistafb);
        checkenteredValue(mTxtDMBasistdndm,mTxtDMBasistdnfb);

        // When the DM value changes, all nine fb values are recomputed from the current dm values.
        // For example, DM 90 and CP 20 give a CP fb of 18.00. An empty DM leaves the fb values as
        // they were.
        mTxtDMBasisfb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTxtDMBasisfb.setError(null);
                if(!s.toString().isEmpty()) {
                    // A lone "." cannot be parsed as a float, so it is flagged before
                    // Float.parseFloat is reached.
                    if(s.toString().equalsIgnoreCase(".")){
                        mTxtDMBasisfb.setError("Invalid Value");
                    }
                    else {
                        // Values above 99.99 are rejected only for a hand-typed entry. An own-mix
                        // total, or values written by setFields or recalcnutritivevalues while
                        // mPopulating is true, pass through.
                        if (Float.parseFloat(s.toString()) > 99.99 && !mChkOwnMix.isChecked() && !mPopulating) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
                            mTxtDMBasisfb.setError("Invalid Value");
                        } else {
                            if (!TextUtils.isEmpty(mTxtDMBasisfb.getText().toString())) {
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
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts in search mode: the autocomplete is visible and the new-name field is hidden.
        mTxtConcAutoLay =  root.findViewById(R.id.edit_feed_name_conc_layout);
        mTxtConcEditLay=root.findViewById(R.id.new_feed_name_conc_layout);
        mTxtName = root.findViewById(R.id.new_feed_name_conc);

        mTxtConcAutoLay.setVisibility(View.VISIBLE);
        mSpnFeed.setVisibility(View.VISIBLE);
        mTxtConcEditLay.setVisibility(View.GONE);
        mTxtName.setVisibility(View.GONE);

        AppCompatButton btnSaveConc =root.findViewById(R.id.btn_nut_conc_save);
        btnSaveConc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedata();
            }
        });



        // Switches to new-name mode and clears the mix and the table. The enabling call comes last
        // for a reason: setChecked(false) fires the checkbox listener while mSelectedNutritiveId
        // may still hold the old id, and that listener would leave the fields disabled.
        AppCompatButton btnAdd =root.findViewById(R.id.btn_nut_conc_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTxtConcEditLay.setVisibility(View.VISIBLE);
                mTxtName.setVisibility(View.VISIBLE);
                mTxtName.setText("");
                mTxtConcAutoLay.setVisibility(View.GONE);
                mSpnFeed.setVisibility(View.GONE);
                mChkOwnMix.setChecked(false);
                mChkOwnMix.setEnabled(true);
                // Drops any own-mix items from a previous record so they are neither sent with the
                // new one nor used by recalcnutritivevalues.
                OwnMixList.resetmaps();
                resettable();
                btnSaveConc.setEnabled(true);
                mSelectedNutritiveId ="0";
                mSelectedFarmId = mUser.get("farmid");
                setFieldsEnabledStatus(true);

            }
        });



        // Hidden unless the own-mix box is checked (see the checkbox listener). It opens
        // OwnMixActivity for the current id.
        AppCompatButton btnAddOwnMix =root.findViewById(R.id.btn_nut_conc_add_own_mix);
        btnAddOwnMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeAddEditMix();
            }
        });

        // When checked, the values come from the mix, so the fields are locked and the mix button
        // is shown. When unchecked, the fields can be edited only for a new record; an existing
        // one stays read-only.
        mChkOwnMix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    btnAddOwnMix.setVisibility(View.VISIBLE);
                    setFieldsEnabledStatus(false);
                }
                else{
                    btnAddOwnMix.setVisibility(View.GONE);
                    if(mSelectedNutritiveId.equalsIgnoreCase("0")) {
                        setFieldsEnabledStatus(true);
                    }
                    else{
                        setFieldsEnabledStatus(false);
                    }
                }

            }
        });

        // Returns to search mode with everything cleared. mInitList is set false so that initList
        // actually rebuilds the adapter from the current NutritiveList.
        // setFieldsEnabledStatus(false) runs last, so it overrides whatever the checkbox listener
        // did when setChecked(false) fired.
        AppCompatButton btnReset =root.findViewById(R.id.btn_nut_conc_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTxtConcAutoLay.setVisibility(View.VISIBLE);
                mSpnFeed.setVisibility(View.VISIBLE);
                mTxtConcEditLay.setVisibility(View.GONE);
                mTxtName.setVisibility(View.GONE);
                mTxtName.setText("");
                mSpnFeed.setText("");
                mSpnFeed.setThreshold(1);
                mChkOwnMix.setChecked(false);
                mChkOwnMix.setEnabled(false);
                mInitList = false;
                initList();
                mInitialFeed="";
                mSelectedNutritiveId = "0";
                btnSaveConc.setEnabled(true);
                resettable();
                OwnMixList.resetmaps();
                OwnMixFragment.mEditMix = false;
                setFieldsEnabledStatus(false);
            }
        });

        // Each suggestion is an AutoCompleteItem built in initList with the name, farm id and
        // nutritive id in that order. These are read back here as getColumn1, getColumn2 and
        // getColumn3.
        mSpnFeed.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AutoCompleteItem item = (AutoCompleteItem) parent.getItemAtPosition(position);
                String nutritivename,nutritiveid;
                nutritiveid =	item.getColumn3();
                nutritivename= item.getColumn1();
                if(!TextUtils.isEmpty(nutritiveid)) {
                    // The static mEditMix flag is cleared only when the user picks a different
                    // name from the previous pick, not when the same one is picked again.
                    if(!nutritivename.equalsIgnoreCase(mInitialFeed)){
                        mInitialFeed=nutritivename;
                        OwnMixFragment.mEditMix = false;
                    }

                    mSelectedNutritiveId =	item.getColumn3();
                    mSelectedFarmId = item.getColumn2();
                    // Farm id "0" marks a standard entry: the fields, the checkbox and Save are
                    // all locked. Any other farm id makes the entry editable.
                    if(mSelectedFarmId.equalsIgnoreCase("0")){
                        mChkOwnMix.setEnabled(false);
                        btnSaveConc.setEnabled(false);
                        setFieldsEnabledStatus(false);
                    }
                    else{
                        mChkOwnMix.setEnabled(true);
                        btnSaveConc.setEnabled(true);
                        setFieldsEnabledStatus(true);
                    }
                    // Filled after the enabled state is set, so that setFields can still lock the
                    // checkbox for custom-mix or standard entries.
                    setFields(mSelectedNutritiveId);
                }
                else {
                    // A suggestion with an empty id changes nothing but the toast.
                    Toast.makeText(getContext(), "Please select a valid Name",Toast.LENGTH_SHORT).show();;
                }
            }

        });

        // Fields and checkbox start locked until Add is pressed or a farm-owned feed is picked.
        setFieldsEnabledStatus(false);
        mChkOwnMix.setEnabled(false);

        return root;
    }

    @Override
    public void onResume() {
        // Guarded by mInitList, so returning to the fragment does not rebuild the list unless
        // Reset or a successful save cleared the flag.
        initList();
        super.onResume();
    }

    /**
     * Passes the current id to OwnMixActivity and picks the request code from whether the record
     * is new ("0") or existing.
     */
    public void invokeAddEditMix() {
            Intent intent = new Intent(getActivity(), OwnMixActivity.class);
            intent.putExtra("nutritiveid", mSelectedNutritiveId);
        if(mSelectedNutritiveId.equalsIgnoreCase("0")) {
            startActivityForResult(intent, REQUEST_CODE_ADD);
        }
        else{
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       // Only RESULT_OK triggers a recalculation. Cancelled or other results leave the fields as
       // they are.
       if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                recalcnutritivevalues();
            }
        }
        if(requestCode == REQUEST_CODE_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                recalcnutritivevalues();
            }
        }
    }

    /**
     * Loads the values of the NutritiveList entry whose id matches, with mPopulating set so the
     * 99.99 checks in the watchers do not fire. DM is written first so that each dm field's
     * watcher scales its fb partner with the new DM. Every non-matching entry checked before the
     * match calls resettable, so an id with no match leaves the table empty.
     */
    private void setFields(String nutritiveId) {
        mPopulating = true;

        for (int i =0 ; i< NutritiveList.ITEMS.size(); i ++) {
            if(NutritiveList.ITEMS.get(i).nutritive_id.equalsIgnoreCase(nutritiveId)) {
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
                // A custom-mix entry is shown checked and locked. Checking the box also fires its
                // listener, which disables the fields and shows the mix button.
                if(NutritiveList.ITEMS.get(i).is_custom_mix.equalsIgnoreCase("1")) {
                    mChkOwnMix.setChecked(true);
                    mChkOwnMix.setEnabled(false);
                } else {
                    mChkOwnMix.setChecked(false);
                    mChkOwnMix.setEnabled(true);
                }
                // Standard entries (farm "0") never allow the own-mix box to be toggled, whatever
                // their custom-mix flag.
                if(NutritiveList.ITEMS.get(i).farm_id.equalsIgnoreCase("0")){
                    mChkOwnMix.setEnabled(false);
                }
                break;
            }
            else {
                resettable();
            }
        }
        mPopulating = false;
    }

    /**
     * Builds the JSON body and sends it only when every check passes; each failed check returns
     * early with its own toast. The checks run in this order: standard entry, name, then the ten
     * dm values.
     */
    private void savedata(){
        JSONObject j = new JSONObject();
        JSONArray ownmixitems = new JSONArray();
        ArrayList<String> currentitem = new ArrayList<>();
        ArrayList<String> finallist = new ArrayList<>();

        try {


            if(mSelectedFarmId.equalsIgnoreCase("0")) {
                Toast.makeText(getActivity().getApplicationContext(),
                        "Standard Nutritive Value - cannot be changed ",Toast.LENGTH_LONG).show();
                return;
            }

            ownmixitems.put("all_all");
            j.put("farmid",mUser.get("farmid"));
            j.put("user_id",mUser.get("userid"));
            j.put("nutritiveid",mSelectedNutritiveId);
            mTxtName.setError(null);
            // A new record takes its name from the free-text field; an existing one takes the text
            // shown in the autocomplete.
            if(mSelectedNutritiveId.equalsIgnoreCase("0")) {
                if(TextUtils.isEmpty(mTxtName.getText().toString())){
                    mTxtName.setError("Required");
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Valid Name Required",Toast.LENGTH_LONG).show();
                    return;
                }
                j.put("nutritivename", mTxtName.getText().toString());
            }
            else{
                if(TextUtils.isEmpty(mSpnFeed.getText())){
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Valid Name Required",Toast.LENGTH_LONG).show();
                    return;
                }
                j.put("nutritivename", mSpnFeed.getText().toString());
            }


            // Only the entered values are validated, not the derived fb ones. The first failing
            // field stops the save.
            if(!checkInput(mTxtDMBasisfb,"DM")) {
                return;
            }

            if(!checkInput(mTxtDMBasiscpdm,"CP")) {
                return;
            }

            if(!checkInput(mTxtDMBasiseedm,"EE")) {
                return;
            }

            if(!checkInput(mTxtDMBasiscfdm,"CF")) {
                return;
            }

            if(!checkInput(mTxtDMBasisndfdm,"NDF")) {
                return;
            }

            if(!checkInput(mTxtDMBasisadfdm,"ADF")) {
                return;
            }

            if(!checkInput(mTxtDMBasistadm,"Total Ash")) {
                return;
            }

            if(!checkInput(mTxtDMBasistdndm,"TDN")) {
                return;
            }

            if(!checkInput(mTxtDMBasisrdpdm,"RDP")) {
                return;
            }

            if(!checkInput(mTxtDMBasisudpdm,"UDP")) {
                return;
            }

            // Each mix item becomes a JSON array string of name, weight and cost. currentitem is
            // cleared so it can be reused for the next item. For one item named Maize with weight
            // 40 and cost 12, finallist.toString() yields [["Maize","40","12"]]; more items are
            // joined with ", ".
            String ownmix ="0";
            String mixedFeedItem,mixedFeedItemWeight , mixedFeedItemCost;
            int size = OwnMixList.ITEMS.size();
            for (int i=0; i<size; i++) {
                mixedFeedItem = OwnMixList.ITEMS.get(i).nutritivename;
                mixedFeedItemWeight = OwnMixList.ITEMS.get(i).mixweight;
                mixedFeedItemCost = OwnMixList.ITEMS.get(i).mixcost;
                currentitem.add(mixedFeedItem);
                currentitem.add(mixedFeedItemWeight);
                currentitem.add(mixedFeedItemCost);

                finallist.add(new JSONArray(currentitem).toString());
                currentitem.clear();
            }

            // Flags the record as an own mix whenever at least one mix item exists, whatever the
            // checkbox shows.
            if(size>0) {
                ownmix = "1";
            }

            // Only the dm-side values and DM are sent; the fb fields are display-only.
            j.put("nutritivetype","Concentrate");
            j.put("dmvalue",mTxtDMBasisfb.getText().toString());
            j.put("cpvalue",mTxtDMBasiscpdm.getText().toString());
            j.put("eevalue",mTxtDMBasiseedm.getText().toString());
            j.put("cfvalue",mTxtDMBasiscfdm.getText().toString());
            j.put("ndfvalue",mTxtDMBasisndfdm.getText().toString());
            j.put("adfvalue",mTxtDMBasisadfdm.getText().toString());
            j.put("totalashvalue",mTxtDMBasistadm.getText().toString());
            j.put("tdnvalue",mTxtDMBasistdndm.getText().toString());
            j.put("rdpvalue",mTxtDMBasisrdpdm.getText().toString());
            j.put("udpvalue",mTxtDMBasisudpdm.getText().toString());
            j.put("ownmix",ownmix);
            j.put("ownmixlist", finallist.toString());
        }
        catch (JSONException e) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error) + e.getMessage(),Toast.LENGTH_LONG).show();
        }

        invokeSaveDataWS(j.toString());
    }

    /**
     * Each dm field is cleared before its fb partner. Clearing the dm field fires its watcher,
     * which writes "0.00" into the partner, and the next line then blanks that partner again.
     * Clearing mTxtDMBasisfb triggers nothing, because its watcher ignores empty text.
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

        mTxtDMBasisdm.setError(null);
        mTxtDMBasisfb.setError(null);
        mTxtDMBasiscpdm.setError(null);
        mTxtDMBasiscpfb.setError(null);
        mTxtDMBasiseedm.setError(null);
        mTxtDMBasiseefb.setError(null);
        mTxtDMBasiscfdm.setError(null);
        mTxtDMBasiscffb.setError(null);
        mTxtDMBasisndfdm.setError(null);
        mTxtDMBasisndffb.setError(null);
        mTxtDMBasisadfdm.setError(null);
        mTxtDMBasisadffb.setError(null);
        mTxtDMBasisrdpdm.setError(null);
        mTxtDMBasisrdpfb.setError(null);
        mTxtDMBasisudpdm.setError(null);
        mTxtDMBasisudpfb.setError(null);
        mTxtDMBasistadm.setError(null);
        mTxtDMBasistafb.setError(null);
        mTxtDMBasistdndm.setError(null);
        mTxtDMBasistdnfb.setError(null);
    }

    /**
     * Applies one enabled state to all twenty value fields together.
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
     * Blends the mix items into one set of values, each nutrient weighted by its item's mix
     * weight. Each item's values are looked up in NutritiveList by name, ignoring case. If no name
     * matches, index stays 0 and the first entry's values are used.
     */
    private void recalcnutritivevalues() {
        String mixedFeedItemWeight ,nutritive_name ;
        String dm_value,cp_value,ee_value,cf_value,ndf_value,adf_value,rdp_value,udp_value,totalash_value,tdn_value ;

        float newcpdm =0,newdm=0, newee=0, newcf=0, newndf=0, newrdp=0, newudp=0, newash=0, newtdn=0,newadf=0;
        float mixwt = 0,tempval=0,mixedFeedItemWeightfloat=0;
        int size = OwnMixList.ITEMS.size();
        for (int i=0; i<size; i++) {
            mixedFeedItemWeight = OwnMixList.ITEMS.get(i).mixweight;
            nutritive_name = OwnMixList.ITEMS.get(i).nutritivename;
            int index=0;
            for (int j=0; j<NutritiveList.ITEMS.size(); j++) {
                if(NutritiveList.ITEMS.get(j).nutritive_name.equalsIgnoreCase(nutritive_name)) {
                   index = j;
                   break;
                }
            }
            dm_value = NutritiveList.ITEMS.get(index).dm_value;
            cp_value = NutritiveList.ITEMS.get(index).cp_value;
            ee_value = NutritiveList.ITEMS.get(index).ee_value;
            cf_value = NutritiveList.ITEMS.get(index).cf_value;
            ndf_value = NutritiveList.ITEMS.get(index).ndf_value;
            adf_value = NutritiveList.ITEMS.get(index).adf_value;
            rdp_value = NutritiveList.ITEMS.get(index).rdp_value;
            udp_value = NutritiveList.ITEMS.get(index).udp_value;
            totalash_value = NutritiveList.ITEMS.get(index).totalash_value;
            tdn_value = NutritiveList.ITEMS.get(index).tdn_value;

            // An empty weight counts as 0, so that item adds nothing to either the sums or the
            // total weight.
            if(!TextUtils.isEmpty(mixedFeedItemWeight)){
                mixedFeedItemWeightfloat =Float.parseFloat(mixedFeedItemWeight);
            }
            else {
                mixedFeedItemWeightfloat=0;
            }
            mixwt=mixwt + mixedFeedItemWeightfloat;

            // An empty nutrient value adds 0 to the sum, but the item's weight still counts in
            // mixwt, which pulls the average down.
            if(!TextUtils.isEmpty(dm_value)){
                tempval=Float.parseFloat(dm_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newdm = newdm + tempval;

            if(!TextUtils.isEmpty(cp_value)){
                tempval=Float.parseFloat(cp_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newcpdm = newcpdm + tempval;

            if(!TextUtils.isEmpty(ee_value)){
                tempval=Float.parseFloat(ee_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newee = newee + tempval;

            if(!TextUtils.isEmpty(cf_value)){
                tempval=Float.parseFloat(cf_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newcf = newcf + tempval;

            if(!TextUtils.isEmpty(ndf_value)){
                tempval=Float.parseFloat(ndf_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newndf = newndf + tempval;

            if(!TextUtils.isEmpty(adf_value)){
                tempval=Float.parseFloat(adf_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newadf = newadf + tempval;

            if(!TextUtils.isEmpty(rdp_value)){
                tempval=Float.parseFloat(rdp_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newrdp = newrdp + tempval;

            if(!TextUtils.isEmpty(udp_value)){
                tempval=Float.parseFloat(udp_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newudp = newudp + tempval;

            if(!TextUtils.isEmpty(totalash_value)){
                tempval=Float.parseFloat(totalash_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newash = newash + tempval;

            if(!TextUtils.isEmpty(tdn_value)){
                tempval=Float.parseFloat(tdn_value);
                tempval=tempval*mixedFeedItemWeightfloat/100;
            }
            else {
                tempval=0;
            }
            newtdn = newtdn + tempval;

            
        }
        // Each sum is divided by the total weight and times 100, which gives a weighted average.
        // With weight 60 at CP 20 and weight 40 at CP 10: newcpdm = 12 + 4 = 16, and 16 / 100 ×
        // 100 = 16.00. Weights 3 and 2 give 0.6 + 0.2 = 0.8, and 0.8 / 5 × 100 is again 16.00.
        mPopulating = true;
        if(mixwt > 0) {
            mTxtDMBasisdm.setText("");
            // Locale.US keeps "." as the decimal mark, so the watchers that parse these strings
            // with Float.parseFloat accept them. DM is written first so the other watchers scale
            // with the new value.
            mTxtDMBasisfb.setText(String.format(Locale.US, "%.02f", newdm/mixwt*100));
            mTxtDMBasiscpdm.setText(String.format(Locale.US, "%.02f", newcpdm/mixwt*100));
            mTxtDMBasiseedm.setText(String.format(Locale.US, "%.02f", newee/mixwt*100));
            mTxtDMBasiscfdm.setText(String.format(Locale.US, "%.02f", newcf/mixwt*100));
            mTxtDMBasisndfdm.setText(String.format(Locale.US, "%.02f", newndf/mixwt*100));
            mTxtDMBasisadfdm.setText(String.format(Locale.US, "%.02f", newadf/mixwt*100));
            mTxtDMBasisrdpdm.setText(String.format(Locale.US, "%.02f", newrdp/mixwt*100));
            mTxtDMBasisudpdm.setText(String.format(Locale.US, "%.02f", newudp/mixwt*100));
            mTxtDMBasistadm.setText(String.format(Locale.US, "%.02f", newash/mixwt*100));
            mTxtDMBasistdndm.setText(String.format(Locale.US, "%.02f", newtdn/mixwt*100));
            // Checking the box fires its listener, which locks the fields and shows the mix
            // button.
            mChkOwnMix.setChecked(true);
            mChkOwnMix.setEnabled(false);
        }
        else {
            // With no weight at all, such as an empty mix, the form drops back to an editable
            // non-mix state and is cleared.
            mChkOwnMix.setChecked(false);
            mChkOwnMix.setEnabled(true);
            resettable();
        }
        mPopulating = false;
    }

    /**
     * True once the adapter has been built. Reset and a successful save set it false to force a
     * rebuild.
     */
    boolean mInitList;
    public void initList() {
        if(mInitList) {
            return;
        }

        mInitList = true;
        ArrayList<AutoCompleteItem> autolist = new ArrayList<>();
        // Sorts the shared NutritiveList.ITEMS in place by type and then by name, using
        // case-sensitive compareTo. Anything else that reads the list sees this order afterwards.
        Collections.sort(NutritiveList.ITEMS, new Comparator() {
            @Override
            public int compare(Object u1, Object u2) {
                String nutritivetype1 = ((NutritiveList.NutritiveItem) u1).nutritive_type;
                String nutritivetype2 = ((NutritiveList.NutritiveItem) u2).nutritive_type;
                int val = nutritivetype1.compareTo(nutritivetype2);
                if(val !=0) {
                    return val;
                }
                else {
                    return( (NutritiveList.NutritiveItem) u1).nutritive_name.compareTo(((NutritiveList.NutritiveItem) u2).nutritive_name);
                }
            }
        });

        autolist.clear();

        int size = NutritiveList.ITEMS.size();
        for (int i=0;i<size;i++) {
            // Only entries whose type equals "Concentrate", ignoring case, are offered. The
            // constructor's argument order (name, farm id, id) is what the item click listener
            // relies on.
            if(NutritiveList.ITEMS.get(i).nutritive_type.equalsIgnoreCase("Concentrate")) {
                autolist.add( new AutoCompleteItem(NutritiveList.ITEMS.get(i).nutritive_name,
                        NutritiveList.ITEMS.get(i).farm_id,
                        NutritiveList.ITEMS.get(i).nutritive_id));
            }
        }

        AutoCompleteAdapter adapter = new AutoCompleteAdapter(getContext(),
                R.layout.multicolumn_autocomplete_row, autolist);
        // A threshold of 1 shows suggestions after the first typed character.
        mSpnFeed.setThreshold(1);
        mSpnFeed.setAdapter(adapter);
    }

    // json : the data to send
    private void invokeSaveDataWS(final String json){
        // Showing progress dialog before sending http request
        mProgress.showProgress(getContext(),"Saving...");

        // The activity is captured when the request starts, and the callbacks use it for their
        // toasts.
        final Activity activity = getActivity();

        final String url = getString(R.string.managenutval_url);

        // prepare the Request
        WebPost webPost = new WebPost(getContext(), url, json,
                new WebPost.OnTaskDoneListener() {
                    // The progress dialog is hidden before the isAdded check so that it is
                    // dismissed even if the fragment has detached. After that, nothing touches the
                    // views unless the fragment is still added.
                    @Override
                    public void onTaskDone(String responseString) {
                        try {
                            //hide progress dialog
                            mProgress.hideProgress();
                            if (!isAdded()) return;
                            JSONObject jsonResponse = new JSONObject(responseString);

                            // A true status means the server stored the record. A false status
                            // shows the server's message and leaves the form untouched so the user
                            // can retry.
                            boolean status = jsonResponse.getBoolean("status");

                            if (status) {
                                // Data stored successfully, update the local list
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.data_saved),Toast.LENGTH_LONG).show();
                                // Derived the same way as in savedata, from the mix list that is
                                // still present at this point.
                                String ownmix = "0";
                                if (OwnMixList.ITEMS.size()>0) {
                                    ownmix = "1";
                                }
                                mChkOwnMix.setChecked(false);
                                mChkOwnMix.setEnabled(true);
                                // A new record is added locally under the id returned in
                                // nutritive_values_id; an existing one is updated in place. Both
                                // read the text fields before resettable clears them further down,
                                // so that order must be kept.
                                if(mSelectedNutritiveId.equalsIgnoreCase("0")) {
                                    NutritiveList.addNewItem(jsonResponse.getString("nutritive_values_id"), mUser.get("farmid"),
                                            mTxtName.getText().toString(),
                                            "Concentrate",
                                            mTxtDMBasisfb.getText().toString(),
                                            mTxtDMBasiscpdm.getText().toString(),
                                            mTxtDMBasiseedm.getText().toString(),
                                            mTxtDMBasiscfdm.getText().toString(),
                                            mTxtDMBasisndfdm.getText().toString(),
                                            mTxtDMBasisadfdm.getText().toString(),
                                            mTxtDMBasistadm.getText().toString(),
                                            mTxtDMBasistdndm.getText().toString(),
                                            mTxtDMBasisrdpdm.getText().toString(),
                                            mTxtDMBasisudpdm.getText().toString(),ownmix);
                                }
                                else {
                                    NutritiveList.updateItem(mSelectedNutritiveId,mSpnFeed.getText().toString(),
                                            mTxtDMBasisfb.getText().toString(),
                                            mTxtDMBasiscpdm.getText().toString(),
                                            mTxtDMBasiseedm.getText().toString(),
                                            mTxtDMBasiscfdm.getText().toString(),
                                            mTxtDMBasisndfdm.getText().toString(),
                                            mTxtDMBasisadfdm.getText().toString(),
                                            mTxtDMBasistadm.getText().toString(),
                                            mTxtDMBasistdndm.getText().toString(),
                                            mTxtDMBasisrdpdm.getText().toString(),
                                            mTxtDMBasisudpdm.getText().toString(),ownmix);
                                }
                                // After saving, the form goes back to search mode with a rebuilt
                                // suggestion list that includes the saved entry.
                                mTxtConcAutoLay.setVisibility(View.VISIBLE);
                                mSpnFeed.setVisibility(View.VISIBLE);
                                mTxtConcEditLay.setVisibility(View.GONE);
                                mTxtName.setVisibility(View.GONE);
                                mTxtName.setText("");
                                OwnMixList.resetmaps();
                                mSpnFeed.setText("");
                                mInitialFeed="";
                                mInitList = false;
                                initList();
                                resettable();

                            } else {
                                //request status contains any error
                                String message = jsonResponse.getString("message");
                                Toast.makeText(activity.getApplicationContext(), message ,Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            mProgress.hideProgress();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.server_error),Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onError(String result) {
                        // Error handling
                        mProgress.hideProgress();
                        // Transport errors hide the progress dialog and show the error text only
                        // if the fragment is still added.
                        if (!isAdded()) return;
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error) + result,Toast.LENGTH_LONG).show();
                    }
                });
        // send the request
        webPost.execute();
    }

    /**
     * Set by setFields and recalcnutritivevalues while they write values, so the watchers skip the
     * 99.99 limit for values that come from stored or blended data.
     */
    boolean mPopulating;
    /**
     * Keeps disptext equal to edittext × DM / 100. Empty text or "." sets it to "0.00", and so
     * does a hand-typed value above 99.99 while the box is unchecked. If DM is empty or ".",
     * disptext keeps its old value. Example: 20 with DM 88 gives 17.60. This formatter uses the
     * default locale, unlike recalcnutritivevalues.
     */
    private void checkenteredValue(final TextView edittext, final TextView disptext) {
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().isEmpty()) {
                    if(s.toString().equalsIgnoreCase(".")){
                        Toast.makeText(getActivity().getApplicationContext(), " Valid Value is Required",Toast.LENGTH_LONG).show();
                        disptext.setText("0.00");
                        edittext.setError("Invalid Value");
                    }
                    else {
                        float temp = Float.parseFloat(s.toString());
                        if (temp > 99.99  && !mChkOwnMix.isChecked() && !mPopulating) {
                            disptext.setText("0.00");
                            Toast.makeText(getActivity().getApplicationContext(),
                                    getResources().getString(R.string.decimal_two_places_value),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (!TextUtils.isEmpty(mTxtDMBasisfb.getText().toString()) &&
                                    !mTxtDMBasisfb.getText().toString().equalsIgnoreCase(".")) {
                                float temp1 = Float.parseFloat(mTxtDMBasisfb.getText().toString());
                                temp = (temp * temp1) / 100;
                                disptext.setText(String.format("%.02f", temp));
                            }
                        }
                    }
                }
                else {
                    disptext.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns false and marks the field when it is empty, a lone ".", or above 99.99 with the
     * own-mix box unchecked. Unlike the watchers, this check ignores mPopulating, so a value such
     * as 100 passes only when the box is checked.
     */
    private boolean checkInput(TextView field, String fieldname) {
        field.setError(null);
        if(TextUtils.isEmpty(field.getText())) {
            field.setError("Required");
            Toast.makeText(getActivity().getApplicationContext(),
                    fieldname + " Value is Required",Toast.LENGTH_LONG).show();
            return false;
        }
        else {
            if (field.getText().toString().equalsIgnoreCase(".")) {
                field.setError("Required");
                Toast.makeText(getActivity().getApplicationContext(),
                        fieldname + " Valid Value is Required",Toast.LENGTH_LONG).show();
                return false;
            } else {
                if (Float.parseFloat(field.getText().toString()) > 99.99) {
                    if (!mChkOwnMix.isChecked()) {
                        field.setError("Invalid value");
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.decimal_two_places_value),
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets dest1 to src1 / 100 × src2, formatted with two decimals; for example, src1 12.5 and
     * src2 80 give 10.00. An empty src2 gives "0.00". An empty src1, or one that is only ".",
     * leaves dest1 unchanged.
     */
    private void assigncalcvalue(TextView src1, TextView dest1, String src2) {
        if(src2.isEmpty()){
            dest1.setText("0.00");
        } else if (!TextUtils.isEmpty(src1.getText())) {
            String temp1 = src1.getText().toString();
            if (!temp1.equalsIgnoreCase(".")) {
                float temp2 = Float.parseFloat(src2);
                temp1 = String.format("%.02f", (Float.parseFloat(temp1) / 100) * temp2);
                dest1.setText(temp1);
            }
        }
    }
}
