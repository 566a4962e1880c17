/*
 * Reads an Intel HEX text file into records and serves its bytes by absolute address. loadHex
 * scans whitespace-separated tokens, and decodeLine turns each one into a HexLine. Data records
 * are indexed in a TreeMap by absolute address, which is the 16-bit record address plus the offset
 * set by the latest extended linear address record. getSegments merges adjacent data records into
 * contiguous ranges, getbytes(int, byte[]) copies bytes out through floorEntry lookups, and toIHex
 * serialises one record back to text with its checksum.
 */
package com.galmerio.embeaconlib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.TreeMap;

@SuppressWarnings("unused")
public class IntelHex {
    /**
     * Intel HEX record type codes 00 to 05.
     */
    public static final int
            DATA = 0,
            EOF = 1,
            EXTENDED_SEG_ADDRESS = 2,
            START_SEG_ADDRESS = 3,
            EXTENDED_LINEAR_ADDRESS = 4,
            START_LINEAR_ADDRESS = 5;

    /**
     * When two records share an address, the later one replaces the earlier in map. hls keeps
     * every non-EOF record in file order. Both stay empty for a file that cannot be opened.
     */
    TreeMap<Integer, HexLine> map = new TreeMap<>();
    /**
     * Upper address bits from the last extended linear address record, already shifted left by 16.
     * decodeLine reads it for each new record and overwrites it when it meets such a record.
     */
    int mOffset;
    /**
     * Kept open after loading so that close() can release them.
     */
    BufferedInputStream bufferedStream;
    FileInputStream reader;
    String hexFilePathName;
    File hexFilePath;
    ArrayList<HexLine> hls = new ArrayList<>();

    public IntelHex() {
    }

    public IntelHex(String filename) {
        loadHex(filename);
    }

    /**
     * Each whitespace-separated token is treated as one record. The streams stay open until
     * close() or the next load. On FileNotFoundException the trace is printed and map and hls keep
     * their previous contents.
     */
    public void loadHex(String filename) {
        // Releases the previous file's streams before the fields are pointed at the new file.
        close();
        try {
            hexFilePathName = filename;
            hexFilePath = new File(filename);
            reader = new FileInputStream(hexFilePath);
            bufferedStream = new BufferedInputStream(reader);
            Scanner s = new Scanner(bufferedStream);
            hls = new ArrayList<>();
            map = new TreeMap<>();
            while (s.hasNext()) {
                HexLine hl = this.decodeLine(s.next());
                if (hl != null) {
                    hls.add(hl);
                    // Only data records are addressable; extended address and other non-EOF
                    // records stay in hls only.
                    if (hl.mRecordType == DATA) {
                        map.put(hl.getAddress(), hl);
                    }
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps one hex digit of either case to 0-15 (for example 'b' gives 11); any other character
     * yields 0 without an error.
     */
    public static byte hex(char c) {
        byte out = 0;

        if (c >= '0' && c <= '9') {
            out = (byte) (c - '0');
        } else if (c >= 'a' && c <= 'f') {
            out = (byte) (c - 'a' + 10);
        } else if (c >= 'A' && c <= 'F') {
            out = (byte) (c - 'A' + 10);
        }

        return out;
    }

    /**
     * Parses consecutive character pairs as base-16 bytes. An odd trailing character is dropped,
     * and a non-hex pair throws NumberFormatException. For example, "10FF" gives {0x10, -1},
     * because 255 narrows to the byte -1.
     */
    public static byte[] getbytes(String s) {

        int real_length = s.length() / 2;
        byte[] out = new byte[real_length];
        for (int i = 0; i < real_length; i++) {
            Integer b = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            out[i] = b.byteValue();
        }
        return out;
    }

    public HexLine decodeLine(String s) {
        HexLine hl = null;
        byte[] brecord;
        // Tokens that do not start with ':' give null, and loadHex skips them.
        if (s.charAt(0) != ':') {
            hl = null;
        } else {
            // Layout after ':' is length at [0], big-endian address at [1..2], type at [3], then
            // data from [4]; decodeLine does not read the final checksum byte.
            brecord = getbytes(s.substring(1));
            Integer length = brecord[0] & 0xFF;
            Byte rtype = brecord[3];
            // & binds tighter than |, so this is (0xFF00 & (b1 << 8)) | (b2 & 0xFF). The mask
            // removes sign extension: a first byte of 0x80 shifts to 0xFFFF8000, which masks to
            // 0x8000.
            int address = 0xFF00 & (brecord[1] << 8) | (brecord[2] & 0x00FF);
            // The record captures the current mOffset before the switch, so an extended linear
            // address record keeps the old offset and the new one applies from the next record.
            hl = new HexLine(length, rtype, address, mOffset);

            switch (rtype.byteValue()) {
                case DATA:
                    hl.addData(brecord);
                    break;
                case EOF:
                    hl = null;
                    break;
                case EXTENDED_LINEAR_ADDRESS:
                    // Data bytes 0x00 0x01 give 0x10000. If the first byte's top bit is set, the
                    // result is a negative int and sorts before lower addresses in the map.
                    mOffset = ((brecord[4] & 0xFF) << 8 | (brecord[5] & 0xFF)) << 16;
                    break;
                case EXTENDED_SEG_ADDRESS:
                    break;
                case START_SEG_ADDRESS:
                    break;
                case START_LINEAR_ADDRESS:
                    break;
                default:
                    break;
            }
        }

        return hl;
    }

    public void close() {
        try {
            // reader is assigned just before bufferedStream in loadHex, so checking one is used to
            // close both.
            if (bufferedStream != null) {
                bufferedStream.close();
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the map in ascending address order and extends the current segment only when a record
     * starts exactly one past its end. For example, records at 0x0000 and 0x0010 of 16 bytes each
     * merge into 0x0000-0x001F, and a record at 0x0040 starts a new segment. An empty map gives an
     * empty list.
     */
    public List<Segment> getSegments() {
        List<Segment> segs = new ArrayList<Segment>();
        Segment seg = null;
        for (Entry<Integer, HexLine> entry : map.entrySet()) {
            HexLine value = entry.getValue();

            if (seg == null) {
                seg = new Segment(value.getAddress(), value.getEndAddress());
            } else if (seg.mEnd + 1 == value.getAddress()) {
                seg.mEnd = value.getEndAddress();
            } else {
                segs.add(seg);
                seg = new Segment(value.getAddress(), value.getEndAddress());
            }
        }

        if (seg != null) {
            segs.add(seg);
        }
        return segs;
    }

    /**
     * Fills the whole array or returns 0. A missing byte aborts the copy but leaves the bytes
     * already written in place, and a null or empty array also returns 0.
     */
    public int getbytes(int address, byte[] bytes) {
        int nbytes = 0;
        if (bytes != null) {
            int len = bytes.length;
            int i = 0;
            for (i = 0; i < len; i++) {
                Object o;
                if ((o = this.getbyte(address + i)) == null) return 0;
                bytes[i] = (Byte) o;
            }
            nbytes = i;

        }
        return nbytes;
    }

    /**
     * floorEntry picks the record starting at or below i; null when none does. getdata returns
     * null when i falls in a gap past that record's end.
     */
    private Object getbyte(int i) {

        Entry<Integer, HexLine> hexline_entry = map.floorEntry(i);
        if (hexline_entry == null) return null;
        HexLine hexline = hexline_entry.getValue();

        Object o = hexline.getdata(i);
        return o;
    }

    /**
     * An inner, non-static class, so each record is tied to an IntelHex instance.
     */
    public class HexLine {

        public Integer mLength;
        public Byte mRecordType;
        public int mAddress;
        /**
         * The offset in force when the record was decoded; it is added to mAddress to form the
         * absolute address.
         */
        public int mOffset;
        byte[] mData;

        HexLine(Integer length, Byte RType, int Address, int Offset) {
            mLength = length;
            mRecordType = RType;
            mAddress = Address;
            mOffset = Offset;
            mData = new byte[length];
        }

        /**
         * Copies mLength bytes starting at index 4 of the decoded record; a record shorter than
         * its length field throws ArrayIndexOutOfBoundsException.
         */
        void addData(byte[] data) {
            byte d;
            for (int i = 0; i < mLength; i++) {
                d = data[i + 4];
                mData[i] = d;
            }
        }

        public int getAddress() {
            return mOffset + mAddress;
        }

        public int getEndAddress() {
            // The end address is inclusive: address 0x10000 with length 16 ends at 0x1000F, and a
            // zero-length record ends one below its start.
            return getAddress() + mLength - 1;
        }

        public String toString() {
            // Returns the array's identity string, not its bytes; toIHex renders the contents.
            return mData.toString();
        }

        /**
         * Only the upper bound is checked, because getbyte reaches a record through floorEntry,
         * which guarantees that i is at or above getAddress().
         */
        Object getdata(int i) {
            Byte b;
            if (i > getEndAddress()) return null;
            int off = i - getAddress();
            b = mData[off];

            return b;
        }

        public String toIHex() {

            // The capacity is exact: ':' plus 2 length, 4 address, 2 type and 2 checksum
            // characters makes 11, plus 2 per data byte.
            StringBuilder builder = new StringBuilder((mLength * 2) + 9 + 2);
            int i;
            builder.append(':');
            builder.append(String.format("%02X", mLength));
            // Writes only the 16-bit address and not mOffset, so placing the record at its
            // absolute address depends on a preceding extended address record.
            builder.append(String.format("%04X", mAddress));
            builder.append(String.format("%02X", mRecordType));

            //Calculating checksum
            byte sum = (byte) (mLength & 0xFF);
            sum += (byte) (mRecordType & 0xFF);
            sum += (byte) (mAddress & 0xFF);
            sum += (byte) ((mAddress >> 8) & 0xFF);

            for (i = 0; i < mLength; i++) {
                sum += (byte) (mData[i] & 0xFF);
            }

            sum = (byte) (-sum);

            for (i = 0; i < mLength; i++) {
                // %02X on a negative Byte prints its unsigned form, so -1 becomes FF and every
                // byte takes two digits.
                builder.append(String.format("%02X", mData[i]));
            }

            builder.append(String.format("%02X", sum & 0xFF));

            return builder.toString();
        }

    }

    /**
     * Bounds are inclusive absolute addresses.
     */
    public class Segment {
        public Integer mBegin;
        public Integer mEnd;

        public Segment(Integer beg, Integer end) {
            mBegin = beg;
            mEnd = end;
        }
    }
}
