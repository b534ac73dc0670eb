package com.velmeno.smartwear.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.RtcTime;

/**
 * SPP 协议回复包管理
 */
public class SmartDeviceAnswerManager implements SmartDeviceAnswer.Callbacks {

    /**
     * Log tag for the warning written when a sport record's index is out of range.
     */
    private static final String TAG = "SmartDeviceAnswerManager";

    private static final boolean DEBUG = false;

    /*
     * DeviceRequest: com.velmeno.smartwear.bluetooth.spp.protocol.SmartDeviceRequestManager
     * DeviceAnswer: com.velmeno.smartwear.bluetooth.spp.protocol.SmartDeviceAnswerManager
     */
/** Device Information */
    // Device Manufacturer
    protected String mDeviceManufacturer = null;
    // Device Category
    protected String mDeviceCategory = null;
    // Device Model
    protected String mDeviceModel = null;
    // Device Serial Number
    protected String mDeviceSerialNumber = null;
    // Device BT Address
    protected String mDeviceBtAddress = null;
    // Device Battery Level
    protected String mDeviceBatteryLevel = null;
    // Device Firmware Version
    protected String mDeviceFirmwareVersion = null;
    // Device Total Capability
    protected String mDeviceTotalCapability = null;
    // Device Procotol Version
    protected String mDeviceProcotolVersion = null;
    // Device Custom Band
    protected String mDeviceCustomBand = null;
    // Device Custom Model
    protected String mDeviceCustomModel = null;
    // Device Sales Statistics
    protected boolean mDeviceSales = false;
    // Reset Permissions Enable/Disable
    protected boolean mPermissionsEnabled = false;
    // Permission Code
    protected String mPermissionsCode = null;
/** Alarm Information */
    // Sedentary Alarm
    protected Alarm mSedentaryAlarm;
    // Smart Alarm
    protected Alarm mSmartAlarm;
    // Work Alarm
    protected Alarm[] mWorkAlarm;
    // Disconnect Alarm Enable/Disable
    protected boolean mDisconnectAlarmEnabled = false;
/** Date/Time Information */
    protected RtcTime mRtcTime;
/** Display Information */
    protected String mLanguage = null;
    // 抬手亮屏
    protected boolean mFlipWristTurnOnScreenEnabled = false;
    // 屏幕亮度等级
    protected int mBrightnessLevel = 100;

/** Other Information */
    // Personal Information
    protected PersonInfo mPersonInfo;
    // Set Permissions Successful/Failure
    protected boolean mSetPermissionsSuccessful = false;
    // Set Permissions Code Successful/Failure
    protected boolean mSetPermissionsCodeSuccessful = false;
    // Set Sedentary Alarm Successful/Failure
    protected boolean mSetSedentaryAlarmSuccessful = false;
    // Set Smart Alarm Successful/Failure
    protected boolean mSetSmartAlarmSuccessful = false;
    // Set Work Alarm Successful/Failure
    protected boolean[] mSetWorkAlarmSuccessful;
    // Set Disconnect Alarm Successful/Failure
    protected boolean mSetDisconnectAlarmSuccessful = false;
    // Set Sport Plan Successful/Failure
    protected boolean mSetSportPlanSuccessful = false;
    // Set Sleep Plan Successful/Failure
    protected boolean mSetSleepPlanSuccessful = false;
    // Set RTC Time Successful/Failure
    protected boolean mSetDateTimeSuccessful = false;
    // Set Language Successful/Failure
    protected boolean mSetLanguageSuccessful = false;
    // Set Name Successful/Failure
    protected boolean mSetPersonalNameSuccessful = false;
    // Set Weight Successful/Failed
    protected boolean mSetPersonalWeightSuccessful = false;
    // Set Height Successful/Failed
    protected boolean mSetPersonalHeightSuccessful = false;
    // Set Flip Wrist Turn On Screen Successful/Failed
    protected boolean mSetFlipWristTurnOnScreenSuccessful = false;
    // Set Screen Brightness Level Successful/Failed
    protected boolean mSetBrightnessLevelSuccessful = false;
    // Collection Run Info
    protected Pedometer[] mRunInfo;
    // Collection Walk Info
    protected Pedometer[] mWalkInfo;
    // Collection Sleep Info
    protected String mSleepInfo = null;
    // Device power off
    protected boolean mIsDischarged = false;
    // 电池电量
    protected int mBatteryLevel = 100;
    // 是否正在充电（是否插上充电线）
    protected boolean mBatteryInCharging = false;
    // Sport Plan finished
    protected boolean mIsSportPlanFinish = false;
    // Headset Left. Note：headset 上报耳机断开
    protected boolean mIsHeadsetLeft = false;
    // Query Phone
    protected boolean mIsQueryPhone = false;
    // Capture. Note：手表相机拍摄回复
    protected boolean mIsCapture = false;
    // Push Call State Successful/Failed. 电话信息推送
    protected boolean mIsPushCallStateSuccessful = false;
    // Push New Message Successful/Failed. 消息推送
    protected boolean mIsPushNewMessageSuccessful = false;
    // Factory Reset Successful/Failed. 恢复出厂设置
    protected boolean mIsFactoryRestSuccessful = false;
    // Device Upgrade State. 设备升级
    protected int mUpgradeState = 0;

    // Message Handler
    private Handler mHandler = new AnswerManagerHandler();

    // A query-phone report is queued and not yet handled
    private volatile boolean mQueryPhonePending = false;

    // Reference
    private SmartDeviceAnswer mSmartDeviceAnswer;

    /**
     * Receives auto reports after they have been re-posted through mHandler, so it is always
     * called on the thread whose Looper that handler uses.
     */
    private Callbacks mCallbacks;

    /**
     * The object argument is the message's obj. Both reports posted by this class leave it null,
     * so a listener reads the current values through the owner's getters instead.
     */
    public interface Callbacks {
        public void sppAutoReport(int order, Object object);
    }

    /**
     * Constructor
     *
     * @param callbacks
     */
    public SmartDeviceAnswerManager(Callbacks callbacks) {
        // Reference
        mCallbacks = callbacks;
        // Parses the raw answer bytes and calls back into the answer methods below, which only
        // store the decoded values.
        mSmartDeviceAnswer = new SmartDeviceAnswer(this);

        // Initialize Alarm
        mSedentaryAlarm = new Alarm();
        mSmartAlarm = new Alarm();
        // Five work-alarm slots. answerQueryWorkAlarm uses the id directly as the array index, so
        // only ids 0 to 4 fit; any other id throws ArrayIndexOutOfBoundsException. Slots stay null
        // until the device answers.
        mWorkAlarm = new Alarm[5];
        // Matches mWorkAlarm: one success flag for each slot, with the same 0 to 4 index range.
        mSetWorkAlarmSuccessful = new boolean[5];

        // Initialize Date/Time
        mRtcTime = new RtcTime();

        // Initialize Run/Walk Info
        mRunInfo = new Pedometer[15];
        // Fifteen slots each for run and walk records. answerCollectionSport checks the index
        // against this size, 0 to 14.
        mWalkInfo = new Pedometer[15];

        // Initialize Personal
        mPersonInfo = new PersonInfo();
    }

    /**
     * Posts only a notification; level and charging state stay in fields. Removing pending 8192
     * messages first keeps a single queued auto report. The removal is skipped while a
     * query-phone report is still pending, because both reports share the same what.
     */
    private void sppAutoReportBatteryLevelAndCharing() {
        // 8192: auto report message, 770: battery level/charging order
        if (!mQueryPhonePending) {
            mHandler.removeMessages(SmartDeviceParam.SPP_AUTO_REPORT);
        }
        // arg1 carries the order (770) and arg2 is unused. With no obj set, the listener receives
        // null.
        mHandler.obtainMessage(SmartDeviceParam.SPP_AUTO_REPORT,
                               SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING, 0)
                .sendToTarget();
    }

    /**
     * Shares message code 8192 with the battery report, so posting this removes any pending
     * battery report. A later battery report leaves this one queued.
     */
    private void sppAutoReportQueryPhone() {
        // 8192: auto report message, 816: query phone order
        mHandler.removeMessages(SmartDeviceParam.SPP_AUTO_REPORT);
        // arg1 carries order 816. obj stays null.
        mQueryPhonePending = true;
        mHandler.obtainMessage(SmartDeviceParam.SPP_AUTO_REPORT,
                               SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE, 0)
                .sendToTarget();
    }

    /**
     * Save Device Information Answer
     */
    @Override
    public void answerQueryManufacturer(String manufacturer) {
        // Save Information
        mDeviceManufacturer = manufacturer;
    }

    @Override
    public void answerQueryCategory(String category) {
        // Save Information
        mDeviceCategory = category;
    }

    @Override
    public void answerQueryModel(String model) {
        // Save Information
        mDeviceModel = model;
    }

    @Override
    public void answerQuerySerialNumber(String sn) {
        // Save Information
        mDeviceSerialNumber = sn;
    }

    @Override
    public void answerQueryBtAddress(String addr) {
        // Save Information
        mDeviceBtAddress = addr;
    }

    @Override
    public void answerQueryBatteryLevel(String level) {
        // Save Information
        mDeviceBatteryLevel = level;
        // The raw string is stored before parsing, so it is kept even if parsing fails. A null or
        // non-numeric level throws NumberFormatException out of this callback and leaves
        // mBatteryLevel unchanged. For example, "85" gives 85.
        mBatteryLevel = Integer.parseInt(mDeviceBatteryLevel);
    }

    @Override
    public void answerQueryFirmwareVersion(String version) {
        // Save Information
        mDeviceFirmwareVersion = version;
    }

    @Override
    public void answerQueryTotalCapability(String total) {
        // Save Information
        mDeviceTotalCapability = total;
    }

    @Override
    public void answerQueryProcotolVersion(String version) {
        // Save Information
        mDeviceProcotolVersion = version;
    }

    @Override
    public void answerQueryCustomBand(String band) {
        // Save Information
        mDeviceCustomBand = band;
    }

    @Override
    public void answerQueryCustomModel(String model) {
        // Save Information
        mDeviceCustomModel = model;
    }

    @Override
    public void answerQuerySalesStatistics(boolean sales) {
        // Save Information
        mDeviceSales = sales;
    }

    @Override
    public void answerQueryPermissions(boolean enabled) {
        // Save Information
        mPermissionsEnabled = enabled;
    }

    @Override
    public void answerQueryPermissionsCode(String code) {
        // Save Information
        mPermissionsCode = code;
    }

    /**
     * Save Alarm Information Answer
     */
    @Override
    public void answerQuerySedentaryAlarm(Alarm alarm) {
        // Save Information
        mSedentaryAlarm = alarm;
    }

    @Override
    public void answerQuerySmartAlarm(Alarm alarm) {
        // Save Information
        mSmartAlarm = alarm;
    }

    /**
     * The id is used unchecked as the index, valid 0 to 4. The stored Alarm replaces anything set
     * earlier through setWorkAlarm.
     */
    @Override
    public void answerQueryWorkAlarm(int id, Alarm alarm) {
        // Save Information
        mWorkAlarm[id] = alarm;
    }

    @Override
    public void answerQueryDisconnectAlarm(boolean enabled) {
        // Save Information
        mDisconnectAlarmEnabled = enabled;
    }

    /**
     * Save Plan Information Answer
     */
    @Override
    public void answerQuerySportPlan(int plan) {
        // Save Information
        mPersonInfo.setSportPlan(plan);
    }

    @Override
    public void answerQuerySleepPlan(int plan) {
        // Save Information
        mPersonInfo.setSleepPlan(plan);
    }

    /**
     * Save Date/Time Information Answer
     */
    @Override
    public void answerQueryDateTime(RtcTime time) {
        // Save Information
        mRtcTime = time;
    }

    /**
     * Save Display Information Answer
     */
    @Override
    public void answerQueryLanguage(String language) {
        // Save Information
        mLanguage = language;
    }

    /**
     * Save Personal Information Answer
     */
    @Override
    public void answerQueryPersonalName(String name) {
        // Save Information
        mPersonInfo.setName(name);
    }

    @Override
    public void answerQueryPersonalWeight(int weight) {
        // Save Information
        mPersonInfo.setWeight(weight);
    }

    @Override
    public void answerQueryPersonalHeight(int height) {
        // Save Information
        mPersonInfo.setHeight(height);
    }

    /**
     * Save Screen Information Answer
     */
    @Override
    public void answerQueryFlipWristTurnOnScreen(boolean isFlipped) {
        // Save Information
        mFlipWristTurnOnScreenEnabled = isFlipped;
    }

    @Override
    public void answerQueryBrightnessLevel(int level) {
        // Save Information
        mBrightnessLevel = level;
    }

    /**
     * Save Reset Answer
     */
    @Override
    public void answerSetPermissions(boolean isSuccessful) {
        // Save Information
        mSetPermissionsSuccessful = isSuccessful;
    }

    @Override
    public void answerSetPermissionsCode(boolean isSuccessful) {
        // Save Information
        mSetPermissionsCodeSuccessful = isSuccessful;
    }

    /**
     * Save Alarm Answer
     */
    @Override
    public void answerSetSedentaryAlarm(boolean isSuccessful) {
        // Save Information
        mSetSedentaryAlarmSuccessful = isSuccessful;
    }

    @Override
    public void answerSetSmartAlarm(boolean isSuccessful) {
        // Save Information
        mSetSmartAlarmSuccessful = isSuccessful;
    }

    /**
     * Same unchecked 0 to 4 index as mWorkAlarm.
     */
    @Override
    public void answerSetWorkAlarm(int id, boolean isSuccessful) {
        // Save Information
        mSetWorkAlarmSuccessful[id] = isSuccessful;
    }

    @Override
    public void answerSetDisconnectAlarm(boolean isSuccessful) {
        // Save Information
        mSetDisconnectAlarmSuccessful = isSuccessful;
    }

    /**
     * Save Plan Answer
     */
    @Override
    public void answerSetSportPlan(boolean isSuccessful) {
        // Save Information
        mSetSportPlanSuccessful = isSuccessful;
    }

    @Override
    public void answerSetSleepPlan(boolean isSuccessful) {
        // Save Information
        mSetSleepPlanSuccessful = isSuccessful;
    }

    /**
     * Save RTC Time Answer
     */
    @Override
    public void answerSetDateTime(boolean isSuccessful) {
        // Save Information
        mSetDateTimeSuccessful = isSuccessful;
    }

    /**
     * Save Language Answer
     */
    @Override
    public void answerSetLanguage(boolean isSuccessful) {
        // Save Information
        mSetLanguageSuccessful = isSuccessful;
    }

    /**
     * Save Personal Answer
     */
    @Override
    public void answerSetPersonalName(boolean isSuccessful) {
        // Save Information
        mSetPersonalNameSuccessful = isSuccessful;
    }

    @Override
    public void answerSetPersonalWeight(boolean isSuccessful) {
        // Save Information
        mSetPersonalWeightSuccessful = isSuccessful;
    }

    @Override
    public void answerSetPersonalHeight(boolean isSuccessful) {
        // Save Information
        mSetPersonalHeightSuccessful = isSuccessful;
    }

    /**
     * Save Setting 抬手亮屏
     */
    @Override
    public void answerSetFlipWristTurnOnScreen(boolean isSuccessful) {
        // Save Information
        mSetFlipWristTurnOnScreenSuccessful = isSuccessful;
    }

    @Override
    public void answerSetBrightnessLevel(boolean isSuccessful) {
        // Save Information
        mSetBrightnessLevelSuccessful = isSuccessful;
    }

    /**
     * Save Collection Answer
     */
    @Override
    public void answerCollectionSport(Pedometer info) {
        // Check Data
        int index = info.getIndex();
        int type = info.getType();
        // Valid indices are 0 to 14, matching the 15-slot arrays. Anything else is logged and
        // dropped, so a bad record never throws here.
        if (index < 0 || index >= 15) {
            Log.w(TAG, "[answerCollectionSport] out of range: " + index);
            return;
        }

		/* Save Information */
        // Running Info
        if (type == 1) {
            // Type 1 is a run record, and a later record with the same index overwrites it. Types
            // other than 1 and 2 pass the range check but are stored nowhere.
            mRunInfo[index] = info;
        }
        // Walking Info
        else if (type == 2) {
            mWalkInfo[index] = info;
        }
    }

    @Override
    public void answerCollectionSleep(String info) {
        // Save Information
        mSleepInfo = info;
    }

    /*
     * SPP Device Report
     */
    @Override
    public void answerAutoReportDischarge(boolean isDischarged) {
        // Save Information
        mIsDischarged = isDischarged;
    }

    /**
     * 充电回复
     *
     * @param charging 是否插入充电线
     */
    @Override
    public void answerAutoReportBatteryCharging(int level, boolean charging) {
        // Save Information
        mBatteryLevel = level;
        // Both fields are written before the report is posted, so a listener reading them on the
        // handler thread sees this update.
        mBatteryInCharging = charging;
        // Notifies on every charging report, even when the values have not changed.
        sppAutoReportBatteryLevelAndCharing();
    }

    @Override
    public void answerAutoReportSportPlanFinish(boolean isFinished) {
        // Save Information
        mIsSportPlanFinish = isFinished;
    }

    @Override
    public void answerAutoReportHeadsetLeave(boolean isLeft) {
        // Save Information
        mIsHeadsetLeft = isLeft;
    }

    @Override
    public void answerAutoReportQueryPhone(boolean isQuery) {
        mIsQueryPhone = isQuery;
        // Only a true value produces an auto report; false just clears the flag.
        if (mIsQueryPhone) {
            sppAutoReportQueryPhone();
        }
    }

    @Override
    public void answerAutoReportCapture(boolean IsCapture) {
        mIsCapture = IsCapture;
    }

    /*
     * SPP Additional
     */
    @Override
    public void answerPushCallState(boolean isSuccessful) {
        // Save Information
        mIsPushCallStateSuccessful = isSuccessful;
    }

    @Override
    public void answerPushNewMessage(boolean isSuccessful) {
        // Save Information
        mIsPushNewMessageSuccessful = isSuccessful;
    }

    @Override
    public void answerFactoryReset(boolean isSuccessful) {
        // Save Information
        mIsFactoryRestSuccessful = isSuccessful;
    }

    /**
     * Manager Answer Data
     */
    public boolean answerDeviceRequest(byte[] answer, int length) {
        // Returns the parser's result unchanged. Any stored values reach the answer methods
        // synchronously on the calling thread.
        return mSmartDeviceAnswer.handleAnswerData(answer, length);
    }

    /**
     * Message Handler
     *
     */
    private final class AnswerManagerHandler extends Handler {

        /**
         * Constructor
         */
        public AnswerManagerHandler() {
            // The no-argument Handler binds to the Looper of the thread that builds this manager.
            // That thread must have a Looper, otherwise construction throws.
            super();
        }

        /**
         * Handle Message
         *
         * @param msg
         */
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                /*
                 * SPP AutoReport
                 */
                case SmartDeviceParam.SPP_AUTO_REPORT:
                    // Order codes used by this class are 770 for battery and charging and 816 for
                    // the phone query.
                    int order = msg.arg1;
                    if (order == SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE) {
                        mQueryPhonePending = false;
                    }
                    mCallbacks.sppAutoReport(order, obj);
                    break;

                // Other message codes are ignored.
                default:
                    break;
            }
        }
    }
}
