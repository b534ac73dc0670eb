/*
 * Sits between the app and two protocol managers: request methods are handed to the request
 * manager, raw answer bytes go to the answer manager, and getters read the answer manager's stored
 * fields directly. Notifications coming back from both managers are re-posted on this class's own
 * Handler, so the app's Callbacks always run on that handler's thread, never on the caller's.
 * Completed, fail and auto-report messages drop still-queued messages of the same kind before
 * posting, while every send-packet message is kept in order. Construct on a thread that has a
 * Looper, since the handler is created in a field initializer.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;

import com.velmeno.smartwear.bluetooth.spp.library.SppPacket;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.RtcTime;

/**
 * SPP 请求管理，和应答管理
 */
public class SmartDeviceManager implements SmartDeviceRequestManager.Callbacks,
        SmartDeviceAnswerManager.Callbacks {

    private static final String TAG = "SmartDeviceManager";

    // 工作闹钟
    public static final int WORK_ALARM_ID_1 = 1;
    public static final int WORK_ALARM_ID_2 = 2;
    public static final int WORK_ALARM_ID_3 = 3;
    public static final int WORK_ALARM_ID_4 = 4;
    public static final int WORK_ALARM_ID_5 = 5;
    // Message Handler
    private Handler mHandler = new ManagerHandler();
    // A query-phone report is queued and not yet handled
    private boolean mQueryPhonePending = false;
    /**
     * Receives the four notifications; it is called only from ManagerHandler.handleMessage.
     */
    private Callbacks mCallbacks;
    // SPP 请求管理
    private SmartDeviceRequestManager mSmartDeviceRequestManager;
    // SPP 应答管理
    private SmartDeviceAnswerManager mSmartDeviceAnswerManager;


    /**
     * Every method here is invoked on the handler's thread after a message round trip, not inside
     * the request or answer call that caused it.
     */
    public interface Callbacks {
        /**
         * 通过SPP 发送信息
         *
         * @param packet
         */
        public void sppSendPacket(SppPacket packet);

        /**
         * 通过SPP 完成信息发送
         */
        public void sppSendPacketCompleted();

        /**
         * 通过SPP 信息发送失败
         */
        public void sppSendPacketFail();

        /**
         * 通过SPP 自动转发
         *
         * @param order
         * @param object
         */
        public void sppAutoReport(int order, Object object);
    }


    /**
     * Constructor
     */
    public SmartDeviceManager(Callbacks callbacks) {
        // Reference
        mCallbacks = callbacks;
        // Create
        mSmartDeviceAnswerManager = new SmartDeviceAnswerManager(this);
        // Both managers get this object as their Callbacks, so their send and report notifications
        // return through the methods below and then through mHandler.
        mSmartDeviceRequestManager = new SmartDeviceRequestManager(this);

        // Gives the request manager a second reference to this object, besides the Callbacks
        // passed in its constructor.
        mSmartDeviceRequestManager.setDeviceManager(this);
    }


    /**
     * 发送回调
     */

    @Override
    public void sppSendPacket(SppPacket packet) {
        // Send Packet
        mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET, packet)
                .sendToTarget();
    }

    /**
     * Unlike sppSendPacket, which queues every packet, two completions arriving before the handler
     * runs reach the app as a single sppSendPacketCompleted call.
     */
    @Override
    public void sppSendPacketCompleted() {
        // Send Packet Completed
        mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED);
        mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED)
                .sendToTarget();
    }

    /**
     * Removal is by message code only, so a pending completed message is untouched by a failure,
     * and the app can see both.
     */
    @Override
    public void sppSendPacketFail() {
        // Send Packet Fail
        mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_FAIL);
        mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_FAIL)
                .sendToTarget();
    }


    /**
     * 自动转发
     */
    @Override
    public void sppAutoReport(int order, Object object) {
        // AutoReport
        if (order == SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE || !mQueryPhonePending) {
            // A query-phone report always clears the queue; any other report clears it only while
            // no query-phone report is waiting. Trace: query Q is queued, then battery B and B2
            // arrive before the handler runs; the flag is still set, nothing is removed, and Q, B,
            // B2 are all delivered.
            mHandler.removeMessages(SmartDeviceParam.SPP_AUTO_REPORT);
        }
        if (order == SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE) {
            // Set after the removal above, so this report's own removal is unaffected;
            // ManagerHandler clears it once the query-phone message is delivered.
            mQueryPhonePending = true;
        }
        // Second hop: the answer manager already posted this on its own handler. Re-posting keeps
        // only the newest pending report, or a pending query-phone report and the one after it,
        // and order and object pass through unchanged.
        mHandler.obtainMessage(SmartDeviceParam.SPP_AUTO_REPORT, order, 0, object)
                .sendToTarget();
    }

    /*
    * 继续SPP发送信息包
    */
    public void continueSend() {
        // Hands control to the request manager, which decides whether another queued packet is
        // sent.
        mSmartDeviceRequestManager.continueSend();
    }

    /**
     * 发送命令回调接口
     */

    /**
     * Send Reset Command
     *
     * @param enabled
     */
    public void requestSetPermissions(boolean enabled) {
        mSmartDeviceRequestManager.requestSetPermissions(enabled);
    }

    // Set Permissions Code
    public void requestSetPermissionsCode(String code) {
        mSmartDeviceRequestManager.requestSetPermissionsCode(code);
    }

    // Set Sedentary Alarm
    public void requestSetSedentaryAlarm(Alarm alarm) {
        mSmartDeviceRequestManager.requestSetSedentaryAlarm(alarm);
    }

    // Set Smart Alarm
    public void requestSetSmartAlarm(Alarm alarm) {
        mSmartDeviceRequestManager.requestSetSmartAlarm(alarm);
    }

    // Set Work Alarm
    public void requestSetWorkAlarm(Alarm alarm) {
        mSmartDeviceRequestManager.requestSetWorkAlarm(alarm);
    }

    // Set Disconnect Alarm
    public void requestSetDisconnectAlarm(boolean disconnected) {
        mSmartDeviceRequestManager.requestSetDisconnectAlarm(disconnected);
    }

    // Set Sport Plan
    public void requestSetSportPlan(int plan) {
        mSmartDeviceRequestManager.requestSetSportPlan(plan);
    }

    // Set Sleep Plan
    public void requestSetSleepPlan(int plan) {
        mSmartDeviceRequestManager.requestSetSleepPlan(plan);
    }

    // Set Date Time
    public void requestSetDateTime(RtcTime time) {
        mSmartDeviceRequestManager.requestSetDateTime(time);
    }

    // Set Personal Name
    public void requestSetPersonalName(String name) {
        mSmartDeviceRequestManager.requestSetPersonalName(name);
    }

    // Set Personal Weight
    public void requestSetPersonalWeight(int weight) {
        mSmartDeviceRequestManager.requestSetPersonalWeight(weight);
    }

    // Set Personal Height
    public void requestSetPersonalHeight(int height) {
        mSmartDeviceRequestManager.requestSetPersonalHeight(height);
    }

    // Collection Run/Walk Info
    public void requestCollectionSport(Pedometer sport) {
        mSmartDeviceRequestManager.requestCollectionSport(sport);
    }

    // Collection Sleep Info
    public void requestCollectionSleep() {
        mSmartDeviceRequestManager.requestCollectionSleep();
    }

    // Push call state
    public void requestPushCallState(int state, String number) {
        mSmartDeviceRequestManager.requestPushCallState(state, number);
    }

    // Push New Message
    public void requestPushNewMessage(int count, String number) {
        mSmartDeviceRequestManager.requestPushNewMessage(count, number);
    }

    // Device factory reset
    public void requestDeviceFactoryReset() {
        mSmartDeviceRequestManager.requestDeviceFactoryReset();
    }

    // Device upGrade
    public void requestDeviceUpgrade() {
        mSmartDeviceRequestManager.requestDeviceUpgrade();
    }


    // 同步手表信息
    public void requestSyncDeviceInfo() {
        mSmartDeviceRequestManager.requestSyncDeviceInfo();
    }

    // 重置人员信息
    public void requestSetPersonalInfo(PersonInfo info) {
        mSmartDeviceRequestManager.requestSetPersonalInfo(info);
    }

    // 来电回复
    public void requestAutoReportQueryPhoneResponse() {
        mSmartDeviceRequestManager.requestAutoReportQueryPhoneResponse();
    }

    // 抬腕亮屏
    public void requestSetFlipWristTurnOnScreen(boolean isFlipped) {
        mSmartDeviceRequestManager.requestSetFlipWristTurnOnScreen(isFlipped);
    }

    // 屏幕亮度等级设置
    public void requestBrightnessLevel(int level) {
        mSmartDeviceRequestManager.requestBrightnessLevel(level);
    }

    /**
     * Get Response
     */

    // Get Device Information
    public String getDeviceManufacturer() {
        // Device strings stay null until the matching query answer has been parsed by the answer
        // manager.
        return mSmartDeviceAnswerManager.mDeviceManufacturer;
    }

    public String getDeviceCategory() {
        return mSmartDeviceAnswerManager.mDeviceCategory;
    }

    public String getDeviceModel() {
        return mSmartDeviceAnswerManager.mDeviceModel;
    }

    public String getDeviceSerialNumber() {
        return mSmartDeviceAnswerManager.mDeviceSerialNumber;
    }

    public String getDeviceBtAddress() {
        return mSmartDeviceAnswerManager.mDeviceBtAddress;
    }

    /**
     * Holds the raw string from the query answer only; charging auto reports do not change it,
     * unlike getBatteryLevel.
     */
    public String getDeviceBatteryLevel() {
        return mSmartDeviceAnswerManager.mDeviceBatteryLevel;
    }

    public String getDeviceFirmwareVersion() {
        return mSmartDeviceAnswerManager.mDeviceFirmwareVersion;
    }

    public String getDeviceTotalCapability() {
        return mSmartDeviceAnswerManager.mDeviceTotalCapability;
    }

    public String getDeviceProcotolVersion() {
        return mSmartDeviceAnswerManager.mDeviceProcotolVersion;
    }

    public String getDeviceCustomBand() {
        return mSmartDeviceAnswerManager.mDeviceCustomBand;
    }

    public String getDeviceCustomModel() {
        return mSmartDeviceAnswerManager.mDeviceCustomModel;
    }

    public boolean getDeviceSales() {
        return mSmartDeviceAnswerManager.mDeviceSales;
    }

    public boolean getPermissionsEnabled() {
        return mSmartDeviceAnswerManager.mPermissionsEnabled;
    }

    // Get Permissions Code
    public String getPermissionsCode() {
        return mSmartDeviceAnswerManager.mPermissionsCode;
    }

    // Get Sedentary Alarm
    public Alarm getSedentaryAlarm() {
        // The answer manager replaces this object on each new answer, so a previously returned
        // Alarm keeps the old values.
        return mSmartDeviceAnswerManager.mSedentaryAlarm;
    }

    // Get Smart Alarm
    public Alarm getSmartAlarm() {
        return mSmartDeviceAnswerManager.mSmartAlarm;
    }

    // Get Work Alarm
    public Alarm getWorkAlarm(int id) {
        return mSmartDeviceAnswerManager.mWorkAlarm[id];
    }

    // Get RTC Time
    public RtcTime getRtcTime() {
        return mSmartDeviceAnswerManager.mRtcTime;
    }

    // Get PersonInfo
    public PersonInfo getPersonInfo() {
        // Unlike the alarms, this object is changed in place by later name, weight, height and
        // plan answers, so a returned reference reflects them.
        return mSmartDeviceAnswerManager.mPersonInfo;
    }

    // Get Run/Walk Info (type 1: running, type 2: walking)
    public Pedometer getSportCollectionInfo(int index, int type) {
        // Returns null for a type other than 1 or 2 and for a slot no answer has filled. The index
        // is used directly on 15-slot arrays, so an index outside 0 to 14 throws here, while
        // answerCollectionSport logs and ignores it. Example: index 3, type 2 returns walk slot 3.
        Pedometer info = null;
        if (type == 1) {
            info = mSmartDeviceAnswerManager.mRunInfo[index];
        } else if (type == 2) {
            info = mSmartDeviceAnswerManager.mWalkInfo[index];
        }
        return info;
    }

    // Get Sleep Info
    public String getSleepCollectionInfo() {
        return mSmartDeviceAnswerManager.mSleepInfo;
    }

    // Get SetFlipWristTurnOnScreen Answer
    public boolean getFlipWristTurnOnScreenEnabled() {
        return mSmartDeviceAnswerManager.mFlipWristTurnOnScreenEnabled;
    }

    //  GetBrightnessLevel Answer
    public int getBrightnessLevel() {
        // Reads 100 until a brightness answer arrives.
        return mSmartDeviceAnswerManager.mBrightnessLevel;
    }

    // 获取手表电池电量
    public int getBatteryLevel() {
        // Starts at 100 and is updated both by the query answer, parsed from its string, and by
        // each charging auto report.
        return mSmartDeviceAnswerManager.mBatteryLevel;
    }

    // 获取手表是否正在充电
    public boolean getBatteryInCharing() {
        // False until the first charging auto report.
        return mSmartDeviceAnswerManager.mBatteryInCharging;
    }

    // Response To Request
    public boolean answerDeviceRequest(byte[] answer, int length) {
        // Parsing runs synchronously on the calling thread, so stored fields are updated before
        // this returns; only auto reports travel through the handlers afterwards.
        return mSmartDeviceAnswerManager.answerDeviceRequest(answer, length);
    }

    // Setter and Getter
    public void setWorkAlarm(int id, Alarm alarm) {
        mSmartDeviceAnswerManager.mWorkAlarm[id] = alarm;
    }


    public boolean getDisconnectAlarmEnable() {
        return mSmartDeviceAnswerManager.mDisconnectAlarmEnabled;
    }

    /**
     * Message Handler
     *
     */
    private final class ManagerHandler extends Handler {

        /**
         * The no-argument super() binds this handler to the Looper of the constructing thread and
         * throws if that thread has none.
         */
        public ManagerHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // The packet object posted in sppSendPacket is passed on unchanged, in posting
                // order.
                case SmartDeviceParam.SPP_SEND_PACKET:
                    // Send this packet
                    mCallbacks.sppSendPacket((SppPacket) msg.obj);
                    break;

                case SmartDeviceParam.SPP_SEND_PACKET_COMPLETED:
                    // This packet has been sent completed
                    mCallbacks.sppSendPacketCompleted();
                    break;

                case SmartDeviceParam.SPP_SEND_PACKET_FAIL:
                    // This packet has been sent failure
                    mCallbacks.sppSendPacketFail();
                    break;

                // The flag is cleared before calling the app, so any non-query report posted from
                // then on again drops queued reports.
                case SmartDeviceParam.SPP_AUTO_REPORT:
                    // SPP AutoReport
                    if (msg.arg1 == SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE) {
                        mQueryPhonePending = false;
                    }
                    // The order travels in arg1 and the object in obj. For the battery and
                    // query-phone reports the answer manager posts, obj is null, and the level and
                    // charging state must be read through getBatteryLevel and getBatteryInCharing.
                    mCallbacks.sppAutoReport(msg.arg1, msg.obj);
                    break;

                default:
                    break;
            }
        }
    }
}
