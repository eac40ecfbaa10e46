/*
 * Asks the user to confirm hiding a set of apps. On confirmation it starts the asynchronous hide
 * with the flag true, then reports the same ids to the target fragment. The ids are kept in the
 * arguments and the target is set in newInstance, so both outlive recreation of the fragment.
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
 * Confirmation dialog that warns the user when trying to hide apps
 */
public class HideAppsDialogFragment extends DialogFragment {

	public interface Callback {
		void appsHidden(long[] appId);
	}

	private static final String KEY_APP_IDS = "appIds";

	/**
	 * Requiring a Fragment that also implements Callback is what makes the cast to Callback in
	 * onClick valid.
	 */
	public static <T extends Fragment & Callback> HideAppsDialogFragment newInstance(T target, long[] appIds) {
		HideAppsDialogFragment frag = new HideAppsDialogFragment();

		Bundle args = new Bundle();
		args.putLongArray(KEY_APP_IDS, appIds);
		frag.setArguments(args);
		frag.setTargetFragment(target, 0);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final long[] appIds = getArguments().getLongArray(KEY_APP_IDS);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_dialog_hide_apps_title)
		.setMessage(R.string.alert_dialog_hide_apps_message)
		.setPositiveButton(R.string.alert_dialog_hide_button,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The target is told right after the hide is started, before the provider has
				// finished updating.
				AppProviderApi.hideAppsAsync(getActivity(), appIds, true);
				((Callback) getTargetFragment()).appsHidden(appIds);
			}
		}
				)
				.setNegativeButton(R.string.alert_dialog_cancel_button, null);
		return builder.create();
	}
}
