/*
 * Builds a SlidingFragmentActivity host with a content container and left and right menu
 * containers, each filled with a fragment in onCreate. The tests check that each fragment's view
 * lands in its container and that the SlidingMenu is the decor view's first child. They also check
 * that the show, toggle and drag actions open and close the primary and secondary menus. The main
 * looper is drained after setup and after showMenu, so the fragment transaction and layout have
 * run before any view is checked.
 */
package com.velmeno.smartwear.view.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.view.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingFragmentActivityTest {
	/**
	 * Ids that the test gives its three FrameLayouts, so that both findViewById and the fragment
	 * transaction can reach them.
	 */
	private static final int CONTENT = 1001;
	private static final int LEFT = 1002;
	private static final int RIGHT = 1003;

	/**
	 * Built as SmartWearMainActivity builds its menus, committing a fragment into each in onCreate.
	 */
	public static class Host extends SlidingFragmentActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(container(CONTENT));
			setBehindContentView(container(LEFT));
			SlidingMenu menu = getSlidingMenu();
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			menu.setSecondaryMenu(container(RIGHT));
			// The menu-width check expects the left menu to be the menu's width minus this offset.
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			// One transaction fills all three containers. commit runs later on the main looper,
			// which is why setUp drains it.
			getSupportFragmentManager().beginTransaction().replace(LEFT, new Label())
					.replace(RIGHT, new Label()).replace(CONTENT, new Label()).commit();
		}

		private View container(int id) {
			FrameLayout view = new FrameLayout(this);
			view.setId(id);
			return view;
		}
	}

	public static class Label extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A plain TextView is enough for the test to check which container the fragment's view
			// went into.
			return new TextView(getActivity());
		}
	}

	private Host mHost;
	private SlidingMenu mMenu;

	@Before
	public void setUp() {
		// setup() runs the host through create, start, resume and visible, so its window has a
		// decor view.
		mHost = Robolectric.buildActivity(Host.class).setup().get();
		mMenu = mHost.getSlidingMenu();
		idle();
	}

	@Test
	public void fragmentsGoIntoTheMenusAndTheMenusOpenAndClose() {
		for (int id : new int[] {LEFT, RIGHT, CONTENT}) {
			Fragment fragment = mHost.getSupportFragmentManager().findFragmentById(id);
			assertSame(mHost.findViewById(id), fragment.getView().getParent());
		}
		// The menu is expected to sit above the activity's own content, as the decor view's first
		// child.
		assertSame(mMenu, ((ViewGroup) mHost.getWindow().getDecorView()).getChildAt(0));
		View left = mHost.findViewById(LEFT);
		View right = mHost.findViewById(RIGHT);
		assertFalse(mMenu.isMenuShowing());
		// isShown also checks that every ancestor is visible, so both menus are expected to start
		// hidden.
		assertFalse(left.isShown() || right.isShown());

		mHost.showMenu();
		// Draining the looper lets layout run, so the widths compared below are real.
		idle();
		assertTrue(mMenu.isMenuShowing() && left.isShown() && !right.isShown());
		int offset = mHost.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
		assertEquals(mMenu.getWidth() - offset, left.getWidth());

		mHost.showSecondaryMenu();
		assertTrue(mMenu.isSecondaryMenuShowing() && right.isShown() && !left.isShown());
		// toggle is expected to close whichever menu is open. From the closed state it opens the
		// primary (left) menu, not the secondary one.
		mHost.toggle();
		assertFalse(mMenu.isMenuShowing() || left.isShown() || right.isShown());
		mHost.toggle();
		assertTrue(mMenu.isMenuShowing() && !mMenu.isSecondaryMenuShowing());
		mHost.showContent();
		assertFalse(mMenu.isMenuShowing());
	}

	@Test
	public void dragOpensTheMenuOnlyWhileSlidingIsEnabled() {
		// With sliding disabled, a left-to-right drag from x 50 to 400 must leave the menu closed.
		mMenu.setSlidingEnabled(false);
		drag(50, 400);
		assertFalse(mMenu.isMenuShowing());

		mMenu.setSlidingEnabled(true);
		drag(50, 400);
		assertTrue(mMenu.isMenuShowing() && !mMenu.isSecondaryMenuShowing());
		// While the left menu is open, the first right-to-left drag is expected to return to the
		// content. The second drag then opens the right menu.
		drag(400, 50);
		assertFalse(mMenu.isMenuShowing());
		drag(400, 50);
		assertTrue(mMenu.isSecondaryMenuShowing());
	}

	private void drag(float fromX, float toX) {
		// Four events over 150 ms, all at y 300: down, a move to the midpoint, a move to the
		// target, then up. They are sent straight to the menu rather than through the activity.
		MotionEvent[] events = {
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, toX, 300, 0),
				MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, toX, 300, 0)};
		for (MotionEvent event : events) {
			mMenu.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
