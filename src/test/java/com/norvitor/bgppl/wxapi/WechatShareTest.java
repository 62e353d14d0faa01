/*
 * Tests WeChat sharing under Robolectric. Wechat's share calls send a SendMessageToWX request,
 * which sent reads back from WeixinApp. The tests cover web page thumbnails, text, image files, a
 * missing file, answers, and messages that come from Weixin, plus the colour mixing used on icons.
 */
package com.norvitor.bgppl.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.norvitor.bgppl.AppActivity;
import com.norvitor.bgppl.StartApp;
import com.synerel.gamelib.ImageMixUtils;
import com.synerel.gamelib.Wechat;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.WeixinApp;

@RunWith(RobolectricTestRunner.class)
public class WechatShareTest {

    private Activity game;

    @Before
    public void startGameWithWeixin() throws Exception {
        WeixinApp.install();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Clears what startup sent, so sent sees only the test's own request.
        WeixinApp.received();
    }

    private SendMessageToWX.Req sent() {
        // The share work is posted, so it runs before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        return new SendMessageToWX.Req(WeixinApp.received());
    }

    @Test
    public void webPageGoesWithTheIconMixedOverWhiteAsThumb() {
        Wechat.shareWebPage(1, "https://example.org/room/7", "Room 7", "Join me");
        SendMessageToWX.Req req = sent();

        // Scene 1 goes to a chat and scene 2 to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.org/room/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Room 7", req.message.title);
        assertEquals("Join me", req.message.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The icon is scaled to 300 pixels wide.
        assertEquals(300, thumb.getWidth());
        int pixel = thumb.getPixel(150, 150);
        // The centre pixel must match these values within 3 per channel, which allows for
        // compression after mixing over white.
        assertEquals(0x2E, Color.red(pixel), 3);
        assertEquals(0x7D, Color.green(pixel), 3);
        assertEquals(0x32, Color.blue(pixel), 3);

        Wechat.shareWebPage(2, "https://example.org/room/7", "Room 7", "Join me");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent().scene);
    }

    @Test
    public void webPageWithAVectorIconGoesWithoutThumb() {
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.icon = android.R.drawable.ic_info;
        Wechat.shareWebPage(1, "https://example.org/room/7", "Room 7", "Join me");
        SendMessageToWX.Req req = sent();

        assertEquals("Room 7", req.message.title);
        assertNull(req.message.thumbData);
    }

    @Test
    public void textAndImageFileAreSent() throws Exception {
        Wechat.shareText(1, "hello");
        assertEquals("hello", ((WXTextObject) sent().message.mediaObject).text);

        File shot = new File(game.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // An 80 by 40 blank PNG written to the cache.
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Wechat.shareImage(2, shot.getPath(), "title", "text");
        SendMessageToWX.Req req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        // The thumbnail is scaled down, e.g. from 80 pixels wide to 20.
        assertEquals(20, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
    }

    @Test
    public void missingImageFileSaysSoAndSendsNothing() throws Exception {
        Wechat.shareImage(1, "/no/such/shot.png", "title", "text");
        shadowOf(Looper.getMainLooper()).idle();

        // The read fails on a path that doesn't exist, and the user is told so.
        assertTrue(ShadowToast.showedToast("读取截屏文件失败"));
        // Nothing went to Weixin.
        assertNull(WeixinApp.received());
    }

    @Test
    public void shareAnswerReachesTheGameAndReturnsToIt() {
        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        // The answer arrives through WXEntryActivity, as it would from Weixin.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, WeixinApp.answer(ok)).create().get();
        SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXEntryActivity.class, WeixinApp.answer(cancel)).create();

        // ERR_OK maps to true and a cancel maps to false, in arrival order.
        assertEquals(List.of("nativeWxShare true", "nativeWxShare false"), StartApp.engineCalls());
        assertTrue(entry.isFinishing());
        // After reporting, the entry activity starts the game again.
        assertEquals(AppActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesFromWeixinGoToTheGame() {
        WXAppExtendObject extend = new WXAppExtendObject();
        extend.extInfo = "room=7";
        extend.filePath = "/sdcard/a.png";
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = new WXMediaMessage(extend);
        show.message.title = "Invite";
        show.message.description = "Join";
        show.message.thumbData = new byte[] {1, 2};
        // Weixin asks the app to show a message, and WXEntryActivity passes it on to a message
        // screen.
        Robolectric.buildActivity(WXEntryActivity.class, WeixinApp.request(show)).create();

        // Skips the first started activity; the one after it carries the message extras.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Invite", shown.getStringExtra(WXConstants.ShowMsgActivity.title));
        // Description, extInfo and filePath are joined as labelled lines.
        assertEquals("description: Join\nextInfo: room=7\nfilePath: /sdcard/a.png",
                shown.getStringExtra(WXConstants.ShowMsgActivity.message));
        assertArrayEquals(new byte[] {1, 2}, shown.getByteArrayExtra(WXConstants.ShowMsgActivity.thumbData));

        GetMessageFromWX.Req get = new GetMessageFromWX.Req();
        get.username = "friend";
        Intent fromWeixin = WeixinApp.request(get);
        // A request for content is forwarded to the game with the same extras.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeixin).create();

        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(new GetMessageFromWX.Req(fromWeixin.getExtras()).username,
                new GetMessageFromWX.Req(forwarded.getExtras()).username);
    }

    @Test
    public void mixingOverWhiteKeepsOpaqueWhitensTransparentAndHalvesHalfAlpha() {
        // At alpha 255 the colour stays as it is.
        assertEquals(0xFF2E7D32, ImageMixUtils.getMixtureWhite(0xFF2E7D32));
        // At alpha 0 the result is white whatever the channels hold.
        assertEquals(Color.WHITE, ImageMixUtils.getMixtureWhite(0x002E7D32));
        int half = ImageMixUtils.getMixtureWhite(0x80000000);
        // Black at alpha 128 gives (0 + 255*127)/255 = 127 per channel; the packed ints are
        // compared as floats within 0x010101, so each channel may be off by one.
        assertEquals(Color.rgb(127, 127, 127), half, 0x010101);
    }
}
