/*
 * Shows the user's trips in a list that can be filtered by vehicle, with a one-off hint banner and
 * a bulk-label action mode. Each resume asks the model to pull and load trips and vehicles. Trip
 * list events from the bus then go through onTripListChanged and setData, which filter the adapter
 * by the vehicle name saved in shared preferences. The sort dialog fills isVehiclesLinked with
 * name-to-vehicle entries, and the link-tag dialog later reads that map to open a vehicle's detail
 * screen. The flags mIsBulkEditButtonActive and mIsBulkEditActive are shared between the options
 * menu, the action mode callback and the visibility toggling.
 */
package com.talvario.drivewell.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Uses the TripAdapter owned by the activity, so filtering and bulk-edit state set here act on
 * that shared adapter.
 */
public class TripListFragment extends DwFragment implements AdapterView.OnItemClickListener {

    public static String TAG = "TripListFragment";
    /**
     * Key under which the chosen filter is stored; the value is either the "all vehicles" string
     * or a name built by generateVehicleName.
     */
    public static final String PREF_VEHICLE_TYPE = "vehicle_type";
    ListView mListView;
    ViewGroup mNoDataView;
    TextView mHint;
    TextView mSort;
    View mHintWebView;
    TripAdapter mAdapter;
    ProgressBar mLoadingView;
    ActionMode mActionMode;
    MenuItem mBulkEditIcon;
    /**
     * The hint needs strictly more trips than this, so with 2 the list must hold at least 3 trips.
     */
    int USER_LABEL_HINT_MIN_TRIP_COUNT = 2;
    /**
     * True while the list has trips; onPrepareOptionsMenu reads it to decide whether the bulk-edit
     * icon is shown when the menu is rebuilt.
     */
    boolean mIsBulkEditButtonActive = false;
    /**
     * True only between onCreateActionMode and onDestroyActionMode; onEditClick reads it so a
     * second action mode is not started.
     */
    boolean mIsBulkEditActive = false;
    /**
     * Maps each generated vehicle name to its Vehicle; entries are added each time the sort dialog
     * opens, and two vehicles with the same name keep only the later one.
     */
    HashMap<String, Vehicle> isVehiclesLinked = new HashMap<>();

    public TripListFragment() {
        // Set here rather than in onCreate, so the flag already holds when the fragment is built
        // through the no-argument constructor.
        mShowMenuEditTrips = true;
    }

    public static TripListFragment newInstance() {
        TripListFragment frag = new TripListFragment();
        // isVehiclesLinked is also created at its declaration, so a fragment rebuilt through
        // the no-argument constructor has the map too.
        frag.isVehiclesLinked = new HashMap<>();
        CLog.v(TAG, "TripListFragment newInstance");
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_trip_list;
        mTitleResId = R.string.menu_trip_list;
        mShowMenuManualRecord = true;
        mAnalyticsTitle = getString(R.string.analytics_trip_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter comes from the activity, so the items, bulk-edit mode and dialog timestamps
        // it holds outlive this fragment's views.
        mAdapter = mActivity.getTripAdapter();

        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.tripListLoading);
        mListView = (ListView) mFragmentView.findViewById(R.id.tripList);
        mNoDataView = (ViewGroup) mFragmentView.findViewById(R.id.tripListNoDrivesFoundLayout);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
                Picasso picasso = Picasso.with(mActivity);
                // Besides idle and touch scroll the only other state is fling, so image loads for
                // the adapter's tag pause only while the list is flinging.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    picasso.pauseTag(TripAdapter.TAG);
                } else {
                    picasso.resumeTag(TripAdapter.TAG);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        mHint = (TextView) mFragmentView.findViewById(R.id.tripListLabelHint);
        mSort = (TextView) mFragmentView.findViewById(R.id.tripListLabelSort);
        mSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen refreshes trips, labels and vehicles.
        loadVehicles();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getResources().getBoolean(R.bool.enableTripLabeling)) {
            inflater.inflate(R.menu.menu_context_edit, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mBulkEditIcon = menu.findItem(R.id.menu_bulk_edit);
        // Hides the icon each time the menu is prepared unless the list has trips;
        // toggleListViewVisibility shows or hides it again once the menu exists.
        if (mBulkEditIcon != null && !mIsBulkEditButtonActive) {
            mBulkEditIcon.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bulk_edit) {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Bulk-Label-Trip-Start", 0);
            onEditClick();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the mode runs onDestroyActionMode, which clears the bulk-edit flag and the
        // adapter's bulk-edit state.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Otto bus handler; each TripList posted on the bus replaces the shown data.
     */
    @Subscribe
    public void onTripListChanged(TripList tripList) {
        CLog.v(TAG, "onTripListChanged " + tripList);
        if (tripList.trips.size() > 0) {
            setData(tripList.trips);
            toggleListViewVisibility(true);

            // A null timestamp means that dialog has never been shown; the hint appears only while
            // at least one of the two is still null.
            final Date recordingDialogLastShownTime = mAdapter.getShowedRecordingDialogTime();
            final Date labelDialogLastShownTime = mAdapter.getShowedLabelDialogTime();

            final int tripCount = tripList.trips.size();

            // Example: with 3 trips, the last one COMPLETE and the recording time null, the
            // recording hint is shown; with 2 trips no hint appears.
            if (tripCount > USER_LABEL_HINT_MIN_TRIP_COUNT &&
                    tripList.trips.get(tripCount - 1).tripState == TripState.COMPLETE &&
                    (recordingDialogLastShownTime == null || labelDialogLastShownTime == null)) {

                // The recording hint wins when both are unshown; the label hint is offered only
                // after the recording dialog time is stored.
                final boolean isRecordingDialog = recordingDialogLastShownTime == null;

                if (isRecordingDialog) {
                    mHint.setText(R.string.trip_recording_hint);
                    mHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Trip-Record-Popup", 0);
                            // Tests the timestamp captured when the hint was set up, then records
                            // the current show time in the adapter so the hint will not come back.
                            if (recordingDialogLastShownTime == null)
                                mAdapter.setShowedRecordingDialogTime();
                            mHint.setVisibility(View.GONE);
                            // The body format takes the app name twice and then the configured
                            // minimum battery level to start a trip.
                            mActivity.showDialog(getString(R.string.trip_recording_hint_title), String.format(
                                    getString(R.string.trip_recording_hint_body),
                                    getString(R.string.app_name),
                                    getString(R.string.app_name),
                                    mModel.getConfiguration().getMinBatteryLevelToStartTrip()
                            ), true, false);
                        }
                    });
                } else if (labelDialogLastShownTime == null){
                    mHint.setText(R.string.trip_label_hint);
                    // Clears the recording listener from an earlier call, so the label hint is not
                    // clickable when no marketing text is found.
                    mHint.setOnClickListener(null);
                    if (mMarketing.resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION") != null) {
                        // The web view is built once when the hint is set up and reused when the
                        // hint is tapped.
                        mHintWebView = mActivity.getWebView(mMarketing.resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION").text);
                        mHint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (labelDialogLastShownTime == null)
                                    mAdapter.setShowedLabelDialogTime();
                                mHint.setVisibility(View.GONE);
                                mActivity.showWebView(mHintWebView);
                            }
                        });
                    }
                }
                mHint.setVisibility(View.VISIBLE);
            } else {
                mHint.setVisibility(View.GONE);
            }
        } else {
            mHint.setVisibility(View.GONE);
            toggleListViewVisibility(false);
        }
    }

    /**
     * Hides the loading spinner in both cases, then shows either the list with the bulk-edit icon
     * or the empty view without it.
     */
    void toggleListViewVisibility(boolean showList) {
        mLoadingView.setVisibility(View.GONE);
        if (showList) {
            mIsBulkEditButtonActive = true;
            if (mBulkEditIcon != null)
                mBulkEditIcon.setVisible(true);
            mListView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);
        } else {
            mIsBulkEditButtonActive = false;
            if (mBulkEditIcon != null)
                mBulkEditIcon.setVisible(false);
            mListView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Trip-List", 0);
        // Positions come from the filtered adapter, not from the full trip list.
        ProcessedTripSummary pts = mAdapter.getItem(i);
        // Tag-only trips get an information dialog instead of the detail screen; the analytics
        // value is -1 for this case and 1 for an opened trip.
        if (pts.tagOnly) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_trip), -1);
            mActivity.showDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
        } else {
            CLog.v(TAG, "Showing " + pts);
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_trip), 1);
            // The summary travels to the detail activity as the "processedTripSummary" extra.
            startActivity(new Intent(mActivity, TripDetailActivity.class).putExtra("processedTripSummary", pts));
        }
    }

    protected void onEditClick() {
        CLog.v(TAG, "onEditClick");
        // Starting the action mode is refused when there are no trips or a bulk edit is already
        // running; both cases are logged with -1.
        if (!mIsBulkEditButtonActive) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_edit), -1);
            CLog.v(TAG, "nothing to edit");
        } else if (mIsBulkEditActive) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_edit), -1);
            CLog.v(TAG, "already in bulk edit mode");
        } else {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_edit), 1);
            // Keeping the returned mode lets onPause and the leave-trips event finish it later.
            mActionMode = mActivity.startSupportActionMode(getActionModeCallback());
        }
    }

    private ActionMode.Callback getActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_context_edit, menu);
                mode.setTitle(R.string.menu_trip_list_edit);
                // Replaces the icon on the first inflated item with the dark variant for the
                // action bar.
                menu.getItem(0).setIcon(R.drawable.ic_action_edit_dark);
                // The flag and the adapter's bulk-edit mode are set together and cleared together
                // in onDestroyActionMode.
                mIsBulkEditActive = true;
                mAdapter.setBulkEdit(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu did not change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.menu_bulk_edit) {
                    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home, R.string.analytics_action_tap, "Bulk-Label-Trip-Complete", 0);
                    // The adapter receives the mode so it can carry out the bulk label step with
                    // it.
                    mAdapter.bulkEditClicked(mode);
                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Called however the mode ends: the back button, onPause or onLeaveTripsEvent.
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_exit_edit));
                mIsBulkEditActive = false;
                mAdapter.setBulkEdit(false);
            }
        };
    }

    @Subscribe
    public void onLeaveTripsEvent(TabFragment.LeaveTripsEvent e) {
        // Leaving the trips tab ends any bulk edit in progress.
        if (mActionMode != null)
            mActionMode.finish();
    }

    private void loadVehicles() {
        // Trip list and labels are pulled with Delay.OK, while vehicles below use Delay.NONE when
        // the network is up.
        mModel.getTripManager().pullTripList(Delay.OK, null);
        mModel.getTripManager().pullTripLabels(Delay.OK, null);
        mModel.getTripManager().loadTripList();

        // Without a network, only vehicles already stored on the device are loaded.
        if (mModel.isNetworkAvailable())
            mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        else
            mModel.getVehicleTagsManager().loadLinkedVehicles();
    }

    /**
     * Saves the filter with apply, which writes in the background, so a read right after returns
     * the new value from memory.
     */
    private void setVehicleType(String vehicles) {
        SharedPreferences sp = mActivity.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_VEHICLE_TYPE, vehicles);
        editor.apply();
    }

    private String getVehicleType() {
        SharedPreferences sp =  AppPrefs.get();
        // With nothing saved the filter defaults to the "all vehicles" string, so a first launch
        // shows every trip.
        return sp.getString(PREF_VEHICLE_TYPE, getString(R.string.tripListAllVehicles));
    }

    /**
     * Example: make "A", model "B", registration "C" give "A B / C"; setData and the sort dialog
     * both match on this exact string.
     */
    private String generateVehicleName(Vehicle vehicle) {
        return String.format("%s %s / %s", vehicle.make, vehicle.model, vehicle.registration);
    }

    private void setData(List<ProcessedTripSummary> trips) {
        mAdapter.clear();
        boolean showNoTrips = true;

        String vehicleType = getVehicleType();
        mSort.setText(vehicleType);

        // For the "all vehicles" filter the sort label shows the generic sort text; any other
        // filter leaves the vehicle name set just above.
        if (vehicleType.equals(getString(R.string.tripListAllVehicles))) {
            mAdapter.addAll(trips);
            mSort.setText(R.string.trip_label_sort);
            showNoTrips = false;
        } else {
            for (ProcessedTripSummary pts : trips) {
                // Trips with no vehicle cannot match a name, so they appear only under the "all
                // vehicles" filter.
                if(pts == null || pts.vehicle == null) {
                    continue;
                }
                if (generateVehicleName(pts.vehicle).equals(vehicleType)) {
                    mAdapter.add(pts);
                    showNoTrips = false;
                }
            }
        }

        // No trip matched the saved vehicle name, so the "no trips" view replaces the list.
        if (showNoTrips) {
            mListView.setVisibility(View.GONE);
            mFragmentView.findViewById(R.id.tripListNoTrips).setVisibility(View.VISIBLE);
        } else {
            mFragmentView.findViewById(R.id.tripListNoTrips).setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        // The adapter is refreshed before listeners are notified, so the list redraws from its
        // updated state.
        mAdapter.refresh();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * vehicleName must be a key that onSortClick put into isVehiclesLinked, because it is used to
     * find the vehicle to open.
     */
    private void showLinkTagDialog(final String vehicleName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.tripListNoLinkTag);
        // The positive button gets a null listener here; its real handler is attached in onShow so
        // it can dismiss the dialog after opening the vehicle screen.
        builder.setPositiveButton(R.string.trupListLinkTag, null).setNegativeButton(R.string.tripListNotNow,  null);

        TextView body = new TextView(mActivity);
        body.setText(getString(R.string.tripListLinkTagMessage));
        body.setPadding(60, 20, 60, 20);

        builder.setView(body);
        final AlertDialog dialog = builder.create();
        // AlertDialog creates its buttons only when shown, so getButton is called from the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.showFragment(VehicleDetailFragment.TAG,
                                VehicleDetailFragment.newInstance(isVehiclesLinked.get(vehicleName)));
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();

    }

    /**
     * Returns a new params object for each button, since one instance cannot be shared between
     * views.
     */
    private RadioGroup.LayoutParams getLayoutParams() {
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 12, 0, 12);

        return params;
    }

    /**
     * Builds a radio list with "all vehicles" first and one button per vehicle after it,
     * preselecting the saved filter.
     */
    public void onSortClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View dialogXML =  getLayoutInflater().inflate(R.layout.dialog_vehicle_type, null);
        final RadioGroup radioGroup = (RadioGroup) dialogXML.findViewById(R.id.tripVehicleSortRadioGroup);

        List<Vehicle> vehicles = mActivity.getVehicles();

        // The "all vehicles" button is index 0 and checked first, so it stays selected when no
        // vehicle name matches the saved filter.
        RadioButton rb = new RadioButton(mActivity);
        rb.setLayoutParams(getLayoutParams());
        rb.setText(getString(R.string.tripListAllVehicles));
        radioGroup.addView(rb);
        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);

        String vehicleType = getVehicleType();

        if (vehicles != null) {
            for (int i = 0; i < vehicles.size(); i++) {
                Vehicle vehicle = vehicles.get(i);
                String vName = generateVehicleName(vehicle);
                // Records the name-to-vehicle mapping that the OK handler and showLinkTagDialog
                // look up.
                isVehiclesLinked.put(vName, vehicle);
                rb = new RadioButton(mActivity);
                rb.setText(vName);
                rb.setLayoutParams(getLayoutParams());
                radioGroup.addView(rb);

                // Child i + 1 is the button just added, because index 0 holds "all vehicles";
                // checking it takes the selection from the default.
                if (rb.getText().equals(vehicleType)) {
                    ((RadioButton) radioGroup.getChildAt(i + 1)).setChecked(true);
                }
            }
        }

        builder.setView(dialogXML);
        builder.setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // The OK handler is attached once the dialog is shown, because the dialog's buttons only
        // exist then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turns the checked button's id into its child index and reads its label,
                        // which is the same text used as the filter and map key.
                        View radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        int index = radioGroup.indexOfChild(radioButton);
                        String vType = ((RadioButton)radioGroup.getChildAt(index)).getText().toString();
                        Vehicle selectedVehicle = isVehiclesLinked.get(vType);
                        // A vehicle is accepted only if its tag has a link date; "all vehicles" is
                        // always accepted, saving the filter and reloading the data.
                        if ( selectedVehicle != null && selectedVehicle.tagLinkDate != null ||
                                vType.equals(getString(R.string.tripListAllVehicles)) ) {
                            setVehicleType(vType);
                            loadVehicles();
                        } else {
                            // An unlinked vehicle is not saved as the filter; the user is offered
                            // the link-tag dialog instead.
                            showLinkTagDialog(vType);
                        }
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }
}
