package com.velmeno.smartwear.bluetooth.spp.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The SPP link to the band: one RFCOMM socket, opened on a thread of its own, whose byte stream is
 * cut into frames by their length field. Each frame is posted to the receive handler as one
 * SppPacket (UPGRADE for object 0x0502, PACKET for every other), and the end of the link, or a
 * failed connect, as DISCONNECTED.
 */
public class SppLink {

	public enum LinkMessage {
		CONNECTED,
		DISCONNECTED,
		PACKET,
		UPGRADE;

		public static LinkMessage valueOf(int what) {
			return ((what < 0) || (what >= values().length)) ? null : values()[what];
		}
	}

	private static final String TAG = "SppLink";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** type, flag and the two length bytes; the length counts every byte after the first two */
	private static final int HEADER_SIZE = 4;
	private static final int OBJECT_SYSTEM_UPGRADE = 0x0502;

	private static SppLink mInstance;

	public static SppLink getInstance() {
		if (mInstance == null) {
			mInstance = new SppLink();
		}
		return mInstance;
	}

	private Handler mReceiveHandler;
	/** the socket of the current link; whoever clears it posts DISCONNECTED */
	private BluetoothSocket mSocket;
	/** set while the link is up */
	private OutputStream mOutputStream;

	private SppLink() {
	}

	public void setReceiveHandler(Handler handler) {
		mReceiveHandler = handler;
	}

	public synchronized boolean isConnected() {
		return mOutputStream != null;
	}

	public void connect(final BluetoothDevice device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runLink(device);
			}
		}, TAG).start();
	}

	/** Closes the link; DISCONNECTED follows, also when no link was up. */
	public void disconnect() {
		synchronized (this) {
			closeLink();
		}
		post(LinkMessage.DISCONNECTED, null);
	}

	/** Writes the bytes as given, before it returns. */
	public void sendSppData(byte[] data) {
		OutputStream out;
		synchronized (this) {
			out = mOutputStream;
		}
		if (out == null) {
			Log.d(TAG, "[sendSppData] not connected");
			return;
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			Log.d(TAG, "[sendSppData] " + e.getMessage());
		}
	}

	/** Connects, posts CONNECTED, then reads frames until the link ends. */
	private void runLink(BluetoothDevice device) {
		BluetoothSocket socket = null;
		try {
			if (device == null) {
				throw new IOException("no device");
			}
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				mSocket = socket;
			}
			socket.connect();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			synchronized (this) {
				if (mSocket != socket) {
					throw new IOException("disconnected while connecting");
				}
				mOutputStream = socket.getOutputStream();
			}
			Log.d(TAG, "[connect] connected to " + device.getAddress());
			post(LinkMessage.CONNECTED, null);

			byte[] header = new byte[HEADER_SIZE];
			while (true) {
				in.readFully(header);
				int len = (header[2] & 0xFF) + ((header[3] & 0xFF) << 8);
				byte[] frame = new byte[len + 2];
				System.arraycopy(header, 0, frame, 0, HEADER_SIZE);
				in.readFully(frame, HEADER_SIZE, frame.length - HEADER_SIZE);
				int object = frame.length > 5 ? (frame[4] & 0xFF) + ((frame[5] & 0xFF) << 8) : -1;
				post(object == OBJECT_SYSTEM_UPGRADE ? LinkMessage.UPGRADE : LinkMessage.PACKET,
						new SppPacket(frame, frame.length));
			}
		} catch (IOException e) {
			Log.d(TAG, "[runLink] link ended: " + e.getMessage());
		}
		boolean current;
		synchronized (this) {
			// a socket that is no longer the current one was closed by disconnect(), which told
			current = (mSocket == socket);
			if (current) {
				closeLink();
			}
		}
		if (current) {
			post(LinkMessage.DISCONNECTED, null);
		}
	}

	/** Called holding the lock. The output stream is closed too, so the far end sees the end. */
	private void closeLink() {
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "[closeLink] " + e.getMessage());
		}
		mSocket = null;
		mOutputStream = null;
	}

	private void post(LinkMessage message, SppPacket packet) {
		mReceiveHandler.obtainMessage(message.ordinal(), packet).sendToTarget();
	}
}
