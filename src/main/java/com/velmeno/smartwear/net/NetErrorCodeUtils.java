/*
 * Holds the server result codes that the response handler compares replies against, and shows
 * error toasts. Every toast request becomes a Message carrying a Bundle, posted to one static
 * Handler that shows it with the application context. The Handler is built with no Looper
 * argument, so it runs on the thread that first loads this class. errorCodeMessage(int, Throwable)
 * maps an exception type to a string resource, and the other two overloads post a resource id or a
 * text.
 */
package com.velmeno.smartwear.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.SmartWearApplication;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * 网络错误码处理
 */
public class NetErrorCodeUtils {
	
	private static final String TAG = "NetErrorCodeUtils";
	
	/**成功*/
	public static final int ERR_CODE_OK  = 100;

	/**录入数据失败*/
	public static final int ERR_CODE_RECORD_FAIL  = 101;

	/**邮箱已存在*/
	public static final int ERR_CODE_EMAIL_EXISTS  = 102;
	
	/**用户不存在*/
	public static final int ERR_CODE_USER_NOT_EXISTS  = 160;

	/**发送邮件失败*/
	public static final int ERR_CODE_SEND_EMAIL_FAIL  = 103;

	/**登录失败*/
	public static final int ERR_CODE_LOGIN_FAIL  = 120;

	/**邮箱不存在*/
	public static final int ERR_CODE_EMAIL_NOT_REGISTER  = 140;
	
	/**apk已是最新版本*/
	public static final int ERR_CODE_APK_IS_NEW = 200;
	
	/**没有数据*/
	public static final int ERR_CODE_NO_DATA = 220;

	/**其它异常*/
	public static final int ERR_CODE_EXCEPTION = -2;
	
	/**任务名称为空*/
	public static final int ERR_CODE_CTRL_NAME_NULL = -4;
	
	/**任务错误*/
	public static final int ERR_CODE_UNDEFIND_CTRL_NAME = -5;
	
	/**参数错误*/
	public static final int ERR_CODE_PARAMETER_ERRORP = -6;
	
	/**请求内容为空*/
	public static final int ERR_CODEREQUEST_CONTENT_NULL = -3;
	
	
	/**未定义的错误*/
	public static final int ERR_UNDEFIND_FAIL  = -1;

	
    /**提示错误资源文件id*/
    public static final int MSG_RES_ID = 0;

    /**提示错误字符串*/
    public static final int MSG_STRING = 1;
    
    
    /**
     * what=MSG_RES_ID reads "resId" and what=MSG_STRING reads "msg"; a null bundle or any other
     * what value shows nothing.
     */
    private static Handler mHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = (Bundle)msg.obj;
            switch(msg.what){
            //提示错误码资源文件
            case MSG_RES_ID:
                if(bundle != null){
                    int msgResId = bundle.getInt("resId");
                    ToastUtils.show(msgResId);
                }
                break;

            //提示错误信息为String类型
            case MSG_STRING:
                if(bundle != null){
                    String msgString = bundle.getString("msg");
                    ToastUtils.show(msgString);
                }
                break;
            }
        }
    };
	
	/**
	 * Short toasts using the application context, independent of any screen.
	 */
	private static class ToastUtils {
		public static void show(int msgResId) {
			Context context = SmartWearApplication.getContext();
			Toast.makeText(context, msgResId, Toast.LENGTH_SHORT).show();
		}
		
		public static void show(String msg) {
			Context context = SmartWearApplication.getContext();
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 处理网络错误信息
	 */
	public static void errorCodeMessage(int statusCode, Throwable error) {
		// The throwable must be non-null. The timeout checks must stay ahead of the IOException
		// branch, since both timeout types are IOExceptions: a SocketTimeoutException with status
		// 0 gives the timeout toast, not the generic one. Types not listed show nothing.
		Log.d(TAG, "error : " + error);
		Log.d(TAG, "error message: " + error.getMessage());
		
		if(error instanceof HttpResponseException) {
			//请求路由找不到，服务器程序出错
			Log.d(TAG, "HttpResponseException.");
			errorCodeMessage(R.string.toast_http_exception);
			
		} else if(error instanceof SocketTimeoutException || error instanceof ConnectTimeoutException) {
			//服务器响应超时，连接超时
			Log.d(TAG, "time out.");
			errorCodeMessage(R.string.toast_connect_time_out);
			
		} else if(error instanceof JSONException) {
			//json 解析错误
			Log.d(TAG, "JSONException.");
			errorCodeMessage(R.string.toast_http_exception);
			
		} else if(error instanceof IOException) {
			// An IOException with a nonzero status shows no toast.
			if(statusCode == 0) {
				//DNS解析失败，域名服务器出错
				Log.d(TAG, "UnknowHostException.");
				errorCodeMessage(R.string.toast_http_exception);
			}
		}
	}
	
	/**
	 * 提示错误信息
	 * @param msgResId
	 */
	public static void errorCodeMessage(int msgResId) {
		// The toast appears later on the handler's thread, not on the caller's.
		Bundle extras = new Bundle();
        extras.putInt("resId", msgResId);
        Message msg = mHandler.obtainMessage(MSG_RES_ID, extras);
        msg.sendToTarget();
	}
	
	/**
	 * Same path as the resource overload, keyed by "msg" under MSG_STRING.
	 */
	public static void errorCodeMessage(String msgString) {
		Bundle extras = new Bundle();
        extras.putString("msg", msgString);
        Message msg = mHandler.obtainMessage(MSG_STRING, extras);
        msg.sendToTarget();
	}
}
