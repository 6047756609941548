/*
 * Static helpers for Bluetooth LE tags. It holds fixed 16-byte identifier arrays and builds
 * manufacturer data by prefixing an identifier. It stamps a company code into a copy of the
 * generic identifier and reads a little-endian short back out of manufacturer data. It also builds
 * a six-byte MAC from major and minor values and checks SDK level, permissions and the adapter.
 * canBtScan chains hasScanPermissions, then getAdapter and the adapter's enabled state.
 */
package com.talvario.drivewell.api;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.common.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class TagConstants {
    /**
     * Each identifier array here is 16 bytes long, and the three SVR arrays differ only at index
     * 2.
     */
    public static final byte SVR_UUID_ACTIVE[] = new byte[]{
            (byte) 0x37, (byte) 0xe3, (byte) 0xc1, (byte) 0x99,
            (byte) 0xe7, (byte) 0x44, (byte) 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, (byte) 0x12,
            (byte) 0xe0, (byte) 0x39, (byte) 0x8c, (byte) 0x92};
    public static final byte SVR_UUID_PARKED[] = new byte[]{
            (byte) 0x37, (byte) 0xe3, (byte) 0xc2, (byte) 0x99,
            (byte) 0xe7, (byte) 0x44, (byte) 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, (byte) 0x12,
            (byte) 0xe0, (byte) 0x39, (byte) 0x8c, (byte) 0x92};
    public static final byte SVR_UUID_INACTIVE[] = new byte[]{
            (byte) 0x37, (byte) 0xe3, (byte) 0xc3, (byte) 0x99,
            (byte) 0xe7, (byte) 0x44, (byte) 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, (byte) 0x12,
            (byte) 0xe0, (byte) 0x39, (byte) 0x8c, (byte) 0x92};
    public static final byte LINKME_UUID[] = new byte[]{
            (byte) 0x37, (byte) 0xe4, (byte) 0xc1, (byte) 0x99,
            (byte) 0xe7, (byte) 0x44, (byte) 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, (byte) 0x12,
            (byte) 0xe0, (byte) 0x39, (byte) 0x8c, (byte) 0x92};
    public static final byte INACTIVATE_UUID[] = new byte[]{
            (byte) 0x34, (byte) 0x00, (byte) 0x00, (byte) 0xdd,
            (byte) 0x35, (byte) 0x35, (byte) 0x40, (byte) 0x76,
            (byte) 0x9f, (byte) 0x89, (byte) 0x25, (byte) 0xd6,
            (byte) 0x22, (byte) 0x71, (byte) 0xad, (byte) 0x96};
    public static final byte DRIVEWELL_GENERIC_UUID[] = new byte[]{
            (byte) 0x34, (byte) 0x00, (byte) 0x00, (byte) 0xdd,
            (byte) 0x35, (byte) 0x35, (byte) 0x40, (byte) 0x76,
            (byte) 0x9f, (byte) 0x89, (byte) 0x25, (byte) 0xd6,
            (byte) 0x22, (byte) 0x71, (byte) 0xad, (byte) 0x95};
    public static final byte DI_UUID[] = new byte[]{
            (byte) 0x33, (byte) 0x3e, (byte) 0x15, (byte) 0xdd,
            (byte) 0x35, (byte) 0x35, (byte) 0x40, (byte) 0x76,
            (byte) 0x9f, (byte) 0x89, (byte) 0x25, (byte) 0xd6,
            (byte) 0x22, (byte) 0x71, (byte) 0xad, (byte) 0x95};

    public static final byte XYZ_IBEACON_UUID_b[] = new byte[]{
            (byte) 0xb8, (byte) 0xfe, (byte) 0xd8, (byte) 0x63,
            (byte) 0x9f, (byte) 0x1c, (byte) 0x44, (byte) 0x7c,
            (byte) 0x8f, (byte) 0x82, (byte) 0xdf, (byte) 0x0c,
            (byte) 0x2e, (byte) 0x06, (byte) 0x7d, (byte) 0xea};

    /**
     * Written as the first byte of every MAC that getMacFromMajorMinor builds.
     */
    public static final int MANUFACTURER_CODE = 0x4C;

    /**
     * True only when the running app's package name equals this one fixed string.
     */
    public static boolean isDiscoveryInsureApp(Context ctx) {
        return "za.co.veltavo.insure.drivingapp".equals(ctx.getPackageName());
    }

    /**
     * Returns a new array two bytes longer than uuid: bytes 0x02 and 0x15, then uuid copied in
     * from index 2. A 16-byte uuid gives 18 bytes, and an empty array gives just the two prefix
     * bytes.
     */
    public static byte[] getManufactureData(byte[] uuid) {
        if (uuid == null) {
            return null;
        }
        byte[] out = new byte[uuid.length + 2];
        int i;

        out[0] = 0x02;
        out[1] = 0x15;
        for (i = 0; i < uuid.length; i++) {
            out[i + 2] = uuid[i];
        }
        return out;
    }

    /**
     * Zero returns the shared DRIVEWELL_GENERIC_UUID itself, so callers must not write into that
     * result.
     */
    public static byte[] getCompanyUuid(short processCodeX) {
        if (processCodeX == 0) {
            return DRIVEWELL_GENERIC_UUID;
        } else if (processCodeX < 0) {
            throw new RuntimeException("getCompanyUuid: cannot be negative " + processCodeX);
        } else {
            // The copy leaves the constant intact, and the code is stored little-endian in bytes 1
            // and 2: 0x0102 puts 0x02 at index 1 and 0x01 at index 2. Because a short is at most
            // 0x7FFF, byte 2 never exceeds 0x7F.
            byte[] uuid = Arrays.copyOf(DRIVEWELL_GENERIC_UUID, DRIVEWELL_GENERIC_UUID.length);
            uuid[1] = (byte) (processCodeX & 0xff);
            uuid[2] = (byte) ((processCodeX >> 8) & 0xff);
            return uuid;
        }
    }

    /**
     * Reads bytes 10 and 11 as a little-endian short, so 0x02 then 0x01 give 0x0102, which is 258.
     * Input that is null or shorter than 12 bytes returns -1, which is also what bytes 0xFF, 0xFF
     * decode to.
     */
    public static short getCompanyId(byte[] manufacturingData) {
        if (manufacturingData == null || manufacturingData.length < 12) {
            return -1;
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(manufacturingData[10]);
            buffer.put(manufacturingData[11]);
            return buffer.getShort(0);
        }
    }

    /**
     * True from API 23 on, since LOLLIPOP_MR1 is API 22.
     */
    public static boolean useBt5Apis() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }


    /**
     * True from API 18 on.
     */
    public static boolean deviceSupportsBTLE() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Returns null without the BLUETOOTH permission or when the Bluetooth system service is
     * missing. From API 18 the adapter comes from BluetoothManager; below that it comes from the
     * static default adapter.
     */
    @Nullable
    public static BluetoothAdapter getAdapter(final Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (TagConstants.deviceSupportsBTLE()) {
            BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (m == null) {
                return null;
            }
            BluetoothAdapter a = m.getAdapter();
            return a;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static String getHexString(byte[] manufData) {
        return StringUtils.getHex(manufData, ":");
    }

    /**
     * Builds six bytes in fixed order: MANUFACTURER_CODE, 0xb8, then major and minor, each low
     * byte first. Major 0x1234 and minor 0x0001 give 4C B8 34 12 01 00. The buffer's byte order
     * has no effect here, since every put writes a single byte.
     */
    public static byte[] getMacFromMajorMinor(short major, short minor) {
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) MANUFACTURER_CODE);    //business code
        buffer.put((byte) 0xb8);
        buffer.put((byte) (major & 0x0ff));
        buffer.put((byte) ((major & 0x0ff00) >> 8));
        buffer.put((byte) (minor & 0x0ff));
        // for minor, we have to flip around the bytes; minor == 0x0001 should be printed as 01:00, not 00:01
        buffer.put((byte) ((minor & 0x0ff00) >> 8));
        return buffer.array();
    }

    public static boolean hasScanPermissions(Context context) {
        // scanning needs fine location as well as both bluetooth permissions
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        else{
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * False unless the scan permissions are granted and an adapter exists and is enabled;
     * getAdapter checks the BLUETOOTH permission again on the way.
     */
    public static boolean canBtScan(Context context){
        if (!hasScanPermissions(context)){
            return false;
        }
        else{
            // also check that bluetooth is enabled
            BluetoothAdapter adapter = TagConstants.getAdapter(context);
            if (adapter == null || !adapter.isEnabled()){
                return false;
            }
            else{
                return true;
            }
        }
    }
}
