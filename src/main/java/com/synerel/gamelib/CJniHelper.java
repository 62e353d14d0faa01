/*
 * All members are static; the native methods have no Java body and throw UnsatisfiedLinkError
 * unless they are bound to a loaded native library before use.
 */
package com.synerel.gamelib;

import android.app.Activity;

/**
 * Bridge from Java to the game's native side. init keeps the game activity; the native methods
 * are the entry points that the battery, signal, location and launch feeds report to.
 */
public class CJniHelper {

	/**
	 * Null until init runs; each init call replaces it.
	 */
	private static Activity m_activity = null;

	public static void init(Activity act) {
		m_activity = act;
	}

	public static native void setBatteryLevel(int level);

	public static native void setMobileLevel(int level);

	public static native void setAMapLocation(String location);

	public static native void saveSchemeURL(String url);

	public static native void saveSchemeRoomInfo(String roomInfo);
}
