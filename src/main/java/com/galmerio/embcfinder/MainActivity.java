/*
 * Launcher activity that lets the user into BeaconListActivity only once Bluetooth is present,
 * permitted and switched on. onCreate picks one of several paths by API level and state. Each path
 * that can go on ends in startMainApp or in a permission or enable request. Those answers arrive
 * in onRequestPermissionsResult or onActivityResult, which then start the main app or finish.
 * startMainApp launches the list and finishes this activity, so back navigation from the list does
 * not return here.
 */
package com.galmerio.embcfinder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

/*
 *  Main entry point of this application
 *
 *  Checks for app permissions, shows dialog if it needs them, then calls
 *      startMainApp();
 *
 *  Manages startMainApp to be called in one place
 */

public class MainActivity extends AppCompatActivity {
    private final static String TAG = "MainActivity";
    CheckBluetoothPermissions mCheckBluetoothPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        mCheckBluetoothPermissions = new CheckBluetoothPermissions(this);

        // Below API 23 permissions are granted at install time, so only the adapter state matters;
        // with no adapter, enableBluetooth returns false without acting and the activity stays
        // open.
        if(Build.VERSION.SDK_INT < 23)
        {
            if (!mCheckBluetoothPermissions.isEnabled()) {
                mCheckBluetoothPermissions.enableBluetooth();
            } else {
                startMainApp();
            }
        }
        else if (!mCheckBluetoothPermissions.setupBluetooth()) {
            // From API 23 on, a device without a Bluetooth manager or adapter ends the activity at
            // once.
            MakeToast("no bluetooth");
            finish();
        }

        else if (!mCheckBluetoothPermissions.needBluetoothPermissions()) {
            // All permissions granted: continue directly, or ask to switch Bluetooth on and wait
            // for onActivityResult.
            MakeToast("permissions OK");
            if (mCheckBluetoothPermissions.isEnabled()) {
                startMainApp();
            } else {
                mCheckBluetoothPermissions.enableBluetooth();
                MakeToast("permissions ok enableBluetooth");
            }
        } else {
            // Some permission missing: shows the explanation dialog whose dismissal requests them;
            // its return value is always true and is ignored.
            mCheckBluetoothPermissions.setBluetoothPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CheckBluetoothPermissions.PERMISSION_REQUEST_COARSE_LOCATION: {
                // Only the first result is checked, which belongs to the first permission still
                // missing when the request was built; an empty array, given when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    if (!mCheckBluetoothPermissions.isEnabled()) {
                        mCheckBluetoothPermissions.enableBluetooth();
                    } else {
                        startMainApp();
                    }
                } else {
                    // On denial the activity stays open behind a notice whose dismiss listener
                    // does nothing, so the main app neither starts nor does this activity finish.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    public void startMainApp() {
        Log.d(TAG, "startMainApp");
        // unsetupBluetooth only logs; the adapter fields stay set.
        mCheckBluetoothPermissions.unsetupBluetooth();
        Intent detailIntent = new Intent(this, BeaconListActivity.class);
        startActivity(detailIntent);
        this.finish();
    }

    private void MakeToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    private void MakeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, String.format("onActivityResult %d %d",requestCode,resultCode));
        switch (requestCode) {
            case CheckBluetoothPermissions.REQUEST_ENABLE_BT:
                // RESULT_OK alone is not relied on: the adapter is queried again before
                // continuing, and a refusal or a failed check finishes the activity.
                if ((resultCode == RESULT_OK) && mCheckBluetoothPermissions.isEnabled()) {
                    Log.d(TAG, "onActivityResult bluetooth is enabled");
                    startMainApp();
                    return;
                }
                Log.d(TAG, "onActivityResult bluetooth is not enabled");
                this.finish();
                break;
        }
    }
}
