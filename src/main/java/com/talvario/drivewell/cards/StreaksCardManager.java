/*
 * Shows the driver's speeding, braking and distraction streaks as a list on the dashboard. When
 * the dashboard resumes, the card requests streaks through PassThroughManager unless the account
 * uses TwScoring. In that case it passes null straight to onStreaksResponse, which hides the card.
 * onStreaksResponse keeps only the three handled streak kinds and rebuilds the RecyclerView's
 * layout manager, divider and adapter on each call. It then sets the overlay's tap action based on
 * whether any kept streak has trips. A missing or empty response sets the card to GONE.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.model.types.Streak;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.v2.GetStreaksResponse;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;

public class StreaksCardManager extends DashboardCardManager {

    public static String TAG = "StreaksCardManager";

    /**
     * The divider from the previous response, kept so that a later response replaces it instead of
     * stacking a second divider.
     */
    private DividerItemDecoration mDividerItemDecoration;

    public StreaksCardManager() {
        super(R.layout.streaks_layout);
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        if (!mModel.getAccountManager().isTwScoring()) {
            PassThroughManager passThroughManager = PassThroughManager.get();
            passThroughManager.requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
        } else {
            // A null response takes the hide branch of onStreaksResponse.
            onStreaksResponse(null);
        }
    }

    @Override
    public View createView() {
        super.createView();
        TextView title = (TextView)mCardView.findViewById(R.id.card_title);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    public void onStreaksResponse(GetStreaksResponse response) {
        // Shows the list only with a real, non-empty response and a non-TwScoring account;
        // anything else falls through to hiding the card.
        if (response!=null && !mModel.getAccountManager().isTwScoring() && response.streaks!=null && response.streaks.size()>0) {
            List<Streak> responseStreaks = response.streaks;
            final View overlay = mCardView.findViewById(R.id.transparent_overlay);
            ArrayList<Streak> streaks = new ArrayList<>();
            boolean hasTrips = false;
            for (Streak s : responseStreaks) {
                // Streaks with any other handle are left out of the list.
                switch (s.handle) {
                    case SPEEDING:
                    case BRAKING:
                    case DISTRACTION:
                        streaks.add(s);
                        // One kept streak with a best run of at least one trip is enough to make
                        // the tile open the detail screen.
                        if (s.best!=null && s.best.tripCount > 0) hasTrips = true;
                        break;
                }
            }

            RecyclerView list = (RecyclerView)mCardView.findViewById(R.id.streaks_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            list.setLayoutManager(layoutManager);
            // Nested scrolling is off, so the list takes part in no nested scrolling with its
            // parent.
            list.setNestedScrollingEnabled(false);
            if (mDividerItemDecoration != null) list.removeItemDecoration(mDividerItemDecoration);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext(),
                    layoutManager.getOrientation());
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mActivity.getApplicationContext(), R.drawable.horizontal_divider));
            list.addItemDecoration(dividerItemDecoration);
            mDividerItemDecoration = dividerItemDecoration;
            StreaksRecyclerAdapter adapter = new StreaksRecyclerAdapter(streaks, mActivity.getApplicationContext(), true, mActivity.isMilesPreferred());
            list.setAdapter(adapter);

            // Without trips, a tap shows a toast instead of the streaks screen. Both branches send
            // the same "Streaks-Tile" analytics event.
            if (!hasTrips) {
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_streaks), 1);
                        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Streaks-Tile", 0);
                    }
                });
            } else {
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment("StreaksFragment");
                        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Streaks-Tile", 0);
                    }
                });
            }
        } else {
            // hide card if there is no streak data to show
            CLog.v(TAG, "No streaks");
            // GONE also removes the card's space from the dashboard layout.
            mCardView.setVisibility(View.GONE);
        }
    }


    /**
     * Only onNext is acted on. Errors and completion leave the card in its current state.
     */
    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {
            @Override
            public void onComplete() {
            }
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onNext(GetStreaksResponse response) {
                onStreaksResponse(response);
            }
            @Override
            public void onError(Throwable e) {
            }
        };
    }
}
