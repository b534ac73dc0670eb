package com.velmeno.smartwear.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A content view with a left menu and a right (secondary) menu behind it. Opening a menu slides
 * the content aside, leaving the behind offset of it visible, and a horizontal drag opens or closes
 * the menus while sliding is enabled.
 */
public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	// Width of the edge strip that starts a drag in TOUCHMODE_MARGIN, in dp.
	private static final int MARGIN_DP = 48;

	private View mMenu;
	private View mSecondaryMenu;
	private View mContent;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private float mFadeDegree;
	private boolean mSlidingEnabled = true;
	// Horizontal shift of the content: > 0 shows the menu, < 0 the secondary menu.
	private int mOffset;
	private Paint mPaint = new Paint();
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mDownOffset;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setMenu(View view) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = view;
		addView(mMenu, 0);
		updateOffset(mOffset);
	}

	public void setSecondaryMenu(int layoutRes) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutRes, null));
	}

	public void setSecondaryMenu(View view) {
		if (mSecondaryMenu != null) {
			removeView(mSecondaryMenu);
		}
		mSecondaryMenu = view;
		addView(mSecondaryMenu, mMenu != null ? 1 : 0);
		updateOffset(mOffset);
	}

	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		addView(mContent);
		updateOffset(mOffset);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/**
	 * True while either menu is open.
	 */
	public boolean isMenuShowing() {
		return mOffset != 0;
	}

	public boolean isSecondaryMenuShowing() {
		return mOffset < 0;
	}

	public void showMenu() {
		updateOffset(getBehindWidth());
	}

	public void showSecondaryMenu() {
		updateOffset(-getBehindWidth());
	}

	public void showContent() {
		updateOffset(0);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int getBehindWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(width - mBehindOffset, 0);
	}

	private boolean hasLeft() {
		return mMode == LEFT || mMode == LEFT_RIGHT;
	}

	private boolean hasRight() {
		return mMode == RIGHT || mMode == LEFT_RIGHT;
	}

	/**
	 * Moves the content and shows only the menu on the side it uncovers.
	 */
	private void updateOffset(int offset) {
		int behindWidth = getBehindWidth();
		mOffset = Math.max(hasRight() ? -behindWidth : 0, Math.min(offset, hasLeft() ? behindWidth : 0));
		if (mContent != null) {
			mContent.setTranslationX(mOffset);
		}
		if (mMenu != null) {
			mMenu.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.setVisibility(mOffset < 0 ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int behindWidth = Math.max(width - mBehindOffset, 0);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		int behindSpec = MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY);
		for (View menu : new View[] {mMenu, mSecondaryMenu}) {
			if (menu != null) {
				menu.measure(behindSpec, heightSpec);
			}
		}
		if (mContent != null) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int behindWidth = Math.max(width - mBehindOffset, 0);
		if (mMenu != null) {
			mMenu.layout(0, 0, behindWidth, height);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.layout(width - behindWidth, 0, width, height);
		}
		if (mContent != null) {
			mContent.layout(0, 0, width, height);
		}
		if (changed && mOffset != 0) {
			// Keep an open menu fully open at the new width.
			updateOffset(mOffset > 0 ? behindWidth : -behindWidth);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOffset == 0 || mContent == null) {
			return;
		}
		int height = getHeight();
		int behindWidth = getBehindWidth();
		// Fade the uncovered menu by how far it is from fully open, then shadow the content edge.
		if (mFadeDegree > 0 && behindWidth > 0) {
			float closed = 1f - Math.abs(mOffset) / (float) behindWidth;
			mPaint.setColor(Color.argb((int) (255 * mFadeDegree * closed), 0, 0, 0));
			if (mOffset > 0) {
				canvas.drawRect(0, 0, mOffset, height, mPaint);
			} else {
				canvas.drawRect(getWidth() + mOffset, 0, getWidth(), height, mPaint);
			}
		}
		if (mShadowWidth > 0) {
			mPaint.setColor(Color.argb(0x40, 0, 0, 0));
			if (mOffset > 0) {
				canvas.drawRect(mOffset - mShadowWidth, 0, mOffset, height, mPaint);
			} else {
				int edge = getWidth() + mOffset;
				canvas.drawRect(edge, 0, edge + mShadowWidth, height, mPaint);
			}
		}
	}

	/**
	 * Whether a drag starting at x may move the content: while a menu is open, on the visible part
	 * of the content; otherwise anywhere in full-screen mode, or near an edge in margin mode.
	 */
	private boolean canStartDrag(float x) {
		if (!mSlidingEnabled) {
			return false;
		}
		if (mOffset > 0) {
			return x >= mOffset;
		}
		if (mOffset < 0) {
			return x <= getWidth() + mOffset;
		}
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
		return (hasLeft() && x <= margin) || (hasRight() && x >= getWidth() - margin);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			// A tap on the uncovered content closes the open menu.
			return mOffset != 0 && canStartDrag(mDownX);
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& canStartDrag(mDownX)) {
				mDragging = true;
			}
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch: follow it if it may become a drag.
			return canStartDrag(ev.getX());
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop && canStartDrag(mDownX)) {
				mDragging = true;
			}
			if (mDragging) {
				updateOffset(mDownOffset + (int) dx);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mDragging) {
				showContent();
			} else {
				mDragging = false;
				// Settle on the nearer state: a menu more than half open opens fully.
				int half = getBehindWidth() / 2;
				if (mOffset > half) {
					showMenu();
				} else if (mOffset < -half) {
					showSecondaryMenu();
				} else {
					showContent();
				}
			}
			return true;
		default:
			return true;
		}
	}
}
