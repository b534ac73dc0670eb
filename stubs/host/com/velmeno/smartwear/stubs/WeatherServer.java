package com.velmeno.smartwear.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the weather service that weather.GetWeather and weather.Location ask (the real one
 * can't be had here). It knows the places it is given (a WOEID at a position, with an address and
 * a few days of weather) and answers on 127.0.0.1, in the wire format GetWeather documents:
 * /woeid and /address give the WOEID and address of the place nearest the asked position,
 * /forecast gives a WOEID's days, dated one a day from the server's first day. No place, an
 * unknown WOEID or a bad query gives 404.
 */
public class WeatherServer {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US);

	private static class Place {
		String mWoeid;
		double mLat;
		double mLng;
		String mAddress;
		List<String[]> mDays = new CopyOnWriteArrayList<String[]>();
	}

	private final HttpServer mServer;
	private final LocalDate mFirstDay;
	private final List<Place> mPlaces = new CopyOnWriteArrayList<Place>();

	/** Starts serving on a free port of 127.0.0.1; forecasts start at firstDay. */
	public WeatherServer(LocalDate firstDay) throws IOException {
		mFirstDay = firstDay;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The base URL to put in the app's "weather_url" preference. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void addPlace(String woeid, double lat, double lng, String address) {
		Place place = new Place();
		place.mWoeid = woeid;
		place.mLat = lat;
		place.mLng = lng;
		place.mAddress = address;
		mPlaces.add(place);
	}

	/** Appends a day (the one after the place's last) to the forecast of the place with woeid. */
	public void addDay(String woeid, String code, String text) {
		find(woeid).mDays.add(new String[] {code, text});
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), Http.query(exchange.getRequestURI().getRawQuery()));
		} catch (RuntimeException | JSONException e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		Http.send(exchange, answer == null ? 404 : 200, "application/json; charset=utf-8", body);
	}

	private JSONObject answer(String path, Map<String, String> query) throws JSONException {
		if (path.equals("/woeid") || path.equals("/address")) {
			Place place = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
			if (place == null)
				return null;
			return path.equals("/woeid") ? new JSONObject().put("woeid", place.mWoeid)
					: new JSONObject().put("address", place.mAddress);
		}
		if (path.equals("/forecast")) {
			Place place = find(query.get("woeid"));
			if (place == null)
				return null;
			JSONArray days = new JSONArray();
			for (int i = 0; i < place.mDays.size(); i++) {
				String[] day = place.mDays.get(i);
				days.put(new JSONObject().put("code", day[0]).put("date", DATE.format(mFirstDay.plusDays(i)))
						.put("text", day[1]));
			}
			return new JSONObject().put("days", days);
		}
		return null;
	}

	private Place nearest(double lat, double lng) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place place : mPlaces) {
			double distance = (place.mLat - lat) * (place.mLat - lat) + (place.mLng - lng) * (place.mLng - lng);
			if (distance < bestDistance) {
				best = place;
				bestDistance = distance;
			}
		}
		return best;
	}

	private Place find(String woeid) {
		for (Place place : mPlaces) {
			if (place.mWoeid.equals(woeid))
				return place;
		}
		return null;
	}
}
