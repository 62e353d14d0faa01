// Stand-in for the WeChat app (a host program), for tests and the start: installs com.tencent.mm
// with the signature that the WeChat SDK checks, shows what the SDK sent to it, and builds the
// Intents with which WeChat answers. Its pay answer is unpaid unless the caller says paid.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

public class WeixinApp {

	public static final String PACKAGE = "com.tencent.mm";

	public static void install() throws ReflectiveOperationException {
		java.lang.reflect.Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
				.getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				PACKAGE + ".plugin.wallet_index.ui.OrderHandlerUI");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** What the SDK last sent to WeChat, or null; each send is read once. */
	public static Bundle received() {
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ShadowPendingIntent.reset();
		return sent == null || !PACKAGE.equals(sent.getComponent().getPackageName()) ? null : sent.getExtras();
	}

	public static Intent answer(BaseResp resp) {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		return fromWeixin(bundle);
	}

	public static Intent request(BaseReq req) {
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		return fromWeixin(bundle);
	}

	public static Intent payAnswer(boolean paid) {
		PayResp resp = new PayResp();
		// Unpaid is always a user cancel (-2) here, while WeChat can also answer with a general
		// error (-1).
		resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
		return answer(resp);
	}

	private static Intent fromWeixin(Bundle bundle) {
		String content = "weixin";
		return new Intent().putExtras(bundle)
				.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
				.putExtra(ConstantsAPI.CONTENT, content)
				.putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
				.putExtra(ConstantsAPI.APP_PACKAGE, PACKAGE)
				.putExtra(ConstantsAPI.CHECK_SUM, a.a(content, Build.SDK_INT, PACKAGE));
	}
}
