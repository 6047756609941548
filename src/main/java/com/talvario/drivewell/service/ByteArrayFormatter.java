package com.talvario.drivewell.service;

import java.util.Locale;

public class ByteArrayFormatter {

    /**
     * Format array of bytes to string
     * @param data - Array of bytes used for formatting
     * @return - String representing of array of bytes
     */
    public static String formatBytes(byte[] data) {
        // Example: {0x0a, -1} gives "Length=2,Data=0a,ff,". Every byte keeps a trailing comma, and
        // an empty array gives "Length=0,Data=".
        String msg = "Length=" + data.length + ",Data=";
        for (int i = 0; i < data.length; i++) {
            msg += String.format(Locale.US, "%02x,", data[i]);
        }
        return msg;
    }

}
