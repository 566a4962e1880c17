/*
 * Wraps an activity to look up the platform Bluetooth adapter, report whether it is switched on,
 * ask the user to switch it on, and find and request any runtime permissions in permissionList
 * that are not yet granted. setupBluetooth fills mBluetoothManager and mBluetoothAdapter.
 * isBluetoothAvailable, isEnabled and enableBluetooth each call it first, so the adapter is looked
 * up again on every call and is never touched when the lookup fails. Results come back to the
 * owning activity: the permission request in onRequestPermissionsResult with
 * PERMISSION_REQUEST_COARSE_LOCATION, and the enable request in onActivityResult with
 * REQUEST_ENABLE_BT.
 */
package com.galmerio.embcfinder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/*
 *  This class checks for the required set of Bluetooth permissions.
 *
 *  If there is a need for permissions, also shows a alert dialog box.
 */


public class CheckBluetoothPermissions {
    /**
     * Request code passed to requestPermissions for the whole batch of missing permissions, not
     * only location; the activity matches it in onRequestPermissionsResult.
     */
    final static public int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Request code for the system enable-Bluetooth screen, matched in onActivityResult; it shares
     * the value 1 with the permission code, which comes back through a separate callback.
     */
    final static int REQUEST_ENABLE_BT = 1;

    /**
     * Every runtime permission checked by needBluetoothPermissions and setBluetoothPermissions;
     * any one not granted leads to a request.
     */
    static final String[] permissionList = {   Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.BLUETOOTH_ADMIN,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE};
    /**
     * Filled by the latest setBluetoothPermissions call with the permissions still missing;
     * static, so shared by all instances.
     */
    static List<String> needPermissionList;

    private final static String TAG = "CheckBTPermissions";
    private static final String REQUEST_PERMISSIONS_WHO_PREFIX = "@android:requestPermissions:";
    Activity mActivity;
    boolean mIsEnabled;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;

    /**
     * Keeps the activity used for system services, permission checks and starting the enable
     * screen; the adapter is not looked up until a method needs it.
     */
    CheckBluetoothPermissions(Activity activity) {
        mActivity = activity;
    }

    // setup and shutdown the bluetooth adapter
    public boolean setupBluetooth() {
        Log.d(TAG, "setupBluetooth");
        // Starts true and is cleared by either failed lookup, so true means mBluetoothAdapter is
        // non-null afterwards.
        boolean flag = true;
        // Initializes Bluetooth adapter.
        mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            flag = false;
        } else {
            // getAdapter returns null on a device without Bluetooth support, which is reported as
            // a failure below.
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                flag = false;
            }
        }
        return flag;
    }

    public void unsetupBluetooth() {
        Log.d(TAG,"unsetupBluetooth");
    }

    /**
     * Checks to see if Bluetooth is available
     */
    public boolean isBluetoothAvailable() {
        if (setupBluetooth()) {
            // Stores the on/off state in mIsEnabled, whereas isEnabled below reads the adapter
            // without storing it.
            mIsEnabled = mBluetoothAdapter.isEnabled();
            return mIsEnabled;
        }
        return false;
    }

    /**
     * Checks if the permissions have been granted
     * @return true if permissions need to be asked for
     */
    public boolean needBluetoothPermissions() {
        boolean flag = false;
        // Stops at the first permission not granted, so true means at least one entry of
        // permissionList is missing and false means all are granted.
        for (String perm : permissionList) {
            if (mActivity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    // assuming that the permissions have been requested in manifest
    public boolean setBluetoothPermissions() {
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= 23) {
            // A fresh list on each call, so permissions granted since an earlier call are not
            // requested again.
            needPermissionList = new LinkedList<String>();
            for (String perm : permissionList) {
                if (mActivity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    needPermissionList.add(perm);
                }
            }
            // Nothing is shown or requested when every permission is already granted.
            if (needPermissionList.size() > 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Copied into a final array here so the dismiss listener requests exactly the
                // permissions missing at this point.
                final String[] permissions = needPermissionList.toArray(new String[needPermissionList.size()]);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect beacons.");
                builder.setPositiveButton(android.R.string.ok, null);
                // The system request starts on dismissal, whether by OK or by backing out, so the
                // explanation is always seen before the prompt.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        rrequestPermissions(permissions, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }
        // Returns true whatever happened, including below API 23, where no check runs.
        return true;
    }

    // Wrapper around requestPermissions, which needs API 23
    @TargetApi(23)
    public void rrequestPermissions(String[] permissions, int requestCode) {
        mActivity.requestPermissions(permissions,requestCode);
    }

    public boolean isEnabled() {
        if (setupBluetooth()) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    public boolean enableBluetooth() {
        if (setupBluetooth()) {
            // When the adapter is off, this opens the system screen asking to switch it on and
            // returns false; the outcome arrives later in the activity's onActivityResult under
            // REQUEST_ENABLE_BT.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                return true;
            }
        }
        // Also reached when setupBluetooth fails, so false means either no adapter or an enable
        // request still pending.
        return false;
    }

}
