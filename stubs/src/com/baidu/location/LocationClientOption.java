/*
 * Stand-in for the Baidu location SDK (com.baidu.location): see LocationClient.
 */
package com.baidu.location;

/**
 * How a LocationClient locates. Only the scan span changes what the stand-in does: below 1000 ms
 * one fix per start/request, from 1000 ms on a fix every span while started. The other settings
 * are kept but have no effect (the stand-in reads Android's last known fix).
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private String coorType = "gcj02";
	private int scanSpan = 0;
	private boolean isNeedAddress = false;
	private boolean openGps = false;

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	/**
	 * Ignored here: fixes keep Android's own coordinates, while Baidu converts them to the asked
	 * type.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}
}
