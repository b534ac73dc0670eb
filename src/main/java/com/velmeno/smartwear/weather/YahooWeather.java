package com.velmeno.smartwear.weather;

/**
 * One day of a forecast as the weather service gives it: a condition code, the date and the
 * condition in words.
 */
public class YahooWeather {
	private String mCode;
	private String mDate;
	private String mText;

	public YahooWeather(String code, String date, String text) {
		mCode = code;
		mDate = date;
		mText = text;
	}

	public String getCode() {
		return mCode;
	}

	public String getDate() {
		return mDate;
	}

	public String getText() {
		return mText;
	}
}
