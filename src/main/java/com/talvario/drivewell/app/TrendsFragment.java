/*
 * Shows the user's score history as a list. Each time the fragment resumes, it asks
 * PassThroughManager for the TRENDS endpoint and receives GetScoreHistoryResponse objects through
 * an RxJava Observer. It then binds their scores to a new TrendsAdapter. The observer keeps its
 * subscription handle, and onPause disposes of it, so no response is delivered after the screen
 * pauses.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class TrendsFragment extends DwFragment {
    public static final String TAG = "TrendsFragment";

    private ListView mTrendsList;
    private TrendsAdapter mAdapter;
    /**
     * Set by the observer's onSubscribe and nulled in onPause; it is null when nothing has
     * subscribed since the last pause.
     */
    private Disposable mTrendsDisposable;

    public static TrendsFragment newInstance() {
        return new TrendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and title are supplied through base-class fields rather than inflated or set
        // here.
        mLayoutResId = R.layout.fragment_trends;
        mTitleResId = R.string.menu_trends;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up once and reused by onScoreHistoryResponse, which needs this to have run first.
        mTrendsList = (ListView) mFragmentView.findViewById(R.id.trends_list);
    }

    @Override
    public void onResume() {
        super.onResume();
    // A new request is made on every resume, so returning to the screen reloads the list.
    PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
    }

    @Override
    public void onPause() {
        // Disposing stops further onNext calls, and nulling leaves the next resume to store a
        // fresh handle.
        if (mTrendsDisposable != null) {
            mTrendsDisposable.dispose();
            mTrendsDisposable = null;
        }
        super.onPause();
    }

    public void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        CLog.d(TAG, "onScoreHistoryResponse: " + response.scores);

        // Becomes true at the first series with at least one point; e.g. series of 0, 0 and 4
        // points stop the loop at the third. An empty scores list leaves it false.
        boolean hasData = false;
        for (ScoreHistory trend : response.scores) {
            if (trend.data != null && trend.data.size() > 0) {
                hasData = true;
                break;
            }
        }

        // The toast only informs the user; the adapter is still rebuilt below, so an empty list
        // replaces any earlier one.
        if (!hasData) {
            mActivity.toast(TAG, getString(R.string.dash_no_trends), Toast.LENGTH_SHORT );
        }

        // Each response replaces the adapter, so the list shows only the latest history.
        mAdapter = new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, response.scores, false);
        mTrendsList.setAdapter(mAdapter);
    }

    /**
     * onSubscribe keeps the subscription so it can be disposed on pause; onNext forwards each
     * response to onScoreHistoryResponse. Errors and completion are ignored.
     */
    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        return new Observer<GetScoreHistoryResponse>() {
      @Override
      public void onSubscribe(Disposable d) {
          mTrendsDisposable = d;
      }

      @Override
            public void onNext(GetScoreHistoryResponse getScoreHistoryResponse) {
                onScoreHistoryResponse(getScoreHistoryResponse);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }
}
