/* Stand-in for Mapbox's Icon (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
