/*
 * Answers whether the phone supports and has set up the pieces needed for smart unlock, and opens
 * the matching system settings screens. The platform API level, the keyguard's secure state and
 * two global settings flags decide the answers. Settings screens are opened by explicit component
 * in a new task; the smart lock entry is sent as a broadcast.
 */
package com.velmeno.smartwear.bluetooth;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.velmeno.smartwear.R;

public class BtSmartLock {

	private Context mContext;
	private static final String TAG = "BtSmartLock";
	private KeyguardManager mKeyguardManager;
	private static final String ENTRY_SMART_LOCK = "com.wheatek.smart.ENTRY_SMART_LOCK";
	
	public BtSmartLock( Context context ) {
		mContext = context;
		// Fetched once here and reused by hasSecurityLock.
		mKeyguardManager = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
	}
	
	/**
	 * The platform API level is checked: "5.1" and later releases give true, "4.4" gives false.
	 */
	public boolean supportSmartLock() {
		boolean ret = false;
		// API level compared against the 5.0 release
		ret = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?true:false;
		Log.d(TAG, "supportSmartLock: " + ret);
		return ret;
	}
	
	/**
	 * 判断是否有密码锁
	 * @return 是否有密码锁
	 */
	public boolean hasSecurityLock() {
		// isKeyguardSecure is true when a PIN, pattern or password protects the lock screen.
		Log.d(TAG, "hasSecurityLock: " + mKeyguardManager.isKeyguardSecure());
		return mKeyguardManager.isKeyguardSecure();
	}
	
	/**
	 * 是否有登陆的Google账号
	 * @return 是否有登陆的Google账号
	 */
	public boolean hasLoginGoogleAccount() {
		boolean bRet = false;
		// A missing setting defaults to 0, so an absent flag reads as no account; only the exact
		// value 1 gives true.
		int hasAccount = Settings.Global.getInt(mContext.getContentResolver(), "bt_smartlock_has_account", 0);
		bRet = (hasAccount == 1);
		return bRet;
	}
	
	/**
	 * 是否有TrustAgent
	 * @return 是否有TrustAgent
	 */
	public boolean hasTrustAgent() {
		boolean bRet = false;
		// Unlike the account flag, the default here is 1, so an absent setting reads as having a
		// trust agent.
		int hasAgent = Settings.Global.getInt(mContext.getContentResolver(), "bt_smartlock_has_trust", 1);
		bRet = (hasAgent == 1);
		return bRet;
	}
	
	public void entryKeyguardSecureSettings() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		// NEW_TASK is required because the context may not be an Activity, and startActivity from
		// a non-Activity context needs it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	ComponentName cn = new ComponentName( "com.android.settings", "com.android.settings.ChooseLockGeneric"  );
		intent.setComponent(cn);
		mContext.startActivity(intent);
	}
	
	public void entryGoogleLoginSettings() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$AccountSettingsActivity");
		intent.setComponent(cn);
		// Extra passed to the accounts screen, which may use it to tell where it was opened from.
		intent.putExtra("entry_type", "smartwear");
		mContext.startActivity(intent);
	}
	
	public void entryTrustAgentSettings() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$TrustAgentSettingsActivity");
		intent.setComponent(cn);
		mContext.startActivity(intent);
	}
	
	public void entrySmartLockSettings() {
		try {
			Intent intent = new Intent(ENTRY_SMART_LOCK);
			mContext.sendBroadcast(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.not_install_gms, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
