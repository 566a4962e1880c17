/*
 * Runs an over-the-air firmware update of a BLE peripheral through BleServiceALPWFota, taking the
 * image from a hex file path or from a char array, and reports errors, milestones and percentage
 * progress to a registered BleSALPWFotaManagerCallback. A constructor starts the link-up, link-up
 * success triggers validation of the image, and FOTAStart then asks the device for its mode. In
 * one mode the code switches the device into FOTA mode, scans for an advertiser whose manufacturer
 * data matches the returned code and reconnects to it. In the other it reads the device's sector
 * table, builds per-sector packet data with FOTAFileParser and starts programming. Each sector
 * then passes through a state machine of compare, erase, flash and CRC or checksum verify steps,
 * driven by the service's asynchronous callbacks, with sector and packet indexes, counters and the
 * shared ret result kept in fields between callbacks.
 */
package com.dorviria.dorviria_ble_sdk_fota;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorviria.dorviria_ble_sdk_core.BleAdvertisementDataParser;
import com.dorviria.dorviria_ble_sdk_core.BleCoreService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the service's callback receiver: each device response enters through one of the
 * overridden callbacks below and moves the update on by calling jumpToState or by reporting to
 * mCallback.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleProfileALPWFotaManager implements BleServiceALPWFota.BleServiceALPWFotaCallback {
    /**
     * State identifiers for jumpToState. The plain states send a request to the device; the Did
     * states are entered once the matching response has arrived and decide the next step.
     */
    private final static int FOTAStateMachineCompare = 0;
    private final static int FOTAStateMachineErase = 1;
    private final static int FOTAStateMachineFlash = 2;
    private final static int FOTAStateMachineChecksum = 3;
    private final static int FOTAStateMachineDidChecksum = 4;
    private final static int FOTAStateMachineDidFlash = 5;
    private final static int FOTAStateMachineDidErase = 6;
    private final static int FOTAStateMachineDidCompare = 7;
    private final static int FOTAStateMachineCRC = 8;
    private final static int FOTAStateMachineDidCRC = 9;
    private final static String TAG = BleProfileALPWFotaManager.class.getSimpleName();
    /**
     * Static, so the service, GATT handle and FOTA service set by the most recently constructed
     * instance are the ones every instance uses.
     */
    private static BleCoreService mBluetoothLeService;
    private static BluetoothGatt mBluetoothGatt;
    private static BleServiceALPWFota mFota;
    /**
     * Index into sectorsTableUpdated of the sector being processed; chosen when programming is
     * accepted and advanced by one in jumpToNextSector.
     */
    private int mSectorIndex;
    /**
     * Index of the next packet to send within the current sector's dataPacket list; reset to 0 by
     * jumpToNextSector for each new sector.
     */
    private int mPacketIndex;
    private BleSALPWFotaManagerCallback mCallback;
    private String mFotaFilePath;
    private ScanCallback mLeScanCallback_M;
    private BluetoothLeScanner mLEScanner;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written by each runnable this class posts to the main looper for a service call; the request
     * helpers return its current value at the moment they return.
     */
    boolean ret;
    /**
     * Checksum from the last successful verify response, compared with the current sector's local
     * checksum in onCompare.
     */
    byte mResponseChecksum;
    /**
     * Passed to BleCoreService.connect when reconnecting to the device found after FOTA mode is
     * switched on.
     */
    private boolean mAutoRecoFlag;
    /**
     * Holds the code returned by setFotaModeOn; a scanned advertiser is taken as the FOTA target
     * only when its manufacturer specific data equals these bytes.
     */
    private byte[] mCode = new byte[8];
    /**
     * Image contents when the char-array constructor is used; mIsAFile is false in that case and
     * mFotaFilePath stays null.
     */
    private char[] mHexData;
    /**
     * Bound to the main looper, so every posted service call and progress report runs on the main
     * thread after the posting method has returned.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw sectors as reported by the device in onFlashContentReceived, kept in arrival order.
     */
    private ArrayList<FOTAFlashSector> sectorsTable = new ArrayList<>();
    /**
     * Sectors built by the parser from sectorsTable, carrying the packets, addresses, checksum and
     * CRC that the state machine works on.
     */
    private ArrayList<FOTAFlashSector> sectorsTableUpdated = new ArrayList<>();
    /**
     * Starts true; cleared when the device answers a CRC request as not supported, after which
     * comparisons and checks use the checksum verify path.
     */
    private boolean crcSupported = true;

    private FOTAFileParser parser;
    /**
     * True while the outstanding CRC or verify request came from the Compare state, so its
     * response goes to DidCompare, where a mismatch leads to erase and rewrite; false routes it to
     * DidCRC or DidChecksum, where a mismatch is an error.
     */
    private boolean compare;
    /**
     * CRC from the last successful CRC response, compared with the local value in onCompareCRC.
     */
    int mResponseCrc;
    private boolean mIsAFile = false;

    /**
     * Sets up an update from the hex file at path. Set the delegate right after construction: the
     * posted link-up runs later on the main looper and calls mCallback if linkUp returns false.
     */
    public BleProfileALPWFotaManager(BluetoothGatt gatt, BleCoreService service, boolean autoReconnect, BluetoothAdapter bluetoothAdapter, String path) {
        mBluetoothGatt = gatt;
        mBluetoothLeService = service;
        mFotaFilePath = path;
        mBluetoothAdapter = bluetoothAdapter;
        mIsAFile = true;
        mAutoRecoFlag = autoReconnect;
        // The scan callback built here is the one scanLeDevice uses on Lollipop and above; each
        // result goes to compareScanResults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mLeScanCallback_M = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log("New LeScanCallback");
                    if (result != null) {
                        if (result.getScanRecord() != null) {
                            // A NullPointerException while reading the device or the scan record
                            // is printed and that result is ignored.
                            try {
                                compareScanResults(result.getDevice(), result.getScanRecord().getBytes());
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log("onBatchScanResults");
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log("onScanFailed");
                }
            };

        }

        // Without a path no FOTA service is created and no link-up is posted, so the update never
        // starts for this instance.
        if (mFotaFilePath != null) {

            mFota = new BleServiceALPWFota();
            // When the GATT does not offer the FOTA service, only a log line results; nothing
            // reaches the delegate.
            if (!mFota.isAvailable(gatt)) {
                Log("FOTA Not Available");
            } else {
                mFota.bindBleCoreService(mBluetoothLeService, mBluetoothGatt);
                mFota.setDelegate(this);

                parser = new FOTAFileParser();

                //link up
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed link-up start is reported as FOTAErrorLinkUpFailed; a
                        // successful one continues in onServiceALPWFotaLinkUp.
                        if (mFota.linkUp() == false) {
                            Log("Linkup start FAILED");
                            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorLinkUpFailed);
                        }

                    }
                });
                Log("Linkup start ");
            }

        } else if (mCallback != null) {
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorUnknown);
        }

    }

    /**
     * Same setup as the file constructor but with the image held in memory; link-up success later
     * validates it with checkHexArray instead of checkHexFile.
     */
    public BleProfileALPWFotaManager(BluetoothGatt gatt, BleCoreService service, boolean autoReconnect, BluetoothAdapter bluetoothAdapter, char[] ArrayHexData) {
        mBluetoothGatt = gatt;
        mBluetoothLeService = service;
        mHexData = ArrayHexData;
        mBluetoothAdapter = bluetoothAdapter;
        mIsAFile = false;
        mAutoRecoFlag = autoReconnect;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mLeScanCallback_M = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log("New LeScanCallback");
                    if (result != null) {
                        if (result.getScanRecord() != null) {
                            try {
                                compareScanResults(result.getDevice(), result.getScanRecord().getBytes());
                            } catch (NullPointerException e) {
                                Log.e(TAG, "Scan Records error");
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log("onBatchScanResults");
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log("onScanFailed");
                }

            };

        }

        // A null array skips service creation and link-up in the same way as a null path.
        if (mHexData != null) {

            mFota = new BleServiceALPWFota();
            if (!mFota.isAvailable(gatt)) {
                Log("FOTA Not Available");
            } else {
                mFota.bindBleCoreService(mBluetoothLeService, mBluetoothGatt);
                mFota.setDelegate(this);

                parser = new FOTAFileParser();

                //link up
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mFota.linkUp() == false) {
                            Log("Linkup start FAILED");
                            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorLinkUpFailed);
                        }
                    }
                });
                Log("Linkup start ");
            }

        } else if (mCallback != null) {
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorUnknown);
        }

    }

    /**
     * Debug-only logging: messages go to logcat only when BuildConfig.DEBUG is true.
     */
    private void Log(String s) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, s);
        }
    }

    /**
     * Starts the update once initialization has been reported complete; the mode read here is
     * answered in onFotaModeResponse.
     */
    public void FOTAStart() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFota.getFotaMode();
            }
        });
    }

    /**
     * Forwarded directly to the service; the completion arrives in onWriteVendorSpecificComplete
     * and is passed on to onWriteVendorSpecific.
     */
    public boolean setVendorSpecificData(byte[] data) {

        return mFota.setVendorSpecificData(data);
    }

    /**
     * Read counterpart: the data arrives in onReadVendorSpecificComplete and reaches the delegate
     * only on GATT_SUCCESS.
     */
    public boolean getVendorSpecificData() {

        return mFota.getVendorSpecificData();
    }

    /**
     * Must be called before any service callback arrives, since the callbacks use mCallback
     * without a null check.
     */
    public void setDelegate(BleSALPWFotaManagerCallback delegate) {
        mCallback = delegate;
    }

    /**
     * onFOTAManagerErrors carries milestones such as FOTAErrorNONE and FOTAInitializationComplete
     * as well as failures, so clients must switch on the code. onProgramStatusReceived receives a
     * percentage, always posted to the main thread.
     */
    public interface BleSALPWFotaManagerCallback {
        void onFOTAManagerErrors(int errorCode);

        void onProgramStatusReceived(int InProgressPercentage);

        void onWriteVendorSpecific(int status);

        void onReadVendorSpecific(byte[] data);
    }

    /**
     * Callbacks
     **/

    @Override
    public void onWriteVendorSpecificComplete(BleServiceALPWFota Profile, BluetoothGattCharacteristic chara, int status) {
        Log("onWriteVendorSpecificComplete status: " + status);
        // The status is forwarded unchanged, whether it is success or failure.
        mCallback.onWriteVendorSpecific(status);
    }

    @Override
    public void onReadVendorSpecificComplete(BleServiceALPWFota profile, byte[] data, int status) {
        Log("onReadVendorSpecificComplete status: " + status);
        // A failed read is only logged; the delegate hears nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mCallback.onReadVendorSpecific(data);
        }
    }

    @Override
    public void onWriteControlPointComplete(BleServiceALPWFota profile, BluetoothGattCharacteristic characteristic, int status) {
        Log("Status WriteControlPointComplete: " + status);
        // Insufficient authentication gets its own error code so the client can tell it apart from
        // other write failures; a successful write is silent.
        if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            Log("GATT insufficient authentication");
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorGATTInsufficientAuth);
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorSetControlPoint);
        }
    }

    @Override
    public void onServiceALPWFotaLinkUp(BleServiceALPWFota profile, int status) {
        Log("onServiceALPWFotaLinkUp Status: " + status);
        // FOTAErrorNONE is sent first to signal link-up, then the image is validated and either
        // FOTAInitializationComplete or the pair FOTAErrorHexFileCorrupted then
        // FOTAInitializationFailed is reported. A status other than success or GATT_FAILURE is
        // only logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorNONE);

            if (mIsAFile) {
                File file = new File(mFotaFilePath);
                if (parser.checkHexFile(file)) {
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAInitializationComplete);
                } else {
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorHexFileCorrupted);
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAInitializationFailed);
                }
            } else {
                if (parser.checkHexArray(mHexData)) {
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAInitializationComplete);
                } else {
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorHexFileCorrupted);
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAInitializationFailed);
                }
            }


        } else if (status == BluetoothGatt.GATT_FAILURE) {
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorLinkUpFailed);
        }

    }

    @Override
    public void onSendPacketComplete(BleServiceALPWFota profile, BluetoothGattCharacteristic characteristic, int status) {
        // Runs after each transmitted packet. The sector's last packet ends flashing; any other
        // packet is counted by didSendPacket, which advances the index and decides whether sending
        // continues.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //determine if it is the last packet
            Log("Current packet sent: " + mPacketIndex);
            // Index of the last packet, not a count: for a sector with 4 packets this is 3, so the
            // completion with mPacketIndex 3 finishes the sector.
            int numPacketInSector = sectorsTableUpdated.get(mSectorIndex).dataPacket.size() - 1;
            if (mPacketIndex == numPacketInSector) {
                jumpToState(FOTAStateMachineDidFlash);
            } else {
                Log("onSendPacketComplete didSendPacket");
                if (didSendPacket()) {
                    sendNextPacket();
                }
            }
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorSendPacket);
        }
    }

    @Override
    public void onFlashContentReceived(BleServiceALPWFota profile, BleServiceALPWFota.FOTAFlashContent content, int status) {
        Log("onFlashContentReceived status: " + status);
        // Sectors accumulate until the FOTA_FLASH_CONTENT success response in
        // onAccessControlPointReceived, which turns the whole list into sectorsTableUpdated. The
        // status argument is not checked; only null content counts as an error.
        if (content != null) {
            sectorsTable.add(content.sector1);
            if (content.sector2 != null) {
                sectorsTable.add(content.sector2);
            }
        } else {
            Log("onFlashContentReceived null content");
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorFlashContent);
        }
    }

    @Override
    public void onServiceALPWFotaUnLink(BleServiceALPWFota profile, int status) {
        // Unlink is only logged; no state is reset and the delegate is not told.
        Log("onServiceALPWFotaUnLink !!!");
    }


    @Override
    public void onFotaModeResponse(BleServiceALPWFota profile, byte fotaMode, int status) {
        Log("Fota mode: " + fotaMode + " status: " + status);

        // Mode 1 with status 0 opens the firmware and, once it is open, starts reading the
        // device's flash content.
        // Mode 2 switches FOTA mode on. Anything else is reported as FOTAErrorFotaMode.
        if ((fotaMode == 1) && (status == BluetoothGatt.GATT_SUCCESS)) {
            //file opening
            if (mIsAFile) {
                // A failed open returns before the flash-content procedure starts, so the device
                // is never asked for its sector table.
                File file = new File(mFotaFilePath);
                if (parser.openFileHandleVersion(file)) {

                } else {
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorOpenFile);
                    Log("Fota FOTAErrorOpenFile");
                    return;
                }
                Log("openFile done");
            } else {
                if (parser.openFileArrayVersion(mHexData)) {

                } else {
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorOpenFile);
                    Log("Fota FOTAErrorOpenFile");
                    return;
                }
                Log("openFileArray done");
            }


            //start flash content procedure
            if (mFota.startFlashContentProcedure() == false) {
                // On success the sectors arrive through onFlashContentReceived, and the end of the
                // table through an access control point response.
                Log.i(TAG, "Start flash content procedure failed");
                mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorFlashContent);
            } else {
                Log.i(TAG, "Start flash content procedure success");
            }


        } else if ((fotaMode == 2) && (status == BluetoothGatt.GATT_SUCCESS)) {

            // A null return is reported as FOTAErrorFotaMode; otherwise the code is kept for
            // matching advertisers once the device confirms FOTA_MODE_ON.
            mCode = mFota.setFotaModeOn();
            if (mCode == null) {
                Log("Set FOTA mode ON Failed");
                mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorFotaMode);
            }
        } else {
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorFotaMode);
        }

    }

    /**
     * Posts the program-start request; the device answers with FOTA_FLASH_PROGRAMM responses. The
     * returned value is ret as it stands when this method returns.
     */
    private boolean startProgram() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret = mFota.startProgram();
            }
        });

        return ret;
    }

    @Override
    public void onAccessControlPointReceived(BleServiceALPWFota profile, BleServiceALPWFota.FOTAResponse response, int status) {
        Log("Access Control Point Received status: " + status);

        // FOTA mode on: the current GATT connection is closed and a scan is posted to find the
        // device again by its manufacturer specific data, matched in compareScanResults.
        if ((status == BluetoothGatt.GATT_SUCCESS) && (response.operation == BleServiceALPWFota.FOTA_MODE_ON) && (response.status == BleServiceALPWFota.FOTA_OPERATION_SUCCESS)) {
            Log("Access Control Point Received");
            mBluetoothGatt.close();
            mBluetoothGatt = null;

            //scan for FOTA address
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(true);
                }
            });

        }

        // The mode-off response is only logged, with its status.
        if ((status == BluetoothGatt.GATT_SUCCESS) && (response.operation == BleServiceALPWFota.FOTA_MODE_OFF)) {
            Log("FOTA OFF status: " + response.status);
        }

        // End of the sector table: the parser builds the per-sector packet data from everything
        // received, then programming is started.
        if ((status == BluetoothGatt.GATT_SUCCESS) && (response.operation == BleServiceALPWFota.FOTA_FLASH_CONTENT) && (response.status == BleServiceALPWFota.FOTA_OPERATION_SUCCESS)) {
            Log("Full Sector Table received !");
            sectorsTableUpdated = parser.createSectorsData(sectorsTable);

            if (startProgram()) {
                Log("Start program sent");
            }

        }

        //CRC NOT SUPPORTED
        if ((status == BluetoothGatt.GATT_SUCCESS) && (response.operation == BleServiceALPWFota.FOTA_FLASH_CRC) && (response.status == BleServiceALPWFota.FOTA_OPERATION_NOTSUPPORTED)) {
            // Not supported: CRC is dropped for the rest of the session and the current sector is
            // compared again through the checksum verify path.
            Log("CRC Request NOT SUPPORTED");
            crcSupported = false;
            jumpToState(FOTAStateMachineCompare);
        }

        //CRC SUPPORTED
        if ((status == BluetoothGatt.GATT_SUCCESS) && (response.operation == BleServiceALPWFota.FOTA_FLASH_CRC) && (response.status == BleServiceALPWFota.FOTA_OPERATION_SUCCESS)) {
            // The CRC is stored before jumping because both follow-up states read mResponseCrc.
            Log("CRC Request Success");
            crcSupported = true;
            mResponseCrc = response.crc;
            if (compare) {
                jumpToState(FOTAStateMachineDidCompare);
            } else {
                jumpToState(FOTAStateMachineDidCRC);
            }
        }

        //Verify OK
        if ((status == BluetoothGatt.GATT_SUCCESS) && (response.operation == BleServiceALPWFota.FOTA_FLASH_VERIFY) && (response.status == BleServiceALPWFota.FOTA_OPERATION_SUCCESS)) {
            Log("Verify operation success CRC = " + response.checksum);
            // Stored for onCompare; the routing by compare mirrors the CRC branch.
            mResponseChecksum = response.checksum;

            if (compare) {
                jumpToState(FOTAStateMachineDidCompare);
            } else {
                jumpToState(FOTAStateMachineDidChecksum);
            }

        } else if ((status == BluetoothGatt.GATT_SUCCESS) && (response.operation == BleServiceALPWFota.FOTA_FLASH_VERIFY) && (response.status == BleServiceALPWFota.FOTA_OPERATION_FAILED)) {
            // A verify the device itself marks as failed is reported directly, with no retry.
            Log("Verify operation failed!!!");
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorVerify);
        }

        //Erase OK
        if ((response.operation == BleServiceALPWFota.FOTA_FLASH_ERASE) && (response.status == BleServiceALPWFota.FOTA_OPERATION_SUCCESS)) {
            // From here on the GATT status is not tested: the erase and program branches look only
            // at the response operation and status. A pending status is only logged, and a later
            // response for the same operation decides.
            Log("Erase operation success !!");
            jumpToState(FOTAStateMachineDidErase);

        } else if ((response.operation == BleServiceALPWFota.FOTA_FLASH_ERASE) && (response.status == BleServiceALPWFota.FOTA_OPERATION_PENDING)) {
            Log("Erase operation pending...");

        } else if ((response.operation == BleServiceALPWFota.FOTA_FLASH_ERASE) && (response.status == BleServiceALPWFota.FOTA_OPERATION_FAILED)) {
            Log("Erase operation failed!!!");
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorErase);
        }

        //Program
        if ((response.operation == BleServiceALPWFota.FOTA_FLASH_PROGRAMM) && (response.status == BleServiceALPWFota.FOTA_OPERATION_SUCCESS)) {
            // Programming accepted: the first sector marked SECTOR_FREE that has packets becomes
            // the starting sector. If none qualifies, mSectorIndex keeps its previous value, which
            // is 0 on a fresh instance.
            Log("Program operation success");

            //get the first free sector that holds data
            for (int i = 0; i < sectorsTableUpdated.size(); i++) {
                if (sectorsTableUpdated.get(i).availability == FOTAFlashSector.SECTOR_FREE && !sectorsTableUpdated.get(i).dataPacket.isEmpty()) {
                    Log("First sector free found: " + i);
                    mSectorIndex = i;
                    break;
                }
            }
            jumpToState(FOTAStateMachineCompare);
        } else if ((response.operation == BleServiceALPWFota.FOTA_FLASH_PROGRAMM) && (response.status == BleServiceALPWFota.FOTA_OPERATION_PENDING)) {
            Log("Program operation pending...");
        } else if ((response.operation == BleServiceALPWFota.FOTA_FLASH_PROGRAMM) && (response.status == BleServiceALPWFota.FOTA_OPERATION_FAILED)) {
            Log("Program operation failed!!!");
            // A program failure stops the update; nothing is retried.
            mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorProgramm);
        }

    }

    /**
     * Utils
     **/

    private void compareScanResults(final BluetoothDevice device, byte[] scanRecord) {

        // Only the advertiser whose manufacturer specific data equals mCode is taken; scanning
        // stops before the connect is posted, and every other result is logged and dropped.
        if (scanRecord != null && Arrays.equals(BleAdvertisementDataParser.getManufacturerSpecificData(scanRecord), mCode)) {

            //stop scan
            scanLeDevice(false);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reconnects through BleCoreService by address, using the autoReconnect flag
                    // given to the constructor.
                    if (mBluetoothLeService.connect(device.getAddress(), mAutoRecoFlag)) {
                        Log("Connect request send to the FOTA device " + device.getAddress());
                    }
                }
            });

        } else {
            Log("No manufacturer specific data found");
        }

    }

    /**
     * Uses the legacy adapter scan below Lollipop and BluetoothLeScanner otherwise, each with its
     * matching callback. A NullPointerException, such as when getBluetoothLeScanner returned null,
     * is caught and printed.
     */
    private void scanLeDevice(final boolean enable) {

        try {
            if (enable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    mLEScanner.startScan(mLeScanCallback_M);
                }

            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    mLEScanner.stopScan(mLeScanCallback_M);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Legacy scan callback used below Lollipop; it feeds the same matching as the newer
     * ScanCallback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            compareScanResults(device, scanRecord);
        }

    };

    /**
     * State machine
     **/


    private void jumpToState(int state) {

        Log.i(TAG, "jumpToState");

        // Dispatches one step of the per-sector cycle. A sector that does not match runs Compare,
        // DidCompare, Erase, DidErase, Flash, DidFlash, CRC or Checksum, then DidCRC or
        // DidChecksum and jumpToNextSector; a sector that already matches goes from DidCompare
        // straight to the next one. Request states return after posting, and the cycle resumes in
        // onAccessControlPointReceived or onSendPacketComplete.
        switch (state) {

            case FOTAStateMachineCompare:
                // Compare asks the device for the sector's current CRC, or for its checksum once
                // CRC is known to be unsupported, and sets compare so the answer is routed to
                // DidCompare.
                if (crcSupported) {
                    compareCRC();
                } else {
                    compare();
                }
                break;
            case FOTAStateMachineErase:
                erase();
                break;
            case FOTAStateMachineFlash:
                flash();
                break;
            case FOTAStateMachineChecksum:
                verify();
                break;
            case FOTAStateMachineDidChecksum:
                //compare checksum
                boolean result = onCompare();
                if (result) {
                    //next sector
                    jumpToNextSector();
                } else {
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorVerify);
                }
                break;
            case FOTAStateMachineDidFlash:
                // After the last packet the sector is checked with the method the session uses,
                // CRC or checksum, this time with compare false.
                if (!crcSupported) {
                    jumpToState(FOTAStateMachineChecksum);
                } else {
                    jumpToState(FOTAStateMachineCRC);
                }

                break;
            case FOTAStateMachineDidErase:
                jumpToState(FOTAStateMachineFlash);
                break;
            case FOTAStateMachineDidCompare:
                boolean compareOK;
                if (crcSupported) {
                    compareOK = onCompareCRC();
                } else {
                    compareOK = onCompare();
                }
                if (compareOK) {
                    //next sector
                    jumpToNextSector();
                } else {
                    //erase and program sector again
                    jumpToState(FOTAStateMachineErase);
                }
                break;

            case FOTAStateMachineCRC:
                crc();
                break;

            case FOTAStateMachineDidCRC:
                boolean compareCRcOK = onCompareCRC();
                // After flashing, a CRC mismatch is an error with no retry, unlike a mismatch
                // after Compare.
                if (compareCRcOK) {
                    //next sector
                    jumpToNextSector();
                } else {
                    //fail
                    mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorVerify);
                }
                break;

            // An unknown state is reported as FOTAErrorUnknown.
            default:
                mCallback.onFOTAManagerErrors(BleProfileALPWFotaActivityError.FOTAErrorUnknown);
                break;
        }

    }

    /**
     * Compares the CRC from the last response with the locally computed CRC of the sector at
     * mSectorIndex.
     */
    private boolean onCompareCRC() {

        Log("mResponseCrc: " + mResponseCrc + "   local computed CRC: " + sectorsTableUpdated.get(mSectorIndex).crc);
        return (mResponseCrc == sectorsTableUpdated.get(mSectorIndex).crc);
    }

    /**
     * Compares the checksum from the last verify response with the checksum stored for the current
     * sector.
     */
    private boolean onCompare() {

        Log("mResponseChecksum: " + mResponseChecksum + "   local computed checksum: " + sectorsTableUpdated.get(mSectorIndex).checksum);
        return (mResponseChecksum == sectorsTableUpdated.get(mSectorIndex).checksum);
    }

    private boolean compare() {

        // One is added to the end address unless its low 16 bits are all ones: endAddress
        // 0x00011FFE is sent as 0x00011FFF, while 0x0001FFFF is sent unchanged.
        if ((sectorsTableUpdated.get(mSectorIndex).endAddress & 0x0000FFFF) == 0x0000FFFF) {
            // do not add 1
            return compareAddressFrom(sectorsTableUpdated.get(mSectorIndex).startAddress, sectorsTableUpdated.get(mSectorIndex).endAddress);
        } else {
            //add 1 to end address
            return compareAddressFrom(sectorsTableUpdated.get(mSectorIndex).startAddress, sectorsTableUpdated.get(mSectorIndex).endAddress + 1);
        }
    }

    private boolean verify() {

        // Same end-address rule as compare, but through verifyAddressFrom, so the response is
        // handled as a post-flash check.
        if ((sectorsTableUpdated.get(mSectorIndex).endAddress & 0x0000FFFF) == 0x0000FFFF) {
            // do not add 1
            return verifyAddressFrom(sectorsTableUpdated.get(mSectorIndex).startAddress, sectorsTableUpdated.get(mSectorIndex).endAddress);
        } else {
            //add 1 to end address
            return verifyAddressFrom(sectorsTableUpdated.get(mSectorIndex).startAddress, sectorsTableUpdated.get(mSectorIndex).endAddress + 1);
        }
    }

    private boolean compareCRC() {

        Log("compareCRC");
        // Unlike compare and verify, one is always added to endAddress here, with no check of its
        // low bits.
        return compareCRCAddressFrom(sectorsTableUpdated.get(mSectorIndex).startAddress, sectorsTableUpdated.get(mSectorIndex).endAddress + 1);
    }

    /**
     * Sets compare before posting so the response, which arrives later, is routed to DidCompare.
     */
    private boolean compareAddressFrom(final int start, final int end) {

        compare = true;

        Log("Compare compareAddressFrom: "+start+"  subSectorEndAddress: "+end);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret = mFota.startVerify(start, end);
            }
        });
        return ret;

    }

    /**
     * Clears compare so the verify response goes to DidChecksum.
     */
    private boolean verifyAddressFrom(final int start, final int end) {

        compare = false;

        Log("Verify verifyAddressFrom start: "+start+"  end: "+end);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret = mFota.startVerify(start, end);
            }
        });
        return ret;

    }

    /**
     * Post-flash CRC request; compare is cleared so the response goes to DidCRC.
     */
    private boolean crcRequestFrom(final int start, final int end) {

        compare = false;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret = mFota.startCRCRequest(start, end);
            }
        });
        return ret;
    }

    /**
     * Pre-flash CRC request; compare is set so a mismatch leads to erase and rewrite.
     */
    private boolean compareCRCAddressFrom(final int start, final int end) {

        compare = true;

        Log("Compare compareCRCAddressFrom: "+start+"  subSectorEndAddress: "+end);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret = mFota.startCRCRequest(start, end);
            }
        });
        return ret;

    }

    /**
     * Erases the current sector using its endAddress as given, without the plus-one adjustment
     * used by the verify and CRC requests.
     */
    private boolean erase() {

        Log("Erase subSectorStartAddress: "+sectorsTableUpdated.get(mSectorIndex).startAddress+"  subSectorEndAddress: "+sectorsTableUpdated.get(mSectorIndex).endAddress);

        return eraseAddressFrom(sectorsTableUpdated.get(mSectorIndex).startAddress, sectorsTableUpdated.get(mSectorIndex).endAddress);
    }

    /**
     * The result arrives as FOTA_FLASH_ERASE responses; success moves to DidErase and then to
     * flashing from mPacketIndex.
     */
    private boolean eraseAddressFrom(final int start, final int end) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret = mFota.startErase(start, end);
            }
        });
        return ret;

    }

    /**
     * Flashing starts from mPacketIndex, which is 0 on a fresh instance and is reset to 0 by
     * jumpToNextSector.
     */
    private void flash() {

        //start sending the packets of the current sector
        sendNextPacket();

    }

    /**
     * Sends the packet at mPacketIndex, or skips it when every byte is 0xFF. A skipped packet is
     * counted by didSendPacket like a sent one, and a run of such packets is walked by recursion,
     * one call per packet. A sent packet continues in onSendPacketComplete.
     */
    private void sendNextPacket() {

        try {
            // The try covers only this log line; the lookup below requires mSectorIndex and
            // mPacketIndex to be in range.
            Log("sendNextPacket packet index: " + mPacketIndex + "  sector index: " + mSectorIndex + "  packet num:  " + sectorsTableUpdated.get(mSectorIndex).dataPacket.get(mPacketIndex).packetID);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        final FOTAPacket currentPacket = sectorsTableUpdated.get(mSectorIndex).dataPacket.get(mPacketIndex);

        Log("DATA[0]: "+currentPacket.data[0]);

        byte[] tab = new byte[currentPacket.data.length];

        Arrays.fill(tab, (byte) 0xFF);

        if( Arrays.equals(tab, currentPacket.data) ){

            Log("Data equals to 0xFF so don't send it");
            //if this is the last packet then jump to next state
            if (mPacketIndex == sectorsTableUpdated.get(mSectorIndex).dataPacket.size() - 1) {
                jumpToState(FOTAStateMachineDidFlash);
            } else {
                Log("onSendPacketComplete didSendPacket");

                try{
                    if (didSendPacket()) {
                        sendNextPacket();
                    }
                }
                catch (ArithmeticException e){
                    e.printStackTrace();
                }
            }

        }else {

            // The write is posted to the main looper; its result comes back through
            // onSendPacketComplete.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFota.sendPacket(currentPacket);
                }
            });

        }


    }

    private boolean crc() {

        // Unlike compareCRC, this request ends at enAddressOfDataInSector rather than at
        // endAddress plus one.
        Log.d(TAG, "DBG CRC ADDR start "+sectorsTableUpdated.get(mSectorIndex).startAddress+"  end "+ sectorsTableUpdated.get(mSectorIndex).enAddressOfDataInSector);

        return crcRequestFrom(sectorsTableUpdated.get(mSectorIndex).startAddress, sectorsTableUpdated.get(mSectorIndex).enAddressOfDataInSector);
    }

    /**
     * Progress counters across the whole update: packets counted by didSendPacket and sectors
     * completed by jumpToNextSector; mPercent holds the last computed percentage.
     */
    int mTotalPacketSent = 0;
    int mTotalSectorFlashed = 0;
    int mPercent;

    /**
     * Counts one more packet, advances mPacketIndex and reports progress. The percentage uses
     * integer division: 37 of 150 packets gives 3700 / 150 = 24. When it reaches 100, FOTA mode
     * off is requested and false is returned, so no further packet is sent.
     */
    private boolean didSendPacket() {

        mTotalPacketSent += 1;

        try{
            Log.d(TAG, "Total packet sent " + mTotalPacketSent + "parser.mTotalDataPacketToBeSend " + parser.mTotalDataPacketToBeSend);
            // A parser total of 0 throws ArithmeticException, which is caught and leaves mPercent
            // at its previous value.
            mPercent = 100 * mTotalPacketSent / parser.mTotalDataPacketToBeSend;
        }
        catch (ArithmeticException e){
            e.printStackTrace();
        }


        boolean result = true;

        mPacketIndex += 1;
        Log("Percent: "+mPercent);

        if (mPercent == 100) {
            //complete
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onProgramStatusReceived(mPercent);
                }
            });

            if (!setFOTAmodeOFF()) {
                Log("Set FOTA mode OFF Failed");
            }

            result = false;

        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onProgramStatusReceived(mPercent);
                }
            });
        }

        return result;

    }

    private boolean setFOTAmodeOFF() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret = mFota.setFotaModeOff();
            }
        });
        return ret;
    }

    /**
     * Moves to the next sector in list order, mSectorIndex plus one. The update ends when either
     * the packet total or the sector total from the parser is reached; otherwise the packet index
     * is reset and the next sector starts at Compare.
     */
    private void jumpToNextSector() {

        mTotalSectorFlashed += 1;

        //increment sectorIndex
        mSectorIndex += 1;

        // Either total ends the update: with 3 sectors to update, the third call here finishes
        // even if the packet count is still short.
        boolean allPacketsAreSent = mTotalPacketSent == parser.mTotalDataPacketToBeSend;
        boolean allSectorsFlashed = mTotalSectorFlashed == parser.mTotalSectorsToBeUpdated;

        Log("jumpToNextSector (totalPacketSent == parser.mTotalDataPacket) = " + (mTotalPacketSent == parser.mTotalDataPacketToBeSend));
        Log("jumpToNextSector totalPacketSent = " + mTotalPacketSent + "  mTotalDataPacketToBeSend = " + parser.mTotalDataPacketToBeSend);
        Log("jumpToNextSector (parser.mTotalSectorsToBeUpdated == mSectorIndex) = " + (mTotalSectorFlashed == parser.mTotalSectorsToBeUpdated));
        Log("jumpToNextSector TotalSectorFlashed = " + mTotalSectorFlashed + "  mTotalSectorsToBeUpdated = " + parser.mTotalSectorsToBeUpdated);

        //check if there is any packet left out ( All Packets Have not been sent )
        if ((allPacketsAreSent) || (allSectorsFlashed)) {
            //complete
            Log("Complete 100%");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onProgramStatusReceived(100);
                }
            });

            // The result of the mode-off request is not reported to the delegate; a failure is
            // only logged.
            if (!setFOTAmodeOFF()) {
                Log("Set FOTA mode OFF Failed");
            }
        } else {
            //still packets or sectors to send: restart with the next sector
            mPacketIndex = 0;
            Log("Sector number: " + mSectorIndex + " Total Flashed: " + mTotalSectorFlashed);
            jumpToState(FOTAStateMachineCompare);

        }
    }

}
