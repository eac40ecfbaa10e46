/*
 * Shows a dialog with one text field and creates a new label from it when the add button is
 * pressed. The positive button reads the field and rejects an empty name or a reserved name with a
 * toast. Any other name goes to AppProviderApi.addLabelAsync. A show listener asks the input
 * method for the keyboard once the dialog is visible.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.ui.R;

public class AddLabelDialogFragment extends DialogFragment {

	public static AddLabelDialogFragment newInstance() {
		return new AddLabelDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with a null parent because the AlertDialog hosts the view; both listeners below
		// capture this same view to reach the text field.
		final View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_label_edittext, null);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alert_dialog_add_label_title)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_add_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EditText labelEditText = textEntryView.findViewById(R.id.label_edittext);
								String labelName = labelEditText.getText().toString();
								// The reserved-name test ignores case, so "all" and "UNLABELED"
								// are refused; nothing is trimmed, so " All" with a leading space
								// passes and is added.
								if(TextUtils.isEmpty(labelName)) {
									// Empty name -> error
									Toast.makeText(getActivity(), R.string.error_add_label_empty, Toast.LENGTH_LONG).show();
								} else if(labelName.equalsIgnoreCase("All") || labelName.equalsIgnoreCase("Unlabeled")) {
									// Label with reserved name -> error
									Toast.makeText(getActivity(), R.string.error_invalid_label, Toast.LENGTH_LONG).show();
								} else {
									// Otherwise, add label
									AppProviderApi.addLabelAsync(getActivity(), labelName);
								}
							}
						}
						)
						.setNegativeButton(R.string.alert_dialog_cancel_button, null)
						.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Runs only once the dialog is shown, so the field is on screen; SHOW_IMPLICIT is
				// a request the input method may decline.
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(textEntryView.findViewById(R.id.label_edittext), InputMethodManager.SHOW_IMPLICIT);
			}
		});

		return dialog;
	}
}
