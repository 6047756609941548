package standin;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the app server and tag stand-ins: the keys that the server issues for a tag and the
 * instructions that carry them, in the stand-ins' own format. Each tag has a device key that only
 * the server and the tag know (the data file's {@code device_key}). AES-128 blocks and AES-CMAC
 * (RFC 4493) as the app's {@code TagCrypto} uses them.
 * <ul>
 * <li>Activation (set_vehicle_tag_v2 with the tag's challenge), written to the command
 * characteristic: {@code 0x31}, then CMAC(device key, challenge).</li>
 * <li>Session key (authorize_tag), two writes to the auth characteristic: {@code 0x02}, the part
 * (0 or 1), eight bytes of (session key XOR AES(device key, challenge)), and the first ten bytes of
 * CMAC(device key, the first ten bytes and the challenge).</li>
 * </ul>
 */
public final class TagKeys {
    public static final byte ACTIVATE = 0x31;
    public static final byte INSTALL_KEY = 0x02;

    private TagKeys() {
    }

    public static byte[] aes(byte[] key, byte[] block, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] cmac(byte[] key, byte[] message) {
        byte[] k1 = shift(aes(key, new byte[16], true));
        byte[] k2 = shift(k1);
        int n = Math.max(1, (message.length + 15) / 16);
        boolean whole = message.length > 0 && message.length % 16 == 0;
        byte[] x = new byte[16];
        for (int i = 0; i < n; i++) {
            byte[] block = Arrays.copyOfRange(message, i * 16, Math.min(message.length, i * 16 + 16));
            byte[] m = Arrays.copyOf(block, 16);
            if (i == n - 1) {
                if (!whole) m[block.length] = (byte) 0x80;
                xor(m, whole ? k1 : k2);
            }
            xor(x, m);
            x = aes(key, x, true);
        }
        return x;
    }

    private static byte[] shift(byte[] b) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((b[i] << 1) | (i < 15 ? (b[i + 1] & 0xff) >>> 7 : 0));
        }
        if ((b[0] & 0x80) != 0) out[15] ^= (byte) 0x87;
        return out;
    }

    static void xor(byte[] into, byte[] with) {
        for (int i = 0; i < into.length && i < with.length; i++) into[i] ^= with[i];
    }

    public static byte[] activation(byte[] deviceKey, byte[] challenge) {
        byte[] out = new byte[17];
        out[0] = ACTIVATE;
        System.arraycopy(cmac(deviceKey, challenge), 0, out, 1, 16);
        return out;
    }

    /** The two auth-characteristic writes that install the session key on the tag. */
    public static byte[][] keyInstallation(byte[] deviceKey, byte[] challenge, byte[] sessionKey) {
        byte[] wrapped = aes(deviceKey, challenge, true);
        xor(wrapped, sessionKey);
        byte[][] parts = new byte[2][];
        for (int p = 0; p < 2; p++) {
            byte[] part = new byte[20];
            part[0] = INSTALL_KEY;
            part[1] = (byte) p;
            System.arraycopy(wrapped, p * 8, part, 2, 8);
            System.arraycopy(partMac(deviceKey, part, challenge), 0, part, 10, 10);
            parts[p] = part;
        }
        return parts;
    }

    /** CMAC of a key part's first ten bytes and the challenge. */
    public static byte[] partMac(byte[] deviceKey, byte[] part, byte[] challenge) {
        byte[] m = new byte[26];
        System.arraycopy(part, 0, m, 0, 10);
        System.arraycopy(challenge, 0, m, 10, 16);
        return cmac(deviceKey, m);
    }
}
