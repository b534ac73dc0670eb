/*
 * Pedometer holds one step record: an index, a type, a year, month and day, and a fixed table of
 * 48 step counts. The table is allocated once and filled by copying, and getSteps hands that same
 * array back to callers.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol.policy;

import android.util.Log;

/*
 * The pedometer object
 * Help to save, and get the data of pedometer
 */

public class Pedometer {

    private static final String TAG = "Pedometer";

    private int mIndex;
    private int mType;
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Fixed at 48 slots and filled with zeros; setSteps writes into it but never replaces it.
     */
    private int[] mStep = new int[48];

    // set interface
    public void setIndex(int index) {
        mIndex = index;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public void setDay(int day) {
        mDay = day;
    }

    /**
     * Copies at most 48 values. A 60-value input logs an error and keeps only the first 48; a
     * 10-value input overwrites slots 0 to 9 and leaves slots 10 to 47 as before. A null array
     * throws at step.length.
     */
    public void setSteps(int[] step) {
        int size = step.length;
        if (size > 48) {
            Log.e(TAG, "[setSteps] out of range: " + size);
        }
        System.arraycopy(step, 0, mStep, 0, Math.min(size, mStep.length));
    }

    // get interface
    public int getIndex() {
        return mIndex;
    }

    public int getType() {
        return mType;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    /**
     * Returns the internal array itself, so changes the caller makes show up in this object.
     */
    public int[] getSteps() {
        return mStep;
    }

}
