/*
 * Wraps either a platform BluetoothDevice or a bare address string behind IEMBluetoothDevice,
 * built only through the static create factories because the constructor is protected.
 */
package com.galmerio.embeaconlib;

import android.bluetooth.BluetoothDevice;

public class EMBluetoothDevice implements IEMBluetoothDevice {

    private String mAddress;
	private BluetoothDevice mBluetoothDevice;

	@Override
	public BluetoothDevice getDevice(){
		return mBluetoothDevice;
	}

    protected EMBluetoothDevice(){
    }

    @Override
    public String getAddress() {
    	// Instances made from an address alone hold no device, so the stored string is returned;
    	// otherwise the live device's own address wins.
    	if (mBluetoothDevice == null)
    		return mAddress;
        return mBluetoothDevice.getAddress();
    }

    @Override
    public void setAddress(String address) {
        this.mAddress = address;
    }

	public static IEMBluetoothDevice create(String address) {
		EMBluetoothDevice dev = new EMBluetoothDevice();
		dev.setAddress(address);
		return dev;
	}

	public static IEMBluetoothDevice create(BluetoothDevice device) {
		EMBluetoothDevice dev = new EMBluetoothDevice();
		dev.mBluetoothDevice = device;
		if (device != null)
			dev.setAddress(device.getAddress());
		return dev;
	}
}
