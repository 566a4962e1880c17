/*
 * Defines the database contract for the library. Because it extends the BLE service's
 * add-advertisement interface, the service can hand advertisements to the database. It covers
 * setup, device lookup, advertisement queries by device, time range or filter, teardown, clearing,
 * the logging switch and parameter storage.
 */
package com.galmerio.embeaconlib.database;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;

import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.IEMBluetoothAdvertisement;
import com.galmerio.embeaconlib.IEMBluetoothDevice;
import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;
import com.galmerio.embeaconlib.parameters.Parameter;

import java.util.List;

public interface IEMDatabase extends IEMBluetoothLeService.IEMAddAdvertisement {

	void initialize();
	boolean initialized();
	EMSQL getSQL();
	IEMBluetoothDevice getOrCreateDevice(BluetoothDevice device);
	void addAdvertisement(IEMBluetoothAdvertisement advertisement);
	/**
	 * A predicate passed to the filter overload of getAdvertisementForDevice. Condition receives
	 * one advertisement and returns a boolean.
	 */
	interface IAdvertisementFilter{
		boolean Condition(IEMBluetoothAdvertisement advertisement);
	}
	List<IEMBluetoothAdvertisement> getAdvertisementForDevice(IEMBluetoothDevice device);
	List<IEMBluetoothAdvertisement> getAdvertisementForDevice(IEMBluetoothDevice device, Long start, Long end);
	List<IEMBluetoothAdvertisement> getAdvertisementForDevice(IEMDatabase.IAdvertisementFilter filter);
	void unsetupDb(Context context, ServiceConnection serviceConnection);
	void clear();

	/**
	 * FOTAData.log checks isLoggingEnabled before writing any CSV line, so this switch controls
	 * that logging.
	 */
	void enableLog(boolean enable);
	boolean isLoggingEnabled();

	void addParameter(EMOTAServiceHandler.UTX_Format utxFormat);
	void addParameter(Parameter p);
}
