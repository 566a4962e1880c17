/*
 * Maps content URIs onto the tables of an EMSQL database: query, insert and delete take the table
 * from the URI's last path segment and pass the rest to SQLite unchanged. setConstants must run
 * before any of this, because every URI comparison here reads the static Constants fields. The
 * display URI is answered by a computed subquery rather than a table. Any write to the slot or
 * edit table also notifies display observers, so their cursors reload.
 */
package com.galmerio.embeaconlib.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galmerio.embeaconlib.database.specific.EMEDURIParameterData;
import com.galmerio.embeaconlib.database.specific.EMEDURLParameterData;
import com.galmerio.embeaconlib.database.specific.EMIDParameterData;
import com.galmerio.embeaconlib.database.specific.EMOTABeaconParameterData;
import com.galmerio.embeaconlib.database.specific.EMOTAData;

import java.util.Arrays;
import java.util.List;

/**
 * Serves the tables of EMSQL under content://authority/table. The display URI is read-only: it
 * lists a beacon's slots as the parameter screen shows them, an edit in EMParameterTableEdit
 * standing in for the slot read from the beacon.
 */
public class EMContentProvider extends ContentProvider {

    /**
     * The URIs of the library, built from the authority the app gives (EMBCFOTAApplication).
     */
    public static class Constants {
        public static String AUTHORITY;
        public static Uri DEVICES_TABLE_CONTENT_URI;
        public static Uri PARAMETER_CONTENT_URI;
        public static Uri PARAMETER_EDIT_CONTENT_URI;
        public static Uri PARAMETER_DISPLAY_TABLE_CONTENT_URI;
        public static Uri EMOTA_CONTENT_URI;
        public static Uri FOTA_CONTENT_URI;
        public static Uri EMOTA_EDDYURI_PARAMETER_CONTENT_URI;
        public static Uri EMOTA_EDDYURL_PARAMETER_CONTENT_URI;
        public static Uri EMIDBEACON_MANUF_CONTENT_URI;
        public static Uri EMOTA_EMOTABEACON_PARAMETER_CONTENT_URI;

        public static void setConstants(String authority) {
            AUTHORITY = authority;
            DEVICES_TABLE_CONTENT_URI = uri(EMDevice.Tablename);
            PARAMETER_CONTENT_URI = uri(EMParameterTable.Tablename);
            PARAMETER_EDIT_CONTENT_URI = uri(EMParameterTable.EditTablename);
            PARAMETER_DISPLAY_TABLE_CONTENT_URI = uri(EMParametersDisplayData.Tablename);
            EMOTA_CONTENT_URI = uri(EMOTAData.Tablename);
            FOTA_CONTENT_URI = uri(FOTAData.Tablename);
            EMOTA_EDDYURI_PARAMETER_CONTENT_URI = uri(EMEDURIParameterData.Tablename);
            EMOTA_EDDYURL_PARAMETER_CONTENT_URI = uri(EMEDURLParameterData.Tablename);
            EMIDBEACON_MANUF_CONTENT_URI = uri(EMIDParameterData.Tablename);
            EMOTA_EMOTABEACON_PARAMETER_CONTENT_URI = uri(EMOTABeaconParameterData.Tablename);
        }

        private static Uri uri(String table) {
            return Uri.parse("content://" + AUTHORITY + "/" + table);
        }
    }

    /**
     * Only these tables can be queried, inserted into or deleted from; the other table URIs of
     * Constants, and the display URI on a write, make table() throw IllegalArgumentException.
     */
    private static final List<String> TABLES = Arrays.asList(EMDevice.Tablename, EMOTAData.Tablename, FOTAData.Tablename,
            EMParameterTable.Tablename, EMParameterTable.EditTablename);

    /**
     * Slot rows (FACTORY = 0), each column taken from the edit row of the same device and index when
     * there is one; EDITED tells which, FACTORYDIFF whether DATA differs from the device's factory
     * slot of the same kind.
     */
    private static final String DISPLAY_TABLE = displayTable();

    private static String displayTable() {
        StringBuilder shown = new StringBuilder("SELECT ");
        // Device and index always come from the slot row, as they are the join keys; every other
        // column comes from the edit row when the join found one, e.g. "CASE WHEN e._id IS NULL
        // THEN p.DATA ELSE e.DATA END AS DATA, ".
        for (String column : EMParameterTable.Columns) {
            if (column.equals(EMParameterTable.DEVICE_COLUMN) || column.equals(EMParameterTable.PARAMETER_INDEX_COLUMN)) {
                shown.append("p.").append(column);
            } else {
                shown.append("CASE WHEN e._id IS NULL THEN p.").append(column).append(" ELSE e.").append(column).append(" END");
            }
            shown.append(" AS ").append(column).append(", ");
        }
        // The ", " left by the loop is closed by the ISEDITED column, which is 1 when an edit row
        // joined and 0 otherwise; only edit rows with FACTORY = 0 can join.
        shown.append("e._id IS NOT NULL AS ").append(EMParameterTable.ISEDITED_COLUMN)
                .append(" FROM ").append(EMParameterTable.Tablename).append(" p LEFT JOIN ").append(EMParameterTable.EditTablename)
                .append(" e ON e.DEVICEADDRESS = p.DEVICEADDRESS AND e.PARAMETER_INDEX = p.PARAMETER_INDEX AND e.FACTORY = 0")
                .append(" WHERE p.FACTORY = 0");
        // Wraps the slot query as d and adds FACTORYDIFF, which is 1 when some factory row of the
        // same device and ADVERTISEMENTTYPE has a different DATA. It is 0 otherwise, including
        // when no such factory row exists, and IS NOT counts two NULLs as equal. The outer
        // parentheses let setTables take the whole string as one table.
        return "(SELECT d.*, EXISTS (SELECT 1 FROM " + EMParameterTable.Tablename + " f WHERE f.DEVICEADDRESS = d.DEVICEADDRESS"
                + " AND f.FACTORY != 0 AND f.ADVERTISEMENTTYPE = d.ADVERTISEMENTTYPE AND f.DATA IS NOT d.DATA) AS "
                + EMParameterTable.ISFACTORYDIFF_COLUMN + " FROM (" + shown + ") d)";
    }

    /**
     * A helper of this provider's own over the same database file, opened lazily by the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private EMSQL mSql;

    @Override
    public boolean onCreate() {
        mSql = new EMSQL(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The display URI is checked before table(), which would reject it.
        builder.setTables(uri.equals(Constants.PARAMETER_DISPLAY_TABLE_CONTENT_URI) ? DISPLAY_TABLE : table(uri));
        Cursor c = builder.query(mSql.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the URI lets a later notifyChange on it, including the extra display notice,
        // tell this cursor's observers to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mSql.getWritableDatabase().insert(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table, as EMDatabase.clear relies on; the
        // count is the number of rows SQLite removed.
        int count = mSql.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes go through insert and delete only; update always throws.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /**
     * A change of the slots or their edits changes the display rows too.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        // Display rows are built from both of these tables, so their observers are told too;
        // writes to other tables notify only their own URI.
        if (uri.equals(Constants.PARAMETER_CONTENT_URI) || uri.equals(Constants.PARAMETER_EDIT_CONTENT_URI)) {
            getContext().getContentResolver().notifyChange(Constants.PARAMETER_DISPLAY_TABLE_CONTENT_URI, null);
        }
    }
}
