// Stand-in for the game's native side (the Cocos2d-x engine's library): receives CJniHelper's
// native calls and logs each under the engine tag.
package org.cocos2dx.lib;

import android.util.Log;

import com.synerel.gamelib.CJniHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CJniHelper.class, isInAndroidSdk = false)
public class ShadowCJniHelper {

	@Implementation
	protected static void setBatteryLevel(int level) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "setBatteryLevel " + level);
	}

	@Implementation
	protected static void setMobileLevel(int level) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "setMobileLevel " + level);
	}

	@Implementation
	protected static void setAMapLocation(String location) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "setAMapLocation " + location);
	}

	@Implementation
	protected static void saveSchemeURL(String url) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "saveSchemeURL " + url);
	}

	@Implementation
	protected static void saveSchemeRoomInfo(String roomInfo) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "saveSchemeRoomInfo " + roomInfo);
	}
}
