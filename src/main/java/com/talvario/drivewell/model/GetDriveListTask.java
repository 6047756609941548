/*
 * Pulls the drive list from the app server and, on success, brings local trip state up to date in
 * the background. It stores the returned processing sequence for the next request, records the
 * drives and reverse-geocodes trip endpoints. It then starts downloads when something changed,
 * files are missing, or the pull asked for no delay. Downloads start only once AWS tokens are
 * available, either already cached or fetched by a token request on the spot.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AppServerAwsTokensTask;
import com.google.gson.reflect.TypeToken;

class GetDriveListTask extends AppServerAsyncTask<Void, TripListResponse> {

    public static final String TAG = "GetDriveListTask";

    static final String DRIVE_LIST_SEQUENCE = "com.talvario.drivewell.DRIVE_LIST_SEQUENCE";

    private final Delay mDelay;
    final Model mModel;

    /*
     * Results
     */
    private boolean mChange = false;
    /**
     * Outcome flags set by doInBackgroundEndCallback: mChange tells whether recording the list
     * changed local trips, and this one whether downloads are still required.
     */
    private boolean mMissingDownloads = false;

    public GetDriveListTask(Delay delay, QueuedNetworkCallback<TripListResponse> callback, Model model) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_list", null, null,
                new TypeToken<TripListResponse>() {}.getType(), callback, TAG, model);
        mModel = model;
        mDelay = delay;
    }

    @Override
    protected void doInBackgroundStartCallback() {
        addParameter("processing_sequence", ""+getSequenceNumber(DRIVE_LIST_SEQUENCE));
    }

    @Override
    protected void doInBackgroundEndCallback(TripListResponse result) {
        if (result.isSuccess) {
            setSequenceNumber(DRIVE_LIST_SEQUENCE, result.processingSequence);
            mChange = mModel.getTripManager().recordDriveList(result.drives, result.processingSequence, TAG);

            mMissingDownloads = mModel.getTripManager().isS3DownloadRequired();

            if (mChange) {
                if (mModel.isAuthenticated()) {
                    // Listeners hear about remote metadata changes only while the user is
                    // authenticated.
                    BusProvider.getInstance().post(TripListChange.REMOTE_METADATA);
                }
            }

            boolean updated = mMissingDownloads;
            // Runs on every successful pull, changed or not, and holds up this background step
            // until all pending lookups finish.
            mModel.getTripManager().getGeocodeManager().update();

            if (mChange || mMissingDownloads || mDelay == Delay.NONE) {
                StringBuilder report = new StringBuilder();
                report.append(mTaskId+" downloading new results reason=");
                if (mChange) {
                    report.append(" change");
                }
                if (mMissingDownloads) {
                    report.append(" missingDownloads");
                }
                if (mDelay == Delay.NONE) {
                    report.append(" Delay.NONE");
                }
                CLog.i(TAG, report.toString());

                AppServerAwsTokensTask task = new AppServerAwsTokensTask(mModel.getContext());
                // Cached tokens skip the network call. Otherwise a token request must succeed
                // first, or the refresh is skipped for this pull.
                if (AwsTokens.get() != null || task.makeRequest() == NetworkResultStatus.SUCCESS) {
                    mModel.getTripManager().getDownloadManager().refresh();
                }

            }
        }
    }

    /**
     * Empty, so nothing runs on the UI thread; all the work happens in doInBackgroundEndCallback.
     */
    @Override
    protected void onPostExecuteCallback(TripListResponse result) { }


}
