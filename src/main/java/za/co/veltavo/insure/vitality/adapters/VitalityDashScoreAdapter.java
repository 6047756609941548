/*
 * Fills the dashboard's score area from a UserSummary. A DYNAMIC customer whose summary carries
 * dashboard HTML sees that HTML in a web view. Anyone else sees a score bar that ScoreTask draws
 * off the main thread, after which it sets the score texts and subtitle. The web view, container
 * and header are looked up on the first set call and kept. Each set cancels the task it started
 * last time before starting a new one. The scored-distance line is updated on every call.
 */
package za.co.veltavo.insure.vitality.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.DashScoreAdapterIF;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.CustomerType;
import com.talvario.drivewell.model.types.Team;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.service.CLog;

/**
 * Shows the driver score on the dashboard, either as a web view or as a drawn score bar
 */
public final class VitalityDashScoreAdapter implements DashScoreAdapterIF {

    final DwApp app;
    final Model model;
    final View rootView;
    final DwFragment fragment;
    private WebView webView = null;
    private View headerView = null;
    private View containerView = null;
    /**
     * The task started by the last set call. It is kept so that the next call can cancel it; a
     * cancelled AsyncTask skips onPostExecute, so older results cannot overwrite newer texts.
     */
    private ScoreTask scoreTask;

    public VitalityDashScoreAdapter(DwApp app, View rootView, DwFragment fragment) {
        this.app = app;
        this.model = app.getModel();
        this.rootView = rootView;
        this.fragment = fragment;
    }

    /**
     * Team data does not change this score view.
     */
    @Override
    public void setTeam(Team team) {
    }

    @Override
    public void set(UserSummary userSummary) {
        // The views are looked up once and cached, so later calls assume rootView still holds the
        // same views.
        if (webView == null) {
            webView = (WebView) rootView.findViewById(R.id.dashboard_content_webview);
        }
        if (containerView == null) {
            containerView = rootView.findViewById(R.id.speedoScoreContainer);
        }
        if (headerView == null) {
            headerView = rootView.findViewById(R.id.speedoScoreHeader);
        }

        final CustomerType customerType = model.getAccountManager().getCustomerType();
        // A null summary, or one without HTML, falls through to the drawn bar even for a DYNAMIC
        // customer.
        if (customerType == CustomerType.DYNAMIC && userSummary != null && userSummary.dashboardMainWebview != null) {
            //show the server-provided dashboard HTML
            CLog.d("DashScoreAdapter", "showing dynamic customer dashboard");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, userSummary.dashboardMainWebview, "text/html", "UTF-8", null);
            webView.setVisibility(View.VISIBLE);
            containerView.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            containerView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);

            //draw the score bar in the background
            if (scoreTask != null) {
                scoreTask.cancel(false);
            }
            if (userSummary != null) {
                // The cast truncates, so a score of 612.9 shows as 612. With no summary the bar is
                // drawn empty out of 850.
                scoreTask = new ScoreTask((int) userSummary.score, userSummary.maxScore, customerType);
            } else {
                scoreTask = new ScoreTask(0, 850, customerType);
            }
            scoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //TRIP METRICS
        final TextView dashScoredDistance = (TextView) rootView.findViewById(R.id.dash_scored_distance);
        // A negative distance hides the line. Otherwise it is truncated for the format, so 12.7 km
        // shows as 12.
        if (userSummary != null
                && userSummary.tripMetrics != null && userSummary.tripMetrics.userScoreKm >= 0) {
            dashScoredDistance.setText(String.format(app.getString(R.string.dash_scored_distance), (int) userSummary.tripMetrics.userScoreKm));
            dashScoredDistance.setVisibility(View.VISIBLE);
        } else {
            dashScoredDistance.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the score onto 42 sectors (0 to 41) and picks one of four colours. For example, 600 of
     * 850 gives round(28.94) = 29, which is below 30 and so takes the third colour. A score of 0
     * always gives the first.
     */
    private String scoreColor(float score, float maxScore) {
        final int mapColorToSector;
        mapColorToSector = Math.round(score / maxScore * 41);

        if (mapColorToSector < 8) {
            return "#ec6f42";
        } else if (mapColorToSector < 19) {
            return "#f8b32a";
        } else if (mapColorToSector < 30) {
            return "#a7b936";
        } else {
            return "#419139";
        }

    }

    private final class ScoreTask extends AsyncTask<Void, Void, Void> {
        final int score;
        final int maxScore;
        final CustomerType customerType;
        Bitmap bitmap = null;

        /**
         * Runs on the caller's thread. A negative score is stored as 0, and the maximum becomes
         * 850 when the device has no gyro and the IS_GYRO_WAS_SHOWN preference is set.
         */
        ScoreTask(int score, int maxScore, CustomerType customerType) {
            this.score = score < 0 ? 0 : score;
            if (!model.getDeviceSettingsManager().hasGyro()
                    && app.getSharedPreferences().getBoolean("IS_GYRO_WAS_SHOWN", false)) {
                this.maxScore = 850;
            } else {
                this.maxScore = maxScore;
            }
            this.customerType = customerType;
        }

        @Override
        protected Void doInBackground(Void... drivingAppList) {

            // The cap to maxScore applies only to the drawing. onPostExecute reads the field, so
            // the texts show the uncapped score.
            int score = this.score;
            if (score > this.maxScore) score = this.maxScore;

            Resources res = app.getResources();
            Bitmap scoreBarEmpty = BitmapFactory.decodeResource(res, R.drawable.score_bar_empty);
            Bitmap scoreBarFull = BitmapFactory.decodeResource(res, R.drawable.score_bar_full);
            Bitmap speedoCar = BitmapFactory.decodeResource(res, R.drawable.speedo_car);

            Bitmap scoreImage = Bitmap.createBitmap(scoreBarEmpty.getWidth(), scoreBarEmpty.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(scoreImage);
            canvas.drawBitmap(scoreBarEmpty, 0, 0, null);

            // The share of the full bar copied over the empty one. For a 400 px bar with a score
            // of 425 of 850, the left 200 px are copied.
            int progressWidth = (int) (((float) scoreBarEmpty.getWidth() / maxScore) * score);
            canvas.drawBitmap(scoreBarFull,
                    new Rect(0, 0, progressWidth, scoreBarEmpty.getHeight()),
                    new Rect(0, 0, progressWidth, scoreBarEmpty.getHeight()),
                    new Paint()
            ); //original bar with progress

            // Spreads the car over the bar width minus its own width, so at the maximum score its
            // right edge meets the bar's end. For a 400 px bar, a 40 px car and half marks, x =
            // 180.
            float startPositionX = (((float) (scoreBarEmpty.getWidth() - speedoCar.getWidth()) / maxScore) * score); // car position
            float startPositionY = ((float) scoreBarEmpty.getHeight() - ((float) scoreBarEmpty.getHeight() / 9.21f) - ((float) scoreBarEmpty.getHeight() / 3.60f));
            // Lifts the car linearly, from startPositionY at score 0 to the top at the maximum. At
            // half marks with startPositionY = 100, y = 50.
            float nextPositionY = startPositionY - (startPositionY / maxScore) * score;

            Matrix matrix = new Matrix();
            matrix.preTranslate(startPositionX, nextPositionY);
            canvas.drawBitmap(speedoCar, matrix, null); // car with adjusted position

            // Read in onPostExecute; AsyncTask makes this background write visible to the main
            // thread.
            bitmap = scoreImage;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(null);
            CLog.v("DashScoreAdapter", "DiDisplayDriverScoreTask onPostExecute");

            // The task may finish after the fragment has left its activity; in that case the views
            // are left alone.
            if (!fragment.isAdded()) {
                CLog.w("DashScoreAdapter", "displaySpeedoScoreWithBitmap no activity");
                return;
            }

            TextView speedoScoreSubtitle = (TextView) rootView.findViewById(R.id.speedoScoreSubtitleTextView);
            if (bitmap != null) {
                final ImageView speedoScoreImageView = (ImageView) rootView.findViewById(R.id.speedoScoreImageView);
                speedoScoreImageView.setImageBitmap(bitmap);
            }

            final TextView speedoScoreTextView = (TextView) rootView.findViewById(R.id.speedoScoreTextView);
            final TextView speedoMaxScore = (TextView) rootView.findViewById(R.id.speedoMaxScore);
            final TextView speedoMidScore = (TextView) rootView.findViewById(R.id.speedoMidScore);

            // The number is left blank only for a TRIAL customer with no score.
            if (score > 0 || customerType != CustomerType.TRIAL) {
                speedoScoreTextView.setText("" + score);
                speedoScoreTextView.setTextColor(Color.parseColor(scoreColor(score, maxScore)));
            } else {
                speedoScoreTextView.setText("");
            }
            speedoMaxScore.setText("" + (maxScore));
            // Integer division: 850 gives 425, and 851 also gives 425.
            speedoMidScore.setText("" + maxScore / 2);

            //Update score subtitle
            if (customerType == CustomerType.TRIAL) {
                if (score > 0) {
                    speedoScoreSubtitle.setVisibility(View.GONE);
                } else {
                    speedoScoreSubtitle.setText(Html.fromHtml(app.getString(R.string.dashboard_noscore_byb)));
                    speedoScoreSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                speedoScoreSubtitle.setVisibility(View.GONE);
            }
        }
    }
}
