package com.ralrizo.truvet.truvetdmsnew;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Edits the farm's nutritive values in two tabs, Roughage and Concentrate, shown through a
 * ViewPager with MyEditTabAdapter.
 */
public class EditNutritiveValues extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nutritive_values);
        tabLayout = findViewById(R.id.edit_tab_nutritive_values);
        viewPager = findViewById(R.id.edit_nutritive_values_pager);
        Toolbar toolbar = findViewById(R.id.edit_nutritive_values_toolbar);
        setSupportActionBar(toolbar);
        // The tabs follow MyEditTabAdapter's pages: 0 is EditRoughFragment, 1 is EditConcFragment.
        // EditRoughFragment loads the nutritive list that EditConcFragment also uses.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.roughage)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.concentrate)));
        tabLayout.setTabTextColors(getResources().getColor(R.color.colorAppDarkestText, null), getResources().getColor(R.color.colorAppDarkestText, null));

        final MyEditTabAdapter adapter = new MyEditTabAdapter(this, getSupportFragmentManager(),
                tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // The pager moves the tab when swiped, and the tab listener moves the pager when tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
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
        getSupportActionBar().setTitle("Nutritive Values");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // HomeActivity and CattleFeedHomeActivity both open this screen, so Up closes it and
            // returns to whichever of them opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
