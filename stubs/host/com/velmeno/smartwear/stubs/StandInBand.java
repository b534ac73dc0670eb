package com.velmeno.smartwear.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Stands in for the band (the watch itself can't be had here), its SPP side. install() makes it the
 * connected HEADSET device of Robolectric's Bluetooth adapter and serves its SPP UUID through
 * ShadowBandDevice, so the app's SppLink reaches it (tests and the start need
 * {@code @Config(shadows = ShadowBandDevice.class)}). It reads the app's frames
 * ([type][flag][len lo][len hi][obj lo][obj hi][payload], len = frame length - 2) and answers each
 * with one frame from its own state: device info, battery, the five work-alarm slots, person info
 * and plan, flip and brightness, date/time and language, 15 days of walk and run steps per half
 * hour; sets are applied and echoed. It takes the MCU firmware upgrade frames. On request it pushes
 * the battery and find-phone auto-reports, and drops the link. Tests read back what it was sent through its getters.
 */
public class StandInBand implements ShadowBandDevice.Endpoint {

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String DEFAULT_ADDRESS = "00:1A:7D:DA:71:13";

	private static final int TYPE_REPORT = 1;
	private static final int TYPE_QUERY = 2;
	private static final int TYPE_SET = 3;
	private static final int FLAG_OK = 0;
	private static final int FLAG_ORDER_ERROR = 3;

	private static final int OBJECT_WORK_ALARM = 0x0105;
	private static final int OBJECT_BATTERY_CHARGING = 0x0302;
	private static final int OBJECT_QUERY_PHONE = 0x0330;
	private static final int OBJECT_FACTORY_RESET = 0x0501;
	private static final int OBJECT_UPGRADE = 0x0502;

	public static final int RUN = 1;
	public static final int WALK = 2;
	private static final int DAYS = 15;
	private static final int HALF_HOURS = 48;
	private static final int ALARM_SLOTS = 5;
	private static final int ALARM_SIZE = 36;
	private static final int UPGRADE_START = 1;
	private static final int UPGRADE_NEXT = 2;
	private static final int UPGRADE_RESEND = 3;
	private static final int UPGRADE_DONE = 4;
	private static final int UPGRADE_CHUNK_SIZE = 119;
	private static final int UPGRADE_FRAME_SIZE = 9 + UPGRADE_CHUNK_SIZE;

	private final String mAddress;
	private BluetoothDevice mDevice;
	/** the app's side of the current link, null while there is none */
	private OutputStream mToApp;

	private final String mFirmwareVersion = "V1.0.3";
	private final boolean mSales = true;
	private int mBattery = 80;
	private byte[] mDateTime;
	private String mLanguage;
	private byte[][] mAlarms;
	private String mName;
	private int mWeight;
	private int mHeight;
	private int mSportPlan;
	private boolean mFlip;
	private int mBrightness;
	/** [day index, 0 = today][RUN or WALK][half hour] */
	private final int[][][] mSteps = new int[DAYS][3][HALF_HOURS];
	private int mFindPhoneResponses = 0;
	/** the MCU image chunks of the upgrade under way, and the image of the last finished one */
	private final ByteArrayOutputStream mMcuReceived = new ByteArrayOutputStream();
	private byte[] mMcuFirmware = new byte[0];

	public StandInBand(String address) {
		mAddress = address;
		Calendar now = Calendar.getInstance();
		int weekDay = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
		mDateTime = new byte[] {bcd(now.get(Calendar.YEAR) / 100), bcd(now.get(Calendar.YEAR) % 100),
				bcd(now.get(Calendar.MONTH) + 1), bcd(now.get(Calendar.DAY_OF_MONTH)),
				bcd(now.get(Calendar.HOUR_OF_DAY)), bcd(now.get(Calendar.MINUTE)),
				bcd(now.get(Calendar.SECOND)), bcd(weekDay)};
		for (int day = 0; day < DAYS; day++) {
			// walking from 07:00 to 22:00, a run in the evening
			for (int half = 14; half < 44; half++) {
				mSteps[day][WALK][half] = 60 + (day * 37 + half * 53) % 240;
			}
			mSteps[day][RUN][36 + day % 3] = 900 + day * 20;
			mSteps[day][RUN][37 + day % 3] = 700 - day * 10;
		}
		resetSettings();
	}

	/**
	 * Puts a band at the address in place: a bonded device of the enabled default adapter, connected
	 * as its HEADSET profile, serving the SPP UUID. Call before the app's service is created.
	 */
	public static StandInBand install(String address) {
		StandInBand band = new StandInBand(address);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		band.mDevice = adapter.getRemoteDevice(address);
		shadowAdapter.setBondedDevices(Collections.singleton(band.mDevice));
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		ShadowBluetoothHeadset shadowHeadset = Shadow.extract(headset);
		shadowHeadset.addConnectedDevice(band.mDevice);
		shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowAdapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		ShadowBandDevice.register(SPP_UUID, band);
		return band;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	@Override
	public synchronized void open(OutputStream toApp) {
		mToApp = toApp;
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		DataInputStream in = new DataInputStream(fromApp);
		byte[] header = new byte[4];
		try {
			while (true) {
				in.readFully(header);
				int len = (header[2] & 0xFF) + ((header[3] & 0xFF) << 8);
				byte[] frame = Arrays.copyOf(header, len + 2);
				in.readFully(frame, 4, len - 2);
				receive(frame);
			}
		} finally {
			synchronized (this) {
				if (mToApp == toApp) {
					mToApp = null;
				}
			}
			toApp.close();
		}
	}

	/** One answer for each frame the app sends. */
	private synchronized void receive(byte[] frame) throws IOException {
		int type = frame[0];
		int object = (frame[4] & 0xFF) + ((frame[5] & 0xFF) << 8);
		byte[] payload = Arrays.copyOfRange(frame, 6, frame.length);
		if (object == OBJECT_UPGRADE) {
			handleUpgradeFrame(frame);
			return;
		}
		if (type == TYPE_QUERY) {
			byte[] data = stateOf(object, payload);
			send(type, data == null ? FLAG_ORDER_ERROR : FLAG_OK, object, data == null ? payload : data);
		} else if (type == TYPE_SET) {
			apply(object, payload);
			send(type, FLAG_OK, object, payload);
		} else if (type == TYPE_REPORT && object == OBJECT_QUERY_PHONE) {
			// the phone was found: the report is over
			mFindPhoneResponses++;
			send(TYPE_REPORT, FLAG_OK, OBJECT_QUERY_PHONE, new byte[] {0});
		} else {
			send(type, FLAG_ORDER_ERROR, object, payload);
		}
	}

	/**
	 * The MCU firmware upgrade of SppUpgrade (object 0x0502): state frames 03 FF 05 00 02 05 nn and
	 * 128-byte data frames 03 FF 7E 00 02 05 02|03 crcLo crcHi + 119 bytes, the CRC-16/XMODEM of
	 * the 119. The band answers 03 00 05 00 02 05 nn: the start (state 1) with 1, a data frame with
	 * 2 (next) or, when its CRC is wrong, 3 (send it again), the end of the file (state 4) with 4
	 * (done); the other states (reboot, fail, complete) go unanswered. The frames carry no size and
	 * the last one is filled up with what the phone's buffer held before, so the band takes the
	 * image's size from the image: its first 4 bytes, little-endian (the stand-in's image format;
	 * the app passes the file on as it is).
	 */
	protected void handleUpgradeFrame(byte[] frame) throws IOException {
		int state = frame[6];
		if (frame.length == UPGRADE_FRAME_SIZE) {
			int crc = (frame[7] & 0xFF) + ((frame[8] & 0xFF) << 8);
			if (crc == crc16(frame, 9, UPGRADE_CHUNK_SIZE)) {
				mMcuReceived.write(frame, 9, UPGRADE_CHUNK_SIZE);
				send(TYPE_SET, FLAG_OK, OBJECT_UPGRADE, new byte[] {UPGRADE_NEXT});
			} else {
				send(TYPE_SET, FLAG_OK, OBJECT_UPGRADE, new byte[] {UPGRADE_RESEND});
			}
		} else if (state == UPGRADE_START) {
			mMcuReceived.reset();
			send(TYPE_SET, FLAG_OK, OBJECT_UPGRADE, new byte[] {UPGRADE_START});
		} else if (state == UPGRADE_DONE) {
			byte[] image = mMcuReceived.toByteArray();
			int size = image.length < 4 ? 0 : (image[0] & 0xFF) + ((image[1] & 0xFF) << 8)
					+ ((image[2] & 0xFF) << 16) + ((image[3] & 0xFF) << 24);
			mMcuFirmware = Arrays.copyOf(image, Math.min(size, image.length));
			send(TYPE_SET, FLAG_OK, OBJECT_UPGRADE, new byte[] {UPGRADE_DONE});
		}
	}

	/** CRC-16/XMODEM: polynomial 0x1021, initial value 0, bits in from the top. */
	private static int crc16(byte[] bytes, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	/** The answer payload of a query, or null for an object the band doesn't know. */
	private byte[] stateOf(int object, byte[] request) {
		switch (object) {
		case 0x0002:
			return ascii("Velmeno", 32);
		case 0x0003:
			return new byte[] {1};
		case 0x0004:
			return ascii("SW-B1", 32);
		case 0x0005:
			return ascii("SWB1" + mAddress.replace(":", ""), 32);
		case 0x0006:
			return ascii(mAddress, 20);
		case 0x0007:
			return new byte[] {(byte) mBattery};
		case 0x0008:
			return ascii(mFirmwareVersion, 32);
		case 0x000A:
			return ascii("1.2", 20);
		case 0x000B:
			return ascii("velmeno", 32);
		case 0x000C:
			return ascii("swb1", 32);
		case 0x000D:
			return new byte[] {(byte) (mSales ? 1 : 0)};
		case 0x0105:
		case 0x0106:
		case 0x0107:
		case 0x0108:
		case 0x0109:
			return mAlarms[object - OBJECT_WORK_ALARM].clone();
		case 0x0120:
			return new byte[] {(byte) (mSportPlan >> 8), (byte) mSportPlan};
		case 0x0130:
			return mDateTime.clone();
		case 0x0131:
			return ascii(mLanguage, 20);
		case 0x0140:
			return utf16(mName, 32);
		case 0x0141:
			return new byte[] {(byte) mWeight};
		case 0x0142:
			return new byte[] {(byte) mHeight};
		case 0x0150:
			return new byte[] {(byte) (mFlip ? 1 : 0)};
		case 0x0151:
			return new byte[] {(byte) mBrightness};
		case 0x0201:
			return steps(request[0], request[1]);
		default:
			return null;
		}
	}

	/** [index, type, CC YY MM DD of the band's date minus index days, 48 x u16BE steps] */
	private byte[] steps(int index, int type) {
		if (index < 0 || index >= DAYS || (type != RUN && type != WALK)) {
			return null;
		}
		Calendar day = new GregorianCalendar(number(mDateTime[0]) * 100 + number(mDateTime[1]),
				number(mDateTime[2]) - 1, number(mDateTime[3]));
		day.add(Calendar.DAY_OF_MONTH, -index);
		byte[] data = new byte[6 + 2 * HALF_HOURS];
		data[0] = (byte) index;
		data[1] = (byte) type;
		data[2] = bcd(day.get(Calendar.YEAR) / 100);
		data[3] = bcd(day.get(Calendar.YEAR) % 100);
		data[4] = bcd(day.get(Calendar.MONTH) + 1);
		data[5] = bcd(day.get(Calendar.DAY_OF_MONTH));
		for (int half = 0; half < HALF_HOURS; half++) {
			data[6 + 2 * half] = (byte) (mSteps[index][type][half] >> 8);
			data[7 + 2 * half] = (byte) mSteps[index][type][half];
		}
		return data;
	}

	/** Applies a set; objects the band keeps no state for are only echoed. */
	private void apply(int object, byte[] payload) {
		switch (object) {
		case 0x0105:
		case 0x0106:
		case 0x0107:
		case 0x0108:
		case 0x0109:
			setAlarm(payload);
			break;
		case 0x0120:
			mSportPlan = ((payload[0] & 0xFF) << 8) + (payload[1] & 0xFF);
			break;
		case 0x0130:
			mDateTime = Arrays.copyOf(payload, 8);
			break;
		case 0x0131:
			mLanguage = asciiString(payload);
			break;
		case 0x0140:
			mName = utf16String(payload);
			break;
		case 0x0141:
			mWeight = payload[0] & 0xFF;
			break;
		case 0x0142:
			mHeight = payload[0] & 0xFF;
			break;
		case 0x0150:
			mFlip = payload[0] == 1;
			break;
		case 0x0151:
			mBrightness = payload[0] & 0xFF;
			break;
		case OBJECT_FACTORY_RESET:
			resetSettings();
			break;
		default:
			break;
		}
	}

	/**
	 * [flag, hour BCD, min BCD, repeat, title]: flag 1 opens the alarm at that time (in its slot, or
	 * the first free one), flag 0 clears the slot holding that time.
	 */
	private void setAlarm(byte[] payload) {
		int slot = -1;
		for (int i = 0; i < ALARM_SLOTS && slot < 0; i++) {
			if (mAlarms[i][0] != 0 && mAlarms[i][1] == payload[1] && mAlarms[i][2] == payload[2]) {
				slot = i;
			}
		}
		if (payload[0] == 0) {
			if (slot >= 0) {
				mAlarms[slot] = new byte[ALARM_SIZE];
			}
			return;
		}
		for (int i = 0; i < ALARM_SLOTS && slot < 0; i++) {
			if (mAlarms[i][0] == 0) {
				slot = i;
			}
		}
		if (slot >= 0) {
			mAlarms[slot] = Arrays.copyOf(payload, ALARM_SIZE);
		}
	}

	private void resetSettings() {
		mAlarms = new byte[ALARM_SLOTS][ALARM_SIZE];
		byte[] title = utf16("Work", 32);
		mAlarms[0][0] = 1;
		mAlarms[0][1] = bcd(7);
		mAlarms[0][2] = bcd(30);
		mAlarms[0][3] = 0x1F;
		System.arraycopy(title, 0, mAlarms[0], 4, title.length);
		mLanguage = "en_US";
		mName = "";
		mWeight = 65;
		mHeight = 170;
		mSportPlan = 8000;
		mFlip = true;
		mBrightness = 3;
	}

	/** Pushes the battery auto-report 01 00 06 00 02 03 level charging. */
	public synchronized void pushBattery(int level, boolean charging) throws IOException {
		mBattery = level;
		send(TYPE_REPORT, FLAG_OK, OBJECT_BATTERY_CHARGING, new byte[] {(byte) level, (byte) (charging ? 1 : 0)});
	}

	/** Pushes the find-phone auto-report 01 00 05 00 30 03 01; the app's response is counted. */
	public synchronized void pushFindPhone() throws IOException {
		send(TYPE_REPORT, FLAG_OK, OBJECT_QUERY_PHONE, new byte[] {1});
	}

	/** Drops the link, as a band going out of range: the app reads the end of the stream. */
	public synchronized void dropLink() throws IOException {
		if (mToApp != null) {
			mToApp.close();
			mToApp = null;
		}
	}

	private void send(int type, int flag, int object, byte[] data) throws IOException {
		if (mToApp == null) {
			throw new IllegalStateException("the app has no link to the band");
		}
		byte[] frame = new byte[6 + data.length];
		int len = frame.length - 2;
		frame[0] = (byte) type;
		frame[1] = (byte) flag;
		frame[2] = (byte) len;
		frame[3] = (byte) (len >> 8);
		frame[4] = (byte) object;
		frame[5] = (byte) (object >> 8);
		System.arraycopy(data, 0, frame, 6, data.length);
		mToApp.write(frame);
		mToApp.flush();
	}

	/* What the band holds, for tests */

	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public synchronized int[] getSteps(int index, int type) {
		return mSteps[index][type].clone();
	}

	/** "HH:MM repeat(hex) title" of a work-alarm slot 0-4, or null when it is empty. */
	public synchronized String getAlarm(int slot) {
		byte[] alarm = mAlarms[slot];
		if (alarm[0] == 0) {
			return null;
		}
		return String.format("%02d:%02d %02x %s", number(alarm[1]), number(alarm[2]), alarm[3],
				utf16String(Arrays.copyOfRange(alarm, 4, ALARM_SIZE)));
	}

	public synchronized int getWeight() {
		return mWeight;
	}

	public synchronized int getHeight() {
		return mHeight;
	}

	public synchronized int getSportPlan() {
		return mSportPlan;
	}

	public synchronized boolean isFlipOn() {
		return mFlip;
	}

	public synchronized int getBrightness() {
		return mBrightness;
	}

	public synchronized int getFindPhoneResponses() {
		return mFindPhoneResponses;
	}

	/** The MCU image of the last finished upgrade, trimmed to its size. */
	public synchronized byte[] getMcuFirmware() {
		return mMcuFirmware.clone();
	}

	/* Encodings */

	private static byte bcd(int number) {
		return (byte) ((number / 10 << 4) + number % 10);
	}

	private static int number(byte bcd) {
		return (bcd >> 4 & 0x0F) * 10 + (bcd & 0x0F);
	}

	private static byte[] ascii(String text, int size) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), size);
	}

	private static String asciiString(byte[] bytes) {
		int end = 0;
		while (end < bytes.length && bytes[end] != 0 && bytes[end] != (byte) 0xFF) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.US_ASCII);
	}

	private static byte[] utf16(String text, int size) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_16BE), size);
	}

	private static String utf16String(byte[] bytes) {
		int end = 0;
		while (end + 1 < bytes.length && (bytes[end] != 0 || bytes[end + 1] != 0)) {
			end += 2;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_16BE);
	}
}
