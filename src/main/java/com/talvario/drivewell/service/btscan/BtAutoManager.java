/*
 * Detects when a bonded vehicle audio device connects or disconnects, and reports it once per
 * change. On first use, the bonded devices with a hands-free or car-audio class are reduced to
 * ids: a hash of the lower-cased address, shortened by StringUtils with length 16. Each connection
 * state change is hashed the same way and compared with that set and with the one remembered
 * connected vehicle. A real change is sent as a BtAutoEvent intent addressed only to
 * BgTripReceiver. The public methods are synchronized, so the set and the current vehicle are read
 * and written under the singleton's lock.
 */
package com.talvario.drivewell.service.btscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.types.BtAutoEvent;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Component of BtAuto framework responsible for monitoring bluetooth connections.
 * Broadcasts a {@link BtAutoEvent} when a bonded vehicle audio device connects or disconnects.
 */
public class BtAutoManager {
    private static final String TAG = "BtAutoManager";

    /**
     * Application context, kept so the singleton does not hold on to the caller's Activity or
     * Service context.
     */
    private final Context appContext;

    private static BtAutoManager instance = null;
    /**
     * Id of the vehicle last reported connected, or null when none is connected.
     */
    private String connectedVehicle = null;
    /**
     * Null until loadVehicleIds first runs; after that, a set of ids for bonded hands-free or
     * car-audio devices, which may be empty.
     */
    private Set<String> vehicleIds = null;

    private BtAutoManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized BtAutoManager getInstance(Context context) {
        if (instance == null) {
            instance = new BtAutoManager(context);
        }
        return instance;
    }

    public synchronized String getConnectedVehicle() {
        return connectedVehicle;
    }

    /**
     * Loads only once. After the first call the cached set is reused, so devices bonded later are
     * not added. When the adapter is unavailable, the set stays empty.
     */
    private void loadVehicleIds() {
        if (vehicleIds == null) {
            vehicleIds = new HashSet<>();
            BluetoothAdapter ba = TagConstants.getAdapter(appContext);
            if (ba == null) {
                CLog.w(TAG, "Could not access BluetoothAdapter");
                return;
            }

            StringBuilder sb = new StringBuilder();

            sb.append("[");
            Set<BluetoothDevice> bondedDevices = ba.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice d : bondedDevices) {
                    // Lower-casing with Locale.US makes the hash independent of address case and
                    // of the default locale, so it matches the id computed in
                    // onConnectionStateChanged.
                    String vehicleId = StringUtils.getShortenedString(StringUtils.hash(d.getAddress().toLowerCase(Locale.US)), 16);

                    int deviceClass = d.getBluetoothClass().getDeviceClass();
                    sb.append("(").append(vehicleId).append(",").append(deviceClass);
                    // Only these two device classes count as vehicles. The log lists every bonded
                    // device as (id,class) and marks vehicles with a trailing asterisk, giving for
                    // example [(id,class*)(id,class)].
                    switch (deviceClass) {
                        case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                        case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                            vehicleIds.add(vehicleId);
                            sb.append("*");
                            break;
                    }
                    sb.append(")");
                }
            }
            sb.append("]");
            CLog.i(TAG,"veh="+sb.toString());
        }
    }

    public synchronized void onConnectionStateChanged(int newState, @NonNull BluetoothDevice device) {
        loadVehicleIds();
        
        String vehicleId = StringUtils.getShortenedString(StringUtils.hash(device.getAddress().toLowerCase(Locale.US)), 16);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (vehicleIds.contains(vehicleId)) {
                // A repeated connect from the same vehicle is only logged. A connect from a
                // different vehicle replaces the current one without a disconnect event for the
                // old one.
                if (!vehicleId.equals(connectedVehicle)) {
                    connectedVehicle = vehicleId;
                    CLog.i(TAG, "Connected to vehicle " + vehicleId);
                    broadcastEvent(new BtAutoEvent(true, vehicleId));
                } else {
                    CLog.w(TAG, "Already connected to vehicle " + vehicleId);
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect is reported only for the remembered vehicle. Devices that are not
            // vehicles are ignored, and so is any disconnect while nothing is connected.
            if (vehicleIds.contains(vehicleId) && connectedVehicle != null) {
                if (vehicleId.equals(connectedVehicle)) {
                    CLog.i(TAG, "Disconnected from vehicle " + vehicleId);
                    broadcastEvent(new BtAutoEvent(false, vehicleId));
                    connectedVehicle = null;
                } else {
                    CLog.w(TAG, "Disconnected from unexpected vehicle " + vehicleId);
                }
            }
        }
    }

    private void broadcastEvent(@NonNull BtAutoEvent event) {
        Intent intent = event.toIntent();
        // Setting the class makes this an explicit broadcast, delivered only to BgTripReceiver.
        intent.setClass(appContext, BgTripReceiver.class);
        appContext.sendBroadcast(intent);
    }
}
