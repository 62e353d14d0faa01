/*
 * Tests WeChat Pay under Robolectric. Setup starts WeixinServer with a merchant key, installs
 * WeixinApp, starts the game and gives Wechat the app id and partner data. The tests check that an
 * order becomes a signed PayReq sent to Weixin, and that a wrong key or a reused order number
 * stops with a toast before reaching Weixin. They also check that pay answers reach the engine
 * log.
 */
package com.norvitor.bgppl.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norvitor.bgppl.AppActivity;
import com.norvitor.bgppl.StartApp;
import com.synerel.gamelib.Wechat;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.WeixinApp;
import standin.WeixinServer;

@RunWith(RobolectricTestRunner.class)
public class WechatPayTest {

    /**
     * The server and setPartner share this key; the server checks signatures with it.
     */
    private static final String KEY = "merchant-key";

    @Before
    public void startGameWithWeixin() throws Exception {
        WeixinServer.start(KEY);
        WeixinApp.install();
        Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        Wechat.init(game, "wx5f2b1c0d9e8a7b6c");
        Wechat.setPartner("secret", "1900000109", "bgppl", KEY, "https://pay.example.org/notify");
        // Clears anything sent during startup.
        WeixinApp.received();
    }

    @Test
    public void orderGoesSignedToTheServerAndItsPrepayIdToWeixin() throws Exception {
        // nanoTime gives a new order number on each run, since the server refuses one that was
        // already used.
        String order = "order-" + System.nanoTime();
        Wechat.getWxPayOrder(order, "gems", "600");

        PayReq req = new PayReq();
        req.fromBundle(WeixinApp.received());
        // The server derives the prepay id from the order, e.g. order-5 gives prepay-order-5.
        assertEquals("prepay-" + order, req.prepayId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        // The signature is the MD5 of the fields joined in name order with the key appended;
        // recomputing it here checks both the field order and the key.
        assertEquals(WeixinServer.md5("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=Sign=WXPay"
                + "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
                + "&key=" + KEY), req.sign);
    }

    @Test
    public void wrongKeyOrUsedOrderNumberSendsNoPayReq() throws Exception {
        // Only the key differs, so the server's signature check fails.
        Wechat.setPartner("secret", "1900000109", "bgppl", "wrong-key", "https://pay.example.org/notify");
        Wechat.getWxPayOrder("order-" + System.nanoTime(), "gems", "600");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("获取微信订单数据失败. code:FAIL msg:签名错误"));
        assertNull(WeixinApp.received());

        Wechat.setPartner("secret", "1900000109", "bgppl", KEY, "https://pay.example.org/notify");
        String order = "order-" + System.nanoTime();
        Wechat.getWxPayOrder(order, "gems", "600");
        // Takes the first, successful PayReq, so the final null check sees only what the repeat
        // sent.
        WeixinApp.received();
        // The same order number a second time.
        Wechat.getWxPayOrder(order, "gems", "600");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("获取微信订单数据错误. code:OUT_TRADE_NO_USED des:商户订单号重复"));
        assertNull(WeixinApp.received());
    }

    @Test
    public void payAnswerReachesTheGame() {
        // payAnswer(false) stands for a cancelled payment; each entry activity shows the result as
        // a toast, reports it and finishes.
        Activity unpaid = Robolectric.buildActivity(WXPayEntryActivity.class, WeixinApp.payAnswer(false)).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付结果: 用户取消", ShadowToast.getTextOfLatestToast());
        assertTrue(unpaid.isFinishing());

        Activity paid = Robolectric.buildActivity(WXPayEntryActivity.class, WeixinApp.payAnswer(true)).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付结果: 购买成功", ShadowToast.getTextOfLatestToast());
        assertTrue(paid.isFinishing());
        // Results reach the engine in the order the answers arrived.
        assertEquals(List.of("nativeWxPay false", "nativeWxPay true"), StartApp.engineCalls());
    }
}
