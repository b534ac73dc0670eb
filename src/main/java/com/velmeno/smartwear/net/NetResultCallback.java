/*
 * Listener for request outcomes; handlers pass the request name to onSuccess or onFailure, or call
 * onCance once cancelled.
 */
package com.velmeno.smartwear.net;

/**
 * 网络请求回调
 */
public interface NetResultCallback {

	public abstract void onFailure(String request);

	public abstract void onFailure();

	public abstract void onPreExecute();

	public abstract void onSuccess(String request);
	
	public abstract void onCance();

}
