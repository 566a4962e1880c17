/*
 * Maps the ALTBeacon bytes of a slot, which follow the common block, to an ordered list of typed
 * values. Each value is bound to the slot's Parameter and sits at a fixed byte offset.
 * initializeValuesfields builds the layout and loads defaults from string resources. initialize
 * binds a Parameter through setParameter and then decodes its raw bytes through parseParameter.
 * getData goes the other way: each value writes itself into a buffer, and only the span after the
 * common block is returned.
 */
package com.galmerio.embeaconlib.parameters;

import android.content.Context;

import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.R;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.util.Arrays;

public class ALTBeaconParameter extends IParameterValues {

    private static final String TAG = "ALTBeaconP";
    public ParameterValueTypes.ShortParameterValue mBeaconCodeValue;
    public ParameterValueTypes.ShortParameterValue mCompanyCodeValue;
    public ParameterValueTypes.ByteArrayParameterValue mGuidValue;
    public ParameterValueTypes.ShortParameterValue mMajorIdValue;
    public ParameterValueTypes.ShortParameterValue mMinorIdValue;
    public ParameterValueTypes.ByteParameterValue mPowerValue;

    ALTBeaconParameter() {
        super();
    }

    ALTBeaconParameter(Parameter p) {
        super(p);
    }

    public void initialize(Parameter parameter) {
        setParameter(parameter);
        parseParameter(parameter.mData);
    }

    @Override
    public void initializeValuesfields() {
        // Offset 0 is skipped because idx is bumped before the first field. The layout is code at
        // 1–2, company at 3–4, GUID at 5–20, major at 21–22 and minor at 23–24, so mLength ends at
        // 25.
        int idx = 0;
        int advtype = IEMOTAServiceHandler.AdvertisementTypes_Enum.ALTBEACON_TYPE_IDX.getValue();
        values.clear();
        idx++;
        // The fifth constructor argument always equals the width that idx then advances by: 2 for
        // shorts and 16 (0x10) for the GUID.
        mBeaconCodeValue = new ParameterValueTypes.ShortParameterValue(mParameter, advtype, 0x10, 0x02, 0x02, idx);
        mBeaconCodeValue.mName = "ALTBeaconP-code";
        values.add(mBeaconCodeValue);
        idx+=2;
        mCompanyCodeValue = new ParameterValueTypes.ShortParameterValue(mParameter, advtype, 0x10, 0x01, 0x02, idx);
        mCompanyCodeValue.mName = "ALTBeaconP-company";
        values.add(mCompanyCodeValue);
        idx+=2;
        mGuidValue = new ParameterValueTypes.ByteArrayParameterValue(mParameter, advtype, 0x10, 0x03, 0x10, "", idx);
        mGuidValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterGUID);
        mGuidValue.mName = "ALTBeaconP-guid";
        values.add(mGuidValue);
        idx+=16;
        mMajorIdValue = new ParameterValueTypes.ShortParameterValue(mParameter, advtype, 0x10, 0x04, 0x02, idx);
        mMajorIdValue.mName = "ALTBeaconP-minorID";
        // Major and minor are the only values here with mLe cleared.
        mMajorIdValue.mLe= false;
        values.add(mMajorIdValue);
        idx+=2;
        mMinorIdValue = new ParameterValueTypes.ShortParameterValue(mParameter, advtype, 0x10, 0x05, 0x02, idx);
        mMinorIdValue.mName = "ALTBeaconP-minorID";
        mMinorIdValue.mLe= false;
        values.add(mMinorIdValue);
        idx+=2;
        mLength = idx;
        mData = new byte[mLength];
        // Defaults are read through the static Utils.context, which must be set before this runs
        // or getResources throws a NullPointerException.
        setDefaults(Utils.context);
    }

    public void setDefaults(Context c){
        mBeaconCodeValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultaltbeaconbeaconcode), "0x");
        mCompanyCodeValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultaltbeaconcompanycode), "0x");
        mGuidValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultaltbeaconguid), "0x");
        mMajorIdValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultaltbeaconmajorid), "");
        mMinorIdValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultaltbeaconminorid), "");
    }

    public void parseParameter(byte[] data) {
        super.parseParameter(data);
        // Input shorter than 25 bytes is ignored, and every value keeps what it held before. The
        // check does not add the common-block offset.
        if (data.length >= mLength) {
            // Every value gets the length of mParameter.mCommon as its offset before any value
            // reads. The common block therefore comes first in data and these fields follow it.
            mDataOffset = mParameter.mCommon.mLength;
            for (ParameterValueTypes.ParameterValue value : values) {
                value.mDataOffset = mDataOffset;
            }
            for (ParameterValueTypes.ParameterValue value : values) {
                value.setValueFromArray(data);
            }
            // Display types are applied again after the read, so each field shows as hex or GUID
            // whatever the read left.
            mBeaconCodeValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            mCompanyCodeValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            mGuidValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterGUID);
            mMajorIdValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            mMinorIdValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            // mData keeps the first mLength bytes of the input, counted from index 0. getData uses
            // only its length.
            mData = Arrays.copyOfRange(data, 0, mLength);
        }
    }

    public byte[] getData() {
        // With a 14-byte common block the buffer is 25 + 14 = 39 bytes. The values write into it,
        // and the copy below returns mData.length bytes starting at 14.
        byte[] data = new byte[mLength + mDataOffset];

        for (ParameterValueTypes.ParameterValue value : values) {
            value.setValueInArray(data);
        }

        byte[] dd = Arrays.copyOfRange(data, mDataOffset, mData.length + mDataOffset);
        return dd;
    }

    @Override
    public void setParameter(Parameter p) {
        super.setParameter(p);
        // mData becomes the Parameter's mSpecial array. getData sizes its result by mData.length,
        // so until parseParameter replaces mData the result length follows mSpecial.
        mData = p.mSpecial;

        // Every value is rebound to the new Parameter so that later reads and writes use it.
        for (ParameterValueTypes.ParameterValue value : values) {
            value.setParameter(p);
        }
    }
}
