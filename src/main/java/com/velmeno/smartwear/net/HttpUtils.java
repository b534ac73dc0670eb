package com.velmeno.smartwear.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

/**
 * http 统一管理类
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	
	public static AsyncHttpClient getClient() {
		return mHttpClient;
	}

	// http client 静态对象
    private static AsyncHttpClient mHttpClient = new AsyncHttpClient();

    // 设置超时时间，不重试
    static {
        mHttpClient.setTimeout(20000);
        mHttpClient.setMaxRetriesAndTimeout(0, 20000);
    }

    /**
     * HTTP的GET方法的封装
     *
     * @param urlString 请求地址
     * @param res 响应回调函数指针
     */
    public static void get(String urlString, AsyncHttpResponseHandler res) {
    	mHttpClient.get(urlString, res);
    }

    /**
     * HTTP的GET方法的封装
     *
     * @param urlString 请求地址
     * @param params 参数容器
     * @param res 响应回调函数指针
     */
    public static void get(String urlString, RequestParams params, AsyncHttpResponseHandler res) {
    	mHttpClient.get(urlString, params, res);
    }

    /**
     * HTTP的GET方法的封装
     *
     * @param urlString 请求地址
     * @param res 响应回调函数指针
     */
    public static void get(String urlString, JsonHttpResponseHandler res) {
    	mHttpClient.get(urlString, res);
    }

    /**
     * HTTP的GET方法的封装
     *
     * @param urlString 请求地址
     * @param params 参数容器
     * @param res 响应回调函数指针
     */
    public static void get(String urlString, RequestParams params, JsonHttpResponseHandler res) {
    	mHttpClient.get(urlString, params, res);
    }

    /**
     * HTTP的GET方法的封装
     *
     * @param urlString 请求地址
     * @param bHandler 响应回调函数指针
     */
    public static void get(String urlString, BinaryHttpResponseHandler bHandler) {
    	mHttpClient.get(urlString, bHandler);
    }

    /**
     * HTTP的POST方法的封装
     *
     * @param urlString 请求地址
     * @param params 参数容器
     * @param responseHandler 响应回调函数指针
     */
    public static void post(String urlString, RequestParams params, ResponseHandlerInterface responseHandler) {
    	mHttpClient.post(urlString, params, responseHandler);
    }
    
    public static void post(Context context, String urlString, HttpEntity entity, String contentType,
    		ResponseHandlerInterface responseHandler) {
    	mHttpClient.post(context, urlString, entity, contentType, responseHandler);
    }
    
    public static void cancelRequests(Context context, boolean mayInterruptIfRunning) {
    	mHttpClient.cancelRequests(context, mayInterruptIfRunning);
    }
    
}
