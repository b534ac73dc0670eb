/*
 * Drives the profile, step target and share screens end to end under Robolectric, with data
 * reaching three places: the local BandServer's stored profile, the app's user row in DBAdapter,
 * and the height, weight and sport plan held by StandInBand. setUp clears the app's singletons,
 * starts the server with one account and writes its URL into the "smart_wear" preferences, and
 * this must happen before any screen or service is built. Most tests then call openMain, which
 * starts BtManagerService and the main screen and waits for the first sync to go quiet. They reach
 * each later screen by following the intent the app last started, through next(), which pauses the
 * screen below first. waitFor is the single pacing point: it advances the main looper and sleeps
 * for real, so background threads for the server and the band can answer.
 */
package com.velmeno.smartwear.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.SmartWearApplication;
import com.velmeno.smartwear.SmartWearMainActivity;
import com.velmeno.smartwear.TipsActivity;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.login.WheatekLoginActivity;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.stubs.BandServer;
import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.ShadowBandAdapter;
import com.velmeno.smartwear.stubs.StandInBand;
import com.velmeno.smartwear.stubs.StandInCropper;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * The profile, step target and share screens, opened as the app opens them (the main screen's right
 * menu, the first login, the day detail's share), with the band server and the stand-in band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBandDevice.class, ShadowBandAdapter.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileScreensTest {

	// Started in setUp and stopped in tearDown, so each test gets its own server and accounts.
	private BandServer mServer;
	// Only set by openMain; tests that skip it, such as the first-login test, never touch the
	// band.
	private StandInBand mBand;
	private Application mApp;
	// The id returned by addAccount: openMain stores it as the "userid" preference, and getProfile
	// uses it to read what the app sent.
	private int mUserId;
	// Null unless openMain ran, which is why tearDown checks it before destroying the service.
	private ServiceController<BtManagerService> mService;
	private ActivityController<SmartWearMainActivity> mMain;

	@Before
	public void setUp() throws Exception {
		// the app's singletons outlive the Application of an earlier test in this JVM
		ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
		// BtManager is cleared for the same reason, so the service built in openMain creates a
		// fresh instance on this test's Application.
		ReflectionHelpers.setStaticField(BtManager.class, "mInstance", null);
		mServer = new BandServer();
		mServer.start();
		// Profiles and step targets sent by the app land under this account, and every server
		// check reads them back through this id.
		mUserId = mServer.addAccount("ann@mail.com", "abc123");
		mApp = (Application) SmartWearApplication.getContext();
		// commit rather than apply writes the preference synchronously, so the first request of
		// any screen already sees this server's URL.
		prefs().edit().putString("server_url", mServer.getUrl()).commit();
	}

	@After
	public void tearDown() {
		if (mService != null) {
			// The disconnection reminder preference is set to 0 before destroy, so the service is
			// destroyed with that reminder off.
			prefs().edit().putInt("ble_disconnection_reminder", 0).commit();
			mService.destroy();
		}
		mServer.stop();
	}

	@Test
	public void profileFromTheRightMenuIsSentStoredPushedAndShownInTheHeader() throws Exception {
		openMain();
		// Row 0 of the right menu is the one that opens the profile screen.
		clickRightMenuRow(0);
		ActivityController<?> profile = next(mMain, FeaturesFragmentActivity.class);
		Activity screen = profile.get();
		// the profile Home stored from the server's answer
		waitFor("the stored profile", () -> "170cm".equals(text(screen, R.id.txt_height)));

		// Pressing Done while the nickname is empty only shows the toast: the server's profile is
		// still an empty JSON object, with length 0.
		screen.findViewById(R.id.btn_done).performClick();
		assertEquals(screen.getString(R.string.nick_name_empty_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(0, mServer.getProfile(mUserId).length());

		((EditText) screen.findViewById(R.id.edt_user_info)).setText("Ann");
		// Female ends up as "F" in the server profile and as "1" in the database row checked
		// below.
		screen.findViewById(R.id.img_female).performClick();
		// Each field opens a wheel dialog: pick turns the wheels of the latest dialog and ok
		// confirms it, so pick must come after the click and before ok.
		screen.findViewById(R.id.height_view).performClick();
		pick(R.id.wheel1, "180");
		ok();
		screen.findViewById(R.id.weight_view).performClick();
		pick(R.id.wheel1, "72");
		ok();
		screen.findViewById(R.id.birthday_view).performClick();
		// The birthday dialog holds year, month and day on wheels 1 to 3, and the result is
		// written without zero padding, as "1990-5-17".
		pick(R.id.wheel1, "1990");
		pick(R.id.wheel2, "5");
		pick(R.id.wheel3, "17");
		ok();
		assertEquals("180cm", text(screen, R.id.txt_height));
		assertEquals("72kg", text(screen, R.id.txt_weight));
		assertEquals("1990-5-17", text(screen, R.id.txt_date));

		screen.findViewById(R.id.btn_done).performClick();
		waitFor("the screen to close", screen::isFinishing);
		JSONObject stored = mServer.getProfile(mUserId);
		assertEquals("Ann", stored.getString("fullName"));
		assertEquals("F", stored.getString("sex"));
		assertEquals(180, stored.getInt("height"));
		assertEquals(72, stored.getInt("weight"));
		assertEquals("1990-5-17", stored.getString("birthday"));
		// The database keeps the same profile in its own shape: sex as "1", height and weight in
		// separate cm and kg columns, and the birth year alone in "year".
		ContentValues row = userRow();
		assertEquals("Ann", row.getAsString("nickname"));
		assertEquals("1", row.getAsString("sex"));
		assertEquals("180", row.getAsString("cm"));
		assertEquals("72", row.getAsString("kg"));
		assertEquals("1990", row.getAsString("year"));
		// Waiting until no packet is going as well keeps the later sport plan check from reading
		// the band while the profile push is still being sent.
		waitFor("the band to take the profile", () -> mBand.getHeight() == 180 && mBand.getWeight() == 72
				&& !BtManager.getInstance().isPacketGoing());
		// The plan of 10000 reaches the band together with the profile, even though this test
		// never changed the target.
		assertEquals(10000, mBand.getSportPlan());

		// The profile screen is paused and the main screen resumed, as the system does when the
		// user goes back, so the header reloads the new profile.
		profile.pause();
		mMain.resume();
		waitFor("the header", () -> "Ann".equals(((TextView) rightMenu().findViewById(R.id.nick_name)).getText().toString()));
		assertEquals(screen.getString(R.string.female), ((TextView) rightMenu().findViewById(R.id.user_sex)).getText().toString());
	}

	@Test
	public void feetInchesAndPoundsReachTheScreenTheServerAndTheBand() throws Exception {
		openMain();
		clickRightMenuRow(0);
		Activity screen = next(mMain, FeaturesFragmentActivity.class).get();
		waitFor("the stored profile", () -> "170cm".equals(text(screen, R.id.txt_height)));
		((EditText) screen.findViewById(R.id.edt_user_info)).setText("Bob");

		screen.findViewById(R.id.height_view).performClick();
		// The unit is picked first; then 5 and 11 are looked up on wheel1 and wheel2 as feet and
		// inches.
		pick(R.id.wheel3, screen.getString(R.string.height_ft_unit));
		pick(R.id.wheel1, "5");
		pick(R.id.wheel2, "11");
		ok();
		screen.findViewById(R.id.weight_view).performClick();
		pick(R.id.wheel2, screen.getString(R.string.weight_lb_unit));
		pick(R.id.wheel1, "161");
		ok();
		// The screen shows the imperial values as they were entered, with the unit as a suffix.
		assertEquals("5'11\"ft", text(screen, R.id.txt_height));
		assertEquals("161lb", text(screen, R.id.txt_weight));

		screen.findViewById(R.id.btn_done).performClick();
		waitFor("the screen to close", screen::isFinishing);
		// 71 in = 180.3 cm, 161 lb = 73.0 kg
		JSONObject stored = mServer.getProfile(mUserId);
		assertEquals(180, stored.getInt("height"));
		assertEquals(73, stored.getInt("weight"));
		ContentValues row = userRow();
		// height_type "1" records the feet-and-inches choice, and the inch and lb columns keep the
		// entered numbers, while the server gets whole centimetres and kilograms.
		assertEquals("1", row.getAsString("height_type"));
		assertEquals("11", row.getAsString("inch"));
		assertEquals("161", row.getAsString("lb"));
		// The band receives the same metric values as the server: 180 cm and 73 kg.
		waitFor("the band to take the profile", () -> mBand.getHeight() == 180 && mBand.getWeight() == 73);
	}

	@Test
	public void aPictureFromTheGalleryIsCroppedShownAndStoredWithTheProfile() throws Exception {
		openMain();
		clickRightMenuRow(0);
		ActivityController<?> profile = next(mMain, FeaturesFragmentActivity.class);
		Activity screen = profile.get();
		waitFor("the stored profile", () -> "170cm".equals(text(screen, R.id.txt_height)));
		((EditText) screen.findViewById(R.id.edt_user_info)).setText("Ann");

		// Tapping the portrait opens a list dialog, and the item at position 1 (with id 1) is the
		// one that starts the gallery.
		screen.findViewById(R.id.img_head_portrait).performClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(null, 1, 1);
		ShadowActivity host = shadowOf(screen);
		// The app asks for a picture with GET_CONTENT for a result, and the answer is a file URI
		// to a 300×200 all-red PNG.
		Intent gallery = host.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		host.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));
		// Once the picture arrives the app starts a CROP request, and StandInCropper.crop builds
		// the result the cropper would return for that intent.
		Intent crop = host.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		host.receiveResult(crop, Activity.RESULT_OK, StandInCropper.crop(screen, crop));
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_head_portrait)).getDrawable()).getBitmap();
		// The cropped avatar is exactly cut_out_pictures_width pixels wide, as read from the
		// dimension resource.
		int size = screen.getResources().getDimensionPixelSize(R.dimen.cut_out_pictures_width);
		assertEquals(size, shown.getWidth());
		// the round crop of the red picture: red in the middle, clear in the corner
		assertEquals(Color.RED, shown.getPixel(size / 2, size / 2));
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));

		screen.findViewById(R.id.btn_done).performClick();
		waitFor("the screen to close", screen::isFinishing);
		// The server gets the avatar as Base64, so decoding it and sampling the centre shows that
		// the cropped image, not the 300×200 original, was sent.
		byte[] sent = android.util.Base64.decode(mServer.getProfile(mUserId).getString("avatar"), android.util.Base64.DEFAULT);
		assertEquals(Color.RED, BitmapFactory.decodeByteArray(sent, 0, sent.length).getPixel(size / 2, size / 2));
		ContentValues row = userRow();
		// The "image" column holds encoded image bytes that BitmapFactory can read back.
		byte[] image = row.getAsByteArray("image");
		assertEquals(Color.RED, BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(size / 2, size / 2));
		profile.pause();
		mMain.resume();
		// The wait ends once the header's bitmap has the cropped width, which means the new avatar
		// has replaced whatever was shown before.
		waitFor("the header's avatar", () -> headerAvatar().getWidth() == size);
		assertEquals(Color.RED, headerAvatar().getPixel(size / 2, size / 2));
	}

	@Test
	public void targetFromTheRightMenuIsSentSavedAndPushed() throws Exception {
		openMain();
		// Row 1 of the right menu opens the step target screen.
		clickRightMenuRow(1);
		Activity screen = next(mMain, FeaturesFragmentActivity.class).get();
		// The OK button sits in the action bar's custom view and stays invisible until the target
		// changes.
		View ok = screen.getActionBar().getCustomView().findViewById(R.id.ok);
		assertEquals("10000", text(screen, R.id.txt_steps));
		assertEquals(View.INVISIBLE, ok.getVisibility());

		// the slider: a touch at 144 degrees, clockwise from the top, is 40 of 100
		View slider = screen.findViewById(R.id.settings_target_view);
		// The slider works out its centre while drawing, so a touch sent before any draw would be
		// measured from the wrong point.
		draw(screen);
		// At radius 100 the point is about 58.8 px right of and 80.9 px below the centre, since
		// cos 144° is about −0.81; that angle is 0.4 of a full turn, which the screen shows as
		// 8000 steps.
		double angle = Math.toRadians(144);
		touch(slider, (float) (slider.getWidth() / 2 + 100 * Math.sin(angle)),
				(float) (slider.getHeight() / 2 - 100 * Math.cos(angle)));
		assertEquals("8000", text(screen, R.id.txt_steps));
		assertEquals(View.VISIBLE, ok.getVisibility());
		// The three preset buttons set 5000, 10000 and 15000 regardless of where the slider was.
		screen.findViewById(R.id.img_sports_little).performClick();
		assertEquals("5000", text(screen, R.id.txt_steps));
		screen.findViewById(R.id.img_sports_normal).performClick();
		assertEquals("10000", text(screen, R.id.txt_steps));
		screen.findViewById(R.id.img_sports_more).performClick();
		assertEquals("15000", text(screen, R.id.txt_steps));

		ok.performClick();
		waitFor("the screen to close", screen::isFinishing);
		// The confirmed target is saved in two places: the server's "targetSteps" and the local
		// "steps_target" preference.
		assertEquals(15000, mServer.getProfile(mUserId).getInt("targetSteps"));
		assertEquals(15000, prefs().getInt("steps_target", 0));
		waitFor("the band to take the plan", () -> mBand.getSportPlan() == 15000);
		// the height and weight Home pushed (the server's profile) stay on the band
		assertEquals(170, mBand.getHeight());
		assertEquals(60, mBand.getWeight());
	}

	@Test
	public void firstLoginGoesFromProfileToTargetToTipsAndClosesTheLoginScreens() throws Exception {
		// The first login starts from the login screen without openMain, so no band service runs
		// and tearDown skips the service.
		ActivityController<WheatekLoginActivity> login = Robolectric.buildActivity(WheatekLoginActivity.class,
				new Intent(mApp, WheatekLoginActivity.class).putExtra("index", Utils.FRAGMENT_INDEX_LOGIN)).setup();
		((TextView) login.get().findViewById(R.id.edt_email)).setText("ann@mail.com");
		((TextView) login.get().findViewById(R.id.edt_set_pwd)).setText("abc123");
		login.get().findViewById(R.id.login_ok).performClick();
		// A successful login shows up as the app starting its next screen; that is the signal
		// waited for here.
		waitFor("the login", () -> shadowOf(mApp).peekNextStartedActivity() != null);

		ActivityController<?> profile = next(login, FeaturesFragmentActivity.class);
		Activity profileScreen = profile.get();
		// On the first login the profile screen shows 175cm, whereas the menu route in the other
		// tests shows the server's 170cm.
		assertEquals("175cm", text(profileScreen, R.id.txt_height));
		((EditText) profileScreen.findViewById(R.id.edt_user_info)).setText("Ann");
		profileScreen.findViewById(R.id.btn_done).performClick();
		waitFor("the target screen", () -> shadowOf(mApp).peekNextStartedActivity() != null);
		assertEquals("Ann", mServer.getProfile(mUserId).getString("fullName"));
		ContentValues row = userRow();
		assertEquals("175", row.getAsString("cm"));
		// In this flow Done keeps the profile screen open and starts the target screen (index 5)
		// on top of it.
		assertFalse(profileScreen.isFinishing());

		ActivityController<?> target = next(profile, FeaturesFragmentActivity.class);
		Activity targetScreen = target.get();
		assertEquals(5, targetScreen.getIntent().getIntExtra("index", -1));
		// OK is pressed without moving the slider, so the default of 10000 is what the server
		// receives.
		targetScreen.getActionBar().getCustomView().findViewById(R.id.ok).performClick();
		waitFor("the target screen to close", targetScreen::isFinishing);
		assertEquals(10000, mServer.getProfile(mUserId).getInt("targetSteps"));
		// The tips screen is started, and only after the looper runs do the profile and login
		// screens below it finish.
		Intent tips = shadowOf(mApp).getNextStartedActivity();
		assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(profileScreen.isFinishing());
		assertTrue(login.get().isFinishing());
	}

	@Test
	public void shareShowsTheDayAndSendsItsScreenshot() throws Exception {
		// Mounted external storage is needed for the share screenshot to be written to a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openMain();
		// the share screen as the day detail opens it for yesterday
		mMain.pause();
		Intent intent = new Intent(mApp, FeaturesFragmentActivity.class).putExtra("indexDay", -1).putExtra("index", 19);
		Activity screen = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
		// The expected totals are the sums of the band's WALK and RUN arrays from getSteps(1,
		// ...), the data the first sync copied into the app.
		int walk = Arrays.stream(mBand.getSteps(1, StandInBand.WALK)).sum();
		int run = Arrays.stream(mBand.getSteps(1, StandInBand.RUN)).sum();
		waitFor("the day's steps", () -> String.valueOf(walk + run).equals(text(screen, R.id.step_count_value)));
		// Distance and calories are computed with the app's own Utils formulas from the same
		// totals, so the test follows those formulas rather than fixed numbers.
		assertEquals(Utils.getDistance(walk + run) + " km", text(screen, R.id.step_distance_value));
		assertEquals((Utils.getWalkCalories(walk) + Utils.getRunCalories(run)) + " kcal", text(screen, R.id.step_cal_value));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// %1$tY/%1$tm/%1$td formats one calendar as a zero-padded year/month/day.
		assertEquals(String.format("%1$tY/%1$tm/%1$td", yesterday), text(screen, R.id.date));
		// the user has no profile yet: sex 0, male
		assertEquals(R.drawable.share_male, shadowOf(((ImageView) screen.findViewById(R.id.sex_img)).getDrawable()).getCreatedFromResId());

		// Share wraps an ACTION_SEND of image/jpeg in a chooser, and EXTRA_STREAM points at the
		// screenshot file.
		screen.findViewById(R.id.img_share).performClick();
		Intent chooser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		byte[] jpeg = Files.readAllBytes(shot.toPath());
		Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(image);
		// The JPEG being as wide as the decor view shows that the whole window was captured.
		assertEquals(screen.getWindow().getDecorView().getWidth(), image.getWidth());
	}

	private SharedPreferences prefs() {
		// The app's own private preference file; server URL, user id, sync time and step target
		// all live in it.
		return mApp.getSharedPreferences("smart_wear", Context.MODE_PRIVATE);
	}

	/** Signed in, the stand-in band connected: the main screen, once its first sync is done. */
	private void openMain() throws Exception {
		// Storing the user id is what makes the app treat itself as signed in.
		prefs().edit().putInt("userid", mUserId).commit();
		// the band takes the phone's time; Robolectric's clock starts in 1970
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// The band is installed before the service starts, so the service's scan can find it at
		// the default address.
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		Intent service = new Intent("com.android.action.BLUETOOTH_SERVICE").setPackage(mApp.getPackageName());
		// startCommand(0, 1) delivers one start with no flags and start id 1, on top of create.
		mService = Robolectric.buildService(BtManagerService.class, service).create().startCommand(0, 1);
		// setup takes the main screen through create, start and resume, which starts its first
		// sync.
		mMain = Robolectric.buildActivity(SmartWearMainActivity.class).setup();
		// done, and nothing sent to the band for a while (a second round may follow the first)
		int[] quiet = {0};
		// Each poll counts toward 20 in a row only if sync_time is set and no packet is going; any
		// busy poll resets the count to 0, so a second sync round restarts the wait.
		waitFor("the first sync", () -> {
			boolean idle = prefs().contains("sync_time") && !BtManager.getInstance().isPacketGoing();
			quiet[0] = idle ? quiet[0] + 1 : 0;
			return quiet[0] >= 20;
		});
		// Activities started during the sync are cleared, so next() sees only what the test itself
		// causes.
		shadowOf(mApp).clearNextStartedActivities();
	}

	private void clickRightMenuRow(int row) {
		ListView rows = (ListView) rightMenu().findViewById(R.id.user_settings_lsitview);
		// The child view at that position is passed along with position and id both set to the
		// row, which relies on the list having laid out its rows.
		rows.performItemClick(rows.getChildAt(row), row, row);
	}

	/** The right menu's fragment view (the sliding menu holds a second, unbound copy of its layout). */
	private View rightMenu() {
		return mMain.get().getSupportFragmentManager().findFragmentById(R.id.right_menu).getView();
	}

	/** The screen the app started last, built as the system would, once the one below has paused. */
	private ActivityController<?> next(ActivityController<?> below, Class<? extends Activity> type) {
		// Takes, and so removes, the last started intent and checks that it targets the expected
		// class before anything is built.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen below pauses before the new one is set up, in the order the system uses.
		below.pause();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Turns a wheel of the open dialog to the item with this text. */
	private void pick(int wheelId, String value) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WheelView wheel = (WheelView) dialog.findViewById(wheelId);
		// WheelView's items are reached through its private mViewAdapter by reflection, calling
		// getItemsCount and getItemText on it.
		Object adapter = ReflectionHelpers.getField(wheel, "mViewAdapter");
		int count = ReflectionHelpers.callInstanceMethod(adapter, "getItemsCount");
		int index = -1;
		for (int i = 0; i < count && index < 0; i++) {
			CharSequence item = ReflectionHelpers.callInstanceMethod(adapter, "getItemText",
					ReflectionHelpers.ClassParameter.from(int.class, i));
			// contentEquals compares the whole item text, so "5" does not match "15" or "150".
			if (value.contentEquals(item)) {
				index = i;
			}
		}
		// A value missing from the wheel fails here instead of leaving the wheel where it was.
		assertTrue(value + " on the wheel", index >= 0);
		wheel.setCurrentItem(index);
	}

	private void ok() {
		// Every wheel dialog confirms through a view with the id btn_ok.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	/** The user's row in the app's database. */
	private ContentValues userRow() {
		DBAdapter db = new DBAdapter(mApp).open();
		Cursor cursor = db.queryUserInfo();
		// Exactly one user row is required; none, or two after a duplicate insert, fails the test.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		ContentValues row = new ContentValues();
		// The row is copied into ContentValues so the cursor and database can be closed before the
		// caller reads it.
		DatabaseUtils.cursorRowToContentValues(cursor, row);
		cursor.close();
		db.close();
		return row;
	}

	private Bitmap headerAvatar() {
		return ((BitmapDrawable) ((ImageView) rightMenu().findViewById(R.id.img_head)).getDrawable()).getBitmap();
	}

	/** A red picture in the external storage, as a gallery holds it. */
	private File picture(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// The same file name is used on every call, so a second picture replaces the first.
		File file = new File(Environment.getExternalStorageDirectory(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so every pixel decodes back as exact red and the 100 quality
			// argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The screen as the phone shows it (the slider learns its centre when it is drawn). */
	private static void draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The decor view's laid-out size is used, so this works only after the activity has been
		// set up.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and then an up at the same point, 10 ms apart, acts as a tap; idling afterwards
		// runs whatever the view posted in response.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper and gives the band, the server and loopj's threads real time. */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds, each moving the looper clock on by 100 ms and sleeping 50 ms of real
		// time: about 15 s real and 30 s of looper time before giving up.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// The condition is checked once more after the loop, so a timeout fails with the given
		// description.
		assertTrue(what, done.getAsBoolean());
	}
}
