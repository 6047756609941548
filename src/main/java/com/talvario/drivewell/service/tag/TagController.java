/*
 * Singleton that decides when the phone may connect to a Bluetooth LE tag, owns at most one live
 * TagConnectionThread at a time, and turns that thread's callbacks into tag trip start and stop
 * broadcasts. Connections begin either from scan results (validateTag, then onTagScanned) or from
 * resumePhoneConnection, and both routes go through startTagConnection. The connection and tagTrip
 * fields are guarded by one monitor shared by synchronized methods and synchronized(lock) blocks.
 * On disconnect, an EndTripTask is posted to a private HandlerThread and ends the trip after a
 * delay, unless fresh location data shows the vehicle still moving, up to a configurable hard
 * stop.
 */
package com.talvario.drivewell.service.tag;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.FlagHolder;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;
import com.talvario.drivewell.service.detector.PhoneOnlyStartDetector;
import com.talvario.drivewell.service.impact.ImpactManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.types.TagImpactData;
import com.talvario.drivewell.service.types.TagStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Manage reconnection to tag.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TagController extends FlagHolder implements TagScanListener {

    private static final String TAG = "TagController";

    /**
     * Created lazily under the class monitor and never cleared, not even by shutdown.
     */
    private static TagController instance;

    public static synchronized TagController getInstance(Context context) {
        if (instance == null) {
            instance = new TagController(context);
        }
        return instance;
    }

    /**
     * Static synchronized, so this takes the class monitor; getConnectionState then also takes the
     * instance monitor.
     */
    public static synchronized boolean isConnecting() {
        if (instance == null) {
            return false;
        }
        ConnectionState connectionState = instance.getConnectionState();
        return connectionState == ConnectionState.CONNECTING;
    }

    public synchronized static boolean isConnected() {
        if (instance==null) {
            return false;
        }
        ConnectionState connectionState = instance.getConnectionState();
        return connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Closes any live connection, clears the rate-limit memory and cleans up TagStatusManager, but
     * keeps the singleton, so getInstance returns the same object afterwards.
     */
    public synchronized static void shutdown() {
        if (instance != null) {
            if (instance.connection != null) {
                instance.connection.closeConnection();
            }
            CLog.i(TAG, "shutdown");
            instance.resetState();
            TagStatusManager.get(instance.appContext).cleanup();
        }
    }

    private void resetState() {
        lastNotConnectable = null;
        lastNotConnectableMac = null;
        lastResumeMillis = 0;
        lastResumeAddress = null;
        lastNotConnectable = null;
        lastWrongCompany = null;
    }

    /** check to see if there are tags already connected to the phone */
    public boolean resumePhoneConnection() {
        TelematicsManager.setHandlerInfo("Resume phone connection");

        // Only looks for already connected tags when no connection thread is active or pending.
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                return false;
            }

            List<BluetoothDevice> devices;
            try {
                // Lacking Bluetooth permission surfaces as a SecurityException, which is treated
                // as nothing to resume.
                devices = manager
                        .getConnectedDevices(BluetoothProfile.GATT);
            } catch (SecurityException e) {
                CLog.e(TAG, "resumePhoneConnection", e);
                return false;
            }

            for (BluetoothDevice device : devices) {
                int connectionState = manager.getConnectionState(device, BluetoothProfile.GATT);
                String address = device.getAddress().toLowerCase(Locale.US);

                // Short-circuit order matters: isResumeAllowed, which updates its rate-limit
                // timestamps, runs only when the status manager already allows resuming this
                // address.
                if (!tagStatusManager.canResumeConnection(address) || !isResumeAllowed(address)) {
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        // The log line is printed once per new address, so repeated polls of the
                        // same blocked LE device stay quiet.
                        if (lastNotConnectableMac==null || !lastNotConnectableMac.equals(address)) {
                            CLog.i(TAG, "ResumePhoneConnection: not connectable LE " + address);
                            lastNotConnectableMac = address;
                        }
                    }
                    continue;
                }

                // The first device that passes both checks and is still GATT-connected wins, and
                // the method returns true without checking the rest.
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    TagDb tdb = TagDb.get(appContext);
                    // The company id comes from the stored tag record here, while scan-started
                    // connections pass 0.
                    short companyId = tdb.getCompanyId(address);
                    CLog.i(TAG, "ResumePhoneConnection: connecting " + address + " companyId=" + companyId);
                    startTagConnection(address, companyId, device);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same 60 s window also throttles the not-connectable and wrong-company log memory in
     * validateTag.
     */
    private static final long resumeRateLimitMs = 60_000;
    private long lastResumeMillis = 0;
    private String lastResumeAddress = null;
    private AddressTimestamp lastNotConnectable = null;
    private AddressTimestamp lastWrongCompany = null;
    private String lastNotConnectableMac = null;

    /**
     * Per-address rate limit on resume attempts. Example: address A at t=0 returns true; A at t=30
     * s returns false and leaves the timestamp at 0; A at t=61 s returns true and moves it to 61
     * s. Any other address resets the memory and is allowed at once.
     */
    boolean isResumeAllowed(String address) {
        long now = SystemClock.elapsedRealtime();
        if (lastResumeAddress != null && lastResumeAddress.equals(address)) {
            long delay = now - lastResumeMillis;
            if (delay < resumeRateLimitMs) {
                CLog.i(TAG, "ResumePhoneConnection rateLimit " + address);
                return false;
            } else {
                lastResumeMillis = now;
                return true;
            }
        } else {
            lastResumeAddress = address;
            lastResumeMillis = now;
            return true;
        }
    }

    /**
     * An override UUID replaces the whole list. Otherwise the list holds the generic UUID, one
     * UUID per configured company id in config order, and the DI UUID when that app check passes.
     */
    public static List<byte[]> getScanUuids(@NonNull Context context, @NonNull String tag) {
        List<byte[]> uuids = new ArrayList<>();
        Configuration config = AppConfiguration.getConfiguration(context);
        byte[] overrideTagUuid = config.getOverrideTagUuid();
        if (overrideTagUuid != null) {
            uuids.add(overrideTagUuid);
        } else {

            uuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            List<Short> tagCompanyIds = config.getTagCompanyIds();
            if (tagCompanyIds != null) {
                // log all the companies to which we're connecting
                for (short companyId : tagCompanyIds) {
                    uuids.add(TagConstants.getCompanyUuid(companyId));
                }
                CLog.di(tag, "startScanning", new HashSet<>(tagCompanyIds).toString());
            } else {
                CLog.di(tag, "startScanning", "no tag company ids");
            }

            if (TagConstants.isDiscoveryInsureApp(context)) {
                uuids.add(TagConstants.DI_UUID);
            }
        }
        return uuids;
    }

    /**
     * Returns one manufacturer data filter per UUID from getScanUuids, in the same order.
     */
    public static List<byte[]> getScanManufacturerData(@NonNull Context context, @NonNull String tag) {
        List<byte[]> uuids = getScanUuids(context, tag);
        List<byte[]> ret = new ArrayList<>();
        for (byte[] uuid : uuids) {
            ret.add(TagConstants.getManufactureData(uuid));
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////
    // interface TagScanListener

    @Override
    public boolean validateTag(BluetoothDevice device, byte[] manufacturerData, int rssi) {
        // Checks run from cheapest to most costly, and the first failing one rejects the tag. Any
        // connection that is not DISCONNECTED, including one still CONNECTING, blocks new
        // candidates.
        synchronized(lock) {
            if (connection!=null && connection.getConnectionState()!=ConnectionState.DISCONNECTED) {
                CLog.di(TAG, "validateTag", "" + connection.getConnectionState());
                return false;
            }
        }

        // A report arriving while trip recording is off makes the scanner reset itself.
        if (!BtScanBootstrapper.getInstance(appContext).getTripRecordingEnabled()) {
            // this shouldn't happen -- if scanning is off we shouldn't receive tag discovery reports
            CLog.di(TAG, "validateTag", "Should not be scanning");
            BtScanBootstrapper.getInstance(appContext).reset("received tag when not scanning");
            return false;
        }

        // normalize address.
        String address = device.getAddress().toLowerCase(Locale.US);
        List nonStartReasons = BgTripUtils.getNonStartReasons(appContext);
        if (!nonStartReasons.isEmpty()) {
            CLog.di(TAG, "validateTag", "Cannot record: " + StringUtils.getString(nonStartReasons));
            return false;
        }

        // Assumes manufacturerData holds at least three bytes. Byte 2 is taken as advertisement
        // flags, and either of its two low bits marks the tag as connectable.
        byte advFlags = manufacturerData[2];
        boolean isConnectable = (advFlags & 0x03) != 0;
        if (!isConnectable) {
            // Both branches log. The timestamp is refreshed only for a new address or once the 60
            // s window has passed, so it keeps the first sighting time within a window.
            if (lastNotConnectable!=null && lastNotConnectable.address.equals(address) &&
                    SystemClock.uptimeMillis()-lastNotConnectable.timestampMs<=resumeRateLimitMs) {
                CLog.di(TAG, "validateTag", "not connectable " + address);
            } else {
                CLog.di(TAG, "validateTag", "not connectable " + address);
                lastNotConnectable = new AddressTimestamp(address, SystemClock.uptimeMillis());
            }
            return false;
        }

        if (blacklist.isBlacklisted(address)) {
            CLog.di(TAG, "validateTag", "tag in blacklist " + address);
            return false;
        }
        if (tagStatusManager.isWhiteListEnabled()) {
            if (!tagStatusManager.isInWhiteList(address)) {
                CLog.di(TAG, "validateTag", "not in whitelist " + address);
                return false;
            }
        }

        // With an override UUID the company id stays 0, so such tags always go through the
        // isOkToConnect check below.
        short companyId = 0;
        // If override tag UUID has been set, we use that in advertisement
        byte[] overrideTagUuid = configuration.getOverrideTagUuid();
        // Else we extract the company ID from our manufacturer data
        if (overrideTagUuid == null) {
            companyId = TagConstants.getCompanyId(manufacturerData);
        }
        boolean noCompanyId = companyId == 0;
        // A non-zero company id from the advertisement skips this check entirely.
        if (noCompanyId && !tagStatusManager.isOkToConnect(address)) {
            if (lastWrongCompany!=null && lastWrongCompany.address.equals(address) &&
                    SystemClock.uptimeMillis()-lastWrongCompany.timestampMs<=resumeRateLimitMs) {
                CLog.di(TAG, "validateTag", "not right company " + address);
            } else {
                CLog.i(TAG, "validateTag", "not right company " + address);
                lastWrongCompany = new AddressTimestamp(address, SystemClock.uptimeMillis());
            }
            return false;
        }

        boolean isRecordingTripWithTag = isRecordingTripWith(address);

        boolean shouldDelayConnection = tagStatusManager.shouldDelayConnection(address, rssi);
        // if we're recording a trip with that tag, don't delay connection, and re-establish immediately
        boolean okToConnect = isRecordingTripWithTag || !shouldDelayConnection;

        if (okToConnect) {
            CLog.di(TAG, "validateTag", "not delaying connection to " + address +
                    " isRecordingTripWithTag=" + isRecordingTripWithTag +
                    " shouldDelayConnection=" + shouldDelayConnection);
            return true;
        } else {
            CLog.di(TAG, "validateTag", "delaying connection to " + address);
            return false;
        }
    }

    /** start a new tag activity sequence
     */
    @Override
    public void onTagScanned(BluetoothDevice device, byte[] manufacturerData) {
        // The connection state is checked again under the lock because another path may have
        // started a connection since validateTag accepted this device.
        String address = device.getAddress().toLowerCase(Locale.US);
        synchronized(lock) {
            if (connection != null && connection.getConnectionState() != ConnectionState.DISCONNECTED) {
                return;
            }

            // Company id 0 here. The connection thread gets no company id from the scan path.
            startTagConnection(address, (short) 0, device);
        }
    }

    /** our Tag Connection listener -- receives events from the TagConnectionThread */
    private final TagEventListener connectionListener = new TagEventListener() {

        @Override
        public void onImpactDetected(TagImpactData impactData) {
            if (tagTrip == null) {
                CLog.w(TAG, "Received impact message without tag trip in progress, dropping");
            } else {
                ImpactManager.getInstance(appContext).onImpact(tagTrip, impactData);
            }
        }

        /** upon connection, update the tag device information.
         */
        @Override
        public void onTagStatusChanged(@NonNull TagConnectionThread origin, @NonNull TagStatus status) {
            synchronized(lock) {
                if (origin != connection) {
                    // 'old' thread updated, ignore but print message
                    CLog.w(TAG, "onTagConnected from secondary thread " + origin);
                    return;
                }
            }

            // Any end-of-trip countdown from an earlier disconnect is cancelled before deciding
            // whether this connection continues that trip.
            endTripTask.cancel();
            broadcastTagConnected(true, status.tagMacAddress);

            boolean isNewTrip = false;
            synchronized(lock) {
                // The trip continues only when the tag confirms the same trip count and MAC
                // address. Otherwise any old trip is ended first, with endTrip sleeping 3 s after
                // its STOP broadcast, and a new trip is created.
                if (tagTrip != null &&
                        tagTrip.validateConnection(status.getTripCount(), status.tagMacAddress)) {
                    tagTrip.setConnectionCount(status.getCountConnections());
                    DriveDb.get(appContext).updateTagConnectionCount(tagTrip.macAddress, status.getTripCount(), status.getCountConnections());
                    CLog.i(TAG, "Reconnected to tag, continuing existing trip " + tagTrip);
                } else {
                    if (tagTrip != null) {
                        endTrip(true);
                    }
                    tagTrip = new TagTrip(status.getTripCount(), status.getCountConnections(), status.tagMacAddress);
                    isNewTrip = true;
                }

                tagStatusManager.recordTagConnection(status);
            }

            // START is sent only for a new trip, through AutoStartReceiver rather than a local
            // broadcast. A reconnect to the same trip only updates the stored connection count.
            if (isNewTrip) {
                StartStopTuple tuple = StartStopTuple.getTagStart();
                // notify the world that we're starting a tag trip
                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS", status.tagMacAddress);
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_TRIP_NUMBER", status.getTripCount());
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_CONNECTION_COUNT", status.getCountConnections());
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_STATUS_STRING", CmtService.getGson().toJson(status));
                PhoneOnlyStartDetector.getInstance(appContext).reset(TAG, "START");
                AutoStartReceiver.launch(appContext, intent);
            }

            BtScanBootstrapper.getInstance(appContext).start();
        }

        @Override
        public void onTagConnectionChanged(@NonNull TagConnectionThread origin) {
            synchronized (lock) {
                if (origin != connection) {
                    // 'old' thread updated, ignore but print message
                    CLog.w(TAG, "onTagDisconnected from secondary thread " + origin);
                    return;
                }
                // Clearing connection under the lock is what lets validateTag and
                // startTagConnection accept a new tag again.
                connection = null;
                tagStatusManager.clearConnectedTag();
            }
            String address = origin.getTagAddress();

            // The trip is not ended at once. EndTripTask decides later whether it is really over.
            if (tagTrip != null) {
                endTripTask.start();
            }

            broadcastTagConnected(false, address);

            // make sure to start listening for still alarms at this point
            StillnessDetector.setDeviceNotStill(appContext, null, "tag_disconnect");

            BtScanBootstrapper.getInstance(appContext).start();
        }
    };

    /**
     * Address plus the uptime of the last log for it, used to hold back repeated validateTag
     * messages within the rate-limit window.
     */
    private class AddressTimestamp {
        public final String address;
        public final long timestampMs;

        public AddressTimestamp(String address, long timestampMs) {
            this.address = address;
            this.timestampMs = timestampMs;
        }
    }

    //////////////////////////////////////////////////////
    public final Context appContext;

    public final Handler handler;
    /**
     * Points at this object, so synchronized(lock) blocks and the synchronized instance methods
     * use the same monitor.
     */
    private final TagController lock;

    private final TagBlacklistManager blacklist;
    private final Configuration configuration;

    // BT Tag connection
    private final TagStatusManager tagStatusManager;

    /**
     * The current connection thread, or null after its disconnect callback. It is replaced only
     * when the previous one is null or DISCONNECTED.
     */
    private TagConnectionThread connection;

    /**
     * The trip in progress, or null. Created on a connect with new trip data and cleared only by
     * endTrip.
     */
    private TagTrip tagTrip;

    /**
     * One minute between the disconnect and the first end check, and between later re-checks.
     */
    private final long endTripDelayMs = 1 * 60_000;

    private final EndTripTask endTripTask = new EndTripTask();

    /**
     * Runs on the controller's HandlerThread. The trip is kept alive only if the hard stop has not
     * passed, a trip and location exist, the location is at most 30 s old, and its speed is at
     * least the configured minimum (default 9). Example: speed 12 with an 18 s old fix re-posts
     * the task; speed 5 ends the trip.
     */
    class EndTripTask implements Runnable {
        long hardStopTime = 0;
        boolean endPending = false;

        @Override
        public void run() {
            CLog.i(TAG, "EndTrip run");
            TelematicsManager.setHandlerInfo("EndTrip, hardstop=" + hardStopTime);

            long now = Clock.now();
            Location location = null;
            if (tagTrip != null) {
                location = tagTrip.getLocation();
            }

            // The hard stop is checked first, so even a moving vehicle gets its trip ended once
            // the maximum wait has run out.
            if (now >= hardStopTime) {
                CLog.i(TAG, "EndTrip: past hard stop");
            } else if (tagTrip == null) {
                CLog.w(TAG, "EndTrip: TagTrip was null");
            } else if (location == null) {
                CLog.i(TAG, "EndTrip: no location");
            } else if (now - location.ts > 30_000) {
                CLog.i(TAG, "EndTrip: no recent location");
            } else {
                if (location.sp < AppConfiguration.getPreferenceAsFloat(Sp.get(), 9.0F, "tag_trip_wait_end_min_speed", "9")) {
                    CLog.i(TAG, "EndTrip: too slow " + location.sp);
                } else {
                    delayEnd();
                    return;
                }
            }

            endTrip(false);
        }

        /**
         * Resetting endPending lets a later disconnect start a fresh countdown with a new hard
         * stop.
         */
        void cancel() {
            CLog.i(TAG, "EndTrip cancel");
            endPending = false;
            handler.removeCallbacks(endTripTask);
        }

        void delayEnd() {
            CLog.i(TAG, "EndTrip delayEnd");
            handler.removeCallbacks(endTripTask);
            handler.postDelayed(endTripTask, endTripDelayMs);
        }

        /**
         * Ignored while a countdown is already pending, so repeated disconnects keep the original
         * hard stop. With the default 600000 ms, the hard stop is ten minutes after the first
         * disconnect.
         */
        void start() {
            if (endPending) {
                CLog.w(TAG, "EndTrip: already in process of ending");
                return;
            }
            endPending = true;
            long now = Clock.now();
            hardStopTime = AppConfiguration.getPreferenceAsLong(Sp.get(), 600000L, "tag_trip_wait_end_max_delay", "600000") + now;
            CLog.i(TAG, "EndTrip start ts=" + now + " hardStop=" + hardStopTime);
            handler.removeCallbacks(endTripTask);
            handler.postDelayed(endTripTask, endTripDelayMs);
        }
    }

    private TagController(Context context) {
        appContext = context.getApplicationContext();
        // A dedicated looper thread, shared with every connection thread, runs the end-of-trip
        // task and connection work off the main thread.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        Looper looper = thread.getLooper();
        handler = new Handler(looper);
        lock = this;

        configuration = AppConfiguration.getConfiguration(context);

        tagStatusManager = TagStatusManager.get(context);
        blacklist = TagBlacklistManager.getInstance(context);
    }

    /**
     * Synchronized on this, which is the same monitor as lock.
     */
    private synchronized boolean isRecordingTripWith(@NonNull String tag) {
        if (tagTrip == null) {
            return false;
        }

        return tag.equals(tagTrip.macAddress);
    }

    /**
     * Accepts only epochs at or after the fixed lower bound; onLocation drops anything earlier.
     */
    private boolean isValidEpoch(Location location) {
        return location.epoch >= 1420088400000L;
    }

    /**
     * Null fixes and fixes with an epoch below the fixed bound are dropped. Accepted ones go to
     * the live connection and to the trip, whose latest location EndTripTask reads.
     */
    public void onLocation(Location location) {
        if (location == null) {
            return;
        }
        if (!isValidEpoch(location)) {
            CLog.w(TAG, "Invalid epoch "+location);
            return;
        }
        synchronized(lock) {
            if (connection != null) {
                connection.updateLocation(location);
            }
            if (tagTrip != null) {
                tagTrip.setLocation(location);
            }
        }
    }

    /**
     * With no connection thread the state is DISCONNECTED, which the resume and scan paths use as
     * their gate.
     */
    private synchronized ConnectionState getConnectionState() {
        if (connection != null) {
            return connection.getConnectionState();
        } else {
            return ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Refuses to replace a thread that is not yet DISCONNECTED, which guards against two threads
     * racing for the same or different tags.
     */
    private synchronized void startTagConnection(String address, short companyId, BluetoothDevice device) {
        TelematicsManager.setHandlerInfo("StartTagConnection: " + address + ", CoID: " + companyId);
        if (connection!=null && connection.getConnectionState()!=ConnectionState.DISCONNECTED) {
            CLog.w(TAG, "startTagConnection: existing connection " + connection.getConnectionState());
            return;
        }

        CLog.i(TAG, "startTagConnection starting connection to " + address);

        // The new thread is stored before it starts, so callbacks from it pass the origin ==
        // connection check.
        connection = new TagConnectionThread(appContext, handler, address, companyId, device, connectionListener);
        BtScanBootstrapper.getInstance(appContext).start();
        connection.start();
        // A null intent starts the auto-start path without a start or stop change.
        AutoStartReceiver.launch(appContext, null);
    }

    /**
     * Sent only inside this process through LocalBroadcastManager, with the connected flag and the
     * tag MAC as extras.
     */
    private void broadcastTagConnected(boolean isConnected, String tagMacAddress) {
        Intent intent = new Intent("action.TAG_CONNECTED");
        intent.putExtra("extra.TAG_CONNECTED_STATE", isConnected);
        intent.putExtra("extra.TAG_CONNECTED_MAC", tagMacAddress);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Sends the STOP broadcast locally, resets the phone-only start detector and clears tagTrip.
     * Because the method is synchronized, the optional 3 s sleep keeps the monitor, and other
     * callers of lock wait during it.
     */
    private synchronized void endTrip(boolean isSleeping) {
        if (tagTrip != null) {
            CLog.i(TAG, "endTrip " + tagTrip);
            Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
            intent.putExtra("com.talvario.extra.START_STOP_CHANGE", StartStopTuple.getTagStop());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            PhoneOnlyStartDetector.getInstance(appContext).reset(TAG, "STOP");
            tagTrip = null;
        } else {
            CLog.w(TAG, "TagTrip was null");
        }

        // When requested, wait a few seconds after the STOP broadcast before returning.
        if (isSleeping) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                CLog.e(TAG, "endTrip", e);
            }
        }
    }

}
