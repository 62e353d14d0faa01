// Stand-in for the game's native side (the Cocos2d-x engine's library): receives Wechat's native
// calls and logs each under the engine tag.
package org.cocos2dx.lib;

import android.util.Log;

import com.synerel.gamelib.Wechat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Wechat.class, isInAndroidSdk = false)
public class ShadowWechat {

	@Implementation
	protected static void nativeWxLogin(String response) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "nativeWxLogin " + response);
	}

	@Implementation
	protected static void nativeWxShare(String result) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "nativeWxShare " + result);
	}

	@Implementation
	protected static void nativeWxPay(String result) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "nativeWxPay " + result);
	}
}
