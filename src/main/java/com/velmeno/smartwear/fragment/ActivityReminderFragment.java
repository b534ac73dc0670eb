/*
 * Shows and edits the band's activity reminder settings: an on/off switch, a reminder interval, a
 * start hour, an end hour and seven repeat-day buttons. When the view is created, the widgets are
 * bound, defaults are shown and the picker lists are filled, then a database query starts; its
 * result callback copies the stored values into the fields and widgets. The three picker dialogs
 * and the day buttons write back into those same fields, and onPause saves them as a new record.
 * Times are held as minutes since midnight, and repeat days as a ';'-separated list of day
 * indexes.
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
import com.velmeno.smartwear.datainfo.ActivityReminderInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.ActivityReminderDialog;
import com.velmeno.smartwear.view.ImageSwitch;

import java.util.ArrayList;

/**
 * Acts as its own click, switch and database listener, so every callback reads and writes the
 * shared fields below.
 */
public class ActivityReminderFragment extends Fragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, DBEventListener {
    private static final String TAG = "ActivityReminderFragment";
    /**
     * Set by each getInstance call and cleared in onDestroy only while it still points at the
     * fragment being destroyed, so a newer instance is not dropped.
     */
    private static ActivityReminderFragment mInstance;
    private Context mContext;
    private String mStrMinutes;
    private String mStrTitle;
    /**
     * Picker entries for the three dialogs, filled by the load methods; they are strings because
     * the dialogs take string lists and return the chosen string.
     */
    private ArrayList<String> mIntervalTime = new ArrayList<String>();
    private ArrayList<String> mStartTime = new ArrayList<String>();
    private ArrayList<String> mEndTime = new ArrayList<String>();
    /**
     * One entry per weekday button, index 0 to 6; saveInfo reads this list, not the button
     * backgrounds.
     */
    private ArrayList<BtnState> mRepeatDays = new ArrayList<ActivityReminderFragment.BtnState>();

    private ImageSwitch mSwitch;
    private TextView mTxtTitle;
    private TextView mTxtInterval;
    private TextView mTxtStartTime;
    private TextView mTxtEndTime;
    private View mViewInterval;
    private View mViewStartTime;
    private View mViewEndTime;
    private Button[] mBtnRepeatDays;
    private ActivityReminderDialog[] mDialogs;
    private DBTaskUtils mDBTaskUtils;
    private ActivityReminderInfo mInfo;
    private String mTitleTime;
    private String mTitleSetTime;

    /**
     * Times are minutes since midnight: 540 is 9 * 60 (09:00) and 600 is 10 * 60 (10:00); the
     * interval is plain minutes.
     */
    private int mDefaultIntervalTime = 30;
    private int mDefaultStartTime = 540;
    private int mDefaultEndTime = 600;
    private String[] mRepeatDaysArray;

    private String[] mSelectdDays;

    /**
     * Picker bounds: the interval runs 30 to 120 in steps of 15 (30, 45, ..., 120, seven values),
     * start hours 0 to 9 and end hours 10 to 24, so any start picked from these lists is earlier
     * than any end picked.
     */
    private static final int INTERVAL_TIME_START = 30;
    private static final int INTERVAL_TIME_END = 120;
    private static final int INTERVAL_TIME_OFFSET = 15;
    private static final int START_TIME_START = 0;
    private static final int START_TIME_END = 9;
    private static final int END_TIME_START = 10;
    private static final int END_TIME_END = 24;
    private static final int REPEAT_DAYS = 7;
    /**
     * 1 means the reminder is on and 0 off; it mirrors the switch and is saved as is.
     */
    private int mIsChecked = 1;

    /**
     * Builds a fresh fragment on every call and records it in mInstance, replacing any earlier
     * one.
     */
    public static ActivityReminderFragment getInstance() {
        mInstance = new ActivityReminderFragment();
        return mInstance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The context is kept for resources, the dialogs and the database helper, which are all
        // created later from it.
        this.mContext = activity;
        ActionBar actionbar = activity.getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.activity_reminder_actionbar);
        
        // Created here because onCreateView queries through it, and onAttach runs before
        // onCreateView.
        mDBTaskUtils = new DBTaskUtils(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_reminder, null);
        // Order matters: bindWidgets finds the text views and day buttons that init writes into,
        // and init must build mRepeatDays before the query result reaches loadInfo.
        bindWidgets(view);
        init();
        
        // The query fills this object and reports back through onTaskResult with the same task id,
        // which then calls loadInfo.
        mInfo = new ActivityReminderInfo();
        mDBTaskUtils.queryActivityReminderInfo(
                "query_activity_reminder", mInfo, this);
        
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy.");
        if (mInstance == this) {
            mInstance = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView.");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause.");
        // Every pause writes the current settings as a new record, whether or not anything
        // changed.
        saveInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume.");
    }

    private void init() {
        Resources rs = mContext.getResources();
        mStrMinutes = rs.getString(R.string.minutes);
        mStrTitle = rs.getString(R.string.activity_reminder_ctrl_txt);
        setText();
        mRepeatDaysArray = rs.getStringArray(R.array.repeat_days);
        mTitleTime = rs.getString(R.string.activity_reminder_time);
        mTitleSetTime = rs.getString(R.string.activity_reminder_set_time);

        // Dialog index 0 is the interval, 1 the start hour and 2 the end hour; each listener index
        // must match the dialog that onClick shows for that row.
        mDialogs = new ActivityReminderDialog[3];
        for (int i = 0; i < 3; i++) {
            mDialogs[i] = new ActivityReminderDialog(mContext);
            mDialogs[i].setListener(new CustomReminderListener(i));
        }
        
        // Each day starts unselected; loadInfo only ever sets days to selected, so this reset is
        // what leaves days outside the stored list cleared.
        mRepeatDays.clear();
        for (int i = 0; i < REPEAT_DAYS; i++) {
            BtnState state = new BtnState();
            state.isSelected = false;
            state.text = mRepeatDaysArray[i];
            mRepeatDays.add(state);
            // Each listener keeps its own day index, which ties the button to its entry in
            // mRepeatDays.
            mBtnRepeatDays[i].setOnClickListener(new RepeatBtnOnClickListener(i));
            mBtnRepeatDays[i].setText(mRepeatDaysArray[i]);
        }
        Log.d(TAG, "mRepeatDays.size: " + mRepeatDays.size());
        

        // The picker lists are cleared and refilled on every init, so they hold no duplicates.
        mIntervalTime.clear();
        mStartTime.clear();
        mEndTime.clear();
        loadIntervalTime();
        loadStartTime();
        loadEndTime();
    }

    private void setText() {
        // mStrMinutes is a format string that takes the minute count, for example 30.
        String interval = String.format(mStrMinutes, mDefaultIntervalTime);
        mTxtInterval.setText(interval);

        String start = Utils.getGraduateTime(mDefaultStartTime);
        mTxtStartTime.setText(start);

        String end = null;
        Log.d(TAG, "mDefaultEndTime: " + mDefaultEndTime);
        // 1440 minutes (end hour 24) is written as "24:00" directly instead of going through
        // Utils.getGraduateTime.
        if (mDefaultEndTime == 24 * 60) {
            end = "24:00";
            mTxtEndTime.setText(end);
        } else {
            end = Utils.getGraduateTime(mDefaultEndTime);
            mTxtEndTime.setText(end);
        }

        String deviceName = null;
        BtManager btManager = BtManager.getInstance();
        String customModel = btManager.getDeviceCustomModel();
        // When BtManager reports no custom model, the title falls back to the name "Talk-band".
        if (TextUtils.isEmpty(customModel)) {
            deviceName = "Talk-band";
        } else {
            deviceName = customModel;
        }
        
        // The title template takes start, end, device name and interval, in that order.
        String title = String.format(mStrTitle, start, end, deviceName,
                mDefaultIntervalTime);
        mTxtTitle.setText(title);
    }

    private void bindWidgets(View view) {
        mSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
        // Before the query returns, mIsChecked still holds its initial 1, so the switch starts on
        // and the controls start enabled.
        boolean isChecked = (mIsChecked == 1) ? true : false;
        mSwitch.setChecked(isChecked);
        mSwitch.setOnCheckedChangeListener(this);

        mViewInterval = (View) view.findViewById(R.id.interval);
        mViewStartTime = (View) view.findViewById(R.id.start);
        mViewEndTime = (View) view.findViewById(R.id.end);

        mViewInterval.setOnClickListener(this);
        mViewStartTime.setOnClickListener(this);
        mViewEndTime.setOnClickListener(this);

        mTxtTitle = (TextView) view.findViewById(R.id.tittle);
        mTxtInterval = (TextView) view.findViewById(R.id.txt_interval);
        mTxtStartTime = (TextView) view.findViewById(R.id.txt_start);
        mTxtEndTime = (TextView) view.findViewById(R.id.txt_end);
        
        mBtnRepeatDays = new Button[REPEAT_DAYS];
        for(int i = 0; i < REPEAT_DAYS; i++) {
            // Day buttons are found by their layout tags "0" to "6", so each tag is the day index
            // used everywhere else.
            mBtnRepeatDays[i] = (Button)view.findViewWithTag(i+"");
        }
        setEnabled(isChecked);
    }

    private void loadIntervalTime() {
        for (int i = INTERVAL_TIME_START; i <= INTERVAL_TIME_END; i += INTERVAL_TIME_OFFSET) {
            mIntervalTime.add(String.valueOf(i));
        }
    }

    private void loadStartTime() {
        for (int i = START_TIME_START; i <= START_TIME_END; i++) {
            // Hours below 10 get a leading zero, so 5 becomes "05"; end hours 10 to 24 never need
            // one.
            if (i < 10) {
                mStartTime.add("0" + String.valueOf(i));
            } else {
                mStartTime.add(String.valueOf(i));
            }
        }
    }

    private void loadEndTime() {
        for (int i = END_TIME_START; i <= END_TIME_END; i++) {
            mEndTime.add(String.valueOf(i));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.interval:
            mDialogs[0].setTitle(mTitleTime);
            // The interval is preselected by its minute string, for example "30", which matches an
            // entry from loadIntervalTime.
            mDialogs[0].setDefaultValue(String.valueOf(mDefaultIntervalTime));
            mDialogs[0].setContent(mIntervalTime);
            mDialogs[0].show();
            break;
        case R.id.start:
            mDialogs[1].setTitle(mTitleSetTime);
            Log.d(TAG, "mDefaultStartTime: " + mDefaultStartTime);
            // Start and end are stored in minutes, so they pass through Utils.getHour to give the
            // preselected value for an hour list.
            mDialogs[1].setDefaultValue(Utils.getHour(mDefaultStartTime));
            mDialogs[1].setContent(mStartTime);
            mDialogs[1].show();
            break;
        case R.id.end:
            mDialogs[2].setTitle(mTitleSetTime);
            Log.d(TAG, "mDefaultEndTime: " + mDefaultEndTime);
            mDialogs[2].setDefaultValue(Utils.getHour(mDefaultEndTime));
            mDialogs[2].setContent(mEndTime);
            mDialogs[2].show();
            break;
        default:
            break;
        }
    }
    
    private void loadInfo() {
        // The switch, the three time fields and the labels are refreshed from the record filled in
        // by the query.
        mIsChecked = mInfo.getisReminder();
        boolean isChecked = (mIsChecked == 1) ? true : false;
        mSwitch.setChecked(isChecked);
        
        mDefaultIntervalTime = mInfo.getIntervalTime();
        mDefaultStartTime = mInfo.getStartTime();
        mDefaultEndTime = mInfo.getEndTime();
        setText();
        
        // Null leaves every day as init set it. With "1;3;", split gives "1" and "3", so days 1
        // and 3 turn selected; empty tokens are skipped before parseInt.
        String days = mInfo.getRepeatDays();
        if (days != null) {
            mSelectdDays = days.split(";");
            int length = (mSelectdDays == null) ? 0 : mSelectdDays.length;
            
            int size = mRepeatDays.size();
            for(int i = 0; i < size; i++) {
                BtnState state = mRepeatDays.get(i);
                for (int j = 0; j < length; j++) {
                    if (!TextUtils.isEmpty(mSelectdDays[j])) {
                        if (i == Integer.parseInt(mSelectdDays[j])) {
                            state.isSelected = true;
                        }
                    }
                }
            }
            
            // Buttons are redrawn in a second pass, once all selections are known.
            for(int i = 0; i < size; i++) {
                BtnState state = mRepeatDays.get(i);
                boolean isSelected = state.isSelected;
                setBtnState(mBtnRepeatDays[i], isSelected, i);
            }
        }
    }
    
    private void saveInfo() {
        // A new record is built on each save instead of reusing the queried one.
        mInfo = new ActivityReminderInfo();
        mInfo.setReminder(mIsChecked);
        mInfo.setIntervalTime(mDefaultIntervalTime);
        mInfo.setStartTime(mDefaultStartTime);
        mInfo.setEndTime(mDefaultEndTime);
        int size = (mRepeatDays == null) ? 0 : mRepeatDays.size();
        Log.d(TAG, "size: " + size);
        
        // Selected day indexes, separated by ";"
        StringBuilder sb = new StringBuilder();  
        for(int i = 0; i < size; i++) {
            BtnState state = mRepeatDays.get(i);
            Log.d(TAG, "state.text: " + state.text);
            // A ';' follows every selected index except index 6 (size - 1), so days 1 and 3 give
            // "1;3;", days 0 and 6 give "0;6", and no selected days give an empty string; loadInfo
            // reads all of these forms.
            if (state.isSelected) {
                sb.append(i);
                if (i != size - 1) {
                    sb.append(";");
                }
            } 
        }
        
        Log.d(TAG, "sb.toString(): " + sb.toString());
        mInfo.setRepeatDays(sb.toString());
        
        mDBTaskUtils.inserActivityReminderInfo(
                "insert_activity_reminder", mInfo, this);
    }

    private class CustomReminderListener implements ActivityReminderDialog.ReminderListener {
        private int index;

        public CustomReminderListener(int index) {
            this.index = index;
        }

        @Override
        public void onResult(String value) {
            Log.d(TAG, "index: " + index);
            Log.d(TAG, "value: " + value);
            if (index == 0) {
                int time = Integer.parseInt(value);
                mDefaultIntervalTime = time;
                String interval = String.format(mStrMinutes, time);
                mTxtInterval.setText(interval);
            } else if (index == 1) {
                int time = Integer.parseInt(value);
                // Hours become minutes since midnight, so "09" gives 9 * 60 = 540.
                mDefaultStartTime = time * 60;
                mTxtStartTime
                        .setText(Utils.getGraduateTime(mDefaultStartTime));
            } else {
                int time = Integer.parseInt(value);
                mDefaultEndTime = time * 60;
                // Hour 24 gives 1440 minutes, which is written as "24:00", the same way setText
                // does.
                if (time == 24) {
                    mTxtEndTime.setText("24:00");
                } else {
                    mTxtEndTime.setText(Utils.getGraduateTime(mDefaultEndTime));
                }
            }
            // setText rewrites all three labels and the title from the updated fields, so the
            // title also shows the new value.
            setText();
        }
    }

    private class RepeatBtnOnClickListener implements View.OnClickListener {
        private int index;
        private boolean isSelected;
        public RepeatBtnOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            Button btn = (Button) view;
            
            Log.d(TAG, "mRepeatDays: " + mRepeatDays.size());
            // The selection lives in mRepeatDays; the listener's own isSelected field is only a
            // working copy.
            BtnState state = mRepeatDays.get(index);
            
            isSelected = state.isSelected;
            
            isSelected = !isSelected; 
            state.isSelected = isSelected;
            
            setBtnState(btn, isSelected, index);
        }
    }

    private void setBtnState(Button btn, boolean isSelected, int index) {
        Log.d(TAG, "isSelected: " + isSelected);
        
        // Day 0 and day 6 use the left and right edge backgrounds and days 1 to 5 the middle one,
        // each in a selected or normal form.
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
     * Enables or disables the three pickers and all seven day buttons together, following the
     * switch.
     */
    private void setEnabled(boolean isEnabled) {
        int length = mBtnRepeatDays.length;
        if (isEnabled) {
            mViewInterval.setEnabled(true);
            mViewStartTime.setEnabled(true);
            mViewEndTime.setEnabled(true);
        } else {
            mViewInterval.setEnabled(false);
            mViewStartTime.setEnabled(false);
            mViewEndTime.setEnabled(false);
        }
        for (int i = 0; i < length; i++) {
            mBtnRepeatDays[i].setEnabled(isEnabled);
        }
        
    }
    
    private class BtnState {
        private boolean isSelected;
        private String text;
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        Log.d(TAG, "isChecked: " + isChecked);
        // Only the flag and the enablement change here; nothing is saved until onPause.
        mIsChecked = (isChecked) ? 1 : 0;
        setEnabled(isChecked);
    }

    @Override
    public void onTaskPrepare() {
        
    }

    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "taskId: " + taskId);
        // Only the query result triggers loadInfo; the insert made by saveInfo reports a different
        // id and is ignored.
        if (taskId.equals("query_activity_reminder")) {
            loadInfo();
        }
    }
}
