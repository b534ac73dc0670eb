/*
 * Handles the result of a QQ login screen. On completion it reads access_token, expires_in and
 * openid from the JSON response and turns the seconds-to-live into an absolute time in
 * milliseconds. It then stores all three through AccessTokenKeeper, reports the openid to the
 * QQLoginSuccess listener and loads them into the shared Tencent client. Cancel and error are only
 * logged.
 */
package com.velmeno.smartwear.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class BaseUIListener implements IUiListener {

    private static final String TAG = "BaseUIListener";
    private QQLoginSuccess mQQLoginSuccess;
    private Context mContext;
    /**
     * Static, so every listener and ThirdpartLoginManager share one client; only the first
     * constructor call creates it.
     */
    public static Tencent mTencent;

    public BaseUIListener(Context context) {
        mContext = context;
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }
    }

    public void setListener(QQLoginSuccess listener) {
        mQQLoginSuccess = listener;
    }

    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel.");
    }

    @Override
    public void onComplete(Object response) {
        Log.d(TAG, "onComplete.");
        initOpenidAndToken((JSONObject) response);
    }

    @Override
    public void onError(UiError e) {
        Log.d(TAG, "onError.");
    }

    private void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            // Nothing is stored or reported unless all three values are non-empty; setListener
            // must have been called before this point.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                Log.d(TAG, "openId: " + openId);
                // Example: expires "7776000" gives now plus 7,776,000,000 ms, kept as a string of
                // milliseconds.
                String expiresTime = String.valueOf(System.currentTimeMillis() + Long.parseLong(expires)*1000);
                AccessTokenKeeper.writeQQAccessToken(mContext, token, expiresTime, openId);
                mQQLoginSuccess.onQQLoginSuccess(openId);
                mTencent.setAccessToken(token, expiresTime);
                mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    public interface QQLoginSuccess {
        public void onQQLoginSuccess(String openId);
    };
}
