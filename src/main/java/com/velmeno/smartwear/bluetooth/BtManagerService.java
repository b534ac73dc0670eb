/*
 * Runs as a sticky background service that opens an SPP control link to a wearable band whenever a
 * Bluetooth headset connection appears. It drives a firmware upgrade over that link and over a
 * second GAIA link, and it refreshes weather on a Timer aimed at 08:00. Bluetooth broadcasts, the
 * headset profile listener and a 3-second polling runnable decide when to call connectSppControl,
 * while SppCallbackHandler and GaiaCallbackHandler receive link events and move the upgrade
 * forward through a set of boolean flags. When both images exist, the MCU image goes over SPP
 * first; SPP is then dropped and GAIA opened for the BT image, and the upgrade finishes once SPP
 * returns. Outcomes reach the rest of the app as broadcasts and through BtManager, while weather
 * work chains location, woeid and forecast lookups across worker threads through mHandler.
 */
package com.velmeno.smartwear.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.csr.gaiacontrol.GaiaControl;
import com.velmeno.smartwear.bluetooth.spp.protocol.SmartDeviceParam;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.SppControl;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.weather.BaiduLotion;
import com.velmeno.smartwear.weather.Configration;
import com.velmeno.smartwear.weather.GetWeather;
import com.velmeno.smartwear.weather.Location;
import com.velmeno.smartwear.weather.YahooWeather;
import com.velmeno.smartwear.wxapi.BlePhoneStateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class BtManagerService extends Service implements GetWeather.OnResult, BaiduLotion.GPSComplete
{
    private static final String TAG = "BtManagerService";
    public static final boolean DEBUG = false;
    
    /**
     * Remote images sit under Utils.UPGRADE_BAND_DIR, in the mband directory next to the zip path;
     * startRemoteUpgrade uses them when called with remote true.
     */
    public static final String MBAND_ZIP_FILE = Utils.UPGRADE_BAND_DIR + "mband.zip";
    public static final String MCU_UPGRADE_FILE = Utils.UPGRADE_BAND_DIR + "mband/mband_mcu.bin";
    public static final String BT_UPGRADE_FILE = Utils.UPGRADE_BAND_DIR + "mband/mband_bt.bin";
    /**
     * The local variants are appended to the external storage root when remote is false; for
     * example, a root of /sdcard gives /sdcard/mband/mband_mcu.bin.
     */
    public static final String MCU_LOCAL_UPGRADE_FILE = "/mband/mband_mcu.bin";
    public static final String BT_LOCAL_UPGRADE_FILE = "/mband/mband_bt.bin";
    private static final boolean REMOTE_UPGRADE_CAN_REBOOT = false;
    
    public static final String BATTERY_LEVEL = "level";
    public static final String BATTERY_CHARGING = "charging";
    
    /**
     * Boolean extra key on SPP_STATE_CHANGED broadcasts: receivers read true for connected and
     * false for disconnected, the values of SPP_CONNECTED and SPP_DISCONNECTED below.
     */
    public static final String SPP_STATE = "spp_state";
    private static final boolean SPP_CONNECTED = true;
    private static final boolean SPP_DISCONNECTED = false;
    
    public static final String BT_REMOTE_UPGRADE_COMPLETED = "com.velmeno.smartwear.BT_REMOTE_UPGRADE_COMPLETED";
    public static final String BT_REMOTE_UPGRADE_FAILED = "com.velmeno.smartwear.BT_REMOTE_UPGRADE_FAILED";
    public static final String SPP_STATE_CHANGED = "com.velmeno.smartwear.SPP_STATE_CHANGED";
    public static final String SPP_DISCONNECTED_ACTION = "com.velmeno.smartwear.SPP_SATE_DISCONNECTED";
    public static final String SPP_PACKET_COMPLETED = "com.velmeno.smartwear.SPP_PACKET_COMPLETED";
    public static final String SPP_PACKET_FAILED = "com.velmeno.smartwear.SPP_PACKET_FAILED";
    public static final String SPP_AUTO_REPORT_BATTERY = "com.velmeno.smartwear.SPP_AUTO_REPORT_BATTERY";
    public static final String BT_CTRL_FIND_MOBILE = "com.velmeno.smartwear.BT_CTRL_FIND_MOBILE";
    public static final String BT_CTRL_TAKE_PICTURE = "com.velmeno.smartwear.BT_CTRL_TAKE_PICTURE";
    
    /**
     * These fields are static so the static getters (device, upgrade files, transfer flags, data
     * sizes) can answer without a service reference; onDestroy resets them because static state
     * outlives the instance.
     */
    private static BluetoothAdapter mAdapter;
    private static BluetoothHeadset mBluetoothHeadset;
    private static File mMcuUpgradeFile;
    private static File mBtUpgradFile;
    /**
     * Holds the connected headset device last found by getBtConnectedDevice; cleared when
     * Bluetooth turns off or the link drops, except that a running GAIA upgrade keeps it set.
     */
    private static BluetoothDevice mDevice;
    
    /**
     * Upgrade state flags. Each Upgrading flag marks a stage that has started and not finished,
     * each Transfering flag marks image bytes still in flight, and the two Disconnect-Connect
     * flags record which link to open once the current one reports DISCONNECTED;
     * clearAllUpgradeData resets them together.
     */
    private boolean mMcuFileExists = false;
    private boolean mBtFileExists = false;
    private boolean mSppUpgrading = false;
    private boolean mGaiaUpgrading = false;
    private boolean mSppUpgradeCompleted = false;
    private boolean mGaiaUpgradeCompleted = false;
    private boolean mSppUpgradeTransferCompleted = false;
    private boolean mGaiaUpgradeTransferCompleted = false;
    private boolean mGaiaUpgradeDisconnectConnectSpp = false;
    private boolean mSppUpgradeDisconnectConnectGaia = false;
    private boolean mMcuRebooting = false;
    private static boolean mSppUpgradeTransfering = false;
    private static boolean mGaiaUpgradeTransfering = false;
    /**
     * Byte counts for progress: the MCU image alone and MCU plus BT combined, set by
     * startRemoteUpgrade and read through the static getters.
     */
    private static int mRemoteUpgradeTotalDataSize = 0;
    private static int mRemoteUpgradeMcuDataSize = 0;
    /**
     * True from a PACKET message until its PACKET_COMPLETE or PACKET_FAIL; reported by
     * isPacketGoing.
     */
    private boolean mIsSppPacketGoing = false;
    
    /**
     * Headset polling reruns every 3000 ms. The counter is bumped before each check and the sixth
     * run only resets it, so at most five checks happen, at 3, 6, 9, 12 and 15 s after the first
     * post, and the run at 18 s stops.
     */
    private static final long BT_CHECK_CONNECTION_DURATION = 3000;
    private static final int BT_CHECK_CONNECTION_TIME = 6;
    private Handler mBtCheckConnectionHandler = new Handler();
    private int mBtCheckConnectionCounter = 0;
    
    /**
     * Phone battery level from ACTION_BATTERY_CHANGED. It starts at 100, so the phone check passes
     * until the first broadcast arrives.
     */
    private int mPhoneBatteryLevel = 100;
    
    private SppControl mSppControl;
    private GaiaControl mGaiaControl;
    
    private BtManager mBtManager;
    private BtSmartLock mBtSmartLock;
    
    /**
     * Address SPP was last connected for; a new headset connection is compared against it to
     * detect a switch to a different band.
     */
    private String mConnectedBtAddr = null;
    /**
     * Set while SPP is torn down to follow a device switch, so that disconnect is not reported as
     * a real loss and the DISCONNECTED handler reconnects instead.
     */
    private boolean mSwitchBtDeviceReconnect = false;
    
    /**
     * After GAIA closes following its upgrade, SPP is reopened only after this 3000 ms delay.
     * mSppWaitConnection tells the other connect paths that a delayed connect is pending, so they
     * can cancel it before connecting themselves.
     */
    private static final long SPP_WAIT_BT_CONNECTION_DURATION = 3000;
    private Handler mSppWaitConnectionHandler = new Handler();
    private boolean mSppWaitConnection = false;

    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // The headset proxy arrives asynchronously in mProfileListener.onServiceConnected, so
        // mBluetoothHeadset stays null, and getBtConnectedDevice returns null, until then.
        mAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);

        mSppControl = new SppControl();
        mGaiaControl = new GaiaControl();
        // onCreate runs on the main thread, so both callback handlers are bound to its looper and
        // link events from both controls are handled there.
        mSppControl.setCallbackHandler(getSppCallbackHandler());
        mGaiaControl.setCallbackHandler(getGaiaCallbackHandler());
        
        // BtManager is the singleton holding the SPP-ready flag, packet type, band battery and
        // upgrade percentage that this service reads and writes; it is given the SPP control and
        // this service.
        mBtManager = BtManager.getInstance();
        mBtManager.setSppControl(mSppControl);
        mBtManager.setBtManagerService(this);
        
        mBtSmartLock = new BtSmartLock(this);
        
        // Register bluetooth receiver
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        btFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current phone
        // level at once.
        btFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBluetoothReceiver, btFilter);
        
        // weather
        init();
        // Registered after init() so the weather objects exist before this receiver can call
        // socketWeatherPush or release.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.action.open.WEATHER_PUSH");
        intentFilter.addAction("com.android.action.closed.WEATHER_PUSH");
        registerReceiver(mWeatherPushReceiver,intentFilter);
        
        // phone listener
        mPhoneStateListener = new BlePhoneStateListener(this);
    }

    @Override
    public void onStart(Intent intent,int startId)
    {
        super.onStart(intent,startId); 
        
        // super.onStartCommand calls this deprecated hook, so every start request reruns the
        // weather push check.
        socketWeatherPush();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent,flags,startId);
        
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Limiting the intent to this package keeps the action within this app; onDestroy calls this
     * so each destruction is followed by a new start request.
     */
    private void startService()
    {
        Intent intent = new Intent();
        intent.setAction("com.android.action.BLUETOOTH_SERVICE");
        intent.setPackage(getPackageName());
        startService(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Undoes onCreate's registrations and drops pending polling, which would otherwise run
        // against the adapter nulled just below.
        mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        unregisterReceiver(mBluetoothReceiver);
        unregisterReceiver(mWeatherPushReceiver);
        mBtCheckConnectionHandler.removeCallbacks(mBtCheckConnectionRunnable);
        
        // Static fields outlive this instance, so they are reset for the next instance and for
        // callers of the static getters.
        mDevice = null;
        mAdapter = null;
        mBluetoothHeadset = null;
        mMcuUpgradeFile = null;
        mBtUpgradFile = null;
        mSppUpgradeTransfering = false;
        mGaiaUpgradeTransfering = false;
        mRemoteUpgradeTotalDataSize = 0;
        mRemoteUpgradeMcuDataSize = 0;
        
        // release() also stores -1 as the weather expiry, so the next instance treats weather as
        // due.
        release();
        
        startService();
    }
    
    /**
     * Local binder: callers in the same process cast the IBinder from onBind and call getService
     * to reach this instance; onBind makes a new one per bind.
     */
    public class BluetoothManagerBinder extends Binder
    {        
        public BtManagerService getService()
        {
            return BtManagerService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent arg0)
    {
        return new BluetoothManagerBinder();
    }
    
    /**
     * Resets every upgrade flag, the static file references and both sizes; it runs on both
     * completion and failure, so the next startRemoteUpgrade starts from a blank state.
     */
    private void clearAllUpgradeData()
    {
        mMcuFileExists = false;
        mBtFileExists = false;
        mMcuUpgradeFile = null;
        mBtUpgradFile = null;
        mSppUpgradeTransfering = false;
        mGaiaUpgradeTransfering = false;
        
        mSppUpgrading = false;
        mGaiaUpgrading = false;
        mSppUpgradeCompleted = false;
        mGaiaUpgradeCompleted = false;
        mSppUpgradeTransferCompleted = false;
        mGaiaUpgradeTransferCompleted = false;
        mGaiaUpgradeDisconnectConnectSpp = false;
        mSppUpgradeDisconnectConnectGaia = false;
        mMcuRebooting = false;
        mRemoteUpgradeTotalDataSize = 0;
        mRemoteUpgradeMcuDataSize = 0;
    }
    
    private void onGaiaConnected()
    {
    }
    
    private void onGaiaDisconnected()
    {
    }
    
    /**
     * Sets the ready flag in BtManager before broadcasting, so receivers that query it see true.
     * The weather push then retries, because socketWeatherPush needs SPP ready.
     */
    private void onSppConnected()
    {
        mBtManager.setSppReady(true);
        Intent intent = new Intent(SPP_STATE_CHANGED);
        intent.putExtra(SPP_STATE, SPP_CONNECTED);
        sendBroadcast(intent);

        socketWeatherPush();
    }
    
    private void onSppDisconnected()
    {
        // The ready-flag guard turns repeated disconnect reports into one broadcast, such as the
        // direct call from disconnectSppControl followed by the later DISCONNECTED message.
        if (mBtManager.isSppReady() == true) {
            mBtManager.setSppReady(false);
            Intent intent = new Intent(SPP_STATE_CHANGED);
            intent.putExtra(SPP_STATE, SPP_DISCONNECTED);
            sendBroadcast(intent);
        }
    }
    
    private void onSppPacket()
    {
        mIsSppPacketGoing = true;
    }
    
    private void onSppPacketCompleted()
    {
        // The packet type is read before it is cleared, so the broadcast carries the type of the
        // packet that just finished; with no type set, the extra is null.
        String packetType = mBtManager.getPacketType();
        
        mIsSppPacketGoing = false;
        mBtManager.setPacketType(null);
        
        Intent intent = new Intent(SPP_PACKET_COMPLETED);
        intent.putExtra("packet", packetType);
        sendBroadcast(intent);
    }
    
    private void onSppPacketFailed()
    {
        // Same read-then-clear order as completion, so the failure broadcast names the packet that
        // failed.
        String packetType = mBtManager.getPacketType();
        
        mIsSppPacketGoing = false;
        mBtManager.setPacketType(null);
        
        Intent intent = new Intent(SPP_PACKET_FAILED);
        intent.putExtra("packet", packetType);
        sendBroadcast(intent);
    }
    
    private void onSppAutoReportQueryPhone()
    {
        Intent intent = new Intent(BT_CTRL_FIND_MOBILE);
        sendBroadcast(intent);
    }
    
    private void onSppAutoReportBatteryState(int level, boolean isCharging)
    {
        Intent intent = new Intent(SPP_AUTO_REPORT_BATTERY);
        intent.putExtra(BATTERY_LEVEL, level);
        intent.putExtra(BATTERY_CHARGING, isCharging);
        sendBroadcast(intent);
    }
    
    private void onSppAutoReport(int order, Object obj)
    {
        // obj is not read; level and charging come from BtManager at report time. Orders other
        // than these two are ignored.
        switch (order) {
            // query phone request
            case SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE:
                onSppAutoReportQueryPhone();
                break;
                
            // battery state request
            case SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING:
                onSppAutoReportBatteryState(
                        mBtManager.getBatteryLevel(),
                        mBtManager.getBatteryInCharing());
                break;
                
            default:
                break;
        }
    }
    
    private void onRemoteUpgradeCompleted()
    {
        clearAllUpgradeData();
        
        Intent intent = new Intent(BT_REMOTE_UPGRADE_COMPLETED);
        sendBroadcast(intent);
    }
    
    private void onRemoteUpgradeFailed()
    {
        // Flags are cleared first, then both controls are told of the failure whichever link was
        // active, and listeners get the broadcast last.
        clearAllUpgradeData();
        mSppControl.onUpgradeFailed();
        mGaiaControl.onUpgradeFailed();
        
        Intent intent = new Intent(BT_REMOTE_UPGRADE_FAILED);
        sendBroadcast(intent);
    }
    
    /**
     * Protected factories, so a subclass can supply its own handlers; onCreate calls each one
     * once.
     */
    protected Handler getSppCallbackHandler()
    {
        return new SppCallbackHandler();
    }
    
    protected Handler getGaiaCallbackHandler()
    {
        return new GaiaCallbackHandler();
    }
    
    /**
     * Returns the last bonded device whose name matches ignoring case, or null with no adapter or
     * no match. name must be non-null, while a device with no name fails the comparison.
     */
    private BluetoothDevice getBtBondedDevice(String name)
    {
        BluetoothDevice btDevice = null;
        
        if (null != mAdapter) {
            Set<BluetoothDevice> bondedDevice = mAdapter.getBondedDevices();
        
            if (bondedDevice.size() > 0) {
                for (BluetoothDevice device : bondedDevice) {
                    if (name.equalsIgnoreCase(device.getName())) {
                        btDevice = device;
                    }
                }
            }
        }
        
        return btDevice;
    }

    /**
     * Takes the first device the headset proxy reports as STATE_CONNECTED; returns null before the
     * proxy is bound or when none is connected.
     */
    private static BluetoothDevice getBtConnectedDevice()
    {
        BluetoothDevice btDevice = null;
        
        if (null != mBluetoothHeadset) {
            List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
            
            for (BluetoothDevice dev : list)
            {
                int state = mBluetoothHeadset.getConnectionState(dev);
                
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "[getBtConnectedDevice] has connected device");
                    btDevice = dev;
                    break;
                }
            }
        } else {
            Log.d(TAG, "[getBtConnectedDevice] not device");
        }
        
        return btDevice;
    }
    
    public static int getRemoteUpgradeTotalDataSize()
    {
        return mRemoteUpgradeTotalDataSize;
    }
    
    public static int getRemoteUpgradeMcuDataSize()
    {
        return mRemoteUpgradeMcuDataSize;
    }
    
    /**
     * Reads the file into an array sized from file.length(); any exception yields null, which
     * startRemoteUpgrade counts as zero bytes.
     */
    private static byte[] getBytesFromFile(File file) {
        byte[] buffer = null;

        try {
            InputStream is = new FileInputStream(file);
            int length = Long.valueOf(file.length()).intValue();
            buffer = new byte[length];
            is.read(buffer);
            is.close();
        } catch (Exception e) {
            buffer = null;
        }
        return buffer;
    }
    
    public static File getMcuUpgradeFile()
    {
        return mMcuUpgradeFile;
    }
    
    public static File getBtUpgradeFile()
    {
        return mBtUpgradFile;
    }
    
    protected boolean hasLocalUpgrde()
    {
        // True when at least one local image, MCU or BT, exists on external storage.
        boolean result = (null == getMcuUpgradeFile(false)) ? false : true;
        result |= (null == getBtUpgradeFile(false)) ? false : true;

        return result;
    }
    
    /**
     * remote selects the path under Utils.UPGRADE_BAND_DIR, otherwise the external-storage path; a
     * missing file returns null, which is how callers test for existence.
     */
    private File getMcuUpgradeFile(boolean remote)
    {
        File mcuFile = null;
        String mcuPath = MCU_UPGRADE_FILE;
        
        if (!remote) {
            mcuPath = Environment.getExternalStorageDirectory().toString() + MCU_LOCAL_UPGRADE_FILE;
        }
        mcuFile = new File(mcuPath);
        
        if (!mcuFile.exists()) {
            mcuFile = null;
        }
        
        return mcuFile;
    }
    
    private File getBtUpgradeFile(boolean remote)
    {
        File btFile = null;
        String btPath = BT_UPGRADE_FILE;
        
        if (!remote) {
            btPath = Environment.getExternalStorageDirectory().toString() + BT_LOCAL_UPGRADE_FILE;
        }
        btFile = new File(btPath);
        
        if (!btFile.exists()) {
            btFile = null;
        }
        
        return btFile;
    }
    
    /**
     * Entry point for an upgrade, ignored while either stage runs. It records which images exist,
     * computes sizes, publishes the files and starts the first stage, opening its link if needed.
     * Example: MCU 40000 bytes and BT 120000 bytes give an MCU size of 40000 and a total of
     * 160000; with only BT, the MCU size stays 0 and the total is 120000.
     */
    protected void startRemoteUpgrade(boolean remote)
    {
        if (false == mSppUpgrading && false == mGaiaUpgrading) {
            byte[] mcuBuffer = null;
            byte[] btBuffer = null;
            File mcuFile = getMcuUpgradeFile(remote);
            File btFile = getBtUpgradeFile(remote);
            
            if (null != mcuFile) {
                mMcuFileExists = true;
            } else {
                mMcuFileExists = false;
            }
            if (null != btFile) {
                mBtFileExists = true;
            } else {
                mBtFileExists = false;
            }
            
            // Sizes and published files are reset before being refilled, so an absent image leaves
            // its getter null and its size 0.
            mRemoteUpgradeTotalDataSize = 0;
            mRemoteUpgradeMcuDataSize = 0;
            mMcuUpgradeFile = null;
            mBtUpgradFile = null;
            
            if (true == mMcuFileExists) {
                mcuBuffer = getBytesFromFile(mcuFile);
                mRemoteUpgradeMcuDataSize = (null == mcuBuffer) ? 0 : mcuBuffer.length;
                mRemoteUpgradeTotalDataSize = mRemoteUpgradeMcuDataSize;
                mMcuUpgradeFile = mcuFile;
            }
            if (true == mBtFileExists) {
                btBuffer = getBytesFromFile(btFile);
                mRemoteUpgradeTotalDataSize = ((null == btBuffer) ? 0 : btBuffer.length) + mRemoteUpgradeMcuDataSize;
                mBtUpgradFile = btFile;
            }
            
            Log.d(TAG, "mMcuFileExists=" + mMcuFileExists + ", mBtFileExists=" + mBtFileExists);
            Log.d(TAG, "mRemoteUpgradeMcuDataSize=" + mRemoteUpgradeMcuDataSize + ", mRemoteUpgradeTotalDataSize=" + mRemoteUpgradeTotalDataSize);
            
            // MCU goes first. If SPP is up, the transfer starts now. Otherwise a connected GAIA
            // link is closed with mGaiaUpgradeDisconnectConnectSpp set, so its DISCONNECTED case
            // schedules SPP; SPP CONNECTED then starts the transfer, because mMcuFileExists is
            // true.
            if (true == mMcuFileExists) {
                if (isSppConnected() && (false == mSppUpgrading)) {
                    Log.d(TAG, "Spp is connected, now start mcu remote upgrade");
                    mSppUpgradeTransfering = true;
                    mSppUpgrading = true;
                    startMcuRemoteUpgrade();
                } else {
                    Log.d(TAG, "Spp is not connected, connect spp");
                    if (isGaiaConnected()) {
                        mGaiaUpgradeDisconnectConnectSpp = true;
                        disconnectGaiaControl();
                    } else {
                        connectSppControl();
                    }
                }
            } else if (true == mBtFileExists) {
                if (isGaiaConnected() && (false == mGaiaUpgrading)) {
                    Log.d(TAG, "Gaia is connected, now start bt remote upgrade");
                    mGaiaUpgradeTransfering = true;
                    mGaiaUpgrading = true;
                    startBtRemoteUpgrade();
                } else {
                    Log.d(TAG, "Gaia is not connected, connect gaia");
                    if (isSppConnected()) {
                        mSppUpgradeDisconnectConnectGaia = true;
                        disconnectSppControl();
                    } else {
                        connectGaiaControl();
                    }
                }
            }
        } else {
            Log.d(TAG, "Remote upgrading, return");
        }
    }
    
    private void startMcuRemoteUpgrade()
    {
        mSppControl.startRemoteUpgrade();
    }
    
    private void startBtRemoteUpgrade()
    {
        mGaiaControl.startRemoteUpgrade();
    }
    
    private void endMcuRemoteUpgradeReboot()
    {
        mSppControl.endRemoteUpgradeReboot();
    }
    
    private void endMcuRemoteUpgradeFail()
    {
        mSppControl.endRemoteUpgradeFail();
    }
    
    private void endRemoteUpgradeCompleted()
    {
        mSppControl.endRemoteUpgradeCompleted();
    }
    
    public static BluetoothDevice getBluetoothDevice()
    {
        return mDevice;
    }
    
    private void connectSppControl()
    {
        if (!isSppConnected()) {
            mSppControl.connect();
        }
    }
    
    private void connectGaiaControl()
    {
        if (!isGaiaConnected()) {
            mGaiaControl.connect();
        }
    }
    
    /**
     * Reports the loss at once instead of waiting for the DISCONNECTED message; during a device
     * switch the report is skipped, because the link is about to reopen.
     */
    private void disconnectSppControl()
    {
        mSppControl.disconnectDevice();
        
        if (false == mSwitchBtDeviceReconnect) {
            onSppDisconnected();
        }
    }
    
    private void disconnectGaiaControl()
    {
        mGaiaControl.disconnectDevice();
        
        onGaiaDisconnected();
    }
    
    private boolean isSppConnected()
    {
        return mSppControl.isConnected();
    }
    
    private boolean isGaiaConnected()
    {
        return mGaiaControl.isConnected();
    }

    public static boolean isSppRemoteUpgradeTransfering()
    {
        return mSppUpgradeTransfering;
    }
    
    public static boolean isGaiaRemoteUpgradeTransfering()
    {
        return mGaiaUpgradeTransfering;
    }
    
    public boolean isRemoteUpgrading()
    {
        return (mSppUpgrading || mGaiaUpgrading);
    }
    
    public boolean isPacketGoing()
    {
        return mIsSppPacketGoing;
    }
    
    /**
     * Band battery from BtManager must be at least 50: a level of 49 refuses and 50 allows.
     */
    public boolean isBatteryStateCanRemoteUpgrade()
    {
        if (mBtManager.getBatteryLevel() >= 50) {
            return true;
        }
        return false;
    }
    
    /**
     * Phone battery must be at least 20; before the first battery broadcast, the default of 100
     * passes.
     */
    public boolean isPhoneBatteryStateCanRemoteUpgrade()
    {
        if (mPhoneBatteryLevel >= 20) {
            return true;
        }
        return false;
    }
    
    /**
     * The smart-lock queries and settings shortcuts below pass straight through to BtSmartLock.
     */
    public boolean supportSmartLock()
    {
        return mBtSmartLock.supportSmartLock();
    }
    
    public boolean hasSecurityLock()
    {
        return mBtSmartLock.hasSecurityLock();
    }
    
    public boolean hasGoogleAccount()
    {
        return mBtSmartLock.hasLoginGoogleAccount();
    }
    
    public boolean hasTrustAgent()
    {
        return mBtSmartLock.hasTrustAgent();
    }
    
    public void entryKeyguardSecureSettings()
    {
        mBtSmartLock.entryKeyguardSecureSettings();
    }
    
    public void entryGoogleLoginSettings()
    {
        mBtSmartLock.entryGoogleLoginSettings();
    }
    
    public void entryTrustAgentSettings()
    {
        mBtSmartLock.entryTrustAgentSettings();
    }
    
    public void entrySmartLockSettings()
    {
        mBtSmartLock.entrySmartLockSettings();
    }
    
    /**
     * Polls for the headset device while SPP is not ready. Below the limit it checks the headset
     * profile state. If a connected device is found, polling stops and SPP connects, unless SPP is
     * already up or GAIA is upgrading. If no device is found yet, the runnable reposts itself.
     * Reaching the limit, or finding SPP ready, resets the counter and ends polling.
     */
    private Runnable mBtCheckConnectionRunnable = new Runnable() {
        @Override
        public void run()
        {
            Log.d(TAG, "[mBtCheckConnectionRunnable] is spp ready:" + mBtManager.isSppReady());
            
            if (!mBtManager.isSppReady()) {
                mBtCheckConnectionCounter += 1;
                
                if (mBtCheckConnectionCounter < BT_CHECK_CONNECTION_TIME) {
                    int headsetState = mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                    
                    Log.d(TAG, "[mBtCheckConnectionRunnable] headset:" + headsetState);
                    
                    if (BluetoothProfile.STATE_CONNECTED == headsetState) {
                        mDevice = getBtConnectedDevice();
                        
                        if (null != mDevice) {
                            mBtCheckConnectionCounter = 0;
                            if (false == isSppConnected() && false == mGaiaUpgrading) {
                                Log.d(TAG, "[mBtCheckConnectionRunnable] try to connect spp");
                                // A pending delayed connect from the GAIA path is cancelled first,
                                // so SPP is not requested twice.
                                if (mSppWaitConnection) {
                                    mSppWaitConnection = false;
                                    mSppWaitConnectionHandler.removeCallbacks(mSppWaitBtConnectionRunnable);
                                }
                                connectSppControl();
                            }
                        } else {
                            mBtCheckConnectionHandler.postDelayed(
                                    mBtCheckConnectionRunnable, BT_CHECK_CONNECTION_DURATION);
                        }
                    } else {
                        mBtCheckConnectionHandler.postDelayed(
                                mBtCheckConnectionRunnable, BT_CHECK_CONNECTION_DURATION);
                    }
                } else {
                    mBtCheckConnectionCounter = 0;
                }
            } else {
                mBtCheckConnectionCounter = 0;
            }
        }
    };
    
    /**
     * Runs SPP_WAIT_BT_CONNECTION_DURATION after GAIA closes following its upgrade; clearing the
     * flag first tells the other paths there is nothing left to cancel.
     */
    private Runnable mSppWaitBtConnectionRunnable = new Runnable() {
        @Override
        public void run()
        {
            Log.d(TAG, "[mSppWaitBtConnectionRunnable]");
            
            mSppWaitConnection = false;
            connectSppControl();
        }
    };
    
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            /* Bluetooth adapter state change */
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                
                Log.d(TAG, "Bluetooth state: " + state);
                
                // While the adapter turns off, reconnects are disabled on both controls before
                // disconnecting, pending polling and delayed connects are cancelled, and any
                // running upgrade is reported as failed.
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    mSppControl.setSppReconnect(false);
                    mGaiaControl.setGaiaReconnect(false);
                    
                    mBtCheckConnectionCounter = 0;
                    mBtCheckConnectionHandler.removeCallbacks(mBtCheckConnectionRunnable);
                    mSppWaitConnection = false;
                    mSppWaitConnectionHandler.removeCallbacks(mSppWaitBtConnectionRunnable);
                    // Disconnects run only when a device was known, so turning off with no band
                    // connected does nothing beyond cancelling.
                    if (null != mDevice) {
                        mDevice = null;
                        mConnectedBtAddr = null;
                        disconnectSppControl();
                        disconnectGaiaControl();
                    }
                    
                    if (isRemoteUpgrading()) {
                        onRemoteUpgradeFailed();
                    }
                }
            /* Bluetooth adapter connection state change */
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
            {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                
                Log.d(TAG, "Bluetooth connected state: " + state);
                
                // On link loss the device is dropped unless a GAIA upgrade is running, in which
                // case mDevice stays set while both controls are still closed.
                if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                    if (null != mDevice) {
                        if (!mGaiaUpgrading) {
                            mDevice = null;
                        }
                        mConnectedBtAddr = null;
                        disconnectSppControl();
                        disconnectGaiaControl();
                    }
                } else if (state == BluetoothAdapter.STATE_CONNECTED) {
                    // A new connection only counts if the headset profile is connected. A found
                    // device stops polling and connects SPP unless GAIA is upgrading. If SPP is
                    // already up for another address, it is torn down with
                    // mSwitchBtDeviceReconnect set and reopened by SPP DISCONNECTED. With no
                    // device found, or the headset not yet connected, polling starts after 3000
                    // ms.
                    int headsetState = mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                    
                    Log.d(TAG, "Bluetooth headset connected state: " + headsetState);
                    
                    if (BluetoothProfile.STATE_CONNECTED == headsetState) {
                        mDevice = getBtConnectedDevice();
                        
                        if (null != mDevice) {
                            Log.d(TAG, "isSppConnected=" + isSppConnected() + ", mGaiaUpgrading=" + mGaiaUpgrading);
                            
                            mBtCheckConnectionCounter = 0;
                            mBtCheckConnectionHandler.removeCallbacks(mBtCheckConnectionRunnable);
                            
                            if (false == isSppConnected()) {
                                if (false == mGaiaUpgrading) {
                                    Log.d(TAG, "Bluetooth broadcast connected, try to connect spp");
                                    if (mSppWaitConnection) {
                                        mSppWaitConnection = false;
                                        mSppWaitConnectionHandler.removeCallbacks(mSppWaitBtConnectionRunnable);
                                    }
                                    connectSppControl();
                                }
                            } else {
                                // Example: SPP was opened for A and the headset now reports B, so
                                // the stored address becomes B and SPP is closed and reopened; the
                                // same address leaves SPP untouched.
                                if (!mDevice.getAddress().equals(mConnectedBtAddr)) {
                                    mConnectedBtAddr = mDevice.getAddress();
                                    mSwitchBtDeviceReconnect = true;
                                    disconnectSppControl();
                                }
                            }
                        } else {
                            // Removing before posting keeps a single polling chain even when
                            // several broadcasts arrive close together.
                            mBtCheckConnectionHandler.removeCallbacks(mBtCheckConnectionRunnable);
                            mBtCheckConnectionHandler.postDelayed(
                                    mBtCheckConnectionRunnable, BT_CHECK_CONNECTION_DURATION);
                        }
                    } else {
                        mBtCheckConnectionHandler.removeCallbacks(mBtCheckConnectionRunnable);
                        mBtCheckConnectionHandler.postDelayed(
                                mBtCheckConnectionRunnable, BT_CHECK_CONNECTION_DURATION);
                    }
                }
            /* Phone battery level change */
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The extra is stored as-is and compared against 20 in
                // isPhoneBatteryStateCanRemoteUpgrade; a missing extra gives 0.
                int level = intent.getIntExtra(BATTERY_LEVEL, 0);
                mPhoneBatteryLevel = level;
            }
        }   
    };
    
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            // Once the proxy is bound, a headset that was already connected is picked up here,
            // since no connection broadcast will announce it.
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "onServiceConnected: headset");
                
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                int state = mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                
                Log.d(TAG, "onServiceConnected headset connected state: " + state);
                
                if (BluetoothProfile.STATE_CONNECTED == state) {
                    mDevice = getBtConnectedDevice();
                    
                    if (null != mDevice) {
                        if (false == isSppConnected()) {
                            Log.d(TAG, "[mProfileListener] try to connect spp");
                            
                            connectSppControl();
                        }
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(int profile)
        {
            // Losing the proxy is handled like a link drop: both controls close, and mDevice is
            // kept only during a GAIA upgrade.
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "onServiceDisconnected: headset");
                
                mBluetoothHeadset = null;
                
                if (null != mDevice) {
                    if (!mGaiaUpgrading) {
                        mDevice = null;
                    }
                    disconnectSppControl();
                    disconnectGaiaControl();
                }
            }
        }
    };
    
    /**
     * Handles SPP link events on the main looper; its CONNECTED, DISCONNECTED and
     * TRANSFER_COMPLETE cases move the upgrade between links.
     */
    private class SppCallbackHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            SppControl.ControlMessage message = SppControl.ControlMessage.valueOf(msg.what);
            
            switch (message)
            {
                // The address is recorded for later device-switch checks before the ready
                // broadcast goes out.
                case CONNECTED:
                    if (null != mDevice) {
                        mConnectedBtAddr = mDevice.getAddress();
                    }
                    
                    onSppConnected();
                    
                    // A pending MCU image that has not started begins now. If instead GAIA has
                    // just completed and the MCU transfer had already finished, this reconnect
                    // closes the upgrade. Example with both images: the MCU transfer ends, SPP
                    // closes, GAIA sends BT and completes, GAIA closes, and SPP returns here with
                    // mSppUpgrading still true. It then sends endMcuRemoteUpgradeReboot,
                    // broadcasts completion and turns off SPP reconnect.
                    if (true == mMcuFileExists && false == mSppUpgrading) {
                        Log.d(TAG, "Start mcu remote upgrade");
                        mSppUpgradeTransfering = true;
                        mSppUpgrading = true;
                        startMcuRemoteUpgrade();
                    } else {
                        if (true == mGaiaUpgradeCompleted) {
                            mGaiaUpgradeCompleted = false;
                            if (true == mSppUpgradeTransferCompleted) {
                                Log.d(TAG, "All upgrade completed");
                                mSppUpgradeTransferCompleted = false;
                                if (true == mSppUpgrading) {
                                    Log.d(TAG, "Send upgrade completed broadcast");
                                    mMcuFileExists = false;
                                    mSppUpgrading = false;
                                    mSppUpgradeCompleted = true;
                                    mSppUpgradeTransfering = false;
                                    
                                    endMcuRemoteUpgradeReboot();
                                    onRemoteUpgradeCompleted();
                                    mSppControl.setSppReconnect(false);
                                }
                            }
                        } else {
                            if (mMcuRebooting) {
                                Log.d(TAG, "All upgrade completed, send msg to mcu");
                                mMcuRebooting = false;
                                mSppUpgradeTransfering = true;
                                endRemoteUpgradeCompleted();
                            }
                        }
                    }
                    break;
                case DISCONNECTED:
                {
                    // Skipped during a device switch, so the brief drop does not clear the ready
                    // flag.
                    if (!mSwitchBtDeviceReconnect) {
                        onSppDisconnected();
                    }
                    
                    // Checked in order: a drop mid-transfer fails the upgrade; otherwise a planned
                    // handover opens GAIA; otherwise a device switch reconnects SPP if the headset
                    // is still connected. Clearing mSwitchBtDeviceReconnect here means a later
                    // drop is reported normally.
                    if (true == mSppUpgradeTransfering) {
                        Log.d(TAG, "Mcu remote upgrade failed");
                        mMcuFileExists = false;
                        mSppUpgradeTransfering = false;
                        mSppUpgradeTransferCompleted = false;
                        mSppUpgrading = false;
                        onRemoteUpgradeFailed();
                    } else if (true == mSppUpgradeDisconnectConnectGaia) {
                        Log.d(TAG, "Connect gaia for upgrade");
                        mSppUpgradeDisconnectConnectGaia = false;
                        connectGaiaControl();
                    } else if (true == mSwitchBtDeviceReconnect) {
                        mSwitchBtDeviceReconnect = false;
                        if (mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                            connectSppControl();
                        }
                    }
                }
                    break;
                case PACKET:
                    onSppPacket();
                    break;
                case PACKET_FAIL:
                    onSppPacketFailed();
                    break;
                case PACKET_COMPLETE:
                    onSppPacketCompleted();
                    break;
                case TRANSFER_COMPLETE:
                    // Counts only when the MCU transfer was in flight. With a BT image still to
                    // send, SPP closes with the handover flag set, while mSppUpgrading and
                    // mMcuFileExists stay true so the final SPP reconnect can finish the upgrade.
                    // With the MCU image alone, the upgrade ends here.
                    if (true == mSppUpgradeTransfering) {
                        mSppUpgradeTransfering = false;
                        mSppUpgradeTransferCompleted = true;
                        
                        if (true == mBtFileExists) {
                            Log.d(TAG, "Disconnect spp");
                            mSppUpgradeDisconnectConnectGaia = true;
                            disconnectSppControl();
                        } else if (true == mSppUpgrading) {
                            Log.d(TAG, "Only mcu upgrade, Spp send upgrade completed broadcast");
                            mMcuFileExists = false;
                            mSppUpgrading = false;
                            mSppUpgradeCompleted = true;
                            mSppUpgradeTransfering = false;
                            
                            endMcuRemoteUpgradeReboot();
                            onRemoteUpgradeCompleted();
                            mSppControl.setSppReconnect(false);
                        }
                    }
                    break;
                case UPGRADE_COMPLETE:
                    // Completion reported by SPP directly; this path sends no end command and
                    // leaves the SPP reconnect setting unchanged.
                    if (true == mSppUpgrading) {
                        Log.d(TAG, "Spp send upgrade completed broadcast");
                        mMcuFileExists = false;
                        mSppUpgrading = false;
                        mSppUpgradeCompleted = true;
                        mSppUpgradeTransfering = false;
                        onRemoteUpgradeCompleted();
                    }
                    break;
                case UPGRADE_PERCENTAGE:
                {
                    int percentage = msg.arg1;
                    Log.d(TAG, "Spp upgrade percentage: percentage=" + percentage);
                    // Both stages report into the same BtManager percentage.
                    mBtManager.updateRemoteUpgradePercentage(percentage);
                }
                    break;
                case AUTO_REPORT:
                {
                    int order = msg.arg1;
                    onSppAutoReport(order, msg.obj);
                }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Handles GAIA link events, which only act while a BT image is pending or being sent.
     */
    private class GaiaCallbackHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            GaiaControl.ControlMessage message = GaiaControl.ControlMessage.valueOf(msg.what);
            
            switch (message)
            {
                case CONNECTED:
                    onGaiaConnected();
                    
                    // Starts the BT stage when GAIA comes up with an image waiting and no stage
                    // running; any other connection is ignored.
                    if (true == mBtFileExists && false == mGaiaUpgrading) {
                        Log.d(TAG, "Start bt remote upgrade");
                        mGaiaUpgradeTransfering = true;
                        mGaiaUpgrading = true;
                        startBtRemoteUpgrade();
                    }
                    break;
                case DISCONNECTED:
                    onGaiaDisconnected();

                    // A drop while the BT stage is active fails the whole upgrade, clears the MCU
                    // flags too, and reopens SPP at once. A drop after UPGRADE_COMPLETE instead
                    // waits SPP_WAIT_BT_CONNECTION_DURATION before connecting SPP, and that wait
                    // can be cancelled through mSppWaitConnection.
                    if ((true == mGaiaUpgradeTransfering) || (true == mGaiaUpgrading)) {
                        Log.d(TAG, "Bt remote upgrade failed");
                        mBtFileExists = false;
                        mGaiaUpgradeTransfering = false;
                        mGaiaUpgrading = false;
                        mMcuFileExists = false;
                        mSppUpgrading = false;
                        onRemoteUpgradeFailed();
                        connectSppControl();
                    } else if (true == mGaiaUpgradeDisconnectConnectSpp) {
                        Log.d(TAG, "Gaia upgrade completed, post connect spp");
                        mGaiaUpgradeDisconnectConnectSpp = false;
                        
                        mSppWaitConnection = true;
                        mSppWaitConnectionHandler.postDelayed(
                                mSppWaitBtConnectionRunnable, SPP_WAIT_BT_CONNECTION_DURATION);
                    }
                    break;
                case TRANSFER_COMPLETE:
                    // The end of the transfer does not finish the stage; completion waits for
                    // UPGRADE_COMPLETE.
                    if (true == mGaiaUpgradeTransfering) {
                        Log.d(TAG, "Just clean the gaia upgrade flag, because gaia will send reboot msg");
                        mGaiaUpgradeTransfering = false;
                        mGaiaUpgradeTransferCompleted = true;
                    }
                    break;
                case UPGRADE_COMPLETE:
                    // Marks GAIA done and arms the SPP handover flag before closing GAIA, so that
                    // with an MCU stage still open the DISCONNECTED case schedules the delayed SPP
                    // reconnect, where the upgrade completes. Progress is pinned to 100. With no
                    // MCU image, the whole upgrade completes here.
                    if (true == mGaiaUpgrading) {
                        Log.d(TAG, "Gaia upgrade completed, disconnect gaia");
                        mBtFileExists = false;
                        mGaiaUpgrading = false;
                        mGaiaUpgradeCompleted = true;
                        mGaiaUpgradeTransferCompleted = false;
                        mGaiaUpgradeTransfering = false;
                        mGaiaUpgradeDisconnectConnectSpp = true;
                        
                        disconnectGaiaControl();
                        
                        mBtManager.updateRemoteUpgradePercentage(100);
                        
                        if (false == mMcuFileExists) {
                            Log.d(TAG, "Only has bt remote upgrade");
                            onRemoteUpgradeCompleted();
                        }
                    }
                    break;
                case UPGRADE_PERCENTAGE:
                {
                    int percentage = msg.arg1;
                    Log.d(TAG, "Gaia upgrade percentage: percentage=" + percentage);
                    mBtManager.updateRemoteUpgradePercentage(percentage);
                }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * mWeatherList is replaced on each forecast fetch, mWoeid holds the last location id, mTimer
     * and mTask drive the refresh, and mIsPeriodScheduled separates the immediate first run from
     * the periodic schedule.
     */
    private List<YahooWeather> mWeatherList;
    private GetWeather mGetWeather;
    private BaiduLotion mBaiduLotion;
    private Location mLocation;
    private String mWoeid = "";
    private String mStrLocation = "";
    private BlePhoneStateListener mPhoneStateListener;
    private Timer mTimer;
    private CustomTask mTask;
    private boolean mIsPeriodScheduled;
    
    private BroadcastReceiver mWeatherPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Weather push receiver action: " + action);
            // The open action reruns the push check; the close action tears the weather objects
            // down through release().
            if(action.equals("com.android.action.open.WEATHER_PUSH")){
                socketWeatherPush();
            }else if(action.equals("com.android.action.closed.WEATHER_PUSH")){
                release();
            }
        }
        
    };
    
    @Override
    public void onWoeidSuccess(String woeid) {
        Log.d(TAG, "onWoeidSuccess woeid: " + woeid);
        // Stores the id, then posts code 2 so mHandler starts GetYahooWeatherThread, which reads
        // mWoeid.
        mWoeid = woeid;
        mHandler.obtainMessage(2).sendToTarget();
        
    }

    @Override
    public void onSuccess() {
        Log.d(TAG, "onSuccess. ");
        // mWeatherList is a CopyOnWriteArrayList, so this loop walks a snapshot even if the list
        // changes; code 3 has no case in mHandler and is only logged there.
        for (YahooWeather weather : mWeatherList) {
            String code = weather.getCode();
            String date = weather.getDate();
            String text = weather.getText();
            Log.d(TAG, "code: " + code + " date= " +date +" text: " + text);
        }
        mHandler.obtainMessage(3).sendToTarget();
    }

    @Override
    public void onFail() {
        Log.d(TAG, "onFail. ");
        mHandler.obtainMessage(-1).sendToTarget();
    }
    
    /**
     * Returns milliseconds from now until 08:00:00.000 on the next calendar day. Example: at 20:30
     * it gives 11.5 h = 41,400,000; at 07:00 it gives 25 h = 90,000,000, not the one hour left
     * until 08:00 today.
     */
    private long getOffsetExpiresTime(){
        Calendar ca = Calendar.getInstance();//得到一个Calendar的实例        
        long dayMillis = ca.getTimeInMillis();//当前时间
        
        ca = Calendar.getInstance();
        ca.add(Calendar.DAY_OF_MONTH, 1);//取得下一天。
        ca.set(Calendar.HOUR_OF_DAY, 8);//Calendar.HOUR_OF_DAY 24小时制
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        long nextDayMillis = ca.getTimeInMillis(); //获取下一天8点整的时间值。
        
        long offsetMillis = nextDayMillis-dayMillis;
        Log.d(TAG, "offsetMillis: " + offsetMillis);
        return offsetMillis;
    }
    
    private void writeWeatherExpiresTime(){
        long offsetMillis = getOffsetExpiresTime();
        long millions = System.currentTimeMillis()+offsetMillis*1000;
        Utils.saveValueToSharedpreference(this, "weather_update_time", millions);
    }
    
    private void writeWeatherExpiresTime(long millions){
        Utils.saveValueToSharedpreference(this, "weather_update_time", millions);
    }
    
    /**
     * -1 means no expiry is stored; release() writes it.
     */
    private long readWeatherExpiresTime(){
        return Utils.getValueFromSharedpreference(this, "weather_update_time", (long)-1);
    }
    
    /**
     * Returns true when nothing is stored or the stored time is still ahead, and false when it has
     * passed. Because of integer division to seconds, a time less than one second ahead also gives
     * false.
     */
    private boolean isWeatherUpdate(){
        long expiresTime = readWeatherExpiresTime();
        if (expiresTime == -1)
            return true;
        
        long nowMillis = System.currentTimeMillis();
        long diffSeconds = (expiresTime-nowMillis)/1000;
        if (diffSeconds > 0)
            return true;
        else
            return false;
    }
    
    private void init(){
        mGetWeather = new GetWeather(this);
        mBaiduLotion = new BaiduLotion(this, this);
        mLocation = new Location();
        
        // A fresh Timer and CustomTask are needed after release(), because a cancelled Timer
        // cannot schedule again.
        mTimer = new Timer();
        mTask = new CustomTask();
    }
    
    /**
     * Undoes init(): stores -1 as the expiry so the next check treats weather as due, empties the
     * forecast list, cancels task and timer, and shuts the location client. A second call only
     * rewrites -1 and clears the list again.
     */
    private void release(){
        writeWeatherExpiresTime(-1);
        if (mWeatherList != null)
        {
            mWeatherList.clear();
            
        }
        
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
            if (mTimer != null)
                mTimer.cancel();
            mTimer = null;
        }
        
        if (mBaiduLotion != null) {
            mBaiduLotion.desClient();
            mBaiduLotion = null;
            mLocation = null;
        }
    }
    private void socketWeatherPush(){
        Log.d(TAG, "socketWeatherPush.");
        // Proceeds only when the shared preference is_weather_push is 1, SPP is ready and
        // isWeatherUpdate passes. It then rebuilds the helpers through release and init, and
        // starts location only if Configration reports GPS and network open; onGpsComplete
        // continues the chain.
        boolean isWeatherPush = Utils.getValueFromSharedpreference(this, "is_weather_push", 0) == 1 ? true : false;
        if (isWeatherPush && mBtManager.isSppReady() && isWeatherUpdate()) {
            release();
            init();
            if (Configration.isGPSandNetOpen(this, false))
                mBaiduLotion.opetateClient();
        }
    }
    
    @Override
    public void onGpsComplete() {
        Log.d(TAG, "onGpsComplete.");
        // A TimerTask can be scheduled only once, so a new instance replaces the old one and runs
        // at once. mIsPeriodScheduled false makes that first run switch over to the 08:00
        // schedule.
        if (mTask != null)
            mTask.cancel();
        mTask = new CustomTask();
        long offsetMillis = getOffsetExpiresTime();
        mIsPeriodScheduled = false;
        mTimer.schedule(mTask, 0, offsetMillis);
        
    }

    private void getWoeid(){
        // Skips the lookup until the location client has coordinates; otherwise code 1 on mHandler
        // starts CityWoeidThread.
        if (mBaiduLotion.mBdcoordinate != null) {
            mHandler.obtainMessage(1).sendToTarget();
            
        }
    }
    
    /**
     * Runs on the Timer's own thread. The first run after onGpsComplete fetches at once, then
     * installs a new Timer whose first delay and period both equal the offset to 08:00 tomorrow;
     * later runs only call getWoeid. Example: a first run at 20:30 puts the next one at 08:00 the
     * following day.
     */
    private class CustomTask extends TimerTask{

        @Override
        public void run() {
            getWoeid();
            if (!mIsPeriodScheduled) {
                // Cancelling the current timer from inside its own task still lets this run
                // finish; a new Timer is required because a cancelled one cannot schedule.
                if (mTask != null)
                    mTask.cancel();
                if (mTimer != null)
                    mTimer.cancel();
                mTimer = new Timer();
                mTask = new CustomTask();
                long offsetMillis = getOffsetExpiresTime();
                mTimer.schedule(mTask,offsetMillis, offsetMillis);
                mIsPeriodScheduled = true;
            }
            
        }
        
    }
    
    private class CityWoeidThread extends Thread{

        @Override
        public void run() {
            super.run();
            String lat = String.valueOf(mBaiduLotion.getLatValue());
            String lng = String.valueOf(mBaiduLotion.getLongValue());
            mGetWeather.getCityWoeid(lat, lng);
        }
        
    }
    
    private class GetYahooWeatherThread extends Thread{

        @Override
        public void run() {
            super.run();
            // Each run assigns a new list before filling it, so onSuccess walks the list from the
            // latest fetch.
            mWeatherList = new CopyOnWriteArrayList<YahooWeather>();
            mGetWeather.getYahooWeather(mWeatherList,mWoeid);
        }
        
    }
    
    /**
     * Dispatches the weather steps on the looper of the thread that created the service: code 1
     * starts the woeid lookup and code 2 the forecast fetch. Codes 3 and -1, from onSuccess and
     * onFail, have no case and are only logged.
     */
    private Handler mHandler = new Handler(){
        
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "msg.what: " + msg.what);
            switch (msg.what) {
            case 1:
                //get city woeid by latitude, longitude
                CityWoeidThread woeidThread = new CityWoeidThread();
                woeidThread.start();
                break;
            case 2:
                GetYahooWeatherThread yahooThread = new GetYahooWeatherThread();
                yahooThread.start();
                break;
            }
        };
    };
}
