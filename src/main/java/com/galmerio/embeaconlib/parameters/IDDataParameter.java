/*
 * Models the ID-data advertisement payload as a 20-byte record: a 16-byte GUID followed by a
 * 2-byte major value and a 2-byte minor value. initializeValuesfields builds the value list and
 * byte layout, then applies defaults from string resources. parseParameter reads each value from
 * the full slot array, starting after the common section. getData writes the values back and cuts
 * out only the specific bytes. The inherited constructor runs initializeValuesfields before
 * setParameter and initialize, so the value list exists before any parsing.
 */
package com.galmerio.embeaconlib.parameters;

import android.content.Context;

import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.R;
import com.galmerio.embeaconlib.embeaconspecific.Utils;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ByteArrayParameterValue;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ByteParameterValue;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ParameterValue;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ShortParameterValue;

import java.util.Arrays;

public class IDDataParameter extends IParameterValues
{

    @SuppressWarnings("unused")
    private static final String TAG="IDDataP";


    // parameter values for id data parameter:
    public ByteArrayParameterValue mGuidValue;
    public ShortParameterValue mmfgIdValue; // not used currently
    public ShortParameterValue mBeaconCodeValue; //not used currently
    public ByteParameterValue mPowerValue; // not used currently
    public ShortParameterValue mMajorIdValue;
    public ShortParameterValue mMinorIdValue;

    IDDataParameter() {
        super();
    }
    IDDataParameter(Parameter parameter){
       super(parameter);
    }

    @Override
    public void initialize(Parameter parameter)
    {
        setParameter(parameter);
        parseParameter(parameter.mData);
    }

    @Override
    public void initializeValuesfields(){
        // idx is the running byte position of each value within the specific section, so mLength
        // ends as 16 + 2 + 2 = 20.
        int idx=0;
        int advtype= IEMOTAServiceHandler.AdvertisementTypes_Enum.IDDATA_TYPE_IDX.getValue();
        values.clear();
        mGuidValue= new ByteArrayParameterValue(mParameter, advtype, 16, 3, 16, "", idx);mGuidValue.mName="IDDataP-guid";
        mGuidValue.setType(ParameterValue.ByteArrayParameterGUID);
        values.add(mGuidValue);
        idx+=16;
        mMajorIdValue = new ShortParameterValue(mParameter, advtype, 16, 1, 2, idx);mMajorIdValue.mName="IDDataP-majorId";
        values.add(mMajorIdValue);
        idx+=2;
        mMinorIdValue = new ShortParameterValue(mParameter, advtype, 16, 2, 2, idx);mMinorIdValue.mName="IDDataP-minorId";
        values.add(mMinorIdValue);
        idx+=2;
        mLength =idx;
        mData=new byte[mLength];
        setDefaults(Utils.context);
    }
    /**
     * defaults come from the R.string resources
     */
    public void setDefaults(Context c){
        mGuidValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultiddataguid));
        mMajorIdValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultiddatamajorid));
        mMinorIdValue.initDefaultFromDisplayValue(c.getResources().getString(R.string.defaultiddataminorid));
    }

@Override
    public void parseParameter(byte[] data)
    {
        super.parseParameter(data);
        // super has already copied the whole array into mData; arrays shorter than 20 bytes stop
        // here, leaving every value unread.
        if(data.length<mLength) return;
        // initialize passes the parameter's full slot array, common fields first, so every value
        // gets the common section's length as its base offset.
        mDataOffset=mParameter.mCommon.mLength;
        for(ParameterValue value:values)value.mDataOffset=mDataOffset;
        for(ParameterValue value:values){
            value.setValueFromArray(data);
        }
        // After each parse, major and minor are marked numeric and the GUID is marked as a GUID.
        mMinorIdValue.setType(ParameterValue.ByteArrayParameterNumeric);
        mMajorIdValue.setType(ParameterValue.ByteArrayParameterNumeric);
        mGuidValue.setType(ParameterValue.ByteArrayParameterGUID);
        mData= Arrays.copyOfRange(data,0, mLength);
    }
    @Override
    public byte[] getData(){
        // The buffer has room for the base offset plus the specific bytes, so values written at
        // their offsets fit; the copy below drops the leading offset bytes.
        byte [] data=new byte[mData.length + mDataOffset];
        for(ParameterValue value:values){
            value.setValueInArray(data);
        }
        byte []dd = Arrays.copyOfRange(data,mDataOffset,mData.length +mDataOffset);
        return dd;
    }
    @Override
    public void setParameter(Parameter p)
    {
        super.setParameter(p);
        // mData starts as the slot bytes after the common section, until a parse replaces it.
        mData=p.mSpecial;
        for(ParameterValue value:values) {
            value.setParameter(p);
        }
    }




}
