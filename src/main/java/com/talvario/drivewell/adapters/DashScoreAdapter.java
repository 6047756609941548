/*
 * Drives a speedometer block: a rotating gauge image, a score label, and trip and distance
 * counters, all looked up once from the view passed in. set fills it from a UserSummary and
 * setTeam from a Team. Each first resets the speedo image and score colour, then calls setGauge to
 * rotate the gauge and choose between the numeric score and a no-score message. Kilometres are
 * converted when miles are preferred.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.Team;
import com.talvario.drivewell.model.types.UserSummary;

public class DashScoreAdapter implements DashScoreAdapterIF{
    public static final String TAG = "DashScoreAdapter";

    public final TextView mSpeedoScoreTextView;
    public final ImageView mSpeedo;
    public final TextView trips;
    public final TextView distance;
    public final DwApp mActivity;
    final Context mContext;
    final Model mModel;

    ImageView mGauge;
    TextView mSpeedoLabel;
    /**
     * Read once in the constructor, so a unit preference changed afterwards is not reflected until
     * a new adapter is built.
     */
    private boolean showMiles;

    final View mFragmentView;
    private View notQualifiedView;

    public DashScoreAdapter(DwApp context, View view) {
        super();
        this.mContext = context;
        mActivity = context;
        mModel = context.getModel();
        this.mFragmentView = view;

        mGauge = (ImageView)mFragmentView.findViewById(R.id.speedoGaugeImageView);
        mSpeedoScoreTextView = (TextView) mFragmentView.findViewById(R.id.speedoScoreTextView);
        mSpeedoLabel = (TextView) mFragmentView.findViewById(R.id.speedo_label);
        mSpeedo = (ImageView) mFragmentView.findViewById(R.id.speedoScoreImageView);

        // Accounts where isTwScoring() is true get a different label text, sized in pixels from a
        // dimension resource.
        if (context.getModel().getAccountManager().isTwScoring()) {
            mSpeedoLabel.setText(R.string.dash_your_score_tw);
            mSpeedoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    view.getResources().getDimension(R.dimen.dash_speedo_label_font_size));
        }

        showMiles = mActivity.isMilesPreferred();

        trips = (TextView) mFragmentView.findViewById(R.id.scored_trips_value);
        distance = (TextView) mFragmentView.findViewById(R.id.scored_distance_value);
    }

    public void set(UserSummary currentSummary) {
        // Image and colour are reset on every call because setGauge, for a score of 0 or less,
        // switches the score text to the tool_bar colour.
        mSpeedo.setImageResource(R.drawable.speedo);
        mSpeedoScoreTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.score_color));

        // With no summary, the gauge shows the no-score state and the trip and distance texts keep
        // whatever they showed before.
        if (currentSummary == null) {
            setGauge(0);
            return;
        }

        setGauge(Math.round(currentSummary.score));

        if (currentSummary.tripMetrics == null) return;

        boolean showNonCarTrips = mActivity.getResources().getBoolean(R.bool.showNonCarTripsOnDashboard);

        // When the resource enables non-car trips, trips shows carfreeTrips and the distance field
        // shows totalTrips, a count. Otherwise scored trips and kilometres are shown.
        if (showNonCarTrips) {
            trips.setText("" + currentSummary.tripMetrics.carfreeTrips);
        } else {
            trips.setText("" + currentSummary.tripMetrics.userScoreTrips);
        }

        if (showNonCarTrips) {
            distance.setText("" + currentSummary.tripMetrics.totalTrips);
        } else {
            int distanceKm = Math.round(currentSummary.tripMetrics.userScoreKm);

	    //Miles check in order to display correct units
	    if (showMiles){
		// Kilometres are rounded before conversion: 12.6 km rounds to 13, and 13 × 0.621371 = 8.08
		// rounds to 8 miles.
		int distanceMiles = Math.round(distanceKm * 0.621371f);
		distance.setText("" + distanceMiles);
	    } else {
		distance.setText("" + distanceKm);
	    }
        }
    }

    public void setTeam(Team team) {
        mSpeedo.setImageResource(R.drawable.speedo_fleet);
        mSpeedoScoreTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.tool_bar));

        if (team == null) {
            setGauge(0);
            return;
        }

        setGauge(Math.round(team.score));

        if (team.tripMetrics == null) return;

        trips.setText("" + team.tripMetrics.userScoreTrips);
        int distanceKm = Math.round(team.tripMetrics.userScoreKm);

	//Miles check in order to display correct units
	if (showMiles){
	    int distanceMiles = Math.round(distanceKm * 0.621371f);
	    distance.setText("" + distanceMiles);
	} else {
	    distance.setText("" + distanceKm);
	}
    }

    public void setGauge(float score) {

        float offsetGauge = -135.8f;
        // The gauge turns 9.04 degrees per full 4 points, starting from -135.8. Score 75 gives
        // floor(18.75) = 18 steps, or 162.72 degrees, so the rotation is 26.92. Score 100 gives 25
        // steps, about 90.2.
        int floorNear = (int) Math.floor(score / 4.0);
        mGauge.setRotation(offsetGauge + (floorNear * 9.04f));
        // Only positive scores show the number. Zero or negative scores, including null inputs
        // passed here as 0, hide the gauge and show the no-score string at a smaller size.
        if (score > 0) {
            mSpeedoScoreTextView.setText("" + Math.round(score));
            mSpeedoScoreTextView.setTextSize(65);
            mGauge.setVisibility(View.VISIBLE);
        } else {
            mSpeedoScoreTextView.setText(mContext.getString(R.string.dash_streak_body_no_score));

            mSpeedoScoreTextView.setTextColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.tool_bar));
            mSpeedoScoreTextView.setTextSize(30);
            mGauge.setVisibility(View.GONE);
        }
    }
}
