package com.velmeno.smartwear.weather;

import android.util.Log;

import com.velmeno.smartwear.SmartWearApplication;
import com.velmeno.smartwear.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Asks the weather service for the WOEID of a position and for the days of a WOEID's forecast.
 * The service's base URL is the "weather_url" preference, read at each request. Both calls block
 * (callers run them on worker threads) and answer through OnResult.
 * Wire format: GET base/woeid?lat=..&lng=.. gives {"woeid":".."}; GET base/forecast?woeid=..
 * gives {"days":[{"code":"..","date":"..","text":".."},..]}.
 */
public class GetWeather {
	private static final String TAG = "GetWeather";
	private static final String DEFAULT_URL = "http://weather.example";
	private OnResult mOnResult;

	public interface OnResult {
		void onWoeidSuccess(String woeid);

		void onSuccess();

		void onFail();
	}

	public GetWeather(OnResult onResult) {
		mOnResult = onResult;
	}

	public void getCityWoeid(String lat, String lng) {
		JSONObject json = request("/woeid?lat=" + lat + "&lng=" + lng);
		if (json == null || !json.has("woeid")) {
			mOnResult.onFail();
			return;
		}
		mOnResult.onWoeidSuccess(json.optString("woeid"));
	}

	public void getYahooWeather(List<YahooWeather> list, String woeid) {
		JSONObject json = request("/forecast?woeid=" + woeid);
		JSONArray days = json == null ? null : json.optJSONArray("days");
		if (days == null) {
			mOnResult.onFail();
			return;
		}
		for (int i = 0; i < days.length(); i++) {
			JSONObject day = days.optJSONObject(i);
			list.add(new YahooWeather(day.optString("code"), day.optString("date"), day.optString("text")));
		}
		mOnResult.onSuccess();
	}

	/** GETs base URL + path and returns the JSON answer, or null when there is none. */
	static JSONObject request(String path) {
		String base = Utils.getValueFromSharedpreference(SmartWearApplication.getContext(), "weather_url", DEFAULT_URL);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(base + path).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, path + " answered " + code);
				return null;
			}
			return new JSONObject(new String(Utils.readStream(conn.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			Log.d(TAG, path + " failed: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
