/*
 * Tests the firmware update screen BleFotaActivity and the RunFotaService run it starts, driving a
 * StandInBeacon through Host under Robolectric. Each test opens the screen and picks an Intel HEX
 * file written to a temporary folder. It then taps Start and checks three things. The first is the
 * status texts the service broadcasts, collected in setUp. The second is the texts the screen's
 * status view shows, collected by shownStatus. The third is the bytes left in the beacon's flash
 * array. Beacon fields such as updaterMode, key, usedSectors and keepsLinkAfterUpdate are set
 * before the screen opens, to steer the run down one path.
 */
package com.galmerio.blefota_updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Host;
import standin.StandInBeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FotaTest {
    /**
     * The screen is opened for this address and the beacon is created with it, so the two must
     * match.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    /** Two data records of 16 bytes at 0x00010000. */
    private static final String HEX = ":020000040001F9\r\n"
            + ":10000000000102030405060708090A0B0C0D0E0F78\r\n"
            + ":10001000101112131415161718191A1B1C1D1E1F68\r\n"
            + ":00000001FF\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StandInBeacon beacon = new StandInBeacon(ADDRESS, "EMBE00FOTA Beta");
    /**
     * Copy-on-write lists, so contains and toString calls made while waiting never meet a
     * ConcurrentModificationException if the receiver adds an entry meanwhile.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private BleFotaActivity activity;

    @Before
    public void setUp() {
        Host.start(true);
        Host.inRange(beacon);
        // Registered before any screen opens, so statuses and codes hold every FOTA broadcast of
        // the test from the first.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (RunFotaService.BROADCAST_ACTION_FOTA_STATUS.equals(intent.getAction())) {
                    statuses.add(intent.getStringExtra(RunFotaService.BROADCAST_ACTION_FOTA_SUB_STATUS));
                } else if (RunFotaService.BROADCAST_ACTION_FOTA_ISTATUS.equals(intent.getAction())) {
                    // The integer extra is read under the same key as its action. A broadcast
                    // without it is recorded as -1.
                    codes.add(intent.getIntExtra(RunFotaService.BROADCAST_ACTION_FOTA_ISTATUS, -1));
                }
            }
        }, RunFotaService.makeFOTAIntentFilter());
    }

    /**
     * One Intel HEX record with its checksum, ended by CR LF.
     */
    private static String record(int address, int type, byte[] data) {
        // Layout is length, address high byte, address low byte, type, data, then the checksum
        // appended below. Only the low 16 bits of address and the low 8 bits of data.length are
        // kept.
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = (byte) data.length;
        bytes[1] = (byte) (address >> 8);
        bytes[2] = (byte) address;
        bytes[3] = (byte) type;
        System.arraycopy(data, 0, bytes, 4, data.length);
        StringBuilder line = new StringBuilder(":");
        int sum = 0;
        for (byte b : bytes) {
            line.append(String.format("%02X", b & 0xFF));
            // Bytes are summed as signed values. Only the low 8 bits of the sum are used, so the
            // sign makes no difference.
            sum += b;
        }
        // The checksum is the two's complement of the byte sum. For EOF, bytes 00 00 00 01 sum to
        // 1 and -1 & 0xFF gives FF, so the record is :00000001FF, the last line of HEX.
        return line.append(String.format("%02X\r\n", -sum & 0xFF)).toString();
    }

    /**
     * Bytes from, from+1 and so on, wrapped to 8 bits. counting(16, 16) gives 0x10 to 0x1F, the
     * bytes a record at offset 0x10 holds in an image counting from 0.
     */
    private static byte[] counting(int from, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (from + i);
        }
        return data;
    }

    /**
     * A type 4 extended linear address record whose data 00 01 sets the upper address bits, so the
     * offsets after it count from 0x00010000. Bytes 02 00 00 04 00 01 sum to 7, giving checksum
     * F9, which matches the first line of HEX.
     */
    private static final String SEGMENT = record(0, 4, new byte[]{0, 1});
    private static final String EOF = record(0, 1, new byte[0]);

    private void openFotaScreen() {
        Intent intent = new Intent(Host.app(), BleFotaActivity.class).putExtra(BleFotaActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS);
        activity = Host.launch(intent);
        // The application version appearing shows the screen has connected and read the beacon.
        // Every file pick in these tests happens after this wait.
        assertTrue(Host.waitFor(() -> "40.02.00.03".equals(text(R.id.applicationVersion)), 10000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File pick(String hex) throws Exception {
        // TemporaryFolder.newFile fails when the name already exists, so pick can run only once
        // per test.
        File file = folder.newFile("app.hex");
        Files.write(file.toPath(), hex.getBytes(StandardCharsets.US_ASCII));
        // The file name view is clicked before Host.pickFile delivers the file to the activity.
        activity.findViewById(R.id.applicationFileName).performClick();
        Host.pickFile(activity, file);
        return file;
    }

    private void start(String hex) throws Exception {
        File file = pick(hex);
        // The screen shows the path and, on a second line, the first and last address of the
        // parsed image. HEX's two records give 00010000 - 0001001F, 32 bytes, so start suits only
        // images with that range.
        assertEquals(file.getPath() + "\n00010000 - 0001001F", text(R.id.applicationFileName));
        activity.findViewById(R.id.StartFota).performClick();
    }

    private List<String> shownStatus() {
        // Sees only texts set after the watcher is attached, recorded in order and with
        // duplicates. Call it before the action whose texts are wanted.
        final List<String> shown = new CopyOnWriteArrayList<>();
        ((TextView) activity.findViewById(R.id.fotaStatusText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    /**
     * Runs an update of HEX to its end: Done shown, the screen about to connect again.
     */
    private void updateToDone() throws Exception {
        // The status watcher is attached before Start, so the whole sequence up to Done is
        // recorded.
        openFotaScreen();
        final List<String> shown = shownStatus();
        start(HEX);
        assertTrue(Host.waitFor(() -> shown.contains("Done"), 60000));
    }

    private static byte[] erased(int length) {
        byte[] erased = new byte[length];
        Arrays.fill(erased, (byte) 0xFF);
        return erased;
    }

    /**
     * Ends the run the device no longer serves.
     */
    private static void endRun() {
        ((RunFotaService) Host.intentServices().get(0)).finish();
    }

    private static byte[] flash(StandInBeacon beacon, int length) {
        // Arrays.copyOf returns a copy, so the comparison is not affected by later writes to the
        // beacon's flash.
        return Arrays.copyOf(beacon.flash, length);
    }

    @Test
    public void updatesTheFirmware() throws Exception {
        openFotaScreen();
        // Type and version texts the screen reads from the beacon before any update.
        assertEquals("Applicaton", text(R.id.applicationType));
        assertEquals("01.01.00.02", text(R.id.FOTAVersion));
        assertEquals("FOTA", text(R.id.FOTAType));

        final List<String> shown = shownStatus();
        start(HEX);
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.fotaProgressBar);
        assertTrue(Host.waitFor(() -> shown.contains("Done"), 60000));
        // The progress bar reaches 100. The first 32 flash bytes must be 0 to 31, the data of
        // HEX's two records.
        assertEquals(100, progress.getProgress());
        byte[] expected = new byte[32];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) i;
        }
        assertArrayEquals(expected, flash(beacon, 32));
        assertTrue(statuses.contains("FOTA Process: 100%"));
        // the screen's status ended the run with Done, then went on to reconnect
        assertTrue(shown.toString(), shown.indexOf("Done") > shown.indexOf("FOTA Download Finished"));
        // the run has ended: back in application mode, reconnected and versions read again
        assertTrue(activity.findViewById(R.id.StartFota).isEnabled());
        // An empty status together with the version read again marks the end of the reconnect that
        // follows Done.
        assertTrue(Host.waitFor(() -> "".equals(text(R.id.fotaStatusText)) && "40.02.00.03".equals(text(R.id.applicationVersion)), 10000));
        assertTrue(!beacon.updaterMode);
    }

    @Test
    public void timeAfterAnUpdateLeavesTheScreensNewLinkAlone() throws Exception {
        // After Done the screen holds a new link. Running Host on for 12000 must neither drop it
        // nor make the service broadcast a disconnect.
        updateToDone();
        Host.run(12000);
        assertTrue(beacon.connected());
        assertTrue(statuses.toString(), !statuses.contains("FOTA Process: Disconnecting"));
    }

    @Test
    public void startTappedWhileTheScreenReconnectsWaitsForTheLink() throws Exception {
        // the screen's link before the run had the FOTA service
        beacon.updaterMode = true;
        updateToDone();
        // The reconnect after Done is still in progress here, shown by this status, and Start is
        // tapped in exactly that window.
        assertEquals("Connecting to service ", text(R.id.fotaStatusText));
        activity.findViewById(R.id.StartFota).performClick();
        assertTrue(Host.waitFor(() -> "".equals(text(R.id.fotaStatusText)) && "40.02.00.03".equals(text(R.id.applicationVersion)), 10000));
        // Still only one service in Host.intentServices, and Start is enabled once the link is up
        // and the versions are shown.
        assertEquals(1, Host.intentServices().size());
        assertTrue(activity.findViewById(R.id.StartFota).isEnabled());
    }

    @Test
    public void corruptedHexFileProgramsNothing() throws Exception {
        beacon.updaterMode = true;
        openFotaScreen();
        // the checksum of the second data record is off by one
        start(HEX.replace("1F68\r\n", "1F69\r\n"));
        // The bad checksum is caught only after Start, since start still saw the full address
        // range. The bad digit in aFileWithABadDigitIsCorrupted is caught earlier.
        assertTrue(Host.waitFor(() -> statuses.contains("Hex file is corrupted"), 30000));
        // After 2000 more there is no bond status, progress is still 0 and sector 0 is all 0xFF,
        // so nothing was written.
        Host.run(2000);
        assertTrue(statuses.toString(), !statuses.contains("Device Bonded."));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.fotaProgressBar)).getProgress());
        assertArrayEquals(erased(StandInBeacon.SECTOR_SIZE), flash(beacon, StandInBeacon.SECTOR_SIZE));
        // Like the other error tests that begin in updater mode, this one ends the service's run
        // by hand.
        endRun();
    }

    @Test
    public void deviceWithoutFotaSaysSo() throws Exception {
        // the beacon's key was changed, so it does not reboot into its updater
        beacon.key = "OtherKey00".getBytes();
        openFotaScreen();
        start(HEX);
        assertTrue(Host.waitFor(() -> statuses.contains("FOTA Download Finished"), 60000));
        // With the changed key the service reports that the device lacks FOTA support and
        // broadcasts STATUS_CONNECT_FAILED. The beacon never enters updater mode.
        assertTrue(statuses.contains("Remote device " + ADDRESS + " doesnt support FOTA"));
        assertTrue(codes.contains(RunFotaService.STATUS_CONNECT_FAILED));
        assertTrue(!beacon.updaterMode);
    }

    @Test
    public void aBeaconKeepingTheLinkAfterItsUpdateIsLeftAndTheRunEnds() throws Exception {
        beacon.keepsLinkAfterUpdate = true;
        openFotaScreen();
        start(HEX);
        assertTrue(Host.waitFor(() -> statuses.contains("FOTA Download Finished"), 60000));
        // The beacon keeps the link, yet the service disconnects on its own, the run finishes and
        // all 32 bytes are written.
        assertTrue(statuses.contains("FOTA Process: Disconnecting"));
        assertArrayEquals(counting(0, 32), flash(beacon, 32));
    }

    @Test
    public void aFileWithABadDigitIsCorrupted() throws Exception {
        beacon.updaterMode = true;
        openFotaScreen();
        // G is not a hex digit, so the screen shows the path alone with no address range.
        File file = pick(HEX.replace("0A0B", "0G0B"));
        assertEquals(file.getPath(), text(R.id.applicationFileName));
        activity.findViewById(R.id.StartFota).performClick();
        assertTrue(Host.waitFor(() -> statuses.contains("Hex file is corrupted"), 30000));
        assertArrayEquals(erased(StandInBeacon.SECTOR_SIZE), flash(beacon, StandInBeacon.SECTOR_SIZE));
        endRun();
    }

    @Test
    public void aFileWithRecordsTooLongToOpenProgramsNothing() throws Exception {
        beacon.updaterMode = true;
        // the updater holds the upper sectors, so the records read before the long one would fit
        Arrays.fill(beacon.usedSectors, 1, StandInBeacon.SECTORS, true);
        openFotaScreen();
        // Data records of 16, 16 and 32 bytes at 0x00010000, 0x00010010 and 0x00010020. The last
        // carries twice the data of the others.
        pick(SEGMENT + record(0, 0, counting(0, 16)) + record(0x10, 0, counting(16, 16)) + record(0x20, 0, counting(32, 32)) + EOF);
        activity.findViewById(R.id.StartFota).performClick();
        // The run must stop with the open error, and after 2000 more sector 0 must still read as
        // erased.
        assertTrue(Host.waitFor(() -> statuses.contains("Error while opening file"), 30000));
        Host.run(2000);
        assertArrayEquals(erased(StandInBeacon.SECTOR_SIZE), flash(beacon, StandInBeacon.SECTOR_SIZE));
        endRun();
    }

    @Test
    public void aRefusedSubscriptionEndsTheLinkUp() throws Exception {
        beacon.updaterMode = true;
        // A nonzero status answers the control point subscription, and the run must report that
        // the link-up failed.
        beacon.controlPointSubscribeStatus = 5;
        openFotaScreen();
        start(HEX);
        assertTrue(Host.waitFor(() -> statuses.contains("Error linkup failed"), 30000));
        endRun();
    }

    @Test
    public void aBeaconOutOfRangeEndsTheUpdateAsFailed() throws Exception {
        beacon.updaterMode = true;
        openFotaScreen();
        final List<String> shown = shownStatus();
        // The beacon leaves range after the screen has connected but before Start. The status view
        // must show the failure with code 133, and 500 later must never have shown Done.
        Host.outOfRange(beacon);
        start(HEX);
        assertTrue(Host.waitFor(() -> shown.contains("Update failed 133"), 30000));
        Host.run(500);
        assertTrue(shown.toString(), !shown.contains("Done"));
    }

    @Test
    public void anImageStartingInTheSecondSectorCountsEachPacketOnce() throws Exception {
        openFotaScreen();
        // SEGMENT plus records at 0x1000 and 0x1010 place 32 bytes from 0x00011000, as the shown
        // range 00011000 - 0001101F confirms.
        File file = pick(SEGMENT + record(0x1000, 0, counting(0, 16)) + record(0x1010, 0, counting(16, 16)) + EOF);
        assertEquals(file.getPath() + "\n00011000 - 0001101F", text(R.id.applicationFileName));
        activity.findViewById(R.id.StartFota).performClick();
        assertTrue(Host.waitFor(() -> statuses.contains("FOTA Download Finished"), 60000));
        // A 50% status must be among the broadcasts. The bytes must land at flash offset
        // SECTOR_SIZE, the start of the second sector.
        assertTrue(statuses.toString(), statuses.contains("FOTA Process: 50%"));
        assertArrayEquals(counting(0, 32), Arrays.copyOfRange(beacon.flash, StandInBeacon.SECTOR_SIZE, StandInBeacon.SECTOR_SIZE + 32));
    }

    @Test
    public void theUpdatersOwnSectorIsLeftAlone() throws Exception {
        // Sector 1 is marked as in use before the screen opens.
        beacon.usedSectors[1] = true;
        openFotaScreen();
        StringBuilder image = new StringBuilder(SEGMENT);
        // Records of 16 bytes from offset 0 up to SECTOR_SIZE + 32, each holding counting(at, 16).
        // The image fills sector 0 with byte i at offset i and runs 32 bytes into sector 1.
        for (int at = 0; at < StandInBeacon.SECTOR_SIZE + 32; at += 16) {
            image.append(record(at, 0, counting(at, 16)));
        }
        pick(image.append(EOF).toString());
        activity.findViewById(R.id.StartFota).performClick();
        assertTrue(Host.waitFor(() -> statuses.contains("FOTA Download Finished"), 60000));
        // Sector 0 holds the image, while the first 32 bytes of sector 1 stay 0xFF even though the
        // run finished.
        assertArrayEquals(counting(0, StandInBeacon.SECTOR_SIZE), flash(beacon, StandInBeacon.SECTOR_SIZE));
        assertArrayEquals(erased(32), Arrays.copyOfRange(beacon.flash, StandInBeacon.SECTOR_SIZE, StandInBeacon.SECTOR_SIZE + 32));
    }

    @Test
    public void aScreenLeftWithinASecondHoldsNoConnection() throws Exception {
        // InfoActivity is launched straight after the FOTA screen. After 2000, no BluetoothGatt
        // may exist for the beacon's device.
        activity = Host.launch(new Intent(Host.app(), BleFotaActivity.class).putExtra(BleFotaActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS));
        android.app.Activity info = Host.launch(new Intent(Host.app(), com.galmerio.layoutlibrary.InfoActivity.class));
        Host.run(2000);
        assertTrue(shadowOf(Host.adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
        info.finish();
        // Once InfoActivity finishes, the FOTA screen comes back, connects and reads the version.
        assertTrue(Host.waitFor(() -> "40.02.00.03".equals(text(R.id.applicationVersion)), 10000));
    }
}
