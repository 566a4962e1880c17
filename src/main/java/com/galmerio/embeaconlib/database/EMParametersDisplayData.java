/*
 * Describes a display table of advertisement parameters by name, content URI, column names and SQL
 * types, alongside package-visible fields for one row's values.
 */
package com.galmerio.embeaconlib.database;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public class EMParametersDisplayData {
    public static final String Tablename = "PARAMETERDISPLAY";
    public static Uri TABLE_CONTENT_URI (){ return EMContentProvider.Constants.PARAMETER_DISPLAY_TABLE_CONTENT_URI; }
    public static final String INDEX = "INDEX";
    public static final String TYPE = "TYPE";
    public static final String ACTIVE = "ACTIVE";
    public static final String POWER = "POWER";
    public static final String INTERVAL = "INTERVAL";
    public static final String PHASE = "PHASE";
    public static final String DEVICEID = "DEVICEID";
    public static final String ADDRESS = "ADDRESS";
    public static final String SPECIAL = "SPECIAL" ;
    /**
     * Pairs by position with ColumnTypes, ten entries each, so ADDRESS and SPECIAL are BLOB
     * columns and every other column after _ID is INTEGER.
     */
    public final static String[] Columns = {BaseColumns._ID,INDEX, TYPE,ACTIVE,POWER,INTERVAL, PHASE, DEVICEID, ADDRESS,SPECIAL};
    public final static String[] ColumnTypes = {"INTEGER PRIMARY KEY","INTEGER", "INTEGER", "INTEGER","INTEGER","INTEGER","INTEGER", "INTEGER","BLOB","BLOB"};

    /**
     * Address and special are held as raw bytes, matching their BLOB columns, while the numeric
     * fields are boxed and start as null.
     */
    Integer mIndex;
    Integer mType;
    Integer mPower;
    Integer mInterval;
    Integer mDeviceId;
    byte[] mAddress;
    byte[] mSpecial;

    public ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        return v;
    }
    public static String getTableName() {
        return Tablename;
    }
    public static String[] getTableColumns() { return Columns; }
    public static String[] getTableColumnTypes() { return ColumnTypes; }
}
