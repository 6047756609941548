/*
 * Renders one line chart card per ScoreHistory: each history's date and score pairs become chart
 * entries, its handle picks a title and line and fill colours, and a ticker view plus date label
 * show the score of the last entry. On the dashboard the chart ignores touch; elsewhere the user
 * drags along the line to highlight entries, the ticker and date follow the highlighted value, and
 * they return to the last entry when the gesture ends. While dragging, the chart turns off
 * scrolling on the enclosing GraphListView so the list does not take over the gesture. X values
 * are dates in epoch milliseconds, formatted back into dates for axis and labels.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.DateScore;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.GraphListView;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.robinhood.ticker.TickerView;
import com.robinhood.ticker.TickerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrendsAdapter extends ArrayAdapter {

    public static final String TAG = "TrendsAdapter";
    private Context context;
    /**
     * The same list is handed to the superclass; getView reads rows from this reference directly.
     */
    private List<ScoreHistory> scoreHistories;
    /**
     * Formats the date label as abbreviated month, day and four-digit year in the default locale.
     */
    private SimpleDateFormat formatter;
    private boolean isDashboard;

    /**
     *
     * @param context Used for inflation of layout
     * @param resource Layout resource passed to the superclass
     * @param scoreHistories Use these values to set linechart values
     * @param isDashboard If the graph is on the dashboard, disable touch
     */
    public TrendsAdapter(Context context, int resource, List<ScoreHistory> scoreHistories, boolean isDashboard) {
        // The resource id is passed as both layout and text view id, but getView inflates
        // trends_item itself, so that layout is not used by getView.
        super(context, resource, resource, scoreHistories);
        this.context = context;
        this.scoreHistories = scoreHistories;
        this.isDashboard = isDashboard;
        this.formatter = new SimpleDateFormat("MMM d, yyyy");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CLog.d(TAG, "getView");
        final ScoreHistory scoreHistory = scoreHistories.get(position);
        // Entries are built before any view work; the last one later becomes the default score
        // shown.
        final ArrayList<Entry> yVals = getXYValues(scoreHistory);
        ScoreHistory.Handle handle = scoreHistory.handle;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against parent with attachToRoot false applies the parent's layout params
            // without adding the view to it.
            convertView = inflater.inflate(R.layout.trends_item, parent, false);
        }

        // Final so the chart listeners created below can capture it and update this row's score
        // and date.
        final TrendHolder holder;
        // reuse the holder if the view already carries one
        if (convertView.getTag() != null) {
            holder = (TrendHolder)convertView.getTag();
        }
        else {
            // Looks up the four views this card writes to.
            holder = new TrendHolder();
            holder.score = (TickerView) convertView.findViewById(R.id.score);
            holder.chart = (LineChart)convertView.findViewById(R.id.linechart);
            holder.graphTitle = (TextView)convertView.findViewById(R.id.graph_title);
            holder.date = (TextView)convertView.findViewById(R.id.date);
        }

        // Stays empty when the handle is null or unknown.
        String graphTitle = "";
        // These hold colour resource ids, resolved to colours through ContextCompat where applied.
        int lineColor;
        int underLineColor;

        // A null handle gets the tool bar colour; each known handle maps to its own title string
        // and a line and fill colour pair, with several handles sharing a pair.
        if (handle != null)
            switch (scoreHistory.handle) {
                case OVERALL:
                    graphTitle = context.getResources().getString(R.string.trends_overall_title);
                    lineColor = R.color.overall_line;
                    underLineColor = R.color.overall_under;
                    break;
                case CORNERING:
                    graphTitle = context.getResources().getString(R.string.trends_cornering_title);
                    lineColor = R.color.cornering_line;
                    underLineColor = R.color.cornering_under;
                    break;
                case ACCELERATION:
                    graphTitle = context.getResources().getString(R.string.trends_acceleration_title);
                    lineColor = R.color.acceleration_line;
                    underLineColor = R.color.acceleration_under;
                    break;
                case SPEEDING:
                    graphTitle = context.getResources().getString(R.string.trends_speeding_title);
                    lineColor = R.color.speeding_line;
                    underLineColor = R.color.speeding_under;
                    break;
                case DISTRACTION:
                    graphTitle = context.getResources().getString(R.string.trends_distraction_title);
                    lineColor = R.color.distraction_line;
                    underLineColor = R.color.distraction_under;
                    break;
                case BRAKING:
                    graphTitle = context.getResources().getString(R.string.trends_braking_title);
                    lineColor = R.color.braking_line;
                    underLineColor = R.color.braking_under;
                    break;
                case DISTANCE:
                    graphTitle = context.getResources().getString(R.string.trends_distance_title);
                    lineColor = R.color.distraction_line;
                    underLineColor = R.color.distraction_under;
                    break;
                case ROADS:
                    graphTitle = context.getResources().getString(R.string.trends_roads_title);
                    lineColor = R.color.overall_line;
                    underLineColor = R.color.overall_under;
                    break;
                case SMOOTHNESS:
                    graphTitle = context.getResources().getString(R.string.trends_smoothness_title);
                    lineColor = R.color.speeding_line;
                    underLineColor = R.color.speeding_under;
                    break;
                case TIME_OF_DAY:
                    graphTitle = context.getResources().getString(R.string.trends_time_of_day_title);
                    lineColor = R.color.braking_line;
                    underLineColor = R.color.braking_under;
                    break;
                case COVERAGE:
                    graphTitle = context.getResources().getString(R.string.trends_coverage_title);
                    lineColor = R.color.overall_line;
                    underLineColor = R.color.overall_under;
                    break;
                case NIGHT:
                    graphTitle = context.getResources().getString(R.string.trends_night_title);
                    lineColor = R.color.distraction_line;
                    underLineColor = R.color.distraction_under;
                    break;
                // Unknown handles are logged and fall back to the tool bar colour with an empty
                // title.
                default:
                    CLog.e(TAG, "supplied unknown handle " + scoreHistory.handle);
                    lineColor = R.color.tool_bar;
                    underLineColor = R.color.tool_bar;
            }
        else {
            lineColor = R.color.tool_bar;
            underLineColor = R.color.tool_bar;
        }
        holder.graphTitle.setText(graphTitle + " ");
        // The ticker takes the line colour so the number matches its graph.
        holder.score.setTextColor(ContextCompat.getColor(context, lineColor));
        // An empty history must return here: later code reads the last entry, which would fail on
        // an empty list. Clearing the chart and labels also wipes whatever a recycled row showed.
        if (scoreHistory.data.size() == 0) {
            holder.chart.clear();
            holder.score.setText("");
            holder.date.setText("");
            return convertView;
        }

        LineDataSet set1; // DataSet is a collection of data to display.

        // create a dataset and give it a type
        set1 = new LineDataSet(yVals, "Scores");
        // Filled line in the handle's colours with invisible circles and no value labels;
        // highlighting stays on so drag and long press can select points.
        set1.setColor(ContextCompat.getColor(context, lineColor));
        set1.setCircleColor(Color.TRANSPARENT);
        set1.setLineWidth(1f);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(9f);
        set1.setDrawFilled(true);
        set1.setFillColor(ContextCompat.getColor(context, underLineColor));
        set1.setCircleRadius(3f);
        set1.setDrawHighlightIndicators(true);
        set1.setHighlightEnabled(true);
        set1.setDrawValues(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);

        holder.chart.setData(data);
        // Description text is disabled so only the line and axes draw.
        holder.chart.getDescription().setEnabled(false);
        // Dashboard cards are static; on the trends screen pinch zoom is off, dragging highlights
        // the nearest point, and a tap does not highlight.
        if (isDashboard)
            holder.chart.setTouchEnabled(false);
        else {
            // From here on it involves the graph being used in the trends screen
            holder.chart.setTouchEnabled(true);
            holder.chart.setScaleEnabled(false);
            holder.chart.setDragEnabled(true);
            holder.chart.setHighlightPerDragEnabled(true);
            holder.chart.setHighlightPerTapEnabled(false);
        }
        // At least one entry exists here because the empty case returned earlier; the last entry
        // in data order is the default display, with its Date carried as data.
        final Entry mostRecentScore = yVals.get(yVals.size() - 1);
        holder.chart.setOnChartGestureListener(new OnChartGestureListener() {

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                CLog.d(TAG, "gesture start: " + me.getX() + " " + me.getY() + " " + lastPerformedGesture.name());
                // Requires parent to be a GraphListView; a drag disables its scrolling so vertical
                // list movement does not take over the chart gesture.
                if (lastPerformedGesture == ChartTouchListener.ChartGesture.DRAG) {
                    ((GraphListView)parent).setScrollingEnabled(false);
                }
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                CLog.d(TAG, "gesture end: " + me.getX() + " " + me.getY() + " " + lastPerformedGesture.name());
                // Every gesture but a single tap ends by restoring list scrolling, clearing the
                // highlight and putting the last entry's score and date back.
                if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
                    ((GraphListView)parent).setScrollingEnabled(true);
                    // reset to nothing highlighted when we are done with user interaction
                    holder.chart.highlightValues((Highlight[]) null);
                    holder.score.setText("" + roundToTenth(mostRecentScore.getY()));
                    holder.date.setText("" + formatter.format((Date) mostRecentScore.getData()));
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
                // Selects the point under the finger; passing true fires onValueSelected, which
                // updates the labels.
                Highlight d = holder.chart.getHighlightByTouchPoint(me.getX(), me.getY());
                holder.chart.highlightValue(d, true);
                CLog.d(TAG, "long press: " + me.getX() + " " + me.getY());
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                CLog.d(TAG, "single tap: " + me.getX() + " " + me.getY());
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                // A fling with more vertical than horizontal travel is only logged.
                float absXDiff = Math.abs(me2.getX() - me1.getX());
                float absYDiff = Math.abs(me2.getY() - me1.getY());

                if (absXDiff < absYDiff) {
                    CLog.d(TAG, "gesture: " + "Up and down fling");
                }
            }
            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });

        holder.chart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Shows the selected entry's score to one decimal and its formatted date.
                holder.score.setText("" + roundToTenth(e.getY()));
                holder.date.setText("" + formatter.format((Date) e.getData()));
            }

            @Override
            public void onNothingSelected() {
                // With no selection, falls back to the last entry's score and date.
                holder.score.setText("" + roundToTenth(mostRecentScore.getY()));
                holder.date.setText("" + formatter.format((Date) mostRecentScore.getData()));
            }
        });

        XAxis xAxis = holder.chart.getXAxis();
        // Axis labels convert the millisecond x values back into dates.
        xAxis.setValueFormatter(new DateXAxisFormatter());
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = holder.chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        // The y axis runs from the integer resource minimum up to a fixed 100.
        leftAxis.setAxisMinimum((float) context.getResources().getInteger(R.integer.trendsYaxisMin));
        leftAxis.setAxisMaximum(100f);

        YAxis rightAxis = holder.chart.getAxisRight();
        rightAxis.setEnabled(false);

        holder.chart.getLegend().setEnabled(false);

        // Redraw with the new data and settings.
        holder.chart.invalidate();

        // Initial labels show the last entry; the digit character list lets the ticker animate
        // between numbers.
        holder.date.setText(""+formatter.format((Date) mostRecentScore.getData()));
        holder.score.setCharacterList(TickerUtils.getDefaultNumberList());
        holder.score.setText(""+roundToTenth(mostRecentScore.getY()));
        return convertView;
    }

    /**
     * Rounds to one decimal: 87.46 becomes 874.6, rounds to 875, then divides back to 87.5.
     */
    public float roundToTenth(float value) {
        return Math.round(value * 10f) / 10f;
    }

    /**
     * Builds one entry per DateScore in list order: x is the date in epoch milliseconds stored as
     * a float, y the score, and the Date itself rides along as data for the labels.
     */
    public ArrayList<Entry> getXYValues(ScoreHistory scoreHistory) {
        ArrayList<Entry> result = new ArrayList<Entry>();

        for (DateScore dateScore : scoreHistory.data)
            result.add(new Entry(dateScore.date.getTime(), dateScore.score, dateScore.date));

        return result;
    }

    /**
     * Turns an x value back into milliseconds and formats it as abbreviated month and day; a new
     * SimpleDateFormat is made for each label.
     */
    private class DateXAxisFormatter implements IAxisValueFormatter {

        public DateXAxisFormatter() { }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            Date date = new Date((long)value);
            return new SimpleDateFormat("MMM d").format(date);
        }
    }

    /**
     * Views of one card, looked up in getView and written by it and the chart listeners.
     */
    private static class TrendHolder {
        TextView date;
        TickerView score;
        LineChart chart;
        ViewGroup container;
        TextView graphTitle;
    }
}
