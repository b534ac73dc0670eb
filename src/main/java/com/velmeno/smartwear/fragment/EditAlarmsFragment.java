/*
 * Lets the user add or edit one alarm, with an hour wheel, a minute wheel, a name field and seven
 * repeat-day toggles. The fragment sends the alarm to the band over Bluetooth first and changes
 * the local database only when the band's reply broadcast arrives. onAttach reads the "isedit"
 * argument and sets up the action bar. In edit mode, onCreate loads the stored row and
 * onCreateView pushes its values into the widgets. The ok and delete clicks set isAddAlarm, which
 * AlarmReceiver later reads to choose between an update, an insert or a delete; a completed
 * database task then closes the activity.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.database.DatabaseColumn;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.LoadingDialog;
import com.velmeno.smartwear.view.OnWheelChangedListener;
import com.velmeno.smartwear.view.OnWheelScrollListener;
import com.velmeno.smartwear.view.WheelView;
import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

public class EditAlarmsFragment extends Fragment implements View.OnClickListener, DBEventListener{
	private static final String TAG = "EditAlarmsFragment";
	/**
	 * Holds the most recent instance made by getInstance; onDestroy clears it only while it still
	 * points at the fragment being destroyed.
	 */
	private static EditAlarmsFragment mInstance;
	private Context mContext;
	private ActionBar actionbar;
	private ImageView mImgCancel;
	private ImageView mImgOk;
	private int mMaxSize;
	private int mMinSize;	
	LoadingDialog dialog;
	private DBAdapter mDB;
	private DBTaskUtils mDBTaskUtils;
	private AlarmReceiver mReceiver;

	private WheelItemAdapter[] mAdapters;
	private WheelView[] mWheelView;
	private Button[] mBtnRepeatDays;
	EditText txtEventName;
	Button deleteAlarm;

	private String[] mRepeatDaysArray;
	private String[] mSelectdDays;

	
	private ArrayList<String> mValueList1 = new ArrayList<String>();
	private ArrayList<String> mValueList2 = new ArrayList<String>(); 	
	
	private static final int WHEEL_VIEWS_COUNT = 2;
	private int mViewsCount = WHEEL_VIEWS_COUNT;
	
	/**
	 * Highest value on the hour wheel; loadData adds every value from 0 up to this one, which
	 * gives 24 entries.
	 */
	private static final int LEFT_WHEEL_VIEWS_VALUES = 23;
	/**
	 * Highest value on the minute wheel, which gives 60 entries.
	 */
	private static final int RIGHT_WHEEL_VIEWS_VALUES = 59;

	private static final int REPEAT_DAYS = 7;
	
	private String mSelectValue1;
	private String mSelectValue2;
	
	private String mDefaultValue1;
	private String mDefaultValue2;

	private int currentValue1 = 0;
	private int currentValue2 = 0;
	/**
	 * Alarm time in minutes after midnight, rebuilt as hour * 60 + minute whenever a wheel
	 * changes.
	 */
	private int eventTime = 0;
	/**
	 * Time of the row loaded in edit mode; it is sent as the alarm's last hour and minute so the
	 * band gets the previous time.
	 */
	private int lastEventTime = 0;
	private String eventName = null;
	private boolean isCyclic = false;
	/**
	 * One selection state per repeat-day button, in the same order as the buttons; saveInfo builds
	 * the repeat-day string and mask from it.
	 */
	private ArrayList<BtnState> mRepeatDays = new ArrayList<BtnState>();
	/**
	 * Event time passed in the arguments; it keys the row query in onCreate and the database
	 * update after a successful save.
	 */
	private int currentTimeTag = -1;
	/**
	 * List position of the alarm being edited; it stays -1 when adding, so alarmListIndex returns
	 * 0.
	 */
	private int position = -1;

	private boolean isEditAlarm = false;
	/**
	 * Set by the ok click and read by AlarmReceiver: true makes the reply save the alarm, false
	 * makes it delete firstInfo.
	 */
	private boolean isAddAlarm = false;
	EventAlarmInfo mInfo;
	/**
	 * Snapshot of the values loadInfo applied to the widgets; deletion uses it so that edits made
	 * since loading do not change what is removed.
	 */
	EventAlarmInfo firstInfo;
	BtManager mBtManager;

	public static EditAlarmsFragment getInstance() {
		// Every call builds a new fragment; callers must still supply the "isedit" argument,
		// because onAttach reads it at once.
		mInstance = new EditAlarmsFragment();
		return mInstance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;	
		actionbar = activity.getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Must be read here because onCreate and bindWidgets both branch on isEditAlarm.
		isEditAlarm = getArguments().getBoolean("isedit");	
		Log.d(TAG, "isEditAlarm =====  " +isEditAlarm);
		actionbar.setCustomView(isEditAlarm ? R.layout.edit_alarm_actionbar:R.layout.add_alarm_actionbar);
		bindActionBarWidgets(actionbar.getCustomView());
		mDBTaskUtils = new DBTaskUtils(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDB = new DBAdapter(mContext);
		mDB.open();
		mReceiver = new AlarmReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velmeno.smartwear.SPP_PACKET_COMPLETED");
		filter.addAction("com.velmeno.smartwear.SPP_PACKET_FAILED");
		mContext.registerReceiver(mReceiver, filter);
		dialog = new LoadingDialog((Activity)mContext);
		dialog.setCanceledOnTouchOutside(false);
		mInfo = new EventAlarmInfo();
		mBtManager = BtManager.getInstance();
		if (isEditAlarm) {
			currentTimeTag = getArguments().getInt("eventTime");
			position = getArguments().getInt("position");
			Log.d(TAG, " currentTimeTag == " + currentTimeTag + " position === " + position);
			// If several rows match, the loop keeps the values of the last one.
			Cursor cursor = mDB.queryEventAlarm(currentTimeTag);
			int columnCount = 0;
			if (cursor != null) {
				columnCount = cursor.getCount();
			}
			if (columnCount != 0) {
				while (cursor.moveToNext()) {
					int iEventTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME));
					eventTime = iEventTime;
					lastEventTime = iEventTime;
					String iEventName= cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME));
					eventName = iEventName;
					String iRepeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS));
					mInfo.setEventTime(iEventTime);
					mInfo.setEventName(iEventName);
					mInfo.setRepeatDays(iRepeatDays);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	
	}

	/**
	 * Gives 0 for a new alarm, because position stays -1, and position + 1 for an edited one;
	 * saveInfo sends state 1 for 0 and state 2 for anything else.
	 */
	public int alarmListIndex() {
		return position + 1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.edit_alarm_settings, null);
		// Order matters: init uses the day buttons found by bindWidgets, and loadInfo uses the
		// states that init adds to mRepeatDays.
		bindWidgets(view);
		init();
		loadInfo();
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
		// The database and the receiver are opened and registered in onCreate but released here
		// when the view goes away.
		mDB.close();
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
	}
	
	private void bindActionBarWidgets(View view) {
		mImgOk = (ImageView)view.findViewById(R.id.ok);
		mImgCancel = (ImageView)view.findViewById(R.id.cancel);
		mImgOk.setOnClickListener(this);
		mImgCancel.setOnClickListener(this);
	}
	
	private void bindWidgets(View view) {
		mWheelView = new WheelView[mViewsCount];
		mAdapters = new WheelItemAdapter[mViewsCount];
		mWheelView[0] = (WheelView)view.findViewById(R.id.wheel1);
		mWheelView[1] = (WheelView)view.findViewById(R.id.wheel2);

		// These calls fill the lists with zero-padded text, from "00" to "23" for hours and "00"
		// to "59" for minutes.
		mValueList1 = loadData(LEFT_WHEEL_VIEWS_VALUES);
		mValueList2 = loadData(RIGHT_WHEEL_VIEWS_VALUES);	

		txtEventName = (EditText)view.findViewById(R.id.event_name);
		deleteAlarm = (Button)view.findViewById(R.id.btn_detele_alarm);
		deleteAlarm.setOnClickListener(this);
		// The delete button is made visible only in edit mode.
		if (isEditAlarm) {
			deleteAlarm.setVisibility(View.VISIBLE);
		}

		setListener();
		
		mBtnRepeatDays = new Button[REPEAT_DAYS];
		for (int i = 0; i < REPEAT_DAYS; i++) {
			// The day buttons are found by their tags "0" to "6", so button i matches mRepeatDays
			// entry i and mask position i.
			mBtnRepeatDays[i] = (Button)view.findViewWithTag(i +"");
		}		
	}

	/**
	 * Returns the strings for 0 to index inclusive, padding values below 10 with a leading zero;
	 * for example, 7 becomes "07".
	 */
	private ArrayList loadData(int index) {
		int maxNumAlarmWeekTime = index;
		ArrayList<String> mAlarmTimeData = new ArrayList<String>();
		for (int i = 0; i <= maxNumAlarmWeekTime; i++) {
			String itemText = i < 10 ? "0" + i : i + "";
			mAlarmTimeData.add(itemText);
		}	
		return mAlarmTimeData;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView, so currentValue1 and currentValue2 already hold the loaded hour
		// and minute that set each wheel's start position.
		loadWheelView(mDefaultValue1, mDefaultValue2);
	}
	
	private void loadWheelView(String value1, String value2) {	
		// Converts the numeric hour to its row in the list; for example, hour 7 matches "07" at
		// index 7.
		int index1 = getIndex(currentValue1, mValueList1);
		mAdapters[0] = new WheelItemAdapter(mContext, mValueList1, index1, mMaxSize, mMinSize);
		initWheelView(mWheelView[0], mAdapters[0], index1, 0);

		int index2 = getIndex(currentValue2, mValueList2);
		mAdapters[1] = new WheelItemAdapter(mContext, mValueList2, index2, mMaxSize, mMinSize);
		initWheelView(mWheelView[1], mAdapters[1], index2, 1);
	}
	
	private int getIndex(int mCurrentValue, ArrayList<String> List) {
		int index = -1;
		// An empty list returns -1.
		if (List.size() == 0) {
			return index;
		}
		// Falls back to the list size when the value is not found
		index = List.size();
		for (int i = 0; i < List.size(); i++) {			
			// Each entry is parsed back to a number, so "07" matches the value 7.
			if (mCurrentValue == Integer.valueOf(List.get(i))) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	private void initWheelView(WheelView wView, WheelItemAdapter adapter,int currentItem, int index) {
		// Shows WHEEL_VIEWS_COUNT rows, which is 2, and makes the wheel cyclic only if isCyclic is
		// set (it starts false).
		wView.setVisibleItems(WHEEL_VIEWS_COUNT);
		wView.setViewAdapter(adapter);
		wView.setCurrentItem(currentItem);
		wView.setCyclic(isCyclic);
	}
	
	private void setListener() {
		// Each listener stores its wheel index, which tells it whether to update the hour or the
		// minute value.
		for (int i = 0; i < mViewsCount; i++) {
			mWheelView[i].addChangingListener(new CustomOnWheelChangedListener(i));
			mWheelView[i].addScrollingListener(new CustomOnWheelScrollListener(i));
		}
	}
	
	private void init() {
		Resources rs = mContext.getResources();
		mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
		mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
		mRepeatDaysArray = rs.getStringArray(R.array.repeat_days);
		for(int i = 0; i < REPEAT_DAYS; i++) {
			BtnState state = new BtnState();
			state.isSelected = false;
			// Each state's label is the matching entry of the repeat_days array, which is also
			// shown on button i.
			state.text = mRepeatDaysArray[i];
			mRepeatDays.add(state);
			mBtnRepeatDays[i].setOnClickListener(new RepeatBtnOnClickListener(i));
			mBtnRepeatDays[i].setText(mRepeatDaysArray[i]);
		}				
	}
	
	private void setText() {
		// Splits the formatted time on ":" and keeps the old wheel values unless exactly two parts
		// come back.
		txtEventName.setText(mInfo.getEventName());		
		String[] str = Utils.getGraduateTime(eventTime).split(":");
		if (str != null && str.length == 2) {			
			currentValue1 = Integer.parseInt(str[0]);
			currentValue2 = Integer.parseInt(str[1]);
		}
	}
	
	/**
	 * Set the selected item to max size, the others to min
	 * @param curriteItemText: current select item text
	 * @param adapter: WheelItemAdapter
	 */
	private void setTextviewSize(String curriteItemText, WheelItemAdapter adapter) {
		// Highlights every text view whose text equals the selected item in green at the large
		// size, and greys out the rest.
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView)arrayList.get(i);
			String currentText = textvew.getText().toString();
			if (curriteItemText.equals(currentText)) {
				textvew.setTextSize(mMaxSize);
				textvew.setTextColor(Color.argb(255,58,174,54));
			} else {
				textvew.setTextSize(mMinSize);
				textvew.setTextColor(Color.argb(255, 192, 192, 192));
			}
		}
	}
	
	/**
	 * Reset the non-selected items to min size
	 * @param curriteItemText: current select item text
	 * @param adapter: WheelItemAdapter
	 */
	private void resetTextviewSize(String curriteItemText, WheelItemAdapter adapter){
		// Shrinks and greys only the items that do not match; the matching item stays as it is
		// until scrolling stops and setTextviewSize restyles it.
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView)arrayList.get(i);
			String currentText = textvew.getText().toString();
			if (!curriteItemText.equals(currentText)) {
				textvew.setTextSize(mMinSize);
				textvew.setTextColor(Color.argb(255, 192, 192, 192));
			}
		}
	}

	/**
	 * Wheel scrolled listener
	 */
	private class CustomOnWheelScrollListener implements OnWheelScrollListener{
		private int index;
		
		public CustomOnWheelScrollListener(int index) {
			this.index = index;
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {

		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			WheelView wheelview = wheel;
			// After the wheel settles, the fully styled highlight is applied to the item it
			// stopped on.
			String currentText = (String)mAdapters[index].getItemText(wheelview.getCurrentItem());
			setTextviewSize(currentText, mAdapters[index]);
		}	
	}
	
	/**
	 * Wheel changed listener
	 */
	private class CustomOnWheelChangedListener implements OnWheelChangedListener{
		private int index;
		
		public CustomOnWheelChangedListener(int index) {
			this.index = index;
		}
		
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Empty item text is ignored, so the stored time and the item styling stay the same.
			String currentText = (String)mAdapters[index].getItemText(wheel.getCurrentItem());
			if (!TextUtils.isEmpty(currentText)) {
				if (index == 0) {
					mSelectValue1 = currentText;
					currentValue1 = Integer.parseInt(mSelectValue1);
				} else if (index == 1) {
					mSelectValue2 = currentText;
					currentValue2 = Integer.parseInt(mSelectValue2);
				}
				// Worked example: hour 7 and minute 30 give 7 * 60 + 30 = 450.
				eventTime = currentValue1 * 60 + currentValue2;
				resetTextviewSize(currentText, mAdapters[index]);
			}
		}	
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.cancel:
				((Activity)mContext).finish();
				break;
			case R.id.ok:
				// Both the save and delete paths stop with a toast unless the band link reports it
				// is ready, because the database only changes after the band replies.
				if (!mBtManager.isSppReady()) {
					Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
					return;
				}
				// The flag is set before saveInfo, which may return early without sending
				// anything; in that case the flag stays set.
				isAddAlarm = true;
				saveInfo();
				break;
			case R.id.btn_detele_alarm:
				if (!mBtManager.isSppReady()) {
					Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
					return;
				}
				// A save that sent nothing leaves the flag set; the reply must still delete the row.
				isAddAlarm = false;
				dialog.show();
				deleteInfo();
				break;
		}
	}
	
	private class RepeatBtnOnClickListener implements View.OnClickListener {
		private int index;
		private boolean isSelected;
		
		public RepeatBtnOnClickListener(int index) {
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			Button btn = (Button)v;
			Log.w(TAG, "mRepeatDays: " + mRepeatDays.size());
			// Flips the shared state for this day and redraws the button, so saveInfo later sees
			// the change.
			BtnState state = mRepeatDays.get(index);
			isSelected = state.isSelected;
			isSelected = !isSelected;
			state.isSelected = isSelected;
			setBtnState(btn, isSelected, index);
		}
	}
	
	@Override
	public void onTaskPrepare() {
		
	}

	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG, " EditAlarmsFragment taskId == " + taskId);
		// A query result reloads the widgets; update, insert and delete results close the
		// activity.
		if (taskId.equals("query_event_alarm")) {
			loadInfo();
		} else if (taskId.equals("update_event_alarm") ||
					 taskId.equals("insert_event_alarm") ||		
				    taskId.equals("detele_event_alarm")) {
			((Activity)mContext).finish();
		} 
	}

	private class BtnState {
		private boolean isSelected;
		private String text;
	}

	private void loadInfo() {
		// Copies the loaded alarm into the working fields and the wheel values, then stores the
		// same values in firstInfo.
		eventTime = mInfo.getEventTime();
		eventName = mInfo.getEventName();
		setText();

		String repeatDays = mInfo.getRepeatDays();
		firstInfo = new EventAlarmInfo();
		firstInfo.setEventName(eventName);
		firstInfo.setEventTime(eventTime);
		firstInfo.setRepeatDays(repeatDays);
		Log.d(TAG, "repeatDays ===  " + repeatDays);
		if (repeatDays != null) {
			// Repeat days are stored as day indexes joined by ";"; for example, "0;3;" marks
			// buttons 0 and 3. Empty pieces are skipped.
			mSelectdDays = repeatDays.split(";");
			int count = mSelectdDays == null ? 0 : mSelectdDays.length;
			int size = mRepeatDays.size();
			for (int i = 0; i < size; i++) {
				BtnState state = mRepeatDays.get(i);	
				for (int j = 0; j < count; j++) {
					if (!TextUtils.isEmpty(mSelectdDays[j])) {
						if (i == Integer.parseInt(mSelectdDays[j])) {
							// This loop only sets flags to true; days already selected stay
							// selected even when they are missing from the string.
							state.isSelected = true;
						}
					}
				}
			}
			
			for (int i = 0; i < size; i++) {
				BtnState state = mRepeatDays.get(i);
				boolean isSelected = state.isSelected;
				setBtnState(mBtnRepeatDays[i], isSelected, i);
			}
		}
	}

	private void saveInfo() {
		int index = alarmListIndex();
		eventName = txtEventName.getText().toString().trim();
		// A blank name stops the save with a tip toast, and nothing is sent to the band.
		if (eventName.isEmpty()) {
			Toast.makeText(mContext, R.string.event_alarm_tip, Toast.LENGTH_LONG).show();
			return;
		}
		mInfo.setEventTime(eventTime);
		mInfo.setEventName(eventName);

		StringBuilder sb = new StringBuilder();
		int size = mRepeatDays == null ? 0 : mRepeatDays.size();
		Log.d(TAG, "size: " + size);
		boolean[] day = new boolean[size];
		for (int i = 0; i < size; i++) {
			BtnState state = mRepeatDays.get(i);
			day[i] = false;
			Log.i(TAG, "state.text: " + state.text);
			if (state.isSelected) {
				Log.w(TAG, "state.text: " + state.text);
				// Each selected day adds its index, followed by ";" unless it is the last day; for
				// example, days 0 and 3 give "0;3;" and day 6 alone gives "6".
				sb.append(i);
				day[i] = true;
				if (i != size - 1) {
					sb.append(";");
				}
			}
		}
		Log.i(TAG, "sb.toString(): " + sb.toString());	
		mInfo.setRepeatDays(sb.toString());
		// Day 0 maps to bit 6, the other days to bits 0..5
		int date = 0;
		for (int i = 0; i < size; i++) {
			if (day[i]) {
				if (i == 0) {
					// Worked example: days 0 and 3 give 0x40 | (1 << 2) = 0x44, which is 68.
					date = date | 0x40;
				} else {
					date = date | (1 << i - 1);
				}
			}
		}

		// The alarm is sent only if no clashing row is found; the loading dialog stays up until
		// AlarmReceiver cancels it.
		if (!isExistEventAlarm(mInfo, index)) {
			dialog.show();

			Alarm alarm = new Alarm();
			// State 1 is used for a new alarm and state 2 for an edit; only an edit also sends the
			// previously stored time.
			alarm.setState(index == 0 ? 1 : 2);
			// The stored minute count is split back into hour and minute; for example, 450 becomes
			// 7 and 30.
			alarm.setHour(eventTime / 60);
			alarm.setMin(eventTime % 60);
			if (index != 0) {
				alarm.setLastHour(lastEventTime / 60);
				alarm.setLastMin(lastEventTime % 60);
			}
			alarm.setRepeatDay(date);
			alarm.setTitle(eventName);
			mBtManager.socketRequestSetWorkAlarm(alarm);
		}	
	}
	
	private void deleteInfo() {
		eventName = txtEventName.getText().toString().trim();
		StringBuilder sb = new StringBuilder();
		int size = mRepeatDays == null ? 0 : mRepeatDays.size();
		Log.d(TAG, "deleteInfo size: " + size);
		boolean[] day = new boolean[size];
		for (int i = 0; i < size; i++) {
			BtnState state = mRepeatDays.get(i);
			day[i] = false;
			Log.i(TAG, "deleteInfo state.text: " + state.text);
			// The days come from the repeat-day string loaded at start, not from the toggles as
			// they are now, so the mask matches the stored alarm.
			if (isLoadedRepeatDay(i)) {
				Log.w(TAG, "deleteInfo state.text: " + state.text);
				sb.append(i);
				day[i] = true;
				if (i != size - 1) {
					sb.append(";");
				}
			}
		}
		Log.i(TAG, "deleteInfo sb.toString(): " + sb.toString());	
		int date = 0;
		// The mask is built the same way as in saveInfo: day 0 sets 0x40 and day i sets bit i - 1.
		for (int i = 0; i < size; i++) {
			if (day[i]) {
				if (i == 0) {
					date = date | 0x40;
				} else {
					date = date | (1 << i - 1);
				}
			}
		}
		Alarm alarm = new Alarm();
		// Deletion is sent with state 0. It uses the values loaded at start, not the wheel time
		// and the typed name as they are now.
		alarm.setState(0);
		alarm.setHour(firstInfo.getEventTime() / 60);
		alarm.setMin(firstInfo.getEventTime() % 60);
		alarm.setRepeatDay(date);
		alarm.setTitle(firstInfo.getEventName());
		mBtManager.socketRequestSetWorkAlarm(alarm);
	}
	
	private boolean isLoadedRepeatDay(int index) {
		// Returns true only if index appears as one of the ";"-separated entries of the loaded
		// string; a null string or empty pieces never match.
		String repeatDays = firstInfo.getRepeatDays();
		if (repeatDays == null) {
			return false;
		}
		for (String d : repeatDays.split(";")) {
			if (!TextUtils.isEmpty(d) && Integer.parseInt(d) == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true, after showing a toast, when another row already has the same time. All rows
	 * are read before any comparison is made.
	 */
	private boolean isExistEventAlarm(EventAlarmInfo nInfo, int index) {
		Log.d(TAG, "[isExistEventAlarm] index: " + index);
		ArrayList<EventAlarmInfo> info = new ArrayList<EventAlarmInfo>();
		Cursor cursor = mDB.queryEventAlarmInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		// An empty cursor is closed here, and the method falls through to return false.
		if (count == 0 && cursor != null) {
			cursor.close();
		}
		if (count != 0) {
			while (cursor.moveToNext()) {
				EventAlarmInfo mInfo = new EventAlarmInfo();
				int iEventTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME));
				String iEventName= cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME));
				String iRepeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS));
				mInfo.setEventTime(iEventTime);
				mInfo.setEventName(iEventName);
				mInfo.setRepeatDays(iRepeatDays);
				info.add(mInfo);
			}
			cursor.close();
			for(int i = 0; i < info.size(); i++) {
				// Rows are compared by time alone; the first row with the same time decides the
				// result.
				if (nInfo.getEventTime() == info.get(i).getEventTime()) {
					Log.d(TAG, "[isExistEventAlarm] i: " + i);
					if (isEditAlarm) {
						// When editing, the same time, name and repeat days means nothing changed,
						// so the method shows a toast and returns true, which blocks the send.
						if (nInfo.getEventName().equals(info.get(i).getEventName()) &&
							 nInfo.getRepeatDays().equals(info.get(i).getRepeatDays())) {
							Toast.makeText(mContext, R.string.without_change, Toast.LENGTH_LONG).show();
						} else {
							// If the matching row sits at the list position being edited (index ==
							// i + 1), the match is the alarm itself, so the save goes ahead.
							if (index  ==  i + 1) return false;
							Toast.makeText(mContext, R.string.exist_event_alarm, Toast.LENGTH_LONG).show();
						}
					} else{
						Toast.makeText(mContext, R.string.exist_event_alarm, Toast.LENGTH_LONG).show();
					}
					return true;
				} 
			}
		}
		return false;	
	}

	private void setBtnState(Button btn, boolean isSelected, int index) {
		Log.d(TAG, "isSelected: " + isSelected);
		if (isSelected) {
			// Index 0 and index 6 get the left and right end backgrounds; the days in between get
			// the middle one.
			if (index == 0){
				btn.setBackgroundResource(R.drawable.settings_time_l_sel);
			} else if (index == 6) {
				btn.setBackgroundResource(R.drawable.settings_time_r_sel);
			} else {
				btn.setBackgroundResource(R.drawable.settings_time_m_sel);
			}
		} else {
			if (index == 0){
				btn.setBackgroundResource(R.drawable.settings_time_l_normal);
			} else if (index == 6) {
				btn.setBackgroundResource(R.drawable.settings_time_r_normal);
			} else {
				btn.setBackgroundResource(R.drawable.settings_time_m_normal);
			}
		}
	}
	
	public class AlarmReceiver extends BroadcastReceiver{
		private static final String TAG = "AlarmReceiver";
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			// The loading dialog is closed for every action this receiver handles, whether it
			// reports success or failure.
			dialog.cancel();
			if (action.equals("com.velmeno.smartwear.SPP_PACKET_COMPLETED")) {
				String message = intent.getStringExtra("packet");
				Log.d(TAG, "message ====  " + message);
				// Only a completed packet named "alarm" touches the database; each task reports
				// back through onTaskResult.
				if (message.equals("alarm")) {
					if (isAddAlarm) {
						if (isEditAlarm) {
							// An edit updates the row found by its original time tag, so the row
							// can be found even after its time has changed.
							mDBTaskUtils.updateEventAlarmInfo("update_event_alarm", currentTimeTag, mInfo, EditAlarmsFragment.this);
						} else {
							mDBTaskUtils.inserEventAlarmInfo("insert_event_alarm", mInfo, EditAlarmsFragment.this);
						}
						// Clearing the flag makes the next reply take the delete path unless ok
						// sets the flag again.
						isAddAlarm = false;
					} else {
						mDBTaskUtils.deleteEventAlarmInfo("detele_event_alarm", firstInfo, EditAlarmsFragment.this);
					}
				}
			} else if (action.equals("com.velmeno.smartwear.SPP_PACKET_FAILED")) {
				// On failure the database is left unchanged and the fragment stays open, so the
				// user can try again.
				Toast.makeText(mContext, R.string.set_alarm_fail, Toast.LENGTH_LONG).show();
			}
		}
	
	}
}
