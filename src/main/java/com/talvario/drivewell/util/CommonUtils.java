package com.talvario.drivewell.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Drawing helpers shared by the screens.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * A copy of the drawable tinted with the colour; the original, which may be shared, is left
     * as it is.
     */
    public static Drawable getTintedDrawable(Context context, Drawable drawable, int color) {
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
