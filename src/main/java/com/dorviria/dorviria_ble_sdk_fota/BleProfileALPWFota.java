package com.dorviria.dorviria_ble_sdk_fota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.dorviria.dorviria_ble_sdk_core.BleCoreService;

/**
 * Class define main interface to initialize FOTA libraries and manage the FOTA
 * process
 */
public class BleProfileALPWFota implements
		BleProfileALPWFotaManager.BleSALPWFotaManagerCallback {

	public interface BleALPWFotaCallbacks {
		public abstract void onFOTAStatus(int status);

		public abstract void onReadVendorSpecific(byte[] data);

		public abstract void onWriteVendorSpecific(int status);

		public abstract void onProgramStatusReceived(int progress);

	}

	/**
	 * Must be set through setDelegate before the manager reports events, since every forwarding
	 * method below dereferences it without a null check.
	 */
	private BleALPWFotaCallbacks mCallback;
	/**
	 * Null until one of the InitializeFOTAProfile overloads runs, so the vendor-specific and start
	 * methods require initialization first.
	 */
	private BleProfileALPWFotaManager FOTAManager;

	public BleProfileALPWFota() {

	}

	/**
	 * Method to initialize FOTA process from a file path
	 */
	public boolean InitializeFOTAProfile(BluetoothGatt gatt,
			BleCoreService bleCoreService, boolean autoReconnect,
			BluetoothAdapter adapter, String filepath) {
		// Each call builds a new manager and replaces the previous one; nothing here stops or
		// detaches the old instance.
		FOTAManager = new BleProfileALPWFotaManager(gatt, bleCoreService,
				autoReconnect, adapter, filepath);
		FOTAManager.setDelegate(this);
		return true;
	}

	/**
	 * Method to initialize FOTA process from hex data
	 */
	public boolean InitializeFOTAProfile(BluetoothGatt gatt,
			BleCoreService bleCoreService, boolean autoReconnect,
			BluetoothAdapter adapter, char[] data) {
		FOTAManager = new BleProfileALPWFotaManager(gatt, bleCoreService,
				autoReconnect, adapter, data);
		FOTAManager.setDelegate(this);
		return true;
	}

	/**
	 * Method used to set the vendor specific value
	 */
	public boolean SetVendorSpecificData(byte[] data) {
		return FOTAManager.setVendorSpecificData(data);
	}

	/**
	 * Method used to get the vendor specific data
	 */
	public boolean GetVendorSpecificData() {
		return FOTAManager.getVendorSpecificData();
	}

	/**
	 * Method to start the FOTA process procedure
	 */
	public void StartFOTAProcedure() {
		FOTAManager.FOTAStart();
		return;
	}

	/**
	 * Method to set the callback receiving the FOTA events.
	 */
	public void setDelegate(BleALPWFotaCallbacks delegate) {
		this.mCallback = delegate;
	}

	/**
	 * Manager errors are passed on through the status callback, so onFOTAStatus receives exactly
	 * the code the manager reports.
	 */
	@Override
	public void onFOTAManagerErrors(int error) {
		mCallback.onFOTAStatus(error);

	}

	@Override
	public void onProgramStatusReceived(int status) {
		mCallback.onProgramStatusReceived(status);

	}

	@Override
	public void onWriteVendorSpecific(int error) {
		mCallback.onWriteVendorSpecific(error);
	}

	@Override
	public void onReadVendorSpecific(byte[] data) {
		mCallback.onReadVendorSpecific(data);
	}

}
