package com.velmeno.smartwear.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.velmeno.smartwear.util.Utils;

/**
 * Keeps the sign-in state in the app's preferences ("smart_wear"), where ThirdpartLoginManager reads
 * it: the email login's expiry under "expires_time" and WeChat's under "wechat_expires_time" (longs,
 * absolute milliseconds), and the QQ and Weibo tokens.
 */
public class AccessTokenKeeper {

	private static final String KEY_QQ_TOKEN = "qq_token";
	private static final String KEY_QQ_EXPIRES = "qq_expires";
	private static final String KEY_QQ_OPENID = "qq_openid";
	private static final String KEY_WEIBO_UID = "weibo_uid";
	private static final String KEY_WEIBO_TOKEN = "weibo_token";
	private static final String KEY_WEIBO_EXPIRES_TIME = "weibo_expires_time";

	public static void writeLoginExpiresTime(Context context) {
		// Utils.LOGIN_EXPIRES_TIME: how long an email login lasts, in milliseconds (about 24 days)
		Utils.saveValueToSharedpreference(context, Utils.KEY_EXPIRES_TIME,
				System.currentTimeMillis() + Utils.LOGIN_EXPIRES_TIME);
	}

	public static void writeWechatExpiresTime(Context context, long expiresTime) {
		Utils.saveValueToSharedpreference(context, Utils.KEY_WECHAT_EXPIRES_TIME, expiresTime);
	}

	public static void clearWechatExpiresTime(Context context) {
		Utils.saveValueToSharedpreference(context, Utils.KEY_WECHAT_EXPIRES_TIME, -1L);
	}

	public static void writeQQAccessToken(Context context, String token, String expires, String openId) {
		edit(context).putString(KEY_QQ_TOKEN, token).putString(KEY_QQ_EXPIRES, expires)
				.putString(KEY_QQ_OPENID, openId).commit();
	}

	public static QQToken readQQAccessToken(Context context) {
		SharedPreferences sp = preferences(context);
		return new QQToken(sp.getString(KEY_QQ_TOKEN, ""), sp.getString(KEY_QQ_EXPIRES, ""),
				sp.getString(KEY_QQ_OPENID, ""));
	}

	public static void clearQQ(Context context) {
		edit(context).remove(KEY_QQ_TOKEN).remove(KEY_QQ_EXPIRES).remove(KEY_QQ_OPENID).commit();
	}

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		edit(context).putString(KEY_WEIBO_UID, token.getUid()).putString(KEY_WEIBO_TOKEN, token.getToken())
				.putLong(KEY_WEIBO_EXPIRES_TIME, token.getExpiresTime()).commit();
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences sp = preferences(context);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(sp.getString(KEY_WEIBO_UID, ""));
		token.setToken(sp.getString(KEY_WEIBO_TOKEN, ""));
		token.setExpiresTime(sp.getLong(KEY_WEIBO_EXPIRES_TIME, 0));
		return token;
	}

	public static void clear(Context context) {
		edit(context).remove(KEY_WEIBO_UID).remove(KEY_WEIBO_TOKEN).remove(KEY_WEIBO_EXPIRES_TIME).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(Utils.SHARED_RPREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor edit(Context context) {
		return preferences(context).edit();
	}
}
