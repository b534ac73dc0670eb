/*
 * Opens FeaturesFragmentActivity screens by menu index and drives them as a user would, with a
 * local BandServer whose URL is stored as the app's server_url. Clicks run their posted work by
 * idling the main looper. Server answers arrive on other threads, so await() polls for them. The
 * guide files under FILES are deleted before and after each test, so only a copy the screen has
 * just made can pass assertGuide.
 */
package com.velmeno.smartwear.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The About screen (index 6), the user guide (index 20) and Smart Lock (index 23), each opened as
 * the menus open them, in FeaturesFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {
	// where FileReadFragment copies the guides
	private static final File FILES = new File(Utils.mPath);

	private Application mApp;
	private BandServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mServer = new BandServer();
		mServer.start();
		// commit() writes synchronously, so the URL is in place before any screen reads it.
		mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE).edit()
				.putString("server_url", mServer.getUrl()).commit();
		deleteGuides();
	}

	@After
	public void tearDown() {
		mServer.stop();
		deleteGuides();
	}

	@Test
	public void aboutShowsTheVersionAndChecksForANewerApk() throws Exception {
		Activity about = open(6);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());

		// Row 0 checks for a newer APK. With none set on the server, the answer is the already-new
		// toast, and the latest dialog, whatever it was, must no longer be showing.
		clickRow(about, 0);
		await(() -> mApp.getString(R.string.is_already_new).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Once the server offers 1.1, the same row opens an UpdateDialog whose message joins the
		// version line and the notes with a newline.
		mServer.setApk("1.1", new byte[] { 1, 2, 3 }, 0, "Faster sync");
		clickRow(about, 0);
		await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		assertEquals("Version 1.1\nFaster sync",
				((TextView) update.findViewById(R.id.txt_dialog_msg)).getText().toString());
	}

	@Test
	public void helpRowShowsTheGuideInThePhonesLanguage() throws Exception {
		clickRow(open(6), 1);
		// Row 1 starts the guide screen, index 20, as a new activity; the same intent is reused
		// for both languages.
		Intent help = shadowOf(mApp).getNextStartedActivity();
		assertEquals(20, help.getIntExtra("index", -1));
		assertGuide(help, "instructions_en", "SmartWear user guide");

		// With the Chinese locale, the same intent must copy and load the guide without the _en
		// suffix.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		assertGuide(help, "instructions", "SmartWear 使用说明");
	}

	@Test
	public void smartLockButtonWalksItsStepsAndEndsWithItsBroadcast() {
		// the phone's headset profile, no band connected (Robolectric calls the profile listener
		// within getProfileProxy)
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
				Shadow.newInstanceOf(BluetoothHeadset.class));
		// Created before the screen opens and destroyed at the end, so the service does not
		// outlive the test.
		ServiceController<BtManagerService> service = Robolectric.buildService(BtManagerService.class).create();
		Activity lock = open(23);

		KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
		// Each tap gives the next step, set up by the line before it. No secure lock screen leads
		// to choosing one; a secure one with no account leads to the account settings; an account
		// without trust leads to the trust agent settings.
		assertEquals(mApp.getString(R.string.keyguard_settings),
				((TextView) lock.findViewById(R.id.smart_lock)).getText().toString());
		assertEquals("com.android.settings.ChooseLockGeneric", tapLock(lock).getComponent().getClassName());
		shadowOf(keyguard).setIsKeyguardSecure(true);
		Intent account = tapLock(lock);
		assertEquals("com.android.settings.Settings$AccountSettingsActivity", account.getComponent().getClassName());
		assertEquals("smartwear", account.getStringExtra("entry_type"));
		Settings.Global.putInt(mApp.getContentResolver(), "bt_smartlock_has_account", 1);
		Settings.Global.putInt(mApp.getContentResolver(), "bt_smartlock_has_trust", 0);
		assertEquals("com.android.settings.Settings$TrustAgentSettingsActivity",
				tapLock(lock).getComponent().getClassName());
		Settings.Global.putInt(mApp.getContentResolver(), "bt_smartlock_has_trust", 1);
		// With lock, account and trust all in place, no activity starts, and the last broadcast
		// sent must be the smart lock entry.
		assertEquals(null, tapLock(lock));

		Intent last = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
		assertEquals("com.wheatek.smart.ENTRY_SMART_LOCK", last.getAction());
		service.destroy();
	}

	private Activity open(int index) {
		return open(new Intent().putExtra("index", index));
	}

	private Activity open(Intent intent) {
		intent.setClass(mApp, FeaturesFragmentActivity.class);
		// setup() takes the activity through create, start and resume; idling then runs what those
		// steps posted.
		Activity activity = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void clickRow(Activity about, int position) {
		ListView list = (ListView) about.findViewById(R.id.about_content);
		// The row view comes from the adapter, and the position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the guide from the help intent; it must show the HTML made from the copied guide. */
	private void assertGuide(Intent help, String name, String heading) throws Exception {
		WebView view = (WebView) open(help).findViewById(R.id.wv_view);
		File html = new File(FILES, name + ".html");
		assertEquals("file://" + html.getPath(), shadowOf(view).getLastLoadedUrl());
		assertTrue(new File(FILES, name + ".docx").exists());
		assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains(heading));
	}

	/** Taps the smart lock button and gives the activity it asks the system to start, if any. */
	private Intent tapLock(Activity lock) {
		lock.findViewById(R.id.smart_lock).performClick();
		return shadowOf(mApp).getNextStartedActivity();
	}

	/** The server answers on loopj's threads and reaches the screen through the main looper. */
	private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s. The condition is checked before each sleep, so one
		// already met costs no wait.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void deleteGuides() {
		// Both languages' files are removed; File.delete() on a missing file just returns false.
		for (String name : new String[] { "instructions", "instructions_en" }) {
			new File(FILES, name + ".docx").delete();
			new File(FILES, name + ".html").delete();
		}
	}
}
