/*
 * Drives BeaconParameterListActivity end to end against a StandInBeacon. The screen connects,
 * reads every slot into the database, lists the slots in a RecyclerView, and writes edits back to
 * the beacon's RAM or NVM. The helpers open the screen and wait for the status text and a full
 * list, tap rows or their icons, fill the latest dialog's EditText, and read the display view or
 * the edit table through the content resolver. Reads, writes and database updates complete after
 * the click that starts them, so Host.step, Host.run and Host.waitFor let that work finish before
 * assertions.
 */
package com.galmerio.emotaparameters;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.embeaconlib.database.EMContentProvider;
import com.galmerio.embeaconlib.database.EMParameterTable;
import com.galmerio.embeaconlib.database.EMParametersDisplayData;
import com.galmerio.layoutlibrary.LabeledSpinnerView;
import com.galmerio.layoutlibrary.LabeledTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Host;
import standin.StandInBeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall h1000dp screen lets all SLOTS rows be laid out at once, so getChildAt can reach every
 * slot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ParameterScreenTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final StandInBeacon beacon = new StandInBeacon(ADDRESS, "EMOTA Alpha");
    private BeaconParameterListActivity activity;

    @Before
    public void setUp() {
        Host.start(true);
        Host.inRange(beacon);
    }

    private void open() {
        Intent intent = new Intent(Host.app(), BeaconParameterListActivity.class)
                .putExtra(BeaconParameterListActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS)
                .putExtra(BeaconParameterListActivity.EXTRAS_DEVICE_NAME, "EMOTA Alpha");
        activity = Host.launch(intent);
    }

    private void readBeacon() {
        open();
        // Both conditions are required: the done status text and a row for every slot.
        assertTrue(Host.waitFor(() -> "Fetching parameters done".equals(status()) && list().getChildCount() == StandInBeacon.SLOTS, 10000));
    }

    /**
     * The slot list as the screen shows it now; it is built anew when the screen returns to it.
     */
    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.beaconparameters_list_recycle_view);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.loaderStatus)).getText().toString();
    }

    private String header(int id) {
        return ((LabeledTextView) activity.findViewById(id)).getValue();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean on(View row, int id) {
        // An icon counts as on only when its drawable was created from the beaconparameterliston
        // resource.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.beaconparameterliston;
    }

    private static int interval(byte[] slot) {
        // Reads the little-endian interval from bytes 2 and 3, both masked; for example 0xEE, 0x02
        // gives 750.
        return (slot[2] & 0xFF) | (slot[3] & 0xFF) << 8;
    }

    private int displayed(int index, String column) {
        // The index is concatenated into the selection while the address is bound as an argument;
        // only the first matching row is read.
        Cursor c = activity.getContentResolver().query(EMParametersDisplayData.TABLE_CONTENT_URI(), null,
                "DEVICEADDRESS = ? AND PARAMETER_INDEX = " + index, new String[]{ADDRESS}, null);
        c.moveToFirst();
        int value = c.getInt(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }

    @Test
    public void readsTheBeacon() {
        readBeacon();
        assertEquals(ADDRESS, header(R.id.beaconAddress));
        assertEquals("001099527290816", header(R.id.beaconSerialNumber));
        assertEquals("EMOTA Alpha", header(R.id.beaconName));
        assertEquals("01.00.01.00 03.00.02.40.", header(R.id.beaconVersion));

        String[] kinds = {"EMOTA", "iBeacon", "EM Beacon", "Eddystone URL", "Blank", "Blank"};
        for (int i = 0; i < kinds.length; i++) {
            View row = list().getChildAt(i);
            assertEquals(String.valueOf(i), text(row, R.id.packetId));
            assertEquals(kinds[i], text(row, R.id.packetType));
            // The active icon is on only for a slot that is not all zeros and whose byte 7 is
            // non-zero, the byte the later tests toggle. The blank slots 4 and 5 therefore show
            // off.
            assertEquals(!Arrays.equals(beacon.ram[i], new byte[StandInBeacon.SLOT_SIZE]) && beacon.ram[i][7] != 0, on(row, R.id.imageActive));
            assertTrue(!on(row, R.id.imageEdited));
        }
    }

    private void enterInDialog(String value) {
        // Uses the most recent dialog and finds its first EditText anywhere in the view tree. Then
        // it confirms with the positive button and steps so the entry is handled.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = editText(dialog.getWindow().getDecorView());
        edit.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.step();
    }

    /**
     * Searches depth first and returns null when the tree holds no EditText.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps a view of a row of the list, the row itself for id 0.
     */
    private void tap(int row, int id) {
        // Rows come from the current list, so a tap made after returning to the list hits the
        // rebuilt rows.
        View view = list().getChildAt(row);
        (id == 0 ? view : view.findViewById(id)).performClick();
        Host.step();
    }

    private void setStoredKey(String key) {
        // commit writes synchronously, so the next write already sees this key.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_update_key_key), key).commit();
    }

    private String storedKey() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.pref_update_key_key), null);
    }

    @Test
    public void editsAnIntervalThroughItsDialogAndWritesItToRam() {
        readBeacon();
        // Row 1 opens its detail, where the interval reads 500 once loaded.
        tap(1, 0);
        final LabeledTextView interval = (LabeledTextView) activity.findViewById(R.id.AdvertisementInterval);
        assertTrue(Host.waitFor(() -> "500".equals(interval.getValue()), 5000));

        interval.performClick();
        // 20000 is refused: after the pause the stored interval is still 500.
        enterInDialog("20000");
        Host.run(500);
        assertEquals(500, displayed(1, "INTERVAL"));

        interval.performClick();
        enterInDialog("750");
        assertTrue(Host.waitFor(() -> displayed(1, "INTERVAL") == 750, 5000));
        // OK returns to the list, where slot 1 now shows its edited icon.
        activity.findViewById(R.id.detailOK).performClick();
        assertTrue(Host.waitFor(() -> list().getChildCount() == StandInBeacon.SLOTS && on(list().getChildAt(1), R.id.imageEdited), 5000));

        // Writing RAM sends the edit, and the beacon's slot 1 interval becomes 750.
        shadowOf(activity).clickMenuItem(R.id.menu_write_ram);
        assertTrue(Host.waitFor(() -> interval(beacon.ram[1]) == 750, 10000));
    }

    private byte[] edited(int index) {
        // Returns the data blob of a slot's edit row, or null when no edit row exists.
        Cursor c = activity.getContentResolver().query(EMParameterTable.TABLE_EDIT_CONTENT_URI(), null,
                "PARAMETER_INDEX = " + index, null, null);
        byte[] data = c.moveToFirst() ? c.getBlob(c.getColumnIndexOrThrow(EMParameterTable.DATA_COLUMN)) : null;
        c.close();
        return data;
    }

    private LabeledTextView url() {
        return (LabeledTextView) activity.findViewById(R.id.EMOUKD_EURL_URL);
    }

    @Test
    public void cancelBringsBackTheSlotsOwnValue() {
        readBeacon();
        final byte[] slot = beacon.ram[3].clone();
        tap(3, 0);
        assertTrue(Host.waitFor(() -> "https://www.example.com/".equals(url().getValue()), 5000));
        url().performClick();
        enterInDialog("http://emdev.org/x");
        url().performClick();
        enterInDialog("http://emdev.org/y");
        // The wait ends once the stored edit holds the second entry's last character, 'y'. It sits
        // at index 7 of the encoded URL body, as in EDURLParameterTest.
        assertTrue(Host.waitFor(() -> edited(3)[StandInBeacon.COMMON_SIZE + 7] == 'y', 5000));

        activity.findViewById(R.id.detailCancel).performClick();
        // Cancel discards both entries, and the edit row returns to the slot's bytes as read.
        assertTrue(Host.waitFor(() -> list().getChildCount() == StandInBeacon.SLOTS && Arrays.equals(slot, edited(3)), 5000));
        tap(3, 0);
        assertTrue(Host.waitFor(() -> "https://www.example.com/".equals(url().getValue()), 5000));
    }

    @Test
    public void activeIconTogglesAndFactoryIconResetsASlot() {
        readBeacon();
        // Slot 2 is inactive as read. Tapping its active icon turns the slot on and marks it
        // edited.
        tap(2, R.id.imageActive);
        assertTrue(Host.waitFor(() -> on(list().getChildAt(2), R.id.imageActive) && on(list().getChildAt(2), R.id.imageEdited), 5000));

        // Slot 1 differs from its factory copy, so its factory icon is on. Tapping it copies the
        // factory slot in: the icon goes off, the slot is marked edited and the interval becomes
        // the factory 1000.
        assertTrue(on(list().getChildAt(1), R.id.imageFactory));
        tap(1, R.id.imageFactory);
        assertTrue(Host.waitFor(() -> !on(list().getChildAt(1), R.id.imageFactory) && on(list().getChildAt(1), R.id.imageEdited), 5000));
        assertEquals(1000, displayed(1, "INTERVAL"));
    }

    @Test
    public void refusedWriteAsksForTheKey() {
        readBeacon();
        // A stored key the beacon does not accept makes the next write fail.
        setStoredKey("WrongKey00");
        tap(2, R.id.imageActive);
        assertTrue(Host.waitFor(() -> on(list().getChildAt(2), R.id.imageEdited), 5000));

        shadowOf(activity).clickMenuItem(R.id.menu_write_ram);
        // The refused write shows a toast and leaves byte 7 of slot 2 at 0 in RAM. It also opens a
        // prompt titled for the key.
        assertTrue(Host.waitFor(() -> "Beacon is locked".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, beacon.ram[2][7]);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Beacon key", ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // The key entered in the prompt is stored in preferences, and the repeated write succeeds.
        enterInDialog("EMMicroEnt");
        assertEquals("EMMicroEnt", storedKey());
        shadowOf(activity).clickMenuItem(R.id.menu_write_ram);
        assertTrue(Host.waitFor(() -> beacon.ram[2][7] == 1, 10000));
    }

    @Test
    public void setsANewKeyOnTheBeacon() {
        readBeacon();
        // Setting a key both changes it on the beacon and stores it, so each outcome is awaited on
        // its own.
        shadowOf(activity).clickMenuItem(R.id.set_key);
        enterInDialog("NewKey1234");
        assertTrue(Host.waitFor(() -> Arrays.equals("NewKey1234".getBytes(), beacon.key), 5000));
        assertTrue(Host.waitFor(() -> "NewKey1234".equals(storedKey()), 5000));
    }

    @Test
    public void leavingWithWriteNvmWritesRebootsAndCloses() {
        readBeacon();
        tap(2, R.id.imageActive);
        assertTrue(Host.waitFor(() -> on(list().getChildAt(2), R.id.imageEdited), 5000));

        // Back with an unsaved edit opens the leave dialog. Choosing NVM and confirming writes the
        // edit, reboots the beacon and closes the screen.
        activity.onBackPressed();
        Host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.backdialogwriteNVM).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.waitFor(activity::isDestroyed, 10000));
        // NVM holds the edit, and the reboot must not undo it.
        assertEquals(1, beacon.nvm[2][7]);
        // the reboot brought RAM back from NVM
        assertArrayEquals(beacon.nvm[2], beacon.ram[2]);
    }

    @Test
    public void settingsKeepTheKeyTheNextWriteUses() {
        readBeacon();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The first preference is the key. Its dialog stores the value the next RAM write must
        // use.
        android.preference.PreferenceActivity settings = Host.startedActivity();
        android.widget.ListView prefs = settings.getListView();
        Host.step();
        prefs.performItemClick(prefs.getChildAt(0), 0, prefs.getItemIdAtPosition(0));
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText("NewKey1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.step();
        assertEquals("NewKey1234", storedKey());
        settings.onBackPressed();
        Host.step();

        // The beacon now requires the new key, so the write below succeeds only if the screen uses
        // the key saved in settings.
        beacon.key = "NewKey1234".getBytes();
        tap(2, R.id.imageActive);
        assertTrue(Host.waitFor(() -> on(list().getChildAt(2), R.id.imageEdited), 5000));
        shadowOf(activity).clickMenuItem(R.id.menu_write_ram);
        assertTrue(Host.waitFor(() -> beacon.ram[2][7] == 1, 10000));
    }

    @Test
    public void infoShowsTheVersionAndOpensLinks() {
        readBeacon();
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        com.galmerio.layoutlibrary.InfoActivity info = Host.startedActivity();
        assertEquals("Version 2.0.0 (48)", ((TextView) info.findViewById(R.id.versionname)).getText().toString());
        // The link row starts an ACTION_VIEW intent whose data is the url_emdev_web string
        // resource.
        info.findViewById(R.id.ll_emdev).performClick();
        Intent browser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(info.getString(R.string.url_emdev_web), browser.getDataString());
    }

    @Test
    public void deviceWithoutEmotaServiceSaysSo() {
        // A beacon without the EMOTA service, in updater mode, makes the screen report
        // beacon_not_ota in both the status and a toast.
        beacon.emotaService = false;
        beacon.updaterMode = true;
        open();
        assertTrue(Host.waitFor(() -> activity.getString(R.string.beacon_not_ota).equals(status()), 10000));
        assertEquals(activity.getString(R.string.beacon_not_ota), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesASlotsKindAndItsEmotaName() {
        readBeacon();
        // Opening blank slot 4 creates an edit row from the factory EM beacon slot, shown by
        // EDITED 1 and an interval of 1000.
        tap(4, 0);
        // The spinner itself is the second child of the LabeledSpinnerView. Choosing EMOTA changes
        // the stored type and shows the EMOTA fields.
        LabeledSpinnerView kind = (LabeledSpinnerView) activity.findViewById(R.id.spinnerAdvertisementType);
        // a blank slot is edited from the factory EM beacon slot
        final LabeledTextView interval = (LabeledTextView) activity.findViewById(R.id.AdvertisementInterval);
        assertTrue(Host.waitFor(() -> displayed(4, "EDITED") == 1 && "1000".equals(interval.getValue()), 5000));
        ((Spinner) kind.getChildAt(1)).setSelection(StandInBeacon.EMOTA);
        assertTrue(Host.waitFor(() -> displayed(4, "ADVERTISEMENTTYPE") == StandInBeacon.EMOTA
                && activity.findViewById(R.id.ParametersEMOTA).getVisibility() == View.VISIBLE, 5000));

        activity.findViewById(R.id.EMOUKD_EMOTA_NAME).performClick();
        enterInDialog("EMOTA Two");
        activity.findViewById(R.id.detailOK).performClick();
        assertTrue(Host.waitFor(() -> list().getChildCount() == StandInBeacon.SLOTS
                && "EMOTA".equals(text(list().getChildAt(4), R.id.packetType)), 5000));

        shadowOf(activity).clickMenuItem(R.id.menu_write_ram);
        // After the RAM write, byte 0 of slot 4 holds the kind, and the 9-byte name follows the
        // common header.
        assertTrue(Host.waitFor(() -> beacon.ram[4][0] == StandInBeacon.EMOTA
                && "EMOTA Two".equals(new String(beacon.ram[4], StandInBeacon.COMMON_SIZE, 9)), 10000));
    }

    @Test
    public void menuRebootsTheBeaconIntoItsUpdater() {
        readBeacon();
        // Rebooting into the updater closes the screen and leaves the beacon in updater mode.
        shadowOf(activity).clickMenuItem(R.id.menu_reboot_fota);
        assertTrue(Host.waitFor(activity::isDestroyed, 10000));
        assertTrue(beacon.updaterMode);
    }

    /**
     * Counts the observers registered on a URI, to show that the screen leaves none behind.
     */
    private static int observers(android.net.Uri uri) {
        return shadowOf(Host.app().getContentResolver()).getContentObservers(uri).size();
    }

    @Test
    public void aClosedDetailAndATurnedScreenLeaveTheListAndNoObservers() {
        readBeacon();
        // Counted before the detail opens, so the detail's and the old screen's observers must all
        // be unregistered for the counts to match afterwards.
        int slotObservers = observers(EMContentProvider.Constants.PARAMETER_CONTENT_URI);
        int editObservers = observers(EMContentProvider.Constants.PARAMETER_EDIT_CONTENT_URI);
        tap(1, 0);
        final LabeledTextView interval = (LabeledTextView) activity.findViewById(R.id.AdvertisementInterval);
        assertTrue(Host.waitFor(() -> "500".equals(interval.getValue()), 5000));
        activity.findViewById(R.id.detailOK).performClick();
        assertTrue(Host.waitFor(() -> list() != null && list().getChildCount() == StandInBeacon.SLOTS, 5000));
        assertEquals(editObservers, observers(EMContentProvider.Constants.PARAMETER_EDIT_CONTENT_URI));

        // Rotation yields a new activity that reads the beacon again, while the old activity's
        // observer on PARAMETER_CONTENT_URI must be gone.
        activity = Host.rotate();
        assertTrue(Host.waitFor(() -> list() != null && list().getChildCount() == StandInBeacon.SLOTS
                && "Fetching parameters done".equals(status()), 10000));
        assertEquals(slotObservers, observers(EMContentProvider.Constants.PARAMETER_CONTENT_URI));
    }

    @Test
    public void theLeaveDialogSurvivesTurning() {
        readBeacon();
        // The leave dialog opened before rotating must reappear on the new activity, still naming
        // the beacon. Discarding then closes the screen.
        activity.onBackPressed();
        Host.step();
        activity = Host.rotate();
        Host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.description)).getText().toString().contains("EMOTA Alpha"));
        dialog.findViewById(R.id.backdialogdiscard).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(activity::isDestroyed, 10000));
    }

    @Test
    public void anEditIsCheckedInTheFormatItComesIn() {
        readBeacon();
        tap(1, 0);
        final LabeledTextView interval = (LabeledTextView) activity.findViewById(R.id.AdvertisementInterval);
        assertTrue(Host.waitFor(() -> "500".equals(interval.getValue()), 5000));
        // 0x3000 is past the longest interval
        interval.onSetValue("3000", "0x");
        // onSetValue with the 0x format reads the text as hex. After the pause the refused value
        // has left the interval at 500.
        Host.run(500);
        assertEquals(500, displayed(1, "INTERVAL"));

        // the slot becomes an AltBeacon one, from the factory AltBeacon slot
        ((Spinner) ((LabeledSpinnerView) activity.findViewById(R.id.spinnerAdvertisementType)).getChildAt(1)).setSelection(StandInBeacon.ALTBEACON);
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.ParametersAltBeacon).getVisibility() == View.VISIBLE, 5000));
        // Two bytes at offsets 21 and 22 after the common header of the factory ALTBEACON slot.
        // The edit must hold them before the hex entry is tried.
        final byte[] major = Arrays.copyOfRange(beacon.factory[StandInBeacon.ALTBEACON], StandInBeacon.COMMON_SIZE + 21, StandInBeacon.COMMON_SIZE + 23);
        assertTrue(Host.waitFor(() -> Arrays.equals(major, Arrays.copyOfRange(edited(1), StandInBeacon.COMMON_SIZE + 21, StandInBeacon.COMMON_SIZE + 23)), 5000));
        // 0x10000 does not fit two bytes
        ((LabeledTextView) activity.findViewById(R.id.EMOUKD_ALT_MAJOR)).onSetValue("10000", "0x");
        Host.run(500);
        // The refused hex entry leaves those two bytes as they were.
        assertArrayEquals(major, Arrays.copyOfRange(edited(1), StandInBeacon.COMMON_SIZE + 21, StandInBeacon.COMMON_SIZE + 23));
    }

    @Test
    public void bluetoothResetReconnects() {
        readBeacon();
        // The first read used exactly one GATT connection to the beacon.
        assertEquals(1, shadowOf(Host.adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        // a visit to Settings stops the screen; coming back restarts it
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        android.app.Activity settings = Host.startedActivity();
        settings.onBackPressed();
        Host.step();
        // The screen was restarted after settings, so turning the adapter off and on must make it
        // connect again. That gives a second GATT connection and a new read through to done.
        shadowOf(Host.adapter()).setEnabled(false);
        Host.step();
        shadowOf(Host.adapter()).setEnabled(true);
        assertTrue(Host.waitFor(() -> shadowOf(Host.adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size() == 2
                && "Fetching parameters done".equals(status()), 10000));
    }
}
