/*
 * Shows one dashboard category in detail: its body text, its score and max in a coloured header,
 * and rows for its scored elements. The VitalityScore travels as a parcelable argument from
 * newInstance, is read back with the views in onActivityCreated, and onResume renders it. Element
 * rows use the dashboard's scoreColor, so their colour bands match the dashboard.
 */
package za.co.veltavo.insure.drivingapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.vitality.types.VitalityScore;

public final class VitalityDetailFragment extends DwFragment {

    private static final String TAG = "VitalityDetailFragment";

    /**
     * Read from the arguments in onActivityCreated; onResume depends on it.
     */
    VitalityScore score;

    private TextView mainLabel;
    private TextView mainScoreText;
    private TextView mainMaxText;

    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;

    private TextView scoreLabel;

    private TextView scoreLabel1;
    private View score1Header;
    private TextView score1Text;
    private TextView max1Text;
    private View viewLine1;
    private TextView scoreLabel2;
    private View score2Header;
    private TextView score2Text;
    private TextView max2Text;
    private View viewLine2;
    private TextView scoreLabel3;
    private View score3Header;
    private TextView score3Text;
    private TextView max3Text;
    private View viewLine3;

    private View mainScoreHeader;


    /**
     * Arguments set with setArguments are kept by the framework when the fragment is recreated, so
     * the score survives.
     */
    public static VitalityDetailFragment newInstance(VitalityScore score) {
        VitalityDetailFragment f = new VitalityDetailFragment();
        CLog.v(TAG, "VitalityDetailFragment newInstance");
        Bundle args = new Bundle();
        args.putParcelable("score", score);
        f.setArguments(args);
        return f;
    }

     public VitalityDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vitality_detail;
        // The title resource here is the dashboard's; onResume replaces it with the score's own
        // title.
        mTitleResId = R.string.menu_vitality_dashboard;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        // The key "score" must match the one newInstance writes.
        score = getArguments().getParcelable("score");

        mainScoreHeader = mFragmentView.findViewById(R.id.mainScoreHeader);
        mainLabel = (TextView) mFragmentView.findViewById(R.id.vitalityMainLabel);

        mainScoreText = (TextView) mFragmentView.findViewById(R.id.vitalityMainScore);
        mainMaxText = (TextView) mFragmentView.findViewById(R.id.vitalityMainMax);


        scoreLabel = (TextView) mFragmentView.findViewById(R.id.vitalityScoreLabel);
        scoreLabel1 = (TextView) mFragmentView.findViewById(R.id.vitalityLabelScore1);
        score1Header = mFragmentView.findViewById(R.id.score1Header);

        score1Text = (TextView) mFragmentView.findViewById(R.id.vitalityScore1);
        max1Text = (TextView) mFragmentView.findViewById(R.id.vitalityMax1);

        viewLine1 = mFragmentView.findViewById(R.id.viewLine1);
        // The LinearLayout01 to 03 containers go with the header, label, texts and line of the
        // same number; the arrays in onResume keep that pairing by index.
        layout1 = (LinearLayout) mFragmentView.findViewById(R.id.LinearLayout01);

        score2Header = mFragmentView.findViewById(R.id.score2Header);
        scoreLabel2 = (TextView) mFragmentView.findViewById(R.id.vitalityLabelScore2);
        score2Text = (TextView) mFragmentView.findViewById(R.id.vitalityScore2);
        max2Text = (TextView) mFragmentView.findViewById(R.id.vitalityMax2);

        viewLine2 = mFragmentView.findViewById(R.id.viewLine2);
        layout2 = (LinearLayout) mFragmentView.findViewById(R.id.LinearLayout02);

        score3Header = mFragmentView.findViewById(R.id.score3Header);
        scoreLabel3 = (TextView) mFragmentView.findViewById(R.id.vitalityLabelScore3);
        score3Text = (TextView) mFragmentView.findViewById(R.id.vitalityScore3);
        max3Text = (TextView) mFragmentView.findViewById(R.id.vitalityMax3);

        viewLine3 = mFragmentView.findViewById(R.id.viewLine3);
        layout3 = (LinearLayout) mFragmentView.findViewById(R.id.LinearLayout03);
    }

    /**
     * GONE removes every part of the row from layout, so no blank space is left.
     */
    private void hideScoreRow(View scoreHeader, TextView scoreLabel, TextView scoreText, TextView maxText, View viewLine, LinearLayout layout ){
        scoreHeader.setVisibility(View.GONE);
        scoreLabel.setVisibility(View.GONE);
        scoreText.setVisibility(View.GONE);
        maxText.setVisibility(View.GONE);
        viewLine.setVisibility(View.GONE);
        layout.setVisibility(View.GONE);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume");
        mainLabel.setText(score.body);
        // The section label is the score's title, a space, then the elements string.
        String label = score.title + " " + getResources().getString(R.string.vitality_elements);
        scoreLabel.setText(label);
        mainScoreText.setText(Integer.valueOf(score.score).toString());
        mainMaxText.setText(Integer.valueOf(score.max).toString());

        // The category type picks the header colour; any other type keeps the layout's colour.
        if (score.type.equals("driving_behaviour")) {
            mainScoreHeader.setBackgroundColor(getResources().getColor(R.color.vitality_blue));
        }
        else if (score.type.equals("knowledge_awareness")) {
            mainScoreHeader.setBackgroundColor(getResources().getColor(R.color.vitality_red));
        }
        else if (score.type.equals("vehicle_safety")) {
            mainScoreHeader.setBackgroundColor(getResources().getColor(R.color.vitality_orange));
        }

        setFragmentTitle(score.title);

        // Parallel arrays, indexed 0 to 2, let the loop below fill a row by number.
        TextView scoreLabels[] = new TextView[3];
        scoreLabels[0] = scoreLabel1;
        scoreLabels[1] = scoreLabel2;
        scoreLabels[2] = scoreLabel3;

        View scoreHeaders[] = new View[3];
        scoreHeaders[0] = score1Header;
        scoreHeaders[1] = score2Header;
        scoreHeaders[2] = score3Header;

        TextView scoreTexts[] = new TextView[3];
        scoreTexts[0] = score1Text;
        scoreTexts[1] = score2Text;
        scoreTexts[2] = score3Text;

        TextView maxTexts[] = new TextView[3];
        maxTexts[0] = max1Text;
        maxTexts[1] = max2Text;
        maxTexts[2] = max3Text;

        View viewLines[] = new View[3];
        viewLines[0] = viewLine1;
        viewLines[1] = viewLine2;
        viewLines[2] = viewLine3;

        LinearLayout layouts[] = new LinearLayout[3];
        layouts[0] = layout1;
        layouts[1] = layout2;
        layouts[2] = layout3;

        // elements without a maximum are skipped; remaining rows are hidden
        int row = 0;
        // row counts filled rows and i walks the elements; they drift apart when an element is
        // skipped. Example: elements with max 10, 0 and 20 fill rows 0 and 1 from elements 0 and
        // 2, and row 2 is hidden.
        int i = 0;
        while (i < score.elementsList.size()) {
            if (score.elementsList.get(i).max != 0) {
                scoreLabels[row].setText(score.elementsList.get(i).name);
                // The header and the score text share one colour: 6 of 10 gives 0.6 * 19 = 11.4,
                // which rounds to 11, the third band.
                scoreHeaders[row].setBackgroundColor(Color.parseColor(VitalityDashboardFragment.scoreColor(score.elementsList.get(i).score, score.elementsList.get(i).max)));
                scoreTexts[row].setText(Integer.valueOf(score.elementsList.get(i).score).toString());
                scoreTexts[row].setTextColor(Color.parseColor(VitalityDashboardFragment.scoreColor(score.elementsList.get(i).score, score.elementsList.get(i).max)));
                maxTexts[row].setText(Integer.valueOf(score.elementsList.get(i).max).toString());
                row++;
            }
            i++;
        }

        // Rows not filled are hidden; with no scored elements, all three are hidden.
        while (row < 3) {
            hideScoreRow(scoreHeaders[row], scoreLabels[row], scoreTexts[row], maxTexts[row], viewLines[row], layouts[row]);
            row++;
        }

    }

}
