package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Stand-in for the Weibo SDK's sign-out call (the SDK and Weibo's server can't be had here): a token
 * that holds a session is signed out and answered {"result":"true"}, as the server answers.
 */
public class LogoutAPI {

	private Oauth2AccessToken mAccessToken;

	public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void logout(RequestListener listener) {
		if (mAccessToken == null || !mAccessToken.isSessionValid()) {
			listener.onWeiboException(new WeiboException("no session to sign out"));
			return;
		}
		mAccessToken.setToken("");
		listener.onComplete("{\"result\":\"true\"}");
	}
}
