package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Feed formulation tab pager: position 0 builds FormulaAnimalDetail, 1 FormulaRoughage,
 * 2 FormulaConc and 3 FormulaSummary, in the order of EditFeedFormulation's tabs.
 * getCount returns the tab count passed to the constructor.
 */
public class FormulationTabAdapter extends FragmentPagerAdapter {
    private Context myContext;
    int totalTabs;
    public FormulationTabAdapter(Context context, FragmentManager fm, int totalTabs) {
        // Only the visible page is moved to the resumed state; the other pages stop at started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        myContext = context;
        this.totalTabs = totalTabs;
    }
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FormulaAnimalDetail();
            case 1:
                return new FormulaRoughage();
            case 2:
                return new FormulaConc();
            case 3:
                return new FormulaSummary();
            default:
                return null;
        }
    }
    @Override
    public int getCount() {
        return totalTabs;
    }

}
