/*
 * Maps a reported value's index to the routine that formats it; only the RSSI index has one.
 */
package com.galmerio.embeaconlib.embeaconspecific;

import com.galmerio.embeaconlib.R;

/**
 * Conversions of the values beacons report, by index. Index 16 is the received signal strength.
 */
public class Sensors {
    private static final int RSSI_INDEX = 16;

    private static final ConversionRoutine RSSI = new ConversionRoutine() {
        {
            // The instance initializer sets the inherited name and idx once, when the single RSSI
            // routine is built.
            name = "RSSI";
            idx = RSSI_INDEX;
        }

        // intValue drops any fraction, e.g. -67.8 shows as "-67".
        @Override
        public String value(Number data) {
            // RSSI is already in dBm and negative, so it is shown as it is.
            return String.format("%d", data.intValue());
        }

        @Override
        public int Units() {
            return R.string.unit_dbm;
        }
    };

    /**
     * Returns null for an index that has no conversion.
     */
    public static ConversionRoutine getConversion(int index) {
        return index == RSSI_INDEX ? RSSI : null;
    }
}
