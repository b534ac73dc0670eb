/*
 * Drives a home screen that syncs with a paired band over an SPP link, sums today's steps,
 * calories, distance and sleep, lists today's step records in a drawer, and offers app and band
 * firmware upgrades. A refresh runs as a chain of callbacks: onRefresh loads the stored user info,
 * person info goes to the band, then a sync; mReceiver handles the band's broadcasts, onTaskResult
 * handles DB results, and onSuccess, onFailure, onAsyncNewDate and onDownloadResults handle
 * network results. mList and mAllList carry parsed records between the sync, the database and the
 * views. mIsAsyncing and the related flags block clicks and sliding while a sync runs. Upgrade
 * progress and alert dialogs are driven by messages on a handler bound to a HandlerThread, which
 * onCreateView creates and onDestroyView quits.
 */
package com.velmeno.smartwear.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.net.CustomTextHttpResponseHandler;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.CaloriesUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.CircleProgressSleep;
import com.velmeno.smartwear.view.CircleProgressSports;
import com.velmeno.smartwear.view.PullToRefreshLayout;
import com.velmeno.smartwear.view.SlidingMenu;
import com.velmeno.smartwear.view.UpdateDialog;
import com.velmeno.smartwear.view.UpgradePromptDialog;
import com.velmeno.smartwear.view.adapters.SleepTimeAdapter;
import com.velmeno.smartwear.wxapi.ProgressDialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Registered as listener for the refresh layout, drawer, DB tasks, network requests, downloads and
 * upgrade prompts, so most of its behaviour runs from callbacks. setCallback must be called before
 * the first SPP state or packet broadcast, since the receiver calls that callback without a null
 * check.
 */
public class HomeFragment extends Fragment implements View.OnClickListener,
		PullToRefreshLayout.OnRefreshListener, SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerScrollListener,
		DBEventListener, NetResultCallback,
		CustomTextHttpResponseHandler.OnDownloadApkCallback,
		CustomTextHttpResponseHandler.OnAsyncCallback,
		UpgradePromptDialog.UpgradePromptCallback {
	/**
	 * Upper bound of the upgrade progress dialog; progress values from handler messages are shown
	 * against this scale.
	 */
	private static final int MAX_PROGRESS = 100;

	private static final String TAG = "HomeFragment";

	private String mStrDate = "";

	private SmartWearPagerAdapter mSmartWearPagerAdapter;
	private SleepTimeAdapter mSleepTimeAdapter;
	private List<View> mViews;
	private View mViewSports;
	private View mViewSleep;
	private View mViewSportsCircle;
	private StepsInfo mTodayStepsInfo;

	private View mViewSleepCircle;
	private SlidingMenu mSlidingMenu;

	private TextView mTxtSportsDistance;
	private TextView mTxtCaloriesAbout;
	private CircleProgressSports mCircleProgressSports;
	private CircleProgressSleep mCircleProgressSleep;
	/**
	 * Today's step records only: filled by parseSteps when a record's date matches today, or by DB
	 * queries for mDate. computeSportsCount sums it and SlidingDrawerAdapter lists it. Several
	 * paths replace it with a new list rather than clearing it.
	 */
	private List<StepsInfo> mList;

	/**
	 * Every valid record read from the band in one sync, across all dates, sorted and then written
	 * to the database.
	 */
	private List<StepsInfo> mAllList;
	private List<SleepInfo> mSleepList;
	/**
	 * Records the DB returns for upload after the server reports its last step date; sent by
	 * requestRecordSteps on the async_steps result.
	 */
	private List<StepsInfo> mAsyncStepsInfoList;

	private String mStrHourUnit;
	private String mStrMinutesUnit;
	private String[] mSleepTypeTitles;
	private String mStrTimes;
	private String mStrSteps;

	private String mStepsMinutes;
	private String mStepsHourMinutes;
	private String mStepsDiscription;
	private String mStepsTarget;

	/**
	 * Set when the user confirms the upgrade alert dialog. The next SPP connect broadcast that
	 * arrives while no sync is running then starts an auto refresh and clears it.
	 */
	private boolean mIsAsyncUpdate;
	/**
	 * True from the start of a refresh until onRefreshCompleted; while set, the step-related click
	 * targets do nothing.
	 */
	private boolean mIsAsyncing;

	private int mStepsCount;
	private int mCaloriesCount;

	private UserInfo mInfo;
	// progressDialog
	private ProgressDialogUtils mProgressDialog;

	private Context mContext;

	private View mArrowLayout;
	private LinearLayout mHeaderView;

	private TextView mTxtStepsTarget;

	private PullToRefreshLayout mPullToRefreshLayout;

	private ListView mSlidingDrawerListView;

	private SlidingDrawer mSlidingDrawer;

	private TextView mTxtPrompt;
	private View mViewPrompt;
	private View mBtnPromptSettings;
	private View mBtnPromptIgnore;
	private Animation mPromptInAnimation;
	private Animation mPromptOutAnimation;
	private TextView mTxtWalk;
	private TextView mTxtRun;
	private int mLastPageNum;
	private int mWalkSteps;
	private int mRunSteps;
	private String mStrSportsDistance;

	/**
	 * Set only while the person-info request to the band is pending, so that a completed or failed
	 * person packet goes on to socketSyncDeviceInfo; at other times such packets are ignored.
	 */
	private boolean mIsSettingPersonInfo;

	/**
	 * Marks a refresh started by autoRefresh; requestCheckNewBand consumes it, so the band
	 * firmware check runs once per auto refresh.
	 */
	private boolean mIsAutoRefresh;

	private DBTaskUtils mDBTaskUtils;

	private int mLightSleepTimeCount;
	private int mDeepSleepTimeCount;

	private int mAwakeTimeCount;

	private BtManager mBtManager;

	/**
	 * Start point for the step upload query. It stays -1 until the server returns a non-empty step
	 * date, and it keeps the last parsed value when a later reply has none.
	 */
	private long mAsyncStepsDate = -1;

    /**
     * Bound to mHandlerThread's looper, so its messages run on that thread rather than the main
     * one; it is also handed to BtManager as the upgrade handler.
     */
    private Handler mHandler;
    private ProgressDialog mUpgradeProgressDialog;
    private HandlerThread mHandlerThread;
    /**
     * Compared against incoming progress to skip repeated values; reset to -1 whenever the dialog
     * is shown or dismissed.
     */
    private int mLastProgres = -1;
    private String mStrUpgradeTitle;
    private String mStrUpgradeMessage;

    /**
     * Force flag of the latest band firmware check; when set, a finished band download starts the
     * upgrade without a prompt.
     */
    private boolean mIsMustUpgrade;

    private RequestManager mRequestManager;

    private ImageView []mImgPoint;
    private String mAlertDialogTitle;
    private String mAlertDialogSummary;
    private Dialog mAlertDialog;
    private UpgradePromptDialog mDialog;

    /**
     * True when a downloaded app package matches the server version but differs from the running
     * version, so an install can be offered without downloading again.
     */
    private boolean mIsInstalled;

    private OnFragmentUpddateCallback mOnFragmentUpddateCallback;

    private String mAlertDialogFactorySummary;

    private ListView mListView;
    private SlidingDrawerAdapter mSlidingDrawerAdapter;
    private String mStrStepsRun;
    private String mStrStepsWalk;
    private BtManagerService mService;
    private ViewPagerOnChangeListener mListener;
    /**
     * Today's date as Utils.getTimeMilliss returns it for the yyyyMMdd string, computed once in
     * onCreate and used as the date for DB step queries.
     */
    private long mDate;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for resources, dialogs and receiver registration; later code casts it back to
		// Activity to check isFinishing.
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copies the saved serial number into the static Utils field, or an empty string when none
		// is saved.
		Utils.mSerialNumber = Utils.getValueFromSharedpreference(mContext,
				"serialumber", "");
		mDBTaskUtils = new DBTaskUtils(mContext);
		mBtManager = BtManager.getInstance();
		mProgressDialog = new ProgressDialogUtils(mContext);
		for (String str : Utils.mDownloadQueue) {
			Log.d(TAG, "str: " + str);
		}

		// Computed once here; later step queries reuse this value rather than recomputing the
		// date.
		mDate = Utils.getTimeMilliss(getCurDate());
		mStrDate = Utils.getAsyncDate(mDate);
        mRequestManager = RequestManager.getInstance();
        mRequestManager.setDownloadApkCallback(this);
        // Skipped while an earlier apk check is still in the download queue, so coming back to
        // this screen does not request it twice.
        if (!Utils.mDownloadQueue.contains("b_check_newestapk")) {
            mRequestManager.requestCheckNewApk(true);
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Registered on every resume so results reach this instance; onDestroyView removes them.
        mRequestManager.registerCallback(this);
        mRequestManager.setAsyncCallback(this);
		// Keeps the page-change listener from re-animating the page that is already showing.
		mLastPageNum = mViewPager.getCurrentItem();
		// The goal defaults to 10000 when none is saved. mStepsTarget is a format string that init
		// loads during onCreateView, which runs before onResume.
		int steps = Utils.getValueFromSharedpreference(mContext, "steps_target", 10000);
		String strSteps = String.format(mStepsTarget, steps);
		mTxtStepsTarget.setText(strSteps);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView.");
		// The receiver runs on the main thread, as this method does, so no broadcast is handled
		// before the views below are bound; onDestroyView unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velmeno.smartwear.SPP_STATE_CHANGED");
		filter.addAction("com.velmeno.smartwear.BT_REMOTE_UPGRADE_COMPLETED");
		filter.addAction("com.velmeno.smartwear.BT_REMOTE_UPGRADE_FAILED");

		filter.addAction("com.velmeno.smartwear.SPP_PACKET_COMPLETED");
		filter.addAction("com.velmeno.smartwear.SPP_PACKET_FAILED");

		filter.addAction("com.velmeno.smartwear.SPP_AUTO_REPORT_BATTERY");
		filter.addAction("com.android.action.apk.DOWNLOAD_DONE");
        filter.addAction("com.android.action.band.DOWNLOAD_DONE");
		filter.addAction("com.android.action.band.RESET_FACTORY");

		filter.addAction("com.android.action.band.LOCAL_UPGRADE");
		filter.addAction("com.android.action.band.USER_UPGRADE");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		mContext.registerReceiver(mReceiver, filter);
		View view = inflater.inflate(R.layout.frame_home, null);

		// loadViews must run before bindWidgets: the pager adapter created there reads mViews, and
		// init inside loadViews loads the strings that both use.
		loadViews();
		bindWidgets(view);

		mHeaderView = (LinearLayout) view.findViewById(R.id.header_view);
		addHeaderView();
		Log.d(TAG, "onCreateView isSppReady: " + mBtManager.isSppReady());
		// Starts a sync as soon as the view exists and marks it as an auto refresh, so the band
		// firmware check follows the sync.
		autoRefresh();
		mInfo = new UserInfo();
		// The handler must exist before it is passed to BtManager and before any upgrade path
		// posts to it.
		createBandUpgradeThread();
		mBtManager.setUpgradeHandler(mHandler);
		// The band statistics record is sent only when the SPP link is ready and the device
		// reports its sales flag.
		if (mBtManager.isSppReady()) {
			if (mBtManager.getDeviceSales()) {
				mRequestManager.requestRecordBandStatistics();
			}
		}
		return view;
	}

	/**
	 * Puts the fragment into the syncing state before asking the layout to refresh. Clicks are
	 * gated, the sliding menu is locked, and mIsAutoRefresh lets requestCheckNewBand run once the
	 * sync packet completes.
	 */
	private void autoRefresh() {
		mIsAutoRefresh = true;
		mIsAsyncing = true;
        mPullToRefreshLayout.setIsAsyncing(true);
        setSlidingEnable(false);
		mPullToRefreshLayout.autoRefresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView.");
		// Clearing the static queue lets the next onCreate request the app check again.
		Utils.mDownloadQueue.clear();
		mContext.unregisterReceiver(mReceiver);
		// Pairs with createBandUpgradeThread; a new thread and handler are made on the next
		// onCreateView.
		mHandlerThread.quit();
		mRequestManager.removeCallback();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void setSlidingMenu(SlidingMenu slidingMenu) {
		this.mSlidingMenu = slidingMenu;
	}

	/**
	 * Creates the upgrade message loop that all band-upgrade dialogs go through. INIT shows the
	 * progress dialog, PROGRESS updates it, FAIL and SUCCESS dismiss it, and the two dialog
	 * messages show an alert with the upgrade or factory-reset text.
	 */
	private void createBandUpgradeThread() {
        mHandlerThread = new HandlerThread("upgrade_progress");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A message without a progress bundle reads as 0; only UPGRADE_PROGRESS uses the
                // value.
                int progress = msg.getData().getInt("progress");
                Log.d(TAG, "msg.what: " + msg.what);
                Log.d(TAG, "progress: " + progress);
                switch (msg.what) {
                case Utils.UPGRADE_INIT:
                    createProgressDialog();
                    break;
                case Utils.UPGRADE_PROGRESS:
                    if (mLastProgres != progress) {
                        mUpgradeProgressDialog.setProgress(progress);
                    }
                    break;
                case Utils.UPGRADE_FAIL:
                    dissProgressDialog();
                    break;
                case Utils.UPGRADE_SUCCESS:
                    dissProgressDialog();
                    // Posting the message instead of calling showAlertDialog directly queues the
                    // alert behind the dismissal on the same looper.
                    mHandler.obtainMessage(Utils.ALERT_DIALOG_SHOW).sendToTarget();
                    break;
                case Utils.ALERT_DIALOG_SHOW:
                    showAlertDialog(mAlertDialogSummary);
                    break;
                case Utils.RESET_FACTORY_DIALOG_SHOW:
                    showAlertDialog(mAlertDialogFactorySummary);
                    break;
                default:
                    break;
                }
            }
        };
    }
    /**
     * Builds the dialog once and reuses it. Each show resets progress to 0, so a second upgrade
     * does not start from the previous value. Nothing is shown once the activity is finishing.
     */
    private void createProgressDialog() {
        if (mUpgradeProgressDialog == null) {
            mUpgradeProgressDialog = new ProgressDialog(mContext);
            mUpgradeProgressDialog.setMax(MAX_PROGRESS);
            mUpgradeProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUpgradeProgressDialog.setTitle(mStrUpgradeTitle);
            mUpgradeProgressDialog.setMessage(mStrUpgradeMessage);
            mUpgradeProgressDialog.setCancelable(false);
        }
        if (!((Activity) mContext).isFinishing()) {
            if (!mUpgradeProgressDialog.isShowing()) {
                mLastProgres = -1;
                mUpgradeProgressDialog.setProgress(0);
                mUpgradeProgressDialog.show();
            }
        }
    }

    /**
     * Resets mLastProgres even when no dialog is showing, so the next upgrade starts clean.
     */
    private void dissProgressDialog() {
        mLastProgres = -1;
        if (!((Activity) mContext).isFinishing()) {
            if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
                mUpgradeProgressDialog.dismiss();
            }
        }
    }

    /**
     * Builds a new non-cancelable dialog on every call with one OK button. Pressing OK sets
     * mIsAsyncUpdate, so the next SPP connection triggers a fresh sync.
     */
    private void showAlertDialog(String msg) {
        mAlertDialog = new AlertDialog.Builder(mContext).setTitle(
                mAlertDialogTitle).setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mIsAsyncUpdate = true;
                            }
                        }).create();
        if (!((Activity) mContext).isFinishing()) {
            if (!mAlertDialog.isShowing()) {
                mAlertDialog.show();
            }
        }
    }

    /**
     * Returns true when either the phone or the band battery is too low for a remote upgrade, and
     * shows one toast for the first check that fails. The band check runs only when the phone
     * check passes.
     */
    private boolean isLowBattery() {
        boolean isLowBattery = false;
        if (!mBtManager.isPhoneBatteryStateCanRemoteUpgrade()) {
            isLowBattery = true;
            Toast.makeText(mContext, R.string.phone_battery_low_toast,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (!mBtManager.isBatteryStateCanRemoteUpgrade()) {
                isLowBattery = true;
                Toast.makeText(mContext, R.string.low_battery_waring,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return isLowBattery;
    }

    /**
     * UPGRADE_INIT is queued before the upgrade starts, so the progress dialog is created ahead of
     * any later messages handled by the same handler.
     */
    private void remoteUpgrade() {
        mHandler.obtainMessage(Utils.UPGRADE_INIT).sendToTarget();
        mBtManager.socketRemoteUpgrade();
    }

    /**
     * Same sequence as remoteUpgrade, but it starts the local upgrade path on BtManager.
     */
    private void remoteLocalUpgrade() {
        mHandler.obtainMessage(Utils.UPGRADE_INIT).sendToTarget();
        mBtManager.socketLocalUpgrade();
    }

    /**
     * Runs only after an auto refresh and only while the SPP link is ready. Clearing
     * mIsAutoRefresh means a later pull-to-refresh by the user does not repeat the check.
     */
    private void requestCheckNewBand() {
		if (mIsAutoRefresh && mBtManager.isSppReady()) {
			mRequestManager.requestCheckNewBand(true);
			mIsAutoRefresh = false;
		}
	}

	/**
	 * Decides what to do with a downloaded app package after a band upgrade ends. While the band
	 * check is still queued, the install screen opens only if the package finished downloading,
	 * and the apk entry leaves the queue. Otherwise, if a downloaded package matches the server
	 * version, the upgrade prompt is shown instead.
	 */
	private void jumpInstallUi(String fileName, boolean isApkDownloadDone) {
		if (Utils.mDownloadQueue.contains("b_check_newestband")) {
			Log.d(TAG, "fileName: " + fileName);
			Log.d(TAG, "isDownloadDone: " + isApkDownloadDone);
			if (isApkDownloadDone) {
				Utils.jumpToInstallUI(mContext, fileName);
				Utils.removeDownloadQueue("b_check_newestapk");
			}
		} else if (mIsInstalled) {
			mDialog = new UpgradePromptDialog(mContext, "b_check_newestapk", this);
			mDialog.show();
		}
	}

	/**
	 * Builds two page dots with the first selected; initPointView and onPageSelected later swap
	 * their images.
	 */
	private void addHeaderView() {
		mImgPoint = new ImageView[2];
		for (int i = 0; i < 2; i++) {
			mImgPoint[i] = new ImageView(mContext);
			new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i == 0) {
				mImgPoint[i].setImageResource(R.drawable.point_sel);
			} else {
				mImgPoint[i].setImageResource(R.drawable.point_unsel);
			}
			mImgPoint[i].setPadding(0, 0, 15, 0);

		}
	}

	/**
	 * Looks up the widgets of frame_home and wires this fragment as listener for refresh, the
	 * drawer, the prompt buttons and the day and month views. The pager and drawer adapters read
	 * shared fields, so loadViews must have run first.
	 */
	private void bindWidgets(View view) {
		mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.pull_to_refresh_layout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		mSlidingDrawer = (SlidingDrawer) view.findViewById(R.id.slidingdrawer);
		mSlidingDrawer.setOnDrawerOpenListener(this);
		mSlidingDrawer.setOnDrawerCloseListener(this);
		mSlidingDrawer.setOnDrawerScrollListener(this);
		mArrowLayout = view.findViewById(R.id.handle_collapse_layout);
		mTxtStepsTarget = (TextView) view
				.findViewById(R.id.steps_target);
		mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);

		mSmartWearPagerAdapter = new SmartWearPagerAdapter();
		mListener = new ViewPagerOnChangeListener();
		mViewPager.setAdapter(mSmartWearPagerAdapter);
		mViewPager.setOnPageChangeListener(mListener);
		mSlidingDrawerListView = (ListView) view
				.findViewById(R.id.sliding_drawer_listview);
		mSlidingDrawerAdapter = new SlidingDrawerAdapter();
		mSlidingDrawerListView.setAdapter(mSlidingDrawerAdapter);
		mViewPrompt = view.findViewById(R.id.prompt_layout);
		mBtnPromptSettings = view.findViewById(R.id.view_settings);
		mBtnPromptIgnore = view.findViewById(R.id.view_ignore);
		mTxtPrompt = (TextView) view.findViewById(R.id.txt_prompt);
		mBtnPromptSettings.setOnClickListener(this);
		mBtnPromptIgnore.setOnClickListener(this);
		View dayView = view.findViewById(R.id.day_view);
		View mounthCounterView = view.findViewById(R.id.month_counter);
		dayView.setOnClickListener(this);
		mounthCounterView.setOnClickListener(this);
	}

	/**
	 * Inflates the page views and binds their widgets. init must come first because bindSportsView
	 * formats its texts and bindSleepView builds its adapter from the strings init loads. mList is
	 * still null during that first setSportsProgress, which computeSportsCount treats as zero
	 * records.
	 */
	private void loadViews() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		mViewSports = inflater.inflate(R.layout.sports, null);
		mViewSleep = inflater.inflate(R.layout.sleep, null);
		if (mViews == null) {
			mViews = new ArrayList<View>();
		}
		init();
		// Only the sports view is added here, and mViews decides which pages the pager shows.
		mViews.add(mViewSports);
		bindSportsView(mViewSports);
		bindSleepView(mViewSleep);
		// Replaced by an empty list only after the first draw of the sports page.
		mList = new ArrayList<StepsInfo>();
		mCircleProgressSports.setOnClickListener(this);
		mCircleProgressSleep.setOnClickListener(this);
	}

	private void bindSportsView(View view) {
		mCircleProgressSports = (CircleProgressSports) view
				.findViewById(R.id.circle_progress_sports);
		mTxtCaloriesAbout = (TextView) view
				.findViewById(R.id.sports_txt_description);
		mTxtWalk = (TextView) view.findViewById(R.id.txt_walk);
		mTxtRun = (TextView) view.findViewById(R.id.txt_run);
		mTxtSportsDistance = (TextView) view.findViewById(R.id.sports_distance);
		setSportsProgress();
	}

	private void bindSleepView(View view) {
		mCircleProgressSleep = (CircleProgressSleep) view
				.findViewById(R.id.circle_progress_sleep);
		mListView = (ListView) view.findViewById(R.id.home_sleep_listview);
		mSleepTimeAdapter = new SleepTimeAdapter(mContext, mSleepTypeTitles,
				mStrTimes, mStrHourUnit, mStrMinutesUnit);
		mSleepTimeAdapter.setIsShowSleepQuality(false);
		mListView.setAdapter(mSleepTimeAdapter);
	}

	private void init() {
		Resources rs = mContext.getResources();
		mStrHourUnit = rs.getString(R.string.hour);
		mStrMinutesUnit = rs.getString(R.string.minute);
		mSleepTypeTitles = rs.getStringArray(R.array.sleep_time_types);
		mStrTimes = rs.getString(R.string.times);
		mStrStepsWalk = rs.getString(R.string.steps_walk);
		mStrStepsRun = rs.getString(R.string.steps_run);
		mStepsMinutes = rs.getString(R.string.minutes);
		mStepsHourMinutes = rs.getString(R.string.hour_minutes);
		mStepsDiscription = rs.getString(R.string.steps_description);
		mStepsTarget = rs.getString(R.string.sports_target);
		mPromptInAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.prompt_in);
		mPromptOutAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.prompt_out);
		mStrSteps = rs.getString(R.string.home_steps);
		mStrSportsDistance = rs.getString(R.string.one_day_sports_distance);

		mStrUpgradeTitle = rs.getString(R.string.upgrade_title);
        mStrUpgradeMessage = rs.getString(R.string.upgrade_dear_tips);
        
        mAlertDialogTitle = rs.getString(R.string.upgrade_alertdialog_title);
        mAlertDialogSummary = rs.getString(R.string.upgrade_alertdialog_msg);
        
        mAlertDialogFactorySummary = rs.getString(R.string.reset_factory_summary);
	}

	/**
	 * Recomputes the totals from mList and pushes them to the sports circle and texts. With zero
	 * steps the distance is formatted with 0 instead of calling Utils.getDistance.
	 */
	private void setSportsProgress() {
		computeSportsCount();
		mCircleProgressSports.setProgress(mStepsCount);
		mCircleProgressSports.setInnerProgress(mCaloriesCount);
		String walk = String.format(mStrSteps, mWalkSteps);
		mTxtWalk.setText(walk);
		String run = String.format(mStrSteps, mRunSteps);
		mTxtRun.setText(run);
		mTxtCaloriesAbout.setText(CaloriesUtils.getCaloriesAboutFood(mContext,
				mCaloriesCount));
		if (mStepsCount == 0) {
			String distance = String.format(mStrSportsDistance, 0);
			mTxtSportsDistance.setText(distance);
		} else {
			String distance = String.format(mStrSportsDistance,
					Utils.getDistance(mStepsCount));
			mTxtSportsDistance.setText(distance);
		}
	}

	/**
	 * Sums mList into total, walk and run steps and derives calories. Type 2 counts as walk and
	 * type 1 as run; any other type adds to the total only. Example: records of 300 steps of type
	 * 2 and 200 steps of type 1 give mStepsCount 500, mWalkSteps 300, mRunSteps 200, and calories
	 * of getWalkCalories(300) plus getRunCalories(200).
	 */
	private void computeSportsCount() {
		mStepsCount = 0;
		mCaloriesCount = 0;
		int size = 0;
		if (mList != null) {
			size = mList.size();
		}
		int walkSteps = 0;
		int runSteps = 0;
		for (int i = 0; i < size; i++) {
			StepsInfo info = mList.get(i);
			int steps = info.getSteps();
			mStepsCount = mStepsCount + steps;
			int type = info.getSportsType();
			if (type == 2) {
				walkSteps = walkSteps + steps;
			} else if (type == 1) {
				runSteps = runSteps + steps;
			}
		}

		int walkCalories = Utils.getWalkCalories(walkSteps);
		mWalkSteps = walkSteps;
		mRunSteps = runSteps;
		int runCalories = Utils.getRunCalories(runSteps);
		mCaloriesCount = walkCalories + runCalories;
	}

	/**
	 * Formats the current moment as yyyyMMdd in the default time zone. parseSteps builds dates in
	 * the same shape from the band's year, month and day, so the two can be compared as strings.
	 */
	private String getCurDate() {
		Calendar ca = Calendar.getInstance();
		Date date = ca.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strDate = formatter.format(date);
		return strDate;
	}

	/**
	 * Reads the band's step collections after a sync packet completes. For each of 15 indices it
	 * asks for type 2 and then type 1 data, and parseSteps puts every valid record into mAllList
	 * and today's records into mList. Both lists are sorted before the DB insert, whose
	 * insert_steps result continues in onTaskResult.
	 */
	private void asyncStepsInfo() {
		mAllList = new ArrayList<>();
		mList = new ArrayList<>();
		String date = getCurDate();
		Log.d(TAG, "asyncStepsInfo date: " + date);
		for (int i = 0; i < 15; i++) {
			Pedometer pedometer = mBtManager.getSportCollectionInfo(i, 2);
			int[] walkSteps = pedometer.getSteps();
			parseSteps(mAllList, pedometer, walkSteps, 2, date);
			pedometer = mBtManager.getSportCollectionInfo(i, 1);
			int[] runSteps = pedometer.getSteps();
			parseSteps(mAllList, pedometer, runSteps, 1, date);
		}


		// When the band returned no records at all, a single zero-step record dated today is
		// inserted instead, leaving mList with that one entry.
		if (!mAllList.isEmpty()) {
			Collections.sort(mAllList, mListSort);
			if (!mList.isEmpty()) {
				Collections.sort(mList, mListSort);
			}
			mDBTaskUtils.insertSteps("insert_steps", mAllList, -1, this);
		} else {
			mList.clear();
			StepsInfo info = new StepsInfo();
			long dateL = Utils.getTimeMilliss(getCurDate());
			info.setDate(dateL);
			info.setSteps(0);
			mList.add(info);
			mDBTaskUtils.insertSteps("insert_steps", mList, -1, this);
		}
	}
	
	/**
	 * Reads five alarm slots from the band and rebuilds the stored alarm list from the slots whose
	 * state is non-zero. The event time is minutes since midnight; for example, 7:30 gives 450.
	 */
	private void syncWorkAlarmInfo() {
		ArrayList<EventAlarmInfo> alarmList = new ArrayList<EventAlarmInfo>();
		Alarm []workAlarm = new Alarm[5]; 
		for (int i = 0; i < 5; i++) {
			workAlarm[i] = mBtManager.getWorkAlarm(i);
			if (workAlarm[i].getState() != 0) {
				EventAlarmInfo alarmInfo = new EventAlarmInfo();
				
				int eventTime = workAlarm[i].getHour() * 60 + workAlarm[i].getMin();
				String eventName = workAlarm[i].getTitle();
				int repeat = workAlarm[i].getRepeatDay();
				StringBuilder builder = new StringBuilder();  
				// day 0 is bit 6 of the repeat mask, days 1-6 are bits 0-5
				for (int j = 0; j < 7; j++) {
					// Example: repeat 0x41 sets bits 6 and 0, so j 0 and j 1 match and the string
					// is "0;1;". Only j 6 is written without a trailing separator, so 0x60 gives
					// "0;6".
					int temp = j == 0 ? 0x40 : (0x0 + (0x01 << (j - 1)));
					if ((repeat & temp) != 0) {
						builder.append(j);
						if (j != 6) {
							builder.append(";");
						}
					}
				}
				alarmInfo.setEventTime(eventTime);
				alarmInfo.setEventName(eventName);
				alarmInfo.setRepeatDays(builder.toString());
				alarmList.add(alarmInfo);
	        }
		}
		Utils.importEventAlarmInfoToDB(mContext, alarmList);
	}

	/**
	 * Orders step records by date, then by start time, both ascending; it casts to StepsInfo, so
	 * it only suits lists of that type.
	 */
	private Comparator mListSort = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			StepsInfo s1 = (StepsInfo) o1;
			StepsInfo s2 = (StepsInfo) o2;
			int difDate = s1.getDate() > s2.getDate() ? 1 : s1.getDate() < s2.getDate() ? -1 : 0;
			if (difDate == 0) {
				difDate = s1.getStartTime() < s2.getStartTime() ? -1
						: s1.getStartTime() > s2.getStartTime() ? 1 : 0;
			}
			return difDate;
		}
	};

	/**
	 * Turns one pedometer array into records. Index i is a 30-unit slot from i*30 to i*30+29, so
	 * index 3 gives 90 to 119. Entries with non-positive steps, year, month or day are skipped,
	 * and IsAsync is set to 0. Records dated today also go into mList, which callers reset first.
	 */
	private void parseSteps(List<StepsInfo> list, Pedometer pedometer, int[] steps,
			int type, String curDate) {
		int length = steps.length;
		Log.d(TAG, "type: " + type);
		for (int i = 0; i < length; i++) {
			int step = steps[i];
			int year = pedometer.getYear();
			int month = pedometer.getMonth();
			int day = pedometer.getDay();
			Log.d(TAG, "*****************");
			Log.d(TAG, "year: " + year);
			Log.d(TAG, "month: " + month);
			Log.d(TAG, "day: " + day);
			Log.d(TAG, "step: " + step);

			if (step > 0 && year > 0 && month > 0 && day > 0) {
				StepsInfo info = new StepsInfo();
				String date = new StringBuilder(String.valueOf(year))
						.append(formart(month)).append(formart(day)).toString();
				Log.d(TAG, "date: " + date);
				long dateL = Utils.getTimeMilliss(date);
				info.setDate(dateL);
				info.setStartTime(i * 30);
				info.setEndTime(i * 30 + 29);
				Log.d(TAG, "type: " + type);
				Log.d(TAG, "startTime: " + info.getStartTime());
				Log.d(TAG, "endTime: " + info.getEndTime());
				Log.d(TAG, "*****************");
				info.setSportsType(type);
				info.setSteps(step);
				info.setIsAsync(0);
				list.add(info);
				if (date.equals(curDate)) {
					mList.add(info);
				}
				
			}

		}

	}

	/**
	 * Zero-pads to two digits: 7 becomes "07" and 12 stays "12".
	 */
	private String formart(int data) {
		return data < 10 ? "0" + String.valueOf(data) : String.valueOf(data);
	}

	/**
	 * The sleep circle's maximum is deep plus light minutes, so each arc is drawn as a share of
	 * that total; with no sleep data all three values are 0.
	 */
	private void setSleepProgress() {
		computeSleepCount();
		int max = mDeepSleepMinute + mLighSleeptMinute;
		mCircleProgressSleep.setMaxProgress(max);
		mCircleProgressSleep.setLightProgress(mLighSleeptMinute);
		mCircleProgressSleep.setDeepProgress(mDeepSleepMinute);
	}

	private int mDeepSleepMinute;
	private int mLighSleeptMinute;

	/**
	 * Adds end minus start for type 1 to deep sleep and for type 2 to light sleep. Other types are
	 * ignored, and a null list gives zeros.
	 */
	private void computeSleepCount() {
		int size = 0;
		if (mSleepList == null) {
			size = 0;
		} else {
			size = mSleepList.size();
		}
		int deepSleepMinute = 0;
		int lightSleepMinute = 0;
		mDeepSleepMinute = 0;
		mLighSleeptMinute = 0;
		for (int i = 0; i < size; i++) {
			SleepInfo info = mSleepList.get(i);
			if (info.getSleepType() == 1) {
				deepSleepMinute = deepSleepMinute + info.getEndTime()
						- info.getStartTime();
			} else if (info.getSleepType() == 2) {
				lightSleepMinute = lightSleepMinute + info.getEndTime()
						- info.getStartTime();
			}
		}

		mDeepSleepMinute = deepSleepMinute;
		mLighSleeptMinute = lightSleepMinute;
	}

	/**
	 * Clears both dots before onPageSelected marks the current one.
	 */
	private void initPointView() {
		for (int i = 0; i < 2; i++) {
			mImgPoint[i].setImageResource(R.drawable.point_unsel);
		}
	}

	/**
	 * Re-animates a page only when scrolling settles on a page different from mLastPageNum;
	 * pageNum comes from onPageSelected.
	 */
	private final class ViewPagerOnChangeListener implements
			ViewPager.OnPageChangeListener {
		private int pageNum;
		private boolean isScrolling;

		@Override
		public void onPageScrollStateChanged(int arg0) {
			Log.d(TAG, "onPageScrollStateChanged arg0: " + arg0);
			// State 0 is ViewPager's idle state; any other state counts as scrolling.
			if (arg0 != 0) {
				isScrolling = true;
			} else {
				isScrolling = false;
			}
			if (!isScrolling) {
				if (pageNum != mLastPageNum) {
					mLastPageNum = pageNum;
					if (pageNum == 0) {
						mCircleProgressSports.resetAnimaProgress();
						setSportsProgress();
					} else if (pageNum == 1) {
						mCircleProgressSleep.resetAnimaProgress();
						setSleepProgress();
					}
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			Log.d(TAG, "onPageSelected arg0: " + arg0);
			pageNum = arg0;
			Utils.setCurPage(pageNum);
			initPointView();
			// arg0 indexes mImgPoint, which holds two dots.
			mImgPoint[arg0].setImageResource(R.drawable.point_sel);
		}
	}

	/**
	 * The sports circle, the day view and the month counter do nothing while a sync runs; the
	 * sleep circle and the prompt buttons stay active.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.month_counter:
			if (!mIsAsyncing) {
				jumpToMonthCounterActivity();
			}
			break;
		case R.id.day_view:
			if (!mIsAsyncing) {
				jumpToDetailActivity(0);
			}

			break;
		case R.id.circle_progress_sleep:
			jumpToDetailActivity(1);
			break;
		case R.id.circle_progress_sports:
			if (!mIsAsyncing) {
				jumpToDetailActivity(0);
			}
			break;
		case R.id.view_settings:
			jumpToBleSettingsActivity();
			break;
		case R.id.view_ignore:
			mViewPrompt.startAnimation(mPromptOutAnimation);
			mViewPrompt.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Request code 1000 comes back to onActivityResult, which only logs it.
	 */
	private void jumpToBleSettingsActivity() {
		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, 1000);
	}

	/**
	 * FeaturesFragmentActivity receives index 7 and the tab to open; onClick passes 0 for the
	 * sports views and 1 for the sleep circle.
	 */
	private void jumpToDetailActivity(int position) {
		Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("index", 7);
		intent.putExtra("tab", position);
		mContext.startActivity(intent);
	}

	/**
	 * Opens FeaturesFragmentActivity with index 8 and no tab extra.
	 */
	private void jumpToMonthCounterActivity() {
		Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("index", 8);
		mContext.startActivity(intent);
	}

	/**
	 * Pages are the views in mViews, matched to pager items by identity. instantiateItem adds a
	 * view to the pager and destroyItem removes the same view.
	 */
	private class SmartWearPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mViews == null ? 0 : mViews.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position), 0);
			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	private ViewPager mViewPager;

	/**
	 * mApkFileName and mIsApkDownloadDone hold an app package that finished downloading during a
	 * band upgrade. Its install waits until the upgrade completes or fails, Bluetooth turns off or
	 * the link drops; each of those paths calls jumpInstallUi and then clears both fields.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		private String mApkFileName;
		private boolean mIsApkDownloadDone;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			if (action
					.equals("com.velmeno.smartwear.SPP_STATE_CHANGED")) {
				boolean isBleConnected = intent.getBooleanExtra(
						"spp_state", false);
				Log.d(TAG, "isBleConnected: " + isBleConnected);
				Log.d(TAG, "isAsyncing: " + mPullToRefreshLayout.getIsAsyncing());
				// A pending upgrade confirmation turns the next connect into a fresh sync, but
				// only when no sync is running; the sliding menu is closed first if it is open.
				if (mIsAsyncUpdate) {
					if (isBleConnected
							&& !mPullToRefreshLayout.getIsAsyncing()) {
						if (mSlidingMenu.isMenuShowing()) {
							mSlidingMenu.showContent();
						}
						autoRefresh();
						mIsAsyncUpdate = false;
					}
				}
				setBleConnectedPrompt(isBleConnected);
				mOnFragmentUpddateCallback.onLeftFragmentUpdate();
			} else if (action
					.equals("com.velmeno.smartwear.SPP_PACKET_COMPLETED")) {
				String type = intent
						.getStringExtra("packet");
				Log.d(TAG, "packet type: " + type);
				if (type != null) {
					// End of a sync: steps and alarms are read from the band, the band firmware
					// check runs if this was an auto refresh, and the refresh finishes with code
					// 0.
					if (type.equals("sync")) {
						mOnFragmentUpddateCallback.onLeftFragmentUpdate();
						asyncStepsInfo();
						syncWorkAlarmInfo();
						requestCheckNewBand();
						mPullToRefreshLayout.refreshFinish(0);
					} else if (type.equals("factory")) {
						mProgressDialog.dismiss();
                        mHandler.obtainMessage(Utils.RESET_FACTORY_DIALOG_SHOW).sendToTarget();
					} else if (mIsSettingPersonInfo) {
						if (type.equals("person")) {
							int height = mBtManager.getPersonInfo().getHeight();
							int weight = mBtManager.getPersonInfo().getWeight();
							int target = mBtManager.getPersonInfo()
									.getSportPlan();
							Log.d(TAG, "height = " + height + " , weight = "
									+ weight + " , target = " + target);
							socketSyncDeviceInfo();
						}
					}
				}
				
			} else if (action
					.equals("com.velmeno.smartwear.SPP_PACKET_FAILED")) {
				String type = intent
						.getStringExtra("packet");
				Log.d(TAG, "packet type: " + type);
				if (type != null) {
					// When the sync packet fails, today's steps are reloaded from the DB instead,
					// and the query_steps result finishes the refresh with code 1.
					if (type.equals("sync")) {
						mOnFragmentUpddateCallback.onLeftFragmentUpdate();
						mList = new ArrayList<>();
						mDBTaskUtils.querySteps("query_steps",
								mList, mDate, 1, HomeFragment.this);
						requestCheckNewBand();
					} else if (type.equals("factory")) {
						mProgressDialog.dismiss();
					} else if (mIsSettingPersonInfo) {
						if (type.equals("person")) {
							socketSyncDeviceInfo();
						}
					}
				}
			} else if (action
                    .equals("com.velmeno.smartwear.BT_REMOTE_UPGRADE_COMPLETED")) {
                // jumpInstallUi runs before the band entry leaves the download queue, so it takes
                // its band-queued branch and installs a waiting package.
                mHandler.obtainMessage(Utils.UPGRADE_SUCCESS).sendToTarget();
                Utils.deleteBandFile();
                jumpInstallUi(mApkFileName, mIsApkDownloadDone);
                Utils.removeDownloadQueue("b_check_newestband");
                mApkFileName = "";
                mIsApkDownloadDone = false;
            } else if (action
                    .equals("com.velmeno.smartwear.BT_REMOTE_UPGRADE_FAILED")) {
                // The band entry stays queued on failure, so jumpInstallUi can still install a
                // downloaded package.
                mHandler.obtainMessage(Utils.UPGRADE_FAIL).sendToTarget();
                Toast.makeText(mContext, R.string.upgrade_fail,
                        Toast.LENGTH_SHORT).show();
                jumpInstallUi(mApkFileName, mIsApkDownloadDone);
                mApkFileName = "";
                mIsApkDownloadDone = false;
            } else if (action.equals("com.android.action.apk.DOWNLOAD_DONE")) {
                String fileName = intent
                        .getStringExtra("file_name");
                Log.d(TAG, "fileName: " + fileName);
                // During a band upgrade the package is kept for later; otherwise only its queue
                // entry is removed.
                if (Utils.mDownloadQueue.contains("b_check_newestband")) {
                    mApkFileName = fileName;
                    mIsApkDownloadDone = true;
                } else {
                    // NotificationUtils has opened the installer already
                    Utils.removeDownloadQueue("b_check_newestapk");
                }
            } else if (action.equals("com.android.action.band.DOWNLOAD_DONE")) {
                // A forced firmware update starts at once if the link is ready and both batteries
                // allow it. An optional one asks the user through UpgradePromptDialog, whose
                // choice comes back in onUpgrade.
                if (mIsMustUpgrade) {
                    if (mBtManager.isSppReady() && !isLowBattery()) {
                        remoteUpgrade();
                    }
                } else {
					mDialog = new UpgradePromptDialog(mContext, "b_check_newestband",
							HomeFragment.this);
                    mDialog.show();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED
                    .equals(action)) {
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Bluetooth turning off, like the link dropping below, closes the progress dialog
                // and releases any waiting app package.
                if (state == BluetoothAdapter.STATE_OFF) {
                    mProgressDialog.dismiss();
                    jumpInstallUi(mApkFileName,
                            mIsApkDownloadDone);
                    mApkFileName = "";
                    mIsApkDownloadDone = false;
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
                    .equals(action)) {
                int state = intent
                        .getIntExtra(
                                BluetoothAdapter.EXTRA_CONNECTION_STATE,
                                BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                    mProgressDialog.dismiss();
                    jumpInstallUi(mApkFileName,
                            mIsApkDownloadDone);
                    mApkFileName = "";
                    mIsApkDownloadDone = false;
                }
            } else if (action.equals("com.android.action.band.RESET_FACTORY")) {
                // The progress dialog stays up until a factory packet completes or fails.
                mProgressDialog.show(R.string.reset_factory_dialog);
                mBtManager.socketRequestFactoryReset();
			} else if (action.equals("com.velmeno.smartwear.SPP_AUTO_REPORT_BATTERY")) {
				// -1 marks a missing level, and such reports are not forwarded to the host.
				int level = intent.getIntExtra("level", -1);
				String strLevel = "";
				try {
					strLevel = String.valueOf(level);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (level != -1) {
					boolean isCharging = intent.getBooleanExtra("charging", false);
					mOnFragmentUpddateCallback.onBatteryChanged(strLevel, isCharging);
				}
			} else if (action.equals("com.android.action.band.LOCAL_UPGRADE")) {
				// Local and user upgrades share the same guards: a ready link and enough battery
				// on both the phone and the band.
				if (mBtManager.isSppReady() && !isLowBattery()) {
					remoteLocalUpgrade();
				}
			} else if (action.equals("com.android.action.band.USER_UPGRADE")) {
				if (mBtManager.isSppReady() && !isLowBattery()) {
					remoteUpgrade();
				}
			}
		}
	};



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode: " + requestCode);
		Log.d(TAG, "resultCode: " + resultCode);
	}

	/**
	 * Entry point of a refresh: it locks clicks and sliding, then loads the stored user info into
	 * mInfo. The DB answers with query_user_info or query_user_info_fail in onTaskResult.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout arg0) {
		Log.d(TAG, "onRefresh.");
		mIsAsyncing = true;
		setSlidingEnable(false);
		mPullToRefreshLayout.setIsAsyncing(true);
		mDBTaskUtils.queryUserInfo("query_user_info", mInfo, this);
	}

	/**
	 * Clears the person-info flag first, so later person packets are ignored. With a ready link
	 * the band is asked to sync and the packet result arrives in mReceiver; without one, today's
	 * steps come from the DB and the refresh finishes through query_steps.
	 */
	private void socketSyncDeviceInfo() {
		mIsSettingPersonInfo = false;
		if (mBtManager.isSppReady()) {
			mBtManager.socketSyncDeviceInfo();
		} else {
			mList = new ArrayList<>();
			mDBTaskUtils.querySteps("query_steps",
					mList, mDate, 1, this);
		}
	}

	/**
	 * Sends height, weight and the saved step goal (default 10000) to the band, and sets
	 * mIsSettingPersonInfo so the person packet result continues the sync. With no user info or no
	 * link it falls back to the DB query of today's steps.
	 */
	private void socketRequestSetPersonInfo() {
		if (mInfo != null && mBtManager.isSppReady()) {
			mIsSettingPersonInfo = true;
			int height = mInfo.getHeight();
			int weight = mInfo.getWeight();
			Log.d(TAG, "height: " + height);
			Log.d(TAG, "weight: " + weight);
			PersonInfo info = new PersonInfo();
			info.setHeight(height);
			info.setWeight(weight);
			int target = Utils.getValueFromSharedpreference(mContext,
					"steps_target", 10000);
			Log.d(TAG, "target: " + target);
			info.setSportPlan(target);
			mBtManager.socketRequestSetPersonInfo(info);
		} else {
			mList = new ArrayList<>();
			mDBTaskUtils.querySteps("query_steps",
					mList, mDate, 1, this);
		}
	}

	/**
	 * The disconnect prompt stays hidden during a remote upgrade even when the link is down. When
	 * it is shown, the saved serial number is reloaded and the slide-in animation plays.
	 */
	private void setBleConnectedPrompt(boolean isconnected) {
		Log.d(TAG, "setBleConnectedPrompt isSppReady: " + mBtManager.isSppReady());
		if (isconnected || mBtManager.isRemoteUpgrading()) {
			mViewPrompt.setVisibility(View.GONE);
		} else {
			Utils.mSerialNumber = Utils.getValueFromSharedpreference(mContext,
					"serialumber", "");
			Log.d(TAG, "Utils.mSerialNumber: " + Utils.mSerialNumber);
			mViewPrompt.setVisibility(View.VISIBLE);
			if (mViewPrompt.getVisibility() == View.VISIBLE) {
				mViewPrompt.startAnimation(mPromptInAnimation);
			}
		}
	}

	/**
	 * Leaves the syncing state and redraws both circles from the current lists. The sports maximum
	 * uses the saved goal and the walking calories for that goal; a goal of 0 keeps the previous
	 * maximum.
	 */
	@Override
	public void onRefreshCompleted(PullToRefreshLayout arg0) {
		Log.d(TAG, "onRefreshCompleted.");
		mIsAsyncing = false;
		setSlidingEnable(true);
		mPullToRefreshLayout.setIsAsyncing(false);
		int target = Utils.getValueFromSharedpreference(mContext, "steps_target", 10000);
		int maxCaloriesProgress = Utils.getWalkCalories(target);
		if (target != 0) {
		    mCircleProgressSports.setMaxProgress(target, maxCaloriesProgress);
		}
		mCircleProgressSports.resetAnimaProgress();
		setSportsProgress();
		mCircleProgressSleep.resetAnimaProgress();
		setSleepProgress();
		setBleConnectedPrompt(mBtManager.isSppReady());
	}

	/**
	 * Does nothing until setSlidingMenu has been called.
	 */
	private void setSlidingEnable(boolean isSlidingEnable) {
		if (mSlidingMenu != null) {
			mSlidingMenu.setSlidingEnabled(isSlidingEnable);
		}
	}

	public void setCallback(OnFragmentUpddateCallback callback) {
        mOnFragmentUpddateCallback = callback;
    }

	/**
	 * Implemented by the host. onLeftFragmentUpdate follows SPP state and sync packet results,
	 * onRightFragmentUpdate follows storing user info, and onBatteryChanged receives the band's
	 * battery level as text with its charging flag.
	 */
	public interface OnFragmentUpddateCallback {
		void onRightFragmentUpdate();
		void onLeftFragmentUpdate();
		void onBatteryChanged(String battery, boolean isCharging);
	}

	private void resetSleepTimeCount() {
		mDeepSleepTimeCount = 0;
		mLightSleepTimeCount = 0;
		mAwakeTimeCount = 0;
	}

	/**
	 * Like computeSleepCount but feeds the sleep list adapter, and it also counts type 3 entries;
	 * each of those adds one rather than a duration.
	 */
	private void setSleepTimeCount() {
		resetSleepTimeCount();
		int size = 0;
		if (mSleepList == null) {
			size = 0;
		} else {
			size = mSleepList.size();
		}
		for (int i = 0; i < size; i++) {
			SleepInfo info = mSleepList.get(i);
			int type = info.getSleepType();
			if (type == 1) {
				mDeepSleepTimeCount = mDeepSleepTimeCount + info.getEndTime()
						- info.getStartTime();
			} else if (type == 2) {
				mLightSleepTimeCount = mLightSleepTimeCount + info.getEndTime()
						- info.getStartTime();
			} else if (type == 3) {
				mAwakeTimeCount++;
			}
		}
	}

	/**
	 * These two callbacks keep the refresh layout informed while the drawer is being dragged, so
	 * it can tell a drawer drag from a pull.
	 */
	@Override
	public void onScrollEnded() {
		Log.d(TAG, "onScrollEnded.");
		mPullToRefreshLayout.setSlidingDrawerScrolling(false);
	}

	@Override
	public void onScrollStarted() {
		Log.d(TAG, "onScrollStarted.");
		mPullToRefreshLayout.setSlidingDrawerScrolling(true);
	}

	/**
	 * The collapse arrow shows only while the drawer is open, and the refresh layout is told the
	 * drawer state.
	 */
	@Override
	public void onDrawerClosed() {
		Log.d(TAG, "onDrawerClosed.");
		mArrowLayout.setVisibility(View.GONE);
		mPullToRefreshLayout.setSlidingDrawerOpen(false);
	}

	@Override
	public void onDrawerOpened() {
		Log.d(TAG, "onDrawerOpened.");
		mArrowLayout.setVisibility(View.VISIBLE);
		mPullToRefreshLayout.setSlidingDrawerOpen(true);
	}

	/**
	 * Caches the four widgets of a drawer row in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		private ImageView stepsTypeIcon;
		private TextView stepsTimeCount;
		private TextView stepsDescription;
		private TextView stepsTime;
	}

	/**
	 * Lists mList newest first. getCount stores the size that getView uses to reverse positions,
	 * so getView relies on getCount having run for the current data; notifyDataSetChanged after
	 * insert_steps refreshes it.
	 */
	private class SlidingDrawerAdapter extends BaseAdapter {
		private int size;

		@Override
		public int getCount() {
			size = mList == null ? 0 : mList.size();
			return size;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				view = inflater.inflate(R.layout.sliding_drawer_listview_item,
						null);
				holder = new ViewHolder();
				holder.stepsTypeIcon = (ImageView) view
						.findViewById(R.id.steps_type_icon);
				holder.stepsTimeCount = (TextView) view
						.findViewById(R.id.steps_time_count);
				holder.stepsDescription = (TextView) view
						.findViewById(R.id.steps_description);
				holder.stepsTime = (TextView) view.findViewById(R.id.steps_time);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Reverses the order of the date-and-time sorted list: with 3 records, position 0
			// shows index 2.
			StepsInfo info = mList.get(size - 1 - position);
			if (info != null) {
				int startTime = info.getStartTime();
				int endTime = info.getEndTime();
				// For a slot built by parseSteps, end minus start is 29, which getTime formats as
				// minutes.
				int time = Math.abs(endTime - startTime);
				int type = info.getSportsType();
				int steps = info.getSteps();
				// The description format receives steps, a fixed 0 and calories, in that order.
				int calories = Utils.getCalories(info);
				StringBuilder sb = new StringBuilder();
				if (type == 1) {
					holder.stepsTypeIcon.setImageResource(R.drawable.main_time_line_icon_run);
					sb.append(mStrStepsRun);
				} else {
					holder.stepsTypeIcon.setImageResource(R.drawable.main_time_line_icon_walk);
					sb.append(mStrStepsWalk);
				}
				String strTime = getTime(time);
				sb.append(strTime);
				holder.stepsTimeCount.setText(sb.toString());
				String description = String.format(mStepsDiscription, steps, 0,
						calories);
				holder.stepsDescription.setText(description);
				String strStartTime = Utils.getGraduateTime(startTime);
				String strEndTime = Utils.getGraduateTime(endTime);
				holder.stepsTime.setText(strStartTime + "-" + strEndTime);
			}

			return view;
		}
	}

	/**
	 * Splits a count into hours and a remainder by 60: 29 uses the minutes format with 29, and 150
	 * uses the hour format with 2 and 30.
	 */
	private String getTime(int time) {
		String strTime = "";
		int hour = time / 60;
		int minutes = time % 60;
		if (hour > 0) {
			strTime = String.format(mStepsHourMinutes, hour, minutes);
		} else {
			strTime = String.format(mStepsMinutes, minutes);
		}
		return strTime;
	}

	/**
	 * Routes DB task results by id to the next step. insert_steps asks the server for its last
	 * step date, which leads to onAsyncNewDate and the upload; query_user_info sends person info
	 * to the band, and its failure fetches that info from the server. Unlisted ids finish the
	 * refresh with code 1 when today's steps or the sleep list is empty.
	 */
	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG, "onTaskResult taskId: " + taskId);
		int size = 0;
		if (mList == null) {
			size = 0;
		} else {
			size = mList.size();
		}
		int sleepSize = 0;
		if (mSleepList == null) {
			sleepSize = 0;
		}else {
			sleepSize = mSleepList.size();
		}
		if (taskId.equals("insert_steps_fail")) {
			mPullToRefreshLayout
				.refreshFinish(1);
		} else if (taskId.equals("insert_sleep_fail")) {
			
		} else if (taskId
				.equals("query_steps")) {
			mPullToRefreshLayout
					.refreshFinish(1);
		} else if (taskId
				.equals("insert_steps")) {
			// Starts the upload chain: the reply arrives in onAsyncNewDate, and async_steps then
			// sends the collected records.
			mRequestManager.requesetGetStepDate();
			mSlidingDrawerAdapter.notifyDataSetChanged();
		} else if (taskId
				.equals("insert_sleep")) {
			setSleepTimeCount();
			mSleepTimeAdapter.update(mDeepSleepTimeCount, mLightSleepTimeCount,
					mAwakeTimeCount);
		} else if (taskId
				.equals("query_user_info")) {
			socketRequestSetPersonInfo();
		} else if (taskId
				.equals("query_user_info_fail")) {
			mInfo = new UserInfo();
			mRequestManager.requestGetPersonalInfo(mInfo);
		} else if (taskId
				.equals("insert_user_info")) {
			mOnFragmentUpddateCallback.onRightFragmentUpdate();
		} else if (taskId.equals("async_steps")) {
			mRequestManager.requestRecordSteps(mAsyncStepsInfoList);
		} else if (taskId.equals("async_steps_fail")) {
		} else {
			if (size == 0) {
				mPullToRefreshLayout
				.refreshFinish(1);
			} else {
				if (sleepSize == 0) {
					mPullToRefreshLayout
					.refreshFinish(1);
				}
			}
		}
	}

	/**
	 * Handles the server's answer to an app or band version check, and for a band check stores the
	 * version and the force flag. While no download is queued it first looks for work already
	 * done: a matching app version ends here, a matching downloaded app package prompts for
	 * install, and with a ready link a matching firmware ends here while a matching firmware file
	 * prompts or upgrades at once. Anything left downloads directly when forced or opens
	 * UpdateDialog when optional.
	 */
	@Override
	public void onDownloadResults(int isForceUpgrade, long packageSize,
			String webVersion, String desc, String fun, String serverPath,
			String localPath, String mBandApkModel) {
		Log.d(TAG, "request: " + fun);
		Log.d(TAG, "mustUpgrade: " + isForceUpgrade);
        Log.d(TAG, "fileName: " + serverPath);
        Log.d(TAG, "filePath: " + localPath);
        Log.d(TAG, "verno: " + webVersion);
        String versionCode = webVersion.trim();
        String versionName = Utils.getVersionName(mContext);
        String apkFileVersionName = Utils.getApkFileVersionName(mContext);
        Log.d(TAG, "versionName: " + versionName);
        Log.d(TAG, "apkFileVersionName: " + apkFileVersionName);
        if (fun.equals("b_check_newestband")) {
            Utils.mFirmVision = versionCode;
            mIsMustUpgrade = isForceUpgrade == 1 ? true : false;
        }
        if (Utils.mDownloadQueue.isEmpty()) {
            if (fun.equals("b_check_newestapk")) {
                if (TextUtils.isEmpty(apkFileVersionName)) {
                    mIsInstalled = false;
                } else {
                    // Example: running version 1.2, server 1.3 and a downloaded package of 1.3 set
                    // mIsInstalled, so the prompt offers the existing package instead of
                    // downloading again.
                    if (!versionName.equals(versionCode)
                            && apkFileVersionName.equals(versionCode)) {
                        mIsInstalled = true;
                    }
                }
            }
            // Taken for app checks and for band checks without a ready link; band checks without a
            // link fall through to the download below.
            if (!(mBtManager.isSppReady() && fun
                    .equals("b_check_newestband"))) {
                if (fun.equals("b_check_newestapk")) {
                    if (versionName.equals(versionCode)) {
                        return;
                    } else {
                        if (mIsInstalled) {
							mDialog = new UpgradePromptDialog(mContext, "b_check_newestapk",
									this);
                            mDialog.show();
                            return;
                        }
                    }
                }
            } else {
                if (mBtManager.isSppReady()) {
                    String version = mBtManager.getDeviceFirmwareVersion()
                            .trim();
                    if (!TextUtils.isEmpty(version)) {
                        if (version.equals(versionCode)) {
                            return;
                        }
                    }
                }
                String firmVersion = Utils.getValueFromSharedpreference(mContext,
                        "update_firm_version", "").trim();
                Log.d(TAG, "firmVersion: " + firmVersion);
                // The firmware file counts only when its saved version equals the server's.
                if (Utils.isBandUpgradeExists()
                        && !TextUtils.isEmpty(firmVersion) && firmVersion.equals(versionCode)) {
                    if (TextUtils.isEmpty(apkFileVersionName)) {
                        mIsInstalled = false;
                    } else {
                        if (!versionName.equals(versionCode)
                                && apkFileVersionName.equals(versionCode)) {
                            mIsInstalled = true;
                        }
                    }
                    if (isForceUpgrade == 0) {
						mDialog = new UpgradePromptDialog(mContext,
								"b_check_newestband", this);
						mDialog.show();
						return;
					} else {
						if (!isLowBattery()) {
							remoteUpgrade();
						}
						return;
					}
                }
            }
        }
        // Values other than 0 or 1 do nothing here.
        if (isForceUpgrade == 1) {
            mRequestManager.requestDownloadFile(packageSize, fun, serverPath,
                    localPath, mBandApkModel, versionCode);
        } else if (isForceUpgrade == 0) {
            UpdateDialog dialog = new UpdateDialog(mContext, packageSize, desc,
                    fun, serverPath, localPath, mBandApkModel, versionCode);
            dialog.show();
        }
    }

	@Override
	public void onTaskPrepare() {
	}

	@Override
	public void onPreExecute() {
	}

	/**
	 * The personal info request used mInfo as its target. On success mInfo is sent to the band and
	 * stored, and the insert_user_info result then updates the host's right fragment.
	 */
	@Override
	public void onSuccess(String request) {
		Log.d(TAG, "onSuccess request: " + request);
		if (request.equals("b_get_personal_info")) {
			int userid = Utils.getValueFromSharedpreference(mContext,
					"userid", -1);
			Log.d(TAG, "userid: " + userid);
			socketRequestSetPersonInfo();
			mDBTaskUtils.insertUserInfo("insert_user_info", mInfo, this);
		} else if (request.equals("b_record_steps")) {
		}
		
	}

	@Override
	public void onFailure() {
	}

	/**
	 * If the server lookup fails, the sync goes on without setting person info.
	 */
	@Override
	public void onFailure(String request) {
		Log.d(TAG, "onFailure request: " + request);
		if (request.equals("b_get_personal_info")) {
			socketSyncDeviceInfo();
		}
	}

	@Override
	public void onCance() {
	}

	/**
	 * With an empty date, the previous mAsyncStepsDate (initially -1) is used. The DB then
	 * collects records from that date and hour into a fresh list and answers with async_steps.
	 */
	@Override
	public void onAsyncNewDate(String request, String date, int hour) {
		Log.d(TAG, "onAsyncNewDate request: " + request);
		Log.d(TAG, "date: " + date);
		if (request.equals("b_get_step_date")) {
			if (!TextUtils.isEmpty(date)) {
				String time = Utils.getGraduateTime(hour);
				Log.d(TAG, "time: " + date + " " + time);
				mAsyncStepsDate = Utils.getParseDate(date);
			}
			Log.d(TAG, "mAsyncStepsDate: " + mAsyncStepsDate);
			mAsyncStepsInfoList = new ArrayList<>();
			mDBTaskUtils.asyncStepsInfo("async_steps", mAsyncStepsInfoList, 
					mAsyncStepsDate, hour, this);
		}
	}

	/**
	 * Called from UpgradePromptDialog: the app choice opens the installer, and any other request
	 * starts the band upgrade when the link and both batteries allow it.
	 */
	@Override
	public void onUpgrade(String request) {
		if (request.equals("b_check_newestapk")) {
			Utils.jumpToInstallUI(mContext);
		} else {
			if (mBtManager.isSppReady() && !isLowBattery()) {
				remoteUpgrade();
			}
		}
	}

}
