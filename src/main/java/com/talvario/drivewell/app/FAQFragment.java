/*
 * Shows a list of FAQ topics built from three parallel resource arrays and opens a web view for
 * the chosen topic. Each topic's handle is resolved through mMarketing into HTML text. That text
 * and the title are passed to a FaqItemFragment through its arguments. When the account uses TW
 * scoring, every handle gets a "_TW" suffix, so a different text is looked up. FaqItemFragment
 * renders the HTML and takes its action-bar title from the arguments instead of a resource id.
 */
package com.talvario.drivewell.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FaqAdapter;
import com.talvario.drivewell.adapters.FaqItem;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.DwWebViewClient;

import java.util.ArrayList;

public class FAQFragment extends DwFragment {
    public static final String TAG = "FaqFragment";
    /**
     * Argument keys shared by newFaqItemFragment, which writes them, and FaqItemFragment, which
     * reads them.
     */
    static final String ARG_CONTENT = "content";
    static final String ARG_TITLE = "reg_title";
    ListView mFaqList;
    private TextView mHeaderTitle;
    private ImageView mHeaderImage;
    private View faqHeader;
    FaqAdapter mAdapter;
    ArrayList<FaqItem> data;
    private LinearLayout faqHeaderLayout;
    private boolean isHeaderVisible = false;

    public FAQFragment() {

    }

    public static FAQFragment newInstance() {
        FAQFragment f = new FAQFragment();
        CLog.v(TAG, "FAQFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_more;
        mAnalyticsTitle = getString(R.string.analytics_faq);
        mTitleResId = R.string.menu_faq;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFaqList = (ListView) mFragmentView.findViewById(R.id.more_list);
        String[] list_data = getResources().getStringArray(R.array.faq_list_titles);
        String[] faq_handles = getResources().getStringArray(R.array.faq_list_handles);
        TypedArray faq_icon_list = getResources().obtainTypedArray(R.array.faq_list_icons);
        // The titles set the item count, so the handle and icon arrays are read at the same index
        // i and need at least as many entries; an icon missing at i yields the default -1.
        int itemCnt = list_data.length;
        data = new ArrayList<>(itemCnt);
        boolean isTW = mModel.getAccountManager().isTwScoring();
        for (int i = 0; i < itemCnt; i++) {
            // Example: with TW scoring a handle h becomes h_TW; otherwise h is used unchanged.
            data.add(new FaqItem(list_data[i], faq_icon_list.getResourceId(i, -1), isTW? faq_handles[i]+"_TW": faq_handles[i]));
        }
        mAdapter = new FaqAdapter(getActivity().getApplicationContext(), R.layout.more_item, data);
        mFaqList.setAdapter(mAdapter);
        mFaqList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_faq_item_selected));

                // The click position indexes data directly, so list rows and data entries must
                // stay in the same order.
                FaqItem item = data.get(i);
                // Newlines in the resolved text are turned into spaces before the text is handed
                // to the web view.
                String markup = mMarketing.resolve(item.handle).text.replace("\n", " ");

                // Logged twice, once as a generic selection and once with the handle appended, so
                // each topic's selections can be told apart.
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_faq_item_selected) + item.handle);

                mActivity.showFragment(FaqItemFragment.TAG, newFaqItemFragment(item.title, markup));
            }
        });
        // The icon ids were already copied into the FaqItems, so the TypedArray can be released
        // once the loop is done.
        faq_icon_list.recycle();
    }

    @Override
    public boolean onBackPressed() {
        if (isHeaderVisible) {
            // When the header is showing, Back runs the header's click handler and reports the
            // press as handled; otherwise the default Back handling applies.
            faqHeader.callOnClick();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Static factory that carries the title and HTML body in the arguments rather than in fields,
     * so they survive recreation.
     */
    public static FaqItemFragment newFaqItemFragment(String title, String content) {
        FaqItemFragment f = new FaqItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        f.setArguments(args);
        return f;
    }

    public static class FaqItemFragment extends DwFragment {
        public static final String TAG = "FaqItemFragment";

        public FaqItemFragment() {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mLayoutResId = R.layout.faq_web_layout;
            mTitleResId = R.string.menu_faq;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The WebView is looked up through the activity, not through mFragmentView.
            WebView webView = (WebView) mActivity.findViewById(R.id.faqWebView);
            DwWebViewClient wvc = new DwWebViewClient(mActivity);
            webView.setWebViewClient(wvc);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            String summary = getArguments().getString(ARG_CONTENT);
            // The HTML is loaded with a null base URL and a UTF-8 encoding; the setting above lets
            // JavaScript in the content run.
            webView.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
        }

        @Override
        protected void setFragmentTitle(int titleResId) {
            String title = getArguments().getString(ARG_TITLE);
            mActivity.setActionBarTitle(title);
        }
    }
}
