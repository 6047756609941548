/*
 * Appends log lines to one live file named clog in the private logs directory and, on rotate(),
 * compresses it into the logs-upload directory for LogUploader. The writer opens lazily and is
 * reused. A persisted file index, raised each time a fresh clog file is created, is stamped on
 * every line and header, so lines can be tied to their file across restarts. needsRotation() only
 * reports size; rotation happens only through rotate(). The public methods synchronize on the
 * instance.
 */
package com.talvario.drivewell.service.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.Clock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogWriter {
    private static final String TAG = "CLogger";
    private final File logDir;
    private final String logFileName = "clog";
    private final SharedPreferences prefs;
    /**
     * Built once per instance, so the pid and versions describe the process that created this
     * writer.
     */
    private final String header;

    private final File uploadDir;
    private OutputStreamWriter writer;
    /**
     * Loaded from preferences when the writer opens; 0 until then.
     */
    private long fileIndex = 0;

    public LogWriter(Context context) {
        logDir = context.getDir("logs", Context.MODE_PRIVATE);
        uploadDir = context.getDir("logs-upload", Context.MODE_PRIVATE);

        prefs = context.getSharedPreferences("cmt_sdk_persisted", Context.MODE_PRIVATE);

        AppConfiguration config = AppConfiguration.getConfiguration(context);
        header = "app_version=\"" + config.getAppVersion() + "\""
                + " pid=" + android.os.Process.myPid()
                + " android=" + Build.VERSION.SDK_INT
                + " library_version=\"" + config.getSdkVersion() + "\"";

        FileUtils.dumpDirList(TAG, uploadDir, "log-upload");
        FileUtils.dumpDirList(TAG, logDir, "log-write");
    }

    public synchronized void writeEntry(LogEntry entry) throws IOException {
        // open the writer first so the file index is current
        OutputStreamWriter writer = getWriter();
        // Space-separated fields: timestamp, level, file index, tag, thread id, message. Output is
        // buffered and reaches disk only on flush() or rotate().
        String line = entry.timestamp + " " + entry.level + " " + fileIndex + " " + entry.tag + " " + entry.threadId + " " + entry.message + "\n";

        writer.write(line);
    }

    public synchronized void flush() throws IOException {
        OutputStreamWriter writer = getWriter();
        writer.flush();
    }

    public synchronized boolean needsRotation() {
        File file = new File(logDir, logFileName);
        if (!file.exists()) {
            return false;
        }

        // 5 MiB; a file exactly at the limit does not rotate, since the test is strictly greater
        // than.
        final long maxSize = 5 * 1024 * 1024;

        boolean value = file.length() > maxSize;
        Log.v(TAG, "needsRotation " + value);
        return value;
    }

    private OutputStreamWriter getWriter() throws IOException {
        if (writer == null) {
            Log.d(TAG, "write: opening log file");
            File file = new File(logDir, logFileName);
            // Checked before opening, because FileOutputStream in append mode creates the file,
            // after which a new file could not be told apart.
            boolean newLog = !file.exists();

            // Reread on every open, so a file reopened after a restart keeps the index it was
            // created with.
            fileIndex = prefs.getLong("clog_file_index_key", 0);

            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file, true)));

            // write a header
            if (newLog) {
                // Only a new file raises and persists the index: a stored 4 becomes 5, and lines
                // in the new file carry 5.
                fileIndex++;
                prefs.edit().putLong("clog_file_index_key", fileIndex).apply();
                Log.d(TAG, "getWriter: writing header index=" + fileIndex);

                writer.write(buildHeader(true));
            } else {
                Log.d(TAG, "getWriter: re-opened index=" + fileIndex);
            }
        }
        return writer;
    }

    public synchronized void rotate() throws IOException {
        Log.d(TAG, "rotate start");

        OutputStreamWriter outputStreamWriter = getWriter();
        // A close header marks the end of the file before compression.
        outputStreamWriter.write(buildHeader(false));
        outputStreamWriter.flush();
        outputStreamWriter.close();

        File oldFile = new File(logDir, logFileName);
        File newFile = new File(logDir, Clock.now() + CompressionConstants.compressionSuffix);

        FileUtils.compressFile(TAG, oldFile, newFile, CompressionConstants.compressionType);

        // Deleting the live file means the next getWriter() sees no file and starts a new index
        // with an open header.
        oldFile.delete();

        File finalFile = new File(uploadDir, newFile.getName());
        // The file is compressed in logDir first and then moved, so the upload directory only
        // receives the finished archive.
        newFile.renameTo(finalFile);

        // Cleared so the next write reopens a file instead of using the closed writer.
        writer = null;
        Log.d(TAG, "rotate: " + finalFile.getAbsolutePath() + " " + finalFile.getName());
    }

    private String buildHeader(boolean isOpen) {
        // Uses the same field layout as writeEntry, with level INFO and tag CLogger, and ends with
        // open or close.
        return Clock.now() + " INFO " + fileIndex + " " + TAG + " " + Thread.currentThread().getId() + " " + header + " " + (isOpen ? "open" : "close") + "\n";
    }
}
