/*
 * Shows the apps stored for one label in a drag-reorderable grid and lets the user launch them or
 * select several for bulk actions. A cursor loader queries the app provider for the label passed
 * to newInstance, using the current sort order, and onLoadFinished turns each row into an adapter
 * item. Dragging an item to a new position stores the adapter's order. A long-click, a click while
 * selecting, or a drop in place toggles selection and opens an action mode that offers uninstall,
 * labels, hide and shortcut. mActionMode is the shared selection flag: non-null means selecting,
 * and ending the mode clears the selection. The host activity must implement MainCallback, which
 * onAttach checks with a cast.
 */
package com.telderen.app_organizer.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;

import com.telderen.app_organizer.Utils;
import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.provider.AppProviderConstants;
import com.telderen.app_organizer.ui.dialog.HideAppsDialogFragment;
import com.telderen.app_organizer.ui.dialog.SetLabelsDialogFragment;
import com.telderen.app_organizer.ui.dialog.SortOrderDialogFragment;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

/**
 * Receives the results of the labels, hide and sort-order dialogs; the first two dialogs are given
 * this fragment in onActionItemClicked.
 */
public class AppListFragment extends Fragment implements SetLabelsDialogFragment.Callback,
        HideAppsDialogFragment.Callback, SortOrderDialogFragment.Callback {

    /**
     * Matched in onActivityResult to recognise the return from the system uninstall screen.
     */
    private static final int UNINSTALL_REQUEST_CODE = 1;

    /**
     * The fragment's only loader; the same id is used to test for an existing loader, to start it
     * and to restart it.
     */
    private static final int LOADER_APP_LIST_ID = 0;

    private static final String KEY_LABEL = "label";
    /**
     * Only whether selection was active is saved here; the adapter saves its own state next to it.
     */
    private static final String KEY_IN_ACTION_MODE = "inActionMode";

    private String mLabel;
    private ActionMode mActionMode;
    private DragListView mDragListView;
    private ActionMode.Callback mActionModeCallback;
    private AppListAdapter mAdapter;
    private AppListLoaderCallbacks mLoaderCallbacks;

    /**
     * True only when no loader existed yet in onActivityCreated, so the fade-in runs on a fresh
     * start and not when a retained loader hands back its data.
     */
    private boolean mFirstLoad;

    private MainCallback mCallback;

    /**
     * The label travels in the arguments, so onCreate reads the same value back after the
     * framework recreates the fragment.
     */
    public static AppListFragment newInstance(String label) {
        final AppListFragment f = new AppListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // May be null when no label was set; it is passed unchanged to the provider URI builder.
        mLabel = getArguments().getString(KEY_LABEL, null);
        mActionModeCallback = new ActionModeCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.app_list_fragment, container, false);

        mDragListView = root.findViewById(R.id.app_list);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // The whole adapter list goes to the provider, so the order it holds after the
                // drag is what gets stored.
                if (fromPosition != toPosition) {
                    // Update the order in the database
                    AppProviderApi.updateOwnOrderAsync(mDragListView.getContext(), mAdapter.getItemList());
                } else {
                    // Dropped at the same position, so treat it as a selection
                    mAdapter.toggleSelectedItem(fromPosition);
                    // mActionMode is also assigned in onCreateActionMode; this check keeps a
                    // second mode from starting while one is open.
                    if (mActionMode == null) {
                        mActionMode = mDragListView.startActionMode(mActionModeCallback);
                    }

                    // invalidate reruns onPrepareActionMode, which updates the menu and ends the
                    // mode if this toggle left nothing selected.
                    mActionMode.invalidate();
                }
            }
        });

        // The saved state goes to the adapter, matching the adapter's onSaveInstanceState call
        // below.
        mAdapter = new AppListAdapter(getActivity(), new AppListAdapter.OnAppClickListener() {
            @Override
            public boolean onAppLongClicked(AppListAdapter.AppInfo item, int index) {
                // A long-click always toggles and enters selection; returning true consumes the
                // event.
                mAdapter.toggleSelectedItem(index);
                if (mActionMode == null) {
                    mActionMode = mDragListView.startActionMode(mActionModeCallback);
                }

                mActionMode.invalidate();

                return true;
            }

            @Override
            public void onAppClicked(AppListAdapter.AppInfo item, int index) {
                // While selecting, a plain click only changes the selection and launches nothing.
                if (mActionMode != null) {
                    mAdapter.toggleSelectedItem(index);
                    mActionMode.invalidate();
                } else {
                    // Builds an explicit launcher intent from the stored package and activity
                    // names, started in its own task.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(item.mPackageName, item.mActivityName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // startActivity throws when the stored component no longer exists
                    // (ActivityNotFoundException), and any such failure is shown as a toast.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Could not open app. Sync with system in settings to make sure all is up to date.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, savedInstanceState);

        // Must run after mAdapter is created, because it sets the show-names flag on the adapter,
        // and before setAdapter so the grid layout manager is in place.
        updateAppList(false);
        mDragListView.setAdapter(mAdapter, true);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a MainCallback fails here at once with a clearer message, not
            // later in the action mode callbacks.
            mCallback = (MainCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detaching.
        mCallback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLoaderCallbacks = new AppListLoaderCallbacks(getActivity());
        // Checked before initLoader, which creates a loader only when none exists under this id.
        mFirstLoad = getLoaderManager().getLoader(LOADER_APP_LIST_ID) == null;
        getLoaderManager().initLoader(LOADER_APP_LIST_ID, null, mLoaderCallbacks);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IN_ACTION_MODE, mActionMode != null);
        // mAdapter is only created in onCreateView, so it can be null if state is saved before a
        // view exists.
        if (mAdapter != null) {
            mAdapter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_IN_ACTION_MODE)) {
                // Runs after onCreateView, so mDragListView exists; the adapter restored its
                // selection from the same bundle.
                mActionMode = mDragListView.startActionMode(mActionModeCallback);
            }
        }
    }

    @Override
    public void updatedLabels(LongSparseArray<Boolean> updateMap) {
        // The dialog's changes are already applied, so only selection mode is closed.
        finishActionMode();
    }

    @Override
    public void appsHidden(long[] ids) {
        finishActionMode();
    }

    /**
     * A plain refresh would keep the old query, whose sort order was fixed when the loader was
     * built.
     */
    @Override
    public void onSortOrderChanged(int sortOrder) {
        // The loader's query holds the sort order, so it is built anew.
        updateAppList(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not used; success is judged by whether the package is still
        // installed.
        if (requestCode == UNINSTALL_REQUEST_CODE) {
            // Check if the uninstall was successful
            String uninstalledPackageName = mAdapter.getSelectedPackageName();
            try {
                // getApplicationInfo throws NameNotFoundException when the package is gone; if it
                // is still installed, nothing changes and the selection stays.
                getActivity().getPackageManager().getApplicationInfo(uninstalledPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                finishActionMode();

                // Remove the uninstalled app from the database
                AppProviderApi.appUninstalledAsync(getActivity(), uninstalledPackageName);
            }
        }
    }

    /**
     * Only the RecyclerView's currently attached child views get the new selector; before
     * onCreateView this does nothing.
     */
    public void updateColorScheme() {
        if (mDragListView != null) {
            int childCount = mDragListView.getRecyclerView().getChildCount();
            for (int i = 0; i < childCount; i++) {
                mDragListView.getRecyclerView().getChildAt(i).setBackground(
                        Utils.getListItemBackgroundSelector(mDragListView.getContext()));
            }
        }
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public boolean isInActionMode() {
        return mActionMode != null;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Reads the settings and applies them to the grid; restartLoader true reruns the query (for
     * example after a sort change), false only rebinds the current items.
     */
    public void updateAppList(boolean restartLoader) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Set columns
        int columns = Integer.parseInt(settings.getString(
                getString(R.string.settings_key_grid_columns),
                getString(R.string.settings_default_grid_columns)));

        // Create the layout manager
        GridLayoutManager lm = (GridLayoutManager) mDragListView.getRecyclerView().getLayoutManager();
        // The first call creates the layout manager; later calls keep it and only change the span
        // count.
        if (lm == null) {
            lm = new GridLayoutManager(getActivity(), columns);
            mDragListView.setLayoutManager(lm);
        } else {
            lm.setSpanCount(columns);
        }

        // Show app names?
        boolean showAppNames = settings.getBoolean(getString(R.string.settings_key_show_app_names), true);
        // Names are shown when the setting has never been saved.
        mAdapter.setShowAppNames(showAppNames);

        // Dragging is allowed only under ascending own order, the only sort in which a stored drag
        // order is what the list shows.
        mDragListView.setDragEnabled(AppProviderConstants.SORT_ORDER_OWN_ORDER_ASC.equals(AppProviderConstants.getSortOrder(getActivity())));
        if (restartLoader) {
            getLoaderManager().restartLoader(LOADER_APP_LIST_ID, null, mLoaderCallbacks);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drives the contextual menu for the current selection and keeps mActionMode in step with the
     * mode's life.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.app_list_cab_menu, menu);
            // Set here as well, so a mode started from onViewStateRestored is recorded the same
            // way as one started by a click.
            mActionMode = mode;

            // The top bar stays hidden for the whole mode and is shown again in
            // onDestroyActionMode.
            mCallback.setTopBarVisibility(View.INVISIBLE);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Deselecting the last item ends the mode; for example, toggling the only selected app
            // off leaves a count of 0.
            if (mActionMode != null && mAdapter.getSelectedItemCount() == 0) {
                mActionMode.finish();
                return true;
            }

            // Set menu
            MenuItem labelsMenuItem = menu.findItem(R.id.menu_labels);
            // Labels can only be assigned when at least one label exists.
            labelsMenuItem.setVisible(mCallback.getLabels().size() > 0);

            MenuItem uninstallMenuItem = menu.findItem(R.id.menu_uninstall);
            // Uninstall and shortcut use the adapter's single-item getters, so they appear only
            // with exactly one app selected.
            uninstallMenuItem.setVisible(mAdapter.getSelectedItemCount() == 1);

            MenuItem addShortCut = menu.findItem(R.id.menu_add_short_cut);
            addShortCut.setVisible(mAdapter.getSelectedItemCount() == 1);

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_uninstall:
                    // A selected system app gets a toast and no uninstall screen.
                    if (!mAdapter.isSelectedSystemApp()) {
                        String packageName = mAdapter.getSelectedPackageName();
                        if (packageName != null) {
                            // ACTION_DELETE takes the target as a "package:" URI.
                            Uri packageUri = Uri.parse("package:" + packageName);
                            Intent uninstallIntent =
                                    new Intent(Intent.ACTION_DELETE, packageUri);
                            startActivityForResult(uninstallIntent, UNINSTALL_REQUEST_CODE);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.error_can_not_uninstall_system_app, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case R.id.menu_labels:
                    // Both dialogs report back through updatedLabels or appsHidden, which end the
                    // mode.
                    if (mCallback != null) {
                        SetLabelsDialogFragment.newInstance(
                                AppListFragment.this,
                                mCallback.getLabels(),
                                mAdapter.getSelectedItemIds()).show(getFragmentManager(), null);
                    }
                    return true;
                case R.id.menu_hide:
                    HideAppsDialogFragment.newInstance(AppListFragment.this, mAdapter.getSelectedItemIds()).show(getFragmentManager(), null);
                    return true;
                case R.id.menu_add_short_cut:
                    addShortcutToHome();
                    // Unlike uninstall, the shortcut needs no later result, so the mode ends right
                    // away.
                    mActionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here covers every way the mode ends, whether by finish() or by the user
            // closing it.
            mActionMode = null;
            mAdapter.clearSelectedItems();

            mCallback.setTopBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the launcher install-shortcut broadcast for the single selected app, with its name and
     * icon and an intent that starts its activity.
     */
    private void addShortcutToHome() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mAdapter.getSelectedPackageName(),
                mAdapter.getSelectedActivityName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mAdapter.getSelectedAppName());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                Utils.getAppIcon(getActivity().getPackageManager(),
                        mAdapter.getSelectedPackageName()));
        // Extra read by launchers that handle this broadcast, asking not to add a second shortcut
        // for the same intent.
        addIntent.putExtra("duplicate", false);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        getActivity().sendBroadcast(addIntent);
    }

    /**
     * Runs the label's query and moves each cursor row into the adapter.
     */
    private class AppListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        private Context mContext;

        public AppListLoaderCallbacks(Context context) {
            mContext = context;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // mLabel and the sort order are read when the loader is built, which is why a sort
            // change restarts it.
            Uri uri = AppProviderConstants.AppInfoColumns.buildAppInfoForLabelUri(mLabel);

            return new CursorLoader(
                    mContext,
                    uri,
                    null,
                    null,
                    null,
                    AppProviderConstants.getSortOrder(mContext));
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            ArrayList<AppListAdapter.AppInfo> apps = new ArrayList<>();
            if (data != null) {
                // The loader can deliver the same cursor again, already moved to its end, so it is
                // rewound before each pass.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    apps.add(AppListAdapter.AppInfo.createFromCursor(data));
                }
            }

            // A null cursor still replaces the list, leaving it empty.
            mAdapter.setItemList(apps);

            // Cleared at once so the fade plays only for the first delivery.
            if (mFirstLoad) {
                mFirstLoad = false;

                // The fade-in starts on the first draw after the items are set: alpha goes from 0
                // to 1 over 250 ms, easing out.
                mDragListView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                    private Handler mHandler = new Handler();
                    @Override
                    public void onDraw() {
                        // Play an animation when the app list is first loaded
                        mDragListView.setAlpha(0f);
                        mDragListView.animate()
                                .alpha(1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(250)
                                .start();

                        // Kept because inside the Runnable, this refers to the Runnable and not
                        // the listener.
                        final ViewTreeObserver.OnDrawListener listener = this;
                        // The listener can't be removed from inside onDraw, so remove it in a handler
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDragListView.getViewTreeObserver().removeOnDrawListener(listener);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The old cursor is about to be released, so the adapter drops its items.
            mAdapter.setItemList(null);
        }
    }
}
