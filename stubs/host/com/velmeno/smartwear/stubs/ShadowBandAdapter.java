package com.velmeno.smartwear.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth service behind BluetoothAdapter.getProfileProxy (a Robolectric
 * shadow). On a device the proxy reaches the listener later, on the main thread, once the profile
 * service is bound; Robolectric's own shadow calls the listener before getProfileProxy returns.
 * This one posts that call to the main looper, as the device does.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBandAdapter extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected boolean getProfileProxy(final Context context, final BluetoothProfile.ServiceListener listener,
			final int profile) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ShadowBandAdapter.super.getProfileProxy(context, listener, profile);
			}
		});
		return true;
	}
}
