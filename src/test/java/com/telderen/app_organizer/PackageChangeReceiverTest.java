package com.telderen.app_organizer;

import static com.telderen.app_organizer.TestApps.column;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfoColumns;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfo_LabelColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/**
 * Package broadcasts sent to the app as the phone sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {

    private final Context context = TestApps.context();

    /**
     * Robolectric registers the manifest's receivers with their actions only; the phone matches
     * the data scheme that the manifest declares too, which package broadcasts carry.
     */
    @Before
    public void matchTheManifestDataScheme() {
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof PackageChangeReceiver) {
                wrapper.getIntentFilter().addDataScheme("package");
            }
        }
    }

    private void broadcast(String action, String packageName, boolean replacing) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        TestApps.joinNewThreads(() -> context.sendBroadcast(intent));
    }

    private List<String> activities() {
        return column(AppInfoColumns.CONTENT_URI, AppInfoColumns.APP_INFO_ACTIVITY_NAME, null, "activity_name");
    }

    private List<String> linkedApps() {
        return column(AppInfo_LabelColumns.CONTENT_URI, AppInfo_LabelColumns.APP_INFO_ID, null, "app_info_id");
    }

    private void labelApps(String... activities) {
        AppProviderApi.addLabel(context, "Work");
        TestApps.setLabel("Work", AppInfoColumns.APP_INFO_ACTIVITY_NAME, activities);
    }

    private long id(String activity) {
        return TestApps.id(AppInfoColumns.CONTENT_URI, AppInfoColumns.APP_INFO_ACTIVITY_NAME, activity);
    }

    @Test
    public void installAddsTheLauncherActivitiesOfAPackageThatHasThem() {
        TestApps.install("com.alpha", false, 100, "com.alpha.Main", "com.alpha.Second");
        TestApps.install("com.plain", false, 100);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.alpha", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.plain", false);

        assertEquals(List.of("com.alpha.Main", "com.alpha.Second"), activities());
    }

    @Test
    public void replaceKeepsTheHiddenFlagAndFollowsTheActivities() {
        TestApps.install("com.alpha", false, 100, "com.alpha.Main", "com.alpha.Old");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.alpha", false);
        labelApps("com.alpha.Main", "com.alpha.Old");
        AppProviderApi.hideApps(context, new long[]{id("com.alpha.Main")}, true);

        shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.alpha", "com.alpha.Old"));
        TestApps.addLauncherActivity("com.alpha", "com.alpha.New");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.alpha", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.alpha", true);
        assertEquals(List.of("com.alpha.Main", "com.alpha.Old"), activities());
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.alpha", true);

        assertEquals(List.of("com.alpha.Main", "com.alpha.New"), activities());
        assertEquals(List.of("1"), column(AppInfoColumns.CONTENT_URI, AppInfoColumns.APP_INFO_IS_HIDDEN,
                "activity_name = ?", null, "com.alpha.Main"));
        assertEquals(List.of(String.valueOf(id("com.alpha.Main"))), linkedApps());
    }

    @Test
    public void removeDropsThePackageWithItsLinks() {
        TestApps.install("com.alpha", false, 100, "com.alpha.Main");
        TestApps.install("com.beta", false, 100, "com.beta.Main");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.alpha", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.beta", false);
        labelApps("com.alpha.Main", "com.beta.Main");

        shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.alpha", "com.alpha.Main"));
        shadowOf(context.getPackageManager()).removePackage("com.alpha");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.alpha", false);

        assertEquals(List.of("com.beta.Main"), activities());
        assertEquals(List.of(String.valueOf(id("com.beta.Main"))), linkedApps());
    }
}
