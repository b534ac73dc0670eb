/*
 * Writes the given EventAlarmInfo for the given time through the adapter and always returns
 * mTaskId. The row count read first is only logged and affects neither the update nor the result.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class UpdateEventAlarmTask extends BaseAsyncTask {

	private static final String TAG = "UpdateEventAlarmTask";

	private String mTaskId;
	private DBAdapter mDB;
	private EventAlarmInfo mInfo;
	/**
	 * The time key passed to updateEventAlarm together with mInfo.
	 */
	long time;

	public UpdateEventAlarmTask(Context context, String taskId,long time,EventAlarmInfo info, DBEventListener listener) {
		super(listener);
		this.mTaskId = taskId;
		this.mInfo = info;
		this.time=time;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		
		mDB.open();
		Cursor cursor=mDB.queryEventAlarmInfo();
		int count=(cursor==null ? 0 : cursor.getCount());
		// Closed right away, because only the row count is used.
		if (cursor != null) {
			cursor.close();
		}
		Log.d(TAG,"count: "+count);
		
		// Any result from updateEventAlarm is not read, so the returned id never depends on it.
		mDB.updateEventAlarm(time,mInfo);//更新事件提醒
		mDB.close();
		
		return mTaskId;
	}

}
