/*
 * Base for per-connection profiles. bindBleCoreService records the service and the connection,
 * then registers the profile, after which BleCoreService calls the four hooks for every
 * connection's reads, writes, changes and descriptor writes. The hooks do nothing here, so
 * subclasses override only the ones they need.
 */
package com.dorviria.dorviria_ble_sdk_core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * A GATT service profile on one connection. Once bound to the core service it receives the
 * events of every connection and keeps to those of mBluetoothGatt.
 */
public abstract class GattProfile {
    protected BluetoothGatt mBluetoothGatt;
    protected BleCoreService mBleCoreService;

    public abstract String getName();

    /**
     * Drops the profile's subscriptions on the device.
     */
    public abstract void unLink();

    /**
     * Call this once per profile: each call registers again, and a second call would deliver every
     * event twice. The gatt given here is the only record of which connection the profile belongs
     * to.
     */
    public void bindBleCoreService(BleCoreService bleCoreService, BluetoothGatt gatt) {
        mBleCoreService = bleCoreService;
        mBluetoothGatt = gatt;
        bleCoreService.addProfile(this);
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }
}
