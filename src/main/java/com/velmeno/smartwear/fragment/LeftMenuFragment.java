/*
 * Drives a side menu for a connected band: a header with device name, battery and Bluetooth state,
 * a feature list that opens FeaturesFragmentActivity with an index extra, and a two-row settings
 * list for firmware upgrade and factory reset. List clicks act only while BtManager reports the
 * SPP link ready. The upgrade row either offers a local upgrade or asks RequestManager for a
 * server check, whose callbacks end in a broadcast, a download or a dialog. A location and weather
 * lookup runs on worker threads that post numbered messages to mHandler, which performs the UI
 * steps. update() must follow onCreateView, which creates the views and adapters it fills.
 */
package com.velmeno.smartwear.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.net.CustomTextHttpResponseHandler;
import com.velmeno.smartwear.net.NetErrorCodeUtils;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.CustomDialog;
import com.velmeno.smartwear.view.CustomListview;
import com.velmeno.smartwear.view.UpdateDialog;
import com.velmeno.smartwear.view.UpgradePromptDialog;
import com.velmeno.smartwear.view.adapters.CommonAdapter;
import com.velmeno.smartwear.view.adapters.DeviceSettingsAdapter;
import com.velmeno.smartwear.weather.BaiduLotion;
import com.velmeno.smartwear.weather.Configration;
import com.velmeno.smartwear.weather.GetWeather;
import com.velmeno.smartwear.weather.Location;
import com.velmeno.smartwear.weather.YahooWeather;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuFragment extends Fragment implements AdapterView.OnItemClickListener,
        NetResultCallback, CustomTextHttpResponseHandler.OnDownloadApkCallback,
        UpgradePromptDialog.UpgradePromptCallback, GetWeather.OnResult, CustomDialog.OnCallback {
    private static final String TAG = "LeftMenuFragment";
    private BtManager mBtManager;
    private BtManagerService mService;

    private Context mContext;

    /**
     * One icon per feature row, in the same order as both title arrays, so row position n shows
     * mResourceIds[n]; onItemClick relies on this order for positions 0 to 4.
     */
    private int[] mResourceIds = {
            R.drawable.left_menu_disconnected,
            R.drawable.left_menu_flip,
            R.drawable.left_menu_brightness,
            R.drawable.left_menu_alarm,
            R.drawable.left_menu_unlock};
    /**
     * Title arrays for the feature list; bindWidgets picks one of the two based on
     * supportSmartLock().
     */
    private String[] mTitlesArray;
    private String[] mTitles1Array;
    private CommonAdapter mCommonAdapter;
    private DeviceSettingsAdapter mDeviceSettingsAdapter;
    private CustomListview mListView;
    private CustomListview mDeviceSettingsListView;
    private TextView mTxtDeviceName,mTxtBatteryLevel;
    private ImageView mImgBattery;
    private ImageView mImgBluetooth;

    /**
     * Titles for the two settings rows: index 0 is the upgrade row and index 1 the reset row,
     * matching mDeviceSettingsIds and the position test in onItemClick. bindWidgets and update()
     * replace the whole array.
     */
    private String[] mDeviceSettingsArray = new String[2];
    private int[] mDeviceSettingsIds = {R.drawable.left_menu_update, R.drawable.left_menu_reset};
    /**
     * Shared by the upgrade check and the location flow; each show() replaces the reference, so
     * the dismiss paths only ever close the most recently shown dialog.
     */
    private ProgressDialog progressDialog = null;
    private RequestManager mRequestManager;
    private BaiduLotion mBaiduLotion;
    private GetWeather mGetWeather;
    private CustomDialog mCustomDialog;
    /**
     * mStrMsg is the weather message template, filled with mStrLocation when message 1 arrives.
     */
    private String mStrLocation = "", mStrWeather = "", mStrMsg = "";
    private LocationThread mLocationThread;
    private Location mLocation;
    /**
     * Set by onWoeidSuccess and read by GetYahooWeatherThread.
     */
    private String mWoeid = "";
    private List<YahooWeather> mWeatherList;

    /**
     * Created with no looper argument, so it runs messages on the thread that constructs the
     * fragment; worker threads post here to touch dialogs. Codes: -1 failure, 0 start, 1 location
     * known, 2 city id known, 3 weather done.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "msg.what: " + msg.what);
            switch (msg.what) {
                // 错误提示
                case -1:
                    dissmiss();
                    break;
                case 0:
                    // Stored in the shared field so that later messages (1, 3, -1) can update or
                    // close this same dialog.
                    progressDialog = ProgressDialog.show(mContext, "", getString(R.string.gpsing));
                    break;
                // 天气
                case 1:
                    // An empty address means the location lookup gave no usable result, so the
                    // flow stops here with an error message instead of querying weather.
                    if (TextUtils.isEmpty(mStrLocation)) {
                        dissmiss();
                        NetErrorCodeUtils.errorCodeMessage(R.string.gps_fail);
                    } else {
                        // Fills the template loaded in loadMenuTitle with the resolved address.
                        // progressDialog is expected to exist here because gps() posts message 0
                        // before the location thread can post 1, and one handler processes its
                        // messages in order.
                        String text = String.format(mStrMsg, mStrLocation);
                        progressDialog.setMessage(text);
                        CityWoeidThread woeid = new CityWoeidThread();
                        woeid.start();
                    }
                    break;
                case 2:
                    GetYahooWeatherThread weatherThread = new GetYahooWeatherThread();
                    weatherThread.start();
                    break;
                case 3:
                    dissmiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later use of mContext depends on this assignment, including the cast to Activity
        // in showAlertDialog.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment is passed as the GetWeather.OnResult receiver, so weather results come
        // back through onWoeidSuccess, onSuccess() and onFail below.
        mGetWeather = new GetWeather(this);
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        // Must run before bindWidgets and the CustomDialog constructor, which read the title
        // arrays and the reset strings it loads.
        loadMenuTitle();
        // Inflating with a null parent means the layout root's own layout_* attributes are not
        // applied against any container.
        View view = inflater.inflate(R.layout.frame_left_menu, null);
        bindWidgets(view);
        mCustomDialog = new CustomDialog(mContext, mStrResetTitle, mStrResetMsg, this);
        // init() must precede createAlertDialog(), because the builder reads the title and message
        // strings init() sets.
        init();
        createAlertDialog();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d(TAG, "onItemClick position: " + position);
        // Without an SPP connection every row of both lists only shows a toast.
        if (!mBtManager.isSppReady()) {
            Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
        } else {
            if (adapterView == mListView) {
                Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
                // SINGLE_TOP lets an existing FeaturesFragmentActivity at the top of the stack be
                // reused rather than stacked again.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                switch (position) {
                    // Positions 0 and 1 open nothing; positions 2, 3 and 4 pass index 22, 3 and 23
                    // respectively.
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        intent.putExtra("index", 22);
                        mContext.startActivity(intent);
                        break;
                    case 3:
                        intent.putExtra("index", 3);
                        mContext.startActivity(intent);
                        break;
                    case 4:
                        intent.putExtra("index", 23);
                        mContext.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
            if (adapterView == mDeviceSettingsListView) {
                // Row 0 is the upgrade row: a pending local upgrade takes priority, otherwise the
                // server is asked for a newer firmware. Any other row opens the factory reset
                // confirmation.
                if (position == 0) {
                    if (mBtManager.isSppReady() && mBtManager.hasLocalUpgrde()) {
                        showAlertDialog();
                    } else {
                        requestCheckNewBand();
                    }
                } else {
                    mCustomDialog.show();
                }
            }
        }
    }

    private void requestCheckNewBand() {
        int appId = 1102;
        // Reads a flag stored under the key "1102" with default "no"; only the exact value "no"
        // allows a new check, any other value shows the downloading toast instead.
        String isDownloading = Utils.getValueFromSharedpreference(mContext,
                String.valueOf(appId), "no");
        Log.d(TAG, " isDownloading == " + isDownloading);
        if (isDownloading.equals("no")) {
            progressDialog = ProgressDialog.show(mContext, "", getString(R.string.check_update));
            mRequestManager = RequestManager.getInstance();
            // Registering both callbacks routes the check result to onSuccess/onFailure and the
            // version details to onDownloadResults, which dismisses the progress dialog shown just
            // above.
            mRequestManager.registerCallback(this);
            mRequestManager.setDownloadApkCallback(this);
            mRequestManager.requestCheckNewBand(false);
        } else {
            Toast.makeText(mContext, getString(R.string.downloading), Toast.LENGTH_LONG).show();
        }
    }

    private Dialog mAlertDialog;
    private String mStrDialogTitle, mStrDialogMessage;
    private String mStrResetTitle, mStrResetMsg;

    private void init() {
        Resources rs = mContext.getResources();

        mStrDialogTitle = rs.getString(R.string.local_upgrade_title);
        mStrDialogMessage = rs.getString(R.string.local_upgrade_message);
    }

    private void createAlertDialog() {
        // Built once and reused; the cancel button has no listener and just closes the dialog,
        // while OK broadcasts the local upgrade action.
        mAlertDialog = new AlertDialog.Builder(mContext)
                .setTitle(mStrDialogTitle)
                .setMessage(mStrDialogMessage)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendLocalUpgradeReceiver();
                    }
                })
                .create();
    }

    private void showAlertDialog() {
        // Skips showing when the activity is finishing or the dialog is already up, so repeated
        // clicks do not stack windows; the cast holds because onAttach stored the activity.
        if (!((Activity) mContext).isFinishing() && !mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Refreshes the header and settings list from BtManager. For serial, firmware version and
     * address the current value is saved to shared preferences when present, and the last saved
     * value is used when it is empty.
     */
    public void update() {
        mCommonAdapter.notifyDataSetChanged();
        String batteryLevel = mBtManager.getDeviceBatteryLevel();
        Log.d(TAG, "batteryLevel: " + batteryLevel);
        String customModel = mBtManager.getDeviceCustomModel();
        Log.d(TAG, "customModel: " + customModel);
        // serial number
        String serialNumber = mBtManager.getDeviceSerialNumber();
        if (!TextUtils.isEmpty(serialNumber)) {
            Utils.mSerialNumber = serialNumber;
            Utils.saveValueToSharedpreference(mContext, "serialumber", serialNumber);
        } else {
            Utils.mSerialNumber = Utils.getValueFromSharedpreference(mContext, "serialumber", "");
        }
        Log.d(TAG, "serialNumber: " + serialNumber);

        // With no model name the header shows "Talk-band" and the settings titles stay as before;
        // with a model such as "X2" the upgrade row is retitled "X2".
        if (TextUtils.isEmpty(customModel)) {
            customModel = "Talk-band";
            mTxtDeviceName.setText(customModel);
        } else {
            mDeviceSettingsArray = new String[] {
                customModel, mStrRestFactory
            };
            mTxtDeviceName.setText(customModel);
        }

        // The icon is always refreshed, but the percentage text changes only for a non-empty
        // level, so an empty reading leaves the previous text.
        updateLevel(batteryLevel);
        if (!TextUtils.isEmpty(batteryLevel)) {
            mTxtBatteryLevel.setText(batteryLevel + "%");
        }
        if (mBtManager.isSppReady()) {
            mImgBluetooth.setImageResource(R.drawable.settings_bt_connect);
        } else {
            mImgBluetooth.setImageResource(R.drawable.settings_bt_disconnect);
        }

        String version = mBtManager.getDeviceFirmwareVersion();
        Log.d(TAG, "version: " + version);
        if (!TextUtils.isEmpty(version)) {
            Utils.saveValueToSharedpreference(mContext, "serialumber", serialNumber);
        }

        String macAddress = mBtManager.getDeviceBtAddress();
        // Example: a 20-character reading is cut to its first 17 characters; null or empty becomes
        // "" and falls back to the saved "mac" value.
        String address = cutBtAddress(macAddress);

        if (TextUtils.isEmpty(version)) {
            version = Utils.getValueFromSharedpreference(mContext, "firm_version", "");
        } else {
            Utils.saveValueToSharedpreference(mContext, "firm_version", version);
        }
        if (TextUtils.isEmpty(address)) {
            address = Utils.getValueFromSharedpreference(mContext, "mac", "");
        } else {
            Utils.saveValueToSharedpreference(mContext, "mac", address);
        }
        // Values are parallel to mDeviceSettingsArray: version beside the upgrade row, address
        // beside the reset row.
        String[] settingsValuesArray = {
                version, address
        };
        mDeviceSettingsAdapter.update(mDeviceSettingsArray, settingsValuesArray);
    }

    /**
     * isCharging is only logged; the icon and text follow the level alone.
     */
    public void updateLevel(String level, boolean isCharging) {
        Log.d(TAG, "updateLevel level = " + level + " ,isCharging = " + isCharging);
        updateLevel(level);
        if (!TextUtils.isEmpty(level)) {
            mTxtBatteryLevel.setText(level + "%");
        }
    }

    private String cutBtAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            address = "";
        } else if (address.length() > 17) {
            address = address.substring(0, 17);
        }
        return address;
    }

    /**
     * Maps a percentage to an icon by the first threshold it does not exceed: "42" gives the 60
     * icon, "95" the 100 icon, "-3" the 5 icon. Values above 100 change nothing, and null or
     * non-numeric text fails parseInt and shows the unknown icon.
     */
    private void updateLevel(String strLevel) {
        try {
            int level = Integer.parseInt(strLevel);
            if (level <= 5) {
                mImgBattery.setImageResource(R.drawable.settings_battery_5);
            } else if (level <= 10) {
                mImgBattery.setImageResource(R.drawable.settings_battery_10);
            } else if (level <= 30) {
                mImgBattery.setImageResource(R.drawable.settings_battery_30);
            } else if (level <= 60) {
                mImgBattery.setImageResource(R.drawable.settings_battery_60);
            } else if (level <= 90) {
                mImgBattery.setImageResource(R.drawable.settings_battery_90);
            } else if (level <= 100) {
                mImgBattery.setImageResource(R.drawable.settings_battery_100);
            }
        } catch (Exception e) {
            mImgBattery.setImageResource(R.drawable.settings_battery_unknown);
        }
    }

    private void bindWidgets(View view) {
        mListView = (CustomListview)view.findViewById(R.id.features_lsitview);
		// Either title array is shown with the same five icons, so both arrays must keep the same
		// row order.
		if(supportSmartLock()){						
			mCommonAdapter = new CommonAdapter(mContext, 0, mTitles1Array, mResourceIds);
		}else{
			mCommonAdapter = new CommonAdapter(mContext, 0, mTitlesArray, mResourceIds);
		}
        mListView.setAdapter(mCommonAdapter);
        mListView.setOnItemClickListener(this);

        mDeviceSettingsListView = (CustomListview)view.findViewById(R.id.device_settings_lsitview);
        // Until update() learns a model name the upgrade row is titled with "Talk-band";
        // mStrRestFactory is kept for update() to rebuild the array.
        mStrUpdate = String.format(mContext.getResources().getString(R.string.update_device),
                "Talk-band");
        mStrRestFactory = mContext.getResources().getString(R.string.reset_factory);
        mDeviceSettingsArray = new String[] {
                mStrUpdate, mStrRestFactory
        };
        mDeviceSettingsAdapter = new DeviceSettingsAdapter(mContext, mDeviceSettingsArray,
                mDeviceSettingsIds);
        mDeviceSettingsListView.setAdapter(mDeviceSettingsAdapter);
        mDeviceSettingsListView.setOnItemClickListener(this);

        mTxtDeviceName = (TextView)view.findViewById(R.id.device_name);
        mTxtBatteryLevel = (TextView)view.findViewById(R.id.battery_level);
        mImgBattery = (ImageView)view.findViewById(R.id.battery);
        mImgBluetooth = (ImageView)view.findViewById(R.id.bluetooth);
    }

    private String mStrUpdate, mStrRestFactory;

    private void loadMenuTitle() {
        mTitlesArray = mContext.getResources().getStringArray(R.array.left_menu_feature_titles);
        mTitles1Array = mContext.getResources().getStringArray(R.array.left_menu_feature_titles1);
        mStrMsg = mContext.getResources().getString(R.string.weather_msg);
        mStrResetTitle = mContext.getResources().getString(R.string.reset_factory);
        mStrResetMsg = mContext.getResources().getString(R.string.reset_factory_msg);
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onSuccess(String requestTag) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFailure() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFailure(String requestTag) {
    }

    /**
     * Decides what to do with a server version. If the connected band already runs it, the user is
     * told and nothing more happens. If an upgrade file exists and the saved "update_firm_version"
     * equals it, the user is prompted to install that file. Otherwise flag 1 downloads at once and
     * flag 0 asks first; other flags do nothing.
     */
    @Override
    public void onDownloadResults(int flag, long size, String currentVersion, String comment,
            String requestTag,
            String fileName, String filePath, String md5) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Strip surrounding whitespace from the version
        currentVersion = currentVersion.trim();

        if (mBtManager.isSppReady()) {
            String band_Version = mBtManager.getDeviceFirmwareVersion();
            // Trimmed like currentVersion so that, for example, "1.3 " and "1.3" compare equal.
            band_Version = band_Version.trim();
            if (!TextUtils.isEmpty(band_Version) && band_Version.equals(currentVersion)) {
                NetErrorCodeUtils.errorCodeMessage(R.string.is_already_new);
                return;
            }
        }
        // Kept in Utils for code outside this class to read once the band is not already on this
        // version.
        Utils.mFirmVision = currentVersion;

        String firmVersion = Utils.getValueFromSharedpreference(mContext,
                "update_firm_version", "").trim();
        Log.d(TAG, "firmVersion: " + firmVersion);
        // Example: server "1.3", saved "1.3" and a stored file present means that file is offered
        // again instead of starting a second download.
        if (Utils.isBandUpgradeExists() && !TextUtils.isEmpty(firmVersion)
                && firmVersion.equals(currentVersion)) {
            UpgradePromptDialog upgradePromptDialog = new UpgradePromptDialog(mContext,
                    "b_check_newestband", this);
            upgradePromptDialog.show();
        } else {
            if (flag == 1) {
                Toast.makeText(mContext, getString(R.string.must_upgrade), Toast.LENGTH_LONG).show();
                mRequestManager.requestDownloadFile(size, requestTag, fileName, filePath,
                        md5,
                        currentVersion);
            } else if (flag == 0) {
                UpdateDialog updateDialog = new UpdateDialog(mContext, size, comment, requestTag,
                        fileName, filePath, md5,
                        currentVersion);
                updateDialog.show();
            }
        }
    }

    @Override
    public void onCance() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onUpgrade(String requestTag) {
        // Only the tag passed to UpgradePromptDialog in onDownloadResults triggers the upgrade
        // broadcast.
        if (requestTag.equals("b_check_newestband")) {
            Intent intent = new Intent();
            intent.setAction("com.android.action.band.USER_UPGRADE");
            mContext.sendBroadcast(intent);
        }
    }

    private void sendLocalUpgradeReceiver() {
        Intent intent = new Intent();
        intent.setAction("com.android.action.band.LOCAL_UPGRADE");
        mContext.sendBroadcast(intent);
    }

    /**
     * Frees the previous location client before a new lookup; mLocation is cleared with it since
     * it serves only that lookup.
     */
    private void release() {
        if (mBaiduLotion != null) {
            mBaiduLotion.desClient();
            mBaiduLotion = null;
            mLocation = null;
        }
    }

    /**
     * Runs off the handler's thread, polling once a second until the location client reports
     * completion; an interrupt is printed and the loop keeps waiting. Only when coordinates exist
     * does it resolve an address and post message 1.
     */
    private class LocationThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!mBaiduLotion.getIsFinish()) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mBaiduLotion.mBdcoordinate != null) {
                String lat = String.valueOf(mBaiduLotion.getLatValue());
                String lng = String.valueOf(mBaiduLotion.getLongValue());
                mStrLocation = mLocation.getAddress(lat, lng);
                Log.d(TAG, "mStrLocation: " + mStrLocation);
                mHandler.obtainMessage(1).sendToTarget();
            }
        }
    }

    private void dissmiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void gps() {
        // Releasing first ensures only one location client is active at a time.
        release();
        if (Configration.isGPSandNetOpen(mContext, true)) {
            // Posted before the worker starts so the progress dialog exists by the time message 1
            // updates its text.
            mHandler.obtainMessage(0).sendToTarget();
            mBaiduLotion = new BaiduLotion(mContext);
            mLocation = new Location();
            mBaiduLotion.opetateClient();
            mLocationThread = new LocationThread();
            mLocationThread.start();
        }
    }

    /**
     * Runs when the reset dialog confirms: the dialog is closed and the reset action is sent as a
     * broadcast for the rest of the app to handle.
     */
    @Override
    public void callback() {
        mCustomDialog.dismiss();
        Intent intent = new Intent();
        intent.setAction("com.android.action.band.RESET_FACTORY");
        mContext.sendBroadcast(intent);
    }

    /**
     * Uses the coordinates from the finished location client; on success onWoeidSuccess receives
     * the city id.
     */
    private class CityWoeidThread extends Thread {
        @Override
        public void run() {
            super.run();
            String lat = String.valueOf(mBaiduLotion.getLatValue());
            String lon = String.valueOf(mBaiduLotion.getLongValue());
            mGetWeather.getCityWoeid(lat, lon);
        }
    }

    private class GetYahooWeatherThread extends Thread {
        @Override
        public void run() {
            super.run();
            // A new list on each run, which onSuccess() then reads after GetWeather fills it.
            mWeatherList = new ArrayList<YahooWeather>();
            mGetWeather.getYahooWeather(mWeatherList, mWoeid);
        }
    }

    @Override
    public void onWoeidSuccess(String woeid) {
        // Stored before posting message 2, because the weather thread that message starts reads
        // mWoeid.
        mWoeid = woeid;
        mHandler.obtainMessage(2).sendToTarget();
    }

    /**
     * Logs each forecast entry, then posts message 3 so the progress dialog is closed on the
     * handler's thread.
     */
    @Override
    public void onSuccess() {
        for (int i = 0; i < mWeatherList.size(); i++) {
            YahooWeather weather = mWeatherList.get(i);
            String code = weather.getCode();
            String date = weather.getDate();
            String text = weather.getText();
            Log.d(TAG, "code: " + code + " date= " + date + " text: " + text);
        }
        mHandler.obtainMessage(3).sendToTarget();
    }

    @Override
    public void onFail() {
        // Posting -1 lets the handler dismiss the dialog on its own thread rather than from the
        // calling one.
        mHandler.obtainMessage(-1).sendToTarget();
    }

	// Smart lock is currently always reported as unsupported
	private boolean supportSmartLock() {
        String version = Build.VERSION.RELEASE;
        // getBytes() uses the platform default charset, so b[0] is the first byte of the release
        // string's encoding.
        byte[] b = version.getBytes();
        Log.d(TAG, "supportSmartLock: " + (b[0] >= 53));
        if (b[0] >= 53) {
        }
		return false;
    }
	
}
