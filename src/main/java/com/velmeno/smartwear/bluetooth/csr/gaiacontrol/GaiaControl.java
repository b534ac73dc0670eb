/*
 * Bridges a GAIA link to a VM upgrade helper and reports the results to a caller-supplied Handler
 * as ControlMessage ordinals. Link events arrive through GaiaHandler and become connect,
 * disconnect, error or packet handling, and packets with an upgrade status are forwarded to
 * VMUpdate. VMUpdate's own progress messages come back through VMHandler and are re-sent to the
 * callback. Reconnection is driven by one ConnectionRunnable posted on a static Handler with a 10
 * second delay. It is cancelled when a connection succeeds, when reconnect is switched off, or
 * when the device is dropped during an upgrade transfer.
 */
package com.velmeno.smartwear.bluetooth.csr.gaiacontrol;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.Gaia;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.GaiaError;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.GaiaLink;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.GaiaPacket;
import com.velmeno.smartwear.bluetooth.csr.gaiacontrol.implementations.ConnectionRunnable;

public class GaiaControl implements VMUpdate.IUpdateVMListener, ConnectionRunnable.IConnectionListener {
    public static final boolean DEBUG = false;
    private static final String TAG = "GaiaControl";
    /**
     * Shared by every instance; it only schedules and cancels the reconnection runnable.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Static, so each new GaiaControl replaces the runnable built by the previous one, and
     * removeCallbacks only cancels posts of the current runnable.
     */
    private static ConnectionRunnable mConnectionRunnable;
    private boolean isDisconnectionFromApp = false;
    private BluetoothDevice mDevice;
    GaiaLink mGaiaLink;
    private VMUpdate mVM;
    /**
     * Must be set through setCallbackHandler before any link event arrives, because connect,
     * disconnect and upgrade paths call obtainMessage on it.
     */
    private Handler mCallbackHandler = null;
    private boolean mVMControlValidateState = false;
    private boolean mGaiaReconnect = true;
    /**
     * Guards connect against a second attempt while one is in flight; connectFailed,
     * onDeviceConnected and onDeviceDisconnected reset it.
     */
    private boolean mGaiaConnecting = false;

    public GaiaControl() {
        init();
    }

    public void setCallbackHandler(Handler callback) {
        mCallbackHandler = callback;
    }

    // 10 is the vendor id used for all commands
    @Override
    public void sendPacket(int command, int... payload) {
        mGaiaLink.sendCommand(10, command, payload);
    }

    @Override
    public void sendPacket(int command, byte[] payload) {
        mGaiaLink.sendCommand(10, command, payload);
    }

    @Override
    public void disconnectDevice() {
        this.mGaiaLink.disconnect();
        if (BtManagerService.isGaiaRemoteUpgradeTransfering()) {
            mHandler.removeCallbacks(mConnectionRunnable);
            mConnectionRunnable.restart();
            if (this.mVM.isUpdating()) {
                Log.d(TAG, "[disconnectDevice] Gaia upgrade transfer failed");
                onUpgradeFailed();
            }
        }
    }

    @Override
    public void registerForNotifications(Gaia.EventId event) {
        this.mGaiaLink.registerNotification(event);
    }

    @Override
    public void unregisterForNotifications(Gaia.EventId event) {
        if (this.mGaiaLink.isConnected()) {
            this.mGaiaLink.cancelNotification(event);
        }
    }

    @Override
    public void connect() {
        Log.d(TAG, "[connect] Connecting: " + mGaiaConnecting + ", Connected: " + mGaiaLink.isConnected());
        // Only starts a connection when none is pending or open, so repeated calls while
        // connecting just log.
        if (!mGaiaConnecting && !mGaiaLink.isConnected()) {
            mGaiaConnecting = true;
            this.mDevice = BtManagerService.getBluetoothDevice();
            if (mDevice != null)
                Log.d(TAG, "Bt addr is: " + mDevice.getAddress());
            else
                Log.d(TAG, "Device is null");
            // The device is passed on even when null; the link's current transport is reused.
            this.mGaiaLink.connect(mDevice, mGaiaLink.getTransport());
        } else {
            Log.d(TAG, "has been connected");
        }
    }

    public boolean isConnected() {
        return this.mGaiaLink.isConnected();
    }

    @Override
    public void connectFailed() {
        Log.d(TAG, "connectFailed");
        mGaiaConnecting = false;
        this.mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
        // A failed attempt during an update ends the upgrade, while the caller still receives
        // DISCONNECTED first.
        if (this.mVM.isUpdating()) {
            Log.d(TAG, "[connectFailed] Gaia upgrade failed");
            onUpgradeFailed();
        }
    }

    private void init() {
        // The VM listener and receive handler are set before the link is wired, so VM callbacks
        // have somewhere to go once packets start arriving.
        mVM = VMUpdate.newInstance();
        mVM.setVMListener(this);
        mVM.setReceiveHandler(getVMHandler());
        this.mGaiaLink = GaiaLink.getInstance();
        this.mGaiaLink.setReceiveHandler(getGaiaHandler());
        mConnectionRunnable = new ConnectionRunnable(this);
    }

    private void handleError(GaiaError error) {
        switch (error.getType()) {
            case CONNECTION_FAILED:
            default:
                // Every error type, CONNECTION_FAILED included, falls through to the same 10
                // second retry.
                mHandler.postDelayed(mConnectionRunnable, 10000);
                break;
        }

    }

    private void handlePacket(Message msg) {
        GaiaPacket packet = (GaiaPacket) msg.obj;
        switch (packet.getCommand()) {
            // VM update activated
            case 1600:
                boolean validate1 = checkStatus(packet);
                if (validate1)
                    this.mVM.onUpdateActivated();
                else
                    this.mVM.onUpdateActivatedFailed();
                break;
            // VM update disconnect
            case 1601:
                // The status result is ignored here: the VM is told it disconnected whatever the
                // acknowledgement says.
                checkStatus(packet);
                this.mVM.onVMDisconnected();
                break;
            // VM control
            case 1602:
                boolean validate3 = checkStatus(packet);
                if (validate3) {
                    this.mVM.onVMControlSucceed();
                } else {
                    this.mVM.onVMControlFailed();
                }
                break;
            // event notification
            case 16387:
                handleEvent(packet);
                break;
            default:
                checkStatus(packet);
                break;
        }
    }

    private void handleEvent(GaiaPacket packet) {
        Gaia.EventId event = packet.getEvent();

        switch (event) {
            case VMU_PACKET:
                this.mVM.handlerVMEvent(packet);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for an acknowledgement whose status is SUCCESS; non-acknowledgement
     * packets and all other statuses give false.
     */
    private boolean checkStatus(GaiaPacket packet) {
        boolean success = false;
        if (packet.isAcknowledgement()) {
            switch (packet.getStatus()) {
                case SUCCESS:
                    success = true;
                    break;
                case NOT_SUPPORTED:
                    this.receivePacketCommandNotSupported(packet);
                    break;
                default:
                    break;
            }
        }

        return success;
    }

    private void receivePacketCommandNotSupported(GaiaPacket packet) {
        switch (packet.getCommand()) {
        }
    }

    /**
     * Any pending post is removed before the new one, so repeated calls leave a single retry due
     * 10 seconds after the last call.
     */
    private void attemptReconnection() {
        mHandler.removeCallbacks(mConnectionRunnable);
        mHandler.postDelayed(mConnectionRunnable, 10000);

    }

    private void onDeviceDisconnected() {
        // The disconnect branch depends on state. During a remote upgrade transfer the callback
        // receives DISCONNECTED. During a VM update with reconnect enabled, the VM is notified and
        // a retry is scheduled without telling the callback. During an update with reconnect
        // disabled, and in every other case, the callback receives DISCONNECTED.
        mGaiaConnecting = false;
        if (BtManagerService.isGaiaRemoteUpgradeTransfering()) {
            Log.d(TAG, "[onDeviceDisconnected] Gaia upgrade transfer failed");
            this.mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
        } else if (this.mVM.isUpdating()) {
            if (this.mGaiaReconnect) {
                Log.d(TAG, "[onDeviceDisconnected] Gaia upgrade completed, now reconnect");
                mVM.onDeviceDisconnected();
                attemptReconnection();
            } else {
                Log.d(TAG, "[onDeviceDisconnected] Gaia upgrade completed, force close bt, upgrade failed");
                this.mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
            }
        } else {
            Log.d(TAG, "[onDeviceDisconnected] Gaia disconnected");
            this.mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
        }
    }

    public void onUpgradeFailed() {
        // The VM is told about the disconnect before the failure, so it leaves its connected state
        // before handling the failed upgrade.
        this.mVM.onDeviceDisconnected();
        this.mVM.onVMUpgradeFailed();
    }

    public void setGaiaReconnect(boolean isReconnect) {
        this.mGaiaReconnect = isReconnect;
        // Disabling reconnect also cancels a queued retry, so a later disconnect during an update
        // reports DISCONNECTED instead of reconnecting.
        if (!mGaiaReconnect) {
            mHandler.removeCallbacks(mConnectionRunnable);
            mConnectionRunnable.restart();
        }
    }

    private void onDeviceConnected() {
        mGaiaConnecting = false;
        this.mCallbackHandler.obtainMessage(ControlMessage.CONNECTED.ordinal()).sendToTarget();
        // A successful connection cancels any queued retry. If an update was in progress, the VM
        // is restarted so it can confirm the upgrade finished.
        mHandler.removeCallbacks(mConnectionRunnable);
        mConnectionRunnable.restart();
        if (this.mVM.isUpdating()) {
            Log.d(TAG, "Start bt remote upgrade again, because gaia will check upgrade completed");
            this.mVM.onDeviceConnected();
        }
    }

    public void startRemoteUpgrade() {
        // Ignored while an update is already running. Otherwise reconnect is re-enabled so that a
        // disconnect during this upgrade leads to an automatic reconnection.
        if (!this.mVM.isUpdating()) {
            this.mGaiaReconnect = true;
            this.mVM.onDeviceConnected();

        }
    }

    protected Handler getGaiaHandler() {
        return new GaiaHandler();
    }

    protected Handler getVMHandler() {

        return new VMHandler();
    }

    /**
     * The ordinal of each constant is sent as the message what value to the callback, so
     * reordering the constants changes what the receiver sees.
     */
    public enum ControlMessage {
        CONNECTED,
        DISCONNECTED,
        TRANSFER_COMPLETE,
        UPGRADE_COMPLETE,
        UPGRADE_PERCENTAGE;

        public static ControlMessage valueOf(int what) {
            // Maps a what value back to a constant, or to null when it is out of range. For
            // example, 4 gives UPGRADE_PERCENTAGE, and 5 or -1 give null.
            return (what < 0 || what >= ControlMessage.values().length ? null : ControlMessage.values()[what]);
        }
    }

    private class VMHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (VMUpdate.Message.valueOf(msg.what)) {
                case TRANSFER_COMPLETE:
                    GaiaControl.this.mCallbackHandler.obtainMessage(ControlMessage.TRANSFER_COMPLETE.ordinal())
                            .sendToTarget();
                    break;
                case UPGRADE_COMPLETE:
                    GaiaControl.this.mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_COMPLETE.ordinal())
                            .sendToTarget();
                    break;
                case UPGRADE_PERCENTAGE:
                    // The percentage travels in arg1 unchanged, and arg2 is always 0.
                    GaiaControl.this.mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_PERCENTAGE.ordinal(), msg.arg1, 0).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }

    private class GaiaHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Translates link messages into the handlers above. PACKET and ERROR carry their
            // GaiaPacket or GaiaError in msg.obj.
            switch (GaiaLink.Message.valueOf(msg.what)) {
                case PACKET:
                    GaiaControl.this.handlePacket(msg);
                    break;
                case CONNECTED:
                    GaiaControl.this.onDeviceConnected();
                    break;
                case ERROR:
                    GaiaError error = (GaiaError) msg.obj;
                    GaiaControl.this.handleError(error);
                    break;
                case DISCONNECTED:
                    GaiaControl.this.onDeviceDisconnected();
                    break;
                default:
                    break;
            }
        }
    }
}
