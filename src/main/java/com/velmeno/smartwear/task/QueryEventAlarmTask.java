/*
 * Reads all stored event alarms into the caller's mEventAlarmInfo list on a background thread.
 * When rows exist, the list is cleared and refilled with one EventAlarmInfo per row (time, name
 * and repeat days), and the task returns mTaskId. With no rows or a null cursor, the list is not
 * touched and "fail" is returned.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

import java.util.ArrayList;

public class QueryEventAlarmTask extends BaseAsyncTask {

	private static final String TAG = QueryEventAlarmTask.class.getSimpleName();
	
	private DBAdapter mDB;
	private String mTaskId;
	private ArrayList<EventAlarmInfo> mEventAlarmInfo;

	public QueryEventAlarmTask(Context context, String taskId, ArrayList<EventAlarmInfo> eventAlarmInfo, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mEventAlarmInfo = eventAlarmInfo;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryEventAlarmInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		if(count != 0) {
			// Cleared only on this path. After success the list holds exactly the rows read; after
			// "fail" it keeps its old contents.
			mEventAlarmInfo.clear();
			while(cursor.moveToNext()) {
				// A new object per row, so list entries do not share state.
				EventAlarmInfo mInfo = new EventAlarmInfo();
				int eventTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME));
				String eventName = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME));
				String repeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS));
				
				mInfo.setEventTime(eventTime);
				mInfo.setEventName(eventName);
				mInfo.setRepeatDays(repeatDays);
				mEventAlarmInfo.add(mInfo);
			}
			
			cursor.close();
			mDB.close();
			return mTaskId;
		} else {
			if(cursor != null) cursor.close();
			mDB.close();
			return "fail";
		}
	}

}
