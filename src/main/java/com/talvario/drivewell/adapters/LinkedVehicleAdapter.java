/*
 * Captures the app's model, a target LinearLayout and the app's layout inflater at construction;
 * it declares no other members, so nothing is inflated into or added to that layout.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.Model;

public class LinkedVehicleAdapter {
    public static String TAG = "LinkedVehicleAdapter";

    final LayoutInflater mInflater;

    final LinearLayout mLayout;

    final Model mModel;

    public LinkedVehicleAdapter(DwApp app, LinearLayout layout) {
        mModel = app.getModel();
        mLayout = layout;
        mInflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
