/*
 * Receives the result of a Weibo authorization. The returned bundle is parsed into an
 * Oauth2AccessToken. If that session is valid, the token is saved through AccessTokenKeeper and
 * its uid is passed to the WeiboLoginSuccess listener. Otherwise only the "code" value is logged,
 * and cancel and exceptions are logged too.
 */
package com.velmeno.smartwear.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 微博登录授权监听类
 */
public class BaseWeiboAuthListener implements WeiboAuthListener {

    private static final String TAG = "BaseWeiboAuthListener";
    private Context mContext;
    private WeiboLoginSuccess mWeiboLoginSuccess;
    /**
     * Holds the token from the most recent onComplete.
     */
    private Oauth2AccessToken mAccessToken;

    public BaseWeiboAuthListener(Context context) {
        mContext = context;
    }

    public void setListener(WeiboLoginSuccess listener) {
        mWeiboLoginSuccess = listener;
    }

    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel.");
    }

    @Override
    public void onComplete(Bundle values) {
        Log.d(TAG, "onComplete.");
        mAccessToken = Oauth2AccessToken.parseAccessToken(values);
        String phoneNum = mAccessToken.getPhoneNum();
        Log.d(TAG, "phoneNum: " + phoneNum);
        // With an invalid session nothing is saved and the listener is not called; setListener
        // must be called before a valid result arrives.
        if (mAccessToken.isSessionValid()) {
            Log.d(TAG, "mAccessToken.getUid(): " + mAccessToken.getUid());
            AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
            mWeiboLoginSuccess.onWeiboLoginSuccess(mAccessToken.getUid());
        } else {
            String code = values.getString("code");
            Log.d(TAG, "code: " + code);
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {
        Log.d(TAG, "onWeiboException e: " + e.toString());
    }

    public interface WeiboLoginSuccess {
        public void onWeiboLoginSuccess(String uid);
    };
}
