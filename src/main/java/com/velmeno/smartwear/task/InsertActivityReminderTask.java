/*
 * Replaces the stored activity-reminder settings with mInfo on a background thread. doInBackground
 * opens its own DBAdapter and counts the existing rows. It calls the delete only when that count
 * is above zero, then inserts the new record, closes the database and returns the caller's task id
 * unchanged.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.ActivityReminderInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class InsertActivityReminderTask extends BaseAsyncTask{
	
	private static final String TAG = InsertActivityReminderTask.class.getSimpleName();
	
	/**
	 * Built from the Context in the constructor, then opened and closed within the single path of
	 * doInBackground.
	 */
	private DBAdapter mDB;
	private String mTaskId;
	private ActivityReminderInfo mInfo;
	
	public InsertActivityReminderTask(Context context, String taskId, ActivityReminderInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryActivityReminderInfo();
		// A null cursor counts as zero rows, so the delete below is skipped.
		int coun = cursor == null ? 0 : cursor.getCount();
		if(cursor != null) {
			cursor.close();
		}
		Log.d(TAG, "count: " + coun);
		
		if(coun != 0) {
			long result = mDB.deleteActivityReminderInfo();
			Log.d(TAG, "result: " + result);
		}
		
		mDB.insertActivityReminderInfo(mInfo);
		
		mDB.close();
		return mTaskId;
	}

}
