/*
 * Shows a height picker made of three wheels and reports the chosen values to a
 * DialogDoneListener. Callers set the height type, title and default values before showing the
 * dialog. onCreate builds the value lists once, and every onStart rebuilds the wheels from the
 * defaults, so picks from a dismissed session do not carry over. The first wheel holds centimetres
 * or feet, the second holds inches and is hidden in centimetre mode, and the third picks the unit.
 * Wheel listeners are attached in show and removed in dismiss. Changing the unit wheel converts
 * the current reading and rebuilds all wheels through loadWhellView.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

public class HeightDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	private WheelView[] mWheelView;
	private DialogDoneListener mListener;
	private WheelItemAdapter[] mAdapters;
	private CustomOnWheelChangedListener[] mChangedListener;
	private CustomOnWheelScrollListener[] mScrollListener;
	private Button mBtnOk, mBtnCancel;
	private TextView mTxtTitle;
	private String mTitle;
	/**
	 * These hold the latest text picked on each wheel. The OK button reports mCurrentValue1, plus
	 * mCurrentValue2 when not in centimetre mode.
	 */
	private String mCurrentValue1, mCurrentValue2, mCurrentValue3;
	private String mDefaultValue1, mDefaultValue2, mDefaultValue3;
	/**
	 * This sizes the per-wheel arrays, and WHEEL_VIEWS_COUNT drives the listener loops. Both are
	 * 3, one for each wheel id bound in bindWidgets.
	 */
	private int mViewsCount = 3;
	/**
	 * A value of 0 means centimetres, and any other value means feet and inches. This type is also
	 * passed back as dialogFormat.
	 */
	private int mHeightType;
	/**
	 * onStart restores mHeightType from this field, so a unit chosen on the wheel lasts only until
	 * the dialog is shown again.
	 */
	private int mDefaultHeightType;
	private String mHeightCmUnit, mHeightFtUnit;
	private int mMinSize;
	private int mMaxSize;
	private static final String TAG = "HeightDialog";
	private ArrayList<String> mHeightUnit;
	private ArrayList<String> mCmList;
	private static final int WHEEL_VIEWS_COUNT = 3;
	private ArrayList<String> mFootList;
	private ArrayList<String> mInchList;

	/**
	 * The one-value form is called in centimetre mode and the two-value form in feet-and-inch
	 * mode.
	 */
	public interface DialogDoneListener {
		void onResult(String data, int dialogFormat);

		void onResult(String data1, String data2, int dialogFormat);
	}

	public HeightDialog(Context context) {
		super(context, R.style.CustomDialog);
		mContext = context;
		init();
	}

	public void setHeightType(int heightType) {
		this.mHeightType = heightType;
		this.mDefaultHeightType = heightType;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setDefaultValue1(String defaultValue) {
		mDefaultValue1 = defaultValue;
	}

	public void setDefaultValue2(String defaultValue) {
		mDefaultValue2 = defaultValue;
	}

	public void setDefaultValue3(String defaultValue) {
		mDefaultValue3 = defaultValue;
	}

	public void setListener(DialogDoneListener listener) {
		mListener = listener;
	}

	/**
	 * Reads the text size bounds that every WheelItemAdapter and text resize call uses, along with
	 * the two unit labels.
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
		mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
		mHeightCmUnit = rs.getString(R.string.height_cm_unit);
		mHeightFtUnit = rs.getString(R.string.height_ft_unit);
	}

	/**
	 * The range 91 through 241 inclusive gives 151 entries, and each entry sits at its value minus
	 * 91. For example, "170" is at index 79.
	 */
	private void loadCmList() {
		if (mCmList == null) {
			mCmList = new ArrayList<String>();
		} else {
			mCmList.clear();
		}
		for (int i = 91; i <= 241; i++) {
			mCmList.add(String.valueOf(i));
		}
	}

	/**
	 * Many inputs can give the same Utils.getFoot result, so the contains check keeps each result
	 * once, in first-seen order.
	 */
	private void loadFootList() {
		if (mFootList == null) {
			mFootList = new ArrayList<String>();
		} else {
			mFootList.clear();
		}
		for (int i = 91; i <= 241; i++) {
			String foot = String.valueOf(Utils.getFoot(i));
			if (!mFootList.contains(foot)) {
				mFootList.add(String.valueOf(foot));
			}
		}
	}
	
	private void loadInchList() {
		if (mInchList == null) {
			mInchList = new ArrayList<String>();
		} else {
			mInchList.clear();
		}
		for (int i = 91; i <= 241; i++) {
			String inch = String.valueOf(Utils.getInch(i));
			if (!mInchList.contains(inch)) {
				mInchList.add(String.valueOf(inch));
			}
		}
	}

	/**
	 * The order matters because onChanged treats the unit at index 0 as centimetre mode.
	 */
	private void loadHeightList() {
		if (mHeightUnit == null) {
			mHeightUnit = new ArrayList<String>();
		} else {
			mHeightUnit.clear();
		}
		mHeightUnit.add(mHeightCmUnit);
		mHeightUnit.add(mHeightFtUnit);
	}

	/**
	 * Both the outer layout and the content view get this listener. onClick dismisses only for the
	 * outer layout, so a tap on the content falls through to the default branch.
	 */
	private void bindWidgets() {
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mWheelView[0] = (WheelView) findViewById(R.id.wheel1);
		mWheelView[1] = (WheelView) findViewById(R.id.wheel2);
		mWheelView[2] = (WheelView) findViewById(R.id.wheel3);
		View view = findViewById(R.id.dialog_layout);
		View view2 = findViewById(R.id.dialog_content);
		view.setOnClickListener(this);
		view2.setOnClickListener(this);
	}

	private void loadData() {
		loadCmList();
		loadFootList();
		loadInchList();
		loadHeightList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_view);
		// The array must exist before bindWidgets fills it.
		mWheelView = new WheelView[mViewsCount];
		bindWidgets();
		mAdapters = new WheelItemAdapter[mViewsCount];
		mChangedListener = new CustomOnWheelChangedListener[mViewsCount];
		mScrollListener = new CustomOnWheelScrollListener[mViewsCount];
		loadData();
		mCurrentValue1 = mDefaultValue1;
		mCurrentValue2 = mDefaultValue2;
		mCurrentValue3 = mDefaultValue3;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mTxtTitle.setText(mTitle);
		mHeightType = mDefaultHeightType;
		mCurrentValue1 = mDefaultValue1;
		mCurrentValue2 = mDefaultValue2;
		mCurrentValue3 = mDefaultValue3;
		loadWhellView(mDefaultValue1, mDefaultValue2, mDefaultValue3);
	}

	/**
	 * Builds a new adapter for each visible wheel and selects the item whose text matches each
	 * argument. In centimetre mode, followIndex stays 0 and mAdapters[1] is left as it was.
	 */
	private void loadWhellView(String header, String middle, String footer) {
		int followIndex = 0;
		int index1 = 0;
		
		if (mHeightType == 0) {
			// cm
			index1 = mCmList.indexOf(header);
			mAdapters[0] = new WheelItemAdapter(mContext, mCmList, index1, mMaxSize, mMinSize);
			mWheelView[1].setVisibility(View.GONE);
		} else {
			// foot
			index1 = mFootList.indexOf(header);
			followIndex = mInchList.indexOf(middle);
			mWheelView[1].setVisibility(View.VISIBLE);
			mAdapters[0] = new WheelItemAdapter(mContext, mFootList, index1, mMaxSize, mMinSize);
			mAdapters[1] = new WheelItemAdapter(mContext, mInchList, followIndex, mMaxSize, mMinSize);
		}
		// The unit wheel is rebuilt in both modes, so its selection always follows the footer
		// argument.
		int index3 = mHeightUnit.indexOf(footer);

		mAdapters[2] = new WheelItemAdapter(mContext, mHeightUnit, index3, mMaxSize, mMinSize);
		mWheelView[0].setCyclic(true);
		mWheelView[1].setCyclic(true);
		initWheelView(mWheelView[0], mAdapters[0], index1, 0);
		initWheelView(mWheelView[1], mAdapters[1], followIndex, 1);
		initWheelView(mWheelView[2], mAdapters[2], index3, 2);
	}

	/**
	 * Shows three rows and selects currentIndex on the wheel.
	 */
	private void initWheelView(WheelView wheelView, WheelItemAdapter adapter,
			int currentIndex, int id) {
		wheelView.setVisibleItems(WHEEL_VIEWS_COUNT);
		wheelView.setViewAdapter(adapter);
		wheelView.setCurrentItem(currentIndex);
	}

	/**
	 * show calls this after super.show, so onCreate has already bound the wheels. Each wheel gets
	 * its own listener pair tagged with its index, so a callback knows which adapter to read.
	 */
	private void setListener() {
		for (int i = 0; i < WHEEL_VIEWS_COUNT; i++) {
			mChangedListener[i] = new CustomOnWheelChangedListener(i);
			mScrollListener[i] = new CustomOnWheelScrollListener(i);

			mWheelView[i].addChangingListener(mChangedListener[i]);
			mWheelView[i].addScrollingListener(mScrollListener[i]);
		}
	}

	/**
	 * The same instances stored by setListener are removed, which keeps the wheels from collecting
	 * duplicates across repeated show and dismiss calls.
	 */
	private void removeListener() {
		for (int i = 0; i < WHEEL_VIEWS_COUNT; i++) {
			mWheelView[i].removeChangingListener(mChangedListener[i]);
			mWheelView[i].removeScrollingListener(mScrollListener[i]);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		removeListener();
	}

	@Override
	public void show() {
		super.show();
		setListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_layout:
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_ok:
			// The current values are passed to the listener before dismiss.
			if (mHeightType == 0) {
				mListener.onResult(mCurrentValue1, mHeightType);
			} else {
				mListener.onResult(mCurrentValue1, mCurrentValue2, mHeightType);
			}
			dismiss();
			break;

		default:
			break;
		}
	}

	private class CustomOnWheelChangedListener implements OnWheelChangedListener {
		private int index = 0;

		public CustomOnWheelChangedListener(int index) {
			this.index = index;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// The text is read from the adapter at the wheel's current item instead of using
			// newValue.
			String str = (String) mAdapters[index].getItemText(wheel
					.getCurrentItem());
			if (!TextUtils.isEmpty(str)) {
				if (index == 0) {
					mCurrentValue1 = str;
				}
				if (index == 1) {
					mCurrentValue2 = str;
				} else {
					mCurrentValue3 = str;
				}
				
				// A unit change converts the current reading into the other unit and rebuilds
				// every wheel with the new unit selected.
				if (index == 2) {
					String value1 = "";
					String value2 = "";
					String value3 = "";
					if (str.equals(mHeightUnit.get(0))) {
						//cm
						mWheelView[1].setVisibility(View.GONE);
						mHeightType = 0;
						// In this branch, mCurrentValue1 and mCurrentValue2 are parsed as whole
						// feet and inches and passed to Utils.getCM.
						int foot = Integer.parseInt(mCurrentValue1);
						int inch = Integer.parseInt(mCurrentValue2);
						value1 = String.valueOf(Utils.getCM(foot, inch));
					} else {
						mHeightType = 1;
						mWheelView[1].setVisibility(View.VISIBLE);
						int cm = Integer.parseInt(mCurrentValue1);
						value1 = String.valueOf(Utils.getFoot(cm));
						value2 = String.valueOf(Utils.getInch(cm));
					}
					value3 = mCurrentValue3;
					loadWhellView(value1, value2, value3);
				}
				// The text size is adjusted after each change using only the minimum size.
				// onScrollingFinished later applies both bounds.
				Utils.resetTextviewSize(str, mAdapters[index], mMinSize);
			}
		}
	}

	/**
	 * Only the end of a scroll does any work: it resizes the text of the item the wheel stopped
	 * on.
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
			String str = (String) mAdapters[index].getItemText(wheel
					.getCurrentItem());
			Utils.setTextviewSize(str, mAdapters[index], mMaxSize, mMinSize);
		}

	}
}
