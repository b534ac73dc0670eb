/*
 * Shows and edits a smart-alarm setting: an on/off switch, an alarm time held as minutes after
 * midnight, a lead time in minutes and seven repeat-day buttons. onAttach creates the database
 * helper. onCreateView binds views, fills defaults and starts an asynchronous query; its
 * completion in onTaskResult copies the stored SmartAlarmInfo into the fields and redraws the
 * screen. The wheel dialogs report picks back through onDialogValueResult and onResult, and the
 * day buttons toggle shared BtnState entries. onPause writes the current fields back as a new
 * record, so mDefaultAlarmTime, mDefaultAheadOfTime, mIsChecked and mRepeatDays are the state
 * every path reads and writes.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.datainfo.SmartAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.ImageSwitch;
import com.velmeno.smartwear.view.OneWheelDialog;
import com.velmeno.smartwear.view.TwoWheelDialog;

import java.util.ArrayList;

/**
 * Smart Alarm Fragment
 *
 */
public class SmartAlarmFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, DBEventListener,
		OneWheelDialog.onResultListener, TwoWheelDialog.DialogValueListener {
	private static final String TAG = "SmartAlarmFragment";
	/**
	 * Number of day buttons; bindWidgets looks them up by tags "0" to "6" and init reads that many
	 * labels from the repeat_days array, so the array must hold at least seven entries.
	 */
	private static final int REPEAT_DAYS = 7;

	/**
	 * Lead-time choices run from start to end in steps of the offset, giving 0, 15 and 30.
	 */
	private static final int ALARM_TIME_START = 0;
	private static final int ALARM_TIME_END = 30;
	private static final int ALARM_TIME_OFFSET = 15;

	private static final int TIME_HOUR_START = 0;
	private static final int TIME_HOUR_END = 23;

	private static final int TIME_MINUTE_START = 0;
	private static final int TIME_MINUTE_END = 59;

	/**
	 * Set by getInstance and cleared in onDestroy only while it still points at the destroyed
	 * fragment, so a newer instance is kept.
	 */
	private static SmartAlarmFragment mInstance;

	private Context mContext;
	private ArrayList<String> mAheadOfTime = new ArrayList<String>();
	private ArrayList<String> mAlarmTimeHour = new ArrayList<String>();
	private ArrayList<String> mAlarmTimeMin = new ArrayList<String>();
	private ArrayList<BtnState> mRepeatDays = new ArrayList<BtnState>();

	private Button[] mBtnRepeatDays;
	private String[] mRepeatDaysArray;
	private String[] mSelectdDays;

	private OneWheelDialog mOneWheelDialog;
	private TwoWheelDialog mTwoWheelDialog;

	private TextView mTxtAlarmTime;
	private View mViewAlarmTime;
	private View mViewAheadOfTime;
	private TextView mTxtAheadOfTime;
	private TextView mTxtTitle;
	private ImageSwitch mSwitch;

	private DBTaskUtils mDBTaskUtils;
	private SmartAlarmInfo mInfo;

	private String mStrMinutes;
	private String mAlarmTitle;
	private String mAheadOfTimeTitle;
	private String mStrTitle;
	private String mTitleTime;
	private String mTitleSetTime;

	/**
	 * Lead time in minutes, subtracted from the alarm time to get the detection start shown in the
	 * title.
	 */
	private int mDefaultAheadOfTime = 30;
	/**
	 * Alarm time as minutes after midnight: 540 is 9 × 60 + 0, so 09:00; onClick splits it back
	 * into hour 540 / 60 = 9 and minute 540 % 60 = 0.
	 */
	private int mDefaultAlarmTime = 540;// 9*60

	// remind
	private int mIsChecked = 1;

	/**
	 * Builds a fresh fragment on every call rather than reusing the stored one.
	 */
	public static SmartAlarmFragment getInstance() {
		mInstance = new SmartAlarmFragment();

		return mInstance;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

		// set customView action bar
		ActionBar actionbar = activity.getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.smart_alarm_actionbar);

		// Created here so it exists before onCreateView issues the query.
		mDBTaskUtils = new DBTaskUtils(mContext);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Order matters: bindWidgets must fill the text views and day buttons before init writes
		// to them, and init must fill mRepeatDays before the query result arrives and loadInfo
		// indexes into it.
		View view = inflater.inflate(R.layout.smart_alarm, null);
		// bind id
		bindWidgets(view);

		// init
		init();

		// read db
		mInfo = new SmartAlarmInfo();
		// The query runs asynchronously into mInfo; until onTaskResult receives
		// "query_smart_alarm", the screen shows the defaults set by init.
		mDBTaskUtils.querySmartAlarmInfo("query_smart_alarm", mInfo, this);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause.");

		// Persists on every pause, so each time the screen is left the current values are written
		// even if nothing changed.
		saveInfo();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Init
	 */
	private void init() {
		// Runs on each view creation; the four lists are cleared before refilling so a recreated
		// view does not append a second copy of days or wheel values.
		Resources rs = mContext.getResources();
		mStrMinutes = rs.getString(R.string.minutes);
		mAlarmTitle = rs.getString(R.string.alarm);
		mAheadOfTimeTitle = rs.getString(R.string.ahead_of_time);
		mStrTitle = rs.getString(R.string.smart_alarm_info);
		// set text
		setText();

		// arrays
		mRepeatDaysArray = rs.getStringArray(R.array.repeat_days);
		mTitleTime = rs.getString(R.string.activity_reminder_time);
		mTitleSetTime = rs.getString(R.string.activity_reminder_set_time);

		// dialog
		mOneWheelDialog = new OneWheelDialog(mContext);
		mTwoWheelDialog = new TwoWheelDialog(mContext);

		// repeat days
		mRepeatDays.clear();
		mAheadOfTime.clear();
		mAlarmTimeHour.clear();
		mAlarmTimeMin.clear();
		for (int i = 0; i < REPEAT_DAYS; i++) {
			final BtnState state = new BtnState();
			state.isSelected = false;
			state.text = mRepeatDaysArray[i];
			mRepeatDays.add(state);

			// Each listener carries its day index, which is also the number written into the saved
			// repeat-days string.
			mBtnRepeatDays[i].setOnClickListener(new RepeatBtnOnClickListener(
					i));
			mBtnRepeatDays[i].setText(mRepeatDaysArray[i]);
		}

		Log.d(TAG, "mRepeatDays.size: " + mRepeatDays.size());

		// load data
		loadAheadOfTime();
		loadAlarmTimeHour();
		loadAlarmTimeMin();
	}

	/**
	 * set text
	 */
	private void setText() {
		// Ahead of time
		String aheadOfTime = String.format(mStrMinutes,
				mDefaultAheadOfTime);
		mTxtAheadOfTime.setText(aheadOfTime);

		// Alarm
		String alarm = Utils.getGraduateTime(mDefaultAlarmTime);
		mTxtAlarmTime.setText(alarm);

		// Start detection AT
		String endAlarm = Utils.getGraduateTime(mDefaultAlarmTime
				- mDefaultAheadOfTime);
		// endAlarm is the detection start, the alarm minus the lead time: 540 − 30 gives 510, half
		// an hour before the alarm.
		BtManager btManager = BtManager.getInstance();
		String customModel = btManager. getDeviceCustomModel();
		// When the connected device reports no custom model name, the title falls back to a fixed
		// default name.
		if (TextUtils.isEmpty(customModel)) {
			customModel = "Talk-band";
		}
		// The title format takes three arguments in this order: device name, alarm time, detection
		// start time.
		String title = String.format(mStrTitle, customModel,
				alarm, endAlarm);

		mTxtTitle.setText(title);
	}

	/**
	 * bind widgets
	 * 
	 * @param view
	 */
	private void bindWidgets(View view) {
		// switch
		mSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
		// Shows the default mIsChecked of 1 before any stored value arrives; the listener is
		// attached only afterwards, so this first set does not reach onCheckedChanged.
		mSwitch.setChecked(mIsChecked == 1 ? true : false);
		mSwitch.setOnCheckedChangeListener(this);
		// alarm time
		mViewAlarmTime = view.findViewById(R.id.alarm);
		// ahead of time
		mViewAheadOfTime = view.findViewById(R.id.ahead_of_time);
		// listener
		mViewAlarmTime.setOnClickListener(this);
		mViewAheadOfTime.setOnClickListener(this);

		mTxtTitle = (TextView) view.findViewById(R.id.tittle);
		mTxtAheadOfTime = (TextView) view.findViewById(R.id.txt_ahead_of_time);
		mTxtAlarmTime = (TextView) view.findViewById(R.id.txt_alarm);

		// repeat days
		mBtnRepeatDays = new Button[REPEAT_DAYS];
		for (int i = 0; i < REPEAT_DAYS; i++) {
			// Day buttons are found by string tags rather than ids, so the layout's tags decide
			// which button maps to which day index.
			mBtnRepeatDays[i] = (Button) view.findViewWithTag(i + "");
		}
	}

	/**
	 * load Ahead of time
	 */
	private void loadAheadOfTime() {
		for (int i = ALARM_TIME_START; i <= ALARM_TIME_END; i += ALARM_TIME_OFFSET) {
			mAheadOfTime.add(String.valueOf(i));
		}
	}

	/**
	 * load Alarm time hour
	 */
	private void loadAlarmTimeHour() {
		// Zero-pads single digits, giving 24 entries "00" to "23".
		for (int i = TIME_HOUR_START; i <= TIME_HOUR_END; i++) {
			if (i < 10) {
				mAlarmTimeHour.add("0" + String.valueOf(i));
			} else {
				mAlarmTimeHour.add(String.valueOf(i));
			}

		}
	}

	/**
	 * load Alarm time minutes
	 */
	private void loadAlarmTimeMin() {
		// Gives 60 entries "00" to "59", padded the same way as the hours.
		for (int i = TIME_MINUTE_START; i <= TIME_MINUTE_END; i++) {
			if (i < 10) {
				mAlarmTimeMin.add("0" + String.valueOf(i));
			} else {
				mAlarmTimeMin.add(String.valueOf(i));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm:
			mTwoWheelDialog.setTitle(mAlarmTitle);
			mTwoWheelDialog.setListener(this);
			mTwoWheelDialog.setCylic(true);
			// last value
			mTwoWheelDialog.setOneValue(mDefaultAlarmTime / 60);
			mTwoWheelDialog.setTwoValue(mDefaultAlarmTime % 60);
			mTwoWheelDialog.setValueOneList(mAlarmTimeHour);
			mTwoWheelDialog.setValueTwoList(mAlarmTimeMin);

			mTwoWheelDialog.show();
			break;
		case R.id.ahead_of_time:
			mOneWheelDialog.setTitle(mAheadOfTimeTitle);
			mOneWheelDialog.setListener(this);
			mOneWheelDialog.setCylic(true);
			// last value
			mOneWheelDialog.setValue(mDefaultAheadOfTime);

			mOneWheelDialog.setValueList(mAheadOfTime);
			mOneWheelDialog.show();
			break;
		}
	}

	/**
	 * load info
	 */
	private void loadInfo() {
		// Called only from onTaskResult after the query, so mInfo holds the stored row; the int
		// flag maps 1 to on and any other value to off.
		mIsChecked = mInfo.getisReminder();
		mSwitch.setChecked(mIsChecked == 1 ? true : false);

		mDefaultAlarmTime = mInfo.getAlarmTime();
		mDefaultAheadOfTime = mInfo.getAheadOfTime();

		// refresh main
		setText();

		// A null string leaves every day button as init set it. Otherwise it is split on
		// semicolons: "1;3;" yields "1" and "3" because split drops trailing empty strings, and
		// the isEmpty check skips empty pieces such as the one an empty string yields.
		String repeatDays = mInfo.getRepeatDays();
		if (repeatDays != null) {
			mSelectdDays = repeatDays.split(";");

			int len = mSelectdDays == null ? 0 : mSelectdDays.length;
			int repeatDaysNum = mRepeatDays.size();
			// Days are only switched on here; the false values come from init, which runs before
			// the query is issued.
			for (int i = 0; i < repeatDaysNum; i++) {
				final BtnState state = mRepeatDays.get(i);
				for (int j = 0; j < len; j++) {
					if (!TextUtils.isEmpty(mSelectdDays[j])) {
						// A piece that is not a number makes parseInt throw NumberFormatException.
						if (i == Integer.parseInt(mSelectdDays[j])) {
							state.isSelected = true;
						}
					}
				}
			}

			// Second pass repaints all seven buttons so the drawables match the merged selection.
			for (int i = 0; i < repeatDaysNum; i++) {
				final BtnState state = mRepeatDays.get(i);
				setBtnState(mBtnRepeatDays[i], state.isSelected, i);
			}
		}
	}

	/**
	 * saveInfo
	 */
	private void saveInfo() {
		// Builds a new record from the live fields rather than editing the loaded one, so every
		// value comes from the current screen state.
		mInfo = new SmartAlarmInfo();

		mInfo.setReminder(mIsChecked);
		mInfo.setAlarmTime(mDefaultAlarmTime);
		mInfo.setAheadOfTime(mDefaultAheadOfTime);

		StringBuilder sb = new StringBuilder();
		int size = mRepeatDays == null ? 0 : mRepeatDays.size();
		Log.d(TAG, "size: " + size);
		for (int i = 0; i < size; i++) {
			final BtnState state = mRepeatDays.get(i);

			Log.i(TAG, "state.text: " + state.text);

			// Selected indexes are joined with semicolons, with a separator after each except
			// index 6: days 1 and 3 give "1;3;", days 0 and 6 give "0;6", and no days give an
			// empty string; loadInfo reads all three forms.
			if (state.isSelected) {
				Log.w(TAG, "state.text: " + state.text);
				sb.append(i);
				if (i != size - 1) {
					sb.append(";");
				}
			}
		}

		Log.d(TAG, "sb.toString(): " + sb.toString());
		mInfo.setRepeatDays(sb.toString());

		// The record goes to the database under task id "insert_smart_alarm", with this fragment
		// as the listener.
		mDBTaskUtils.inserSmartAlarmInfo("insert_smart_alarm", mInfo, this);
	}

	/**
	 * Selection flag per day, shared by the day listeners, loadInfo and saveInfo; text holds the
	 * day label and is only logged.
	 */
	private class BtnState {
		private boolean isSelected;
		private String text;
	}

	/**
	 * Toggles the shared BtnState for its day and repaints the clicked button; the isSelected
	 * field only carries the value between those steps.
	 */
	private class RepeatBtnOnClickListener implements View.OnClickListener {
		private boolean isSelected;
		private int index;

		public RepeatBtnOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			final Button btn = (Button) v;

			Log.d(TAG, "mRepeatDays: " + mRepeatDays.size());

			final BtnState state = mRepeatDays.get(index);
			isSelected = state.isSelected;
			isSelected = !isSelected;
			state.isSelected = isSelected;

			// set state
			setBtnState(btn, isSelected, index);
		}
	}

	/**
	 * setBtnState
	 * 
	 * @param btn
	 * @param isSelected
	 * @param index
	 */
	private void setBtnState(Button btn, boolean isSelected, int index) {
		// Index 0 and 6 get the left and right end drawables and the rest the middle one, so the
		// seven buttons look like one segmented row.
		Log.d(TAG, "isSelected: " + isSelected);

		if (isSelected) {
			if (index == 0) {
				btn.setBackgroundResource(R.drawable.settings_time_l_sel);
			} else if (index == 6) {
				btn.setBackgroundResource(R.drawable.settings_time_r_sel);
			} else {
				btn.setBackgroundResource(R.drawable.settings_time_m_sel);
			}

		} else {
			if (index == 0) {
				btn.setBackgroundResource(R.drawable.settings_time_l_normal);
			} else if (index == 6) {
				btn.setBackgroundResource(R.drawable.settings_time_r_normal);
			} else {
				btn.setBackgroundResource(R.drawable.settings_time_m_normal);
			}
		}
	}

	/**
	 * setEnabled
	 * 
	 * @param isEnabled
	 */
	private void setEnabled(boolean isEnabled) {
		// Enables or disables both pickers and all day buttons together; the switch itself is not
		// touched, so it can turn them back on.
		int len = mBtnRepeatDays.length;

		if (isEnabled) {
			mViewAlarmTime.setEnabled(true);
			mViewAheadOfTime.setEnabled(true);
		} else {
			mViewAlarmTime.setEnabled(false);
			mViewAheadOfTime.setEnabled(false);
		}

		for (int i = 0; i < len; i++) {

			mBtnRepeatDays[i].setEnabled(isEnabled);

		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d(TAG, "isChecked: " + isChecked);

		// Stored as 1 or 0 because SmartAlarmInfo keeps the reminder flag as an int.
		mIsChecked = isChecked ? 1 : 0;

		// check
		setEnabled(isChecked);
	}

	@Override
	public void onTaskPrepare() {

	}

	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG, "taskId: " + taskId);

		// Only the query completion reloads the screen; the insert completion from saveInfo is
		// logged and otherwise ignored.
		if (taskId.equals("query_smart_alarm")) {
			loadInfo();
		}
	}

	/**
	 * The first wheel's value arrives as tittle and the second as value: "07" and "45" give 7 × 60
	 * + 45 = 465 minutes; setText then redraws the alarm text and the title's detection start from
	 * the new time.
	 */
	@Override
	public void onDialogValueResult(String tittle, String value) {
		// Alarm time
		mDefaultAlarmTime = Integer.parseInt(tittle) * 60
				+ Integer.parseInt(value);

		// refresh UI
		String alarmTime = Utils.getGraduateTime(mDefaultAlarmTime);
		mTxtAlarmTime.setText(alarmTime);
		setText();
	}

	@Override
	public void onResult(String value) {
		// A pick of "15" sets a 15-minute lead time; setText then recomputes the detection start
		// in the title.
		mDefaultAheadOfTime = Integer.parseInt(value);
		String interval = String.format(mStrMinutes,
				mDefaultAheadOfTime);

		// refresh UI
		mTxtAheadOfTime.setText(interval);
		setText();

	}
}
