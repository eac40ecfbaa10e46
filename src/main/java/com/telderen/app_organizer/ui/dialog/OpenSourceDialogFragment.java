/*
 * Shows the open-source licenses layout in a dialog whose only button closes it.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.telderen.app_organizer.ui.R;

public class OpenSourceDialogFragment extends DialogFragment {
	
	public static OpenSourceDialogFragment newInstance() {
		return new OpenSourceDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent because the AlertDialog supplies the container.
		final View licensesView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_open_source, null);

		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.settings_open_source_title)
		.setView(licensesView)
		.setNegativeButton(R.string.alert_dialog_close_button,
				new DialogInterface.OnClickListener() {
			// An empty listener is enough because AlertDialog dismisses itself after any of its
			// buttons is clicked.
			public void onClick(DialogInterface dialog, int whichButton) {
				// No operation. Close the dialog
			}
		}
				)
				.create();
	}
}
