/*
 * Models one EMOTA beacon sighting (name, RSSI, address and time) and moves it between
 * advertisements, database rows and a CSV log. isMyAdvertisement filters advertisements by a
 * local-name prefix, and create builds a record from an advertisement of type EMOTA_TYPE_ID.
 * getContentValues turns the record into a row for the table described by Columns and ColumnTypes.
 * createFromCursor and setFromCursor read a row back, generate builds a record from plain values,
 * and log appends a CSV line when database logging is on.
 */
package com.galmerio.embeaconlib.database.specific;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.galmerio.embeaconlib.IEMBluetoothAdvertisement;
import com.galmerio.embeaconlib.database.CSVLogger;
import com.galmerio.embeaconlib.database.EMContentProvider;
import com.galmerio.embeaconlib.database.EMDatabase;
import com.galmerio.embeaconlib.embeaconspecific.Sensors;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class EMOTAData {
    /**
     * isMyAdvertisement accepts names starting with either prefix. "EMEntOTA" does not start with
     * "EMOTA", so both checks are needed.
     */
    public static String BeaconNameStart2 = "EMEntOTA";
	public static String BeaconNameStart= "EMOTA";
	private static final String TAG = "EMOTAData";
	public static final String Tablename = "EMOTABeacon";
    public static final String ADVERTISEMENTID="ADVERTISEMENTID";
    public static final String NAME="NAME";
    public static final String RSSI="RSSI";
    public static final String ADDRESS="ADDRESS";
    public static final String TIME="TIME";
    public static final String[] Columns={"_id" , ADVERTISEMENTID , NAME, RSSI, ADDRESS, TIME};
    public static final String[] ColumnTypes={"INTEGER PRIMARY KEY" , "INTEGER", "TEXT", "INTEGER", "TEXT", "INTEGER"};
    
    public String mName;
    public Integer mRssi;
    public String mAddress;
    public Long mTime;
    
    /**
     * Only create sets this, so records built by generate or read from a cursor leave it null.
     */
    public IEMBluetoothAdvertisement mAdvertisement;
    
	    
    
    public static Uri TABLE_CONTENT_URI()
    {
    	return EMContentProvider.Constants.EMOTA_CONTENT_URI;
    }
    
    public static String getTableName() {
        return Tablename;
    }

    public static String[] getTableColumns() {
        return Columns;
    }

    public static String[] getTableColumnTypes() {
        return ColumnTypes;
    }
    

    
    /**
     * Returns null unless the advertisement's type is EMOTA_TYPE_ID. Otherwise the record takes its
     * name, RSSI, time and address from adv. adv must not be null.
     */
    public static EMOTAData create(IEMBluetoothAdvertisement adv)
    {
		
    	EMOTAData retv = null;
    	
    	if (adv.getType()== IEMBluetoothAdvertisement.EMOTA_TYPE_ID)
    	{
	    	byte[] d = adv.getAdvertisementData(IEMBluetoothAdvertisement.MANUFACTURER_SPECIFIC_TYPE);
	    	
	    	
	    		retv = new EMOTAData(d);
	    		retv.mName=adv.getName();
	    		retv.mRssi = adv.getRSSI();
	    		retv.mTime = adv.getTime();
	    		retv.mAddress = adv.getAddress();
	    		retv.mAdvertisement = adv;
	    	
    	}
    	
    	
    	return retv;
    }
    
    
    public EMOTAData(byte[] data)
    {
    }
    
    public EMOTAData()
    {
    	
    }
    
    /**
     * Reads the cursor's current row. A column missing from the projection gives index -1, and its
     * field keeps its earlier value.
     */
    public void setFromCursor(Cursor c)
    {
    	c.getColumnIndex("_id");
    	c.getColumnIndex(ADVERTISEMENTID);
    	int idx_Name = c.getColumnIndex(NAME);
    	int idx_Rssi = c.getColumnIndex(RSSI);
    	int idx_Address = c.getColumnIndex(ADDRESS);
    	int idx_Time = c.getColumnIndex(TIME);
    	
    	if (idx_Name>=0)
    	{
    		mName=c.getString(idx_Name);
    	}
    	
    	if (idx_Rssi>=0)
    	{
    		mRssi = c.getInt(idx_Rssi);
    	}

    	
    	if (idx_Address>=0)
    	{
    		mAddress = c.getString(idx_Address);
    	}
    	
    	if (idx_Time>=0)
    	{
    		mTime = c.getLong(idx_Time);
    	}


    }
    
    
    public static boolean isMyAdvertisement(IEMBluetoothAdvertisement advert)
    {
    	boolean retv=false;
		byte[] nameb =advert.getAdvertisementData(IEMBluetoothAdvertisement.COMPLETE_LOCAL_NAME_TYPE);
		if (nameb!=null)
		{
			// Decodes the name with the platform default charset. trim then strips leading and
			// trailing characters up to space, including NUL padding, before the prefix test.
			String name = new String(nameb);
			name = name.trim();
			if (name!=null)
			{
				
				// For example, "EMOTA_01" matches the first prefix and "EMEntOTA7" matches the
				// second, while "EMEnt" matches neither and gives false.
				if (name.startsWith(BeaconNameStart)||name.startsWith(BeaconNameStart2))
				{
					retv=true;
				}
			}
		}
		
		return retv;
    }
    
    /**
     * Writes four columns and leaves out _id and ADVERTISEMENTID. Null fields are stored as null
     * values.
     */
    public ContentValues getContentValues()
    {
    	ContentValues v = new ContentValues();
    	
    	v.put(NAME, mName);
    	v.put(RSSI, mRssi);
    	v.put(TIME, mTime);
    	v.put(ADDRESS, mAddress);
    	
    	return v;
    }
    
    public static EMOTAData generate(String address, Integer Rssi, Long Time, String Name)
    {
    	EMOTAData result =new EMOTAData();
    	result.mName=Name;
    	result.mRssi=Rssi;
    	result.mAddress=address;
    	result.mTime=Time;
    	return result;
    }
    
    
    /**
     * Returns null for an empty cursor. Otherwise it moves to the first row, whatever the current
     * position, and fills a new record from it.
     */
    public static EMOTAData createFromCursor(Cursor c)
    {
    	EMOTAData emd = new EMOTAData();
    	if (c.getCount()<=0)
    	{
    		emd=null;
    	}
    	else
    	{
    		c.moveToFirst();
    		emd.setFromCursor(c);
    	}
    	
    	return emd;
    	
    }

    public void log()
    {
    	
    	// Does nothing unless the database object exists and reports that logging is enabled.
    	// mTime must be non-null and Utils.context must be set, because both are used directly.
    	if (EMDatabase.getIEMBluetoothDatabase()!=null)
    	{
    		if (EMDatabase.getIEMBluetoothDatabase().isLoggingEnabled())
    		{
    	        Resources r = Utils.context.getResources();
    	
    			
    	    	DateFormat csvDate = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss.SSS");
    	    	
    	        // mTime is formatted as epoch milliseconds. The date pattern itself contains a
    	        // comma, so the joined line has four fields: date, time, name, and the RSSI
    	        // converted by Sensors.getConversion(16) followed by a space and its unit string.
    	        // The last field ends with a newline.
    	        String[] logv ={csvDate.format(mTime), mName,
    	    			Sensors.getConversion(16).value(mRssi)
    	    			+" "+r.getString( Sensors.getConversion(16).Units())+"\n"};
    			
    	    	
    			final String logData =TextUtils.join(",", logv);
    			
    			// write the log entry on a background thread
    			new Thread(){
    				@Override
    				public void run()
    				{
    					CSVLogger.writeLog(Utils.context, logData);
    				}
    			}.start();
    		}
    	}
    }
}
