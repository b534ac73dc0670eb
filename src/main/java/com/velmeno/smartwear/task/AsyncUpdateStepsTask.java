/*
 * Opens the database, calls updateAsyncSteps for the stored date and closes the database again,
 * all on a background thread. It then returns the task ID as its result whatever the update did,
 * because no outcome of the update is checked.
 */
package com.velmeno.smartwear.task;

import android.content.Context;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class AsyncUpdateStepsTask extends BaseAsyncTask {

	private static final String TAG = "AsyncUpdateStepsTask";
	private String mTaskId;
	private DBAdapter mDB;
	private long mDate;

	public AsyncUpdateStepsTask(Context context, String taskId, long date,
			DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mDate = date;
		mListener = listener;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		mDB.open();

		mDB.updateAsyncSteps(mDate);
		mDB.close();

		return mTaskId;
	}
}
