/*
 * Runs the weather chain against a local WeatherServer. BaiduLotion takes a fix from the shadow
 * LocationManager, and Location turns coordinates into an address. GetWeather finds the woeid of
 * the nearest place and fetches its daily forecast, reporting through OnResult into mResults.
 * setUp seeds two places and two forecast days for one of them, and writes the server's URL under
 * "weather_url" in the "smart_wear" preferences. tearDown stops the server.
 */
package com.velmeno.smartwear.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.velmeno.smartwear.stubs.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetWeatherTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<String> mResults = new ArrayList<String>();
	/**
	 * Each callback appends its name, so a test can check both which callbacks fired and in what
	 * order.
	 */
	private final GetWeather mGetWeather = new GetWeather(new GetWeather.OnResult() {
		@Override
		public void onWoeidSuccess(String woeid) {
			mResults.add("woeid " + woeid);
		}

		@Override
		public void onSuccess() {
			mResults.add("success");
		}

		@Override
		public void onFail() {
			mResults.add("fail");
		}
	});
	private WeatherServer mServer;

	@Before
	public void setUp() throws Exception {
		// The first day added gets the server's start date and each later day the date after, as
		// the forecast checks expect.
		mServer = new WeatherServer(LocalDate.of(2026, 12, 16));
		mServer.addPlace("2151849", 31.23, 121.47, "Harbour Road 1, East City");
		mServer.addPlace("2151330", 39.90, 116.40, "Palace Street 8, North City");
		mServer.addDay("2151330", "32", "Sunny");
		mServer.addDay("2151330", "26", "Cloudy");
		mContext.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putString("weather_url", mServer.getUrl()).commit();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void fixThenWoeidThenForecastOfTheNearestPlace() {
		List<String> gps = new ArrayList<String>();
		// The callback records each fix it is given, so the test can check there was exactly one.
		BaiduLotion lotion = new BaiduLotion(mContext, () -> gps.add("fix"));
		lotion.opetateClient();
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.95);
		fix.setLongitude(116.31);
		// The fix at 39.95, 116.31 lies much closer to the seeded place at 39.90, 116.40 than to
		// the one at 31.23, 121.47. So the expected woeid is 2151330.
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Draining the looper delivers the simulated fix to the listener before the checks run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[fix]", gps.toString());
		assertTrue(lotion.getIsFinish());

		String lat = String.valueOf(lotion.getLatValue());
		String lng = String.valueOf(lotion.getLongValue());
		assertEquals("Palace Street 8, North City", new Location().getAddress(lat, lng));
		mGetWeather.getCityWoeid(lat, lng);
		List<YahooWeather> days = new ArrayList<YahooWeather>();
		mGetWeather.getYahooWeather(days, "2151330");
		// Expected order: the woeid callback from getCityWoeid, then one success from
		// getYahooWeather.
		assertEquals("[woeid 2151330, success]", mResults.toString());
		assertEquals(2, days.size());
		assertEquals("32 16 Dec 2026 Sunny", days.get(0).getCode() + " " + days.get(0).getDate() + " " + days.get(0).getText());
		assertEquals("26 17 Dec 2026 Cloudy", days.get(1).getCode() + " " + days.get(1).getDate() + " " + days.get(1).getText());
	}

	@Test
	public void unknownWoeidOrNoServiceFails() {
		List<YahooWeather> days = new ArrayList<YahooWeather>();
		// "1" is not a seeded woeid, so the forecast call is expected to fail and add no days.
		mGetWeather.getYahooWeather(days, "1");
		mServer.stop();
		// Once the server is stopped, the woeid lookup cannot connect and is expected to report
		// the second fail.
		mGetWeather.getCityWoeid("39.9", "116.4");
		assertEquals("[fail, fail]", mResults.toString());
		assertEquals(0, days.size());
		assertEquals("", new Location().getAddress("39.9", "116.4"));
	}
}
