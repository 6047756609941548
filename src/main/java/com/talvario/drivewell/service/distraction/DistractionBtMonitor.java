/*
 * Records which Bluetooth devices are connected and pushes them as one JSON list under the "bt"
 * key. recordBondedDevices first rebuilds a set of lowercase bonded addresses. It then gathers
 * connected devices from two sources: GATT connections read directly from BluetoothManager, and
 * HEADSET, A2DP and HEALTH connections reported later by profile proxy callbacks. Both paths
 * append through addDevice, under the monitor lock, into a list shared with those callbacks. A
 * fixed two-second wait gives the callbacks time to report before the list is serialized, so the
 * call blocks its caller for at least that long.
 */
package com.talvario.drivewell.service.distraction;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.tuple.BluetoothDeviceTuple;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DistractionBtMonitor {

    private static DistractionBtMonitor instance = null;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized DistractionBtMonitor getInstance() {
        if (instance == null) {
            instance = new DistractionBtMonitor();
        }
        return instance;
    }

    /**
     * Kept in a field so the profile listener can close each proxy after reading it.
     */
    private BluetoothAdapter adapter;

    /**
     * Guarded by this object's lock, since proxy callbacks append to it while the recording thread
     * clears and serializes it.
     */
    private List<BluetoothDeviceTuple> devices = new ArrayList<>();

    private DistractionBtMonitor() {
    }

    public void recordBondedDevices(Context context) {
        // Without the BLUETOOTH permission nothing is cleared or pushed, so the previous list
        // stays in memory.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            synchronized (this) {
                // Cleared before the adapter check, so a missing or disabled adapter leaves an
                // empty list rather than the last run's devices; nothing is pushed in that case.
                devices.clear();
            }
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = TagConstants.getAdapter(context);
            if (adapter == null || !adapter.isEnabled()) {
                return;
            }
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

            synchronized (this) {
                addresses.clear();

                if (bondedDevices.size() > 0) {
                    for (BluetoothDevice pairedDevice : bondedDevices) {
                        // Locale.US keeps lowercasing independent of the device locale, so the
                        // same address always gives the same key.
                        String address = pairedDevice.getAddress().toLowerCase(Locale.US);
                        addresses.add(address);
                    }
                }
            }
            final int[] profiles = {BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH};

            // One listener serves all three profile requests; the profile argument of its callback
            // tells them apart.
            BluetoothProfile.ServiceListener listener = new BluetoothProfileListener();
            for (int profile : profiles) {
                adapter.getProfileProxy(context, listener, profile);
            }

            int[] gattProfiles = new int[]{BluetoothProfile.GATT_SERVER, BluetoothProfile.GATT};
            for (int gattProfile : gattProfiles) {
                // GATT devices are read synchronously here, unlike the profile proxies, which
                // answer through the listener later.
                for (BluetoothDevice device : btManager.getConnectedDevices(gattProfile)) {
                    addDevice(device, gattProfile);
                }
            }

            // give the profile proxy callbacks time to report their connected devices
            Thread.sleep(2000);

            String json;
            synchronized (this) {
                // Serialized under the lock because a late callback may still be appending;
                // devices reported after this point are not in this push.
                json = CmtService.getGson().toJson(devices, new TypeToken<List<BluetoothDeviceTuple>>() {
                }.getType());
            }
            FilterEngineHolder.get(context).pushJSON("bt", json);
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is logged and the push is skipped.
            CLog.e(W, "record", e);
        }
    }

    /**
     * Rebuilt on each recording and passed to BluetoothDeviceTuple.getTuple for every device
     * added.
     */
    private final Set<String> addresses = new HashSet<>();

    private void addDevice(BluetoothDevice device, int profile) {
        synchronized (this) {
            BluetoothDeviceTuple tuple = BluetoothDeviceTuple.getTuple(device, profile, addresses);
            devices.add(tuple);
        }
    }

    private class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                // This local list shadows the outer devices field; each entry still reaches the
                // shared list through addDevice.
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                if (devices != null) {
                    for (BluetoothDevice device : devices) {
                        addDevice(device, profile);
                    }
                }
                if (adapter != null) {
                    // Each proxy is closed once its devices are read, since every recording opens
                    // fresh proxies.
                    adapter.closeProfileProxy(profile, proxy);
                } else {
                    CLog.e(W, "Cannot access BluetoothAdapter");
                }
            } catch (Exception e) {
                CLog.e(W, "onServiceConnected profile=" + profile, e);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    }

    private static final String W = "DistractionBtMonitor";
}
