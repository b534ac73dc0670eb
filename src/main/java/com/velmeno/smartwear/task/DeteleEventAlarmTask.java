/*
 * Removes one event alarm from the local database on a background thread, and returns the task ID
 * as its result whatever the delete did. Before deleting, it reads all event alarms only to log
 * how many there are.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class DeteleEventAlarmTask extends BaseAsyncTask {



	@SuppressWarnings("unused")
	private static final String TAG = "DeteleEventAlarmTask";

	private String mTaskId;
	private EventAlarmInfo mInfo;
	private DBAdapter mDB;

	public DeteleEventAlarmTask(Context context, String taskId,
			EventAlarmInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		mDB.open();

		// The cursor is used only for the logged count and is closed at once. The delete below
		// runs even when the count is zero.
		Cursor cursor = mDB.queryEventAlarmInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		Log.d(TAG, "count: " + count);
		if (cursor != null) {
			cursor.close();
		}

		mDB.deleteEventAlarm(mInfo);
		mDB.close();

		return mTaskId;
	}

}
