/*
 * Custom view that reads bubble, text-size and spacing attributes from the SleepBarchart styleable
 * and passes them, together with its current size, to a SleepBarChart on every draw. onDraw fixes
 * the call order: initResources, initAxis, drawAsix, drawBarChart, then the max-range and cursor
 * overlays unless the empty-text flag is set. Touch input only moves mStartX and requests a
 * redraw; the chart object keeps the data.
 */
package com.velmeno.smartwear.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velmeno.smartwear.R;

public class SleepBarchartView extends View {

    private static final String TAG = "SleepBarchartView";

    // 睡眠核心图表类,很多绘制交给他去完成
    private SleepBarChart mSleepBarCharts;

    /** 对界面设置的属性 **/
    private Drawable mDrawable;
    private int mDrawablePadding;
    private int mDrawableOffset;
    private int mSleepTextSize;
    private int mGraduateTextSize;
    private int mOffscreen;
    private int mBubbleIconHeight;
    private int mGraduateLong;

    // view高度
    private int mHeight;
    // 当前虚方线的起始x坐标
    private int mStartX;
    // 是否显示默认文本
    private boolean mIsShowEmptyText;

    public SleepBarchartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypedArray(context, attrs);
    }

    public SleepBarchartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypedArray(context, attrs);
    }

    /**
     * Only this constructor skips initTypedArray, so every attribute field keeps its Java default
     * of zero or null.
     */
    public SleepBarchartView(Context context) {
        super(context);
    }

    /**
     * 从属性中获得控件需要的变量以及初始化
     * 
     * @param context
     * @param attrs
     */
    private void initTypedArray(Context context, AttributeSet attrs) {
        // Attributes are read by index into the styleable array, so the indices must follow the
        // attribute order declared for SleepBarchart. Counts use getInteger with fallbacks of 12
        // or 5, while the two text sizes use getDimension and are truncated to whole pixels.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SleepBarchart);
        // 每一个固定图片
        mDrawable = typedArray.getDrawable(0);
        // 图标高度
        mBubbleIconHeight = typedArray.getInteger(1, 12);
        Log.d(TAG, "mBubbleIconHeight: " + mBubbleIconHeight);
        // 离屏幕之间的距离
        mOffscreen = typedArray.getInteger(2, 12);
        Log.d(TAG, "mOffscreen: " + mOffscreen);
        // 填充边距
        mDrawablePadding = typedArray.getInteger(6, 5);
        Log.d(TAG, "mDrawablePadding: " + mDrawablePadding);
        // 文本的偏移量
        mDrawableOffset = typedArray.getInteger(7, 5);
        Log.d(TAG, "mDrawableOffset: " + mDrawableOffset);

        mGraduateLong = typedArray.getInteger(8, 5);
        Log.d(TAG, "mGraduateLong: " + mGraduateLong);
        // 刻度文本大小
        mGraduateTextSize = (int) typedArray.getDimension(5, 12.0F);
        Log.d(TAG, "mGraduateTextSize: " + mGraduateTextSize);
        // 文本大小
        mSleepTextSize = (int) typedArray.getDimension(4, 12.0F);
        Log.d(TAG, "mSleepTextSize: " + mSleepTextSize);
        // After recycle the array goes back to the system pool and must not be read again.
        typedArray.recycle();
    }

    /**
     * 对外公开的展示睡眠数据的图表接口类
     * 
     * @param sleepCharts
     */
    public void showSleepCharts(SleepBarChart sleepCharts) {
        // Stores the chart without invalidating; call update to have it drawn.
        mSleepBarCharts = sleepCharts;
    }

    public void setShowEmptyText(boolean isShow) {
        mIsShowEmptyText = isShow;
        invalidate();
    }

    public void update() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int widht = getWidth();
        mHeight = getHeight();
        Log.d(TAG, "widht: " + widht);
        Log.d(TAG, "mHeight: " + mHeight);
        Log.d(TAG, "mSleepBarCharts: " + mSleepBarCharts);
        // initResources and initAxis run on every frame so the current size and attributes are
        // reapplied; drawAsix has to come before the bar and overlay draws because it sets the
        // pixels-per-minute scale they use.
        if (mSleepBarCharts != null) {
            // 初始化变量
            mSleepBarCharts.initResources(mDrawable, mGraduateTextSize, mSleepTextSize,
                                          mGraduateLong, mOffscreen, mBubbleIconHeight,
                                          mDrawablePadding, mDrawableOffset);
            // 初始化基准线
            mSleepBarCharts.initAxis(widht, mHeight);
            // 绘制基准线
            mSleepBarCharts.drawAsix(canvas);
            // 绘制柱状图
            mSleepBarCharts.drawBarChart(canvas);

            // The empty-text flag hides both overlays while the axis and bars are still drawn.
            if (!mIsShowEmptyText) {
                // 绘制最大时间虚线
                mSleepBarCharts.drawMaxDottedLine(canvas);
                // 绘制手指按下时的虚线
                mSleepBarCharts.drawDottedLine(canvas, mStartX);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Returning false on ACTION_DOWN means this view gets no further events of that
            // gesture, so presses below the height, with no chart or with no data, never move the
            // cursor.
            if ((y > mHeight) || mSleepBarCharts == null || mSleepBarCharts.isEmpty()) {
                return false;
            }
            updateDottedLine(x, y);
            return true;
        case MotionEvent.ACTION_MOVE:
            updateDottedLine(x, y);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Resetting to 0 hides the cursor on the next draw instead of leaving it at the last
            // position.
            mStartX = 0;
            postInvalidate();
            break;
        }
        return true;
    }

    /**
     * 刷新按下时的虚线位置.
     * 
     * @param x
     * @param y
     */
    private void updateDottedLine(float x, float y) {
        // postInvalidate can be called from any thread; the redraw reads mStartX in onDraw.
        mStartX = (int) x;
        postInvalidate();
    }
}
