/*
 * Holds a marker position and the title and snippet text for its bubble, all final and set once in
 * the constructor; the class implements Serializable.
 */
package com.talvario.drivewell.model.types;

import java.io.Serializable;

public class MapFeedbackMarker implements Serializable {

    public final double lat;    // lat/lon for marker position
    public final double lon;
    public final String title;  // title for the bubble
    public final String snippet; // additional info for the bubble

    public MapFeedbackMarker(double lat, double lon, String title, String snippet) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.snippet = snippet;
    }

    @Override
    public String toString() {
        // Quotes both strings in the output, so a null title or snippet prints as 'null'.
        return "MapMarker{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", title='" + title + '\'' +
                ", snippet='" + snippet + '\'' +
                '}';
    }
}
