/*
 * Drives the account screens of WheatekLoginActivity under Robolectric against a BandServer
 * started for each test, whose URL goes into the "smart_wear" prefs as server_url. The
 * RequestManager and ThirdpartLoginManager singletons are then cleared, so the next getInstance
 * does not return an object left over from an earlier test. setUp launches WelcomeActivity, checks
 * that it opens WheatekLoginActivity with index 9, and builds that activity into mActivity. Each
 * test then clicks and types through helpers that idle the main looper after every action. Server
 * answers arrive off the main thread, so await polls a condition until it holds, and awaitStarted
 * and awaitDialog are built on it.
 */
package com.velmeno.smartwear.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.SmartWearApplication;
import com.velmeno.smartwear.TipsActivity;
import com.velmeno.smartwear.WelcomeActivity;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.fragment.LoginFragment;
import com.velmeno.smartwear.fragment.RegisterByEmailFragment;
import com.velmeno.smartwear.fragment.ResetPwdFragment;
import com.velmeno.smartwear.fragment.UserInfoSettingsFragment;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.view.CommonDialog;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account screens from the launcher, with the band server stand-in: register, login, reset
 * password, the session the launcher keeps, and the server's refusals as the screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class WheatekLoginActivityTest {

	/**
	 * Started in setUp and stopped in tearDown; its records (passwords, profiles, account ids) are
	 * what the tests check the app's requests against.
	 */
	private BandServer mServer;
	private Application mApp;
	private SharedPreferences mPrefs;
	private WheatekLoginActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mServer = new BandServer();
		mServer.start();
		// Cast to Application so that shadowOf(mApp) can hand out the activities the app starts.
		mApp = (Application) SmartWearApplication.getContext();
		mPrefs = mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the URL is stored before launch() builds any screen
		// that sends a request.
		mPrefs.edit().putString("server_url", mServer.getUrl()).commit();
		// the app's singletons outlive a test's Application in the test JVM
		ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ThirdpartLoginManager.class, "mInstance", null);
		Intent intent = launch();
		assertEquals(WheatekLoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(9, intent.getIntExtra("index", -1));
		// setup() runs create, start and resume, so the login-main fragment's views exist before
		// the first click or type.
		mActivity = Robolectric.buildActivity(WheatekLoginActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void registerHoldsTheAccountAndReturnsToLoginWithTheEmail() throws Exception {
		click(R.id.btn_account_new);
		type(R.id.edt_email, "ann@mail.com");
		click(R.id.next);
		// Polled rather than idled once, because the move to the password fields may wait on the
		// server's answer about the email.
		await(() -> mActivity.findViewById(R.id.edt_pwd_1) != null);
		type(R.id.edt_pwd_1, "abc123");
		type(R.id.edt_pwd_2, "abc123");
		click(R.id.set_pwd_ok);
		// The server's password is read only after the dialog shows, by which point the register
		// request has been handled.
		Dialog dialog = awaitDialog();
		assertEquals("abc123", mServer.getPassword("ann@mail.com"));
		assertEquals(mActivity.getString(R.string.email_verification), text(dialog, R.id.txt_dialog_title));
		dialog.findViewById(R.id.btn_ok).performClick();
		// Idling after the OK click lets the fragment change run before screen() and the email
		// field are read.
		idle();
		assertTrue(screen() instanceof LoginFragment);
		assertEquals("ann@mail.com", text(mActivity, R.id.edt_email));
	}

	@Test
	public void loginSavesTheSessionAndOpensTheProfileOfANewUser() throws Exception {
		// addAccount returns the id the server gave the account; the saved userid must equal it.
		int userid = mServer.addAccount("ann@mail.com", "abc123");
		Intent profile = logIn("ann@mail.com", "abc123");
		assertEquals(FeaturesFragmentActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(4, profile.getIntExtra("index", -1));
		assertEquals("isLogin", profile.getStringExtra("flag"));
		// Building the started activity proves that index 4 with flag "isLogin" lands on
		// UserInfoSettingsFragment.
		FeaturesFragmentActivity shown = Robolectric.buildActivity(FeaturesFragmentActivity.class, profile).setup().get();
		assertTrue(shown.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UserInfoSettingsFragment);
		assertEquals(userid, mPrefs.getInt("userid", -1));
		assertEquals("ann@mail.com", mPrefs.getString("email", ""));
		assertTrue(mPrefs.getLong("expires_time", -1) > System.currentTimeMillis());
	}

	@Test
	public void loginTakesAnEmailTypedWithATrailingSpace() throws Exception {
		mServer.addAccount("ann@mail.com", "abc123");
		// The trailing space is typed, but the email saved in the prefs has none.
		logIn("ann@mail.com ", "abc123");
		assertEquals("ann@mail.com", mPrefs.getString("email", ""));
	}

	@Test
	public void loginKeepsNoPasswordOnThePhone() throws Exception {
		mServer.addAccount("ann@mail.com", "abc123");
		logIn("ann@mail.com", "abc123");
		// containsValue scans every stored value, so the password under any key would fail the
		// test.
		assertFalse(mPrefs.getAll().containsValue("abc123"));
	}

	@Test
	public void rotatedLoginScreenStaysAndKeepsWorking() throws Exception {
		// A second launch gives a controller of its own, because recreate() needs the controller
		// that built the activity.
		ActivityController<WheatekLoginActivity> controller = Robolectric.buildActivity(WheatekLoginActivity.class, launch()).setup();
		mActivity = controller.get();
		click(R.id.btn_account_exist);
		// recreate() destroys the activity and builds a new one; mActivity must point at the new
		// one, or click and screen would act on the destroyed one.
		mActivity = controller.recreate().get();
		idle();
		assertTrue(screen() instanceof LoginFragment);
		click(R.id.txt_forget_pwd);
		assertTrue(screen() instanceof ResetPwdFragment);
	}

	@Test
	public void loginOfAUserWithAProfileGoesOnToTheTips() throws Exception {
		int userid = mServer.addAccount("ann@mail.com", "abc123");
		logIn("ann@mail.com", "abc123");
		// the profile as the profile screen sends it
		RequestManager.getInstance().requestCompletePersonalInfo(new UserInfo());
		// Waiting for the server to hold "sex" ensures the profile request has landed before the
		// second login.
		await(() -> mServer.getProfile(userid).has("sex"));
		// The same login screen is used again; with a profile now on the server, the login goes on
		// to TipsActivity and finishes this activity.
		click(R.id.login_ok);
		assertEquals(TipsActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void resetSetsANewPasswordAndReturnsToLoginWithTheEmail() throws Exception {
		mServer.addAccount("bob@mail.com", "password_1");
		click(R.id.btn_account_exist);
		click(R.id.txt_forget_pwd);
		type(R.id.edt_email, "bob@mail.com");
		click(R.id.next);
		Dialog dialog = awaitDialog();
		// Only inequality is checked: the reset replaces the server's password with a value this
		// test does not know.
		assertNotEquals("password_1", mServer.getPassword("bob@mail.com"));
		assertEquals(mActivity.getString(R.string.email_reset_pwd), text(dialog, R.id.txt_dialog_msg));
		dialog.findViewById(R.id.btn_ok).performClick();
		idle();
		assertTrue(screen() instanceof LoginFragment);
		assertEquals("bob@mail.com", text(mActivity, R.id.edt_email));
	}

	@Test
	public void theLauncherKeepsALoggedInSessionUntilLogout() throws Exception {
		mServer.addAccount("ann@mail.com", "abc123");
		logIn("ann@mail.com", "abc123");
		// launch() consumes the started intent, so each call here reads only the activity opened
		// by that launch.
		assertEquals(TipsActivity.class.getName(), launch().getComponent().getClassName());
		// After logout, the same launcher path falls back to the login screen.
		ThirdpartLoginManager.getInstance(mActivity).logout();
		assertEquals(WheatekLoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void theServersRefusalsReachTheScreens() throws Exception {
		mServer.addAccount("ann@mail.com", "abc123");
		// a taken email: its message, and the register screen stays
		click(R.id.btn_account_new);
		type(R.id.edt_email, "ann@mail.com");
		click(R.id.next);
		// Refusals show as toasts, so the wait compares the latest toast text with the expected
		// string.
		await(() -> mActivity.getString(R.string.login_email_exists).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen() instanceof RegisterByEmailFragment);
		// a wrong password: its message, and no session is saved
		click(R.id.previous);
		// From the register screen, previous returns to login-main, where the existing-account
		// button leads to login.
		click(R.id.btn_account_exist);
		type(R.id.edt_email, "ann@mail.com");
		type(R.id.edt_set_pwd, "abc124");
		click(R.id.login_ok);
		await(() -> mActivity.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		// Each getter returns its default, so the failed login left no userid, email or expiry
		// behind.
		assertEquals(-1, mPrefs.getInt("userid", -1));
		assertEquals("", mPrefs.getString("email", ""));
		assertEquals(-1, mPrefs.getLong("expires_time", -1));
		// Nothing was started either, so the login screen is still the one shown.
		assertNull(shadowOf(mApp).getNextStartedActivity());
		// an unknown email on reset: the error on the field
		click(R.id.txt_forget_pwd);
		type(R.id.edt_email, "nobody@mail.com");
		click(R.id.next);
		// Looked up after the click, because the reset screen brings its own edt_email.
		EditText email = (EditText) mActivity.findViewById(R.id.edt_email);
		// The error is set only when the server's answer arrives, hence the wait on getError.
		await(() -> email.getError() != null);
		assertEquals(mActivity.getString(R.string.email_not_register), email.getError().toString());
	}

	@Test
	public void fieldsThatFailTheirCheckSendNothing() throws Exception {
		click(R.id.btn_account_new);
		type(R.id.edt_email, "ann@mail");
		click(R.id.next);
		// Read straight after the click without await: the email check fails before any request is
		// made.
		assertEquals(mActivity.getString(R.string.edt_error_invalid_email),
				((EditText) mActivity.findViewById(R.id.edt_email)).getError().toString());
		click(R.id.previous);
		click(R.id.btn_account_exist);
		type(R.id.edt_email, "ann@mail.com");
		// The email is valid but the password field is empty, so login_ok must also stop before
		// sending.
		click(R.id.login_ok);
		// the empty password field keeps showing its hint
		assertEquals(mActivity.getString(R.string.enter_password),
				((EditText) mActivity.findViewById(R.id.edt_set_pwd)).getHint().toString());
		// every request shows its progress dialog as it is sent: none showed
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Logs in from the login-main page; returns the activity the login opens. */
	private Intent logIn(String email, String password) throws Exception {
		// Starts from login-main, so it only works where btn_account_exist is on screen.
		click(R.id.btn_account_exist);
		type(R.id.edt_email, email);
		type(R.id.edt_set_pwd, password);
		click(R.id.login_ok);
		// Waits for the activity the login opens, which comes after the server answers.
		return awaitStarted();
	}

	/** Starts the launcher; returns the activity it opens. */
	private Intent launch() {
		// WelcomeActivity starts its next activity during setup(), so the intent is read at once;
		// the result is null if nothing was started.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		return shadowOf(mApp).getNextStartedActivity();
	}

	private Fragment screen() {
		// R.id.content holds the fragment for the current screen.
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private Intent awaitStarted() throws Exception {
		Intent[] started = new Intent[1];
		// The lambda can only capture an effectively final local, so the one-slot array carries
		// the intent out. Each call of getNextStartedActivity consumes an intent, so the one that
		// ends the wait must be kept.
		await(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
		return started[0];
	}

	private Dialog awaitDialog() throws Exception {
		// Both checks are needed: the latest dialog may be a progress dialog, or a CommonDialog
		// that has already been dismissed.
		await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		idle();
	}

	private void type(int id, String text) {
		((EditText) mActivity.findViewById(id)).setText(text);
		// Runs anything the text change posted before the next action.
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper, including answers the HTTP threads
		// have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// server answers arrive on loopj's threads and are posted to the main looper
	private static void await(Callable<Boolean> condition) throws Exception {
		// 100 rounds with a 50 ms sleep give about 5 s before the test fails.
		for (int i = 0; i < 100; i++) {
			idle();
			// Checked after idle, so the callbacks posted so far have already run.
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
