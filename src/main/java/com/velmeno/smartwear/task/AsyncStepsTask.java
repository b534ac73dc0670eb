/*
 * Reads the steps rows for one date and end time from the local database on a background thread,
 * and appends each row as a StepsInfo to the list the caller passed in. DBTaskUtils.asyncStepsInfo
 * builds and starts this task. The result string reaches the listener through
 * BaseAsyncTask.onPostExecute. It is the task ID when at least one row was read, and
 * "async_steps_fail" when the query gives no cursor or no rows. The caller should read the list
 * only after the listener reports the task ID, because rows are added on the worker thread.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

import java.util.List;

public class AsyncStepsTask extends BaseAsyncTask {

	@SuppressWarnings("unused")
	private static final String TAG = "AsyncStepsTask";
	private String mTaskId;
	private DBAdapter mDB;
	private List<StepsInfo> mList;
	private long mDate;
	private int mEndTime;

	/**
	 * Only stores the arguments and creates the adapter. The database is opened later, in
	 * doInBackground, on the worker thread.
	 */
	public AsyncStepsTask(Context context, String taskId, List<StepsInfo> list,
			long date, int endTime, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mList = list;
		mDate = date;
		mEndTime = endTime;
		mListener = listener;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		mDB.open();

		Cursor cursor = mDB.queryAsyncSteps(mDate,mEndTime);
		// A null cursor counts as zero rows, so the else branch below always works with a non-null
		// cursor.
		int count = cursor == null ? 0 : cursor.getCount();

		Log.d("AsyncStepsTask", "count: " + count);

		if (count == 0) {

			if (cursor != null) {
				cursor.close();
			}
			mDB.close();
			// On the failure path the cursor and the database are both closed before returning,
			// and the caller's list is left untouched.
			return "async_steps_fail";

		} else {
			// A fresh cursor sits before its first row, so moveToNext visits every row exactly
			// once, in the order the query returned them.
			while (cursor.moveToNext()) {
				StepsInfo stepsInfo = new StepsInfo();
				// 通过Cursor获取对应的值
				long date = cursor.getLong(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));

				int stepsType = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS_TYPE));

				int index = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_INDEX));
				int sportsType = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));

				int startTime = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_START_TIME));
				int endTime = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_END_TIME));
				int steps = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));

				int isAsync = cursor.getInt(cursor
						.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC));

				// 设置值
				Log.d("AsyncStepsTask", "date: " + date);
				Log.d("AsyncStepsTask", "startTime: " + startTime);
				Log.d("AsyncStepsTask", "endTime: " + endTime);
				Log.d("AsyncStepsTask", "steps: " + steps);
				Log.d("AsyncStepsTask", "isAsync: " + isAsync);

				stepsInfo.setDate(date);
				stepsInfo.setStepsType(stepsType);
				stepsInfo.setIndex(index);
				stepsInfo.setSportsType(sportsType);
				stepsInfo.setStartTime(startTime);
				stepsInfo.setEndTime(endTime);
				stepsInfo.setSteps(steps);
				stepsInfo.setIsAsync(isAsync);
				// The list is filled in place and is never cleared first. Entries already in it
				// stay ahead of the new rows.
				mList.add(stepsInfo);
			}
			// 关闭相关对象
			if (cursor != null) {
				cursor.close();
			}

			mDB.close();

			// On success the result is the task ID. The listener can match it against the ID it
			// passed to tell success from "async_steps_fail".
			return mTaskId;
		}
	}
}
