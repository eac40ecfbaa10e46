/*
 * Lists the apps from the provider with a check mark showing whether each is hidden, and lets the
 * user toggle the marks. On Apply it sends only the toggled apps to
 * AppProviderApi.updateHiddenAppsAsync. A CursorLoader started in onActivityCreated feeds
 * HiddenAdapter, which shows each row's stored hidden flag unless mSelectedItemIds holds a user
 * choice for that app id. Row clicks write choices into that map, which is saved in the instance
 * state so they survive recreation. The map and adapter are built in onCreateDialog, which the
 * lifecycle runs before onActivityCreated starts the loader.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telderen.app_organizer.LongSparseArrayParcelable;
import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.provider.AppProviderConstants;
import com.telderen.app_organizer.ui.R;

import java.util.ArrayList;

/**
 * Shows a list of all apps where user can choose which ones are hidden and which are not.
 * 
 * Uses a modified version of LongSparseArray to save the state and keep the selections after rotation.
 */
public class HiddenAppsDialogFragment extends DialogFragment {

	/**
	 * Column order matters: bindView reads the id at index 0, the name at index 1 and the hidden
	 * flag at index 2.
	 */
	private static String[] PROJECTION = {
		AppProviderConstants.AppInfoColumns._ID,
		AppProviderConstants.AppInfoColumns.APP_INFO_APP_NAME,
		AppProviderConstants.AppInfoColumns.APP_INFO_IS_HIDDEN
	};

	private static final String KEY_SELECTED_ITEM_IDS = "selectedItemIds";

	/**
	 * Maps an app id to the state the user last picked; ids missing from it keep the value stored
	 * in the provider.
	 */
	private LongSparseArrayParcelable<Boolean> mSelectedItemIds;
	
	private HiddenAdapter mAdapter;

	public static HiddenAppsDialogFragment newInstance() {
		return new HiddenAppsDialogFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the only loader here; after recreation initLoader reconnects to the
		// existing loader instead of starting a new one.
		getLoaderManager().initLoader(0, null, new AppListLoaderCallbacks());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restores pending choices after rotation; an empty map means every row starts from the
		// provider's hidden flag.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_ITEM_IDS)) {
			mSelectedItemIds = savedInstanceState.getParcelable(KEY_SELECTED_ITEM_IDS);
		} else {
			mSelectedItemIds = new LongSparseArrayParcelable<Boolean>();
		}

		mAdapter = new HiddenAdapter(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_dialog_hidden_apps_title);
		builder.setPositiveButton(R.string.alert_dialog_apply_button,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When nothing was toggled the click does nothing, so an untouched dialog issues
				// no update.
				if (mSelectedItemIds.size() > 0) {
					ArrayList<Long> selectedAppIds = new ArrayList<Long>();
					ArrayList<Long> unselectedAppIds = new ArrayList<Long>();

					// Splits the choices by value. Example: choices {5=true, 9=false} give
					// selected [5] and unselected [9]; apps never touched appear in neither list.
					for (int i = 0; i < mSelectedItemIds.size(); i++) {
						if (mSelectedItemIds.valueAt(i)) {
							selectedAppIds.add(mSelectedItemIds.keyAt(i));
						} else {
							unselectedAppIds.add(mSelectedItemIds.keyAt(i));
						}
					}
					AppProviderApi.updateHiddenAppsAsync(getActivity(), selectedAppIds, unselectedAppIds);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		// The null listener leaves row clicks to the listener set on the list view after create().
		builder.setAdapter(mAdapter, null);

		AlertDialog dialog = builder.create();
		// The list view exists right after create() because the adapter was set on the builder;
		// each click flips the row's current mark.
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row itself is cast, so the item layout's root must be the CheckedTextView
				// that bindView finds by id.
				CheckedTextView chkText = (CheckedTextView) view;
				mAdapter.setSelected(position, !chkText.isChecked());
			}
			
		});

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_SELECTED_ITEM_IDS, mSelectedItemIds);
	}

	private class HiddenAdapter extends CursorAdapter {
		
		private LayoutInflater mInflater;

		public HiddenAdapter(Context context) {
			super(context, null, 0);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.dialog_hidden_app_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			CheckedTextView tv = view.findViewById(R.id.text);
			tv.setText(cursor.getString(1));

			// A stored choice wins over the cursor value, so a toggled row keeps its mark when
			// rows are rebound on scroll or after the cursor reloads.
			Boolean isChecked = mSelectedItemIds.get(cursor.getLong(0));

			if(isChecked != null) {
				tv.setChecked(isChecked.booleanValue());
			} else {
				// With no choice, the provider's flag decides: 1 shows checked, any other value
				// unchecked.
				tv.setChecked(cursor.getInt(2) == 1);
			}
		}
		
		public void setSelected(int position, boolean selected) {
			// Keys the choice by the cursor's _ID rather than by position, so it stays with the
			// app even if rows move.
			long appId = getItemId(position);
			mSelectedItemIds.put(appId, selected);
			// Forces the visible rows to rebind so the new mark is drawn through bindView.
			notifyDataSetChanged();
		}
	}

	private class AppListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Sorts first by the hidden-apps order, then by the app's current list order from
			// AppProviderConstants.
			return new CursorLoader(getActivity(),
					AppProviderConstants.AppInfoColumns.CONTENT_URI,
					PROJECTION,
					null,
					null,
					AppProviderConstants.SORT_ORDER_HIDDEN_APPS + "," + AppProviderConstants.getSortOrder(getActivity())
					);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the cursor on reset so the adapter no longer holds one the loader is
			// releasing.
			mAdapter.swapCursor(null);
		}

	}

}
