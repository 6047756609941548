package com.talvario.drivewell.model.util;

import com.talvario.drivewell.model.types.LatLng;

import java.util.List;

/**
 * The encoded polyline format (five decimal places) that static map URLs take as a path.
 */
public class PolylineEncoding {

    private PolylineEncoding() {
    }

    /**
     * Each point is written as the difference from the one before, so (38.5, -120.2),
     * (40.7, -120.95), (43.252, -126.453) encodes as "_p~iF~ps|U_ulLnnqC_mqNvxq`@".
     */
    public static String encode(List<LatLng> path) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (LatLng point : path) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encode(lat - lastLat, result);
            encode(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encode(long value, StringBuilder result) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }
}
