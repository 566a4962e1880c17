package com.galmerio.embeaconlib.parameters;

import android.util.Log;

import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.embeaconspecific.Utils;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ParameterValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * Interface for different types of beacon parameter data. This class requires access to the beacon device
 * parameter structure and  functions to get and set the data. The beacon device structure is defined
 * in a separate class. This class defines the methods to Parse data in general fields and serve as a point
 * for building us data  parsers for different advertisement
 * they're also used to set up the screen views of parameters and apply their data to the appropriate slot
 * for transmission.

    */

public abstract class IParameterValues
{
    private static final String TAG="IParameterValues";
    public Parameter mParameter; //my parameter structure (parent)
    public byte[] mData;
    public int mLength;
    protected int mDataOffset;
    // my parameterValues are collected in this ArrayList<IParameterValue> Each parameterValue
    public ArrayList<ParameterValue> values = new ArrayList<ParameterValue>();

    /*
    access to my parameterValues list. note clients should not add please use
    existing values list
     */
    public ArrayList<ParameterValue> getValues(){return values;}
    /*
    each parameter can hold some kind of data. by setting a non-zero value
    the parameter data will be taken from a different offset.
    * @param offset The number of bytes from start of data structure
    */

    public void setDataOffset(int offset){mDataOffset=offset;}

    /**
     *
     * load me into a slot.
     * pushes my ParameterValues into the beacon. The parameter type is embedded in each value so I just need
     * to send them to be written. values take care of their own data.
     * all parameter values must implement getUTX_Format to load the writeSlot method
     *
     * @param protocol each parameter has a protocol used to send the data. this protocol knows how to send
     *                 data strings to the beacon. -- parameter data is encoded earlier
     * @return the number of bytes written.
     */
    public int writeSlot(EMOTAServiceHandler protocol) throws EMBluetoothLeService.EMBluetoothLeServiceException
    {
        // Each value is sent as its own UTX frame, in list order. The result adds up what
        // writeEMOTA reports for each value.
        int n=0;
        Log.d(TAG,"writeSlot n="+values.size());
        for(ParameterValue pv:values){
            Log.d(TAG,"writeSlot " +pv.getParameterIndex()+"pidx ");
            int x= protocol.writeEMOTA(pv.getUTX_Format());
            n+=x;
        }
        return n;
    }




    /**
     * called by reader to set parameter references
     * @param parameter
     */
    public void setParameter(Parameter parameter){mParameter=parameter;}


    /**
     *
     * default parameter parser. Copies parameter data to its mData field.
     * @param data the data from the parameter slot
     */
    public void parseParameter(byte[] data)
    {
        // Subclasses call this first and may then trim mData.
        mData =  Arrays.copyOfRange(data, 0, data.length);
    }
    public void setDefaultValues(){
        // set defaults in each parameter value
        for(ParameterValue pv:values){
            pv.setDefaultValue();
        }
    }

    /**
     * creates the parameter values for the given parameter
     * @param parameter
     */
    public IParameterValues(Parameter parameter){
        // The order matters: the values must exist before setParameter can hand them the
        // parameter, and initialize parses into them. initializeValuesfields runs before any
        // subclass field initializers and while mParameter is still null.
        initializeValuesfields();
        setParameter(parameter);
        initialize(parameter);
    }
    /**
     * mParameter stays null until setParameter is called.
     */
    public IParameterValues(){
        initializeValuesfields();
    }
    /**
     * parameter value factory parses all the common slot values for all types of parameters
     *
     * @param p
     */
    public static IParameterValues CommonParameterFactory(Parameter p)
    {
        return new CommonParameterValues(p);
    }

    /**
     * creates a parameter of the appropriate type for the given slot data
     * @param p the parameter structure builds the values if it has a known type
     */
    public static IParameterValues SpecificParameterFactory(Parameter p)
    {

        int type=p.getType();
        return SpecificParameterFactory(p,type);
    }
    public static IParameterValues SpecificParameterFactory(Parameter p,int type)
    {

        IParameterValues parameterValues=null;
        // An EMBEACON slot whose data Utils.isZero flags gets a NullParameter, which has no values
        // and writes nothing.
        if(type== IEMOTAServiceHandler.AdvertisementTypes_Enum.EMBEACON_IDX.getValue())
        {
            if(Utils.isZero(p.mData)){
                parameterValues=new Parameter.NullParameter(p);
            } else {
                parameterValues= new EMBeaconParameter(p);
            }
        } else if(type== IEMOTAServiceHandler.AdvertisementTypes_Enum.IDDATA_TYPE_IDX.getValue()) {
            parameterValues= new IDDataParameter(p);
        } else if(type==IEMOTAServiceHandler.AdvertisementTypes_Enum.ALTBEACON_TYPE_IDX.getValue()) {
            parameterValues = new ALTBeaconParameter(p);
        } else if(type==IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_UID_TYPE_IDX.getValue()) {
            parameterValues = new EDUIDParameter(p);
        } else if(type==IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_URL_TYPE_IDX.getValue()) {
            parameterValues = new EDURLParameter(p);
        } else if(type==IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_TLM_TYPE_IDX.getValue()) {
            parameterValues = new EDTLMParameter(p);
        } else if(type==IEMOTAServiceHandler.AdvertisementTypes_Enum.EMOTA_TYPE_IDX.getValue()) {
            parameterValues = new EMOTAParameter(p);
        }
        // This is null for any type not listed, so callers must check before use.
        return parameterValues;
    }


    /**
     * generic parsing for parameter values for each device type.
     */
    public abstract void initialize(Parameter parameter);

    /**
     * prepare the list of parameters for this parameter type
     */
    public abstract void initializeValuesfields();

    public String toString(){
        // 31 is only the starting capacity.
        StringBuilder s=new StringBuilder(31);
        for(ParameterValue value:values){
            s.append(value.toString());
            s.append(";");
        }
        return s.toString();
    }

    /**
     * gets a byte array which represents this parameter's data
     * @return
     */
    public abstract byte[] getData();


}
