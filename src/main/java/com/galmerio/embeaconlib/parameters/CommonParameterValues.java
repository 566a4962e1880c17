/*
 * Holds the common block that opens a slot's data: 14 bytes holding type, interval, phase, power,
 * an active byte and a six-byte address, each a typed value bound to the slot's Parameter. The
 * public constructor builds the values unbound, then setFromParameters binds them and records the
 * Parameter's raw data. parseParameter decodes the fields from offset 0, and getData encodes them
 * back. The typed getters and setters pass through the value objects. writeSlot sends getData as a
 * write command for the slot's index through the given EMOTAServiceHandler.
 */
package com.galmerio.embeaconlib.parameters;

import android.content.Context;
import android.util.Log;

import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.R;
import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

public class CommonParameterValues extends IParameterValues {
    private static final String TAGX = "CPV";
    private static final String TAG = "CommonParameterValues";
    public ParameterValueTypes.ByteParameterValue mActiveValue;
    public ParameterValueTypes.MacAddressParameterValue mAddressValue;
    public int mIndex;
    public ParameterValueTypes.ShortParameterValue mIntervalValue;
    /**
     * Declared here as a byte and set to 14 by initializeValuesfields.
     */
    public byte mLength;
    public ParameterValueTypes.ShortParameterValue mParameterTypeValue;
    public ParameterValueTypes.ShortParameterValue mPhaseValue;
    public ParameterValueTypes.ByteParameterValue mPowerValue;
    public Parameter mParameter;
    /**
     * Starts as a zeroed 14-byte array and is replaced by the Parameter's mData in
     * setFromParameters.
     */
    byte[] mData;

    private CommonParameterValues() {
        super();

        initializeValuesfields();
    }

    public CommonParameterValues(Parameter parameter) {
        super();
        mParameter = parameter;
        // initializeValuesfields sets mParameter to null and builds the values unbound.
        // setFromParameters must follow to restore mParameter and bind every value.
        initializeValuesfields();
        setFromParameters(parameter);
    }

    public void setFromParameters(Parameter parameter) {
        mParameter = parameter;
        mData = mParameter.mData;
        setParameter(parameter);
        // initialize is empty here, so this path decodes nothing from mData. The values keep their
        // defaults until parseParameter is called.
        initialize(parameter);
    }

    @Override
    public void initializeValuesfields() {
        int idx = 0;
        values.clear();
        mParameter = null;
        // The layout is type at 0–1, interval at 2–3, phase at 4–5, power at 6, active at 7 and
        // address at 8–13. Every common value passes 0x00 as the second argument and -1 as the
        // fourth, where the slot-specific blocks pass an advertisement type and a sub-id.
        mParameterTypeValue = new ParameterValueTypes.ShortParameterValue(mParameter, 0x00, 0x02, -1, 0x02, idx);
        mParameterTypeValue.mName = "CPV-type";
        values.add(mParameterTypeValue);
        idx += 2;
        mIntervalValue = new ParameterValueTypes.ShortParameterValue(mParameter, 0x00, 0x03, -1, 0x02, idx);
        mIntervalValue.mName = "CPV-interval";
        values.add(mIntervalValue);
        idx += 2;
        mPhaseValue = new ParameterValueTypes.ShortParameterValue(mParameter, 0x00, 0x04, -1, 0x02, idx);
        mPhaseValue.mName = "CPV-phase";
        values.add(mPhaseValue);
        idx += 2;
        mPowerValue = new ParameterValueTypes.ByteParameterValue(mParameter, 0x00, 0x05, -1, 0x01, idx);
        mPowerValue.mName = "CPV-power";
        values.add(mPowerValue);
        idx++;
        mActiveValue = new ParameterValueTypes.ByteParameterValue(mParameter, 0x00, 0x06, -1, 0x01, idx);
        mActiveValue.mName = "CPV-active";
        values.add(mActiveValue);
        idx++;
        mAddressValue = new ParameterValueTypes.MacAddressParameterValue(mParameter, 0x00, 0x07, -1, 0x06, ":", idx);
        mAddressValue.mName = "CPV-address";
        values.add(mAddressValue);
        // idx is 8 when the address is placed, so mLength = 8 + 6 = 14.
        mLength = (byte) (idx + 6);
        mData = new byte[mLength];
        setDefaults(Utils.context);
    }

    public void setDefaults(Context c) {
        // These defaults pass no format string, unlike the slot-specific blocks. The address gets
        // no default here; setDeviceAddress supplies one.
        mPowerValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultpowervalue));
        mIntervalValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultinterval));
        // The interval's accepted range comes from two integer resources.
        mIntervalValue.setValidationValues((int) c.getResources().getInteger(R.integer.minimuminterval), (int) c.getResources().getInteger(R.integer.maximuminterval));
        mPhaseValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultphase));
        mActiveValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultactive));
        mParameterTypeValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaulttype));
    }

    public void initialize(Parameter parameter) {

    }

    public void parseParameter(byte[] data) {
        super.parseParameter(data);
        // Data shorter than 14 bytes is ignored, and the fields keep their current values.
        if (data.length >= mLength) {
            // The offset is 0 because the common block starts the slot data. Unlike the specific
            // blocks, this method does not update mData.
            mDataOffset = 0;
            for (ParameterValueTypes.ParameterValue value : values) {
                value.mDataOffset = mDataOffset;
            }
            mParameterTypeValue.setValueFromArray(data);
            mActiveValue.setValueFromArray(data);
            mAddressValue.setValueFromArray(data);
            mIntervalValue.setValueFromArray(data);
            mParameterTypeValue.setValueFromArray(data);
            mPhaseValue.setValueFromArray(data);
            mPowerValue.setValueFromArray(data);
        }
    }

    public byte[] getData() {
        // Each value writes into its own disjoint offsets of a fresh 14-byte array. Bytes that no
        // value covers stay zero.
        byte[] data = new byte[mLength];
        mActiveValue.setValueInArray(data);
        mAddressValue.setValueInArray(data);
        mIntervalValue.setValueInArray(data);
        mParameterTypeValue.setValueInArray(data);
        mPhaseValue.setValueInArray(data);
        mPowerValue.setValueInArray(data);
        return data;
    }

    @Override
    public void setParameter(Parameter p) {
        super.setParameter(p);
        mParameterTypeValue.setParameter(p);
        mIntervalValue.setParameter(p);
        mPhaseValue.setParameter(p);
        mPowerValue.setParameter(p);
        mActiveValue.setParameter(p);
        mAddressValue.setParameter(p);
        // The type and address can be edited only when the slot index is nonzero, so slot 0 has
        // both locked.
        mParameterTypeValue.setEditable(p.getIndex() != 0 ? true : false);
        mAddressValue.setEditable(p.getIndex() != 0 ? true : false);
    }

    public byte getActive() {
        return (byte) mActiveValue.getByteValue();
    }

    public void setActive(byte mActive) {
        this.mActiveValue.setValue(mActive);
    }

    public int getInterval() {
        // Narrowing through shortValue sign-extends when widened back to int: a stored 40000
        // returns -25536.
        return mIntervalValue.getShortValue().shortValue();
    }

    public void setInterval(int mInterval) {
        this.mIntervalValue.setValue(mInterval);
    }

    public int getPhase() {
        return mPhaseValue.getShortValue().shortValue();
    }

    public void setPhase(int mPhase) {
        this.mPhaseValue.setValue(mPhase);
    }

    public byte getPower() {
        // The cast keeps the low eight bits, so values above 127 come back negative.
        return (byte) mPowerValue.getByteValue();
    }

    public void setPower(byte mPower) {
        this.mPowerValue.setValue(mPower);
    }

    public int getType() {
        return mParameterTypeValue.getShortValue().shortValue();
    }

    public void setType(int mType) {
        this.mParameterTypeValue.setValue(mType);
    }

    public String getAddress() {
        // Returns the address as display text, in the form set by the ":" argument given at
        // construction.
        return mAddressValue.getDisplayValue();
    }

    public void setAddress(String mAddress) {
        // Sets the current address from display text. setDeviceAddress below sets the default
        // instead.
        this.mAddressValue.initFromDisplayValue(mAddress);
    }

    public void setDeviceAddress(String mAddress) {

        this.mAddressValue.initDefaultFromDisplayValue(mAddress);
    }


    @Override
    public int writeSlot(EMOTAServiceHandler protocol) throws EMBluetoothLeService.EMBluetoothLeServiceException {
        byte d[] = getData();
        // The command carries the write code, the slot index cast to a byte (index 200 would
        // become -56), two zero bytes and the 14 encoded bytes.
        EMOTAServiceHandler.UTX_Format utx = new EMOTAServiceHandler.UTX_Format((byte) IEMOTAServiceHandler.EMOUKC_WRITE,
                (byte) mParameter.getIndex(), (byte) 0x00, (byte) 0x00, d);
        Log.d(TAG, "writeSlot");
        // Returns whatever writeEMOTA reports, and a Bluetooth service exception propagates to the
        // caller.
        return protocol.writeEMOTA(utx);
    }

}
