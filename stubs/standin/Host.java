/*
 * Tests drive everything through step(), which delivers advertisements, runs started services,
 * updates the connected list, sends the adapter and bond broadcasts and advances the main looper;
 * start must come first, as it resets the static lists the other calls share.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorviria.dorviria_ble_sdk_core.BleCoreService;
import com.galmerio.embeaconlib.bluetooth.EMBluetoothLeService;
import com.galmerio.embeaconlib.database.EMContentProvider;
import com.galmerio.embeaconlib.database.EMDatabase;
import com.galmerio.embeaconlib.embeaconspecific.Utils;
import com.galmerio.embeaconlib.parameters.Parameter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the host part of Android (see ANDROID-BUILD.md): what the platform does for the app
 * that Robolectric leaves out. The radio delivering the advertisements of the beacons in range, the
 * service binders, the content provider, the screens' lifecycle as the app starts and finishes
 * them or the device turns, IntentService intents run on a worker thread, the adapter-state and
 * bond-state broadcasts, the GATT links BluetoothManager lists, a beacon leaving range, the app
 * dying when any of its threads throws, and a user answering the system's prompts. It carries no
 * logic of the app.
 */
public final class Host {
    private static final long ADVERTISING_INTERVAL_MS = 100;

    private static final List<StandInBeacon> sInRange = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> sBondStates = new HashMap<>();
    private static final List<IntentService> sIntentServices = new CopyOnWriteArrayList<>();
    private static final Set<String> sConnected = new HashSet<>();
    /** The app's screens, the one showing first. */
    private static final Deque<ActivityController<? extends Activity>> sScreens = new ArrayDeque<>();
    private static long sLastAdvertising;
    private static int sAdapterState;
    private static volatile Throwable sCrash;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A fresh start of the app's process: its statics cleared, the provider installed, the
     * services bindable, Bluetooth on or off.
     */
    public static void start(boolean bluetoothOn) {
        setStatic(EMDatabase.class, "sDatabase", null);
        Utils.context = null;
        Parameter.mFactoryData.clear();
        sInRange.clear();
        sBondStates.clear();
        sIntentServices.clear();
        sConnected.clear();
        sScreens.clear();
        sCrash = null;
        // Android ends the app when any of its threads throws; Robolectric only prints it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sCrash = e);
        // Robolectric sets the clock back for each test: the beacons advertise at the first step.
        sLastAdvertising = SystemClock.uptimeMillis() - ADVERTISING_INTERVAL_MS;
        Robolectric.setupContentProvider(EMContentProvider.class);
        // Android calls onServiceDisconnected only when a bound service dies, not on unbind.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        bindable(EMBluetoothLeService.class);
        bindable(BleCoreService.class);
        shadowOf(adapter()).setEnabled(bluetoothOn);
        sAdapterState = adapter().getState();
    }

    /**
     * Android creates a bound service on the first bind and destroys it when the last client
     * unbinds; here each service is created once at start and every bind gets that same binder.
     */
    private static void bindable(Class<? extends Service> service) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), service),
                new ComponentName(app(), service), Robolectric.setupService(service).onBind(null));
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Beacons come in range: they advertise, and a connection to their address reaches them.
     */
    public static void inRange(StandInBeacon... beacons) {
        for (final StandInBeacon beacon : beacons) {
            sInRange.add(beacon);
            BluetoothDevice device = adapter().getRemoteDevice(beacon.address);
            shadowOf(device).setGattConnectionInterceptor(beacon::attach);
            shadowOf(device).setCreatedBond(true);
        }
    }

    /**
     * A beacon leaves range: it no longer advertises, and a connection to its address fails with
     * status 133, as Android reports a device that does not answer.
     */
    public static void outOfRange(StandInBeacon beacon) {
        sInRange.remove(beacon);
        // Android reports a failed connection to an absent device only after its own connection
        // attempt times out; here the 133 comes on the next turn of the main looper.
        shadowOf(adapter().getRemoteDevice(beacon.address)).setGattConnectionInterceptor(gatt ->
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
                        .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)));
    }

    /**
     * One turn of the world: the app ends if a thread of it threw, then the screen that finished,
     * the radio, the started services, the bond broadcasts, and 10 ms of the main looper.
     */
    public static void step() {
        if (sCrash != null) {
            throw new IllegalStateException("the app died", sCrash);
        }
        finishedScreen();
        long now = SystemClock.uptimeMillis();
        if (now - sLastAdvertising >= ADVERTISING_INTERVAL_MS) {
            sLastAdvertising = now;
            advertise();
        }
        runStartedServices();
        connectionStates();
        broadcastAdapterState();
        broadcastBondChanges();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Turns the world until the condition holds; false when it still fails after timeoutMs of real
     * time.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Turns the world for a span of the main looper's time.
     */
    public static void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    private static void advertise() {
        BluetoothLeScanner scanner = adapter().isEnabled() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            for (StandInBeacon beacon : sInRange) {
                // Android hands a callback only the results that pass its scan filters and
                // settings; here every registered callback gets every beacon in range, once per
                // 100 ms of looper time.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon.scanResult(adapter().getRemoteDevice(beacon.address)));
            }
        }
    }

    /**
     * Android runs each intent of an IntentService on the service's worker thread.
     */
    private static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<?> c = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(c)) {
                    IntentService service = (IntentService) Robolectric.buildService(c.asSubclass(IntentService.class), intent)
                            .create().startCommand(0, sIntentServices.size() + 1).get();
                    sIntentServices.add(service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static List<IntentService> intentServices() {
        return sIntentServices;
    }

    /**
     * Android's BluetoothManager lists the devices the app holds a GATT link to. The list changes
     * only when a link does, before the app hears of it, as the app reads it from its own threads.
     */
    static void connectionStates() {
        Set<String> connected = new HashSet<>();
        for (StandInBeacon beacon : sInRange) {
            if (beacon.connected()) {
                connected.add(beacon.address);
            }
        }
        if (connected.equals(sConnected)) {
            return;
        }
        sConnected.clear();
        sConnected.addAll(connected);
        ShadowBluetoothManager.reset();
        BluetoothManager manager = (BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE);
        for (String address : connected) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, adapter().getRemoteDevice(address));
        }
    }

    /**
     * Android tells the app when the adapter turns on or off.
     */
    private static void broadcastAdapterState() {
        int state = adapter().getState();
        if (state != sAdapterState) {
            app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, sAdapterState));
            sAdapterState = state;
        }
    }

    /**
     * After createBond Android tells the app of the new bond state.
     */
    private static void broadcastBondChanges() {
        for (StandInBeacon beacon : sInRange) {
            BluetoothDevice device = adapter().getRemoteDevice(beacon.address);
            int state = device.getBondState();
            Integer last = sBondStates.put(beacon.address, state);
            if (last != null && last != state) {
                app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, (int) last));
            }
        }
    }

    /**
     * Shows the activity the app started last, as Android does; null when none was started.
     */
    public static <T extends Activity> T startedActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return launch(intent);
    }

    /**
     * Shows the intent's activity, as Android does when the launcher or the app starts it: the
     * screen showing is paused, the new one created, started and resumed, then the one under it
     * stopped, and destroyed when it has finished.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        ActivityController<? extends Activity> under = sScreens.peek();
        if (under != null) {
            under.pause();
        }
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(c, intent).setup();
            sScreens.push(screen);
            if (under != null) {
                under.stop();
                if (under.get().isFinishing()) {
                    sScreens.remove(under);
                    under.destroy();
                }
            }
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device turns: Android saves the state of the screen showing and creates it anew.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rotate() {
        return (T) sScreens.peek().recreate().get();
    }

    /**
     * The screen showing has finished and started none: it is paused, the one under it restarted,
     * started and resumed, then the finished one stopped and destroyed.
     */
    private static void finishedScreen() {
        ActivityController<? extends Activity> top = sScreens.peek();
        Intent next = shadowOf(app()).peekNextStartedActivity();
        if (top == null || !top.get().isFinishing() || (next != null && next.getComponent() != null)) {
            return;
        }
        sScreens.pop();
        top.pause();
        ActivityController<? extends Activity> under = sScreens.peek();
        if (under != null) {
            under.restart().resume();
        }
        top.stop().destroy();
    }

    /**
     * The user taps a button of the dialog on top.
     */
    public static void tapDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        step();
    }

    /**
     * The user answers the system's permission prompt for the last request of the activity.
     */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        step();
    }

    /**
     * The user answers the system's prompt to turn Bluetooth on.
     */
    public static void answerBluetoothPrompt(Activity activity, boolean turnOn) {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (turnOn) {
            // On Android the adapter passes through a turning-on state before it is on, with a
            // broadcast for each; here it is on at once, so the next step sends a single change
            // from off to on.
            shadowOf(adapter()).setEnabled(true);
        }
        shadowOf(activity).receiveResult(prompt.intent, turnOn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        step();
    }

    /**
     * The user picks a file in the chooser the activity opened.
     */
    public static void pickFile(Activity activity, File file) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        step();
    }
}
