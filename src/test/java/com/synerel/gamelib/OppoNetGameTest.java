/*
 * Drives OppoNetGame's login and pay under Robolectric against the GameCenterSDK stub, and checks
 * what reaches the engine and what the player sees. Each test tunes the SDK instance through its
 * test-only setters, calls sendLogin or sendPay with a Lua function id, then idles the main looper
 * through run(). A success must give exactly two engine calls: callLuaFunctionWithString with the
 * SDK's answer, then releaseLuaFunction of the same id. A failure must give no engine call and a
 * toast instead.
 */
package com.synerel.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nearme.game.sdk.GameCenterSDK;
import com.norvitor.bgppl.StartApp;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OppoNetGameTest {

    @Before
    public void initAsItsCallerWould() {
        OppoNetGame.init(Robolectric.buildActivity(Activity.class).setup().get(), "secret");
    }

    private List<String> run() {
        // Work queued on the main looper runs only when it is idled here, so reading the engine
        // calls before this could miss them.
        shadowOf(Looper.getMainLooper()).idle();
        return StartApp.engineCalls();
    }

    @Test
    public void loginEndsInTheLuaCallbackWithTheUserInfoOfTheGivenSsoid() throws Exception {
        OppoNetGame.sendLogin(5);
        List<String> calls = run();

        assertEquals(2, calls.size());
        assertTrue(calls.get(0).startsWith("callLuaFunctionWithString 5 "));
        String userInfo = calls.get(0).substring("callLuaFunctionWithString 5 ".length());
        // The ssoid is read from the "Get token success:" log line rather than computed, so the
        // test holds whatever secret and package name the stub builds its ssoid from.
        String token = ShadowLog.getLogsForTag("com.synerel.gamelib.oppo").stream()
                .filter(item -> item.msg.startsWith("Get token success:")).findFirst().get().msg;
        assertEquals(new JSONObject(token.substring("Get token success:".length())).getString("ssoid"),
                new JSONObject(userInfo).getString("ssoid"));
        assertEquals("releaseLuaFunction 5", calls.get(1));
    }

    @Test
    public void refusedLoginSaysSoAndCallsNoLua() {
        GameCenterSDK.getInstance().setLoginRefused(true);
        OppoNetGame.sendLogin(5);

        assertTrue(run().isEmpty());
        // With the stub's refusal, this expects the failure code and message in the text:
        // 登录失败(1002:login refused), 请重试.
        assertEquals("登录失败(" + GameCenterSDK.LOGIN_REFUSED + ":login refused), 请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidOrderEndsInTheLuaCallback() throws Exception {
        GameCenterSDK.getInstance().setPayAnswer(0);
        OppoNetGame.sendPay("o1", "gems", 600, 7);
        List<String> calls = run();

        JSONObject result = new JSONObject(calls.get(0).substring("callLuaFunctionWithString 7 ".length()));
        assertEquals("o1", result.getString("order"));
        assertEquals(600, result.getInt("amount"));
        assertEquals("releaseLuaFunction 7", calls.get(1));
    }

    @Test
    public void unpaidOrCancelledPaySaysSoAndCallsNoLua() {
        OppoNetGame.sendPay("o1", "gems", 600, 7);
        assertTrue(run().isEmpty());
        assertEquals("支付失败(code:" + GameCenterSDK.PAY_UNPAID + ")", ShadowToast.getTextOfLatestToast());

        // Code 1004 is expected to show as a cancel message without its code, unlike the 1001
        // above, whose code is shown.
        GameCenterSDK.getInstance().setPayAnswer(1004);
        OppoNetGame.sendPay("o1", "gems", 600, 7);
        assertTrue(run().isEmpty());
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
    }
}
