/*
 * Defines the constants of a framed request protocol sent over a Bluetooth serial (SPP) link, plus
 * two helpers that convert between plain numbers and packed two-digit BCD bytes.
 * SmartDeviceRequest takes its buffer size, header field widths, byte masks and shifts from here
 * when it lays out each property entry. It also uses the SPP_ codes as Message.what values for its
 * handler. Every member is static, so the class is used without an instance.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol;

public class SmartDeviceParam {

	public static final boolean PACKET_CONTINUE_SEND = true;
	public static final boolean PACKET_NOT_CONTINUE_SEND = false;

	public static final String PACKET_NAME = "packet";
	public static final String PACKET_TYPE_FACTORY = "factory";
	public static final String PACKET_TYPE_PERSON = "person";
	public static final String PACKET_TYPE_ALARM = "alarm";
	public static final String PACKET_TYPE_BRIGHTNESS = "brightness";
	public static final String PACKET_TYPE_FLIP = "flip";
	public static final String PACKET_TYPE_SYNC = "sync";

	public static final byte ANSWER_FLAG_ORDER = -1;
	public static final byte ANSWER_FLAG_OTHER_ERROR = -2;

	public static final byte ANSWER_FLAG_SUCCESSFUL = 0;
	public static final byte ANSWER_FLAG_PARTIALLY_SUCCESSFUL = 1;
	public static final byte ANSWER_FLAG_NUMBER_ERROR = 3;
	public static final byte ANSWER_FLAG_LENGTH_ERROR = 4;
	public static final byte ANSWER_FLAG_PERMISSION_FAIL = 5;
		
	/**
	 * The order codes 0x01–0x03 have the same values as the auto-report, request and set flags
	 * listed for bits 12–13 below. ORDER_ENABLED reuses 0x01 and ORDER_DISABLED uses 0x00 for
	 * on/off values, so the value alone does not tell these meanings apart.
	 */
	public static final byte ORDER_SET_DATA = 0x03;
	public static final byte ORDER_GET_DATA = 0x02;
	public static final byte ORDER_AUTO_REPORT = 0x01;
	public static final byte ORDER_ENABLED = 0x01;
	public static final byte ORDER_DISABLED = 0x00;

	/**
	 * 16bit data / information object
	 * bit0 ~ bit11:object (1~4095)
     * bit12 ~ bit13: flag(0x01:自动上报;  0x02:请求数据;  0x03:设置数据;)
     * bit14 ~ bit15: 协议保留
	 */
	public static final int ORDER_OBJECT_OFFSET = 0x1000;

	/**
	 * SmartDeviceRequest.setRequestProperty adds these two widths to the payload size to get an
	 * entry's length field. That field therefore counts its own two bytes, the two-byte object
	 * number and the payload: a 1-byte brightness payload gives 2 + 2 + 1 = 5.
	 */
	public static final int ORDER_OBJECT_NUMBER_LENGTH = 0x02;
	public static final int ORDER_OBJECT_LENGTH = 0x02;

	/**
	 * Every object number here lies between 0x0002 and 0x0502, inside the 12-bit range 1–4095
	 * described above. A flag multiplied by ORDER_OBJECT_OFFSET (0x1000) can therefore be added
	 * without overlap: 0x03 * 0x1000 + 0x0130 = 0x3130.
	 */
	public static final int ORDER_OBJECT_CATEGORY = 0x0003;
	public static final int ORDER_OBJECT_CATEGORY_LENGTH = 0x01;
	public static final int ORDER_OBJECT_MANUFACTURER = 0x0002;
	public static final int ORDER_OBJECT_MANUFACTURER_LENGTH = 0x20;
	public static final int ORDER_OBJECT_MODEL = 0x0004;
	public static final int ORDER_OBJECT_MODEL_LENGTH = 0x20;
	public static final int ORDER_OBJECT_FIRMWARE_VERSION = 0x0008;
	public static final int ORDER_OBJECT_FIRMWARE_VERSION_LENGTH = 0x20;
	public static final int ORDER_OBJECT_TOTAL_CAPABILITY = 0x0009;
	public static final int ORDER_OBJECT_TOTAL_CAPABILITY_LENGTH = 0x01;
	public static final int ORDER_OBJECT_PROTOCOL_VERSION = 0x000a;
	public static final int ORDER_OBJECT_PROTOCOL_VERSION_LENGTH = 0x14;
	public static final int ORDER_OBJECT_CUSTOM_BAND = 0x000b;
	public static final int ORDER_OBJECT_CUSTOM_BAND_LENGTH = 0x20;
	public static final int ORDER_OBJECT_CUSTOM_MODEL = 0x000c;
	public static final int ORDER_OBJECT_CUSTOM_MODEL_LENGTH = 0x20;
	public static final int ORDER_OBJECT_SALES_STATISTICS = 0x000d;
	public static final int ORDER_OBJECT_SALES_STATISTICS_LENGTH = 0x01;
	public static final int ORDER_OBJECT_SERIAL_NUMBER = 0x0005;
	public static final int ORDER_OBJECT_SERIAL_NUMBER_LENGTH = 0x20;
	public static final int ORDER_OBJECT_BT_ADDRESS = 0x0006;
	public static final int ORDER_OBJECT_BT_ADDRESS_LENGTH = 0x14;
	
	public static final int ORDER_OBJECT_PERMISSIONS = 0x0101;
	public static final int ORDER_OBJECT_PERMISSIONS_LENGTH = 0x01;
	public static final int ORDER_OBJECT_PERMISSIONS_CODE = 0x0102;
	public static final int ORDER_OBJECT_PERMISSIONS_CODE_LENGTH = 0x08;
	public static final int ORDER_OBJECT_DISCONNECT_ALARM = 0x0110;
	public static final int ORDER_OBJECT_DISCONNECT_ALARM_LENGTH = 0x01;
	public static final int ORDER_OBJECT_SEDENTARY_ALARM = 0x0103;
	public static final int ORDER_OBJECT_SEDENTARY_ALARM_LENGTH = 0x07;
	public static final int ORDER_OBJECT_SMART_ALARM = 0x0104;
	public static final int ORDER_OBJECT_SMART_ALARM_LENGTH = 0x05;
	/**
	 * The five work-alarm objects use consecutive numbers 0x0105–0x0109, matching
	 * WORK_ALARM_TOTAL_COUNTER = 5, and all share one length.
	 */
	public static final int ORDER_OBJECT_WORK_ALARM = 0x0105;
	public static final int ORDER_OBJECT_WORK_ALARM_2 = 0x0106;
	public static final int ORDER_OBJECT_WORK_ALARM_3 = 0x0107;
	public static final int ORDER_OBJECT_WORK_ALARM_4 = 0x0108;
	public static final int ORDER_OBJECT_WORK_ALARM_5 = 0x0109;
	public static final int ORDER_OBJECT_WORK_ALARM_LENGTH = 0x24;

	public static final int ORDER_OBJECT_SLEEP_PLAN = 0x0121;
	public static final int ORDER_OBJECT_SLEEP_PLAN_LENGTH = 0x02;
	public static final int ORDER_OBJECT_SPORT_PLAN = 0x0120;
	public static final int ORDER_OBJECT_SPORT_PLAN_LENGTH = 0x02;
	public static final int ORDER_OBJECT_SPORT_PLAN_FINISH = 0x0310;
	public static final int ORDER_OBJECT_SPORT_PLAN_FINISH_LENGTH = 0x01;

	public static final int ORDER_OBJECT_DATE_TIME = 0x0130;
	public static final int ORDER_OBJECT_DATE_TIME_LENGTH = 0x08;
	public static final int ORDER_OBJECT_LANGUAGE = 0x0131;
	public static final int ORDER_OBJECT_LANGUAGE_LENGTH = 0x14;

	public static final int ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN = 0x0150;
	public static final int ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN_LENGTH = 0x01;
	public static final int ORDER_OBJECT_BRIGHTNESS_LEVEL = 0x0151;
	public static final int ORDER_OBJECT_BRIGHTNESS_LEVEL_LENGTH = 0x01;

	public static final int ORDER_OBJECT_SYSTEM_FACTORY_RESET = 0x0501;
	public static final int ORDER_OBJECT_SYSTEM_FACTORY_RESET_LENGTH = 0x01;
	public static final int ORDER_OBJECT_SYSTEM_UPGRADE = 0x0502;
	public static final int ORDER_OBJECT_SYSTEM_UPGRADE_LENGTH = 0x01;

	public static final int ORDER_OBJECT_BATTERY_LEVEL = 0x0007;
	public static final int ORDER_OBJECT_BATTERY_LEVEL_LENGTH = 0x01;
	public static final int ORDER_OBJECT_BATTERY_CHARGING = 0x0302;
	public static final int ORDER_OBJECT_BATTERY_CHARGING_LENGTH = 0x02;
	public static final int ORDER_OBJECT_DISCHARGE = 0x0301;
	public static final int ORDER_OBJECT_DISCHARGE_LENGTH = 0x01;

	public static final int ORDER_OBJECT_SPORT_INFO = 0x0201;
	/**
	 * At 0x66 (102) bytes this is the largest length here. Passed through setRequestProperty it
	 * makes an entry of 102 + 4 + 2 = 108 bytes, which fits the 128-byte packet only while fewer
	 * than 20 bytes are already used.
	 */
	public static final int ORDER_OBJECT_SPORT_INFO_LENGTH = 0x66;
	public static final int ORDER_OBJECT_SLEEP_INFO = 0x0202;
	public static final int ORDER_OBJECT_SLEEP_INFO_LENGTH = 0x01;

	public static final int ORDER_OBJECT_CAPTURE = 0x0331;
	public static final int ORDER_OBJECT_CAPTURE_LENGTH = 0x01;
	public static final int ORDER_OBJECT_QUERY_PHONE = 0x0330;
	public static final int ORDER_OBJECT_QUERY_PHONE_LENGTH = 0x01;
	public static final int ORDER_OBJECT_HEADSET_LEAVE = 0x0320;
	public static final int ORDER_OBJECT_HEADSET_LEAVE_LENGTH = 0x01;
	
	public static final int ORDER_OBJECT_PERSONAL_NAME = 0x0140;
	public static final int ORDER_OBJECT_PERSONAL_NAME_LENGTH = 0x20;
	public static final int ORDER_OBJECT_PERSONAL_WEIGHT = 0x0141;
	public static final int ORDER_OBJECT_PERSONAL_WEIGHT_LENGTH = 0x01;
	public static final int ORDER_OBJECT_PERSONAL_HEIGHT = 0x0142;
	public static final int ORDER_OBJECT_PERSONAL_HEIGHT_LENGTH = 0x01;

	public static final int ORDER_OBJECT_CALL_STATE_PUSH = 0x0401;
	public static final int ORDER_OBJECT_CALL_STATE_PUSH_LENGTH = 0x21;
	public static final int ORDER_OBJECT_NEW_MESSAGE_PUSH = 0x0402;
	public static final int ORDER_OBJECT_NEW_MESSAGE_PUSH_LENGTH = 0x21;

	/**
	 * Masks that pick one byte of an int, used with the shifts below; for object 0x0130, (0x0130 &
	 * INT_2BYTE) >> OFF_SET_1BYTE gives 0x01. INT_4BYTE is negative as an int, so >> sign-extends
	 * its result, but a later cast to byte keeps only the low eight bits.
	 */
	public static final int INT_1BYTE = 0xff;
	public static final int INT_2BYTE = 0xff00;
	public static final int INT_3BYTE = 0xff0000;
	public static final int INT_4BYTE = 0xff000000;
	
	public static final int OFF_SET_1BYTE = 8;
	public static final int OFF_SET_2BYTE = 16;
	public static final int OFF_SET_3BYTE = 24;
	
	/**
	 * ONE_PACKET_SIZE sizes SmartDeviceRequest's request buffer and bounds how many bytes one
	 * request can carry.
	 */
	public static final int ORDER_TOTAL_PACKAGE = 128;
	public static final int ONE_PACKET_SIZE = 128;

    //--- 内部通信 ---
    public static final int SPP_SEND_PACKET = (1<<12);
    /**
     * SPP_SEND_PACKET is 1<<12 (4096) and the next two codes add 1 and 2, giving three distinct
     * Message.what values that RequestHandler in SmartDeviceRequest switches on.
     */
    public static final int SPP_SEND_PACKET_COMPLETED = (1<<12)+1;
    public static final int SPP_SEND_PACKET_FAIL = (1<<12)+2;
    
    public static final int SPP_AUTO_REPORT = (1<<13);

	public static final int WORK_ALARM_DELETE = 0;
	public static final int WORK_ALARM_ADD = 1;
	public static final int WORK_ALARM_REFRESH = 2;
	public static final int WORK_ALARM_TOTAL_COUNTER = 5;

	public static final int ONE_DAY_STEP_COUNTER = 48;
	public static final int PEDOMETER_TOTAL_COUNTER = 15;

	public static final int PEDOMETER_TYPE_RUN = 1;
	public static final int PEDOMETER_TYPE_WALK = 2;
	public static final int PEDOMETER_TYPE_STAIRS = 3;
	public static final int PEDOMETER_TYPE_BICYCLE = 4;

    public static final int REMOTE_UPGRADE_IDLE = 0;
    public static final int REMOTE_UPGRADE_START = 1;
    public static final int REMOTE_UPGRADE_CONTINUE = 2;
    public static final int REMOTE_UPGRADE_RESEND = 3;
    public static final int REMOTE_UPGRADE_TRANSFER_COMPLETED = 4;
    public static final int REMOTE_UPGRADE_REBOOT = 5;
    public static final int REMOTE_UPGRADE_FAIL = 6;
    public static final int REMOTE_UPGRADE_COMPLETED = 7;

	/**
	 * Packs a value 0–99 into one BCD byte, with the tens digit in the high nibble and the units
	 * in the low nibble, so 59 becomes (5 << 4) + 9 = 0x59.
	 */
	public static byte number2Bcd(int number) {
		byte bcd;
		int high, low;
		
		// Values above 99 need a third digit, so they yield 0, the same byte as an input of 0.
		if (number > 99) {
			bcd = 0;
		} else {
			high = number/10;
			low = number%10;
			bcd = (byte) ((high<<4) + low);
		}
		
		return bcd;
	}

	/**
	 * Reverses number2Bcd: 0x59 gives 5 * 10 + 9 = 59.
	 */
	public static int bcd2Number(byte bcd) {
		int number;
		// Masking with 0xff reads the byte as unsigned; otherwise 0x99 would be the int -103 and
		// pass the range check below.
		int brcNew=bcd&0xff;
		int high, low;
		
		// Bytes above 0x99 cannot hold a two-digit value, so they return 0.
		if (brcNew > 0x99) {
			number = 0;
		} else {
			high = brcNew>>4;
			low = brcNew&0x000f;
			number = high*10+low;
		}
		
		return number;
	}
	

}
