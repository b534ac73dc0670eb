/*
 * Extends StepsInfo for per-day monthly figures, keeping its own dayOfMonth and daySteps fields
 * behind the overridden accessors.
 */
package com.velmeno.smartwear.datainfo;

public class MonthCounterStepsInfo extends StepsInfo {
	private int dayOfMonth;
	private int daySteps;

	@Override
	public int getDayOfMonth() {
		return dayOfMonth;
	}

	@Override
	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	@Override
	public int getDaySteps() {
		return daySteps;
	}

	@Override
	public void setDaySteps(int daySteps) {
		this.daySteps = daySteps;
	}

	// calories estimated from the day's steps
	@Override
	public int getDayCalories() {
		// Integer division by 26, e.g. 2600 steps gives 100 and 25 steps gives 0.
		return daySteps / 26;
	}

}
