/*
 * Shows one day of step and sleep detail on two pages of a ViewFlipper: page 0 is sports and page
 * 1 is sleep, switched by the custom action bar tabs. Each page keeps a day offset from today.
 * Changing the offset clears the page and asks DBTaskUtils to fill a list asynchronously;
 * onTaskResult then draws that list into bar charts, totals and text. For a task id it has no
 * other branch for, an empty sports list starts a network fetch through RequestManager, and
 * onSuccess uses mHandler to store the result with insertSteps, whose "insert_steps" result
 * redraws the page. The static Utils.mCurStepsOrCalories flag selects steps or calories and is set
 * back to 0 when the view is destroyed.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.CaloriesUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.BarChart;
import com.velmeno.smartwear.view.BarchartView;
import com.velmeno.smartwear.view.SleepBarChart;
import com.velmeno.smartwear.view.SleepBarchartView;
import com.velmeno.smartwear.view.adapters.SleepTimeAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment for showing steps calories and sleep detail.
 *
 */
public class StepsOrSleepDetailFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener, DBEventListener, NetResultCallback {

    private static final String TAG = "StepsOrSleepDetailFragment";
    /**
     * Smallest horizontal distance, in MotionEvent x units, between finger down and finger up on
     * the details view that counts as a day-changing swipe.
     */
    private static final int MOVE_OFFSET = 50;

    private Context mContext;
    /**
     * Page to show first, read from the "tab" argument: 0 is the sports page and 1 is the sleep
     * page, matching the ViewFlipper child indices used in onClick.
     */
    private int mCurTab;
    private BtManager mBtManager;
    private ActionBar mActionBar;
    private ViewFlipper mViewFlipper;
    private DBTaskUtils mDBTaskUtils;
    private RequestManager mRequestManager;
    /**
     * Date string from Utils.getAsyncDate for the sports day being loaded. query sets it, the
     * network request uses it as both bounds, and mHandler parses it again for the database
     * insert.
     */
    private String mDate;
    private String mDateFormat;
    /**
     * Mirrors whether the sports previous/next arrows are enabled. onTouch ignores swipes while it
     * is false, so no day change can start during a load.
     */
    private boolean mIsEnabled;
    private int mIndex;

    // actionbar
    private View mViewSports;
    private View mViewSleep;
    private ImageView mPointSports;
    private ImageView mPointSleep;
    private ImageView mImgMonthCounter;
    private ImageView mImgSleepMonthCounter;

    // sports
    private BarChart mChart;
    private TextView mTxtDate;
    private TextView mTxtSteps;
    private TextView mTxtCalories;
    private TextView mTxtOneDayCount;
    private TextView mTxtSportsUnit;
    private TextView mTxtWalkSteps;
    private TextView mTxtWalkTime;
    private TextView mTxtWalkDistance;
    private TextView mTxtWalkCalories;
    private TextView mTxtRunSteps;
    private TextView mTxtRunTime;
    private TextView mTxtRunDistance;
    private TextView mTxtRunCalories;
    private TextView mTxtEmpty;
    private TextView mTxtCaloriesAbout;
    private View mViewRunSteps;
    private ProgressBar mProgressBar;
    private ImageView mImgCalendarPre;
    private ImageView mImgCalendarNext;
    private ImageView mImgToday;
    private ImageView mImgShare;
    private BarchartView mBarchartView;
    private View mViewDetails;
    private int mStepsColor;
    private int mCaloriesColor;
    private int mNormalColor;
    /**
     * Day offset of the sports page from today: 0 is today and -1 is yesterday. The guard in
     * loadNextDate keeps it from going above 0.
     */
    private int mIndexDay;
    /**
     * Calories for the whole day: walking calories plus running calories, from
     * computeOneDaySportsCount.
     */
    private int mOneDayCaloriesCount;
    private int mOneDayStepsCount;
    /**
     * The walk and run totals are added to by setWalkStepsList and setRunStepsList and set back to
     * zero only by resetSteps.
     */
    private int mWalkSteps;
    private int mWalkTime;
    private int mWalkDistance;
    private int mWalkCalories;
    private int mRunSteps;
    private int mRunTime;
    private int mRunDistance;
    private int mRunCalories;
    private float mDownX;
    private String mEmptyStepsText;
    private String mStepsUnit;
    private String mCaloriesUnit;
    /**
     * List that the database query, or the network request, fills in place. initBarchartSettings
     * sorts it in place, so after rendering its order is by steps rather than by time.
     */
    private List<StepsInfo> mList;
    private List<StepsInfo> mWalkList;
    private List<StepsInfo> mRunList;
    private Map<Integer, List<StepsInfo>> mMaps = new HashMap<Integer, List<StepsInfo>>();
    private String mStrDistance;
    /**
     * Orders StepsInfo entries by steps from most to fewest, so the first element after sorting
     * holds the day's largest step count. Equal counts compare as 0 and keep no particular order.
     */
    private Comparator comp = new Comparator() {

        @Override
        public int compare(Object lhs, Object rhs) {
            StepsInfo list1 = (StepsInfo) lhs;
            StepsInfo list2 = (StepsInfo) rhs;
            if (list1.getSteps() > list2.getSteps()) {
                return -1;
            } else if (list1.getSteps() == list2.getSteps()) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    // sleep
    private TextView mTxtSleepTimeCount;
    private TextView mTxtSleepDate;
    private TextView mTxtSleepEmpty;
    private ImageView mImgSleepToday;
    private ImageView mImgSleepCalendarPre;
    private ImageView mImgSleepCalendarNext;
    private SleepBarchartView mSleepBarchartView;
    private SleepBarChart mSleepBarChart;
    private ListView mSleepListView;
    private SleepTimeAdapter mSleepTimeAdapter;
    /**
     * Deep plus light sleep, in minutes (setSleepTimeCountText divides it by 60 to get hours).
     */
    private int mSleepTimeCount;
    private int mDeepSleepTimeCount;
    private int mLightSleepTimeCount;
    /**
     * Number of awake entries, not a duration: each type-3 entry adds one.
     */
    private int mAwakeTimeCount;
    private String mStrHourUnit;
    private String mStrMinutesUnit;
    private String[] mSleepTypeTitles;
    private String mStrTimes;
    private List<SleepInfo> mSleepList;
    /**
     * Day offset of the sleep page from today, handled by CustomOnLickListener in the same way as
     * mIndexDay on the sports page.
     */
    private int mSleepIndexDay;
    /**
     * Orders SleepInfo entries by duration (end minus start), longest first. computeSleepSettins
     * uses this to find the longest segment.
     */
    private Comparator sleepComp = new Comparator() {

        @Override
        public int compare(Object lhs, Object rhs) {
            SleepInfo list1 = (SleepInfo) lhs;
            SleepInfo list2 = (SleepInfo) rhs;
            int time1 = list1.getEndTime() - list1.getStartTime();
            int time2 = list2.getEndTime() - list2.getStartTime();
            if (time1 > time2) {
                return -1;
            } else if (time1 == time2) {
                return 0;
            } else {
                return 1;
            }
        };
    };

    /**
     * Runs the database insert of the network-fetched steps on the thread that created the
     * fragment, using a message that onSuccess sends for "b_get_steps". The insert reports back to
     * onTaskResult as "insert_steps" or "insert_steps_fail".
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // mDate was produced by Utils.getAsyncDate in query. It is turned back into a time
            // value so the stored rows are tied to the same day that was requested.
            long date = Utils.getParseDate(mDate);
            Log.d(TAG, "date: " + date);
            mDBTaskUtils.insertSteps("insert_steps", mList, date, StepsOrSleepDetailFragment.this);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for resources, database tasks and starting
        // activities. onCreate depends on mActionBar being set here, because the framework calls
        // onAttach first.
        mContext = activity;
        mActionBar = activity.getActionBar();
        mActionBar.setDisplayOptions(0x10);
        mActionBar.setCustomView(R.layout.sports_or_sleep_detail_actionbar);
    }

    /**
     * Get fragment instance.
     * 
     * @param tab the tab to show first
     * @return the new fragment
     */
    public static StepsOrSleepDetailFragment getInstance(int tab) {
        // The starting tab travels in the arguments Bundle, which onCreate reads back into
        // mCurTab.
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        Fragment fragment = new StepsOrSleepDetailFragment();
        fragment.setArguments(args);
        return (StepsOrSleepDetailFragment) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Without arguments, mCurTab stays 0 and the sports page opens.
        if (args != null) {
            mCurTab = args.getInt("tab");
        }
        mBtManager = BtManager.getInstance();
        // Binds the action bar's custom view, which onAttach installed, so the sports and sleep
        // tabs receive clicks.
        View view = mActionBar.getCustomView();
        bindActionBarWidgets(view);
        // init must run before onCreateView, because the bind methods read the empty-state text
        // and the sleep titles and units that it loads.
        init();
        mDBTaskUtils = new DBTaskUtils(mContext);
        mRequestManager = RequestManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both pages. The sports and sleep pages reuse the same ids for the date
        // text and the arrows, so each page's widgets are looked up inside its own subview.
        View view = inflater.inflate(R.layout.sports_or_sleep_detail_main, null);
        bindWidgets(view);
        View sportsView = view.findViewById(R.id.sports_view);
        bindSportsWidgets(sportsView);

        View sleepView = view.findViewById(R.id.sleep_view);
        bindSleepWidgets(sleepView);
        
        initBarchatView();
        initSleepBarchatView();

        // Only the starting page is loaded here. The other page loads when its tab is clicked.
        if (mCurTab == 0) {
            loadDate(mTxtDate, mImgCalendarNext, mIndexDay);
            query();
        } else {
            loadDate(mTxtSleepDate, mImgSleepCalendarNext, mSleepIndexDay);
            querySleep();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG,"onDestroyView.");
        // Sets the shared steps/calories flag back to steps, so the next view created starts in
        // steps mode.
        Utils.mCurStepsOrCalories = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registers on resume and removes on pause, so network callbacks reach this fragment only
        // while it is resumed.
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRequestManager.registerCallback(this);
    }

    private void bindActionBarWidgets(View view) {
        mPointSports = (ImageView) view.findViewById(R.id.img_point_sports);
        mPointSleep = (ImageView) view.findViewById(R.id.img_point_sleep);
        setImgPointVisibility(mCurTab);
        mViewSports = view.findViewById(R.id.sports_layout);
        mViewSleep = view.findViewById(R.id.sleep_layout);
        // Hides any sleep_view found inside the action bar layout. This lookup is separate from
        // the page view of the same id that onCreateView binds.
        view.findViewById(R.id.sleep_view).setVisibility(View.GONE);
        mViewSports.setOnClickListener(this);
        mViewSleep.setOnClickListener(this);
    }

    private void setImgPointVisibility(int flipper) {
    }

    private void bindWidgets(View view) {
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.viewflipper);
        // Child 0 is the sports page and child 1 is the sleep page.
        mViewFlipper.setDisplayedChild(mCurTab);
        View today = view.findViewById(R.id.today);
        View share = view.findViewById(R.id.share);
        today.setOnClickListener(this);
        share.setOnClickListener(this);
        mImgMonthCounter = (ImageView) view.findViewById(R.id.img_month_counter);
        mImgMonthCounter.setOnClickListener(this);
    }

    /**
     * Disables the arrows and clears the swipe gate together while a sports load runs, so neither
     * taps nor swipes can change mIndexDay until the result arrives.
     */
    private void setEnabled(boolean isEnable) {
        mIsEnabled = isEnable;
        mImgCalendarPre.setEnabled(isEnable);
        mImgCalendarNext.setEnabled(isEnable);
    }

    private void bindSportsWidgets(View view) {
        mImgCalendarPre = (ImageView) view.findViewById(R.id.img_calendar_pre);
        mImgCalendarNext = (ImageView) view.findViewById(R.id.img_calendar_next);
        // The sports arrows go to this.onClick. The sleep arrows share these ids, so they get
        // their own listener and the same ids lead to the sleep logic.
        mImgCalendarPre.setOnClickListener(this);
        mImgCalendarNext.setOnClickListener(this);
        mViewDetails = view.findViewById(R.id.details_view);
        // Touches on the details area are read by onTouch as swipes to move between days.
        mViewDetails.setOnTouchListener(this);
        mTxtDate = (TextView) view.findViewById(R.id.txt_calendar);
        mBarchartView = (BarchartView) view.findViewById(R.id.barchart);
        mTxtSteps = (TextView) view.findViewById(R.id.steps);
        mTxtCalories = (TextView) view.findViewById(R.id.calories);
        mTxtSteps.setOnClickListener(this);
        mTxtCalories.setOnClickListener(this);
        mTxtOneDayCount = (TextView) view.findViewById(R.id.one_day_counter);
        mTxtSportsUnit = (TextView) view.findViewById(R.id.txt_sports_unit);
        mTxtWalkSteps = (TextView) view.findViewById(R.id.walk_steps);
        mTxtWalkTime = (TextView) view.findViewById(R.id.walk_time);
        mTxtWalkDistance = (TextView) view.findViewById(R.id.walk_distance);
        mTxtWalkCalories = (TextView) view.findViewById(R.id.walk_calories);
        mTxtRunSteps = (TextView) view.findViewById(R.id.run_steps);
        mTxtRunTime = (TextView) view.findViewById(R.id.run_time);
        mTxtRunDistance = (TextView) view.findViewById(R.id.run_distance);
        mTxtRunCalories = (TextView) view.findViewById(R.id.run_calories);
        mViewRunSteps = view.findViewById(R.id.run_steps_layout);
        mTxtEmpty = (TextView) view.findViewById(R.id.sports_empty_text);
        mTxtEmpty.setText(mEmptyStepsText);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        mTxtCaloriesAbout = (TextView) view.findViewById(R.id.sports_txt_description);
    }

    private void bindSleepWidgets(View view) {
        mSleepBarchartView = (SleepBarchartView) view.findViewById(R.id.sleep_barchart);
        mImgSleepCalendarPre = (ImageView) view.findViewById(R.id.img_calendar_pre);
        mImgSleepCalendarNext = (ImageView) view.findViewById(R.id.img_calendar_next);
        // A separate listener lets clicks on the shared img_calendar_pre and img_calendar_next ids
        // change mSleepIndexDay instead of mIndexDay.
        mImgSleepCalendarPre.setOnClickListener(new CustomOnLickListener());
        mImgSleepCalendarNext.setOnClickListener(new CustomOnLickListener());
        mTxtSleepDate = (TextView) view.findViewById(R.id.txt_calendar);

        mTxtSleepEmpty = (TextView) view.findViewById(R.id.sleep_empty_text);
        mTxtSleepEmpty.setText(mEmptyStepsText);
        mTxtSleepTimeCount = (TextView) view.findViewById(R.id.sleep_time_count);
        mSleepListView = (ListView) view.findViewById(R.id.sleep_time_listview);
        // The adapter gets the titles and unit strings once. Later only the three counts are
        // passed to it through update.
        mSleepTimeAdapter = new SleepTimeAdapter(mContext, mSleepTypeTitles, mStrTimes, mStrHourUnit, mStrMinutesUnit);
        mSleepListView.setAdapter(mSleepTimeAdapter);
        mImgSleepToday = (ImageView) view.findViewById(R.id.img_sleep_today);
        mImgSleepMonthCounter = (ImageView) view.findViewById(R.id.img_sleep_month_counter);
        mImgSleepToday.setOnClickListener(this);
        mImgSleepMonthCounter.setOnClickListener(this);
    }

    private void init() {
        Resources rs = getResources();
        mDateFormat = rs.getString(R.string.date_format);
        mStepsUnit = rs.getString(R.string.steps_unit);
        mCaloriesUnit = rs.getString(R.string.kcal);
        mStepsColor = rs.getColor(R.color.large_cricle_progress_color);
        mCaloriesColor = rs.getColor(R.color.inner_cricle_progress_color);
        mNormalColor = rs.getColor(R.color.steps_calories_normal_color);
        String model = "";
        // The device's model name is used only when the Bluetooth link reports ready. Otherwise
        // the fixed fallback name below goes into the empty-state text.
        if (mBtManager.isSppReady()) {
            model = mBtManager.getDeviceCustomModel();
        }
        if (TextUtils.isEmpty(model)) {
            model = "Talk-band";
        }
        mEmptyStepsText = String.format(rs.getString(R.string.empty_steps_text), model);
        mStrHourUnit = rs.getString(R.string.hour);
        mStrMinutesUnit = rs.getString(R.string.minute);
        mSleepTypeTitles = rs.getStringArray(R.array.sleep_time_types);
        mStrTimes = rs.getString(R.string.times);
        mStrDistance = rs.getString(R.string.one_day_sports_distance);
    }

    private void initBarchatView() {
        mChart = new BarChart();
    }

    private void initSleepBarchatView() {
        mSleepBarChart = new SleepBarChart();
        // The sleep chart object is attached to its view once. Later changes go through setData
        // and update on that object instead of a new chart.
        mSleepBarchartView.showSleepCharts(mSleepBarChart);
    }

    /**
     * Clears the sports page, shows the progress bar, locks navigation, then starts an
     * asynchronous query for the day mIndexDay points to. The result arrives in onTaskResult as
     * "query_steps".
     */
    private void query() {
        mProgressBar.setVisibility(View.VISIBLE);
        setEnabled(false);
        mList = new ArrayList<StepsInfo>();
        // resetSteps zeroes the walk and run totals that setStepsContent adds to, so it must run
        // before every load or one day's numbers would add onto another's.
        resetSteps();
        mBarchartView.setShowEmptyText(true);
        // Midnight of the chosen day, formatted and then turned into a time value. For mIndexDay
        // -1 this is yesterday at 00:00:00.
        String time = getDateString(mIndexDay, "yyyyMMdd HH:mm:ss");
        Log.d(TAG, "time: " + time);
        long date = Utils.getTimeMilliss(time);
        Log.d(TAG, "date: " + date);
        mDate = Utils.getAsyncDate(date);
        mDBTaskUtils.querySteps("query_steps", mList, date, 1, this);
    }

    /**
     * Clears the sleep page and starts an asynchronous query for the day mSleepIndexDay points to.
     * The result arrives in onTaskResult as "query_sleep".
     */
    private void querySleep() {
        mSleepList = new ArrayList<SleepInfo>();
        resetSleep();
        mSleepBarchartView.setShowEmptyText(true);
        String time = getDateString(mSleepIndexDay, "yyyyMMdd  HH:mm:ss");
        Log.d(TAG, "time: " + time);
        long date = Utils.getTimeMilliss(time);
        Log.d(TAG, "date: " + date);
        mDBTaskUtils.querySleep("query_sleep", mSleepList, date, this);
    }

    private void setOneDayCountText() {
        String text;
        // 0 means steps mode. Any other value shows calories in the calories color.
        if (Utils.mCurStepsOrCalories == 0) {
            text = Integer.toString(mOneDayStepsCount);
            mTxtOneDayCount.setText(text);
            mTxtOneDayCount.setTextColor(mStepsColor);
            mTxtSportsUnit.setText(mStepsUnit);
            mTxtSportsUnit.setTextColor(mStepsColor);
        } else {
            text = Integer.toString(mOneDayCaloriesCount);
            mTxtOneDayCount.setText(text);
            mTxtOneDayCount.setTextColor(mCaloriesColor);
            mTxtSportsUnit.setText(mCaloriesUnit);
            mTxtSportsUnit.setTextColor(mCaloriesColor);
        }
        // The food comparison text is always based on calories, whichever mode is shown.
        mTxtCaloriesAbout.setText(CaloriesUtils.getCaloriesAboutFood(mContext, mOneDayCaloriesCount));
    }

    /**
     * Passes the list to the chart and shows it, then sorts the same list in place so that its
     * first element gives the largest step count. The largest calories value comes from
     * Utils.computerMaxCalories on the sorted list. An empty list gives a maximum of 0.
     */
    private void initBarchartSettings(List<StepsInfo> list) {
        mChart.setData(list);
        mBarchartView.showCharts(mChart);
        Collections.sort(list, comp);
        int todayMax = (list == null || list.isEmpty()) ? 0 : list.get(0).getSteps();
        int todayMaxCalories = Utils.computerMaxCalories(list);
        mChart.setMaxTodaySteps(todayMax);
        mChart.setMaxTodayCalories(todayMaxCalories);
    }

    /**
     * Adds every element of src to target in order. Sorting target afterwards leaves the order of
     * src alone, while both lists refer to the same SleepInfo objects.
     */
    private void deepCopyList(List<SleepInfo> src, List<SleepInfo> target) {
        for (SleepInfo sleepInfo : src) {
            target.add(sleepInfo);
        }
    }

    private void resetSleepTimeCount() {
        mSleepTimeCount = 0;
        mDeepSleepTimeCount = 0;
        mLightSleepTimeCount = 0;
        mAwakeTimeCount = 0;
    }

    /**
     * Adds the durations of deep (type 1) and light (type 2) entries, and counts awake (type 3)
     * entries. Other types are ignored. Example: deep 0–120 and 200–260, light 120–200, one awake
     * entry gives deep 180, light 80, awake 1 and total 260.
     */
    private void setSleepTimeCount() {
        resetSleepTimeCount();
        int size = (mSleepList == null) ? 0 : mSleepList.size();
        for (int i = 0; i < size; i++) {
            SleepInfo info = mSleepList.get(i);
            int type = info.getSleepType();
            // 1: deep sleep, 2: light sleep, 3: awake
            if (type == 1) {
                mDeepSleepTimeCount += (info.getEndTime() - info.getStartTime());
            } else if (type == 2) {
                mLightSleepTimeCount += (info.getEndTime() - info.getStartTime());
            } else if (type == 3) {
                mAwakeTimeCount++;
            }
        }
        mSleepTimeCount = mDeepSleepTimeCount + mLightSleepTimeCount;
    }

    /**
     * Builds "H unit M unit" and styles each number and unit with its own span. The span bounds
     * follow from the string lengths plus one for each space. Example: 452 minutes with units "h"
     * and "min" gives "7 h 32 min", with spans [0,1), [2,3), [4,6) and [7,10).
     */
    private void setSleepTimeCountText() {
        setSleepTimeCount();
        int sleepHourCount = mSleepTimeCount / 60;
        int sleepMinutesCount = mSleepTimeCount % 60;
        String strSleepHourCount = Integer.toString(sleepHourCount);
        String strSleepMinutesCount = Integer.toString(sleepMinutesCount);
        String time = strSleepHourCount + " " + mStrHourUnit + " "
                + strSleepMinutesCount + " " + mStrMinutesUnit;
        int AppearanceCount1 = strSleepHourCount.length();
        int AppearanceCount2 = strSleepMinutesCount.length();
        int AppearanceUnitCount1 = mStrHourUnit.length();
        int AppearanceUnitCount2 = mStrMinutesUnit.length();
        SpannableString styledText = new SpannableString(time);
        styledText.setSpan(new TextAppearanceSpan(mContext,
                R.style.sleep_time_count), 0, AppearanceCount1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new TextAppearanceSpan(mContext, 
                R.style.sleep_time_unit), AppearanceCount1 + 1,
                AppearanceCount1 + 1 + AppearanceUnitCount1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new TextAppearanceSpan(mContext,
                R.style.sleep_time_count), AppearanceCount1 + 1 + AppearanceUnitCount1 + 1,
                AppearanceCount1 + 1 + AppearanceUnitCount1 + 1 + AppearanceCount2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new TextAppearanceSpan(mContext,
                R.style.sleep_time_unit), AppearanceCount1 + 1 + AppearanceUnitCount1 + 1 + AppearanceCount2 + 1,
                AppearanceCount1 + 1 + AppearanceUnitCount1 + 1 + AppearanceCount2 + 1 + AppearanceUnitCount2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtSleepTimeCount.setText(styledText, TextView.BufferType.SPANNABLE);
    }

    /**
     * Expects size to equal mSleepList.size() and to be at least 1, with the entries in time
     * order. The chart runs from the first entry's start, rounded down to a whole hour, to the
     * last entry's end, moved up to the next hour. Example: start 1330 and end 1850 give 1320 and
     * 1860. An end exactly on the hour still gains one hour.
     */
    private void computeSleepSettins(int size) {
        List<SleepInfo> maxTimeList;
        int startTime = mSleepList.get(0).getStartTime();
        int endTime = mSleepList.get(size - 1).getEndTime();
        int startHour = startTime / 60;
        int endHour = endTime / 60 + 1;
        int startGraduateMinutes = startHour * 60;
        int endGraduateMinutes = endHour * 60;
        computeSleepSettings(startGraduateMinutes, endGraduateMinutes, 4);
        mSleepBarChart.setData(mSleepList);
        mSleepBarchartView.update();
        // A separate list is sorted here so mSleepList keeps the time order the chart was given.
        // The longest segment's length, start and end are then passed to the chart.
        maxTimeList = new ArrayList<SleepInfo>();
        deepCopyList(mSleepList, maxTimeList);
        Collections.sort(maxTimeList, sleepComp);
        int maxStartTime = maxTimeList.get(0).getStartTime();
        int maxEndTime = maxTimeList.get(0).getEndTime();
        int maxTime = (maxTimeList == null || maxTimeList.isEmpty()) ? 0 : maxEndTime - maxStartTime;
        mSleepBarChart.setMaxTime(maxTime);
        mSleepBarChart.setMaxStartTime(maxStartTime);
        mSleepBarChart.setMaxEndTime(maxEndTime);
    }

    /**
     * The visible range and the tick range are set to the same bounds. xcount is passed through to
     * SleepBarChart unchanged.
     */
    private void computeSleepSettings(int startGraduateMinutes, int endGraduateMinutes,
            int xcount) {
        mSleepBarChart.setStartTime(startGraduateMinutes);
        mSleepBarChart.setEndTime(endGraduateMinutes);
        mSleepBarChart.setXcount(xcount);
        mSleepBarChart.setStartGraduateMinutes(startGraduateMinutes);
        mSleepBarChart.setEndGraduateMinutes(endGraduateMinutes);
    }

    /**
     * Adds the steps of every entry to the day total. Calories come only from type 2 (walking) and
     * type 1 (running) steps, through their own Utils formulas. A null list leaves the previous
     * totals unchanged.
     */
    private void computeOneDaySportsCount(List<StepsInfo> list) {
        if (list != null) {
            mOneDayStepsCount = 0;
            mOneDayCaloriesCount = 0;
            int size = list.size();
            int walkSteps = 0;
            int runSteps = 0;
            for (int i = 0; i < size; i++) {
                StepsInfo info = list.get(i);
                int steps = info.getSteps();
                int type = info.getSportsType();
                mOneDayStepsCount += info.getSteps();
                if (type == 2) {
                    walkSteps += steps;
                } else if (type == 1){
                    runSteps += steps;
                }
            }
            int walkCalories = Utils.getWalkCalories(walkSteps);
            int runCalories = Utils.getRunCalories(runSteps);
            mOneDayCaloriesCount = walkCalories + runCalories;
        }
    }

    /**
     * Zeroes every sports total and field, draws an empty chart and hides the running row. query
     * runs it before every load, and the failure branches use it to show an empty day.
     */
    private void resetSteps() {
        mOneDayStepsCount = 0;
        mOneDayCaloriesCount = 0;
        if (mList != null) {
            mList.clear();
        }
        setOneDayCountText();
        // A new empty list is passed here because initBarchartSettings sorts in place and the
        // chart keeps whatever list it is given.
        List<StepsInfo> emptyList = new ArrayList<StepsInfo>();
        initBarchartSettings(emptyList);
        if (mWalkList != null) {
          mWalkList.clear();
        }
        if (mRunList != null) {
            mRunList.clear();
        }
        mWalkSteps = 0;
        mWalkTime = 0;
        mWalkDistance = 0;
        mWalkCalories = 0;
        mRunSteps = 0;
        mRunTime = 0;
        mRunDistance = 0;
        mRunCalories = 0;
        setWalkOrRunText(mTxtWalkSteps, mTxtWalkTime, mTxtWalkDistance, mTxtWalkCalories, 0, 0, 0);
        setWalkOrRunText(mTxtRunSteps, mTxtRunTime, mTxtRunDistance, mTxtRunCalories, 0, 0, 0);
        mViewRunSteps.setVisibility(View.GONE);
    }

    private void resetSleep() {
        // The default sleep window when no data is present runs from minute 1200 (hour 20) to 1200
        // + 1440 = 2640, one full day later. Values above 1440 belong to the following day.
        int startGraduateMinutes = 1200;
        int endGraduateMinutes = (60 * 24) + startGraduateMinutes;
        computeSleepSettings(startGraduateMinutes, endGraduateMinutes, 4);
        if (mSleepList != null) {
            mSleepList.clear();
        }
        mSleepBarChart.setData(mSleepList);
        mSleepBarchartView.update();
    }

    /**
     * Positive offsets (future days) only disable the next arrow. Offsets of 0 and below enable it
     * and show the date. At offset 0 the next arrow stays enabled, and the mIndexDay < 0 guards
     * turn its clicks into no-ops.
     */
    private void loadDate(TextView txt, ImageView img, int index) {
        if (index > 0) {
            img.setEnabled(false);
        } else {
            img.setEnabled(true);
            String time = getDateString(index, mDateFormat);
            txt.setText(time);
        }
    }

    /**
     * Moves today's date by index days and sets the time to midnight before formatting, so every
     * pattern describes the start of the chosen day.
     */
    private String getDateString(int index, String dateFroumat) {
        Calendar ca = Calendar.getInstance();
        ca.add(Calendar.DATE, index);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        Date newDay = ca.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat(dateFroumat);
        String time = formatter.format(newDay);
        return time;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_calendar_pre:
                loadPreDate();
                break;
            case R.id.img_calendar_next:
                loadNextDate();
                break;
            // Switches to steps mode only when the mode actually changes. Both labels go back to
            // the normal color, the chosen one is highlighted, and the chart and the day total are
            // redrawn.
            case R.id.steps:
                if (Utils.mCurStepsOrCalories != 0) {
                    Utils.mCurStepsOrCalories = 0;
                    initTextColor();
                    mTxtSteps.setTextColor(mStepsColor);
                    mBarchartView.update();
                    setOneDayCountText();
                }
                break;
            case R.id.calories:
                if (Utils.mCurStepsOrCalories != 1) {
                    Utils.mCurStepsOrCalories = 1;
                    initTextColor();
                    mTxtCalories.setTextColor(mCaloriesColor);
                    mBarchartView.update();
                    setOneDayCountText();
                }
                break;
            // Jumps straight back to today and reloads, however far back the sports page was.
            case R.id.today:
                mIndexDay = 0;
                loadDate(mTxtDate, mImgCalendarNext, mIndexDay);
                query();
                break;
            // The share screen gets the current sports day offset as "indexDay".
            case R.id.share:
                jumpToShareInfoFragment();
                break;
            // The month buttons on both pages open the same screen.
            case R.id.img_month_counter:
            case R.id.img_sleep_month_counter:
                jumpToMonthCounterActivity();
                break;
            case R.id.img_sleep_today:
                mSleepIndexDay = 0;
                loadDate(mTxtSleepDate, mImgSleepCalendarNext, mSleepIndexDay);
                querySleep();
                break;
            // Flips back to the sports page only when it is not already shown, then reloads its
            // date and data, because the sports page is not kept up to date while hidden.
            case R.id.sports_layout:
                if (mViewFlipper.getDisplayedChild() != 0) {
                    setImgPointVisibility(0);
                    mViewFlipper.setInAnimation(mContext, R.anim.right_in);
                    mViewFlipper.setOutAnimation(mContext, R.anim.right_out);
                    mViewFlipper.showPrevious();
                    loadDate(mTxtDate, mImgCalendarNext, mIndexDay);
                    query();
                }
                break;
            case R.id.sleep_layout:
                // Flips to the sleep page only when it is not already shown, then reloads its data
                // for mSleepIndexDay.
                if (mViewFlipper.getDisplayedChild() != 1) {
                    loadDate(mTxtSleepDate, mImgSleepCalendarNext, mSleepIndexDay);
                    setImgPointVisibility(1);
                    mViewFlipper.setInAnimation(mContext, R.anim.left_in);
                    mViewFlipper.setOutAnimation(mContext, R.anim.left_out);
                    mViewFlipper.showNext();
                    querySleep();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Has no lower bound, so the user can go back any number of days. The query starts before the
     * date label is updated.
     */
    private void loadPreDate() {
        mIndexDay--;
        query();
        loadDate(mTxtDate, mImgCalendarNext, mIndexDay);
    }

    /**
     * Moves forward only while the offset is negative, so the page never moves past today.
     */
    private void loadNextDate() {
        if (mIndexDay < 0) {
            mIndexDay++;
            loadDate(mTxtDate, mImgCalendarNext, mIndexDay);
            query();
        }
    }

    /**
     * Starts FeaturesFragmentActivity in a new task with the "index" extra set to 8.
     */
    private void jumpToMonthCounterActivity() {
        Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("index", 8);
        mContext.startActivity(intent);
    }

    private void jumpToShareInfoFragment() {
        Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("indexDay", mIndexDay);
        intent.putExtra("index", 19);
        mContext.startActivity(intent);
    }

    private void initTextColor() {
        mTxtSteps.setTextColor(mNormalColor);
        mTxtCalories.setTextColor(mNormalColor);
    }

    /**
     * Puts every entry whose type is not 1 among the first size entries of mList into the walking
     * list, then adds their steps and absolute durations onto mWalkSteps and mWalkTime. Calories
     * are recomputed from the running step total.
     */
    private void setWalkStepsList(int size) {
        if (mWalkList == null) {
            mWalkList = new ArrayList<StepsInfo>();
        } else {
            mWalkList.clear();
        }
        for (int i = 0; i < size; i++) {
            StepsInfo info = mList.get(i);
            if (info.getSportsType() != 1) {
                mWalkList.add(info);
            }
        }
        int arraySize = (mWalkList == null) ? 0 : mWalkList.size();
        for (int i = 0; i < arraySize; i++) {
            StepsInfo info = mWalkList.get(i);
            mWalkSteps += info.getSteps();
            mWalkTime += Math.abs(info.getEndTime() - info.getStartTime());
        }
        mWalkCalories = Utils.getWalkCalories(mWalkSteps);
    }

    /**
     * Puts type-1 entries among the first size entries of mList into the running list, then adds
     * their steps and durations (end minus start) onto mRunSteps and mRunTime, and derives
     * mRunCalories from those steps.
     */
    private void setRunStepsList(int size) {
        if (mRunList == null) {
            mRunList = new ArrayList<StepsInfo>();
        } else {
            mRunList.clear();
        }
        for (int i = 0; i < size; i++) {
            StepsInfo info = mList.get(i);
            if (info.getSportsType() == 1) {
                mRunList.add(info);
            }
        }
        int arraySize = (mRunList == null) ? 0 : mRunList.size();
        for (int i = 0; i < arraySize; i++) {
            StepsInfo info = mRunList.get(i);
            mRunSteps += info.getSteps();
            mRunTime += info.getEndTime() - info.getStartTime();
        }
        mRunCalories = Utils.getRunCalories(mRunSteps);
    }

    /**
     * Distance is derived from the step count by Utils.getDistance, not from the time. Both
     * formatted strings come from resources that expect one argument each.
     */
    private void setWalkOrRunText(TextView txtSteps, TextView txtTime, TextView txtDistance,
            TextView txtCalories, int steps, int time, int calories) {
        txtSteps.setText(Integer.toString(steps));
        txtTime.setText(Utils.getTimeStr(mContext, time));
        String distance = String.format(mStrDistance, Utils.getDistance(steps));
        txtDistance.setText(distance);
        String strCalories = String.format(mContext.getResources().getString(R.string.one_day_sports_calories), calories);
        txtCalories.setText(strCalories);
    }

    /**
     * For each pair of entries with the same start and end time, adds the later entry's steps and
     * calories into the earlier one. Every entry's calories are first set from Utils.getCalories.
     * Example: two entries for one period with 100 and 50 steps leave the first at 150 steps with
     * both calories added, and the second at 50. Both stay in the list.
     */
    private void restructuringList() {
        int size = (mList == null) ? 0 : mList.size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                StepsInfo info1 = mList.get(i);
                info1.setCalories(Utils.getCalories(info1));
                for (int j = i + 1; j < size; j++) {
                    StepsInfo info2 = mList.get(j);
                    info2.setCalories(Utils.getCalories(info2));
                    if (info1.getStartTime() == info2.getStartTime()
                            && info1.getEndTime() == info2.getEndTime()) {
                        info1.setSteps(info1.getSteps() + info2.getSteps());
                        info1.setCalories(info1.getCalories() + info2.getCalories());
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The totals and the walk and run lists are built from the entries before
     * restructuringList merges step counts, and the chart is built after it. Because
     * initBarchartSettings sorts mList in place, it comes after every method that reads mList by
     * index.
     */
    private void setStepsContent(int size) {
        mBarchartView.setShowEmptyText(false);
        computeOneDaySportsCount(mList);
        setOneDayCountText();
        setWalkStepsList(size);
        setRunStepsList(size);
        setWalkOrRunText(mTxtWalkSteps, mTxtWalkTime, mTxtWalkDistance, mTxtWalkCalories,
                mWalkSteps, mWalkTime, mWalkCalories);
        restructuringList();
        initBarchartSettings(mList);
        // The running row is shown only when the day has at least one running entry.
        int runStepsSize = (mRunList == null) ? 0 : mRunList.size();
        if (runStepsSize == 0) {
            mViewRunSteps.setVisibility(View.GONE);
        } else {
            mViewRunSteps.setVisibility(View.VISIBLE);
            setWalkOrRunText(mTxtRunSteps, mTxtRunTime, mTxtRunDistance, mTxtRunCalories,
                    mRunSteps, mRunTime, mRunCalories);
        }
    }

    /**
     * Hides the chart's empty text, sets up the chart range and data, then fills the total label
     * and the per-type adapter from the counts that setSleepTimeCountText computes.
     */
    private void setSleepContent(int size) {
        mSleepBarchartView.setShowEmptyText(false);
        computeSleepSettins(size);
        setSleepTimeCountText();
        mSleepTimeAdapter.update(mDeepSleepTimeCount, mLightSleepTimeCount, mAwakeTimeCount);
    }

    /**
     * Receives database task results by id. Sizes are read before branching because the query
     * tasks fill mList and mSleepList in place.
     */
    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "onTaskResult taskId: " + taskId);
        int size = (mList == null) ? 0 : mList.size();
        Log.d(TAG, "mList.size: " + size);
        int sleepSize = (mSleepList == null) ? 0 : mSleepList.size();
        Log.d(TAG, "mSleepList.size: " + sleepSize);
        if (taskId.equals("query_steps")) {
            setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
            setStepsContent(size);
        } else if (taskId.equals("query_sleep")) {
            setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
            setSleepContent(sleepSize);
        } else if (taskId.equals("b_get_steps") || taskId.equals("insert_steps")) {
            setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
            if (taskId.equals("insert_steps")) {
                setStepsContent(size);
            }
        } else if (taskId.equals("insert_steps_fail")) {
            setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
            mTxtEmpty.setVisibility(View.VISIBLE);
            resetSteps();
            mBarchartView.setShowEmptyText(false);
        } else {
            // For any other task id, an empty sports page starts the network fetch for mDate into
            // mList. An empty sleep page shows its empty text instead, as sleep data is not
            // fetched from the network.
            if (mViewFlipper.getDisplayedChild() == 0 && size == 0) {
                mRequestManager.requestGetSteps(mList, this, mDate, mDate);
            // sleep
            } else if (mViewFlipper.getDisplayedChild() == 1 && sleepSize == 0) {
                mTxtSleepEmpty.setVisibility(View.VISIBLE);
                resetSleep();
                mSleepBarchartView.setShowEmptyText(false);
            }
        }
    }

    /**
     * Called before a database task runs. The sports page locks navigation and shows progress. The
     * sleep page redraws its totals from mSleepList as it is then; after querySleep's reset it is
     * empty, which shows 0 hours 0 minutes.
     */
    @Override
    public void onTaskPrepare() {
        if (mViewFlipper.getDisplayedChild() == 0) {
            setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mTxtEmpty.setVisibility(View.INVISIBLE);
        } else {
            setSleepTimeCountText();
            mSleepTimeAdapter.update(0, 0, 0);
            mTxtSleepEmpty.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPreExecute() {
    }

    /**
     * Only "b_get_steps" leads to an insert, and it goes through mHandler instead of running
     * inside this callback.
     */
    @Override
    public void onSuccess(String request) {
        Log.d(TAG, "onSuccess request: " + request);
        if (mList != null) {
            mList.size();
        }
        if (request.equals("b_get_steps")) {
            mHandler.obtainMessage().sendToTarget();
        }
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "onFailure.");
    }

    /**
     * A failed step fetch while the sports page is shown ends the load and shows the day as empty,
     * the same way as "insert_steps_fail".
     */
    @Override
    public void onFailure(String request) {
        Log.d(TAG, "onFailure request: " + request);
        if (request.equals("b_get_steps")) {
            if (mViewFlipper.getDisplayedChild() == 0) {
                setEnabled(true);
                mProgressBar.setVisibility(View.INVISIBLE);
                mTxtEmpty.setVisibility(View.VISIBLE);
                resetSteps();
                mBarchartView.setShowEmptyText(false);
            }
        }
    }

    @Override
    public void onCance() {
    }

    /**
     * Handles the sleep page's arrows, which share ids with the sports arrows. The offset changes
     * first, then the query starts and the label is updated.
     */
    private class CustomOnLickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_calendar_pre:
                    mSleepIndexDay--;
                    querySleep();
                    loadDate(mTxtSleepDate, mImgSleepCalendarNext, mSleepIndexDay);
                    break;
                case R.id.img_calendar_next:
                    // Like loadNextDate, this never moves the sleep page past today.
                    if (mSleepIndexDay < 0) {
                        mSleepIndexDay++;
                        querySleep();
                        loadDate(mTxtSleepDate, mImgSleepCalendarNext, mSleepIndexDay);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false while a load runs leaves the touch unhandled, so a swipe cannot start a
        // second query.
        if (!mIsEnabled) {
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // Example: down at 300 and up at 220 gives -80, which passes the -50 threshold
                    // and loads the next day. A 30-unit movement either way changes nothing.
                    float upX = event.getX();
                    // swipe left shows the next day, swipe right the previous one
                    if ((upX - mDownX) <= -MOVE_OFFSET) {
                        loadNextDate();
                    } else if ((upX - mDownX) >= MOVE_OFFSET) {
                        loadPreDate();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
