package com.velmeno.smartwear.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.view.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A vertical drum picker. The adapter's item views are stacked around the current item and drawn
 * shifted by the scrolling offset; a drag or fling turns the wheel, and it then settles with the
 * nearest item in the centre. The current item always is the one nearest the centre, so change
 * listeners hear of each item that passes it.
 */
public class WheelView extends View {
	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 400;
	private static final int FRAME_DELAY = 16;
	private static final int MESSAGE_SCROLL = 0;
	private static final int MESSAGE_JUSTIFY = 1;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = DEF_VISIBLE_ITEMS;
	private boolean mIsCyclic = false;
	private int mItemHeight = 0;
	// Pixels the items are drawn shifted down from their rest position.
	private int mScrollingOffset;
	private boolean mIsScrollingPerformed;
	// Views of the items from mFirstItem on, one item height apart, drawn but never attached.
	private List<View> mItems = new ArrayList<View>();
	private int mFirstItem;
	private List<View> mRecycledItems = new LinkedList<View>();
	private List<View> mRecycledEmptyItems = new LinkedList<View>();
	private Drawable mCenterDrawable;
	private List<OnWheelChangedListener> mChangingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new LinkedList<OnWheelScrollListener>();

	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	private int mLastScrollY;
	private float mLastTouchedY;

	private Handler mAnimationHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mScroller.computeScrollOffset();
			int currY = mScroller.getCurrY();
			int delta = mLastScrollY - currY;
			mLastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			if (currY == mScroller.getFinalY()) {
				mScroller.forceFinished(true);
			}
			if (!mScroller.isFinished()) {
				sendEmptyMessageDelayed(msg.what, FRAME_DELAY);
			} else if (msg.what == MESSAGE_SCROLL) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				startAnimation(MESSAGE_SCROLL);
				return true;
			}
		});
		mGestureDetector.setIsLongpressEnabled(false);
		setBackgroundResource(R.drawable.wheel_bg);
		mCenterDrawable = getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		// Views of another adapter are not handed to this one.
		mItems.clear();
		mRecycledItems.clear();
		mRecycledEmptyItems.clear();
		mItemHeight = 0;
		int count = getItemsCount();
		if (count > 0 && mCurrentItem >= count) {
			mCurrentItem = count - 1;
		}
		// A new adapter may come while the wheel turns (a listener swaps it), so its item height
		// is measured now rather than at the next layout.
		if (getWidth() > 0) {
			rebuildItems();
			layoutItems(getWidth());
		}
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes index the current item and tells the change listeners. An index out of range is wrapped
	 * on a cyclic wheel and ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!mIsCyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		if (index != mCurrentItem) {
			mScrollingOffset = 0;
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, mCurrentItem);
			}
			invalidate();
		}
	}

	public void setCyclic(boolean isCyclic) {
		mIsCyclic = isCyclic;
		mItems.clear();
		mRecycledItems.clear();
		mRecycledEmptyItems.clear();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.remove(listener);
	}

	private int getItemsCount() {
		return mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
	}

	private boolean isValidItemIndex(int index) {
		int count = getItemsCount();
		return count > 0 && (mIsCyclic || (index >= 0 && index < count));
	}

	/**
	 * Lays out the views of every item that shows in the wheel's height at the current offset.
	 * Views of items that stay in view are kept as they are, so a restyled item keeps its style.
	 */
	private void rebuildItems() {
		if (getItemsCount() == 0) {
			mItems.clear();
			return;
		}
		int itemHeight = mItemHeight;
		int first = mCurrentItem;
		int count = 1;
		if (itemHeight == 0 || getHeight() == 0) {
			first -= mVisibleItems / 2;
			count = mVisibleItems;
		} else {
			while (count * itemHeight < getHeight()) {
				first--;
				count += 2;
			}
			int extra = (Math.abs(mScrollingOffset) + itemHeight - 1) / itemHeight;
			if (mScrollingOffset > 0) {
				first -= extra;
			}
			count += extra;
		}
		View[] views = new View[count];
		for (int i = 0; i < mItems.size(); i++) {
			View child = mItems.get(i);
			int index = mFirstItem + i;
			if (index >= first && index < first + count) {
				views[index - first] = child;
			} else if (isValidItemIndex(index)) {
				mRecycledItems.add(child);
			} else {
				mRecycledEmptyItems.add(child);
			}
		}
		mItems.clear();
		for (int i = 0; i < count; i++) {
			mItems.add(views[i] != null ? views[i] : getItemView(first + i));
		}
		mFirstItem = first;
	}

	private View getItemView(int index) {
		int count = getItemsCount();
		if (isValidItemIndex(index)) {
			index = (index % count + count) % count;
			return mViewAdapter.getItem(index, poll(mRecycledItems), null);
		}
		return mViewAdapter.getEmptyItem(poll(mRecycledEmptyItems), null);
	}

	private View poll(List<View> views) {
		return views.isEmpty() ? null : views.remove(0);
	}

	/**
	 * Measures the item views at the given width. The item height is the tallest real item seen
	 * since the adapter was set (the highlighted one is larger), and every slot has it, empty ones
	 * included.
	 */
	private void layoutItems(int width) {
		int itemsWidth = Math.max(width - getPaddingLeft() - getPaddingRight(), 0);
		int widthSpec = MeasureSpec.makeMeasureSpec(itemsWidth, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < mItems.size(); i++) {
			mItems.get(i).measure(widthSpec, heightSpec);
			if (isValidItemIndex(mFirstItem + i)) {
				mItemHeight = Math.max(mItemHeight, mItems.get(i).getMeasuredHeight());
			}
		}
		for (View item : mItems) {
			item.layout(0, 0, itemsWidth, mItemHeight);
		}
	}

	private int getItemsWidth() {
		int width = 0;
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (View item : mItems) {
			item.measure(spec, spec);
			width = Math.max(width, item.getMeasuredWidth());
		}
		return width;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		rebuildItems();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY) {
			int wanted = Math.max(getItemsWidth() + getPaddingLeft() + getPaddingRight(),
					getSuggestedMinimumWidth());
			width = widthMode == MeasureSpec.AT_MOST ? Math.min(wanted, width) : wanted;
		}
		layoutItems(width);
		int wantedHeight = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()),
				heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getItemsCount() > 0) {
			rebuildItems();
			layoutItems(getWidth());
			int itemHeight = mItemHeight;
			int top = (mCurrentItem - mFirstItem) * itemHeight + (itemHeight - getHeight()) / 2;
			for (int i = 0; i < mItems.size(); i++) {
				canvas.save();
				canvas.translate(getPaddingLeft(), -top + mScrollingOffset + i * itemHeight);
				mItems.get(i).draw(canvas);
				canvas.restore();
			}
			int center = getHeight() / 2;
			mCenterDrawable.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
			mCenterDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchedY = event.getY();
			mScroller.forceFinished(true);
			mAnimationHandler.removeMessages(MESSAGE_SCROLL);
			mAnimationHandler.removeMessages(MESSAGE_JUSTIFY);
			break;
		case MotionEvent.ACTION_MOVE:
			int distanceY = (int) (event.getY() - mLastTouchedY);
			if (distanceY != 0) {
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				startScrolling();
				doScroll(distanceY);
				mLastTouchedY = event.getY();
			}
			break;
		}
		if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		return true;
	}

	private void startAnimation(int message) {
		mAnimationHandler.removeMessages(MESSAGE_SCROLL);
		mAnimationHandler.removeMessages(MESSAGE_JUSTIFY);
		startScrolling();
		mAnimationHandler.sendEmptyMessage(message);
	}

	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Scrolls the offset back to zero, so that the current item rests in the centre.
	 */
	private void justify() {
		if (mScrollingOffset != 0) {
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, mScrollingOffset, SCROLL_DURATION);
			startAnimation(MESSAGE_JUSTIFY);
		} else {
			finishScrolling();
		}
	}

	/**
	 * Moves the items by delta pixels (down when positive). Whole items passed, and a half item
	 * more, become a change of the current item; the rest stays as offset. A non-cyclic wheel stops
	 * at its ends and leaves the surplus in the offset, which justify takes back.
	 */
	private void doScroll(int delta) {
		int itemHeight = mItemHeight;
		int itemsCount = getItemsCount();
		if (itemHeight == 0 || itemsCount == 0) {
			return;
		}
		mScrollingOffset += delta;
		int count = mScrollingOffset / itemHeight;
		int pos = mCurrentItem - count;
		int fixPos = mScrollingOffset % itemHeight;
		if (Math.abs(fixPos) <= itemHeight / 2) {
			fixPos = 0;
		}
		if (mIsCyclic) {
			if (fixPos > 0) {
				pos--;
				count++;
			} else if (fixPos < 0) {
				pos++;
				count--;
			}
			pos = (pos % itemsCount + itemsCount) % itemsCount;
		} else if (pos < 0) {
			count = mCurrentItem;
			pos = 0;
		} else if (pos >= itemsCount) {
			count = mCurrentItem - itemsCount + 1;
			pos = itemsCount - 1;
		} else if (pos > 0 && fixPos > 0) {
			pos--;
			count++;
		} else if (pos < itemsCount - 1 && fixPos < 0) {
			pos++;
			count--;
		}
		int offset = mScrollingOffset;
		if (pos != mCurrentItem) {
			setCurrentItem(pos);
		}
		mScrollingOffset = offset - count * itemHeight;
		// Past a non-cyclic end the surplus is kept under two heights.
		if (getHeight() > 0 && Math.abs(mScrollingOffset) > getHeight()) {
			mScrollingOffset = mScrollingOffset % getHeight()
					+ (mScrollingOffset > 0 ? getHeight() : -getHeight());
		}
		invalidate();
	}
}
