/*
 * Binds farm rows and an optional trailing progress row to a RecyclerView, and sends taps on a
 * row's farm name or share button back to ManageFarmsActivity. Each farm row's views carry the
 * bound FarmItem as their tag, so one pair of listeners serves every row. getItemCount and
 * getItemViewType both read mFarmList and isLoadingAdded. The footer must therefore change only
 * through addLoadingFooter and removeLoadingFooter, so that the notified positions match the
 * counts.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrizo.truvet.truvetdmsnew.dummy.FarmList;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the farm list. Rows come from mFarmList, and when the loading flag is set one more
 * row after them uses the progress layout. The helpers below notify the view row by row, but
 * setFarmList swaps the list without any notification.
 */
public class PaginationAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int ITEM = 0;
    private static final int LOADING = 1;

    private List<FarmList.FarmItem> mFarmList;
    /**
     * Adds one row to getItemCount while set; only the footer helpers change it.
     */
    private boolean isLoadingAdded = false;
    private final ManageFarmsActivity mParentActivity;
    /**
     * Shared by all farm rows; it reads the FarmItem that onBindViewHolder set as the view's tag
     * and ignores a view with no tag.
     */
    private final View.OnClickListener mOnFarmNameClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v1) {
            final FarmList.FarmItem item = (FarmList.FarmItem) v1.getTag();
            if (item != null)
                mParentActivity.invokefarmdetail(item);
        }
    };

    /**
     * Same tag lookup as the farm-name listener, but for the share button, and it hands the item
     * to sendWhatsApp.
     */
    private final View.OnClickListener mOnShareAppClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v1) {
            final FarmList.FarmItem item = (FarmList.FarmItem) v1.getTag();
            if (item != null)
                mParentActivity.sendWhatsApp(item);
        }
    };

    private Context context;

    public PaginationAdapter(Context context, ManageFarmsActivity parentActivity) {
        this.context = context;
        mParentActivity = parentActivity;
        mFarmList = new ArrayList<>();

    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it reach the view
     * without any notification.
     */
    public List<FarmList.FarmItem> getFarmList()
    {
        return mFarmList;
    }

    /**
     * The adapter keeps the given list itself, so later add, remove and update calls change that
     * list; a null list makes getItemCount return 0.
     */
    public void setFarmList(List<FarmList.FarmItem> list)
    {
        mFarmList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType only returns ITEM or LOADING, so one of these two cases always applies.
        switch (viewType) {
            case ITEM:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case LOADING:
                View v2 = inflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new LoadingVH(v2);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.farm_list_content, parent, false);
        viewHolder = new FarmListVH(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM:
                // Here position is a valid farm index, since only position == size can be LOADING.
                FarmList.FarmItem item = mFarmList.get(position);
                FarmListVH farmListVH = (FarmListVH) holder;
                farmListVH.mTextOwnerName.setText(item.ownername);
                // The tag and listener are set on every bind because holders are recycled, so a
                // tap always resolves to the item the row shows now.
                farmListVH.mTextFarmName.setOnClickListener(mOnFarmNameClick);
                farmListVH.mTextFarmName.setTag(item);
                // The underline spans the whole name, from 0 to its length.
                SpannableString content = new SpannableString(item.farmname);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                farmListVH.mTextFarmName.setText(content);
                farmListVH.mTextOwnerPhone.setText(item.phonenumber);
                farmListVH.mShareApp.setTag(item);
                farmListVH.mShareApp.setOnClickListener(mOnShareAppClick);
                break;
            case LOADING:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 items with the footer on give 6 rows, and 5 with it off.
        return mFarmList == null ? 0 : mFarmList.size() + (isLoadingAdded ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the row after the last item can be the loading row, and only while isLoadingAdded
        // is set. For example, with 5 items and the flag on, position 5 is LOADING and positions 0
        // to 4 are ITEM.
        return (position == mFarmList.size() && isLoadingAdded) ? LOADING : ITEM;
    }

    /*
   Helpers
   _________________________________________________________________________________________________
    */

    public void add(FarmList.FarmItem r) {
        mFarmList.add(r);
        // With the footer showing, the new row goes in just before it, and the footer moves down
        // one position.
        notifyItemInserted(mFarmList.size() - 1);
    }

    /**
     * Each item is notified as its own insertion.
     */
    public void addAll(List<FarmList.FarmItem> farmItems) {
        for (FarmList.FarmItem result : farmItems) {
            add(result);
        }
    }

    public void remove(FarmList.FarmItem r) {
        // indexOf matches by equals, so only the first equal item is removed; an item not in the
        // list changes nothing.
        int position = mFarmList.indexOf(r);
        if (position > -1) {
            mFarmList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // The loading row is removed first. Rows are then removed one at a time from the front, so
        // each removal is notified separately.
        removeLoadingFooter();
        // Once the footer is gone, getItemCount equals the list size, so the loop stops exactly
        // when the list is empty.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public void update(FarmList.FarmItem item, String farmName, String ownerName, String phoneNum)
    {
        // The stored object found by equals is edited in place, then only its row is redrawn.
        int index = mFarmList.indexOf(item);
        if (index > -1)
        {
            mFarmList.get(index).farmname = farmName;
            mFarmList.get(index).ownername = ownerName;
            mFarmList.get(index).phonenumber = phoneNum;
            notifyItemChanged(index);
        }
    }

    /**
     * The footer counts, so a list with no farms but with the footer showing is not empty.
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Adds the loading row after the farm rows.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The footer's position equals the list size, one past the last farm row.
        notifyItemInserted(mFarmList.size());
    }

    public void removeLoadingFooter() {
        if (isLoadingAdded) {
            // The flag is cleared before notifying so that the count already excludes the footer;
            // its old position was the list size.
            isLoadingAdded = false;
            notifyItemRemoved(mFarmList.size());
        }
    }


    public FarmList.FarmItem getItem(int position) {
        return mFarmList.get(position);
    }



    /**
     * Looks up the four row views once per holder, so binding only sets text, tags and listeners.
     */
    protected class FarmListVH extends RecyclerView.ViewHolder {
        private TextView mTextFarmName;
        private TextView mTextOwnerName;
        private TextView mTextOwnerPhone;
        private AppCompatImageButton mShareApp;

        public FarmListVH(View itemView) {
            super(itemView);
            mTextFarmName = itemView.findViewById(R.id.id_farmname_display);
            mTextOwnerName = itemView.findViewById(R.id.id_ownername_display);
            mTextOwnerPhone = itemView.findViewById(R.id.id_phonenumber_display);
            mShareApp = itemView.findViewById(R.id.id_button_share_app);
        }


    }


    /**
     * Holds the progress layout; onBindViewHolder has nothing to set on it.
     */
    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);

        }
    }
}
