/*
 * Connects the app to a wearable over an SPP link through one shared instance that owns a
 * SmartDeviceManager built with this object as its callback target. App calls go to the manager
 * through the request and get methods. Bytes the manager wants sent come back through
 * sppSendPacket, which writes them to the SppLink, and each manager event is posted to the receive
 * handler as a ProtocolMessage code. Incoming bytes enter through handleProtocolData. The link and
 * the handler must both be set before any data moves in either direction.
 */
package com.velmeno.smartwear.bluetooth.spp.sppcontrol;

import android.os.Handler;

import com.velmeno.smartwear.bluetooth.spp.library.SppLink;
import com.velmeno.smartwear.bluetooth.spp.library.SppPacket;
import com.velmeno.smartwear.bluetooth.spp.protocol.SmartDeviceManager;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.RtcTime;

public class SppProtocol implements SmartDeviceManager.Callbacks{
    private static final String TAG = "SppProtocol";
    private static final boolean DEBUG = false;
    
    private static SppProtocol mInstance;
    
    /**
     * Creates the instance on the first call and returns that same object afterwards, so the link,
     * the handler and the manager state are shared by every caller.
     */
    public static SppProtocol getInstance() {
        if (mInstance == null) {
            mInstance = new SppProtocol();
        }
        return mInstance;
    }
    
    
    /**
     * Codes posted to the receive handler as Message.what; each code is the constant's ordinal, so
     * reordering the constants changes the numbers a handler sees (PACKET is 0, AUTO_REPORT is 3).
     */
    public enum ProtocolMessage {
        PACKET,             //0
        PACKET_COMPLETE,    //1
        PACKET_FAIL,        //2
        AUTO_REPORT;        //3
        
        /**
         * Turns a Message.what back into its constant; any value outside 0 to 3 gives null instead
         * of throwing, e.g. valueOf(4) returns null.
         */
        public static ProtocolMessage valueOf(int what) {
            return ((what < 0) || (what >= values().length)) ? null : values()[what];
        }
    }
    
    /**
     * Outgoing transport; sendProtocolData uses it without a null check, so setSppLink must run
     * before the manager sends anything.
     */
    private SppLink mSppLink;
    private SmartDeviceManager mSmartDeviceManager;
    /**
     * Target of every ProtocolMessage; each callback posts to it without a null check, so it must
     * be set before any callback can fire.
     */
    private Handler mReceiveHandler;
    
    /**
     * Private, so getInstance is the only way to build one; the manager receives this object as
     * its Callbacks.
     */
    private SppProtocol() {
        mSmartDeviceManager = new SmartDeviceManager(this);
    }
    
    public void setSppLink(SppLink sppLink) {
        mSppLink = sppLink;
    }
    
    public void setReceiveHandler(Handler handler) {
        mReceiveHandler = handler;
    }
    
    private void sendProtocolData(byte[] data) {
        mSppLink.sendSppData(data);
    }
    
    /**
     * Hands the whole received chunk to the manager with its full length; when the manager reports
     * that sending should continue, continueSend is called at once, before this method returns.
     */
    public void handleProtocolData(byte[] data) {
        boolean needContinueSend = mSmartDeviceManager.answerDeviceRequest(data, data.length);
        if (needContinueSend) {
            mSmartDeviceManager.continueSend();
        }
    }

    @Override
    public void sppSendPacket(SppPacket sppPacket) {
        sendProtocolData(sppPacket.getPayload());
        mReceiveHandler.obtainMessage(ProtocolMessage.PACKET.ordinal()).sendToTarget();
    }
    
    @Override
    public void sppSendPacketCompleted() {
        mReceiveHandler.obtainMessage(ProtocolMessage.PACKET_COMPLETE.ordinal()).sendToTarget();
    }
    
    @Override
    public void sppSendPacketFail() {
        // Like PACKET_COMPLETE, PACKET_FAIL carries no arguments or object, so a handler can act
        // on the code alone.
        mReceiveHandler.obtainMessage(ProtocolMessage.PACKET_FAIL.ordinal()).sendToTarget();
    }
    
    @Override
    public void sppAutoReport(int dataProtocol, Object data) {
        // Report type goes in arg1 and the report object in obj, with arg2 always 0; e.g. a report
        // (5, x) arrives as what 3, arg1 5, obj x.
        mReceiveHandler.obtainMessage(ProtocolMessage.AUTO_REPORT.ordinal(), dataProtocol, 0, data).sendToTarget();
    }




    /**
     * Each request method passes its arguments to the manager unchanged, with no checks here, and
     * returns nothing.
     */
    public void syncDeviceInfo() {
        mSmartDeviceManager.requestSyncDeviceInfo();
    }

    public void requestSetPermissions(boolean enable) {
        mSmartDeviceManager.requestSetPermissions(enable);
    }

    public void requestSetPermissionsCode(String permissionCode) {
        mSmartDeviceManager.requestSetPermissionsCode(permissionCode);
    }

    public void requestSetSedentaryAlarm(Alarm sedentaryAlarm) {
        mSmartDeviceManager.requestSetSedentaryAlarm(sedentaryAlarm);
    }

    public void requestSetSmartAlarm(Alarm smartAlarm) {
        mSmartDeviceManager.requestSetSmartAlarm(smartAlarm);
    }

    public void requestSetWorkAlarm(Alarm workAlarm) {
        mSmartDeviceManager.requestSetWorkAlarm(workAlarm);
    }

    public void requestSetDisconnectAlarm(boolean alarm) {
        mSmartDeviceManager.requestSetDisconnectAlarm(alarm);
    }

    public void requestSetSportPlan(int step) {
        mSmartDeviceManager.requestSetSportPlan(step);
    }

    public void requestSetSleepPlan(int minute) {
        mSmartDeviceManager.requestSetSleepPlan(minute);
    }

    public void requestSetDateTime(RtcTime rtcTime) {
        mSmartDeviceManager.requestSetDateTime(rtcTime);
    }

    public void requestSetPersonalName(String name) {
        mSmartDeviceManager.requestSetPersonalName(name);
    }

    public void requestSetPersonalWeight(int weight) {
        mSmartDeviceManager.requestSetPersonalWeight(weight);
    }

    public void requestSetPersonalHeight(int height) {
        mSmartDeviceManager.requestSetPersonalHeight(height);
    }
    
    public void requestPushCallState(int callstate, String phoneNumber) {
        mSmartDeviceManager.requestPushCallState(callstate, phoneNumber);
    }
    
    public void requestPushNewMessage(int msgType, String phoneNumber) {
        mSmartDeviceManager.requestPushNewMessage(msgType, phoneNumber);
    }
    
    public void requestDeviceFactoryReset() {
        mSmartDeviceManager.requestDeviceFactoryReset();
    }
    
    public void requestDeviceUpgrade() {
        mSmartDeviceManager.requestDeviceUpgrade();
    }

    public void requestSetPersonalInfo(PersonInfo personInfo) {
        mSmartDeviceManager.requestSetPersonalInfo(personInfo);
    }

    public void requestAutoReportQueryPhoneResponse() {
        mSmartDeviceManager.requestAutoReportQueryPhoneResponse();
    }

    public void requestSetFlipWristTurnOnScreen(boolean enable) {
        mSmartDeviceManager.requestSetFlipWristTurnOnScreen(enable);
    }

    public void requestBrightnessLevel(int level) {
        mSmartDeviceManager.requestBrightnessLevel(level);
    }


    /**
     * Each getter returns the manager's current value unchanged; this class keeps no copy of its
     * own.
     */
    public String getDeviceManufacturer() {
        return mSmartDeviceManager.getDeviceManufacturer();
    }

    public String getDeviceCategory() {
        return mSmartDeviceManager.getDeviceCategory();
    }

    public String getDeviceModel() {
        return mSmartDeviceManager.getDeviceModel();
    }

    public String getDeviceSerialNumber() {
        return mSmartDeviceManager.getDeviceSerialNumber();
    }

    public String getDeviceBtAddress() {
        return mSmartDeviceManager.getDeviceBtAddress();
    }

    public String getDeviceBatteryLevel() {
        return mSmartDeviceManager.getDeviceBatteryLevel();
    }

    public String getDeviceFirmwareVersion() {
        return mSmartDeviceManager.getDeviceFirmwareVersion();
    }

    public String getDeviceTotalCapability() {
        return mSmartDeviceManager.getDeviceTotalCapability();
    }

    public String getDeviceProcotolVersion() {
        return mSmartDeviceManager.getDeviceProcotolVersion();
    }

    public String getDeviceCustomBand() {
        return mSmartDeviceManager.getDeviceCustomBand();
    }

    public String getDeviceCustomModel() {
        return mSmartDeviceManager.getDeviceCustomModel();
    }

    public boolean getDeviceSales() {
        return mSmartDeviceManager.getDeviceSales();
    }

    public boolean getPermissionsEnabled() {
        return mSmartDeviceManager.getPermissionsEnabled();
    }

    public String getPermissionsCode() {
        return mSmartDeviceManager.getPermissionsCode();
    }

    public Alarm getSedentaryAlarm() {
        return mSmartDeviceManager.getSedentaryAlarm();
    }

    public Alarm getSmartAlarm() {
        return mSmartDeviceManager.getSmartAlarm();
    }

    /**
     * index goes straight to the manager, with no range check here.
     */
    public Alarm getWorkAlarm(int index) {
        return mSmartDeviceManager.getWorkAlarm(index);
    }

    public boolean getDisconnectAlarmEnable() {
        return mSmartDeviceManager.getDisconnectAlarmEnable();
    }

    public RtcTime getRtcTime() {
        return mSmartDeviceManager.getRtcTime();
    }

    public PersonInfo getPersonInfo() {
        return mSmartDeviceManager.getPersonInfo();
    }

    /**
     * Both counts go to the manager unchanged; their meaning and limits are set there.
     */
    public Pedometer getSportCollectionInfo(int dateCount, int dayCount) {
        return mSmartDeviceManager.getSportCollectionInfo(dateCount, dayCount);
    }

    public boolean getFlipWristTurnOnScreenEnabled() {
        return mSmartDeviceManager.getFlipWristTurnOnScreenEnabled();
    }

    public int getBrightnessLevel() {
        return mSmartDeviceManager.getBrightnessLevel();
    }

    public int getBatteryLevel() {
        return mSmartDeviceManager.getBatteryLevel();
    }

    public boolean getBatteryInCharing() {
        return mSmartDeviceManager.getBatteryInCharing();
    }


}
