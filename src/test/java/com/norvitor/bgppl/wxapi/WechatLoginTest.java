/*
 * Tests WeChat login under Robolectric with WeixinServer and WeixinApp. An auth request goes to
 * the app, and the answer comes back through WXEntryActivity. The game then fetches a token and
 * user info over HTTP, reports them as nativeWxLogin and saves the token for a later login. The
 * last test checks HttpRequest on its own, covering cancellation, rejection and failure.
 */
package com.norvitor.bgppl.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.norvitor.bgppl.AppActivity;
import com.norvitor.bgppl.StartApp;
import com.synerel.gamelib.HttpListener;
import com.synerel.gamelib.HttpRequest;
import com.synerel.gamelib.Wechat;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.WeixinApp;
import standin.WeixinServer;

@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {

    private Activity game;

    @Before
    public void startGameWithWeixin() throws Exception {
        // Both Weixin sides are ready before the game starts, so the game finds the client
        // installed from its first check.
        WeixinServer.start("merchant-key");
        WeixinApp.install();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Clears what startup sent, so a later received returns only what the test itself caused.
        WeixinApp.received();
    }

    private SendAuth.Req sentAuthRequest() {
        shadowOf(Looper.getMainLooper()).idle();
        Bundle sent = WeixinApp.received();
        // Null when nothing reached Weixin; otherwise the bundle is read back as the auth request.
        return sent == null ? null : new SendAuth.Req(sent);
    }

    private List<String> logins() {
        List<String> logins = new ArrayList<>();
        for (String call : StartApp.engineCalls()) {
            // Only login calls count, and the prefix is cut so the rest parses as JSON.
            if (call.startsWith("nativeWxLogin ")) {
                logins.add(call.substring("nativeWxLogin ".length()));
            }
        }
        return logins;
    }

    private void answerAuth(int errCode, String code) throws InterruptedException {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The answer reaches the game as Weixin would deliver it, by launching WXEntryActivity
        // with the answer intent.
        Robolectric.buildActivity(WXEntryActivity.class, WeixinApp.answer(resp)).create();
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            // Success starts network work in the background, so the test waits for the login call;
            // a failure produces no call to wait for.
            StartApp.waitFor(() -> logins().size() > 0);
        }
    }

    @Test
    public void loginFetchesTokenAndUserInfoAndSavesTheToken() throws Exception {
        Wechat.sendAuthRequest();
        assertEquals("snsapi_userinfo", sentAuthRequest().scope);

        answerAuth(BaseResp.ErrCode.ERR_OK, "c1");

        // The server derives the token and user data from the code, e.g. c1 gives openid-c1 and
        // refresh-c1.
        assertEquals("openid-c1", new JSONObject(logins().get(0)).getString("openid"));
        // The token JSON is saved under wxjson in the wechatuserdefine preferences.
        String saved = game.getSharedPreferences("wechatuserdefine", Context.MODE_PRIVATE).getString("wxjson", "");
        assertEquals("refresh-c1", new JSONObject(saved).getString("refresh_token"));
        assertTrue(ShadowToast.showedToast("获取微信授权信息成功"));
    }

    @Test
    public void loginAgainUsesTheSavedRefreshToken() throws Exception {
        answerAuth(BaseResp.ErrCode.ERR_OK, "c2");

        Wechat.sendAuthHistoryRequest();
        // With the c2 token saved, the history request logs in a second time through the server
        // without asking Weixin.
        StartApp.waitFor(() -> logins().size() == 2);

        assertEquals("openid-c2", new JSONObject(logins().get(1)).getString("openid"));
        // Nothing was sent to Weixin for the second login.
        assertNull(sentAuthRequest());
    }

    @Test
    public void loginAgainWithoutAGoodSavedTokenAsksWeixinAgain() throws Exception {
        // With nothing saved, the history request falls back to a fresh auth request.
        Wechat.sendAuthHistoryRequest();
        assertEquals("snsapi_userinfo", sentAuthRequest().scope);

        game.getSharedPreferences("wechatuserdefine", Context.MODE_PRIVATE).edit()
                .putString("wxjson", "{\"refresh_token\":\"unknown\"}").commit();
        Wechat.sendAuthHistoryRequest();
        // The server refuses the unknown token, so the game asks Weixin again instead of logging
        // in.
        StartApp.waitFor(() -> WeixinApp.received() != null);
        assertTrue(logins().isEmpty());
    }

    @Test
    public void deniedOrCancelledAuthCallsNoServer() throws Exception {
        // Denied and cancelled answers skip the wait, since no login follows them.
        answerAuth(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        answerAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.synerel.gamelib.wechat")) {
            // A getAccessToken log line would mean a token call had been made.
            assertFalse(item.msg.startsWith("getAccessToken"));
        }
    }

    @Test
    public void loginWithoutWeixinSaysSo() {
        // Removing the package makes the game find no client.
        shadowOf(game.getPackageManager()).deletePackage(WeixinApp.PACKAGE);

        Wechat.sendAuthRequest();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.showedToast("未找到微信客户端，请先安装后登录"));
    }

    /** Records what a request's listener was told. */
    private static class Recorder implements HttpListener {
        final List<String> told = new ArrayList<>();
        private final boolean accept;

        Recorder(boolean accept) {
            this.accept = accept;
        }

        public void onResponse(String response) {
            told.add("response:" + response);
        }

        public boolean onCheckResponse(String response) {
            return accept;
        }

        public void onCancelled() {
            told.add("cancelled");
        }
    }

    @Test
    public void httpRequestCancelsTheRunningOneAndGivesEmptyForFailuresAndRejects() throws Exception {
        HttpRequest.addUrl(Wechat.USERINFO_URL);
        Recorder first = new Recorder(true);
        Recorder rejecting = new Recorder(false);
        HttpRequest running = HttpRequest.doGet(game, null, first, "openid=x");
        // This cancels the first request at once, so the first listener hears only onCancelled.
        HttpRequest.doGet(game, running, rejecting, "openid=x");
        // The static URL changes only for requests started afterwards, because each request
        // captured its full URL at execute.
        HttpRequest.addUrl("https://api.weixin.qq.com/no/such/path?");
        Recorder failed = new Recorder(true);
        HttpRequest.doGet(game, null, failed, "");

        // Three events in all: each listener hears once.
        StartApp.waitFor(() -> first.told.size() + rejecting.told.size() + failed.told.size() == 3);
        assertEquals(List.of("cancelled"), first.told);
        // A rejected body arrives as an empty response.
        assertEquals(List.of("response:"), rejecting.told);
        // The unknown path fails with an HTTP error, which getInputStream throws as an
        // IOException, so the listener also gets an empty response.
        assertEquals(List.of("response:"), failed.told);
    }
}
