/*
 * Stores the user's vehicles in a single-table SQLite database, reached through one shared
 * SQLiteOpenHelper instance. setVehicles reconciles the table with a server-provided list: it
 * inserts new vehicles, rewrites rows whose contents differ and deletes rows whose
 * short_vehicle_id is missing from the list. The read methods turn rows back into Vehicle objects
 * through one cursor mapper that relies on fixed column positions. The methods that read or write
 * rows lock on the instance, so a reconcile and a read never interleave. Dates are stored as epoch
 * milliseconds, with 0 meaning no date.
 */
package com.talvario.drivewell.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.datamodel.types.VehicleType;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Simple database for vehicles.
 */
public class VehicleDb extends SQLiteOpenHelper {
    private static final String TAG = "VehicleDb";
    private static final String DATABASE_NAME = "vehicles.talvario.db";
    /**
     * Raising this version makes onUpgrade drop and recreate the table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "vehicles";
    /**
     * Booleans are stored as 0 or 1 and dates as epoch milliseconds. short_vehicle_id is the
     * primary key, so setVehicles updates existing rows rather than inserting duplicates.
     */
    private static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    "short_vehicle_id INTEGER not null primary key," +
                    "vehicle_id TEXT," +
                    "registration TEXT," +
                    "vin TEXT," +
                    "make TEXT," +
                    "model TEXT," +
                    "nickname TEXT," +
                    "power_ratio REAL," +
                    "vehicle_type INTEGER," +
                    "allow_all_drivers INTEGER," +
                    "primary_driver_short_user_id INTEGER," +
                    "icon_id INTEGER," +
                    "policy_number TEXT," +
                    "group_id TEXT," +
                    "tag_mac_address TEXT," +
                    "tag_link_date INTEGER," + // unix time in ms
                    "tag_is_active INTEGER," +
                    "effective_date INTEGER," +
                    "expiration_date INTEGER," +
                    "start_recording_date INTEGER)" // unix time in ms
            ;
    // maintain a list of columns: this needs to be updated after the CREATE_TABLE_QUERY
    private static final String[] VEHICLE_PROJECTION = {
            "short_vehicle_id," +
                    "vehicle_id," +
                    "registration," +
                    "vin," +
                    "make," +
                    "model," +
                    "nickname," +
                    "power_ratio," +
                    "vehicle_type," +
                    "allow_all_drivers," +
                    "primary_driver_short_user_id," +
                    "icon_id," +
                    "policy_number," +
                    "group_id," +
                    "tag_mac_address," +
                    "tag_link_date," +
                    "tag_is_active," +
                    "effective_date," +
                    "expiration_date," +
                    "start_recording_date" // unix time in ms
    };

    /**
     * One shared helper, so every caller uses the same connection and the same instance lock.
     */
    private static VehicleDb sVehicleDb = null;

    private VehicleDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized VehicleDb get(Context context) {
        if (sVehicleDb == null) {
            sVehicleDb = new VehicleDb(context);
        }
        return sVehicleDb;
    }

    public synchronized List<Vehicle> getVehicles() {
        List<Vehicle> vehicles = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads the whole table in whatever order SQLite returns; an empty table gives an
            // empty list, never null.
            cursor = getDb().query(TABLE_NAME, VEHICLE_PROJECTION, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Vehicle vehicle = getVehicle(cursor);
                vehicles.add(vehicle);
            }
            return vehicles;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final String[] SHORT_VEHICLE_ID_PROJECTION = {"short_vehicle_id"};

    public synchronized List<Long> getShortVehicleIds() {
        Cursor cursor = null;
        try {
            cursor = getDb().query(TABLE_NAME, SHORT_VEHICLE_ID_PROJECTION, null, null, null, null, null);
            List<Long> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                // The projection holds a single column, so index 0 is short_vehicle_id.
                list.add(Long.valueOf(cursor.getLong(0)));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized Vehicle getVehicle(long shortVehicleId) {
        Cursor cursor = null;
        try {
            cursor = getDb().
                    query(TABLE_NAME, VEHICLE_PROJECTION, "short_vehicle_id=?",
                            new String[]{"" + shortVehicleId }, null, null, null, "1");
            if (cursor.getCount() > 0) {
                // moveToNext moves the cursor from before the first row onto the first row.
                cursor.moveToNext();
                return getVehicle(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized Vehicle getVehicle(String tagMacAddress) {
        if (tagMacAddress == null) {
            return null; // cannot find it with null BT MAC address
        }
        Cursor cursor = null;
        try {
            // tag_mac_address has no unique constraint, so if it is duplicated, whichever matching
            // row SQLite returns first is used.
            cursor = getDb().
                    query(TABLE_NAME, VEHICLE_PROJECTION, "tag_mac_address=?",
                            new String[]{ tagMacAddress }, null, null, null, "1");
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                return getVehicle(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // transforms a single row of vehicle data from the database to a Vehicle object
    private Vehicle getVehicle(Cursor cursor) {
        // The indices follow the column order of VEHICLE_PROJECTION, so adding or reordering
        // columns means changing these positions as well. Only a stored 1 reads back as true.
        return new Vehicle(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getFloat(7),
                VehicleType.getVehicleType(cursor.getInt(8)),
                cursor.getInt(9) == 1 ? true : false,
                cursor.getLong(10),
                cursor.getInt(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                toDate(cursor.getLong(15)),
                cursor.getInt(16) == 1 ? true : false,
                toDate(cursor.getLong(17)),
                toDate(cursor.getLong(18)),
                toDate(cursor.getLong(19)));
    }

    private Date toDate(long time) {
        // 0 is read as no date, so a timestamp of exactly the epoch comes back as null.
        return (time == 0L) ? null : new Date(time);
    }

    private long fromDate(Date date) {
        // A null date is stored as 0, which toDate maps back to null.
        return (date == null) ? 0L : date.getTime();
    }

    // synchronizes the Server list with the list of vehicles on the phone: if a vehicle
    // no longer exists, remove it. If the list is null or empty, remove all vehicles.
    public void setVehicles(List<Vehicle> vehicles) {
        synchronized (this) {
            // An empty or null server list deletes every stored vehicle.
            if ((vehicles == null) || (vehicles.size() == 0)) {
                clear();
            } else {
                // Starts from every stored ID. Each incoming vehicle removes its own ID, so only
                // stale IDs remain. Example: stored {1,2,3}, incoming {2,4}: 2 is rewritten if it
                // differs, 4 is inserted, and 1 and 3 are deleted.
                List<Long> shortVehicleIds = getShortVehicleIds();
                for (Vehicle vehicle : vehicles) {
                    // remove from DB list so it won't be deleted
                    shortVehicleIds.remove(Long.valueOf(vehicle.shortVehicleId));
                    // check if have and if changed
                    Vehicle phoneVehicle = getVehicle(vehicle.shortVehicleId);
                    // A missing row gives a null phoneVehicle, which equals treats as different.
                    // Identical vehicles are skipped, so unchanged rows are never rewritten.
                    if (!vehicle.equals(phoneVehicle)) {
                        ContentValues v = new ContentValues();
                        v.put("vehicle_id", vehicle.vehicleId);
                        v.put("registration", vehicle.registration);
                        v.put("vin", vehicle.vin);
                        v.put("make", vehicle.make);
                        v.put("model", vehicle.model);
                        v.put("nickname", vehicle.nickname);
                        v.put("power_ratio", vehicle.powerRatio);
                        v.put("vehicle_type", VehicleType.getVehicleTypeCode(vehicle.vehicleType));
                        v.put("allow_all_drivers", vehicle.allowAllDrivers ? 1 : 0);
                        v.put("primary_driver_short_user_id", vehicle.primaryDriverShortUserId);
                        v.put("icon_id", vehicle.iconId);
                        v.put("policy_number", vehicle.policyNumber);
                        v.put("group_id", vehicle.groupId);
                        v.put("tag_mac_address", vehicle.tagMacAddress);
                        v.put("tag_link_date", fromDate(vehicle.tagLinkDate));
                        v.put("tag_is_active", vehicle.tagIsActive ? 1 : 0);
                        v.put("effective_date", fromDate(vehicle.effectiveDate));
                        v.put("expiration_date", fromDate(vehicle.expirationDate));
                        v.put("start_recording_date", fromDate(vehicle.startRecordingDate));
                        // The key is written only for a new row; an update is matched on it and
                        // leaves it unchanged.
                        if (phoneVehicle == null) {
                            v.put("short_vehicle_id", vehicle.shortVehicleId);
                            getDb().insert(TABLE_NAME, null, v);
                        } else {
                            getDb().update(TABLE_NAME, v, "short_vehicle_id = ?",
                                    new String[]{"" + vehicle.shortVehicleId});
                        }
                    }
                }

                // remove any vehicle in the DB not in the list
                for (Long shortVehicleId : shortVehicleIds) {
                    // Removes vehicles the server list no longer contains.
                    getDb().delete(TABLE_NAME, "short_vehicle_id = ?", new String[]{shortVehicleId + ""});
                }
            }
        }
    }

    private static final String[] TAG_MAC_ADDRESS_PROJECTION = {"tag_mac_address"};
    /**
     * Returns a list of MAC addresses for all tagged vehicles in the database.
     */
    public synchronized List<String> getTagMacAddresses() {
        Cursor cursor = null;
        try {
            // Rows with no tag MAC address are excluded, so the list holds only tagged vehicles.
            cursor = getDb().query(TABLE_NAME, TAG_MAC_ADDRESS_PROJECTION, "tag_mac_address is not null", null, null, null, null);
            List<String> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void clear() {
        // A null where clause deletes every row, and the return value is the number of rows
        // removed.
        int rowsDeleted = getDb().delete(TABLE_NAME, null, null);
        CLog.i(TAG, "Cleared " + rowsDeleted + " from vehicle database");
    }

    /**
     * Not synchronized itself, but it reads through the synchronized getVehicles, which returns a
     * separate list.
     */
    public void dump() {
        List<Vehicle> allVehicles = getVehicles();
        int i = 0;
        for (Vehicle vehicle : allVehicles) {
            CLog.i(TAG, i + " " + vehicle);
            i++;
        }
        if (allVehicles.size() == 0) {
            CLog.i(TAG, "Database is empty");
        }


    }


    // This is a thread safe access to db
    public SQLiteDatabase getDb() {
        // SQLiteOpenHelper opens the database on the first call and returns the same open database
        // afterwards.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The helper is always built with DATABASE_VERSION, so any other target version fails
        // loudly here instead of silently dropping data.
        if (newVersion != DATABASE_VERSION) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }
        CLog.i(TAG, "Upgrading database");
        CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
        // Drops and recreates the table, which loses every stored vehicle until setVehicles is
        // called again.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
