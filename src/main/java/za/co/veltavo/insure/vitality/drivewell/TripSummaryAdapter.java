/*
 * Builds the vehicle line shown for a trip row. The name is the vehicle's nickname, or failing
 * that its make with an optional model, or failing both the "unknown" string. A business or
 * personal label from the trip manager can follow, and the registration goes on a new line. The
 * text is either set as it is or placed into the mapTripVehicleName format, and the view is hidden
 * when the trip has no vehicle or no tag MAC address.
 */
package za.co.veltavo.insure.vitality.drivewell;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripLabel;

/**
 * Trip adapter that shows the vehicle name, trip label and registration
 */
public final class TripSummaryAdapter extends TripAdapter {

    public TripSummaryAdapter(AppModelActivity activity) {
        super(activity);
    }

    @Override
    protected void setVehiclesName(final ProcessedTripSummary entry, final boolean useTripVehicleFormat, final TextView tripMapVehicleTextView) {
        // The view is hidden and nothing else runs when either the vehicle or the tag MAC address
        // is missing.
        if (entry.vehicle == null || entry.tagMacAddress == null) {
            tripMapVehicleTextView.setVisibility(View.GONE);
            return;
        }


        StringBuilder vehicleName = new StringBuilder();
        // A non-empty nickname wins. Otherwise the make is used, and the model is added only when
        // a make exists, so a model without a make falls to the unknown string.
        if (entry.vehicle.nickname == null || entry.vehicle.nickname.isEmpty()) {
            if (entry.vehicle.make == null || entry.vehicle.make.isEmpty()) {
                vehicleName.append(mActivity.getString(R.string.vehicle_nickname_unknown));
            } else {
                vehicleName.append(entry.vehicle.make);
                if (entry.vehicle.model != null && !entry.vehicle.model.isEmpty()) {
                    vehicleName.append(" ").append(entry.vehicle.model);
                }
            }
        } else {
            vehicleName.append(entry.vehicle.nickname);
        }

        // A null label, or a label whose business value is null, adds nothing. True picks the
        // business string and false the personal one.
        if (mEnableBusinessPrivateLabels) {
            final TripLabel label = mModel.getTripManager().getDriveLabel(entry.driveId);
            if ((label != null) && (label.business != null)) {
                vehicleName.append(" - ")
                        .append(mActivity.getString(label.business ? R.string.business : R.string.personal));
            }
        }

        // Example: nickname "Polo", label business true and registration "CA 123" give "Polo - "
        // plus the business string, then a newline and "CA 123".
        if (!TextUtils.isEmpty(entry.vehicle.registration)) {
            vehicleName.append("\n")
                    .append(entry.vehicle.registration);
        }

        if (useTripVehicleFormat) {
            tripMapVehicleTextView.setText(String.format(mActivity.getResources().getString(R.string.mapTripVehicleName), vehicleName.toString()));
        } else {
            tripMapVehicleTextView.setText(vehicleName);
        }
        // Visibility is set on both paths because the early return above may have hidden this
        // view.
        tripMapVehicleTextView.setVisibility(View.VISIBLE);
    }
}
