/*
 * Connects to a Bluetooth LE beacon through a bound service, reads its firmware version, factory
 * defaults and current parameter slots into a local database, and lets the user browse and edit
 * them. User edits go into a separate edit table, and from there they are written to the beacon's
 * RAM and optionally its NVM. Control runs from onCreate, which clears the edit table, builds the
 * loaders and fragments, and binds the service, to onServiceConnected, which builds the OTA
 * handler and parameter objects and connects. The GATT observer then starts the background fetch
 * once the OTA service is found. A back press at list level opens a dialog, and the user's choice
 * there sets off a chain of RAM write, NVM write and reboot, and disconnect. The unlock key kept
 * in shared preferences is sent with the unlock, NVM and reboot commands.
 */
package com.galmerio.emotaparameters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import com.galmerio.embeaconlib.EMOTAParameters;
import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;
import com.galmerio.embeaconlib.database.EMContentProvider;
import com.galmerio.embeaconlib.database.EMDatabase;
import com.galmerio.embeaconlib.database.EMParameterTable;
import com.galmerio.embeaconlib.database.EMSQL;
import com.galmerio.embeaconlib.database.IEMDatabase;
import com.galmerio.embeaconlib.embeaconspecific.Utils;
import com.galmerio.embeaconlib.parameters.CommonParameterValues;
import com.galmerio.embeaconlib.parameters.IParameterValues;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes;
import com.galmerio.inputdialog.InputAlertDialogs;
import com.galmerio.layoutlibrary.BeaconParametersHeaderView;
import com.galmerio.layoutlibrary.EMSettingsActivity;
import com.galmerio.layoutlibrary.InfoActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An activity representing the list of parameters of a connected beacon.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link BeaconParameterListFragment} and the item details
 * are a {@link BeaconParameterDetailFragment}.
 * <p>
 *
 * This activity also implements the required
 * {@link BeaconParameterListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class BeaconParameterListActivity extends AppCompatActivity implements BeaconParameterListFragment.Callbacks,
        IDBCallBacks {

    /**
     * Log tag; it is also used as the prefix for the name of the thread that writes the unlock
     * key.
     */
    private static final String TAG = "BeaconPListActivity";

    public BeaconParameterListActivity() {
        Log.d(TAG, "BeaconParameterListActivity()");
    }

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    /**
     * Created in onServiceConnected, so it is null until the Bluetooth service is bound. The
     * loaders, fragments and write paths all reach the beacon through this object.
     */
    public EMOTAParameters mEMOTAParameters;
    /**
     * Created together with mEMOTAParameters when the service connects. The reboot, FOTA reboot,
     * NVM write and key write commands all go through it.
     */
    public EMOTAServiceHandler mEMOTAServiceHandler;
    private static final String EXTRAS_FRAGMENT = "FRAGMENT";
    private static final String EXTRAS_PARAMETER_IDX = "PARAMETER_IDX";
    /**
     * Position of the parameter shown in the detail fragment, or -1 when none is open. It is saved
     * and restored across recreation.
     */
    private int mParameterIdx;
    /**
     * 0 while the list fragment is shown and 1 while the detail fragment is shown. onCreate uses
     * it to decide which fragment to restore.
     */
    private Integer mFragmentId;

    private BluetoothManager mBluetoothManager;
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Address of the beacon, in colon-separated hex byte form as consumed by decimaladdress. It is
     * used for the connect call, for the factory-row query and for the header.
     */
    String mBeaconAddress;
    private BluetoothGatt mBluetoothGatt;
    private EMBluetoothLeService mEMBluetoothLeService;

    private BeaconParametersHeaderView mHeaderView;
    private String mBeaconName;

    private boolean mIsBusy;    /* fetching from the beacon is in progress */

    private MyContentObserver mContentObserver;
    private BeaconParameterDetailLoader mEditLoader;
    BeaconParameterListLoader mLoader;
    BeaconParameterListFragment mParameterListFragment;
    BeaconParameterDetailFragment mParameterDetailFragment;

    /**
     * Set only when the background fetch succeeds. Until then, list taps only show a waiting
     * toast.
     */
    private boolean mParametersRead;
    /**
     * Raw version bytes from the beacon. They are stamped onto every parameter the read callback
     * stores, so they must be set before any slot is read.
     */
    private byte[] mFirmwareVersion;
    private EMOTAParameters.ProcessParameterCallback mParameterReadCallback;
    /**
     * Holds 100 while the fetch runs, then the number of parameter slots actually read.
     */
    private int mParameterCount;

    private IEMDatabase mDb;
    private EMSQL mSql;
    private MyBackDialogListener mBackDialogListener;
    /**
     * Number of pending edits reported by the fragments through setEditCount. It is shown in the
     * back dialog.
     */
    private int mEditCount;
    private Switch sw_log;
    private boolean logOn = false;

/* declare interface for return callback */
    public interface GenericCallback {
        /**
         * Continuation step used to chain the write, reboot and disconnect operations that follow
         * the back dialog.
         */
        void action();
    }

    /**
     * Turns the back-dialog choice into an action chain. Writing NVM first writes RAM, then writes
     * NVM and reboots after a delay, then disconnects. Writing RAM writes and then disconnects.
     * Discarding only disconnects. writeRAM runs synchronously inside this callback, so the next
     * step starts only after every edit row has been attempted.
     */
    class MyBackDialogListener implements BackDialogFragment.OnFragmentInteractionListener {
        @Override
        public void onFragmentInteraction(int result, BackDialogFragment.BackupDialogFragmentStatus statusCallback) {
            final FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();

            if (result == R.id.backdialogwriteNVM) {
                writeRAM(statusCallback, new GenericCallback() {
                    @Override
                    public void action() {
                        writeNVMandReboot(new GenericCallback() {
                            @Override
                            public void action() {
                                disconnectBeacon();
                            }
                        });
                    }
                });
            } else if (result == R.id.backdialogwriteRAM) {
                writeRAM(statusCallback, new GenericCallback() {
                    @Override
                    public void action() {
                        disconnectBeacon();
                    }
                });
            } else if (result == R.id.backdialogdiscard) {
                disconnectBeacon();
            }
        }
    }

    /**
     * Lets the detail fragment reach the loader that watches the edit table.
     */
    public BeaconParameterDetailLoader getEditLoader() {
        return mEditLoader;
    }

    /**
     * Handles two library broadcasts. A reset request is passed to the service. A Bluetooth-on
     * notice tears down and rebuilds the database and the service binding, so a fresh connection
     * is made.
     */
    private final BroadcastReceiver mEMBluetoothLeServiceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.emdeveloper.embeaconlib.ACTION_RESET_BLUETOOTH".equals(action)) {
                ResetBluetooth();
            }
            if("com.emdeveloper.embeaconlib.ACTION_BLUETOOTH_ON".equals(action)) {
                unsetupBluetooth();
                setupBluetooth();
            }
        }
    };


    /**
     * Sets up the database before binding, because onServiceConnected passes mDb and mSql on to
     * the parameter object. BIND_AUTO_CREATE starts the service if it is not already running.
     */
    private void setupBluetooth() {
        Log.d(TAG, "setupBluetooth");
        mDb = EMDatabase.setupDB(this, mEMBluetoothLeServiceConnection);
        mSql = mDb.getSQL();

        Intent EMBluetoothLeServiceIntent = new Intent(this, EMBluetoothLeService.class);
        bindService(EMBluetoothLeServiceIntent, mEMBluetoothLeServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Reverses setupBluetooth, and it is guarded by null checks so that it can run more than once,
     * for example from the receiver and again from onDestroy. It unbinds only when a service
     * instance was actually obtained.
     */
    private void unsetupBluetooth() {
        Log.d(TAG, "unsetupBluetooth");
        if(mEMBluetoothLeService != null) {
            mEMBluetoothLeService.uninitializeForScan(mDb);
            unbindService(mEMBluetoothLeServiceConnection);
        }
        if (mDb != null)
            mDb.unsetupDb(this, mEMBluetoothLeServiceConnection);
        mDb = null;
        mEMBluetoothLeService = null;
    }

    /**
     * Helper method to launch this activity for the beacon with the given
     * address and name.
     */

    public static void startActivity(Context context, Cursor c, String address, String name) {

        // The address and name travel as extras, and onCreate reads them when there is no saved
        // state.
        Intent detailIntent = new Intent(context, BeaconParameterListActivity.class);

        detailIntent.putExtra(EXTRAS_DEVICE_ADDRESS, address);
        detailIntent.putExtra(EXTRAS_DEVICE_NAME, name);
        context.startActivity(detailIntent);
    }

    /**
     * Shared with the list fragment and the loader. Its cursor supplies the rows that
     * getParameterFromIndex and the edit helpers read by list position.
     */
    BeaconParameterListAdapter mAdapter;
    /**
     * Sets up the UI, the data plumbing and the Bluetooth binding. The list loader (id 0) is not
     * started here but in onServiceConnected, because the adapter needs the parameter object
     * first. The edit loader (id 1) starts at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared on every creation so that list taps are blocked until a new fetch finishes.
        mParametersRead = false;
        int listitem = R.layout.beaconparameters_list_content;
        String[] cursorColumns = BeaconParameterListFragment.getCursorColumns();
        int[] viewIds = BeaconParameterListFragment.getViewIds();
        // The adapter starts with a null cursor, and the list loader supplies rows later.
        mAdapter = new BeaconParameterListAdapter(this, listitem,
                null, cursorColumns, viewIds, 0);

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate start");
        Utils.context = getApplicationContext();
        Intent intent = getIntent();

        String eaddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        String ename = intent.getStringExtra(EXTRAS_DEVICE_NAME);

        // Saved state takes priority over the launch intent, so after a rotation the same fragment
        // and parameter position come back.
        if (savedInstanceState != null) {
            mBeaconAddress = savedInstanceState.getString(EXTRAS_DEVICE_ADDRESS);
            mBeaconName = savedInstanceState.getString(EXTRAS_DEVICE_NAME);
            mFragmentId = savedInstanceState.getInt(EXTRAS_FRAGMENT);
            mParameterIdx = savedInstanceState.getInt(EXTRAS_PARAMETER_IDX);
        } else {
            mBeaconAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
            mBeaconName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
            mFragmentId = 0;
            mParameterIdx = -1;
        }

        // The content view must be set before the lookups below find the toolbar, the header and
        // the optional detail container.
        setContentView(R.layout.activity_beaconparameters_list);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        mHeaderView = (BeaconParametersHeaderView) findViewById(R.id.headerView);


        if (findViewById(R.id.beaconparameters_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

/* setup the fragments for transactions */
        mParameterListFragment = new BeaconParameterListFragment();
        mParameterDetailFragment = new BeaconParameterDetailFragment();
        // The fragments call back into this activity through this reference for loaders, database
        // access and the edit helpers.
        mParameterListFragment.mActivity = this;
        mParameterDetailFragment.mActivity = this;
/* clear existing entries in the edit table to start */
        ContentResolver cr = getContentResolver();
        // Runs on every creation, including recreation from saved state, so a new session always
        // starts with an empty edit table.
        cr.delete(EMParameterTable.TABLE_EDIT_CONTENT_URI(), "", null); // get rid of pending writes
        Handler handler = new Handler();
        // The Handler is built on the UI thread, so observer callbacks are delivered there.
        mContentObserver = new BeaconParameterListActivity.MyContentObserver(handler);
        // Watches only the exact parameter URI, because notifyForDescendants is false.
        cr.registerContentObserver(EMContentProvider.Constants.PARAMETER_CONTENT_URI, false, mContentObserver);

        Uri listUri = EMContentProvider.Constants.PARAMETER_DISPLAY_TABLE_CONTENT_URI;
        // The list loader shows the display view of the parameter table through the shared
        // adapter. The list fragment starts it later through the loader manager.
        mLoader = new BeaconParameterListLoader(this, listUri, mAdapter, BeaconParameterListFragment.getCursorColumns());
        mParameterListFragment.setBeaconLoader(mLoader);

        Uri url = EMParameterTable.TABLE_EDIT_CONTENT_URI();
        mEditLoader = new BeaconParameterDetailLoader(this, url, mParameterDetailFragment, BeaconParameterListFragment.getEditCursorColumns());
        // Loader id 1 must match the id used by restartEditLoader. Otherwise a restart would
        // create a separate loader.
        getSupportLoaderManager().initLoader(1, null, mEditLoader);

        // Restores whichever fragment was showing. The detail fragment gets the saved position as
        // its INDEX argument, and the list slot header is hidden while it is shown.
        if (mFragmentId == 0) {
            View vv = findViewById(R.id.beaconparameters_list_slot_header_include);
            if (vv != null)
                vv.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.beaconparameters_fragment_frame, mParameterListFragment)
                    .commit();
        }
        else {
            Bundle arguments = new Bundle();
            View vv = findViewById(R.id.beaconparameters_list_slot_header_include);
            if (vv != null)
                vv.setVisibility(View.GONE);
            arguments.putInt("INDEX", mParameterIdx);
            mParameterDetailFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.beaconparameters_fragment_frame, mParameterDetailFragment)
                    .commit();
        }

/* used to callback from getting entries from device */
        mParameterReadCallback = new EMOTAParameters.ProcessParameterCallback() {
            // Called by the library for each parameter read from the beacon, and also passed to
            // the write calls. Each parameter is stamped with the current firmware version and
            // then stored through the SQL helper.
            @Override
            public void addParameter(Parameter parameter) {
                Log.d(TAG, String.format("addParameter callback %s", parameter.toString()));
                parameter.setVersion(mFirmwareVersion);
                mSql.addParameter(parameter);
            }
        };

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        Log.d(TAG, String.format("onCreate end %d %d", mParameterIdx, mFragmentId));
        // This comes last so that the adapter, the loaders and the read callback already exist
        // when the service connection callback runs.
        setupBluetooth();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    /**
     * Saves the four values that onCreate reads back when savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRAS_DEVICE_ADDRESS, mBeaconAddress);
        outState.putString(EXTRAS_DEVICE_NAME, mBeaconName);
        outState.putInt(EXTRAS_PARAMETER_IDX, mParameterIdx);
        outState.putInt(EXTRAS_FRAGMENT, mFragmentId);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    /**
     * The receiver is registered in onStart and removed in onStop, so Bluetooth reset and on
     * broadcasts are handled only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mEMBluetoothLeServiceUpdateReceiver, makeEMBluetoothLeServiceUpdateIntentFilter());
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * The header is refreshed on each resume. The version may still be null here before the fetch,
     * and setFirmwareVersion updates it later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mHeaderView = (BeaconParametersHeaderView) findViewById(R.id.headerView);

        mHeaderView.setBeaconSerialNumber(decimaladdress(mBeaconAddress));
        mHeaderView.setBeaconAddress(mBeaconAddress);
        mHeaderView.setBeaconName(mBeaconName);
        mHeaderView.setBeaconVersion(mFirmwareVersion);
        Log.d(TAG, "onResume");
    }
    @Override
    protected void onPostResume(){
        super.onPostResume();
        Log.d(TAG, "onPostResume");
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        Log.d(TAG, String.format("onPause end %d %d", mParameterIdx, mFragmentId));
    }

    /**
     * unregisterReceiver throws when the receiver is no longer registered, for example after
     * onServiceDisconnected has already removed it. The catch absorbs that case.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(mEMBluetoothLeServiceUpdateReceiver);
        } catch (Exception ignore) {}
        Log.d(TAG, String.format("onStop end %d %d", mParameterIdx, mFragmentId));
    }

    /**
     * Removes the content observer and releases the service binding and the database that onCreate
     * set up.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy start");
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mContentObserver);
        unsetupBluetooth();
        mEMBluetoothLeService = null;
        mSql = null;
        mDb = null;
        Log.d(TAG, String.format("onDestroy end %d %d", mParameterIdx, mFragmentId));
    }

    /** Callback method from {@link BeaconParameterListFragment.Callbacks} indicating
     * that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(Cursor c, int parameterindex, int id) {
        // The cursor form is used by the list fragment. It positions the cursor on the tapped row
        // and then hands the same position and action id to the int overload below.
        Log.d(TAG, String.format("onItemSelected C %d %d", parameterindex, id));
        if (mParametersRead) {
            c.moveToPosition(parameterindex);
            ContentValues cv = EMParameterTable.getContentValues(mEMOTAParameters, c);
            onItemSelected(parameterindex, id);
        } else {
            MakeToast(R.string.toast_waiting_for_parameters);
        }
    }

    /**
     * The action id picks the behaviour. With 1 the row is reset to its factory template in the
     * edit table. With 3 the row's active flag is toggled, so a stored active value of 0 becomes
     * active and any other value becomes inactive. Any other id opens the detail fragment for that
     * row.
     */
    @Override
    public void onItemSelected(int parameterindex, int id) {
        Log.d(TAG, String.format("onItemSelected %d %d", parameterindex, id));
        if (id == 1)  {
            setEntryToFactory(parameterindex);
       } else if (id == 3) {
            Parameter par = getParameterFromIndex(parameterindex);
            setEntryActive(parameterindex, (par.mCommon.getActive() == 0));
        } else {
            // The detail fragment receives the position as its INDEX argument, and mParameterIdx
            // and mFragmentId record the position so it survives recreation.
            if (mParameterDetailFragment == null)
                mParameterDetailFragment = new BeaconParameterDetailFragment();
            Bundle arguments = new Bundle();
            mParameterIdx = parameterindex;
            arguments.putInt("INDEX", parameterindex);
            mParameterDetailFragment.setArguments(arguments);
            mFragmentId = 1;

            View v = findViewById(R.id.beaconparameters_list_slot_header_include);
            if (v != null)
                v.setVisibility(View.GONE);

            // Added to the back stack so that onBackPressed sees a count of 1 or more and pops
            // back to the list instead of opening the dialog.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.beaconparameters_fragment_frame, mParameterDetailFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public BeaconParameterListLoader getListLoader() {
        return mLoader;
    }
    @Override
    public BeaconParameterListAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * Rebuilt after each setBusy call. While a fetch is running the refresh item shows an
     * indeterminate progress view, and otherwise it is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.beacon_parameter_list_activity_menu, menu);

        // Do animation start
        if (mIsBusy) {
            menu.findItem(R.id.menu_refresh_action)
            .setActionView(R.layout.actionbar_indeterminate_progress)
            .setVisible(true);
        } else {
            menu.findItem(R.id.menu_refresh_action)
            .setActionView(null)
            .setVisible(false);
        }
        return true;
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again so the spinner matches the new
     * state.
     */
    void setBusy(boolean on) {
        mIsBusy = on;
        invalidateOptionsMenu(); // trigger repaint
    }

    /**
     * Returns true for every item handled here and defers to the superclass for the rest.
     * Disconnect goes through onBackPressed so that pending edits still get the save dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuId = item.getItemId();
        if (menuId == R.id.menu_info) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
        } else if (menuId == R.id.menu_write_ram) {
            writeRAMInBackground();
        } else if (menuId == R.id.menu_write_nvm) {
            writeNVMandReboot(null);
        } else if (menuId == R.id.menu_reboot) {
            rebootBeacon();
        } else if (menuId == R.id.menu_reboot_fota) {
            rebootBeaconToFOTA();
        } else if (menuId == R.id.menu_disconnect) {
            onBackPressed(); // goes through normal back handling
        } else if (menuId == R.id.action_settings) {
            Intent settingsintent = new Intent(this, EMSettingsActivity.class);
            startActivity(settingsintent);
        } else if (menuId == R.id.set_key) {
            setBeaconKey();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /*
    * change the update key
    * */
    private void setBeaconKey() {
        // Changes the key on the beacon itself. The dialog starts with the stored key, and that
        // stored key is sent as the old key together with the value the user entered.
        final String help = getResources().getString(R.string.beacon_challenge_key_help);
        final String label = getResources().getString(R.string.beacon_challenge_key_dialog_title);
        final String initialValue = getUnlockKeyString();

        InputAlertDialogs.InputDialogInterface ii = new InputAlertDialogs.InputDialogInterface() {
            @Override
            public String getHelp() {
                return help;
            }

            @Override
            public String getInitialValue() {
                return initialValue;
            }

            @Override
            public String getTitle() {
                return label;
            }

            @Override
            public void onSetValue(String value, String defaultValue) {
                // The preference is updated only if the beacon accepts the write, inside
                // setUnlockKey.
                setUnlockKey(initialValue, value);
            }
        };

        InputAlertDialogs.stringEditText(this, ii);
    }
 /*
    * fetch the unlock key - called when writing a parameter failed
    * */
    private void promptForKey() {
        // Shown after a failed write. It only changes the locally stored key used by later unlock,
        // reboot and NVM calls, and sends nothing to the beacon.
        final String help = getResources().getString(R.string.beacon_key_help);
        final String label = getResources().getString(R.string.beacon_key_dialog_title);
        final String initialValue = getUnlockKeyString();

        InputAlertDialogs.InputDialogInterface ii = new InputAlertDialogs.InputDialogInterface() {
            @Override
            public String getHelp() {
                return help;
            }

            @Override
            public String getInitialValue() {
                return initialValue;
            }

            @Override
            public String getTitle() {
                return label;
            }

            @Override
            public void onSetValue(String value, String defaultValue) {
                setUnlockKeyPreference(value);
            }
        };
        InputAlertDialogs.stringEditText(this, ii);
    }


    /**
     * Writes NVM immediately and then, after 500 ms, reboots and runs the optional continuation.
     * new Handler() binds to the caller's looper, so this must be called on a thread that has one.
     */
    private void writeNVMandReboot(final GenericCallback c) {
        writeNVM();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                rebootBeacon();
                if (c != null) c.action();
            }
        }, 500);
    }

    /**
     * Matches the two action strings that the receiver tests for.
     */
    private static IntentFilter makeEMBluetoothLeServiceUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.emdeveloper.embeaconlib.ACTION_RESET_BLUETOOTH");
        intentFilter.addAction("com.emdeveloper.embeaconlib.ACTION_BLUETOOTH_ON");
        return intentFilter;
    }


   /* service connection and observer */
    IEMBluetoothLeService.IEMBluetoothLeGatt mGattObserver = new IEMBluetoothLeService.IEMBluetoothLeGatt() {
        // Receives GATT events from the service and returns false for every event. A failed
        // connect or a disconnected state shows a toast and finishes the activity. Service
        // discovery starts the parameter fetch only when the beacon offers the OTA service.
        @Override
        public boolean processGatt(IEMBluetoothLeService.IGattData gattData) {
            // The service is cleared on unbind, and events arriving after that are ignored.
            if (mEMBluetoothLeService == null)
                return false; /* not our problem */
            EMBluetoothLeService.GattData gdata = (EMBluetoothLeService.GattData) gattData;
            // finish and the toast are posted to the UI thread, because this callback can arrive
            // on a service thread.
            if ("onConnectFailed".equals(gdata.getWhat())) {
                updateTextview("Connection Failed " + gdata.getStatus() + " State " + gdata.getNewState());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MakeToast(R.string.beacon_connect_failed);
                        killActivity();
                    }
                });
            }
            if ("onConnectionStateChange".equals(gdata.getWhat())) {
                Log.d(TAG, "Connection Disconnect " + gdata.getStatus() + " State " + gdata.getNewState());
                // Only the disconnected state ends the session. Other state changes are only
                // logged.
                if(gdata.getNewState() == BluetoothProfile.STATE_DISCONNECTED) {
                    MakeToast(R.string.beacon_disconnected);
                    disconnectBeacon();
                    killActivity();
                }
            }
            if ("onDiscoveringServices".equals(gdata.getWhat())) {
                updateTextview(String.format("Discovering Services"));
            }
            if ("onServicesDiscovered".equals(gdata.getWhat())) {
                // The GATT handle is kept for the background fetch, which lists its services
                // again.
                mBluetoothGatt = mEMBluetoothLeService.getConnectedDevice();
                List<BluetoothDevice> devs = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if (mBluetoothGatt != null) {
                    List<BluetoothGattService> services = mBluetoothGatt.getServices();
                    Log.d(TAG, "processGatt dev count " + devs.size());
                    Log.d(TAG, "processGatt count " + services.size());
                    for (BluetoothGattService serv : services) {
                        Log.d(TAG, "   " + serv.getUuid().toString());
                    }
                }
                // If the OTA service UUID is absent there is nothing to read, so the spinner stops
                // without a fetch and mParametersRead stays false.
                if(mBluetoothGatt.getService(EMOTAServiceHandler.EMOTA_SERVICE_UUID) == null) {
                    MakeToast(R.string.beacon_not_ota);
                    updateTextview(R.string.beacon_not_ota);
                    setBusy(false);
                }
                else {
                    getParameters(mEMOTAServiceHandler);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });


            }
            if ("onCharacteristicWrite".equals(gdata.getWhat())) {
            }
            return false;
        }

    };

    /**
     * Ends this screen. It is used when a connection fails or drops.
     */
    void killActivity() {
        finish(); // make the back window go away
    }


    /**
     * Loads this beacon's stored factory rows in index order and passes each converted parameter
     * to Parameter.addFactoryData. It returns quietly when the provider gives no cursor.
     */
    void getFactoryValues() {
        // The address is placed directly inside quotes in the selection. FACTORY != 0 keeps only
        // rows marked as factory data.
        String fselect = "DEVICEADDRESS = " + "'" + mBeaconAddress + "'" + " AND FACTORY != 0 ";
        Cursor c = getContentResolver().query(EMContentProvider.Constants.PARAMETER_CONTENT_URI, EMParameterTable.getTableColumns(), fselect, null, "PARAMETER_INDEX");
        if (c == null) {
            return;
        }
        boolean b = c.moveToFirst();
        // moveToFirst returns false on an empty result, so the loop body never runs in that case.
        while (b) {
            Parameter parameter = EMParameterTable.setParameterFromCursor(mEMOTAParameters, c);
/* convert to factory type */
            Parameter.addFactoryData(parameter);
            b = c.moveToNext();
        }
        c.close();
    }

    void setFactoryValuesInParameters() {
    }

// get the entries from the beacon
    void getParameters(EMOTAServiceHandler servicehandler) {
        // Does nothing unless both the address and the bound service are present.
        if (mBeaconAddress == null || mEMBluetoothLeService == null)
            return;   // need the address and service handler to proceed

        // Runs the whole fetch off the UI thread. Progress values arrive as (type, index), where
        // type 1 means factory and 0 means current. A null result means failure.
        AsyncTask<Object, Integer, EMOTAServiceHandler.UTX_Format> task = new AsyncTask<Object, Integer, EMOTAServiceHandler.UTX_Format>() {

            @Override
            protected EMOTAServiceHandler.UTX_Format doInBackground(Object... strings) {
                Log.d(TAG, "getProperties.doInBackground");
                List<BluetoothDevice> devs = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if (mBluetoothGatt != null) {
                    List<BluetoothGattService> services = mBluetoothGatt.getServices();
                    for (BluetoothGattService serv : services) {
                    }
                }
                EMOTAServiceHandler.UTX_Format version = null;
                try {
                    updateTextview(String.format("Getting Version"));
                    Log.d(TAG, "Getting Version");
                    // A null version ends the fetch at once, and onPostExecute reports it as a
                    // failure.
                    version = mEMOTAParameters.getVersion();
                    if (version == null)
                        return null;
                    // Must be set before the reads start, because the read callback stamps this
                    // value on every stored parameter.
                    mFirmwareVersion = version.mData;
                    setFirmwareVersion(mFirmwareVersion);

                    int parameterindex = 0;
                    // Placeholder count for the duration of the fetch. It is replaced after the
                    // read loop.
                    mParameterCount = 100;
// factory parameters iterate until error
                    Log.d(TAG, "Getting Factory Parameters");
                    try {
                        // Reads factory slots 0, 1, 2 and so on until the library returns false or
                        // throws. A thrown service exception ends the loop normally and is only
                        // logged.
                        while(mEMOTAParameters.readFactoryParameter(parameterindex, mParameterReadCallback)) {
                            publishProgress(1, parameterindex);
                            parameterindex++;
                        }
                    } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
                        Log.d(TAG, String.format("getFactoryParameters %s %d", e.mFunction, e.mErrno));
                    }
                    // Runs after the factory slots are stored, so the database query sees them.
                    getFactoryValues(); /* gets list of factory default parameters in database */

                    Log.d(TAG, "Getting Parameters");
                    parameterindex = 0;
                    try {
                        // Same pattern for the current slots. If slots 0 to 7 are read and slot 8
                        // fails, the index stops at 8.
                        while(mEMOTAParameters.readParameter(parameterindex, mParameterReadCallback)) {
                            publishProgress(0, parameterindex);
                            parameterindex++;
                        }
                    } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
                        Log.d(TAG, String.format("getParameters %s %d", e.mFunction, e.mErrno));
                    }
                    // Holds the number of current slots read, for example 8 in the trace above.
                    mParameterCount = parameterindex;
                    setFactoryValuesInParameters();
                } catch (Exception e) {
                    // Any other failure, including one during the version read, turns the result
                    // into null so onPostExecute reports a failed fetch.
                    Log.d(TAG, "getParameters exception " + e);
                    e.printStackTrace();
                    // reported as a failed fetch
                    version = null;
                }
                Log.d(TAG, "getParameters Background done");
                return version;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread with (type, index) as published by the read loops.
                updateParameterProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(EMOTAServiceHandler.UTX_Format plainTextResult) {
                super.onPostExecute(plainTextResult);
                // A non-null version opens list taps by setting mParametersRead. In both outcomes
                // the spinner is stopped.
                if (plainTextResult != null) {
                    byte[] properties = plainTextResult.mData;
                    setProperties(properties);
                    updateTextview("Fetching parameters done");
                    mParametersRead = true;
                } else {
                    MakeToast(R.string.beacon_fetch_parameters_failed);
                    updateTextview(R.string.beacon_fetch_parameters_failed);
                }

                setBusy(false);
                Log.d(TAG, "getProperties.onPostExecute");
            }
        };
        task.execute();
    }

    /**
     * Posts the toast to the UI thread so that background tasks and GATT callbacks can call it.
     */
    private void MakeToast(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), id,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects the service to be bound, since it calls the service directly.
     */
    private void ResetBluetooth() {
        mEMBluetoothLeService.ResetBluetooth(this);
    }

    // connection to the service
    private final ServiceConnection mEMBluetoothLeServiceConnection = new ServiceConnection() {
        // Runs once the service binds. It shows the spinner, registers the GATT observer, builds
        // the OTA handler and parameter objects, starts the list loader and then connects.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "EMBLuetoothService onServiceConnected");
            setBusy(true);
            mEMBluetoothLeService = ((EMBluetoothLeService.LocalBinder) iBinder).getService();
            // The observer is registered before connect, so connection and discovery events reach
            // processGatt.
            mEMBluetoothLeService.addGattObserver(mGattObserver);

            mEMOTAServiceHandler = new EMOTAServiceHandler();
            mEMOTAServiceHandler.initialize(mEMBluetoothLeService);

            mEMOTAParameters = new EMOTAParameters();
            // The parameter object receives the handler for beacon I/O and the database and SQL
            // helper from setupBluetooth, which is why setupBluetooth sets them before binding.
            mEMOTAParameters.initialize(mEMOTAServiceHandler, mDb, mSql);
            // The adapter needs the parameter object before its first cursor arrives, so this
            // comes before the list loader starts.
            mAdapter.mEMOTAParameters = mEMOTAParameters;
            getSupportLoaderManager().initLoader(0, null, mLoader); // fetch the entries and list them
            updateTextview("Connecting to " + mBeaconAddress);
            // A false return means no connection attempt was started, and only the status text
            // reports it.
            boolean service_started = mEMBluetoothLeService.connect(mBeaconAddress);
            if(!service_started) {
                updateTextview(R.string.beacon_cant_connect);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            // Clears the service reference so that processGatt and disconnectBeacon skip their
            // work.
            unregisterReceiver(mEMBluetoothLeServiceUpdateReceiver);
            mEMBluetoothLeService = null;
        }

    };

    @Override
    public EMSQL getEMSQL() {
        return mSql;
    }
    @Override
    public IEMDatabase getEMBluetoothDatabase() {
        return(mDb);
    }


    /**
     * With a detail fragment on the back stack, it pops back to the list. At list level it opens
     * the back dialog, whose listener decides what happens to the pending edits and then
     * disconnects.
     */
    @Override
    public void onBackPressed() {
// pop the detail fragment if there is one, otherwise ask what to do with the edits
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> frags = fm.getFragments();
        final int count = fm.getBackStackEntryCount();
        Log.d(TAG, "onBackPressed " + count + " frags.count " + frags.size());
        // The detail fragment is the only thing added to the back stack, so a count of 1 or more
        // means the detail view is showing.
        if (count >= 1 ) { // in the not top level
            fm.popBackStackImmediate();
            mFragmentId = 0;
            fm.beginTransaction().commit();
        } else if (count >= 0) { // top level
            // The dialog receives the beacon name and the edit count set through setEditCount.
            mBackDialogListener = new MyBackDialogListener();
            BackDialogFragment backDialogFragment = BackDialogFragment.newInstance(this, mBackDialogListener, mBeaconName, mEditCount);
            backDialogFragment.show(fm, "hello");
        }
        Log.d(TAG, String.format("onBackPressed end %d %d %d", mParameterIdx, mFragmentId, count));
    }

    /**
     * Gives access to the framework's default back handling, which the override above replaces.
     */
    private void AppCompatActivity_onBackPressed() {
        super.onBackPressed();
    }

    // methods to set the display
    public void updateTextview(String message) {
        Log.d(TAG, "updateTextview " + message);
        setStatusString(message);
    }

    /**
     * Resolves the string resource and then shows it like the String form. Both forms can be
     * called from any thread.
     */
    public void updateTextview(int stringresource) {
        Log.d(TAG, "updateTextview " + stringresource);
        String s = getResources().getString(stringresource);
        setStatusString(s);
    }

    /**
     * Only logs the array reference. The bytes are not shown anywhere.
     */
    public void setProperties(byte[] properties) {
        Log.d(TAG, "setProperties " + properties);
    }

    /**
     * Type 0 gives "Fetching parameter 5", and any other type gives "Fetching Factoryparameter 5".
     */
    public void updateParameterProgress(Integer type, Integer count) {
        setStatusString(String.format("Fetching %sparameter %d", (type==0 ? "": "Factory"), count));
    }

    /**
     * For the third of five rows it shows "write parameter 3 of 5".
     */
    public void updateParameterWriteProgress(Integer index, Integer count) {
        setStatusString(String.format("write parameter %d of %d", index, count));
    }

    /**
     * val indexes the fotaErrors resource array to find the message. The status line, a toast and
     * then a key prompt follow, so the user can enter a different unlock key before trying again.
     */
    public void updateParameterWriteProgressError(Integer index, Integer val) {
        TypedArray errsids = getResources().obtainTypedArray(R.array.fotaErrors);

        // getResourceId returns the -1 default when the entry at val is missing or is not a
        // resource.
        int rid = errsids.getResourceId(val, -1);
        errsids.recycle();
        String errs = getResources().getString(rid);
        String errors = String.format("write parameter error %s", errs);
        setStatusString(errors);
        MakeToast(rid);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                promptForKey();
            }
        });
    }

    /**
     * Writes one value straight to the beacon, skipping the edit table. Service exceptions pass up
     * to the caller.
     */
    public void setParameter(ParameterValueTypes.ParameterValue parametervalue) throws EMBluetoothLeService.EMBluetoothLeServiceException {
        mEMOTAParameters.writeParameterValue(parametervalue, mParameterReadCallback);
    }

    /* return the parameter from the database */
    public Parameter getParameterFromIndex(int idx) {
        // Reads by list position through the adapter and returns null when the adapter has no row
        // there.
        Cursor c = (Cursor) mAdapter.getItem(idx);
        return c == null ? null : EMParameterTable.setParameterFromCursor(mEMOTAParameters,c);
    }

    /**
     * Copies the value into its parameter's data array and stores the whole parameter as an edit
     * row. It does nothing before the service connection has created the parameter object.
     */
    public void writeParameterValuetoEditTable(ParameterValueTypes.ParameterValue pv) {
        if (mEMOTAParameters != null) {
            Parameter par = pv.mParameter;
            pv.setValueInArray(par.mData);
            ContentValues cv = EMParameterTable.getContentValues(mEMOTAParameters, par);
            getContentResolver().insert(EMParameterTable.TABLE_EDIT_CONTENT_URI(), cv);
        }
    }

    /**
     * Applies each value of the group in order to the parameter's data array and then stores one
     * edit row for the whole parameter.
     */
    public void writeParameterValuetoEditTable(Parameter par, IParameterValues ipv) {
        if (mEMOTAParameters != null) {
            for (ParameterValueTypes.ParameterValue pv : ipv.values) {
                pv.setValueInArray(par.mData);
            }
            ContentValues cv = EMParameterTable.getContentValues(mEMOTAParameters, par);
            getContentResolver().insert(EMParameterTable.TABLE_EDIT_CONTENT_URI(), cv);
        }
    }

    /**
     * Turns a colon-separated MAC address into a 15-digit decimal serial by reversing the byte
     * order. For example, "01:00:00:00:00:00" reverses to "000000000001", which is hex 1 and is
     * shown as "000000000000001".
     */
    String decimaladdress(String address) {
        List<String> adds = Arrays.asList(address.split(":"));
        Collections.reverse(adds);
        // Six bytes give at most 0xFFFFFFFFFFFF, which is 281474976710655 and exactly 15 digits,
        // so the padded width always fits.
        Long v = Long.valueOf(TextUtils.join("", adds), 16);
        String out = String.format("%015d", v);
        return out;
    }

    /**
     * Posts to the UI thread so that background tasks and GATT callbacks can update the header.
     */
    public void setStatusString(final String status) {
        BeaconParameterListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeaderView.setStatus(status);
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from the fetch task's background thread.
     */
    public void setFirmwareVersion(final byte[] version) {
        BeaconParameterListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeaderView.setBeaconVersion(version);
            }
        });
    }

    /* stuff for backup detection */
    public boolean mUserInteraction = false;
    /**
     * Records that the user touched or typed something. The fragments read this flag and clear it
     * through userInteractionDone.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        mUserInteraction = true;
    }
    public void userInteractionDone() { // called by the fragments
        mUserInteraction = false;
    }

    public boolean getUserInteraction() {
        return mUserInteraction;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Sends the reboot with the stored key and schedules a disconnect only if the command did not
     * throw. On failure it logs the error and stays connected.
     */
    void rebootBeacon() {
        try {
            mEMOTAServiceHandler.rebootBeacon(getUnlockKey());
            disconnectBeacon();
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
            Log.d(TAG, String.format("rebootBeacon %s %d", e.mFunction, e.mErrno));
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as rebootBeacon, but it asks the beacon to restart into firmware update mode.
     */
    void rebootBeaconToFOTA() {
        try {
            mEMOTAServiceHandler.rebootToFota(getUnlockKey());
            disconnectBeacon();
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
            Log.d(TAG, String.format("rebootFOTA %s %d", e.mFunction, e.mErrno));
            e.printStackTrace();
        }
    }

    /**
     * The toast confirms only a write that did not throw. Failures are only logged.
     */
    void writeNVM() {
        try {
            mEMOTAServiceHandler.writeNVM(getUnlockKey());
            MakeToast(R.string.wroteNVM);
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
            Log.d(TAG, String.format("writenNVM %s %d", e.mFunction, e.mErrno));
            e.printStackTrace();
        }
    }

    /**
     * Converts both keys with the platform default charset and performs the beacon write on a
     * separate named thread, away from the UI thread.
     */
    void setUnlockKey(final String oldKey, final String newKey) {
        final byte[] oldKeyb = oldKey.getBytes();
        final byte[] newKeyb = newKey.getBytes();

        new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    mEMOTAServiceHandler.writeUnlockKey(oldKeyb, newKeyb);
                    // The local preference changes only after the beacon accepts the new key, so
                    // the stored key keeps matching the beacon.
                    setUnlockKeyPreference(newKey);
                    MakeToast(R.string.wroteKey);
                } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
                    Log.d(TAG, String.format("writenNVM %s %d", e.mFunction, e.mErrno));
                    e.printStackTrace();
                }
            }
        }, TAG + "unlockkey").start();
    }

    /**
     * Stores the key under the preference key resource. apply persists it asynchronously, but
     * later reads in this process already see the new value.
     */
    private void setUnlockKeyPreference(final String newKey) {
        String keypref = getResources().getString(R.string.pref_update_key_key);
        String defaultvalue = getResources().getString(R.string.pref_default_update_key);
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String syncConnPref = mPreferences.getString(keypref, defaultvalue);

        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putString(keypref, newKey);
        edit.apply();
    }

    /**
     * Posts the disconnect to the main looper after 400 ms, giving pending operations time to
     * finish. It skips the call when the service has already been cleared.
     */
    void disconnectBeacon() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed( new Runnable() {
            public void run() {
                if (mEMBluetoothLeService != null)
                    mEMBluetoothLeService.disconnect();
            }
        }, 400);
    }

/* write the entries of the edit table to the beacon RAM in the background */
    void writeRAMInBackground() {
        // Asynchronous version of writeRAM, used by the menu. It reports progress and errors
        // through the status line instead of a dialog.
        Log.d(TAG, "writeRAMInBackground");
        // Returns the number of rows written. Progress values are (written, total) after each row,
        // or (written, -1, error index) once on failure.
        AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Object... strings) {
                Log.d(TAG, "writeProperties.doInBackground");
                // Reads every row of the edit table. The empty selection and sort order mean no
                // filter and the provider's default order.
                Cursor c = getContentResolver().query(EMContentProvider.Constants.PARAMETER_EDIT_CONTENT_URI, EMParameterTable.Columns, "", null, "");
                if (c == null) {
                    return 0;
                }
                Integer count = c.getCount();
                Integer i = 0;
                try {
                    // Unlocks once with the stored key before any slot write. An unlock failure
                    // jumps straight to the catch with nothing written.
                    mEMOTAParameters.unlock(getUnlockKey());
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            Parameter v = EMParameterTable.setParameterFromCursor(mEMOTAParameters, c);
                            Log.d(TAG, String.format("writeSlot, %d %s", v.getIndex(), byteArrayToHexString(v.getData())));
                            // Each edit row is rebuilt into a parameter and written into its
                            // beacon slot.
                            mEMOTAParameters.writeSlot(v, mParameterReadCallback);
                            // The counter rises only after a successful write. With five rows and
                            // a failure on the third, it stops at 2.
                            publishProgress(++i, count);
                            c.moveToNext();
                        }
                    }
                } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
                    Log.d(TAG, String.format("writeRAM error %s %04x", e.mFunction, e.mErrno));
                    // A count of -1 marks this as an error for onProgressUpdate, and the third
                    // value picks the message from the fotaErrors array.
                    publishProgress(new Integer[]{i, -1, 6});
                    e.printStackTrace();
                }
                c.close();
                // The number of rows written, so in the trace above the status reads "Wrote 2
                // parameters".
                return i;
            }

            // Runs on the UI thread. A negative second value sends it to the error display and key
            // prompt, and otherwise it shows ordinary progress.
            @Override
            protected void onProgressUpdate(Integer... values) {
                Log.d(TAG, "writeRAM.onProgressUpdate " + values[0]);
// a negative count marks an error, values[2] is the error index
                if (values[1] < 0)
                    updateParameterWriteProgressError(values[0], values[2]);
                else
                    updateParameterWriteProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(Integer result) {
                updateTextview(String.format("Wrote %d parameters", result));
                Log.d(TAG, "writeRam.onPostExecute");
            }
        };
        task.execute();
    }

    /**
     * Synchronous version used by the back dialog. It runs on the caller's thread, writes every
     * edit row, and reports "3 of 5" style progress to the dialog status when one is given.
     */
    void writeRAM(BackDialogFragment.BackupDialogFragmentStatus status, GenericCallback callback) {
        Log.d(TAG, "writeRAM");
        Cursor c = getContentResolver().query(EMContentProvider.Constants.PARAMETER_EDIT_CONTENT_URI,
                EMParameterTable.Columns, "", null, "");
        if (c == null) {
            return;
        }
        Integer count = c.getCount();
        Integer i = 0;
        // Any service exception ends the loop and is only logged. The remaining rows are not
        // written.
        try {
            mEMOTAParameters.unlock(getUnlockKey());
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Parameter v = EMParameterTable.setParameterFromCursor(mEMOTAParameters, c);
                    Log.d(TAG, String.format("writeSlot, %d %s", v.getIndex(), byteArrayToHexString(v.getData())));
                    mEMOTAParameters.writeSlot(v, mParameterReadCallback);
                    if (status != null) {
                        status.setStatus(String.format("%d of %d", ++i, count));
                    } else {
                        ++i;
                    }
                    c.moveToNext();
                }
            }
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
            Log.d(TAG, String.format("writeRAM %s %d", e.mFunction, e.mErrno));
            e.printStackTrace();
        }
        c.close();
        // The continuation runs after the loop whether or not a write failed. It is skipped only
        // when the query returns no cursor.
        if (callback != null)
            callback.action();
    }


    /**
     * Two lowercase hex digits per byte. Formatting a byte with %02x treats it as unsigned, so
     * {0x0a, (byte)0xff} becomes "0aff".
     */
    private String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length*2);
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Appends each byte's signed decimal value with no separator, so {1, 23} gives "123" and a
     * byte of 0xff gives "-1".
     */
    private String byteArrayToString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            sb.append(b);
        }
        return sb.toString();
    }

    /**
     * Expects an even number of hex digits, two per output byte. For example, "0aff" becomes
     * {0x0a, (byte)0xff}.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Keeps the low 8 bits of each character, so "abc" becomes {97, 98, 99}.
     */
    private static byte[] StringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++ ) {
            data[i] = (byte)(s.charAt(i));
        }
        return data;
    }

    /**
     * Returns the stored key, or the default resource value when none is stored, as one byte per
     * character.
     */
    byte[] getUnlockKey() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String keypref = getResources().getString(R.string.pref_update_key_key);
        String defaultvalue = getResources().getString(R.string.pref_default_update_key);
        String syncConnPref = sharedPref.getString(keypref, defaultvalue);
        byte[] b = syncConnPref.getBytes();
        // Each character is cut to its low byte through StringToByteArray. This value is the one
        // returned.
        b = StringToByteArray(syncConnPref);
        return(b);
    }

    /**
     * Same lookup as getUnlockKey, but it returns the text, which the key dialogs use as their
     * initial value.
     */
    String getUnlockKeyString() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String keypref = getResources().getString(R.string.pref_update_key_key);
        String defaultvalue = getResources().getString(R.string.pref_default_update_key);
        String syncConnPref = sharedPref.getString(keypref, defaultvalue);
        return(syncConnPref);
    }


    /**
     * Restarts loader id 1 on the UI thread so that the detail fragment requeries the edit table.
     * It can be called from background tasks.
     */
    public void restartEditLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().restartLoader(1, null, mEditLoader);
            }
        });
    }

    /**
     * Runs off the UI thread and inserts the factory template for the row's advertisement type
     * into the edit table. It does not write to the beacon.
     */
    public void setEntryToFactory(final int index) {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                Cursor ac = (Cursor) mAdapter.getItem(index);
                ContentResolver cr = getContentResolver();
                // The template is chosen by the row's ADVERTISEMENTTYPE column, and
                // getColumnIndexOrThrow throws if that column is missing.
                int type = ac.getInt(ac.getColumnIndexOrThrow("ADVERTISEMENTTYPE"));
                Parameter p = Parameter.getFactoryData(type);
                ContentValues pcv = EMParameterTable.getContentValues(null, p);
                // The copied template is marked as a non-factory row and placed at this list
                // position, so it stands as an ordinary edit for that slot.
                pcv.put("FACTORY", "0");
                pcv.put("PARAMETER_INDEX", index);
                Log.d(TAG, "setEntryToFactory " + p);
                Log.d(TAG, "setEntryToFacctory factory " + pcv);
                cr.insert(EMParameterTable.TABLE_EDIT_CONTENT_URI(), pcv);
                return 1;
            }
        }.execute();
    }

    /**
     * Starts editing a list row in the background. The first time, it copies the row into the edit
     * table. When an edit already exists it only reloads the edit loader. It returns the number of
     * edit rows already present for that index.
     */
    public void copyToEditTable(final int mIndex) {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
// first get the data out of the nth item
                Cursor ac = (Cursor) mAdapter.getItem(mIndex);
                // No cursor at that position means there is nothing to copy, and -1 is returned.
                if (ac == null) {
                    return -1;
                }
                int index = -1;

                try {
                    // A missing PARAMETER_INDEX column leaves the index at -1, and the edit-table
                    // lookup below then uses -1.
                    index = ac.getInt(ac.getColumnIndexOrThrow("PARAMETER_INDEX"));
                } catch (Exception e) {
                    index = -1;
                    e.printStackTrace();
                }

// see if there is an entry in the edit table
                String[] cols = {"PARAMETER_INDEX"};
                // Looks for an existing edit row with the same parameter index, so repeated taps
                // do not overwrite work in progress.
                Cursor bc = getContentResolver().query(EMParameterTable.TABLE_EDIT_CONTENT_URI(), cols, "PARAMETER_INDEX" + " " + "== " + index, null, null);
                // No existing edit means this is the first one. An all-zero DATA blob is replaced
                // by the type 0 factory template, which keeps this row's index and is marked
                // non-factory.
                if (bc.getCount() == 0) {
                    ContentValues cv = EMParameterTable.getContentValues(mEMOTAParameters, ac);
// if this is the 1st edit (i.e. no edited value), use the factory value instead
                    if(Utils.isZero(cv.getAsByteArray("DATA"))) {
                        Parameter factoryP = Parameter.getFactoryData(0);
                        cv = EMParameterTable.getContentValues(mEMOTAParameters, factoryP);
                        cv.put("PARAMETER_INDEX", index);
                        cv.put("FACTORY", 0);
                    }
                    Parameter newp = EMParameterTable.setFromContentValues(mEMOTAParameters, cv);
                    Log.d(TAG, "editing " + newp.toString());
// then add to the database
                    getContentResolver().insert(EMParameterTable.TABLE_EDIT_CONTENT_URI(), cv);
                } else {
                    // An edit row already exists, so the loader is restarted to show it as it
                    // stands.
                    restartEditLoader();
                }
                // 0 on a first edit, 1 or more when edits already existed.
                int edits = bc.getCount();
                bc.close();
                return edits;
            }
        }.execute();
    }

    /**
     * Stores the parameter as one edit row on the calling thread. Unlike the value-based writers,
     * it does not check that the parameter object exists.
     */
    public void writeParameterToEditTable(Parameter p) {
        ContentValues cv = EMParameterTable.getContentValues(mEMOTAParameters, p);
        Log.d(TAG, "writeParameterToEditTable " + p.toString());
        getContentResolver().insert(EMParameterTable.TABLE_EDIT_CONTENT_URI(), cv);
    }

    /**
     * Loads the row by list position in the background, sets the common active byte to 1 or 0, and
     * stores the result as an edit row.
     */
    public void setEntryActive(final int index, final boolean active) {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                Parameter par = getParameterFromIndex(index);
                CommonParameterValues pv = par.mCommon;
                pv.setActive((byte)(active ? 1 : 0));
                writeParameterValuetoEditTable(par, pv);
                return 1;
            }
        }.execute();
    }

    /**
     * Called by the fragments. The value is shown in the back dialog the next time it opens.
     */
    public void setEditCount(int i) {
        mEditCount = i;
    }

    /**
     * Registered on the parameter URI in onCreate and removed in onDestroy. Each onChange overload
     * only logs and then defers to the superclass.
     */
    private class MyContentObserver extends ContentObserver {
        private static final String TAG = "PLAContentObserver";
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange " + (uri == null ? "null" : uri.toString()));
            super.onChange(selfChange, uri);
        }
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "onChange");
            super.onChange(selfChange);
        }
        /**
         * The handler passed in decides which thread receives onChange. onCreate passes one bound
         * to the UI thread.
         */
        public MyContentObserver(Handler handler) {
            super(handler);
        }
    }
}
