/*
 * Holds the single field of this slot kind: a 14-byte name, held as text, read from the bytes
 * after the common block. initialize binds the Parameter and then parses its data. getData has the
 * name write itself and returns this block's bytes. The name is locked from editing on slot index
 * 0.
 */
package com.galmerio.embeaconlib.parameters;

import android.content.Context;

import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.R;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.util.Arrays;

public class EMOTAParameter extends IParameterValues {

    private static final String TAG = "EMOTAP";
    public ParameterValueTypes.ByteArrayParameterValue mNameValue;

    public EMOTAParameter(Parameter p) {
        super(p);
    }

    public EMOTAParameter() {
        super();
    }

    public void initialize(Parameter parameter) {
        setParameter(parameter);
        parseParameter(parameter.mData);
    }

    @Override
    public void initializeValuesfields() {
        int idx = 0;
        int advtype = IEMOTAServiceHandler.AdvertisementTypes_Enum.EMOTA_TYPE_IDX.getValue();
        values.clear();
        // The width 0x0E (14) matches the idx advance below, so mLength is 14.
        mNameValue = new ParameterValueTypes.ByteArrayParameterValue(mParameter, advtype, 0x10, 0x01, 0x0E, "", idx);
        mNameValue.mName = "EMOTAP-name";
        mNameValue.setIsString(true);
        values.add(mNameValue);
        
        idx += 14;
        mLength = idx;
        mData = new byte[mLength];
        // Defaults are read through the static Utils.context, which must be set first.
        setDefaults(Utils.context);
    }

    public void setDefaults(Context c) {
        mNameValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultemotabeaconname), null);
    }

    public void parseParameter(byte[] data) {
        super.parseParameter(data);
        // Input shorter than 14 bytes is ignored. Otherwise the name reads at its index plus the
        // common block's length.
        if (data.length >= mLength) {
            mDataOffset = mParameter.mCommon.mLength;
            for (ParameterValueTypes.ParameterValue value : values) {
                value.mDataOffset = mDataOffset;
            }
            for (ParameterValueTypes.ParameterValue value : values) {
                value.setValueFromArray(data);
            }
            mNameValue.setIsString(true);
            // mData keeps the first 14 bytes of the input, so getData later returns 14 bytes.
            mData = Arrays.copyOfRange(data, 0, mLength);
        }
    }

    public byte[] getData() {
        // Only the bytes after the common block are returned, sized by mData: mLength bytes once
        // a slot is parsed.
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

        // mData takes the Parameter's mSpecial array until a parse replaces it.
        mData = p.mSpecial;
        mNameValue.setParameter(p);
        // Editing is switched off for slot 0 only. Nothing here turns it back on for other
        // indices.
        if (p.getIndex() == 0) {
            mNameValue.setEditable(false);
        }
    }
}
