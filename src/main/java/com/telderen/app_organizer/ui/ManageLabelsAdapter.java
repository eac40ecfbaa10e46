/*
 * Backs a reorderable list of labels with a drag-list adapter and tracks which rows the user has
 * selected. Each row holds a ManagedLabel whose label id serves as its stable item id. Selection
 * is a map from that id to the position it was picked at, and it is saved to and restored from a
 * Bundle so it survives recreation. Clicks and long clicks on a row pass through the holder to an
 * OnItemClickListener, which decides when toggleSelectedItem runs. Every selection change rebinds
 * all rows so their selected state is redrawn.
 */
package com.telderen.app_organizer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telderen.app_organizer.LongSparseArrayParcelable;
import com.telderen.app_organizer.Utils;
import com.woxthebox.draglistview.DragItemAdapter;

public class ManageLabelsAdapter extends DragItemAdapter<ManageLabelsAdapter.ManagedLabel, ManageLabelsAdapter.ViewHolder> {

    private static final String KEY_SELECTED_ITEM_IDS = "selectedItemIds";

    private OnItemClickListener mItemClickListener;
    /**
     * Keyed by stable item id rather than by position, so a selection stays with its label after a
     * drag reorders the list.
     */
    private LongSparseArrayParcelable<Integer> mSelectedItemIds;

    public ManageLabelsAdapter(OnItemClickListener itemClickListener, Bundle savedInstanceState) {

        mItemClickListener = itemClickListener;

        // A restored bundle carries the selection across configuration changes; without one the
        // selection starts empty.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_ITEM_IDS)) {
            mSelectedItemIds = savedInstanceState.getParcelable(KEY_SELECTED_ITEM_IDS);
        }
        else {
            mSelectedItemIds = new LongSparseArrayParcelable<>();
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.manage_label_list_item, parent, false );

        // This selector background is what draws the selected state that onBindViewHolder sets on
        // the row.
        view.setBackground(Utils.getListItemBackgroundSelector(context));
        return new ViewHolder(view);
    }


    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable(KEY_SELECTED_ITEM_IDS, mSelectedItemIds);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The superclass call keeps the library's own drag binding for the row.
        super.onBindViewHolder(holder, position);

        ManagedLabel label = mItemList.get(position);
        holder.mLabel.setText(label.mLabel);

        holder.mItemClickListener = mItemClickListener;
        holder.itemView.setTag(label);

        // A row counts as selected when its id has an entry in the map, whatever position is
        // stored with it.
        holder.itemView.setSelected(mSelectedItemIds.get(getItemId(position)) != null);
    }


    @Override
    public long getUniqueItemId(int position) {

        // Label ids double as stable ids, so getItemId, getPositionForItemId and the saved
        // selection all work in label ids.
        return mItemList.get(position).mLabelId;
    }


    public void toggleSelectedItem(int position) {

        long id = getItemId(position);

        // Selected ids map to the position they were selected at
        if (mSelectedItemIds.get(id) == null) {
            mSelectedItemIds.put(id, position);
        }
        else {
            mSelectedItemIds.delete(id);
        }

        // Rebinding all rows redraws the toggled row's selected background.
        notifyDataSetChanged();
    }


    public long[] getSelectedItemIds() {

        int selectedCount = mSelectedItemIds.size();
        long[] itemIds = new long[selectedCount];

        for (int i = 0; i < selectedCount; i++) {
            // Ids come out in the map's own key order, which need not match the order of the list.
            itemIds[i] = mSelectedItemIds.keyAt(i);
        }

        return itemIds;
    }


    /**
     * Returns the label with the first selected id, wherever it now stands, or null when nothing
     * is selected. Rename is only offered when exactly one label is selected.
     */
    public ManagedLabel getSelectedLabel() {

        if (mSelectedItemIds.size() > 0) {
            // The id is mapped back to its current position because the position stored with it
            // may be stale after a drag.
            return mItemList.get(getPositionForItemId(mSelectedItemIds.keyAt(0)));
        }

        return null;
    }


    public int getSelectedItemCount() {

        return mSelectedItemIds.size();
    }


    public void clearSelectedItems() {

        mSelectedItemIds.clear();
        notifyDataSetChanged();
    }


    public long[] getLabelIds() {

        long[] labelIds = new long[mItemList.size()];

        for (int i = 0; i < labelIds.length; i++) {
            labelIds[i] = mItemList.get(i).mLabelId;
        }

        return labelIds;
    }



    public class ViewHolder extends DragItemAdapter.ViewHolder {

        public TextView mLabel;
        public OnItemClickListener mItemClickListener;


        public ViewHolder(View itemView) {
            // The grab handle starts drags, and false turns off drag on long press, which leaves
            // long press free for selecting.
            super(itemView, R.id.grab_handle, false);

            mLabel = itemView.findViewById(R.id.label);
        }


        @Override
        public void onItemClicked(View view) {

            if (mItemClickListener != null) {
                // The position is read at click time, so it reflects any reorder made since the
                // row was bound.
                mItemClickListener.onItemClicked(view, getAdapterPosition());
            }
        }


        @Override
        public boolean onItemLongClicked(View view) {

            if (mItemClickListener != null) {
                return mItemClickListener.onItemLongClicked(view, getAdapterPosition());
            }

            return false;
        }
    }




    public interface OnItemClickListener {

        void onItemClicked(View view, int position);
        boolean onItemLongClicked(View view, int position);
    }




    public static class ManagedLabel {

        public long mLabelId;
        public String mLabel;


        public ManagedLabel(long labelId, String label) {
            mLabelId = labelId;
            mLabel = label;
        }
    }
}
