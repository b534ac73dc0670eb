/*
 * Single shared front end through which app code talks to the paired watch over an SPP link. Two
 * collaborators are injected after creation: an SppControl that sends request packets and returns
 * device values, and a BtManagerService that reports whether a packet is in flight, upgrade and
 * battery conditions, and lock settings. Write requests go out only when the link is marked ready
 * and no packet is in flight, and most first record a short type tag. Getters pass straight
 * through to the SppControl, and upgrade progress is posted to a caller-supplied Handler.
 */
package com.velmeno.smartwear.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.RtcTime;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.SppControl;
import com.velmeno.smartwear.util.Utils;

/**
 * BT蓝牙管理器, 与手表的蓝牙数据交互
 */
public class BtManager {
    private static final boolean DEBUG = false;
	private static final String TAG = "BtManager";
	/**
	 * Created lazily by getInstance and then reused, so every caller shares the same injected
	 * collaborators and flags.
	 */
	private static BtManager mInstance;
	private SppControl mSppControl;
	private BtManagerService mBtManagerService;
	/**
	 * Set only through setSppReady, which is protected, so only this package or subclasses can
	 * mark the link usable; until then every request below is dropped.
	 */
	private boolean mIsSppReady = false;
	// socket包发送类型
	private String mPacketType;
	private Handler mHandler;
	
	public static BtManager getInstance() {
		if (mInstance == null) {
			mInstance = new BtManager();
		}
		return mInstance;
	}
	
	private BtManager() {
		
	}
	
	public void setBtManagerService(BtManagerService btmanagerService) {
		mBtManagerService = btmanagerService;
	}
	
	public void setSppControl(SppControl sppControl) {
		mSppControl = sppControl;
	}
	
	protected void setSppReady(boolean isSppReady) {
		mIsSppReady = isSppReady;
	}
	
	public boolean isSppReady() {
		return mIsSppReady;
	}
	
	/**
	 * The link counts as free when it is ready and no packet is in flight. With no service set,
	 * isPacketGoing gives false, so readiness alone decides.
	 */
	private boolean isSppFree() {
		return isSppReady() && !isPacketGoing();
	}
	
	/**
	 * This and the following service-backed queries answer false while no BtManagerService has
	 * been set, rather than failing.
	 */
	public boolean isRemoteUpgrading() {
		return (mBtManagerService != null ? 
				mBtManagerService.isRemoteUpgrading() : false);
	}
	
	public boolean isPacketGoing() {
		return (mBtManagerService != null ? 
				mBtManagerService.isPacketGoing() : false);
	}
	
	public boolean isBatteryStateCanRemoteUpgrade() {
		return (mBtManagerService != null ?
				mBtManagerService.isBatteryStateCanRemoteUpgrade() : false);
	}
	
	public boolean isPhoneBatteryStateCanRemoteUpgrade() {
		return (mBtManagerService != null ?
				mBtManagerService.isPhoneBatteryStateCanRemoteUpgrade() : false);
	}
	
	public String getPacketType() {
		return mPacketType;
	}
	
	public void setPacketType(String packetType) {
		mPacketType = packetType;
	}
	
	public boolean hasLocalUpgrde() {
		return (mBtManagerService != null ? 
				mBtManagerService.hasLocalUpgrde() : false);
	}
	
	/**
	 * Each request method follows the same pattern: if the link is free, it records the tag and
	 * then sends. If the link is busy, the call is silently dropped, with no retry or queue.
	 */
	public void socketSyncDeviceInfo() {
		if (isSppFree()) {
			setPacketType("sync");
			mSppControl.sppSyncDeviceInfo();
		}
	}
	
	public void socketRemoteUpgrade() {
		// Remote and local upgrade both go through startRemoteUpgrade, and the flag tells them
		// apart: true here, false in socketLocalUpgrade. Neither sets a packet tag.
		if (isSppFree() && mBtManagerService != null) {
			mBtManagerService.startRemoteUpgrade(true);
		}
	}
	
	public void socketRequestSetWorkAlarm(Alarm alarm) {
		if (isSppFree()) {
			setPacketType("alarm");
			mSppControl.sppRequestSetWorkAlarm(alarm);
		}
	}
	
	public void socketRequestFactoryReset() {
		if (isSppFree()) {
			setPacketType("factory");
			mSppControl.sppRequestDeviceFactoryReset(); 
		}
	}
	
	public void socketRequestSetPersonInfo(PersonInfo personInfo) {
		if (isSppFree()) {
			setPacketType("person");
			mSppControl.sppRequestSetPersonalInfo(personInfo);
		}
	}
	
	/**
	 * Only readiness is checked, not isPacketGoing, so this response can be sent while another
	 * packet is in flight. The tag is left unchanged.
	 */
	public void socketRequestAutoReportQueryPhoneResponse() {
		if (isSppReady()) {
			mSppControl.sppRequestAutoReportQueryPhoneResponse();
		}
	}
	
	public void socketLocalUpgrade() {
		if (isSppFree() && mBtManagerService != null) {
			mBtManagerService.startRemoteUpgrade(false);
		}
	}
	
	public void socketRequestSetFlipWristTurnOnScreen(boolean enable) {
		if (isSppFree()) {
			setPacketType("flip");
			mSppControl.sppRequestSetFlipWristTurnOnScreen(enable);
		}
	}
	
	public void socketRequestBrightnessLevel(int level) {
		if (isSppFree()) {
			setPacketType("brightness");
			mSppControl.sppRequestBrightnessLevel(level);
		}
	}
	
	/**
	 * This getter and those below dereference mSppControl directly, so setSppControl must be
	 * called before any of them.
	 */
	public String getDeviceManufacturer() {
		return mSppControl.getDeviceManufacturer();
	}
	
	public String getDeviceCategory() {
		return mSppControl.getDeviceCategory();
	}
	
	public String getDeviceModel() {
		return mSppControl.getDeviceModel();
	}
	
	public String getDeviceSerialNumber() {
		return mSppControl.getDeviceSerialNumber();
	}
	
	public String getDeviceBtAddress() {
		return mSppControl.getDeviceBtAddress();
	}
	
	public String getDeviceBatteryLevel() {
		return mSppControl.getDeviceBatteryLevel();
	}
	
	public String getDeviceFirmwareVersion() {
		return mSppControl.getDeviceFirmwareVersion();
	}
	
	public String getDeviceTotalCapability() {
		return mSppControl.getDeviceTotalCapability();
	}
	
	public String getDeviceProcotolVersion() {
		return mSppControl.getDeviceProcotolVersion();
	}
	
	public String getDeviceCustomBand() {
		return mSppControl.getDeviceCustomBand();
	}
	
	public String getDeviceCustomModel() {
		return mSppControl.getDeviceCustomModel();
	}
	
	public boolean getDeviceSales() {
		return mSppControl.getDeviceSales();
	}
	
	public boolean getPermissionsEnabled() {
		return mSppControl.getPermissionsEnabled();
	}
	
	public String getPermissionsCode() {
		return mSppControl.getPermissionsCode();
	}
	
	public Alarm getSedentaryAlarm() {
		return mSppControl.getSedentaryAlarm();
	}
	
	public Alarm getSmartAlarm() {
		return mSppControl.getSmartAlarm();
	}
	
	public Alarm getWorkAlarm(int alarmId) {
		return mSppControl.getWorkAlarm(alarmId);
	}
	
	public boolean getDisconnectAlarmEnable() {
		return mSppControl.getDisconnectAlarmEnable();
	}
	
	public RtcTime getRtcTime() {
		return mSppControl.getRtcTime();
	}
	
	public PersonInfo getPersonInfo() {
		return mSppControl.getPersonInfo();
	}
	
	public Pedometer getSportCollectionInfo(int order, int itemCount) {
		return mSppControl.getSportCollectionInfo(order, itemCount);
	}
	
	public boolean getFlipWristTurnOnScreenEnabled() {
		return mSppControl.getFlipWristTurnOnScreenEnabled();
	}
	
	public int getBrightnessLevel() {
		return mSppControl.getBrightnessLevel();
	}
	
	public int getBatteryLevel() {
		return mSppControl.getBatteryLevel();
	}
	
	public boolean getBatteryInCharing() {
		return mSppControl.getBatteryInCharing();
	}
	
	/**
	 * 是否支持智能锁
	 */
	public boolean supportSmartLock() {
		return (mBtManagerService != null ? 
				mBtManagerService.supportSmartLock() : false);
	}
	
	/**
	 * 是否有密码锁
	 */
	public boolean hasSecurityLock() {
		return (mBtManagerService != null ? 
				mBtManagerService.hasSecurityLock() : false);
	}
	
	/**
	 * 是否有登录的Google账号
	 */
	public boolean hasGoogleAccount() {
		return (mBtManagerService != null ? 
				mBtManagerService.hasGoogleAccount() : false);
	}
	
	/**
	 * 是否有trustagent
	 */
	public boolean hasTrustAgent() {
		return (mBtManagerService != null ? 
				mBtManagerService.hasTrustAgent() : false);
	}
	
	public void entryKeyguardSecureSettings() {
		if (mBtManagerService != null) {
			mBtManagerService.entryKeyguardSecureSettings();
		}
	}
	
	public void entryGoogleLoginSettings() {
		if (mBtManagerService != null) {
			mBtManagerService.entryGoogleLoginSettings();
		}
	}
	
	public void entryTrustAgentSettings() {
		if (mBtManagerService != null) {
			mBtManagerService.entryTrustAgentSettings();
		}
	}
	
	public void entrySmartLockSettings() { 
		if (mBtManagerService != null) {
			mBtManagerService.entrySmartLockSettings();
		}
	}
	
	/**
	 * Must be called before updateRemoteUpgradePercentage, which uses this handler without a null
	 * check.
	 */
	public void setUpgradeHandler( Handler handler ) {
		mHandler = handler;
	}
	
	public void updateRemoteUpgradePercentage(int percent) {
		// The message is delivered on the handler's own thread, so a UI handler can update views
		// directly. It carries what = Utils.UPGRADE_PROGRESS and the percent under the key
		// "progress", e.g. 42 is read back with getData().getInt("progress").
		Message msg = mHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("progress", percent);
		msg.what = Utils.UPGRADE_PROGRESS;
		msg.setData(data);
		msg.sendToTarget();
	}
	
}
