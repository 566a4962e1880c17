/*
 * Hosts the beacon list and owns the scan lifecycle. onCreate sets up the database and binds
 * EMBluetoothLeService; a scan starts once the activity has started and the service is connected,
 * whichever of the two comes last, and stops in onStop. The database object is handed to the
 * service as the advertisement callback and is exposed to the fragments through IDBCallBacks. When
 * the sort dialog closes, its chosen kinds, field and direction become a WHERE and SORT pair for
 * the list fragment's loader.
 */
package com.galmerio.embcfinder;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.database.EMDatabase;
import com.galmerio.embeaconlib.database.EMSQL;
import com.galmerio.embeaconlib.database.IEMDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The beacon list: scans while it shows, every advertisement stored in the database, and shows the
 * devices in range with the kinds, sort field and direction chosen in SortFragment.
 */
public class BeaconListActivity extends AppCompatActivity implements IDBCallBacks,
        SortFragment.OnSortFragmentInteractionListener {
    private static final String TAG = "BeaconListActivity";

    /**
     * Set up in onCreate and released in onDestroy. The same object is registered with the service
     * to receive every advertisement.
     */
    private IEMDatabase mDb;
    /**
     * Null until onServiceConnected, and again after onServiceDisconnected or onDestroy, so every
     * use checks it first.
     */
    private EMBluetoothLeService mEMBluetoothLeService;
    private BeaconListFragment mListFragment;
    /**
     * Kinds shown, indexed by the *_TYPE_ID of IEMBluetoothAdvertisement.
     */
    private final boolean[] mSelected = {true, true, true, true, true, true, true, true};
    /**
     * These strings go straight into the SORT clause, so the first sort reads "ADDRESS ASC".
     */
    private String mSort = "ADDRESS";
    private String mDirection = "ASC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mListFragment = (BeaconListFragment) getSupportFragmentManager().findFragmentById(R.id.beacon_list_fragment);

        // The database exists before the bind, because onServiceConnected calls startScan, which
        // passes mDb to the service.
        mDb = EMDatabase.setupDB(this, mEMBluetoothLeServiceConnection);
        bindService(new Intent(this, EMBluetoothLeService.class), mEMBluetoothLeServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Scans while the list shows; the beacon screens on top use the same service and database.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the service is not bound yet, so this does nothing and
        // onServiceConnected starts the scan instead.
        startScan();
    }

    @Override
    protected void onStop() {
        if (mEMBluetoothLeService != null) {
            mEMBluetoothLeService.stopLeScan();
        }
        super.onStop();
    }

    private void startScan() {
        if (mEMBluetoothLeService != null) {
            // Registers mDb again before every start, so results reach this database even after
            // another screen has set its own callback on the shared service.
            mEMBluetoothLeService.initializeForScan(mDb);
            mEMBluetoothLeService.startLeScan();
        }
    }

    @Override
    protected void onDestroy() {
        if (mEMBluetoothLeService != null) {
            // Passes mDb so that the service drops the callback only while it is still this one.
            mEMBluetoothLeService.uninitializeForScan(mDb);
            unbindService(mEMBluetoothLeServiceConnection);
            mEMBluetoothLeService = null;
        }
        // Runs even when the service never connected, because mDb is always set up in onCreate.
        mDb.unsetupDb(this, mEMBluetoothLeServiceConnection);
        super.onDestroy();
    }

    private final ServiceConnection mEMBluetoothLeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected");
            mEMBluetoothLeService = ((EMBluetoothLeService.LocalBinder) iBinder).getService();
            // Covers the usual order, where onStart ran before the binding completed.
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mEMBluetoothLeService = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.beacon_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort) {
            // The order of these labels must follow the type ids, because the dialog's checks
            // index mSelected.
            CharSequence[] labels = getResources().getTextArray(R.array.beacon_type_names);
            SortFragment.newInstance(labels, mSelected, mSort, mDirection).show(getSupportFragmentManager(), "sort");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * SortFragment has written the checks into mSelected already; list holds the checked labels.
     */
    @Override
    public void onSortFragmentInteraction(List<String> list, String sort, String direction) {
        mSort = sort;
        mDirection = direction;
        List<CharSequence> labels = Arrays.asList(getResources().getTextArray(R.array.beacon_type_names));
        List<String> types = new ArrayList<>();
        // The position of a label in the resource array is its type id. Labels found at positions
        // 0 and 3 give "TYPE IN (0,3)", and a label that is not found gives -1.
        for (String label : list) {
            types.add(String.valueOf(labels.indexOf(label)));
        }
        Bundle args = new Bundle();
        args.putString("WHERE", "TYPE IN (" + TextUtils.join(",", types) + ")");
        // For example, "ADDRESS" and "ASC" give "ADDRESS ASC".
        args.putString("SORT", sort + " " + direction);
        mListFragment.restartLoader(args);
    }

    @Override
    public EMSQL getEMSQL() {
        // The IDBCallBacks accessors hand out the database set up in onCreate.
        return mDb.getSQL();
    }

    @Override
    public IEMDatabase getEMBluetoothDatabase() {
        return mDb;
    }
}
