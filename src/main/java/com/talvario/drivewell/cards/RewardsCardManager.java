/*
 * Draws the user's score as one horizontal bar on an axis running from a configured minimum up to
 * 100, with a labelled limit line for each reward level. Below the chart, body text names the
 * highest reward reached and the next reward date. createView calls addChart, which reads the axis
 * settings from resources and the RewardSettings that onNext needs. When the dashboard resumes,
 * the card pulls the user summary. A fresh result or, on skip, the cached summary is passed to
 * onNext with its score. getNextRewardDate counts whole reward intervals from the program start to
 * find the next boundary after now.
 */
package com.talvario.drivewell.cards;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.RewardSettings;
import com.talvario.drivewell.util.FrontendUtilities;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RewardsCardManager extends DashboardCardManager {
    private static final String TAG = "ActiveRewardsCardManager";

    private TextView mBody;

    private HorizontalBarChart mChart;

    public RewardsCardManager() {
        super(R.layout.rewards_card);
    }

    /**
     * Stays null when RewardsHelper has no settings; the card is then disabled in addChart.
     */
    RewardSettings mRewardSettings = null;

    /**
     * Both values come from integer resources. yAxisMin is the bar's floor, both axes' minimum,
     * the baseline limit line and the threshold in the label formatter.
     */
    private int yAxisMin;
    private int yAxisLabelCount;

    @Override
    public View createView() {
        super.createView();

        View v = getCardView();

        TextView title = (TextView)v.findViewById(R.id.card_title);

        mBody = (TextView)v.findViewById(R.id.body);

        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().showFragment("RewardsFragment");
            }
        });

        addChart(v);

        return v;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        mModel.getAccountManager().pullUserSummary(Delay.OK, new QueuedNetworkCallback<UserSummaryResponse>() {
            @Override
            public void enqueued() {
            }

            @Override
            public void post(UserSummaryResponse userSummary) {
                // A fresh summary from the network; its score drives the chart and the body text.
                onNext(userSummary.score);
            }

            @Override
            public void skipped() {
                // When the pull is skipped, the cached summary is used instead. If there is none,
                // nothing is redrawn.
                UserSummary userSummary = mModel.getAccountManager().getUserSummary();
                if (userSummary != null) {
                    onNext(userSummary.score);
                }
            }

            @Override
            public void deauthorized(UserSummaryResponse item) {
            }
        });
    }

    private void addChart(View root) {
        mChart = (HorizontalBarChart) root.findViewById(R.id.chart);

        yAxisMin = getActivity().getResources().getInteger(R.integer.rewardsYaxisMin);
        yAxisLabelCount = getActivity().getResources().getInteger(R.integer.rewardsYaxisLabelCount);

        // Must run before settings() is read below and in onNext and getNextRewardDate.
        RewardsHelper.init(getActivity().getModel());

        mRewardSettings = RewardsHelper.settings();
        if (mRewardSettings == null) {
            setEnable(false);
        }

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("RewardsFragment");
            }
        });
    }

    void onNext(float score) {
        CLog.v(TAG, "score=" + score);

        // create a list of the bar entries, there is only one bar, one entry in the list
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        float maxX = score;
        // Clamps the bar to the axis floor, e.g. with a minimum of 50, a score of 40 draws a bar
        // of 50, so it never extends below the axis.
        if (score <= yAxisMin) {
            maxX = yAxisMin;
        }
        // The single bar sits at x = 0. Its value is the score, so on a horizontal chart the
        // length shows the score.
        yVals1.add(new BarEntry(0, maxX));

        BarDataSet set1 = new BarDataSet(yVals1, null);

        int background = ContextCompat.getColor(mActivity, R.color.rewards_card_bar_background);
        set1.setColor(background);

        BarData data = new BarData(set1);
        data.setBarWidth(9f);
        mChart.setData(data);
        mChart.getLegend().setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);

        YAxis yLeft = mChart.getAxisLeft();
        yLeft.setDrawGridLines(false);
        yLeft.setAxisMinimum((float) yAxisMin);
        yLeft.setAxisMaximum(100f);
        // Not forced, so the chart library may choose nicer label positions near the requested
        // count.
        yLeft.setLabelCount(yAxisLabelCount, false); // do not force, we want to set our own
        yLeft.setValueFormatter(new ScoreYAxisValueFormatter());

        YAxis yRight = mChart.getAxisRight();
        yRight.setDrawGridLines(false);
        yRight.setAxisMinimum((float) yAxisMin);
        yRight.setAxisMaximum(100f);
        yRight.setDrawLabels(false); // do not show axis labels

        // An unlabelled thin black line at the axis minimum acts as the bar's baseline.
        LimitLine ll = new LimitLine(yAxisMin, null);
        ll.setLineColor(Color.BLACK);
        ll.setLineWidth(.5f);
        yLeft.addLimitLine(ll);

        // Starts above any threshold on the 0–100 axis, so the first level lowers it. With no
        // levels it stays 1000, and the score check below then shows the no-reward message.
        int lowestScore = 1000;
        RewardSettings.RewardLevels currentLevel = null;
        String currentRewardString = null;
        for (RewardSettings.RewardLevels rewardLevel : mRewardSettings.rewardLevels) {
            StringBuilder text = new StringBuilder();
            // The label is the reward units and amount, formatted by a string resource. The same
            // text becomes the current reward string when this level is kept.
            text.append(String.format(mActivity.getString(R.string.rewards_value_format),
                    RewardsHelper.settings().rewardUnits,
                    rewardLevel.rewardAmount));

            LimitLine limitLine = new LimitLine(rewardLevel.scoreThreshold, text.toString());
            limitLine.setLineColor(ContextCompat.getColor(mActivity, R.color.dark_gray_3));
            limitLine.setLineWidth(2f);
            limitLine.setTextColor(ContextCompat.getColor(mActivity, R.color.dark_gray_3));
            limitLine.setTextSize(12f);
            yLeft.addLimitLine(limitLine);
            if (rewardLevel.scoreThreshold < lowestScore) {
                // The cast truncates a fractional threshold, e.g. 69.5 is stored as 69.
                lowestScore = (int)rewardLevel.scoreThreshold;
            }
            // The kept level is the one with the highest threshold that the score reaches,
            // whatever the list order.
            if (score >= rewardLevel.scoreThreshold
                    && (currentLevel==null || rewardLevel.scoreThreshold > currentLevel.scoreThreshold)) {
                currentLevel = rewardLevel;
                currentRewardString = text.toString();
            }
        }

        mChart.setDescription(null);
        // Animates the bar's growth over 2500 ms linearly; invalidate then forces the redraw with
        // the new data.
        mChart.animateY(2500, Easing.EasingOption.Linear);
        mChart.invalidate();

        Date nextRewardDate = getNextRewardDate();

        int minimumDistanceKM = mRewardSettings.minimumDistanceKM;
        String minimumDistanceText;
        String minimumDistanceUnitLabel;
        if (mActivity.isMilesPreferred()) {
            minimumDistanceUnitLabel = mActivity.getString(R.string.settings_units_miles);
            // In miles mode the stored kilometres are converted and rounded to a display string;
            // otherwise the integer kilometres are shown as is.
            float miles = FrontendUtilities.kilometersToMiles(minimumDistanceKM);
            minimumDistanceText = FrontendUtilities.roundToString(miles);
        } else {
            minimumDistanceUnitLabel = mActivity.getString(R.string.settings_units_km);
            minimumDistanceText = Integer.toString(minimumDistanceKM);
        }
        String minDistanceString = mActivity.getString(R.string.rewards_min_distance_label,
                    minimumDistanceText,
                    minimumDistanceUnitLabel);

        String no_reward_message = mActivity.getString(R.string.rewards_card_no_reward);
        // For example, with thresholds 70 and 85 and a score of 80, the 70 level is kept and the
        // reward text is shown. A score of 60 matches no level and gets the no-reward message, as
        // does a missing next date.
        if (score < lowestScore || currentLevel==null || nextRewardDate==null) {
            mBody.setText(no_reward_message);
        }
        else {
            String body = String.format(Locale.getDefault(),
                    mActivity.getString(R.string.rewards_card_has_reward),
                    currentRewardString,
                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(nextRewardDate),
                    minDistanceString);
            // The format string is parsed as HTML, so markup in the resource is rendered as styled
            // text.
            mBody.setText(Html.fromHtml(body));
        }
    }

    /** provides the next Reward Date. */
    private Date getNextRewardDate() {
        // all the data needed is in the settings, mRewardSettings
        // we want to return the next reward date from today
        Date today = new Date();

        // get the start and end date, we do not want to reward past the end date
        Date startDate = RewardsHelper.settings().programStartDateTime;
        // A missing start date falls back to the epoch, so periods are counted from there.
        if (startDate == null) {
            startDate = new Date(0L);
        }
        Date endDate   = RewardsHelper.settings().programEndDateTime;

        // how many days is there between the reward periods
        int rewardIntervalInDays = RewardsHelper.settings().rewardIntervalDays;

        // Checking to see if the program is not running today or the interval is invalid.
        if (startDate.after(today) || (endDate!=null && endDate.before(today)) || rewardIntervalInDays <= 0) {
            // Returning null here makes onNext show the no-reward message.
            CLog.e(TAG, "Invalid reward parameters: "
                    + "programStartDateTime=" + startDate
                    + " programEndDateTime=" + endDate
                    + " rewardIntervalInDays=" + rewardIntervalInDays);
            return null;
        }

        // program was in session today!
        // we need to calculate the next reward, this is done by calculating the next day
        // based on the reward period from the last time the program ran (day)
        // we will calculate the elapsed period, and jump ahead to the next period
        Date nextRewardDate = null;
        long dailyMillis = TimeUnit.DAYS.toMillis(1);
        // The int interval is widened by the long multiplication, so large day counts do not
        // overflow.
        long periodMillis = rewardIntervalInDays * dailyMillis;

        // calculate the number of millis from the start date to now
        long startToNowInMillis = today.getTime() - startDate.getTime();
        // Integer division counts only whole elapsed periods, e.g. a 7-day interval with 10 days
        // elapsed gives 1.
        long periodsSinceProgramStart = startToNowInMillis / periodMillis;
        long nextRewardDelta = periodsSinceProgramStart + 1;
        // Continuing the example, the result is start + 14 days. Exactly on a boundary, the next
        // boundary is returned, so the result is always after now.
        long nextRewardMillis = startDate.getTime() + nextRewardDelta * periodMillis;
        nextRewardDate = new Date(nextRewardMillis);
        CLog.v(TAG, "programStartDateTime=" + startDate + " nextRewardDate=" + nextRewardDate);

        return nextRewardDate;
    }

    public class ScoreYAxisValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase aAxis) {
            // Values at or within 1 of the minimum show the score label instead of a number. With
            // a minimum of 50, the labels at 50 and 51 read as the score label.
            if (value<=yAxisMin+1) {
                return getActivity().getString(R.string.rewards_score);
            }
            return "" + (int)value;
        }

    }
}
