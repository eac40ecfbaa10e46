package com.telderen.app_organizer.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, content uris and sort-order clauses shared by the provider and its callers.
 */
public class AppProviderConstants {

    /**
     * The sort_order preference holds an index into SortOrder, defaulting to 0 for app name
     * ascending; a stored 3 selects own order ascending. A value outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getSortOrder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        int pref_order = prefs.getInt("sort_order", 0);
        SortOrder order = SortOrder.values()[pref_order];
        return order.mQuery;
    }

    /**
     * Saved preferences store positions in this declaration order, so reordering or inserting
     * constants changes what they select.
     */
    private enum SortOrder {
        APP_NAME(SORT_ORDER_APP_NAME_ASC),
        INSTALL_DATE_DESC(SORT_ORDER_INSTALL_DATE_DESC),
        INSTALL_DATE_ASC(SORT_ORDER_INSTALL_DATE_ASC),
        OWN_ORDER_ASC(SORT_ORDER_OWN_ORDER_ASC);

        private String mQuery;

        SortOrder(String query) {
            mQuery = query;
        }
    }

    public static final String SORT_ORDER_APP_NAME_ASC = AppInfoColumns.APP_INFO_APP_NAME + " ASC";

    public static final String SORT_ORDER_INSTALL_DATE_DESC = AppInfoColumns.APP_INFO_INSTALL_DATE + " DESC";

    public static final String SORT_ORDER_INSTALL_DATE_ASC = AppInfoColumns.APP_INFO_INSTALL_DATE + " ASC";

    /**
     * Not reachable through SortOrder. It puts hidden apps (1) before visible ones (0).
     */
    public static final String SORT_ORDER_HIDDEN_APPS = AppInfoColumns.APP_INFO_IS_HIDDEN +  " DESC";

    public static final String SORT_ORDER_OWN_ORDER_ASC = AppInfoColumns.APP_INFO_OWN_ORDER + " ASC";

    /**
     * _ID comes from BaseColumns, and AppProviderApi reads it as column 0 of full rows. The
     * authority in these uris is the one AppProviderApi passes to applyBatch, so both must change
     * together.
     */
    public static final class AppInfoColumns implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.telderen.app_organizer.provider/app_info");

        /**
         * The database name of column with the package name
         */
        public static final String APP_INFO_PACKAGE_NAME = "package_name";

        /**
         * The database name of column with the activity name
         */
        public static final String APP_INFO_ACTIVITY_NAME = "activity_name";

        /**
         * The database name of column with the launcher name
         */
        public static final String APP_INFO_APP_NAME = "app_name";

        /**
         * The database name of column with the installation date
         */
        public static final String APP_INFO_INSTALL_DATE = "install_date";

        /**
         * The database name of column with a flag if the app is hidden
         */
        public static final String APP_INFO_IS_HIDDEN = "is_hidden";

        /**
         * The database name of column with a flag if the app is a system app
         */
        public static final String APP_INFO_IS_SYSTEM_APP = "is_system_app";

        /**
         * The database name of column with the app icon
         */
        public static final String APP_INFO_ICON = "app_icon";

        /**
         * The database name of column with own order index
         */
        public static final String APP_INFO_OWN_ORDER = "own_order";

        /**
         * Return uri for all apps dependent on the selected labels
         *
         * @param labels ids
         * @return uri
         */
        static public Uri buildAppInfoForLabelUri(final String labels) {
            // labels goes in as one encoded path segment: "3" gives a path ending in
            // app_info/for_label/3.
            return CONTENT_URI.buildUpon().appendPath("for_label").appendPath(labels).build();
        }

    }

    public static final class LabelColumns implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.telderen.app_organizer.provider/label");

        /**
         * The database name of column with label name
         */
        public static final String LABEL_NAME = "label_name";

        /**
         * The database name of column with label order
         */
        public static final String LABEL_ORDER = "label_order";
    }

    public static final class AppInfo_LabelColumns implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.telderen.app_organizer.provider/app_info__label");

        /**
         * The database name of column with app_info id
         */
        public static final String APP_INFO_ID = "app_info_id";

        /**
         * The database name of column with label id
         */
        public static final String LABEL_ID = "label_id";

        /**
         * getSetLabelsForApp queries this uri with a selection on app_info_id and the columns
         * label_id and COUNT(*).
         */
        static public Uri buildLabelIdsForAppIdsUri() {
            return CONTENT_URI.buildUpon().appendPath("for_app_infos").build();
        }
    }
}
