/*
 * Reads the smart alarm settings into the SmartAlarmInfo passed in, then closes the cursor and the
 * adapter. Each row overwrites the same object, so with several rows the last one read wins. The
 * method returns mTaskId when at least one row was found. Otherwise it returns "fail" and leaves
 * mInfo untouched.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.SmartAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class QuerySmartAlarmTask extends BaseAsyncTask {

	private static final String TAG = "QuerySmartAlarmTask";

	private String mTaskId;
	private DBAdapter mDB;

	private SmartAlarmInfo mInfo;

	public QuerySmartAlarmTask(Context context, String taskId, SmartAlarmInfo info,
			DBEventListener listener) {
		super(listener);
		this.mTaskId = taskId;
		this.mInfo = info;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		mDB.open();
		Cursor cursor = mDB.querySmartAlarmInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		Log.d(TAG, "count: " + count);
		if (count != 0) {
			// Every row writes into the single mInfo. For example, rows with alarmTime 420 and
			// then 480 leave 480.
			while (cursor.moveToNext()) {

				int isRmeinder = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_IS_REMINDER));
				int alarmTime = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_ALARM_TIME));
				int aheadOfTime = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_AHEAD_OF_TIME));
				String repeatDays = cursor.getString(cursor
						.getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_REPEAT_DAYS));

				Log.d(TAG, "isRmeinder: " + isRmeinder);
				Log.d(TAG, "intertalTime: " + alarmTime);
				Log.d(TAG, "startTime: " + aheadOfTime);
				Log.d(TAG, "repeatDays: " + repeatDays);

				mInfo.setReminder(isRmeinder);
				mInfo.setAlarmTime(alarmTime);
				mInfo.setAheadOfTime(aheadOfTime);
				// repeatDays is copied as the raw string from its column, with no parsing here.
				mInfo.setRepeatDays(repeatDays);

			}

			// The cursor cannot be null here, because count was non-zero.
			cursor.close();
			mDB.close();

			return mTaskId;

		} else {

			if (cursor != null) cursor.close();
			mDB.close();

			return "fail";
		}

	}

}
