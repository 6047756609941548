/*
 * Lists the user's streaks in a RecyclerView and shows an empty-state text when there are none.
 * Views are bound once in onActivityCreated, and every onResume requests the streaks endpoint
 * again. The observer passes each response to onStreaksResponse, which rebuilds the adapter and
 * layout manager, and on error it only shows the empty text.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.model.types.Streak;
import com.talvario.drivewell.types.v2.GetStreaksResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class StreaksFragment extends DwFragment {

    public static final String TAG = "StreaksFragment";

    private RecyclerView mStreaksList;
    private StreaksRecyclerAdapter mAdapter;
    private TextView txtEmptyStreaks;

    private ArrayList<Streak> mStreaks;

    public static StreaksFragment newInstance() {
        return new StreaksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout and title resource ids held in inherited fields.
        mLayoutResId = R.layout.fragment_streaks;
        mTitleResId = R.string.menu_streaks;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mStreaks = new ArrayList<>();
        mStreaksList = (RecyclerView)mFragmentView.findViewById(R.id.streaks_list);
        txtEmptyStreaks = (TextView)mFragmentView.findViewById(R.id.txt_empty);

    }

    @Override
    public void onResume() {
        super.onResume();
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
    }

    public void onStreaksResponse(GetStreaksResponse streaksResponse) {
        // The empty text is hidden only when the list is non-null and has at least one entry; a
        // null or empty list shows it.
        txtEmptyStreaks.setVisibility(((streaksResponse.streaks != null) && (!streaksResponse.streaks.isEmpty())) ? View.GONE : View.VISIBLE);
        // The cast requires the response list to be an ArrayList or null. Every response replaces
        // the adapter and layout manager with new ones and passes the activity's miles preference
        // to the adapter.
        mStreaks = (ArrayList<Streak>)streaksResponse.streaks;
        mAdapter = new StreaksRecyclerAdapter(mStreaks,
            mActivity.getApplicationContext(), false, mActivity.isMilesPreferred());
        LinearLayoutManager cardLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mStreaksList.setLayoutManager(cardLayoutManager);
        mStreaksList.setAdapter(mAdapter);
    }

    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetStreaksResponse response) {
                onStreaksResponse(response);
            }

            @Override
            public void onError(Throwable e) {
                // A failed request leaves the current list as it was and only reveals the empty
                // text.
                txtEmptyStreaks.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {

            }
        };
    }
}
