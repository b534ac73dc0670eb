package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the Weibo SDK's sign-in (the SDK and the Weibo app can't be had here): authorize
 * answers at once with a user id and access token of its own making.
 */
public class SsoHandler {

	// seconds a sign-in lasts (30 days)
	private static final long EXPIRES_IN = 30L * 24 * 3600;

	private final Random mRandom = new Random();

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf(1000000000L + (mRandom.nextLong() & Long.MAX_VALUE) % 9000000000L));
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	/** The sign-in was answered by authorize itself, so there is no activity result to handle. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
