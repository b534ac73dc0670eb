package com.velmeno.smartwear.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the band's GAIA service (the Bluetooth chip side of the band), served through
 * ShadowBandDevice: register it with ShadowBandDevice.register(StandInGaia.GAIA_UUID, band).
 * Frames both ways are FF 01 flags len vendor(2) command(2) payload [checksum if flags bit 0].
 * It acknowledges each command (command | 0x8000, [status]), keeps the events the app registers
 * for and sends only those, and takes the firmware the way VMUpdate sends it: START_REQ [size],
 * DATA chunks, TRANSFER_COMPLETE_IND when all bytes are in, a reboot (the link closes) on the VM
 * upgrade disconnect after TRANSFER_COMPLETE_RES, and COMPLETE_IND on the first VM upgrade
 * connect after that reboot. Its state outlives a link, as the band's does.
 */
public class StandInGaia implements ShadowBandDevice.Endpoint {
	public static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

	private static final int VM_UPGRADE_CONNECT = 0x0640;
	private static final int VM_UPGRADE_DISCONNECT = 0x0641;
	private static final int VM_UPGRADE_CONTROL = 0x0642;
	private static final int REGISTER_NOTIFICATION = 0x4001;
	private static final int CANCEL_NOTIFICATION = 0x4002;
	private static final int EVENT_NOTIFICATION = 0x4003;
	private static final int EVENT_VMU_PACKET = 0x12;
	private static final int OP_START_REQ = 0x01;
	private static final int OP_DATA = 0x04;
	private static final int OP_TRANSFER_COMPLETE_IND = 0x0B;
	private static final int OP_TRANSFER_COMPLETE_RES = 0x0C;
	private static final int OP_COMPLETE_IND = 0x12;
	private static final int SUCCESS = 0;
	private static final int NOT_SUPPORTED = 1;

	private final Set<Integer> mEvents = new HashSet<Integer>();
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
	private int mSize;
	private boolean mRebootAllowed;
	private boolean mRebooted;

	/** The firmware bytes taken so far. */
	public synchronized byte[] getReceived() {
		return mReceived.toByteArray();
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		DataInputStream in = new DataInputStream(fromApp);
		byte[] header = new byte[8];
		try {
			boolean up = true;
			while (up) {
				in.readFully(header);
				byte[] payload = new byte[header[3] & 0xFF];
				in.readFully(payload);
				if ((header[2] & 0x01) != 0) {
					in.readByte();
				}
				int vendor = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
				int command = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
				up = answer(vendor, command, payload, toApp);
			}
		} finally {
			toApp.close();
		}
	}

	/** False when the band reboots, which ends the link. */
	private synchronized boolean answer(int vendor, int command, byte[] payload, OutputStream toApp) throws IOException {
		switch (command) {
			case REGISTER_NOTIFICATION:
				mEvents.add(payload[0] & 0xFF);
				send(toApp, vendor, command | 0x8000, SUCCESS);
				return true;
			case CANCEL_NOTIFICATION:
				mEvents.remove(payload[0] & 0xFF);
				send(toApp, vendor, command | 0x8000, SUCCESS);
				return true;
			case VM_UPGRADE_CONNECT:
				send(toApp, vendor, command | 0x8000, SUCCESS);
				if (mRebooted) {
					mRebooted = false;
					sendVmEvent(toApp, vendor, OP_COMPLETE_IND);
				}
				return true;
			case VM_UPGRADE_DISCONNECT:
				send(toApp, vendor, command | 0x8000, SUCCESS);
				if (mRebootAllowed) {
					mRebootAllowed = false;
					mRebooted = true;
					return false;
				}
				return true;
			case VM_UPGRADE_CONTROL:
				control(vendor, payload, toApp);
				return true;
			default:
				send(toApp, vendor, command | 0x8000, NOT_SUPPORTED);
				return true;
		}
	}

	private void control(int vendor, byte[] payload, OutputStream toApp) throws IOException {
		int ack = VM_UPGRADE_CONTROL | 0x8000;
		switch (payload[0]) {
			case OP_START_REQ:
				mSize = ((payload[1] & 0xFF) << 24) | ((payload[2] & 0xFF) << 16) | ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
				mReceived.reset();
				mRebootAllowed = false;
				send(toApp, vendor, ack, SUCCESS);
				break;
			case OP_DATA:
				mReceived.write(payload, 1, payload.length - 1);
				send(toApp, vendor, ack, SUCCESS);
				if (mReceived.size() == mSize) {
					sendVmEvent(toApp, vendor, OP_TRANSFER_COMPLETE_IND);
				}
				break;
			case OP_TRANSFER_COMPLETE_RES:
				mRebootAllowed = (mReceived.size() == mSize);
				send(toApp, vendor, ack, SUCCESS);
				break;
			default:
				send(toApp, vendor, ack, NOT_SUPPORTED);
				break;
		}
	}

	private void sendVmEvent(OutputStream toApp, int vendor, int opcode) throws IOException {
		if (mEvents.contains(EVENT_VMU_PACKET)) {
			send(toApp, vendor, EVENT_NOTIFICATION, EVENT_VMU_PACKET, opcode);
		}
	}

	private static void send(OutputStream toApp, int vendor, int command, int... payload) throws IOException {
		byte[] frame = new byte[8 + payload.length];
		frame[0] = (byte) 0xFF;
		frame[1] = 0x01;
		frame[3] = (byte) payload.length;
		frame[4] = (byte) (vendor >> 8);
		frame[5] = (byte) vendor;
		frame[6] = (byte) (command >> 8);
		frame[7] = (byte) command;
		for (int i = 0; i < payload.length; i++) {
			frame[8 + i] = (byte) payload[i];
		}
		toApp.write(frame);
		toApp.flush();
	}
}
