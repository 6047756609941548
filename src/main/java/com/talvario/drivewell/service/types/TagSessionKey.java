/*
 * Decodes a Base64 session key into bytes and keeps a hash string alongside it; toString prints
 * only that hash, or an empty string when it is null.
 */
package com.talvario.drivewell.service.types;

import android.util.Base64;

import com.talvario.drivewell.service.tag.TagCrypto;

public class TagSessionKey {
    public TagSessionKey(String key_b64, String hash_b64) {
        this.key_b64 = key_b64;
        this.key = key_b64 != null ? Base64.decode(key_b64, Base64.DEFAULT) : null;
        String hash = hash_b64;
        // When no hash is given, the first four key bytes in hex are used as the hash; a null key
        // leaves both the key and the hash null.
        if (hash == null && key != null) {
            hash = TagCrypto.bytesToHex(key, 0, 4);  // first 4 bytes of the key as hex
        }
        this.hash_b64 = hash;
    }

    public final String key_b64, hash_b64;
    public final byte[] key;

    @Override
    public String toString() {
        String s = hash_b64;
        if (s == null) {
            s = "";
        }
        return s;
    }
}
