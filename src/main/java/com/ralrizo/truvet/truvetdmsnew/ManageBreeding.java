/*
 * Shows breeding-cycle counts from BreedList.ITEMS: a total of animals in breeding and, on each
 * cycle-status button, localized lines giving the total, cow and buffalo counts, right-aligned
 * with fixedLengthString. listdata and listdryoffdata both overwrite the shared count fields and
 * mLength, and getDisplayText reads those fields right after one of them runs. On each click, the
 * status filter and the bulls data from the farmbullsdata extra are passed to BreedListActivity.
 * The dry-off section is hidden when no item is pending dry off.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.BreedList;

import java.util.HashMap;

public class ManageBreeding extends AppCompatActivity {

    int mCowcount;
    int mBuffcount;
    int mMalecount;
    int mFemalecount;
    int mLength;
    /**
     * Kept only to forward to BreedListActivity; it is null when the starting intent has no
     * farmbullsdata extra.
     */
    private String mBullsData;
    LinearLayout mLayoutDryoff;
    // Get User details
    HashMap<String, String> mUser;
    // Session Manager Class
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_breeding);


        Intent intent = getIntent();
        mBullsData = intent.getStringExtra("farmbullsdata");

        Toolbar toolbar = findViewById(R.id.toolbar_manage_breeding);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Manage Breeding");
        }
        // Session class instance
        session = new SessionManager(getApplicationContext());
        // Check Login
        session.checkLogin();
        // Get User details
        mUser = session.getUserDetails();


        TextView textView = findViewById(R.id.text_total_animals_in_breeding);
        String bredlabel = getString(R.string.total_animals_in_breed);
        // Counts every BreedList item whatever its status, so items with statuses outside the five
        // buttons are included here only.
        String totalanimalsinbreeding = bredlabel + BreedList.ITEMS.size();
        textView.setText(totalanimalsinbreeding);

        Button ButtonFresh = findViewById(R.id.button_fresh);
        ButtonFresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListActivity("Fresh");
            }
        });
        ButtonFresh.setText(getDisplayText("Fresh"));


        Button ButtonOpen = findViewById(R.id.button_open);
        ButtonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListActivity("Open");
            }
        });
        ButtonOpen.setText(getDisplayText("Open"));

        Button ButtonBred = findViewById(R.id.button_bred);
        ButtonBred.setText(getDisplayText("Bred"));
        ButtonBred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListActivity("Bred");
            }
        });

        Button ButtonPregnant = findViewById(R.id.button_pregnant);
        ButtonPregnant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListActivity("Pregnant");
            }
        });
        ButtonPregnant.setText(getDisplayText("Pregnant"));

        Button ButtonDryoff = findViewById(R.id.button_dry_off);
        ButtonDryoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListActivity("Dry Off");
            }
        });
        // getDisplayText maps the label DryOff to the pending-dry-off count, while the filter
        // passed on click is Dry Off, with a space.
        ButtonDryoff.setText(getDisplayText("DryOff"));
        // Hide the dry off section when no animal is pending dry off
        mLayoutDryoff = findViewById(R.id.ll_dry_off_layout);
        // The count fields still hold the dry-off figures because getDisplayText("DryOff") was the
        // last call to set them; adding another getDisplayText call in between would change this
        // test.
        int iTemp=mCowcount+mBuffcount;
        if (iTemp==0){
            mLayoutDryoff.setVisibility(View.GONE);
        }
    }

    private void startListActivity(String sFilterby) {
        // Jump to List of Animals give filter
        Intent intent = new Intent(this.getApplicationContext(), BreedListActivity.class);
        intent.putExtra("filterby", sFilterby);
        intent.putExtra("farmbullsdata", mBullsData);
        startActivity(intent);
    }

    private String listdata(String sCategory) {
        int iAnimalCount = 0;
        mCowcount =0;
        mBuffcount=0;
        mMalecount=0;
        mFemalecount=0;
        for (BreedList.BreedItem item : BreedList.ITEMS) {
            // Status matches ignore case, and any type other than Cow is tallied as a buffalo.
            if (item.animal_cycle_status.equalsIgnoreCase(sCategory)) {
                iAnimalCount++;
                if (item.animal_type.equalsIgnoreCase("Cow")) {
                    mCowcount++;
                }else{
                    mBuffcount++;
                }
            }
        }
        // format
        String sAnimalCount=Integer.toString(iAnimalCount);
        mLength = sAnimalCount.length();
        return sAnimalCount;
    }

    private String listdryoffdata() {
        int iAnimalCount = 0;
        mCowcount =0;
        mBuffcount=0;
        mMalecount=0;
        mFemalecount=0;
        for (BreedList.BreedItem item : BreedList.ITEMS) {
            // Counts by the dryoff_pending flag rather than by cycle status, so one animal can be
            // counted here and under its cycle-status button.
            if (item.dryoff_pending.equalsIgnoreCase("DryOffPending")){
                iAnimalCount++;
                if (item.animal_type.equalsIgnoreCase("Cow")) {
                    mCowcount++;
                }else{
                    mBuffcount++;
                }
            }
        }
        // format
        String sAnimalCount=Integer.toString(iAnimalCount);
        mLength = sAnimalCount.length();
        return sAnimalCount;
    }


    public String getDisplayText(String sCategory){
        String mDisplayText="";
        String sTemp;
        int iLenght;
        if (sCategory.equalsIgnoreCase("DryOff")){
            // listdryoffdata runs before mLength is read, because arguments are evaluated left to
            // right; the total label is used as given, with no " : " appended.
            mDisplayText=getString(R.string.total)+ fixedLengthString(listdryoffdata(),mLength) + "\n";
        }else {
            mDisplayText = getString(R.string.total) + fixedLengthString(listdata(sCategory), mLength) + "\n";
        }
        sTemp = Integer.toString(mCowcount);
        iLenght = sTemp.length();
        // For example, a total of 15 gives an mLength of 2, so 4 cows are padded to width 3, while
        // 11 buffaloes stay at width 2.
        if (iLenght < mLength){
            mDisplayText = mDisplayText + getString(R.string.cows) + " : " + fixedLengthString(Integer.toString(mCowcount),mLength +1 ) +"\n";
        }else {
            mDisplayText=mDisplayText + getString(R.string.cows) + " : " + fixedLengthString(Integer.toString(mCowcount),mLength ) +"\n";
        }
        sTemp = Integer.toString(mBuffcount);
        iLenght = sTemp.length();
        if (iLenght < mLength) {
            mDisplayText = mDisplayText +  getString(R.string.buffaloes)+ " : " + fixedLengthString(Integer.toString(mBuffcount), mLength + 1) + "\n";
        }else{
            mDisplayText = mDisplayText + getString(R.string.buffaloes) + " : " + fixedLengthString(Integer.toString(mBuffcount), mLength) + "\n";
        }
        return  mDisplayText;
    }

    /**
     * Right-aligns by left-padding with spaces; strings longer than the width are kept whole.
     */
    public static String fixedLengthString(String string, int length) {
        return String.format("%1$"+length+ "s", string);
    }


}
