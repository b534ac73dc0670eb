package com.velmeno.smartwear.bluetooth.csr.gaia.library;

/**
 * One GAIA frame from the device: its command and payload. getCommand() leaves out the
 * acknowledgement bit, so an acknowledgement answers to the command it acknowledges.
 */
public class GaiaPacket {
	private final int mCommand;
	private final byte[] mPayload;

	GaiaPacket(int command, byte[] payload) {
		mCommand = command;
		mPayload = payload;
	}

	public int getCommand() {
		return mCommand & ~Gaia.ACK_MASK;
	}

	public boolean isAcknowledgement() {
		return (mCommand & Gaia.ACK_MASK) != 0;
	}

	public byte[] getPayload() {
		return mPayload;
	}

	/** The status an acknowledgement carries in its first payload byte. */
	public Gaia.Status getStatus() {
		return Gaia.Status.valueOf(mPayload.length > 0 ? mPayload[0] & 0xFF : -1);
	}

	/** The event an event notification carries in its first payload byte. */
	public Gaia.EventId getEvent() {
		return Gaia.EventId.valueOf(mPayload.length > 0 ? mPayload[0] & 0xFF : -1);
	}
}
