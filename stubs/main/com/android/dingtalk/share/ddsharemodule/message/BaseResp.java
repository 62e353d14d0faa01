// Stand-in for the DingTalk share SDK: DingTalk's answer; error code 0 is success.
package com.android.dingtalk.share.ddsharemodule.message;

public class BaseResp {
	/** The extra of DingTalk's answer Intent that holds the error code. */
	public static final String ERR_CODE = "mErrCode";
	public static final int ERR_CODE_FAILED = -1;

	public int mErrCode;
}
