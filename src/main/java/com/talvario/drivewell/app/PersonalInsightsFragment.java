/*
 * Shows personal insight charts. Each time the fragment resumes, it requests the personal insights
 * endpoint through PassThroughManager. On a response it builds chart entries from numbered
 * marketing-material keys and hands them, with the response, to a PersonalInsightsAdapter bound to
 * the list. Errors show a toast only if marketing supplies the text, and the action-bar title also
 * comes from marketing material. The list view is looked up in onActivityCreated, before onResume
 * issues the request.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.PersonalInsightsAdapter;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display personal insights
 */
public class PersonalInsightsFragment extends DwFragment {

    public static final String TAG = "PersonalInsightsFragment";

    private ListView mPersonalInsightsList;
    private ArrayAdapter mAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static PersonalInsightsFragment newInstance() {
        PersonalInsightsFragment fragment = new PersonalInsightsFragment();
        return fragment;
    }

    public PersonalInsightsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_personal_insights;
        mTitleResId = R.string.menu_personal_insights;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before a response arrives, since onPersonalInsightsResponse sets the adapter
        // on this view.
        mPersonalInsightsList = (ListView)mFragmentView.findViewById(R.id.personal_insights_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests again on every resume. PassThroughManager.create must already have run, and its
        // relay emits on the main thread, so the handler can touch views.
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS , getPersonalInsightsHandler());
    }


    public void onPersonalInsightsResponse(GetPersonalInsightsResponse response) {
        List<ChartContent> chartList = new ArrayList<ChartContent>();

        // Counts up from 1 until a TITLE key is missing, so a gap ends the scan. With titles for
        // 1, 2 and 4, only 1 and 2 are read.
        for (int i = 1; mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_TITLE", i)) != null; i++) {
            ChartContent c = new ChartContent();
            c.title = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_TITLE", i)).text;

            MarketingMaterial tempDescription = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_DESCRIPTION", i));
            MarketingMaterial tempPopup = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_POPUP_TITLE", i));
            MarketingMaterial tempHtmlFile = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_HTML", i));

            // A chart missing its description, popup title or HTML is dropped, but the scan goes
            // on to the next number.
            if ((tempDescription != null) && (tempPopup != null) && (tempHtmlFile != null)) {
                // The items exist within the marketing material so add them.
                c.description = tempDescription.text;
                c.popup_title = tempPopup.text;
                c.html = tempHtmlFile.text;
                chartList.add(c);
            }
        }


        // Replaces the adapter on every response, so each resume rebuilds the list from scratch.
        mAdapter = new PersonalInsightsAdapter(mActivity.getApplicationContext(), R.layout.personal_insights_item,chartList, response, mActivity, mModel);
        mPersonalInsightsList.setAdapter(mAdapter);
    }


    private Observer<GetPersonalInsightsResponse> getPersonalInsightsHandler() {
        return new Observer<GetPersonalInsightsResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                // could be used to add the disposable to some collection to be disposed of
                // when the activity is killed.
            }

            @Override
            public void onNext(GetPersonalInsightsResponse personalInsightsResponse) {
                onPersonalInsightsResponse(personalInsightsResponse);
            }

            @Override
            public void onError(Throwable e) {
                // If marketing material has no error text, the failure is not shown to the user.
                final MarketingMaterial error = mMarketing.resolve("PERSONAL_INSIGHTS_ERROR");
                if (null != error) {
                    mActivity.toast(TAG , error.text, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onComplete() {
                // the onNext/onError should handle this, but this callback is necessary to definitively stop listening for changes
            }
        };
    }
    /**
     * Ignores titleResId; when the marketing key is missing, the action-bar title is left as it
     * was.
     */
    @Override
    protected void setFragmentTitle (int titleResId) {
        final MarketingMaterial title = mMarketing.resolve("PERSONAL_INSIGHTS_TITLE");
        if (null != title) {
            mActivity.setActionBarTitle(title.text);
        }
    }

    /**
     * One chart's marketing texts, filled only when all four keys resolve.
     */
    public static class ChartContent{
        public String title;
        public String description;
        public String popup_title;
        public String html;
    }
}
