/*
 * Starts BtManagerService with the action the app uses and links it over SPP to a StandInBand
 * through ShadowBandDevice. Tests check what the service does with the band: state, battery and
 * packet broadcasts, prompts and ringtones, values read into BtManager, requests reaching the
 * band, a weather fetch and a firmware transfer over the Gaia link. Singletons and the receiver's
 * two static dialogs are reset before each test, and open links and band handlers are cleared
 * after it. Band frames arrive on other threads, so waitUntil alternates looper idles with 10 ms
 * sleeps.
 */
package com.velmeno.smartwear.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.GaiaLink;
import com.velmeno.smartwear.bluetooth.spp.library.SppLink;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.SppProtocol;
import com.velmeno.smartwear.stubs.ShadowBandAdapter;
import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.StandInBand;
import com.velmeno.smartwear.stubs.StandInGaia;
import com.velmeno.smartwear.stubs.WeatherServer;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.PromptDialog;
import com.velmeno.smartwear.wxapi.BleCtrlReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The Bluetooth service's own jobs, with the service started as SmartWearMainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBandDevice.class, ShadowBandAdapter.class})
public class BtManagerServiceTest {
	// The test's application, whose broadcast log lastBroadcast reads.
	private final Application mApp = RuntimeEnvironment.getApplication();
	private BtManager mBtManager;
	private StandInBand mBand;

	@Before
	public void setUp() {
		// singletons outlive a test: a fresh BtManager and protocol state each time
		ReflectionHelpers.setStaticField(BtManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(SppProtocol.class, "mInstance", null);
		mBtManager = BtManager.getInstance();
		// The receiver keeps both dialogs in static fields, so a dialog left from an earlier test
		// would otherwise still be found.
		ReflectionHelpers.setStaticField(BleCtrlReceiver.class, "mBleDisconnectDialog", null);
		ReflectionHelpers.setStaticField(BleCtrlReceiver.class, "mFindMobileDialog", null);
	}

	@After
	public void tearDown() {
		// A link is closed only if it is still up, so tests that never connected skip this.
		if (SppLink.getInstance().isConnected()) {
			SppLink.getInstance().disconnect();
		}
		if (GaiaLink.getInstance().isConnected()) {
			GaiaLink.getInstance().disconnect();
		}
		ShadowBandDevice.clear();
	}

	@Test
	public void headsetBandIsLinkedOverSpp() throws Exception {
		connectBand();

		assertEquals(Boolean.TRUE, lastSppState());
	}

	@Test
	public void noBandNoLink() throws Exception {
		// Bluetooth on; ShadowBandAdapter gives its headset profile with no device
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startService();
		// Thirty seconds of looper time lets any scheduled connect attempts run; with no device,
		// none succeed and no state broadcast is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

		assertFalse(mBtManager.isSppReady());
		assertFalse(SppLink.getInstance().isConnected());
		assertNull(lastSppState());
	}

	@Test
	public void lostBandShowsTheDisconnectedPrompt() throws Exception {
		// The player list is hooked before connecting, so every player the service creates is
		// caught, in order.
		List<MediaPlayer> players = ringtones();
		connectBand();
		loseBand();

		assertEquals(Boolean.FALSE, lastSppState());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PromptDialog && dialog.isShowing());
		assertEquals(mApp.getString(R.string.ble_disconnected_reminder),
				((TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());
		// The first player created is playing alongside the prompt.
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void lostBandWithTheReminderOffShowsNothing() throws Exception {
		// With the reminder at 0, the drop is still broadcast but no dialog appears.
		mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putInt("ble_disconnection_reminder", 0).commit();
		connectBand();
		loseBand();

		assertEquals(Boolean.FALSE, lastSppState());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void findPhoneRingsUntilClosedThenAnswersTheBand() throws Exception {
		List<MediaPlayer> players = ringtones();
		connectBand();

		mBand.pushFindPhone();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(mApp.getString(R.string.discory_mobile_title),
				((TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());
		// The first player's source must be the ring_vivid_en raw resource.
		assertEquals(R.raw.ring_vivid_en, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying());

		// Closing the prompt hides the dialog and sends exactly one answer back to the band.
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		waitUntil(() -> mBand.getFindPhoneResponses() == 1);
	}

	@Test
	public void findPhoneFollowedByABatteryReportStillRings() throws Exception {
		ringtones();
		connectBand();

		mBand.pushFindPhone();
		// A battery frame right behind the find-phone frame must not keep the prompt from showing.
		mBand.pushBattery(35, true);
		// both frames reach the main looper before it runs
		Thread.sleep(100);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(mApp.getString(R.string.discory_mobile_title),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_title)).getText().toString());
	}

	@Test
	public void batteryReportIsBroadcast() throws Exception {
		connectBand();

		mBand.pushBattery(35, true);
		waitUntil(() -> lastBroadcast(BtManagerService.SPP_AUTO_REPORT_BATTERY) != null);
		Intent battery = lastBroadcast(BtManagerService.SPP_AUTO_REPORT_BATTERY);
		assertEquals(35, battery.getIntExtra(BtManagerService.BATTERY_LEVEL, -1));
		assertTrue(battery.getBooleanExtra(BtManagerService.BATTERY_CHARGING, false));
	}

	@Test
	public void ringingCallClosesTheFindPhonePrompt() throws Exception {
		ringtones();
		connectBand();
		mBand.pushFindPhone();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);

		TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony shadow reports a ringing call; idling runs the app's listener, which must
		// broadcast the incoming-call action and close the prompt.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastBroadcast("com.android.action.phone.STATE_IN_COMING") != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void syncReadsTheBand() throws Exception {
		connectBand();

		// The "sync" packet-completed broadcast marks the end of the read. After it, BtManager
		// holds the firmware, battery, first alarm and 15 days of steps.
		mBtManager.socketSyncDeviceInfo();
		waitUntil(() -> lastBroadcast(BtManagerService.SPP_PACKET_COMPLETED) != null);
		assertEquals("sync", lastBroadcast(BtManagerService.SPP_PACKET_COMPLETED).getStringExtra("packet"));
		assertEquals(mBand.getFirmwareVersion(), mBtManager.getDeviceFirmwareVersion());
		assertEquals(80, mBtManager.getBatteryLevel());
		Alarm alarm = mBtManager.getWorkAlarm(0);
		// Hour, minute, repeat days in two hex digits, and title: hour 7, minute 5, repeat 0x7f
		// and title T give "07:05 7f T".
		assertEquals(mBand.getAlarm(0), String.format("%02d:%02d %02x %s",
				alarm.getHour(), alarm.getMin(), alarm.getRepeatDay(), alarm.getTitle()));
		for (int day = 0; day < 15; day++) {
			// Type 2 must hold the band's walk slots and type 1 its run slots.
			assertArrayEquals(mBand.getSteps(day, StandInBand.WALK), mBtManager.getSportCollectionInfo(day, 2).getSteps());
			assertArrayEquals(mBand.getSteps(day, StandInBand.RUN), mBtManager.getSportCollectionInfo(day, 1).getSteps());
		}
	}

	@Test
	public void twoRequestsInARowBothReachTheBand() throws Exception {
		connectBand();

		// the band starts with the flip on and brightness 3
		SppProtocol.getInstance().requestSetFlipWristTurnOnScreen(false);
		SppProtocol.getInstance().requestBrightnessLevel(5);
		waitUntil(() -> mBand.getBrightness() == 5);
		waitUntil(() -> !mBand.isFlipOn());
	}

	@Test
	public void syncWithABandThatStopsAnsweringFails() throws Exception {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		// the band takes the link and reads, but answers nothing
		ShadowBandDevice.register(StandInBand.SPP_UUID, (fromApp, toApp) -> {
			while (fromApp.read() >= 0) {
			}
		});
		startService();
		waitUntil(mBtManager::isSppReady);

		mBtManager.socketSyncDeviceInfo();
		// Right after the request no failure is broadcast. Only after ten seconds of looper time
		// must SPP_PACKET_FAILED report "sync".
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(lastBroadcast(BtManagerService.SPP_PACKET_FAILED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("sync", lastBroadcast(BtManagerService.SPP_PACKET_FAILED).getStringExtra("packet"));
	}

	@Test
	public void weatherPushFetchesTheForecastOnceLinked() throws Exception {
		// The server's date fixes the forecast dates: the first added day is 16 Dec 2026, the
		// second 17 Dec 2026.
		WeatherServer server = new WeatherServer(LocalDate.of(2026, 12, 16));
		try {
			// The place id is registered with its coordinates and address, then given two days in
			// order.
			server.addPlace("2151330", 39.90, 116.40, "Palace Street 8, North City");
			server.addDay("2151330", "32", "Sunny");
			server.addDay("2151330", "26", "Cloudy");
			mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
					.putInt("is_weather_push", 1).putString("weather_url", server.getUrl()).commit();
			connectBand();

			android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.95);
			fix.setLongitude(116.31);
			// The fetch waits for a location; the simulated GPS fix starts it. Success and each
			// day are checked by exact log lines.
			shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			waitUntil(() -> logged("onSuccess. "));
			assertTrue(logged("code: 32 date= 16 Dec 2026 text: Sunny"));
			assertTrue(logged("code: 26 date= 17 Dec 2026 text: Cloudy"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void btChipUpgradeCarriesTheFirmwareAcrossTheReboot() throws Exception {
		// Seed 7 gives the same 3000 bytes on every run, and the array compare at the end checks
		// every byte.
		byte[] firmware = new byte[3000];
		new Random(7).nextBytes(firmware);
		// where the downloaded firmware zip is unpacked
		File file = new File(Utils.UPGRADE_BAND_DIR, "mband/mband_bt.bin");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), firmware);
		try {
			StandInGaia gaia = new StandInGaia();
			List<Integer> progress = new ArrayList<Integer>();
			// as HomeFragment does before it starts an upgrade
			mBtManager.setUpgradeHandler(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					progress.add(msg.getData().getInt("progress"));
				}
			});
			connectBand();
			// The Gaia handler is registered after the SPP link is up and before the upgrade
			// starts.
			ShadowBandDevice.register(StandInGaia.GAIA_UUID, gaia);

			mBtManager.socketRemoteUpgrade();
			// The first stage is done when Gaia holds every byte and the link has closed for the
			// reboot.
			waitUntil(() -> gaia.getReceived().length == firmware.length && !GaiaLink.getInstance().isConnected());
			// the band reboots; GaiaControl comes back after 10 s and hears the upgrade is complete
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			waitUntil(() -> lastBroadcast(BtManagerService.BT_REMOTE_UPGRADE_COMPLETED) != null);
			assertArrayEquals(firmware, gaia.getReceived());
			// The upgrade handler's last progress message must be 100.
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		} finally {
			// The firmware file is removed even when the test fails.
			file.delete();
		}
	}

	private void startService() {
		// An implicit action limited to the app's package, then one start command with start id 0.
		Intent intent = new Intent("com.android.action.BLUETOOTH_SERVICE").setPackage(mApp.getPackageName());
		Robolectric.buildService(BtManagerService.class, intent).create().startCommand(0, 0);
	}

	private void connectBand() throws InterruptedException {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		startService();
		// isSppReady turns true once the service's SPP link to the band is up.
		waitUntil(mBtManager::isSppReady);
	}

	/** The band goes out of range: the link drops and SppControl's reconnects find nothing. */
	private void loseBand() throws Exception {
		// Handlers are cleared before the drop so reconnect attempts find no band. The loop runs
		// up to 1000 looper seconds, sleeping 10 ms real time each, until SPP is no longer ready.
		ShadowBandDevice.clear();
		mBand.dropLink();
		for (int i = 0; i < 1000 && mBtManager.isSppReady(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Media info for the phone's default ringtone and the find-phone sounds; gives the players in
	 * the order they are created.
	 */
	private List<MediaPlayer> ringtones() {
		Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
		// The default ringtone setting points at a media URI. It and both raw sounds get 2000 ms
		// of media info so players built on them can be prepared.
		Settings.System.putString(mApp.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, ringtone), new ShadowMediaPlayer.MediaInfo(2000, 0));
		for (int raw : new int[] {R.raw.ring_vivid, R.raw.ring_vivid_en}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Each player the app creates is added to the list returned here.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	private Intent lastBroadcast(String action) {
		// Scans every broadcast sent so far and keeps the last one with the action, or null if
		// there is none.
		Intent last = null;
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	/** spp_state of the last SPP_STATE_CHANGED, null when there was none. */
	private Boolean lastSppState() {
		Intent intent = lastBroadcast(BtManagerService.SPP_STATE_CHANGED);
		// A missing SPP_STATE extra reads as false.
		return intent == null ? null : intent.getBooleanExtra(BtManagerService.SPP_STATE, false);
	}

	private boolean logged(String message) {
		// Only a whole, exact message under the BtManagerService tag counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BtManagerService")) {
			if (message.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds, for at most about ten seconds. */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Each round runs the work due now and then checks. idle() does not move the looper clock,
		// so delayed messages stay queued; 1000 rounds of 10 ms sleep give about ten seconds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
