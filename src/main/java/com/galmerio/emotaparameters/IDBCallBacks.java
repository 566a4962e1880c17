/*
 * Declares two getters, one returning an EMSQL and one an IEMDatabase.
 */
package com.galmerio.emotaparameters;

import com.galmerio.embeaconlib.database.EMSQL;
import com.galmerio.embeaconlib.database.IEMDatabase;

public interface IDBCallBacks {
    EMSQL getEMSQL();

    IEMDatabase getEMBluetoothDatabase();
}
