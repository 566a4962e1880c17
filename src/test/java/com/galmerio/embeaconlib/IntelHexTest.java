/*
 * Checks that IntelHex turns an Intel HEX file into contiguous segments at full 32-bit addresses
 * and serves byte ranges only from inside them. Each test writes its records into a
 * TemporaryFolder file and closes its IntelHex at the end.
 */
package com.galmerio.embeaconlib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class IntelHexTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsDataRecordsIntoSegmentsAtTheirLinearAddress() throws Exception {
        File file = folder.newFile("app.hex");
        // Two adjoining data records behind an extended linear address of 0x0001, a stray token
        // without ':' in between, then a record after a gap.
        Files.write(file.toPath(), (":020000040001F9\r\n"
                + ":0400000001020304F2\r\n"
                + "garbage\r\n"
                + ":0400040005060708DE\r\n"
                + ":02010000AABB98\r\n"
                + ":00000001FF\r\n").getBytes(StandardCharsets.US_ASCII));

        // The extended linear address record sets the upper 16 bits to 0x0001. Record offsets
        // 0x0000 and 0x0004 therefore land at 0x10000 and 0x10004 and merge into one segment,
        // 0x10000 to 0x10007, with mEnd inclusive. The record at offset 0x0100 starts a second
        // segment, 0x10100 to 0x10101.
        IntelHex hex = new IntelHex(file.getPath());
        List<IntelHex.Segment> segments = hex.getSegments();

        assertEquals(2, segments.size());
        assertEquals(0x10000, (int) segments.get(0).mBegin);
        assertEquals(0x10007, (int) segments.get(0).mEnd);
        assertEquals(0x10100, (int) segments.get(1).mBegin);
        assertEquals(0x10101, (int) segments.get(1).mEnd);
        byte[] bytes = new byte[8];
        // getbytes returns the number of bytes copied, here all eight.
        assertEquals(8, hex.getbytes(0x10000, bytes));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, bytes);
        // a range running into the gap has no data
        assertEquals(0, hex.getbytes(0x10006, new byte[4]));
        hex.close();
    }

    @Test
    public void aMissingFileOrAnAddressBelowTheDataHasNoBytes() throws Exception {
        // A file that does not exist gives an empty segment list rather than an exception, and
        // every read from it returns 0.
        IntelHex missing = new IntelHex(new File(folder.getRoot(), "none.hex").getPath());
        assertEquals(0, missing.getSegments().size());
        assertEquals(0, missing.getbytes(0x10000, new byte[1]));
        missing.close();

        File file = folder.newFile("app.hex");
        Files.write(file.toPath(), ":0400100001020304E2\r\n:00000001FF\r\n".getBytes(StandardCharsets.US_ASCII));
        IntelHex hex = new IntelHex(file.getPath());
        // Without an extended address record the only data starts at 0x0010. A 4-byte read from
        // 0x0000 ends before it, so it returns 0.
        assertEquals(0, hex.getbytes(0x0000, new byte[4]));
        hex.close();
    }
}
