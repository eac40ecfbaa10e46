/*
 * Shows the help layout in a dialog with a single close button, revealing an extra first-time
 * paragraph when created with firstShow true.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.telderen.app_organizer.ui.R;

public class HelpDialogFragment extends DialogFragment {
	
	private static final String KEY_FIRST_SHOW = "firstShow";

	private boolean mFirstShow;
	
	public static HelpDialogFragment newInstance(boolean firstShow) {
		HelpDialogFragment frag = new HelpDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_FIRST_SHOW, firstShow);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read from the arguments on every creation, so the choice made in newInstance still holds
		// after the fragment is recreated.
		mFirstShow = getArguments().getBoolean(KEY_FIRST_SHOW);

		final View helpView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_help, null);

		// Only the true case changes the view; otherwise the layout's own visibility for that text
		// is kept.
		if(mFirstShow) {
			helpView.findViewById(R.id.help_first_time_text).setVisibility(View.VISIBLE);
		}

		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.alert_dialog_help_title)
		.setView(helpView)
		.setNegativeButton(R.string.alert_dialog_close_button, null)
		.create();
	}
}
