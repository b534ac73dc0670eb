/*
 * Registers for call-state changes as soon as it is constructed, and turns each ringing state into
 * an app-wide broadcast with PHONE_STATE_ACTION_IN_COMING, which BleCtrlReceiver uses to dismiss
 * its find-phone dialog; every other call state is ignored.
 */
package com.velmeno.smartwear.wxapi;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class BlePhoneStateListener {

    private Context mContext;
    private TelephonyManager mTelephonyManager;
    private static final  String TAG = "BlePhoneStateListener";
    /**
     * A custom action rather than a platform one, so receivers must register for this exact
     * string.
     */
    public static final String PHONE_STATE_ACTION_IN_COMING = "com.android.action.phone.STATE_IN_COMING";

    public BlePhoneStateListener(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new CustomPhoneStateListener();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    private CustomPhoneStateListener mPhoneStateListener;
    private class CustomPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state){
                case TelephonyManager.CALL_STATE_RINGING:
                    sendBroast();
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private void sendBroast() {
        Intent intent = new Intent();
        intent.setAction(PHONE_STATE_ACTION_IN_COMING);
        // The intent carries no extras, so receivers learn only that a call is ringing, not the
        // incoming number.
        mContext.sendBroadcast(intent);
    }

}
