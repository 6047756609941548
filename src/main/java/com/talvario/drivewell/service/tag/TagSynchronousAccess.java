/*
 * Turns asynchronous Bluetooth GATT callbacks into blocking read, write, write-then-notify and
 * log-transfer calls, and applies the tag's signing and encryption through a TagCrypto instance.
 * Each blocking call holds this object's monitor, drains opComplete, records the expected
 * operation and characteristic in the pending fields, starts the GATT operation and waits on
 * opComplete with a timeout. The unsynchronized callbacks readNotify, writeNotify and notifyNotify
 * store a status and release a permit only when the completed operation matches the pending one.
 * mAuthorizationState is a bit set that decides whether outgoing data is signed or encrypted.
 */
package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.LogChunk;
import com.talvario.drivewell.service.types.TagSessionKey;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TagSynchronousAccess {

    private static final String TAG = "TagSynchronousAccess";

    private static final byte TAG_AUTH_COMMAND_AUTH = 1;

    /**
     * These are bit flags tested by the isTag methods. Unknown, 0x101, has the Required bit set,
     * so it reads as required, activated and not authorized.
     */
    public static final int AuthorizationState_Unknown = 0x101;
    public static final int AuthorizationState_Unsupported = 0x000;
    public static final int AuthorizationState_Required = 0x001;
    public static final int AuthorizationState_NotActivated = 0x002;
    public static final int AuthorizationState_Authorized = 0x004;

    public enum WriteMode {
        Unencrypted,
        Encrypted,
        Authenticated
    }

    private static final int OPTYPE_READ = 1;
    private static final int OPTYPE_WRITE = 2;
    private static final int OPTYPE_LOGXFER = 3;
    /**
     * Starts with no permits, and each matching callback or abort adds one. Every blocking call
     * drains leftovers before starting, so a late callback from an earlier operation cannot end
     * the new wait.
     */
    private final Semaphore opComplete = new Semaphore(0);
    private int pendingStatus;
    private int pendingOp;
    private int pendingNotifyStatus;
    private int pendingNotifyOp;
    private int mAuthorizationState = AuthorizationState_Unsupported;
    private BluetoothGattCharacteristic pendingNotifyChar;
    private BluetoothGattCharacteristic pendingChar;
    private boolean aborting;
    private boolean mDebugEncryption = false;
    private TagLogTransfer mXfer;

    @NonNull
    private final BluetoothGatt mBluetoothGatt;
    @NonNull
    private final TagCrypto mCrypto = new TagCrypto();
    private byte[] mChallenge;

    public TagSynchronousAccess(@NonNull BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
        mAuthorizationState = AuthorizationState_Unsupported;
        aborting = false;
    }

    void setTagLogXfer(TagLogTransfer xfer) {
        mXfer = xfer;
    }

    /** aborts pending operations and wakes up waiting threads */
    void abort() {
        // A non-zero pendingStatus and pendingNotifyStatus make each waiter report failure, and
        // with both pending ops cleared the write-and-notify loop exits on its first permit.
        aborting = true;
        pendingStatus = 0x101;
        pendingNotifyStatus = 0x101;
        pendingOp = 0;
        pendingNotifyOp = 0;
        opComplete.release();
        opComplete.release();
        mAuthorizationState = AuthorizationState_Unknown;
    }

    /**
     * Replaces the characteristic value with plaintext in place, so later getValue calls see
     * decrypted data. It acts only while authorized, and a packet that is not exactly 20 bytes is
     * logged and left unchanged.
     */
    void decryptPacket(BluetoothGattCharacteristic characteristic) {
        if (aborting) return;
        byte[] packetCopy = characteristic.getValue();
        if (isTagAuthorized()) {
            if (packetCopy.length != 20) {
                CLog.e(TAG, "decryptPacket requires 20 bytes, received " + packetCopy.length);
                return;
            }
            byte[] decryptedData = mCrypto.decryptPacketFromTag(packetCopy);
            characteristic.setValue(decryptedData);
        }
    }

    /**
     * Ignored unless a read of this same characteristic is pending; the status is stored before
     * the release so the woken reader sees it.
     */
    public void readNotify(BluetoothGattCharacteristic c, int status) {
        if (aborting) {
            opComplete.release();
            return;
        }
        if ((pendingOp == OPTYPE_READ) && (pendingChar == c)) {
            this.pendingStatus = status;
            pendingOp = 0;
            opComplete.release();
        }
    }

    /**
     * Same matching rule as readNotify but for writes. In writeAndWaitForNotification, clearing
     * pendingOp here is one of the two conditions its wait loop checks.
     */
    public void writeNotify(BluetoothGattCharacteristic c, int status) {
        if (aborting) {
            opComplete.release();
            return;
        }
        if ((pendingOp == OPTYPE_WRITE) && (pendingChar == c)) {
            this.pendingStatus = status;
            pendingOp = 0;
            opComplete.release();
        }
    }

    /**
     * During a log transfer, each packet goes to the transfer object, and only the packet that
     * makes onPacket return true completes the wait: status 0 when the CRC checks, 0x101
     * otherwise. For a write-and-notify, the first notification completes it.
     */
    void notifyNotify(BluetoothGattCharacteristic c) {
        if (aborting) {
            opComplete.release();
            return;
        }
        if (pendingNotifyChar != c) {
            return;
        }
        if (pendingNotifyOp == OPTYPE_LOGXFER) {
            if (mXfer.onPacket(c, c.getValue())) {
                if (mXfer.isCrcOk()) {
                    pendingNotifyStatus = 0;
                } else {
                    pendingNotifyStatus = 0x101;
                }
                pendingNotifyOp = 0;
                opComplete.release();
            }
        } else if (pendingNotifyOp == OPTYPE_WRITE) {
            pendingNotifyStatus = 0;
            pendingNotifyOp = 0;
            opComplete.release();
        }
    }

    /**
     * blocks while writing a characteristic
     *
     * @param c the characteristic to write
     * @param data Raw data to write
     * @return true if the write succeeded
     */
    public boolean write(BluetoothGattCharacteristic c, byte[] data, WriteMode writeMode) {
        synchronized (this) {
            opComplete.drainPermits();
            // The pending fields are set before the write is started because the callback can
            // arrive on another thread as soon as writeCharacteristic returns.
            pendingOp = OPTYPE_WRITE;
            pendingChar = c;
            if ((mBluetoothGatt.getDevice() == null) || (aborting)) {
                return false;
            }

            byte[] sendData = data;
            // Signing comes before encryption. Authenticated mode with state 5 (Required and
            // Authorized) is signed, then encrypted. Encrypted mode with the same state is only
            // encrypted. Any mode with state 0 is sent as given.
            if (writeMode == WriteMode.Authenticated && isTagAuthorized()) {
                sendData = mCrypto.signCommandUsingSessionKey(mBluetoothGatt.getDevice().getAddress(), data);
            }

            if (writeMode != WriteMode.Unencrypted && isTagAuthorizationRequired()) {
                sendData = mCrypto.encryptPacketToTag(c, sendData);
                if (sendData == null) {
                    CLog.w(TAG, "Failed to encrypt packet");
                    return false;
                }
            }

            if (c == null) {
                CLog.w(TAG, "Characteristic is null");
            } else if (!c.setValue(sendData)) {
                CLog.w(TAG, "Unable to write characteristic locally");
            } else if (!mBluetoothGatt.writeCharacteristic(c)) {
                CLog.w(TAG, "Unable to initiate write");
            } else {
                while (!aborting) {
                    try {
                        // Each wait lasts up to 10 seconds. An interrupt is logged and the wait
                        // restarts, while a timeout gives up. Success means the stored GATT status
                        // is 0.
                        if (!opComplete.tryAcquire(10, TimeUnit.SECONDS)) {
                            CLog.w(TAG, "Timed out in synchronous write");
                            break;
                        }
                        return pendingStatus == 0;
                    } catch (InterruptedException e) {
                        CLog.w(TAG, "Interrupted exception in synchronous write");
                    }
                }
            }

            // With pendingOp cleared, a late write callback no longer matches and releases
            // nothing.
            pendingOp = 0;
            return false;
        }
    }

    public byte[] writeAndWaitForNotification(BluetoothGattCharacteristic c, byte[] data, WriteMode writeMode) {
        synchronized (this) {
            opComplete.drainPermits();
            // Expects both a write completion and a notification on the same characteristic;
            // notifications are enabled before the write is started.
            pendingNotifyOp = OPTYPE_WRITE;
            pendingNotifyChar = c;
            pendingOp = OPTYPE_WRITE;
            pendingChar = c;
            if ((mBluetoothGatt.getDevice() == null) || (aborting)) {
                return null;
            }

            byte[] sendData = data;
            if (writeMode == WriteMode.Authenticated && isTagAuthorized()) {
                sendData = mCrypto.signCommandUsingSessionKey(mBluetoothGatt.getDevice().getAddress(), data);
            }

            if (writeMode != WriteMode.Unencrypted && isTagAuthorizationRequired()) {
                sendData = mCrypto.encryptPacketToTag(c, sendData);
                if (sendData == null) {
                    CLog.w(TAG, "Failed to encrypt packet");
                    return null;
                }
            }

            if (c == null) {
                CLog.w(TAG, "Characteristic is null");
            } else if (!c.setValue(sendData)) {
                CLog.w(TAG, "Unable to write characteristic locally");
            } else if (!mBluetoothGatt.setCharacteristicNotification(c, true)) {
                CLog.w(TAG, "Unable to subscribe to notifications");
            } else if (!mBluetoothGatt.writeCharacteristic(c)) {
                CLog.w(TAG, "Unable to initiate write notify");
            } else {
                waitLoop:
                while (!aborting) {
                    try {
                        // wait until both the write and the notification have completed
                        do {
                            if (!opComplete.tryAcquire(10, TimeUnit.SECONDS)) {
                                CLog.w(TAG, "Timed out in synchronous write notify");
                                break waitLoop;
                            }
                        } while (pendingOp != 0 || pendingNotifyOp != 0);
                        if (pendingNotifyStatus == 0) {
                            return pendingNotifyChar.getValue();
                        }
                        return null;
                    } catch (InterruptedException e) {
                        CLog.w(TAG, "Interrupted exception in synchronous write notify");
                    }
                }
            }

            pendingOp = 0;
            pendingNotifyOp = 0;
            return null;
        }
    }

    /**
     * blocks while reading a characteristic
     *
     * @param c the characteristic to read
     * @return the characteristic value as ready for the read, or null on error
     */
    public byte[] read(BluetoothGattCharacteristic c) {
        // Unlike write, this does not check aborting before starting, so after abort the wait loop
        // is skipped and null is returned. A non-zero status or a 10-second timeout also gives
        // null, while an interrupt restarts the wait.
        synchronized (this) {
            opComplete.drainPermits();
            pendingOp = OPTYPE_READ;
            pendingChar = c;
            if (c == null) {
                CLog.w(TAG, "Characteristic is null");
            } else if (!mBluetoothGatt.readCharacteristic(c)) {
                CLog.w(TAG, "Unable to initiate read");
            } else {
                while (!aborting) {
                    try {
                        if (!opComplete.tryAcquire(10, TimeUnit.SECONDS)) {
                            CLog.w(TAG, "Timed out in synchronous read");
                            break;
                        }
                        if (pendingStatus == 0) {
                            return c.getValue();
                        }
                        break;
                    } catch (InterruptedException e) {
                        CLog.w(TAG, "Interrupted exception in synchronous read");
                    }
                }
            }
            pendingOp = 0;
            return null;
        }
    }

    /**
     * Requires setTagLogXfer to have been called, since the stream characteristic and all packet
     * handling come from mXfer. pendingOp is cleared so read and write callbacks are ignored
     * during the transfer.
     */
    LogChunk readLog(byte command, long startTime, int seconds, boolean terminate) {
        synchronized (this) {
            opComplete.drainPermits();
            if (aborting) {
                return null;
            }
            pendingOp = 0;
            pendingNotifyOp = OPTYPE_LOGXFER;
            pendingNotifyChar = mXfer.getStreamCharacteristic();
            if (!mXfer.startTransfer(command, startTime, seconds, terminate)) {
                CLog.w(TAG, "Failed to start log xfer");
                pendingNotifyOp = 0;
                return null;
            }
            // A 20-second timeout ends the transfer only if the expected sequence has not moved
            // since the last check. Starting at 0, a transfer that has received no packets stops
            // at the first timeout. If the sequence is 5 at the first timeout, it waits another 20
            // seconds and stops if it is still 5.
            short lastSeqSeen = 0;
            try {
                while (true) {
                    if (!opComplete.tryAcquire(20, TimeUnit.SECONDS)) {
                        short seq = mXfer.getExpectedSeq();
                        if (seq == lastSeqSeen) {
                            CLog.w(TAG, "Aborting transfer with no progress in 20 seconds");
                            CLog.i(TAG, "Challenge: " + TagCrypto.bytesToHex(mChallenge));
                            break;
                        } else {
                            lastSeqSeen = seq;
                        }
                    } else if (pendingNotifyStatus == 0) {
                        return mXfer.getChunk();
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                CLog.w(TAG, "Interrupted exception in synchronous read");
            }
            pendingNotifyOp = 0;
            return null;
        }
    }

    /**
     * Activated means the NotActivated bit is clear, so states 0 and 0x101 both count as
     * activated.
     */
    public boolean isTagActivated() { return (mAuthorizationState & AuthorizationState_NotActivated) != AuthorizationState_NotActivated; }

    public boolean isTagAuthorizationRequired() {
        return (mAuthorizationState & AuthorizationState_Required) == AuthorizationState_Required;
    }

    public boolean isTagAuthorized() {
        return (mAuthorizationState & AuthorizationState_Authorized) == AuthorizationState_Authorized;
    }

    /**
     * A null challenge forces the Unknown state whatever authorizationState is passed, though the
     * log line prints the value passed. The challenge is kept for authKey and handed to the crypto
     * object.
     */
    public void setChallenge(byte[] challenge, int authorizationState) {
        mChallenge = challenge;
        if (challenge == null) {
            mAuthorizationState = AuthorizationState_Unknown;
        } else {
            mAuthorizationState = authorizationState;
        }
        CLog.i(TAG, "Encryption flags " + authorizationState + " " +
                (isTagAuthorizationRequired() ? "required" : "not required") + " connection " +
                (isTagAuthorized() ? "authorized." : "not authorized.")
        );
        mCrypto.setChallenge(mChallenge);
    }

    /**
     * Clears existing keys, then adds the list from the last element to the first; an empty list
     * leaves no keys.
     */
    public void setSessionKeys(List<TagSessionKey> set) {
        mCrypto.clearSessionKeys();
        for (int idx = set.size() - 1; idx >= 0; --idx) {
            mCrypto.addSessionKey(set.get(idx));
        }
    }

    public void addSessionKey(TagSessionKey sessionKey) {
        mCrypto.addSessionKey(sessionKey);
    }

    /**
     * Index 0 is logged as primary and any other value as secondary. The 20-byte command holds the
     * auth command 1 in byte 0 and the AES-CMAC of the stored challenge in bytes 1 to 16; the rest
     * stay zero. It is sent unencrypted. A failed write or non-zero status clears the active key,
     * and success leaves mAuthorizationState unchanged.
     */
    boolean authKey(int primaryOrSecondary, BluetoothGattCharacteristic c) {
        CLog.i(TAG, "Attempting auth with " + ((primaryOrSecondary == 0) ? "primary" : "secondary") + " session key");
        if (!mCrypto.setActiveSessionKey(primaryOrSecondary)) {
            CLog.i(TAG, "Null key");
            return false;
        }
        byte[] responseBytes = mCrypto.computeAesCmac(mChallenge);
        byte[] authData;
        authData = new byte[20];
        TagCrypto.copyBytes(16, authData, 1, responseBytes, 0);
        authData[0] = TAG_AUTH_COMMAND_AUTH;
        if (!write(c, authData, TagSynchronousAccess.WriteMode.Unencrypted)) {
            CLog.w(TAG, "Failed to write authorization command or failed to authorize");
            mCrypto.clearActiveSessionKey();
            return false;
        }
        return true;
    }

    /**
     * Only the active key is cleared; the authorization flags stay as they were.
     */
    void deauth() {
        mCrypto.clearActiveSessionKey();
    }
}
