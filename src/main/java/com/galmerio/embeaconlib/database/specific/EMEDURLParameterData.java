/*
 * Describes the EMEDURLParameterData table as parallel arrays that pair each column name with its
 * SQL type by position. _id is the integer primary key, the URL is stored as a BLOB, and the
 * encoding and length are integers beside it. TABLE_CONTENT_URI returns the provider's constant
 * URI for this table.
 */
package com.galmerio.embeaconlib.database.specific;

import android.net.Uri;

import com.galmerio.embeaconlib.database.EMContentProvider;

public class EMEDURLParameterData {
    public static String Tablename = "EMEDURLParameterData";
    public static final String DEVICE_INDEX_COLUMN = "DEVICEINDEX";
    public static final String PARAMETER_INDEX_COLUMN = "PARAMETERINDEX";
    public static final String ENCODING_COLUMN = "ENCODING";
    public static final String LENGTH_COLUMN = "LENGTH";
    public static final String URL_COLUMN = "URL";
    
    /**
     * This order must stay in step with ColumnTypes, because the two arrays are matched only by
     * position.
     */
    public static String[] Columns = {"_id" , DEVICE_INDEX_COLUMN, PARAMETER_INDEX_COLUMN, ENCODING_COLUMN, LENGTH_COLUMN, URL_COLUMN };
    public static String[] ColumnTypes = {"INTEGER PRIMARY KEY", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "BLOB"};

    public static String[] getTableColumns()
    {
    	return Columns;
    }
    
    public static String[] getTableColumnTypes()
    {
    	return ColumnTypes;
    }
    
    public static Uri TABLE_CONTENT_URI(){
    	return EMContentProvider.Constants.EMOTA_EDDYURL_PARAMETER_CONTENT_URI;
    }
}
