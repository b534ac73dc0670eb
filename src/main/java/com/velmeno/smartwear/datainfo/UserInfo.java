package com.velmeno.smartwear.datainfo;

import com.velmeno.smartwear.util.Utils;

/**
 * The user's profile. height is in cm and weight in kg; foot, inch and lb hold the imperial values.
 * heightUnitType is 0 for cm and 1 for ft/in, weightUnitType 2 for kg and 3 for lb. sex is 0 for
 * male and 1 for female; img is the avatar as PNG bytes.
 */
public class UserInfo {
	private byte[] img;
	private String nickName;
	private int sex;
	private int height;
	private int foot;
	private int inch;
	private int heightUnitType;
	private int weight;
	private int lb;
	private int weightUnitType;
	private int year;
	private int month;
	private int day;

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFoot() {
		return foot;
	}

	public void setFoot(int foot) {
		this.foot = foot;
	}

	public int getInch() {
		return inch;
	}

	public void setInch(int inch) {
		this.inch = inch;
	}

	public int getHeightUnitType() {
		return heightUnitType;
	}

	public void setHeightUnitType(int heightUnitType) {
		this.heightUnitType = heightUnitType;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getLb() {
		return lb;
	}

	public void setLb(int lb) {
		this.lb = lb;
	}

	public int getWeightUnitType() {
		return weightUnitType;
	}

	public void setWeightUnitType(int weightUnitType) {
		this.weightUnitType = weightUnitType;
	}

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

	/** The height in cm, also when it was given in feet and inches. */
	public int getHeightCm() {
		return heightUnitType == 1 ? Utils.getCM(foot, inch) : height;
	}

	/** The weight in kg, also when it was given in pounds. */
	public int getWeightKg() {
		return weightUnitType == 3 ? Utils.getWeightKg(lb) : weight;
	}
}
