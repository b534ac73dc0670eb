/*
 * Reacts to four broadcast actions by showing, dismissing or refreshing two prompt dialogs held in
 * static fields, so every receiver instance shares one of each. A link-state change to connected
 * dismisses the disconnect dialog. A change to disconnected dismisses the find-phone dialog and,
 * when the reminder preference is on and no remote upgrade is running, shows the disconnect
 * dialog. A find-phone request shows its dialog, a locale change refreshes showing dialogs or
 * drops hidden ones, and an incoming-call broadcast dismisses the find-phone dialog.
 */
package com.velmeno.smartwear.wxapi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.PromptDialog;

public class BleCtrlReceiver extends BroadcastReceiver {

	private static final String TAG = "BleCtrlReceiver";
    /**
     * Static so that later broadcasts, even when delivered to another receiver instance, find and
     * reuse the same dialog instead of stacking a new one.
     */
    private static PromptDialog mBleDisconnectDialog;
    private static PromptDialog mFindMobileDialog;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        Log.d(TAG, "action: " + action);
        if(action.equals("com.velmeno.smartwear.SPP_STATE_CHANGED")) {
        	BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        	if(!mAdapter.isEnabled()){//蓝牙关闭时不提示
        		return;
        	}
        	
            // A missing extra counts as disconnected, so it takes the disconnect branch.
            boolean isBleConnected = intent.getBooleanExtra("spp_state", false);
            Log.d(TAG, "isBleConnected: " + isBleConnected);
            if(isBleConnected) {
                if(mBleDisconnectDialog != null) {
                	if(mBleDisconnectDialog.isShowing()){
                		mBleDisconnectDialog.dismiss();
                	}
                }
            } else {
                if(mFindMobileDialog != null) {
                    if(mFindMobileDialog.isShowing()) {
                        mFindMobileDialog.dismiss();
                    }
                }
                // The preference defaults to 1, so the reminder stays on until some value other
                // than 1 is saved.
                boolean isNotificationShowing = Utils.getValueFromSharedpreference(context,
                        "ble_disconnection_reminder", 1) == 1;
                if(isNotificationShowing) {
                	BtManager bm = BtManager.getInstance();
                	if(!bm.isRemoteUpgrading()) {//远程升级手表，升级过程中，不提示连接断开
                       // Created lazily with the context of the first disconnect broadcast that
                       // reaches this point, and kept for later broadcasts.
                       if(mBleDisconnectDialog==null){
                    	   mBleDisconnectDialog = new PromptDialog(context,"com.velmeno.smartwear.SPP_SATE_DISCONNECTED");//默认显示连接断开提示框
                       }
                       if(!mBleDisconnectDialog.isShowing()){
                	       mBleDisconnectDialog.show();
                       }
                	}
                }
            }
        }else if(action.equals("com.velmeno.smartwear.BT_CTRL_FIND_MOBILE")){
        	if(mFindMobileDialog==null){
        		mFindMobileDialog = new PromptDialog(context,"com.velmeno.smartwear.BT_CTRL_FIND_MOBILE");
        	}
        	if(!mFindMobileDialog.isShowing()){
        		mFindMobileDialog.show();
        	}
        }else if(action.equals(Intent.ACTION_LOCALE_CHANGED)){
        	 if(mBleDisconnectDialog != null) {
        		 if(mBleDisconnectDialog.isShowing()) {
        			 mBleDisconnectDialog.update();
        		 } else {
                     // Dropping a hidden dialog means the next broadcast builds a new one, so it
                     // picks up text for the new locale.
                     mBleDisconnectDialog = null;
        		 }
        	 }
        	 if(mFindMobileDialog != null) {
        		 if(mFindMobileDialog.isShowing()) {
        			 mFindMobileDialog.update();
        		 } else {
        			 mFindMobileDialog = null;
        		 }
        	 }
        } else if(action.equals(BlePhoneStateListener.PHONE_STATE_ACTION_IN_COMING)) {
            if(mFindMobileDialog != null) {
                if(mFindMobileDialog.isShowing()) {
                    mFindMobileDialog.dismiss();
                }
            }
        }
	}

}
