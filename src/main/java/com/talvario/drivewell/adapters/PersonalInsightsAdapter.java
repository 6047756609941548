/*
 * Shows a list of chart rows, each with a title, an info button and a WebView that renders the
 * chart's own HTML. getView reuses each row's tagged holder, sets the title, binds a click
 * listener that opens a dialog with the chart's popup title and description, and loads the chart
 * HTML into the WebView. When a page finishes loading, the inner WebView client builds a script
 * from the shared insights response and resolved marketing strings, then runs it to call
 * displayChart() in the page. One JavaScript interface object is bound under the name
 * "JSInterface" in every row's WebView.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.PersonalInsightsFragment;
import com.talvario.drivewell.app.PersonalInsightsJSInterface;
import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class PersonalInsightsAdapter extends ArrayAdapter {

    private Context mContext;
    private List<PersonalInsightsFragment.ChartContent> mCharts;
    /**
     * A single instance is shared by every row's WebView, so any state it holds is seen by all
     * charts.
     */
    private PersonalInsightsJSInterface mJsInterface = new PersonalInsightsJSInterface();
    /**
     * Its events and drives are serialized into every page in onPageFinished, so it must be
     * non-null before any chart finishes loading.
     */
    private GetPersonalInsightsResponse mInsightsData;
    /**
     * Used as the dialog's context, passed to the WebView client, and asked for the
     * miles-or-kilometres preference on each page load.
     */
    private DwApp mActivity;
    private Model mModel;
    private MarketingMaterialsManager mMarketing;

    public static final String TAG = "PersonalInsightsAdapter";

    public PersonalInsightsAdapter(Context context,
                                   int resource,
                                   List<PersonalInsightsFragment.ChartContent> charts,
                                   GetPersonalInsightsResponse insightsData,
                                   DwApp app,
                                   Model model) {
        // The resource id is passed as both the layout and the text view id, but getView is
        // overridden, so ArrayAdapter's default row binding is never used.
        super(context, resource, resource, charts);
        mContext = context;
        mCharts = charts;
        mInsightsData = insightsData;
        mActivity = app;
        mModel = model;
        // Supplies the button label, the dialog's close label and the two dictionaries injected
        // into the page; every lookup is checked for null before use.
        mMarketing = MarketingMaterialsManager.get(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The click listener below captures this chart and is set on every call, so the dialog
        // describes the chart now shown at this position.
        final PersonalInsightsFragment.ChartContent chart = mCharts.get(position);

        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.personal_insights_item, parent, false);
        }

        InsightHolder holder;

        // A recycled row keeps its holder; its content is filled again below
        if (row.getTag() != null){
            holder = (InsightHolder) row.getTag();

        } else {
            holder = new InsightHolder();

            holder.chartTitle = (TextView) row.findViewById(R.id.chart_title);

            holder.button = (Button) row.findViewById(R.id.chart_infobutton);
            // Runs only when a holder is first built. If the key does not resolve, the button
            // keeps the text from the layout.
            MarketingMaterial buttonString = mMarketing.resolve("PERSONAL_INSIGHTS_DESC_VIEW_CHART_INFO");
            if (buttonString != null) {
                holder.button.setText(buttonString.text);
            }


            holder.webView = (WebView) row.findViewById(R.id.chart_webview);
            holder.webView.setWebViewClient(new PersonalInsightsWebViewClient());
            // JavaScript must be enabled, or the script run in onPageFinished and the chart's own
            // code would not execute.
            holder.webView.getSettings().setJavaScriptEnabled(true);
            holder.webView.addJavascriptInterface(mJsInterface,"JSInterface");

            // The tag is set only after every view is set up, so a tagged row counts as complete.
            row.setTag(holder);
        }

        holder.chartTitle.setText(chart.title);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(chart.popup_title);
                builder.setMessage(chart.description);

                MarketingMaterial closeString = mMarketing.resolve("PERSONAL_INSIGHTS_DESC_POPUP_CLOSE");
                if (closeString != null) {
                    builder.setPositiveButton(closeString.text, null);
                }

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // The HTML is encoded as UTF-8 and then base64 with NO_WRAP, and passed with the "base64"
        // encoding. This keeps '#', '%' and non-ASCII characters from being treated as URL syntax.
        // Each call reloads the page, so onPageFinished runs again for recycled rows.
        holder.webView.loadData(Base64.encodeToString(chart.html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                "text/html; charset=UTF-8", "base64");

        return row;
    }

    private static class InsightHolder {
        TextView chartTitle;
        Button button;
        WebView webView;
    }

    class PersonalInsightsWebViewClient extends DwWebViewClient {

        public PersonalInsightsWebViewClient() {
            super(mActivity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs the base client's handling first, then injects the data for this page.
            super.onPageFinished(view, url);

            Gson gson = GsonHelper.getGson();
            // The comma expression assigns both globals in one statement, for example "events =
            // [...], drives = [...];", using the app's shared Gson settings.
            String jsFunction = String.format("events = %s, drives = %s;", gson.toJson(mInsightsData.events), gson.toJson(mInsightsData.drives));

            MarketingMaterial eventStrings = mMarketing.resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
            MarketingMaterial textStrings = mMarketing.resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");

            // The marketing text is inserted without escaping, so it must already be a valid
            // JavaScript expression such as an object literal. If a key does not resolve, that
            // variable is simply not assigned.
            if (eventStrings != null) {
                jsFunction += String.format("event_type_strings = %s; ", eventStrings.text);
            }
            if (textStrings != null) {
                jsFunction += String.format("localized_strings = %s; ", textStrings.text);
            }
            // The preference is read on every page load, so a row loaded after the user changes
            // units uses the new setting.
            if (mActivity.isMilesPreferred()){
                jsFunction += String.format("use_miles = true; ");
            } else {
                jsFunction += String.format("use_miles = false; ");
            }
            // displayChart() comes last so the chart reads variables that have all been assigned.
            // A full script looks like "events = ..., drives = ...;event_type_strings = ...;
            // use_miles = false; displayChart();".
            jsFunction += "displayChart();";

            // The null callback discards whatever value the script returns.
            view.evaluateJavascript(jsFunction, null);
        }
    }
}
