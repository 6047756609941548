/*
 * Shows a dashboard card that previews the overall score trend, with a blank placeholder when
 * there is too little history. When the dashboard resumes, the card requests score history through
 * PassThroughManager, and the handler passes each response to onScoreHistoryResponse. That method
 * looks for the first OVERALL series with at least two points and shows it in a one-item ListView.
 * Otherwise, showEmptyGraph swaps in the placeholder. Each path also sets the overlay's tap
 * action, opening the trends screen or showing a toast. createView must run first, because it sets
 * the three view fields.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;

public class TrendsCardManager extends DashboardCardManager {

    public static final String TAG = "TrendsCardManager";

    /**
     * The placeholder shown when no usable history exists; its visibility is what isBlank reports.
     */
    LinearLayout      mBlankGraph;
    ListView          mOverallList;
    View              mOverlay;

    public TrendsCardManager() {
        super(R.layout.trends_layout);
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        PassThroughManager passThroughManager = PassThroughManager.get();
        passThroughManager.requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
    }

    @Override
    public View createView() {
        super.createView();
        mOverallList = (ListView)mCardView.findViewById(R.id.overall_trend);
        mOverlay = mCardView.findViewById(R.id.transparent_overlay);
        mBlankGraph = (LinearLayout)mCardView.findViewById(R.id.blank_graph);

        TextView tx = (TextView)mCardView.findViewById(R.id.card_title);
        tx.setTypeface(tx.getTypeface(), Typeface.BOLD);

        return mCardView;
    }

    /**
     * Before any response arrives, the result depends only on the visibility set in the layout.
     */
    public boolean isBlank() {
        return mBlankGraph.getVisibility()==View.VISIBLE;
    }

    public void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        List<ScoreHistory> scores = response.scores;
        if (!scores.isEmpty()) {
            ArrayList<ScoreHistory> overallScore = new ArrayList<>();

            for (ScoreHistory scoreHistory : scores) {
                if (scoreHistory.handle == ScoreHistory.Handle.OVERALL) {
                    // A series needs at least two points to be drawn as a trend; size()>1 also
                    // covers the empty case. Only the first qualifying OVERALL series is kept.
                    if (scoreHistory.data != null && !scoreHistory.data.isEmpty() && scoreHistory.data.size()>1) {
                        overallScore.add(scoreHistory);
                        break;
                    }
                }
            }
            Log.i(TAG, "onScoreHistoryResponse empty="+overallScore.isEmpty() + " size="+overallScore.size());
            if (!overallScore.isEmpty()) {
                mOverallList.setVisibility(View.VISIBLE);
                mBlankGraph.setVisibility(View.GONE);
                // The adapter gets a list of exactly one series.
                TrendsAdapter adapter = new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, overallScore, true);
                mOverallList.setAdapter(adapter);

                mOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment("TrendsFragment");
                        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Trends-Tile", 0);
                    }
                });
            } else {
                // Reached when scores exist but no OVERALL series has two or more points.
                showEmptyGraph();
            }
        } else {
            Log.i(TAG, "onScoreHistoryResponse: isEmpty");
            showEmptyGraph();
        }
    }

    /**
     * Hides the list and shows the placeholder, so isBlank then returns true.
     */
    private void showEmptyGraph() {
        mOverallList.setVisibility(View.GONE);
        mBlankGraph.setVisibility(View.VISIBLE);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is the only tap response here; unlike the populated card, no analytics
                // event is sent.
                mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_trends), 0);
            }
        });
    }

    /**
     * Only onNext is acted on. A failed request leaves whichever view was last shown.
     */
    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        return new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(GetScoreHistoryResponse response) {
                onScoreHistoryResponse(response);
            }

            @Override
            public void onError(Throwable e) {
            }
        };
    }
}
