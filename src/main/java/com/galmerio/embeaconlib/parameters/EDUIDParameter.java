/*
 * Maps the Eddystone-UID bytes after the common block to two raw byte fields: a 10-byte namespace
 * at offset 0 and a 6-byte beacon id at offset 10, 16 bytes in all. initialize binds the Parameter
 * through setParameter and then decodes its data with parseParameter. getData has each value write
 * itself into a buffer and returns only this block's span.
 */
package com.galmerio.embeaconlib.parameters;

import android.content.Context;

import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.R;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.util.Arrays;

public class EDUIDParameter extends IParameterValues {

    private static final String TAG = "EDUIDP";
    public ParameterValueTypes.ByteArrayParameterValue mBeaconIdValue;
    public ParameterValueTypes.ByteArrayParameterValue mNameSpaceValue;

    EDUIDParameter() {
    }

    EDUIDParameter(Parameter p) {
        super(p);
    }

    public void initialize(Parameter parameter) {
        setParameter(parameter);
        parseParameter(parameter.mData);
    }

    @Override
    public void initializeValuesfields() {
        int advtype = IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_UID_TYPE_IDX.getValue();
        values.clear();

        int idx = 0;
        mNameSpaceValue = new ParameterValueTypes.ByteArrayParameterValue(mParameter, advtype, 0x10, 0x02, 0x0A, "", idx);
        mNameSpaceValue.mName = "EDUIDP-namespace";
        values.add(mNameSpaceValue);

        // The namespace ends at byte 9, so the beacon id starts at 10, and 10 + 6 gives mLength
        // 16.
        idx += 10;
        mBeaconIdValue = new ParameterValueTypes.ByteArrayParameterValue(mParameter, advtype, 0x10, 0x03, 0x06, "", idx);
        mBeaconIdValue.mName = "EDUIDP-beaconId";
        values.add(mBeaconIdValue);

        idx += 6;
        mLength = idx;
        mData = new byte[mLength];
        // Defaults are read through the static Utils.context, which must be set before fields are
        // built.
        setDefaults(Utils.context);
    }

    public void setDefaults(Context c) {
        mNameSpaceValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaulteduidnamespace), "0x");
        mBeaconIdValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaulteduidbeaconid), "0x");
    }


    public byte[] getData() {
        // The result is sized by mData.length, not mLength. After setParameter that is mSpecial's
        // length, until a successful parse replaces mData with a 16-byte copy.
        byte[] data = new byte[mData.length + mDataOffset];

        for (ParameterValueTypes.ParameterValue value : values) {
            value.setValueInArray(data);
        }
        byte[] dd = Arrays.copyOfRange(data, mDataOffset, mData.length + mDataOffset);
        return dd;
    }

    @Override
    public void setParameter(Parameter p) {
        super.setParameter(p);

        // mData takes the Parameter's mSpecial array, and both values are rebound to p before any
        // parse uses them.
        mData = p.mSpecial;
        mNameSpaceValue.setParameter(p);
        mBeaconIdValue.setParameter(p);
    }

    public void parseParameter(byte[] data) {
        super.parseParameter(data);
        // Input shorter than 16 bytes is ignored. Otherwise every value reads at its own index
        // plus the common block's length.
        if (data.length >= mLength) {
            mDataOffset = mParameter.mCommon.mLength;
            for (ParameterValueTypes.ParameterValue value : values) {
                value.mDataOffset = mDataOffset;
            }
            for (ParameterValueTypes.ParameterValue value : values) {
                value.setValueFromArray(data);
            }
            // Both fields are shown as hex once decoded.
            mNameSpaceValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            mBeaconIdValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            mData = Arrays.copyOfRange(data, 0, mLength);
        }
    }
}
