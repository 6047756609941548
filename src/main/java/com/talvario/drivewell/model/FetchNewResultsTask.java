/*
 * Runs a scheduled job's work off the main thread: it downloads and records the drive list,
 * updates geocodes, makes sure AWS tokens exist and refreshes downloads. It then tells the
 * JobService whether to retry. The Boolean from doInBackground is that retry flag, which
 * onPostExecute passes to jobFinished.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AppServerAwsTokensTask;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.reflect.TypeToken;

/**
 * AsyncTask that fetches new trip results for a scheduled job.
 */
public class FetchNewResultsTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "FetchNewResultsTask";
    private final JobService jobService;
    private final JobParameters jobParameters;
    private final FetchNewResultsModel mModel;

    public FetchNewResultsTask(JobService jobService, JobParameters jobParameters) {
        this.jobService = jobService;
        this.jobParameters = jobParameters;
        mModel = new FetchNewResultsModel(jobService);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        GetDriveListTask getDriveListTask = new GetDriveListTask(jobService);
        NetworkResultStatus driveListResult = getDriveListTask.makeRequest();
        if (driveListResult != NetworkResultStatus.SUCCESS) {
            // Example: a 404 returns false, so the job is not retried. A 503, or any other failure
            // outside 400 to 499, returns true to ask for a retry.
            if (getDriveListTask.getCode() >= 400 && getDriveListTask.getCode() < 500) {
                // server rejected => failure
                CLog.w(TAG, "server rejected code=" + getDriveListTask.getCode());
                return false;
            }
            return true;
        }
        // The drive list is stored only after a successful request, together with the server's
        // processing sequence.
        mModel.getTripManager().recordDriveList(getDriveListTask.getResponse().drives, getDriveListTask.getResponse().processingSequence, TAG);

        // pull down geocodes
        mModel.getTripManager().getGeocodeManager().update();

        AppServerAwsTokensTask awsTokensTask = new AppServerAwsTokensTask(jobService);
        // A token request is made only when no tokens are cached. If that request fails, the job
        // asks for a retry before downloads are refreshed.
        if (AwsTokens.get() == null  && awsTokensTask.makeRequest() != NetworkResultStatus.SUCCESS) {
            CLog.w(TAG, "Failed to refresh AWS tokens");
            return true;
        }
        mModel.getTripManager().getDownloadManager().refresh();

        return false; // no failure
    }

    @Override
    protected void onPostExecute(Boolean needRetry) {
        // Runs on the main thread once doInBackground returns; true asks the dispatcher to
        // reschedule the job.
        jobService.jobFinished(jobParameters, needRetry);
    }



    private static class GetDriveListTask extends AppServerTask<Void, TripListResponse> {

        public GetDriveListTask(Context context) {
            super(context, null, null, new TypeToken<TripListResponse>() {
            }.getType());

            // Sends the sequence number stored under the drive-list key as the processing_sequence
            // parameter.
            addParameter("processing_sequence", "" + getSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE"));
        }

        @Override
        public NetworkResultStatus handleResult(TripListResponse response) {
            // Any parsed response counts as success. Failures are judged by the caller through
            // getCode, since handleNetworkError does nothing.
            return NetworkResultStatus.SUCCESS;
        }

        @Override
        public void handleNetworkError(int code) {
        }

        @Override
        public String getPath() {
            return "/mobile/v3/get_drive_list";
        }

        @Override
        public String getTag() {
            return TAG;
        }
    }
}
