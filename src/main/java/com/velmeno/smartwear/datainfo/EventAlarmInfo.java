package com.velmeno.smartwear.datainfo;

/**
 * A work alarm of the band. eventTime is minutes since midnight; repeatDays is a String such as
 * "0;2;".
 */
public class EventAlarmInfo {
	private int eventTime;
	private String eventName;
	private String repeatDays;

	public int getEventTime() {
		return eventTime;
	}

	public void setEventTime(int eventTime) {
		this.eventTime = eventTime;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getRepeatDays() {
		return repeatDays;
	}

	public void setRepeatDays(String repeatDays) {
		this.repeatDays = repeatDays;
	}
}
