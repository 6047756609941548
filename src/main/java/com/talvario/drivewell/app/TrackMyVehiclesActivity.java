/*
 * Shows the user's linked vehicles as markers on a map and as rows in a list, and refreshes their
 * positions on a timer. On resume the activity registers a bus subscriber and asks the model to
 * load linked vehicles. The Vehicles event builds a lookup keyed by tag MAC address and starts a
 * location pull. Each VehicleLocations event resolves locations against that lookup, redraws the
 * markers, refills the list and schedules the next pull. The map arrives asynchronously, so map
 * work is skipped until onMapReady stores it. The fields shouldShowAll, mLastSelectedVehicleTag
 * and mMBoxBounds decide whether a refresh frames all vehicles, re-centres on the selected one or
 * leaves the camera alone.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.VehicleImageAdapter;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.model.types.VehicleLocation;
import com.talvario.drivewell.model.types.VehicleLocations;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackMyVehiclesActivity extends AppModelActivity {
    public static final String TAG = "TrackMyVehiclesActivity";
    /**
     * Map fragment; the activity forwards its own lifecycle calls (start, resume, pause, stop, low
     * memory, save state) to it.
     */
    SupportMapFragment mMapView;
    ListView mListView;
    VehicleLocationAdapter mAdapter;
    VehicleImageAdapter mImageAdapter;
    Resources mResources;
    Handler mHandler;
    /**
     * Markers currently on the map keyed by tag MAC address; rebuilt on every updateMap and read
     * by list-row clicks and re-centring.
     */
    Map<String, com.google.android.gms.maps.model.Marker> mMarkers;
    RelativeLayout mCenterMapButton;
    ProgressBar mLoadingView;
    Model mModel;
    Subscriber mSubscriber = new Subscriber();
    /**
     * Guards the bus calls because registration happens in onResume and unregistration in onStop,
     * and onPause/onResume can repeat without an onStop between them.
     */
    boolean mIsBusRegistered = false;
    /**
     * Null until onMapReady runs; every method that moves the camera or adds markers checks it
     * first.
     */
    GoogleMap mMapInterface;
    /**
     * Wall-clock milliseconds taken when locations arrive, so every row's age text and stale check
     * use the same instant.
     */
    long mNow;

    /**
     * Milliseconds between the end of one successful location response and the next pull.
     */
    final long REFRESH_PERIOD = 15000;

    /**
     * Vehicles keyed by tag MAC address; stays null until the first Vehicles event with at least
     * one vehicle.
     */
    Map<String, Vehicle> mVehicles;
    /**
     * Static, so it is shared by all instances; true between onStart and onStop, and the fetch
     * runnable only pulls while it is true.
     */
    static boolean isActive;
    /**
     * Set on every resume so the first usable refresh frames all vehicles; cleared once that zoom
     * has happened.
     */
    boolean shouldShowAll = false;
    /**
     * Bounds around every marker from the last update, or null when no vehicle had a position.
     */
    LatLngBounds mMBoxBounds = null;
    /**
     * Padding in pixels passed to newLatLngBounds; zero lets markers sit at the map edges.
     */
    int mVisualPadding = (int) (0);

    // preserve last selected vehicle between reloads
    String mLastSelectedVehicleTag;
    Toolbar mToolbar;
    String mAnalyticsTitle;

    /**
     * Sets up the toolbar with a close icon as the Up indicator and finds the map fragment before
     * delegating the rest of setup.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_my_vehicles);
        mModel = getModel();

        mAnalyticsTitle = this.getString(R.string.analytics_find_my_vehicles);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar((android.support.v7.widget.Toolbar) mToolbar);
        getSupportActionBar().setTitle(R.string.menu_track_my_vehicles);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        mMapView = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.trackVehiclesMapView);

        onMapActivityCreated(savedInstanceState);
    }

    public void onMapActivityCreated(Bundle savedInstanceState) {
        // Relies on mMapView, so it must run after the fragment lookup in onCreate.
        removeAllAnnotations();

        mResources = getResources();
        mMarkers = new HashMap<String, com.google.android.gms.maps.model.Marker>();

        mImageAdapter = new VehicleImageAdapter(this, 0.75d);
        mListView = (ListView) findViewById(R.id.trackMyVehiclesListView);
        mLoadingView = (ProgressBar) findViewById(R.id.trackMyVehiclesLoading);
        mCenterMapButton = (RelativeLayout) findViewById(R.id.centerMapButton);
        // A touch forgets any selected vehicle, frames all vehicles and hides the button;
        // zoomToVehicleMarker shows it again. The handler runs for every motion event of the
        // gesture and consumes each one.
        mCenterMapButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mLastSelectedVehicleTag = null;
                zoomToAllVehicles();

                mCenterMapButton.setVisibility(View.GONE);
                return true;
            }
        });

        mHandler = new Handler();

        // Stores the map once it is ready; until then updateMap and the zoom methods do nothing.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMapInterface = map;
                mMapInterface.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker m) {
                        // Pans to the tapped marker but leaves mLastSelectedVehicleTag unchanged,
                        // so later refreshes only keep following a vehicle chosen from the list.
                        zoomToVehicleMarker(m);
                        return false; // false means we've not consumed the click in this handler
                    }
                });
            }
        });
    }

    // Clears all markers from the map once it is ready.
    void removeAllAnnotations() {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.clear();
            }
        });

    }

    /**
     * Vehicle is only partially done here, all we know is tag, license and lonlat
     */
    class DisplayedVehicleLocation {
        /**
         * this is resolved and not partial
         */
        Vehicle vehicle;

        /**
         * Whether the tag reports a connection; selects the icon background and the row's button
         * colour and text.
         */
        boolean connected;
        String tagMacAddress;
        String title;
        String snippet;
        /**
         * Null when the report has no location; updateMap skips such entries and the row shows the
         * grey state.
         */
        LatLng ll;
        /**
         * Composited marker bitmap from getIcon.
         */
        Bitmap icon;
        /**
         * Epoch of the location fix, compared with mNow in milliseconds.
         */
        long lastUpdate;
    }

    /**
     * Joins a location report with the vehicle looked up by tag MAC address, or returns null when
     * the tag is not among the loaded vehicles. It needs mVehicles to be non-null, which the
     * caller checks first. The snippet stays empty without a location, and getView shows that as a
     * no-data text.
     */
    DisplayedVehicleLocation resolve(VehicleLocation vl) {
        DisplayedVehicleLocation res = new DisplayedVehicleLocation();
        res.vehicle = mVehicles.get(vl.tagMacAddress);
        if (res.vehicle == null) {
            return null;
        }
        res.connected = vl.connected;
        res.tagMacAddress = vl.tagMacAddress;
        res.snippet = "";
        if (vl.location != null) {
            res.ll = new LatLng(vl.location.lat, vl.location.lon);
            res.lastUpdate = vl.location.epoch;
            // Age in seconds: with mNow 1,000,000 ms and epoch 700,000 ms this gives 300 s, which
            // roundedTimeAgo renders as 5 minutes.
            res.snippet = roundedTimeAgo((mNow - res.lastUpdate) / 1000);
        }
        res.title ="";
        if (res.vehicle.registration != null) {
            res.title = res.vehicle.registration;
        }
        // The icon is decoded and composed again on every refresh.
        res.icon = getIcon(res.vehicle.iconId, vl.connected);

        return res;
    }


    /**
     * Replaces all markers and then chooses a camera move. Before the map is ready it returns at
     * once, while the caller still fills the list.
     */
    void updateMap(List<DisplayedVehicleLocation> displayedLocations) {
        if (mMapInterface == null) {
            CLog.w(TAG, "Can't do any map operations until map is ready");
            return;
        }
        CLog.i(TAG, "Updating map with vehicles");
        LatLngBounds.Builder markerBounds = new LatLngBounds.Builder();
        List<LatLng> markerLocations = new ArrayList<LatLng>();
        // Old markers are removed first so that each 15-second refresh does not pile up
        // duplicates.
        for (com.google.android.gms.maps.model.Marker oldMarker : mMarkers.values()) {
            oldMarker.remove();
        }
        mMarkers.clear();
        for (DisplayedVehicleLocation vl : displayedLocations) {
            if (vl.ll == null) {
                continue;
            }

            markerLocations.add(vl.ll);
            MarkerOptions markerOptions = new MarkerOptions()
              .position(vl.ll)
              .title(vl.title)
              .snippet(vl.snippet)
              .icon(BitmapDescriptorFactory.fromBitmap(vl.icon));

            com.google.android.gms.maps.model.Marker marker = mMapInterface.addMarker(markerOptions);
            mMarkers.put(vl.tagMacAddress, marker);

            markerBounds.include(vl.ll);
        }
        // Bounds are built only when at least one point was included, because
        // LatLngBounds.Builder.build throws when it has none.
        boolean markersInBounds = markerLocations.size() >= 1;
        if (markersInBounds) {
            mMBoxBounds = markerBounds.build();
        } else {
            mMBoxBounds = null;
        }

        // shouldShowAll stays true until a zoom actually happens, so a refresh with no positioned
        // vehicles leaves the next refresh to try again.
        if (shouldShowAll) {
            if (markersInBounds) {
                zoomToAllVehicles();
                shouldShowAll = false;
            } else if (displayedLocations.size() == 1) { // zoom to the very close point even if its lastupdate was too long ago
                zoomToVehicleMarker(getLoneMarker());
                shouldShowAll = false;
            }
        } else if (mLastSelectedVehicleTag != null && mMarkers.get(mLastSelectedVehicleTag) != null) {
            com.google.android.gms.maps.model.Marker markerToShow = mMarkers.get(mLastSelectedVehicleTag);
            LatLngBounds bounds = mMapInterface.getProjection().getVisibleRegion().latLngBounds;

            if (bounds.contains(markerToShow.getPosition())) {
                CLog.i(TAG, "not re-centering map");
            } else {
                CLog.i(TAG, "re-centering map");
                zoomToVehicleMarker(markerToShow);
            }
        }
    }

    /**
     * Clears the selection so later refreshes stop following one vehicle, then animates to the
     * bounds of all markers.
     */
    void zoomToAllVehicles() {
        mLastSelectedVehicleTag = null;
        if (mMapInterface != null) {
            if (mMBoxBounds != null) {
                mMapInterface.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(mMBoxBounds, mVisualPadding));
            } else if (mMarkers.size() == 1) {
                zoomToVehicleMarker(getLoneMarker());
            }
        }
    }

    /**
     * Returns the first marker in HashMap iteration order, or null when there are none; this is
     * only meaningful with exactly one marker.
     */
    com.google.android.gms.maps.model.Marker getLoneMarker() {
        for (Map.Entry<String, com.google.android.gms.maps.model.Marker> x : mMarkers.entrySet()) {
            return x.getValue();
        }
        return null;
    }

    /**
     * Pans to the marker in 250 ms while keeping the zoom level, because newLatLng sets only the
     * target. It also shows the centre button so the user can go back to the all-vehicles view. A
     * null marker is ignored.
     */
    void zoomToVehicleMarker(com.google.android.gms.maps.model.Marker cc) {
        if (cc == null) {
            return;
        }
        final LatLng latLng = cc.getPosition();
        if (mMapInterface != null) {
            mCenterMapButton.setVisibility(View.VISIBLE);
            // Raises the button above the map within its parent layout.
            mCenterMapButton.bringToFront();
            CLog.i(TAG, "onShowMarker");
            mMapInterface.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(latLng.latitude, latLng.longitude)),
                    250, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    /**
     * GetIcon returns a bitmap that combines background image with the vehicle icon
     */
    Bitmap getIcon(int vehicleIconResID, boolean connected ) {
        final double vehicleIconScale = 0.75d; // icon width relative to the background width
        final float vehicleIconPos = 0.25f; // vertical offset relative to the background height
        final float vehicleL = 0.13f; // horizontal offset relative to the background width

        // The background image is chosen by connection state.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
          connected ? R.drawable.track_my_vehicle_connected : R.drawable.track_my_vehicle_not_connected);
        // The canvas is twice the background's height and the background fills the top half. With
        // a marker's default bottom-centre anchor, the background's lower edge lands on the
        // vehicle's position.
        Bitmap color = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(color);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Bitmap vehicleIcon = mImageAdapter.getVehicleBitmap(vehicleIconResID);

        // size of background image in pixels
        float textureWidth = bitmap.getWidth();

        // Example: a 100 px background and a 200 px vehicle icon give scale 0.5, times 0.75 is
        // 0.375, so the icon is drawn 75 px wide. It spans 13% to 88% of the background width and
        // starts a quarter of the way down.
        float scale = textureWidth / (float) vehicleIcon.getWidth();

        scale *= vehicleIconScale;
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);

        float shiftX = bitmap.getWidth() * vehicleL;
        float shiftY = bitmap.getHeight() * vehicleIconPos;
        // The scale is pre-applied and the translate post-applied, so the shift is in canvas
        // pixels and is not scaled.
        matrix.postTranslate(shiftX, shiftY);

        canvas.drawBitmap(vehicleIcon, matrix, null);

        return color;
    }

    /**
     * Truncates the age into one unit: 119 gives 119 seconds, 7199 gives 119 minutes, 7200 gives 2
     * hours, 172799 gives 47 hours, and 172800 gives 2 days. Negative ages, which occur when the
     * fix epoch is later than mNow, are shown as 0 seconds.
     */
    public String roundedTimeAgo(long timeAgoSecs) {
        if (timeAgoSecs < 0) {
            timeAgoSecs = 0;
        }

        if (timeAgoSecs < 120) { //less than 2 minutes
            return String.valueOf(timeAgoSecs) + " " + mResources.getString(R.string.elapsedSecondsAgo);
        } else if (timeAgoSecs < 120 * 60) { //less than 2 hours
            return String.valueOf(timeAgoSecs / (long) 60) + " " + mResources.getString(R.string.elapsedMinutesAgo);
        } else if (timeAgoSecs < 48 * 60 * 60) { //less than 2 days
            return String.valueOf(timeAgoSecs / (long) 3600) + " " + mResources.getString(R.string.elapsedHoursAgo);
        } else { //more than 2 days
            return String.valueOf(timeAgoSecs / (long) (24 * 3600)) + " " + mResources.getString(R.string.elapsedDaysAgo);
        }
    }

    protected void onStart() {
        super.onStart();
        mMapView.onStart();
        isActive = true;
    }

    public void onResume() {
        super.onResume();
        mMapView.onResume();
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsBusRegistered = true;
            CLog.d(TAG, TAG + " bus registered");
        }

        // The subscriber is registered before this load so it is present when the model posts the
        // resulting Vehicles event.
        mModel.getVehicleTagsManager().loadLinkedVehicles();
        shouldShowAll = true;

        // A new, empty adapter on every resume; rows appear only with the next locations event.
        mAdapter = new VehicleLocationAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Cancels any pending pull; the chain restarts from a later bus event.
        mHandler.removeCallbacks(mFetchRunnable);
    }

    protected void onStop() {
        super.onStop();
        mMapView.onStop();
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsBusRegistered = false;
            CLog.d(TAG, TAG + " bus de-registered");
        }
        // Any fetch runnable that still runs after this point only logs.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "Destroyed TrackMyVehiclesActivity super: AppModelActivity");
        CLog.v(TAG, "trackVehicles mapview is currently: " + mMapView);
        CLog.v(TAG, "Destroyed track my vehicles map view");
        CLog.v(TAG, "trackVehicles mapview is now currently: " + mMapView);
        if (mMapInterface != null) {
            // Detaches the marker listener, which captures this activity.
            mMapInterface.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) null);
        }
        CLog.v(TAG, "finished destroying TrackMyVehiclesActivity");
    }

    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        String backLabel = "Back-Trips-Menu";
        // Sends an analytics event with a fixed label before the default back handling; the
        // toolbar Up button goes through here too.
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, backLabel, 0);
        super.onBackPressed();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Returns false so that other items get the default handling.
                return false;
        }
    }

    /**
     * Binds one row per resolved vehicle.
     */
    class VehicleLocationAdapter extends ArrayAdapter<DisplayedVehicleLocation> {
        LayoutInflater mInflater;

        public VehicleLocationAdapter(TrackMyVehiclesActivity context) {
            super(context, R.layout.track_my_vehicles_item);
            // Without automatic notification, clear and addAll in the subscriber do not each
            // redraw; the subscriber calls notifyDataSetChanged once after filling.
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DisplayedVehicleLocation vl = getItem(position);

            VehicleLocationHolder holder;
            // A recycled view is reused only if it carries a holder; otherwise a new row is
            // inflated and its child views are cached.
            if ((convertView == null) || (convertView.getTag() == null)) {
                mInflater = (LayoutInflater) getSystemService(
                        LAYOUT_INFLATER_SERVICE);

                convertView = mInflater.inflate(
                        R.layout.track_my_vehicles_item, parent, false);

                holder = new VehicleLocationHolder();
                holder.vehicleImage = (ImageView) convertView.findViewById(
                        R.id.vehicleImageView);
                holder.registrationNumber = (TextView) convertView.findViewById(
                        R.id.registrationNumberTextView);
                holder.makeModel = (TextView) convertView.findViewById(
                        R.id.makeModelTextView);
                holder.lastUpdate = (TextView) convertView.findViewById(
                        R.id.lastUpdateTextView);
                holder.zoomButtonLayout = (ViewGroup) convertView.findViewById(
                        R.id.zoomButtonLayout);
                holder.zoomButtonProgress = (ProgressBar) convertView.findViewById(
                        R.id.trackMyVehicleProgress);
                holder.zoomButtonText = (TextView)convertView.findViewById(
                        R.id.zoomButtonText);

                convertView.setTag(holder);
            } else {
                holder = (VehicleLocationHolder) convertView.getTag();
            }

            // vl.vehicle is never null here because resolve drops unresolved tags.
            holder.registrationNumber.setText(vl.vehicle.registration);
            holder.makeModel.setText(vl.vehicle.make + " " + vl.vehicle.model);
            holder.vehicleImage.setImageBitmap(mImageAdapter.getVehicleBitmap(vl.vehicle.iconId));

            int backgroundId = 0;
            boolean showProgress = false;
            // Button state: with no position the button is grey with progress and does nothing on
            // click. A connected vehicle whose fix is older than 5 minutes shows orange "locating"
            // with progress. Other connected vehicles show green and not-connected ones show red.
            int buttonTextId = vl.connected? R.string.trackMyVehiclesConnected : R.string.trackMyVehiclesNotConnected;
            if (vl.ll != null) {
                backgroundId = vl.connected ? R.drawable.green_rounded_corner_button : R.drawable.red_rounded_rectangle;

                // The listener is set again on every bind because rows are recycled. A click
                // records the selection so later refreshes keep following this vehicle.
                holder.zoomButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLastSelectedVehicleTag = vl.tagMacAddress;
                        zoomToVehicleMarker(mMarkers.get(mLastSelectedVehicleTag));
                    }
                });
                // Example: a fix 6 minutes old is 360,000 ms, which exceeds 300,000 ms, so a
                // connected vehicle is shown as still locating.
                if (mNow - vl.lastUpdate > 5 * DateUtils.MINUTE_IN_MILLIS && vl.connected) {
                    backgroundId = R.drawable.light_orange_rounded_rectangle;
                    showProgress = true;
                    buttonTextId = R.string.trackMyVehiclesLocating;
                }
            } else {
                backgroundId = R.drawable.grey_rounded_rectangle;
                // Clearing the listener stops a recycled row from zooming to the vehicle it showed
                // before.
                holder.zoomButtonLayout.setOnClickListener(null);
                showProgress = true;
            }
            holder.zoomButtonLayout.setBackgroundResource(backgroundId);
            holder.zoomButtonText.setText(buttonTextId);
            holder.zoomButtonProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);

            // The snippet is never null, because resolve sets it to an empty string when there is
            // no location.
            String lastUpdateText = vl.snippet;
            if (!lastUpdateText.isEmpty()) {
                holder.lastUpdate.setText(lastUpdateText);
            } else {
                holder.lastUpdate.setText(R.string.trackMyVehiclesLastUpdateTimeNoData);
            }

            return convertView;
        }
    }

    static class VehicleLocationHolder {
        ImageView vehicleImage;
        TextView registrationNumber;
        TextView makeModel;
        TextView lastUpdate;
        ViewGroup zoomButtonLayout;
        ProgressBar zoomButtonProgress;
        TextView zoomButtonText;
    }

    /**
     * Does one pull per run. Rescheduling happens in onVehicleLocationsChanged, so the loop is
     * pull, event, postDelayed, and it ends once isActive is false.
     */
    Runnable mFetchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive) {
                CLog.i(TAG, "pullVehicleLocations");
                mModel.getVehicleTagsManager().pullVehicleLocations(Delay.NONE, null);
            } else {
                CLog.i(TAG, "finished pullVehicleLocations");
            }
        }
    };

    public class Subscriber {
        @Subscribe
        public void onVehiclesChanged(Vehicles vehicles) {
            CLog.i(TAG, "onVehiclesChanged " + vehicles);
            // A null or empty list leaves the earlier mVehicles in place, but a pull is still
            // posted.
            int count = vehicles.vehicles == null ? 0 : vehicles.vehicles.size();
            if (count > 0) {
                mVehicles = new HashMap<String, Vehicle>();
                for (Vehicle v : vehicles.vehicles) {
                    mVehicles.put(v.tagMacAddress, v);
                }
            }
            // Posted to the handler so that the pull runs after the bus dispatch has returned.
            mHandler.post(mFetchRunnable);
        }

        @Subscribe
        public void onVehicleLocationsChanged(VehicleLocations locations) {
            CLog.i(TAG, "onVehicleLocationsChanged " + locations);
            mNow = new Date().getTime();
            mLoadingView.setVisibility(View.GONE);

            // A failed response shows a dialog and does not reschedule, so polling resumes only
            // after a CONNECTED network event or the next resume.
            if (!locations.isSuccess) {
                showDialog(R.string.menu_track_my_vehicles, R.string.trackMyVehiclesNetworkError, false, false);
                return;
            }

            // With no tags or no loaded vehicles, a dialog is shown and no next pull is scheduled.
            if (locations.tags.size() == 0 || mVehicles == null) {
                showDialog(R.string.menu_track_my_vehicles, R.string.trackMyVehiclesNoData, false, false);
                //no locations
                return;
            }

            mListView.setVisibility(View.VISIBLE);
            mAdapter.clear();
            List<DisplayedVehicleLocation> displayedLocations = new ArrayList<DisplayedVehicleLocation>();
            for (VehicleLocation vl : locations.tags) {
                DisplayedVehicleLocation result = resolve(vl);
                if (result != null) {
                    displayedLocations.add(result);
                } else {
                    CLog.w(TAG, "Could not resolve " + vl.tagMacAddress);
                }
            }
            // The map and the list are fed from the same resolved list; the map part is skipped
            // until the map is ready.
            updateMap(displayedLocations);
            mAdapter.addAll(displayedLocations);
            mAdapter.notifyDataSetChanged();

            // Removing before posting keeps at most one pull pending.
            mHandler.removeCallbacks(mFetchRunnable);
            mHandler.postDelayed(mFetchRunnable, REFRESH_PERIOD);
        }

        @Subscribe
        public void onNetworkStateChanged(NetworkStateChange networkStateChange) {
            CLog.i(TAG, "onNetworkStateChanged " + networkStateChange);
            // Only a change to CONNECTED restarts polling, after a one-second delay.
            if (networkStateChange == NetworkStateChange.CONNECTED) {
                mHandler.removeCallbacks(mFetchRunnable);
                mHandler.postDelayed(mFetchRunnable, 1000);
            }
        }

    }

    /**
     * Resolves the message resource and delegates to the text overload.
     */
    public void showDialog(CharSequence title, int msgId, boolean cancelable, final boolean goBackOnClick) {
        showDialog(title, getText(msgId), cancelable, goBackOnClick);
    }

    public void showDialog(int titleId, int msgId, boolean cancelable, final boolean goBackOnClick) {
        // A title id of zero or less produces a dialog without a title.
        CharSequence string = titleId > 0 ? getText(titleId) : null;
        showDialog(string, msgId, cancelable, goBackOnClick);
    }

    /**
     * Shows a dialog with a single OK button, which also goes back when goBackOnClick is set.
     * cancelable controls only whether a touch outside dismisses it.
     */
    public void showDialog(CharSequence title, CharSequence msg, boolean cancelable, final boolean goBackOnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (goBackOnClick) {
                            onBackPressed();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }
}
