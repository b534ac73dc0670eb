/*
 * Builds JSON request bodies and sends them with HttpUtils; every body has the form {"name":
 * <operation>, "details": {"protocol": "1.0", ...}}. Most requests first call onPreExecute on
 * every registered NetResultCallback. They then post to Utils.getBaseUrl() with a
 * CustomTextHttpResponseHandler that gets the same callback list and the operation name. The
 * logged, download and async callbacks are held on the singleton and attached only to the handlers
 * of the operations that use them. Requests about the signed-in user read "userid" from shared
 * preferences and the band serial from Utils.mSerialNumber. Upgrade downloads skip HttpUtils.post
 * and run on a short-lived HandlerThread, after a check that the target file stays inside its
 * upgrade folder.
 */
package com.velmeno.smartwear.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.velmeno.smartwear.SmartWearApplication;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose context comes from the application, so it does not hold on to any
 * Activity.
 */
public class RequestManager {
	
	private static final String TAG = "RequestManager";
	private Context mContext;
	private static final String REQUEST_HEADER = "application/json";
	private static final String REQUEST_HEADER_CHARSET = "application/json;charset=utf-8";
	
	/**
	 * Listeners notified before a request starts; this same list object is handed to every
	 * response handler built below.
	 */
	private List<NetResultCallback> mCallbacks = new ArrayList<NetResultCallback>();
	/**
	 * Set on the first getInstance call and reused after that.
	 */
	private static RequestManager mInstance = null;
	
	/**
	 * These three start as null. Their current value is copied onto a handler when a request is
	 * built, so setting one later affects only requests made after that.
	 */
	private CustomTextHttpResponseHandler.OnLoggedCallback mLoggedCallback;
	private CustomTextHttpResponseHandler.OnDownloadApkCallback mDownloadApkCallback;
	private CustomTextHttpResponseHandler.OnAsyncCallback mAsyncCallback;
	
	private RequestManager(){
		mContext = SmartWearApplication.getContext();
	}

	public static RequestManager getInstance(){
		if(mInstance == null){
			mInstance = new RequestManager();
		}
		return mInstance;
	}
	
	/**
	 * Adding a listener already in the list (by equals) does nothing, so it is never notified
	 * twice.
	 */
	public void registerCallback(NetResultCallback callback){
		Log.d(TAG, "callback: " + callback);
		if(!mCallbacks.contains(callback)){
			mCallbacks.add(callback);
		}
	}
	
	/**
	 * Takes no argument: it logs and then drops every registered listener at once.
	 */
	public void removeCallback(){
		if(mCallbacks == null || mCallbacks.isEmpty()){
			return;
		}
		for(NetResultCallback callback : mCallbacks){
			Log.d(TAG, "remove callback: " + callback);
		}
		mCallbacks.clear();
	}
	
	public void setLoggedCallback(CustomTextHttpResponseHandler.OnLoggedCallback callback){
		mLoggedCallback = callback;
	}
	
	public void setDownloadApkCallback(CustomTextHttpResponseHandler.OnDownloadApkCallback callback){
		mDownloadApkCallback = callback;
	}
	
	public void setAsyncCallback(CustomTextHttpResponseHandler.OnAsyncCallback callback){
		mAsyncCallback = callback;
	}
	
	/**
	 * On a JSONException or UnsupportedEncodingException the trace is printed and nothing is sent.
	 * Because the entity is built before the callback loop, onPreExecute is not fired in that case
	 * either.
	 */
	public void requestCheckEmail(String email){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			user.put("email", email);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_checkEmail");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_checkEmail"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The email is not a parameter; it is read from shared preferences.
	 */
	public void requestSetPassword(String password){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			String email = Utils.getValueFromSharedpreference(mContext, "email", "");
			// If no email is stored, the method returns before any listener is told a request
			// started.
			if(TextUtils.isEmpty(email)){
				return;
			}
			user.put("protocol", "1.0");
			user.put("email", email);
			// The password goes out only as the result of Utils.encrypt, never as the raw string.
			String encryptPwd = Utils.encrypt(password);
			user.put("password", encryptPwd);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_register_by_email");
			jsonObject.put("details", user);
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_register_by_email"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty id returns silently. The third-party type is sent unchanged as "userType".
	 */
	public void requestLoginByThird(String id, int type){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			if(TextUtils.isEmpty(id)){
				return;
			}

			user.put("protocol", "1.0");
			user.put("thirdPartno", id);
			user.put("userType", type);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_login_by_third");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_login_by_third");
			// Only the login operations get mLoggedCallback, so it is reached only through these
			// handlers.
			handler.setLoggedCallback(mLoggedCallback);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, handler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as requestSetPassword, except the email comes from the caller and the handler also
	 * receives the logged-in callback.
	 */
	public void requestLogin(String email, String password){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			if(TextUtils.isEmpty(email)){
				return;
			}

			user.put("protocol", "1.0");
			user.put("email", email);
			String encryptPwd = Utils.encrypt(password);
			user.put("password", encryptPwd);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_login_by_email");
			jsonObject.put("details", user);
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_login_by_email");
			handler.setLoggedCallback(mLoggedCallback);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, handler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns without notifying listeners when the email is empty.
	 */
	public void requestResetPassword(String email){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			if(TextUtils.isEmpty(email)){
				return;
			}
			user.put("protocol", "1.0");
			user.put("email", email);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_resetpwd_by_email");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_resetpwd_by_email"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the full profile. "userid" falls back to -1 when no id is stored, so the body still
	 * carries an id field.
	 */
	public void requestCompletePersonalInfo(UserInfo info){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			
			user.put("protocol", "1.0");
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			user.put("userid", userid);
			
			// The avatar field is present only when an image exists; otherwise the server gets no
			// "avatar" key.
			if(info.getImg() != null){
				String imageBase64 = Utils.getBase64Encode(info.getImg());
				user.put("avatar", imageBase64);
			}
			// A sex value of 0 maps to "M" and any other value to "F".
			if(info.getSex() == 0){
				user.put("sex", "M");
			}else{
				user.put("sex", "F");
			}
			user.put("fullName", info.getNickName());
			// The step target is not taken from info but from shared preferences, defaulting to
			// 10000 when none is stored.
			int targetSteps = Utils.getValueFromSharedpreference(mContext, "steps_target", 10000);
			user.put("targetSteps", targetSteps);
			user.put("height", info.getHeightCm());
			user.put("weight", info.getWeightKg());

			// The parts are not zero-padded: year 1990, month 3, day 7 gives "1990-3-7".
			String birthday = info.getYear() + "-" + info.getMonth() + "-" + info.getDay();
			user.put("birthday", birthday);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_input_personal_info");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			// Unlike the other requests, this body is encoded as UTF-8 and the content type names
			// that charset, so characters outside Latin-1 in the name survive.
			StringEntity stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER_CHARSET, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_input_personal_info"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses the "b_input_personal_info" operation but sends only the user id and the new step
	 * target.
	 */
	public void requestCompletePersonalInfo(int targetSteps){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			user.put("userid", userid);
			user.put("targetSteps", targetSteps);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_input_personal_info");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_input_personal_info"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * No onPreExecute is fired here. The caller's UserInfo is attached to the handler, which
	 * receives the personal-info response.
	 */
	public void requestGetPersonalInfo(UserInfo info){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			user.put("userid", userid);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_get_personal_info");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_get_personal_info");
			handler.setUserInfo(info);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, handler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks whether a newer app version exists. "appNo" is a fixed string and "verno" is the
	 * installed version name.
	 */
	public void requestCheckNewApk(boolean isAuto){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			user.put("appNo", "MBand_APP_OTD");
			user.put("verno", Utils.getVersionName(mContext));
			
			String language = Utils.getLocalLanguage(mContext);
			// Only the locale codes "CN" and "TW" map to "ch"; every other language, including an
			// unknown one, sends "en".
			if("CN".equals(language) || "TW".equals(language)){
				user.put("language", "ch");
			}else{
				user.put("language", "en");
			}
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_check_newestapk");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_check_newestapk");
			// isAuto and the download callback go on the handler. The response side receives them
			// for this operation and for the band check below.
			handler.setIsAutoUpdate(isAuto);
			handler.setDownloadApkCallback(mDownloadApkCallback);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, handler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the app check, but the version fields come from the connected band through
	 * BtManager.
	 */
	public void requestCheckNewBand(boolean isAuto){
		try {
			String url = Utils.getBaseUrl();
			BtManager btmanager = BtManager.getInstance();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			user.put("deviceModel", btmanager.getDeviceModel());
			user.put("verno", btmanager.getDeviceFirmwareVersion());
			user.put("customerModel", btmanager.getDeviceCustomModel());
			String language = Utils.getLocalLanguage(mContext);
			if("CN".equals(language) || "TW".equals(language)){
				user.put("language", "ch");
			}else{
				user.put("language", "en");
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_check_newestband");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_check_newestband");
			handler.setIsAutoUpdate(isAuto);
			handler.setDownloadApkCallback(mDownloadApkCallback);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, handler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * request chooses the folder: "b_check_newestapk" means the app upgrade folder and any other
	 * value means the band folder. The body carries only the file name and server path. totalSize,
	 * md5 and verno go to DownloadFileRunnable.
	 */
	public void requestDownloadFile(long totalSize, String request, String fileName, String filePath, String md5, String verno){
		try {
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			user.put("fileName", fileName);
			user.put("filePath", filePath);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_download_version");
			jsonObject.put("details", user);
			Log.d(TAG, "jsonObject: " + jsonObject.toString());
			StringEntity stringEntity = new StringEntity(jsonObject.toString());
			// This check runs after the body is built, but before any file is touched or any
			// listener is notified.
			if(fileName == null){
				Log.w(TAG, "missing download file name");
				return;
			}
			File targetDir;
			File targetFile;
			if(request.equals("b_check_newestapk")){
				// new File(dir, ".") canonicalizes to the folder itself, so isInsideDir compares
				// against the real folder path.
				targetDir = new File(Utils.UPGRADE_APP_DIR, ".");
				targetFile = new File(Utils.UPGRADE_APP_DIR, fileName);
			}else{
				targetDir = new File(Utils.UPGRADE_BAND_DIR, ".");
				targetFile = new File(Utils.UPGRADE_BAND_DIR, fileName);
			}
			// A name such as "../x.apk" resolves outside the upgrade folder. It is rejected before
			// any old file is deleted or any new file is created.
			if(!isInsideDir(targetDir, targetFile)){
				Log.w(TAG, "download file name outside upgrade folder: " + fileName);
				return;
			}
			for(NetResultCallback callback : mCallbacks){
				callback.onPreExecute();
			}
			File file;
			if(request.equals("b_check_newestapk")){
				// The previous upgrade file is deleted before the new empty target is created, so
				// only one download of each kind remains on disk.
				Utils.deleteApkFile();
				file = Utils.createFile(Utils.UPGRADE_APP_DIR, fileName);
			}else{
				Utils.deleteBandFile();
				file = Utils.createFile(Utils.UPGRADE_BAND_DIR, fileName);
			}
			// A HandlerThread runs the runnables posted to it one at a time, in order. The quit
			// runnable posted last runs only after the download runnable has returned, and then it
			// stops the looper so the thread ends.
			final HandlerThread handlerThread = new HandlerThread("download");
			handlerThread.start();
			Handler hd = new Handler(handlerThread.getLooper());
			Runnable runnable = null;
			// Only the two known operation names post a download. For any other request value, a
			// band-folder file is still created but only the quit runnable is queued.
			if(request.equals("b_check_newestapk")){
				runnable = new DownloadFileRunnable(file, stringEntity, totalSize, "b_check_newestapk", md5, fileName, verno);
				hd.post(runnable);
			}else if(request.equals("b_check_newestband")){
				runnable = new DownloadFileRunnable(file, stringEntity, totalSize, "b_check_newestband", md5, fileName, verno);
				hd.post(runnable);
			}
			hd.post(new Runnable() {
				@Override
				public void run() {
					handlerThread.quit();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve "." and ".." segments before the comparison. Adding the separator
	 * stops a sibling folder from matching as a prefix: base "/up/app" rejects "/up/app2/f" but
	 * accepts "/up/app/f". An IOException from either path counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file){
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Sends no onPreExecute. The async callback set through setAsyncCallback goes on this handler.
	 */
	public void requesetGetStepDate(){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			String serialNumber = Utils.mSerialNumber;
			user.put("userid", userid);
			// If Utils.mSerialNumber is null, JSONObject.put removes the key, so the body has no
			// "serial" field instead of a null value.
			user.put("serial", serialNumber);
	
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_get_step_date");
			jsonObject.put("details", user);
			String jsonString = jsonObject.toString();
			Log.d(TAG, "jsonString: " + jsonString);
			StringEntity stringEntity = new StringEntity(jsonString);
			CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_get_step_date");
			handler.setAsyncCallback(mAsyncCallback);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, handler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads step records without notifying listeners. An empty list sends an empty "infos"
	 * array.
	 */
	public void requestRecordSteps(List<StepsInfo> infos){
		try {
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			String serialNumber = Utils.mSerialNumber;
			user.put("userid", userid);
			user.put("serial", serialNumber);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_record_steps");
			JSONArray jsonInfos = new JSONArray();
			JSONObject jsonInfo;
			String time;
			// Each StepsInfo becomes one object in "infos"; the date is formatted by
			// Utils.getAsyncDate and the other fields are copied as is.
			for(StepsInfo info : infos){
				jsonInfo = new JSONObject();
				time = Utils.getAsyncDate(info.getDate());
				Log.d(TAG, "time: " + time);
				jsonInfo.put("runDate", time);
				jsonInfo.put("statusNum", info.getStepsType());
				jsonInfo.put("statusIndex", info.getIndex());
				jsonInfo.put("runType", info.getSportsType());
				jsonInfo.put("startTime", info.getStartTime());
				jsonInfo.put("endTime", info.getEndTime());
				jsonInfo.put("steps", info.getSteps());
				jsonInfos.put(jsonInfo);
			}
			user.put("infos", jsonInfos);
			jsonObject.put("details", user);
			String jsonString = jsonObject.toString();
			Log.d(TAG, "jsonString: " + jsonString);
			StringEntity stringEntity = new StringEntity(jsonString);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_record_steps"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for steps between startTime and the day after time. The handler gets the caller's list
	 * and DBEventListener, to which the response is handed.
	 */
	public void requestGetSteps(List<StepsInfo> infos, DBEventListener listener, String startTime, String time){
		try {
			// drop pending requests before fetching steps
			HttpUtils.getClient().cancelAllRequests(true);
			// The cancellation above runs before this request is posted, so it never cancels this
			// request itself. Every request posted earlier through HttpUtils' shared client is
			// cancelled, including ones from the other methods here.
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");;
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			String serialNumber = Utils.mSerialNumber;
			user.put("userid", userid);
			user.put("serial", serialNumber);
			user.put("startTime", startTime);
			// endTime is the day after time as computed by Utils.getSpecifiedDayAfter.
			String endTime = Utils.getSpecifiedDayAfter(time);
			user.put("endTime", endTime);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_get_steps");
			jsonObject.put("details", user);
			String jsonString = jsonObject.toString();
			Log.d(TAG, "jsonString: " + jsonString);
			StringEntity stringEntity = new StringEntity(jsonString);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_get_steps", infos, listener));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless BtManager reports the SPP link ready. Both checks run before any JSON is
	 * built, so no request goes out for a disconnected band.
	 */
	public void requestRecordBandStatistics(){
		try {
			BtManager bm = BtManager.getInstance();
			if(!bm.isSppReady()){
				return;
			}
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			String serialNumber = Utils.mSerialNumber;
			// A null or empty serial also ends the method quietly, because the statistics are
			// keyed by "sn".
			if(TextUtils.isEmpty(serialNumber)){
				return;
			}
			
			String url = Utils.getBaseUrl();
			JSONObject user = new JSONObject();
			user.put("protocol", "1.0");
			user.put("userid", userid);
			// The device fields are all read from BtManager: model, custom model, manufacturer and
			// firmware version.
			user.put("projectName", bm.getDeviceModel());
			user.put("machineModel", bm.getDeviceCustomModel());
			user.put("customerName", bm.getDeviceManufacturer());
			user.put("verno", bm.getDeviceFirmwareVersion());
			user.put("sn", serialNumber);
			// "flag" is sent as the string "1", not as a number.
			user.put("flag", "1");
	
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "b_record_band_statistics");
			jsonObject.put("details", user);
			String jsonString = jsonObject.toString();
			Log.d(TAG, "jsonString: " + jsonString);
			StringEntity stringEntity = new StringEntity(jsonString);
			HttpUtils.post(mContext, url, stringEntity, REQUEST_HEADER, 
					new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_record_band_statistics"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
