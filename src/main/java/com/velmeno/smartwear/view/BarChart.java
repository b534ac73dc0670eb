/*
 * Paints hourly bars of steps or calories onto a canvas, labels the day's maximum, and draws a
 * value bubble at a touched x. Utils.mCurStepsOrCalories selects the mode: 0 for steps, anything
 * else for calories. Each StepsInfo gets an x from its hour, with isInHourHour choosing the left
 * or right side of that hour slot. The helpers setBarchart, setMaxSteps, setDrawable and
 * drawThumbBitmap store positions, paint and text in fields. The drawing call right after each one
 * reads those fields, so each helper must run just before its draw call.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;

import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.util.Utils;

public class BarChart extends Chart {
	
	private static final String TAG = "BarChart";
	
	private static final int CALORIES_OFFSET = 20;
	/**
	 * In calories mode, a bar under 1 calorie is drawn at the height of 10 steps, so it still gets
	 * a non-zero bar.
	 */
	private static final int CALORIES_MIN_OFFSET = 10;

	private int mDrawableHeight;
	private int mDrawableWidth;
	private int mTextHeight;
	private Paint mPaint;

	private String mMaxText = "";
	private String mDrawableText = "";
	private int mMaxStepsY;
	private float mBarchartY;
	private float mBarchartStartY;
	private float mMaxStepsStartX;
	private float mMaxStepsStartY;
	private float mDrawableStartX;
	private float mDrawableStartY;
	private float mDrawableLeft;
	private float mDrawableTop;
	private float mDrawableTextWidth;


	@Override
	protected void drawBarChart(Canvas canvas) {
		int size = mStepsList == null ? 0 : mStepsList.size();
		for (int i = 0; i < size; i++) {
			StepsInfo info = mStepsList.get(i);
			int steps = info.getSteps();
			int calories = info.getCalories(); 
			// Zero-step entries get no bar and no maximum label, even in calories mode.
			if (steps == 0) {
				continue;
			}
			float x;
			if (info.isInHourHour()) {
				// For hour 3, an isInHourHour entry sits at offset + 3 * scale + graduateOffset.
				// Any other entry sits at offset + 4 * scale - graduateOffset.
				x = mOffsetXToScreen + info.getHour() * mXScaleLen + mGraduateOffset;
			} else {
				x = mOffsetXToScreen + (info.getHour() + 1) * mXScaleLen - mGraduateOffset;
			}

			setBarchart(canvas, x, info);
			// The bar runs from the canvas bottom up to mBarchartStartY, using the paint
			// setBarchart just chose.
			canvas.drawLine(x, mCanvasHeight, x, mBarchartStartY, mPaint);

			// 显示今天步数最大值
			if ((Utils.mCurStepsOrCalories == 0 && steps == mMaxTodaySteps) ||
				(Utils.mCurStepsOrCalories == 1 && calories == mMaxTodayCalories)) {
				// The label baseline is 2 pixels above the bar top. Every bar equal to the maximum
				// gets a label, so ties draw more than one.
				mMaxStepsY = (int) (mCanvasHeight - mBarchartY - 2);
				setMaxSteps(canvas, x);
				canvas.drawText(mMaxText, mMaxStepsStartX, mMaxStepsStartY, mTextPaint);
			}
		}
	}


	@Override
	protected void drawDottedLine(Canvas canvas, int x, int y) {
		Path path = new Path();
		// An x outside the horizontal margins draws nothing at all.
		if (x < mOffsetXToScreen || x > (mCanvasWidth - mOffsetXToScreen)) {
			return;
		}
		path.moveTo(x, mCanvasHeight);
		path.lineTo(x, mBubbleIconHeight);
		// The dash pattern is 3 on, 1 off, repeated.
		PathEffect effects = new DashPathEffect(new float[]{3, 1, 3, 1}, 1);
		mDottedLinePaint.setPathEffect(effects);
		canvas.drawPath(path, mDottedLinePaint);

		int index = 0;
		int size = mStepsList == null ? 0 : mStepsList.size();
		boolean isInStepsArea = false;
		while (index < size) {
			StepsInfo info = mStepsList.get(index);
			float stepsX;
			if (info.isInHourHour()) {
				stepsX = mOffsetXToScreen + info.getHour() * mXScaleLen + mGraduateOffset;
			} else {
				stepsX = mOffsetXToScreen + (info.getHour() + 1) * mXScaleLen - mGraduateOffset;
			}
			// The touch x hits an entry when it lies within half a bar width of that entry's x.
			// The loop stops at the first hit, and a zero-step entry can still match here.
			if (x >= Math.floor(stepsX - mBarChatWidth / 2) &&
				x <= Math.round(stepsX + mBarChatWidth / 2)) {
				setDrawable(canvas, x, info);
				// drawThumbBitmap sets mDrawableStartY, which the text call reads, so the bubble
				// must be drawn before its text.
				drawThumbBitmap(canvas, x, mDrawableTextWidth);
				canvas.drawText(mDrawableText, mDrawableStartX, mDrawableStartY, mTextPaint);
				isInStepsArea = true;
				break;
			}
			index++;
		}

		// A touch between bars still shows a bubble, holding 0.
		if (!isInStepsArea) {
			// 虚线经过无数据区
			String emptyStr = Integer.toString(0);
			float drawableTextWidth = mTextPaint.measureText(emptyStr);
			drawThumbBitmap(canvas, x, drawableTextWidth);
			canvas.drawText(Integer.toString(0), x - (drawableTextWidth / 2),
                    mDrawableStartY, mTextPaint);
		}
	}


	private void drawThumbBitmap(Canvas canvas, float x, float drawableTextWidth) {
		// The bubble is centred on x and padded on both sides. For example, text 20 wide with
		// padding 5 gives a drawable 30 wide starting at x - 15.
		mDrawableLeft = x - (drawableTextWidth / 2) - mDrawablePadding;
		mDrawableTop = mBubbleIconHeight - mStepsTextSize - mDrawablePadding * 2;
		mDrawableWidth = (int)(mDrawablePadding * 2 + drawableTextWidth);
		mDrawableHeight = mStepsTextSize + mDrawablePadding * 2;
		mTextHeight = mBubbleIconHeight - mDrawableHeight / 2 + mDrawableOffset;
		mDrawableStartY = mTextHeight;
		drawThumbBitmap(canvas, mDrawable, mDrawableLeft, mDrawableTop, mDrawableWidth, mDrawableHeight);
	}


	private void drawThumbBitmap(Canvas canvas, Drawable drawable, float left, float top, int width, int height) {
		drawable.setBounds((int)left, (int)top, (int)(width + left), (int)(height + top));
		drawable.draw(canvas);
	}


	private void setBarchart(Canvas canvas, float x, StepsInfo info) {
		int steps = info.getSteps();
		int calories = info.getCalories();
		float y;
		if (Utils.mCurStepsOrCalories == 0) {	// step array
			y = getStepsToHeight(steps);
			mPaint = mBarChartPaint;
		} else {								// calories array
			// Calorie values are ints, so anything below 1 means 0 or less.
			if (calories < 1) {
				y = getStepsToHeight(CALORIES_MIN_OFFSET);
			} else {
				y = getCaloriesToHeight(calories);
			}
			mPaint = mCaloriesPaint;
		}
		mBarchartY = y;
		mBarchartStartY = mCanvasHeight - y;
	}


	private void setMaxSteps(Canvas canvas, float x) {
		mMaxStepsStartY = mMaxStepsY;
		float maxWidth;
		if (Utils.mCurStepsOrCalories == 0) {
			String maxStr = Integer.toString(mMaxTodaySteps);
			maxWidth = mTextPaint.measureText(maxStr);
			mMaxText = maxStr;
		} else {
			String caloriesStr;
			// A maximum below 1 is shown as "<1" rather than its number.
			if (mMaxTodayCalories < 1) {
				caloriesStr = "<1";
			} else {
				caloriesStr = Integer.toString(mMaxTodayCalories);
			}
			mMaxText = caloriesStr;
			maxWidth = mTextPaint.measureText(caloriesStr);
		}
		mMaxStepsStartX = x - (maxWidth / 2);
	}


	private void setDrawable(Canvas canvas, float x, StepsInfo info) {
		int steps = info.getSteps();
		if (Utils.mCurStepsOrCalories == 0) {
			String currentStepsStr = Integer.toString(steps);
			mDrawableText = currentStepsStr;
			float drawableTextWidth = mTextPaint.measureText(currentStepsStr);
			mDrawableTextWidth = drawableTextWidth;
			mDrawableStartX = x - (drawableTextWidth / 2);
		} else {
			int calories = info.getCalories();
			String caloriesStr;
			if (calories < 1) {
				caloriesStr = "<1";
			} else {
				caloriesStr = Integer.toString(calories);
			}
			mDrawableText = caloriesStr;
			float drawableTextWidth = mTextPaint.measureText(caloriesStr);
			mDrawableTextWidth = drawableTextWidth;
			mDrawableStartX = x - (drawableTextWidth / 2);
		}
	}


	@Override
	protected void drawEmptyStepsText(Canvas canvas) {

	}


}
