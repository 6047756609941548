/*
 * Renders each Vehicle as a list row whose title is built from the vehicle's name and policy
 * fields and whose body shows the linked tag's MAC address, or else a button that opens the
 * tag-linking screen. Each inflated row stores a ViewHolder in its tag, so recycled rows skip the
 * view lookups and only rebind data and click handlers. When registration is editable, an edit
 * button opens a dialog that writes the entered text into the vehicle and passes the vehicle to
 * the listener. Tapping a row opens the vehicle detail fragment. The parent's context is cast to
 * TabActivity, so the list must live in one.
 */
package com.talvario.drivewell.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.app.VehicleDetailFragment;
import com.talvario.drivewell.datamodel.types.Vehicle;

public class VehiclesAdapter extends ArrayAdapter<Vehicle> {
    /**
     * Called from the dialog's OK handler with the same Vehicle object, after its registration
     * field has been overwritten.
     */
    public interface EditVehicleListener {
        void onEdit(Vehicle vehicle);
    }

    public EditVehicleListener listener;
    /**
     * Fixed at construction. It is read once when a row is inflated to set the edit button's
     * visibility, so recycled rows keep a correct state without resetting it.
     */
    private boolean isRegistrationEditable;

    public VehiclesAdapter(Context context, EditVehicleListener listener, boolean isRegistrationEditable) {
        super(context, R.layout.vehicle_item);
        this.isRegistrationEditable = isRegistrationEditable;
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root's layout params from the XML are not applied;
            // the lint suppression above covers this.
            convertView = LayoutInflater.from(context).inflate(R.layout.vehicle_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.body = (TextView) convertView.findViewById(R.id.body);
            holder.button = (Button) convertView.findViewById(R.id.button);
            holder.editButton = (ImageButton) convertView.findViewById(R.id.editButton);
            if(isRegistrationEditable) {
                holder.editButton.setVisibility(View.VISIBLE);
            } else {
                holder.editButton.setVisibility(View.GONE);
            }
            // The holder travels with the view, so the else branch can recover the child views
            // when Android passes the row back as convertView.
            convertView.setTag(holder);
        } else {
            holder  = (ViewHolder) convertView.getTag();
        }
        Vehicle vehicle = getItem(position);
        if (isRegistrationEditable) {
            // Rebound on every call so a recycled row edits its current vehicle
            TextView titleView = holder.title;
            holder.editButton.setOnClickListener(v -> editField(titleView.getContext(), vehicle));
        }
        // If every title field is null the title is empty and the row falls back to vehicleId, as
        // checked after the body is bound.
        String title = getVehicleTitle(vehicle);
        holder.title.setText(title);
        setBodyText(context, vehicle, holder.button, holder.body);
        if (vehicle.vehicleId != null && title.length() == 0) {
            holder.title.setText(vehicle.vehicleId);
        }
        // Rebound on every call for the same reason as the edit button, so a recycled row opens
        // the vehicle it currently shows.
        convertView.setOnClickListener(v -> {
            TabActivity activity = (TabActivity) context;
            activity.showFragment(VehicleDetailFragment.TAG, VehicleDetailFragment.newInstance(vehicle));
        });
        return convertView;
    }

    /**
     * Appends each non-null field and a space, in the order nickname, make, model, policy number.
     * For example make "Ford" and model "Focus" give "Ford Focus " with a trailing space. It
     * returns "" only when all four are null.
     */
    protected String getVehicleTitle(Vehicle vehicle) {
        StringBuilder title = new StringBuilder();
        if (vehicle.nickname != null) {
            title.append(vehicle.nickname).append(" ");
        }
        if (vehicle.make != null) {
            title.append(vehicle.make).append(" ");
        }
        if (vehicle.model != null) {
            title.append(vehicle.model).append(" ");
        }
        if (vehicle.policyNumber != null) {
            title.append(vehicle.policyNumber).append(" ");
        }
        return title.toString();
    }


    /**
     * A fresh dialog view is inflated per call, and the EditText is read only when OK is pressed.
     * An empty entry still replaces the registration with "". The vehicle is changed in place, so
     * the list row sees the new value without reloading.
     */
    protected void editField(Context context, Vehicle vehicle) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.vehicle_tag_link_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tagLinkDialogTitle)
                .setView(view)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    EditText editText = (EditText) view.findViewById(R.id.tagLinkDialogEditText);
                    vehicle.registration = editText.getText().toString();
                    if(listener!=null)
                        listener.onEdit(vehicle);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.Cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both branches set the visibility of both views, because a recycled row may arrive in the
     * other state. A linked tag leaves the button INVISIBLE, which keeps its space. An unlinked
     * vehicle hides the body with GONE and wires the button to open the scan screen for its
     * shortVehicleId.
     */
    protected void setBodyText(Context context, Vehicle vehicle, Button mButton, TextView mBody) {
        if (vehicle.tagMacAddress != null) {
            mBody.setVisibility(View.VISIBLE);
            mBody.setText(vehicle.tagMacAddress);
            mButton.setVisibility(View.INVISIBLE);
        } else {
            mBody.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
            mButton.setOnClickListener(v -> {
                TabActivity activity = (TabActivity) context;
                activity.showFragment(LinkTagScanFragment.TAG,
                        LinkTagScanFragment.newInstance(vehicle.shortVehicleId));
            });
        }
    }

    protected static class ViewHolder {
        TextView title;
        TextView body;
        Button button;
        ImageButton editButton;
    }
}
