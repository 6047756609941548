package com.talvario.drivewell.service.tag;

import android.util.Base64;

import com.talvario.drivewell.service.types.TagSessionKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The crypto of the tag link: the AES-CMAC that signs commands, and the session keys. */
@RunWith(RobolectricTestRunner.class)
public class TagCryptoTest {
    @Test
    public void cmacMatchesTheStandardExamples() {
        // The key, messages and MACs of the AES-CMAC examples in RFC 4493.
        TagCrypto crypto = withKeys("2B7E151628AED2A6ABF7158809CF4F3C");
        assertEquals("BB1D6929E95937287FA37D129B756746", TagCrypto.bytesToHex(crypto.computeAesCmac(new byte[0])));
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C", TagCrypto.bytesToHex(crypto.computeAesCmac(
                TagCrypto.hexToBytes("6BC1BEE22E409F96E93D7E117393172A"))));
        assertEquals("DFA66747DE9AE63030CA32611497C827", TagCrypto.bytesToHex(crypto.computeAesCmac(
                TagCrypto.hexToBytes("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A35CE411"))));
    }

    @Test
    public void previousSessionKeyStaysUsable() {
        // Made-up keys: the newest is the primary, the one before it the secondary.
        String older = "000102030405060708090A0B0C0D0E0F";
        TagCrypto crypto = withKeys(older, "F0E0D0C0B0A090807060504030201000");
        assertEquals(2, crypto.getSessionKeyCount());
        byte[] block = TagCrypto.hexToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] withPrimary = crypto.aesEncrypt(block);
        assertArrayEquals(block, crypto.aesDecrypt(withPrimary));
        assertTrue(crypto.setActiveSessionKey(1));
        assertArrayEquals(withKeys(older).aesEncrypt(block), crypto.aesEncrypt(block));
        assertFalse(java.util.Arrays.equals(withPrimary, crypto.aesEncrypt(block)));
    }

    /** A TagCrypto holding the given session keys (hex), the last one active. */
    private static TagCrypto withKeys(String... keys) {
        TagCrypto crypto = new TagCrypto();
        for (String key : keys) {
            crypto.addSessionKey(new TagSessionKey(Base64.encodeToString(TagCrypto.hexToBytes(key), Base64.NO_WRAP), null));
        }
        crypto.setActiveSessionKey(0);
        return crypto;
    }
}
