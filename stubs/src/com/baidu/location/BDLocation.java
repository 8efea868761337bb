/*
 * Stand-in for the Baidu location SDK (com.baidu.location): see LocationClient.
 */
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

/**
 * One position fix: latitude, longitude, and when known the address text and the city code.
 */
public class BDLocation {

	private double latitude;
	private double longitude;
	private String addrStr;
	private String cityCode;

	public BDLocation() {
	}

	/**
	 * Takes the position of an Android fix; the address and city code come from its extras
	 * "addr" and "citycode", when set.
	 */
	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		Bundle extras = location.getExtras();
		if (extras != null) {
			addrStr = extras.getString("addr");
			cityCode = extras.getString("citycode");
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** The address text, or null when not known. */
	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}

	/** The city code, or null when not known. */
	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
}
