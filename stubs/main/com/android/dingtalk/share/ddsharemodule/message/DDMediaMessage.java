// Stand-in for the DingTalk share SDK: a message with its content, title, text and thumb.
package com.android.dingtalk.share.ddsharemodule.message;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class DDMediaMessage {
	public IMediaObject mMediaObject;
	public String mTitle;
	public String mContent;
	public byte[] mThumbData;

	public void setThumbImage(Bitmap thumb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
		mThumbData = out.toByteArray();
	}

	void toBundle(Bundle bundle) {
		bundle.putString("mTitle", mTitle);
		bundle.putString("mContent", mContent);
		bundle.putByteArray("mThumbData", mThumbData);
		mMediaObject.toBundle(bundle);
	}
}
