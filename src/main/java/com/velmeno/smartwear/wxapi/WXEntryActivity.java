/*
 * Finishes a WeChat login. The WeChat SDK delivers its request and response callbacks here through
 * the login manager. A successful auth response passes its code to the login manager to fetch the
 * user's WeChat info, and a success then asks the server to log in by the WeChat id. onLogged
 * saves the login type, opens the next screen and closes this activity. Every failure path calls
 * release(), which clears the stored WeChat expiry time and dismisses the progress dialog if one
 * exists.
 */
package com.velmeno.smartwear.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.TipsActivity;
import com.velmeno.smartwear.WelcomeActivity;
import com.velmeno.smartwear.login.AccessTokenKeeper;
import com.velmeno.smartwear.login.ThirdpartLoginManager;
import com.velmeno.smartwear.login.WechatLogin;
import com.velmeno.smartwear.net.CustomTextHttpResponseHandler;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler,
		CustomTextHttpResponseHandler.OnLoggedCallback,
		WechatLogin.WechatLoginSuccess, NetResultCallback {
	private final static String TAG = "WXEntryActivity";
	/**
	 * Created only when an auth response succeeds, so it stays null on earlier failures and
	 * release() checks for that.
	 */
	private ProgressDialogUtils mProgressDialog;
	private ThirdpartLoginManager mLoginManager;
	private RequestManager mRequestManager;
	private String mStrLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mStrLogin = getResources().getString(R.string.login_prompt);
		mLoginManager = ThirdpartLoginManager.getInstance(this);
		// Passes the launching intent with this activity as handler, which is how onReq and onResp
		// get called.
		mLoginManager.setHandleIntent(getIntent(), this);
		mRequestManager = RequestManager.getInstance();
		// The three registrations here are done before any response can arrive, so no result is
		// missed.
		mRequestManager.setLoggedCallback(this);
		mLoginManager.setWechatCallback(this);
		mRequestManager.registerCallback(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent() returns the new one; without it the old intent
		// would be handled again.
		setIntent(intent);
		mLoginManager.setHandleIntent(getIntent(), this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "req: " + req.toString());
		Log.d(TAG, "req type: " + req.getType());

		// Requests from WeChat are only logged, and then the activity closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		String authCode;

		Log.d(TAG, "resp.errCode: " + resp.errCode);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			mProgressDialog = new ProgressDialogUtils(this);
			// The cast assumes a successful response is an auth response; its code is what the
			// WeChat info lookup needs.
			authCode = ((SendAuth.Resp) resp).code;
			mLoginManager.getWeiXinInfo(this, authCode);
			break;

		case BaseResp.ErrCode.ERR_USER_CANCEL:
			finish();
			break;

		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;

		// Other error codes leave the activity open with no action and no dialog.
		default:
			break;
		}
	}

	@Override
	public void onWechatLoginSuccess(String wechatId) {
		Log.d(TAG, "onWechatLoginSuccess.");
		// 2 identifies a WeChat third-party login
		mRequestManager.requestLoginByThird(wechatId, 2);
	}

	@Override
	public void onWechatLoginFailure() {
		release();
		finish();
	}

	private void jumpToMainUIActivity() {
		// Stops this activity receiving network results before it hands off to another screen.
		mRequestManager.removeCallback();
		Intent intent;
		if (Utils.isTipsPrompt(this))
			intent = new Intent(this, TipsActivity.class);
		else
			intent = new Intent(this, WelcomeActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void jumpToUserInfoActivity() {
		mRequestManager.removeCallback();
		Intent userInfoIntent = new Intent(this, FeaturesFragmentActivity.class);
		userInfoIntent.putExtra("index", 4);
		userInfoIntent.putExtra("flag", "isLogin");
		startActivity(userInfoIntent);
	}

	@Override
	public void onLogged(int logged) {
		Log.d(TAG, "onLogged logged: " + logged);
		Utils.saveValueToSharedpreference(this, Utils.KEY_LOGIN_TYPE, Utils.LOGIN_TYPE_WECHAT);
		// A value of 1 goes to the tips or welcome screen; any other value, such as 0, opens the
		// user info page.
		if (logged == 1)
			jumpToMainUIActivity();
		else
			jumpToUserInfoActivity();

		// ask listening activities to finish
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.android.action.ACTIVITY_FINISH");
		sendBroadcast(broadcastIntent);

		// Runs after the broadcast is sent, so this activity also closes.
		finish();
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onSuccess(String response) {
	}

	@Override
	public void onFailure() {
		release();
	}

	@Override
	public void onFailure(String message) {
		release();
	}

	@Override
	public void onCance() {
		release();
	}

	private void release() {
		// Clears the stored WeChat expiry time on every failure path.
		AccessTokenKeeper.clearWechatExpiresTime(this);
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
}
