/*
 * Converts device parameter values between their raw byte form and the text shown to users. Static
 * helpers pack an int into a byte array in little- or big-endian order, read it back, and turn
 * bytes into hex text and back. ParameterValue holds a current buffer mData and a default buffer
 * mDefaultData; each subclass decides how those bytes are shown, parsed and checked, for single
 * bytes, 16-bit numbers, text or hex byte arrays, and six-byte addresses. setValueInArray and
 * setValueFromArray copy a value into or out of a larger record at mDataOffset + mOffset, and
 * getUTX_Format wraps mData as a write command. The two six-byte subclasses build their default
 * lazily from the owning Parameter's device address, and store input equal to that default as an
 * all-0xFF placeholder.
 */
package com.galmerio.embeaconlib.parameters;

import android.util.Log;

import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.IEMOTAServiceHandler;

import java.util.Arrays;

public class ParameterValueTypes {
    static final String TAG = "ParameterValuesTypes";

    /**
     * Writes data.length bytes, so the array's length sets the width, not the value. The le flag
     * picks the byte order.
     */
    public static void intto(byte[] data, int value, boolean le) {
        if (le) {
            inttole(data, value);
        } else {
            inttobe(data, value);
        }
    }

    /**
     * Reads size bytes starting at offset and returns them as an unsigned value when size is below
     * 4. The le flag picks the byte order.
     */
    public static int toint(byte[] data, int offset, int size, boolean le) {

        if (le) {
            return letoint(data,offset,size);
        }
        return betoint(data,offset,size);

    }

    /**
     * Puts the least significant byte in data[0] and shifts right by 8 for each further byte. For
     * example, 0x1234 written into 2 bytes gives {0x34, 0x12}. The shift keeps the sign, so any
     * bytes past the fourth become 0x00 for a positive value and 0xFF for a negative one.
     */
    public static void inttole(byte[] data, int value) {
        int l = data.length;
        int i = 0;
        int value2 = value;
        while (l > 0) {
            data[i] = (byte) (value2 & 0xFF);
            value2 = value2 >> 8;
            i += 1;
            l -= 1;
        }

    }

    /**
     * Walks backward from the last byte to offset, shifting the total left each time, so the byte
     * at the highest index ends up most significant. For example, {0x34, 0x12} with offset 0 and
     * size 2 gives 0x12 and then 0x1234. When size is above 4, the first bytes read are shifted
     * out.
     */
    public static int letoint(byte[] data, int offset, int size) {
        int v = 0;
        int i = offset + size - 1;
        int l = size;
        while (l > 0) {
            v = v << 8;
            int vv = (int) data[i];
            // The mask stops a byte such as 0xF0 from widening to 0xFFFFFFF0, which would set
            // every higher bit in the OR below.
            vv = vv & 0xff;
            v = v | vv;
            i -= 1;
            l -= 1;
        }
        return v;
    }

    /**
     * Fills the array from its last index backward, so the least significant byte ends up last.
     * For example, 0x1234 written into 2 bytes gives {0x12, 0x34}.
     */
    public static void inttobe(byte[] data, int value) {
        int l = data.length;
        int i = l - 1;
        int value2 = value;
        while (l > 0) {
            data[i] = (byte) (value2 & 0xFF);
            value2 = value2 >> 8;
            i -= 1;
            l -= 1;
        }

    }


    /**
     * Reads forward from offset, so the first byte is the most significant. For example, {0xFF,
     * 0xFF} gives 65535 with no sign extension.
     */
    public static int betoint(byte[] data, int offset, int size) {
        int v = 0;
        int i = offset;
        int l = size;
        while (l > 0) {
            v = v << 8;
            int vv = (int) data[i];
            vv = vv & 0xff;
            v = v | vv;
            i += 1;
            l -= 1;
        }
        return v;
    }

    /**
     * Writes two lowercase hex digits per byte, with the spacer between bytes but not after the
     * last. For example, {0x0a, 0xff} with ":" gives "0a:ff". The last byte is read after the
     * loop, so the array needs at least one byte; the display methods below return early on empty
     * arrays.
     */
    public static String bytetohexstring(byte[] data, String spacer) {
        StringBuilder sb = new StringBuilder();
        int l = data.length;
        int i = 0;
        while (l > 1) {
            sb.append(String.format("%02x%s", ((int) data[i]) & 0xFF, spacer));
            l -= 1;
            i += 1;
        }
        sb.append(String.format("%02x", ((int) data[i]) & 0xFF));
        return sb.toString();
    }

    /**
     * Character.digit returns -1 for a character that is not a hex digit.
     */
    public static int hexctob(char c) {
        return Character.digit(c,16);
    }

    public static byte[] hextodata(String xstring) {
        return hextodata(xstring,0);
    }

    /**
     * Removes the spaces, then turns each pair of characters into one byte, high nibble first. The
     * result is the longer of len and half the character count, with the extra bytes set to zero.
     * For example, "aa bb" with len 6 gives {0xAA, 0xBB, 0, 0, 0, 0}. Half the count is rounded
     * down, so a final odd character is dropped.
     */
    public static byte[] hextodata(String xstring, int len) {
        String nstring = xstring.replace(" ","").trim();
        int l = nstring.length();
        int retlen;
        if (len < l / 2) {
            retlen = l / 2;
        } else {
            retlen = len;
        }
        byte[] data = new byte[retlen];
        int i = 0;
        while (i < l / 2) {
            data[i] = (byte) ((hexctob(nstring.charAt(i * 2)) << 4) + hexctob(nstring.charAt(i * 2 + 1)));
            i += 1;
        }
        while (i < retlen) {
            data[i] = 0;
            i += 1;
        }
        return data;
    }

    /**
     * Gives uppercase hex with a space after every byte, the last one included. A null array gives
     * the text "NULL". The log lines below use it.
     */
    public static String datatohex(byte[] data) {
        if (data == null) {
            return "NULL";
        }
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for(byte byteChar: data) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        return stringBuilder.toString();
    }

    /**
     * Base class that holds a value's bytes and where they sit in the record. Subclasses supply
     * display, parsing, validation and the typed setters.
     */
    static public abstract class ParameterValue {

        /**
         * These tags are stored in mValueType through setType. Of them, only
         * ByteArrayParameterString is compared in this file, by isString.
         */
        public static final Integer ByteArrayParameterString = 1;
        public static final Integer ByteArrayParameterHEX = 2;
        public static final Integer ByteArrayParameterGUID = 3;
        public static final Integer ByteArrayParameterEDDYURL = 4;
        public static final Integer ByteArrayParameterMAC = 5;

        public static final Integer ByteArrayParameterNumeric = 5;
        static final String TAG = "ParameterValue";
        public String mName;
        /**
         * mData is the current value and mDefaultData the default; mLength is how many bytes the
         * value takes in the record.
         */
        public byte[] mData;
        public int mLength;
        public int mParameterType;
        public int mCode;
        public int mExtraCode;
        public Parameter mParameter;
        public byte[] mDefaultData;
        public Integer mValueType;
        /**
         * Together, mOffset and mDataOffset give the value's start in the record array.
         * mDataOffset starts at 0.
         */
        public int mOffset;
        public int mDataOffset;
        public boolean mEditable;

        /**
         * Byte order used by the 16-bit conversions. The constructor sets it to little-endian, and
         * nothing in this file changes it.
         */
        boolean mLe;


        /**
         * Both buffers start as length zero bytes. Each new value starts editable and
         * little-endian.
         */
        ParameterValue(Parameter p, int type, int code, int extra, int length, int offset) {
            mParameter = p;
            mParameterType = type;
            mCode = code;
            mExtraCode = extra;
            mLength = length;
            mData = new byte[length];
            mDefaultData = new byte[length];
            mOffset = offset;
            mDataOffset = 0;
            mEditable = true;
            mLe = true;

        }

        public void setEditable(boolean b) {
            mEditable = b;
        }

        public void setType(Integer type) {
            mValueType = type;
        }

        public Integer getType() {
            return mValueType;
        }

        public void setParameter(Parameter p) {
            mParameter = p;
        }

        /**
         * Gives -1 when no Parameter is attached.
         */
        public int getParameterIndex() {
            return  mParameter == null?-1:mParameter.mParameterIndex;
        }

        /**
         * Builds a write command from the parameter index, mCode, mExtraCode and mData, which is
         * passed as it is. The cast to byte turns an index of -1 into 0xFF.
         */
        public EMOTAServiceHandler.UTX_Format getUTX_Format() {
            EMOTAServiceHandler.UTX_Format result = new EMOTAServiceHandler.UTX_Format((byte) IEMOTAServiceHandler.EMOUKC_WRITE,
                    (byte) getParameterIndex(), (byte) mCode, (byte) mExtraCode, mData);
            return result;
        };

        public Byte getByteValue() {
            return mData[0];
        }

        /**
         * Reads the first two bytes of mData in mLe order. The cast to short makes values above
         * 32767 negative, so 0xFFFF gives -1.
         */
        public Short getShortValue() {
            short v = (short) toint(mData, 0, 2, mLe);
            return v;
        };
        public byte[] getByteArrayValue() {
            return mData;
        };

        public String getDisplayValue() {
            return getDisplayValue(mData, null);
        };

        public String getDisplayValue(String format) {
            return getDisplayValue(mData, format);
        };

        /**
         * Goes through getDefaultData() rather than the field, so subclasses that build the
         * default lazily can do it here first.
         */
        public String getDefaultDisplayValue() {
            return getDisplayValue(getDefaultData(), null);
        }
        public String getDefaultDisplayValue(String format) {
            return getDisplayValue(getDefaultData(), format);
        }

        public abstract String getDisplayValue(byte[] data, String format);

        /**
         * Replaces mData with whatever the subclass returns. That may be the same array changed in
         * place, or a new array whose length differs from mLength.
         */
        public void initFromDisplayValue(String valueString) {
            mData = setByteFromDisplayValue(mData, valueString, null);
        }

        public void initFromDisplayValue(String valueString, String format) {
            mData = setByteFromDisplayValue(mData, valueString, format);
        }

        /**
         * Reads the default through getDefaultData(), so an address-based default exists before
         * the parse starts from it.
         */
        public void initDefaultFromDisplayValue(String valueString) {
            mDefaultData = setByteFromDisplayValue(getDefaultData(), valueString, null);
        }

        public void initDefaultFromDisplayValue(String valueString, String format) {
            mDefaultData = setByteFromDisplayValue(getDefaultData(), valueString, format);
        }

        /**
         * Implementations copy the given value's current bytes into this value's default.
         */
        public abstract void initDefaultFromValue(ParameterValue debugTOTAMode);

        public abstract byte[] setByteFromDisplayValue(byte[] data, String valueString, String format);
        public abstract boolean validateByteFromDisplayValue(byte[] data, String valueString, String format);

        public abstract void setValue(int value);
        public abstract void setValue(byte[] data);
        public abstract void setDefaultValue(int value);
        public abstract void setDefaultValue(byte[] data);

        public void setDefaultValue() {
            // A copy, so that later in-place writes to mData, such as
            // ShortParameterValue.setValue(int), leave the default as it is.
            mData = getDefaultData() == null ? null : getDefaultData().clone();
        }

        /**
         * Sets mName to "-" the first time it is found null, and that change lasts after the call.
         */
        @Override
        public String toString() {
            if (mName == null) {
                mName = "-";
            }
            return mName + " " + getDisplayValue();
        }

        /**
         * Copies mLength bytes of mData into the record at mDataOffset + mOffset. It only logs if
         * mData holds fewer than mLength bytes, and copies nothing if the slice would run past the
         * end of the record. For example, with offset 4 and mLength 2, a record of 5 bytes is left
         * unchanged, since 4 + 2 > 5.
         */
        public void setValueInArray(byte[] data) {
            int offset = mDataOffset + mOffset;
            if (mData.length < mLength) {
                Log.d(TAG, String.format("setValueInArray bad data %d %d %s", mData.length, mLength, toString()));
            } else if (mLength + offset <= data.length) {
                int i = 0;
                while (i < mLength) {
                    data[offset + i] = mData[i];
                    i += 1;
                }
            }
        }

        /**
         * Reverse of setValueInArray, with the same bounds rule for the record. It writes mLength
         * bytes into mData, so mData must be at least that long.
         */
        public void setValueFromArray(byte[] data) {
            int offset = mDataOffset + mOffset;
            if (mLength + offset <= data.length) {
                int i = 0;
                while (i < mLength) {
                    mData[i] = data[offset + i];
                    i += 1;
                }
            }
        }

        /**
         * The address and string subclasses override this to build the default from the device
         * address when it is null.
         */
        public byte[] getDefaultData() {
            return mDefaultData;
        }

        public void setDefaultData(byte[] data) {
                mDefaultData = data;
        }

        /**
         * Both validation variants check the text against the current data, mData.
         */
        public boolean validateFromDisplayValue(String valueString) {
            return validateByteFromDisplayValue(mData, valueString,null);
        }
        public boolean validateFromDisplayValue(String valueString, String format) {
            return validateByteFromDisplayValue(mData, valueString, format);
        }

    }

    /**
     * A one-byte value; only index 0 of each buffer is read or written.
     */
    static public class ByteParameterValue extends ParameterValue {

        static final String TAG = "ByteParameterValue";

        public ByteParameterValue(Parameter p, int type, int code, int extra, int length, int offset) {
            super(p, type, code, extra, length, offset);
        }

        @Override
        public String getDisplayValue(byte[] data, String format) {
            if (data == null || data.length == 0) {
                return "";
            }
            // A non-empty format is applied to the boxed byte; otherwise the signed decimal is
            // shown, so 0xFF shows as "-1".
            if (format != null && format.length() != 0) {
                return String.format(format, data[0]);
            } else {
                return "" + (int)(data[0]);
            }
        }

        /**
         * The format is put in front of the input before Byte.decode, so "0x" + "1F" gives 31.
         * Byte.decode fails outside -128 to 127, for example on "200". The error is logged and
         * data comes back unchanged.
         */
        public byte[] setByteFromDisplayValue(byte[] data, String valueString, String format) {
            String fm;
            if (format == null) {
                fm = "";
            } else {
                fm = format;
            }
            try {
                data[0] = Byte.decode(fm + valueString);
            } catch (Exception e) {
                Log.d(TAG, "setByteFromDisplayValue");
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public void setValue(int value) {
            // Keeps only the low 8 bits; for example, 300 is stored as 44.
            mData[0] = (byte)value;
        }

        @Override
        public void setDefaultValue(int value) {
            mDefaultData[0] = (byte) value;
        }

        @Override
        public void setValue(byte[] data) {
            mData[0] = data[0];
        }

        @Override
        public void setDefaultValue(byte[] data) {
            mDefaultData[0] = data[0];
        }

        /**
         * Accepts any text; bad input is caught later, when it is parsed.
         */
        @Override
        public boolean validateByteFromDisplayValue(byte[] data, String valueString, String format) {
            return true;
        }

        /**
         * Copies only the other value's first byte into this default.
         */
        @Override
        public void initDefaultFromValue(ParameterValue debugTOTAMode) {
            setDefaultValue(debugTOTAMode.getByteValue());
        }
    }

    /**
     * A 16-bit value. mMinValue and mMaxValue, 0 to 65535 by default, are used only by validation.
     */
    static public class ShortParameterValue extends ParameterValue {

        static final String TAG = "ShortParameterValue";
        int mMaxValue=65535;
        int mMinValue=0;

        public ShortParameterValue(Parameter p, int type, int code, int extra, int length, int offset) {
            super(p, type, code, extra, length, offset);
        }

        /**
         * Reads the first two bytes in mLe order as an unsigned value, so {0xFF, 0xFF} shows as
         * 65535.
         */
        @Override
        public String getDisplayValue(byte[] data, String format) {
            int vv;
            if (data == null || data.length == 0) {
                return "";
            }
            if (format!= null && format.length()!= 0) {
                vv = toint(data,0,2, mLe);
                return String.format(format,vv);
            } else {
                vv = toint(data,0,2, mLe);
                return "" + vv;
            }
        }

        /**
         * With a format, the format is put in front of the input and Integer.decode reads it, so
         * "0x" + "10" gives 16. Without one, only decimal is accepted. Bad text throws
         * NumberFormatException, which the callers catch.
         */
        private int getIntValueFromString(String valueString, String format) {
            int vv;
            if (format!= null && format.length()!= 0) {
                vv =  Integer.decode(format+valueString);
            } else {
                vv =  Integer.parseInt(valueString, 10);
            }
            return vv;
        }


        /**
         * Writes the parsed number in place across the whole length of data. For example, "513" in
         * two little-endian bytes gives {0x01, 0x02}. If parsing fails, data comes back unchanged.
         */
        public byte[] setByteFromDisplayValue(byte[] data, String valueString, String format) {
            try {
                intto(data, getIntValueFromString(valueString, format), mLe);
            } catch (Exception e) {
                Log.d(TAG, "setByteFromDisplayValue");
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public void setValue(int value) {
            // Writes into the existing mData across its whole length; no new array is created.
            intto(mData,value, mLe);
        }

        @Override
        public void setDefaultValue(int value) {
            intto(mDefaultData,value, mLe);
        }

        /**
         * Copies exactly two bytes, so the source must hold at least two.
         */
        @Override
        public void setValue(byte[] data) {
            mData[0] = data[0];
            mData[1] = data[1];
        }

        @Override
        public void setDefaultValue(byte[] data) {
            mDefaultData[0] = data[0];
            mDefaultData[1] = data[1];
        }

        /**
         * Both bounds are inclusive.
         */
        public void setValidationValues(int min, int max) {
            mMinValue = min;
            mMaxValue = max;
        }

        @Override
        public boolean validateByteFromDisplayValue(byte[] data, String valueString, String format) {
            boolean rvalue = false;
            try {
                int x = getIntValueFromString(valueString, format);
                if (x >= mMinValue && x <= mMaxValue) {
                    rvalue = true;
                }

            } catch (Exception e) {
                Log.d(TAG, "setByteFromDisplayValue");
                e.printStackTrace();
            }
            return rvalue;
        }

        @Override
        public void initDefaultFromValue(ParameterValue debugTOTAMode) {

            // Copies the first two bytes of the other value's current array into this default.
            setDefaultValue(debugTOTAMode.getByteArrayValue());
        }
    }

    /**
     * A byte array shown either as trimmed text or as hex with mSeparator between bytes, depending
     * on the type tag.
     */
    static public class ByteArrayParameterValue extends ParameterValue {
        static final String TAG = "ByteAParameterValue";

        String mSeparator;

        /**
         * True sets the tag to ByteArrayParameterString; false sets it to 0, which means hex.
         */
        public void setIsString(boolean isString) {
            if (isString) {
                setType(ByteArrayParameterString);
            } else {
                setType(0);

            }
        }

        boolean isString() {
            return getType() == ByteArrayParameterString;
        }

        /**
         * Starts in hex mode. The separator goes between bytes on display and is removed again
         * when text is parsed.
         */
        public ByteArrayParameterValue(Parameter p, int type, int code, int extra, int length, String separator, int offset) {
            super(p, type, code, extra, length, offset);
            mSeparator = separator;
            setIsString(false);
        }

        @Override
        public String getDisplayValue(byte[] data, String format) {
            if (data == null || data.length == 0) {
                return "";
            }
            if (isString()) {
                // Decodes with the platform default charset. trim removes padding NULs, since they
                // count as characters at or below the space.
                String x = new String(data);
                return x.trim();
            } else {
                return bytetohexstring(data, mSeparator);
            }
        }

        /**
         * In text mode the result is always mLength bytes: the input is cut or padded with zeros.
         * For example, with mLength 4, "ab" gives {'a', 'b', 0, 0} and "abcdef" keeps only "abcd".
         * In hex mode the result has one byte per two hex digits, whatever mLength is. On any
         * exception the original data array is returned.
         */
        public byte[] setByteFromDisplayValue(byte[] data, String valueString, String format) {
            byte[] outdata = data;
            try {
                // The NULs are removed only from the copy used in text mode; hex mode parses
                // valueString again.
                String x = valueString.trim().replaceAll("\0*","");
                if (isString()) {
                    byte[] d = x.getBytes();
                    outdata = new byte[mLength];
                    Arrays.fill(outdata,(byte) 0);
                    int l = mLength < d.length ? mLength : d.length;
                    l = l - 1;
                    while (l >= 0) {
                        outdata[l] = d[l];
                        l -= 1;
                    }
                } else {
                    String nstring = valueString.replace(mSeparator,"").trim();
                    outdata = hextodata(nstring);
                }
            } catch (Exception e) {
                Log.d(TAG, "setByteFromDisplayValue");
                e.printStackTrace();
            }
            return outdata;
        }

        @Override
        public boolean validateByteFromDisplayValue(byte[] data, String valueString, String format) {
            return true;
        }


        @Override
        public void setValue(int value) {
            // Sets only the first byte; the rest of mData is kept.
            mData[0] = (byte)value;
        }

        @Override
        public void setValue(byte[] data) {
            // Replaces mData with a copy, so its length follows the source and may differ from
            // mLength. setValueInArray checks that case.
            mData = Arrays.copyOfRange(data,0,data.length);
        }

        @Override
        public void setDefaultValue(int value) {
            mDefaultData[0] = (byte)value;
        }

        @Override
        public void setDefaultValue(byte[] data) {
            mDefaultData = Arrays.copyOfRange(data,0,data.length);
        }

        @Override
        public void initDefaultFromValue(ParameterValue debugTOTAMode) {
            // Copies the other value's whole current array into this default.
            setDefaultValue(debugTOTAMode.getByteArrayValue());

        }
    }

    /**
     * A six-byte address shown in hex, whose default comes from the device address of the owning
     * Parameter.
     */
    static public class MacAddressParameterValue extends ByteArrayParameterValue {

        static final String TAG = "MACAParameterValue";

        // Placeholder values meaning "use the device address as default"
        static final byte[] defaultHolder = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
        static final byte[] defaultHolder1 = {0,0,0,0,0,0};


        /**
         * Clears the default and then calls getDefaultData, so the default comes from the device
         * address now if one exists. Otherwise it stays null and is tried again on every later
         * call.
         */
        public MacAddressParameterValue(Parameter p, int type, int code, int extra, int length, String separator, int offset) {
            super(p, type, code, extra, length, separator, offset);
            mDefaultData = null;
            getDefaultData();

        }

        public String getDisplayValue(byte[] data, String format) {
            if (data == null || data.length == 0) {
                return "";
            }
            // Both the all-0xFF and the all-zero pattern count as placeholders and display as the
            // default address once one has been derived from the device address.
            if ((Arrays.equals(data,defaultHolder) || Arrays.equals(data,defaultHolder1)) && getDefaultData() != null) {
                return bytetohexstring(getDefaultData(), mSeparator);
            }
            // Anything other than the placeholders is shown as its own bytes, joined by the
            // separator.
            return bytetohexstring(data, mSeparator);
        }

        /**
         * Only calls the parent, which still goes through this class's lazy getDefaultData.
         */
        @Override
        public String getDefaultDisplayValue() {
            return super.getDefaultDisplayValue();
        }

        @Override
        public String getDefaultDisplayValue(String format) {
            return super.getDefaultDisplayValue(format);
        }

        /**
         * Removes the separator and pads the result to at least six bytes. For example, with ":"
         * as separator, "aa:bb:cc:dd:ee:ff" gives six bytes. The log line reads
         * mParameter.getIndex(), so a Parameter must be attached here.
         */
        public byte[] setByteFromDisplayValue(byte[] data, String valueString, String format) {
            String x = valueString.replace(mSeparator,"").trim();
            byte[] outdata = hextodata(x,6);
            Log.d(TAG, "setByteFromDisplayValue " + mParameter.getIndex() + " " + valueString+" "+datatohex(outdata) + " " + datatohex(getDefaultData()) + " " + (Arrays.equals(outdata,getDefaultData())));
            if (Arrays.equals(outdata,getDefaultData())) {
                // Input equal to the device's own address is stored as the all-0xFF placeholder,
                // which getDisplayValue maps back to the default. A copy, since callers write into
                // the returned array.
                outdata = defaultHolder.clone();
            }
            return outdata;
        }

        @Override
        public void initDefaultFromDisplayValue(String valueString) {
            // The format is ignored. The default has at least six bytes, and shorter input is
            // padded with zeros.
            mDefaultData = hextodata(valueString.replace(mSeparator,"").trim(),6);
        }

        @Override
        public void initDefaultFromDisplayValue(String valueString, String format) {
            initDefaultFromDisplayValue(valueString);
        }

        /**
         * Builds the default only while it is null and the Parameter has a device address. Later
         * changes to mDeviceAddress have no effect until setDefaultData(null) clears it.
         */
        @Override
        public byte[] getDefaultData() {
            if (mDefaultData == null) {
                if (mParameter != null) {
                    if (mParameter.mDeviceAddress != null) {
                        initDefaultFromDisplayValue(mParameter.mDeviceAddress);
                        Log.d(TAG, "getDefaultData " + datatohex(mDefaultData) + " " + mParameter.mDeviceAddress);
                    }
                }
            }
            return mDefaultData;
        }

        @Override
        public void setDefaultData(byte[] data) {
            mDefaultData = data;
        }

        @Override
        public boolean validateByteFromDisplayValue(byte[] data, String valueString, String format) {
            return true;
        }


    }


    /**
     * Uses the same six-byte hex scheme as the address class, with the default also built from the
     * device address. Here only the all-0xFF pattern counts as a placeholder, and nothing is
     * logged.
     */
    static public class StringParameterValue extends ByteArrayParameterValue {

        static final String TAG = "StringParameterValue";
        static final byte[] defaultHolder = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};

        public StringParameterValue(Parameter p, int type, int code, int extra, int length, String separator, int offset) {
            super(p, type, code, extra, length, separator, offset);
            mDefaultData = null;
            getDefaultData();

        }

        public String getDisplayValue(byte[] data, String format) {
            if (data == null || data.length == 0) {
                return "";
            }
            // The all-zero pattern is not a placeholder here, so it shows as zeros.
            if ((Arrays.equals(data,defaultHolder)) && getDefaultData() != null) {
                return bytetohexstring(getDefaultData(), mSeparator);
            }
            return bytetohexstring(data, mSeparator);
        }

        @Override
        public String getDefaultDisplayValue() {
            return super.getDefaultDisplayValue();
        }

        @Override
        public String getDefaultDisplayValue(String format) {
            return super.getDefaultDisplayValue(format);
        }

        /**
         * Input equal to the default is stored as a copy of the all-0xFF placeholder. This version
         * never reads mParameter, so it works with no Parameter attached.
         */
        public byte[] setByteFromDisplayValue(byte[] data, String valueString, String format) {
            String x = valueString.replace(mSeparator,"").trim();
            byte[] outdata = hextodata(x,6);
            if (Arrays.equals(outdata,getDefaultData())) {
                outdata = defaultHolder.clone();
            }
            return outdata;
        }

        @Override
        public void initDefaultFromDisplayValue(String valueString) {
            mDefaultData = hextodata(valueString.replace(mSeparator,"").trim(),6);
        }

        @Override
        public void initDefaultFromDisplayValue(String valueString, String format) {
            initDefaultFromDisplayValue(valueString);
        }

        /**
         * Same lazy rule as the address class: the default is built only while it is null and a
         * device address exists.
         */
        @Override
        public byte[] getDefaultData() {
            if (mDefaultData == null) {
                if (mParameter != null) {
                    if (mParameter.mDeviceAddress != null) {
                        initDefaultFromDisplayValue(mParameter.mDeviceAddress);
                    }
                }
            }
            return mDefaultData;
        }

        @Override
        public void setDefaultData(byte[] data) {
            mDefaultData = data;
        }

        @Override
        public boolean validateByteFromDisplayValue(byte[] data, String valueString, String format) {
            return true;
        }


    }

}
