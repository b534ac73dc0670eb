package com.velmeno.smartwear.bluetooth.csr.gaia.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The GAIA link to the band over RFCOMM. Frames go both ways as
 * FF 01 flags len vendor(2) command(2) payload, with a checksum byte after the payload when
 * flags bit 0 is set. connect() works on a thread of its own, which then reads the device's
 * frames; the receive handler gets CONNECTED, each frame as a PACKET, an ERROR when the connect
 * fails and DISCONNECTED when an open link ends.
 */
public class GaiaLink {
	private static final String TAG = "GaiaLink";
	private static final int SOF = 0xFF;
	private static final int VERSION = 0x01;
	private static final int FLAG_CHECKSUM = 0x01;
	private static final int HEADER_SIZE = 8;

	public enum Message {
		PACKET,
		CONNECTED,
		ERROR,
		DISCONNECTED;

		public static Message valueOf(int what) {
			return (what < 0 || what >= values().length ? null : values()[what]);
		}
	}

	/** How the link reaches the device: RFCOMM to the GAIA service record. */
	public enum Transport {
		RFCOMM(UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5"));

		private final UUID mUuid;

		Transport(UUID uuid) {
			mUuid = uuid;
		}
	}

	private static GaiaLink mInstance;

	private Handler mReceiveHandler;
	private volatile BluetoothSocket mSocket;
	private volatile OutputStream mOutputStream;
	private volatile boolean mConnected = false;

	public static GaiaLink getInstance() {
		if (mInstance == null) {
			mInstance = new GaiaLink();
		}
		return mInstance;
	}

	private GaiaLink() {
	}

	public void setReceiveHandler(Handler handler) {
		mReceiveHandler = handler;
	}

	public Transport getTransport() {
		return Transport.RFCOMM;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void connect(final BluetoothDevice device, final Transport transport) {
		Log.d(TAG, "connect " + (device == null ? null : device.getAddress()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					if (device == null) {
						throw new IOException("no device");
					}
					socket = device.createRfcommSocketToServiceRecord(transport.mUuid);
					mSocket = socket;
					socket.connect();
					mOutputStream = socket.getOutputStream();
				} catch (IOException e) {
					Log.d(TAG, "connect failed: " + e.getMessage());
					close(socket);
					post(Message.ERROR, new GaiaError(GaiaError.Type.CONNECTION_FAILED));
					return;
				}
				mConnected = true;
				post(Message.CONNECTED, null);
				read(socket);
			}
		}, TAG).start();
	}

	/** Closes the link; the reader then posts DISCONNECTED. */
	public void disconnect() {
		Log.d(TAG, "disconnect");
		close(mSocket);
	}

	public void sendCommand(int vendor, int command, int... payload) {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			bytes[i] = (byte) payload[i];
		}
		sendCommand(vendor, command, bytes);
	}

	public void sendCommand(int vendor, int command, byte[] payload) {
		byte[] frame = new byte[HEADER_SIZE + payload.length];
		frame[0] = (byte) SOF;
		frame[1] = VERSION;
		frame[2] = 0;
		frame[3] = (byte) payload.length;
		frame[4] = (byte) (vendor >> 8);
		frame[5] = (byte) vendor;
		frame[6] = (byte) (command >> 8);
		frame[7] = (byte) command;
		System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
		OutputStream out = mOutputStream;
		if (out == null) {
			Log.d(TAG, "not connected, command " + command + " dropped");
			return;
		}
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			// The reader reports the loss of the link.
			Log.d(TAG, "send failed: " + e);
		}
	}

	public void registerNotification(Gaia.EventId event) {
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_REGISTER_NOTIFICATION, event.getId());
	}

	public void cancelNotification(Gaia.EventId event) {
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_CANCEL_NOTIFICATION, event.getId());
	}

	/** Reads frames until the link ends, then posts DISCONNECTED. */
	private void read(BluetoothSocket socket) {
		byte[] header = new byte[HEADER_SIZE];
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				in.readFully(header);
				byte[] payload = new byte[header[3] & 0xFF];
				in.readFully(payload);
				if ((header[2] & FLAG_CHECKSUM) != 0) {
					in.readByte();
				}
				int command = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
				post(Message.PACKET, new GaiaPacket(command, payload));
			}
		} catch (IOException e) {
			Log.d(TAG, "link ended: " + e);
		}
		mConnected = false;
		close(socket);
		post(Message.DISCONNECTED, null);
	}

	/** Closing the streams with the socket lets the device and the reader see the end at once. */
	private void close(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		if (socket == mSocket) {
			mSocket = null;
			mOutputStream = null;
		}
		try {
			socket.getOutputStream().close();
			socket.getInputStream().close();
			socket.close();
		} catch (IOException e) {
			Log.d(TAG, "close: " + e);
		}
	}

	private void post(Message message, Object obj) {
		mReceiveHandler.obtainMessage(message.ordinal(), obj).sendToTarget();
	}
}
