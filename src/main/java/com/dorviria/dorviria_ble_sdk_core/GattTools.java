/*
 * Turns notifications or indications on or off in two steps. First it enables or disables local
 * delivery with setCharacteristicNotification, then it writes the matching value into the
 * characteristic's configuration descriptor. Both public methods funnel into write, which returns
 * false at the first step that fails.
 */
package com.dorviria.dorviria_ble_sdk_core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Subscriptions through the Client Characteristic Configuration descriptor. The descriptor takes
 * the BluetoothGattDescriptor value arrays themselves, which profiles compare by reference.
 */
public class GattTools {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * property is PROPERTY_INDICATE for indications, otherwise notifications are asked for.
     * False when the subscription cannot start; its completion arrives as onDescriptorWrite.
     */
    public static boolean subscribeToCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int property) {
        // Only an exact PROPERTY_INDICATE picks indications. A combined mask such as
        // PROPERTY_NOTIFY | PROPERTY_INDICATE differs from it and asks for notifications.
        return write(gatt, characteristic, true, property == BluetoothGattCharacteristic.PROPERTY_INDICATE
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public static boolean unsubscribeToCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return write(gatt, characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    private static boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
        // When the local setting fails, no descriptor write is attempted.
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A missing descriptor returns false, and the local setting made in the previous step
        // stays as it is.
        if (descriptor == null) {
            return false;
        }
        // The value is stored first because writeDescriptor sends the descriptor's current value.
        // The write returns false when the stack will not start it.
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }
}
