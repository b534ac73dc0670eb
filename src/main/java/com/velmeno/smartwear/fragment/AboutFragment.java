/*
 * Shows the About screen: a custom action bar set in onAttach, a version label, and a list built
 * from a string-array resource. Tapping row 0 starts an update check through RequestManager,
 * unless a shared-preference flag keyed by the app id marks a download as running. Tapping row 1
 * opens FeaturesFragmentActivity. The check's answer comes back in onDownloadResults. That method
 * closes the progress dialog and compares the server version with the installed version and with a
 * stored APK's version. It then shows a toast, an install prompt, an update dialog, or starts a
 * download. onUpgrade handles the install prompt's reply.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.net.CustomTextHttpResponseHandler;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.update.OpenWiFiSettingsDialog;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.UpdateDialog;
import com.velmeno.smartwear.view.UpgradePromptDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AboutFragment extends Fragment implements AdapterView.OnItemClickListener,
		NetResultCallback, OpenWiFiSettingsDialog.OpenWiFiSettingsListener,
		CustomTextHttpResponseHandler.OnDownloadApkCallback,
		UpgradePromptDialog.UpgradePromptCallback {
	private static final String TAG = "AboutFragment";
	/**
	 * getInstance replaces this on each call, and onDestroy clears it only if it still points to
	 * the fragment being destroyed.
	 */
	private static AboutFragment mInstance;

	private ListView mListView = null;
	private Context mContext;
	/**
	 * One map per list row; SimpleAdapter in init matches its keys "text" and "image" to R.id.text
	 * and R.id.image.
	 */
	ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private String[] mListStr;
	private RequestManager mRequestManager;
	private OpenWiFiSettingsDialog mOpenWiFiSettingsDialog;
	private IntentFilter iFilter;
	private ActionBar mActionBar;
	/**
	 * Stays null until row 0 is tapped, which is why each callback checks it before dismissing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * A new fragment is created on every call, so mInstance holds the newest one rather than one
	 * shared instance.
	 */
	public static AboutFragment getInstance() {

		mInstance = new AboutFragment();
		return mInstance;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so bindWidgets and init can use mContext.
		mContext = activity;
		mActionBar = activity.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.about_actionbar);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * copy file from raw to sdcard
	 */
	private void copyFileToSdcard() {
		// Copies the raw resource to Utils.filePath in 1024-byte chunks.
		InputStream inputstream = this.getResources().openRawResource(
				R.raw.instructions);
		byte[] buffer = new byte[1024];
		try {
			FileOutputStream fos = new FileOutputStream(new File(
					Utils.filePath));
			while (true) {
				int read = inputstream.read(buffer);
				// read returns -1 at the end of the stream, which ends the loop.
				if (read <= 0) {
					break;
				}
				fos.write(buffer, 0, read);
			}
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A FileNotFoundException comes from opening the output path, so the user is told to
			// check the sdcard.
			Toast.makeText(this.mContext, "Check your sdcard", Toast.LENGTH_LONG)
					.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_settings, null);
		this.bindWidgets(view);
		// Created here, so showWiFiSettingsDialog works only after the view has been created.
		this.mOpenWiFiSettingsDialog = new OpenWiFiSettingsDialog((this.mContext));
		this.init();
		return view;
	}

	private void bindWidgets(View view) {
		mListView = (ListView) view.findViewById(R.id.about_content);
		TextView txtVersion = (TextView) view.findViewById(R.id.txt_version);
		String version = Utils.getVersionName(this.mContext);
		txtVersion.setText(version);
	}

	/**
	 * 初始化list
	 */
	private void init() {
		this.iFilter = new IntentFilter();
		this.iFilter.addAction("android.intent.action.BATTERY_CHANGED");
		this.mListStr = getResources().getStringArray(R.array.about_item);
		// The row count follows the resource array, so an empty array gives an empty list.
		int length = mListStr.length;
		mData.clear();

		for (int i = 0; i < length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("text", mListStr[i]);
			item.put("image", R.drawable.about_btn_bg);
			mData.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(mContext, mData,
				R.layout.about_list, new String[] { "text", "image",
				},
				new int[] { R.id.text, R.id.image,
				});
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position == 0) {
			
			int appId = 1102;
			// Reads the flag stored under the key "1102", defaulting to "no" when absent; any
			// other value counts as a download in progress.
			String isDownloading = Utils.getValueFromSharedpreference(mContext,
					String.valueOf(appId), "no");
			Log.d(TAG, " isDownloading == " + isDownloading);
			if(isDownloading.equals("no")){
				
			progressDialog = ProgressDialog.show(mContext, "",
					this.getString(R.string.check_update));

			mRequestManager = RequestManager.getInstance();
			// The callbacks are registered before the request is sent, so the answer reaches
			// onFailure or onDownloadResults on this fragment.
			mRequestManager.registerCallback(this);
			mRequestManager.setDownloadApkCallback(this);
			mRequestManager.requestCheckNewApk(false);
			}else{
				Toast.makeText(mContext, this.getString(R.string.downloading), Toast.LENGTH_LONG).show();
			}
			
		} else if (position == 1) {
			Intent intent = new Intent(this.getActivity() , FeaturesFragmentActivity.class);
			// Passes 20 as the "index" extra to the opened activity.
			intent.putExtra("index", 20);
			startActivity(intent);
		}
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onSuccess(String request) {

	}

	@Override
	public void onFailure() {
		// May run before any check dialog exists, hence the null test.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}
	@Override
	public void onFailure(String errMessage) {

	}

	/**
	 * show open wifi settings dialog
	 */
	public void showWiFiSettingsDialog() {
		this.mOpenWiFiSettingsDialog.setListener(this);
		this.mOpenWiFiSettingsDialog.show();
	}

	@Override
	public void OpenWiFi() {
		this.startActivity(new Intent("android.settings.SETTINGS"));
	}

	@Override
	public void NotOpenWiFi() {
	}

	@Override
	public void onDownloadResults(int mustUpgrade, long totalSize, String verno,
			String createComments, String request, String fileName,
			String filePath, String md5) {
		Log.d(TAG, " mustUpgrade = " + mustUpgrade);
		Log.d(TAG, " totalSize = " + totalSize);
		Log.d(TAG, " verno = " + verno);
		Log.d(TAG, " createComments = " + createComments);
		Log.d(TAG, " request = " + request);
		Log.d(TAG, " fileName = " + fileName);
		Log.d(TAG, " filePath = " + filePath);
		Log.d(TAG, " md5 = " + md5);
		// Trimmed so that whitespace cannot break the equals checks: "1.2.0 " from the server
		// matches an installed "1.2.0".
		verno = verno.trim();
		boolean b_check_newestapk = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		String versionName = Utils.getVersionName(mContext);
		String apkFileVersionName = Utils.getApkFileVersionName(mContext);
		Log.d(TAG, "versionName: " + versionName);
		Log.d(TAG, "apkFileVersionName: " + apkFileVersionName);
		// Same version as installed: only a toast is shown, and nothing is downloaded.
		if (versionName.equals(verno)) {
			Toast.makeText(this.mContext, R.string.is_already_new,
					Toast.LENGTH_SHORT).show();
		} else {
			// An empty or null stored-APK version leaves b_check_newestapk false.
			if (TextUtils.isEmpty(apkFileVersionName)) {

			} else {
				if (apkFileVersionName.equals(verno)) {
					b_check_newestapk = true;
				}
			}
			// Example: installed 1.0, server 1.1, stored APK 1.1. The stored file already matches,
			// so the user is prompted to install it instead of downloading again.
			if (b_check_newestapk) {
				UpgradePromptDialog mUpgradePromptDialog = new UpgradePromptDialog(
						this.mContext, "b_check_newestapk", this);
				mUpgradePromptDialog.show();

			} else {
				// A value of 1 downloads without asking, 0 asks through UpdateDialog, and any
				// other value does nothing. mRequestManager was set in onItemClick before the
				// request.
				if (mustUpgrade == 1) {
					mRequestManager.requestDownloadFile(totalSize,
							request, fileName, filePath, md5, verno);

				} else if (mustUpgrade == 0) {
					UpdateDialog mUpdateDialog = new UpdateDialog(this.mContext,
							totalSize, createComments, request, fileName,
							filePath, md5,verno);
					mUpdateDialog.show();
				}
			}
		}

	}

	@Override
	public void onCance() {

		// Dismisses only a dialog that is still showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onUpgrade(String request) {
		// Acts only on the "b_check_newestapk" tag passed to UpgradePromptDialog in
		// onDownloadResults.
		if (request.equals("b_check_newestapk")) {
			Utils.jumpToInstallUI(this.mContext);
		}

	}
}
