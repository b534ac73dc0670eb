/*
 * The receiver is registered in onCreate and removed in onDestroy, so it hears results across view
 * recreation. mLevel is the last level the band confirmed and mSentLevel the one in flight. A
 * completion copies the second into the first; a failure only redraws the first.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.view.LoadingDialog;

/**
 * The band's screen brightness (0 to 100): a SeekBar showing the band's level. A level let go on
 * is sent to the band behind a loading dialog; the "brightness" completion keeps it, a failure
 * puts the bar back.
 */
public class BrightnessFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "BrightnessFragment";
	private Context mContext;
	private BtManager mBtManager;
	private SeekBar mSeekBar;
	private TextView mTxtBrightness;
	private LoadingDialog mDialog;
	private BrightnessReceiver mReceiver;
	// The level the band has, or is being sent.
	private int mLevel;
	/**
	 * Becomes the band's level only when the matching completion arrives; a failure leaves mLevel
	 * as it was.
	 */
	private int mSentLevel;

	public static BrightnessFragment getInstance() {
		return new BrightnessFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept here because onCreate, which runs after onAttach, needs it to register the receiver
		// and build the dialog.
		mContext = activity;
		ActionBar actionbar = activity.getActionBar();
		// Shows only the custom view, dropping the title and home options the bar had.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.brightness_actionbar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBtManager = BtManager.getInstance();
		mReceiver = new BrightnessReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velmeno.smartwear.SPP_PACKET_COMPLETED");
		filter.addAction("com.velmeno.smartwear.SPP_PACKET_FAILED");
		// Registered on the activity, not the view, so the receiver outlives onDestroyView and is
		// removed only in onDestroy.
		mContext.registerReceiver(mReceiver, filter);
		mDialog = new LoadingDialog(mContext);
		mDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bightness, null);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
		mTxtBrightness = (TextView) view.findViewById(R.id.brightness);
		// The left menu opens this screen only over a ready link, where the band's level is known.
		mLevel = mBtManager.isSppReady() ? mBtManager.getBrightnessLevel() : 0;
		showLevel(mLevel);
		mSeekBar.setOnSeekBarChangeListener(this);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(mReceiver);
	}

	private void showLevel(int level) {
		mSeekBar.setProgress(level);
		mTxtBrightness.setText(getString(R.string.cur_brightness, level));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the label follows the thumb while dragging; nothing goes to the band until the
		// touch ends.
		mTxtBrightness.setText(getString(R.string.cur_brightness, progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!mBtManager.isSppReady()) {
			Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
			// Puts the thumb back at the band's level, since the dragged value was never sent.
			showLevel(mLevel);
			return;
		}
		mSentLevel = seekBar.getProgress();
		mDialog.show();
		// Each release sends a request, even at an unchanged level; here only the receiver cancels
		// the dialog.
		mBtManager.socketRequestBrightnessLevel(mSentLevel);
	}

	private class BrightnessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other packets are ignored, so a result for another request never
			// closes this dialog.
			if (!"brightness".equals(intent.getStringExtra("packet"))) {
				return;
			}
			Log.d(TAG, "action: " + intent.getAction());
			mDialog.cancel();
			if ("com.velmeno.smartwear.SPP_PACKET_COMPLETED".equals(intent.getAction())) {
				// Example: band at 40, user lets go at 70; success shows 70, failure snaps back to
				// 40.
				mLevel = mSentLevel;
			}
			// The receiver is live from onCreate, before onCreateView sets mSeekBar, so a
			// broadcast that early only updates mLevel.
			if (mSeekBar != null) {
				showLevel(mLevel);
			}
		}
	}
}
