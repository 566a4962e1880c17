package com.galmerio.embeaconlib.database;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galmerio.embeaconlib.IEMBluetoothAdvertisement;

/**
 * Provides a definition of the database table describing discovered Bluetooth LE devices.
 *
 * <p>
 *     Note that the address and type fields have a UNIQUE constraint with conflict in the EMSQL SQL.
 *     This allows for replacement of the record when
 *     a device with the same address and type is inserted. This allows applications to identify the
 *     latest discovered instance of devices with the
 *     same MAC address and type.
 * </p>
 */
public class EMDevice {
    /**
     * Table columns names
     */
    public static final String ADDRESS = "ADDRESS",
            TIME = "TIME", RSSI = "RSSI", NAME = "NAME", TYPE = "TYPE";

    /**
     * Table columns
     */
    public static final String Tablename = "Devices";
    /**
     * In SQLite, _ID declared as INTEGER PRIMARY KEY aliases the rowid and is assigned
     * automatically when an insert omits it.
     */
    public static final String[] Columns = new String[]{
            BaseColumns._ID, ADDRESS, TIME, RSSI, NAME, TYPE };

    /**
     * Must stay index-aligned with Columns, since entry i is the SQL type of Columns[i]. SQLite
     * accepts the type name TIME and gives the column NUMERIC affinity.
     */
    public static final String[] ColumnTypes = new String[]{
            "INTEGER PRIMARY KEY", "TEXT", "TIME",
            "INTEGER", "TEXT", "INTEGER" };

    /**
     * API for <code>Uri</code> to access the table
     */
    public static Uri TABLE_CONTENT_URI() {
        return EMContentProvider.Constants.DEVICES_TABLE_CONTENT_URI;
    }

    /**
     * API for table name
     */
    public static String getTableName() {
        return Tablename;
    }

    /**
     * API for table columns
     */
    public static String[] getTableColumns() {
        return Columns;
    }

    /**
     * API for table columns types
     */
    public static String[] getTableColumnTypes() {
        return ColumnTypes;
    }

    /**
     * API for table columns contents
     */
    public static ContentValues getContentValues(IEMBluetoothAdvertisement adv) {
        // _ID is deliberately left out so that SQLite assigns it on insert.
        ContentValues contentValues = new ContentValues();
        // Advertisements come from multiple types of Bluetooth devices; an existing
        // device will be replaced by the new one if both the address and type
        // are the same.
        contentValues.put(ADDRESS, adv.getAddress());
        contentValues.put(TIME, adv.getTime());
        contentValues.put(RSSI, adv.getRSSI());
        contentValues.put(NAME, adv.getName());
        contentValues.put(TYPE, adv.getType());
        return contentValues;
    }

    /**
     * API for table creation
     */
    public static String getCreateTableString() {
        String createStr = EMSQL.createTableString(getTableName(),
                getTableColumns(), getTableColumnTypes());
        // Insert conflict handling
        StringBuilder s = new StringBuilder(createStr);
        // The text goes in before the last two characters of the generated statement, so this
        // depends on createTableString ending with exactly two characters after the last column
        // type. With REPLACE, inserting an existing ADDRESS and TYPE pair deletes the old row
        // first, and the device gets a new _ID.
        s.insert(createStr.length() - 2, ", UNIQUE(" + ADDRESS + "," + TYPE + ") ON CONFLICT REPLACE");
        return s.toString();
    }
}
