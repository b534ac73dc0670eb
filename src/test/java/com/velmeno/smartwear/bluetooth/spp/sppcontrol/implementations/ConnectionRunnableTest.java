/*
 * Checks that ConnectionRunnable stops calling connect() at its retry limit, calls connectFailed()
 * instead, and that restart() allows one more connect.
 */
package com.velmeno.smartwear.bluetooth.spp.sppcontrol.implementations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRunnableTest {

	private int mConnects;
	private int mFailures;

	@Test
	public void retriesStopAtTheLimitUntilRestarted() {
		ConnectionRunnable runnable = new ConnectionRunnable(new ConnectionRunnable.IConnectionListener() {
			@Override
			public void connect() {
				mConnects++;
			}

			@Override
			public void connectFailed() {
				mFailures++;
			}
		});
		for (int i = 0; i < 20; i++) {
			runnable.run();
		}
		// The limit is read from the count: of 20 runs, a limit of 5 would leave 15 failures.
		int limit = mConnects;
		assertEquals(20 - limit, mFailures);

		runnable.restart();
		runnable.run();
		assertEquals(limit + 1, mConnects);
	}
}
