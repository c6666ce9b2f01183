/*
 * Shows the nutrient profile of one concentrate feed chosen by name. onCreateView reads every row
 * of the raw concentrates CSV into mConcList and binds twenty value views. initList then feeds the
 * first column of each row to the autocomplete box as suggestions. Each time the typed text
 * changes to a different name, setFields searches the rows for that name and fills or blanks the
 * views. The list is loaded once per view creation and is only read afterwards.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.List;

public class ConcFragment extends Fragment {

    private AutoCompleteTextView mSpnFeed;
    /**
     * Raw rows from the CSV reader, each cast to a String[] whose entry 0 is the feed name and
     * whose entries 1 to 20 are the displayed values.
     */
    List mConcList;
    /**
     * Views come in pairs: the first of each pair shows a value from columns 1 to 10 and the
     * second shows the matching value from columns 11 to 20, for DM, CP, EE, CF, NDF, ADF, RDP,
     * UDP, TA and TDN in that order.
     */
    TextView mTxtDMBasisdm, mTxtDMBasisfb, mTxtDMBasiscpdm, mTxtDMBasiscpfb, mTxtDMBasiseedm, mTxtDMBasiseefb, mTxtDMBasiscfdm,
            mTxtDMBasiscffb, mTxtDMBasisndfdm, mTxtDMBasisndffb, mTxtDMBasisadfdm, mTxtDMBasisadffb,
    mTxtDMBasisrdpdm, mTxtDMBasisrdpfb, mTxtDMBasisudpdm, mTxtDMBasisudpfb, mTxtDMBasistadm, mTxtDMBasistafb, mTxtDMBasistdndm, mTxtDMBasistdnfb;


   /**
    * Last name handled by the watcher; because it starts empty, the first non-empty text always
    * triggers a lookup.
    */
   String mInitialFeed;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.concentrate_fragment, container, false);
        mSpnFeed = rootView.findViewById(R.id.feed_name_conc);
        InputStream inputStream = getResources().openRawResource(R.raw.concentrates);
        CSVFileReader concfile = new CSVFileReader(inputStream);
        mConcList = concfile.read();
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


        mSpnFeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only refresh the fields when the feed name actually changed
                if ( mSpnFeed.getText().toString().equalsIgnoreCase(mInitialFeed))return;
                mInitialFeed=mSpnFeed.getText().toString();
                setFields(mInitialFeed);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        initList();
        return rootView;
    }

    private void setFields(String feed)
    {
        // Linear scan in file order: each non-matching row blanks all twenty views, and the first
        // row whose name matches ignoring case overwrites them and returns. If no row matches, the
        // views end up empty; with an empty list nothing is touched and the previous values stay.
        for(int i=0;i<mConcList.size();i++)
        {
            // A matching row must have at least 21 entries, or the index reads below throw
            // ArrayIndexOutOfBoundsException.
            if (((String[])mConcList.get(i))[0].equalsIgnoreCase(feed)) {
                mTxtDMBasisdm.setText(((String[]) mConcList.get(i))[1]);
                mTxtDMBasisfb.setText(((String[]) mConcList.get(i))[11]);
                mTxtDMBasiscpdm.setText(((String[]) mConcList.get(i))[2]);
                mTxtDMBasiscpfb.setText(((String[]) mConcList.get(i))[12]);
                mTxtDMBasiseedm.setText(((String[]) mConcList.get(i))[3]);
                mTxtDMBasiseefb.setText(((String[]) mConcList.get(i))[13]);
                mTxtDMBasiscfdm.setText(((String[]) mConcList.get(i))[4]);
                mTxtDMBasiscffb.setText(((String[]) mConcList.get(i))[14]);
                mTxtDMBasisndfdm.setText(((String[]) mConcList.get(i))[5]);
                mTxtDMBasisndffb.setText(((String[]) mConcList.get(i))[15]);
                mTxtDMBasisadfdm.setText(((String[]) mConcList.get(i))[6]);
                mTxtDMBasisadffb.setText(((String[]) mConcList.get(i))[16]);
                mTxtDMBasisrdpdm.setText(((String[]) mConcList.get(i))[7]);
                mTxtDMBasisrdpfb.setText(((String[]) mConcList.get(i))[17]);
                mTxtDMBasisudpdm.setText(((String[]) mConcList.get(i))[8]);
                mTxtDMBasisudpfb.setText(((String[]) mConcList.get(i))[18]);
                mTxtDMBasistadm.setText(((String[]) mConcList.get(i))[9]);
                mTxtDMBasistafb.setText(((String[]) mConcList.get(i))[19]);
                mTxtDMBasistdndm.setText(((String[]) mConcList.get(i))[10]);
                mTxtDMBasistdnfb.setText(((String[]) mConcList.get(i))[20]);
                return;
            }
            else
            {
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
    }

    public void initList() {
        // Suggestions follow file order and include every row, duplicates included; the
        // autocomplete view filters them against the typed text.
        String[] feed_list = new String[mConcList.size()];
        for(int i=0;i<mConcList.size();i++)
        {
            feed_list[i]=((String[]) mConcList.get(i))[0];
        }
        // getContext() is only non-null while the fragment is attached, so initList must run from
        // the view lifecycle, as onCreateView does.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_dropdown_item, feed_list);

        mSpnFeed.setAdapter(adapter);
    }
}
