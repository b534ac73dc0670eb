/*
 * Checks that Robolectric starts the manifest's application class, so
 * SmartWearApplication.getContext gives the running application with the app's package name.
 */
package com.velmeno.smartwear;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartWearApplicationTest {

	@Test
	public void manifestStartsTheApplicationThatUtilsReads() {
		assertEquals(RuntimeEnvironment.getApplication(), SmartWearApplication.getContext());
		assertEquals("com.velmeno.smartwear", SmartWearApplication.getContext().getPackageName());
	}
}
