/*
 * Shows herd counts from DummyContent.ITEMS: a total of active animals and, on each category
 * button, several lines giving the total, cow and buffalo counts, right-aligned with
 * fixedLengthString. listdata fills shared count fields and mLength as a side effect.
 * getDisplayText reads those fields right after calling it, so they only hold the figures of the
 * most recent category. Clicking a button opens AnimalListActivity with the category as the
 * filterby extra. A removed-animals button is made visible only when at least one item is flagged
 * deleted.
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

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.util.HashMap;

public class ManageAnimals extends AppCompatActivity {
    // Session Manager Class
    SessionManager session;
    /**
     * Scratch results of the latest listdata call, reset on each call; mLength is the number of
     * digits in its total.
     */
    int mCowcount;
    int mBuffcount;
    int mMalecount;
    int mFemalecount;
    int mLength;
    // Get User details
    HashMap<String, String> mUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_animals);
        Toolbar toolbar = findViewById(R.id.toolbar_manage_animals);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Manage Animals");
        }

        // Session class instance
        session = new SessionManager(getApplicationContext());
        // Check Login
        session.checkLogin();
        mUser = session.getUserDetails();

        TextView textView = findViewById(R.id.text_total_animals);
        int iLong=DummyContent.ITEMS.size();
        int CloseCount=0;
        int ActiveCount=0;
        // Items flagged Y, in any case, count as removed; any other non-null value, including an
        // empty one, counts as active.
        for (int i = 0; i < iLong; i++) {
            String value = DummyContent.ITEMS.get(i).animal_deleted;
                if (value.equalsIgnoreCase("Y")) {
                    CloseCount++;
                } else {
                    ActiveCount++;
                }
            }
            // With no removed items, the layout keeps the visibility set in the layout file, and
            // this button gets no text or listener.
            if (CloseCount > 0) {
                LinearLayout mlayoutRA = findViewById(R.id.ll_removed_animals);
                mlayoutRA.setVisibility(View.VISIBLE);
                Button ButtonRemovedAnimals = findViewById(R.id.removed_animals);
                ButtonRemovedAnimals.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startListActivity("All Removed Animal");
                    }
                });
                ButtonRemovedAnimals.setText(getDisplayText("All Removed Animal", "Y"));
            }
        String totalanimals = "Total Active Animals : " + ActiveCount;
        textView.setText(totalanimals);
        Button button = findViewById(R.id.button_bull_calves);
        String displayData = listdata("Bull Calf", "N");
        displayData = fixedLengthString(displayData, mLength);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startListActivity("Bull Calf");
            }
        });
        button.setText(getDisplayText("Bull Calf","N"));

        button = findViewById(R.id.button_bulls);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startListActivity("Bull");
            }
        });
        button.setText(getDisplayText("Bull","N"));

        button = findViewById(R.id.button_heifer);
        button.setText(getDisplayText("Heifer","N"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startListActivity("Heifer");
            }
        });

        button = findViewById(R.id.button_adult);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startListActivity("Adult");
            }
        });
        button.setText(getDisplayText("Adult", "N"));

        button = findViewById(R.id.button_growing_heifer);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startListActivity("Growing Heifer");
            }
        });
        button.setText(getDisplayText("Growing Heifer","N"));

        button = findViewById(R.id.button_calves);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startListActivity("Calf");
            }
        });
        button.setText(getDisplayText("Calf","N"));
    }

    private void startListActivity(String sFilterby) {
        // Jump to List of Animals give filter
        Intent intent = new Intent(this.getApplicationContext(), AnimalListActivity.class);
        intent.putExtra("filterby", sFilterby);
        startActivity(intent);
    }

    /**
     * Counts items whose category matches and whose deleted flag equals sReoved. For the category
     * All Removed Animal, the second branch counts every item with that flag whatever its
     * category, tallying cows and buffaloes but not sex.
     */
    private String listdata(String sCategory, String sReoved) {
        int iAnimalCount = 0;
        mCowcount =0;
        mBuffcount=0;
        mMalecount=0;
        mFemalecount=0;
        mLength=0;
        for (DummyContent.DummyItem item : DummyContent.ITEMS) {
            if (item.animal_category.equalsIgnoreCase(sCategory) && item.animal_deleted.equalsIgnoreCase(sReoved)) {
                    iAnimalCount++;
                // Any type other than Cow is tallied as a buffalo, and any sex other than Male as
                // female.
                if (item.animal_type.equalsIgnoreCase("Cow")) {
                    mCowcount++;
                }else{
                    mBuffcount++;
                }
                if (item.animal_sex.equalsIgnoreCase("Male")) {
                    mMalecount++;
                }else{
                    mFemalecount++;
                }
            }else
            if (sCategory.equalsIgnoreCase("All Removed Animal") && item.animal_deleted.equalsIgnoreCase(sReoved)){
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
        // For example, 12 matching animals give the string 12 and an mLength of 2.
        mLength = sAnimalCount.length();
        return sAnimalCount;
    }


    public String getDisplayText(String sCategory,String sRemoved){
        String mDisplayText="";
        // Arguments are evaluated left to right, so listdata runs and resets mLength and the
        // counts before mLength is read here.
        mDisplayText="Total : "+ fixedLengthString(listdata(sCategory,sRemoved),mLength) + "\n";
        String sTemp = Integer.toString(mCowcount);
        int iLenght = sTemp.length();
        // A count with fewer digits than the total is padded one wider. With a total of 12
        // (mLength 2), 5 cows take a width-3 field (two spaces, then 5), while 10 cows stay at
        // width 2.
        if (iLenght < mLength){
            mDisplayText = mDisplayText + "Cows : " + fixedLengthString(Integer.toString(mCowcount),mLength +1 ) +"\n";
        }else {
            mDisplayText=mDisplayText + "Cows : " + fixedLengthString(Integer.toString(mCowcount),mLength ) +"\n";
        }
        sTemp = Integer.toString(mBuffcount);
        iLenght = sTemp.length();
        if (iLenght < mLength) {
            mDisplayText = mDisplayText + "Buffaloes : " + fixedLengthString(Integer.toString(mBuffcount), mLength + 1) + "\n";
        }else{
            mDisplayText = mDisplayText + "Buffaloes : " + fixedLengthString(Integer.toString(mBuffcount), mLength) + "\n";
        }
        return  mDisplayText;
    }

    /**
     * Left-pads with spaces to the given width through the %Ns format; for example ("7", 3) gives
     * two spaces followed by 7. Strings longer than the width are not cut.
     */
    public static String fixedLengthString(String string, int length) {
        return String.format("%1$"+length+ "s", string);
    }

}
