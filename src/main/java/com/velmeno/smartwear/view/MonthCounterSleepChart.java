/*
 * Base for monthly sleep charts: holds paints, layout values and data, and converts days and
 * minutes into canvas coordinates. Callers use initResources, then init with the canvas size, then
 * setDottedLineY, before drawAsix, drawSleepTarget and the subclass's drawSleep. The top of the
 * vertical scale is the static Utils.mSleepMaxTime written by setMaxTime, shared by every
 * instance. The dashed target line and its hour label sit at that height. Data, the month's day
 * count and the maximum come from setData, setMuchDaysOfMonth and setMaxTime.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.Log;

import com.velmeno.smartwear.datainfo.MonthCounterSleepInfo;
import com.velmeno.smartwear.util.Utils;

import java.util.List;

/**
 * 说明：月份睡眠图表抽象类
 */
public abstract class MonthCounterSleepChart {

	private static final String TAG = "MonthCounterSleepChart";

	protected Paint mPaint = new Paint();
	protected Paint mCirclePaint;
	protected Paint mCircleFillPaint;
	protected Paint mTextPaint;
	protected Paint mGraduateTextPaint;
	protected Paint mDottedLinePaint;
	protected Paint mSleepMaxTextPaint;
	protected Paint mSleepTargetTextPaint;
	protected Paint mSleepTargetLinePaint;
	protected Paint mCircleWhiteFillPaint;
	protected Paint mCircleSleepFillPaint;
	protected Paint mFillPathPaint;
	protected Paint mBarChartPaint;
	protected int mBarChatWidth;
	protected float mDottedLineY;

	protected int mTextSize;
	// Y轴刻度距边框的偏移距离
	protected float mOffsetXToScreen;

	// 刻度原点的Y轴坐标
	protected int mBaseLine;
	protected int mCanvasHeight;
	protected int mCanvasWidth;
	protected int mCircleRadius;
	// 偏移距离及边距
	protected int mOffset1;
	protected int mOffset2;
	protected int mCircleOffsetRadius;
	protected int mOffsetMarginTop;
	// X,Y轴刻度占view的长度
	protected int mChartWidth;
	// 最大睡眠时间(分钟)
	protected int mMaxSleepTime;
	// X轴刻度单位
	protected float mXScaleLen;
	// X轴刻度份数
	protected int mXCutupCount;
	// X轴显示刻度份数
	protected int mXShowCutupCount;
	// 圆圈内部白色填充半径
	protected int mCircleFillRadius;
	// 当月天数
	protected int mDays;

	protected String[] mXLabels;
	protected List<MonthCounterSleepInfo> mList;

	protected String mHourUnit;
	protected String mMinutesUnit;

	private int mSleepTarget;

	/**
	 * Colours and styles are fixed here; later calls change only text sizes, text alignment and
	 * the dash effect.
	 */
	public MonthCounterSleepChart() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.GRAY);

		mGraduateTextPaint = new Paint();
		mGraduateTextPaint.setStyle(Paint.Style.STROKE);
		mGraduateTextPaint.setAntiAlias(true);
		mGraduateTextPaint.setColor(Color.argb(255, 89, 89, 89));
		mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);

		mDottedLinePaint = new Paint();
		mDottedLinePaint.setStyle(Paint.Style.STROKE);
		mDottedLinePaint.setColor(Color.argb(255, 200, 200, 200));
		mDottedLinePaint.setStrokeWidth(1);

		mSleepMaxTextPaint = new Paint();
		mSleepMaxTextPaint.setStyle(Paint.Style.STROKE);
		mSleepMaxTextPaint.setAntiAlias(true);
		mSleepMaxTextPaint.setTextAlign(Paint.Align.RIGHT);

		mSleepTargetTextPaint = new Paint();
		mSleepTargetTextPaint.setStyle(Paint.Style.STROKE);
		mSleepTargetTextPaint.setAntiAlias(true);
		mSleepTargetTextPaint.setTextAlign(Paint.Align.RIGHT);

		mSleepTargetLinePaint = new Paint();
		mSleepTargetLinePaint.setStyle(Paint.Style.STROKE);
		mSleepTargetLinePaint.setColor(Color.argb(255, 200, 200, 200));
		mSleepTargetLinePaint.setStrokeWidth(1);

		mCircleWhiteFillPaint = new Paint();
		mCircleWhiteFillPaint.setStyle(Paint.Style.FILL);
		mCircleWhiteFillPaint.setAntiAlias(true);
		mCircleWhiteFillPaint.setStrokeWidth(1);
		mCircleWhiteFillPaint.setColor(Color.argb(255, 255, 255, 255));

		mCircleSleepFillPaint = new Paint();
		mCircleSleepFillPaint.setStyle(Paint.Style.FILL);
		mCircleSleepFillPaint.setAntiAlias(true);
		mCircleSleepFillPaint.setStrokeWidth(2);
		mCircleSleepFillPaint.setColor(Color.argb(255, 133, 90, 175));

		mFillPathPaint = new Paint();
		mFillPathPaint.setStyle(Paint.Style.FILL);
		mFillPathPaint.setAntiAlias(true);
		mFillPathPaint.setStrokeWidth(1);
		mFillPathPaint.setColor(Color.argb(255, 225, 215, 235));
	}

	public void init(int canvasWidth, int canvasHeight, int xCutupCount, int xShowCutupCount, String[] XLabels) {
		mXLabels = XLabels;
		mCanvasWidth = canvasWidth;
		mCanvasHeight = canvasHeight;
		mXCutupCount = xCutupCount;
		mXShowCutupCount = xShowCutupCount;
		// Leaves room below the baseline for one line of label text plus mOffset2.
		mBaseLine = mCanvasHeight - mTextSize - mOffset2;
		// Ticks span the width minus both side offsets in mXCutupCount - 1 gaps; width 620, offset
		// 10 and 31 ticks give 600 / 30 = 20 per tick.
		mXScaleLen = (float) ((mCanvasWidth - 2 * mOffsetXToScreen) / ((mXCutupCount - 1) * 1.0));
		Log.d(TAG, "mXScaleLen: " + mXScaleLen);
	}

	public void initResources(int textSize, int offScreen, int circleRadius, int circleOffsetRadius, int offset1,
			int offset2, int offsetMarginTop, int chartWidth, String hourUnit, String minutesUnit) {
		mTextSize = textSize;
		mOffsetXToScreen = offScreen;
		mCircleRadius = circleRadius;
		mCircleOffsetRadius = circleOffsetRadius;
		mOffset1 = offset1;
		mOffset2 = offset2;
		mOffsetMarginTop = offsetMarginTop;
		mChartWidth = chartWidth;
		mHourUnit = hourUnit;
		mMinutesUnit = minutesUnit;

		// Inner white radius of each ring; with both radii at their fallback 5 it is 0.
		mCircleFillRadius = mCircleRadius - mCircleOffsetRadius;

		initPaint();
	}

	private void initPaint() {
		mGraduateTextPaint.setTextSize(mTextSize);
	}

	public void setMaxTime(int maxTime) {
		mMaxSleepTime = maxTime;
		// The scale top never drops below 480 minutes, so short nights do not fill the chart
		// height, while mMaxSleepTime keeps the true maximum for marking the peak day.
		Utils.mSleepMaxTime = Math.max(maxTime, 480);
		Log.d(TAG, "mMaxSleepTime: " + mMaxSleepTime);
		Log.d(TAG, "Utils.mSleepMaxTime: " + Utils.mSleepMaxTime);
	}

	public void setDottedLineY() {
		// After setMaxTime the static value is never below mMaxSleepTime, so the line sits at the
		// scale top.
		int maxTime = Math.max(Utils.mSleepMaxTime, mMaxSleepTime);
		mDottedLineY = timeToHeight(maxTime);
	}

	public void setMuchDaysOfMonth(int muchDays) {
		mDays = muchDays;
	}

	public void drawSleepTarget(Canvas canvas) {
		drawSleepTargetLine(canvas);
		drawSleepTargetText(canvas);
	}

	/**
	 * 说明：设置月睡眠数据集合
	 * 
	 * @param list
	 *            月睡眠数据集合
	 * @return void
	 */
	public void setData(List<MonthCounterSleepInfo> list) {
		mList = list;
	}

	protected abstract void drawSleep(Canvas canvas);

	/**
	 * 说明：画X轴及刻度文字
	 * 
	 * @return void
	 */
	protected void drawAsix(Canvas canvas) {
		canvas.drawLine(0, mBaseLine, mCanvasWidth, mBaseLine, mPaint);
		// Resets alignment, since the subclass's label positioning may have left it left or right.
		mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < mXCutupCount; i++) {
			// A label is drawn when (i + 1) % 7 is 1, i.e. ticks 0, 7, 14, 21 and 28 with 31
			// ticks, using labels 0 to 4, so mXLabels needs at least five entries.
			int labelIndex = (i + 1) / mXShowCutupCount;
			int labelIndex2 = (i + 1) % mXShowCutupCount;
			float x = mOffsetXToScreen + i * mXScaleLen;
			if (labelIndex2 == 1) {
				canvas.drawText(mXLabels[labelIndex], x, mCanvasHeight - 5, mGraduateTextPaint);
			}
		}
	}

	protected void drawDottedLine(Canvas canvas) {
		for (int i = 0; i < mXCutupCount; i++) {
			float x = mOffsetXToScreen + i * mXScaleLen;
			// One vertical guide per tick, from the baseline up to the target line.
			canvas.drawLine(x, mBaseLine, x, mDottedLineY, mDottedLinePaint);
		}
	}

	protected float timeToHeight(int time) {
		float sportsYLen = 0;
		// Zero returns mBaseLine exactly, which drawSleep compares against; otherwise height is
		// linear in the space between baseline and top margin: baseline 300, text 20, margin 10
		// and scale 480 put 240 minutes at 300 - 270 / 480 * 240 = 165.
		if (time == 0)
			sportsYLen = mBaseLine;
		else
			sportsYLen = (float) (mBaseLine - (mBaseLine - mTextSize - mOffsetMarginTop)
					/ (Utils.mSleepMaxTime * 1.0) * time);
		return sportsYLen;
	}

	/**
	 * 说明：画睡眠目标横线
	 * 
	 * @return void
	 */
	private void drawSleepTargetLine(Canvas canvas) {
		Path path = new Path();
		path.moveTo(0, mDottedLineY);
		path.lineTo(mCanvasWidth, mDottedLineY);
		// Dashes of 4 px on and 2 px off, with phase 1.
		PathEffect patheffect = new DashPathEffect(new float[] { 4, 2, 4, 2 }, 1);
		mSleepTargetLinePaint.setPathEffect(patheffect);
		canvas.drawPath(path, mSleepTargetLinePaint);
	}

	/**
	 * 说明：画睡眠目标文字
	 * 
	 * @return void
	 */
	private void drawSleepTargetText(Canvas canvas) {
		// Integer division happens before the float conversion, so text size 20 gives 13.
		float textSize = mTextSize * 2 / 3;
		mSleepTargetTextPaint.setTextSize(textSize);
		// Shows whole hours of the scale top, so 480 and 500 both show 8; right-aligned at the
		// canvas edge just below the line.
		int sleepTarget = Utils.mSleepMaxTime / 60;
		canvas.drawText(Integer.toString(sleepTarget), mCanvasWidth, mDottedLineY + textSize, mSleepTargetTextPaint);
	}
}
