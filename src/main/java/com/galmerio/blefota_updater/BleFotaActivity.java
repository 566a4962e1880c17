/*
 * Runs a firmware-over-the-air update of one Bluetooth LE device whose address arrives in the
 * launching intent. On each resume it prepares the database and, after a one-second delay, binds
 * EMBluetoothLeService; onServiceConnected registers mGattObserver and connects, and once services
 * are discovered the application and FOTA versions are read in the background and shown. Pressing
 * Start either sends a reboot command, when the connected GATT lacks the service RunFotaService
 * looks for, or just disconnects, waiting on a shared DisconnectHandler monitor that the observer
 * wakes. It then tears down its own Bluetooth binding and starts RunFotaService. That service's
 * broadcasts drive the progress bar and status text until a finished broadcast rebinds. onPause
 * saves the three chosen file paths, disconnects and unbinds, so the device link exists only while
 * the screen is in the foreground.
 */
package com.galmerio.blefota_updater;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;
import com.galmerio.embeaconlib.database.EMDatabase;
import com.galmerio.embeaconlib.database.EMSQL;
import com.galmerio.embeaconlib.database.IEMDatabase;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * One screen per device: the address is fixed by the intent, and the three file paths survive
 * recreation through the instance bundle and later launches through the private "BleFotaActivity"
 * preferences file.
 */
public class BleFotaActivity extends AppCompatActivity {

    /**
     * Intent extra key read once in onCreate; if absent, mDeviceAddress stays null and both
     * startFOTA() and getProperties do nothing.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    public static final String VENDOR_SPECIFIC = "";
    /**
     * Intent extra key whose value onCreate copies into mVendorSpecificData.
     */
    public static final String VENDOR_SPECIFIC_DATA = "VENDOR_SPECIFIC_DATA";
    private char[] vsDataChar;
    private byte[] vsDataByte;
    private String mVendorSpecificData;

    /**
     * onActivityResult accepts any request code from APPLICATION_FILE_SELECT_CODE through
     * FOTA_APPLICATON_FILE_SELECT_CODE as a file pick, so a new picker code must stay inside
     * 100..102 or that range check must be widened.
     */
    private static final int APPLICATION_FILE_SELECT_CODE = 100;
    private static final int FOTA_FILE_SELECT_CODE = 101;
    private static final int FOTA_APPLICATON_FILE_SELECT_CODE = 102;
    private TextView mFotaStatusView = null;
    private HexFileInfoView mApplicationFileNameView = null;
    private HexFileInfoView mFotaFileNameView = null;
    private HexFileInfoView mFotaUpdateApplicationFileNameView = null;
    private ProgressBar mProgressBar = null;
    private Button mCancelButton = null;
    private Button mStartFotaButton = null;
    private Button mReconnectButton = null;
    private Button mUpdateProperties = null;
    private CheckBox mUpdateFotaBox = null;
    private TextView mApplicationVersionTypeView = null;
    private TextView mApplicationVersionView = null;
    private TextView mFOTAVersionTypeView = null;
    private TextView mFOTAVersionView = null;


    private LabeledTextView mBeaconMACAddressView = null;
    /**
     * Placeholder text, but onCreate calls setPropertiesDefault, which posts the Unknown string
     * resource over these views; the fields are replaced only by setProperties.
     */
    private String mApplicationVersionType = "Unknown";
    private String mApplicationVersion = "xx.xx.xx.xx";
    private String mFOTAVersionType = "Unknown";
    private String mFOTAVersion = "xx.xx.xx.xx";
    private String mBeaconMACAddress = "xx:xx:xx:xx:xx:xx";
    /**
     * Read only in onCreate: while false, the FOTA file view and the FOTA-update application file
     * view are made INVISIBLE, which keeps their layout space.
     */
    private boolean mUpdateFota = false;
    /**
     * Absolute paths from getPath, or null when a picked Uri could not be resolved; before any
     * pick they hold the unsetfilename string.
     */
    private String mApplicationFileName;
    private String mFotaFileName;
    private String mFotaUpdateApplicationFileName;
    View layout_view;
    /**
     * Loaded by Class.forName in onCreate; a missing class only prints a stack trace and leaves
     * the field null.
     */
    Class<?> dorviriaCoreBuildConfig;
    Class<?> dorviriaFotaBuildConfig;

    com.dorviria.dorviria_ble_sdk_core.BuildConfig coreconfig ;
    com.dorviria.dorviria_ble_sdk_fota.BuildConfig fotaconfig ;
    /**
     * The same three keys index both the saved-instance bundle and the preferences file.
     */
    private static String APPLICATION_FILE_SELECT = "APPLICATION_FILE_SELECT";
    private static String FOTA_FILE_SELECT = "FOTA_FILE_SELECT";
    private static String FOTA_APPLICATION_FILE_SELECT = "FOTA_APPLICATION_FILE_SELECT";

    private static final String TAG = "BleFotaActivity";
    public static final String FOTA_FILE_PATH = "FILE_PATH";


    private BluetoothManager mBluetoothManager;

    /**
     * Created in onCreate; each command batch calls initialize with the bound service first and
     * uninitialize afterwards.
     */
    public EMOTAServiceHandler mEMOTAServiceHandler;

    /**
     * Set only in onServiceConnected and cleared in unsetupBluetooth, so null means no bound
     * service is available.
     */
    private EMBluetoothLeService mEMBluetoothLeService;


    private IEMDatabase mDb;
    private EMSQL mSql;



    /**
     * Filled when services are discovered and cleared by unsetupBluetooth; startFOTA() does
     * nothing while it is null.
     */
    public BluetoothGatt mBluetoothGatt;


    private String mDeviceAddress;

    /**
     * Posts to the UI thread so GATT callbacks, broadcast handling and AsyncTask background
     * threads can all set the status line.
     */
    private void updateTextview(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFotaStatusView.setText(text);
            }
        });
    }

    /**
     * Same as the String overload but takes a string resource id.
     */
    private void updateTextview(final int resid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFotaStatusView.setText(resid);
            }
        });
    }
    /**
     * Parses the two chars as one base-16 number with least first, so least becomes the high
     * digit: ('1','f') gives 0x1f, which is 31; a non-hex char makes Integer.valueOf throw
     * NumberFormatException.
     */
    private byte byteFromNibble(char least, char most) {
        return Integer.valueOf(""+least+most,16).byteValue();
    }


    /**
     * Sets up the database at once but binds the service 1000 ms later through mBindHandler;
     * unsetupBluetooth removes that pending callback, so a teardown within that second cancels the
     * bind.
     */
    private void setupBluetooth() {
        Log.d(TAG, "setupBluetooth");
        updateTextview("Connecting to service ");
        // Make sure we have a database
        mDb = EMDatabase.setupDB(this, mEMBluetoothLeServiceConnection);
        mSql = mDb.getSQL();

        // Bind to the Bluetooth Service, and connect in a little bit
        mBindHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setupBluetooth bind service");

                Intent EMBluetoothLeServiceIntent = new Intent(getApplicationContext(),
                        EMBluetoothLeService.class);
                // BIND_AUTO_CREATE starts the service if needed; the flow continues in
                // mEMBluetoothLeServiceConnection.onServiceConnected.
                bindService(EMBluetoothLeServiceIntent, mEMBluetoothLeServiceConnection,
                        Context.BIND_AUTO_CREATE);

            }
        }, 1000);
    }

    /**
     * Created with the activity, so the delayed bind runs on the thread that built the activity,
     * the main thread.
     */
    private final Handler mBindHandler = new Handler();

    /**
     * Unbinds only when onServiceConnected has delivered the service; a bind still pending is
     * dropped. All fields are cleared, the link included, so a second call does nothing and
     * startFOTA waits for the next connection.
     */
    private void unsetupBluetooth() {
        Log.d(TAG, "unsetupBluetooth");
        // Drops a delayed bind that has not run yet, so it cannot bind again after this teardown.
        mBindHandler.removeCallbacksAndMessages(null);

        if (mEMBluetoothLeService != null) {
            unbindService(mEMBluetoothLeServiceConnection);
        }
        if (mDb != null) {
            mDb.unsetupDb(this, mEMBluetoothLeServiceConnection);
        }
        mEMBluetoothLeService = null;
        mBluetoothGatt = null;
        mDb = null;
        mSql = null;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        try {
            dorviriaCoreBuildConfig = Class.forName("com.dorviria.dorviria_ble_sdk_core.BuildConfig");
            dorviriaFotaBuildConfig = Class.forName("com.dorviria.dorviria_ble_sdk_fota.BuildConfig");
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Restored state wins over preferences; on a fresh start each name falls back to its saved
        // preference or, if never saved, to the unsetfilename string.
        if (savedInstanceState != null) {
            mApplicationFileName = savedInstanceState.getString(APPLICATION_FILE_SELECT);
            mFotaUpdateApplicationFileName = savedInstanceState.getString(FOTA_APPLICATION_FILE_SELECT);
            mFotaFileName = savedInstanceState.getString(FOTA_FILE_SELECT);

        } else {
            SharedPreferences mPrefs = getSharedPreferences("BleFotaActivity", Context.MODE_PRIVATE);
            String unset = getResources().getString(R.string.unsetfilename);
            mApplicationFileName = mPrefs.getString(APPLICATION_FILE_SELECT, unset);
            mFotaUpdateApplicationFileName = mPrefs.getString(FOTA_APPLICATION_FILE_SELECT, unset);
            mFotaFileName = mPrefs.getString(FOTA_FILE_SELECT, unset);
        }
        // The layout must be set before any of the findViewById calls below, or they return null.
        setContentView(R.layout.activity_fota);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        layout_view = findViewById(R.id.activity_fota_layout);



        final Intent intent = getIntent();
        // May be null when the extra is missing; later steps check for null rather than failing
        // here.
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        mVendorSpecificData = intent.getStringExtra(VENDOR_SPECIFIC_DATA);


        mApplicationVersionTypeView = (TextView) findViewById(R.id.applicationType);
        mApplicationVersionTypeView.setText(mApplicationVersionType);

        mApplicationVersionView =  (TextView) findViewById(R.id.applicationVersion);
        mApplicationVersionView.setText(mApplicationVersion);

        mFOTAVersionTypeView = (TextView) findViewById(R.id.FOTAType);
        mFOTAVersionTypeView.setText(mFOTAVersionType);

        mFOTAVersionView = (TextView) findViewById(R.id.FOTAVersion);
        mFOTAVersionView.setText(mFOTAVersion);




        mFotaStatusView = (TextView) findViewById(R.id.fotaStatusText);


        // Each file view opens the same picker with its own request code, and that code alone
        // decides which field onActivityResult updates.
        mApplicationFileNameView = (HexFileInfoView) findViewById(R.id.applicationFileName);
        mApplicationFileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile(v, APPLICATION_FILE_SELECT_CODE);
            }
        });
        mApplicationFileNameView.setVisibility(View.VISIBLE);
        mApplicationFileNameView.setFileName(mApplicationFileName);

        mFotaFileNameView = (HexFileInfoView) findViewById(R.id.fotaFileName);
        if (mUpdateFota) {
            mFotaFileNameView.setVisibility(View.VISIBLE);
        } else {
            mFotaFileNameView.setVisibility(View.INVISIBLE);
        }
        mFotaFileNameView.setFileName(mFotaFileName);

        mFotaFileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile(v, FOTA_FILE_SELECT_CODE);
            }
        });

        mFotaUpdateApplicationFileNameView = (HexFileInfoView)findViewById(R.id.fotaupdateApplicationFileName);
        if (mUpdateFota) {
            mFotaUpdateApplicationFileNameView.setVisibility(View.VISIBLE);
        } else {
            mFotaUpdateApplicationFileNameView.setVisibility(View.INVISIBLE);
        }
        mFotaUpdateApplicationFileNameView.setFileName(mFotaUpdateApplicationFileName);
        mFotaUpdateApplicationFileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile(v, FOTA_APPLICATON_FILE_SELECT_CODE);
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.fotaProgressBar);
        // The receiver passes the service's program-status int straight to setProgress, and the
        // bar clamps it to 0..100.
        mProgressBar.setMax(100);

        mStartFotaButton = (Button) findViewById(R.id.StartFota);
        mStartFotaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFOTA();
            }
        });

        mCancelButton = (Button) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        mReconnectButton = (Button) findViewById(R.id.Reconnect);
        // Hidden until the observer reports onConnectFailed; a later onServicesDiscovered hides it
        // again.
        mReconnectButton.setVisibility(View.GONE);
        mReconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartBluetooth();
            }
        });

        // Setup properties to start
        setPropertiesDefault();

        // Shared by getProperties, rebootToFOTA and disconnectforFOTA; mDisconnectHandler keeps
        // the two FOTA tasks from mixing their waits.
        mEMOTAServiceHandler = new EMOTAServiceHandler();

        // BLE init
        mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        // Register for broadcast for FOTA
        registerReceiver(mFOTAReceiver, makeFOTAIntentFilter());


    }


    /**
     * A full teardown then setup, so a reconnect waits the same one-second delay before binding.
     */
    private void restartBluetooth() {
        unsetupBluetooth();
        setupBluetooth();
    }
    @Override
    protected  void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");

    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    // Interaction with the Bluetooth service
    @Override
    protected  void  onResume() {
        // Paired with unsetupBluetooth in onPause, so each resume builds a fresh database setup
        // and binding.
        Log.d(TAG, "onResume");

        setupBluetooth();
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Persisting here lets a fresh launch of onCreate, with no bundle, show the last chosen
        // files.
        SharedPreferences mPrefs = getSharedPreferences("BleFotaActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(FOTA_FILE_SELECT, mFotaFileName);
        ed.putString(APPLICATION_FILE_SELECT, mApplicationFileName);
        ed.putString(FOTA_APPLICATION_FILE_SELECT, mFotaUpdateApplicationFileName);
        ed.apply();

        // Disconnecting and removing the observer before the unbind stops GATT events from
        // reaching this paused activity.
        if (mEMBluetoothLeService != null) {
            mEMBluetoothLeService.disconnect();
            mEMBluetoothLeService.removeGattObserver(mGattObserver);
        }
        super.onPause();
        // Runs after super.onPause; it also clears mBluetoothGatt, so Start does nothing until
        // services are discovered again after resume.
        unsetupBluetooth();
        Log.d(TAG, "onPause done");
    }

    @Override
    protected  void  onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // isFinishing separates a real exit from a configuration recreation; only a real exit
        // clears mDeviceAddress.
        if (isFinishing()) {
            Log.d(TAG, "DEBUG isFinishing");
            try {
                mDeviceAddress = null;
            } catch (Exception e) {
                Log.d(TAG, "DEBUG onDestroy exception");
            }
            Log.d(TAG, "DEBUG GATT Disconnect");
        }

        // Registered once in onCreate, so this unregister keeps each activity instance paired.
        unregisterReceiver(mFOTAReceiver);

        Log.d(TAG, "onDestroy done");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys onCreate reads from the bundle, keeping restore and preference
        // fallback in step.
        outState.putString(FOTA_FILE_SELECT, mFotaFileName);
        outState.putString(APPLICATION_FILE_SELECT, mApplicationFileName);
        outState.putString(FOTA_APPLICATION_FILE_SELECT, mFotaUpdateApplicationFileName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Finishing triggers onPause, which saves the paths, disconnects and unbinds.
     */
    private void cancel() {
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult %d %d", requestCode, resultCode));
        // Request code 7 results are only logged, whether cancelled or OK.
        if (requestCode == 7 && resultCode == RESULT_CANCELED) {
            Log.d(TAG, "DEBUG onActivityResult RESULT_CANCELED");
        } else if (requestCode == 7 && resultCode == RESULT_OK) {
            Log.d(TAG, "DEBUG Try to connect to the new device with FOTA ON");
        } else if (requestCode >= APPLICATION_FILE_SELECT_CODE &&
                    requestCode <= FOTA_APPLICATON_FILE_SELECT_CODE && resultCode == RESULT_OK &&
                    data != null) {
                // For a file pick with RESULT_OK and non-null data, the picked Uri is resolved to
                // a filesystem path below.
                Uri uri = data.getData();
                Log.d(TAG, "File Uri: " + uri.toString());
                // Get the path
                String path = null;
                try {
                    // path stays null if getPath throws or cannot resolve the Uri; that null is
                    // still stored and shown below.
                    path = getPath(this, uri);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "File Path: " + path);

                // The request code chosen in selectFile picks which of the three fields and views
                // receives the path.
                switch(requestCode) {
                    case APPLICATION_FILE_SELECT_CODE:
                        mApplicationFileName = path;
                        mApplicationFileNameView.setFileName(path);
                        break;
                    case FOTA_FILE_SELECT_CODE:
                        mFotaFileName = path;
                        mFotaFileNameView.setFileName(path);
                        break;
                    case FOTA_APPLICATON_FILE_SELECT_CODE:
                        mFotaUpdateApplicationFileName = path;
                        mFotaUpdateApplicationFileNameView.setFileName(path);
                        break;
                    default:
                        break;
                }
            }
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        // Calling equals on the literal means a Uri with a null authority simply yields false.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        URLConnection.guessContentTypeFromName("a.hex");
        uri.getEncodedPath();
        // Example: document id "primary:Download/app.hex" splits into "primary" and
        // "Download/app.hex", giving the external storage directory plus "/Download/app.hex"; ids
        // on other volumes fall through to the scheme checks.
        if (isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String fileType = split[0];

            if ("primary".equalsIgnoreCase(fileType)) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        }

        // Content Uris are resolved through the "_data" column; any failure, such as a null cursor
        // or a missing column, is swallowed and the method ends by returning null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                // An empty cursor is closed and also ends in null.
                if (cursor.moveToFirst()) {
                    cursor.getType(column_index);
                    String path = cursor.getString(column_index);
                    cursor.close();
                    return path;
                }
                cursor.close();
            } catch (Exception e) {
                // Eat the exception but result is empty
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // file Uris already carry the path, so it is returned unchanged.
            return uri.getPath();
        }
        // Reached for other schemes and for every content lookup that failed.
        return null;
    }
    public  File[] getExternalDirs() {
        return null;
    }
    /**
     * Opens a document picker for any MIME type; the request code passed as which comes back in
     * onActivityResult to select the target field.
     */
    public void selectFile(View view, int which) {
        getExternalFilesDir("");
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Every pick writes advancedDevices=true into the default shared preferences, separate
            // from the "BleFotaActivity" file used for paths.
            editor.putBoolean("advancedDevices", true).apply();
        getExternalDirs();
        getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
        File f = Environment.getExternalStorageDirectory();
        String fp = f.getAbsolutePath();
        Log.d(TAG, "select file path 1 " + fp);
        f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        fp = f.getAbsolutePath();
        Log.d(TAG, "select file path 2 " + fp);

        intent.setData(Uri.parse(fp));
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_SHOW_ADVANCED, true);
        intent.setDataAndType(Uri.parse(fp), "*/*");

        try {
            // The chooser wraps the intent; if no activity can handle it, only a toast is shown.
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), which);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Monitor shared by the FOTA background tasks and mGattObserver: a task sets value true and
     * waits, and the observer sets it false and notifies on disconnect, so a logged "true" after a
     * wait means no disconnect was seen before the 5 s timeout.
     */
    public static class DisconnectHandler{
        public boolean value = false;
        public DisconnectHandler(boolean v) {
            value = v;
        }
        @Override
        public String toString() {
            return value ? "true" : "false";
        }
    }

    /**
     * Non-null only from the start of rebootToFOTA or disconnectforFOTA until their onPostExecute,
     * the only window in which disconnect events wake a waiter.
     */
    DisconnectHandler mDisconnectHandler;
    //
    // Reboot to FOTA updater
    //
    @SuppressLint("StaticFieldLeak")
    private void rebootToFOTA() {
        // Sends the reboot command off the main thread, waits for the device to drop, forces a
        // disconnect and waits again, then hands over to RunFotaService; the whole background part
        // can take about 10 s.
        Log.d(TAG, "rebootToFOTA reboot to FOTA");
        // Created before the task starts so the observer already finds it when the first
        // disconnect arrives.
        mDisconnectHandler =  new DisconnectHandler(true);

        if (mEMOTAServiceHandler != null) {
            new AsyncTask<String, Void, Integer>(){
                @Override
                protected Integer doInBackground(String... strings) {
                    String s = strings[0];

                    // Bails out with 0 if the handler objects were cleared before the background
                    // work began.
                    if (mEMOTAServiceHandler == null || mDisconnectHandler == null) {
                        return 0;
                    }
                    try {
                        // Binds the OTA handler to the currently bound service before any command
                        // is sent.
                        mEMOTAServiceHandler.initialize(mEMBluetoothLeService);
                        // hextodata parses the hex literal into the key bytes handed to
                        // rebootToFota.
                        byte[] key = hextodata("454D4D6963726F456E74");
                        Log.d(TAG, "rebootToFOTA sent reboot");
                        mDisconnectHandler.value = true;
                        EMOTAServiceHandler.UTX_Format ret = mEMOTAServiceHandler.rebootToFota(key);
                        if (ret == null) {
                        }
                        // Waits up to 5000 ms for the observer's notify; on timeout or interrupt
                        // the sequence still continues.
                        synchronized (mDisconnectHandler) {
                            try {
                                mDisconnectHandler.wait(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, "rebootToFOTA gatt disconnect " + mDisconnectHandler.toString());

                        // A second, forced disconnect with its own wait of up to 5 s; the
                        // interrupt handling matches the first wait.
                        mDisconnectHandler.value = true;
                        mEMBluetoothLeService.disconnect();
                        synchronized (mDisconnectHandler) {
                            try {
                                mDisconnectHandler.wait(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, "rebootToFOTA background end " + mDisconnectHandler.toString());

                        // Released only after both waits, so the handler stays bound while the
                        // device is rebooting.
                        mEMOTAServiceHandler.uninitialize(mEMBluetoothLeService);

                    } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
                        e.printStackTrace();
                    }
                    return 3;
                }

                @Override
                protected void onPostExecute(Integer ret) {
                    // Runs on the main thread: clearing the handler means later disconnect events
                    // are only logged, and only the application file path is passed on.
                    mDisconnectHandler = null;
                    Log.d(TAG, "rebootToFOTA sent reboot done start fota");
                    startFOTA(mDeviceAddress, mApplicationFileName);

                }
            }.execute(mDeviceAddress);
        }
    }


    @SuppressLint("StaticFieldLeak")
    private void disconnectforFOTA() {
        // Same handover as rebootToFOTA, without a reboot command: one forced disconnect, one wait
        // of up to 5 s, and the OTA handler released in onPostExecute.
        Log.d(TAG, "disconnectforFOTA");
        mDisconnectHandler =  new DisconnectHandler(true);

        if (mEMOTAServiceHandler != null) {
            new AsyncTask<String, Void, Integer>(){
                @Override
                protected Integer doInBackground(String... strings) {
                    Log.d(TAG, "disconnectforFOTA gatt disconnect");
                    // Returns 0 without disconnecting if either object was cleared before the task
                    // ran.
                    if (mEMOTAServiceHandler == null || mDisconnectHandler == null) {
                        return 0;
                    }
                    mDisconnectHandler.value = true;
                    mEMBluetoothLeService.disconnect();
                    synchronized (mDisconnectHandler) {
                        try {
                            mDisconnectHandler.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "disconnectforFOTA background end " + mDisconnectHandler.toString());
                    return 3;
                }

                @Override
                protected void onPostExecute(Integer ret) {
                    mDisconnectHandler = null;
                    // Uninitialized on the main thread here, unlike rebootToFOTA, which does it in
                    // the background.
                    mEMOTAServiceHandler.uninitialize(mEMBluetoothLeService);
                    Log.d(TAG, "disconnectforFOTA reboot done start fota");
                    startFOTA(mDeviceAddress, mApplicationFileName);
                }
            }.execute(mDeviceAddress);
        }
    }



    // FOTA specific stuff
    //

    private void startFOTA() {

        // With no address or no application file, pressing Start does nothing.
        if (mDeviceAddress != null && mApplicationFileName != null) {
            // The connected-device list is used only for the log lines below.
            List<BluetoothDevice> devs = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            // Null until onServicesDiscovered has run on the current connection.
            if (mBluetoothGatt != null) {
                List<BluetoothGattService> services = mBluetoothGatt.getServices();
                Log.d(TAG, "startFOTA dev count " + devs.size());
                Log.d(TAG, "startFOTA service count " + services.size());
                for (BluetoothGattService serv : services) {
                    Log.d(TAG, "   " + serv.getUuid().toString());
                }
                // Disabled for the whole update; only the receiver's finished broadcast enables it
                // again.
                mStartFotaButton.setEnabled(false);

                // Without the Dorviria service the device has to be rebooted into FOTA first
                if (mBluetoothGatt.getService(RunFotaService.UUID_DORVIRIA_SERVICE) == null) {
                    rebootToFOTA();
                } else {
                    disconnectforFOTA();
                }
            }
        }
    }

    /**
     * Releases this activity's binding and GATT reference, resets progress, arms the receiver,
     * then starts RunFotaService with ACTION_DOWNLOAD_HEX, the address and the file name.
     */
    private void startFOTA(String address, String fileName) {

        // Undo this when finished
        unsetupBluetooth();
        mProgressBar.setProgress(0);
        // Set before startService so that no early status broadcast is ignored.
        mFOTAReceiver.mFOTAReceiverActive = true;
        Intent FOTAIntent = new Intent(this, RunFotaService.class);
        FOTAIntent.setAction(RunFotaService.ACTION_DOWNLOAD_HEX);
        FOTAIntent.putExtra(RunFotaService.EXTRA_DEVICEADDRESS, address);
        FOTAIntent.putExtra(RunFotaService.EXTRA_FILENAME, fileName);
        startService(FOTAIntent);
    }
    /**
     * Ignores every broadcast while mFOTAReceiverActive is false; the active window runs from
     * startFOTA(address, fileName) to the finished broadcast.
     */
    private class FOTABroadcastReceiver extends BroadcastReceiver {
        public boolean mFOTAReceiverActive = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, String.format("Broadcast receiver action %s " + mFOTAReceiverActive, action));
            if (mFOTAReceiverActive) {
                // The actions are tested with separate ifs, not else-if, though each broadcast
                // matches only one.
                if (RunFotaService.BROADCAST_ACTION_FOTA_PROGRAM_STATUS.equals(action)) {

                  // The same extra key carries an int for program status and a String for the
                  // plain status action.
                  int state = intent.getExtras().getInt(RunFotaService.BROADCAST_ACTION_FOTA_SUB_STATUS);

                    Log.i(TAG, String.format("Broadcast receiver action %s state %d", action, state));
                    mProgressBar.setProgress(state);
                }
                if (RunFotaService.BROADCAST_ACTION_FOTA_STATUS.equals(action)) {
                   String state = intent.getExtras().getString(RunFotaService.BROADCAST_ACTION_FOTA_SUB_STATUS);
                    Log.i(TAG, String.format("Broadcast receiver action %s state %s", action, state));
                    updateTextview(state);
                }
                if (RunFotaService.BROADCAST_ACTION_FOTA_ISTATUS.equals(action)) {
                    // The integer status is only logged; it changes no view.
                    Integer status = intent.getIntExtra(RunFotaService.BROADCAST_ACTION_FOTA_ISTATUS, 0);
                    Log.i(TAG, String.format("Broadcast receiver action %s status %d", action, status));

                }
                if (RunFotaService.BROADCAST_ACTION_FOTA_FINISHED.equals(action)) {
                    int connectStatus = intent.getIntExtra(RunFotaService.BROADCAST_ACTION_FOTA_CONNECT_STATUS, 0);
                    Log.i(TAG, String.format("Broadcast receiver action %s %d", action, connectStatus));
                    // A non-zero connect status shows failure with the code, for example 133 shows
                    // "Update failed 133"; zero shows "Done".
                    if (connectStatus != 0) {
                        updateTextview("Update failed " + connectStatus);
                    } else {
                        updateTextview("Done");
                    }
                    mFOTAReceiverActive = false;
                    mStartFotaButton.setEnabled(true);

                    // Rebinding reconnects to the device, so the versions are read again after the
                    // update.
                    setupBluetooth();
                }

            }
        }
    }
    /**
     * One receiver per activity; its active flag is the only state shared between startFOTA and
     * onReceive.
     */
    final private FOTABroadcastReceiver mFOTAReceiver = new FOTABroadcastReceiver();
    private IntentFilter makeFOTAIntentFilter() {
        // Taking the filter from RunFotaService keeps the registered actions matched to what that
        // service broadcasts.
        return RunFotaService.makeFOTAIntentFilter();
    }
    //
    // End of FOTA

    private void setVersion(StringBuilder otype, StringBuilder oversion, byte[] data) {
        String version = String.format("%02x.%02x.%02x.%02x",
                data[3],
                data[2],
                data[1],
                data[0]);
        String type = "";
        // Only 0x00, 0x01, 0x20 and 0x40 in the top byte are named; any other value leaves the
        // type empty.
        switch (data[3]) {
            case 0x00:
                type = "Boot";
                break;
            case 0x01:
                type = "FOTA";
                break;
            case 0x20:
                type = "FOTA Updater";
                break;
            case 0x40:
                type = "Applicaton";
                break;
        }
        oversion.append(version);
        otype.append(type);
    }
    private void setPropertiesDefault() {

       // Resets only the four views to the Unknown resource; the version fields keep their old
       // values.
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               mApplicationVersionTypeView.setText(R.string.Unknown);
               mApplicationVersionView.setText(R.string.Unknown);
               mFOTAVersionTypeView.setText(R.string.Unknown);
               mFOTAVersionView.setText(R.string.Unknown);
           }
       });

    }

    /* When we have deferred a fetching of version */
    private void setPropertiesFetching() {

        // Shown while getProperties waits for the version reply; it stays if the read fails.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mApplicationVersionTypeView.setText(R.string.Fetching);
                mApplicationVersionView.setText(R.string.Fetching);
                mFOTAVersionTypeView.setText(R.string.Fetching);
                mFOTAVersionView.setText(R.string.Fetching);
            }
        });

    }
    /**
     * Splits the reply into bytes 4..7 for the application and 8..11 for FOTA; a reply shorter
     * than 12 bytes is zero-padded by copyOfRange, so a 10-byte reply gives FOTA two real bytes
     * and two zeros.
     */
    private void setProperties(byte[] data) {
        Log.d(TAG, "setProperties");
        if (data != null) {
            StringBuilder mApplicationVersionTypeb = new StringBuilder();
            StringBuilder mApplicationVersionb = new StringBuilder();
            StringBuilder mFOTAVersionTypeb = new StringBuilder();
            StringBuilder mFOTAVersionb = new StringBuilder();
            setVersion(mApplicationVersionTypeb, mApplicationVersionb, Arrays.copyOfRange(data, 4, 8));
            setVersion(mFOTAVersionTypeb, mFOTAVersionb, Arrays.copyOfRange(data, 8, 12));
            // The fields are assigned before posting, so the runnable reads the new strings.
            mApplicationVersionType = mApplicationVersionTypeb.toString();
            mApplicationVersion = mApplicationVersionb.toString();
            mFOTAVersionType = mFOTAVersionTypeb.toString();
            mFOTAVersion = mFOTAVersionb.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mApplicationVersionTypeView.setText(mApplicationVersionType);
                    mApplicationVersionView.setText(mApplicationVersion);
                    mFOTAVersionTypeView.setText(mFOTAVersionType);
                    mFOTAVersionView.setText(mFOTAVersion);
                }
            });
            // Clears the "Getting Version" status once versions are shown.
            updateTextview("");
        }
    }

    /* Use AsyncTask to retrieve data */
    @SuppressLint("StaticFieldLeak")
    void getProperties(BluetoothGatt gatt) {
        // Needs a device address and a bound service; without the service only the Fetching text
        // is shown.
        if (mDeviceAddress != null) {
            updateTextview("Getting Version");
            Log.d(TAG, "getProperties");
            setPropertiesFetching();
            if (mEMBluetoothLeService != null) {

                new AsyncTask<Object, Object, EMOTAServiceHandler.UTX_Format>() {
                    @Override
                    protected EMOTAServiceHandler.UTX_Format doInBackground(Object... params) {
                        Log.d(TAG, "getProperties.doInBackground");
                        EMOTAServiceHandler.UTX_Format utx = null;
                        // Initialized here in the background and released in onPostExecute, which
                        // brackets the single getVersion call.
                        mEMOTAServiceHandler.initialize(mEMBluetoothLeService);
                        List<BluetoothDevice> devs = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                        if (mBluetoothGatt != null) {
                            List<BluetoothGattService> services = mBluetoothGatt.getServices();
                            Log.d(TAG, "getProperties dev count " + devs.size());
                            Log.d(TAG, "getProperties service count " + services.size());
                            for (BluetoothGattService serv : services) {
                                Log.d(TAG, "   " + serv.getUuid().toString());

                            }
                        }
                        try {
                            // A failed read leaves utx null, so onPostExecute skips setProperties
                            // and the views keep showing Fetching.
                            utx = mEMOTAServiceHandler.getVersion();
                        } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
                            e.printStackTrace();
                        }
                        return utx;
                    }

                    @Override
                    protected void onPostExecute(EMOTAServiceHandler.UTX_Format utx_format) {
                        super.onPostExecute(utx_format);
                        if (utx_format != null) {
                            setProperties(utx_format.mData);
                        }
                        mEMOTAServiceHandler.uninitialize(mEMBluetoothLeService);
                        Log.d(TAG, "getProperties.onPostExecute");
                    }
                }.execute();
            }
        }
    }



    // Gatt Observer
    IEMBluetoothLeService.IEMBluetoothLeGatt mGattObserver = new IEMBluetoothLeService.IEMBluetoothLeGatt() {
        @Override
        public boolean processGatt(IEMBluetoothLeService.IGattData gattData) {

            // Dispatches on the event name from getWhat with independent ifs; every event ends by
            // returning false.
            Log.d(TAG, String.format("mGattObserver processGatt \"%s\"", gattData.getWhat()));
           // The cast relies on the service delivering EMBluetoothLeService.GattData objects.
           EMBluetoothLeService.GattData gdata = (EMBluetoothLeService.GattData) gattData;
          // A failed connect shows status and new state and reveals the Reconnect button, which
          // runs restartBluetooth.
          if ("onConnectFailed".equals(gdata.getWhat()))   {
              updateTextview("Connection Failed " + gdata.getStatus() + " State " + gdata.getNewState() );
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {

                      mReconnectButton.setVisibility(View.VISIBLE);

                  }
              });

            }
            if ("onConnectionStateChange".equals(gdata.getWhat())) {

                Log.d(TAG, "Connection Disconnect " + gdata.getStatus() + " State " + gdata.getNewState() );
                // The waiter is woken only while a reboot or disconnect task holds a handler.
                // Otherwise mDisconnectHandler is null and the event is only logged.
                DisconnectHandler waiter = mDisconnectHandler;
                // Only a transition to STATE_DISCONNECTED wakes a waiting task; other state
                // changes are just logged.
                if (gdata.getNewState() == BluetoothProfile.STATE_DISCONNECTED && waiter != null) {

                    synchronized (waiter) {
                        waiter.value = false;
                        waiter.notify();
                        Log.d(TAG, "Connection Disconnect notify");

                    }
                }
            }
            if ("onDiscoveringServices".equals(gdata.getWhat())) {
              updateTextview("Discovering Services");

            }
            if ("onServicesDiscovered".equals(gdata.getWhat())) {
                // Setup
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
                // Without the EMOTA service no version read is attempted and the not-OTA message
                // is shown.
                if (mBluetoothGatt == null || mBluetoothGatt.getService(EMOTAServiceHandler.EMOTA_SERVICE_UUID) == null) {
                    updateTextview(R.string.beacon_not_ota);
                } else {
                    getProperties(mBluetoothGatt);
                }
                // Hidden whether or not the device supports OTA, because a connection now exists.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mReconnectButton.setVisibility(View.GONE);

                    }
                });

            }
            if ("onCharacteristicWrite".equals(gdata.getWhat())) {
                Log.d(TAG, "Process Gatt " + gdata.getWhat());
            }

            Log.d(TAG, "ProcessGatt return false");
            return false;
        }

    };

    // Bluetooth
    private final ServiceConnection mEMBluetoothLeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Stores the service, registers the observer, then starts the connect; success is
            // reported later through mGattObserver events, and a false return only shows the
            // can't-connect message.
            Log.d(TAG, "EMBLuetoothService onServiceConnected");
            mEMBluetoothLeService = ((EMBluetoothLeService.LocalBinder) service).getService();
            mEMBluetoothLeService.addGattObserver(mGattObserver);
                // Start connection

            // Now connect to the current one
            updateTextview("Connecting to " + mDeviceAddress);
            if (!mEMBluetoothLeService.connect(mDeviceAddress)) {
                updateTextview(R.string.beacon_cant_connect);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs; the service field stays set until unsetupBluetooth clears it.
            Log.d(TAG, "EMBLuetoothService onServiceDisconnected");
        }
    };

    // Convert a hex char to a byte
    public int hexctob(char c) {
        // Character.digit returns 10 for 'a' or 'A' and -1 for any non-hex char.
        return Character.digit(c, 16);
    }
    
    // Convert a hex string to bytes
    public byte[] hextodata(String hex) {
        // Spaces are removed first: "0A 1b" becomes "0A1b" and yields {0x0A, 0x1B}; with an odd
        // length the last char is dropped, so "ABC" yields {0xAB}.
        String nhex =hex.replace(" ","");
        nhex = nhex.trim();
        int len = nhex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len/2; i++) {

            // The first digit is shifted into the high nibble: ('1','b') gives 1<<4 plus 11, which
            // is 27, or 0x1B.
            data[i] = (byte) ((hexctob(nhex.charAt(i * 2)) << 4) +
                    hexctob(nhex.charAt((i * 2) + 1)));

        }
        return data;
    }

    // Convert data to a Hex string
    public static String datatohex(byte[] data) {
        // Each byte becomes two upper-case hex digits and a space, so {0x0A,(byte)0xFF} gives "0A
        // FF " with a trailing space.
        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));
        return stringBuilder.toString();
    }
}
