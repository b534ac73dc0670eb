/*
 * Builds one daily summary per distinct date in a date range. It reads the range once to collect
 * dates, then queries each date's rows, optionally filtered by mType. For each date it sums the
 * steps and turns the walking and running sums into calories through Utils. Summaries are appended
 * to the caller's list. The method returns mTaskId, a type-specific fail id when a filtered query
 * leaves the list empty, or "fail" when mType is 0 and the range is empty. mCursor is reused
 * throughout, and each cursor is closed before the next one replaces it.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryOneMonthStepsTask extends BaseAsyncTask {
	
	private static final String TAG="QueryOneMonthStepsTask";

	private String mTaskId;
	private Context mContext;
	private DBAdapter mDB;

	private List<StepsInfo> mList;
	private Cursor mCursor;
	/**
	 * Keeps each date once, in the order the range cursor first returns it, so a date with several
	 * rows still yields a single summary.
	 */
	private Set<Long> mLinkedSet = Collections.synchronizedSet(new LinkedHashSet<Long>());

	private long mStartDate;
	private long mEndDate;
	/**
	 * 0 means no sports-type filter, so the per-day queries use the one-argument overload. Any
	 * other value goes to the filtered overload, and the values 1 and 2 also pick the fail ids
	 * further down.
	 */
	private int mType;
	

	public QueryOneMonthStepsTask(Context context, String taskId, List<StepsInfo> list,
			long startDate,long endDate,int type, DBEventListener listener) {
		super(listener);
		
		this.mContext = context;
		this.mTaskId = taskId;
		this.mList = list;
		this.mStartDate = startDate;
		this.mEndDate=endDate;
		this.mType=type;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		mDB.open();
		mCursor=mDB.queryOneMonthSteps(mStartDate,mEndDate);
		int count = mCursor == null ? 0 : mCursor.getCount();
		Log.d(TAG, "count: " + count);
		// With mType 0, an empty range goes straight to "fail". With a filter set, this branch
		// runs even when count is 0, and the result then depends on the list size checked below.
		if (mType!=0 || count != 0) {
			while (mCursor.moveToNext()) {
				
				long date=mCursor.getLong(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
				Log.d(TAG,"date: "+date);
				mLinkedSet.add(date);
			}
			
			Iterator<Long> it=mLinkedSet.iterator();
			while (it.hasNext()) {
				long date=it.next();
				Log.i(TAG, "mType: "+mType);
				// Closes the previous cursor before mCursor is reassigned. On the first pass that
				// is the range cursor, and afterwards it is the previous day's cursor, so none is
				// left open.
				if (mCursor != null) {
					mCursor.close();
				}
				if (mType==0) {
					mCursor=mDB.queryOnedaySteps(date);
				} else {
					mCursor=mDB.queryOnedaySteps(date, mType);
				}
				
				int size = mCursor== null ? 0 : mCursor.getCount();
				Log.d(TAG,"size: "+size);
				// A date whose per-day query returns no rows, for example no rows of the filtered
				// type, adds no entry to mList.
				if (size != 0) {
					
					StepsInfo stepInfo=new StepsInfo();
					int dayOfMonth=Utils.getDayOfMonth(date);
					stepInfo.setDayOfMonth(dayOfMonth);//这里使用dayOfMonth的原因：一月中的第一天值为1，第二天值为2，直到本月最后一天
					
					int dayWalkSteps=0;//每天各个时间段步行的步数
					int dayRunSteps=0;//每天各个时间段跑步的步数
					
					int dayCalories=0;
					int daySteps=0;//每天步数
					while (mCursor.moveToNext()) {
						int sportsType=mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));
						int oneDaySteps=mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));
						Log.d(TAG, "steps: "+oneDaySteps);
						Log.d(TAG, "type: "+sportsType);
						
						// Rows of sports type 2 feed the walk tally and rows of type 1 the run
						// tally. Rows of any other type count toward daySteps but add no calories.
						// For example, rows (2, 300), (1, 500) and (0, 40) give walk 300, run 500
						// and daySteps 840.
						if (sportsType==2) {
							dayWalkSteps+=oneDaySteps;
						} else if (sportsType==1) {
							dayRunSteps+=oneDaySteps;
						}
						daySteps+=oneDaySteps;
					}
					
					//计算各个时间段的消耗卡路里
					int dayWalkCalories=Utils.getWalkCalories(dayWalkSteps);
					int dayRunCalories=Utils.getRunCalories(dayRunSteps);
					dayCalories=dayWalkCalories+dayRunCalories;
					stepInfo.setDayCalories(dayCalories);
					stepInfo.setDaySteps(daySteps);//各个时间段步数之和
					
					Log.d(TAG,"stepsCount: "+daySteps);
					mList.add(stepInfo);
				}
			}
			
			
			if (mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();
			
			String taskId;
			// Counts the whole list, including any entries the caller already put in it, so a
			// prefilled list never leads to the fail ids.
			int resultCount=mList==null ? 0 : mList.size();
			if (mType==2 && resultCount==0) {
				taskId="query_steps_walk_fail";
			} else if (mType==1 && resultCount==0) {
				taskId="query_steps_run_fail";
			} else {
				taskId=mTaskId;
			}
			
			return taskId;
		} else {
			
			if (mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();
			
			return "fail";
		}
	}
}
