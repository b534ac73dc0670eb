/*
 * Reaches TipsActivity as the app does, from WelcomeActivity with a saved session and the tips
 * flag unset. It then swipes the pager with raw touch events, once per page. Start and the
 * don't-prompt view must be visible only on the last page, and a further swipe there must stay on
 * it. Ticking the box saves 1 as is_tips_prompt, and Start opens the main screen and finishes the
 * tips.
 */
package com.velmeno.smartwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.velmeno.smartwear.login.AccessTokenKeeper;
import com.velmeno.smartwear.login.ThirdpartLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The tips the launcher opens after a login: eight pages swiped through, the last with Start and the
 * "don't prompt" box.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

	@Test
	public void swipingToTheLastPageOffersStartAndDontPrompt() {
		Context app = SmartWearApplication.getContext();
		// Clears the static manager so its next use builds a new one.
		ReflectionHelpers.setStaticField(ThirdpartLoginManager.class, "mInstance", null);
		app.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putString("login_type", "wheatek").putInt("userid", 7).commit();
		AccessTokenKeeper.writeLoginExpiresTime(app);
		Intent tipsIntent = shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get())
				.getNextStartedActivity();
		TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, tipsIntent).setup().get();
		ViewPager pager = (ViewPager) tips.findViewById(R.id.viewPager);
		View start = tips.findViewById(R.id.btn_start);
		View dontPrompt = tips.findViewById(R.id.donot_prompt_view);

		// The eighth swipe starts on page 7 and has nowhere to go, which the check after the loop
		// confirms.
		for (int page = 0; page < 8; page++) {
			assertEquals(page, pager.getCurrentItem());
			assertEquals(page == 7, start.getVisibility() == View.VISIBLE);
			assertEquals(page == 7, dontPrompt.getVisibility() == View.VISIBLE);
			swipeLeft(pager);
		}
		assertEquals(7, pager.getCurrentItem());

		((CheckBox) tips.findViewById(R.id.checkbox)).performClick();
		assertEquals(1, app.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).getInt("is_tips_prompt", 0));
		start.performClick();
		assertEquals(SmartWearMainActivity.class.getName(),
				shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tips.isFinishing());
	}

	/** A finger drawn quickly from right to left across the pager. */
	private static void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		// Four points from 90% to 10% of the width, 20 ms apart: the first is the down, the last
		// the up, the two between are moves. That is 80% of the width in 60 ms, enough to turn one
		// page.
		float[] xs = {pager.getWidth() * 0.9f, pager.getWidth() * 0.7f, pager.getWidth() * 0.4f, pager.getWidth() * 0.1f};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, xs[i], y, 0);
			pager.dispatchTouchEvent(event);
			event.recycle();
		}
		// A second of looper time lets the page scroll settle before the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
