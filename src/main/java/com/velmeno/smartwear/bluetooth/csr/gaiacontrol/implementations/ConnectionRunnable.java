package com.velmeno.smartwear.bluetooth.csr.gaiacontrol.implementations;

/**
 * One GAIA reconnect attempt each time it runs: the listener's connect() for the first
 * MAX_ATTEMPTS runs, connectFailed() after that until restart(). It does not post itself again;
 * GaiaControl posts it.
 */
public class ConnectionRunnable implements Runnable {
	private static final int MAX_ATTEMPTS = 5;

	public interface IConnectionListener {
		void connect();

		void connectFailed();
	}

	private final IConnectionListener mListener;
	private int mAttempts = 0;

	public ConnectionRunnable(IConnectionListener listener) {
		mListener = listener;
	}

	@Override
	public void run() {
		if (mAttempts < MAX_ATTEMPTS) {
			mAttempts++;
			mListener.connect();
		} else {
			mListener.connectFailed();
		}
	}

	public void restart() {
		mAttempts = 0;
	}
}
