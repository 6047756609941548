/*
 * Shows each Streak as a dashboard row with a name chosen by its handle and formatted trip counts
 * for the best and current runs. getView inflates the dashboard layout when no view is recycled
 * and keeps the child view lookups in a holder stored as the row's tag. It then fills the image,
 * name and counts on every call, so recycled rows are overwritten.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Streak;

import java.util.List;

public class StreaksAdapter extends ArrayAdapter {

    private Context context;
    private List<Streak> streaks;
    public static final String TAG = "StreaksAdapter";

    public StreaksAdapter(Context context, int resource, List<Streak> objects) {
        super(context, resource, objects);
        this.context = context;
        this.streaks = objects;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // The position must be a valid index into streaks, and the streak's best and current must
        // be non-null for the count lines below.
        final Streak streak = streaks.get(position);
        if(row == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.streaks_item_dash, parent, false);
        }

        StreaksHolder holder;

        // A holder is built only for rows without a tag. Recycled rows reuse their cached lookups
        // instead of searching the layout again.
        if(row == null || row.getTag() == null) {

            holder = new StreaksHolder();

            if (row != null) {
                holder.streakImage = (ImageView) row.findViewById(R.id.streak_image);
                holder.streakName = (TextView) row.findViewById(R.id.streak_name);
                holder.numTripsBest = (TextView) row.findViewById(R.id.num_trips_best);
                holder.numTripsCurrent = (TextView) row.findViewById(R.id.num_trips_current);
                row.setTag(holder);
            }
        } else {
            holder = (StreaksHolder) row.getTag();
        }

        // Every row gets the same image, whatever its handle.
        holder.streakImage.setImageResource(R.drawable.streak_accel);
        // A handle that matches none of the five cases leaves the name as it was, which on a
        // recycled row is the previous streak's name.
        switch (streak.handle){
            case ACCELERATION:
                holder.streakName.setText(R.string.dash_streak_no_acceleration);
                break;
            case BRAKING:
                holder.streakName.setText(R.string.dash_streak_no_braking);
                break;
            case SPEEDING:
                holder.streakName.setText(R.string.dash_streak_no_speeding);
                break;
            case CORNERING:
                holder.streakName.setText(R.string.dash_streak_no_cornering);
                break;
            case DISTRACTION:
                holder.streakName.setText(R.string.dash_streak_no_distraction);
                break;
        }

        // The same format string is used for both counts. For example, a best tripCount of 12
        // fills its placeholder with 12.
        holder.numTripsBest.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.best.tripCount));
        holder.numTripsCurrent.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.current.tripCount));

        return row;
    }

    private static class StreaksHolder{
        ImageView streakImage;
        TextView streakName;
        TextView numTripsBest;
        TextView numTripsCurrent;
    }
}
