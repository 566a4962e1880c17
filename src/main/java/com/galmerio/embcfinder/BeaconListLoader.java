package com.galmerio.embcfinder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.CursorAdapter;

/**
 * <b>Program Description:</b><br>
 * <p/>
 * <p>
 * Data Loader for EM Beacon Cursore List
 * <p/>
 * <br>
 * <br>
 */
public class BeaconListLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "BeaconListLoader";
    private String[] mProjection;
    private String mWhere;
    private String mSort;
    private Context mContext;
    public Uri mUri;
    private CursorAdapter mAdapter;
    private BeaconListFragment mFragment;

    /**
     * Main constructor
     *
     * @param context Application Context
     * @param uri     Android standard URI to pull data from
     * @param adapter CursorAdapter that we are using to display
     * @param frag    Fragment supplying the default cursor columns
     */
    BeaconListLoader(Context context, Uri uri, CursorAdapter adapter, BeaconListFragment frag) {
        mContext = context;
        mUri = uri;
        mAdapter = adapter;
        mFragment = frag;
    }

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This must run first so the CursorLoader gets the projection, filter and sort for this
        // request.
        setValuesFromBundle(args);
        CursorLoader cursorLoader = null;
        // Only loader id 0 is built. Any other id returns null, which LoaderManager cannot use.
        if (id == 0) {
            cursorLoader = new CursorLoader(mContext, mUri, mProjection,
                    mWhere, null, mSort);
            cursorLoader.setUpdateThrottle(1000L); // At most one update per 1000ms
            Log.d(TAG, "onCreateLoader Where " + mWhere + " Sort " + mSort);
        }
        return cursorLoader;
    }

    private void setValuesFromBundle(Bundle args) {
        // When args is null the values from the previous load are kept. When a key is absent,
        // getString returns null and the default below is used instead.
        if (args != null) {
            mProjection = args.getStringArray("COLUMNS");
            mSort = args.getString("SORT");
            mWhere = args.getString("WHERE");
        }
        if (mProjection == null || mProjection.length == 0) {
            mProjection = mFragment.getCursorColumns();
        }
        if (mSort == null || mSort.length() == 0) {
            mSort = "ADDRESS,TYPE";
        }
        if (mWhere == null || mWhere.length() == 0) {
            mWhere = "TYPE >= 0 ";  //Default is all valid  beacons
        }
    }

    // Called when a previously created loader has finished loading
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list should now be shown.
        if (loader.getId() == 0) {
            // swapCursor hands back the old cursor without closing it. The loader owns and closes
            // its cursors.
            mAdapter.swapCursor(data);
        }

    }

    // Called when a previously created loader is reset, making the data
    // unavailable
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Reset Cursor from Loader to null.
        if (loader.getId() == 0) {
            // Drop the adapter's reference so it stops reading a cursor the loader is about to
            // close.
            mAdapter.swapCursor(null);
        }

    }

}
