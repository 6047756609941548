/*
 * Fills one list row per tag summary with diagnostic details: the MAC address coloured by
 * connection state, hardware and firmware versions, battery level, trip and connection counts,
 * blacklist flag and last connection time. The constructor starts the ArrayAdapter with no items,
 * so callers fill it through its add methods. getView inflates a row once and caches its text
 * views in a ViewHolder stored as the view's tag, so recycled rows skip the lookups. Detailed
 * fields appear only for tags with at least one recorded connection; otherwise the version slot
 * shows an activation message and the rest are blanked.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.TagSummary;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TagDiagnosticAdapter extends ArrayAdapter<TagSummary> {

    final LayoutInflater mInflater;
    final Context mContext;
    /**
     * Built once per adapter with short date and short time styles for the default locale, so
     * every row formats its timestamp the same way.
     */
    final DateFormat mDateTimeFormatter;

    public TagDiagnosticAdapter(Context context) {
        super(context, R.layout.tag_diagnostic_item_layout);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // First use of a row: inflate it and look up all its text views once; the holder rides
        // along as the view's tag for later reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tag_diagnostic_item_layout, null);
            holder = new ViewHolder();
            holder.mac = (TextView)convertView.findViewById(R.id.tagMac);
            holder.version = (TextView)convertView.findViewById(R.id.tagVersion);
            holder.battery = (TextView)convertView.findViewById(R.id.tagBattery);
            holder.tripCount = (TextView)convertView.findViewById(R.id.tagTrips);
            holder.time = (TextView)convertView.findViewById(R.id.tagTime);
            holder.connectionCount = (TextView)convertView.findViewById(R.id.tagConnections);
            holder.blacklistState = (TextView)convertView.findViewById(R.id.tagBlacklistState);
            holder.connectionCountKey = (TextView)convertView.findViewById(R.id.tagConnectionsKey);
            holder.batteryKey = (TextView)convertView.findViewById(R.id.tagBatteryKey);
            holder.tripCountKey = (TextView)convertView.findViewById(R.id.tagTripsKey);
            convertView.setTag(holder);
        }
        else {
            // Recycled row: the holder saved with it already points at this view's text views.
            holder = (ViewHolder)convertView.getTag();
        }
        TagSummary item = getItem(position);
        // Colour precedence: a live connection wins, then a tag with zero connections gets the
        // pre-activation colour, and anything else is plain black.
        if (item.isConnected) {
            holder.mac.setTextColor(ContextCompat.getColor(mContext, R.color.tag_connected));
        }
        else if (item.tagConnectionCount == 0) {
            holder.mac.setTextColor(ContextCompat.getColor(mContext, R.color.tag_pre_activation));
        }
        else {
            holder.mac.setTextColor(Color.BLACK);
        }
        holder.mac.setText(item.mac);
        // Full details only for tags seen connecting at least once. Example: hardware 2.1 and
        // firmware 3.4 with beta 2 give "v 2.1 : 3.4b2"; a beta of 0 drops the b suffix.
        if (item.tagConnectionCount > 0) {
            String version = "v "+(int)item.hardwareVersion.major+"."+(int)item.hardwareVersion.minor;
            version += " : "+(int)item.firmwareVersion.major+"."+(int)item.firmwareVersion.minor;
            if (item.firmwareVersion.beta != 0) {
                version += "b"+(int)item.firmwareVersion.beta;
            }
            holder.version.setText(version);
            // A negative battery level shows as a dash, so a level of 0 still prints as "0".
            holder.battery.setText(item.batteryLevel >= 0 ? String.valueOf(item.batteryLevel) : "-");
            holder.connectionCount.setText(String.valueOf(item.tagConnectionCount));
            // Zero trips leave the cell empty; it must still be set because a recycled row may
            // hold the previous tag's count.
            if (item.tripCount > 0) {
                holder.tripCount.setText(String.valueOf(item.tripCount));
            }
            else {
                holder.tripCount.setText("");
            }
            holder.blacklistState.setText(""+item.isBlacklisted);
        }
        else {
            // Reached for zero or negative connection counts; only exactly zero reads as
            // activating, a negative count as activated.
            if (item.tagConnectionCount == 0) {
                holder.version.setText(R.string.tag_activation_activating);
            }
            else {
                holder.version.setText(R.string.tag_activation_activated);
            }
            // Blank every detail field so values from whichever tag last used this recycled row
            // don't linger.
            holder.battery.setText("");
            holder.tripCount.setText("");
            holder.connectionCount.setText("");
            holder.blacklistState.setText("");
        }
        // lastConnectionTs is read as epoch milliseconds and is shown whether or not the details
        // are.
        holder.time.setText(mDateTimeFormatter.format(new Date(item.lastConnectionTs)));
        return convertView;
    }

    /**
     * Caches one row's text views so the lookups run once per inflated row.
     */
    static class ViewHolder {
        TextView mac;
        TextView version;
        TextView battery;
        TextView tripCount;
        TextView connectionCount;
        TextView blacklistState;
        TextView time;
        TextView connectionCountKey;
        TextView batteryKey;
        TextView tripCountKey;
    }
}
