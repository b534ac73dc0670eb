/*
 * Two enable flags gate the two colour setters. A colour set while its bar's flag is off is
 * dropped, not kept, so turning the flag on later does not apply it. The bar sizes are read once,
 * in the constructor, into a SystemBarConfig whose insets callers add up for padding.
 */
package com.velmeno.smartwear;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Window;

/**
 * Tints the status and navigation bars of an activity and reports their sizes, so that a view can
 * be padded clear of them.
 */
public class SystemBarTintManager {
	private final Window mWindow;
	private final SystemBarConfig mConfig;
	private boolean mStatusBarTintEnabled;
	private boolean mNavBarTintEnabled;

	/**
	 * The config is measured here and its fields are final, so it keeps the resources and theme of
	 * construction time.
	 */
	public SystemBarTintManager(Activity activity) {
		mWindow = activity.getWindow();
		mConfig = new SystemBarConfig(activity);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintEnabled = enabled;
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		mNavBarTintEnabled = enabled;
	}

	/**
	 * Call setStatusBarTintEnabled(true) first; otherwise the window colour stays as it was.
	 */
	public void setStatusBarTintColor(int color) {
		if (mStatusBarTintEnabled) {
			mWindow.setStatusBarColor(color);
		}
	}

	public void setNavigationBarTintColor(int color) {
		if (mNavBarTintEnabled) {
			mWindow.setNavigationBarColor(color);
		}
	}

	public SystemBarConfig getConfig() {
		return mConfig;
	}

	/**
	 * The bar sizes, in pixels, from the framework's dimensions.
	 */
	public static class SystemBarConfig {
		private final int mStatusBarHeight;
		private final int mActionBarHeight;
		private final int mNavigationBarHeight;

		private SystemBarConfig(Activity activity) {
			Resources res = activity.getResources();
			mStatusBarHeight = getDimension(res, "status_bar_height");
			mNavigationBarHeight = getDimension(res, "navigation_bar_height");
			TypedValue tv = new TypedValue();
			// When the theme defines no actionBarSize the action bar inset is 0; otherwise the
			// attribute's dimension becomes pixels, e.g. 56dp at density 2.0 gives 112.
			mActionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
					? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
		}

		private static int getDimension(Resources res, String name) {
			// getIdentifier returns 0 for a dimen the framework lacks, and that bar's size then
			// counts as 0 instead of throwing.
			int id = res.getIdentifier(name, "dimen", "android");
			return id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		public int getStatusBarHeight() {
			return mStatusBarHeight;
		}

		/**
		 * Example: a 48 px status bar and a 112 px action bar give 160 with the action bar and 48
		 * without.
		 */
		public int getPixelInsetTop(boolean withActionBar) {
			return mStatusBarHeight + (withActionBar ? mActionBarHeight : 0);
		}

		/**
		 * The right inset is always 0; the navigation bar height is reported only as the bottom
		 * inset.
		 */
		public int getPixelInsetRight() {
			return 0;
		}

		public int getPixelInsetBottom() {
			return mNavigationBarHeight;
		}
	}
}
