/*
 * A drag-reorderable adapter for a grid of apps, one AppInfo per item, which draws each icon
 * through a shared Picasso that resolves "app-icon:" URIs. It keeps a selection keyed by database
 * id, saved to and restored from a Bundle. The getSelected accessors read the entry at index 0 of
 * that selection, looking up its current position by id. onBindViewHolder stores each AppInfo as
 * the row view's tag and gives the holder the click listener. The holder reads the tag back on
 * click and passes it on with the adapter position. setShowAppNames only changes rows when they
 * are next bound.
 */
package com.telderen.app_organizer.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telderen.app_organizer.LongSparseArrayParcelable;
import com.telderen.app_organizer.Utils;
import com.woxthebox.draglistview.DragItemAdapter;

public class AppListAdapter extends DragItemAdapter<AppListAdapter.AppInfo, AppListAdapter.ViewHolder>
{
    private static final String KEY_SELECTED_ITEM_IDS = "selectedItemIds";

    /**
     * Static, so it is built once with the first adapter's context and then reused by all later
     * adapters.
     */
    private static Picasso sPicasso;

    private Picasso mPicasso;
    private OnAppClickListener mAppClickListener;
    private LongSparseArrayParcelable<Integer> mSelectedItemIds;
    private boolean mShowAppNames;

    public static class AppInfo
    {
        public int mDbId;
        public String mPackageName;
        public String mActivityName;
        public String mAppName;
        public long mInstallDate;
        public int mIsHidden;
        public boolean mIsSystemApp;

        public AppInfo()
        {
            mPackageName = "";
            mActivityName = "";
            mAppName = "";
        }

        public static AppInfo createFromCursor(Cursor cursor)
        {
            AppInfo item = new AppInfo();
            // Columns are read by fixed index: 0 to 3, then 5 to 7, with column 4 skipped. The
            // cursor must be on a row with this column order.
            item.mDbId = cursor.getInt(0);
            item.mPackageName = cursor.getString(1);
            item.mActivityName = cursor.getString(2);
            item.mAppName = cursor.getString(3);
            item.mInstallDate = cursor.getLong(5);
            item.mIsHidden = cursor.getInt(6);
            // Column 7 is compared as a string, so only "1" counts as a system app; it must not be
            // null, or equals throws.
            item.mIsSystemApp = cursor.getString(7).equals("1");

            return item;
        }
    }

    public interface OnAppClickListener
    {
        void onAppClicked(AppInfo item, int position);

        boolean onAppLongClicked(AppInfo item, int position);
    }

    public AppListAdapter(Context context, OnAppClickListener appClickListener, Bundle savedState)
    {
        super();

        mAppClickListener = appClickListener;

        // Restores the selection only when the bundle has the key that onSaveInstanceState writes;
        // otherwise it starts empty.
        if (savedState != null && savedState.containsKey(KEY_SELECTED_ITEM_IDS))
            mSelectedItemIds = savedState.getParcelable(KEY_SELECTED_ITEM_IDS);
        else
            mSelectedItemIds = new LongSparseArrayParcelable<>();

        // One Picasso instance, with its thread pool and memory cache, serves every adapter and
        // resolves app-icon URIs.
        if (sPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.addRequestHandler(new AppIconRequestHandler(context.getApplicationContext()));
            sPicasso = builder.build();
        }
        mPicasso = sPicasso;
    }

    public void setShowAppNames(boolean showAppNames)
    {
        mShowAppNames = showAppNames;
    }

    public void toggleSelectedItem(int position)
    {
        // The key is the item id and the value is the position at toggle time. notifyDataSetChanged
        // rebinds every row so the highlights update.
        final long id = getItemId(position);
        // A null lookup means the id is not selected. So toggling the same position twice adds and
        // then removes it, and the count goes 0, 1, 0.
        if (mSelectedItemIds.get(id) == null)
            mSelectedItemIds.put(id, position);
        else
            mSelectedItemIds.delete(id);

        notifyDataSetChanged();
    }

    public int getSelectedItemCount()
    {
        return mSelectedItemIds.size();
    }

    /**
     * The ids are copied in the selection's index order, which is also the order in which keyAt(0)
     * picks the entry the getSelected methods use.
     */
    public long[] getSelectedItemIds()
    {
        final long[] ids = new long[mSelectedItemIds.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = mSelectedItemIds.keyAt(i);

        return ids;
    }

    public void clearSelectedItems()
    {
        mSelectedItemIds.clear();
        notifyDataSetChanged();
    }

    public String getSelectedPackageName()
    {
        // With several items selected, the one at index 0 of the selection is used. Its position
        // is looked up by id, since a drag or a reload can have moved it.
        if (mItemList == null || mSelectedItemIds.size() <= 0)
            return null;

        return mItemList.get(getPositionForItemId(mSelectedItemIds.keyAt(0))).mPackageName;
    }

    public String getSelectedActivityName()
    {
        if (mItemList == null || mSelectedItemIds.size() <= 0)
            return null;

        return mItemList.get(getPositionForItemId(mSelectedItemIds.keyAt(0))).mActivityName;
    }

    public String getSelectedAppName()
    {
        if (mItemList == null || mSelectedItemIds.size() <= 0)
            return null;

        return mItemList.get(getPositionForItemId(mSelectedItemIds.keyAt(0))).mAppName;
    }

    /**
     * Gives false, not null, when there is no list or no selection.
     */
    public boolean isSelectedSystemApp()
    {
        if (mItemList == null || mSelectedItemIds.size() <= 0)
            return false;

        return mItemList.get(getPositionForItemId(mSelectedItemIds.keyAt(0))).mIsSystemApp;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // The caller hands this bundle back to the constructor as savedState to restore the
        // selection.
        outState.putParcelable(KEY_SELECTED_ITEM_IDS, mSelectedItemIds);
    }

    @Override
    public long getUniqueItemId(int position)
    {
        // A position past the end gives -1L. Otherwise the int database id, widened to long, is
        // the id used for the row.
        if (mItemList != null && mItemList.size() > position)
            return mItemList.get(position).mDbId;

        return -1L;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        AppInfo item = mItemList.get(position);
        // Selection keys are database ids, so selection follows the item rather than its position
        // when rows are dragged.
        boolean isSelected = mSelectedItemIds.get(item.mDbId) != null;

        // Both branches set visibility and padding, because a recycled holder would otherwise keep
        // the other mode's text visibility and spacing.
        if (mShowAppNames) {
            holder.text.setText(item.mAppName);
            holder.text.setVisibility(View.VISIBLE);

            int verticalPadding = holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.list_item_top_bottom_padding);
            holder.itemView.setPadding(0, verticalPadding, 0, verticalPadding);
        } else {
            holder.text.setVisibility(View.GONE);

            int verticalPadding = holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.list_item_top_bottom_padding_no_text);
            holder.itemView.setPadding(0, verticalPadding, 0, verticalPadding);
        }

        // Builds a URI such as "app-icon:com.example.app", which AppIconRequestHandler turns back
        // into a package name.
        mPicasso.load(AppIconRequestHandler.SCHEME_APP_ICON + ":" + item.mPackageName).into(holder.image);

        // The selected state drives the background selector set in onCreateViewHolder, which is
        // how selected rows are highlighted.
        holder.itemView.setSelected(isSelected);
        holder.mAppClickListener = mAppClickListener;

        // The ViewHolder click methods read the item from this tag, so it must be set on every
        // bind.
        holder.itemView.setTag(item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.app_list_item_grid, parent, false);
        Drawable background = Utils.getListItemBackgroundSelector(context);
        view.setBackground(background);
        return new ViewHolder(view);
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder
    {
        public ImageView image;
        public TextView text;
        public OnAppClickListener mAppClickListener;

        public ViewHolder(final View itemView)
        {
            super(itemView, R.id.app_item_grid_layout, true);

            image = itemView.findViewById(R.id.app_item_icon);
            text = itemView.findViewById(R.id.app_item_name);
        }

        @Override
        public void onItemClicked(View view)
        {
            // Before the first bind the listener field is null, and the click is ignored.
            if (mAppClickListener != null)
                mAppClickListener.onAppClicked((AppInfo) view.getTag(), getAdapterPosition());
        }

        @Override
        public boolean onItemLongClicked(View view)
        {
            if (mAppClickListener != null)
                return mAppClickListener.onAppLongClicked((AppInfo) view.getTag(), getAdapterPosition());

            // With no listener, false leaves the long click unconsumed.
            return false;
        }
    }
}
