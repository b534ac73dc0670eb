/*
 * Writes the user profile on a background thread as an upsert. When the user query returns no rows
 * or a null cursor, mInfo is inserted; otherwise the existing row is updated. A negative result
 * from either call returns "fail", otherwise mTaskId, and the database is closed on every path.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class InsertUserInfoTask extends BaseAsyncTask {
	
	private static final String TAG = InsertUserInfoTask.class.getSimpleName();
	
	private DBAdapter mDB;
	private String mTaskId;
	private UserInfo mInfo;

	public InsertUserInfoTask(Context context, String taskId, UserInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryUserInfo();
		int coun = cursor == null ? 0 : cursor.getCount();
		if(cursor != null) {
			cursor.close();
		}
		Log.d(TAG, "count: " + coun);
		
		// Insert and update share the same failure rule: a result below 0.
		if(coun == 0) {
			if(mDB.insertUserInfo(mInfo) < 0) {
				mDB.close();
				return "fail";
			}
		} else {
			if(mDB.updateUserInfo(mInfo) < 0) {
				mDB.close();
				return "fail";
			}
		}
		
		mDB.close();
		return mTaskId;
	}
}
