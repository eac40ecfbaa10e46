package com.telderen.app_organizer.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telderen.app_organizer.ui.dialog.LoadAppsDialogFragment;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment. Its sync dialog needs a LoadAppsCallback
 * host, which it calls only after a first load, never after a sync.
 */
public class SettingsActivity extends AppCompatActivity implements LoadAppsDialogFragment.LoadAppsCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onFirstLoadFinished() {
    }
}
