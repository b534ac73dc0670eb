/*
 * Checks the day detail and the month counter of FeaturesFragmentActivity against steps seeded in
 * one of two ways: store writes rows straight into DBAdapter, as a band sync does, and record
 * uploads them to the BandServer, as the app does after a sync. setUp puts the static values the
 * main screen would set into Utils, resets RequestManager, points the preferences at the server
 * and creates BtManagerService, all before a screen opens. Each test opens a screen with index 7
 * or 8, then uses await to poll the looper until the counters show the expected totals. Charts are
 * checked by draw, which renders the view into a bitmap and fills mTexts with the texts drawn, and
 * bar, which measures the colour up a column whose x is given by hourX or dayX.
 */
package com.velmeno.smartwear.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The day detail (FeaturesFragmentActivity index 7: StepsOrSleepDetailFragment with BarchartView)
 * and the month counter (index 8: MonthCounterFragment with MonthCounterBarChartView), over steps
 * stored as the band sync stores them and the band server stand-in. The charts are drawn into a
 * bitmap: a bar is a run of its colour up a column, and the texts drawn are recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepsDetailTest {

	/**
	 * Put into Utils.mSerialNumber, and also the key under which the server's uploaded steps are
	 * counted in record.
	 */
	private static final String SERIAL = "B1-000123";
	/**
	 * ARGB colour of steps bars; bar() compares pixels to it for exact equality.
	 */
	private static final int STEPS = 0xFF3AAE36;
	/**
	 * ARGB colour of calorie bars, compared the same way.
	 */
	private static final int CALORIES = 0xFF7FBE26;

	private Application mApp;
	private BandServer mServer;
	private int mUserId;
	private ActivityController<FeaturesFragmentActivity> mController;
	private FeaturesFragmentActivity mScreen;
	/**
	 * Refilled by every draw call, so it only holds the texts of the view drawn last.
	 */
	private final List<String> mTexts = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mServer = new BandServer();
		mServer.start();
		mUserId = mServer.addAccount("ann@mail.com", "abc123");
		// The server URL and the user id go in one synchronous commit, so the first request
		// already finds them.
		mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putString("server_url", mServer.getUrl()).putInt("userid", mUserId).commit();
		// what the main screen sets from the band and the profile before these screens open
		Utils.mSerialNumber = SERIAL;
		Utils.mHeight = 170;
		Utils.mWeight = 60;
		// one process a test: the singleton would keep an earlier test's application
		ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
		// The Bluetooth permissions are granted before the service is created.
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		Robolectric.buildService(BtManagerService.class).create();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			// pause, stop and destroy run in lifecycle order; a test that re-points mScreen still
			// tears down the screen it first opened.
			mController.pause().stop().destroy();
		}
		mServer.stop();
	}

	// --- day detail

	@Test
	public void dayDetailShowsTodaysHourlyBars() throws Exception {
		// Today at 8:00, 600 walking steps, and at 18:00, 1200 running steps: 1800 in all, which
		// is the total the wait looks for.
		store(row(day(0), 8, Utils.SPORTS_STEPS_WALK, 600), row(day(0), 18, Utils.SPORTS_STEPS_RUN, 1200));
		openDetail();
		await(() -> "1800".equals(text(R.id.one_day_counter)));

		assertEquals("steps", text(R.id.txt_sports_unit));
		assertEquals("600", text(R.id.walk_steps));
		assertEquals("1200", text(R.id.run_steps));
		assertEquals(View.VISIBLE, mScreen.findViewById(R.id.run_steps_layout).getVisibility());
		Bitmap chart = draw(R.id.barchart);
		// The 18:00 bar is taller because 1200 is more than 600, and hour 2 has no row and so no
		// bar.
		assertTrue(bar(chart, hourX(18), STEPS) > bar(chart, hourX(8), STEPS));
		assertTrue(bar(chart, hourX(8), STEPS) > 0);
		assertEquals(0, bar(chart, hourX(2), STEPS));
		assertTrue(mTexts.contains("1200"));
	}

	@Test
	public void busyDayWithRepeatedCountsSortsWithoutCrashing() throws Exception {
		// 32 half-hour rows from minute 0 to 989 whose counts cycle 100, 200, 300: 11×100 + 11×200
		// + 10×300 = 6300, with many equal counts for the screen to sort.
		StepsInfo[] rows = new StepsInfo[32];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = row(day(0), 0, Utils.SPORTS_STEPS_WALK, 100 * (1 + i % 3));
			// The start and end are overwritten after row() so the rows follow each other instead
			// of all starting at hour 0.
			rows[i].setStartTime(i * 30);
			rows[i].setEndTime(i * 30 + 29);
		}
		store(rows);
		openDetail();
		await(() -> "6300".equals(text(R.id.one_day_counter)));
	}

	@Test
	public void stepsCaloriesToggleRedrawsTheBars() throws Exception {
		store(row(day(0), 8, Utils.SPORTS_STEPS_WALK, 600), row(day(0), 18, Utils.SPORTS_STEPS_RUN, 1200));
		openDetail();
		await(() -> "1800".equals(text(R.id.one_day_counter)));

		View view = mScreen.findViewById(R.id.barchart);
		// The invalidated flag is cleared first, so the next check sees only the invalidate caused
		// by the toggle.
		shadowOf(view).clearWasInvalidated();
		click(R.id.calories);
		assertTrue(shadowOf(view).wasInvalidated());
		// The calorie total comes from the same Utils functions the screen uses, one for walking
		// and one for running.
		int calories = Utils.getWalkCalories(600) + Utils.getRunCalories(1200);
		assertEquals(Integer.toString(calories), text(R.id.one_day_counter));
		assertEquals("kcal", text(R.id.txt_sports_unit));
		Bitmap chart = draw(R.id.barchart);
		assertTrue(bar(chart, hourX(8), CALORIES) > 0);
		// In calorie mode the 8:00 bar is drawn in the calorie colour, so no pixels of the steps
		// colour remain there.
		assertEquals(0, bar(chart, hourX(8), STEPS));

		click(R.id.steps);
		assertEquals("1800", text(R.id.one_day_counter));
		assertTrue(bar(draw(R.id.barchart), hourX(8), STEPS) > 0);
	}

	@Test
	public void previousNextAndSwipeChangeTheDay() throws Exception {
		store(row(day(0), 8, Utils.SPORTS_STEPS_WALK, 600));
		store(row(day(-1), 10, Utils.SPORTS_STEPS_WALK, 300));
		openDetail();
		await(() -> "600".equals(text(R.id.one_day_counter)));
		// The day header uses the yyyy/MM/dd format, with zero padding.
		assertEquals(date(0, "yyyy/MM/dd"), text(R.id.txt_calendar));

		// Each button moves exactly one day, and its counter reloads from that day's rows.
		click(R.id.img_calendar_pre);
		await(() -> "300".equals(text(R.id.one_day_counter)));
		assertEquals(date(-1, "yyyy/MM/dd"), text(R.id.txt_calendar));
		click(R.id.img_calendar_next);
		await(() -> "600".equals(text(R.id.one_day_counter)));
		assertEquals(date(0, "yyyy/MM/dd"), text(R.id.txt_calendar));

		// a swipe to the right goes back a day, one to the left forward
		swipe(50, 250);
		await(() -> "300".equals(text(R.id.one_day_counter)));
		swipe(250, 50);
		await(() -> "600".equals(text(R.id.one_day_counter)));
		assertEquals(date(0, "yyyy/MM/dd"), text(R.id.txt_calendar));
	}

	@Test
	public void dayMissingFromTheDatabaseIsFetchedFromTheServerAndStored() throws Exception {
		// The rows exist only on the server; the database starts empty for this day.
		record(row(day(0), 9, Utils.SPORTS_STEPS_WALK, 900));
		openDetail();

		await(() -> "900".equals(text(R.id.one_day_counter)));
		assertEquals(View.INVISIBLE, mScreen.findViewById(R.id.sports_empty_text).getVisibility());
		assertTrue(bar(draw(R.id.barchart), hourX(9), STEPS) > 0);
		// The fetched day is also written locally: one row dated today.
		assertEquals(1, storedRows(day(0), day(0)));
	}

	@Test
	public void dayWithNoDataAnywhereShowsTheEmptyText() throws Exception {
		openDetail();

		await(() -> mScreen.findViewById(R.id.sports_empty_text).getVisibility() == View.VISIBLE);
		// With nothing stored locally and nothing on the server, the empty text shows, the counter
		// stays at 0, the spinner is hidden and the previous button is enabled again, all signs
		// that loading finished.
		assertEquals("No data. Sync your Talk-band first.", text(R.id.sports_empty_text));
		assertEquals("0", text(R.id.one_day_counter));
		assertEquals(View.INVISIBLE, mScreen.findViewById(R.id.progressbar).getVisibility());
		assertTrue(mScreen.findViewById(R.id.img_calendar_pre).isEnabled());
	}

	@Test
	public void touchingTheChartShowsTheValueAtThatHour() throws Exception {
		store(row(day(0), 8, Utils.SPORTS_STEPS_WALK, 600), row(day(0), 18, Utils.SPORTS_STEPS_RUN, 1200));
		openDetail();
		await(() -> "1800".equals(text(R.id.one_day_counter)));
		View chart = mScreen.findViewById(R.id.barchart);
		// A y two pixels above the bottom of the bubble icon's height, a point inside the bubble
		// drawn while a bar is pressed.
		int belowText = mApp.getResources().getInteger(R.integer.barchart_bubble_icon_height) - 2;

		// While pressed, the chart draws the value at the touched hour and paints white at that
		// point.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hourX(8), 100, 0));
		Bitmap touched = draw(R.id.barchart);
		assertTrue(mTexts.contains("600"));
		assertEquals(0xFFFFFFFF, touched.getPixel(hourX(8), belowText));

		// After the release neither the value nor the white pixel is drawn any more.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, hourX(8), 100, 0));
		Bitmap released = draw(R.id.barchart);
		assertFalse(mTexts.contains("600"));
		assertFalse(released.getPixel(hourX(8), belowText) == 0xFFFFFFFF);
	}

	@Test
	public void shareAndMonthButtonsOpenTheirScreensForTheDay() throws Exception {
		store(row(day(-1), 10, Utils.SPORTS_STEPS_WALK, 300));
		openDetail();
		// Today has no data here, so the wait is for the empty text before stepping back to
		// yesterday.
		await(() -> mScreen.findViewById(R.id.sports_empty_text).getVisibility() == View.VISIBLE);
		click(R.id.img_calendar_pre);
		await(() -> "300".equals(text(R.id.one_day_counter)));

		click(R.id.img_month_counter);
		Intent month = shadowOf(mApp).getNextStartedActivity();
		assertEquals(FeaturesFragmentActivity.class.getName(), month.getComponent().getClassName());
		// The month button opens the same activity with index 8, the month counter.
		assertEquals(8, month.getIntExtra("index", -1));

		click(R.id.share);
		Intent share = shadowOf(mApp).getNextStartedActivity();
		// The share button opens index 19, the share screen.
		assertEquals(19, share.getIntExtra("index", -1));
		// the share screen, built as the host builds what the app starts
		mScreen = Robolectric.buildActivity(FeaturesFragmentActivity.class, share).setup().get();
		await(() -> "300".equals(text(R.id.step_count_value)));
		assertEquals(date(-1, "yyyy/MM/dd"), text(R.id.date));
	}

	// --- month counter

	@Test
	public void monthCounterShowsTheMonthsDailyBars() throws Exception {
		// Two rows on day 1 of the current month, 3000 walking and 1000 running, which make up the
		// month total of 4000.
		store(row(month(0, 1), 8, Utils.SPORTS_STEPS_WALK, 3000), row(month(0, 1), 18, Utils.SPORTS_STEPS_RUN, 1000));
		openMonth();

		await(() -> "Total steps: 4000".equals(text(R.id.month_detils_sports)));
		assertEquals(date(0, "yyyy/MM"), text(R.id.txt_month_counter_month));
		assertEquals("Daily average: 4000 steps", text(R.id.average_value));
		assertEquals("Walking steps: 3000", text(R.id.month_detils_walk));
		assertEquals("Running steps: 1000", text(R.id.month_detils_run));
		Bitmap chart = draw(R.id.month_counter_sports_view);
		assertTrue(bar(chart, dayX(1), STEPS) > 0);
		// Day 12 has no rows, so its column has no steps-coloured pixels.
		assertEquals(0, bar(chart, dayX(12), STEPS));
		// The value label is drawn as one string with no space, such as "4000steps".
		assertTrue(mTexts.contains("4000steps"));
	}

	@Test
	public void previousAndNextMonthChangeTheMonth() throws Exception {
		store(row(month(0, 1), 8, Utils.SPORTS_STEPS_WALK, 4000));
		// Days 3 and 10 of last month add up to 12000, and day 10's bar is the taller one.
		store(row(month(-1, 3), 9, Utils.SPORTS_STEPS_WALK, 5000));
		store(row(month(-1, 10), 9, Utils.SPORTS_STEPS_WALK, 7000));
		openMonth();
		await(() -> "Total steps: 4000".equals(text(R.id.month_detils_sports)));

		click(R.id.img_month_counter_pre);
		await(() -> "Total steps: 12000".equals(text(R.id.month_detils_sports)));
		assertEquals(month(-1), text(R.id.txt_month_counter_month));
		Bitmap chart = draw(R.id.month_counter_sports_view);
		assertTrue(bar(chart, dayX(10), STEPS) > bar(chart, dayX(3), STEPS));
		assertTrue(bar(chart, dayX(3), STEPS) > 0);

		click(R.id.img_month_counter_next);
		await(() -> "Total steps: 4000".equals(text(R.id.month_detils_sports)));
		assertEquals(date(0, "yyyy/MM"), text(R.id.txt_month_counter_month));
	}

	@Test
	public void monthStepsCaloriesToggle() throws Exception {
		store(row(month(0, 1), 8, Utils.SPORTS_STEPS_WALK, 3000), row(month(0, 1), 18, Utils.SPORTS_STEPS_RUN, 1000));
		openMonth();
		await(() -> "Total steps: 4000".equals(text(R.id.month_detils_sports)));
		int calories = Utils.getWalkCalories(3000) + Utils.getRunCalories(1000);

		click(R.id.calories);
		// In calorie mode the average line switches to kcal and uses the same Utils formulas for
		// walking and running.
		await(() -> ("Daily average: " + calories + " kcal").equals(text(R.id.average_value)));
		Bitmap chart = draw(R.id.month_counter_sports_view);
		assertTrue(bar(chart, dayX(1), CALORIES) > 0);
		assertTrue(mTexts.contains(calories + "kcal"));

		click(R.id.steps);
		await(() -> "Daily average: 4000 steps".equals(text(R.id.average_value)));
		assertTrue(bar(draw(R.id.month_counter_sports_view), dayX(1), STEPS) > 0);
	}

	@Test
	public void walkAndRunFiltersChangeTheBars() throws Exception {
		store(row(month(0, 1), 8, Utils.SPORTS_STEPS_WALK, 3000), row(month(0, 1), 18, Utils.SPORTS_STEPS_RUN, 1000));
		openMonth();
		await(() -> "Total steps: 4000".equals(text(R.id.month_detils_sports)));

		// The walk filter leaves only the 3000 walking steps, and the 4000 combined label is no
		// longer drawn.
		click(R.id.month_counter_walk);
		await(() -> "Daily average: 3000 steps".equals(text(R.id.average_value)));
		draw(R.id.month_counter_sports_view);
		assertTrue(mTexts.contains("3000steps"));
		assertFalse(mTexts.contains("4000steps"));

		click(R.id.month_counter_run);
		await(() -> "Daily average: 1000 steps".equals(text(R.id.average_value)));
		draw(R.id.month_counter_sports_view);
		assertTrue(mTexts.contains("1000steps"));
	}

	@Test
	public void monthMissingFromTheDatabaseIsFetchedFromTheServerAndStored() throws Exception {
		// Both rows exist only on the server, to be fetched when the month opens.
		record(row(month(0, 1), 8, Utils.SPORTS_STEPS_WALK, 3000), row(month(0, 1), 18, Utils.SPORTS_STEPS_RUN, 1000));
		openMonth();

		await(() -> "Total steps: 4000".equals(text(R.id.month_detils_sports)));
		assertEquals("Daily average: 4000 steps", text(R.id.average_value));
		assertTrue(bar(draw(R.id.month_counter_sports_view), dayX(1), STEPS) > 0);
		// Both bounds are day 1's midnight, so this counts exactly the two rows fetched and stored
		// for that day.
		assertEquals(2, storedRows(month(0, 1), month(0, 1)));
	}

	@Test
	public void monthWithNoDataShowsEmptyBarsWithoutHanging() throws Exception {
		store(row(month(0, 1), 8, Utils.SPORTS_STEPS_WALK, 4000));
		openMonth();
		await(() -> "Total steps: 4000".equals(text(R.id.month_detils_sports)));

		click(R.id.img_month_counter_pre);
		await(() -> "Total steps: 0".equals(text(R.id.month_detils_sports)));
		assertEquals(month(-1), text(R.id.txt_month_counter_month));
		assertEquals("Daily average: 0 steps", text(R.id.average_value));
		// The enabled button and hidden spinner show that a month with no data finishes loading.
		assertTrue(mScreen.findViewById(R.id.img_month_counter_pre).isEnabled());
		assertEquals(View.INVISIBLE, mScreen.findViewById(R.id.month_counter_progressbar).getVisibility());
		Bitmap chart = draw(R.id.month_counter_sports_view);
		// Days up to 28 exist in every month, so this range never runs into a missing day.
		for (int day = 2; day <= 28; day++) {
			// days 1, 8, 15 and 22 carry the labels, in the same green
			if ((day - 1) % 7 != 0) {
				assertEquals(0, bar(chart, dayX(day), STEPS));
			}
		}
	}

	// --- the host's part and the checks

	private void openDetail() {
		// tab 0 opens the detail on the steps view.
		open(new Intent(mApp, FeaturesFragmentActivity.class).putExtra("index", 7).putExtra("tab", 0));
	}

	private void openMonth() {
		open(new Intent(mApp, FeaturesFragmentActivity.class).putExtra("index", 8));
	}

	private void open(Intent intent) {
		// setup takes the activity through create, start and resume, starting the screen's first
		// load.
		mController = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup();
		mScreen = mController.get();
	}

	/** Runs the main looper, with real waits for the database tasks and the server, until done holds (10 s at most). */
	private void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of a 50 ms real sleep and then running what is due on the looper,
		// without moving its clock.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private void click(int id) {
		mScreen.findViewById(id).performClick();
		// Idling after the click runs what it posted, so checks made right after see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void swipe(float fromX, float toX) {
		View details = mScreen.findViewById(R.id.details_view);
		// Only a down and an up at y 10 with no moves; the x difference alone gives the direction.
		details.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		details.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	private String text(int id) {
		return ((TextView) mScreen.findViewById(id)).getText().toString();
	}

	/** Draws the view as the screen would, recording the texts drawn into mTexts. */
	private Bitmap draw(int id) {
		View view = mScreen.findViewById(id);
		// The bitmap takes the view's laid-out size, so the view must have been laid out already.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		mTexts.clear();
		// Only calls to the drawText(String, float, float, Paint) overload are recorded; text
		// drawn through other overloads is painted but not added to mTexts.
		view.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				mTexts.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		return bitmap;
	}

	/** The longest run of the colour up the column: the height of the bar drawn there, 0 for none. */
	private static int bar(Bitmap bitmap, int x, int color) {
		int longest = 0;
		for (int y = 0, run = 0; y < bitmap.getHeight(); y++) {
			// A pixel of another colour resets the run; for the column G G X G G G the runs are 1,
			// 2, 0, 1, 2, 3, so the result is 3.
			run = bitmap.getPixel(x, y) == color ? run + 1 : 0;
			longest = Math.max(longest, run);
		}
		return longest;
	}

	/** Where BarChart puts the bar of a row that starts on the hour. */
	private int hourX(int hour) {
		int offscreen = mApp.getResources().getInteger(R.integer.barchart_offscreen);
		int width = mScreen.findViewById(R.id.barchart).getWidth();
		// x = offscreen + hour × (width − 2·offscreen) / 24 + graduate offset; with offscreen 20
		// and width 500, hour 8 gives 20 + 153.3 = 173.3 before the offset, rounded.
		return Math.round(offscreen + hour * (width - 2 * offscreen) / 24f
				+ mApp.getResources().getInteger(R.integer.barchart_graduate_offset));
	}

	/** Where MonthCounterBarChart puts the bar of a day. */
	private int dayX(int day) {
		int offscreen = mApp.getResources().getInteger(R.integer.month_counter_offscreen);
		int width = mScreen.findViewById(R.id.month_counter_sports_view).getWidth();
		// Day 1 sits at the offscreen margin and each later day one thirtieth of the inner width
		// further right.
		return Math.round(offscreen + (day - 1) * (width - 2 * offscreen) / 30f);
	}

	/** Half an hour of steps from the hour, as HomeFragment makes the band's rows. */
	private static StepsInfo row(long date, int hour, int type, int steps) {
		StepsInfo info = new StepsInfo();
		info.setDate(date);
		// Minutes from midnight: hour 8 gives 480 to 509.
		info.setStartTime(hour * 60);
		info.setEndTime(hour * 60 + 29);
		info.setSportsType(type);
		info.setSteps(steps);
		return info;
	}

	/** Stores the rows as the band sync does (DBTaskUtils.insertSteps with no date). */
	private void store(StepsInfo... rows) {
		DBAdapter db = new DBAdapter(mApp).open();
		// All the rows go into one insertSteps call.
		db.insertSteps(new ArrayList<StepsInfo>(Arrays.asList(rows)));
		db.close();
	}

	/** Uploads the rows to the server as the app does after a sync. */
	private void record(StepsInfo... rows) throws InterruptedException {
		// The upload happens in the background, so the wait ends once the server holds as many
		// rows under SERIAL as were sent.
		RequestManager.getInstance().requestRecordSteps(Arrays.asList(rows));
		await(() -> mServer.getSteps(mUserId, SERIAL).size() == rows.length);
	}

	private int storedRows(long from, long to) {
		DBAdapter db = new DBAdapter(mApp).open();
		int count = db.queryOneMonthSteps(from, to).getCount();
		db.close();
		return count;
	}

	/** Midnight of today plus days. */
	private static long day(int days) {
		// The date is turned into "yyyyMMdd" and back to milliseconds through Utils, the same
		// conversion the app applies to its own dates.
		return Utils.getTimeMilliss(date(days, "yyyyMMdd"));
	}

	private static String date(int days, String format) {
		Calendar ca = Calendar.getInstance();
		ca.add(Calendar.DATE, days);
		return new SimpleDateFormat(format).format(ca.getTime());
	}

	/** Midnight of a day of this month plus months. */
	private static long month(int months, int day) {
		Calendar ca = Calendar.getInstance();
		// Going to the 1st before adding months means the day set afterwards always falls inside
		// the target month.
		ca.set(Calendar.DAY_OF_MONTH, 1);
		ca.add(Calendar.MONTH, months);
		ca.set(Calendar.DAY_OF_MONTH, day);
		return Utils.getTimeMilliss(new SimpleDateFormat("yyyyMMdd").format(ca.getTime()));
	}

	/** The header of this month plus months. */
	private static String month(int months) {
		Calendar ca = Calendar.getInstance();
		// The 1st is set before the month is added, as in month(int, int), so the header names the
		// intended month.
		ca.set(Calendar.DAY_OF_MONTH, 1);
		ca.add(Calendar.MONTH, months);
		return new SimpleDateFormat("yyyy/MM").format(ca.getTime());
	}
}
