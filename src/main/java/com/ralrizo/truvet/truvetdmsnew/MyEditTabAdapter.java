/*
 * Pager adapter for the edit tabs: position 0 gives a new EditRoughFragment, position 1 a new
 * EditConcFragment, and any other position null. The tab count is whatever the caller passed in,
 * and only the current page is resumed.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MyEditTabAdapter extends FragmentPagerAdapter {
    private Context myContext;
    int totalTabs;
    public MyEditTabAdapter(Context context, FragmentManager fm, int totalTabs) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        myContext = context;
        this.totalTabs = totalTabs;
    }
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new EditRoughFragment();
            case 1:
                return new EditConcFragment();
            default:
                return null;
        }
    }
    @Override
    public int getCount() {
        return totalTabs;
    }

}
