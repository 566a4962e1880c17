/*
 * Reads and writes numbered beacon parameters through the OTA protocol handler and caches each
 * parsed reply by its parameter index. initialize must run before any other call, because it
 * supplies the handler, database and SQL helper and creates the cache. writeParameterValue unlocks
 * the device with the stored key and sends the value frame; both write paths then read the same
 * index back, so the callback receives the value the device now holds. Reads wrap each reply in a
 * Parameter, keep it only when its length is positive, and mark it as a regular or factory value.
 */
package com.galmerio.embeaconlib;

import android.util.Log;

import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;
import com.galmerio.embeaconlib.database.EMDatabase;
import com.galmerio.embeaconlib.database.EMSQL;
import com.galmerio.embeaconlib.database.IEMDatabase;
import com.galmerio.embeaconlib.embeaconspecific.Utils;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class EMOTAParameters {
	private static final String TAG = "EMOTAParameters";
	
	/**
	 * Keyed by parameter index, so a later read of the same index replaces the earlier entry,
	 * whether that entry came from a regular or a factory read.
	 */
	private HashMap<Integer,Parameter> mParameters;

	EMOTAServiceHandler.UTX_Format mVersionutx;
	ArrayList<EMOTAServiceHandler.UTX_Format> utxdata; 


	private IEMDatabase mDb;
	private EMSQL mSql;
	private IEMBluetoothLeService mEMBluetoothLeService;
	private EMOTAServiceHandler mEMOTAServiceHandler;


	public EMOTAParameters() {
	}

	public void initialize(EMOTAServiceHandler protocol, IEMDatabase db, EMSQL sql) {
		mSql=sql;
		mDb=db;
		mEMOTAServiceHandler = protocol;
		mEMBluetoothLeService = mEMOTAServiceHandler.getEMBluetoothLeService();
		mParameters = new HashMap<Integer,Parameter>();
	}
	
	public boolean writeSlot(Parameter p, ProcessParameterCallback cb) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		p.writeSlot(mEMOTAServiceHandler);
		// The slot is read back after the write so the callback gets the device's value; the
		// outcome of that read is not passed on to the caller.
		readParameter(p.mParameterIndex, cb);
 		return true;
	}
	public boolean writeParameterValue(ParameterValueTypes.ParameterValue v, ProcessParameterCallback cb) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		// Every value write first unlocks the device, reusing whichever key was last stored.
		unlock();
		EMOTAServiceHandler.UTX_Format utx = v.getUTX_Format();
		mEMOTAServiceHandler.writeEMOTA(utx);
		// The index is taken from the frame just sent, so the re-read targets exactly the
		// parameter that was written.
		readParameter((int) utx.mParameterIndex, cb);
 		return true;
	}

	
	private byte[] mUnlockKey = hexStringToByteArray("00000000000000000000");

	/**
	 * Each pair of hex digits becomes one byte: the first digit shifted left four bits plus the
	 * second, so "1A" gives 0x10 + 0x0A = 0x1A; the string must have an even length, or
	 * charAt(i+1) runs past its end and throws.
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
	 * The key is stored before unlocking, so later value writes and bulk reads reuse it.
	 */
	public boolean unlock(byte[] key) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		mUnlockKey = key;
		return unlock();
	}
	
	public boolean unlock() throws EMBluetoothLeService.EMBluetoothLeServiceException {
		EMOTAServiceHandler.UTX_Format utx = new EMOTAServiceHandler.UTX_Format();
		
		// The key travels as the frame's data; all other fields keep the no-argument constructor's
		// defaults.
		utx.mData=mUnlockKey;
		
		mEMOTAServiceHandler.unlockEMOTA(utx);	

        return true;
	}


	public void setUnlockKey(byte[] key) {
		mUnlockKey=key;
	}


	public EMOTAServiceHandler.UTX_Format getVersion() throws EMBluetoothLeService.EMBluetoothLeServiceException {
		return mEMOTAServiceHandler.getVersion();
	}

	public boolean readParameter(Integer i, ProcessParameterCallback cb) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		// The request is a read command for the index with two zero bytes and no data;
		// i.byteValue() keeps only the low eight bits, so index 257 would request index 1.
		EMOTAServiceHandler.UTX_Format utx = mEMOTAServiceHandler.readEMOTA(new EMOTAServiceHandler.UTX_Format((byte) IEMOTAServiceHandler.EMOUKC_READ, i.byteValue(), (byte) 0, (byte) 0, null));

		// A null reply means the read failed: nothing is cached or reported, and false is
		// returned.
		if (utx != null) {
			Parameter p = new Parameter(this, utx, mEMOTAServiceHandler.getDeviceAddress());
			p.setDeviceAddress(mEMOTAServiceHandler.getDeviceAddress());
			Log.d(TAG, p.toString());
			// A zero-length reply marks an empty slot; it is logged but neither cached nor passed
			// to the callback, yet the method still returns true.
			if (p.mLength > 0) {
				mParameters.put(p.mParameterIndex, p);
				p.mIsFactory = 0;
				cb.addParameter(p);
			}
		}
		Log.d(TAG, String.format("readParameter end %d", i));

		return (utx != null);
	}


	public boolean readBulkParameters(ProcessParameterCallback cb) throws EMBluetoothLeService.EMBluetoothLeServiceException {

		unlock();
		
		// Bulk read request: command, region and address range bytes
		byte[] Data = new byte[10];
		int idx=0;
		Data[idx++]=0x10;
		Data[idx++]=0x24;
		Data[idx++]=0x06;
		Data[idx++]=0x00;
		Data[idx++]=0x20;
		Data[idx++]=0x00;
		Data[idx++]=0x04;
		Data[idx++]=0x00;
		Data[idx++]=0x00;
		
		EMOTAServiceHandler.UTX_Format utx = new EMOTAServiceHandler.UTX_Format(Data);

		utx = mEMOTAServiceHandler.readEMOTA(utx);

		return false;
	}

	public boolean readFactoryParameter(Integer i, ProcessParameterCallback cb) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		EMOTAServiceHandler.UTX_Format utx = mEMOTAServiceHandler.readEMOTA(new EMOTAServiceHandler.UTX_Format((byte) IEMOTAServiceHandler.EMOUKC_FACTORY, i.byteValue(), (byte) 0, (byte) 0, null));

		// Factory replies whose data is all zero count as absent and are skipped, which regular
		// reads do not check.
		if ((utx != null) && (!Utils.isZero(utx.mData))) {
			Parameter p = new Parameter(this, utx, mEMOTAServiceHandler.getDeviceAddress());

			if (p.mLength > 0) {
				mParameters.put(p.mParameterIndex, p);
				p.mIsFactory = 1;
				cb.addParameter(p);
			}
		}

		return (utx != null);
	}

	public Parameter getParameter(Integer parameterIndex) {
		return mParameters.get(parameterIndex);
	}


	/**
	 * Called once for each parameter a read accepts, after it has been cached.
	 */
	public interface ProcessParameterCallback {
		void addParameter(Parameter p);
	}

	/**
	 * Expects each notification's data to be a UTX frame, since any other type fails the cast; of
	 * the non-read frames, only error responses produce log output.
	 */
	public static class serviceObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			EMOTAServiceHandler.UTX_Format utxData = (EMOTAServiceHandler.UTX_Format) data;
			EMDatabase.getIEMBluetoothDatabase();
			if (utxData.mReadWrite != IEMOTAServiceHandler.EMOUKC_READ) {
				if (utxData.mReadWrite == IEMOTAServiceHandler.EMOUKC_ERRORRSP) {
					Log.d(TAG, "UTX observer " + (int) utxData.mReadWrite);
				} else if (utxData.mReadWrite == 4 && utxData.mData[1] == 4) {
				}
			}
		}
	}
}
