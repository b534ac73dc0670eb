/*
 * Turns a server response into StepsInfo objects on a background thread, without touching the
 * database. doInBackground reads the "details" array and builds one StepsInfo per element from
 * seven fields. Each record is appended to the caller's mInfos, and every callback gets
 * onSuccess(mRequest) once all elements are added. A JSONException sends onFailure to every
 * callback instead, and both paths return "b_get_steps".
 */
package com.velmeno.smartwear.task;

import android.util.Log;

import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.util.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseStepsInfoTask extends BaseAsyncTask{
	
	private static final String TAG = ParseStepsInfoTask.class.getSimpleName();
	
	/**
	 * Caller-owned list. Results are appended and the list is never cleared, so earlier contents
	 * stay in front.
	 */
	private List<StepsInfo> mInfos;
	private JSONObject mJSONObject;
	private List<NetResultCallback> mCallbacks;
	private String mRequest;

	public ParseStepsInfoTask(List<StepsInfo> infos,
			JSONObject response, List<NetResultCallback> callbacks, String request, DBEventListener listener) {
		super(listener);
		mInfos = infos;
		mJSONObject = response;
		mCallbacks = callbacks;
		mRequest = request;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONArray jsonArray = mJSONObject.getJSONArray("details");
			
			int len = jsonArray == null ? 0 : jsonArray.length();
			Log.d(TAG, "length: " + len);
			
			// With an empty array no callback is notified at all, neither onSuccess nor onFailure.
			if(len != 0) {
				for(int i = 0; i < len; i ++) {
					// Each element needs all seven keys. A missing one throws, the callbacks get
					// onFailure, and elements already added to mInfos stay there.
					JSONObject jsonobject = jsonArray.getJSONObject(i);
					StepsInfo info = new StepsInfo();
					
					String sDate = jsonobject.getString("runDate");
					Log.d(TAG, "date: " + sDate);
					int stepType = jsonobject.getInt("statusNum");
					int index = jsonobject.getInt("statusIndex");
					int sportsType = jsonobject.getInt("runType");
					int startTime = jsonobject.getInt("startTime");
					int endTime = jsonobject.getInt("endTime");
					int steps = jsonobject.getInt("steps");
					
					long date = Utils.getParseDate(sDate);
					Log.d(TAG, "dateL: " + date);
					info.setDate(date);
					info.setStepsType(stepType);
					info.setIndex(index);
					info.setSportsType(sportsType);
					info.setStartTime(startTime);
					info.setEndTime(endTime);
					info.setSteps(steps);
					// Every parsed record gets the same flag value of 1.
					info.setIsAsync(1);
					
					mInfos.add(info);
				}
				
				for(NetResultCallback cb : mCallbacks) {
					cb.onSuccess(mRequest);
				}
			}
			// The same string is returned on success and failure, so callers learn the outcome
			// only through the callbacks.
			return "b_get_steps";
		} catch (JSONException e) {
			for(NetResultCallback cb : mCallbacks) {
				cb.onFailure();
			}
			e.printStackTrace();
			return "b_get_steps";
		}
	}
}
