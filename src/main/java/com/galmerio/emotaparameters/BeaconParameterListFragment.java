/*
 * Lists a beacon's parameter rows in a RecyclerView whose adapter wraps a CursorAdapter fetched
 * from the host activity, which must implement Callbacks and also be a
 * BeaconParameterListActivity. Each bound row shows the parameter index, a packet type name (or a
 * blank label when the DATA blob is zero) and three on/off images. Every tap goes through
 * onListItemClick to the activity with the cursor, the row position and a RowSelect code. The
 * parallel arrays mBeaconDeviceColumns and mBeaconParameterListItemViewIds, turned into view-id
 * maps by the static block, decide which cursor column feeds each view, so their order must match
 * the cursor's columns.
 */
package com.galmerio.emotaparameters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * A fragment representing a list of beacon parameters.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class BeaconParameterListFragment extends Fragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(Cursor c, int pos, int id) {
        }

        @Override
        public void onItemSelected(int pos, int id) {
        }

        @Override
        public BeaconParameterListLoader getListLoader() {
            return null;
        }

        @Override
        public BeaconParameterListAdapter getListAdapter() {
            return null;
        }
    };

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Set by setLoader/setAdapter and the setBeacon variants, but onCreate and onViewCreated
     * overwrite both with the activity's getListLoader and getListAdapter results.
     */
    BeaconParameterListAdapter mAdapter;
    BeaconParameterListLoader mLoader;
    BeaconParameterListActivity mActivity;
    RecyclerView mRecyclerView;
    Resources r;

    static private final String TAG="BeaconPListFragment";

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Cursor c, int pos, int id);
        public void onItemSelected(int pos, int id);
        public BeaconParameterListLoader getListLoader();
        public BeaconParameterListAdapter getListAdapter();
    }

    public BeaconParameterListFragment() {
        Log.d(TAG, "BeaconParameterListFragment()");
    }

    /**
     * Returns the static array itself, not a copy, so a caller that writes into it changes the
     * column order every row bind relies on.
     */
    public static String[] getCursorColumns() {
        return mBeaconDeviceColumns;
    }

    public static String[] getEditCursorColumns() {
        return mEditBeaconDeviceColumns;
    }

    public static int[] getViewIds() {
        return mBeaconParameterListItemViewIds;
    }

    public void setLoader(BeaconParameterListLoader l) { mLoader = l; }
    public void setAdapter(BeaconParameterListAdapter a) { mAdapter = a; }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        Activity activity = getActivity();
        // Repeats the check from onAttach, which runs first; the loader and adapter read here are
        // fetched again in onViewCreated, so the later values win.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        Log.d(TAG, "onCreate set callbacks");
        mLoader = mCallbacks.getListLoader();
        mAdapter = mCallbacks.getListAdapter();
        Log.d(TAG, "onCreate done");


    }

    public void setBeaconAdapter(BeaconParameterListAdapter a) {
        mAdapter=a;
    }
    public void setBeaconLoader(BeaconParameterListLoader l) { mLoader=l;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_beaconparameters_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreate");
        // Fetched again so the recycler wraps whatever adapter the activity holds when the view is
        // built; a null adapter here would make the wrapper throw on its first count or observer
        // registration.
        mLoader = mCallbacks.getListLoader();
        mAdapter = mCallbacks.getListAdapter();
        // Throws ClassCastException unless the host is a BeaconParameterListActivity, on top of
        // the Callbacks rule.
        mActivity= (BeaconParameterListActivity)this.getActivity();

        View RecyclerView = view.findViewById(R.id.beaconparameters_list_recycle_view);
        mRecyclerView = (RecyclerView) RecyclerView;
        // Setting the adapter makes the RecyclerView register its observer, which in turn hooks
        // the wrapper's DataSetObserver onto mAdapter, so cursor changes start redrawing rows from
        // here on.
        mRecyclerView.setAdapter(new BeaconParameterListItemRecyclerViewAdapter(this.getActivity(),  mAdapter));
        // The header is looked up in the activity's layout, not in this fragment's view, and is
        // only shown when that layout includes it.
        View vv = mActivity.findViewById(R.id.beaconparameters_list_slot_header_include);
        if (vv!=null) {
            vv.setVisibility(View.VISIBLE);
        }
        view.requestLayout();
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
        }
        Toolbar toolbar = (Toolbar)mActivity.findViewById(R.id.toolbar);
        if( toolbar != null )
        {
            String s = getResources().getString(R.string.parameter_list_title);
            toolbar.setTitle(s);
        }


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

    }

    
    /**
     * Runs before onCreate, so mCallbacks holds the activity before any later callback reads it; a
     * host without Callbacks fails here with IllegalStateException.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach ");
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        Log.d(TAG, "onAttach set callbacks");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
    }

    /**
     * The id argument is a RowSelect code, not a row id: row taps pass 0 (RowSelectAll) and the
     * three image taps pass RowSelectActive, RowSelectFactory or RowSelectEdited.
     */
    public void onListItemClick(int position, int id) {
        Log.d(TAG, "onListItemClick "+position);
        // CursorAdapter.getItem moves the adapter's cursor to position and returns it, so cc below
        // is that same cursor, already sitting on the tapped row when the activity receives it.
        Cursor c = (Cursor)mAdapter.getItem(position);
        Cursor cc = mAdapter.getCursor();
        int idx = c.getColumnIndex("PARAMETER_INDEX");
        int param_index = c.getInt(idx);
        mCallbacks.onItemSelected(cc, position, id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");

        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        // Taking the recycler's adapter away takes its observer off the shared list adapter.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

    }

    //****************************************************
    // Helper functions
    //****************************************************

    private int byteArrayFirstDiff(byte[] adata, byte[] bdata) {
        final int vRet=-1;
        if (adata!=null && bdata!=null && adata.length==bdata.length) {
            for (int i=0; i<adata.length; i++) {
                if (adata[i]!=bdata[i]) {
                    return i;
                }
            }
        }
        return vRet;
    }


    /**
     * True only for two non-null arrays of equal length and content; two nulls, or one empty and
     * one null, give false.
     */
    private boolean byteArrayEquals(byte[] adata, byte[] bdata) {
        boolean vRet=false;
        if (adata!=null && bdata!=null && adata.length==bdata.length) {
            for (int i=0; i<adata.length; i++) {
                if (adata[i]!=bdata[i]) {
                    return vRet;
                }
            }
            vRet=true;
        }
        return vRet;
    }

    /**
     * Index 0 is the off image and index 1 the on image; bind picks 1 for any non-zero column
     * value, so ACTIVE = 2 still shows on.
     */
    static final int[] yesnoimageresources = {R.drawable.beaconparameterlistoff, R.drawable.beaconparameterliston}
                    ;

    /**
     * Indexed by packet type: 0 to 5 and 10 have names, while 6 to 9 map to the blank string, so
     * valid types run 0 to 10.
     */
    int[] TypeNamesResources =
                    {R.string.embc_name,
                     R.string.ibeacon_name,
                     R.string.altbeacon_name,
                     R.string.eddystone_uid,
                     R.string.eddystone_url,
                     R.string.eddystone_tlm,
                     R.string.blank,
                     R.string.blank,
                     R.string.blank,
                     R.string.blank,
                     R.string.emota_name };

    /**
     * Bounds-checks ptype against TypeNamesResources, so 3 gives eddystone_uid while -1 or 11 give
     * beacon_unknown instead of throwing.
     */
    int getResourceFromPacketType(int ptype) {
        if (ptype >= 0 && ptype < TypeNamesResources.length) {
            return TypeNamesResources[ptype];
        } else {
            return R.string.beacon_unknown;
        }
    }

    public class BeaconParameterListItemRecyclerViewAdapter
                    extends RecyclerView.Adapter<BeaconParameterListItemRecyclerViewAdapter.ViewHolder> {

        protected final Context mContext;
        protected CursorAdapter mCursorAdapter;
        protected DataSetObservable mDataSetObservable;
        protected DataSetObserver mDataSetObserver;
        /**
         * Points at the adapter itself so the anonymous observer below can call
         * notifyDataSetChanged on it.
         */
        BeaconParameterListItemRecyclerViewAdapter mMe;

        protected BeaconParameterListItemRecyclerViewAdapter(Context context, CursorAdapter c) {
            mContext = context;
            mCursorAdapter=c;
            mDataSetObservable = new DataSetObservable();
            mMe=this;

            // When the shared CursorAdapter reports a change, every row is rebound; invalidation
            // is ignored, so rows keep their last contents until a change arrives.
            mDataSetObserver = new DataSetObserver() {

                @Override
                public void onChanged() {
                    mMe.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {

                }
            };

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.beaconparameters_list_content, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {


            // Fragment.getResources throws once the fragment is detached, so rows bound after
            // detach are left as they are.
            if (isAdded()) {
                final ViewHolder finalholder = holder;
                Cursor cursor = mCursorAdapter.getCursor();

                // The map is filled by the static block at class load, so this branch only runs if
                // something sets it to null; normally the array positions themselves serve as
                // cursor column indexes, which holds only while the cursor's columns come in
                // mBeaconDeviceColumns order.
                if (mapRid_ColumnId==null) {
                    // figure out the column indexes
                    mapRid_ColumnId=new HashMap<Integer, Integer>();
                    // Both arrays are walked by the same index, so they must keep the same length,
                    // now 15 each.
                    for (int i = 0; i < mBeaconParameterListItemViewIds.length; i++) {
                        int idx = cursor.getColumnIndex(mBeaconDeviceColumns[i]);
                        mapRid_ColumnId.put(mBeaconParameterListItemViewIds[i], Integer.valueOf(idx));
                    }
                }

                // The cursor is the one the CursorAdapter owns, so this moves its shared position;
                // every read below depends on this move.
                cursor.moveToPosition(position);


                int idx = cursor.getColumnIndex("DATA");
                byte[] data = cursor.getBlob(idx);
                boolean datazero=Utils.isZero(data);

                // Through the map, packetId reads column 2 (PARAMETER_INDEX), packetType column 3
                // (ADVERTISEMENTTYPE), imageActive column 7 (ACTIVE), imageFactory column 10
                // (FACTORYDIFF) and imageEdited column 12 (EDITED).
                int packetIndex = cursor.getInt(mapRid_ColumnId.get(R.id.packetId));
                int packetType = cursor.getInt(mapRid_ColumnId.get(R.id.packetType));
                int packetActive = cursor.getInt(mapRid_ColumnId.get(R.id.imageActive));
                int packetFactory = cursor.getInt(mapRid_ColumnId.get(R.id.imageFactory));
                int packetEdited = cursor.getInt(mapRid_ColumnId.get(R.id.imageEdited));

                String piFormat = getResources().getString(R.string.parameterListIndexFormat);

                holder.packetIndex.setText(String.format(piFormat, packetIndex));

                // An out-of-range type is only logged; getResourceFromPacketType then shows
                // beacon_unknown rather than failing.
                if (packetType < 0 || packetType >= TypeNamesResources.length ) {
                    Log.d(TAG, String.format("bad packet type %d", packetType));
                }


                // A zero DATA blob wins over the type, so such a row reads as blank even with a
                // valid type.
                if (datazero) {
                    holder.packetType.setText(R.string.beacon_blank);
                } else {
                    holder.packetType.setText( getResourceFromPacketType(packetType));
                }

                // draw the images
                holder.packetActiveButton.setImageResource((packetActive != 0) ? yesnoimageresources[1] : yesnoimageresources[0]);
                holder.packetFactoryButton.setImageResource((packetFactory != 0) ? yesnoimageresources[1] : yesnoimageresources[0]);
                holder.packetEditedButton.setImageResource((packetEdited != 0) ? yesnoimageresources[1] : yesnoimageresources[0]);

                // Listeners are replaced on every bind and read getAdapterPosition at click time,
                // so a recycled or shifted row reports its current position rather than the one it
                // was bound at.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BeaconParameterListFragment.this.onListItemClick(finalholder.getAdapterPosition(), 0);
                    }
                });

                holder.packetActiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BeaconParameterListFragment.this.onListItemClick(finalholder.getAdapterPosition(), RowSelectActive);
                    }
                });

                holder.packetFactoryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BeaconParameterListFragment.this.onListItemClick(finalholder.getAdapterPosition(), RowSelectFactory);
                    }
                });


                holder.packetEditedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BeaconParameterListFragment.this.onListItemClick(finalholder.getAdapterPosition(), RowSelectEdited);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // CursorAdapter.getCount gives 0 when it has no cursor, so the list stays empty and
            // onBindViewHolder never touches a missing cursor.
            return mCursorAdapter.getCount();
        }


        /**
         * Registers on the fragment's mAdapter, not mCursorAdapter; they are the same object when
         * onViewCreated builds this wrapper, so mAdapter must not be replaced while the recycler
         * holds it or the unregister below targets a different adapter.
         */
        @Override
        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            super.registerAdapterDataObserver(observer);
            mAdapter.registerDataSetObserver(mDataSetObserver);

        }

        @Override
        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            super.unregisterAdapterDataObserver(observer);
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }


        public void setAdapter(BeaconParameterListItemRecyclerViewAdapter beaconListItemRecyclerViewAdapter) {
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView packetIndex;
            TextView packetType;
            ImageView packetActiveButton;
            ImageView packetFactoryButton;
            ImageView packetEditedButton;

            View mView;
            HashMap<Integer, View> views=new HashMap<Integer, View>();

            /**
             * Each row's child views are looked up once, when the row is inflated, and kept both
             * in fields and in the views map by id.
             */
            public ViewHolder(View view) {
                super(view);
                mView = view;

                // add all the views to the holder
                packetIndex = addTextView(R.id.packetId);
                packetType = addTextView(R.id.packetType);
                packetActiveButton = addImageView(R.id.imageActive);
                packetEditedButton = addImageView(R.id.imageEdited);
                packetFactoryButton = addImageView(R.id.imageFactory);
            }

            public View getView(int id) {
                return views.get(Integer.valueOf(id));
            }

            /**
             * findViewById returns null for an id missing from the row layout and that null is
             * stored as is; a view of another type throws ClassCastException at the cast.
             */
            public TextView addTextView(int id) {
                TextView v = (TextView) mView.findViewById(id);
                views.put(id,v);
                return v;
            }

            public CheckBox addCheckBox(int id) {
                CheckBox v = (CheckBox) mView.findViewById(id);
                views.put(id,v);
                return v;
            }

            public Button addButtonView(int id) {
                Button v = (Button) mView.findViewById(id);
                views.put(id,v);
                return v;
            }

            public ImageButton addImageButtonView(int id) {
                ImageButton v = (ImageButton) mView.findViewById(id);
                views.put(id,v);
                return v;
            }


            public ImageView addImageView(int id) {
                ImageView v = (ImageView) mView.findViewById(id);
                views.put(id,v);
                return v;
            }

        }
    }

    /**
     * The same columns as mBeaconDeviceColumns minus FACTORYDIFF and EDITED, 13 in all, handed out
     * through getEditCursorColumns.
     */
    public static String[] mEditBeaconDeviceColumns ={
            "_id",
            "DEVICEADDRESS",
            "PARAMETER_INDEX",
            "ADVERTISEMENTTYPE",
            "INTERVAL",
            "PHASE",
            "POWER",
            "ACTIVE",
            "ADDRESS",
            "FIRMWAREVERSION",
            "FACTORY",
            "SPECIAL",
            "DATA"
            };

    /**
     * Position i here is the cursor column index that mapRid_ColumnId assumes for view id i in
     * mBeaconParameterListItemViewIds, so inserting or moving a column shifts which value each
     * view shows.
     */
    public static String[] mBeaconDeviceColumns ={
            "_id",
            "DEVICEADDRESS",
            "PARAMETER_INDEX",

            // these are the beacon device parameters
            "ADVERTISEMENTTYPE",
            "INTERVAL",
            "PHASE",
            "POWER",
            "ACTIVE",
            "ADDRESS",
            "FIRMWAREVERSION",

            "FACTORYDIFF",
            "FACTORY",

            "EDITED",

            "SPECIAL",
            // stored as blob in database
            "DATA",


    };

    /**
     * A 0 entry means no view shows that column; non-zero entries must sit at the same index as
     * their column in mBeaconDeviceColumns.
     */
    public  static int[] mBeaconParameterListItemViewIds = {
            0,
            0,
            // this is the view that indicates the PARAMETER_INDEX
            R.id.packetId,

            // this is the view that indicates the TYPE of this packet (slot)
            R.id.packetType,
            0,
            0,
            0,

            // yes/no image view
            // the value of this column is zero or not zero
            R.id.imageActive,
            0,
            0,

            // yes/no image view
            // the value of this column is  zero or not zero
            R.id.imageFactory,
            0,

            // yes/no image view
            R.id.imageEdited,
            0,
            0,
    };

    // maps the view resource to the column name in mBeaconDeviceColumns
    public static HashMap<Integer, String> mapRid_ColumnName =new HashMap<Integer, String>();
    // maps the view resource to the column index relative to mBeaconDeviceColumns
    public static HashMap<Integer, Integer> mapRid_ColumnId =new HashMap<Integer, Integer>();

    static {
        // Every 0 entry lands on the same key 0 and each put overwrites the last, so key 0 ends up
        // mapped to index 14 and DATA.
        for (int i=0; i<mBeaconParameterListItemViewIds.length; i++) {
            mapRid_ColumnName.put(mBeaconParameterListItemViewIds[i], mBeaconDeviceColumns[i]);
            mapRid_ColumnId.put(mBeaconParameterListItemViewIds[i], Integer.valueOf(i));
        }
    }

    /**
     * Codes passed as the id argument of onItemSelected to say which part of a row was tapped;
     * RowSelectAll equals the literal 0 used for row-body taps.
     */
    public static final int RowSelectAll=0;
    public static final int RowSelectFactory=1;
    public static final int RowSelectEdited=2;
    public static final int RowSelectActive=3;

}
