/*
 * Shows the signed-in user's family group as a scrollable member list (name, admin label, score,
 * last drive location, avatar) and as a map with one pin per member's last drive end point.
 * Members arrive first through the argument bundle, then from GroupManager.synch, which onStart
 * starts and a bus FamilyStatusChanged event restarts. Each successful sync flows through
 * onSynchComplete into updateMemberAdapter, which rebuilds mMemberList and mColorIteratorIndexMap,
 * refreshes the list and calls updateMap. updateMap rebuilds the markers and the
 * position-to-profiles index that marker clicks read. Photo pins load asynchronously through
 * Picasso targets held in mMapPinTargetMap, and photo-less members get coloured abbreviation pins.
 * configureUI runs from onActivityCreated and must come before the lifecycle methods, which read
 * mLocationsView and mLoadingWidget.
 */
package com.talvario.drivewell.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Relationship;
import com.talvario.drivewell.types.groups.Score;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.widgets.ClickableLinearLayout;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for the family members page. mActivity, mFragmentView, mTitleResId and mLayoutResId are
 * inherited, and the constructor fills in the last two.
 */
public class FamilyManagementFragment extends DwFragment {
    public static final String TAG = "FamilyManagementFragment";

    /**
     * Swipe state of one member row. HIDING_DELETE is the resting state, SLIDING lasts while the
     * row's ValueAnimator runs, and SHOWING_DELETE holds once the delete area has been revealed.
     */
    enum MEMBER_ITEM_VIEW_STATE {
        SLIDING,
        SHOWING_DELETE,
        HIDING_DELETE
    }

    /**
     * Bundle key that getArgumentBundle writes and configureUI reads back as the initial member
     * list.
     */
    public static final String MEMBER_LIST_BUNDLE_ARGUMENT_KEY = "MEMBER_RELATIONSHIP_LIST";
    ArrayList<MemberProfile> mMemberList = new ArrayList<>();
    /**
     * Only members without a photo get an entry, numbered in list order. For example, profiles
     * [photo, no photo, no photo] give {1→0, 2→1}. The list row and the map pin both pass this
     * number to getIteratorColor, so a member's circle and pin share one colour.
     */
    HashMap<Integer, Integer> mColorIteratorIndexMap = new HashMap<>();    //index of mMemberList -> iter color index of mMemberList
    VerticalGridView mMemberListView;
    TextView mMemberCount;
    ImageButton mAddMemberButton;
    MemberViewAdapter mMemberViewAdapter;
    ProgressBar mLoadingWidget;
    MapView mLocationsView;
    MapboxMap mMapInterface;
    FrameLayout mMapContainer;
    /**
     * Padding in pixels that updateMap uses when fitting the camera to several pins. It is
     * recomputed from the map container's width on every layout change.
     */
    int mVisualPadding = 0;
    /**
     * Share of the container width used as padding. A 1080 px wide container gives (int)(0.2 ×
     * 1080) = 216 px.
     */
    float mVisualPaddingFraction = 0.2f;
    /**
     * Both display strings are static, so configureUI's resource lookup overwrites them for every
     * instance. Until then these literals are used.
     */
    public static String NO_SCORE_DISPLAY = "N/A";
    public static String NO_LOCATION_DISPLAY = "unavailable";
    /**
     * Set true by the first successful sync and not reset afterwards. It gates the leave-group
     * menu item in both onPrepareOptionsMenu and onOptionsItemSelected.
     */
    boolean mSynchCompleteP = false;
    /**
     * Keyed by marker LatLng, so members whose last drives ended at an equal position share one
     * list and one dialog. Marker clicks look up the clicked marker's position here, so any marker
     * added without an entry does not respond.
     */
    HashMap<LatLng, ArrayList<MemberProfile>> mMarkerIdToProfiles = new HashMap<>();
    /**
     * Keyed by member id. An entry lives from the Picasso request until its bitmap arrives, or
     * until onDestroyView clears the map.
     */
    HashMap<Integer, Target> mMapPinTargetMap = new HashMap<>();          //groupMemberId to Target
    /**
     * When true, the fragment forwards the MapView lifecycle calls (onCreate, onStart, onResume,
     * onPause, onStop, onLowMemory, onDestroy) itself. When false, every one of those forwards is
     * skipped, and the activity's view is placed in the container.
     */
    boolean mCreateLocalMapP = true; //true means create a localized map, false means share app map
    Geocoder mCoder;
    boolean mCanFindLocationsP = false; //does the phone API have the needed data to convert LatLng to text
    Subscriber mBaseSubscriber = new Subscriber();
    /**
     * Handle of the sync in flight. onNext and onError reset it to null, but onComplete leaves it
     * as is, and onPause disposes it. onResume reads it to choose between redrawing the map and
     * restarting a cancelled sync.
     */
    Disposable mDriveDisposable = null;

    public FamilyManagementFragment() {
        super();
        mTitleResId = R.string.family_members_fragment_title;
        mLayoutResId = R.layout.fragment_family_management;
    }

    public static FamilyManagementFragment newInstance() {
        FamilyManagementFragment fragment = new FamilyManagementFragment();
        return fragment;
    }

    /**
     * Builds the arguments a caller attaches before showing this fragment. The list is stored as a
     * parcelable list under MEMBER_LIST_BUNDLE_ARGUMENT_KEY.
     */
    public static Bundle getArgumentBundle(ArrayList<Relationship> memberRelationships) {
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(MEMBER_LIST_BUNDLE_ARGUMENT_KEY, memberRelationships);

        return arguments;
    }

    /**
     * Runs once per view creation from onActivityCreated. It reads the initial members, loads the
     * display strings, prepares the geocoder and the map, wires the list and the add button, and
     * finds the progress bar. The steps must stay ahead of onStart, because synchFamily there
     * shows mLoadingWidget.
     */
    protected void configureUI(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(MEMBER_LIST_BUNDLE_ARGUMENT_KEY)) {
            mMemberList = arguments.getParcelableArrayList(MEMBER_LIST_BUNDLE_ARGUMENT_KEY);

        } else {
            //this should not happen
            mMemberList = new ArrayList<>();
        }

        NO_SCORE_DISPLAY = getResources().getString(R.string.family_management_no_score_text);
        NO_LOCATION_DISPLAY = getResources().getString(R.string.family_management_no_location_geocode_text);

        // Without a geocoding backend, mCoder stays null and mCanFindLocationsP stays false.
        // updateLocationDisplay then shows NO_LOCATION_DISPLAY instead of calling mCoder.
        mCanFindLocationsP = Geocoder.isPresent();
        if (mCanFindLocationsP) {
            mCoder = new Geocoder(mActivity, Locale.getDefault());
        }

        //configure map
        mMapContainer = mFragmentView.findViewById(R.id.frm_family_map_container);

        // Starts the asynchronous map setup. The first updateMap can only run once onMapReady has
        // stored mMapInterface.
        setMapView(savedInstanceState);
        mMapContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mVisualPadding = (int) (mVisualPaddingFraction * v.getWidth());
            }
        });

        mMemberListView = mFragmentView.findViewById(R.id.vgv_family_members);
        mMemberCount = mFragmentView.findViewById(R.id.txt_member_count);
        mAddMemberButton = getAddButton();
        mAddMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("FamilyInviteNewMembersFragment");
            }
        });

        // Only the group administrator can invite members. Everyone else has the button removed
        // from the layout.
        if (!GroupManager.get().isAdministratorP()) {
            mAddMemberButton.setVisibility(View.GONE);

        } else {
            mAddMemberButton.setVisibility(View.VISIBLE);
        }
        mMemberViewAdapter = new MemberViewAdapter();
        mMemberListView.setAdapter(mMemberViewAdapter);
        // A copy is passed because updateMemberAdapter clears mMemberList before iterating its
        // argument. Passing mMemberList itself would iterate an emptied list and leave no members.
        if (mMemberList.size() > 0) {        //this will run in some edge cases
            updateMemberAdapter(new ArrayList<>(mMemberList));
        }

        mLoadingWidget = mFragmentView.findViewById(R.id.prg_loading);

        // Makes the fragment take part in the options menu, so onCreateOptionsMenu and
        // onPrepareOptionsMenu are called.
        setHasOptionsMenu(true);
    }

    protected void stopProgress() {
        mLoadingWidget.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items other components added before inflating this page's own menu, so only the
        // family menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_family_management, menu);
    }

    /**
     * Shows the spinner and asks GroupManager for the family's last drive, current score and
     * profile fields. The onSubscribe handle goes to mDriveDisposable so onPause can cancel it. A
     * result marks the sync complete and rebuilds the page. An error shows a toast and hides the
     * spinner, and completion hides it too.
     */
    private void synchFamily() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        GroupManager.get().synch(GroupManager.SynchType.FAMILY,
                new MemberProfile.SynchType[]{
                        MemberProfile.SynchType.LAST_DRIVE,
                        MemberProfile.SynchType.CURRENT_SCORE,
                        MemberProfile.SynchType.PROFILE_FIELDS},
                new Observer<GroupManager>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDriveDisposable = d;
                    }

                    @Override
                    public void onNext(GroupManager value) {
                        mDriveDisposable = null;
                        mSynchCompleteP = true;
                        // Invalidating the menu makes the system call onPrepareOptionsMenu again,
                        // which now enables the leave item because mSynchCompleteP is true.
                        mActivity.supportInvalidateOptionsMenu();
                        onSynchComplete(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDriveDisposable = null;
                        onSynchError(e);
                        mLoadingWidget.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        mLoadingWidget.setVisibility(View.GONE);

                    }
                });
    }

    @SuppressWarnings("ConstantConditions")
    private ImageButton getAddButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (FloatingActionButton) mFragmentView.findViewById(R.id.img_add_member);
        } else {
            return mFragmentView.findViewById(R.id.img_add_member);
        }
    }

    /**
     * Any failure while rebuilding from the sorted list is logged and rethrown as a
     * RuntimeException, so it propagates to the caller of onNext.
     */
    private void onSynchComplete(GroupManager manager) {
        try {
            updateMemberAdapter(manager.getScoreSortedFamilyMemberList());
        } catch (Exception ex) {
            CLog.e(TAG, "Failed to synch family members: \n" + ex.toString(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * An UnknownHostException is reported as a missing network. Every other Throwable gets the
     * generic system text, which is then formatted into the sync-failure message and shown as a
     * long toast.
     */
    private void onSynchError(Throwable e) {
        String cause = e instanceof UnknownHostException
                ? mActivity.getResources().getString(R.string.family_error_no_network)
                : mActivity.getResources().getString(R.string.family_error_generic_system);
        String errMsg = mActivity.getResources().getString(R.string.family_error_failed_synch_on_management_page, cause);
        mActivity.toast(TAG, errMsg, Toast.LENGTH_LONG);
    }

    /**
     * In local mode, picks a localized map style from the three-letter ISO 639 language code, then
     * creates the MapView with the saved state. For example, Locale.GERMANY gives "deu" and the
     * German style URL, while Japanese ("jpn") falls to the default locale style. Both the
     * bibliographic and terminology codes are listed (for example "fre" and "fra").
     */
    private void setMapView(final Bundle savedInstanceState) {
        if (mCreateLocalMapP) {
            String currentLocale = Locale.getDefault().getISO3Language();
            int styleStringId;

            switch (currentLocale) {
                case "fra":
                case "fre":    //french
                    styleStringId = R.string.mapbox_url_fr;
                    break;
                case "deu":
                case "ger":
                case "gem":
                case "gsw":
                case "nds":    //german
                    styleStringId = R.string.mapbox_url_de;
                    break;
                case "spa":    //spanish
                    styleStringId = R.string.mapbox_url_es;
                    break;
                case "eng":    //english
                    styleStringId = R.string.mapbox_url_en;
                    break;
                case "zho":
                case "chi":
                case "zhx":    //chinese
                    styleStringId = R.string.mapbox_url_zh;
                    break;
                default:    //other languages use the locale basemap
                    styleStringId = R.string.mapbox_url_locale;
                    break;
            }

            mLocationsView = mFragmentView.findViewById(R.id.map_group_member_locations);

            mLocationsView.setVisibility(View.VISIBLE);
            mLocationsView.setStyleUrl(mActivity.getString(styleStringId));
            mLocationsView.setVisibility(View.VISIBLE);

            // The MapView has to receive onCreate, with the saved state, before the later
            // lifecycle forwards from onStart onward.
            mLocationsView.onCreate(savedInstanceState);
        } else {
            // Shared mode takes the activity's map view and adds it to this fragment's container.
            // Since mCreateLocalMapP is false, no lifecycle calls are forwarded from here.
            mLocationsView = mActivity.getMapView();

            mMapContainer.addView(mLocationsView);
        }

        // When the map is ready, stores the map interface, installs the marker click listener, and
        // draws pins for whatever members are already loaded.
        mLocationsView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mMapInterface = mapboxMap;
                mMapInterface.getMarkerViewManager().setOnMarkerViewClickListener(getMarkerClickListener());

                updateMap();
            }
        });
    }

    /**
     * Rebuilds every pin from mMemberList. It returns early if the map isn't ready, the fragment
     * is detached, or the list is empty; in the empty case the old markers stay on the map.
     * Otherwise it clears the markers and the position index, adds one marker per member with a
     * valid last position, and moves the camera. The synchronized block keeps two rebuilds from
     * interleaving on this fragment.
     */
    private void updateMap() {
        synchronized (this) {
            if (mMapInterface == null || !isAdded()) {
                return;
            }

            if (mMemberList == null || mMemberList.size() <= 0) {
                //nothing to update
                return;
            }

            mMapInterface.clear();
            mMarkerIdToProfiles.clear();

            LatLngBounds.Builder llbBuilder = new LatLngBounds.Builder();

            Integer iteratorIndex;
            HashSet<LatLng> addedPositions = new HashSet<>();

            // Counts every member, including those skipped for lacking a position, so that it
            // stays equal to the list index used as the key in mColorIteratorIndexMap.
            int index = 0;
            for (MemberProfile profile : mMemberList) {
                if (hasValidLastPosition(profile)) {
                    DateTimePosition position = getLastPosition(profile);

                    final LatLng currentPosition = new LatLng(position.lat, position.lon);

                    // Bounds and the camera decision use distinct positions only. For example, two
                    // members parked at the same LatLng count as one position.
                    if (!addedPositions.contains(currentPosition)) {
                        addedPositions.add(currentPosition);
                        llbBuilder.include(currentPosition);

                    }

                    final MarkerViewOptions markerViewOptions = new MarkerViewOptions()
                            .position(currentPosition)
                            .title(GroupManager.getMemberAbv(profile));

                    // Photo pins are added only after Picasso delivers the bitmap, so they can
                    // appear after the camera has moved. Their mMarkerIdToProfiles entry also
                    // exists only from that moment.
                    if (profile.getPhotoUrl() != null) {
                        final Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // drawPin reads resources through the fragment, which requires it
                                // to still be added. A bitmap that arrives after the fragment is
                                // detached is dropped.
                                if (!isAdded()) {
                                    return;
                                }

                                Bitmap newBitmap = drawPin(bitmap);

                                Icon icon = IconFactory.getInstance(mActivity)
                                        .fromBitmap(newBitmap);

                                MarkerView marker = markerViewOptions.getMarker();
                                // An anchor of (0.5, 1) puts the bottom-centre of the bitmap,
                                // which is the pin's tip, on the coordinate.
                                marker.setAnchor(.5f, 1f);
                                marker.setIcon(icon);

                                mMapInterface.addMarker(markerViewOptions);
                                // Once the bitmap has arrived, the strong reference that kept this
                                // target alive is no longer needed.
                                mMapPinTargetMap.remove(profile.id);

                                LatLng markerPosition = markerViewOptions.getPosition();
                                ArrayList<MemberProfile> profileList = mMarkerIdToProfiles.get(markerPosition);
                                if (profileList == null) {
                                    profileList = new ArrayList<>();
                                    mMarkerIdToProfiles.put(markerPosition, profileList);
                                }
                                profileList.add(profile);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // A failed photo load is only logged, so that member gets no
                                // marker and no click entry.
                                CLog.e(TAG, "Failed to load pin" + currentPosition);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        };
                        //keep a strong reference so the target is not collected before it loads
                        mMapPinTargetMap.put(profile.id, target);

                        // Resizing to a square of the pin content size gives drawPin(Bitmap) a
                        // square source whose width sets the diameter of the photo circle.
                        int imageSize = getResources().getDimensionPixelSize(R.dimen.family_group_pin_content_dimen);
                        // With a Target, the placeholder is passed to onPrepareLoad, which does
                        // nothing with it here.
                        Picasso.with(mActivity)
                                .load(profile.getPhotoUrl())
                                .placeholder(R.drawable.photo_default)
                                .resize(imageSize, imageSize)
                                .into(target);
                    } else {
                        // A photo-less member without a colour index gets no marker.
                        // updateMemberAdapter adds an index for each such member, so both
                        // structures have to come from the same rebuild.
                        iteratorIndex = mColorIteratorIndexMap.get(index);
                        if (iteratorIndex != null) {
                            int pinColor = getIteratorColor(iteratorIndex);

                            Bitmap bitmap = drawPin(GroupManager.getMemberAbv(profile), pinColor);
                            Icon icon = IconFactory.getInstance(mActivity)
                                    .fromBitmap(bitmap);
                            MarkerView marker = markerViewOptions.getMarker();
                            marker.setAnchor(.5f, 1f);
                            marker.setIcon(icon);
                            marker.setPosition(currentPosition);

                            mMapInterface.addMarker(markerViewOptions);
                            ArrayList<MemberProfile> profileList = mMarkerIdToProfiles.get(currentPosition);
                            if (profileList == null) {
                                profileList = new ArrayList<>();
                                mMarkerIdToProfiles.put(currentPosition, profileList);
                            }
                            profileList.add(profile);
                        }
                    }
                }
                index++;
            }

            // One distinct position zooms straight to it at level 18. Two or more fit the bounds
            // with mVisualPadding, easing over 2000 ms. Zero positions leave the camera where it
            // is.
            if (addedPositions.size() == 1) {
                mMapInterface.easeCamera(CameraUpdateFactory.newLatLngZoom(addedPositions.iterator().next(), 18));
            } else if (addedPositions.size() > 1) {
                LatLngBounds bounds = llbBuilder.build();
                mMapInterface.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, mVisualPadding), 2000);
            }

        }
    }

    /**
     * Turns a square source bitmap into a pin of width family_group_map_pin_width and height
     * family_group_map_pin_height. The head is a circle of radius a = width/2, and its outline is
     * filled with the pin colour. The source is copied into a centred circle of radius
     * sourceWidth/2, which must not exceed a, or getPixel can fall outside the source. Below
     * tiltStart, two lines tangent to the head meet at the bottom-centre tip.
     */
    public Bitmap drawPin(Bitmap source) {
        double sizeSource = source.getWidth();
        double sizeDest = getResources().getDimensionPixelSize(R.dimen.family_group_map_pin_width);
        double pinHeight = getResources().getDimensionPixelSize(R.dimen.family_group_map_pin_height);

        // ARGB_4444 stores 4 bits per channel, which is enough for the flat pin colour plus
        // transparency.
        Bitmap dest = Bitmap.createBitmap((int) sizeDest, (int) pinHeight, Bitmap.Config.ARGB_4444);

        //the pin head is a circle of radius a around (a, a); below it the pin narrows towards the bottom edge
        double sizeDestSquared = sizeDest * sizeDest;
        // With width 100 and height 150: a = 50, aSquared = 2500, tiltHeight = 100, tolerance =
        // 25, so the tangent lines touch the head at y = 75.
        double aSquared = sizeDestSquared / 4;
        double a = sizeDest / 2;
        double tiltHeight = pinHeight - a;
        double tolerance = aSquared / tiltHeight;

        // The denominator is sqrt(a² − a⁴/tiltHeight²), the half-chord of the head at tiltStart.
        // With 100×150 that is sqrt(2500 − 625) ≈ 43.3, giving m ≈ −0.577.
        double m = ((-1.0) * tolerance) / Math.sqrt(aSquared - sizeDestSquared * sizeDest * sizeDest / 16 / Math.pow(tiltHeight, 2));
        int transparent = Color.TRANSPARENT;

        int paintColor = getResources().getColor(R.color.family_group_map_pin_color);
        int tiltStart = (int) (a + tolerance);

        for (int x = 0; x < sizeDest; x++) {
            for (int y = 0; y < pinHeight; y++) {
                double xTemp = x - a;
                double yTemp = a - y;
                double sourceCornerRadius = sizeSource / 2;

                // The photo test comes first, so photo pixels win even below tiltStart. With a
                // source 80 wide and a = 50, dest pixel (50, 50) reads source (40, 40), its
                // centre.
                if (Math.pow(xTemp, 2) + Math.pow(yTemp, 2) < Math.pow(sourceCornerRadius, 2)) {
                    //inside the photo circle: copy the source pixel
                    int sourceColor = source.getPixel((int) (xTemp + sourceCornerRadius), (int) (y - (a - sourceCornerRadius)));
                    dest.setPixel(x, y, sourceColor);
                } else if (y >= tiltStart) {
                    // The right-hand side simplifies to m·(y − pinHeight), a positive half-width
                    // that shrinks to 0 at the tip. With 100×150: at y = 75 it is 43.3, matching
                    // the head's chord, and at y = 150 it is 0.
                    if (Math.abs(xTemp) < (y - a) * m + (a - pinHeight) * m) {
                        dest.setPixel(x, y, paintColor);
                    } else {
                        dest.setPixel(x, y, transparent);
                    }
                } else if (Math.pow(xTemp, 2) + Math.pow(yTemp, 2) <= Math.pow(a, 2)) {
                    dest.setPixel(x, y, paintColor);
                } else {
                    dest.setPixel(x, y, transparent);
                }
            }
        }
        return dest;
    }

    /**
     * Renders the abbreviation as centred text on a square of the member's colour, then shapes it
     * into a pin with drawPin(Bitmap), which clips the square to the photo circle.
     */
    public Bitmap drawPin(String memberAbv, int pinColor) {
        final TextView abvHolder = new TextView(mActivity);

        abvHolder.setText(memberAbv);
        int fontColor = getResources().getColor(R.color.family_group_text_map_pin_text_color);
        int sizeDimen = getResources().getDimensionPixelSize(R.dimen.family_group_pin_content_dimen);
        int textSize = getResources().getDimensionPixelSize(R.dimen.family_group_pin_text_size);

        abvHolder.setHeight(sizeDimen);
        abvHolder.setWidth(sizeDimen);
        abvHolder.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        abvHolder.setGravity(Gravity.CENTER);
        abvHolder.setBackgroundColor(pinColor);
        abvHolder.setTextColor(fontColor);

        // The TextView is never attached to a window, so a manual layout is what gives it a size
        // for the drawing cache to capture.
        abvHolder.layout(0, 0, sizeDimen, sizeDimen);
        abvHolder.setDrawingCacheEnabled(true);

        Bitmap bitmap = abvHolder.getDrawingCache();

        abvHolder.draw(new Canvas(bitmap));

        return drawPin(bitmap);
    }

    private void exitScreen() {
        mActivity.onBackPressed();
    }

    /**
     * An empty profile list means the user no longer has a family: it calls safeLeaveCurrentGroup
     * and leaves the page. Otherwise it rebuilds the list and colour indexes in order, refreshes
     * the rows and the count label, and redraws the map. The colour index is the number of
     * photo-less members seen so far, so the first one gets 0, the next 1, and so on.
     */
    private void updateMemberAdapter(ArrayList<MemberProfile> profiles) {
        if (profiles.size() == 0) {
            GroupManager.get().safeLeaveCurrentGroup();
            exitScreen();
        } else {
            mColorIteratorIndexMap.clear();
            mMemberList.clear();

            int i = 0;
            for (MemberProfile profile : profiles) {
                if (profile.getPhotoUrl() == null) {
                    mColorIteratorIndexMap.put(i, mColorIteratorIndexMap.size());
                }
                i++;
                mMemberList.add(profile);
            }

            mMemberViewAdapter.notifyDataSetChanged();

            String memberCount = mActivity.getString(R.string.family_management_member_count_label, mMemberList.size());
            mMemberCount.setText(memberCount);

            // The map is redrawn after both mMemberList and mColorIteratorIndexMap have been
            // rebuilt, because updateMap reads both.
            updateMap();
        }

    }

    /**
     * A missing score object or a missing overall value shows NO_SCORE_DISPLAY. Otherwise the
     * value is rounded to text by formatScore.
     */
    String getMemberScore(MemberProfile profile) {
        String score;
        Score curScore = profile.getCurrentScore();

        if (curScore == null || curScore.overall == null) {
            score = NO_SCORE_DISPLAY;
        } else {
            score = formatScore(curScore.overall);
        }

        return score;
    }

    /**
     * Asks for confirmation before the current user leaves the group. The admin sees the message
     * and result strings for deleting the family, and other members see strings naming the admin.
     * On confirmation it calls leaveCurrentGroup. A true result shows a success toast and
     * announces the group change, and the dialog is dismissed on completion or error.
     */
    protected void removeSelf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.family_management_leave_group_dialog_title);

        final MemberProfile admin = GroupManager.get().getAdministratorProfile();
        final boolean isAdminP = GroupManager.get().isAdministratorP();

        if (isAdminP) {
            builder.setMessage(R.string.family_management_leave_group_dialog_message_admin);
        } else {
            builder.setMessage(mActivity.getString(R.string.family_management_leave_group_dialog_message_member, admin.username));

        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.family_management_leave_group_dialog_confirmation_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                GroupManager.get().leaveCurrentGroup(new Observer<Boolean>() {

                    @Override
                    public void onNext(Boolean value) {
                        if (value) {
                            String lastMsg = isAdminP
                                    ? mActivity.getResources().getString(R.string.family_management_delete_family_success)
                                    : mActivity.getResources().getString(R.string.family_management_leave_family_success, admin.username);
                            mActivity.toast(TAG, lastMsg, Toast.LENGTH_LONG);

                            // Announces the group change so that listeners, such as this
                            // fragment's bus subscriber, can react to the new membership.
                            GroupManager.get().notifyGroupStatusChanged();
                        } else {
                            //this should not be possible but just in case
                            CLog.w(TAG, "Trying to leave group with no data");

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // CLog.e gets the Exception overload only when the Throwable is an
                        // Exception. Other Throwables are logged by their text.
                        if (e instanceof Exception) {
                            CLog.e(TAG, "Errors leaving group", ((Exception) e));
                        } else {
                            CLog.e(TAG, "Error leaving group: " + e.toString());
                        }

                        String cause = e instanceof UnknownHostException
                                ? mActivity.getResources().getString(R.string.family_error_no_network)
                                : mActivity.getResources().getString(R.string.family_error_generic_system);

                        String lastMsg = isAdminP
                                ? mActivity.getResources().getString(R.string.family_error_delete_group, cause)
                                : mActivity.getResources().getString(R.string.family_error_leave_group, cause, admin.username);
                        mActivity.toast(TAG, lastMsg, Toast.LENGTH_LONG);

                        dialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                });
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Confirmation dialog that names the member. Only the positive button leads to removeMember.
     */
    protected void removeMemberConfirmation(final MemberProfile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.family_management_remove_member_dialog_title);

        builder.setMessage(mActivity.getString(R.string.family_management_remove_member_dialog_message, profile.username));

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.family_management_remove_member_dialog_confirmation_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeMember(profile);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Removing your own profile goes through removeSelf, which opens its own second confirmation.
     * Removing another member shows a success toast on any onNext and announces the group change.
     * Errors are reported with a network or generic cause, plus the member's name.
     */
    protected void removeMember(final MemberProfile profile) {
        //special handling if removing self
        if (profile.getId() == GroupManager.get().me().getId()) {
            removeSelf();
        } else {
            GroupManager.get().removeMember(profile, new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Boolean value) {
                    String memberSuccessMsg = mActivity.getString(R.string.family_management_remove_member_success, profile.getUsername());

                    mActivity.toast(TAG, memberSuccessMsg, Toast.LENGTH_LONG);
                    GroupManager.get().notifyGroupStatusChanged();
                }

                @Override
                public void onError(Throwable e) {
                    String cause = e instanceof UnknownHostException
                            ? mActivity.getResources().getString(R.string.family_error_no_network)
                            : mActivity.getResources().getString(R.string.family_error_generic_system);

                    String lastMsg = mActivity.getResources().getString(R.string.family_error_remove_other, cause, profile.username);
                    mActivity.toast(TAG, lastMsg, Toast.LENGTH_LONG);
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * NO_POSITION (−1) is ignored. Any other position opens the profile page for mMemberList at
     * that index.
     */
    void gotoItem(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Bundle bundle = FamilyMemberProfileFragment.getProfileBundle(mMemberList.get(position));
        mActivity.showFragment("FamilyMemberProfileFragment", bundle);
    }

    /**
     * Writes the first geocoded address into the given row view, or NO_LOCATION_DISPLAY when the
     * list is null or empty. A geocoder error shows a toast and leaves the text as it was.
     */
    Observer<List<Address>> getLocationObserver(final TextView location) {
        return new Observer<List<Address>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<Address> value) {
                if (value != null && value.size() > 0) {
                    location.setText(getLocationDisplay(value.get(0)));
                } else {
                    location.setText(NO_LOCATION_DISPLAY);
                }
            }

            @Override
            public void onError(Throwable e) {
                mActivity.toast(TAG, mActivity.getResources().getString(R.string.family_management_geocode_error), Toast.LENGTH_LONG);
            }

            @Override
            public void onComplete() {

            }
        };
    }

    String getLocationDisplay(Address address) {
        boolean isUsaUser = Locale.getDefault().equals(Locale.US);
        boolean showSimpleLocation = isUsaUser && mActivity.getResources().getBoolean(R.bool.tryShowShortAddressOnFamilyPage);
        StringBuilder display = new StringBuilder();

        if (showSimpleLocation && address.getLocality() != null) {
            String locality = address.getLocality();
            if (address.getAdminArea() != null) {
                String adminArea = address.getAdminArea();
                if (address.getThoroughfare() != null) {
                    String thoroughfare = address.getThoroughfare();

                    //thoroughfare, city, state
                    if (address.getSubThoroughfare() != null) {
                        return String.format(" %s %s, %s, %s", address.getSubThoroughfare(), thoroughfare, locality, adminArea);
                    } else {
                        return String.format("%s, %s, %s", thoroughfare, locality, adminArea);
                    }
                }
            }
        }

        if (address.getAddressLine(0) != null && address.getAddressLine(0).trim().length() > 0) {
            display.append(address.getAddressLine(0));
        }

        if (address.getAddressLine(1) != null && address.getAddressLine(1).trim().length() > 0) {
            if (display.length() > 0) {
                display.append(", ");
            }
            display.append(address.getAddressLine(1));
        }

        if (display.length() == 0) {
            return NO_LOCATION_DISPLAY;
        }

        return display.toString();
    }

    /**
     * Geocoder lookups block, so the reverse geocode of the drive's end point runs on the io
     * scheduler, and the result is delivered on the main thread to update the row. It asks for at
     * most one address.
     */
    private void updateLocationDisplay(final Drive drive, final TextView location) {
        if (mCanFindLocationsP && hasValidEndPoint(drive)) {
            Observable.create(new ObservableOnSubscribe<List<Address>>() {
                @Override
                public void subscribe(ObservableEmitter<List<Address>> e) throws Exception {
                    try {
                        DateTimePosition end = drive.end;
                        e.onNext(mCoder.getFromLocation(end.lat, end.lon, 1));
                        e.onComplete();
                    } catch (Exception ex) {
                        e.onError(ex);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(getLocationObserver(location));
        } else {
            //no usable end point or no geocoder available
            location.setText(NO_LOCATION_DISPLAY);

        }
    }


    /**
     * A drive counts only when it has an end point and isn't hidden. A null hide flag counts as
     * not hidden.
     */
    boolean hasValidEndPoint(Drive drive) {
        return drive != null && drive.end != null && (drive.hide == null || !drive.hide);
    }

    /**
     * Requires at least one drive, and a first drive that is visible and has an end point.
     */
    boolean hasValidLastPosition(MemberProfile profile) {
        return profile.getDrives() != null && profile.getDrives().size() > 0 && getLastPosition(profile) != null;
    }

    /**
     * Precondition: the profile has a non-empty drive list, because get(0) would throw otherwise.
     * Returns null when that first drive is hidden or has no end.
     */
    DateTimePosition getLastPosition(MemberProfile profile) {
        DateTimePosition currentPos = null;

        //assuming drives are returned in the correct order
        Drive lastDrive = profile.getDrives().get(0);
        if (hasValidEndPoint(lastDrive)) {
            currentPos = lastDrive.end;
        }

        return currentPos;
    }

    String formatScore(Float scoreValue) {
        String displayValue = FrontendUtilities.roundToString(scoreValue);
        return displayValue;
    }

    //get the color from the typed array in res
    private int getIteratorColor(int iteratorIndex) {
        TypedArray colorChoices = mActivity.getResources().obtainTypedArray(R.array.user_icon_color_iterator);
        try {
            int specificIconColor = colorChoices.getColor(iteratorIndex % colorChoices.length(), 0);

            return specificIconColor;
        } finally {
            colorChoices.recycle();
        }
    }

    //region Fragment Wrapper
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting up the UI here means the views, the map and the progress bar exist before
        // onStart forwards to the map and starts a sync.
        configureUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events are received only between onResume and onPause, because onPause unregisters
        // the subscriber.
        BusProvider.getInstance().register(mBaseSubscriber);

        if (mCreateLocalMapP) {
            mLocationsView.onResume();
        }
        //synch itself is started in onStart
        if (mDriveDisposable == null) {
            // Reached when no sync is pending, or the last one already delivered onNext or
            // onError. The map is redrawn from the current list.
            updateMap();
        } else if (mDriveDisposable.isDisposed()) {
            // A sync cancelled by onPause is started again.
            synchFamily();
        }

        // Reinstalls the marker click listener when markers from an earlier draw are present.
        if (mMarkerIdToProfiles.size() > 0 && mMapInterface != null) {
            mMapInterface.getMarkerViewManager().setOnMarkerViewClickListener(getMarkerClickListener());
        }
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(mBaseSubscriber);
        if (mCreateLocalMapP) {
            mLocationsView.onPause();
        }
        if (mDriveDisposable != null) {
            // Disposing stops the observer's callbacks. mDriveDisposable stays non-null and
            // disposed, which tells onResume to restart. If the fragment is also stopped, onStart
            // starts a fresh sync instead.
            mDriveDisposable.dispose();
        }

        // A cancelled sync never calls onComplete, so the spinner is hidden here.
        mLoadingWidget.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mCreateLocalMapP) {
            mLocationsView.onStart();
        }
        // Syncs on every start, so members are refreshed each time the page becomes visible.
        synchFamily();
    }

    @Override
    public void onStop() {
        if (mCreateLocalMapP) {
            mLocationsView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mCreateLocalMapP) {
            mLocationsView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        if (mCreateLocalMapP) {
            mLocationsView.onDestroy();
        }

        // Dropping the strong references lets pending Picasso targets be collected, so their
        // onBitmapLoaded may never run.
        mMapPinTargetMap.clear();

        if (mMapInterface != null) {
            mMapInterface.setOnMarkerClickListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving is refused with a short toast until the first sync completes. The result of
        // super is returned, so the selection isn't marked as handled here.
        switch (item.getItemId()) {
            case R.id.menu_leave_group:
                if (mSynchCompleteP) {
                    removeSelf();
                } else {
                    mActivity.toast(TAG, getString(R.string.family_loading_notification), Toast.LENGTH_SHORT);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Set enabled if synch complete, we do not want to leave or delete a family while it loads
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem removeGroup = menu.findItem(R.id.menu_leave_group);
        removeGroup.setEnabled(mSynchCompleteP);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back always goes to the dashboard and reports the event as handled.
     */
    @Override
    public boolean onBackPressed() {
        mActivity.showFragment("DashboardFragment");
        return true;
    }

    /**
     * Any family status change starts a full resync, which updates the list and the map.
     */
    protected void onFamilyStatusChanged(GroupManager.FamilyStatusChanged event) {
        synchFamily();
    }

    /**
     * Shows the member's name and the date and time their last drive ended, formatted in that
     * drive's UTC offset. Precondition: the first drive has an end point. Marker clicks only reach
     * this for members that got a pin, and a pin needs one.
     */
    private void showLocationDialog(MemberProfile profile) {
        ArrayList<Drive> memberDrives = profile.getDrives();
        if (memberDrives != null && memberDrives.size() > 0) {
            AlertDialog.Builder popupDialog = new AlertDialog.Builder(mActivity);
            popupDialog.setTitle(profile.getUsername());

            Drive lastDrive = memberDrives.get(0);
            Date lastUpdateTime = lastDrive.end.ts;
            String summary = FrontendUtilities.getShortDateFormatter(lastDrive.utc_offset).format(lastUpdateTime);
            String time = FrontendUtilities.getTimeDateFormatter(lastDrive.utc_offset).format(lastUpdateTime);

            popupDialog.setMessage(mActivity.getString(R.string.family_management_location_dialog_message, summary, time));

            popupDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialogBox = popupDialog.create();
            dialogBox.show();
        }
    }

    /**
     * A single member at a pin gets the plain dialog. Several members get a list dialog with each
     * one's name and last drive time, or the no-location text.
     */
    private void showLocationDialog(final ArrayList<MemberProfile> profileList) {

        if (profileList.size() == 1) {
            showLocationDialog(profileList.get(0));
        } else {
            // Resource id 0 is passed because getView inflates family_member_location_item itself
            // and reuses convertView when one is given.
            ArrayAdapter<MemberProfile> memberList = new ArrayAdapter<MemberProfile>(mActivity, 0, profileList) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    ViewGroup returnView;

                    if (convertView == null) {
                        returnView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.family_member_location_item, null, false);
                    } else {
                        returnView = (ViewGroup) convertView;
                    }

                    TextView username = returnView.findViewById(R.id.txt_username);
                    TextView lastLocation = returnView.findViewById(R.id.txt_last_location);

                    MemberProfile profile = profileList.get(position);

                    username.setText(profile.getUsername());
                    ArrayList<Drive> memberDrives = profile.getDrives();
                    if (memberDrives != null && memberDrives.size() > 0) {
                        AlertDialog.Builder popupDialog = new AlertDialog.Builder(mActivity);
                        popupDialog.setTitle(profile.getUsername());

                        Drive lastDrive = memberDrives.get(0);
                        Date lastUpdateTime = lastDrive.end.ts;
                        String summary = FrontendUtilities.getShortDateFormatter(lastDrive.utc_offset).format(lastUpdateTime);
                        String time = FrontendUtilities.getTimeDateFormatter(lastDrive.utc_offset).format(lastUpdateTime);

                        lastLocation.setText(mActivity.getString(R.string.family_management_location_dialog_message, summary, time));
                    } else {
                        lastLocation.setText(mActivity.getResources().getString(R.string.family_management_no_location_geocode_text));
                    }

                    return returnView;
                }
            };

            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.family_management_multi_member_pin_dialog_title);

            ListView holder = new ListView(mActivity);
            int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_multi_member_pin_dialog_padding);

            holder.setPadding(padding, padding, padding, padding);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.setLayoutParams(params);

            holder.setAdapter(memberList);
            int dividerHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_multi_member_pin_item_divider_height);
            holder.setDividerHeight(dividerHeight);

            dialog.setView(holder);

            dialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog's window is set to full width and a fixed height from
            // family_group_multi_member_pin_dialog_height.
            int dialogHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_multi_member_pin_dialog_height);
            AlertDialog builtDialog = dialog.create();
            builtDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
            builtDialog.show();
        }
    }

    /**
     * Looks up the clicked marker's position in mMarkerIdToProfiles. On a hit it shows the dialog
     * and returns true, so the click is consumed. Otherwise it returns false, which leaves the
     * map's default handling in place.
     */
    private MapboxMap.OnMarkerViewClickListener getMarkerClickListener() {
        return new MapboxMap.OnMarkerViewClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
                LatLng markerLocation = marker.getPosition();

                if (mMarkerIdToProfiles.containsKey(markerLocation)) {
                    showLocationDialog(mMarkerIdToProfiles.get(markerLocation));
                    return true;
                }

                return false;
            }
        };
    }
    //endregion

    //region inner classes
    public class Subscriber {
        @Subscribe
        public void onFamilyStatusChanged(GroupManager.FamilyStatusChanged event) {
            FamilyManagementFragment.this.onFamilyStatusChanged(event);
        }
    }

    /**
     * Binds rows straight from mMemberList, so it must be notified whenever updateMemberAdapter
     * rebuilds that list.
     */
    class MemberViewAdapter extends RecyclerView.Adapter<MemberHolder> {

        @Override
        public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.family_member_item, parent, false);

            MemberHolder holder = new MemberHolder(viewGroup);
            holder._memberName = viewGroup.findViewById(R.id.txt_member_username);
            holder._adminLabel = viewGroup.findViewById(R.id.txt_admin_label);
            holder._location = viewGroup.findViewById(R.id.txt_last_location);
            holder._score = viewGroup.findViewById(R.id.txt_member_score);
            holder._deleteButton = viewGroup.findViewById(R.id.lin_delete_container);
            holder._iconView = viewGroup.findViewById(R.id.img_member_name_abv);
            holder._photoView = viewGroup.findViewById(R.id.rimg_profile_photo);
            holder._slidingContainer = viewGroup.findViewById(R.id.cnst_member_item_sliding_container);

            return holder;
        }

        /**
         * A recycled row can still be slid open from its last use. Zeroing both margins puts it
         * back in the closed position, and any running view animation is cleared.
         */
        private void resetDeleteButtonParameters(MemberHolder holder) {
            ViewGroup.MarginLayoutParams holderLayoutParams = (ViewGroup.MarginLayoutParams) holder._slidingContainer.getLayoutParams();
            holderLayoutParams.setMarginEnd(0);
            holderLayoutParams.setMarginStart(0);
            holder._slidingContainer.setLayoutParams(holderLayoutParams);
            if (holder._slidingContainer.getAnimation() != null) {
                holder._slidingContainer.clearAnimation();
            }
        }

        @Override
        public void onBindViewHolder(final MemberHolder holder, final int position) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            final MemberProfile profile = mMemberList.get(position);

            holder._memberName.setText(profile.username);

            if (profile.getDrives() != null && profile.getDrives().size() > 0) {
                // The location text is filled asynchronously by reverse geocoding the first drive,
                // or set to NO_LOCATION_DISPLAY right away.
                updateLocationDisplay(profile.getDrives().get(0), holder._location);
            } else {
                holder._location.setText(NO_LOCATION_DISPLAY);
            }

            //show administrator label
            if (GroupManager.get().isAdministratorP(profile)) {
                holder._adminLabel.setVisibility(View.VISIBLE);
            } else {
                holder._adminLabel.setVisibility(View.GONE);
            }

            resetDeleteButtonParameters(holder);
            // Matches the zero margins just restored, so the next fling starts from the closed
            // state.
            holder._state = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;

            holder._score.setText(getMemberScore(profile));

            if (mColorIteratorIndexMap.containsKey(position)) {
                holder._iconView.setText(GroupManager.getMemberAbv(profile));
                holder._iconView.setVisibility(View.VISIBLE);
                holder._photoView.setVisibility(View.GONE);

                // Same colour index as the map pin, so the list circle and the pin show the same
                // colour.
                int iteratorIndex = mColorIteratorIndexMap.get(position);
                int pinColor = getIteratorColor(iteratorIndex);
                GradientDrawable userCircle = new GradientDrawable();
                userCircle.setCornerRadius(mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_icon_corner_radius));
                userCircle.setColor(pinColor);

                holder._iconView.setBackground(userCircle);
            } else if (profile.getPhotoUrl() != null) {
                holder._photoView.setVisibility(View.VISIBLE);

                Picasso.with(mActivity)
                        .load(profile.getPhotoUrl())
                        .placeholder(R.drawable.photo_default)
                        .into(holder._photoView);
                holder._iconView.setVisibility(View.GONE);
            } else {
                throw new IllegalStateException("Either profile url is null or index (" + position + ") for profile: " + profile + " should be in mColorIteratorIndexMap");
            }

            if (GroupManager.get().isAdministratorP()) {
                // Animates a value from 0 to the reveal margin over 500 ms. Each step sets the end
                // margin to +value and the start margin to −value, shifting the container left by
                // value to expose the delete area. start() slides open and reverse() slides
                // closed.
                holder._animator = ValueAnimator.ofInt(0, mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_member_reveal_delete_margin));
                holder._animator.setDuration(500);
                holder._animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.MarginLayoutParams holderLayoutParams = (ViewGroup.MarginLayoutParams) holder._slidingContainer.getLayoutParams();
                        Integer value = (int) animation.getAnimatedValue();
                        holderLayoutParams.setMarginEnd(value);
                        holderLayoutParams.setMarginStart((-1 * value));
                        holder._slidingContainer.setLayoutParams(holderLayoutParams);
                    }
                });
                holder._animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The state becomes the target chosen in onFling only when the animation
                        // ends, so a row stays in SLIDING while it moves.
                        holder._state = holder._targetState;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // While SLIDING, onFling takes the default branch, so flings during the
                        // animation are ignored.
                        holder._state = MEMBER_ITEM_VIEW_STATE.SLIDING;
                    }

                    @Override
                    public void onAnimationPause(Animator animation) {
                        super.onAnimationPause(animation);
                    }

                    @Override
                    public void onAnimationResume(Animator animation) {
                        super.onAnimationResume(animation);
                    }
                });

                holder._gestureDetector = new GestureDetector(mActivity, new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true from onDown lets the detector receive the rest of the
                        // gesture, which the later tap and fling callbacks depend on.
                        return true;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        gotoItem(position);

                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    // A left fling (negative velocityX) on a closed row starts the reveal. A right
                    // fling on an open row reverses it. A fling in the other direction sets the
                    // target but starts no animation, so the state is unchanged.
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        switch (holder._state) {
                            case SHOWING_DELETE:
                                holder._targetState = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;
                                if (velocityX > 0) {
                                    holder._animator.reverse();
                                }
                                break;
                            case HIDING_DELETE:
                                holder._targetState = MEMBER_ITEM_VIEW_STATE.SHOWING_DELETE;
                                if (velocityX < 0) {
                                    holder._animator.start();
                                }
                                break;
                            default:
                                break;
                        }

                        return false;
                    }
                });

                // The delete button opens the remove-member confirmation for this row's profile.
                holder._deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeMemberConfirmation(profile);
                    }
                });
            } else {
                // Non-admin rows react to single taps only, and flings do nothing.
                holder._gestureDetector = new GestureDetector(mActivity, new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        gotoItem(position);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });
            }

            // Every touch on the sliding container goes to the detector and is consumed, so taps
            // and flings are handled only through the detector's callbacks.
            holder._slidingContainer.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    holder._gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mMemberList.size();
        }
    }

    /**
     * View references are looked up once in onCreateViewHolder. The gesture detector and animator
     * are replaced on each bind. _state is the row's current swipe state, and _targetState is
     * applied when the animation ends.
     */
    class MemberHolder extends RecyclerView.ViewHolder {
        ViewGroup _slidingContainer;
        TextView _memberName;
        TextView _adminLabel;
        TextView _location;
        TextView _score;
        ClickableLinearLayout _deleteButton;
        GestureDetector _gestureDetector;
        ValueAnimator _animator;
        TextView _iconView;
        RoundedImageView _photoView;
        MEMBER_ITEM_VIEW_STATE _state = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;
        MEMBER_ITEM_VIEW_STATE _targetState = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;

        public MemberHolder(View view) {
            super(view);
        }
    }
    //endregion
}
