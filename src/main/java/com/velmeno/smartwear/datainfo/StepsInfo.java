/*
 * Holds one steps record together with day-level totals, mirroring StepsColumn for type, index,
 * sports type, times, steps and sync flag. Hour and minute are derived from startTime on each
 * call, and isInHourHour compares endTime against startTime's hour. Calories and day totals are
 * plain stored values here, while MonthCounterStepsInfo overrides the day accessors.
 */
package com.velmeno.smartwear.datainfo;

public class StepsInfo {

	private int startTime;
	private int endTime;
	private int hour;
	private int minutes;
	private int stepsType;
	private int sportsType;
	private long date;
	private int index;
	private int steps;
	private int calories;
	private int isAsync;
	private int dayOfMonth;
	private int daySteps;
	private int dayCalories;

	public int getHour() {
		// Whole hours in startTime, e.g. 135 gives 2; a negative startTime truncates toward zero,
		// so -75 gives -1.
		return startTime / 60;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinutes() {
		// Remainder after whole hours, e.g. 135 gives 15; -75 gives -15 because Java's % keeps the
		// dividend's sign.
		return startTime % 60;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}
	
	public void setCalories(int calories){
		this.calories=calories;
	}
	
	public int getCalories(){
		return calories;
	}

	/**
	 * Whether the end time (in minutes) lies no later than minute 29 of the
	 * hour in which the record starts.
	 */
	public boolean isInHourHour() {
		// With startTime 125 the hour is 2 and the limit is 149: endTime 149 returns true, 150
		// returns false.
		int hour = this.getHour();
		int time = hour * 60 + 29;
		return (endTime - time) <= 0;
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

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getStepsType() {
		return stepsType;
	}

	public void setStepsType(int stepsType) {
		this.stepsType = stepsType;
	}

	public int getSportsType() {
		return sportsType;
	}

	public void setSportsType(int sportsType) {
		this.sportsType = sportsType;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getIsAsync() {
		return isAsync;
	}

	public void setIsAsync(int isAsync) {
		this.isAsync = isAsync;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getDaySteps() {
		return daySteps;
	}

	public void setDaySteps(int daySteps) {
		this.daySteps = daySteps;
	}

	public void setDayCalories(int dayCalories) {
		this.dayCalories = dayCalories;
	}

	public int getDayCalories() {
		return dayCalories;
	}
}
