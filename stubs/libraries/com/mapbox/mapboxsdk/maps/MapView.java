/*
 * Stand-in for Mapbox's MapView (see com.mapbox.mapboxsdk.Mapbox): an empty view that hands out
 * its MapboxMap once created.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private String styleUrl;
    private boolean created;

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        styleUrl = options.styleUrl;
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; no style is ever fetched.
     */
    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : new ArrayList<>(pending)) {
                    callback.onMapReady(map);
                }
                pending.clear();
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (!created) {
            pending.add(callback);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Lifecycle calls from here on do nothing; the SDK's MapView drives its renderer with them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        created = false;
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
