/*
 * Drives an ImageSwitch with synthetic touches inside a wrap_content FrameLayout and records every
 * checked change. A tap near the left edge turns it on, and a drag from the right end to a fifth
 * of the width turns it off. A drag across and back leaves it off with no change reported, and a
 * drag across to the right turns it on. touch builds a DOWN, a MOVE for each x and an UP, 50 ms
 * apart, all at mid height.
 */
package com.velmeno.smartwear.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSwitchTest {
	private ImageSwitch mSwitch;

	@Test
	public void tapTogglesAndDragTakesTheSideLetGoOn() {
		final List<Boolean> changes = new ArrayList<Boolean>();
		Activity activity = Robolectric.setupActivity(Activity.class);
		mSwitch = new ImageSwitch(activity, null);
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changes.add(isChecked);
			}
		});
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(mSwitch, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		// Read after idle, because the size is known only once layout has run.
		int width = mSwitch.getWidth();

		touch(2, 2);
		// A drag most of the way across turns it off; one across and back leaves it off.
		touch(width - 2, width / 5f);
		touch(2, width - 2, 4);
		// True from the tap, false from the first drag; the drag across and back added nothing.
		assertEquals(Arrays.asList(true, false), changes);
		touch(2, width - 2);
		assertEquals(Arrays.asList(true, false, true), changes);
	}

	/**
	 * Presses at the first x, moves through the others and lets go at the last.
	 */
	private void touch(float... xs) {
		float y = mSwitch.getHeight() / 2f;
		// Runs xs.length + 1 times: touch(2, 2) sends DOWN at 2, MOVE at 2 and UP at 2, because
		// the UP repeats the last x.
		for (int i = 0; i <= xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event i is timed at i × 50 ms, and the index is clamped so the UP reuses the last x.
			MotionEvent event = MotionEvent.obtain(0, i * 50, action, xs[Math.min(i, xs.length - 1)], y, 0);
			mSwitch.dispatchTouchEvent(event);
			// Returns the event to MotionEvent's pool once the switch has handled it.
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
