/*
 * Shows one recorded trip on a Google map with its summary card, star ratings, transport-mode
 * button and score breakdown. From this screen the user can step to neighbouring trips, inspect
 * driving events, send map feedback, edit business labels and share a composed screenshot.
 * onCreate takes the trip from the intent; each onResume then calls showTrip, which fills the
 * views and, once the map is ready, starts a LoadMapTask. The task reads map data in the
 * background, turns it into marker options, issue entries and coloured line segments through
 * updateMapScored or updateMapUnscored, computes camera bounds in onProgressUpdate and draws
 * everything in onPostExecute. Shared flags (mIsForeground, mIsScored, mIsInteractiveMode) decide
 * whether task results are drawn, where the footer and button sit, and whether map gestures are
 * on. A bus subscriber, registered from onStart to onStop, supplies the trip list used for swiping
 * and updates scoring when the transport mode changes.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.ScoreBreakdownAdapter;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.model.types.MapEvent;
import com.talvario.drivewell.model.types.MapEventType;
import com.talvario.drivewell.model.types.MapFeedbackCamera;
import com.talvario.drivewell.model.types.MapFeedbackMarker;
import com.talvario.drivewell.model.types.MapFeedbackRequest;
import com.talvario.drivewell.model.types.MapPrimaryLineType;
import com.talvario.drivewell.model.types.MapScoredTrip;
import com.talvario.drivewell.model.types.MapSecondaryLineType;
import com.talvario.drivewell.model.types.MapTrip;
import com.talvario.drivewell.model.types.MapUnscoredTrip;
import com.talvario.drivewell.model.types.MapWaypoint;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TripDetailActivity extends AppModelActivity {
    public static final String TAG = "TripDetailActivity";
    /**
     * onCreate reads this key from the intent extras with no null check, so the launching intent
     * must carry extras holding a ProcessedTripSummary parcel under it.
     */
    public static final String TRIP_ARG = "processedTripSummary";

    /**
     * Kilometres per mile; collectAndSendFeedbackData multiplies a distance typed in miles by it,
     * while the opposite conversions elsewhere use the literal 0.621371 miles per kilometre.
     */
    private static final double MPH_KPH_CONSTANT = 1.609344;

    /**
     * Pixel padding kept between the framed bounds and the map edge whenever the camera is
     * positioned with newLatLngBounds.
     */
    public static final int CAMERA_ZOOM_PADDING = 100;
    public static final int CAMERA_SCROLL_QUICK = 250;

    // line layer indexes
    private static final int ROUTE_INDEX = 0;
    private static final int DISTRACTION_INDEX = 1;
    private static final int SPEEDING_INDEX = 2;
    private static final int ESTIMATED_INDEX = 3;
    /**
     * Serves as the length of each task's segment array and, in addLine only, as the type code for
     * the inner stroke drawn over distraction lines; it is never used as an array index.
     */
    private static final int LINE_SEGMENT_TYPES = 4;

    /**
     * Makes onStart and onStop pair each bus register with exactly one unregister of mSubscriber.
     */
    boolean mIsLocalBusRegistered = false;
    Subscriber mSubscriber = new Subscriber();

    /**
     * The trip on screen; swiping replaces it, and showTrip, onEditClick and the feedback request
     * all read it.
     */
    ProcessedTripSummary mProcessedTripSummary;
    Handler mHandler;

    Toolbar mToolbar;

    RelativeLayout mMainLayout;
    Model mModel;
    RelativeLayout mCenterMapButton;
    ViewGroup mTransparentLayer;
    BitmapDescriptor mTransparentIcon;

    TripAdapter mTripAdapter;
    /**
     * Index of the shown trip in tripList.trips, set from indexOf when the bus delivers a list, so
     * it is -1 if the trip is not in that list; onSwipeRight then starts scanning at 0 and
     * onSwipeLeft at -2, where its loop does not run.
     */
    int mTripListPosition = 0;
    /**
     * Stays null until the bus delivers a list; both swipe handlers only show the no-content toast
     * while it is null.
     */
    TripList tripList;

    TextView mEventNumber;
    TextView mEventDescription, mEventName;
    RatingBar mRatingBar, mRatingBarLow, mRatingBarMedium, mCategoryRating, mCategoryRatingLow, mCategoryRatingMedium;
    ViewGroup mCategoryRatingContainer;
    ImageView mNextMarkerLeft, mNextMarkerRight;

    ImageView mNavigationLeft;
    ImageView mNavigationRight;

    /**
     * True only for a trip whose effective label is DRIVER and whose state is COMPLETE (or after a
     * DRIVER mode change); it decides footer visibility, the floating button anchor, whether map
     * gestures start disabled and which overlays go into a shared image.
     */
    boolean mIsScored = false;
    View mPoweredBy;
    /**
     * Toggled only by startInteractiveMode and stopInteractiveMode; back navigation, the map
     * overlay touch handler and sharing branch on it.
     */
    boolean mIsInteractiveMode = false;

    SupportMapFragment mMapView;
    ViewGroup mMapTripSummaryContainer;
    ViewGroup mTripSummary;
    ViewGroup mDriveEventInfoLayout, mDriveEventInfoContainer;

    String mAnalyticsTitle;
    ViewGroup mFooterAnimated;

    MarketingMaterialsManager mMarketing;
    DateFormat mTimeFormatter;
    FloatingActionButton mTripClassificationButton;

    /**
     * Used from LoadMapTask.doInBackground, so its reads run off the main thread.
     */
    MapDataReader mReader;
    /**
     * Map markers added by onPostExecute, kept so collectAndSendFeedbackData can fall back to the
     * first one; removeAllAnnotations empties it alongside clearing the map.
     */
    List<com.google.android.gms.maps.model.Marker> googleMapMarkers;

    /**
     * True between onResume and onPause; LoadMapTask callbacks skip all drawing while it is false,
     * and the feedback link in info windows is hidden.
     */
    boolean mIsForeground;

    /**
     * Set each time an info window view is built, so it names the last marker whose window opened;
     * showFeedbackDialog reads its title and snippet.
     */
    com.google.android.gms.maps.model.Marker currentMarker;
    /**
     * Filled when the feedback link of an info window is clicked; collectAndSendFeedbackData uses
     * it when non-null and otherwise falls back to the first drawn marker.
     */
    MapFeedbackMarker mapFeedbackMarker;
    /**
     * Set by LoadMapTask.showIssue; showFeedbackDialog returns early while it is null, and its
     * eventType picks the feedback text and is sent with the feedback request.
     */
    DisplayIssue mLastIssueShown;

    /**
     * At most one task is kept; showTrip cancels the previous one before starting another, and a
     * cancelled AsyncTask does not get onPostExecute, so an older trip is not drawn over a newer
     * one once cancelled.
     */
    LoadMapTask loadMapTask;

    /**
     * Posted with a delay by enableGestures and removed by both enableGestures and
     * disableGestures, so a pending enable cannot turn gestures back on after they were disabled.
     */
    Runnable mEnableGestures = new Runnable() {
        @Override
        public void run() {
            mMapView.getMapAsync(c -> {
                CLog.d("TripDetailActivity", "enabling gestures");
                c.getUiSettings().setAllGesturesEnabled(true);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mModel = getModel();
        mAnalyticsTitle = getString(R.string.analytics_trip_summary);
        // Must exist before onMapActivityCreated runs, because removeAllAnnotations clears it.
        googleMapMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // setSupportActionBar has just run, so getSupportActionBar returns the toolbar's action
        // bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mMarketing = MarketingMaterialsManager.get(this);
        // mMapView has to be looked up before onMapActivityCreated, whose removeAllAnnotations
        // call queues a map clear through it.
        mMapView = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);
        mTripAdapter = getTripAdapter();

        ProcessedTripSummary trip = getIntent().getExtras().getParcelable(TRIP_ARG);
        mProcessedTripSummary = trip;
        // The adapter holds only this one trip; swiping swaps it through setTripAdapterFirstItem.
        mTripAdapter.add(trip);

        onMapActivityCreated();
    }

    /**
     * Factory hook for the adapter, kept protected so a subclass can supply its own.
     */
    protected TripAdapter getTripAdapter() {
        return new TripAdapter(this);
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Bitmaps keyed by drawable resource id, filled by getCenteredIcon so each marker drawable is
     * decoded once per activity instance.
     */
    Map<Integer, Bitmap> mIconCache = new HashMap<>();

    /**
     * Binds views and click or touch listeners after setContentView; called once from onCreate,
     * before the first showTrip.
     */
    public void onMapActivityCreated() {
        CLog.v(TAG, "onMapActivityCreated");
        mHandler = new Handler();
        mMainLayout = (RelativeLayout)findViewById(R.id.mapTripLayout);
        removeAllAnnotations();

        mReader = new MapDataReader(this);

        mFooterAnimated = (ViewGroup) findViewById(R.id.mapFooterAnimated);
        mCenterMapButton = (RelativeLayout) findViewById(R.id.centerMapButton);

        mNavigationLeft = (ImageView) findViewById(R.id.mapNavigationLeft);
        mNavigationRight = (ImageView) findViewById(R.id.mapNavigationRight);

        mNavigationLeft.setVisibility(View.VISIBLE);
        // The left arrow moves to a lower index in the trip list through onSwipeLeft, and the
        // right arrow to a higher one.
        mNavigationLeft.setOnClickListener(v -> {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Backward-Trips", 0);
            onSwipeLeft();
        });

        mNavigationRight.setVisibility(View.VISIBLE);
        mNavigationRight.setOnClickListener(v -> {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Forward-Trips", 0);
            onSwipeRight();
        });

        mTripSummary = (ViewGroup) findViewById(R.id.mapTripSummary);

        mPoweredBy = (View) findViewById(R.id.poweredByText);

        mRatingBar = (RatingBar) findViewById(R.id.driveRatingBarHigh);
        mRatingBarLow = (RatingBar) findViewById(R.id.driveRatingLow);
        mRatingBarMedium = (RatingBar) findViewById(R.id.driveRatingMedium);

        mMapTripSummaryContainer = (FrameLayout)findViewById(R.id.mapTripSummaryContainer);
        mDriveEventInfoContainer = (RelativeLayout)findViewById(R.id.driveEventInfoContainer);
        mDriveEventInfoLayout = (LinearLayout)findViewById(R.id.driveEventInfo);
        mEventNumber = (TextView) findViewById(R.id.event_number);
        mEventDescription = (TextView) findViewById(R.id.event_description);

        mEventName = (TextView) findViewById(R.id.event_name);

        mCategoryRating = (RatingBar) findViewById(R.id.category_rating);
        mCategoryRatingLow = (RatingBar) findViewById(R.id.category_rating_low);
        mCategoryRatingMedium = (RatingBar) findViewById(R.id.category_rating_medium);
        mCategoryRatingContainer = (ViewGroup) findViewById(R.id.category_rating_container);

        mNextMarkerLeft = (ImageView) findViewById(R.id.prev_marker_arrow);
        mNextMarkerRight = (ImageView) findViewById(R.id.next_marker_arrow);

        mTripClassificationButton = (FloatingActionButton) findViewById(R.id.classification_fab);
        // The labeling resource flag can still force the button to GONE regardless of the
        // requested visibility.
        setTripLabelingVisibility(View.VISIBLE);

        mTransparentLayer = (ViewGroup) findViewById(R.id.transparent_overlay);

        // Short, locale-dependent time format used for every marker snippet.
        mTimeFormatter = DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());

        mFooterAnimated.setOnClickListener(v -> {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Trip-Score-Summary", 0);
        });
        // Returning false leaves the event unconsumed, so the click listener above still runs; a
        // tap delivers both DOWN and UP, so it logs two swipe events and one tap.
        mFooterAnimated.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_swipe, "Trip-Score-Summary", 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                default:
                    break;
            }

            return false;
        });

        mDriveEventInfoContainer.setOnClickListener(v -> {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Footer", 0);
        });
    }

    /**
     * When the enableTripLabeling resource is false the button is GONE whatever visibility is
     * asked for; otherwise the given visibility applies.
     */
    private void setTripLabelingVisibility(int visibility) {
        if (!this.getResources().getBoolean(R.bool.enableTripLabeling)) {
            mTripClassificationButton.setVisibility(View.GONE);
        } else {
            mTripClassificationButton.setVisibility(visibility);
        }
    }

    /**
     * Scans forward from the next index, skipping tagOnly trips; the first other trip becomes
     * current, its annotations are cleared and it is redrawn. If none is found, or no list has
     * arrived, only a toast is shown and the position does not change.
     */
    void onSwipeRight() {
        String toastMessage = getString(R.string.tripListNoContent);

        for (int i = mTripListPosition + 1; tripList != null && i < tripList.trips.size(); i++) {
            if (!tripList.trips.get(i).tagOnly) {
                mTripListPosition = i;
                mProcessedTripSummary = tripList.trips.get(mTripListPosition);
                setTripAdapterFirstItem();
                removeAllAnnotations();
                // Passing false only affects the return value; showTrip still starts a fresh
                // LoadMapTask for the new trip.
                showTrip(false);
                return;
            }
        }
        CLog.v(TAG, "onSwipeRight: out of bounds");

        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirror of onSwipeRight scanning backwards; with position 2, trips[1] tagOnly and trips[0]
     * not, it moves to index 0.
     */
    void onSwipeLeft() {
        String toastMessage = getString(R.string.tripListNoContent);

        for (int i = mTripListPosition - 1; tripList != null && i >= 0; i--) {
            if (!tripList.trips.get(i).tagOnly) {
                mTripListPosition = i;
                mProcessedTripSummary = tripList.trips.get(mTripListPosition);
                setTripAdapterFirstItem();
                removeAllAnnotations();
                showTrip(false);
                return;
            }
        }
        CLog.v(TAG, "onSwipeLeft: out of bounds");

        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the adapter's single entry with the current trip so the summary card formats the
     * new one.
     */
    private void setTripAdapterFirstItem() {
        mTripAdapter.clear();
        mTripAdapter.add(mProcessedTripSummary);
        mTripAdapter.refresh();
        mTripAdapter.notifyDataSetChanged();
    }

    /**
     * The marker list is emptied immediately, while GoogleMap.clear, which removes markers,
     * polylines and other shapes, runs only once the map is ready.
     */
    void removeAllAnnotations() {
        googleMapMarkers.clear();
        mMapView.getMapAsync(GoogleMap::clear);
    }

    /**
     * Runs on the task's background thread for trips not yet COMPLETE: all locations become one
     * route line, with start and end markers at the first and last location.
     */
    void updateMapUnscored(ProcessedTripSummary trip, MapUnscoredTrip mapTrip, List<MarkerOptions> movingMarkers, MultiLineSegment[] lineSegments) {
        CLog.v(TAG, "updateMapUnscored start");
        List<LatLng> linePoints = new ArrayList<>();

        if (mapTrip != null && mapTrip.locations != null && mapTrip.locations.size() > 0) {
            for (SimpleLocation loc : mapTrip.locations) {
                linePoints.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
            movingMarkers.add(getStartEndMarker(true, mapTrip.locations.get(0)));
            movingMarkers.add(getStartEndMarker(false, mapTrip.locations.get(mapTrip.locations.size() - 1)));
        }
        // When mapTrip is null or has no locations this adds an empty line, but onPostExecute
        // returns before drawing for a null trip.
        lineSegments[ROUTE_INDEX].addLine(linePoints);
        CLog.v(TAG, "updateMapUnscored end");
    }

    /**
     * Runs on the task's background thread and fills the caller's collections: the whole route,
     * coloured speeding, estimated and distraction segments, event markers, invisible midpoint
     * markers for flagged waypoints, and the list of issues the interactive mode steps through.
     */
    void updateMapScored(ProcessedTripSummary trip, MapScoredTrip mapTrip, List<MarkerOptions> movingMarkers,
            MultiLineSegment[] lineSegments,List<DisplayIssue> displayIssues,HashSet<DisplayIssue> allSpeedingDistractionMarkers) {
        CLog.v(TAG, "updateMapScored start");
        // Without waypoints nothing is added, so onPostExecute finds no lines and leaves gestures
        // as they are.
        if (mapTrip == null || mapTrip.waypoints == null || mapTrip.waypoints.size() == 0) {
            CLog.v(TAG, "updateMapScored end");
            return;
        }

        List<LatLng> linePoints = new ArrayList<>();
        ArrayList<DisplayIssue> allSpeedingMarkers = new ArrayList<DisplayIssue>();
        ArrayList<DisplayIssue> allDistractionMarkers = new ArrayList<DisplayIssue>();
        MapWaypoint[] waypoints = new MapWaypoint[mapTrip.waypoints.size()];
        waypoints = mapTrip.waypoints.toArray(waypoints);

        for (int j = 0; j < waypoints.length; j++) {
            MapWaypoint waypoint = waypoints[j];

            LatLng loc = new LatLng(waypoint.lat, waypoint.lon);
            linePoints.add(loc);

            //checking if the speeding or distraction line is starting between two points
            //and calculate the mid point of both the lines
            if( j < waypoints.length - 1) {
                addTransparentMarker(waypoint, waypoints[j+1], movingMarkers,allSpeedingMarkers,allDistractionMarkers,allSpeedingDistractionMarkers);
            }

            switch (waypoint.primaryLineType) {
            case SPEEDING_HIGH:
            case SPEEDING_LOW:
            case SPEEDING_MEDIUM:
                // The waypoint index lets MultiLineSegment start a new polyline whenever flagged
                // waypoints are not consecutive; speeding at 3 and 4 then at 7 gives two
                // polylines.
                lineSegments[SPEEDING_INDEX].add(j, loc);
                break;
            case ESTIMATED:
                lineSegments[ESTIMATED_INDEX].add(j, loc);
                break;
            default:
                break;
            }
            if (waypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED) {
                lineSegments[DISTRACTION_INDEX].add(j, loc);
            }
            if (j < waypoints.length - 1) {
                MapWaypoint waypointNext = waypoints[j + 1];
                // When the primary type changes, the next waypoint is appended to the current
                // type's segment so the coloured line reaches the transition point. With
                // SPEEDING_HIGH at 2 and SPEEDING_LOW at 3, point 3 ends the first polyline, and
                // when the loop reaches 3 its index no longer follows, so a second polyline starts
                // at the same point.
                if (waypoint.primaryLineType != waypointNext.primaryLineType) {
                    // if type changed, add this location to lines
                    LatLng locNext = new LatLng(waypointNext.lat, waypointNext.lon);
                    switch (waypoint.primaryLineType) {
                    case SPEEDING_HIGH:
                    case SPEEDING_LOW:
                    case SPEEDING_MEDIUM:
                        lineSegments[SPEEDING_INDEX].add(j + 1, locNext);
                        break;
                    case ESTIMATED:
                        lineSegments[ESTIMATED_INDEX].add(j + 1, locNext);
                        break;
                    default:
                        break;
                    }
                }
                // The same extension for distraction, applied only when leaving the DISTRACTED
                // state.
                if (waypoint.secondaryLineType != waypointNext.secondaryLineType) {
                    if (waypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED) {
                        LatLng locNext = new LatLng(waypointNext.lat, waypointNext.lon);
                        lineSegments[DISTRACTION_INDEX].add(j + 1, locNext);
                    }
                }
            }
        }
        // The route is one unbroken polyline through every waypoint, drawn underneath the coloured
        // segments.
        lineSegments[ROUTE_INDEX].addLine(linePoints);

        MultiLineSegment lineSegment = lineSegments[ROUTE_INDEX];
        // The start marker sits on the first route point rather than on trip.start's coordinates,
        // while the end marker uses trip.end's own position; both need a non-null ts.
        if (trip.start != null) {
            movingMarkers.add(getStartEndMarker(true, trip.start.ts.getTime(),
                    new LatLng(lineSegment.lines.get(0).get(0).latitude, lineSegment.lines.get(0).get(0).longitude)));
        }
        if (trip.end != null) {
            movingMarkers.add(getStartEndMarker(false, trip.end.ts.getTime(), new LatLng(trip.end.lat, trip.end.lon)));
        }

        if( mapTrip.events != null) {
            // Each event getMarker recognises becomes both a visible marker and a numbered issue
            // with magnitude 1; unknown types yield null and are skipped.
            for (MapEvent evt : mapTrip.events) {
                MarkerOptions mo = getMarker(evt);
                if (mo != null) {
                    movingMarkers.add(mo);
                    displayIssues.add(new DisplayIssue(evt.getEventType(), evt.ts.getTime(), mo, 1));
                }
            }
        }

        // add speeding markers which are separated by 500mts
        boolean isSpeedingOrPhone = false;
        // Detects whether any SPEEDING or PHONE_MOVED event exists; only when none does are the
        // thinned midpoint markers promoted to visible issues.
        if(mapTrip.events != null) {
            for(MapEvent evt : mapTrip.events) {
                if(evt.getEventType() == MapEventType.PHONE_MOVED || evt.getEventType() == MapEventType.SPEEDING) {
                    isSpeedingOrPhone = true;
                }
            }
        }

        if( !isSpeedingOrPhone && (allSpeedingMarkers.size() > 0 || allDistractionMarkers.size() > 0)) {
            // Sorting uses DisplayIssue.compareTo, which puts the largest magnitude
            // (speed-to-limit ratio) first, so the strongest stretches are kept.
            Collections.sort(allSpeedingMarkers);
            Collections.sort(allDistractionMarkers);
            for (int i = 0; i < allSpeedingMarkers.size(); i++) {
                // Allows indexes 0 to 3, so at most four speeding and four distraction markers are
                // promoted.
                if (i > 3) {
                    break;
                }
                // The MarkerOptions object here is the same one already in movingMarkers, so
                // changing its icon makes that map marker visible when it is drawn.
                allSpeedingMarkers.get(i).marker.icon(getIcon(R.drawable.map_marker_speeding));
                displayIssues.add(allSpeedingMarkers.get(i));
            }

            for (int i = 0; i < allDistractionMarkers.size(); i++) {
                if (i > 3) {
                    break;
                }
                allDistractionMarkers.get(i).marker.icon(getIcon(R.drawable.map_marker_distraction));
                displayIssues.add(allDistractionMarkers.get(i));
            }
        }

        // Orders issues by timestamp so the interactive numbering and the arrows follow the drive
        // chronologically.
        if(displayIssues != null && displayIssues.size() > 0) {
            Collections.sort(displayIssues, new Comparator<DisplayIssue>() {
                public int compare(DisplayIssue a, DisplayIssue b) {
                    return (int)(a.ts - b.ts);
                }
            });
        }
        CLog.v(TAG, "updateMapScored end");
    }

    /**
     * Ties a marker to the event type it stands for, its timestamp and a magnitude used to rank
     * and thin midpoint markers.
     */
    class DisplayIssue implements Comparable<DisplayIssue> {
        final MapEventType eventType;
        MarkerOptions marker;
        /**
         * For midpoint markers it is maximum speed divided by speed limit (110 over 100 gives
         * 1.1); event markers use 1.
         */
        double magnitude = 1;
        final long ts;

        public DisplayIssue(MapEventType event, long timestamp,MarkerOptions mo,double distract)
        {
            eventType = event;
            ts = timestamp;
            marker = mo;
            magnitude = distract;
        }
        /**
         * Descending by magnitude: 1.4 sorts before 1.2, and equal magnitudes compare as 0.
         */
        public int compareTo(DisplayIssue d) {
            if(magnitude > d.magnitude)
            {
                return -1;

            }
            else if(magnitude == d.magnitude)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
        @Override
        public boolean equals(Object d) {
            DisplayIssue di = (DisplayIssue)d;
            return this.marker.equals(di.marker) && this.eventType == di.eventType;
        }

        /**
         * Used by addIssue to let a stronger nearby marker take the place of the one already kept,
         * leaving type and timestamp unchanged.
         */
        public void set(MarkerOptions mark, double inMagnitude) {
            marker = mark;
            magnitude = inMagnitude;
        }
    }

    // line starts and ends at segments to the lines. Use when line changes from one status to another.
    private class MultiLineSegment {
        /**
         * Waypoint index of the last point added through add; -1 before any.
         */
        int index = -1;
        /**
         * The polyline currently being extended; null until the first add.
         */
        List<LatLng> line = null;

        /**
         * Every polyline of this layer, in the order they were started.
         */
        List<List<LatLng>> lines = new ArrayList<>();

        /**
         * Continues the open polyline only when waypointIndex is exactly one past the previous
         * index; otherwise a new polyline is started, including when the same index is added
         * twice.
         */
        void add(int waypointIndex, LatLng loc) {
            if (line == null || waypointIndex != index + 1) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(loc);
            index = waypointIndex;
        }

        /**
         * Appends a complete polyline without touching line or index; the route layer is filled
         * only this way.
         */
        void addLine(List<LatLng> newLine) {
            lines.add(newLine);
        }
    }

    /**
     * Convenience overload that takes position and time from a SimpleLocation.
     */
    MarkerOptions getStartEndMarker(boolean start, SimpleLocation loc) {
        LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
        return getStartEndMarker(start, loc.getTimestamp(), location);
    }

    /**
     * The snippet is the formatted time, or null when the timestamp is 0, in which case the info
     * window hides its description row.
     */
    MarkerOptions getStartEndMarker(boolean start, long timestamp, LatLng location) {
        int iconId = start ? R.drawable.map_marker_start : R.drawable.map_marker_end;
        String title = start ? getString(R.string.mapTripStart) : getString(R.string.mapTripEnd);

        String snippet = null;

        if (timestamp != 0) {
            Date date = new Date(timestamp);
            // DateFormat.format accepts the long as a Number and formats it as milliseconds since
            // the epoch.
            snippet = mTimeFormatter.format(timestamp);
        }

        return new MarkerOptions()
                .position(location)
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromBitmap(getCenteredIcon(iconId)));
    }

    /**
     * Builds a visible event marker: speeds are converted to miles when preferred, the snippet
     * depends on the event type and data present, and the title reflects severity. Returns null
     * for event types it does not handle, so callers skip them.
     */
    MarkerOptions getMarker(MapEvent event) {
        int iconId;
        String snippet = "";
        // Holds km/h values despite the names, until they are multiplied by 0.621371 miles per
        // kilometre below.
        float speedDeltaMph = event.speedDeltaKmh;
        double speedMph = event.speedKmh;
        double speedLimitMph = event.speedLimitKmh;
        String units = getString(R.string.mapTripkph);
        if (isMilesPreferred()) {
            speedDeltaMph *= 0.621371f;
            speedLimitMph *= 0.621371f;
            speedMph *= 0.621371;
            units = getString(R.string.mapTripmph);
        }
        String time = mTimeFormatter.format(event.ts);
        int titleResId;
        switch (event.eventType) {
        case HARD_ACCEL:
            // Prefers the speed change with its duration; otherwise falls back to the g-format
            // string; if neither has data the snippet stays empty and the default below fills it.
            if (speedDeltaMph != 0 && event.durationForSpeedDeltaSec > 0) {
                snippet = String.format(getString(R.string.mapTripEventAcc), time, speedDeltaMph, units,
                        event.durationForSpeedDeltaSec);
            } else if (event.value != 0 && event.durationSec > 0d) {
                // Dividing value by 9.80665, standard gravity, gives the figure the G-format
                // string shows.
                snippet = String
                        .format(getString(R.string.mapTripEventG), time, event.value / 9.80665, event.durationSec);
            }
            iconId = R.drawable.map_marker_accel;
            // Severity picks the title in order: isSevere first, then isHarsh, otherwise the minor
            // variant.
            titleResId = event.isSevere ? R.string.mapTripSevereAcceleration : (event.isHarsh() ? R.string.mapTripLegendAcceleration : R.string.mapTripMinorAcceleration);
            break;
        case HARD_BRAKE:
            if (speedDeltaMph != 0 && event.durationForSpeedDeltaSec > 0) {
                snippet = String.format(getString(R.string.mapTripEventBrake), time, speedDeltaMph, units,
                        event.durationForSpeedDeltaSec);
            } else if (event.value != 0 && event.durationSec > 0d) {
                snippet = String
                        .format(getString(R.string.mapTripEventG), time, event.value / 9.80665, event.durationSec);
            }
            iconId = R.drawable.map_marker_braking;
            titleResId = event.isSevere ? R.string.mapTripSevereBraking : (event.isHarsh() ? R.string.mapTripLegendBraking : R.string.mapTripMinorBraking);
            break;
        case HARD_TURN:
            if (event.turnDps != 0 && speedMph > 0) {
                snippet = String.format(getString(R.string.mapTripEventCorner), time, event.turnDps, speedMph,
                        units);
            } else if (event.value != 0 && event.durationSec > 0d) {
                snippet = String
                        .format(getString(R.string.mapTripEventG), time, event.value / 9.80665, event.durationSec);
            }
            iconId = R.drawable.map_marker_cornering;
            titleResId = event.isSevere ? R.string.mapTripSevereCornering : (event.isHarsh() ? R.string.mapTripLegendCornering : R.string.mapTripMinorCornering);
            break;
        case SPEEDING:
            titleResId = R.string.mapTripSpeedingTitle;
            // Speeds are rounded to whole numbers; with miles preferred a 96.6 km/h speed in an 80
            // km/h zone shows as 60 over 50.
            snippet = String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippet), time,
                    (int)Math.round(speedLimitMph), (int)Math.round(speedMph));
            iconId = R.drawable.map_marker_speeding;
            break;
        // No snippet is built here, so the default text below is always used for phone motion.
        case PHONE_MOVED:
            titleResId = R.string.mapTripLegendPhoneMotion;
            iconId = R.drawable.map_marker_distraction;
            break;
        default:
            CLog.w(TAG, "unknown event type " + event.eventType + " " + event);
            return null;
        }
        // A negative speed selects the variant without a speed value; any speed of 0 or more is
        // printed.
        if (snippet.isEmpty()) {
            if (speedMph >= 0) {
                snippet = String.format(getString(R.string.mapTripEventDefault), time, speedMph, units);
            } else {
                snippet = String.format(getString(R.string.mapTripEventDefaultNoSpeed), time, units);
            }
        }

        return new MarkerOptions()
                .position(new LatLng(event.lat, event.lon))
                .title(getString(titleResId))
                .snippet(snippet)
                .icon(getIcon(iconId));
    }

    /**
     * Wraps the cached bitmap from getCenteredIcon as a map icon.
     */
    private BitmapDescriptor getIcon(int resId) {
        return  BitmapDescriptorFactory.fromBitmap(getCenteredIcon(resId));
    }

    /**
     * Draws every line of the segment on the map.
     * @param type type of polyline
     * @return true if the segment has lines
     */
    private boolean addLine(int type, MultiLineSegment lineSegment, GoogleMap map) {
        int colorId;
        float lineWidth = 10.0f;
        switch (type) {
        case ROUTE_INDEX:
            colorId = R.color.map_waypoints;
            break;
        case DISTRACTION_INDEX:
            colorId = R.color.map_phone_motion_exterior;
            lineWidth = 20.0f;
            break;
        case ESTIMATED_INDEX:
            colorId = R.color.map_inferred;
            break;
        case SPEEDING_INDEX:
            colorId = R.color.map_speeding;
            break;
        case LINE_SEGMENT_TYPES:
            colorId = R.color.map_phone_motion_interior;
            break;
        default:
            colorId = R.color.map_waypoints;
            break;
        }

        if (lineSegment.lines != null) {
            if (lineSegment.lines.size() > 0) {
                for (List<LatLng> loc : lineSegment.lines) {
                    // Geodesic lines follow the earth's curvature between points instead of
                    // straight map lines.
                    PolylineOptions polyLineOptions = new PolylineOptions().width(lineWidth).color(getResources().getColor(colorId)).geodesic(true);
                    LatLng[] latLngs = new LatLng[loc.size()];
                    latLngs = loc.toArray(latLngs);

                    for (int i = 0; i < latLngs.length; i++) {
                        polyLineOptions.add(latLngs[i]);
                    }
                    map.addPolyline(polyLineOptions);
                }
            }
        }

        // The recursive call passes LINE_SEGMENT_TYPES, so it draws a 10-wide inner stroke and
        // does not recurse again, giving the distraction band two colours.
        if (type == DISTRACTION_INDEX) {
            addLine(LINE_SEGMENT_TYPES, lineSegment, map); // inner line drawn over the distraction outline
        }

        return (lineSegment.lines != null && lineSegment.lines.size() > 0);
    }

    /**
     * Adds an invisible marker midway between two consecutive waypoints when the first is speeding
     * with a known positive limit and maximum speed, or is distracted. Every such marker is
     * recorded in the shared set for click lookup, and also offered to the speeding or distraction
     * list through addIssue.
     */
    void addTransparentMarker(MapWaypoint w1,MapWaypoint w2,List<MarkerOptions> movingMarkers,List<DisplayIssue> allSpeedingMarkers,List<DisplayIssue> allDistractionMarkers,HashSet<DisplayIssue> setDisplayIssues)
    {
        boolean speed = false;
        boolean distraction = false;
        if( (   w1.primaryLineType == MapPrimaryLineType.SPEEDING_HIGH ||
                w1.primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM ||
                w1.primaryLineType == MapPrimaryLineType.SPEEDING_LOW)&&
                w1.speedLimitKmh > 0 &&
                w1.maxSpeedKmh > 0)
        {
            speed = true;
        }
        if(w1.secondaryLineType == MapSecondaryLineType.DISTRACTED)
        {
            distraction = true;
        }
        if(distraction || speed)
        {
            String snippet;
            String time = mTimeFormatter.format(w1.ts);
            MapEventType evType = MapEventType.SPEEDING;
            int titleId;
            double speedLimitSpeed = w1.speedLimitKmh; //start with metric speeds
            double maxspeed = w1.maxSpeedKmh;
            // The ratio is taken before unit conversion; since both values scale alike it does not
            // depend on the unit.
            double speedDiff = (maxspeed / speedLimitSpeed);
            String units = getString(R.string.mapTripkph);
            if( isMilesPreferred() )
            {
                speedLimitSpeed *= 0.621371;
                maxspeed *= 0.621371;
                units = getString(R.string.mapTripmph);
            }
            // When both apply, the combined title is used but the type stays SPEEDING, and below
            // the issue goes into the distraction list.
            if(speed && distraction)
            {
                titleId = R.string.mapTripSpeedingAndDistractionTitle;
            }
            else if (distraction)
            {
                evType = MapEventType.PHONE_MOVED;
                titleId = R.string.mapTripLegendPhoneMotion;
            }
            else
            {
                titleId = R.string.mapTripSpeedingTitle;
            }
            // Speeding gets the limit and maximum snippet; distraction only shows the maximum
            // speed, or a no-speed line when that is negative.
            if( speed )
            {
                snippet = String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippet),time,(int)Math.round(speedLimitSpeed),(int)Math.round(maxspeed));
            }
            else if( maxspeed >= 0 )
            {
                snippet = String.format(getString(R.string.mapTripEventDefault), time, maxspeed, units);
            }
            else
            {
                snippet = String.format(getString(R.string.mapTripEventDefaultNoSpeed), time, units);
            }

            LatLng loc = midPoint(w1.lat,w1.lon,w2.lat,w2.lon);
            MarkerOptions mo =  new MarkerOptions()
                    .position(loc)
                    .title(getString(titleId))
                    .snippet(snippet)
                    .icon(getTransparentIcon());
            movingMarkers.add(mo);
            DisplayIssue di = new DisplayIssue(evType, w1.ts.getTime(), mo,speedDiff);
            // The set holds every midpoint marker, including ones later dropped by the 500 m
            // thinning, so tapping any of them still finds its issue.
            setDisplayIssues.add(di);
            addIssue(di,distraction ? allDistractionMarkers : allSpeedingMarkers,loc);

        }
        else
        {
            CLog.v(TAG,"No speeding or distraction info in waypoint="+w1);
        }
    }
    /**
     * Thins markers of one kind: a new issue more than 500 m from the last kept one is appended,
     * otherwise it only upgrades the last kept one when stronger. With A kept at 1.1, B 200 m away
     * at 1.3 turns A into B's marker and 1.3; C 600 m beyond that is appended.
     */
    private void addIssue(DisplayIssue di, List<DisplayIssue> allMarkers,LatLng location)
    {
        DisplayIssue lastMarker = null;

        if(allMarkers.size() > 0)
        {
            lastMarker = allMarkers.get(allMarkers.size() - 1);
        }

        if(lastMarker == null)
        {
            allMarkers.add(di);
            return;
        }

        LatLng position = new LatLng(location.latitude,location.longitude);
        // SphericalUtil returns the great-circle distance in metres, measured from the last kept
        // marker's current position.
        if( com.google.maps.android.SphericalUtil
                .computeDistanceBetween(position,lastMarker.marker.getPosition()) > 500)
        {
            allMarkers.add(di);
        }
        else if( lastMarker.magnitude < di.magnitude)
        {
            lastMarker.set(di.marker, di.magnitude);
        }
    }
    /**
     * Rounds to the nearest multiple of resolution: round(47, 5) gives 45 and round(48, 5) gives
     * 50.
     */
    public static int round(double value, int resolution) {
        return (int) (resolution * Math.round(value / resolution));
    }

    /**
     * Returns the GPS coordinate in the middle of the given coordinates
     */
    public static LatLng midPoint(double lat1,double lon1,double lat2,double lon2){
        double bx = Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2-lon1));
        double by = Math.cos(Math.toRadians(lat2)) * Math.sin(Math.toRadians(lon2-lon1));
        double lat3 = Math.atan2( Math.sin(Math.toRadians(lat1)) + Math.sin(Math.toRadians(lat2)), Math.sqrt((Math.cos(Math.toRadians(lat1))+bx)*(Math.cos(Math.toRadians(lat1))+bx) + by*by) );
        double lon3 = Math.toRadians(lon1) + Math.atan2(by, Math.cos(Math.toRadians(lat1)) + bx);
        return new LatLng(Math.toDegrees(lat3),Math.toDegrees(lon3));
    }
    /**
     * Created once on first use and shared by all invisible midpoint markers, which stay tappable
     * though they cannot be seen.
     */
    BitmapDescriptor getTransparentIcon() {
        if (mTransparentIcon == null) {
            mTransparentIcon = BitmapDescriptorFactory.fromResource(R.drawable.transparent_square);
        }
        return mTransparentIcon;
    }

    /**
     * Moves the camera without animation once the map is ready; also sets mPositionedCamera.
     */
    void setVisibleCoordinateBounds(final LatLngBounds llb) {
        mPositionedCamera = true;
        CLog.v(TAG,"setVisibleCoordinateBounds "+llb);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap c) {
                c.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(llb, CAMERA_ZOOM_PADDING));
            }
        });
    }

    boolean mPositionedCamera;
    /**
     * The footer shows only for scored trips; moveFloatingButton also sets footer visibility from
     * mIsScored and re-anchors the classification button accordingly.
     */
    void updateScoreBreakdown() {
        if (mIsScored) {
            mFooterAnimated.setVisibility(View.VISIBLE);
        } else {
            mFooterAnimated.setVisibility(View.GONE);
            moveFloatingButton();
        }
        moveFloatingButton();
    }

    /**
     * Does nothing if already interactive. Hides the summary card, footer, labeling button and
     * touch overlay, shows the event panel and a close icon, and makes a tap on the panel leave
     * the mode; gestures are enabled separately by the caller.
     */
    protected void startInteractiveMode() {
        if (mIsInteractiveMode) {
            return;
        }
        CLog.v(TAG, "startInteractiveMode");
        mIsInteractiveMode = true;
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        mFooterAnimated.setVisibility(View.GONE);
        mTransparentLayer.setVisibility(View.GONE);
        mMapTripSummaryContainer.setVisibility(View.GONE);

        setTripLabelingVisibility(View.GONE);
        mDriveEventInfoContainer.setVisibility(View.VISIBLE);
        mDriveEventInfoContainer.setAlpha(0.8f);
        mDriveEventInfoContainer.bringToFront();

        mDriveEventInfoLayout.setOnClickListener(v -> stopInteractiveMode());
        mNextMarkerLeft.bringToFront();
        mNextMarkerRight.bringToFront();
    }

    /**
     * Restores the non-interactive layout and disables gestures. Removing the camera listener
     * stops a pending zoomToIssue from adding its marker later. updateScoreBreakdown then hides
     * the footer again for unscored trips, since it is made visible unconditionally here.
     */
    protected void stopInteractiveMode() {
        if (!mIsInteractiveMode) {
            return;
        }
        CLog.v(TAG, "stopInteractiveMode");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        mIsInteractiveMode = false;
        mFooterAnimated.setVisibility(View.VISIBLE);
        mTransparentLayer.setVisibility(View.VISIBLE);
        mMapTripSummaryContainer.setVisibility(View.VISIBLE);

        setTripLabelingVisibility(View.VISIBLE);

        mDriveEventInfoLayout.setOnClickListener(null);
        mDriveEventInfoContainer.setVisibility(View.GONE);
        mCenterMapButton.setVisibility(View.GONE);

        mMapView.getMapAsync(map -> {
            map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
            disableGestures(map);
        });
        updateScoreBreakdown();
    }

    /**
     * Removing before posting means repeated calls restart the delay and at most one enable is
     * ever pending.
     */
    final void enableGestures(long duration) {
        mHandler.removeCallbacks(mEnableGestures);
        mHandler.postDelayed(mEnableGestures, duration);
    }

    /**
     * Cancels any pending enable first so the disabled state holds.
     */
    private void disableGestures(GoogleMap map) {
        mHandler.removeCallbacks(mEnableGestures);
        map.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Converts density-independent pixels using display metrics; at density 2.0, 32 dp gives 64
     * px.
     */
    public int dpToPixel(int dp) {
        Resources r = this.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Unscored trips hide the footer and pin the button to the map layout's bottom end with 32 dp
     * margins; scored trips show the footer and pin it to the footer's top right with a 20 dp
     * right margin. setLayoutParams applies the change.
     */
    public void moveFloatingButton() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mTripClassificationButton.getLayoutParams();
        if (!mIsScored) {
            mFooterAnimated.setVisibility(View.GONE);

            params.setAnchorId(R.id.mapTripLayout);
            params.anchorGravity = GravityCompat.END | Gravity.BOTTOM;
            params.setMargins(0, 0, dpToPixel(32), dpToPixel(32));
        } else {
            mFooterAnimated.setVisibility(View.VISIBLE);

            params.setAnchorId(R.id.mapFooterAnimated);
            params.anchorGravity = Gravity.RIGHT | Gravity.TOP;
            params.setMargins(0, 0, dpToPixel(20), 0);
        }
        mTripClassificationButton.setLayoutParams(params);
    }

    /**
     * Fills the header, rating bars, classification button, summary card and score breakdown for
     * mProcessedTripSummary, decides mIsScored, and once the map is ready replaces any running
     * LoadMapTask with a new one. Returns the trip only when callMapAnnotations is true, otherwise
     * null.
     */
    ProcessedTripSummary showTrip(boolean callMapAnnotations) {
        final ProcessedTripSummary trip = mProcessedTripSummary;
        // trip.start must be non-null here; its timestamp and the trip time zone give the toolbar
        // title.
        setActionBarTitle(mTripAdapter.formatDateTime(trip.start.ts, false, trip.tz));

        // Exactly one of the three bars is visible, chosen by comparing the rating with the low
        // and medium thresholds.
        if (trip.starRating <= DwApp.RATING_LOW) {
            mRatingBarLow.setVisibility(View.VISIBLE);
            mRatingBarLow.setRating(trip.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        } else if (trip.starRating <= DwApp.RATING_MEDIUM) {
            mRatingBarMedium.setVisibility(View.VISIBLE);
            mRatingBarMedium.setRating(trip.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarLow.setVisibility(View.GONE);
        } else {
            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating(trip.starRating);
            mRatingBarLow.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        }

        mTripClassificationButton.setImageResource(mTripAdapter.getImageResId(
                    mModel.getTripManager().getEffectiveLabel(trip)));

        mTripAdapter.fillView(trip, mTripSummary, null, true, false);

        // Replaced on every showTrip, so the dialog always edits the trip shown at that moment.
        mTripClassificationButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Change-Mode-Transport", 0);
            mTripAdapter.showTransportationDialogSingle(
                    new TripAdapter.EditRow(trip, mTripSummary, mMainLayout), true);
            }
        });

        ScoreBreakdownAdapter breakdownAdapter = new ScoreBreakdownAdapter(this, trip);
        View scoreBreakdown = findViewById(R.id.mapScoreBreakdown);
        breakdownAdapter.fillViews(scoreBreakdown);

        // Depends on the effective label as well as the state, so a completed trip labelled as a
        // passenger stays unscored.
        mIsScored = (mModel.getTripManager().getEffectiveLabel(trip) == UserTransportationMode.DRIVER)
                && trip.tripState == TripState.COMPLETE;

        updateScoreBreakdown();

        // The task starts only once the map exists, and any earlier task is cancelled first so
        // only one builds data at a time.
        mMapView.getMapAsync(map -> {
            final ProcessedTripSummary processedTripSummary = trip;

            if(loadMapTask != null) {
                loadMapTask.cancel(true);
            }

            Log.v(TAG, "showTrip");
            loadMapTask = new LoadMapTask(processedTripSummary);
            loadMapTask.execute();
        });
        if (callMapAnnotations) {
            return trip;
        }

        return null;
    }

    @Override
    public void onResume() {
        // Every resume asks for the trip list, marks the screen foreground before showTrip so the
        // new task's callbacks draw, and redraws the trip on a cleared map.
        super.onResume();
        mMapView.onResume();
        Model model = getModel();
        model.getTripManager().loadTripList();
        mIsForeground = true;
        mMapTripSummaryContainer.bringToFront();
        removeAllAnnotations();
        showTrip(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();

        if (!mIsLocalBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsLocalBusRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();

        if (mIsLocalBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        mIsForeground = false;
        stopInteractiveMode();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (mIsInteractiveMode) {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Close-Interactive", 0);
            stopInteractiveMode();
        } else {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Back-Trips-Menu", 0);
            super.onBackPressed();
        }
    }

    /**
     * Opens a dialog to mark the current trip business or personal with an optional note,
     * prefilled from the stored label; nothing happens when no trip is set.
     */
    public void onEditClick() {
        final ProcessedTripSummary trip = mProcessedTripSummary;
        if (trip == null) {
            return;
        }

        final Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        final AlertDialog dialog;

        View dialogView = inflater.inflate(R.layout.dialog_trip_edit, null);
        builder.setView(dialogView);

        TextView titleView = new TextView(this);
        titleView.setText(R.string.dialog_trip_edit_title);
        titleView.setPadding(20, 20, 20, 20);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(res.getColor(R.color.dialog_trip_edit_title_background));
        titleView.setTextSize(20);

        builder.setCustomTitle(titleView);
        builder
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        dialog = builder.create();

        // Dialog buttons exist only once it is shown, so the positive button is rewired in onShow;
        // its own listener dismisses explicitly, and the dialog does not close by itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                final EditText businessNoteText = (EditText)dialog.findViewById(R.id.tripBusinessNoteEditText);
                final RadioGroup businessRadioGroup = (RadioGroup)dialog.findViewById(R.id.tripBusinessRadioGroup);
                // The note field stays disabled until a radio button is checked, including the
                // programmatic toggle from a stored label below.
                businessRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        businessNoteText.setEnabled(true);
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String businessNote = businessNoteText.getText().toString();
                        // With neither button checked the checked id is -1, which does not match
                        // the business id, so false is sent.
                        mModel.getTripManager().setBusinessPrivateMode(trip.driveId,
                                                                       businessRadioGroup.getCheckedRadioButtonId() == R.id.tripBusinessRadioBusiness,
                                                                       businessNote);
                        // Redraws the summary card so the new business or private label shows
                        // immediately.
                        mTripAdapter.fillView(trip, mTripSummary, null, true, false);
                        dialog.dismiss();
                    }
                });

                // Disabled before the stored label is applied; toggling a radio button then fires
                // the listener above and enables it again.
                businessNoteText.setEnabled(false);
                TripLabel label = mModel.getTripManager().getDriveLabel(trip.driveId);
                if (label != null) {
                    if (label.business != null) {
                        if (label.business) {
                            ((RadioButton)dialog.findViewById(R.id.tripBusinessRadioBusiness)).toggle();
                        } else {
                            ((RadioButton)dialog.findViewById(R.id.tripBusinessRadioPersonal)).toggle();
                        }
                    }
                    if (label.businessNote != null) {
                        businessNoteText.setText(label.businessNote);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Builds one trip's map content off the main thread and draws it afterwards. The progress step
     * computes camera bounds on the main thread, and the fields created in the constructor are
     * filled in the background and read only after it finishes.
     */
    class LoadMapTask extends AsyncTask<Void, MapTrip, MapTrip> {
        final ProcessedTripSummary trip;
        List<MarkerOptions> markers;
        List<DisplayIssue> issues;
        MultiLineSegment[] lines;
        HashSet<DisplayIssue> allSpeedingDistractionMarkers;
        LatLngBounds latLngBounds;
        /**
         * Position in issues of the issue shown in interactive mode; it wraps at both ends and
         * keeps its value between interactive sessions of the same task.
         */
        int mDisplayIssueIndex;
        public LoadMapTask(ProcessedTripSummary pts) {
            trip = pts;
            markers = new ArrayList<>();
            issues = new ArrayList<>();
            lines = new MultiLineSegment[LINE_SEGMENT_TYPES];
            for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                lines[i] = new MultiLineSegment();
            }
            allSpeedingDistractionMarkers = new HashSet<>();
            mDisplayIssueIndex = 0;
        }

        @Override
        protected MapTrip doInBackground(Void... voids) {
            CLog.i(TAG, "LoadMapTask " + StringUtils.getShortenedString(trip.driveId) + " " + trip.tripState);
            MapTrip mapTrip;
            if (trip.tripState == TripState.COMPLETE) {
                mapTrip = mReader.getScoredDrive(trip.driveId);
            } else {
                mapTrip = mReader.getPendingDrive(trip.driveId);
            }

            // a bounding box without width or height cannot be framed on the map
            if (mapTrip != null && (mapTrip.boundingBox.maxLat == mapTrip.boundingBox.minLat || mapTrip.boundingBox.maxLon == mapTrip.boundingBox.minLon)) {
                CLog.w(TAG, "LoadMapTask: contains only one point");
                mapTrip = null;
            }
            // Published before the markers and lines are built, so latLngBounds is set on the main
            // thread before onPostExecute reads it.
            publishProgress(mapTrip);
            if (trip.tripState == TripState.COMPLETE) {
                updateMapScored(trip, (MapScoredTrip) mapTrip, markers, lines, issues, allSpeedingDistractionMarkers);
            } else {
                updateMapUnscored(trip, (MapUnscoredTrip) mapTrip, markers, lines);
            }
            return mapTrip;
        }

        @Override
        protected void onProgressUpdate(MapTrip... mapTrips) {
            // Computes the bounds the camera will frame; does nothing when the screen is in the
            // background.
            final MapTrip mapTrip = mapTrips[0];
            CLog.v(TAG, "onProgressUpdate setting bounds, mIsForeground=" + mIsForeground);

            if (!mIsForeground) {
                return;
            }

            if (mapTrip != null && mapTrip.boundingBox.minLat != mapTrip.boundingBox.maxLat && mapTrip.boundingBox.minLon != mapTrip.boundingBox.maxLon) {
                // offsetLat is a negative third of the height, so the box grows by a third above
                // and two thirds below: latitudes 10 to 13 become 8 to 14, leaving the route in
                // the upper part of the view.
                float offsetLat = (mapTrip.boundingBox.minLat - mapTrip.boundingBox.maxLat)/3.0f;
                latLngBounds =  new LatLngBounds.Builder().include(new LatLng(mapTrip.boundingBox.maxLat - offsetLat, mapTrip.boundingBox.maxLon))
                       .include(new LatLng((mapTrip.boundingBox.minLat + offsetLat*2.0f), mapTrip.boundingBox.minLon)).build();
                 CLog.v(TAG,"setVisibleCoordinateBounds file");
            } else {
                CLog.w(TAG, "LoadMapTask not displaying. mapTrip " + (mapTrip == null ? "null" : ("not null")));
                // Fallback bounds spanning latitudes -85 to 85 at longitude -180; removing the
                // touch listener keeps the map from entering interactive mode.
                latLngBounds = new LatLngBounds.Builder().include(new LatLng(-85, -180))
                        .include(new LatLng(85, -180)).build();
                mTransparentLayer.setOnTouchListener(null);
                toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
            }
        }

        /**
         * Advances and wraps to 0: with three issues, index 2 moves to 0. The arrows are shown
         * only when at least two issues exist.
         */
        public void showNextIssue(GoogleMap map) {
            mDisplayIssueIndex++;
            if(mDisplayIssueIndex >= issues.size()) {
                mDisplayIssueIndex = 0;
            }
            showIssue(issues.get(mDisplayIssueIndex));
            zoomToIssue(issues.get(mDisplayIssueIndex),map);
        }

        /**
         * Steps back and wraps from 0 to the last index.
         */
        public void showPrevIssue(GoogleMap map) {
            mDisplayIssueIndex--;
            if(mDisplayIssueIndex < 0) {
                mDisplayIssueIndex = issues.size() - 1;
            }
            showIssue(issues.get(mDisplayIssueIndex));
            zoomToIssue(issues.get(mDisplayIssueIndex),map);
        }

        /**
         * A map Marker and MarkerOptions are different types, so they match on title and position;
         * the first issue with the same title and position wins.
         */
        public boolean isMarkerEquals(MarkerOptions marker1,com.google.android.gms.maps.model.Marker marker2)
        {
            return marker2.getTitle().equals(marker1.getTitle()) && marker2.getPosition().equals(marker1.getPosition());
        }
        /**
         * Updates the event panel for an issue; the numbering uses mDisplayIssueIndex and the
         * category rating comes from its event type.
         */
        public void showIssue(DisplayIssue issue) {
            MarkerOptions marker = issue.marker;
            mLastIssueShown = issue;
            if(issues.contains(issue)) { //Show number if this is a separate marker and not one of the speeding and distraction markers.
                mEventNumber.setVisibility(View.VISIBLE);
                mEventNumber.setText(String.format(
                        getString(R.string.mapTripEventNumber),mDisplayIssueIndex + 1, issues.size()));
            }
            else
            {
                mEventNumber.setVisibility(View.GONE);
            }
            showRating(issue.eventType);
            mEventName.setText(marker.getTitle());
        }

        /**
         * Animates to the marker and waits for the camera to settle in the same
         * hundredth-of-a-degree cell (47.6789 becomes 4767) before adding the marker and opening
         * its info window.
         */
        public void zoomToIssue(final DisplayIssue issue,GoogleMap map)
        {
            final MarkerOptions marker = issue.marker;
            final LatLng latLng = marker.getPosition();
            final int lat = (int)(100.0 * latLng.latitude);
            final int lon = (int)(100.0 * latLng.longitude);
            // Setting the listener replaces any earlier one, so only the latest requested issue
            // opens its window.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // once the camera reaches the marker, show its info window
                    final LatLng loc = cameraPosition.target;
                    int nowLat = (int)(100.0 * loc.latitude);
                    int nowLon = (int)(100.0 * loc.longitude);
                    if (nowLat == lat && nowLon == lon) {
                        map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
                        com.google.android.gms.maps.model.Marker mm = map.addMarker(marker);
                        mm.showInfoWindow();
                    }
                }
            });

            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(marker.getPosition()));
        }

        /**
         * Shows the trip's category rating for the event type with the same low, medium and high
         * bars as the trip rating; other types use 0, which falls into the low bar.
         */
        public void showRating(MapEventType eventType)
        {
            float eventRating = 0;
            switch( eventType ) {
                case HARD_ACCEL:
                    eventRating = trip.starRatingAccel;
                    break;
                case HARD_BRAKE:
                    eventRating = trip.starRatingBrake;
                    break;
                case HARD_TURN:
                    eventRating = trip.starRatingTurn;
                    break;
                case SPEEDING:
                    eventRating = trip.starRatingSpeeding;
                    break;
                case PHONE_MOVED:
                    eventRating = trip.starRatingPhoneMotion;
                    break;
                default:
                    eventRating = 0;
                    break;
            }

            if (eventRating <= DwApp.RATING_LOW) {
                mCategoryRatingLow.setRating(eventRating);
                mCategoryRatingLow.setVisibility(View.VISIBLE);
                mCategoryRating.setVisibility(View.GONE);
                mCategoryRatingMedium.setVisibility(View.GONE);
            } else if (eventRating <= DwApp.RATING_MEDIUM) {
                mCategoryRatingMedium.setRating(eventRating);
                mCategoryRatingMedium.setVisibility(View.VISIBLE);
                mCategoryRating.setVisibility(View.GONE);
                mCategoryRatingLow.setVisibility(View.GONE);
            } else {
                mCategoryRating.setRating(eventRating);
                mCategoryRating.setVisibility(View.VISIBLE);
                mCategoryRatingLow.setVisibility(View.GONE);
                mCategoryRatingMedium.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(MapTrip mapTrip) {
            Log.v(TAG, "onPostExecute displaying, mIsForeground=" + mIsForeground);
            if (!mIsForeground) {
                return;
            }

            if (mapTrip == null) {
                CLog.v("TripDetailActivity", "onPostExecute: mapTrip is null");
                mTransparentLayer.setOnTouchListener(null);
                mCenterMapButton.setVisibility(View.GONE);
                toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
                return;
            }

            mMapView.getMapAsync(map -> {
            mTransparentLayer.bringToFront();
            // The first tap enables gestures after 500 ms, enters interactive mode and either
            // shows the first issue or hides the issue controls; returning false lets the touch
            // continue to the views below.
            mTransparentLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Map-Static", 0);
                    if (!mIsInteractiveMode) {
                        enableGestures(500);
                        startInteractiveMode();
                        // Placeholder title by trip state; when issues exist showIssue overwrites
                        // it with the issue's marker title.
                        switch(trip.tripState) {
                            case RECORDING:
                                mEventName.setText(R.string.mapTripRecording);
                                break;

                            case WAITING_FOR_UPLOAD:
                            case WAITING_FOR_RESULTS:
                                mEventName.setText(R.string.mapTripNotScored);
                                break;

                            case COMPLETE:
                                mEventName.setText(R.string.mapTripNoEvents);
                                break;
                        }
                        if(issues.isEmpty()) {
                            mNextMarkerRight.setVisibility(View.GONE);
                            mNextMarkerLeft.setVisibility(View.GONE);
                            mCategoryRatingContainer.setVisibility(View.GONE);
                            mEventNumber.setVisibility(View.GONE);
                        }
                        else
                        {
                            if(issues.size() == 1) {
                                mNextMarkerRight.setVisibility(View.GONE);
                                mNextMarkerLeft.setVisibility(View.GONE);
                            } else {
                                mNextMarkerRight.setVisibility(View.VISIBLE);
                                mNextMarkerLeft.setVisibility(View.VISIBLE);
                            }
                            // Category ratings are shown unless isTwScoring reports true for the
                            // account.
                            if( !mModel.getAccountManager().isTwScoring() ) {
                                mCategoryRatingContainer.setVisibility(View.VISIBLE);
                            }
                            else {
                                mCategoryRatingContainer.setVisibility(View.GONE);
                            }
                            mEventNumber.setVisibility(View.VISIBLE);
                            showIssue(issues.get(mDisplayIssueIndex));
                            zoomToIssue(issues.get(mDisplayIssueIndex),map);
                        }
                    }
                    mCenterMapButton.setVisibility(View.VISIBLE);
                    return false;
                }
            });

            if (markers.size() > 0) {
                for (MarkerOptions movingMarker : markers) {
                    // References to the added markers are kept for the feedback fallback.
                    googleMapMarkers.add(map.addMarker(movingMarker));
                }
            }

            boolean mapHasData = false;
            // Each of the four layers is drawn in index order, so later layers such as speeding
            // and estimated are drawn above the route.
            for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                boolean segmentAdded = addLine(i, lines[i], map);
                mapHasData |= segmentAdded;
            }

            if (mapHasData) {
                mCenterMapButton.setVisibility(View.GONE);
                mCenterMapButton.bringToFront();
                mFooterAnimated.bringToFront();
                if (mIsScored) {
                    // Scored trips start with gestures off, and gestures come back only through
                    // the overlay tap.
                    disableGestures(map);
                }
            }

            mNextMarkerLeft.setOnClickListener(v -> showPrevIssue(map));

            mNextMarkerRight.setOnClickListener(v -> showNextIssue(map));

            // Looks the tapped marker up first among numbered issues, then among all midpoint
            // markers; returning false keeps the default handling, which opens its info window.
            map.setOnMarkerClickListener(marker -> {
                CLog.v(TAG,"onShowMarker");
                boolean showMarkerSuccess = false;
                for(DisplayIssue disp : issues) {
                    if(isMarkerEquals(disp.marker,marker)) {
                        showMarkerSuccess = true;
                        showIssue(disp);
                        break;
                    }
                }
                if(!showMarkerSuccess) {
                    for(DisplayIssue disp : allSpeedingDistractionMarkers) {
                        if(isMarkerEquals(disp.marker,marker)) {
                            showMarkerSuccess = true;
                            showIssue(disp);
                            break;
                        }
                    }
                }

                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(marker.getPosition()));
                mCenterMapButton.setVisibility(View.VISIBLE);
                return false;
            });

            map.setOnMapClickListener((GoogleMap.OnMapClickListener) latLng -> {
                DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Interactive", 0);
            });

            // getInfoWindow supplies the whole window, so getInfoContents is not consulted while
            // it returns a view.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(@NonNull com.google.android.gms.maps.model.Marker marker) {
                    currentMarker = marker;
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.map_marker_info_window,null);
                    TextView title = ((TextView) v.findViewById(R.id.infowindow_title));
                    title.setText(marker.getTitle());
                    TextView snippet = ((TextView) v.findViewById(R.id.infowindow_description));

                    if(marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
                        snippet.setText(marker.getSnippet());
                    }
                    else {
                        snippet.setVisibility(View.GONE);
                    }

                    TextView feedback = ((TextView) v.findViewById(R.id.infowindow_feedback));
                    // The feedback link appears only when map feedback is enabled, the marker is
                    // neither the start nor the end marker (compared by title), and the screen is
                    // in the foreground.
                    if (getResources().getBoolean(R.bool.enableMapFeedback) && !getString(R.string.mapTripStart).equals(marker.getTitle()) && !getString(R.string.mapTripEnd).equals(marker.getTitle())) {
                        feedback.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mIsForeground) {
                                    // Captures the marker's position, title and snippet for
                                    // collectAndSendFeedbackData.
                                    mapFeedbackMarker = new MapFeedbackMarker( marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle(), marker.getSnippet());
                                    showFeedbackDialog();
                                } else {
                                    CLog.e(TAG, "Cannot launch MapFeedbackFragment when not in foreground");
                                }
                            }
                        });
                        feedback.setVisibility(mIsForeground ? View.VISIBLE : View.GONE);
                    } else {
                        feedback.setVisibility(View.GONE);
                    }

                    return v;
                }

                @Override
                public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                    return null;
                }
            });

            // Fires on every touch event rather than on a click, consumes it, and re-frames the
            // camera on the trip bounds each time.
            mCenterMapButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Realign", 0);
                    setVisibleCoordinateBounds(latLngBounds);
                    return true;
                }
            });

            // Uses the bounds computed in onProgressUpdate, either the trip box or the
            // whole-latitude fallback.
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds( latLngBounds, CAMERA_ZOOM_PADDING));
            Log.v(TAG, "onPostExecute onMapReady finished");
            });
        }
    }

    /**
     * Shows guidance text for the last issue's event type, headed by the marker's snippet when
     * present; returns without a dialog when no issue was shown or no marketing text resolves.
     */
    final void showFeedbackDialog() {
        if (mLastIssueShown == null) {
            return;
        }

        mModel.getAccountManager().loadProfile();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(currentMarker.getTitle());

        // Types without a mapping leave the key null, and the dialog is only built if resolve
        // still returns material for it.
        String marketTypeId = null;
        switch (mLastIssueShown.eventType) {
            case SPEEDING:
                marketTypeId = "FEEDBACK_SPEEDING";
                break;
            case HARD_ACCEL:
                marketTypeId = "FEEDBACK_ACCEL";
                break;
            case HARD_BRAKE:
                marketTypeId = "FEEDBACK_BRAKE";
                break;
            case HARD_TURN:
                marketTypeId = "FEEDBACK_TURN";
                break;
            case PHONE_MOVED:
                marketTypeId = "FEEDBACK_DISTRACTION";
                break;
            default:
                break;
        }

        MarketingMaterial mktDesc = mMarketing.resolve(marketTypeId);
        if (mktDesc == null) {
            CLog.e(TAG, "Missing description for event type " + mLastIssueShown.eventType);
            return;
        }

        // Parsing the HTML and taking its text drops the markup, keeping only readable content.
        String s = Html.fromHtml(mktDesc.html).toString().trim();

        String event = currentMarker.getSnippet();
        if (event != null && !event.isEmpty()) {
            s = event + "\n\n" + s;
        }
        builder.setMessage(s );

        builder.setPositiveButton(R.string.mapFeedbackDone, (dialog, which) -> {
        });

        // The support button depends on a resource flag and opens a dialog fragment that receives
        // this activity.
        if (this.getResources().getBoolean(R.bool.canContactSupportForMapEvent)) {
            builder.setNeutralButton(R.string.mapFeedbackSupport, (dialog, which) -> {
                String tag = "TripDetailFeedbackDialog";

                TripDetailFeedbackDialog dialog1 = TripDetailFeedbackDialog.newInstance(mLastIssueShown.eventType, TripDetailActivity.this);

                dialog1.show(getSupportFragmentManager(), tag);
            });
        }

        android.app.AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Prefers the marker recorded from the info window over the first drawn marker. An empty distance
     * counts as 0, and any other text must parse as a double or parsing throws. A distance in
     * miles is sent in kilometres: 2 becomes 3.218688.
     */
    public void collectAndSendFeedbackData(String feedbackType, String distance) {
        mMapView.getMapAsync(googleMap -> {
            MapFeedbackMarker feedbackMarker = null;
            if (mapFeedbackMarker == null && googleMapMarkers != null && googleMapMarkers.size() > 0) {
                com.google.android.gms.maps.model.Marker marker = googleMapMarkers.get(0);
                feedbackMarker = new MapFeedbackMarker(marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle(), marker.getSnippet());
                marker.getTitle();
            }
            if (feedbackMarker == null) {
                feedbackMarker = mapFeedbackMarker;
            }
            // The camera is captured when the request is sent, not when the dialog opened.
            CameraPosition pos = googleMap.getCameraPosition();
            MapFeedbackCamera cam = new MapFeedbackCamera(pos.target.latitude, pos.target.longitude, pos.zoom);
            double distVal = distance.isEmpty() ? 0 : Double.parseDouble(distance);
            if (isMilesPreferred()) {
                distVal *= MPH_KPH_CONSTANT; // miles to kilometers
            }

            // Reads mLastIssueShown without a null check; the unit flag is sent alongside a
            // distance already converted to kilometres.
            MapFeedbackRequest request = new MapFeedbackRequest(mProcessedTripSummary.driveId, mLastIssueShown.eventType,
                                                                distVal, isMilesPreferred(),
                                                                feedbackType, cam, feedbackMarker);
            mModel.getSupportManager().mapFeedbackRequest(request, null);
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        MenuItem share = menu.findItem(R.id.menu_share);
        if (share != null) {
            MarketingMaterial mm = mMarketing.resolve("SHARE_TITLE_MAP");
            if (mm == null || mm.text == null || !isShareEnabled()) {
                share.setVisible(false);
            } else {
                share.setVisible(true);
                share.setTitle(mm.text);
            }
        }

        MenuItem bulkEdit = menu.findItem( R.id.menu_bulk_edit);
        if (bulkEdit != null) {
            if (!getResources().getBoolean(R.bool.enableBusinessPrivateLabels) || !getResources().getBoolean(R.bool.enableTripLabeling)) {
                bulkEdit.setVisible(false);
            } else {
                bulkEdit.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_share, menu);

        menuInflater.inflate(R.menu.menu_context_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share) {
            buttonPressAnalytics(getString(R.string.analytics_action_trip_share));

            final TripDetailActivity activity = this;
            // Builds one image: the toolbar on top and the map snapshot below, plus the summary
            // card at the top of the map area or event panel and footer at its bottom. A 168 px
            // toolbar over a 1080 by 1500 snapshot gives a 1080 by 1668 image, with a 300 px
            // footer drawn at y 1368.
            mMapView.getMapAsync(map -> {
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        Bitmap screenshot = takeViewScreenshot(activity.findViewById(R.id.toolbar));

                        Bitmap image = Bitmap.createBitmap(snapshot.getWidth(), screenshot.getHeight() + snapshot.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(image);
                        canvas.drawBitmap(screenshot, 0, 0, null);
                        canvas.drawBitmap(snapshot, 0, screenshot.getHeight(), null);
                        if (activity.mIsInteractiveMode) {
                            if (activity.mIsScored) {
                                Bitmap overlay = activity.takeViewScreenshot(activity.findViewById(R.id.driveEventInfoContainer));
                                canvas.drawBitmap(overlay, 0, screenshot.getHeight() + snapshot.getHeight() - overlay.getHeight(), null);
                            }
                        } else {
                            Bitmap overlay = activity.takeViewScreenshot(activity.findViewById(R.id.mapTripSummaryContainer));
                            canvas.drawBitmap(overlay, 0, screenshot.getHeight(), null);
                            if (activity.mIsScored) {
                                overlay = activity.takeViewScreenshot(activity.findViewById(R.id.mapFooterAnimated));
                                canvas.drawBitmap(overlay, 0, screenshot.getHeight() + snapshot.getHeight() - overlay.getHeight(), null);
                            }
                        }
                        // Interactive mode ends only after the overlays are captured, so the image
                        // reflects the mode at the time of the tap.
                        activity.stopInteractiveMode();

                        MarketingMaterial mm = activity.mMarketing.resolve("SHARE_TITLE_MAP");
                        MarketingMaterial mm1 = activity.mMarketing.resolve("SHARE_URL");
                        MarketingMaterial mm2 = activity.mMarketing.resolve("SHARE_TEXT_MAP");

                        // Missing share materials are replaced by empty strings.
                        activity.share((mm == null) ? "" : mm.text, (mm1 == null) ? "" :
                                mm1.text, (mm2 == null) ? "" : mm2.text, image);
                    }
                });
            });
        } else if (id == R.id.menu_bulk_edit) {
            onEditClick();
        }

        // Always delegates to the superclass as well, whichever item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the drawable once, copies it into a same-sized ARGB_8888 bitmap drawn at the origin,
     * and caches the copy by resource id.
     */
    public Bitmap getCenteredIcon(int resId) {
        if (!mIconCache.containsKey(resId)) {
            Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
            Bitmap b = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(source, 0, 0, null);
            mIconCache.put(resId , b);
        }
        return mIconCache.get(resId);
    }

    /**
     * Resolves the string resource and delegates to the string overload.
     */
    protected void toast(String TAG, int descRes, int length) {
        toast(TAG, getString(descRes), length);
    }

    /**
     * Logs the message at info level under the given tag before showing it.
     */
    protected void toast(String TAG, String string, int length) {
        CLog.i(TAG, "toast: " + string);
        Toast.makeText(TripDetailActivity.this, string, length).show();
    }

    int getHeight() {
        return 0;
    }

    private class Subscriber {
        @Subscribe
        public void onTripListChanged(TripList tripList) {
            Log.v("TripDetailActivity", "onTripListChanged mapActivity");

            TripDetailActivity.this.tripList = tripList;

            if (tripList != null && tripList.trips.size() > 0) {
                mTripListPosition = tripList.trips.indexOf(mProcessedTripSummary);
            }
        }

        @Subscribe
        public void onProfileLoaded(Profile profile) {
            // keep only profiles that are cached or were loaded successfully
            if(profile.isCached() || profile.isSuccess) {
                mProfile = profile;
            }
        }

        @Subscribe
        public void onTransportModeChanged(UserTransportationMode newMode) {
            mIsScored = newMode == UserTransportationMode.DRIVER;
            updateScoreBreakdown();
            mTripClassificationButton.setImageResource(mTripAdapter.getImageResId(newMode));
            // The analytics action is the mode-changed prefix followed directly by the mode's
            // name.
            buttonPressAnalytics(getString(R.string.analytics_action_trip_modechanged) + newMode.toString());
        }
    }

    /**
     * Shorthand using the screen title read in onCreate and label 0.
     */
    public void buttonPressAnalytics(String action)
    {
        buttonPressAnalytics(mAnalyticsTitle, action, 0);
    }

    /**
     * Same as above with an explicit label.
     */
    protected void buttonPressAnalytics(String action, int label)
    {
        buttonPressAnalytics(mAnalyticsTitle, action, label);
    }

    /**
     * Every overload ends here, sending the event with the button-press action label.
     */
    public void buttonPressAnalytics(String screenName, String action, int label)
    {
        DwApplication.AppAnalyticsSingleton.sendAnalyticsResolved(screenName, action, getString(R.string.analytics_actionlabel_button_press), label);
    }
}
