/*
 * Shows one recorded drive on a map: its route, speeding, estimated and phone-motion stretches,
 * start, end and event markers, star ratings and a score footer, with paging to the drive before
 * or after it in a FamilyTripAdapter. showTrip resolves the Drive, downloading it through a
 * DriveLink when needed, fills the summary views and starts a LoadMapTask. The task builds a
 * FamilyScoredTrip in the background and publishes its bounding box so the camera can move early.
 * It then turns the waypoints into MultiLineSegment polylines, markers and DisplayIssue entries
 * and draws them on the UI thread as GeoJSON line layers and markers. A tap on the transparent
 * overlay starts an interactive mode in which gestures work and the user can step through issues;
 * back, a tap on the event panel, pausing or sharing end it. The MapView belongs to the activity
 * and is only attached between onResume and onPause.
 */
package com.talvario.drivewell.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FamilyScoreBreakdownAdapter;
import com.talvario.drivewell.adapters.FamilyTripAdapter;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.model.types.BoundingBox;
import com.talvario.drivewell.model.types.MapEventType;
import com.talvario.drivewell.model.types.MapPrimaryLineType;
import com.talvario.drivewell.model.types.MapSecondaryLineType;
import com.talvario.drivewell.model.types.MapTrip;
import com.talvario.drivewell.model.types.MapUnscoredTrip;
import com.talvario.drivewell.model.types.MapWaypoint;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.FamilyScoredTrip;
import com.talvario.drivewell.util.CommonUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.MultiLineString;
import com.mapbox.services.commons.models.Position;
import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Holds the drive being shown in mCurrentDrive, or only a DriveLink in mLink until the drive data
 * arrives, and its index in mTripAdapter in mAdapterPosition. Paging, showTrip and the map task
 * all read and replace these fields, so they must stay in step: mAdapterPosition always names the
 * adapter row whose drive is in mCurrentDrive once a page has been shown.
 */
public class FamilyMapTripFragment extends DwFragment {

    public static final String TAG = "FamilyMapTripFragment";

    /**
     * Slots in the MultiLineSegment array built by LoadMapTask, and also the number that addLine
     * turns into the layer id and source id, for example cmt-layer-2 for speeding. The loop over
     * LINE_SEGMENT_TYPES draws them in this order, so the route layer is added first.
     */
    private static final int ROUTE_INDEX = 0;
    private static final int DISTRACTION_INDEX = 1; // phone motion
    private static final int SPEEDING_INDEX = 2;
    private static final int ESTIMATED_INDEX = 3; // inferred

    /**
     * Serves two purposes: it is the length of the lines array (slots 0 to 3), and it is also
     * passed to addLine as a fifth layer index that draws the distraction geometry a second time
     * in the interior colour. Changing the count would shift both meanings at once.
     */
    private static final int LINE_SEGMENT_TYPES = 4;

    /**
     * Animation lengths in milliseconds for easeCamera: the quick one is used for taps by the user
     * and for issue stepping, and the slow one for the first automatic fit of the trip bounds. The
     * padding is the left and right inset in pixels used when fitting bounds.
     */
    public static final int CAMERA_SCROLL_SLOW = 750;
    public static final int CAMERA_SCROLL_QUICK = 250;
    public static final int CAMERA_ZOOM_PADDING = 100;

    final float LINE_ALPHA = .75f;

    /**
     * mIsScored is true only when the adapter's effective label for the drive, or a later
     * transport-mode event, is DRIVER; it controls the footer, gesture locking and what the share
     * image contains. mIsInteractiveMode guards startInteractiveMode and stopInteractiveMode so
     * that each one only runs from the opposite state.
     */
    boolean mIsScored = false;
    boolean mIsInteractiveMode = false;

    boolean mIsForeground;
    /**
     * mIsForeground is true between onResume and onPause. mPositionedCamera becomes true on the
     * first call to setVisibleCoordinateBounds and is never reset in this class.
     */
    boolean mPositionedCamera;

    /**
     * Built lazily by getTransparentIcon and then shared by every midpoint marker, so the bitmap
     * is decoded only once per fragment. mIconFactory is set in configureUI and must exist before
     * any marker icon is made.
     */
    Icon mTransparentIcon;
    IconFactory mIconFactory = null;

    Drive mCurrentDrive = null;
    DateFormat mTimeFormatter;

    RelativeLayout mMainLayout;
    ViewGroup mTransparentLayer, mMapTripSummaryContainer;
    ViewGroup mDriveEventInfoLayout;
    ViewGroup mTripSummary, mDriveEventInfoContainer;
    LoadMapTask loadMapTask;

    View mPoweredBy;
    RatingBar mRatingBar, mRatingBarLow, mRatingBarMedium;

    ImageView mNavigationLeft, mNavigationRight, mNextMarkerLeft, mNextMarkerRight;
    RelativeLayout mCenterMapButton;
    DisplayIssue mLastIssueShown;
    TextView mEventName;
    RatingBar mCategoryRating;
    RatingBar mCategoryRatingLow;
    RatingBar mCategoryRatingMedium;
    TextView mEventNumber, mEventDescription;

    ViewGroup mCategoryRatingContainer;
    ProgressDialog mProgress = null;

    ViewGroup mFooterAnimated;

    // Re-enables the map gestures once posted through mHandler.
    Runnable mEnableGestures;

    {
        // The runnable does not hold a map reference; it asks mMapView for the map when it runs,
        // so it works with whichever MapView is attached at that moment. It is created in an
        // instance initializer so that it exists before configureUI creates mHandler.
        mEnableGestures = new Runnable() {
            @Override
            public void run() {
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(MapboxMap mapboxMap) {
                        CLog.d(TAG, "enabling gestures");
                        mapboxMap.getUiSettings().setAllGesturesEnabled(true);
                    }
                });
            }
        };
    }

    /**
     * Created in configureUI on the thread that calls it, and only used to delay or cancel
     * mEnableGestures.
     */
    Handler mHandler;

    /**
     * Index in mTripAdapter of the drive shown. The paging methods set it together with
     * mCurrentDrive, and showTrip checks it against getCount before drawing anything.
     */
    int mAdapterPosition = 0;
    FamilyTripAdapter mTripAdapter;
    DriveLink mLink;
    MapView mMapView;

    public FamilyMapTripFragment() {
    }

    /**
     * Used when the full Drive is already loaded; mLink stays null, so showTrip never takes its
     * download path for this instance.
     */
    public static FamilyMapTripFragment newInstance(int tripIndex, Drive drive, FamilyTripAdapter adapter) {
        FamilyMapTripFragment f = new FamilyMapTripFragment();
        f.mAdapterPosition = tripIndex;
        f.mCurrentDrive = drive;
        f.mTripAdapter = adapter;
        return f;
    }

    /**
     * When the link already holds its drive this falls through to the Drive factory. Otherwise
     * only the link is stored and mCurrentDrive stays null, which makes showTrip pull the data and
     * wait for it before drawing.
     */
    public static FamilyMapTripFragment newInstance(int tripIndex, DriveLink link, FamilyTripAdapter adapter) {
        if (link.driveAvailable()) {
            return newInstance(tripIndex, link.getDrive(), adapter);
        }
        FamilyMapTripFragment f = new FamilyMapTripFragment();
        f.mAdapterPosition = tripIndex;
        f.mLink = link;
        f.mTripAdapter = adapter;
        return f;
    }


    /**
     * Sets the inherited layout, title and analytics fields during onCreate, before any view
     * exists, so that they are in place when the base fragment builds its view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_map_trip2;
        mTitleResId = R.string.menu_map_trip;
        mAnalyticsTitle = getString(R.string.analytics_trip_summary);
    }

    /**
     * Caches every view used later and wires the trip navigation and footer analytics. It needs
     * mFragmentView and mActivity, which is why onActivityCreated calls it and not onCreate. The
     * MapView is not in this layout: it is the activity's shared instance and is only added to
     * mMainLayout in onResume.
     */
    protected void configureUI(Bundle savedInstanceState) {
        mHandler = new Handler();
        mMainLayout = (RelativeLayout) mFragmentView.findViewById(R.id.mapTripLayout);
        mMapView = mActivity.getMapView();

        // The activity's MapView can still hold markers from an earlier screen, so they are
        // cleared before this trip draws its own.
        removeAllAnnotations();

        mIconFactory = IconFactory.getInstance(mActivity);

        mFragmentView.findViewById(R.id.classification_fab).setVisibility(View.GONE);

        mFooterAnimated = (ViewGroup) mFragmentView.findViewById(R.id.mapFooterAnimated);

        mCenterMapButton = (RelativeLayout) mFragmentView.findViewById(R.id.centerMapButton);

        // left/right navigation view for trips.
        mNavigationLeft = (ImageView) mFragmentView.findViewById(R.id.mapNavigationLeft);
        mNavigationRight = (ImageView) mFragmentView.findViewById(R.id.mapNavigationRight);
        mNavigationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Backward-Trips", 0);
                onSwipeLeft();
            }
        });
        mNavigationRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Forward-Trips", 0);
                onSwipeRight();
            }
        });


        mTripSummary = (ViewGroup) mFragmentView.findViewById(R.id.mapTripSummary);
        mPoweredBy = mFragmentView.findViewById(R.id.poweredByText);
        // rating bar for trip level.
        mRatingBar = (RatingBar) mFragmentView.findViewById(R.id.driveRatingBarHigh);
        mRatingBarLow = (RatingBar) mFragmentView.findViewById(R.id.driveRatingLow);
        mRatingBarMedium = (RatingBar) mFragmentView.findViewById(R.id.driveRatingMedium);
        mMapTripSummaryContainer = (FrameLayout) mFragmentView.findViewById(R.id.mapTripSummaryContainer);
        mDriveEventInfoContainer = (RelativeLayout) mFragmentView.findViewById(R.id.driveEventInfoContainer);

        // Controls for map event info (interactive mode)
        mDriveEventInfoLayout = (LinearLayout) mFragmentView.findViewById(R.id.driveEventInfo);
        mEventNumber = (TextView) mFragmentView.findViewById(R.id.event_number);
        mEventDescription = (TextView) mFragmentView.findViewById(R.id.event_description);
        mEventName = (TextView) mFragmentView.findViewById(R.id.event_name);
        mCategoryRating = (RatingBar) mFragmentView.findViewById(R.id.category_rating);
        mCategoryRatingLow = (RatingBar) mFragmentView.findViewById(R.id.category_rating_low);
        mCategoryRatingMedium = (RatingBar) mFragmentView.findViewById(R.id.category_rating_medium);
        mCategoryRatingContainer = (ViewGroup) mFragmentView.findViewById(R.id.category_rating_container);

        mNextMarkerLeft = (ImageView) mFragmentView.findViewById(R.id.prev_marker_arrow);
        mNextMarkerRight = (ImageView) mFragmentView.findViewById(R.id.next_marker_arrow);

        mTransparentLayer = (ViewGroup) mFragmentView.findViewById(R.id.transparent_overlay);

        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        // The click listener only sends analytics; the touch listener below returns false, so
        // touches are not consumed and the click still fires. A single tap therefore sends two
        // swipe events (down and up) as well as one tap event.
        mFooterAnimated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Trip-Score-Summary", 0);
            }
        });
        mFooterAnimated.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_swipe, "Trip-Score-Summary", 0);
                        break;
                }
                return false;
            }
        });


    }

    /**
     * The order matters: super runs first so the base fragment has its activity and view ready,
     * and only then does configureUI look up views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");
        configureUI(savedInstanceState);
    }


    // This function here allows the view to interact with the left/right navigation.
    void onSwipeRight() {
        gotoNextPage(mAdapterPosition + 1);
    }

    // Recursively find the first drive with a label (ie. not tagOnly) and update the UI with it.
    private void gotoNextPage(final int position) {
        // Walks forward from position and skips drives whose tagOnly flag is true. For example, if
        // rows 4 and 5 are tag-only and 6 is not, a swipe from row 3 ends on row 6. At the end of
        // the adapter it only hides progress and stays on the current trip.
        if (position < mTripAdapter.getCount()) {
            DriveLink newLink = mTripAdapter.getItem(position);
            if (newLink.driveAvailable()) {
                Drive drive = newLink.getDrive();
                if (drive.tagOnly != null && drive.tagOnly) {
                    gotoNextPage(position + 1);
                } else {
                    // The position and drive are updated before showTrip, which reads both.
                    // hideProgress runs after it because this branch can also be reached from the
                    // asynchronous callback below, which showed the dialog.
                    mCurrentDrive = drive;
                    mAdapterPosition = position;
                    removeAllAnnotations();
                    showTrip(false);
                    hideProgress();
                }
            } else {
                // We don't have the detailed data on hand, so we need to wait for it to download.
                Observer<Drive> onDriveChosenSubscriber = new Observer<Drive>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Drive drive) {
                        // A downloaded drive that turns out to be tag-only makes the walk carry on
                        // to the next row, possibly through another download, while the progress
                        // dialog stays up until a drive is finally shown, an error occurs or the
                        // end is reached.
                        if (drive.tagOnly != null && drive.tagOnly) {
                            gotoNextPage(position + 1);
                        } else {
                            hideProgress();
                            mCurrentDrive = drive;
                            mAdapterPosition = position;
                            removeAllAnnotations();
                            showTrip(false);
                        }
                    }

                    @Override
                    public void onError(Throwable err) {
                        CLog.e(TAG, "Failure to ");
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {

                    }
                };
                // Shows the dialog first, then asks the link to fetch the data and subscribes for
                // the result, so the UI stays blocked until onNext or onError hides it again.
                showProgress();
                newLink.pullDriveData();
                newLink.onDriveAvailable(onDriveChosenSubscriber);
            }
        } else {
            CLog.v(TAG, "onSwipeRight: out of bounds");
            hideProgress();
        }
    }

    /**
     * Pages backwards using the same rules as onSwipeRight, starting from the row just before the
     * current one.
     */
    void onSwipeLeft() {
        gotoPrevPage(mAdapterPosition - 1);
    }

    // Recursively go up the list of drives until we find one that is not tagOnly
    // and hence has a label.
    private void gotoPrevPage(final int position) {
        // Mirrors gotoNextPage in the other direction: tag-only rows are skipped by recursion,
        // missing data is downloaded behind the progress dialog, and a negative position simply
        // hides progress and leaves the current trip in place.
        if (position >= 0) {
            final DriveLink newLink = mTripAdapter.getItem(position);
            if (newLink.driveAvailable()) {
                Drive drive = newLink.getDrive();
                if (drive.tagOnly != null && drive.tagOnly) {
                    gotoPrevPage(position - 1);
                } else {
                    hideProgress();
                    mCurrentDrive = drive;
                    mAdapterPosition = position;
                    removeAllAnnotations();
                    showTrip(false);
                }
            } else {
                Observer<Drive> onDriveChosenSubscriber = new Observer<Drive>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Drive drive) {
                        if (drive.tagOnly != null && drive.tagOnly) {
                            gotoPrevPage(position - 1);
                        } else {
                            hideProgress();
                            mCurrentDrive = drive;
                            mAdapterPosition = position;
                            removeAllAnnotations();
                            showTrip(false);
                        }
                    }

                    @Override
                    public void onError(Throwable err) {
                        if (err instanceof Exception)
                            CLog.e(TAG, "Failure going to prev page", (Exception) err);
                        else
                            CLog.e(TAG, "Failure going to prev page");
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {

                    }
                };
                showProgress();
                newLink.pullDriveData();
                newLink.onDriveAvailable(onDriveChosenSubscriber);
            }
        } else {
            CLog.v(TAG, "onSwipeRight: out of bounds");
            hideProgress();
        }
    }

    /**
     * Runs once the map is ready, so a call made before the map has loaded still clears the
     * markers when it does.
     */
    void removeAllAnnotations() {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                mapboxMap.removeAnnotations();
            }
        });
    }


    /**
     * Draws a trip without scores as a single route polyline in the route slot, plus start and end
     * markers from its first and last locations. With no locations it adds an empty polyline and
     * no markers.
     */
    void updateMapUnscored(Drive mapTrip, MapUnscoredTrip trip, List<MarkerOptions> markers, MultiLineSegment[] lines) {
        CLog.v(TAG, "updateMapUnscored start");
        List<Position> pointsList = new ArrayList<>();
        if (null != trip && null != trip.locations && 0 != trip.locations.size()) {
            // put all the points into the route segment
            for (SimpleLocation l : trip.locations) {
                pointsList.add(Position.fromLngLat(l.getLongitude(), l.getLatitude()));
            }
            // mark the start and end of the trip
            markers.add(getStartEndMarker(true, trip.locations.get(0)));
            markers.add(getStartEndMarker(false, trip.locations.get(trip.locations.size() - 1)));
        }
        lines[ROUTE_INDEX].addLine(pointsList);
        CLog.v(TAG, "updateMapUnscored end");
    }

    /**
     * Fills the given collections for a scored trip, all of which belong to the calling
     * LoadMapTask. The route, speeding, estimated and distraction polylines go into lines; start,
     * end, event and midpoint markers go into markers; the issues to step through go into issues,
     * ordered by time; and every midpoint issue goes into allSpeedingDistractionMarkers. It runs
     * on the background thread and does not touch the map.
     */
    void updateMapScored(Drive drive, FamilyScoredTrip scoredTrip,
            List<MarkerOptions> markers, MultiLineSegment[] lines, List<DisplayIssue> issues, HashSet<DisplayIssue> allSpeedingDistractionMarkers) {
        CLog.v(TAG, "updateMapScored start");
        // With no scored trip, which happens when getScoredDrive fails, or with no waypoints,
        // nothing is added at all: there is no route and no start or end markers, and the
        // collections stay as they were.
        if (null == scoredTrip || null == scoredTrip.waypoints || 0 == scoredTrip.waypoints.size()) {
            CLog.v(TAG, "updateMapScored end");
            return;
        }

        List<Position> pointsList = new ArrayList<>();

        List<DisplayIssue> speedingIssues = new ArrayList<>();
        List<DisplayIssue> distractionIssues = new ArrayList<>();

        // An array is used so the loop can look one waypoint ahead by index. That index is also
        // passed to MultiLineSegment.add, where it decides whether a point continues the current
        // polyline.
        MapWaypoint[] waypoints = new MapWaypoint[scoredTrip.waypoints.size()];
        waypoints = scoredTrip.waypoints.toArray(waypoints);
        for (int waypointIndex = 0; waypointIndex < waypoints.length; waypointIndex++) {
            MapWaypoint waypoint = waypoints[waypointIndex];
            Position waypointPosition = Position.fromLngLat(waypoint.lon, waypoint.lat);
            pointsList.add(waypointPosition);

            // A midpoint marker is placed on each pair of neighbouring waypoints, from the first
            // waypoint up to the one before the last. The first waypoint of the pair decides
            // whether the pair counts as speeding or distracted.
            if (waypointIndex < waypoints.length - 1) {
                MapWaypoint nextWaypoint = waypoints[waypointIndex + 1];
                addTransparentMarker(waypoint, nextWaypoint, markers, speedingIssues, distractionIssues, allSpeedingDistractionMarkers);
            }

            // Each of the three speeding levels goes into the same speeding line, so the levels
            // are only told apart in the marker text and severity, not by line colour.
            switch (waypoint.primaryLineType) {
                case SPEEDING_LOW:
                case SPEEDING_MEDIUM:
                case SPEEDING_HIGH:
                    lines[SPEEDING_INDEX].add(waypointIndex, waypointPosition);
                    break;
                case ESTIMATED:
                    lines[ESTIMATED_INDEX].add(waypointIndex, waypointPosition);
                    break;
                default:
                    break;
            }

            if (waypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED) {
                lines[DISTRACTION_INDEX].add(waypointIndex, waypointPosition);
            }

            // When the type changes at the next waypoint, the next point is added to the current
            // stretch so that the coloured line reaches the start of the following section and
            // leaves no gap. For example, waypoints 2 and 3 are speeding and 4 is not: the
            // speeding line gets points 2, 3 and 4. If waypoint 4 is also speeding but at another
            // level, it is added here as index 4 and then again in its own iteration, where the
            // repeated index starts a new polyline.
            if (waypointIndex < waypoints.length - 1) {
                MapWaypoint nextWaypoint = waypoints[waypointIndex + 1];
                if (waypoint.primaryLineType != nextWaypoint.primaryLineType) {
                    Position position = Position.fromLngLat(nextWaypoint.lon, nextWaypoint.lat);
                    switch (waypoint.primaryLineType) {
                        case SPEEDING_LOW:
                        case SPEEDING_MEDIUM:
                        case SPEEDING_HIGH:
                            lines[SPEEDING_INDEX].add(waypointIndex + 1, position);
                            break;
                        case ESTIMATED:
                            lines[ESTIMATED_INDEX].add(waypointIndex + 1, position);
                            break;
                        default:
                            break;
                    }
                }
                if (waypoint.secondaryLineType != nextWaypoint.secondaryLineType) {
                    if (waypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED) {
                        Position position = Position.fromLngLat(nextWaypoint.lon, nextWaypoint.lat);
                        lines[DISTRACTION_INDEX].add(waypointIndex + 1, position);
                    }
                }
            }
        }

        // put all the points into the route segment
        lines[0].addLine(pointsList);

        // mark the start and end of the trip
        if (null != drive.start) {
            // The start and end markers come from the drive record, not from the first and last
            // waypoint, and each one is skipped when its point is null.
            markers.add(getStartEndMarker(true, drive.start.ts.getTime(), new LatLng(drive.start.lat, drive.start.lon)));
        }
        if (null != drive.end) {
            markers.add(getStartEndMarker(false, drive.end.ts.getTime(), new LatLng(drive.end.lat, drive.end.lon)));
        }

        // add the events (hard braking, hard acc, hard corner, ...)
        if (null != scoredTrip.events) {
            // Every event that getMarker can render becomes both a map marker and an issue with
            // magnitude 1. Event types that getMarker does not handle return null and are left out
            // of both lists.
            for (Drive.Event event : scoredTrip.events) {
                MarkerOptions markerOptions = getMarker(event);
                if (null != markerOptions) {
                    markers.add(markerOptions);
                    issues.add(new DisplayIssue(getEventType(event), event.ts.getTime(), markerOptions, 1));
                }
            }
        }

        // don't add the speeding/distraction issues if the trip already has a speeding or phone motion event.
        boolean phoneMoved = false;
        // Any speeding or phone-motion event in the trip is enough to suppress the synthetic
        // midpoint issues. Their transparent markers are still on the map and can still be tapped;
        // they are just not added to the list used for stepping through issues.
        if (scoredTrip.events != null) {
            for (Drive.Event event : scoredTrip.events) {
                if ( getEventType(event) == MapEventType.PHONE_MOVED || getEventType(event) ==  MapEventType.SPEEDING)
                    phoneMoved = true;
            }
        }

        // if there is no such event, but there is a speeding or distraction issue, create a marker for it
        if ( !phoneMoved ) {
            // Each list is sorted by DisplayIssue.compareTo, most severe first, so the cut below
            // keeps the worst stretches. Those kept get a visible icon in place of the transparent
            // one; markers that are not kept stay invisible.
            if (speedingIssues.size() > 0 || distractionIssues.size() > 0) {
                Collections.sort(speedingIssues);
                Collections.sort(distractionIssues);
                // The condition i <= 3 keeps up to four issues from each list. For example, with
                // six speeding issues, items 0 to 3 are kept and 4 and 5 are not.
                for (int i = 0; i < speedingIssues.size() && i <= 3; i++) {
                    DisplayIssue issue = speedingIssues.get(i);
                    issue.marker.setIcon(getIcon(R.drawable.map_marker_speeding));
                    issues.add(speedingIssues.get(i));
                }

                for (int i = 0; i < distractionIssues.size() && i <= 3; i++) {
                    DisplayIssue issue = distractionIssues.get(i);
                    issue.marker.setIcon(getIcon(R.drawable.map_marker_distraction));
                    issues.add(distractionIssues.get(i));
                }
            }
        }

        // The final order is by timestamp, oldest first, so stepping with the arrows follows the
        // drive in time. The comparator returns the millisecond difference cast to int.
        if (issues != null && issues.size() > 0) {
            Collections.sort(issues, new Comparator<DisplayIssue>() {
                @Override
                public int compare(@NonNull DisplayIssue displayIssue, @NonNull DisplayIssue t1) {
                    return (int) (displayIssue.ts - t1.ts);
                }
            });
        }

        CLog.v(TAG, "updateMapScored end");
    }

    /**
     * Adapts a SimpleLocation to the timestamp-and-LatLng overload so both start and end markers
     * are built in one place.
     */
    MarkerOptions getStartEndMarker(boolean start, SimpleLocation location) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        return getStartEndMarker(start, location.getTimestamp(), position);
    }

    /**
     * Picks the start or end drawable and title. The snippet is the local time of ts, formatted
     * with mTimeFormatter, which showTrip sets to the drive's own time zone.
     */
    MarkerOptions getStartEndMarker(boolean start, long ts, LatLng position) {
        int iconResId = start ? R.drawable.map_marker_start : R.drawable.map_marker_end;
        String title = start ? getString(R.string.mapTripStart) : getString(R.string.mapTripEnd);
        String snippet = null;
        Date displayDateTime;
        // A timestamp of 0 leaves the snippet null, and the info window adapter then hides the
        // description line.
        if (ts != 0) {
            displayDateTime = new Date(ts);
            snippet = mTimeFormatter.format(ts);
        }

        Bitmap anchored = getCenteredIcon(iconResId);
        Icon icon = mIconFactory.fromBitmap(anchored);
        return new MarkerOptions().position(position)
                .title(title).snippet(snippet).icon(icon);
    }

    /**
     * Treats event_type as the ordinal position in MapEventType, so the server's numbering must
     * match the enum's declaration order.
     */
    MapEventType getEventType(Drive.Event event) {
        return MapEventType.values()[event.event_type];
    }

    /**
     * Builds the marker for one event: its title reflects the type and whether it is severe or
     * minor, and its snippet is a message built from the best data the event carries. It returns
     * null for any type other than the five handled, and callers treat that as "skip this event".
     */
    MarkerOptions getMarker(Drive.Event event) {
        String message = "";
        float speedDelta = event.speedDeltaKmh;
        // A missing speed becomes -1 so that the fallback message below can detect it. A missing
        // limit falls back to the measured speed. For example, speedKmh 80 with no limit gives
        // speedLimit 80.
        double speedKph = event.speedKmh != null ? event.speedKmh : -1;
        double speedLimit = event.speedLimitKmh != null ? event.speedLimitKmh : speedKph;
        String units = getString(R.string.mapTripkph);
        // The factor 0.621371 converts km/h to mph. The sign is kept, so a missing speed of -1
        // becomes about -0.62 and still counts as missing below.
        if (mActivity.isMilesPreferred()) {
            speedDelta *= .621371f;
            speedLimit *= .621371f;
            speedKph *= .621371;
            units = getString(R.string.mapTripmph);
        }

        String dateString = mTimeFormatter.format(event.ts);

        int iconResId;
        int titleResId;

        MapEventType type = getEventType(event);
        switch (type) {
            case HARD_ACCEL:
                iconResId = R.drawable.map_marker_accel;
                // The speed-change wording is preferred and needs a non-zero delta and a positive
                // duration. Otherwise the raw value is divided by 9.80665 and shown in g; a value
                // of 4.9 gives about 0.5 g. If neither condition holds, the message stays empty
                // and the default text is used.
                if (0 != speedDelta && event.durationForSpeedDeltaSec > 0) {
                    message = String.format(getString(R.string.mapTripEventAcc), dateString, speedDelta, units, event.durationForSpeedDeltaSec);
                } else if (0 != event.value.doubleValue() && event.durationSec > 0) {
                    // acceleration expressed in g
                    message = String.format(getString(R.string.mapTripEventG), dateString, event.value.doubleValue() / 9.80665, event.durationSec);
                }
                titleResId = R.string.mapTripLegendAcceleration;
                if (event.isSevere) titleResId = R.string.mapTripSevereAcceleration;
                else if (event.minor) titleResId = R.string.mapTripMinorAcceleration;

                break;
            case HARD_BRAKE:
                iconResId = R.drawable.map_marker_braking;
                if (0 != speedDelta && event.durationForSpeedDeltaSec > 0) {
                    message = String.format(getString(R.string.mapTripEventBrake), dateString, speedDelta, units, event.durationForSpeedDeltaSec);
                } else if (0 != event.value.doubleValue() && event.durationSec > 0) {
                    message = String.format(getString(R.string.mapTripEventG), dateString, event.value.doubleValue() / 9.80665, event.durationSec);
                }
                titleResId = R.string.mapTripLegendBraking;
                if (event.isSevere) titleResId = R.string.mapTripSevereBraking;
                else if (event.minor) titleResId = R.string.mapTripMinorBraking;
                break;
            case HARD_TURN:
                iconResId = R.drawable.map_marker_cornering;
                // The cornering text needs a non-zero turn rate and a known speed above zero.
                // After a miles conversion the speed argument is already in mph, to match units.
                if (null != event.turnDps && 0 != event.turnDps.floatValue() && speedKph > 0) {
                    message = String.format(getString(R.string.mapTripEventCorner), dateString, event.turnDps, speedKph, units);
                } else if (0 != event.value.doubleValue() && event.durationSec > 0) {
                    message = String.format(getString(R.string.mapTripEventG), dateString, event.value.doubleValue() / 9.80665, event.durationSec);
                }
                titleResId = R.string.mapTripLegendCornering;
                if (event.isSevere) titleResId = R.string.mapTripSevereCornering;
                else if (event.minor) titleResId = R.string.mapTripMinorCornering;
                break;
            case SPEEDING:
                iconResId = R.drawable.map_marker_speeding;
                titleResId = R.string.mapTripSpeedingTitle;
                // Uses the default locale so the whole-number limit and speed are formatted with
                // the user's digits. The limit comes before the measured speed, the same order as
                // in the midpoint markers.
                message = String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippet), dateString, (int) Math.round(speedLimit), (int) Math.round(speedKph));
                break;
            case PHONE_MOVED:
                // Phone motion sets no message of its own, so it always ends up with the default
                // text that follows.
                titleResId = R.string.mapTripLegendPhoneMotion;
                iconResId = R.drawable.map_marker_distraction;
                break;
            default:
                CLog.w(TAG, "unknown event type " + type + " " + event);
                return null;
        }


        // Used when no type-specific message was built. A speed of zero or more is printed with
        // its units; a missing speed, which is negative at this point, uses the variant without a
        // speed.
        if (message.isEmpty()) {
            if (speedKph >= 0) {
                message = String.format(getString(R.string.mapTripEventDefault), dateString, speedKph, units);
            } else {
                message = String.format(getString(R.string.mapTripEventDefaultNoSpeed), dateString, units);
            }
        }

        LatLng position = new LatLng(event.lat, event.lon);

        return new MarkerOptions()
                .position(position)
                .title(getString(titleResId)).snippet(message)
                .icon(getIcon(iconResId));
    }

    /**
     * Creates a new icon from the centred bitmap on each call; only the transparent icon is
     * cached.
     */
    private Icon getIcon(int iconResId) {
        Bitmap anchored = getCenteredIcon(iconResId);
        return mIconFactory.fromBitmap(anchored);
    }

    /**
     * Reuses a source with the same id if the style already has one and only replaces its GeoJSON.
     * This means that showing another trip on the same map updates the existing sources instead of
     * adding duplicates.
     */
    private void addGeoJsonSource(String id, MultiLineSegment segment, MapboxMap mapboxMap) {
        // check if the source exists or not.
        GeoJsonSource source = mapboxMap.getSourceAs(id);
        if ( source == null) {
            source = new GeoJsonSource(id);
            mapboxMap.addSource(source);
        }
        source.setGeoJson(segment.featureCollection);
    }

    /**
     * Draws one MultiLineSegment into the fixed source and layer for layerIndex. crunch must have
     * run first, because the source is filled from segment.featureCollection. It returns true when
     * the segment holds at least one polyline, and the caller uses that to tell whether anything
     * was drawn.
     */
    private boolean addLine(int layerIndex, MultiLineSegment line, MapboxMap mapboxMap) {
        String layerId = "cmt-layer-" + layerIndex;
        String sourceId = "cmt-source-" + layerIndex;

        addGeoJsonSource(sourceId, line, mapboxMap);


        // The layer is created and styled only once per map style. On later trips only the source
        // data changes, and the colour and width set here stay the same.
        LineLayer layer = (LineLayer) mapboxMap.getLayerAs(layerId);
        if ( layer == null) {
            layer = new LineLayer(layerId, sourceId);

            @ColorRes int color = R.color.map_waypoints;
            float width = 5;
            // Lines are 5 wide by default and in the waypoint colour. Distraction is 10 wide in
            // the exterior colour, and the extra index 4 is 5 wide in the interior colour, so
            // phone motion shows as a narrower line inside a wider band.
            switch (layerIndex) {
                case DISTRACTION_INDEX:
                    color = R.color.map_phone_motion_exterior;
                    width = 10;
                    break;
                case ROUTE_INDEX:
                    break;
                case ESTIMATED_INDEX:
                    color = R.color.map_inferred;
                    break;
                case SPEEDING_INDEX:
                    color = R.color.map_speeding;
                    break;
                case LINE_SEGMENT_TYPES:
                    color = R.color.map_phone_motion_interior;
                    break;
            }

            int layerColor = ContextCompat.getColor(mActivity.getApplicationContext(), color);
            layer.setProperties(
                    PropertyFactory.lineWidth(width),
                    PropertyFactory.lineColor(layerColor)
            );

            // When the style has that road label layer, the trip lines go below it so the road
            // names stay readable. Otherwise the line goes on top of the whole style.
            if (mapboxMap.getLayer("road-label-small") != null) {
                mapboxMap.addLayerBelow(layer, "road-label-small");
            } else {
                mapboxMap.addLayer(layer);
            }
        }

        // The distraction geometry is drawn a second time through index 4, using a source and
        // layer of its own but the same segment. The return value of that call is ignored.
        if ( layerIndex == DISTRACTION_INDEX ) {
            addLine(LINE_SEGMENT_TYPES, line, mapboxMap); // an internal line
        }
        // The route slot always holds one polyline once updateMapScored has got past its empty
        // check, so for a trip with waypoints this is true at least for index 0.
        return line.lines.size() > 0;
    }

    /**
     * Creates a tiny marker positioned at the point halfway between two waypoints. This allows
     * the user to touch anywhere along a highlighted (speeding or distraction) portion of the route.
     *
     * @param prevWaypoint The first point of the pair of points that make up the highlighted line
     * @param waypoint The second point in the pair of points that make up the highlighted line
     * @param markers The manually added markers. This function will create and add the new marker.
     */
    void addTransparentMarker(MapWaypoint prevWaypoint, MapWaypoint waypoint, List<MarkerOptions> markers,
                              List<DisplayIssue> speedingIssues, List<DisplayIssue> distractionIssues,
                              HashSet<DisplayIssue> allSpeedingDistractionMarkers) {

        // speeding and/or distracted
        boolean speeding = (prevWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_HIGH || prevWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM || prevWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_LOW)
                && (prevWaypoint.speedLimitKmh > 0 && prevWaypoint.maxSpeedKmh > 0);
        // A pair counts as speeding only when its first waypoint has one of the three speeding
        // levels and both its limit and its maximum speed are positive. A speeding waypoint with a
        // missing limit therefore gets a marker only if it is also distracted.
        boolean distracted = prevWaypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED;
        if ( !( distracted || speeding )) {
            CLog.v(TAG, "No speeding or distraction info in waypoint=" + prevWaypoint);
            return;
        }
        // All times, speeds and the severity come from the first waypoint of the pair; the second
        // one only adds its position to the midpoint.
        String dateString = mTimeFormatter.format(prevWaypoint.ts);

        MapEventType type = MapEventType.SPEEDING;
        double speedKph = prevWaypoint.speedLimitKmh;
        String units = getString(R.string.mapTripkph);
        double maxSpeedKph = prevWaypoint.maxSpeedKmh;
        // Severity is computed in km/h before any unit conversion. For example, a limit of 50 and
        // a maximum of 65 give 1.3, and this number is later used to rank stretches and pick the
        // worst ones.
        double severity = maxSpeedKph / speedKph;
        if (mActivity.isMilesPreferred()) {
            speedKph *= .621371;
            maxSpeedKph *= .621371;
            units = getString(R.string.mapTripmph);
        }

        // Speeding alone keeps the default title and type. Speeding together with distraction
        // keeps the type SPEEDING but uses the combined title. Distraction alone switches both the
        // title and the type to phone motion.
        int titleResId = R.string.mapTripSpeedingTitle; // by default...
        if ( speeding && distracted ) {
            titleResId = R.string.mapTripSpeedingAndDistractionTitle;
        } else if ( distracted ) {
            titleResId = R.string.mapTripLegendPhoneMotion;
            type = MapEventType.PHONE_MOVED;
        }

        String message;
        // The speeding text shows the limit, then the maximum speed, both rounded and in the
        // user's units. A distracted stretch without speeding shows the maximum speed, or the
        // variant without a speed when the maximum is negative.
        if ( speeding ) {
            message = String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippet), dateString, (int) Math.round(speedKph), (int) Math.round(maxSpeedKph));
        } else if (maxSpeedKph >= 0) {
            message = String.format(getString(R.string.mapTripEventDefault), dateString, maxSpeedKph, units);
        } else {
            message = String.format(getString(R.string.mapTripEventDefaultNoSpeed), dateString, units);
        }

        // Create/add transparent marker
        LatLng latLng = midPoint(prevWaypoint.lat, prevWaypoint.lon, waypoint.lat, waypoint.lon);
        // The marker is invisible but can be tapped. updateMapScored may later give it a visible
        // icon if it is among the worst issues kept.
        MarkerOptions o = new MarkerOptions().position(latLng)
                .title(getString(titleResId))
                .snippet(message).icon(getTransparentIcon());
        markers.add(o);

        // use the ratio of max speed to speed limit as a "severity" so we can pick the most serious ones.
        DisplayIssue issue = new DisplayIssue(type, prevWaypoint.ts.getTime(), o, severity);
        // Every midpoint issue is put in the set, even those that addIssue merges away, so a tap
        // on any invisible marker can still be matched in onMarkerClick. A pair that is both
        // speeding and distracted goes into the distraction list.
        allSpeedingDistractionMarkers.add(issue);
        List<DisplayIssue> list = distracted ? distractionIssues : speedingIssues;
        addIssue(issue, list, latLng);
    }

    /**
     * Merges nearby midpoints so that a long stretch does not produce one issue per waypoint pair.
     * Only the last entry is compared, which works because callers add issues in route order.
     */
    private void addIssue(DisplayIssue issue, List<DisplayIssue> list, LatLng latLng) {
        DisplayIssue lastInList = null;
        if ( list.size() > 0 ) {
            lastInList = list.get(list.size() - 1);
        }
        if ( lastInList == null ) {
            list.add(issue);
        } else {
            LatLng lastLatLng = lastInList.marker.getPosition();
            // A new issue is added only when it lies more than 500 metres from the last one kept.
            // Within that distance, the last entry takes the new marker and magnitude if the new
            // one is more severe. For example, 1.2 followed by 1.4 at 200 m leaves a single entry
            // with 1.4. The marker that loses stays in markers and so stays on the map.
            if ( latLng.distanceTo(lastLatLng) > 500 ) { // invent a reasonable distance from the last one so we don't tag a long section
                list.add(issue);
            } else {
                // if it's more severe, replace the last one.
                if (lastInList.magnitude < issue.magnitude) {
                    lastInList.set(issue.marker, issue.magnitude);
                }
            }
        }
    }

    /**
     * Rounds d to the nearest multiple of closest. For example, 17 with 5 gives 5 × round(3.4) =
     * 15, and 18 gives 5 × round(3.6) = 20.
     */
    public static int round(double d, int closest) {
        return (int) (closest * Math.round(d / closest));
    }

    /**
     * Returns the great-circle midpoint of two coordinates in degrees, working in radians inside.
     * Worked example: (0, 0) and (0, 90) give dLng = π/2, bx = 0 and by = 1, so lat3 = atan2(0,
     * √2) = 0 and lng3 = atan2(1, 1) = π/4, which is 45°.
     */
    public static LatLng midPoint(double lat1, double lng1, double lat2, double lng2) {

        double dLng = Math.toRadians(lng2 - lng1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lng1 = Math.toRadians(lng1);

        double bx = Math.cos(lat2) * Math.cos(dLng);
        double by = Math.cos(lat2) * Math.sin(dLng);
        double lat3 = Math.atan2(
                Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + bx) * (Math.cos(lat1) + bx) + by * by));
        double lng3 = lng1 + Math.atan2(by, Math.cos(lat1) + bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lng3));
    }

    /**
     * Requires mIconFactory, so it can only be used after configureUI has run.
     */
    Icon getTransparentIcon() {
        if (null == mTransparentIcon) {
            mTransparentIcon = mIconFactory.fromResource(R.drawable.transparent_square);
        }
        return mTransparentIcon;
    }

    /**
     * One entry the user can step through or tap: a map event, or a speeding or distraction
     * stretch. The magnitude ranks issues and the timestamp orders them; marker and magnitude can
     * be replaced by set when addIssue merges a more severe neighbour.
     */
    class DisplayIssue implements Comparable<DisplayIssue> {
        double magnitude = 1;
        final MapEventType eventType;
        final long ts;
        MarkerOptions marker;

        public DisplayIssue(MapEventType eventType, long ts, MarkerOptions marker, double mag) {
            this.eventType = eventType;
            this.ts = ts;
            this.marker = marker;
            this.magnitude = mag;
        }
        // for a list that starts at the worst and finishes with the mildest
        @Override
        public int compareTo(@NonNull DisplayIssue another) {
            // Sorts by magnitude in descending order, so a list sorted with it runs, for example,
            // 1.4, 1.1, 1.0.
            if ( this.magnitude > another.magnitude ) {
                return -1;
            } else if ( this.magnitude == another.magnitude ) {
                return 0;
            }
            return 1;
        }

        @Override
        public boolean equals(Object o) {
            // Two issues are equal when their marker options and event types are equal.
            // issues.contains and issues.indexOf in showIssue rely on this to find where a tapped
            // issue sits in the list.
            DisplayIssue other = (DisplayIssue) o;
            return this.marker.equals(other.marker) && this.eventType == other.eventType;
        }

        /**
         * Lets addIssue upgrade the existing entry in place, so its position in the list and its
         * timestamp stay the same.
         */
        public void set(MarkerOptions newMarker, double mag) {
            this.marker = newMarker;
            this.magnitude = mag;
        }
    }

    /**
     * Collects polylines for one line type and turns them into a single GeoJSON feature. index
     * remembers the waypoint index of the last point added, so add can tell whether the next point
     * continues the same stretch.
     */
    private class MultiLineSegment {
        FeatureCollection featureCollection;
        int index = -1;
        List<Position> line = null;
        List<List<Position>> lines = new ArrayList<>();

        void add(int index, Position point) {
            // A point joins the current polyline only if its index is exactly one more than the
            // previous one. For example, add(3, a), add(4, b), add(7, c) gives [[a, b], [c]]. A
            // repeated index also starts a new polyline.
            if ( line == null || index != this.index + 1 ) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(point);
            this.index = index;
        }

        void addLine(List<Position> line) {
            lines.add(line);
        }

        /**
         * Freezes the collected polylines into featureCollection, which addGeoJsonSource reads. It
         * must run after all points are added and before addLine; an empty list still produces a
         * feature with no lines.
         */
        void crunch() {
            MultiLineString multiLineString = MultiLineString.fromCoordinates(lines);
            Feature feature = Feature.fromGeometry(multiLineString);
            featureCollection = FeatureCollection.fromFeatures(new Feature[]{feature});
        }
    }

    /**
     * Builds the map content for one drive. doInBackground computes the trip and fills the lists,
     * onProgressUpdate fits the camera early, and onPostExecute draws everything and wires the
     * interactive controls. showTrip cancels the previous task before starting a new one, so only
     * the latest drive's results are meant to be drawn.
     */
    private class LoadMapTask extends AsyncTask<Void, MapTrip, MapTrip> {

        final Drive trip;
        LatLngBounds latLngBounds;
        List<MarkerOptions> markers;
        List<DisplayIssue> issues;
        MultiLineSegment[] lines;
        HashSet<DisplayIssue> allSpeedingDistractionMarkers;
        int mDisplayIssueIndex;

        /**
         * One empty segment is made per line slot so that updateMapScored can add to any slot
         * without checking for null. The issue index starts at 0, so the first tap shows the
         * earliest issue.
         */
        public LoadMapTask(Drive mapTrip) {
            this.trip = mapTrip;
            markers = new ArrayList<>();
            issues = new ArrayList<>();
            lines = new MultiLineSegment[LINE_SEGMENT_TYPES];
            for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                lines[i] = new MultiLineSegment();
            }
            /**
             * Tracks all placed points of interest (speeding, phone motion). This allows markers to be added consistent
             * ways (tap around center point, or on a line segment in the map) for the two sources while always being able
             * to get the same data.
             */
            allSpeedingDistractionMarkers = new HashSet<>();
            /**
             * This is the index of the next issue that will be highlighted.
             */
            mDisplayIssueIndex = 0;
        }

        @Override
        protected void onPostExecute(MapTrip mapTrip) {
            // Results that arrive while the fragment is not visible are dropped, since the views
            // and the shared map may belong to another screen by then.
            CLog.v(TAG, "onPostExecute displaying, visible=" + FamilyMapTripFragment.this.isVisible());
            if (!FamilyMapTripFragment.this.isVisible()) {
                return;
            }
            // A null result means getScoredDrive threw an exception. Tapping no longer opens
            // interactive mode, the re-centre button is hidden, and the user sees a no-data
            // message.
            if (null == mapTrip) {
                CLog.v(TAG, "onPostExecute: mapTrip is null");
                mTransparentLayer.setOnTouchListener(null);

                mCenterMapButton.setVisibility(View.GONE);
                toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
                return;
            }

            // All drawing is done once the map is ready. Each listener set below captures this
            // task's lists, so they answer for the drive this task loaded.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull final MapboxMap mapboxMap) {
                    mTransparentLayer.bringToFront();
                    mTransparentLayer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Map-Static", 0);
                            if (!isAdded()) {
                                return false;
                            }

                            // The first tap only switches into interactive mode, with gestures
                            // enabled after a 500 ms delay. It then shows the issue at
                            // mDisplayIssueIndex and zooms to it, or a no-events state when the
                            // list is empty. The touch is not consumed because the listener
                            // returns false.
                            if (!mIsInteractiveMode) {
                                enableGestures(mapboxMap, 500);
                                startInteractiveMode();
                                mEventName.setText(R.string.mapTripNoEvents);
                                if ( issues.isEmpty() ) {
                                    mNextMarkerRight.setVisibility(View.GONE);
                                    mNextMarkerLeft.setVisibility(View.GONE);
                                    mCategoryRatingContainer.setVisibility(View.GONE);
                                    mEventNumber.setVisibility(View.GONE);
                                } else {
                                    // With one issue there is nothing to step to, so both arrows
                                    // are hidden; with two or more they are shown.
                                    if ( issues.size() == 1 ) {
                                        mNextMarkerRight.setVisibility(View.GONE);
                                        mNextMarkerLeft.setVisibility(View.GONE);
                                    } else {
                                        // assume 2 or more
                                        mNextMarkerRight.setVisibility(View.VISIBLE);
                                        mNextMarkerLeft.setVisibility(View.VISIBLE);
                                    }
                                    // The per-category star rating is only shown when the account
                                    // does not use isTwScoring.
                                    if (!mModel.getAccountManager().isTwScoring()) {
                                        mCategoryRatingContainer.setVisibility(View.VISIBLE);
                                    } else {
                                        mCategoryRatingContainer.setVisibility(View.GONE);
                                    }
                                    mEventNumber.setVisibility(View.VISIBLE);
                                    showIssue(issues.get(mDisplayIssueIndex), mapboxMap);
                                    zoomToIssue(issues.get(mDisplayIssueIndex), mapboxMap);
                                }
                            }
                            // show the re-center button
                            mCenterMapButton.setVisibility(View.VISIBLE);
                            return false;
                        }
                    });

                    // Adds every marker collected in the background, including the invisible
                    // midpoint markers.
                    if (markers.size() > 0) {
                        for (MarkerOptions markerOptions : markers) {
                            mapboxMap.addMarker(markerOptions);
                        }
                    }

                    // firstPass stays true only when no slot drew a polyline. Each slot is still
                    // drawn even after one has returned true, because the loop does not stop
                    // early.
                    boolean firstPass = true;
                    for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                        boolean added = addLine(i, lines[i], mapboxMap);
                        if ( added )
                            firstPass = false;
                    }

                    if ( !firstPass ) { // if any line was drawn
                        mCenterMapButton.setVisibility(View.GONE);
                        mCenterMapButton.bringToFront();
                        mFooterAnimated.bringToFront();
                        // When something was drawn for a scored trip, the map starts locked, and
                        // gestures only come back after the overlay tap starts interactive mode.
                        if ( mIsScored )
                            disableGestures(mapboxMap);
                    }

                    mNextMarkerLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPrevIssue(mapboxMap);
                        }
                    });
                    mNextMarkerRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showNextIssue(mapboxMap);
                        }
                    });

                    // The tapped marker is matched against the listed issues first, which updates
                    // the event counter. If there is no match, it is matched against every
                    // midpoint issue, which shows the details without a counter. The camera then
                    // faces north and pans to the marker. Returning false lets the map still open
                    // the marker's info window.
                    mapboxMap.setOnMarkerClickListener( new MapboxMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick( Marker clickedMarker ) {
                            CLog.v(TAG, "onShowMarker");
                            boolean found = false;
                            for(DisplayIssue issue : issues ) {
                                Marker marker = getMarker(issue.marker, mapboxMap);
                                if ( marker.equals(clickedMarker)) {
                                    showIssue(issue, mapboxMap);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                for(DisplayIssue issue : allSpeedingDistractionMarkers ) {
                                    Marker marker = getMarker(issue.marker, mapboxMap);
                                    if ( marker.equals(clickedMarker)) {
                                        showIssue(issue, mapboxMap);
                                        break;
                                    }
                                }
                            }
                            // The camera is reset and moved even when the tapped marker matched no
                            // issue, such as a start or end marker.
                            mapboxMap.resetNorth();
                            mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(clickedMarker.getPosition()), CAMERA_SCROLL_QUICK);
                            mCenterMapButton.setVisibility(View.VISIBLE);
                            return false;
                        }
                    });

                    mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(@NonNull LatLng point) {
                            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Interactive", 0);
                        }
                    });

                    // Supplies a custom info window made from the marker's title and snippet. An
                    // empty or null snippet hides the description, and the feedback line is always
                    // hidden.
                    mapboxMap.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {

                        @Nullable
                        @Override
                        public View getInfoWindow(@NonNull Marker marker) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.map_marker_info_window, null);

                            // Set title
                            TextView titleView = (TextView) view.findViewById(R.id.infowindow_title);
                            titleView.setText(marker.getTitle());

                            TextView descriptionView = (TextView) view.findViewById(R.id.infowindow_description);
                            String descriptionStr = marker.getSnippet();
                            if ( descriptionStr != null && !descriptionStr.isEmpty() ) {
                                descriptionView.setText(descriptionStr);
                            } else {
                                // if it's null or empty, hide the description
                                descriptionView.setVisibility(View.GONE);
                            }

                            // Hide feedback text
                            TextView feedbackView = (TextView) view.findViewById(R.id.infowindow_feedback);
                            feedbackView.setVisibility(View.GONE);
                            return view;
                        }
                    });

                    // Fits the trip's bounds again with the quick animation. Because it returns
                    // true on every touch event, a single press can start the fit more than once.
                    mCenterMapButton.setOnTouchListener( new View.OnTouchListener(){
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Realign", 0);
                            setVisibleCoordinateBounds(latLngBounds, true);
                            return true;
                        }
                    });
                }
            });

        }

        /**
         * Wraps around: after the last issue it goes back to the first. It needs at least one
         * issue, which is why the arrows are hidden for an empty list.
         */
        public void showNextIssue(MapboxMap mapboxMap) {
            mDisplayIssueIndex++;
            if ( mDisplayIssueIndex >= issues.size() ) {
                mDisplayIssueIndex = 0;
            }
            showIssue(issues.get(mDisplayIssueIndex), mapboxMap);
            zoomToIssue(issues.get(mDisplayIssueIndex), mapboxMap);
        }

        /**
         * Wraps backwards, so stepping back from the first issue goes to the last.
         */
        public void showPrevIssue(MapboxMap mapboxMap) {
            mDisplayIssueIndex--;
            if ( mDisplayIssueIndex < 0 ) {
                mDisplayIssueIndex = issues.size() - 1;
            }
            showIssue(issues.get(mDisplayIssueIndex), mapboxMap);
            zoomToIssue(issues.get(mDisplayIssueIndex), mapboxMap);
        }
        /**
         * Finds the live Marker for a set of options by title and position, because the map keeps
         * its own Marker objects. The first match is returned, or null when there is none.
         */
        public Marker getMarker(MarkerOptions markerOptions, MapboxMap mapboxMap) {
            Marker findMarker = new Marker(markerOptions);
            List<Marker> markers = mapboxMap.getMarkers();
            for(Marker m : markers ) {
                if ( m.getTitle().equals(findMarker.getTitle()) && m.getPosition().equals(findMarker.getPosition())) {
                    return m;
                }
            }
            return null;
        }

        // Shows the details of a display issue in the event info panel.
        public void showIssue(DisplayIssue issue, MapboxMap mapboxMap) {
            MarkerOptions markerOptions = issue.marker;
            // Listed issues update mDisplayIssueIndex, so the arrows continue from the tapped
            // issue, and show "n of total" counting from 1. Issues only in the midpoint set hide
            // the counter.
            if (issues.contains(issue)) {
                mDisplayIssueIndex = issues.indexOf(issue);
                mEventNumber.setVisibility(View.VISIBLE);
                mEventNumber.setText(String.format(getString(R.string.mapTripEventNumber), mDisplayIssueIndex + 1, issues.size()));
            } else {
                mEventNumber.setVisibility(View.GONE);
            }
            showRating(issue.eventType);

            mEventName.setText( markerOptions.getTitle());

            mLastIssueShown = issue;

        }

        /**
         * Pans to the issue and selects its marker once the camera arrives. Arrival is detected by
         * comparing coordinates cut to two decimals: a target of 45.678 becomes 4567, and any
         * camera target that also truncates to 4567 matches. The listener then removes itself, so
         * it fires only once.
         */
        public void zoomToIssue(DisplayIssue issue, MapboxMap mapboxMap) {
            final MarkerOptions markerOptions = issue.marker;
            final LatLng p = markerOptions.getPosition();
            final int targetLat = (int) (p.getLatitude() * 100);
            final int targetLon = (int) (p.getLongitude() * 100);
            mapboxMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    int lat = (int) (position.target.getLatitude()*100);
                    int lon = (int) (position.target.getLongitude()*100);
                    if ( lat == targetLat && lon == targetLon ) {
                        mapboxMap.setOnCameraChangeListener(null);
                        mapboxMap.selectMarker(getMarker(issue.marker, mapboxMap));
                    }
                }
            });
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(markerOptions.getPosition()), CAMERA_SCROLL_QUICK);
        }

        /**
         * Picks the drive's star rating for the issue's category, or 0 for any other type, and
         * shows it on the tier bar that matches its value.
         */
        public void showRating(MapEventType type) {
            final float rating;
            switch (type) {
                case HARD_ACCEL:
                    rating = trip.starRatingAccel;
                    break;
                case HARD_BRAKE:
                    rating = trip.starRatingBrake;
                    break;
                case HARD_TURN:
                    rating = trip.starRatingTurn;
                    break;
                case SPEEDING:
                    rating = trip.starRatingSpeeding;
                    break;
                case PHONE_MOVED:
                    rating = trip.starRatingPhoneMotion;
                    break;
                default:
                    rating = 0;
            }

            // split up the rating bar as the other rating bars.
            if (rating <= DwApp.RATING_LOW) {
                // The same three tiers are used as for the trip rating in showTrip: at or below
                // RATING_LOW uses the low bar, at or below RATING_MEDIUM the medium bar, and
                // anything higher the normal one. Only one bar is visible at a time.
                mCategoryRatingLow.setRating(rating);
                mCategoryRatingLow.setVisibility(View.VISIBLE);
                mCategoryRating.setVisibility(View.GONE);
                mCategoryRatingMedium.setVisibility(View.GONE);
            } else if (rating <= DwApp.RATING_MEDIUM) {
                mCategoryRatingMedium.setRating(rating);
                mCategoryRatingMedium.setVisibility(View.VISIBLE);
                mCategoryRating.setVisibility(View.GONE);
                mCategoryRatingLow.setVisibility(View.GONE);
            } else {
                mCategoryRating.setRating(rating);
                mCategoryRating.setVisibility(View.VISIBLE);
                mCategoryRatingLow.setVisibility(View.GONE);
                mCategoryRatingMedium.setVisibility(View.GONE);
            }
        }

        /**
         * Runs off the UI thread and reads mCurrentDrive through getScoredDrive. If a new trip is
         * shown before this runs, it reads the newer drive while trip still refers to the drive
         * this task was given.
         */
        @Override
        protected MapTrip doInBackground(Void... voids) {
            CLog.i(TAG, "LoadMapTask " + StringUtils.getShortenedString(trip.id) + " ");

            // Progress is published before the slower waypoint work so the camera can start moving
            // to the trip's bounds while the lines are still being built.
            FamilyScoredTrip scoredTrip = getScoredDrive();
            // post the bounding box of the trip (so we can configure the map view) before attempting to add all the waypoints, etc.
            publishProgress(scoredTrip);

            // A null scoredTrip is passed on as is; updateMapScored then adds nothing, and
            // onPostExecute takes its no-data branch.
            updateMapScored(trip, scoredTrip, markers, lines, issues, allSpeedingDistractionMarkers);

            // Each segment is crunched here, on the background thread, so onPostExecute only hands
            // finished feature collections to the map.
            for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                lines[i].crunch();
            }
            return scoredTrip;
        }

        @Override
        protected void onProgressUpdate(MapTrip... params) {
            // The bounding box is turned into corner points, northeast first and then southwest. A
            // single-point trip gives an empty span, which is logged but still used for the
            // camera.
            MapTrip mapTrip = params[0];
            CLog.v(TAG, "onProgressUpdate setting bounds, visible=" + FamilyMapTripFragment.this.isVisible());
            if (!FamilyMapTripFragment.this.isVisible()) {
                return;
            }
            if (mapTrip != null) {
                latLngBounds = new LatLngBounds.Builder()
                        .include(new LatLng(mapTrip.boundingBox.maxLat, mapTrip.boundingBox.maxLon)) // Northeast
                        .include(new LatLng(mapTrip.boundingBox.minLat, mapTrip.boundingBox.minLon)) // Southwest
                        .build();
                CLog.v(TAG, "setVisibleCoordinateBounds file");
                if (latLngBounds.isEmptySpan()) {
                    CLog.w(TAG, "latLngBounds: empty span");
                }

                mMapView.setVisibility(View.VISIBLE);
                setVisibleCoordinateBounds(latLngBounds, false);
            } else {
                CLog.v(TAG, "LoadMapTask not displaying");
                // Without trip data the bounds become a zero-width strip along longitude −180,
                // from latitude −85 to 85. Touch handlers are removed and the no-data message is
                // shown here as well.
                latLngBounds = new LatLngBounds.Builder()
                        .include(new LatLng(-85, -180)) // Southwest
                        .include(new LatLng(85, -180))  // Northwest
                        .build();
                // No touch
                mMapView.setOnTouchListener(null);
                mMapView.setVisibility(View.VISIBLE);
                mTransparentLayer.setOnTouchListener(null);
                toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
                setVisibleCoordinateBounds(latLngBounds, false);
            }
        }
    }

    /**
     * Fits the map to the bounds while leaving room for the summary above and the footer below.
     * For example, a 200 px summary gives 280 px of top padding and a 150 px footer gives 165 px
     * of bottom padding, with 100 px on each side. Because the heights are read at run time, views
     * that are not laid out yet give 0.
     */
    void setVisibleCoordinateBounds(final LatLngBounds latLngBounds, final boolean userInitiated) {
        mPositionedCamera = true;
        CLog.v(TAG, "setVisibleCoordinateBounds " + latLngBounds);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                double factorHeader = 1.4;
                double factorFooter = 1.1;
                int heightFooterAnimated = mFooterAnimated.getHeight();
                int heightSummary = mMapTripSummaryContainer.getHeight();
                int paddingHeader = (int) ( factorHeader * heightSummary);
                int paddingFooter = (int) ( factorFooter * heightFooterAnimated);
                int paddingLandscape =  CAMERA_ZOOM_PADDING;
                int duration = userInitiated ? CAMERA_SCROLL_QUICK : CAMERA_SCROLL_SLOW;
                mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingLandscape, paddingHeader, paddingLandscape, paddingFooter), duration);
            }
        });
    }

    @Subscribe
    public void onTransportModeChanged(UserTransportationMode mode) {
        // Comes from the event bus. A mode of DRIVER makes the trip scored and shows the footer,
        // while any other mode hides it.
        mIsScored = (mode == UserTransportationMode.DRIVER);
        updateScoreBreakdown();
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                getString(R.string.analytics_action_trip_modechanged)+mode.toString());
    }

    /**
     * When a trip is not scored, the footer is hidden and any touch listener is removed from the
     * MapView.
     */
    void updateScoreBreakdown() {
        if ( mIsScored ) {
            mFooterAnimated.setVisibility(View.VISIBLE);
        } else {
            mFooterAnimated.setVisibility(View.GONE);
            mMapView.setOnTouchListener(null);
        }
    }

    /**
     * Hides the summary, footer and transparent overlay and shows the event panel, and a tap on
     * that panel ends the mode again. The arrows are brought to the front last so they stay above
     * the panel.
     */
    void startInteractiveMode() {
        if ( mIsInteractiveMode ) return;

        CLog.v(TAG, "startInteractiveMode");

        mIsInteractiveMode = true;

        // The up-navigation icon is tinted pink while interactive mode lasts; stopInteractiveMode
        // sets the plain icon back.
        Drawable orig = ContextCompat.getDrawable(mActivity, R.drawable.ic_clear_white_24dp);
        int color = ContextCompat.getColor(mActivity, R.color.pink_color);
        orig = CommonUtils.getTintedDrawable(mActivity, orig, color);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(orig);

        mFooterAnimated.setVisibility(View.GONE);

        mTransparentLayer.setVisibility(View.GONE);
        mMapTripSummaryContainer.setVisibility(View.GONE);
        mDriveEventInfoContainer.setVisibility(View.VISIBLE);
        mDriveEventInfoContainer.setAlpha(.8f);
        mDriveEventInfoContainer.bringToFront();
        mDriveEventInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopInteractiveMode();
            }
        });
        mNextMarkerLeft.bringToFront();
        mNextMarkerRight.bringToFront();
    }

    /**
     * Undoes startInteractiveMode: the overlay, summary and footer return, the panel and re-centre
     * button are hidden, and the map deselects markers, stops waiting for camera arrival and is
     * locked again.
     */
    void stopInteractiveMode() {
        if (!mIsInteractiveMode) return;
        CLog.v(TAG, "stopInteractiveMode");

        mActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        mIsInteractiveMode = false;

        mFooterAnimated.setVisibility(View.VISIBLE);

        mTransparentLayer.setVisibility(View.VISIBLE);

        mMapTripSummaryContainer.setVisibility(View.VISIBLE);

        mDriveEventInfoLayout.setOnClickListener(null);
        mDriveEventInfoContainer.setVisibility(View.GONE);

        mCenterMapButton.setVisibility(View.GONE);

        // Disabling runs after the map is ready, and it cancels any enable still pending from the
        // overlay tap, so the map is left locked.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                mapboxMap.deselectMarkers();
                mapboxMap.setOnCameraChangeListener(null);
                disableGestures(mapboxMap);
            }
        });

        // Runs last so that an unscored trip hides the footer again, even though it was just made
        // visible.
        updateScoreBreakdown();
    }

    /**
     * Removing the callback first means repeated taps keep a single pending enable, which fires
     * delayMillis after the last call. The mapboxMap argument is not used; the runnable looks up
     * the map itself.
     */
    private void enableGestures(MapboxMap mapboxMap, long delayMillis) {
        mHandler.removeCallbacks(mEnableGestures);
        mHandler.postDelayed(mEnableGestures, delayMillis);
    }

    /**
     * Cancels any pending enable before locking, so a delayed enable can't switch gestures back on
     * after this call.
     */
    private void disableGestures(MapboxMap mapboxMap) {
        mHandler.removeCallbacks(mEnableGestures);
        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(false);
    }



    /**
     * Multiplies by the screen density; for example, 16 dp on a density-2 screen gives 32 px.
     */
    public int dpToPixel(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                mActivity.getResources().getDisplayMetrics()
        );
    }


    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;
        // Attach map
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mapTripSummaryContainer);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A view can only have one parent, so the activity's shared MapView is added here and
        // removed in onPause. The summary is brought to the front so it sits above the map.
        mMainLayout.addView(mMapView, p);
        mMapTripSummaryContainer.bringToFront();
        showTrip(true);
    }

    /**
     * Reuses the current dialog when one exists and only shows it if it is hidden. hideProgress
     * sets the field to null, so the next call creates a new dialog.
     */
    void showProgress() {
        if ( mProgress == null ) {
            mProgress = new ProgressDialog(mActivity);
            mProgress.show();
        } else if ( !mProgress.isShowing() ) {
            mProgress.show();
        }
    }

    /**
     * Safe to call repeatedly, including when no dialog was ever shown.
     */
    void hideProgress() {
        if ( mProgress != null && mProgress.isShowing() )
            mProgress.dismiss();
        mProgress = null;
    }

    void showTrip( boolean isResume ) {
        // Entry point for drawing the trip at mAdapterPosition. When the adapter has shrunk so
        // that the position is out of range, it leaves interactive mode and pops this screen off
        // the back stack.
        if (mAdapterPosition >= mTripAdapter.getCount() || mAdapterPosition<0) {
            CLog.w(TAG, "onResume: trips changed and now we are out of bounds postion=" + mAdapterPosition + " count=" + mTripAdapter.getCount());
            // pop the stage off the stack..
            stopInteractiveMode();
            mActivity.popBackStack(false);
            return;
        }

        // Only an instance created from a DriveLink without its data reaches this branch. It
        // downloads the drive, shows progress, and returns; onNext stores the drive and calls
        // showTrip again, which then takes the normal path.
        if ( mCurrentDrive == null ) {
            if (!mLink.driveAvailable()) {
                Observer<Drive> onDriveChosenSubscriber = new Observer<Drive>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Drive drive) {
                        hideProgress();
                        mCurrentDrive = drive;
                        mTimeFormatter.setTimeZone(FrontendUtilities.getTimeZomeFromOffset(mCurrentDrive.utc_offset));
                        showTrip(isResume);
                    }

                    @Override
                    public void onError(Throwable err) {
                        hideProgress();
                        if (err instanceof Exception) {
                            Exception ex = (Exception) err;
                            CLog.e(TAG, "Errors retrieving data for current drive", ex);
                        } else {
                            CLog.e(TAG, "Errors retrieving data for current drive");
                        }

                        String error;
                        if (err instanceof UnknownHostException) {
                            error = mActivity.getResources().getString(R.string.family_error_no_network);
                        } else {
                            error = mActivity.getResources().getString(R.string.family_error_generic_system);
                        }
                        error = mActivity.getResources().getString(R.string.family_error_profile_show_trip,
                                error);
                        mActivity.toast(TAG, error, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onComplete() {
                    }
                };
                // The fetch is requested and the subscriber attached before the dialog is shown,
                // so a result that comes back at once is still handled.
                mLink.pullDriveData();
                mLink.onDriveAvailable(onDriveChosenSubscriber);
                showProgress();
                return;
            }
            // Data already on the link is used directly and no download happens.
            mCurrentDrive = mLink.getDrive();
            mTimeFormatter.setTimeZone(FrontendUtilities.getTimeZomeFromOffset(mCurrentDrive.utc_offset));
        }

        Drive tripData = mCurrentDrive;


        // Use the time zone saved at the time the trip occurred, not the current device setting
        mTimeFormatter.setTimeZone(FrontendUtilities.getTimeZomeFromOffset(tripData.utc_offset));

        // The action bar title is the trip's start time, formatted in the drive's own time zone.
        mActivity.setActionBarTitle(mTripAdapter.formatDateTime(tripData.start.ts, false, FrontendUtilities.getTimeZomeFromOffset(tripData.utc_offset)));

        // changed the visibility of the RatingBar.
        if ( tripData.starRating <= DwApp.RATING_LOW ) {
            // The trip rating is shown on one of three bars depending on its tier, and the other
            // two are hidden.
            mRatingBarLow.setVisibility(View.VISIBLE);
            mRatingBarLow.setRating(tripData.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        } else if ( tripData.starRating <= DwApp.RATING_MEDIUM ) {
            mRatingBarMedium.setVisibility(View.VISIBLE);
            mRatingBarMedium.setRating(tripData.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarLow.setVisibility(View.GONE);
        } else {
            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating(tripData.starRating);
            mRatingBarLow.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        }

        // free up prev task
        if ( loadMapTask != null ) {
            // Cancelling stops the older task from drawing over the new trip. Its onPostExecute is
            // then not called.
            loadMapTask.cancel(true);
        }
        loadMapTask = new LoadMapTask(tripData);
        loadMapTask.execute();
        // The summary and score breakdown are filled right away from the drive, while the map
        // keeps loading in the task.
        mTripAdapter.fillView(tripData, mTripSummary, null, mAdapterPosition, true);
        FamilyScoreBreakdownAdapter scoreAdapter = new FamilyScoreBreakdownAdapter(mActivity, mCurrentDrive);
        View backNav = mFragmentView.findViewById(R.id.mapScoreBreakdown);
        scoreAdapter.fillViews(backNav);

        // mIsScored has to be set before updateScoreBreakdown runs, which shows or hides the
        // footer based on it.
        if (mTripAdapter.getEffectiveLabel(mCurrentDrive) == UserTransportationMode.DRIVER)
            mIsScored = true;
        else
            mIsScored = false;
        updateScoreBreakdown();
    }

    /**
     * Leaves interactive mode and takes the shared MapView out of this layout, so the activity can
     * attach it elsewhere; onResume adds it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsForeground = false;
        stopInteractiveMode();
        mMainLayout.removeView(mMapView);
        hideProgress();
    }



    @Override
    public void onDetach() {
        super.onDetach();
        if (loadMapTask != null)
            loadMapTask.cancel(true);
    }

    @Override
    public boolean onBackPressed() {
        // While interactive mode is on, back only ends it and returns true so the screen stays;
        // otherwise it returns false and the back press continues as normal.
        if ( mIsInteractiveMode ) {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Close-Interactive", 0);
            stopInteractiveMode();
            return true;
        }

        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Back-Trips-Menu", 0);
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem share = menu.findItem(R.id.menu_share);
        if (null != share) {
            share.setVisible(mActivity.isShareEnabled());
            if (mActivity.isShareEnabled()) {
                share.setTitle(mMarketing.resolve("SHARE_TITLE_MAP").text);
            }
        }

        // Bulk edit is hidden when trip labeling is on or when business/private labels are off,
        // and left as it was otherwise.
        MenuItem bulkEdit = menu.findItem(R.id.menu_bulk_edit);
        if (bulkEdit != null) {
            if (getResources().getBoolean(R.bool.enableTripLabeling) || !mActivity.getResources().getBoolean(R.bool.enableBusinessPrivateLabels))
                bulkEdit.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the share and edit menus; onPrepareOptionsMenu then decides which items can be
        // seen.
        inflater.inflate(R.menu.menu_share, menu);
        inflater.inflate(R.menu.menu_context_edit, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_share) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_trip_share));

            // Shares one image: the toolbar, with the map snapshot below it and an overlay that
            // depends on the current mode.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull MapboxMap mapboxMap) {
                    mapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap map) {
                            // take a screenshot of the header
                            Bitmap header = mActivity.takeViewScreenshot(mActivity.findViewById(R.id.toolbar));
                            // create a bigger bitmap to hold them all
                            Bitmap combined = Bitmap.createBitmap(map.getWidth(), header.getHeight() + map.getHeight(), Bitmap.Config.ARGB_8888);
                            // The canvas is as wide as the map and as tall as the toolbar plus the
                            // map, for example 150 + 1000 = 1150 px. A footer 200 px high is then
                            // drawn at y = 950 so that it sits on the bottom edge of the map.
                            Canvas canvas = new Canvas(combined);
                            canvas.drawBitmap(header, 0f, 0f, null);
                            canvas.drawBitmap(map, 0f, header.getHeight(), null);

                            // In interactive mode the summary is hidden, so only the event info
                            // panel is drawn at the bottom of the map (for scored trips).
                            if ( mIsInteractiveMode ) {
                                if ( mIsScored ) {
                                    View footer = mFragmentView.findViewById(R.id.driveEventInfoContainer);
                                    Bitmap f = mActivity.takeViewScreenshot(footer);
                                    canvas.drawBitmap(f, 0, header.getHeight() + map.getHeight() - f.getHeight(), null);
                                }

                            }
                            // Otherwise, the user just wants to share an overview of the map and
                            // hence we add all the summary items as well.
                            else {
                                View summary = mFragmentView.findViewById(R.id.mapTripSummaryContainer);
                                Bitmap s = mActivity.takeViewScreenshot(summary);
                                canvas.drawBitmap(s, 0f, header.getHeight(), null);

                                if ( mIsScored ) {
                                    View footer = mFragmentView.findViewById(R.id.mapFooterAnimated);
                                    Bitmap f = mActivity.takeViewScreenshot(footer);
                                    canvas.drawBitmap(f, 0, header.getHeight() + map.getHeight() - f.getHeight(), null);
                                }
                            }

                            // Interactive mode ends only after the screenshots are taken, so the
                            // image still shows the event panel that was on screen.
                            stopInteractiveMode();
                            mActivity.share(mMarketing.resolve("SHARE_TITLE_MAP").text,
                                    mMarketing.resolve("SHARE_URL").text,
                                    mMarketing.resolve("SHARE_TEXT_MAP").text, combined);
                        }
                    });
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Copies the drive's events and waypoints and computes a bounding box from the waypoint
     * latitudes and longitudes. With no waypoints the box stays at 0 on every side. Any exception
     * gives null, which the task shows as the no-data state.
     */
    public FamilyScoredTrip getScoredDrive() {
        List<Drive.Event> events = new ArrayList<Drive.Event>();
        List<MapWaypoint> waypoints = new ArrayList<MapWaypoint>();
        List<com.talvario.drivewell.model.types.LatLng> latLngs = new ArrayList<com.talvario.drivewell.model.types.LatLng>();
        float maxLon = 0f, minLon = 0f, maxLat = 0f, minLat = 0f;
        boolean first = true;
        try {
            if ( null != mCurrentDrive.events) {
                events.addAll(mCurrentDrive.events);
            }
            if (mCurrentDrive.waypoints != null) {
                for (Drive.Waypoint w : mCurrentDrive.waypoints) {
                    waypoints.add(w.toLegacy());
                    latLngs.add(new com.talvario.drivewell.model.types.LatLng(w.lat.floatValue(), w.lon.floatValue()));
                    // The first waypoint seeds all four limits, so the box always holds real
                    // coordinates and not the starting zeros; the checks that follow then widen
                    // it.
                    if ( first ) {
                        first = false;
                        minLat = maxLat = w.lat;
                        minLon = maxLon = w.lon;
                    }
                    if ( w.lat > maxLat ) maxLat = w.lat;
                    if ( w.lat < minLat ) minLat = w.lat;
                    if ( w.lon < minLon ) minLon = w.lon;
                    if ( w.lon > maxLon ) maxLon = w.lon;
                }
            }
            CLog.v(TAG, "driveID=" + mCurrentDrive.id + " wpCount=" + waypoints.size() + " ddWpCount=" + ( mCurrentDrive.waypoints != null ? mCurrentDrive.waypoints.size() : -1 ) );
            FamilyScoredTrip mapTrip = new FamilyScoredTrip( new BoundingBox(minLat, minLon, maxLat, maxLon), events, waypoints, latLngs);
            return mapTrip;
        } catch (Exception e) {
            // The drive id is logged together with the exception, and null is returned to
            // doInBackground.
            CLog.e(TAG, "cannot parse drive " + mCurrentDrive.id + " results", e);
            return null;
        }
    }

}
