/*
 * Fills the caller's UserInfo with the stored profile. That covers avatar bytes, nickname, sex,
 * height in centimetres and in feet plus inches with its unit type, weight in kilograms and pounds
 * with its unit type, and year, month and day. Both unit forms of height and weight are copied,
 * and the stored unit type fields are copied alongside them. Each row overwrites the same object,
 * so the last row wins. An empty or null result returns "query_user_info_fail" and leaves mInfo
 * unchanged.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;

public class QueryUserInfoTask extends BaseAsyncTask {

	private static final String TAG = "QueryUserInfoTask";

	private String mTaskId;
	private DBAdapter mDB;
	private UserInfo mInfo;

	public QueryUserInfoTask(Context context, String taskId,UserInfo info,
			DBEventListener listener) {
		super(listener);
		mTaskId=taskId;
		mInfo=info;
		mDB=new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		
		mDB.open();
		Cursor cursor=mDB.queryUserInfo();
		int count=cursor==null ? 0 : cursor.getCount();
		Log.d(TAG, "count: "+count);
		if (count!=0) {
			// No row limit is applied here; with several rows, only the last one's values remain
			// in mInfo.
			while (cursor.moveToNext()) {
				//头像
				byte[] blob=cursor.getBlob(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_IMAGE));
				//昵称
				String nickName=cursor.getString(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_NICK_NAME));
				//性别
				int sex=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_SEX));
				//身高(cm)
				int heightCm=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_CM));
				//身高(foot)
				int heightFoot=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_FOOT));
				//身高(inch)
				int heightInch=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_INCH));
				//身高单位类型
				int heightType=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_TYPE));
				//体重(kg)
				int weightKg=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_KG));
				//体重(lb)
				int weightLb=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_LB));
				//体重单位类型
				int weightType=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_TYPE));
				//年
				int year=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_YEAR));
				//月
				int month=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_MONTH));
				//日
				int day=cursor.getInt(cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_DAY));
				
				// The avatar goes in as the raw blob bytes, so any decoding is left to whoever
				// reads the UserInfo.
				mInfo.setImg(blob);
				mInfo.setNickName(nickName);
				mInfo.setSex(sex);
				// Centimetres go to setHeight and kilograms to setWeight, while the imperial
				// values go to setFoot, setInch and setLb.
				mInfo.setHeight(heightCm);
				mInfo.setFoot(heightFoot);
				mInfo.setInch(heightInch);
				mInfo.setHeightUnitType(heightType);
				mInfo.setWeight(weightKg);
				mInfo.setLb(weightLb);
				mInfo.setWeightUnitType(weightType);
				mInfo.setYear(year);
				mInfo.setMonth(month);
				mInfo.setDay(day);
				
			}
			// The cursor cannot be null here, because count was non-zero.
			cursor.close();
			mDB.close();
			
			return mTaskId;
		} else {
			if (cursor!=null) {
				cursor.close();
			}
			mDB.close();
			// This id differs from the plain "fail" returned by the other query tasks, so the two
			// outcomes can be told apart by value.
			return "query_user_info_fail";
		}
	}

}
