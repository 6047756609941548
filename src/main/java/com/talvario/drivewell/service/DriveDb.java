/*
 * Stores drives that are being or have been recorded, and the dataset files queued for each, in a
 * local SQLite database, and rebuilds trip summaries from them. A pending_drives row whose end_ts
 * is 0 is treated as still recording. Each summary's state is derived per row: an open row is
 * RECORDING, a closed row with any datasets row is WAITING_FOR_UPLOAD, and any other row is
 * WAITING_FOR_RESULTS. getInterruptedDrive finds the newest visible open row so recording can
 * resume, and cleanPendingTable closes every open row except one. get(Context) must run once
 * before the no-argument get().
 */
package com.talvario.drivewell.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.service.recorder.CurrentTripRecorder;
import com.talvario.drivewell.service.ticks.TickUploadCallback;
import com.talvario.drivewell.service.ticks.TickUploader;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Singleton helper for the "talvario.db" file. It owns two tables: pending_drives, with one
 * row per drive keyed by drive_id, and datasets, which may hold several rows per drive.
 */
public class DriveDb extends SQLiteOpenHelper {

    private static final String TAG = "DriveDb";

    private static final String DATABASE_NAME = "talvario.db";
    /**
     * onUpgrade throws unless the new version equals this value, so raising it also needs a
     * matching case in onUpgrade's switch.
     */
    private static final int DATABASE_VERSION = 30;

    public static final String PENDING_TABLE_NAME = "pending_drives";
    /**
     * Fresh installs get every column that the upgrade steps add, so new and upgraded databases
     * have the same shape; is_hidden defaults to 1, so a row is hidden until it is set otherwise.
     */
    private static final String CREATE_PENDING_TABLE_QUERY = ""
        + "CREATE TABLE pending_drives("
        + "drive_id TEXT not null primary key,"
        + " is_manual_start INTEGER default 0,"
        + " is_hidden INTEGER default 1,"
        + " last_update_ts INTEGER not null,"
        + " start_ts INTEGER not null,"
        + " start_lat REAL default 0,"
        + " start_lon REAL default 0,"
        + " end_ts INTEGER default 0,"
        + " end_lat REAL default 0,"
        + "end_lon REAL default 0,"
        + "star_rating REAL default -1,"
        + "trip_distance REAL default -1, "
        + "tz STRING not null,"
        + "tag_mac_address TEXT default null,"
        + "tag_trip_number INTEGER default -1,"
        + "tag_connection_count INTEGER default -1)";

    private static final String ALTER_TABLE_PENDING_ADD_TAG_TRIP_NUMBER = ""
            + "ALTER TABLE " + PENDING_TABLE_NAME
            + " ADD COLUMN tag_trip_number INTEGER default -1";


    private static final String ALTER_TABLE_PENDING_ADD_IS_HIDDEN = ""
            + "ALTER TABLE " + PENDING_TABLE_NAME
            + " ADD COLUMN is_hidden INTEGER default 1";


    public static final String DATASETS_TABLE_NAME = "datasets";
    /**
     * No primary key, so one drive can have several dataset rows; this matches the table that
     * upgrade step 28 rebuilds.
     */
    private static final String CREATE_DATASETS_TABLE_QUERY = ""
        + "CREATE TABLE " + DATASETS_TABLE_NAME
        + "(dataset TEXT not null,"
        + " drive_id TEXT not null,"
        + " is_sent INTEGER default 0,"
        + " ts INTEGER not null)";

    /**
     * Created lazily and guarded by the class lock in both get methods.
     */
    private static DriveDb sDriveDb;
    private final Context mContext;
    private final CurrentTripRecorder mCurrentTripRecorder;

    private DriveDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext();
        mCurrentTripRecorder = CurrentTripRecorder.getInstance(context);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static synchronized DriveDb get(Context context) {
        if (sDriveDb == null) {
            sDriveDb = new DriveDb(context);
        }
        return sDriveDb;
    }

    public static synchronized DriveDb get() {
        if (sDriveDb == null) {
            throw new IllegalArgumentException(
                    "Must use get(Context) at least once before using this method.");
        }
        return sDriveDb;
    }

    /**
     * Every read and write goes through the writable database; SQLiteOpenHelper caches it, and the
     * first call runs onCreate or onUpgrade.
     */
    public SQLiteDatabase getDb() {
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PENDING_TABLE_QUERY);
        db.execSQL(CREATE_DATASETS_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        if (newV != DATABASE_VERSION) {
            CLog.e(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version in DriveManager without updating OpenHelper");
        }
        CLog.i(TAG, "Upgrading database " + oldV + "->" + newV);

        // NOTE: if you're changing behavior for older versions, you usually want to keep each old
        // version and fall through to the appropriate versions. that way we can be robust
        // to people jumping several app version at a time.
        switch (oldV) {
            case 20:
            case 21:
            case 22: {
                String addColumn = "ALTER TABLE " + PENDING_TABLE_NAME + " ADD COLUMN tag_mac_address TEXT default null";
                db.execSQL(addColumn);
            }
            case 23:
            case 24:
            case 25:
            case 26:
            {
                db.execSQL(ALTER_TABLE_PENDING_ADD_IS_HIDDEN);
            }
            case 27:
            {
                db.execSQL(ALTER_TABLE_PENDING_ADD_TAG_TRIP_NUMBER);
            }
            case 28: {
                CLog.i(TAG, "Removing uniqueness constraint from datasets table");
                // Copies all rows into a table with the same columns and no constraint, drops the
                // original, then renames the copy, so the dataset rows survive.
                final String datasets2 = "datasets2";
                // Create a new temp table without the primary key constraint
                db.execSQL("DROP TABLE IF EXISTS " + datasets2 + ";");
                db.execSQL("CREATE TABLE " + datasets2
                        + " (dataset TEXT not null, drive_id TEXT not null, is_sent INTEGER default 0, ts INTEGER not null);");
                // Copy all data from old datasets table to new one
                db.execSQL("INSERT INTO " + datasets2
                        + " (dataset, drive_id, is_sent, ts) SELECT dataset, drive_id, is_sent, ts FROM datasets;");
                // Drop the old datasets table
                db.execSQL("DROP TABLE " + DATASETS_TABLE_NAME + ";");
                // Rename the new table to the old one (now without the constraint)
                db.execSQL("ALTER TABLE " + datasets2 + " RENAME TO " + DATASETS_TABLE_NAME + ";");
            }
            case 29: {
                final String tagConnectionCount = "ALTER TABLE " + PENDING_TABLE_NAME
                        + " ADD COLUMN tag_connection_count INTEGER default -1";
                db.execSQL(tagConnectionCount);
                // This break keeps the migration from falling into default, which would drop both
                // tables.
                break;
            }
            // Reached for any version below 20 or not listed above; every stored drive and dataset
            // is lost.
            default: {
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS " + PENDING_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + DATASETS_TABLE_NAME); // WARNING: permanently loses unscored data
                onCreate(db);
                break;
            }
        }
    }

    /**
     * Removes the pending drive matching driveId.
     * BEWARE: permanently deletes data!!!
     *
     * @return true if a pending drive was deleted
     */
    public boolean delete(String driveId) {
        try {
            int pending = getDb().delete(PENDING_TABLE_NAME, "drive_id = ?", new String[]{driveId});
            // The recorder is told to delete the drive even when no pending row matched.
            mCurrentTripRecorder.deleteDrive(driveId);
            if (pending > 0) {
                CLog.i(TAG, "delete driveId=" + driveId
                        + " pending=" + pending);
            }

            return pending > 0;
        } catch (Exception e) {
            CLog.e(TAG, "expungeFile driveId=" + driveId, e);
            return false;
        }
    }

    public TripSummary getRecordingDriveSummary() {
        // The list is ordered by start_ts descending, so the first entry is the most recently
        // started recording drive.
        List<TripSummary> summaries = getPendingDriveSummaries(TripState.RECORDING);
        if (summaries != null && summaries.size() > 0) {
            return summaries.get(0);
        }
        return null;
    }

    public List<TripSummary> getPendingDriveSummaries() {
        // A null state means no filtering.
        return getPendingDriveSummaries(null);
    }

    private List<TripSummary> getPendingDriveSummaries(final TripState restrictTripState) {
        Cursor c = null;
        try {
            // Loaded once up front, so each row's state check is a set lookup rather than a query.
            Set<String> drivesPendingUpload = getDrivesPendingUpload();
            List<TripSummary> results = new ArrayList<>();
            // Only the 100 newest drives by start_ts are read, and the state filter is applied
            // after this limit.
            c = getDb().query(PENDING_TABLE_NAME, new String[]{"drive_id", "start_ts",
                    "start_lat", "start_lon", "end_ts", "end_lat", "end_lon", "trip_distance",
                    "tz", "tag_mac_address", "is_hidden"}, null, null, null, null, "start_ts desc", "100");
            while (c.moveToNext()) {
                String driveId = c.getString(0);
                TripState tripState = TripState.WAITING_FOR_RESULTS;
                long endTs = c.getLong(4);
                if (endTs == 0) {
                    tripState = TripState.RECORDING;
                    // A drive that is still recording reports the current time as its end.
                    endTs = Clock.now();
                } else if (drivesPendingUpload.contains(driveId)) {
                    tripState = TripState.WAITING_FOR_UPLOAD;
                }
                TimeZone tz = TimeZone.getTimeZone(c.getString(8));
                DateTimePosition start = new DateTimePosition(new Date(c.getLong(1)), (float) c.getDouble(2), (float) c.getDouble(3));
                DateTimePosition end = new DateTimePosition(new Date(endTs), (float) c.getDouble(5), (float) c.getDouble(6));
                String tagMacAddress = c.getString(9);
                boolean isHidden = c.getInt(10) == 1;
                // The score is passed as -1 because none is available here.
                TripSummary ts = new TripSummary(driveId, -1 /* score */, isHidden, tz, start, end, c.getFloat(7) /* distanceMeters */, tripState, tagMacAddress);
                // filtering by state here (rather than in the query) because the state is computed above.
                if (restrictTripState != null && tripState != restrictTripState) continue;
                results.add(ts);
            }
            return results;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * On an exception, the ids read before the failure are returned, possibly none, and those
     * drives then show as WAITING_FOR_RESULTS.
     */
    private Set<String> getDrivesPendingUpload() {
        Cursor c = null;
        Set<String> results = new HashSet<String>();
        try {
            c = getDb().query(DATASETS_TABLE_NAME, new String[]{"drive_id"}, null, null, null, null, null);
            while(c.moveToNext()) {
                String driveId = c.getString(0);
                if (driveId != null) {
                    results.add(driveId);
                }
            }

            return results;

        } catch (Exception e) {
            CLog.e(TAG, "getDrivesPendingUpload", e);
        } finally {
            if (c != null) c.close();
        }

        // if you get this far, there was an exception above
        return results;
    }


    /**
     * Returns the most recent visible drive that has not ended, or null if there is none.
     */
    RecordingDrive getInterruptedDrive() {
        Cursor c = null;
        try {
            // Only visible drives that have not ended qualify; ordering plus limit 1 picks the
            // newest start.
            String whereClause = "is_hidden=0 and end_ts=0";

            c = getDb().query(PENDING_TABLE_NAME, new String[]{"drive_id",
                    "last_update_ts", "start_lat", "start_lon", "end_lat", "end_lon", "trip_distance",
                    "is_manual_start", "tag_mac_address", "tag_trip_number", "tag_connection_count"}, whereClause, null, null, null,
                    "start_ts desc", "1");

            if (c.getCount() == 0) {
                CLog.i(TAG, "no possible drive found to restart");
                return null;
            }

            // Moves to the single row, which the count check above guarantees exists.
            c.moveToNext();
            Location endLocation;
            // An end position of exactly 0,0 is taken to mean that no end location was recorded.
            if (c.getDouble(4) == 0 && c.getDouble(5) == 0) {
                endLocation = null;
            } else {
                endLocation = new Location(c.getDouble(4), c.getDouble(5));
            }

            String driveId = c.getString(0);
            long lastUpdateTs = c.getLong(1);
            double latitude = c.getDouble(2);
            double longitude = c.getDouble(3);
            float tripDistance = c.getFloat(6);
            String tagMacAddress = c.getString(8);
            int tagTripNumber = c.getInt(9);
            int tagConnectionCount = c.getInt(10);
            boolean startPointValid = false;
            // The start point counts as valid if either coordinate is nonzero.
            if (latitude != 0 || longitude != 0) {
                startPointValid = true;
            }

            RecordingDrive rd = new RecordingDrive(
                    driveId,
                    lastUpdateTs,
                    DriveStartStopMethod.getDriveStartStopMethod(c.getInt(7)),
                    startPointValid,
                    endLocation,
                    tripDistance,
                    tagMacAddress,
                    tagTripNumber,
                    tagConnectionCount);
            return rd;
        } catch (Exception e) {
            CLog.e(TAG, "getInterruptedDrive", e);
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Stamps end_ts with the current time on every open row, then reopens the kept drive by
     * setting its end_ts back to 0; with a null drive, all open rows stay closed.
     */
    void cleanPendingTable(RecordingDrive driveToKeepActive) {
        try {
            ContentValues values = new ContentValues();
            long now = Clock.now();
            values.put("end_ts", now);
            getDb().update(PENDING_TABLE_NAME, values, "end_ts = 0", null);
            if (driveToKeepActive != null) {
                // put replaces the earlier end_ts value, so this update writes only end_ts = 0.
                values.put("end_ts", 0);
                getDb().update(PENDING_TABLE_NAME, values, "drive_id = ?", new String[] { driveToKeepActive.driveId });
            }
        } catch (Exception e) {
            CLog.e(TAG, "cleanPendingTable", e);
        }
    }

    /**
     * Starts a dataset sync, then clears both tables and the recorder's pending drives as soon as
     * sync() returns; the callback only logs and is not waited on.
     */
    public synchronized void deregisterDevice() {
        // upload pending datasets before erasing
        TickUploader.get(mContext).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean success) {
                CLog.i(TAG, "TickUploader deregisterDevice finished");
            }
        });

        deleteTable(PENDING_TABLE_NAME);
        deleteTable(DATASETS_TABLE_NAME);
        CurrentTripRecorder.getInstance(mContext).clearPendingDrives();
    }

    private void deleteTable(final String tableName) {
        try {
            getDb().delete(tableName, null, null);
        } catch (Exception e) {
            // Failures are logged as warnings and ignored, so deregistration continues with the
            // next table.
            CLog.w(TAG, "deleteTable " + tableName + " " + e.getMessage());
        }
    }

    /**
     * Writes the count only to the current recording drive, and only when its tag address matches;
     * tagTripNumber is only logged.
     */
    public void updateTagConnectionCount(@NonNull final String tagMacAddress, final int tagTripNumber, final int tagConnectionCount) {

        TripSummary tripSummary = getRecordingDriveSummary();
        // If no drive is recording, or the addresses differ, nothing is written and the mismatch
        // is logged.
        if (tripSummary != null && tagMacAddress.equals(tripSummary.tagMacAddress)) {
            ContentValues values = new ContentValues();
            values.put("tag_connection_count", tagConnectionCount);
            int count = getDb().update(PENDING_TABLE_NAME, values, "drive_id = ?", new String[]{tripSummary.driveId});
            CLog.i(TAG, "updateTagConnectionCount tagMacAddress=" + tagMacAddress + " tagTripCount=" + tagTripNumber + " tagConnectionCount=" + tagConnectionCount + " count=" + count);
        } else {
            CLog.e(TAG, "updateTagConnectionCount: mismatch " + tripSummary + " != " + tagMacAddress);
        }
    }
}
