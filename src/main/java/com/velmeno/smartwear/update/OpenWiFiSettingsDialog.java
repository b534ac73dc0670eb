package com.velmeno.smartwear.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velmeno.smartwear.R;

/**
 * Tells that the network is off and offers the Wi-Fi settings. OK calls OpenWiFi, cancel
 * NotOpenWiFi; both then close it, and a tap outside the content only closes it.
 */
public class OpenWiFiSettingsDialog extends Dialog implements View.OnClickListener {

	public interface OpenWiFiSettingsListener {
		void OpenWiFi();

		void NotOpenWiFi();
	}

	private OpenWiFiSettingsListener mListener;

	public OpenWiFiSettingsDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public void setListener(OpenWiFiSettingsListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_settings);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		// The content takes its own taps, so that only taps around it close the dialog.
		findViewById(R.id.dialog_layout).setOnClickListener(this);
		findViewById(R.id.dialog_content).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			mListener.OpenWiFi();
			dismiss();
			break;
		case R.id.btn_cancel:
			mListener.NotOpenWiFi();
			dismiss();
			break;
		case R.id.dialog_layout:
			dismiss();
			break;
		default:
			break;
		}
	}
}
