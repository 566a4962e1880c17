/*
 * Shows the Devices table in a ListView through a CursorAdapter that BeaconListLoader fills under
 * loader id 0. The loader starts without arguments in onCreateView. The host activity calls
 * restartLoader with WHERE and SORT arguments when the sort dialog closes, which replaces the
 * query of that same loader. A tap reads the address, name and type of the tapped row and opens
 * the matching screen; a tap on any other kind does nothing.
 */
package com.galmerio.embcfinder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.blefota_updater.BleFotaActivity;
import com.galmerio.embeaconlib.IEMBluetoothAdvertisement;
import com.galmerio.embeaconlib.database.EMDevice;
import com.galmerio.emotaparameters.BeaconParameterListActivity;

/**
 * The devices of the Devices table, kept current by loader 0. A tap on an EMOTA beacon opens its
 * parameters, on a FOTA beacon the firmware update.
 */
public class BeaconListFragment extends Fragment {

    /**
     * Created with a null cursor, so the list stays empty until a cursor is set on it.
     */
    private CursorAdapter mAdapter;
    private BeaconListLoader mLoader;

    public String[] getCursorColumns() {
        return EMDevice.getTableColumns();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacon_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.beacon_list);
        mAdapter = new BeaconCursorAdapter(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A CursorAdapter's getItem returns its cursor moved to that position, so
                // openBeacon reads the tapped row.
                openBeacon((Cursor) mAdapter.getItem(position));
            }
        });
        mLoader = new BeaconListLoader(getActivity(), EMDevice.TABLE_CONTENT_URI(), mAdapter, this);
        // With null arguments the first load carries no WHERE or SORT from this fragment.
        // initLoader reuses loader 0 if it already exists, for example after the view is
        // recreated.
        getLoaderManager().initLoader(0, null, mLoader);
        return view;
    }

    /**
     * Loads again with the WHERE and SORT of args.
     */
    public void restartLoader(Bundle args) {
        // Restarting the same id drops the previous query and builds a new one from args, using
        // the same callbacks object.
        getLoaderManager().restartLoader(0, args, mLoader);
    }

    private void openBeacon(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
        String address = c.getString(c.getColumnIndexOrThrow(EMDevice.ADDRESS));
        String name = c.getString(c.getColumnIndexOrThrow(EMDevice.NAME));
        int type = c.getInt(c.getColumnIndexOrThrow(EMDevice.TYPE));
        if (type == IEMBluetoothAdvertisement.EMOTA_TYPE_ID) {
            // The cursor itself is passed on, still positioned at the tapped row.
            BeaconParameterListActivity.startActivity(getActivity(), c, address, name);
        } else if (type == IEMBluetoothAdvertisement.FOTA_TYPE_ID) {
            Intent intent = new Intent(getActivity(), BleFotaActivity.class);
            // The firmware screen receives only the address.
            intent.putExtra(BleFotaActivity.EXTRAS_DEVICE_ADDRESS, address);
            startActivity(intent);
        }
    }

    private static class BeaconCursorAdapter extends CursorAdapter {
        private final CharSequence[] mKinds;

        BeaconCursorAdapter(Context context) {
            super(context, null, 0);
            // Looked up once per adapter and indexed by the type column.
            mKinds = context.getResources().getTextArray(R.array.beacon_type_names);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.beacon_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int type = cursor.getInt(cursor.getColumnIndexOrThrow(EMDevice.TYPE));
            ((TextView) view.findViewById(R.id.beacon_name)).setText(cursor.getString(cursor.getColumnIndexOrThrow(EMDevice.NAME)));
            ((TextView) view.findViewById(R.id.beacon_address)).setText(cursor.getString(cursor.getColumnIndexOrThrow(EMDevice.ADDRESS)));
            ((TextView) view.findViewById(R.id.beacon_rssi)).setText(context.getString(R.string.beacon_rssi,
                    cursor.getInt(cursor.getColumnIndexOrThrow(EMDevice.RSSI))));
            ((TextView) view.findViewById(R.id.beacon_kind)).setText(type >= 0 && type < mKinds.length
                    ? mKinds[type] : context.getString(R.string.beacon_unknown));
        }
    }
}
