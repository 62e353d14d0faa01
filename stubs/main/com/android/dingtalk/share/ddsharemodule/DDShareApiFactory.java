// Stand-in for the DingTalk share SDK, which talks to the DingTalk app: it asks the package
// manager for DingTalk, starts an Intent to DingTalk carrying the message and turns DingTalk's
// answer Intent into onResp.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public class DDShareApiFactory {

	public static final String DD_PACKAGE = "com.alibaba.android.rimet";
	public static final String SHARE_ACTION = DD_PACKAGE + ".action.SHARE";

	/**
	 * checkSignature is ignored in this stub, while the DingTalk SDK uses it to decide whether to
	 * check DingTalk's app signature.
	 */
	public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
		return new DDShareApi(context, appId);
	}

	private static class DDShareApi implements IDDShareApi {
		private final Context context;
		private final String appId;

		DDShareApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean isDDAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(DD_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public boolean isDDSupportAPI() {
			return context.getPackageManager().resolveActivity(shareIntent(), 0) != null;
		}

		public boolean sendReq(SendMessageToDD.Req req) {
			Bundle message = new Bundle();
			message.putString("appId", appId);
			message.putString("callerPackage", context.getPackageName());
			req.toBundle(message);
			// Without a DingTalk activity this throws rather than returning false.
			context.startActivity(shareIntent().putExtras(message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}

		public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(BaseResp.ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.mErrCode = intent.getIntExtra(BaseResp.ERR_CODE, BaseResp.ERR_CODE_FAILED);
			handler.onResp(resp);
			return true;
		}

		private static Intent shareIntent() {
			return new Intent(SHARE_ACTION).setPackage(DD_PACKAGE);
		}
	}
}
