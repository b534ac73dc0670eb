/*
 * Draws a month of daily sleep minutes as a shaded line chart on the layout prepared by
 * MonthCounterSleepChart. drawSleep first copies the data into an unbroken run of days through
 * restructuringList. It then paints in layers: shaded area, vertical guides, connecting segments,
 * and baseline circles for the days before the data. Last comes one ring per day, with the maximum
 * day enlarged and labelled once. getX turns a day number into an x position and the parent's
 * timeToHeight turns minutes into a y position, so both depend on the scale fields that init sets.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.velmeno.smartwear.datainfo.MonthCounterSleepInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：月份柱状图类
 */
public class MonthCounterSleepBarChart extends MonthCounterSleepChart {

	private static final String TAG = "MonthCounterSleepBarChart";

	/**
	 * Reset to false at the start of each drawSleep and set true after the first maximum label, so
	 * when several days tie for the maximum only the first gets text.
	 */
	private boolean mIsOnlyShowOneMax;

	/**
	 * Day bounds recorded by restructuringList; mStartIndex is the first data day and decides the
	 * leading baseline segment and circles.
	 */
	private int mStartIndex;
	private int mEndIndex;
	private int mRealEndIndex;

	@Override
	protected void drawSleep(Canvas canvas) {
		int listSize = mList == null ? 0 : mList.size();
		Log.d(TAG, "drawSleep size: " + listSize);
		// With a null or empty list, restructuring is skipped and only the vertical guides and an
		// empty baseline circle for each of the mDays days are drawn.
		if (listSize != 0) { // 绘制具体值情况
			mIsOnlyShowOneMax = false;
			List<MonthCounterSleepInfo> listRestructLog = new ArrayList<MonthCounterSleepInfo>();
			// Relies on listSize being non-zero, since restructuringList reads the first and last
			// element.
			restructuringList(mList, listRestructLog);
			int sizeNew = listRestructLog == null ? 0 : listRestructLog.size();
			// 画阴影
			Path path = new Path();
			for (int i = 0; i < sizeNew; i++) {
				MonthCounterSleepInfo vo = listRestructLog.get(i);
				int x = vo.getDayOfMonth();
				int time = vo.getDaySleepTime();
				Log.d(TAG, "time: " + time);
				Log.d(TAG, "dayOfMonth: " + x);
				Log.d(TAG, "mDays: " + mDays);
				float cx = getX(x);
				float cy = timeToHeight(time);
				// The first point opens the shaded shape from the baseline: at the previous day's
				// x when data starts after day 1, or at the left offset when it starts on day 1.
				if (i == 0) {
					if (x > 1) {
						path.moveTo(getX(x - 1), mBaseLine);
						path.lineTo(cx, cy);
						if (x == mDays) {
							path.lineTo(mCanvasWidth - mOffsetXToScreen, mBaseLine);
							canvas.drawPath(path, mFillPathPaint);
						}
					} else if (x == 1) {
						path.moveTo(mOffsetXToScreen, mBaseLine);
						path.lineTo(cx, cy);
					}
				} else {
					path.lineTo(cx, cy);
					// timeToHeight returns mBaseLine exactly for zero minutes, so this float
					// equality finds a zero day; the area so far is filled and a new shape starts
					// from that baseline point, splitting the shading at gaps.
					if (cy == mBaseLine) {
						canvas.drawPath(path, mFillPathPaint);
						path.reset();
						path.moveTo(cx, cy);
					} else if (x == mDays) {
						// On the month's last day the shape is closed down to the baseline at the
						// right edge and filled.
						path.lineTo(mCanvasWidth - mOffsetXToScreen, mBaseLine);
						canvas.drawPath(path, mFillPathPaint);
					}
				}
			}

			// 开始画线段
			drawDottedLine(canvas);
			// 开始画数据点之间的连线
			for (int i = 0; i < sizeNew; i++) {
				MonthCounterSleepInfo vo = listRestructLog.get(i);
				int x = vo.getDayOfMonth();
				int time = vo.getDaySleepTime();
				float cx = getX(x);
				float cy = timeToHeight(time);
				if (i + 1 < sizeNew) {
					MonthCounterSleepInfo voNext = listRestructLog.get(i + 1);
					int nextX = voNext.getDayOfMonth();
					int nextTime = voNext.getDaySleepTime();
					float cxNext = getX(nextX);
					float cyNext = timeToHeight(nextTime);
					canvas.drawLine(cx, cy, cxNext, cyNext, mCircleSleepFillPaint);
				}
			}

			// When data starts after day 1, joins the previous day's baseline point to the first
			// data point, e.g. first day 5 draws from day 4; the following drawCircle call with
			// flag true then stops one day short, drawing baseline circles for days 1 to 4.
			if (mStartIndex > 1) {
				float cx = getX(mStartIndex - 1);
				float cxNext = getX(listRestructLog.get(0).getDayOfMonth());
				float cyNext = timeToHeight(listRestructLog.get(0).getDaySleepTime());
				canvas.drawLine(cx, mBaseLine, cxNext, cyNext, mCircleSleepFillPaint);
			}
			// 开始画开头小圆圈
			drawCircle(canvas, mStartIndex, mCircleSleepFillPaint, mCircleSleepFillPaint, true);

			// 开始画小圆圈
			for (int i = 0; i < sizeNew; i++) {
				MonthCounterSleepInfo vo = listRestructLog.get(i);
				int x = vo.getDayOfMonth();
				float cx = getX(x);
				int time = vo.getDaySleepTime();
				float cy = timeToHeight(time);
				// Days equal to mMaxSleepTime get the enlarged marker; others get a purple disc
				// with a smaller white disc on top, forming a ring.
				if (time == mMaxSleepTime) {
					// 开始画圆圈
					drawMaxSleepTime(canvas, cx, cy);
				} else {
					canvas.drawCircle(cx, cy, mCircleRadius, mCircleSleepFillPaint);
					canvas.drawCircle(cx, cy, mCircleFillRadius, mCircleWhiteFillPaint);
				}
			}
		} else { // 空数据填充
			// 开始画线段
			drawDottedLine(canvas);
			// 开始画小圆圈
			drawCircle(canvas, mDays, mCircleSleepFillPaint, mCircleSleepFillPaint, false);
		}
	}

	/**
	 * Day 1 maps to the left offset and each further day adds one tick width, e.g. offset 10 and
	 * tick 20 put day 4 at 70.
	 */
	private float getX(int dayOfMonth) {
		return mOffsetXToScreen + (dayOfMonth - 1) * mXScaleLen;
	}

	/**
	 * Draws baseline circles for days 1 to endIndex, after lowering endIndex by one when flag is
	 * set and it does not exceed mDays, plus a baseline line joining them when there are at least
	 * two.
	 */
	private void drawCircle(Canvas canvas, int endIndex, Paint linePaint, Paint fillPaint, boolean flag) {
		if (flag && endIndex <= mDays) {
			endIndex -= 1;
		}
		Log.d(TAG, "mDays: " + mDays);
		if (endIndex > 1) {
			canvas.drawLine(mOffsetXToScreen, mBaseLine, mOffsetXToScreen + (endIndex - 1) * mXScaleLen, mBaseLine, linePaint);
		}
		for (int i = 0; i < endIndex; i++) {
			float cx = mOffsetXToScreen + i * mXScaleLen;
			float cy = mBaseLine;
			canvas.drawCircle(cx, cy, mCircleRadius, fillPaint);
			canvas.drawCircle(cx, cy, mCircleFillRadius, mCircleWhiteFillPaint);
		}
	}

	/**
	 * Draws a white halo and a bigger purple disc, then, only for the first maximum in this draw,
	 * the duration above it: 450 minutes gives hour 7 and minutes 30 through mHourUnit, while 45
	 * minutes uses mMinutesUnit with 45 alone.
	 */
	private void drawMaxSleepTime(Canvas canvas, float cx, float cy) {
		canvas.drawCircle(cx, cy, mCircleRadius + mCircleOffsetRadius * 2, mCircleWhiteFillPaint);
		canvas.drawCircle(cx, cy, mCircleRadius + mCircleOffsetRadius, mCircleSleepFillPaint);
		int hour = mMaxSleepTime / 60;
		int minutes = mMaxSleepTime % 60;
		Log.d(TAG, "hour: " + hour);
		Log.d(TAG, "minutes: " + minutes);
		if (!mIsOnlyShowOneMax) {
			String timeUnit;
			if (hour > 0) {
				timeUnit = String.format(mHourUnit, hour, minutes);
			} else {
				timeUnit = String.format(mMinutesUnit, minutes);
			}
			position(cx);
			canvas.drawText(timeUnit, cx, cy - (mCircleRadius + mCircleOffsetRadius * 2), mGraduateTextPaint);
			mIsOnlyShowOneMax = true;
		}
	}

	/**
	 * Keeps the label on the canvas: left-aligned at the first tick, right-aligned at the last,
	 * centred elsewhere; this changes the shared mGraduateTextPaint, which drawAsix sets back to
	 * centre.
	 */
	private void position(float cx) {
		if (cx == mOffsetXToScreen) {
			mGraduateTextPaint.setTextAlign(Paint.Align.LEFT);
		} else if (cx == mCanvasWidth - mOffsetXToScreen) {
			mGraduateTextPaint.setTextAlign(Paint.Align.RIGHT);
		} else {
			mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);
		}
	}

	/**
	 * 说明：重新组装查询时间段内的日志集合
	 * 
	 * @param src
	 *            需要重新组装的集合
	 * @param dest
	 *            组装后的集合
	 * @return void
	 */
	private void restructuringList(List<MonthCounterSleepInfo> src, List<MonthCounterSleepInfo> dest) {
		// Builds one entry per day from the first element's day to the last element's day plus 12,
		// capped at mDays: last day 10 of a 30-day month gives 22, last day 25 gives 30. Each
		// entry takes the sleep time of the src entry with the same day, the later one winning on
		// duplicates; unmatched days keep the entry's default.
		int count = src.size();
		int indexFirst = src.get(0).getDayOfMonth();
		int indexLast = src.get(count - 1).getDayOfMonth();
		mRealEndIndex = indexLast;
		if (indexLast + 12 <= mDays) {
			indexLast += 12;
		} else {
			int lessNumb = mDays - indexLast;
			indexLast += lessNumb;
		}
		mStartIndex = indexFirst;
		mEndIndex = indexLast;
		for (int i = indexFirst; i <= indexLast; i++) {
			MonthCounterSleepInfo destinfo = new MonthCounterSleepInfo();
			destinfo.setDayOfMonth(i);
			dest.add(destinfo);
		}
		int destSize = dest == null ? 0 : dest.size();
		for (int j = 0; j < destSize; j++) {
			for (int k = 0; k < count; k++) {
				MonthCounterSleepInfo srcinfo = src.get(k);
				MonthCounterSleepInfo destinfo = dest.get(j);
				int srcDayOfMonth = srcinfo.getDayOfMonth();
				int destDayOfMonth = destinfo.getDayOfMonth();
				int sleepTime = srcinfo.getDaySleepTime();
				if (destDayOfMonth == srcDayOfMonth) {
					destinfo.setDaySleepTime(sleepTime);
				}
			}
		}
	}
}
