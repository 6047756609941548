/*
 * Runs the upload job queued by SvrTagHandler. It rebuilds an SvrAlert from the job extras and
 * sends it to the app server from a background AsyncTask. It then tells the dispatcher whether the
 * job should be retried. onStartJob returns before the request finishes, and jobFinished is called
 * later from onPostExecute on the main thread.
 */
package com.talvario.drivewell.service.svr;

import android.os.AsyncTask;
import android.os.Bundle;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.StolenVehicleAlertTask;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.SvrAlert;
import com.talvario.drivewell.service.types.SvrBeaconType;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

public class SvrUploadJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        CmtService.init(this, "SvrUploadJobService");
        new SvrUploadTask(this, job).execute();
        // Returning true keeps the job open until onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        CLog.w("SvrUploadJobService", "onStopJob");
        // Returning true asks the dispatcher to reschedule a job that was stopped before it
        // finished.
        return true;
    }

    private static class SvrUploadTask extends AsyncTask<Void, Void, Boolean> {

        private final SvrAlert alert;
        private final JobService service;
        private final JobParameters jobParams;

        /**
         * A missing location key leaves location null; JSON that fails to parse is logged, and the
         * alert is sent without a location.
         */
        SvrUploadTask(JobService service, JobParameters job) {
            this.service = service;
            this.jobParams = job;
            Bundle b = job.getExtras();
            String mac = b.getString("mac");
            long ts = b.getLong("ts");
            int beaconInt = b.getInt("beacon");
            Location location = null;
            if (b.containsKey("location")) {
                String locationJson = b.getString("location");
                try {
                    location = CmtService.getGson().fromJson(locationJson, new TypeToken<Location>(){}.getType());
                } catch (JsonSyntaxException e) {
                    CLog.e("SvrUploadJobService", "Failed to parse location " + locationJson, e);
                }
            }
            alert = new SvrAlert(ts, mac, location, SvrBeaconType.getBeaconType(beaconInt));
            CLog.i("SvrUploadJobService", "sending " + alert);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            StolenVehicleAlertTask task = new StolenVehicleAlertTask(service, alert);
            NetworkResultStatus result = task.makeRequest();
            if (result != NetworkResultStatus.SUCCESS) {
                if (task.getCode() >= 400 && task.getCode() < 500) {
                    CLog.w("SvrUploadJobService", "sent " + alert + " rejected, code=" + task.getCode());
                    return false; // not recoverable even with retry
                } else {
                    CLog.i("SvrUploadJobService", "send " + alert +  " transient network error, code=" + task.getCode());
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishJob(result);
        }

        protected void finishJob(Boolean result) {
            service.jobFinished(jobParams, result);
        }
    }
}
