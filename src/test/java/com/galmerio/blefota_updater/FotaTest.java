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

@RunWith(RobolectricTestRunner.class)
public class FotaTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    /** Two data records of 16 bytes at 0x00010000. */
    private static final String HEX = ":020000040001F9\r\n"
            + ":10000000000102030405060708090A0B0C0D0E0F78\r\n"
            + ":10001000101112131415161718191A1B1C1D1E1F68\r\n"
            + ":00000001FF\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StandInBeacon beacon = new StandInBeacon(ADDRESS, "EMBE00FOTA Beta");
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private BleFotaActivity activity;

    @Before
    public void setUp() {
        Host.start(true);
        Host.inRange(beacon);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(RunFotaService.BROADCAST_ACTION_FOTA_SUB_STATUS));
            }
        }, new android.content.IntentFilter(RunFotaService.BROADCAST_ACTION_FOTA_STATUS));
    }

    private void openFotaScreen() {
        Intent intent = new Intent(Host.app(), BleFotaActivity.class).putExtra(BleFotaActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS);
        activity = Host.launch(intent);
        assertTrue(Host.waitFor(() -> "40.02.00.03".equals(text(R.id.applicationVersion)), 10000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void start(String hex) throws Exception {
        File file = folder.newFile("app.hex");
        Files.write(file.toPath(), hex.getBytes(StandardCharsets.US_ASCII));
        activity.findViewById(R.id.applicationFileName).performClick();
        Host.pickFile(activity, file);
        assertEquals(file.getPath() + "\n00010000 - 0001001F", text(R.id.applicationFileName));
        activity.findViewById(R.id.StartFota).performClick();
    }

    private static byte[] flash(StandInBeacon beacon, int length) {
        return Arrays.copyOf(beacon.flash, length);
    }

    @Test
    public void updatesTheFirmware() throws Exception {
        openFotaScreen();
        assertEquals("Applicaton", text(R.id.applicationType));
        assertEquals("01.01.00.02", text(R.id.FOTAVersion));
        assertEquals("FOTA", text(R.id.FOTAType));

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
        start(HEX);
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.fotaProgressBar);
        assertTrue(Host.waitFor(() -> statuses.contains("FOTA Download Finished"), 60000));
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
        assertTrue(Host.waitFor(() -> "".equals(text(R.id.fotaStatusText)) && "40.02.00.03".equals(text(R.id.applicationVersion)), 10000));
        assertTrue(!beacon.updaterMode);
    }

    @Test
    public void corruptedHexFileProgramsNothing() throws Exception {
        beacon.updaterMode = true;
        openFotaScreen();
        // the checksum of the second data record is off by one
        start(HEX.replace("1F68\r\n", "1F69\r\n"));
        assertTrue(Host.waitFor(() -> statuses.contains("Hex file is corrupted"), 30000));
        Host.run(2000);
        assertTrue(statuses.toString(), !statuses.contains("Device Bonded."));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.fotaProgressBar)).getProgress());
        byte[] erased = new byte[StandInBeacon.SECTOR_SIZE];
        Arrays.fill(erased, (byte) 0xFF);
        assertArrayEquals(erased, flash(beacon, erased.length));
        // ends the run the device no longer serves
        ((RunFotaService) Host.intentServices().get(0)).finish();
    }

    @Test
    public void deviceWithoutFotaSaysSo() throws Exception {
        // the beacon's key was changed, so it does not reboot into its updater
        beacon.key = "OtherKey00".getBytes();
        openFotaScreen();
        start(HEX);
        assertTrue(Host.waitFor(() -> statuses.contains("FOTA Download Finished"), 60000));
        assertTrue(statuses.contains("Remote device " + ADDRESS + " doesnt support FOTA"));
        assertTrue(!beacon.updaterMode);
    }
}
