/*
 * Sends info, warn and error messages to logcat and queues each one for a single background thread
 * that writes them to a device file through LogWriter. The consumer flushes at once for warnings
 * and errors, batches info entries, rotates the file when a time limit passes or the writer asks
 * for it, and can upload logs after a rotation requested with shipping. init must run once to load
 * preferences, seed the rotation time and start the consumer; entries queued earlier wait until
 * then.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.logging.LogEntry;
import com.talvario.drivewell.service.logging.LogUploader;
import com.talvario.drivewell.service.logging.LogWriter;
import com.talvario.drivewell.service.logging.UploadCallback;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class CLog {
    private static final String TAG = "CLog";
    private static final String CLOG_LAST_ROTATE_TIME = "com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME";
    /**
     * Default is 21600000 ms, six hours; init replaces it from preferences.
     */
    private static long MAX_TIME_BEFORE_SHIP_MS = 43200000 / 2;
    private static boolean sInitialized;
    private static final LinkedBlockingQueue<LogEntry> mQueue = new LinkedBlockingQueue<>();
    private static SharedPreferences sPrefs;
    private static Context sContext = null;
    /**
     * Last message logged by di for each tag-prefix and key pair, used to suppress repeats at info
     * level.
     */
    private static Map<String,String> logChangeMsg = new ConcurrentHashMap<>();

    // the first few info messages always go to logcat
    private static int sInfoLogCount = 0;

    /**
     * Repeated calls return at once, so only one consumer thread is started. Seeding the rotation
     * time when none is stored stops isTimeToRotate from comparing against 0 and rotating on the
     * first entry.
     */
    public synchronized static void init(Context context) {
        if (sInitialized) {
            return;
        }

        sPrefs = Sp.get(context);
        MAX_TIME_BEFORE_SHIP_MS = AppConfiguration.getPreferenceAsLong(sPrefs, 3600000L,
                "clog_time_before_ship_msecs", String.valueOf(43200000 / 2));
        if (!sPrefs.contains(CLOG_LAST_ROTATE_TIME)) {
            saveLastRotation(Clock.now());
        }

        new Thread(new DeviceLogConsumer(context), "DeviceLogWriter").start();

        sContext = context.getApplicationContext();

        sInitialized = true;

        Log.v(TAG, "init");
    }

    private static String getThread() {
        return "(" + Thread.currentThread().getId() + ") ";
    }

    public static void d(String tag, String msg) {}

    /**
     * Logs at info level only when the message differs from the last one for the same key; repeats
     * go to d. The key uses the tag text before the first dash, so tags Trip-1 and Trip-2 with key
     * state share the entry Trip-state.
     */
    public static void di(@NonNull String tag, @NonNull String key, @NonNull String msg) {
        final String dedupKey = getDedupKey(tag, key);
        if (msg.equals(logChangeMsg.get(dedupKey))) { //same
            d(tag, key + ": " + msg);
        } else {
            logChangeMsg.put(dedupKey, msg);
            i(tag, key + ": " + msg);
        }
    }

    public static void i(@NonNull String tag, @NonNull String key, @NonNull String msg) {
        // Clears the stored message so the next di call for this key logs at info again.
        logChangeMsg.remove(getDedupKey(tag, key));
        i(tag, key + ": " + msg);
    }

    private static String getDedupKey(@NonNull String tag, @NonNull String key) {
        return tag.split("-")[0]+"-"+key;
    }

    public static void i(String tag, String msg) {
        // Logcat gets the first 20 info calls of the process, then only when initialized and
        // VERBOSE_LOGCAT is set; the sInitialized check keeps sPrefs from being read before init
        // sets it. The file always gets the entry, without a forced flush.
        if (sInfoLogCount++ < 20 || (sInitialized && sPrefs.getBoolean("VERBOSE_LOGCAT", false))) {
            Log.i(tag, getThread() + msg);
        }
        writeToLog("INFO", tag, msg, false);
    }

    public static void v(String tag, String msg) {}

    public static void w(String tag, String msg) {
        Log.w(tag, getThread() + msg);
        writeToLog("WARN", tag, msg, true);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (null != tr) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            msg += " stack=" + sw.toString();
        }

        Log.e(tag, getThread() + msg);
        writeToLog("ERROR", tag, msg, true);
    }

    /**************************************
     * BEGIN LOG WRITING
     **************************************/

    private static void writeToLog(String level, String tag, String msg, boolean flush) {
        // queued here, written to a file on the device by the consumer thread
        mQueue.add(new LogEntry(Clock.now(), level, tag, Thread.currentThread().getId(),
                msg, flush));
    }

    // runs on the consumer thread
    private static class DeviceLogConsumer implements Runnable {
        private static LogWriter logWriter = null;
        private static boolean sShipOnRotate = false;

        DeviceLogConsumer(Context context) {
            logWriter = new LogWriter(context);
        }

        @Override
        public void run() {

            try {
                for (; ; ) {
                    // Blocks until an entry arrives; the loop ends only when the thread is
                    // interrupted.
                    LogEntry entry = mQueue.take();
                    processEntry(entry);
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "DeviceLogConsumer exit");
            }
        }

        private static void processEntry(LogEntry entry) {
            // just write to the file
            try {
                logWriter.writeEntry(entry);

                boolean flushed = false;
                if (entry.flush) {
                    logWriter.flush(); //flush immed because entry asked for it
                    flushed = true;
                } else if (mQueue.size() == 0)  {
                    // wait briefly for more entries before flushing
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "consumer interrupted");
                    }
                    if (mQueue.size() == 0) {
                        logWriter.flush();
                        flushed = true;
                    }
                }

                // Rotation happens on any entry once the interval has passed, or after a flush
                // when the writer reports it needs rotating; sShipOnRotate is cleared only after
                // an upload starts.
                if (isTimeToRotate() || (flushed && logWriter.needsRotation())) {
                    Log.d(TAG, "isTimeToRotate close");
                    logWriter.rotate();
                    saveLastRotation(Clock.now());
                    if (sShipOnRotate && sContext != null) {
                        startUpload(sContext);
                        sShipOnRotate = false;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException in writeToLog" + e.getMessage());
            }
        }
    }

    private static void saveLastRotation(long time) {
        Sp.get().edit().putLong(CLOG_LAST_ROTATE_TIME,
                time).apply();
    }

    public synchronized static void rotate(boolean ship_it) {
        // Zeroing the stored time makes isTimeToRotate true, and the flushed entry queued below
        // wakes the consumer to act on it; the zero is saved first so the consumer sees it.
        saveLastRotation(0);
        if (ship_it) {
            DeviceLogConsumer.sShipOnRotate = true;
        }

        // send a message to the consumer to trigger the rotation
        writeToLog("INFO", "CLog", "rotate", true);
    }

    private static boolean isTimeToRotate() {
        // True when more than MAX_TIME_BEFORE_SHIP_MS has passed since the stored rotation time;
        // with the default, six hours.
        return (Clock.now() - Sp.get().getLong(CLOG_LAST_ROTATE_TIME,
                0)) > MAX_TIME_BEFORE_SHIP_MS;
    }


    /**************************************
     * END LOG WRITING
     **************************************/

    /**************************************
     * BEGIN LOG SHIPPING
     **************************************/

    public synchronized static void startUpload(Context context) {
        LogUploader.getInstance(context).requestUpload(new UploadCallback() {
            @Override
            public void onComplete(boolean inspection_complete) {
                CLog.i(TAG, "startUpload: succeeded=" + !inspection_complete);
            }
        });
    }

    /**************************************
     * END LOG SHIPPING
     **************************************/
}
