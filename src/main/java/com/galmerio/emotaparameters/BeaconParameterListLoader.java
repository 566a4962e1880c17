/*
 * Filters the parameter table to one device and hands the result to a CursorAdapter. The loader
 * owns each cursor it delivers. swapCursor gives the old cursor back without closing it, so the
 * adapter never closes a cursor the loader still manages. onLoaderReset empties the adapter before
 * the loader closes its last cursor.
 */
package com.galmerio.emotaparameters;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.CursorAdapter;

import com.galmerio.embeaconlib.database.EMParameterTable;

/**
 * Loader 0 of BeaconParameterListActivity: the display rows of its beacon in PARAMETER_INDEX order,
 * swapped into the list adapter.
 */
public class BeaconParameterListLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private final BeaconParameterListActivity mActivity;
    private final Uri mUri;
    private final CursorAdapter mAdapter;
    private final String[] mProjection;

    BeaconParameterListLoader(BeaconParameterListActivity activity, Uri uri, CursorAdapter adapter, String[] projection) {
        mActivity = activity;
        mUri = uri;
        mAdapter = adapter;
        mProjection = projection;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The address is read from the activity only when the loader is created. A later change to
        // mBeaconAddress takes effect only after the loader is restarted.
        return new CursorLoader(mActivity, mUri, mProjection, EMParameterTable.DEVICE_COLUMN + " = ?",
                new String[]{mActivity.mBeaconAddress}, EMParameterTable.PARAMETER_INDEX_COLUMN);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each reload replaces the adapter's cursor, so the list always shows the newest query
        // result.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null leaves the list empty and stops the adapter from touching a cursor that
        // is about to be closed.
        mAdapter.swapCursor(null);
    }
}
