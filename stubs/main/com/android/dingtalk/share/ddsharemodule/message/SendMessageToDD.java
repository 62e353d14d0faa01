// Stand-in for the DingTalk share SDK: the share request.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class SendMessageToDD {
	public static class Req {
		public DDMediaMessage mMediaMessage;

		public void toBundle(Bundle bundle) {
			mMediaMessage.toBundle(bundle);
		}
	}
}
