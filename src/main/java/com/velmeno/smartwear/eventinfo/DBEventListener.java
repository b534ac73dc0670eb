/*
 * Declares the callback for database tasks: onTaskPrepare is called before a task starts and
 * onTaskResult after it ends, with one of the string codes below. The two int constants are
 * separate query-mode values.
 */
package com.velmeno.smartwear.eventinfo;

/**
 * 写库回调
 * 
 */
public interface DBEventListener {

	public static final String ERROR_CODE_SLEEP_FAIL = "query_one_month_sleep_fail";
	public static final String ERROR_CODE_FAIL = "fail";
	public static final String ERROR_CODE_USER_CANCEL = "cancel";

	public static final String ERROR_CODE_QUERY_USER_INFO_FAIL = "query_user_info_fail";
	public static final String ERROR_CODE_QUERY_STEPS_WALK_FAIL = "query_steps_walk_fail";
	public static final String ERROR_CODE_QUERY_STEPS_RUN_FAIL = "query_steps_run_fail";
	public static final String ERROR_CODE_INSRT_SLEEP_FAIL = "insert_sleep_fail";
	public static final String ERROR_CODE_INSRT_STEPS_FAIL = "insert_steps_fail";

	public static final String ERROR_CODE_ASYNC_STEPS_FAIL = "async_steps_fail";
	
	public static final int QUERY_ALL_STEPS = 0;
	public static final int QUERY_ONE_DAY_STEPS = 1;

	public void onTaskPrepare();

	/**
	 * errorCode carries one of the string constants declared above, such as "fail" or "cancel".
	 */
	public void onTaskResult(String errorCode);

}
