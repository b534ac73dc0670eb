/*
 * A custom view that hosts a BarChart. It reads sizes and a bubble drawable from the Barchart
 * styled attributes, x labels from a string array, and its chart height as a third of the screen
 * height. Each onDraw pushes these into the chart, then has it draw the axes, the bars and, unless
 * empty text is on, the dotted line at the last touch x. Touches update that x and repaint.
 */
package com.velmeno.smartwear.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;

/**
 * Hourly bar chart of steps or calories; touching it shows a dotted line
 * with a bubble holding the value at that position.
 */
public class BarchartView extends View {

	private static final String TAG = "BarchartView";
	private static final int X_CUTUP_COUNT = 24;
	private static final int SHOW_CUTUP_COUNT = 4;
	/**
	 * The x of the current touch, read by onDraw. It is reset to 0 when the finger lifts or the
	 * gesture is cancelled.
	 */
	private int mSatrtX;
	private int mStartY;
	/**
	 * A third of the screen height. It is used as the chart height and as the lowest y at which a
	 * touch can start.
	 */
	private int mHeight;
	private Drawable mDrawable;
	private boolean mIsShowEmptyText;
	private BarChart mBarCharts;
	private String[] mXLabels;
	private int mXlength;
	private int mTxtEmptyStepsTextSize;
	private int mTxtStepsTextSize;
	private int mTextSize;
	private int mDrawablePadding;
	private int mDrawableOffset;
	private int mOffscreen;
	private int mBubbleIconHeight;
	private int mGraduateOffset;
	private int mBarChatWidth;
	private int mGraduateLong;
	private int mGraduateSmall;
	private String mEmptyStepsText;
	private String deviceName;
	private Context mContext;


	public BarchartView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	/**
	 * Only the constructors that take attributes read styled values. The single-argument
	 * constructor keeps field defaults, such as 0 sizes and a null drawable.
	 */
	public BarchartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
		initTypedArray(context, attrs);
	}

	public BarchartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
		initTypedArray(context, attrs);
	}

	public void showCharts(BarChart barCharts) {
		this.mBarCharts = barCharts;
		invalidate();
	}

	public void setShowEmptyText(boolean isShow) {
		mIsShowEmptyText = isShow;
		invalidate();
	}

	public void update() {
		invalidate();
	}

	private void init() {
		
		// 配置X轴的label
		Resources rs = getResources();
		mXLabels = rs.getStringArray(R.array.time_gradute_x);
		mXlength = mXLabels.length;
		
		// 计算空步数的显示
		BtManager btMgr = BtManager.getInstance();
		String customName = btMgr.getDeviceCustomModel();
		
		// An empty custom model name falls back to a fixed name in the empty-steps text.
		if (TextUtils.isEmpty(customName)) {
			deviceName = "Talk-band";
		} else {
			deviceName = customName;
		}
		mEmptyStepsText = String.format(rs.getString(R.string.empty_steps_text), deviceName);
		
		// 计算barchart控件的高度
		computeHeight();
	}

	private void computeHeight() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int screenHeight = wm.getDefaultDisplay().getHeight();
		// For example, a 1920-pixel screen gives a 640-pixel chart height.
		mHeight = screenHeight / 3;
		Log.d(TAG, "mHeight: " + mHeight);
	}

	private void initTypedArray(Context context, AttributeSet attrs) {
		// Attributes are read by index: 0 and 2 to 12, with 1 not read. Missing integers default
		// to 12 or 5. Dimensions default to 12 and are truncated to whole pixels.
		TypedArray localTypedArray = context.obtainStyledAttributes(attrs, R.styleable.Barchart);
		mDrawable = localTypedArray.getDrawable(0);
		mBubbleIconHeight = localTypedArray.getInteger(2, 12);
		Log.d(TAG, "mBubbleIconHeight: " + mBubbleIconHeight);
		mOffscreen = localTypedArray.getInteger(3, 12);
		Log.d(TAG, "mOffscreen: " + mOffscreen);
		mGraduateOffset = localTypedArray.getInteger(4, 12);
		Log.d(TAG, "mGraduateOffset: " + mGraduateOffset);
		mBarChatWidth = localTypedArray.getInteger(5, 5);
		Log.d(TAG, "mBarChatWidth: " + mBarChatWidth);
		mDrawablePadding = localTypedArray.getInteger(9, 5);
		Log.d(TAG, "mDrawablePadding: " + mDrawablePadding);
		mDrawableOffset = localTypedArray.getInteger(10, 5);
		Log.d(TAG, "mDrawableOffset: " + mDrawableOffset);
		mGraduateLong = localTypedArray.getInteger(11, 5);
		Log.d(TAG, "mGraduateLong: " + mGraduateLong);
		mGraduateSmall = localTypedArray.getInteger(12, 5);
		Log.d(TAG, "mGraduateSmall: " + mGraduateSmall);
		mTxtEmptyStepsTextSize =  (int)localTypedArray.getDimension(6, 12.0F);
		Log.d(TAG, "mTxtEmptyStepsTextSize: " + mTxtEmptyStepsTextSize);
		mTxtStepsTextSize =  (int)localTypedArray.getDimension(7, 12.0F);
		Log.d(TAG, "mTxtStepsTextSize: " + mTxtStepsTextSize);
		mTextSize =  (int)localTypedArray.getDimension(8, 12.0F);
		Log.d(TAG, "mTextSize: " + mTextSize);
		
		// 配置回收
		localTypedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBarCharts != null) {
			int mWidth = getWidth();
			// Resources, axis and drawable are pushed on every draw, before draw, so a width
			// change is picked up. draw comes before drawBarChart, which comes before
			// drawDottedLine.
			mBarCharts.initResources(mBubbleIconHeight, mOffscreen, mGraduateOffset, mBarChatWidth,
					mTxtEmptyStepsTextSize, mTxtStepsTextSize, mTextSize, mDrawablePadding,
					mDrawableOffset, mGraduateLong, mGraduateSmall);
			mBarCharts.initAxis(mXlength, mWidth, mHeight, X_CUTUP_COUNT, SHOW_CUTUP_COUNT, mXLabels);
			mBarCharts.setDrawable(mDrawable);
			mBarCharts.draw(canvas);
			mBarCharts.drawBarChart(canvas);
			// The dotted line and bubble are skipped while empty text is shown.
			if (!mIsShowEmptyText) {
				mBarCharts.drawDottedLine(canvas, mSatrtX, 0);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		float floatX = event.getX();
		float floatY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on ACTION_DOWN makes the view miss the rest of that gesture. A touch
			// below the chart height, or one with no chart or no data, therefore never moves the
			// line.
			if (floatY > mHeight || mBarCharts == null || mBarCharts.isEmpty()) {
				return flag; // 空数据点的时候不画虚线
			}
			updateDottedLine(floatX, floatY);
			break;
		case MotionEvent.ACTION_MOVE:
			updateDottedLine(floatX, floatY);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting x to 0 moves the line off the plotted area.
			mSatrtX = 0;
			postInvalidate();
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int measureWidth = measureWidth(widthMeasureSpec);
		int measureHeight = measureHeight(heightMeasureSpec);
		Log.d(TAG, " measureWidth = " + measureWidth + ", measureHeight = " + measureHeight);
		setMeasuredDimension(measureWidth, measureHeight);
	}

	private int measureWidth(int measureSpec) {
		int measureWidth = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		Log.d(TAG, "[measureWidth] : specMode = " + specMode + ", measureSize = " + specSize);
		// Only an EXACTLY spec gives a size, and AT_MOST or UNSPECIFIED yield 0. The layout must
		// give this view fixed width and height.
		if (specMode == MeasureSpec.EXACTLY) {
			Log.e(TAG, " specMode ");
			measureWidth = specSize;
		}
		return measureWidth;
	}

	private int measureHeight(int measureSpec) {
		int measureHeight = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		Log.d(TAG, "[measureHeight] : specMode = " + specMode + ", measureSize = " + specSize);
		if (specMode == MeasureSpec.EXACTLY) {
			Log.e(TAG, " specMode ");
			measureHeight = specSize;
		}
		return measureHeight;
	}

	private void updateDottedLine(float x, float y) {
		mSatrtX = (int) x;
		mStartY = (int) y;
		// Only schedules a redraw; onDraw reads the new x.
		postInvalidate();
	}
}
