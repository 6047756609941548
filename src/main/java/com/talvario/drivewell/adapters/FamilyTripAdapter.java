/*
 * Binds a list of drive links to trip summary rows, each showing start time, distance and
 * duration, place names, a route thumbnail, a transportation label and a star rating or a
 * not-scored reason. getView hands each link to fillView. If the link's drive is not loaded yet,
 * the row is returned as is and filled later from an observer callback, and mRowLinks ensures a
 * recycled row only accepts the result for the link it currently shows. A loaded drive goes
 * through a cached FamilyDriveHolder into configureHolder, which reads the shared date, unit and
 * geocode state that refresh rebuilds. refresh therefore has to run again after the day or the
 * unit preferences change, or the today and yesterday labels and the distances keep their old
 * values.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.groups.TripLabelVersion;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.model.util.PolylineEncoding;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.util.FrontendUtilities;
import com.squareup.picasso.Picasso;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * A custom {@link ArrayAdapter} for handling {@link DriveLink} collections.
 */
public class FamilyTripAdapter extends ArrayAdapter<DriveLink> {

    /**
     * Used both as the log tag and as the Picasso request tag for thumbnail loads.
     */
    public static String TAG = "FamilyTripAdapter";
    final DwApp mActivity;
    final Model mModel;
    final GeocodeAdapter mGeocodeAdapter;
    final DateFormat mDateFormatter;
    final DateFormat mTimeFormatter;
    /**
     * Read once from a boolean resource. When true, rows get the gray background for any
     * non-driver label; when false, only tag-only rows do.
     */
    final boolean mTripListColorBackgroundByEffectiveLabel;
    /**
     * The same list handed to the ArrayAdapter superclass, so removing items from it here shrinks
     * what getCount reports.
     */
    ArrayList<DriveLink> mBaseData;
    boolean mShowMiles = false;
    boolean mIsWiFiOnlyPreference = false;
    /**
     * Calendars for now and for one day earlier, set by refresh and compared by year and
     * day-of-year in formatDateTime.
     */
    Calendar mToday;
    Calendar mYesterday;
    /**
     * Format string with one float argument, chosen per unit in refresh and used by formatDistance
     * for values of 1 or more.
     */
    String mFloatDistanceFormat;
    DateFormat mTagOnlyTimeFormatter;
    LayoutInflater mInflater;
    // The link each row is waiting on, so a late result does not fill a row that was recycled.
    private final Map<View, DriveLink> mRowLinks = new WeakHashMap<>();
    /**
     * Format pattern taking start lon, start lat, end lon, end lat, the URL-encoded polyline and
     * the access token, in that order. The constructor replaces it with the pattern from string
     * resources, which has to take the same six arguments in the same order.
     */
    private String MAPBOX_STATIC_API = "https://api.mapbox.com/v4/mapbox.streets/pin-l+32CD32(%f,%f),pin-l+DC143C(%f,%f),path-2+000000-1(%s)/auto/1200x300.png?access_token=%s";
    private final String MAPBOX_TOKEN;

    public FamilyTripAdapter(DwApp activity, ArrayList<DriveLink> links) {
        super(activity, R.layout.trip_summary2, links);
        mBaseData = links;
        // With auto-notify off, changes to mBaseData only redraw the list when
        // notifyDataSetChanged is called, as fillView does after trimming.
        setNotifyOnChange(false);
        mModel = activity.getModel();
        mActivity = activity;
        MAPBOX_TOKEN = activity.getString(R.string.mapbox_access_token);
        MAPBOX_STATIC_API = activity.getString(R.string.trip_thumbmail_tile_server_url_pattern);
        mGeocodeAdapter = new GeocodeAdapter(mActivity);
        Locale currentLocale = Locale.getDefault();
        // The Japanese locale gets a day pattern with an extra suffix character after the day
        // number; all other locales use the month abbreviation and a two-digit day.
        if (currentLocale.getCountry().equals("JP")) {
            mDateFormatter = new SimpleDateFormat("MMM dd\u65e5", currentLocale);
        } else {
            mDateFormatter = new SimpleDateFormat("MMM dd", currentLocale);
        }
        // Short locale time pattern; formatDateTime resets its time zone to the drive's zone
        // before each use.
        mTimeFormatter = DateFormat.getTimeInstance(SimpleDateFormat.SHORT, currentLocale);
        mTripListColorBackgroundByEffectiveLabel = mActivity.getResources().getBoolean(
                R.bool.tripListColorBackgroundByEffectiveLabel);
        // Runs last because it needs mModel and mGeocodeAdapter, which are assigned above, and it
        // fills the date and unit fields that every row needs.
        refresh();
    }

    /**
     * Re-reads the date anchors, the distance unit, the Wi-Fi upload setting and the 12/24-hour
     * clock setting, and refreshes the geocode adapter. Call it before redrawing whenever any of
     * these may have changed.
     */
    public void refresh() {
        mToday = Calendar.getInstance();
        mYesterday = Calendar.getInstance();
        // Calendar rolls the month and year over when a day is subtracted, so on 1 March yesterday
        // becomes the last day of February.
        mYesterday.add(Calendar.DAY_OF_MONTH, -1);
        mShowMiles = mActivity.isMilesPreferred();
        mIsWiFiOnlyPreference = mModel.getConfiguration().isUploadOnWifiOnly();
        if (mShowMiles) {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceMiles);
        } else {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceKm);
        }
        // The tag-only formatter follows the device 12/24-hour setting but always prints GMT time,
        // because its zone is fixed to GMT below and the pattern ends in a literal GMT suffix.
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(mActivity);
        if (is24Hour) {
            mTagOnlyTimeFormatter  = new SimpleDateFormat("HH:mm 'GMT'", Locale.getDefault());
        } else {
            mTagOnlyTimeFormatter  = new SimpleDateFormat("h:mm a 'GMT'", Locale.getDefault());
        }
        mTagOnlyTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        mGeocodeAdapter.refresh();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // List rows never have a label override and are never in map mode.
        return fillView(getItem(position), convertView, parent, position, null, false);
    }

    /**
     * Shortcut for callers that already have a loaded drive and no label override.
     */
    public View fillView(Drive drive, View contentView, ViewGroup viewGroup, final int position, boolean isInMapMode) {
        return fillView(drive, contentView, viewGroup, position, null, isInMapMode);
    }

    /**
     * Fills or creates a row for a loaded drive. A non-null newLabel replaces the stored label for
     * display only.
     */
    public View fillView(Drive drive, View contentView, ViewGroup viewGroup, final int position, UserTransportationMode newLabel, boolean isInMapMode) {
        boolean outsideTripPeriod = GroupManager.get().isOutsideTripPeriod(drive);
        // Once a drive falls outside the trip period, every later item is dropped so the list ends
        // at this row. Example: with 10 items and position 6, the loop runs for indexes 7, 8 and 9
        // and removes three items from the end, leaving positions 0 to 6.
        if (outsideTripPeriod) { // remove all items after
            int count = getCount();
            for (int index = position + 1 ; index < count ; ++index) {
                mBaseData.remove(mBaseData.size() - 1);
            }
            // Needed because auto-notify is off; without it the ListView would keep the old item
            // count.
            notifyDataSetChanged();
        }
        FamilyDriveHolder holder;
        // A new row is inflated without being attached to the parent, which ListView requires. Its
        // holder is built below and then reused through the view tag.
        if (contentView == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = mInflater.inflate(R.layout.family_trip_summary, viewGroup, false);
        }
        // A recycled row already carries its holder, so the findViewById lookups run only once per
        // row view.
        if (contentView.getTag() != null) {
            holder = (FamilyDriveHolder) contentView.getTag();
        } else {
            holder = new FamilyDriveHolder();
            holder.lowBattery = (ImageView) contentView.findViewById(R.id.low_battery_icon);
            holder.startTime = (TextView) contentView.findViewById(R.id.driveStartTimeTextView);
            holder.notScoredView = (ImageView) contentView.findViewById(R.id.driveNotScoredView);
            holder.ratingBar = (RatingBar) contentView.findViewById(R.id.driveRatingBar);
            holder.status = (TextView) contentView.findViewById(R.id.driveStatusTextView);
            holder.labelImage = (ImageView) contentView.findViewById(R.id.driveLabelImageView);
            holder.checkBox = (CheckBox) contentView.findViewById(R.id.tripIsSelectedCheckBox);
            holder.checkBoxContainer = (LinearLayout) contentView.findViewById(R.id.driveLeftLayout);
            holder.ratingBarLow = (RatingBar) contentView.findViewById(R.id.driveRatingBarLow);
            holder.ratingBarMedium = (RatingBar) contentView.findViewById(R.id.driveRatingBarMedium);
            holder.container = (ViewGroup) contentView.findViewById(R.id.driveContainer);
            holder.vehicleName = (TextView) contentView.findViewById(R.id.driveVehicleName);
            holder.map = (ImageView) contentView.findViewById(R.id.map);
            holder.distanceForDuration = (TextView) contentView.findViewById(R.id.driveDistanceForDurationTextView);
            holder.location = (TextView) contentView.findViewById(R.id.driveLocationTextView);
            holder.mapNavigationLeft = (ImageView) contentView.findViewById(R.id.mapNavigationLeft);
            holder.mapNavigationRight = (ImageView) contentView.findViewById(R.id.mapNavigationRight);
            holder.mapContainer = (RelativeLayout) contentView.findViewById(R.id.map_container);


            contentView.setTag(holder);
        }
        configureHolder(holder, position, drive, newLabel, isInMapMode);
        return contentView;
    }

    public View fillView(final DriveLink dLink, View contentView, final ViewGroup viewGroup, final int position, final UserTransportationMode newLabel, final boolean isInMapMode) {
        // Removing the row's mapping makes any still-pending callback for an earlier link see a
        // mismatch and leave this row alone.
        if (dLink.driveAvailable()) {
            if (contentView != null) {
                mRowLinks.remove(contentView);
            }
            return fillView(dLink.getDrive(), contentView, viewGroup, position, newLabel, isInMapMode);
        }
        final View view;
        if (contentView == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = mInflater.inflate(R.layout.family_trip_summary, viewGroup, false);
        }
        view = contentView;
        // Recorded before subscribing, so even a callback that arrives at once finds this row
        // mapped to this link.
        mRowLinks.put(view, dLink);

        dLink.pullDriveData();
        dLink.onDriveAvailable(new Observer<Drive>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Drive drive) {
                // Identity check against the row's current link. If the row was recycled for
                // another item in the meantime, its mapping has changed and this late result is
                // dropped.
                if (mRowLinks.get(view) == dLink) {
                    fillView(drive, view, viewGroup, position, newLabel, isInMapMode);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only Exception subclasses go to the logger overload that takes the exception and
                // the drive URL; other throwables are logged as plain text.
                if (e instanceof Exception) {
                    CLog.e(TAG, "Errors filling adapter view for "+dLink.getLinkedDriveUrl(), ((Exception) e));
                } else {
                    CLog.e(TAG, e.toString());
                }
            }

            @Override
            public void onComplete() {

            }
        });
        // Returned before the drive arrives. A new row stays blank and a recycled row keeps its
        // previous content until onNext fills it.
        return contentView;
    }

    /**
     * Sets the row's parts from the drive; in map mode only the location, the navigation arrows
     * and the distance/duration are touched. Branches set visibility both ways because the holder
     * belongs to a recycled row.
     */
    void configureHolder(final FamilyDriveHolder holder, int position, final Drive drive, UserTransportationMode newLabel, boolean isInMapMode) {

        if (holder.location != null) {
            // drive.tagOnly is a boxed Boolean, and null counts as not tag-only.
            if (drive.tagOnly != null && drive.tagOnly) {
                holder.location.setText(mActivity.getString(R.string.trip_status_no_phone_present));
            } else {
                // Place names are looked up only once the drive's geo data is synced. A null
                // result falls through to the cases below.
                CharSequence locationNames = drive.hasGeoSynched() ? mGeocodeAdapter.getGeoLocation(drive.start, drive.end, GeocodeAdapter.Length.LONG) : null;
                if (locationNames != null) {
                    holder.location.setText(locationNames);
                    holder.location.setVisibility(View.VISIBLE);
                } else {
                    // In map mode the field stays visible with empty text, which keeps the row
                    // height; in the list it collapses.
                    if (isInMapMode) {
                        holder.location.setText("");
                        holder.location.setVisibility(View.VISIBLE);
                    } else {
                        holder.location.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (holder.mapNavigationLeft != null && holder.mapNavigationRight != null) {
            if (isInMapMode) {
                // INVISIBLE keeps the arrow's space in the layout. Example: with 5 items, position
                // 0 shows only the right arrow and position 4 only the left one.
                holder.mapNavigationLeft.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                holder.mapNavigationRight.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.mapNavigationLeft.setVisibility(View.GONE);
                holder.mapNavigationRight.setVisibility(View.GONE);
            }
        }

        if (holder.distanceForDuration != null) {
            Long duration = drive.getDurationMillis();
            // With no duration the text is not set here. The same holds for a non-tag-only drive
            // that has no map-matched distance.
            if (duration != null) {
                String durationStr = formatDuration(duration);
                if (drive.tagOnly != null && drive.tagOnly) {
                    holder.distanceForDuration.setText(String.format(mActivity.getString(R.string.tripItemDistanceForDurationTagOnly),
                            durationStr));
                } else if (drive.distanceMapmatchedKm != null) {
                    String distanceStr = formatDistance(drive.distanceMapmatchedKm.floatValue());
                    holder.distanceForDuration.setText(String.format(mActivity.getString(R.string.tripItemDistanceForDuration), distanceStr, durationStr));
                }
            }
        }

        holder.vehicleName.setVisibility(View.GONE);

        // Everything below runs only in list mode; map mode leaves these views as they were.
        if (!isInMapMode) {
            holder.lowBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.trip_low_battery_info), Toast.LENGTH_LONG).show();
                }
            });

            if (holder.map != null) {
                // The waypoints become an encoded polyline, which is then URL-encoded so it can
                // sit inside the image URL. An empty result loads the placeholder drawable
                // directly.
                String encodedRoute = PolylineEncoding.encode(drive.getWaypoints());
                String url = URLEncoder.encode(encodedRoute);
                holder.mapContainer.setVisibility(View.VISIBLE);
                if (url != null && !url.isEmpty()) {
                    // Locale.US keeps a dot as the decimal separator in the coordinates, whatever
                    // the device locale.
                    Picasso.with(mActivity)
                            .load(String.format(Locale.US, MAPBOX_STATIC_API, drive.start.lon, drive.start.lat, drive.end.lon, drive.end.lat, url, MAPBOX_TOKEN))
                            .tag(TAG)
                            .placeholder(R.drawable.no_trip_data)
                            .into(holder.map);
                } else {
                    Picasso.with(mActivity)
                            .load(R.drawable.no_trip_data)
                            .tag(TAG)
                            .into(holder.map);
                }
            }

            // A label passed in by the caller wins over the drive's stored or user-edited label.
            UserTransportationMode effectiveLabel = newLabel != null ? newLabel : getEffectiveLabel(drive);

            if (drive.start != null && drive.start.ts != null) {
                // The zone comes from the drive's own UTC offset, so the start time shows in the
                // drive's local time. Passing true for showYouTube returns plain text with no
                // color span.
                CharSequence startText = formatDateTime(drive.start.ts, true,
                        FrontendUtilities.getTimeZomeFromOffset(drive.utc_offset));
                holder.startTime.setText(startText);
            } else {
                holder.startTime.setText("");
            }

            // A value of 0 means scored; a non-zero value is a string resource shown in place of
            // the stars. Only drives labelled DRIVER can be marked not scored. The
            // insufficient-data case applies when the rating is missing, or when tagOnly is
            // non-null, true or false, and the rating is negative.
            int notScoredMsg = 0;
            if (effectiveLabel == UserTransportationMode.DRIVER) {
                // A manual stop is checked first and wins. Examples: tagOnly false with rating -1
                // gives insufficient data, and tagOnly null with rating 3 stays scored. A null
                // rating always gives insufficient data, so the DRIVER path of showHideRatingBar
                // never unboxes a null starRating.
                if (DriveStartStopMethod.USER_LABEL.name().equals(drive.stopReason)) {
                    notScoredMsg = R.string.trip_status_no_score_stopped_manually;
                } else if ((drive.tagOnly != null || drive.starRating == null) &&
                        (drive.starRating == null || drive.starRating < 0) ) {
                    notScoredMsg = R.string.trip_status_no_score_insufficient_data;
                }
            }
            showHideRatingBar(notScoredMsg, holder, effectiveLabel, drive);
            // Selection is off in this list. Clearing the listener and hiding the checkbox area
            // drops any handler a recycled row still had.
            holder.checkBox.setOnClickListener(null);
            holder.checkBoxContainer.setVisibility(View.GONE);
            if (effectiveLabel != null) {
                holder.labelImage.setVisibility(View.VISIBLE);
                boolean isTagOnly = drive.tagOnly != null && drive.tagOnly;
                // With the background resource flag off, DRIVER is passed as the color mode, so
                // only tag-only rows turn gray.
                showTransportationLabel(holder, effectiveLabel, mTripListColorBackgroundByEffectiveLabel ? effectiveLabel : UserTransportationMode.DRIVER, isTagOnly);
            } else {
                holder.labelImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return get the effective user transportation mode label, taking into
     *         account any edits the user may have made to it.
     */
    public UserTransportationMode getEffectiveLabel(Drive drive) {
        final UserTransportationMode autoLabel;
        // A drive with no classification defaults to DRIVER. Otherwise the label is stored as JSON
        // and parsed with the group manager's Gson.
        if (drive.classificationLabel == null) {
            autoLabel = UserTransportationMode.DRIVER;
        } else {
			autoLabel = GroupManager.get().getGson().fromJson(drive.classificationLabel, UserTransportationMode.class);
        }
        TripLabelVersion tripLabels = GroupManager.get().getTripLabels();
        // A user-edited label version for this drive id overrides the automatic label.
        if (tripLabels.hasDriveLabelVersion(drive.id)) {
            return tripLabels.getDriveCurrentLabelVersion(drive.id).label.userTransportationMode;
        } else {
            return autoLabel;
        }
    }

    private void showTransportationLabel(FamilyDriveHolder holder, UserTransportationMode transportationMode, UserTransportationMode colorMode,boolean isTagOnly) {
        // Tag-only rows show the tag-only text and icon in place of the mode's own.
        if (!isTagOnly) {
            if (holder.labelText != null) {
                holder.labelText.setText(getString(transportationMode));
            }
            holder.labelImage.setImageResource(getImageResId(transportationMode));
        } else {
            if (holder.labelText != null) {
                holder.labelText.setText(mActivity.getString(R.string.label_tag_only));
            }
            holder.labelImage.setImageResource(R.drawable.tag_only_color);

        }

        // Gray marks a row that is not a plain driver trip; every other row is white.
        if (colorMode != UserTransportationMode.DRIVER || (isTagOnly)) {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_gray));
        } else {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_white));
        }
    }

    /**
     * Maps each transportation mode to its display string resource.
     */
    String getString(UserTransportationMode userTransportationMode) {
        int resId;
        switch (userTransportationMode) {
            case DRIVER:
                resId = R.string.label_driver;
                break;
            case PASSENGER:
                resId = R.string.label_passenger;
                break;
            case NOTCAR:
                resId = R.string.label_not_a_car;
                break;
            case FOOT:
                resId = R.string.label_foot;
                break;
            case BIKE:
                resId = R.string.label_bike;
                break;
            case TRAIN:
                resId = R.string.label_train;
                break;
            case BOAT:
                resId = R.string.label_boat;
                break;
            case BUS:
                resId = R.string.label_bus;
                break;
            case MOTORCYCLE:
                resId = R.string.label_motorcycle;
                break;
            case PLANE:
                resId = R.string.label_plane;
                break;
            case OTHER:
                resId = R.string.label_vehicle_other;
                break;
            default:
                resId = 0;
                break;
        }
        return mActivity.getString(resId);
    }

    /**
     * Builds the today text, the yesterday text or a month-day date, then the "at" word and a
     * short time, all in the given zone.
     */
    public CharSequence formatDateTime(Date startDate, boolean showYouTube, TimeZone tz) {
        String dateStr;
        Calendar startCal = Calendar.getInstance();
        // Setting the zone after the time keeps the same instant and recomputes the fields, so
        // YEAR and DAY_OF_YEAR are read in the drive's zone.
        startCal.setTime(startDate);
        startCal.setTimeZone(tz);
        // Compares calendar fields against the anchors from refresh rather than taking a time
        // difference, so a trip at 23:59 the day before still counts as yesterday.
        if ((startCal.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)) &&
                (startCal.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR))) {
            dateStr = mActivity.getString(R.string.today);
        } else if ((startCal.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR)) &&
                (startCal.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR))) {
            dateStr = mActivity.getString(R.string.yesterday);
        } else {
            dateStr = mDateFormatter.format(startDate);
        }

        // The shared formatter is re-zoned on every call, so each row's time uses its own drive's
        // zone.
        mTimeFormatter.setTimeZone(tz);
        String fullDateTime = dateStr + " " + mActivity.getString(R.string.at) + " " + mTimeFormatter.format(startDate);
        if (!showYouTube) { // figure out the offset of the AT
            Spannable textSpan = new SpannableString(fullDateTime);
            // Colors the two characters right after the date and its following space, which covers
            // the "at" word when it is two characters long. Example: a date string of 6 characters
            // gives a span from index 7 to 9.
            int startInd = dateStr.length() + 1;
            int endInd = dateStr.length() + 3;
            textSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)),
                    startInd, endInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return textSpan;
        }
        return fullDateTime;
    }


    public String formatDuration(long durationMillis) {
        // Whole seconds by integer division. Examples: 45 000 ms gives the under-one-minute text,
        // 600 000 ms gives 10 minutes, and 3 725 000 ms is 3725 s, which gives 1 hour and 2
        // minutes.
        long durationSeconds = durationMillis / 1000;
        if (durationSeconds < 60) {
            return mActivity.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (durationSeconds < 3600) { // 1 hour
            return String.format(mActivity.getString(R.string.tripListDurationMinutes), durationSeconds / 60L);
        } else {
            long hours = durationSeconds / 3600L;
            long minutes = (durationSeconds % 3600L) / 60;
            return String.format(mActivity.getString(R.string.tripListDurationHours),  hours, minutes);
        }
    }

    public String formatDistance(double distanceKm) {
        // A negative distance shows the no-GPS text and is not formatted.
        if (distanceKm < 0) {
            return mActivity.getString(R.string.noGPSfound);
        }
        if (mShowMiles) {
            // Example: 1.5 km is about 0.93 miles and shows as "< 1 mi"; 10 km is 6.2137 miles and
            // goes through the miles pattern.
            double milesDistance = distanceKm * 0.62137;
            if (milesDistance < 1) {
                return "< 1 mi";
            } else {
                return String.format(mFloatDistanceFormat, milesDistance);
            }
        } else {
            if (distanceKm < 1) {
                return "< 1 km";
            } else {
                return String.format(mFloatDistanceFormat, distanceKm);
            }
        }
    }

    public int getImageResId(UserTransportationMode transportationMode) {
        int resId;
        switch (transportationMode) {
            case PASSENGER:
                resId = R.drawable.passenger_color;
                break;
            case NOTCAR:
                resId = R.drawable.no_driving_icon;
                break;
            case FOOT:
                resId = R.drawable.walking_color;
                break;
            case BIKE:
                resId = R.drawable.bike_color;
                break;
            case TRAIN:
                resId = R.drawable.train_color;
                break;
            case BOAT:
                resId = R.drawable.boat_color;
                break;
            case BUS:
                resId = R.drawable.bus_color;
                break;
            case MOTORCYCLE:
                resId = R.drawable.motorcycle_color;
                break;
            case PLANE:
                resId = R.drawable.plane_color;
                break;
            case OTHER:
                resId = R.drawable.other;
                break;
            // DRIVER and any mode not listed above both use the driver icon.
            case DRIVER:
            default:
                resId = R.drawable.driver_color;
                break;
        }
        return resId;
    }

    /**
     * Order of precedence: a not-scored message hides every bar; otherwise a tag-only drive hides
     * everything, including the status; otherwise a driver gets the one bar that matches the
     * rating band and every other mode shows the no-score text.
     */
    private void showHideRatingBar(int notScoredMessage, FamilyDriveHolder holder, UserTransportationMode effective, Drive drive) {

        if (notScoredMessage != 0) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.status.setText(mActivity.getString(notScoredMessage));
            holder.status.setVisibility(View.VISIBLE);
        } else {
            if (drive.tagOnly != null && drive.tagOnly) {
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingBarLow.setVisibility(View.GONE);
                holder.ratingBarMedium.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
            } else {
                holder.status.setVisibility(View.GONE);

                if (effective == UserTransportationMode.DRIVER) {
                    // Rating bands: at or below RATING_LOW uses the low bar, at or below
                    // RATING_MEDIUM the medium bar, and anything higher the main bar. Exactly one
                    // of the three ends up visible.
                    if (drive.starRating <= DwApp.RATING_LOW) {
                        // Show the low rating bar
                        holder.ratingBarLow.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.GONE);
                        holder.ratingBarMedium.setVisibility(View.GONE);
                        holder.ratingBarLow.setRating(drive.starRating);
                        holder.status.setVisibility(View.GONE);
                    } else if (drive.starRating <= DwApp.RATING_MEDIUM) {
                        // Show the medium rating bar
                        holder.ratingBarMedium.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.GONE);
                        holder.ratingBarLow.setVisibility(View.GONE);
                        holder.ratingBarMedium.setRating(drive.starRating);
                        holder.status.setVisibility(View.GONE);
                    } else {
                        // High rating
                        holder.ratingBar.setRating(drive.starRating);
                        holder.ratingBar.setVisibility(View.VISIBLE);
                        holder.ratingBarLow.setVisibility(View.GONE);
                        holder.ratingBarMedium.setVisibility(View.GONE);
                        holder.status.setVisibility(View.GONE);
                    }
                } else {
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                    holder.status.setVisibility(View.VISIBLE);
                }

                // Only scored, non-tag-only rows update the low-battery icon, which is shown when
                // the drive stopped for low battery.
                if (DriveStartStopMethod.LOW_BATTERY.name().equals(drive.stopReason)) {
                    holder.lowBattery.setVisibility(View.VISIBLE);
                } else {
                    holder.lowBattery.setVisibility(View.GONE);
                }
            }
        }
    }

}
