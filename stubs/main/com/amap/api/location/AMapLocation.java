// Stand-in for the AMap location SDK: a fix from Android's LocationManager. It has no address
// lookup, so the address fields are empty, and its error code is always 0.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

	public static final int LOCATION_TYPE_GPS = 1;
	public static final int LOCATION_TYPE_WIFI = 5;

	public AMapLocation(Location fix) {
		super(fix);
	}

	public int getErrorCode() {
		return 0;
	}

	/**
	 * Every non-GPS provider gives the Wi-Fi type here, while AMap also reports cell, cache and
	 * offline types.
	 */
	public int getLocationType() {
		return LocationManager.GPS_PROVIDER.equals(getProvider()) ? LOCATION_TYPE_GPS : LOCATION_TYPE_WIFI;
	}

	public String getAddress() { return ""; }
	public String getCountry() { return ""; }
	public String getProvince() { return ""; }
	public String getCity() { return ""; }
	public String getDistrict() { return ""; }
	public String getStreet() { return ""; }
	public String getCityCode() { return ""; }
	public String getAdCode() { return ""; }
	public String getAoiName() { return ""; }
}
