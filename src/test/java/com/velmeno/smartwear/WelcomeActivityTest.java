/*
 * Builds WelcomeActivity under different saved states and reads the intent of the screen it
 * starts. With no session, that is the email login showing its main fragment. With a wheatek
 * login, a user id and an expiry, it is the tips, or the main screen once is_tips_prompt is 1.
 * setUp clears ThirdpartLoginManager's static instance before each test.
 */
package com.velmeno.smartwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velmeno.smartwear.login.AccessTokenKeeper;
import com.velmeno.smartwear.login.ThirdpartLoginManager;
import com.velmeno.smartwear.login.WheatekLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher picks the first screen from the saved session (as an email login saves it) and the
 * tips setting.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private Context mApp;

	@Before
	public void setUp() {
		mApp = SmartWearApplication.getContext();
		// the manager is a process singleton: a new process per test
		ReflectionHelpers.setStaticField(ThirdpartLoginManager.class, "mInstance", null);
	}

	@Test
	public void withoutASessionTheLoginMainPageShows() {
		Intent next = launch();
		assertEquals(WheatekLoginActivity.class.getName(), next.getComponent().getClassName());
		// The login activity is built from that intent so its first fragment can be checked.
		Activity login = Robolectric.buildActivity(WheatekLoginActivity.class, next).setup().get();
		assertTrue(((WheatekLoginActivity) login).getSupportFragmentManager().findFragmentById(R.id.content)
				instanceof WheatekLoginActivity.LoginMainFragment);
	}

	@Test
	public void withASessionTheTipsShowWhileOnThenTheMainScreen() {
		mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putString("login_type", "wheatek").putInt("userid", 7).commit();
		AccessTokenKeeper.writeLoginExpiresTime(mApp);
		assertEquals(TipsActivity.class.getName(), launch().getComponent().getClassName());

		// Only the tips flag changes between the two launches, so it alone picks tips or the main
		// screen.
		mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit().putInt("is_tips_prompt", 1).commit();
		assertEquals(SmartWearMainActivity.class.getName(), launch().getComponent().getClassName());
	}

	/** Starts the launcher activity; it finishes, and gives the activity it started. */
	private Intent launch() {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Every launch here must leave the launcher finishing after it hands off.
		assertTrue(welcome.get().isFinishing());
		return shadowOf(welcome.get()).getNextStartedActivity();
	}
}
