/*
 * Checks DBTaskUtils against the Robolectric application's database: inserted steps come back
 * field by field, and a second sleep insert for the same day still leaves two rows. Every task
 * reports to the shared mListener, which records each onTaskResult code in mResults. The tests
 * pass their own tag strings as the first argument, and those same strings come back as the codes,
 * so the order of results can be asserted. Each call waits for the previous result before the next
 * one is made.
 */
package com.velmeno.smartwear.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBTaskUtilsTest {
	/**
	 * Holds the reported codes in arrival order; the tests compare its toString() with the
	 * expected tag sequence.
	 */
	private final List<String> mResults = new ArrayList<String>();
	/**
	 * onTaskPrepare is ignored; only results are counted.
	 */
	private final DBEventListener mListener = new DBEventListener() {
		@Override
		public void onTaskPrepare() {
		}

		@Override
		public void onTaskResult(String errorCode) {
			mResults.add(errorCode);
		}
	};

	/** A day's walk and run half hours, as HomeFragment stores them after a sync and reads them back. */
	@Test
	public void insertedDayOfStepsIsQueriedBack() throws Exception {
		// A static field, set before any task runs; both tests set the same value.
		Utils.mSerialNumber = "SWB1001A7DDA7113";
		// The day's millis, used both as every row's date and as the query key.
		long day = Utils.getTimeMilliss("20261216");
		List<StepsInfo> steps = new ArrayList<StepsInfo>();
		steps.add(steps(day, 2, 14, 240));
		steps.add(steps(day, 2, 15, 310));
		steps.add(steps(day, 1, 36, 900));
		DBTaskUtils db = new DBTaskUtils(RuntimeEnvironment.getApplication());

		db.insertSteps("insert_steps", steps, -1, mListener);
		waitForResults(1);
		List<StepsInfo> stored = new ArrayList<StepsInfo>();
		// QUERY_ONE_DAY_STEPS together with day selects the rows inserted for that date.
		db.querySteps("query_steps", stored, day, DBEventListener.QUERY_ONE_DAY_STEPS, mListener);
		waitForResults(2);

		assertEquals("[insert_steps, query_steps]", mResults.toString());
		assertEquals(3, stored.size());
		// Rows are compared index by index, so the query must return them in insertion order.
		for (int i = 0; i < 3; i++) {
			assertEquals(day, stored.get(i).getDate());
			assertEquals(steps.get(i).getSportsType(), stored.get(i).getSportsType());
			assertEquals(steps.get(i).getStartTime(), stored.get(i).getStartTime());
			assertEquals(steps.get(i).getEndTime(), stored.get(i).getEndTime());
			assertEquals(steps.get(i).getSteps(), stored.get(i).getSteps());
		}
	}

	/** A night synced a second time, on a day without steps, replaces the first sync's rows. */
	@Test
	public void sleepSyncedAgainReplacesTheDaysSleep() throws Exception {
		Utils.mSerialNumber = "SWB1001A7DDA7113";
		long day = Utils.getTimeMilliss("20261215");
		List<SleepInfo> night = new ArrayList<SleepInfo>();
		night.add(sleep(day, 0, 1380, 1439));
		night.add(sleep(day, 1, 1440, 1800));
		DBTaskUtils db = new DBTaskUtils(RuntimeEnvironment.getApplication());

		db.insertSleep("insert_sleep", night, day, mListener);
		waitForResults(1);
		// The same list for the same day, so a second sync could duplicate rows.
		db.insertSleep("insert_sleep", night, day, mListener);
		waitForResults(2);
		List<SleepInfo> stored = new ArrayList<SleepInfo>();
		db.querySleep("query_sleep", stored, day, mListener);
		waitForResults(3);

		assertEquals("[insert_sleep, insert_sleep, query_sleep]", mResults.toString());
		// Two rows rather than four: the second insert replaced the first sync's rows.
		assertEquals(2, stored.size());
	}

	private static SleepInfo sleep(long day, int index, int start, int end) {
		SleepInfo info = new SleepInfo();
		info.setDate(day);
		info.setSleepIndex(index);
		info.setStartTime(start);
		info.setEndTime(end);
		return info;
	}

	private static StepsInfo steps(long day, int sportsType, int halfHour, int count) {
		StepsInfo info = new StepsInfo();
		info.setDate(day);
		// Half hour 14 gives start 420 and end 449, half hour 36 gives 1080 to 1109.
		info.setStartTime(halfHour * 30);
		info.setEndTime(halfHour * 30 + 29);
		info.setSportsType(sportsType);
		info.setSteps(count);
		return info;
	}

	/** The tasks work on a background thread and report on the main looper. */
	private void waitForResults(int count) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s; the sleep comes first to give the background
		// thread time before the looper is idled.
		for (int i = 0; i < 500 && mResults.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked after the loop, because it also ends when time runs out.
		if (mResults.size() < count) {
			fail("timed out");
		}
	}
}
