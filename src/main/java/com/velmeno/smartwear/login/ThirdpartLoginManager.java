/*
 * Singleton that builds the WeChat, QQ and Weibo clients once in its constructor. It passes each
 * caller's success callback to the matching listener, starts logins and forwards activity results
 * back to the SDKs. It decides whether a session is valid from stored expiry times. Logout
 * dispatches on the stored "login_type". The context given to the first getInstance must be an
 * Activity, because initWeibo and qqLogin cast it. Callbacks should be set before a login starts.
 */
package com.velmeno.smartwear.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velmeno.smartwear.util.Utils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录统一管理类（登录，登出，判断会话是否过期）
 */
public class ThirdpartLoginManager {

    private static final String TAG = "ThirdpartLoginManager";
    private WechatLogin mWeiXinLogin;
    private IWXAPI api;
    private Context mContext;
    /**
     * Keeps the context of the first caller for as long as the singleton lives.
     */
    private static ThirdpartLoginManager mInstance = null;
    private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;
    private BaseUIListener mQQListener;
    private Oauth2AccessToken mAccessToken;
    private WechatLogin.WechatLoginSuccess mWechatCallback;
    private BaseUIListener.QQLoginSuccess mQQCallback;
    private BaseWeiboAuthListener.WeiboLoginSuccess mWeiboCallback;
    private BaseWeiboAuthListener mWeiboListener;
    private LogOutRequestListener mLogoutRequestListener = new LogOutRequestListener();

    private ThirdpartLoginManager(Context context) {
        mContext = context;
        initWechat();
        initQQ();
        initWeibo();
    }

    /**
     * The context is used only when no instance exists; later calls ignore it.
     */
    public static ThirdpartLoginManager getInstance(Context context) {
        Log.d(TAG, "mInstance: " + mInstance);
        if (mInstance == null) {
            mInstance = new ThirdpartLoginManager(context);
        }
        return mInstance;
    }

    /**
     * Only clears the static reference, so the next getInstance builds new clients with its own
     * context; holders of the old object can still use it.
     */
    public void reset() {
    	mInstance = null;
    }

    public void setWechatCallback(WechatLogin.WechatLoginSuccess callback) {
        mWechatCallback = callback;
        mWeiXinLogin.setListener(callback);
    }

    /**
     * Passes a WeChat result intent to the API so the given handler receives the response.
     */
    public void setHandleIntent(Intent intent, IWXAPIEventHandler handler) {
        api.handleIntent(intent, handler);
    }

    public void getWeiXinInfo(Context context, String code) {
        mWeiXinLogin.getWeiXinInfo(context, code);
    }

    public void setQQCallback(BaseUIListener.QQLoginSuccess callback) {
        mQQCallback = callback;
        mQQListener.setListener(mQQCallback);
    }

    public void setWeiboCallback(BaseWeiboAuthListener.WeiboLoginSuccess callback) {
        mWeiboCallback = callback;
        mWeiboListener.setListener(mWeiboCallback);
    }

    public void wechatLogin() {
        // If the WeChat app is not installed nothing is sent and no callback fires; the state
        // value is sent with the request.
        if (api.isWXAppInstalled()) {
            api.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo";
            api.sendReq(req);
        }
    }

    public void qqLogin() {
        // A valid QQ session is logged out and cleared first; login starts only if the check then
        // finds no valid session.
        qqLogout();
        if (!isQQSessionValid()) {
            BaseUIListener.mTencent.login((Activity) mContext, "all", mQQListener);
        }
    }

    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Passes mQQListener so the result reaches BaseUIListener.onComplete.
        Tencent.onActivityResultData(requestCode, resultCode, data, mQQListener);
    }

    public void handleLoginData(Intent data) {
        BaseUIListener.mTencent.handleLoginData(data, mQQListener);
    }

    public void weiboLogin() {
        // With a valid stored Weibo session no authorization starts and no callback fires.
        if (!isWeiboSessionValid()) {
            mSsoHandler.authorize(mWeiboListener);
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * "wheatek" and "google" both just reset expires_time; an empty or unknown type does nothing.
     */
    public void logout() {
        String loginType = Utils.getValueFromSharedpreference(mContext, "login_type", "");
        Log.d(TAG, "loginType: " + loginType);
        if (loginType.equals("wheatek")) {
            loginout();
        } else if (loginType.equals("wechat")) {
            wechatLogout();
        } else if (loginType.equals("qq")) {
            qqLogout();
        } else if (loginType.equals("weibo")) {
            weboLogout();
        } else if (loginType.equals("google")) {
        	loginout();
        }
    }

    /**
     * 判断是否已登录过
     */
    public boolean isSessionValid(String type) {
        boolean isSessionValid = false;
        // Without a stored userid, the default -1 means every type returns false; an unrecognized
        // type also returns false.
        int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        if (userid != -1) {
            Log.d(TAG, "isSessionValid type: " + type);
            if (type.equals("qq")) {
                isSessionValid = isQQSessionValid();
            } else if (type.equals("weibo")) {
                isSessionValid = isWeiboSessionValid();
            } else if (type.equals("wheatek") || type.equals("google")) {
                isSessionValid = isSessionValid();
            } else if (type.equals("wechat")) {
                isSessionValid = isWechatSessionValid();
            }
        }
        return isSessionValid;
    }

    /**
     * The stored expiry is absolute milliseconds as written by BaseUIListener. Integer division by
     * 1000 means less than one second left counts as expired: now+1500 gives 1 and is valid,
     * now+999 gives 0 and is not. A valid result also loads the token into the shared Tencent
     * client.
     */
    public boolean isQQSessionValid() {
        boolean isValid = false;
        Log.d(TAG, "isQQSessionValid.");
        QQToken qqToken = AccessTokenKeeper.readQQAccessToken(mContext);
        String token = qqToken.getToken();
        String expires = qqToken.getExpires();
        String openId = qqToken.getOpenId();
        Log.d(TAG, "token: " + (TextUtils.isEmpty(token) ? "empty" : "present"));
        Log.d(TAG, "expires: " + expires);
        Log.d(TAG, "openId: " + openId);
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
            long expiresTime = Long.parseLong(expires);
            long offsetExpiresL = (expiresTime - System.currentTimeMillis())/1000;
            Log.d(TAG, "offsetExpiresL: " + offsetExpiresL);
            if (offsetExpiresL > 0) {
                BaseUIListener.mTencent.setAccessToken(token, expires);
                BaseUIListener.mTencent.setOpenId(openId);
                isValid = BaseUIListener.mTencent.isSessionValid();
            }
        }
        return isValid;
    }
    
    public boolean isWeiboSessionValid() {
        Log.d(TAG, "isWeiboSessionValid.");
        // Also refreshes mAccessToken, which weboLogout relies on when it calls LogoutAPI.
        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
        long expiresTime = mAccessToken.getExpiresTime();
        long offsetExpiresL = (expiresTime - System.currentTimeMillis())/1000;
        Log.d(TAG, "offsetExpiresL: " + offsetExpiresL);
        return offsetExpiresL > 0 && mAccessToken.isSessionValid();
    }

    private boolean isWechatSessionValid() {
        // The default -1 always gives a negative offset, so a missing value means no session.
        long expiresTime = Utils.getValueFromSharedpreference(mContext, "wechat_expires_time", -1L);
        long offsetExpiresL = (expiresTime - System.currentTimeMillis())/1000;
        return offsetExpiresL > 0;
    }
    
    public boolean isSessionValid() {
        // loginout writes -1 here, which makes this return false.
        long expiresTime = Utils.getValueFromSharedpreference(mContext, "expires_time", -1L);
        long offsetExpiresL = (expiresTime - System.currentTimeMillis())/1000;
        Log.d(TAG, "expiresTime: " + expiresTime);
        Log.d(TAG, "offsetExpiresL: " + offsetExpiresL);
        return offsetExpiresL > 0;
    }

    private void initWechat() {
        mWeiXinLogin = new WechatLogin(mContext);
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false);
    }

    private void initQQ() {
        mQQListener = new BaseUIListener(mContext);
    }

    private void initWeibo() {
        mAuthInfo = new AuthInfo(mContext, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // The cast requires the manager's context to be an Activity.
        mSsoHandler = new SsoHandler((Activity) mContext, mAuthInfo);
        mWeiboListener = new BaseWeiboAuthListener(mContext);
    }

    private void loginout() {
    	// Only the expiry is reset; login_type keeps its value.
    	Utils.saveValueToSharedpreference(mContext, "expires_time", -1L);
    }

    private void qqLogout() {
        // The SDK logout and the clearing of the stored QQ token and login_type happen only when
        // the session is still valid.
        if (isQQSessionValid()) {
            BaseUIListener.mTencent.logout(mContext);
            AccessTokenKeeper.clearQQ(mContext);
            Utils.saveValueToSharedpreference(mContext, "login_type", "");
        }
    }

    private void weboLogout() {
        if (isWeiboSessionValid()) {
            // The logout runs asynchronously; local state is cleared only when
            // LogOutRequestListener gets a "true" result.
            new LogoutAPI(mContext, "YOUR_WEIBO_APP_KEY", mAccessToken).logout(mLogoutRequestListener);
        }
    }

    private void wechatLogout() {
        // Clears the stored WeChat expiry and login_type only when the session is still valid.
        if (isWechatSessionValid()) {
        	AccessTokenKeeper.clearWechatExpiresTime(mContext);
            Utils.saveValueToSharedpreference(mContext, "login_type", "");
        }
    }

    /**
     * Only a "result" of "true", in any case, clears the stored Weibo token, login_type and
     * mAccessToken; any other reply or a JSON error leaves them as they were.
     */
    private class LogOutRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            Log.d(TAG, "onComplete response: " + response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String value = obj.getString("result");
                    if ("true".equalsIgnoreCase(value)) {
                        AccessTokenKeeper.clear(mContext);
                        Utils.saveValueToSharedpreference(mContext, "login_type", "");
                        mAccessToken = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Failures are only logged, so the local Weibo session stays.
            Log.d(TAG, "onWeiboException : " + e.getMessage());
        }
    }
}
