/*
 * Shows the user's vehicles in a list with an intro header, help and skip links, and an
 * add-vehicle button. onActivityCreated reads resource flags and the dashboard-launch argument,
 * binds the views and builds the adapter. onResume shows a spinner and asks the vehicle tags
 * manager for vehicles: from the network when one is available, otherwise from the locally linked
 * vehicles. The Vehicles event then reaches onVehiclesChanged, which hides the spinner, refills
 * the adapter and decides which header, list, empty-text and help views are visible. The skip link
 * and back handling both depend on the dashboard-launch flag.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.VehiclesAdapter;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.squareup.otto.Subscribe;

public class VehiclesFragment extends DwFragment {
    public static String TAG = VehiclesFragment.class.getSimpleName();
    /**
     * Key under which newInstance stores the dashboard flag. onActivityCreated and onBackPressed
     * both read the flag back from getArguments.
     */
    protected static final String ARG_IS_LAUNCHED_FROM_DASHBOARD = "is_launched_from_dashboard";

    protected ListView mListView;
    protected VehiclesAdapter mAdapter;
    
    private TextView mTitle, mBody, mHelp, mListHeader, mListEmpty;
    private View mAddVehicleButton;
    private ProgressBar mLoading;

    /**
     * Read from resources in onActivityCreated before setAdapter passes it to the adapter. It is
     * protected so that a subclass overriding setAdapter can use it.
     */
    protected boolean IS_REGISTRATION_EDITABLE;
    /**
     * Defaults to true but is replaced by the enableAddVehicles resource in onActivityCreated. It
     * drives both the add button and the empty-list intro in onVehiclesChanged.
     */
    private boolean IS_ADD_VEHICLE_ENABLED = true;
    private boolean IS_LAUNCHED_FROM_DASHBOARD = false;

    /**
     * The flag goes into the arguments bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static VehiclesFragment newInstance(boolean isLaunchedFromDashboard) {
      VehiclesFragment fragment = new VehiclesFragment();
      CLog.v(TAG, "VehiclesFragment newInstance");
      Bundle args = new Bundle();
      args.putBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD, isLaunchedFromDashboard);
      fragment.setArguments(args);
      return fragment;
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicles;
        mTitleResId = R.string.menu_vehicles;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All three flags are read before setAdapter below, because setAdapter hands
        // IS_REGISTRATION_EDITABLE to the adapter when it constructs it.
        IS_ADD_VEHICLE_ENABLED = getResources().getBoolean(R.bool.enableAddVehicles);
        IS_LAUNCHED_FROM_DASHBOARD = getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD);
        IS_REGISTRATION_EDITABLE = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);
        
        mTitle = (TextView) mFragmentView.findViewById(R.id.intro_header_title);
        mBody = (TextView) mFragmentView.findViewById(R.id.intro_header_body);
        mHelp = (TextView) mFragmentView.findViewById(R.id.enableTagHelp);
        // The HTML string is rendered as styled text. Tapping it opens the email contact screen
        // with TAG_INSTALL as the feedback source.
        mHelp.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));
        mHelp.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
          }
        });

        TextView skip = (TextView) mFragmentView.findViewById(R.id.enableTagSkip);
        // The skip link appears only when the fragment was launched from the dashboard and the
        // enableTagCanBeSkipped resource allows skipping. Tapping it sets the same global skip
        // flag as onBackPressed and then shows TabFragment.
        if (IS_LAUNCHED_FROM_DASHBOARD && getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
          skip.setVisibility(View.VISIBLE);
          skip.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
          skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              DwApp.SKIP_ENABLE_TAG_PROMPT = true;
              mActivity.showFragment("TabFragment");
            }
          });
        } else {
          skip.setVisibility(View.GONE);
        }

        mListHeader = (TextView) mFragmentView.findViewById(R.id.vehicles_list_header);
        mListEmpty = (TextView) mFragmentView.findViewById(R.id.vehiclesList_empty);
        mListView = (ListView) mFragmentView.findViewById(R.id.vehiclesList);
        setAdapter();

        mAddVehicleButton = mFragmentView.findViewById(R.id.addVehicleButton);
        // When adding is disabled, nothing is set here and the button keeps its layout visibility
        // until onVehiclesChanged hides it.
        if (IS_ADD_VEHICLE_ENABLED) {
          mAddVehicleButton.setVisibility(View.VISIBLE);
          mAddVehicleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              mActivity.showFragment(AddVehicleFragment.TAG);
            }
          });
        }

        // onResume uses this view, so onActivityCreated must have run before onResume.
        mLoading = (ProgressBar) mFragmentView.findViewById(R.id.loading);
    }

    /**
     * Builds the adapter with a callback that sends each edited Vehicle to the tags manager's
     * upsertVehicle. The method is overridable so a subclass can supply a different adapter.
     */
    protected void setAdapter() {
        mAdapter = new VehiclesAdapter(mActivity, (Vehicle v) -> mModel.getVehicleTagsManager().upsertVehicle(v), IS_REGISTRATION_EDITABLE);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner stays visible until onVehiclesChanged hides it, which happens on both
        // success and failure.
        mLoading.setVisibility(View.VISIBLE);
        // With a network, vehicles are pulled from the tags manager immediately (Delay.NONE).
        // Offline, the locally linked vehicles are loaded instead.
        if (mModel.isNetworkAvailable()) {
        	mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        } else {
          mModel.getVehicleTagsManager().loadLinkedVehicles();
        }
    }

    /**
     * Otto subscriber for Vehicles events. On failure only the spinner is hidden, and every other
     * view keeps its previous state.
     */
    @Subscribe
    public void onVehiclesChanged(Vehicles vehicles) {
        CLog.v(TAG, "onVehiclesChanged " + vehicles);
        mLoading.setVisibility(View.GONE);

        if (vehicles.isSuccess) {
            // These defaults fit the non-empty case: intro and header shown, help hidden. showList
            // becomes true only when vehicles exist.
            boolean showIntro = true, showHelp = false,
              showListHeader = true, showList = false;

            if (vehicles.vehicles != null && vehicles.vehicles.size() != 0) {
              mTitle.setText(R.string.vehicle_intro_title);
              mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));
              showList = true;
            } else {
              // Two empty-list cases. With adding enabled, the intro invites the user to add a
              // vehicle and the app name is formatted into the body. With adding disabled, the
              // intro is hidden and the help link is shown instead.
              if (IS_ADD_VEHICLE_ENABLED) {
                mTitle.setText(R.string.vehicle_intro_title_add_vehicle);
                mBody.setText(Html.fromHtml(String.format(getString(R.string.vehicle_intro_body_add_vehicle), getString(R.string.app_name))));
              } else {
                mTitle.setText(R.string.vehicle_intro_title);
                mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));
                showIntro = false;
                showHelp = true;
              }
              // Example: the list is empty, adding is enabled and the fragment was opened from the
              // dashboard. The header, list and empty text are then all hidden, leaving only the
              // add-vehicle intro and the button.
              if (IS_LAUNCHED_FROM_DASHBOARD && IS_ADD_VEHICLE_ENABLED) {  // Hide the list header when launched from the dashboard with adding enabled
                showListHeader = false;
              }
            }

            // The adapter is refilled only for a non-empty result. An empty result leaves the old
            // contents in place, but they stay hidden because showList is false.
            if (vehicles.vehicles != null && vehicles.vehicles.size() > 0) {
                mAdapter.clear();
                mAdapter.addAll(vehicles.vehicles);
                mAdapter.notifyDataSetChanged();
            } 

            mTitle.setVisibility((showIntro)?View.VISIBLE:View.GONE);
            mBody.setVisibility((showIntro)?View.VISIBLE:View.GONE);
            mListHeader.setVisibility((showListHeader)?View.VISIBLE:View.GONE);
            // The list and the empty text are mutually exclusive, and both need the header to be
            // shown. For a non-empty list showListHeader is never cleared, so the list is shown.
            mListView.setVisibility((showList && showListHeader)?View.VISIBLE:View.GONE);
            mListEmpty.setVisibility((!showList && showListHeader)?View.VISIBLE:View.GONE);
            mAddVehicleButton.setVisibility((IS_ADD_VEHICLE_ENABLED)?View.VISIBLE:View.GONE);
            mHelp.setVisibility((showHelp)?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        // Back is consumed only for a dashboard launch. If skipping is allowed, the global skip
        // flag is set and TabFragment is shown; otherwise the activity finishes. Returning false
        // leaves back handling to the caller.
        if (getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD)) {
          if (getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
            DwApp.SKIP_ENABLE_TAG_PROMPT = true;
            mActivity.showFragment("TabFragment"); // Skip out of the Enable Tag flow
          } else {
            mActivity.finish();
          }
          return true;
        }
        return false;
    }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    CLog.v(TAG, "onCreateOptionsMenu");
    // Adds the tag diagnostics entry, which onOptionsItemSelected handles below.
    inflater.inflate(R.menu.menu_tag_diagnostics, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.menu_tag_diagnostics) {
      mActivity.showFragment(TagDiagnosticsFragment.TAG);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
