/*
 * Loads every sleep row for one date and appends each row as its own SleepInfo to the caller's
 * list, copying it column by column. The returned id reports only whether anything was found:
 * mTaskId when the query has rows, and "fail" when it returns null or is empty. The cursor and the
 * adapter are closed on both paths.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

import java.util.List;

public class QuerySleepTask extends BaseAsyncTask {

	private static final String TAG = "QuerySleepTask";

	private String mTaskId;
	private DBAdapter mDB;

	private Cursor mCursor;
	private long mDate;
	private List<SleepInfo> mList;

	public QuerySleepTask(Context context, String taskId, List<SleepInfo> list, long date,
			DBEventListener listener) {
		super(listener);
		this.mTaskId = taskId;
		this.mList = list;
		this.mDate = date;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		mDB.open();
		mCursor = mDB.queryOnedaySleep(mDate);
		int count = mCursor == null ? 0 : mCursor.getCount();
		Log.d(TAG, "count: " + count);
		Log.d(TAG, "mDate: " + mDate);

		// A null cursor counts as zero rows, so the loop below only ever runs on a non-null
		// cursor.
		if (count != 0) {
			
			while (mCursor.moveToNext()) {
				Log.d(TAG, "moveToNext.");

				// One new object per row. Entries keep the cursor's order and are appended after
				// anything already in mList.
				SleepInfo sleepInfo = new SleepInfo();

				long date = mCursor.getLong(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_DATE));
				int stateCount = mCursor.getInt(mCursor
						.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_STATE_COUNT));
				int index = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_INDEX));
				int type = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_TYPE));
				int startTime = mCursor
						.getInt(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_START_TIME));
				int endTime = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_END_TIME));
				int sleepQuality = mCursor.getInt(mCursor
						.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_QUALITY));

				Log.d(TAG, "date: " + date);
				Log.d(TAG, "startTime: " + startTime);
				Log.d(TAG, "endTime: " + endTime);

				// Each value is copied as read, with no conversion. startTime and endTime stay the
				// integers stored in their columns.
				sleepInfo.setDate(date);
				sleepInfo.setStateCount(stateCount);
				sleepInfo.setSleepIndex(index);
				sleepInfo.setSleepType(type);
				sleepInfo.setStartTime(startTime);
				sleepInfo.setEndTime(endTime);
				sleepInfo.setSleepQuality(sleepQuality);

				mList.add(sleepInfo);
			}
			
			if (mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();

			// The rows are only available through the list passed to the constructor; the returned
			// value carries just the id.
			return mTaskId;

		} else {
			
			if (mCursor != null) {
				mCursor.close();
			}
			
			mDB.close();
			
			return "fail";
		}

	}

}
