/*
 * Wraps the app server's driving tips, badges and rewards endpoints, and keeps the last successful
 * results on the device for offline reads. The pull, push and claim methods build an
 * AppServerAsyncTask subclass and pass it to the model's task scheduler. When a response reports
 * success, the task's end callback writes it to a JSON cache or, for balances, to a shared
 * preference. The load methods later read those caches on a new thread, post the result on the
 * event bus and hand it to the caller's callback on the UI thread. getRewardsBalance reads the
 * cached preference directly.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.ClaimBadgeResponse;
import com.talvario.drivewell.model.types.ClaimBadgesRequest;
import com.talvario.drivewell.model.types.ClaimRewardRequest;
import com.talvario.drivewell.model.types.ClaimRewardResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DrivingTips;
import com.talvario.drivewell.model.types.GetRewardsBalanceResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

public class ScoreManager extends AbstractManager {

    static private final String TAG = "ScoreManager";

    /**
     * Storage keys shared by the network tasks that write the caches and the loaders or getters
     * that read them; renaming one breaks the link between writer and reader.
     */
    private static final String BADGES_JSON = "com.talvario.drivewell.PROFILE_BADGES";
    private static final String DRIVING_TIPS_JSON = "com.talvario.drivewell.DRIVING_TIPS_JSON";
    private static final String PREF_REWARDS_BALANCE = "com.talvario.drivewell.PREF_REWARDS_BALANCE";

    /**
     * Runs the in-memory setup at construction, and onAuthStateChange runs it again after
     * deregistration.
     */
    ScoreManager(Model sf) {
        super(sf);

        initializeInMemoryObjects();
    }

    @Override
    void onStart() {
        super.onStart();
    }

    /*
     * REST QUERIES
     */

    public void pullDrivingTips(Delay delay, QueuedNetworkCallback<DrivingTips> callback) {
        // Schedules the tips download, postponed by delay; a successful result is cached under
        // DRIVING_TIPS_JSON for loadDrivingTips to pick up.
        checkState();
        GetDrivingTipsTask incProf = new GetDrivingTipsTask(callback, mModel);
        mModel.getTaskScheduler().runTask(incProf, delay, callback);
    }

    public void pullBadges(Delay delay, QueuedNetworkCallback<BadgesResponse> callback){
        checkState();
        GetBadgesTask getBadges = new GetBadgesTask(callback, mModel);
        mModel.getTaskScheduler().runTask(getBadges, delay, callback);
    }

    /**
     * Unlike the other requests, the badge claim goes through runUniqueTask and takes no delay
     * argument.
     */
    public void pushClaimBadge(ClaimBadgesRequest request, QueuedNetworkCallback<ClaimBadgeResponse> callback){
        checkState();
        ClaimBadgeTask claimBadge = new ClaimBadgeTask(request, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(claimBadge, callback);
    }

    /**
     * Convenience overload: the cache is still read and posted on the bus, but no callback is
     * passed on.
     */
    public void loadDrivingTips() {
        loadDrivingTips(null);
    }

    public void loadDrivingTips(Callback<DrivingTips> callback) {
        checkState();
        LoadDrivingTipsTask task = new LoadDrivingTipsTask(callback);
        // A plain thread keeps the JSON file read and parse off the calling thread; each call
        // starts its own thread, with no pooling.
        new Thread(task).start();
    }

    public void loadBadges(){
        loadBadges(null);
    }

    public void loadBadges(Callback<BadgesResponse> callback ){
        checkState();
        LoadBadgesTask task = new LoadBadgesTask(callback);
        new Thread(task).start();
    }


    /**
     * @param delay to postpone the operation
     */
    public void pullRewardsBalance(Delay delay, QueuedNetworkCallback<GetRewardsBalanceResponse> callback) {
        checkState();
        GetRewardsBalanceTask task = new GetRewardsBalanceTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Returns 0f until a balance task or a claim task has succeeded and stored a value. A stored
     * value of 0 looks the same as no value.
     */
    public float getRewardsBalance() {
        return Sp.get()
                .getFloat(PREF_REWARDS_BALANCE, 0f);
    }

    public void claimReward(ClaimRewardRequest request, QueuedNetworkCallback<ClaimRewardResponse> callback) {
        checkState();
        ClaimRewardTask task = new ClaimRewardTask(request, callback, mModel);
        // Delay.NONE asks the scheduler to run the claim without postponement, unlike the pull
        // methods, which take a caller-chosen delay.
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    private void initializeInMemoryObjects() {
    }

    /**
     * Reads the cached tips. It only reports when a cache entry exists, so with nothing cached
     * neither the bus nor the callback hears anything.
     */
    class LoadDrivingTipsTask implements Runnable {
        final Callback<DrivingTips> callback;

        @Override
        public void run() {
            // The anonymous TypeToken subclass keeps the full generic type at runtime so Gson can
            // deserialize into DrivingTips.
            DrivingTips tips = loadFromJson(TAG, DRIVING_TIPS_JSON, new TypeToken<DrivingTips>(){}.getType());

            if (tips != null) {
                BusProvider.getInstance().post(tips);

                postToUiThread(callback, tips);
            }
        }

        public LoadDrivingTipsTask(Callback<DrivingTips> callback) {
            this.callback = callback;
        }

    }

    class GetDrivingTipsTask extends AppServerAsyncTask<Void, DrivingTips> {
        public static final String TAG = "GetDrivingTipsTask";

        GetDrivingTipsTask(QueuedNetworkCallback<DrivingTips> callback, Model model) {
           super(HttpMethod.GET, "/mobile/v3/get_tips", null, null, new TypeToken<DrivingTips>(){}.getType(), callback, "GetDrivingTipsTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(DrivingTips response) {

            // Only successful responses overwrite the cache, so a failed request leaves the last
            // good tips in place.
            if(response.isSuccess) {
                saveToJson(TAG, DRIVING_TIPS_JSON, response, new TypeToken<DrivingTips>(){}.getType());
            }
        }
    }

    class GetRewardsBalanceTask extends AppServerAsyncTask<Void, GetRewardsBalanceResponse> {
        public static final String TAG = "GetRewardsBalanceTask";

        public GetRewardsBalanceTask(QueuedNetworkCallback<GetRewardsBalanceResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_rewards_balance", null, null, new TypeToken<GetRewardsBalanceResponse>(){}.getType(), callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(GetRewardsBalanceResponse response) {
            if (response.isSuccess) {
                // The balance is narrowed to float for storage; for example, a server balance of
                // 12.5 is stored as 12.5f and returned as such by getRewardsBalance.
                Sp.putSharedPreference(PREF_REWARDS_BALANCE, response.balance.floatValue(), TAG);
            }
        }
    }

    class ClaimRewardTask extends AppServerAsyncTask<ClaimRewardRequest, ClaimRewardResponse> {
        private static final String TAG = "ClaimRewardTask";

        public ClaimRewardTask(ClaimRewardRequest claim, QueuedNetworkCallback<ClaimRewardResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/claim_reward", claim, new TypeToken<ClaimRewardRequest>(){}.getType(), new TypeToken<ClaimRewardResponse>(){}.getType(), callback, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(ClaimRewardResponse response) {
            if (response.isSuccess) {
                // The claim response carries the new balance, so the cached value is refreshed
                // without a separate pullRewardsBalance call.
                Sp.putSharedPreference(PREF_REWARDS_BALANCE, response.balance.floatValue(), TAG);
            }
        }
    }

    class ClaimBadgeTask extends AppServerAsyncTask<ClaimBadgesRequest, ClaimBadgeResponse> {
        private static final String TAG = "ClaimBadgeTask";

        ClaimBadgeTask(ClaimBadgesRequest claim, QueuedNetworkCallback<ClaimBadgeResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/claim_badges", claim, new TypeToken<ClaimBadgesRequest>(){}.getType(), new TypeToken<ClaimBadgeResponse>(){}.getType(), callback, TAG,  model);
        }

        @Override
        protected void doInBackgroundEndCallback(ClaimBadgeResponse response) {
            if (response.isSuccess) {
                // The claim response is written under BADGES_JSON, the key LoadBadgesTask reads,
                // using the BadgesResponse type for serialization.
                saveToJson(TAG, BADGES_JSON, response, new TypeToken<BadgesResponse>(){}.getType());
            }
        }
    }

    class GetBadgesTask extends AppServerAsyncTask<Void, BadgesResponse> {
        public static final String TAG = "GetBadgesTask";

        public GetBadgesTask(QueuedNetworkCallback<BadgesResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_badges", null, null, new TypeToken<BadgesResponse>(){}.getType(), callback, TAG,  model);
        }

        @Override
        protected void doInBackgroundEndCallback(BadgesResponse response) {
            if (response.isSuccess) {
                saveToJson(TAG, BADGES_JSON,response,new TypeToken<BadgesResponse>(){}.getType());
            }
        }
    }

    class LoadBadgesTask implements Runnable {
        final Callback<BadgesResponse> callback;

        public LoadBadgesTask(Callback<BadgesResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            BadgesResponse response = loadFromJson(TAG,BADGES_JSON,new TypeToken<BadgesResponse>(){}.getType());

            if (response != null) {
                BusProvider.getInstance().post(response);
            }
            // Unlike LoadDrivingTipsTask, this always reaches postToUiThread, passing null when
            // nothing is cached; only the bus post is skipped for null.
            postToUiThread(callback, response);
        }
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        // Only DEREGISTERED triggers the in-memory reset; every other auth state change is ignored
        // here.
        switch (change){
            case DEREGISTERED:
                initializeInMemoryObjects();
                break;
            default:
                break;
        }
    }
}
