/*
 * Serves the app organizer's SQLite data about apps, labels and the links between them through a
 * content provider. A static UriMatcher turns each request URI into a code. The query, insert,
 * delete and update methods switch on that code to pick a table and any extra WHERE clause, then
 * call the database owned by the nested open helper. Changing writes notify observers, and query
 * cursors watch their own URI, so open lists can refresh. The helper builds the schema, including
 * unique indexes and triggers that drop link rows when an app or label is deleted.
 */
package com.telderen.app_organizer.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class AppProvider extends ContentProvider {

    private static final String TAG = "AppOrganizer";
    private static final boolean DEBUG = false;

	/**
	 * Every path in the matcher is registered under this authority.
	 */
	public static final String AUTHORITY = "com.telderen.app_organizer.provider";

	private static final String TABLE_APP_INFO = "app_info";

	private static final String TABLE_LABEL = "label";

	/**
	 * Link table for the many-to-many relation: each row pairs one app_info _id with one label
	 * _id.
	 */
	private static final String TABLE_APP_INFO__LABEL = "app_info__label";

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private OpenHelper mDbHelper;

	/**
	 * Codes are grouped by hundreds: 1xx for app_info, 2xx for label and 3xx for the link table.
	 */
	private static final int APP_INFOS_CODE = 100;
	private static final int APP_INFO_ID_CODE = 101;
    private static final int APP_INFOS_FOR_LABEL_CODE = 102;
	
	private static final int LABELS_CODE = 200;
	private static final int LABEL_ID_CODE = 201;
    private static final int LABELS_FOR_APP_INFOS_CODE = 202;
	
	private static final int APP_INFO__LABELS_CODE = 300;
	private static final int APP_INFO__LABEL_ID_CODE = 301;

    /**
     * Runs before each label row is removed and deletes that label's link rows, so no link is left
     * pointing at a missing label.
     */
    private static final String TRIGGER_LABEL_DELETE = "CREATE TRIGGER label_delete BEFORE DELETE ON label FOR EACH ROW BEGIN DELETE FROM app_info__label WHERE label_id = OLD._id; END";

    private static final String TRIGGER_APP_INFO_DELETE = "CREATE TRIGGER app_info_delete BEFORE DELETE ON app_info FOR EACH ROW BEGIN DELETE FROM app_info__label WHERE app_info_id = OLD._id; END";

    /**
     * Only its table string is used; query copies it into a fresh builder. Label names and (app,
     * label) pairs are both unique, so filtering on one label name yields each app at most once.
     */
    private static final SQLiteQueryBuilder sAppInfoForLabelQueryBuilder = new SQLiteQueryBuilder();
    static {
        sAppInfoForLabelQueryBuilder.setTables(
                "app_info INNER JOIN app_info__label ON app_info._id = app_info__label.app_info_id JOIN label ON label._id = app_info__label.label_id"
        );
    }

    private static final String sLabelNameSelection = "label.label_name = ? ";

	static {
		// "#" matches only digits and "*" matches any one segment. For example, app_info/5 gives
		// 101 and app_info/for_label/Games gives 102.
		sURIMatcher.addURI(AUTHORITY, TABLE_APP_INFO, APP_INFOS_CODE);
		sURIMatcher.addURI(AUTHORITY, TABLE_APP_INFO + "/#", APP_INFO_ID_CODE);
		sURIMatcher.addURI(AUTHORITY, TABLE_APP_INFO + "/for_label/*", APP_INFOS_FOR_LABEL_CODE);
		sURIMatcher.addURI(AUTHORITY, TABLE_LABEL, LABELS_CODE);
		sURIMatcher.addURI(AUTHORITY, TABLE_LABEL + "/#", LABEL_ID_CODE);
		sURIMatcher.addURI(AUTHORITY, TABLE_APP_INFO__LABEL + "/for_app_infos/", LABELS_FOR_APP_INFOS_CODE);
		sURIMatcher.addURI(AUTHORITY, TABLE_APP_INFO__LABEL, APP_INFO__LABELS_CODE);
		sURIMatcher.addURI(AUTHORITY, TABLE_APP_INFO__LABEL + "/#", APP_INFO__LABEL_ID_CODE);
	}


	@Override
	public boolean onCreate() {
		// Returning true marks the provider as loaded. SQLiteOpenHelper opens or creates the file
		// only on the first getReadableDatabase or getWritableDatabase call.
		mDbHelper = new OpenHelper(getContext(), OpenHelper.DATABASE_NAME, null, OpenHelper.DATABASE_VERSION);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
		// A new builder is made on each call because appendWhere adds to the builder's state.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String groupBy = null;
		switch (sURIMatcher.match(uri)) {
            case APP_INFOS_FOR_LABEL_CODE:
            {
                // "Unlabeled" and "All" are reserved names, matched case-insensitively; any other
                // segment is treated as a label name.
                String label = uri.getLastPathSegment();
                if (label.equalsIgnoreCase("Unlabeled")) {
                    // Look for any app that carries a label
                    Cursor cursor = mDbHelper.getReadableDatabase().query(true, TABLE_APP_INFO__LABEL, null, null, null, null, null, null, "1");
                    // Stays false when no app has a label. The caller's selection and arguments are
                    // then used as given; otherwise they are replaced by the NOT IN filter.
                    boolean anyLabeled = false;
                    if (cursor != null) {
                        anyLabeled = cursor.getCount() > 0;
                        cursor.close();
                    }
                    queryBuilder.setTables(TABLE_APP_INFO);
                    // Hidden apps are left out in all three for_label branches.
                    queryBuilder.appendWhere("app_info.is_hidden = 0");
                    String where;
                    String[] whereArgs = null;
                    if (anyLabeled) {
                        // A subquery, as one bound argument per link row would pass SQLite's limit
                        where = "_id NOT IN (SELECT app_info_id FROM " + TABLE_APP_INFO__LABEL + ")";
                    } else {
                        where = selection;
                        whereArgs = selectionArgs;
                    }
                    // This branch returns here, so the code after the switch never runs for it.
                    cursor = queryBuilder.query(mDbHelper.getReadableDatabase(), projection, where, whereArgs, null, null, sortOrder);
                    cursor.setNotificationUri(getContext().getContentResolver(),
                            uri);
                    return cursor;
                } else if (!label.equalsIgnoreCase("All")) {
                    queryBuilder.setTables(sAppInfoForLabelQueryBuilder.getTables());
                    queryBuilder.appendWhere("label.label_name = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " AND app_info.is_hidden = 0");
                    break;
                }
                // Reached only for "All": every app that is not hidden.
                queryBuilder.setTables(TABLE_APP_INFO);
                queryBuilder.appendWhere("app_info.is_hidden = 0");
                break;
            }
			case APP_INFOS_CODE:
				queryBuilder.setTables(TABLE_APP_INFO);
				break;
			case APP_INFO_ID_CODE:
				queryBuilder.setTables(TABLE_APP_INFO);
				// The "/#" pattern has already ensured this segment is digits. The builder ANDs
				// this filter with the caller's selection.
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case LABELS_CODE:
				queryBuilder.setTables(TABLE_LABEL);
				break;
			case LABEL_ID_CODE:
				queryBuilder.setTables(TABLE_LABEL);
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
		    case LABELS_FOR_APP_INFOS_CODE:
		        // Grouping on label_id returns one row per label that has at least one linked app.
		        groupBy = "label_id";
                queryBuilder.setTables(TABLE_APP_INFO__LABEL);
                break;
		    case APP_INFO__LABELS_CODE:
		        queryBuilder.setTables(TABLE_APP_INFO__LABEL);
		        break;
		    case APP_INFO__LABEL_ID_CODE:
		        queryBuilder.setTables(TABLE_APP_INFO__LABEL);
		        queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
		        break;
			default:
				// An unknown URI yields null rather than an exception.
				return null;
		}

		SQLiteDatabase database = mDbHelper.getReadableDatabase();
		// SQLiteQueryBuilder puts any appended WHERE text in parentheses and ANDs it with the
		// caller's selection.
		Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, groupBy, null, sortOrder);

		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the three collection URIs accept inserts; id and filter URIs return null.
		int match = sURIMatcher.match(uri);
		long id = -1;
		String table;
        Uri baseUri;
		switch (match) {
			case APP_INFOS_CODE:
				table = TABLE_APP_INFO;
                baseUri = AppProviderConstants.AppInfoColumns.CONTENT_URI;
				break;
			case LABELS_CODE:
				table = TABLE_LABEL;
                baseUri = AppProviderConstants.LabelColumns.CONTENT_URI;
				break;
			case APP_INFO__LABELS_CODE:
				table = TABLE_APP_INFO__LABEL;
                baseUri = AppProviderConstants.AppInfo_LabelColumns.CONTENT_URI;
				break;
			default:
				return null;
		}
		if (match == APP_INFO__LABELS_CODE) {
			// Adding an (app, label) pair that already exists breaks the unique pair index.
			// REPLACE then deletes the old link row and inserts a new one with a new _id.
			id = mDbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} else if (match == LABELS_CODE) {
            // A duplicate label name breaks the unique name index. IGNORE then skips it, insert
            // returns -1, and the method returns null without notifying.
            id = mDbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
			// app_info has no unique index, so a plain insert is used.
			id = mDbHelper.getWritableDatabase().insert(table, null, values);
		}
		if (id != -1) {
			getContext().getContentResolver().notifyChange(uri, null);
			// The returned URI joins the table's content URI and the new row id, for example label
			// id 7 becomes .../label/7. Observers, however, are notified on the request URI.
			return Uri.parse(baseUri + "/" + id);
		} else {
			return null;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int match = sURIMatcher.match(uri);
		// Only collection URIs can delete, and the caller's selection picks the rows. Deleting
		// app_info or label rows fires the triggers that remove matching link rows.
		int rowsDeleted = -1;
		switch (match) {
			case APP_INFOS_CODE:
				rowsDeleted = db.delete(TABLE_APP_INFO, selection, selectionArgs);
				break;
			case LABELS_CODE:
				rowsDeleted = db.delete(TABLE_LABEL, selection, selectionArgs);
				break;
			case APP_INFO__LABELS_CODE:
				rowsDeleted = db.delete(TABLE_APP_INFO__LABEL, selection, selectionArgs);
				break;
			default:
				// An unknown URI returns -1 here, unlike update, which returns 0.
				return -1;
		}
		if (rowsDeleted > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int match = sURIMatcher.match(uri);
		int rowsUpdated = 0;
		// Id URIs replace the caller's selection with an _id filter taken from the numeric last
		// segment.
		String table = TABLE_APP_INFO;
		switch (match) {
			case APP_INFOS_CODE:
				table = TABLE_APP_INFO;
				break;
			case APP_INFO_ID_CODE:
				table = TABLE_APP_INFO;
				selection = "_id=" + uri.getLastPathSegment();
				break;
			case LABEL_ID_CODE:
				table = TABLE_LABEL;
				selection = "_id=" + uri.getLastPathSegment();
				break;
			default:
				return 0;
		}

		if (match == LABEL_ID_CODE) {
			// Renaming a label to a name that already exists is skipped by IGNORE. The result is 0
			// and no notification is sent.
			rowsUpdated = mDbHelper.getWritableDatabase().updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
		} else {
			rowsUpdated = mDbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		}
		if (rowsUpdated > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return rowsUpdated;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
    	ContentProviderResult[] results;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Each operation re-enters insert, update or delete on the same helper database, so they
		// all join this outer transaction. If any operation throws, setTransactionSuccessful is
		// skipped and endTransaction rolls the whole batch back.
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			// Observers of the app_info URI get one more notice after the whole batch succeeds, on
			// top of the notices sent by each operation.
			getContext().getContentResolver().notifyChange(AppProviderConstants.AppInfoColumns.CONTENT_URI, null);
		} finally {
			db.endTransaction();
		}
		return results;
	}
	

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}


	private static class OpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "app_organizer.db";

		/**
		 * Raising this number makes onUpgrade run with the old number on existing installs.
		 */
		private static final int DATABASE_VERSION = 3;

		public OpenHelper(Context context, String name,
						  SQLiteDatabase.CursorFactory factory, int version) {
			// The name and version parameters are ignored; the constants are always used.
			super(context, DATABASE_NAME, factory, DATABASE_VERSION);
		}

		private static final String CREATE_TABLE_APP_INFO = "CREATE TABLE app_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name VARCHAR(255) NOT NULL, activity_name VARCHAR(255) NOT NULL, app_name VARCHAR(255) NOT NULL, app_icon BLOB NOT NULL, install_date LONG, is_hidden INTEGER, is_system_app BOOLEAN, own_order INTEGER NOT NULL DEFAULT 1);";

		private static final String CREATE_TABLE_LABEL = "CREATE TABLE label (_id INTEGER PRIMARY KEY AUTOINCREMENT, label_name VARCHAR(255) NOT NULL, label_order INTEGER NOT NULL); ";

		/**
		 * Link rows are cleaned up by the two triggers when an app or label is deleted.
		 */
		private static final String CREATE_TABLE_APP_INFO__LABEL = "CREATE TABLE app_info__label (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_info_id INTEGER, label_id INTEGER,  FOREIGN KEY(app_info_id) REFERENCES app_info(_id), FOREIGN KEY(label_id) REFERENCES label(_id));";

        private static final String INDEX_LABEL = "CREATE UNIQUE INDEX unique_index_label ON label(label_name);";

        /**
         * This unique pair index is what the REPLACE in insert resolves against.
         */
        private static final String INDEX_APP_INFO__LABEL = "CREATE UNIQUE INDEX unique_index_app_info__label ON app_info__label(app_info_id, label_id);";

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created first, because the indexes and triggers that follow refer to
			// them.
			db.execSQL(CREATE_TABLE_APP_INFO);
			db.execSQL(CREATE_TABLE_LABEL);
			db.execSQL(CREATE_TABLE_APP_INFO__LABEL);
			db.execSQL(INDEX_LABEL);
			db.execSQL(INDEX_APP_INFO__LABEL);
            db.execSQL(TRIGGER_LABEL_DELETE);
            db.execSQL(TRIGGER_APP_INFO_DELETE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The blocks are not exclusive. A version 1 database runs both, while a version 2
            // database runs only the own_order step. Existing labels get label_order 0 here;
            // labels in new databases are created with no default for that column.
            if (oldVersion <= 1) {
                db.execSQL(INDEX_LABEL);
                db.execSQL(INDEX_APP_INFO__LABEL);
                db.execSQL("ALTER TABLE label ADD COLUMN label_order INTEGER NOT NULL DEFAULT 0;");
                db.execSQL(TRIGGER_LABEL_DELETE);
                db.execSQL(TRIGGER_APP_INFO_DELETE);
            }
			if (oldVersion <= 2) {
                // Existing apps get own_order 1, the same default that onCreate declares.
                db.execSQL("ALTER TABLE app_info ADD COLUMN own_order INTEGER NOT NULL DEFAULT 1;");
            }
		}
	}
}
