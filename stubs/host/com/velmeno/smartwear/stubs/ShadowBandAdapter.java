package com.velmeno.smartwear.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth service handing out profile proxies (a Robolectric shadow of
 * BluetoothAdapter). As on a device, getProfileProxy answers its listener later, on the main thread
 * (Robolectric's own shadow answers at once, before BtManagerService.onCreate has set itself up).
 * With no band installed (StandInBand.install) the phone's Bluetooth is on with no headset connected.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBandAdapter extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected boolean getProfileProxy(final Context context, final BluetoothProfile.ServiceListener listener,
			final int profile) {
		if (profile == BluetoothProfile.HEADSET && !hasActiveProfileProxy(profile)) {
			setProfileProxy(profile, Shadow.newInstanceOf(BluetoothHeadset.class));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ShadowBandAdapter.super.getProfileProxy(context, listener, profile);
			}
		});
		return true;
	}
}
