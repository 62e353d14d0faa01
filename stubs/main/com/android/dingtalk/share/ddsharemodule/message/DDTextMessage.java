// Stand-in for the DingTalk share SDK: a text message.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDTextMessage implements IMediaObject {
	public String mText;

	public void toBundle(Bundle bundle) {
		bundle.putString("mText", mText);
	}
}
