/*
 * Tests drive the main screen with real touches and list clicks, then check its views, the saved
 * preferences, the local database and what StandInBand reports. setUp clears the app's singletons,
 * starts a BandServer with one account and saves a signed-in session. launch() goes from
 * WelcomeActivity to SmartWearMainActivity and starts BtManagerService by hand. Work from server
 * and band threads is awaited with waitFor, which mixes looper time and real sleeps. tearDown
 * turns Bluetooth off and idles so the service's link ends before the server stops.
 */
package com.velmeno.smartwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.login.AccessTokenKeeper;
import com.velmeno.smartwear.login.ThirdpartLoginManager;
import com.velmeno.smartwear.login.WheatekLoginActivity;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.stubs.ShadowBandAdapter;
import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.StandInBand;
import com.velmeno.smartwear.util.CaloriesUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.SlidingMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * The main screen as the launcher opens it for a signed-in user whose tips are off, with the band
 * server stand-in and, where a job needs it, the stand-in band connected: the menus, the home sync
 * and the steps upload, the device rows of the left menu and their screens, the right menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBandDevice.class, ShadowBandAdapter.class})
public class SmartWearMainActivityTest {
	// the stand-in's serial: "SWB1" and its address
	private static final String SERIAL = "SWB1001A7DDA7113";

	private Context mApp;
	private BandServer mServer;
	// The account id from BandServer, saved as "userid" and used to look up the uploaded steps.
	private int mUserId;
	private StandInBand mBand;
	// Set by launch(); it stays null in tests that never call it.
	private SmartWearMainActivity mMain;
	private SlidingMenu mMenu;

	@Before
	public void setUp() throws Exception {
		// the band is set to the phone's date, and Robolectric's clock starts in 1970
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// the app's singletons live as long as its process: a new process for each test
		for (Class<?> type : new Class<?>[] {BtManager.class, RequestManager.class, ThirdpartLoginManager.class}) {
			// With the static instance cleared, the next getInstance call builds a new one.
			ReflectionHelpers.setStaticField(type, "mInstance", null);
		}
		mApp = SmartWearApplication.getContext();
		mServer = new BandServer();
		mServer.start();
		mUserId = mServer.addAccount("ann@mail.com", "abc123");
		// signed in as an email login leaves it, the tips turned off
		prefs().edit().putString("server_url", mServer.getUrl()).putString("login_type", "wheatek")
				.putInt("userid", mUserId).putInt("is_tips_prompt", 1).commit();
		// Saves a login expiry so WelcomeActivity treats the session as current and goes past the
		// login page.
		AccessTokenKeeper.writeLoginExpiresTime(mApp);
	}

	@After
	public void tearDown() {
		// Bluetooth going off ends the service's link to the band, which the app keeps across screens
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The shadow adapter is turned off and the matching state broadcast is sent explicitly.
		// The looper then runs so receivers act on it.
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		mServer.stop();
		// Drops the registered band handlers so the next test starts with no band.
		ShadowBandDevice.clear();
	}

	@Test
	public void theButtonsOpenTheirMenusAndTheArrowThePopup() throws Exception {
		launch();
		// Each tap enters at the decor view, so it passes through the sliding menu's own touch
		// handling, and the same button both opens and closes its menu.
		tap(R.id.device);
		assertTrue(mMenu.isMenuShowing() && !mMenu.isSecondaryMenuShowing());
		tap(R.id.device);
		assertFalse(mMenu.isMenuShowing());
		tap(R.id.settings);
		assertTrue(mMenu.isSecondaryMenuShowing());
		tap(R.id.settings);
		assertFalse(mMenu.isMenuShowing());

		tap(R.id.handle_down);
		// The popup is read from the activity's private field.
		PopupWindow popup = ReflectionHelpers.getField(mMain, "mPopupWindow");
		assertTrue(popup.isShowing());
		assertTrue(popup.getContentView().findViewById(R.id.choose_new_device).isShown());
	}

	@Test
	public void withNoBandTheBannerAndTheDeviceRowsAskForIt() throws Exception {
		launch();
		View banner = mMain.findViewById(R.id.prompt_layout);
		// No band is installed, so the banner asking for one is showing.
		assertEquals(View.VISIBLE, banner.getVisibility());
		tap(R.id.view_settings);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(mMain).getNextStartedActivity().getAction());
		tap(R.id.view_ignore);
		assertFalse(banner.isShown());

		ListView rows = leftMenu().findViewById(R.id.features_lsitview);
		// With no band connected, the third feature row only shows a toast and starts nothing.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertEquals(mMain.getString(R.string.toast_connect_band), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}

	@Test
	public void openingAndPullingSyncTheBandsStepsForToday() throws Exception {
		// The band must exist before launch so the first sync reaches it.
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		launch();
		// person info went first: the band has the server profile's weight and the step goal
		assertEquals(60, mBand.getWeight());
		assertEquals(10000, mBand.getSportPlan());
		// Day 0's walk and run slots sum to today's totals. The ring's animated progress, both
		// labels, the calorie text, the distance and the stored rows must all match them.
		int walk = Arrays.stream(mBand.getSteps(0, StandInBand.WALK)).sum();
		int run = Arrays.stream(mBand.getSteps(0, StandInBand.RUN)).sum();
		assertEquals(walk + run, (float) ReflectionHelpers.getField(mMain.findViewById(R.id.circle_progress_sports), "mAnimProgress"), 0);
		assertEquals(walk + " steps", text(mMain.findViewById(R.id.txt_walk)));
		assertEquals(run + " steps", text(mMain.findViewById(R.id.txt_run)));
		int calories = Utils.getWalkCalories(walk) + Utils.getRunCalories(run);
		assertEquals(CaloriesUtils.getCaloriesAboutFood(mMain, calories), text(mMain.findViewById(R.id.sports_txt_description)));
		assertEquals(mMain.getString(R.string.one_day_sports_distance, Utils.getDistance(walk + run)),
				text(mMain.findViewById(R.id.sports_distance)));
		// stepsStoredFor takes the day as yyyyMMdd.
		assertEquals(walk + run, stepsStoredFor(new SimpleDateFormat("yyyyMMdd").format(new Date())));
		assertFalse(mMain.findViewById(R.id.prompt_layout).isShown());

		View menu = leftMenu();
		assertEquals("swb1", text(menu.findViewById(R.id.device_name)));
		// The band reports 80% at install; after pushBattery the label changes once the report is
		// handled, so it is awaited.
		assertEquals("80%", text(menu.findViewById(R.id.battery_level)));
		ListView device = menu.findViewById(R.id.device_settings_lsitview);
		// The first device-settings row shows the firmware version, the second the band's address.
		assertEquals(mBand.getFirmwareVersion(), text(device.getChildAt(0).findViewById(R.id.summary)));
		assertEquals(StandInBand.DEFAULT_ADDRESS, text(device.getChildAt(1).findViewById(R.id.summary)));
		mBand.pushBattery(45, true);
		waitFor(() -> "45%".equals(text(menu.findViewById(R.id.battery_level))));

		// a pull sends the new goal with the person info, then syncs again
		long synced = prefs().getLong("sync_time", -1);
		prefs().edit().putInt("steps_target", 12000).commit();
		pullDown(mMain.findViewById(R.id.pull_to_refresh_layout));
		// Sliding is off while a sync runs and comes back when it ends, which is how the test
		// knows the pull's sync is over.
		assertFalse(mMenu.isSlidingEnabled());
		waitFor(() -> mMenu.isSlidingEnabled());
		assertEquals(12000, mBand.getSportPlan());
		assertTrue(prefs().getLong("sync_time", -1) > synced);
	}

	@Test
	public void syncedStepsAreUploadedForTheUserAndTheBand() throws Exception {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		launch();
		// Uploads run on other threads after the sync, so the test waits until 15 × 32 = 480 rows
		// are on the server.
		waitFor(() -> mServer.getSteps(mUserId, SERIAL).size() == 15 * 32);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		int[] walk = mBand.getSteps(0, StandInBand.WALK);
		int rows = 0;
		for (JSONObject row : mServer.getSteps(mUserId, SERIAL)) {
			if (row.getString("runDate").equals(today) && row.getInt("runType") == StandInBand.WALK) {
				// startTime divided by 30 picks the row's slot in today's walk array. For example,
				// startTime 90 must carry walk[3].
				assertEquals(walk[row.getInt("startTime") / 30], row.getInt("steps"));
				rows++;
			}
		}
		assertEquals(30, rows);
	}

	@Test
	public void leftMenuSwitchesSaveTheReminderAndSetTheBandsFlip() throws Exception {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		launch();
		ListView rows = leftMenu().findViewById(R.id.features_lsitview);
		View reminder = rows.getChildAt(0).findViewById(R.id.image_switch);
		View flip = rows.getChildAt(1).findViewById(R.id.image_switch);
		// With the band connected, both switches must be enabled.
		assertTrue(reminder.isEnabled() && flip.isEnabled());

		// The reminder click saves 0 at once on the main thread and leaves the band's flip on. The
		// flip click goes to the band, so its result is awaited.
		reminder.performClick();
		assertEquals(0, prefs().getInt("ble_disconnection_reminder", 1));
		assertTrue(mBand.isFlipOn());
		flip.performClick();
		waitFor(() -> !mBand.isFlipOn());
	}

	@Test
	public void brightnessRowOpensTheScreenThatSetsTheBand() throws Exception {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		launch();
		ListView rows = leftMenu().findViewById(R.id.features_lsitview);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		// The row passes its screen index in the intent. Robolectric does not start activities, so
		// the test builds the screen from that intent.
		assertEquals(22, intent.getIntExtra("index", -1));
		FeaturesFragmentActivity screen = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(mBand.getBrightness(), bar.getProgress());

		// A tap three quarters along the bar must move the progress past 50. The wait ends only
		// when the band holds that level and the dialog that was shown meanwhile has closed.
		tapAt(bar, bar.getWidth() * 3 / 4, bar.getHeight() / 2);
		int level = bar.getProgress();
		assertTrue(level > 50);
		waitFor(() -> mBand.getBrightness() == level && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(screen.getString(R.string.cur_brightness, level), text(screen.findViewById(R.id.brightness)));
	}

	@Test
	public void factoryResetAsksThenResetsTheBandAndSaysSo() throws Exception {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		launch();
		ListView device = leftMenu().findViewById(R.id.device_settings_lsitview);
		// Clicking position 1 of the device list brings up a confirm dialog; its OK button sends
		// the reset.
		device.performItemClick(device.getChildAt(1), 1, 1);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.btn_ok).performClick();
		// the band's own settings are back: its goal is the default again, not the synced 10000
		waitFor(() -> mBand.getSportPlan() == 8000);
		String done = mMain.getString(R.string.reset_factory_summary);
		// All shown dialogs are searched for an AlertDialog still showing the reset summary, since
		// more than one may have been shown.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
				&& dialog.isShowing() && done.equals(shadowOf((AlertDialog) dialog).getMessage())));
		// Home gives its upgrade and reset alerts one title
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Upgrade"));
	}

	@Test
	public void flipWristScreenShowsAndSetsTheBandsFlip() throws Exception {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		launch();
		// The screen is built directly with index 21, not through the left menu; its switch
		// mirrors the band's flip, which starts on.
		FeaturesFragmentActivity screen = Robolectric.buildActivity(FeaturesFragmentActivity.class,
				new Intent(mMain, FeaturesFragmentActivity.class).putExtra("index", 21)).setup().get();
		CompoundButton flip = screen.findViewById(R.id.palming_image_switch);
		assertTrue(flip.isChecked());
		flip.performClick();
		waitFor(() -> !mBand.isFlipOn());
	}

	@Test
	public void settingsScreenShowsAndSavesTheReminder() {
		// No launch or band here: with the reminder preference unset, the switch starts checked,
		// and one click saves 0.
		FeaturesFragmentActivity screen = Robolectric.buildActivity(FeaturesFragmentActivity.class,
				new Intent(mApp, FeaturesFragmentActivity.class).putExtra("index", 1)).setup().get();
		CompoundButton reminder = screen.findViewById(R.id.image_switch);
		assertTrue(reminder.isChecked());
		reminder.performClick();
		assertEquals(0, prefs().getInt("ble_disconnection_reminder", 1));
	}

	@Test
	public void rightMenuShowsTheProfileAndSignsOut() throws Exception {
		// The profile goes into the local database before launch, so the right menu shows it when
		// created; sex 1 must show as female.
		UserInfo user = new UserInfo();
		user.setNickName("Ann");
		user.setSex(1);
		user.setHeight(165);
		user.setWeightUnitType(2);
		user.setWeight(55);
		DBAdapter db = new DBAdapter(mApp).open();
		db.insertUserInfo(user);
		db.close();
		launch();
		View menu = mMain.getSupportFragmentManager().findFragmentById(R.id.right_menu).getView();
		assertEquals("Ann", text(menu.findViewById(R.id.nick_name)));
		assertEquals(mMain.getString(R.string.female), text(menu.findViewById(R.id.user_sex)));

		// Sign-out must finish the main screen and save -1 as the expiry. A new WelcomeActivity
		// then opens the email login, showing the session has ended.
		menu.findViewById(R.id.sign_out).performClick();
		assertTrue(mMain.isFinishing());
		assertEquals(-1L, prefs().getLong("expires_time", 0));
		Intent next = shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(WheatekLoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Starts the app from its launcher and plays the host's part: builds the main screen the
	 * launcher opens and creates the service it starts, then waits until the home page's first sync
	 * is over (the menus slide again).
	 */
	private void launch() throws InterruptedException {
		// The tips flag set in setUp makes WelcomeActivity hand off straight to the main screen,
		// and its intent is used as it is.
		Intent main = shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get()).getNextStartedActivity();
		mMain = Robolectric.buildActivity(SmartWearMainActivity.class, main).setup().get();
		// The service the main screen asked for is built with that exact intent and given one
		// start command.
		Robolectric.buildService(BtManagerService.class, shadowOf(mMain).getNextStartedService()).create().startCommand(0, 1);
		mMenu = mMain.getSlidingMenu();
		// Sliding being off right after setup shows the first sync has begun, so its return marks
		// the end.
		assertFalse(mMenu.isSlidingEnabled());
		waitFor(() -> mMenu.isSlidingEnabled());
	}

	/**
	 * Runs the main looper along with real time (server answers and the band's frames come on other
	 * threads) until the condition holds, for 20 seconds at most.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds, each of 50 ms looper time plus a 50 ms sleep, so about 20 s of both.
		// The final assert fails the test if the condition still does not hold.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A finger's tap on the middle of the view, where it is on the screen. */
	private void tap(int id) {
		View view = mMain.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The location is window-relative, so the events go to the decor view and pass through
		// every parent as a real touch does.
		tapAt(mMain.getWindow().getDecorView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	private static void tapAt(View target, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at one point, 50 ms apart, count as a tap rather than a long press. Idling
		// afterwards runs the click handlers the views post.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		target.dispatchTouchEvent(down);
		target.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drawn slowly down the home page and let go. */
	private static void pullDown(View layout) {
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		// Twenty moves of 20 px, 20 ms apart, take the finger from y 20 to 420 in 400 ms; it lifts
		// at 440 ms.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int i = 1; i <= 20; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 20, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, x, 420, 0));
	}

	private View leftMenu() {
		return mMain.getSupportFragmentManager().findFragmentById(R.id.left_menu).getView();
	}

	/** The steps of the band's rows stored for the day (yyyyMMdd). */
	private int stepsStoredFor(String day) {
		DBAdapter db = new DBAdapter(mApp).open();
		// Utils.getTimeMilliss turns the yyyyMMdd day into the key the query takes. The steps of
		// all matching rows are summed, giving 0 when none match.
		Cursor cursor = db.queryOnedaySteps(Utils.getTimeMilliss(day));
		int steps = 0;
		while (cursor.moveToNext()) {
			steps += cursor.getInt(cursor.getColumnIndex("steps"));
		}
		cursor.close();
		db.close();
		return steps;
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
