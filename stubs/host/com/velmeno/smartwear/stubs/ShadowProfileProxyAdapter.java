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
 * Stand-in for the phone's Bluetooth stack handing out a profile proxy (a Robolectric shadow of
 * BluetoothAdapter): a phone delivers onServiceConnected later, on the main thread, once the
 * profile service is bound; Robolectric's adapter calls it inside getProfileProxy, before the
 * caller's onCreate has set up what the listener uses. This one posts the delivery to the main
 * looper.
 */
@Implements(BluetoothAdapter.class)
public class ShadowProfileProxyAdapter extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected boolean getProfileProxy(final Context context, final BluetoothProfile.ServiceListener listener,
			final int profile) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ShadowProfileProxyAdapter.super.getProfileProxy(context, listener, profile);
			}
		});
		return true;
	}
}
