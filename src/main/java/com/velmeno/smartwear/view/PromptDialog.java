/*
 * Shows a system-level alert for one of two action strings. On disconnection it loops the default
 * phone ringtone, vibrates, and closes itself after TIME through a Timer task. On find-mobile it
 * loops a bundled ring chosen by locale language and vibrates. show() fills the title and message
 * and starts the alarm that matches mAction. dismiss() stops that alarm, and for find-mobile it
 * also sends a response through BtManager when the SPP link is ready. update() reloads the strings
 * after a language change.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.util.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PromptDialog extends Dialog implements View.OnClickListener {
	private final static String TAG = "PromptDialog";
	/**
	 * Delay in milliseconds (10 seconds) before CustomTask closes a disconnection alert.
	 */
	private final static int TIME = 10000;
	private TextView mTxtTitle;
	private TextView mTxtMsg;
	private Context mContext;
	private String mAction;
	private String mStrBleDisconnectedMsg;
	private String mStrBleDisconnectedTitle;
	private String mStrDiscoryMobileTitle;
	private String mStrDiscoryMoblileMsg;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	private CustomTask mTask;
	private Timer mTimer;
	private MediaPlayer mFindPhoneMp;
	private BtManager mBtManager;
	
	
	public PromptDialog(Context context, String action) {
		super(context, R.style.CustomDialog);
		mContext = context;
		mAction = action;
		// TYPE_SYSTEM_ALERT lets the dialog appear over other apps without an activity window.
		// Android requires the overlay permission for this window type.
		this.getWindow()
		.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mVibrator = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		mBtManager = BtManager.getInstance();
		// A single Timer serves every showing, and each disconnection alert schedules a new
		// CustomTask on it.
		mTimer = new Timer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prompt_dialog);
		init();
		bindWidgets();
	}

	private class CustomTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread once TIME has passed. The isShowing check skips the
			// dismiss when the user has already closed the dialog.
			if (PromptDialog.this.isShowing()) {
				PromptDialog.this.dismiss();
			}	
		}
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_layout:
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;

		case R.id.btn_ok:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void show() {
		// On the first show, super.show() runs onCreate, so the text views are bound before they
		// are filled here.
		super.show();
		Log.d(TAG, "show mAction: " + mAction);
		if (mAction.equals("com.velmeno.smartwear.SPP_SATE_DISCONNECTED")) {
			mTxtTitle.setText(mStrBleDisconnectedTitle);
			mTxtMsg.setText(mStrBleDisconnectedMsg);
			startAlarm();
		} else if(mAction.equals("com.velmeno.smartwear.BT_CTRL_FIND_MOBILE")) {
			mTxtTitle.setText(mStrDiscoryMobileTitle);
			mTxtMsg.setText(mStrDiscoryMoblileMsg);
			startFindPhoneAlarm();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Every close path, including the Timer task, comes through here, so sound and vibration
		// stop together with the dialog.
		if (mAction.equals("com.velmeno.smartwear.SPP_SATE_DISCONNECTED")) {
			stopAlarm();
		} else if(mAction.equals("com.velmeno.smartwear.BT_CTRL_FIND_MOBILE")) {
			stopFindPhoneAlarm();
		}
	}

	/**
	 * 根据切换语言刷新资源
	 */
	public void update() {
		// Re-reads only the strings and refreshes the text. An alarm that is already playing keeps
		// playing.
		init();
		if (mAction.equals("com.velmeno.smartwear.SPP_SATE_DISCONNECTED")) {
			mTxtTitle.setText(mStrBleDisconnectedTitle);
			mTxtMsg.setText(mStrBleDisconnectedMsg);
		} else if(mAction.equals("com.velmeno.smartwear.BT_CTRL_FIND_MOBILE")) {
			mTxtTitle.setText(mStrDiscoryMobileTitle);
			mTxtMsg.setText(mStrDiscoryMoblileMsg);
		}
	}
	private void init() {
		Resources rs = mContext.getResources();
		mStrBleDisconnectedTitle = rs.getString(R.string.ble_disconnected_reminder);
		mStrBleDisconnectedMsg = rs.getString(R.string.dialog_ble_disconnected);
		mStrDiscoryMobileTitle = rs.getString(R.string.discory_mobile_title);
		mStrDiscoryMoblileMsg = rs.getString(R.string.discory_mobile_message);
	}

	private void bindWidgets() {
		Button OKBtn = (Button) findViewById(R.id.btn_ok);
		Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
		OKBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		mTxtTitle = (TextView) findViewById(R.id.txt_dialog_title);
		mTxtMsg = (TextView) findViewById(R.id.txt_dialog_msg);

		View parent = findViewById(R.id.dialog_layout);
		View content = findViewById(R.id.dialog_content);
		parent.setOnClickListener(this);
		content.setOnClickListener(this);
	}
	
	/**
	 * 获取默认手机铃声Uri
	 */
	private Uri getSystemDefultRingtoneUri() {
		return RingtoneManager.getActualDefaultRingtoneUri(mContext,
				RingtoneManager.TYPE_RINGTONE);
	}
	
	private void startAlarm() {
		Log.d(TAG, "startAlarm.");
		try {
			Uri uri = getSystemDefultRingtoneUri();
			Log.d(TAG, "uri: " + uri);
			mMediaPlayer = MediaPlayer.create(mContext, uri);
			if (mMediaPlayer != null) {
				// MediaPlayer.create returns a player that is already prepared. Stopping it moves
				// it to the Stopped state, so prepare is called before the later start.
				mMediaPlayer.stop();
			}
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			// The finally block still vibrates and schedules auto-dismissal when the ringtone
			// cannot be loaded. Repeat index 1 keeps the pattern looping until mVibrator.cancel().
			mVibrator.vibrate(new long[] { 1000, 1000, 1000, 1000 }, 1);
			if (mAction.equals("com.velmeno.smartwear.SPP_SATE_DISCONNECTED")) {
				mTask = new CustomTask();
				mTimer.schedule(mTask, TIME);
			}
		}
		try {
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopAlarm() {
		Log.d(TAG, "stopAlarm.");
		Uri uri = getSystemDefultRingtoneUri();
		Log.d(TAG, "uri: " + uri);
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}	
		mVibrator.cancel();
		// Cancelling the pending task stops it from closing a later showing of the dialog.
		if (mTask != null) {
			mTask.cancel();
		}
	}
	
	private void startFindPhoneAlarm() {
		try {
			// Uses ring_vivid when the reported language is CN or TW, and ring_vivid_en otherwise.
			if("CN".equals(Utils.getLocalLanguage(mContext)) || "TW".equals(Utils
					.getLocalLanguage(mContext))) {
				mFindPhoneMp = MediaPlayer.create(mContext, R.raw.ring_vivid);
			} else {
				mFindPhoneMp = MediaPlayer.create(mContext, R.raw.ring_vivid_en);
			}
			mFindPhoneMp.setLooping(true);
			mFindPhoneMp.start();
			mVibrator.vibrate(new long[] { 1000, 1000, 1000, 1000 }, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	
	private void stopFindPhoneAlarm() {
		// The response is sent only while isSppReady() is true. Otherwise closing the dialog just
		// silences the phone.
		if (mBtManager.isSppReady()) {
			mBtManager.socketRequestAutoReportQueryPhoneResponse();
		}
		if (mFindPhoneMp != null && mFindPhoneMp.isPlaying()) {
			mFindPhoneMp.stop();
			mFindPhoneMp.release();
		}
		mVibrator.cancel();
	}
}
