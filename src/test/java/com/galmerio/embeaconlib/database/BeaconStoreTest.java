/*
 * Exercises the database layer built by EMDatabase.setupDB. The tests cover how raw advertisements
 * are classified and turned into device rows, the separate FOTA table, CSV logging, and the
 * display view that combines read slots, edits and factory slots. Rows are checked through the
 * content resolver on the URIs the tables expose, so the provider's query path is tested along
 * with the insert path. The last test first reads real slot data from a StandInBeacon through
 * EMOTAServiceHandler and EMOTAParameters, then checks the view.
 */
package com.galmerio.embeaconlib.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmerio.embeaconlib.EMBluetoothAdvertisement;
import com.galmerio.embeaconlib.EMBluetoothDevice;
import com.galmerio.embeaconlib.EMOTAParameters;
import com.galmerio.embeaconlib.EMOTAServiceHandler;
import com.galmerio.embeaconlib.IEMBluetoothAdvertisement;
import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;
import com.galmerio.embeaconlib.parameters.Parameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.StandInBeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeaconStoreTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private IEMDatabase db;

    @Before
    public void setUp() {
        Host.start(true);
        db = EMDatabase.setupDB(Host.app(), null);
    }

    private static IEMBluetoothAdvertisement advertisement(String address, int rssi, String hex) {
        // Every advertisement carries the same fixed timestamp; only the address, rssi and payload
        // vary between tests.
        return new EMBluetoothAdvertisement(EMBluetoothDevice.create(address), rssi, 1700000000000L, StandInBeacon.hex(hex));
    }

    /**
     * Builds a payload of a flags element followed by a complete-local-name element. The name
     * element's length byte is name.length() + 1 to count its type byte, so a 7-character name
     * gives 08.
     */
    private static String named(String name) {
        StringBuilder s = new StringBuilder(String.format("020106%02X09", name.length() + 1));
        for (char c : name.toCharArray()) {
            s.append(String.format("%02X", (int) c));
        }
        return s.toString();
    }

    @Test
    public void advertisementKinds() {
        // Payloads that carry only a name are told apart by the name itself. The EMOTA name and
        // the FOTA name give different kinds, and an unrelated name gives UNKNOWN_TYPE_ID.
        assertEquals(IEMBluetoothAdvertisement.EMOTA_TYPE_ID, advertisement(ADDRESS, -50, named("EMOTA 1")).getType());
        assertEquals(IEMBluetoothAdvertisement.FOTA_TYPE_ID, advertisement(ADDRESS, -50, named("EMBE00FOTA 1")).getType());
        assertEquals("EMBE00FOTA 1", advertisement(ADDRESS, -50, named("EMBE00FOTA 1")).getName());
        // This case and the next carry no name, so their kind comes from the structured data
        // alone.
        assertEquals(IEMBluetoothAdvertisement.IDBEACON_TYPE_ID, advertisement(ADDRESS, -50,
                "0201061AFF4C000215" + "00112233445566778899AABBCCDDEEFF" + "00010002C5").getType());
        assertEquals(IEMBluetoothAdvertisement.EDURLBEACON_TYPE_ID, advertisement(ADDRESS, -50,
                "0201060303AAFE0D16AAFE10EE016578616D706C6500").getType());
        assertEquals(IEMBluetoothAdvertisement.UNKNOWN_TYPE_ID, advertisement(ADDRESS, -50, named("Phone")).getType());
    }

    /**
     * Counts device rows, optionally narrowed by a raw SQL selection such as RSSI = -40.
     */
    private int devices(String selection) {
        Cursor c = Host.app().getContentResolver().query(EMDevice.TABLE_CONTENT_URI(), EMDevice.Columns, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void latestAdvertisementOfAnAddressAndKindReplacesTheDevice() {
        // Two advertisements of the same address and kind leave one row, and it holds the later
        // RSSI (-40, not -70).
        db.addAdvertisement(advertisement(ADDRESS, -70, named("EMOTA 1")));
        db.addAdvertisement(advertisement(ADDRESS, -40, named("EMOTA 1")));
        assertEquals(1, devices(null));
        assertEquals(1, devices("RSSI = -40"));

        // The same address under another kind is a separate device, so the count rises to 2.
        db.addAdvertisement(advertisement(ADDRESS, -40, named("EMBE00FOTA 1")));
        assertEquals(2, devices(null));
    }

    @Test
    public void fotaAdvertisementsGoToTheirOwnTable() {
        db.addAdvertisement(advertisement(ADDRESS, -40, named("EMBE00FOTA 1")));
        Cursor fota = Host.app().getContentResolver().query(FOTAData.TABLE_CONTENT_URI(), FOTAData.Columns, null, null, null);
        assertEquals("EMBE00FOTA 1", FOTAData.createFromCursor(fota).mName);
        fota.close();
        // A FOTA advertisement adds nothing under the EMOTA content URI.
        Cursor emota = Host.app().getContentResolver().query(EMContentProvider.Constants.EMOTA_CONTENT_URI, null, null, null, null);
        assertEquals(0, emota.getCount());
        emota.close();
    }

    @Test
    public void logsEmotaAdvertisementsWhileLoggingIsOn() throws Exception {
        File log = new File(Host.app().getFilesDir(), CSVLogger.FILENAME);
        db.enableLog(true);
        db.addAdvertisement(advertisement(ADDRESS, -42, named("EMOTA 1")));
        // The log is written after addAdvertisement returns, so the test waits for the file to
        // appear before reading it.
        assertTrue(Host.waitFor(log::exists, 5000));
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        // The line ends with the name and then the RSSI with a dBm suffix.
        assertTrue(lines.get(0), lines.get(0).endsWith(",EMOTA 1,-42 dBm"));

        // With logging off, a further advertisement must not add a line. The 200 ms sleep gives
        // any pending write time to land before the count is checked.
        db.enableLog(false);
        db.addAdvertisement(advertisement(ADDRESS, -42, named("EMOTA 1")));
        Thread.sleep(200);
        assertEquals(1, Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size());
    }

    @Test
    public void displayRowsShowEditsAndFactoryDifferences() throws Exception {
        StandInBeacon beacon = new StandInBeacon(ADDRESS, "EMOTA Test");
        Host.inRange(beacon);
        // Builds the same service, handler and parameters chain a screen would use, then reads
        // every slot into the database.
        EMBluetoothLeService service = Robolectric.setupService(EMBluetoothLeService.class);
        service.connect(ADDRESS);
        assertTrue(Host.waitFor(() -> service.getState() == IEMBluetoothLeService.ServiceState.DISCOVERED, 5000));
        EMOTAServiceHandler handler = new EMOTAServiceHandler();
        handler.initialize(service);
        final EMOTAParameters parameters = new EMOTAParameters();
        parameters.initialize(handler, db, db.getSQL());
        final List<Parameter> factory = new ArrayList<>();
        // Keeps the parameters flagged as factory copies for later use, and stores every parameter
        // in SQL, factory and read alike.
        EMOTAParameters.ProcessParameterCallback store = new EMOTAParameters.ProcessParameterCallback() {
            @Override
            public void addParameter(Parameter p) {
                if (p.mIsFactory != 0) {
                    factory.add(p);
                }
                db.getSQL().addParameter(p);
            }
        };
        int index = 0;
        try {
            // Factory slots are read by increasing index until the reader returns false or the
            // beacon refuses an index past its last slot. In the second case the exception ends
            // the loop.
            while (parameters.readFactoryParameter(index, store)) {
                index++;
            }
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException endOfSlots) {
        }
        index = 0;
        try {
            // Live slots are read the same way. index must end at SLOTS, so every slot was read
            // before the stop.
            while (parameters.readParameter(index, store)) {
                index++;
            }
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException endOfSlots) {
        }
        assertEquals(StandInBeacon.SLOTS, index);

        // slot 1 holds an iBeacon advertisement that differs from the factory one
        assertDisplayRow(1, StandInBeacon.IDDATA, 500, 0, 1);

        // The second factory parameter collected, used below as the content for slot 1.
        Parameter factoryIdData = factory.get(1);
        // Turns that factory parameter into an edit row: ISFACTORY is cleared and the index set to
        // 1, so it is stored as the user's edit of slot 1.
        ContentValues edit = EMParameterTable.getContentValues(parameters, factoryIdData);
        edit.put(EMParameterTable.ISFACTORY_COLUMN, 0);
        edit.put(EMParameterTable.PARAMETER_INDEX_COLUMN, 1);
        Host.app().getContentResolver().insert(EMParameterTable.TABLE_EDIT_CONTENT_URI(), edit);

        // With the edit in place the row shows the factory interval 1000 and EDITED 1. FACTORYDIFF
        // is 0 because the edit equals the factory copy.
        assertDisplayRow(1, StandInBeacon.IDDATA, 1000, 1, 0);
        // Slot 2 is untouched by the edit and still differs from its factory copy.
        assertDisplayRow(2, StandInBeacon.EMBEACON, 2000, 0, 1);
    }

    /**
     * Queries the display view for this address ordered by PARAMETER_INDEX, so the cursor position
     * equals the slot index. The view must hold exactly SLOTS rows.
     */
    private void assertDisplayRow(int index, int type, int interval, int edited, int factoryDiff) {
        Cursor c = Host.app().getContentResolver().query(EMParametersDisplayData.TABLE_CONTENT_URI(), null,
                "DEVICEADDRESS = ?", new String[]{ADDRESS}, "PARAMETER_INDEX");
        assertEquals(StandInBeacon.SLOTS, c.getCount());
        assertTrue(c.moveToPosition(index));
        assertEquals(index, c.getInt(c.getColumnIndexOrThrow("PARAMETER_INDEX")));
        assertEquals(type, c.getInt(c.getColumnIndexOrThrow("ADVERTISEMENTTYPE")));
        assertEquals(interval, c.getInt(c.getColumnIndexOrThrow("INTERVAL")));
        assertEquals(edited, c.getInt(c.getColumnIndexOrThrow("EDITED")));
        assertEquals(factoryDiff, c.getInt(c.getColumnIndexOrThrow("FACTORYDIFF")));
        assertFalse(c.isNull(c.getColumnIndexOrThrow("DATA")));
        c.close();
    }
}
