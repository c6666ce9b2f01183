/*
 * Shows the nutrient values of a roughage feed that the user picks by name. onCreateView reads the
 * rows of a raw CSV resource through CSVFileReader into mRoughList, binds twenty TextViews and
 * attaches a TextWatcher to the autocomplete field. initList then fills that field's suggestions
 * from column 0 of each row. Each edit that changes the name, ignoring case, makes setFields look
 * the name up and copy the matching row's columns into the views. The list must be loaded before
 * initList and before any text change, because both index it.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.List;

public class RoughFragment extends Fragment {

    /**
     * Rows from the CSV, each a String[]. Column 0 is the feed name, columns 1 to 10 fill the
     * views whose ids end in _1_txt, and columns 11 to 20 fill those ending in _2_txt.
     */
    List mRoughList;
    /**
     * Last name passed to setFields. It starts empty, so the empty field shown at first never
     * triggers a lookup.
     */
    String mInitialFeed;
    private AutoCompleteTextView mSpnFeed;
    TextView mTxtDMBasisdm, mTxtDMBasisfb,
            mTxtDMBasiscpdm, mTxtDMBasiscpfb,
            mTxtDMBasiseedm, mTxtDMBasiseefb,
            mTxtDMBasiscfdm, mTxtDMBasiscffb,
            mTxtDMBasisndfdm, mTxtDMBasisndffb,
            mTxtDMBasisadfdm, mTxtDMBasisadffb,
            mTxtDMBasisrdpdm, mTxtDMBasisrdpfb,
            mTxtDMBasisudpdm, mTxtDMBasisudpfb,
            mTxtDMBasistadm, mTxtDMBasistafb,
            mTxtDMBasistdndm, mTxtDMBasistdnfb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.roughage_fragment, container, false);

        mSpnFeed = v.findViewById(R.id.feed_name_rough);
        InputStream is = getResources().openRawResource(R.raw.roughages);
        CSVFileReader csvFile = new CSVFileReader(is);

        // The whole file is read here, once per view creation. Every later lookup scans this
        // in-memory list.
        mRoughList = csvFile.read();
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
        mSpnFeed.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String feedname = mSpnFeed.getText().toString();
                // Only a change that differs ignoring case runs a lookup. Typing "hay" after "Hay"
                // leaves the fields as they are, while clearing the field reruns setFields with
                // "".
                if(!feedname.equalsIgnoreCase(mInitialFeed)) {
                    mInitialFeed = feedname;
                    setFields(feedname);
                }
            }

            public void afterTextChanged(Editable s) {

            }

        });

        // Set the adapter
        initList();
        return v;
    }

    /**
     * Scans rows in list order, and the first row whose column 0 equals the name ignoring case
     * wins and returns, so a later row with a duplicate name is never shown. Each view pair takes
     * column k and k+10: the cp pair reads columns 2 and 12, the tdn pair 10 and 20. A matched row
     * therefore needs at least 21 columns.
     */
    private void setFields(String feedname) {
        for (int i = 0; i < mRoughList.size(); i++) {
            if (((String[]) mRoughList.get(i))[0].equalsIgnoreCase(feedname)) {
                mTxtDMBasisdm.setText(((String[]) mRoughList.get(i))[1]);
                mTxtDMBasisfb.setText(((String[]) mRoughList.get(i))[11]);
                mTxtDMBasiscpdm.setText(((String[]) mRoughList.get(i))[2]);
                mTxtDMBasiscpfb.setText(((String[]) mRoughList.get(i))[12]);
                mTxtDMBasiseedm.setText(((String[]) mRoughList.get(i))[3]);
                mTxtDMBasiseefb.setText(((String[]) mRoughList.get(i))[13]);
                mTxtDMBasiscfdm.setText(((String[]) mRoughList.get(i))[4]);
                mTxtDMBasiscffb.setText(((String[]) mRoughList.get(i))[14]);
                mTxtDMBasisndfdm.setText(((String[]) mRoughList.get(i))[5]);
                mTxtDMBasisndffb.setText(((String[]) mRoughList.get(i))[15]);
                mTxtDMBasisadfdm.setText(((String[]) mRoughList.get(i))[6]);
                mTxtDMBasisadffb.setText(((String[]) mRoughList.get(i))[16]);
                mTxtDMBasisrdpdm.setText(((String[]) mRoughList.get(i))[7]);
                mTxtDMBasisrdpfb.setText(((String[]) mRoughList.get(i))[17]);
                mTxtDMBasisudpdm.setText(((String[]) mRoughList.get(i))[8]);
                mTxtDMBasisudpfb.setText(((String[]) mRoughList.get(i))[18]);
                mTxtDMBasistadm.setText(((String[]) mRoughList.get(i))[9]);
                mTxtDMBasistafb.setText(((String[]) mRoughList.get(i))[19]);
                mTxtDMBasistdndm.setText(((String[]) mRoughList.get(i))[10]);
                mTxtDMBasistdnfb.setText(((String[]) mRoughList.get(i))[20]);
                return;
            }
            // Clear the fields while no matching feed has been found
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
    }

    /**
     * Builds one suggestion per row, in row order, so a name repeated in the CSV appears twice.
     * mSpnFeed and mRoughList must already be set, as onCreateView does before calling this.
     */
    public void initList() {
        String[] feednames = new String[mRoughList.size()];
        for (int i = 0; i < mRoughList.size(); i++) {
            feednames[i] = ((String[]) mRoughList.get(i))[0];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, feednames);
        mSpnFeed.setAdapter(adapter);
    }
}
