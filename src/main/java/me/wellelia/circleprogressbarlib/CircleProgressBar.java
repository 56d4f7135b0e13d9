package me.wellelia.circleprogressbarlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from cpbStartAngle as the progress goes from 0 to 100, reaching
 * cpbMaxAngle degrees at 100. The angles are in degrees, with 0 at three o'clock.
 */
public class CircleProgressBar extends View {

    private static final float DEFAULT_STROKE_WIDTH_DP = 4;

    private Context mContext;

    private int mBackgroundColor;
    private int mForegroundColor;
    private int mWholeBackgroundColor;
    private int mProgressTextColor;
    private float mStartAngle;
    private float mMaxAngle;
    private float mStrokeWidth;
    private boolean mNeedShowText;

    private int mProgress;

    private Paint mPaint;
    private final RectF mArcBounds = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // With no attribute set, as from the code-only constructor, every value is the default.
        parseAttributes(attrs);
        init();
    }

    private void parseAttributes(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        float defaultStrokeWidth = DEFAULT_STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        mBackgroundColor = typedArray.getColor(R.styleable.CircleProgressBar_cpbBackgroundColor, Color.LTGRAY);
        mForegroundColor = typedArray.getColor(R.styleable.CircleProgressBar_cpbForegroundColor, Color.BLUE);
        mWholeBackgroundColor = typedArray.getColor(R.styleable.CircleProgressBar_cpbWholeBackgroundColor, Color.TRANSPARENT);
        mProgressTextColor = typedArray.getColor(R.styleable.CircleProgressBar_cpbProgressTextColor, Color.BLACK);
        mStartAngle = typedArray.getFloat(R.styleable.CircleProgressBar_cpbStartAngle, -90);
        mMaxAngle = typedArray.getFloat(R.styleable.CircleProgressBar_cpbMaxAngle, 360);
        mStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_cpbStrokeWidth, defaultStrokeWidth);
        mNeedShowText = typedArray.getBoolean(R.styleable.CircleProgressBar_cpbNeedShowText, false);
        // Read any values before this call, since the array must not be used after recycling.
        typedArray.recycle();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Takes a percentage. Values outside 0-100 are clamped.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring is centred in the padded area and sized to its shorter side, with the whole
        // stroke kept inside.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = (Math.min(width, height) - mStrokeWidth) / 2;
        float centreX = getPaddingLeft() + width / 2f;
        float centreY = getPaddingTop() + height / 2f;
        mArcBounds.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mWholeBackgroundColor);
        canvas.drawCircle(centreX, centreY, radius, mPaint);

        // The background track covers the full sweep, and the foreground arc the completed part
        // of it.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mBackgroundColor);
        canvas.drawArc(mArcBounds, mStartAngle, mMaxAngle, false, mPaint);
        mPaint.setColor(mForegroundColor);
        canvas.drawArc(mArcBounds, mStartAngle, mMaxAngle * mProgress / 100f, false, mPaint);

        if (mNeedShowText) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mProgressTextColor);
            mPaint.setTextSize(radius * 0.6f);
            // drawText takes the baseline, so it is moved down by half the text height to centre
            // the digits.
            canvas.drawText(mProgress + "%", centreX, centreY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }
}
