/*
 * Asks the user to confirm deleting one or more labels. On confirmation it starts the asynchronous
 * delete, then tells the target fragment which ids were removed. The ids travel in the fragment
 * arguments and the target is registered in newInstance, so both survive recreation of the
 * fragment.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.ui.R;

/**
 * Confirmation dialog that warns the user when trying to delete a label
 */
public class DeleteLabelsDialogFragment extends DialogFragment {

	public interface Callback {
		void labelsDeleted(long[] labelIds);
	}

	private static final String KEY_LABEL_IDS = "labelIds";

	/**
	 * The generic bound forces the caller to pass a fragment that also implements Callback, which
	 * is what makes the cast in onClick valid.
	 */
	public static <T extends Fragment & Callback> DeleteLabelsDialogFragment newInstance(T target, long[] labelIds) {
		DeleteLabelsDialogFragment frag = new DeleteLabelsDialogFragment();

		Bundle args = new Bundle();
		args.putLongArray(KEY_LABEL_IDS, labelIds);
		frag.setArguments(args);
		frag.setTargetFragment(target, 0);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final long[] labelIds = getArguments().getLongArray(KEY_LABEL_IDS);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_dialog_delete_label_title)
		.setMessage(R.string.alert_dialog_delete_label_message)
		.setPositiveButton(R.string.alert_dialog_delete_button,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The callback fires right after the delete is started, not after it completes, so
				// the target cannot assume the provider has already removed the labels.
				AppProviderApi.deleteLabelsAsync(getActivity(), labelIds);
				((Callback) getTargetFragment()).labelsDeleted(labelIds);
			}
		}
				)
				.setNegativeButton(R.string.alert_dialog_cancel_button, null);
		return builder.create();
	}

}
