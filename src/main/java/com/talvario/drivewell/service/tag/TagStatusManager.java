/*
 * Manages Bluetooth-style tags identified by MAC address and decides whether and when the app
 * should connect to one. It is a process-wide singleton. It keeps the connected tag in memory,
 * loading it lazily from TagDb, and stores a lowercase MAC whitelist in shared preferences.
 * Connection decisions combine three inputs: company IDs fetched from the server and cached in
 * TagDb, vehicle records in VehicleDb checked against dates and the user ID, and per-tag sighting
 * times kept in memory. Connection registrations are sent to the server, or saved to TagDb when
 * offline or when the request fails for a reason other than a 4xx. deregisterDevice wipes the
 * caches and both databases.
 */
package com.talvario.drivewell.service.tag;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TagCompanyIdResponse;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.LocationUtils;
import com.talvario.drivewell.service.appserver.TagCompanyIdTask;
import com.talvario.drivewell.service.appserver.TagStatusTask;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tuple.TagScanTuple;
import com.talvario.drivewell.service.types.TagConnectionRequest;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.talvario.drivewell.service.types.TagStatus;
import com.talvario.drivewell.service.types.VehicleConnectionStatus;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TagStatusManager {
    private static final String TAG = "TagStatusManager";
    private static TagStatusManager sTagStatusManager;

    private final AppConfiguration mConfig;
    private final ConnectionManager mConnectionManager;
    private final TagDb mTagDb;
    private final VehicleDb mVehicleDb;
    private final Context mContext;

    /**
     * Set to true once initConnectedTag has read TagDb, so a null mConnectedTag afterwards means
     * "no tag" rather than "not loaded yet". clearConnectedTag leaves this flag true, so a cleared
     * tag is not reloaded.
     */
    private boolean mInitializedConnectedTag = false;
    private TagSnapshot mConnectedTag;
    /**
     * Lazily filled from preferences by isInWhiteList and replaced by setTagWhitelist.
     * deregisterDevice sets it back to null to force a re-read.
     */
    private Set<String> mWhitelist = null;
    private static final String TAG_WHITELIST_KEY = "TAG_WHITELIST_KEY";
    private static final String IS_TAG_WHITELIST_ENABLED_KEY = "IS_TAG_WHITELIST_ENABLED_KEY";
    /**
     * MAC addresses whose whitelist lookup has already been logged.
     */
    private final Set<String> mLoggedWhitelistEntries = new HashSet<>();

    /**
     * Maps each MAC to the elapsedRealtime millisecond value at which its current sighting window
     * began in shouldDelayConnection. Only cleanup clears it.
     */
    private Map<String, Long> mLastSeenTime = new HashMap<>();

    /**
     * These three fields hold the last values logged by logConnectionDelay, so its log line
     * appears only when the MAC, status or vehicle ID changes. clearConnectedTag resets them so
     * the next call logs again.
     */
    private String mLogConnectionDelayMac;
    private VehicleConnectionStatus mLogConnectionDelayStatus;
    private long mLogConnectionShortDelayVehicleId;


    /**
     * Synchronized so that racing first calls still create only one instance. The context of the
     * first caller is the one used for construction.
     */
    public static synchronized TagStatusManager get(Context context) {
        if (sTagStatusManager == null) {
            sTagStatusManager = new TagStatusManager(context);
        }
        return sTagStatusManager;
    }

    protected TagStatusManager(Context context) {
        mConfig = AppConfiguration.getConfiguration(context);
        mConnectionManager = ConnectionManager.get(context);
        mTagDb = TagDb.get(context);
        mVehicleDb = VehicleDb.get(context);
        // The long-lived singleton keeps the application context rather than the context the first
        // caller passed in.
        mContext = context.getApplicationContext();

        // Empty whitelist is a semantic mistake!
        if (isWhiteListEnabled()) {
            // This only warns. With the whitelist enabled and empty, isInWhiteList returns false
            // for every MAC.
            if (getTagWhitelist().size() == 0) {
                CLog.w(TAG, "Whitelist is enabled but empty");
            }
        }
    }

    /**
     * Resets only the sighting windows, so the next sighting of each tag starts a fresh delay in
     * shouldDelayConnection.
     */
    public void cleanup() {
        mLastSeenTime.clear();
    }

    /**
     * Runs its body once. After that, mConnectedTag changes only through recordTagConnection and
     * clearConnectedTag.
     */
    private synchronized void initConnectedTag() {
        if (mInitializedConnectedTag) {
            return;
        }
        mInitializedConnectedTag = true;

        TagSummary summary = mTagDb.getConnectedTagSummary();
        if (summary != null) {
            mConnectedTag = new TagSnapshot(summary);
        }
    }

    public String getConnectedTagMacAddress() {
        initConnectedTag();
        // Copies the field to a local because this method is not synchronized, so the null check
        // and the read use the same reference.
        TagSnapshot connectedTag = mConnectedTag;
        return ((connectedTag != null) ? connectedTag.macAddress : null);
    }

    public synchronized boolean isConnected() {
        initConnectedTag();
        return (mConnectedTag != null);
    }


    public List<TagSummary> getTagSummaryList() {
        return mTagDb.getTagStatusList();
    }

    public TagSummary getTagSummary(@NonNull String tagMac) {
        return mTagDb.getTagSummary(tagMac);
    }

    public TagSummary getConnectedTagSummary() {
        return mTagDb.getConnectedTagSummary();
    }

    /**
     * Writes only on a real change, so the log line always marks a transition. apply() persists
     * asynchronously.
     */
    public synchronized void setWhiteListEnabled(boolean isEnabled) {
        boolean isCurrentlyEnabled = isWhiteListEnabled();
        if (isCurrentlyEnabled == isEnabled) {
            return;
        }

        CLog.i(TAG, "setWhiteListEnabled: change " + isCurrentlyEnabled + "->" + isEnabled);
        Sp.get(mContext).edit().putBoolean(IS_TAG_WHITELIST_ENABLED_KEY, isEnabled).apply();
    }

    public synchronized boolean isWhiteListEnabled() {
        return Sp.get(mContext).getBoolean(IS_TAG_WHITELIST_ENABLED_KEY, false);
    }

    /**
     * Does not look at isWhiteListEnabled; callers must check it themselves. Input is lowercased
     * with Locale.US to match how setTagWhitelist stores entries, so "AA:BB" is looked up as
     * "aa:bb". Each MAC is logged at most once until deregisterDevice clears the set. The MAC is
     * marked as logged before the empty-list check, so a MAC first queried while the list is empty
     * is never logged.
     */
    public synchronized boolean isInWhiteList(@NonNull String mac) {
        if (mac == null) {
            throw new CmtRuntimeException("isInWhiteList: tagMacAddress cannot be null");
        }

        if (mWhitelist==null) {
            mWhitelist = Sp.get(mContext).getStringSet(TAG_WHITELIST_KEY, new HashSet<String>());
        }
        mac = mac.toLowerCase(Locale.US);
        boolean logThisOne = false;
        if (!mLoggedWhitelistEntries.contains(mac)) {
            logThisOne = true;
            mLoggedWhitelistEntries.add(mac);
        }

        if (mWhitelist.size() == 0) {
            // empty whitelist => nothing in it
            return false;
        }

        boolean result = mWhitelist.contains(mac);
        if (logThisOne) {
            CLog.i(TAG, "isInWhiteList " + result + " mac=" + mac);
        }
        return result;
    }

    public synchronized void setTagWhitelist(@NonNull Set<String> set) {
        if (set == null) {
            throw new CmtRuntimeException("setTagWhitelist: whitelist cannot be null");
        }
        // Compares the caller's raw set against the stored lowercase set. For example, {"AA:BB"}
        // against a stored {"aa:bb"} counts as different and is rewritten with the same content.
        if (set.equals(getTagWhitelist())) {
            return;
        }
        boolean enabled = isWhiteListEnabled();
        CLog.i(TAG, "setTagWhitelist "+ set + " isEnabled=" + enabled );
        mWhitelist = new HashSet<>();

        if (set.size() > 0) {
            for (String mac : set) {
                mWhitelist.add(mac.toLowerCase(Locale.US));
            }
        }

        Sp.get().edit().putStringSet(TAG_WHITELIST_KEY, mWhitelist).apply();
    }


    /**
     * Reads preferences on every call instead of using the mWhitelist cache.
     */
    public synchronized Set<String> getTagWhitelist() {
        Set<String> set = Sp.get().getStringSet(TAG_WHITELIST_KEY, new HashSet<String>());
        return set;
    }

    /**
     * The in-memory snapshot is set first so isConnected and getPanicAlert reflect the connection
     * before the database write finishes.
     */
    synchronized void recordTagConnection(TagStatus status) {
        // record first in memory immediately
        mConnectedTag = new TagSnapshot(status);

        // ...then on disk
        mTagDb.recordTagConnection(status, Clock.now());
    }



    /**
     * Returns the server response only on success; every other path returns null. There are three
     * null cases: offline (request saved), 4xx rejection (request dropped, not saved), and any
     * other failure (request saved for a later retry). The network call runs outside the lock so
     * other synchronized methods are not blocked while it waits.
     */
    TagConnectionResponse registerTagConnection(TagStatus status, byte[] encryptedAccessKey) {
        // When offline, the request is saved with the encrypted access key and nothing is sent.
        synchronized (this) {
            if (!mConnectionManager.isNetworkAvailable()) {
                // we have no network connection, and so must defer this work
                TagConnectionRequest cmtRequest = new TagConnectionRequest(status, encryptedAccessKey);
                mTagDb.saveServerRequest(cmtRequest);
                return null;
            }
        }

        TagConnectionRequest cmtRequest = new TagConnectionRequest(status, encryptedAccessKey);
        TagStatusTask task = new TagStatusTask(mContext, cmtRequest);
        NetworkResultStatus result = task.makeRequest();

        synchronized (this) {

            if (result == NetworkResultStatus.SUCCESS) {
                return (TagConnectionResponse) task.getResponse();
            }
            // For example, a 404 returns null and saves nothing, while a 503 falls through and the
            // request is saved.
            if (task.getCode() >= 400 && task.getCode() < 500) {
                // server actively rejected request
                CLog.w(TAG, "registerTagConnection: server rejected request " + status.tagMacAddress);
                return null;
            }
            CLog.i(TAG, "registerTagConnection " + status.tagMacAddress + " error=" + result);
            mTagDb.saveServerRequest(cmtRequest);
        }

        return null;

    }

    synchronized TagConnectionResponse loadServerResponse(String mac) {
        return mTagDb.loadServerResponse(mac);
    }

    /**
     * mInitializedConnectedTag stays true, so later reads see no tag instead of reloading one from
     * TagDb.
     */
    synchronized void clearConnectedTag() {
        mConnectedTag = null;
        mTagDb.clearConnectedTags();
        // clear this cache because it's hard to keep it consistent
        mLogConnectionDelayMac = null;
        mLogConnectionDelayStatus = null;
        mLogConnectionShortDelayVehicleId = 0;
    }

    /**
     * Returns false only when the server reports a company ID that is missing from a non-null
     * configured list. Offline means true with no lookup. For example, server ID 7 with configured
     * [3, 5] shows a toast and returns false; the same ID with a null list returns true. A
     * successful lookup always caches the ID in TagDb.
     */
    boolean queryIfConnectable(Context context, String mac) {
        if (!mConnectionManager.isNetworkAvailable()) {
            // we have no network connection, so we'll attach and use this tag.
            return true;
        }

        TagCompanyIdTask task = new TagCompanyIdTask(mContext, mac);
        NetworkResultStatus result = task.makeRequest();

        if (result == NetworkResultStatus.SUCCESS) {
            TagCompanyIdResponse resp = (TagCompanyIdResponse) task.getResponse();
            short companyId = resp.tagCompanyId;
            mTagDb.setCompanyId(mac, companyId);
            List<Short> companyIds = mConfig.getTagCompanyIds();
            if (companyIds != null) {
                for (Short item : companyIds) {
                    // Unboxes the Short item, so this compares numeric values.
                    if (companyId == item) {
                        CLog.i(TAG, "queryIfConnectable match=" + companyId);
                        return true;
                    }
                }

                CLog.i(TAG, "queryIfConnectable: no match, companyId=" + companyId + " mac=" + mac);
                CmtService.toast(context, "Not connecting to tag " + mac + " (" + companyId + "), not in " + companyIds.toString(), false);

                return false;
            }
            // else null list, default to trying to connect
        } else {
            // On lookup failure, a cached non-negative ID is left as it is. Only a negative value
            // (nothing cached) is replaced by 0, which isOkToConnect treats as unknown.
            short companyId = mTagDb.getCompanyId(mac);
            if (companyId < 0) {
                // no cached company ID, so mark it unknown and try to connect anyway
                CLog.w(TAG, "queryIfConnectable returnCode=" + task.getCode() + " mac=" + mac);
                mTagDb.setCompanyId(mac, (short) 0);
            }
        }
        return true;
    }

    /**
     * Uses only the cached ID, with no network call. Both -1 and 0 mean unknown and allow a
     * connection. Any other value must appear in the configured list unless that list is null. For
     * example, ID 5 with list [3] returns false.
     */
    boolean isOkToConnect(String tagMac) {
        short companyId = mTagDb.getCompanyId(tagMac);
        switch (companyId) {
            case -1:
            case 0:
                // company ID unknown, so try to connect anyway
                return true;
            default:
                List<Short> companyIds = mConfig.getTagCompanyIds();
                if (null == companyIds) {
                    // from the app config, we just try everything
                    return true;
                }
                for (Short id : companyIds) {
                    if (companyId == id.shortValue()) {
                        return true;
                    }
                }
        }
        return false;
    }

    void setCompanyId(String tagMac, short companyId) {
        mTagDb.setCompanyId(tagMac, companyId);
    }

    /**
     * Allowed when the cached company ID is in the configured list; an unknown ID of -1 or 0
     * matches only if the list contains it. Otherwise the vehicle status must be primary or
     * secondary driver, so unknown vehicles and out-of-date policies are refused.
     */
    boolean canResumeConnection(@NonNull String tagMac) {
        short companyId = mTagDb.getCompanyId(tagMac);

        List<Short> ids = mConfig.getTagCompanyIds();
        if (ids != null) {
            for (Short id : ids) {
                if (companyId == id.shortValue()) {
                    CLog.di(TAG, "canResumeConnection", "mac= " + tagMac + " companyId=" + companyId);
                    return true;
                }
            }
        }

        // Now, compare the vehicle details with resumption
        VehicleConnectionStatus status = getVehicleConnectionStatus(tagMac);
        if (status != VehicleConnectionStatus.PRIMARY_DRIVER && status != VehicleConnectionStatus.SECONDARY_DRIVER) {
            CLog.di(TAG, "canResumeConnection", "status=" + status);
            return false;
        }
        return true;
    }

    /**
     * Integer division truncates, so 1,699,999 ms becomes 1,699 s. With no connected tag the alert
     * carries a null MAC and zero counts.
     */
    public synchronized PanicAlert getPanicAlert(long timestampMillis) {
        initConnectedTag();
        long timestampSeconds = timestampMillis / 1000L;
        if (mConnectedTag == null) {
            return new PanicAlert(timestampSeconds, null, 0, 0);
        }
        return new PanicAlert(timestampSeconds, mConnectedTag.macAddress, mConnectedTag.connectionCount, mConnectedTag.tripCount);
    }


    /**
     * Decides whether a connection to the tag should be delayed, based on the vehicle's
     * connection delay and on how long the tag has been seen.
     * @param tagMac
     * @param rssi
     * @return true if we should delay the connection, i.e. not attempt a connection
     */
    boolean shouldDelayConnection(String tagMac, int rssi) {

        // A minInterval of -1 (policy not yet started or expired) skips both the condition check
        // and the timing check, so the method returns true every time. Any non-negative delay,
        // including 0, is replaced by the low-battery value when conditions are poor.
        long resetInterval = mConfig.getTagConnectionDelayResetMillis();
        long minInterval = getVehicleConnectionDelay(tagMac);
        if (minInterval >= 0) {
            // phone is low on battery, location is not available, or standby might be in place, so be more conservative
            BatteryMonitor battery = BatteryMonitor.get(mContext);
            boolean batteryOk = battery.isBatteryOkToRecordDrive(true);
            boolean locationOk = LocationUtils.isLocationEnabled(mContext);
            boolean standby = StandbyModeManager.get(mContext).isInStandby();
            boolean powerSave = BgTripUtils.isInPowerSave(mContext);

            if (!batteryOk || !locationOk || standby || powerSave) {
                CLog.di(TAG, "shouldDelayConnection", "locationOk=" + locationOk + " batteryOk=" + batteryOk + " standby=" + standby + " powerSave=" + powerSave);
                minInterval = mConfig.getTagConnectionDelayLowBatteryOrNoLocation();
            }
        }

        // Every call is pushed to the filter engine as a "tag_scan" entry, including calls that
        // end up not delaying.
        TagScanTuple tuple = new TagScanTuple(tagMac, minInterval, rssi);
        String tupleAsJson = CmtService.getGson().toJson(tuple, new TypeToken<TagScanTuple>() {}.getType());
        FilterEngineHolder.get(mContext).pushJSONListEntry("tag_scan", tupleAsJson);

        if (minInterval == 0) {
            return false;
        }

        if (minInterval > 0) {

            // has there been a long enough interval since the last time we saw this tag?
            long elapsedRealtimeMsecs = SystemClock.elapsedRealtime();
            // A tag never seen counts as last seen at 0, so delta equals the full uptime. That is
            // normally past resetInterval, so a new window opens and the connection is delayed.
            // Example with minInterval 30,000 and resetInterval 120,000: first seen at 1,000,000
            // opens the window and delays; seen at 1,020,000 gives delta 20,000 and delays; at
            // 1,035,000 gives 35,000 and connects; at 1,200,000 gives 200,000, which opens a new
            // window and delays.
            long delta = elapsedRealtimeMsecs - (mLastSeenTime.containsKey(tagMac) ? mLastSeenTime.get(tagMac) : 0);
            // Delta is measured from the start of the window, which moves only when resetInterval
            // is exceeded, not on every sighting.
            if (delta > resetInterval) {
                // the tag seen last time was a long time ago.  Treat this connection
                // as brand new.
                mLastSeenTime.put(tagMac, elapsedRealtimeMsecs);
            } else if (delta >= minInterval) {
                // seen long enough to connect.
                return false;
            }
        }
        // either we have not seen this tag, or we have not seen it long enough
        return true;
    }

    /**
     * Returns -1 for date-out-of-range statuses, which shouldDelayConnection treats as "always
     * delay". Other statuses map to per-role delays from the configuration.
     */
    private long getVehicleConnectionDelay(@NonNull String tagMac) {
        VehicleConnectionStatus status = getVehicleConnectionStatus(tagMac);
        long minInterval;

        switch (status) {
            case BEFORE_START_RECORDING_DATE:
            case AFTER_EXPIRATION_DATE:
                minInterval = -1;
                break;
            case UNKNOWN_VEHICLE:
                minInterval = mConfig.getTagConnectionDelayNotOnPolicy();
                break;
            case PRIMARY_DRIVER:
                minInterval = mConfig.getTagConnectionDelayPrimaryDriver();
                break;
            default:
                minInterval = mConfig.getTagConnectionDelaySecondaryDriver();
                break;
        }
        return minInterval;
    }
    /**
     * Dates are compared with the current wall-clock time, and a null date leaves that side
     * unbounded. The start date is checked before the expiration date, and both are checked before
     * the driver role. Any vehicle whose primaryDriverShortUserId differs from the configured user
     * ID is classed as a secondary driver. Every call also passes through logConnectionDelay.
     */
    private VehicleConnectionStatus getVehicleConnectionStatus(@NonNull String tagMac) {

        Vehicle vehicle = mVehicleDb.getVehicle(tagMac);
        VehicleConnectionStatus status;
        if (vehicle == null) {
            status = VehicleConnectionStatus.UNKNOWN_VEHICLE;
        } else {
            Date now = new Date();
            if (vehicle.startRecordingDate != null && now.getTime() < vehicle.startRecordingDate.getTime()) {
                status = VehicleConnectionStatus.BEFORE_START_RECORDING_DATE;
            } else if (vehicle.expirationDate != null && now.getTime() > vehicle.expirationDate.getTime()) {
                status = VehicleConnectionStatus.AFTER_EXPIRATION_DATE;
            } else if (vehicle.primaryDriverShortUserId == mConfig.getUserID()) {
                status = VehicleConnectionStatus.PRIMARY_DRIVER;
            } else {
                status = VehicleConnectionStatus.SECONDARY_DRIVER;
            }
        }

        // log statement to show the connection delay, but only when it changes
        logConnectionDelay(vehicle, tagMac, status);

        return status;
    }



    /**
     * The vehicle ID is -1 when no vehicle exists. This repeats the mapping in
     * getVehicleConnectionDelay without the battery or location override, so the logged delay is
     * the base value; it is -1 for out-of-range dates. A change to either mapping must be made in
     * both places.
     */
    private void logConnectionDelay(Vehicle vehicle, @NonNull String tagMac, @NonNull VehicleConnectionStatus status) {
        long shortId = -1;
        if (vehicle != null) {
            shortId = vehicle.shortVehicleId;
        }
        // has anything changed?
        if (!tagMac.equals(mLogConnectionDelayMac) || !status.equals(mLogConnectionDelayStatus) || mLogConnectionShortDelayVehicleId != shortId) {
            // yes. So save the details, and log to CLog
        } else {
            // no, so there's no information that's different from the last time we printed.
            return;
        }

        mLogConnectionDelayMac = tagMac;
        mLogConnectionDelayStatus = status;
        mLogConnectionShortDelayVehicleId = shortId;

        long minInterval = -1;
        switch (status) {
            case BEFORE_START_RECORDING_DATE:
            case AFTER_EXPIRATION_DATE:
                break;
            case UNKNOWN_VEHICLE:
                minInterval = mConfig.getTagConnectionDelayNotOnPolicy();
                break;
            case PRIMARY_DRIVER:
                minInterval = mConfig.getTagConnectionDelayPrimaryDriver();
                break;
            default:
                minInterval = mConfig.getTagConnectionDelaySecondaryDriver();
                break;
        }
        CLog.i(TAG, "tagConnDelay: " + tagMac + " " + status + " shortVehicleId=" + shortId + " delay=" + minInterval);
    }

    /**
     * Clears the whitelist cache, the log-once set, the connected tag and both databases. The
     * stored whitelist preference and mLastSeenTime are not touched here.
     */
    public void deregisterDevice() {
        mWhitelist = null;
        mLoggedWhitelistEntries.clear();
        clearConnectedTag();
        mTagDb.clear();
        mVehicleDb.clear();
    }

    /**
     * A fixed copy of the MAC and counts, built either from a live TagStatus or from a stored
     * TagSummary. getConnectedTagMacAddress and getPanicAlert read it without querying the
     * database.
     */
    private class TagSnapshot {
        public final String macAddress;
        final int connectionCount, tripCount;

        TagSnapshot(TagStatus st) {
            macAddress = st.tagMacAddress;
            connectionCount = st.getCountConnections();
            tripCount = st.getTripCount();
        }

        TagSnapshot(TagSummary ts) {
            macAddress = ts.mac;
            connectionCount = ts.tagConnectionCount;
            tripCount = ts.tripCount;
        }

        @Override
        public String toString() {
            return "TagStatusSummary{" +
                    "tagMacAddress='" + macAddress + '\'' +
                    ", tagConnectionCount=" + connectionCount +
                    ", tripCount=" + tripCount +
                    '}';
        }
    }
}
