/*
 * Starts every database task from one place, keyed by a task ID chosen by the caller. Each public
 * method follows the same steps. First, isBusy looks up the entry for that ID, creating it if it
 * is missing. If the task recorded there is still running, its listener is detached and the task
 * is cancelled. Then a new task is built from the arguments, stored in the entry and executed. A
 * running task is therefore replaced, with no callback to its listener, by a newer call that uses
 * the same ID. Tasks with different IDs do not affect each other.
 */
package com.velmeno.smartwear.task;

import android.content.Context;
import android.util.Log;

import com.velmeno.smartwear.datainfo.ActivityReminderInfo;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.datainfo.MonthCounterSleepInfo;
import com.velmeno.smartwear.datainfo.SleepInfo;
import com.velmeno.smartwear.datainfo.SmartAlarmInfo;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.net.NetResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 在操作数据库数据时，统一通过该对象进行操作。
 */
public class DBTaskUtils {

	private static final String TAG = "DBTaskUtils";

	/**
	 * Handed to every task that opens a DBAdapter. parseStepsInfo is the one method that does not
	 * pass it on.
	 */
	private Context mContext;

	/**
	 * Maps each task ID to a holder for the most recent task started under that ID. Entries are
	 * created by isBusy and are never removed.
	 */
	private final HashMap<String, SmartWearTaskInfo> mTaskMap = new HashMap<String, SmartWearTaskInfo>();

	public DBTaskUtils(Context context) {

		this.mContext = context;
	}

	/**
	 * Example: a first call with ID "a" finds no entry, so isBusy creates one and returns false.
	 * Task T1 is then stored and executed. If a second call with "a" arrives while T1 runs,
	 * T1.isTaskBusy() is true, so T1 loses its listener and is cancelled, and T2 takes its place.
	 * The first caller's listener hears nothing further from T1.
	 */
	public void querySteps(String taskID, List<StepsInfo> stepsInfo,
			long date, int type, DBEventListener listener) {

		// isBusy must run before getTaskInfo, because it is what creates the missing entry.
		// Without that step, getTaskInfo would return null for a new ID and setTask would throw.
		if (isBusy(taskID)) {
			Log.d(TAG, "query steps, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				// The listener is removed first so that the cancelled task does not report
				// "cancel" to a caller whose request has been replaced.
				task.removeListener();
				// Passing true lets AsyncTask interrupt the worker thread if doInBackground is
				// already running.
				task.cancel(true);
			}
		}

		BaseAsyncTask queryTask = null;
		queryTask = new QueryStepsDBTask(mContext, taskID, stepsInfo, date,
				type, listener);
		// The new task is recorded before it is started, so that the next call with this ID finds
		// it and can cancel it.
		getTaskInfo(taskID).setTask(queryTask);
		queryTask.execute();
	}

	/**
	 * Follows the same replace-then-start steps as querySteps, passing one StepsInfo and a date to
	 * UpdateStepsDBTask.
	 */
	public void updateSteps(String taskID, StepsInfo stepsInfo, long date,
			DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "update steps, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask updateTask = null;
		updateTask = new UpdateStepsDBTask(mContext, taskID, stepsInfo, date,
				listener);
		getTaskInfo(taskID).setTask(updateTask);
		updateTask.execute();
	}

	/**
	 * Passes the whole list of steps records and the date to InsertStepsTask. Any running task
	 * under the same ID is cancelled first.
	 */
	public void insertSteps(String taskID, List<StepsInfo> stepsInfo,
			long date, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "insert steps, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask insertTask = null;
		insertTask = new InsertStepsTask(mContext, taskID, stepsInfo, date,
				listener);
		getTaskInfo(taskID).setTask(insertTask);
		insertTask.execute();
	}

	/**
	 * Passes the start and end dates plus the type to QueryOneMonthStepsTask. The caller's list is
	 * handed over as is, to be used by that task.
	 */
	public void queryOneMonthSteps(String taskID, List<StepsInfo> stepsInfo,
			long startDate, long endDate, int type, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "query one month steps, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask oneMonthTask = null;
		oneMonthTask = new QueryOneMonthStepsTask(mContext, taskID, stepsInfo,
				startDate, endDate, type, listener);
		getTaskInfo(taskID).setTask(oneMonthTask);
		oneMonthTask.execute();
	}

	/**
	 * Same steps as queryOneMonthSteps, but with no type argument, and the list is passed to
	 * QueryOneMonthDetailsTask.
	 */
	public void queryOneMonthDeatils(String taskID, List<StepsInfo> stepsInfo,
			long startDate, long endDate, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"query one month details, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask oneMonthTask = null;
		oneMonthTask = new QueryOneMonthDetailsTask(mContext, taskID,
				stepsInfo, startDate, endDate, listener);
		getTaskInfo(taskID).setTask(oneMonthTask);
		oneMonthTask.execute();
	}

	/**
	 * Cancels any running task under the ID, then starts InsertSleepTask with the sleep list and
	 * the date.
	 */
	public void insertSleep(String taskID, List<SleepInfo> sleepInfo,
			long date, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "insert sleep, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask insertTask = null;
		insertTask = new InsertSleepTask(mContext, taskID, sleepInfo, date,
				listener);
		getTaskInfo(taskID).setTask(insertTask);
		insertTask.execute();
	}

	/**
	 * Starts QuerySleepTask with the caller's sleep list and date, after replacing any running
	 * task that has the same ID.
	 */
	public void querySleep(String taskID, List<SleepInfo> sleepInfo, long date,
			DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "query sleep, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask queryTask = null;
		queryTask = new QuerySleepTask(mContext, taskID, sleepInfo, date,
				listener);
		getTaskInfo(taskID).setTask(queryTask);
		queryTask.execute();
	}

	/**
	 * The list element type here is MonthCounterSleepInfo rather than SleepInfo. The start and end
	 * dates are passed through unchanged.
	 */
	public void queryOneMonthSleep(String taskID,
			List<MonthCounterSleepInfo> list, long startDate, long endDate,
			DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "query one month sleep, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask oneMonthTask = null;
		oneMonthTask = new QueryOneMonthSleepTask(mContext, taskID, list,
				startDate, endDate, listener);
		getTaskInfo(taskID).setTask(oneMonthTask);
		oneMonthTask.execute();
	}

	/**
	 * Hands the caller's UserInfo object to QueryUserInfoTask. Only the task ID decides which
	 * earlier task gets cancelled.
	 */
	public void queryUserInfo(String taskID, UserInfo userInfo,
			DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "query user info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask queryTask = null;
		queryTask = new QueryUserInfoTask(mContext, taskID, userInfo, listener);
		getTaskInfo(taskID).setTask(queryTask);
		queryTask.execute();
	}

	/**
	 * Starts InsertUserInfoTask with the given UserInfo, after cancelling any busy task with the
	 * same ID.
	 */
	public void insertUserInfo(String taskID, UserInfo userInfo,
			DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "insert user info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask insertTask = null;
		insertTask = new InsertUserInfoTask(mContext, taskID, userInfo,
				listener);
		getTaskInfo(taskID).setTask(insertTask);
		insertTask.execute();
	}

	/**
	 * Passes one ActivityReminderInfo to QueryActivityReminderTask, using the same
	 * cancel-and-replace steps.
	 */
	public void queryActivityReminderInfo(String taskID,
			ActivityReminderInfo appNiCInfo, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"query activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask queryTask = null;
		queryTask = new QueryActivityReminderTask(mContext, taskID,
				appNiCInfo, listener);
		getTaskInfo(taskID).setTask(queryTask);
		queryTask.execute();
	}

	/**
	 * Starts InsertActivityReminderTask with the given reminder object, after the usual busy check
	 * for the ID.
	 */
	public void inserActivityReminderInfo(String taskID,
			ActivityReminderInfo appNiCInfo, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"insert activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask insertTask = null;
		insertTask = new InsertActivityReminderTask(mContext, taskID,
				appNiCInfo, listener);
		getTaskInfo(taskID).setTask(insertTask);
		insertTask.execute();
	}

	/**
	 * Passes the SmartAlarmInfo to QuerySmartAlarmTask. The busy check and the cancellation depend
	 * only on taskID.
	 */
	public void querySmartAlarmInfo(String taskID,
			SmartAlarmInfo smartAlarmInfo, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"query activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask queryTask = null;
		queryTask = new QuerySmartAlarmTask(mContext, taskID, smartAlarmInfo,
				listener);
		getTaskInfo(taskID).setTask(queryTask);
		queryTask.execute();
	}

	/**
	 * Starts InsertSmartAlarmTask with the caller's SmartAlarmInfo, after replacing any running
	 * task that has this ID.
	 */
	public void inserSmartAlarmInfo(String taskID,
			SmartAlarmInfo smartAlarmInfo, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"insert activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask insertTask = null;
		insertTask = new InsertSmartAlarmTask(mContext, taskID, smartAlarmInfo,
				listener);
		getTaskInfo(taskID).setTask(insertTask);
		insertTask.execute();
	}

	/**
	 * Takes an ArrayList of event alarms and passes it to QueryEventAlarmTask unchanged.
	 */
	public void queryEventAlarmInfo(String taskID,
			ArrayList<EventAlarmInfo> mEventAlarmInfo, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"query activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask queryTask = null;
		queryTask = new QueryEventAlarmTask(mContext, taskID, mEventAlarmInfo,
				listener);
		getTaskInfo(taskID).setTask(queryTask);
		queryTask.execute();
	}

	/**
	 * Takes a single EventAlarmInfo, unlike the query and import methods, which take lists.
	 */
	public void inserEventAlarmInfo(String taskID,
			EventAlarmInfo mEventAlarmInfo, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"insert activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask insertTask = null;
		insertTask = new InsertEventAlarmTask(mContext, taskID, mEventAlarmInfo,
				listener);
		getTaskInfo(taskID).setTask(insertTask);
		insertTask.execute();
	}

	/**
	 * The import task deletes every stored event alarm when any exist and then imports the given
	 * list, so the list replaces the whole table.
	 */
	public void importEventAlarmInfo(String taskID,
			ArrayList<EventAlarmInfo> mEventAlarmInfo, DBEventListener listener) {

		if (isBusy(taskID)) {
			Log.d(TAG,
					"import event alarm info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask importTask = null;
		importTask = new ImportEventAlarmTask(mContext, taskID, mEventAlarmInfo,
				listener);
		getTaskInfo(taskID).setTask(importTask);
		importTask.execute();
	}

	/**
	 * The timestamp is passed through to UpdateEventAlarmTask together with the new alarm data.
	 */
	public void updateEventAlarmInfo(String taskID,
			long timeStamp, EventAlarmInfo mEventAlarmInfo,
			DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG,
					"insert activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask updateTask = null;
		updateTask = new UpdateEventAlarmTask(mContext, taskID,timeStamp,
				mEventAlarmInfo, listener);
		getTaskInfo(taskID).setTask(updateTask);
		updateTask.execute();
	}

	/**
	 * Starts DeteleEventAlarmTask with the alarm to remove. That task reports the task ID whatever
	 * the delete did.
	 */
	public void deleteEventAlarmInfo(String taskID,
			EventAlarmInfo mEventAlarmInfo, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "insert activity reminder info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask deleteTask = null;
		deleteTask = new DeteleEventAlarmTask(mContext, taskID, mEventAlarmInfo,
				listener);
		getTaskInfo(taskID).setTask(deleteTask);
		deleteTask.execute();
	}

	/**
	 * Starts AsyncStepsTask. The caller's list receives the rows, and the result is either the
	 * task ID or "async_steps_fail".
	 */
	public void asyncStepsInfo(String taskID, List<StepsInfo> stepsInfo,
			long date, int endTime, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "async steps info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask asyncTask = null;
		asyncTask = new AsyncStepsTask(mContext, taskID, stepsInfo, date, endTime, listener);
		getTaskInfo(taskID).setTask(asyncTask);
		asyncTask.execute();
	}

	/**
	 * Starts AsyncUpdateStepsTask for the given date, replacing any running task that has the same
	 * ID.
	 */
	public void asyncUpdateStepsInfo(String taskID, long date,
			DBEventListener listener) {

		if (isBusy(taskID)) {
			Log.d(TAG, "async update steps info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask asyncTask = null;
		asyncTask = new AsyncUpdateStepsTask(mContext, taskID, date, listener);
		getTaskInfo(taskID).setTask(asyncTask);
		asyncTask.execute();
	}

	/**
	 * The task ID is used only to find and replace the earlier task. It is not given to
	 * ParseStepsInfoTask, and no Context is passed either.
	 */
	public void parseStepsInfo(List<StepsInfo> stepsInfoLists,
			JSONObject responseJson, List<NetResultCallback> callbackList,
			String netType, String taskID, DBEventListener listener) {
		if (isBusy(taskID)) {
			Log.d(TAG, "parse steps info, cancel other background task...");
			BaseAsyncTask task = getTaskInfo(taskID).getTask();
			if (task != null) {
				task.removeListener();
				task.cancel(true);
			}
		}
		BaseAsyncTask parseTask = null;
		parseTask = new ParseStepsInfoTask(stepsInfoLists, responseJson,
				callbackList, netType, listener);
		getTaskInfo(taskID).setTask(parseTask);
		parseTask.execute();
	}

	/**
	 * Returns null for an ID that isBusy has not yet seen. Every caller therefore calls isBusy
	 * first.
	 */
	private SmartWearTaskInfo getTaskInfo(String taskId) {

		SmartWearTaskInfo taskInfo = mTaskMap.get(taskId);
		return taskInfo;
	}

	/**
	 * Has a side effect: the first lookup of an ID inserts an empty holder and reports not busy.
	 * Later lookups defer to the stored task's isTaskBusy, or report false when no task has been
	 * stored.
	 */
	public boolean isBusy(String taskId) {

		boolean ret = false;
		SmartWearTaskInfo taskInfo = mTaskMap.get(taskId);
		if (taskInfo == null) {
			taskInfo = new SmartWearTaskInfo();
			mTaskMap.put(taskId, taskInfo);
		} else {
			BaseAsyncTask task = taskInfo.getTask();
			if (task != null) {
				ret = task.isTaskBusy();
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Holds only the latest task for one ID. Older tasks are dropped from the holder when setTask
	 * replaces them.
	 */
	private static class SmartWearTaskInfo {
		private BaseAsyncTask mTask = null;

		public void setTask(BaseAsyncTask task) {
			mTask = task;
		}

		BaseAsyncTask getTask() {
			return mTask;
		}
	}

}
