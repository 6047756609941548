/*
 * Sets the body text and link-tag button on a vehicle row according to the customer type and
 * whether a tag is linked. Fleet customers see the registration and all others see the tag MAC
 * address, and either text view is hidden when its value is empty. The link button is visible only
 * when no tag is linked, and a tap opens LinkTagScanFragment for the vehicle's short id.
 */
package za.co.veltavo.insure.vitality.drivewell;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.adapters.VehiclesAdapter;
import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.types.CustomerType;

public final class VehicleAdapter extends VehiclesAdapter {

    /**
     * A null type takes the non-fleet branch in setBodyText, the same as any type other than
     * FLEET.
     */
    private CustomerType customerType;

    public VehicleAdapter(Context context, EditVehicleListener editVehicleListener, boolean isDeleteMode, CustomerType customerType) {
        super(context, editVehicleListener, isDeleteMode);
        this.customerType = customerType;
    }

    @Override
    protected void setBodyText(Context context, Vehicle vehicle, Button linkTag, TextView bodyTextView) {
        if (customerType != null && customerType == CustomerType.FLEET) {
            bodyTextView.setText(vehicle.registration);
            bodyTextView.setVisibility(TextUtils.isEmpty(vehicle.registration) ? View.GONE : View.VISIBLE);
        } else {
            // An empty or null MAC becomes "", and the view is hidden in that case anyway.
            bodyTextView.setText((!TextUtils.isEmpty(vehicle.tagMacAddress) ? vehicle.tagMacAddress : ""));
            bodyTextView.setVisibility(TextUtils.isEmpty(vehicle.tagMacAddress) ? View.GONE : View.VISIBLE);
        }
        // INVISIBLE keeps the button's space in the row, unlike GONE. The listener is attached
        // either way, but an invisible view does not receive taps.
        linkTag.setVisibility(!TextUtils.isEmpty(vehicle.tagMacAddress) ? View.INVISIBLE : View.VISIBLE);
        linkTag.setOnClickListener(v -> showLinkTagScan(context, vehicle, v));
    }

    /**
     * The context is cast to TabActivity, so a ClassCastException is thrown if the adapter was
     * built with any other kind of context.
     */
    private static void showLinkTagScan(Context context, Vehicle vehicle, View btn) {
        ((TabActivity) context).showFragment(LinkTagScanFragment.TAG, LinkTagScanFragment.newInstance(vehicle.shortVehicleId));
    }
}
