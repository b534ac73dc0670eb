/*
 * Shows a download's progress in a status-bar notification and, at 100%, checks the file by MD5
 * and hands it on. The constructor loads strings, picks the request key from the notification id
 * (app package or band firmware), starts one shared background HandlerThread and posts an
 * indeterminate notification. Callers feed byte counts to showProgress(long), and each change in
 * whole percent posts a runnable to that thread, which updates the builder. At completion it
 * installs or unzips and broadcasts, or falls into showError, which clears the download's state
 * and deletes the file.
 */
package com.velmeno.smartwear.wxapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.util.Utils;

public class NotificationUtils {
	
	private static final String TAG = "NotificationUtils";
	private static final int MAX_PROGRESS = 100;
	private NotificationManager mNotificationManager;
	private int mProgress;
	/**
	 * Starts at -1 so the first reported percentage, even 0, always differs and posts an update;
	 * it is reset to -1 at completion and on error.
	 */
	private int mLastProgres = -1;
	private String mStrUpdateTitle;
	private String mStrProgress;
	private String mStrDownloadDone;
	private String mStrDownloadDoneContent;
	private String mStrDownloadFail;
	private String mStrDownloadFailContent;
	private String mStrTitle;
	private String mMD5;
	private int mNotificationId;
	private long mTotalSize;
	private Context mContext;
	private String mRequest;
    private String mVerno;

    private Notification.Builder mNotificationBuilder;

    /**
     * One thread shared by every instance, created once under the class lock, so updates from all
     * downloads run one at a time on it.
     */
    private static HandlerThread sProgressThread;
    private Handler mHandler;
	private ShowProgressRunnable mRunnable;
	
	public NotificationUtils(Context context, String title, String md5, int notificationId, long totalSize, String verno) {
		mContext = context;
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mStrTitle = title;
		mMD5 = md5;
		mNotificationId = notificationId;
		mTotalSize = totalSize;
		mVerno = verno;
		init();
		if(mNotificationId == Utils.NOTIFICATION_APP_ID) {
			mRequest = "b_check_newestapk";
		} else {
			mRequest = "b_check_newestband";
		}
		synchronized (NotificationUtils.class) {
			if(sProgressThread == null) {
				sProgressThread = new HandlerThread("progress");
				sProgressThread.start();
			}
		}
		mHandler = new Handler(sProgressThread.getLooper());
		mRunnable = new ShowProgressRunnable();
		showNotification();
	}
	
	public void showProgress(long finished) {
		// Multiplies before dividing so integer math keeps precision: 512 of 2048 bytes gives
		// 100*512/2048 = 25, and a total size of 0 throws ArithmeticException here.
		mProgress = (int) (MAX_PROGRESS * finished /mTotalSize);
		// Chunks within the same whole percent post nothing, so the notification is rebuilt at
		// most once per percent step.
		if(mLastProgres != mProgress) {
			mLastProgres = mProgress;
			mHandler.post(mRunnable);
		}
	}
	
	public void showStartDownload() {
        // Switches the bar from indeterminate to a determinate 0 of 100.
        mNotificationBuilder.setProgress(MAX_PROGRESS, 0, false);
		mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
	}
	
	public void showError() {
		mLastProgres = -1;
        mNotificationBuilder.setWhen(System.currentTimeMillis())
            .setTicker(mStrDownloadFail)
            .setContentText(mStrDownloadFailContent)
            .setOngoing(false)
            .setProgress(0, 0, false)
            .setOngoing(false);
		mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
		// Marks this notification id's download as not done, deletes the partial file and, for
		// firmware, clears the stored version. It then removes the request from the download queue
		// and resets its download state.
		Utils.saveValueToSharedpreference(mContext, String.valueOf(mNotificationId), "no");
		if(mNotificationId == Utils.NOTIFICATION_APP_ID) {
			Utils.deleteFile(Utils.UPGRADE_APP_DIR, mStrTitle);
		} else {
			Utils.deleteFile(Utils.UPGRADE_BAND_DIR, mStrTitle);
            Utils.saveValueToSharedpreference(mContext, "firm_version", "");
		}
		Utils.removeDownloadQueue(mRequest);
		Utils.initDownloadState(mRequest, false);
	}
	
	private void init() {
		Resources rs = mContext.getResources();
		String title = rs.getString(R.string.update_title);
		// update_title is a format string whose placeholder is filled with the file title.
		mStrUpdateTitle = String.format(title, mStrTitle);
		mStrProgress = rs.getString(R.string.progress);
		mStrDownloadDone = rs.getString(R.string.download_done);
		mStrDownloadDoneContent = rs.getString(R.string.download_done_content);
		mStrDownloadFail = rs.getString(R.string.download_fail);
		mStrDownloadFailContent = rs.getString(R.string.download_fail_content);
	}

	private void showProgress() {
		// The integer percent is formatted into the progress text and a percent sign is appended,
		// so 25 becomes the formatted text followed by "%".
		String progress = String.format(mStrProgress, mProgress);
		String strProgess = new StringBuilder().append(progress).append("%").toString(); 
		mNotificationBuilder.setProgress(MAX_PROGRESS, mProgress, false);
		// Below 100 only the text changes; 100, or more if finished exceeds the total, starts
		// verification.
		if(mProgress < MAX_PROGRESS) {
			mNotificationBuilder.setContentText(strProgess);
		} else {
			mLastProgres = -1;
			Utils.initDownloadState(mRequest, false);
			Resources rs = mContext.getResources();
			String strDownloadDoneTitle = rs.getString(R.string.download_done_title);
			mNotificationBuilder.setTicker(strDownloadDoneTitle)
                .setProgress(0, 0, false).setOngoing(false);
			String md5 = null;
			if(mNotificationId == Utils.NOTIFICATION_APP_ID) {
				md5 = Utils.getFileMD5(Utils.UPGRADE_APP_DIR, mStrTitle);
				Intent installIntent = Utils.getInstallIntent(mStrTitle);
				mNotificationBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				md5 = Utils.getFileMD5(Utils.UPGRADE_BAND_DIR, mStrTitle);
			}
			Log.d(TAG, "mMD5: " + mMD5);
			Log.d(TAG, "md5: " + md5);
			if(md5 != null && mMD5.equals(md5)) {
				if(mNotificationId == Utils.NOTIFICATION_APP_ID) {
                    mNotificationBuilder.setContentText(mStrDownloadDoneContent);
					// The installer opens directly only when this APK is the only queued download;
					// otherwise the user relies on the notification's install intent.
					if(Utils.mDownloadQueue.size() == 1 && Utils.mDownloadQueue.contains("b_check_newestapk")) {
						Utils.jumpToInstallUI(mContext, mStrTitle);
					}
					sendBroadcastReceiver("com.android.action.apk.DOWNLOAD_DONE");
				} else {
					String zipFile = new StringBuilder().append(Utils.UPGRADE_BAND_DIR).append(mStrTitle).toString();
					// A firmware file not ending in .zip passes the MD5 check but gets no unzip,
					// no done text and no broadcast.
					if(zipFile.endsWith(".zip") || zipFile.endsWith(".ZIP")) {
						Log.d(TAG, "mVerno: " + mVerno);
						Utils.unzip(zipFile, Utils.UNZIP_PATH);
                        mNotificationBuilder.setContentText(mStrDownloadDoneContent);
                        Utils.saveValueToSharedpreference(mContext, "update_firm_version", mVerno);
						sendBroadcastReceiver("com.android.action.band.DOWNLOAD_DONE");
					}
				}
			} else {
				// a post still queued behind this one would check the deleted file again
				mHandler.removeCallbacks(mRunnable);
				// With no content intent, tapping the failure notification does nothing instead of
				// launching the installer.
				mNotificationBuilder.setContentIntent(null);
				showError();
				return;
			}
			// Drops any update still queued after completion, so the verification and broadcasts
			// above are not repeated.
			mHandler.removeCallbacks(mRunnable);
		}
		mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
	}
	
	private void sendBroadcastReceiver(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("file_name", mStrTitle);
		mContext.sendBroadcast(intent);
	}
	
	private void showNotification() {

        // Starts indeterminate and ongoing, so the user cannot swipe it away until a final state
        // clears ongoing; auto-cancel then removes it on tap.
        mNotificationBuilder = new Notification.Builder(mContext)
            .setContentIntent(null)
            .setSmallIcon(R.drawable.main_btn_slidingdrawer_handle_collapse)
            .setWhen(System.currentTimeMillis()).setTicker(mStrUpdateTitle)
            .setContentTitle(mStrTitle).setAutoCancel(true)
            .setProgress(MAX_PROGRESS, 0, true)
            .setOngoing(true);

		mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
	}
	
	/**
	 * Reads mProgress when it runs rather than when it was posted, so several quick posts all show
	 * the latest value.
	 */
	private class ShowProgressRunnable implements Runnable {

		@Override
		public void run() {
			showProgress();
		}
		
	}
}
