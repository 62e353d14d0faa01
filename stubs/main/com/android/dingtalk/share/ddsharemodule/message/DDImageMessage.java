// Stand-in for the DingTalk share SDK: an image message, by local path or by URL.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDImageMessage implements IMediaObject {
	public String mImagePath;
	public String mImageUrl;

	public void toBundle(Bundle bundle) {
		bundle.putString("mImagePath", mImagePath);
		bundle.putString("mImageUrl", mImageUrl);
	}
}
