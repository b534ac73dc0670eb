/*
 * Loads the activity-reminder settings into the caller's mInfo object on a background thread.
 * doInBackground reads five columns from each row and copies them onto mInfo through its setters,
 * then returns mTaskId. With no rows or a null cursor, mInfo is left untouched and "fail" is
 * returned. The cursor and database are closed on both paths.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.ActivityReminderInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class QueryActivityReminderTask extends BaseAsyncTask {
	
	private static final String TAG = QueryActivityReminderTask.class.getSimpleName();
	
	private DBAdapter mDB;
	private String mTaskId;
	/**
	 * Filled in place, so the caller reads the result from this same object once the task ends.
	 */
	private ActivityReminderInfo mInfo;
	
	public QueryActivityReminderTask(Context context, String taskId, ActivityReminderInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryActivityReminderInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		Log.d(TAG, "count: " + count);
		
		if(count != 0) {
			// Each row overwrites the same fields of mInfo, so with several rows the last one read
			// wins.
			while(cursor.moveToNext()) {
				int isRmeinder = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_IS_REMINDER));
				int intertalTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_INTERVAL_TIME));
				int startTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_START_TIME));
				int endTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_END_TIME));
				String repeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_REPEAT_DAYS));
				
				Log.d(TAG, "isRmeinder: " + isRmeinder);
				Log.d(TAG, "intertalTime: " + intertalTime);
				Log.d(TAG, "startTime: " + startTime);
				Log.d(TAG, "endTime: " + endTime);
				Log.d(TAG, "repeatDays: " + repeatDays);
				
				mInfo.setReminder(isRmeinder);
				mInfo.setIntervalTime(intertalTime);
				mInfo.setStartTime(startTime);
				mInfo.setEndTime(endTime);
				mInfo.setRepeatDays(repeatDays);
			}
			
			cursor.close();
			mDB.close();
			return mTaskId;
		} else {
			if(cursor != null) {
				cursor.close();
			}
			mDB.close();
			return "fail";
		}
	}

}
