package com.velmeno.smartwear.login;

/**
 * A QQ sign-in as AccessTokenKeeper keeps it: the access token, its expiry (absolute milliseconds,
 * or "" when there is none) and the openid.
 */
public class QQToken {

	private String mToken;
	private String mExpires;
	private String mOpenId;

	public QQToken(String token, String expires, String openId) {
		mToken = token;
		mExpires = expires;
		mOpenId = openId;
	}

	public String getToken() {
		return mToken;
	}

	public String getExpires() {
		return mExpires;
	}

	public String getOpenId() {
		return mOpenId;
	}
}
