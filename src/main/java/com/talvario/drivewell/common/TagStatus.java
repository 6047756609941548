/*
 * Tracks one tag's status. updateStats decodes a little-endian binary status record into counters,
 * versions and error tallies, then models battery use from those counters for hardware majors 1
 * and 2. A server reply stored through setServerResponse supplies the wanted firmware, missing log
 * ranges and instructions; the getters expose these, decoding the Base64 fields and cloning the
 * log ranges. firmwareUpdateReady compares the server's firmware version with the one parsed from
 * the tag, so it returns false until both updateStats and setServerResponse have run. The methods
 * that read or write instance state are synchronized on the instance.
 */
package com.talvario.drivewell.common;

import android.util.Base64;

import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.service.CLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagStatus {
    /**
     * Per-event weights for the hardware major 1 battery model in updateStats: each counter is
     * multiplied by its weight and the sum is scaled to mAh. The flash write and erase weights are
     * also used by the major 2 model.
     */
    private static final int FAST_ADVERTISE_DELTA = 70;
    // cost of setting the connection interval
    private static final int CONN_INTERVAL_COST = 25;
    private static final int SENT_PACKET_COST = 24;
    private static final int SLOW_MODE_COST = 55;
    private static final int SLEEP_COST = 45;
    private static final int ADVERTISE_COST = 130;
    private static final int QUIESCENT_COST = 7;
    private static final int NV_WRITE_COST = 560;
    private static final int FLASH_WRITE_PAGE_COST = 14;
    private static final int FLASH_ERASE_SECTOR_COST = 600;
    private static final int BT_RESYNC_COST = 63;                // resyncing the bt stack
    private static final int STARTUP_COST = 8630;

    /**
     * Weights for the hardware major 2 model; as doubles they make most terms of that sum floating
     * point.
     */
    private static final double V2_BASE_COST = 52.;
    private static final double V2_CONN_INTERVAL_COST = 31.;
    private static final double V2_SENT_PACKET_COST = 37.;
    private static final double V2_ADVERTISE_FAST_DELTA = 78.;
    private static final double V2_ADVERTISE_SLOW_DELTA = 90.;
    private static final double V2_BOOT_COST = 9500.;
    private static final double V2_QUIESCENT_COST = 6.5;
    private static final double V2_NV_WRITE_COST = 560.;

    private static final String TAG = "TagStatus";

    public final String tagMacAddress;  // mac address of the tag

    // some global bluetooth UUIDs
    public static final String TAG_SERVICE_UUID = "333e15dd-3535-4076-9f89-25d62271ad95";      // used to identify the service
    public static final String TAG_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";  // standard attribute for mac address
    public static final String TAG_INFO_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String TAG_RDNOTIFY_UUID = "8AC32D3F-5CB9-4D44-BEC2-EE689169F626";
    public static final String TAG_STREAM_CTRL_UUID = "EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C";

    // standard Bluetooth SIG battery service
    public static final String Battery_Service_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
    public static final String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    public final static String TAG_ACCEL_NOTIFY_UUID = "A5BC4B30-0D1E-4AB7-9C66-7C6E76398972";

    public static byte STREAM_TRIP_LOG = 1;
    public static byte OBJECT_USAGE_COUNTS = 2;

    // provide one byte commands to the tag
    public static final byte TAG_COMMAND_STARTSEND = 0x01;
    public static final byte TAG_COMMAND_SETTIME = 0x02;
    public static final byte TAG_COMMAND_SELF_TEST = 0x03;
    public static final byte TAG_COMMAND_SETDEVICE = 0x04;
    public static final byte TAG_COMMAND_ACTIVATE = 0x05;
    public static final byte TAG_COMMAND_DEACTIVATE = 0x06;
    public static final byte TAG_COMMAND_RUN_BIT = 0x07;

    // activation states
    public static final byte TAG_ACTIVATION_NOT_ACTIVATED = 0;
    public static final byte TAG_ACTIVATION_ACTIVATED = 1;
    public static final byte TAG_ACTIVATION_TEST_MODE_1 = 2;
    public static final byte TAG_ACTIVATION_TEST_MODE_2 = 3;

    public static final byte TAG_NOTIFY_MASK = 3;

    public static final byte TAG_NOTIFY_DATA = 0;
    public static final byte TAG_NOTIFY_SYNC = 1;
    public static final byte TAG_NOTIFY_IMPACT = 2;
    public static final byte TAG_NOTIFY_VIBE = 3;
    public static final byte TAG_NOTIFY_CLOSENOW = 5;
    public static final byte TAG_NOTIFY_VIBEFINE = 6;

    // image download state
    public static final byte TAG_IMAGE_OK = 0;
    public static final byte TAG_IMAGE_PENDING = 1;
    public static final byte TAG_IMAGE_CORRUPT = 2;

    // return boolean representing success
    public synchronized boolean updateStats(LogChunk rawStatus) {
        byte[] data = rawStatus.getData();
        // Stored before the version check, so it is kept even when parsing fails.
        this.rawStatus = rawStatus;

        // The order must be set before the first read, because a wrapped buffer defaults to
        // big-endian.
        ByteBuffer buf = ByteBuffer.wrap(data);     // assume little-endian, as is (usually) the case
        buf.order(ByteOrder.LITTLE_ENDIAN);

        short versionMajor, versionMinor, appId, beta;
        short statusVersion = buf.getShort();
        if (statusVersion != 1) {
            CLog.e(TAG, "Got tag status version " + statusVersion + " which I can't parse");
            return false;
        }
        versionMajor = buf.getShort();
        versionMinor = buf.getShort();
        // Skips six reserved bytes so the counters below start at offset 12.
        byte[] reservedBytes = new byte[6];
        buf.get(reservedBytes);

        countAccelSmNotActivated = buf.getInt();
        countAccelSmSleep = buf.getInt();
        countAccelSmPoweringDown = buf.getInt();
        countAccelSmAborting = buf.getInt();
        countAccelSmVerify = buf.getInt();
        countAccelSmAdvertise = buf.getInt();
        countAccelSmConnected = buf.getInt();
        countStartup = buf.getInt();
        countFastMode = buf.getInt();

        serverConfigData = buf.getShort();
        serverActivationCode = buf.getShort();

        countNvramWrite = buf.getInt();
        countConnections = buf.getInt();

        gravX = buf.getShort();
        gravY = buf.getShort();
        gravZ = buf.getShort();

        countErrorBoot = buf.getShort();
        // Read and discarded only to advance past one byte.
        byte reserved1 = buf.get();
        activationState = buf.get();
        countErrorStackOverflow = buf.getShort();
        countErrorAccelFifoOverrun = buf.get();
        countErrorAccelDataStopped = buf.get();

        countErrorFlashTimeout = buf.getShort();
        countErrorFlashQueue = buf.getShort();
        countErrorFlashBusyTime = buf.getShort();
        countErrorFlashLog = buf.getShort();

        short majorHW = buf.getShort();
        short minorHW = buf.getShort();
        // The hardware version carries no app id or beta; updateStats later picks the battery
        // model by its major number.
        hardwareVersion = new Version(majorHW, minorHW, (short) 0, (short) 0);

        appId = buf.getShort();
        connectionNonce = buf.getInt();
        tagConnectTime = buf.getInt();

        // Each threshold is the offset where the previous block ends: the base record ends at 96,
        // and later blocks end at 112, 120, 144, 148, 152, 160, 168, 170, 176 and 182; the block
        // tested against 192 reads 10 bytes and ends exactly at 192.
        if (data.length > 96) {
            countImpacts = buf.getInt();
            countEvents = buf.getInt();
            countEventSeconds = buf.getInt();
            countTrips = buf.getInt();
        }

        if (data.length > 112) {
            nextByteIndex = buf.getLong();
        }

        if (data.length > 120) {
            countFlashWriteBytes = buf.getLong();
            countFlashErase4 = buf.getInt();
            inceptDate = buf.getInt();
            countBtResync = buf.getInt();
            countConnIntervals = buf.getInt();
        }

        if (data.length > 144) {
            countPacketsSent = buf.getInt();
        }

        if (data.length > 148) {
            // The raw value is in half units, e.g. 50 becomes 25.0.
            temperature = buf.getShort() / 2.;
            debugMode = buf.get();
            byte rsvd = buf.get();
        }

        if (data.length > 152) {
            startOfLastTrip = buf.getLong();
        }

        if (data.length > 160) {
            countPacketOta = buf.getInt();
            countXferRetx = buf.getInt();
        }

        // Short records carry no beta, so this fixed value fills that part of the firmware
        // version.
        beta = 0x3D3D; // default when the status carries no beta version
        if (data.length > 168) {
            beta = buf.getShort();
        }
        // Built only after the optional beta is read, combining the major and minor from offsets 2
        // and 4, appId from offset 86, and the beta.
        currentFirmwareVersion = new Version(versionMajor, versionMinor, appId, beta);

        if (data.length > 170) {
            // Read and discarded only to reach imageState.
            byte booleanStatus = buf.get();
            imageState = buf.get();
            countFastAdv = buf.getInt();
        }

        // Records of 176 bytes or fewer report TAG_IMAGE_OK, which overrides an imageState read in
        // the block above when the length is 171 to 176.
        if (data.length > 176) {
            imageCrc = buf.getInt();
            imageLen = buf.getShort();
        } else {
            imageState = TAG_IMAGE_OK;
        }

        if (data.length >= 192) {
            countErrorNVRamFailure = buf.getShort();
            countUserResets = buf.getShort();
            countErrorTimerFail = buf.getShort();
            countHighAccel = buf.getInt();
        }

        // The v3 block occupies 61 bytes starting at offset 192. Any exception while reading it is
        // only logged, and fields read before the failure keep their new values.
        if (data.length >= 300) {
            try {
                v3NvFaultGenerationCounter = buf.getShort();
                v3NvFaultFlashSyncTimeouts = buf.getShort();
                v3NvFaultFlashWriteError = buf.getShort();
                v3NvFaultSeqnoCorrupt = buf.getShort();
                v3NvFaultSeqnoTooLarge = buf.getShort();
                v3NvFaultFailureCorrected = buf.getShort();
                v3NvFaultFailure = buf.getShort();
                buf.getShort(); // padding
                v3CurrentTime = buf.getInt();
                v3BitReport = buf.getInt();
                v3DebugMode = buf.getInt();
                bootloaderVersionMajor = buf.get();
                bootloaderVersionMinor = buf.get();
                v3InstalledFlashDensity = buf.get();
                buf.get(); // padding
                v3StartupSamplingSecs = buf.getInt();
                v3AccelBootFailed = buf.getShort();
                v3BlParamLvdVLimit = buf.getShort();
                v3BlParamResumeSafeT = buf.getShort();
                v3BlParamUpgradeSafeT = buf.getShort();
                v3BlParamOpSafeT = buf.getShort();
                v3BlParamSleeptime = buf.getShort();
                v3BlLogAppStartAddr = buf.getShort();
                v3BlLogBtlrCycles = buf.get();
                v3BlLogResetCause = buf.get();
                v3BlLogUpgradeRequest = buf.get();
                v3BlLogExtFlashErrors = buf.get();
                v3BlLogExtFlashInitErrors = buf.get();
                v3BlLogImageNumber = buf.get();
                v3BlLogInternalImageErrors = buf.get();
                v3BlLogVAndTSFlashReadError = buf.get();
                v3BlLogLvd = buf.get();
                v3BlLogUpgradeSuccess = buf.get();
                v3BlLogBootForced = buf.get();
            } catch (Exception e) {
                CLog.w(TAG, "Status shorter than expected");
            }
        }

        // daysUp is the difference between current epoch seconds and inceptDate, clamped at zero,
        // and stays zero when inceptDate is not positive.
        int now = (int) (System.currentTimeMillis() / 1000);
        int daysUp = 0;
        if (inceptDate > 0) {
            daysUp = now - inceptDate;
            if (daysUp < 0) daysUp = 0;
        }

        // Fallback for tags that do not report sent packets: assume 82% of connection intervals,
        // e.g. 1000 intervals give 820. The estimate stays in the field until a record carrying
        // the real count overwrites it.
        if (countPacketsSent == 0) {
            countPacketsSent = (int) (.82 * countConnIntervals);
        }

        // Only hardware majors 1 and 2 have a model; for any other major, modeledMilliampHours
        // keeps its previous value.
        switch (hardwareVersion.major) {
            case 1: {
                // Major 1 charges all accelerometer states except advertise and connected at
                // SLEEP_COST; those two get their own weights below.
                int totalDelta = countAccelSmNotActivated +
                        countAccelSmSleep +
                        countAccelSmPoweringDown +
                        countAccelSmAborting +
                        countAccelSmVerify;         // *SLEEP_COST
                // Flash writes are costed per whole 256-byte page, truncating, e.g. 1000 bytes
                // count as 3 pages, or 42 units.
                double model = daysUp * QUIESCENT_COST +
                        totalDelta * SLEEP_COST +
                        countAccelSmConnected * SLOW_MODE_COST +
                        countAccelSmAdvertise * ADVERTISE_COST +
                        countFastAdv * FAST_ADVERTISE_DELTA +
                        countBtResync * BT_RESYNC_COST +
                        countConnIntervals * CONN_INTERVAL_COST +
                        countPacketsSent * SENT_PACKET_COST +
                        countStartup * STARTUP_COST +
                        countFlashErase4 * FLASH_ERASE_SECTOR_COST +
                        (int) (countFlashWriteBytes / 256L) * FLASH_WRITE_PAGE_COST +
                        countNvramWrite * NV_WRITE_COST;
                // Divides by 1000 and then 3600, e.g. a model sum of 7,200,000 yields 2.0 mAh.
                modeledMilliampHours = model / 1000. / 3600.;
            }
            break;

            case 2: {
                // Major 2 counts every accelerometer state, advertise and connected included, at
                // V2_BASE_COST; advertise is charged V2_ADVERTISE_SLOW_DELTA on top.
                int totalDelta = countAccelSmNotActivated +
                        countAccelSmSleep +
                        countAccelSmPoweringDown +
                        countAccelSmAborting +
                        countAccelSmVerify +
                        countAccelSmConnected +
                        countAccelSmAdvertise;
                // The quiescent term subtracts totalDelta from daysUp before applying
                // V2_QUIESCENT_COST.
                double model = totalDelta * V2_BASE_COST +
                        countConnIntervals * V2_CONN_INTERVAL_COST +
                        countPacketsSent * V2_SENT_PACKET_COST +
                        countStartup * V2_BOOT_COST +
                        countAccelSmAdvertise * V2_ADVERTISE_SLOW_DELTA +
                        countFastAdv * V2_ADVERTISE_FAST_DELTA +
                        countFlashErase4 * FLASH_ERASE_SECTOR_COST +
                        (int) (countFlashWriteBytes / 256L) * FLASH_WRITE_PAGE_COST +
                        countNvramWrite * V2_NV_WRITE_COST +
                        (daysUp - totalDelta) * V2_QUIESCENT_COST;
                modeledMilliampHours = model / 1000. / 3600.;
            }
            break;
        }

        return true;
    }

    // we get this from the standard BT battery level approach
    public synchronized void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public synchronized int getBatteryLevel() {
        return batteryLevel;
    }

    public synchronized double getMilliAmpHours() {
        return modeledMilliampHours;
    }

    public synchronized int getTripCount() {
        return countTrips;
    }

    public synchronized long getStartOfLastTrip() {
        return startOfLastTrip;
    }

    // returns null if no log chunks are needed
    public synchronized List<TagConnectionResponse.LogChunkDesc> getMissingLogChunks() {
        List<TagConnectionResponse.LogChunkDesc> retval = null;
        if (mServerResponse != null && mServerResponse.missingLogChunks != null &&
                mServerResponse.missingLogChunks.size() != 0) {
            retval = new ArrayList<>(mServerResponse.missingLogChunks.size());
            for (TagConnectionResponse.LogChunkDesc lcd : mServerResponse.missingLogChunks) {
                retval.add(lcd.clone());
            }
        }
        return retval;
    }

    // returns null if no firmware is desired, or if there is no response from the server
    public synchronized byte[] getFirmwareImage() {
        // Decodes the stored Base64 string anew on each call with flag 0, which is Base64.DEFAULT.
        return (mServerResponse == null || mServerResponse.desiredFirmwareImage == null) ? null : Base64.decode
                (mServerResponse.desiredFirmwareImage, 0);
    }

    public synchronized Version getDesiredFirmwareVersion() {
        return (mServerResponse == null) ? null : mServerResponse.desiredFirmwareVersion;
    }

    // returns null if no firmware is desired, or if there is no response from the server
    public synchronized byte[] getCRC() {
        // Uses the same Base64 decoding as the firmware image.
        return (mServerResponse == null || mServerResponse.desiredFirmwareCrc == null) ? null : Base64.decode
                (mServerResponse.desiredFirmwareCrc, 0);
    }

    // returns null if no firmware is desired, or if there is no response from the server
    public synchronized byte[] getCmac() {
        return (mServerResponse == null || mServerResponse.desiredFirmwareCmac == null) ? null : Base64.decode
                (mServerResponse.desiredFirmwareCmac, 0);
    }

    public synchronized List<TagInstruction> getInstructions() {
        // Returns the response's own list, not a copy.
        return mServerResponse != null ? mServerResponse.instructions : null;
    }

    /**
     * Replaces any earlier response; all later getters and firmwareUpdateReady read this one.
     */
    public synchronized void setServerResponse(TagConnectionResponse response) {
        CLog.i(TAG, "updateWithServerResponse response=" + response);
        mServerResponse = response;
    }

    /**
     * Removes each outstanding range that equals a pulled one by offset and length, so clones from
     * getMissingLogChunks match; pulled ranges that are not outstanding are ignored.
     */
    public synchronized void setPulledLogChunks(List<TagConnectionResponse.LogChunkDesc> logchunkList) {
        if (mServerResponse != null && mServerResponse.missingLogChunks != null) {
          mServerResponse.missingLogChunks.removeAll(logchunkList);
        }
    }

    /**
     * Determines if the firmware of the given version is older, newer or equal to another version.
     *
     * @param firstVersion Version to compare
     * @param checkAgainst Version one wants to check against
     * @return +1 if newer or if the app ids differ, 0 if equal, -1 if lower
     */
    public int versionCompare(Version firstVersion, Version checkAgainst) {
      // Differing app ids return 1 whatever the numbers. Otherwise major decides, then minor; on a
      // tie, beta 0 ranks above any other beta, e.g. 2.3 beta 0 against 2.3 beta 5 gives 1, while
      // 2.3 beta 4 against 2.3 beta 5 gives -1.
      int result = 1;
      if (firstVersion.appId!= checkAgainst.appId) {
        result = 1;
      } else if (firstVersion.major<checkAgainst.major) {
        result = -1;
      } else if (firstVersion.major>checkAgainst.major) {
        result = 1;
      } else if (firstVersion.minor<checkAgainst.minor) {
        result = -1;
      } else if (firstVersion.minor>checkAgainst.minor) {
        result = 1;
      } else {
        // major/minor versions are the same: compare beta, where beta 0 ranks highest
        if (firstVersion.beta == checkAgainst.beta) {
          result = 0;
        } else if (checkAgainst.beta == 0) {
          result = -1;
        } else if (firstVersion.beta == 0) {
          result = 1;
        } else if (firstVersion.beta < checkAgainst.beta) {
          result = -1;
        } else {
          result = 1;
        }
      }
      return result;
    }

    /**
     * Because versionCompare returns 1 for differing app ids, a server version with another app id
     * also counts as ready.
     */
    public synchronized boolean firmwareUpdateReady() {
        // can only update firmware if we have a version from the tag and from the server,
        // and only to a version newer than the one on the tag
        return (currentFirmwareVersion != null) && (mServerResponse != null) && (mServerResponse.desiredFirmwareVersion != null) &&
                (versionCompare(mServerResponse.desiredFirmwareVersion, currentFirmwareVersion) > 0);
    }

    /**
     * Both versions stay null until updateStats reaches the lines that build them.
     */
    private Version currentFirmwareVersion = null;
    private Version hardwareVersion = null;

    /**
     * Filled from offset 88 of the status record.
     */
    public transient int connectionNonce;

    public synchronized Version getHardwareVersion() {
        return hardwareVersion;
    }

    public synchronized Version getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public synchronized int getCountConnections() {
        return countConnections;
    }


    // formats bytes 6..11 as a colon-separated mac address; empty if the input is too short
    public static String parseMac(byte[] rawMacAddress) {
        String macAddress = "";
        // Fewer than 12 bytes gives the empty string. Only bytes 6 to 11 are used, each masked
        // with 0xff so a negative byte prints as two hex digits, e.g. (byte) -1 gives ff.
        if (rawMacAddress.length < 12) {
        } else {
            StringBuilder sb = new StringBuilder(rawMacAddress.length * 2);
            for (int i = 6; i < 12; i++) {
                sb.append(String.format(Locale.US, "%02x", (int) (rawMacAddress[i] & 0xff)));
                if (i < 11) sb.append(":");
            }
            macAddress = sb.toString().toLowerCase(Locale.US);
        }

        return macAddress;
    }

    public TagStatus(String tagmac) {
        this.tagMacAddress = tagmac;
    }

    /**
     * The last record passed to updateStats, stored even when its parsing fails.
     */
    LogChunk rawStatus;

    // scalar, non-time stats
    int countAccelSmNotActivated;
    int countAccelSmSleep;
    int countAccelSmPoweringDown;
    int countAccelSmAborting;
    int countAccelSmVerify;
    int countAccelSmAdvertise;
    int countAccelSmConnected;
    int countStartup;
    int countFastMode;
    int countNvramWrite;
    int countConnections;

    int gravX, gravY, gravZ;

    byte activationState;

    int countErrorStackOverflow;
    int countErrorAccelFifoOverrun;
    int countErrorAccelDataStopped;
    int countErrorBoot;
    int countErrorTimerFail;
    int countErrorNVRamFailure;

    int countErrorFlashLog;
    int countErrorFlashQueue;
    int countErrorFlashTimeout;
    int countErrorFlashBusyTime;

    int imageCrc;
    int imageLen;
    int countUserResets;
    int countHighAccel;

    int countImpacts;
    int countEvents;
    int countEventSeconds;
    int countTrips;

    /**
     * Compared against current epoch seconds in updateStats; only positive values count toward
     * uptime.
     */
    int inceptDate;
    int tagConnectTime;
    int countBtResync;
    int countConnIntervals;
    int countPacketOta;
    int countXferRetx;
    int countPacketsSent;           // not reported by all versions
    byte imageState;

    int batteryLevel;
    /**
     * Read from offset 112 as a little-endian long, and kept from the previous call when the
     * record is 112 bytes or shorter.
     */
    public long nextByteIndex;
    long countFlashWriteBytes;
    long startOfLastTrip;

    int countFlashErase4;
    int countFastAdv;

    int bootloaderVersionMajor;
    int bootloaderVersionMinor;
    int v3BitReport;
    int v3DebugMode;
    int v3AccelBootFailed;
    int v3NvFaultGenerationCounter;
    int v3NvFaultFlashSyncTimeouts;
    int v3NvFaultFlashWriteError;
    int v3NvFaultSeqnoCorrupt;
    int v3NvFaultSeqnoTooLarge;
    int v3NvFaultFailureCorrected;
    int v3NvFaultFailure;
    int v3CurrentTime;
    int v3InstalledFlashDensity;

    int v3StartupSamplingSecs;

    int v3BlParamLvdVLimit;
    int v3BlParamResumeSafeT;
    int v3BlParamUpgradeSafeT;
    int v3BlParamOpSafeT;
    int v3BlParamSleeptime;

    int v3BlLogResetCause;

    int v3BlLogAppStartAddr;
    int v3BlLogBtlrCycles;

    int v3BlLogUpgradeRequest;
    int v3BlLogBootForced;

    int v3BlLogImageNumber;

    int v3BlLogUpgradeSuccess;

    int v3BlLogInternalImageErrors;

    int v3BlLogExtFlashInitErrors;

    int v3BlLogExtFlashErrors;

    int v3BlLogVAndTSFlashReadError;

    int v3BlLogLvd;

    int serverConfigData;
    int serverActivationCode;

    double temperature;

    double modeledMilliampHours;            // modeled battery consumption, in mAh

    byte debugMode;

    /**
     * Null until setServerResponse runs; the server-derived getters then return null, and
     * setPulledLogChunks does nothing.
     */
    TagConnectionResponse mServerResponse;

}
