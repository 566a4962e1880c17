package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for a beacon (see STANDIN.md): the device side of the protocols the app speaks, not a
 * rebuilt beacon. It holds real state (RAM and NVM slots, factory slots, unlock key, version, flash
 * memory) and answers the app's GATT writes through Robolectric's Bluetooth shadows.
 *
 * Application mode offers the EMOTA service; the FOTA updater mode offers the ALPW FOTA service as
 * well and advertises a name starting EMBE00FOTA. A reboot drops the link and applies the new mode.
 */
public class StandInBeacon {
    public static final UUID EMOTA_SERVICE = UUID.fromString("F0000A80-DE94-078F-E311-35B1EE4FDB15");
    public static final UUID EMOTA_CONTROL = UUID.fromString("F1000A80-DE94-078F-E311-35B1EE4FDB15");
    public static final UUID EMOTA_DATA = UUID.fromString("F2000A80-DE94-078F-E311-35B1EE4FDB15");
    public static final UUID EMOTA_UNLOCK = UUID.fromString("F3000A80-DE94-078F-E311-35B1EE4FDB15");
    public static final UUID FOTA_SERVICE = UUID.fromString("00005C01-0000-0041-4C50-574953450000");
    public static final UUID FOTA_PACKET = UUID.fromString("00005C02-0000-0041-4C50-574953450000");
    public static final UUID FOTA_FLASH_CONTENT = UUID.fromString("00005C04-0000-0041-4C50-574953450000");
    public static final UUID FOTA_CONTROL_POINT = UUID.fromString("00005C05-0000-0041-4C50-574953450000");
    public static final UUID FOTA_MODE = UUID.fromString("00005C06-0000-0041-4C50-574953450000");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int SLOT_SIZE = 40, COMMON_SIZE = 14, SLOTS = 6;
    /** Slot kinds, AdvertisementTypes_Enum. */
    public static final int EMBEACON = 0, IDDATA = 1, ALTBEACON = 2, EDDYSTONE_UID = 3, EDDYSTONE_URL = 4, EMOTA = 10;
    /** EMOERR_* codes of the error answer 80 code. */
    private static final int ERR_IDX = 2, ERR_UKD = 3, ERR_LOCKED = 6, ERR_BADCMD = 7;
    public static final int FLASH_BASE = 0x00010000, SECTOR_SIZE = 0x1000, SECTORS = 4;

    public final String address;
    private final String mApplicationName;
    public final byte[][] ram = new byte[SLOTS][];
    public byte[][] nvm;
    public final byte[][] factory;
    public byte[] key = "EMMicroEnt".getBytes(StandardCharsets.US_ASCII);
    /** Boot, application and FOTA version, 4 bytes each, the last byte of each its type. */
    public final byte[] version = {0x01, 0x00, 0x01, 0x00, 0x03, 0x00, 0x02, 0x40, 0x02, 0x00, 0x01, 0x01};
    public final byte[] flash = new byte[SECTORS * SECTOR_SIZE];
    /** Sectors the updater holds for itself; it reports them used. */
    public final boolean[] usedSectors = new boolean[SECTORS];
    /** The status a subscription to the FOTA control point is answered with, 5 where it asks for an authenticated link. */
    public int controlPointSubscribeStatus = BluetoothGatt.GATT_SUCCESS;
    /** A beacon that, once FOTA mode is off, keeps the link until the central drops it and reboots later. */
    public boolean keepsLinkAfterUpdate;
    public boolean updaterMode;
    /** A device sold without the EMOTA service has only its updater. */
    public boolean emotaService = true;
    public int rssi = -59;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Link mLink;

    /**
     * A beacon in application mode advertising the given name, its slots filled as shipped.
     */
    public StandInBeacon(String address, String name) {
        this.address = address;
        mApplicationName = name;
        ram[0] = slot(EMOTA, 1000, 0, 1, ascii("EMOTA " + address.substring(12), 14));
        ram[1] = slot(IDDATA, 500, -4, 1, concat(hex("00112233445566778899AABBCCDDEEFF"), new byte[]{1, 0, 2, 0}));
        ram[2] = slot(EMBEACON, 2000, 0, 0, concat(new byte[]{1, 2}, ascii("01", 2), new byte[]{0x5A, 0x00}, ascii("EMBeacon", 14)));
        ram[3] = slot(EDDYSTONE_URL, 1000, 0, 1, concat(new byte[]{1}, ascii("example\u0000", 17), new byte[]{8}));
        ram[4] = new byte[SLOT_SIZE];
        ram[5] = new byte[SLOT_SIZE];
        nvm = copy(ram);
        factory = new byte[][]{
                slot(EMBEACON, 1000, 0, 1, concat(new byte[]{0, 0}, ascii("01", 2), new byte[]{0x5A, 0x00}, ascii("EMBeacon", 14))),
                slot(IDDATA, 1000, 0, 1, concat(hex("00112233445566778899AABBCCDDEEFF"), new byte[]{1, 0, 1, 0})),
                slot(ALTBEACON, 1000, 0, 1, concat(new byte[]{0, (byte) 0xAC, (byte) 0xBE, (byte) 0xFF, (byte) 0xFF},
                        hex("00112233445566778899AABBCCDDEEFF"), new byte[]{0, 1, 0, 1})),
                slot(EDDYSTONE_UID, 1000, 0, 1, hex("00112233445566778899000000000001")),
                slot(EDDYSTONE_URL, 1000, 0, 1, concat(new byte[]{1}, ascii("example\u0000", 17), new byte[]{8})),
                slot(EMOTA, 1000, 0, 1, ascii("EMOTA", 14))};
        Arrays.fill(flash, (byte) 0xFF);
    }

    public synchronized String name() {
        return updaterMode ? "EMBE00FOTA " + address.substring(12) : mApplicationName;
    }

    /**
     * The advertisement as the radio delivers it: flags and the complete local name.
     */
    public ScanResult scanResult(BluetoothDevice device) {
        byte[] name = name().getBytes(StandardCharsets.US_ASCII);
        byte[] record = concat(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Called by the host part on connectGatt: offers the services of the current mode, takes the
     * app's callback behind its own and reports the connection.
     */
    public synchronized void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (emotaService) {
            shadow.addDiscoverableService(emotaService());
        }
        if (updaterMode) {
            BluetoothGattService fota = fotaService();
            shadow.addDiscoverableService(fota);
            shadow.allowCharacteristicNotification(fota.getCharacteristic(FOTA_FLASH_CONTENT));
            shadow.allowCharacteristicNotification(fota.getCharacteristic(FOTA_CONTROL_POINT));
        }
        mLink = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(mLink);
        shadow.notifyConnection(address);
    }

    /**
     * Whether the app holds an open link to this beacon.
     */
    public synchronized boolean connected() {
        return mLink != null && shadowOf(mLink.gatt).isConnected() && mLink.open();
    }

    private static BluetoothGattService emotaService() {
        BluetoothGattService service = new BluetoothGattService(EMOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(EMOTA_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(EMOTA_DATA,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        data.setValue(new byte[0]);
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(EMOTA_UNLOCK,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private static BluetoothGattService fotaService() {
        BluetoothGattService service = new BluetoothGattService(FOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FOTA_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic content = new BluetoothGattCharacteristic(FOTA_FLASH_CONTENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        content.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(content);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(FOTA_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(control);
        BluetoothGattCharacteristic mode = new BluetoothGattCharacteristic(FOTA_MODE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        mode.setValue(new byte[]{1});
        service.addCharacteristic(mode);
        return service;
    }

    /**
     * One GATT connection. Sees every write of the app before the app's callback does, answers it
     * and passes the completion on with the status of the answer.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean unlocked;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            // Link changes reach the app later, as from the radio.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (open()) {
                        Host.connectionStates();
                        app.onConnectionStateChange(g, status, newState);
                    }
                }
            });
        }

        /**
         * A client the app has closed gets no more callbacks.
         */
        boolean open() {
            return !shadowOf(gatt).isClosed();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, written(this, characteristic));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            final int answer = descriptor.getCharacteristic().getUuid().equals(FOTA_CONTROL_POINT) ? controlPointSubscribeStatus : status;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (open()) {
                        app.onDescriptorWrite(g, descriptor, answer);
                    }
                }
            });
        }

        /**
         * A notification or indication, sent after the write that caused it.
         */
        void send(final UUID uuid, final byte[] value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (open()) {
                        BluetoothGattCharacteristic characteristic = gatt.getService(FOTA_SERVICE).getCharacteristic(uuid);
                        characteristic.setValue(value);
                        app.onCharacteristicChanged(gatt, characteristic);
                    }
                }
            });
        }

        void answer(byte[] value) {
            gatt.getService(EMOTA_SERVICE).getCharacteristic(EMOTA_DATA).setValue(value);
        }

        void answer(int... value) {
            byte[] b = new byte[value.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) value[i];
            }
            answer(b);
        }
    }

    /**
     * Handles a write and returns the GATT status the app sees.
     */
    private synchronized int written(Link link, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (uuid.equals(EMOTA_UNLOCK)) {
            link.unlocked = Arrays.equals(value, key);
        } else if (uuid.equals(EMOTA_CONTROL)) {
            return control(link, value);
        } else if (uuid.equals(FOTA_PACKET)) {
            int at = le32(value, 0) - FLASH_BASE;
            System.arraycopy(value, 4, flash, at, Math.min(value.length - 4, flash.length - at));
        } else if (uuid.equals(FOTA_CONTROL_POINT)) {
            controlPoint(link, value);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * The EMOTA control commands; the answer is left on the data characteristic.
     */
    private int control(Link link, byte[] c) {
        int index = c[1] & 0xFF;
        switch (c[0]) {
            case 0x01:
            case 0x08: {
                byte[][] table = c[0] == 0x01 ? ram : factory;
                if (index >= table.length) {
                    return BluetoothGatt.GATT_FAILURE;
                }
                link.answer(concat(new byte[]{c[0], c[1], 0, SLOT_SIZE}, table[index]));
                break;
            }
            case 0x02:
                if (!link.unlocked) {
                    link.answer(0x80, ERR_LOCKED);
                } else if (index >= ram.length) {
                    link.answer(0x80, ERR_IDX);
                } else if (c[2] == 0x10) {
                    int[] field = field(le16(ram[index], 0), c[3]);
                    if (field == null) {
                        link.answer(0x80, ERR_UKD);
                        break;
                    }
                    System.arraycopy(c, 5, ram[index], COMMON_SIZE + field[0], Math.min(c[4] & 0xFF, field[1]));
                    link.answer(0x02, c[1], 0x10, c[3]);
                } else {
                    System.arraycopy(c, 4, ram[index], 0, Math.min(c[3] & 0xFF, COMMON_SIZE));
                    link.answer(0x02, c[1], 0, 0);
                }
                break;
            case 0x04:
                execute(link, c);
                break;
            default:
                link.answer(0x80, ERR_BADCMD);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private void execute(Link link, byte[] c) {
        if (c[1] == 0x04) {
            link.answer(concat(new byte[]{0x04, 0x04, (byte) version.length}, version));
        } else if (!link.unlocked) {
            // Key, NVM and reboot commands follow the key; a wrong key leaves them unheard.
            link.answer(0x80, ERR_LOCKED);
        } else if (c[1] == 0x02) {
            key = Arrays.copyOfRange(c, 3, 13);
            link.answer(0x04, 0x02, 0);
        } else if (c[1] == 0x03) {
            nvm = copy(ram);
            link.answer(0x04, 0x03, 0);
        } else if (c[1] == 0x01) {
            reboot(link, false);
        } else if (c[1] == 0x05) {
            reboot(link, true);
        } else {
            link.answer(0x80, ERR_BADCMD);
        }
    }

    /**
     * Where a kind's own field lies after the common block: {offset, length} by its extra code,
     * as the *Parameter classes of the app lay them out.
     */
    private static int[] field(int kind, int extra) {
        int[][] fields;
        switch (kind) {
            case EMBEACON:
                fields = new int[][]{null, {6, 14}, {4, 2}, {0, 1}, {1, 1}, {2, 2}};
                break;
            case IDDATA:
                fields = new int[][]{null, {16, 2}, {18, 2}, {0, 16}};
                break;
            case ALTBEACON:
                fields = new int[][]{null, {3, 2}, {1, 2}, {5, 16}, {21, 2}, {23, 2}};
                break;
            case EDDYSTONE_UID:
                fields = new int[][]{null, null, {0, 10}, {10, 6}};
                break;
            case EDDYSTONE_URL:
                fields = new int[][]{null, null, {0, 1}, {1, 17}, {18, 1}};
                break;
            case EMOTA:
                fields = new int[][]{null, {0, 14}};
                break;
            default:
                return null;
        }
        return extra > 0 && extra < fields.length ? fields[extra] : null;
    }

    /**
     * The FOTA control point of the updater; results come back as indications 10 op status.
     */
    private void controlPoint(Link link, byte[] c) {
        switch (c[0]) {
            case 0x02:
                link.send(FOTA_CONTROL_POINT, new byte[]{0x10, 0x02, 0});
                if (!keepsLinkAfterUpdate) {
                    reboot(link, false);
                }
                break;
            case 0x03:
                for (int i = 0; i < SECTORS; i++) {
                    int start = FLASH_BASE + i * SECTOR_SIZE;
                    link.send(FOTA_FLASH_CONTENT, concat(new byte[]{(byte) (i + 1)}, le32(start), le32(start + SECTOR_SIZE - 1), new byte[]{(byte) (usedSectors[i] ? 0 : 1)}));
                }
                link.send(FOTA_CONTROL_POINT, new byte[]{0x10, 0x03, 0});
                break;
            case 0x04:
                link.send(FOTA_CONTROL_POINT, new byte[]{0x10, 0x04, 0});
                break;
            case 0x06:
                Arrays.fill(flash, le32(c, 1) - FLASH_BASE, Math.min(le32(c, 5) - FLASH_BASE + 1, flash.length), (byte) 0xFF);
                link.send(FOTA_CONTROL_POINT, new byte[]{0x10, 0x06, 0});
                break;
            case 0x07: {
                CRC32 crc = new CRC32();
                int start = le32(c, 1) - FLASH_BASE;
                crc.update(flash, start, Math.min(le32(c, 5) - FLASH_BASE, flash.length) - start);
                link.send(FOTA_CONTROL_POINT, concat(new byte[]{0x10, 0x07, 0}, le32((int) crc.getValue())));
                break;
            }
            default:
                link.send(FOTA_CONTROL_POINT, new byte[]{0x10, c[0], 3});
        }
    }

    /**
     * RAM comes back from NVM and the link drops; the mode is the one to boot into.
     */
    private void reboot(final Link link, boolean updater) {
        updaterMode = updater;
        for (int i = 0; i < ram.length; i++) {
            ram[i] = nvm[i].clone();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(link.gatt).notifyDisconnection(address);
            }
        });
    }

    // byte helpers

    private static byte[] slot(int kind, int interval, int power, int active, byte[] own) {
        byte[] slot = new byte[SLOT_SIZE];
        byte[] common = {(byte) kind, (byte) (kind >> 8), (byte) interval, (byte) (interval >> 8), 0, 0, (byte) power, (byte) active,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(common, 0, slot, 0, COMMON_SIZE);
        System.arraycopy(own, 0, slot, COMMON_SIZE, own.length);
        return slot;
    }

    static byte[] ascii(String s, int length) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), length);
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[][] copy(byte[][] slots) {
        byte[][] c = new byte[slots.length][];
        for (int i = 0; i < slots.length; i++) {
            c[i] = slots[i].clone();
        }
        return c;
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int at) {
        return le16(b, at) | le16(b, at + 2) << 16;
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
