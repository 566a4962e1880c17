/*
 * Covers the path from MainActivity to BeaconListActivity and what the list then does.
 * MainActivity shows the app's notice, then the permission request and the Bluetooth prompt. A
 * refusal limits or closes the app, while granting both starts the list. The tests then check the
 * rows for two beacons in range, the sort dialog's kind filter, the screen a tap opens for each
 * beacon kind, and RSSI updates after returning from a beacon's screen.
 */
package com.galmerio.embcfinder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.blefota_updater.BleFotaActivity;
import com.galmerio.emotaparameters.BeaconParameterListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.StandInBeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconListTest {
    private static final String EMOTA_ADDRESS = "C0:FF:EE:00:00:01";
    private static final String FOTA_ADDRESS = "C0:FF:EE:00:00:02";
    /**
     * The two names give the two kinds the list shows, EMOTA and FOTA. startList expects this
     * beacon in row 0 and the other in row 1.
     */
    private final StandInBeacon emota = new StandInBeacon(EMOTA_ADDRESS, "EMOTA Alpha");
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start(false);
        Host.inRange(emota, new StandInBeacon(FOTA_ADDRESS, "EMBE00FOTA Beta"));
        main = Host.launch(new Intent(Host.app(), MainActivity.class));
        // the app's own notice before the system asks for the permissions
        Host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Grants the permissions and turns Bluetooth on, after which MainActivity finishes and the
     * list screen has been started. Returns only once both beacons have rows.
     */
    private ListView startList() {
        Host.answerPermissions(main, true);
        Host.answerBluetoothPrompt(main, true);
        assertTrue(main.isFinishing());
        BeaconListActivity list = Host.startedActivity();
        final ListView rows = (ListView) list.findViewById(R.id.beacon_list);
        assertTrue(Host.waitFor(() -> rows.getChildCount() == 2, 10000));
        return rows;
    }

    /**
     * Only the system's prompts were started, none of the app's screens.
     */
    private static void assertNoScreenStarted() {
        Intent started;
        // Drains the queue of started activities, so a later getNextStartedActivity sees only what
        // starts afterwards. The system prompts are implicit intents with no component.
        while ((started = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheBeaconsInRange() {
        ListView rows = startList();
        View emota = rows.getChildAt(0);
        assertEquals("EMOTA Alpha", text(emota, R.id.beacon_name));
        assertEquals(EMOTA_ADDRESS, text(emota, R.id.beacon_address));
        assertEquals("-59 dBm", text(emota, R.id.beacon_rssi));
        assertEquals("EMOTA", text(emota, R.id.beacon_kind));
        assertEquals("FOTA", text(rows.getChildAt(1), R.id.beacon_kind));
    }

    @Test
    public void refusedPermissionsLimitTheApp() {
        // Refusing shows the app's dialog titled Functionality limited, read through the appcompat
        // title view, and starts no screen of the app.
        Host.answerPermissions(main, false);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Functionality limited", ((TextView) notice.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNoScreenStarted();
    }

    @Test
    public void bluetoothLeftOffClosesTheApp() {
        // With Bluetooth left off, MainActivity finishes without starting the list.
        Host.answerPermissions(main, true);
        Host.answerBluetoothPrompt(main, false);
        assertTrue(main.isFinishing());
        assertNoScreenStarted();
    }

    @Test
    public void sortDialogFiltersAndSorts() {
        final ListView rows = startList();
        BeaconListActivity list = (BeaconListActivity) rows.getContext();
        // The menu click opens the sort dialog, which is taken as the latest dialog after one
        // Host.step.
        shadowOf(list).clickMenuItem(R.id.menu_sort);
        Host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView kinds = (RecyclerView) dialog.findViewById(R.id.beacontype_list_recycle_view);
        // only EMOTA beacons, by name descending
        for (int i = 0; i < kinds.getChildCount(); i++) {
            CheckBox box = (CheckBox) kinds.getChildAt(i).findViewById(R.id.LTVCheckbox);
            // Boxes are clicked rather than set, because LabeledCheckBox, whose box has this id,
            // reports only clicks. Only boxes whose state differs from the target are clicked, so
            // the outcome does not depend on the defaults.
            if (box.isChecked() != (i == 6)) {
                box.performClick();
            }
        }
        ((Spinner) dialog.findViewById(R.id.sortField)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.sortDirection)).setSelection(1);
        Host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Only the EMOTA beacon passes the filter, leaving one row.
        assertTrue(Host.waitFor(() -> rows.getChildCount() == 1, 5000));
        assertEquals("EMOTA Alpha", text(rows.getChildAt(0), R.id.beacon_name));
    }

    /**
     * On a 320 by 240 dp screen the dialog has room for only a few kind rows, and the activity is
     * rotated while the dialog is open.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void sortDialogOnASmallScreenSurvivesTurningAndKeepsScrolledRows() {
        ListView rows = startList();
        shadowOf((BeaconListActivity) rows.getContext()).clickMenuItem(R.id.menu_sort);
        Host.step();
        // Rotation yields a new list activity. The dialog is looked up afterwards, and the result
        // is checked on the new activity's list rather than on rows.
        final BeaconListActivity list = Host.rotate();
        Host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView kinds = (RecyclerView) dialog.findViewById(R.id.beacontype_list_recycle_view);
        // only a few rows fit: the FOTA row is the last, out of sight until scrolled to
        kinds.scrollToPosition(7);
        Host.step();
        // findViewHolderForAdapterPosition gives null for a row not laid out, hence the scroll and
        // step first. The click clears the FOTA kind, so only EMOTA remains.
        kinds.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.LTVCheckbox).performClick();
        Host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        final ListView turned = (ListView) list.findViewById(R.id.beacon_list);
        assertTrue(Host.waitFor(() -> turned.getChildCount() == 1
                && "EMOTA Alpha".equals(text(turned.getChildAt(0), R.id.beacon_name)), 5000));
    }

    @Test
    public void tapOpensTheScreenOfTheBeaconsKind() {
        ListView rows = startList();
        // Row 0 opens BeaconParameterListActivity with the beacon's address and name as extras.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(BeaconParameterListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(EMOTA_ADDRESS, intent.getStringExtra(BeaconParameterListActivity.EXTRAS_DEVICE_ADDRESS));
        assertEquals("EMOTA Alpha", intent.getStringExtra(BeaconParameterListActivity.EXTRAS_DEVICE_NAME));

        // Row 1 opens BleFotaActivity with the address.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(BleFotaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FOTA_ADDRESS, intent.getStringExtra(BleFotaActivity.EXTRAS_DEVICE_ADDRESS));
    }

    @Test
    public void listStaysLiveAfterABeaconsScreen() {
        final ListView rows = startList();
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        // The parameter screen runs for 1000 before back is pressed.
        BeaconParameterListActivity screen = Host.startedActivity();
        Host.run(1000);
        // back, leaving without writing
        screen.onBackPressed();
        Host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In the back dialog, discard is chosen before OK, and the screen must then be destroyed
        // within 10000.
        dialog.findViewById(com.galmerio.emotaparameters.R.id.backdialogdiscard).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> screen.isDestroyed(), 10000));

        // A changed RSSI on the beacon must appear in the list's first row, so the list keeps
        // updating after the beacon's screen has closed.
        emota.rssi = -30;
        assertTrue(Host.waitFor(() -> "-30 dBm".equals(text(rows.getChildAt(0), R.id.beacon_rssi)), 10000));
    }
}
