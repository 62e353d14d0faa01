/*
 * Tests DingTalk sharing under Robolectric. startGame can register a DingTalk package with an
 * activity that answers the share action. share calls Dingding.share2Dd and returns the extras of
 * the share intent that went out, or null when none did. The checks cover text, web page, image, a
 * missing client and the answer that comes back through DDShareActivity into the engine log.
 */
package com.norvitor.bgppl.ddshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.norvitor.bgppl.AppActivity;
import com.norvitor.bgppl.StartApp;
import com.synerel.gamelib.Dingding;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DingdingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void startGame(boolean withDingTalk) {
        if (withDingTalk) {
            PackageInfo dingTalk = new PackageInfo();
            dingTalk.packageName = DDShareApiFactory.DD_PACKAGE;
            // The package alone receives nothing; the activity and its filter for SHARE_ACTION
            // below are what let the share intent resolve.
            shadowOf(app.getPackageManager()).installPackage(dingTalk);
            ComponentName share = new ComponentName(DDShareApiFactory.DD_PACKAGE, DDShareApiFactory.DD_PACKAGE + ".Share");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, new IntentFilter(DDShareApiFactory.SHARE_ACTION));
        }
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private Bundle share(int infoType, String context, String extdata) {
        Dingding.share2Dd(infoType, context, extdata);
        // share2Dd's work may be posted, so it runs before the started intent is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // Null means no share went out: either nothing was started or the started intent had
        // another action.
        return sent == null || !DDShareApiFactory.SHARE_ACTION.equals(sent.getAction()) ? null : sent.getExtras();
    }

    @Test
    public void textAndWebPageGoToDingTalk() {
        startGame(true);
        // Type 1 sends the content as text under mText.
        assertEquals("hello", share(1, "hello", "").getString("mText"));
        // The waiting toast is shown when the share is sent.
        assertTrue(ShadowToast.showedToast("正在打开钉钉分享，请稍候..."));

        // For type 2 the extdata is split at the bar into title and content.
        Bundle web = share(2, "https://example.org/room/7", "Room 7|Join me");
        assertEquals("https://example.org/room/7", web.getString("mUrl"));
        assertEquals("Room 7", web.getString("mTitle"));
        assertEquals("Join me", web.getString("mContent"));
        // The app icon is turned into thumbnail bytes.
        assertNotNull(web.getByteArray("mThumbData"));
    }

    @Test
    public void webPageWithAVectorIconGoesWithoutThumb() {
        startGame(true);
        // Swapping the icon for ic_info yields no bitmap, so the page is shared without mThumbData
        // while the title still goes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.icon = android.R.drawable.ic_info;
        Bundle web = share(2, "https://example.org/room/7", "Room 7|Join me");

        assertEquals("Room 7", web.getString("mTitle"));
        assertNull(web.getByteArray("mThumbData"));
    }

    @Test
    public void imageGoesByFileOrUrlAndAMissingFileSaysSo() throws Exception {
        startGame(true);
        File shot = new File(app.getCacheDir(), "shot.png");
        shot.createNewFile();
        // For type 3 an existing file goes as mImagePath; a non-empty extdata is sent as the image
        // URL instead, and the content is ignored.
        assertEquals(shot.getPath(), share(3, shot.getPath(), "").getString("mImagePath"));
        assertEquals("https://example.org/a.png", share(3, "ignored", "https://example.org/a.png").getString("mImageUrl"));

        // A missing file sends nothing and shows a toast.
        assertNull(share(3, "/no/such/shot.png", ""));
        assertTrue(ShadowToast.showedToast("分享的图片文件不存在..."));
    }

    @Test
    public void withoutDingTalkItSaysSo() {
        startGame(false);
        // Without the client nothing is sent, and the user is told to install it.
        assertNull(share(1, "hello", ""));
        assertTrue(ShadowToast.showedToast("请先安装钉钉客户端"));
    }

    @Test
    public void dingTalkAnswerReachesTheGame() {
        startGame(true);
        DDShareActivity ok = Robolectric.buildActivity(DDShareActivity.class,
                new Intent().putExtra(BaseResp.ERR_CODE, 0)).create().get();
        Robolectric.buildActivity(DDShareActivity.class, new Intent().putExtra(BaseResp.ERR_CODE, -2)).create();

        assertEquals(List.of("nativeDdShare true", "nativeDdShare false"), StartApp.engineCalls());
        // onResp finishes the activity after reporting.
        assertTrue(ok.isFinishing());
    }
}
