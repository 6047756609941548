/*
 * Wraps a latitude/longitude pair in an inner InitialLocation and reports whether the pair passes
 * a minimal plausibility check.
 */
package com.talvario.drivewell.model.types;

public class ProfileLocation {
    final InitialLocation initialLocation;

    public ProfileLocation(float lat, float lon) {
        this.initialLocation = new InitialLocation(lat, lon);
    }

    @Override
    public String toString() {
        return "ProfileLocation{" +
                "initialLocation=" + initialLocation +
                '}';
    }

    public boolean isSane() {
        return initialLocation.isSane();
    }

    class InitialLocation {
        final float lat;
        final float lon;

        /**
         * Returns false only when both coordinates are exactly 0: (0, 0) fails, while (0, 12.5) or
         * any non-zero latitude passes.
         */
        boolean isSane() {
            return (lat != 0f || lon != 0f);
        }

        public InitialLocation(float lat, float lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public String toString() {
            return "InitialLocation{" +
                    "lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }
}
