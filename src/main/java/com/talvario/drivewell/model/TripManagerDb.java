/*
 * Creates and upgrades a SQLite database holding trip rows and drive label rows, and hands every
 * caller one shared writable connection through getDb. The first getDb call opens the database,
 * which runs onCreate for a new file or onUpgrade for an older one. onCreate builds both tables
 * with their indexes and geocode triggers, then zeroes two sequence counters kept in shared
 * preferences. onUpgrade adds columns step by step for versions 1 to 9, ending with a rebuild of
 * the label table; any other old version drops and recreates both tables.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the trips.ui.talvario.db schema, holding the trips and drive_labels tables, and brings
 * older files up to DATABASE_VERSION.
 */
class TripManagerDb extends SQLiteOpenHelper {
    private static final String TAG = "TripManagerDb";

    /**
     * onUpgrade throws unless the target version equals this value, so raising it needs a matching
     * case in that switch.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "trips.ui.talvario.db";

    /**
     * drive_id is not unique here, only indexed, and _id is the integer primary key, so SQLite
     * assigns it when a row is inserted without one.
     */
    private static final String CREATE_DRIVE_LABELS_TABLE_QUERY =
            "CREATE TABLE drive_labels" +
                    "(_id INTEGER not null primary key" +
                    ", drive_id TEXT not null" +
                    ", mode INTEGER default null" +
                    ",is_dirty INTEGER not null default 0" +
                    ",business_mode INTEGER default null" +
                    ",business_note TEXT default null)";

    /**
     * A new install gets every column at once, including those that onUpgrade adds with ALTER
     * TABLE, so a column added here also needs an ALTER step for older files.
     */
    private static final String CREATE_DRIVES_TABLE_QUERY =
            "CREATE TABLE trips" +
                    "(drive_id TEXT not null primary key" +
                    ", state INTEGER default 0" +
                    ", start_ts INTEGER not null" +
                    ", start_lat REAL default 0" +
                    ", start_lon REAL default 0" +
                    ", end_ts INTEGER default 0" +
                    ", end_lat REAL default 0" +
                    ",end_lon REAL default 0" +
                    ",star_rating real default 0" +
                    ",processing_sequence INTEGER default -1" +
                    ",trip_distance REAL default -1" +
                    ", tz TEXT not null" +
                    ",hide INTEGER default 0" +
                    ",hash TEXT default null" +
                    ",star_rating_accel real default 0" +
                    ",star_rating_brake real default 0" +
                    ",star_rating_turn real default 0" +
                    ",star_rating_speeding real default 0" +
                    ",star_rating_motion real default 0" +
                    ",night INTEGER default 0" +
                    ",tag_mac_address TEXT default null" +
                    ",primary_driver INTEGER default 0" +
                    ",passenger_star_rating real default 0" +
                    ",tag_only INTEGER default 0" +
                    ",classification_label INTEGER default 0" +
                    ",star_rating_night real default 0" +
                    ",star_rating_smoothness real default 0" +
                    ",star_rating_awareness real default 0" +
                    ",drive_score REAL DEFAULT 0" +
                    ",passenger_score REAL DEFAULT 0" +
                    ",stop_reason INTEGER default 1" +
                    ",star_rating_roads real default 0" +
                    ",start_geo_status INTEGER default 0" +
                    ",start_geo_locality TEXT default null" +
                    ",start_geo_admin_area TEXT default null" +
                    ",start_geo_country_code TEXT default null" +
                    ",end_geo_status INTEGER default 0" +
                    ",end_geo_locality TEXT default null" +
                    ",end_geo_admin_area TEXT default null" +
                    ",end_geo_country_code TEXT default null" +
                    ")";

    private static final String ALTER_TABLE_DRIVES_ADD_TW_SCORING =
            "ALTER TABLE trips ADD COLUMN star_rating_roads real default 0";

    private static final String ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_1 =
            "ALTER TABLE drive_labels ADD COLUMN business_mode INTEGER default null";
    private static final String ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_2 =
            "ALTER TABLE drive_labels ADD COLUMN business_note TEXT default null";

    private static final String CREATE_GEOCODING_START_STATUS_INDEX =
            "CREATE INDEX geocode_start_status_idx on trips(start_geo_status)";
    private static final String CREATE_GEOCODING_END_STATUS_INDEX =
            "CREATE INDEX geocode_end_status_idx on trips(end_geo_status)";
    /**
     * Updating start_lat from 1.0 to 2.0 sets start_geo_status back to 0 for that drive; writing
     * the same coordinates again leaves the status unchanged.
     */
    private static final String CREATE_GEOCODE_START_TRIGGER =
            "CREATE TRIGGER update_start_geocode UPDATE OF " +
                    "start_lat, start_lon ON trips WHEN " +
                    "old.start_lat != new.start_lat OR old.start_lon != new.start_lon " +
                    "BEGIN UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; END;";
    /**
     * Same rule for the end point: a changed end_lat or end_lon puts end_geo_status back to 0.
     */
    private static final String CREATE_GEOCODE_END_TRIGGER =
            "CREATE TRIGGER update_end_geocode UPDATE OF " +
                    "end_lat, end_lon ON trips WHEN " +
                    "old.end_lat != new.end_lat OR old.end_lon != new.end_lon " +
                    "BEGIN UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; END;";
    private static final String CREATE_DRIVE_LABELS_DRIVE_ID_INDEX =
            "CREATE INDEX drive_labels_drive_id_idx on drive_labels(drive_id)";
    /**
     * Created lazily by getDb and then reused by all later callers.
     */
    private static SQLiteDatabase sDbInstance;

    /**
     * Synchronized so that two threads calling at once cannot each build a helper; the context is
     * only used on the first call and is ignored afterwards.
     */
    synchronized static SQLiteDatabase getDb(Context context) {
        if (sDbInstance == null) {
            sDbInstance = new TripManagerDb(context).getWritableDatabase();
        }

        return sDbInstance;
    }

    private TripManagerDb(Context context) {
        // A null cursor factory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null/*cursor factory*/, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DRIVE_LABELS_TABLE_QUERY);
        // Created right after drive_labels, because the index refers to that table.
        db.execSQL(CREATE_DRIVE_LABELS_DRIVE_ID_INDEX);
        db.execSQL(CREATE_DRIVES_TABLE_QUERY);
        db.execSQL(CREATE_GEOCODING_START_STATUS_INDEX);
        db.execSQL(CREATE_GEOCODING_END_STATUS_INDEX);
        // The triggers come after the trips table and its geo columns exist, since both refer to
        // them.
        db.execSQL(CREATE_GEOCODE_START_TRIGGER);
        db.execSQL(CREATE_GEOCODE_END_TRIGGER);

        // A new database starts both stored sequence values at 0.
        resetTaskSequences();
    }

    /**
     * The statement alters the trips table, adding passenger_score there.
     */
    private static final String ALTER_TABLE_DRIVE_LABELS_ADD_PASSENGER_SCORE =
            "ALTER TABLE trips ADD COLUMN passenger_score real default 0";

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The constructor always passes DATABASE_VERSION, so this check only trips if the value
        // handed to onUpgrade disagrees with the constant.
        if (newVersion != DATABASE_VERSION) {
            String msg = "someone updated the sqlite db version without updating OpenHelper";
            CLog.w(TAG, msg);
            throw new SQLiteException(msg);
        }

        CLog.i(TAG, "Upgrading database " + oldVersion + "->" + newVersion);
        // Cases deliberately fall through, so an old version runs every later step up to the first
        // break. For example, 3 adds star_rating_roads, the geo columns and triggers, and
        // passenger_score, then runs the label conversion. Version 9 only runs the label conversion.
        switch (oldVersion) {
            case 1:
            case 2:
                // Versions 1 and 2 gain the two business columns and also have their sequence
                // counters zeroed, as a new database would.
                db.execSQL(ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_1);
                db.execSQL(ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_2);
                resetTaskSequences();
                //no break;
            case 3:
            case 4:
                // adds star rating for TW drives
                db.execSQL(ALTER_TABLE_DRIVES_ADD_TW_SCORING);
                //no break;

            case 5:
            case 6:
                // Existing rows take the column defaults, so each starts with a geo status of 0
                // and null place names.
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_country_code TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_country_code TEXT default null");

                // The triggers are created only after the geo status columns are added, since
                // their bodies update those columns.
                db.execSQL(CREATE_GEOCODE_START_TRIGGER);
                db.execSQL(CREATE_GEOCODE_END_TRIGGER);
                // no break;

            case 7:
            case 8:
                db.execSQL(ALTER_TABLE_DRIVE_LABELS_ADD_PASSENGER_SCORE);
                // no break;
            case 9:
                convertDriveLabelsTableModeToNull(db);
                break;
            default:
                // Reached for an old version outside 1 to 9, such as 0. All stored trips and
                // labels are lost, and dropping a table also drops its indexes and triggers, so
                // onCreate can create them again without name clashes.
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS drive_labels");
                db.execSQL("DROP TABLE IF EXISTS trips");
                onCreate(db);
                break;
        }
    }

    // Reads all drive labels, recreates the drive_labels table and writes the labels back
    // with their mode stored as the parsed transportation mode's code.
    private void convertDriveLabelsTableModeToNull(SQLiteDatabase db) {
        CLog.i(TAG, "convertDriveLabelsTableModeToNull");
        // Both maps are keyed by drive_id, so if two rows share a drive_id the later one read
        // overwrites the first and only one label per drive survives.
        Map<String, TripLabel> items = new HashMap<>();
        Map<String, Integer> dirtyFlags = new HashMap<>();
        Cursor cursor = null;
        try {

            // Column positions 0 to 4 follow this array and are used by index below.
            cursor = db.query("drive_labels", new String[]{"drive_id", "mode", "is_dirty", "business_mode", "business_note"},
                    null, null, null, null, null, null);


            while (cursor.moveToNext()) {
                String driveId = null;
                try {
                    driveId = cursor.getString(0);
                    UserTransportationMode userTransportationMode = UserTransportationMode.getUserTransportationMode(cursor.getInt(1));
                    // A null business_mode stays null; 1 becomes true and any other number becomes
                    // false, for example 2 becomes false.
                    Boolean modeBusiness = cursor.isNull(3) ? null : (cursor.getInt(3) == 1);
                    String modeBusinessNote = cursor.isNull(4) ? null : cursor.getString(4);
                    // The mode column is passed both as its raw text and as the mode parsed from
                    // its integer value.
                    TripLabel value = new TripLabel(cursor.getString(1), userTransportationMode, modeBusiness, modeBusinessNote);
                    CLog.i(TAG, "Read " + driveId + "->" + value);
                    items.put(driveId, value);
                    dirtyFlags.put(driveId, cursor.getInt(2));
                } catch (Exception e) {
                    // A row that fails to read is logged and skipped, so it is not written back
                    // once the table is recreated.
                    CLog.e(TAG, "Failed to read driveId=" + driveId, e);
                }
            }
        } finally {
            // The cursor is closed even when reading throws; an exception from the query itself
            // still leaves onUpgrade.
            if (cursor != null)
                cursor.close();
        }

        // The table is rebuilt from the current create statement, so each row gets a new _id.
        // is_dirty is written back as it was read.
        db.execSQL("DROP TABLE IF EXISTS drive_labels");
        db.execSQL(CREATE_DRIVE_LABELS_TABLE_QUERY);
        // Rows are inserted in HashMap order, so the new _id values need not follow the old row
        // order.
        for (Map.Entry<String, TripLabel> entry : items.entrySet()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("drive_id", entry.getKey());
                cv.put("is_dirty", dirtyFlags.get(entry.getKey()));
                cv.put("mode", UserTransportationMode.getUserTransportationModeCode(entry.getValue().userTransportationMode));
                // business_mode and business_note are only set when present; otherwise the column
                // defaults leave them null. true is stored as 1 and false as 0.
                if (entry.getValue().business != null)
                    cv.put("business_mode", entry.getValue().business ? 1 : 0);
                if (entry.getValue().businessNote != null)
                    cv.put("business_note", entry.getValue().businessNote);
                // SQLiteDatabase.insert reports a failed insert by returning -1 rather than
                // throwing, so the catch below only sees errors raised while building the values.
                db.insert("drive_labels", null, cv);
            } catch (Exception e) {
                CLog.e(TAG, "Failed to read insert=" + entry.getKey(), e);
            }
        }
    }

    /**
     * Called from onCreate and from the version 1 and 2 upgrade step.
     */
    private void resetTaskSequences() {
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0);
        editor.putInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 0);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
