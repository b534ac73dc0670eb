/*
 * Saves a list of step records on a background thread, optionally tied to one date. The two
 * constructors differ only in mDate, which picks the insertSteps overload. The task returns
 * mTaskId, or "insert_steps_fail" when the insert reports -1, and closes the database on both
 * paths.
 */
package com.velmeno.smartwear.task;

import android.content.Context;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

import java.util.List;

public class InsertStepsTask extends BaseAsyncTask{
	
	private static final String TAG = InsertStepsTask.class.getSimpleName();
	
	private DBAdapter mDB;
	private String mTaskId;
	private List<StepsInfo> mList;
	/**
	 * Set to -1 by the four-argument constructor; any other value comes from the caller and is
	 * passed to insertSteps.
	 */
	private long mDate;

	public InsertStepsTask(Context context, String taskId, List<StepsInfo> list, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mList = list;
		mDate = -1;
		mDB = new DBAdapter(context);
	}
	
	public InsertStepsTask(Context context, String taskId, List<StepsInfo> list, long date, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mList = list;
		mDate = date;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		
		// A date of -1 means the steps are stored without a fixed date
		long result;
		if(mDate == -1) {
			result = mDB.insertSteps(mList);
		} else {
			result = mDB.insertSteps(mList, mDate);
		}
		
		// Only -1 means failure, so other results, including 0, return the task id.
		if(result == -1) {
			mDB.close();
			return "insert_steps_fail";
		} else {
			mDB.close();
			return mTaskId;
		}
	}
}
