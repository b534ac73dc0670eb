/*
 * Carries one device's description and status as a plain mutable holder, with a getter and setter
 * per field and no validation or derived values. Its field names match the DeviceColumn strings
 * one for one, so a database row can be copied in or out field by field.
 */
package com.velmeno.smartwear.datainfo;

public class DeviceInfo {

	private String manufacturer;
	private String model;
	private String serialNumber;
	private String btAddress;
	private String firmwareVersion;
	private String totalCapability;
	private String procotolVersion;
	/**
	 * Category and battery level are ints stored exactly as given; no range is enforced here, and
	 * both read as 0 until set.
	 */
	private int category;
	private int batteryLevel;

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getBtAddress() {
		return btAddress;
	}

	public void setBtAddress(String btAddress) {
		this.btAddress = btAddress;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getTotalCapability() {
		return totalCapability;
	}

	public void setTotalCapability(String totalCapability) {
		this.totalCapability = totalCapability;
	}

	public String getProcotolVersion() {
		return procotolVersion;
	}

	public void setProcotolVersion(String procotolVersion) {
		this.procotolVersion = procotolVersion;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
}
