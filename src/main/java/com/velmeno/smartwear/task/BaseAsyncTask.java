/*
 * Shared base for the database tasks. Each subclass does its work in doInBackground, while this
 * class forwards the lifecycle to a DBEventListener: onTaskPrepare before the work starts, then
 * exactly one onTaskResult, carrying either the returned string or "cancel". The listener is
 * dropped after that single delivery. A finished flag, together with AsyncTask's status, tells
 * DBTaskUtils whether the task is still running.
 */
package com.velmeno.smartwear.task;

import android.os.AsyncTask;
import android.util.Log;

import com.velmeno.smartwear.eventinfo.DBEventListener;

public class BaseAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = "BaseAsyncTask";

	protected DBEventListener mListener = null;

	/**
	 * Starts as true, so a task that has not been executed yet is not reported as busy. It is set
	 * to false only by onPreExecute.
	 */
	protected boolean mIsTaskFinished = true;

	public BaseAsyncTask(DBEventListener listener) {
		this.mListener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {

		return null;
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();
		if (mListener != null) {
			Log.d(TAG, "onCancelled()");
			mListener.onTaskResult("cancel");
			// The listener is cleared after delivery, so it is notified at most once.
			mListener = null;
		}
		mIsTaskFinished = true;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);
		if (mListener != null) {
			Log.d(TAG, "onPostExecute");
			mListener.onTaskResult(result);
			mListener = null;
		}
		mIsTaskFinished = true;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		mIsTaskFinished = false;
		if (mListener != null) {
			Log.d(TAG, "onPreExecute");
			mListener.onTaskPrepare();
		}
	}

	/**
	 * Detaching the listener before calling cancel means onCancelled finds no listener. The
	 * superseded caller therefore never receives a "cancel" result.
	 */
	protected void removeListener() {
		if (mListener != null) {
			Log.d(TAG, "removeListener");
			mListener = null;
		}
	}

	public void setListener(DBEventListener listener) {
		mListener = listener;
	}

	public boolean isTaskBusy() {
		Log.d(TAG, "isTaskBusy,task status = " + getStatus());
		// The task counts as busy only when onPreExecute has run, neither completion callback has
		// run yet, and the status is not FINISHED.
		if (!mIsTaskFinished && getStatus() != Status.FINISHED) {
			Log.d(TAG, "isTaskBusy,retuen true.");
			return true;
		}
		Log.d(TAG, "isTaskBusy,retuen false.");
		return false;
	}
}
