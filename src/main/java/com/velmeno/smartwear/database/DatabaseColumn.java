/*
 * Holds the string names of database columns, grouped into nested classes by kind of record: user
 * profile, device, sleep, smart alarm, activity reminder, event alarm and steps. Each group
 * carries its own _id and repeats shared names such as start_time or repeat_days, so code building
 * a query for one kind of record needs only that group. Many strings match the field names of the
 * datainfo classes, so a row can be copied onto DeviceInfo, SleepInfo, StepsInfo or SmartAlarmInfo
 * field by field.
 */
package com.velmeno.smartwear.database;

public class DatabaseColumn {

	/**
	 * User information
	 */
	public static class UserInfoColumn {
		public static String _ID = "_id";
		public static String COLUMN_USERID = "userid";
		public static String COLUMN_NICK_NAME = "nickname";
		public static String COLUMN_IMAGE = "image";
		public static String COLUMN_SEX = "sex";
		public static String COLUMN_HEIGHT_CM = "cm";
		public static String COLUMN_HEIGHT_FOOT = "foot";
		public static String COLUMN_HEIGHT_INCH = "inch";
		public static String COLUMN_HEIGHT_TYPE = "height_type";
		// weight unit in kilogram or pound
		public static String COLUMN_WEIGHT_KG = "kg";
		public static String COLUMN_WEIGHT_LB = "lb";
		public static String COLUMN_WEIGHT_TYPE = "weight_type";

		/**
		 * The date here is split across three columns, year, month and day, unlike the single date
		 * column of the sleep and steps groups.
		 */
		public static String COLUMN_YEAR = "year";
		public static String COLUMN_MONTH = "month";
		public static String COLUMN_DAY = "day";
	}

	/**
	 * Device information
	 */
	public static class DeviceColumn {
		/**
		 * Every string in this group is spelled exactly like the matching DeviceInfo field name,
		 * so a column name and a field name can be paired one for one when copying between a row
		 * and a DeviceInfo.
		 */
		public static String _ID = "_id";
		public static String COLUMN_MANUFACTURER = "manufacturer";
		public static String COLUMN_MODEL = "model";
		public static String COLUMN_SERIALNUMBER = "serialNumber";
		public static String COLUMN_BTADDRESS = "btAddress";
		public static String COLUMN_FIRMWAREVERSION = "firmwareVersion";
		public static String COLUMN_TOTALCAPABILITY = "totalCapability";
		public static String COLUMN_PROCOTOLVERSION = "procotolVersion";
		public static String COLUMN_CATEGORY = "category";
		public static String COLUMN_BATTERYLEVEL = "batteryLevel";
	}

	/**
	 * Sleep data
	 */
	public static class SleepColumn {
		public static String _ID = "_id";
		/**
		 * Besides the values SleepInfo holds, each sleep row carries userid and serialNumber,
		 * which are not fields of SleepInfo and must be supplied separately when writing.
		 */
		public static String COLUMN_USERID = "userid";
		public static String COLUMN_SERIALNUMBER = "serialNumber";
		public static String COLUMN_DATE = "date";
		public static String COLUMN_STATE_COUNT = "state_count";
		public static String COLUMN_SLEEP_INDEX = "sleep_index";
		public static String COLUMN_SLEEP_TYPE = "sleep_type";
		public static String COLUMN_START_TIME = "start_time";
		public static String COLUMN_END_TIME = "end_time";
		public static String COLUMN_SLEEP_QUALITY = "sleep_quality";
	}

	/**
	 * Smart alarm
	 */
	public static class SmartAlarmColumn {
		public static String _ID = "_id";
		/**
		 * These line up with SmartAlarmInfo: is_reminder and ahead_of_time are ints there,
		 * alarm_time is read through getAlarmTime, and repeat_days is held as a String.
		 */
		public static String COLUMN_IS_REMINDER = "is_reminder";
		public static String COLUMN_ALARM_TIME = "alarm_time";
		public static String COLUMN_AHEAD_OF_TIME = "ahead_of_time";
		public static String COLUMN_REPEAT_DAYS = "repeat_days";
	}

	/**
	 * Activity reminder
	 */
	public static class ActivityReminderColumn {
		public static String _ID = "_id";
		public static String COLUMN_IS_REMINDER = "is_reminder";
		public static String COLUMN_INTERVAL_TIME = "interval_time";
		public static String COLUMN_START_TIME = "start_time";
		public static String COLUMN_END_TIME = "end_time";
		public static String COLUMN_REPEAT_DAYS = "repeat_days";
	}

	/**
	 * Event alarm
	 */
	public static class EventAlarmColumn {
		public static String _ID = "_id";
		public static String COLUMN_EVENT_TIME = "event_time";
		public static String COLUMN_EVENT_NAME = "event_name";
		public static String COLUMN_REPEAT_DAYS = "repeat_days";
	}

	/**
	 * Steps data
	 */
	public static class StepsColumn {
		public static String _ID = "_id";
		public static String COLUMN_USERID = "userid";
		public static String COLUMN_SERIALNUMBER = "serialNumber";
		public static String COLUMN_DATE = "date";
		public static String COLUMN_STEPS_TYPE = "steps_type";
		/**
		 * The Java name is COLUMN_INDEX but the stored column is steps_index; StepsInfo keeps this
		 * value in its index field.
		 */
		public static String COLUMN_INDEX = "steps_index";
		public static String COLUMN_SPORTS_TYPE = "sports_type";
		public static String COLUMN_START_TIME = "start_time";
		public static String COLUMN_END_TIME = "end_time";
		public static String COLUMN_STEPS = "steps";
		/**
		 * is_async pairs with StepsInfo.isAsync, which is an int rather than a boolean.
		 */
		public static String COLUMN_IS_ASYNC = "is_async";
	}

}
