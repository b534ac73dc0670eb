/*
 * Checks that the one-wheel and two-wheel picker dialogs report the selected strings to their
 * listener only when OK is pressed, and that closing a dialog any other way reports nothing. Each
 * test sets the wheels straight to an index through turn, closes the dialog, shows it again and
 * compares what the listener gathered in mResults. Because JUnit builds a new instance for each
 * test, mResults starts empty every time.
 */
package com.velmeno.smartwear.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;

import com.velmeno.smartwear.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelDialogTest {
	private Activity mActivity;
	private List<String> mResults = new ArrayList<String>();

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(Activity.class);
	}

	@Test
	public void oneWheelOkReportsTheWheelTextAndCancelNothing() {
		OneWheelDialog dialog = new OneWheelDialog(mActivity);
		dialog.setTitle("Interval");
		dialog.setValueList(new ArrayList<String>(Arrays.asList("15", "30", "45")));
		// With the list 15, 30, 45, the check after Cancel expects index 1, which is where "30"
		// sits.
		dialog.setValue(30);
		dialog.setListener(new OneWheelDialog.onResultListener() {
			@Override
			public void onResult(String value) {
				mResults.add(value);
			}
		});

		dialog.show();
		turn(dialog, R.id.wheel1, 2);
		// Cancel must neither report a result nor keep the turn to index 2. When the dialog is
		// shown again, the wheel is expected back at index 1.
		dialog.findViewById(R.id.btn_cancel).performClick();
		dialog.show();
		assertEquals(1, ((WheelView) dialog.findViewById(R.id.wheel1)).getCurrentItem());
		turn(dialog, R.id.wheel1, 2);
		dialog.findViewById(R.id.btn_ok).performClick();

		// Only the OK after the second turn is recorded: index 2 of 15, 30, 45 gives "45".
		assertEquals(Arrays.asList("45"), mResults);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void twoWheelOkReportsBothValuesAndCancelNothing() {
		TwoWheelDialog dialog = new TwoWheelDialog(mActivity);
		dialog.setTitle("Alarm");
		dialog.setValueOneList(new ArrayList<String>(Arrays.asList("6", "7", "8")));
		dialog.setValueTwoList(new ArrayList<String>(Arrays.asList("0", "15", "30")));
		dialog.setOneValue(7);
		dialog.setTwoValue(0);
		dialog.setListener(new TwoWheelDialog.DialogValueListener() {
			@Override
			public void onDialogValueResult(String value1, String value2) {
				mResults.add(value1 + ":" + value2);
			}
		});

		dialog.show();
		turn(dialog, R.id.wheel1, 0);
		// A click on the dialog's outer layout is expected to report nothing, since mResults later
		// holds only one entry.
		dialog.findViewById(R.id.dialog_layout).performClick();
		dialog.show();
		turn(dialog, R.id.wheel1, 2);
		turn(dialog, R.id.wheel2, 2);
		dialog.findViewById(R.id.btn_ok).performClick();

		// Index 2 of 6, 7, 8 and index 2 of 0, 15, 30, joined with a colon by the listener above,
		// give "8:30".
		assertEquals(Arrays.asList("8:30"), mResults);
	}

	/**
	 * The wheel's index is set directly, with no touch input, so these tests check only how the
	 * dialogs pick up and report the current items.
	 */
	private void turn(Dialog dialog, int wheelId, int item) {
		((WheelView) dialog.findViewById(wheelId)).setCurrentItem(item);
	}
}
