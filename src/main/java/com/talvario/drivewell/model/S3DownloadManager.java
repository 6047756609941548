/*
 * Downloads per-drive processed result files from an S3 bucket into a private app directory and
 * keeps the "hash" column of the local "trips" table in step with each object's ETag. refresh
 * checks configuration, runs sync, then posts a remote trip-list change on the bus. sync lists the
 * user's prefix into a driveID-to-ETag map, clears stored hashes that no longer match, then
 * downloads each eligible drive with a null hash: first to a temporary file, then it stores the
 * ETag and renames the file into the results directory. onStop starts a background thread that
 * removes pending files, result files with no trip state, and leftover temporary downloads. Hash
 * writes to the database synchronize on the lock passed to the constructor.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.NetworkResult;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.InternalConfiguration;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manager that owns the results and downloads directories and the hash bookkeeping for trip rows;
 * onAuthStateChange is an Otto subscriber method.
 */
class S3DownloadManager extends AbstractManager {
    final static String TAG = "S3Downloader";
    private final static String DOWNLOADS_DIR_NAME = "downloads";
    /**
     * Cursors read these by position: index 0 is drive_id and index 1 is hash.
     */
    private final static String[] DRIVE_ID_PROJECTION = new String[]{"drive_id", "hash"};
    /**
     * Lock supplied by the constructor; every hash update on the trips table runs inside it.
     */
    private final Object mSync;
    private File mmDrivesDir;
    private File downloadsDir;
    /**
     * Count of successful downloads in the current sync, reset at its start and incremented only
     * when getObject returns metadata.
     */
    private int mRunningFileCount;

    S3DownloadManager(Model model, Object sync) {
        super(model);
        mSync = sync;
    }

    private String getResultsBucketName() {
        InternalConfiguration ic = (InternalConfiguration) mModel.getConfiguration();
        // Bucket name wraps the configured AWS token in a fixed prefix and suffix, e.g. token
        // "abc" gives "cmt-abc-mobile-results".
        return "cmt-" + ic.getAwsToken() + "-mobile-results";
    }

    /**
     * Created lazily and synchronized so every caller gets the same File instance, which matters
     * because fetchAndUpsertOneFile locks on that object.
     */
    private synchronized File getMMDrivesDir() {
        if (mmDrivesDir == null) {
            mmDrivesDir = getModel().getContext().getDir("results", Context.MODE_PRIVATE);
        }
        return mmDrivesDir;
    }

    private synchronized File getDownloadsDir() {
        if (downloadsDir == null) {
            downloadsDir = getModel().getContext().getDir(DOWNLOADS_DIR_NAME, Context.MODE_PRIVATE);
        }
        return downloadsDir;
    }

    private SQLiteDatabase getDb() {
        Context context = getModel().getContext();
        SQLiteDatabase db = TripManagerDb.getDb(context);
        return db;
    }

    private void dump() {
        Cursor c = null;
        try {
            c = getDb().query("trips", DRIVE_ID_PROJECTION, null,
                    null, null, null, null, null);
            while (c.moveToNext()) {
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Relies on getProcessedDrivesNeedingDownload returning null, not an empty list, when no row
     * matches or the query fails.
     */
    boolean isS3DownloadRequired() {
        boolean enabled = ((AppConfiguration) mModel.getConfiguration()).isS3DownloadEnabled();
        return enabled && getProcessedDrivesNeedingDownload() != null;
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        // Deregistration empties the results directory; hashes in the trips table are left as they
        // are.
        if (change == AuthStateChange.DEREGISTERED) {
            FileUtils.cleanDir(TAG, getMMDrivesDir());
        }
    }

    /**
     * Picks rows with hide=0, state=0, tag_only=0 and a null hash; returns null when nothing
     * matches or the query throws.
     */
    private List<String> getProcessedDrivesNeedingDownload() {
        Cursor c = null;
        List<String> drivesNeedingDownload = null;
        try {
            c = getDb().query("trips", DRIVE_ID_PROJECTION,
                    "hide=0 and state=0 and tag_only=0 and hash is null",
                    null, null, null, null, null);
            while (c.moveToNext()) {
                // The list is created on the first row only, so zero rows yields null.
                if (drivesNeedingDownload == null) drivesNeedingDownload = new ArrayList<String>();
                drivesNeedingDownload.add(c.getString(0));
            }
        } catch (Exception e) {
            CLog.e(TAG, "getProcessedDrivesNeedingDownload " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return drivesNeedingDownload;
    }

    @Override
    void onStop() {
        super.onStop();
        // Cleanup does file IO on a new thread so onStop returns at once; each onStop starts its
        // own thread.
        Thread t = new Thread(new CleanTripFilesThread());
        t.start();
    }

    class CleanTripFilesThread implements Runnable {
        @Override
        public void run() {
            try {
                // Pending files are checked against the results directory before expired results
                // are removed, so a pending file whose result is deleted in this same pass is
                // still cleared.
                cleanPendingDrives();
                cleanExpiredDrives();
                FileUtils.cleanDir(TAG, getDownloadsDir()); // leftover partial downloads
            } catch (Exception e) {
                CLog.e(TAG, "CleanTripFilesThread", e);
            }
        }
    }

    private void cleanPendingDrives() {
        Context context = mModel.getContext();
        File pendingDrivesDir = context.getDir("pending", Context.MODE_PRIVATE);

        // delete the pending drives that already have finished data
        for (File pendingFile : pendingDrivesDir.listFiles()) {
            // A pending file is deleted only when a result with the identical name exists; results
            // are named driveID.gz, so a pending file must use the same name to match.
            if (new File(getMMDrivesDir(), pendingFile.getName()).exists()) {
                pendingFile.delete();
            }
        }
    }

    // mobileResults live in MMDrivesDir as driveID.gz
    private void cleanExpiredDrives() {
        for (File f : getMMDrivesDir().listFiles()) {
            // Names of 8 characters or fewer are never deleted here.
            if (f.getName().length() <= 8) {
                continue; // could check for UUID length
            }
            // Splitting on a literal dot leaves the drive ID in parts[0], e.g. "d1234567.gz" gives
            // "d1234567"; the array is empty only for a name made entirely of dots.
            String[] parts = f.getName().split("[.]");
            if (parts.length == 0) {
                CLog.w(TAG, "cleanExpiredDrives: unexpected file " + f.getName());
            } else if (mModel.getTripManager().getTripState(parts[0]) == null) {
                if (f.delete()) {
                    CLog.i(TAG, "Deleted expired trip result " + f.getName());
                } else {
                    CLog.e(TAG, "Error deleting expired trip result " + f.getName());
                }
            }
        }
    }

    /**
     * download processed trip results and post a remote trip list change
     */
    void refresh() {
        // When downloads are disabled, REMOTE is still posted so listeners see the trip list
        // change.
        if (!((AppConfiguration) mModel.getConfiguration()).isS3DownloadEnabled()) {
            CLog.di(TAG, "refresh", "S3 Downloads disabled");
            BusProvider.getInstance().post(TripListChange.REMOTE);
            return;
        }

        // sync blocks on network and database work and its NetworkResult is ignored here.
        sync(); // this will write data
        // If authentication was lost during sync, no trip-list change is posted.
        if (!mModel.isAuthenticated()) {
            CLog.w(TAG, "User logged out while we were downloading");
        } else {
            BusProvider.getInstance().post(TripListChange.REMOTE);
        }
    }

    /*
     * download results for drives whose hash is missing or does not match the S3 version of the file
     */
    private NetworkResult sync() {
        // Tokens are read and a new S3 client is built on every sync.
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            CLog.e(TAG, "No tokens");
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }
        AmazonS3Client s3 = new AmazonS3Client(
                new BasicSessionCredentials(
                        tokens.accessKey,
                        tokens.secretKey,
                        tokens.sessionToken));
        String userID = AppConfiguration.getConfiguration(mModel.getContext()).getUserSecret();
        if (userID == null) {
            CLog.w(TAG, "Cannot uploadAndDeleteOneFile without valid userID");
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }

        mRunningFileCount = 0;
        NetworkResultStatus status = NetworkResultStatus.NO_ACTION;
        Map<String, String> filesInfo = getDirectoryListing(userID, s3);
        // A null listing means the listing failed; nothing is downloaded and no hash is changed.
        if (filesInfo == null) {
            return new NetworkResult(NetworkResultStatus.NETWORK_FAILURE, mRunningFileCount, 0);
        }

        // Must run before the download query so drives whose ETag changed get a null hash and are
        // picked up in this same sync.
        nullOnHashMismatch(filesInfo);

        List<String> filesNeedingUpdate = getProcessedDrivesNeedingDownload();
        if (filesNeedingUpdate == null) {
            return new NetworkResult(NetworkResultStatus.NO_ACTION, mRunningFileCount, 0);
        }
        // The download order changes randomly from run to run.
        Collections.shuffle(filesNeedingUpdate);

        int credFail = 0;
        int netFail = 0;

        MapDataReader reader = new MapDataReader(mModel.getContext());
        for (String fileName : filesNeedingUpdate) {
            // A drive with no listed object gets the non-null hash "MISSING", which keeps it out
            // of the download query; once an object appears, "MISSING" differs from its ETag, so
            // nullOnHashMismatch clears it and a later sync downloads it.
            if (filesInfo.containsKey(fileName)) {
                // status is overwritten on each drive, so the returned status is the last fetched
                // drive's result unless the rule below replaces it.
                status = fetchAndUpsertOneFile(userID, fileName, s3);
                if (status == NetworkResultStatus.CREDENTIALS_EXPIRED) {
                    ++credFail;
                }
                if (status == NetworkResultStatus.NETWORK_FAILURE) {
                    ++netFail;
                }
                // The polyline encoding is refreshed for every listed drive, whether or not its
                // fetch succeeded.
                mModel.getTripManager().putPolylineEncoding(fileName, reader, true);
            } else {
                setHash(fileName, "MISSING");
            }
        }

        CLog.i(TAG, "trips=" + filesNeedingUpdate.size() + " success=" + mRunningFileCount + " credFail=" + credFail + " netFail=" + netFail);
        // E.g. 3 drives all returning CREDENTIALS_EXPIRED give NETWORK_FAILURE; with 2 of 3, the
        // last drive's status stands.
        if (credFail > 0 && (credFail == filesNeedingUpdate.size())) {
            status = NetworkResultStatus.NETWORK_FAILURE;
        }
        return new NetworkResult(status, mRunningFileCount, 0);
    }

    /**
     * pull a single file from S3 and store its hash in the db on success
     *
     * @return SUCCESS, CREDENTIALS_EXPIRED, NETWORK_FAILURE or LOCAL_FAILURE
     */
    private NetworkResultStatus fetchAndUpsertOneFile(String userID, String driveID,
                                                      AmazonS3Client s3) {
        boolean ok = true;
        String key = driveID;
        String etag = null; // mobile-results hash
        // Object key is userID/driveID.gz, e.g. "u1/d9.gz".
        String srcKey = userID + "/" + key + ".gz";
        // A random temporary name keeps concurrent or leftover downloads apart; the result file
        // exists only after the rename below.
        File tmpf = new File(getDownloadsDir(), UUID.randomUUID().toString() + ".gz");
        // download to temporary location
        try {
            GetObjectRequest request = new GetObjectRequest(getResultsBucketName(), srcKey);
            ObjectMetadata objectMetadata = s3.getObject(request, tmpf);
            if (objectMetadata == null) {
                ok = false; // network trouble downloading file
            } else {
                etag = objectMetadata.getETag();
                ++mRunningFileCount;
            }
        } catch (AmazonS3Exception e) {
            int status = e.getStatusCode();
            // 403 and 400 return CREDENTIALS_EXPIRED at once without logging; any other S3 status
            // becomes NETWORK_FAILURE.
            if (status == 403 || status == 400) {
                return NetworkResultStatus.CREDENTIALS_EXPIRED;
            }
            ok = false;
        } catch (AmazonServiceException e) {
            ok = false;
            CLog.e(TAG, "getObject service failure", e);
        } catch (AmazonClientException e) {
            ok = false;
            CLog.w(TAG, "getObject client failure " + e.getMessage());
        } catch (Exception e) {
            ok = false;
            CLog.e(TAG, "getObject failure", e);
        }
        if (!ok) return NetworkResultStatus.NETWORK_FAILURE;

        NetworkResultStatus status = NetworkResultStatus.SUCCESS;
        // The ETag is stored before the move; if the rename fails, the hash is reset to null so
        // the next sync retries, and the temporary file stays in downloads until cleanup.
        status = upsertHash(driveID, etag);

        if (status == NetworkResultStatus.SUCCESS) {
            // Locks the shared results-directory File instance that getMMDrivesDir always returns.
            synchronized (getMMDrivesDir()) {
                // move to final location
                if (!tmpf.renameTo(new File(getMMDrivesDir(), driveID + ".gz"))) {
                    CLog.e(TAG, "Failed to move downloaded driveID=" + driveID);
                    setHash(driveID, null);
                    status = NetworkResultStatus.LOCAL_FAILURE;
                }
            }
        }

        return status;
    }

    /**
     * put the latest hash in the db
     *
     * @return SUCCESS or LOCAL_FAILURE otherwise
     */
    private NetworkResultStatus upsertHash(String driveID, String hash) {
        // Only updates; no row is inserted, and if no trip has this drive ID nothing changes but
        // SUCCESS is still returned.
        try {
            ContentValues values = new ContentValues();
            values.put("hash", hash);
            synchronized (mSync) {
                getDb().update("trips", values, "drive_id = ?", new String[]{driveID});
            }
            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e(TAG, "Failed to insert/update file hash", e);
        }
        return NetworkResultStatus.LOCAL_FAILURE;
    }

    // clear the stored hash of drives whose S3 hash has changed
    private void nullOnHashMismatch(Map<String, String> filesInfo) {
        Cursor c = null;
        try {
            c = getDb().query("trips", DRIVE_ID_PROJECTION, null,
                    null, null, null, null, null);
            while (c.moveToNext()) {
                String driveID = c.getString(0);
                String hash = c.getString(1);
                // Only rows that have a stored hash and a listed object are compared; rows with a
                // null hash are already queued, and unlisted drives keep their hash.
                if (hash != null && filesInfo.containsKey(driveID) && !hash.equals(filesInfo.get(driveID))) {
                    CLog.i(TAG, "mobile results changed for " + driveID + "");
                    setHash(driveID, null);
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "nullOnHashMismatch " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Failures are logged and swallowed, so callers get no signal.
     */
    private void setHash(String driveID, String hash) {
        try {
            ContentValues values = new ContentValues();
            // putNull writes an explicit SQL NULL, which makes the row eligible for the download
            // query again.
            if (hash == null) {
                values.putNull("hash");
            } else {
                values.put("hash", hash);
            }
            synchronized (mSync) {
                getDb().update("trips", values, "drive_id = ?", new String[]{driveID});
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to update file hash: " + driveID + " hash=" + hash, e);
        }
    }

    /**
     * @return a map of driveID to S3 ETag within the mobile results bucket
     * (null if any network problem)
     */
    private Map<String, String> getDirectoryListing(String userID,
                                                    AmazonS3Client s3) {
        try {
            Map<String, String> rc = new HashMap<>();
            String path = userID + "/";
            // Lists only keys under "userID/" and follows truncated pages until the listing is
            // complete.
            ObjectListing listing = s3.listObjects(getResultsBucketName(), path);
            addHashes(path, rc, listing.getObjectSummaries());
            while (listing.isTruncated()) {
                listing = s3.listNextBatchOfObjects(listing);
                addHashes(path, rc, listing.getObjectSummaries());
            }
            return rc;
        } catch (AmazonServiceException e) {
            CLog.e(TAG, "getDirectoryListing service failure", e);
        } catch (AmazonClientException e) {
            CLog.w(TAG, "getDirectoryListing client failure " + e.getMessage());
            // Only client failures invalidate the tokens; service failures leave them in place.
            AwsTokens.invalidate();
        } catch (Exception e) {
            CLog.e(TAG, "getDirectoryListing", e);
        }
        return null;
    }

    private void addHashes(String path, Map<String, String> rc,
                           List<S3ObjectSummary> summaries) {
        for (S3ObjectSummary objectSummary : summaries) {
            String key = objectSummary.getKey(); // userID/driveID.gz
            String etag = objectSummary.getETag();
            // Strips the prefix and then ".gz": "u1/d9.gz" becomes "d9.gz", then "d9". replace
            // removes every occurrence, not just the leading one.
            key = key.replace(path, ""); // label with driveID only
            // Keys without ".gz" are logged and left out of the map, so those drives count as
            // missing.
            if (key.contains(".gz")) {
                rc.put(key.replace(".gz", ""), etag);
            } else {
                CLog.w(TAG, "addHashes: unexpected file " + key);
            }
        }
    }

}
