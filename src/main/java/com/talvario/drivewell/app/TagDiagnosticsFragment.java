/*
 * Lists tag summaries in a ListView and switches between the list and a no-data layout. A load is
 * requested through the service manager on each resume and on each TagStateChange. The result
 * arrives as a TagSummaries event that rebuilds the adapter. The progress bar shows until the
 * first summaries event and stays hidden afterwards.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TagDiagnosticAdapter;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TagSummaries;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public class TagDiagnosticsFragment extends DwFragment implements AdapterView.OnItemClickListener {
    public static String TAG = "TagDiagnosticsFragment";

    TagDiagnosticAdapter mAdapter;
    ListView mListView;
    ProgressBar mLoadingView;
    ViewGroup mNoDataView;

    public TagDiagnosticsFragment() {
    }

    public static TagDiagnosticsFragment newInstance() {
        TagDiagnosticsFragment fragment = new TagDiagnosticsFragment();
        CLog.v(TAG, "TagDiagnosticsFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_tag_diagnostics;
        mTitleResId = R.string.menu_tag_diagnostics;
        mAnalyticsTitle = getString(R.string.analytics_tag_diagnostics);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new TagDiagnosticAdapter(mActivity);
        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.tagListLoading);
        mListView = (ListView) mFragmentView.findViewById(R.id.tagList);
        mNoDataView = (ViewGroup) mFragmentView.findViewById(R.id.tagListNoTagsFoundLayout);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mModel.getServiceManager().loadTagSummaries();
    }

    @Subscribe
    public void onTagStateChanged(TagStateChange state) {
        CLog.v(TAG, "onTagStateChanged " + state);
        // A state change only starts a reload; the list itself changes when the resulting
        // TagSummaries event arrives.
        mModel.getServiceManager().loadTagSummaries();
    }

    @Subscribe
    public void onTagSummariesChanged(TagSummaries summary) {
        CLog.v(TAG, "onTagSummariesChanged " + summary);
        // Cleared first so each event replaces the list rather than appending to it; a null or
        // empty tags list leaves it empty and shows the no-data layout.
        mAdapter.clear();
        if (summary.tags != null && summary.tags.size() > 0) {
            mAdapter.addAll(summary.tags);
            toggleListViewVisibility(true);
        } else {
            toggleListViewVisibility(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    void toggleListViewVisibility(boolean isVisible) {
        // Both branches hide the loading spinner, so any summaries event ends the loading state,
        // an empty one included.
        mLoadingView.setVisibility(View.GONE);
        if (isVisible) {
            mListView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click only logs the chosen summary; nothing else happens.
        TagSummary tag = mAdapter.getItem(position);
        CLog.d(TAG, "user clicked " + tag);
    }
}
