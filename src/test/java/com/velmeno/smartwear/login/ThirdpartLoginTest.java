package com.velmeno.smartwear.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.TipsActivity;
import com.velmeno.smartwear.WelcomeActivity;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.stubs.WechatServer;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sign-in with QQ, WeChat and Weibo from the login-main page, through the SDK stand-ins, the WeChat
 * API stand-in and the band server, from the launcher on as the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdpartLoginTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE);
	private BandServer mServer;
	private WechatServer mWechat;

	@Before
	public void setUp() throws Exception {
		newProcess();
		mServer = new BandServer();
		mServer.start();
		mWechat = new WechatServer();
		mWechat.start();
		mPrefs.edit().putString("server_url", mServer.getUrl()).putString("wechat_url", mWechat.getUrl()).commit();
	}

	@After
	public void tearDown() {
		WXAPIFactory.sErrCode = BaseResp.ErrCode.ERR_OK;
		mServer.stop();
		mWechat.stop();
	}

	@Test
	public void wechatSignInOpensTheUserInfoAndLastsPastALaterFailure() throws Exception {
		loginMainPage().findViewById(R.id.wechat).performClick();
		ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, next(5000)).setup();
		WXEntryActivity entry = controller.get();

		assertUserInfoOpened(next(5000));
		int userid = mPrefs.getInt("userid", -1);
		assertTrue(userid > 0);
		assertEquals(userid, mServer.getUserId(Utils.THIRD_LOGIN_TYPE_WECHAT, mWechat.getOpenId("YOUR_WECHAT_APP_ID")));
		assertEquals("wechat", mPrefs.getString("login_type", ""));
		assertTrue(entry.isFinishing());

		// the app-update check later finds no newer app and fails to its callbacks: the session stays
		controller.destroy();
		RequestManager.getInstance().requestCheckNewApk(false);
		long end = System.currentTimeMillis() + 5000;
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(mApp.getString(R.string.is_already_new), ShadowToast.getTextOfLatestToast());
		assertTrue(mPrefs.getLong("wechat_expires_time", 0) > System.currentTimeMillis());
	}

	@Test
	public void cancelledWechatSignInShowsAndSavesNothing() throws Exception {
		WXAPIFactory.sErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Activity page = loginMainPage();
		Map<String, ?> saved = new HashMap<String, Object>(mPrefs.getAll());
		page.findViewById(R.id.wechat).performClick();
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, next(5000)).setup().get();

		assertTrue(entry.isFinishing());
		assertNull(next(1000));
		assertEquals(saved, mPrefs.getAll());
	}

	@Test
	public void wechatSignInWhoseTokenRequestFailsClosesItsScreen() throws Exception {
		Activity page = loginMainPage();
		// no WeChat API at that address: the token request fails with 404
		mPrefs.edit().putString("wechat_url", mServer.getUrl()).commit();
		page.findViewById(R.id.wechat).performClick();
		WXEntryActivity failed = Robolectric.buildActivity(WXEntryActivity.class, next(5000)).setup().get();
		assertNull(next(2000));
		assertTrue(failed.isFinishing());

		// WeChat hands the same answer in again: its code is refused, with an error and no openid
		mPrefs.edit().putString("wechat_url", mWechat.getUrl()).commit();
		page.findViewById(R.id.wechat).performClick();
		Intent answer = next(5000);
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		assertUserInfoOpened(next(5000));
		WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		assertNull(next(2000));
		assertTrue(again.isFinishing());
	}

	@Test
	public void qqSignInLogsInAndLastsUntilSignOut() throws Exception {
		signInLastsUntilSignOut(R.id.qq, Utils.THIRD_LOGIN_TYPE_QQ, "qq_openid");
	}

	@Test
	public void weiboSignInLogsInAndLastsUntilSignOut() throws Exception {
		signInLastsUntilSignOut(R.id.weibo, Utils.THIRD_LOGIN_TYPE_WEIBO, "weibo_uid");
	}

	/** Signs in with the button, then launches the app again, signs out, and launches it once more. */
	private void signInLastsUntilSignOut(int button, int type, String idKey) throws Exception {
		loginMainPage().findViewById(button).performClick();
		assertUserInfoOpened(next(5000));
		int userid = mPrefs.getInt("userid", -1);
		assertTrue(userid > 0);
		assertEquals(userid, mServer.getUserId(type, mPrefs.getString(idKey, "")));

		newProcess();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(TipsActivity.class.getName(), next(1000).getComponent().getClassName());
		// the sign-out button of the right menu
		ThirdpartLoginManager loginManager = ThirdpartLoginManager.getInstance(welcome);
		loginManager.logout();
		loginManager.reset();

		newProcess();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(WheatekLoginActivity.class.getName(), next(1000).getComponent().getClassName());
	}

	/** The launcher without a session opens the login-main page. */
	private Activity loginMainPage() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent login = next(1000);
		assertEquals(Utils.FRAGMENT_INDEX_LOGIN_MAIN, login.getIntExtra("index", -1));
		return Robolectric.buildActivity(WheatekLoginActivity.class, login).setup().get();
	}

	private static void assertUserInfoOpened(Intent intent) {
		// a new account has no profile yet
		assertEquals(FeaturesFragmentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, intent.getIntExtra("index", -1));
		assertEquals("isLogin", intent.getStringExtra("flag"));
	}

	/** The next activity the app starts, waiting for server answers up to millis, or null. */
	private Intent next(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(mApp).getNextStartedActivity();
			if (intent != null || System.currentTimeMillis() > end) {
				return intent;
			}
			Thread.sleep(50);
		}
	}

	/** As at a new start of the app: its singletons are made anew (Robolectric keeps statics). */
	private static void newProcess() throws Exception {
		ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ThirdpartLoginManager.class, "mInstance", null);
		BaseUIListener.mTencent = null;
	}
}
