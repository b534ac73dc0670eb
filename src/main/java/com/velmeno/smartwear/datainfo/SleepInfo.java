/*
 * Holds one sleep record whose fields mirror the SleepColumn names: state count, index, type,
 * start and end time, quality and date. It is a plain holder with no derived values; date is a
 * long while start and end times are ints, and no conversion between them happens here.
 * MonthCounterSleepInfo builds on it with per-day values.
 */
package com.velmeno.smartwear.datainfo;

public class SleepInfo {
	private int stateCount;
	private int sleepIndex;
	private int sleepType;
	private int startTime;
	private int endTime;
	private int sleepQuality;
	private long date;

	public int getStateCount() {
		return stateCount;
	}

	public void setStateCount(int stateCount) {
		this.stateCount = stateCount;
	}

	public int getSleepIndex() {
		return sleepIndex;
	}

	public void setSleepIndex(int sleepIndex) {
		this.sleepIndex = sleepIndex;
	}

	public int getSleepType() {
		return sleepType;
	}

	public void setSleepType(int sleepType) {
		this.sleepType = sleepType;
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

	public int getSleepQuality() {
		return sleepQuality;
	}

	public void setSleepQuality(int sleepQuality) {
		this.sleepQuality = sleepQuality;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
