/*
 * Updates the steps record for mDate with mInfo through the adapter and turns the numeric result
 * into an id. A negative result gives "fail", and zero or more gives mTaskId. The adapter is
 * opened first and closed on both branches.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class UpdateStepsDBTask extends BaseAsyncTask {
	
	private static final String TAG="UpdateStepsDBTask";
	
	private String mTaskId;
	private DBAdapter mDB;
	private StepsInfo mInfo;
	private long mDate;
	
	public UpdateStepsDBTask(Context context,String taskId,StepsInfo info,long date,DBEventListener listener) {
		super(listener);
		this.mTaskId=taskId;
		this.mInfo=info;
		this.mDate=date;
		mDB=new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		
		mDB.open();
		long result = mDB.updateSteps(mDate, mInfo);
		Log.d(TAG, "doInBackground result: "+result);

		String taskId;
		// For example, a result of -1 returns "fail", while 0 still returns mTaskId, so only
		// negative values count as failure.
		if (result < 0) {
			taskId="fail";
			mDB.close();
		} else {
			taskId=mTaskId;
			mDB.close();
		}
		return taskId;
	}

}
