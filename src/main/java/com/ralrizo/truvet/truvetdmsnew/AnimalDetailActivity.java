/*
 * Shows one animal's detail screen. The item is looked up in DummyContent.ITEM_MAP by the id
 * extra, its tag name becomes the toolbar title, and an AnimalDetailFragment built from the same
 * id fills animal_detail_container. Session user details decide the Edit button: it is disabled
 * for the consultant user type and for a removed animal. When enabled, it opens EditAnimalActivity
 * only if the wallet check passes. Cancel and Up leave through navigateUpTo, and every outgoing
 * intent carries the incoming "filterby" extra so the target screen gets it back.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.util.HashMap;

/**
 * An activity representing a single Animal detail screen.
 */
public class AnimalDetailActivity extends AppCompatActivity {

    SessionManager session;
    HashMap<String,String> mUser;
    /**
     * Matched with equalsIgnoreCase, so any letter case counts.
     */
    private static String CONSULTANT= "CONSULTANT";
    private DummyContent.DummyItem mItem;
    /**
     * Taken from the incoming intent and forwarded unchanged by Edit, Cancel and Up.
     */
    private String mFilterby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_animal_detail);
        Toolbar toolbar = findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("Animal Detail");
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // mUser must be read from the session before the user type check below.
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        mUser = session.getUserDetails();

        final AppCompatButton  appCompatButtonEdit = findViewById(R.id.edit_animal_edit);
        // A disabled button delivers no clicks, so for consultants the edit listener never runs.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
        {
            appCompatButtonEdit.setEnabled(false);

        }

        // An id missing from ITEM_MAP leaves mItem null: the placeholder title stays and only the
        // user type decides the Edit button.
        mItem  =  DummyContent.ITEM_MAP.get(getIntent().getStringExtra(AnimalDetailFragment.ARG_ITEM_ID));
        mFilterby = getIntent().getStringExtra("filterby");
        if(mItem!=null) {
            // A deleted flag of "Y" in any case marks the animal removed: tag "A12" becomes the
            // title "A12(Removed)" and Edit is disabled.
            if (mItem.animal_deleted.equalsIgnoreCase("Y")) {
                if(actionBar !=null) {
                    actionBar.setTitle(mItem.animal_tag_name + "(Removed)");
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                appCompatButtonEdit.setEnabled(false);
            }
            else
            {
                if(actionBar !=null) {
                    actionBar.setTitle(mItem.animal_tag_name);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }


        // Inside the anonymous listener this names the listener, so the activity is captured for
        // showPopupDialog.
        final AnimalDetailActivity activity = this;
        appCompatButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A failed wallet check disables the button so later taps are ignored.
                if (Utility.isBalanceinWallet(mUser.get("walletbalance")) == false)
                {
                    appCompatButtonEdit.setEnabled(false);
                    if (!mUser.get("usertype").equalsIgnoreCase(CONSULTANT))
                    {
                        Utility.showPopupDialog(getApplicationContext(),activity, getResources().getString(R.string.lockedfeatures));
                    }
                }
                else {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, EditAnimalActivity.class);
                    intent.putExtra(AnimalDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(AnimalDetailFragment.ARG_ITEM_ID));
                    intent.putExtra("filterby", mFilterby);
                    context.startActivity(intent);
                }


            }
        });

        AppCompatButton  appCompatButtonCancel = findViewById(R.id.edit_animal_cancel);
        appCompatButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                Intent intent = new Intent(context, ManageAnimals.class);
                intent.putExtra(AnimalDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(AnimalDetailFragment.ARG_ITEM_ID));
                intent.putExtra("filterby", mFilterby);
                navigateUpTo(intent);



            }
        });
        // Only on first creation; after recreation the fragment manager restores the one already
        // added.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString(AnimalDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(AnimalDetailFragment.ARG_ITEM_ID));
            AnimalDetailFragment fragment = new AnimalDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.animal_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up targets AnimalListActivity, whereas Cancel targets ManageAnimals; returning true
        // marks the event handled.
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            Intent intent=  new Intent(this, AnimalListActivity.class);
            intent.putExtra("filterby", mFilterby);
            navigateUpTo(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
