package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.TagSessionKey;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TagCrypto {

    private static final String TAG = "TagCrypto";
    private static final boolean mDebugEncryption = false;
    private final IvParameterSpec mIvParameterSpec = new IvParameterSpec(new byte[16]); // we only encrypt one block at a time; thus the IV is all zeroes

    private UUID mTagAuthUuid = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
    private UUID mTagCtrlUuid = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");

    private Cipher mCipher;
    private BluetoothGattCharacteristic mTagAuthCharacteristic;
    private byte[] mChallenge;
    private Key mActiveSessionKey; // once we set one of mPrimarySessionKey or mSecondarySessionKey, this holds the key
    private byte[] mSessionKeyBytes;
    private TagSessionKey mPrimarySessionKey;
    private TagSessionKey mSecondarySessionKey;
    private final byte[] mTagAuthUuidBytes;
    private final byte[] mTagCtrlUuidBytes;

    // index 0 ==> tag_ctrl
    // index 1 ==> any other characteristic
    private int[] mPacketCount = new int[2];

    TagCrypto() {
        mTagAuthUuidBytes = getUUIDBytes(mTagAuthUuid);
        mTagCtrlUuidBytes = getUUIDBytes(mTagCtrlUuid);
        try {
            mCipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            CLog.e(TAG, "Cipher.getInstance error " + e.toString());
        } catch (NoSuchPaddingException e) {
            CLog.e(TAG, "Cipher.getInstance error " + e.toString());
        }
    }

    // stores the challenge obtained from the Tag
    void setChallenge(byte[] challenge) {
        // a new challenge resets the packet counters; the active session key is kept
        if (mChallenge == null || !Arrays.equals(mChallenge, challenge)) {
            mChallenge = challenge;
            mPacketCount = new int[2];
        }
    }

    static int unsigned_byte(byte[] b, int i) {
        return ((int) b[i] & 0x0ff);
    }

    // treats block as 128-bit big-endian field element and performs x << 1,
    // with the additional reduction if needed.
    static void gf_mulx(byte[] block) {
        int msb = block[0] & 0x80;
        for (int i = 0; i < block.length - 1; i++) {
            int v1 = unsigned_byte(block, i);
            int v2 = unsigned_byte(block, i + 1);
            block[i] = (byte) ((v1 << 1) | (v2 >> 7));
        }
        block[block.length - 1] <<= 1;
        if (msb != 0) {
            // Xor (a_127 ... a_0) with (0^120 10000111) // 0x87
            block[block.length - 1] ^= 0x87;
        }
    }

    void clearSessionKeys() {
        mPrimarySessionKey = null;
        mSecondarySessionKey = null;
    }

    boolean addSessionKey(TagSessionKey sessionKey) {
        CLog.i(TAG, "addSessionKey " + sessionKey);
        // makes little sense to have primary == secondary, so ignore dups
        if (mPrimarySessionKey == null || !Arrays.equals(mPrimarySessionKey.key, sessionKey.key)) {
            mSecondarySessionKey = mPrimarySessionKey;
            mPrimarySessionKey = sessionKey;
            CLog.i(TAG, "  primary " + mPrimarySessionKey + " secondary " + mSecondarySessionKey);
            return true;
        }
        return false;
    }

    void clearActiveSessionKey() {
        CLog.i(TAG, "Clear session key ");
        mSessionKeyBytes = null;
        mActiveSessionKey = null;
    }

    boolean setActiveSessionKey(int index) {
        TagSessionKey sessionKey = getTagSessionKey(index);
        if (sessionKey == null || sessionKey.key == null) {
            clearActiveSessionKey();
            return false;
        }
        if (!Arrays.equals(mSessionKeyBytes, sessionKey.key)) {
            CLog.i(TAG, "Selected session key " + index + ", hash=" + sessionKey.hash_b64);
            mSessionKeyBytes = sessionKey.key;
            mActiveSessionKey = new SecretKeySpec(sessionKey.key, "AES");
        }
        return true;
    }

    TagSessionKey getTagSessionKey(int index) {
        return index == 0 ? mPrimarySessionKey : mSecondarySessionKey;
    }

    int getSessionKeyCount() {
        if (mSecondarySessionKey != null) return 2;
        if (mPrimarySessionKey != null) return 1;
        return 0;
    }

    synchronized byte[] aesEncrypt(byte[] in) {
        try {
            mCipher.init(Cipher.ENCRYPT_MODE, mActiveSessionKey, mIvParameterSpec);
            return mCipher.doFinal(in);
        } catch (BadPaddingException e) {
            CLog.e(TAG, "aesEncrypt error " + e.toString());
        } catch (InvalidKeyException e) {
            CLog.e(TAG, "aseEncrypt error " + e.toString());
        } catch (IllegalBlockSizeException e) {
            CLog.e(TAG, "aesEncrypt error " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            CLog.e(TAG, "aesEncrypt error " + e.toString());
        }
        return null;
    }

    synchronized byte[] aesDecrypt(byte[] in) {
        try {
            mCipher.init(Cipher.DECRYPT_MODE, mActiveSessionKey, mIvParameterSpec); // set the mode of the cipher to DECRYPT
            return mCipher.doFinal(in);
        } catch (BadPaddingException e) {
            CLog.e(TAG, "aesDecrypt error " + e.toString());
        } catch (InvalidKeyException e) {
            CLog.e(TAG, "aesDecrypt error " + e.toString());
        } catch (IllegalBlockSizeException e) {
            CLog.e(TAG, "aesDecrypt error " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            CLog.e(TAG, "aesDecrypt error " + e.toString());
        }
        return null;
    }

    // the AES-CMAC algorithm implemented in pure java so it's easier to read and verify
    byte[] computeAesCmac(byte[] message) {
        if (mActiveSessionKey == null) {
            CLog.e(TAG, "computeAesCmac null session key");
            return null;
        }

        byte[] x = new byte[16];
        int remainder = message.length % 16;
        int blocks = message.length - remainder;

        for (int i = 0; i < blocks; i += 16) {
            if (i != 0) { // cmac does not need an extra block when message length = n*16 blocks
                x = aesEncrypt(x);
            }
            xor(16, x, 0, x, 0, message, i); // xor(x, message+offset);
        }

        if (remainder > 0 && message.length >= 16) { // cmac does not encrypt one block when a message length < 16 bytes
            x = aesEncrypt(x);
        }

        byte[] key = aesEncrypt(new byte[16]); // the subkey is derived from the encryption of the all zeroes block

        gf_mulx(key); // key <<= 1 GF
        if (message.length == 0 || remainder > 0) {
            xor(remainder, x, 0, x, 0, message, blocks); // xor(x, message + blocks)

            x[remainder] ^= 0x80; // padding bit 0x80

            gf_mulx(key); // key <<= 1 GF
        }

        xor(key, key, x); // key = key ^ x
        return aesEncrypt(key);
    }

    // the packet from the Tag is 20 bytes: bytes 4-19 are decrypted and xored with the challenge;
    // the first 4 bytes plus the first 12 decrypted bytes form a second block that is decrypted
    // and xored with the challenge to give bytes 0-15 of the result
    byte[] decryptPacketFromTag(byte[] packet) {
        byte[] out = new byte[20];
        byte[] aesBlock = Arrays.copyOfRange(packet, 4, 20);
        aesBlock = aesDecrypt(aesBlock);
        xor(16, aesBlock, 0, aesBlock, 0, mChallenge, 0);
        copyBytes(16, out, 4, aesBlock, 0);

        copyBytes(4, aesBlock, 0, packet, 0);
        copyBytes(12, aesBlock, 4, out, 4);
        aesBlock = aesDecrypt(aesBlock);
        xor(aesBlock, aesBlock, mChallenge);
        copyBytes(16, out, 0, aesBlock, 0);
        return out;
    }

    byte[] encryptPacketToTag(BluetoothGattCharacteristic characteristic, byte[] packet) {
        if (mActiveSessionKey == null || mChallenge == null) {
            return null;
        }
        // convert the characteristic to bytes
        byte[] uuidBytes = getUUIDBytes(characteristic.getUuid());

        if (Arrays.equals(uuidBytes, mTagAuthUuidBytes)) {
            // do not encrypt the challenge write
            return packet;
        }

        if (packet.length < 20) packet = Arrays.copyOf(packet, 20);
        byte[] out = new byte[20];
        byte[] aesBlock = Arrays.copyOf(mChallenge, 16);

        int index = Arrays.equals(uuidBytes, mTagCtrlUuidBytes) ? 0 : 1;
        byte[] counterLe = new byte[16]; // little-endian packet count in the first 4 bytes
        byte[] counterLe2 = new byte[16]; // same as above but the packet count + 1

        int counter1 = mPacketCount[index];
        int counter2 = counter1 + 1;

        for (int i = 0; i < 4; i++) {
            counterLe[i] = (byte) ((counter1 >> (i * 8)) & 0x0ff); // counter1
            counterLe2[i] = (byte) ((counter2 >> (i * 8)) & 0x0ff); // counter2
        }

        // each counter block is xored with (challenge ^ uuid) before encryption
        xor(aesBlock, aesBlock, uuidBytes);
        xor(counterLe, aesBlock, counterLe);
        xor(counterLe2, aesBlock, counterLe2);

        byte[] enc = aesEncrypt(counterLe);
        byte[] enc2 = aesEncrypt(counterLe2);
        xor(16, out, 0, enc, 0, packet, 0); // bytes 0-15
        xor(4, out, 16, enc2, 0, packet, 16); // bytes 16-19; there are only 4 more bytes left in the packet

        mPacketCount[index] += 2;
        return out;
    }

    byte[] signCommandUsingSessionKey(String deviceAddress, byte[] command) {
        if (mChallenge == null || mActiveSessionKey == null) {
            CLog.w(TAG, "challenge or session key is null");
            return command;
        }

        byte[] toMacBlock = new byte[26]; // 16 bytes command, 4 bytes challenge, 6 bytes tag address
        byte[] toQueueBlock = new byte[20]; // 16 bytes command + 4 bytes Mac

        int cmdSize = Math.min(16, command.length); // allow >= 1 byte

        // build up an 26 byte block to compute the cmac on, and then a queue block
        copyBytes(cmdSize, toMacBlock, command);
        copyBytes(4, toMacBlock, 16, mChallenge, 0);
        copyBytes(6, toMacBlock, 20, deviceAddressStringToBytes(deviceAddress), 0);
        byte[] mac = computeAesCmac(toMacBlock); // 16 byte cmac, only the first 4 bytes are used

        copyBytes(cmdSize, toQueueBlock, command);
        copyBytes(4, toQueueBlock, 16, mac, 0);
        return toQueueBlock;
    }

    // convenience function that converts the passed in byte array to a String
    public static String bytesToHex(byte[] bytes) {
        return (bytes != null) ? bytesToHex(bytes, 0, bytes.length) : "<nullbytes>";
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        if (offset > bytes.length) {
            return "";
        }
        int len = Math.min(bytes.length - offset, length);
        char[] hexChars = new char[len * 2];
        for (int i = 0; i < len; i++) {
            int v = bytes[i + offset] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            b[i / 2] = (byte) Short.parseShort(s.substring(i, i + 2), 16);
        }
        return b;
    }

    static void copyBytes(int len, byte[] target, byte[] source) {
        copyBytes(len, target, 0, source, 0);
    }

    static void copyBytes(int len, byte[] target, int target_offset, byte[] source, int source_offset) {
        for (int i = 0; i < len; i++) {
            target[i + target_offset] = source[i + source_offset];
        }
    }

    static void xor(byte[] dest, byte[] arg1, byte[] arg2) {
        xor(dest.length, dest, 0, arg1, 0, arg2, 0);
    }

    static void xor(int len, byte[] dest, int dest_offset, byte[] arg1, int arg1_offset, byte[] arg2, int arg2_offset) {
        for (int i = 0; i < len; i++) {
            dest[i + dest_offset] = (byte) (arg1[i + arg1_offset] ^ arg2[i + arg2_offset]);
        }
    }

    static byte[] getUUIDBytes(UUID uuid) {
        byte[] bytes = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        byteSwap(bytes);
        return bytes;
    }

    public static void byteSwap(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            byte B1 = bytes[i];
            byte B2 = bytes[bytes.length - i - 1];
            bytes[i] = B2;
            bytes[bytes.length - i - 1] = B1;
        }
    }

    public static byte[] deviceAddressStringToBytes(String deviceAddress) {
        String[] address = deviceAddress.split(":");
        byte[] addrBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            addrBytes[i] = (byte) Integer.parseInt(address[i], 16);
        }
        return addrBytes;
    }

    public static boolean compare(int len, byte[] b1, byte[] b2) {
        for (int i = 0; i < len; i++) {
            if (b1[i] != b2[i]) return false;
        }
        return true;
    }
}
