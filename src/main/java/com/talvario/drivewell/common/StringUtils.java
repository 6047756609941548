package com.talvario.drivewell.common;

import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small string helpers for logging, privacy hashing and display.
 */
public class StringUtils {

    private static final int SHORTENED_LENGTH = 8;

    private StringUtils() {
    }

    /**
     * The first eight characters, enough to tell values apart in a log without showing them.
     */
    public static String getShortenedString(String s) {
        return getShortenedString(s, SHORTENED_LENGTH);
    }

    public static String getShortenedString(String s, int length) {
        if (s == null || s.length() <= length) {
            return s;
        }
        return s.substring(0, length);
    }

    /**
     * SHA-256 of the UTF-8 bytes, in lower-case hex. Identifiers such as Wi-Fi or Bluetooth names
     * are hashed before they are logged or uploaded.
     */
    public static String hash(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return getHex(digest.digest(s.getBytes(StandardCharsets.UTF_8)), "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getHex(byte[] bytes) {
        return getHex(bytes, "");
    }

    /**
     * Lower-case hex with the separator between bytes, for example "0a:1b" with ":".
     */
    public static String getHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format(Locale.US, "%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The intent's action, data and extras, for logging.
     */
    public static String getString(Intent intent) {
        StringBuilder sb = new StringBuilder("action=").append(intent.getAction());
        if (intent.getData() != null) {
            sb.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }

    /**
     * The items joined by commas.
     */
    public static String getString(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * The device language as a two-letter code, such as en, de or fr.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The colour as #RRGGBB, or #AARRGGBB when the alpha is included.
     */
    public static String getColorHEXString(int color, boolean withAlpha) {
        return withAlpha ? String.format(Locale.US, "#%08X", color) : String.format(Locale.US, "#%06X", color & 0xffffff);
    }

    /**
     * One "key=value" per line.
     */
    public static String prettyPrintMap(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sb.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.append("\n}").toString();
    }
}
