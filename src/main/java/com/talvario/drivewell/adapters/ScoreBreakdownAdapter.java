/*
 * Fills up to five score-breakdown rows inside a view with a trip's star ratings. The constructor
 * captures the model, the trip and the account's isTwScoring flag. fillViews uses the flag to
 * choose between two sets: three rows (night, smoothness, roads) with rows four and five hidden,
 * or all five rows (braking, acceleration, cornering, speeding, phone motion). fillView labels one
 * row and shows the rating in one of three rating bars picked by thresholds, or shows a text value
 * when there is no rating.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.ProcessedTripSummary;

public class ScoreBreakdownAdapter {
    final Model mModel;
    final Context mContext;
    final ProcessedTripSummary mTrip;
    final boolean mIsTwScoring;

    public ScoreBreakdownAdapter(AppModelActivity activity, ProcessedTripSummary trip) {
        mModel = activity.getModel();
        mContext = activity;
        mTrip = trip;
        // The flag is read once, so a change to the account's scoring after construction does not
        // affect this adapter.
        mIsTwScoring = mModel.getAccountManager().isTwScoring();
    }

    public void fillViews(View view) {
        if (mIsTwScoring) {
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyNight, mTrip.starRatingNight);
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeySmoothness, mTrip.starRatingSmoothness);
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyRoads, mTrip.starRatingRoads);
            // Rows four and five are hidden in this branch but never set back to visible in the
            // other, so a view should go through only one of the two paths.
            view.findViewById(R.id.scoreBreakdown4).setVisibility(View.GONE);
            view.findViewById(R.id.scoreBreakdown5).setVisibility(View.GONE);
        } else {
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyBreaking, mTrip.starRatingBrake);
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeyAccel, mTrip.starRatingAccel);
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyCornering, mTrip.starRatingTurn);
            fillView(view.findViewById(R.id.scoreBreakdown4), R.string.scoreBreakdownKeySpeeding, mTrip.starRatingSpeeding);
            fillView(view.findViewById(R.id.scoreBreakdown5), R.string.scoreBreakdownKeyPhoneMotion, mTrip.starRatingPhoneMotion);
        }
    }

    private void fillView(View row, int keyResId, float rating) {
        // Every row passed in must contain all five child ids looked up here.
        final TextView ratingKey = (TextView) row.findViewById(R.id.scoreBreakdownRatingKey);
        ratingKey.setText(mContext.getString(keyResId));
        final RatingBar rb = (RatingBar) row.findViewById(R.id.scoreBreakdownValueRatingBar);
        final RatingBar rbLow = (RatingBar) row.findViewById(R.id.scoreBreakdownValueRatingBarLow);
        final RatingBar rbMed = (RatingBar) row.findViewById(R.id.scoreBreakdownValueRatingBarMedium);
        final TextView ratingValue = (TextView) row.findViewById(R.id.scoreBreakdownValueTextView);
        // A rating at or below DwApp.RATING_LOW goes to the low bar, one up to DwApp.RATING_MEDIUM
        // goes to the medium bar, and anything higher goes to the normal bar. A rating exactly on
        // a threshold goes to the lower bar. Each branch hides the other two bars and the text, so
        // only one bar is visible.
        if (rating >= 0) {
            if (rating <= DwApp.RATING_LOW) {
                rbLow.setRating(rating);
                ratingValue.setVisibility(View.INVISIBLE);
                rb.setVisibility(View.INVISIBLE);
                rbMed.setVisibility(View.INVISIBLE);
                rbLow.setVisibility(View.VISIBLE);
            } else if (rating <= DwApp.RATING_MEDIUM) {
                rbMed.setRating(rating);
                ratingValue.setVisibility(View.INVISIBLE);
                rb.setVisibility(View.INVISIBLE);
                rbLow.setVisibility(View.INVISIBLE);
                rbMed.setVisibility(View.VISIBLE);
            } else {
                rb.setRating(rating);
                ratingValue.setVisibility(View.INVISIBLE);
                rbMed.setVisibility(View.INVISIBLE);
                rbLow.setVisibility(View.INVISIBLE);
                rb.setVisibility(View.VISIBLE);
            }
        } else {                            // no rating: show the text value instead
            ratingValue.setVisibility(View.VISIBLE);
            rb.setVisibility(View.INVISIBLE);
        }
    }
}
