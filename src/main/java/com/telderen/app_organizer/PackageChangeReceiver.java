package com.telderen.app_organizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telderen.app_organizer.provider.AppProviderApi;

/**
 * Keeps the stored apps in step with the phone's package broadcasts. An update sends REMOVED and
 * ADDED with EXTRA_REPLACING, then REPLACED; only REPLACED acts on it.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final String packageName = intent.getData().getSchemeSpecificPart();
        final String action = intent.getAction();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppProviderApi.appReplaced(appContext, packageName);
                }
            }).start();
        } else if (!replacing && Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppProviderApi.appInstalled(appContext, packageName);
                }
            }).start();
        } else if (!replacing && Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            AppProviderApi.appUninstalledAsync(appContext, packageName);
        }
    }
}
