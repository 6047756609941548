/*
 * Shows one vehicle, passed in as a parcelable argument, as label/value rows. Below them it shows
 * the status of the vehicle's linked tag when the tag manager has a summary for the tag's MAC
 * address. The button opens the tag-link scan screen for the vehicle's short id, with one label
 * when a tag summary exists and another when not. onResume then sets the action bar title from the
 * vehicle's make and model, falling back to registration and then to nickname.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tag.TagStatusManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VehicleDetailFragment extends DwFragment {

	static final String ARG_VEHICLE = "vehicle";
	public static String TAG = "VehicleDetailFragment";
	private DateFormat mDateTimeFormatter;
	Vehicle vehicle;

	/**
	 * onActivityCreated reads the argument bundle set here, so the fragment must be created
	 * through this method.
	 */
	public static VehicleDetailFragment newInstance(Vehicle vehicle) {
		VehicleDetailFragment frag = new VehicleDetailFragment();
		CLog.v(TAG, "VehicleDetailFragment newInstance");

		Bundle args = new Bundle();
		args.putParcelable(ARG_VEHICLE, vehicle);
		frag.setArguments(args);

		return frag;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_vehicle_detail;
		mTitleResId = R.string.menu_vehicles;
		// Short date and time in the device locale, used for the tag's last connection time.
		mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        vehicle = getArguments().getParcelable(ARG_VEHICLE);

        setRow(mFragmentView.findViewById(R.id.registration), R.string.vehicle_detail_registration, vehicle.registration);
        setRow(mFragmentView.findViewById(R.id.nickname), R.string.vehicle_detail_nickname, vehicle.nickname);
        setRow(mFragmentView.findViewById(R.id.make), R.string.vehicle_detail_make, vehicle.make);
        setRow(mFragmentView.findViewById(R.id.model), R.string.vehicle_detail_model, vehicle.model);

        ViewGroup tagLayout = (ViewGroup) mFragmentView.findViewById(R.id.tagLayout);
        Button button = (Button) mFragmentView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment(LinkTagScanFragment.TAG, LinkTagScanFragment.newInstance(vehicle.shortVehicleId));
            }
        });

        // A null summary hides the whole tag section and switches the button to its link label.
        TagSummary ts = TagStatusManager.get(mActivity).getTagSummary(vehicle.tagMacAddress);
		if (ts != null) {
			button.setText(R.string.vehicle_detail_button);
			setRow(mFragmentView.findViewById(R.id.mac), R.string.tag_detail_mac, ts.mac);
			setRow(mFragmentView.findViewById(R.id.status), R.string.tag_detail_status, getString(ts.isConnected ? R.string.tag_detail_connected : R.string.tag_detail_not_connected));
			// lastConnectionTs is read as milliseconds since the epoch, which is what Date(long)
			// expects.
			setRow(mFragmentView.findViewById(R.id.last_connected), R.string.tag_detail_last_connected, mDateTimeFormatter.format(new Date(ts.lastConnectionTs)));
			setRow(mFragmentView.findViewById(R.id.version), R.string.tag_detail_version, ts.getVersion());
			setRow(mFragmentView.findViewById(R.id.battery), R.string.tag_detail_battery, getBatteryLevel(ts.batteryLevel));
			tagLayout.setVisibility(View.VISIBLE);
		} else {
			button.setText(R.string.tagLinkVehicleLinkButton);
			tagLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps 21 to 100 to the good string, 0 to 20 to poor, and anything else to unknown. The level
	 * is formatted into whichever string is picked, e.g. 15 gives the poor string with 15.
	 */
	private String getBatteryLevel(int mBatteryLevel) {
		int resId = R.string.tag_detail_battery_value_unknown;
		if (mBatteryLevel > 20 && mBatteryLevel <= 100) {
			resId = R.string.tag_detail_battery_value_good;
		} else if (mBatteryLevel <= 20 && mBatteryLevel >= 0) {
			resId = R.string.tag_detail_battery_value_poor;
		}
		return String.format(getString(resId), mBatteryLevel);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Make and model are joined by a space, and a make with no model gives the make alone.
		// Registration is used only when both are missing, then nickname. If all four are null or
		// empty, the title is an empty string.
		StringBuilder vehicle_show_name = new StringBuilder();
		if (vehicle.make != null) {
			vehicle_show_name.append(vehicle.make);
		}
		if (vehicle.model != null) {
			if (vehicle_show_name.length() > 0) {
				vehicle_show_name.append(" ");
			}
			vehicle_show_name.append(vehicle.model);
		}

		if (vehicle_show_name.length() == 0 && vehicle.registration != null && !vehicle.registration.isEmpty()) {
			vehicle_show_name.append(vehicle.registration);
		}

		if (vehicle_show_name.length() == 0 && vehicle.nickname != null && !vehicle.nickname.isEmpty()) {
			vehicle_show_name.append(vehicle.nickname);
		}

		mActivity.setActionBarTitle(vehicle_show_name.toString());
	}

	/**
	 * A null or empty value hides the row entirely. The row view must contain TextViews with ids
	 * title and body.
	 */
	private void setRow(View row, int descriptionId, String value) {
		if (value == null || value.isEmpty()) {
			row.setVisibility(View.GONE);
		} else {
			((TextView) row.findViewById(R.id.title)).setText(descriptionId);
			((TextView) row.findViewById(R.id.body)).setText(value);
			row.setVisibility(View.VISIBLE);
		}
	}
}
