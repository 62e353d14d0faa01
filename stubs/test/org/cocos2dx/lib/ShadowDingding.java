// Stand-in for the game's native side (the Cocos2d-x engine's library): receives Dingding's
// native call and logs it under the engine tag.
package org.cocos2dx.lib;

import android.util.Log;

import com.synerel.gamelib.Dingding;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Dingding.class, isInAndroidSdk = false)
public class ShadowDingding {

	@Implementation
	protected static void nativeDdShare(String result) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "nativeDdShare " + result);
	}
}
