/*
 * Draws a circular goal dial of 100 radial ticks, a filled inner disc and a thumb drawable, and
 * turns touches on it into a value from 6 to 100. A progress p maps to the angle p·2π/100,
 * clockwise from 12 o'clock, which places the thumb and the longest tick. A touch sets
 * mLastProgress and sends progress × 200 as "target_steps" to the Handler from setCallback, then
 * redraws. setProgress sets the value from code without sending anything.
 */
package com.velmeno.smartwear.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velmeno.smartwear.R;

public class SettingsTargetView extends View {

    private static final String TAG = "SettingsTargetView";

    private static final int TARGET_MAX_PROGRESS = 100;
    private int mCenterX;
    private int mCenterY;
    private int mWidth;
    private int mHeight;
    /**
     * Inner disc radius; ticks reach past it by mLineLength plus any extra, and the thumb sits on
     * a circle 30 px inside it.
     */
    private int mRadius;
    private int mLineLength;
    private float mThumbLeft;
    private float mThumbTop;
    /**
     * Always a whole number, since both writers store whole values, which the exact equality
     * checks in onDraw rely on.
     */
    private float mLastProgress;
    /**
     * Negative attribute ids mean states that must be off, following the Drawable state
     * convention; the thumb uses the pressed set while touched.
     */
    private int[] mThumbNormal;
    private int[] mThumbPressed;
    private int mThumbWidth;
    private int mThumbHeight;
    private double mRadian;
    private Paint mLinePaint;
    private Paint mWhitePaint;
    private Drawable mDrawable;

    private Handler mHandler;

    /**
     * Extra length per step for the lengthened ticks around the progress, read from an integer
     * resource.
     */
    private int posLength;

    public SettingsTargetView(Context context) {
        super(context);
        init();
        initTypedArray(context, null);
    }

    public SettingsTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initTypedArray(context, attrs);
    }

    public SettingsTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initTypedArray(context, attrs);
    }

    public void setCallback(Handler handler) {
        this.mHandler = handler;
    }

    public void setProgress(int progress) {
        mLastProgress = progress;
        // Progress 25 gives π/2, putting the thumb at 3 o'clock; onDraw recomputes the same
        // position from mLastProgress.
        double radian = (double) progress * 2 * Math.PI / 100;
        setThumbPosition(radian);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre comes from the current size on every draw, and seekTo uses the centre stored
        // by the latest draw.
        mWidth = getWidth();
        mHeight = getHeight();
        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;

        int increaseIndex = 5;
        double singleRadian = 2 * Math.PI / 100;
        double radian = 0;
        int foldCount = 0;
        int foldLimit = 0;
        int offsetLength = 0;
        boolean foldBack = false;

        int backLength = 24;

        // 进度接近末尾时，把加长的刻度折回到起点处
        if (mLastProgress + increaseIndex > 100) {
            // With p = 98, foldLimit is 3 and backLength 24 − 2·6 = 12, so ticks 1, 2 and 3 get
            // 12, 6 and 0 extra pixels; p = 96 folds one tick with 0 extra.
            foldBack = true;
            foldLimit = (int) (mLastProgress + increaseIndex - 100);

            backLength = (int) (backLength - (100 - mLastProgress) * 6);
        }

        for (int i = 1; i <= 100; i++) {
            radian += singleRadian;
            if (foldBack && foldCount < foldLimit) {
                drawLine(canvas, mRadius + mLineLength + backLength, radian);
                backLength -= 6;
                foldCount++;
            }
            // 当前进度附近的刻度逐渐加长
            if (i + increaseIndex == mLastProgress) {
                // As i nears the progress p, increaseIndex counts down so ticks p−5 to p get 1 to
                // 6 steps of posLength; the next branch counts back up, giving 5 down to 0 for p+1
                // to p+6. With p = 40, ticks 35 to 46 get 1,2,3,4,5,6,5,4,3,2,1,0 steps, peaking
                // under the thumb.
                increaseIndex = increaseIndex > 0 ? increaseIndex - 1 : 1;
                offsetLength += posLength;
                drawLine(canvas, mRadius + mLineLength + offsetLength, radian);
            } else if (i - mLastProgress == increaseIndex) {
                offsetLength -= posLength;
                increaseIndex = increaseIndex > 5 ? increaseIndex : increaseIndex + 1;
                drawLine(canvas, mRadius + mLineLength + offsetLength, radian);
            } else if (i != foldCount) {
                // Skipped when i equals foldCount, so a folded tick just drawn is not covered by a
                // normal-length line.
                drawLine(canvas, mRadius + mLineLength, radian);
            }
        }

        // Drawn after the ticks so it covers their inner part; each tick is a line from the
        // centre, so only the stretch beyond mRadius stays visible.
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mWhitePaint);

        radian = mLastProgress * singleRadian;
        setThumbPosition(radian);
        drawThumbBitmap(canvas);
    }

    private void drawLine(Canvas canvas, int length, double radian) {
        // x grows with sin and y shrinks with cos, so radian 0 points straight up and angles run
        // clockwise.
        float startX = Math.round(mCenterX + (float) length * Math.sin(radian));
        float startY = Math.round(mCenterY - (float) length * Math.cos(radian));
        canvas.drawLine(mCenterX, mCenterY, startX, startY, mLinePaint);
    }

    private void setThumbPosition(double radian) {
        // Top-left corner placed so the thumb's centre lies at radius mRadius − 30 along the given
        // angle.
        mThumbLeft = Math.round(mCenterX + (float) (mRadius - 30) * Math.sin(radian) - (mThumbWidth / 2));
        mThumbTop = Math.round(mCenterY - (float) (mRadius - 30) * Math.cos(radian) - (mThumbHeight / 2));
    }

    private void drawThumbBitmap(Canvas canvas) {
        mDrawable.setBounds((int)mThumbLeft, (int)mThumbTop, (int)(mThumbLeft + mThumbWidth), (int)(mThumbTop + mThumbHeight));
        mDrawable.draw(canvas);
    }

    private void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SettingsTarget);
        // Attribute 0, the thumb drawable, defaults to the goal screen's thumb; its size sets the
        // thumb size. Radius and tick length default to 12.
        mDrawable = typedArray.hasValue(0) ? typedArray.getDrawable(0)
                : getResources().getDrawable(R.drawable.settings_goal_circle_bar);
        mRadius = typedArray.getInteger(1, 12);
        mLineLength = typedArray.getInteger(2, 12);
        mThumbWidth  = mDrawable.getIntrinsicWidth();
        mThumbHeight = mDrawable.getIntrinsicHeight();
        posLength = getResources().getInteger(R.integer.last_position_length);
        mThumbNormal = new int[]{
                -android.R.attr.state_focused,
                -android.R.attr.state_pressed,
                -android.R.attr.state_selected,
                -android.R.attr.state_checked
        };
        mThumbPressed = new int[]{
                android.R.attr.state_focused,
                android.R.attr.state_pressed,
                android.R.attr.state_selected,
                android.R.attr.state_checked
        };

        // Released after every attribute is read; the TypedArray must not be used afterwards.
        typedArray.recycle();
    }

    private void init() {
        mWhitePaint = new Paint();
        /**
         * 内圆的颜色
         */
        mWhitePaint.setColor(Color.argb(255, 232, 232, 232));
        /**
         * 去掉锯齿
         */
        mWhitePaint.setAntiAlias(true);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.argb(255, 58, 174, 54));
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setAntiAlias(true);
    }

    private void seekTo(float x, float y, boolean isTouchUp) {

        if (!isTouchUp) {
            mDrawable.setState(mThumbPressed);

            // 内圆心到旋钮圆中心的角度
            double radian = Math.atan2(y - mCenterY, x - mCenterX);

            // atan2 measures from 3 o'clock with y pointing down; adding π/2 puts zero at 12
            // o'clock, clockwise. A touch straight right gives 90°, progress 25, 5000 steps;
            // straight left gives 270°, progress 75.
            mRadian = radian + Math.PI / 2;

            // Touches in the upper-left quarter give negative angles, which are moved up by a full
            // turn.
            if (mRadian < 0) {
                mRadian = mRadian + 2 * Math.PI;
            } else if (mRadian > 2 * Math.PI) {
                mRadian = mRadian - 2 * Math.PI;
            }

            // Rounding to whole degrees, then truncating, yields the progress: 359.6° rounds to
            // 360°, giving 100, and a touch straight above gives 0, replaced by 100 so the top
            // means the maximum.
            float degree = Math.round(Math.toDegrees(mRadian));
            float sportRecordTarget = (int) (TARGET_MAX_PROGRESS * degree / 360);

            if (sportRecordTarget == 0) {
                sportRecordTarget = TARGET_MAX_PROGRESS;
            }

            // Min target progress is 6
            if (sportRecordTarget < 6) {
                return;
            }

            // A message is sent only when the value changes, so movement within one tick sends
            // nothing; mHandler must be set through setCallback before the first such change.
            if (sportRecordTarget != mLastProgress) {
                // send target steps to the callback handler
                Bundle bundle = new Bundle();
                // The range 6 to 100 becomes 1200 to 20000 steps.
                bundle.putInt("target_steps", (int) (sportRecordTarget * 200));
                Message msg = mHandler.obtainMessage();
                msg.setData(bundle);
                msg.sendToTarget();

                mLastProgress = sportRecordTarget;

                double realRadian = sportRecordTarget * 2 * Math.PI / 100;
                setThumbPosition(realRadian);

                invalidate();
            }
        } else {
            // On lift or cancel the thumb returns to its normal state, and progress stays where
            // the last move left it.
            mDrawable.setState(mThumbNormal);
            invalidate();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                seekTo(x, y, false);
                break;
            case MotionEvent.ACTION_MOVE:
                seekTo(x, y, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                seekTo(x, y, true);
                break;
        }

        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }
}
