/*
 * SppControl wires the shared SppLink, SppUpgrade and SppProtocol singletons together and gives
 * each one a Handler whose messages return here. Link messages drive the connection state and send
 * each received packet's payload to either the protocol or the upgrade object. Protocol and
 * upgrade messages are re-posted to the caller's handler as ControlMessage ordinals. When the link
 * drops and reconnect is still enabled, a ConnectionRunnable is posted to run 10 seconds later.
 * setCallbackHandler must be called before any event arrives, because every callback path sends to
 * mCallbackHandler without a null check.
 */
package com.velmeno.smartwear.bluetooth.spp.sppcontrol;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.bluetooth.spp.library.SppLink;
import com.velmeno.smartwear.bluetooth.spp.library.SppPacket;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.RtcTime;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.implementations.ConnectionRunnable;

/*
 * Entry point for high level SPP control interface
 * - Use SppProtocol interface for data
 * - Use SppLink interface for connection
 */

public class SppControl implements ConnectionRunnable.IConnectionListener {

    /* Constants */
    public enum ControlMessage {
        /**
         * Receivers get these as Message.what ordinals, so changing the order of the constants
         * changes the numbers they see.
         */
        CONNECTED,
        DISCONNECTED,
        TRANSFER_COMPLETE,
        UPGRADE_COMPLETE,
        UPGRADE_PERCENTAGE,
        PACKET,
        PACKET_COMPLETE,
        PACKET_FAIL,
        AUTO_REPORT;

        /**
         * Turns an ordinal back into a constant: 0 gives CONNECTED and 8 gives AUTO_REPORT, while
         * -1 or 9 give null, which receivers must handle before using the result.
         */
        public static ControlMessage valueOf(int value) {
            return (value >= 0 && value < ControlMessage.values().length
                    ? ControlMessage.values()[value] : null);
        }
    }

    /* Attributes */
    private static final String TAG = "SppControl";
    private static final boolean DEBUG = false;

    /**
     * A static Handler created with no Looper argument binds to the Looper of the thread that
     * loads this class, so delayed reconnect attempts run on that thread.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Static, so it is shared by all instances, and each new SppControl replaces it in init.
     */
    private static ConnectionRunnable mConnectionRunnable;
    private SppLink mSppLink;
    private SppUpgrade mSppUpgrade;
    private SppProtocol mSppProtocol;
    private BluetoothDevice mDevice;
    private Handler mCallbackHandler = null;
    /**
     * Starts true so a dropped link is retried; disconnectDevice and startRemoteUpgrade clear it,
     * and connect sets it again.
     */
    private boolean mSppReconnect = true;
    /**
     * Set while a link connect is in progress so that repeated connect calls don't start a second
     * attempt.
     */
    private boolean mSppConnecting = false;

    /* Constructor */
    public SppControl() {
        init();
    }

    /* Initialise SppControl */
    private void init() {
        // SppLink
        mSppLink = SppLink.getInstance();
        // The link is fetched and given its handler first, because the upgrade and protocol
        // objects below each receive this same link through setSppLink.
        mSppLink.setReceiveHandler(getSppLinkHandler());

        // SppUpgrade
        mSppUpgrade = SppUpgrade.getInstance();
        mSppUpgrade.setReceiveHandler(getSppUpgradeHandler());
        mSppUpgrade.setSppLink(mSppLink);

        // SppProtocol
        mSppProtocol = SppProtocol.getInstance();
        mSppProtocol.setReceiveHandler(getSppProtocolHandler());
        mSppProtocol.setSppLink(mSppLink);

        // The runnable gets this object as its listener, so it reports back through connect and
        // connectFailed.
        mConnectionRunnable = new ConnectionRunnable(this);

    }

    /* Connect SppControl to SPP device */
    @Override
    public void connect() {
        Log.d(TAG, "[connect] Connecting: " + mSppConnecting + ", Connected: " + mSppLink.isConnected());

        // Runs only when no attempt is in progress and the link is not connected; otherwise the
        // call just logs and returns.
        if (!(mSppConnecting || mSppLink.isConnected())) {
            mSppConnecting = true;
            mSppReconnect = true;

            // The device may be null; that is only logged, and the null device is still handed to
            // mSppLink.connect.
            mDevice = BtManagerService.getBluetoothDevice();
            if (mDevice != null) {
                Log.d(TAG, "Bt addr is: " + mDevice.getAddress());
            } else
                Log.d(TAG, "Device is null");

            mSppLink.connect(mDevice);
        }
    }

    /* Disconnect SppControl from SPP device */
    public void disconnectDevice() {
        // Reconnect is cleared before the link is told to disconnect, so the DISCONNECTED message
        // that follows goes to the callback handler instead of scheduling a retry.
        mSppReconnect = false;
        mSppLink.disconnect();

        // Any pending retry is cancelled and the runnable restarted, so a retry posted earlier
        // can't reconnect after an explicit disconnect.
        mHandler.removeCallbacks(mConnectionRunnable);
        mConnectionRunnable.restart();
    }

    /* Check if SppControl is Connected */
    public boolean isConnected() {
        return mSppLink.isConnected();
    }

    /* On connect failed */
    @Override
    public void connectFailed() {
        // Clearing the flag lets a later connect call start a fresh attempt.
        mSppConnecting = false;

        mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal())
                .sendToTarget();
    }

    /* On connected to a device, and notify UI */
    private void onDeviceConnected() {
        mSppConnecting = false;

        mCallbackHandler.obtainMessage(ControlMessage.CONNECTED.ordinal())
                .sendToTarget();

        // A retry that is still queued is cancelled once the link is up, so it can't fire on a
        // live connection.
        mHandler.removeCallbacks(mConnectionRunnable);
        mConnectionRunnable.restart();
    }

    /* On disconnected from a device, and notify UI */
    private void onDeviceDisconnected() {
        mSppConnecting = false;
        // With reconnect enabled the caller hears nothing now; a retry is scheduled instead, and
        // DISCONNECTED is only reported once reconnect is off.
        if (mSppReconnect) {
            Log.d(TAG, "Spp reconnecting");
            attemptReconnection();
        } else {
            Log.d(TAG, "Spp disconnected");
            mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal())
                    .sendToTarget();
        }
    }

    /* Start to attempt to reconnect to device */
    private void attemptReconnection() {
        // Removing first keeps at most one pending retry, so repeated disconnects don't stack
        // several attempts.
        mHandler.removeCallbacks(mConnectionRunnable);
        mHandler.postDelayed(mConnectionRunnable, 10 * 1000);
    }

    /* Notify that upgrade is failed */
    public void onUpgradeFailed() {
        mSppUpgrade.onUpdateFailed();
    }

    /* Enable or disable reconnect */
    public void setSppReconnect(boolean isReconnect) {
        mSppReconnect = isReconnect;
    }

    /* Start remote upgrade procedure */
    public void startRemoteUpgrade() {
        if (!mSppUpgrade.isUpdating()) {
            // Reconnect is turned off before the upgrade starts, so a link drop during the upgrade
            // isn't retried; it stays off until setSppReconnect(true) or connect is called.
            mSppReconnect = false;
            mSppUpgrade.startRemoteUpgrade();
        }
    }

    /* Complete remote upgrade procedure on update rebooted */
    public void endRemoteUpgradeReboot() {
        mSppUpgrade.endRemoteUpgradeReboot();
    }

    /* Complete remote upgrade procedure on update fail */
    public void endRemoteUpgradeFail() {
        mSppUpgrade.endRemoteUpgradeFail();
    }

    /* Complete remote upgrade procedure on update successful */
    public void endRemoteUpgradeCompleted() {
        mSppUpgrade.endRemoteUpgradeCompleted();
    }

    /* Set the SppControl callback handler */
    public void setCallbackHandler(Handler callback) {
        mCallbackHandler = callback;
    }

    /* Returns handler for messages from SppLink Object */
    protected Handler getSppLinkHandler() {
        // These factory methods are protected, so a subclass can supply its own handlers; init
        // calls each one once.
        return new SppLinkHandler();
    }

    /* Returns handler for messages from SppUpgrade Object */
    protected Handler getSppUpgradeHandler() {
        return new SppUpgradeHandler();
    }

    /* Returns handler for messages from SppProtocol Object */
    protected Handler getSppProtocolHandler() {
        return new SppProtocolHandler();
    }

    /* Process the packet receive delegation */
    private void handlePacket(SppPacket packet) {
        // Only the payload moves on; the packet's other fields are not used here.
        mSppProtocol.handleProtocolData(packet.getPayload());
    }

    /* Process the upgrade data received delegation */
    private void handleUpgrade(SppPacket packet) {
        mSppUpgrade.handleRemoteUpgradeData(packet.getPayload());
    }

    /* SPP Control commands */
    public void sppSyncDeviceInfo() {
        mSppProtocol.syncDeviceInfo();
    }

    public void sppRequestSetPermissions(boolean enabled) {
        mSppProtocol.requestSetPermissions(enabled);
    }

    public void sppRequestSetPermissionsCode(String newPin) {
        mSppProtocol.requestSetPermissionsCode(newPin);
    }

    public void sppRequestSetSedentaryAlarm(Alarm alarm) {
        mSppProtocol.requestSetSedentaryAlarm(alarm);
    }

    public void sppRequestSetSmartAlarm(Alarm smartAlarm) {
        mSppProtocol.requestSetSmartAlarm(smartAlarm);
    }

    public void sppRequestSetWorkAlarm(Alarm workAlarm) {
        mSppProtocol.requestSetWorkAlarm(workAlarm);
    }

    public void sppRequestSetDisconnectAlarm(boolean enabled) {
        mSppProtocol.requestSetDisconnectAlarm(enabled);
    }

    public void sppRequestSetSportPlan(int steps) {
        mSppProtocol.requestSetSportPlan(steps);
    }

    public void sppRequestSetSleepPlan(int minutes) {
        mSppProtocol.requestSetSleepPlan(minutes);
    }

    public void sppRequestSetDateTime(RtcTime rtcTime) {
        mSppProtocol.requestSetDateTime(rtcTime);
    }

    public void sppRequestSetPersonalName(String name) {
        mSppProtocol.requestSetPersonalName(name);
    }

    public void sppRequestSetPersonalWeight(int weight) {
        mSppProtocol.requestSetPersonalWeight(weight);
    }

    public void sppRequestSetPersonalHeight(int height) {
        mSppProtocol.requestSetPersonalHeight(height);
    }

    public void sppRequestPushCallState(int state, String number) {
        mSppProtocol.requestPushCallState(state, number);
    }

    public void sppRequestPushNewMessage(int count, String number) {
        mSppProtocol.requestPushNewMessage(count, number);
    }

    public void sppRequestDeviceFactoryReset() {
        mSppProtocol.requestDeviceFactoryReset();
    }

    public void sppRequestDeviceUpgrade() {
        mSppProtocol.requestDeviceUpgrade();
    }

    public void sppRequestSetPersonalInfo(PersonInfo personalInfo) {
        mSppProtocol.requestSetPersonalInfo(personalInfo);
    }

    public void sppRequestAutoReportQueryPhoneResponse() {
        mSppProtocol.requestAutoReportQueryPhoneResponse();
    }

    public void sppRequestSetFlipWristTurnOnScreen(boolean isFlip) {
        mSppProtocol.requestSetFlipWristTurnOnScreen(isFlip);
    }

    public void sppRequestBrightnessLevel(int level) {
        mSppProtocol.requestBrightnessLevel(level);
    }

    /* SPP Control getters */
    public String getDeviceManufacturer() {
        return mSppProtocol.getDeviceManufacturer();
    }

    public String getDeviceCategory() {
        return mSppProtocol.getDeviceCategory();
    }

    public String getDeviceModel() {
        return mSppProtocol.getDeviceModel();
    }

    public String getDeviceSerialNumber() {
        return mSppProtocol.getDeviceSerialNumber();
    }

    public String getDeviceBtAddress() {
        return mSppProtocol.getDeviceBtAddress();
    }

    public String getDeviceBatteryLevel() {
        return mSppProtocol.getDeviceBatteryLevel();
    }

    public String getDeviceFirmwareVersion() {
        return mSppProtocol.getDeviceFirmwareVersion();
    }

    public String getDeviceTotalCapability() {
        return mSppProtocol.getDeviceTotalCapability();
    }

    public String getDeviceProcotolVersion() {
        return mSppProtocol.getDeviceProcotolVersion();
    }

    public String getDeviceCustomBand() {
        return mSppProtocol.getDeviceCustomBand();
    }

    public String getDeviceCustomModel() {
        return mSppProtocol.getDeviceCustomModel();
    }

    public boolean getDeviceSales() {
        return mSppProtocol.getDeviceSales();
    }

    public boolean getPermissionsEnabled() {
        return mSppProtocol.getPermissionsEnabled();
    }

    public String getPermissionsCode() {
        return mSppProtocol.getPermissionsCode();
    }

    public Alarm getSedentaryAlarm() {
        return mSppProtocol.getSedentaryAlarm();
    }

    public Alarm getSmartAlarm() {
        return mSppProtocol.getSmartAlarm();
    }

    public Alarm getWorkAlarm(int id) {
        return mSppProtocol.getWorkAlarm(id);
    }

    public boolean getDisconnectAlarmEnable() {
        return mSppProtocol.getDisconnectAlarmEnable();
    }

    public RtcTime getRtcTime() {
        return mSppProtocol.getRtcTime();
    }

    public PersonInfo getPersonInfo() {
        return mSppProtocol.getPersonInfo();
    }

    public Pedometer getSportCollectionInfo(int index, int type) {
        return mSppProtocol.getSportCollectionInfo(index, type);
    }

    public boolean getFlipWristTurnOnScreenEnabled() {
        return mSppProtocol.getFlipWristTurnOnScreenEnabled();
    }

    public int getBrightnessLevel() {
        return mSppProtocol.getBrightnessLevel();
    }

    public int getBatteryLevel() {
        return mSppProtocol.getBatteryLevel();
    }

    public boolean getBatteryInCharing() {
        return mSppProtocol.getBatteryInCharing();
    }

    /* private member classes */
    private class SppLinkHandler extends Handler {

        public SppLinkHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // CONNECTED and DISCONNECTED update the connection state, and PACKET and UPGRADE carry
            // an SppPacket in msg.obj that goes to the protocol or the upgrade object. Any other
            // value is ignored.
            switch (SppLink.LinkMessage.valueOf(msg.what)) {
                case CONNECTED:
                    onDeviceConnected();
                    break;
                case DISCONNECTED:
                    onDeviceDisconnected();
                    break;
                case PACKET:
                    handlePacket((SppPacket) msg.obj);
                    break;
                case UPGRADE:
                    handleUpgrade((SppPacket) msg.obj);
                    break;
                default:
                    break;
            }
        }

    }

    private class SppProtocolHandler extends Handler {

        public SppProtocolHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // Only AUTO_REPORT carries data onward, passing arg1 and obj unchanged; the other
            // cases post a bare ordinal.
            switch (SppProtocol.ProtocolMessage.valueOf(msg.what)) {
                case PACKET:
                    mCallbackHandler.obtainMessage(ControlMessage.PACKET.ordinal()).sendToTarget();
                    break;
                case PACKET_COMPLETE:
                    mCallbackHandler.obtainMessage(ControlMessage.PACKET_COMPLETE.ordinal())
                            .sendToTarget();
                    break;
                case PACKET_FAIL:
                    mCallbackHandler.obtainMessage(ControlMessage.PACKET_FAIL.ordinal())
                            .sendToTarget();
                    break;
                case AUTO_REPORT:
                    // arg2 is always sent as 0; receivers should read only arg1 and obj.
                    mCallbackHandler.obtainMessage(ControlMessage.AUTO_REPORT.ordinal(), msg.arg1, 0, msg.obj)
                            .sendToTarget();
                    break;
                default:
                    break;
            }
        }

    }

    private class SppUpgradeHandler extends Handler {

        public SppUpgradeHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (SppUpgrade.UpgradeMessage.valueOf(msg.what)) {
                case TRANSFER_COMPLETE:
                    mCallbackHandler.obtainMessage(ControlMessage.TRANSFER_COMPLETE.ordinal())
                            .sendToTarget();
                    break;
                case UPGRADE_COMPLETE:
                    mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_COMPLETE.ordinal())
                            .sendToTarget();
                    break;
                case UPGRADE_PERCENTAGE:
                    // The progress value travels in arg1, copied from the upgrade message, with
                    // arg2 fixed at 0.
                    mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_PERCENTAGE.ordinal(), msg.arg1, 0)
                            .sendToTarget();
                    break;
                default:
                    break;
            }
        }

    }
}
