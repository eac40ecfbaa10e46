package com.telderen.app_organizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.collection.LongSparseArray;

import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfoColumns;
import com.telderen.app_organizer.provider.AppProviderConstants.LabelColumns;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: launcher apps in Robolectric's PackageManager, and waiting for
 * the app's background threads and loaders.
 */
public class TestApps {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs a package with the given launcher activities, each labelled with its simple name.
     */
    public static void install(String packageName, boolean system, long installTime, String... activities) {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);
        for (String activity : activities) {
            addLauncherActivity(packageName, activity);
        }
    }

    public static void addLauncherActivity(String packageName, String activity) {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = activity;
        info.nonLocalizedLabel = activity.substring(activity.lastIndexOf('.') + 1);
        pm.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(packageName, activity), filter);
    }

    /**
     * Idles the main looper, where loaders and AsyncTasks deliver, until done holds or five
     * seconds have passed; the caller asserts.
     */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs action, then waits for the plain threads that it started (AppProviderApi's Async calls).
     */
    public static void joinNewThreads(Runnable action) {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the label on the apps whose app_info column holds the given values.
     */
    public static void setLabel(String label, String appColumn, String... values) {
        long[] ids = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            ids[i] = id(AppInfoColumns.CONTENT_URI, appColumn, values[i]);
        }
        LongSparseArray<Boolean> update = new LongSparseArray<>();
        update.put(id(LabelColumns.CONTENT_URI, LabelColumns.LABEL_NAME, label), true);
        AppProviderApi.updateLabelsOnApps(context(), ids, update);
    }

    /**
     * The _id of the row whose column holds value.
     */
    public static long id(Uri uri, String column, String value) {
        return Long.parseLong(column(uri, "_id", column + " = ?", null, value).get(0));
    }

    /**
     * The given column of each row of a query, as strings.
     */
    public static List<String> column(Uri uri, String column, String selection, String sortOrder, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = context().getContentResolver().query(uri, null, selection, args, sortOrder)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }
}
