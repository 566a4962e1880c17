package com.galmerio.embeaconlib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

/**
 * Interface for Service for Bluetooth communications.
 */
public interface IEMBluetoothLeService {
    /** Enumeration for the service state */
    enum ServiceState {
        /**
         * The states cover service binding, the adapter being enabled, scanning, and then
         * connecting to and discovering services on the device returned by getConnectedDevice.
         * getState reports one of them.
         */
        UNKNOWN,
        UNBOUND,
        BOUND,
        ENABLED,
        DISABLED,
        SCANNING,
        NOTSCANNING,
        DISCONNECTED,
        DISCONNECTING,
        CONNECTING,
        CONNECTED,
        DISCOVERING,
        DISCOVERED
    }
    /**
     * Device that sent the advertisement
     */
    String EXTRA_DEVICE = "com.emdeveloper.embeaconlib.EXTRA_DEVICE";
    /**
     * Name for the advertisement
     */
    String EXTRA_NAME = "com.emdeveloper.embeaconlib.EXTRA_NAME";
    /**
     * Address of the advertisement
     */
    String EXTRA_ADDRESS = "com.emdeveloper.embeaconlib.EXTRA_ADDRESS";
    /**
     * Time of the advertisement
     */
    String EXTRA_TIME = "com.emdeveloper.embeaconlib.EXTRA_TIME";
    /**
     * RSSI value for the advertisement
     */
    String EXTRA_RSSI = "com.emdeveloper.embeaconlib.EXTRA_RSSI";
    /**
     * Advertisement data
     */
    String EXTRA_DATA = "com.emdeveloper.embeaconlib.EXTRA_DATA";
    /**
     * Advertisement data as a byte array
     */
    String EXTRA_BYTEDATA = "com.emdeveloper.embeaconlib.EXTRA_BYTEDATA";
    /**
     * Strings prefix
     */
    String PKG = "com.emdeveloper.embeaconlib";
    /**
     * Gatt connect state
     */
    String GATT_CONNECT_FAILED = "onConnectFailed";
    /**
     * Each value here is spelled like the BluetoothGattCallback method it is named after.
     * GATT_CONNECT_FAILED and GATT_DISCOVERING have no callback of that name.
     */
    String GATT_ON_CONNECTION_STATE_CHANGED = "onConnectionStateChange";
    /**
     * Gatt service discovery states
     */
    String GATT_DISCOVERING = "onDiscoveringServices";
    /**
     * On Android, BluetoothGatt lists a device's services only after discovery completes, so
     * getGattService and getGattCharacteristic lookups rely on this stage having been reached.
     */
    String GATT_ON_SERVICES_DISCOVERED = "onServicesDiscovered";
    /**
     * Gatt characteristic callbacks
     */
    String GATT_ON_CHARACTERISTIC_READ = "onCharacteristicRead";
    /**
     * A write event reports completion of a write issued from this side.
     */
    String GATT_ON_CHARACTERISTIC_WRITE = "onCharacteristicWrite";
    /**
     * A changed event is a value pushed by the peer. It arrives for characteristics whose
     * notifications were enabled, for example through setCharacteristicNotification.
     */
    String GATT_ON_CHARACTERISTIC_CHANGED = "onCharacteristicChanged";

    /**
     * Actions that can be broadcast by the service
     */
    /**
     * Bluetooth on
     */
    String ACTION_BLUETOOTH_ON = "com.emdeveloper.embeaconlib.ACTION_BLUETOOTH_ON";
    /**
     * Bluetooth initialize has failed using default adapter
     */
    String ACTION_BLUETOOTH_INITIALIZE_FAIL = "com.emdeveloper.embeaconlib.ACTION_BLUETOOTH_INITIALIZE_FAIL";
    /**
     * Bluetooth adapter unable to be found
     */
    String ACTION_BLUETOOTH_ADAPTER_FAIL = "com.emdeveloper.embeaconlib.ACTION_BLUETOOTH_ADAPTER_FAIL";

    /**
     * Bluetooth received advertising data
     */
    String ACTION_ADVERTISING_DATA = "com.emdeveloper.embeaconlib.ACTION_ADVERTISING_DATA";
    /**
     * Bluetooth GATT connecting to a device
     */
    String ACTION_GATT_CONNECTING = "com.emdeveloper.embeaconlib.ACTION_GATT_CONNECTING";
    /**
     * Bluetooth GATT connected to a device
     */
    String ACTION_GATT_CONNECTED = "com.emdeveloper.embeaconlib.ACTION_GATT_CONNECTED";
    /**
     * Bluetooth GATT disconnecting from device
     */
    String ACTION_GATT_DISCONNECTING = "com.emdeveloper.embeaconlib.ACTION_GATT_DISCONNECTING";
    /**
     * Bluetooth GATT disconnected from a device
     */
    String ACTION_GATT_DISCONNECTED = "com.emdeveloper.embeaconlib.ACTION_GATT_DISCONNECTED";
    /**
     * Bluetooth Services discovering
     */
    String ACTION_GATT_SERVICES_DISCOVERING = "com.emdeveloper.embeaconlib.ACTION_GATT_SERVICES_DISCOVERING";
    /**
     * Bluetooth Services discovered
     */
    String ACTION_GATT_SERVICES_DISCOVERED = "com.emdeveloper.embeaconlib.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Bluetooth data available when reading the GATT characteristic
     */
    String ACTION_DATA_AVAILABLE = "com.emdeveloper.embeaconlib.ACTION_DATA_AVAILABLE";

    /**
     * Broadcast action: reset Bluetooth
     */
    String ACTION_RESET_BLUETOOTH = "com.emdeveloper.embeaconlib.ACTION_RESET_BLUETOOTH";

    /**
     * Definition for callback to receive information about the advertisement
     */
    interface IEMAddAdvertisement {
        /**
         * The rssi and time values belong to this single received advertisement, and data is its
         * raw byte payload.
         */
        void addAdvertisement(BluetoothDevice device, int rssi, long time, byte[] data);
    }

    /**
     * Interface callback for GATT messages
     */
    interface IEMBluetoothLeGatt {
        /**
         * Observers receive every kind of GATT event through this one method, so an implementation
         * should check getWhat before reading the other fields.
         */
        boolean processGatt(IGattData data);
    }

    /**
     * Interface to pass the GATT saved data
     */
    interface IGattData {
        /**
         * Identifies the event. Compare it against the GATT_ constants above rather than a retyped
         * literal, since the values must match exactly.
         */
        String getWhat();

        BluetoothGatt getGatt();

        /**
         * Corresponds to the status argument of the BluetoothGattCallback methods.
         * BluetoothGatt.GATT_SUCCESS is 0.
         */
        int getStatus();

        /**
         * Corresponds to newState in onConnectionStateChange, for example
         * BluetoothProfile.STATE_CONNECTED (2). The other callbacks have no such argument.
         */
        int getNewState();

        /**
         * Only the characteristic callbacks carry a characteristic, so for other events this may
         * be null.
         */
        BluetoothGattCharacteristic getCharacteristic();
    }

    /**
     * Method to add GATT observers for all the events from GATT
     * @param  gattobserver Interface definition for GATT messages
     * @return Status of the addition
     */
    boolean addGattObserver(IEMBluetoothLeGatt gattobserver);

    /**
     * Method to remove the GATT observers for all the events from GATT
     * @param  gattobserver Interface definition for GATT messages
     */
    void removeGattObserver(IEMBluetoothLeGatt gattobserver);

    /**
     * Method to ResetBluetooth
     * @param  context context required to check if bluetooth receiver has
     *                 been registered before
     */
    void ResetBluetooth(Context context);

    /**
     * Method to get the connected devices GATT
     * @return actual object representing the clients GATT
     */
    BluetoothGatt getConnectedDevice();

    /**
     * Method to get the connected devices address
     * @return String containing the address
     */
    String getConnectedDeviceAddress();

    /**
     * Method to return the scanning flag.
     */
    boolean getScanning();

    /**
     * Method to get the current state of the service.
     */
    ServiceState getState();

    /**
     * Method to initialize the parameters for scanning using the
     * advertisement callback
     * @param  callback Interface to receive information about the
     *                  advertisement
     * @return Status of initialize
     */
    boolean initializeForScan(IEMAddAdvertisement callback);

    /**
     * Method to start scanning.
     */
    void startLeScan();

    /**
     * Method to stop scanning.
     */
    void stopLeScan();

    /**
     * Method to get the service and characteristic associated with the UUID's
     * @param  serviceUUID        UUID for the Gatt Service
     * @param  characteristicUUID UUID for the Gatt Characteristic
     * @return BluetoothGattCharacteristic associated with the characteristic
     */
    BluetoothGattCharacteristic getGattCharacteristic(UUID serviceUUID,
            UUID characteristicUUID);

    /**
     * Method to get the service associated with the UUID
     * @param serviceUUID UUID for the Gatt Service
     * @return BluetoothGattService associated with the service
     */
    BluetoothGattService getGattService(UUID serviceUUID);

    /**
     * Method to setup the scan filter.
     */
    void setScanUUIDS(UUID[] UUIDS);

    /**
     * Method to get the scan filtering UUID's
     */
    UUID[] getScanUUIDS();

    /**
     * Method to write to the GATT characteristic
     * @param  characteristic Characteristic to write
     * @param  data           Data to write to the characteristic
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic,
            String data) throws EMBluetoothLeService.EMBluetoothLeServiceException;

    /**
     * Method to write to the GATT characteristic
     * @param  characteristic Characteristic to write
     * @param  data           Bytes to write to the characteristic
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic,
            byte[] data) throws EMBluetoothLeService.EMBluetoothLeServiceException;

    /**
     * Method to Read the GATT characteristic and wait for the data to
     * be returned
     * @param characteristic Characteristic to read
     */
    void readCharacteristic(BluetoothGattCharacteristic characteristic) throws
            EMBluetoothLeService.EMBluetoothLeServiceException;

    /**
     * Method to enable notify or disable on the GATT characteristic
     * @param characteristic Characteristic to read notification
     * @param enable         enables or disables the notification
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                       boolean enable);

    /**
     * Method to disable the given service.
     */
    void disable();

    /**
     * Method to enable the given service.
     */
    void enable();

}
