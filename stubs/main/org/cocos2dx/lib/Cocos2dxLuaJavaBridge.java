// Stand-in for the Cocos2d-x engine's Lua bridge: each call that would reach the game's Lua is
// logged under TAG, the one tag of every call that reaches the engine.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static final String TAG = "cocos2dx-engine";

	/**
	 * Returns void here; the engine's version returns an int.
	 */
	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "callLuaFunctionWithString " + luaFunctionId + " " + value);
	}

	public static void releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "releaseLuaFunction " + luaFunctionId);
	}
}
