/*
 * PersonInfo is a plain mutable holder for a user's name, weight, height and sport and sleep plan
 * values. Nothing is validated; numbers start at 0 and the name at null until set.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol.policy;

/*
 * The person information object
 * Help to save, set, and get the data of person information
 */

public class PersonInfo {

    private static final String TAG = "PersonInfo";

    // attributes
    private String mName;
    private int mWeight;
    private int mHeight;
    /**
     * The plan fields are plain ints, stored and returned unchanged.
     */
    private int mSportPlan;
    private int mSleepPlan;

    // set interface
    public void setName(String name) {
        mName = name;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setSportPlan(int plan) {
        mSportPlan = plan;
    }

    public void setSleepPlan(int plan) {
        mSleepPlan = plan;
    }

    // get interface
    public String getName() {
        return mName;
    }

    public int getWeight() {
        return mWeight;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getSportPlan() {
        return mSportPlan;
    }

    public int getSleepPlan() {
        return mSleepPlan;
    }

}
