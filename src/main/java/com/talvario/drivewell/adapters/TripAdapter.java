/*
 * Binds processed trip summaries to list rows and runs the dialogs that let the user relabel a
 * trip's transportation mode, either one trip or a whole selection. The constructor reads display
 * settings and calls refresh, which captures today and yesterday, the distance unit and the time
 * formats that the formatting helpers read later. getView hands each item to fillView, which
 * reuses a cached view holder and fills location, distance, duration and vehicle name; list rows
 * also get a map image, start time, rating or status, a checkbox and the label icon. Bulk mode is
 * driven by setBulkEdit: while it is on, a set of selected drive IDs exists, fillView shows
 * checkboxes that toggle membership, and bulkEditClicked applies one chosen mode to the whole set.
 * The dialog builder stores its grid adapter in a field that the click listeners read back to turn
 * a tapped position into a mode.
 */
package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class TripAdapter extends ArrayAdapter<ProcessedTripSummary> {
    /**
     * Used both as the log tag and as the Picasso request tag for every map thumbnail, so all
     * thumbnail loads from this adapter can be paused or cancelled together by tag.
     */
    public static String TAG = TripAdapter.class.getSimpleName();
    /**
     * Preference key holding, in epoch milliseconds, when the label dialog was last shown;
     * getShowedLabelDialogTime reads a stored 0 as never shown.
     */
    public static String PREF_SHOWED_LABEL_DIALOG_TIME = "PREF_SHOWED_LABEL_DIALOG_TIME";
    /**
     * Preference key for the recording dialog's last display time, kept the same way as the label
     * dialog key.
     */
    public static String PREF_SHOWED_RECORDING_DIALOG_TIME = "PREF_SHOWED_RECORDING_DIALOG_TIME";
    final GeocodeAdapter mGeocodeAdapter;
    final DateFormat mDateFormatter;
    final DateFormat mTimeFormatter;
    /**
     * Resource flag choosing the row background source: true colours by the effective label, false
     * by the trip's classification label.
     */
    final boolean mTripListColorBackgroundByEffectiveLabel;
    protected final Model mModel;
    protected final AppModelActivity mActivity;
    protected final boolean mEnableBusinessPrivateLabels;
    /**
     * Rebuilt by every getTransportationDialog call. The grid click listeners read this field, not
     * a local, to turn a tapped position into a mode, so it reflects the most recently built
     * dialog.
     */
    TransportationModeAdapter mTransportationModeAdapter;
    DateFormat mTagOnlyTimeFormatter;
    MapDataReader mReader;
    LayoutInflater mInflater;
    Calendar mToday;
    Calendar mYesterday;
    /**
     * IDs of trips ticked in bulk mode. Null whenever bulk mode is off, and fillView uses this
     * null check, not mBulkActive, to decide whether checkboxes appear.
     */
    Set<String> mBulkEditTripIds;
    boolean mShowMiles = false;
    boolean mIsWiFiOnlyPreference = false;
    boolean mBulkActive = false;
    /**
     * Format string from resources for distances of one unit or more, chosen in refresh to match
     * mShowMiles; formatDistance passes it a single double.
     */
    String mFloatDistanceFormat;

    /**
     * Last bulk labeling dialog shown, kept so setBulkEdit(false) can dismiss it if it is still
     * open.
     */
    Dialog bulkEditDialog;
    /**
     * Read from resources and passed as the last argument when the map thumbnail URL is formatted.
     */
    private final String MAPBOX_TOKEN;

    /**
     * URL pattern for the static map thumbnail: four floats for start and end longitude and
     * latitude, then the polyline and the access token as strings. The constructor replaces this
     * default with the resource pattern, which has to take the same six arguments in the same
     * order.
     */
    private String MAPBOX_STATIC_API = "https://api.mapbox.com/v4/mapbox.streets/pin-l+32CD32(%f,%f),pin-l+DC143C(%f,%f),path-2+000000-1(%s)/auto/1200x300.png?access_token=%s";

    public TripAdapter(final AppModelActivity activity) {
        super(activity, R.layout.trip_summary);
        // With automatic notification off, add, remove and clear on this adapter do not redraw the
        // list; callers must call notifyDataSetChanged themselves after changing items.
        setNotifyOnChange(false);
        mModel = activity.getModel();
        mActivity = activity;

        MAPBOX_TOKEN = mActivity.getString(R.string.mapbox_access_token);
        MAPBOX_STATIC_API = mActivity.getString(R.string.trip_thumbmail_tile_server_url_pattern);
        mReader = new MapDataReader(mActivity);
        mGeocodeAdapter = new GeocodeAdapter(mActivity);

        Locale currLocale = Locale.getDefault();
        // Japanese locales get a day suffix character after the day number; every other locale
        // gets the month abbreviation and a two-digit day.
        if (currLocale.getCountry().equals("JP")) {
            mDateFormatter = new SimpleDateFormat("MMM dd日", currLocale);
        } else {
            mDateFormatter = new SimpleDateFormat("MMM dd", currLocale);
        }
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, currLocale);
        mTripListColorBackgroundByEffectiveLabel = mActivity.getResources().getBoolean(R.bool.tripListColorBackgroundByEffectiveLabel);
        mEnableBusinessPrivateLabels = mActivity.getResources().getBoolean(R.bool.enableBusinessPrivateLabels);
        // Must stay last: refresh calls mGeocodeAdapter.refresh and reads mActivity and mModel,
        // all of which are set above.
        refresh();
    }

    /**
     * Turning bulk mode on always starts with an empty selection, even if it was already on.
     * Turning it off drops the selection and closes any bulk dialog still showing.
     */
    public void setBulkEdit(boolean bulkEdit) {
        mBulkActive = bulkEdit;
        if (mBulkActive) {
            mBulkEditTripIds = new HashSet<String>();
        } else {
            mBulkEditTripIds = null;
            if (bulkEditDialog != null) {
                if (bulkEditDialog.isShowing()) {
                    bulkEditDialog.dismiss();
                }
            }
        }
        // Invalidation makes the list rebuild every row, so checkboxes appear or disappear on rows
        // already on screen.
        notifyDataSetInvalidated();
    }

    /**
     * Recomputes the values that fillView and the formatters read: the today and yesterday
     * reference days, the distance unit, the Wi-Fi-only upload setting and the tag-only time
     * pattern. Rows only follow a date or settings change after this runs again; a trip recorded
     * yesterday still reads as today if refresh last ran yesterday.
     */
    public void refresh() {
        mToday = Calendar.getInstance();
        mYesterday = Calendar.getInstance();
        // Subtracting a day rolls over month and year boundaries, so on the first day of a month
        // yesterday lands on the last day of the previous month.
        mYesterday.add(Calendar.DAY_OF_MONTH, -1);
        mShowMiles = mActivity.isMilesPreferred();
        mIsWiFiOnlyPreference = mModel.getConfiguration().isUploadOnWifiOnly();
        if (mShowMiles) {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceMiles);
        } else {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceKm);
        }
        // The tag-only pattern follows the device's 12 or 24 hour setting at refresh time.
        if (android.text.format.DateFormat.is24HourFormat(mActivity)) {
            mTagOnlyTimeFormatter = new SimpleDateFormat("HH:mm 'GMT'", Locale.getDefault());
        } else {
            mTagOnlyTimeFormatter = new SimpleDateFormat("h:mm a 'GMT'", Locale.getDefault());
        }
        // The zone is pinned to GMT to match the literal GMT suffix in the pattern, so tag-only
        // times print in GMT rather than in the device zone.
        mTagOnlyTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        mGeocodeAdapter.refresh();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Plain list rows: never a map summary, never from the web trips view, and with the mode
        // looked up from the model.
        ProcessedTripSummary d = getItem(position);
        return fillView(d, convertView, parent, false, false);
    }

    public View fillView(ProcessedTripSummary d, View convertView, ViewGroup parent, boolean mapTripSummary, boolean fromWebMyTrips) {
        // A null mode makes the inner fillView ask the trip manager for the trip's effective
        // label.
        return fillView(d, convertView, parent, null, mapTripSummary, fromWebMyTrips);
    }

    /**
     * A non-null mode overrides the stored label, which lets the label dialog show the new choice
     * before the model is updated. When mapTripSummary is true only location, distance, duration
     * and vehicle name are filled; the map, start time, rating, checkbox, label and listeners are
     * left as they were.
     */
    View fillView(final ProcessedTripSummary d, View convertView, final ViewGroup parent, UserTransportationMode mode,
                  boolean mapTripSummary, boolean fromWebMyTrips) {
        final View rowView;
        // The inflater is fetched and cached only when a row has to be inflated; reused rows skip
        // it.
        if (convertView == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(R.layout.trip_summary2, parent, false);
        } else {
            rowView = convertView;
        }

        DriveHolder holder;
        // A row carries its DriveHolder as its tag after the first bind, so the findViewById
        // lookups run once per inflated row rather than on every scroll.
        if (rowView.getTag() != null) {
            holder = (DriveHolder) rowView.getTag();
        } else {
            holder = new DriveHolder();
            holder.lowBattery = (ImageView) rowView.findViewById(R.id.low_battery_icon);
            holder.startTime = (TextView) rowView.findViewById(R.id.driveStartTimeTextView);
            holder.notScoredView = (ImageView) rowView.findViewById(R.id.driveNotScoredView);
            holder.ratingBar = (RatingBar) rowView.findViewById(R.id.driveRatingBar);
            holder.status = (TextView) rowView.findViewById(R.id.driveStatusTextView);
            holder.labelImage = (ImageView) rowView.findViewById(R.id.driveLabelImageView);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.tripIsSelectedCheckBox);
            holder.checkBoxContainer = (LinearLayout) rowView.findViewById(R.id.driveLeftLayout);
            holder.ratingBarLow = (RatingBar) rowView.findViewById(R.id.driveRatingBarLow);
            holder.ratingBarMedium = (RatingBar) rowView.findViewById(R.id.driveRatingBarMedium);
            holder.container =
                    (ViewGroup) rowView.findViewById(R.id.driveContainer);
            holder.vehicleName = (TextView) rowView.findViewById(R.id.driveVehicleName);
            holder.map = (ImageView) rowView.findViewById(R.id.map);
            holder.distanceForDuration = (TextView) rowView.findViewById(R.id.driveDistanceForDurationTextView);
            holder.location = (TextView) rowView.findViewById(R.id.driveLocationTextView);
            holder.mapNavigationLeft = (ImageView) rowView.findViewById(R.id.mapNavigationLeft);
            holder.mapNavigationRight = (ImageView) rowView.findViewById(R.id.mapNavigationRight);
            holder.mapContainer = (RelativeLayout) rowView.findViewById(R.id.map_container);
            rowView.setTag(holder);
        }

        if (holder.location != null) {
            // Tag-only trips always show the fixed no-phone message, and geocoding is never
            // attempted for them.
            if (d.tagOnly) {
                holder.location.setText(mActivity.getString(R.string.trip_status_no_phone_present));
                holder.location.setVisibility(View.VISIBLE);
            } else {
                CharSequence geoLocation = mGeocodeAdapter.getGeoLocation(d.start, d.end, GeocodeAdapter.Length.LONG);
                if (geoLocation != null) {
                    holder.location.setText(geoLocation);
                    holder.location.setVisibility(View.VISIBLE);
                } else if (mapTripSummary) {
                    holder.location.setText("");
                    holder.location.setVisibility(View.VISIBLE);
                } else {
                    holder.location.setVisibility(View.GONE);
                }
            }
        }
        if (holder.distanceForDuration != null) {
            // getDurationMillis is in milliseconds, which formatDuration divides down to whole
            // seconds.
            String timeDuration = formatDuration(d.getDurationMillis());

            // Tag-only trips use a resource with only the duration placeholder; other trips fill
            // distance first, then duration.
            if (!d.tagOnly) {
                String distance = formatDistance(d.distanceMapmatchedKm);
                holder.distanceForDuration.setText(String.format(mActivity.getString(R.string.tripItemDistanceForDuration), distance, timeDuration));
            } else {
                holder.distanceForDuration.setText(String.format(mActivity.getString(R.string.tripItemDistanceForDurationTagOnly), timeDuration));
            }
        }

        setVehiclesName(d, mapTripSummary, holder.vehicleName);

        // listeners are only added when the summary isn't shown in a map view
        if (!mapTripSummary) {
            holder.lowBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.trip_low_battery_info), Toast.LENGTH_LONG).show();
                }
            });
            // don't show maps for tag-only trips
            if (holder.map != null) {
                String polyline = "";
                // COMPLETE trips and waiting trips pass different flags to getPolyline. RECORDING
                // hides the map container; ERROR and any other state leave the container's
                // visibility as the recycled row had it and, with the empty polyline, fall through
                // to the placeholder image.
                switch (d.tripState) {
                    case COMPLETE:
                        polyline = mModel.getTripManager().getPolyline(d.driveId, mReader, true);
                        holder.mapContainer.setVisibility(View.VISIBLE);
                        break;
                    case WAITING_FOR_RESULTS:
                    case WAITING_FOR_UPLOAD:
                        polyline = mModel.getTripManager().getPolyline(d.driveId, mReader, false);
                        holder.mapContainer.setVisibility(View.VISIBLE);
                        break;
                    case RECORDING:
                        holder.mapContainer.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                if (polyline != null && !polyline.isEmpty() && !d.tagOnly) {
                    // Locale.US keeps a dot as the decimal separator in the coordinates whatever
                    // the device locale. Longitude comes before latitude for both pins, and the
                    // placeholder shows while the image loads.
                    Picasso.with(mActivity).
                            load(String.format(Locale.US, MAPBOX_STATIC_API, d.start.lon, d.start.lat, d.end.lon, d.end.lat, polyline, MAPBOX_TOKEN)).tag(TAG).
                            placeholder(R.drawable.no_trip_data).into(holder.map);
                } else {
                    // Loading the no-data image through Picasso too replaces any earlier request
                    // still pending on this recycled ImageView.
                    Picasso.with(mActivity).load(R.drawable.no_trip_data).tag(TAG).into(holder.map);
                }
            }

            // Without an override, the effective label from the trip manager decides both the
            // rating display and the label icon below.
            if (mode == null) {
                mode = mModel.getTripManager().getEffectiveLabel(d);
            }

            // A missing start point or timestamp clears the text so a recycled row does not keep a
            // previous trip's time.
            if (d.start != null && d.start.ts != null) {
                holder.startTime.setText(formatDateTime(d.start.ts, true, d.tz));
            } else {
                holder.startTime.setText("");
            }
            // Zero means no status message and lets showHideRatingBar show stars. Example: a
            // COMPLETE driver trip stopped by USER_LABEL gets the stopped-manually text; one not
            // tag-only with starRating -1 gets insufficient data; a COMPLETE passenger trip keeps
            // 0 and gets the generic no-score text later.
            int msgId = 0;
            if (d.tripState == TripState.COMPLETE) {
                if (mode == UserTransportationMode.DRIVER) {
                    if (d.stopReason == DriveStartStopMethod.USER_LABEL) {
                        msgId = R.string.trip_status_no_score_stopped_manually;
                    } else if (!d.tagOnly && d.starRating < 0) {
                        msgId = R.string.trip_status_no_score_insufficient_data;
                    }
                }
            } else {
                switch (d.tripState) {
                    case WAITING_FOR_RESULTS:
                        msgId = R.string.trip_status_waiting_for_results;
                        break;
                    case WAITING_FOR_UPLOAD:
                        // The waiting-for-upload wording depends on the Wi-Fi-only upload setting
                        // captured in refresh.
                        msgId = mIsWiFiOnlyPreference ? R.string.trip_status_waiting_for_wifi_network : R.string.trip_status_waiting_for_network;
                        break;
                    case RECORDING:
                        msgId = R.string.trip_status_recording;
                        break;
                    case ERROR:
                        msgId = R.string.trip_status_error;
                        break;
                }
            }

            showHideRatingBar(msgId, holder, mode, d);


            // Checkbox state is set on every bind because rows are recycled; the set, not the
            // view, records what is selected.
            if (mBulkEditTripIds != null) {
                // Recording and tag-only trips cannot be ticked; their container is INVISIBLE
                // rather than GONE so it still takes up space and these rows line up with
                // selectable ones.
                if (d.tripState != TripState.RECORDING && !d.tagOnly) {
                    holder.checkBoxContainer.setVisibility(View.VISIBLE);
                    if (mBulkEditTripIds.contains(d.driveId)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    // Each click flips the trip's membership in the selection set, which
                    // bulkEditClicked and the bulk dialog read later.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // recording drives can't be selected
                            if (d.tripState != TripState.RECORDING) {
                                if (mBulkEditTripIds.contains(d.driveId)) {
                                    mBulkEditTripIds.remove(d.driveId);
                                } else {
                                    mBulkEditTripIds.add(d.driveId);
                                }
                            }
                        }
                    });
                } else {
                    holder.checkBoxContainer.setVisibility(View.INVISIBLE);
                    holder.checkBox.setOnClickListener(null);
                }
            } else {
                // Out of bulk mode the listener is cleared and the container removed from layout,
                // so a recycled row keeps no listener from bulk mode.
                holder.checkBox.setOnClickListener(null);
                holder.checkBoxContainer.setVisibility(View.GONE);
            }
            // When labeling is switched off in resources, the label text, icon and background are
            // not set here, and the block below hides the icon.
            boolean labelingEnabled = getContext().getResources().getBoolean(R.bool.enableTripLabeling);
            if (labelingEnabled) {
                // The icon always follows the effective mode; the background follows that mode or
                // the classifier's label, depending on the resource flag, and is left alone for
                // rows from the web trips view.
                showTransportationLabel(holder, mode, mTripListColorBackgroundByEffectiveLabel ? mode : d.classificationLabel, d.tagOnly, fromWebMyTrips);
            }

            // Only complete trips can be relabelled from the list. Tag-only trips show their icon
            // but get no click listener.
            if (d.tripState == TripState.COMPLETE && labelingEnabled) {
                if (d.tagOnly) {
                    holder.labelImage.setVisibility(View.VISIBLE);
                    holder.labelImage.setOnClickListener(null);
                } else {
                    holder.labelImage.setVisibility(View.VISIBLE);
                    final View rowViewL = rowView;
                    final UserTransportationMode modeL = mode;
                    holder.labelImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps do nothing while a bulk selection set exists; labeling then
                            // goes through bulkEditClicked instead.
                            if (mBulkEditTripIds == null) {
                                final EditRow row = new EditRow(d, rowViewL, parent);
                                // The state is read again at tap time: a trip that is recording
                                // first gets a confirmation dialog, and only OK opens the mode
                                // grid.
                                if (d.tripState == TripState.RECORDING) {
                                    final DialogInterface.OnClickListener negButtonOnClick = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    };
                                    final DialogInterface.OnClickListener okButtonOnClick = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            showTransportationDialogSingle(row, mapTripSummary);
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setTitle(R.string.selectTransporationModeRecordingDriveTitle)
                                            .setMessage(R.string.selectTransporationModeRecordingDriveMessage)
                                            .setPositiveButton(R.string.OK, okButtonOnClick)
                                            .setNegativeButton(R.string.Cancel, negButtonOnClick);

                                    builder.show();
                                } else {
                                    // If no mode was resolved for the row, the tap does nothing.
                                    if (modeL != null) {
                                        showTransportationDialogSingle(row, mapTripSummary);
                                    }
                                }
                            }
                        }
                    });

                }
            } else {
                holder.labelImage.setVisibility(View.GONE);
                holder.labelImage.setOnClickListener(null);
            }
        }
        return rowView;
    }

    /**
     * function to set the vehicle name of the trip adapter list
     *
     * @param d                   - take the trip summary under consideration
     * @param mapTripSummary      - true in case of map trip summary adapter
     * @param holderVehicleNameTV - textview to place the vehicle name
     */
    protected void setVehiclesName(ProcessedTripSummary d, boolean mapTripSummary, TextView holderVehicleNameTV) {
        // A name shows only when the trip has both a vehicle and a tag address; otherwise the view
        // is hidden. Precedence is nickname, then make plus model when present, then registration
        // with every '|' removed, then the unknown-vehicle string. Example: empty nickname, make
        // "A", model "B" gives "A B"; an empty model gives just "A".
        if (d.vehicle != null && d.tagMacAddress != null) {
            String vehicleName = null;
            if (d.vehicle.nickname != null && !d.vehicle.nickname.isEmpty()) {
                vehicleName = d.vehicle.nickname;
            } else if (d.vehicle.make != null && !d.vehicle.make.isEmpty()) {
                vehicleName = d.vehicle.make;
                if (d.vehicle.model != null && !d.vehicle.model.isEmpty()) {
                    vehicleName += " " + d.vehicle.model;
                }
            } else if (d.vehicle.registration != null) {
                vehicleName = d.vehicle.registration.replace("|", "");
            } else {
                vehicleName = mActivity.getString(R.string.vehicle_nickname_unknown);
            }

            // Adding personal or business also on the vehicle name
            if (mEnableBusinessPrivateLabels) {
                String label = null;
                TripLabel driveLabel = mModel.getTripManager().getDriveLabel(d.driveId);

                // The suffix is added only when a drive label exists and its business flag is set;
                // a null flag adds nothing. Example: "A B" on a business trip becomes "A B - "
                // followed by the business string.
                if (driveLabel != null && driveLabel.business != null) {
                    label = mActivity.getString(driveLabel.business ? R.string.business : R.string.personal);
                    vehicleName += " - " + label;
                }
            }

            if (mapTripSummary) {
                // Map summaries wrap the name in their own format resource, which takes the name
                // as its single argument.
                holderVehicleNameTV.setText(String.format(mActivity.getResources().getString(R.string.mapTripVehicleName), vehicleName));
            } else {
                holderVehicleNameTV.setText(vehicleName);
            }
            holderVehicleNameTV.setVisibility(View.VISIBLE);
        } else {
            holderVehicleNameTV.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the mode picker but does not show it; callers attach the grid listener and show it.
     * Tag detection offers only driver and passenger with icons alone; any other detector offers
     * the full list with text under each icon. Labels, icons and modes go to one
     * TransportationModeAdapter, stored in mTransportationModeAdapter for the click listeners.
     */
    GridAlertDialog getTransportationDialog() {
        int layoutResId;
        final List<String> labels;
        final TypedArray transportIcons;
        final List<UserTransportationMode> modeList;
        final boolean hasTextUnderIcons;

        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
            labels = Arrays.asList(mActivity.getResources().getStringArray(R.array.user_transportation_modes_tag_only));
            transportIcons = mActivity.getResources().obtainTypedArray(R.array.user_transportation_color_icons_tag_only);
            modeList = Arrays.asList(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER);
            layoutResId = R.layout.transportation_mode_layout_tag;
            hasTextUnderIcons = false;
        } else {
            labels = Arrays.asList(mActivity.getResources().getStringArray(R.array.user_transportation_modes));
            transportIcons = mActivity.getResources().obtainTypedArray(R.array.user_transportation_color_icons);
            modeList = Arrays.asList(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER, UserTransportationMode.TRAIN,
                    UserTransportationMode.MOTORCYCLE, UserTransportationMode.BIKE, UserTransportationMode.BUS,
                    UserTransportationMode.BOAT, UserTransportationMode.PLANE, UserTransportationMode.FOOT,
                    UserTransportationMode.OTHER, UserTransportationMode.OTHER);
            layoutResId = R.layout.transportation_mode_layout;
            hasTextUnderIcons = true;
        }
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(layoutResId, null);

        // With more than one trip selected the prompt switches to plural wording; a single
        // selection keeps the default text. The set is non-null whenever mBulkActive is true,
        // because setBulkEdit sets both together.
        if (mBulkActive && mBulkEditTripIds.size() > 1) {
            TextView textView = (TextView) dialogView.findViewById(R.id.travelModeText);
            textView.setText(mActivity.getString(R.string.selectTransportationModeBodyMultiple));
        }

        final GridView gridView = (GridView) dialogView.findViewById(R.id.trans_mode_grid);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_trip_label);
        mTransportationModeAdapter = new TransportationModeAdapter(mActivity, labels, transportIcons, modeList, hasTextUnderIcons);
        gridView.setAdapter(mTransportationModeAdapter);
        // The cancel listener closes over this instance, so the dialog is created before the
        // listener is attached and gets its view afterwards.
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling is reported as an analytics tap event before the dialog closes.
                DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_classifier_dialog, R.string.analytics_action_tap, "Choose-One-Cancel", 0);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        // Tapping outside also dismisses the dialog, but without the analytics event the cancel
        // button sends.
        alertDialog.setCanceledOnTouchOutside(true);
        return new GridAlertDialog(alertDialog, gridView);
    }

    /**
     * Stores the current time in epoch milliseconds; apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    public void setShowedLabelDialogTime() {
        Date today = new Date();
        SharedPreferences sharePreferences = mActivity.getSharedPreferences();
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putLong(PREF_SHOWED_LABEL_DIALOG_TIME, today.getTime());
        editor.apply();
    }

    /**
     * Returns null when the key was never written, because the default 0 is read as never shown.
     */
    public Date getShowedLabelDialogTime() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences();

        long labelDialogTime = sharedPreferences.getLong(PREF_SHOWED_LABEL_DIALOG_TIME, 0);

        if (labelDialogTime == 0) {
            return null;
        } else {
            Date ret = new Date(labelDialogTime);
            return ret;
        }
    }

    /**
     * Stores the current time in epoch milliseconds under the recording dialog key.
     */
    public void setShowedRecordingDialogTime() {
        Date today = new Date();
        SharedPreferences sharePreferences = mActivity.getSharedPreferences();
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putLong(PREF_SHOWED_RECORDING_DIALOG_TIME, today.getTime());
        editor.apply();
    }

    /**
     * Returns null when the key was never written, because the default 0 is read as never shown.
     */
    public Date getShowedRecordingDialogTime() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences();

        long recordingDialogTime = sharedPreferences.getLong(PREF_SHOWED_RECORDING_DIALOG_TIME, 0);

        if (recordingDialogTime == 0) {
            return null;
        } else {
            Date ret = new Date(recordingDialogTime);
            return ret;
        }
    }

    /**
     * On a tap the choice is posted on the event bus, the dialog closes, the row is redrawn at
     * once with the new mode passed as an override, and only then is the choice saved. The
     * override is needed because at redraw time the trip manager still holds the old label.
     */
    public void showTransportationDialogSingle(final EditRow row, final boolean mapTripSummary) {
        final GridAlertDialog gridAlertDialog = getTransportationDialog();
        AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the adapter built by the getTransportationDialog call at the start of this
                // method.
                UserTransportationMode newMode = mTransportationModeAdapter.getMode(position);
                BusProvider.getInstance().post(newMode);

                gridAlertDialog.dialog.dismiss();
                // Redraws into the row view and parent saved in EditRow; fromWebMyTrips is false
                // here, so the background is recoloured too.
                fillView(row.drive, row.view, row.parent, newMode, mapTripSummary, false);
                mModel.getTripManager().setUserTransportationMode(row.drive.driveId, newMode);
            }

        };
        gridAlertDialog.gridView.setOnItemClickListener(myClickListener);
        gridAlertDialog.dialog.show();
    }

    /**
     * One tap labels every selected trip through a single trip manager call, then ends the action
     * mode and closes the dialog. The dialog is remembered in bulkEditDialog so turning bulk mode
     * off can close it.
     */
    private void showTransportationDialogBulk(final ActionMode actionMode) {

        final GridAlertDialog gridAlertDialog = getTransportationDialog();
        AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                UserTransportationMode newMode = mTransportationModeAdapter.getMode(position);
                CLog.v(TAG, "recording user selected mode " + newMode);
                // If bulk mode was switched off while the dialog was open, the set is null: the
                // choice is logged as an error and not saved, but the action mode is still
                // finished.
                if (mBulkEditTripIds != null) {
                    mModel.getTripManager().setUserTransportationMode(mBulkEditTripIds, newMode);
                } else {
                    CLog.e(TAG, "mBulkEditTripIds was null, please resolve this issue");
                }
                actionMode.finish();
                gridAlertDialog.dialog.dismiss();
            }

        };
        gridAlertDialog.gridView.setOnItemClickListener(myClickListener);
        bulkEditDialog = gridAlertDialog.dialog;
        gridAlertDialog.dialog.show();
    }

    /**
     * <code>mode</code> is the current mode of the trip and sets the label icon;
     * <code>cacheMode</code> decides the row background unless <code>skipBackground</code> is set.
     */
    private void showTransportationLabel(DriveHolder holder, final UserTransportationMode mode, UserTransportationMode cacheMode, boolean tagOnly, boolean skipBackground) {
        // Tag-only trips always get the fixed tag-only text and icon, whatever mode is passed;
        // labelText is written only when the holder has one.
        if (!tagOnly) {
            if (holder.labelText != null) {
                holder.labelText.setText(getString(mode));
            }
            holder.labelImage.setImageResource(getImageResId(mode));
        } else {
            if (holder.labelText != null) {
                holder.labelText.setText(mActivity.getString(R.string.label_tag_only));
            }
            holder.labelImage.setImageResource(R.drawable.tag_only_color);
        }

        if (!skipBackground) {
            // Only a DRIVER background mode on a trip that is not tag-only gets the white shadow;
            // every other case, including a null mode, gets gray.
            if (cacheMode == UserTransportationMode.DRIVER && !tagOnly) {
                holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_white));
            } else {
                holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_gray));
            }
        }
    }


    /**
     * Opens the bulk labeling dialog, or ends the action mode when no trips are selected.
     */
    public void bulkEditClicked(ActionMode actionMode) {
        // Reads the selection set without a null check, so it is only meant for bulk mode, after
        // setBulkEdit(true).
        if (mBulkEditTripIds.size() > 0) {
            showTransportationDialogBulk(actionMode);
        } else {
            actionMode.finish();
        }

    }

    /**
     * Maps a mode to its display string. A mode not listed leaves id at 0, which is not a valid
     * resource id.
     */
    String getString(UserTransportationMode mode) {
        int id = 0;
        switch (mode) {
            case DRIVER:
                id = R.string.label_driver;
                break;
            case PASSENGER:
                id = R.string.label_passenger;
                break;
            case NOTCAR:
                id = R.string.label_not_a_car;
                break;
            case BIKE:
                id = R.string.label_bike;
                break;
            case FOOT:
                id = R.string.label_foot;
                break;
            case TRAIN:
                id = R.string.label_train;
                break;
            case BOAT:
                id = R.string.label_boat;
                break;
            case BUS:
                id = R.string.label_bus;
                break;
            case MOTORCYCLE:
                id = R.string.label_motorcycle;
                break;
            case PLANE:
                id = R.string.label_plane;
                break;
            case OTHER:

                id = R.string.label_vehicle_other;
        }
        return mActivity.getString(id);
    }

    /**
     * Builds the day text, the "at" string and the time, in that order. The day is today or
     * yesterday when the date, read in tz, matches a day captured by refresh; otherwise it is the
     * month and day. mTimeFormatter keeps tz afterwards, which affects later formatTime calls.
     */
    public CharSequence formatDateTime(Date date, boolean isForText, TimeZone tz) {
        String dateString;
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        now.setTimeZone(tz);
        if (now.get(Calendar.YEAR) == mToday.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            dateString = mActivity.getString(R.string.today);
        } else if (now.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            dateString = mActivity.getString(R.string.yesterday);
        } else {
            dateString = mDateFormatter.format(date);
        }
        mTimeFormatter.setTimeZone(tz);
        StringBuilder sb = new StringBuilder();
        sb.append(dateString).append(" ").append(mActivity.getString(R.string.at)).append(" ").
                append(mTimeFormatter.format(date));
        CharSequence ret = sb.toString();
        Spannable formatting;
        if (!isForText) {
            formatting = new SpannableString(ret);
            // When not for plain text, the two characters right after the day and its space are
            // coloured. Example: a five-character day string gives a span from index 6 up to 8,
            // covering characters 6 and 7, the start of the "at" string.
            int start = dateString.length() + 1;
            int end = dateString.length() + 3;
            formatting.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret = formatting;
        }
        return ret;
    }

    /**
     * Colours the whole time. Tag-only trips use the GMT formatter from refresh; others use
     * mTimeFormatter, whose zone is whatever formatDateTime last set, or the device default if
     * that has not run.
     */
    CharSequence formatTime(Date date, boolean isTagOnly) {
        String timeString = mTimeFormatter.format(date);
        if (isTagOnly) {
            timeString = mTagOnlyTimeFormatter.format(date);
        }
        Spannable formatting = new SpannableString(timeString);
        int length = timeString.length();
        formatting.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return formatting;
    }

    /**
     * Same today and yesterday test as formatDateTime, but in the device zone, returning only the
     * day text, coloured in full.
     */
    CharSequence formatDate(Date date) {
        String dateString;
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        if (now.get(Calendar.YEAR) == mToday.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            dateString = mActivity.getString(R.string.today);
        } else if (now.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            dateString = mActivity.getString(R.string.yesterday);
        } else {
            dateString = mDateFormatter.format(date);
        }
        Spannable formatting = new SpannableString(dateString);
        int length = dateString.length();
        formatting.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return formatting;
    }

    /**
     * Division truncates. Examples: 59,999 ms is 59 s, the less-than-a-minute string; 150,000 ms
     * is 150 s, 2 minutes; 5,430,000 ms is 5,430 s, 1 hour and (5,430 % 3,600) / 60 = 30 minutes.
     */
    public String formatDuration(long timeInSeconds) {
        // input time in milli seconds
        timeInSeconds = timeInSeconds / 1000;

        if (timeInSeconds < 60) {// if time is less than 1 min
            return mActivity.getString(R.string.tripListDurationLessThanOneMinute);
        }
        // else if time is more than 1 but less than 1 hour
        else if (timeInSeconds < 3600) {
            return String.format(mActivity.getString(R.string.tripListDurationMinutes),
                    ((timeInSeconds / 60)));
        } else { // if time is more than 1 hr
            return String.format(mActivity.getString(R.string.tripListDurationHours),
                    (timeInSeconds / 3600),
                    ((timeInSeconds % 3600) / 60));
        }
    }

    /**
     * format distance to fit in given string resource.
     *
     * @param distance distance in KILOmeters.
     */
    public String formatDistance(double distance) {
        String output;
        // Any negative value, not only -1, gives the no-GPS string.
        if (distance < 0) {
            // -1 is unknown
            return mActivity.getString(R.string.noGPSfound);
        } else if (mShowMiles) {
            // Kilometres to miles. Example: 10 km becomes 6.2137 mi and is formatted with the
            // miles pattern; 1.5 km becomes about 0.93 mi and reads "< 1 mi". The under-one test
            // runs after conversion, so 1 to about 1.6 km also reads "< 1 mi".
            distance *= 0.62137;
            if (distance < 1.0) {
                return "< 1 mi";
            } else {
                output = String.format(mFloatDistanceFormat, distance);
            }
        } else {
            // Zero is not negative, so a 0 km trip reads "< 1 km", not the no-GPS string. Both
            // under-one strings are fixed text, not resources.
            if (distance < 1.0) {
                return "< 1 km";
            } else {
                output = String.format(mFloatDistanceFormat, distance);
            }

        }
        return output;
    }

    public int getImageResId(UserTransportationMode transportationMode) {
        int resId = -1;
        // Every listed mode and the default branch set an icon, so -1 is never returned; a mode
        // not listed falls back to the driver icon.
        switch (transportationMode) {
            case DRIVER:
                resId = R.drawable.driver_color;
                break;
            case PASSENGER:
                resId = R.drawable.passenger_color;
                break;
            case BIKE:
                resId = R.drawable.bike_color;
                break;
            case FOOT:
                resId = R.drawable.walking_color;
                break;
            case BOAT:
                resId = R.drawable.boat_color;
                break;
            case BUS:
                resId = R.drawable.bus_color;
                break;
            case TRAIN:
                resId = R.drawable.train_color;
                break;
            case MOTORCYCLE:
                resId = R.drawable.motorcycle_color;
                break;
            case PLANE:
                resId = R.drawable.plane_color;
                break;
            case NOTCAR:
                resId = R.drawable.no_driving_icon;
                break;
            case OTHER:
                resId = R.drawable.other;
                break;
            default:
                resId = R.drawable.driver_color;
                break;
        }
        return resId;
    }

    /**
     * sets the rating bar depending on rating/error state
     */
    private void showHideRatingBar(int msgId, DriveHolder holder, UserTransportationMode mode, ProcessedTripSummary d) {
        // A status message hides all three rating bars and the low-battery icon.
        if (msgId != 0) {
            // status bar gets precedence over rating bar
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.status.setText(mActivity.getString(msgId));
            holder.status.setVisibility(View.VISIBLE);
            holder.lowBattery.setVisibility(View.GONE);
        } else {
            if (d.tagOnly) {
                // tag-only trips aren't scored
                holder.lowBattery.setVisibility(View.GONE);
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingBarLow.setVisibility(View.GONE);
                holder.ratingBarMedium.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
            } else {
                holder.status.setVisibility(View.GONE);
                // Driver trips pick one of three bars: at or below DwApp.RATING_LOW the low bar,
                // at or below DwApp.RATING_MEDIUM the medium bar, anything higher the standard
                // bar. Exactly one bar is visible, and it is the one given the rating.
                if (mode == UserTransportationMode.DRIVER) {

                    if (d.starRating <= DwApp.RATING_LOW) {
                        holder.ratingBarLow.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.GONE);
                        holder.ratingBarMedium.setVisibility(View.GONE);
                        holder.ratingBarLow.setRating(d.starRating);
                        holder.status.setVisibility(View.GONE);

                    } else if (d.starRating <= DwApp.RATING_MEDIUM) {
                        holder.ratingBarMedium.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.GONE);
                        holder.ratingBarLow.setVisibility(View.GONE);
                        holder.ratingBarMedium.setRating(d.starRating);
                        holder.status.setVisibility(View.GONE);

                    } else {
                        holder.ratingBar.setRating(d.starRating);
                        holder.ratingBar.setVisibility(View.VISIBLE);
                        holder.ratingBarLow.setVisibility(View.GONE);
                        holder.ratingBarMedium.setVisibility(View.GONE);
                        holder.status.setVisibility(View.GONE);
                    }


                } else {
                    // Non-driver trips without a status message get the generic no-score text
                    // instead of stars.
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                    holder.status.setVisibility(View.VISIBLE);
                }

                // The low-battery icon is shown only for trips that are not tag-only and have
                // no status message.
                if (d.stopReason == DriveStartStopMethod.LOW_BATTERY) {
                    holder.lowBattery.setVisibility(View.VISIBLE);
                } else {
                    holder.lowBattery.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * class to hold details of grid dialog
     */
    class GridAlertDialog {
        /**
         * Returned together so the caller can attach its own item listener to the grid before
         * showing the dialog.
         */
        final AlertDialog dialog;
        final GridView gridView;

        public GridAlertDialog(AlertDialog dialog, GridView gridView) {
            this.dialog = dialog;
            this.gridView = gridView;
        }
    }

    /**
     * class to hold details of the edit row.
     */
    public static class EditRow {
        /**
         * Captured when the label icon is tapped so the chosen mode can be drawn back into that
         * same row view later.
         */
        final ProcessedTripSummary drive;
        final View view;
        final ViewGroup parent;

        public EditRow(ProcessedTripSummary drive, View view, ViewGroup parent) {
            super();
            this.drive = drive;
            this.view = view;
            this.parent = parent;
        }
    }

    /**
     * Stored as each row's tag by fillView. location, distanceForDuration and map are null-checked
     * there, so layouts without those views still bind.
     */
    static class DriveHolder {
        ImageView map;
        ViewGroup mapContainer;
        ImageView lowBattery;
        TextView vehicleName;
        TextView startTime;
        TextView status;
        RatingBar ratingBar;
        ImageView notScoredView;
        ImageView labelImage;
        TextView labelText;
        ViewGroup container;
        LinearLayout checkBoxContainer;
        CheckBox checkBox;
        ViewGroup tripStatusView;
        RatingBar ratingBarLow;
        RatingBar ratingBarMedium;
        TextView distanceForDuration;
        TextView location;
        ImageView mapNavigationLeft;
        ImageView mapNavigationRight;
    }
}
