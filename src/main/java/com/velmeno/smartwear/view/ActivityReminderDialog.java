/*
 * A dialog lets the user pick one string from a cyclic three-row wheel and reports it through
 * ReminderListener on OK. Callers set the title, list, default and listener before showing it. The
 * first show runs onCreate, which binds views and reads text sizes, then onStart, which builds the
 * adapter with the default selected. show then sets the title and attaches the wheel listeners,
 * and dismiss detaches them. Cancel or a tap on the outer layout closes it without a result.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

public class ActivityReminderDialog extends Dialog implements View.OnClickListener {

	/**
	 * Runs on every wheel position change and copies the item now under the wheel into
	 * mDefaultValue, which is the value OK reports.
	 */
	private class CustomOnWheelChangedListener implements OnWheelChangedListener {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			String currentText = (String) mAdapter.getItemText(wheel.getCurrentItem());
			Log.d(TAG, "currentText: " + currentText);
			mDefaultValue = currentText;
			// Only the minimum size is passed here; the scroll-finished callback passes both sizes
			// once scrolling stops.
			Utils.resetTextviewSize(currentText, mAdapter, mMinSize);
		}
	}

	private class CustomOnWheelScrollListener implements OnWheelScrollListener {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			String currentText = (String) mAdapter.getItemText(wheel.getCurrentItem());
			Utils.setTextviewSize(currentText, mAdapter, mMaxSize, mMinSize);
		}
	}

	private static final String TAG = "ActivityReminderDialog";

	private WheelItemAdapter mAdapter;

	private Context mContext;

	private Button mBtnOk;
	private Button mBtnCancel;
	private TextView mTxtTitle;

	private String mTitle;
	private String mDefaultValue;
	private ArrayList<String> mContentList;

	private WheelView mWheelView;

	private CustomOnWheelChangedListener mChangedListener;
	private CustomOnWheelScrollListener mScrollListener;

	private int mMaxSize;
	private int mMinSize;

	private ReminderListener mListener;

	public interface ReminderListener {
		void onResult(String result);
	}

	public ActivityReminderDialog(Context context) {
		super(context, R.style.CustomDialog);
		this.mContext = context;
	}

	public void setListener(ReminderListener listener){
		this.mListener = listener;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * Must be called before the dialog starts, because initWheelView reads this list without a
	 * null check.
	 */
	public void setContent(ArrayList<String> content) {
		this.mContentList = content;
	}

	public void setDefaultValue(String mDefaultValue) {
		this.mDefaultValue = mDefaultValue;
	}

	/**
	 * Reads the text sizes the adapter needs. It runs in onCreate, before onStart, so the sizes
	 * exist when initWheelView builds the adapter.
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
		mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_dialog_view);
		bindWidgets();
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The wheel is rebuilt on every start, so a list or default changed between shows takes
		// effect.
		initWheelView();
	}

	private void bindWidgets() {
		mBtnOk = (Button)findViewById(R.id.btn_ok);
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mTxtTitle = (TextView)findViewById(R.id.title);
		mWheelView = (WheelView)findViewById(R.id.wheel);
		View dialogView = findViewById(R.id.dialog_layout);
		View dialogContent = findViewById(R.id.dialog_content);

		dialogView.setOnClickListener(this);
		// A click on the content view falls to the default case. Taps inside the content therefore
		// do nothing, while taps on the surrounding layout dismiss.
		dialogContent.setOnClickListener(this);
	}

	private void initWheelView() {
		Log.d(TAG, "mDefaultValue: " + mDefaultValue);
		// When the default value is not in the list, the first item is shown and taken as the default.
		int index = mContentList.indexOf(mDefaultValue);
		// With an empty list, index stays -1 and the given default is kept.
		if (index < 0 && !mContentList.isEmpty()) {
			index = 0;
			mDefaultValue = mContentList.get(0);
		}
		Log.d(TAG, "index: " + index);
		mAdapter = new WheelItemAdapter(mContext, mContentList, index, mMaxSize, mMinSize);

		mWheelView.setVisibleItems(3);
		mWheelView.setViewAdapter(mAdapter);
		mWheelView.setCurrentItem(index);
		mWheelView.setCyclic(true);
	}

	private void setListener() {
		mChangedListener = new CustomOnWheelChangedListener();
		mScrollListener = new CustomOnWheelScrollListener();
		mWheelView.addChangingListener(mChangedListener);
		mWheelView.addScrollingListener(mScrollListener);
	}

	private void removeListener() {
		mWheelView.removeChangingListener(mChangedListener);
		mWheelView.removeScrollingListener(mScrollListener);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Pairs with setListener in show, so each show and dismiss cycle adds and removes one
		// listener of each kind.
		removeListener();
	}

	@Override
	public void show() {
		super.show();
		// The title is set after super.show because the first show runs onCreate, which is where
		// mTxtTitle is bound.
		mTxtTitle.setText(mTitle);
		setListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_cancel:
        case R.id.dialog_layout:
        	this.dismiss();
        	break;
        case R.id.btn_ok:
        	// mListener has no null check, so a ReminderListener must be set before OK can be
        	// pressed.
        	mListener.onResult(mDefaultValue);
        	this.dismiss();
        	break;
		default:
			break;
		}
	}
}
