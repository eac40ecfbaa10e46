/*
 * Keeps the provider's app_info, label and app-label link tables in step with the installed
 * launcher activities and with the user's edits. Package events arrive through appInstalled,
 * appReplaced and appUninstalled. Full rescans go through saveAppList, which wipes and inserts, or
 * systemSyncAppList, which upserts and then prunes. Rows are matched on package name plus activity
 * name, and each row's _id is copied into AppInfo.mDbId for later id-based updates. Label and
 * ordering edits are sent as ContentProviderOperation batches, and many writers have an Async twin
 * that runs the same work on a fresh thread, with no result and no ordering against other calls.
 */
package com.telderen.app_organizer.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import androidx.collection.LongSparseArray;

import com.telderen.app_organizer.provider.AppProviderConstants.AppInfoColumns;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfo_LabelColumns;
import com.telderen.app_organizer.provider.AppProviderConstants.LabelColumns;
import com.telderen.app_organizer.ui.AppListAdapter;
import com.telderen.app_organizer.ui.dialog.LoadAppsDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; the three synchronized methods share the class lock, so appReplaced,
 * appInstalled and removeAppInfo never overlap, and removeAppInfo can be called from inside
 * appReplaced because that lock is reentrant.
 */
public class AppProviderApi {

    /**
     * Builds the column set written for one app_info row; _id and own_order are not included, so
     * an update through this map leaves a row's own order unchanged. The icon column always
     * receives a new one-byte array rather than image data.
     */
    private static ContentValues getAppInfoValues(AppListAdapter.AppInfo appInfo) {

        ContentValues values = new ContentValues();
        values.put(AppInfoColumns.APP_INFO_PACKAGE_NAME, appInfo.mPackageName);
        values.put(AppInfoColumns.APP_INFO_ACTIVITY_NAME, appInfo.mActivityName);
        values.put(AppInfoColumns.APP_INFO_APP_NAME, appInfo.mAppName);
        values.put(AppInfoColumns.APP_INFO_INSTALL_DATE, appInfo.mInstallDate);
        values.put(AppInfoColumns.APP_INFO_IS_HIDDEN, appInfo.mIsHidden);
        values.put(AppInfoColumns.APP_INFO_IS_SYSTEM_APP, appInfo.mIsSystemApp);
        byte[] icon = new byte[1];
        values.put(AppInfoColumns.APP_INFO_ICON, icon);

        return values;
    }

    /**
     * Overwrites every column from getAppInfoValues on the single row addressed by mDbId, so the
     * caller must set mDbId first, and set mIsHidden from the stored row if the stored hidden flag
     * is to survive.
     */
    public static void updateAppInfo(Context context, AppListAdapter.AppInfo app) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(AppInfoColumns.CONTENT_URI, app.mDbId);

        ContentValues values = getAppInfoValues(app);
        resolver.update(uri, values, null, null);
    }

    /**
     * Re-reads a package's launcher activities after it changes, upserts one row per activity,
     * then deletes that package's rows whose activity no longer resolves. It notifies observers of
     * the app_info URI and returns true only when at least one activity resolved; with none, every
     * row of the package is removed and false is returned.
     */
    public synchronized static boolean appReplaced(Context context, String packageName) {

        ContentResolver resolver = context.getContentResolver();

        // ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package, resolves only the
        // activities the package exposes to a home screen.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.setPackage(packageName);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<AppListAdapter.AppInfo> resolvedApps = new ArrayList<>();
        List<ResolveInfo> replacedAppInfos = pm.queryIntentActivities(mainIntent, 0);
        for (int i = 0, count = replacedAppInfos.size(); i < count; i++) {
            ResolveInfo resolveInfo = replacedAppInfos.get(i);
            AppListAdapter.AppInfo appInfo = new AppListAdapter.AppInfo();
            appInfo.mAppName = resolveInfo.loadLabel(pm).toString();
            appInfo.mPackageName = resolveInfo.activityInfo.packageName;
            appInfo.mActivityName = resolveInfo.activityInfo.name;
            appInfo.mIsSystemApp = ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            // firstInstallTime exists only from Gingerbread on; on older systems, or if the
            // package can no longer be found, mInstallDate keeps whatever the AppInfo constructor
            // set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                    appInfo.mInstallDate = packageInfo.firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Collected for the stale-row check below, which compares stored rows against every
            // activity resolved here.
            resolvedApps.add(appInfo);

            String selection = AppInfoColumns.APP_INFO_PACKAGE_NAME + "=?" +
                    " AND " + AppInfoColumns.APP_INFO_ACTIVITY_NAME + "=?";
            String[] selectionArgs = {String.valueOf(appInfo.mPackageName), String.valueOf(appInfo.mActivityName)};
            Cursor cursor = resolver.query(AppInfoColumns.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // No stored row means a new activity: it is inserted, and the new row id is
                    // read from the last segment of the returned URI, so a result ending in
                    // /app_info/42 gives mDbId 42.
                    Uri uri = resolver.insert(AppInfoColumns.CONTENT_URI, getAppInfoValues(appInfo));
                    if (uri != null) {
                        appInfo.mDbId = Integer.parseInt(uri.getLastPathSegment());
                    }
                } else {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // In a full row, column 0 is _id and column 6 is is_hidden. Copying the
                        // stored hidden flag into appInfo keeps updateAppInfo from resetting the
                        // user's choice. If several rows match, each is updated and mDbId ends on
                        // the last.
                        appInfo.mDbId = cursor.getInt(0);
                        appInfo.mIsHidden = cursor.getInt(6);
                        updateAppInfo(context, appInfo);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        // Remove stale apps
        String selection = AppInfoColumns.APP_INFO_PACKAGE_NAME + "=?";
        String[] selectionArgs = {String.valueOf(packageName)};
        // Each stored row of the package is compared against resolvedApps on activity and package
        // name, ignoring case; rows with no match go through removeAppInfo, which also drops their
        // label links.
        Cursor cursor = resolver.query(AppInfoColumns.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            boolean found;
            while (!cursor.isAfterLast()) {
                AppListAdapter.AppInfo appInfo = createAppInfo(cursor);
                found = false;
                for (AppListAdapter.AppInfo resAppInfo : resolvedApps) {
                    if (appInfo.mActivityName.equalsIgnoreCase(resAppInfo.mActivityName) && appInfo.mPackageName.equalsIgnoreCase(resAppInfo.mPackageName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    removeAppInfo(context, appInfo.mPackageName, appInfo.mActivityName);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (resolvedApps.size() > 0) {
            resolver.notifyChange(AppInfoColumns.CONTENT_URI, null);

            return true;
        }
        return false;
    }

    /**
     * Inserts one row per launcher activity of a newly installed package without looking for
     * existing rows, then notifies observers and returns true when at least one activity resolved.
     */
    public synchronized static boolean appInstalled(Context context, String packageName) {

        ContentResolver resolver = context.getContentResolver();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.setPackage(packageName);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> newAppInfos = pm.queryIntentActivities(mainIntent, 0);
        for (int i = 0, count = newAppInfos.size(); i < count; i++) {
            ResolveInfo resolveInfo = newAppInfos.get(i);
            AppListAdapter.AppInfo appInfo = new AppListAdapter.AppInfo();
            appInfo.mAppName = resolveInfo.loadLabel(pm).toString();
            appInfo.mPackageName = resolveInfo.activityInfo.packageName;
            appInfo.mActivityName = resolveInfo.activityInfo.name;
            appInfo.mIsSystemApp = ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                    appInfo.mInstallDate = packageInfo.firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            ContentValues values = getAppInfoValues(appInfo);
            // Own order 0 places the new app ahead of every app numbered by updateOwnOrder, which
            // starts at 1, when sorting by own order ascending.
            values.put(AppInfoColumns.APP_INFO_OWN_ORDER, 0);
            resolver.insert(AppInfoColumns.CONTENT_URI, values);
        }

        if (newAppInfos.size() > 0) {
            resolver.notifyChange(AppInfoColumns.CONTENT_URI, null);

            return true;
        }
        return false;
    }

    /**
     * Runs appUninstalled on a new thread and returns at once; there is no callback and no
     * ordering against other writes.
     */
    public static void appUninstalledAsync(final Context context, final String packageName) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                AppProviderApi.appUninstalled(context, packageName);
            }
        });
        thread.start();
    }

    /**
     * Deletes every app_info row carrying the package name in one delete call, whatever the
     * activity; it issues no delete against the app-label link table.
     */
    public static void appUninstalled(Context context, String packageName) {

        String selection = AppInfoColumns.APP_INFO_PACKAGE_NAME + "=?";
        String[] selectionArgs = {String.valueOf(packageName)};
        context.getContentResolver().delete(AppInfoColumns.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Removes the app rows for one package and activity together with their label links, and
     * returns true if at least one app row was deleted.
     */
    public static synchronized boolean removeAppInfo(Context context, String packageName, String activityName) {

        ContentResolver resolver = context.getContentResolver();
        String selection = AppInfoColumns.APP_INFO_PACKAGE_NAME + "=?" +
                " AND " + AppInfoColumns.APP_INFO_ACTIVITY_NAME + "=?";
        String[] selectionArgs = {String.valueOf(packageName), String.valueOf(activityName)};
        // The matching ids are read before anything is deleted, because once the app rows are gone
        // nothing is left to tell which link rows referred to them.
        Cursor cursor = resolver.query(AppInfoColumns.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int appInfoId;
            while (!cursor.isAfterLast()) {
                appInfoId = cursor.getInt(0);
                // Column 0 of a full app_info row is _id; each matching id gets its own delete
                // call on the link table.
                resolver.delete(AppInfo_LabelColumns.CONTENT_URI, AppInfo_LabelColumns.APP_INFO_ID + "=" + appInfoId, null);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // The same package-and-activity selection now removes the app rows themselves; deleteCount
        // counts only these, not the link rows.
        int deleteCount = resolver.delete(AppInfoColumns.CONTENT_URI, selection, selectionArgs);

        return deleteCount > 0;
    }

    /******************************
     * Label
     *****************************/
    public static void addLabelsAsync(final Context context, final String[] labels) {

        // A single thread adds the labels in array order; since addLabel puts each new label at
        // order 0 and pushes the rest down, the last label in the array ends up first.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                for (String label : labels) {
                    addLabel(context, label);
                }
            }
        });
        thread.start();
    }

    public static void addLabelAsync(final Context context, final String label) {

        // Each call starts its own thread, so labels added through separate calls have no defined
        // order relative to one another.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                addLabel(context, label);
            }
        });
        thread.start();
    }

    /**
     * Puts the new label at order 0 and moves every existing label one place down, all in one
     * batch; for example, labels at orders 0, 1 and 2 become 1, 2 and 3, and the new label takes
     * 0.
     */
    public static void addLabel(Context context, String label) {
        final ContentResolver resolver = context.getContentResolver();

        final ArrayList<ContentProviderOperation> updateOperations = new ArrayList<>();

        ContentValues values = new ContentValues();
        values.put(LabelColumns.LABEL_NAME, label);
        values.put(LabelColumns.LABEL_ORDER, 0);
        updateOperations.add(ContentProviderOperation.newInsert(LabelColumns.CONTENT_URI).withValues(values).build());

        // Get existing labels in order to set new order
        Cursor cursor = resolver.query(LabelColumns.CONTENT_URI, null, null, null, LabelColumns.LABEL_ORDER);
        // The query runs before applyBatch, so the cursor holds only the older labels and the new
        // label is not shifted with them.
        if (cursor != null) {
            try {
                // Moving to position -1 rewinds before the first row, so the first moveToNext
                // lands on row 0 and the loop visits every row.
                cursor.moveToPosition(-1);
                int id;
                while (cursor.moveToNext()) {
                    // Column 0 is the label's _id; its order is read by column name and raised by
                    // one.
                    id = cursor.getInt(0);
                    updateOperations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(LabelColumns.CONTENT_URI, id))
                            .withValue(LabelColumns.LABEL_ORDER, cursor.getInt(cursor.getColumnIndex(LabelColumns.LABEL_ORDER)) + 1)
                            .build());
                }
            } finally {
                cursor.close();
            }
        }

        // Failures are only printed, so the caller gets no signal when the insert or the shifts
        // were not applied.
        try {
            resolver.applyBatch(AppProvider.AUTHORITY, updateOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public static void updateLabelNameAsync(final Context context, final long labelId, final String newLabelName) {
        // Runs updateLabelName off the calling thread; the caller learns nothing about the
        // outcome.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                updateLabelName(context, labelId, newLabelName);
            }
        });
        thread.start();
    }

    /**
     * Renames one label by id; only label_name is written, so its order and its app links stay as
     * they are.
     */
    public static void updateLabelName(Context context, long labelId, String newLabelName) {
        final ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(LabelColumns.LABEL_NAME, newLabelName);
        resolver.update(ContentUris.withAppendedId(LabelColumns.CONTENT_URI, labelId), values, null, null);
    }

    public static void deleteLabelsAsync(final Context context, final long[] labelIds) {
        // Runs deleteLabels off the calling thread, so the rows may still exist for a while after
        // this returns.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                deleteLabels(context, labelIds);
            }
        });
        thread.start();
    }

    /**
     * Deletes the given label ids in one statement: ids {4, 9} give "_id=? OR _id=?" with args
     * {"4", "9"}.
     */
    public static void deleteLabels(Context context, long[] labelIds) {
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(LabelColumns._ID + "=?");
            selectionArgs[i] = String.valueOf(labelIds[i]);
        }

        ContentResolver resolver = context.getContentResolver();
        resolver.delete(LabelColumns.CONTENT_URI, selection.toString(), selectionArgs);
    }

    /******************************
     * App
     *****************************/

    public static int getAppsInDB(Context context) {
        // Counts the app_info rows by opening an unfiltered cursor; a null cursor counts as 0.
        ContentResolver resolver = context.getContentResolver();
        int result = 0;
        Cursor cursor = resolver.query(AppInfoColumns.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Brings the table in line with a full list of current launcher activities: each entry is
     * upserted as in appReplaced, then every stored row not in the list is removed. Progress rises
     * by one per list entry and then by one per stored row scanned, so a full run reports the list
     * size plus the row count left after the upsert phase.
     */
    public static void systemSyncAppList(Context context, ArrayList<AppListAdapter.AppInfo> appInfos, LoadAppsDialogFragment.ProgressCallback progressListener) {
        ContentResolver resolver = context.getContentResolver();
        int count = appInfos.size();
        for (int i = 0; i < count; i++) {
            AppListAdapter.AppInfo appInfo = appInfos.get(i);
            String selection = AppInfoColumns.APP_INFO_PACKAGE_NAME + "=?" +
                    " AND " + AppInfoColumns.APP_INFO_ACTIVITY_NAME + "=?";
            String[] selectionArgs = {String.valueOf(appInfo.mPackageName), String.valueOf(appInfo.mActivityName)};
            Cursor cursor = resolver.query(AppInfoColumns.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    Uri uri = resolver.insert(AppInfoColumns.CONTENT_URI, getAppInfoValues(appInfo));
                    if (uri != null) {
                        // The new row id comes from the last segment of the insert URI and is
                        // written back into the caller's AppInfo.
                        appInfo.mDbId = Integer.parseInt(uri.getLastPathSegment());
                    }
                } else {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        appInfo.mDbId = cursor.getInt(0);
                        // Copying the stored hidden flag keeps the user's choice when
                        // updateAppInfo rewrites the row, as in appReplaced.
                        appInfo.mIsHidden = cursor.getInt(6);
                        updateAppInfo(context, appInfo);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            if (progressListener != null) {
                progressListener.onProgressIncrease(1);
            }
        }

        // Remove stale apps
        Cursor cursor = resolver.query(AppInfoColumns.CONTENT_URI, null, null, null, null);
        // This cursor is unfiltered, so rows of every package are compared, each against the whole
        // list, ignoring case.
        if (cursor != null) {
            cursor.moveToFirst();
            boolean found;
            while (!cursor.isAfterLast()) {
                AppListAdapter.AppInfo appInfo = createAppInfo(cursor);
                found = false;
                for (AppListAdapter.AppInfo resAppInfo : appInfos) {
                    if (appInfo.mActivityName.equalsIgnoreCase(resAppInfo.mActivityName) && appInfo.mPackageName.equalsIgnoreCase(resAppInfo.mPackageName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    removeAppInfo(context, appInfo.mPackageName, appInfo.mActivityName);
                }
                cursor.moveToNext();
                if (progressListener != null) {
                    progressListener.onProgressIncrease(1);
                }
            }
            cursor.close();
        }
    }

    // Saves the apps to the empty database. Therefor it does not check for existing apps.
    public static void saveAppList(Context context, ArrayList<AppListAdapter.AppInfo> appInfos, LoadAppsDialogFragment.ProgressCallback progressListener) {
        // Both app_info and the link table are cleared first, so every label assignment is dropped
        // while the label table itself is left untouched; each app then gets a fresh mDbId from
        // its insert URI.
        ContentResolver resolver = context.getContentResolver();

        // Delete old apps
        resolver.delete(AppInfoColumns.CONTENT_URI, null, null);
        resolver.delete(AppInfo_LabelColumns.CONTENT_URI, null, null);

        int count = appInfos.size();
        for (int i = 0; i < count; i++) {
            AppListAdapter.AppInfo appInfo = appInfos.get(i);
            Uri uri = resolver.insert(AppInfoColumns.CONTENT_URI, getAppInfoValues(appInfo));
            if (uri != null) {
                appInfo.mDbId = Integer.parseInt(uri.getLastPathSegment());
            }
            if (progressListener != null) {
                progressListener.onProgressIncrease(1);
            }
        }
    }

    /**
     * Maps a full app_info row by position: 0 _id, 1 package, 2 activity, 3 app name, 5 install
     * date, 6 is_hidden and 7 is_system_app, while column 4 is not read. The system flag is true
     * only when the stored text equals "1".
     */
    private static AppListAdapter.AppInfo createAppInfo(Cursor cursor) {
        AppListAdapter.AppInfo appInfo = new AppListAdapter.AppInfo();
        appInfo.mDbId = cursor.getInt(0);
        appInfo.mPackageName = cursor.getString(1);
        appInfo.mActivityName = cursor.getString(2);
        appInfo.mAppName = cursor.getString(3);
        appInfo.mInstallDate = cursor.getLong(5);
        appInfo.mIsHidden = cursor.getInt(6);
        appInfo.mIsSystemApp = cursor.getString(7).equals("1");

        return appInfo;
    }

    /**
     * Asks the provider's for_app_infos URI for label_id and COUNT(*) over link rows whose app id
     * is any of the given ids, and returns the rows as a map from label id to count. For ids {3,
     * 5} the selection is "app_info_id=? OR app_info_id=?" with args {"3", "5"}; how rows are
     * grouped is decided by the provider for that URI.
     */
    public static LongSparseArray<Integer> getSetLabelsForApp(Context context, long[] selectedApps) {

        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[selectedApps.length];
        for (int i = 0; i < selectedApps.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(AppInfo_LabelColumns.APP_INFO_ID + "=?");
            selectionArgs[i] = String.valueOf(selectedApps[i]);
        }

        final String[] columns = {AppInfo_LabelColumns.LABEL_ID, "COUNT(*)"};

        Cursor cursor = context.getContentResolver().query(AppInfo_LabelColumns.buildLabelIdsForAppIdsUri(),
                columns,
                selection.toString(),
                selectionArgs,
                null);

        // Labels without a returned row are absent from the map, and a null cursor yields an empty
        // map.
        final LongSparseArray<Integer> ret = new LongSparseArray<>();

        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                long labelId;
                int labelsCount;

                while (cursor.moveToNext()) {
                    labelId = cursor.getLong(0);
                    labelsCount = cursor.getInt(1);
                    ret.put(labelId, labelsCount);
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    public static void updateLabelsOnAppsAsync(final Context context, final long[] appIds, final LongSparseArray<Boolean> updatedLabels) {
        // Runs updateLabelsOnApps on a new thread; the caller must not change appIds or
        // updatedLabels afterwards, since both are read later on that thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                updateLabelsOnApps(context, appIds, updatedLabels);
            }
        });
        thread.start();
    }

    /**
     * For every label in updatedLabels and every app id, adds one operation: an insert of the link
     * when the value is true, or a delete of exactly that label-and-app link when it is false. Two
     * labels and three apps give six operations in one batch.
     */
    public static void updateLabelsOnApps(Context context, long[] appIds, LongSparseArray<Boolean> updatedLabels) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ContentProviderOperation operation;
        for (int i = 0; i < updatedLabels.size(); i++) {
            long labelId = updatedLabels.keyAt(i);
            boolean assignLabel = updatedLabels.valueAt(i);

            for (long appId : appIds) {
                if (assignLabel) {
                    ContentValues values = new ContentValues();
                    values.put(AppInfo_LabelColumns.APP_INFO_ID, appId);
                    values.put(AppInfo_LabelColumns.LABEL_ID, labelId);
                    operation = ContentProviderOperation.newInsert(AppInfo_LabelColumns.CONTENT_URI)
                            .withValues(values)
                            .build();
                } else {
                    operation = ContentProviderOperation.newDelete(AppInfo_LabelColumns.CONTENT_URI)
                            .withSelection(AppInfo_LabelColumns.LABEL_ID + "=?" +
                                            " AND " + AppInfo_LabelColumns.APP_INFO_ID + "=?",
                                    new String[]{String.valueOf(labelId), String.valueOf(appId)})
                            .build();
                }

                operations.add(operation);
            }
        }

        // Errors from the batch are printed and swallowed, like the other batch writers here.
        try {
            context.getContentResolver().applyBatch(AppProvider.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public static void updateLabelsOrderAsync(final Context context, final long[] labelIds) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                updateLabelsOrder(context, labelIds);
            }
        });
        thread.start();
    }

    /**
     * Sets each label's order to its index in the array, so ids {7, 3} give label 7 order 0 and
     * label 3 order 1; labels not in the array keep their order.
     */
    public static void updateLabelsOrder(Context context, long[] labelIds) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (int i = 0; i < labelIds.length; i++) {
            operations.add(
                    ContentProviderOperation.newUpdate(ContentUris.withAppendedId(LabelColumns.CONTENT_URI, labelIds[i]))
                            .withValue(LabelColumns.LABEL_ORDER, i)
                            .build()
            );
        }

        try {
            context.getContentResolver().applyBatch(AppProvider.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public static void updateOwnOrderAsync(final Context context, final List<AppListAdapter.AppInfo> appList) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                updateOwnOrder(context, appList);
            }
        });
        thread.start();
    }

    /**
     * Numbers the apps by list position starting at 1, so the first app gets own order 1; rows are
     * addressed by mDbId, so every entry must already hold its stored id.
     */
    public static void updateOwnOrder(Context context, List<AppListAdapter.AppInfo> appList) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        int appCount = appList.size();
        for (int i = 0; i < appCount; i++) {
            operations.add(
                    ContentProviderOperation.newUpdate(ContentUris.withAppendedId(AppInfoColumns.CONTENT_URI, appList.get(i).mDbId))
                            .withValue(AppInfoColumns.APP_INFO_OWN_ORDER, i + 1)
                            .build()
            );
        }

        try {
            context.getContentResolver().applyBatch(AppProvider.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs updateHiddenApps on a new thread; the two lists are read there, after this returns.
     */
    public static void updateHiddenAppsAsync(final Context context, final ArrayList<Long> selectedHiddenIds, final ArrayList<Long> selectedShowIds) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                updateHiddenApps(context, selectedHiddenIds, selectedShowIds);
            }
        });
        thread.start();
    }

    /**
     * Unboxes both id lists into arrays, hides the first set and then shows the second; an id
     * present in both lists ends up visible because the show runs last.
     */
    public static void updateHiddenApps(Context context, ArrayList<Long> selectedHiddenIds, ArrayList<Long> selectedShowIds) {
        long[] selectedHiddenApps = new long[selectedHiddenIds.size()];
        int i = 0;
        for (long id : selectedHiddenIds) {
            selectedHiddenApps[i] = id;
            i++;
        }

        long[] selectedShowApps = new long[selectedShowIds.size()];
        i = 0;
        for (long id : selectedShowIds) {
            selectedShowApps[i] = id;
            i++;
        }

        hideApps(context, selectedHiddenApps, true);
        hideApps(context, selectedShowApps, false);
    }

    public static void hideAppsAsync(final Context context, final long[] appIds, final boolean isHidden) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                hideApps(context, appIds, isHidden);
            }
        });
        thread.start();
    }

    /**
     * Sets is_hidden to 1 or 0 on every row whose _id is in appIds, using a single update call
     * with one bound argument per id.
     */
    public static void hideApps(Context context, long[] appIds, boolean isHidden) {
        // Returning here keeps an update with an empty selection from being sent.
        if (appIds.length == 0) {
            return;
        }
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[appIds.length];
        for (int i = 0; i < appIds.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(AppInfoColumns._ID + "=?");
            selectionArgs[i] = String.valueOf(appIds[i]);
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(AppInfoColumns.APP_INFO_IS_HIDDEN, isHidden ? 1 : 0);
        resolver.update(AppInfoColumns.CONTENT_URI, values, selection.toString(), selectionArgs);
    }

}
