/*
 * An Android View that hosts a MonthCounterBarChart and draws its layers in order on each frame.
 * It reads sizes and the bubble drawable from XML attributes and passes them, with its current
 * size, to the chart in every onDraw. Touch events store the finger's x position, which the next
 * frame passes to drawDottedLine, and lifting or cancelling resets it to 0. showCharts must be
 * called before the first draw, because onDraw uses the chart without a null check.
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
import com.velmeno.smartwear.util.Utils;

public class MonthCounterBarChartView extends View {

	private MonthCounterBarChart mMonthCounterBarChart;
	private static final String TAG = "MonthCounterBarChartView";
	private String[] mXLabels;
	
	/**
	 * Passed with SHOW_CUTUP_COUNT and the x labels to the chart's init on every frame.
	 */
	private static final int X_CUTUP_COUNT = 31;
	private static final int SHOW_CUTUP_COUNT = 7;
	private int mHeight;
	private int mStartY;
	private int mWidth;
	private int mTextSize;
	/**
	 * Finger x for the dotted line, or 0 when no touch is active.
	 */
	private int mSatrtX;
	private int mOffScreen;
	private int mBubbleIconHeight;
	private Drawable mDrawable;
	private int mDrawablePadding;
	private int mBarChatWidth;
	private int mTxtStepsTextSize;
	private int mDrawableOffset;
	private int mCircleWalkOrRunWidth;
	private int mCircleWalkOrRunRadius;
	private int mCircleRadius;
	private int mOffset1;
	/**
	 * Must be true for sports types 1 and 2 to draw their line chart.
	 */
	private boolean mIsDraw;
	private Context mContext;
	
	private int mOffset2;
	

	public MonthCounterBarChartView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
		initTypedArray(context, attrs);

	}

	public MonthCounterBarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		initTypedArray(context, attrs);
	}

	/**
	 * Reads no attributes, so every size field stays 0 and mDrawable stays null.
	 */
	public MonthCounterBarChartView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	/**
	 * Must run before the view is drawn.
	 */
	public void showCharts(MonthCounterBarChart charts) {
		mMonthCounterBarChart = charts;
	}
	
	public void setIsDraw(boolean isDraw) {
		mIsDraw = isDraw;
	}
	
	/**
	 * Calls invalidate directly, so it must be called on the UI thread.
	 */
	public void update() {
		invalidate();
	}

	private void init() {
		mXLabels = getResources().getStringArray(R.array.month_counter_gradute_x);
	}

	private void initTypedArray(Context context, AttributeSet attrs) {
		// A missing attribute falls back to the given default. getDimension returns the text sizes
		// in pixels, while the other values are read as plain integers.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MonthCounterBarchart);
		mDrawable = typedArray.getDrawable(R.styleable.MonthCounterBarchart_monthcounterbarchart_runcolor);

		mDrawablePadding = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_drawablepadding, 5);
		Log.d(TAG, "mDrawablePadding: " + mDrawablePadding);
		
		mDrawableOffset = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_textoffset, 5);
		Log.d(TAG, "mDrawableOffset: " + mDrawableOffset);
		
		//textview textsize
		mTxtStepsTextSize = (int) typedArray.getDimension(R.styleable.MonthCounterBarchart_monthcounterbarchart_textsize, 12);
		Log.d(TAG, "mTxtStepsTextSize: " + mTxtStepsTextSize);
		
		mTextSize = (int) typedArray.getDimension(R.styleable.MonthCounterBarchart_monthcounterbarchart_graduatetextsize, 12);
		Log.d(TAG, "mTextSize: " + mTextSize);

		mOffScreen = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_offscreen, 5);
		Log.d(TAG, "mOffScreen: " + mOffScreen);
		
		mBubbleIconHeight = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_iconheight, 12);
		Log.d(TAG, "mBubbleIconHeight: " + mBubbleIconHeight);
				
		mBarChatWidth = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_barchartwidth, 12);
		Log.d(TAG, "mBarChartWidth: " + mBarChatWidth);
		
		mCircleWalkOrRunWidth = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_walkorrunwidth, 5);
		Log.d(TAG, "mCircleWalkOrRunWidth: " + mCircleWalkOrRunWidth);
		
		mCircleWalkOrRunRadius = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_walkorrunradius, 5);
		Log.d(TAG, "mCircleWalkOrRunRadius: " + mCircleWalkOrRunRadius);
		
		mCircleRadius = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_circleradius, 5);
		Log.d(TAG, "mCircleRadius: " + mCircleRadius);
		
		mOffset1 = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_titleoffset, 5);
		Log.d(TAG, "mOffset1: " + mOffset1);
		
		mOffset2 = typedArray.getInteger(R.styleable.MonthCounterBarchart_monthcounterbarchart_graduatetitle, 5);
		Log.d(TAG, "mOffset2: " + mOffset2);		
		
		// The TypedArray is released here, so all values must be read before this line.
		typedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mWidth = getWidth();		
		mHeight = getHeight();
		
		Log.d(TAG, "mWidth: " + mWidth);
		Log.d(TAG, "mHeight: " + mHeight);
		
		// Re-initialised on every frame, so size and attribute values apply to the next draw.
		mMonthCounterBarChart.initResources(mTextSize, mOffScreen, mBubbleIconHeight, mBarChatWidth, mCircleWalkOrRunWidth, mCircleWalkOrRunRadius, mCircleRadius, mOffset1, mOffset2, mTxtStepsTextSize, mDrawablePadding, mDrawableOffset);
		mMonthCounterBarChart.setDrawable(mDrawable);
		mMonthCounterBarChart.init(mWidth, mHeight, X_CUTUP_COUNT, SHOW_CUTUP_COUNT, mXLabels);
		// The stored "steps_target" preference, or 10000 when it is absent.
		mMonthCounterBarChart.setDottedLineY(Utils.getValueFromSharedpreference(mContext, "steps_target", 10000));

		mMonthCounterBarChart.draw(canvas);
		
		//绘制下层图像
		if (Utils.mCurSportsType == 0) {		
			//只有当运动状态为运动状态的时候才绘制
			mMonthCounterBarChart.drawBarChart(canvas);
		} else {
			// Sports types other than 0, 1 and 2 draw no data layer.
			if (mIsDraw) {
				if (Utils.mCurSportsType == 2
						|| Utils.mCurSportsType == 1) {
					mMonthCounterBarChart.drawWalkBarChart(canvas);					
				}
			}
		}
				
		//绘制目标
		if (Utils.mCurMonthCounterType == 0) {
			mMonthCounterBarChart.drawSportsTarget(canvas);
		} else if (Utils.mCurMonthCounterType == 1) {
			mMonthCounterBarChart.drawSportsCaloriesTarget(canvas);
		}
		
		// Drawn last so the touch indicator sits on top of every other layer.
		mMonthCounterBarChart.drawDottedLine(canvas, mSatrtX, 0);

	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();  
		float y = event.getY();  
		
        switch (event.getAction()) {  
	        case MotionEvent.ACTION_DOWN:  
        		 // mHeight comes from the last onDraw. Returning false on a down event below it
        		 // means the rest of that gesture is not delivered to this view.
        		 if (y > mHeight) {
        			 return false;
 					} else {
 						updateDottedLine(x, y);
 					}  
	            break;  
	        case MotionEvent.ACTION_MOVE:  
	        	updateDottedLine(x, y);
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:  
            	// Resetting to 0 makes the next frame's drawDottedLine draw nothing when the plot
            	// has a positive left offset.
            	mSatrtX = 0;
            	postInvalidate();          	
	            break;  
        }
		// Returning true keeps move and up events coming for the gesture.
		return true;		
	}
	
	/**
	 * Truncates the touch point to whole pixels, then uses postInvalidate, which may be called
	 * from any thread.
	 */
	private void updateDottedLine(float x, float y) {
		int startX = (int) x;
		int startY = (int) y;
		
		mSatrtX = startX;  
		mStartY = startY;
		
		postInvalidate();  
	}
}
