package com.velmeno.smartwear.bluetooth.spp.sppcontrol.implementations;

import android.util.Log;

/**
 * One SPP reconnection attempt, posted by SppControl after each DISCONNECTED. It counts its runs:
 * up to MAX_ATTEMPTS it asks the listener to connect, after that it reports the connection failed.
 * restart() resets the count.
 */
public class ConnectionRunnable implements Runnable {

    public interface IConnectionListener {
        void connect();
        void connectFailed();
    }

    private static final String TAG = "ConnectionRunnable";
    private static final int MAX_ATTEMPTS = 6;

    private final IConnectionListener mListener;
    private int mAttempts = 0;

    public ConnectionRunnable(IConnectionListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        if (mAttempts < MAX_ATTEMPTS) {
            mAttempts++;
            Log.d(TAG, "[run] attempt " + mAttempts);
            mListener.connect();
        } else {
            Log.d(TAG, "[run] giving up after " + mAttempts + " attempts");
            mListener.connectFailed();
        }
    }

    public void restart() {
        mAttempts = 0;
    }
}
