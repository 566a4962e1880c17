/*
 * Opens and creates the library's SQLite file: onCreate runs once, when the file is first created,
 * and lays down the five tables. createTableString is the shared builder of plain CREATE TABLE
 * statements. Parameter rows are written through the content provider rather than this helper's
 * own connection, so observers of the parameter URIs are notified.
 */
package com.galmerio.embeaconlib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmerio.embeaconlib.database.specific.EMOTAData;
import com.galmerio.embeaconlib.parameters.Parameter;

/**
 * The beacon library's SQLite database: discovered devices, EMOTA and FOTA advertisements, and the
 * slot parameters read from beacons with their pending edits.
 */
public class EMSQL extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "embeaconlib.db";
    private static final int DATABASE_VERSION = 1;

    private final Context mContext;

    public EMSQL(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * "CREATE TABLE name (column type, ...);". The statement ends in ");", the two characters the
     * getCreateTableString methods insert their constraints in front of.
     */
    public static String createTableString(String name, String[] columns, String[] types) {
        // columns and types pair by index, so types needs at least as many entries; e.g. "T",
        // {"A", "B"}, {"TEXT", "INTEGER"} gives "CREATE TABLE T (A TEXT, B INTEGER);".
        StringBuilder s = new StringBuilder("CREATE TABLE " + name + " (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                s.append(", ");
            }
            s.append(columns[i]).append(' ').append(types[i]);
        }
        return s.append(");").toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Devices and both parameter tables use their own statements, which carry constraints; the
        // EMOTA and FOTA tables are plain column lists.
        db.execSQL(EMDevice.getCreateTableString());
        db.execSQL(EMParameterTable.getCreateTableString());
        db.execSQL(EMParameterTable.getCreateEditTableString());
        db.execSQL(createTableString(EMOTAData.getTableName(), EMOTAData.getTableColumns(), EMOTAData.getTableColumnTypes()));
        db.execSQL(createTableString(FOTAData.getTableName(), FOTAData.getTableColumns(), FOTAData.getTableColumnTypes()));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a slot read from a beacon; a row of the same device, index and factory flag is
     * replaced.
     */
    public void addParameter(Parameter p) {
        mContext.getContentResolver().insert(EMParameterTable.TABLE_CONTENT_URI(),
                EMParameterTable.getContentValues(p.mEMOTAParameters, p));
    }
}
