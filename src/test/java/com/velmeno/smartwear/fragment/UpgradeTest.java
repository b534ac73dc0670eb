/*
 * Drives the app's update flows end to end under Robolectric. Each test points the app at a local
 * BandServer through the "server_url" preference, starts BtManagerService until SPP is ready,
 * opens SmartWearMainActivity, then clicks through the dialogs the app shows. The APK tests check
 * the offer text, the download notification, the saved file and the install intent. The firmware
 * tests check that the MCU image reaches StandInBand and the BT image reaches StandInGaia. All
 * waiting goes through waitUntil and settle, which move the main looper's clock on while
 * background threads run in real time.
 */
package com.velmeno.smartwear.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.SmartWearMainActivity;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.bluetooth.csr.gaia.library.GaiaLink;
import com.velmeno.smartwear.bluetooth.spp.library.SppLink;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.SppProtocol;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.stubs.ShadowBandAdapter;
import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.StandInBand;
import com.velmeno.smartwear.stubs.StandInGaia;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.UpdateDialog;
import com.velmeno.smartwear.view.UpgradePromptDialog;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * App and band firmware updates, from the main screen with the band server and the stand-in band
 * (its SPP side takes the MCU image, its GAIA side the Bluetooth chip's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBandDevice.class, ShadowBandAdapter.class})
public class UpgradeTest {
	// Where the downloaded APK is expected. The first test compares its bytes with what the server
	// served, and tearDown deletes it so no test starts with a leftover file.
	private static final File APK = new File(Utils.UPGRADE_APP_DIR, BandServer.APK_FILE_NAME);

	private final Application mApp = RuntimeEnvironment.getApplication();
	private BandServer mServer;
	private StandInBand mBand;
	private StandInGaia mGaia;
	private FragmentActivity mMain;
	private Intent mInstall;
	// Running count of ACTION_VIEW intents drained by installRequests. It is never reset within a
	// test, so later calls keep adding to it.
	private int mInstalls;
	/** an MCU image as the stand-in band takes it (its size in its first 4 bytes) and a BT image */
	private final byte[] mMcu = image(5000, 1);
	// Seed 2 gives bytes other than the MCU image's, so a swapped image fails the array
	// comparisons; its first 4 bytes hold 3000.
	private final byte[] mBt = image(3000, 2);

	@Before
	public void setUp() throws Exception {
		// singletons outlive a test
		ReflectionHelpers.setStaticField(BtManager.class, "mInstance", null);
		// Without these resets a test would reuse the previous test's managers, with their links
		// and state.
		ReflectionHelpers.setStaticField(SppProtocol.class, "mInstance", null);
		ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
		// Queued downloads are static too, and a leftover entry could change what the next test
		// downloads.
		Utils.mDownloadQueue.clear();
		// The server must be started before its URL is stored, since the preference takes
		// getUrl()'s value.
		mServer = new BandServer();
		mServer.start();
		mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putString("server_url", mServer.getUrl()).commit();
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		mGaia = new StandInGaia();
		// StandInGaia is registered with ShadowBandDevice under GAIA_UUID, next to the installed
		// band, before any screen opens.
		ShadowBandDevice.register(StandInGaia.GAIA_UUID, mGaia);
	}

	@After
	public void tearDown() {
		// Links are closed only when connected, so a test that never linked GAIA does not call
		// disconnect on it.
		mServer.stop();
		if (SppLink.getInstance().isConnected()) {
			SppLink.getInstance().disconnect();
		}
		if (GaiaLink.getInstance().isConnected()) {
			GaiaLink.getInstance().disconnect();
		}
		ShadowBandDevice.clear();
		// Removes the band firmware files so the already-downloaded case is never met by accident
		// in another test.
		Utils.deleteBandFile();
		APK.delete();
	}

	@Test
	public void newerApkIsOfferedDownloadedAndInstalled() throws Exception {
		// 200000 bytes from seed 3, so the first 4 bytes are 0x40, 0x0D, 0x03, 0x00 (200000
		// little-endian).
		byte[] apk = image(200000, 3);
		mServer.setApk("1.1", apk, 0, "Faster sync");
		openMainScreen();

		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("SmartWear update", text(update, R.id.txt_dialog_title));
		assertEquals("Version 1.1\nFaster sync", text(update, R.id.txt_dialog_msg));
		update.findViewById(R.id.btn_ok).performClick();

		// The download is complete once notification 1101 shows the done text; only then is the
		// file compared.
		waitUntil(() -> mApp.getString(R.string.download_done_content).equals(notificationText(1101)));
		assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
		waitUntil(() -> installRequests() > 0);
		assertEquals("application/vnd.android.package-archive", mInstall.getType());
		assertEquals(APK.getAbsolutePath(), mInstall.getData().getPath());
		// Lets delayed work run so a second install request would be caught by the count below.
		settle();
		assertEquals(1, installRequests());
	}

	@Test
	public void sameApkVersionShowsNothing() throws Exception {
		// Same version as the app, so the check must end without any dialog.
		mServer.setApk("1.0", image(1000, 3), 0, "Faster sync");
		openMainScreen();

		// The logged request name marks that the APK check's response was handled; settle then
		// gives a late dialog time to show.
		waitUntil(() -> logged("CustomTextHttpResponseHandler", "mRequest: b_check_newestapk"));
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void apkWhoseMd5DoesNotMatchIsDeletedAndNotInstalled() throws Exception {
		mServer.setApk("1.1", image(200000, 3), 0, "Faster sync");
		openMainScreen();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);

		// the server's file changes under the offer: same size, other bytes
		mServer.setApk("1.1", image(200000, 4), 0, "Faster sync");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

		// Both parts must hold at once: the failure notification and the file gone.
		waitUntil(() -> mApp.getString(R.string.download_fail_content).equals(notificationText(1101)) && !APK.exists());
		settle();
		assertEquals(0, installRequests());
	}

	@Test
	public void newerBandFirmwareAfterASyncIsDownloadedAndSentOverSppAndGaia() throws Exception {
		// The zip holds both images under "mband/", as firmwareZip builds it.
		mServer.setBandFirmware("V1.0.4", firmwareZip(), 0, "Better sleep");
		openMainScreen();

		// the check after the sync offers it
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("swb1 update", text(update, R.id.txt_dialog_title));
		assertEquals("Version V1.0.4\nBetter sleep", text(update, R.id.txt_dialog_msg));
		update.findViewById(R.id.btn_ok).performClick();

		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradePromptDialog);
		// Before the prompt, the download has been unpacked; the MCU image on disk must already
		// match.
		assertArrayEquals(mMcu, Files.readAllBytes(new File(BtManagerService.MCU_UPGRADE_FILE).toPath()));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

		assertUpgradeDone();
		// The extracted MCU file is removed once the upgrade ends.
		assertFalse(new File(BtManagerService.MCU_UPGRADE_FILE).exists());
	}

	@Test
	public void forcedFirmwareAlreadyDownloadedIsSentWithItsProgress() throws Exception {
		byte[] zip = firmwareZip();
		// Here no dialog is clicked: with the zip already unpacked and the same version saved,
		// opening the screen alone must lead to the upgrade.
		mServer.setBandFirmware("V1.0.4", zip, 1, "Better sleep");
		File file = new File(BtManagerService.MBAND_ZIP_FILE);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), zip);
		Utils.unzip(BtManagerService.MBAND_ZIP_FILE, Utils.UNZIP_PATH);
		Utils.saveValueToSharedpreference(mApp, "update_firm_version", "V1.0.4");
		openMainScreen();

		assertUpgradeDone();
	}

	@Test
	public void lowBandBatteryRefusesTheUpgrade() throws Exception {
		openMainScreen();
		// Waits for the sync's firmware check to finish while the server has no firmware, so the
		// offer only comes from the row click below.
		waitUntil(() -> logged("CustomTextHttpResponseHandler", "mRequest: b_check_newestband"));
		mBand.pushBattery(40, false);
		// The battery reading must reach BtManager before the upgrade is asked for; otherwise the
		// check would see a stale level.
		waitUntil(() -> BtManager.getInstance().getBatteryLevel() == 40);
		mServer.setBandFirmware("V1.0.4", firmwareZip(), 0, "Better sleep");

		// left menu, device settings row 0: the server offers it
		clickUpdateRow();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradePromptDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

		assertEquals(mApp.getString(R.string.low_battery_waring), ShadowToast.getTextOfLatestToast());
		settle();
		// After the refusal the prompt stays on top, nothing is upgrading, and neither link
		// received a byte.
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradePromptDialog);
		assertFalse(BtManager.getInstance().isRemoteUpgrading());
		assertEquals(0, mBand.getMcuFirmware().length);
		assertEquals(0, mGaia.getReceived().length);
	}

	@Test
	public void localFirmwareIsAskedForAndSent() throws Exception {
		// The images sit as plain files in external storage's "mband" folder, with no zip and no
		// server offer.
		File local = new File(Environment.getExternalStorageDirectory(), "mband");
		local.mkdirs();
		Files.write(new File(local, "mband_mcu.bin").toPath(), mMcu);
		Files.write(new File(local, "mband_bt.bin").toPath(), mBt);
		openMainScreen();
		// the sync and the check after it are over
		waitUntil(() -> logged("CustomTextHttpResponseHandler", "mRequest: b_check_newestband"));

		clickUpdateRow();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicking the row asks about the local files first; the positive button starts the same
		// upgrade the server flow ends in.
		assertEquals(mApp.getString(R.string.local_upgrade_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertUpgradeDone();
	}

	private void assertUpgradeDone() throws InterruptedException {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Kept so its final progress and state can be checked after later dialogs replace it as
		// the latest.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// the MCU image goes over SPP, then the band's Bluetooth chip takes its image over GAIA and
		// reboots; the app links GAIA again after 10 s, then SPP after 3 s more
		waitUntil(() -> mApp.getString(R.string.upgrade_alertdialog_msg).equals(alertMessage())
				&& ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(mMcu, mBand.getMcuFirmware());
		assertArrayEquals(mBt, mGaia.getReceived());
		// The progress dialog must have reached 100 and closed before the done message showed.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		// closed on the thread that shows it, before the test's display goes away
		Dialog done = ShadowDialog.getLatestDialog();
		done.dismiss();
		waitUntil(() -> !done.isShowing());
	}

	private void openMainScreen() throws InterruptedException {
		// the service as SmartWearMainActivity starts it
		Intent intent = new Intent("com.android.action.BLUETOOTH_SERVICE").setPackage(mApp.getPackageName());
		// startCommand(0, 1) passes flags 0 and start id 1; the service is started before the
		// activity so the activity meets a band already linked.
		Robolectric.buildService(BtManagerService.class, intent).create().startCommand(0, 1);
		// The activity is built only after SPP is ready, so its start sees the band connected.
		waitUntil(() -> BtManager.getInstance().isSppReady());
		mMain = Robolectric.buildActivity(SmartWearMainActivity.class).setup().get();
	}

	private void clickUpdateRow() {
		// The row sits in the left menu fragment's device settings list; row 0 is the update row.
		Fragment menu = mMain.getSupportFragmentManager().findFragmentById(R.id.left_menu);
		ListView rows = (ListView) menu.getView().findViewById(R.id.device_settings_lsitview);
		// Building row 0's view through the adapter gives performItemClick a real child view for
		// position 0 and id 0.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// Runs whatever the click posted, so the dialog is showing once this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] firmwareZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("mband/mband_mcu.bin"));
		zip.write(mMcu);
		zip.putNextEntry(new ZipEntry("mband/mband_bt.bin"));
		zip.write(mBt);
		// close finishes the last entry and writes the zip's directory; without it toByteArray
		// would return an unreadable zip.
		zip.close();
		return bytes.toByteArray();
	}

	/** size random bytes, the first 4 of them the size (little-endian) */
	private static byte[] image(int size, int seed) {
		byte[] image = new byte[size];
		new Random(seed).nextBytes(image);
		for (int i = 0; i < 4; i++) {
			// Stores size little-endian: for 5000 (0x1388) the first bytes become 0x88, 0x13,
			// 0x00, 0x00, the rest stays random.
			image[i] = (byte) (size >> (8 * i));
		}
		return image;
	}

	private String notificationText(int id) {
		Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		// Null when no notification with that id is posted yet, so waits comparing with it just
		// keep looping.
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The installer requests (ACTION_VIEW) started so far; the last is kept in mInstall. */
	private int installRequests() {
		Intent next;
		// Draining the started activities means each intent is counted once across repeated calls.
		while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(next.getAction())) {
				mInstall = next;
				mInstalls++;
			}
		}
		return mInstalls;
	}

	private String alertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog, so it is excluded here; for any other dialog
		// null is returned and the expected message never equals it.
		if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
			return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
		}
		return null;
	}

	private static boolean logged(String tag, String message) {
		// Exact match on the whole message; a log line with extra text is not found.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (message.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	private static String text(Dialog dialog, int id) {
		// Throws when the dialog has no such view or it is not a TextView, failing the test.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Lets what is still under way end: half a second of the main looper. */
	private static void settle() throws InterruptedException {
		// 50 steps of 50 ms move the looper clock by 2.5 s, while the thread sleeps 10 ms each
		// step, 0.5 s in all, for background work.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the main looper until the condition holds, the clock moving on 50 ms at each step for
	 * the app's delayed posts (the home page's refresh, the links' retries); at most about twenty
	 * seconds.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 2000 steps at 10 ms sleep give the about twenty seconds of real time, while the looper
		// clock moves 100 s.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			// The sleep lets background threads (server, links) run between checks; without it the
			// loop would spin through its steps too fast.
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
