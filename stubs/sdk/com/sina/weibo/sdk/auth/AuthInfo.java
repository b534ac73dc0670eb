package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stand-in for the Weibo SDK's app registration (the SDK can't be had here): the app key, redirect
 * URL and scope a sign-in asks for, which the stand-in sign-in does not need.
 */
public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
