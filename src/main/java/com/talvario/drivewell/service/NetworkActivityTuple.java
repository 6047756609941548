/*
 * Captures this app's network use at one moment: the process's received and sent byte totals from
 * TrafficStats, plus counts from a config fetch, a download, an activity upload and a CLOG upload.
 * getTuple turns the optional step results into plain numbers. The Parcelable members write and
 * read the fields in one fixed order.
 */
package com.talvario.drivewell.service;

import android.net.TrafficStats;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.common.NetworkResult;
import com.talvario.drivewell.common.NetworkResultStatus;

public class NetworkActivityTuple extends TimedTuple implements Parcelable {

    public final long rxBytes, txBytes;

    public final int configOK; // 1==yes, 0==didn't try, -1==failed
    public final boolean downList;
    public final int downFiles;
    public final long downBytes;

    // activity upload
    public final int upFiles;
    public final long upBytes;

    // CLOG upload
    public final int clogFiles;
    public final long clogBytes;

    private static final String TAG = "NetworkActivityRecorder";

    /**
     * Read once when the class loads, so every getTuple call queries the same uid and gets per-app
     * totals, not device totals.
     */
    static final int sProcessUid = android.os.Process.myUid();
    @Override
    public String toString() {
        return "NetworkActivityTuple [rxBytes=" + rxBytes + ", txBytes=" + txBytes + ", configOK="
                + configOK + ", downList=" + downList + ", downFiles=" + downFiles
                + ", downBytes=" + downBytes + ", upFiles=" + upFiles + ", upBytes=" + upBytes
                + ", clogFiles=" + clogFiles + ", clogBytes=" + clogBytes + ", ts=" + ts + "]";
    }

    public NetworkActivityTuple(TimestampSource ts, long rxBytes, long txBytes, int configOK, boolean downList, int downFiles, long downBytes, int upFiles, long upBytes, int clogFiles, long clogBytes) {
        super(ts);
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.configOK = configOK;
        this.downList = downList;
        this.downFiles = downFiles;
        this.downBytes = downBytes;
        this.upFiles = upFiles;
        this.upBytes = upBytes;
        this.clogFiles = clogFiles;
        this.clogBytes = clogBytes;
    }

    /**
     * Each result argument may be null, and a null leaves its fields at zero or false. Any
     * exception is logged and turned into a null return, so callers must check the result.
     */
    public static NetworkActivityTuple getTuple(long cmdFlags,
                                                NetworkResult configResult, NetworkResult downResult,
                                                ActivityUploader.ActivityBatch activityBatch, NetworkResult clogResult, TimestampSource ts) {
        try {

            // These are running totals since boot, so usage over an interval is the difference
            // between two tuples; unsupported devices return TrafficStats.UNSUPPORTED.
            long rxBytes = TrafficStats.getUidRxBytes(sProcessUid);
            long txBytes = TrafficStats.getUidTxBytes(sProcessUid);

            // No result or NO_ACTION gives 0, SUCCESS gives 1, and any other status gives -1, so a
            // failed fetch yields -1.
            int configOK = 0;
            if (configResult != null) {
                if (configResult.status == NetworkResultStatus.SUCCESS) {
                    configOK = 1;
                } else if (configResult.status != NetworkResultStatus.NO_ACTION) {
                    configOK = -1;
                }
            }
            boolean downList = false;
            int downFiles = 0;
            long downBytes = 0;
            // downList only records that a download result exists; the result's status is not
            // checked.
            if (downResult != null) {
                downList = true;
                downFiles = downResult.fileCount;
                downBytes = downResult.bytes;
            }

            int upFiles = 0;
            long upBytes = 0;
            if (activityBatch != null) {
                upFiles = activityBatch.files.size();
                upBytes = activityBatch.bytes;
            }

            int clogFiles = 0;
            long clogBytes = 0;
            if (clogResult != null) {
                clogFiles = clogResult.fileCount;
                clogBytes = clogResult.bytes;
            }

            return new NetworkActivityTuple(ts, rxBytes, txBytes, configOK, downList, downFiles, downBytes,
                    upFiles, upBytes, clogFiles, clogBytes);
        } catch (Exception e) {
            CLog.e(TAG, "getNetworkActivityTuple", e);
            return null;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rxBytes);
        dest.writeLong(txBytes);
        dest.writeInt(configOK);
        dest.writeInt(downList?1:0);
        dest.writeInt(downFiles);
        dest.writeLong(downBytes);
        dest.writeInt(upFiles);
        dest.writeLong(upBytes);
        dest.writeInt(clogFiles);
        dest.writeLong(clogBytes);
    }

    /**
     * Android's Parcelable contract looks up this public static field to rebuild instances.
     */
    public static final Creator<NetworkActivityTuple> CREATOR = new Creator<NetworkActivityTuple>() {
        @Override
        public NetworkActivityTuple createFromParcel(Parcel in) {
            return new NetworkActivityTuple(in);
        }

        @Override
        public NetworkActivityTuple[] newArray(int size) {
            return new NetworkActivityTuple[size];
        }
    };

    private NetworkActivityTuple(Parcel in) {
        rxBytes = in.readLong();
        txBytes = in.readLong();
        configOK = in.readInt();
        // Any positive int restores true, which matches the 1 written for true.
        downList = in.readInt()>0;
        downFiles = in.readInt();
        downBytes = in.readLong();
        upFiles = in.readInt();
        upBytes = in.readLong();
        clogFiles = in.readInt();
        clogBytes = in.readLong();
    }

}
