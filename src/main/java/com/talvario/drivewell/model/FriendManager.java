/*
 * Keeps a local SQLite table holding the friend leaderboard and shared-preference JSON caches of
 * friend requests received and sent, and sends friend-related requests to the app server. Each
 * public pull or push method builds an AppServerAsyncTask subclass and hands it to the model's
 * task scheduler. The task's background end callback writes a successful result into the table or
 * a JSON cache, and its post-execute callback posts results on the event bus. The load methods
 * read those local stores back on a new thread and post what they find. Bus auth events trigger
 * pulling received requests or wiping the table, and every write to the table is synchronized on
 * this manager instance.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppFriend;
import com.talvario.drivewell.model.types.AppFriends;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.CancelInviteFriendRequest;
import com.talvario.drivewell.model.types.CancelInviteFriendResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.FriendFacebookText;
import com.talvario.drivewell.model.types.FriendFacebookTextRequest;
import com.talvario.drivewell.model.types.FriendInviteAcceptRequest;
import com.talvario.drivewell.model.types.FriendInviteAcceptResponse;
import com.talvario.drivewell.model.types.FriendInviteIgnoreRequest;
import com.talvario.drivewell.model.types.FriendInviteIgnoreResponse;
import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.talvario.drivewell.model.types.FriendRequestsSentResponse;
import com.talvario.drivewell.model.types.Friends;
import com.talvario.drivewell.model.types.Gender;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.RemoveFriendRequest;
import com.talvario.drivewell.model.types.RemoveFriendResponse;
import com.talvario.drivewell.model.types.SearchUsernameRequest;
import com.talvario.drivewell.model.types.SearchUsernameResponse;
import com.talvario.drivewell.model.types.SimpleContacts;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Inherits mModel, getModel, checkState, saveToJson, loadFromJson and postToUiThread from its
 * superclass chain; the tasks below are inner classes so they can call this manager's private
 * cache and table helpers.
 */
@SuppressWarnings("UnusedDeclaration")
public class FriendManager extends AbstractManager
{
    private static final String TAG = "FriendManager";

    /**
     * Shared by every query, by the merge in setFriends and by the wipe in deregisterDevice.
     */
    private static final String APP_FRIENDS_TABLE_NAME = "app_friends";
    /**
     * The id column holds the server's friend id as primary key, which lets setFriends choose
     * between update and insert; the four handle/text column pairs give room for at most
     * MAX_FRIEND_BADGE_COUNT badges per friend.
     */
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
     * getAppFriend(Cursor) reads these columns by position (0 id, 1 name, 2 email, 3 score, 4
     * rank, 5 photo_url, 6 ehash, 7 gender, 8 to 15 badge pairs), so reordering or inserting
     * entries here breaks that mapping.
     */
    private static final String[] APP_FRIENDS_PROJECTION = {
            "id as _id",
            "name",
            "email",
            "score",
            "rank",
            "photo_url",
            "ehash",
            "gender",
            "badge_handle_0",
            "badge_text_0",
            "badge_handle_1",
            "badge_text_1",
            "badge_handle_2",
            "badge_text_2",
            "badge_handle_3",
            "badge_text_3"
    };
    /**
     * Only the id column, so getFriendIds can collect the existing keys without loading whole
     * rows.
     */
    private static final String[] APP_FRIEND_ID_PROJECTION = {
            "id"
    };
    /**
     * Must equal the number of badge column pairs in the schema; getAppFriend(Cursor) also reads
     * exactly 4 pairs.
     */
    private static final int MAX_FRIEND_BADGE_COUNT = 4;

    /**
     * Contact loading is delegated to this helper, built from the same model and paused together
     * with this manager.
     */
    private ContactsManager mContactsManger;

    FriendManager(Model model)
    {
        super(model);
        mContactsManger = new ContactsManager(model);
    }

    /**
     * Looks the database up from FriendManagerDb on every call rather than holding a reference in
     * a field.
     */
    private SQLiteDatabase getDb()
    {
        return FriendManagerDb.getDb(getModel().getContext());
    }

    @Override
    void onStart()
    {
        super.onStart();
        // only talk to web-service if user is authenticated
        if (mModel.isAuthenticated()) {
            // Passes Delay.OK here while the bus handler below passes Delay.NONE for a fresh
            // authentication.
            onAuthenticated(Delay.OK);
        }
    }

    void onPause()
    {
        // Only the contacts helper is paused; the friend tasks already handed to the scheduler are
        // left as they are.
        mContactsManger.onPause();
    }

    public void loadContacts(boolean loadEmail, boolean loadPhone, String countryCode)
    {
        // Same load with no callback, so the contacts helper receives null for it.
        mContactsManger.loadContacts(loadEmail, loadPhone, countryCode, null);
    }

    public void loadContacts(boolean loadEmail, boolean loadPhone, String countryCode, Callback<SimpleContacts> callback)
    {
        mContactsManger.loadContacts(loadEmail, loadPhone, countryCode, callback);
    }

    @Override
    void onStop()
    {
        super.onStop();
    }

    private void onAuthenticated(Delay delay)
    {
        // Friend requests are pulled only when the model config enables adding friends; with a
        // null callback, a successful result is stored by GetFriendRequestsTask's JSON cache.
        if (mModel.getModelConfig().isAddFriendsEnabled()) {
            pullFriendRequests(delay, null);
        }
    }

    /**
     * Otto delivers AuthStateChange events here once this manager is registered on the bus; states
     * other than the two handled cases are ignored.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange authStateChange) {
        switch (authStateChange) {
            case AUTHENTICATED:
                onAuthenticated(Delay.NONE);
                break;
            case DEREGISTERED:
                deregisterDevice();
                break;
        }
    }

    /**
     * Clears the cached friend table when the device is deregistered; the JSON request caches in
     * shared preferences are not touched here.
     */
    private void deregisterDevice()
    {
        // wipe the tables by deleting all
        for (String table : new String[]{
                APP_FRIENDS_TABLE_NAME,
        }) {
            // A failure on one table is only logged, so the loop still moves on to any further
            // tables listed in the array.
            try {
                synchronized (this) {
                    getDb().delete(table, null, null);
                }
            } catch (Exception e) {
                CLog.w(TAG, e.getMessage());
            }
        }
    }

    /** Retrieves the friend leaderboard from the server.
     * On success the friends are merged into the local friends table
     * and the result is posted on the event bus.
     */
    public void pullFriends(Delay delay, QueuedNetworkCallback<Friends> callback)
    {
        checkState();
        // The task merges a successful leaderboard into the table on a background thread, then
        // posts AppFriends on the bus.
        GetFriendsTask task = new GetFriendsTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /** Reads the friends table and posts it on the event bus as AppFriends, best score first. */
    public void loadFriends()
    {
        checkState();
        // A plain new thread keeps the database read off the caller's thread; the result reaches
        // bus subscribers only, since this overload takes no callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(getAppFriends());
            }
        }).start();
    }

    public void pullFriendRequests(Delay delay, QueuedNetworkCallback<FriendRequestsResponse> callback)
    {
        checkState();
        // A successful response is written to the received-requests JSON cache by the task's end
        // callback.
        GetFriendRequestsTask task = new GetFriendRequestsTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pushAcceptFriendInvite(int inviteId, QueuedNetworkCallback<FriendInviteAcceptResponse> callback)
    {
        checkState();
        // runUniqueTask takes no delay argument, unlike the pull methods that use runTask.
        PostAcceptFriendInviteTask task = new PostAcceptFriendInviteTask(new FriendInviteAcceptRequest(inviteId), callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void pushAcceptFriendInvite(String email, QueuedNetworkCallback<FriendInviteAcceptResponse> callback)
    {
        checkState();
        // Same accept call, but the request names the inviting user by email instead of by invite
        // id.
        PostAcceptFriendInviteTask task = new PostAcceptFriendInviteTask(new FriendInviteAcceptRequest(email), callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void pushIgnoreFriendInvite(int inviteId, QueuedNetworkCallback<FriendInviteIgnoreResponse> callback)
    {
        checkState();
        // The task stores its response in the received-requests cache, like the accept task does.
        PostIgnoreFriendInviteTask task = new PostIgnoreFriendInviteTask(new FriendInviteIgnoreRequest(inviteId), callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void loadFriendRequests()
    {
        // With a null callback, the cached value is delivered on the bus only.
        loadFriendRequests(null);
    }

    public void loadFriendRequests(Callback<FriendRequestsResponse> callback)
    {
        checkState();
        // Reading shared preferences and parsing JSON happens on a new thread; the result is
        // posted on the bus and to the callback.
        new Thread(new LoadFriendRequestReceivedTask(callback)).start();
    }


    /**
     * Caches a successful response as JSON under the
     * FRIEND_REQUESTS_RECEIVED_JSON key.
     *
     * @param results Server response previously retrieved.
     */
    private void saveFriendRequestsReceived(FriendRequestsResponse results)
    {
        // Failed responses are not written, so the last successful result stays in the cache; the
        // accept and ignore tasks also pass their responses here, so those types must extend
        // FriendRequestsResponse.
        if (results.isSuccess) {
            saveToJson(TAG, FRIEND_REQUESTS_RECEIVED_JSON, results, new TypeToken<FriendRequestsResponse>() {}.getType());
        }
    }

    /**
     * Shared-preference key for the received-requests cache, read through Sp in
     * LoadFriendRequestReceivedTask.
     */
    private static final String FRIEND_REQUESTS_RECEIVED_JSON =
            "com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON";

    /**
     * Reads the received-requests cache and delivers it both on the bus and to an optional
     * callback.
     */
    private class LoadFriendRequestReceivedTask implements Runnable {
        final Callback<FriendRequestsResponse> callback;

        public LoadFriendRequestReceivedTask(Callback<FriendRequestsResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                FriendRequestsResponse value;
                // A missing key yields an empty response, so subscribers still get an event before
                // the first pull has completed.
                if (Sp.get().contains(FRIEND_REQUESTS_RECEIVED_JSON)) {
                    // If the stored JSON does not cast to FriendRequestsResponse, the catch below
                    // only logs, and neither the bus nor the callback is called.
                    value = (FriendRequestsResponse) loadFromJson(TAG, FRIEND_REQUESTS_RECEIVED_JSON, new TypeToken<FriendRequestsResponse>() {}.getType());
                } else {
                    // no stored json found, create empty instance
                    value = new FriendRequestsResponse();
                }
                BusProvider.getInstance().post(value);
                // Posts on the bus first, then queues the callback on the UI thread.
                postToUiThread(callback, value);
            } catch (ClassCastException e) {
                CLog.w(TAG, "Could not load FRIEND_REQUESTS_RECEIVED_JSON");
            }
        }
    }

    /** Retrieves the friend requests sent by the user from the server.
     * On success the response is cached as JSON.
     */
    public void pullFriendRequestsSent(Delay delay, QueuedNetworkCallback<FriendRequestsSentResponse> callback)
    {
        checkState();
        // A successful response is written to the sent-requests JSON cache by
        // GetFriendRequestsSentTask.
        GetFriendRequestsSentTask task = new GetFriendRequestsSentTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Caches a successful response as JSON under the
     * FRIEND_REQUESTS_SENT_JSON key.
     *
     * @param results Server response previously retrieved.
     */
    void saveFriendRequestsSent(FriendRequestsSentResponse results)
    {
        // Only successful responses overwrite the cache; CancelInviteFriendTask also stores its
        // response here, so its type must extend FriendRequestsSentResponse.
        if (results.isSuccess) {
            saveToJson(TAG, FRIEND_REQUESTS_SENT_JSON, results, new TypeToken<FriendRequestsSentResponse>() {}.getType());
        }
    }

    /**
     * Key of the cached JSON in shared preferences.
     */
    private static final String FRIEND_REQUESTS_SENT_JSON = "com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON";

    /**
     * Works like the received-requests loader, except that the callback is called even after a
     * cast failure, and then receives null.
     */
    class LoadFriendRequestSentTask implements Runnable {
        final Callback<FriendRequestsSentResponse> callback;

        public LoadFriendRequestSentTask(Callback<FriendRequestsSentResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Starts as null so the callback after the try still has a value when the cast fails.
            FriendRequestsSentResponse value = null;

            try {
                if (Sp.get().contains(FRIEND_REQUESTS_SENT_JSON)) {
                    value = (FriendRequestsSentResponse) loadFromJson(TAG, FRIEND_REQUESTS_SENT_JSON, new TypeToken<FriendRequestsSentResponse>() {}.getType());
                } else {
                    // no stored json found, create empty instance
                    value = new FriendRequestsSentResponse();
                }
                BusProvider.getInstance().post(value);
            } catch (ClassCastException e) {
                CLog.w(TAG, "Could not load FRIEND_REQUESTS_SENT_JSON");
            }
            // Outside the try, so this runs on both the success path and the cast-failure path.
            postToUiThread(callback, value);
        }
    }

    public void loadFriendRequestsSent()
    {
        loadFriendRequestsSent(null);
    }

    public void loadFriendRequestsSent(Callback<FriendRequestsSentResponse> callback)
    {
        checkState();
        new Thread(new LoadFriendRequestSentTask(callback)).start();
    }


    /**
     * GET request with no body, which is why the request object and its type are both null.
     */
    private class GetFriendRequestsSentTask extends AppServerAsyncTask<Void, FriendRequestsSentResponse>
    {
        public static final String TAG = "GetFriendRequestsSentTask";

        public GetFriendRequestsSentTask(QueuedNetworkCallback<FriendRequestsSentResponse> callback, Model model)
        {
            super(AppServerAsyncTask.HttpMethod.GET,
                    "/mobile/v3/get_friend_requests_sent",
                    null, null,
                    new TypeToken<FriendRequestsSentResponse>() {}.getType(),
                    callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(FriendRequestsSentResponse response)
        {
            // Runs on the task's background thread, so the JSON write happens off the UI thread.
            saveFriendRequestsSent(response);
        }
    }

    private class GetFriendRequestsTask extends AppServerAsyncTask<Void, FriendRequestsResponse>
    {
        public static final String TAG = "GetFriendRequestsTask";

        public GetFriendRequestsTask(QueuedNetworkCallback<FriendRequestsResponse> callback, Model model)
        {
            // Downloads the friend requests this user has received.
            super(AppServerAsyncTask.HttpMethod.GET,
                    "/mobile/v3/get_friend_requests_received",
                    null, null,
                    new TypeToken<FriendRequestsResponse>() {}.getType(),
                    callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(FriendRequestsResponse response) {
            saveFriendRequestsReceived(response);
        }
    }

    /**
     * Downloads the friend leaderboard, merges it into the local table, and posts it on the bus.
     */
    private class GetFriendsTask extends AppServerAsyncTask<Void, Friends>
    {
        public static final String TAG = "GetFriendsTask";
        /**
         * Holds its own reference to the model, which hides the outer manager's mModel inside this
         * class.
         */
        final Model mModel;

        GetFriendsTask(QueuedNetworkCallback<Friends> callback, Model model)
        {
            super(HttpMethod.GET,
                    "/mobile/v3/get_friend_leaderboard",
                    null, null,
                    new TypeToken<Friends>() {}.getType(),
                    callback,
                    GetFriendsTask.TAG,
                    model);
            mModel = model;
        }

        @Override
        protected void doInBackgroundStartCallback()
        {
            // Added when background work starts, so the locale is sent as a request parameter.
            final String language = StringUtils.getLanguage();
            addParameter("locale", language);
        }

        /**
         * Merges the friends response into the local table. Just be aware the callback executes
         * on a non-UI thread.
         *
         * @param response server response
         */
        @Override
        protected void doInBackgroundEndCallback(Friends response)
        {
            FriendsBackgroundCallback(response);
        }

        @Override
        protected void onPostExecuteCallback(Friends response)
        {
            // Runs after the background merge, posting the server's list.
            FriendsPostExecuteCallback(response);
        }
    }

    /**
     * Shared by GetFriendsTask and PostRemoveFriendTask; the latter passes a RemoveFriendResponse,
     * so that type must extend Friends.
     */
    @SuppressWarnings("UnusedDeclaration")
    private void FriendsBackgroundCallback(Friends response)
    {
        if (response.isSuccess) {
            setFriends(response.friends);
        }
    }

    /**
     * Posts the list in the order the server sent it, not in the score order that getAppFriends
     * produces from the table.
     */
    @SuppressWarnings("UnusedDeclaration")
    private void FriendsPostExecuteCallback(Friends response)
    {
        if (response.isSuccess) {
            BusProvider.getInstance().post(new AppFriends(response.friends));
        }
    }

    /**
     * Reads every row in name order, then sorts by score with a stable sort, so friends with equal
     * scores stay in name order; for example A=5, B=9, C=5 yields B, A, C.
     */
    private AppFriends getAppFriends()
    {
        List<AppFriend> value = new ArrayList<AppFriend>();

        Cursor cursor = null;
        try {
            cursor = getAppFriendsCursor();
            while (cursor.moveToNext()) {
                AppFriend friend = getAppFriend(cursor);
                value.add(friend);
            }
        }
        finally {
            // Closes the cursor even when reading a row throws, and the exception then passes on
            // to the caller.
            if (cursor != null) {
                cursor.close();
            }
        }

        // An empty table skips the sort and gives an empty AppFriends.
        if (value.size() > 0) {
            Collections.sort(value, new AppFriendScoreComparator());
        }

        return new AppFriends(value);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void dumpAppFriends()
    {
        CLog.i(TAG, "dumpAppFriends");

        Cursor cursor = null;
        try {
            cursor = getDb().query(APP_FRIENDS_TABLE_NAME, APP_FRIENDS_PROJECTION, null, null, null, null, null, null);
            int i = 0;
            while (cursor.moveToNext()) {
                AppFriend friend = getAppFriend(cursor);
                CLog.i(TAG, i++ + " " + friend);
            }
        }
        catch (Exception e) {
            CLog.w(TAG, "dumpAppFriends " + e.toString());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the ids currently stored, or null when reading them fails, so callers can tell a
     * failed read from an empty table.
     */
    private Set<Integer> getFriendIds()
    {
        Set<Integer> friendIds = new HashSet<Integer>();
        // This query sits outside the try, so an exception thrown by the query call itself passes
        // on to the caller instead of turning into null.
        Cursor cursor = getDb().query(APP_FRIENDS_TABLE_NAME, APP_FRIEND_ID_PROJECTION, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                friendIds.add(id);
            }
        }
        catch (Exception e) {
            CLog.e(TAG, "getFriendIds", e);
            friendIds = null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return friendIds;
    }

    /**
     * Merge leaderboard friends to local sqlite.
     *
     * @param leaderboardFriends friends returned by the server
     */
    private void setFriends(List<AppFriend> leaderboardFriends)
    {
        // A null list is logged and returns without deleting anything, while an empty list goes on
        // and deletes every stored friend as stale.
        if (leaderboardFriends == null) {
            CLog.e(TAG, "setFriends: null friends");
            return;
        }

        // Each id seen in the response is removed from this set, so the ids left over are the
        // stale rows; for example, stored {1,2,3} with response [2,4] updates 2, inserts 4 and
        // deletes 1 and 3.
        Set<Integer> existingFriendIds = getFriendIds();
        if (existingFriendIds == null) {
            // reading the existing ids failed and was already logged
            return;
        }
        int numberInserted = 0;
        int numberUpdated = 0;
        for (AppFriend leaderboardFriend : leaderboardFriends) {
            ContentValues values = new ContentValues();
            values.put("id",        leaderboardFriend.friendId);
            // Name and email are trimmed before storage, and nulls stay null.
            values.put("name",      leaderboardFriend.name != null ? leaderboardFriend.name.trim() : null);
            values.put("email",     leaderboardFriend.email != null ? leaderboardFriend.email.trim() : null);
            values.put("score",     leaderboardFriend.score);
            values.put("rank",      leaderboardFriend.rank);
            values.put("photo_url", leaderboardFriend.photoUrl);
            values.put("ehash",     leaderboardFriend.ehash);
            // With no gender in the response the column is left out, so an update keeps the stored
            // value and an insert leaves it null.
            if (leaderboardFriend.gender != null) {
                // stored as 1 for male, 0 otherwise
                values.put("gender",    leaderboardFriend.gender == Gender.male ? 1 : 0);
            }

            // every badge column is written, so columns beyond the returned badges are cleared
            for (int i = 0; i < MAX_FRIEND_BADGE_COUNT; i++) {
                // Nulls go into every slot first, so a friend who now has fewer badges does not
                // keep old ones in the upper columns.
                values.putNull("badge_handle_" + i);
                values.putNull("badge_text_" + i);
            }
            // Badges fill the slots from 0 upward; with 2 badges, slots 0 and 1 are set and 2 and
            // 3 stay null, and with 6 badges only the first 4 are kept.
            List<Badge> badges = leaderboardFriend.badges;
            if (badges != null) {
                int badgeIndex = 0;
                for (Badge badge : badges) {
                    values.put("badge_handle_" + badgeIndex, badge.handle);
                    values.put("badge_text_" + badgeIndex, badge.text);
                    // update badge index
                    if (++badgeIndex == MAX_FRIEND_BADGE_COUNT) {
                        // the table only has columns for this many badges
                        break;
                    }
                }
            }
            try {
                synchronized (this) {
                    // The counters go up before the write, so the logged counts include writes
                    // that then threw.
                    if (existingFriendIds.contains(leaderboardFriend.friendId)) {
                        numberUpdated++;
                        getDb().update(APP_FRIENDS_TABLE_NAME, values, "id = ?",
                                new String[]{"" + leaderboardFriend.friendId});
                    } else {
                        numberInserted++;
                        getDb().insert(APP_FRIENDS_TABLE_NAME, null, values);
                    }
                }
            }
            catch (Exception e) {
                CLog.e(TAG, "setFriends", e);
            }
            // The id is removed even when its write failed, so a row that failed to update is not
            // then deleted as stale.
            existingFriendIds.remove(leaderboardFriend.friendId);
        }
        // anything that was not in the new list needs to be deleted
        int numberDeleted = existingFriendIds.size();
        for (int staleId : existingFriendIds) {
            // clean up old entries
            try {
                synchronized (this) {
                    getDb().delete(APP_FRIENDS_TABLE_NAME, "id = ?", new String[]{"" + staleId});
                }
            }
            catch (Exception e) {
                CLog.e(TAG, "setFriends", e);
            }
        }
        // A merge that only updated rows is not logged.
        if (numberInserted > 0 || numberDeleted > 0) {
            CLog.i(TAG, "setFriends insert=" + numberInserted + " update=" + numberUpdated + " delete=" + numberDeleted);
        }
    }

    /**
     * Retrieves the current friends ordered by name.
     * 
     * @return Cursor with application friends.
     */
    private Cursor getAppFriendsCursor()
    {
        // Name order here is replaced by the score sort in getAppFriends.
        return getDb().query(APP_FRIENDS_TABLE_NAME,
                             APP_FRIENDS_PROJECTION,
                             null,
                             null,
                             null,
                             null,
                             "name asc",
                             null);
    }

    /**
     * Get a single friend detail.
     *
     * @param id friend id
     * @return the friend, or null if not found
     */
    public AppFriend getAppFriend(int id)
    {
        // The inner catch turns any query or read failure into a null result, and the outer
        // finally closes the cursor on every path.
        Cursor cursor = null;
        try {
            AppFriend friend = null;
            try {
                // Limit "1" because id is the primary key, so at most one row can match.
                cursor = getDb().query(APP_FRIENDS_TABLE_NAME, APP_FRIENDS_PROJECTION, "id=?", new String[]{"" + id}, null, null, null, "1");
                if (cursor.getCount() != 0) {
                    cursor.moveToNext();
                    friend = getAppFriend(cursor);
                }
            }
            catch (Exception e) {
                CLog.w(TAG, "Failed to find friend id=" + id);
            }
            return friend;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds an AppFriend from the positional columns of APP_FRIENDS_PROJECTION; the cursor must
     * already be on a row.
     */
    private AppFriend getAppFriend(Cursor c)
    {
        List<Badge> badges = null;
        // i takes the values 0, 2, 4 and 6, reading the column pairs 8/9, 10/11, 12/13 and 14/15;
        // the first null handle ends the loop, which matches setFriends filling slots from 0
        // upward.
        for (int i=0; i < 4*2; i+= 2) {
            String handle = c.getString(8+i);
            String text   = c.getString(9+i);
            if (handle == null) {
                break;
            }
            // A friend with no stored badges gets a null list, not an empty one.
            if (badges == null) {
                badges = new ArrayList<Badge>();
            }
            // Only the handle and text are stored, so the other Badge fields get 0 and null.
            badges.add(new Badge(handle,0,null,text,null));
        }
        Gender gender = null;
        // A stored 1 becomes male and any other stored number becomes female, while a null column
        // stays null; so any non-male gender written by setFriends comes back as female.
        if (!c.isNull(7)) {
            gender = c.getInt(7) == 1 ? Gender.male : Gender.female;
        }
        // photo_url (column 5) and ehash (column 6) come after gender in the AppFriend argument
        // list, even though they come before it in the projection.
        return new AppFriend(c.getInt(0),
                c.getString(1),
                c.getString(2),
                c.getFloat(3),
                c.getInt(4),
                gender,
                c.getString(5),
                c.getString(6),
                badges);
    }

    /** Checks if an email belongs to a friend.
     * 
     * @param email user's email.
     * @return true if can find friend with same emails.
     */
    @SuppressWarnings("UnusedDeclaration")
    private boolean isFriend(String email)
    {
        // Matches on the stored, trimmed email, with a limit of one row, since only whether a row
        // exists matters.
        Cursor cursor = getDb().query(APP_FRIENDS_TABLE_NAME, APP_FRIENDS_PROJECTION, "email=?", new String[]{"" + email}, null, null, null, "1");
        boolean countNotZero = cursor.getCount() > 0;
        cursor.close();
        return countNotZero;
    }

    /**
     * Remove friend with given id from local friend cache.
     *
     * @param id  id of friend to remove
     */
    private void removeFriend(int id)
    {
        // Deletes only the local row; the server call is made by PostRemoveFriendTask.
        synchronized (this) {
            getDb().delete(APP_FRIENDS_TABLE_NAME, "id = ?", new String[]{"" + id});
        }
    }

    /**
     * Orders friends by descending score; Float.compare with the arguments swapped puts 7.0 before
     * 3.5.
     */
    private class AppFriendScoreComparator implements Comparator<AppFriend>
    {
        @Override
        public int compare(AppFriend a, AppFriend b)
        {
            // sort by score in descending order
            return Float.compare(b.score, a.score);
        }
    }

    /**
     * Sends HTTP request to accept a friend invite.
     */
    private class PostAcceptFriendInviteTask extends AppServerAsyncTask<FriendInviteAcceptRequest, FriendInviteAcceptResponse>
    {
        public static final String TAG = "PostAcceptFriendInviteTask";

        public PostAcceptFriendInviteTask(FriendInviteAcceptRequest request, QueuedNetworkCallback<FriendInviteAcceptResponse> callback, Model model)
        {
            super(AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/accept_friend_invites",
                    request,
                    new TypeToken<FriendInviteAcceptRequest>() {}.getType(),
                    new TypeToken<FriendInviteAcceptResponse>() {}.getType(),
                    callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(FriendInviteAcceptResponse response)
        {
            // A successful accept response replaces the received-requests cache.
            saveFriendRequestsReceived(response);
        }

        /**
         * Pulls the leaderboard whatever the value of the response's isSuccess.
         */
        @Override
        protected void onPostExecuteCallback(FriendInviteAcceptResponse response)
        {
            // refresh the leaderboard to include the new friend
            getModel().getLeaderboardManager().pullLeaderboard(Delay.NONE);
        }

    }

    /**
     * Sends HTTP request to ignore a friend invite.
     */
    private class PostIgnoreFriendInviteTask extends AppServerAsyncTask<FriendInviteIgnoreRequest, FriendInviteIgnoreResponse>
    {
        public static final String TAG = "PostIgnoreFriendInviteTask";

        public PostIgnoreFriendInviteTask(FriendInviteIgnoreRequest request, QueuedNetworkCallback<FriendInviteIgnoreResponse> callback, Model model)
        {
            super(AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/ignore_friend_invites",
                    request,
                    new TypeToken<FriendInviteIgnoreRequest>() {}.getType(),
                    new TypeToken<FriendInviteIgnoreResponse>() {}.getType(),
                    callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(FriendInviteIgnoreResponse response)
        {
            // A successful ignore response replaces the received-requests cache.
            saveFriendRequestsReceived(response);
        }

    }

    /**
     * Sends HTTP request to delete friend in server.
     */
    private class PostRemoveFriendTask extends AppServerAsyncTask<RemoveFriendRequest, RemoveFriendResponse>
    {
        public static final String TAG = "PostRemoveFriendTask";
        /**
         * Set in doInBackgroundEndCallback and read in onPostExecuteCallback, to choose between
         * posting the returned list and pulling the leaderboard again.
         */
        boolean leaderboardContentsReturned;
        /**
         * Kept so the background callback knows which local row to delete.
         */
        final int friendId;


        public PostRemoveFriendTask(int friendId, QueuedNetworkCallback<RemoveFriendResponse> callback, Model model)
        {
            super(AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/delete_friends",
                    new RemoveFriendRequest(friendId),
                    new TypeToken<RemoveFriendRequest>() {}.getType(),
                    new TypeToken<RemoveFriendResponse>() {}.getType(),
                    callback, TAG, model);
            this.friendId = friendId;
        }

        @Override
        protected void doInBackgroundEndCallback(RemoveFriendResponse response)
        {
            // The local row is deleted first; when the response also carries a list, setFriends
            // then reconciles the whole table against it.
            if (response.isSuccess) {
                removeFriend(friendId);
            }

            leaderboardContentsReturned = response.isSuccess && response.friends != null;
            if (leaderboardContentsReturned) {
                CLog.i(TAG, "pushRemoveFriend: saving leaderboard");
                FriendsBackgroundCallback(response);
            }
        }

        @Override
        protected void onPostExecuteCallback(RemoveFriendResponse response)
        {
            // Three outcomes: a returned list is posted, a success with no list triggers a
            // leaderboard pull, and a failure does nothing here.
            if (leaderboardContentsReturned) {
                FriendsPostExecuteCallback(response);
            }
            else if (response.isSuccess) {
                // no leaderboard in the response - let's request it
                getModel().getLeaderboardManager().pullLeaderboard(Delay.NONE);
            }
        }

    }

    /** Remove friend with given id from remote and local caches.
     *
     * @param id id of friend to remove
     * @param callback network callback
     */
    public void pushRemoveFriend(int id, QueuedNetworkCallback<RemoveFriendResponse> callback)
    {
        checkState();
        // Removes the friend on the server and, after a successful response, from the local table.
        PostRemoveFriendTask task = new PostRemoveFriendTask(id, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Sends HTTP request to get the Facebook text for inviting friends.
     */
    private class PullFriendFacebookTask extends AppServerAsyncTask<FriendFacebookTextRequest, InviteFriendsResponse>
    {
        public static final String TAG = "PullFriendFacebookTask";

        PullFriendFacebookTask(FriendFacebookTextRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback, Model model)
        {
            super(AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/invite_friends",
                    request,
                    new TypeToken<FriendFacebookTextRequest>() {}.getType(),
                    new TypeToken<InviteFriendsResponse>() {}.getType(),
                    callback, TAG, model);
        }

        /**
         * Pulls Facebook text from response and posts it on the event bus.
         *
         * @param response server response
         */
        @Override
        protected void onPostExecuteCallback(InviteFriendsResponse response)
        {
            // Only the first text is posted, and a null or empty list posts nothing.
            if (response.facebookTexts != null && response.facebookTexts.size() > 0) {
                FriendFacebookText value = response.facebookTexts.get(0);
                BusProvider.getInstance().post(value);
            }
        }
    }

    /** Launches a task for retrieving the Facebook text used to invite friends.
     *
     * @param callback network callback
     */
    public void pullFriendFacebookText(QueuedNetworkCallback<InviteFriendsResponse> callback)
    {
        checkState();
        // The request object is built with no arguments, so the caller supplies only the callback.
        PullFriendFacebookTask task = new PullFriendFacebookTask(new FriendFacebookTextRequest(),
                callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Pushes invites to friend.
     *
     * @param request Friend's text message or email address, and optional fb or tw text.
     */
    public void pushInvite(InviteFriendRequest request,
                           QueuedNetworkCallback<InviteFriendsResponse> callback)
    {
        checkState();
        // The request is sent as given, through the scheduler's unique-task path like the other
        // push methods.
        InviteFriendTask task = new InviteFriendTask(request, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /* ##########################################################################
     * ## FRIEND INVITES
     * ##########################################################################
     */

    private class CancelInviteFriendTask extends AppServerAsyncTask<CancelInviteFriendRequest, CancelInviteFriendResponse>
    {
        public static final String TAG = "CancelInviteFriendTask";

        /**
         * Withdraws a friend invite this user has sent; the response replaces the sent-requests
         * cache.
         */
        CancelInviteFriendTask(CancelInviteFriendRequest request,
                               QueuedNetworkCallback<CancelInviteFriendResponse> callback,
                               Model model) {
            super(AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/cancel_friend_invites",
                    request,
                    new TypeToken<CancelInviteFriendRequest>() {}.getType(),
                    new TypeToken<CancelInviteFriendResponse>() {}.getType(),
                    callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(CancelInviteFriendResponse response) {
            // A successful cancel response replaces the sent-requests cache, through the isSuccess
            // check in saveFriendRequestsSent.
            saveFriendRequestsSent(response);
        }

    }

    /**
     * Cancel a user friend request.
     *
     * @param request cancel request
     * @param callback network callback
     */
    public void pushCancelInviteFriend(CancelInviteFriendRequest request, QueuedNetworkCallback<CancelInviteFriendResponse> callback)
    {
        checkState();
        CancelInviteFriendTask task = new CancelInviteFriendTask(request, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Overrides none of the task hooks, so nothing in this class touches the table, the caches or
     * the bus for this request.
     */
    private class SearchUsernameTask extends AppServerAsyncTask<SearchUsernameRequest, SearchUsernameResponse>
    {
        public static final String TAG = "SearchUsernameTask";

        SearchUsernameTask(String username, QueuedNetworkCallback<SearchUsernameResponse> callback, Model model) {
            super(AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/search_username",
                    new SearchUsernameRequest(username),
                    new TypeToken<SearchUsernameRequest>() {}.getType(),
                    new TypeToken<SearchUsernameResponse>() {}.getType(),
                    callback, TAG, model);
        }
    }

    public void validateUsername(String username, QueuedNetworkCallback<SearchUsernameResponse> callback)
    {
        checkState();
        // Sends the username to the search endpoint; the response reaches the caller through the
        // callback passed here.
        SearchUsernameTask task = new SearchUsernameTask(username, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

}
