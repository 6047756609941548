/*
 * Specialises the shared vehicles screen. newInstance stores a dashboard-launch flag in the
 * arguments. setAdapter builds a VehicleAdapter that is given the account's customer type and
 * writes each edited vehicle back through the vehicle tags manager.
 */
package za.co.veltavo.insure.drivingapp;

import android.os.Bundle;

import com.talvario.drivewell.adapters.VehiclesAdapter;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.types.CustomerType;
import com.talvario.drivewell.model.types.Vehicles;
import com.squareup.otto.Subscribe;

import za.co.veltavo.insure.vitality.drivewell.VehicleAdapter;

public final class DashboardVehiclesFragment extends VehiclesFragment {

  private CustomerType customerType;
  /**
   * The flag goes into the arguments Bundle, not a constructor parameter, so the platform can
   * restore it when it re-creates the fragment.
   */
  public static DashboardVehiclesFragment newInstance(boolean isFragmentOpenedFromDashboard) {
    DashboardVehiclesFragment fragment = new DashboardVehiclesFragment();
    Bundle args = new Bundle();
    args.putBoolean("is_launched_from_dashboard", isFragmentOpenedFromDashboard);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void setAdapter() {
    // Read each time the adapter is built, so the adapter gets the customer type current at that
    // moment.
    customerType = mModel.getAccountManager().getCustomerType();

    mAdapter = new VehicleAdapter(mActivity, new VehiclesAdapter.EditVehicleListener() {
      @Override
      public void onEdit(Vehicle vehicle) {
        mModel.getVehicleTagsManager().upsertVehicle(vehicle);
      }
    }, IS_REGISTRATION_EDITABLE, customerType);

    mListView.setAdapter(mAdapter);
  }

  @Subscribe
  @Override
  public void onVehiclesChanged(Vehicles vehicles) {
    super.onVehiclesChanged(vehicles);
  }
}
