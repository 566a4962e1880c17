/*
 * Describes the EMEDURIParameterData table as parallel arrays: Columns[i] is a column name and
 * ColumnTypes[i] is its SQL type. The _id column is the integer primary key, and the namespace and
 * beacon id are held as BLOBs. The getters return the shared static arrays themselves, so changing
 * an element changes it for every caller.
 */
package com.galmerio.embeaconlib.database.specific;

import android.net.Uri;

import com.galmerio.embeaconlib.database.EMContentProvider;

public class EMEDURIParameterData {
    public static String Tablename = "EMEDURIParameterData";
    public static final String DEVICE_INDEX_COLUMN = "DEVICEINDEX";
    public static final String PARAMETER_INDEX_COLUMN = "PARAMETERINDEX";
    public static final String NAMESPACE_COLUMN = "NAMESPACE";
    public static final String BEACON_ID_COLUMN = "BEACON_ID";
 
    public static String[] Columns = {"_id" , DEVICE_INDEX_COLUMN, PARAMETER_INDEX_COLUMN, NAMESPACE_COLUMN, BEACON_ID_COLUMN};
    public static String[] ColumnTypes = {"INTEGER PRIMARY KEY", "INTEGER", "INTEGER", "BLOB", "BLOB"};
    
     public static Uri TABLE_CONTENT_URI(){
    	return EMContentProvider.Constants.EMOTA_EDDYURI_PARAMETER_CONTENT_URI;
    }
    
    public static String[] getTableColumns()
    {
    	return Columns;
    }
    
    public static String[] getTableColumnTypes()
    {
    	return ColumnTypes;
    }
}
