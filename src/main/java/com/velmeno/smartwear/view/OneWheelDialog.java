/*
 * A single-wheel picker dialog. The caller supplies a list of numeric strings, an initial integer
 * value, a title and a listener before showing it. onCreate inflates the layout and binds the
 * wheel and buttons. onStart builds the adapter and centres the row whose number equals the
 * initial value. Wheel events copy the current item's text into mSelectValue and restyle the item
 * views. OK passes mSelectValue to the listener and dismisses. Setters must run before show, since
 * the title is applied once in onCreate and the list and value are read in onStart.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

public class OneWheelDialog extends Dialog implements View.OnClickListener {
	/**
	 * 弹出对话框的按钮监听器
	 */
	public interface onResultListener {
		/**
		 * Receives the text of the last selected item, or the number given to setValue if the
		 * wheel was never moved.
		 */
		public void onResult(String value);
	}

	// 轮子视图数量
	private static final int WHEEL_VIEWS_COUNT = 1;
	// 轮子视图数量
	private int mViewsCount = WHEEL_VIEWS_COUNT;
	// 轮子视图
	private WheelView[] mWheelView;
	// 轮子视图数据提供器
	private WheelItemAdapter[] mAdapters;
	// 轮子视图选中项的字体大小，最小字体大小
	private int mMinSize, mMaxSize;
	// 标题
	private String mTitle;
	// 第一个滚轮实际宽度中选中的值
	private String mCurrentValue1;
	// 初始默认值
	private int mCurrentValue;
	// dialog上下文
	private Context mContext;

	// values1
	private ArrayList<String> mValueList = new ArrayList<String>();
	// 第一个滚轮的默认值
	private String mDefaultValue1;

	/**
	 * Read by initWheelView during onStart, so setCylic only takes effect if called before the
	 * dialog is shown.
	 */
	private boolean isCyclic = false;

	private String mSelectValue;
	private onResultListener mListener;

	private Button mBtnOk, mBtnCancel;
	private TextView mTxtTitle;

	public OneWheelDialog(Context context) {
		super(context, R.style.CustomDialog);
		mContext = context;
		init();
	}

	/**
	 * mCurrentValue finds the starting row in onStart. mSelectValue holds the same number as text,
	 * so OK returns it even when the user never scrolls.
	 */
	public void setValue(int value) {
		mSelectValue = String.valueOf(value);
		mCurrentValue = value;
	}

	public void setListener(onResultListener listener) {
		this.mListener = listener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * The list is kept by reference and read in onStart, and getIndex needs every entry to parse
	 * as an integer.
	 */
	public void setValueList(ArrayList<String> mValue) {
		this.mValueList = mValue;
	}

	/**
	 * 初始化视图参数
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
		mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_wheel_view);
		// The array is sized by mViewsCount (1) and must exist before bindWidgets stores the wheel
		// and setListener loops over it.
		mWheelView = new WheelView[mViewsCount];
		bindWidgets();
		// The slots are filled in onStart, and the listeners look up mAdapters[index] each time an
		// event fires, so they use that adapter.
		mAdapters = new WheelItemAdapter[mViewsCount];
		mCurrentValue1 = mDefaultValue1;
		setListener();
		mTxtTitle.setText(mTitle);

	}

	/**
	 * 初始化dialog视图
	 */
	@Override
	protected void onStart() {
		super.onStart();
		loadWheelView(mDefaultValue1);
	}

	private void loadWheelView(String current1) {
		// Example: with the list ["5","10","15"] and the value 10, the index is 1, so the second
		// row is shown as current.
		int currentItem1 = getIndex(mCurrentValue);
		mAdapters[0] = new WheelItemAdapter(mContext, mValueList, currentItem1,
				mMaxSize, mMinSize);
		initWheelView(mWheelView[0], mAdapters[0], currentItem1, 0);
	}

	// 空列表返回-1；未找到时返回列表长度
	private int getIndex(int currentValue) {
		int index = -1;
		if (mValueList.size() == 0) {
			return index;
		}
		for (index = 0; index < mValueList.size(); index++) {
			// Integer.valueOf parses each entry, so a non-numeric entry throws
			// NumberFormatException, and the result is unboxed for the == comparison.
			if (currentValue == Integer.valueOf(mValueList.get(index))) {
				return index;
			}
		}
		return index;
	}

	/**
	 * 设置滚轮是否可旋转，默认为false
	 */
	public void setCylic(boolean cylic) {
		this.isCyclic = cylic;
	}

	private void initWheelView(WheelView wheel, WheelItemAdapter adapter,
			int currentItem, int index) {
		// 每页显示的item个数
		wheel.setVisibleItems(1);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(currentItem);
		wheel.setCyclic(isCyclic); // 是否可循环滑动

	}

	private void setListener() {
		for (int i = 0; i < mViewsCount; i++) {
			mWheelView[i].addChangingListener(new CustomOnWheelChangedListener(
					i));
			mWheelView[i]
					.addScrollingListener(new CustomOnWheelScrollListener(i));
		}
	}

	/**
	 * 绑定控件
	 */
	private void bindWidgets() {
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mWheelView[0] = (WheelView) findViewById(R.id.wheel1);
		View parent = findViewById(R.id.dialog_layout);
		View content = findViewById(R.id.dialog_content);
		// Clicks on dialog_content fall to the default branch and are ignored, so only
		// dialog_layout, Cancel and OK close the dialog.
		parent.setOnClickListener(this);
		content.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_layout:
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;

		case R.id.btn_ok:
			mListener.onResult(mSelectValue);
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 轮子视图滚动监听器
	 * 
	 */
	private class CustomOnWheelChangedListener implements OnWheelChangedListener {

		private int index;

		public CustomOnWheelChangedListener(int index) {
			this.index = index;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			// Takes the item text from the adapter at the wheel's current position. Empty text
			// leaves the previous selection and styling unchanged.
			String curriteItemText = (String) mAdapters[index]
					.getItemText(wheel.getCurrentItem());
			if (!TextUtils.isEmpty(curriteItemText)) {
				mSelectValue = curriteItemText;
				resetTextviewSize(curriteItemText, mAdapters[index]);
			}
		}
	}

	/**
	 * 轮子视图滚动停止监听器
	 * 
	 */
	private class CustomOnWheelScrollListener implements OnWheelScrollListener {
		private int index;

		public CustomOnWheelScrollListener(int index) {
			this.index = index;
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Once scrolling stops, the resting item is enlarged and turned red and the others
			// shrink, which finishes the restyling that onChanged begins.
			String curriteItemText = (String) mAdapters[index]
					.getItemText(wheel.getCurrentItem());
			setTextviewSize(curriteItemText, mAdapters[index]);
		}
	};

	private void setTextviewSize(String curriteItemText,
			WheelItemAdapter adapter) {
		// Matching is by displayed text, so if the list has duplicate entries, each copy of the
		// selected value is highlighted.
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			if (curriteItemText.equals(currentText)) {
				textvew.setTextSize(this.mMaxSize);
				textvew.setTextColor(Color.RED);
			} else {
				textvew.setTextSize(this.mMinSize);
				textvew.setTextColor(Color.argb(255, 192, 192, 192));
			}
		}
	}

	private void resetTextviewSize(String curriteItemText,
			WheelItemAdapter adapter) {
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			// Only the non-matching views are shrunk and greyed here. The matching view keeps its
			// current size until setTextviewSize runs when scrolling ends.
			if (!curriteItemText.equals(currentText)) {
				textvew.setTextSize(this.mMinSize);
				textvew.setTextColor(Color.argb(255, 192, 192, 192));
			}
		}
	}
}
