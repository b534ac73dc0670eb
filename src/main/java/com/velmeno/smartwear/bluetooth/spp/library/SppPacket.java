package com.velmeno.smartwear.bluetooth.spp.library;

/**
 * One SPP frame. The bytes are copied when the packet is made, since SmartDeviceRequest reuses its
 * buffer, and getPayload() hands out a new array of exactly len bytes.
 */
public class SppPacket {
	private final byte[] mData;

	public SppPacket(byte[] buf, int len) {
		mData = new byte[len];
		System.arraycopy(buf, 0, mData, 0, len);
	}

	public byte[] getPayload() {
		return mData.clone();
	}
}
