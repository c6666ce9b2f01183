/*
 * Supplies a ViewPager2 with two pages, each a fresh inflation of the home_page_1 layout. Binding
 * does nothing, so both pages show the layout just as it was inflated.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {
    private ViewPager2 viewPager2;
    private LayoutInflater mInflater;

    ViewPagerAdapter(Context context, ViewPager2 viewPager2) {
        // The inflater is taken from the given context once and reused for every page.
        this.mInflater = LayoutInflater.from(context);
        this.viewPager2 = viewPager2;
    }

    @Override
    public ViewPagerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every page uses the same layout, whatever the view type.
        View view = mInflater.inflate(R.layout.home_page_1, parent, false);
        return new ViewPagerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewPagerAdapter.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // The page count is fixed at two.
        return 2;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView myTextView;
        Button button;
        RelativeLayout relativeLayout;

        /**
         * Only the item view is passed up to the base holder.
         */
        ViewHolder(View itemView) {
            super(itemView);

        }
    }
}
