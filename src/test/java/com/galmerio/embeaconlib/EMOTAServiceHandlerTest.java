/*
 * Drives EMOTAServiceHandler over a real EMBluetoothLeService that Robolectric sets up, talking to
 * a StandInBeacon that Host puts in range. Every test starts from connect(), which waits for the
 * service to reach DISCOVERED before initialize binds the handler to it. The tests cover four
 * behaviours: slot reads and their upper bound, writes that need the beacon's key, unrequested
 * characteristic notifications that arrive while a write waits for its completion, and scan
 * results handed to the advertisement callback.
 */
package com.galmerio.embeaconlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.StandInBeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EMOTAServiceHandlerTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * One beacon per test instance. Its version, ram, key and scanResult are what the handler's
     * answers are compared against.
     */
    private final StandInBeacon beacon = new StandInBeacon(ADDRESS, "EMOTA Test");
    private EMBluetoothLeService service;
    /**
     * Bound to the service in connect only after discovery has finished, so every test sees a
     * handler on a discovered connection.
     */
    private final EMOTAServiceHandler handler = new EMOTAServiceHandler();

    @Before
    public void connect() {
        Host.start(true);
        Host.inRange(beacon);
        service = Robolectric.setupService(EMBluetoothLeService.class);
        // A true return only starts the connection. Discovery is awaited on the next line before
        // the handler is initialised.
        assertTrue(service.connect(ADDRESS));
        assertTrue(Host.waitFor(() -> service.getState() == IEMBluetoothLeService.ServiceState.DISCOVERED, 5000));
        handler.initialize(service);
    }

    @Test
    public void readsVersionAndSlots() throws Exception {
        EMOTAServiceHandler.UTX_Format version = handler.getVersion();
        assertArrayEquals(beacon.version, version.mData);

        // The second constructor byte is the slot index, which the reply echoes back as
        // mParameterIndex. The request carries no data, and the reply's mData must equal ram[2]
        // byte for byte.
        EMOTAServiceHandler.UTX_Format slot = handler.readEMOTA(new EMOTAServiceHandler.UTX_Format((byte) 1, (byte) 2, (byte) 0, (byte) 0, null));
        assertEquals(2, slot.mParameterIndex);
        assertArrayEquals(beacon.ram[2], slot.mData);

        try {
            // Slots run from 0 to SLOTS-1, so index SLOTS is one past the last. The refusal must
            // surface as EMBluetoothLeServiceException; a normal return fails the test.
            handler.readEMOTA(new EMOTAServiceHandler.UTX_Format((byte) 1, (byte) StandInBeacon.SLOTS, (byte) 0, (byte) 0, null));
            fail("a slot past the last one was read");
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException expected) {
        }
    }

    @Test
    public void slotWritesNeedTheBeaconsKey() throws Exception {
        // Only the common header of slot 1 is copied, so the write touches just the shared fields.
        // Bytes 2 and 3 hold the interval little-endian, so 0xEE, 0x02 sets 0x02EE = 750.
        byte[] common = Arrays.copyOf(beacon.ram[1], StandInBeacon.COMMON_SIZE);
        common[2] = (byte) 0xEE;
        common[3] = 0x02;
        // The first byte is 2 here, where the reads above use 1.
        EMOTAServiceHandler.UTX_Format write = new EMOTAServiceHandler.UTX_Format((byte) 2, (byte) 1, (byte) 0, (byte) 0, common);

        // An unlock with a key the beacon does not hold returns normally. The refusal only shows
        // on the next write.
        handler.unlockEMOTA(new EMOTAServiceHandler.UTX_Format((byte) 0, (byte) 0, (byte) 0, (byte) 0, "WrongKey!!".getBytes()));
        try {
            handler.writeEMOTA(write);
            fail("a locked beacon took a write");
        } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
            // The low byte holds the handler's EMOTA_ERR_WRITEERROR and the next byte holds the
            // beacon's EMOERR_LOCKED reason. The << binds tighter than |, so this reads WRITEERROR
            // | (LOCKED << 8).
            assertEquals(EMOTAServiceHandler.EMOTA_ERR_WRITEERROR | IEMOTAServiceHandler.EMOERR_LOCKED << 8, e.mErrno);
        }
        // The refused write left the interval at its original 500, decoded little-endian from
        // bytes 2 and 3.
        assertEquals(500, (beacon.ram[1][2] & 0xFF) | beacon.ram[1][3] << 8);

        handler.unlockEMOTA(new EMOTAServiceHandler.UTX_Format((byte) 0, (byte) 0, (byte) 0, (byte) 0, "EMMicroEnt".getBytes()));
        // With the beacon's own key the write returns 0 and RAM now holds 750.
        assertEquals(0, handler.writeEMOTA(write));
        assertEquals(750, (beacon.ram[1][2] & 0xFF) | beacon.ram[1][3] << 8);
    }

    @Test
    public void notificationsNobodyAwaitsNeitherBlockNorStandInForAnUnansweredWrite() throws Exception {
        // The connection the service holds. Its callback is replaced below so that a later write
        // gets no completion.
        final BluetoothGatt gatt = service.getConnectedDevice();
        // the beacon falls silent: writes go out, no completion comes back, notifications still do
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        // An unrequested change notification on the EMOTA data characteristic, passed straight to
        // processGatt while no request is pending.
        final EMBluetoothLeService.GattData notification = new EMBluetoothLeService.GattData(IEMBluetoothLeService.GATT_ON_CHARACTERISTIC_CHANGED,
                gatt, 0, 2, service.getGattCharacteristic(StandInBeacon.EMOTA_SERVICE, StandInBeacon.EMOTA_DATA));
        // Twelve notifications with no reader waiting must each return at once and must not leave
        // a waiting worker behind.
        for (int i = 0; i < 12; i++) {
            handler.processGatt(notification);
        }
        // Any live thread whose name ends in .processGatt would be such a leftover worker, so none
        // may exist.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().endsWith(".processGatt"));
        }

        // A one-element array lets the lambda hand its exception back to the test thread.
        final EMBluetoothLeService.EMBluetoothLeServiceException[] failure = new EMBluetoothLeService.EMBluetoothLeServiceException[1];
        // The write runs on its own thread because it blocks waiting for a completion that never
        // comes. Meanwhile this thread keeps feeding notifications.
        Thread writer = new Thread(() -> {
            try {
                handler.writeEMOTA(new EMOTAServiceHandler.UTX_Format((byte) 2, (byte) 1, (byte) 0, (byte) 0, new byte[StandInBeacon.COMMON_SIZE]));
            } catch (EMBluetoothLeService.EMBluetoothLeServiceException e) {
                failure[0] = e;
            }
        });
        writer.start();
        // Thirty notifications, 10 ms apart, arrive while the write waits; none of them may be
        // taken as the write's answer.
        for (int i = 0; i < 30; i++) {
            handler.processGatt(notification);
            Thread.sleep(10);
        }
        // The join has no timeout, so the test relies on the handler giving up on the missing
        // completion by itself.
        writer.join();
        assertNotNull("an unanswered write succeeded", failure[0]);
        // An unanswered write is reported as EMOTA_ERR_WRITEFAILED, not as a locked or other
        // beacon error.
        assertEquals(EMOTAServiceHandler.EMOTA_ERR_WRITEFAILED, failure[0].mErrno);
    }

    @Test
    public void scanHandsAdvertisementsToTheCallback() {
        final List<byte[]> received = new ArrayList<>();
        // Filtering by address keeps reports from any other device out of the check.
        service.initializeForScan(new IEMBluetoothLeService.IEMAddAdvertisement() {
            @Override
            public void addAdvertisement(BluetoothDevice device, int rssi, long time, byte[] data) {
                if (device.getAddress().equals(ADDRESS)) {
                    received.add(data);
                }
            }
        });
        service.startLeScan();
        assertTrue(Host.waitFor(() -> !received.isEmpty(), 5000));
        // The callback must receive the raw scan record bytes the beacon advertises, unchanged.
        assertArrayEquals(beacon.scanResult(Host.adapter().getRemoteDevice(ADDRESS)).getScanRecord().getBytes(), received.get(0));
        service.stopLeScan();
    }
}
