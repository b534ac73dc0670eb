/*
 * Runs SppLink, a shared singleton, against StandInBand or a band behaviour registered on
 * ShadowBandDevice, and checks the LinkMessage kinds and SppPacket frames it posts. The receive
 * handler records every kind in mEvents and every non-null obj in mPackets. When mProtocol is set,
 * PACKET payloads also reach SppProtocol, so one test can run a full device sync end to end. Each
 * test waits through waitUntil, which pumps the main looper, and tearDown disconnects the link so
 * the next test starts unconnected.
 */
package com.velmeno.smartwear.bluetooth.spp.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velmeno.smartwear.bluetooth.spp.library.SppLink.LinkMessage;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.SppProtocol;
import com.velmeno.smartwear.bluetooth.spp.sppcontrol.SppProtocol.ProtocolMessage;
import com.velmeno.smartwear.stubs.ShadowBandDevice;
import com.velmeno.smartwear.stubs.StandInBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandDevice.class)
public class SppLinkTest {

	/**
	 * Kinds of every posted message in arrival order, with duplicates kept so that counts can be
	 * asserted.
	 */
	private final List<LinkMessage> mEvents = new ArrayList<LinkMessage>();
	private final List<SppPacket> mPackets = new ArrayList<SppPacket>();
	/** when set, PACKETs go on to it, as SppControl passes them */
	private SppProtocol mProtocol;
	private SppLink mLink;
	private StandInBand mBand;

	@Before
	public void setUp() {
		mBand = StandInBand.install(StandInBand.DEFAULT_ADDRESS);
		mLink = SppLink.getInstance();
		mLink.setReceiveHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				LinkMessage message = LinkMessage.valueOf(msg.what);
				mEvents.add(message);
				// Every non-null obj is cast to SppPacket, so a message carrying anything else
				// would throw inside the handler.
				if (msg.obj != null) {
					mPackets.add((SppPacket) msg.obj);
				}
				if (message == LinkMessage.PACKET && mProtocol != null) {
					mProtocol.handleProtocolData(((SppPacket) msg.obj).getPayload());
				}
			}
		});
	}

	@After
	public void tearDown() {
		// The link is a singleton; without this, a connection would carry into the next test.
		mLink.disconnect();
		ShadowBandDevice.clear();
	}

	@Test
	public void syncGetsOneAnswerForEachFrameFromTheBand() throws Exception {
		mProtocol = SppProtocol.getInstance();
		mProtocol.setSppLink(mLink);
		final List<ProtocolMessage> results = new ArrayList<ProtocolMessage>();
		mProtocol.setReceiveHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(ProtocolMessage.valueOf(msg.what));
			}
		});
		connect();

		mProtocol.syncDeviceInfo();
		waitUntil(() -> results.contains(ProtocolMessage.PACKET_COMPLETE));

		assertFalse(results.contains(ProtocolMessage.PACKET_FAIL));
		// Exactly 54 PACKET messages must be posted during the sync, one for each frame the band
		// answered.
		assertEquals(54, Collections.frequency(mEvents, LinkMessage.PACKET));
		assertEquals(mBand.getFirmwareVersion(), mProtocol.getDeviceFirmwareVersion());
		assertArrayEquals(mBand.getSteps(14, StandInBand.RUN), mProtocol.getSportCollectionInfo(14, 1).getSteps());
		Alarm alarm = mProtocol.getWorkAlarm(0);
		// The alarm is formatted as the band reports it: hour 8, minute 15, repeat 0x05 and title
		// Gym give "08:15 05 Gym".
		assertEquals(mBand.getAlarm(0), String.format("%02d:%02d %02x %s",
				alarm.getHour(), alarm.getMin(), alarm.getRepeatDay(), alarm.getTitle()));
	}

	@Test
	public void framesAreCutFromTheStreamByTheirLength() throws Exception {
		final byte[] battery = {2, 0, 5, 0, 7, 0, 85};
		final byte[] upgrade = {3, 0, 5, 0, 2, 5, 2};
		ShadowBandDevice.register(StandInBand.SPP_UUID, (fromApp, toApp) -> {
			// Only the first 3 bytes of the first frame go out at first; the 100 ms pause lets the
			// app read them alone.
			toApp.write(battery, 0, 3);
			toApp.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The rest of the first frame and the whole second frame follow in one write. The link
			// must therefore both join a split frame and split two joined ones.
			byte[] rest = new byte[battery.length - 3 + upgrade.length];
			System.arraycopy(battery, 3, rest, 0, battery.length - 3);
			System.arraycopy(upgrade, 0, rest, battery.length - 3, upgrade.length);
			toApp.write(rest);
			toApp.flush();
			// hold the link until the app closes it
			fromApp.read();
		});
		connect();

		waitUntil(() -> mPackets.size() == 2);
		// Event 0 is the CONNECTED that connect() waited for, so the two frames are events 1 and
		// 2, and the second is posted as UPGRADE.
		assertEquals(LinkMessage.PACKET, mEvents.get(1));
		assertArrayEquals(battery, mPackets.get(0).getPayload());
		assertEquals(LinkMessage.UPGRADE, mEvents.get(2));
		assertArrayEquals(upgrade, mPackets.get(1).getPayload());
	}

	@Test
	public void failedConnectPostsDisconnected() throws Exception {
		// A null device must end in DISCONNECTED.
		mLink.connect(null);
		waitUntil(() -> mEvents.contains(LinkMessage.DISCONNECTED));

		// Cleared so the second wait cannot pass on the first failure's DISCONNECTED. With no
		// service registered, connecting the real device must fail too, without ever posting
		// CONNECTED.
		mEvents.clear();
		ShadowBandDevice.clear();
		mLink.connect(mBand.getDevice());
		waitUntil(() -> mEvents.contains(LinkMessage.DISCONNECTED));
		assertFalse(mEvents.contains(LinkMessage.CONNECTED));
		assertFalse(mLink.isConnected());
	}

	@Test
	public void droppedLinkPostsDisconnected() throws Exception {
		connect();

		// The band side closes the link, and the link must notice this on its own and post
		// DISCONNECTED.
		mBand.dropLink();
		waitUntil(() -> mEvents.contains(LinkMessage.DISCONNECTED));
		assertFalse(mLink.isConnected());
	}

	private void connect() throws InterruptedException {
		mLink.connect(mBand.getDevice());
		waitUntil(() -> mEvents.contains(LinkMessage.CONNECTED));
	}

	/** Runs the main looper until the condition holds, for at most about thirty seconds. */
	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked after each idle and before each sleep, so a condition already
		// met returns after one idle with no sleep.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
