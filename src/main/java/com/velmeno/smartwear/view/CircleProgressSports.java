/*
 * Draws a circular sports gauge with a background bitmap, an outer ring for steps and an inner
 * ring for calories. Each ring has a thumb drawable at the arc end, and the ring values are drawn
 * as centered numbers with unit labels. Styling comes from the CircleProgressBar attributes read
 * in initTypedArray, and setMaxProgress supplies the ring maximums that onDraw divides by.
 * setProgress and setInnerProgress each start a 1.5 second animator whose frames write
 * mAnimProgress or mInnerAnimProgress and invalidate the view. onDraw reads those values to size
 * the arcs and place the thumbs, and it shows rings only after resetAnimaProgress has set mIsDraw.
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
import android.view.animation.LinearInterpolator;

import com.velmeno.smartwear.R;

public class CircleProgressSports extends View {
    // the name for LOG
    private static String TAG = "CircleProgressSports";

    // the background of normal
    private int mNormalBg;
    // the background of pressed
    private int mPressedBg;
    // the paints of the large and small circles
    private Paint mCirclePaint;
    private Paint mInnerCirclePaint;
    private Drawable mDrawable;

    /**
     * Drawn at the moving end of each ring; their intrinsic widths also set each ring's stroke
     * width and how far each oval is inset from the view edge.
     */
    private Drawable mThumbDrawable = null;
    private Drawable mInnerThumbDrawable = null;
    private int mThumbHeight = 0;
    private int mThumbWidth = 0;
    /**
     * Top-left corner of the outer thumb, recomputed on every draw from the current arc end point.
     */
    private float mThumbLeft = 0;
    private float mThumbTop = 0;
    private int mInnerThumbHeight = 0;
    private int mInnerThumbWidth = 0;
    private float mInnerThumbLeft = 0;
    private float mInnerThumbTop = 0;

    // large circle's color
    private int mCircleProgressColor;
    // large circle's width
    private int mCircleWidth;

    // inner small circle's color
    private int mInnerCircleProgressColor;
    // inner small circle's width
    private int mInnerCircleWidth;
    // the space between small circle and large circle
    private int mInnerSpace;

    // progress
    private float mProgress;
    // max progress of large circle
    private int mProgressMax;
    // max progress of small circle
    private int mInnerProgressMax;

    private float mInnerProgress;

    // large circle's radius
    private int mLargeRadius;
    // small circle's radius
    private int mInnerRadius;

    // the X and Y center of large circle 's center
    private int mLargeCenterX;
    private int mLargeCenterY;

    // the paint of the text
    private Paint mTextPaint;
    // the color for the text
    private int mTextFirstColor;
    private int mTextSecondColor;
    private int mTextThirdColor;
    private int mTextFourthColor;

    // the font size
    private float mTextFirstSize;
    private float mTextSecondSize;
    private float mTextThirdSize;
    private float mTextFourthSize;

    private String mStrSports;
    private String mStrSteps;
    private String mCalories;

    // progress
    private float mAnimProgress;

    // inner small circle's progress
    private float mInnerAnimProgress;
    /**
     * The running animators are kept so that a new setProgress or setInnerProgress call can cancel
     * the previous one before starting its own.
     */
    private ValueAnimator mAnim;
    private ValueAnimator mInnerAnim;

    /**
     * Arc start in canvas degrees, measured clockwise from three o'clock; the default 270 is
     * twelve o'clock, which is also where the thumb placement math starts.
     */
    private int mStartAngle;
    /**
     * Starts false and only resetAnimaProgress sets it, so until that call onDraw skips the rings
     * and thumbs.
     */
    private boolean mIsDraw;

    /**
     * This constructor reads no attributes, so the thumb drawables keep their field defaults and
     * mNormalBg uses the normal background. onDraw decodes mNormalBg and draws both thumbs.
     */
    public CircleProgressSports(Context context) {
        super(context);
        init();
        mNormalBg = R.drawable.circle_bg_normal;
    }

    public CircleProgressSports(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initTypedArray(context, attrs);
    }

    public CircleProgressSports(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initTypedArray(context, attrs);
    }

    /**
     * sports progress
     * @param progress
     */
    public void setProgress(float progress) {
        // The previous target, not the value on screen partway through an animation, becomes the
        // animation start; the field holds the target now and the animator then overwrites it
        // frame by frame.
        float mTempProgress = mAnimProgress;
        mAnimProgress = progress;
        Log.d(TAG, "[setProgress] mProgress = " + mProgress);
        startAnim(mTempProgress, mAnimProgress);
    }

    /**
     * calories progress
     * @param progress
     */
    public void setInnerProgress(float progress) {
        // Same as setProgress for the inner ring: the old target is the start and the new one the
        // end.
        float mTempProgress = mInnerAnimProgress;
        mInnerAnimProgress = progress;
        startInnerAnim(mTempProgress, mInnerAnimProgress);
    }

    /**
     * reset the progress to 0
     */
    public void resetAnimaProgress() {
        // With mAnimProgress at 0 the redraw shows both numbers as 0 and still skips the rings
        // until a positive progress is animated in.
        mIsDraw = true;
        mAnimProgress = 0;
        mInnerAnimProgress = 0;
        postInvalidate();
    }

    // init the paint and width and others
    private void init() {
        mCirclePaint = new Paint();
        // Used only for its minimum size in onMeasure when the size is not exact; onDraw paints
        // the mNormalBg resource instead.
        mDrawable = getResources().getDrawable(R.drawable.circle_bg_normal);
        mInnerCirclePaint = new Paint();

        mTextPaint = new Paint();

        mStrSports = getResources().getString(R.string.sports);
        mStrSteps = getResources().getString(R.string.steps_unit);
        mCalories = getResources().getString(R.string.kcal);
    }

    private void initTypedArray(Context context, AttributeSet attrs) {
        // Attributes are read by raw index into the CircleProgressBar styleable array, so each
        // index depends on the attribute order in that declaration.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        mNormalBg = ta.getResourceId(3, R.drawable.circle_bg_normal);
        // The intrinsic sizes of both thumbs are taken here and drive the ring insets, stroke
        // widths and thumb bounds in onDraw.
        mThumbDrawable = ta.getDrawable(1);
        mThumbWidth = mThumbDrawable.getIntrinsicWidth();
        mThumbHeight = mThumbDrawable.getIntrinsicHeight();
        mInnerThumbDrawable = ta.getDrawable(0);
        mInnerThumbHeight = mInnerThumbDrawable.getIntrinsicHeight();
        mInnerThumbWidth = mInnerThumbDrawable.getIntrinsicWidth();

        // the color and width of large circle and small circle
        mCircleProgressColor = ta.getColor(5, Color.RED);
        mInnerCircleProgressColor = ta.getColor(6, Color.RED);
        // Read as plain integers and used directly as pixels; the defaults give an outer width of
        // 5, a gap of 10 and an inner width of 15.
        mCircleWidth = ta.getInteger(7, 5);
        mInnerCircleWidth = ta.getInteger(9, 15);
        mInnerSpace = ta.getInteger(8, 10);
        mStartAngle = ta.getInteger(12, 270);

        // the color and size of all the text
        mTextFirstColor = ta.getColor(17, Color.BLACK);
        mTextSecondColor = ta.getColor(18, Color.BLACK);
        mTextThirdColor = ta.getColor(19, Color.BLACK);
        mTextFourthColor = ta.getColor(20, Color.BLACK);
        mTextFirstSize = ta.getDimension(13, 14f);
        mTextSecondSize = ta.getDimension(14, 14f);
        mTextThirdSize = ta.getDimension(15, 14f);
        mTextFourthSize = ta.getDimension(16, 14f);

        // Returns the array to the shared pool; it must not be read after this.
        ta.recycle();
    }

    /**
     * set max progress of large and small circles
     * @param largeprogress
     * @param innerProgress
     */
    public void setMaxProgress(int largeprogress, int innerProgress) {
        this.mProgressMax = largeprogress;
        this.mInnerProgressMax = innerProgress;
        // A zero inner maximum falls back to 500, so the inner sweep of 360 * progress / max has a
        // nonzero divisor.
        if (this.mInnerProgressMax == 0) {
            this.mInnerProgressMax = 500;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw the background
        Bitmap bitmap = null;
        // The background is decoded on every draw, and the drawn area is cut to the smaller of the
        // view size and the bitmap size.
        bitmap = BitmapFactory.decodeResource(getResources(), mNormalBg);
        int width = Math.min(getWidth(), bitmap.getWidth());
        int height = Math.min(getHeight(), bitmap.getHeight());
        Rect rect = new Rect(0, 0, width, height);
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        mCirclePaint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, null, rect, mCirclePaint);

        // draw circle
        mLargeCenterX = width / 2;
        mLargeCenterY = mLargeCenterX;
        mLargeRadius = mLargeCenterX;
        int thumbRadius = mThumbWidth / 2;
        // The oval is inset by half the thumb width so the thick stroke and the thumb stay inside
        // the view; with a thumb width of 20 it spans 10 to 290.
        RectF oval = new RectF(mLargeCenterX - mLargeRadius + thumbRadius, mLargeCenterX - mLargeRadius + thumbRadius, mLargeCenterX + mLargeRadius - thumbRadius, mLargeCenterX + mLargeRadius - thumbRadius);

        int innerHhumbRadius = mInnerThumbWidth / 2;
        // The inner oval is inset further by the outer width, the gap and half the inner thumb;
        // with 5, 10 and an inner thumb width of 30 it spans 30 to 270, which keeps the same
        // center as the outer oval.
        RectF innerOval = new RectF(mCircleWidth + mInnerSpace + innerHhumbRadius, mCircleWidth + mInnerSpace + innerHhumbRadius, mLargeCenterX + mLargeRadius - mCircleWidth - mInnerSpace - innerHhumbRadius, mLargeCenterX + mLargeRadius - mCircleWidth - mInnerSpace - innerHhumbRadius);

        // The inner thumb path is based on this radius, which is 150 - 5 - 10 = 135 in that
        // example.
        mInnerRadius = mLargeRadius - mCircleWidth - mInnerSpace;

        mTextPaint.setColor(mTextFirstColor);
        mTextPaint.setTextSize(mTextFirstSize);
        mTextPaint.setStrokeWidth(2);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The label baseline sits a quarter of the width down from the top.
        canvas.drawText(mStrSports, oval.centerX(), mLargeRadius / 2, mTextPaint);

        mTextPaint.setColor(mTextSecondColor);
        mTextPaint.setTextSize(mTextSecondSize);
        mTextPaint.setStrokeWidth(4);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        int txtProgress = (int)mAnimProgress;
        String strProgress = Integer.toString(txtProgress);
        float textWidth = mTextPaint.measureText(strProgress);
        // Adding a quarter of the text size to the baseline roughly centers the digits vertically
        // on the ring center.
        canvas.drawText(strProgress, oval.centerX(), oval.centerY() + mTextSecondSize / 4, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mTextSecondColor);
        mTextPaint.setTextSize(mTextThirdSize);
        mTextPaint.setStrokeWidth(2);
        // The unit starts half the number's width to the right of the center, so it begins where
        // the centered number ends.
        canvas.drawText(mStrSteps, innerOval.centerX() + textWidth / 2, oval.centerY() + mTextSecondSize / 4, mTextPaint);

        mTextPaint.setColor(mTextFourthColor);
        mTextPaint.setTextSize(mTextFourthSize);
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        int innerTxtProgress = (int)mInnerAnimProgress;
        String innerStrProgress = Integer.toString(innerTxtProgress);
        float caloriesTextWidth = mTextPaint.measureText(innerStrProgress);
        // The calorie value sits half the inner radius below the center.
        canvas.drawText(innerStrProgress, oval.centerX(), oval.centerY() + mInnerRadius / 2, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mTextThirdColor);
        mTextPaint.setTextSize(mTextThirdSize);
        mTextPaint.setStrokeWidth(2);
        canvas.drawText(mCalories, innerOval.centerX() + caloriesTextWidth / 2, oval.centerY() + mInnerRadius / 2, mTextPaint);

        // Text is always drawn, but the rings, start dots and thumbs need positive step progress
        // and a prior resetAnimaProgress, so the calorie ring also stays hidden while steps are
        // zero.
        if (mAnimProgress <= 0 || !mIsDraw) {
            return;
        }

        mCirclePaint.setColor(mCircleProgressColor); // set the color of progress
        mCirclePaint.setStyle(Paint.Style.FILL); // set the style
        mCirclePaint.setAntiAlias(true);// be anti alias
        // A filled dot of the thumb radius at twelve o'clock caps the start of the ring.
        canvas.drawCircle(mLargeCenterX, mLargeCenterX - mLargeRadius + thumbRadius, thumbRadius, mCirclePaint);

        mCirclePaint.setColor(mCircleProgressColor); // set the color of progress
        mCirclePaint.setStyle(Paint.Style.STROKE); // set the style
        mCirclePaint.setStrokeWidth(mThumbWidth);
        mCirclePaint.setAntiAlias(true);// be anti alias
        mCirclePaint.setColor(mCircleProgressColor); // set the color of progress
        // The sweep is the progress share of a full turn: 2500 of 5000 steps gives 180 degrees.
        canvas.drawArc(oval, mStartAngle, 360 * mAnimProgress / mProgressMax, false, mCirclePaint);

        mCirclePaint.setColor(mCircleProgressColor); // set the color of progress
        mCirclePaint.setStyle(Paint.Style.FILL); // set the style
        mCirclePaint.setAntiAlias(true);// be anti alias
        float degree = (float)Math.toRadians(360 * mAnimProgress / mProgressMax);

        // The thumb center lies on the oval's path, measured clockwise from the top: at 180
        // degrees sin is 0 and cos is -1, giving (150, 290) with radius 150 and thumb radius 10.
        int x = (int)(mLargeCenterX + (mLargeRadius - thumbRadius) * Math.sin(degree));
        int y = (int)(mLargeCenterX - (mLargeRadius - thumbRadius) * Math.cos(degree));
        // Shifts the center point to the top-left corner that setBounds needs.
        mThumbLeft = x - mThumbWidth / 2;
        mThumbTop = y - mThumbHeight / 2;

        drawThumbBitmap(canvas, mThumbDrawable, mThumbLeft, mThumbTop, mThumbWidth, mThumbHeight);

        // draw small circle according the progress
        mInnerCirclePaint.setColor(mInnerCircleProgressColor);
        mInnerCirclePaint.setStyle(Paint.Style.FILL);
        mInnerCirclePaint.setAntiAlias(true);
        // A start dot at the top of the inner oval, sized to the inner thumb.
        canvas.drawCircle(mLargeCenterX, mCircleWidth + mInnerSpace + innerHhumbRadius, innerHhumbRadius, mInnerCirclePaint);

        mInnerCirclePaint.setStyle(Paint.Style.STROKE);
        mInnerCirclePaint.setStrokeWidth(mInnerThumbWidth);
        mInnerCirclePaint.setAntiAlias(true);

        // The inner arc always starts at 270, twelve o'clock, whatever mStartAngle is.
        canvas.drawArc(innerOval, 270, 360 * mInnerAnimProgress / mInnerProgressMax, false, mInnerCirclePaint);

        mInnerCirclePaint.setStyle(Paint.Style.FILL);
        mInnerCirclePaint.setAntiAlias(true);
        float innerDegree = (float)Math.toRadians(360 * mInnerAnimProgress / mInnerProgressMax);
        // Uses the same clockwise-from-top placement, on mInnerRadius minus half the inner thumb.
        int innerX = (int)(mLargeCenterX + (mInnerRadius - innerHhumbRadius) * Math.sin(innerDegree));
        int innerY = (int)(mLargeCenterX - (mInnerRadius - innerHhumbRadius) * Math.cos(innerDegree));
        mInnerThumbLeft = innerX - mInnerThumbWidth / 2;
        mInnerThumbTop = innerY - mInnerThumbHeight / 2;
        drawThumbBitmap(canvas, mInnerThumbDrawable, mInnerThumbLeft, mInnerThumbTop, mInnerThumbWidth, mInnerThumbHeight);
    }

    private void drawThumbBitmap(Canvas canvas, Drawable thumb, float left, float top, int width, int height) {
        // The bounds are truncated to whole pixels.
        thumb.setBounds((int)left, (int)top, (int)(width + left), (int)(height + top));
        thumb.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureHeight(int measureSpec) {
        int measure = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            measure = measureSize;
        } else {
            // Without an exact size the view asks for the background drawable's minimum height,
            // capped by the size the parent offers.
            measure = Math.min(mDrawable.getMinimumHeight(), measureSize);
        }
        return measure;
    }

    private int measureWidth(int measureSpec) {
        int measure = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            measure = measureSize;
        } else {
            // Same rule as measureHeight, using the drawable's minimum width.
            measure = Math.min(mDrawable.getMinimumWidth(), measureSize);
        }
        return measure;
    }

    private void startAnim(float startX, float endX) {
        if (mAnim != null) {
            // Cancelling stops the old animator's updates, so two animators never write
            // mAnimProgress at once.
            mAnim.cancel();
        }
        // The three keyframes are evenly spaced in time, so the value falls from the old target to
        // 0 over the first 750 ms and then climbs to the new one; going from 80 to 100 passes 40
        // at 375 ms and 50 at 1125 ms.
        ValueAnimator anim = ValueAnimator.ofFloat(startX, 0f, endX);
        mAnim = anim;
        anim.setDuration(1500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stores the value and requests a redraw on every frame.
                mAnimProgress = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    private void startInnerAnim(float startX, float endX) {
        if (mInnerAnim != null) {
            mInnerAnim.cancel();
        }
        // Takes the same down-to-zero-then-up path as the outer ring.
        ValueAnimator anim = ValueAnimator.ofFloat(startX, 0f, endX);
        mInnerAnim = anim;
        anim.setDuration(1500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mInnerAnimProgress = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }
}
