/*
 * Receives WeChat SDK callbacks for login, sharing and messages sent from WeChat. onCreate builds
 * an IWXAPI from WXConstants.APP_ID and gives it the launching intent, which makes the SDK call
 * back onReq or onResp on this object. onNewIntent does the same for later intents, so the api
 * field must already have been set by onCreate. Requests start AppActivity with extras and then
 * finish. Responses pass an auth code to Wechat.getAccessToken or a share result to
 * Wechat.onShareFinished, then finish.
 */
package com.norvitor.bgppl.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvitor.bgppl.AppActivity;
import com.synerel.gamelib.Wechat;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录入口
 * @brief
 *     收到微信类型的请求
 *      COMMAND_GETMESSAGE_FROM_WX 微信消息
 *      COMMAND_SHOWMESSAGE_FROM_WX 微信显示消息
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "com.synerel.WXEntryActivity";

    /**
     * Created in onCreate and reused by onNewIntent; the activity is not usable with the SDK
     * before onCreate has run.
     */
    private IWXAPI api;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 通过WXAPIFactory工厂获取IWXApI的示例
        api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID, true);
        // The SDK parses the intent and dispatches it to onReq or onResp of this handler.
        api.handleIntent(getIntent(), this);

        // 跳回游戏界面
        Intent intent = new Intent(this, AppActivity.class);
        // AppActivity is started here no matter what the intent held. This activity is not
        // finished here; finish happens in onResp or in the request helpers.
        startActivity(intent);

        Log.i(TAG, "WXEntryActivity onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls, such as the one in
        // onGetMsgFromWx, see this intent instead of the original launch intent.
        setIntent(intent);
        api.handleIntent(intent, this); // 赋值之后才能使用
    }

    /**
     * 处理微信发来的请求
     * @param req 微信请求
     */
    public void onReq(BaseReq req) {
        // Only the two message commands are handled; any other request type does nothing beyond
        // the log line below.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                onGetMsgFromWx();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                onShowMsgFromWx((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }

        Log.i(TAG, "onReq goToGetMsg " + req.getType());
    }
    /**
     * 授权和分享结果回调
     *     BaseResp.ErrCode.ERR_AUTH_DENIED;
     *     BaseResp.ErrCode.ERR_COMM;
     *     BaseResp.ErrCode.ERR_OK;
     *     BaseResp.ErrCode.ERR_SENT_FAILED;
     *     BaseResp.ErrCode.ERR_UNSUPPORT;
     *     BaseResp.ErrCode.ERR_USER_CANCEL;
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "WxOnResp type:" + resp.getType() +" code:"+resp.errCode);
        // result only builds a log line, a prefix plus an outcome, for example "授权结果:授权成功".
        String result = "";
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                result += "授权结果:";
                switch (resp.errCode){
                    case BaseResp.ErrCode.ERR_OK:
                        result += "授权成功";
                        // The cast happens only for COMMAND_SENDAUTH with ERR_OK, where the
                        // response is an auth response carrying the code.
                        SendAuth.Resp authResp = (SendAuth.Resp)resp;
                        // The one-time code from WeChat goes to Wechat.getAccessToken; the denied,
                        // cancelled and other outcomes only produce log text.
                        Wechat.getAccessToken(authResp.code);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        result += "授权被拒绝";
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        result += "授权取消";
                        break;
                    default:
                        result += "授权返回";
                        break;
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                result += "分享结果:";
                // The raw errCode is forwarded unchanged, so the receiver decides success; no
                // outcome text is added to result here.
                Wechat.onShareFinished(resp.errCode);
                break;
        }

        Log.i(TAG, result);
        // Every response finishes the activity, including types matched by neither case.
        finish();

    }

    /**
     * 返回原来的游戏消息界面
     */
    private void onGetMsgFromWx() {
        Intent intent = new Intent(this, AppActivity.class);
        // Copies the extras of the current intent, which onNewIntent may have replaced, into the
        // intent for the game screen.
        intent.putExtras(getIntent());
        startActivity(intent);

        finish();
    }

    /**
     * 将转过来的游戏消息显示在游戏中
     *
     * @param showReq
     */
    private void onShowMsgFromWx(ShowMessageFromWX.Req showReq) {

        WXMediaMessage wxMsg = showReq.message;
        // The cast requires the message's media object to be a WXAppExtendObject.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

        // Builds three labelled lines; for description "d", extInfo "e" and filePath "f" the text
        // is "description: d\nextInfo: e\nfilePath: f".
        StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
        msg.append("description: ");
        msg.append(wxMsg.description);
        msg.append("\n");
        msg.append("extInfo: ");
        msg.append(obj.extInfo);
        msg.append("\n");
        msg.append("filePath: ");
        msg.append(obj.filePath);

        Intent intent = new Intent(this, AppActivity.class);
        // The keys come from WXConstants.ShowMsgActivity, so AppActivity must read the extras
        // under those same strings.
        intent.putExtra(WXConstants.ShowMsgActivity.title, wxMsg.title);
        intent.putExtra(WXConstants.ShowMsgActivity.message, msg.toString());
        intent.putExtra(WXConstants.ShowMsgActivity.thumbData, wxMsg.thumbData);
        startActivity(intent);


        finish();
    }
}
