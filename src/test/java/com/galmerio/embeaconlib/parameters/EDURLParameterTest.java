/*
 * Checks that an EDURL slot read into a Parameter decodes to its URL, and that setting a URL
 * re-encodes it. Parameter chooses EDURLParameter as mSpecificParameter from the slot's data, so
 * the cast is itself the first check. Encoding and parsing are then run both ways on the same
 * slot.
 */
package com.galmerio.embeaconlib.parameters;

import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInBeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EDURLParameterTest {

    /**
     * Rebuilds the URL string from the encoding, length and body fields the parameter holds.
     */
    private static String url(EDURLParameter p) {
        return EDURLParameter.parseURL(p.mURLEncodingValue.getByteValue(), p.mURLLengthValue.getByteValue(), p.mURLValue.getByteArrayValue());
    }

    @Test
    public void slotBytesShowTheirUrlAndTheUrlGoesBackToTheSameBytes() {
        Utils.context = RuntimeEnvironment.getApplication();
        byte[] slot = new StandInBeacon("C0:FF:EE:00:00:01", "EMOTA").ram[3];
        Parameter parameter = new Parameter(null, new EMOTAServiceHandler.UTX_Format((byte) 1, (byte) 3, (byte) 0, (byte) 0, slot), "C0:FF:EE:00:00:01");
        EDURLParameter edurl = (EDURLParameter) parameter.mSpecificParameter;
        assertEquals("https://www.example.com/", url(edurl));

        // A shorter URL on another host, checked by reading it back and by its first encoded bytes
        // and byte 18.
        edurl.setFromString("http://emdev.org/x");
        assertEquals("http://emdev.org/x", url(edurl));
        assertArrayEquals(new byte[]{2, 'e', 'm', 'd', 'e', 'v', 1, 'x'}, Arrays.copyOfRange(edurl.getData(), 0, 8));
        assertEquals(7, edurl.getData()[18]);

        // Setting the slot's original URL back must reproduce the slot's bytes after the common
        // header, up to mLength. This shows encoding and parsing are inverse for this slot.
        edurl.setFromString("https://www.example.com/");
        assertArrayEquals(Arrays.copyOfRange(slot, StandInBeacon.COMMON_SIZE, StandInBeacon.COMMON_SIZE + edurl.mLength),
                Arrays.copyOf(edurl.getData(), edurl.mLength));
    }
}
