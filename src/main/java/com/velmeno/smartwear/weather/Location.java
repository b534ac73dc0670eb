package com.velmeno.smartwear.weather;

import org.json.JSONObject;

/**
 * Asks the weather service for the address at a position (GET base/address?lat=..&lng=.. gives
 * {"address":".."}). Blocks; the empty string means no address.
 */
public class Location {

	public String getAddress(String lat, String lng) {
		JSONObject json = GetWeather.request("/address?lat=" + lat + "&lng=" + lng);
		return json == null ? "" : json.optString("address");
	}
}
