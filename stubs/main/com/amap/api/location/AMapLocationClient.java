// Stand-in for the AMap location SDK's client: it takes fixes from Android's LocationManager
// (network provider in Battery_Saving mode, GPS otherwise; once or every interval) and hands each
// to the listener as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {

	private final LocationManager locationManager;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;
	private final LocationListener fixListener = fix -> {
		if (listener != null) {
			listener.onLocationChanged(new AMapLocation(fix));
		}
		if (option.onceLocation) {
			stopLocation();
		}
	};

	public AMapLocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		// Hight_Accuracy and Device_Sensors both listen to GPS alone here, while AMap's
		// high-accuracy mode also uses network positioning.
		String provider = option.locationMode == AMapLocationClientOption.AMapLocationMode.Battery_Saving
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		locationManager.requestLocationUpdates(provider, option.interval, 0, fixListener, Looper.getMainLooper());
	}

	public void stopLocation() {
		locationManager.removeUpdates(fixListener);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
