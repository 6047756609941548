/*
 * Bridges the background telematics service and the app's UI layer by turning service broadcasts,
 * database polls and system checks into state objects posted on the event bus and forwarded to an
 * optional listener. onStart registers a local broadcast receiver, reconciles the stored standby
 * duration, publishes the current recording level and battery state and prompts trip detection;
 * onStop unregisters the receiver. Each heartbeat polls pending trips, may start a backstop upload
 * at most once a minute, and reports the trip list only when it or the latest end time has
 * changed. Off-duty, standby end time and tag summary loads each run on a new thread and deliver
 * through the bus and postToUiThread. The tag status manager is created lazily, with its null
 * check and creation synchronized on this instance.
 */
package com.talvario.drivewell.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.DriverSchedule;
import com.talvario.drivewell.model.types.ServiceRunningState;
import com.talvario.drivewell.model.types.StandbyEndDate;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TagSummaries;
import com.talvario.drivewell.model.types.TelematicsServiceListener;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.config.ConfigFetchJobService;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.talvario.drivewell.service.ticks.TickUploadCallback;
import com.talvario.drivewell.service.ticks.TickUploadJobService;
import com.talvario.drivewell.service.ticks.TickUploader;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Manager for the telematics service
 */

public class TelematicsServiceManager extends AbstractManager {

    private static final String TAG = "TelematicsServiceManager";

    /**
     * Shared preference key for the standby duration in minutes; an absent key reads as 0, meaning
     * no standby, and a duration of 0 is stored by removing the key.
     */
    private static final String PREF_STANDBY_DURATION_MINUTES = "com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES";

    /**
     * Null until the first heartbeat with the TAG detector or the first tag summary load; its null
     * check and creation are synchronized on mManager because loaders run on their own threads.
     */
    private TagStatusManager mTagStatusManager;

    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Lets unregisterServiceReceiver skip the unregister call when no registration is active, such
     * as on a repeated onStop.
     */
    private boolean mBroadcastReceiverIsRegistered = false;

    /**
     * Persists across heartbeats so pollDriveList can report the trip list only when it differs
     * from the last one seen.
     */
    private final TripListComparator mTripListComparator = new TripListComparator();

    /**
     * Starts at 0, so the first eligible heartbeat passes the more-than-60000 ms gap check at
     * once.
     */
    private long mBackstopUploadTs = 0L; // time of the last backstop upload, done at most once per minute

    /**
     * Lock object for mTagStatusManager, shared by this class and its inner task classes.
     */
    private final TelematicsServiceManager mManager = this;

    private final StandbyModeManager mStandbyModeManager;

    private final TelematicsServiceListener mListener;

    TelematicsServiceManager(Model model) {
        super(model);
        // May be null; every listener notification below checks for null first.
        mListener = model.getModelConfig().getListener();

        mStandbyModeManager = StandbyModeManager.get(mContext);
    }

    public long getTime() {
        return Clock.now();
    }

    @Override
    void onStart() {
        super.onStart();

        CLog.i(TAG, "onStart");
        registerServiceReceiver();

        // reset standby mode if appropriate, to maintain consistent state between prefs and manager
        if( !mStandbyModeManager.isInStandby() && getStandbyDurationMinutes() > 0 ) {
            setStandbyDurationMinutes(0);
        }

        // Derived from whether a drive is in progress: HIGH during a drive, LOW otherwise.
        setRecordingLevel(TelematicsManager.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW);
        loadBatteryState();

        // ask SDK for state and possibly have it catch up with driving, via the following:
        final String op = "app_fg";
        StillnessDetector.setDeviceNotStill(mContext, null, op);
        BgTripReceiver.poke(TAG, mContext);
    }

    @Override
    void onStop() {
        super.onStop();
        CLog.i(TAG, "onStop");
        unregisterServiceReceiver();
    }

    /**
     * and the foreground/background states are for app, not for service, so adding here...
     */

    public void onResume() {
        // Sends a local APP_FOREGROUND broadcast carrying true; onPause sends the same broadcast
        // carrying false.
        notifyForeground(true);
    }

    public void onPause() {
        notifyForeground(false);
    }

    void onCreate() {
    }

    /**
     * Runs the trip list poll first, then refreshes tag connection state, then republishes the
     * standby end time while a duration is stored.
     */
    void heartbeat() {
        {
            pollDriveList();
            // Tag state is only refreshed when the active detector is TAG; the manager is created
            // here on first need.
            if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
                synchronized (mManager) {
                    if (mTagStatusManager == null) {
                        mTagStatusManager = TagStatusManager.get(mContext);
                    }
                }
                // A null MAC address is published as DISCONNECTED by setConnectedTagMacAddress.
                String macAddress = mTagStatusManager.getConnectedTagMacAddress();
                setConnectedTagMacAddress(macAddress);
            }
            // While a duration is stored, each heartbeat republishes the end time, and
            // postStandbyEndTime removes the pref once the standby manager reports 0.
            if( getStandbyDurationMinutes() > 0 ) {
                postStandbyEndTime(null);
            }
        }
    }

    /**
     * Reads the latest map-matched end time and the pending trip list, may start a backstop sync
     * for stuck trips, then publishes the list if the comparator reports a change.
     */
    private void pollDriveList() {
        long latestMMEndTime = mModel.getTripManager().getLatestMMEndTime();

        List<TripSummary> tripSummaryList =
                DriveDb.get(mContext).getPendingDriveSummaries();   // list of trips waiting for upload

        // if network is available, there shouldn't be any waiting for upload...  backstop just in case, once per minute
        if (tripSummaryList!=null && tripSummaryList.size()>0) {
            long now = new Date().getTime();
            int waitingForUploadCount = 0;
            for (TripSummary summary : tripSummaryList) {
                if (summary.tripState == TripState.WAITING_FOR_UPLOAD && summary.end != null && summary.end.ts != null) {
                    long ms = summary.end.ts.getTime();
                    // Only trips that ended more than a minute ago count. A trip whose end
                    // timestamp is t counts once now exceeds t + 60000 ms, and trips lacking an
                    // end timestamp are skipped.
                    if (ms + 60000L < now) {
                        waitingForUploadCount++;
                    }
                }
            }
            // All four conditions must hold: at least one stuck trip, more than 60000 ms since the
            // last backstop, no drive in progress, and the network check passing. The network
            // check is made only after the first three succeed.
            if (waitingForUploadCount > 0 && now - mBackstopUploadTs > 60000L && !TelematicsManager.isInDrive()) {
                if (ConnectionManager.get(mContext).isNetworkAvailable()) {
                    // try to upload... possibly fail...
                    // the backstop upload tries to recover trips that should not be stuck

                    mBackstopUploadTs = now;

                    final int finalWaitingForUploadCount = waitingForUploadCount;
                    TickUploadCallback callback = new TickUploadCallback() {
                        @Override
                        public void finished(boolean needsReschedule) {
                            CLog.w(TAG, "pollDriveList: sync " + finalWaitingForUploadCount + " trips waiting, needsReschedule="+needsReschedule);
                            // When the sync finishes, a trip upload job is scheduled, passing
                            // needsReschedule through unchanged.
                            TickUploadJobService.scheduleTripUpload(mContext, needsReschedule);
                        }
                    };
                    TickUploader.get(mContext).sync(callback);

                    CLog.w(TAG, "pollDriveList: sync " + waitingForUploadCount + " trips waiting");
                }
            }
        }

        // Returns the new list when the latest end time or the list contents changed, else null. A
        // null pending list yields null, so nothing is published.
        List<TripSummary> changedList = mTripListComparator.update(tripSummaryList, latestMMEndTime);
        if (changedList!=null && changedList.size()>0) {
            // record the trips unless they are deleted after upload
            if( !AppConfiguration.getConfiguration(mModel.getContext()).isDeleteTripAfterUpload() ) {
                mModel.getTripManager().recordDriveList(changedList, -1, TAG);
            }

            BusProvider.getInstance().post(TripListChange.LOCAL);

            if( mListener !=null ) mListener.onTripListChanged(changedList);
        }
    }

    /**
     * Called from onStart and from recording state broadcasts; posts the level on the bus and, if
     * set, to the listener.
     */
    void setRecordingLevel(RecordingLevel recordingLevel) {
        BusProvider.getInstance().post(recordingLevel);
        if( mListener !=null ) mListener.onRecordingLevelChanged(recordingLevel);
    }

    /**
     * Returns null until the tag status manager has been created by a heartbeat or a tag summary
     * load.
     */
    public String getConnectedTagMacAddress() {
        synchronized (mManager) {
            if (mTagStatusManager == null) return null;
            String mac = mTagStatusManager.getConnectedTagMacAddress();
            return mac;
        }
    }

    void setConnectedTagMacAddress(String macAddress) {
        boolean connected = macAddress !=null;
        TagStateChange tagStateChange = connected ? TagStateChange.CONNECTED : TagStateChange.DISCONNECTED;
        BusProvider.getInstance().post(tagStateChange);
        if( mListener !=null ) mListener.onTagStateChange(tagStateChange);
    }

    public void forceConfigRefresh() {
        ConfigFetchJobService.schedule(mContext);
    }


    /**
     * Derived from the current drive state each time, not from the last level posted.
     */
    public RecordingLevel getRecordingLevel() {
        boolean isInDrive = TelematicsManager.isInDrive();
        return isInDrive ? RecordingLevel.HIGH : RecordingLevel.LOW;
    }

    public boolean isTagConnected() {
        synchronized (mManager) {
            if (mTagStatusManager == null) return false;
            return mTagStatusManager.isConnected();
        }
    }

    public void uploadDeviceLogs() {
        CLog.i(TAG, "uploadDeviceLogs");
        CLog.rotate(true);
    }

    public int getStandbyDurationMinutes() {
        return Sp.get().getInt(PREF_STANDBY_DURATION_MINUTES, 0);
    }

    /**
     * The standby manager always receives the minutes. For 0 the pref key is removed, so
     * getStandbyDurationMinutes falls back to its default of 0.
     */
    public void setStandbyDurationMinutes( int minutes ) {
        mStandbyModeManager.setStandbyMinutes(minutes);
        if( minutes == 0 ) {
            Sp.deleteSharedPreference(PREF_STANDBY_DURATION_MINUTES, TAG);
        } else {
            Sp.putSharedPreferenceInt(PREF_STANDBY_DURATION_MINUTES, minutes, TAG);
        }
    }

    public void loadOffDuty() {
        loadOffDuty(null);
    }

    /**
     * checkState runs on the caller's thread before the work starts; each call starts a new
     * thread.
     */
    public void loadOffDuty(Callback<DriverSchedule> callback) {
        checkState();
        Runnable task = new LoadOffDutyTask(callback);
        new Thread(task).start();
    }


    public void loadStandbyEndTime() {
        loadStandbyEndTime(null);
    }

    public void loadStandbyEndTime(Callback<StandbyEndDate> callback) {
        Runnable task = new LoadStandbyEndTimeTask(callback);
        new Thread(task).start();
    }

    /**
     * Runs on the heartbeat's thread or on a LoadStandbyEndTimeTask thread. An end time of 0 from
     * the standby manager also clears the stored duration before posting.
     */
    private void postStandbyEndTime(Callback<StandbyEndDate> callback) {
        long endTime = StandbyModeManager.get(mContext).getStandbyEndTime();
        if( 0L == endTime) {
            // not in standby, clear the stored duration
            Sp.deleteSharedPreference(PREF_STANDBY_DURATION_MINUTES, TAG);
        }
        StandbyEndDate standbyEndDate = new StandbyEndDate(endTime);
        BusProvider.getInstance().post(standbyEndDate);
        postToUiThread(callback, standbyEndDate);
    }

    public void loadBatteryState() {
        loadBatteryState(null);
    }

    /**
     * Runs synchronously on the caller's thread and calls callback.post directly instead of going
     * through postToUiThread. A LOW battery stays LOW even in power save mode, because POWER_SAVE
     * only replaces OK.
     */
    public void loadBatteryState(Callback<BatteryState> callback) {

        BatteryMonitor batteryMonitor = BatteryMonitor.get(getModel().getContext());
        BatteryState batteryState = batteryMonitor.isBatteryOkToRecordDrive(false) ? BatteryState.OK : BatteryState.LOW;
        if (batteryState == BatteryState.OK && isInPowerSave()) {
            batteryState = BatteryState.POWER_SAVE;
        }

        BusProvider.getInstance().post(batteryState);
        if (callback != null) callback.post(batteryState);
        if( mListener != null ) mListener.onBatteryStateChange(batteryState);
    }

    private boolean isInPowerSave() {
        // power save mode is only available from Lollipop on
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return false;
        PowerManager m = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The system service lookup can return null, which is treated as not in power save.
        return m != null && m.isPowerSaveMode();
    }

    public void loadTagSummaries() {
        loadTagSummaries(null);
    }

    public void loadTagSummaries(Callback<TagSummaries> callback) {
        checkState();
        Runnable task = new LoadTagSummariesTask(callback);
        new Thread(task).start();
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this process are received. Each
     * call builds a new receiver and keeps a reference so onStop can unregister it.
     */
    private void registerServiceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.TAG_CONNECTED");
        filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        filter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        filter.addAction("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
        filter.addAction("action.ACTION_BATTERY_STATUS");

        BroadcastReceiver r = getBroadcastReceiver();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.registerReceiver(r, filter);
        mBroadcastReceiver = r;
        mBroadcastReceiverIsRegistered = true;
    }

    private void unregisterServiceReceiver() {
        if( mBroadcastReceiverIsRegistered ) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            lbm.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiverIsRegistered = false;
        }
    }

    private BroadcastReceiver getBroadcastReceiver() {
        // the broadcasts set the values directly

        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.talvario.action.RECORDING_STATE_CHANGE")) {
                    // The extra is read as a Parcelable and cast to RecordingLevel.
                    RecordingLevel recordingLevel = (RecordingLevel) intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                    setRecordingLevel(recordingLevel);
                } else if (action.equals("com.talvario.action.CONFIGURATION_CHANGED")) {
                    // we don't use this broadcast
                } else if (action.equals("action.ACTION_BATTERY_STATUS")) {
                    // While recording is active the state is OK without any checks. Otherwise
                    // power save takes precedence over the battery check, the reverse of
                    // loadBatteryState, where LOW beats power save. The result goes only to the
                    // bus.
                    boolean isRecordingActive = intent.getBooleanExtra("extra.EXTRA_IS_RECORDING_ACTIVE", false);
                    BatteryState batteryState = BatteryState.OK;
                    if (!isRecordingActive) {
                        boolean powerSave = BgTripUtils.isInPowerSave(mContext);
                        batteryState = powerSave ? BatteryState.POWER_SAVE : BatteryMonitor.get(mContext).isBatteryOkToRecordDrive(false) ? BatteryState.OK : BatteryState.LOW;
                    }
                    BusProvider.getInstance().post(batteryState);
                } else if (action.equals("action.TAG_CONNECTED")) {
                    boolean connected = intent.getBooleanExtra("extra.TAG_CONNECTED_STATE", false);
                    String mac = intent.getStringExtra("extra.TAG_CONNECTED_MAC");
                    // A MAC sent with a disconnected state is dropped, so a disconnect always
                    // publishes as null and DISCONNECTED.
                    setConnectedTagMacAddress(connected ? mac : null);
                } else if (action.equals("com.talvario.action.ACTION_SERVICE_RUNNING")) {
                    boolean running = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                    // The running flag defaults to false when the extra is missing, which posts
                    // NOT_RUNNING.
                    BusProvider.getInstance().post(running?ServiceRunningState.RUNNING:ServiceRunningState.NOT_RUNNING);
                } else if (action.equals("com.talvario.action.LOCAL_TRIP_LIST_CHANGED")) {
                    // immediately update by heartbeat
                    AppModel am = (AppModel)mModel;
                    // Casts the model to AppModel to trigger an immediate heartbeat, which runs
                    // pollDriveList without waiting for the next tick.
                    am.heartbeatNow();
                } else {
                    CLog.w(TAG, "Unhandled action " + action);
                }
            }
        };
    }

    private void notifyForeground(boolean isForeground) {
        // Sent as a local broadcast, so only receivers within this process see it.
        Intent intent = new Intent("com.talvario.action.APP_FOREGROUND");
        intent.putExtra("com.talvario.extra.APP_FOREGROUND", isForeground);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    class LoadStandbyEndTimeTask implements Runnable {

        final Callback<StandbyEndDate> callback;

        public LoadStandbyEndTimeTask(Callback<StandbyEndDate> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Runs postStandbyEndTime off the calling thread, passing the caller's callback, which
            // may be null.
            postStandbyEndTime(callback);
        }
    }

    class LoadOffDutyTask implements Runnable {

        final Callback<DriverSchedule> callback;

        public LoadOffDutyTask(Callback<DriverSchedule> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The off-duty flag becomes OFF_DUTY or ON_DUTY, then is posted on the bus and handed
            // to postToUiThread with the callback.
            boolean isOffDuty = FleetScheduleManager.get(mContext).isOffDuty();
            DriverSchedule driverSchedule = isOffDuty ? DriverSchedule.OFF_DUTY :  DriverSchedule.ON_DUTY;
            BusProvider.getInstance().post(driverSchedule);
            postToUiThread(callback, driverSchedule);
        }
    }

    class LoadTagSummariesTask implements Runnable {

        private final Callback<TagSummaries> callback;

        public LoadTagSummariesTask(Callback<TagSummaries> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The same lazy creation under the mManager lock as in heartbeat, so either path may
            // create the manager first.
            synchronized (mManager) {
                if (mTagStatusManager == null) {
                    mTagStatusManager = TagStatusManager.get(mContext);
                }
            }
            TagSummaries tagSummaries = new TagSummaries(mTagStatusManager.getTagSummaryList());
            BusProvider.getInstance().post(tagSummaries);
            postToUiThread(callback, tagSummaries);
        }
    }

    // remembers the last trip list and end time so that only changes are reported
    class TripListComparator {
        List<TripSummary> list;
        long latestEndTime = -1L;

        /**
         * Example: with latestEndTime -1, update(L, 5) returns L. A later call with equal contents
         * and end time 5 returns null, and a call with end time 6 returns the list again.
         */
        List<TripSummary> update(List<TripSummary> newList, long newEndTime) {
            if (latestEndTime != newEndTime || !isEqual(list, newList)) {
                list = newList;
                latestEndTime = newEndTime;
                return newList;
            } else return null;
        }

        /**
         * Compares element by element in order using TripSummary.equals. A null on either side
         * counts as unequal, so a stored null list never matches.
         */
        boolean isEqual(List<TripSummary> la, List<TripSummary> lb) {
            if (la == null || lb == null) return false;
            if (la.size() != lb.size()) return false;
            Iterator<TripSummary> iea = la.iterator();
            Iterator<TripSummary> ieb = lb.iterator();
            while (iea.hasNext()) {
                // Calling ieb.next stays in bounds because the sizes were checked equal above.
                TripSummary sa = iea.next(), sb = ieb.next();
                if (!sa.equals(sb)) return false;
            }
            return true;
        }
    }
}
