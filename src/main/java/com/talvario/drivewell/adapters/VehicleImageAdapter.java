/*
 * Loads vehicle icons from the vehicle_icons resource array by index, scales them by a fixed
 * factor and caches each result per index for the object's lifetime.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvario.drivewell.R;

import java.util.HashMap;
import java.util.Map;

public class VehicleImageAdapter {

    final Context mContext;
    /**
     * Created lazily on first request and keyed by vehicle type index.
     */
    Map<Integer, Bitmap> mVehicleBitmapCache;
    final double mScale;

    public VehicleImageAdapter(Context context, double scale) {
        mContext = context;
        mScale = scale;
    }

    public Bitmap getVehicleBitmap(int vehicleType) {
        if (mVehicleBitmapCache == null) {
            mVehicleBitmapCache = new HashMap<>();
        }
        if (mVehicleBitmapCache.containsKey(vehicleType)) {
            return mVehicleBitmapCache.get(vehicleType);
        }
        // Negative types return null and are never cached.
        if (vehicleType < 0) {
            return null;
        }
        Bitmap bitmap = createVehicleBitmap(vehicleType);
        mVehicleBitmapCache.put(vehicleType, bitmap);
        return bitmap;
    }

    Bitmap createVehicleBitmap(int vehicleType) {
        TypedArray iconArray = mContext.getResources().obtainTypedArray(R.array.vehicle_icons);
        int iconResId = iconArray.getResourceId(vehicleType, -1);
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), iconResId);
        // Scales both sides by mScale and truncates; for example 0.5 turns a 120 by 80 icon into
        // 60 by 40.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * mScale), (int)(bitmap.getHeight() * mScale), false);
        // Recycles the TypedArray once the resource id has been read.
        iconArray.recycle();
        return bitmap;
    }
}
