/*
 * Replaces the stored smart-alarm settings with mInfo on a background thread. doInBackground
 * counts the existing rows and calls the delete only when there are any. It then inserts the new
 * record, closes the database and returns the task id.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.SmartAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class InsertSmartAlarmTask extends BaseAsyncTask {
	
	private static final String TAG = InsertSmartAlarmTask.class.getSimpleName();
	
	private DBAdapter mDB;
	private String mTaskId;
	private SmartAlarmInfo mInfo;

	public InsertSmartAlarmTask(Context context, String taskId, SmartAlarmInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.querySmartAlarmInfo();
		// A null cursor counts as zero rows. The count is taken before the cursor is closed, so it
		// can still drive the delete check below.
		int coun = cursor == null ? 0 : cursor.getCount();
		Log.d(TAG, "count: " + coun);
		if (cursor != null) {
			cursor.close();
		}
		
		if(coun != 0) {
			long result = mDB.deleteSmartAlarmInfo();
			Log.d(TAG, "result: " + result);
		}
		
		mDB.insertSmartAlarmInfo(mInfo);
		
		mDB.close();
		return mTaskId;
	}

}
