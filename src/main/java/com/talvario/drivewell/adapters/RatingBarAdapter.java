/*
 * Draws a horizontal bar image with a pin thumb placed along it by a 0–100 progress value. Both
 * bitmaps are decoded once in the constructor. Each setProgress call composes a new bitmap and
 * sets it on the given ImageView.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;

public class RatingBarAdapter {
    final Bitmap bar;
    final Bitmap thumb;
    public static final String TAG = "RatingBarAdapter";

    public RatingBarAdapter(Context context, int resId) {
        CLog.v(TAG, "ctor");
        bar = BitmapFactory.decodeResource(context.getResources(), resId);
        thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_badge);
    }

    public void setProgress(float progress, ImageView v) {
        CLog.v(TAG, "setProgress " + progress);

        // The output is the size of the bar, so any part of the thumb that falls outside the bar
        // is clipped.
        final Bitmap p = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(p);

        canvas.drawBitmap(bar, 0, 0, null);
        // Horizontal thumb position for a progress of 0..100
        float shift = -5 + (bar.getWidth() * 0.885f + 5) * (progress / 100);
        Matrix matrix = new Matrix();
        // With a 200 px bar, progress 0 gives a shift of -5, progress 50 gives 86, and progress
        // 100 gives 177. Progress is not clamped, so values outside 0–100 push the thumb further.
        matrix.preTranslate(shift, 0);
        canvas.drawBitmap(thumb, matrix, null);
        v.setImageBitmap(p);
    }

}
