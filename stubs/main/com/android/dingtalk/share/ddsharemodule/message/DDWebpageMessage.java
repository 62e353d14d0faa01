// Stand-in for the DingTalk share SDK: a web page message.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDWebpageMessage implements IMediaObject {
	public String mUrl;

	public void toBundle(Bundle bundle) {
		bundle.putString("mUrl", mUrl);
	}
}
