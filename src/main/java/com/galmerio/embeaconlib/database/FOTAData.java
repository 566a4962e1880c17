/*
 * Turns FOTA beacon advertisements into rows of the FOTABeacon table and back. Its static column
 * arrays define that table, create copies the fields of a FOTA-type advertisement, and
 * getContentValues gives the values to write. createFromCursor and setFromCursor read a stored row
 * back into an object. isMyAdvertisement recognises FOTA beacons by their name prefix. log appends
 * a CSV line on a background thread, but only when the shared database has logging turned on.
 */
package com.galmerio.embeaconlib.database;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.galmerio.embeaconlib.IEMBluetoothAdvertisement;
import com.galmerio.embeaconlib.embeaconspecific.Sensors;
import com.galmerio.embeaconlib.embeaconspecific.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FOTAData {
	private static final String TAG = "FOTAData";

	// Database entry fields
	public static final String Tablename = "FOTABeacon";

	public static final String ADVERTISEMENTID = "ADVERTISEMENTID";
	public static final String NAME = "NAME";
	public static final String RSSI = "RSSI";
	public static final String ADDRESS = "ADDRESS";
	public static final String TIME = "TIME";
	/**
	 * Columns and ColumnTypes are parallel arrays, so the type at each index belongs to the column
	 * at the same index: "_id" pairs with "INTEGER PRIMARY KEY" and TIME with "INTEGER".
	 */
	public static final String[] Columns = new String[]{
	        "_id",
	        ADVERTISEMENTID,
	        NAME,
	        RSSI,
	        ADDRESS,
	        TIME};
	public static final String[] ColumnTypes = new String[]{
	        "INTEGER PRIMARY KEY",
	        "INTEGER",
	        "TEXT",
	        "INTEGER",
	        "TEXT",
	        "INTEGER"
	};

	public static Uri TABLE_CONTENT_URI(){
		return EMContentProvider.Constants.FOTA_CONTENT_URI;
	};

	static public String getTableName(){ return Tablename;};
	static public String[] getTableColumns(){ return Columns;};
	static public String[] getTableColumnTypes(){ return ColumnTypes;};

	public String mName;
	public Integer mRssi;
	public Long mTime;
	public String mAddress;
	public IEMBluetoothAdvertisement mAdvertisement;
	public static String BeaconNameStart = "EMBE00FOTA";

	/**
	 * Returns null unless the advertisement's type equals FOTA_TYPE_ID. For a FOTA advertisement
	 * it copies the name, RSSI, time and address, and keeps a reference to the advertisement
	 * itself.
	 */
	static public FOTAData create(IEMBluetoothAdvertisement adv){
		FOTAData retv = null;
		//Must have FOTA context
		if(adv.getType() == IEMBluetoothAdvertisement.FOTA_TYPE_ID){
			byte[] d = adv.getAdvertisementData(IEMBluetoothAdvertisement.MANUFACTURER_SPECIFIC_TYPE);
			retv =  new FOTAData(d);
			retv.mName = adv.getName();
			retv.mRssi = adv.getRSSI();
			retv.mTime = adv.getTime();
			retv.mAddress = adv.getAddress();
			retv.mAdvertisement = adv;
		}
		return retv;
	}
	public FOTAData(byte[] data){

	}
	public FOTAData(){

	}
	/**
	 * getColumnIndex returns -1 for a missing column, and only indexes from 0 up are read, so those
	 * fields keep their current values.
	 */
	public void setFromCursor(Cursor c){
		int idx__ID = c.getColumnIndex("_id");
		int idx_Advertisement = c.getColumnIndex(ADVERTISEMENTID);
		int idx_Name = c.getColumnIndex(NAME);
		int idx_Rssi = c.getColumnIndex(RSSI);
		int idx_Address = c.getColumnIndex(ADDRESS);
		int idx_Time = c.getColumnIndex(TIME);

		if(idx_Name>=0){
			mName = c.getString(idx_Name);
		}
		if(idx_Rssi>=0){ mRssi = c.getInt(idx_Rssi);}
		if(idx_Address>=0){mAddress = c.getString(idx_Address);}
		if(idx_Time>=0){mTime = c.getLong(idx_Time);}
	}

	/**
	 * Returns false when the advertisement carries no complete local name.
	 */
	public static boolean isMyAdvertisement(IEMBluetoothAdvertisement advert){
		//FOTA beacons are identified by name
		byte[] nameb = advert.getAdvertisementData(IEMBluetoothAdvertisement.COMPLETE_LOCAL_NAME_TYPE);
		byte [] data = advert.getAdvertisementData(IEMBluetoothAdvertisement.COMPLETE_128BITS_UUID_TYPE);
		boolean retv = false;
		if(nameb != null){
			// The bytes are decoded with the platform default charset, and trim strips leading and
			// trailing characters up to space. For example, " EMBE00FOTA01 " becomes
			// "EMBE00FOTA01", which starts with BeaconNameStart, so the result is true.
			String name = new String(nameb);
			name = name.trim();
			if(name != null){
				retv = name.startsWith(BeaconNameStart);
			}
		}
		return retv;
	}

	/**
	 * Only name, RSSI, time and address are put, so "_id" and ADVERTISEMENTID are left out. Fields
	 * that are null are stored as null values.
	 */
	public ContentValues getContentValues() {
		ContentValues v = new ContentValues();
		v.put(NAME, this.mName);
		v.put(RSSI, this.mRssi);
		v.put(TIME, this.mTime);
		v.put(ADDRESS, this.mAddress);
		return  v;
	}

	static public FOTAData generate(String address, Integer Rssi, Long Time, String Name) {
		FOTAData result = new FOTAData();
		result.mName = Name;
		result.mRssi =  Rssi;
		result.mAddress = address;
		result.mTime = Time;

		return result;
	}

	/**
	 * Returns null for an empty cursor. Otherwise it moves the cursor to its first row and reads
	 * only that row, so the caller's cursor position changes.
	 */
	static public FOTAData createFromCursor(Cursor c) {
		FOTAData emd = new FOTAData();
		if(c.getCount()<=0){
			emd = null;
		} else {
			c.moveToFirst();
			emd.setFromCursor(c);
		}
		return emd;

	}

	/**
	 * Does nothing when there is no database or logging is off. The line holds the formatted time,
	 * the name, and the RSSI converted by the sensor conversion with its unit string.
	 */
	public void log(){
		IEMDatabase db = EMDatabase.getIEMBluetoothDatabase();
		if(db!=null && db.isLoggingEnabled()) {
			Resources r = Utils.context.getResources();
			// The pattern itself contains ", ", so date and time end up in separate CSV fields
			// once the values are joined with commas.
			DateFormat csvDate = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss.SSS");
			String[] logv = new String[]{
					csvDate.format(this.mTime),
					this.mName,
					Sensors.getConversion(16).value(mRssi) + " " + r.getString(Sensors.getConversion(16).Units()) + "\n"};

			final String logData = TextUtils.join(",", logv);
			// The file write runs on a new thread so the caller does not wait on file I/O. logData
			// is final so the anonymous thread can capture it.
			new Thread() {
				@Override
				public void run() {
					CSVLogger.writeLog(Utils.context, logData);
				}
			}.start();
		}
	}
}
