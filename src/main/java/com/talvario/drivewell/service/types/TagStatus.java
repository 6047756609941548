/*
 * Holds the last decoded status of one tag, whose MAC address is fixed at construction, together
 * with the last server reply for that tag. updateStats decodes a little-endian status blob,
 * reading optional blocks only when the blob is long enough. It then estimates the tag's
 * cumulative milliamp-hour draw from its counters, with a cost model chosen by hardware major
 * version. setServerResponse stores the reply that firmwareUpdateReady and the image, CRC, CMAC,
 * session-key, instruction and missing-chunk accessors read. Parsing and the locked accessors
 * share the instance lock, so a reader never sees a half-parsed status.
 */
package com.talvario.drivewell.service.types;

import android.util.Base64;

import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tag.TagCrypto;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagStatus {
    private static final String TAG = "TagStatus";

    public static final String TAG_SERVICE_UUID = "333e15dd-3535-4076-9f89-25d62271ad95";
    public static final String TAG_STREAM_CTRL_UUID = "EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C";
    public static final String TAG_ACCEL_NOTIFY_UUID = "A5BC4B30-0D1E-4AB7-9C66-7C6E76398972";
    public static final String TAG_RDNOTIFY_UUID = "8AC32D3F-5CB9-4D44-BEC2-EE689169F626";
    public static final String TAG_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String TAG_INFO_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String Battery_Service_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
    public static final String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String TAG_AUTH_UUID = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";


    public static byte STREAM_TRIP_LOG = 1;
    public static byte OBJECT_USAGE_COUNTS = 2;

    public static final byte TAG_NOTIFY_DATA=0;  // normal full duplex data
    public static final byte TAG_NOTIFY_SYNC=1;  // tag wants to sync
    public static final byte TAG_NOTIFY_IMPACT=2; // possible impact or manually squeezed
    public static final byte TAG_NOTIFY_VIBE=3;
    public static final byte TAG_NOTIFY_CLOSENOW=5;
    public static final byte TAG_NOTIFY_MASK=3;
    public static final byte TAG_NOTIFY_VIBEFINE=6;

    public static final byte TAG_COMMAND_STARTSEND=1;
    public static final byte TAG_COMMAND_SETTIME=2;
    public static final byte TAG_COMMAND_SELF_TEST=3;
    public static final byte TAG_COMMAND_SETDEVICE=4;
    public static final byte TAG_COMMAND_ACTIVATE=5;
    public static final byte TAG_COMMAND_DEACTIVATE=6;
    public static final byte TAG_COMMAND_RUN_BIT=7;
    public static final byte TAG_COMMAND_KEEPALIVE=16;
    public static final byte TAG_COMMAND_NOTE_VERSION=18;
    public static final byte TAG_COMMAND_INDICATE_LED=19;
    public static final byte TAG_COMMAND_INDICATE_BEEP=20;
    public static final byte TAG_COMMAND_POST_LOCATION=22;

    public static final byte TAG_COMMAND_NEGOTIATION_CONTROL=46;

    public static final byte TAG_ACTIVATION_NOT_ACTIVATED=0;
    public static final byte TAG_ACTIVATION_ACTIVATED=1;
    public static final byte TAG_ACTIVATION_TEST_MODE_1=2;
    public static final byte TAG_ACTIVATION_TEST_MODE_2=3;


    // image state
    public static final byte TAG_IMAGE_OK=0;
    public static final byte TAG_IMAGE_PENDING=1;
    public static final byte TAG_IMAGE_CORRUPT=2;

    // auth flags
    public static final byte AUTH_FLAG_AUTH_REQUIRED=0x01;
    public static final byte AUTH_FLAG_INACTIVE_TAG=0x02;
    public static final byte AUTH_FLAG_AUTHENTICATED=0x04;


    /**
     * Set only by the constructor and final afterwards.
     */
    public final String tagMacAddress;

    /**
     * Raw byte from offset 69 of the status.
     */
    byte activationState;

    int countStartup;

    /**
     * Phone-side timings passed to updateStats and stored as given, even when the status version
     * is then rejected.
     */
    long phoneConnectLatencyMs;
    long phoneDiscoverLatencyMs;
    long phoneConnInitLatencyMs;
    int countFastMode;
    int countFastAdv;
    int serverConfigData;
    int serverActivationCode;
    int countTrips;
    int countImpacts;
    int countEvents;
    int countEventSeconds;
    int countNvramWrite;
    int countConnections;

    int countUserResets;

    int inceptDate;

    int countErrorBoot;
    int countErrorStackOverflow;
    int countErrorAccelFifoOverrun;
    int countErrorAccelDataStopped;
    int countErrorFlashTimeout;
    int countErrorFlashQueue;
    int countErrorFlashBusyTime;
    int countErrorFlashLog;

    int countBtResync;
    int countConnIntervals;
    int countPacketsSent;
    /**
     * Public, and read only when the status is longer than 112 bytes; otherwise the value from an
     * earlier update stays.
     */
    public long nextByteIndex;
    long countFlashWriteBytes;
    int countFlashErase4;

    // sensors
    int gravX;
    int gravY;
    int gravZ;
    /**
     * Degrees from the half-degree raw reading, e.g. a raw value of 45 becomes 22.5.
     */
    double temperature;
    int imageCrc;
    int imageLen;
    int lpwanDeviceType;

    /**
     * Both start null and are rebuilt on every accepted updateStats; the hardware version always
     * has zero appId and beta.
     */
    private Version hardwareVersion = null;
    private Version currentFirmwareVersion = null;

    /**
     * The last chunk given to updateStats, replaced even when its version is rejected.
     */
    LogChunk rawStatus;
    /**
     * transient keeps it out of default Java serialization; it is read from bytes 88 to 91 of the
     * status.
     */
    public transient int connectionNonce;
    int tagConnectTime;
    long startOfLastTrip;
    int countPacketOta;
    int countXferRetx;
    byte debugMode;
    byte imageState;
    int batteryLevel;
    /**
     * Null until setServerResponse; while null, the server-derived getters return null,
     * firmwareUpdateReady returns false and setPulledLogChunks does nothing.
     */
    TagConnectionResponse mServerResponse;

    // v3 log fields
    int v3NvFaultGenerationCounter;
    int v3AccelBootFailed;
    int v3NvFaultFlashSyncTimeouts;
    int v3NvFaultFlashWriteError;
    int v3NvFaultSeqnoCorrupt;
    int v3NvFaultSeqnoTooLarge;
    int v3NvFaultFailureCorrected;
    int v3NvFaultFailure;
    int v3StartupSamplingSecs;
    int sessionKeyHash0;
    int sessionKeyHash1;
    int countErrorNVRamFailure;
    int countErrorTimerFail;
    int countHighAccel;
    int v3CurrentTime;
    int v3BitReport;
    int v3DebugMode;
    int bootloaderVersionMajor;
    int bootloaderVersionMinor;
    int v3InstalledFlashDensity;

    int countAccelSmNotActivated;
    int countAccelSmSleep;
    int countAccelSmPoweringDown;
    int countAccelSmAborting;
    int countAccelSmVerify;
    int countAccelSmAdvertise;
    int countAccelSmConnected;


    int v3BlParamLvdVLimit;
    int v3BlParamResumeSafeT;
    int v3BlParamUpgradeSafeT;
    int v3BlParamOpSafeT;
    int v3BlParamSleeptime;
    int v3BlLogAppStartAddr;
    int v3BlLogBtlrCycles;
    int v3BlLogResetCause;
    int v3BlLogUpgradeRequest;
    int v3BlLogExtFlashErrors;
    int v3BlLogExtFlashInitErrors;
    int v3BlLogImageNumber;
    int v3BlLogInternalImageErrors;
    int v3BlLogVAndTSFlashReadError;
    int v3BlLogLvd;
    int v3BlLogUpgradeSuccess;
    int v3BlLogBootForced;

    // derived params not stored but recomputed when stats are updated.
    double modeledMilliampHours;

    private static final double V2_BOOT_COST = 9500;
    private static final double V2_ADVERTISE_SLOW_DELTA = 90;
    private static final int FLASH_WRITE_PAGE_COST = 14;
    private static final int STARTUP_COST = 8630;
    private static final int ADVERTISE_COST = 130;
    private static final int SLEEP_COST = 45;
    private static final int FLASH_ERASE_SECTOR_COST = 600;
    private static final int NV_WRITE_COST = 560;
    private static final int QUIESCENT_COST = 7;

    private static final double V2_BASE_COST = 52;
    private static final double V2_CONN_INTERVAL_COST = 31;
    private static final double V2_SENT_PACKET_COST = 37;
    private static final double V2_QUIESCENT_COST = 6.5;
    private static final double V2_ADVERTISE_FAST_DELTA = 78;
    private static final double V2_NV_WRITE_COST = 560;

    private static final int FAST_ADVERTISE_DELTA = 70;
    private static final int SLOW_MODE_COST = SLEEP_COST+10;
    private static final int BT_RESYNC_COST = SLEEP_COST+18;
    private static final int CONN_INTERVAL_COST = 25;
    private static final int SENT_PACKET_COST = 24;


    /**
     * Only the MAC is set; counters stay zero and both versions stay null until updateStats
     * accepts a status.
     */
    public TagStatus(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    public synchronized Version getHardwareVersion() {
        return hardwareVersion;
    }

    public synchronized Version getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public synchronized int getCountConnections() {
        return countConnections;
    }

    /**
     * Returns 1 whenever the appIds differ, whatever the order of arguments. Otherwise it orders
     * by major, then minor, then beta, where beta 0 ranks above any nonzero beta: 2.3 beta 0
     * against 2.3 beta 5 gives 1, and 2.3 beta 4 against 2.3 beta 5 gives -1.
     */
    public int versionCompare(Version str1, Version str2) {
        if (str1.appId != str2.appId) {
            return 1;
        }
        if (str1.major < str2.major) {
            return -1;
        }
        if (str1.major > str2.major) {
            return 1;
        }
        if (str1.minor < str2.minor) {
            return -1;
        }
        if (str1.minor > str2.minor) {
            return 1;
        }
        if (str1.beta == str2.beta) {
            return 0;
        }
        if (str2.beta == 0) {
            return -1;
        }
        if (str1.beta == 0) {
            return 1;
        }
        if (str1.beta < str2.beta) {
            return -1;
        }
        return 1;
    }

    /**
     * True only when the server's desired version compares above the current one, so a desired
     * version with another appId also counts as ready.
     */
    synchronized public boolean firmwareUpdateReady() {
        if (currentFirmwareVersion ==  null) {
            return false;
        }
        if (mServerResponse == null || mServerResponse.desiredFirmwareVersion == null) {
            return false;
        }
        return (versionCompare(mServerResponse.desiredFirmwareVersion, currentFirmwareVersion) > 0);
    }

    /**
     * Needs at least 12 bytes, else returns an empty string; it formats bytes 6 to 11 as
     * colon-separated two-digit lowercase hex, e.g. six bytes 0x0A..0x0F give 0a:0b:0c:0d:0e:0f.
     */
    public static String parseMac(byte data[]) {
        if (data.length<12) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        int offset = 6;
        for (int i = offset; i < offset+6; ++i) {
            sb.append(String.format(Locale.US, "%02x", data[i]&0xff));
            if (i<offset+5) {
                sb.append(":");
            }
        }
        return (sb.toString()).toLowerCase(Locale.US);
    }

    /**
     * Returns false only for an unrecognised layout version. A blob shorter than the 96-byte fixed
     * part makes a read throw BufferUnderflowException out of this method. The whole parse and
     * cost model run under the instance lock.
     */
    public boolean updateStats(LogChunk statusChunk, long now, long phoneConnectLatencyMs, long phoneDiscoverLatencyMs, long phoneConnInitLatencyMs) {
        synchronized (this) {
            byte data[] = statusChunk.getData();
            rawStatus = statusChunk;
            this.phoneConnectLatencyMs = phoneConnectLatencyMs;
            this.phoneDiscoverLatencyMs = phoneDiscoverLatencyMs;
            this.phoneConnInitLatencyMs = phoneConnInitLatencyMs;
            ByteBuffer in = ByteBuffer.wrap(data);
            in.order(ByteOrder.LITTLE_ENDIAN);
            // The first two bytes must equal 1; any other value returns before a single field is
            // decoded.
            short versionInfo = in.getShort();
            if (versionInfo!=1) {
                CLog.e(TAG, "Got tag status version "+versionInfo+" which I can't parse" );
                return false;
            }
            short firmwareMajor;
            short firmwareMinor;
            short firmwareAppId;
            short firmwareBeta = 15677; // used when the status carries no beta field

            firmwareMajor = in.getShort();
            firmwareMinor = in.getShort();
            // Bytes 6 to 11 are skipped unread.
            byte junk[] = new byte[6];
            in.get(junk);
            // From here the layout is fixed up to byte 96: seven state counters at 12, startup and
            // fast-mode counts at 40 and 44, and the config and activation shorts at 48 and 50.
            countAccelSmNotActivated=in.getInt();
            countAccelSmSleep =in.getInt();
            countAccelSmPoweringDown=in.getInt();
            countAccelSmAborting=in.getInt();
            countAccelSmVerify=in.getInt();
            countAccelSmAdvertise=in.getInt();
            countAccelSmConnected=in.getInt();
            countStartup=in.getInt();
            countFastMode=in.getInt();
            // Signed shorts and bytes widen with sign extension, so a stored 0xFFFF becomes -1
            // here and in the other short and byte counters.
            serverConfigData = in.getShort();
            serverActivationCode=in.getShort();
            countNvramWrite=in.getInt(); // normal counter
            countConnections=in.getInt();
            gravX=in.getShort();
            gravY=in.getShort();
            gravZ=in.getShort();
            countErrorBoot=(int)in.getShort();
            // Byte 68 is skipped so that activationState lands on byte 69.
            in.get();
            activationState = in.get();
            countErrorStackOverflow=(int)in.getShort();
            countErrorAccelFifoOverrun=(int)in.get();
            countErrorAccelDataStopped=(int)in.get();
            countErrorFlashTimeout=(int)in.getShort();
            countErrorFlashQueue=(int)in.getShort();
            countErrorFlashBusyTime=(int)in.getShort();
            countErrorFlashLog=(int)in.getShort();
            // Hardware version shorts sit at bytes 82 and 84, firmware appId at 86.
            short hardwareMajor = in.getShort();
            short hardwareMinor = in.getShort();
            hardwareVersion = new Version(hardwareMajor, hardwareMinor, (short) 0, (short) 0);
            firmwareAppId = in.getShort();
            connectionNonce = in.getInt();
            tagConnectTime = in.getInt();

            // Each optional block is read only when the length exceeds its starting offset. A
            // block that is not read keeps the value from the previous update rather than being
            // cleared. This block holds four counters at bytes 96 to 111.
            if (data.length>96) {
                countImpacts=in.getInt();
                countEvents=in.getInt();
                countEventSeconds=in.getInt();
                countTrips=in.getInt();
            }
            if (data.length > 112) {
                nextByteIndex = in.getLong();
            }
            // Bytes 120 to 143 hold the flash write byte count as a long and then four ints,
            // including inceptDate at 132.
            if (data.length > 120) {
                countFlashWriteBytes = in.getLong();
                countFlashErase4 = in.getInt();
                inceptDate = in.getInt();
                countBtResync = in.getInt();
                countConnIntervals = in.getInt();
            }
            if (data.length > 144) {
                countPacketsSent =in.getInt();
            }
            // Bytes 148 to 151 hold the temperature short, the debug byte and one skipped byte.
            if (data.length > 148) {
                short rawTemperature = in.getShort(); // increment by half degrees
                temperature = rawTemperature;
                temperature /= 2.0;
                debugMode = (byte)in.get();
                in.get();
            }
            if (data.length > 152) {
                startOfLastTrip = in.getLong();
            }
            if (data.length > 160) {
                countPacketOta=in.getInt();
                countXferRetx=in.getInt();
            }
            // Beta sits at bytes 168 to 169; shorter blobs keep the fallback so their versions all
            // share that beta.
            if (data.length > 168) {
                firmwareBeta=in.getShort();
            }
            // Built only after the optional beta read, so the beta from byte 168 is included
            // whenever present.
            currentFirmwareVersion = new Version(firmwareMajor, firmwareMinor, firmwareAppId, firmwareBeta);
            // Byte 170 is skipped, image state is byte 171 and the fast-advertise count fills 172
            // to 175.
            if (data.length>170) {
                in.get(); // junk
                imageState = in.get();
                countFastAdv=in.getInt();
            }
            // Unlike the other blocks, a blob of 176 bytes or fewer resets imageState to 0, the
            // TAG_IMAGE_OK value.
            if (data.length > 176) {
                imageCrc = in.getInt();
                imageLen = (int)in.getShort();
            } else {
                imageState = 0;
            }
            // Uses >= because bytes 182 to 191 end exactly at 192, so a 192-byte blob holds the
            // whole block.
            if (data.length>=192) {
                countErrorNVRamFailure=in.getShort();
                countUserResets=in.getShort();
                countErrorTimerFail=in.getShort();
                countHighAccel=in.getInt();
            }
            // The v3 block runs from byte 192 to 255. A read failure is logged and keeps the
            // fields parsed before it.
            if (data.length>=300) {
                try {
                    v3NvFaultGenerationCounter = in.getShort();
                    v3NvFaultFlashSyncTimeouts = in.getShort();
                    v3NvFaultFlashWriteError = in.getShort();
                    v3NvFaultSeqnoCorrupt = in.getShort();
                    v3NvFaultSeqnoTooLarge = in.getShort();
                    v3NvFaultFailureCorrected = in.getShort();
                    v3NvFaultFailure = in.getShort();
                    in.getShort();
                    v3CurrentTime = in.getInt();
                    v3BitReport = in.getInt();
                    v3DebugMode = in.getInt();
                    bootloaderVersionMajor = in.get();
                    bootloaderVersionMinor = in.get();
                    v3InstalledFlashDensity = in.get();
                    in.get(); // reserved
                    v3StartupSamplingSecs = in.getInt();
                    v3AccelBootFailed = in.getShort();
                    v3BlParamLvdVLimit = in.getShort();
                    v3BlParamResumeSafeT = in.getShort();
                    v3BlParamUpgradeSafeT = in.getShort();
                    v3BlParamOpSafeT = in.getShort();
                    v3BlParamSleeptime = in.getShort();
                    v3BlLogAppStartAddr = in.getShort();
                    v3BlLogBtlrCycles = (int) in.get();
                    v3BlLogResetCause = (int) in.get();
                    v3BlLogUpgradeRequest = (int) in.get();
                    v3BlLogExtFlashErrors = (int) in.get();
                    v3BlLogExtFlashInitErrors = (int) in.get();
                    v3BlLogImageNumber = (int) in.get();
                    v3BlLogInternalImageErrors = (int) in.get();
                    v3BlLogVAndTSFlashReadError = (int) in.get();
                    v3BlLogLvd = (int) in.get();
                    v3BlLogUpgradeSuccess = (int) in.get();
                    v3BlLogBootForced = (int) in.get();
                } catch (Exception e) {
                    CLog.w(TAG, "Status shorter than expected");
                }
            }
            // Absolute positioning makes the session-key hashes at bytes 392 to 399 independent of
            // how far the v3 block got. The Buffer cast calls the base-class position method,
            // which avoids the ByteBuffer override that older runtimes lack.
            if (data.length > 392)
            {
                ((Buffer) in).position(392);
                sessionKeyHash0 = in.getInt();
                sessionKeyHash1 = in.getInt();
                // toByteArray gives the minimal two's-complement form, so a hash of 0x1234 logs as
                // two bytes rather than four.
                CLog.i(TAG, "session key hash " + TagCrypto.bytesToHex(BigInteger.valueOf(sessionKeyHash0).toByteArray()) + " secondary session key hash " + TagCrypto.bytesToHex(BigInteger.valueOf(sessionKeyHash1).toByteArray()));
            }

            if (data.length > 420)
            {
                ((Buffer) in).position(420);
                // Single byte at offset 420; reset to 0 when the blob does not reach it.
                lpwanDeviceType = in.get();
                CLog.i(TAG, "lpwan device type "+String.valueOf(lpwanDeviceType));
            } else {
                lpwanDeviceType = 0;
            }

            // seconds since install, zero if unknown or in the future
            int xSecondsInVehicle = (int)(System.currentTimeMillis()/1000 - inceptDate);
            // With a clock of 1,000,000 s and inceptDate 999,000 this gives 1,000; an inceptDate
            // of 0 or one ahead of the clock gives 0.
            if (inceptDate > 0) {
                if (xSecondsInVehicle < 0) {
                    xSecondsInVehicle = 0;
                }
            } else {
                xSecondsInVehicle = 0;
            }

            // transitionally some of our older tags won't have this
            if (countPacketsSent==0) {
                // The estimate overwrites the field, so both the cost model and later readers see
                // it; for example, 1,000 intervals give 820 packets.
                countPacketsSent = (int) (countConnIntervals*.82); // this is a very sketchy estimation
            }

            // hardwareVersion was rebuilt above, so it is not null here. For majors other than 1
            // and 2 no case matches, and modeledMilliampHours keeps its previous value.
            switch (hardwareVersion.major) {
                case 1:
                    int xSeconds = 0;
                    // Each counter is weighted by its cost and summed in int. SLOW_MODE_COST works
                    // out to 55 and BT_RESYNC_COST to 63.
                    xSeconds += (countAccelSmNotActivated+countAccelSmSleep+countAccelSmPoweringDown+countAccelSmAborting+countAccelSmVerify)*SLEEP_COST;
                    xSeconds += countAccelSmConnected*SLOW_MODE_COST;
                    xSeconds += countBtResync*BT_RESYNC_COST;
                    xSeconds += countConnIntervals*CONN_INTERVAL_COST;
                    xSeconds += countPacketsSent*SENT_PACKET_COST;
                    xSeconds += countStartup*STARTUP_COST;
                    xSeconds += countAccelSmAdvertise*ADVERTISE_COST;
                    xSeconds += countFastAdv*FAST_ADVERTISE_DELTA;
                    xSeconds += countFlashErase4*FLASH_ERASE_SECTOR_COST;
                    // Bytes become whole 256-byte pages, e.g. 5,120 bytes give 20 pages costing
                    // 280.
                    xSeconds += (int)(countFlashWriteBytes/256)*FLASH_WRITE_PAGE_COST;
                    xSeconds += countNvramWrite*NV_WRITE_COST;
                    xSeconds += xSecondsInVehicle*QUIESCENT_COST;
                    // Dividing by 1000 and then by 3600 scales the sum into the milliamp-hour
                    // figure; ten startups alone give 86,300 / 3,600,000, about 0.024.
                    modeledMilliampHours = (xSeconds)/1000.0/3600.0;
                    break;
                case 2:
                    int cycles=0;
                    // Unlike case 1, every state-machine cycle, including connected and advertise,
                    // gets the same base cost, and the sum is kept as a double.
                    cycles += countAccelSmNotActivated+countAccelSmSleep+countAccelSmPoweringDown+countAccelSmAborting+countAccelSmVerify;
                    cycles += countAccelSmConnected;
                    cycles += countAccelSmAdvertise;

                    double cost = cycles*V2_BASE_COST;
                    cost += countConnIntervals*V2_CONN_INTERVAL_COST;
                    cost += countPacketsSent*V2_SENT_PACKET_COST;
                    cost += countStartup*V2_BOOT_COST;
                    cost += countAccelSmAdvertise*V2_ADVERTISE_SLOW_DELTA;
                    cost += countFastAdv*V2_ADVERTISE_FAST_DELTA;
                    cost += countFlashErase4*FLASH_ERASE_SECTOR_COST;
                    cost += (int)(countFlashWriteBytes/256)*FLASH_WRITE_PAGE_COST;
                    cost += countNvramWrite*V2_NV_WRITE_COST;
                    // Only seconds not already counted as cycles are charged at the quiescent
                    // rate, e.g. 10,000 s with 2,000 cycles charges 8,000 × 6.5 = 52,000.
                    cost += (xSecondsInVehicle-cycles)*V2_QUIESCENT_COST;
                    modeledMilliampHours = cost/1000/3600.0;
                    break;
            }
        }
        // Also reached when no cost case matched; only the version check returns false.
        return true;
    }

    /**
     * Stored as given; the status blob never sets it.
     */
    public synchronized void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    synchronized public int getBatteryLevel() {
        return batteryLevel;
    }

    synchronized public double getMilliAmpHours() {
        return modeledMilliampHours;
    }

    synchronized public int getTripCount() {
        return countTrips;
    }

    synchronized public long getStartOfLastTrip() { return startOfLastTrip; }

    synchronized public  int getLpwanDeviceType() { return lpwanDeviceType; }

    /**
     * Returns null for an absent or empty list rather than an empty one. Otherwise it returns a
     * new list holding clone() of each descriptor, built under the lock.
     */
    public List<TagConnectionResponse.LogChunkDesc> getMissingLogChunks() {
        synchronized (this) {
            if (mServerResponse == null ||
                mServerResponse.missingLogChunks == null ||
                mServerResponse.missingLogChunks.size() == 0)
            {
                return null;
            }
            List<TagConnectionResponse.LogChunkDesc> missingLogs = new ArrayList<>(mServerResponse.missingLogChunks.size());
            for (TagConnectionResponse.LogChunkDesc desc : mServerResponse.missingLogChunks) {
                missingLogs.add(desc.clone());
            }
            return missingLogs;
        }
    }

    /**
     * Decodes the Base64 text with default flags on every call, returning a new array; malformed
     * text makes Android's decoder throw IllegalArgumentException.
     */
    synchronized public byte[] getFirmwareImage() {
        if (mServerResponse != null && mServerResponse.desiredFirmwareImage != null) {
            return Base64.decode(mServerResponse.desiredFirmwareImage, 0);
        }
        return null;
    }

    public synchronized Version getDesiredFirmwareVersion()
    {
        if (mServerResponse == null)
            return null;
        return mServerResponse.desiredFirmwareVersion;
    }

    /**
     * Same decoding as getFirmwareImage, applied to the CRC text.
     */
    synchronized public byte[] getCRC() {
        if (mServerResponse != null && mServerResponse.desiredFirmwareCrc != null) {
            return Base64.decode(mServerResponse.desiredFirmwareCrc, 0);
        }
        return null;
    }

    /**
     * Same decoding as getFirmwareImage, applied to the CMAC text.
     */
    synchronized public byte[] getCmac() {
        if (mServerResponse != null && mServerResponse.desiredFirmwareCmac != null) {
            return Base64.decode(mServerResponse.desiredFirmwareCmac, 0);
        }
        return null;
    }

    /**
     * Returns the response's own list, not a copy, so changes made by callers reach the stored
     * response.
     */
    synchronized public List<TagInstruction> getInstructions() {
        if (mServerResponse == null) {
            return null;
        }
        return mServerResponse.instructions;
    }

    /**
     * Builds a new TagSessionKey on each call; only the key is checked for null, and the hash is
     * passed as stored.
     */
    synchronized public TagSessionKey getSessionKey() {
        if (mServerResponse != null && mServerResponse.sessionKey != null) {
            return new TagSessionKey(mServerResponse.sessionKey, mServerResponse.sessionKeyHash);
        }
        return null;
    }

    /**
     * Replaces the whole reply; passing null returns every server-derived getter to its empty
     * result.
     */
    public synchronized void setServerResponse(TagConnectionResponse response) {
        CLog.i(TAG, "updateWithServerResponse response=" + response);
        mServerResponse = response;
    }

    /**
     * removeAll matches by equals, so only entries in the stored list that equal a given
     * descriptor are dropped; this changes the stored response's list itself.
     */
    synchronized public void setPulledLogChunks(List<TagConnectionResponse.LogChunkDesc> chunks) {
        if (mServerResponse == null || mServerResponse.missingLogChunks == null) {
            return;
        }
        mServerResponse.missingLogChunks.removeAll(chunks);
    }

}
