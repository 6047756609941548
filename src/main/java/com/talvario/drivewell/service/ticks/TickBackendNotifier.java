package com.talvario.drivewell.service.ticks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.appserver.NotifyDataUploadTask;
import com.talvario.drivewell.service.aws.AwsBackendNotifier;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class keeps a table of dataset names and their drive ids. The table is purged
 * of datasets that no longer exist as files in the raw or upload directories.
 */
public class TickBackendNotifier {
    private static final String TAG = "TickBackendNotifier";
    private final File rawDir;
    private final File uploadDir;
    private final Context appContext;
    private static TickBackendNotifier instance;

    /**
     * Lazily created singleton; synchronized so that two threads asking at once still share one
     * instance. Only the first caller's context is ever used.
     */
    public static synchronized TickBackendNotifier getInstance(Context context) {
        if(instance == null) {
            instance = new TickBackendNotifier(context);
        }

        return instance;
    }

    private TickBackendNotifier(Context context) {
        // getDir creates each directory if it is absent, so syncDatasets always has a directory to
        // list.
        rawDir = context.getDir("fil", Context.MODE_PRIVATE);
        uploadDir = context.getDir("uploads", Context.MODE_PRIVATE);

        // getDatabase uses the no-argument DriveDb.get(), so this context-taking call has to run
        // before any database access.
        DriveDb.get(context); // call this to ensure databases get instantiated.
        // Keep the application context rather than the caller's, since the singleton outlives any
        // one caller.
        appContext = context.getApplicationContext();
    }

    /**
     * The column order fixes the cursor indices: 0 is dataset and 1 is drive_id, which
     * syncDatasets and getLastDriveDataset read by position.
     */
    private static final String[] COLUMNS = new String[] {"dataset","drive_id","is_sent","ts"};


    /**
     * Files are listed outside the lock, and the table is then scanned under it. When the
     * configuration asks for it, each purged row also takes its drive record with it.
     */
    void syncDatasets() {

        // Step 1: Collect the dataset names of the files in the raw and upload dirs.

        Set<String> inUse = new HashSet<String>();
        addFileNames(inUse, rawDir.listFiles(), "raw");
        addFileNames(inUse, uploadDir.listFiles(), "upload");

        boolean deleteDriveRecordsAfterUpload = AppConfiguration.getConfiguration(appContext).isDeleteTripAfterUpload();

        //  Step 2: Delete any records in our database (of this class, i.e. TickBackendNotifier) of any
        // dataset records that have a corresponding dataset name that is not present in the file list from step 1.

        Cursor c = null;
        // This is the same lock that addDataset and updateDatasets take, so rows are not inserted
        // or renamed while the scan runs.
        synchronized(this) {
            try {
                c = getDatabase().query("datasets", COLUMNS, null, null, null, null, null);
                while (c.moveToNext()) {
                    String dataset = c.getString(0);
                    String driveId = c.getString(1);
                    if (!inUse.contains(dataset)) {
                        // Deleting by name removes every row with that dataset, duplicates
                        // included; rows reports how many were removed.
                        int rows = getDatabase().delete("datasets", "dataset = ?", new String[] {dataset});
                        CLog.i(TAG,"Deleted row, dataset="+dataset+" driveId="+driveId + " rows="+rows);
                        if(deleteDriveRecordsAfterUpload){
                            DriveDb.get(appContext).delete(driveId);
                        }
                    }
                }
            }
            catch(Exception ex) {
                // Any failure ends the scan early, and rows already deleted stay deleted.
                CLog.e(TAG, "syncDatasetsTable", ex);
            }
            finally {
                if(c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Records which drive a dataset file belongs to. A null name or id stores nothing.
     */
    void addDataset(String filename, String driveId) {

        CLog.i(TAG, "addDataset: inserting " + filename + " " + driveId);

        if(filename == null || driveId == null) {
            return;
        }

        try {
            ContentValues v = new ContentValues();
            v.put("dataset", filename);
            v.put("drive_id", driveId);
            // getLastDriveDataset orders by ts; is_sent is left unset here.
            v.put("ts", Clock.now());
            synchronized(this) {
                getDatabase().insert("datasets", null, v);
            }
        }
        catch(Exception ex) {
            CLog.e(TAG, "addDataset", ex);
        }
    }

    /**
     * Adds the names of the given files, cut at the first dot, to the set
     */

    private void addFileNames(Set<String> inUse, File[] files, String expectedSuffix) {
        for(File f : files) {
            String name = f.getName();

            // drop everything from the first dot so that differently suffixed files of one dataset match
            if(name.contains(".")) {
                // The split cuts at the first dot, so "abc.gz.bz2" becomes "abc" and ".x" becomes
                // the empty string. For "..." the split returns no parts, so the name is kept
                // whole.
                String[] split = name.split("[.]");
                if(split.length > 0) {
                    name = split[0];
                }
            }
            inUse.add(name);
        }
    }


    /**
     * Tries the AWS queue only when asked and tokens exist. If that is skipped, returns false or
     * throws, the app server is tried instead. Returns true only when the caller should retry.
     */
    boolean notifyBackend(boolean tryAws) {
        boolean needToTryAgain = false;
        boolean ok = false;

        if (tryAws && AwsTokens.get() != null) {
            try {
                AwsBackendNotifier awsNotifier = new AwsBackendNotifier(appContext);
                ok = awsNotifier.postToQueue();
            } catch (Exception e) {
                CLog.e(TAG, "notifyBackend", e);
            }
        }

        if (!ok) {
            needToTryAgain = notifyAppServer();
        }

        return needToTryAgain;
    }

    private boolean notifyAppServer() {
        // Every status other than SUCCESS counts as a reason to retry.
        NetworkResultStatus status = new NotifyDataUploadTask(appContext).makeRequest();

        switch (status) {
            case SUCCESS:
                CLog.i(TAG, "notifyBackendViaAppServer success");
                return false;
            default:
                return true;
        }
    }

    private SQLiteDatabase getDatabase() {
        return DriveDb.get().getDb();
    }

    /**
     * Returns the most recently added dataset name, or null if there is none or the query fails.
     */

    String getLastDriveDataset() {
        String result = null;
        Cursor c = null;
        synchronized(this) {
            try {
                // Ordering by ts descending with a limit of "1" yields the newest row. Which row
                // wins a tie in ts is not fixed by this query.
                c = getDatabase().query("datasets", COLUMNS, null, null, null, null, "ts desc", "1");
                if(c.getCount() == 0) {
                    CLog.i(TAG, "getLastDriveDataset: no trips");
                    // The finally block still closes the cursor on this early return.
                    return null;
                }
                c.moveToNext();
                result = c.getString(0);
            }
            catch(Exception ex) {
                CLog.e(TAG, "getLastDriveDataset", ex);
            }
            finally {
                if(c != null) {
                    c.close();
                }
            }
        }
        return result;
    }


    /**
     * For a map of old to new dataset names, update the datasets table so that records named by the old names
     * point instead to the new names.
     */

    void updateDatasets(Map<String, String> oldAndNew) {
        // Every row carrying an old name is renamed, so several datasets can end up sharing one
        // bundle name. Old names absent from the table change nothing. Exceptions are not caught
        // here and reach the caller.
        synchronized(this) {
            for(Map.Entry<String, String> e : oldAndNew.entrySet()) {
                ContentValues cv = new ContentValues();
                cv.put("dataset", e.getValue());
                getDatabase().update("datasets", cv, "dataset = ?", new String[]{e.getKey()});
            }
        }
    }



}
