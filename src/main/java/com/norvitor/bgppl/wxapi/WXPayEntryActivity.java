/*
 * Receives the WeChat Pay result for the game. onCreate and onNewIntent pass their intent to an
 * IWXAPI built from WXConstants.APP_ID, and the SDK calls back onReq or onResp. Only
 * COMMAND_PAY_BY_WX responses are acted on: a text outcome is shown through Wechat.showToast, and
 * the raw error code goes to Wechat.onPayFinished. The activity finishes after any response and,
 * unlike the login entry, never starts AppActivity itself.
 */
package com.norvitor.bgppl.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synerel.gamelib.Wechat;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付生命周期
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static String TAG = "com.synerel.WXPayEntryActivity";

    private IWXAPI api;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID, true);

        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Keeps getIntent() in step with the intent just handed to the SDK.
        setIntent(intent);
        api.handleIntent(intent, this); // 赋值之后才能使用
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests are only logged; no action is taken.
        Log.i(TAG, "WxOnPayReq type:" + req.getType());
    }

    /**
     * @brief 支付完成后，返回游戏
     * @param baseResp
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "WxOnPayResp type:" + baseResp.getType() +" code:"+baseResp.errCode);
        String result = "";
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                result += "支付结果: ";
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        result += "购买成功";
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        result += "用户取消";
                        break;
                    default:
                        // Any other code is shown as a number; for example, an errCode of -1 gives
                        // "支付结果: 发生错误, errCode:-1".
                        result += "发生错误, errCode:" + baseResp.errCode;
                        break;
                }

                Wechat.showToast(result);
                // The game side receives the numeric code, not the text, so it decides success on
                // its own.
                Wechat.onPayFinished(baseResp.errCode);
                break;
            default:
                break;
        }
        Log.i(TAG, result);
        // Runs for every response type, so the activity never stays open after a callback.
        finish();
    }
}
