/*
 * Shows every label in a drag-to-reorder list where tapping rows selects them, and a contextual
 * action bar offers rename and delete. A CursorLoader supplies the labels in stored order and
 * replaces the adapter list on each load. A drag that ends at a new position writes the adapter's
 * full id order back through AppProviderApi. Action mode and selection stay in step: clicks toggle
 * a row and invalidate the mode, the mode finishes when nothing is selected, and ending it clears
 * the selection and restores the host's top bar. The host activity must implement MainCallback.
 */
package com.telderen.app_organizer.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telderen.app_organizer.Utils;
import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.provider.AppProviderConstants;
import com.telderen.app_organizer.ui.dialog.AddLabelDialogFragment;
import com.telderen.app_organizer.ui.dialog.DeleteLabelsDialogFragment;
import com.telderen.app_organizer.ui.dialog.RenameLabelDialogFragment;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class ManageLabelsFragment extends Fragment implements
        DeleteLabelsDialogFragment.Callback,
        RenameLabelDialogFragment.Callback {

    private static final String KEY_IN_ACTION_MODE = "inActionMode";
    private static final int LOADER_LABELS_ID = 0;

    private MainCallback mCallback;
    private ActionMode.Callback mActionModeCallback;
    private ActionMode mActionMode;

    private DragListView mDragListView;
    private RecyclerView mRecyclerView;
    private HorizontalDividerItemDecoration mDividerDecoration;
    private ManageLabelsAdapter mAdapter;

    /**
     * Labels passed to newInstance, shown until the loader's first result replaces them.
     */
    private ArrayList<ManageLabelsAdapter.ManagedLabel> mStarterLabels = new ArrayList<>();


    public static ManageLabelsFragment newInstance(ArrayList<Pair<Long, String>> labels) {

        ManageLabelsFragment fragment = new ManageLabelsFragment();
        fragment.setStarterLabels(labels);
        return fragment;
    }


    /**
     * Runs from newInstance before onCreate, which hands this list to the adapter.
     */
    private void setStarterLabels(ArrayList<Pair<Long, String>> labels) {

        for (Pair<Long, String> labelPair : labels) {
            mStarterLabels.add(new ManageLabelsAdapter.ManagedLabel(labelPair.first, labelPair.second));
        }
    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            // The host's top bar is hidden and shown again through this callback while the action
            // mode runs.
            mCallback = (MainCallback) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callback");
        }
    }


    @Override
    public void onDetach() {

        super.onDetach();
        mCallback = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mActionModeCallback = new ActionModeCallback();

        setHasOptionsMenu(true);

        // Both listeners do the same thing: they toggle the row, start the action mode if none is
        // open, then invalidate it so onPrepareActionMode can finish the mode when the selection
        // is now empty, or show rename only for a single selection.
        mAdapter = new ManageLabelsAdapter(new ManageLabelsAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, int position) {

                mAdapter.toggleSelectedItem(position);

                if (mActionMode == null) {
                    // startActionMode also runs onCreateActionMode, which stores the mode as well.
                    mActionMode = mDragListView.startActionMode(mActionModeCallback);
                }

                mActionMode.invalidate();
            }


            @Override
            public boolean onItemLongClicked(View view, int position) {

                mAdapter.toggleSelectedItem(position);

                if (mActionMode == null) {
                    mActionMode = mDragListView.startActionMode(mActionModeCallback);
                }

                mActionMode.invalidate();
                // Returning true consumes the long click.
                return true;
            }

        }, savedInstanceState);

        // Stable ids let RecyclerView match rows by label id rather than by position when the list
        // is replaced.
        mAdapter.setHasStableIds(true);
        mAdapter.setItemList(mStarterLabels);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.manage_labels_fragment, container, false);
        Context context = view.getContext();

        mDragListView = view.findViewById(R.id.label_list);
        mDragListView.setAdapter(mAdapter, true);
        mDragListView.setLayoutManager(new LinearLayoutManager(context));
        mDragListView.setCanDragHorizontally(false);
        // The floating copy shown during a drag uses the same row layout and is filled in by
        // MyDragItem.
        mDragListView.setCustomDragItem(new MyDragItem(context, R.layout.manage_label_list_item));

        mRecyclerView = mDragListView.getRecyclerView();
        mRecyclerView.setVerticalScrollBarEnabled(true);

        // The application context is kept for the asynchronous write, which may finish after this
        // fragment's view is gone.
        Context appContext = context.getApplicationContext();

        // Persist the new label order once a drag moved an item
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {

            // Remembers where the drag began, to tell a real move from a drop on the same spot.
            private int mDragPosition;

            @Override
            public void onItemDragStarted(int position) {

                mDragPosition = position;
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

                // Example: dragging the row at 3 and dropping it back at 3 writes nothing;
                // dropping it at 1 sends the full id list, already in its new order in the
                // adapter, so the order of every label is rewritten at once.
                if (mDragPosition != toPosition) {
                    AppProviderApi.updateLabelsOrderAsync(appContext, mAdapter.getLabelIds());
                }
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        LabelLoaderCallbacks callbacks = new LabelLoaderCallbacks();
        // Loader results arrive through LabelLoaderCallbacks and replace the starter labels.
        getLoaderManager().initLoader(LOADER_LABELS_ID, null, callbacks);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Manage labels");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only whether a mode was open is saved here; the selected ids are saved by the adapter.
        outState.putBoolean(KEY_IN_ACTION_MODE, mActionMode != null);

        if (mAdapter != null) {
            mAdapter.onSaveInstanceState(outState);
        }
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_IN_ACTION_MODE)) {
            // The adapter already restored its selection in onCreate, so restarting the mode
            // brings back the contextual bar for that selection.
            mActionMode = mDragListView.startActionMode(mActionModeCallback);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.manage_labels_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_add_label:
                AddLabelDialogFragment addLabelDialog = AddLabelDialogFragment.newInstance();
                addLabelDialog.show(getFragmentManager(), null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // Callback from DeleteLabelsDialogFragment
    public void labelsDeleted(long[] labelIds) {

        // Finishing runs onDestroyActionMode, which clears the selection and brings back the top
        // bar.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }


    // Callback from RenameLabelDialogFragment
    public void labelRenamed(long labelId) {

        // Ends the same way as after a delete: closing the mode clears the single selection.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }


    public void updateColorScheme(int colorScheme) {

        if (mRecyclerView != null) {
            // The old divider is removed before one in the new color is added, so dividers don't
            // stack.
            mRecyclerView.removeItemDecoration(mDividerDecoration);

            mDividerDecoration = new HorizontalDividerItemDecoration.Builder(mRecyclerView.getContext())
                    .color(colorScheme)
                    .margin(0, 0)
                    .size(getResources().getDimensionPixelSize(R.dimen.divider_size))
                    .build();
            mRecyclerView.addItemDecoration(mDividerDecoration);

            int childCount = mRecyclerView.getChildCount();

            // Rows already on screen keep their old background until they are rebound, so each
            // visible child gets a fresh selector now; rows created later get it in
            // onCreateViewHolder.
            for (int i = 0; i < childCount; i++) {
                View view = mRecyclerView.getChildAt(i);
                view.setBackground(Utils.getListItemBackgroundSelector(mRecyclerView.getContext()));
            }
        }
    }




    private class LabelLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // A null projection returns every column, sorted by the stored label order.
            return new CursorLoader(getActivity(), AppProviderConstants.LabelColumns.CONTENT_URI, null, null, null, AppProviderConstants.LabelColumns.LABEL_ORDER);
        }


        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            ArrayList<ManageLabelsAdapter.ManagedLabel> labelList = new ArrayList<>();

            if (cursor != null) {
                // Rewinding first makes the loop start at the first row even if the cursor was
                // read before, as happens when a loader delivers the same cursor again.
                cursor.moveToPosition(-1);

                while (cursor.moveToNext()) {
                    // Columns are read by index, 0 as the label id and 1 as the name, which
                    // depends on that column layout in the label table.
                    labelList.add(new ManageLabelsAdapter.ManagedLabel(cursor.getLong(0), cursor.getString(1)));
                }
            }

            // The whole list is replaced, so the provider's stored order wins over whatever order
            // the adapter held before.
            mAdapter.setItemList(labelList);
        }


        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }





    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.menu_rename_label:
                    // Null when nothing is selected; this item is visible only when exactly one
                    // label is selected.
                    ManageLabelsAdapter.ManagedLabel label = mAdapter.getSelectedLabel();

                    if (label != null) {
                        RenameLabelDialogFragment renameLabelDialog = RenameLabelDialogFragment.newInstance(ManageLabelsFragment.this, label.mLabelId, label.mLabel);
                        renameLabelDialog.show(getFragmentManager(), null);
                    }

                    return true;

                case R.id.menu_delete_labels:
                    // The dialog gets every selected id and reports back through labelsDeleted.
                    DeleteLabelsDialogFragment deleteLabelsDialog = DeleteLabelsDialogFragment.newInstance(ManageLabelsFragment.this, mAdapter.getSelectedItemIds());
                    deleteLabelsDialog.show(getFragmentManager(), null);
                    return true;
            }

            return false;
        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(R.menu.manage_labels_cab_menu, menu);
            // Stored here so mActionMode is set as soon as the mode exists, whichever call started
            // it.
            mActionMode = mode;
            // The top bar is hidden so the contextual bar takes its place.
            mCallback.setTopBarVisibility(View.INVISIBLE);
            return true;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Every way the mode ends, including Back and the dialog callbacks, comes through
            // here, so the selection and the top bar are reset in one place.
            mActionMode = null;
            mAdapter.clearSelectedItems();
            mCallback.setTopBarVisibility(View.VISIBLE);
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Deselecting the last row closes the mode instead of leaving an empty contextual bar.
            if (mActionMode != null && mAdapter.getSelectedItemCount() == 0) {
                mActionMode.finish();
                return true;
            }

            menu.findItem(R.id.menu_rename_label).setVisible(mAdapter.getSelectedItemCount() == 1);
            return false;
        }
    }




    private static class MyDragItem extends DragItem {


        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }


        @Override
        public void onBindDragView(View clickedView, View dragView) {

            CharSequence text = ((TextView) clickedView.findViewById(R.id.label)).getText();
            ((TextView) dragView.findViewById(R.id.label)).setText(text);
            // The floating copy gets a solid app-color background so it stands out over the rows
            // beneath it.
            dragView.setBackgroundColor(Utils.getAppColor(dragView.getContext()));
        }
    }
}
