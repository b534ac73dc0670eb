/*
 * Collects step records for a date range on a background thread. The rows of
 * queryOneMonthSteps(mStartDate, mEndDate) are read one by one, and each becomes a StepsInfo
 * holding only its sports type and step count, appended to the caller's mList. Returns mTaskId
 * when the range had rows and "fail" otherwise, closing the cursor and database either way.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

import java.util.List;

public class QueryOneMonthDetailsTask extends BaseAsyncTask {
	
	private static final String TAG = QueryOneMonthDetailsTask.class.getSimpleName();
	
	/**
	 * Held in a field, but opened and closed within one doInBackground run.
	 */
	private Cursor mCursor;
	private Context mContext;
	private List<StepsInfo> mList;
	private DBAdapter mDB;
	private long mStartDate;
	private long mEndDate;
	private String mTaskId;
	
	public QueryOneMonthDetailsTask(Context context, String taskId, List<StepsInfo> list, long startDate, long endDate, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mList = list;
		mStartDate = startDate;
		mEndDate = endDate;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		mCursor = mDB.queryOneMonthSteps(mStartDate, mEndDate);
		
		int count = mCursor == null ? 0 : mCursor.getCount();
		Log.d(TAG, "count: " + count);
		
		if(count != 0) {
			while(mCursor.moveToNext()) {
				StepsInfo info = new StepsInfo();
				int sportsType = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));
				int steps = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));
				
				info.setSportsType(sportsType);
				info.setSteps(steps);
				
				// mList is not cleared first, so entries already in it stay ahead of these.
				mList.add(info);
			}
			
			if(mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();
			return mTaskId;
		} else {
			// A null cursor also comes here, counted as zero rows.
			if(mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();
			return "fail";
		}
	}

}
