/*
 * Reads whether the GPS provider is enabled and whether the active network is connected, and
 * counts as open only when both are true.
 */
package com.velmeno.smartwear.weather;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.velmeno.smartwear.R;

/** Tells whether GPS and the network are both on, and on request says in a toast which is off. */
public class Configration {

	public static boolean isGPSandNetOpen(Context context, boolean showToast) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info (no active network) counts as off, as does a network that is not connected.
		boolean net = info != null && info.isConnected();
		if (gps && net)
			return true;
		if (showToast) {
			// Example: with GPS on and the network off, this picks net_not_open.
			int resId = !gps && !net ? R.string.gps_and_net_not_open : !gps ? R.string.gps_not_open : R.string.net_not_open;
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
