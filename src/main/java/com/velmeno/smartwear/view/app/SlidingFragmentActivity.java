package com.velmeno.smartwear.view.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.velmeno.smartwear.view.SlidingMenu;

/**
 * A support FragmentActivity whose window sits in a SlidingMenu. The menus are attached to the
 * window in onPostCreate; until then findViewById also looks in them, so that fragments committed
 * in onCreate find their menu containers.
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {
	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	/**
	 * Moves the window's view (with the action bar) or only its content view into the SlidingMenu,
	 * and puts the SlidingMenu in its place.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		View above;
		if (mSlidingActionBarEnabled) {
			above = ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
		} else {
			above = super.findViewById(android.R.id.content);
		}
		ViewGroup parent = (ViewGroup) above.getParent();
		ViewGroup.LayoutParams params = above.getLayoutParams();
		int index = parent.indexOfChild(above);
		parent.removeView(above);
		mSlidingMenu.setContent(above);
		parent.addView(mSlidingMenu, index, params);
	}

	@Override
	public <T extends View> T findViewById(int id) {
		T view = super.findViewById(id);
		if (view == null && mSlidingMenu != null) {
			view = mSlidingMenu.findViewById(id);
		}
		return view;
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showSecondaryMenu();
	}

	/**
	 * Whether the action bar slides with the content; read when the menu is attached, so call it
	 * in onCreate.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		mSlidingActionBarEnabled = slidingActionBarEnabled;
	}
}
