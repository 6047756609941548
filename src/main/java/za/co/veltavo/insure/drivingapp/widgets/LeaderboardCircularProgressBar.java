/*
 * Draws a circular progress ring: a full background circle, then a progress arc from the top
 * running clockwise, with an optional title and subtitle centred inside. init reads colours, texts
 * and stroke width from styled attributes into five Paint objects and two strings. onMeasure
 * forces a square size and fills the circle bounds that onDraw later draws into. The setters
 * change that state and call invalidate so the next onDraw picks it up. animateProgressTo steps
 * the progress through setProgress with an ObjectAnimator and reports start, each integer step and
 * finish to an optional listener.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.drivingapp.R;

public class LeaderboardCircularProgressBar extends ProgressBar {
    private static final String TAG = "CircularProgressBar";

    private String mTitle = "";
    private String mSubTitle = "";

    /**
     * Stroke width comes from attribute index 8 and defaults to 18. The arcs derive their widths
     * from it: with 18, the progress arc is 8, the background arc 18 and the second background arc
     * 23.
     */
    private int mStrokeWidth = STROKE_WIDTH;
    /**
     * onMeasure uses this constant, not the attribute value, as the inset around the circle.
     */
    private static final int STROKE_WIDTH = 18;

    /**
     * Filled only by onMeasure, so every arc drawn in onDraw uses the bounds of the last measure
     * pass.
     */
    private final RectF mCircleBounds = new RectF();

    private final RectF mCircleBoundsBigger = new RectF();
    private final Paint mProgressColorPaint = new Paint();
    private final Paint mSecondBackgroundColorPaint = new Paint();
    private final Paint mBackgroundColorPaint = new Paint();
    private final Paint mTitlePaint = new Paint();
    private final Paint mSubtitlePaint = new Paint();

    /**
     * When true, onDraw gives the progress arc a shadow with blur 3 and a 1 px downward offset in
     * mShadowColor, which defaults to opaque black.
     */
    private boolean mHasShadow = true;
    private int mShadowColor = 0xFF000000;

    public LeaderboardCircularProgressBar(Context context) {
        super(context);

        init(null, 0);
    }

    public LeaderboardCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public LeaderboardCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    /**
     * Each constructor calls this; the one-argument constructor passes null attrs, so every
     * getString returns null and the default colour resources are used.
     */
    public void init(AttributeSet attrs, int defStyle) {
        // Disable HW acceleration for onDraw()
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // The attributes below are read by index into DwCircularProgressBar, so the numbers 0 to 8
        // must follow that styleable's declared order.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DwCircularProgressBar, defStyle, 0);

        Resources res = this.getResources();

        // Retrieve the values from theme
        mHasShadow = a.getBoolean(0, true);

        String progColorString = a.getString(1);
        if (progColorString == null) {
            mProgressColorPaint.setColor(res.getColor(R.color.circular_progress_default_progress));
        } else {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, which
            // aborts view construction.
            mProgressColorPaint.setColor(Color.parseColor(progColorString));
        }

        String backgroundColor = a.getString(3);
        if (backgroundColor == null) {
            mBackgroundColorPaint.setColor(res.getColor(R.color.circular_progress_default_background));
        } else {
            mBackgroundColorPaint.setColor(Color.parseColor(backgroundColor));
        }

        String secodnbackgroundColor = a.getString(2);
        if (secodnbackgroundColor == null) {
            mSecondBackgroundColorPaint.setColor(res.getColor(R.color.circular_progress_default_sec_background_green));
        } else {
            mSecondBackgroundColorPaint.setColor(Color.parseColor(secodnbackgroundColor));
        }

        String titleColor = a.getString(5);
        if (titleColor == null) {
            mTitlePaint.setColor(res.getColor(R.color.circular_progress_default_title));
        } else {
            mTitlePaint.setColor(Color.parseColor(titleColor));
        }

        String subtitleColor = a.getString(7);
        if (subtitleColor == null) {
            mSubtitlePaint.setColor(res.getColor(R.color.circular_progress_default_subtitle));
        } else {
            mSubtitlePaint.setColor(Color.parseColor(subtitleColor));
        }

        String title = a.getString(4);
        if (title != null) {
            mTitle = title;
        }

        String subtitle = a.getString(6);
        if (subtitle != null) {
            mSubTitle = subtitle;
        }

        mStrokeWidth = a.getInt(8, STROKE_WIDTH);

        // Recycle only after the last read from the TypedArray; reading from it afterwards is not
        // allowed.
        a.recycle();

        // Set up the paint for the progress arc
        mProgressColorPaint.setAntiAlias(true);
        mProgressColorPaint.setStyle(Paint.Style.STROKE);
        // Round cap and join give the progress arc rounded ends; it is 10 px thinner than the
        // background arc.
        mProgressColorPaint.setStrokeWidth(mStrokeWidth - 10);
        mProgressColorPaint.setStrokeJoin(Paint.Join.ROUND);
        mProgressColorPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressColorPaint.setPathEffect(new CornerPathEffect(10));

        // Set up the paint for the background arc
        mBackgroundColorPaint.setAntiAlias(true);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mStrokeWidth);
        // Alpha is set after setColor because setColor would reset it; at 0 this arc is invisible,
        // so only the second background ring shows.
        mBackgroundColorPaint.setAlpha(0);

        mSecondBackgroundColorPaint.setAntiAlias(true);
        mSecondBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mSecondBackgroundColorPaint.setStrokeWidth(mStrokeWidth + 5);

        // Set up the title text paint
        mTitlePaint.setTextSize(54);
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));
        mTitlePaint.setShadowLayer(0.1f, 0.0f, 1f, Color.GRAY);

        // Set up the subtitle text paint
        mSubtitlePaint.setTextSize(20);
        mSubtitlePaint.setStyle(Paint.Style.FILL);
        mSubtitlePaint.setAntiAlias(true);
        mSubtitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.BOLD));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        // Draw the background arc
        canvas.drawArc(mCircleBounds, 0, 360, false, mSecondBackgroundColorPaint);
        canvas.drawArc(mCircleBounds, 0, 360, false, mBackgroundColorPaint);

        // Draw the progress arc as a percentage of the background arc
        float sweepAngle = 0.0f;
        int progress = getProgress();

        int max = getMax();
        // The max > 0 guard avoids dividing by zero. Example: progress 25 with max 100 gives 25 /
        // 100 * 360 = 90 degrees.
        if (max > 0) {
            sweepAngle = (float) progress / getMax() * 360.0f;
        }
        if (mHasShadow) {
            // The shadow layer is only set while mHasShadow is true.
            mProgressColorPaint.setShadowLayer(3.0f, 0, 1f, mShadowColor);
        }
        // 270 degrees is twelve o'clock and a positive sweep runs clockwise, so progress grows
        // from the top.
        canvas.drawArc(mCircleBounds, 270, sweepAngle, false, mProgressColorPaint);

        // Draw the title if it exists
        if (!TextUtils.isEmpty(mTitle)) {

            // Centres the text horizontally: width 236 with text 100 px wide gives x = 118 - 50 =
            // 68.
            int xPos = (int)(getMeasuredWidth() / 2 - mTitlePaint.measureText(mTitle) / 2);
            int yPos = getMeasuredHeight() / 2 ;
            // Ascent is negative, so |descent + ascent| is roughly the text height above the
            // baseline; it serves as the vertical step between the lines.
            float brandDescent = Math.abs(mTitlePaint.descent() + mTitlePaint.ascent());
            if(TextUtils.isEmpty(mSubTitle)) {
                // Without a subtitle, the baseline moves down half the text height so the title
                // sits in the vertical centre.
                yPos += brandDescent / 2;
            }
            canvas.drawText(mTitle, xPos, yPos, mTitlePaint);

            int xPos2= (int)(getMeasuredWidth() / 2 - mSubtitlePaint.measureText(mSubTitle) / 2);
            // The subtitle baseline sits one step below the title; an empty subtitle is still
            // drawn but shows nothing.
            canvas.drawText(mSubTitle, xPos2, (int)(yPos + brandDescent), mSubtitlePaint);

        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two default sizes so the view is square. Example: 300 by 400
        // gives min 300, measured size 336 by 336, circle bounds 18..318.
        int min = Math.min(getDefaultSize(getSuggestedMinimumWidth(),widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(),heightMeasureSpec));
        setMeasuredDimension(min + STROKE_WIDTH * 2, min + STROKE_WIDTH * 2);
        mCircleBounds.set(STROKE_WIDTH,
                STROKE_WIDTH, min + STROKE_WIDTH, min + STROKE_WIDTH);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

        // Invalidate to request a redraw
        invalidate();
    }
    /**
     * Animates the progress bar over a period of time
     *
     * @param start start value in case its not 0
     * @param end   where the progress should end
     */
    public void animateProgressTo(int start, final int end, final ProgressAnimationListener listener) {
        // With start 0 the current progress is kept until the first animation update changes it.
        if (start !=0) {
            setProgress(start);
        }

        // Animates a float from start to end; the update listener below turns each value into a
        // setProgress call.
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "animateProgress", start, end);
        // Runs for 1500 ms at constant speed.
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new LinearInterpolator());

        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the exact end value, since the truncated updates can stop one step short.
                // Android animators also call onAnimationEnd after a cancel, so a cancelled run
                // still jumps to end and reports finish.
                setProgress(end);
                if (listener != null) {
                    listener.onAnimationFinish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }
        });

        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // intValue truncates, so 42.7 becomes 42.
                int progress = ((Float) animation.getAnimatedValue()).intValue();

                // Only reacts when the integer value changes, so each progress step causes one
                // redraw, one log line and one listener call.
                if (progress != getProgress()) {
                    CLog.d(TAG, "" + progress);
                    setProgress(progress);
                    if (listener != null) {
                        listener.onAnimationProgress(progress);
                    }
                }
            }
        });
        progressAnimator.start();
    }

    /**
     * A null or empty title suppresses both the title and the subtitle in onDraw.
     */
    public synchronized void setTitle(String title) {
        mTitle = title;
        invalidate();
    }

    public synchronized void setSubTitle(String title) {
        mSubTitle = title;
        invalidate();
    }

    public synchronized void setSubTitleColor(int color) {
        mSubtitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setTitleColor(int color) {
        mTitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setHasShadow(boolean hasShadow) {
        mHasShadow = hasShadow;
        invalidate();
    }

    public synchronized void setShadow(int shadowColor) {
        mShadowColor = shadowColor;
        invalidate();
    }
    public String getTitle() {
        return mTitle;
    }
    public boolean getHasShadow() {
        return mHasShadow;
    }

    /**
     * Callbacks run in the order start, then onAnimationProgress for each new integer value, then
     * finish.
     */
    public interface ProgressAnimationListener {
        public void onAnimationStart();
        public void onAnimationFinish();
        public void onAnimationProgress(int progress);
    }
}
