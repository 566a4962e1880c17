/*
 * Describes one received Bluetooth LE advertisement as a Parcelable value: the sender's address,
 * name, time and RSSI, the raw bytes and those bytes split into entries, a beacon kind as an int,
 * and the sending device. The constants give AD type codes and the library's beacon kind numbers.
 */
package com.galmerio.embeaconlib;

import android.os.Parcelable;
import android.util.SparseArray;

public interface IEMBluetoothAdvertisement extends Parcelable {

    /**
     * Standard Bluetooth advertising data (AD) structure type codes.
     */
    int COMPLETE_16BITS_UUID_TYPE = 0x03;
    int COMPLETE_32BITS_UUID_TYPE = 0x05;
    int COMPLETE_128BITS_UUID_TYPE = 0x07;
    int FLAGS_TYPE = 0x01;

    int MORE_16BITS_UUID_TYPE = 0x02;
    int MORE_32BITS_UUID_TYPE = 0x04;
    int MORE_128BITS_UUID_TYPE = 0x06;

    int SHORTENED_LOCAL_NAME_TYPE = 0x08;
    int COMPLETE_LOCAL_NAME_TYPE = 0x09;
    int TX_POWER_LEVEL_TYPE = 0x0A;

    int OOB_BD_ADDR_TYPE = 0x0C;
    int OOB_COD_TYPE = 0x0D;
    int OOB_SSP_HASH_C_TYPE = 0x0E;
    int OOB_SSP_RAND_R_TYPE = 0x0F;

    int SERVICE_DATA_16BITS_UUID = 0x16;

    int MANUFACTURER_SPECIFIC_TYPE = 0xFF;

    /**
     * Library beacon kind numbers, with -1 for an unrecognised kind.
     */
    int UNKNOWN_TYPE_ID = -1;
    int EMBEACON_TYPE_ID = 0;
    int ALTBEACON_TYPE_ID = 1;
    int IDBEACON_TYPE_ID = 2;
    int EDURLBEACON_TYPE_ID = 3;
    int EDUIDBEACON_TYPE_ID = 4;
    int EDTLMBEACON_TYPE_ID = 5;
    int EMOTA_TYPE_ID = 6;
    int FOTA_TYPE_ID = 7;

    Integer getDeviceID();
    void setDevice(Integer index);
    String getAddress();
    String getName();
    Long getTime();
    Integer getRSSI();

    int getType();
    byte[] getData();
    SparseArray<byte[]> getAdvertisementData();
    byte[] getAdvertisementData(int i);

    IEMBluetoothDevice getDevice();

    String dump();
}
