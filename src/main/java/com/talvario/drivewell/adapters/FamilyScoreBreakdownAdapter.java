/*
 * Fills a score breakdown view with per-category star ratings for one drive. The constructor reads
 * the scoring mode from the account manager once, and fillViews uses it to choose three or five
 * categories. For each category, fillViews passes a row view, a label string and the drive's
 * rating to fillView. fillView shows exactly one of three banded rating bars, or the text view
 * instead when the rating is negative.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.types.groups.Drive;

public class FamilyScoreBreakdownAdapter {

    final Drive mTrip;
    final Model mModel;
    final Context mContext;
    /**
     * Read only in the constructor, so this instance does not see a mode change made later in the
     * account manager.
     */
    final boolean mIsTwScoring;

    public FamilyScoreBreakdownAdapter(DwApp app, Drive trip) {
        mModel = app.getModel();
        mContext = app;
        mTrip = trip;
        mIsTwScoring = mModel.getAccountManager().isTwScoring();
    }

    public void fillViews(View view) {
        if (mIsTwScoring) {
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyNight, mTrip.starRatingNight );
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeySmoothness, mTrip.starRatingSmoothness );
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyRoads, mTrip.starRatingRoads );
            // Only three categories apply in this mode, so GONE removes the last two rows from the
            // layout rather than leaving blank space.
            view.findViewById(R.id.scoreBreakdown4).setVisibility(View.GONE);
            view.findViewById(R.id.scoreBreakdown5).setVisibility(View.GONE);
        } else {
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyBreaking, mTrip.starRatingBrake );
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeyAccel, mTrip.starRatingAccel );
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyCornering, mTrip.starRatingTurn );
            fillView(view.findViewById(R.id.scoreBreakdown4), R.string.scoreBreakdownKeySpeeding, mTrip.starRatingSpeeding );
            fillView(view.findViewById(R.id.scoreBreakdown5), R.string.scoreBreakdownKeyPhoneMotion, mTrip.starRatingPhoneMotion );
        }
    }

    private void fillView(View view, int stringId, float rating) {
        TextView textView = (TextView) view.findViewById(R.id.scoreBreakdownRatingKey);
        textView.setText(mContext.getString(stringId));

        RatingBar rb = (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBar);
        RatingBar rbLow = (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBarLow);
        RatingBar rbMedium = (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBarMedium);
        TextView scoreView = (TextView) view.findViewById(R.id.scoreBreakdownValueTextView);
        // A negative rating means no score and goes to the else branch. Zero counts as a score and
        // shows on the low bar.
        if (rating >= 0.0f) {
            // Bands are tested in order with inclusive upper bounds, so a rating exactly equal to
            // RATING_LOW uses the low bar and one equal to RATING_MEDIUM uses the medium bar.
            if (rating <= DwApp.RATING_LOW) {
                // Each branch sets all four visibilities, so what is shown does not depend on an
                // earlier call. INVISIBLE keeps each widget's space, so the row does not shift.
                rbLow.setRating(rating);
                scoreView.setVisibility(View.INVISIBLE);
                rb.setVisibility(View.INVISIBLE);
                rbMedium.setVisibility(View.INVISIBLE);
                rbLow.setVisibility(View.VISIBLE);
            } else if (rating <= DwApp.RATING_MEDIUM) {
                rbMedium.setRating(rating);
                scoreView.setVisibility(View.INVISIBLE);
                rb.setVisibility(View.INVISIBLE);
                rbLow.setVisibility(View.INVISIBLE);
                rbMedium.setVisibility(View.VISIBLE);
            } else {
                rb.setRating(rating);
                scoreView.setVisibility(View.INVISIBLE);
                rbMedium.setVisibility(View.INVISIBLE);
                rbLow.setVisibility(View.INVISIBLE);
                rb.setVisibility(View.VISIBLE);
            }
        } else {
            // No bar's rating is set here, and this method never sets the text view's text.
            scoreView.setVisibility(View.VISIBLE);
            rb.setVisibility(View.INVISIBLE);
            rbLow.setVisibility(View.INVISIBLE);
            rbMedium.setVisibility(View.INVISIBLE);
        }
    }
}
