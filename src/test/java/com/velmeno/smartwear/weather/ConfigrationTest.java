/*
 * Checks Configration.isGPSandNetOpen while there is no active network. It returns false whether
 * GPS is on or off, and shows a toast only when its second argument is true. The toast text
 * depends on which services are off, and no GPS location request is registered.
 */
package com.velmeno.smartwear.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.velmeno.smartwear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigrationTest {

	@Test
	public void offNetworkOrGpsShowsItsToastAndRequestsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowLocationManager location = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// In Robolectric's shadow, null active network info models being offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertFalse(Configration.isGPSandNetOpen(context, false));
		// With false as the second argument, the result is still false and no toast is shown.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(Configration.isGPSandNetOpen(context, true));
		// GPS on and network off shows the network-only message.
		assertEquals(context.getString(R.string.net_not_open), ShadowToast.getTextOfLatestToast());
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(Configration.isGPSandNetOpen(context, true));
		// With both GPS and network off, the combined message replaces it.
		assertEquals(context.getString(R.string.gps_and_net_not_open), ShadowToast.getTextOfLatestToast());
		// The check must not have asked the LocationManager for GPS updates.
		assertTrue(location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
