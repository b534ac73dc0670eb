/*
 * Android view that hosts a MonthCounterSleepBarChart and drives its drawing. Constructors load
 * the x-axis labels and, when attributes are given, read sizes and offsets from them. showCharts
 * supplies the chart and setHourAndMinutesUnit the duration formats. Each onDraw pushes these
 * values and the current view size into the chart, then has it draw the axis, target line and
 * sleep data in that order, so showCharts must be called before the first draw.
 */
package com.velmeno.smartwear.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velmeno.smartwear.R;

/**
 * 说明：月份柱状图显示类
 */
public class MonthCounterSleepBarChartView extends View {

    private static final String TAG = "MonthCounterSleepBarChartView";

    private Context mContext;

    private int mWidth;
    private int mHeight;

    private int mTextSize;
    // Y轴刻度距边框的偏移距离
    private int mOffScreen;
    private int mCircleRadius;
    private int mOffset1;
    private int mOffset2;
    private int mCircleOffsetRadius;
    private int mOffsetMarginTop;
    // X,Y轴刻度占view的长度
    private int mChartWidth;

    /**
     * One tick per possible day of a month; SHOW_CUTUP_COUNT puts a label on every seventh tick.
     */
    private static final int X_CUTUP_COUNT = 31;
    private static final int SHOW_CUTUP_COUNT = 7;
    private String[] mXLabels;

    private String mHourUnit;
    private String mMinutesUnit;
    private MonthCounterSleepBarChart mMonthCounterSleepBarChart;

    /**
     * Loads only the labels; without attributes the size and offset fields stay 0.
     */
    public MonthCounterSleepBarChartView(Context context) {
        super(context);
        init();
    }

    public MonthCounterSleepBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initTypedArray(context, attrs);
    }

    public MonthCounterSleepBarChartView(Context context, AttributeSet attrs,
                                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initTypedArray(context, attrs);
    }

    public void showCharts(MonthCounterSleepBarChart charts) {
        mMonthCounterSleepBarChart = charts;
    }

    /**
     * Formats for the maximum label: hourUnit receives hours then minutes, minutesUnit receives
     * minutes only.
     */
    public void setHourAndMinutesUnit(String hourUnit, String minutesUnit) {
        mHourUnit = hourUnit;
        mMinutesUnit = minutesUnit;
    }

    /**
     * Only schedules a redraw, so data set on the chart beforehand is picked up by the next
     * onDraw.
     */
    public void update() {
        invalidate();
    }

    /**
     * 说明：X轴刻度赋值，只需要初始化一次
     *
     * @return void
     */
    private void init() {
        mXLabels = getResources().getStringArray(R.array.month_counter_gradute_x);
    }

    private void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.MonthCounterSleepBarchart);

        // Text size is read as a pixel dimension with 12 as fallback; the remaining values are
        // plain integers with 5 as fallback.
        mTextSize = (int) mTypedArray.getDimension(
                R.styleable.MonthCounterSleepBarchart_textSize, 12);
        Log.d(TAG, "mTextSize: " + mTextSize);

        mOffScreen = mTypedArray.getInteger(
                R.styleable.MonthCounterSleepBarchart_offScreen, 5);
        Log.d(TAG, "mOffScreen: " + mOffScreen);

        mCircleRadius = mTypedArray.getInteger(
                R.styleable.MonthCounterSleepBarchart_circleRadius, 5);
        Log.d(TAG, "mCircleRadius: " + mCircleRadius);

        mOffset1 = mTypedArray.getInteger(
                R.styleable.MonthCounterSleepBarchart_offset1, 5);
        Log.d(TAG, "mOffset1: " + mOffset1);

        mOffset2 = mTypedArray.getInteger(
                R.styleable.MonthCounterSleepBarchart_offset2, 5);
        Log.d(TAG, "mOffset2: " + mOffset2);

        mCircleOffsetRadius = mTypedArray.getInteger(
                R.styleable.MonthCounterSleepBarchart_circleOffsetRadius, 5);
        Log.d(TAG, "mCircleOffsetRadius: " + mCircleOffsetRadius);

        mOffsetMarginTop = mTypedArray.getInteger(
                R.styleable.MonthCounterSleepBarchart_offsetMarginTop, 5);
        Log.d(TAG, "mOffsetMarginTop: " + mOffsetMarginTop);

        mChartWidth = mTypedArray.getInteger(
                R.styleable.MonthCounterSleepBarchart_chartWidth, 5);
        Log.d(TAG, "mChartWidth: " + mChartWidth);

        // Hands the TypedArray back; it must not be read after this.
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on every draw so the chart follows layout changes.
        mWidth = getWidth();
        mHeight = getHeight();
        Log.d(TAG, "mWidth: " + mWidth);
        Log.d(TAG, "mHeight: " + mHeight);

        // initResources must come before init, because init computes the baseline and tick width
        // from the text size and offsets set here; setDottedLineY in turn needs that baseline.
        mMonthCounterSleepBarChart.initResources(mTextSize, mOffScreen,
                mCircleRadius, mCircleOffsetRadius, mOffset1, mOffset2, mOffsetMarginTop,
                mChartWidth, mHourUnit, mMinutesUnit);
        mMonthCounterSleepBarChart.init(mWidth, mHeight,
                X_CUTUP_COUNT, SHOW_CUTUP_COUNT, mXLabels);
        mMonthCounterSleepBarChart.setDottedLineY();

        // The order sets the layering: axis first, then the target line and its text, then the
        // sleep chart on top.
        mMonthCounterSleepBarChart.drawAsix(canvas);
        mMonthCounterSleepBarChart.drawSleepTarget(canvas);
        mMonthCounterSleepBarChart.drawSleep(canvas);
    }
}
