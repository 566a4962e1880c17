/*
 * Describes the EMOATBeaconParameterData table through parallel name and type arrays. It has an
 * integer primary key _id, the device and parameter indexes as integers, and the device name as
 * TEXT. TABLE_CONTENT_URI returns the matching provider URI constant.
 */
package com.galmerio.embeaconlib.database.specific;

import android.net.Uri;

import com.galmerio.embeaconlib.database.EMContentProvider;

public class EMOTABeaconParameterData {
    public static String Tablename = "EMOATBeaconParameterData";
    public static final String DEVICE_INDEX_COLUMN = "DEVICEINDEX";
    public static final String DEVICE_NAME_COLUMN = "NAME";
    public static final String PARAMETER_INDEX_COLUMN = "PARAMETERINDEX";
 
    /**
     * This column order differs from the order of the constants above, and ColumnTypes follows
     * this array, not the declarations.
     */
    public static String[] Columns = {"_id" , DEVICE_INDEX_COLUMN, PARAMETER_INDEX_COLUMN, DEVICE_NAME_COLUMN};
    public static String[] ColumnTypes = {"INTEGER PRIMARY KEY", "INTEGER", "INTEGER", "TEXT"};
    
    public static String[] getTableColumns()
    {
    	return Columns;
    }
    
    public static String[] getTableColumnTypes()
    {
    	return ColumnTypes;
    }
    
     public static Uri TABLE_CONTENT_URI(){
    	return EMContentProvider.Constants.EMOTA_EMOTABEACON_PARAMETER_CONTENT_URI;
    }
}
