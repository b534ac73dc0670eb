/*
 * Drives GaiaLink, a shared singleton, against StandInGaia, which ShadowBandDevice serves for
 * GAIA_UUID, and checks each message the link posts to its receive handler. Every post is copied
 * into mMessages on the main looper. next() pumps that looper, takes the oldest message and checks
 * its kind, and the assert helpers build on it. Each command's acknowledgement must be read before
 * the next check, because messages are taken strictly in arrival order.
 */
package com.velmeno.smartwear.bluetooth.csr.gaia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.StandInGaia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandDevice.class)
public class GaiaLinkTest {
	/**
	 * Copies of every message the link posted, oldest first; next() removes them from the front.
	 */
	private final List<Message> mMessages = new ArrayList<Message>();
	private final StandInGaia mBand = new StandInGaia();
	/**
	 * GaiaLink is a singleton, so its state carries between tests; setUp gives it a new receive
	 * handler each time.
	 */
	private final GaiaLink mLink = GaiaLink.getInstance();
	private BluetoothDevice mDevice;

	@Before
	public void setUp() {
		// Registered before any connect, so the shadowed device can hand the socket for GAIA_UUID
		// to mBand.
		ShadowBandDevice.register(StandInGaia.GAIA_UUID, mBand);
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		mLink.setReceiveHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The copy is kept because the looper may recycle msg once handleMessage returns.
				mMessages.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void tearDown() {
		ShadowBandDevice.clear();
	}

	/**
	 * The VM upgrade as VMUpdate drives it (its opcodes: 0x01 START_REQ, 0x04 DATA, 0x0B
	 * TRANSFER_COMPLETE_IND, 0x0C TRANSFER_COMPLETE_RES, 0x12 COMPLETE_IND): acks, events, the
	 * band's reboot, the reconnect, and disconnect().
	 */
	@Test
	public void firmwareReachesTheBandAcrossItsReboot() throws Exception {
		byte[] file = new byte[3000];
		// A fixed seed gives the same 3000 bytes on every run.
		new Random(5).nextBytes(file);
		connect();
		// The length goes as its high and low bytes: 3000 >> 8 is 11 and 3000 & 0xFF is 184, since
		// 11 * 256 + 184 = 3000.
		command(Gaia.COMMAND_VM_UPGRADE_CONTROL, 0x01, 0, 0, 3000 >> 8, 3000 & 0xFF);
		// 3000 bytes in 240-byte steps give 12 full chunks and a last chunk of 120 bytes. Each
		// chunk gets one extra leading byte for the opcode, and each is acknowledged before the
		// next goes.
		for (int offset = 0; offset < file.length; offset += 240) {
			byte[] chunk = new byte[1 + Math.min(240, file.length - offset)];
			chunk[0] = 0x04;
			System.arraycopy(file, offset, chunk, 1, chunk.length - 1);
			mLink.sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_VM_UPGRADE_CONTROL, chunk);
			assertAck(Gaia.COMMAND_VM_UPGRADE_CONTROL);
		}
		assertVmEvent(0x0B);
		command(Gaia.COMMAND_VM_UPGRADE_CONTROL, 0x0C);
		command(Gaia.COMMAND_VM_UPGRADE_DISCONNECT);
		// The band drops the link for its reboot, so DISCONNECTED arrives without disconnect()
		// being called.
		next(GaiaLink.Message.DISCONNECTED);
		assertFalse(mLink.isConnected());
		assertArrayEquals(file, mBand.getReceived());

		// connect() registers for VMU_PACKET again, and the first message after that must be the
		// 0x12 event.
		connect();
		assertVmEvent(0x12);
		mLink.disconnect();
		next(GaiaLink.Message.DISCONNECTED);
	}

	@Test
	public void failedConnectPostsConnectionFailed() throws Exception {
		// A null device must fail at once with an ERROR message. After clear(), no service answers
		// on the real address, so that connect must fail the same way.
		mLink.connect(null, mLink.getTransport());
		assertConnectionFailed();
		ShadowBandDevice.clear();
		mLink.connect(mDevice, mLink.getTransport());
		assertConnectionFailed();
		assertFalse(mLink.isConnected());
	}

	private void connect() throws Exception {
		mLink.connect(mDevice, mLink.getTransport());
		next(GaiaLink.Message.CONNECTED);
		assertTrue(mLink.isConnected());
		// Registration comes after CONNECTED and before the upgrade connect, so VM events arrive
		// as EVENT_NOTIFICATION packets.
		mLink.registerNotification(Gaia.EventId.VMU_PACKET);
		assertAck(Gaia.COMMAND_REGISTER_NOTIFICATION);
		command(Gaia.COMMAND_VM_UPGRADE_CONNECT);
	}

	private void command(int command, int... payload) throws Exception {
		mLink.sendCommand(Gaia.VENDOR_CSR, command, payload);
		assertAck(command);
	}

	private void assertAck(int command) throws Exception {
		GaiaPacket packet = nextPacket();
		assertEquals(command, packet.getCommand());
		assertTrue(packet.isAcknowledgement());
		assertEquals(Gaia.Status.SUCCESS, packet.getStatus());
	}

	private void assertVmEvent(int opcode) throws Exception {
		GaiaPacket packet = nextPacket();
		assertEquals(Gaia.COMMAND_EVENT_NOTIFICATION, packet.getCommand());
		assertFalse(packet.isAcknowledgement());
		assertEquals(Gaia.EventId.VMU_PACKET, packet.getEvent());
		// The VM opcode is checked at payload index 1.
		assertEquals(opcode, packet.getPayload()[1]);
	}

	private void assertConnectionFailed() throws Exception {
		GaiaError error = (GaiaError) next(GaiaLink.Message.ERROR);
		assertEquals(GaiaError.Type.CONNECTION_FAILED, error.getType());
	}

	private GaiaPacket nextPacket() throws Exception {
		return (GaiaPacket) next(GaiaLink.Message.PACKET);
	}

	/** Waits up to 5 s for the link's next message, checks its kind and returns its obj. */
	private Object next(GaiaLink.Message expected) throws Exception {
		// Polls every 2 ms, running the main looper each time so posted messages are delivered,
		// until one arrives or 5 s pass.
		long end = System.currentTimeMillis() + 5000;
		while (mMessages.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		assertFalse("no message from the link", mMessages.isEmpty());
		Message msg = mMessages.remove(0);
		assertEquals(expected, GaiaLink.Message.valueOf(msg.what));
		return msg.obj;
	}
}
