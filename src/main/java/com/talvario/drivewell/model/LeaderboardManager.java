/*
 * Fetches the city and friends leaderboard and the category rankings from the app server, and
 * keeps the last successful response of each as JSON. Each data set has a pull path and a load
 * path. Pull schedules a server task through the model's task scheduler with a best-effort delay,
 * and on success the task saves the result under a storage key. Load reads that key on a new
 * thread, posts a non-null result on the event bus and passes it to the optional callback on the
 * UI thread. Both paths call checkState first.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.CategoryRankings;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

public class LeaderboardManager extends AbstractManager {

    private static final String TAG = "LeaderboardManager";

    /**
     * Storage key written by GetLeaderboardTask and read by LoadLeaderboardTask; the two must
     * match for a load to see the last pull.
     */
    private static final String LEADERBOARD_STATE_CITY_FRIENDS_JSON = "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON";
    /**
     * Plays the same role for category rankings and is shared by GetCategoryRankingsTask and
     * LoadCategoryRankingsTask.
     */
    private static final String CATEGORY_RANKINGS_JSON = "CATEGORY_RANKINGS_JSON";


    LeaderboardManager(Model model) {
        super(model);

    }

    @Override
    void onStart() {
        super.onStart();
    }

    @Override
    void onStop() {
        super.onStop();
    }


    /**
     * Pull the leaderboard.
     * @param delay the delay before execution (best effort)
     */
    public void pullLeaderboard(Delay delay) {
        pullLeaderboard(delay, null);
    }


    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        // Only deregistration is acted on; every other auth state is ignored.
        switch (state) {
            case DEREGISTERED:
                deregisterDevice();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onAppEvent(AppEvent event) {
    }


    private void deregisterDevice() {

    }


    public void loadLeaderboard() {
        loadLeaderboard(null);
    }

    /**
     * Load the leaderboard from non-volatile storage.  The callback is posted to the UI thread.
     */
    public void loadLeaderboard(Callback<Leaderboard> callback) {
        checkState();

        // Storage is read off the calling thread, so this returns before the data is loaded.
        new Thread(new LoadLeaderboardTask(callback)).start();
    }

    /**
     * Pull the leaderboard.
     * @param delay the delay before execution (best effort)
     * @param callback optional callback for the result
     */
    public void pullLeaderboard(Delay delay, QueuedNetworkCallback<Leaderboard> callback) {
        checkState();

        GetLeaderboardTask task = new GetLeaderboardTask(callback, mModel);

        // The same callback is given to both the task and the scheduler.
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }


    private class LoadLeaderboardTask implements Runnable {

        final Callback<Leaderboard> callback;

        public LoadLeaderboardTask(Callback<Leaderboard> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            Leaderboard result = (Leaderboard) loadFromJson(TAG, LEADERBOARD_STATE_CITY_FRIENDS_JSON, new TypeToken<Leaderboard>() {
            }.getType());

            // A null result is not put on the bus, but the callback still receives it.
            if (result != null) {
                BusProvider.getInstance().post(result);
            }
            // callback is optional; the result is also posted on the bus
            postToUiThread(callback, result);
        }
    }


    private class GetLeaderboardTask extends AppServerAsyncTask<Void, Leaderboard> {

        public static final String TAG = "GetLeaderboardTask";
        final Model mModel;

        GetLeaderboardTask(QueuedNetworkCallback<Leaderboard> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_leaderboard", null, null,
                    new TypeToken<Leaderboard>() {
                    }.getType(), callback, TAG, model);

            mModel = model;
        }

        @Override
        protected void doInBackgroundStartCallback() {
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        protected void doInBackgroundEndCallback(Leaderboard result) {
            // Failed responses are not saved, so the last good leaderboard stays in storage.
            if (result.isSuccess) {
                saveToJson(TAG, LEADERBOARD_STATE_CITY_FRIENDS_JSON, result, new TypeToken<Leaderboard>() {}.getType());
            }
        }

    }





    /**
     * Schedules category rankings the same way pullLeaderboard schedules the leaderboard.
     */
    public void pullCategoryRankings(Delay delay, QueuedNetworkCallback<CategoryRankings> callback) {
        checkState();

        GetCategoryRankingsTask task = new GetCategoryRankingsTask(callback, mModel);

        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    
    public void loadCategoryRankings() {
        loadCategoryRankings(null);
    }

    public void loadCategoryRankings(Callback<CategoryRankings> callback) {
        checkState();

        new Thread(new LoadCategoryRankingsTask(callback)).start();
    }


    private class LoadCategoryRankingsTask implements Runnable {

        final Callback<CategoryRankings> callback;

        public LoadCategoryRankingsTask(Callback<CategoryRankings> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            CategoryRankings result = (CategoryRankings) loadFromJson(TAG, CATEGORY_RANKINGS_JSON, new TypeToken<CategoryRankings>() {
            }.getType());

            // As with the leaderboard, only a non-null result reaches the bus.
            if (result != null) {
                BusProvider.getInstance().post(result);
            }
            // callback is optional; the result is also posted on the bus
            postToUiThread(callback, result);
        }
    }


    private class GetCategoryRankingsTask extends AppServerAsyncTask<Void, CategoryRankings> {

        public static final String TAG = "GetCategoryRankingsTask";

        GetCategoryRankingsTask(QueuedNetworkCallback<CategoryRankings> callback, Model model) {
            // Category rankings come from the friend leaderboard endpoint.
            super(HttpMethod.GET, "/mobile/v3/get_friend_leaderboard", null, null,
                    new TypeToken<CategoryRankings>() {
                    }.getType(), callback, TAG, model);
        }

        @Override
        protected void doInBackgroundStartCallback() {
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        protected void doInBackgroundEndCallback(CategoryRankings result) {
            // As with the leaderboard, only successful responses overwrite the saved copy.
            if (result.isSuccess) {
                saveToJson(TAG, CATEGORY_RANKINGS_JSON, result, new TypeToken<CategoryRankings>() {}.getType());
            }
        }
    }


}
