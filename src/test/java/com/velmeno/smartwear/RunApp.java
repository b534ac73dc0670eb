/*
 * Drives the whole app from its launcher: servers from stubs start first, the band and a Gaia
 * handler are registered, and the servers' URLs go into the preferences the app reads. The app's
 * launcher activity is then built, and a loop plays the host. Each pass creates whatever service
 * or activity the app asked for, and a counter of quiet passes decides when the app has settled.
 * The last activity not finishing is then printed and drawn, and the servers are stopped in a
 * finally block.
 */
package com.velmeno.smartwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.stubs.ShadowBandAdapter;
import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.StandInBand;
import com.velmeno.smartwear.stubs.StandInGaia;
import com.velmeno.smartwear.stubs.WeatherServer;
import com.velmeno.smartwear.stubs.WechatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app from its launcher in its host, Robolectric, with the stand-ins of stubs/
 * (band server, weather server, WeChat's API, the band). It plays only the host's part: it creates the services
 * and activities the app starts, runs the main looper, then prints the activity on screen with its
 * visible texts and writes a picture of it to target/smartwear.png.
 * Run: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBandDevice.class, ShadowBandAdapter.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// the host's clock is the real one (Robolectric's starts in 1970)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		BandServer server = new BandServer();
		server.start();
		WeatherServer weather = new WeatherServer(LocalDate.now());
		WechatServer wechat = new WechatServer();
		wechat.start();
		// The band at the default address and the handler keyed by GAIA_UUID are in place before
		// any activity runs, so the app's first Bluetooth lookups can reach them.
		StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		ShadowBandDevice.register(StandInGaia.GAIA_UUID, new StandInGaia());
		Application app = (Application) SmartWearApplication.getContext();
		// commit writes synchronously, so the three URLs are saved before the launcher activity is
		// created.
		app.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putString("server_url", server.getUrl()).putString("weather_url", weather.getUrl())
				.putString("wechat_url", wechat.getUrl()).commit();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			// The launcher activity is looked up from the manifest's MAIN/LAUNCHER filter, and
			// get(0) takes the first match.
			ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
			// An explicit component lets start() load the class by name.
			launch.setClassName(app, info.activityInfo.name);
			List<Activity> activities = new ArrayList<Activity>();
			activities.add(start(launch));
			// Services are kept by class name, so a second start of the same service reuses the
			// one created instance and only delivers another start command.
			Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
			ShadowApplication host = shadowOf(app);
			// the host's part, until nothing more is started for two seconds
			for (int quiet = 0; quiet < 20; ) {
				// Each pass runs 100 ms of main-looper time, then takes at most one started
				// service and one started activity; anything more waits for the next pass.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Intent service = host.getNextStartedService();
				Intent activity = host.getNextStartedActivity();
				if (service != null) {
					startService(app, service, services);
				}
				// Implicit activity intents, such as a system settings action, are taken off the
				// queue but not built, since start() needs a class name.
				if (activity != null && activity.getComponent() != null) {
					activities.add(start(activity));
				}
				// Only a pass that starts nothing counts toward the 20, and it also sleeps 100 ms
				// of real time so server and band threads can post back. Any start resets the
				// count, so the loop ends about 20 × 100 ms after the last start.
				if (service == null && activity == null) {
					quiet++;
					Thread.sleep(100);
				} else {
					quiet = 0;
				}
			}
			// Activities that finished themselves, such as a launcher that hands off, are passed
			// over, and the last one still open wins.
			Activity shown = null;
			for (Activity a : activities) {
				if (!a.isFinishing()) {
					shown = a;
				}
			}
			show(shown);
		} finally {
			server.stop();
			weather.stop();
			wechat.stop();
		}
	}

	// Loads the class named in the intent's component and takes it through create, start and
	// resume with that intent.
	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// The class comes from the explicit component, or else from the package manager's resolution
	// of an implicit intent. The start id is the map size after any insert, so with a single
	// service it is 1 on every start.
	private static void startService(Context app, Intent intent,
			Map<String, ServiceController<? extends Service>> services) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info.serviceInfo.name;
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, service);
		}
		service.withIntent(intent).startCommand(0, services.size());
	}

	private static void show(Activity activity) throws Exception {
		System.out.println("On screen: " + activity.getClass().getName());
		if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
			System.out.println("  title: " + activity.getActionBar().getTitle());
		}
		// The decor view holds the whole window, so both the texts and the picture include the
		// action bar.
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, and native graphics mode gives real
		// pixels to draw into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/smartwear.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	// Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
	// children, and buttons print too, being TextViews.
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
