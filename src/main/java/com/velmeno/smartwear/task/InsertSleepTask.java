/*
 * Stores one day's sleep records on a background thread. doInBackground queries the rows for mDate
 * and deletes that day's rows when the query returned at least one. It then inserts mList in a
 * single call. It returns mTaskId, or "insert_sleep_fail" when the insert reports -1, and closes
 * the cursor and database on both paths.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

import java.util.List;

public class InsertSleepTask extends BaseAsyncTask {
	
	private static final String TAG = InsertSleepTask.class.getSimpleName();
	
	private DBAdapter mDB;
	private String mTaskId;
	private List<SleepInfo> mList;
	/**
	 * Day key passed to both the day query and the delete, so only that day's rows are replaced.
	 */
	private long mDate;

	public InsertSleepTask(Context context, String taskId, List<SleepInfo> list, long date, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mList = list;
		mDate = date;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryOnedaySleep(mDate);
		Log.d(TAG, "count: " + cursor.getCount());
		Log.d(TAG, "mDate: " + mDate);
		
		// The day's stored sleep rows are deleted, all in one call, before mList is inserted.
		if(cursor != null && cursor.moveToNext()) {
			long result = mDB.deleteSleep(mDate);
			Log.d(TAG, "result: " + result);
		}
		
		// Here -1 is the failure value; any other result counts as success.
		if(mDB.insertSleep(mList) == -1) {
			if(cursor != null) {
				cursor.close();
			}
			mDB.close();
			return "insert_sleep_fail";
		}
		
		if(cursor != null) {
			cursor.close();
		}
		mDB.close();
		return mTaskId;
	}

}
