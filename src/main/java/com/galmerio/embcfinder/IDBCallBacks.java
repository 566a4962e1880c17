/*
 * Callback interface exposing the beacon library's SQL helper and database.
 */
package com.galmerio.embcfinder;

import com.galmerio.embeaconlib.database.EMSQL;
import com.galmerio.embeaconlib.database.IEMDatabase;

public interface IDBCallBacks {

    EMSQL getEMSQL();

    IEMDatabase getEMBluetoothDatabase();
}
