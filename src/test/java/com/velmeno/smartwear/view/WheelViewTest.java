/*
 * Tests WheelView on its own: setting the index with and without cyclic wrapping, and a touch drag
 * followed by its settle animation. setUp adds a change listener and a scroll listener that write
 * strings into mEvents before any adapter is set. It then gives the wheel ten items, "0" to "9",
 * with three visible rows. Each test compares mEvents with the exact sequence it expects.
 */
package com.velmeno.smartwear.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
	private WheelView mWheel;
	private List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		mWheel = new WheelView(context, null);
		// The dialogs add their listeners before they set an adapter.
		mWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Writing getCurrentItem into the record checks that the wheel has already updated
				// its current item when onChanged fires.
				mEvents.add("changed " + oldValue + ">" + newValue + " at " + wheel.getCurrentItem());
			}
		});
		mWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				mEvents.add("started");
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				mEvents.add("finished at " + wheel.getCurrentItem());
			}
		});
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			items.add(String.valueOf(i));
		}
		mWheel.setVisibleItems(3);
		mWheel.setViewAdapter(new WheelItemAdapter(context, items, 0, 22, 16));
	}

	@Test
	public void setCurrentItemTellsTheNewItemAndToleratesIndexesOutOfRange() {
		mWheel.setCurrentItem(3);
		mWheel.setCurrentItem(-1);
		mWheel.setCurrentItem(10);
		// On a non-cyclic wheel, -1 and 10 fall outside 0..9. They give no change and no event, so
		// the item stays 3.
		assertEquals(3, mWheel.getCurrentItem());

		mWheel.setCyclic(true);
		mWheel.setCurrentItem(-1);
		mWheel.setCurrentItem(10);
		// With cyclic on and ten items, -1 wraps to 9 and 10 wraps to 0, which gives the second
		// and third events.
		assertEquals(Arrays.asList("changed 0>3 at 3", "changed 3>9 at 9", "changed 9>0 at 0"), mEvents);
	}

	@Test
	public void dragSettlesOnTheNearestItem() {
		// The width is exactly 200 and the height is unspecified, so the wheel picks its own
		// height for three visible rows. layout then fixes getHeight.
		mWheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mWheel.layout(0, 0, 200, mWheel.getMeasuredHeight());
		// One row is taken as a third of the laid-out height.
		int itemHeight = mWheel.getHeight() / 3;

		// Up by 1.6 items, then held still before letting go, so there is no fling.
		touch(MotionEvent.ACTION_DOWN, 0, 150);
		// Change events arrive during the drag as the nearest item moves: 0.8 rows rounds to item
		// 1, and 1.6 rows later rounds to item 2.
		touch(MotionEvent.ACTION_MOVE, 100, 150 - itemHeight * 8 / 10);
		touch(MotionEvent.ACTION_MOVE, 200, 150 - itemHeight * 16 / 10);
		// Holding the same y from time 200 to 1000 leaves no velocity at ACTION_UP, so the wheel
		// settles without a fling.
		touch(MotionEvent.ACTION_MOVE, 1000, 150 - itemHeight * 16 / 10);
		touch(MotionEvent.ACTION_UP, 1100, 150 - itemHeight * 16 / 10);
		assertEquals(Arrays.asList("started", "changed 0>1 at 1", "changed 1>2 at 2"), mEvents);

		// "finished" comes only after the settle animation runs on the main looper. idleFor
		// advances Robolectric's clock by one second to let it complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("started", "changed 0>1 at 1", "changed 1>2 at 2", "finished at 2"),
				mEvents);
	}

	private void touch(int action, long time, float y) {
		// The arguments are downTime 0, the given eventTime, the action, x 100, y and metaState 0.
		// recycle hands the event back once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(0, time, action, 100, y, 0);
		mWheel.dispatchTouchEvent(event);
		event.recycle();
	}
}
