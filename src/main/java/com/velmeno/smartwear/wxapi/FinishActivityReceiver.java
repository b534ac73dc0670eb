/*
 * Fans one broadcast out to every registered callback: the activity-finish action triggers
 * onActivityFinish, and any other action received triggers onClearToken. Callbacks accumulate in
 * registration order and nothing here removes them.
 */
package com.velmeno.smartwear.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FinishActivityReceiver extends BroadcastReceiver {

    private List<FinishCallback> mCallbacks;
    /**
     * Adds rather than replaces, so registering the same callback twice makes it run twice per
     * broadcast.
     */
    public void setCallback(FinishCallback callback) {
        if(mCallbacks == null) {
            mCallbacks = new ArrayList<FinishCallback>();
        }
        mCallbacks.add(callback);
    }
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts that arrive before any callback is set are silently dropped.
        if(mCallbacks != null) {
            if("com.android.action.ACTIVITY_FINISH".equals(action)) {
                for(FinishCallback callback : mCallbacks) {
                    callback.onActivityFinish();
                }
            } else {
                for(FinishCallback callback : mCallbacks) {
                    callback.onClearToken();
                }
            }
        }
	}

    public interface FinishCallback {
        void onActivityFinish();
        void onClearToken();
    }

}
