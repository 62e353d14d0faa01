// Stand-in for the OPPO game SDK, a sign-in and billing service. Login, token/ssoid and user info
// answer with values made from the request (the app secret and package name make the ssoid).
// Each init starts a new SDK whose pay answers unpaid (onFailure with PAY_UNPAID) unless a test's
// own call to setPayAnswer says otherwise; a login is refused only when a test's own call to
// setLoginRefused says so.
package com.nearme.game.sdk;

import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import java.util.Map;

import org.json.JSONObject;

public class GameCenterSDK {

	public static final int PAY_UNPAID = 1001;
	public static final int LOGIN_REFUSED = 1002;
	public static final int INVALID_TOKEN = 1003;

	private static GameCenterSDK instance;

	private final String appSecret;
	private final String packageName;
	private String ssoid;
	private String token;
	private boolean loginRefused = false;
	private int payAnswer = PAY_UNPAID;

	private GameCenterSDK(String appSecret, Context context) {
		this.appSecret = appSecret;
		this.packageName = context.getPackageName();
	}

	public static void init(String appSecret, Context context) {
		instance = new GameCenterSDK(appSecret, context);
	}

	public static GameCenterSDK getInstance() {
		return instance;
	}

	/** For tests only: whether the next logins are refused. */
	public void setLoginRefused(boolean refused) {
		loginRefused = refused;
	}

	/** For tests only: 0 answers pay as paid, any other code is the failure code. */
	public void setPayAnswer(int code) {
		payAnswer = code;
	}

	/**
	 * This stub answers inside the call, with no sign-in screen, while the OPPO SDK answers after
	 * its own login UI.
	 */
	public void doLogin(Context context, ApiCallback callback) {
		if (loginRefused) {
			callback.onFailure("login refused", LOGIN_REFUSED);
			return;
		}
		ssoid = Integer.toHexString((appSecret + "|" + packageName).hashCode());
		token = "token-" + ssoid;
		callback.onSuccess(new JSONObject(Map.of("packageName", packageName)).toString());
	}

	public void doGetTokenAndSsoid(ApiCallback callback) {
		if (token == null) {
			callback.onFailure("not logged in", INVALID_TOKEN);
			return;
		}
		callback.onSuccess(new JSONObject(Map.of("token", token, "ssoid", ssoid)).toString());
	}

	public void doGetUserInfo(ReqUserInfoParam param, ApiCallback callback) {
		if (token == null || !token.equals(param.getToken()) || !ssoid.equals(param.getSsoid())) {
			callback.onFailure("invalid token", INVALID_TOKEN);
			return;
		}
		callback.onSuccess(new JSONObject(Map.of("ssoid", ssoid, "userName", "oppo-" + ssoid)).toString());
	}

	public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
		if (payAnswer != 0) {
			callback.onFailure("unpaid", payAnswer);
			return;
		}
		callback.onSuccess(new JSONObject(Map.of("order", payInfo.getOrder(), "amount", payInfo.getAmount(),
				"productName", payInfo.getProductName())).toString());
	}
}
