/*
 * Holds one smart alarm's settings as ints plus a repeat-days string, matching the
 * SmartAlarmColumn names.
 */
package com.velmeno.smartwear.datainfo;

public class SmartAlarmInfo {
	/**
	 * alarm is exposed as getAlarmTime and setAlarmTime; likewise isReminder is read by
	 * getisReminder and written by setReminder.
	 */
	private int alarm;
	private int aheadOfTime;
	private String repeatDays;
	private int isReminder;

	public int getAlarmTime() {
		return alarm;
	}

	public void setAlarmTime(int time) {
		this.alarm = time;
	}

	public int getAheadOfTime() {
		return aheadOfTime;
	}

	public void setAheadOfTime(int aheadOfTime) {
		this.aheadOfTime = aheadOfTime;
	}

	public String getRepeatDays() {
		return repeatDays;
	}

	public void setRepeatDays(String repeatDays) {
		this.repeatDays = repeatDays;
	}

	public int getisReminder() {
		return isReminder;
	}

	public void setReminder(int isReminder) {
		this.isReminder = isReminder;
	}
}
