/*
 * Uploads recorded tick datasets to the backend. sync() only queues a callback. One background
 * thread takes callbacks in order and runs syncNow for each. syncNow registers tags, lets
 * TickCompressor move raw files into the uploads directory, uploads through AWS S3 when that
 * library is present and then through the proxy, and notifies the backend of finished trips.
 * Whether trip notifications are still owed is kept in shared preferences across runs. The
 * callback is told whether another run is needed.
 */
package com.talvario.drivewell.service.ticks;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FileUploader;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.logging.LogUploader;
import com.talvario.drivewell.service.logging.UploadCallback;
import com.talvario.drivewell.service.appserver.AppServerAwsTokensTask;
import com.talvario.drivewell.service.aws.AppServerFileUploader;
import com.talvario.drivewell.service.aws.AwsS3Uploader;
import com.talvario.drivewell.service.aws.TimestampedFile;
import com.talvario.drivewell.service.aws.UploaderException;
import com.talvario.drivewell.service.tag.TagDb;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.NetworkActivityTuple;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.types.UploadResult;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *
 * Responsible for uploading "tick" files.
 *
 *   Dataset files are written into the "fil" folder.
 *   They are moved to the "uploads" folder before upload to the backend.
 *
 *   Tick uploads are requested through "sync()", either from "TickUploadJobService"
 *   or inline from addDataset. Requests are queued and handled one at a time
 *   on a single upload thread.
 *
 */
public class TickUploader {
    private static final String TAG = "TickUploader";

    /**
     * Created lazily by get() and kept for the life of the process.
     */
    private static TickUploader sTickUploader; // singleton
    private static final String HAS_PENDING_NOTIFICATIONS = "HAS_PENDING_NOTIFICATIONS";

    private final Context mContext;
    /**
     * Unbounded queue shared between callers of sync() and the upload thread. Each entry is one
     * sync request.
     */
    private final LinkedBlockingQueue<TickUploadCallback> mQueue = new LinkedBlockingQueue<>();
    /**
     * Stays null until the first sync() call. Only sync() assigns it, and sync() is synchronized,
     * so at most one upload thread is started.
     */
    private Thread mUploadThread;
    private final AppConfiguration mConfig;
    private final File mRawDatasetsDir;
    private final File mUploadsDir;
    private final TickBackendNotifier mNotifier;
    private final AppServerAwsTokensTask mAwsTokenRefresher;
    private final TagDb mTagDb;
    /**
     * Set once in the constructor by probing for an AWS SDK class, so the app works whether or not
     * that library is bundled.
     */
    private final boolean HAS_AWS_LIBRARY;

    private TickUploader(Context context) {
        mContext = context.getApplicationContext();
        mNotifier = TickBackendNotifier.getInstance(mContext);
        mTagDb = TagDb.get(mContext);
        mConfig = AppConfiguration.getConfiguration(mContext);
        mAwsTokenRefresher = new AppServerAwsTokensTask(context);
        mRawDatasetsDir = mContext.getDir("fil", Context.MODE_PRIVATE);
        mUploadsDir = mContext.getDir("uploads", Context.MODE_PRIVATE);
        boolean hasAws;

        // Logs what is already waiting in both directories at startup, which can include files
        // left by an earlier process.
        FileUtils.dumpDirList(TAG, mRawDatasetsDir, "ctor_rawFiles");
        FileUtils.dumpDirList(TAG, mUploadsDir, "ctor_waitingFiles");

        try {
            Class.forName("com.amazonaws.AmazonClientException");
            hasAws = true;
        } catch (ClassNotFoundException cnf) {
            hasAws = false;
            CLog.i(TAG, "Not using Aws");
        }
        HAS_AWS_LIBRARY = hasAws;
    }

    public static synchronized TickUploader get(Context context) {
        if (sTickUploader == null) {
            // Only the application context is kept, so an Activity or Service passed here is not
            // retained by the singleton.
            sTickUploader = new TickUploader(context.getApplicationContext());
        }
        return sTickUploader;
    }

    /**
     * Called when the user is no longer authenticated. It deletes all raw and waiting datasets and
     * closes the filter engine file, so nothing recorded under the old account is uploaded later.
     */
    private void deregisterDevice() {
        FileUtils.cleanDir(TAG, mRawDatasetsDir);
        FileUtils.cleanDir(TAG, mUploadsDir);

        CLog.i(TAG, "deregisterDevice FE file " + FilterEngineHolder.get(mContext).closeFile());
    }

    /**
     * AWS is used only if the SDK is present and the configuration does not force proxy-only
     * uploads. Otherwise every file goes through ProxyUploader.
     */
    private boolean useAwsUpload() {
        return HAS_AWS_LIBRARY && !mConfig.onlyUploadViaProxy();
    }

    /**
     * Counts every entry in the uploads directory, including files that uploadWaitingFiles would
     * later discard as unparseable.
     */
    public int getPendingUploadFileCount() {
        return mUploadsDir.listFiles().length;
    }

    /**
     * Closes the filter engine output file and queues it for upload
     *
     * @param tuple StartStopTuple
     * @param i Intent to be send locally after upload finishes
     */
    public void endTrip(StartStopTuple tuple, final Intent i) {
        // Trips recorded at any level other than LOW return here, without closing the filter
        // engine file or starting an upload.
        if (tuple.level != RecordingLevel.LOW) {
            return;
        }

        // The file is closed before the phantom check, so even a phantom trip's data is finalised
        // on disk. It stays there and is picked up by a later sync.
        String closedFile = FilterEngineHolder.get(mContext).closeFile();

        if (tuple.phantom) {
            CLog.i(TAG, "Postponing upload of phantom " + tuple);
            return;
        }

        BatteryTuple t = BatteryMonitor.get(mContext).read();
        if (t != null) {
            TelemetryLogger.logBattery(t);
        }

        addDataset(closedFile, tuple.driveId, i);
    }

    /**
     * Registers the dataset with the notifier and runs an inline sync. When that finishes, it
     * reschedules the job if needed and then requests a device log upload. Only after the log
     * upload completes is the caller's intent broadcast and the service possibly stopped.
     */
    public void addDataset(String closedFile, final String driveId, final Intent i) {
        mNotifier.addDataset(closedFile, driveId);

        sync(new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "addDataset: inline sync, tick upload needsReschedule=" + needsReschedule +
                        " driveId=" + StringUtils.getShortenedString(driveId));

                // The job is scheduled only when needed. Nothing is cancelled when the inline sync
                // already completed everything.
                if (needsReschedule) {
                    TickUploadJobService.scheduleTripUpload(mContext, needsReschedule);
                }

                LogUploader.getInstance(mContext).requestUpload(new UploadCallback() {
                    @Override
                    public void onComplete(boolean deviceLogReschedule) {

                        if (i != null) {
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        }

                        // The stop request is sent only when the device log upload has nothing
                        // left to retry. Otherwise the service is left running for the retry.
                        if (!deviceLogReschedule) {
                            CLog.i(TAG, "addDataset: inline sync, device log upload, needsReschedule=" + deviceLogReschedule);
                            stopService(mContext);
                        }
                    }
                });
            }
        });
    }

    private void stopService(Context context) {
        Intent intent = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
        // The stop delay extra is 2 when only the external drive detector is active and 0
        // otherwise.
        intent.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", mConfig.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_ONLY ? 2 : 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Compares the age of the oldest raw dataset file with the configured limit. For example, with
     * a limit of 86400000 ms and an oldest file 90000000 ms old, it returns true. A limit of zero
     * or less disables the check.
     */
    public boolean hasOldTickFiles() {
        long delta = FileUtils.getAgeOfOldestFile(mRawDatasetsDir);
        long maxAgeMillis = mConfig.getMaxForceTickUploadAge();

        if (maxAgeMillis <= 0) {
            return false; // feature turned off!
        }

        if (delta > maxAgeMillis) {
            CLog.w(TAG, "hasOldTickFiles true: " + delta + " > " + maxAgeMillis);
            return true;
        } else {
            return false;
        }
    }

    //
    // Queues a sync request; the upload thread is started on first use.
    //
    public synchronized void sync(@NonNull TickUploadCallback cb) {
        // The request is queued before the thread check, so the first request is already waiting
        // when the new thread first calls take().
        mQueue.add(cb);
        if (mUploadThread == null) {
            mUploadThread = new Thread(new UploadRunnable(), TAG);
            mUploadThread.start();
        }
    }

    /**
     * Runs one full sync on the upload thread and reports through cb.finished(needsReschedule).
     * Every return path calls finished, so the job service's jobFinished is always reached.
     */
    private void syncNow(TickUploadCallback cb) {

        //
        // Stop if unauthed
        //
        if (!mConfig.isAuthenticated()) {
            // Local data is wiped, and false is reported so no retry is scheduled for a logged-out
            // user.
            deregisterDevice();
            if (cb != null) {
                cb.finished(false);
            }
            return;
        }

        //
        // register the tags
        //
        mTagDb.registerTags();

        //
        // Prepare raw dataset files for upload and stop if the FE file is not ready
        //
        boolean needsReschedule;
        boolean dataUploadHappened;
        boolean pendingEndOfTripNotification;

        // TickCompressor moves raw files into the uploads directory, splitting them by the
        // configured maximum upload size. A false result means the filter engine file is still
        // being written, so the sync retries later.
        if (!new TickCompressor(mNotifier, mRawDatasetsDir, mUploadsDir, mConfig.getMaxTickUploadFileSize()).run()) {
            CLog.i(TAG, "" + cb.id + " sync giving up for now because FE file is not ready");
            cb.finished(true);
            return;
        }

        // With no network, the run ends here with a retry request unless some raw file is older
        // than the force-upload age. In that case the run goes on and attempts the uploads anyway.
        if (!hasOldTickFiles() && !ConnectionManager.get(mContext).isNetworkAvailable()) {
            CLog.i(TAG, "" + cb.id + " sync only performing local operations");
            cb.finished(true);
            return;
        }

        // Despite its name, this holds whether files are waiting to be uploaded. It is recomputed
        // after uploading, so it ends up meaning that files are still pending.
        dataUploadHappened = getPendingUploadFileCount() > 0;

        // Defaults to true when never stored, so the first sync always tries to notify the
        // backend.
        pendingEndOfTripNotification = Sp.get(mContext).getBoolean(HAS_PENDING_NOTIFICATIONS, true);

        boolean sendTripListUpdatedMessage = false;

        // we need to have a valid set of AWS tokens before uploading
        if (AwsTokens.get() == null && useAwsUpload() && mAwsTokenRefresher.makeRequest() != NetworkResultStatus.SUCCESS) {
            // This branch is reached only when no token is cached, AWS is in use and the refresh
            // fails. Uploads and notifications are then skipped for this run. Files that are still
            // waiting keep dataUploadHappened true, so a retry is requested.
            CLog.w(TAG, "" + cb.id + " Failed to refresh AWS tokens");
        } else {
            //
            // Upload waiting files
            //
            if (dataUploadHappened) {
                UploadResult res = uploadWaitingFiles(cb.id);
                // Any successful upload means new trip data reached the backend. A notification is
                // then forced, and listeners are told the trip list changed.
                if (res.uploadedDatasets.size() > 0) {
                    pendingEndOfTripNotification = true;
                    sendTripListUpdatedMessage = true;
                }

                dataUploadHappened = getPendingUploadFileCount() > 0;
            }

            //
            // Notify the backend, and try again later if
            //  All pending trip notifications do not successfully go out
            //  There was more trip data in the device waiting to be uploaded.
            //
            if (pendingEndOfTripNotification) {
                // notifyBackend's result is stored as the new pending flag. A true result means
                // some notifications are still outstanding.
                pendingEndOfTripNotification = mNotifier.notifyBackend(useAwsUpload());
                if (!pendingEndOfTripNotification) {
                    sendTripListUpdatedMessage = true;
                }
            }

            // Datasets are synced with the notifier only after every notification has gone out.
            if (!pendingEndOfTripNotification) {
                mNotifier.syncDatasets();
            }

            if (sendTripListUpdatedMessage) {
                Intent i = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            }
        }

        //
        // Log network activity
        //
        NetworkActivityTuple t = NetworkActivityTuple.getTuple();
        // getTuple may return null, in which case there is nothing to log.
        if (t != null) {
            TelemetryLogger.logNetworkActivity(t);
        }

        boolean pendingLastDrive = mNotifier.getLastDriveDataset() != null;

        // The pending flag is saved even when the AWS token refresh failed, so the next run
        // resumes notifying.
        Sp.get(mContext)
                .edit()
                .putBoolean(HAS_PENDING_NOTIFICATIONS, pendingEndOfTripNotification)
                .apply();

        // Any one reason is enough to retry. For example, if all files were uploaded and notified
        // but a last-drive dataset still exists, the result is true.
        needsReschedule = dataUploadHappened ||
                pendingEndOfTripNotification ||
                pendingLastDrive;

        CLog.i(TAG, "" + cb.id + " sync ended needsReschedule=" + needsReschedule +
                " pendingUploads=" + dataUploadHappened +
                " pendingNotifications=" + pendingEndOfTripNotification +
                " lastDriveExists=" + pendingLastDrive);

        cb.finished(needsReschedule);
    }

    /**
     * Upload files to tick upload server.
     *
     * individual file only retry two weeks upon failure.
     *
     * @param cbId callbackId
     * @return upload result with the create times of the uploaded files
     */
    private UploadResult uploadWaitingFiles(int cbId) {
        // The createTime values of uploaded files are collected here, in upload order.
        List<String> uploadedDatasets = new ArrayList<>();
        boolean morePendingFilesMayExist = false;
        Long totalTickUploadBytes = 0L;

        FileUtils.dumpDirList(TAG, mUploadsDir, cbId + " uploadWaitingFiles");

        File[] allFiles = mUploadsDir.listFiles();

        // This is true whenever the directory held any file at the start, even if every file is
        // then uploaded. It is not updated after the uploads.
        morePendingFilesMayExist = allFiles.length != 0;

        if (!morePendingFilesMayExist) {
            return new UploadResult(uploadedDatasets, morePendingFilesMayExist, totalTickUploadBytes);
        }

        List<TimestampedFile> timestampedFiles = new ArrayList<>();

        // Files that TimestampedFile cannot parse are deleted at once, since they could never be
        // uploaded.
        for (File f : allFiles) {
            TimestampedFile tsf = TimestampedFile.fromFile(f, TAG);
            if (tsf == null) {
                f.delete();
            } else {
                timestampedFiles.add(tsf);
            }
        }

        // The files are sorted by TimestampedFile's natural ordering. Both uploaders go through
        // them in that order and stop at the first file that cannot be uploaded.
        Collections.sort(timestampedFiles);

        // Upload via AWS
        if (timestampedFiles.size() > 0 && useAwsUpload()) {
            // upload() removes each uploaded or discarded file from the list, so only the
            // leftovers reach the proxy pass.
            totalTickUploadBytes += upload(cbId, timestampedFiles, uploadedDatasets, new AwsS3Uploader());
        }

        // Upload the remaining files via proxy
        if (timestampedFiles.size() > 0) {
            // The proxy pass also runs when AWS was skipped, in which case every file goes through
            // it.
            CLog.i(TAG, "" + cbId + " Switching to proxy " + getProxyBaseUrl());
            totalTickUploadBytes += upload(cbId, timestampedFiles, uploadedDatasets, new ProxyUploader());
        }

        if (allFiles.length > 0) {
            CLog.i(TAG, "" + cbId + " uploaded " + uploadedDatasets.size() + "/" + allFiles.length + " files, " +
                    " oldest=" + (uploadedDatasets.size() == 0 ? "null" : "" + uploadedDatasets.get(0)));
        }

        return new UploadResult(uploadedDatasets, morePendingFilesMayExist, totalTickUploadBytes);
    }

    /**
     * Uploads the files in list order with the given uploader and returns the bytes sent. Each
     * uploaded file is recorded, deleted and removed from the list. A failed file that isFailed
     * judges hopeless is deleted and skipped. Any other failure stops the loop, leaving that file
     * and every later one for the next uploader or the next run.
     */
    private long upload(int cbId, List<TimestampedFile> timestampedFiles, List<String> uploadedDatasets, FileUploader fu) {
        long uploadedBytes = 0;
        for (Iterator<TimestampedFile> it = timestampedFiles.iterator(); it.hasNext();) {
            TimestampedFile minTf = it.next();
            boolean success = false;
            try {
                success = fu.uploadFile(cbId, minTf.file);
                if (success) {
                    uploadedDatasets.add("" + minTf.createTime);
                    // The length is read before the file is deleted below, since it would read as
                    // 0 after deletion.
                    uploadedBytes += minTf.file.length();
                    minTf.file.delete();
                    it.remove();
                }
            } catch (UploaderException e) {
                CLog.e(TAG , "" + cbId + " UploaderException", e);
            }
            // An UploaderException is treated the same as a false return: the file is either
            // discarded or the loop stops.
            if (!success) {
                if (isFailed(cbId, minTf)) {
                    minTf.file.delete();
                    it.remove();
                } else {
                    CLog.i(TAG, "" + cbId + " Stopping uploads");
                    break;
                }
            }
        }
        return uploadedBytes;
    }

    // Decide whether to give up on a file. Both the file modification time and the internal createTime must be
    // more than two weeks old, or both more than three days in the future.
    private boolean isFailed(int cbId, TimestampedFile minTf) {
        // Works in seconds throughout. The file age comes from the wall clock, while the timestamp
        // age comes from Clock.now() and the file's createTime, which is treated as seconds. For
        // example, with both 15 days old, 1296000 > 1209600 and the file is given up on. If only
        // one of them is old, the file is kept.
        File f = minTf.file;
        long fileAge = System.currentTimeMillis() - f.lastModified();
        fileAge /= 1000; // seconds
        final long now = Clock.now();
        long timestampAge = now / 1000 - minTf.createTime;
        final long twoWeeks = 14 * 86400;
        final long threeDays = 3 * 86400;

        // A negative age means the time lies in the future. Both ages must be more than three days
        // ahead before the file is tossed.
        if (fileAge > twoWeeks && timestampAge > twoWeeks) {
            CLog.e(TAG, "" + cbId + " Failed to upload " + f.getName());
            return true;
        } else if (fileAge < -threeDays && timestampAge < -threeDays) {
            CLog.e(TAG, "" + cbId + " Tossing file with ts too far in future " + f.getName());
            return true;
        }
        return false;
    }

    private String getProxyBaseUrl() {
        // The proxy base URL is read from shared preferences on every call, with a built-in
        // default when no value is stored.
        return Sp.get().getString("proxy_server_base_url", "https://mobile-proxy.example");
    }

    /**
     * Runs the queued sync requests one after another.
     */
    private class UploadRunnable implements Runnable {
        /**
         * Blocks on take() until a request arrives, so the thread is idle rather than spinning
         * between syncs.
         */
        public void run() {
            try {
                while (true) {
                    final TickUploadCallback cb = mQueue.take();
                    try {
                        syncNow(cb);
                    } catch (RuntimeException e) {
                        // A RuntimeException is logged, and the loop then moves on to the next
                        // queued request.
                        CLog.e(TAG, "" + cb.id + " sync failed", e);
                    }
                }
            } catch (InterruptedException ex) {
                // Interruption ends the loop and the thread with it.
                CLog.w(TAG, "UploadRunnable interrupted");
            }
        }
    }

    /**
     * Uploads one file to the proxy server. The file name and the configured token are sent as
     * query parameters.
     */
    private class ProxyUploader implements FileUploader {
        @Override
        public boolean uploadFile(int cbId, File file) throws UploaderException
        {
            HttpURLConnection urlConnection = null;
            String baseFileName = file.getName();
            String baseUrl = getProxyBaseUrl();
            String url = baseUrl + "/upload?filename=" + baseFileName + "&token=" + mConfig.getAwsToken();

            try {
                URL targetUrl;
                try {
                    targetUrl = new URL(url);
                } catch (MalformedURLException e) {
                    throw new UploaderException("bad URL " + baseUrl);
                }

                try {
                    AppServerFileUploader fileUploader = new AppServerFileUploader(mContext);
                    urlConnection = fileUploader.upload(targetUrl, file, "application/json", true);
                    // 200 and 409 both count as success, so a file the proxy already holds is
                    // deleted locally rather than retried.
                    int code = urlConnection.getResponseCode();

                    // 200 and 409 both count as a successful upload
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CONFLICT) {
                        return true;
                    }

                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        CLog.e(TAG, cbId + " Bad api_key", null);
                        return false;
                    }
                    else if (code / 100 == 4) { // other 4xx rejection
                        // A 4xx response returns false, just like a server error. The file then
                        // stays unless isFailed judges it hopeless.
                        CLog.w(TAG, cbId + " backupUpload rejection code=" + code + " for " + file.getName());
                        return false;
                    }

                    CLog.e(TAG, cbId + " backupUpload code=" + code + " for " + file.getName());
                    return false;
                }
                catch(IOException e) {
                    // Network errors return false instead of throwing, so upload() stops the loop
                    // and the file waits for the next run.
                    CLog.i(TAG, cbId + " backupUpload IOException from POST to " + baseUrl + " " + e.getMessage());
                    return false;
                }
                catch (Exception e) {
                    // Any other failure is wrapped in an UploaderException, which upload() logs
                    // and treats as a failed file.
                    throw new UploaderException(cbId + " backupUpload exception from POST to " + baseUrl + " " + e.getMessage());
                }
            } finally {
                // The connection is always released, whichever path returned or threw.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
    }
}
