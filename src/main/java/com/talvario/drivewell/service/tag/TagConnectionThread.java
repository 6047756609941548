/*
 * Runs one Bluetooth LE session with a tag on its own thread, while GATT callbacks and handler
 * tasks move the session forward from other threads. The constructor schedules connect() on the
 * handler. The callback then moves the state from CONNECTING through DISCOVERING to INITIALIZING
 * and releases a latch. run() waits on that latch, then drives the start sequence: it initializes
 * characteristics and authorization, writes the device ID, reads and registers tag status, sends
 * instructions, tries a firmware update and pulls trip logs. After that it loops once a minute to
 * send location and time and pull new logs. closeConnection() is the single idempotent teardown
 * path, and static failure counters scale later timeouts.
 */
package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TagEncryptionMode;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.impact.ImpactManager;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.LogChunk;
import com.talvario.drivewell.service.types.TagConnectionAttemptResult;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.talvario.drivewell.service.types.TagImpactData;
import com.talvario.drivewell.service.types.TagInstruction;
import com.talvario.drivewell.service.types.TagSessionKey;
import com.talvario.drivewell.service.types.TagStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The state, the abort flag and the location fields are shared between this thread, the GATT
 * callback and handler tasks, and are read and written under this object's monitor; the latency
 * fields are written from handler tasks without it.
 */
class TagConnectionThread extends Thread
{
    /**
     * Counts constructed instances and goes into the thread name, so repeated connections to the
     * same address get distinct log tags.
     */
    private static int instanceCounter;
    private BluetoothGattCharacteristic commandCharacteristic;
    private final Context context;
    private final String tagAddress;
    private final BluetoothDevice device;
    /**
     * The log transfer and firmware updater below share this access object and are created in
     * connect() only when connectGatt returns a client; otherwise all three stay null.
     */
    private TagSynchronousAccess tagAccess;
    private TagLogTransfer logXfer;
    private TagFirmwareUpdater ota;
    private final Handler handler;
    private final AppConfiguration configuration;
    private final TagStatusManager statusManager;
    /**
     * Zero makes initialize() ask the status manager synchronously whether the tag is connectable;
     * any other value is stored for the tag instead.
     */
    private final short companyId;

    private final TagConnectionWatchdog timeoutHandler;
    private final BluetoothManager bluetoothManager;
    private final TagEventListener listener;
    private BluetoothGatt gatt;

    /**
     * Set once by closeConnection() and never cleared; callbacks, handler tasks and checkAborted()
     * all test it so that nothing runs against a closed connection.
     */
    private boolean aborted = false;
    /**
     * Only ever reset to zero by resetSeries() in the shown code.
     */
    private int seriesCount = 0;
    private long seriesOffset = 0;
    private long lastEpoch = 0;    // epoch of the latest location, used to set the tag's clock
    /**
     * Uptime at which lastEpoch was recorded, so the time written to the tag can be extrapolated
     * to the moment of writing.
     */
    private long lastLocationUptime = 0;
    /**
     * The newest location from updateLocation(); it is never cleared, so the same fix is sent
     * again each minute until a newer one arrives.
     */
    private Location pendingLocation = null;

    private final String logTag;
    /**
     * Starts as a failure and becomes a success only after the status block is read in
     * runStartSequence(); it is reported either there or from closeConnection().
     */
    private final TagConnectionAttemptResult connectionResult;
    private boolean locationUpdatesEnabled = false;
    /**
     * Stays -1 until the tag status is read; impact alerts that arrive while it is negative are
     * logged and dropped.
     */
    private long startOfLastTrip = -1;
    private ConnectionState connectionState = ConnectionState.CONNECTING;
    private Location lastLocation;
    private BluetoothGattCharacteristic streamCharacteristic = null;
    /**
     * Created on the first impact alert and replaced whenever the previous reader has ended.
     */
    private ImpactLogReaderThread logReader;
    /**
     * Counted down once, by the handler task that follows a successful service discovery; run()
     * blocks on it before starting the session.
     */
    private final CountDownLatch servicesDiscoveredLatch = new CountDownLatch(1);
    private TagAuthorizer tagAuthorizer;
    private final TagGattCallback gattCallback = new TagGattCallback();
    private final TagBlacklistManager blacklist;
    /**
     * Uptime when connectGatt returned; all three latencies below are measured from it and stay -1
     * until their phase completes.
     */
    private long connectStartTime;
    /**
     * Time from connect start until service discovery is requested.
     */
    private long connectLatencyMs = -1;
    /**
     * Time from discovery request until initialization starts, including the init delay;
     * closeConnection() treats -1 here as a failed attempt.
     */
    private long discoverLatencyMs = -1;
    private long connInitLatencyMs = -1;
    private static final String authCharacteristicUuid = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";
    /**
     * Both delays are 100 ms with BT5 APIs and 1000 ms otherwise, before being multiplied by
     * scaleByAttempts().
     */
    private static final int discoveryDelayMs = TagConstants.useBt5Apis() ? 100 : 1000;
    private static final int initDelayMs = TagConstants.useBt5Apis() ? 100 : 1000;

    /**
     * Sets up fields and the watchdog but defers the GATT connection by one second onto the
     * handler, so connect() runs on the handler's thread; start() must still be called for run()
     * to wait on discovery.
     */
    TagConnectionThread(Context context, Handler handler, @NonNull String tagAddress,
                        short companyId, BluetoothDevice device, TagEventListener listener) {

        // The name is built before the counter is incremented, so the first instance gets suffix
        // 0.
        logTag = createThreadName(tagAddress);
        setName(logTag);
                
        instanceCounter++;            

        // Keeps only the application context, which lives as long as the process.
        this.context = context.getApplicationContext();
        this.handler = handler;
        configuration = AppConfiguration.getConfiguration(context);
        statusManager = TagStatusManager.get(this.context);
        this.listener = listener;        
        this.device = device;
        
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        blacklist = TagBlacklistManager.getInstance(this.context);

        this.tagAddress = tagAddress;
        this.companyId = companyId;

        timeoutHandler = new TagConnectionWatchdog(this,handler);
        // Records the attempt with a wall-clock timestamp and an initial failure result.
        connectionResult = new TagConnectionAttemptResult(tagAddress, System.currentTimeMillis());
        connectionResult.setSuccess(false);

        // connect after a delay of 1 second
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, 1000);
    }

    /**
     * Uses the last five characters of the address, e.g. "AA:BB:CC:DD:EE:FF" with counter 3 gives
     * "TagConn-EE:FF-3"; an address shorter than five characters throws
     * StringIndexOutOfBoundsException.
     */
    private String createThreadName(@NonNull String address) {
        return "TagConn" + "-" +
                address.substring(address.length()-5, address.length()) + "-" + instanceCounter;
    }

    private void connect() {
        // autoConnect is false, so Android attempts a direct connection instead of waiting for the
        // device to appear.
        gatt = device.connectGatt(context, false, gattCallback);

        if(gatt != null) {
            tagAccess = new TagSynchronousAccess(gatt);
            logXfer = new TagLogTransfer(tagAccess);
            ota = new TagFirmwareUpdater(tagAccess);
            tagAccess.setTagLogXfer(logXfer);
            connectStartTime = SystemClock.uptimeMillis();
            // The failure count is per address: switching to a different tag restarts the back-off
            // at zero.
            if(null == lastTagAddress || !lastTagAddress.equals(tagAddress)) {
                lastTagAddress = tagAddress;
                consecutiveFailures = 0;
            }
            // Scale the initial timeout by the number of consecutive failed attempts.
            int initTimeout = scaleByAttempts(8000);
            // Example: 0 prior failures arms an 8000 ms watchdog, 1 arms 16000 ms, 2 or more arm
            // 24000 ms.
            timeoutHandler.startWatchdog(initTimeout, "init");

            CLog.i(logTag, "Initiate connection to " + tagAddress + " state=" + getConnectionState());

        }
        else {
            CLog.w(logTag, "Gatt was null");
            // Without a GATT client there is nothing to wait for, so the attempt ends at once and
            // run() will find the abort flag set.
            closeConnection();
        }
    }

    // Multiplies a timeout by the number of consecutive failed attempts plus one, at most 3.
    private int scaleByAttempts(int baseTimeout) {
        // Example: a base of 1000 ms with 5 consecutive failures gives 6, which is capped to 3, so
        // the result is 3000 ms.
        int consec = 1+consecutiveFailures;
        if(consec > 3) consec = 3;
        return baseTimeout * consec;
    }

    @Override
    public void run() {
        // Covers connections already closed before the thread started, e.g. when connectGatt
        // returned null.
        if(isAborted()) {
            return;
        }
        // Give the service discovery a moment to complete.
        try {
            // The await result is ignored; on timeout the state check below still sees CONNECTING
            // or DISCOVERING and takes the failure branch.
            servicesDiscoveredLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(logTag, "run", e);
            closeConnection();
            return;
        }

        if(isAborted())
        {
            // nothing to do - we're out already
        }
        else if(getConnectionState() == ConnectionState.INITIALIZING)
        {
            runStartSequence();
        }
        else
        {
            CLog.e(logTag, "Service Discovery failed. Exiting tag connection thread.");
        }
        
        // Runs on every exit path; because closeConnection() returns early once aborted, a close
        // done earlier inside the start sequence is not repeated.
        closeConnection();
    }

    public String getTagAddress() {
        return tagAddress;
    }

    /**
     * Called from other threads; the three fields are updated together under the monitor so the
     * time computation in runStartSequence() sees a matching epoch and uptime pair.
     */
    public void updateLocation(Location location) {
        synchronized (this) {
            lastLocationUptime = SystemClock.uptimeMillis();
            lastEpoch = location.epoch;
            pendingLocation = location;
        }
    }

    // should be called on TagConnectionThread
    private synchronized void sendLocationToTag(@NonNull Location location) {

        // Location is sent only after runStartSequence() enabled it from a positive LPWAN device
        // type; until then the call does nothing.
        if(!locationUpdatesEnabled) {
            return;
        }

        // The age and the distance are used only for the log line; the distance stays -1 for the
        // first update of a connection.
        long td = Clock.now() - location.epoch;
        float distance = -1f;
        if(lastLocation != null)
        {
            distance = lastLocation.distanceTo(location);
        }
        CLog.i(logTag, "Attempting location update to tag. Location Age=" + td + ", Distance since last update=" + distance);

        // convert coordinates to E6
        int latE6 = (int) (location.lat * 1e6);
        // Degrees are scaled by one million and truncated toward zero, e.g. 12.5 becomes 12500000
        // and -0.25 becomes -250000.
        int lonE6 = (int) (location.lon * 1e6);

        // The double is cast to int and then only its low 8 bits are kept, e.g. a bearing of 300.7
        // becomes 300 and then byte 44.
        byte bearing = (byte) (int) location.b;
        byte speed = (byte) (int) location.sp;

        // 11 bytes: instruction, latitude and longitude as 4-byte little-endian ints, then one
        // byte each for bearing and speed.
        ByteBuffer location_array = ByteBuffer.allocate(4 + 4 + 2 + 1);
        location_array.order(ByteOrder.LITTLE_ENDIAN);
        location_array.put((byte) 22); //instruction
        location_array.putInt(latE6);
        location_array.putInt(lonE6);
        location_array.put(bearing);
        location_array.put(speed);

        byte[] location_data = location_array.array();

        // The write result is not checked; lastLocation advances either way, so the next logged
        // distance is measured from this fix.
        tagAccess.write(commandCharacteristic, location_data, TagSynchronousAccess.WriteMode.Encrypted);

        lastLocation = location;
    }

    // Throws if the connection has been closed.
    private synchronized void checkAborted(String where) throws TagConnectionAbortedException {
        // Turns the abort flag into an exception so long sequences unwind straight to
        // runStartSequence()'s catch instead of issuing further GATT traffic.
        if(aborted) {
            throw new TagConnectionAbortedException("Tag Connection Thread aborting from " + where);
        }
    }

    /**
     * Used by pullStatus() only; pullLog() has its own fixed count of three.
     */
    private static final int READ_LOG_FAIL_RETRY_COUNT = 2;

    /**
     * Reads the status object at offset 0 and accepts it only if the CRC matches and it holds at
     * least 72 bytes. It makes up to two attempts with a random wait between them and returns null
     * when both fail; the caller then ends the session.
     */
    private LogChunk pullStatus() throws TagConnectionAbortedException, InterruptedException
    {
        for(int attempt_grabbing_status = 0; attempt_grabbing_status < READ_LOG_FAIL_RETRY_COUNT; attempt_grabbing_status++) {
            checkAborted("pullStatus");

            LogChunk chunk = tagAccess.readLog(TagStatus.OBJECT_USAGE_COUNTS, 0, 0, false);

            if (chunk != null) {
                if ((chunk.getData().length >= 72) &&
                        chunk.crcOk) {
                    return chunk;
                }
                CLog.w(logTag, "pullTagStatus: short read, length=" + chunk.getData().length);
            }

            // it failed, but we don't know why.

            checkAborted("pullStatus");

            // Sleeps only between attempts: nextInt(2000) + 500 gives 500 to 2499 ms, and there is
            // no wait after the final try.
            if (attempt_grabbing_status < (READ_LOG_FAIL_RETRY_COUNT - 1)) {
                sleep(CmtService.getRandom().nextInt(2000) + 500);   // Half a second to 2.5 sec
            }
        }
        return null;
    }

    synchronized ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * The compare and assign happen under the lock and the log runs outside it; setting the same
     * state again logs nothing. It is also called from inside closeConnection()'s synchronized
     * block, which works because Java monitors are reentrant.
     */
    private void setConnectionState(ConnectionState state) {
        ConnectionState oldState = null;
        boolean changed = false;
        synchronized(this) {
            oldState = connectionState;
            if(connectionState != state) {
                connectionState = state;
                changed = true;
            }
        }
        if(changed)
        {
            CLog.i(logTag, oldState + "->" + state);
        }
    }

    /* Reads a series of chunks starting at the specified offset. The maximum chunk length is 1024 bytes. */
    // Stops when a chunk cannot be read or contains no data, or the requested length has been read.
    // The result has chunks only if at least one chunk was read.
    private LogReadResult pullLog(long start_offset, int end_offset) throws TagConnectionAbortedException, InterruptedException
    {

        // Despite its name, end_offset is the remaining length and shrinks as data arrives.
        // Example: offset 5000, length 1500 reads 1024 bytes at 5000, then 476 at 6024, then stops
        // with length 0. A failed or empty chunk also stops the loop.
        CLog.i(logTag, "pullLog attempt" + " offset=" + start_offset + " length=" + end_offset);

        // Stays 0 if nothing was read; callers check hasChunks() before using it.
        long next_log_offset = 0;
        int num_chunks = 0;
        int bytes_read;
        do
        {
            LogChunk chunk = null;

            /* Retry a limited number of times since the bluetooth can be flaky. */
            for (int attempt = 0; attempt < 3; attempt++)
            {

                checkAborted("pullLog");

                // Each request asks for the smaller of the remaining length and 1024 bytes.
                int offset_read_amount = 1024;

                chunk = tagAccess.readLog(TagStatus.STREAM_TRIP_LOG, start_offset,
                  Math.min(end_offset, offset_read_amount), false);

                if ((chunk != null) && (chunk.crcOk))
                {
                    break;
                }

                // it failed, but we don't know why.

                checkAborted("pullLog");

                // Waits only before the second and third attempts, 500 to 2499 ms each time.
                if (attempt < 2)
                {
                    // Wait somewhere between 0.5 sec and 2.5 sec.
                    sleep(CmtService.getRandom().nextInt(2000) + 500);
                }

            }

            // Holds the outcome of the last attempt; if all three failed, bytes_read becomes 0 and
            // the outer loop ends.
            if((chunk != null) && (chunk.crcOk))
            {
                // A mismatched transfer offset is only logged; the position keeps advancing from
                // the requested offset, not from the chunk's own offset.
                if (chunk.xferOffset < start_offset)
                {
                    CLog.w(logTag, "Log Chunk returned offset predating request.. data from future? " +
                      chunk.xferOffset + " < " + start_offset);
                }
                bytes_read = chunk.getData().length;
                // Advances by the bytes actually returned, which can be fewer than requested, so
                // the next request continues exactly where this one ended.
                start_offset += bytes_read;
                end_offset -= bytes_read;

                // push the chunk downstream to the listeners.
                String json = CmtService.getGson().toJson(chunk);

                // Every good chunk is serialized and appended to the "tag_log_chunks" list at
                // once, so data read before a later failure is still delivered.
                FilterEngineHolder.get(context).pushJSONListEntry("tag_log_chunks", json);

                num_chunks++;
                next_log_offset = start_offset;
            }
            else
            {
                bytes_read = 0;
            }

            // stop reading when we get a zero-length chunk.
        } while((bytes_read > 0) && (end_offset > 0));

        if(num_chunks > 0)
        {
            CLog.i(logTag, "pullLog success" +
              " offset=" + start_offset + " length=" + end_offset);
        }
        else
        {
            CLog.e(logTag, "Could not read any trip log at offset " + start_offset);
        }
        return new LogReadResult(next_log_offset, num_chunks);
    }

    /**
     * Pulls everything from the tag's next byte index onward, capped at 1 GiB (1073741824, which
     * fits in an int). The index moves only if at least one chunk arrived, so a failed pull is
     * retried from the same point on the next periodic pass.
     */
    private void pullTripLogs(TagStatus tagStatus, boolean first_time)
      throws TagConnectionAbortedException, InterruptedException
    {

        long start_byte_offset = tagStatus.nextByteIndex;
        int end_byte_offset = 1024*1024*1024;  // pull up to 1 GByte. if tag has no data, we stop earlier.

        LogReadResult result = pullLog(start_byte_offset, end_byte_offset);

        if(result.hasChunks()) {
            tagStatus.nextByteIndex = result.nextByteIndex;
        }
        else
        {
            CLog.w(logTag, "pullTripLogs " + (first_time?"start":"periodic") + " failed index=" + tagStatus.nextByteIndex);
        }
    }

    /**
     * Bundles where the next pull should start with how many chunks were read, so callers can tell
     * an empty read from offset 0.
     */
    private static class LogReadResult {
        final long nextByteIndex;
        final int chunkCount;

        public LogReadResult(long nextByteIndex, int chunkCount) {
            this.nextByteIndex = nextByteIndex;
            this.chunkCount = chunkCount;
        }

        boolean hasChunks() {
            return chunkCount > 0;
        }

        @Override
        public String toString() {
            return "LogReadResult{" +
                    "nextByteIndex=" + nextByteIndex +
                    ", chunkCount=" + chunkCount +
                    '}';
        }
    }

    /**
     * Static, so it is shared by every connection for the life of the process and nothing in the
     * shown code removes entries; the tag address in each key keeps ranges of different tags
     * apart.
     */
    private static Set<LogChunkId> pulledChunkIds = new HashSet<>();

    /**
     * Removes each successfully pulled range from the caller's list and remembers its key. Ranges
     * already pulled earlier are skipped but stay in the list. Example: 3 ranges, one pulled
     * before, one succeeding now, one failing gives start=3 end=2.
     */
    private void pullMissingTripLogs(TagStatus tagStatus, List<TagConnectionResponse.LogChunkDesc> missing)
      throws TagConnectionAbortedException, InterruptedException
    {
        if(missing == null) {
            return;
        }

        int startLength = missing.size();

        Iterator<TagConnectionResponse.LogChunkDesc> iter = missing.iterator();
        while(iter.hasNext()) {
            TagConnectionResponse.LogChunkDesc chunk = iter.next();

            LogChunkId chunkId = new LogChunkId(chunk.startOffset, chunk.length, tagAddress);

            // skip over anything we've already pulled.
            if(pulledChunkIds.contains(chunkId)) {
                continue;
            }

            // The range length is used as the remaining byte count, so it is fetched in pieces of
            // up to 1024 bytes.
            LogReadResult result = pullLog(chunk.startOffset, chunk.length);

            if(result.hasChunks()) {
                iter.remove();
                pulledChunkIds.add(chunkId);
            }
        }

        CLog.i(logTag, "pullMissingTripLogs start=" + startLength + " end=" + missing.size());

    }

    /**
     * Strips dashes from the device ID and packs each pair of hex digits into one byte after
     * instruction byte 4, e.g. "0a1b..." gives data[1]=0x0a and data[2]=0x1b. It returns the
     * authenticated write's result.
     */
    private boolean writeDeviceId() {
        String deviceID = configuration.getDeviceID().replace("-","");
        int len = deviceID.length();
        byte[] data = new byte[17]; // 1 byte INSTRUCTION + 16 bytes ID
        CLog.i(logTag, "converting deviceid " + StringUtils.getShortenedString(deviceID) + " to binary");
        data[0] = 0x04;
        int i;
        int j = 1;
        // Walks 32 hex digits in steps of two; j advances even when the ID is shorter, so any
        // missing digits leave zero bytes at the end of the 16-byte field.
        for (i = 0; i < 32; i += 2) {
            if (i < deviceID.length()) {
                data[j] = (byte) ((Character.digit(deviceID.charAt(i), 16) << 4)
                        + Character.digit(deviceID.charAt(i+1), 16));
            }
            j++;
        }
        return tagAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
    }

    // Sends a keep-alive instruction to the tag if enabled in the preferences.
    private void sendKeepAlive() {

        // Any exception is logged and swallowed, so a failed keep-alive does not end the start
        // sequence.
        try {
            SharedPreferences sp = Sp.get();
            boolean send_keepalive = sp.getBoolean("tag_send_keepalive", AppConfiguration.PREF_TAG_SEND_KEEPALIVE_DEFAULT);
            if(!send_keepalive) return;

            byte[] data = new byte[]{ 16 };

            boolean success = tagAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(logTag, "sendKeepAliveInstruction success=" + success);
        } catch (Exception ex) {
            CLog.e(logTag, "sendKeepAliveInstruction", ex);
        }
    }

    /**
     * Decodes each instruction's Base64 payload (flag 0 is Base64.DEFAULT) and writes it encrypted
     * to the named characteristic, or to the command characteristic when none is named. Entries
     * aimed at the auth characteristic are set aside for key installation. It is called both
     * before and after registering with the server.
     */
    private void sendInstructions(TagStatus tagStatus)
    {
        List<TagInstruction> instructions = tagStatus.getInstructions();
        if(instructions == null) {
            return;
        }

        BluetoothGattService tagService =
          gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        List<TagInstruction> authEntries = new ArrayList<TagInstruction>();

        for(TagInstruction i : instructions) {
            BluetoothGattCharacteristic characteristic = commandCharacteristic;

            if(i.characteristic != null) {
                if(i.characteristic.equals(authCharacteristicUuid)) {
                    authEntries.add(i);
                    continue;
                }

                characteristic = tagService.getCharacteristic(
                        UUID.fromString(i.characteristic));
            }

            boolean result = tagAccess.write(characteristic, Base64.decode(i.data, 0), TagSynchronousAccess.WriteMode.Encrypted);
            if(!result)
            {
                // A failed write is only logged; the remaining instructions are still sent.
                CLog.w(logTag, "Failed " + i);
            }
        }

        // Key-installation entries are applied only when an authorizer exists and the status
        // carries a session key; otherwise they are dropped with a warning.
        if(authEntries.size() > 0) {
            CLog.i(logTag, "Instructions included " + authEntries.size() + "key installation entries");
            if(tagAuthorizer != null) {
                if(tagStatus.getSessionKey() != null) {
                    TagSessionKey key = tagStatus.getSessionKey();
                    CLog.i(logTag, "Installing new session key for tag " + tagAddress +
                      " hash " + key);
                    tagAuthorizer.installSessionKey(key, authEntries);
                }
                else {
                    CLog.w(logTag, "Null session key provided with auth instructions");
                }
            }
            else
            {
                CLog.w(logTag, "Auth not supported - ignoring key installation instructions");
            }
        }
    }

    /**
     * Returns true whenever an update was ready and attempted, even if the upload threw. The
     * outcome is reported as "ota_attempted" JSON holding the desired version and either the
     * updater's status or the exception message.
     */
    private boolean tryFirmwareUpdate(TagStatus tagStatus)
    {
        if (tagStatus.firmwareUpdateReady())
        { // FOTA
            String result;
            try
            {
                ota.uploadFirmware(tagStatus.getFirmwareImage(), tagStatus.getCRC(), tagStatus.getCmac(),
                  gatt);
                result = ota.getStatus();
            }
            catch (Exception ex)
            {
                CLog.e(logTag, "OTAFU failed: " + ex.getMessage());
                result = "Exception: " + ex.getMessage();
            }
            FilterEngineHolder.get(context).pushJSON("ota_attempted", "{\"version\": " +
              CmtService.getGson().toJson(tagStatus.getDesiredFirmwareVersion()) +
              ", \"status\": \"" + result + "\"}");
            return true;
        }
        return false;
    }

    // deliberately discards whatever counters we may have stored up.
    private void resetSeries() {
        // Called once per connection from initialize(), after the authorization and activation
        // checks have passed.
        seriesCount = 0;
        seriesOffset = 0;

        FilterEngineHolder.get(context).flagTagSeriesBreak();
    }
    
    /**
     * Prepares the connection in a fixed order: connectability, service and characteristic lookup,
     * authorizer setup, stream notifications, optional negotiation, authorization, activation and
     * encryption-mode checks, then log-transfer and OTA setup. Any false return makes
     * runStartSequence() return, after which run() closes the connection.
     */
    private boolean initialize() {

        if(isAborted() || getConnectionState() != ConnectionState.INITIALIZING || gatt == null) {
            CLog.w(logTag, "initialize: aborting " + getConnectionState());
            return false;
        }

        String reason = "Connected to tag: " + tagAddress;
        CmtService.toast(context, reason, false);
        
        // With no company ID from the caller, the status manager is asked synchronously whether
        // this tag may be connected.
        if(companyId == 0) {
            // attempt synchronous fetch.
            if(!statusManager.queryIfConnectable(context, tagAddress)) {
                CLog.i(logTag, "Not connectable " + tagAddress);
                return false;
            }
        }
        else {
            statusManager.setCompanyId(tagAddress, companyId);
        }
        
        BluetoothGattService tagService = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        if (tagService == null) {
            CLog.e(logTag, "Can't find tag service");
            return false;
        }

        commandCharacteristic = tagService.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
        if (commandCharacteristic == null) {
            CLog.e(logTag, "Can't find tag command characteristic");
            return false;
        }

        // Must run before the authorization step below because it is what creates tagAuthorizer;
        // in ALWAYS mode a missing auth characteristic blacklists the tag and fails here.
        boolean discoverSuccess = discoverAuthCharacteristic(tagService, configuration.getTagEncryptionMode());
        if(!discoverSuccess) {
            return false;
        }

        streamCharacteristic = tagService.getCharacteristic(UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972"));
        if (streamCharacteristic == null) {
            CLog.e(logTag, "Can't find tag stream characteristic");
            return false;
        }
        // This routes the stream's notifications to onCharacteristicChanged(), which matches them
        // by reference against streamCharacteristic.
        if (!gatt.setCharacteristicNotification(streamCharacteristic, true)) {
            CLog.e(logTag, "Can't register for updates on stream characteristic");
            return false;
        }


        // An optional negotiation string from preferences is sent after instruction byte 46,
        // copied one byte per character, e.g. "ab" gives {46, 'a', 'b'}; the write result is not
        // checked.
        String negotiationString = Sp.get().getString("negotiation_command", null);
        if(negotiationString != null) {
            int instructionLen = 1+negotiationString.length();
            CLog.i(logTag, "Writing negotiation command len=" + (instructionLen-1));
            byte[] negotiationCommand = new byte[instructionLen];
            negotiationCommand[0] = 46;
            byte[] commandTail = negotiationString.getBytes();

            for(int i=0; i<(instructionLen-1); i++) {
                negotiationCommand[1+i] = commandTail[i];
            }

            tagAccess.write(commandCharacteristic, negotiationCommand, TagSynchronousAccess.WriteMode.Authenticated);


        }

        // A server rejection blacklists the tag for the server-rejection period; any other
        // non-success result uses the general-failure period. Both end the connection.
        if(tagAuthorizer != null) {
            CLog.i(logTag, "Starting to authorize...");
            TagAuthorizer.AuthorizeResult authorizeResult = tagAuthorizer.authorizeTag();
            if(authorizeResult == TagAuthorizer.AuthorizeResult.FAIL_SERVER_REJECTION) {
                CLog.i(logTag, String.format(Locale.US,
                  "Auth failed due to server rejection: Blacklisting %s for %d seconds",
                  tagAddress, configuration.getTagBlacklistTimeServerRejectionSeconds())
                );
                blacklist.blacklistTag(tagAddress, configuration.getTagBlacklistTimeServerRejectionSeconds());
                return false;
            }
            if(authorizeResult != TagAuthorizer.AuthorizeResult.SUCCESS) {
                CLog.i(logTag, "Unable to authorize... connection unlikely to work");
                blacklist.blacklistTag(tagAddress, configuration.getTagBlacklistTimeGeneralFailureSeconds());
                return false;
            }

        }

        // Checked after authorization, since tagAccess reports the tag's state from this session.
        if(!tagAccess.isTagActivated()) {
            CLog.e(logTag, "Connected tag is not activated. Probably hijacked from activation thread");
            return false;
        }

        // in ALWAYS mode, tags that don't require authorization are rejected
        else if(!tagAccess.isTagAuthorizationRequired() &&
                configuration.getTagEncryptionMode() == TagEncryptionMode.ALWAYS) {

            CLog.i(logTag, "Authorization not required for TagEncrytionMode.ALWAYS - blacklisting and disconnecting");
            blacklist.blacklistTag(tagAddress, configuration.getTagBlacklistTimeGeneralFailureSeconds());
            return false;
        }
        
        resetSeries();

        // Both the log transfer and the OTA characteristics must be found; either failure ends the
        // connection before the start sequence begins.
        boolean retVal = logXfer.attach(gatt);

        if(!retVal) {
            CLog.e(logTag, "Unable to initialise log xfer");
            return false;
        }

        retVal = ota.discoverOtafuCharacteristics(gatt);

        if(!retVal) {
            CLog.e(logTag, "Unable to initialise OTA");
            return false;
        }
        // The remaining time after connect and discovery, e.g. a start at 0, a connect latency of
        // 1200, a discover latency of 900 and now 3500 gives 1400 ms.
        connInitLatencyMs =
                SystemClock.uptimeMillis() - connectStartTime
                        - discoverLatencyMs - connectLatencyMs;
        // Consider this connection OK - even if various steps below fail, at least the tag is connected.
        return true;
    }

    /**
     * Runs the whole session on this thread: initialize, identify the device, read status, report
     * the connection, send instructions, update firmware, pull logs, then loop once a minute.
     * Every exception is caught here, so run() always gets to closeConnection() afterwards.
     */
    private void runStartSequence() {

        try {
            if(!initialize()) {
                return;
            }
            
            CLog.i(logTag, "Running tag startsequence");
            
            FilterEngineHolder.get(context).pushJSON("tag_connect", "true");
            
            // []byte{4, uuid[:]}
            if (!writeDeviceId()) {
                // Throwing jumps to the generic catch, which logs the message and ends the
                // session.
                throw new Exception("Failed to set device ID");
            }
            checkAborted("set device");
            
            {
                // note the mobile version (1)
                int mobile_version = 1;
                // Instruction 18 carries the mobile version 1; its write result is not checked.
                byte[] data = new byte[]{(byte)18,(byte)mobile_version};
                tagAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
            }
            checkAborted("note version");
            
            sendKeepAlive();
            checkAborted("keepalive");
            LogChunk log = pullStatus();
            if (null == log) {
                // Closes at once and throws; the later close in run() then returns early because
                // the abort flag is already set.
                closeConnection();
                throw new Exception("Log xfer failed");
            }

            int ret = FilterEngineHolder.get(context).pushRawTagStatus(log.getData());
            if(ret != 0)
            {
                CLog.e(logTag, "Nonzero status pushing status block to FIL to parse!");
            }

            // The status object is keyed by the MAC parsed from the raw block and starts from the
            // server response stored for that tag.
            TagStatus tagStatus = new TagStatus(TagStatus.parseMac(log.getData()));
            tagStatus.setServerResponse(statusManager.loadServerResponse(tagStatus.tagMacAddress));
            tagStatus.updateStats(log,connectStartTime,connectLatencyMs,discoverLatencyMs,connInitLatencyMs);

            checkAborted("status read");

            // The only place success is recorded, after initialization and the status read have
            // both worked.
            connectionResult.setSuccess(true);
            connectionResult.setConnectLatencyMs(connectLatencyMs);
            connectionResult.setDiscoverLatencyMs(discoverLatencyMs);
            connectionResult.setConnInitLatencyMs(connInitLatencyMs);

            FilterEngineHolder.get(context).pushJSONListEntry("tag_connection",
              CmtService.getGson().toJson(connectionResult));

            String connectionResultString = CmtService.getGson().toJson(connectionResult);

            // From here on, a link disconnect closes the connection, notifications rearm the
            // watchdog, and impact alerts can start the log reader.
            setConnectionState(ConnectionState.CONNECTED);
            startOfLastTrip = tagStatus.getStartOfLastTrip();
            CLog.i(logTag, "startOfLastTrip=" + startOfLastTrip);
            listener.onTagStatusChanged(this, tagStatus);

            checkAborted("pre instructions");
            sendInstructions(tagStatus);

            checkAborted("pre fastOTA");
            // The first try uses the stored server response; if it ran, the retry after
            // registration is skipped.
            boolean wroteVersion = tryFirmwareUpdate(tagStatus);

            // Captured before registration replaces the server response, and used only if the new
            // response lists no missing chunks.
            List<TagConnectionResponse.LogChunkDesc> missingChunks = tagStatus.getMissingLogChunks();

            byte[] tagChallenge = null;
            if(tagAuthorizer != null) {
                // read a current challenge
                tagChallenge = tagAuthorizer.readTagChallenge();
            }

            // The fresh server response replaces the stored one, so the second instruction sweep
            // and the firmware retry act on it.
            tagStatus.setServerResponse(statusManager.registerTagConnection(tagStatus, tagChallenge));
            List<TagConnectionResponse.LogChunkDesc> serverMissingChunks = tagStatus.getMissingLogChunks();

            List<TagConnectionResponse.LogChunkDesc> missingLogChunks = serverMissingChunks != null ?
                    serverMissingChunks : missingChunks;

            // Set after registration so it reflects the new response's LPWAN device type.
            locationUpdatesEnabled = tagStatus.getLpwanDeviceType() > 0;
            
            checkAborted("instructions");
            // second sweep for instructions, now with the registered server response.
            sendInstructions(tagStatus);

            checkAborted("pre pull logs");
            // pull logs before the periodic time sync; location updates are enabled or disabled above.
            pullTripLogs(tagStatus, true);
            pullMissingTripLogs(tagStatus, missingLogChunks);

            // Retry the firmware update if it did not run before registering the connection.
            checkAborted("second OTA attempt");
            if (!wroteVersion) tryFirmwareUpdate(tagStatus);
            checkAborted("OTA");
            
            // The tag clock is set at most once per connection; it stays false until the first
            // write with a nonzero time.
            boolean wroteTimestamp = false;
            
            // every minute, while connected...
            do {
                try {
                    // Nothing is sent until updateLocation() has been called at least once during
                    // the connection.
                    if(pendingLocation != null) {
                        sendLocationToTag(pendingLocation);

                        if(!wroteTimestamp)
                        {
                            checkAborted("set_time");
                            
                            // 9 bytes: instruction 2, the 4-byte connection nonce from the status,
                            // then 4 bytes of epoch seconds, all little-endian.
                            final int ALL_SET_TIME_BYTES = 9;
                            ByteBuffer tb = ByteBuffer.allocate(ALL_SET_TIME_BYTES);
                            tb.order(ByteOrder.LITTLE_ENDIAN);
                            tb.put((byte)2);
                            tb.putInt(tagStatus.connectionNonce);
                            
                            long epoch_time_first_part = 0;
                            synchronized(this) {
                                // Extrapolates the fix time to now, e.g. lastEpoch 5000000 ms with
                                // 2500 ms of uptime since gives 5002500 ms, which is written as
                                // 5002 seconds.
                                epoch_time_first_part = lastEpoch + (SystemClock.uptimeMillis() - lastLocationUptime);
                            }
                            
                            // On zero nothing is written and wroteTimestamp stays false, so the
                            // next pass tries again.
                            if(epoch_time_first_part != 0)
                            {
                                tb.putInt((int)(epoch_time_first_part/1000L));
                                tagAccess.write(commandCharacteristic, tb.array(), TagSynchronousAccess.WriteMode.Authenticated);    
                                CLog.i(logTag, "Set tag timestamp to " + epoch_time_first_part);
                                wroteTimestamp = true;
                            }
                            else
                            {
                                CLog.e(logTag, "could not set tag timestamp because epoch = 0");
                            }
                        }
                    }

                    try {
                        // An interrupt during the one-minute wait ends the loop quietly instead of
                        // being logged as an error.
                        sleep(60000);
                    } catch (InterruptedException e) {
                        // interrupted while waiting: leave without a warning
                        break;
                    }
                    
                    ConnectionState connState = getConnectionState();
                    // Leaves the loop once another thread has changed the state, e.g.
                    // closeConnection() setting DISCONNECTING.
                    if(connState != ConnectionState.CONNECTED) {
                        break;
                    }

                    List reasons = BgTripUtils.getNonStartReasons(context);
                    // Any reason reported by the background trip utilities for not starting ends
                    // the session on the next pass.
                    if(!reasons.isEmpty()) {
                        CLog.i(logTag, "Aborting connection " + StringUtils.getString(reasons));
                        break;
                    }


                    checkAborted("pull_logs_periodic");
                    // Continues from the nextByteIndex left by the previous pull.
                    pullTripLogs(tagStatus, false);

                } catch (InterruptedException e) {
                    CLog.w(logTag, "Interrupted during start sequence");
                    break;
                }
            } while (true);


        } catch (TagConnectionAbortedException abort) {
            // An abort is the normal way out and is logged at info level; other exceptions are
            // logged as errors. All three paths then reach the exit log.
            CLog.i(logTag, "CheckAborted: " + abort.getMessage());
        } catch (InterruptedException e) {
            CLog.w(logTag, "Interrupted during start sequence");
        } catch (Exception ex) {
            CLog.e(logTag, ex.getMessage(), ex);
        }

        CLog.i(logTag, "Exiting");
    }

    private synchronized boolean isAborted()
    {
        return aborted;
    }

    /**
     * Can be called from this thread, the GATT callback, handler tasks or outside callers; only
     * the first call, which sets the abort flag under the lock, does anything. It tears down
     * authorization, pending access, the watchdog and the GATT client, records the outcome, then
     * posts a listener callback.
     */
    void closeConnection()
    {
        ConnectionState oldState = null;
                
        synchronized(this) {
            if(aborted)
            {
                return;
            }

            CLog.i(logTag, "closeConnection: closing connection to tag " + tagAddress);
            aborted = true;
			
            if(tagAuthorizer != null) {
                tagAuthorizer.abort();
            }

            // The state is captured before it becomes DISCONNECTING so the report below reflects
            // how far the connection got.
            oldState = connectionState;
            setConnectionState(ConnectionState.DISCONNECTING);
        }

        if(tagAccess != null) {
            tagAccess.abort();
        }

        timeoutHandler.cancelWatchdog();
        
        // The attempt's latencies are attached before it is sent as a "tag_connection" entry, when
        // the result says it should be sent on abort.
        if(connectionResult.shouldSendOnAbort()) {
            connectionResult.setConnectLatencyMs(connectLatencyMs);
            connectionResult.setDiscoverLatencyMs(discoverLatencyMs);
            connectionResult.setConnInitLatencyMs(connInitLatencyMs);
            String connectionResultString = CmtService.getGson().toJson(connectionResult);            
            FilterEngineHolder.get(context).pushJSONListEntry("tag_connection",
              CmtService.getGson().toJson(connectionResult));
        }
        
        FilterEngineHolder.get(context).tagDisconnected();

        // An attempt counts as failed when service discovery never finished; e.g. three such
        // failures in a row make scaleByAttempts() triple later timeouts.
        if(discoverLatencyMs < 0) {
            consecutiveFailures++;
        }
        else {
            consecutiveFailures = 0;
        }

        CLog.i(logTag, "Connection attempt report: connected: " + connectLatencyMs +
                " ms; discovered: " + discoverLatencyMs + " ms; init: " + connInitLatencyMs +
                " ms; Consec=" + consecutiveFailures);

        // report how the connection ended
        if(oldState != ConnectionState.DISCONNECTING && oldState != ConnectionState.DISCONNECTED) {
            // A session that reached CONNECTED is logged as a success event and anything earlier
            // as a failure event, each with the uptime elapsed since connect start.
            CLog.i(logTag, "closeConnection to " + tagAddress + " was " + oldState);            
            FraudTuple fraudTuple;

            if (oldState == ConnectionState.CONNECTED) {
                fraudTuple = new FraudTuple(FraudTuple.FraudEvent.BTLE_CONNECT_SUCCESS,
                        tagAddress, null, null, null,
                        Long.valueOf(SystemClock.uptimeMillis() - connectStartTime), null);
            } else {
                fraudTuple = new FraudTuple(FraudTuple.FraudEvent.BTLE_CONNECT_FAILURE,
                        tagAddress, null, null, null,
                        Long.valueOf(SystemClock.uptimeMillis() - connectStartTime), null);
            }
            TelemetryLogger.logFraud(fraudTuple);
        }
        else
        {
            CLog.i(logTag, "closeConnection: already " + oldState);
        }

        try {
            // disconnect() ends the link and close() releases the client; exceptions are logged so
            // the notification below still happens.
            if(gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
        catch(Exception f) {
            CLog.e(logTag,"closeConnection", f);
        }

        // If the handler's thread has ended, nothing could run the posted callback, so the method
        // returns without marking the connection DISCONNECTED.
        if(!handler.getLooper().getThread().isAlive()) {
            CLog.w(logTag, "closeConnection: thread is not alive");
            return;
        }

        setConnectionState(ConnectionState.DISCONNECTED);        
        final TagConnectionThread self = this;

        // The listener is called on the handler's thread with this instance, after the state is
        // already DISCONNECTED.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTagConnectionChanged(self);
            }
        });
    }

    /**
     * Reads the trip log from an offset set by impact alerts, 2048 bytes per request, for as long
     * as impact recording is on and the connection is CONNECTED. Offset and count are synchronized
     * because the GATT callback changes them while this thread reads.
     */
    private class ImpactLogReaderThread extends Thread
    {
        private int impactCount = 0;
        private long readOffset = 0;

        synchronized void setReadOffset(long readOffset)
        {
            this.readOffset = readOffset;
        }

        synchronized long getReadOffset()
        {
            return readOffset;
        }

        /**
         * Moves the offset only if it still equals the one the read started from, so a new impact
         * offset set during a read is kept. Example: a read at 1000 returns 2048 bytes, but an
         * alert meanwhile set 5000, so the offset stays at 5000.
         */
        private synchronized void advanceReadOffset(long expected, long next)
        {
            if (readOffset == expected)
            {
                readOffset = next;
            }
        }

        synchronized void setImpactCount(int impactCount)
        {
            this.impactCount = impactCount;
        }

        synchronized int getImpactCount()
        {
            return impactCount;
        }

        @Override
        public void run()
        {
            // Keep the last values checked so the exit log shows which condition ended the loop.
            ConnectionState connectionState = ConnectionState.CONNECTED;
            boolean isRecordingImpact = true;
            try
            {
                CLog.i(logTag, "ImpactTagLogReader: start");

                // Both conditions are checked again before every read.
                while ((isRecordingImpact = ImpactManager.getInstance(context).isRecording()) && ((connectionState = getConnectionState()) == ConnectionState.CONNECTED))
                {
                    long lastReadOffset = getReadOffset();

                    CLog.i(logTag, "ImpactTagLogReader: read offset=" + lastReadOffset);

                    LogChunk chunk = tagAccess.readLog(TagStatus.STREAM_TRIP_LOG, lastReadOffset, 2048, true);

                    if ((chunk != null) && (chunk.getData().length > 0))
                    {
                        // Non-empty chunks go both to the impact manager and to the
                        // "impact_tag_log_chunks" list.
                        ImpactManager.getInstance(context).addTagLog(chunk);
                        String fpChunk = CmtService.getGson().toJson(chunk);
                        FilterEngineHolder.get(context).pushJSONListEntry("impact_tag_log_chunks", fpChunk);
                    }
                    
                    // A null chunk counts as zero bytes, so failures and empty reads both wait 3 s
                    // before retrying at the same offset.
                    int readLength  = (chunk == null) ? 0 : chunk.getData().length;

                    if (readLength == 0)
                    {
                        sleep(3000);
                    }
                    else
                    {
                        advanceReadOffset(lastReadOffset, lastReadOffset + readLength);
                    }
                }
            }
            catch (InterruptedException e1)
            {
                CLog.e(logTag, "ImpactTagLogReader: thread interrupted");
            }
            catch (Exception e)
            {
                CLog.e(logTag, "ImpactTagLogReader", e);
            }
            CLog.i(logTag, "ImpactTagLogReader: done. isRecordingImpact=" + isRecordingImpact + " connectionState=" + connectionState);
        }
    }

    /**
     * Android calls these methods on its own Bluetooth threads; each one does nothing once the
     * connection is aborted, and the work that changes state goes through the handler or
     * synchronized accessors.
     */
    private class TagGattCallback extends BluetoothGattCallback {

        /**
         * Read from preferences on each connect; it decides whether raw stream packets are
         * forwarded to the filter engine.
         */
        private boolean telematicsLogging = true;
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status,
          final int newState) {

            if(isAborted()) {
                return;
            }

            // Example: with BT5 APIs and no failures, discovery starts after 100 ms under a 6100
            // ms watchdog; without them and with 2 failures, after 3000 ms under a 21000 ms
            // watchdog.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                CLog.i("TagGattCallback", "Connected to GATT server.");
                SharedPreferences prefs = Sp.get(context);
                telematicsLogging =
                        prefs.getBoolean("enable_tag_telematics_logging",
                        AppConfiguration.PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT);

                // Attempts to discover services after a delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isAborted()) return;
                        else {
                            // Discovery starts only from CONNECTING, so a repeated connect event
                            // cannot start a second discovery.
                            if(getConnectionState() != ConnectionState.CONNECTING) {
                                CLog.w(logTag, "Service discovery: " + getConnectionState());
                            } else {
                                connectLatencyMs = SystemClock.uptimeMillis()-connectStartTime;
                                setConnectionState(ConnectionState.DISCOVERING);
                                CLog.i(logTag,
                                  "Attempting to start service discovery:" + TagConnectionThread.this.gatt.discoverServices());
                            }
                        }

                    }
                }, scaleByAttempts(discoveryDelayMs));

                timeoutHandler.startWatchdog(scaleByAttempts(discoveryDelayMs+6000),"discovering");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnects are acted on only once the session is CONNECTED; earlier ones are
                // just logged, and the attempt then ends through other paths such as run()'s 20 s
                // wait.
                ConnectionState oldState = getConnectionState();

                if(oldState == ConnectionState.CONNECTED) {
                    CLog.i(logTag, "onConnectionStateChange: disconnected. In state " + oldState);
                    closeConnection();
                }
                else
                {
                    CLog.i(logTag, "onConnectionStateChange: ignoring disconnected. In state " + oldState);
                }

            } else {
                CLog.i(logTag,
                  "onConnectionStateChange: ignoring profile state " + newState +
                  " status= " + status +
                    " currstate= " + getConnectionState());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (isAborted()) return;

            // On success, the move to INITIALIZING and the latch release are delayed by the scaled
            // init delay; any other status closes the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Measured after the init delay, so that delay is included in the
                        // discovery latency.
                        discoverLatencyMs = SystemClock.uptimeMillis() -
                                connectStartTime - connectLatencyMs;
                        setConnectionState(ConnectionState.INITIALIZING);
                        servicesDiscoveredLatch.countDown();
                    }
                }, scaleByAttempts(initDelayMs));

                timeoutHandler.startDefaultWatchdog("discovered");
            } else {
                CLog.w(logTag, "onServicesDiscovered received: " + status);
                closeConnection();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if(isAborted()) {
                return;
            }

            // Completes the pending synchronous write in tagAccess, then rearms the watchdog
            // because the tag responded.
            tagAccess.writeNotify(characteristic, status);
            timeoutHandler.startDefaultWatchdog("write");

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if(isAborted()) {
                return;
            }

            // The pending read is completed whatever the status, but the watchdog is rearmed only
            // on success.
            tagAccess.readNotify(characteristic, status);

            if(status == BluetoothGatt.GATT_SUCCESS) {
                timeoutHandler.startDefaultWatchdog("read");
            }
        }

        /**
         * Parses the packet after its leading byte: a little-endian int divided by 1024 then
         * square-rooted in absolute value, a signed 24-bit value, and an unsigned byte times ten.
         * Two optional shorts follow after skipping 6 bytes. The packet needs at least 9 bytes;
         * otherwise null is returned.
         */
        private TagImpactData parseImpact(byte[] msg) {
            try {
                ByteBuffer b = ByteBuffer.wrap(msg);
                b.order(ByteOrder.LITTLE_ENDIAN);
                b.get(); // jump over byte
                double v = b.getInt();
                // Example: a raw value of 4096 gives 4.0, whose square root is 2.0; the sign is
                // dropped before the root.
                v /= (1 << 10);
                v = Math.sqrt(Math.abs(v));
                // 24-bit signed little-endian value
                int fujit = (b.get() & 0xFF) | ((b.get() & 0xFF) << 8) | ((b.get() & 0xFF) << 16);
                int fujita = fujit; // x
                // Sign-extends the 24-bit value, e.g. bytes FF FF FF give 16777215, which is at
                // least 8388608, so it becomes -1.
                if (fujita >= (1 << 23)) {
                    fujita = fujit - (1 << 24);
                }
                int note = (int) b.get();
                // Turns the sign-extended byte back into 0 to 255, e.g. 0xC8 reads as -56, becomes
                // 200 and is then scaled to 2000.
                if (note < 0) {
                    note += 256;
                }
                note = note * 10;
                short mystery = -1;
                short mystery_1 = -1;
                // The trailing fields are optional: a shorter packet throws here, is logged, and
                // still yields data with both shorts left at -1.
                try {
                    b.getInt();
                    b.getShort();
                    mystery = b.getShort();
                    mystery_1 = b.getShort();
                } catch(Exception e) {
                    CLog.e(logTag, "parseImpact: additional bytes", e);
                }
                return new TagImpactData(v, note, fujita, mystery, mystery_1);
            } catch (Exception e) {
                CLog.e(logTag, "parseImpact: failure", e);
            }
            return null;
        }


        /**
         * The watchdog is rearmed only once CONNECTED. Every notification is decrypted and passed
         * to tagAccess first, so synchronous waits see it before the stream-specific handling
         * below.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(isAborted()) {
                return;
            }

            if(getConnectionState() == ConnectionState.CONNECTED) {
                timeoutHandler.startDefaultWatchdog("charChanged");
            }

            tagAccess.decryptPacket(characteristic);

            tagAccess.notifyNotify(characteristic);

            if(characteristic == streamCharacteristic) {

                byte[] packet = characteristic.getValue();
                if (telematicsLogging) {
                    FilterEngineHolder.get(context).pushRawTagPacket(packet, tagAddress);
                }
                
                // A first byte of 2 marks an impact alert and 5 a close request; other stream
                // packets are only forwarded for logging.
                if (packet[0] == 2) {
                    // impact alert
                    TagImpactData impact = parseImpact(packet);

                    if (null == impact) return;

                    // Before the status read there is no trip base to add the alert's offset to,
                    // so the alert is dropped.
                    if(startOfLastTrip < 0) {
                        CLog.w(logTag, "Tag sent IMPACT ALERT, but no start of last trip. impactCount=" +
                          (int) impact.count);
                        return;
                    }

                    SharedPreferences prefs = Sp.get(context);
                    boolean invokeImpactAlert =
                            prefs.getBoolean("enable_impact_alert", AppConfiguration.PREF_ENABLE_IMPACT_ALERT_DEFAULT);

                    if(!invokeImpactAlert) {
                        CLog.di("TagGattCallback","start", "Received impact alert but impact alerts disabled");
                        return;
                    }

                    // notify client of the impact event
                    listener.onImpactDetected(impact);

                    // Absolute log position of the impact, e.g. a trip start of 40000 and a log
                    // offset of 1500 give 41500.
                    long impactOffset = startOfLastTrip + impact.logOffset;

                    boolean startNewThread = false;
                    // A new reader is needed when none exists or the previous one has finished,
                    // since a Java thread cannot be started twice.
                    if ((null == logReader) || (logReader.isInterrupted()) || !logReader.isAlive()) {
                        logReader = new ImpactLogReaderThread();
                        startNewThread = true;
                    }

                    // A repeated alert with the same count leaves the reader's position alone; a
                    // new count moves it to the new impact's offset.
                    if(logReader.getImpactCount() != impact.count) {

                        CLog.i(logTag, "Tag sent IMPACT ALERT: impactOffset=" + impactOffset + " startOfLastTrip="
                                + startOfLastTrip + " logOffset=" + impact.logOffset + " impactCount=" + (int) impact.count);

                        logReader.setImpactCount(impact.count);
                        logReader.setReadOffset(impactOffset);
                    }

                    // Started only after the offset is set, so its first read begins at the
                    // impact.
                    if(startNewThread) {
                        logReader.start();
                    }
                    
                }
                else if(packet[0] == 5) {
                    CLog.i(logTag, "Tag requested we close connection now");
                    // Closing from the callback thread sets the state to DISCONNECTING, which the
                    // start-sequence loop notices after its one-minute sleep.
                    closeConnection();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            CLog.i(logTag,"ONwrite");


            if(isAborted()) {
                return;
            }
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        
            if(isAborted()) {
                return;
            }

            CLog.i(logTag,"Got RSSI " + rssi + "," + status);
        }
    }

    /**
     * In NEVER mode the lookup is skipped and tagAuthorizer stays null, so initialize() performs
     * no authorization; every other mode looks up the auth characteristic.
     */
    private boolean discoverAuthCharacteristic(BluetoothGattService service, TagEncryptionMode mode) {

        if(mode == TagEncryptionMode.NEVER) {
            CLog.i(logTag, "TagEncryptionMode NEVER - not discovering auth characteristic");
            return true;
        }

        BluetoothGattCharacteristic authCharacteristic =
                service.getCharacteristic(UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce"));
        return setupAuthorizer(authCharacteristic, mode);
    }

    /**
     * Without an auth characteristic, ALWAYS mode blacklists the tag and fails, while other modes
     * go on without authorization. When the characteristic exists, an authorizer bound to it and
     * to tagAccess is created.
     */
    private boolean setupAuthorizer(BluetoothGattCharacteristic characteristic,
                                    TagEncryptionMode mode) {

        if(characteristic == null) {
            if(mode == TagEncryptionMode.ALWAYS) {
                CLog.i(logTag, "No authcharacteristic with TagEncryptionMode.ALWAYS - adding to blacklist and disconnecting");
                blacklist.blacklistTag(tagAddress, configuration.getTagBlacklistTimeGeneralFailureSeconds());
                return false;
            }
            else {
                CLog.i(logTag, "No tag authcharacteristic - must be older firmware");
                return true;
            }
        } // auth not supported
        else {
            tagAuthorizer = new TagAuthorizer(context, tagAddress,
                    characteristic, tagAccess);
        }
        return true;
    }


    // Utilities for logchunk pull dupe-detection:
    private class LogChunkId {
        /**
         * Identifies a missing-log range by start, length and tag address; equals() and hashCode()
         * use all three so the shared set can hold ranges from different tags.
         */
        final long startOffset;
        final int length;
        final String mac;

        public LogChunkId(long startOffset, int length, String mac) {
            this.startOffset = startOffset;
            this.length = length;
            this.mac = mac;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LogChunkId that = (LogChunkId) o;

            if (startOffset != that.startOffset) return false;
            if (length != that.length) return false;
            return mac != null ? mac.equals(that.mac) : that.mac == null;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit offset as Long.hashCode() does, e.g. offset 2^32+5 XOR 1 gives
            // 2^32+4, which truncates to 4; then the length and the address are mixed in with
            // factor 31.
            int result = (int) (startOffset ^ (startOffset >>> 32));
            result = 31 * result + length;
            result = 31 * result + (mac != null ? mac.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "LogChunkId{" +
                    "startOffset=" + startOffset +
                    ", length=" + length +
                    ", mac='" + mac + '\'' +
                    '}';
        }
    }
    /**
     * Static, so back-off state outlives each connection: connect() resets the count when the
     * address changes, closeConnection() raises or clears it, and scaleByAttempts() reads it.
     */
    private static String lastTagAddress = null;
    private static int consecutiveFailures = 0;
}
