package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK's Tencent (the SDK can't be had here). login answers at once with
 * an openid and access token of its own making; the token and openid set on it make its session.
 */
public class Tencent {

	// seconds a sign-in lasts (90 days)
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private String mAccessToken;
	private String mExpires;
	private String mOpenId;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		try {
			JSONObject values = new JSONObject();
			values.put("access_token", UUID.randomUUID().toString().replace("-", ""));
			values.put("expires_in", String.valueOf(EXPIRES_IN));
			values.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
			listener.onComplete(values);
		} catch (JSONException e) {
			return -1;
		}
		return 0;
	}

	/** The sign-in was answered by login itself, so there is no activity result to handle. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public void handleLoginData(Intent data, IUiListener listener) {
	}

	public void setAccessToken(String token, String expires) {
		mAccessToken = token;
		mExpires = expires;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mExpires) && !TextUtils.isEmpty(mOpenId);
	}

	public void logout(Context context) {
		mAccessToken = null;
		mExpires = null;
		mOpenId = null;
	}
}
