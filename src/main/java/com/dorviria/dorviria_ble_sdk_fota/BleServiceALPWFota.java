/*
 * Drives a firmware-over-the-air update service on a BluetoothGatt connection held in
 * mBluetoothGatt from GattProfile. linkUp looks up the service and its characteristics, then
 * starts a chain of descriptor writes that onDescriptorWrite continues; the outcome is reported
 * through onServiceALPWFotaLinkUp. The command methods write an opcode with little-endian
 * addresses to the control point, and sendPacket writes address-prefixed data to the packet
 * characteristic. The GATT callbacks parse what comes back into FOTAFlashContent or FOTAResponse
 * and pass it to the delegate from setDelegate. That delegate must be set before linkUp, and
 * linkUp must succeed before any command method is used.
 */
package com.dorviria.dorviria_ble_sdk_fota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.dorviria.dorviria_ble_sdk_core.GattProfile;
import com.dorviria.dorviria_ble_sdk_core.GattTools;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each command method returns only whether the GATT operation was started; the device's answer
 * arrives later through one of the BleServiceALPWFotaCallback methods.
 */
class BleServiceALPWFota extends GattProfile {
	private static final String TAG = BleServiceALPWFota.class.getSimpleName();

	/* FOTA States */
	public final static byte FOTA_MODE_ON = 0x01;
	public final static byte FOTA_MODE_OFF = 0x02;
	
	/* FOTA Operation Codes */
	public final static byte FOTA_RESPONSE_CODE = 0x10;
	/**
	 * Opcodes are written as byte 0 of control-point commands and are compared against byte 1 of
	 * the device's response.
	 */
	public final static byte FOTA_FLASH_CONTENT = 0x03;
	public final static byte FOTA_FLASH_PROGRAMM = 0x04;
	public final static byte FOTA_FLASH_VERIFY = 0x05;
	public final static byte FOTA_FLASH_ERASE = 0x06;
	public final static byte FOTA_FLASH_CRC = 0x07;

	/* FOTA Operation Results */
	public final static byte FOTA_OPERATION_SUCCESS = 0x00;
	public final static byte FOTA_OPERATION_FAILED = 0x01;
	public final static byte FOTA_OPERATION_PENDING = 0x02;
	public final static byte FOTA_OPERATION_NOTSUPPORTED = 0x03;
	
	/*Private data*/
	private BleServiceALPWFotaCallback mCallback = null;

	/**
	 * These fields are set by linkUp and stay null until it runs; the vendor-specific one may stay
	 * null even after a successful linkUp.
	 */
	private BluetoothGattService mServiceALPWFota = null;
	private BluetoothGattCharacteristic mCharacteristicPacket = null;
	private BluetoothGattCharacteristic mCharacteristicFlashContent = null;
	private BluetoothGattCharacteristic mCharacteristicControlPoint = null;
	private BluetoothGattCharacteristic mCharacteristicFotaMode = null;
	private BluetoothGattCharacteristic mCharacteristicVendorSpecific = null;
	/**
	 * 0 means the next descriptor completion is the flash-content subscription, and 1 means the
	 * control-point subscription was requested. linkUp and unLink do not reset it; only
	 * setFotaModeOff and setFotaModeOn set it back to 0.
	 */
	private int mSubscriptionStep = 0;
	
	/*CallBacks*/
	public interface BleServiceALPWFotaCallback {
		void onSendPacketComplete(BleServiceALPWFota devALPWFota, BluetoothGattCharacteristic characteristic, int status);
		void onWriteControlPointComplete(BleServiceALPWFota devALPWFota, BluetoothGattCharacteristic characteristic, int status);
		/**
		 * content is null when the payload is missing or shorter than 10 bytes; status is always
		 * GATT_SUCCESS here.
		 */
		void onFlashContentReceived(BleServiceALPWFota devALPWFota, FOTAFlashContent flash, int status);
		void onAccessControlPointReceived(BleServiceALPWFota devALPWFota, FOTAResponse response, int status);
		/**
		 * fotaMode is 0 when the read failed or returned no bytes, so check status before trusting
		 * it.
		 */
		void onFotaModeResponse(BleServiceALPWFota devALPWFota, byte fotaMode, int status);
		void onServiceALPWFotaLinkUp(BleServiceALPWFota devALPWFota, int status);
		void onServiceALPWFotaUnLink(BleServiceALPWFota devALPWFota, int status);
		void onReadVendorSpecificComplete(BleServiceALPWFota devALPWFota, byte[] value, int status);
		void onWriteVendorSpecificComplete(BleServiceALPWFota devALPWFota, BluetoothGattCharacteristic characteristic, int status);
	}

	/**
	 * Logs only when BuildConfig.DEBUG is true; the direct Log.d call in linkUp logs in every
	 * build.
	 */
	private void Log(String log) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, log);
	}
	
    @Override
    public final String getName() {
        return "ALPW FOTA Service";
    }
    
	/**
	 * Events from another BluetoothGatt, or arriving with no delegate set, are dropped. Read
	 * results reach the delegate on the calling thread, unlike write completions, which go through
	 * an executor.
	 */
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if(gatt.equals(mBluetoothGatt)) {
			if (mCallback != null) {
				if (characteristic.equals(mCharacteristicFotaMode) ) {
					byte data = 0;
					byte[] value = characteristic.getValue();
					// The original status is passed on with the default 0, so a failed read can be
					// told apart from a device that reports mode 0.
					if(status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0)
						data = value[0];
					mCallback.onFotaModeResponse(BleServiceALPWFota.this, data, status);
				} else if (characteristic.equals(mCharacteristicVendorSpecific)) {
					// The raw value is forwarded whatever the status, so it may be null or stale
					// on failure.
					byte[] data = characteristic.getValue();
					mCallback.onReadVendorSpecificComplete(BleServiceALPWFota.this, data, status);
				}
			}
		}
	}
	
	/**
	 * Each write completion runs the delegate on a new single-thread executor while the calling
	 * thread waits up to one second for it. A delegate that runs longer keeps running after this
	 * method returns.
	 */
	public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
		if (gatt.equals(mBluetoothGatt) ) {
			if (mCallback != null) {
				if (characteristic.equals(mCharacteristicPacket) ) {
					try {
						ExecutorService mExec = Executors.newSingleThreadExecutor();
						mExec.execute(new Runnable() {
			                public void run() {
			                	mCallback.onSendPacketComplete(BleServiceALPWFota.this, characteristic, status);
			                }    
						});
			            // shutdown lets the queued callback finish but accepts no new tasks, so
			            // the executor thread ends once the callback returns.
			            mExec.shutdown();
			            // The result is ignored: after one second the method simply returns and
			            // the callback goes on.
			            mExec.awaitTermination(1, TimeUnit.SECONDS);
			        } catch (InterruptedException e) {
			            // An interrupt only ends the wait; the callback already submitted still
			            // runs.
			            e.printStackTrace();
			        }
					
				} else if (characteristic.equals(mCharacteristicControlPoint) ) {
					try {
						ExecutorService mExec = Executors.newSingleThreadExecutor();
						mExec.execute(new Runnable() {
			                public void run() {
			                	mCallback.onWriteControlPointComplete(BleServiceALPWFota.this, characteristic, status);
			                }
			            });
			            mExec.shutdown();
			            mExec.awaitTermination(1, TimeUnit.SECONDS);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
				} else if(characteristic.equals(mCharacteristicVendorSpecific)) {
					try {
						ExecutorService mExec = Executors.newSingleThreadExecutor();
						mExec.execute(new Runnable() {
			                public void run() {
			                	mCallback.onWriteVendorSpecificComplete(BleServiceALPWFota.this, characteristic, status);
			                }
			            });
			            mExec.shutdown();
			            mExec.awaitTermination(1, TimeUnit.SECONDS);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
				}
			}
		}
	}
	
	/**
	 * Handles device-pushed values: flash-content notifications and control-point indications,
	 * matched by characteristic.
	 */
	public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		if (gatt.equals(mBluetoothGatt)) {
			if (mCallback != null) {
				if (characteristic.equals(mCharacteristicFlashContent) ) {
					byte result[] = characteristic.getValue();
					FOTAFlashContent content = null;
					
					// Layout per sector: byte 0 ID, bytes 1-4 start address and 5-8 end address
					// (little-endian), byte 9 availability. A 15-byte payload gives sector1 only;
					// a second sector is decoded only at exactly 20 bytes.
					if (result != null && result.length >= 10) {
					
						content = new FOTAFlashContent();
						
						content.sector1 = new FOTAFlashSector();
						content.sector1.ID = result[0];
						content.sector1.startAddress = intFromByte(result[1], result[2], result[3], result[4]);
						content.sector1.endAddress = intFromByte(result[5], result[6], result[7], result[8]);
						content.sector1.availability = result[9];
						
						if (result.length == 20) {
							content.sector2 = new FOTAFlashSector();
							content.sector2.ID = result[10];
							content.sector2.startAddress = intFromByte(result[11], result[12], result[13], result[14]);
							content.sector2.endAddress = intFromByte(result[15], result[16], result[17], result[18]);
							content.sector2.availability = result[19];
						}
					}
					
					// Always reports GATT_SUCCESS, even when content is null because the payload
					// was too short.
					mCallback.onFlashContentReceived(BleServiceALPWFota.this, content, BluetoothGatt.GATT_SUCCESS);
					
				} else if(characteristic.equals(mCharacteristicControlPoint)) {
					final FOTAResponse accessControlPoint = new FOTAResponse();
					byte[] result = characteristic.getValue();
					
					// Expected layout: FOTA_RESPONSE_CODE, operation, status, then optional data.
					// Otherwise every field keeps its default 0, so status reads as
					// FOTA_OPERATION_SUCCESS and operation matches no opcode.
					if(result != null && result.length >= 3 && result[0] == FOTA_RESPONSE_CODE){
						accessControlPoint.operation = result[1];
						accessControlPoint.status = result[2];
						accessControlPoint.checksum = 0x00;
						accessControlPoint.crc = 0x00;
						
						// A successful verify carries a one-byte checksum at index 3; without it
						// checksum stays 0.
						if (accessControlPoint.operation == FOTA_FLASH_VERIFY && accessControlPoint.status == FOTA_OPERATION_SUCCESS) {
							if (result.length >= 4)
								accessControlPoint.checksum = result[3];
						} else if(accessControlPoint.operation == FOTA_FLASH_CRC && accessControlPoint.status == FOTA_OPERATION_SUCCESS) {
							if (result.length >= 7)
								accessControlPoint.crc = intFromByte(result[3], result[4], result[5], result[6]);
						}
					} 
				
					// Dispatched the same way as write completions: on a fresh executor, with up
					// to one second of waiting.
					try {
						ExecutorService mExec = Executors.newSingleThreadExecutor();
						mExec.execute(new Runnable() {
			                public void run() {
			                	mCallback.onAccessControlPointReceived(BleServiceALPWFota.this, accessControlPoint, BluetoothGatt.GATT_SUCCESS);
			                }
			            });
			            mExec.shutdown();
			            mExec.awaitTermination(1, TimeUnit.SECONDS);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
				}
			}
		}
	}
		
	/**
	 * Builds an int from four little-endian bytes. For example, 01 02 03 04 gives 0x04030201; a
	 * highMost of 0x80 or more yields a negative int.
	 */
	private int intFromByte(byte lowLeast, byte highLeast, byte lowMost, byte highMost) {
		
		int result = 0x00000000;
		
		// Masking with 0xFF stops sign extension, so a byte such as 0xFF adds 255 rather than -1.
		int a = lowLeast & 0x000000FF;
		int b = highLeast & 0x000000FF;
		int c = lowMost & 0x000000FF;
		int d = highMost & 0x000000FF;
		
		
		result = a + (b << 8 ) + (c << 16) + (d << 24);
		
		return result;
	}	
	
	/**
	 * Only completions on the flash-content or control-point descriptors take part; others are
	 * ignored.
	 */
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		
		if (gatt.equals(mBluetoothGatt) ){
			if(descriptor.getCharacteristic().equals(mCharacteristicFlashContent) || 
				descriptor.getCharacteristic().equals(mCharacteristicControlPoint)){
				// Subscriptions are chained, because only one descriptor write can be pending at a
				// time. linkUp enables flash-content notifications; the first completion requests
				// control-point indications and sets mSubscriptionStep to 1. Later completions
				// decide between link-up and unlink.
				if(mSubscriptionStep == 0) {
					// Flash content subscription done, now subscribe to control point indications;
					// a failure of either ends the link-up
					if(status != BluetoothGatt.GATT_SUCCESS || !GattTools.subscribeToCharacteristic(mBluetoothGatt, mCharacteristicControlPoint, BluetoothGattCharacteristic.PROPERTY_INDICATE)){
						if (mCallback != null) {
							mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_FAILURE);
						}
					}
					// Set even after a failure, so any later completion is judged by the
					// descriptor-value branch below.
					mSubscriptionStep = 1;
				} else {
					// 0x2902 is the standard Client Characteristic Configuration descriptor, the
					// one that subscription writes change.
					BluetoothGattDescriptor FlashContentDescriptor = mCharacteristicFlashContent.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
					BluetoothGattDescriptor ControlPointDescriptor = mCharacteristicControlPoint.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				
					// Link-up counts as complete only at step 1, with a successful write and both
					// descriptors holding their enabled values.
					if (mSubscriptionStep == 1 && status == BluetoothGatt.GATT_SUCCESS && FlashContentDescriptor.getValue() == 
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE && ControlPointDescriptor.getValue() == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
						if (mCallback != null) {
							mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_SUCCESS);
						}
					}
					else if(status == BluetoothGatt.GATT_SUCCESS && FlashContentDescriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE && 
					ControlPointDescriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE){
						if (mCallback != null) {
							mCallback.onServiceALPWFotaUnLink(BleServiceALPWFota.this, BluetoothGatt.GATT_SUCCESS);
						}
					}
		 			else if (status != BluetoothGatt.GATT_SUCCESS) {
						// Whichever write failed in this branch, the failure goes through
						// onServiceALPWFotaLinkUp, not onServiceALPWFotaUnLink.
						if (mCallback != null) {
							mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_FAILURE);
						}
					}
				}
			}
		}
	}
    
    /**
     * Requests both unsubscriptions back to back and ignores their results;
     * onServiceALPWFotaUnLink fires from onDescriptorWrite once both descriptors read as disabled.
     */
    @Override
    public void unLink() {
    	unsubscribeToNotification();
    	unsubscribeToIndication();
    }
    
	/**
	 * Returns true once the flash-content subscription is requested; the final result comes
	 * through onServiceALPWFotaLinkUp. Each failure calls mCallback directly, so setDelegate must
	 * have been called first.
	 */
	public boolean linkUp() {
		if (mBluetoothGatt == null) {
			Log.d(TAG, "You forget to call the method  bindBleCoreService(...)");
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_FAILURE);
			return false;
		}
			
		// The same UUIDs appear in isAvailable; keep both lists in sync.
		UUID ALPWCD_SERVICE_UUID = UUID.fromString("00005C01-0000-0041-4C50-574953450000");
		UUID PACKET_CHARACTERISTIC_UUID = UUID.fromString("00005C02-0000-0041-4C50-574953450000");
		UUID FLASH_CONTENT_CHARACTERISTC_UUID = UUID.fromString("00005C04-0000-0041-4C50-574953450000");
		UUID CONTROL_POINT_CHARACTERISTIC_UUID = UUID.fromString("00005C05-0000-0041-4C50-574953450000");
		UUID FOTA_MODE_CHARACTERISTIC_UUID = UUID.fromString("00005C06-0000-0041-4C50-574953450000");
		UUID VENDOR_SPECIFIC_CHARACTERISTIC_UUID = UUID.fromString("00005C07-0000-0041-4C50-574953450000");
		
		
		mServiceALPWFota = mBluetoothGatt.getService(ALPWCD_SERVICE_UUID);
		if (mServiceALPWFota == null) {
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_FAILURE);
			return false;
		}
		
		mCharacteristicPacket = mServiceALPWFota.getCharacteristic(PACKET_CHARACTERISTIC_UUID);
		if (mCharacteristicPacket == null) {
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this,BluetoothGatt.GATT_FAILURE);
			return false;
		}
		
		mCharacteristicFlashContent = mServiceALPWFota.getCharacteristic(FLASH_CONTENT_CHARACTERISTC_UUID);
		if (mCharacteristicFlashContent == null) {
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this,BluetoothGatt.GATT_FAILURE);
			return false;
		}
		
		mCharacteristicControlPoint = mServiceALPWFota.getCharacteristic(CONTROL_POINT_CHARACTERISTIC_UUID);
		if (mCharacteristicControlPoint == null) {
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this,BluetoothGatt.GATT_FAILURE);
			return false;
		}
		
		mCharacteristicFotaMode = mServiceALPWFota.getCharacteristic(FOTA_MODE_CHARACTERISTIC_UUID);
		if (mCharacteristicFotaMode == null) {
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this,BluetoothGatt.GATT_FAILURE);
			return false;
		}
		
		// the vendor specific characteristic is optional
		mCharacteristicVendorSpecific = mServiceALPWFota.getCharacteristic(VENDOR_SPECIFIC_CHARACTERISTIC_UUID);
		if (mCharacteristicVendorSpecific == null) {
		}
			    
		//l'abonement del notification
		if (!GattTools.subscribeToCharacteristic(mBluetoothGatt, mCharacteristicFlashContent, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
			// Only the first step of the subscription chain is requested here; onDescriptorWrite
			// requests the control-point indication.
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_FAILURE);
			return false;
		}
		
		return true;
	}
    
	/**
	 * Requests the same subscription that onDescriptorWrite makes at step 0. Only a failure to
	 * start it is reported, as a link-up failure.
	 */
	public boolean subscribeControlPoint() {
		// l'abonement del notification fota control point
		if (!GattTools.subscribeToCharacteristic(mBluetoothGatt, mCharacteristicControlPoint, BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_FAILURE);
			return false;
		} else
			return true;
	}
	
	/**
	 * Same subscription linkUp requests; needs mCharacteristicFlashContent from a prior linkUp.
	 */
	public boolean subscribeFlashContent() {
		// l'abonement del notification flash content
		if (!GattTools.subscribeToCharacteristic(mBluetoothGatt, mCharacteristicFlashContent, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
			mCallback.onServiceALPWFotaLinkUp(BleServiceALPWFota.this, BluetoothGatt.GATT_FAILURE);
			return false;
		} else
			return true;
	}
	
	/**
	 * Runs the same lookups as linkUp against the given connection, without storing fields,
	 * subscribing or calling the delegate; the vendor-specific characteristic is not required.
	 */
	public boolean isAvailable(BluetoothGatt gatt) {
		if (gatt == null)
			return false;
		
		UUID ALPWCD_SERVICE_UUID = UUID.fromString("00005C01-0000-0041-4C50-574953450000");
		UUID PACKET_CHARACTERISTIC_UUID = UUID.fromString("00005C02-0000-0041-4C50-574953450000");
		UUID FLASH_CONTENT_CHARACTERISTC_UUID = UUID.fromString("00005C04-0000-0041-4C50-574953450000");
		UUID CONTROL_POINT_CHARACTERISTIC_UUID = UUID.fromString("00005C05-0000-0041-4C50-574953450000");
		UUID FOTA_MODE_CHARACTERISTIC_UUID = UUID.fromString("00005C06-0000-0041-4C50-574953450000");
		UUID VENDOR_SPECIFIC_CHARACTERISTIC_UUID = UUID.fromString("00005C07-0000-0041-4C50-574953450000");
		
		BluetoothGattService serviceALPWFota = gatt.getService(ALPWCD_SERVICE_UUID);
		if (serviceALPWFota == null) {
			return false;
		}
		
		BluetoothGattCharacteristic characteristicPacket = serviceALPWFota.getCharacteristic(PACKET_CHARACTERISTIC_UUID);
		if (characteristicPacket == null) {
			return false;
		}
		
		BluetoothGattCharacteristic characteristicFlashContent = serviceALPWFota.getCharacteristic(FLASH_CONTENT_CHARACTERISTC_UUID);
		if (characteristicFlashContent == null) {
			return false;
		}
		
		BluetoothGattCharacteristic characteristicControlPoint = serviceALPWFota.getCharacteristic(CONTROL_POINT_CHARACTERISTIC_UUID);
		if (characteristicControlPoint == null) {
			return false;
		}
		
		BluetoothGattCharacteristic characteristicFotaMode = serviceALPWFota.getCharacteristic(FOTA_MODE_CHARACTERISTIC_UUID);
		if (characteristicFotaMode == null) {
			return false;
		}
		
		// the vendor specific characteristic is optional
		serviceALPWFota.getCharacteristic(VENDOR_SPECIFIC_CHARACTERISTIC_UUID);
			 
		return true;
	}
	
	/**
	 * A null delegate silences the GATT handlers, but linkUp and the subscribe methods call
	 * mCallback without checking it.
	 */
	public void setDelegate(BleServiceALPWFotaCallback delegate) {
		mCallback = delegate;
	}
    
    private boolean unsubscribeToNotification() {
    	return GattTools.unsubscribeToCharacteristic(mBluetoothGatt, mCharacteristicFlashContent);
    }
    
    private boolean unsubscribeToIndication() {
    	return GattTools.unsubscribeToCharacteristic(mBluetoothGatt, mCharacteristicControlPoint);
    }
    
	
	/**
	 * Returns false when the optional characteristic is absent; the value arrives in
	 * onReadVendorSpecificComplete.
	 */
	public boolean getVendorSpecificData() {
		if(mCharacteristicVendorSpecific == null)
			return false;
		else
			return mBluetoothGatt.readCharacteristic(mCharacteristicVendorSpecific);
	}
	
	/**
	 * Accepts 1 to 21 bytes, copies them into a new array and writes it; the completion arrives in
	 * onWriteVendorSpecificComplete.
	 */
	public boolean setVendorSpecificData(byte[] vendorSpecific){
		int i;
  		byte[] vsData;
  		boolean success = false;
  		
  		if(vendorSpecific.length > 21 || vendorSpecific.length == 0)
  			return success;	
  		else {
  			vsData = new byte[vendorSpecific.length];
  			for(i=0; i < vsData.length; i++) {
  				vsData[i] = vendorSpecific[i];
  			}
  			
  			// Without the optional characteristic nothing is written and false is returned.
  			if(mCharacteristicVendorSpecific != null) {
  				mCharacteristicVendorSpecific.setValue(vsData);
  				mCharacteristicVendorSpecific.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
  				success = mBluetoothGatt.writeCharacteristic(mCharacteristicVendorSpecific);
  			}
  		}
  		return success;
	}
	
	/**
	 * Needs mCharacteristicFotaMode from linkUp; the mode byte arrives in onFotaModeResponse.
	 */
	public boolean getFotaMode() {
		return mBluetoothGatt.readCharacteristic(mCharacteristicFotaMode);
	}
	
	/**
	 * Filled only by onCharacteristicChanged; checksum and crc stay 0 unless the matching
	 * operation reported success.
	 */
	public class FOTAResponse {
		public byte operation;
		public byte status;
		public byte checksum;
		public int crc;
 	}
	
	/**
	 * sector1 is set for any payload of at least 10 bytes; sector2 stays null unless the payload
	 * was exactly 20 bytes.
	 */
	public class FOTAFlashContent {
		public FOTAFlashSector sector1;
		public FOTAFlashSector sector2;
	}
	
	/**
	 * Payload is lineAddress in 4 little-endian bytes followed by the data. For example,
	 * lineAddress 0x1234 with data {AA} is sent as 34 12 00 00 AA; completion arrives in
	 * onSendPacketComplete.
	 */
	public boolean sendPacket(FOTAPacket packet) {
		int i;
  		byte[] packetID = toBytes(packet.lineAddress);
  		byte[] dataToSend = new byte[packet.data.length + 4];
		
		for(i = 0; i < 4; i++) {
			dataToSend[i] = packetID[i];
		}
		
		for(i=0; i<packet.data.length; i++) {
			dataToSend[i+4] = packet.data[i];
		}
		
		mCharacteristicPacket.setValue(dataToSend);
		mCharacteristicPacket.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		
		return mBluetoothGatt.writeCharacteristic(mCharacteristicPacket);
	}
	
	/**
	 * Inverse of intFromByte: 0x12345678 becomes 78 56 34 12.
	 */
	private byte[] toBytes(int i) {
  		byte[] result = new byte[4];
  
  		result[3] = (byte) (i >> 24);
  		result[2] = (byte) (i >> 16);
  		result[1] = (byte) (i >> 8);
  		result[0] = (byte) i;
  
  		return result;
	}
	
	/**
	 * Resetting mSubscriptionStep makes the next descriptor-write completion restart the
	 * subscription chain.
	 */
	public boolean setFotaModeOff() {
		byte[] turnOffProcedure = new byte[1];
		mSubscriptionStep = 0;
		turnOffProcedure[0] = FOTA_MODE_OFF;
		mCharacteristicControlPoint.setValue(turnOffProcedure);
		mCharacteristicControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		// Completion arrives in onWriteControlPointComplete; the device's answer, if any, arrives
		// as a control-point indication.
		return mBluetoothGatt.writeCharacteristic(mCharacteristicControlPoint);
	}
	
	/**
	 * Sends a 9-byte command: FOTA_MODE_ON, 0x00, 0x9A, then six random bytes. Returns 8 bytes:
	 * 0x00, 0x9A and the same six bytes, or null if the write could not be started.
	 */
	public byte[] setFotaModeOn() {
		byte[] turnOnProcedure = new byte[9];
		byte[] uid = UUID.randomUUID().toString().getBytes();
		byte[] rmode = new byte[8];
		rmode[0] = 0x00;
		rmode[1] = (byte)0x9A;
		turnOnProcedure[0] = FOTA_MODE_ON;
		turnOnProcedure[1] = 0x00;
		turnOnProcedure[2] = (byte)0x9A;

		int j;

		// The six bytes are the first characters of a random UUID's text form, so each is an ASCII
		// hex digit.
		for (j=0; j < 6; j++) {
			turnOnProcedure[j + 3] = uid[j];
			rmode[j + 2] = uid[j];
		}
				
		mSubscriptionStep = 0;
		mCharacteristicControlPoint.setValue(turnOnProcedure);
		mCharacteristicControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if(!mBluetoothGatt.writeCharacteristic(mCharacteristicControlPoint))
			rmode = null;
		return rmode;
	}
	
	/**
	 * One-byte command; completion arrives in onWriteControlPointComplete.
	 */
	public boolean startProgram() {
		byte[] turnOnProcedure = new byte[1];
		turnOnProcedure[0] = FOTA_FLASH_PROGRAMM;
		mCharacteristicControlPoint.setValue(turnOnProcedure);
		mCharacteristicControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		return mBluetoothGatt.writeCharacteristic(mCharacteristicControlPoint);
	}
	
	/**
	 * One-byte request; a flash-content payload is parsed in onCharacteristicChanged and passed to
	 * onFlashContentReceived.
	 */
	public boolean startFlashContentProcedure() {
		byte[] turnOnProcedure = new byte[1];
		turnOnProcedure[0] = FOTA_FLASH_CONTENT;
		mCharacteristicControlPoint.setValue(turnOnProcedure);
		mCharacteristicControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		return mBluetoothGatt.writeCharacteristic(mCharacteristicControlPoint);
	}
	
	/**
	 * 9-byte command: opcode, start and end address each little-endian. For example,
	 * startVerify(0x1000, 0x1FFF) writes 05 00 10 00 00 FF 1F 00 00; a successful reply carries
	 * the checksum.
	 */
	public boolean startVerify(int startAddress, int endAddress) {
		int i;
		byte[] turnOnProcedure = new byte[9];
		byte[] startAddr = toBytes(startAddress);
		byte[] endAddr = toBytes(endAddress);
		
		turnOnProcedure[0] = FOTA_FLASH_VERIFY;
		
		for(i = 0; i < 4; i++) {
			turnOnProcedure[i+1] = startAddr[i];
		}
		
		for(i = 0; i < 4; i++) {
			turnOnProcedure[i+5] = endAddr[i];
		}
		
		mCharacteristicControlPoint.setValue(turnOnProcedure);
		mCharacteristicControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		return mBluetoothGatt.writeCharacteristic(mCharacteristicControlPoint);
	}
	
	/**
	 * Same 9-byte layout as startVerify with opcode 0x07; a successful reply carries a 4-byte crc.
	 */
	public boolean startCRCRequest(int startAddress, int endAddress) {
		int i;
		byte[] turnOnProcedure = new byte[9];
		byte[] startAddr = toBytes(startAddress);
		byte[] endAddr = toBytes(endAddress);
		
		turnOnProcedure[0] = FOTA_FLASH_CRC;
		
		for(i = 0; i < 4; i++) {
			turnOnProcedure[i+1] = startAddr[i];
		}
		
		for(i = 0; i < 4; i++) {
			turnOnProcedure[i+5] = endAddr[i];
		}
		
		mCharacteristicControlPoint.setValue(turnOnProcedure);
		mCharacteristicControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		return mBluetoothGatt.writeCharacteristic(mCharacteristicControlPoint);
	}
	
	/**
	 * Same 9-byte layout as startVerify with opcode 0x06; the debug log calls run only in debug
	 * builds.
	 */
	public boolean startErase(int startAddress, int endAddress) {
		int i;
		byte[] turnOnProcedure = new byte[9];
		byte[] startAddr = toBytes(startAddress);
		byte[] endAddr = toBytes(endAddress);
		
		Log("LIB startErase start addr: " + startAddress + " end addr: "+endAddress);
		
		turnOnProcedure[0] = FOTA_FLASH_ERASE;
		
		for (i = 0; i < 4; i++) {
			turnOnProcedure[i+1] = startAddr[i];
		}
		
		for (i = 0; i < 4; i++) {
			turnOnProcedure[i+5] = endAddr[i];
		}
		
		Log("LIB startErase procedure: "+turnOnProcedure);
		
	 	mCharacteristicControlPoint.setValue(turnOnProcedure);
		mCharacteristicControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	 	return mBluetoothGatt.writeCharacteristic(mCharacteristicControlPoint);
	}
}
