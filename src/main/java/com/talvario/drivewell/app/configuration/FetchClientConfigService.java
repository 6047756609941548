package com.talvario.drivewell.app.configuration;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.service.CLog;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * One job class serves both scheduled tags. It fetches whichever type was last set through
 * setFetchConfigType.
 */
public class FetchClientConfigService extends JobService {

    public static final String TAG = "FetchClientConfigService";

    public static final String ONE_SHORT_JOB_NAME = "FetchClientConfigService_SINGLE";
    public static final String REPEATING_JOB_NAME = "FetchClientConfigService_REPEATING";

    /**
     * Static so the scheduling code and the job share it. Later calls replace it before earlier
     * jobs fire.
     */
    static ConfigType mRequestedConfigConfiguration = ConfigType.EMBEDDED_COMPANY_CONFIG;

    private static final Object sConfigTypeLock = new Object();

    public static void setFetchConfigType(final ConfigType type) {
        synchronized (sConfigTypeLock) {
            mRequestedConfigConfiguration = type;
        }
    }

    /**
     * The entry point to your Job. Implementations should offload work to another thread of execution
     * as soon as possible.
     * <p><p>
     * This function runs on the main thread, as such if the fetch would take some time to perform it
     * is critical that it is done off the main thread.  Best attempts are made to ensure this.
     *
     * @return whether there is more work remaining.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        // The callbacks below read mRequestedConfigConfiguration when they run, not when the fetch
        // starts.
        synchronized (sConfigTypeLock) {
            DwApplication app = (DwApplication) getApplication();

            final String jobKey = jobParameters.getTag();

            if (mRequestedConfigConfiguration != null) {

                CLog.i(TAG, "Executing fetch for " + mRequestedConfigConfiguration);

                // The requested type must have a provider registered in mClientConfigManager.
                if (!DwApplication.mClientConfigManager.getProvider(mRequestedConfigConfiguration).fetchIsSafeForMainthread()) {


                    FetchClientConfigService service = this;

                    DwApplication.mClientConfigManager.getProvider(mRequestedConfigConfiguration)
                            .fetchConfiguration(
                                    (final ClientConfiguration s) -> {
                                        CLog.i(TAG, "Job tag:  [" + jobKey + "] Finished fetch of " + mRequestedConfigConfiguration);
                                        service.finish(jobParameters);
                                    },
                                    (final Throwable t) -> {
                                        CLog.e(TAG, "Job tag:  [" + jobKey + "] Errors in backgroud synch: " + mRequestedConfigConfiguration, t);
                                        service.finish(jobParameters);
                                    });

                    // True keeps the job alive until finish() runs. Both callbacks call it, so
                    // success and failure each end the job.
                    return true;

                } else {
                    // Runs on the main thread. The result is not used here, and the job ends at
                    // the return below.
                    DwApplication.mClientConfigManager
                            .getProvider(mRequestedConfigConfiguration)
                            .fetchConfiguration();
                }
            }
            return false;
        }
    }

    public void finish(JobParameters jobParameters) {
        // False asks the scheduler not to reschedule this run.
        jobFinished(jobParameters, false);
    }

    /**
     * Called when the scheduling engine has decided to interrupt the execution of a running job, most
     * likely because the runtime constraints associated with the job are no longer satisfied.
     * <p>
     * <p>Return whether the job should be retried (subject to the retry policy specified in the
     * constraints.
     *
     * @param job the job being stopped
     * @return false, the job is not retried
     */
    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

}
