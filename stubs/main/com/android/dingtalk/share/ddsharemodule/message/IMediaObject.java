// Stand-in for the DingTalk share SDK: the content of a message, written into the share Intent.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public interface IMediaObject {
	void toBundle(Bundle bundle);
}
