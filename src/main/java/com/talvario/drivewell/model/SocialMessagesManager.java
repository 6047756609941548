package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MarkMessagesReadRequest;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.SendSocialMessageRequest;
import com.talvario.drivewell.model.types.SendSocialMessageResponse;
import com.talvario.drivewell.model.types.SocialMessage;
import com.talvario.drivewell.model.types.SocialMessageType;
import com.talvario.drivewell.model.types.SocialMessages;
import com.talvario.drivewell.model.types.UnreadSocialMessagesCount;
import com.talvario.drivewell.model.types.UnreadSocialMessagesResponse;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manager for all things related to social messaging (send, receive, manage)
 */
public class SocialMessagesManager extends AbstractManager {
    private static final String TAG = "SocialMessagesManager";

    static final String DATABASE_NAME = "soc_msg.ui.talvario.db";
    static final int DATABASE_VERSION = 1;
    static final String SOCIAL_MESSAGES_TABLE_NAME = "social_messages";
    static final String SOCIAL_MESSAGES_SEQUENCE = "com.talvario.drivewell.SOCIAL_MESSAGES_SEQUENCE";
    /**
     * Column order is fixed: getSocialMessage reads these by index 0..4. Reordering this array
     * changes what each field receives.
     */
    static final String[] SOCIAL_MESSAGES_PROJECTION = new String[]{"_id", "friend_id", "was_sent", "msg_date", "msg_type"};
    static final String[] _ID_PROJECTION = new String[]{"_id"};

    /**
     * is_unread is never set on insert, so every new row starts at 1. Sent rows also get 1, but
     * unread counts filter on was_sent=0, so those rows are never counted.
     */
    static final String CREATE_SOCIAL_MESSAGES_TABLE_QUERY = "CREATE TABLE social_messages(_id INTEGER primary key AUTOINCREMENT, friend_id INTEGER not null, was_sent INTEGER not null, msg_date INTEGER not null, msg_type INTEGER not null, is_unread INTEGER not null default 1)";
    static final String CREATE_SOCIAL_MESSAGES_FRIEND_ID_INDEX = "CREATE INDEX social_messages_friend_id_idx on social_messages(friend_id)";

    SQLiteDatabase mDb;
    private final boolean DEBUG;

    /**
     * creates the SocialMessagesManager
     *
     * @param model the model with the Context & App Config
     * @param prefs shared preferences where sequence numbers are stored
     */
    SocialMessagesManager(Model model, SharedPreferences prefs) {
        super(model, prefs);
        // getWritableDatabase can call onCreate, which writes mPrefs through resetTaskSequences.
        // So this line must come after super().
        mDb = new OpenHelper(model.getContext()).getWritableDatabase();
        DEBUG = mModel.getConfiguration().isReleaseMode();
    }

    @Override
    void onStart() {
        super.onStart();
        // A session that is already signed in pulls at start with Delay.OK. A later AUTHENTICATED
        // event pulls with Delay.NONE.
        if (mModel.isAuthenticated()) {
            onAuthenticated(Delay.OK);
        }

        dumpSocialMessages(TAG);
    }

    void onAuthenticated(Delay delay) {
        pullUnreadSocialMessages(delay, null);
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        switch (state) {
            case AUTHENTICATED:
                onAuthenticated(Delay.NONE);
                break;
            case DEREGISTERED:
                deregisterDevice();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the rows but keeps the table and index. A failure is logged and does not stop the
     * loop over the remaining tables.
     */
    void deregisterDevice() {
        for (String table: new String[]{SOCIAL_MESSAGES_TABLE_NAME}) {
            try {
                synchronized (mDb) {
                    mDb.delete(table, null, null);
                }
            } catch (Exception e) {
                CLog.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Kick off a background thread to load the social message history
     *
     * <p>
     *     This method kicks off a disk load on a background thread.  It does
     *     not notify you through a callback when it is complete.  Results can
     *     only be obtained using a {@link com.talvario.drivewell.model.types.SocialMessages}
     *     event.
     * </p>
     *
     * <h3>BusProvider event</h3>
     * @see SocialMessagesManager#loadSocialMessages(int, com.talvario.drivewell.model.types.Callback)
     * @see com.talvario.drivewell.model.types.SocialMessages
     *
     * @param friendId the profile id of the friend
     */
    public void loadSocialMessages(int friendId) {
        loadSocialMessages(friendId, null);
    }

    /**
     * Kick off a background thread to load the social message history
     *
     * <p>
     *     This method kicks off a disk load on a background thread.  When the
     *     data is returned it will call the specified
     *     {@link com.talvario.drivewell.model.types.Callback}.  Results
     *     are also available as a {@link com.talvario.drivewell.model.types.SocialMessages}
     *     event.
     * </p>
     *
     * <h3>BusProvider event</h3>
     * @see com.talvario.drivewell.model.types.SocialMessages
     *
     * @param friendId the profile id of the friend
     * @param callback the callback that is executed when disk load completes
     */
    public void loadSocialMessages(int friendId, Callback<SocialMessages> callback) {
        // Each call starts a new thread. The single-argument overload passes a null callback, and
        // the SocialMessages bus event is posted either way.
        checkState();
        new Thread(new LoadSocialMessagesTask(friendId, callback)).start();
    }

    /**
     * Kick off async task to pull unread social messages from the server
     *
     * <p>
     *     This method will kick off an async network request to retrieve unread
     *     social messages from the server and store them in the local database.
     *     Results are available in the specified {@link QueuedNetworkCallback}.
     *     The message sequence number is persisted in shared preferences.  See
     *     {@link SocialMessagesManager#loadUnreadSocialMessageCount()}.
     * </p>
     *
     * @param delay delay before executing task; used for pulls that depend on auth
     * @param callback callback to be notified of results
     */
    public void pullUnreadSocialMessages(Delay delay, QueuedNetworkCallback<UnreadSocialMessagesResponse> callback) {
        checkState();
        GetUnreadSocialMessagesTask task = new GetUnreadSocialMessagesTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Kick off async task to push social messages read to the server
     *
     * <p>
     *     This tells the server that the current user has seen messages sent
     *     by the associated friend directed to the current user.  No results
     *     will be posted to the event bus unless the server returns new
     *     messages from that friend.  In those cases, a
     *     {@link com.talvario.drivewell.model.types.SocialMessages} event
     *     will be posted.  Results are also available in the specified
     *     {@link QueuedNetworkCallback}.  The message sequence number is
     *     persisted in shared preferences.  See {@link SocialMessagesManager#loadUnreadSocialMessageCount()}.
     * </p>
     *
     * <h3>BusProvider event</h3>
     * @see com.talvario.drivewell.model.types.SocialMessages
     *
     * @param friendId the profile id of the friend
     * @param callback callback to be notified of results
     */
    public void pushSocialMessagesRead(int friendId, QueuedNetworkCallback<UnreadSocialMessagesResponse> callback) {
        checkState();
        MarkSocialMessagesReadTask task = new MarkSocialMessagesReadTask(friendId, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Kick off async task to push social messages to the server
     *
     * <p>
     *     This method sends a social message from the current user to the specified
     *     friend.  Results will be posted as a {@link com.talvario.drivewell.model.types.SocialMessage}
     *     event only if the server responds with success.  Results are
     *     also available in the specified {@link QueuedNetworkCallback}.
     * </p>
     *
     * <h3>BusProvider event</h3>
     * @see com.talvario.drivewell.model.types.SocialMessage
     *
     * @param request the message to send
     * @param callback callback to be notified of results
     */
    public void pushSocialMessage(SendSocialMessageRequest request,
                               QueuedNetworkCallback<SendSocialMessageResponse> callback) {
        checkState();
        SendSocialMessageTask task = new SendSocialMessageTask(request, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Kick off a background thread to load the number of social messages that are
     * unread
     *
     * <p>
     *     This method kicks off a database lookup.  The number of unread social
     *     messages will be returned as a {@link com.talvario.drivewell.model.types.UnreadSocialMessagesCount}
     *     event.  If you want results as a {@link com.talvario.drivewell.model.types.Callback},
     *     call {@link #loadUnreadSocialMessageCount(com.talvario.drivewell.model.types.Callback)}.
     * </p>
     *
     * <h3>BusProvider event</h3>
     * @see com.talvario.drivewell.model.types.UnreadSocialMessagesCount
     */
    public void loadUnreadSocialMessageCount() {
        loadUnreadSocialMessageCount(null);
    }

    /**
     * Kick off a background thread to load the number of social messages that are
     * unread
     *
     * <p>
     *     This method kicks off a database lookup.  The number of unread social
     *     messages will be returned as a {@link com.talvario.drivewell.model.types.UnreadSocialMessagesCount}
     *     event.  Results are also available by providing a
     *     {@link com.talvario.drivewell.model.types.Callback}.
     * </p>
     *
     * <h3>BusProvider event</h3>
     * @see com.talvario.drivewell.model.types.UnreadSocialMessagesCount
     *
     * @param callback the callback to be notified when the query is complete
     */
    public void loadUnreadSocialMessageCount(Callback<UnreadSocialMessagesCount> callback) {
        checkState();
        new Thread(new LoadUnreadSocialMessageCountTask(callback)).start();
    }

    /**
     * Returns the number of social messages that are unread for the specified friend
     *
     * @param friendId the friend id for an unread social message.  If zero or
     *                 less is provided, the total number of unread social
     *                 messages is provided.
     * @return the number of social messages that are unread
     */
    public int getUnreadSocialMessageCount(int friendId) {
        Cursor cursor = null;
        try {
            if (friendId > 0) {
                cursor = mDb.query(SOCIAL_MESSAGES_TABLE_NAME,
                        _ID_PROJECTION,
                        "friend_id=? and was_sent=0 and is_unread=1",
                        new String[]{""+friendId},
                        null, null, null, null);
            } else {
                cursor = mDb.query(SOCIAL_MESSAGES_TABLE_NAME,
                        _ID_PROJECTION,
                        "was_sent=0 and is_unread=1",
                        null,
                        null, null, null, null);
            }
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called only after the server reports success, so a failed send leaves no local row.
     * was_sent=1 keeps it out of unread counts.
     */
    SocialMessage recordSentSocialMessage(SendSocialMessageRequest request) {
        ContentValues values = new ContentValues();
        values.put("friend_id", request.friendId);
        values.put("was_sent", 1);
        values.put("msg_date", new Date().getTime());
        values.put("msg_type", SocialMessageType.getSocialMessageCode(request.messageType));

        // Every write in this class locks on mDb, so inserts from network tasks, updates and
        // deletes run one at a time.
        synchronized (mDb) {
            mDb.insert(SOCIAL_MESSAGES_TABLE_NAME, null, values);
        }

        return new SocialMessage(request.friendId, new Date(), true, request.messageType);
    }

    /**
     * Removes both sent and received messages for this friend, so that friend's unread count drops
     * to zero.
     */
    public void clearSocialMessageFromFriend(int friendId) {
        synchronized (mDb) {
            mDb.delete(
                    SOCIAL_MESSAGES_TABLE_NAME,
                    "friend_id = ?",
                    new String[]{"" + friendId});
        }
    }

    /**
     * Clears the unread flag on every row for this friend, sent rows included; only received rows
     * affect counts.
     */
    void recordReadSocialMessages(int friendId) {
        ContentValues values = new ContentValues();
        values.put("is_unread", 0);
        synchronized (mDb) {
            mDb.update(SOCIAL_MESSAGES_TABLE_NAME,
                    values,
                    "friend_id = ?",
                    new String[]{"" + friendId});
        }
    }

    List<SocialMessage> recordReceivedSocialMessages(int friendId, UnreadSocialMessagesResponse response) {
        List<SocialMessage> socialMessageList = null;
        // A null or empty message list returns null without touching the database. An empty result
        // list is also turned into null, so callers test only for null.
        if (response.messages != null && response.messages.size() != 0) {
            socialMessageList = new ArrayList<SocialMessage>();
            for (SocialMessage message : response.messages) {
                ContentValues values = new ContentValues();
                values.put("friend_id", message.friendId);
                if (friendId == message.friendId) {
                    socialMessageList.add(message);
                }
                values.put("was_sent", 0);
                // A message without a date is stored with the time of arrival, so it still sorts
                // by msg_date.
                values.put("msg_date", ((message.messageDate != null) ? message.messageDate.getTime() : new Date().getTime()));
                values.put("msg_type", SocialMessageType.getSocialMessageCode(message.messageType));

                synchronized (mDb) {
                    mDb.insert(SOCIAL_MESSAGES_TABLE_NAME, null, values);
                }
            }
            if (socialMessageList.size() == 0) {
                socialMessageList = null;
            }
        }

        return socialMessageList;
    }

    SocialMessage getSocialMessage(Cursor cursor) {
        return new SocialMessage(
                cursor.getInt(0),
                cursor.getInt(1),
                (cursor.getInt(2) == 1),
                new Date(cursor.getLong(3)),
                SocialMessageType.getSocialMessageType(cursor.getInt(4)));
    }

    /**
     * The caller owns the returned cursor and must close it. Rows are ascending by msg_date.
     */
    Cursor getSocialMessagesCursor(int friendId) {
        return mDb.query(SOCIAL_MESSAGES_TABLE_NAME,
                SOCIAL_MESSAGES_PROJECTION,
                "friend_id=?",
                new String[]{""+friendId},
                null, null,
                "msg_date", null);
    }

    private void dumpSocialMessages(String tag) {
        if (DEBUG) {
            Cursor cursor = null;
            try {
                cursor = mDb.query(SOCIAL_MESSAGES_TABLE_NAME, SOCIAL_MESSAGES_PROJECTION, null, null, null, null, "msg_date", null);
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        getSocialMessage(cursor);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Uses apply, so the reset is written asynchronously. The value is 0 from the next read on.
     */
    void resetTaskSequences() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(SOCIAL_MESSAGES_SEQUENCE, 0);

        editor.apply();
    }

    class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_SOCIAL_MESSAGES_TABLE_QUERY);
            db.execSQL(CREATE_SOCIAL_MESSAGES_FRIEND_ID_INDEX);
            // onCreate also runs after an upgrade drops the table. Resetting the sequence to 0
            // makes the next pull start again from an empty table, not from a point tied to the
            // dropped rows.
            resetTaskSequences();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // Upgrading is accepted only when the new version equals DATABASE_VERSION; any other
            // value throws and the database does not open.
            switch (newV) {
                case DATABASE_VERSION:
                    CLog.i(TAG, "Upgrading database");
                    break;
                default:
                    CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
                    throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
            }

            // An upgrade discards every stored message; the history is not migrated.
            CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
            db.execSQL("DROP TABLE IF EXISTS "+SOCIAL_MESSAGES_TABLE_NAME);
            onCreate(db);
        }
    }


    /**
     * Runs on its own thread. Cursor rows come ordered by msg_date, so the list is oldest first.
     * It is empty, not null, when the friend has no rows.
     */
    class LoadSocialMessagesTask implements Runnable {
        final Callback<SocialMessages> callback;
        final int friendId;

        LoadSocialMessagesTask(int friendId, Callback<SocialMessages> callback) {
            this.callback = callback;
            this.friendId = friendId;
        }

        @Override
        public void run() {
            List<SocialMessage> socialMessages = new ArrayList<SocialMessage>();
            Cursor cursor = null;
            try {
                cursor = getSocialMessagesCursor(friendId);

                while (cursor.moveToNext()) {
                    socialMessages.add(getSocialMessage(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            SocialMessages response = new SocialMessages(socialMessages);

            // The bus event is posted from this background thread. Only the callback is handed to
            // the UI thread.
            BusProvider.getInstance().post(response);

            postToUiThread(callback, response);
        }
    }

    class SendSocialMessageTask extends AppServerAsyncTask<SendSocialMessageRequest, SendSocialMessageResponse> {
        public static final String TAG = "SendSocialMessageTask";

        final SendSocialMessageRequest request;

        public SendSocialMessageTask(SendSocialMessageRequest request, QueuedNetworkCallback<SendSocialMessageResponse> callback, Model model) {
            super(HttpMethod.POST,
                    "/mobile/v3/send_message",
                    request,
                    new TypeToken<SendSocialMessageRequest>() {}.getType(),
                    new TypeToken<SendSocialMessageResponse>() {}.getType(),
                    callback,
                    TAG,
                    model);
            this.request = request;
        }

        @Override
        protected void doInBackgroundEndCallback(SendSocialMessageResponse response) {
            // The SocialMessage bus event is posted only on success. The callback passed to the
            // constructor receives every response.
            if (response.isSuccess) {
                SocialMessage message = recordSentSocialMessage(request);
                BusProvider.getInstance().post(message);
            }
        }
    }

    class MarkSocialMessagesReadTask extends AppServerAsyncTask<MarkMessagesReadRequest, UnreadSocialMessagesResponse> {
        public static final String TAG = "MarkSocialMessagesReadTask";
        final int friendId;

        public MarkSocialMessagesReadTask(int friendId, QueuedNetworkCallback<UnreadSocialMessagesResponse> callback, Model model) {
            super(HttpMethod.POST,
                    "/mobile/v3/mark_messages_read",
                    null,
                    new TypeToken<MarkMessagesReadRequest>() {}.getType(),
                    new TypeToken<UnreadSocialMessagesResponse>() {}.getType(),
                    callback,
                    TAG,
                    model);
            this.friendId = friendId;
        }

        @Override
        protected void doInBackgroundStartCallback() {
            int seq = getSequenceNumber(SOCIAL_MESSAGES_SEQUENCE);
            // The constructor passes null post data; this is where the request body is filled in.
            mPostData = new MarkMessagesReadRequest(friendId, seq);
        }

        @Override
        protected void doInBackgroundEndCallback(UnreadSocialMessagesResponse response) {
            if (response.isSuccess) {
                // The sequence from the response is stored before the local rows change, so the
                // next pull continues from this point.
                setSequenceNumber(SOCIAL_MESSAGES_SEQUENCE, response.messageSequence);

                // This must run before the new messages are inserted. Rows inserted afterwards
                // keep the default is_unread=1, so messages that arrive in this response stay
                // unread. Reversing the two calls would mark them read.
                recordReadSocialMessages(friendId);
                // Returns only the received messages from this friend, or null if there are none.
                // Messages from other friends are still stored.
                List<SocialMessage> socialMessageList = recordReceivedSocialMessages(friendId, response);

                dumpSocialMessages(TAG);

                if (socialMessageList != null) {
                    BusProvider.getInstance().post(new SocialMessages(socialMessageList));
                }
            }
        }
    }

    class GetUnreadSocialMessagesTask extends AppServerAsyncTask<Void, UnreadSocialMessagesResponse> {
        public static final String TAG = "GetUnreadSocialMessagesTask";

        public GetUnreadSocialMessagesTask(QueuedNetworkCallback<UnreadSocialMessagesResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_unread_messages",
                    null,
                    null,
                    new TypeToken<UnreadSocialMessagesResponse>() {}.getType(),
                    callback,
                    TAG,
                    model);
        }

        @Override
        protected void doInBackgroundStartCallback() {
            // The sequence is read when the task runs, so a pull queued behind a mark-read uses
            // the sequence that task stored.
            addParameter("message_sequence", "" + getSequenceNumber(SOCIAL_MESSAGES_SEQUENCE));
        }

        @Override
        protected void doInBackgroundEndCallback(UnreadSocialMessagesResponse response) {
            if (response.isSuccess) {
                setSequenceNumber(SOCIAL_MESSAGES_SEQUENCE, response.messageSequence);
                // Friend id 0 is passed only to fill the database. The returned list is ignored,
                // and no bus event is posted for these messages.
                recordReceivedSocialMessages(0, response);
                dumpSocialMessages(TAG);
            }
        }
    }

    class LoadUnreadSocialMessageCountTask implements Runnable {
        final Callback<UnreadSocialMessagesCount> callback;

        LoadUnreadSocialMessageCountTask(Callback<UnreadSocialMessagesCount> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int count = getUnreadSocialMessageCount(0);
            UnreadSocialMessagesCount response = new UnreadSocialMessagesCount(count);
            BusProvider.getInstance().post(response);
            postToUiThread(callback, response);
        }
    }
}
