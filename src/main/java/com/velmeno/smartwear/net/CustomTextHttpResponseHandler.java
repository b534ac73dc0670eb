/*
 * Turns the text reply of one named server request into callbacks and stored user data. Each
 * handler is built for one request name and a list of NetResultCallback listeners. onSuccess
 * parses the body as JSON, and parseJSONObject first screens the "code" field for generic errors.
 * It then branches on the request name, either to an inline block or to parseLoginInfo,
 * parsePersonalInfo, parseCheckNewVersion or DBTaskUtils. The logged, download and async callbacks
 * and the UserInfo must be set through their setters before a reply arrives for the requests that
 * use them. After onCancel, both completion paths only call onCance on each listener.
 */
package com.velmeno.smartwear.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.Utils;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义 TextHttpResponseHandler
 */
public class CustomTextHttpResponseHandler extends TextHttpResponseHandler {
	
	private static final String TAG = "CustomTextHttpResponseHandler";
	
	private Context mContext;
	
	private OnLoggedCallback mLoggedCallback;        //用户登录回调
	private OnDownloadApkCallback mDownloadApkCallback;    //下载Apk回调
	private OnAsyncCallback mAsyncCallback;
	
	/**
	 * Listeners told of most outcomes; when this is null, parseJSONObject handles nothing at all.
	 */
	private List<NetResultCallback> mCallbacks;
	/**
	 * Filled in place by parsePersonalInfo, so it must be set before a b_get_personal_info reply
	 * arrives.
	 */
	private UserInfo mUserInfo;
	/**
	 * Server action name; it picks the branch in parseJSONObject, decides toast suppression in
	 * onFailure, and is handed back to listeners.
	 */
	private String mRequest;
	/**
	 * When true, the failure toast and the "already newest" toast are skipped.
	 */
	private boolean mIsAutoUpdate;
	/**
	 * Set only by onCancel; once true, onSuccess and onFailure notify listeners with onCance and
	 * do nothing else.
	 */
	private boolean mIsUserCance;
	
	// 存储步数 数据 的列表,处理 b_get_steps 时使用
	private List<StepsInfo> mStepsInfos;
	// 事件监听
	private DBEventListener mListener;
	// 任务
	private DBTaskUtils mTaskUtils;


	/**
	 * Invoked by parseLoginInfo when a login reply carries code OK.
	 */
	public void setLoggedCallback(OnLoggedCallback callback) {
		mLoggedCallback = callback;
	}
	/**
	 * Invoked by parseCheckNewVersion with the file details of an OK reply.
	 */
	public void setDownloadApkCallback(OnDownloadApkCallback callback) {
		mDownloadApkCallback = callback;
	}
	/**
	 * Invoked for b_get_step_date replies with code OK or no-data.
	 */
	public void setAsyncCallback(OnAsyncCallback callback) {
		mAsyncCallback = callback;
	}
	
	public void setUserInfo(UserInfo info) {
		mUserInfo = info;
	}
	public void setIsAutoUpdate(boolean isAuto) {
		mIsAutoUpdate = isAuto;
	}

	/**
	 * Leaves mTaskUtils, mStepsInfos and mListener null, so an OK b_get_steps reply needs the
	 * other constructor.
	 */
	public CustomTextHttpResponseHandler(Context context, List<NetResultCallback> callbacks, String request) {
		mCallbacks = callbacks;
		mContext = context;
		mRequest = request;
	}

	/**
	 * Step-data variant; the DBTaskUtils built here parses OK b_get_steps replies into the given
	 * list.
	 */
	public CustomTextHttpResponseHandler(Context context, List<NetResultCallback> callbacks, String request, List<StepsInfo> infos, DBEventListener listener) {
		mCallbacks = callbacks;
		mContext = context;
		mRequest = request;
		mListener = listener;
		mStepsInfos = infos;
		mTaskUtils = new DBTaskUtils(context);
	}

	/**
	 * Transport-level failure such as a timeout or a non-2xx status; the parsed server "code"
	 * plays no part here.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		Log.d(TAG, "onFailure.");

		Log.d(TAG, "throwable: " + throwable.getMessage());
		Log.d(TAG, "mRequest: " + mRequest);
		if(mIsUserCance){
			for (NetResultCallback callback : mCallbacks) {
				callback.onCance();
			}
			return;
		}
		
		// The five background request names listed next never toast, and any other request toasts
		// only when not auto-updating; e.g. a failed b_get_steps shows nothing but still reaches
		// the listeners.
		Log.d(TAG, "mIsAutoUpdate: " + mIsAutoUpdate);
		// 后台请求不提示错误
		if(!mRequest.equals("b_record_steps")
				&& !mRequest.equals("b_get_step_date")
				&& !mRequest.equals("b_get_steps")
				&& !mRequest.equals("b_record_band_statistics")
				&& !mRequest.equals("b_get_personal_info")){

			if(!mIsAutoUpdate){
				NetErrorCodeUtils.errorCodeMessage(statusCode, throwable);
			}
		}
		
		// Each listener gets both overloads, the plain one and the one carrying the request name.
		for (NetResultCallback callback : mCallbacks) {
			callback.onFailure();
			callback.onFailure(mRequest);
		}
	}

	/**
	 * The body must be a JSON object; for a reply such as plain "OK", JSONException is thrown and
	 * both onFailure overloads are called.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		Log.d(TAG, "arg2: " + responseString);
		
		if(mIsUserCance){
			for (NetResultCallback callback : mCallbacks) {
				callback.onCance();
			}
			return;
		}
		
		try {
			JSONObject response = new JSONObject(responseString);
			parseJSONObject(response, mRequest);
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCallbacks != null) {
				for (NetResultCallback callback : mCallbacks) {
					callback.onFailure();
					callback.onFailure(mRequest);
				}
			}
		}
		
	}
	/**
	 * Only records the flag; it takes effect when the library later delivers onSuccess or
	 * onFailure.
	 */
	@Override
	public void onCancel() {
		super.onCancel();
		Log.d(TAG, "onCancel.");
		mIsUserCance = true;
	}
	
	/**
	 * 解析服务器返回的JSONObject对象
	 */
	private void parseJSONObject(JSONObject response, String mRequest) {
		// The parameter shadows the field and carries the same name. A request name that matches
		// no branch below, with a non-error code, notifies nobody.
		try {
			if (mCallbacks != null) {
				
				// A missing "code" throws JSONException, which the bottom catch turns into a plain
				// onFailure.
				int code = response.getInt("code");
				Log.d(TAG, "code: " + code);
				Log.d(TAG, "mRequest: " + mRequest);
				
				// Generic server errors (the negative codes) are reported the same way for every
				// request, with both overloads and no toast.
				if(code == NetErrorCodeUtils.ERR_CODEREQUEST_CONTENT_NULL || 
						code == NetErrorCodeUtils.ERR_CODE_CTRL_NAME_NULL ||
						code == NetErrorCodeUtils.ERR_CODE_EXCEPTION || 
						code == NetErrorCodeUtils.ERR_CODE_PARAMETER_ERRORP || 
						code == NetErrorCodeUtils.ERR_CODE_UNDEFIND_CTRL_NAME || 
						code == NetErrorCodeUtils.ERR_UNDEFIND_FAIL) {
					//其它错误提示
					Log.d(TAG, "onFailure code = " + code);
					
					for (NetResultCallback callback : mCallbacks) {
						callback.onFailure();
						callback.onFailure(mRequest);
					}
					return;
					
				} else if(code == NetErrorCodeUtils.ERR_CODE_USER_NOT_EXISTS) {
					// Only the plain overload is called here, after a toast.
					NetErrorCodeUtils.errorCodeMessage(R.string.user_not_exists);
					
					for (NetResultCallback callback : mCallbacks) {
						callback.onFailure();
					}
					return;
					
				} else {
					//监测邮箱是否已经注册
					if(mRequest.equals("b_checkEmail")) {
						
						// For b_checkEmail, OK means the address is free; code 102 toasts and
						// passes the message text, not the request name, to onFailure(String); any
						// other code calls plain onFailure.
						if (code == NetErrorCodeUtils.ERR_CODE_OK) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onSuccess(mRequest);
							}
							return;
						}
						
						if (code == NetErrorCodeUtils.ERR_CODE_EMAIL_EXISTS) {// 已存在
							String errMessage = mContext.getResources().getString(R.string.login_email_exists);
							NetErrorCodeUtils.errorCodeMessage(errMessage);
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure(errMessage);
							}
							return;
						}
						for (NetResultCallback callback : mCallbacks) {
							callback.onFailure();
						}
						return;
						
					}
					
					//邮箱注册
					if(mRequest.equals("b_register_by_email")) {
						
						// OK reports success. Code 103 toasts the send failure, and any other code
						// just calls plain onFailure.
						if (code == NetErrorCodeUtils.ERR_CODE_OK) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onSuccess(mRequest);
							}
							
						} else if(code == NetErrorCodeUtils.ERR_CODE_SEND_EMAIL_FAIL) {
							NetErrorCodeUtils.errorCodeMessage(R.string.email_send_fail);
							
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure();
							}
							return;
							
						} else {
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure();
							}
							return;
						}
						return;
					}
					
					//邮箱登录
					if(mRequest.equals("b_login_by_email")) {
						// Email and third-party logins share one parser, which reports through
						// mLoggedCallback rather than the listeners on success.
						parseLoginInfo(code, response);
						return;
					}
					
					//第三方登录
					if(mRequest.equals("b_login_by_third")) {
						parseLoginInfo(code, response);
						return;
					}
					
					//忘记密码，邮箱找回密码
					if(mRequest.equals("b_resetpwd_by_email")) {
						// Code 140 sends both plain onFailure and onFailure(String) carrying the
						// localized "not registered" text instead of the request name.
						if (code == NetErrorCodeUtils.ERR_CODE_OK) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onSuccess(mRequest);
							}
							
						} else if(code == NetErrorCodeUtils.ERR_CODE_EMAIL_NOT_REGISTER) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure();
								callback.onFailure(mContext.getResources().getString(R.string.email_not_register));
							}
							
						} else if(code == NetErrorCodeUtils.ERR_CODE_SEND_EMAIL_FAIL) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure();
							}
							NetErrorCodeUtils.errorCodeMessage(R.string.email_send_fail);
							return;
							
						} else {
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure();
							}
							return;
						}
						return;
					}
					
					//登录后录入个人信息
					if(mRequest.equals("b_input_personal_info")) {
						// Only code OK counts as success; every other code gives plain onFailure.
						if (code == NetErrorCodeUtils.ERR_CODE_OK) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onSuccess(mRequest);
							}
							
						} else {
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure();
							}
							return;
						}
						return;
					}
					
					//获取个人信息
					if(mRequest.equals("b_get_personal_info")) {
						parsePersonalInfo(code, response);
						return;
					}
					
					//检查是否有新版本(apk和手环固件)
					if(mRequest.equals("b_check_newestapk") ||
							mRequest.equals("b_check_newestband")) {
						// Both version checks share a parser; the request name is passed on so the
						// download callback can tell app from band.
						parseCheckNewVersion(code, response);
						return;
					}
					
					//校验当天的步数
					if(mRequest.equals("b_get_step_date")) {
						// The OK reply's runDate and endTime go to mAsyncCallback; code 220 sends
						// "" and -1 as a no-data marker; other codes notify nobody.
						if(code == NetErrorCodeUtils.ERR_CODE_OK) {
							JSONObject details = response.getJSONObject("details");
							
							String date = details.getString("runDate");
							
							int endTime = details.getInt("endTime");
						
							mAsyncCallback.onAsyncNewDate(mRequest, date, endTime);
							
						} else if(code == NetErrorCodeUtils.ERR_CODE_NO_DATA) {
							mAsyncCallback.onAsyncNewDate(mRequest, "", -1);
						}
						return;
					}
					
					if(mRequest.equals("b_record_steps")) {
						
						// Codes 100 and 101 both notify onSuccess; any other code notifies no
						// listener.
						if(code == NetErrorCodeUtils.ERR_CODE_OK) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onSuccess(mRequest);
							}
							return;
							
						} else if(code == NetErrorCodeUtils.ERR_CODE_RECORD_FAIL) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onSuccess(mRequest);
							}
							return;
						}
						return;
					}
					
					//获取步数
					if(mRequest.equals("b_get_steps")) {
						if(code == NetErrorCodeUtils.ERR_CODE_OK) {
                            // Parsing moves to DBTaskUtils with the list, listeners and event
                            // listener; no listener is notified from this method.
                            mTaskUtils.parseStepsInfo(mStepsInfos,
                                    response,
                                    mCallbacks,
                                    mRequest,
                                    "parse_steps_info",
                                    mListener);
							return;
							
						} else if(code == NetErrorCodeUtils.ERR_CODE_NO_DATA) {
							// No data on the server reaches listeners only as onFailure(mRequest).
							for (NetResultCallback callback : mCallbacks) {
								callback.onFailure(mRequest);
							}
						}
						return;
					}
					
					//记录统计数据
					if(mRequest.equals("b_record_band_statistics")) {
						// Only code OK notifies; other codes are silent.
						if(code == NetErrorCodeUtils.ERR_CODE_OK) {
							for (NetResultCallback callback : mCallbacks) {
								callback.onSuccess(mRequest);
							}
						}
						return;
					}
					
				}
				
			}
		} catch (JSONException e) {
			// Missing "details" fields in any branch land here and give only the plain onFailure.
			e.printStackTrace();
			for (NetResultCallback callback : mCallbacks) {
				callback.onFailure();
			}
		}
	}
	
	/**
	 * 邮箱，第三方登录信息返回处理
	 * @param code
	 * @param response
	 */
	private void parseLoginInfo(int code, JSONObject response) {
		// On OK, "logged" is saved to preferences before onLogged is called, and "userid" is saved
		// only after it returns; no NetResultCallback hears of a successful login.
		try {
			if (code == NetErrorCodeUtils.ERR_CODE_OK) {
				JSONObject details = response.getJSONObject("details");
				
				int useId = details.getInt("userid");
				Log.d(TAG, "useId: " + useId);
				
				int logged = details.getInt("logged");
				Log.d(TAG, "logged: " + logged);
				Utils.saveValueToSharedpreference(mContext, "logged", logged);
				
				mLoggedCallback.onLogged(logged);
				Utils.saveValueToSharedpreference(mContext, "userid", useId);
				
			} else if(code == NetErrorCodeUtils.ERR_CODE_LOGIN_FAIL) {
				// Code 120 toasts login_fail; other non-OK codes fail silently.
				for (NetResultCallback callback : mCallbacks) {
					callback.onFailure();
				}
				NetErrorCodeUtils.errorCodeMessage(R.string.login_fail);
				return;
				
			} else {
				for (NetResultCallback callback : mCallbacks) {
					callback.onFailure();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			for (NetResultCallback callback : mCallbacks) {
				callback.onFailure();
			}
		}
	}
	
	/**
	 * 个人信息返回解析处理
	 * @param code
	 * @param response
	 */
	private void parsePersonalInfo(int code, JSONObject response) {
		// Any non-OK code ends with plain onFailure and leaves mUserInfo untouched.
		try {
			
			Log.d(TAG, "mUserInfo: " + mUserInfo);
			
			if (code != NetErrorCodeUtils.ERR_CODE_OK) {
				for (NetResultCallback callback : mCallbacks) {
					callback.onFailure();
				}
				return;
			}
			JSONObject details = response.getJSONObject("details");
			
			String sex = details.getString("sex");
			Log.d(TAG, "sex: " + sex);
			// "M" maps to 0 and "F" to 1; any other value keeps the current sex.
			if("M".equals(sex)) {
				mUserInfo.setSex(0);
			} else if("F".equals(sex)) {
				mUserInfo.setSex(1);
			}
			
			String nickName = details.getString("fullName");
			Log.d(TAG, "nickName: " + nickName);
			mUserInfo.setNickName(nickName);
			
			String imgBase64 = details.getString("avatar");
			// The avatar text "null" (a JSON null read as a string) keeps the stored image;
			// anything else is Base64-decoded into it.
			if(imgBase64 != null && !"null".equals(imgBase64)) {
				byte[] image = Utils.getBase64Decode(imgBase64);
				mUserInfo.setImg(image);
			}
			
			int height = details.getInt("height");
			Log.d(TAG, "height: " + height);
			mUserInfo.setHeight(height);
			// Height and weight are stored with fixed unit types of 0 and 2, replacing whatever
			// units were set before.
			mUserInfo.setHeightUnitType(0);
			
			int weight = details.getInt("weight");
			Log.d(TAG, "weight: " + weight);
			mUserInfo.setWeight(weight);
			mUserInfo.setWeightUnitType(2);
			
			String birthday = details.getString("birthday");
			if(!TextUtils.isEmpty(birthday)) {
				// Expects three dash-separated numbers: "1990-05-07" gives year 1990, month 5, day
				// 7; an empty value keeps the old date.
				String[] days = birthday.split("-");
				mUserInfo.setYear(Integer.parseInt(days[0]));
				mUserInfo.setMonth(Integer.parseInt(days[1]));
				mUserInfo.setDay(Integer.parseInt(days[2]));
			}
			
			int targetSteps = details.getInt("targetSteps");
			Utils.saveValueToSharedpreference(mContext, "steps_target", targetSteps);
			
			// Success is reported only after every field has been read and stored.
			for (NetResultCallback callback : mCallbacks) {
				callback.onSuccess(mRequest);
			}
						
		} catch (JSONException e) {
			e.printStackTrace();
			for (NetResultCallback callback : mCallbacks) {
				callback.onFailure();
			}
		}
				
	}
	
	/**
	 * 检查是否有新版本返回解析处理(apk和手环固件)
	 * @param code
	 * @param response
	 */
	private void parseCheckNewVersion(int code, JSONObject response) {
		try {
			// OK hands all file details to mDownloadApkCallback, with filePath passed in its
			// download_url slot. Code 200 fails with a toast unless auto-updating, and any other
			// code notifies nobody.
			if (code == NetErrorCodeUtils.ERR_CODE_OK) {
				JSONObject details = response.getJSONObject("details");
				
				int mustUpgrade = details.getInt("mustUpgrade");
				String fileName = details.getString("fileName");
				String filePath = details.getString("filePath");
				String createComments = details.getString("createComments");
				String md5 = details.getString("fileMd5");
				String verno = details.getString("verno");
				long totalSize = details.getLong("fileSize");
				
				mDownloadApkCallback.onDownloadResults(mustUpgrade, totalSize,
						verno, createComments, mRequest, fileName, filePath, md5);
				
			} else if(code == NetErrorCodeUtils.ERR_CODE_APK_IS_NEW) {
				for (NetResultCallback callback : mCallbacks) {
					callback.onFailure();
				}
				if(!mIsAutoUpdate) {
					NetErrorCodeUtils.errorCodeMessage(R.string.is_already_new);
				}
				return;
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			for (NetResultCallback callback : mCallbacks) {
				callback.onFailure();
			}
		}
	}
	
	/**
	 * Receives the "logged" value of a login reply right after it has been saved to preferences.
	 */
	public interface OnLoggedCallback {
		public void onLogged(int logged);
	}
	
	/**
	 * The request argument is b_check_newestapk or b_check_newestband, telling which file the
	 * details describe.
	 */
	public interface OnDownloadApkCallback {
		public void onDownloadResults(int mustUpgrade, long totalSize,
				String verno, String createComments, String request,
				String fileName, String download_url, String md5);
	}

	/**
	 * date "" with endTime -1 means the server has no step date.
	 */
	public interface OnAsyncCallback {
		public void onAsyncNewDate(String request, String date, int endTime);
	}
}
