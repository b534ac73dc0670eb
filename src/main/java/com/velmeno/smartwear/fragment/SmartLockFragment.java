/*
 * Guides the user toward the system smart-lock screen through a chain of prerequisites checked via
 * BtManager: a secure screen lock, then a Google account, then a trust agent. onResume labels the
 * single button with the first missing step, and onClick opens the settings screen for that same
 * step, so both chains must keep the same order.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;

public class SmartLockFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "SmartLockFragment";
	private Context mContext;

	private Button mBtnSmartLock;

	private BtManager mBtManager;

	private String mStrKeyguardSecure;
	private String mStrLoginGoogle;
	private String mStrTrustAgent;
	private String mStrSmartLock;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

		// set customView action bar
		ActionBar actionbar = activity.getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.smart_lock_actionbar);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The manager and label strings are prepared before the view is bound; init depends on
		// mContext set in onAttach.
		mBtManager = BtManager.getInstance();
		init();
		View view = inflater.inflate(R.layout.smart_lock, null);
		bindWidgets(view);
		return view;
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// setting security lock state
		if (!mBtManager.hasSecurityLock()) {
			mBtnSmartLock.setText(mStrKeyguardSecure);
		} else if (!mBtManager.hasGoogleAccount()) {
			mBtnSmartLock.setText(mStrLoginGoogle);
		} else if (!mBtManager.hasTrustAgent()) {
			mBtnSmartLock.setText(mStrTrustAgent);
		} else {
			mBtnSmartLock.setText(mStrSmartLock);
		}
	}

	/**
	 * bindWidgets
	 */
	private void bindWidgets(View view) {
		mBtnSmartLock = (Button) view.findViewById(R.id.smart_lock);
		mBtnSmartLock.setOnClickListener(this);

	}

	private void init() {
		Resources rs = mContext.getResources();

		mStrKeyguardSecure = rs.getString(R.string.keyguard_settings);
		mStrLoginGoogle = rs.getString(R.string.login_google);
		mStrTrustAgent = rs.getString(R.string.trust_agent_settings);
		mStrSmartLock = rs.getString(R.string.smart_lock);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.smart_lock:
			// setting security lock password
			if (!mBtManager.hasSecurityLock()) {
				mBtManager.entryKeyguardSecureSettings();
			} else {// entry smart settings
				if (!mBtManager.hasGoogleAccount()) {
					mBtManager.entryGoogleLoginSettings();
				} else {
					if (!mBtManager.hasTrustAgent()) {
						mBtManager.entryTrustAgentSettings();
					} else {
						mBtManager.entrySmartLockSettings();
					}
				}
			}
			break;
		}
	}

}
