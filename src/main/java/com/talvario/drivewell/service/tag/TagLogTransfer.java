/*
 * Reads one log stream from a tag over GATT. attach finds the stream and control characteristics,
 * startTransfer writes a request with a random nonce, and each notification is then passed to
 * onPacket. onPacket checks a header packet against the requested handle and nonce, collects the
 * numbered data packets into a buffer while updating a running checksum, and on the closing CRC
 * packet builds a LogChunk. The caller learns a chunk is ready when onPacket returns true, then
 * reads it through getChunk and isCrcOk. All state is guarded by the object monitor.
 */
package com.talvario.drivewell.service.tag;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.talvario.drivewell.service.ByteArrayFormatter;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.LogChunk;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Manage a log transfer from one of the streams available in tags
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TagLogTransfer {
    private static final String TAG = "TagLogXfer";

    /**
     * Used to write the request to the control characteristic and to ask whether the tag is
     * already authorized.
     */
    private final TagSynchronousAccess access;
    private BluetoothGattCharacteristic streamCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;

    /**
     * Stream handle that was requested, and that the response header must echo.
     */
    private byte handle;
    private boolean transfering;
    private boolean ok;
    private ByteArrayOutputStream collector;

    /**
     * Random 16-bit value sent in the request and expected back in the header's sequence field.
     */
    private short nonce;

    /**
     * Set to -1 while waiting for the header, then 0, 1, 2 and so on for data packets. The CRC
     * packet also carries the next expected number.
     */
    private short expectedSeq;

    /**
     * Total length reported by the tag in the header, copied into the chunk as xferRemainTotal.
     */
    private int length;
    private OtaCrc16Calculator sum;
    private LogChunk chunk;

    private String tagMac;
    private Random rand;
    private boolean startOfLog;
    private int version;

    public TagLogTransfer(TagSynchronousAccess access) {
        this.access = access;
        sum = new OtaCrc16Calculator();
        rand = new Random();
    }

    /**
     * Must succeed before startTransfer, because it sets the characteristics that the request and
     * the packet filter use. Notifications are enabled on the stream characteristic so that data
     * packets reach onPacket.
     */
    public synchronized boolean attach(BluetoothGatt gatt) {
        if (gatt == null) {
            CLog.e(TAG, "Gatt instance was null");
            return false;
        }

        BluetoothGattService svc = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));

        if(svc==null){
            CLog.e(TAG, "Can't find tag service");
            return false;
        }

        streamCharacteristic = svc.getCharacteristic(UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626"));
        if(streamCharacteristic ==null){
            CLog.e(TAG, "Can't find tag stream characteristic");
            return false;
        }

        gatt.setCharacteristicNotification(streamCharacteristic, true);

        controlCharacteristic = svc.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
        if(controlCharacteristic ==null){
            CLog.e(TAG, "Can't find tag stream control characteristic");
            return false;
        }

        BluetoothDevice device = gatt.getDevice();
        if(device==null){
            CLog.e(TAG, "Unable to get address of peer");
            return false;
        }

        tagMac = device.getAddress().toLowerCase(Locale.US);
        transfering = false;
        return true;
    }

    /**
     * Resets all transfer state and sends the request. The transfer flag is set only after the
     * write, so packets that arrive earlier are ignored by onPacket.
     */
    public synchronized boolean startTransfer(byte handle, long offset, int length, boolean isFinalRequest) {
        CLog.i(TAG, "Starting transfer on handle " + handle + " offset " + offset + " length " + length + " keep " + isFinalRequest);
        transfering = false;
        ok = false;
        collector = new ByteArrayOutputStream();
        this.handle = handle;
        // length 0 is the same as max length
        short requestLength = (short) (length==0 ? 0x1000 : length);
        nonce = (short)rand.nextInt();

        // Little-endian layout: command byte 1, handle, 8-byte offset, 2-byte length and 2-byte
        // nonce make 14 bytes. The unauthorized case adds a 4-byte zero for 18 bytes, and a final
        // request adds a trailing 1.
        ByteBuffer bb = ByteBuffer.allocate(isFinalRequest?19:18);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 1);
        bb.put(handle);
        bb.putLong(offset);
        bb.putShort(requestLength);
        bb.putShort(nonce);
        if (!access.isTagAuthorized()) {
            bb.putInt(0);
        }
        if (isFinalRequest) {
            bb.put((byte) 1);
        }

        access.write(controlCharacteristic, bb.array(), TagSynchronousAccess.WriteMode.Authenticated);
        transfering = true;
        // -1 puts onPacket into header-waiting mode. The checksum and chunk are cleared so results
        // from the last transfer cannot leak into this one.
        expectedSeq=-1;
        sum.reset();
        chunk=null;
        return true;
    }

    public synchronized BluetoothGattCharacteristic getStreamCharacteristic() {
        return streamCharacteristic;
    }

    // current sequence number, or -1 if waiting for response to start message,
    public synchronized short getExpectedSeq() {
        return expectedSeq;
    }

    public synchronized boolean isCrcOk() {
        return ok;
    }

    public synchronized LogChunk getChunk() {
        return chunk;
    }

    /**
     * Fields from the response header. length0 is the byte count of this chunk and bounds how much
     * data is collected.
     */
    private long offset0;
    private int length0;
    private int sequence0;
    private byte streamType;

    /**
     * Returns true only when the CRC packet completes a chunk. Headers, data packets and every
     * rejected packet return false. A rejected packet leaves expectedSeq unchanged.
     */
    public boolean onPacket(BluetoothGattCharacteristic characteristic, byte[] value) {
        synchronized(this) {
            if (characteristic != streamCharacteristic || !transfering) {
                return false;
            }

            ByteBuffer bb = ByteBuffer.wrap(value);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            if (value.length>=2) {
                short sequence = bb.getShort();
                if (expectedSeq ==-1) {
                    // waiting for xfer offset response, sequence should be -1
                    if (sequence != -1) {
                        CLog.w(TAG, "Expecting header, got some other packet.");
                        return false;
                    }
                    // Header layout after the 2-byte sequence: stream byte, 8-byte offset, 2-byte
                    // length, 2-byte nonce echo and 4-byte total, 19 bytes in all. A 20th byte
                    // marks version 2 and carries the start-of-log flag.
                    if (value.length<19) {
                        CLog.w(TAG, "Expecting header, wrong length packet: "+value.length);
                        return false;
                    }
                    streamType = bb.get();
                    offset0 = bb.getLong();
                    length0 = bb.getShort();
                    sequence0 = bb.getShort();
                    this.length = bb.getInt();
                    version = 1;
                    startOfLog = false;
                    if(value.length==20) {
                        startOfLog = bb.get() != 0;
                        version = 2;
                    }

                    if (streamType != handle) {
                        CLog.w(TAG, "Expecting header for stream " + handle + " got " + streamType);
                        return false;
                    }
                    if (sequence0 != nonce) {
                        CLog.w(TAG, "Expecting header for nonce " + nonce + " got " + sequence0);
                        return false;
                    }
                    // The checksum covers the whole header packet as well as the data that
                    // follows.
                    sum.update(value);
                    this.received = 0;
                } else {
                    if (sequence != expectedSeq) {
                        CLog.w(TAG, "Unexpected sequence: expected " + expectedSeq + " got " + sequence);
                        return false;
                    } else if (received>= length0) {
                        // finished. confirm crc.
                        if (value.length<6) {
                            CLog.w(TAG, "Expecting CRC packet got wrong size " + value.length);
                            return false;
                        }
                        byte[] scsum = sum.getResult();
                        ok = true;
                        for (int ii = 0; ii < 4; ii++) {
                            if (scsum[ii] != value[ii + 2]) {
                                ok = false;
                            }
                        }
                        if (!ok) {
                            CLog.w(TAG, "Incorrect CRC " + ByteArrayFormatter.formatBytes(value) +
                                    " computed cksum " + ByteArrayFormatter.formatBytes(scsum));
                        }

                        // A chunk is built even when the CRC does not match, and crcOk records the
                        // result for the caller.
                        chunk = new LogChunk();
                        chunk.setData(collector.toByteArray());
                        chunk.xferOffset = offset0;
                        chunk.xferRemainTotal = length;
                        chunk.streamType = handle;
                        chunk.xferNonce = nonce;
                        chunk.startOfLog = startOfLog;
                        chunk.version = version;
                        chunk.tagMacAddress = tagMac;
                        chunk.crc = bb.getInt();
                        chunk.crcOk = ok;
                        // A 20-byte CRC packet also carries a 4-byte connection nonce and a
                        // 10-byte AES-CMAC after the CRC.
                        if(value.length==20) {
                            chunk.connectionNonce = bb.getInt();
                            byte[] cmac = new byte[10];
                            bb.get(cmac, 0, 10);
                            chunk.setAesCmac(cmac);
                        }
                        transfering = false;
                        // Chunks of 0x400 or 0x800 bytes go unlogged, and any other length is
                        // logged as the end of the transfer.
                        if (length0!=0x400 && length0!=0x800) {
                            CLog.i(TAG, "end of xfer " + length0);
                        }
                        return true;
                    } else {
                        // The last data packet is cut so that no more than length0 bytes are kept.
                        // Example: length0=1024, received=1010 and a 20-byte packet gives
                        // packetLen=16, so 14 payload bytes are stored.
                        int packetLen = value.length;
                        if (received + value.length-2>length0) {
                            packetLen = (length0- received)+2;
                        }
                        collector.write(value, 2, packetLen-2);
                        received += packetLen-2;
                        sum.updateRange(value, packetLen);
                    }
                }
            } else {
                CLog.w(TAG, "Datagram packet too short: "+value.length);
                return false;
            }
            // Reached only after a header or a data packet was accepted, so the next packet must
            // carry the next sequence number.
            expectedSeq++;
            return false;
        }
    }

    /**
     * Payload bytes collected so far, reset to 0 by each accepted header.
     */
    private int received;
}
