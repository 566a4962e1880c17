/*
 * Parses a raw scan record once, in the constructor, into a map from AD type to data and a beacon
 * kind, then serves both through the IEMBluetoothAdvertisement getters. Kind detection tries the
 * FOTA and EMOTA checks first, then fixed byte patterns in the manufacturer-specific data and the
 * 16-bit service data, and falls back to UNKNOWN_TYPE_ID. The object is parcelled as address,
 * RSSI, time and raw bytes only. The receiving side therefore parses again and rebuilds the device
 * from the address, and the ID set by setDevice is not carried across.
 */
package com.galmerio.embeaconlib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.galmerio.embeaconlib.database.FOTAData;
import com.galmerio.embeaconlib.database.specific.EMOTAData;

import java.util.Arrays;

/**
 * One received advertisement: its scan record split into AD structures (length, type, data) keyed
 * by type, and the beacon kind those structures make up.
 */
public class EMBluetoothAdvertisement implements IEMBluetoothAdvertisement {

    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final int EDDYSTONE_SERVICE_UUID = 0xFEAA;
    private static final int EDDYSTONE_UID_FRAME = 0x00, EDDYSTONE_URL_FRAME = 0x10, EDDYSTONE_TLM_FRAME = 0x20;

    private final IEMBluetoothDevice mDevice;
    private final int mRssi;
    private final long mTime;
    private final byte[] mData;
    private final SparseArray<byte[]> mAdvertisementData = new SparseArray<>();
    private final int mType;
    private Integer mDeviceID;

    public EMBluetoothAdvertisement(IEMBluetoothDevice device, int rssi, long time, byte[] data) {
        mDevice = device;
        mRssi = rssi;
        mTime = time;
        // A null record is treated as empty, so parsing finds no structures and getName returns
        // null.
        mData = data == null ? new byte[0] : data;
        // A length byte of 0 ends the significant part of the record.
        int i = 0;
        while (i < mData.length && mData[i] != 0) {
            int length = mData[i] & 0xFF;
            // For the bytes 02 01 06 03 FF 4C 00, the length 2 at i = 0 gives end 3 and stores
            // type 01 with data {06}, and the next structure starts at 3. A length that overruns
            // the record is clipped to its end.
            int end = Math.min(i + 1 + length, mData.length);
            if (i + 1 < end) {
                // A repeated type overwrites the earlier entry, so the last occurrence wins. A
                // length of 1 stores the type with an empty array.
                mAdvertisementData.put(mData[i + 1] & 0xFF, Arrays.copyOfRange(mData, i + 2, end));
            }
            i = end;
        }
        // Runs only after the map is filled, because findType and the FOTA and EMOTA checks read
        // it.
        mType = findType();
    }

    private int findType() {
        // The order matters: a record that the FOTA or EMOTA check accepts never reaches the
        // generic patterns below.
        if (FOTAData.isMyAdvertisement(this)) {
            return FOTA_TYPE_ID;
        }
        if (EMOTAData.isMyAdvertisement(this)) {
            return EMOTA_TYPE_ID;
        }
        byte[] m = getAdvertisementData(MANUFACTURER_SPECIFIC_TYPE);
        // The first two bytes are the company identifier, little-endian, so the bytes 4C 00 read
        // as 0x004C.
        if (m != null && m.length >= 25 && littleEndian16(m, 0) == APPLE_COMPANY_ID && m[2] == 0x02 && m[3] == 0x15) {
            return IDBEACON_TYPE_ID;
        }
        // This pattern ignores the company identifier and matches any company whose data has those
        // two bytes at offsets 2 and 3.
        if (m != null && m.length >= 26 && (m[2] & 0xFF) == 0xBE && (m[3] & 0xFF) == 0xAC) {
            return ALTBEACON_TYPE_ID;
        }
        byte[] s = getAdvertisementData(SERVICE_DATA_16BITS_UUID);
        if (s != null && s.length >= 3 && littleEndian16(s, 0) == EDDYSTONE_SERVICE_UUID) {
            // s[2] is a signed byte, but every frame constant is below 0x80, so the switch matches
            // them without masking.
            switch (s[2]) {
                case EDDYSTONE_UID_FRAME:
                    return EDUIDBEACON_TYPE_ID;
                case EDDYSTONE_URL_FRAME:
                    return EDURLBEACON_TYPE_ID;
                case EDDYSTONE_TLM_FRAME:
                    return EDTLMBEACON_TYPE_ID;
                default:
                    break;
            }
        }
        return UNKNOWN_TYPE_ID;
    }

    private static int littleEndian16(byte[] b, int offset) {
        // Masking stops sign extension. For example, {AA, FE} gives 0xAA | 0xFE << 8 = 0xFEAA.
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    @Override
    public Integer getDeviceID() {
        return mDeviceID;
    }

    @Override
    public void setDevice(Integer index) {
        mDeviceID = index;
    }

    @Override
    public String getAddress() {
        return mDevice.getAddress();
    }

    /**
     * The complete local name, else the shortened one, else null.
     */
    @Override
    public String getName() {
        byte[] name = getAdvertisementData(COMPLETE_LOCAL_NAME_TYPE);
        if (name == null) {
            name = getAdvertisementData(SHORTENED_LOCAL_NAME_TYPE);
        }
        // new String(byte[]) decodes with the platform default charset. trim strips characters up
        // to U+0020, including trailing NUL padding.
        return name == null ? null : new String(name).trim();
    }

    @Override
    public Long getTime() {
        return mTime;
    }

    @Override
    public Integer getRSSI() {
        return mRssi;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public byte[] getData() {
        // Returns the array held here. The map holds copies made with copyOfRange, so changing
        // this array does not change the parsed data.
        return mData;
    }

    @Override
    public SparseArray<byte[]> getAdvertisementData() {
        return mAdvertisementData;
    }

    @Override
    public byte[] getAdvertisementData(int i) {
        return mAdvertisementData.get(i);
    }

    @Override
    public IEMBluetoothDevice getDevice() {
        return mDevice;
    }

    @Override
    public String dump() {
        StringBuilder s = new StringBuilder(String.format("%s %s type %d rssi %d time %d", getAddress(), getName(), mType, mRssi, mTime));
        for (int i = 0; i < mAdvertisementData.size(); i++) {
            // SparseArray keeps its keys sorted, so the structures print in ascending type order.
            s.append(String.format(" [%02X] ", mAdvertisementData.keyAt(i))).append(EMOTAServiceHandler.datatohex(mAdvertisementData.valueAt(i)));
        }
        return s.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAddress());
        dest.writeInt(mRssi);
        dest.writeLong(mTime);
        dest.writeByteArray(mData);
    }

    public static final Parcelable.Creator<EMBluetoothAdvertisement> CREATOR = new Parcelable.Creator<EMBluetoothAdvertisement>() {
        @Override
        public EMBluetoothAdvertisement createFromParcel(Parcel in) {
            // The reads must follow the order of writeToParcel: string, int, long, byte array.
            return new EMBluetoothAdvertisement(EMBluetoothDevice.create(in.readString()), in.readInt(), in.readLong(), in.createByteArray());
        }

        @Override
        public EMBluetoothAdvertisement[] newArray(int size) {
            return new EMBluetoothAdvertisement[size];
        }
    };
}
