// Stand-in for the DingTalk share SDK: receives DingTalk's answer to a share.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.BaseResp;

/**
 * Lacks onReq, which the DingTalk SDK's handler also has.
 */
public interface IDDAPIEventHandler {
	void onResp(BaseResp resp);
}
