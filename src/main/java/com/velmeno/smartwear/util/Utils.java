/*
 * Static helpers and shared mutable state for the band companion app. The helpers cover date
 * parsing and formatting, unit conversion between cm/ft-in and kg/lb, calorie and distance
 * estimates from step counts, SharedPreferences wrappers, bitmap and Base64 helpers, input checks,
 * string encryption, upgrade-file handling and system-bar padding. Many public static fields
 * (mCurPage, mWeight, mHeight, the download flags and mDownloadQueue) are read and written
 * directly by other classes. The calorie and distance methods read mHeight and mWeight, so those
 * two fields must be set before those methods give useful numbers. In the upgrade path, files land
 * under UPGRADE_APP_DIR or the BtManagerService paths, are hashed with getFileMD5, unpacked by
 * unzip into UNZIP_PATH, and the app package is handed to the installer through getInstallIntent.
 */
package com.velmeno.smartwear.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.SmartWearApplication;
import com.velmeno.smartwear.SystemBarTintManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.database.DBAdapter;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Utils {
	private static final String TAG = "Utils";
	
	public static final boolean DEBUG = true;
	
	public static final boolean GONE_SLEEP = true;

	public static final int PAGE_ON_SPORTS = 0;
	public static final int PAGE_ON_SLEEP = 1;
	
	public static final String SHARED_RPREFERENCE_NAME = "smart_wear";
	public static final int HEIGHT_TYPE_CM = 0;
	public static final int HEIGHT_TYPE_FT = 1;
	/*weight type*/
	public static final int WEIGHT_TYPE_KG = 2;
	public static final int WEIGHT_TYPE_LB = 3;
	
	/**
	 * Pounds-to-kilograms factor that getWeightKg multiplies by; KG_TO_LB is the matching factor
	 * for getWeightLb.
	 */
	public static final float LB_TO_KG = 0.4535900f;
	public static final float KG_TO_LB = 2.2046225f;
	 //1 inch = 2.54 cm
	public static final float CM_TO_INCH = 2.5400f;
	/**
	 * Inches per foot; getFoot divides inches by it, and getInch and getCM multiply feet by it.
	 */
	public static final float INCH_TO_FOOT = 12.0f;
	
	public static int mCurPage;
	
	/*steps or calories*/
	public static int mCurStepsOrCalories;
	public static final int STEPS = 0;
	public static final int CALORIES = 1;
	/*sports steps type*/
	public static final int SPORTS_STEPS_ALL = 0;
	public static final int SPORTS_STEPS_RUN = 1;
	public static final int SPORTS_STEPS_WALK = 2;
	public static final int SPORTS_STEPS_STAIRS = 3;
	public static final int SPORTS_STEPS_CYCLE = 4;
	
	public static final int GET_WEATHER = 2;
	public static final int GET_WEATHER_COMPLETE = 3;
	
	public static final int GPS_INIT = 0;
	public static final int GPS_COMPLETE = 1;
	
	public static final String PROTOCOL_VERSION = "1.0";
	
	public static final int LEFT_MENU_MODE = 0;
	public static final int RIGHT_MENU_MODE = 1;
	/*user info*/
	public static final int USER_INFO_TYPE_HEIGHT = 0;
	public static final int USER_INFO_TYPE_WEIGHT = 1;
	public static final int USER_INFO_TYPE_BIRTHDAY = 2;
	
	public static final int USER_INFO_HEIGHT_MIN = 91;
	public static final int USER_INFO_HEIGHT_MAX = 241;
	public static final int USER_INFO_WEIGHT_MIN = 32;
	public static final int USER_INFO_WEIGHT_MAX = 255;
	
	/**
	 * Fragment indices take distinct values from 0 to 23, and the numbers carry no order beyond
	 * uniqueness.
	 */
	public static final int FRAGMENT_ACTIVITY_REMINDER = 0;
	public static final int FRAGMENT_BLUETOOTH_DISCONNECTED_REMINDER = 1;
	public static final int FRAGMENT_SMART_ALARM_CLOCK = 2;
	public static final int FRAGMENT_TRANSACTION_ALARM = 3;
	public static final int FRAGMENT_PERSONAL_INFO = 4;
	public static final int FRAGMENT_SETTINGS_TARGET = 5;
	public static final int FRAGMENT_ABOUT = 6;
	public static final int FRAGMENT_INDEX_SPORTS_OR_SLEEP_DETAIL = 7;
	public static final int FRAGMENT_INDEX_MONTH_COUNTER = 8;
	public static final int FRAGMENT_INDEX_LOGIN_MAIN = 9;
	public static final int FRAGMENT_INDEX_LOGIN = 10;
	public static final int FRAGMENT_INDEX_LOGIN_REGISTER_BY_MOBILE = 11;
	public static final int FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL = 12;
	public static final int FRAGMENT_INDEX_FORGET_PASSWORD = 13;
	public static final int FRAGMENT_INDEX_SECURITY_CODE = 14;
	public static final int FRAGMENT_INDEX_SET_PASSWORD = 15;
	public static final int FRAGMENT_INDEX_RESET_PASSWORD = 16;
	
	public static final int FRAGMENT_ADD_ALARM = 17;
	public static final int FRAGMENT_EDIT_ALARM = 18;
	public static final int FRAGMENT_INDEX_SHARE_INFO = 19;
	public static final int FRAGMENT_HELP_VIEW = 20;
	public static final int FRAGMENT_FLIP_WRIST = 21;
	public static final int FRAGMENT_BRIGHTNESS = 22;
	public static final int FRAGMENT_SMART_LOCK = 23;
	
	/*login type*/
	public static final String LOGIN_TYPE_WHEATEK = "wheatek";
	public static final String LOGIN_TYPE_QQ = "qq";
	public static final String LOGIN_TYPE_WECHAT = "wechat";
	public static final String LOGIN_TYPE_WEIBO = "weibo";
	
	public static final String LOGIN_TYPE_GOOGLE = "google";	
	
	public static final int THIRD_LOGIN_TYPE_QQ = 1;
	public static final int THIRD_LOGIN_TYPE_WECHAT = 2;
	public static final int THIRD_LOGIN_TYPE_WEIBO = 3;
	public static final int THIRD_LOGIN_TYPE_FACEBOOK = 4;
	public static final int THIRD_LOGIN_TYPE_WHATSAPP = 5;
	public static final int THIRD_LOGIN_TYPE_GOOGLE = 6;
	
	/**
	 * Preference keys used with the get/save helpers below, all stored in the
	 * SHARED_RPREFERENCE_NAME file; KEY_IS_TIPS_PROMPT is read as an int by isTipsPrompt.
	 */
	public static final String KEY_LOGIN_TYPE = "login_type";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PWD = "password";
	public static final String KEY_USERID = "userid";
	public static final String KEY_EXPIRES_TIME = "expires_time";
	public static final String KEY_WECHAT_EXPIRES_TIME = "wechat_expires_time";
	public static final String KEY_UPDATE_FIRM_VERSION = "update_firm_version"; 
	public static final String KEY_IS_TIPS_PROMPT = "is_tips_prompt";
	public static final String KEY_FIRM_VERISION = "firm_version"; 
	public static final String KEY_SERIALNUMBER = "serialumber";
	public static final String KEY_MAC = "mac";
	public static final String KEY_PALMING_BRIGHT_SCREEN = "palming_bright_screen";
	
	public static final String KEY_WEATHER_PUSH_ENABLED ="is_weather_push";
	public static final String KEY_WEATHER_UPDATE_TIME = "weather_update_time";
	/**
	 * Algorithm name passed to both SecretKeyFactory and Cipher in the byte-level encrypt, so the
	 * key type and the cipher stay the same.
	 */
	private static final String DES = "DES"; 
	
	/**
	 * Key string for the one-argument encrypt. Its platform-default bytes feed DESKeySpec, which
	 * takes the first eight bytes and throws when there are fewer. In that case encrypt returns an
	 * empty string.
	 */
	private static final String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
	
	public static final String KEY_SYNC_TIME = "sync_time";
	public static final String KEY_LOGGED = "logged";
	/*bluetooth*/
	public static final String BULETOOTH_DEVICE_NAME = "demo_band";
	public static final String DEFAULT_DEVICE_NAME = "Talk-band";
	public static final String ASYNC_UPDATE_STEPS_INFO = "async_update_steps";
	public static final String ASYNC_STEPS_INFO = "async_steps";
	public static final String ASYNC_STEPS_FALI = "async_steps_fail";
	public static final String ASYNC_SLEEPS_INFO = "async_sleeps";
	public static final String ASYNC_SLEEPS_FAIL = "async_sleeps_fail";
	
	public static final String TASK_PARSE_STEPS_INFO = "parse_steps_info";
	public static final String TASK_RETURN_FAIL = "fail";
	public static final String TASK_RETURN_CANCEL = "cancel";
	public static final String TASK_QUERY_USER_INFO_FAIL = "query_user_info_fail";
	
	public static final String INSERT_SMART_ALARM = "insert_smart_alarm";
	
	public static final String DB_INSERT_USER_INFO = "insert_user_info";
	public static final String DB_QUERY_USER_INFO = "query_user_info";
	public static final String DB_INSERT_STEPS = "insert_steps";
	public static final String DB_INSERT_SLEEP = "insert_sleep";
	public static final String DB_UPDATE_STEPS = "update_steps";
	public static final String DB_UPDATE_SLEEP = "update_sleep";
	public static final String DB_QUERY_STEPS = "query_steps";
	public static final String DB_QUERY_SLEEP = "query_sleep";
	public static final String DB_QUERY_ONE_MONTH_DETAILS = "query_one_month_details";
	
	public static final String DETELE_EVENT_ALARM = "detele_event_alarm";
	public static final String INSERT_EVENT_ALARM = "insert_event_alarm";
	public static final String QUERY_EVENT_ALARM = "query_event_alarm";
	public static final String UPDATE_EVENT_ALARM = "update_event_alarm";
	public static final String QUERY_SMART_ALARM = "query_smart_alarm";
	
	public static final String INSERT_ACTIVITY_REMINDER = "insert_activity_reminder";
	public static final String QUERY_ACTIVITY_REMINDER = "query_activity_reminder";
	
	
	public static final String TASK_QUERY_ONE_MONTH_SLEEP_FAIL = "query_one_month_sleep_fail";

	public static final String DB_QUERY_ONE_MONTH_ALL_STEPS = "query_one_month_all_steps";
	public static final String DB_QUERY_ONE_MONTH_RUN_STEPS = "query_one_month_run_steps";
	public static final String DB_QUERY_ONE_MONTH_WALK_STEPS = "query_one_month_walk_steps";
	public static final String DB_QUERY_ONE_MONTH_SLEEP = "query_one_month_sleep";

	public static final String INSERT_STEPS_FAIL = "insert_steps_fail";
	public static final String INSERT_SLEEP_FAIL = "insert_sleep_fail";
	public static final String QUERY_STEPS_WALK_FAIL = "query_steps_walk_fail";
	public static final String QUERY_STEPS_RUN_FAIL = "query_steps_run_fail";
	
	public static final int FAIL = -1;

	public static final int LOGIN_EXPIRES_TIME = 2134720512;
	
	public static final String BLE_DISCONNECTION_REMINDER = "ble_disconnection_reminder";
	public static final String WEATHER_PUSH_OPENED = "com.android.action.open.WEATHER_PUSH";
	public static final String WEATHER_PUSH_CLOSED = "com.android.action.closed.WEATHER_PUSH";
	
	public static final String ACTIVITY_FINISH_ACTION = "com.android.action.ACTIVITY_FINISH";
	public static final String CLEAR_TOKEN_ACTION = "com.android.action.CLEAR_TOKEN";
	public static final String BLUETOOTH_SERVICE_ACTION = "com.android.action.BLUETOOTH_SERVICE";
	public static final String APK_DOWNLOAD_DONE = "com.android.action.apk.DOWNLOAD_DONE";
	public static final String BAND_DOWNLOAD_DONE = "com.android.action.band.DOWNLOAD_DONE";
	public static final String BAND_USER_UPGRADE = "com.android.action.band.USER_UPGRADE";
	public static final String BAND_LOCAL_UPGRADE = "com.android.action.band.LOCAL_UPGRADE";
	public static final String BAND_RESET_FACTORY = "com.android.action.band.RESET_FACTORY";
	
	/*download queue*/
	public static List<String> mDownloadQueue = new ArrayList<String>();
	/**
	 * Set through initDownloadState: this flag for REQUEST_CHECK_NEW_APK and the next one for
	 * REQUEST_CHECK_NEW_BAND.
	 */
	public static boolean mIsAppDownloadOngoing;
	public static boolean mIsBandDownloadOngoing;
	
	public static String mCurLoginType;
	
	public static final int CONNECT_TIME_OUT = 20000;
	
	public static final String BASE_URL = "http://band.vendor.example:8003/BandServer/server/req.action";
	
	/** The band server's URL: the "server_url" setting, BASE_URL while it is unset. */
	public static String getBaseUrl(){
		// The setting is read again on every call, so a stored "server_url" takes effect on the
		// next request. The call needs SmartWearApplication.getContext() to be non-null.
		return getValueFromSharedpreference(SmartWearApplication.getContext(), "server_url", BASE_URL);
	}
	
	public static final String REQUEST_GET_PERSONAL_INFO = "b_get_personal_info";
	public static final String REQUEST_INPUT_PERSONAL_INFO = "b_input_personal_info";
	public static final String REQUEST_GET_STEP_DATE = "b_get_step_date";
	public static final String REQUEST_GET_STEPS = "b_get_steps";
	public static final String REQUEST_RECORDS_STEPS = "b_record_steps";
	
	public static final String REQUEST_RECORD_BAND_STATISTICS = "b_record_band_statistics";
	/*partner confirm new version*/
	public static final String REQUEST_CHECK_NEW_APK = "b_check_newestapk";
	public static final String REQUEST_CHECK_NEW_BAND = "b_check_newestband";
	
	public static final String REQUEST_LOGIN_BY_EMAIL = "b_login_by_email";
	public static final String REQUEST_CHECK_EMAIL = "b_checkEmail";
	public static final String REQUEST_REGISTER_BY_EMAIL = "b_register_by_email";
	public static final String REQUEST_RESETPWD_BY_EMAIL ="b_resetpwd_by_email";
	public static final String REQUEST_LOGIN_BY_THIRD ="b_login_by_third";
	
	public static final String REQUEST_DOWNLOAD_VERSION = "b_download_version";
	
	
	/*task id*/
	public static String mTaskId = DB_QUERY_ONE_MONTH_ALL_STEPS;

	/*month counter type*/
	public static int mCurMonthCounterType;
	
	public static String mSerialNumber = "";
	public static String mFirmVision = "";
	/*sleep*/
	public static int mSleepMaxTime = 480;
	
	/*app notification ID*/
	public static final String APP_NO = "MBand_APP_OTD";
	public static final int NOTIFICATION_APP_ID = 1101;
	public static final int NOTIFICATION_BAND_ID = 1102;
	
//	for unzip upgrade path
	public static final String UPGRADE_BAND_DIR = "/data/data/" + SmartWearApplication.getContext().getPackageName() + "/" + "upgrade" + "/";
	/**
	 * Archives are unpacked into the same private directory that band upgrade files use.
	 */
	public static final String UNZIP_PATH = UPGRADE_BAND_DIR;
	/**
	 * Ends in "/" because getInstallIntent, deleteApkFile and getApkFileVersionName append
	 * "VendorSmartWear.apk" directly to it.
	 */
	public static final String UPGRADE_APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/vendor/upgrade/";
	
	public static int mCurSportsType = SPORTS_STEPS_ALL;
	
	/*
	 * upgrade app state
	 */
    public static final int UPGRADE_FAIL = -1;
    public static final int UPGRADE_INIT = 0;
    public static final int UPGRADE_PROGRESS = 1;
    public static final int UPGRADE_SUCCESS = 2;
    
    /*
     * alert dialog show
     */
    public static final int ALERT_DIALOG_SHOW = 3;
    
    public static final int RESET_FACTORY_DIALOG_SHOW = 4;
    
    /*
     * intent - key
     */
    public static final String INDEX = "index";
    public static final String TITLE = "title";
    public static final String FLAG = "flag";
    public static final String EMAIL = "email";
    public static final String PROGRESS = "progress";
    
    /*protect the user to register network requests confused*/
    public static boolean mIsUserInfoUpdate;
    
    /*
     * sports info
     */
    public static final String SPORTS_TARGET = "steps_target";
    public static final String SETTINGS_TARGET_STEPS = "target_steps";

    public static final int SLEEP_ALL = 0;
    public static final int SLEEP_DEEP = 1;
    public static final int SLEEP_LIGHT = 2;
    public static final int SLEEP_AWAKE = 3; //闯醒
    
    /*
     * sports period state
     */
    public static final int SLEEP_X_COUNT = 4;
    
    /*
     * steps to calories values
     */
    public static final float STEPS_TO_CALORIES_HEIGHT_OFFSET = 0.75f;
    
    public static final String SELECTED_CUR_TAB = "tab";
    
    public static String mPath = "/data/data/com.velmeno.smartwear/files";
    public static String filePath = "/data/data/com.velmeno.smartwear/files/instructions_en.docx";
    /**
     * Read by getCalories and getDistance. The formulas treat mWeight as kilograms (×2.2 gives
     * pounds) and mHeight as centimetres (stride = height × 0.415 cm). Both stay 0 until assigned,
     * and then every calorie estimate is 0 and getDistance returns "0.00".
     */
    public static int mWeight;
    public static int mHeight;
    public static final int SPORTS_MAX_STEPS = 20000;
    public static int  SPORTS_MAX_CALORIES;
    public static final int SPORTS_SOME_TIME_MAX_STEPS = 2000;
    public static int mSportsMaxSteps;
    public static int mSportsSomeTimeMaxSteps;
    
    public static int mSportsSomeTimeMaxCalories;
	/**
	 * Calories per pound of body weight per mile; getCalories multiplies the chosen factor by
	 * weight in pounds, and running costs twice as much as walking.
	 */
	public static final double WALKING_FACTOR = 0.57;
	public static final double RUNNING_FACTOR = 1.14;
	
	public static final int USER_INFO_SEX_MALE = 0;
	public static final int USER_INFO_SEX_FEMALE = 1;
	
	public static final int SPORTS_TARGET_LITTLE = 5000;
	public static final int SPORTS_TARGET_NORMAL = 10000;
	public static final int SPORTS_TARGET_MORE = 15000;
	
	public static final int SPORTS_SOME_TIME_MIN_STEPS = 300;
	
	public static final int SLEEP_MAX_MINUTES = 480;
	
	public static final int NUM_PAGES = 2;

	public static void setCurPage(int page){
		mCurPage = page;
	}

    /**
     * for convert time string to milliss
     * @param time - example 20150413
     * @return - long
     */
    public static long getTimeMilliss(String time){
    	// Parses the yyyyMMdd text in the default time zone, so the result is local midnight of
    	// that day. Text that fails to parse is logged and 0 is returned, so callers see 0 rather
    	// than an exception.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	long time1 = 0;
    	try {
			Date date = sdf.parse(time);
			time1 = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return time1;
    }
	/*
	 * get today date
	 */
	public static long getTodayDateLong(String dateFroumat){
		// Formats the current moment with the given pattern and parses that text back through
		// getTimeMilliss, which expects yyyyMMdd. The result is today's local midnight only when
		// the pattern gives text in that form; text that does not parse gives 0.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFroumat);
		Date	curDate = new Date(System.currentTimeMillis());
		String time = formatter.format(curDate);
		long date = Utils.getTimeMilliss(time);
		return date;
	}
	
	public static int getDayOfMonth(long millions){
		// Returns the 1-based day of month for the instant in the default time zone.
		Calendar ca = Calendar.getInstance();
		Date date=new Date(millions);
		ca.setTime(date);
		int index = ca.get(Calendar.DAY_OF_MONTH);
		return index;
	}
	
	public static String getAsyncDate(long millions){
		// Gives local yyyy-MM-dd text. getParseDate reverses it, returning midnight of that day,
		// while the String overload of getAsyncDate expects a different format.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(millions);
		String time = formatter.format(curDate);
		return time;
	}
	
    public static long getAsyncDate(String strDate) {
    	long dateL = 0;
        try {
            // Expects "yyyy-MM-dd HH:mm", minutes included; any failure is logged and 0 is
            // returned.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = formatter.parse(strDate);
            dateL = date.getTime();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return dateL;
    }
    
    public static long getParseDate(String strDate) {
    	long dateL = 0;
    	try {
    		// Reverses getAsyncDate(long) to local midnight; unparsable text gives 0.
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    		Date date = formatter.parse(strDate);
    		dateL = date.getTime();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return dateL;
    }
    
    public static String getSpecifiedDayAfter(String specifiedDay){
        Calendar c = Calendar.getInstance();
        Date date=null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        // Calendar is lenient here, so adding one to the day rolls across month and year ends: day
        // 31 of a 31-day month becomes day 1 of the next month, and the result is re-formatted as
        // yyyy-MM-dd.
        int day=c.get(Calendar.DATE);
        c.set(Calendar.DATE,day+1);

        String dayAfter=new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        return dayAfter;
    }

	public static String getTimeStr(Context context, int minutes){
    	Resources rs = context.getResources();
    	// Splits minutes into hours and remainder: 135 gives 2 and 15 and uses the two-value
    	// format, while 45 gives 0 hours and uses the minutes-only format.
    	int hour = minutes / 60;
    	int minute = minutes % 60;
    	String time;
    	if(hour > 0){
    		time = String.format(rs.getString(R.string.one_day_sports_time2), hour, minute);
    	}else{
    		time = String.format(rs.getString(R.string.one_day_sports_time), minute);
    	}
    	return time;
    }

    public static String getGraduateTime(int minutes){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Calendar ca = Calendar.getInstance();
        // Treats minutes as an offset from midnight on today's calendar: 90 gives "01:30". Because
        // Calendar is lenient, 1440 gives hour 24, which rolls into the next day and prints
        // "00:00". Seconds are left as they are, but the HH:mm pattern ignores them.
        int h = minutes / 60;
        int m = minutes % 60;
        ca.set(Calendar.HOUR_OF_DAY, h);
        ca.set(Calendar.MINUTE, m);
        Date date = ca.getTime();
        String time = formatter.format(date);
        return time;
    }

	public static StringBuffer ConvertedIntoWeek(Context context, String repeatDays) {
		String[] mRepeatDaysArray = context.getResources().getStringArray(R.array.repeat_days);
		StringBuffer day = new StringBuffer();
		if(repeatDays == null){
			return day;
		}
		// repeatDays is a ";"-separated list of day indexes that select labels from the
		// repeat_days array, which must have at least seven entries.
		String[] mSelectdDays = repeatDays.split(";");

		int length = (mSelectdDays == null) ? 0 : mSelectdDays.length;
		// The outer loop runs over indexes 0 to 6, so labels come out in that order whatever the
		// input order: "5;1" gives label 1 then label 5. Empty entries are skipped, indexes
		// outside 0 to 6 match nothing, a repeated index is appended once per occurrence, and
		// non-numeric text throws NumberFormatException.
		for (int i = 0,size = 7; i < size; i++) {
			for (int j = 0; j < length; j++) {
				if(!TextUtils.isEmpty(mSelectdDays[j])){
					if (i == Integer.parseInt(mSelectdDays[j])) {
						day.append(mRepeatDaysArray[i]);
						day.append(",");
					}
				}
			}
		}
		// Drops the trailing comma left by the loop; an empty buffer is returned as it is.
		if(day.length() != 0){
			day.deleteCharAt(day.length() -1);
		}
		return day;
	}

    public static String getHour(int minutes){
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        Calendar ca = Calendar.getInstance();
        // Only whole hours count: 150 minutes gives "02". Hour 0, or 1440 minutes (hour 24 rolls
        // over to the next day at 00), prints "24" instead of "00".
        int h = minutes / 60;
        ca.set(Calendar.HOUR_OF_DAY, h);
        Date date = ca.getTime();
        String time = formatter.format(date);
        if(time.equals("00")) {
        	time = "24";
        }
        return time;
    }

	/*
	 * height convertor
	 */
	public static int getFoot(int cm){
		// Inches left over after whole feet are rounded first. If they round up to 12, the foot
		// count is rounded up instead. For 180 cm: 70.87 inches, floor(5.91) = 5 feet, 10.87
		// rounds to 11, so the result is 5. For 182 cm: 71.65 inches, 11.65 rounds to 12, so the
		// result is round(5.97) = 6.
		int inch = Math.round(cm / CM_TO_INCH - (int)Math.floor(cm / CM_TO_INCH / INCH_TO_FOOT ) *INCH_TO_FOOT);
		int foot = inch >= INCH_TO_FOOT ? Math.round(cm/CM_TO_INCH / INCH_TO_FOOT) : (int)Math.floor(cm/CM_TO_INCH/INCH_TO_FOOT);
		return foot;
	}
	
	public static int getInch(int cm){
		// Measured against getFoot, so a carried foot gives zero inches: 182 cm is 6 ft and
		// round(71.65 − 72) = 0 in, and 180 cm is 5 ft 11 in.
		return Math.round(cm /CM_TO_INCH - getFoot(cm)*INCH_TO_FOOT);
	}
	
	public static int getCM(int foot, int inch){
		// Truncates rather than rounds: 5 ft 11 in = 71 × 2.54 = 180.34, giving 180, and 6 ft 0 in
		// = 182.88, giving 182, so 182 survives a round trip through getFoot and getInch.
		return (int) ((foot * 12.0f + inch)* CM_TO_INCH); 
	}
	/*
	 * weight convertor
	 */
	public static int getWeightKg(int lb){
		// Rounds to the nearest whole kilogram: 150 lb × 0.45359 = 68.04, giving 68.
		// getWeightLb(68) = 149.91, giving 150.
		return  Math.round(lb * LB_TO_KG);
	}
	
	public static int getWeightLb(int kg){
		return Math.round(kg * KG_TO_LB);
	}
	
	public static int getWalkCalories(int steps){
		return getCalories(steps,WALKING_FACTOR);
	}
	
	public static int getRunCalories(int steps){
		return getCalories(steps,RUNNING_FACTOR);
	}
	
	private static int getCalories(int steps, double factor) {
		// Calories per mile = factor × weight in pounds. Steps per mile = 160934.4 cm per mile ÷
		// stride. Calories per step is their ratio. For mWeight 70 and mHeight 175 when walking:
		// 87.78 kcal per mile, stride 72.625 cm, about 2216 steps per mile, about 0.0396 per step,
		// so 1000 steps give 40 (79 when running).
		double caloriesBurnedPerMile = factor * (mWeight * 2.2); // calories
																	// burned
		double strip = mHeight * 0.415; // stride length from height
		// When mHeight is 0 the stride is 0 and this double division gives infinity, so the ratio
		// becomes 0 and the method returns 0 calories instead of throwing.
		double stepCountMile = 160934.4 / strip; // number of steps per mile
		double conversationFactor = caloriesBurnedPerMile / stepCountMile;
		return Math.round((float)(steps * conversationFactor));
	}
	
	public static String getDistance(int steps){
		double strip = mHeight * 0.415; // stride length from height
		// Stride is in centimetres and 100000 cm make a kilometre: 10000 steps at mHeight 175 come
		// to 726250 cm, shown as about "7.26". DecimalFormat uses the default locale, so the
		// decimal separator can be a comma.
		double distance = (steps * strip)/100000;
		NumberFormat formatter = new DecimalFormat("#0.00");
		return formatter.format(distance);
	}
	
	public static void saveValueToSharedpreference(Context context,String key,int value){
		// Each typed overload writes with commit, which blocks the calling thread until the file
		// is written. A key saved as int must be read with the int overload, since
		// SharedPreferences throws ClassCastException when the stored type differs.
		SharedPreferences  sp = context.getSharedPreferences(SHARED_RPREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void saveValueToSharedpreference(Context context,String key,long value){
		SharedPreferences  sp = context.getSharedPreferences(SHARED_RPREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static String getValueFromSharedpreference(Context context,String key,String defaultValue){
		// Returns defaultValue when the key is absent; getBaseUrl depends on this to fall back to
		// BASE_URL.
		SharedPreferences  sp = context.getSharedPreferences(SHARED_RPREFERENCE_NAME, Context.MODE_PRIVATE);
		String value = sp.getString(key, defaultValue);
		return value;
	}
	
	public static void saveValueToSharedpreference(Context context,String key,String value){
		SharedPreferences  sp = context.getSharedPreferences(SHARED_RPREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static int getValueFromSharedpreference(Context context,String key,int defaultValue){
		SharedPreferences  sp = context.getSharedPreferences(SHARED_RPREFERENCE_NAME, Context.MODE_PRIVATE);
		int steps = sp.getInt(key, defaultValue);
		return steps;
	}
	
	public static long getValueFromSharedpreference(Context context,String key,long defaultValue){
		SharedPreferences  sp = context.getSharedPreferences(SHARED_RPREFERENCE_NAME, Context.MODE_PRIVATE);
		long value = sp.getLong(key, defaultValue);
		return value;
	}
	
	/*
	 * check whether external memory
	 */
	public static boolean hasSdcard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * transform the bitmap to round 
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap, int width, int height) {
		int x = 0;
		int y = 0;
		// The side of the circle is the shorter dimension, and the mask sits at the top-left
		// corner of a width × height canvas. When width and height differ, the rest of the canvas
		// stays transparent.
		int r = (width < height) ? width : height;

		Bitmap backgroundBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBm);
		Paint p = new Paint();
		p.setAntiAlias(true);
		RectF rect = new RectF(x, y, r, r);
		// A rounded rect whose corner radius is half its side is a filled circle. It becomes the
		// alpha mask for the next draw.
		canvas.drawRoundRect(rect, r / 2, r / 2, p);

		// SRC_IN keeps the source bitmap only where the circle has already been drawn, and the
		// bitmap is scaled into the r × r square.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, p);
		return backgroundBm;
	}
	
	/**
	 * byte[] == Bitmap
	 * 
	 * @param in
	 * @return
	 */
	public static Bitmap getBmp(byte[] in) {
		// Null input gives null, and BitmapFactory also returns null for bytes it cannot decode.
		return (in == null) ? null : BitmapFactory.decodeByteArray(in, 0,
				in.length);
	}

	public static byte[] getBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (bitmap == null) {
			return null;
		}
		// PNG is lossless, so the quality value 100 has no effect on the output; a null bitmap
		// returns null before any compression.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * byte[] == Base64 encode
	 * 
	 * @param in
	 * @return
	 */
	public static String getBase64Encode(byte[] in) {
		// Base64.DEFAULT breaks output into lines and ends with a newline, unlike the NO_WRAP
		// output of encrypt.
		return Base64.encodeToString(in, Base64.DEFAULT);
	}

	/**
	 * Base64 decode == byte[]
	 * 
	 * @param str
	 * @return
	 */
	public static byte[] getBase64Decode(String str) {
		// Android's Base64.decode throws IllegalArgumentException on malformed input; the
		// exception is not caught here.
		return Base64.decode(str, Base64.DEFAULT);
	}
	
	/*
	 * set the textview size
	 */
	public static void setTextviewSize(String curriteItemText, WheelItemAdapter adapter, int maxSize, int minSize){
		// Every view the adapter returns is cast to TextView. The one whose text equals
		// curriteItemText gets maxSize in green, and the rest get minSize in grey.
		ArrayList<View> arrayList = adapter.getTestViews();
        int size = arrayList.size();
        String  currentText;
        for (int i = 0; i < size; i++) {
            TextView textvew = (TextView) arrayList.get(i); 
            currentText = textvew.getText().toString();
            if (curriteItemText.equals(currentText)) {
                textvew.setTextSize(maxSize);
                textvew.setTextColor(Color.argb(255, 58, 174, 54));
            } else {
            	textvew.setTextSize(minSize);
            	textvew.setTextColor(Color.argb(255, 192, 192, 192));
            }
        }
   	}
	
	/*
	 * reset textview size
	 */
	public static void resetTextviewSize(String curriteItemText,WheelItemAdapter adapter, int minSize) {
		// Only views whose text differs are reset to minSize in grey; the matching item keeps its
		// current size and colour.
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			if (!curriteItemText.equals(currentText)) {
				textvew.setTextSize(minSize);
				textvew.setTextColor(Color.argb(255, 192, 192, 192));
			}
		}
	}
	
	public static boolean isEmailValid(EditText edt){
		boolean flag = false;
        String text = edt.getText().toString().trim();
		if(!TextUtils.isEmpty(text)){
			 String strPattern="^[a-zA-Z0-9_.]+@[a-zA-Z0-9]+\\.[a-zA-Z0-9]+$";
			 Pattern p=Pattern.compile(strPattern);
			 Matcher m=p.matcher(text);
			 if(m.matches()){
				 flag = true;
			 }
		}
		return flag;
	}
	
	public static boolean isPwdValid(EditText edt){
        String text = edt.getText().toString().trim();
		if(!TextUtils.isEmpty(text)){
			 // Only letters, digits, "_" and "-" are allowed, with no length limit; text that is
			 // empty after trimming returns false.
			 String strPattern="^[a-zA-Z0-9_-]+$";
			 return text.matches(strPattern);
		}
		return false;
	}
	
	public static void showSoftInputWindow(final EditText edt){
		// new Handler() binds to the calling thread's Looper, so this must be called from a Looper
		// thread such as the main thread; the keyboard request runs 200 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edt,0);
			}
		}, 200);
	}
	
	public static void hideSoftInputWindow(EditText edt){
		InputMethodManager imm = (InputMethodManager)edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive() without arguments asks whether any view is active in the input method, and
		// the hide request is skipped when none is.
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(edt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/*加密*/
    public static String encrypt(String data) {  
       return encrypt(data, SECRET_KEY);  
    } 
    private static String encrypt(String data, String key){  
        String s = "";  
        try {  
            // Encrypts the platform-default bytes of data and returns Base64 NO_WRAP text. Any
            // exception, such as a bad key, is logged, and the method returns an empty string
            // rather than throwing.
            s = Base64.encodeToString(encrypt(data.getBytes(), key.getBytes()), Base64.NO_WRAP);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
          
        return s;  
          
    } 
    
	public static String getSDCardPath(){
		File sdcardDir = null;
		//判断SD卡是否存在
		boolean sdcardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

		// Returns null when external storage is not mounted, so callers must check before building
		// paths on it.
		if(sdcardExist)
		{
		    sdcardDir = Environment.getExternalStorageDirectory();

		}
		return sdcardDir == null ? null : sdcardDir.toString();
	}
    
    private static byte[] encrypt(byte[] data, byte[] key) throws Exception 
    {  
        // DES算法要求有一个可信任的随机数源  
        SecureRandom sr = new SecureRandom();  
        // 从原始密匙数据创建DESKeySpec对象  
        DESKeySpec dks = new DESKeySpec(key);  
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象  
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);  
        SecretKey securekey = keyFactory.generateSecret(dks);     
        // Cipher对象实际完成加密操作  
        Cipher cipher = Cipher.getInstance(DES);     
        // 用密匙初始化Cipher对象  
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);     
        // 现在，获取数据并加密  
        // 正式执行加密操作  
        return cipher.doFinal(data);  
    }  
    
	private static void makeDir(File file) {
		// Creates missing ancestors first by recursion, then the directory itself; mkdir results
		// are ignored and an existing directory is left alone.
		if (!file.getParentFile().exists()) {
			makeDir(file.getParentFile());
			file.mkdir();
		} else {
			file.mkdir();
		}
	}

	public static File createFile(String dir, String fileName) {
		// dir must end in a separator because the path is joined by concatenation. An existing
		// file is kept as it is. An IOException is only logged and the File is still returned, so
		// callers cannot tell that creation failed.
		String path = dir + fileName;
		File dirFile = new File(dir);
		File file = new File(path);
		try {
			makeDir(dirFile);
			if(!file.exists()){
				file.createNewFile();
			}
		} catch(IOException e){
			e.printStackTrace();
		}
		return file;
	}
	
	public static void deleteFile(String dir,String fileName){
		// Joined by concatenation like createFile; a missing file is ignored and the delete result
		// is discarded.
		String path = dir + fileName;
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}
	
	public static void jumpToInstallUI(Context context,String fileName){
		Intent intent = getInstallIntent(fileName);
		// Does nothing when getInstallIntent returns null because the package file is absent.
		if(intent != null){
			context.startActivity(intent);
		}
	}
	
	public static void jumpToInstallUI(Context context){
		jumpToInstallUI(context, "VendorSmartWear.apk");
	}
	
	public static Intent getInstallIntent(String fileName){
		String path = Utils.UPGRADE_APP_DIR + fileName;
		File file = new File(path);
		Intent intent = null;
		// Returns null unless the file exists. FLAG_ACTIVITY_NEW_TASK lets jumpToInstallUI start
		// the installer from a non-Activity context, and the MIME type routes the file to the
		// package installer.
		if(file.exists()){
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		return intent;
	}
	
	
	public static void initDownloadState(String request, boolean flag){
		// Request names other than the two update-check requests are ignored; request must be
		// non-null.
		if(request.equals(REQUEST_CHECK_NEW_APK)){
			Utils.mIsAppDownloadOngoing = flag;
		} else if(request.equals(REQUEST_CHECK_NEW_BAND)){
			Utils.mIsBandDownloadOngoing = flag;
		}
	}
	
	public static String getFileMD5(String dir,String fileName){
		String path = dir + fileName;
		File file = new File(path);
		if(file.exists()){
			byte[] buffer = new byte[1024];
			MessageDigest digest;
			try {
				// Streams the file through MD5 in 1024-byte chunks and closes it in the finally
				// block. Null is returned when the file is missing or any step fails.
				digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(file);
				try {
					int len;
					while ((len = in.read(buffer, 0, 1024)) != -1) {
						digest.update(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				
				// BigInteger hex has no leading zeros, so a digest starting with 0 gives fewer
				// than 32 characters; compare with a value built the same way.
				BigInteger bi = new BigInteger(1, digest.digest());
				return bi.toString(16);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static boolean unzip(String zipFilePath,String unzipFilePath){
		try {
			ZipFile zfile = new ZipFile(zipFilePath);
			try {
				Enumeration zList=zfile.entries();
				ZipEntry ze=null;
				byte[] buf=new byte[1024];
				while(zList.hasMoreElements()){
					ze=(ZipEntry)zList.nextElement();
					// Each entry's resolved target is checked against the base directory before
					// anything is written. An entry that resolves outside aborts the whole
					// extraction with an IOException, and unzip returns false. unzipFilePath must
					// end with a separator, as names are appended directly.
					if(!isInsideDir(unzipFilePath, new File(unzipFilePath + ze.getName()))){
						throw new IOException("Invalid zip entry: " + ze.getName());
					}
					// Directory entries get a single-level mkdir; file entries go through
					// getRealFileName, which creates any missing parent directories, so entry
					// order does not matter.
					if(ze.isDirectory()){
						String dirstr = unzipFilePath + ze.getName();
						File f=new File(dirstr);
						f.mkdir();
					continue;
					}
					OutputStream os=new BufferedOutputStream(new FileOutputStream(getRealFileName(unzipFilePath,ze.getName())));
					InputStream is=null;
					try {
						is=new BufferedInputStream(zfile.getInputStream(ze));
						int readLen=0;
						while((readLen=is.read(buf, 0, 1024))!=-1){
							os.write(buf, 0, readLen);
						}
					} finally {
						// The nested finally closes the output stream even when closing the input
						// fails.
						try {
							if(is!=null){
								is.close();
							}
						} finally {
							os.close();
						}
					}
				}
			} finally {
				zfile.close();
			}
			// True only when every entry has been written; on a failure, files already extracted
			// stay on disk.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Canonical paths resolve "..", "." and symlinks. The separator is appended before the
		// prefix test so that base "/x/upgrade" does not accept "/x/upgrade2/f"; the base itself
		// also counts as inside.
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public static File getRealFileName(String baseDir,String absFileName){
		// Entry names use "/". For "fw/mcu/a.bin", the method creates baseDir+"fw/" and
		// baseDir+"fw/mcu/", then returns File(baseDir+"fw/mcu/", "a.bin"); a name with no "/"
		// resolves directly under baseDir.
		String[] dirs = absFileName.split("/");   
		String lastDir = baseDir;
		if(dirs.length > 1){
			for (int i = 0; i < dirs.length - 1;i++) {
				lastDir = lastDir + dirs[i] + "/";
				File dir = new File(lastDir);
				if (!dir.exists()){
					dir.mkdirs();
				}
			}
			return new File(lastDir, dirs[dirs.length - 1]);
		}
		return new File(baseDir, absFileName);
	}
	
	public static void deleteFile(String path){
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}
	
	public static void deleteBandFile(){
		// Removes the three band upgrade files named by BtManagerService; a missing file is
		// skipped.
		deleteFile(BtManagerService.MCU_UPGRADE_FILE);
		deleteFile(BtManagerService.BT_UPGRADE_FILE);
		deleteFile(BtManagerService.MBAND_ZIP_FILE);
	}
	
	public static void deleteApkFile(){
		deleteFile(UPGRADE_APP_DIR + "VendorSmartWear.apk");
	}
	
	public static void addDownloadQueue(String request){
		if(!mDownloadQueue.contains(request)){
			mDownloadQueue.add(request);
		}
	}
	
	public static void removeDownloadQueue(String request){
		// ArrayList.remove(Object) removes the first equal entry; addDownloadQueue keeps entries
		// unique, so that is the only one.
		if(mDownloadQueue != null){
			if(mDownloadQueue.contains(request)){
				mDownloadQueue.remove(request);
			}
		}
	}
	
	public static String getVersionName(Context context){
		String versionName = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			// Reads the installed app's versionName, returning "" when the package lookup fails.
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public static String getApkFileVersionName(Context context) {
		String versionName = "";
		String path = UPGRADE_APP_DIR + "VendorSmartWear.apk";
		File file = new File(path);
		if (file.exists()) {
			// Parses the downloaded package file's manifest; a missing file or an unparsable
			// archive gives "". The result can be compared with getVersionName, which returns the
			// same kind of string.
			PackageInfo info = context.getPackageManager()
					.getPackageArchiveInfo(path,
							PackageManager.GET_ACTIVITIES);
			if (info != null) {
				versionName = info.versionName;
			}
		}
		return versionName;
	}
	
	public static boolean isBandUpgradeExists(){
		File file = new File(BtManagerService.MBAND_ZIP_FILE);
		return file.exists();
	}
	
	/*
	 * http request
	 */
	 public static byte[] readStream(InputStream inputStream) throws Exception{
			 ByteArrayOutputStream bout = new ByteArrayOutputStream();
			 byte[] buffer = new byte[1024];
			 int len = 0;
			 // Copies the stream to the end in 1 KB chunks and then closes the input stream, so
			 // the caller must not use it afterwards.
			 while((len=inputStream.read(buffer))!=-1){
				 bout.write(buffer, 0, len);
			 }
			 bout.close();
			 inputStream.close();
			 return bout.toByteArray();
	 }

	/**
	 * import sql
	 */
	public static void importEventAlarmInfoToDB(Context context, ArrayList<EventAlarmInfo> mInfo){
		DBAdapter mDB = new DBAdapter(context);
		mDB.open();
		
		// 清除数据库记录
		Cursor cursor = mDB.queryEventAlarmInfo();
		// A null cursor counts as zero rows; the cursor is closed before the delete so no query
		// stays open over the table.
		int count = (cursor == null) ? 0 : cursor.getCount();
		if(cursor != null){
			cursor.close();
		}
		Log.d(TAG, "count: " + count);
		// delete table data;
		if(count != 0){
			// Existing rows are cleared before the import, so after this call the table holds only
			// the rows in mInfo.
			long result = mDB.deleteEventAlarmInfo();
			Log.d(TAG, "result: " + result);
		}
		
		// import event alarm datas
		mDB.importEventAlarmInfo(mInfo);
		
		mDB.close();
	}
	
	public static int computerMaxCalories(List<StepsInfo> stepsList){
		// Null or empty lists give 0. Otherwise the first element seeds the maximum, so
		// all-negative values still give their true maximum: [120, 340, 90] gives 340.
		int maxCalories = 0;
		if(stepsList == null || stepsList.isEmpty()){
			return maxCalories;
		}
		int size = stepsList.size();
		StepsInfo info = stepsList.get(0);
		maxCalories = info.getCalories();
		for(int i = 1;i<size;i++){
			info = stepsList.get(i);
			int calories = info.getCalories();
			if(maxCalories < calories){
				maxCalories = calories;
			}
		}
		return maxCalories;
	}

	public static int computerMonthMaxCalories(List<StepsInfo> stepsList){
		// Same scan as computerMaxCalories but over getDayCalories.
		int maxCalories = 0;
		if(stepsList == null || stepsList.isEmpty()){
			return maxCalories;
		}
		int size = stepsList.size();
		StepsInfo info = stepsList.get(0);
		maxCalories = info.getDayCalories();
		for(int i = 1;i<size;i++){
			info = stepsList.get(i);
			int calories = info.getDayCalories();
			if(maxCalories < calories){
				maxCalories = calories;
			}
		}
		return maxCalories;
	}
	
	public static int getCalories(StepsInfo info){
		int walkSteps = 0;
		int runSteps = 0;
		int steps = info.getSteps();
		int type = info.getSportsType();
		// Only walk and run records count; other types leave both counts at 0, and getCalories(0,
		// …) gives 0. A walk record of 1000 steps at 70/175 yields 40.
		if (type == Utils.SPORTS_STEPS_WALK) {
			walkSteps += steps;
		} else if (type == Utils.SPORTS_STEPS_RUN) {
			runSteps += steps;
		}
		int walkCalories = Utils.getWalkCalories(walkSteps);
		int runCalories = Utils.getRunCalories(runSteps);
		int calories = walkCalories + runCalories;
		return calories;
	}
	 /* 
	 * set status bar style
	 */
	@SuppressLint("NewApi")
	public static void setStatusBarStyle(Activity activity,int color){
		// Tinting applies only on API 19 and up and is a no-op below. Both bars receive the same
		// colour.
		if(Build.VERSION.SDK_INT >= 19){
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			// enable navigation bar tint
			tintManager.setNavigationBarTintEnabled(true);
			// set status bar tint
			tintManager.setStatusBarTintColor(color);
			// set navigation bar tint
			tintManager.setNavigationBarTintColor(color);
		}
	}
	 /* 
	 * set navigation bar style
	 */
	@SuppressLint("NewApi")
	public static void setNavigationBarStyle(Activity activity,int color){
		// Enables tint on both bars but sets only the navigation bar's colour; the status bar
		// keeps whatever tint the manager starts with.
		if(Build.VERSION.SDK_INT >= 19){
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			// enable navigation bar tint
			tintManager.setNavigationBarTintEnabled(true);
			// set navigation bar tint
			tintManager.setNavigationBarTintColor(color);
		}
	}
	/*
	 * set inset style
	 */
	@SuppressLint("NewApi")
	public static void setInsets(Activity activity,View view){
		if(Build.VERSION.SDK_INT >= 19){
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			// Overwrites all four padding values, so layout padding is lost and left padding is
			// set to 0; values are in pixels.
			view.setPadding(0, config.getPixelInsetTop(true), config.getPixelInsetRight(), config.getPixelInsetBottom());
		}
	}
	
	/*
	 * set top inset style
	 */
	@SuppressLint("NewApi")
	public static void setTopInsets(Activity activity,View view){
		if (Build.VERSION.SDK_INT >= 19) {
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			// Top padding is only the status bar height, and left and right are set to 0.
			view.setPadding(0, config.getStatusBarHeight(), 0,
					config.getPixelInsetBottom());
		}
	}
	
	/*
	 * set top inset bottom style
	 */
	@SuppressLint("NewApi")
	public static void setBottomInsets(Activity activity,View view){
		if(Build.VERSION.SDK_INT >= 19){
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			// The extra 20 is raw pixels, since setPadding takes pixels, so the gap looks
			// different across screen densities.
			view.setPadding(0, config.getStatusBarHeight() + 20, 0, config.getPixelInsetBottom());
		}
	}
	
	/*
	 * Check device wher have navigation bar
	 */
	
	public static boolean checkDeviceHasNavigationBar(Activity activity) {
		boolean hasNavigationBar = false;
		Resources rs = activity.getResources();
		// Starts from the framework's config_showNavigationBar boolean; if the resource is absent
		// the answer stays false.
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			hasNavigationBar = rs.getBoolean(id);
		}
		try {
			Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method m = systemPropertiesClass.getMethod("get", String.class);
			// The hidden SystemProperties.get is called by reflection (the static call ignores its
			// receiver). "1" forces false and "0" forces true; any other value, or a reflection
			// failure, keeps the resource answer.
			String navBarOverride = (String) m.invoke(systemPropertiesClass,
					"qemu.hw.mainkeys");
			if ("1".equals(navBarOverride)) {
				hasNavigationBar = false;
			} else if ("0".equals(navBarOverride)) {
				hasNavigationBar = true;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return hasNavigationBar;
	}
	
	/**
	 * check the tips is prompt.
	 * @param context
	 * @return boolean
	 */
	public static boolean isTipsPrompt(Context context) {
		boolean isPrompt = false;
		// An absent key reads as 0, so tips are shown until a non-zero int is stored under
		// KEY_IS_TIPS_PROMPT with the int overload.
		if (getValueFromSharedpreference(context, KEY_IS_TIPS_PROMPT, 0) == 0) {
			isPrompt = true;
		}
		return isPrompt;
	}
	
	/**
	 * get the local country code
	 * @param context
	 * @return
	 */
	public static String getLocalLanguage(Context context) {
	        // Locale.getCountry returns an empty string when the configured locale has no region.
	        return context.getResources().getConfiguration().locale.getCountry();
	}
}
