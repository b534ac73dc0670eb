/*
 * A plain holder of seven clock fields with no checks: each setter stores whatever it gets, and
 * every field is 0 until set, so a fresh instance has no valid month, day or weekDay.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol.policy;

/**
 * The band's clock. The year is the full year; weekDay runs 1-7 with Sunday as 7.
 */
public class RtcTime {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int min;
	private int sec;
	private int weekDay;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getSec() {
		return sec;
	}

	public void setSec(int sec) {
		this.sec = sec;
	}

	public int getWeekDay() {
		return weekDay;
	}

	/**
	 * Values outside 1-7 are not rejected here; Sunday is 7, unlike java.util.Calendar, where it
	 * is 1.
	 */
	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}
}
