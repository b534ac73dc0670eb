/*
 * Decodes answer frames from the device and hands their contents to a Callbacks listener.
 * handleAnswerData checks a frame's type, length field and flag, reads the little-endian order
 * code and payload, and passes the payload to one of the *ToSaveData decoders chosen by type and
 * order. Each decoder builds a String, Alarm, RtcTime, Pedometer or int and posts it to mHandler.
 * The order code is the message's what, with 0x1000 added for data returned by a set answer, and
 * for settings orders arg1 is 2 for a query and 3 for a set. AnswerHandler unpacks each message
 * and calls the matching Callbacks method on the handler's thread.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.RtcTime;

import java.io.UnsupportedEncodingException;

public class SmartDeviceAnswer {
	private static final String TAG = "SmartDeviceAnswer";
	private static final boolean DEBUG = false;
	/**
	 * Set once in the constructor and only called from AnswerHandler.handleMessage, so every
	 * callback runs on the handler's thread.
	 */
	private Callbacks mCallbacks;
	/**
	 * Mask that turns a signed byte into its unsigned value: (byte) 0xC8 & 0xFF gives 200 rather
	 * than -56. It is used for the length and order fields, the plan and step words, weight,
	 * height and brightness.
	 */
	private static final int UNSIGNED_CONVERSION = 0xFF;

	/**
	 * Handler's no-argument constructor binds to the Looper of the thread that runs this field
	 * initializer. This object must therefore be built on a thread with a Looper, and all
	 * callbacks later run on that thread.
	 */
	private Handler mHandler = new AnswerHandler();

	public SmartDeviceAnswer(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	/* query answers, arg1 = 2 marks a query */
	private void answerQueryManufacturer(String manufacturer) {
		// Removing any queued message with the same what first means only the newest answer is
		// delivered when several answers for one order arrive before the handler runs. Every
		// answer method below follows the same pattern.
		mHandler.removeMessages(0x0002);
		mHandler.obtainMessage(0x0002, manufacturer).sendToTarget();
	}

	private void answerQueryCategory(String category) {
		mHandler.removeMessages(0x0003);
		mHandler.obtainMessage(0x0003, category).sendToTarget();
	}

	private void answerQueryModel(String model) {
		mHandler.removeMessages(0x0004);
		mHandler.obtainMessage(0x0004, model).sendToTarget();
	}

	private void answerQuerySerialNumber(String sn) {
		mHandler.removeMessages(0x0005);
		mHandler.obtainMessage(0x0005, sn).sendToTarget();
	}

	private void answerQueryBtAddress(String addr) {
		mHandler.removeMessages(0x0006);
		mHandler.obtainMessage(0x0006, addr).sendToTarget();
	}

	private void answerQueryBatteryLevel(String level) {
		mHandler.removeMessages(0x0007);
		mHandler.obtainMessage(0x0007, level).sendToTarget();
	}

	private void answerQueryFirmwareVersion(String version) {
		mHandler.removeMessages(0x0008);
		mHandler.obtainMessage(0x0008, version).sendToTarget();
	}

	private void answerQueryTotalCapability(String total) {
		mHandler.removeMessages(0x0009);
		mHandler.obtainMessage(0x0009, total).sendToTarget();
	}

	private void answerQueryProcotolVersion(String version) {
		mHandler.removeMessages(0x000A);
		mHandler.obtainMessage(0x000A, version).sendToTarget();
	}

	private void answerQueryCustomBand(String band) {
		mHandler.removeMessages(0x000B);
		mHandler.obtainMessage(0x000B, band).sendToTarget();
	}

	private void answerQueryCustomModel(String model) {
		mHandler.removeMessages(0x000C);
		mHandler.obtainMessage(0x000C, model).sendToTarget();
	}

	private void answerQuerySalesStatistics(boolean sales) {
		mHandler.removeMessages(0x000D);
		// arg1 is 0 here, and the handler reads only arg2 for 0x000D.
		mHandler.obtainMessage(0x000D, 0, sales ? 1 : 0).sendToTarget();
	}

	private void answerQueryPermissions(boolean enabled, int handlerOffset) {
		// handlerOffset is 0 for a direct query answer and 0x1000 when a set answer's data is
		// passed on, giving what 0x0101 or 0x1101. In both cases arg1 is 2, so the handler calls
		// the query callback.
		mHandler.removeMessages(handlerOffset + 0x0101);
		mHandler.obtainMessage(handlerOffset + 0x0101, 2, enabled ? 1 : 0).sendToTarget();
	}

	private void answerQueryPermissionsCode(String code, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0102);
		mHandler.obtainMessage(handlerOffset + 0x0102, 2, 0, code).sendToTarget();
	}

	private void answerQuerySedentaryAlarm(Alarm alarm, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0103);
		mHandler.obtainMessage(handlerOffset + 0x0103, 2, 0, alarm).sendToTarget();
	}

	private void answerQuerySmartAlarm(Alarm alarm, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0104);
		mHandler.obtainMessage(handlerOffset + 0x0104, 2, 0, alarm).sendToTarget();
	}

	private void answerQueryWorkAlarm(int arrayID, Alarm alarm, int handlerOffset) {
		// arrayID is 0 to 4, so what runs from 0x0105 to 0x0109, or from 0x1105 to 0x1109 with the
		// offset. The handler gets arrayID back by subtracting both again.
		mHandler.removeMessages(arrayID + 0x0105 + handlerOffset);
		mHandler.obtainMessage(arrayID + 0x0105 + handlerOffset, 2, 0, alarm).sendToTarget();
	}

	private void answerQueryDisconnectAlarm(boolean enabled, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0110);
		mHandler.obtainMessage(handlerOffset + 0x0110, 2, enabled ? 0x01 : 0x00).sendToTarget();
	}

	private void answerQuerySportPlan(int plan, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0120);
		// plan is a 16-bit value from 0 to 65535 and travels in arg2.
		mHandler.obtainMessage(handlerOffset + 0x0120, 2, plan).sendToTarget();
	}

	private void answerQuerySleepPlan(int plan, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0121);
		mHandler.obtainMessage(handlerOffset + 0x0121, 2, plan).sendToTarget();
	}

	private void answerQueryDateTime(RtcTime time, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0130);
		mHandler.obtainMessage(handlerOffset + 0x0130, 2, 0, time).sendToTarget();
	}

	private void answerQueryLanguage(String language, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0131);
		mHandler.obtainMessage(handlerOffset + 0x0131, 2, 0, language).sendToTarget();
	}

	private void answerQueryPersonalName(String name, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0140);
		mHandler.obtainMessage(handlerOffset + 0x0140, 2, 0, name).sendToTarget();
	}

	private void answerQueryPersonalWeight(int weight, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0141);
		mHandler.obtainMessage(handlerOffset + 0x0141, 2, weight).sendToTarget();
	}

	private void answerQueryPersonalHeight(int height, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0142);
		mHandler.obtainMessage(handlerOffset + 0x0142, 2, height).sendToTarget();
	}

	private void answerQueryFlipWristTurnOnScreen(boolean isFlipped, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0150);
		mHandler.obtainMessage(handlerOffset + 0x0150, 2, isFlipped ? 1 : 0).sendToTarget();
	}

	private void answerQueryBrightnessLevel(int level, int handlerOffset) {
		mHandler.removeMessages(handlerOffset + 0x0151);
		mHandler.obtainMessage(handlerOffset + 0x0151, 2, level).sendToTarget();
	}

	/* set answers, arg1 = 3 marks a set */
	private void answerSetPermissions(boolean isSuccessful) {
		// Set answers use the bare order code as what, the same code a direct query answer for
		// that order uses. So this removeMessages also drops a queued query answer for the same
		// order, and a later query answer drops a queued set answer. The handler tells the two
		// apart by arg1.
		mHandler.removeMessages(0x0101);
		mHandler.obtainMessage(0x0101, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetPermissionsCode(boolean isSuccessful) {
		mHandler.removeMessages(0x0102);
		mHandler.obtainMessage(0x0102, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetSedentaryAlarm(boolean isSuccessful) {
		mHandler.removeMessages(0x0103);
		mHandler.obtainMessage(0x0103, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetSmartAlarm(boolean isSuccessful) {
		mHandler.removeMessages(0x0104);
		mHandler.obtainMessage(0x0104, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetWorkAlarm(int arrayID, boolean isSuccessful) {
		// arrayID is 0 to 4 as in answerQueryWorkAlarm, but no offset is ever added, so set
		// results always land on 0x0105 to 0x0109.
		mHandler.removeMessages(arrayID + 0x0105);
		mHandler.obtainMessage(arrayID + 0x0105, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetDisconnectAlarm(boolean isSuccessful) {
		mHandler.removeMessages(0x0110);
		mHandler.obtainMessage(0x0110, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetSportPlan(boolean isSuccessful) {
		mHandler.removeMessages(0x0120);
		mHandler.obtainMessage(0x0120, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetSleepPlan(boolean isSuccessful) {
		mHandler.removeMessages(0x0121);
		mHandler.obtainMessage(0x0121, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetDateTime(boolean isSuccessful) {
		mHandler.removeMessages(0x0130);
		mHandler.obtainMessage(0x0130, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetLanguage(boolean isSuccessful) {
		mHandler.removeMessages(0x0131);
		mHandler.obtainMessage(0x0131, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetPersonalName(boolean isSuccessful) {
		mHandler.removeMessages(0x0140);
		mHandler.obtainMessage(0x0140, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetPersonalWeight(boolean isSuccessful) {
		mHandler.removeMessages(0x0141);
		mHandler.obtainMessage(0x0141, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetPersonalHeight(boolean isSuccessful) {
		mHandler.removeMessages(0x0142);
		mHandler.obtainMessage(0x0142, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetFlipWristTurnOnScreen(boolean isSuccessful) {
		mHandler.removeMessages(0x0150);
		mHandler.obtainMessage(0x0150, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerSetBrightnessLevel(boolean isSuccessful) {
		mHandler.removeMessages(0x0151);
		mHandler.obtainMessage(0x0151, 3, isSuccessful ? 1 : 0).sendToTarget();
	}

	/* collection answers */
	private void answerCollectionSport(Pedometer info) {
		mHandler.removeMessages(0x0201);
		mHandler.obtainMessage(0x0201, info).sendToTarget();
	}

	private void answerCollectionSleep(String info) {
		mHandler.removeMessages(0x0202);
		mHandler.obtainMessage(0x0202, info).sendToTarget();
	}

	/* auto report answers */
	private void answerAutoReportDischarge(boolean isDischarged) {
		mHandler.removeMessages(0x0301);
		// Auto-report, push and system answers put 0 in arg1 and the boolean in arg2, since these
		// orders have no separate query and set forms to tell apart.
		mHandler.obtainMessage(0x0301, 0, isDischarged ? 1 : 0).sendToTarget();
	}

	private void answerAutoReportBatteryCharging(int batteryPercentage, boolean isCharging) {
		mHandler.removeMessages(0x0302);
		// Here arg1 is the battery percentage, not an order type. It is the raw signed byte, so a
		// reading above 127 arrives negative.
		mHandler.obtainMessage(0x0302, batteryPercentage, isCharging ? 1 : 0).sendToTarget();
	}

	private void answerAutoReportSportPlanFinish(boolean isFinished) {
		mHandler.removeMessages(0x0310);
		mHandler.obtainMessage(0x0310, 0, isFinished ? 1 : 0).sendToTarget();
	}

	private void answerAutoReportHeadsetLeave(boolean isLeft) {
		mHandler.removeMessages(0x0320);
		mHandler.obtainMessage(0x0320, 0, isLeft ? 1 : 0).sendToTarget();
	}

	private void answerAutoReportQueryPhone(boolean isQuery) {
		mHandler.removeMessages(0x0330);
		mHandler.obtainMessage(0x0330, 0, isQuery ? 1 : 0).sendToTarget();
	}

	private void answerAutoReportCapture(boolean isCapture) {
		mHandler.removeMessages(0x0331);
		mHandler.obtainMessage(0x0331, 0, isCapture ? 1 : 0).sendToTarget();
	}

	/* push answers */
	private void answerPushCallState(boolean isSuccessful) {
		mHandler.removeMessages(0x0401);
		mHandler.obtainMessage(0x0401, 0, isSuccessful ? 1 : 0).sendToTarget();
	}

	private void answerPushNewMessage(boolean isSuccessful) {
		mHandler.removeMessages(0x0402);
		mHandler.obtainMessage(0x0402, 0, isSuccessful ? 1 : 0).sendToTarget();
	}

	/* system answers */
	private void answerFactoryReset(boolean isSuccessful) {
		mHandler.removeMessages(0x0501);
		mHandler.obtainMessage(0x0501, 0, isSuccessful ? 1 : 0).sendToTarget();
	}


	// Frame: [0] type, [1] flag, [2..3] length (LE), [4..5] order (LE), [6..] data
	public boolean handleAnswerData(byte[] answerData, int length) {
		// Only types 1, 2 and 3 are accepted, and any other type is logged and dropped. The type
		// byte is read before any length check, so answerData must hold at least one byte. The
		// method returns true for every frame except type-1 frames, which return
		// reportAnswerToSaveData's result.
		byte orderType = answerData[0];
		if (orderType != 1 && orderType != 2 && orderType != 3) {
			Log.e(TAG, "Illegal order!!!!!!!!");
			return true;
		}

		// flag 0 means success, 3 an order error
		int answerFlag = answerData[1];

		// A frame needs six header bytes plus at least one payload byte. Requiring length to be
		// within the buffer keeps the arraycopy below in bounds.
		if (length < 7 || length > answerData.length) {
			Log.e(TAG, "Illegal data, do not handler!!!!!!!!");
			return true;
		}

		// Little-endian 16-bit length: bytes 0x08, 0x00 give 8.
		int lenData = (answerData[2] & UNSIGNED_CONVERSION)
				+ ((answerData[3] & UNSIGNED_CONVERSION) << 8);

		// The length field counts every byte after type and flag, so a 10-byte frame must carry 8.
		// A mismatch drops the frame.
		if (lenData != length - 2) {
			Log.e(TAG, "Transmission of data is error!!!!!!!!");
			return true;
		}

		// The payload is what remains after type, flag, two length bytes and two order bytes. For
		// length 10 that is 4 bytes starting at index 6, and never fewer than one byte, given the
		// check above.
		int objectLength = length - 2 - 2 - 2;
		byte[] objectData = new byte[objectLength];

		// The order code is also little-endian: bytes 0x01, 0x03 give 0x0301.
		int order = (answerData[4] & UNSIGNED_CONVERSION)
				+ ((answerData[5] & UNSIGNED_CONVERSION) << 8);
		System.arraycopy(answerData, 6, objectData, 0, objectLength);

		// Only flag 3 drops the frame, and only after parsing. Other flag values go on, and for
		// type 3 the raw flag byte becomes the success value, where 0 means success.
		if (answerFlag == 3) {
			Log.e(TAG, "receive order number error: " + Integer.toHexString(order));
			return true;
		}

		// Query and collection orders do not overlap, so at most one decoder runs. An unknown
		// order only sets answerFlag to 3 so that it is logged below.
		if (orderType == 2) {
			if (isQueryAnswer(order)) {
				queryAnswerToSaveData(order, objectData);
			} else if (isCollectionAnswer(order)) {
				collectionAnswerToSaveData(order, objectData);
			} else {
				answerFlag = 3;
			}

		} else if (orderType == 3) {
			if (isSetAnswer(order)) {

				// a set answer reports its result, then passes the returned data on as a read
				// under the 0x1000 offset
				settingsAnswerToSaveData(order, answerData[1]);
				// The set message is posted before the query message, so the listener sees the set
				// callback first and then, if the payload decodes, the query callback with the
				// returned data.
				queryAnswerToSaveData(order, objectData, 0x1000);

			} else if (isPushAnswer(order)) {
				pushAnswerToSaveData(order, answerData[1]);
			} else if (isSystemAnswer(order)) {
				systemAnswerToSaveData(order, answerData[1]);
			} else {
				answerFlag = 3;
			}

		} else if (orderType == 1) {
			// The report result is returned directly. Any order other than a query-phone report
			// whose payload byte is not 0x01 gives false, including unknown type-1 orders, which
			// are not logged.
			boolean isSearchPeripheral = false;
			if (isAutoReportAnswer(order)) {
				isSearchPeripheral = reportAnswerToSaveData(order, objectData);
			}
			return isSearchPeripheral;
		}

		if (answerFlag == 3) {
			Log.e(TAG, "handler order number error: " + Integer.toHexString(order));
		}

		return true;
	}

	/**
	 * Query orders cover the device-info codes 0x0002 to 0x000D plus every settings code. The
	 * settings codes 0x0101 to 0x0151 also appear in isSetAnswer, and the frame type alone decides
	 * which path they take.
	 */
	private boolean isQueryAnswer(int order) {
		boolean isQueryAnswer;
		switch (order) {
		case 0x0002:
		case 0x0003:
		case 0x0004:
		case 0x0005:
		case 0x0006:
		case 0x0007:
		case 0x0008:
		case 0x0009:
		case 0x000A:
		case 0x000B:
		case 0x000C:
		case 0x000D:
		case 0x0101:
		case 0x0102:
		case 0x0103:
		case 0x0104:
		case 0x0105:
		case 0x0106:
		case 0x0107:
		case 0x0108:
		case 0x0109:
		case 0x0110:
		case 0x0120:
		case 0x0121:
		case 0x0130:
		case 0x0131:
		case 0x0140:
		case 0x0141:
		case 0x0142:
		case 0x0150:
		case 0x0151:
			isQueryAnswer = true;
			break;

		default:
			isQueryAnswer = false;
			break;
		}

		return isQueryAnswer;
	}

	/**
	 * Same settings codes as isQueryAnswer, without the info codes 0x0002 to 0x000D, which are not
	 * treated as set answers.
	 */
	private boolean isSetAnswer(int order) {
		boolean isSetAnswer;
		switch (order) {
		case 0x0101:
		case 0x0102:
		case 0x0103:
		case 0x0104:
		case 0x0105:
		case 0x0106:
		case 0x0107:
		case 0x0108:
		case 0x0109:
		case 0x0110:
		case 0x0120:
		case 0x0121:
		case 0x0130:
		case 0x0131:
		case 0x0140:
		case 0x0141:
		case 0x0142:
		case 0x0150:
		case 0x0151:
			isSetAnswer = true;
			break;
		default:
			isSetAnswer = false;
			break;
		}

		return isSetAnswer;
	}

	private boolean isCollectionAnswer(int order) {
		boolean isCollectionAnswer;
		switch (order) {
		case 0x0201:
		case 0x0202:
			isCollectionAnswer = true;
			break;
		default:
			isCollectionAnswer = false;
			break;
		}

		return isCollectionAnswer;
	}

	/**
	 * Each code listed here has its own case in reportAnswerToSaveData.
	 */
	private boolean isAutoReportAnswer(int order) {
		boolean isAutoReportAnswer;
		switch (order) {
		case 0x0301:
		case 0x0302:
		case 0x0310:
		case 0x0320:
		case 0x0330:
		case 0x0331:
			isAutoReportAnswer = true;
			break;
		default:
			isAutoReportAnswer = false;
			break;

		}
		return isAutoReportAnswer;
	}

	private boolean isPushAnswer(int order) {
		boolean isPushAnswer;
		switch (order) {
		case 0x0401:
		case 0x0402:
			isPushAnswer = true;
			break;
		default:
			isPushAnswer = false;
			break;
		}

		return isPushAnswer;
	}

	private boolean isSystemAnswer(int order) {
		boolean isSystemAnswer;

		switch (order) {
		case 0x0501:
		case 0x0502:
			isSystemAnswer = true;
			break;
		default:
			isSystemAnswer = false;
			break;
		}

		return isSystemAnswer;
	}

	/**
	 * Direct query answers use offset 0, so their messages go out under the bare order code.
	 */
	private void queryAnswerToSaveData(int order, byte[] objectData) {
		queryAnswerToSaveData(order, objectData, 0);
	}

	/** handlerOffset: used when a set answer is passed on as a read */
	private void queryAnswerToSaveData(int order, byte[] objectData, int handlerOffset) {
		// objectData always holds at least one byte here because handleAnswerData rejects frames
		// shorter than 7, so reading index 0 needs no check. Cases that read more fixed fields
		// check the length with isShortPayload first and post nothing when the payload is too
		// short. Orders without a case are ignored.
		switch (order) {
		case 0x0002: {
			// Text fields are cut at the first 0x00 or 0xFF byte and decoded with the platform
			// default charset.
			objectData = clearAsciiIllegalCharacter(objectData);
			String manufacturer = new String(objectData);
			answerQueryManufacturer(manufacturer);
		}
			break;
		case 0x0003: {
			// The byte is read signed, so 0xC8 gives "-56". Battery level at 0x0007 is decoded the
			// same way.
			String category = Integer.toString(objectData[0]);
			answerQueryCategory(category);
		}
			break;
		case 0x0004: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String model = new String(objectData);
			answerQueryModel(model);
		}
			break;
		case 0x0005: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String sn = new String(objectData);
			answerQuerySerialNumber(sn);
		}
			break;
		case 0x0006: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String addr = new String(objectData);
			answerQueryBtAddress(addr);
		}
			break;
		case 0x0007: {
			String level = Integer.toString(objectData[0]);
			answerQueryBatteryLevel(level);
		}
			break;
		case 0x0008: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String fmVersion = new String(objectData);
			answerQueryFirmwareVersion(fmVersion);
		}
			break;
		case 0x0009: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String capability = new String(objectData);
			answerQueryTotalCapability(capability);
		}
			break;
		case 0x000A: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String ptVersion = new String(objectData);
			answerQueryProcotolVersion(ptVersion);
		}
			break;
		case 0x000B: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String band = new String(objectData);
			answerQueryCustomBand(band);
		}
			break;
		case 0x000C: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String model = new String(objectData);
			answerQueryCustomModel(model);
		}
			break;
		case 0x000D: {
			boolean sales = (objectData[0] == 0x01);
			answerQuerySalesStatistics(sales);
		}
			break;
		case 0x0101: {
			boolean enabled;
			if (objectData[0] == 0x01) {
				enabled = true;
			} else {
				enabled = false;
			}

			answerQueryPermissions(enabled, handlerOffset);
		}
			break;
		case 0x0102: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String code = new String(objectData);

			answerQueryPermissionsCode(code, handlerOffset);
		}
			break;
		case 0x0103: {
			boolean enabled;
			if (objectData[0] == 0x01) {
				enabled = true;
			} else {
				enabled = false;
			}
			// The enable byte is read before the length check, but a payload of fewer than 7 bytes
			// still posts nothing.
			if (isShortPayload(order, objectData, 7)) {
				break;
			}
			// Interval and repeat are raw signed bytes, while the four time fields go through
			// SmartDeviceParam.bcd2Number.
			int interval = objectData[1];
			int startHour = SmartDeviceParam.bcd2Number(objectData[2]);
			int startMin = SmartDeviceParam.bcd2Number(objectData[3]);
			int endHour = SmartDeviceParam.bcd2Number(objectData[4]);
			int endMin = SmartDeviceParam.bcd2Number(objectData[5]);
			int repeat = objectData[6];

			Alarm alarm = new Alarm();
			alarm.setEnable(enabled);
			alarm.setInterval(interval);
			alarm.setStartHour(startHour);
			alarm.setStartMin(startMin);
			alarm.setEndHour(endHour);
			alarm.setEndMin(endMin);
			alarm.setRepeatDay(repeat);

			answerQuerySedentaryAlarm(alarm, handlerOffset);
		}
			break;
		case 0x0104: {
			boolean enabled;
			if (objectData[0] == 0x01) {
				enabled = true;
			} else {
				enabled = false;
			}
			if (isShortPayload(order, objectData, 5)) {
				break;
			}
			// Smart alarm layout is enable, hour, minute, interval, repeat, unlike the sedentary
			// alarm, where interval comes right after enable.
			int hour = SmartDeviceParam.bcd2Number(objectData[1]);
			int min = SmartDeviceParam.bcd2Number(objectData[2]);
			int interval = objectData[3];
			int repeat = objectData[4];

			Alarm alarm = new Alarm();
			alarm.setEnable(enabled);
			alarm.setHour(hour);
			alarm.setMin(min);
			alarm.setInterval(interval);
			alarm.setRepeatDay(repeat);

			answerQuerySmartAlarm(alarm, handlerOffset);
		}
			break;
		case 0x0105:
		case 0x0106:
		case 0x0107:
		case 0x0108:
		case 0x0109: {
			Alarm alarm = new Alarm();
			// Order 0x0107 gives arrayID 2.
			int arrayID = order - 0x0105;
			int state = objectData[0];
			// State 0 skips decoding and posts a new Alarm holding only its defaults, so the
			// listener still hears about that slot.
			if (state != 0x00) {
				if (isShortPayload(order, objectData, 4)) {
					break;
				}
				int hour = SmartDeviceParam.bcd2Number(objectData[1]);
				int min = SmartDeviceParam.bcd2Number(objectData[2]);
				int repeat = objectData[3];
				String title = null;
				int length = objectData.length;
				// The title is everything after the four fixed bytes and may be empty. It is cut
				// at the first 0x0000 or 0xFFFF unit and decoded as big-endian UTF-16 without a
				// byte-order mark. If that charset is unavailable, title stays null.
				byte[] receiveByte = new byte[length - 4];
				System.arraycopy(objectData, 4, receiveByte, 0, length - 4);
				try {
					receiveByte = clearUnicodeIllegalCharacter(receiveByte);
					title = new String(receiveByte, "UnicodeBigUnmarked");// java call UnicodeBigUnmarked
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				alarm.setState(state);
				alarm.setHour(hour);
				alarm.setMin(min);
				alarm.setRepeatDay(repeat);
				alarm.setTitle(title);
			}

			answerQueryWorkAlarm(arrayID, alarm, handlerOffset);
		}

			break;
		case 0x0110: {
			boolean enabled = (objectData[0] == 0x01);

			answerQueryDisconnectAlarm(enabled, handlerOffset);
		}
			break;
		case 0x0120: {
			if (isShortPayload(order, objectData, 2)) {
				break;
			}
			// Big-endian here, unlike the frame header: 0x27, 0x10 gives 10000.
			int plan = ((objectData[0] & UNSIGNED_CONVERSION) << 8)
					+ (objectData[1] & UNSIGNED_CONVERSION);

			answerQuerySportPlan(plan, handlerOffset);
		}
			break;
		case 0x0121: {
			if (isShortPayload(order, objectData, 2)) {
				break;
			}
			int plan = ((objectData[0] & UNSIGNED_CONVERSION) << 8)
					+ (objectData[1] & UNSIGNED_CONVERSION);

			answerQuerySleepPlan(plan, handlerOffset);
		}
			break;
		case 0x0130: {
			if (isShortPayload(order, objectData, 8)) {
				break;
			}
			// The year is split over two bytes: decoded values 12 and 34 give 12 * 100 + 34 =
			// 1234.
			int yearHigh = SmartDeviceParam.bcd2Number(objectData[0]);
			int yearLow = SmartDeviceParam.bcd2Number(objectData[1]);
			int mon = SmartDeviceParam.bcd2Number(objectData[2]);
			int day = SmartDeviceParam.bcd2Number(objectData[3]);
			int hour = SmartDeviceParam.bcd2Number(objectData[4]);
			int min = SmartDeviceParam.bcd2Number(objectData[5]);
			int sec = SmartDeviceParam.bcd2Number(objectData[6]);
			int weekDay = SmartDeviceParam.bcd2Number(objectData[7]);

			RtcTime time = new RtcTime();
			time.setYear(yearHigh * 100 + yearLow);
			time.setMonth(mon);
			time.setDay(day);
			time.setHour(hour);
			time.setMin(min);
			time.setSec(sec);
			time.setWeekDay(weekDay);

			answerQueryDateTime(time, handlerOffset);
		}
			break;
		case 0x0131: {
			objectData = clearAsciiIllegalCharacter(objectData);
			String language = new String(objectData);

			answerQueryLanguage(language, handlerOffset);
		}
			break;
		case 0x0140: {
			// name stays null if the charset is unavailable, and the null is still posted.
			String name = null;
			try {
				objectData = clearUnicodeIllegalCharacter(objectData);
				name = new String(objectData, "UnicodeBigUnmarked");// java call UnicodeBigUnmarked
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			answerQueryPersonalName(name, handlerOffset);
		}
			break;
		case 0x0141: {
			// Masked to 0..255, unlike category and battery level, so 0xC8 gives 200.
			int weight = objectData[0] & UNSIGNED_CONVERSION;

			answerQueryPersonalWeight(weight, handlerOffset);
		}
			break;
		case 0x0142: {
			int height = objectData[0] & UNSIGNED_CONVERSION;

			answerQueryPersonalHeight(height, handlerOffset);
		}
			break;
		case 0x0150: {
			boolean isFlipped = (objectData[0] == 0x01);

			answerQueryFlipWristTurnOnScreen(isFlipped, handlerOffset);
		}
			break;
		case 0x0151: {
			int level = objectData[0] & UNSIGNED_CONVERSION;

			answerQueryBrightnessLevel(level, handlerOffset);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * isSuccessful is the frame's flag byte, not payload data. 0 maps to true and any other value
	 * to false, and the result goes out with arg1 3 and arg2 1 or 0.
	 */
	private void settingsAnswerToSaveData(int order, byte isSuccessful) {
		switch (order) {
		case 0x0101: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetPermissions(isSuccessfulBool);
		}
			break;
		case 0x0102: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetPermissionsCode(isSuccessfulBool);
		}
			break;
		case 0x0103: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetSedentaryAlarm(isSuccessfulBool);
		}
			break;
		case 0x0104: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetSmartAlarm(isSuccessfulBool);
		}
			break;
		case 0x0105:
		case 0x0106:
		case 0x0107:
		case 0x0108:
		case 0x0109: {
			int arrayID = order - 0x0105;
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetWorkAlarm(arrayID, isSuccessfulBool);
		}
			break;
		case 0x0110: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetDisconnectAlarm(isSuccessfulBool);
		}
			break;
		case 0x0120: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetSportPlan(isSuccessfulBool);
		}
			break;
		case 0x0121: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetSleepPlan(isSuccessfulBool);
		}
			break;
		case 0x0130: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetDateTime(isSuccessfulBool);
		}
			break;
		case 0x0131: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetLanguage(isSuccessfulBool);
		}
			break;
		case 0x0140: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetPersonalName(isSuccessfulBool);
		}
			break;
		case 0x0141: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetPersonalWeight(isSuccessfulBool);
		}
			break;
		case 0x0142: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetPersonalHeight(isSuccessfulBool);
		}
			break;
		case 0x0150: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetFlipWristTurnOnScreen(isSuccessfulBool);
		}
			break;
		case 0x0151: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerSetBrightnessLevel(isSuccessfulBool);
		}
			break;
		default:
			break;
		}
	}

	private void collectionAnswerToSaveData(int order, byte[] objectData) {
		switch (order) {
		case 0x0201: {
			// Sport layout is index, type, two year bytes, month, day, then big-endian 16-bit step
			// counts.
			if (isShortPayload(order, objectData, 6)) {
				break;
			}
			Pedometer sport = new Pedometer();
			int index = objectData[0];
			int type = objectData[1];
			int yearHigh = SmartDeviceParam.bcd2Number(objectData[2]);
			int yearLow = SmartDeviceParam.bcd2Number(objectData[3]);
			int month = SmartDeviceParam.bcd2Number(objectData[4]);
			int day = SmartDeviceParam.bcd2Number(objectData[5]);

			// An odd trailing byte is dropped by the integer division: a 103-byte payload gives
			// (103 - 6) / 2 = 48 steps.
			int stepLen = (objectData.length - 6) / 2;
			int step[] = new int[stepLen];

			int j = 0;

			// At most 48 steps and an index from 0 to 14 are accepted. Otherwise only a log line
			// results and nothing is posted.
			if (stepLen <= 48) {

				if (index < 0 || index >= 15) {
					Log.e(TAG, "[collectionAnswerToSaveData] out of range, index: " + index);
					break;
				}

				sport.setIndex(index);
				sport.setType(type);
				sport.setYear(yearHigh * 100 + yearLow);
				sport.setMonth(month);
				sport.setDay(day);

				// j walks the payload two bytes at a time from offset 6: step[0] comes from bytes
				// 6 and 7, step[1] from 8 and 9.
				for (int i = 0; i < stepLen; i++) {
					step[i] = ((objectData[j + 6] & UNSIGNED_CONVERSION) << 8)
							+ (objectData[j + 7] & UNSIGNED_CONVERSION);
					j += 2;
				}
				sport.setSteps(step);

				answerCollectionSport(sport);
			} else {
				Log.e(TAG, "[collectionAnswerToSaveData] out of range, stepLen: " + stepLen);
			}

		}
			break;
		case 0x0202: {
			// The whole payload is passed on as a default-charset string, without cutting at 0x00
			// or 0xFF as the text queries do.
			String sleep = new String(objectData);

			answerCollectionSleep(sleep);
		}
			break;
		default:
			break;
		}
	}

	// Returns true only for a query-phone report whose flag is not set
	private boolean reportAnswerToSaveData(int order, byte[] objectData) {
		boolean isContinue = false;
		switch (order) {
		case 0x0301: {
			boolean isDischarged = (objectData[0] == 1);

			answerAutoReportDischarge(isDischarged);
		}
			break;
		case 0x0302: {
			// Battery percentage is the raw signed byte and travels in arg1.
			if (isShortPayload(order, objectData, 2)) {
				break;
			}
			int batteryPercentage = objectData[0];
			boolean isCharging = (objectData[1] == 1);

			answerAutoReportBatteryCharging(batteryPercentage, isCharging);
		}
			break;
		case 0x0310: {
			boolean isFinished = (objectData[0] == 1);

			answerAutoReportSportPlanFinish(isFinished);
		}
			break;
		case 0x0320: {
			boolean isLeft = (objectData[0] == 1);

			answerAutoReportHeadsetLeave(isLeft);
		}
			break;
		case 0x0330: {
			boolean isQuery = (objectData[0] == 0x01);

			answerAutoReportQueryPhone(isQuery);

			// Only here can the method return true, which handleAnswerData passes to its caller.
			// The callback is posted whether or not the flag is set.
			if (!isQuery) {
				isContinue = true;
			}
		}
			break;
		case 0x0331: {
			boolean isCapture = (objectData[0] == 1);

			answerAutoReportCapture(isCapture);
		}
			break;
		default:
			break;
		}

		return isContinue;
	}

	/**
	 * Push results come from the frame's flag byte rather than the payload, with 0 meaning
	 * success.
	 */
	private void pushAnswerToSaveData(int order, byte isSuccessful) {
		switch (order) {
		case 0x0401: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerPushCallState(isSuccessfulBool);
		}
			break;
		case 0x0402: {
			boolean isSuccessfulBool;
			if (isSuccessful == 0) {
				isSuccessfulBool = true;
			} else {
				isSuccessfulBool = false;
			}
			answerPushNewMessage(isSuccessfulBool);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Only 0x0501 is decoded. Any other code accepted by isSystemAnswer falls to default and posts
	 * nothing.
	 */
	private void systemAnswerToSaveData(int order, byte isSuccessful) {
		switch (order) {
		case 0x0501: {
			boolean isSuccessfulBool = (isSuccessful == 0);

			answerFactoryReset(isSuccessfulBool);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Logs the order in hex and returns true when objectData has fewer than minLength bytes.
	 * Callers then break out of their case so that nothing is posted.
	 */
	private boolean isShortPayload(int order, byte[] objectData, int minLength) {
		if (objectData.length < minLength) {
			Log.e(TAG, "payload too short for order: " + Integer.toHexString(order));
			return true;
		}
		return false;
	}

	/**
	 * Works in two-byte units: an odd trailing byte is dropped, then the data is cut before the
	 * first 0x0000 or 0xFFFF unit. Example: 00 41 00 00 00 42 has length 6, the unit at i = 3 is
	 * 00 00, so length becomes 2 and the result is 00 41.
	 */
	private byte[] clearUnicodeIllegalCharacter(byte[] objectData) {
		int length = objectData.length;
		if (length % 2 != 0) {
			length--;
		}
		for (int i = 1; i < length; i += 2) {
			if ((objectData[i] == 0x00 && objectData[i - 1] == 0x00)
					|| (objectData[i] == (byte) 0xFF && objectData[i - 1] == (byte) 0xFF)) {
				length = i - 1;
				break;
			}
		}

		byte newObjectData[] = new byte[length];
		System.arraycopy(objectData, 0, newObjectData, 0, length);
		return newObjectData;
	}

	/** Cuts the data at the first 0x00 or 0xFF byte */
	private byte[] clearAsciiIllegalCharacter(byte[] objectData) {
		// Example: 41 42 00 43 becomes 41 42. A leading 0x00 or 0xFF gives an empty array and so
		// an empty string.
		int length = objectData.length;

		for (int i = 0; i < length; i++) {
			if (objectData[i] == 0x00 || objectData[i] == (byte) 0xFF) {
				length = i;
				break;
			}
		}
		byte newObjectData[] = new byte[length];
		System.arraycopy(objectData, 0, newObjectData, 0, length);
		return newObjectData;
	}

	@SuppressWarnings("unused")
	private String getStringFromBytes(byte[] value) {
		// Formats each byte as two lowercase hex digits followed by a space, so {0x01, (byte)
		// 0xAB} gives "01 ab " with a trailing space. A null array gives "null".
		String valueStr = "";
		if (value == null) {
			valueStr = "null";
		} else {
			for (byte b : value) {
				valueStr += String.format("%02x ", b);
			}
		}

		return valueStr;
	}

	/**
	 * Delivers the answers to the callbacks on the thread that created this object.
	 **/
	private final class AnswerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// what selects the order. For settings orders, arg1 picks the query (2) or set (3)
			// callback, and arg2 holds the value or the success flag, with 1 meaning success.
			// Codes with 0x1000 added come from set answers but carry arg1 2, so they reach the
			// query callbacks.
			int what = msg.what;
			switch (what) {
			case 0x0002: {
				String manufacturer = (String) msg.obj;
				mCallbacks.answerQueryManufacturer(manufacturer);
			}
				break;
			case 0x0003: {
				String category = (String) msg.obj;
				mCallbacks.answerQueryCategory(category);
			}
				break;
			case 0x0004: {
				String model = (String) msg.obj;
				mCallbacks.answerQueryModel(model);
			}
				break;
			case 0x0005: {
				String sn = (String) msg.obj;
				mCallbacks.answerQuerySerialNumber(sn);
			}
				break;
			case 0x0006: {
				String addr = (String) msg.obj;
				mCallbacks.answerQueryBtAddress(addr);
			}
				break;
			case 0x0007: {
				String level = (String) msg.obj;
				mCallbacks.answerQueryBatteryLevel(level);
			}
				break;
			case 0x0008: {
				String version = (String) msg.obj;
				mCallbacks.answerQueryFirmwareVersion(version);
			}
				break;
			case 0x0009: {
				String total = (String) msg.obj;
				mCallbacks.answerQueryTotalCapability(total);
			}
				break;
			case 0x000A: {
				String version = (String) msg.obj;
				mCallbacks.answerQueryProcotolVersion(version);
			}
				break;
			case 0x000B: {
				String band = (String) msg.obj;
				mCallbacks.answerQueryCustomBand(band);
			}
				break;
			case 0x000C: {
				String model = (String) msg.obj;
				mCallbacks.answerQueryCustomModel(model);
			}
				break;
			case 0x000D: {
				boolean sales = (msg.arg2 == 1);
				mCallbacks.answerQuerySalesStatistics(sales);
			}
				break;
			case 0x0101:
			case 0x1101: {
				int orderType = msg.arg1;
				if (orderType == 2) {
					boolean enabled;
					if (msg.arg2 == 1) {
						enabled = true;
					} else {
						enabled = false;
					}
					mCallbacks.answerQueryPermissions(enabled);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetPermissions(isSuccessful);
				}
			}

				break;
			case 0x0102:
			case 0x1102: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					String code = (String) msg.obj;
					mCallbacks.answerQueryPermissionsCode(code);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetPermissionsCode(isSuccessful);
				}
			}
				break;
			case 0x0103:
			case 0x1103: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					Alarm alarm = (Alarm) msg.obj;
					mCallbacks.answerQuerySedentaryAlarm(alarm);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetSedentaryAlarm(isSuccessful);
				}

			}
				break;
			case 0x0104:
			case 0x1104: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					Alarm alarm = (Alarm) msg.obj;
					mCallbacks.answerQuerySmartAlarm(alarm);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetSmartAlarm(isSuccessful);
				}
			}
				break;
			case 0x0105:
			case 0x0106:
			case 0x0107:
			case 0x0108:
			case 0x0109:
			case 0x1105:
			case 0x1106:
			case 0x1107:
			case 0x1108:
			case 0x1109: {

				int arrayID;
				// Offset codes are recognised by size: 0x1107 - 0x0105 = 0x1002, which is at least
				// 0x1000, so arrayID is 0x1002 - 0x1000 = 2.
				if (what - 0x0105 >= 0x1000) {
					arrayID = what - 0x0105 - 0x1000;
				} else {
					arrayID = what - 0x0105;
				}

				int orderType = msg.arg1;

				if (orderType == 2) {
					Alarm alarm = (Alarm) msg.obj;

					mCallbacks.answerQueryWorkAlarm(arrayID, alarm);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}

					mCallbacks.answerSetWorkAlarm(arrayID, isSuccessful);
				}

			}
				break;
			case 0x0110:
			case 0x1110: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					boolean enabled = (msg.arg2 == 1);
					mCallbacks.answerQueryDisconnectAlarm(enabled);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetDisconnectAlarm(isSuccessful);
				}
			}
				break;
			case 0x0120:
			case 0x1120: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					int plan = msg.arg2;
					mCallbacks.answerQuerySportPlan(plan);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetSportPlan(isSuccessful);
				}
			}
				break;
			case 0x0121:
			case 0x1121: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					int plan = msg.arg2;
					mCallbacks.answerQuerySleepPlan(plan);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetSleepPlan(isSuccessful);
				}
			}
				break;
			case 0x0130:
			case 0x1130: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					RtcTime time = (RtcTime) msg.obj;
					mCallbacks.answerQueryDateTime(time);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetDateTime(isSuccessful);
				}
			}
				break;
			case 0x0131:
			case 0x1131: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					String language = (String) msg.obj;
					mCallbacks.answerQueryLanguage(language);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetLanguage(isSuccessful);
				}
			}
				break;
			case 0x0140:
			case 0x1140: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					String name = (String) msg.obj;
					mCallbacks.answerQueryPersonalName(name);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetPersonalName(isSuccessful);
				}
			}
				break;
			case 0x0141:
			case 0x1141: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					int weight = msg.arg2;
					mCallbacks.answerQueryPersonalWeight(weight);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetPersonalWeight(isSuccessful);
				}

			}
				break;
			case 0x0142:
			case 0x1142: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					int height = msg.arg2;
					mCallbacks.answerQueryPersonalHeight(height);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetPersonalHeight(isSuccessful);
				}

			}
				break;
			case 0x0150:
			case 0x1150: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					boolean isFlipped = (msg.arg2 == 1);
					mCallbacks.answerQueryFlipWristTurnOnScreen(isFlipped);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetFlipWristTurnOnScreen(isSuccessful);
				}

			}
				break;
			case 0x0151:
			case 0x1151: {
				int orderType = msg.arg1;

				if (orderType == 2) {
					int level = msg.arg2;
					mCallbacks.answerQueryBrightnessLevel(level);
				} else if (orderType == 3) {
					boolean isSuccessful;
					if (msg.arg2 == 1) {
						isSuccessful = true;
					} else {
						isSuccessful = false;
					}
					mCallbacks.answerSetBrightnessLevel(isSuccessful);
				}
			}
				break;
			case 0x0201: {
				Pedometer info = (Pedometer) msg.obj;
				mCallbacks.answerCollectionSport(info);
			}
				break;
			case 0x0202: {
				String info = (String) msg.obj;
				mCallbacks.answerCollectionSleep(info);
			}
				break;
			case 0x0301: {
				boolean isDischarged = (msg.arg2 == 1);
				mCallbacks.answerAutoReportDischarge(isDischarged);
			}
				break;
			case 0x0302: {
				// For this order arg1 holds the percentage, not an order type.
				int batteryPercentage = msg.arg1;
				boolean isCharging = (msg.arg2 == 1);
				mCallbacks.answerAutoReportBatteryCharging(batteryPercentage, isCharging);
			}
				break;
			case 0x0310: {
				boolean isFinished = (msg.arg2 == 1);
				mCallbacks.answerAutoReportSportPlanFinish(isFinished);
			}
				break;
			case 0x0320: {
				boolean isLeft = (msg.arg2 == 1);
				mCallbacks.answerAutoReportHeadsetLeave(isLeft);
			}
				break;
			case 0x0330: {
				boolean isQuery = (msg.arg2 == 1);
				mCallbacks.answerAutoReportQueryPhone(isQuery);
			}
				break;
			case 0x0331: {
				boolean isCapture = (msg.arg2 == 1);
				mCallbacks.answerAutoReportCapture(isCapture);
			}
				break;
			case 0x0401: {
				boolean isSuccessful;
				if (msg.arg2 == 1) {
					isSuccessful = true;
				} else {
					isSuccessful = false;
				}
				mCallbacks.answerPushCallState(isSuccessful);
			}
				break;
			case 0x0402: {
				boolean isSuccessful;
				if (msg.arg2 == 1) {
					isSuccessful = true;
				} else {
					isSuccessful = false;
				}
				mCallbacks.answerPushNewMessage(isSuccessful);
			}
				break;
			case 0x0501: {
				boolean isSuccessful = (msg.arg2 == 1);
				mCallbacks.answerFactoryReset(isSuccessful);
			}
				break;

			default:
				break;
			}

		}

	}

	// Callback to upper layer
	public interface Callbacks {

		// query
		void answerQueryManufacturer(String manufacturer);

		/**
		 * Category and battery level arrive as decimal strings of the signed payload byte.
		 */
		void answerQueryCategory(String category);

		void answerQueryModel(String model);

		void answerQuerySerialNumber(String sn);

		void answerQueryBtAddress(String addr);

		void answerQueryBatteryLevel(String level);

		void answerQueryFirmwareVersion(String version);

		void answerQueryTotalCapability(String total);

		void answerQueryProcotolVersion(String version);

		void answerQueryCustomBand(String band);

		void answerQueryCustomModel(String model);

		void answerQuerySalesStatistics(boolean sales);

		/**
		 * This method and every query method after it in this group also receive the data returned
		 * by the matching set answer, right after the answerSet call for that order, when that
		 * data decodes.
		 */
		void answerQueryPermissions(boolean enabled);

		void answerQueryPermissionsCode(String code);

		void answerQuerySedentaryAlarm(Alarm alarm);

		void answerQuerySmartAlarm(Alarm alarm);

		/**
		 * arrayID is 0 to 4, from orders 0x0105 to 0x0109. For a slot whose state byte is 0, the
		 * Alarm holds only its defaults.
		 */
		void answerQueryWorkAlarm(int arrayID, Alarm alarm);

		void answerQueryDisconnectAlarm(boolean enabled);

		void answerQuerySportPlan(int plan);

		void answerQuerySleepPlan(int plan);

		void answerQueryDateTime(RtcTime time);

		void answerQueryLanguage(String language);

		/**
		 * name may be null when UTF-16 decoding is unavailable.
		 */
		void answerQueryPersonalName(String name);

		void answerQueryPersonalWeight(int weight);

		void answerQueryPersonalHeight(int height);

		void answerQueryFlipWristTurnOnScreen(boolean isFlipped);

		void answerQueryBrightnessLevel(int level);

		// set
		void answerSetPermissions(boolean isSuccessful);

		void answerSetPermissionsCode(boolean isSuccessful);

		void answerSetSedentaryAlarm(boolean isSuccessful);

		void answerSetSmartAlarm(boolean isSuccessful);

		/**
		 * arrayID has the same 0 to 4 range as in answerQueryWorkAlarm.
		 */
		void answerSetWorkAlarm(int arrayID, boolean isSuccessful);

		void answerSetDisconnectAlarm(boolean isSuccessful);

		void answerSetSportPlan(boolean isSuccessful);

		void answerSetSleepPlan(boolean isSuccessful);

		void answerSetDateTime(boolean isSuccessful);

		void answerSetLanguage(boolean isSuccessful);

		void answerSetPersonalName(boolean isSuccessful);

		void answerSetPersonalWeight(boolean isSuccessful);

		void answerSetPersonalHeight(boolean isSuccessful);

		void answerSetFlipWristTurnOnScreen(boolean isSuccessful);

		void answerSetBrightnessLevel(boolean isSuccessful);

		// collection
		void answerCollectionSport(Pedometer info);

		/**
		 * info is the whole raw sleep payload decoded as a string.
		 */
		void answerCollectionSleep(String info);

		// auto report
		void answerAutoReportDischarge(boolean isDischarged);

		/**
		 * batteryPercentage is a signed byte value, so readings above 127 arrive negative.
		 */
		void answerAutoReportBatteryCharging(int batteryPercentage, boolean isCharging);

		void answerAutoReportSportPlanFinish(boolean isFinished);

		void answerAutoReportHeadsetLeave(boolean isLeft);

		/**
		 * Called for every query-phone report. handleAnswerData returns true only when isQuery is
		 * false.
		 */
		void answerAutoReportQueryPhone(boolean isQuery);

		void answerAutoReportCapture(boolean isCapture);

		// push
		void answerPushCallState(boolean isSuccessful);

		void answerPushNewMessage(boolean isSuccessful);

		// system
		void answerFactoryReset(boolean isSuccessful);

	}
}
