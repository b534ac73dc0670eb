/*
 * Wraps one ProgressDialog bound to an Activity context. The string form of show makes it
 * cancellable: cancelling aborts pending HTTP requests and then notifies an optional callback. The
 * resource-id form shows a non-cancellable dialog. Showing and dismissing are skipped while the
 * activity is finishing.
 */
package com.velmeno.smartwear.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velmeno.smartwear.SmartWearApplication;
import com.velmeno.smartwear.net.HttpUtils;

public class ProgressDialogUtils {

	private Context mContext;
	private ProgressDialog mDialog;
	private static final String TAG = "ProgressDialogUtils";
	private OnCancleCallback mCallback;
	public ProgressDialogUtils(Context context) {
		mContext = context;
		mDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
	}
	
	public void setCallback(OnCancleCallback callback) {
		mCallback = callback;
	}
	
	public void show(String msg) {
		mDialog.setMessage(msg);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                HttpUtils.cancelRequests(SmartWearApplication.getContext(), true);
                if(mCallback != null) {
                    mCallback.onCancel();
                }
            }
        });
		// The cast throws ClassCastException for a non-Activity context; skipping while finishing
		// avoids showing a window on an activity that is going away.
		if(!((Activity)mContext).isFinishing()) {
			if(!mDialog.isShowing()) {
				mDialog.show();
			}
		}
	}
	
	public void show(int resId) {
		
		String msg = mContext.getResources().getString(resId);
		mDialog.setMessage(msg);
		// Only cancelability is set here, so an OnCancelListener attached by an earlier
		// show(String) stays in place.
		mDialog.setCancelable(false);
		if(!((Activity)mContext).isFinishing()) {
			if(!mDialog.isShowing()) {
				mDialog.show();
			}
		}
		
	}
	
	public void dismiss() {
		if(mDialog != null) {
			if(!((Activity)mContext).isFinishing()) {
				if(mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		}
		
	}
	
	public interface OnCancleCallback {
		void onCancel();
	}
	
}
