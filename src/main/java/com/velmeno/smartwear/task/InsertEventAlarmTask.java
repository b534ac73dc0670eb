/*
 * Saves one event alarm on a background thread. doInBackground opens a DBAdapter, reads and logs
 * how many alarm rows exist, and inserts mInfo. It then closes the database and returns the task
 * id.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class InsertEventAlarmTask extends BaseAsyncTask {
	
	private static final String TAG = InsertEventAlarmTask.class.getSimpleName();
	
	private DBAdapter mDB;
	private String mTaskId;
	private EventAlarmInfo mInfo;

	public InsertEventAlarmTask(Context context, String taskId, EventAlarmInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryEventAlarmInfo();
		int coun = cursor == null ? 0 : cursor.getCount();
		if (cursor != null) {
			cursor.close();
		}
		Log.d(TAG, "count: " + coun);
		
		// No delete comes before this insert, so alarm rows that are already stored stay in place.
		mDB.insertEventAlarmInfo(mInfo);
		
		mDB.close();
		return mTaskId;
	}

}
