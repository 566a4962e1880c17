/*
 * Maps an Eddystone-URL slot's bytes onto three values and back. initializeValuesfields lays out
 * the values and fixes mLength. initialize binds them to a Parameter and then parses its data, so
 * the common block's length is known before offsets are set. setFromString and parseURL convert
 * between URL text and the scheme code, compressed bytes and length; getData writes the values
 * back into slot bytes.
 */
package com.galmerio.embeaconlib.parameters;

import com.galmerio.embeaconlib.IEMOTAServiceHandler;

import java.util.Arrays;

/**
 * Eddystone-URL slot: the URL scheme code at 0, the encoded URL at 1-17 and its length at 18, so
 * mLength is 19. The scheme and expansion codes are those of the Eddystone-URL frame.
 */
public class EDURLParameter extends IParameterValues {

    private static final String TAG = "EDURLP";
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * An expansion's index, 0 to 13, is the byte that stands for it; any byte of 14 or more is a
     * plain character.
     */
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};
    private static final int URL_LENGTH = 17;

    public ParameterValueTypes.ByteParameterValue mURLEncodingValue;
    public ParameterValueTypes.ByteArrayParameterValue mURLValue;
    public ParameterValueTypes.ByteParameterValue mURLLengthValue;

    EDURLParameter(Parameter p) {
        super(p);
    }

    /**
     * Binds the values before parsing, the same as the other slot types.
     */
    public void initialize(Parameter parameter) {
        setParameter(parameter);
        parseParameter(parameter.mData);
    }

    @Override
    public void initializeValuesfields() {
        int advtype = IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_URL_TYPE_IDX.getValue();
        // Clearing first keeps a repeated call from adding the values twice.
        values.clear();

        int idx = 0;
        mURLEncodingValue = new ParameterValueTypes.ByteParameterValue(mParameter, advtype, 0x10, IEMOTAServiceHandler.EMOUKD_EURL_UENC, 0x01, idx);
        mURLEncodingValue.mName = "EDURLP-encoding";
        values.add(mURLEncodingValue);

        idx += 1;
        mURLValue = new ParameterValueTypes.ByteArrayParameterValue(mParameter, advtype, 0x10, IEMOTAServiceHandler.EMOUKD_EURL_URL, URL_LENGTH, "", idx);
        mURLValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterEDDYURL);
        mURLValue.mName = "EDURLP-url";
        values.add(mURLValue);

        idx += URL_LENGTH;
        mURLLengthValue = new ParameterValueTypes.ByteParameterValue(mParameter, advtype, 0x10, IEMOTAServiceHandler.EMOUKD_EURL_LENGTH, 0x01, idx);
        mURLLengthValue.mName = "EDURLP-length";
        values.add(mURLLengthValue);

        idx += 1;
        // 1 + 17 + 1 gives 19 bytes, and mData starts zeroed at that size.
        mLength = idx;
        mData = new byte[mLength];
    }

    public void parseParameter(byte[] data) {
        super.parseParameter(data);
        // Shorter data leaves the values and mDataOffset unchanged.
        if (data.length >= mLength) {
            // Fields start right after the common block.
            mDataOffset = mParameter.mCommon.mLength;
            for (ParameterValueTypes.ParameterValue value : values) {
                value.mDataOffset = mDataOffset;
            }
            for (ParameterValueTypes.ParameterValue value : values) {
                value.setValueFromArray(data);
            }
            // Bytes past the first mLength are dropped.
            mData = Arrays.copyOfRange(data, 0, mLength);
        }
    }

    public byte[] getData() {
        // Only the bytes after the common block are returned, sized by mData.
        byte[] data = new byte[mData.length + mDataOffset];

        // The scratch array is sized as the offset plus mData's length; each value writes into it,
        // and the part before mDataOffset is cut off below.
        for (ParameterValueTypes.ParameterValue value : values) {
            value.setValueInArray(data);
        }

        return Arrays.copyOfRange(data, mDataOffset, mData.length + mDataOffset);
    }

    @Override
    public void setParameter(Parameter p) {
        super.setParameter(p);

        // mData becomes the Parameter's mSpecial array, and each value is rebound so that later
        // reads and writes go to p.
        mData = p.mSpecial;
        for (ParameterValueTypes.ParameterValue value : values) {
            value.setParameter(p);
        }
    }

    /**
     * Encodes the URL into the three values: the longest scheme it starts with, then each
     * expansion where it fits and plain characters elsewhere. A URL of no known scheme is taken as
     * "http://" plus the text.
     */
    public void setFromString(String url) {
        int encoding = 2;
        String rest = url;
        for (int i = 0; i < SCHEMES.length; i++) {
            if (url.startsWith(SCHEMES[i]) && url.length() - SCHEMES[i].length() < rest.length()) {
                encoding = i;
                rest = url.substring(SCHEMES[i].length());
            }
        }
        // Unused trailing bytes stay 0; once 17 bytes are written, the rest of the URL is dropped.
        byte[] encoded = new byte[URL_LENGTH];
        int length = 0;
        int i = 0;
        while (i < rest.length() && length < URL_LENGTH) {
            // E.g. "example.com/" gives its seven letters, then code 0 for ".com/" rather than
            // code 7 for ".com", so length ends at 8.
            int code = expansionAt(rest, i);
            if (code >= 0) {
                encoded[length++] = (byte) code;
                i += EXPANSIONS[code].length();
            } else {
                // Each char is cast to one byte, so a character above 255 keeps only its low byte.
                encoded[length++] = (byte) rest.charAt(i++);
            }
        }
        mURLEncodingValue.setValue(encoding);
        mURLValue.setValue(encoded);
        mURLLengthValue.setValue(length);
    }

    /**
     * The longest expansion at index i, -1 when there is none.
     */
    private static int expansionAt(String s, int i) {
        int best = -1;
        for (int code = 0; code < EXPANSIONS.length; code++) {
            // The longest match wins, so ".com/" beats its prefix ".com" at the same place.
            if (s.startsWith(EXPANSIONS[code], i) && (best < 0 || EXPANSIONS[code].length() > EXPANSIONS[best].length())) {
                best = code;
            }
        }
        return best;
    }

    /**
     * The URL the three values stand for; an unknown scheme code shows no scheme.
     */
    public static String parseURL(byte encoding, byte length, byte[] url) {
        // encoding is a signed byte, so a code above 127 reads as negative and likewise gets no
        // scheme.
        StringBuilder s = new StringBuilder(encoding >= 0 && encoding < SCHEMES.length ? SCHEMES[encoding] : "");
        // length is read unsigned and capped at the array's size, so a large length byte cannot
        // read past the array.
        int n = Math.min(length & 0xFF, url.length);
        for (int i = 0; i < n; i++) {
            int b = url[i] & 0xFF;
            if (b < EXPANSIONS.length) {
                s.append(EXPANSIONS[b]);
            } else {
                s.append((char) b);
            }
        }
        return s.toString();
    }
}
