/*
 * Downloads one update file, either the app package or band firmware. It POSTs the prepared
 * request entity to the base URL and streams the reply body into the given file, reporting through
 * NotificationUtils. The constructor picks the notification id from the request name, and run
 * calls the synchronized download method. Download state and the queue in Utils are updated only
 * once a 200 status has arrived. An interrupt, a non-200 status, any exception, or fewer bytes
 * than the expected total shows the error notification.
 */
package com.velmeno.smartwear.net;

import com.velmeno.smartwear.SmartWearApplication;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.wxapi.NotificationUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载apk 和手环固件
 * @ClassName: DownloadFileRunnable
 */
public class DownloadFileRunnable implements Runnable {
	
	private static final String TAG = "DownloadFileRunnable";
	
	/**
	 * Reads go in chunks of up to 81920 bytes.
	 */
	private static final int BUFFER_SIZE = 1024 * 80;
	
	private int mNotificationId;
	
	private File mApkFile;

	private long mTotalSize;

	private NotificationUtils mNotificationUtils;
	private String mRequest;
	
	private StringEntity mStringEntity;
	
	/**
	 * 下载apk 和手环固件
	 * @param file 存储文件
	 * @param stringEntity 网络请求参数实体类
	 * @param totalSize 下载文件总大小
	 * @param request 文件是apk还是，还是手环固件
	 * @param md5 下载文件md5码
	 * @param fileName 要存的文件名
	 * @param verno 版本号
	 */
	public DownloadFileRunnable(File file, StringEntity stringEntity, long totalSize, String request, String md5, String fileName, String verno) {
		mRequest = request;
		mApkFile = file;
		mStringEntity = stringEntity;
		mTotalSize = totalSize;
		// A request name other than these two leaves the id at its default of 0.
		if(request.equals("b_check_newestapk")) {
			mNotificationId = Utils.NOTIFICATION_APP_ID;
		} else if(request.equals("b_check_newestband")) {
			mNotificationId = Utils.NOTIFICATION_BAND_ID;
		}
		mNotificationUtils = new NotificationUtils(SmartWearApplication.getContext(), fileName, md5, mNotificationId, totalSize, verno);
	}
	
	@Override
	public void run() {
		download();
	}
	
	/**
	 * Synchronized on this instance, so a second run on the same object waits for the first to
	 * finish.
	 */
	private synchronized void download() {
		HttpClient httpClient = new DefaultHttpClient();
		InputStream is = null;
		FileOutputStream fs = null;
		try {
			HttpPost httpPost = new HttpPost(Utils.getBaseUrl());
			httpPost.setEntity(mStringEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity entity = httpResponse.getEntity();
			is = entity.getContent();
			// The body stream is opened before the status check, so the finally block closes it on
			// every path.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				mNotificationUtils.showStartDownload();
				Utils.initDownloadState(mRequest, true);
				Utils.addDownloadQueue(mRequest);
				
				// Opened with append false, so each attempt overwrites any earlier partial file.
				fs = new FileOutputStream(mApkFile, false);
				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				int count = 0;
				
				while ((len = is.read(buffer)) != -1) {
					// The interrupt flag is checked once per chunk, and returning leaves a partial
					// file behind; the finally block still closes the streams.
					if (Thread.currentThread().isInterrupted()) {
						mNotificationUtils.showError();
						return;
					}
					
					count += len;
					fs.write(buffer, 0, len);
					// Progress is cumulative, so after two full chunks it reports 163840.
					mNotificationUtils.showProgress(count);
				}
				fs.flush();
				fs.close();
				is.close();

				// With totalSize 200000 and the stream ending at 163840, the error is shown; a
				// count at or above the total shows nothing here.
				if(count < mTotalSize) {
					mNotificationUtils.showError();
				}
			} else {
				mNotificationUtils.showError();
			}
		} catch (MalformedChunkCodingException e) {
			mNotificationUtils.showError();
			e.printStackTrace();
		} catch(Exception e) {
			mNotificationUtils.showError();
			e.printStackTrace();
		} finally {
			closeQuietly(fs);
			closeQuietly(is);
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Tolerates null, because a failure can happen before either stream is opened; close errors
	 * are only logged.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
