/*
 * Extends SleepInfo with a day of the month and that day's sleep time, both plain ints set and
 * read without any computation.
 */
package com.velmeno.smartwear.datainfo;

public class MonthCounterSleepInfo extends SleepInfo {
	private int dayOfMonth;
	private int daySleepTime;

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getDaySleepTime() {
		return daySleepTime;
	}

	public void setDaySleepTime(int daySleepTime) {
		this.daySleepTime = daySleepTime;
	}
}
