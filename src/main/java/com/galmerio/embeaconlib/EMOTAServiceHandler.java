/*
 * Runs request and reply exchanges with a BLE peripheral through one GATT service that holds
 * control, data and unlock characteristics. A request record is written to the control
 * characteristic, the write callback is awaited, and the reply is read from the data
 * characteristic and parsed into a UTX_Format. The Bluetooth service hands callbacks to
 * processGatt, which puts them in mGattQueue, and each command method takes them back out through
 * waitForWhat. Because that queue is shared, overlapping commands could take each other's
 * callbacks. initialize must run first, since it creates the queues and the observable that the
 * other methods use. Reboot, NVM save and key change first write a key to the unlock
 * characteristic and go on only on a zero write status.
 */
package com.galmerio.embeaconlib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EMOTAServiceHandler implements IEMOTAServiceHandler, IEMBluetoothLeService.IEMBluetoothLeGatt {
	private final static String TAG = "EMOTAServiceHandler";

	private IEMBluetoothLeService mEMBluetoothLeService;
	private String mDeviceAddress;
	/**
	 * Holds GATT callback events from processGatt until a command's waitForWhat takes them; it is
	 * created with capacity 10 and replaced on every initialize.
	 */
	private MyLinkedBlockingQueue<IEMBluetoothLeService.IGattData> mGattQueue;
	/**
	 * Filled by queueUTX with capacity 10; it exists only after initialize.
	 */
	private MyLinkedBlockingQueue<UTX_Format> mInputQueue;
	/**
	 * Receives each parsed reply; its notifyObservers override sets the changed flag first, so
	 * every call reaches the observers.
	 */
	private MyObservable mUTXObservers;

	/**
	 * Codes carried by EMBluetoothLeServiceException; for EMOTA_ERR_WRITEERROR, writeEMOTA also
	 * places the device's error byte in bits 8 to 15.
	 */
	public static final int EMOTA_ERR_NOCHARACTERISTIC = 1, EMOTA_ERR_WRITEFAILED = 2, EMOTA_ERR_READFAILED = 3, EMOTA_ERR_UNLOCKFAILED = 4, EMOTA_ERR_WRITEERROR = 5;
	private static final String EMOTA_SERVICE_UUID_STRING = "F0000A80-DE94-078F-E311-35B1EE4FDB15";
	private static final String EMOTA_UPDATE_KEY_CONTROL_UUID_STRING = "F1000A80-DE94-078F-E311-35B1EE4FDB15";
	private static final String EMOTA_UPDATE_KEY_DATA_UUID_STRING = "F2000A80-DE94-078F-E311-35B1EE4FDB15";
	private static final String EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID_STRING = "F3000A80-DE94-078F-E311-35B1EE4FDB15";
	// UUID Constants

	public final static UUID EMOTA_SERVICE_UUID = UUID.fromString(EMOTA_SERVICE_UUID_STRING);
	private final static UUID EMOTA_UPDATE_KEY_CONTROL_UUID = UUID.fromString(EMOTA_UPDATE_KEY_CONTROL_UUID_STRING);
	private final static UUID EMOTA_UPDATE_KEY_DATA_UUID = UUID.fromString(EMOTA_UPDATE_KEY_DATA_UUID_STRING);
	private final static UUID EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID = UUID.fromString(EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID_STRING);
	private static String DORVIRIA_SERVICE = "00005c01-0000-0041-4c50-574953450000";
	public final static UUID UUID_DORVIRIA_SERVICE = UUID.fromString(DORVIRIA_SERVICE);

	// Process and queue the information returned from the ble servive
	@Override
	public boolean processGatt (final IEMBluetoothLeService.IGattData gattData) {
		boolean ret = false;
		// Discovery and connection-state callbacks are never queued; every other event is, and
		// only then is true returned.
		if (!"onServicesDiscovered".equals(gattData.getWhat()) && !"onConnectionStateChange".equals(gattData.getWhat())) {
			ret = true;
			// queue the message for the command awaiting it. The queue holds 10 items; when it is
			// full the oldest event gives way, so no caller blocks.
			while (!mGattQueue.offer(gattData)) {
				mGattQueue.poll();
			}
		}
		return ret;
	}

    /**
     * Register an observer for general UTX tranfer.
     * @param observer Observer is updated on read transfer.
     */
	public void registerForUTX(final Observer observer) {
		mUTXObservers.addObserver(observer);
        mUTXObservers.setChanged();
		Log.d(TAG, "registerForUTX");
    }

    /**
     * Unregister an observer for general UTX tranfer.
     * @param observer Observer was updated on read transfer.
     */
	public void unregisterForUTX(final Observer observer) {
		mUTXObservers.deleteObserver(observer);
        mUTXObservers.setChanged();
		Log.d(TAG, "unregisterForUTX");
	}

	public void queueUTX(UTX_Format data) {
		// Requires initialize to have run, since mInputQueue is created there.
		mInputQueue.add(data);
	}

	/**
	 * Dispatches on the mode byte, and the called method's result is discarded; any other mode,
	 * including FACTORY and BULK, does nothing. Exceptions from the called method propagate to the
	 * caller.
	 */
	void runCommand(UTX_Format command) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		switch (command.mReadWrite) {
			case EMOUKC_READ:
				readEMOTA(command);
				break;
			case EMOUKC_EXECUTE:
				executeEMOTAWithReply(command);
				break;
			case EMOUKC_WRITE:
				writeEMOTA(command);
				break;
			default:
				break;
		}
	}

	public IEMBluetoothLeService getEMBluetoothLeService() {
		return mEMBluetoothLeService;
	}

	@Override
	public void initialize(IEMBluetoothLeService emBluetoothLeService) {
		Log.d(TAG, "initialize");
		// A null service leaves all existing state untouched.
		if(emBluetoothLeService != null) {
			// Unregisters this handler from the previous service before switching; on the first
			// call the field is still null and this does nothing.
			uninitialize(mEMBluetoothLeService);
			mEMBluetoothLeService = emBluetoothLeService;
			// The address is captured once here, while getDeviceAddress asks the service again.
			// The GATT queue below is created before this handler registers as an observer, so an
			// event that arrives at once has a queue for processGatt to fill.
			mDeviceAddress = mEMBluetoothLeService.getConnectedDeviceAddress();
			// Initialize the gatt queue.
			mGattQueue = new MyLinkedBlockingQueue<>(10);
			// register for update notifications
			emBluetoothLeService.addGattObserver(this);
			// The input queue and observable are recreated, so observers registered before a
			// re-initialize stop receiving replies.
			mInputQueue = new MyLinkedBlockingQueue<>(10);
			mUTXObservers = new MyObservable();
			Log.d(TAG, String.format("initialize G=%s I=%s ", mGattQueue.toString(), mInputQueue.toString()));
		}
	}

	@Override
	public void uninitialize(IEMBluetoothLeService emBluetoothLeService) {
		Log.d(TAG, "uninitialize");
		// Only unregisters from the given service; the queues, the observers and the stored
		// service reference are kept.
		if(emBluetoothLeService != null) {
			emBluetoothLeService.removeGattObserver(this);
		}
	}

	/**
	 * Reads the address live from the current service rather than from mDeviceAddress; before
	 * initialize the field is null and this throws NullPointerException.
	 */
	@Override
	public String getDeviceAddress() {
		return mEMBluetoothLeService.getConnectedDeviceAddress();
	}

	/**
	 * Does nothing and returns 0 unless the mode is WRITE. Otherwise it writes the framed record
	 * to control, waits for the write callback and then reads the data characteristic back. It
	 * returns 0 when the read-back arrives without an error reply, and the write's GATT status
	 * when the read-back times out.
	 */
	public int writeEMOTA(UTX_Format what)throws EMBluetoothLeService.EMBluetoothLeServiceException {
		Log.d(TAG, "writeEMOTA " + what);
		int retval = 0;
		if (what.mReadWrite == EMOUKC_WRITE) {
			// do the write
			final UUID characteristic = EMOTA_UPDATE_KEY_CONTROL_UUID;
			BluetoothGattCharacteristic writeCharacteristic =
					mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, characteristic);
			if (null == writeCharacteristic) {
				Log.e(TAG, "writeEMOTA no characteristic");
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeEMOTA", EMOTA_ERR_NOCHARACTERISTIC);
			} else {
				byte [] gatt_write_data= what.getRecord();
				mEMBluetoothLeService.writeCharacteristic(writeCharacteristic, gatt_write_data);
				IEMBluetoothLeService.IGattData reply = waitForWhat("onCharacteristicWrite");
				if (reply == null) {
					Log.e(TAG, "writeEMOTA wait returned null");
					throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeEMOTA", EMOTA_ERR_WRITEFAILED);
				}
                retval = reply.getStatus();
                Log.e(TAG, String.format("writeEMOTA status %04x", retval));
				// Now read the data characteristic back to check for an error.
				BluetoothGattCharacteristic readCharacteristic = mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_DATA_UUID);
				mEMBluetoothLeService.readCharacteristic(readCharacteristic);
				IEMBluetoothLeService.IGattData readReply = waitForWhat("onCharacteristicRead");
				if (readReply != null) {
					byte[] data = readReply.getCharacteristic().getValue();
					UTX_Format result = new UTX_Format(data);
					// An error reply starts with the error response code followed by a nonzero
					// byte. For a device byte 0x07 the code is 5 | 0x0700 = 0x0705, so callers get
					// the byte back with code >> 8. The 0xFF mask keeps a byte such as 0x90 from
					// turning negative, which gives 0x9005.
					if (data.length > 1 && data[0] == EMOUKC_ERRORRSP && data[1] != 0) {
						// yes we do have an error
						throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeEMOTA", EMOTA_ERR_WRITEERROR | ((data[1] & 0xFF) << 8));
					}
					retval = 0;
				}
				Log.d(TAG, String.format("writeEMOKD2  %d, %s", reply.getStatus(), reply));
			}
		}
		return retval;
	}

	/**
	 * Acts only for READ, FACTORY or BULK and returns null for any other mode. On a zero write
	 * status it reads the data characteristic, parses the reply, notifies observers and returns
	 * the reply. A nonzero status or a timed-out read throws with the write status as the code, so
	 * a good write followed by a missed read throws code 0.
	 */
	UTX_Format readEMOTA(UTX_Format what) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		Log.d(TAG, "readEMOTA  " + what);
		UTX_Format result = null;
		if ((what.mReadWrite == EMOUKC_READ) || (what.mReadWrite == EMOUKC_FACTORY) || (what.mReadWrite == EMOUKC_BULK)) {
			// do the write
			final UUID characteristic = EMOTA_UPDATE_KEY_CONTROL_UUID;
			BluetoothGattCharacteristic writeCharacteristic =
					mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_CONTROL_UUID);
			if (null == writeCharacteristic) {
				Log.e(TAG, "readEMOKD no characteristic");
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("readEMOTA", EMOTA_ERR_NOCHARACTERISTIC);
			} else {
				// in 16 mode send the extra data stuff
				byte [] gatt_write_data= (what.mReadWrite == EMOUKC_BULK ? what.mData : what.getRecord());
				mEMBluetoothLeService.writeCharacteristic(writeCharacteristic, gatt_write_data);
				IEMBluetoothLeService.IGattData reply = waitForWhat("onCharacteristicWrite");
				if (reply == null) {
					Log.d(TAG, "readEMOKD write failed");
					throw new EMBluetoothLeService.EMBluetoothLeServiceException("readEMOTA", EMOTA_ERR_WRITEFAILED);
				}

				Log.d(TAG, String.format("readEMOKD 1 %s %x", reply.toString(), reply.getStatus()));
				if (reply.getStatus() == 0) {
					BluetoothGattCharacteristic readCharacteristic = mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_DATA_UUID);
					mEMBluetoothLeService.readCharacteristic(readCharacteristic);
					IEMBluetoothLeService.IGattData readReply = waitForWhat("onCharacteristicRead");
					if (readReply != null) {
						byte[] data = readReply.getCharacteristic().getValue();
						result = new UTX_Format(data);
						mUTXObservers.notifyObservers(result);
						return result;
					}
				}
                Log.d(TAG, "readEMOKD 4 Error " + reply.getStatus());
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("readEMOTA", reply.getStatus());
			}
		}
		return result;
	}

	/**
	 * Writes what.mData as raw bytes to the unlock characteristic and returns that write's GATT
	 * status; a nonzero status is returned to the caller, not thrown.
	 */
	int unlockEMOTA(UTX_Format what) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		Log.d(TAG, "unlockEMOTA " + what);
		// do the write
		final UUID characteristic = EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID;
		BluetoothGattCharacteristic writeCharacteristic =
				mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, characteristic);
		if (writeCharacteristic == null) {
			Log.e(TAG, "unlockEMOTA no characteristic");
			throw new EMBluetoothLeService.EMBluetoothLeServiceException("readEMOTA", EMOTA_ERR_NOCHARACTERISTIC);
		}
		byte [] gatt_write_data= what.mData;
		mEMBluetoothLeService.writeCharacteristic(writeCharacteristic, gatt_write_data);
		final IEMBluetoothLeService.IGattData reply = waitForWhat("onCharacteristicWrite");
		if (reply == null) {
			throw new EMBluetoothLeService.EMBluetoothLeServiceException("unlockEMOTA", EMOTA_ERR_WRITEFAILED);
		}
		int status = reply.getStatus();
		Log.e(TAG, String.format("unlockEMOTA status %x", status));
		return status;
	}

	/**
	 * Writes the framed record to control and does not wait for any callback. If the control
	 * characteristic is missing, nothing is written and no error is raised. It always returns
	 * null.
	 */
	private UTX_Format executeEMOTANoReply(UTX_Format what) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		// do the write
		final UUID characteristic = EMOTA_UPDATE_KEY_CONTROL_UUID;
		BluetoothGattCharacteristic writeCharacteristic =
				mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_CONTROL_UUID);
		if (null != writeCharacteristic) {
			byte [] gatt_write_data= what.getRecord();
			mEMBluetoothLeService.writeCharacteristic(writeCharacteristic, gatt_write_data);
		}
		return null;
	}

	/*
	 * wait for queue to have item that contains "what".
	 */
	private IEMBluetoothLeService.IGattData waitForWhat(final String what) {
		IEMBluetoothLeService.IGattData ret = null;
		int index = 0;
		// Polls at most 20 times for 300 ms each, so a wait gives up after about 6 s. Events whose
		// name does not contain the target are dropped. If nothing matches, null is returned.
		while (index < 20 && (ret == null || !ret.getWhat().contains(what))) {
			index++;
			try {
				// poll yields null after 300 ms with no event; an interrupt is printed, and the
				// loop goes on and counts that try as used.
				ret = mGattQueue.poll(300, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, String.format("waitForWhat %d %s %d %s %s", index, mGattQueue.toString(), mGattQueue.size(), what, ret != null ? ret.getWhat(): ""));
		// Matching is by substring, so a null return means either no event came or the last event
		// taken had another name.
		return ret != null && ret.getWhat().contains(what) ? ret : null;
	}

	/**
	 * Clears the queue first, so callbacks left from earlier exchanges cannot pass for this
	 * write's reply. A mode other than EXECUTE returns null. Any failure throws without a code: no
	 * write callback, a nonzero status, or no read callback. A missing control characteristic
	 * makes executeEMOTANoReply write nothing, so the wait runs out after about 6 s and the same
	 * exception follows.
	 */
	private UTX_Format executeEMOTAWithReply(UTX_Format what) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		UTX_Format result = null;
		if ((what.mReadWrite == EMOUKC_EXECUTE)) {
			// do the write
			mGattQueue.clear();
			executeEMOTANoReply(what);
			IEMBluetoothLeService.IGattData reply = waitForWhat("onCharacteristicWrite");
			if (reply != null && reply.getStatus() == 0) {
				BluetoothGattCharacteristic readCharacteristic = mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_DATA_UUID);
				mEMBluetoothLeService.readCharacteristic(readCharacteristic);
				reply = waitForWhat("onCharacteristicRead");
				if (reply != null) {
					byte[] data = reply.getCharacteristic().getValue();
					result = new UTX_Format(data);
					mUTXObservers.notifyObservers(result);
					return result;
				}
			}
			throw new EMBluetoothLeService.EMBluetoothLeServiceException("executeEMOTA failed");
		}
		return result;
	}

    public UTX_Format getVersion() throws EMBluetoothLeService.EMBluetoothLeServiceException {
		// EMOEX_GETVERS goes in the parameter-index slot, so getRecord sends four bytes: EXECUTE,
		// GETVERS, a zero code and a zero length.
		UTX_Format get_version_utx = new UTX_Format((byte) EMOUKC_EXECUTE, (byte) EMOEX_GETVERS, (byte)0, (byte)0, null);
		UTX_Format result = executeEMOTAWithReply(get_version_utx);
		mUTXObservers.notifyObservers(result);
		return result;
    }

    /**
     * A missing unlock characteristic is only logged and gives null. A failed or nonzero unlock
     * write throws. Otherwise the GOFOTA command is sent without waiting, and the result is null
     * because executeEMOTANoReply always returns null, so observers are notified with null.
     */
    public UTX_Format rebootToFota(byte[] key) throws EMBluetoothLeService.EMBluetoothLeServiceException {
        UTX_Format result = null;
        BluetoothGattCharacteristic unLockCharacteristic =
                mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID);
		Log.d(TAG, "rebootToFota");
		if (unLockCharacteristic == null) {
			Log.d(TAG, "reboot to fota get characteristic failed");
		} else {
			unLockCharacteristic.setValue(key);
			mEMBluetoothLeService.writeCharacteristic(unLockCharacteristic, key);
			final IEMBluetoothLeService.IGattData reply = waitForWhat("onCharacteristicWrite");
			if (reply == null) {
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("rebootToFota failed");
			}
			int status = reply.getStatus();
			if (status != 0) {
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("rebootToFota", EMOTA_ERR_UNLOCKFAILED);
			}
			Log.d(TAG, "rebootToFota send reboot");
			UTX_Format get_version_utx = new UTX_Format((byte) EMOUKC_EXECUTE, (byte) EMOEX_GOFOTA, (byte) 0, (byte) 0, null);
			result = executeEMOTANoReply(get_version_utx);
			mUTXObservers.notifyObservers(result);
			Log.d(TAG, "rebootToFota done " + result);
		}
		return result;
    }

    /**
     * Unlike rebootToFota, a missing unlock characteristic throws here. After the reboot command
     * the write callback is awaited, but its outcome is ignored and exceptions from that step are
     * caught, so a successful unlock always ends with null returned.
     */
    public UTX_Format rebootBeacon(byte[] key) throws EMBluetoothLeService.EMBluetoothLeServiceException {
        BluetoothGattCharacteristic unLockCharacteristic = mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID);
		Log.d(TAG, "rebootBeacon");
		UTX_Format result = null;
		if (unLockCharacteristic == null) {
			throw new EMBluetoothLeService.EMBluetoothLeServiceException("rebootBeacon", EMOTA_ERR_NOCHARACTERISTIC);
		} else {
			unLockCharacteristic.setValue(key);
			mEMBluetoothLeService.writeCharacteristic(unLockCharacteristic, key);
			final IEMBluetoothLeService.IGattData reply = waitForWhat("onCharacteristicWrite");
			if (reply == null) {
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("rebootBeacon", EMOTA_ERR_WRITEFAILED);
			}
			int status = reply.getStatus();
			if (status != 0) {
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("rebootBeacon", EMOTA_ERR_UNLOCKFAILED);
			}
			Log.d(TAG, "rebootBeacon send reboot");
			UTX_Format reboot_utx = new UTX_Format((byte) EMOUKC_EXECUTE, (byte) EMOEX_REBOOT, (byte) 0, (byte) 0, null);

			try {
				result = executeEMOTANoReply(reboot_utx);
				waitForWhat("onCharacteristicWrite");
				mUTXObservers.notifyObservers(result);
			} catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
				// ignore exception.
			}
			Log.d(TAG, "rebootBeacon done " + result);
		}
		return result;
	}

    /**
     * Same unlock step, then the SAVEDB execute command; the following wait's result is discarded,
     * and the return value is the null from executeEMOTANoReply.
     */
    public UTX_Format writeNVM(byte[] key) throws EMBluetoothLeService.EMBluetoothLeServiceException {
        BluetoothGattCharacteristic unLockCharacteristic = mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID);
		Log.d(TAG, "writeNVM");
		if (unLockCharacteristic == null) {
			Log.d(TAG, "writeNVM get characteristic failed");
			throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeNVM", EMOTA_ERR_NOCHARACTERISTIC);
		} else {
			unLockCharacteristic.setValue(key);
			mEMBluetoothLeService.writeCharacteristic(unLockCharacteristic, key);
			final IEMBluetoothLeService.IGattData reply = waitForWhat("onCharacteristicWrite");
			if (reply == null) {
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeNVM failed");
			}
			int status = reply.getStatus();
			if (status != 0) {
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeNVM", EMOTA_ERR_UNLOCKFAILED);
			}
			Log.d(TAG, "writeNVM send write command");
			UTX_Format writeNVM_utx = new UTX_Format((byte) EMOUKC_EXECUTE, (byte) EMOEX_SAVEDB, (byte) 0, (byte) 0, null);
			UTX_Format result = executeEMOTANoReply(writeNVM_utx);
			waitForWhat("onCharacteristicWrite");
			mUTXObservers.notifyObservers(result);
			Log.d(TAG, "writeNVM done " + result);
			return result;
		}
	}

	/**
	 * Writes the old key to the unlock characteristic, then sends a change-key command carrying
	 * the new key on control. Both characteristics are looked up before any write, so a missing
	 * one throws before anything is sent.
	 */
	public int writeUnlockKey(byte[] keyOld, byte[] keyNew) throws EMBluetoothLeService.EMBluetoothLeServiceException {
		BluetoothGattCharacteristic unLockCharacteristic =
				mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_UNLOCK_KEY_UUID);
		Log.d(TAG, "writeUnlockKey");
		if (unLockCharacteristic == null) {
			Log.d(TAG, "writeUnlockKey get characteristic failed");
			throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeUnlockKey", EMOTA_ERR_NOCHARACTERISTIC);
		} else {
			BluetoothGattCharacteristic writeCharacteristic =
					mEMBluetoothLeService.getGattCharacteristic(EMOTA_SERVICE_UUID, EMOTA_UPDATE_KEY_CONTROL_UUID);
			if (writeCharacteristic == null) {
				Log.d(TAG, "writeUnlockKey get characteristic failed");
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeUnlockKey", EMOTA_ERR_NOCHARACTERISTIC);
			}
			Log.d(TAG, "writeUnlockKey");
			unLockCharacteristic.setValue(keyOld);
			mEMBluetoothLeService.writeCharacteristic(unLockCharacteristic, keyOld);
			IEMBluetoothLeService.IGattData reply;
			int index = 0;
			reply = waitForWhat("onCharacteristicWrite");
			if (reply == null) {
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeUnlockKey failed");
			}
			int status = reply.getStatus();
			if (status != 0) {
				// A rejected old key gives back the nonzero GATT status of the unlock write, and
				// the new key is not sent.
				return status;
			}
			// Three header bytes followed by ten key slots.
			byte[] gatt_write_data = new byte[13];
			index = 0;
			// control command header followed by the new key, padded with '0'
			gatt_write_data[index++] = EMOUKC_EXECUTE;
			gatt_write_data[index++] = EMOEX_CHANGEKEY;
			gatt_write_data[index++] = 0x0a;
			int inIdx = 0;
			// Keys longer than ten bytes are cut to their first ten. A 4-byte key fills bytes 3 to
			// 6, and bytes 7 to 12 take the padding.
			while (index < gatt_write_data.length && inIdx < keyNew.length) {
				gatt_write_data[index++] = keyNew[inIdx++];
			}
			while (index < gatt_write_data.length) {
				gatt_write_data[index++] = 0x30;
			}
			mEMBluetoothLeService.writeCharacteristic(writeCharacteristic, gatt_write_data);
			IEMBluetoothLeService.IGattData rreply = waitForWhat("onCharacteristicWrite");
			if (rreply == null) {
				Log.e(TAG, "writeUnlockKey wait returned null");
				throw new EMBluetoothLeService.EMBluetoothLeServiceException("writeUnlockKey", EMOTA_ERR_WRITEFAILED);
			}
			Log.d(TAG, String.format("writeUnlockKey  %d, %s", reply.getStatus(), rreply));
			// Returns the GATT status of the second write, the new key command, once the old key
			// was taken.
			return rreply.getStatus();
		}
	}

	/**
	 * One record of the control and data exchange: mode byte, parameter index, code, optional
	 * extra code, length and payload. It is built field by field for sending through getRecord, or
	 * parsed from bytes read back.
	 */
	public static class UTX_Format {
		byte mReadWrite;
		public byte mParameterIndex;
		byte mEMOKD_Code;
		byte mEMOUKD_Extra_Code;
		public byte mLength;
		public byte[] mData;

		/**
		 * Leaves every field zero and mData null, so getRecord yields four zero bytes.
		 */
		UTX_Format() {

		}

		/**
		 * mLength is not updated here; getRecord copies min(mLength, mData.length) bytes, so with
		 * mLength 0 no payload is sent.
		 */
		public void setData(byte [] data) {
			this.mData = data;
		}

		/**
		 * Fewer than 3 bytes leaves every field zero. READ, WRITE and FACTORY read index, code, an
		 * optional extra code, a length byte and the payload. EXECUTE reads code, length and
		 * payload with no index. An error response keeps data[1] as the extra code. Other modes
		 * set only mReadWrite.
		 */
		UTX_Format(byte [] data) {
			if (data.length >= 3) {
				mReadWrite = data[0];
				int index = 1;
				switch (mReadWrite) {
					case EMOUKC_ERRORRSP:
						mEMOKD_Code = EMOUKC_ERRORRSP;
						mEMOUKD_Extra_Code = data[index];
						break;
					case EMOUKC_READ:
					case EMOUKC_WRITE:
					case EMOUKC_FACTORY:
						mParameterIndex = data[index++];
						mEMOKD_Code = data[index++];
						// The extra code is taken only when there are more than 4 bytes and the
						// code equals EMOUKD_EXT; the length byte then moves one place right.
						if (data.length > 4 && mEMOKD_Code == EMOUKD_EXT) {
							mEMOUKD_Extra_Code = data[index++];
						}
						if (data.length > index) {
							int len = payloadLength(data, index);
							mLength = (byte) len;
							index++;
							mData = Arrays.copyOfRange(data, index, index + len);
						}
						break;
					// For bytes {EXECUTE, c, 5, a, b} the code is c, the declared length is 5 and
					// only 2 bytes follow, so mData is {a, b} and mLength is 2; mParameterIndex
					// stays 0. The case then falls into default, which only breaks.
					case EMOUKC_EXECUTE:
						mEMOKD_Code = data[index++];
						int len = payloadLength(data, index);
						mLength = (byte) len;
						index++;
						mData = Arrays.copyOfRange(data, index, index + len);
					default:
						break;
				}
			}
		}

		/**
		 * Takes the smaller of the unsigned declared length and the bytes after the length byte. A
		 * declared 0xC8 at index 3 of a 6-byte array gives min(200, 2) = 2, so copyOfRange never
		 * pads with zeros.
		 */
		private static int payloadLength(byte[] data, int lengthIndex) {
			return Math.min(data[lengthIndex] & 0xFF, data.length - lengthIndex - 1);
		}

		/**
		 * mLength is data.length cast to byte: arrays of up to 255 bytes keep their length, and
		 * 300 bytes would give 44.
		 */
		public UTX_Format(byte rw, byte index, byte code, byte extra, byte [] data) {
			mReadWrite = rw;
			mParameterIndex = index;
			mEMOKD_Code = code;
			mEMOUKD_Extra_Code = extra;
			mData = data;
			mLength = 0;
			if (mData != null) {
				mLength = (byte) data.length;
			}
		}

		/**
		 * Layout: mode, parameter index, code, then the extra code only when the code is 0x10,
		 * then the length byte and the payload.
		 */
		byte [] getRecord() {
			int index = 0;
			int dataLength = mLength & 0xFF;
            // A 0x10 code with a 2-byte payload gives 2 + 4 + 1 = 7 bytes.
            int length = dataLength + 4 + (0x10 == mEMOKD_Code ? 1 : 0);
            byte[] dd = new byte[length];

			dd[index++] = mReadWrite;
			dd[index++] = mParameterIndex;
			dd[index++] = mEMOKD_Code;
			if (0x10 == mEMOKD_Code ) {
				dd[index++] = mEMOUKD_Extra_Code;
			}
			dd[index++] = mLength;
			if (mData != null) {
				// A payload shorter than mLength leaves the remaining tail bytes zero.
				System.arraycopy(mData, 0, dd, index, Math.min(dataLength, mData.length));
			}
			return dd;
		}

        @Override
        public String toString() {
            // Shows the record as it would be sent, in hex.
            return EMOTAServiceHandler.datatohex(this.getRecord());
        }

    }

	/*
	 * Observable that marks itself changed on every add and notify, so
	 *	each notification reaches the observers.
	 */
	private class MyObservable extends Observable {
		@Override
		public void addObserver(Observer o) {
			super.addObserver(o);
			setChanged();
		}

		@Override
		public void notifyObservers(Object arg) {
			// Observable.notifyObservers does nothing unless the changed flag is set, and it
			// clears the flag afterwards; observers run on the calling command thread.
			setChanged();
			super.notifyObservers(arg);
		}

		// promote method to public
		@Override
		public void setChanged() {
			super.setChanged();
		}
	}

	/**
	 * Writes each byte as two uppercase hex digits followed by a space; {0x01, (byte) 0xAB} gives
	 * "01 AB ", and an empty array gives "".
	 */
	public static String datatohex(byte [] data) {
		StringBuilder d = new StringBuilder(data.length);
		for (byte c: data) {
			d.append(String.format("%02X ", c));
		}
		return d.toString();
	}

}
