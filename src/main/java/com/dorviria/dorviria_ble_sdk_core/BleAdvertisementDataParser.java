/*
 * Walks a scan record one AD structure at a time and returns a copy of the data of the first
 * manufacturer-specific structure. Each structure's first byte counts its type byte plus its data,
 * so the next structure starts length + 1 bytes further on.
 */
package com.dorviria.dorviria_ble_sdk_core;

import java.util.Arrays;

/**
 * Reads the AD structures (length, type, data) of a scan record.
 */
public class BleAdvertisementDataParser {
    private static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * The data of the manufacturer-specific structure, company identifier first; null when there
     * is none.
     */
    public static byte[] getManufacturerSpecificData(byte[] scanRecord) {
        int i = 0;
        while (i < scanRecord.length && scanRecord[i] != 0) {
            // A length that runs past the record is clipped to the record's end. For example, the
            // bytes 03 FF 4C 00 give end 4, and the returned data is 4C 00.
            int end = Math.min(i + 1 + (scanRecord[i] & 0xFF), scanRecord.length);
            if (i + 1 < end && (scanRecord[i + 1] & 0xFF) == MANUFACTURER_SPECIFIC_DATA) {
                return Arrays.copyOfRange(scanRecord, i + 2, end);
            }
            i = end;
        }
        return null;
    }
}
