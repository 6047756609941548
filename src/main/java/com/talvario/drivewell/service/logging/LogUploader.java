/*
 * Uploads rotated, compressed log files from the private logs-upload directory to the configured
 * log server on a single background thread. requestUpload() calls back at once with false when
 * nothing is pending. Otherwise it queues a request and lazily starts one worker, which takes
 * requests in order and sends each pending file until one fails. It then tells that request's
 * callback whether files remain. A file is deleted after a 200 response, a 4xx rejection or an
 * EOFException, and kept for a later request after other responses or I/O errors.
 */
package com.talvario.drivewell.service.logging;

import android.content.Context;

import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.aws.AppServerFileUploader;

import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

public class LogUploader {
    private final static String TAG = "CLogUploader";
    private static LogUploader instance;

    /**
     * Holds only the callback; each queued request triggers a full pass over the directory, so
     * several queued requests cause repeated passes.
     */
    private class PendingUpload {
        final UploadCallback callback;
        PendingUpload(UploadCallback callback) {
            this.callback = callback;
        }
    }

    private final Context context;

    private final String logDir = "/VTrack/log";
    /**
     * Unbounded queue shared between callers and the worker; take() blocks the worker while it is
     * empty.
     */
    private final LinkedBlockingQueue<PendingUpload> queue = new LinkedBlockingQueue<>();
    private Thread uploadThread;

    private LogUploader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LogUploader getInstance(Context context) {
        if (instance == null) {
            instance = new LogUploader(context);
        }
        return instance;
    }

    public void requestUpload(UploadCallback callback) {
        // A count of -1 from a listing error is not 0, so the request is still queued.
        if (getPendingFileCount() == 0) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }

        queue.add(new PendingUpload(callback));

        // Synchronized so that concurrent first requests start only one worker; that thread loops
        // until it is interrupted.
        synchronized (this) {
            if (uploadThread == null) {
                uploadThread = new Thread(new UploadRunnable(), "CLogUploader");
                uploadThread.start();
            }
        }
    }

    public int getPendingFileCount() {
        try {
            File dir = getUploadDir();
            // Counts only names ending in the compression suffix; returns -1 if listing throws.
            File[] uploads = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(CompressionConstants.compressionSuffix);
                }
            });

            if (uploads == null) {
                return 0;
            }
            return uploads.length;
        } catch (Exception e) {
            CLog.e(TAG,"getPendingFileCount", e);
        }
        return -1;
    }

    private void processUpload(PendingUpload request) {
        // true if files are still pending after the upload attempt
        boolean success = uploadWaitingLogs();
        if (request.callback != null) {
            request.callback.onComplete(success);
        }
    }

    private boolean uploadWaitingLogs() {
        AppConfiguration config = AppConfiguration.getConfiguration(context);

        String apikey = config.getApiKey();
        if (apikey == null) {
            CLog.e(TAG,"Cannot upload logs without API Key");
            return false;
        }

        File dir = getUploadDir();
        FileUtils.dumpDirList(TAG, dir, "log-upload");

        File[] uploads = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(CompressionConstants.compressionSuffix);
            }
        });

        if (uploads == null || uploads.length == 0) {
            return false;
        }

        int fileCount = uploads.length;

        AppServerFileUploader uploader = new AppServerFileUploader(context);
        int sentCount = 0;

        // listFiles() order is unspecified. A failure leaves that file and all later ones for the
        // next request: with 5 files and the third failing, the log reads 2/5 and three files
        // remain.
        for (File upload : uploads) {
            boolean success = uploadFile(uploader, upload);
            if (!success) {
                // stop at the first failed upload
                break;
            }
            sentCount++;
        }
        CLog.i(TAG, "uploadWaitingLogs " + sentCount + "/" + fileCount);

        // -----------------------
        // count remaining files
        // -----------------------
        uploads = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(CompressionConstants.compressionSuffix);
            }
        });

        // The directory is listed again rather than derived from sentCount, because an
        // EOFException deletes a file without counting it as sent.
        return uploads != null && uploads.length != 0;
    }

    private boolean uploadFile(AppServerFileUploader uploader, File upload) {
        // The timestamp parameter is the file name minus the suffix, which LogWriter.rotate()
        // builds from Clock.now(); a file named T plus the suffix gives timestamp=T.
        String urlStr =
            AppConfiguration.getConfiguration(context).getLogUploadUrl() +
            "/VTrack/log?prefix=clog&timestamp=" +
            upload.getName().replace(CompressionConstants.compressionSuffix,"");
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            CLog.w(TAG, "Somehow put together a malformed url: " + urlStr);
            return false;
        }

        HttpURLConnection conn = null;
        try {
            conn = uploader.upload(url, upload, "application/text", false);
            int responseCode = conn.getResponseCode();

            switch (responseCode) {
                case 200:
                    // A 200 response deletes the file and lets the loop continue with the next
                    // one.
                    upload.delete();
                    return true;
                default:
                    // A 4xx is final: the file is dropped and true is returned so the loop moves
                    // on. A 5xx or any other code falls through to false and stops the pass.
                    if (responseCode >= 400 && responseCode < 500) {
                        CLog.w(TAG, "Server rejected " + upload.getName() + " code=" + responseCode);
                        // delete it so we don't try later
                        upload.delete();
                        return true;
                    } else {
                        CLog.i(TAG, "Failed sending " + upload.getName() + " code=" + responseCode);
                    }
            }
        } catch (EOFException e) {
            // An EOFException also deletes the file, but returns false, ending the current pass.
            CLog.w(TAG, "got EOFException from POST to " + urlStr + " err=" + e.toString());

            upload.delete();
        } catch (IOException e) {
            CLog.w(TAG, "got IOException from POST to " + urlStr + " err=" + e.toString());
        } finally {
            // Runs on every path, including after exceptions.
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    private File getUploadDir() {
        // The same directory LogWriter.rotate() moves finished files into; getDir creates it if it
        // is absent.
        File dir = context.getDir("logs-upload", Context.MODE_PRIVATE);
        return dir;
    }

    private class UploadRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // Blocks until a request arrives, so requests are processed strictly one at a
                    // time.
                    PendingUpload request = queue.take();
                    processUpload(request);
                } catch (InterruptedException e) {
                    CLog.w(TAG, "UploadRunnable interrupted");
                    break;
                }
            }
        }
    }
}
