/* Stand-in for Google Maps' BitmapDescriptor (see com.google.android.gms.maps.SupportMapFragment). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Just keeps the bitmap or id.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
