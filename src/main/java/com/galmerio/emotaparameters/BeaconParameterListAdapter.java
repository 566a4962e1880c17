/*
 * Binds cursor columns to row views exactly as SimpleCursorAdapter does, adding only a public
 * EMOTAParameters field that the shown code never assigns or reads.
 */
package com.galmerio.emotaparameters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.galmerio.embeaconlib.EMOTAParameters;

/**
 * Holds the display rows of the beacon's slots; BeaconParameterListFragment shows them.
 */
public class BeaconParameterListAdapter extends SimpleCursorAdapter {
    public EMOTAParameters mEMOTAParameters;

    public BeaconParameterListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
