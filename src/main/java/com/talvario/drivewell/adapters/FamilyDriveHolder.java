/*
 * Groups the widgets of one drive entry (selection, status, label, vehicle, location, times, three
 * rating bars, map controls and a low-battery icon) into one object with no methods. Its fields
 * are package-private, so only code in this package can set or read them.
 */
package com.talvario.drivewell.adapters;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class FamilyDriveHolder {

    ViewGroup container;
    CheckBox checkBox;
    ViewGroup tripStatusView;
    TextView status;
    ImageView labelImage;
    TextView labelText;
    TextView vehicleName;
    TextView location;
    TextView distanceForDuration;
    TextView startTime;
    RatingBar ratingBar;
    RatingBar ratingBarLow;
    RatingBar ratingBarMedium;
    ImageView notScoredView;
    ViewGroup mapContainer;
    ImageView mapNavigationLeft;
    ImageView mapNavigationRight;
    ImageView map;
    ImageView lowBattery;
    LinearLayout checkBoxContainer;
}
