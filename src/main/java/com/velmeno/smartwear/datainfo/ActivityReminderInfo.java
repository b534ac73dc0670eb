package com.velmeno.smartwear.datainfo;

/**
 * The sedentary reminder. Times are minutes since midnight, the interval is in minutes, isReminder
 * is an int flag and repeatDays is a String such as "0;2;".
 */
public class ActivityReminderInfo {
	private int isReminder;
	private int intervalTime;
	private int startTime;
	private int endTime;
	private String repeatDays;

	public int getisReminder() {
		return isReminder;
	}

	public void setReminder(int isReminder) {
		this.isReminder = isReminder;
	}

	public int getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public String getRepeatDays() {
		return repeatDays;
	}

	public void setRepeatDays(String repeatDays) {
		this.repeatDays = repeatDays;
	}
}
