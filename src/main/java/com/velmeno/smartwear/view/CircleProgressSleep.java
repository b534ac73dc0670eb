/*
 * Draws a circular sleep gauge: a background bitmap, two stacked arcs for deep and light sleep
 * with a thumb drawable at each arc's tip, and centred text showing the combined total as hours
 * and minutes. Callers set the maximum with setMaxProgress and feed values through
 * setLightProgress and setDeepProgress. Each setter starts a 1.5-second animator whose updates
 * write an animated field and request a redraw. onDraw paints only the background until both
 * animated values are positive and resetAnimaProgress has set mIsDraw. The minute text is placed
 * from widths the hour-text methods store during the same pass, so the draw order in onDraw
 * matters.
 */
package com.velmeno.smartwear.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.velmeno.smartwear.R;

public class CircleProgressSleep extends View {
    private final static String TAG = "CircleProgressSleep";
    private int mTextFirstColor;
    private int mTextSecondColor;
    private int mTextThirdColor;
    private float mTextFirstSize;
    private float mTextSecondSize;
    private float mTextThirdSize;
    private int mLightCircleProgressColor;
    private int mDeepCircleProgressColor;
    private int mProgressMax;
    private int mCircleWidth;
    private int mStartAngle;
    private int mNormalBg;
    private int mPressedBg;
    private Paint mBgPaint;
    private Paint mLightCirclePaint;
    private Paint mDeepCirclePaint;
    private Paint mTextPaint;
    private Drawable mDrawable;
    private Drawable mLightDrawable;
    private int mLightThumbWidth = 0;
    private int mLightThumbHeight = 0;
    private Drawable mDeepDrawable;
    private int mDeepThumbWidth = 0;
    private int mDeepThumbHeight = 0;
    /**
     * Whole hours and leftover minutes of the maximum, set by setMaxProgress.
     */
    private int mSleepHour;
    private int mSleepMinute;
    private String mStrSleep;
    private String mStrHour;
    private String mStrMinute;
    private String mStrState;
    private int mCenterX;
    private int mCenterY;
    private int mRadius;
    private float mLightProgress;
    private float mDeepProgress;
    /**
     * The value actually drawn; it is also the start point for the next light animation.
     */
    private float mLightAnimaProgress;
    private float mDeepAnimaProgress;
    //半径相对于圆心的偏移量
    private int mOffset;
    private float mTextHourWidth;
    /**
     * Right edge of the hour unit text, written by drawThirdStrHourSleep and read by
     * drawSecondTextMinuteSleep in the same draw pass.
     */
    private float mTextHourPartWidth;
    private float mTextMinutePartWidth;
    private float mSleepAnimaHour;
    private float mSleepAnimaMinute;
    /**
     * Stays false until resetAnimaProgress runs, and until then onDraw shows only the background.
     */
    private boolean mIsDraw;
    private float mLightThumbLeft;
    private float mLightThumbTop;
    private float mDeepThumbLeft;
    private float mDeepThumbTop;
    /**
     * Kept so that a new setter call can cancel the running animator before two of them write the
     * same field.
     */
    private ValueAnimator mLightAnimator;
    private ValueAnimator mDeepAnimator;

    /**
     * This constructor skips initTypedArray, so the background uses the default drawable, while
     * the thumb drawables, colours, stroke width and angle all keep their zero or null defaults.
     */
    public CircleProgressSleep(Context context) {
        super(context);
        init();
    }

    /**
     * Both thumb drawables must be supplied in the attributes, because their intrinsic sizes are
     * read without a null check.
     */
    public CircleProgressSleep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initTypedArray(context, attrs);
    }

    public CircleProgressSleep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initTypedArray(context, attrs);
    }

    /**
     * Treats the maximum as minutes; for example 450 gives 7 hours and 30 minutes.
     */
    public void setMaxProgress(int progressMax) {
        this.mProgressMax = progressMax;

        mSleepHour = mProgressMax / 60;
        mSleepMinute = mProgressMax % 60;
    }

    public void setLightProgress(float progress) {
        // The current animated value, possibly mid-animation, becomes the start so a new value
        // continues from what is on screen.
        float mTempProgress = mLightAnimaProgress;
        mLightAnimaProgress = progress;
        Log.d(TAG, "[setProgress] mProgress = " + progress);
        startLightAnim(mTempProgress, mLightAnimaProgress);
    }

    public void setDeepProgress(float progress) {
        float mTempProgress = mDeepAnimaProgress;
        mDeepAnimaProgress = progress;
        Log.d(TAG, "[setProgress] mProgress = " + progress);
        startDeepAnim(mTempProgress, mDeepAnimaProgress);
    }

    /**
     * Zeroes both values so onDraw stops after the background until new progress arrives through
     * the setters.
     */
    public void resetAnimaProgress() {
        mIsDraw = true;
        mLightAnimaProgress = 0.0f;
        mDeepAnimaProgress = 0.0f;
        postInvalidate();
    }

    private void init() {
        mBgPaint = new Paint();
        mLightCirclePaint = new Paint();
        mDeepCirclePaint = new Paint();
        mTextPaint = new Paint();
        // Used only by measurement, for its minimum width and height.
        mDrawable = getResources().getDrawable(R.drawable.single_circle_bg_normal);
        mNormalBg = R.drawable.single_circle_bg_normal;
        mStrSleep = getResources().getString(R.string.sleep);
        mStrHour = getResources().getString(R.string.hour);
        mStrMinute = getResources().getString(R.string.minute);
        mStrState = getResources().getString(R.string.state);

        mOffset = getResources().getInteger(R.integer.circleOffset);
    }


    /**
     * Defaults when an attribute is absent: red arcs, stroke width 5, maximum 1000, start angle 0,
     * black text and text sizes of 14 pixels.
     */
    private void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        mNormalBg = typedArray.getResourceId(3, R.drawable.single_circle_bg_normal);
        mPressedBg = typedArray.getResourceId(3, R.drawable.single_circle_bg_normal);
        mLightDrawable = typedArray.getDrawable(1);
        mLightThumbWidth = mLightDrawable.getIntrinsicWidth();
        mLightThumbHeight = mLightDrawable.getIntrinsicHeight();
        mDeepDrawable = typedArray.getDrawable(0);
        mDeepThumbWidth = mDeepDrawable.getIntrinsicWidth();
        mDeepThumbHeight = mDeepDrawable.getIntrinsicHeight();

        mLightCircleProgressColor = typedArray.getColor(21, Color.RED);
        mDeepCircleProgressColor = typedArray.getColor(22, Color.RED);
        mCircleWidth = typedArray.getInteger(7, 5);
        mProgressMax = typedArray.getInteger(10, 1000);
        mStartAngle = typedArray.getInteger(12, 0);

        mTextFirstColor = typedArray.getColor(17, Color.BLACK);
        mTextSecondColor = typedArray.getColor(18, Color.BLACK);
        mTextThirdColor = typedArray.getColor(19, Color.BLACK);

        mTextFirstSize = typedArray.getDimension(13, 14);
        mTextSecondSize = typedArray.getDimension(14, 14);
        mTextThirdSize = typedArray.getDimension(15, 14);

        // Recycling is required once all values are read, and no attribute may be read after this
        // call.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Decoded on every draw from the resource chosen in init or from the attributes.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mNormalBg);

        // Uses the smaller of view and bitmap size; a 300-pixel view with a 240-pixel bitmap gives
        // a 240 by 240 rect, so the bitmap is never scaled up.
        int width = Math.min(getWidth(), bitmap.getWidth());
        int height = Math.min(getHeight(), bitmap.getHeight());
        Rect rect = new Rect(0, 0, width, height);
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        mBgPaint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, null, rect, mBgPaint);
        // If either value is zero or less, no arcs or text are drawn, even when the other value is
        // positive.
        if (mLightAnimaProgress <= 0f || mDeepAnimaProgress <= 0f) {
            return;
        }
        if (mIsDraw) {
            // 初始化圆心
            mCenterX = width / 2;
            // The centre is taken from the width alone, so the gauge assumes a square region
            // anchored at the top-left corner.
            mCenterY = mCenterX;

            //计算半径
            mRadius = mCenterY - mOffset;
            // The deep arc is drawn with the sum, and the light arc is drawn over it from the same
            // start, so deep sleep shows as the segment beyond the light arc's end.
            float mSumAnimaProgress = mLightAnimaProgress + mDeepAnimaProgress;

            drawSleep(canvas, mDeepCirclePaint, mDeepCircleProgressColor, mSumAnimaProgress, mDeepDrawable, mDeepThumbWidth, mDeepThumbHeight,
                    mDeepThumbLeft, mDeepThumbTop);
            drawSleep(canvas, mLightCirclePaint, mLightCircleProgressColor, mLightAnimaProgress, mLightDrawable, mLightThumbWidth,
                    mLightThumbHeight, mLightThumbLeft, mLightThumbTop);

            // Uses exact float equality, so the extra cap is drawn only when the two animated
            // values add up to the maximum exactly.
            if (mLightAnimaProgress + mDeepAnimaProgress == mProgressMax) {
                mDeepCirclePaint.setColor(mDeepCircleProgressColor);
                // 设置填充
                mDeepCirclePaint.setStyle(Paint.Style.FILL);
                // 设置抗锯齿
                mDeepCirclePaint.setAntiAlias(true);
                int thumbRadius = mCircleWidth / 2;
                // 进度满时在起点补画圆头
                canvas.drawCircle(mCenterX - 1, mCenterX - mRadius + thumbRadius, thumbRadius, mDeepCirclePaint);
            }
            int thumbRadius = mCircleWidth / 2;
            // Inset by half the stroke width so the stroke stays inside the radius; the text
            // methods use only its centre.
            RectF oval = new RectF(mCenterX - mRadius + thumbRadius,
                    mCenterX - mRadius + thumbRadius,
                    mCenterX + mRadius - thumbRadius,
                    mCenterX + mRadius - thumbRadius);
            // Must run before the text methods, which read the animated hour and minute fields.
            computeAnimaHourAndMinute();
            drawTextSleep(canvas, oval);
            drawSecondTextHourSleep(canvas, oval);
            drawThirdStrHourSleep(canvas, oval);
            drawSecondTextMinuteSleep(canvas, oval);
            drawThirdStrMinSleep(canvas, oval);
            drawStrSleepState(canvas, oval);
        }
    }

    /**
     * The left and top parameters are not read; the thumb position is computed here from the
     * progress.
     */
    private void drawSleep(Canvas canvas, Paint paint, int color, float progress, Drawable drawable, int thumbWidth, int thumbHeight, float left, float top) {
        paint.setColor(color);
        // 设置填充
        paint.setStyle(Paint.Style.FILL);
        // 设置抗锯齿
        paint.setAntiAlias(true);
        int thumbRadius = mCircleWidth / 2;
        // 在起点绘制圆头
        canvas.drawCircle(mCenterX, mCenterX - mRadius + thumbRadius, thumbRadius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mCircleWidth);
        paint.setAntiAlias(true);
        RectF oval = new RectF(mCenterX - mRadius + thumbRadius,
                mCenterX - mRadius + thumbRadius,
                mCenterX + mRadius - thumbRadius,
                mCenterX + mRadius - thumbRadius);
        // 根据进度画圆弧
        canvas.drawArc(oval, mStartAngle, 360 * progress / mProgressMax, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // The angle is measured clockwise from twelve o'clock, because x uses sine and y uses
        // minus cosine.
        float radian = (float) Math.toRadians(360 * progress / mProgressMax);
        // For 90 degrees, sin is 1 and cos is 0, giving x = cx + r - t and y = cx, the rightmost
        // point of the path.
        int x = (int) (mCenterX + (mRadius - thumbRadius) * Math.sin(radian));
        int y = (int) (mCenterX - (mRadius - thumbRadius) * Math.cos(radian));
        // Subtracting half the thumb size centres the drawable on the arc's tip.
        drawThumbBitmap(canvas, drawable, (float) (x - (thumbWidth / 2)),
                (float) (y - (thumbHeight / 2)), thumbWidth, thumbHeight);
    }



    private void drawThumbBitmap(Canvas canvas, Drawable drawable, float left, float top, int width, int height) {
        drawable.setBounds((int) left, (int) top, (int) (width + left), (int) (height + top));
        drawable.draw(canvas);
    }

    // 绘制第一排文字（名称）
    private void drawTextSleep(Canvas canvas, RectF oval) {
        mTextPaint.setColor(mTextFirstColor);
        mTextPaint.setTextSize(mTextFirstSize);
        mTextPaint.setStrokeWidth(2);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mStrSleep, oval.centerX(), mRadius / 2, mTextPaint);
    }

    // 绘制第二排文字（小时数）
    private void drawSecondTextHourSleep(Canvas canvas, RectF oval) {
        mTextPaint.setColor(mTextSecondColor);
        mTextPaint.setTextSize(mTextSecondSize);
        mTextPaint.setStrokeWidth(4);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        int txtHour = (int) mSleepAnimaHour;
        String strHour = Integer.toString(txtHour);
        // Works out to 13/16 of the oval's centre x; with a centre of 160 this is 80 + 40 + 10 =
        // 130, where the right-aligned digits end.
        mTextHourWidth = (oval.centerX() / 2) + ((oval.centerX() / 2) / 2) + (oval.centerX() / 8 / 2);
        // A quarter of the digit text size is added so the baseline sits roughly on the vertical
        // centre.
        canvas.drawText(strHour, mTextHourWidth, oval.centerY() + mTextSecondSize / 4, mTextPaint);
    }

    // 绘制第二排小时单位
    private void drawThirdStrHourSleep(Canvas canvas, RectF oval) {
        mTextPaint.setColor(mTextThirdColor);
        mTextPaint.setTextSize(mTextThirdSize);
        mTextPaint.setStrokeWidth(2);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        //测量小时单位的宽度
        float singleStrSize = mTextPaint.measureText(mStrHour);
        //字符串宽度="时间"+单位+距离 = x
        double delta = 1.5;
        // Adds 1.5 unit widths to the same 130. Because the text is right-aligned, this leaves a
        // gap of half a unit width after the digits; a 20-pixel unit ends at 160 and starts at
        // 140.
        mTextHourPartWidth = (float) ((oval.centerX() / 2) + ((oval.centerX() / 2) / 2) + delta * singleStrSize + (oval.centerX() / 8 / 2));
        // Uses the digit text size for the baseline offset, so the unit shares the digits'
        // baseline.
        canvas.drawText(mStrHour, mTextHourPartWidth, oval.centerY() + mTextSecondSize / 4, mTextPaint);
    }

    // 绘制第二排文字（分钟数）
    private void drawSecondTextMinuteSleep(Canvas canvas, RectF oval) {
        mTextPaint.setColor(mTextSecondColor);
        mTextPaint.setTextSize(mTextSecondSize);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setStrokeWidth(4);
        int txtMin = (int) mSleepAnimaMinute;
        String strMinute = Integer.toString(txtMin);
        float delta = 20f;
        float singleStrSize = mTextPaint.measureText(strMinute);
        // The right edge is the hour unit's edge plus this text's own width plus 20, so the minute
        // digits start 20 pixels after the hour unit.
        mTextMinutePartWidth = singleStrSize + mTextHourPartWidth + delta;
        canvas.drawText(strMinute, mTextMinutePartWidth, oval.centerY() + mTextSecondSize / 4, mTextPaint);
    }

    // 绘制第二排分钟单位
    private void drawThirdStrMinSleep(Canvas canvas, RectF oval) {
        mTextPaint.setColor(mTextThirdColor);
        mTextPaint.setTextSize(mTextThirdSize);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setStrokeWidth(2);
        float singleStrSize = mTextPaint.measureText(mStrMinute);
        float delta = 20f;
        // Repeats the same pattern, so the unit starts 20 pixels after the minute digits.
        float startX = mTextMinutePartWidth + singleStrSize + delta;
        canvas.drawText(mStrMinute, startX, oval.centerY() + mTextSecondSize / 4, mTextPaint);
    }

    private void drawStrSleepState(Canvas canvas, RectF oval) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // 在圆心下方半个半径处绘制状态文字
        mTextPaint.setColor(mTextFirstColor);
        mTextPaint.setTextSize(mTextFirstSize);
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mStrState, oval.centerX(), oval.centerY() + mRadius / 4 + mRadius / 4, mTextPaint);
    }

    private void computeAnimaHourAndMinute() {
        float totalTime = mLightAnimaProgress + mDeepAnimaProgress;
        //计算当前进度对应的小时和分钟
        mSleepAnimaHour = totalTime / 60;
        mSleepAnimaMinute = totalTime % 60;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, " measureWidth = " + measureWidth(widthMeasureSpec) + ", measureHeight = " + measureHeight(heightMeasureSpec));
        // Overrides the size computed by the super call.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));

    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        Log.d(TAG, "[measureHeight] : specMode = " + specMode + ", measureSize = " + measureSize);
        int measure = 0;
        if (specMode == MeasureSpec.EXACTLY) {
            measure = measureSize;
        } else if (specMode == MeasureSpec.UNSPECIFIED) {
            // With no constraint, the drawable's minimum height is used as is.
            measure = mDrawable.getMinimumHeight();
        } else {
            // Under an at-most spec, the view asks for the background drawable's minimum size,
            // capped by the space offered.
            measure = Math.min(mDrawable.getMinimumHeight(), measureSize);
        }

        return measure;
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        Log.d(TAG, "[measureWidth] : specMode = " + specMode + ", measureSize = " + measureSize);
        int measure = 0;
        if (specMode == MeasureSpec.EXACTLY) {
            measure = measureSize;
        } else {
            // Every mode except EXACTLY, including UNSPECIFIED, takes the smaller of the
            // drawable's minimum width and the spec size.
            measure = Math.min(mDrawable.getMinimumWidth(), measureSize);
        }
        return measure;
    }

    private void startLightAnim(float start, float end) {
        if (mLightAnimator != null) {
            mLightAnimator.cancel();
        }
        // The three keyframes make the value fall from the previous value to zero and then rise to
        // the target within 1500 ms. While it is at zero, onDraw shows only the background.
        ValueAnimator lightAnimator = ValueAnimator.ofFloat(start, 0f, end);
        mLightAnimator = lightAnimator;
        lightAnimator.setDuration(1500);
        lightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mLightAnimaProgress = (Float) valueAnimator.getAnimatedValue();
                // postInvalidate schedules a redraw and may be called from any thread.
                postInvalidate();
            }
        });
        lightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        lightAnimator.start();
    }

    private void startDeepAnim(float start, float end) {
        if (mDeepAnimator != null) {
            mDeepAnimator.cancel();
        }
        // Follows the light animator: it cancels the previous run, dips through zero and targets
        // the new deep value.
        ValueAnimator deepAnimator = ValueAnimator.ofFloat(start, 0f, end);
        mDeepAnimator = deepAnimator;
        deepAnimator.setDuration(1500);
        deepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mDeepAnimaProgress = (Float) valueAnimator.getAnimatedValue();
                postInvalidate();
            }
        });
        deepAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        deepAnimator.start();
    }
}
