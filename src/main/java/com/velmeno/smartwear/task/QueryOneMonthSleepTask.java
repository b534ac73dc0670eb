/*
 * Builds a per-day sleep summary for a date range on a background thread. doInBackground reads the
 * range query only to gather the distinct day values in first-seen order. It then runs a one-day
 * query for each day and sums the durations of rows whose sleep type is 1 or 2. Each day with rows
 * adds one MonthCounterSleepInfo (day of month plus total) to the caller's mList. The result is
 * mTaskId, or "query_one_month_sleep_fail" when the range was empty or mList ends up empty.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.MonthCounterSleepInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryOneMonthSleepTask extends BaseAsyncTask {
	
	private static final String TAG = QueryOneMonthSleepTask.class.getSimpleName();
	
	private Cursor mCursor;
	private DBAdapter mDB;
	private List<MonthCounterSleepInfo> mList;
	private long mStartDate;
	private long mEndDate;
	private String mTaskId;
	/**
	 * Keeps insertion order and collapses repeated dates, so a day with many rows is queried only
	 * once.
	 */
	private Set<Long> mLinkedSet = Collections.synchronizedSet(new LinkedHashSet<Long>());
	private Context mContext;

	public QueryOneMonthSleepTask(Context context, String taskId, List<MonthCounterSleepInfo> list, long startDate,
			long endDate, DBEventListener listener) {
		super(listener);
		mContext = context;
		mTaskId = taskId;
		mList = list;
		mStartDate = startDate;
		mEndDate = endDate;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		mCursor = mDB.queryOneMonthSleep(mStartDate, mEndDate);
		int count = mCursor == null ? 0 : mCursor.getCount();
		
		Log.d(TAG, "count: " + count);
		
		if(count != 0) {
			// Collect the distinct days that have sleep records
			while(mCursor.moveToNext()) {
				long date = mCursor.getLong(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
				Log.d(TAG, "date: " +date);
				mLinkedSet.add(date);
			}
			
			Iterator<Long> iterator = mLinkedSet.iterator();
			while(iterator.hasNext()) {
				long date = iterator.next();
				
				// mCursor is reused for every query. This closes the range cursor on the first
				// pass and the previous day's cursor after that, before mCursor points at the new
				// query.
				if(mCursor != null) {
					mCursor.close();
				}
				mCursor = mDB.queryOnedaySleep(date);
				int size = mCursor == null ? 0 : mCursor.getCount();
				
				Log.e(TAG, "size: " + size);
				
				if(size != 0) {
					MonthCounterSleepInfo info = new MonthCounterSleepInfo();
					
					int index = Utils.getDayOfMonth(date);
					Log.d(TAG, "index: " + index);
					info.setDayOfMonth(index);
					
					// Sum the durations of sleep types 1 and 2 for this day
					int timeCount = 0;
					while(mCursor.moveToNext()) {
						int sleepType = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_TYPE));
						
						if(sleepType == 1 || sleepType == 2) {
							int startTime = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_START_TIME));
							int endTime = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_END_TIME));
							// Example: a type 1 row from 100 to 160 and a type 2 row from 200 to
							// 260 give 60 + 60 = 120, and a type 3 row between them adds nothing.
							int t = endTime - startTime;
							
							Log.d(TAG, "t: " + t);
							Log.d(TAG, "type: " + sleepType);
							
							timeCount += t;
						}
					}
					
					info.setDaySleepTime(timeCount);
					Log.d(TAG, "timeCount: " + timeCount);
					
					mList.add(info);
				}
			}
			
			if(mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();
			// Counts everything in mList, so entries present before the call also make this a
			// success.
			int size = mList == null ? 0 : mList.size();
			if(size == 0) {
				mDB.close();
				return "query_one_month_sleep_fail";
			} else {
				return mTaskId;
			}
		} else {
			if(mCursor != null) {
				mCursor.close();
			}
			mDB.close();
			return "query_one_month_sleep_fail";
		}
		
	}

}
