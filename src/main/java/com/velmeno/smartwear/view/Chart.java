/*
 * Base class for step bar charts. It holds the paints, sizes and axis geometry, draws the x axis
 * with its ticks and labels, and converts steps or calories into bar heights. Drawing the
 * empty-data text, the bars and the dotted line is left to subclasses. initResources must run
 * before initAxis, because the tick spacing uses mOffsetXToScreen, and draw() paints nothing until
 * initAxis has run. setMaxTodaySteps and setMaxTodayCalories store the vertical scale in static
 * Utils fields, which the height converters read, so every Chart instance shares that scale.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.util.Utils;

import java.util.List;

public abstract class Chart {
	private final static String TAG = "Chart";

	/**
	 * Set by initAxis; until then draw() skips the axis, whose values would still be zero.
	 */
	private boolean mInitInfo = false;

	// View各项属性定义
	// bubble icon height
	protected int mBubbleIconHeight;
	// x轴偏移爱屏幕左右边缓的位移量
	protected int mOffsetXToScreen;
	// drawable padding
	protected int mDrawablePadding;
	// drawable offset
	protected int mDrawableOffset;
	// 刻度偏移
	protected int mGraduateOffset;
	// 柱状图的宽度
	protected int mBarChatWidth;
	// 空数据提示时text字体大小
	protected int mEmptyStepsTextSize;
	// 步数提示text的字体大小
	protected int mStepsTextSize;
	// 刻度text的字体大小
	private int mTextSize;
	// maxStepsTextPaint paint 画笔
	protected Paint mMaxStepsTextPaint;

	// 各项数据和画笔
	protected Paint mPaint = new Paint();
	protected Paint mGraduateTextPaint;
	protected Paint mTextPaint;
	protected Paint mEmptyTextPaint;
	protected Paint mBarChartPaint;
	protected Paint mCaloriesPaint;
	protected Paint mDottedLinePaint;

	/**
	 * Size of the plot area; the x axis is drawn along y = mCanvasHeight, with ticks and labels
	 * below it.
	 */
	protected int mCanvasWidth;
	protected int mCanvasHeight;
	protected int mMaxTodaySteps;
	protected int mMaxTodayCalories;
	protected Drawable mDrawable;

	// asix参数
	// X轴方向数据刻度
	protected int mXLength;
	// X轴方向数据最小单位刻度的量
	protected float mXScaleLen;
	// X数据显示个数
	protected int mXcount;
	// 总刻度数
	protected int mXCutupCount;
	// 显示刻度数
	protected int mXShowCutupCount;
	// 短刻度线长度
	private int mGraduateSmall;
	// 长刻度线长度
	private int mGraduateLong;
	// 横坐标
	protected String[] mXLabels;

	protected List<StepsInfo> mStepsList;

	protected int mTodayMaxSteps;

	// 空数据时的提示语
	protected String mEmptyStepsText;

	/**
	 * Only colors, styles and alignment are set here; text sizes and stroke widths come later from
	 * initResources through initPaint.
	 */
	public Chart() {
		// coordinate line paint
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.GRAY);

		// coordinate graduate text paint
		mGraduateTextPaint = new Paint();
		mGraduateTextPaint.setStyle(Paint.Style.STROKE);
		mGraduateTextPaint.setAntiAlias(true);
		mGraduateTextPaint.setColor(Color.argb(0xff, 0x3a, 0xae, 0x36));
		mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);

		// steps number text paint
		mTextPaint = new Paint();
		mTextPaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.argb(0xff, 0x3a, 0xae, 0x36));
		mTextPaint.setTextAlign(Paint.Align.LEFT);

		// empty steps text paint
		mEmptyTextPaint = new Paint();
		mEmptyTextPaint.setStyle(Paint.Style.STROKE);
		mEmptyTextPaint.setAntiAlias(true);
		mEmptyTextPaint.setColor(Color.argb(0xff, 0x59, 0x59, 0x59));
		mEmptyTextPaint.setTextAlign(Paint.Align.LEFT);

		// bar chart steps color
		mBarChartPaint = new Paint();
		mBarChartPaint.setStyle(Paint.Style.FILL);
		mBarChartPaint.setAntiAlias(true);
		mBarChartPaint.setColor(Color.argb(0xff, 0x3a, 0xae, 0x36));

		// bar chart calories color
		mCaloriesPaint = new Paint();
		mCaloriesPaint.setStyle(Paint.Style.FILL);
		mCaloriesPaint.setAntiAlias(true);
		mCaloriesPaint.setColor(Color.argb(0xff, 0x7F, 0xBE, 0x26));

		// dotted line color and width
		mDottedLinePaint = new Paint();
		mDottedLinePaint.setStyle(Paint.Style.STROKE);
		mDottedLinePaint.setColor(Color.argb(0xff, 0x3a, 0xae, 0x36));
		mDottedLinePaint.setStrokeWidth(2);
	}

	public void initResources(int bubbleHeight, int offsetXToScreen,
			int graduateOffset, int barChatWidth, int emptyTextSize,
			int stepsTextSize, int textSize, int drawablePadding,
			int drawableOffset, int graduateLong, int graduateSmall) {
		mBubbleIconHeight = bubbleHeight;
		mOffsetXToScreen = offsetXToScreen;
		mGraduateOffset = graduateOffset;
		mBarChatWidth = barChatWidth;
		mEmptyStepsTextSize = emptyTextSize;
		mStepsTextSize = stepsTextSize;
		mTextSize = textSize;
		mDrawablePadding = drawablePadding;
		mDrawableOffset = drawableOffset;
		mGraduateLong = graduateLong;
		mGraduateSmall = graduateSmall;
		// Applies the new sizes to the paints already made in the constructor.
		initPaint();
	}

	private void initPaint() {
		// coordinate graduate text size
		mGraduateTextPaint.setTextSize(mTextSize);
		// steps number text size
		mTextPaint.setTextSize(mStepsTextSize);
		// empty steps text size
		mEmptyTextPaint.setTextSize(mEmptyStepsTextSize);
		// bar chart steps width
		mBarChartPaint.setStrokeWidth(mBarChatWidth);
		// bar chart calories width
		mCaloriesPaint.setStrokeWidth(mBarChatWidth);
	}

	// X line data.
	public void initAxis(int xLength, int canvas_width, int canvas_height,
			int xCutupCount, int xShowCutupCount, String[] xLabel) {
		mXLength = xLength;
		mXLabels = xLabel;
		mCanvasWidth = canvas_width;
		mCanvasHeight = canvas_height;
		mXCutupCount = xCutupCount;
		mXShowCutupCount = xShowCutupCount;
		// Pixel spacing of one tick: the width minus the margin on each side, divided into
		// mXCutupCount parts. Example: width 1080, offset 40 and 24 parts give 1000 / 24 ≈ 41.67.
		mXScaleLen = (float) ((mCanvasWidth - mOffsetXToScreen * 2)
				/ (mXCutupCount * 1.0));
		mInitInfo = true;
	}

	// Steps data of different day hours.
	public void setData(List<StepsInfo> stepsList) {
		mStepsList = stepsList;
	}

	public boolean isEmpty() {
		return mStepsList == null || mStepsList.isEmpty();
	}

	// 设置最大时间段步数
	public void setMaxTodaySteps(int maxTodaySteps) {
		mMaxTodaySteps = maxTodaySteps;
		// 最大高度所占的最大步数
		if (mMaxTodaySteps <= 300) {
			// Taken together, the three branches give max(value, 300): 150 gives 300, 1200 gives
			// 1200 and 5000 gives 5000.
			Utils.mSportsSomeTimeMaxSteps = Math.max(mMaxTodaySteps, 300);
		} else if (mMaxTodaySteps <= 2000) {
			Utils.mSportsSomeTimeMaxSteps = Math.min(mMaxTodaySteps, 2000);
		} else {
			Utils.mSportsSomeTimeMaxSteps = Math.max(mMaxTodaySteps, 2000);
		}
		Log.d(TAG, "mMaxTodaySteps: " + mMaxTodaySteps);
		Log.d(TAG, "Utils.mSportsSomeTimeMaxSteps: "
				+ Utils.mSportsSomeTimeMaxSteps);
	}

	// 设置最大时间段消耗卡路里
	public void setMaxTodayCalories(int mMaxTodayCalories) {
		this.mMaxTodayCalories = mMaxTodayCalories;
		Log.d(TAG, "mMaxTodayCalories: " + mMaxTodayCalories);
		// Whatever Utils.getRunCalories returns, the branches below work out to max(calories,
		// min), a floor like the 300-step one.
		int min = Utils.getRunCalories(300);
		int max = Utils.getRunCalories(2000);
		if (mMaxTodayCalories <= min) {
			Utils.mSportsSomeTimeMaxCalories = Math.max(mMaxTodayCalories, min);
		} else if (mMaxTodayCalories <= max) {
			Utils.mSportsSomeTimeMaxCalories = Math.min(mMaxTodayCalories, max);
		} else {
			Utils.mSportsSomeTimeMaxCalories = Math.max(mMaxTodayCalories, max);
		}
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	public void setEmptyStepsText(String text) {
		mEmptyStepsText = text;
	}

	public void draw(Canvas canvas) {
		if (mInitInfo) {
			// 画坐标轴
			drawAsix(canvas);
		}
	}

	// drawEmptyStepsText
	abstract protected void drawEmptyStepsText(Canvas canvas);

	// 画柱状图
	abstract protected void drawBarChart(Canvas canvas);

	abstract protected void drawDottedLine(Canvas canvas, int x, int y);

	// 根据步数计算步数所占高度
	protected float getStepsToHeight(int todaySteps) {
		// Scales linearly so that Utils.mSportsSomeTimeMaxSteps fills the height above the bubble
		// icon; setMaxTodaySteps should run first to set that divisor. Example: height 400, bubble
		// 40, maximum 2000 and 1000 steps give 180 px.
		return (float) (((mCanvasHeight - mBubbleIconHeight)
				/ (Utils.mSportsSomeTimeMaxSteps * 1.0) * todaySteps));
	}

	// 根据cal计算cal所占高度
	protected float getCaloriesToHeight(int calories) {
		// Same scaling, against Utils.mSportsSomeTimeMaxCalories, which setMaxTodayCalories sets.
		return (float) (((mCanvasHeight - mBubbleIconHeight)
				/ (Utils.mSportsSomeTimeMaxCalories * 1.0) * calories));
	}

	/**
	 * Draws mXCutupCount + 1 ticks, long and labelled every mXShowCutupCount ticks, so
	 * mXShowCutupCount must not be zero and mXLabels needs mXCutupCount / mXShowCutupCount + 1
	 * entries. Example: 24 parts with a label every 6 give labelled ticks 0, 6, 12, 18 and 24, so
	 * 5 labels.
	 */
	protected void drawAsix(Canvas canvas) {
		// 画x轴
		canvas.drawLine(0, mCanvasHeight, mCanvasWidth, mCanvasHeight, mPaint);
		Log.d(TAG, "mCanvasWidth: " + mCanvasWidth);
		Log.d(TAG, "mCanvasWidth: " + mCanvasWidth);
		Log.d(TAG, "mXCutupCount: " + mXCutupCount);
		Log.d(TAG, "mXShowCutupCount: " + mXShowCutupCount);

		// 画刻度和写刻度上的值
		for (int i = 0, label_count = 0; i <= mXCutupCount; i++) {
			// 画刻度
			int len = (i % mXShowCutupCount == 0) ? mGraduateLong
					: mGraduateSmall;
			// Ticks start at the left margin and hang below the axis by len pixels.
			canvas.drawLine(mOffsetXToScreen + i * mXScaleLen, mCanvasHeight,
					mOffsetXToScreen + i * mXScaleLen, mCanvasHeight + len,
					mPaint);
			// 显示刻度上的值
			if (i % mXShowCutupCount == 0) {
				// Each label is centered on its tick, since the paint aligns to CENTER, with its
				// baseline one text size below the end of a long tick.
				canvas.drawText(mXLabels[label_count++], mOffsetXToScreen + i
						* mXScaleLen, mCanvasHeight + mTextSize
						+ mGraduateLong, mGraduateTextPaint);
			}
		}
	}

}
