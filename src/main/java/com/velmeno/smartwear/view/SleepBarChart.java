/*
 * Draws the sleep bars, the touch cursor with its time-range bubble, and the dashed markers around
 * the longest unbroken stretch of sleep, using the layout numbers that SleepChart computes. Every
 * x position comes from getX, which maps a minute value through mStartGraduateMinute and
 * mOffsetDistance, so drawAsix must have run earlier in the same frame to set that scale.
 * drawBarChart, drawMaxDottedLine and drawDottedLine all walk mList in index order, and both the
 * cursor lookup and the run merging treat neighbouring entries as consecutive in time. The shared
 * mGraduateTextPaint and mDottedLinePaint get their alignment and dash effect set again before
 * each use.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.util.Utils;

public class SleepBarChart extends SleepChart {
    private static final String TAG = "SleepBarChart";
    /**
     * Baseline y of the cursor text; drawThumbBitmap recomputes it on every cursor draw, so it
     * only holds a current value once the bubble has been drawn.
     */
    private float mTextHeight; // 游标文本高度
    /**
     * Start, end and length in minutes of the best run found so far in the current
     * drawMaxDottedLine pass; all three are reset to 0 at the start of each pass, and mLastTime is
     * what a run must exceed when a gap closes it.
     */
    private int mLastStartTime = 0;
    private int mLastEndTime = 0;
    private int mLastTime = 0;

    @Override
    protected void drawBarChart(Canvas canvas) {
        // 获得睡眠列表
        int size = mList == null ? 0 : mList.size();
        Log.d(TAG, "size: " + size);
        for (int i = 0; i < size; i++) {
            SleepInfo info = mList.get(i);
            // Type 1 is drawn as deep, 2 as light and 3 as awake; any other value is skipped and
            // leaves a gap in the chart.
            int sleepType = info.getSleepType();

            int startTime = info.getStartTime();
            int endTime = info.getEndTime();
            // 按照睡眠类型分割颜色绘制
            if (sleepType == 1) {
                // 划深睡矩形
                drawDeepSleep(canvas, info);
            } else if (sleepType == 2) {
                // 划浅睡矩形
                drawLightSleep(canvas, info);
            } else if (sleepType == 3) {
                // 划醒睡矩形
                drawAwakeSleep(canvas, info);
            }
        }
    }

    /**
     * 绘制深睡矩形图
     * 
     * @param canvas
     * @param info
     */
    private void drawDeepSleep(Canvas canvas, SleepInfo info) {
        float startX = getX(info);
        float width = getWidth(info);
        // The bar spans from its type's top y down to the baseline, so a smaller top value gives a
        // taller bar.
        canvas.drawRect(startX, mDeepSleepHeight, startX + width,
                        mBaseLineHeight, mDeepPaint);
    }

    /**
     * 获得矩形x绘制点
     * 
     * @param info
     * @return
     */
    private float getX(SleepInfo info) {
        // Maps a minute value to pixels: with mOffsetScreenX 12, mStartGraduateMinute 1320 and
        // mOffsetDistance 0.5, a start of 1380 lands at 12 + 60 * 0.5 = 42.
        return mOffsetScreenX + (info.getStartTime() - mStartGraduateMinute)
               * mOffsetDistance;
    }

    private float getX(int time) {
        return mOffsetScreenX + (time - mStartGraduateMinute) * mOffsetDistance;
    }

    private float getWidth(SleepInfo info) {
        // Width is duration times pixels per minute, so an entry whose end equals its start draws
        // a zero-width bar.
        return (info.getEndTime() - info.getStartTime()) * mOffsetDistance;
    }

    /**
     * 画浅睡矩形图
     * 
     * @param canvas
     * @param info
     */
    private void drawLightSleep(Canvas canvas, SleepInfo info) {
        float startX = getX(info);
        float width = getWidth(info);
        canvas.drawRect(startX, mLightSleepHeight, startX + width,
                        mBaseLineHeight, mLightPaint);
    }

    /**
     * 划醒睡矩形地图
     * 
     * @param canvas
     * @param info
     */
    private void drawAwakeSleep(Canvas canvas, SleepInfo info) {
        float startX = getX(info);
        float width = getWidth(info);
        // mAwakeSleepHeight is measured up from the baseline in initAxis, while the deep and light
        // tops are measured down from the top of the view.
        canvas.drawRect(startX, mAwakeSleepHeight, startX + width,
                        mBaseLineHeight, mAwakePaint);
    }

    @Override
    protected void drawDottedLine(Canvas canvas, int startX) {
        Path path = new Path();
        // Touches in the side margins draw nothing; with a positive margin this includes x = 0,
        // the value the view resets the cursor to when the finger lifts.
        if (startX < mOffsetScreenX
            || startX > (mCanvasWidth - mOffsetScreenX)) {
            // 不绘制
        } else {
            // The cursor line runs from the baseline up to mDottedLineHeight, which is where
            // drawThumbBitmap puts the bottom edge of the bubble.
            path.moveTo(startX, mBaseLineHeight);
            path.lineTo(startX, mDottedLineHeight);
            PathEffect pathEffect = new DashPathEffect(new float[] { 3, 1,
                    3, 1 }, 1);
            // The dash effect is set on the shared paint each time because drawMaxDoubleDottedLine
            // draws with the same paint.
            mDottedLinePaint.setPathEffect(pathEffect);
            canvas.drawPath(path, mDottedLinePaint);

            // 获得睡眠列表
            int size = mList == null ? 0 : mList.size();
            StringBuilder builder = new StringBuilder();
            // The first case that fits wins and breaks the loop, so the builder is appended to
            // once. Example with bars at 60-120 and 150-200 minutes: a touch before 60 shows chart
            // start to 60, one inside a bar shows that bar's range, one between them shows 120 to
            // 150, and one after 200 shows 200 to the chart end.
            for (int i = 0; i < size; i++) {
                SleepInfo info = mList.get(i);
                float left = getX(info);
                float width = getWidth(info);
                float right = left + width;

                String startTime;
                String endTime;
                String text;
                // Only the first entry can reach this case: a later entry is visited only when the
                // previous iteration found startX at or beyond that entry's left edge.
                if (startX < left) {
                    startTime = Utils.getGraduateTime(mStartGraduateMinute);
                    endTime = Utils.getGraduateTime(info.getStartTime());
                    text = builder.append(startTime).append("-").append(endTime).toString();
                    draw(canvas, text, startX);
                    break;
                } else if (startX >= left && startX <= right) {
                    startTime = Utils.getGraduateTime(info.getStartTime());
                    endTime = Utils.getGraduateTime(info.getEndTime());
                    text = builder.append(startTime).append("-").append(endTime).toString();
                    draw(canvas, text, startX);
                    break;
                } else {
                    if (i + 1 >= size) {
                        startTime = Utils.getGraduateTime(info.getEndTime());
                        endTime = Utils.getGraduateTime(mEndGraduateMinute);
                        text = builder.append(startTime).append("-").append(endTime).toString();
                        draw(canvas, text, startX);
                        break;
                    }
                    // A touch exactly on nextLeft fails the strict check below and is handled by
                    // the next iteration as inside that bar.
                    SleepInfo nextInfo = mList.get(i + 1);
                    float nextLeft = getX(nextInfo);
                    if (startX > right && startX < nextLeft) {
                        startTime = Utils.getGraduateTime(info.getEndTime());
                        endTime = Utils.getGraduateTime(nextInfo.getStartTime());
                        text = builder.append(startTime).append("-").append(endTime).toString();
                        draw(canvas, text, startX);
                        break;
                    }
                }
            }
        }
    }

    private void draw(Canvas canvas, String text, int startX) {
        // The bubble is drawn first because drawThumbBitmap also sets mTextHeight, which the text
        // draw then uses; this order also puts the text on top of the bubble.
        float measureTextWidth = mGraduateTextPaint.measureText(text);

        drawThumbBitmap(canvas, startX, measureTextWidth);

        // Centre alignment is set here since drawMaxDoubleDottedLine leaves the shared paint
        // right- or left-aligned.
        mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, startX, mTextHeight, mGraduateTextPaint);
    }

    /**
     * 画泡泡的图标
     * 
     * @param canvas
     * @param x 按下横向坐标
     * @param width 文本长度
     */
    private void drawThumbBitmap(Canvas canvas, float x, float width) {
        // (1).计算bubble的坐标
        float left = x - (width / 2) - mDrawablePadding;
        // The bubble's bottom edge, top plus drawableHeight, equals mDottedLineHeight, so it sits
        // on the cursor line. Example with mDottedLineHeight 42, mSleepTextSize 12, padding 5,
        // offset 5 and text 40 px wide: the bubble spans x - 25 to x + 25 and y 20 to 42, and
        // mTextHeight is 42 - 11 + 5 = 36, using integer halving of the height.
        float top = (mDottedLineHeight - mSleepTextSize) - (mDrawablePadding * 2);
        // (2)图标的宽度 = 文本长度 + 文本左右两侧的padding
        int drawableWidth = (int) (width + (mDrawablePadding * 2));
        // (3)图标的高度 = 文本高度+2倍上下的padding
        int drawableHeight = mSleepTextSize + (mDrawablePadding * 2);
        // 虚线顶端Y坐标-图标的高度/2+偏移量 = 文本Y坐标位置
        mTextHeight = ((mDottedLineHeight - drawableHeight / 2) + mDrawableOffset);
        drawThumbBitmap(canvas, mDrawable, left, top, drawableWidth, drawableHeight);
    }

    private void drawThumbBitmap(Canvas canvas, Drawable drawable, float left, float top,
                                 int width, int height) {
        // Float edges are truncated to int for setBounds, so the bubble can land up to a pixel
        // from the computed position.
        drawable.setBounds((int) left, (int) top, (int) (width + left), (int) (height + top));
        drawable.draw(canvas);
    }

    @Override
    protected void drawMaxDottedLine(Canvas canvas) {
        // 找出最长睡眠时间,并开始和结束划虚线
        // 计算出最长睡眠时间,并计算出起始点和结束点,去要画双虚线
        // 获得睡眠列表
        int size = mList == null ? 0 : mList.size();
        if (size == 0) {
            return;
        }
        // isFlag marks that the current entry opens a new run, so its start, end and duration seed
        // maxStartTime, maxEndTime and maxTime.
        boolean isFlag = true;
        int maxStartTime = 0;
        int maxEndTime = 0;
        int maxTime = 0;
        Log.d(TAG, "mMaxSleepTime: " + mMaxSleepTime);
        Log.d(TAG, "mMaxStartTime: " + mMaxStartTime);
        Log.d(TAG, "mMaxEndTime: " + mMaxEndTime);

        // Only the per-pass best is reset here; mMaxSleepTime keeps its value from setMaxTime or
        // an earlier pass, and setMaxDotted only replaces it with a run at least as long.
        mLastTime = 0;
        mLastStartTime = 0;
        mLastEndTime = 0;
        for (int i = 0; i < size; i++) {
            SleepInfo info1 = mList.get(i);
            if (isFlag) {
                maxStartTime = info1.getStartTime();
                maxEndTime = info1.getEndTime();
                maxTime += maxEndTime - maxStartTime;
            }
            if ((i + 1) < size) {
                SleepInfo info2 = mList.get(i + 1);
                SleepInfo info = mList.get(i);
                // Entries join one run only when the next start equals the current end exactly;
                // any gap closes the run. Example: 0-30, 30-90, 100-120 join the first two into a
                // 90-minute run from 0 to 90, recorded once when 30-90 joins and again when the
                // 10-minute gap closes it.
                int endTimeValue = info2.getStartTime() - info.getEndTime();
                if (endTimeValue == 0) {
                    maxTime += info2.getEndTime() - info2.getStartTime();
                    maxEndTime = info2.getEndTime();
                    setMaxDotted(maxTime, maxStartTime, maxEndTime);
                    isFlag = false;
                } else {
                    isFlag = true;
                    if (maxTime > mLastTime) {
                        mLastTime = maxTime;
                        mLastStartTime = maxStartTime;
                        mLastEndTime = maxEndTime;
                        setMaxDotted(maxTime, maxStartTime, maxEndTime);
                    }
                    maxTime = 0;
                }
            }
        }
        Log.i(TAG, "mMaxSleepTime: " + mMaxSleepTime);
        Log.i(TAG, "mMaxStartTime: " + mMaxStartTime);
        Log.i(TAG, "mMaxEndTime: " + mMaxEndTime);
        drawMaxDoubleDottedLine(canvas);
    }

    /**
     * 设置最长睡眠时间
     * 
     * @param maxTime
     * @param maxStartTime
     * @param maxEndTime
     */
    private void setMaxDotted(int maxTime, int maxStartTime, int maxEndTime) {
        // The >= comparison lets a later run of equal length replace an earlier one.
        if (maxTime >= mMaxSleepTime) {
            mMaxSleepTime = maxTime;
            mMaxStartTime = maxStartTime;
            mMaxEndTime = maxEndTime;
        }
    }

    /**
     * 绘制起始点和结束点双虚线
     * 
     * @param canvas
     */
    private void drawMaxDoubleDottedLine(Canvas canvas) {
        // 绘制起始点
        Path startDottedPath = new Path();
        // Both markers run from the baseline to the top of the view, at the x of mMaxStartTime and
        // mMaxEndTime, whatever the last qualifying run or setter call left there.
        float startX = getX(mMaxStartTime);
        startDottedPath.moveTo(startX, mBaseLineHeight);
        startDottedPath.lineTo(startX, 0);
        PathEffect pathEffect1 = new DashPathEffect(new float[] { 3, 1,
                3, 1 }, 1);
        mDottedLinePaint.setPathEffect(pathEffect1);
        canvas.drawPath(startDottedPath, mDottedLinePaint);

        // 绘制起始文本点
        mGraduateTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Right alignment ends the start label at its line and left alignment starts the end label
        // at its line, so the labels sit outside the marked range; both use mGraduateTextSize as
        // the text baseline y, which places them at the top of the view.
        canvas.drawText(Utils.getGraduateTime(mMaxStartTime), startX,
                        mGraduateTextSize, mGraduateTextPaint);

        // 绘制终止点
        Path endDottedPath = new Path();
        float endX = getX(mMaxEndTime);
        endDottedPath.moveTo(endX, mBaseLineHeight);
        endDottedPath.lineTo(endX, 0);
        PathEffect pathEffect = new DashPathEffect(new float[] { 3, 1, 3, 1 }, 1);
        mDottedLinePaint.setPathEffect(pathEffect);
        canvas.drawPath(endDottedPath, mDottedLinePaint);

        // 绘制终止文本点
        mGraduateTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(Utils.getGraduateTime(mMaxEndTime), endX,
                        mGraduateTextSize, mGraduateTextPaint);
    }

}
