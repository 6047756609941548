/*
 * Binds streaks to a RecyclerView in either a compact dashboard layout or a detailed layout.
 * onCreateViewHolder inflates the layout chosen by mIsDashboard and passes the flags to a
 * StreakHolder, which looks up its views once. onBindViewHolder hands the streak at each position
 * to bindStreak. bindStreak always sets the name, icon and trip counts. In the detailed layout it
 * also shows the distance in kilometres or miles, the duration and a date range for the best and
 * the current run. When a run has no trips, is missing timestamps or has dates that fail to parse,
 * it shows fallback text instead.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Streak;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class StreaksRecyclerAdapter extends RecyclerView.Adapter<StreaksRecyclerAdapter.StreakHolder> {

    private Context mContext;
    private List<Streak> mStreaks;
    public static final String TAG = "StreaksRecyclerAdapter";
    private boolean mIsDashboard;
    /**
     * The false default is always replaced by the constructor argument.
     */
    private boolean mShowMiles = false;

    public StreaksRecyclerAdapter(List<Streak> objects, Context context, boolean isDashboard, boolean showMiles) {
        mStreaks = objects;
        mContext = context;
        mIsDashboard = isDashboard;
        mShowMiles = showMiles;
    }

    @Override
    public StreakHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row;
        // Both layouts must contain the four common ids. Only streaks_item needs the four detail
        // ids that the holder looks up when not in dashboard mode.
        if (mIsDashboard){
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.streaks_item_dash, parent, false);
        } else {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.streaks_item, parent, false);
        }
        // The holder is given the adapter's context, not the parent's, and uses it for all string
        // lookups.
        StreakHolder vh = new StreakHolder(row, mContext, mIsDashboard, mShowMiles);
        return vh;
    }

    @Override
    public void onBindViewHolder(StreakHolder holder, int position) {
        holder.bindStreak(mStreaks.get(position));
    }

    @Override
    public int getItemCount() {
        // Read on every layout pass, so changes to the shared list must be followed by a notify
        // call on the adapter.
        return mStreaks.size();
    }

    public static class StreakHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private Context context;
        private ImageView mStreakImage;
        private TextView mStreakName;
        private TextView mNumTripsBest;
        private TextView mNumTripsCurrent;
        private TextView mTotalDistanceTimeBest;
        private TextView mTotalDistanceTimeCurrent;
        private TextView mTimeframeBest;
        private TextView mTimeframeCurrent;
        private boolean isDashboard;
        private boolean showMiles;

        public StreakHolder(View view, Context context, boolean isDashboard, boolean showMiles) {
            super(view);

            mStreakImage = (ImageView) view.findViewById(R.id.streak_image);
            mStreakName = (TextView) view.findViewById(R.id.streak_name);
            mNumTripsBest = (TextView) view.findViewById(R.id.num_trips_best);
            mNumTripsCurrent = (TextView) view.findViewById(R.id.num_trips_current);

            // In dashboard mode these four fields stay null. bindStreak touches them only under
            // the same !isDashboard condition, so the two checks must stay in step.
            if (!isDashboard) {
                mTotalDistanceTimeBest = (TextView) view.findViewById(R.id.total_distance_time_best);
                mTotalDistanceTimeCurrent = (TextView) view.findViewById(R.id.total_distance_time_current);
                mTimeframeBest = (TextView) view.findViewById(R.id.time_frame_best);
                mTimeframeCurrent = (TextView) view.findViewById(R.id.time_frame_current);
            }

            this.context = context;
            this.isDashboard = isDashboard;
            this.showMiles = showMiles;
        }

        public void bindStreak(final Streak streak){
            // Stays empty when the handle matches no case, and is then used in the no-current
            // message.
            String eventString = "";
            switch (streak.handle){
                case ACCELERATION:
                    mStreakName.setText(R.string.dash_streak_no_acceleration);
                    mStreakImage.setImageResource(R.drawable.streak_accel);
                    // The legend label is lowercased with the default locale so it reads naturally
                    // inside the no-current sentence.
                    eventString = context.getString(R.string.mapTripLegendAcceleration).toLowerCase();
                    break;
                case BRAKING:
                    mStreakName.setText(R.string.dash_streak_no_braking);
                    mStreakImage.setImageResource(R.drawable.streak_braking);
                    eventString = context.getString(R.string.mapTripLegendBraking).toLowerCase();
                    break;
                case SPEEDING:
                    mStreakName.setText(R.string.dash_streak_no_speeding);
                    mStreakImage.setImageResource(R.drawable.streak_speeding);
                    eventString = context.getString(R.string.mapTripLegendSpeeding).toLowerCase();
                    break;
                case CORNERING:
                    mStreakName.setText(R.string.dash_streak_no_cornering);
                    mStreakImage.setImageResource(R.drawable.streak_cornering);
                    eventString = context.getString(R.string.mapTripLegendCornering).toLowerCase();
                    break;
                case DISTRACTION:
                    mStreakName.setText(R.string.dash_streak_no_distraction);
                    mStreakImage.setImageResource(R.drawable.streak_phone);
                    eventString = context.getString(R.string.mapTripLegendPhoneMotion).toLowerCase();
                    break;
            }

            mNumTripsBest.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.best.tripCount));
            mNumTripsCurrent.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.current.tripCount));

            if (!isDashboard){
                SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
                // 'Z' is matched as a literal letter, so the timestamp is read in the device's
                // default time zone and not converted from UTC. The output uses the "MMM d, yyyy"
                // pattern.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                int distanceBest, durationBest, distanceCurrent, durationCurrent;
                String startDateBest = null;
                String endDateBest = null;
                String startDateCurrent = null;
                boolean validBest = false;
                boolean validCurrent = false;

                // km to miles
                if (showMiles){
                    // The distances are treated as kilometres. For example, 10.0 km becomes
                    // 6.2137, which rounds to 6 miles. In kilometre mode the value is only
                    // rounded.
                    distanceBest = (int) Math.round((streak.best.distance) * .62137);
                    distanceCurrent = (int) Math.round((streak.current.distance) * .62137);
                } else {
                    distanceBest = (int) Math.round(streak.best.distance);
                    distanceCurrent = (int) Math.round(streak.current.distance);
                }

                // Rounds half up to a whole number, for example 2.5 becomes 3. The value keeps
                // whatever unit the streak stores.
                durationBest = Math.round((streak.best.duration));
                durationCurrent = Math.round((streak.current.duration));


                // The best and current dates are parsed separately, so a parse failure leaves only
                // that streak invalid.
                try {
                    // The best run needs trips and both timestamps. The current run below needs
                    // only a start, because its range always ends at the "today" text.
                    if (streak.best.tripCount > 0 && streak.best.startTs != null && streak.best.endTs != null) {
                        startDateBest = format.format(inputFormat.parse(streak.best.startTs));
                        endDateBest = format.format(inputFormat.parse(streak.best.endTs));
                        validBest = true;
                    }
                } catch (ParseException e) {
                    // The exception is only logged. validBest stays false, so the no-best text is
                    // shown even if the start date had already parsed.
                    e.printStackTrace();
                }

                try {
                    if (streak.current.tripCount > 0 && streak.current.startTs != null) {
                        startDateCurrent = format.format(inputFormat.parse(streak.current.startTs));
                        validCurrent = true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (validBest) {
                    // The format receives distance first and duration second, so both unit strings
                    // need two integer placeholders in that order.
                    mTotalDistanceTimeBest.setText(String.format(context.getString((showMiles) ? R.string.streaks_distance_time_miles :
                                    R.string.streaks_distance_time_km),
                            distanceBest, durationBest));
                    mTimeframeBest.setText(String.format(context.getString(R.string.streaks_to), startDateBest, endDateBest));
                    mTimeframeBest.setVisibility(View.VISIBLE);
                } else {
                    // The timeframe line is hidden so a recycled row does not show an earlier
                    // streak's dates.
                    mTotalDistanceTimeBest.setText(R.string.streaks_no_best);
                    mTimeframeBest.setVisibility(View.GONE);
                }

                if (validCurrent){
                    mTotalDistanceTimeCurrent.setText(String.format(context.getString((showMiles) ? R.string.streaks_distance_time_miles :
                            R.string.streaks_distance_time_km),
                            distanceCurrent, durationCurrent));
                    // The current range always ends at the localized "today" text instead of a
                    // parsed end timestamp.
                    mTimeframeCurrent.setText(String.format(context.getString(R.string.streaks_to), startDateCurrent, context.getString(R.string.streaks_today)));
                    mTimeframeCurrent.setVisibility(View.VISIBLE);
                } else {
                    // The no-current message is filled with the lowercased event name, for example
                    // the braking legend text.
                    mTotalDistanceTimeCurrent.setText(String.format(context.getString(R.string.streaks_no_current), eventString));
                    mTimeframeCurrent.setVisibility(View.GONE);
                }
            }
        }
    }
}
