/*
 * Runs the alarm screens of FeaturesFragmentActivity against StandInBand over SPP, checking what
 * reaches the band's alarm slots, what DBAdapter stores and what the screens show on return. setUp
 * resets the BtManager and SppProtocol singletons, turns Bluetooth on with a headset proxy and
 * starts BtManagerService. connectBand() then makes the band appear on that headset, so the
 * service opens SPP. A test that edits an existing alarm first stores the band's own alarm with
 * storeTheBandsAlarm(), so the database and the band agree before the editor opens. Results that
 * arrive later are awaited by waitUntil(), which pumps the main looper.
 */
package com.velmeno.smartwear.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.bluetooth.spp.library.SppLink;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.SppProtocol;
import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.StandInBand;
import com.velmeno.smartwear.view.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The alarm screens with the stand-in band: event alarms (index 3) and their editor (17 add, 18
 * edit), the smart alarm (2) and the activity reminder (0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandDevice.class)
public class AlarmsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The headset proxy installed in setUp; connectBand() adds the band to its connected devices.
	 */
	private BluetoothHeadset mHeadset;
	private StandInBand mBand;
	/**
	 * The event alarm list; open(3) or openFromList() sets it, and rows() and startedIntent() read
	 * it.
	 */
	private ActivityController<FeaturesFragmentActivity> mList;

	@Before
	public void setUp() {
		// singletons outlive a test
		ReflectionHelpers.setStaticField(BtManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(SppProtocol.class, "mInstance", null);
		// Bluetooth on and the service up, no band yet
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
		adapter.setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
		// Created and started with this action, so the service is running before any band
		// connects.
		Robolectric.buildService(BtManagerService.class,
				new Intent("com.android.action.BLUETOOTH_SERVICE")).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		// Only a live connection is closed, and clear() drops the shadow registrations, so no band
		// carries into the next test.
		if (SppLink.getInstance().isConnected()) {
			SppLink.getInstance().disconnect();
		}
		ShadowBandDevice.clear();
	}

	@Test
	public void addSendsTheAlarmAndListsIt() throws Exception {
		connectBand();
		mList = open(3);
		// Add starts the editor for a result. startedIntent() takes that intent and pauses the
		// list, and the intent is then opened as its own activity.
		mList.get().findViewById(R.id.btn_add_alarm).performClick();
		ActivityController<FeaturesFragmentActivity> edit = open(startedIntent());
		turn(edit, 8, 15);
		((EditText) edit.get().findViewById(R.id.event_name)).setText("Gym");
		// Day tags 1 and 3 are sent as bits 0 and 2, 1 + 4 = 0x05, and are listed as Mon,Wed.
		click(edit, "1");
		click(edit, "3");
		ok(edit);

		// the band keeps its own 07:30 alarm in slot 0
		assertEquals("08:15 05 Gym", mBand.getAlarm(1));
		// Resumed as on return from the editor, and its rows are awaited rather than read at once.
		mList.resume();
		waitUntil(() -> rows().getCount() == 1);
		View row = rows().getAdapter().getView(0, null, rows());
		assertEquals("08:15", text(row, R.id.event_time));
		assertEquals("Gym", text(row, R.id.event_name));
		assertEquals("Mon,Wed", text(row, R.id.event_repeat_days));
	}

	@Test
	public void editClearsTheOldTimeAndSetsTheNew() throws Exception {
		connectBand();
		storeTheBandsAlarm();
		ActivityController<FeaturesFragmentActivity> edit = openFromList(0);
		turn(edit, 8, 15);
		ok(edit);

		// Editing overwrites slot 0 instead of adding a new alarm. The Mon-Fri repeat stays 0x1f,
		// slot 1 stays empty, and the stored time becomes 8 * 60 + 15 = 495 minutes.
		assertEquals("08:15 1f Work", mBand.getAlarm(0));
		assertNull(mBand.getAlarm(1));
		assertEquals("495 Work 1;2;3;4;5;", storedAlarms());
	}

	@Test
	public void deleteClearsTheBandAndTheRow() throws Exception {
		connectBand();
		storeTheBandsAlarm();
		ActivityController<FeaturesFragmentActivity> edit = openFromList(0);
		// a save refused for its empty name comes first; the delete's reply still deletes
		((EditText) edit.get().findViewById(R.id.event_name)).setText("");
		edit.get().getActionBar().getCustomView().findViewById(R.id.ok).performClick();
		assertEquals(mApp.getString(R.string.event_alarm_tip), ShadowToast.getTextOfLatestToast());
		edit.get().findViewById(R.id.btn_detele_alarm).performClick();
		// Delete closes the editor once done; after that, the band's slot 0 and every stored row
		// must be gone.
		waitUntil(() -> edit.get().isFinishing());

		assertNull(mBand.getAlarm(0));
		assertEquals("", storedAlarms());
	}

	@Test
	public void deleteAfterTurningTheWheelsClearsTheStoredAlarm() throws Exception {
		connectBand();
		storeTheBandsAlarm();
		ActivityController<FeaturesFragmentActivity> edit = openFromList(0);
		turn(edit, 8, 15);
		// Delete still finds the stored 07:30 alarm although the wheels now read 08:15, so it
		// clears slot 0 and the row.
		edit.get().findViewById(R.id.btn_detele_alarm).performClick();
		waitUntil(() -> edit.get().isFinishing());

		assertNull(mBand.getAlarm(0));
		assertEquals("", storedAlarms());
	}

	@Test
	public void aTimeAlreadySetIsRefused() throws Exception {
		connectBand();
		storeTheBandsAlarm();
		mList = open(3);
		mList.get().findViewById(R.id.btn_add_alarm).performClick();
		ActivityController<FeaturesFragmentActivity> add = open(startedIntent());
		// 07:30 matches the stored alarm, so the save is refused with a toast, no dialog appears
		// and the editor stays open.
		turn(add, 7, 30);
		((EditText) add.get().findViewById(R.id.event_name)).setText("Run");
		add.get().getActionBar().getCustomView().findViewById(R.id.ok).performClick();

		assertEquals(mApp.getString(R.string.exist_event_alarm), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(add.get().isFinishing());
	}

	@Test
	public void withoutABandAddAsksForIt() throws Exception {
		// No connectBand() here, so add must only ask for the band and must start no editor.
		mList = open(3);
		mList.get().findViewById(R.id.btn_add_alarm).performClick();

		assertEquals(mApp.getString(R.string.toast_connect_band), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mList.get()).getNextStartedActivity());
	}

	@Test
	public void smartAlarmIsKeptAcrossVisits() throws Exception {
		connectBand();
		ActivityController<FeaturesFragmentActivity> screen = open(2);
		// Tags 1 and 6 are chosen, and the time wheels are set to items 6 and 45, which are later
		// shown as 06:45.
		click(screen, "1");
		click(screen, "6");
		screen.get().findViewById(R.id.alarm).performClick();
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.wheel1)).setCurrentItem(6);
		((WheelView) wheels.findViewById(R.id.wheel2)).setCurrentItem(45);
		wheels.findViewById(R.id.btn_ok).performClick();
		// The switch is tapped once; the reopened screen must show it unchecked.
		screen.get().findViewById(R.id.image_switch).performClick();
		// Taken down fully, so the next open(2) reads the kept settings rather than this screen's
		// state.
		screen.pause().stop().destroy();

		ActivityController<FeaturesFragmentActivity> again = open(2);
		// The time is awaited before the rest is checked. Chosen days must show selected
		// backgrounds, and an unchosen day the normal one.
		waitUntil(() -> "06:45".equals(text(content(again), R.id.txt_alarm)));
		assertFalse(((CompoundButton) content(again).findViewById(R.id.image_switch)).isChecked());
		assertEquals(R.drawable.settings_time_m_sel, background(again, "1"));
		assertEquals(R.drawable.settings_time_r_sel, background(again, "6"));
		assertEquals(R.drawable.settings_time_m_normal, background(again, "2"));
	}

	@Test
	public void activityReminderIsKeptAcrossVisits() throws Exception {
		connectBand();
		ActivityController<FeaturesFragmentActivity> screen = open(0);
		// Days 0 and 3 are chosen, then wheel items 3, 8 and 14 for interval, start and end; the
		// reopened screen must show these as 75 min, 08:00 and 24:00.
		click(screen, "0");
		click(screen, "3");
		pick(screen, R.id.interval, 3);
		pick(screen, R.id.start, 8);
		pick(screen, R.id.end, 14);
		screen.get().findViewById(R.id.image_switch).performClick();
		screen.pause().stop().destroy();

		ActivityController<FeaturesFragmentActivity> again = open(0);
		waitUntil(() -> "08:00".equals(text(content(again), R.id.txt_start)));
		assertEquals("75 min", text(content(again), R.id.txt_interval));
		assertEquals("24:00", text(content(again), R.id.txt_end));
		assertFalse(((CompoundButton) content(again).findViewById(R.id.image_switch)).isChecked());
		assertEquals(R.drawable.settings_time_l_sel, background(again, "0"));
		assertEquals(R.drawable.settings_time_m_sel, background(again, "3"));
		assertEquals(R.drawable.settings_time_m_normal, background(again, "1"));
	}

	/** Opens a reminder's wheel dialog from its row, turns the wheel to an item and takes it. */
	private static void pick(ActivityController<FeaturesFragmentActivity> screen, int row, int item) {
		// The row's click opens the latest dialog, whose single wheel and OK button are then used.
		screen.get().findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheel)).setCurrentItem(item);
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/** The band connects as a headset: the adapter's broadcast makes the service open SPP. */
	private void connectBand() throws Exception {
		// A new band object is installed at the default address for each test, so its slots start
		// as the band's initial ones, with its 07:30 alarm in slot 0.
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		shadowOf(mHeadset).addConnectedDevice(mBand.getDevice());
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		// Waits up to about 10 s until BtManager reports SPP ready.
		waitUntil(() -> BtManager.getInstance().isSppReady());
	}

	/** The database row of the alarm the stand-in band holds from the start: 07:30 Work, Mon-Fri. */
	private void storeTheBandsAlarm() {
		EventAlarmInfo info = new EventAlarmInfo();
		// Minutes since midnight: 7 * 60 + 30 = 450. Each day in the string is followed by a
		// semicolon, as storedAlarms() reads it back.
		info.setEventTime(7 * 60 + 30);
		info.setEventName("Work");
		info.setRepeatDays("1;2;3;4;5;");
		DBAdapter db = new DBAdapter(mApp).open();
		db.insertEventAlarmInfo(info);
		db.close();
	}

	private String storedAlarms() {
		DBAdapter db = new DBAdapter(mApp).open();
		Cursor cursor = db.queryEventAlarmInfo();
		StringBuilder rows = new StringBuilder();
		// Rows are joined with no separator between them, so the result reads clearly only for
		// zero or one row; an empty table gives an empty string.
		while (cursor.moveToNext()) {
			rows.append(cursor.getInt(cursor.getColumnIndex("event_time"))).append(' ')
					.append(cursor.getString(cursor.getColumnIndex("event_name"))).append(' ')
					.append(cursor.getString(cursor.getColumnIndex("repeat_days")));
		}
		cursor.close();
		db.close();
		return rows.toString();
	}

	private ActivityController<FeaturesFragmentActivity> openFromList(int position) throws Exception {
		mList = open(3);
		// Waits until the list holds more than position rows, then clicks the row by position
		// alone, with no view.
		waitUntil(() -> rows().getCount() > position);
		rows().performItemClick(null, position, position);
		return open(startedIntent());
	}

	private Intent startedIntent() {
		// The list started the editor for a result. Pausing the list here matches the editor
		// coming over it, and resume() later brings the list back.
		Intent intent = shadowOf(mList.get()).getNextStartedActivityForResult().intent;
		mList.pause();
		return intent;
	}

	private ActivityController<FeaturesFragmentActivity> open(int index) {
		return open(new Intent().putExtra("index", index));
	}

	private ActivityController<FeaturesFragmentActivity> open(Intent intent) {
		intent.setClass(mApp, FeaturesFragmentActivity.class);
		ActivityController<FeaturesFragmentActivity> controller = Robolectric.buildActivity(
				FeaturesFragmentActivity.class, intent).setup();
		// Idling after setup() runs the work the screen posted while opening.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Turns the editor's wheels and draws the screen, as the user then sees it. */
	private static void turn(ActivityController<FeaturesFragmentActivity> edit, int hour, int minute) {
		((WheelView) edit.get().findViewById(R.id.wheel1)).setCurrentItem(hour);
		((WheelView) edit.get().findViewById(R.id.wheel2)).setCurrentItem(minute);
		// The decor view is drawn into a window-sized ARGB_8888 bitmap; the picture itself is
		// never checked.
		View screen = edit.get().getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** OK in the editor's action bar; the editor closes once the band has taken it and the row is written. */
	private static void ok(ActivityController<FeaturesFragmentActivity> edit) throws Exception {
		edit.get().getActionBar().getCustomView().findViewById(R.id.ok).performClick();
		waitUntil(() -> edit.get().isFinishing());
	}

	private static View content(ActivityController<FeaturesFragmentActivity> screen) {
		return screen.get().findViewById(R.id.content);
	}

	private static void click(ActivityController<FeaturesFragmentActivity> screen, String day) {
		// Days are found by their view tag under the content view, as strings such as "1".
		content(screen).findViewWithTag(day).performClick();
	}

	private static int background(ActivityController<FeaturesFragmentActivity> screen, String day) {
		// Read as the resource id the background drawable was made from, so the tests compare
		// drawable resources, not pixels.
		return shadowOf(content(screen).findViewWithTag(day).getBackground()).getCreatedFromResId();
	}

	private ListView rows() {
		return (ListView) mList.get().findViewById(R.id.event_list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void waitUntil(BooleanSupplier condition) throws Exception {
		// Up to 400 rounds of 25 ms, about 10 s. The condition is checked before each idle, and
		// the final assertTrue fails the test on timeout.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}
}
