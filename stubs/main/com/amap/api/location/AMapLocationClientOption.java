// Stand-in for the AMap location SDK's options. The client reads the mode, the interval and
// whether to locate once; the other settings are accepted and have no effect here.
package com.amap.api.location;

public class AMapLocationClientOption {

	public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

	public enum AMapLocationProtocol { HTTP, HTTPS }

	AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	long interval = 2000;
	boolean onceLocation = false;

	public static void setLocationProtocol(AMapLocationProtocol protocol) {}

	public void setLocationMode(AMapLocationMode mode) { locationMode = mode; }
	public void setInterval(long millis) { interval = millis; }
	public void setOnceLocation(boolean once) { onceLocation = once; }
	public void setGpsFirst(boolean gpsFirst) {}
	public void setHttpTimeOut(long millis) {}
	public void setNeedAddress(boolean needAddress) {}
	public void setOnceLocationLatest(boolean latest) {}
	public void setSensorEnable(boolean enable) {}
	public void setWifiScan(boolean wifiScan) {}
	public void setLocationCacheEnable(boolean enable) {}
}
