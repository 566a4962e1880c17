/*
 * Builds Parameter objects straight from StandInBeacon RAM slots, with no connection, and checks
 * three things. Slots must encode back to identical bytes, defaults must stay apart from current
 * values, and the address field must follow the rules shown below. read() clones the slot so that
 * edits to a Parameter cannot change the RAM later assertions compare against.
 */
package com.galmerio.embeaconlib.parameters;

import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParameterTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final StandInBeacon beacon = new StandInBeacon(ADDRESS, "EMOTA");

    @Before
    public void setUp() {
        Utils.context = RuntimeEnvironment.getApplication();
    }

    private Parameter read(int index, String deviceAddress) {
        return new Parameter(null, new EMOTAServiceHandler.UTX_Format((byte) 1, (byte) index, (byte) 0, (byte) 0, beacon.ram[index].clone()), deviceAddress);
    }

    @Test
    public void aSlotReadFromTheBeaconGoesBackAsTheSameBytes() {
        // Slots 0 to 3 hold four different advertisement kinds, so each specific parameter type
        // gets a round trip.
        for (int index = 0; index < 4; index++) {
            assertArrayEquals("slot " + index, beacon.ram[index], read(index, ADDRESS).getUTX_Format().mData);
        }
    }

    @Test
    public void defaultsStayApartFromTheValues() {
        Parameter emota = read(0, ADDRESS);
        ((EMOTAParameter) emota.mSpecificParameter).setDefaults(RuntimeEnvironment.getApplication());
        // The expected default name carries the last two octets of the test address.
        assertEquals("EMOTA 00:01", ((EMOTAParameter) emota.mSpecificParameter).mNameValue.getDisplayValue());

        Parameter idData = read(1, ADDRESS);
        // setDefaultValue sets the default to 1000, though the slot's own interval is 500.
        // setInterval then changes only the value to 750, so the default display still reads 1000.
        idData.mCommon.mIntervalValue.setDefaultValue();
        idData.setInterval(750);
        assertEquals("1000", idData.mCommon.mIntervalValue.getDefaultDisplayValue());
    }

    @Test
    public void anUnsetAddressShowsTheDevicesOwn() {
        // no device address known yet: the placeholder shows as it is
        assertEquals("ff:ff:ff:ff:ff:ff", read(1, null).getAddress());

        // the user enters the device's own address, then the slot is read again with another one
        Parameter edited = read(1, ADDRESS);
        // Entering the device's own address makes the field follow whatever address the next parse
        // brings, here 01:02:03:04:05:06 from bytes 8 to 13.
        edited.setAddress(ADDRESS);
        byte[] moved = beacon.ram[1].clone();
        System.arraycopy(new byte[]{1, 2, 3, 4, 5, 6}, 0, moved, 8, 6);
        edited.mCommon.parseParameter(moved);
        assertEquals("01:02:03:04:05:06", edited.getAddress());
        // A fresh read of slot 2 with a known device address shows that address in lowercase.
        assertEquals("c0:ff:ee:00:00:01", read(2, ADDRESS).getAddress());
    }
}
