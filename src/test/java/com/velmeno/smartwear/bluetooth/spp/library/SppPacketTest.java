/*
 * Checks that SppPacket copies the first len bytes, 5 of 8 here, and that neither the source array
 * nor a returned payload can change it afterwards.
 */
package com.velmeno.smartwear.bluetooth.spp.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SppPacketTest {

	@Test
	public void payloadIsACopyOfExactlyLenBytes() {
		byte[] buf = {1, 2, 3, 4, 5, 0, 0, 0};
		SppPacket packet = new SppPacket(buf, 5);
		buf[0] = 9;
		byte[] payload = packet.getPayload();
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, payload);
		payload[1] = 7;
		assertEquals(2, packet.getPayload()[1]);
	}
}
