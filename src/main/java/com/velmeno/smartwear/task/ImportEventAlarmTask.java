/*
 * Replaces the stored event alarms with the given list on a background thread. When the table
 * already holds rows they are deleted first, and then the list is imported, so afterwards the
 * table matches the list. The task ID is returned as the result in every case.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

import java.util.ArrayList;

public class ImportEventAlarmTask extends BaseAsyncTask {
	
	private static final String TAG = "InsertEventAlarmTask";
	
	private String mTaskId;
	private ArrayList<EventAlarmInfo> mInfo;
	private DBAdapter mDB;
	
	public ImportEventAlarmTask(Context context, String taskID,
			ArrayList<EventAlarmInfo> info, DBEventListener listener) {
		super(listener);
		this.mTaskId = taskID;
		this.mInfo = info;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {

		mDB.open();

		Cursor cursor = mDB.queryEventAlarmInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		if (cursor != null) {
			cursor.close();
		}
		Log.d(TAG, "count: " + count);

		// The delete is skipped when no rows exist, or when the query gives no cursor, because a
		// null cursor counts as zero rows.
		if (count != 0) {

			long result = mDB.deleteEventAlarmInfo();
			Log.d(TAG, "result: " + result);
		} 

		// The import runs whether or not the delete step ran.
		mDB.importEventAlarmInfo(mInfo);

		mDB.close();

		return mTaskId;
	}

}
