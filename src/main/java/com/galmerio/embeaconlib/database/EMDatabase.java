/*
 * Keeps one process-wide advertisement store: setupDB builds it on the first call and every later
 * call returns the same instance. Each added advertisement takes two paths. It goes into an
 * in-memory map holding only the newest advertisement per address and kind, which the
 * getAdvertisementForDevice queries read. It also goes through the content provider into the
 * Devices table and the EMOTA or FOTA table of its kind. Parameters bypass the map and go through
 * EMSQL to the provider.
 */
package com.galmerio.embeaconlib.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ServiceConnection;

import com.galmerio.embeaconlib.EMBluetoothAdvertisement;
import com.galmerio.embeaconlib.EMBluetoothDevice;
import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.IEMBluetoothAdvertisement;
import com.galmerio.embeaconlib.IEMBluetoothDevice;
import com.galmerio.embeaconlib.database.specific.EMOTAData;
import com.galmerio.embeaconlib.embeaconspecific.Utils;
import com.galmerio.embeaconlib.parameters.Parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one advertisement store of the app; each screen sets it up and unsets it when it goes. Advertisements are stored through EMContentProvider; the latest one of
 * each device and kind is also kept here for the getAdvertisementForDevice queries.
 */
public class EMDatabase implements IEMDatabase {
    /**
     * Null until the first setupDB; getIEMBluetoothDatabase returns null before then.
     */
    private static EMDatabase sDatabase;

    private final Context mContext;
    private EMSQL mSql;
    private boolean mLogging;
    /**
     * Keyed by the address with the type appended. A newer advertisement of the same key replaces
     * the old one but keeps its place, so iteration follows the order in which keys were first
     * seen.
     */
    private final Map<String, IEMBluetoothAdvertisement> mLatest = new LinkedHashMap<>();

    private EMDatabase(Context context) {
        mContext = context;
    }

    /**
     * Synchronized, so that screens setting up at once still build a single instance; the
     * application context is kept rather than the screen's, so the store outlives any screen.
     */
    public static synchronized IEMDatabase setupDB(Context context, ServiceConnection serviceConnection) {
        if (Utils.context == null) {
            Utils.context = context.getApplicationContext();
        }
        if (sDatabase == null) {
            sDatabase = new EMDatabase(context.getApplicationContext());
            sDatabase.initialize();
        }
        return sDatabase;
    }

    public static IEMDatabase getIEMBluetoothDatabase() {
        return sDatabase;
    }

    /**
     * The database stays for the whole process, so a screen that goes has nothing to release.
     */
    @Override
    public void unsetupDb(Context context, ServiceConnection serviceConnection) {
    }

    @Override
    public void initialize() {
        // Each call builds a new helper, which initialized() and getSQL() see from then on.
        mSql = new EMSQL(mContext);
    }

    @Override
    public boolean initialized() {
        return mSql != null;
    }

    @Override
    public EMSQL getSQL() {
        return mSql;
    }

    @Override
    public IEMBluetoothDevice getOrCreateDevice(BluetoothDevice device) {
        // Devices are not cached here; every call delegates to EMBluetoothDevice.create.
        return EMBluetoothDevice.create(device);
    }

    @Override
    public void addAdvertisement(BluetoothDevice device, int rssi, long time, byte[] data) {
        addAdvertisement(new EMBluetoothAdvertisement(getOrCreateDevice(device), rssi, time, data));
    }

    /**
     * A Devices row, replacing the one of the same address and kind, then the row of its kind.
     */
    @Override
    public void addAdvertisement(IEMBluetoothAdvertisement advertisement) {
        synchronized (mLatest) {
            // The lock covers only the map; the provider inserts below run outside it, so a query
            // can return an advertisement before its rows are stored.
            mLatest.put(advertisement.getAddress() + advertisement.getType(), advertisement);
        }
        ContentResolver cr = mContext.getContentResolver();
        cr.insert(EMDevice.TABLE_CONTENT_URI(), EMDevice.getContentValues(advertisement));
        // Kinds other than EMOTA and FOTA stop after the Devices row.
        if (advertisement.getType() == IEMBluetoothAdvertisement.EMOTA_TYPE_ID) {
            EMOTAData emota = EMOTAData.create(advertisement);
            cr.insert(EMOTAData.TABLE_CONTENT_URI(), emota.getContentValues());
            emota.log();
        } else if (advertisement.getType() == IEMBluetoothAdvertisement.FOTA_TYPE_ID) {
            FOTAData fota = FOTAData.create(advertisement);
            cr.insert(FOTAData.TABLE_CONTENT_URI(), fota.getContentValues());
            fota.log();
        }
    }

    @Override
    public List<IEMBluetoothAdvertisement> getAdvertisementForDevice(final IEMBluetoothDevice device) {
        return getAdvertisementForDevice(new IAdvertisementFilter() {
            @Override
            public boolean Condition(IEMBluetoothAdvertisement advertisement) {
                return advertisement.getAddress().equals(device.getAddress());
            }
        });
    }

    /**
     * start and end are inclusive times in ms.
     */
    @Override
    public List<IEMBluetoothAdvertisement> getAdvertisementForDevice(final IEMBluetoothDevice device, final Long start, final Long end) {
        return getAdvertisementForDevice(new IAdvertisementFilter() {
            @Override
            public boolean Condition(IEMBluetoothAdvertisement advertisement) {
                // start and end are unboxed here, so both must be non-null; e.g. start 1000 and
                // end 2000 keep times 1000 through 2000.
                return advertisement.getAddress().equals(device.getAddress())
                        && advertisement.getTime() >= start && advertisement.getTime() <= end;
            }
        });
    }

    @Override
    public List<IEMBluetoothAdvertisement> getAdvertisementForDevice(IAdvertisementFilter filter) {
        // Filled under the lock into a new list, so callers can iterate it while scanning threads
        // keep adding.
        List<IEMBluetoothAdvertisement> result = new ArrayList<>();
        synchronized (mLatest) {
            for (IEMBluetoothAdvertisement advertisement : mLatest.values()) {
                if (filter.Condition(advertisement)) {
                    result.add(advertisement);
                }
            }
        }
        return result;
    }

    /**
     * Forgets every device and advertisement.
     */
    @Override
    public void clear() {
        synchronized (mLatest) {
            mLatest.clear();
        }
        // Only the advertisement tables are emptied; the parameter and edit tables keep their
        // rows.
        mContext.getContentResolver().delete(EMDevice.TABLE_CONTENT_URI(), null, null);
        mContext.getContentResolver().delete(EMOTAData.TABLE_CONTENT_URI(), null, null);
        mContext.getContentResolver().delete(FOTAData.TABLE_CONTENT_URI(), null, null);
    }

    @Override
    public void enableLog(boolean enable) {
        // Only stores the flag, which isLoggingEnabled reports.
        mLogging = enable;
    }

    @Override
    public boolean isLoggingEnabled() {
        return mLogging;
    }

    /**
     * A slot record as read from a beacon, of no known device.
     */
    @Override
    public void addParameter(EMOTAServiceHandler.UTX_Format utxFormat) {
        addParameter(new Parameter(null, utxFormat, null));
    }

    @Override
    public void addParameter(Parameter p) {
        // initialize() must have run first, as mSql is null before it.
        mSql.addParameter(p);
    }
}
