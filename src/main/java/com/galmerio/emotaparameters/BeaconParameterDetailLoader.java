/*
 * Feeds a Callbacks listener the rows behind a content Uri. For loader id 1 it builds a
 * CursorLoader with the given projection and the selection FACTORY == 0, then passes each finished
 * cursor to swapEditCursor. When that loader resets it passes null, so the listener lets go of the
 * old cursor. Every other id gets no loader and is ignored in both callbacks.
 */
package com.galmerio.emotaparameters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.CursorAdapter;

import java.util.ArrayList;

public class BeaconParameterDetailLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;
    private BeaconParameterListActivity mBeaconParameterListActivity;

    public Uri mUri;
    private String[] mProjection;
    private String mSelection;
    static private final String TAG="BeaconPDetailLoader";

    public int editcount;

    private ArrayList<CursorAdapter> mAdapters = new ArrayList<>();


    private Callbacks mCallbacks = sDummyCallbacks;

    public interface Callbacks {
        public void swapEditCursor(Cursor c);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void swapEditCursor(Cursor c) {

        }
    };


    BeaconParameterDetailLoader(Context c, Uri uri, Callbacks callbacks, String[] projection) {
        Log.d(TAG, "BeaconParameterDetailLoader");
        mContext=c;
        // The context must be a BeaconParameterListActivity; any other context makes this cast
        // throw ClassCastException.
        mBeaconParameterListActivity= (BeaconParameterListActivity) mContext;
        mUri = uri;
        mCallbacks = callbacks;
        mProjection = projection;
        // No selection arguments are passed, so the filter is fixed at rows whose FACTORY column
        // is zero.
        mSelection = "FACTORY == 0 ";
    }



    public void addAdapter(CursorAdapter cursorAdapter) {
        mAdapters.add(cursorAdapter);
    }

    public void removeAdapter(CursorAdapter cursorAdapter) {
        // ArrayList.remove drops only the first matching entry, so an adapter added twice needs
        // two removals.
        mAdapters.remove(cursorAdapter);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            // loads the non-factory rows
            return new CursorLoader(mContext, mUri, mProjection, mSelection, null, null);
        } else {
            return null;
        }
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished "+loader.getId());
        // The id check mirrors onCreateLoader, so only the cursor from loader 1 ever reaches
        // swapEditCursor.
        if (loader.getId()==1) {
            mCallbacks.swapEditCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        if (loader.getId()==1) {
            mCallbacks.swapEditCursor(null);
        }
    }
}
