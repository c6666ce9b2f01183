/*
 * Shows a form for one animal's details in a feed formulation, fills its type and category
 * pickers, and reacts to the own-mix editor activity. It works on the shared static lists
 * OwnMixList.ITEMS and NutritiveList.ITEMS: initList sorts the nutritive list in place, and
 * recalcnutritivevalues reads both lists whenever the mix editor returns RESULT_OK. The save path
 * runs from savedata, which builds a JSON body, to invokeSaveDataWS, which posts it with WebPost
 * and reports the outcome in toasts. The helpers checkenteredValue, checkInput and assigncalcvalue
 * validate numeric text fields against a 99.99 cap and derive percentage-based display values.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.NutritiveList;
import com.ralrizo.truvet.truvetdmsnew.dummy.OwnMixList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormulaAnimalDetail extends Fragment {
    SessionManager session;
    /**
     * Filled once in onCreateView from the session; savedata later reads its "farmid" and "userid"
     * keys.
     */
    HashMap<String, String> mUser;
    ShowProgress mProgress;

    AutoCompleteTextView mFormAnimalType,mFormAnimalCat,mPregStatus,mFormADG;
    TextView mFormAnimalWt,mAvgMilk,mAvgFat;

    private AutoCompleteTextView mSpnFeed;

    private static final int REQUEST_CODE = 2902;
    /**
     * Request code for the OwnMixActivity launch in invokeAddEditMix; onActivityResult handles it
     * the same way as REQUEST_CODE.
     */
    private static final int REQUEST_CODE_ADD = 2903;
    String mFormulationId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // User Session Manager
        session = new SessionManager(getActivity().getApplicationContext());
        // Runs before getUserDetails, so mUser is read only after the session check.
        session.checkLogin();
        mUser = session.getUserDetails();
        mProgress = ShowProgress.getInstance();

        View mRootView = inflater.inflate(R.layout.form_animal_detail, container, false);
        mFormAnimalType = mRootView.findViewById(R.id.formulation_animal_type);
        mFormAnimalCat = mRootView.findViewById(R.id.formulation_animal_cat);
        mFormAnimalWt = mRootView.findViewById(R.id.formulation_animal_wt);
        mFormADG = mRootView.findViewById(R.id.formulation_animal_adg);
        mAvgMilk = mRootView.findViewById(R.id.formulation_animal_milk);
        mAvgFat = mRootView.findViewById(R.id.formulation_animal_fat);
        mPregStatus = mRootView.findViewById(R.id.formulation_animal_preg);


        mFormAnimalType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items come from AutoCompleteAdapter, so the cast holds; column 3 is read as the
                // id and column 1 as the name. For the fixed items built in initList, all three
                // columns hold the same non-empty word, so the toast fires only for items with an
                // empty third column.
                AutoCompleteItem selectedItem = (AutoCompleteItem) parent.getItemAtPosition(position);
                String selectedId = selectedItem.getColumn3();
                String selectedName = selectedItem.getColumn1();
                if(TextUtils.isEmpty(selectedId)){
                    Toast.makeText(getContext(),"Please select a valid Name",Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Fill the animal type and category lists
        initList();

        return mRootView;
    }

    @Override public void onResume(){
        // Runs before super.onResume and rebuilds both adapters and re-sorts the nutritive list on
        // each resume. On first display, onCreateView has already done this once.
        initList();
        super.onResume();
    }

    public void invokeAddEditMix(){
        // create intent
        Intent intent = new Intent(getActivity(), OwnMixActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes lead to the same recalculation, and only on RESULT_OK; a cancelled
        // editor leaves the values as they were.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                recalcnutritivevalues();
            }
        }else if(requestCode == REQUEST_CODE_ADD){
            if(resultCode == Activity.RESULT_OK){
                recalcnutritivevalues();
            }
        }
    }

    private void savedata(){
        JSONObject jObject = new JSONObject();
        JSONArray formidlistarray = new JSONArray();
        ArrayList<String> formidlist = new ArrayList<>();
        try {
            formidlistarray.put("all_all");
            jObject.put("farmid", mUser.get("farmid"));
            jObject.put("user_id", mUser.get("userid"));
            // formidlist is a new, empty ArrayList, so its toString sends "[]" as the ownmixlist
            // value.
            jObject.put("ownmixlist", formidlist.toString());

        } catch (JSONException e) {
            // On a JSONException the toast is shown and execution still reaches invokeSaveDataWS
            // with whatever keys were added before the failure.
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error )+e.getMessage(), Toast.LENGTH_LONG).show();
        }

        invokeSaveDataWS(jObject.toString());
    }

    private void recalcnutritivevalues(){
        String mixweight,nutritivename,dm_value,cp_value,ee_value,cf_value,ndf_value,adf_value,rdp_value,udp_value,totalash_value,tdn_value;
        Float tempvalue;

        Integer nutritiveindex;
        int noofmixitems = OwnMixList.ITEMS.size();
        for(int mixitem = 0; mixitem< noofmixitems;mixitem++){
            mixweight = OwnMixList.ITEMS.get(mixitem).mixweight;
            nutritivename = OwnMixList.ITEMS.get(mixitem).nutritivename;
            // Resets to 0 for each mix item, so a mix item whose name matches no nutritive entry
            // takes the values of the first entry in sorted order. If NutritiveList.ITEMS is empty
            // while the mix has items, the get calls below throw IndexOutOfBoundsException.
            nutritiveindex = 0;

            for(int i=0;i<NutritiveList.ITEMS.size();i++){
                // Names are compared ignoring case, so "Maize" in the mix matches "maize" in the
                // nutritive list; the first match after initList's sort wins.
                if(NutritiveList.ITEMS.get(i).nutritive_name.equalsIgnoreCase(nutritivename)){
                    nutritiveindex = i;
                    // stop searching
                    break;
                }
            }

            dm_value = NutritiveList.ITEMS.get(nutritiveindex).dm_value;
            cp_value = NutritiveList.ITEMS.get(nutritiveindex).cp_value;
            ee_value = NutritiveList.ITEMS.get(nutritiveindex).ee_value;
            cf_value = NutritiveList.ITEMS.get(nutritiveindex).cf_value;
            ndf_value = NutritiveList.ITEMS.get(nutritiveindex).ndf_value;
            adf_value = NutritiveList.ITEMS.get(nutritiveindex).adf_value;
            rdp_value = NutritiveList.ITEMS.get(nutritiveindex).rdp_value;
            udp_value = NutritiveList.ITEMS.get(nutritiveindex).udp_value;
            totalash_value = NutritiveList.ITEMS.get(nutritiveindex).totalash_value;
            tdn_value = NutritiveList.ITEMS.get(nutritiveindex).tdn_value;

            // Empty strings are skipped, but any non-empty text that Float.parseFloat can't read
            // throws NumberFormatException. Each successful parse replaces tempvalue, so after one
            // mix item only the last non-empty field, in this order, is held.
            if(!TextUtils.isEmpty(mixweight)){
                tempvalue = Float.parseFloat(mixweight);
            }
            if(!TextUtils.isEmpty(dm_value)){
                tempvalue = Float.parseFloat(dm_value);
            }
            if(!TextUtils.isEmpty(cp_value)){
                tempvalue = Float.parseFloat(cp_value);
            }
            if(!TextUtils.isEmpty(ee_value)){
                tempvalue = Float.parseFloat(ee_value);
            }
            if(!TextUtils.isEmpty(cf_value)){
                tempvalue = Float.parseFloat(cf_value);
            }
            if(!TextUtils.isEmpty(ndf_value)){
                tempvalue = Float.parseFloat(ndf_value);
            }
            if(!TextUtils.isEmpty(adf_value)){
                tempvalue = Float.parseFloat(adf_value);
            }
            if(!TextUtils.isEmpty(rdp_value)){
                tempvalue = Float.parseFloat(rdp_value);
            }
            if(!TextUtils.isEmpty(udp_value)){
                tempvalue = Float.parseFloat(udp_value);
            }
            if(!TextUtils.isEmpty(totalash_value)){
                tempvalue = Float.parseFloat(totalash_value);
            }
            if(!TextUtils.isEmpty(tdn_value)){
                tempvalue = Float.parseFloat(tdn_value);
            }

        }
    }
    public void initList() {
        // Sort by nutritive type, then by name
        Collections.sort(NutritiveList.ITEMS, new Comparator<NutritiveList.NutritiveItem>() {
            @Override
            public int compare(NutritiveList.NutritiveItem lhs, NutritiveList.NutritiveItem rhs) {
                int cmp = lhs.nutritive_type.compareTo(rhs.nutritive_type);
                if(cmp != 0){
                    return cmp;
                }
                return lhs.nutritive_name.compareTo(rhs.nutritive_name);
            }
        });

        ArrayList<AutoCompleteItem> animalTypeItems = new ArrayList<>();
        animalTypeItems.add(new AutoCompleteItem("Cow","Cow","Cow"));
        animalTypeItems.add(new AutoCompleteItem("Buffalo","Buffalo","Buffalo"));
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(this.getContext(), R.layout.multicolumn_autocomplete_row,animalTypeItems);
        // A threshold of 1 makes suggestions appear after the first typed character.
        mFormAnimalType.setThreshold(1);
        mFormAnimalType.setAdapter(adapter);

        ArrayList<AutoCompleteItem> animalCategoryItems = new ArrayList<>();
        animalCategoryItems.add(new AutoCompleteItem("Adult","Adult","Adult"));
        animalCategoryItems.add(new AutoCompleteItem("Heifers","Heifers","Heifers"));
        animalCategoryItems.add(new AutoCompleteItem("Calves","Calves","Calves"));
        AutoCompleteAdapter adapter1 = new AutoCompleteAdapter(this.getContext(), R.layout.multicolumn_autocomplete_row,animalCategoryItems);
        mFormAnimalCat.setThreshold(1);;
        mFormAnimalCat.setAdapter(adapter1);


    }

    private void invokeSaveDataWS(String value){
        mProgress.showProgress(getContext(),"Saving...");
        // The activity is captured now because the callbacks run later, when getActivity could
        // return null.
        final Activity activity = getActivity();
        String url = getString(R.string.managenutval_url);
        WebPost webPost = new WebPost(getContext(), url, value,
                new WebPost.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String response) {
                        try {
                            // The progress dialog is hidden before the isAdded check, so it is
                            // dismissed even when the fragment has been detached by the time the
                            // reply arrives.
                            mProgress.hideProgress();
                            // Returns early while detached, because getResources below throws
                            // IllegalStateException when the fragment is not attached.
                            if (!isAdded()) return;
                            JSONObject jObject = new JSONObject(response);
                            // The reply must hold a boolean "status"; a missing key or non-JSON
                            // text lands in the JSONException branch.
                            boolean success = jObject.getBoolean("status");
                            if (success) {
                                Toast.makeText(activity.getApplicationContext(),
                                        getResources().getString(R.string.data_saved), Toast.LENGTH_LONG).show();
                                int noofitems = OwnMixList.ITEMS.size();
                                // After a successful save, the pickers are rebuilt and resettable
                                // is called.
                                initList();
                                resettable();

                            } else {
                                Toast.makeText(activity.getApplicationContext(),
                                        jObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            // This is reached only after the isAdded check passed, because parsing
                            // starts after it, so getResources is usable here.
                            mProgress.hideProgress();
                            Toast.makeText(activity.getApplicationContext(),
                                    getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        mProgress.hideProgress();
                        if (!isAdded()) return;
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.error )+result, Toast.LENGTH_LONG).show();
                    }

                });
        webPost.execute();
    }

    private void checkenteredValue(final TextView editbox, final TextView showvalue){
        editbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text resets the shown value to "0.00". A lone "." is flagged, because
                // Float.parseFloat would throw on it. Values up to 99.99 leave showvalue
                // untouched, so "99.99" passes and "100" resets it.
                if(!s.toString().isEmpty()) {
                    if(s.toString().equalsIgnoreCase(".")){
                        Toast.makeText(getActivity().getApplicationContext()," Valid Value is Required",Toast.LENGTH_LONG).show();
                        showvalue.setText("0.00");
                        editbox.setError("Invalid Value");
                    }else{
                        // Text other than digits with at most one decimal point, such as "-"
                        // alone, throws NumberFormatException from here inside the watcher.
                        if(Float.parseFloat(s.toString()) > 99.99){
                            showvalue.setText("0.00");
                            Toast.makeText(getActivity().getApplicationContext(),
                                    getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
                        }
                    }

                }else {
                    showvalue.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private boolean  checkInput(final TextView inputbox,final String fieldname){
        // Clears any earlier error first, so a field that now passes no longer shows the old
        // message.
        inputbox.setError(null);
        boolean success = true;
        // Checks run in this order: empty, then a lone ".", then above 99.99. Each failure marks
        // the field, shows a toast naming fieldname, and makes the method return false.
        if (TextUtils.isEmpty(inputbox.getText())) {
            inputbox.setError("Required");
            Toast.makeText(getActivity().getApplicationContext(),fieldname+" Value is Required",Toast.LENGTH_LONG).show();
            success = false;
        }else {
            if(inputbox.getText().toString().equalsIgnoreCase(".")){
                inputbox.setError("Required");
                Toast.makeText(getActivity().getApplicationContext(),fieldname+" Valid Value is Required",Toast.LENGTH_LONG).show();
                success = false;
            }else if(Float.parseFloat(inputbox.getText().toString()) > 99.99){
                inputbox.setError("Invalid value");
                Toast.makeText(getActivity().getApplicationContext(),
                        getResources().getString(R.string.decimal_two_places_value), Toast.LENGTH_LONG).show();
                success = false;
            }
        }
        return success;
    }

    /**
     * Shows fixedvalue multiplied by the input read as a percentage. For example, fixed "250" and
     * input "12.5" give 250 × 0.125 = 31.25, shown as "31.25".
     */
    private void assigncalcvalue(TextView sourceinput,TextView showvalue,String fixedvalue){
        // An empty fixed value forces "0.00". A null fixedvalue throws NullPointerException here.
        if(fixedvalue.isEmpty()){
            showvalue.setText("0.00");
        }else {
            // An empty input or a lone "." leaves showvalue with whatever it showed before.
            if(!TextUtils.isEmpty(sourceinput.getText())){
                String fieldvalue = sourceinput.getText().toString();
                if(!fieldvalue.equalsIgnoreCase(".")){
                    float cpvalfloat = Float.parseFloat(fieldvalue);
                    cpvalfloat = (Float.parseFloat(fixedvalue)*(cpvalfloat/100));
                    // String.format without a Locale uses the device default, so some locales show
                    // a comma as the decimal separator.
                    showvalue.setText(String.format("%.02f",cpvalfloat));
                }
            }
        }
    }

    private void resettable(){
    }

    private void setFields(String feedItemID){
    }

    private void setFieldsEnabledStatus(boolean status){
    }
}
