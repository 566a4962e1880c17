/*
 * Runs the app's Bluetooth LE work from one bound service. It tracks adapter state in mState and
 * runs a single low-latency scan whose results go both to the registered IEMAddAdvertisement and
 * out as ACTION_ADVERTISING_DATA broadcasts. It holds at most one GATT connection in
 * mBluetoothGatt, and it turns GATT callbacks into GattData events for every observer and into
 * broadcasts for state changes. A connect replaces any previous connection, and a late callback
 * from a replaced connection closes that connection and is dropped. Reads and writes need a
 * connection and throw when none is held or the stack refuses the request.
 */
package com.galmerio.embeaconlib.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Bluetooth LE service: scans for advertisements and hands them to the callback given to
 * initializeForScan, and keeps one GATT connection whose events reach every observer as GattData.
 * The screens bind it in their own process.
 */
public class EMBluetoothLeService extends Service implements IEMBluetoothLeService {
    private static final String TAG = "EMBluetoothLeService";
    /**
     * The Client Characteristic Configuration descriptor that setCharacteristicNotification writes
     * to.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * Copy-on-write, so observers can be added or removed from a callback while notifyObservers
     * iterates. An observer removed during a notification still receives that notification.
     */
    private final List<IEMBluetoothLeGatt> mGattObservers = new CopyOnWriteArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced by connect and cleared by closeGatt; null whenever there is no current connection.
     */
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * Set by initializeForScan and read once per scan result. While it is null, results are only
     * broadcast.
     */
    private IEMAddAdvertisement mAddAdvertisement;
    /**
     * Null or empty means no filters, so every device is reported.
     */
    private UUID[] mScanUUIDS;
    /**
     * Read and written from callback threads as well as by callers.
     */
    private volatile boolean mScanning;
    /**
     * Each event overwrites this field, so it holds the latest transition rather than a combined
     * state. onBind, for example, sets BOUND even while a scan runs.
     */
    private volatile ServiceState mState = ServiceState.UNBOUND;
    /**
     * Set only by ResetBluetooth and cleared when the receiver sees STATE_OFF.
     */
    private boolean mResetting;

    public class LocalBinder extends Binder {
        public EMBluetoothLeService getService() {
            return EMBluetoothLeService.this;
        }
    }

    /**
     * mFunction names the call that failed, mErrno its code.
     */
    public static class EMBluetoothLeServiceException extends Exception {
        public String mFunction;
        public int mErrno;

        public EMBluetoothLeServiceException(String function, int errno) {
            // The single-argument form passes errno 0, so "not connected" produces the message
            // "not connected 0".
            super(function + " " + errno);
            mFunction = function;
            mErrno = errno;
        }

        public EMBluetoothLeServiceException(String function) {
            this(function, 0);
        }
    }

    /**
     * One GATT event; what is the GATT_* name of IEMBluetoothLeService.
     */
    public static class GattData implements IGattData {
        private final String mWhat;
        private final BluetoothGatt mGatt;
        private final int mStatus;
        private final int mNewState;
        private final BluetoothGattCharacteristic mCharacteristic;

        /**
         * Callers pass STATE_CONNECTED as newState for events that are not state changes, and a
         * null characteristic for connection events.
         */
        public GattData(String what, BluetoothGatt gatt, int status, int newState, BluetoothGattCharacteristic characteristic) {
            mWhat = what;
            mGatt = gatt;
            mStatus = status;
            mNewState = newState;
            mCharacteristic = characteristic;
        }

        @Override
        public String getWhat() {
            return mWhat;
        }

        @Override
        public BluetoothGatt getGatt() {
            return mGatt;
        }

        @Override
        public int getStatus() {
            return mStatus;
        }

        @Override
        public int getNewState() {
            return mNewState;
        }

        @Override
        public BluetoothGattCharacteristic getCharacteristic() {
            return mCharacteristic;
        }

        @Override
        public String toString() {
            return String.format("%s status %d state %d", mWhat, mStatus, mNewState);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        // Without an adapter, mState stays UNBOUND and every scan or connect path returns early or
        // reports failure.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "no Bluetooth adapter");
            broadcast(ACTION_BLUETOOTH_ADAPTER_FAIL);
        } else {
            mState = mBluetoothAdapter.isEnabled() ? ServiceState.ENABLED : ServiceState.DISABLED;
        }
        // Registered even without an adapter, so the unregister call in onDestroy always has a
        // match.
        registerReceiver(mAdapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        // Stops the scan and asks for a disconnect before the receiver goes away.
        stopLeScan();
        disconnect();
        unregisterReceiver(mAdapterStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Overwrites any adapter state, so getState reads BOUND until the next event.
        mState = ServiceState.BOUND;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mState = ServiceState.UNBOUND;
        // Returning false asks the platform for no onRebind call later.
        return false;
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private final BroadcastReceiver mAdapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR. The TURNING_ON and TURNING_OFF states fall through
            // both branches and change nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                mState = ServiceState.ENABLED;
                // Only turning on is broadcast; STATE_OFF changes mState alone.
                broadcast(ACTION_BLUETOOTH_ON);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                mState = ServiceState.DISABLED;
                // The second half of ResetBluetooth.
                if (mResetting) {
                    mResetting = false;
                    enable();
                }
            }
        }
    };

    @Override
    public boolean addGattObserver(IEMBluetoothLeGatt gattobserver) {
        // Returns false for an observer that is already registered, so each observer hears every
        // event once.
        return !mGattObservers.contains(gattobserver) && mGattObservers.add(gattobserver);
    }

    @Override
    public void removeGattObserver(IEMBluetoothLeGatt gattobserver) {
        mGattObservers.remove(gattobserver);
    }

    private void notifyObservers(GattData data) {
        Log.d(TAG, "GATT " + data);
        for (IEMBluetoothLeGatt observer : mGattObservers) {
            // Observers run one after another, in registration order, on the thread that delivered
            // the GATT callback.
            observer.processGatt(data);
        }
    }

    /**
     * Turns the adapter off; once it is off, the state receiver turns it on again.
     */
    @Override
    public void ResetBluetooth(Context context) {
        if (mBluetoothAdapter != null) {
            // The scan stops before the adapter goes off, and nothing here starts it again once
            // the adapter is back on.
            stopLeScan();
            mResetting = true;
            disable();
        }
    }

    @Override
    public BluetoothGatt getConnectedDevice() {
        return mBluetoothGatt;
    }

    @Override
    public String getConnectedDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    @Override
    public boolean getScanning() {
        return mScanning;
    }

    @Override
    public ServiceState getState() {
        return mState;
    }

    @Override
    public boolean initializeForScan(IEMAddAdvertisement callback) {
        mAddAdvertisement = callback;
        // Keeps the callback even without an adapter. The return value only says whether scanning
        // can work.
        return mBluetoothAdapter != null;
    }

    /**
     * Keeps a callback that a running scan still uses: the beacon list shares its database with
     * the screens it opens, and a screen closing above the list ends after the list restarted.
     */
    public void uninitializeForScan(IEMAddAdvertisement callback) {
        if (mAddAdvertisement == callback && !mScanning) {
            mAddAdvertisement = null;
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record is dropped completely, with no callback and no
            // broadcast.
            if (result.getScanRecord() == null) {
                return;
            }
            // Wall-clock time of receipt in milliseconds, shared by the callback and the
            // broadcast.
            long time = System.currentTimeMillis();
            byte[] data = result.getScanRecord().getBytes();
            // Reads the field once, so a concurrent uninitializeForScan cannot null it between the
            // check and the call.
            IEMAddAdvertisement callback = mAddAdvertisement;
            if (callback != null) {
                callback.addAdvertisement(result.getDevice(), result.getRssi(), time, data);
            }
            Intent intent = new Intent(ACTION_ADVERTISING_DATA);
            intent.putExtra(EXTRA_DEVICE, result.getDevice());
            intent.putExtra(EXTRA_ADDRESS, result.getDevice().getAddress());
            intent.putExtra(EXTRA_NAME, result.getScanRecord().getDeviceName());
            intent.putExtra(EXTRA_RSSI, result.getRssi());
            intent.putExtra(EXTRA_TIME, time);
            intent.putExtra(EXTRA_BYTEDATA, data);
            sendBroadcast(intent);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed " + errorCode);
            // Clearing mScanning means a later stopLeScan skips stopScan for the failed scan.
            mScanning = false;
            mState = ServiceState.NOTSCANNING;
            broadcast(ACTION_RESET_BLUETOOTH);
        }
    };

    @Override
    public void startLeScan() {
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off or gone.
            mScanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        if (mScanUUIDS != null) {
            // One filter per UUID. The platform delivers a result that matches any one of the
            // filters, and an empty list delivers everything.
            for (UUID uuid : mScanUUIDS) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, mScanCallback);
        // Set as soon as the scan is requested; a later onScanFailed resets it.
        mScanning = true;
        mState = ServiceState.SCANNING;
    }

    @Override
    public void stopLeScan() {
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        // stopScan is called only for a scan this service started. The state becomes NOTSCANNING
        // even when no scan was running.
        if (mScanning && scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanning = false;
        mState = ServiceState.NOTSCANNING;
    }

    @Override
    public BluetoothGattCharacteristic getGattCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = getGattService(serviceUUID);
        // Null when there is no connection, when discovery has not found the service, or when the
        // characteristic is missing.
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    @Override
    public BluetoothGattService getGattService(UUID serviceUUID) {
        BluetoothGatt gatt = mBluetoothGatt;
        return gatt == null ? null : gatt.getService(serviceUUID);
    }

    /**
     * Applies to scans started afterwards; null scans for every device.
     */
    @Override
    public void setScanUUIDS(UUID[] UUIDS) {
        mScanUUIDS = UUIDS;
    }

    @Override
    public UUID[] getScanUUIDS() {
        return mScanUUIDS;
    }

    /**
     * Returns false when no connection attempt starts. The outcome arrives as GATT events.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            // The broadcast covers only a missing adapter or a null address. A malformed address
            // returns false without any broadcast.
            broadcast(ACTION_BLUETOOTH_INITIALIZE_FAIL);
            return false;
        }
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "connect " + e);
            return false;
        }
        if (mBluetoothGatt != null) {
            // The previous handle is closed before the new attempt. Any callback it still sends
            // fails the identity check in onConnectionStateChange.
            mBluetoothGatt.close();
        }
        // Recorded before the outcome is known and kept after a disconnect, so
        // getConnectedDeviceAddress returns the last address attempted.
        mBluetoothDeviceAddress = address;
        mState = ServiceState.CONNECTING;
        broadcast(ACTION_GATT_CONNECTING);
        // With autoConnect false, this is a direct connection attempt.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            mState = ServiceState.DISCONNECTING;
            broadcast(ACTION_GATT_DISCONNECTING);
            // Does not close the handle. Closing happens when STATE_DISCONNECTED arrives in
            // onConnectionStateChange, which also clears mBluetoothGatt.
            gatt.disconnect();
        }
    }

    /**
     * Shared guard for read and write: it throws instead of returning null.
     */
    private BluetoothGatt connectedGatt() throws EMBluetoothLeServiceException {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            throw new EMBluetoothLeServiceException("not connected");
        }
        return gatt;
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String data) throws EMBluetoothLeServiceException {
        // String.getBytes encodes with the platform default charset.
        writeCharacteristic(characteristic, data.getBytes());
    }

    /**
     * Throws when the write cannot start; its completion arrives as GATT_ON_CHARACTERISTIC_WRITE.
     */
    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) throws EMBluetoothLeServiceException {
        // The value is set before the connection check, so the characteristic keeps the data even
        // when the call throws.
        characteristic.setValue(data);
        if (!connectedGatt().writeCharacteristic(characteristic)) {
            throw new EMBluetoothLeServiceException("writeCharacteristic", BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) throws EMBluetoothLeServiceException {
        // The result arrives as GATT_ON_CHARACTERISTIC_READ together with an ACTION_DATA_AVAILABLE
        // broadcast.
        if (!connectedGatt().readCharacteristic(characteristic)) {
            throw new EMBluetoothLeServiceException("readCharacteristic", BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null && gatt.setCharacteristicNotification(characteristic, enable)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                // Always asks for notifications, never indications. A refused descriptor write is
                // not reported to the caller.
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    @Override
    public void disable() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
        }
    }

    @Override
    public void enable() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.enable();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Compares this handle with the current one.
            if (gatt != mBluetoothGatt) {
                // A connection given up for a newer one.
                gatt.close();
                return;
            }
            // Any status other than success, even together with STATE_CONNECTED, closes the handle
            // and reports GATT_CONNECT_FAILED, with no broadcast.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeGatt(gatt);
                notifyObservers(new GattData(GATT_CONNECT_FAILED, gatt, status, newState, null));
                return;
            }
            // Observers see two events, the connection and then GATT_DISCOVERING, before
            // discoverServices is called. Its return value is not checked.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mState = ServiceState.CONNECTED;
                broadcast(ACTION_GATT_CONNECTED);
                notifyObservers(new GattData(GATT_ON_CONNECTION_STATE_CHANGED, gatt, status, newState, null));
                mState = ServiceState.DISCOVERING;
                broadcast(ACTION_GATT_SERVICES_DISCOVERING);
                notifyObservers(new GattData(GATT_DISCOVERING, gatt, status, newState, null));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing first clears mBluetoothGatt before observers run, so an observer that
                // calls connect here starts from no connection.
                closeGatt(gatt);
                broadcast(ACTION_GATT_DISCONNECTED);
                notifyObservers(new GattData(GATT_ON_CONNECTION_STATE_CHANGED, gatt, status, newState, null));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is not checked, so the state becomes DISCOVERED even when discovery
            // failed; observers get the status in GattData.
            mState = ServiceState.DISCOVERED;
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            notifyObservers(new GattData(GATT_ON_SERVICES_DISCOVERED, gatt, status, BluetoothProfile.STATE_CONNECTED, null));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Broadcast whatever the status, with the characteristic's current value.
            broadcastData(characteristic);
            notifyObservers(new GattData(GATT_ON_CHARACTERISTIC_READ, gatt, status, BluetoothProfile.STATE_CONNECTED, characteristic));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            notifyObservers(new GattData(GATT_ON_CHARACTERISTIC_WRITE, gatt, status, BluetoothProfile.STATE_CONNECTED, characteristic));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic);
            // This callback carries no status, so GATT_SUCCESS is filled in.
            notifyObservers(new GattData(GATT_ON_CHARACTERISTIC_CHANGED, gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED, characteristic));
        }
    };

    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_BYTEDATA, characteristic.getValue());
        sendBroadcast(intent);
    }

    private void closeGatt(BluetoothGatt gatt) {
        // Closing and clearing the field go together, so no closed handle stays in mBluetoothGatt.
        gatt.close();
        mBluetoothGatt = null;
        mState = ServiceState.DISCONNECTED;
    }
}
