/*
 * Registers one listener with each of the GPS and network providers that is enabled, with
 * callbacks on the main looper, and keeps the first fix that arrives. Call opetateClient to start
 * and desClient to cancel; read coordinates only after getIsFinish returns true, because
 * getLatValue and getLongValue read the stored Location directly.
 */
package com.velmeno.smartwear.weather;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Gets one position fix of the phone from Android's LocationManager (GPS and network providers).
 * The fix lands in mBdcoordinate, getIsFinish() turns true and GPSComplete hears of it.
 */
public class BaiduLotion {
	private static final String TAG = "BaiduLotion";
	private LocationManager mLocationManager;
	private GPSComplete mGpsComplete;
	/**
	 * volatile, so a fix written on the main looper is visible to callers reading it from other
	 * threads.
	 */
	public volatile android.location.Location mBdcoordinate;

	public interface GPSComplete {
		void onGpsComplete();
	}

	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location location) {
			Log.d(TAG, "onLocationChanged: " + location);
			// Unregisters from every provider at the first fix, so later fixes stop arriving.
			mLocationManager.removeUpdates(this);
			mBdcoordinate = location;
			if (mGpsComplete != null)
				mGpsComplete.onGpsComplete();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public BaiduLotion(Context context) {
		this(context, null);
	}

	public BaiduLotion(Context context, GPSComplete gpsComplete) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mGpsComplete = gpsComplete;
	}

	public void opetateClient() {
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (mLocationManager.isProviderEnabled(provider)) {
				// Zero minimum time and distance ask for updates as soon as they exist; with
				// neither provider enabled, nothing is requested and no fix comes.
				mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
			}
		}
	}

	public void desClient() {
		mLocationManager.removeUpdates(mListener);
	}

	public double getLatValue() {
		return mBdcoordinate.getLatitude();
	}

	public double getLongValue() {
		return mBdcoordinate.getLongitude();
	}

	public boolean getIsFinish() {
		return mBdcoordinate != null;
	}
}
