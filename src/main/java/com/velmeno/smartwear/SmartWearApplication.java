package com.velmeno.smartwear;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for classes that have none of their own (Utils, RequestManager,
 * the net classes). It is set in onCreate, before any activity or service starts.
 */
public class SmartWearApplication extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getContext() {
		return mContext;
	}
}
