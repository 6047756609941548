package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talvario.drivewell.api.TagConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Stand-in for a Bluetooth tag, the device that a tag user keeps in the car. It runs in the test
 * host on Robolectric's Bluetooth LE shadows: it advertises to the phone's scans (the app's scan
 * filters, the linking scan and the stolen-vehicle scan), and when the phone connects it serves
 * the tag service with its command, auth, log-stream and event characteristics. Written from the
 * app's own calls: the challenge and auth flags, the session key and activation instructions of
 * {@link TagKeys} (issued by the server stand-in with the tag's device key), packets encrypted by
 * challenge and counter, signed commands, and log transfers (header, numbered packets, CRC-32
 * trailer) of its status block and of a few trips' log records.
 */
public class TagDevice {
    static final UUID SERVICE = UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95");
    static final UUID COMMAND = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
    static final UUID AUTH = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
    static final UUID LOG_STREAM = UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626");
    static final UUID EVENTS = UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972");
    static final UUID OTA = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f");
    static final UUID OTA_CONTROL = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b");
    static final UUID OTA_DATA = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36");
    static final int REQUIRED = 1, NOT_ACTIVATED = 2, AUTHORIZED = 4;
    static final int GATT_SUCCESS = 0, GATT_INSUFFICIENT_AUTHENTICATION = 5;

    public final String mac;
    private final byte[] address = new byte[6];
    private final byte[] deviceKey;
    private final short companyId;
    private final byte[] log;
    private final long startOfLastTrip;
    private final int trips;
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private boolean activated;
    private boolean stolen;
    private byte[] sessionKey, previousKey;
    /** The key that authorized this connection. */
    private byte[] activeKey;
    private long pulled;
    private int connections;

    // the connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic logStream, events;
    private boolean keepAlive;
    private byte[] challenge;
    private boolean authorized;
    private int commandCount;
    private final byte[][] keyParts = new byte[2][];
    private int connectionNonce;
    private String deviceId;

    /**
     * A tag with the device key that the server's data file gives it. An activated tag advertises
     * its company's UUID; an inactive one the UUID that asks to be linked.
     */
    public TagDevice(String mac, String deviceKey, boolean activated, int companyId, int trips) {
        this.mac = mac;
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) address[i] = (byte) Integer.parseInt(parts[i], 16);
        this.deviceKey = Base64.getMimeDecoder().decode(deviceKey);
        this.activated = activated;
        this.companyId = (short) companyId;
        this.trips = trips;
        // Each trip: 64 records of 16 bytes (type, trip, sequence, seconds, acceleration x, y, z
        // in mg, speed in km/h x 10).
        ByteBuffer b = ByteBuffer.allocate(trips * 64 * 16).order(ByteOrder.LITTLE_ENDIAN);
        long last = 0;
        for (int t = 0; t < trips; t++) {
            last = b.position();
            for (int r = 0; r < 64; r++) {
                b.put((byte) 0x10).put((byte) t).putShort((short) r).putInt(r * 5)
                        .putShort((short) (random.nextInt(200) - 100)).putShort((short) (random.nextInt(200) - 100))
                        .putShort((short) (1000 + random.nextInt(50) - 25)).putShort((short) (random.nextInt(1200)));
            }
        }
        log = b.array();
        startOfLastTrip = last;
    }

    public synchronized boolean isActivated() {
        return activated;
    }

    /** Bytes of its log that the phone has pulled. */
    public synchronized long pulledBytes() {
        return pulled;
    }

    /** The length of its log. */
    public int logLength() {
        return log.length;
    }

    /** How many times the phone has connected. */
    public synchronized int connections() {
        return connections;
    }

    /** What the phone has written as its device id, once connected. */
    public synchronized String deviceId() {
        return deviceId;
    }

    /** A stolen tag only beacons, as the stolen-vehicle scans expect. */
    public synchronized void setStolen(boolean stolen) {
        this.stolen = stolen;
    }

    /** The advertisement: flags, then beacon-format manufacturer data with the tag's UUID. */
    synchronized byte[] advertisement() {
        byte[] uuid = stolen ? TagConstants.SVR_UUID_ACTIVE
                : activated ? TagConstants.getCompanyUuid(companyId) : TagConstants.INACTIVATE_UUID;
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put(new byte[]{2, 1, 6, 26, (byte) 0xff, (byte) TagConstants.MANUFACTURER_CODE, 0});
        b.put(TagConstants.getManufactureData(uuid));
        b.putShort((short) 1).putShort((short) connections);
        b.put((byte) -59);
        return b.array();
    }

    /** The tag is in range and advertises once: each scan of the phone whose filters match hears it. */
    public void advertise(int rssi) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::connected);
        byte[] record = advertisement();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner le = adapter.getBluetoothLeScanner();
        if (le != null) {
            ShadowBluetoothLeScanner scanner = Shadow.extract(le);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                boolean match = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) match |= filter.matches(result);
                if (!match) continue;
                if (scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                } else {
                    ArrayList<ScanResult> results = new ArrayList<>();
                    results.add(result);
                    scan.pendingIntent().send(context, 0, new Intent()
                            .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
                }
            }
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** The phone has asked for a connection: the tag serves its GATT service and connects a moment later. */
    private synchronized void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        for (UUID uuid : new UUID[]{COMMAND, AUTH, LOG_STREAM, EVENTS}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    rw | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(new byte[20]);
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        // The firmware update service is served, but no update is ever asked for.
        BluetoothGattService ota = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{OTA_CONTROL, OTA_DATA}) {
            ota.addCharacteristic(new BluetoothGattCharacteristic(uuid, rw, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadow.addDiscoverableService(ota);
        logStream = service.getCharacteristic(LOG_STREAM);
        events = service.getCharacteristic(EVENTS);
        keepAlive = false;
        gatt = g;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        challenge = new byte[16];
        random.nextBytes(challenge);
        authorized = false;
        activeKey = null;
        commandCount = 0;
        connectionNonce = random.nextInt();
        connections++;
        radio.execute(() -> {
            pause(200);
            shadow.notifyConnection(mac);
        });
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized int flags() {
        return activated ? REQUIRED | (authorized ? AUTHORIZED : 0) : NOT_ACTIVATED;
    }

    /** The phone reads a characteristic: the auth characteristic gives the challenge and the flags. */
    private synchronized byte[] read(BluetoothGattCharacteristic c) {
        if (c.getUuid().equals(AUTH)) {
            byte[] out = Arrays.copyOf(challenge, 17);
            out[16] = (byte) flags();
            return out;
        }
        return c.getValue();
    }

    /** The phone writes a characteristic; the result is the write's GATT status. */
    private synchronized int write(BluetoothGattCharacteristic c, byte[] value) {
        if (c.getUuid().equals(AUTH)) return auth(value);
        if (!c.getUuid().equals(COMMAND)) return GATT_SUCCESS;
        if (!activated) {
            if (value[0] == TagKeys.ACTIVATE) {
                activated = Arrays.equals(Arrays.copyOfRange(value, 1, 17), TagKeys.cmac(deviceKey, challenge));
                return activated ? GATT_SUCCESS : GATT_INSUFFICIENT_AUTHENTICATION;
            }
            return GATT_SUCCESS;
        }
        if (!authorized) return GATT_INSUFFICIENT_AUTHENTICATION;
        byte[] command = decrypt(value);
        if (command[0] != 22 && !signed(command)) return GATT_INSUFFICIENT_AUTHENTICATION;
        ByteBuffer b = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        switch (b.get()) {
            case 1:
                byte handle = b.get();
                long offset = b.getLong();
                int length = b.getShort() & 0xffff;
                short nonce = b.getShort();
                radio.execute(() -> transfer(handle, offset, length, nonce));
                break;
            case 16:
                if (!keepAlive) {
                    keepAlive = true;
                    Thread beat = new Thread(this::keepAlive, "tag keep-alive");
                    beat.setDaemon(true);
                    beat.start();
                }
                break;
            case 4:
                StringBuilder id = new StringBuilder();
                for (int i = 1; i < 16; i++) id.append(String.format("%02x", command[i]));
                deviceId = id.toString();
                break;
            default:
                break;
        }
        return GATT_SUCCESS;
    }

    private int auth(byte[] value) {
        if (value[0] == 1) {
            byte[] response = Arrays.copyOfRange(value, 1, 17);
            for (byte[] key : new byte[][]{sessionKey, previousKey}) {
                if (key != null && Arrays.equals(response, TagKeys.cmac(key, challenge))) {
                    authorized = true;
                    activeKey = key;
                }
            }
            return GATT_SUCCESS;
        }
        if (value[0] == TagKeys.INSTALL_KEY && activated && value.length == 20 && (value[1] == 0 || value[1] == 1)) {
            if (!Arrays.equals(Arrays.copyOfRange(value, 10, 20),
                    Arrays.copyOf(TagKeys.partMac(deviceKey, value, challenge), 10))) {
                return GATT_INSUFFICIENT_AUTHENTICATION;
            }
            keyParts[value[1]] = Arrays.copyOfRange(value, 2, 10);
            if (keyParts[0] != null && keyParts[1] != null) {
                byte[] key = TagKeys.aes(deviceKey, challenge, true);
                TagKeys.xor(key, concat(keyParts[0], keyParts[1]));
                previousKey = sessionKey;
                sessionKey = key;
                authorized = false;
                keyParts[0] = keyParts[1] = null;
            }
            return GATT_SUCCESS;
        }
        return GATT_INSUFFICIENT_AUTHENTICATION;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] uuidBytes(UUID uuid) {
        byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = b[15 - i];
        return out;
    }

    /** Commands from the phone: XORed with two AES blocks of (challenge ^ characteristic ^ counter). */
    private byte[] decrypt(byte[] packet) {
        byte[] base = uuidBytes(COMMAND);
        TagKeys.xor(base, challenge);
        byte[] stream = new byte[32];
        for (int k = 0; k < 2; k++) {
            byte[] block = base.clone();
            int counter = commandCount + k;
            for (int i = 0; i < 4; i++) block[i] ^= (byte) (counter >> (8 * i));
            System.arraycopy(TagKeys.aes(activeKey, block, true), 0, stream, 16 * k, 16);
        }
        commandCount += 2;
        byte[] out = Arrays.copyOf(packet, 20);
        TagKeys.xor(out, stream);
        return out;
    }

    /** A signed command ends with the first four bytes of CMAC(command, challenge, tag address). */
    private boolean signed(byte[] command) {
        byte[] m = new byte[26];
        System.arraycopy(command, 0, m, 0, 16);
        System.arraycopy(challenge, 0, m, 16, 4);
        System.arraycopy(address, 0, m, 20, 6);
        return Arrays.equals(Arrays.copyOf(TagKeys.cmac(activeKey, m), 4), Arrays.copyOfRange(command, 16, 20));
    }

    /** Packets to the phone, once authorized: two AES blocks chained through the challenge. */
    private byte[] encrypt(byte[] packet) {
        byte[] first = Arrays.copyOf(packet, 16);
        TagKeys.xor(first, challenge);
        byte[] x = TagKeys.aes(activeKey, first, true);
        byte[] inner = concat(Arrays.copyOfRange(x, 4, 16), Arrays.copyOfRange(packet, 16, 20));
        TagKeys.xor(inner, challenge);
        return concat(Arrays.copyOf(x, 4), TagKeys.aes(activeKey, inner, true));
    }

    private void notifyPhone(BluetoothGattCharacteristic c, byte[] packet) {
        BluetoothGatt g;
        BluetoothGattCallback p;
        synchronized (this) {
            if (c != logStream && c != events) return;
            c.setValue(authorized ? encrypt(packet) : packet);
            g = gatt;
            p = phone;
        }
        p.onCharacteristicChanged(g, c, c.getValue());
    }

    /** Asked for keep-alives, the tag sends an event every five seconds of the phone's clock while connected. */
    private void keepAlive() {
        BluetoothGatt g = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        long last = SystemClock.uptimeMillis();
        while (g == gatt && shadow.isConnected() && !shadow.isClosed()) {
            pause(50);
            if (SystemClock.uptimeMillis() - last >= 5000) {
                last = SystemClock.uptimeMillis();
                notifyPhone(events, new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
        }
    }

    /** The status block: version 1, with the tag's address, counters, trips and log offsets. */
    private synchronized byte[] status() {
        ByteBuffer b = ByteBuffer.allocate(192).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).putShort((short) 1).putShort((short) 4);
        b.put(address);
        b.putInt(56, connections);
        b.put(69, (byte) (activated ? 1 : 0));
        b.putShort(82, (short) 3).putShort(84, (short) 0);
        b.putInt(88, connectionNonce);
        b.putInt(108, trips);
        b.putLong(112, pulled);
        b.putLong(152, startOfLastTrip);
        return b.array();
    }

    /** A log transfer: a header, the data in numbered 20-byte packets, then a CRC-32 trailer. */
    private void transfer(byte handle, long offset, int length, short nonce) {
        byte[] data;
        long total;
        BluetoothGattCharacteristic c;
        byte[] key;
        synchronized (this) {
            if (handle == 2) {
                data = status();
                total = data.length;
            } else {
                int from = (int) Math.min(offset, log.length);
                data = Arrays.copyOfRange(log, from, (int) Math.min(log.length, from + (long) length));
                total = log.length - from;
                pulled = Math.max(pulled, from + data.length);
            }
            c = logStream;
            key = activeKey;
        }
        pause(20);
        CRC32 crc = new CRC32();
        ByteBuffer header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) -1).put(handle).putLong(offset).putShort((short) data.length).putShort(nonce)
                .putInt((int) total).put((byte) (offset == 0 ? 1 : 0));
        crc.update(header.array());
        notifyPhone(c, header.array());
        short seq = 0;
        for (int i = 0; i < data.length; i += 18) {
            int n = Math.min(18, data.length - i);
            ByteBuffer p = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            p.putShort(seq++).put(data, i, n);
            crc.update(p.array(), 0, 2 + n);
            notifyPhone(c, p.array());
        }
        ByteBuffer trailer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        trailer.putShort(seq).putInt((int) crc.getValue()).putInt(connectionNonce);
        if (key != null) trailer.put(TagKeys.cmac(key, data), 0, 10);
        notifyPhone(c, trailer.array());
    }

    /** Sits between the phone's GATT client and its callback, as the tag's side of the link. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] answer = read(c);
            c.setValue(answer);
            phone.onCharacteristicRead(g, c, answer, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicWrite(g, c, write(c, c.getValue()));
        }
    }
}
