/*
 * Maps advertisement parameter records between Parameter objects, ContentValues and Cursor rows,
 * and builds the SQL for a main table and an edit table with the same schema. Column names and SQL
 * types are kept in two parallel arrays that feed both create statements. A uniqueness rule on
 * device, parameter index and factory flag is appended to each statement. The cursor-based
 * getContentValues first rebuilds a Parameter through setParameterFromCursor and then converts it
 * back, so both directions pass through a Parameter.
 */
package com.galmerio.embeaconlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.galmerio.embeaconlib.EMOTAParameters;
import com.galmerio.embeaconlib.parameters.Parameter;

/**
 * Database table that stores the advertisement parameters
 */
public class EMParameterTable{
    public static final String Tablename = "EMParameterTable";
    public static final String EditTablename = "EMParameterTableEdit";
    /**
     * Resolved on each call from the content provider's constants, so the URIs are defined in one
     * place.
     */
    public static Uri TABLE_CONTENT_URI(){ return EMContentProvider.Constants.PARAMETER_CONTENT_URI; }
    public static Uri TABLE_EDIT_CONTENT_URI(){ return EMContentProvider.Constants.PARAMETER_EDIT_CONTENT_URI; }
    public static final String DEVICE_COLUMN = "DEVICEADDRESS";
    public static final String PARAMETER_INDEX_COLUMN = "PARAMETER_INDEX";
    public static final String ADVERTISEMENT_TYPE_COLUMN = "ADVERTISEMENTTYPE";
    public static final String INTERVAL_COLUMN = "INTERVAL";
    public static final String PHASE_COLUMN = "PHASE";
    public static final String POWER_COLUMN = "POWER";
    public static final String ACTIVE_COLUMN = "ACTIVE";
    public static final String ADDRESS_COLUMN = "ADDRESS";
    public static final String VERSION_COLUMN = "FIRMWAREVERSION";
    public static final String ISFACTORY_COLUMN = "FACTORY";
    public static final String ISFACTORYDIFF_COLUMN = "FACTORYDIFF";
    public static final String SPECIAL_COLUMN = "SPECIAL";
    public static final String DATA_COLUMN = "DATA";
    public static final String ISEDITED_COLUMN = "EDITED";
    /**
     * Position i here pairs with position i in ColumnTypes, 13 entries each, so DEVICEADDRESS is
     * TEXT, FIRMWAREVERSION is BLOB and FACTORY is INTEGER. A new column needs its type added at
     * the same index. FACTORYDIFF and EDITED are not in this list, so the created tables have no
     * such columns.
     */
    public final static String[] Columns = {BaseColumns._ID, DEVICE_COLUMN, PARAMETER_INDEX_COLUMN, ADVERTISEMENT_TYPE_COLUMN, INTERVAL_COLUMN,
            PHASE_COLUMN, POWER_COLUMN, ACTIVE_COLUMN, ADDRESS_COLUMN,
            VERSION_COLUMN, ISFACTORY_COLUMN, SPECIAL_COLUMN, DATA_COLUMN};
    public final static String[] ColumnTypes = {"INTEGER PRIMARY KEY", "TEXT", "INTEGER", "INTEGER", "INTEGER",
            "INTEGER", "INTEGER", "INTEGER", "TEXT", "BLOB", "INTEGER", "BLOB", "BLOB"};

    private static String TAG = "EMParameterTable";


    public static String getTableName() {
        return Tablename;
    }
    public static String[] getTableColumns() { return Columns; }
    public static String[] getTableColumnTypes() { return ColumnTypes; }


    /**
     * Copies every stored field except _ID, so an insert with these values lets SQLite assign the
     * row id.
     */
    public static ContentValues getContentValues(EMOTAParameters mEMOTAParameters, Parameter parameter){
        ContentValues v = new ContentValues();
        v.put(DEVICE_COLUMN, parameter.mDeviceAddress);
        v.put(PARAMETER_INDEX_COLUMN, parameter.mParameterIndex);
        v.put(ADVERTISEMENT_TYPE_COLUMN, parameter.getType());
        v.put(INTERVAL_COLUMN, parameter.getInterval());
        v.put(PHASE_COLUMN, parameter.getPhase());
        v.put(POWER_COLUMN, parameter.getPower());
        v.put(ACTIVE_COLUMN, parameter.getActive());
        v.put(ADDRESS_COLUMN, parameter.getAddress());
        v.put(VERSION_COLUMN, parameter.mVersion);
        v.put(ISFACTORY_COLUMN, parameter.mIsFactory);
        v.put(SPECIAL_COLUMN, parameter.mSpecial);
        v.put(DATA_COLUMN, parameter.mData);

        return v;
    }

    /**
     * Rebuilds a Parameter from the cursor's current row and converts it back, so the values pass
     * through the same setters and getters as any other Parameter.
     */
    public static ContentValues getContentValues(EMOTAParameters mEMOTAParameters, Cursor c){
        Parameter p = setParameterFromCursor(mEMOTAParameters, c);
        return getContentValues(mEMOTAParameters, p);
    }

    /**
     * Each numeric key must be present, because getAsInteger yields null for a missing or
     * unconvertible value, and the unboxing or byteValue call then throws. Power and active are
     * narrowed to a byte, so a stored 200 becomes -56.
     */
    public static Parameter setFromContentValues(EMOTAParameters mEMOTAParameters, ContentValues cv){
        Parameter parameter = new Parameter(mEMOTAParameters);

        parameter.mDeviceAddress = cv.getAsString(DEVICE_COLUMN);
        parameter.mParameterIndex = cv.getAsInteger(PARAMETER_INDEX_COLUMN);
        parameter.setType(cv.getAsInteger(ADVERTISEMENT_TYPE_COLUMN));
        parameter.setInterval(cv.getAsInteger(INTERVAL_COLUMN));
        parameter.setPhase(cv.getAsInteger(PHASE_COLUMN));
        parameter.setPower(cv.getAsInteger(POWER_COLUMN).byteValue());
        parameter.setActive(cv.getAsInteger(ACTIVE_COLUMN).byteValue());
        parameter.setAddress(cv.getAsString(ADDRESS_COLUMN));
        parameter.setVersion(cv.getAsByteArray(VERSION_COLUMN));
        parameter.setIsFactory(cv.getAsInteger(ISFACTORY_COLUMN));
        parameter.setSpecial(cv.getAsByteArray(SPECIAL_COLUMN));
        parameter.setData(cv.getAsByteArray(DATA_COLUMN));


        return parameter;
    }

    public static String getCreateTableString(){
        String devices = EMSQL.createTableString(Tablename,Columns,ColumnTypes);
        StringBuilder stringBuilder = new StringBuilder(devices);
        // With this conflict clause, inserting a row whose device, parameter index and factory
        // flag match an existing row deletes that row and stores the new one. As a result, each
        // device keeps one row per index and factory flag.
        String unique = ", UNIQUE(" + DEVICE_COLUMN + "," + PARAMETER_INDEX_COLUMN + "," + ISFACTORY_COLUMN + ") ON CONFLICT REPLACE";
        // The clause is inserted two characters before the end. It lands inside the column list
        // only if the generated statement ends with two closing characters such as ");".
        stringBuilder.insert(devices.length() - 2, unique);
        return stringBuilder.toString();
    }

    /**
     * Uses the same columns, types and uniqueness rule as the main table under the edit table's
     * name, so rows of one table fit the other's schema.
     */
    public static String getCreateEditTableString(){
        String devices = EMSQL.createTableString(EditTablename,Columns,ColumnTypes);
        StringBuilder stringBuilder = new StringBuilder(devices);
        String unique = ", UNIQUE(" + DEVICE_COLUMN + "," + PARAMETER_INDEX_COLUMN + "," + ISFACTORY_COLUMN + ") ON CONFLICT REPLACE";
        stringBuilder.insert(devices.length() - 2, unique);
        return stringBuilder.toString();
    }

    /**
     * The cursor must already be positioned on a row. A null cursor returns null, and so does one
     * lacking an expected column (getColumnIndexOrThrow throws IllegalArgumentException).
     */
    public static Parameter setParameterFromCursor(EMOTAParameters mEMOTAParameters, Cursor c){

        Parameter parameter = new Parameter(mEMOTAParameters);
        if(c==null){
            Log.d(TAG,"cursor null");
            return null;
        }
        try {
            parameter.setData(c.getBlob(c.getColumnIndexOrThrow(EMParameterTable.DATA_COLUMN)));
            parameter.mDeviceAddress = c.getString(c.getColumnIndexOrThrow(EMParameterTable.DEVICE_COLUMN));
            parameter.mParameterIndex = c.getInt(c.getColumnIndexOrThrow(EMParameterTable.PARAMETER_INDEX_COLUMN));
            parameter.setType(c.getInt(c.getColumnIndexOrThrow(EMParameterTable.ADVERTISEMENT_TYPE_COLUMN)));
            parameter.setInterval(c.getInt(c.getColumnIndexOrThrow(EMParameterTable.INTERVAL_COLUMN)));
            parameter.setPhase(c.getInt(c.getColumnIndexOrThrow(EMParameterTable.PHASE_COLUMN)));
            // Narrowed with a cast, matching the byte that setFromContentValues stores for the
            // same column.
            parameter.setPower((byte) c.getInt(c.getColumnIndexOrThrow(EMParameterTable.POWER_COLUMN)));
            parameter.setActive((byte) c.getInt(c.getColumnIndexOrThrow(EMParameterTable.ACTIVE_COLUMN)));
            parameter.setAddress( c.getString(c.getColumnIndexOrThrow(EMParameterTable.ADDRESS_COLUMN)));
            parameter.setVersion(c.getBlob(c.getColumnIndexOrThrow(EMParameterTable.VERSION_COLUMN)));
            parameter.setIsFactory(c.getInt(c.getColumnIndexOrThrow(EMParameterTable.ISFACTORY_COLUMN)));

            // Called once the shared fields are set on the parameter and before its special block
            // is parsed.
            parameter.mCommon.setFromParameters(parameter);

            // The same SPECIAL blob is both stored raw and parsed into the parameter's specific
            // fields.
            byte[] spec = c.getBlob(c.getColumnIndexOrThrow(EMParameterTable.SPECIAL_COLUMN));
            parameter.setSpecial(spec);
            parameter.parseSpecificParameter(spec);

        }
        catch(IllegalArgumentException e){
            e.printStackTrace();
            parameter = null;
        }

        return parameter;
    }

    /**
     * Seven codes, 0xFF followed by 0x02 through 0x07, kept as boxed Integers.
     */
    public static final Integer EMOTA_UPDATE_KEY_DATA_Codes[] = {
            0xFF,
            0x02,
            0x03,
            0x04,
            0x05,
            0x06,
            0x07
    };
}
