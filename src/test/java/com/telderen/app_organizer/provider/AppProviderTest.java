package com.telderen.app_organizer.provider;

import static com.telderen.app_organizer.TestApps.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.LongSparseArray;

import com.telderen.app_organizer.TestApps;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfoColumns;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfo_LabelColumns;
import com.telderen.app_organizer.provider.AppProviderConstants.LabelColumns;
import com.telderen.app_organizer.ui.AppListAdapter.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The provider as Robolectric installs it from the manifest, through AppProviderApi.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProviderTest {

    private final Context context = TestApps.context();

    private final ArrayList<AppInfo> apps = new ArrayList<>(List.of(
            appInfo("a.pkg", "Alpha"), appInfo("b.pkg", "Beta"), appInfo("c.pkg", "Gamma")));

    private static AppInfo appInfo(String packageName, String name) {
        AppInfo app = new AppInfo();
        app.mPackageName = packageName;
        app.mActivityName = packageName + "." + name;
        app.mAppName = name;
        return app;
    }

    private void saveApps() {
        AppProviderApi.saveAppList(context, apps, null);
    }

    private long[] ids(int... positions) {
        long[] ids = new long[positions.length];
        for (int i = 0; i < positions.length; i++) {
            ids[i] = apps.get(positions[i]).mDbId;
        }
        return ids;
    }

    private long labelId(String name) {
        return TestApps.id(LabelColumns.CONTENT_URI, LabelColumns.LABEL_NAME, name);
    }

    private void setLabel(String label, boolean set, int... positions) {
        LongSparseArray<Boolean> update = new LongSparseArray<>();
        update.put(labelId(label), set);
        AppProviderApi.updateLabelsOnApps(context, ids(positions), update);
    }

    private List<String> appsFor(String label) {
        return column(AppInfoColumns.buildAppInfoForLabelUri(label), AppInfoColumns.APP_INFO_APP_NAME, null,
                AppProviderConstants.SORT_ORDER_APP_NAME_ASC);
    }

    private int links() {
        return column(AppInfo_LabelColumns.CONTENT_URI, AppInfo_LabelColumns._ID, null, null).size();
    }

    @Test
    public void forLabelShowsAllALabelOrTheUnlabeledAppsWithoutHiddenOnes() {
        saveApps();
        assertEquals(List.of("Alpha", "Beta", "Gamma"), appsFor("Unlabeled"));

        AppProviderApi.addLabel(context, "Work");
        setLabel("Work", true, 0, 1);
        AppProviderApi.hideApps(context, ids(0), true);

        assertEquals(List.of("Beta", "Gamma"), appsFor("All"));
        assertEquals(List.of("Beta"), appsFor("Work"));
        assertEquals(List.of("Gamma"), appsFor("unlabeled"));
    }

    @Test
    public void unlabeledStaysReadableWithMoreLinksThanSqliteTakesArguments() {
        saveApps();
        AppProviderApi.addLabel(context, "Work");
        setLabel("Work", true, 0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("app_organizer.db").getPath(), null, 0);
        db.beginTransaction();
        for (int label = 2; label < 40000; label++) {
            db.execSQL("INSERT INTO app_info__label (app_info_id, label_id) VALUES (?, ?)", new Object[]{apps.get(1).mDbId, label});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        assertEquals(List.of("Gamma"), appsFor("Unlabeled"));
    }

    @Test
    public void newLabelComesFirstAndNamesStayUnique() {
        AppProviderApi.addLabel(context, "Work");
        AppProviderApi.addLabel(context, "Games");
        AppProviderApi.addLabel(context, "Work");
        assertEquals(List.of("Games", "Work"), column(LabelColumns.CONTENT_URI, LabelColumns.LABEL_NAME, null, "label_order"));
        assertEquals(List.of("0", "1"), column(LabelColumns.CONTENT_URI, LabelColumns.LABEL_ORDER, null, "label_order"));

        AppProviderApi.updateLabelName(context, labelId("Games"), "Work");
        AppProviderApi.updateLabelName(context, labelId("Work"), "Jobs");
        assertEquals(List.of("Games", "Jobs"), column(LabelColumns.CONTENT_URI, LabelColumns.LABEL_NAME, null, "label_order"));
    }

    @Test
    public void deletingLabelsOrAppsRemovesTheirLinks() {
        saveApps();
        AppProviderApi.addLabel(context, "Work");
        AppProviderApi.addLabel(context, "Games");
        setLabel("Work", true, 0, 1, 2);
        setLabel("Games", true, 0);

        AppProviderApi.deleteLabels(context, new long[]{labelId("Work")});
        assertEquals(1, links());

        AppProviderApi.appUninstalled(context, "a.pkg");
        assertEquals(0, links());
        assertEquals(2, AppProviderApi.getAppsInDB(context));
    }

    @Test
    public void labelsAreCountedPerLabelAndSetOrRemovedOnApps() {
        saveApps();
        AppProviderApi.addLabel(context, "Work");
        AppProviderApi.addLabel(context, "Games");
        setLabel("Work", true, 0, 1);
        setLabel("Games", true, 1);

        LongSparseArray<Integer> counts = AppProviderApi.getSetLabelsForApp(context, ids(0, 1));
        assertEquals(2, counts.size());
        assertEquals(2, (int) counts.get(labelId("Work")));
        assertEquals(1, (int) counts.get(labelId("Games")));

        LongSparseArray<Boolean> update = new LongSparseArray<>();
        update.put(labelId("Work"), false);
        update.put(labelId("Games"), true);
        AppProviderApi.updateLabelsOnApps(context, ids(0, 1), update);

        counts = AppProviderApi.getSetLabelsForApp(context, ids(0, 1));
        assertNull(counts.get(labelId("Work")));
        assertEquals(2, (int) counts.get(labelId("Games")));
    }

    @Test
    public void systemSyncKeepsHiddenFlagsAndDropsAppsNoLongerInstalled() {
        saveApps();
        AppProviderApi.addLabel(context, "Work");
        setLabel("Work", true, 2);
        AppProviderApi.hideApps(context, ids(1), true);

        ArrayList<AppInfo> installed = new ArrayList<>(List.of(appInfo("b.pkg", "Beta"), appInfo("d.pkg", "Delta")));
        installed.get(0).mAppName = "Beta 2";
        AppProviderApi.systemSyncAppList(context, installed, null);

        assertEquals(List.of("Beta 2", "Delta"), column(AppInfoColumns.CONTENT_URI, AppInfoColumns.APP_INFO_APP_NAME, null, "app_name"));
        assertEquals(List.of("Delta"), appsFor("All"));
        assertEquals(0, links());
    }

    @Test
    public void saveAppListReplacesTheStoredApps() {
        saveApps();
        AppProviderApi.addLabel(context, "Work");
        setLabel("Work", true, 0);

        ArrayList<AppInfo> fresh = new ArrayList<>(List.of(appInfo("d.pkg", "Delta")));
        AppProviderApi.saveAppList(context, fresh, null);

        assertEquals(List.of(String.valueOf(fresh.get(0).mDbId)), column(AppInfoColumns.CONTENT_URI, AppInfoColumns._ID, null, null));
        assertEquals(0, links());
    }

    /**
     * Writes a database as an older version of the app left it: version 1 has no label order,
     * indexes or triggers; neither has own order.
     */
    private void createDatabase(int version) {
        File file = context.getDatabasePath("app_organizer.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE app_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name VARCHAR(255) NOT NULL, activity_name VARCHAR(255) NOT NULL, app_name VARCHAR(255) NOT NULL, app_icon BLOB NOT NULL, install_date LONG, is_hidden INTEGER, is_system_app BOOLEAN)");
        db.execSQL("CREATE TABLE app_info__label (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_info_id INTEGER, label_id INTEGER)");
        db.execSQL("INSERT INTO app_info (package_name, activity_name, app_name, app_icon, is_hidden, is_system_app) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"a.pkg", "a.pkg.Alpha", "Alpha", new byte[1], 0, 0});
        db.execSQL("INSERT INTO app_info__label (app_info_id, label_id) VALUES (?, ?)", new Object[]{1, 1});
        if (version == 1) {
            db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY AUTOINCREMENT, label_name VARCHAR(255) NOT NULL)");
            db.execSQL("INSERT INTO label (label_name) VALUES (?)", new Object[]{"Work"});
        } else {
            db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY AUTOINCREMENT, label_name VARCHAR(255) NOT NULL, label_order INTEGER NOT NULL)");
            db.execSQL("CREATE UNIQUE INDEX unique_index_label ON label(label_name)");
            db.execSQL("CREATE UNIQUE INDEX unique_index_app_info__label ON app_info__label(app_info_id, label_id)");
            db.execSQL("CREATE TRIGGER label_delete BEFORE DELETE ON label FOR EACH ROW BEGIN DELETE FROM app_info__label WHERE label_id = OLD._id; END");
            db.execSQL("CREATE TRIGGER app_info_delete BEFORE DELETE ON app_info FOR EACH ROW BEGIN DELETE FROM app_info__label WHERE app_info_id = OLD._id; END");
            db.execSQL("INSERT INTO label (label_name, label_order) VALUES (?, ?)", new Object[]{"Work", 5});
        }
        db.setVersion(version);
        db.close();
    }

    private void assertUpgraded(String labelOrder) {
        assertEquals(List.of(labelOrder), column(LabelColumns.CONTENT_URI, LabelColumns.LABEL_ORDER, null, null));
        assertEquals(List.of("1"), column(AppInfoColumns.CONTENT_URI, AppInfoColumns.APP_INFO_OWN_ORDER, null, null));
        AppProviderApi.addLabel(context, "Work");
        assertEquals(1, column(LabelColumns.CONTENT_URI, LabelColumns._ID, null, null).size());
        AppProviderApi.deleteLabels(context, new long[]{1});
        assertEquals(0, links());
    }

    @Test
    public void upgradesVersion1Database() {
        createDatabase(1);
        assertUpgraded("0");
    }

    @Test
    public void upgradesVersion2Database() {
        createDatabase(2);
        assertUpgraded("5");
    }
}
