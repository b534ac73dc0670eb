package com.velmeno.smartwear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velmeno.smartwear.login.ThirdpartLoginManager;
import com.velmeno.smartwear.login.WheatekLoginActivity;
import com.velmeno.smartwear.util.Utils;

/**
 * The launcher. With a valid session of the saved login type it goes on as a login does (the tips
 * while they are still to be shown, else the main screen); otherwise it opens the login screen.
 * Then it finishes.
 */
public class WelcomeActivity extends Activity {
	private static final String TAG = "WelcomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		String loginType = Utils.getValueFromSharedpreference(this, Utils.KEY_LOGIN_TYPE, "");
		boolean isSessionValid = ThirdpartLoginManager.getInstance(this).isSessionValid(loginType);
		Log.d(TAG, "loginType: " + loginType + ", isSessionValid: " + isSessionValid);
		Intent intent;
		if (!isSessionValid) {
			intent = new Intent(this, WheatekLoginActivity.class);
			intent.putExtra("index", Utils.FRAGMENT_INDEX_LOGIN_MAIN);
		} else if (Utils.isTipsPrompt(this)) {
			intent = new Intent(this, TipsActivity.class);
		} else {
			intent = new Intent(this, SmartWearMainActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
