/*
 * Opens and versions a local SQLite database that holds one table of app friends. Each row has a
 * name, email, score, rank, photo URL, gender and four badge handle/text pairs. Because the
 * constructor is private, the static getDb is the only way in: it builds the helper once and keeps
 * its writable database for the whole process. Creation runs the table DDL. An upgrade to the
 * current version drops the table and recreates it empty, so stored friends are not carried across
 * versions.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.drivewell.service.CLog;

public class FriendManagerDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "social.ui.talvario.db";

    /**
     * Shared by every caller of getDb. Nothing here ever clears it, so the Context passed on later
     * calls is ignored.
     */
    private static SQLiteDatabase sDbInstance = null;
    /**
     * Handed to the helper; raising it makes existing installs run onUpgrade, whose check must
     * match this value.
     */
    private static final int DATABASE_VERSION = 2;

    private Context mContext = null;

    public static final String TAG = "FriendManagerDb";


    private static final String APP_FRIENDS_TABLE_NAME = "app_friends";
    private static final String CREATE_APP_FRIENDS_TABLE_QUERY =
            "CREATE TABLE " + APP_FRIENDS_TABLE_NAME + "("
                    + "id INTEGER not null primary key, "
                    + "name TEXT,"
                    + "email TEXT,"
                    + "score REAL default 0,"
                    + "rank INTEGER default 0,"
                    + "photo_url TEXT,"
                    + "ehash TEXT,"
                    + "gender INT,"
                    + "badge_handle_0 TEXT,"
                    + "badge_text_0 TEXT,"
                    + "badge_handle_1 TEXT,"
                    + "badge_text_1 TEXT,"
                    + "badge_handle_2 TEXT,"
                    + "badge_text_2 TEXT,"
                    + "badge_handle_3 TEXT,"
                    + "badge_text_3 TEXT"
                    + ")";


    /**
     * Synchronized so that two threads arriving first at the same time cannot open two helpers.
     */
    static synchronized SQLiteDatabase getDb(Context context) {
        if (sDbInstance == null) {
            sDbInstance = new FriendManagerDb(context).getWritableDatabase();
        }
        return sDbInstance;
    }


    private FriendManagerDb(Context context) {
        //name, cursor factory, version
        //cursor factory should be null to use default
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_APP_FRIENDS_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any target version other than DATABASE_VERSION aborts opening with an exception rather
        // than running an upgrade meant for another version.
        if (newVersion != DATABASE_VERSION) {
            // someone updated DATABASE_VERSION without updating the upgrade logic
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }

        CLog.i(TAG, "Upgrading database");
        // Both branches drop and recreate the table, so going from version 1 to 2, for example,
        // discards every cached friend row.
        switch (oldVersion) {
            case 1:
                db.execSQL("DROP TABLE IF EXISTS " + APP_FRIENDS_TABLE_NAME);
                db.execSQL(CREATE_APP_FRIENDS_TABLE_QUERY);
                break;

            default:
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS " + APP_FRIENDS_TABLE_NAME);
                onCreate(db);
                break;
        }
    }

}
