package com.galmerio.embeaconlib.parameters;

import android.util.Log;

import com.galmerio.embeaconlib.EMOTAParameters;
import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.util.Arrays;
import java.util.HashMap;

/**

 this class defines a parameter properties. includes a list of values that cover the ble_parameters ww kept with its type
 and values. this is constructed from a UTX_format byte array.

 This class includes common paramter parsing and
 object creation for custom parameter types.
 */

public class Parameter
{
    private static final String TAG = "Parameter";
    public int mParameterIndex;
    public int mIntValue;
    public String mStringValue;
    public byte[] mByteArrayalue;
    public int mLength;
    public byte[] mData;
    public CommonParameterValues mCommon;
    public byte[] mSpecial; //the special data for this parameter. it gets parsed into a mySpecificValues type
    public IParameterValues mSpecificParameter; // the specific types are children of this class
    public String mDeviceAddress;
    public byte []mVersion;
    public String ApplicationVersion;
    public String FotaVersion;

    /**
     * static hash table of parameter objects to be used for a factory get method when no bluetooth device is needed
     * set and get values when the values are commands for a bluetooth device
     */
    public static HashMap<Integer, Parameter> mFactoryData=new HashMap<>(); // used as a factory device




    int getIntValue() {
        return mIntValue;
    }
    /**
     * Only the low 8 bits are kept, so 300 becomes 44.
     */
    byte getByteValue() {return (byte)mIntValue;}

    String getStringValue() {
        return mStringValue;
    }

    byte[] getByteArrayalue() {
        return mByteArrayalue;
    }


    /**
     * builds a parameter from a UTX_Format read from the device
     */
    public Parameter(EMOTAParameters p, EMOTAServiceHandler.UTX_Format utx, String devAddress) {
        mEMOTAParameters=p;
        mDeviceAddress=devAddress;
        mParameterIndex=utx.mParameterIndex;
        mData=utx.mData;
        if(Utils.isZero(mData))    Log.d(TAG,"new parameter");
        // mCommon must exist before initialize, which parses the common header into it.
        mCommon=new CommonParameterValues(this);
        initialize(utx);
    }
    public Parameter(EMOTAParameters p){
        mEMOTAParameters=p;
        mCommon=new CommonParameterValues(this);
    }

    public byte getActive() {
        return mCommon.getActive();
    }
    public void setActive(byte active) {mCommon.setActive(active);}
    public String getAddress() {
        return mCommon.getAddress();
    }
    public void setAddress(String address) {
        mCommon.setAddress(address);
    }
    public void setVersion(byte []ver){mVersion=ver;}
    public void setIsFactory(int isFactoryIndex){mIsFactory=isFactoryIndex;}

    public int mIsFactory;
    public EMOTAParameters mEMOTAParameters;

    public Parameter(EMOTAParameters params, EMOTAServiceHandler.UTX_Format utx) {
        mCommon=new CommonParameterValues(this);
    }
    public CommonParameterValues getCommon() {
        return mCommon;
    }
    public void setCommon(CommonParameterValues common) {
        mCommon = common;
    }
    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
        mCommon.setDeviceAddress(deviceAddress);
    }

    public int getIndex() {
        return mParameterIndex;
    }

    public void setIndex(int index) {
        mParameterIndex = index;
    }

    public int getInterval() {
        return mCommon.getInterval();
    }

    public void setInterval(int interval) {
        mCommon.setInterval(interval);
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        mLength = length;
    }

    public int getPhase() {
        return mCommon.getPhase();
    }

    public void setPhase(int phase) {
        mCommon.setPhase(phase);
    }

    public byte getPower() {
        return mCommon.getPower();
    }

    public void setPower(byte power) {
        mCommon.setPower(power);
    }
    //null allowed
    public byte[] getSpecial() {
        return mSpecial;
    }
    public void setSpecial(byte[] special) {
        mSpecial = special;
    }

    public int getType() {
        return mCommon.getType();
    }

    public void setType(int t) {
        mCommon.setType(t);
    }

    /**
     * initialize a new parameter
     *
     * @param utx
     */
    public void initialize(EMOTAServiceHandler.UTX_Format utx) {
        mParameterIndex = utx.mParameterIndex;
        mLength = utx.mLength;
        mData = utx.mData;
        if(Utils.isZero(mData)) Log.d(TAG,String.format("initialize(%d)%d %d",mParameterIndex,mLength,mData[1]));
        // The common header must be parsed first. Its length marks where the special bytes start,
        // and its type picks the specific class. With 30 bytes of data and a 10-byte header,
        // mSpecial is the last 20 bytes.
        mCommon.parseParameter(mData);
        // copyOfRange throws if the header length exceeds the data length.
        mSpecial = Arrays.copyOfRange(utx.mData, mCommon.mLength, utx.mData.length);
        parseSpecificParameter(mSpecial);
    }

    /**
     * parse beacon-specific data from this parameter
     * the parameter structure needs to find its parameter data in the special section. uses a factory
     * method to find a valid object of the correct type. note also that this will leave the specific
     * type as null in case it does not know the type
     */
    public void parseSpecificParameter(byte[] sp) {
        // mSpecificParameter stays null for unknown types.
        mSpecificParameter = IParameterValues.SpecificParameterFactory(this);
        if(mSpecificParameter!=null)mSpecificParameter.initialize(this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(40);

        sb.append(String.format(" %d;", getIndex()));
        sb.append(mCommon.toString());
        if (mSpecificParameter != null) sb.append(mSpecificParameter.toString());
        return sb.toString();
    }
    /**
     * The frame is as long as mData. The common bytes go first, padded or cut to that length, and
     * the special bytes follow them. mSpecificParameter must be non-null and both parts together
     * must fit in mData, or the copy throws.
     */
    public EMOTAServiceHandler.UTX_Format getUTX_Format() {
        byte []common=mCommon.getData();
        byte []special=mSpecificParameter.getData();
        byte []data= Arrays.copyOf(common,mData.length);
        System.arraycopy(special,0,data,common.length,special.length);
        EMOTAServiceHandler.UTX_Format f = new EMOTAServiceHandler.UTX_Format(
               (byte)2, (byte)this.mParameterIndex,(byte)0,(byte)0,data
        );
        return f;
    }

    public EMOTAServiceHandler.UTX_Format getCommonUTX_Format() {
        byte []common=mCommon.getData();
        EMOTAServiceHandler.UTX_Format f = new EMOTAServiceHandler.UTX_Format(
                (byte)2, (byte)this.mParameterIndex,(byte)0,(byte)0,common
        );
        return f;
    }
    public EMOTAServiceHandler.UTX_Format getSpecificUTX_Format() {
        byte []special=mSpecificParameter.getData();
        EMOTAServiceHandler.UTX_Format f = new EMOTAServiceHandler.UTX_Format(
                (byte)2, (byte)this.mParameterIndex,(byte)16,(byte)0,special
        );
        return f;
    }
    /**
     * call this one to download the parameter to the device. writes the common values and then
     * the specific values, if any.
     * @param protocol
     * @return always 1
     * @throws EMBluetoothLeService.EMBluetoothLeServiceException
     *
     */
    public int writeSlot(EMOTAServiceHandler protocol) throws EMBluetoothLeService.EMBluetoothLeServiceException
    {
        // Common values go out before the specific ones.
        mCommon.writeSlot(protocol);
        if(mSpecificParameter!=null)
        mSpecificParameter.writeSlot(protocol);
        // The result does not reflect the number of bytes written.
        return 1;
    }

    public void setDefaultSpecificValues(String newValue){

    }

    /**
     * gets a parameter from a hash table of objects that represent this device but are not
     * connected to it. They are used to initialize the parameters when a device is not present
     * or for a default values in the parameter screen.
     */
    public static Parameter getFactoryData(Integer parameterType) {
        // Returns null when no parameter was added for that type.
        return mFactoryData.get(parameterType);
    }

    /**
     * adds a parameter state to its type in the factory data slot.
     * @param state
     * @return the parameter previously stored for this type, or null
     */

    public static Parameter addFactoryData(Parameter state){
        // Adding a second parameter of the same type replaces the first.
        return mFactoryData.put(state.getType(),state);
    }

    /**
     * Used for an EMBEACON slot flagged by Utils.isZero. The implicit super() runs the empty
     * initializeValuesfields, so values stays empty and mParameter stays null. As a result,
     * writeSlot sends nothing and getData returns no bytes.
     */
    public static class NullParameter extends IParameterValues {
        public NullParameter( Parameter p){}
        @Override
        public void initialize(Parameter parameter) { }

        @Override
        public void initializeValuesfields() {
        }

        @Override
        public byte[] getData() {
            return new byte[0];
        }

    }

}
