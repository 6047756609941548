/*
 * Shows a personal insights chart that runs as a web page inside the card's WebView. When the
 * dashboard resumes, the card requests insights from the app server through PassThroughManager,
 * and the handler passes each response to onPersonalInsightsResponse. That method stores the data
 * in insightsData and loads the chart HTML from marketing material. When the page finishes
 * loading, the card polls the page's width through checkWebViewWidth and actOnWidth. Once the
 * width is non-zero, it injects the events, drives, optional string tables and unit flag as
 * JavaScript, then redraws the chart. createView must run first, because it sets the webView used
 * by every later step.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.google.gson.Gson;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class PersonalInsightsCardManager extends DashboardCardManager {

    public static final String TAG = "PersonalInsightsCardManager";
    /**
     * The latest server response. It is set before the chart page is loaded, so it is already
     * filled when actOnWidth builds the script after the page finishes.
     */
    private GetPersonalInsightsResponse insightsData;

    private WebView webView;
    private View mOverlay;

    public PersonalInsightsCardManager() {
        super(R.layout.personal_insights_layout);
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        PassThroughManager passThroughManager = PassThroughManager.get();
        passThroughManager.requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS, getPersonalInsightsHandler());

    }

    // Asks the page for its window width, up to 10 times 100 ms apart, and hands the
    // data to the chart once the width is no longer 0.
    public void checkWebViewWidth(int load_iters) {
        // Attempts 0 through 9 run. After the tenth, polling stops and no data is injected.
        if (load_iters < 10) {
            webView.evaluateJavascript("(function() { return window.innerWidth; })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // The callback gets the JavaScript result as a string; a width such as 360
                    // arrives as "360" and parses directly.
                    actOnWidth(Integer.parseInt(s), load_iters);
                }
            });
        }
    }

    public void actOnWidth(int width, final int load_iters) {
        if (width == 0) {
            // The Handler binds to the calling thread's looper. The ValueCallback runs on the UI
            // thread, so the retry is posted there 100 ms later with the counter raised by one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkWebViewWidth(load_iters + 1);
                }
            }, 100);

        } else {
            // Make data.
            Gson gson = GsonHelper.getGson();
            // Builds a single statement that sets two page globals with the comma operator, e.g.
            // events = [...], drives = [...]; with both lists serialized as JSON by Gson.
            String display_str = String.format("events = %s, drives = %s;", gson.toJson(insightsData.events), gson.toJson(insightsData.drives));
            MarketingMaterial event_types_dict = mMarketing.resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
            MarketingMaterial text_dict = mMarketing.resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");
            if (event_types_dict!=null) {
                // The marketing text is inserted as a raw JavaScript expression, so it must
                // already be a valid literal such as a JSON object. Each optional table is added
                // only when it resolves.
                display_str += String.format("event_type_strings = %s; ", event_types_dict.text);
            }
            if (text_dict!=null) {
                display_str += String.format("localized_strings = %s; ", text_dict.text);
            }
            String units = mActivity.isMilesPreferred() ? "use_miles = true; " : "use_miles = false; ";
            display_str += units;
            // displayChart() comes last so the chart redraws only after every global above has
            // been assigned.
            display_str+= "displayChart();";

            webView.evaluateJavascript(display_str, null);
        }
    }

    @Override
    public View createView() {
        super.createView();
        // These lookups must happen before any response arrives, because
        // onPersonalInsightsResponse and the width checks use webView directly.
        webView = (WebView)mCardView.findViewById(R.id.chart_webview);
        mOverlay = mCardView.findViewById(R.id.transparent_overlay);

        TextView title = (TextView)mCardView.findViewById(R.id.card_title);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        MarketingMaterial title_material = mMarketing.resolve("PERSONAL_INSIGHTS_TITLE");
        if (title_material!=null) {
            title.setText(title_material.text);
        }

        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("PersonalInsightsFragment");
            }
        });

        return mCardView;
    }

    public void onPersonalInsightsResponse(GetPersonalInsightsResponse insightsData) {
        this.insightsData = insightsData;
        // The key resolves to "PERSONAL_INSIGHTS_CHART_1_HTML". If no such material exists,
        // nothing is loaded and the width polling never starts.
        MarketingMaterial chart_html_material = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_HTML", 1));
        if (chart_html_material!=null) {
            // The client is set before loading so that its onPageFinished starts the data
            // injection for this page.
            webView.setWebViewClient(new PersonalInsightsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, chart_html_material.text, "text/html", "UTF-8", null);
        }
    }

    /**
     * Only onNext does anything. A failed or completed request leaves the card as it is.
     */
    private Observer<GetPersonalInsightsResponse> getPersonalInsightsHandler() {
        return new Observer<GetPersonalInsightsResponse>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(GetPersonalInsightsResponse response) {
                onPersonalInsightsResponse(response);
            }

            @Override
            public void onError(Throwable e) {
            }
        };
    }


    class PersonalInsightsWebViewClient extends DwWebViewClient {

        public PersonalInsightsWebViewClient() {
            super(mActivity);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // Draws once with whatever globals the page already has, then starts the width polling
            // at attempt 0 to inject the real data.
            webView.evaluateJavascript("displayChart();",null);
            checkWebViewWidth(0);
        }
    }


}
