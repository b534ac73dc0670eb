/*
 * Shows a three-wheel year, month and day picker and, on OK, passes the selected values as strings
 * to a BirthdayDoneListener. setDate stores the starting date and computes mMonth and mDay, the
 * lengths of the month and day lists. onStart turns mCurrentYear, mCurrentMonth and mCurrentDay
 * into wheel indices through setYear and setMonth, and their side effects on those bounds fix the
 * order of its steps. Years run from the current year down to 1950. For the current year, months
 * stop at the current month, and in that month days stop at today. Changing the year or month
 * rebuilds the list and adapter of the wheel that depends on it.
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
import java.util.Calendar;

public class BirthdayDialog extends Dialog implements View.OnClickListener {

	/**
	 * One wheel each for year, month and day; this count sizes both mWheelView and mAdapters.
	 */
	private static final int WHEEL_VIEWS_COUNT = 3;
	private Context mContext;
	private WheelView[] mWheelView;
	private TextView mTxtTitle;
	private String mTitle;
	private ArrayList<String> mYearsList = new ArrayList<String>();
	private ArrayList<String> mMonthsList = new ArrayList<String>();
	private ArrayList<String> mDaysList = new ArrayList<String>();
	private WheelItemAdapter[] mAdapters;
	private int mViewsCount = WHEEL_VIEWS_COUNT;
	private Button mBtnOk;
	private Button mBtnCancel;
	/**
	 * Largest and smallest item text sizes, read from integer resources in init and passed to
	 * every adapter and to the Utils text-size helpers.
	 */
	private int mMaxSize;
	private int mMinSize;
	/**
	 * Selected values as decimal strings; OK sends these to the listener, not the wheel positions.
	 */
	private String mSelectYear;
	private String mSelectMonth;
	private String mSelectDay;
	/**
	 * Year, month (1-based) and day that onStart turns into wheel indices; until setDate runs they
	 * mean January 1 of the current year.
	 */
	private int mCurrentYear = getYear();
	private int mCurrentMonth = 1;
	private int mCurrentDay = 1;
	/**
	 * Entry counts of the day and month lists: calDays sets mDay, and setYear or setDate sets
	 * mMonth (12, or the current month when the year is the current year).
	 */
	private int mDay;
	private int mMonth;
	private String mDefaultValue1;
	private String mDefaultValue2;
	private String mDefaultValue3;
	private String mCurrentValue1;
	private String mCurrentValue2;
	private String mCurrentValue3;

	public BirthdayDialog(Context context) {
		super(context, R.style.CustomDialog);
		mContext = context;
		init();
	}

	public void setListener(BirthdayDoneListener listener) {
		mListener = listener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	private void init() {
		Resources rs = mContext.getResources();
		mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
		mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
	}

	private void bindWidgets() {
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mWheelView[0] = (WheelView) findViewById(R.id.wheel1);
		mWheelView[1] = (WheelView) findViewById(R.id.wheel2);
		mWheelView[2] = (WheelView) findViewById(R.id.wheel3);

		View dv = findViewById(R.id.dialog_layout);
		View dcv = findViewById(R.id.dialog_content);
		dv.setOnClickListener(this);
		dcv.setOnClickListener(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_birthday_view);
		// bindWidgets writes into this array, so it has to be created first.
		mWheelView = new WheelView[mViewsCount];
		bindWidgets();
		mAdapters = new WheelItemAdapter[mViewsCount];
		// Uses whatever bounds setDate left in mMonth and mDay; onStart rebuilds the month and day
		// lists anyway.
		loadData();

		mCurrentValue1 = mDefaultValue1;
		mCurrentValue2 = mDefaultValue2;
		mCurrentValue3 = mDefaultValue3;
		setListener();
		mTxtTitle.setText(mTitle);
	}

	protected void onStart() {
		super.onStart();
		// Rebuilds the adapters and repositions the wheels from mCurrentYear, mCurrentMonth and
		// mCurrentDay each time the dialog starts.
		loadWheelView(mDefaultValue1, mDefaultValue2, mDefaultValue3);
	}

	/**
	 * load adapter data for wheel view
	 */
	private void loadWheelView(String currentValue1, String currentValue2,
			String currentValue3) {
		// setYear must run before loadMonthsList because it sets mMonth, and setMonth (through
		// calDays) must run before loadDaysList because it sets mDay. Example: in 2024 with
		// mCurrentYear 2020 the year index is 4 and mMonth is 12.
		int year = setYear(mCurrentYear);
		loadMonthsList(mMonth);
		mAdapters[0] = new WheelItemAdapter(mContext, mYearsList, year,
				mMaxSize, mMinSize);
		int month = setMonth(mCurrentMonth);
		loadDaysList(mDay);
		mAdapters[1] = new WheelItemAdapter(mContext, mMonthsList, month,
				mMaxSize, mMinSize);
		mAdapters[2] = new WheelItemAdapter(mContext, mDaysList,
				mCurrentDay - 1, mMaxSize, mMinSize);

		// The month wheel always wraps; the day wheel wraps only when it has more than one entry,
		// which is not the case on the first day of the current month, where mDay is 1.
		mWheelView[1].setCyclic(true);
		if (mDay == 1) {
			mWheelView[2].setCyclic(false);
		} else {
			mWheelView[2].setCyclic(true);
		}
		initWheelView(mWheelView[0], mAdapters[0], year, 0);
		initWheelView(mWheelView[1], mAdapters[1], month, 1);
		// The day index is mCurrentDay - 1 because the day list starts at 1.
		initWheelView(mWheelView[2], mAdapters[2], mCurrentDay - 1, 2);
	}

	/**
	 * init wheel view
	 * 
	 * @param currentItemIndex
	 *            default show index
	 */
	private void initWheelView(WheelView wheelView, WheelItemAdapter adapter,
			int currentItemIndex, int position) {
		wheelView.setVisibleItems(3);
		wheelView.setViewAdapter(adapter);
		wheelView.setCurrentItem(currentItemIndex);
	}

	private void setListener() {
		// Each listener keeps its wheel index, so one class handles year (0), month (1) and day
		// (2).
		for (int i = 0; i < mViewsCount; i++) {
			mWheelView[i].addChangingListener(new CustomOnWheelChangedListener(
					i));
			mWheelView[i]
					.addScrollingListener(new CustomOnWheelScrollListener(i));
		}
	}

	private void loadData() {
		loadYearsList();
		loadMonthsList(mMonth);
		loadDaysList(mDay);
	}

	private void loadYearsList() {
		mYearsList.clear();
		// Newest year first, so index 0 is the current year and 1950 is the last entry.
		for (int i = getYear(); i >= 1950; i--) {
			mYearsList.add(i + "");
		}
	}

	private void loadMonthsList(int months) {
		mMonthsList.clear();
		for (int i = 1; i <= months; i++) {
			mMonthsList.add(i + "");
		}
	}

	private void loadDaysList(int days) {
		mDaysList.clear();
		for (int i = 1; i <= days; i++) {
			mDaysList.add(i + "");
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on the outer dialog_layout dismiss like Cancel; dialog_content also has this
		// listener but falls to default, so taps on the panel itself leave the dialog open.
		switch (v.getId()) {
		case R.id.dialog_layout:
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_ok:
			// mListener is used without a null check, so setListener must be called before OK can
			// be pressed.
			mListener.onBirthdayResult(mSelectYear, mSelectMonth, mSelectDay);
			dismiss();
			break;
		default:
			break;
		}

	}

	private int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	private int getMonth() {
		// Calendar.MONTH is zero-based, so 1 is added to match the 1..12 month list.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	private int getDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	private void initData() {
		setDate(getYear(), getMonth(), getDay());

	}

	public void setDate(int newYear, int newMonth, int newDay) {
		mSelectYear = newYear + "";
		mSelectMonth = newMonth + "";
		mSelectDay = newDay + "";
		mCurrentYear = newYear;
		mCurrentMonth = newMonth;
		mCurrentDay = newDay;

		if (newYear == getYear()) {
			mMonth = getMonth();
		} else {
			mMonth = 12;
		}
		calDays(newYear, newMonth);
	}

	/**
	 * Returns the index of year in the newest-first years list and, as a side effect, sets mMonth.
	 * The loop stops above 1950, so 1950, or any year not found, falls through to getYear() -
	 * 1950, the last index. Example: in 2024, year 2020 gives 4 and 1950 gives 74.
	 */
	private int setYear(int year) {
		int yearIndex = 0;
		if (year == getYear()) {
			mMonth = getMonth();
		} else {
			mMonth = 12;
		}

		for (int i = getYear(); i > 1950; i--) {
			if (i == year) {
				return yearIndex;
			}
			yearIndex++;
		}
		return yearIndex;
	}

	/**
	 * Calls calDays to set mDay for this month, then returns month - 1 when month is below mMonth,
	 * otherwise mMonth - 1, the last index. Example: with mMonth 12, month 12 gives 11.
	 */
	private int setMonth(int month) {
		int monthIndex = 0;
		calDays(mCurrentYear, month);
		for (int i = 1; i < mMonth; i++) {
			if (month == i) {
				return monthIndex;
			}
			monthIndex++;
		}
		return monthIndex;
	}

	/**
	 * Sets mDay to the month length using the Gregorian leap rule (2000 is a leap year, 1900 is
	 * not), then caps it at today's day when year and month are the current ones. A month outside
	 * 1..12 leaves mDay unchanged.
	 */
	private void calDays(int year, int month) {
		boolean leayyear = false;
		if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
			leayyear = true;
		} else {
			leayyear = false;
		}
		for (int i = 1; i <= 12; i++) {
			switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				mDay = 31;
				break;
			case 2:
				if (leayyear) {
					mDay = 29;
				} else {
					mDay = 28;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				mDay = 30;
				break;
			}
		}
		if (year == getYear() && month == getMonth()) {
			mDay = getDay();
		}
	}

	private BirthdayDoneListener mListener;

	/**
	 * Once a wheel stops scrolling, passes the text of its current item to Utils to adjust the
	 * adapter's text sizes.
	 */
	private class CustomOnWheelScrollListener implements OnWheelScrollListener {

		private int index;

		public CustomOnWheelScrollListener(int i) {
			index = i;
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			String currentText = (String) mAdapters[index]
					.getItemText(wheel.getCurrentItem());
			Utils.setTextviewSize(currentText, mAdapters[index], mMaxSize,
					mMinSize);
		}
	}

	private class CustomOnWheelChangedListener implements OnWheelChangedListener {

		private int index;

		public CustomOnWheelChangedListener(int i) {
			index = i;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Reads the new item text from this wheel's adapter; empty text is ignored.
			String currentText = (String) mAdapters[index]
					.getItemText(wheel.getCurrentItem());
			if (!TextUtils.isEmpty(currentText)) {
				if (index == 0) {
					// A year change recomputes mMonth through setYear and replaces the month
					// adapter, resetting the month wheel to its first item.
					mCurrentYear = Integer.parseInt(currentText);
					mSelectYear = currentText;
					setYear(mCurrentYear);
					loadMonthsList(mMonth);
					mAdapters[1] = new WheelItemAdapter(mContext, mMonthsList,
							0, mMaxSize, mMinSize);
					mWheelView[1].setVisibleItems(3);
					mWheelView[1].setCyclic(true);
					mWheelView[1].setViewAdapter(mAdapters[1]);
					mWheelView[1].setCurrentItem(0);
				} else if (index == 1) {
					mSelectMonth = currentText;
					// A month change recomputes mDay from mSelectYear, so mSelectYear must already
					// hold a number; the day wheel is then reset to day 1.
					calDays(Integer.parseInt(mSelectYear),
							Integer.parseInt(mSelectMonth));
					loadDaysList(mDay);
					mAdapters[2] = new WheelItemAdapter(mContext, mDaysList, 0,
							mMaxSize, mMinSize);
					mWheelView[2].setVisibleItems(3);
					if (mDay == 1) {
						mWheelView[2].setCyclic(false);
					} else {
						mWheelView[2].setCyclic(true);
					}
					mWheelView[2].setViewAdapter(mAdapters[2]);
					mWheelView[2].setCurrentItem(0);
				} else if (index == 2) {
					mSelectDay = currentText;
				}
				// Each handled change passes the new text and mMinSize to Utils.resetTextviewSize
				// for the adapter of the wheel that moved.
				Utils.resetTextviewSize(currentText, mAdapters[index], mMinSize);
			}
		}

	}

	/**
	 * Receives year, month and day as decimal strings, with the month 1-based.
	 */
	public interface BirthdayDoneListener {
		public void onBirthdayResult(String year, String month, String day);
	}

}
