/*
 * Keeps a local SQLite cache of the user's trips and trip labels, fills it from trip lists fetched
 * through the model's task scheduler, and serves time-windowed, optionally tag-filtered views of
 * it back over the event bus and optional callbacks. recordDriveList is the main write path: it
 * upserts each incoming summary, hides stale or downgraded rows, updates the latest completed end
 * time and the streak factoid, and announces newly scored drives. Every access to the trips and
 * drive_labels tables here is serialized on mSync, the same lock handed to the geocode and
 * download managers. Label edits made through the public setters are written with is_dirty set and
 * pushed by pushDriveLabels, while labels given to recordDriveLabels are stored without that flag.
 * onStart and onStop start and stop the submanagers, hide missed pending drives and purge expired
 * trips with their cached polylines.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.model.types.MapScoredTrip;
import com.talvario.drivewell.model.types.MapUnscoredTrip;
import com.talvario.drivewell.model.types.MyStreaks;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.model.util.PolylineEncoding;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveDb;
import com.squareup.otto.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * mIsBusRegistered and checkState come from AbstractManager; the first gates work posted to the
 * main thread, the second guards the public pull and load entry points.
 */
public class TripManager extends AbstractManager {

    private static final String TAG = "TripManager";

    static final String DRIVES_TABLE_NAME = "trips";

    /**
     * Column order is positional: getTrip and dumpDrivesTable read by index (0 is drive_id aliased
     * as _id, 1 state, 2 start_ts, 18 tag MAC, 26 drive_score, 28 stop_reason, 29 roads rating, 30
     * to 35 the geocoded start and end place parts), so inserting or reordering a name here shifts
     * every index used there.
     */
    private static final String[] DRIVES_PROJECTION = new String[]{"drive_id as _id", "state", "start_ts", "start_lat", "start_lon", "end_ts", "end_lat", "end_lon",
            "star_rating", "trip_distance", "tz", "processing_sequence",
            "star_rating_accel", "star_rating_brake", "star_rating_turn", "star_rating_speeding", "star_rating_motion",
            "night", "tag_mac_address", "primary_driver", "passenger_star_rating", "tag_only", "classification_label",
            "star_rating_night", "star_rating_smoothness", "star_rating_awareness", "drive_score", "passenger_score", "stop_reason",
            "star_rating_roads", "start_geo_locality", "start_geo_admin_area", "start_geo_country_code", "end_geo_locality", "end_geo_admin_area", "end_geo_country_code"};

    /**
     * Read by index in updateFactoid, where index 6 is star_rating_motion and index 0 is the drive
     * id.
     */
    private static final String[] RATING_PROJECTION = new String[]{"drive_id as _id", "star_rating", "star_rating_accel", "star_rating_brake",
            "star_rating_turn", "star_rating_speeding", "star_rating_motion", "star_rating_night", "star_rating_smoothness", "star_rating_awareness", "drive_score"};

    static final String DRIVE_LABELS_TABLE_NAME = "drive_labels";

    /**
     * getDriveLabel(Cursor) and dumpDriveLabelsTable rely on this order: 1 drive_id, 2 mode, 3
     * is_dirty, 4 business_mode, 5 business_note.
     */
    private static final String[] DRIVE_LABELS_PROJECTION = new String[]{BaseColumns._ID, "drive_id", "mode", "is_dirty", "business_mode", "business_note"};

    private GeocodeManager mGeocodeManager;
    /**
     * Set when onAuthenticated first starts the geocode locale and download manager, cleared in
     * onStop; it stops repeated auth events from starting them twice and tells onStop whether
     * there is anything to stop.
     */
    private boolean mStartedSubmanagers = false;
    /**
     * Becomes true when the last non-empty list given to recordDriveList held a trip in
     * WAITING_FOR_RESULTS; heartbeat re-pulls the trip list only while it is true, and
     * deregisterDevice resets it.
     */
    private boolean mIsDriveInScoring = false;

    private S3DownloadManager mDownloadManager;

    /**
     * 24 × 3600 × 1000 × 90 = 7,776,000,000 ms; getMinStartTime never lets the visible window
     * start earlier than now minus this.
     */
    private long HIDE_OLD_DRIVES_MS = 24 * 3600 * 1000L * 90;      // 90 days

    /**
     * Preference key holding the end_ts of the latest-ending completed trip inside the visible
     * window, written by recordDriveList.
     */
    private static final String LATEST_MM_END_TIME = "com.talvario.drivewell.LATEST_MM_END_TIME";

    /**
     * Preference key written by setPolicyEffectiveDate and read by getMinStartTime as the
     * preferred start of the visible window.
     */
    private static final String TRIP_LIST_POLICY_EFFECTIVE_DATE = "com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE";

    /**
     * Preference keys for the current and best five-star streaks computed by updateFactoid.
     */
    private static final String FACTOID_CURRENT_STREAK = "com.talvario.drivewell.FACTOID_CURRENT_STREAK";
    private static final String FACTOID_BEST_STREAK = "com.talvario.drivewell.FACTOID_BEST_STREAK";

    /**
     * Created lazily by getPolylineEncodings; maps a drive id to its URL-encoded polyline string.
     */
    private SharedPreferences _polylineEncodings;

    /**
     * One lock for every read and write of both tables in this class, also passed to
     * GeocodeManager and S3DownloadManager through their constructors so their database work
     * excludes this class's.
     */
    private final Object mSync = new Object();

    private VehicleTagsManager mVehicleManager;

    private final VehicleDb mVehicleDb;

    /**
     * Synchronized on this object so concurrent first calls from background threads create only
     * one preferences reference.
     */
    private synchronized SharedPreferences getPolylineEncodings() {
        if (_polylineEncodings == null) {
            _polylineEncodings = getModel().getContext().getSharedPreferences("poly_encodings", Context.MODE_PRIVATE);
        }
        return _polylineEncodings;
    }

    /**
     * Builds the submanagers eagerly but does not start them; onAuthenticated does that.
     */
    TripManager(Model model) {
        super(model);
        mVehicleManager = new VehicleTagsManager(model);
        mGeocodeManager = new GeocodeManager(model, mSync);
        mDownloadManager = new S3DownloadManager(model, mSync);
        mVehicleDb = VehicleDb.get(mModel.getContext());
    }

    /**
     * Subtracts the configured retention days (default 30, so 30 × 86,400,000 = 2,592,000,000 ms)
     * from the service manager's clock; with no service manager it returns 0, which clean and
     * recordDriveList treat as expiration disabled.
     */
    private long getExpiration() {
        int maxDays = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 30, "number_days_to_keep_trip", "30");
        if (mModel.getServiceManager() != null) {
            long time = mModel.getServiceManager().getTime();
            return time - maxDays * 1000L * 60 * 60 * 24;
        }
        return 0;
    }

    SQLiteDatabase getDb() {
        return TripManagerDb.getDb(getModel().getContext());
    }

    private void clean() {

        // A cutoff of 0 or below means no service manager clock is available.
        if (getExpiration() <= 0)
            return;     // expiration disabled

        // Computed again here, so the cutoff can be slightly later than the one just checked; the
        // same args array feeds both the query and the delete below so they select the same rows.
        String[] args = {getExpiration() + ""};      // remove all rows before this date

        // remove the polyline encodings of the expired trips

        synchronized (mSync) {
            Cursor cursor = null;
            try {

                // The ids must be read before the delete below, since afterwards nothing ties the
                // cached polyline entries to the removed trips.
                cursor = getDb().query(DRIVES_TABLE_NAME, new String[]{"drive_id"}, "start_ts < ?", args, null, null, null);


                SharedPreferences.Editor editor = getPolylineEncodings().edit();

                if (cursor.moveToFirst()) {
                    do {
                        if (getPolylineEncodings().contains(cursor.getString(0))) {
                            editor.remove(cursor.getString(0));
                        }
                    } while (cursor.moveToNext());
                }

                // apply writes the removals asynchronously; the delete below does not wait for it.
                editor.apply();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Runs under the same lock as the query, so no write from this class can slip between
            // them and change the selected set.
            int count = getDb().delete(DRIVES_TABLE_NAME, "start_ts < ?", args);
            if (count > 0) {
                CLog.i(TAG, "cleaning " + count + " trips from db");
            }
        }
    }

    VehicleTagsManager getVehicleManager() {
        return mVehicleManager;
    }

    @Override
    void onStart() {
        super.onStart();

        // Unauthenticated sessions fetch nothing here; onAuthStateChange starts the same work once
        // AUTHENTICATED arrives.
        if (mModel.isAuthenticated()) {
            onAuthenticated(Delay.OK);

            // database work runs off the calling thread

            new Thread(new OnStartTask()).start();
        }
    }

    void onResume() {
        // Keeps geocoded place names in the device's current default locale after a resume.
        mGeocodeManager.setLocale(Locale.getDefault());
    }

    private void onAuthenticated(Delay busOrQueue) {
        // Every call requests a fresh trip list, while the submanagers below are started only once
        // until onStop clears the flag.
        pullTripList(busOrQueue, null);
        if (!mStartedSubmanagers) {
            mGeocodeManager.setLocale(Locale.getDefault());
            mDownloadManager.onStart();
            mStartedSubmanagers = true;
        }
    }

    /**
     * Encodes the scored or pending drive's points with PolylineEncoding, URL-encodes the text,
     * caches it under the drive id and returns it. When the reader has no such drive or it has no
     * points, it returns null and caches nothing, so a later call tries again.
     */
    String putPolylineEncoding(String id, MapDataReader dataReader, boolean scored) {
        String result;
        if (scored) {
            MapScoredTrip scoredDrive = dataReader.getScoredDrive(id);
            if (scoredDrive == null || scoredDrive.points == null || scoredDrive.points.isEmpty())
                return null;
            result = URLEncoder.encode(PolylineEncoding.encode(scoredDrive.points));
        } else {
            MapUnscoredTrip unscoredTrip = dataReader.getPendingDrive(id);
            if (unscoredTrip == null || unscoredTrip.points == null || unscoredTrip.points.isEmpty())
                return null;
            result = URLEncoder.encode(PolylineEncoding.encode(unscoredTrip.points));
        }
        SharedPreferences.Editor editor = getPolylineEncodings().edit();
        editor.putString(id, result);
        editor.apply();
        return result;
    }

    /**
     * A cache hit returns the stored string; a miss builds and caches the encoding through
     * putPolylineEncoding, which yields null when there are no points.
     */
    public String getPolyline(String driveId, MapDataReader dataReader, boolean scored) {
        String result = "";
        if (getPolylineEncodings().contains(driveId)) {
            result = getPolylineEncodings().getString(driveId, "");
        } else if (scored) {
            result = putPolylineEncoding(driveId, dataReader, true);
        } else {
            return putPolylineEncoding(driveId, dataReader, false);
        }
        return result;
    }

    void heartbeat() {
        // Nothing to poll without an authenticated session.
        if (!mModel.isAuthenticated())
            return;

        // if we're scoring a drive, pull the drive list every heartbeat period
        boolean isScoring = false;
        synchronized (mSync) {
            isScoring = mIsDriveInScoring;
        }
        // Only a drive waiting for results causes polling; otherwise the trip list is left to the
        // normal refresh events.
        if (!isScoring) {
            return;
        }

        // The pull is posted to the main handler, and the bus flag is checked when it runs, so a
        // stop that unregisters the bus between post and run skips the request.
        mModel.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mIsBusRegistered) {
                    pullTripList(Delay.OK, null);
                }
            }
        });
    }

    @Override
    void onStop() {
        super.onStop();

        // Only a session that started the submanagers has cleanup to do; a second onStop without a
        // new start does nothing.
        if (mStartedSubmanagers) {
            // clean the db and the prefs, this can be done in the background
            new Thread(new CleanTask()).start();

            // Queues any dirty labels for upload before the session ends.
            pushDriveLabels(null);
            mDownloadManager.onStop();
            // Cleared so the next onAuthenticated restarts the download manager and reapplies the
            // locale.
            mStartedSubmanagers = false;
        }
    }

    @Subscribe
    public void onAuthStateChange(final AuthStateChange event) {
        // Auth states other than these two are ignored.
        switch (event) {
            case AUTHENTICATED:
                onAuthenticated(Delay.NONE);
                break;
            case DEREGISTERED:
                deregisterDevice();
                break;
        }
    }

    /**
     * Wipes both tables and every cached polyline and resets the scoring flag so heartbeat stops
     * polling. Each table delete has its own try, so a failure on one is logged and the other
     * table and the preferences are still cleared.
     */
    private void deregisterDevice() {
        mIsDriveInScoring = false;
        String[] tables = {DRIVES_TABLE_NAME, DRIVE_LABELS_TABLE_NAME};
        for (String table : tables) {
            try {
                synchronized (mSync) {
                    getDb().delete(table, null, null);
                }
            } catch (Exception e) {
                CLog.w(TAG, e.getMessage());
            }
        }
        SharedPreferences.Editor editor = getPolylineEncodings().edit();
        editor.clear();
        editor.apply();
    }

    @Subscribe
    public void onTripsChanged(final TripListChange event) {
        // Both cases reload the most recent trip and the full list from the local database; REMOTE
        // changes also refresh the user summary when an account manager exists.
        switch (event) {
            case REMOTE:
                loadMostRecentTrip(null);
                loadTripList();
                if (mModel.getAccountManager() != null) {
                    mModel.getAccountManager().pullUserSummary(Delay.NONE, null);
                }
                break;
            case LOCAL:
                loadMostRecentTrip(null);
                loadTripList();
                break;
        }
    }

    /**
     * The same delay and callback go to both the task and the scheduler.
     */
    public void pullTripList(Delay busOrQueue, QueuedNetworkCallback<TripListResponse> cb) {
        checkState();
        GetDriveListTask task = new GetDriveListTask(busOrQueue, cb, mModel);
        mModel.getTaskScheduler().runTask(task, busOrQueue, cb);
    }

    public void loadTripList() {
        loadTripList(null);
    }

    /**
     * Each call starts a new thread; the resulting TripList is posted on the bus and handed to the
     * callback through postToUiThread.
     */
    public void loadTripList(Callback<TripList> cb) {
        checkState();
        new Thread(new LoadTripListTask(null, cb)).start();
    }

    public void loadFilteredTripList(String tagMacAddress) {
        loadFilteredTripList(tagMacAddress, null);
    }

    /**
     * Restricts the list to trips whose tag_mac_address equals mac; a null or empty mac falls back
     * to the unfiltered query in getTripsCursor.
     */
    public void loadFilteredTripList(String mac, Callback<TripList> cb) {
        checkState();
        new Thread(new LoadTripListTask(mac, cb)).start();
    }

    public void pullTripLabels(Delay busOrQueue, QueuedNetworkCallback<TripLabelsResponse> cb) {
        checkState();
        // Unlike pullTripList, the task gets no delay argument; the delay is used only by the
        // scheduler.
        GetDriveLabelsTask task = new GetDriveLabelsTask(cb, mModel);
        mModel.getTaskScheduler().runTask(task, busOrQueue, cb);
    }

    boolean isS3DownloadRequired() {
        return mDownloadManager.isS3DownloadRequired();
    }

    S3DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    private class CleanTask implements Runnable {
        @Override
        public void run() {
            clean();
        }
    }

    /**
     * Hides pending drives that started more than 24 hours before the end of the latest processed
     * driver trip. Example: if that trip ended at 1,000,000,000,000 ms the cutoff is
     * 999,913,600,000, and each visible row whose state is not 0 and which started earlier gets
     * hide=1. Without such a trip, or without its end time, nothing changes.
     */
    private void clearMissedPendingDrives() {
        ProcessedTripSummary lastSummary = getLastProcessedTrip();
        if (lastSummary == null || lastSummary.end == null || lastSummary.end.ts == null)
            return;

        long minStartTime = lastSummary.end.ts.getTime() - 24 * 3600 * 1000L;      // set to 24hr before the end time of the most recent processed trip

        ContentValues values = new ContentValues();
        values.put("hide", 1);

        synchronized (mSync) {
            // state!=0 selects rows that are not complete (the complete-only queries use state=0),
            // and hide != 1 leaves already hidden rows untouched.
            getDb().update(DRIVES_TABLE_NAME, values, "state!=0 and start_ts < ? and hide != 1", new String[]{minStartTime + ""});
        }

    }


    /**
     * Trip List
     */

    long getNormalizedTime() {
        return mModel.getTime();
    }

    /**
     * Returns the end_ts of the latest-ending completed trip that started inside the visible
     * window (see getMinStartTime), or -1 when there is none; recordDriveList stores only positive
     * results.
     */
    private long computeLatestMMEndTime() {
        long latestEndTime = -1L;
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                // Ordering by end_ts descending with a limit of "1" leaves at most the single
                // latest-ending row.
                cursor = getDb().query(DRIVES_TABLE_NAME, new String[]{"drive_id", "end_ts"}, "start_ts>? and state=0", getMinStartTimeStringArray(), null, null, "end_ts desc", "1");
                if (cursor.getCount() == 0) {
                    CLog.w(TAG, "getLatestMMEndTime no trips in MM table");
                } else {
                    cursor.moveToNext();
                    cursor.getString(0);
                    latestEndTime = cursor.getLong(1);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        }
        return latestEndTime;
    }


    /**
     * Maps the state code of the row with this drive id to a TripState, or returns null when there
     * is no row or the query throws; recordDriveList treats null as a drive it has never stored.
     */
    public TripState getTripState(String driveId) {

        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVES_TABLE_NAME, new String[]{"state"}, "drive_id=?", new String[]{driveId + ""}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    TripState state = TripState.getDriveState(cursor.getInt(0));
                    return state;
                }
            } catch (Exception e) {
                CLog.e(TAG, "getTripState " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * @param result list of drives, possibly null or empty
     * @return true if any trips were inserted or updated
     */
    boolean recordDriveList(List<? extends TripSummary> result, int sequence, String order) {

        // An empty or null list returns before the loop, so mIsDriveInScoring keeps its previous
        // value.
        if (result == null || result.size() == 0)
            return false;

        // drives that started before this time are hidden
        long expiration = getExpiration();

        int insertCount = 0;
        int updateCount = 0;
        int processedCount = 0;

        int hiddenCount = 0;
        int skipCount = 0;

        boolean newDriveResults = false;
        List<String> incompleteDriveIds = new ArrayList<String>();

        synchronized (mSync) {

            // Collected per call and copied to mIsDriveInScoring after the loop, so the field
            // reflects only the latest non-empty list.
            boolean isScoring = false;

            for (TripSummary summary : result) {
                try {


                    ContentValues values = new ContentValues();

                    // calculate the hide field

                    boolean hide = false;
                    if (summary.hide) {
                        hiddenCount++;
                    }

                    // Missing timestamps are stored as 0, which puts such rows before any real
                    // visible-window start.
                    if (summary.start != null && summary.start.ts != null) {
                        values.put("start_ts", summary.start.ts.getTime());
                    } else {
                        values.put("start_ts", 0);
                    }
                    if (summary.end != null && summary.end.ts != null) {
                        values.put("end_ts", summary.end.ts.getTime());
                    } else {
                        values.put("end_ts", 0);
                    }

                    // A missing state counts as complete, which also routes the item through the
                    // ProcessedTripSummary cast below.
                    if (summary.tripState == null) {
                        summary.tripState = TripState.COMPLETE;
                    }

                    if (summary.tripState == TripState.WAITING_FOR_RESULTS) {
                        isScoring = true;
                    }

                    // getTripState takes mSync again; Java monitors are reentrant, so the nested
                    // lock does not block.
                    TripState loadedDriveState = getTripState(summary.driveId);


                    if (loadedDriveState != null) {
                        // this drive was already loaded as complete - skip an incomplete update of it
                        if (loadedDriveState == TripState.COMPLETE && summary.tripState != TripState.COMPLETE) {
                            hide = true;
                        }
                    }

                    // hide drives that have expired
                    if (expiration > 0 && summary.start != null && summary.start.ts != null
                            && summary.start.ts.getTime() < expiration) {
                        hide = true;
                    }

                    if (summary.tripState == TripState.COMPLETE) {
                        // Added before the hide test, so completed drives skipped below are also
                        // removed from DriveDb after the loop.
                        incompleteDriveIds.add(summary.driveId);        // remove from drive cache
                    }



                    // A skipped item leaves its existing row as it is, except that a completed
                    // trip hidden remotely gets hide=1.
                    if (hide) {
                        if (sequence >= 0) {
                            CLog.i(TAG, "SKIP " + summary);
                        }
                        skipCount++;
                        if (summary.tripState == TripState.COMPLETE && summary.hide) {
                            // this drive is hidden remotely, keep it hidden locally
                            ContentValues cv = new ContentValues();
                            cv.put("hide", 1);
                            getDb().update(DRIVES_TABLE_NAME, cv, "drive_id = ?", new String[]{summary.driveId});
                        }
                        continue;   // skip this one
                    }

                    // finish ContentValues row

                    double lat = summary.start != null ? summary.start.lat : 0.0;
                    values.put("start_lat", lat);
                    double lon = summary.start != null ? summary.start.lon : 0.0;
                    values.put("start_lon", lon);
                    lat = summary.end != null ? summary.end.lat : 0.0;
                    values.put("end_lat", lat);
                    lon = summary.end != null ? summary.end.lon : 0.0;
                    values.put("end_lon", lon);

                    values.put("tag_mac_address", summary.tagMacAddress);

                    // Completed items are cast to ProcessedTripSummary; any exception in this
                    // item's processing is caught at the end of the loop body, logged, and the
                    // item is left out of the counts.
                    if (summary.tripState == TripState.COMPLETE) {
                        ProcessedTripSummary processedTripSummary = (ProcessedTripSummary) summary;
                        values.put("star_rating", processedTripSummary.starRating);
                        values.put("star_rating_accel", processedTripSummary.starRatingAccel);
                        values.put("star_rating_brake", processedTripSummary.starRatingBrake);
                        values.put("star_rating_turn", processedTripSummary.starRatingTurn);
                        values.put("star_rating_speeding", processedTripSummary.starRatingSpeeding);
                        values.put("star_rating_motion", processedTripSummary.starRatingPhoneMotion);
                        values.put("star_rating_night", processedTripSummary.starRatingNight);
                        values.put("star_rating_smoothness", processedTripSummary.starRatingSmoothness);
                        values.put("star_rating_awareness", processedTripSummary.starRatingAwareness);
                        values.put("star_rating_roads", processedTripSummary.starRatingRoads);
                        values.put("night", processedTripSummary.night ? 1 : 0);
                        values.put("drive_score", processedTripSummary.score);
                        values.put("passenger_score", processedTripSummary.passengerScore);
                        if (processedTripSummary.stopReason != null) {
                            values.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(processedTripSummary.stopReason));
                        }

                        values.put("primary_driver", processedTripSummary.primaryDriver ? 1 : 0);
                        values.put("passenger_star_rating", processedTripSummary.passengerStarRating);
                        values.put("tag_only", processedTripSummary.tagOnly ? 1 : 0);
                        if (processedTripSummary.classificationLabel != null) {
                            values.put("classification_label", UserTransportationMode.getUserTransportationModeCode(processedTripSummary.classificationLabel));
                        }

                        // Tag-only trips take the device's default zone, replacing any zone on the
                        // summary before it is stored as tz below.
                        if (processedTripSummary.tagOnly) {
                            summary.tz = TimeZone.getDefault();
                        }
                        processedCount++;
                    } else {
                        // A pending trip is hidden when the server hid it or all four coordinates
                        // are 0.0; && binds tighter than ||, so the coordinate tests form one
                        // group.
                        if (summary.hide || summary.start.lat == 0.0 && summary.start.lon == 0.0 && summary.end.lat == 0.0 && summary.end.lon == 0.0) {
                            values.put("hide", 1);
                        } else {
                            values.put("hide", 0);
                        }
                    }



                    // Flags a completed trip that was either absent or not yet complete locally,
                    // which triggers NEW_DRIVE_RESULTS after the loop.
                    if (summary.tripState == TripState.COMPLETE && loadedDriveState != TripState.COMPLETE) {
                        newDriveResults = true;
                    }

                    values.put("processing_sequence", summary.processingSequence);
                    values.put("trip_distance", summary.distanceMapmatchedKm);
                    if (summary.tz == null) {
                        summary.tz = TimeZone.getDefault();
                    }
                    values.put("tz", summary.tz.getID());
                    // Completed rows take hide from the summary, so a row that
                    // clearMissedPendingDrives hid while it was pending becomes visible once it
                    // arrives complete and not hidden remotely.
                    if (summary.tripState == TripState.COMPLETE) {
                        values.put("hide", summary.hide ? 1 : 0);
                    }
                    int state = summary.tripState == null ? 0 : TripState.getCode(summary.tripState);
                    values.put("state", state);

                    // Upsert: update by drive_id first, and only when no row matched insert a new
                    // one with drive_id added.
                    if (getDb().update(DRIVES_TABLE_NAME, values, "drive_id = ?", new String[]{summary.driveId}) == 0) {
                        // new row
                        values.put("drive_id", summary.driveId);
                        getDb().insert(DRIVES_TABLE_NAME, null, values);
                        insertCount++;
                    } else {
                        updateCount++;
                    }
                    CLog.i(TAG, "INCL " + summary);
                } catch (Exception e) {
                    CLog.e(TAG, "recordDriveList " + e.getMessage());
                }
            }

            mIsDriveInScoring = isScoring;
        }

        // Runs after the loop's lock is released; computeLatestMMEndTime and updateFactoid take
        // mSync themselves, and a failure here is logged without changing the return value.
        try {
            long latestEndTime = computeLatestMMEndTime();
            if (latestEndTime > 0) {
                setLatestMMEndTime(latestEndTime);
            }
            // Streaks are recomputed only when at least one completed trip was written in this
            // call.
            if (processedCount > 0) {
                updateFactoid();
            }
        } catch (Exception e) {
            CLog.e(TAG, "getLatestMMEndTime exception", e);
        }


        // Entries for drives now stored as complete are deleted from DriveDb outside mSync.
        for (String id : incompleteDriveIds) {
            DriveDb.get(getModel().getContext()).delete(id);
        }

        CLog.i(TAG, "recordDriveList seq=" + sequence + " received=" + result.size() + " inserted=" + insertCount +
                " updated=" + updateCount + " hidden=" + hiddenCount + " skipped=" + skipCount);


        // Posted at most once per call, however many drives received results.
        if (newDriveResults) {
            // we just got results for a drive that wasn't complete before
            BusProvider.getInstance().post(AppEvent.NEW_DRIVE_RESULTS);
        }

        // True when at least one row was written, regardless of how many items were skipped.
        return insertCount > 0 || updateCount > 0;
    }

    private void setLatestMMEndTime(long latestEndTime) {
        Sp.putSharedPreference(LATEST_MM_END_TIME, latestEndTime, TAG);
    }

    long getLatestMMEndTime() {
        // 0 is returned when no end time has been stored yet.
        return Sp.get().getLong(LATEST_MM_END_TIME, 0l);
    }

    /**
     * Returns the stored policy effective date, or the cutoff for old drives if the date
     * is unset, in the future or older than that cutoff.
     */
    private long getMinStartTime() {
        long result = Sp.get().getLong(TRIP_LIST_POLICY_EFFECTIVE_DATE, 0);
        long now = System.currentTimeMillis();
        // Example: with now = N the floor is N − 7,776,000,000; a stored date 10 days ago is
        // returned as is, while one 100 days ago, one in the future, or an unset value gives the
        // floor.
        long dayCutoff = now - HIDE_OLD_DRIVES_MS;
        if (result <= 0) {
            return dayCutoff;
        }
        if (now < result) {
            return dayCutoff;
        }
        if (result < dayCutoff) {
            return dayCutoff;
        }
        return result;
    }

    /**
     * Single argument for the "start_ts>?" selections.
     */
    private String[] getMinStartTimeStringArray() {
        String[] minStartTimeStringArray = {getMinStartTime() + ""};
        return minStartTimeStringArray;
    }

    /**
     * Walks visible completed trips newest first, counting runs of rating exactly 5 among trips
     * labeled as driver, then stores the current and best run in preferences and posts MyStreaks.
     * Example with ratings 5, 5, 3, 5, 5, 5, 2 from newest: the first break (3) sets current to 2,
     * the run of three sets best to 3.
     */
    private void updateFactoid() {
        int currentStreak = -1;
        int bestStreak = -1;

        synchronized (mSync) {
            Cursor cursor = null;

            try {
                cursor = getDb().query(DRIVES_TABLE_NAME, RATING_PROJECTION, "hide=0 and state=0", null, null, null, "start_ts desc", null);
                int streak = 0;
                while (cursor.moveToNext()) {
                    // Only the user's stored label is consulted, with no label meaning DRIVER; the
                    // trip's classification label is not used here, unlike getEffectiveLabel.
                    UserTransportationMode mode = getUserTransportationMode(cursor.getString(0));
                    if (mode == null) {
                        mode = UserTransportationMode.DRIVER;
                    }
                    if (mode != UserTransportationMode.DRIVER)
                        continue;
                    // Column 6 of RATING_PROJECTION is star_rating_motion.
                    float rating = cursor.getFloat(6);
                    if (rating == 5f) {
                        streak++;
                    } else if (rating < 0) {
                        continue;
                    } else {
                        // The first break fixes the current streak as the run that started at the
                        // newest trip.
                        if (currentStreak == -1) {
                            currentStreak = streak;
                        }
                        if (bestStreak < streak) {
                            bestStreak = streak;
                        }
                        streak = 0;
                    }
                }
                // With no break the whole run is both current and best; with no qualifying rows
                // both become 0.
                if (currentStreak == -1) {
                    currentStreak = streak;
                }
                if (bestStreak < streak) {
                    bestStreak = streak;
                }
            } catch (Exception e) {
                CLog.e(TAG, "updateFactoid " + e.getMessage());
                // On a query failure nothing is stored or posted, so the previous streak values
                // remain.
                return;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putInt(FACTOID_CURRENT_STREAK, currentStreak);
        editor.putInt(FACTOID_BEST_STREAK, bestStreak);
        editor.apply();

        MyStreaks myStreaks = new MyStreaks(currentStreak, bestStreak);
        BusProvider.getInstance().post(myStreaks);
    }

    private class OnStartTask implements Runnable {
        @Override
        public void run() {
            // Runs on a background thread started by onStart, so these database reads stay off the
            // calling thread.
            clearMissedPendingDrives();

            boolean needsLabelPush = mModel.getTripManager().getChangedDriveLabels().size() > 0;

            if (needsLabelPush) {
                CLog.i(TAG, "dirty trip labels onStart");
            }
            final boolean push = needsLabelPush;

            // The choice runs on the main thread: dirty local labels are pushed, otherwise labels
            // are pulled; if the bus is unregistered by then, neither happens.
            getModel().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mIsBusRegistered) {
                        if (push) {
                            pushDriveLabels(null);
                        } else {
                            pullTripLabels(Delay.OK, null);
                        }
                    } else {
                        CLog.w(TAG, "OnStartTask: busNotRegistered");
                    }
                }
            });
        }
    }

    /**
     * Scans completed visible trips newest first and returns the first whose effective label is
     * DRIVER and which is not tag-only; returns null when none qualifies or the query throws.
     */
    private ProcessedTripSummary getLastProcessedTrip() {
        ProcessedTripSummary result = null;
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = getTripsCursor(null, 0, true);     // completed, visible drives only
                if (cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    while (cursor.moveToNext()) {
                        ProcessedTripSummary summary = getTrip(cursor);
                        UserTransportationMode label = getEffectiveLabel(summary);
                        if (label == UserTransportationMode.DRIVER && !summary.tagOnly) {
                            result = summary;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                CLog.e(TAG, "getLastProcessedTrip " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

    // loading trips
    private class LoadMostRecentTripTask implements Runnable {
        final Callback<ProcessedTripSummary> callback;

        private LoadMostRecentTripTask(Callback<ProcessedTripSummary> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // An empty summary is posted when no trip qualifies, so subscribers still receive an
            // event.
            ProcessedTripSummary trip = getLastProcessedTrip();
            if (trip == null) {
                trip = new ProcessedTripSummary();
            }
            BusProvider.getInstance().post(trip);
            postToUiThread(callback, trip);
        }
    }

    public void loadMostRecentTrip() {
        loadMostRecentTrip(null);
    }

    /**
     * Each call starts a new thread; the result is posted on the bus and to the callback.
     */
    public void loadMostRecentTrip(Callback<ProcessedTripSummary> cb) {
        new Thread(new LoadMostRecentTripTask(cb)).start();
    }

    /**
     * Get the most recent visible trip, or null if there is none.
     */
    ProcessedTripSummary getLatestTrip() {
        ProcessedTripSummary trip = null;
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = getTripsCursor(null, 1, false);
                if (cursor.getCount() == 0) {
                    return null;
                }
                cursor.moveToNext();
                return getTrip(cursor);
            } catch (Exception e) {
                CLog.e(TAG, "getLatestTrip " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return trip;
    }


    /**
     * Logs every row with hide=0, newest first, together with whether it falls inside the current
     * visible window.
     */
    public void dumpDrivesTable() {
        long minStartTime = getMinStartTime();
        CLog.i(TAG, "minStartTime=" + minStartTime);

        synchronized (mSync) {
            Cursor cursor = null;
            try {
                // dump unhidden drives in reverse chronological order
                cursor = getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION, "hide=0", null, null, null, "start_ts desc", null);
                while (cursor.moveToNext()) {
                    // Matches the start_ts>? test in getTripsCursor, so vis=true marks exactly the
                    // rows the trip list would show apart from tag filtering.
                    boolean visible = (cursor.getLong(2) > minStartTime);
                    CLog.i(TAG, "drive_id=" + cursor.getString(0)
                            + " vis=" + visible
                            + " state=" + TripState.getDriveState(cursor.getInt(1))
                            + " start_ts=" + cursor.getLong(2)
                            + " start_lat=" + cursor.getFloat(3)
                            + " start_lon=" + cursor.getFloat(4)
                            + " end_ts=" + cursor.getLong(5)
                            + " end_lat=" + cursor.getFloat(6)
                            + " end_lon=" + cursor.getFloat(7)
                            + " star_rating=" + cursor.getFloat(8)
                            + " trip_distance=" + cursor.getFloat(9)
                            + " tz=" + cursor.getString(10)
                            + " seq=" + cursor.getInt(11)
                            + " night=" + cursor.getInt(17)
                            + " mac=" + cursor.getString(18)
                            + " is_primary_driver=" + cursor.getInt(19)
                            + " passenger_star_rating=" + cursor.getFloat(20)
                            + " tag_only=" + cursor.getInt(21)
                            + " classification_label=" + cursor.getInt(22)
                            + " star_rating_accel=" + cursor.getFloat(12)
                            + " star_rating_brake=" + cursor.getFloat(13)
                            + " star_rating_turn=" + cursor.getFloat(14)
                            + " star_rating_speeding=" + cursor.getFloat(15)
                            + " star_rating_motion=" + cursor.getFloat(16)
                            + " star_rating_night=" + cursor.getFloat(23)
                            + " star_rating_smoothness=" + cursor.getFloat(24)
                            + " star_rating_awareness=" + cursor.getFloat(25)
                            + " star_rating_roads=" + cursor.getFloat(29)
                            + " drive_score=" + cursor.getFloat(26)
                            + " stop_reason=" + cursor.getInt(28)
                    );
                }
            } catch (Exception e) {
                CLog.e(TAG, "dumpDrivesTable " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }


    private class LoadTripListTask implements Runnable {

        final String tagMacAddress; // optional filter
        final Callback<TripList> callback;

        LoadTripListTask(String tagMacAddress, Callback<TripList> callback) {
            this.tagMacAddress = tagMacAddress;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Rows are read under mSync; the bus post and callback happen after the lock is
            // released.
            List<ProcessedTripSummary> list = new ArrayList<>();
            synchronized (mSync) {
                Cursor cursor = null;
                try {
                    cursor = getTripsCursor(tagMacAddress);

                    while (cursor.moveToNext()) {
                        ProcessedTripSummary summary = getTrip(cursor);
                        list.add(summary);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            TripList result = new TripList(list, tagMacAddress);
            BusProvider.getInstance().post(result);
            postToUiThread(callback, result);
        }
    }

    /**
     * Builds a summary from a row in DRIVES_PROJECTION order: lat and lon are narrowed to float,
     * the tz string at index 10 goes through TimeZone.getTimeZone, and the vehicle is looked up by
     * the tag MAC at index 18. The caller must have moved the cursor onto a row.
     */
    private ProcessedTripSummary getTrip(Cursor cursor) {
        DateTimePosition startDetails = new DateTimePosition(new Date(cursor.getLong(2)), (float) cursor.getDouble(3), (float) cursor.getDouble(4), cursor.getString(30), cursor.getString(31), cursor.getString(32));
        DateTimePosition endDetails = new DateTimePosition(new Date(cursor.getLong(5)), (float) cursor.getDouble(6), (float) cursor.getDouble(7), cursor.getString(33), cursor.getString(34), cursor.getString(35));
        Vehicle vehicle = mVehicleDb.getVehicle(cursor.getString(18));
        ProcessedTripSummary summary = new ProcessedTripSummary(cursor.getString(0), cursor.getInt(11), false,
                TimeZone.getTimeZone(cursor.getString(10)), startDetails, endDetails, cursor.getFloat(9),
                TripState.getDriveState(cursor.getInt(1)), cursor.getFloat(8), cursor.getFloat(12),
                cursor.getFloat(13), cursor.getFloat(14), cursor.getFloat(15), cursor.getFloat(16),
                cursor.getFloat(23), cursor.getFloat(24), cursor.getFloat(25), cursor.getFloat(29),
                cursor.getInt(17) == 1, cursor.getString(18), cursor.getInt(19) == 1,
                cursor.getFloat(20), cursor.getInt(21) == 1, UserTransportationMode.getUserTransportationMode(cursor.getInt(22)),
                cursor.getFloat(26), cursor.getFloat(27), DriveStartStopMethod.getDriveStartStopMethod(cursor.getInt(28)), vehicle
        );
        return summary;
    }

    private Cursor getTripsCursor(String tagMacAddress) {
        return getTripsCursor(tagMacAddress, 0, false);
    }

    /**
     * Selects visible trips that started after getMinStartTime, newest first, limited to state=0
     * rows when completeTripsOnly is set and to limit rows when limit is above 0. The caller owns
     * and must close the returned cursor.
     */
    private Cursor getTripsCursor(String tagMacAddress, int limit, boolean completeTripsOnly) {
        String limitString = null;
        if (limit > 0) {
            limitString = limit+"";
        }
        long minStartTime = getMinStartTime();
        Cursor result = null;

        if (tagMacAddress != null && !tagMacAddress.isEmpty()) {
            // An explicit MAC filter ignores completeTripsOnly and returns rows of any state.
            result = getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION, "hide=0 and tag_mac_address=? and start_ts>?", new String[]{tagMacAddress, minStartTime + ""}, null, null, "start_ts desc", limitString);
        } else {  // display all trips for device with tag support - current and other tags
            Context cxt = mModel.getContext();
            List<String> tagMacAddresses = VehicleDb.get(cxt).getTagMacAddresses();

            DriveDetectorType driveDetectorType = mModel.getConfiguration().getActiveDriveDetector();

            // show all trips when the tag detector isn't active
            // or if there are no tag mac addresses (past or present)
            if (!(driveDetectorType == DriveDetectorType.TAG) || tagMacAddresses == null || tagMacAddresses.size() <= 0) {
                if (completeTripsOnly) {
                    result = getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION, "start_ts>? and hide=0 and state=0", new String[]{minStartTime + ""}, null, null, "start_ts desc", limitString);
                } else {
                    result = getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION, "start_ts>? and hide=0", new String[]{minStartTime + ""}, null, null, "start_ts desc", limitString);
                }
            } else { // show filtered trips for device with tag support
                StringBuilder selectionBuilder = new StringBuilder();
                List<String> selectionArgs = new ArrayList<>();
                selectionArgs.add(minStartTime + "");
                selectionBuilder.append("start_ts>? and hide=0");
                if (completeTripsOnly) {
                    selectionBuilder.append(" and state=0");
                }
                // Example with known MACs a and b: the clause ends "and ((tag_mac_address is null)
                // or (primary_driver=1) or (tag_mac_address in (?,?)))" with args [minStartTime,
                // a, b], keeping untagged trips, primary-driver trips and trips from known tags.
                selectionBuilder.append(" and ((tag_mac_address is null) or (primary_driver=1) or ");
                selectionBuilder.append("(tag_mac_address in (");

                for (int i = 0; i < tagMacAddresses.size(); i++) {
                    // bind the addresses as arguments instead of quoting them into the SQL
                    selectionBuilder.append("?");
                    selectionArgs.add(String.valueOf(tagMacAddresses.get(i)));
                    if (i < tagMacAddresses.size() - 1) {
                        selectionBuilder.append(",");
                    }
                }

                selectionBuilder.append(")))");
                String selection = selectionBuilder.toString();

                result = getDb().query(DRIVES_TABLE_NAME, DRIVES_PROJECTION, selection, selectionArgs.toArray(new String[0]), null, null, "start_ts desc", limitString);
            }
        }

        return result;
    }

    /*
    Drive Labels
     */

    void recordDriveLabels(List<TripLabel> labels) {
        // Stores labels without setting is_dirty, so they are not queued for upload; an update
        // also leaves an existing is_dirty value unchanged. A missing mode is stored as DRIVER,
        // and business fields are written only when present.
        if (labels == null || labels.size() == 0)
            return;     // do nothing

        for (TripLabel label : labels) {
            if (label.userTransportationMode == null) {
                label.userTransportationMode = UserTransportationMode.DRIVER;
            }
            if (label.business != null) {
                setBusinessPrivateMode(label.driveId, label.business, label.businessNote, false);
            }
            setUserTransportationMode(label.driveId, label.userTransportationMode, false);
        }
    }

    /**
     * Returns every row with is_dirty=1 as a TripLabel; an empty list means there is nothing to
     * push.
     */
    List<TripLabel> getChangedDriveLabels() {
        synchronized (mSync) {
            List<TripLabel> output = new ArrayList<TripLabel>();
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, "is_dirty=1", null, null, null, null, null);
                while (cursor.moveToNext()) {
                    TripLabel label = getDriveLabel(cursor);
                    output.add(label);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return output;
        }
    }

    /**
     * Null columns stay null in the TripLabel, so an unset mode or business flag is
     * distinguishable from a stored one.
     */
    private TripLabel getDriveLabel(Cursor cursor) {
        UserTransportationMode mode = cursor.isNull(2) ? null : UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
        Boolean business = cursor.isNull(4) ? null : cursor.getInt(4) == 1;
        String businessNote = cursor.isNull(5) ? null : cursor.getString(5);
        return new TripLabel(cursor.getString(1), mode, business, businessNote);
    }

    /**
     * Resets is_dirty for each given label's drive id; rows with no match are left as they are.
     */
    void clearChangedDriveLabels(List<TripLabel> labels) {
        synchronized (mSync) {
            for (TripLabel label : labels) {
                ContentValues values = new ContentValues();
                values.put("is_dirty", 0);
                getDb().update(DRIVE_LABELS_TABLE_NAME, values, "drive_id = ?", new String[]{label.driveId});
            }
        }
    }

    /**
     * Returns null when the drive has no label row or its mode column is null, as in a row created
     * only by setBusinessPrivateMode.
     */
    public UserTransportationMode getUserTransportationMode(String driveId) {
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, "drive_id=?", new String[]{driveId}, null, null, null, null);
                if (cursor.getCount() <= 0) {
                    return null;
                }
                cursor.moveToNext();
                if (cursor.isNull(2)) {
                    return null;
                }
                return UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Precedence is the user's stored label, then the classifier's label for completed trips, then
     * DRIVER; a trip that is not complete and has no stored label is therefore DRIVER.
     */
    public UserTransportationMode getEffectiveLabel(ProcessedTripSummary summary) {
        UserTransportationMode mode = null;
        mode = getUserTransportationMode(summary.driveId);
        if (mode == null && summary.tripState == TripState.COMPLETE) {
            mode = summary.classificationLabel;
        }
        if (mode == null) {
            mode = UserTransportationMode.DRIVER;
        }
        return mode;
    }

    /**
     * Throws IllegalStateException for a null or empty id, marks the label dirty, recomputes
     * streaks because only DRIVER trips count toward them, and queues a push.
     */
    public void setUserTransportationMode(String driveId, UserTransportationMode mode) {
        if (driveId == null || driveId.length() == 0) {
            throw new IllegalStateException("driveId cannot be null or empty");
        }
        setUserTransportationMode(driveId, mode, true);
        updateFactoid();
        pushDriveLabels(null);
    }

    /**
     * Throws for a null or empty set; every id is marked dirty, and streaks and the push run once
     * for the whole set.
     */
    public void setUserTransportationMode(Set<String> driveIds, UserTransportationMode mode) {
        if (driveIds == null || driveIds.size() == 0) {
            throw new IllegalStateException("driveIds cannot be null or empty");
        }
        for (String driveId : driveIds) {
            setUserTransportationMode(driveId, mode, true);
        }
        updateFactoid();
        pushDriveLabels(null);
    }

    /**
     * Upserts the mode, adding is_dirty=1 only when setDirty is set. If the drive is currently
     * RECORDING, it also stores USER_LABEL as the trip's stop reason and broadcasts the new label
     * locally through LocalBroadcastManager.
     */
    private void setUserTransportationMode(String driveId, UserTransportationMode mode, boolean setDirty) {
        synchronized (mSync) {
            ContentValues values = new ContentValues();
            values.put("mode", UserTransportationMode.getUserTransportationModeCode(mode));
            if (setDirty) {
                values.put("is_dirty", 1);
            }
            if (getDb().update(DRIVE_LABELS_TABLE_NAME, values, "drive_id = ?", new String[]{driveId}) <= 0) {
                values.put("drive_id", driveId);
                getDb().insert(DRIVE_LABELS_TABLE_NAME, null, values);
            }
        }

        // The state is read after the label write and outside its lock; getTripState takes mSync
        // itself.
        TripState ts = getTripState(driveId);
        if (ts == TripState.RECORDING) {    // if the user is modifying the label for their current trip, set stop reason
            ContentValues values = new ContentValues();
            values.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.USER_LABEL));
            int nrows;
            synchronized (mSync) {
                nrows = getDb().update(DRIVES_TABLE_NAME, values, "drive_id = ?", new String[]{driveId});
            }

            CLog.i(TAG, "User labeled recording drive mode=" + mode);

            Intent intent = new Intent("com.talvario.action.CURRENT_DRIVE_LABELED");
            intent.putExtra("com.talvario.extra.CURRENT_DRIVE_LABEL", mode.toString());
            LocalBroadcastManager.getInstance(mModel.getContext()).sendBroadcast(intent);
            CLog.i(TAG, "setUserTransportationMode updated recording driveId=" + driveId + " label=" + mode + " stop_reason_rows=" + nrows);
        }
    }

    /**
     * Marks the change dirty but, unlike setUserTransportationMode, does not queue a push itself.
     */
    public void setBusinessPrivateMode(@NonNull String driveId, boolean businessMode, String businessNote) {
        setBusinessPrivateMode(driveId, businessMode, businessNote, true);
    }

    private void setBusinessPrivateMode(String driveId, boolean businessMode, String businessNote, boolean setDirty) {
        ContentValues values = new ContentValues();
        values.put("business_mode", businessMode ? 1 : 0);
        // A null note is not written, so updating an existing row keeps its previous note.
        if (businessNote != null)
            values.put("business_note", businessNote);
        if (setDirty) {
            values.put("is_dirty", 1);
        }
        synchronized (mSync) {
            if (getDb().update(DRIVE_LABELS_TABLE_NAME, values, "drive_id = ?", new String[]{driveId}) <= 0) {
                values.put("drive_id", driveId);
                getDb().insert(DRIVE_LABELS_TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Returns null when no label row exists for the drive.
     */
    public TripLabel getDriveLabel(String driveId) {
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, "drive_id=?", new String[]{driveId}, null, null, null, null);
                if (cursor.getCount() <= 0) {
                    return null;
                }
                cursor.moveToNext();
                return getDriveLabel(cursor);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    public void dumpDriveLabelsTable() {
        CLog.i(TAG, "dumpDriveLabelsTable");
        synchronized (mSync) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(DRIVE_LABELS_TABLE_NAME, DRIVE_LABELS_PROJECTION, null, null, null, null, null, null);
                int i = 0;
                while (cursor.moveToNext()) {
                    CLog.i(TAG, i + " driveID=" + cursor.getString(1) + " label=[" + getDriveLabel(cursor) + "]" + " is_dirty=" + cursor.getInt(3));
                    i++;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * The stored date is used by getMinStartTime only while it lies between 90 days ago and now.
     */
    void setPolicyEffectiveDate(Date date) {
        Sp.putSharedPreference(TRIP_LIST_POLICY_EFFECTIVE_DATE, date.getTime(), TAG);
    }

    public GeocodeManager getGeocodeManager() {
        return mGeocodeManager;
    }

    public void pushDriveLabels(QueuedNetworkCallback<TripLabelsResponse> cb) {
        SetDriveLabelsTask task = new SetDriveLabelsTask(cb, mModel);
        // Uses runUniqueTask, where the pulls above use runTask with a delay.
        mModel.getTaskScheduler().runUniqueTask(task, cb);
    }
}
