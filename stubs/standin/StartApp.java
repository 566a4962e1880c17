package standin;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.embcfinder.BeaconListActivity;
import com.galmerio.embcfinder.MainActivity;
import com.galmerio.embcfinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app, on the Android host of Robolectric: run with mvn -B test -Dtest=StartApp.
 * Two stand-in beacons are in range, the user accepts the permission and Bluetooth prompts, and
 * the beacon list is printed as the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.start(false);
        Host.inRange(new StandInBeacon("C0:FF:EE:00:00:01", "EMOTA Demo"),
                new StandInBeacon("C0:FF:EE:00:00:02", "EMBE00FOTA Demo"));

        MainActivity main = Host.launch(new Intent(Host.app(), MainActivity.class));
        Host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.answerPermissions(main, true);
        Host.answerBluetoothPrompt(main, true);
        BeaconListActivity list = Host.startedActivity();
        final ListView rows = (ListView) list.findViewById(R.id.beacon_list);
        Host.waitFor(() -> rows.getChildCount() == 2, 10000);

        System.out.println("Beacons in range:");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.printf("  %-20s %-18s %8s  %s%n", text(row, R.id.beacon_name), text(row, R.id.beacon_address),
                    text(row, R.id.beacon_rssi), text(row, R.id.beacon_kind));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
