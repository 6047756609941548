/*
 * Builds the More menu entries from the account's customer type and the configured drive detector,
 * then binds them to the list view through a MoreAdapter. Entries are added in display order, and
 * the drive-details subtitle is handed to at most one entry.
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.ListView;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.app.MoreFragment;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.model.types.CustomerType;

import java.util.ArrayList;
import java.util.List;

public final class MoreMenuFragment extends MoreFragment {

  public static MoreMenuFragment newInstance() {
    return new MoreMenuFragment();
  }

  @Override
  public void addItems() {
    List<MoreItem> items = new ArrayList<>();
    CustomerType customerType = mModel.getAccountManager().getCustomerType();
    // Only FLEET customers count as isBasic here.
    boolean isBasic = (customerType == CustomerType.FLEET);

    // Subtitle for the first eligible entry; each branch that uses it then sets it to 0, so it
    // reaches at most one row. For example, a VITALITY_ACTIVE customer with a TAG detector gets it
    // on the vehicle tags row and gets no email log row.
    int driveDetailId = R.string.more_drive_details;
    if (isBasic) {
      items.add(
          new MoreItem("RewardsFragment", R.string.menu_rewards,
              R.string.more_drive_details, R.drawable.active_rewards));
      driveDetailId = 0;
    } else if (customerType == CustomerType.DYNAMIC || customerType == CustomerType.VITALITYDRIVE) {
      items.add(
          new MoreItem("VitalityDashboardFragment", R.string.more_tab_vitality_drive,
              R.string.more_drive_details, R.drawable.vitality_drive));
      items.add(
          new MoreItem("TrackMyVehiclesActivity",
              R.string.more_tab_find_my_vehicles,
              0,
              R.drawable.find_vehicles));
      driveDetailId = 0;
    }

    DriveDetectorType driveDetector = mModel.getConfiguration().getActiveDriveDetector();
    if (driveDetector == DriveDetectorType.TAG) {
      items.add(new MoreItem(VehiclesFragment.TAG, R.string.more_tab_vehicle_tags,
          driveDetailId, R.drawable.drivewell_tag));
      driveDetailId = 0;
    }

    // VITALITY_ACTIVE customers get no email log entry; every other type gets one, including a
    // null type.
    if (customerType != CustomerType.VITALITY_ACTIVE) {
      items.add(new MoreItem("EmailLogBookFragment", R.string.more_tab_email_log, driveDetailId, R.drawable.email_log_book));
    }
    items.add(new MoreItem("SettingsFragment", R.string.more_tab_settings, R.string.more_app_details, R.drawable.settings));
    items.add(new MoreItem("HelpFragment", R.string.more_tab_help, 0, R.drawable.help));

    // The emergency services entry is limited to the three types that also get their own top
    // entries above.
    if (customerType == CustomerType.DYNAMIC ||
        customerType == CustomerType.VITALITYDRIVE ||
        customerType == CustomerType.FLEET) {
      items.add(
          new MoreItem("PanicButtonTestFragment", R.string.more_tab_emergency_services, 0,
              R.drawable.emergency_services));
    }

    ListView listView = (ListView) mFragmentView.findViewById(R.id.more_list);
    listView.setAdapter(new MoreAdapter(mActivity, R.layout.more_item, items));
  }
}
