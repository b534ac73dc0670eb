/*
 * Exchanges a WeChat authorization code for an openid and a lifetime with an asynchronous HTTP
 * GET. The base URL comes from the "wechat_url" setting or BASE_URL. On success the expiry is
 * stored as absolute milliseconds and the openid goes to the listener. Any failure calls
 * onWechatLoginFailure. setListener must be called before getWeiXinInfo.
 */
package com.velmeno.smartwear.login;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velmeno.smartwear.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录类
 */
public class WechatLogin {

    private static final String TAG = "WeiXinLogin";
    // WeChat's API; the "wechat_url" setting, read at each request, can point elsewhere
    private static final String BASE_URL = "https://api.weixin.qq.com";
    private static final String URI = "/sns/oauth2/access_token?" ;
    private Context mContext;
    private WechatLoginSuccess mWechatLoginSuccess;

    public WechatLogin(Context context) {
        mContext = context;
    }

    public void setListener(WechatLoginSuccess listener) {
        mWechatLoginSuccess = listener;
    }

    /**
     * The request URL is the base, then URI, then appid, secret, code and grant_type joined by
     * "&".
     */
    public void getWeiXinInfo(final Context context, String code) {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getValueFromSharedpreference(context, "wechat_url", BASE_URL));
        sb.append(URI);
        sb.append("appid=YOUR_WECHAT_APP_ID");
        sb.append("&");
        sb.append("secret=YOUR_WECHAT_APP_SECRET");
        sb.append("&");
        sb.append("code=" + code);
        sb.append("&");
        sb.append("grant_type=authorization_code");
        String getWeiXinOpenIdUrl = sb.toString();
        AsyncHttpClient client = new AsyncHttpClient();
        // The handler runs later, when the response arrives, so this method returns before any
        // callback.
        client.get(getWeiXinOpenIdUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without openid or expires_in throws JSONException and is reported as
                    // a failure.
                    String openId = jsonObject.getString("openid");
                    String expiresTime = jsonObject.getString("expires_in");
                    Log.d(TAG, "WeiXinLogin,openId:" + openId + ",expiresTime:" + expiresTime);
                    long expiresTimeL = Long.parseLong(expiresTime); 
                    // Example: expires_in "7200" gives now plus 7,200,000 ms, which
                    // isWechatSessionValid later compares with the current time.
                    long intervalTimeL = System.currentTimeMillis()+expiresTimeL*1000;
					AccessTokenKeeper.writeWechatExpiresTime(context, intervalTimeL);
                    mWechatLoginSuccess.onWechatLoginSuccess(openId);
                } catch (JSONException exception) {
					exception.printStackTrace();
					mWechatLoginSuccess.onWechatLoginFailure();
				}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "result failure.");
                // Reached on a network error or a non-success HTTP status.
                mWechatLoginSuccess.onWechatLoginFailure();
            }
        });
    }

    public interface WechatLoginSuccess {
        public void onWechatLoginSuccess(String openId);

        public void onWechatLoginFailure();
    };
}
