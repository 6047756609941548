/*
 * Keeps a local SQLite record of tags seen by the phone in two tables. The first has one row per
 * tag MAC holding versions, counters, battery, a connected flag, session keys and a cached server
 * registration; the second caches each tag's company id with an update time. A process-wide
 * singleton from get() opens the database, resets every connected flag and prunes stale rows once,
 * and most reads and writes run synchronized on that instance. A connection is recorded first,
 * which creates or resets the row; saveServerRequest then marks it pending, and registerTags later
 * sends each pending request, storing the response or clearing the state on a client error. On
 * Android 6.0 and later, session keys are encrypted through KeystoreHelper, with plain text kept
 * as the fallback.
 */
package com.talvario.drivewell.service.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.KeystoreHelper;
import com.talvario.drivewell.service.appserver.TagStatusTask;
import com.talvario.drivewell.service.types.TagConnectionRequest;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.talvario.drivewell.service.types.TagSessionKey;
import com.talvario.drivewell.service.types.TagStatus;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagDb extends SQLiteOpenHelper {

    private static final String TAG = "TagDb";

    private static final String DATABASE_NAME = "tags.talvario.db";
    /**
     * Bumping this triggers onUpgrade on existing installs, whose switch must then gain a case
     * that brings version-6 databases to the new schema; otherwise they fall into the
     * drop-and-recreate default.
     */
    private static final int DATABASE_VERSION = 6;

    private static final String TAG_TABLE_NAME = "tags";

    // caches tag mac -> companyId
    private static final String TAG_COMPANIES_TABLE_NAME = "tag_companies";

    /**
     * The order here is the index order that getTagSummary(Cursor) reads, so adding or reordering
     * names shifts every index used there; for example, firmware beta is index 10 and the app id
     * is 11.
     */
    private static final String TAGS_PROJECTION[] = {
            "mac",
            "is_connected",
            "hardware_version_major",
            "hardware_version_minor",
            "firmware_version_major",
            "firmware_version_minor",
            "battery",
            "last_connection_ts",
            "trip_count",
            "phone_connection_count",
            "firmware_version_beta",
            "firmware_version_app_id",
            "lat",
            "lon",
            "epoch",
            "tag_connection_count",
            "connect_blacklist_time",
    };
    /**
     * Indexes matter: getTagSessionKey reads plain keys at 1 and 2 and encrypted ones at 5 and 6,
     * and getTagSessionKeys reads the hashes at 3 and 4.
     */
    private static final String SESSION_KEY_PROJECTION[] = {
            "mac",
            "primary_session_key",
            "secondary_session_key",
            "primary_session_key_hash",
            "secondary_session_key_hash",
            "primary_session_key_encrypted",
            "secondary_session_key_encrypted",
    };
    /**
     * getTagConnectionBlacklistTime reads the time at index 1.
     */
    private static final String BLACKLIST_TIME_PROJECTION[] = {
            "mac",
            "connect_blacklist_time",
    };

    private static final String PHONE_CONNECT_COUNT_PROJECTION[] = {
            "phone_connection_count"
    };
    private final String[] MAC_PROJECTION = new String[]{
            "mac"
    };
    private final String[] TAG_COMPANY_ID_PROJECTION = new String[]{
            "company_id"
    };

    /**
     * Every column appears here, so a fresh install needs no ALTERs, but any column added later
     * must also be added in onUpgrade for existing databases. Because last_connection_ts is not
     * null, each insert in this class supplies it, using 0 for rows created only to hold keys or a
     * blacklist time.
     */
    private static final String CREATE_TAG_TABLE_QUERY = "CREATE TABLE " + TAG_TABLE_NAME +
            "(" +
            "mac TEXT not null primary key, " +
            "is_connected INTEGER default 0, " +
            "hardware_version_major INTEGER default 0, " +
            "hardware_version_minor INTEGER default 0, " +
            "firmware_version_major INTEGER default 0, " +
            "firmware_version_minor INTEGER default 0, " +
            "battery INTEGER default -1, " +
            "last_connection_ts INTEGER not null, " +
            "trip_count INTEGER default 0, " +
            "phone_connection_count INTEGER default 0, " +
            "firmware_version_beta INTEGER default 0, " +
            "firmware_version_app_id INTEGER default 15677," +
            "lat REAL default 0," +
            "lon REAL default 0," +
            "epoch INTEGER default 0," +
            "tag_connection_count INTEGER default 0," +
            "is_pending_register INTEGER default 0," +
            "register_request TEXT," +
            "register_response TEXT, " +
            "primary_session_key TEXT default null, " +
            "secondary_session_key TEXT default null, " +
            "primary_session_key_encrypted TEXT default null, " +
            "secondary_session_key_encrypted TEXT default null, " +
            "primary_session_key_hash TEXT default null, " +
            "secondary_session_key_hash TEXT default null, " +
            "connect_blacklist_time INTEGER default null " +
            ")";

    /**
     * One row per MAC. clean() compares update_ts against the cache duration, so entries expire,
     * and only setCompanyId refreshes the time.
     */
    private static final String CREATE_TAG_COMPANIES_TABLE_QUERY = "CREATE TABLE " + TAG_COMPANIES_TABLE_NAME +
            "(" +
            "mac TEXT not null primary key, " +
            "company_id INTEGER not null default 0, " +
            "update_ts INTEGER not null" + // milliseconds since 1970
            ")";

    /**
     * Created lazily by get() and then shared for the life of the process, so the constructor's
     * cleanup runs once per process.
     */
    private static TagDb sTagDb = null;
    /**
     * The application context, so the singleton does not keep a reference to whatever context was
     * passed to get().
     */
    private final Context mContext;
    /**
     * Null below Android 6.0; saveTagSessionKey and getTagSessionKey only touch it behind the same
     * SDK check.
     */
    private final KeystoreHelper mKeystore;

    /**
     * Synchronized on the class so two threads cannot both see null and build two helpers over the
     * same file.
     */
    public static synchronized TagDb get(Context context) {
        if (sTagDb == null)
            sTagDb = new TagDb(context);
        return sTagDb;
    }

    private TagDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context.getApplicationContext();
        // Runs before any read, so no row stays marked connected from an earlier process. This
        // first getDb() call also opens the file and runs onCreate or onUpgrade.
        clearConnectedTags();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mKeystore = KeystoreHelper.get(context);
        } else {
            mKeystore = null;
        }
        // Pruning happens only here, so stale rows remain until the next process creates the
        // singleton.
        clean();
    }

    private void clean() {
        long now = Clock.now();
        // 1209600000 ms is 14 × 24 × 3600 × 1000. Rows whose last connection is older are deleted,
        // including rows inserted with last_connection_ts 0 by the key and blacklist setters.
        long tooOld = now - 1209600000L; // 14 days

        int nrows = getDb().delete(TAG_TABLE_NAME, "last_connection_ts < ?", new String[]{"" + tooOld});
        if (nrows > 0)
            CLog.i(TAG, "cleaning " + nrows + " tags from db");

        // The company cache has its own lifetime, read under tag_company_id_cache_duration with a
        // default of 14400000 ms, which is 4 hours. With that default, an entry updated at 09:00
        // is deleted by any construction after 13:00.
        tooOld = now - AppConfiguration.getPreferenceAsLong(
                Sp.get(),
                14400000L, "tag_company_id_cache_duration", "14400000");

        nrows = getDb().delete(TAG_COMPANIES_TABLE_NAME, "update_ts < ?", new String[]{"" + tooOld});
        if (nrows > 0)
            CLog.i(TAG, "cleaning " + nrows + " " + TAG_COMPANIES_TABLE_NAME + " from db");
    }

    // writes into the db, called when a tag is connected, keeps statistics
    synchronized void recordTagConnection(TagStatus status, long now) {
        // Clearing every flag first leaves at most one row marked connected, the one written
        // below, which getConnectedTagSummary relies on.
        clearConnectedTags();
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            values.put("last_connection_ts", now);
            values.put("is_connected", 1);
            values.put("hardware_version_major", status.getHardwareVersion().major);
            values.put("hardware_version_minor", status.getHardwareVersion().minor);
            values.put("firmware_version_major", status.getCurrentFirmwareVersion().major);
            values.put("firmware_version_minor", status.getCurrentFirmwareVersion().minor);
            values.put("firmware_version_beta", status.getCurrentFirmwareVersion().beta);
            values.put("tag_connection_count", status.getCountConnections());
            values.put("trip_count", status.getTripCount());
            // A new connection discards any earlier pending registration and cached response, so
            // saveServerRequest must come after this call for the same connection.
            values.put("is_pending_register", 0);
            values.putNull("register_request");
            values.putNull("register_response");

            // Only the previous phone connection count is read, both to choose between update and
            // insert and to carry the counter forward.
            cursor = getDb().query(TAG_TABLE_NAME, PHONE_CONNECT_COUNT_PROJECTION, "mac=?", new String[]{""
                            + status.tagMacAddress}, null,
                    null, null, "1");

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                int count = cursor.getInt(0);
                // A negative stored count restarts at 1; otherwise it grows by one, so 3 becomes
                // 4. A new row starts at 1.
                if (count < 0) count = 1;
                else count++;

                values.put("phone_connection_count", count);
                // Battery and location are not in values, so an update keeps their stored values,
                // while an insert takes the schema defaults, such as -1 for battery.
                getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{status.tagMacAddress});
            } else {
                values.put("mac", status.tagMacAddress);
                values.put("phone_connection_count", 1);
                getDb().insert(TAG_TABLE_NAME, null, values);
            }

        } catch (Exception e) {
            // Failures are logged and swallowed, and the caller gets no signal that the row was
            // not written.
            CLog.e(TAG, "recordTagConnection", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Logs each row with its position, newest first, or a single line when the table has no rows.
     */
    public void dump() {
        int i = 0;

        List<TagSummary> list = getTagStatusList();
        for (TagSummary status : list) {
            CLog.i(TAG, "" + i + " " + status);
            ++i;
        }
        if (list.size() == 0) {
            CLog.i(TAG, "Database is empty");
        }
    }

    /**
     * Returns every row ordered by last_connection_ts descending, an empty list for an empty
     * table, and null if the query throws.
     */
    List<TagSummary> getTagStatusList() {
        synchronized (this) {

            Cursor cursor = null;
            try {
                long currentStamp = Clock.now();
                cursor = this.getDb().query(TAG_TABLE_NAME,
                        TAGS_PROJECTION,
                        null,
                        null,
                        null,
                        null,
                        "last_connection_ts desc",
                        null);

                List<TagSummary> result = new ArrayList<TagSummary>();
                while (cursor.moveToNext()) {
                    result.add(getTagSummary(cursor, currentStamp));
                }
                return result;
            } catch (Exception e) {
                CLog.e(TAG, "getTagStatusList ", e);
            } finally {
                // make sure we close the cursor
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }
    }

    /**
     * Looks only at the newest row. recordTagConnection gives the connected tag both the flag and
     * the latest timestamp, so if the newest row is not flagged, no tag is reported as connected.
     */
    TagSummary getConnectedTagSummary() {
        List<TagSummary> list = getTagStatusList();
        if (list == null || list.size() == 0)
            return null;
        TagSummary status = list.get(0);
        if (!status.isConnected)
            return null;
        return status;
    }

    /**
     * Reads by position in TAGS_PROJECTION. Hardware Version takes major and minor with two zero
     * fields, while firmware takes major, minor, beta and app id. The blacklisted flag comes from
     * TagBlacklistManager, not from the stored connect_blacklist_time.
     */
    private TagSummary getTagSummary(Cursor cursor, long currentStamp) {

        String macAddress = cursor.getString(0);
        TagSummary status = new TagSummary(macAddress,
                // is_connected
                (cursor.getInt(1) == 1),
                // hardware_version
                new Version((short) cursor.getInt(2), (short) cursor.getInt(3), (short) 0, (short) 0),
                // firmware_version
                new Version((short) cursor.getInt(4), (short) cursor.getInt(5), (short) cursor.getInt(10), (short) cursor.getInt(11)),
                cursor.getInt(6),    // battery
                cursor.getLong(7),    // last_connection_ts
                cursor.getInt(8),    // trip_count
                cursor.getInt(15),    // tag_connection_count
                cursor.getInt(9),   // phone_connection_count
                TagBlacklistManager.getInstance(mContext).isBlacklisted(macAddress));

        return status;
    }

    /**
     * Returns the row for one MAC, or null when it is absent or the query fails.
     */
    synchronized TagSummary getTagSummary(String macAddress) {
        Cursor cursor = null;
        try {
            long currentStamp = Clock.now();
            cursor = this.getDb().query(TAG_TABLE_NAME,
                    TAGS_PROJECTION,
                    "mac=?",
                    // Addresses are stored lowercased, as the tag controller reads them; a
                    // vehicle's address from the server may be in capitals.
                    new String[]{macAddress.toLowerCase(Locale.US)},
                    null,
                    null,
                    null,
                    "1");

            if (cursor.getCount() <= 0)
                return null;

            cursor.moveToNext();
            return getTagSummary(cursor, currentStamp);

        } catch (Exception e) {
            CLog.e(TAG, "getTagSummary ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the MACs flagged by saveServerRequest, newest first. It returns null, not an empty
     * list, when none are pending or the query fails.
     */
    List<String> getPendingRegisterTagConnections() {
        synchronized (this) {
            List<String> ret = null;
            Cursor cursor = null;
            try {
                cursor = getDb().query(
                        TAG_TABLE_NAME,
                        MAC_PROJECTION,
                        "is_pending_register=1",
                        null,
                        null,
                        null,
                        "last_connection_ts desc",
                        null);

                while (cursor.moveToNext()) {
                    String mac = cursor.getString(0);
                    if (ret == null)
                        ret = new ArrayList<String>();
                    ret.add(mac);
                }
            } catch (Exception e) {
                CLog.e(TAG, "getPendingRegisterTagConnections ", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return ret;
        }
    }

    /**
     * Returns 0 when no row exists for the MAC or on error. The MAC is matched as given, without
     * lowercasing.
     */
    synchronized long getTagConnectionBlacklistTime(@NonNull String tagMac) {
        long ret = 0;
        Cursor cursor = null;
        try {
            cursor = getDb().query(
                    TAG_TABLE_NAME,
                    BLACKLIST_TIME_PROJECTION,
                    "mac = ?",
                    new String[]{tagMac},
                    null,
                    null,
                    null);
            if (cursor.moveToNext()) ret = cursor.getLong(1);
        } catch (Exception e) {
            CLog.e(TAG, "getTagConnectionBlacklistTime ", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    /**
     * Upserts only the blacklist time: an existing row keeps its other columns, while a missing
     * one is created with last_connection_ts 0 and schema defaults for the rest.
     */
    synchronized void setTagConnectionBlacklistTime(@NonNull String tagMac, long time) {
        ContentValues values = null;
        Cursor cursor = null;
        try {
            CLog.i(TAG, "setTagConnectionBlacklistTime " + tagMac + " time " + String.valueOf(time));
            values = new ContentValues();
            values.put("connect_blacklist_time", time);

            cursor = getDb().query(TAG_TABLE_NAME, BLACKLIST_TIME_PROJECTION, "mac = ?", new String[]{
                    tagMac}, null, null, null);
            // The query only tests whether a row exists before choosing update or insert.
            if (cursor.getCount() > 0) getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMac});
            else {
                values.put("mac", tagMac);
                values.put("last_connection_ts", 0);
                getDb().insert(TAG_TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "setTagConnectionBlacklistTime ", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * For a known MAC, returns two entries, primary first and then secondary, either of which may
     * hold a null key or hash. For an unknown MAC it returns an empty list, and for a null MAC it
     * returns null.
     */
    public synchronized List<TagSessionKey> getTagSessionKeys(String macAddress) {
        List<TagSessionKey> tagSessionKeys = new ArrayList<>();
        if (macAddress == null)
            return null;
        Cursor cursor = null;
        try {
            cursor = getDb().query(TAG_TABLE_NAME, SESSION_KEY_PROJECTION, "mac = ?", new String[]{macAddress}, null, null, null);
            // mac is the primary key, so this loop runs at most once.
            while (cursor.moveToNext()) {
                String key0 = getTagSessionKey(cursor, true);
                String key1 = getTagSessionKey(cursor, false);
                String hash0 = cursor.getString(3);
                String hash1 = cursor.getString(4);
                tagSessionKeys.add(new TagSessionKey(key0, hash0));
                tagSessionKeys.add(new TagSessionKey(key1, hash1));
            }
        } catch (Exception e) {
            CLog.e(TAG, "getTagSessionKeys ", e);
        } finally {
            // make sure we close the cursor
            if (cursor != null)
                cursor.close();
        }
        return tagSessionKeys;
    }

    /**
     * Writes only complete keys. A null or partial key leaves that slot's stored columns
     * untouched, and if neither key is complete, nothing is written and no row is created.
     */
    public synchronized void saveTagSessionKeys(String macAddress, TagSessionKey key0, TagSessionKey key1) {
        Cursor cursor = null;
        try {
            if (macAddress == null) {
                CLog.w(TAG, "No mac address, skipping");
                return;
            }
            CLog.i(TAG, "saveTagSessionKeys " + macAddress + " key0 " + (key0 != null) + " key1 " + (key1 != null));
            ContentValues values = new ContentValues();
            saveTagSessionKey("primary", values, key0);
            saveTagSessionKey("secondary", values, key1);
            if (values.size() == 0)
                return;
            cursor = getDb().query(TAG_TABLE_NAME, SESSION_KEY_PROJECTION, "mac = ?", new String[]{macAddress}, null, null, null);
            if (cursor.getCount() > 0) {
                getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{macAddress});
            } else {
                values.put("mac", macAddress);
                // A row created just to hold keys gets last_connection_ts 0 to satisfy the
                // not-null constraint.
                values.put("last_connection_ts", 0);
                getDb().insert(TAG_TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "saveTagSessionKeys ", e);
        } finally {
            // make sure we close the cursor
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * base is primary or secondary and selects the column group; for example, primary writes
     * primary_session_key_encrypted, primary_session_key and primary_session_key_hash.
     */
    private void saveTagSessionKey(String base, ContentValues values, TagSessionKey key) {
        if (key == null || key.key_b64 == null || key.hash_b64 == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // encrypt with Keystore in 6.0+
                values.put(base + "_session_key_encrypted", mKeystore.encrypt(key.key_b64));
                // Nulling the plain column matters, because getTagSessionKey prefers a non-null
                // plain key and decrypts only when it is null.
                values.putNull(base + "_session_key");
            } catch (Exception e1) {
                CLog.w(TAG, "saveTagSessionKey " + e1.getMessage());
                // keep plain text key in 6.0+ if exception occurs
                values.put(base + "_session_key", key.key_b64);
            }
        } else {
            // keep plain text key for pre-6.0
            values.put(base + "_session_key", key.key_b64);
        }
        // The hash is stored unencrypted in every branch.
        values.put(base + "_session_key_hash", key.hash_b64);
    }

    // in sdk 6.0+, an encrypted key is stored in the encrypted_ column; try decryption
    // for backwards compatibility, also check un-encrypted column just in case encryption/decryption fails
    private String getTagSessionKey(@NonNull Cursor cursor, boolean isUser) {
        // The plain key is at index 1 (primary) or 2 (secondary) of SESSION_KEY_PROJECTION.
        String key = cursor.getString(1 + (isUser ? 0 : 1));

        // The encrypted key is at index 5 (primary) or 6 (secondary).
        String encrKey = cursor.getString(1 + (isUser ? 4 : 5));
        // Decryption is tried only when there is no plain key, so below 6.0 a slot holding only an
        // encrypted key yields null.
        if (key == null && encrKey != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                key = mKeystore.decrypt(encrKey);
            } catch (Exception e1) {
                CLog.e(TAG, "getTagSessionKey", e1);
                // A failed decrypt returns null rather than the ciphertext.
                key = null;
            }
        }
        return key;
    }

    /**
     * Updates an existing row only; if recordTagConnection has not created the row for this MAC,
     * nothing matches and the request is not cached.
     */
    synchronized void saveServerRequest(TagConnectionRequest tagConnectionRequest) {
        // cache request until it is registered
        try {
            ContentValues values = new ContentValues();
            values.put("is_pending_register", 1);
            String req = CmtService.getGson().toJson(tagConnectionRequest, new TypeToken<TagConnectionRequest>() {
            }.getType());
            values.put("register_request", req);
            getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagConnectionRequest.tagMacAddress});
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerRequest", e);
        }
    }

    // get cached TagConnectionRequest
    TagConnectionRequest loadServerRequest(String tagMacAddress) {
        TagConnectionRequest req = null;

        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(
                        TAG_TABLE_NAME,
                        new String[]{"register_request"},
                        "mac=?",
                        new String[]{tagMacAddress},
                        null,
                        null,
                        null,
                        "1");

                if (cursor.getCount() <= 0)
                    return null;

                cursor.moveToNext();
                String json = cursor.getString(0);
                if (json == null)
                    return null;

                req = CmtService.getGson().fromJson(json, new TypeToken<TagConnectionRequest>() {
                }.getType());
            } catch (Exception e) {
                CLog.e(TAG, "loadServerRequest ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return req;
        }
    }

    /**
     * Clearing the pending flag takes the MAC out of getPendingRegisterTagConnections, so
     * registerTags does not resend it.
     */
    synchronized void saveServerResponse(String tagMacAddress,
                                         TagConnectionResponse tagConnectionResponse) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_pending_register", 0);
            String json = CmtService.getGson().toJson(tagConnectionResponse, new TypeToken<TagConnectionResponse>() {
            }.getType());
            values.put("register_response", json);
            getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerResponse", e);
        }
    }

    /**
     * Same as loadServerRequest but for the register_response column, with the same null cases.
     */
    TagConnectionResponse loadServerResponse(String tagMacAddress) {
        TagConnectionResponse resp = null;
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = getDb().query(
                        TAG_TABLE_NAME,
                        new String[]{"register_response"},
                        "mac=?",
                        new String[]{tagMacAddress},
                        null,
                        null,
                        null,
                        "1");

                if (cursor.getCount() <= 0)
                    return null;

                cursor.moveToNext();
                String json = cursor.getString(0);
                if (json == null)
                    return null;

                resp = CmtService.getGson().fromJson(json, new TypeToken<TagConnectionResponse>() {
                }.getType());
            } catch (Exception e) {
                CLog.e(TAG, "loadServerResponse ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return resp;
        }
    }

    /**
     * Used when the server rejects a request, so the request is dropped instead of retried.
     */
    synchronized void clearServerState(String tagMacAddress) {
        ContentValues values = new ContentValues();
        values.put("is_pending_register", 0);
        values.putNull("register_request");
        values.putNull("register_response");

        getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
    }

    /**
     * Updates every row, since there is no where clause.
     */
    synchronized void clearConnectedTags() {
        ContentValues values = new ContentValues();
        values.put("is_connected", 0);

        getDb().update(TAG_TABLE_NAME, values, null, null);
    }

    /**
     * Changes an existing row only; a MAC with no row is not added.
     */
    public void setTagBatteryLevel(String tagMacAddress, int batteryPercent) {
        ContentValues values = new ContentValues();
        values.put("battery", batteryPercent);

        getDb().update(TAG_TABLE_NAME, values, "mac = ?", new String[]{tagMacAddress});
    }

    // sends cached registration requests; returns true if some are still pending
    public boolean registerTags() {
        // The monitor is held across every network request, so other synchronized methods on this
        // instance wait until all requests finish. The nested synchronized calls below re-enter
        // the same monitor.
        synchronized (this) {
            List<String> tagsToRegister = getPendingRegisterTagConnections();
            if (tagsToRegister != null) {
                int numTagsToRegister = tagsToRegister.size();
                int nfailures = 0;
                int nResponses = 0;
                for (String tagMac : tagsToRegister) {
                    TagConnectionRequest req = loadServerRequest(tagMac);
                    TagStatusTask task = new TagStatusTask(mContext, req);
                    NetworkResultStatus status = task.makeRequest();
                    if (status == NetworkResultStatus.SUCCESS) {
                        TagConnectionResponse resp = (TagConnectionResponse) task.getResponse();
                        saveServerResponse(tagMac, resp);
                        nResponses++;
                        continue;
                    }

                    // A 4xx code drops the cached request; any other failure leaves it pending for
                    // a later call.
                    if (task.getCode() >= 400 && task.getCode() < 500) {
                        CLog.w(TAG, "registerTags: server rejected request " + tagMac);
                        clearServerState(tagMac);
                        nfailures++;
                    }
                }
                if (numTagsToRegister > 0) {
                    CLog.i(TAG, "registerTags " + nResponses + "/" + nfailures + "/" + numTagsToRegister + " " + 0);
                }
                // Example: with 3 pending, 1 success, 1 rejected with 404 and 1 failed with 503, 1
                // + 1 < 3, so the result is true and the 503 one is retried later.
                return (nResponses + nfailures < tagsToRegister.size());
            }
        }
        // Reached only when nothing was pending or the pending query failed.
        return false;
    }

    /**
     * Negative ids are refused, so a stored id is never negative and getCompanyId's -1
     * unambiguously means no entry.
     */
    synchronized void setCompanyId(String tagMacAddress, short companyId) {
        if (companyId < 0) {
            CLog.e(TAG, "setCompanyId: tagMacAddress=" + tagMacAddress + " companyId=" + companyId);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("company_id", companyId);
        values.put("update_ts", Clock.now());

        // Updates first and inserts only when no row matched. Each write refreshes update_ts,
        // restarting the cache lifetime that clean() checks.
        int nUpdated = getDb().update(TAG_COMPANIES_TABLE_NAME, values, "mac = ?", new String[]{
                tagMacAddress});

        if (nUpdated == 0) {
            values.put("mac", tagMacAddress);
            getDb().insert(TAG_COMPANIES_TABLE_NAME, null, values);
        }
    }

    /**
     * Returns -1 when the MAC has no cached id, including one pruned by clean(), or on error.
     */
    synchronized short getCompanyId(String tagMacAddress) {
        short companyId = -1;
        Cursor cursor = null;
        try {
            cursor = getDb().query(TAG_COMPANIES_TABLE_NAME,
                    TAG_COMPANY_ID_PROJECTION,
                    "mac=?",
                    new String[]{tagMacAddress},
                    null,
                    null,
                    null,
                    "1");

            if (cursor.getCount() <= 0) {
                return -1;
            }

            cursor.moveToNext();
            companyId = cursor.getShort(0);
            return companyId;
        } catch (Exception e) {
            CLog.e(TAG, "getCompanyId ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }

    /**
     * Empties both tables but keeps their schema.
     */
    synchronized void clear() {
        try {
            int deletedRows = getDb().delete(TAG_TABLE_NAME, null, null);
            CLog.i(TAG, "Cleared " + deletedRows + " from tag database");

            deletedRows = getDb().delete(TAG_COMPANIES_TABLE_NAME, null, null);
            CLog.i(TAG, "Cleared " + deletedRows + " from tag companies database");
        } catch (Exception e) {
            CLog.e(TAG, "Clear tag database", e);
        }
    }

    /**
     * SQLiteOpenHelper opens the file on the first call, running onCreate or onUpgrade, and
     * returns its cached database on later calls.
     */
    public SQLiteDatabase getDb() {
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds both tables directly at the current schema.
        db.execSQL(CREATE_TAG_TABLE_QUERY);
        db.execSQL(CREATE_TAG_COMPANIES_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // newVersion comes from the DATABASE_VERSION passed in the constructor, so this throws
        // only if that argument and the constant diverge.
        if (newVersion != DATABASE_VERSION) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }
        CLog.i(TAG, "Upgrading database");
        // Cases fall through so every step from the old version onward runs. From 1 or 2, the
        // companies table is created and the blacklist and both encrypted columns are added; from
        // 4, only the last two steps run; from 5, only the encrypted columns are added.
        switch (oldVersion) {
            case 1:
            case 2:
                db.execSQL(CREATE_TAG_COMPANIES_TABLE_QUERY);
                // fall through
            case 4:
                db.execSQL("ALTER TABLE " +
                        TAG_TABLE_NAME +
                        " ADD COLUMN connect_blacklist_time " +
                        "INTEGER default null");
                // fall through
            case 5:
                db.execSQL("ALTER TABLE " + TAG_TABLE_NAME + " ADD COLUMN " +
                        "primary_session_key_encrypted TEXT default null");
                db.execSQL("ALTER TABLE " + TAG_TABLE_NAME + " ADD COLUMN " +
                        "secondary_session_key_encrypted TEXT default null");
                break;
            default: // i.e. 3, also used for all invalid cases
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                // Dropping loses every stored tag, key and cached company id; onCreate then
                // rebuilds both tables at the current schema.
                db.execSQL("DROP TABLE IF EXISTS " + TAG_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + TAG_COMPANIES_TABLE_NAME);
                onCreate(db);
        }
    }
}
