/*
 * Alarm is a plain mutable holder for one alarm's settings: a state code, an on/off flag, an
 * interval, a time, a last time, a start and end window, a repeat value and a title. Values are
 * stored exactly as given, with no range checks. A new instance starts with every number at 0, the
 * flag false and the title null until the setters are called.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol.policy;

/*
 * The alarm object
 * Help to save, set, and get the data of alarm
 */

public class Alarm {

    private static final String TAG = "Alarm";

    // attributes
    private int mState = 0;
    /**
     * Starts false, so getEnable reports a disabled alarm until setEnable(true) is called.
     */
    private boolean mEnabled = false;
    private int mInterval = 0;
    private int mHour = 0;
    private int mMin = 0;
    private int mLastHour = 0;
    private int mLastMin = 0;
    /**
     * The start and end hour and minute pairs are stored separately and never compared, so an end
     * earlier than the start is kept as given.
     */
    private int mStartHour = 0;
    private int mStartMin = 0;
    private int mEndHour = 0;
    private int mEndMin = 0;
    /**
     * The repeat value is held as a single int; no bits or day ranges are checked here.
     */
    private int mRepeat = 0;
    /**
     * Stays null until setTitle is called, so callers reading getTitle must allow for null.
     */
    private String mTitle = null;

    // set interface
    public void setState(int state) {
        mState = state;
    }

    public void setEnable(boolean enabled) {
        mEnabled = enabled;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public void setMin(int min) {
        mMin = min;
    }

    public void setLastHour(int hour) {
        mLastHour = hour;
    }

    public void setLastMin(int min) {
        mLastMin = min;
    }

    public void setStartHour(int hour) {
        mStartHour = hour;
    }

    public void setStartMin(int min) {
        mStartMin = min;
    }

    public void setEndHour(int hour) {
        mEndHour = hour;
    }

    public void setEndMin(int min) {
        mEndMin = min;
    }

    public void setRepeatDay(int repeat) {
        mRepeat = repeat;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    // get interface
    public int getState() {
        return mState;
    }

    public boolean getEnable() {
        return mEnabled;
    }

    public int getInterval() {
        return mInterval;
    }

    public int getHour() {
        return mHour;
    }

    public int getMin() {
        return mMin;
    }

    public int getLastHour() {
        return mLastHour;
    }

    public int getLastMin() {
        return mLastMin;
    }

    public int getStartHour() {
        return mStartHour;
    }

    public int getStartMin() {
        return mStartMin;
    }

    public int getEndHour() {
        return mEndHour;
    }

    public int getEndMin() {
        return mEndMin;
    }

    public int getRepeatDay() {
        return mRepeat;
    }

    public String getTitle() {
        return mTitle;
    }

}
