/*
 * Stores a wearable's device, step, sleep, user-profile, reminder and alarm records in one local
 * SQLite database, and gives the app insert, query, update and delete methods over it. A nested
 * SQLiteOpenHelper creates the seven tables. Callers must call open() to obtain the writable
 * handle before any other method, and close() when finished. Step and sleep rows are stamped with
 * the user id read from shared preferences and with the device serial held in Utils.mSerialNumber,
 * and their reads and deletes mostly filter on that serial, so they see only the current device's
 * rows. Query methods return live Cursors that the caller must close; write methods return row
 * ids, affected-row counts, or 0/-1 for batches.
 */
package com.velmeno.smartwear.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.velmeno.smartwear.datainfo.ActivityReminderInfo;
import com.velmeno.smartwear.datainfo.DeviceInfo;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.datainfo.SmartAlarmInfo;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DBAdapter {
	private static final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "smart_wear";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file; raising it makes
	 * the next open run onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * These names are used by the query methods, but the batch insert SQL and the CREATE TABLE
	 * statements spell the table and column names out literally, so a rename has to be made in all
	 * three places.
	 */
	private static final String DEVICE_INFO_TABLE = "device_info";
	private static final String STEPS_TABLE = "steps";
	private static final String SLEEP_TABLE = "sleep";
	private static final String USER_INFO_TABLE = "user_info";
	private static final String ACTIVITY_REMINDER_TABLE = "activity_reminder";
	private static final String SMART_ALARM_TABLE = "smart_alarm";
	private static final String EVENT_ALARM_TABLE = "event_alarm";

	/**
	 * Kept so every write can read the current "userid" preference at the moment of the call
	 * rather than caching it.
	 */
	private Context mContext;

	/**
	 * Stays null until open() runs, so calling any query or write method before open() fails with
	 * a NullPointerException.
	 */
	private SQLiteDatabase mDb;

	private DatabaseHelper mDBHelper;

	private Set<Long> mLinkedSet = Collections.synchronizedSet(new LinkedHashSet<Long>());

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param context
	 *            - the Context within which to work
	 */
	public DBAdapter(Context context) {
		// Each adapter instance builds its own helper; the database file is not opened until
		// open() is called.
		mContext = context;
		if (mDBHelper == null) {
			mDBHelper = new DatabaseHelper(mContext);
		}
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance of the database. If it cannot be created, throw an exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened nor created
	 */
	public DBAdapter open() throws SQLException {
		// On the very first call getWritableDatabase creates the file and runs
		// DatabaseHelper.onCreate; if the file cannot be opened it throws rather than returning
		// null.
		mDb = mDBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		// Closing the helper closes the handle obtained in open(); Cursors still held by callers
		// should be closed before this.
		mDBHelper.close();
	}

	/**
	 * 插入计步数据
	 * 
	 * @param stepsInfo
	 * @return 插入行的id，失败为-1
	 */
	public long insertSteps(StepsInfo stepsInfo) {
		// Goes through getStepsContentValues, so the user id and serial stored come from the
		// current preference and Utils state, not from stepsInfo.
		ContentValues mInitialValues = getStepsContentValues(stepsInfo);
		return mDb.insert(STEPS_TABLE, null, mInitialValues);
	}

	/**
	 * 批量插入某一天的计步数据
	 * 
	 * @param mList
	 * @param stepsDate
	 * @return 0成功 ，-1失败
	 */
	public int insertSteps(List<StepsInfo> mList, long stepsDate) {
		int mResult = -1;
		// The ten columns here must stay in the same order as bind indices 1 to 10 in
		// bindInsertSteps.
		String sql = "insert into steps(userid,serialNumber,date,steps_type,steps_index,sports_type,start_time,end_time,steps,is_async) values(?,?,?,?,?,?,?,?,?,?)";
		// Compiling happens before the try, so a failure here propagates to the caller instead of
		// producing the -1 result.
		SQLiteStatement stmt = mDb.compileStatement(sql);
		try {
			// 同步某一天数据之前先删除当天数据
			Cursor mCursor = queryOnedaySteps(stepsDate);
			// The cursor is used only for its row count and is closed at once so it does not hold
			// the database.
			int count = mCursor == null ? 0 : mCursor.getCount();
			if (mCursor != null) {
				mCursor.close();
			}
			// Deleting first makes a repeated sync of the same day replace that day's rows instead
			// of adding duplicates.
			if (count > 0) {
				deleteSteps(stepsDate);
			}
			mDb.beginTransaction();
			// The user id and serial are read once, so every row in the batch gets the same pair
			// even if they change mid-loop.
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			String serialNumber = Utils.mSerialNumber;
			// A null list throws NullPointerException here; the catch swallows it and the method
			// returns -1.
			for (StepsInfo stepsInfo : mList) {
				bindInsertSteps(stmt, userid, serialNumber, stepsInfo);
			}
			// Reached only when every row's executeInsert returned without throwing.
			mResult = 0;
		} catch (Exception e) {
		} finally {
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
		return mResult;
	}


	/**
	 * 批量插入计步数据，插入前删除首尾日期之间的旧数据
	 * 
	 * @param mList
	 * @return 0成功 ，-1失败
	 */
	public int insertSteps(List<StepsInfo> mList) {
		int mResult = -1;
		String sql = "insert into steps(userid,serialNumber,date,steps_type,steps_index,sports_type,start_time,end_time,steps,is_async) values(?,?,?,?,?,?,?,?,?,?)";
		SQLiteStatement stmt = mDb.compileStatement(sql);
		try {
			// With a null or empty list nothing is deleted, no transaction is begun, and the
			// method returns -1.
			if (mList != null && !mList.isEmpty()) {
				int size = mList.size();
				// The first and last elements bound the date range, so the list is expected in
				// ascending date order; for dates 10, 11 and 12 the rows for dates 10 through 12
				// are replaced.
				long mStartDate = mList.get(0).getDate();
				long mEndDate = mList.get(size - 1).getDate();
				mDb.beginTransaction();
				int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
				String serialNumber = Utils.mSerialNumber;
				// The delete runs inside the same transaction as the inserts that follow.
				long result = deleteSteps(mStartDate, mEndDate);
				Log.d(TAG, "result: " + result);
				for (StepsInfo stepsInfo : mList) {
					bindInsertSteps(stmt, userid, serialNumber, stepsInfo);
				}
				mResult = 0;
			}

		} catch (Exception e) {
		} finally {
			// 空列表时没有开启事务
			if (mDb.inTransaction()) {
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
			}
		}

		return mResult;
	}

	/**
	 * A compiled statement keeps its bindings between runs, and each bind call overwrites the
	 * value at that index, so all ten indices are set for every row. bindString throws
	 * IllegalArgumentException for a null serial, which the calling batch catches and reports as
	 * -1.
	 */
	private void bindInsertSteps(SQLiteStatement stmt, int userid, String serialNumber, StepsInfo stepsInfo) {
		stmt.bindLong(1, userid);
		stmt.bindString(2, serialNumber);
		stmt.bindLong(3, stepsInfo.getDate());
		stmt.bindLong(4, stepsInfo.getStepsType());
		stmt.bindLong(5, stepsInfo.getIndex());
		stmt.bindLong(6, stepsInfo.getSportsType());
		stmt.bindLong(7, stepsInfo.getStartTime());
		stmt.bindLong(8, stepsInfo.getEndTime());
		stmt.bindLong(9, stepsInfo.getSteps());
		stmt.bindLong(10, stepsInfo.getIsAsync());
		// 插入数据库
		stmt.executeInsert();
	}

	/**
	 * 查询所有计步数据
	 * 
	 * @return Cursor
	 */
	public Cursor querySteps() {
		// String.valueOf turns a null serial into the text "null", so with no serial set this
		// matches no row stored under a real serial.
		String serialNumber = Utils.mSerialNumber;
		String where = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?";
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		String orderBy = DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC";
		return mDb.query(STEPS_TABLE, null, where, whereArgs, null, null, orderBy);
	}

	/**
	 * 查询同一天的计步数据
	 * 
	 * @param fromDay
	 * @return Cursor
	 */
	public Cursor queryOnedaySteps(long fromDay) {
		String serialNumber = Utils.mSerialNumber;
		// The serial goes in as a bound argument while the date is concatenated as a plain number,
		// so the date must match the stored value exactly.
		String mWhereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + fromDay;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		String orderBy = DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC";
		return mDb.query(STEPS_TABLE, null, mWhereClause, whereArgs, null, null, orderBy);
	}

	/**
	 * 查询同一天，相同运动类型的计步数据
	 * 
	 * @param fromDay
	 * @param sportsType
	 * @return Cursor
	 */
	public Cursor queryOnedaySteps(long fromDay, int sportsType) {
		String serialNumber = Utils.mSerialNumber;
		// Adds an exact match on sports_type to the single-day filter, ordered by date like the
		// other step queries.
		String mWhereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + fromDay + " and "
				+ DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE + " = " + sportsType;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		String orderBy = DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC";
		return mDb.query(STEPS_TABLE, null, mWhereClause, whereArgs, null, null, orderBy);
	}

	/**
	 * event_alarm has no serial or user column, so this exact match on event_time covers every
	 * stored alarm, in no defined order.
	 */
	public Cursor queryEventAlarm(long scheduleTime) {
		String whereClause = DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME + " = " + scheduleTime;
		return mDb.query(EVENT_ALARM_TABLE, null, whereClause, null, null, null, null);
	}

	/**
	 * 查询指定开始日期到结束日期之间的计步数
	 * 
	 * @param fromDay
	 * @param toDay
	 * @return Cursor
	 */
	public Cursor queryOneMonthSteps(long fromDay, long toDay) {
		String serialNumber = Utils.mSerialNumber;
		// Both ends are inclusive: fromDay 1 and toDay 31 return rows whose date is 1, 31 or
		// anything between.
		String mWhereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " >= " + fromDay
				+ " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " <= " + toDay;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		String orderBy = DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC";
		return mDb.query(STEPS_TABLE, null, mWhereClause, whereArgs, null, null, orderBy);
	}

	/**
	 * 查询指定时间之间相同运动类型的计步数据
	 * 
	 * @param fromDay
	 * @param toDay
	 * @param sportsType
	 * @return Cursor
	 */
	public Cursor queryOneMonthStepsByType(long fromDay, long toDay, int sportsType) {
		String serialNumber = Utils.mSerialNumber;
		// Same inclusive range as queryOneMonthSteps, with an additional exact match on
		// sports_type.
		String mWhereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " >= " + fromDay
				+ " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " <= " + toDay + " and " + DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE + " = " + sportsType;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		String orderBy = DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC";
		return mDb.query(STEPS_TABLE, null, mWhereClause, whereArgs, null, null, orderBy);
	}

	/**
	 * 更新同一天的计步数据
	 * 
	 * @param currentDay
	 * @param stepsInfo
	 * @return 更新或插入的结果，日期早于最后一条记录时为-1
	 */
	public long updateSteps(long currentDay, StepsInfo stepsInfo) {
		long mResult = -1;
		// querySteps sorts by date ascending, so the last row of this cursor holds the latest
		// stored date for this serial.
		Cursor mCursor = querySteps();
		int count = mCursor == null ? 0 : mCursor.getCount();
		String serialNumber = Utils.mSerialNumber;
		// A null cursor is treated like an empty table and leads straight to an insert.
		if (count >= 1) {
			// Only the latest date is compared; rows stored for earlier dates are never updated
			// here.
			mCursor.moveToPosition(count - 1);
			long dateTime = mCursor.getLong(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
			Log.d(TAG, "date: " + currentDay);
			Log.d(TAG, "time: " + dateTime);
			// When the dates match, every row of that date for this serial is overwritten with the
			// same values, and the result is the number of rows changed.
			if (currentDay == dateTime) {
				ContentValues mInitialValues = getStepsContentValues(stepsInfo);
				String mWhereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + currentDay;
				String[] whereArgs = new String[] { String.valueOf(serialNumber) };
				mResult = mDb.update(STEPS_TABLE, mInitialValues, mWhereClause, whereArgs);
			} else if (currentDay > dateTime) {
				mResult = insertSteps(stepsInfo);
			}
		} else {
			mResult = insertSteps(stepsInfo);
		}
		return mResult;
	}

	/**
	 * 更新同一个事件的提醒数据
	 * 
	 * @param scheduleTime
	 * @param alarmInfo
	 * @return 更新的行数
	 */
	public long updateEventAlarm(long scheduleTime, EventAlarmInfo alarmInfo) {
		// All three columns, including event_time itself, are rewritten on every row whose
		// event_time equals scheduleTime; the result is the number of rows changed.
		ContentValues mInitialValues = getEventAlarmValues(alarmInfo);
		String where = DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME + "=" + scheduleTime;
		return mDb.update(EVENT_ALARM_TABLE, mInitialValues, where, null);
	}

	private ContentValues getStepsContentValues(StepsInfo stepsInfo) {
		ContentValues values = new ContentValues();
		// Falls back to -1 when no "userid" preference is saved, so such rows are stored under
		// user -1.
		int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
		values.put(DatabaseColumn.StepsColumn.COLUMN_USERID, userid);
		String serialNumber = Utils.mSerialNumber;
		values.put(DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER, serialNumber);
		values.put(DatabaseColumn.StepsColumn.COLUMN_DATE, stepsInfo.getDate());
		values.put(DatabaseColumn.StepsColumn.COLUMN_STEPS_TYPE, stepsInfo.getStepsType());
		values.put(DatabaseColumn.StepsColumn.COLUMN_INDEX, stepsInfo.getIndex());
		values.put(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE, stepsInfo.getSportsType());
		values.put(DatabaseColumn.StepsColumn.COLUMN_START_TIME, stepsInfo.getStartTime());
		values.put(DatabaseColumn.StepsColumn.COLUMN_END_TIME, stepsInfo.getEndTime());
		values.put(DatabaseColumn.StepsColumn.COLUMN_STEPS, stepsInfo.getSteps());
		values.put(DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC, stepsInfo.getIsAsync());
		return values;
	}

	/**
	 * 删除指定日期之间的计步数据
	 * 
	 * @param startTime
	 * @param endTime
	 * @return long
	 */
	public long deleteSteps(long startTime, long endTime) {
		String serialNumber = Utils.mSerialNumber;
		// Inclusive on both ends, limited to the current serial; returns the number of rows
		// deleted.
		String mWhereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " >= " + startTime
				+ " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " <= " + endTime;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		return mDb.delete(STEPS_TABLE, mWhereClause, whereArgs);
	}

	/**
	 * 删除指定日期的计步数据
	 * 
	 * @param currentDay
	 * @return long
	 */
	public long deleteSteps(long currentDay) {
		String serialNumber = Utils.mSerialNumber;
		// Removes only the exact date given, for the current serial; returns the number of rows
		// deleted.
		String mWhereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + currentDay;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		return mDb.delete(STEPS_TABLE, mWhereClause, whereArgs);
	}
	/**
	 * 取消相同的事件闹钟提醒
	 * 
	 * @param eventAlarm
	 * @return 删除的行数
	 */
	public long deleteEventAlarm(EventAlarmInfo eventAlarm) {
		// A row is removed only when time, name and repeat days all match. The repeat days go in
		// as a text argument, but repeat_days has INTEGER affinity, so SQLite compares it
		// numerically.
		String mWhereClause = DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME + " = " + eventAlarm.getEventTime() + " and " + DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME + " = ?"
				+ " and " + DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS + " = ?";
		String[] whereArgs = new String[] { String.valueOf(eventAlarm.getEventName()), String.valueOf(eventAlarm.getRepeatDays()) };
		return mDb.delete(EVENT_ALARM_TABLE, mWhereClause, whereArgs);
	}

	/**
	 * 创建ContentValues
	 * 
	 * @param deviceInfo
	 * @return ContentValues
	 */
	public ContentValues getDeviceInfoContentValues(DeviceInfo deviceInfo) {
		// Unlike the step and sleep builders, the serial number here comes from deviceInfo itself,
		// not from Utils.
		ContentValues values = new ContentValues();
		values.put(DatabaseColumn.DeviceColumn.COLUMN_MANUFACTURER, deviceInfo.getManufacturer());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_MODEL, deviceInfo.getModel());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_SERIALNUMBER, deviceInfo.getSerialNumber());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_BTADDRESS, deviceInfo.getBtAddress());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_FIRMWAREVERSION, deviceInfo.getFirmwareVersion());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_TOTALCAPABILITY, deviceInfo.getTotalCapability());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_PROCOTOLVERSION, deviceInfo.getProcotolVersion());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_CATEGORY, deviceInfo.getCategory());
		values.put(DatabaseColumn.DeviceColumn.COLUMN_BATTERYLEVEL, deviceInfo.getBatteryLevel());
		return values;
	}

	/**
	 * 插入deviceInfo数据
	 * 
	 * @param deviceInfo
	 * @return long
	 */
	public long insertDeviceInfo(DeviceInfo deviceInfo) {
		ContentValues mInitialValues = getDeviceInfoContentValues(deviceInfo);
		// device_info has no unique constraint, so each call adds another row; queryDeviceInfo
		// then returns all of them.
		return mDb.insert(DEVICE_INFO_TABLE, null, mInitialValues);
	}

	/**
	 * 查询deviceInfo的信息
	 * 
	 * @return Cursor
	 */
	public Cursor queryDeviceInfo() {
		// Returns every stored device row in no defined order.
		return mDb.query(DEVICE_INFO_TABLE, null, null, null, null, null, null);
	}

	/**
	 * 创建ContentValues
	 * 
	 * @param sleepInfo
	 * @return ContentValues
	 */
	private ContentValues getSleepContentValues(SleepInfo sleepInfo) {
		ContentValues values = new ContentValues();
		// Step and sleep rows carry the same user id and serial stamp, so the serial filters in
		// the sleep queries match rows written here.
		int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
		values.put(DatabaseColumn.SleepColumn.COLUMN_USERID, userid);
		String serialNumber = Utils.mSerialNumber;
		values.put(DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER, serialNumber);
		values.put(DatabaseColumn.SleepColumn.COLUMN_DATE, sleepInfo.getDate());
		values.put(DatabaseColumn.SleepColumn.COLUMN_SLEEP_TYPE, sleepInfo.getSleepType());
		values.put(DatabaseColumn.SleepColumn.COLUMN_SLEEP_INDEX, sleepInfo.getSleepIndex());
		values.put(DatabaseColumn.SleepColumn.COLUMN_SLEEP_TYPE, sleepInfo.getSleepType());
		values.put(DatabaseColumn.SleepColumn.COLUMN_START_TIME, sleepInfo.getStartTime());
		values.put(DatabaseColumn.SleepColumn.COLUMN_END_TIME, sleepInfo.getEndTime());
		values.put(DatabaseColumn.SleepColumn.COLUMN_SLEEP_QUALITY, sleepInfo.getSleepQuality());
		return values;
	}

	/**
	 * 插入sleepInfo数据
	 * 
	 * @param sleepInfo
	 * @return long
	 */
	public long insertSleep(SleepInfo sleepInfo) {
		// Returns the new row id, or -1 if SQLite rejects the insert.
		ContentValues mInitialValues = getSleepContentValues(sleepInfo);
		return mDb.insert(SLEEP_TABLE, null, mInitialValues);
	}

	public int insertSleep(List<SleepInfo> mList) {
		int mResult = -1;
		// Follows the same pattern as the step batch: one compiled statement reused for each
		// element, with nine bind positions in the column order listed here.
		String sql = "insert into sleep(userid,serialNumber,date,state_count,sleep_index,sleep_type,start_time,end_time,sleep_quality) values(?,?,?,?,?,?,?,?,?)";
		SQLiteStatement stmt = mDb.compileStatement(sql);
		try {
			mDb.beginTransaction();
			int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
			String serialNumber = Utils.mSerialNumber;
			// A null list throws here; the catch swallows it and the method returns -1.
			for (SleepInfo info : mList) {
				stmt.bindLong(1, userid);
				stmt.bindString(2, serialNumber);
				stmt.bindLong(3, info.getDate());
				stmt.bindLong(4, info.getSleepType());
				stmt.bindLong(5, info.getSleepIndex());
				stmt.bindLong(6, info.getSleepType());
				stmt.bindLong(7, info.getStartTime());
				stmt.bindLong(8, info.getEndTime());
				stmt.bindLong(9, info.getSleepQuality());
				// 插入数据库
				stmt.executeInsert();
			}
			mResult = 0;
		} catch (Exception e) {
		} finally {
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}

		return mResult;
	}

	/**
	 * 查询所有的睡眠信息
	 * 
	 * @return Cursor
	 */
	public Cursor querySleep() {
		// Returns all sleep rows for the current serial, oldest date first.
		String serialNumber = Utils.mSerialNumber;
		String where = DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?";
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		String orderBy = DatabaseColumn.SleepColumn.COLUMN_DATE + " ASC";
		return mDb.query(SLEEP_TABLE, null, where, whereArgs, null, null, orderBy);
	}

	/**
	 * 查询相同一天的睡眠记录
	 * 
	 * @param currentDay
	 * @return Cursor
	 */
	public Cursor queryOnedaySleep(long currentDay) {
		String serialNumber = Utils.mSerialNumber;
		String mWhereClause = DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.SleepColumn.COLUMN_DATE + " = " + currentDay;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		// Within one day the rows are ordered by start time, whereas the range query below orders
		// by date.
		String orderBy = DatabaseColumn.SleepColumn.COLUMN_START_TIME + " ASC";
		return mDb.query(SLEEP_TABLE, null, mWhereClause, whereArgs, null, null, orderBy);
	}

	/**
	 * 删除指定日期的睡眠数据
	 * 
	 * @param currentDay
	 * @return 删除的行数
	 */
	public long deleteSleep(long currentDay) {
		String serialNumber = Utils.mSerialNumber;
		// Returns how many of the current serial's rows for that exact date were removed.
		String mWhereClause = DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.SleepColumn.COLUMN_DATE + " = " + currentDay;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		return mDb.delete(SLEEP_TABLE, mWhereClause, whereArgs);
	}

	/**
	 * 查询指定开始日期到结束日期之间的睡眠记录
	 * 
	 * @param fromDay
	 * @param toDay
	 * @return Cursor
	 */
	public Cursor queryOneMonthSleep(long fromDay, long toDay) {
		String serialNumber = Utils.mSerialNumber;
		// Inclusive on both ends, as in the step range query.
		String mWhereClause = DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.SleepColumn.COLUMN_DATE + " >= " + fromDay + " and "
				+ DatabaseColumn.SleepColumn.COLUMN_DATE + " <= " + toDay;
		String[] whereArgs = new String[] { String.valueOf(serialNumber) };
		String orderBy = DatabaseColumn.SleepColumn.COLUMN_DATE + " ASC";
		return mDb.query(SLEEP_TABLE, null, mWhereClause, whereArgs, null, null, orderBy);
	}

	/**
	 * 查询用户信息
	 * 
	 * @return Cursor
	 */
	public Cursor queryUserInfo() {
		// Uses the same -1 fallback as the write methods, so a profile saved with no user id set
		// is still found by this lookup.
		int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
		String mWhereClause = DatabaseColumn.UserInfoColumn.COLUMN_USERID + " = " + userId;
		return mDb.query(USER_INFO_TABLE, null, mWhereClause, null, null, null, null);

	}

	/**
	 * 创建ContentValues
	 * 
	 * @param userInfo
	 * @return ContentValues
	 */
	private ContentValues getUserContentValues(UserInfo userInfo) {
		ContentValues values = new ContentValues();
		// The stored user id comes from preferences, not from userInfo, which keeps it in step
		// with queryUserInfo and updateUserInfo.
		int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_USERID, userid);
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_IMAGE, userInfo.getImg());
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_NICK_NAME, userInfo.getNickName());
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_SEX, userInfo.getSex());

		int cm = 0;
		int foot = 0;
		int inch = 0;
		int heightType = 0;

		// 身高单位：0为厘米，1为英尺英寸
		if (userInfo.getHeightUnitType() == 0) {
			cm = userInfo.getHeight();
			foot = Utils.getFoot(cm);
			inch = Utils.getInch(cm);
			heightType = 0;
		} else {
			foot = userInfo.getFoot();
			inch = userInfo.getInch();
			cm = Utils.getCM(foot, inch);
			heightType = 1;

		}
		int kg = 0;
		int lb = 0;
		int weightType = 0;

		// 体重单位：2为千克，3为磅
		if (userInfo.getWeightUnitType() == 2) {
			kg = userInfo.getWeight();
			lb = Utils.getWeightLb(kg);
			weightType = 2;
		} else {
			lb = userInfo.getLb();
			kg = Utils.getWeightKg(lb);
			weightType = 3;
		}

		values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_CM, cm);
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_FOOT, foot);
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_INCH, inch);
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_TYPE, heightType);

		values.put(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_KG, kg);
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_LB, lb);
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_TYPE, weightType);

		values.put(DatabaseColumn.UserInfoColumn.COLUMN_YEAR, userInfo.getYear());
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_MONTH, userInfo.getMonth());
		values.put(DatabaseColumn.UserInfoColumn.COLUMN_DAY, userInfo.getDay());
		return values;
	}

	/**
	 * 插入userInfo数据
	 * 
	 * @param userInfo
	 * @return long
	 */
	public long insertUserInfo(UserInfo userInfo) {
		// user_info has no unique constraint on userid, so inserting twice for the same user
		// leaves two rows that updateUserInfo then both rewrites.
		ContentValues mInitialValues = getUserContentValues(userInfo);
		return mDb.insert(USER_INFO_TABLE, null, mInitialValues);
	}

	/**
	 * 更新userInfo数据
	 * 
	 * @param userInfo
	 * @return long
	 */
	public long updateUserInfo(UserInfo userInfo) {
		int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
		String[] whereArgs = new String[] { String.valueOf(userid) };
		ContentValues mInitialValues = getUserContentValues(userInfo);
		// Matches on the preference user id, the same value getUserContentValues writes back into
		// the userid column; the result is the number of rows updated.
		String mWhereClause = DatabaseColumn.UserInfoColumn.COLUMN_USERID + " =? ";
		return mDb.update(USER_INFO_TABLE, mInitialValues, mWhereClause, whereArgs);
	}

	/**
	 * 查询ActivityReminderInfo表数据
	 * 
	 * @return Cursor
	 */
	public Cursor queryActivityReminderInfo() {
		// activity_reminder has no key column that any method filters on, so reads return every
		// row and the only delete removes all of them.
		return mDb.query(ACTIVITY_REMINDER_TABLE, null, null, null, null, null, null);
	}

	private ContentValues getActivityReminderValues(ActivityReminderInfo reminderInfo) {
		ContentValues values = new ContentValues();
		values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_IS_REMINDER, reminderInfo.getisReminder());
		values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_INTERVAL_TIME, reminderInfo.getIntervalTime());
		values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_START_TIME, reminderInfo.getStartTime());
		values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_END_TIME, reminderInfo.getEndTime());
		values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_REPEAT_DAYS, reminderInfo.getRepeatDays());
		return values;
	}

	/**
	 * 查询SmartAlarmInfo表数据
	 * 
	 * @return Cursor
	 */
	public Cursor querySmartAlarmInfo() {
		// Returns every smart alarm row in no defined order.
		return mDb.query(SMART_ALARM_TABLE, null, null, null, null, null, null);
	}

	private ContentValues getSmartAlarmValues(SmartAlarmInfo alarmInfo) {
		ContentValues values = new ContentValues();
		values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_IS_REMINDER, alarmInfo.getisReminder());
		values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_ALARM_TIME, alarmInfo.getAlarmTime());
		values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_AHEAD_OF_TIME, alarmInfo.getAheadOfTime());
		values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_REPEAT_DAYS, alarmInfo.getRepeatDays());
		return values;
	}

	/**
	 * 查询EventAlarmInfo表数据
	 * 
	 * @return Cursor
	 */
	public Cursor queryEventAlarmInfo() {
		// Passing the column name as orderBy sorts the alarms by event_time, ascending by default.
		return mDb.query(EVENT_ALARM_TABLE, null, null, null, null, null, DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME);
	}

	private ContentValues getEventAlarmValues(EventAlarmInfo eventAlarmInfo) {
		ContentValues values = new ContentValues();
		values.put(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME, eventAlarmInfo.getEventTime());
		values.put(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME, eventAlarmInfo.getEventName());
		values.put(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS, eventAlarmInfo.getRepeatDays());
		return values;
	}

	/**
	 * 插入ActivityReminderInfo数据
	 * 
	 * @return long
	 */
	public long insertActivityReminderInfo(ActivityReminderInfo reminderInfo) {
		ContentValues mInitialValues = getActivityReminderValues(reminderInfo);
		return mDb.insert(ACTIVITY_REMINDER_TABLE, null, mInitialValues);
	}

	/**
	 * 删除ActivityReminderInfo总的表数据
	 * 
	 * @return long
	 */
	public long deleteActivityReminderInfo() {
		// Removes every reminder row and returns how many were deleted.
		return mDb.delete(ACTIVITY_REMINDER_TABLE, null, null);
	}

	/**
	 * 插入SmartAlarmInfo数据
	 * 
	 * @return long
	 */
	public long insertSmartAlarmInfo(SmartAlarmInfo alarmInfo) {
		ContentValues mInitialValues = getSmartAlarmValues(alarmInfo);
		return mDb.insert(SMART_ALARM_TABLE, null, mInitialValues);
	}

	/**
	 * 删除SmartAlarmInfo总的表数据
	 * 
	 * @return long
	 */
	public long deleteSmartAlarmInfo() {
		// Removes every smart alarm row and returns how many were deleted.
		return mDb.delete(SMART_ALARM_TABLE, null, null);
	}

	/**
	 * 插入EventAlarmInfo数据
	 * 
	 * @return long
	 */
	public long insertEventAlarmInfo(EventAlarmInfo eventAlarmInfo) {
		ContentValues mInitialValues = getEventAlarmValues(eventAlarmInfo);
		return mDb.insert(EVENT_ALARM_TABLE, null, mInitialValues);
	}

	/**
	 * 删除EventAlarmInfo总的表数据
	 * 
	 * @return long
	 */
	public long deleteEventAlarmInfo() {
		// Clears event_alarm but leaves the AUTOINCREMENT counter alone; clearEventAlarmTable also
		// resets that counter.
		return mDb.delete(EVENT_ALARM_TABLE, null, null);
	}

	/**
	 * 查询待同步的计步数据：currentDay为-1时查询未同步的数据，否则查询该日期之后及当天结束时间不小于指定值的数据
	 * 
	 * @param currentDay
	 * @param rawOffset
	 * @return Cursor
	 */
	public Cursor queryAsyncSteps(long currentDay, int rawOffset) {
		String serialNumber = Utils.mSerialNumber;
		Cursor queryCursor = null;
		// The value -1 selects only this serial's rows whose is_async flag is 0, oldest start time
		// first.
		if (currentDay == -1) {
			String whereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC + " = 0";
			String[] whereArgs = new String[] { String.valueOf(serialNumber) };
			String orderBy = DatabaseColumn.StepsColumn.COLUMN_START_TIME + " ASC";
			queryCursor = mDb.query(STEPS_TABLE, null, whereClause, whereArgs, null, null, orderBy);
		} else {
			String whereClause = DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?" + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " > " + currentDay
					+ " or " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + currentDay + " and " + DatabaseColumn.StepsColumn.COLUMN_END_TIME + " >= " + rawOffset;
			String[] whereArgs = new String[] { String.valueOf(serialNumber) };
			String orderBy = DatabaseColumn.StepsColumn.COLUMN_START_TIME + " ASC";
			queryCursor = mDb.query(STEPS_TABLE, null, whereClause, whereArgs, null, null, orderBy);
		}

		return queryCursor;

	}

	public void updateAsyncSteps(long currentDay) {

	}

	public void clearEventAlarmTable() {
		// Rows are deleted before the counter is reset, because AUTOINCREMENT picks the next id
		// from the larger of the stored sequence value and the largest existing _id.
		String sql = "DELETE FROM " + EVENT_ALARM_TABLE + ";";
		mDb.execSQL(sql);
		revertSeq();
	}

	/**
	 * 清空表后将自增id重置为从0开始
	 */

	private void revertSeq() {
		// After this reset and an empty table, the next AUTOINCREMENT row in event_alarm gets _id
		// 1. The sqlite_sequence row exists once that table has had an insert.
		String sql = "update sqlite_sequence set seq=0 where name='" + EVENT_ALARM_TABLE + "'";
		mDb.execSQL(sql);

	}

	/**
	 * 导入闹钟数据
	 * 
	 * @param eventAlarmInfo
	 */
	public void importEventAlarmInfo(ArrayList<EventAlarmInfo> eventAlarmInfo) {
		// A null list is only logged. Otherwise each alarm is inserted separately with no
		// transaction; a failed insert returns -1, that result is ignored, and the loop continues.
		if (eventAlarmInfo == null) {
			Log.e("TAG", " EventAlarmInfo is null!");
		} else
			for (int i = 0; i < eventAlarmInfo.size(); i++) {
				insertEventAlarmInfo(eventAlarmInfo.get(i));

			}

	}

	/**
	 * Owns creation and versioning of the file. SQLiteOpenHelper calls onCreate or onUpgrade from
	 * inside getWritableDatabase, so they run during DBAdapter.open().
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Constructor
		 * 
		 * @param context
		 */
		DatabaseHelper(Context context) {
			// A null cursor factory makes queries return the platform's default Cursor type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not yet exist, creating all seven tables in
			// one pass.
			createDeviceInfoTable(db);
			createStepsTable(db);
			createSleepTable(db);
			createUserInfoTable(db);
			createActivityReminderTable(db);
			createSmartAlarmTable(db);
			createEventAlarmTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs only when DATABASE_VERSION exceeds the version stored in the file. It drops the
			// listed tables and rebuilds through onCreate, so their stored rows are lost.
			Log.d(TAG, "Upgrading database from version " + oldVersion + "to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + STEPS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DEVICE_INFO_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SLEEP_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + USER_INFO_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ACTIVITY_REMINDER_TABLE);
			onCreate(db);
		}

		// 创建deviceInfo表
		private void createDeviceInfoTable(SQLiteDatabase db) {
			// The serial number is stored as text with no uniqueness constraint.
			db.execSQL("CREATE TABLE device_info(_id integer primary key autoincrement,manufacturer text,model text,serialNumber text,btAddress text,firmwareVersion text,totalCapability text,procotolVersion text,category INTEGER,batteryLevel INTEGER);");
		}

		// 创建步数表
		private void createStepsTable(SQLiteDatabase db) {
			// These column names are repeated literally in the batch insert SQL in insertSteps.
			db.execSQL("CREATE TABLE steps(_id integer primary key autoincrement,userid INTEGER,serialNumber text,date INTEGER,steps_type INTEGER,steps_index INTEGER,sports_type INTEGER,start_time INTEGER,end_time INTEGER,steps INTEGER,is_async INTEGER);");
		}

		// 创建SLEEP_TABLE表
		private void createSleepTable(SQLiteDatabase db) {
			// These column names are repeated literally in the batch insert SQL in insertSleep.
			db.execSQL("CREATE TABLE sleep(_id integer primary key autoincrement,userid INTEGER,serialNumber text,date INTEGER,state_count INTEGER,sleep_index INTEGER,sleep_type INTEGER,start_time INTEGER,end_time INTEGER,sleep_quality INTEGER);");
		}

		// 创建user信息表
		private void createUserInfoTable(SQLiteDatabase db) {
			// Height and weight are kept in both unit systems along with the unit type, so readers
			// need no conversion.
			db.execSQL("CREATE TABLE user_info(_id integer primary key autoincrement,userid INTEGER,nickname text,image BLOB,sex INTEGER,cm INTEGER,foot INTEGER,inch INTEGER,height_type INTEGER,kg INTEGER,lb INTEGER,weight_type INTEGER,year INTEGER,month INTEGER,day INTEGER);");
		}

		// 创建Activity reminder表
		private void createActivityReminderTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE activity_reminder(_id integer primary key autoincrement,is_reminder INTEGER,interval_time INTEGER,start_time INTEGER,end_time INTEGER,repeat_days INTEGER);");
		}

		// 创建smart alarm表
		private void createSmartAlarmTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE smart_alarm(_id integer primary key autoincrement,is_reminder INTEGER,alarm_time INTEGER,ahead_of_time INTEGER,repeat_days INTEGER);");
		}

		// 创建event alarm表
		private void createEventAlarmTable(SQLiteDatabase db) {
			// The table has no serial or user column, which is why the event alarm queries and
			// deletes filter only on time, name and repeat days.
			db.execSQL("CREATE TABLE event_alarm(_id integer primary key autoincrement,event_time INTEGER,event_name text,repeat_days INTEGER);");
		}
	}

}
