/*
 * Lets the user edit a label's name in a field prefilled with the current name. On the rename
 * button it updates the label through AppProviderApi and notifies the target fragment. The label
 * id and old name are carried in the arguments and the target is set in newInstance, so they
 * survive recreation. A show listener requests the keyboard once the dialog appears.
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
import androidx.fragment.app.Fragment;

import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.ui.R;

public class RenameLabelDialogFragment extends DialogFragment {

	public interface Callback {
		void labelRenamed(long labelId);
	}

	/**
	 * The bound guarantees the target implements Callback, which onClick relies on when casting
	 * getTargetFragment().
	 */
	public static <T extends Fragment & Callback> RenameLabelDialogFragment newInstance(T target, long labelId, String labelName) {
		RenameLabelDialogFragment frag = new RenameLabelDialogFragment();

		Bundle args = new Bundle();
		args.putLong("labelId", labelId);
		args.putString("labelName", labelName);
		frag.setArguments(args);
		frag.setTargetFragment(target, 0);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final long labelId = getArguments().getLong("labelId");
		final String labelName = getArguments().getString("labelName");

		final View renameView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_label_edittext, null);
		EditText normalEditText = renameView.findViewById(R.id.label_edittext);
		normalEditText.setText(labelName);
		// Moves the cursor to the end and then selects the whole name, so typing replaces the old
		// text at once.
		normalEditText.setSelection(normalEditText.getText().length());
		normalEditText.selectAll();


		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.alert_dialog_rename_label_title)
		.setView(renameView)
		.setPositiveButton(R.string.alert_dialog_rename_button,
				new DialogInterface.OnClickListener() {
			// The target is notified in every case, including the empty-name toast and an
			// unchanged name, and before any asynchronous update has finished.
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText labelEditText = renameView.findViewById(R.id.label_edittext);
				String newLabelName = labelEditText.getText().toString();
				// The comparison ignores case, so changing only the case, such as Work to work,
				// sends no update; an empty name shows a toast and sends none either.
				if(TextUtils.isEmpty(newLabelName)) {
					// Empty name -> error
					Toast.makeText(getActivity(), R.string.error_add_label_empty, Toast.LENGTH_LONG).show();
				} else if(!newLabelName.equalsIgnoreCase(labelName)) {
					// Otherwise, rename the label
					AppProviderApi.updateLabelNameAsync(getActivity(), labelId, newLabelName);
				}

				((Callback) getTargetFragment()).labelRenamed(labelId);

			}
		}
				)
				.setNegativeButton(R.string.alert_dialog_cancel_button, null)
				.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Waits for the dialog to be shown so the prefilled field is on screen when the
				// keyboard is requested.
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(renameView.findViewById(R.id.label_edittext), InputMethodManager.SHOW_IMPLICIT);
			}
		});

		return dialog;
	}
}
