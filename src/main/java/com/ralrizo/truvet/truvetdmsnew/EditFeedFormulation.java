/*
 * Shows a four-tab editor for a feed formulation: animals, roughage, concentrate and summary. A
 * ViewPager holds one page per tab. A page listener moves the tab strip when the user swipes, and
 * a tab listener moves the pager when a tab is tapped, keeping the two in step. The toolbar Up
 * button returns to the formulation list.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class EditFeedFormulation extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feed_formulation);
        tabLayout = findViewById(R.id.edit_tab_feed_formulation);
        viewPager = findViewById(R.id.edit_feed_formulation_pager);
        Toolbar toolbar = findViewById(R.id.edit_feed_formulation_toolbar);
        setSupportActionBar(toolbar);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.animals)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.roughage)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.concentrate)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.summary)));
        // The same color is passed for normal and selected text, so tab labels look alike; only
        // the indicator marks the current tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.colorAppDarkestText, null),getResources().getColor(R.color.colorAppDarkestText, null));

        // The adapter is given the tab count, so adding a tab here also changes how many pages it
        // reports.
        final FormulationTabAdapter adapter = new FormulationTabAdapter(this,getSupportFragmentManager(),
                tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // The mix tabs keep their rows only in their views, so every tab's view is kept.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount() - 1);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab scrolls the pager; the page listener above then marks the tab,
                // which reselects the one already chosen.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Edit Feed Formulation");


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes up to the formulation list rather than popping the back stack, so the screen shown is
     * the same however this one was reached.
     */
    public void navigateup() { //to implement back button
        Intent intent = new Intent(getApplicationContext(), FeedFormulationListActivity.class);
        navigateUpTo(intent);

    }

}
