/*
 * Lays out the EMBeacon bytes after the common block. These are two one-byte sensor fields, a
 * two-byte model id held as text, a two-byte manufacturer id and a 14-byte name held as text, 20
 * bytes in all. The name value forces an "EMB" prefix on text input. initialize binds the
 * Parameter before parsing its data. getData has each value write itself and returns the bytes
 * after the common offset.
 */
package com.galmerio.embeaconlib.parameters;

import android.content.Context;

import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.R;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.util.Arrays;

public class EMBeaconParameter extends IParameterValues {

    private static final String TAG = "EMBeaconP";
    public ParameterValueTypes.ShortParameterValue mManufacturerIdValue;
    public ParameterValueTypes.ByteArrayParameterValue mModelIdValue;
    public ParameterValueTypes.ByteArrayParameterValue mNameValue;
    public ParameterValueTypes.ByteParameterValue mSensor1Value;
    public ParameterValueTypes.ByteParameterValue mSensor2Value;

    private EMBeaconParameter() {
        super();
    }

    EMBeaconParameter(Parameter p) {
        super(p);
    }

    public void initialize(Parameter parameter) {
        setParameter(parameter);
        parseParameter(parameter.mData);
    }

    @Override
    public void initializeValuesfields() {
        int idx = 0;
        int advtype = IEMOTAServiceHandler.AdvertisementTypes_Enum.EMBEACON_IDX.getValue();
        values.clear();
        // Byte offsets follow the order in which fields are built, not the fourth argument. That
        // gives sensor1 at 0, sensor2 at 1, model id at 2–3, manufacturer id at 4–5 and name at
        // 6–19.
        mSensor1Value = new ParameterValueTypes.ByteParameterValue(mParameter, advtype, 0x10, 0x03, 0x01, idx);
        mSensor1Value.mName = "EMBeaconP-sensor1";
        values.add(mSensor1Value);

        idx++;
        mSensor2Value = new ParameterValueTypes.ByteParameterValue(mParameter, advtype, 0x10, 0x04, 0x01, idx);
        mSensor2Value.mName = "EMBeaconP-sensor2";
        values.add(mSensor2Value);

        idx++;
        mModelIdValue = new ParameterValueTypes.ByteArrayParameterValue(mParameter, advtype, 0x10, 0x05, 0x02, "", idx);
        mModelIdValue.mName = "EMBeaconP-modelid";
        mModelIdValue.setIsString(true);
        values.add(mModelIdValue);

        idx += 2;
        mManufacturerIdValue = new ParameterValueTypes.ShortParameterValue(mParameter, advtype, 0x10, 0x02, 0x02, idx);
        mManufacturerIdValue.mName = "EMBeaconP-manufid";
        values.add(mManufacturerIdValue);

        idx += 2;
        // The name is an anonymous subclass that changes how display text is accepted and stored.
        mNameValue = new ParameterValueTypes.ByteArrayParameterValue(mParameter, advtype, 0x10, 0x01, 0x0E, "", idx) {
            @Override
            public boolean validateByteFromDisplayValue(byte[] data, String input, String format) {
                // Every display input passes validation for the name.
                return true;
            }

            @Override
            public void initFromDisplayValue(String input, String format) {
                String inputv = input;
                // Text already starting with "EMB" is passed on unchanged, whatever its length.
                if (input.startsWith("EMB")) {
                    super.initFromDisplayValue(input, format);
                } else {

                    // Other text is cut to 11 characters so that the prefix brings it to the
                    // 14-byte width. For example, "KitchenSensor01" becomes "EMBKitchenSens".
                    if (input.length() > 11) {
                        inputv = input.substring(0, 11);
                    }
                    String newinput = "EMB" + inputv;
                    super.initFromDisplayValue(newinput, format);
                }
            }
        };
        mNameValue.mName = "EMBeaconP-name";
        mNameValue.setIsString(true);
        values.add(mNameValue);

        idx += 14;
        // 6 + 14 gives mLength 20.
        mLength = idx;
        mData = new byte[mLength];
        setDefaults(Utils.context);
    }

    public void setDefaults(Context c) {
        mSensor1Value.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultembeaconsensor1), "0x");
        mSensor2Value.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultembeaconsensor2), "0x");
        // The model id and name pass a null format, where the numeric fields pass "0x".
        mModelIdValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultembeaconmodelid), null);
        mManufacturerIdValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultembeaconmanufacturerid), "0x");

        mNameValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultembeaconname), null);
    }

    public void parseParameter(byte[] data) {
        super.parseParameter(data);
        // Input shorter than 20 bytes is ignored. Otherwise every value reads at its own index
        // plus the length of the common block.
        if (data.length >= mLength) {
            mDataOffset = mParameter.mCommon.mLength;
            for (ParameterValueTypes.ParameterValue value : values) {
                value.mDataOffset = mDataOffset;
            }
            for (ParameterValueTypes.ParameterValue value : values) {
                value.setValueFromArray(data);
            }
            mSensor1Value.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            mSensor2Value.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            // Text mode is reapplied to both string fields after the read, and the numeric fields
            // are set to hex.
            mModelIdValue.setIsString(true);
            mManufacturerIdValue.setType(ParameterValueTypes.ParameterValue.ByteArrayParameterHEX);
            mNameValue.setIsString(true);
            mData = Arrays.copyOfRange(data, 0, mLength);
        }
    }

    public byte[] getData() {
        // The result is sized by mData.length. Once a parse succeeds that is 20, so the bytes from
        // mDataOffset to mDataOffset + 20 are returned.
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
        // mData takes the Parameter's mSpecial array, and every value, including the name
        // subclass, is rebound to p.
        mData = p.mSpecial;
        for (ParameterValueTypes.ParameterValue value : values) {
            value.setParameter(p);
        }
    }
}
