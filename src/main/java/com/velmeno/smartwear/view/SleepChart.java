/*
 * Base chart that holds the sleep entries, the paints and the layout numbers, and draws the time
 * axis; subclasses add the bars and overlays. Setup runs in a fixed order: initResources stores
 * the attribute values and derives the deep, light and cursor-line tops, initAxis then uses the
 * canvas size to place the baseline and the awake top, and drawAsix computes the pixels-per-minute
 * scale that bar positions rely on. Minute values become labels through Utils.getGraduateTime.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.util.Utils;

import java.util.List;

public abstract class SleepChart {
    private static final String TAG = "SleepChart";
    /** 深睡,浅睡,醒睡三者之间的线条偏移量控制 **/
    private static final float DEEP_SLEEP_OFFSET = 0.8f;
    /**
     * LIGHT_SLEEP_OFFSET and DOTTEDLINE_SLEEP_OFFSET scale the icon height in initResources;
     * AWAKE_SLEEP_OFFSET scales the light top in initAxis.
     */
    private static final float LIGHT_SLEEP_OFFSET = 0.75f;
    private static final float AWAKE_SLEEP_OFFSET = 0.75f;
    private static final float DOTTEDLINE_SLEEP_OFFSET = 0.3f;

    /** 睡眠图表不同类型睡眠画笔 **/
    protected Paint mDeepPaint = new Paint();
    protected Paint mLightPaint;
    protected Paint mAwakePaint;
    /** 刻度线画笔 **/
    protected Paint mGraduateLinePaint;
    /** 虚线画笔 **/
    protected Paint mDottedLinePaint;
    /** 刻度文本画笔 **/
    protected Paint mGraduateTextPaint;
    protected Paint mLinePaint;

    /** 开始,结束,最大一句睡眠时间 **/
    protected int mStartTime;
    protected int mEndTime;
    /**
     * Longest run so far; drawMaxDottedLine only replaces it with a run at least as long, so a
     * value set through setMaxTime acts as a floor.
     */
    protected int mMaxSleepTime;
    // 记录最大开始部门和结束部分的时间
    protected int mMaxStartTime;
    protected int mMaxEndTime;

    /** 睡眠表的集合 **/
    protected List<SleepInfo> mList;

    /** 画布的宽度和高度 **/
    protected int mCanvasWidth;
    protected int mCanvasHeight;

    /** 统一不同睡眠的不同起始高度 ,浅睡高度 ,醒睡高度 **/
    protected float mDeepSleepHeight;
    protected float mLightSleepHeight;
    protected float mAwakeSleepHeight;
    /** 虚线高度 **/
    protected float mDottedLineHeight;
    /** 基准线的高度 **/
    protected int mBaseLineHeight;

    /**
     * Minutes at the left and right edges that the subclass uses for bar positions and cursor
     * labels; ticks are labelled from mStartTime and mEndTime instead, so bars line up with the
     * ticks only when the two ranges match.
     */
    protected int mStartGraduateMinute;
    protected int mEndGraduateMinute;

    /** 刻度X轴的个数 **/
    protected int mXcount;
    /** 相邻刻度递增时间的偏移 **/
    protected int mOffsetMinutes;

    /** 图表所需要的宽度 **/
    protected int mDrawWidth;
    /** 左右空出来的屏幕间隔 **/
    protected int mOffsetScreenX;
    /** 刻度线长度 **/
    protected int mGraduateLineLength;
    /** X轴每分钟对应的像素偏移量 **/
    protected float mOffsetDistance;
    /**
     * Integer pixels per minute, rounded down, so it is 0 whenever the chart has less than one
     * pixel per minute.
     */
    protected int mGraduateOffsetX;
    /** X轴文本大小和游标文本大小 **/
    protected int mGraduateTextSize;
    protected int mSleepTextSize;
    /** 游标所使用的图标 **/
    protected Drawable mDrawable;
    /** 气泡图标高度 **/
    protected int mBubbleIconHeight;
    /** 游标之间的距离和文本的偏移量 **/
    protected int mDrawablePadding;
    protected int mDrawableOffset;

    /**
     * Paints are built once here; later only the text size of mGraduateTextPaint changes, through
     * initPaint.
     */
    public SleepChart() {
        // 深睡画笔初始化
        mDeepPaint.setStyle(Paint.Style.FILL);
        mDeepPaint.setAntiAlias(true);
        mDeepPaint.setColor(Color.argb(0xff, 0x85, 0x5a, 0xaf));
        // 浅睡画笔初始化
        mLightPaint = new Paint();
        mLightPaint.setStyle(Paint.Style.FILL);
        mLightPaint.setAntiAlias(true);
        mLightPaint.setColor(Color.argb(0xff, 0xc8, 0x7e, 0xef));
        // 醒睡画笔初始化
        mAwakePaint = new Paint();
        mAwakePaint.setStyle(Paint.Style.FILL);
        mAwakePaint.setAntiAlias(true);
        mAwakePaint.setColor(Color.argb(0xff, 0xef, 0xbe, 0xff));
        // 刻度线画笔初始化
        mGraduateLinePaint = new Paint();
        mGraduateLinePaint.setStyle(Paint.Style.STROKE);
        mGraduateLinePaint.setAntiAlias(true);
        mGraduateLinePaint.setColor(Color.GRAY);
        // 虚线画笔初始化
        mDottedLinePaint = new Paint();
        mDottedLinePaint.setStyle(Paint.Style.STROKE);
        mDottedLinePaint.setColor(Color.GRAY);
        mDottedLinePaint.setStrokeWidth(2);
        // 刻度文本画笔初始化
        mGraduateTextPaint = new Paint();
        mGraduateTextPaint.setStyle(Paint.Style.STROKE);
        mGraduateTextPaint.setAntiAlias(true);
        mGraduateTextPaint.setColor(Color.argb(0xff, 0x59, 0x59, 0x59));
        // 设置默认居中
        mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void initResources(Drawable drawable, int graduateTextSize, int sleepTextSize,
                              int graduateLong, int offsetScreenX, int bubbleIconHeight,
                              int drawablePadding, int drawableOffset) {
        this.mDrawable = drawable;
        this.mGraduateTextSize = graduateTextSize;
        this.mSleepTextSize = sleepTextSize;
        this.mGraduateLineLength = graduateLong;
        this.mOffsetScreenX = offsetScreenX;
        this.mBubbleIconHeight = bubbleIconHeight;
        this.mDrawablePadding = drawablePadding;
        this.mDrawableOffset = drawableOffset;
        // 计算各自的起始高度
        this.mDeepSleepHeight = bubbleIconHeight;
        // Tops are y values from the top of the view, so a larger value is a shorter bar: an icon
        // height of 12 gives a deep top of 12, a light top of 21 and a cursor-line top of 8.4.
        this.mLightSleepHeight = mDeepSleepHeight + LIGHT_SLEEP_OFFSET * mDeepSleepHeight;
        // 虚线顶端比图标高度低0.3倍图标高度
        this.mDottedLineHeight = bubbleIconHeight - DOTTEDLINE_SLEEP_OFFSET * bubbleIconHeight;
        initPaint();
    }

    private void initPaint() {
        mGraduateTextPaint.setTextSize(mGraduateTextSize);
    }

    /**
     * 初始化X轴
     * 
     * @param widht
     * @param height
     */
    public void initAxis(int widht, int height) {
        this.mCanvasWidth = widht;
        this.mCanvasHeight = height;
        // Room for the tick marks and their labels is left under the baseline; with height 300,
        // text size 12 and ticks 5 long the baseline is at 283.
        this.mBaseLineHeight = this.mCanvasHeight - mGraduateTextSize - mGraduateLineLength;
        this.mDrawWidth = mCanvasWidth - (2 * mOffsetScreenX);
        // 醒睡绘制开始的位置
        this.mAwakeSleepHeight = mBaseLineHeight - AWAKE_SLEEP_OFFSET * mLightSleepHeight;
    }

    public void setData(List<SleepInfo> list) {
        // Keeps the caller's list reference; subclasses read it in index order on each draw.
        mList = list;
    }

    public boolean isEmpty() {
        return mList == null || mList.isEmpty();
    }

    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    public void setXcount(int xcount) {
        mXcount = xcount;
    }

    public void setStartGraduateMinutes(int startTime) {
        mStartGraduateMinute = startTime;
    }

    public void setEndGraduateMinutes(int endTime) {
        this.mEndGraduateMinute = endTime;
    }

    public void setMaxTime(int maxTimeVatue) {
        mMaxSleepTime = maxTimeVatue;
    }

    public void setMaxStartTime(int maxStartTimeVatue) {
        mMaxStartTime = maxStartTimeVatue;
    }

    public void setMaxEndTime(int maxEndTime) {
        mMaxEndTime = maxEndTime;
    }

    /**
     * 画x轴
     * 
     * @param canvas
     */
    protected void drawAsix(Canvas canvas) {
        // 基准线绘制在X轴的开始和结束
        canvas.drawLine(0, mBaseLineHeight, mCanvasWidth, mBaseLineHeight, mGraduateLinePaint);
        // 计算出视图中每一个格子的偏移量
        float offsetDistance = (float) mDrawWidth / mXcount;
        // mXcount must be nonzero and mEndTime must differ from mStartTime, or the integer
        // divisions below throw ArithmeticException. Example: a draw width of 456, a 600-minute
        // span and 5 ticks give 91.2 px per tick, 0.76 px per minute, 120 minutes per tick and an
        // integer mGraduateOffsetX of 0.
        mOffsetDistance = (float) ((mDrawWidth) / (1.0 * (mEndTime - mStartTime)));

        mOffsetMinutes = (mEndTime - mStartTime) / mXcount;
        mGraduateOffsetX = mDrawWidth / (mEndTime - mStartTime);

        // 绘制刻度线
        int minutes = mStartTime;
        // This draws mXcount + 1 ticks, including both ends. Labels step by the span / mXcount,
        // for example 480 / 6 = 80 minutes.
        for (int i = 0; i <= mXcount; i++) {
            // Each tick goes down from the baseline by mGraduateLineLength, and each label's text
            // baseline is at mBaseLineHeight + mGraduateTextSize + mGraduateLineLength, which
            // initAxis makes equal to the canvas height.
            canvas.drawLine(mOffsetScreenX + i * offsetDistance, mBaseLineHeight, mOffsetScreenX
                                                                                  + i
                                                                                  * offsetDistance,
                            mBaseLineHeight + mGraduateLineLength, mGraduateLinePaint);
            // 绘制刻度线文本
            minutes = mStartTime + Math.round(i * (mEndTime - mStartTime) / (float) mXcount);
            // Alignment is set for each tick because the subclass leaves this shared paint right-
            // or left-aligned.
            mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(Utils.getGraduateTime(minutes), mOffsetScreenX + i * offsetDistance,
                            mBaseLineHeight + mGraduateTextSize + mGraduateLineLength,
                            mGraduateTextPaint);
        }
    }

    /**
     * 作为抽象类,具体的实现由子类来完成
     * 
     * @param canvas
     */
    protected abstract void drawBarChart(Canvas canvas);

    /**
     * 绘制手指按下的时刻的点
     * 
     * @param canvas 画布
     * @param startX 触摸点
     */
    protected abstract void drawDottedLine(Canvas canvas, int startX);

    /**
     * 绘制最长的一段时间，即最长睡眠的时间
     * 
     * @param canvas 画布
     */
    protected abstract void drawMaxDottedLine(Canvas canvas);
}
