/*
 * Receives DingTalk's answer to a share: the share API reads the intent that launched or
 * re-delivered this activity and calls onResp, which logs the error code, passes it to Dingding
 * and closes the activity.
 */
package com.norvitor.bgppl.ddshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.synerel.gamelib.Dingding;

/**
 * 钉钉分享结果入口
 */
public class DDShareActivity extends Activity implements IDDAPIEventHandler {
    private static final String TAG = "com.synerel.DDShareActivity";

    private IDDShareApi api;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = DDShareApiFactory.createDDShareApi(this, DDConstants.APP_ID, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest answer when the activity is reused instead of
        // recreated.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * 分享结果回调, 错误码 0 为成功
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "DdOnResp code:" + resp.mErrCode);
        Dingding.onShareFinished(resp.mErrCode);
        finish();
    }
}
