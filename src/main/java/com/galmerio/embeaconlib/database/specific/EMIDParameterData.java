/*
 * Holds ID-beacon fields for the IDDataParameter table and turns them into a ContentValues map
 * keyed by the column-name constants. Columns and ColumnTypes are read as parallel arrays by
 * position. TABLE_CONTENT_URI gives the provider URI constant for the table.
 */
package com.galmerio.embeaconlib.database.specific;

import android.content.ContentValues;
import android.net.Uri;

import com.galmerio.embeaconlib.database.EMContentProvider;

public class EMIDParameterData
{
    public static final String Tablename = "IDDataParameter";
    public static final String COMPANYCODE="COMPANYCODE";
    public static final String BEACONCODE="BEACONCODE";
    public static final String MANUFACTUREID="MANUFACTUREID";
    public static final String GUID="GUID";
    public static final String MAJORID="MAJORID";
    public static final String MINORID="MINORID";
    public static final String PARAMETERID="PARAMETERID";
    /**
     * Element i names the column whose type is ColumnTypes[i]. Both array references are final,
     * but the getters hand out the arrays themselves, so their elements can still be changed.
     */
    public static final String[] Columns={"_id" ,PARAMETERID , COMPANYCODE, MANUFACTUREID, BEACONCODE, GUID, MAJORID, MINORID};
    public static final String[] ColumnTypes={"INTEGER PRIMARY KEY", "PARAMETERID", "INTEGER", "INTEGER", "INTEGER", "TEXT", "INTEGER", "INTEGER"};
    Integer mCompanyCode;
    Integer mBeaconCode;
    Integer mmfgId;
    String mGuid;
    Integer mMajorId;
    Integer mMinorId;
    Integer mPower;
    
    public static Uri TABLE_CONTENT_URI()
    {
    	return EMContentProvider.Constants.EMIDBEACON_MANUF_CONTENT_URI;
    }
    
    public EMIDParameterData(byte[] data)
    {
    }
    
    public static EMIDParameterData create(byte[] parameters)
    {
    	EMIDParameterData retv = null;
    	return retv;
    }
    
    /**
     * Puts six of the fields under their column names, and a null field becomes a null value in
     * the map. _id, PARAMETERID and mPower are not included.
     */
    public ContentValues getContentValues()
    {
    	ContentValues v = new ContentValues();
    	
    	v.put(COMPANYCODE, mCompanyCode);
    	v.put(BEACONCODE, mBeaconCode);
    	v.put(MANUFACTUREID, mmfgId);
    	v.put(GUID, mGuid);
    	v.put(MAJORID, mMajorId);
    	v.put(MINORID, mMinorId);

    	return v;
    }
    
    
    public static String getTableName() {
        return Tablename;
    }

    public static String[] getTableColumns() {
        return Columns;
    }

    public static String[] getTableColumnTypes() {
        return ColumnTypes;
    }	
    
}
