package com.velmeno.smartwear.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The content of a PullToRefreshLayout on the home screen. It does not scroll itself, so a pull
 * down may always start a refresh.
 */
public class PullableLinearLayout extends LinearLayout implements PullToRefreshLayout.Pullable {

	public PullableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		return true;
	}
}
