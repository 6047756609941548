/*
 * Records the location points of the current drive to a file named after the drive in the app's
 * private pending directory, then thins and gzips it when the drive ends. Callers enqueue
 * TripStateChange events from any thread, and one lazily started background thread takes them in
 * order. That thread is the only code that touches driveId and the open writer. A location for a
 * new drive closes and compresses the previous file and opens a fresh one, while a null location
 * for the open drive closes it. Finished drives remain as driveId.gz until deleteDrive or
 * clearPendingDrives removes them.
 */
package com.talvario.drivewell.service.recorder;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

public class CurrentTripRecorder {

    private static CurrentTripRecorder instance;

    private final Context context;
    private File pendingDir;

    /**
     * Unbounded queue feeding the processor thread; enqueue keeps at most the newest waiting
     * event.
     */
    private final LinkedBlockingQueue<TripStateChange> queue = new LinkedBlockingQueue<>();
    private Thread processorThread;

    private String driveId;

    private File currentFile;
    private OutputStreamWriter fileWriter;

    private CurrentTripRecorder(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CurrentTripRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new CurrentTripRecorder(context);
        }
        return instance;
    }

    public void enqueue(TripStateChange event) {
        int size = queue.size();
        // Events not yet taken are dropped, so only the newest waiting event is handled: with two
        // events still queued, enqueuing a third leaves just that one.
        if (size > 0) {
            CLog.w(TAG, "clearing queue, size=" + size);
            queue.clear();
        }
        queue.add(event);
        // The thread is started once under the instance lock and never replaced; it runs until
        // interrupted.
        synchronized (this) {
            if (processorThread == null) {
                CLog.i(TAG, "Starting StateChangeProcessor");
                processorThread = new Thread(new StateChangeProcessor(), "CurrentTripProcessor");
                processorThread.start();
            }
        }
    }

    private class StateChangeProcessor implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    TripStateChange event = queue.take();
                    handleEvent(event);
                }
            } catch (InterruptedException e) {
                CLog.w(TAG, "StateChangeProcessor interrupted");
            }
        }
    }

    private static final String TAG = "CurrentTripRecorder";

    private void handleEvent(TripStateChange event) {
        // Four cases: same drive with a location appends, same drive with null closes, another
        // drive with null is ignored, and another drive with a location switches files.
        if (driveId != null && driveId.equals(event.driveId)) {
            if (event.location == null) {
                // marker for ending drive
                closeCurrentFile();
                CLog.i(TAG, "Closed " + driveId);
                driveId = null;
                return;
            }
        } else {
            if (event.location == null) {
                // end marker for a drive that is not open, nothing to record
                return;
            }
            // Closing first compresses the previous drive before its id is replaced.
            closeCurrentFile();
            driveId = event.driveId;
            openCurrentFile();
        }
        // One JSON object per line, the line format that compressDriveFile counts and samples.
        String value = CmtService.getGson().toJson(event.location, SimpleLocation.class);
        writeLine(value);
    }

    private void openCurrentFile() {
        currentFile = new File(getPendingDir(), driveId);
        try {
            // FileOutputStream truncates any existing file of the same name; on failure the writer
            // stays null and writeLine skips this drive's points.
            fileWriter = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(currentFile)));
        } catch(FileNotFoundException e) {
            CLog.e(TAG, "Could not open current drive file", e);
            fileWriter = null;
            currentFile = null;
        }
    }

    private void writeLine(String line) {
        if (fileWriter != null) {
            try {
                fileWriter.write(line + "\n");
                // Flushed after every point so the file holds each point written so far.
                fileWriter.flush();
            } catch (IOException e) {
                CLog.e(TAG, "writeToCurrentDriveFile", e);
            }
        }
    }

    private void compressDriveFile() throws IOException {
        // first pass count the lines
        String line = null;
        BufferedReader reader;
        int max = 0;
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile)));
        try {
            line = reader.readLine();
            while (line != null) {
                max++;
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }

        // Upper bound on kept lines, read from preferences with 250 as the default.
        int maxViewLocations = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 250, "max_view_locations", "250");

        float step = 1.0f;
        if (max > maxViewLocations) {
            float maxF = 1.0f * max;
            // E.g. 1000 lines with a limit of 250 gives a step of 4.0.
            step = maxF / maxViewLocations;
        }

        // second pass do the compression
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile)));
        File gzDestFile = new File(getPendingDir(), driveId + ".gz");
        BufferedWriter gzfileWriter = null;
        boolean written = false;
        try {
            gzfileWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(gzDestFile))));
            line = reader.readLine();
            int index = 0;
            float stepOfGzFile = 0.0f;
            while (line != null) {
                boolean isFirstOrLast = (index == 0) || (index == max - 1);
                if (isFirstOrLast || index == Math.floor(stepOfGzFile)) {
                    gzfileWriter.write(line + "\n");
                    stepOfGzFile += step;
                }
                line = reader.readLine();
                index++;
            }
            gzfileWriter.close();
            written = true;
        } finally {
            // On any failure the partial .gz is closed and deleted, and the exception skips the
            // raw-file delete below, so the uncompressed file remains.
            if (!written) {
                if (gzfileWriter != null) {
                    try {
                        gzfileWriter.close();
                    } catch (IOException ignored) {
                        // already failing, the partial file is removed below
                    }
                }
                gzDestFile.delete();
            }
            reader.close();
        }
        // The raw file is removed only after the .gz is fully written.
        currentFile.delete();
    }

    private void closeCurrentFile() {
        try {
            if (fileWriter != null) {
                fileWriter.flush();
                // The writer is closed before compressing so every buffered point is on disk for
                // both passes.
                fileWriter.close();
                compressDriveFile();
            }
        } catch (FileNotFoundException e) {
            CLog.w(TAG, "closeCurrentDriveFile " + e.getMessage());
        } catch (IOException e) {
            CLog.e(TAG, "closeCurrentDriveFile writer close", e);
        } finally {
            // Cleared even when compression fails, so the next drive starts with no writer.
            fileWriter = null;
            currentFile = null;
        }
    }


    public void deleteDrive(String driveId) {
        // Removes both the compressed and the uncompressed file; either may be absent.
        boolean gzipped = new File(getPendingDir(), driveId + ".gz").delete();
        boolean raw = new File(getPendingDir(), driveId).delete();
        if (gzipped || raw) {
            CLog.i(TAG, "delete driveId=" + driveId + " raw=" + raw + " gzip=" + gzipped);
        }
    }

    public void clearPendingDrives() {
        FileUtils.cleanDir(TAG, getPendingDir());
    }

    /**
     * Synchronized because it is reached from the processor thread and from public callers; mode 0
     * keeps the directory private to the app.
     */
    private synchronized File getPendingDir() {
        if (pendingDir == null) {
            pendingDir = context.getDir("pending", 0);
        }
        return pendingDir;
    }
}
