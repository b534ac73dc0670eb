/*
 * Copies raw step rows into StepsInfo objects appended to the caller's list, one object per row
 * with no aggregation. mType 0 reads the whole steps table through querySteps, and mType 1 reads
 * only the rows for mDate. The method returns mTaskId when rows were found and "fail" otherwise.
 * The cursor and the adapter are closed on both paths.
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

public class QueryStepsDBTask extends BaseAsyncTask {
	
	private static final String TAG="QueryStepsDBTask";
	
	private String mTaskId;
	private DBAdapter mDB;
	private DBEventListener mListener;
	
	private Cursor mCursor;
	/**
	 * Used only when mType is 1. The full-table query ignores it.
	 */
	private long mDate;
	private int mType;
	private List<StepsInfo> mList;

	public QueryStepsDBTask(Context context, String taskId, List<StepsInfo> list, long date, int type,
			DBEventListener listener) {
		super(listener);
		this.mTaskId = taskId;
		this.mList = list;
		this.mDate = date;
		this.mType = type;
		this.mListener = listener;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		
		mDB.open();
		Log.d(TAG, "mDate: "+mDate);
		Log.d(TAG, "mType: "+mType);
		
		// Any mType other than 0 or 1 runs no query, so mCursor stays null, count is 0, and the
		// task returns "fail".
		if (mType==0) {
			mCursor=mDB.querySteps();
		} else if (mType==1) {
			mCursor=mDB.queryOnedaySteps(mDate);
		}
		
		// A null cursor counts as zero rows, so the read loop never runs on null.
		int count=mCursor==null ? 0 : mCursor.getCount();
		Log.d(TAG, "count: "+count);
		if (count != 0) {

			while (mCursor.moveToNext()) {
				Log.d(TAG, "moveToNext.");

				// One entry per database row, unlike the per-day totals built by
				// QueryOneMonthStepsTask.
				StepsInfo stepsInfo = new StepsInfo();

				long date = mCursor.getLong(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
				int stepsType = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS_TYPE));
				int index = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_INDEX));
				int sportsType = mCursor.getInt(mCursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));
				int startTime = mCursor.getInt(mCursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_START_TIME));
				int endTime = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_END_TIME));
				int steps = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));

				Log.d(TAG, "date: " + date);
				Log.d(TAG, "startTime: " + startTime);
				Log.d(TAG, "endTime: " + endTime);
				Log.d(TAG, "steps: " + steps);

				stepsInfo.setDate(date);
				stepsInfo.setStepsType(stepsType);
				stepsInfo.setIndex(index);
				stepsInfo.setSportsType(sportsType);
				stepsInfo.setStartTime(startTime);
				stepsInfo.setEndTime(endTime);
				stepsInfo.setSteps(steps);

				// Appends after any entries the caller already put in the list; nothing is cleared
				// first.
				mList.add(stepsInfo);
			}
			
			
			if (mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();

			return mTaskId;

		} else {
			
			if (mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();

			return "fail";
		}
		
		
	}

}
