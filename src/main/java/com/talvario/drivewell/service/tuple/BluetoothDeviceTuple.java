/*
 * Turns an Android Bluetooth device into a tuple of its major class, raw device class, paired
 * state, hashed address, optionally hashed name and connection profile. getTuple does all the
 * mapping; the private constructor only stores the values, and equality and the hash cover all six
 * fields.
 */
package com.talvario.drivewell.service.tuple;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.AppConfiguration;

import java.util.Locale;
import java.util.Set;

public class BluetoothDeviceTuple extends Tuple {

    final DeviceClass majorDeviceClass;
    final int btDeviceClass;

    final boolean paired;
    final String mac;
    final String name;
    final BtProfile profile;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BluetoothDeviceTuple that = (BluetoothDeviceTuple) o;

        if (btDeviceClass != that.btDeviceClass) return false;
        if (paired != that.paired) return false;
        if (majorDeviceClass != that.majorDeviceClass) return false;
        if (mac != null ? !mac.equals(that.mac) : that.mac != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return profile == that.profile;

    }

    @Override
    public int hashCode() {
        int result = majorDeviceClass != null ? majorDeviceClass.hashCode() : 0;
        result = 31 * result + btDeviceClass;
        result = 31 * result + (paired ? 1 : 0);
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (profile != null ? profile.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BluetoothDeviceTuple{" +
                "majorDeviceClass=" + majorDeviceClass +
                ", btDeviceClass=" + btDeviceClass +
                ", paired=" + paired +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", profile=" + profile +
                '}';
    }

    private BluetoothDeviceTuple(DeviceClass majorDeviceClass, int btDeviceClass, boolean paired, String mac, String name, BtProfile profile) {
        this.majorDeviceClass = majorDeviceClass;
        this.btDeviceClass = btDeviceClass;
        this.paired = paired;
        this.mac = mac;
        this.name = name;
        this.profile = profile;
    }

    /**
     * The device's class and address are used without null checks, so the caller must pass a
     * device for which both are present; pairedDevices must hold lowercase addresses to match.
     */
    public static BluetoothDeviceTuple getTuple(BluetoothDevice device, int profileNumber, Set<String> pairedDevices) {




        // Maps the platform's major class constants onto DeviceClass; any value not listed becomes
        // UNKNOWN.
        int majorClass = device.getBluetoothClass().getMajorDeviceClass();
        int deviceClass = device.getBluetoothClass().getDeviceClass();
        DeviceClass major;
        switch(majorClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                major = DeviceClass.AUDIO_VIDEO;
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                major = DeviceClass.COMPUTER;
                break;
            case BluetoothClass.Device.Major.HEALTH:
                major = DeviceClass.HEALTH;
                break;
            case BluetoothClass.Device.Major.IMAGING:
                major = DeviceClass.IMAGING;
                break;
            case BluetoothClass.Device.Major.MISC:
                major = DeviceClass.MISC;
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                major = DeviceClass.NETWORKING;
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                major = DeviceClass.PERIPHERAL;
                break;
            case BluetoothClass.Device.Major.PHONE:
                major = DeviceClass.PHONE;
                break;
            case BluetoothClass.Device.Major.TOY:
                major = DeviceClass.TOY;
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                major = DeviceClass.UNCATEGORIZED;
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                major = DeviceClass.WEARABLE;
                break;
            default:
                major = DeviceClass.UNKNOWN;
                break;
        }

        BtProfile profile = BtProfile.UNKNOWN;
        // The numbers follow android.bluetooth.BluetoothProfile: 1 headset, 2 A2DP, 3 health, 7
        // GATT, 8 GATT server; any other number leaves UNKNOWN.
        switch (profileNumber) {
            case 1:
                profile = BtProfile.HEADSET;
                break;
            case 2:
                profile = BtProfile.A2DP;
                break;
            case 3:
                profile = BtProfile.HEALTH;
                break;
            case 7:
                profile = BtProfile.GATT;
                break;
            case 8:
                profile = BtProfile.GATT_SERVER;
                break;
            default:
        }

        String name = device.getName();
        if (name != null) {
            // A non-null name is replaced by a hash shortened to 16 by getShortenedString only
            // when the shared preference is on, with AppConfiguration supplying its default.
            if (Sp.get().getBoolean("hash_bluetooth_device_name", AppConfiguration.PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT)) {
                name = StringUtils.getShortenedString(StringUtils.hash(name), 16);
            }
        }
        String mac = device.getAddress();
        // Lowercased with a fixed locale so "AA:BB" and "aa:bb" forms match the same paired-set
        // entry regardless of device locale.
        mac = mac.toLowerCase(Locale.US);
        boolean paired = pairedDevices.contains(mac);

        // The paired check runs first because the set holds raw addresses; after this line only
        // the shortened hash is kept.
        mac = StringUtils.getShortenedString(StringUtils.hash(mac), 16);

        return new BluetoothDeviceTuple(major, deviceClass, paired, mac, name, profile);
    }

    enum BtProfile {
        HEADSET,
        A2DP,
        HEALTH,
        GATT_SERVER,
        GATT,
        UNKNOWN,
    }

    enum DeviceClass {
        AUDIO_VIDEO,
        COMPUTER,
        HEALTH,
        IMAGING,
        MISC,
        NETWORKING,
        PERIPHERAL,
        PHONE,
        TOY,
        UNCATEGORIZED,
        WEARABLE,
        UNKNOWN,
    }

}
