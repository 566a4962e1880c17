/*
 * A bound service that opens GATT connections and fans their callbacks out. initialize must run
 * first to fetch the adapter; until then connect returns false. Every connection opened through
 * connect shares the one mGattCallback, so all of their events reach the single delegate. Reads,
 * writes, characteristic changes and descriptor writes also reach every profile added through
 * addProfile, whatever connection they came from. Callers keep the BluetoothGatt handles and pass
 * them back to disconnect, close and discoverServices, because the service stores none.
 */
package com.dorviria.dorviria_ble_sdk_core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATT connections for the profiles of the library. Every event of a connection goes to the
 * delegate and to each profile bound to the service.
 */
public class BleCoreService extends Service {
    private static final String TAG = BleCoreService.class.getSimpleName();

    /**
     * Returns this very instance, so a client bound in the same process calls its methods
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * A copy-on-write list lets addProfile run while a callback thread iterates. Each loop walks a
     * snapshot, so a profile added during a callback first hears the next event.
     */
    private final List<GattProfile> mProfiles = new CopyOnWriteArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * While null, connection-state and discovery events go nowhere, because profiles receive only
     * the four data callbacks.
     */
    private BluetoothGattCallback mDelegate;

    public class LocalBinder extends Binder {
        public BleCoreService getService() {
            return BleCoreService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setDelegate(BluetoothGattCallback delegate) {
        mDelegate = delegate;
    }

    /**
     * Called from GattProfile.bindBleCoreService. Nothing checks for duplicates, so a profile
     * added twice receives each event twice.
     */
    void addProfile(GattProfile profile) {
        mProfiles.add(profile);
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Either step can yield null, and both cases leave the service unusable for connect.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * False when no connection attempt starts; the outcome reaches the delegate.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address. The
            // returned handle is not kept here, so the caller meets it in the delegate's
            // callbacks. autoConnect is passed to the platform unchanged.
            return mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, autoConnect, mGattCallback) != null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "connect " + e);
            return false;
        }
    }

    public void disconnect(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * False for a null handle or when the stack refuses. The result reaches the delegate only, as
     * onServicesDiscovered.
     */
    public boolean discoverServices(BluetoothGatt gatt) {
        return gatt != null && gatt.discoverServices();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Reads the field once, so a concurrent setDelegate(null) between the check and the
            // call cannot cause a NullPointerException.
            BluetoothGattCallback delegate = mDelegate;
            if (delegate != null) {
                delegate.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCallback delegate = mDelegate;
            if (delegate != null) {
                delegate.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback delegate = mDelegate;
            if (delegate != null) {
                delegate.onCharacteristicRead(gatt, characteristic, status);
            }
            // Profiles get events from every connection, and the gatt argument is what lets a
            // profile tell its own connection apart.
            for (GattProfile profile : mProfiles) {
                profile.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback delegate = mDelegate;
            if (delegate != null) {
                delegate.onCharacteristicWrite(gatt, characteristic, status);
            }
            for (GattProfile profile : mProfiles) {
                profile.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothGattCallback delegate = mDelegate;
            if (delegate != null) {
                delegate.onCharacteristicChanged(gatt, characteristic);
            }
            for (GattProfile profile : mProfiles) {
                profile.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback delegate = mDelegate;
            if (delegate != null) {
                delegate.onDescriptorWrite(gatt, descriptor, status);
            }
            for (GattProfile profile : mProfiles) {
                profile.onDescriptorWrite(gatt, descriptor, status);
            }
        }
    };
}
