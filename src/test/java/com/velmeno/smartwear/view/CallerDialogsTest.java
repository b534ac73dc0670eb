/*
 * Opens FeaturesFragmentActivity at an index to show a screen, taps one of its rows to pop a wheel
 * dialog, turns the wheels with setCurrentItem, presses OK or Cancel, and reads the text the
 * screen shows afterwards. open builds the activity with the index extra and idles the main
 * looper. tap clicks and returns ShadowDialog.getLatestDialog, so the dialog a tap opens must be
 * the latest one shown. The reminder test also creates BtManagerService, after giving the shadow
 * Bluetooth adapter a headset proxy, before opening its screen, and destroys the service at the
 * end.
 */
package com.velmeno.smartwear.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The profile dialogs and the reminder dialog, opened from the screens that call them
 * (UserInfoSettingsFragment at index 4, ActivityReminderFragment at index 0).
 */
@RunWith(RobolectricTestRunner.class)
public class CallerDialogsTest {

	@Test
	public void birthdayDayWheelFollowsTheMonthAndOkReportsTheDate() {
		Activity profile = open(4);
		Dialog dialog = tap(profile, R.id.birthday_view);
		// the screen sets its date, 2015-8-1
		assertEquals(7, wheel(dialog, R.id.wheel2).getCurrentItem());
		// Item (current year − 2016) selects 2016, so item 0 is this year and the items count back
		// one year each.
		turn(dialog, R.id.wheel1, Calendar.getInstance().get(Calendar.YEAR) - 2016);
		// Months are zero-based: item 1 is February, just as item 7 above is August.
		turn(dialog, R.id.wheel2, 1);
		// February 2016 has 29 days: the day wheel wraps from its last day to the first
		turn(dialog, R.id.wheel3, 29);
		assertEquals(0, wheel(dialog, R.id.wheel3).getCurrentItem());
		// Item 28 is the 29th, the last day that February has.
		turn(dialog, R.id.wheel3, 28);
		dialog.findViewById(R.id.btn_ok).performClick();

		// Year, month and day are joined with dashes, with no zero padding.
		assertEquals("2016-2-29", text(profile, R.id.txt_date));
	}

	@Test
	public void heightUnitWheelSwitchesToFeetAndInches() {
		Activity profile = open(4);
		Dialog dialog = tap(profile, R.id.height_view);
		// Item 1 of the unit wheel switches the height to feet and inches.
		turn(dialog, R.id.wheel3, 1);
		// 175 cm is 5'9"; the feet wheel runs 3 to 7
		turn(dialog, R.id.wheel1, 3);
		dialog.findViewById(R.id.btn_ok).performClick();

		// Feet item 3 is 3 + 3 = 6 feet, while the inches stay at 9 from 5'9".
		assertEquals("6'9\"ft", text(profile, R.id.txt_height));
	}

	@Test
	public void weightUnitWheelSwitchesToPounds() {
		Activity profile = open(4);
		Dialog dialog = tap(profile, R.id.weight_view);
		// Item 1 of the unit wheel switches the weight to pounds, and the profile's weight is
		// shown as 143lb.
		turn(dialog, R.id.wheel2, 1);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("143lb", text(profile, R.id.txt_weight));

		dialog = tap(profile, R.id.weight_view);
		// the pounds wheel starts at 32 kg, 71 lb
		turn(dialog, R.id.wheel1, 0);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("71lb", text(profile, R.id.txt_weight));
	}

	@Test
	public void weightReopenedAfterCancelReportsWhatTheWheelShows() {
		Activity profile = open(4);
		// Read before the dialog opens; after a cancel, reopening and pressing OK must give this
		// same text and not the item 0 turned before the cancel.
		String shown = text(profile, R.id.txt_weight);
		Dialog dialog = tap(profile, R.id.weight_view);
		turn(dialog, R.id.wheel1, 0);
		dialog.findViewById(R.id.btn_cancel).performClick();

		dialog = tap(profile, R.id.weight_view);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(shown, text(profile, R.id.txt_weight));
	}

	@Test
	public void reminderOkReportsTheWheelTextAndCancelNothing() {
		// The screen asks the service for the band's name. The phone has its headset profile but no
		// band connected (Robolectric calls the profile listener within getProfileProxy).
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
				Shadow.newInstanceOf(BluetoothHeadset.class));
		// Only created, never started or bound; the screen's request for the band's name reaches
		// this instance.
		ServiceController<BtManagerService> service = Robolectric.buildService(BtManagerService.class).create();
		Activity reminder = open(0);
		Dialog dialog = tap(reminder, R.id.interval);
		// 30, 45, 60, ... minutes
		turn(dialog, R.id.wheel, 2);
		dialog.findViewById(R.id.btn_ok).performClick();

		dialog = tap(reminder, R.id.start);
		// Turned and then cancelled, so the start time must stay at what the screen set.
		turn(dialog, R.id.wheel, 3);
		dialog.findViewById(R.id.btn_cancel).performClick();

		assertEquals("60 min", text(reminder, R.id.txt_interval));
		assertEquals("09:00", text(reminder, R.id.txt_start));
		service.destroy();
	}

	private Activity open(int index) {
		// The index extra selects which screen the activity shows.
		Intent intent = new Intent().putExtra("index", index);
		Activity activity = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
		// Lets the screen's posted work finish before any row is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private Dialog tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Holds only while each tap opens a new dialog; a tap that opened none would return the
		// previous one.
		return ShadowDialog.getLatestDialog();
	}

	private WheelView wheel(Dialog dialog, int id) {
		return (WheelView) dialog.findViewById(id);
	}

	private void turn(Dialog dialog, int id, int item) {
		// Sets the item directly, without scrolling, which is enough for the dialog's listeners to
		// read it on OK.
		wheel(dialog, id).setCurrentItem(item);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
