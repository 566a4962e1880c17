/*
 * Wraps a platform BluetoothDevice with a settable address string.
 */
package com.galmerio.embeaconlib;

import android.bluetooth.BluetoothDevice;

public interface IEMBluetoothDevice {
    void setAddress(String address);
    String getAddress();

    BluetoothDevice getDevice();
}
