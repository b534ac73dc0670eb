/*
 * Renders a month of daily step or calorie records onto a Canvas, either as vertical bars or as a
 * line of points joined by segments. It also draws a dashed touch indicator with a value bubble.
 * Utils.mCurMonthCounterType selects the measure in each draw method: 0 uses steps and 1 uses
 * calories. The owning view calls drawBarChart or drawWalkBarChart depending on the sports type. A
 * day d maps to x = mOffsetXToScreen + (d - 1) * mXScaleLen, and a value maps to a height above
 * mBaseLine through the superclass's sportsToHeight or caloriesToHeight. mIsOnlyShowOneMax is
 * reset at the start of each chart pass so that only the first record equal to the month maximum
 * gets a text label.
 */
package com.velmeno.smartwear.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MonthCounterBarChart extends MonthCounterChart {
	
	private static final String TAG = "MonthCounterBarChart";
	
    private boolean mIsOnlyShowOneMax;//是否只显示一个最大值
    /**
     * Bubble geometry written by drawThumbBitmap and setDrawable just before drawDottedLine reads
     * it. mDrawableStartY also serves as the bubble text baseline.
     */
    private float mDrawableTextWidth;
    private float mDrawableLeft;
    private float mDrawableTop;
    private int mDrawableWidth;
    private int mDrawableHeight;
    private int mTextHeight;
    private float mDrawableStartX;
    private float mDrawableStartY;
   
    /**
     * Holds the text from the last setDrawable call, and keeps it when the counter type is neither
     * 0 nor 1.
     */
    private String mDrawableText = "";
	
	/**
	 * Bar mode draws one vertical line per record, from the baseline up to its scaled value, and
	 * marks the maximum with a raised circle and a label. Example: day 5 with mOffsetXToScreen 20
	 * and mXScaleLen 10 gives x = 20 + 4 * 10 = 60.
	 */
	@Override
	protected void drawBarChart(Canvas canvas) {
		int size = mList == null ? 0 : mList.size();
		// Cleared per pass so the maximum label can be drawn once in this frame.
		mIsOnlyShowOneMax = false;
		
		for (int i = 0; i < size; i++) {
			StepsInfo info = mList.get(i);
			int day = info.getDayOfMonth();
			int strps = info.getDaySteps();
			int calories = info.getDayCalories();
			float offset = sportsToHeight(strps);
			
			if (Utils.mCurMonthCounterType == 0) {
				float x = mOffsetXToScreen + (day - 1) * mXScaleLen;
				float y = mBaseLine - offset;
				drawBarChart(canvas, x, y, mBarChartPaint);
				drawMaxStepsCircle(canvas, x, y, strps, day, mMaxStepsMonth, mStepsUnit, mCircleFillPaint);
			} else if (Utils.mCurMonthCounterType == 1) {
				float x = mOffsetXToScreen + (day - 1) * mXScaleLen;
				float y;
				// Calories of zero or less give a zero-length bar on the baseline without calling
				// caloriesToHeight.
				if (calories <= 0) {
					y = mBaseLine;
				} else {
					offset = caloriesToHeight(calories);
					y = mBaseLine - offset;
				}
				drawBarChart(canvas, x, y, mCaloriesBarChartPaint);
				drawMaxStepsCircle(canvas, x, y, calories, day, mMaxCaloriesMonth, mCaloriesUnit, mCaloriesCircleFillPaint);
			}
		}
	}
	
	/**
	 * Line mode draws in layers: bars over a padded day range, a baseline lead-in for the days
	 * before the first record, segments between neighbouring days with maximum markers, and
	 * finally the point circles. With no records it only draws hollow points on the baseline for
	 * every day of the month.
	 */
	@Override
	protected void drawWalkBarChart(Canvas canvas){
	    Log.d(TAG, "drawWalkBarChart.");
		
		float x;
		float y;
		
		int strps = 0;
		int calories = 0;
		int size = mList == null ? 0 : mList.size();
		float offset = 0;
		
		Log.d(TAG, "mDays: " + mDays);
		Log.d(TAG, "size: " + size);
		mIsOnlyShowOneMax = false;
		if (size != 0) {
			List<StepsInfo> list = new ArrayList<>();
			// Fills list with one entry per day, from the first record's day to the last record's
			// day plus 12, capped at mDays.
			restructuringList(mList, list);
			
			int listSize = 0;

			listSize = list == null ? 0 : list.size();
			
			for (int i = 0; i < listSize; i++) {
				StepsInfo info = list.get(i);				
				int day = info.getDayOfMonth();
				strps = info.getDaySteps();				
				calories = info.getDayCalories();
				x = mOffsetXToScreen + (day - 1) * mXScaleLen;
				offset = sportsToHeight(strps);
				
				if (Utils.mCurMonthCounterType == 0) {
					y = mBaseLine - offset;
					drawBarChart(canvas, x, y, mCirclePaintWalkOrRun);
				} else if (Utils.mCurMonthCounterType == 1) {
					offset = caloriesToHeight(calories);
					y = mBaseLine - offset;
					drawBarChart(canvas, x, y, mCaloriesCirclePaintWalkOrRun);
				}
			}			
			
			StepsInfo firstInfo = list.get(0);
			int Lastday = firstInfo.getDayOfMonth();
			
			// Covers the days before the first padded day. Example: a first day of 4 draws hollow
			// points at days 1 to 3 on the baseline, then a segment from day 3 at the baseline up
			// to day 4's point.
			if (Lastday > 1) {
				int y1 = firstInfo.getDaySteps();
				int y2 = firstInfo.getDayCalories();
				
				int oldPointCount = Lastday - 1;
			
				float strpsOffset = sportsToHeight(y1);
					
				if (Utils.mCurMonthCounterType == 0) {					
					// A value of 0 and a height of 0 put the segment's start on the baseline at
					// day Lastday - 1.
					drawLineToCircle(canvas, oldPointCount, 0, 0, Lastday, y1, strpsOffset, mMaxStepsMonth, mLinePaint);
					drawCircle(canvas, Lastday, mLinePaint, mCircleWalkOrRunPaint, true);
				} else if (Utils.mCurMonthCounterType == 1) {
					float calOffset = caloriesToHeight(y2);
					drawLineToCircle(canvas, oldPointCount, 0, 0, Lastday, firstInfo.getDayCalories(), calOffset, mMaxCaloriesMonth, mCaloriesLinePaint);
					drawCircle(canvas, Lastday, mCaloriesLinePaint, mCaloriesCircleFillPaint, true);
				}	
			}
			
			for (int i = 0; i < listSize; i++) {
				
				StepsInfo info = list.get(i);				
				int day = info.getDayOfMonth();
				strps = info.getDaySteps();				
				calories = info.getDayCalories();
				x = mOffsetXToScreen + (day - 1)* mXScaleLen;
				
				offset = sportsToHeight(strps);
				if (Utils.mCurMonthCounterType == 1) {
					offset = caloriesToHeight(calories);				
				}
				y = mBaseLine - offset;
				
				// The last entry has no successor, so only its maximum marker is considered.
				if (i  + 1 < listSize) {
					StepsInfo info2 = list.get(i  + 1);				
					int day2 = info2.getDayOfMonth();
					int strps2 = info2.getDaySteps();				
					int calories2 = info2.getDayCalories();
					float offset2 = sportsToHeight(strps);	
					int calories3 = calories;
					
					float offset3;
					float offset4;
					if (Utils.mCurMonthCounterType == 0) {
						offset3 = sportsToHeight(strps2);
						
						drawLineToCircle(canvas, day, strps, offset2, day2, strps2, offset3, mMaxStepsMonth, mLinePaint);
					} else if (Utils.mCurMonthCounterType == 1) {
						offset4 = caloriesToHeight(calories3);
						offset3 = caloriesToHeight(calories2);
						
						drawLineToCircle(canvas, day, calories, offset4, day2, calories2, offset3, mMaxCaloriesMonth, mCaloriesLinePaint);
					}				
				}
				
				if (Utils.mCurMonthCounterType == 0) {
					drawMaxStepsCircle(canvas, x, y, strps, day, mMaxStepsMonth, mStepsUnit, mCircleFillPaint);
				} else if (Utils.mCurMonthCounterType == 1) {
					drawMaxStepsCircle(canvas, x, y, calories, day, mMaxCaloriesMonth, mCaloriesUnit, mCaloriesCircleFillPaint);
				}	
			}
			
			// Runs after all segments are drawn so the point circles cover segment ends. Entries
			// equal to the nonzero maximum are skipped because drawMaxStepsCircle has already
			// marked them.
			for (int i = 0; i < listSize; i++) {
				StepsInfo info = list.get(i);				
				int day = info.getDayOfMonth();
				strps = info.getDaySteps();				
				calories = info.getDayCalories();
				
				if (Utils.mCurMonthCounterType == 0) {
					if (mMaxStepsMonth != 0 && strps == mMaxStepsMonth) {
						continue;
					}
				} else if (Utils.mCurMonthCounterType == 1) {
					if (mMaxCaloriesMonth != 0 && calories == mMaxCaloriesMonth) {
						continue;
					}
				}	
				

				offset = sportsToHeight(strps);
				if (Utils.mCurMonthCounterType == 1) {
					
					offset = caloriesToHeight(calories);				
				}
				
				if (Utils.mCurMonthCounterType == 0) {
					drawCircleBarChart(canvas, day, strps, offset, mCircleWalkOrRunPaint);
				} else if (Utils.mCurMonthCounterType == 1) {
					
					drawCircleBarChart(canvas, day, calories, offset, mCaloriesCircleWalkOrRunPaint);
				}	
			}
	
		} else {		
			// No records: hollow points across all mDays days.
			if (Utils.mCurMonthCounterType == 0) {
				drawCircle(canvas, mDays, mLinePaint, mCircleFillPaint, false);
			} else if (Utils.mCurMonthCounterType == 1) {
				drawCircle(canvas, mDays, mCaloriesLinePaint, mCaloriesCircleFillPaint, false);
			}		
		}
	}
	
	/**
	 * Draws a baseline segment from day 1 to day `days` and a hollow point at each day from 1 to
	 * `days`. With isCheck true the given day is the first recorded day, and stepping back one
	 * leaves it out when it lies within the month. With isCheck false all `days` points are drawn.
	 */
	private void drawCircle(Canvas canvas, int days, Paint firstPaint, Paint circlePaint, boolean isCheck) {
		
		if (isCheck) {
			if (days <= mDays) {
				days = days - 1;
			}
		} 
		canvas.drawLine(mOffsetXToScreen, mBaseLine, mOffsetXToScreen + (days - 1) * mXScaleLen, mBaseLine, firstPaint);

		for (int i = 1; i <= (days - 1) + 1; i++) {        		
    		float x = mOffsetXToScreen + (i - 1)* mXScaleLen;
    		float y = mBaseLine;
			canvas.drawCircle(x, y, mCircleWalkOrRunRadius, circlePaint);
			//填充白色
			canvas.drawCircle(x, y, mCircleWalkOrFillRadius, mCircleWhiteFillPaint);
    	}
	}
	
	/**
	 * A positive value first gets a white disc of radius mCircleWalkOrRunRadius +
	 * mCircleWalkOrRunWidth, then the coloured circle on top, giving a white halo over the
	 * segments beneath. Zero or a negative value gets the coloured circle covered by a white disc
	 * of mCircleWalkOrFillRadius.
	 */
	private void drawCircleBarChart(Canvas canvas, int day, int strps, float offset, Paint paint) {
		float x = mOffsetXToScreen + (day - 1)* mXScaleLen;
		float y = mBaseLine - offset;
		
		if (strps > 0) {
			
			canvas.drawCircle(x, y, mCircleWalkOrRunRadius + mCircleWalkOrRunWidth, mCircleWhiteFillPaint);		
			canvas.drawCircle(x, y, mCircleWalkOrRunRadius, paint);
		} else {			
			canvas.drawCircle(x, y, mCircleWalkOrRunRadius, paint);
			canvas.drawCircle(x, y, mCircleWalkOrFillRadius, mCircleWhiteFillPaint);
		}
	}
	
	/**
	 * Joins two day points. An end whose value equals the nonzero maximum is raised by
	 * mCircleRadius so the segment meets the centre of the raised circle that drawMaxStepsCircle
	 * draws there.
	 */
	private void drawLineToCircle(Canvas canvas, int day1, int strps1, float maxps1, int day2, int strps2, float maxps2, int maxSteps, Paint linePaint) {
		float x = mOffsetXToScreen + (day1 - 1)* mXScaleLen;
		float y = mBaseLine - maxps1;
		
		if (maxSteps != 0) {
			if (strps1 == maxSteps) {
				y = y - mCircleRadius;				
			}
		}
		
		float x2 = mOffsetXToScreen + (day2 - 1)* mXScaleLen;
		float y2 = mBaseLine - maxps2;
		
		if (maxSteps != 0) {
			if (strps2 == maxSteps) {
				y2 = y2 - mCircleRadius;				
			}
		}
		
		canvas.drawLine(x, y, x2, y2, linePaint);
	}


	
	/**
	 * Screen y grows downward, so a positive height puts y above mBaseLine.
	 */
	private void drawBarChart(Canvas canvas, float x, float y, Paint paint) {
		canvas.drawLine(x, mBaseLine, x, y, paint);
	}
	
	/**
	 * Marks a value equal to the nonzero month maximum with two circles centred mCircleRadius
	 * above its point. For the first such value in a pass it also draws a label of the value plus
	 * the unit. A maximum of zero never matches, so an all-zero month gets no marker.
	 */
	private void drawMaxStepsCircle(Canvas canvas, float x, float y, int strps, int day, int maxSteps, String unit, Paint circleFillPaint) {
		if (maxSteps != 0 && strps == maxSteps) {
				
				canvas.drawCircle(x, y - mCircleRadius, mBarChatWidth, mCirclePaint);
				canvas.drawCircle(x, y - mCircleRadius, mCircleRadius + mCircleWalkOrRunWidth, circleFillPaint);
				
				String strMaxSteps = Integer.toString(strps) + unit;
				// Day 1 is left-aligned and the last day right-aligned so the label stays inside
				// the chart edges. The alignment stays set on the shared mGraduateTextPaint after
				// return.
				if (!mIsOnlyShowOneMax) {		
					if (day == 1) {						
						mGraduateTextPaint.setTextAlign(Paint.Align.LEFT);						
					} else if (day == mDays) {						
						mGraduateTextPaint.setTextAlign(Paint.Align.RIGHT);						
					} else {						
						mGraduateTextPaint.setTextAlign(Paint.Align.CENTER);
					}	
					// Example: y 200, mBarChatWidth 12, mCircleRadius 5 and mOffset1 5 give a
					// baseline of 200 - 12 - 14 - 5 = 169.
					canvas.drawText(strMaxSteps, x, y - mBarChatWidth - (mBarChatWidth - mCircleRadius) * 2 - mOffset1, mGraduateTextPaint);
					
					mIsOnlyShowOneMax = true;	
				}			
    	} else {
    		
    		// A zero value in a nonzero sports type is drawn as a ring on its point.
    		if (strps == 0 && Utils.mCurSportsType != 0) {
    			//画出虚像步数的图像
				canvas.drawCircle(x, y, mCircleWalkOrRunRadius, mCaloriesCircleWalkOrRunPaint);
				//填充白色
				canvas.drawCircle(x, y, mCircleWalkOrFillRadius, mCircleWhiteFillPaint);
    		}
    	}
	}
	
	/**
	 * Reads records from `dest` and appends to `src` one new StepsInfo per day, from dest's first
	 * day through its last day plus 12, capped at mDays. Steps and calories are copied where a
	 * record matches the day. `dest` must be non-empty and ordered by day, because only its first
	 * and last entries set the range. Example: records for days 3 and 10 give days 3 to 22 with
	 * mDays 30, and days 3 to 15 with mDays 15. Days without a record keep a fresh StepsInfo's
	 * values, and when several records share a day the last one wins.
	 */
	private void restructuringList(List<StepsInfo> dest, List<StepsInfo> src) {
		
		int size = dest.size();
		int startX = dest.get(0).getDayOfMonth();
		int endX = dest.get(size - 1).getDayOfMonth();
		
		if (endX + 12 <= mDays) {
			endX = endX + 12;
		} else {
			// This branch sets endX to exactly mDays.
			int offset = (mDays - endX);
			endX = endX + offset;
			 
		}
		
		for (int i = startX; i <= endX; i++) {
			StepsInfo info = new StepsInfo();
			info.setDayOfMonth(i);
			src.add(info);
		}
		
		int size1 = 0;
		size1 = src == null ? 0 : src.size();
		
		for (int j = 0; j < size1; j++) {
			for (int k = 0; k < dest.size(); k++) {
				StepsInfo info1 = dest.get(k);
				StepsInfo info2 = src.get(j);
				
				int day1 = info1.getDayOfMonth();
				int day2 = info2.getDayOfMonth();
				int steps = info1.getDaySteps();
				int calories = info1.getDayCalories();
								
				if (day2 == day1) {
					info2.setDayCalories(calories);
					info2.setDaySteps(steps);
				}
			}
		}

	}
	
	@Override
	protected void drawRunChart(Canvas canvas) {
		
	}
	
	
	/**
	 * 画虚线
	 * @param canvas 画布
	 * @param x canvas x坐标
	 */
	@Override
	protected void drawDottedLine(Canvas canvas, int x, int y) {
		
		Path path = new Path();
		float stepsX = 0;
		List<float[]> valueList = new ArrayList<float[]>();
		
		// Nothing is drawn when there are no records or when x lies outside the plot. An x of 0,
		// which the view passes after a touch ends, is rejected whenever mOffsetXToScreen is
		// positive.
		if ((mList == null || mList.isEmpty())
				|| x < mOffsetXToScreen
				|| x > mCanvasWidth - mOffsetXToScreen) {
			return;
		}
		path.moveTo(x, mBaseLine);
		path.lineTo(x, mBubbleIconHeight);	
		// Dashes of 3 on and 1 off with phase 1. The effect stays set on the shared
		// mDottedLinePaint.
		PathEffect effects = new DashPathEffect(new float[]{3, 1, 3, 1}, 1);
		mDottedLinePaint.setPathEffect(effects);
		canvas.drawPath(path, mDottedLinePaint);
		
		boolean isInStepsArea = false;
		
		
		int listSize = 0;
		
		listSize = mList == null ? 0 : mList.size();
		
		for (int k = 0; k < listSize; k++) {
			StepsInfo info = mList.get(k);
			int day = info.getDayOfMonth();
			stepsX = mOffsetXToScreen + (day - 1) * mXScaleLen;
			// Hit test on the day's column, half a bar width either side; the first match wins.
			// Example: stepsX 60 with width 12 accepts x from 54 to 66.
			if (x >= Math.floor(stepsX - mBarChatWidth / 2)
					&& x <= Math.round(mBarChatWidth / 2 + stepsX)) {
				isInStepsArea = true;
				setDrawable(canvas, x, info);
				drawThumbBitmap(canvas, x, mDrawableTextWidth);
				canvas.drawText(mDrawableText, mDrawableStartX, mDrawableStartY,
							mDottedLinePaint);
				break;
			}
		}
		
        // Between columns the bubble shows 0, centred on x.
        if (!isInStepsArea) {
        	int strps = 0;
			String strText = Integer.toString(strps);
			float textWidth = mDottedLinePaint.measureText(strText);
			drawThumbBitmap(canvas, x, textWidth);

			canvas.drawText(Integer.toString(strps), x - textWidth
							/ 2, mDrawableStartY, mDottedLinePaint);
		}
	}
	
	/**
	 * Sizes the bubble around text of the given width centred on x, and sets the text baseline.
	 * Example: x 100, textWidth 40, padding 5, mBubbleIconHeight 60 and text size 12 give left 75,
	 * top 38, width 50, height 22, and baseline 60 - 11 + 5 = 54.
	 */
	private void drawThumbBitmap(Canvas canvas, float x, float textWidth) {
		mDrawableLeft = x - textWidth / 2 - mDrawablePadding;
				
		mDrawableTop = mBubbleIconHeight - mStepsTextSize - mDrawablePadding * 2;

		mDrawableWidth = (int)(mDrawablePadding * 2 + textWidth); 
		mDrawableHeight = mStepsTextSize + mDrawablePadding * 2;
		
		mTextHeight =  mBubbleIconHeight - mDrawableHeight / 2
						+ mDrawableOffset;
		mDrawableStartY = mTextHeight;
		drawThumbBitmap(canvas, mDrawable, mDrawableLeft, mDrawableTop,
				mDrawableWidth, mDrawableHeight);
	}

	private void drawThumbBitmap(Canvas canvas, Drawable drawable, float left,
			float top, int width, int height) {
		// Float edges are truncated to int bounds.
		drawable.setBounds((int) left, (int) top, (int) (width + left),
				(int) (height + top));
		drawable.draw(canvas);
	}
	
	/**
	 * Computes the bubble text, its width and its left start from the record's steps or calories
	 * without drawing. Example: text 30 wide at x 100 starts at 85.
	 */
	private void setDrawable(Canvas canvas, float x, StepsInfo info) {
		int strpsCount = info.getDaySteps();
		float textWidth;
		if (Utils.mCurMonthCounterType == 0) {
			mDrawableText = Integer.toString(strpsCount);
			textWidth = mDottedLinePaint.measureText(mDrawableText);
			mDrawableTextWidth = textWidth; 
			mDrawableStartX = x - textWidth / 2;
		} else if (Utils.mCurMonthCounterType == 1) {
			int calories = info.getDayCalories();
			String strCalories = Integer.toString(calories);
			mDrawableText = strCalories;
			textWidth = mDottedLinePaint.measureText(strCalories);
			mDrawableTextWidth = textWidth; 
			mDrawableStartX = x - textWidth / 2;
		}
	}

}
