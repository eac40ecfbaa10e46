/*
 * Shows a single-choice list of sort orders, preselected from the "sort_order" int in the
 * "shared_prefs" preferences (default 0). Picking a different entry saves it and notifies the
 * target fragment through Callback, and any pick closes the dialog.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telderen.app_organizer.ui.R;

public class SortOrderDialogFragment extends DialogFragment {
	
	public static <T extends Fragment & Callback> SortOrderDialogFragment newInstance(T fragment) {
		SortOrderDialogFragment f = new SortOrderDialogFragment();
		f.setTargetFragment(fragment, 0);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		final SharedPreferences prefs = activity.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
		// Read once when the dialog is built and kept both as the preselected index and as the
		// value for comparison.
		final int sortOrder = prefs.getInt("sort_order", 0);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_dialog_sort_title)
		.setSingleChoiceItems(R.array.sort_orders, sortOrder, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
				// Picking the current order only dismisses, with no write and no callback.
				if (sortOrder != which) {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putInt("sort_order", which);
					// apply() writes in the background, so the callback receives the new index
					// directly rather than re-reading the preferences.
					prefsEditor.apply();
					((Callback) getTargetFragment()).onSortOrderChanged(which);
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel_button, null);
		return builder.create();
	}
	
	/**
	 * The target fragment set in newInstance must implement this, because the click handler casts
	 * it to this type.
	 */
	public interface Callback {
		public void onSortOrderChanged(int sortOrder);
	}

}
