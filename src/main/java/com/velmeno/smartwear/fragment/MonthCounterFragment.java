/*
 * Shows one month of steps, calories and sleep as bar charts. Arrows step back through earlier
 * months, and buttons switch between steps and calories or between all, walking and running steps.
 * Choosing a month sets its start and end times, asks RequestManager for that range's steps and
 * starts a local sleep query. Fetched steps are sorted and stored through DBTaskUtils, and the
 * "insert_steps" result then reads the month's steps and per-record details back from the
 * database; when the server request fails, those database reads run directly. Database results
 * come back to onTaskResult keyed by task id, while Utils.mTaskId, Utils.mCurSportsType and
 * Utils.mCurMonthCounterType carry the current query and display choice between these steps.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.datainfo.MonthCounterSleepInfo;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.net.HttpUtils;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.CaloriesUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.MonthCounterBarChart;
import com.velmeno.smartwear.view.MonthCounterBarChartView;
import com.velmeno.smartwear.view.MonthCounterSleepBarChart;
import com.velmeno.smartwear.view.MonthCounterSleepBarChartView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MonthCounterFragment extends Fragment implements View.OnClickListener, DBEventListener,
    NetResultCallback {
    private static final String TAG = "MonthCounterFragment";

    /**
     * Month offset from the current month: 0 is this month, -1 the one before. onClick never
     * raises it above 0, and initStartAndEndMillions reads it to pick the end of the range.
     */
    private int mIndexMonth = 0;

    private Context mContext;

    private ActionBar mActionBar;

    private TextView mTxtMonth;

    private TextView mTxtCalories;

    private TextView mTxtSteps;

    private ProgressBar mProgressBar;

    private ProgressBar mSleepProgressBar;

    private ImageView mImgMonthPre;

    private ImageView mImgMonthNext;

    private ImageView mImgWalk;

    private ImageView mImgRun;

    private TextView mTxtAverageValue;

    private TextView mTxtSleepAverageTime;

    private TextView mTxtMonthTarget;

    private TextView mTxtMonthSports;

    private TextView mTxtMonthWalk;

    private TextView mTxtMonthRun;

    private TextView mTxtMonthCalories;

    private String mCaloriesUnit;

    private MonthCounterBarChartView mMonthCounterBarChartView;

    private MonthCounterSleepBarChartView mMonthCounterSleepBarChartView;

    private MonthCounterBarChart mMonthCounterBarChart;

    private MonthCounterSleepBarChart mMonthCounterSleepBarChart;

    /**
     * End of the queried range: the present moment for the current month, or 00:00 on the last day
     * for an earlier month, as set by initStartAndEndMillions.
     */
    private long mCurDateMillions;

    private String mDateFormat;

    private String mStepsUnit;

    private int mNormalColor;

    private int mStepsColor;

    private int mCaloriesColor;

    private String mStrAverageValue;

    private String mStrAverageValueCalories;

    private String mAverage;

    private String mHourUnit;

    private String mMinutesUnit;

    private String mStrMonthSports;

    private String mStrMonthWalk;

    private String mStrMonthRun;

    private String mStrMonthCalories;

    private String mStrMonthTargetDays;

    private String mStrMonthTargetNone;

    /**
     * Running sums filled by getAverageValue, getAverageCalories and getAverageTime; onTaskResult
     * sets all three to 0 before handling each result, so each average sums one list only.
     */
    private int mStepsCountMonth;

    private int mCaloriesCountMonth;

    private int mSleepTimeCount;

    /**
     * Detail totals built by computeDetailsData from mDetailsList, except mMonthTargetDays, which
     * counts days in mList; release zeros all five before each pass.
     */
    private int mSportsSteps;

    private int mWalkSteps;

    private int mRunSteps;

    private int mMonthTargetDays;

    /**
     * Daily step goal read from shared preferences in onCreateView, 10000 when none is stored; a
     * day counts toward mMonthTargetDays when its steps reach it.
     */
    private int mSportsTarget;

    private int mCaloriesCount;

    /**
     * Per-day steps of the shown month. A new list is made for each server request or database
     * query and passed to it; onSuccess sorts and stores this same list, and the averages and
     * chart read from it.
     */
    private List<StepsInfo> mList;

    /**
     * Per-record steps with a sports type, loaded by queryDetails and summed by
     * computeDetailsData.
     */
    private List<StepsInfo> mDetailsList;

    /**
     * Per-day sleep of the shown month, replaced by querySleep and read by the sleep average and
     * sleep chart.
     */
    private List<MonthCounterSleepInfo> mSleepList;

    private DBTaskUtils mDBTaskUtils;

    private RequestManager mRequestManager;

    /**
     * Midnight on the first day of the shown month; the start of every query range.
     */
    private long mStartDateMillions;

    // Created on the main thread with the fragment; takes the server's steps there (onSuccess).
    private Handler mHandler = new Handler();

    // Orders by day steps, highest first.
    private Comparator comp = new Comparator() {
        public int compare(Object arg0, Object arg1) {
            final StepsInfo s1 = (StepsInfo) arg0;
            final StepsInfo s2 = (StepsInfo) arg1;
            return (s1.getDaySteps() >= s2.getDaySteps()) ? -1 : 1;
        }
    };

    /**
     * Returns a new fragment each call with no arguments, so it opens on the current month.
     */
    public static MonthCounterFragment getInstance() {
        MonthCounterFragment fragment = new MonthCounterFragment();
        return fragment;
    }

    /**
     * Runs before onCreateView, so mContext, the action bar's custom view, the database helper and
     * the request manager are ready when bindWidgets and loadDate use them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActionBar = activity.getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.month_counter_actionbar);
        mDBTaskUtils = new DBTaskUtils(mContext);
        mRequestManager = RequestManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: bindWidgets must find the views and load the strings before loadDate writes
     * the month label and starts the queries that report back to those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.month_counter, null);
        mSportsTarget = Utils.getValueFromSharedpreference(mContext, "steps_target", 10000);
        bindWidgets(view);
        loadDate(mIndexMonth);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the shared display choice back to steps, the same value init uses, so a later instance
     * starts on steps.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.mCurMonthCounterType = 0;
    }

    /**
     * Paired with onResume, so this fragment is registered as the network callback only while it
     * is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRequestManager.registerCallback(this);
    }

    /**
     * Turns the month arrows off while a steps query runs (onTaskPrepare) and back on when its
     * result or failure arrives, so the month cannot be changed mid-query.
     */
    private void setEnable(boolean isEnable) {
        mImgMonthPre.setEnabled(isEnable);
        mImgMonthNext.setEnabled(isEnable);
    }

    private void bindWidgets(View view) {
        mMonthCounterBarChartView = (MonthCounterBarChartView) view
            .findViewById(R.id.month_counter_sports_view);

        mImgMonthPre = (ImageView) view.findViewById(R.id.img_month_counter_pre);
        mImgMonthNext = (ImageView) view.findViewById(R.id.img_month_counter_next);
        mImgMonthPre.setOnClickListener(this);
        mImgMonthNext.setOnClickListener(this);

        mImgWalk = (ImageView) view.findViewById(R.id.month_counter_walk);
        mImgRun = (ImageView) view.findViewById(R.id.month_counter_run);
        mImgWalk.setOnClickListener(this);
        mImgRun.setOnClickListener(this);

        mTxtMonth = (TextView) view.findViewById(R.id.txt_month_counter_month);
        mTxtMonthSports = (TextView) view.findViewById(R.id.month_detils_sports);
        mTxtMonthWalk = (TextView) view.findViewById(R.id.month_detils_walk);
        mTxtMonthRun = (TextView) view.findViewById(R.id.month_detils_run);
        mTxtMonthCalories = (TextView) view.findViewById(R.id.month_detils_calories);
        mTxtMonthTarget = (TextView) view.findViewById(R.id.month_detils_target);
        mProgressBar = (ProgressBar) view.findViewById(R.id.month_counter_progressbar);
        mSleepProgressBar = (ProgressBar) view.findViewById(R.id.month_counter_sleep_progressbar);

        // The chart model must exist before showCharts hands it to the view, and init sets its
        // unit strings next.
        initBarCharSettings();
        mMonthCounterBarChartView.showCharts(mMonthCounterBarChart);

        // init must run before setTextViewAverage and setHourAndMinutesUnit, which use the strings
        // it loads.
        init();

        mTxtAverageValue = (TextView) view.findViewById(R.id.average_value);
        // Size 0 skips the sums, so the label shows an average of 0 until data arrives.
        setTextViewAverage(0);
        ((LinearLayout) view.findViewById(R.id.sleep_view)).setVisibility(View.GONE);
        mTxtSleepAverageTime = (TextView)view.findViewById(R.id.average_time);

        mTxtSteps = (TextView) view.findViewById(R.id.steps);
        mTxtCalories = (TextView) view.findViewById(R.id.calories);
        mTxtSteps.setOnClickListener(this);
        mTxtCalories.setOnClickListener(this);

        mMonthCounterSleepBarChartView = (MonthCounterSleepBarChartView) view
            .findViewById(R.id.month_counter_sleep_view);
        initSleepBarCharSettings();
        mMonthCounterSleepBarChartView.showCharts(mMonthCounterSleepBarChart);
        mMonthCounterSleepBarChartView.setHourAndMinutesUnit(mHourUnit, mMinutesUnit);

        // mDetailsList is still null here, so this writes zero totals and the no-target text.
        computeDetailsData();
    }

    /**
     * Creates the chart model only once, so a view rebuilt for the same fragment instance keeps
     * it.
     */
    private void initBarCharSettings() {
        if (mMonthCounterBarChart == null) {
            mMonthCounterBarChart = new MonthCounterBarChart();
        }
    }

    private void initSleepBarCharSettings() {
        if (mMonthCounterSleepBarChart == null) {
            mMonthCounterSleepBarChart = new MonthCounterSleepBarChart();
        }
    }

    /**
     * Loads the strings and colors used later, sets the starting end time to now, and resets the
     * shared query state to all steps shown as steps.
     */
    private void init() {
        Resources rs = getResources();
        mDateFormat = rs.getString(R.string.month_counter_date_formater);
        Calendar ca = Calendar.getInstance();
        mCurDateMillions = ca.getTimeInMillis();

        mStepsUnit = rs.getString(R.string.steps_unit);
        mCaloriesUnit = rs.getString(R.string.kcal);
        mMonthCounterBarChart.setStrStepsUnit(mStepsUnit);
        mMonthCounterBarChart.setStrCaloriesUnit(mCaloriesUnit);

        mStrAverageValue = rs.getString(R.string.average_value);
        mStrAverageValueCalories = rs.getString(R.string.average_value_calories);
        mStepsColor = rs.getColor(R.color.large_cricle_progress_color);
        mCaloriesColor = rs.getColor(R.color.inner_cricle_progress_color);
        mNormalColor = rs.getColor(R.color.steps_calories_normal_color);

        // Task id "query_one_month_all_steps" with sports type 0 selects the all-steps query; walk
        // and run set their own pairs in onClick.
        Utils.mTaskId = "query_one_month_all_steps";
        Utils.mCurSportsType = 0;
        Utils.mCurMonthCounterType = 0;

        mAverage = rs.getString(R.string.average_time);
        mHourUnit = rs.getString(R.string.one_day_sports_time2);
        mMinutesUnit = rs.getString(R.string.one_day_sports_time);

        mStrMonthSports = rs.getString(R.string.month_steps_count);
        mStrMonthWalk = rs.getString(R.string.month_walk_steps);
        mStrMonthRun = rs.getString(R.string.month_run_steps);
        mStrMonthCalories = rs.getString(R.string.month_calories_count);
        mStrMonthTargetDays = rs.getString(R.string.month_steps_target);
        mStrMonthTargetNone = rs.getString(R.string.month_steps_target_none);
    }

    /**
     * Moves today by index months, formats that date for the label, and passes the same Calendar
     * on to set the query range; index -2 formats a date two months back.
     */
    private String getDateString(int index, String dateFroumat) {
        Calendar ca = Calendar.getInstance();
        ca.add(Calendar.MONTH, index);
        Date lastMonth = ca.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat(dateFroumat);
        String time = formatter.format(lastMonth);
        initStartAndEndMillions(ca);
        return time;
    }

    /**
     * Sets the range for the month the Calendar is in, then starts both loads for it: a server
     * request for steps and a local sleep query.
     */
    private void initStartAndEndMillions(Calendar ca) {
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        mStartDateMillions = ca.getTimeInMillis();
        // The branch reads mIndexMonth, not the index given to getDateString, so callers update
        // the field first. For an earlier month the end is 00:00 on its last day, since the time
        // fields are already zeroed; for the current month it is the present moment.
        if (mIndexMonth < 0) {
            ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
            mCurDateMillions = ca.getTimeInMillis();
        } else if (mIndexMonth == 0) {
            ca = Calendar.getInstance();
            mCurDateMillions = ca.getTimeInMillis();
        }

        Log.d(TAG, "mStartDateMillions: " + mStartDateMillions);
        Log.d(TAG, "mCurDateMillions: " + mCurDateMillions);

        // For the current month ca was replaced by a new instance, so this moves to the last day
        // of the current month; in both cases the charts' day count comes from that last day.
        ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
        int days = Utils.getDayOfMonth(ca.getTimeInMillis());
        mMonthCounterBarChart.setMuchDaysOfMonth(days);

        String startTime = Utils.getAsyncDate(mStartDateMillions);
        String endTime = Utils.getAsyncDate(mCurDateMillions);

        Log.d(TAG, "startTime: " + startTime);
        Log.d(TAG, "endTime: " + endTime);

        // A fresh list each time, so steps from the month shown before are not mixed into the new
        // one.
        mList = new ArrayList<StepsInfo>();
        mRequestManager.requestGetSteps(mList, this, startTime, endTime);

        mMonthCounterSleepBarChart.setMuchDaysOfMonth(days);
        querySleep();
    }

    /**
     * Reads the month's day steps from the database for Utils.mCurSportsType; the result comes
     * back to onTaskResult under Utils.mTaskId, which picks how it is shown.
     */
    private void query() {
        mList = new ArrayList<StepsInfo>();
        mDBTaskUtils.queryOneMonthSteps(Utils.mTaskId, mList, mStartDateMillions, mCurDateMillions,
            Utils.mCurSportsType, this);
    }

    /**
     * Its result arrives as "query_one_month_details" and only refreshes the detail lines.
     */
    private void queryDetails() {
        mDetailsList = new ArrayList<StepsInfo>();
        mDBTaskUtils.queryOneMonthDeatils("query_one_month_details", mDetailsList,
            mStartDateMillions, mCurDateMillions, this);
    }

    /**
     * Shows the sleep spinner first; both sleep branches of onTaskResult hide it again.
     */
    private void querySleep() {
        mSleepProgressBar.setVisibility(View.VISIBLE);
        mSleepList = new ArrayList<MonthCounterSleepInfo>();
        mDBTaskUtils.queryOneMonthSleep("query_one_month_sleep", mSleepList, mStartDateMillions, mCurDateMillions, this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Steps and calories change only which value the average uses, through
            // Utils.mCurMonthCounterType; the data is read again for the same month and sports
            // type.
            case R.id.steps:
                initTextColor();
                Utils.mCurMonthCounterType = 0;
                mTxtSteps.setTextColor(mStepsColor);
                query();
                break;

            case R.id.calories:
                initTextColor();
                Utils.mCurMonthCounterType = 1;
                mTxtCalories.setTextColor(mCaloriesColor);
                query();
                break;

            // The step chart is cleared first so the old month is not drawn while the new one
            // loads; changing month also resets the sports type to all steps.
            case R.id.img_month_counter_pre:
                resetSteps();
                mIndexMonth -= 1;
                Utils.mCurSportsType = 0;
                initWalkOrRunBg();
                loadDate(mIndexMonth);
                break;

            case R.id.img_month_counter_next:
                // The next arrow acts only while an earlier month is shown, so mIndexMonth never
                // goes above 0.
                if (mIndexMonth < 0) {
                    resetSteps();
                    mIndexMonth += 1;
                    Utils.mCurSportsType = 0;
                    initWalkOrRunBg();
                    loadDate(mIndexMonth);
                }
                break;

            case R.id.month_counter_walk:
                // Cancels pending HTTP requests, then reads walking steps (sports type 2, the same
                // walk code computeDetailsData uses) from the database.
                HttpUtils.getClient().cancelAllRequests(true);
                resetSteps();
                Utils.mTaskId = "query_one_month_walk_steps";
                Utils.mCurSportsType = 2;
                initWalkOrRunBg();
                mImgWalk.setImageResource(R.drawable.icon_walk_02);
                query();
                break;

            case R.id.month_counter_run:
                // Same as walk, with sports type 1, the run code in computeDetailsData.
                HttpUtils.getClient().cancelAllRequests(true);
                resetSteps();
                Utils.mTaskId = "query_one_month_run_steps";
                Utils.mCurSportsType = 1;
                initWalkOrRunBg();
                mImgRun.setImageResource(R.drawable.icon_run_02);
                query();
                break;
        }
    }

    private void initWalkOrRunBg() {
        mImgWalk.setImageResource(R.drawable.icon_walk_01);
        mImgRun.setImageResource(R.drawable.icon_run_01);
    }

    private void initTextColor() {
        mTxtSteps.setTextColor(mNormalColor);
        mTxtCalories.setTextColor(mNormalColor);
    }

    /**
     * Called only with mIndexMonth, which is 0 or negative; a positive index would disable the
     * next arrow without loading anything.
     */
    private void loadDate(int index) {
        if (index > 0) {
            mImgMonthNext.setEnabled(false);
        } else {
            mImgMonthNext.setEnabled(true);
            String time = getDateString(index, mDateFormat);
            mTxtMonth.setText(time);
        }
    }

    /**
     * Adds the same element references to dest, so sorting dest leaves the order of src, which the
     * chart draws, unchanged.
     */
    private void deepCopyList(List<StepsInfo> src, List<StepsInfo> dest) {
        for (StepsInfo info : src) {
            dest.add(info);
        }
    }

    private void deepCopySleepList(List<MonthCounterSleepInfo> src, List<MonthCounterSleepInfo> dest) {
        for (MonthCounterSleepInfo info : src) {
            dest.add(info);
        }
    }

    /**
     * Sorts the copy highest first and takes the first element as the chart's scale; an empty list
     * gives 0. For day steps 3000, 8000 and 5000 the maximum set is 8000.
     */
    private void setMaxStepsOfMonth(List<StepsInfo> list) {
        Collections.sort(list, comp);
        int maxStepsOfMonth = 0;
        if (list != null && !list.isEmpty()) {
            maxStepsOfMonth = list.get(0).getDaySteps();
        }
        Log.d(TAG, "setMaxStepsOfMonth size: " + (mList == null ? 0 : mList.size()));
        Log.d(TAG, "maxStepsOfMonth: " + maxStepsOfMonth);
        mMonthCounterBarChart.setMaxSteps(maxStepsOfMonth);
    }

    /**
     * Same as setMaxStepsOfMonth for sleep: day sleep times 400, 480 and 300 set a maximum of 480.
     */
    private void setMaxSleepOfMonth(List<MonthCounterSleepInfo> list) {
        Collections.sort(list, sleepComp);
        int maxSleepOfMonth = 0;
        if (list != null && !list.isEmpty()) {
            maxSleepOfMonth = list.get(0).getDaySleepTime();
        }
        Log.d(TAG, "maxSleepOfMonth: " + maxSleepOfMonth);
        mMonthCounterSleepBarChart.setMaxTime(maxSleepOfMonth);
    }

    /**
     * Clears the current list in place and redraws the chart with it, now empty.
     */
    private void resetSteps() {
        if (mList != null) {
            mList.clear();
        }
        mMonthCounterBarChart.setData(mList);
        mMonthCounterBarChartView.update();
    }

    /**
     * Also zeros mSleepTimeCount, which the failure branch has just added to through
     * setSleepTxtAverageTime.
     */
    private void resetSleep() {
        if (mSleepList != null) {
            mSleepList.clear();
        }
        mSleepTimeCount = 0;
        mMonthCounterSleepBarChart.setData(mSleepList);
        mMonthCounterSleepBarChartView.update();
    }

    /**
     * Adds every day's steps into mStepsCountMonth and divides by the number of entries in the
     * list, not the days of the month. The division is on ints, so 7500 steps over 4 entries gives
     * 1875 and 7501 over 2 gives 3750. The day index is computed only for the log.
     */
    private int getAverageValue(int size) {
        int result = 0;
        if (size != 0) {
            for (StepsInfo info : mList) {
                mStepsCountMonth += info.getDaySteps();
            }
            int index = Utils.getDayOfMonth(mCurDateMillions);
            Log.d(TAG, "mStepsCountMonth: " + mStepsCountMonth);
            Log.d(TAG, "index: " + index);
            result = Math.round(mStepsCountMonth / size);
        }
        return result;
    }

    /**
     * Same pattern for sleep, summing into mSleepTimeCount; setSleepTxtAverageTime treats the
     * result as minutes.
     */
    private int getAverageTime(int size) {
        int result = 0;
        if (size != 0) {
            for (MonthCounterSleepInfo info : mSleepList) {
                mSleepTimeCount += info.getDaySleepTime();
            }
            result = Math.round(mSleepTimeCount / size);
        }
        return result;
    }

    /**
     * Same pattern for calories, summing each day's calories into mCaloriesCountMonth.
     */
    private int getAverageCalories(int size) {
        int result = 0;
        if (size != 0) {
            for (StepsInfo info : mList) {
                mCaloriesCountMonth += info.getDayCalories();
            }
            int index = Utils.getDayOfMonth(mCurDateMillions);
            Log.d(TAG, "mCaloriesCountMonth: " + mCaloriesCountMonth);
            Log.d(TAG, "index: " + index);
            result = Math.round(mCaloriesCountMonth / size);
        }
        return result;
    }

    /**
     * Works on a copy because the sort would reorder the list the chart was just given.
     */
    private void setMaxSteps() {
        List<StepsInfo> list = new ArrayList<StepsInfo>();
        Log.d(TAG, "setMaxSteps size: " + (mList == null ? 0 : mList.size()));
        deepCopyList(mList, list);
        setMaxStepsOfMonth(list);
    }

    private void setMaxSleep() {
        List<MonthCounterSleepInfo> list = new ArrayList<MonthCounterSleepInfo>();
        deepCopySleepList(mSleepList, list);
        setMaxSleepOfMonth(list);
    }

    /**
     * Type 0 formats the steps average, type 1 the calories average; any other type leaves the
     * label empty.
     */
    private void setTextViewAverage(int size) {
        int averageValue = 0;
        String strAV = "";
        if (Utils.mCurMonthCounterType == 0) {
            averageValue = getAverageValue(size);
            strAV = String.format(mStrAverageValue, Integer.toString(averageValue));
        } else if (Utils.mCurMonthCounterType == 1) {
            averageValue = getAverageCalories(size);
            strAV = String.format(mStrAverageValueCalories, Integer.toString(averageValue));
        }
        mTxtAverageValue.setText(strAV);
    }

    /**
     * With an average of 450 minutes this gives 7 hours and 30 minutes in the hour format; 45
     * minutes uses the minutes-only format; 0 shows the prefix followed by "0".
     */
    private void setSleepTxtAverageTime(int size) {
        int averageValue = 0;
        int hour = 0;
        int minutes = 0;
        String time = "";

        averageValue = getAverageTime(size);
        if (averageValue == 0) {
            time = mAverage + "0";
            mTxtSleepAverageTime.setText(time);
        } else {
            hour = averageValue/60;
            minutes = averageValue%60;

            if (hour > 0) {
                time = String.format(mHourUnit, hour, minutes);
            } else {
                time = String.format(mMinutesUnit, minutes);
            }
            time = mAverage + time;
            mTxtSleepAverageTime.setText(time);
        }
    }

    /**
     * The average is taken from the list before resetSteps clears it; then the arrows and chart
     * drawing are turned back on and the empty chart is drawn.
     */
    private void resetWhenStepsFail(int size) {
        setEnable(true);
        setTextViewAverage(size);
        mProgressBar.setVisibility(View.INVISIBLE);
        mMonthCounterBarChartView.setIsDraw(true);
        resetSteps();
    }

    private void resetDetails() {
        if (mDetailsList != null) {
            mDetailsList.clear();
        }
    }

    /**
     * Needed because computeDetailsData and computeSportsTargetDays add with +=; without it a
     * second pass would double the totals.
     */
    private void release() {
        mSportsSteps = 0;
        mWalkSteps = 0;
        mRunSteps = 0;
        mMonthTargetDays = 0;
        mCaloriesCount = 0;
    }

    /**
     * Sums every detail record into the total, and by sports type into walk (2) or run (1); other
     * types count only in the total. Records of 2000 walk, 1000 run and 500 of type 0 give total
     * 3500, walk 2000, run 1000. Calories come from the walk and run sums alone.
     */
    private void computeDetailsData() {
        int size = mDetailsList == null ? 0 : mDetailsList.size();
        release();
        for (int i = 0; i < size; i++) {
            StepsInfo info = mDetailsList.get(i);
            int steps = info.getSteps();
            int sportsType = info.getSportsType();
            mSportsSteps += steps;
            if (sportsType == 2) {
                mWalkSteps += steps;
            } else if (sportsType == 1) {
                mRunSteps += steps;
            }
        }
        computeSportsTargetDays();

        mCaloriesCount = Utils.getWalkCalories(mWalkSteps) + Utils.getRunCalories(mRunSteps);
        update();
    }

    /**
     * Counts days in mList whose steps reach the goal: with a goal of 10000, days of 12000, 9000
     * and 10000 give 2.
     */
    private void computeSportsTargetDays() {
        int size = mList == null ? 0 : mList.size();
        for (int i = 0; i < size; i++) {
            StepsInfo info = mList.get(i);
            int daySteps = info.getDaySteps();
            if (daySteps >= mSportsTarget) {
                mMonthTargetDays += 1;
            }
        }
    }

    /**
     * Writes the detail lines; when no day reached the goal the target line shows the separate
     * none text instead of a count of 0.
     */
    private void update() {
        String sports = String.format(mStrMonthSports, mSportsSteps);
        String walk = String.format(mStrMonthWalk, mWalkSteps);
        String run = String.format(mStrMonthRun, mRunSteps);
        String text = CaloriesUtils.getCaloriesAboutFood(mContext, mCaloriesCount);
        String calories = String.format(mStrMonthCalories, mCaloriesCount, text);
        String sportsTarget = String.format(mStrMonthTargetDays, mMonthTargetDays);

        mTxtMonthSports.setText(sports);
        mTxtMonthWalk.setText(walk);
        mTxtMonthRun.setText(run);
        mTxtMonthCalories.setText(calories);

        if (mMonthTargetDays <= 0) {
            mTxtMonthTarget.setText(mStrMonthTargetNone);
        } else {
            mTxtMonthTarget.setText(sportsTarget);
        }
    }

    /**
     * Used for the all-steps result: besides the chart and average it recomputes the detail lines,
     * which the walk and run branch of onTaskResult leaves alone.
     */
    private void setStepsContent(int size) {
        setEnable(true);
        setTextViewAverage(size);
        mProgressBar.setVisibility(View.INVISIBLE);
        mMonthCounterBarChartView.setIsDraw(true);
        mMonthCounterBarChart.setData(mList);
        setMaxSteps();
        mMonthCounterBarChartView.update();
        computeDetailsData();
    }

    /**
     * Locks the arrows, shows the steps spinner and pauses chart drawing until a steps result or
     * failure undoes each.
     */
    @Override
    public void onTaskPrepare() {
        Log.d(TAG, "onTaskPrepare.");
        setEnable(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mMonthCounterBarChartView.setIsDraw(false);
    }

    /**
     * Dispatches on the task id. The sums are zeroed first so each average starts from 0. A
     * general "fail" clears the chart and details; walk and run failures clear only the chart;
     * "insert_steps" means the server steps were stored, so the month and its details are read
     * back from the database.
     */
    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "onTaskResult.");
        Log.d(TAG, "taskId: " + taskId);
        int size = mList == null ? 0 : mList.size();
        int sleepSize = mSleepList == null ? 0 : mSleepList.size();
        Log.d(TAG, "size: " + size);
        mStepsCountMonth = 0;
        mCaloriesCountMonth = 0;
        mSleepTimeCount = 0;
        if (taskId.equals("fail")) {
            resetWhenStepsFail(size);
            resetDetails();
            computeDetailsData();
        } else if (taskId.equals("query_steps_walk_fail")) {
            resetWhenStepsFail(size);
        } else if (taskId.equals("query_steps_run_fail")) {
            resetWhenStepsFail(size);
        } else if (taskId.equals("query_one_month_sleep_fail")) {
            setSleepTxtAverageTime(sleepSize);
            mSleepProgressBar.setVisibility(View.INVISIBLE);
            resetSleep();
        } else if (taskId.equals("query_one_month_all_steps")) {
            setStepsContent(size);
        } else if (taskId.equals("query_one_month_walk_steps")
            || taskId.equals("query_one_month_run_steps")) {
            setEnable(true);
            setTextViewAverage(size);
            mProgressBar.setVisibility(View.INVISIBLE);
            mMonthCounterBarChartView.setIsDraw(true);
            mMonthCounterBarChart.setData(mList);
            setMaxSteps();
            mMonthCounterBarChartView.update();
        } else if (taskId.equals("query_one_month_sleep")) {
            mSleepProgressBar.setVisibility(View.INVISIBLE);
            setSleepTxtAverageTime(sleepSize);
            mMonthCounterSleepBarChart.setData(mSleepList);
            setMaxSleep();
            mMonthCounterSleepBarChartView.update();
        } else if (taskId.equals("insert_steps")) {
            query();
            queryDetails();
        } else if (taskId.equals("query_one_month_details")) {
            computeDetailsData();
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onSuccess(String request) {
        Log.d(TAG, "onSuccess request: " + request);
        // Only the steps request is handled; any other request is logged and ignored.
        if (request.equals("b_get_steps")) {
            // Puts the fetched steps in date and start-time order before they are stored. The
            // store result arrives as "insert_steps". ParseStepsInfoTask reports from its worker
            // thread, so both run on the main thread, where the store task must start.
            mHandler.post(new Runnable() {
                public void run() {
                    Collections.sort(mList, mListSort);
                    mDBTaskUtils.insertSteps("insert_steps", mList, -1L, MonthCounterFragment.this);
                }
            });
        }
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "onFailure.");
    }

    @Override
    public void onFailure(String request) {
        Log.d(TAG, "onFailure request: " + request);
        // When the server steps request fails, the month is shown from what the database already
        // holds.
        if (request.equals("b_get_steps")) {
            query();
            queryDetails();
        }
    }

    // Orders by date, then by start time, oldest first.
    private Comparator mListSort = new Comparator() {
        public int compare(Object arg0, Object arg1) {
            final StepsInfo s1 = (StepsInfo) arg0;
            final StepsInfo s2 = (StepsInfo) arg1;
            // flag stays 1 when arg0's date is later, or the dates match and arg0 starts later;
            // equal date and start time give 0.
            int flag = 1;

            if (s1.getDate() <= s2.getDate()) {
                if (s1.getDate() < s2.getDate()) {
                    flag = -1;
                } else {
                    if (s1.getStartTime() < s2.getStartTime()) {
                        flag = -1;
                    } else if (s1.getStartTime() == s2.getStartTime()) {
                        flag = 0;
                    }
                }
            }
            return flag;
        }
    };

    @Override
    public void onCance() {
    }

    // Orders by day sleep time, longest first.
    private Comparator sleepComp = new Comparator() {
        public int compare(Object arg0, Object arg1) {
            final MonthCounterSleepInfo s1 = (MonthCounterSleepInfo) arg0;
            final MonthCounterSleepInfo s2 = (MonthCounterSleepInfo) arg1;
            return (s1.getDaySleepTime() >= s2.getDaySleepTime()) ? -1 : 1;
        }
    };
}
