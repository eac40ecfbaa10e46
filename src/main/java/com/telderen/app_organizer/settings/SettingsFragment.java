/*
 * Builds the settings screen from the preferences XML, then fills the grid-column summary and the
 * show-app-names checkbox from the default shared preferences. It also hooks up the click handling
 * and the reset confirmation. The four clickable keys lead to two color-picker dialogs, a sync
 * dialog and an open-source dialog. Each path that saves a value calls setResult(1) on the host
 * activity, and so does every shared-preference change seen while the fragment is resumed. The
 * change listener is registered in onResume and removed in onPause. The sync and open-source
 * dialogs cast the host to AppCompatActivity to reach its support fragment manager.
 */
package com.telderen.app_organizer.settings;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.telderen.app_organizer.ui.R;
import com.telderen.app_organizer.ui.dialog.LoadAppsDialogFragment;
import com.telderen.app_organizer.ui.dialog.OpenSourceDialogFragment;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setUp, because findPreference only finds keys that have already been
        // inflated, and setUp dereferences each result without a null check.
        addPreferencesFromResource(R.xml.preferences);
        setUp();
    }

    private void setUp() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ListPreference gridPref = (ListPreference) findPreference(getString(R.string.settings_key_grid_columns));
        // At start the summary shows the raw stored string, falling back to the default resource.
        // After a change, onSharedPreferenceChanged replaces it with the entry's display label.
        gridPref.setSummary(prefs.getString(gridPref.getKey(), getString(R.string.settings_default_grid_columns)));

        CheckBoxPreference showAppNamesPref = (CheckBoxPreference) findPreference(getString(R.string.settings_key_show_app_names));
        // An absent key reads as true, so names are shown until the user turns them off.
        showAppNamesPref.setChecked(prefs.getBoolean(showAppNamesPref.getKey(), true));

        // These keys are literals that must match the keys in the preferences XML; the same
        // strings are used again as storage keys below.
        findPreference("app_color_preference").setOnPreferenceClickListener(this);
        findPreference("background_color_preference").setOnPreferenceClickListener(this);
        findPreference("system_sync").setOnPreferenceClickListener(this);
        findPreference("open_source").setOnPreferenceClickListener(this);

        QuestionDialogPreference dialogPref = (QuestionDialogPreference) findPreference("reset_to_default_colors");
        dialogPref.setCallback(new QuestionDialogPreference.Callback() {
            @Override
            public void onPositiveButtonPressed() {
                // Writes the two colors straight from the color resources. If the change listener
                // is registered, these writes also reach onSharedPreferenceChanged, which sets the
                // same result again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("app_color_preference", getResources().getColor(R.color.app_color));
                editor.putInt("background_color_preference", getResources().getColor(R.color.app_background_color));
                editor.apply();

                // Result code 1 is the value this fragment uses, on every path, to report to the
                // calling activity that a setting changed.
                getActivity().setResult(1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so change events only arrive while the fragment
        // is in the resumed state.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String key = preference.getKey();

        if (key.equals("app_color_preference")) {
            // The picker opens on the stored color, or on the resource color when nothing is
            // stored yet.
            ColorPickerDialog d = new ColorPickerDialog(getActivity(), prefs.getInt("app_color_preference", getResources().getColor(R.color.app_color)));
            d.setTitle(R.string.app_color_picker_dialog_title);
            // With the alpha slider shown, the int saved on OK can hold a translucent color, not
            // only an opaque one.
            d.setAlphaSliderVisible(true);
            d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Reads the picker's color at the moment OK is pressed, so the value saved is
                    // the last one the user chose, not the starting one.
                    editor.putInt("app_color_preference", d.getColor());
                    editor.apply();

                    getActivity().setResult(1);
                }
            });
            // The cancel button does nothing, so the dialog closes and the stored color stays as
            // it was.
            d.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.alert_dialog_cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            d.show();
            // Returning true marks the click as handled for the two color entries.
            return true;
        }
        if (key.equals("background_color_preference")) {
            ColorPickerDialog d = new ColorPickerDialog(getActivity(), prefs.getInt("background_color_preference", getResources().getColor(R.color.app_background_color)));
            d.setTitle(R.string.background_color_picker_dialog_title);
            d.setAlphaSliderVisible(true);
            d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("background_color_preference", d.getColor());
                    editor.apply();

                    getActivity().setResult(1);
                }
            });
            d.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.alert_dialog_cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            d.show();
            return true;
        }
        if (key.equals("system_sync")) {
            LoadAppsDialogFragment dialog = LoadAppsDialogFragment.newInstance(true);
            // The cast throws ClassCastException if the host activity is not an AppCompatActivity;
            // no tag is given to the dialog.
            dialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), null);
        } else if (key.equals("open_source")) {
            OpenSourceDialogFragment dialog = OpenSourceDialogFragment.newInstance();
            dialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), null);
        }

        // The sync, open-source and any other keys return false, so the preference's default click
        // handling still runs after the dialog is shown.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Runs for any key that changes, before the key is looked up, so even keys that are not on
        // this screen mark the result.
        getActivity().setResult(1);

        // Gives null for a key with no preference on this screen; instanceof then fails, and
        // nothing else happens.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // Shows the display label of the selected entry instead of the stored value. Other
            // preference types keep their summaries.
            listPref.setSummary(listPref.getEntry());
        }
    }
}
