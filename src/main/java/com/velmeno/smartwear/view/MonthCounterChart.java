/*
 * Abstract base for a month chart of daily steps and calories drawn on an Android Canvas, with
 * subclasses supplying the bar, walk, run and per-index dotted-line drawing. The constructor
 * builds every paint; initResources and init then take pixel sizes and derive the baseline, tick
 * spacing and top line. setData, setMaxSteps and setDottedLineY feed values, and the maxima are
 * kept in static Utils fields that the scaling methods read. Call order matters: setData before
 * setMaxSteps, and setMaxSteps before setDottedLineY. draw renders the axis and labels, while
 * drawSportsTarget and drawSportsCaloriesTarget add a horizontal target line with its value.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.util.Utils;

import java.util.List;

public abstract class MonthCounterChart {

    private static final String TAG = "MonthCounterChart";

    protected Paint mPaint;

    /**
     * Steps paints use green (58,174,54) and the calorie paints below use (127,190,38); the
     * alpha-125 variants give a half-transparent version of the same color.
     */
    protected Paint mBarChartPaint;
    protected Paint mCirclePaintWalkOrRun;
    protected Paint mCircleFillPaint;
    protected Paint mCirclePaint;
    protected Paint mGraduateTextPaint;
    protected Paint mSportsTargetTextPaint; // 运动目标数的画笔
    protected Paint mDottedLinePaint;       // 虚线的画笔
    protected Paint mSportsTargetLinePaint; // 运动目标线的画笔
    protected Paint mLinePaint;
    protected Paint mCircleWalkOrRunPaint;
    protected Paint mCircleWhiteFillPaint;
    protected Paint mCaloriesBarChartPaint;
    protected Paint mCaloriesCirclePaintWalkOrRun;
    protected Paint mCaloriesCircleFillPaint;
    protected Paint mCaloriesLinePaint;
    protected Paint mCaloriesCircleWalkOrRunPaint;

    protected Paint mTextPaint;

    protected String[] mXLabels;
    protected int mCanvasWidth, mCanvasHeight;
    protected int mXCutupCount;
    /**
     * Step between labelled ticks: a label is drawn on every mXShowCutupCount-th tick, starting at
     * tick 0.
     */
    protected int mXShowCutupCount;
    protected int mTextSize;
    protected int mBubbleIconHeight;
    protected float mXScaleLen;

    /**
     * Left and right margin; the ticks are spread over the canvas width minus twice this value.
     */
    protected float mOffsetXToScreen; // x坐标刻度离开屏幕的距离

    /**
     * y of the x axis in canvas pixels. Bars grow upward from here, and target heights are
     * subtracted from it.
     */
    protected int mBaseLine;
    protected int mTopLine;
    protected int mBarChatWidth;
    protected int mCircleWalkOrRunWidth;
    protected int mCircleRadius;
    protected int mCircleWalkOrRunRadius;
    protected int mCircleWalkOrFillRadius;

    protected int mStepsTextSize;
    protected int mDrawablePadding;
    protected int mDrawableOffset;
    protected int mOffset1;
    protected int mOffset2;

    protected List<StepsInfo> mList;
    protected int mMaxStepsMonth;
    protected int mMaxWalkStepsMonth;
    protected int mMaxRunStepsMonth;
    protected int mMaxCaloriesMonth;
    protected String mStepsUnit;
    protected String mCaloriesUnit;

    protected int mDays;
    protected Drawable mDrawable; // 小气泡

    private int mSportsTarget; // 运动目标数
    private int mSportsCaloriesTarget; // 运动目标热量

    /**
     * Despite the note, this holds a height above mBaseLine, not a y coordinate; the drawing code
     * uses mBaseLine - mDottedLineY.
     */
    protected float mDottedLineY; // 运动目标虚拟细线在运动步数中的y坐标
    protected float mCaloriesDottedLineY;

    private boolean mIsShowDottedLine; // 是否显示虚线

    public MonthCounterChart() {

        mPaint = new Paint();
        mPaint.setStyle(Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.GRAY);

        mBarChartPaint = new Paint();
        mBarChartPaint.setStyle(Style.FILL);
        mBarChartPaint.setAntiAlias(true);
        mBarChartPaint.setColor(Color.argb(255, 58, 174, 54));

        mCirclePaintWalkOrRun = new Paint();
        mCirclePaintWalkOrRun.setStyle(Style.FILL);
        mCirclePaintWalkOrRun.setAntiAlias(true);
        mCirclePaintWalkOrRun.setColor(Color.argb(125, 58, 174, 54));

        mCircleFillPaint = new Paint();
        mCircleFillPaint.setStyle(Style.FILL);
        mCircleFillPaint.setAntiAlias(true);
        mCircleFillPaint.setColor(Color.argb(255, 58, 174, 54));

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Style.FILL);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(Color.argb(255, 255, 255, 255));

        mGraduateTextPaint = new Paint();
        mGraduateTextPaint.setStyle(Style.STROKE);
        mGraduateTextPaint.setAntiAlias(true);
        mGraduateTextPaint.setColor(Color.argb(255, 58, 174, 54));
        mGraduateTextPaint.setTextAlign(Align.CENTER);

        mSportsTargetTextPaint = new Paint();
        mSportsTargetTextPaint.setStyle(Style.STROKE);
        mSportsTargetTextPaint.setAntiAlias(true);
        mSportsTargetTextPaint.setColor(Color.GRAY);
        mSportsTargetTextPaint.setTextAlign(Align.RIGHT);

        mDottedLinePaint = new Paint();
        mDottedLinePaint.setStyle(Style.STROKE);
        mDottedLinePaint.setColor(Color.argb(255, 58, 174, 54));
        mDottedLinePaint.setAntiAlias(true);
        mDottedLinePaint.setTextAlign(Align.LEFT);

        mSportsTargetLinePaint = new Paint();
        mSportsTargetLinePaint.setStyle(Style.STROKE);
        mSportsTargetLinePaint.setColor(Color.GRAY);
        mSportsTargetLinePaint.setStrokeWidth(1f);

        mLinePaint = new Paint();
        mLinePaint.setStyle(Style.FILL);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setColor(Color.argb(255, 58, 174, 54));

        mCircleWalkOrRunPaint = new Paint();
        mCircleWalkOrRunPaint.setStyle(Style.FILL);
        mCircleWalkOrRunPaint.setAntiAlias(true);
        mCircleWalkOrRunPaint.setColor(Color.argb(255, 58, 174, 54));

        mCircleWhiteFillPaint = new Paint();
        mCircleWhiteFillPaint.setStyle(Style.FILL);
        mCircleWhiteFillPaint.setAntiAlias(true);
        mCircleWhiteFillPaint.setStrokeWidth(1);
        mCircleWhiteFillPaint.setColor(Color.argb(255, 255, 255, 255));

        mCaloriesBarChartPaint = new Paint();
        mCaloriesBarChartPaint.setStyle(Style.FILL);
        mCaloriesBarChartPaint.setAntiAlias(true);
        mCaloriesBarChartPaint.setColor(Color.argb(255, 127, 190, 38));

        mCaloriesCirclePaintWalkOrRun = new Paint();
        mCaloriesCirclePaintWalkOrRun.setStyle(Style.FILL);
        mCaloriesCirclePaintWalkOrRun.setAntiAlias(true);
        mCaloriesCirclePaintWalkOrRun.setColor(Color.argb(125, 127, 190, 38));

        mCaloriesCircleFillPaint = new Paint();
        mCaloriesCircleFillPaint.setStyle(Style.FILL);
        mCaloriesCircleFillPaint.setAntiAlias(true);
        mCaloriesCircleFillPaint.setColor(Color.argb(255, 127, 190, 38));

        mCaloriesLinePaint = new Paint();
        mCaloriesLinePaint.setStyle(Style.FILL);
        mCaloriesLinePaint.setAntiAlias(true);
        mCaloriesLinePaint.setStrokeWidth(2);
        mCaloriesLinePaint.setColor(Color.argb(255, 127, 190, 38));

        mCaloriesCircleWalkOrRunPaint = new Paint();
        mCaloriesCircleWalkOrRunPaint.setStyle(Style.FILL);
        mCaloriesCircleWalkOrRunPaint.setAntiAlias(true);
        mCaloriesCircleWalkOrRunPaint.setColor(Color.argb(255, 127, 190, 38));

        mTextPaint = new Paint();
        mTextPaint.setStyle(Style.STROKE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.argb(255, 89, 89, 89));
        mTextPaint.setTextAlign(Align.LEFT);
    }


    // 横坐标刻度点
    public void init(int canvasWidth, int canvasHeight, int cutupXCnt, int cutupXShow, String[] xValue) {
        mXLabels = xValue;
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;
        mXCutupCount = cutupXCnt;//设置X轴刻度数量
        mXShowCutupCount = cutupXShow;//设置X轴刻度显示数量
        // Uses mTextSize and mOffset2, which initResources sets, so the resources must already be
        // set or the baseline ignores them.
        mBaseLine = mCanvasHeight - mTextSize - mOffset2;
        // Spreads mXCutupCount ticks evenly with both end ticks on the margins: width 1000, margin
        // 20 and 31 ticks give 960 / 30 = 32 px. A count of 1 makes the divisor 0.0, so the float
        // becomes infinite instead of throwing.
        mXScaleLen = (float) ((mCanvasWidth - 2 * mOffsetXToScreen) / ((mXCutupCount - 1) * 1.0)); // X轴刻度长度
        Log.d(TAG, "mXScaleLen: " + mXScaleLen);
    }

    // 初始化和view相关的信息
    public void initResources(int textSize, int offsetXToScreen, int bubbleIconHeight,
                              int barChatWidth, int circleWalkOrRunWidth, int circleRadius,
                              int circleWalkOrRunRadius, int offset1, int offset2, int stepsTextSize, int drawablePadding, int drawableOffset) {

        mTextSize = textSize;
        mOffsetXToScreen = offsetXToScreen;
        mBubbleIconHeight = bubbleIconHeight;
        mBarChatWidth = barChatWidth;
        mCircleWalkOrRunWidth = circleWalkOrRunWidth;
        mCircleRadius = circleRadius;
        mCircleWalkOrRunRadius = circleWalkOrRunRadius;
        mStepsTextSize = stepsTextSize;
        mOffset1 = offset1;
        mOffset2 = offset2;
        mDrawablePadding = drawablePadding;
        mDrawableOffset = drawableOffset;
        // Radius of the filled inside of the walk/run ring: the outer radius minus the ring's
        // stroke width.
        mCircleWalkOrFillRadius = mCircleWalkOrRunRadius - mCircleWalkOrRunWidth;
        initPaint();

        // Reads mBaseLine as the last init call left it, so this value is only right if init ran
        // before this method. It matches the drawable span used by sportsToHeight.
        mTopLine = mBaseLine - mTextSize - mBarChatWidth - (mBarChatWidth - mCircleRadius) * 2;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    private void initPaint() {
        // Widths that depend on pixel sizes can only be applied here, since the constructor has no
        // dimensions yet.
        mBarChartPaint.setStrokeWidth(mBarChatWidth);
        mCirclePaintWalkOrRun.setStrokeWidth(mBarChatWidth);
        mCircleWalkOrRunPaint.setStrokeWidth(mCircleWalkOrRunWidth);
        mCaloriesBarChartPaint.setStrokeWidth(mBarChatWidth);
        mCaloriesCirclePaintWalkOrRun.setStrokeWidth(mBarChatWidth);
        mCaloriesCircleWalkOrRunPaint.setStrokeWidth(mCircleWalkOrRunWidth);
        mGraduateTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextSize(mStepsTextSize);
        mDottedLinePaint.setTextSize(mStepsTextSize);
    }

    // 设置该月的数据
    public void setData(List<StepsInfo> list) {
        mList = list;
    }

    // 设置月数据最高步数
    public void setMaxSteps(int maxStepsMonth) {
        mMaxStepsMonth = maxStepsMonth;
        // Stores the scale maximum in a shared static with a floor of 20000 steps, so a low month
        // does not stretch small bars to full height.
        Utils.mSportsMaxSteps = Math.max(mMaxStepsMonth, 20000);
        Log.d(TAG, "mMaxTodaySteps: " + mMaxStepsMonth);
        Log.d(TAG, "Utils.mSportsMaxSteps: " + Utils.mSportsMaxSteps);
        // Reads mList, so setData must be called first; the calorie scale is the larger of this
        // month's maximum and the run calories for 20000 steps.
        mMaxCaloriesMonth = Utils.computerMonthMaxCalories(mList);
        Utils.SPORTS_MAX_CALORIES = Utils.getRunCalories(20000);
        Utils.SPORTS_MAX_CALORIES = Math.max(mMaxCaloriesMonth, Utils.SPORTS_MAX_CALORIES);
        Log.d(TAG, "mMaxCaloriesMonth: " + mMaxCaloriesMonth);
        Log.d(TAG, "Utils.SPORTS_MAX_CALORIES: " + Utils.SPORTS_MAX_CALORIES);
    }

    public void setMaxWalkSteps(int maxWalkStepsMonth) {
        mMaxWalkStepsMonth = maxWalkStepsMonth;
    }

    public void setRunMaxSteps(int maxRunStepsMonth) {
        mMaxRunStepsMonth = maxRunStepsMonth;
    }

    public void setStrStepsUnit(String stepsUnit) {
        mStepsUnit = stepsUnit;
    }

    public void setStrCaloriesUnit(String caloriesUnit) {
        mCaloriesUnit = caloriesUnit;
    }

    public void setMuchDaysOfMonth(int days) {
        mDays = days;
    }

    public void setDottedLineY(int dottedLineY) {
        // Despite the parameter name, the value is a step target; the calorie target is the
        // walking calories for that many steps.
        mSportsTarget = dottedLineY;
        mSportsCaloriesTarget = Utils.getWalkCalories(dottedLineY);
        // Both heights use the static maxima from setMaxSteps and the layout from
        // init/initResources, so they must be set before this call or the line is misplaced.
        mDottedLineY = sportsToHeight(mSportsTarget);
        mCaloriesDottedLineY = caloriesToHeight(Utils.getWalkCalories(dottedLineY));
        Log.d(TAG, "mSportsTarget: " + mSportsTarget);
        Log.d(TAG, "mCanvasHeight: " + mCanvasHeight);
        Log.d(TAG, "mDottedLineY: " + mDottedLineY);
        Log.d(TAG, "mCaloriesDottedLineY: " + mCaloriesDottedLineY);
    }

    public void draw(Canvas canvas) {
        drawAsix(canvas);
    }

    public void setIsShowDottedLine(boolean isShowDottedLine) {
        mIsShowDottedLine = isShowDottedLine;
    }

    // 画 坐标轴
    protected void drawAsix(Canvas canvas) {
        // Baseline across the full canvas width, drawn with the gray stroke paint.
        canvas.drawLine(0, mBaseLine, mCanvasWidth, mBaseLine, mPaint);

        // Alignment is set again on each draw so labels stay centred under their ticks.
        mGraduateTextPaint.setTextAlign(Align.CENTER);

        for (int i = 0; i < mXCutupCount; i++) {
            // A label is drawn when (i + 1) % show == 1, which is at ticks 0, show, 2*show, and
            // the label index is then i / show. With show = 5, ticks 0, 5 and 10 use labels 0, 1
            // and 2. With show = 1 the remainder is always 0, so no labels appear; with show = 0
            // the modulo throws.
            int index = (i + 1) / mXShowCutupCount;
            int flag = (i + 1) % mXShowCutupCount;
            float startX = mOffsetXToScreen + i * mXScaleLen;
            //绘制虚线
            if (mIsShowDottedLine) {
                drawDottedLine(canvas, startX);
            }
            if (flag == 1) {
                //绘制刻度值
                canvas.drawText(mXLabels[index], startX, mCanvasHeight - 5,
                        mGraduateTextPaint);
            }
        }
    }

    public void drawSportsTarget(Canvas canvas) {
        // Line first, then the value text below it, both at the height set by setDottedLineY.
        drawSportsTargetLine(canvas);
        drawSportsTargetText(canvas);
    }

    public void drawSportsCaloriesTarget(Canvas canvas) {
        drawSportsCaloriesTargetLine(canvas);
        drawSportsCaloriesTargetText(canvas);
    }

    // 把运动步数转换为直方图中的高度值
    protected float sportsToHeight(int steps) {
        // Scales linearly over the span from baseline to top line. With baseline 400, text 20, bar
        // 10 and circle radius 6, the span is 400-20-10-8 = 362, so 10000 of 20000 steps gives 181
        // px. The span is computed in int before the double division.
        return (float) ((mBaseLine - mTextSize - mBarChatWidth - (mBarChatWidth - mCircleRadius) * 2) / (Utils.mSportsMaxSteps * 1.0) * steps);
    }

    // 把运动热量转换为直方图中的高度值
    protected float caloriesToHeight(int caloeis) {
        // Same span as sportsToHeight, scaled against the shared calorie maximum instead of the
        // step maximum.
        return (float) ((mBaseLine - mTextSize - mBarChatWidth - (mBarChatWidth - mCircleRadius) * 2) / (Utils.SPORTS_MAX_CALORIES * 1.0) * caloeis);
    }

    // 把运动热量转换为直方图中的高度值 角标的虚线使用
    protected float dottedLineCaloriesHeight(int caloeis) {
        // Computes exactly what caloriesToHeight does; kept separate for the badge's dashed line.
        return (float) ((mBaseLine - mTextSize - mBarChatWidth - (mBarChatWidth - mCircleRadius) * 2) / (Utils.SPORTS_MAX_CALORIES * 1.0) * caloeis);
    }

    protected abstract void drawWalkBarChart(Canvas canvas);

    protected abstract void drawRunChart(Canvas canvas);

    protected abstract void drawBarChart(Canvas canvas);

    /**
     * Subclass hook taking an index and a parity; distinct from the private float overload below
     * that drawAsix uses.
     */
    protected abstract void drawDottedLine(Canvas canvas, int index, int parity);

    // 在刻度 startX 处绘制竖直虚线
    private void drawDottedLine(Canvas canvas, float startX) {

        Path path = new Path();
        // Runs from the baseline up to the step-target height, so each tick shows how high the
        // target reaches.
        path.moveTo(startX, mBaseLine);
        path.lineTo(startX, mBaseLine - mDottedLineY);

        // Dash of 3 px, gap of 1 px, phase 1. A new Path and effect are built on every call, and
        // the effect stays set on the shared paint.
        PathEffect effects = new DashPathEffect(new float[]{3, 1, 3, 1}, 1);
        mDottedLinePaint.setPathEffect(effects);
        canvas.drawPath(path, mDottedLinePaint);
    }

    private void drawSportsTargetLine(Canvas canvas) {
        Path path = new Path();
        // Horizontal line across the whole width at the step-target height, in thin gray.
        path.moveTo(0, mBaseLine - mDottedLineY);
        path.lineTo(mCanvasWidth, mBaseLine - mDottedLineY);

        PathEffect effects = new DashPathEffect(new float[]{4, 2, 4, 2}, 1);
        mSportsTargetLinePaint.setPathEffect(effects);
        canvas.drawPath(path, mSportsTargetLinePaint);
    }

    private void drawSportsTargetText(Canvas canvas) {

        // The integer division runs before the float conversion: text size 20 gives 40 / 3 = 13,
        // not 13.33.
        float textSize = mTextSize * 2 / 3;
        mSportsTargetTextPaint.setTextSize(textSize);
        // Right aligned at the canvas edge; adding textSize to y puts the number just below the
        // dashed line rather than on it.
        canvas.drawText(Integer.toString(mSportsTarget), mCanvasWidth, mBaseLine - mDottedLineY + textSize, mSportsTargetTextPaint);
    }

    private void drawSportsCaloriesTargetLine(Canvas canvas) {
        Path path = new Path();
        // Same as the step target line but at the calorie-target height. It reuses
        // mSportsTargetLinePaint, so both lines share one style.
        path.moveTo(0, mBaseLine - mCaloriesDottedLineY);
        path.lineTo(mCanvasWidth, mBaseLine - mCaloriesDottedLineY);

        PathEffect effects = new DashPathEffect(new float[]{4, 2, 4, 2}, 1);
        mSportsTargetLinePaint.setPathEffect(effects);
        canvas.drawPath(path, mSportsTargetLinePaint);
    }

    private void drawSportsCaloriesTargetText(Canvas canvas) {

        float textSize = mTextSize * 2 / 3;
        mSportsTargetTextPaint.setTextSize(textSize);
        // Prints the calorie target from setDottedLineY, placed just below its line at the right
        // edge.
        canvas.drawText(Integer.toString(mSportsCaloriesTarget), mCanvasWidth, mBaseLine - mCaloriesDottedLineY + textSize, mSportsTargetTextPaint);
    }
}
