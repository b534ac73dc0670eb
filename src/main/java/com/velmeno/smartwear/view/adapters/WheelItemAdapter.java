package com.velmeno.smartwear.view.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Text items for a WheelView. The item at currentIndex is drawn large, the others small; every item
 * TextView made so far is kept, so that callers can restyle them as the wheel turns.
 */
public class WheelItemAdapter implements WheelViewAdapter {
	private Context mContext;
	private ArrayList<String> mItems;
	private int mCurrentIndex;
	private int mMaxTextSize;
	private int mMinTextSize;
	private ArrayList<View> mTextViews = new ArrayList<View>();

	public WheelItemAdapter(Context context, ArrayList<String> items, int currentIndex, int maxTextSize, int minTextSize) {
		mContext = context;
		mItems = items;
		mCurrentIndex = currentIndex;
		mMaxTextSize = maxTextSize;
		mMinTextSize = minTextSize;
	}

	@Override
	public int getItemsCount() {
		return mItems.size();
	}

	public CharSequence getItemText(int index) {
		return mItems.get(index);
	}

	public ArrayList<View> getTestViews() {
		return mTextViews;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(mContext);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(0, 8, 0, 8);
			// WheelView draws the item without attaching it; a reused item's setText reads these
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mTextViews.add(textView);
		}
		textView.setText(getItemText(index));
		if (index == mCurrentIndex) {
			textView.setTextSize(mMaxTextSize);
			textView.setTextColor(Color.argb(255, 58, 174, 54));
		} else {
			textView.setTextSize(mMinTextSize);
			textView.setTextColor(Color.argb(255, 192, 192, 192));
		}
		return textView;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return convertView != null ? convertView : new View(mContext);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
