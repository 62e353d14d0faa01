/*
 * Connects a native game layer to the WeChat OpenSDK for login, sharing and payment, and reports
 * each result back through the native callbacks at the end. init must run first, on a thread with
 * a Looper. It creates the shared IWXAPI, stores the Activity and builds the Handler that the
 * posting methods send to. Login runs from an auth request to a code exchange, then saves the
 * token JSON and fetches user info, whose body reaches nativeWxLogin. The history path reuses the
 * saved refresh_token and falls back to a fresh auth request. Payment builds and signs an order,
 * posts it as XML, parses the reply and signs a second request for the client, so setPartner must
 * supply the merchant values beforehand.
 */
package com.synerel.gamelib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * All state is static, so one Activity and one API instance serve the whole process, and a second
 * init replaces them.
 */
public class Wechat {

	private static final String USERDEFINE_FILE = "wechatuserdefine";
	private static final String TAG = "com.synerel.gamelib.wechat";

	/**
	 * initHandler creates this once, bound to the Looper of the thread that first calls init. It
	 * is null until then, so the posting methods throw NullPointerException if called before init.
	 */
	private static Handler m_handler = null;
	/**
	 * These message codes are switched on in handleMessage, where each handled code maps to one
	 * on* method.
	 */
	protected static final int WX_LOGIN = 0;
	protected static final int WX_LOGIN_HISTORY = 1;
	protected static final int WX_SHARE_WEBPAGE = 2;
	protected static final int WX_PAY = 3;
	protected static final int WX_TIP = 4;

	private static IWXAPI api;
	private static Activity m_activity = null;
	/**
	 * Holds the request returned by the last HttpRequest.doGet. It is passed back into the next
	 * doGet, and each listener resets it to null when its response or cancellation arrives.
	 */
	private static HttpRequest wxHttpRequest;
	/**
	 * Set only when init finds the client installed, so otherwise it stays empty and every request
	 * built from it carries an empty appid.
	 */
	private static String wxappid = "";
	/**
	 * These stay empty until setPartner runs. The secret is read by the code exchange, and the
	 * other values by the order and the signatures.
	 */
	private static String wxsecret = "";
	private static String wxpartnerid = "";
	private static String wxpartner = "";
	private static String wxmd5key = "";
	private static String wxnotify_url = "";


	/**
	 * Registers with the client only when it is installed, but always stores the Activity and
	 * builds the handler, so toasts still work when the client is missing.
	 */
	public static void init(Activity act, String appid) {
		api = WXAPIFactory.createWXAPI(act, appid);
		if (api.isWXAppInstalled()) {
			Log.i(TAG, "Wechat inited.");
			api.registerApp(appid);
			wxappid = appid;
		}
		m_activity = act;

		initHandler();
		// Each request method later calls HttpRequest.addUrl with its own endpoint before doGet;
		// here the access-token endpoint is passed at startup.
		HttpRequest.init(Wechat.ACCESSTOKEN_URL);
	}

	/**
	 * Call this before getAccessToken or getWxPayOrder. The secret feeds the code exchange, pid
	 * and notify_url go into the order, pname prefixes the goods body and md5key is appended in
	 * getSign.
	 */
	public static void setPartner(String secret, String pid, String pname,
								  String md5key, String notify_url) {
		wxsecret = secret;
		wxpartnerid = pid; //商户号
		wxpartner = pname;
		wxmd5key = md5key;
		wxnotify_url = notify_url;
	}

	/**
	 * The null check makes repeated init calls reuse the first handler, which stays bound to the
	 * first caller's Looper.
	 */
	private static void initHandler() {
		if (m_handler == null) {
			m_handler = new Handler() {

				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					// Each case unpacks the message and runs the matching on* method on the
					// handler's thread, which is why the posting methods can be called from any
					// thread.
					switch (msg.what) {
						case WX_LOGIN:
							onAuthRequest();
							break;
						case WX_LOGIN_HISTORY:
							onAuthHistoryRequest();
							break;
						case WX_SHARE_WEBPAGE:
							Bundle data = msg.getData();
							onShareWebPage(data);
							break;
						case WX_TIP:
							data = msg.getData();
							onShowToast(data);
						default:
							break;
					}
				}
			};
		}
	}

	/**
	 * Posts instead of showing directly, so background code such as the HTTP listeners and
	 * getWxPayOrder can raise a toast. The text travels under the "tip" key that onShowToast
	 * reads.
	 */
	public static void showToast(String s) {

		Message msg = new Message();
		msg.what = WX_TIP;

		Bundle chargeData = new Bundle();
		chargeData.putString("tip", s);
		msg.setData(chargeData);
		m_handler.sendMessage(msg);
	}

	public static void onShowToast(Bundle data) {

		String tip = data.getString("tip");
		Toast.makeText(m_activity, tip, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts WX_LOGIN so the auth request goes out from the handler's thread. The refresh path also
	 * uses this as its fallback whenever it fails.
	 */
	public static void sendAuthRequest() {
		Log.v(TAG, "sendAuthRequest");
		Message msg = new Message();
		msg.what = WX_LOGIN;

		m_handler.sendMessage(msg);
	}

	private static void onAuthRequest() {
		// When the client is absent, no request is sent and only a toast reports it.
		if (api.isWXAppInstalled()) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "AuthRequest";
			api.sendReq(req);

			Log.v(TAG, "onAuthRequest");
			showToast("正在打开微信授权，请稍等");
		} else {
			showToast("未找到微信客户端，请先安装后登录");
		}
	}

	public static void sendAuthHistoryRequest() {
		Log.v(TAG, "sendAuthHistoryRequest");
		Message msg = new Message();
		msg.what = WX_LOGIN_HISTORY;

		m_handler.sendMessage(msg);
	}

	/**
	 * Tries the saved-token path first. Missing or unparsable saved JSON falls back to a full auth
	 * request. Saved JSON without refresh_token passes an empty string, and the refresh listener's
	 * checks deal with the result.
	 */
	private static void onAuthHistoryRequest() {
		Log.v(TAG, "onAuthHistoryRequest");
		String response = loadLocalUserInfo();
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject retjson = new JSONObject(response);
				String refreshcode = retjson.optString("refresh_token");
				getAccessTokenByFreshCode(refreshcode);
			} catch (JSONException e) {
				e.printStackTrace();
				onAuthRequest();
			}
		} else {
			onAuthRequest();
		}
	}

	/**
	 * Returns the JSON stored by saveLocalUserInfo. It returns an empty string when nothing is
	 * stored or the preferences cannot be read, for example before init sets m_activity.
	 */
	private static String loadLocalUserInfo() {
		String response = "";
		try {
			SharedPreferences sp = m_activity.getSharedPreferences(USERDEFINE_FILE, Activity.MODE_PRIVATE);
			response = sp.getString("wxjson", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Stores the full access-token response, including refresh_token, under "wxjson", and commit
	 * writes it synchronously. Only getAccessToken calls this, so refresh responses are not stored
	 * and the saved refresh_token stays the one from the last full login.
	 */
	private static void saveLocalUserInfo(String jsonString) {
		try {
			SharedPreferences sp = m_activity.getSharedPreferences(USERDEFINE_FILE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("wxjson", jsonString);
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final String ACCESSTOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?";
	public static final String REFRESHTOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/refresh_token?";
	public static final String USERINFO_URL = "https://api.weixin.qq.com/sns/userinfo?";

	/**
	 * Last step of both login paths. The raw profile JSON goes to nativeWxLogin unparsed, and only
	 * emptiness is checked.
	 */
	public static void getUserInfo(String accessToken, String openId) {
		HttpRequest.addUrl(Wechat.USERINFO_URL);
		// The values are concatenated without URL encoding, so they must already be query-safe.
		String postData = "access_token=" + accessToken + "&openid=" + openId;

		wxHttpRequest = HttpRequest.doGet(m_activity, wxHttpRequest,
				new HttpListener() {
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							nativeWxLogin(response);
							showToast("获取微信授权信息成功");
						} else {
							showToast("获取微信授权信息失败");
						}
						wxHttpRequest = null;
					}
					public void onCancelled() {
						wxHttpRequest = null;
					}

					public boolean onCheckResponse(String response) {
						return !TextUtils.isEmpty(response);
					}
				}, postData);
	}

	/**
	 * An empty body, unparsable JSON, or a missing access_token or openid restarts the full auth
	 * flow through sendAuthRequest.
	 */
	public static void getAccessTokenByFreshCode(final String refreshcode) {
		HttpRequest.addUrl(Wechat.REFRESHTOKEN_URL);
		String postData = "appid=" + wxappid + "&"
				+ "grant_type=refresh_token&"
				+ "refresh_token=" + refreshcode;

		wxHttpRequest = HttpRequest.doGet(m_activity, wxHttpRequest,
				new HttpListener() {
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject retjson = new JSONObject(response);
								String accessToken = retjson.optString("access_token");
								String openId = retjson.optString("openid");
								if (!TextUtils.isEmpty(accessToken)
										&& !TextUtils.isEmpty(openId)) {
									getUserInfo(accessToken, openId);
								} else {
									Wechat.sendAuthRequest();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Wechat.sendAuthRequest();
							}
						} else {
							Wechat.sendAuthRequest();
						}
						wxHttpRequest = null;
					}
					public void onCancelled() {
						wxHttpRequest = null;
					}

					public boolean onCheckResponse(String response) {
						return !TextUtils.isEmpty(response);
					}
				}, postData);
	}

	/**
	 * Exchanges the auth code for tokens. The whole response is saved before getUserInfo runs, so
	 * the next history login can refresh from it. A JSON reply without access_token is still saved
	 * and forwarded as is.
	 */
	public static void getAccessToken(String code) {
		Log.i(TAG, "getAccessToken");
		HttpRequest.addUrl(Wechat.ACCESSTOKEN_URL);
		String postData = "appid=" + wxappid + "&" + "secret=" + wxsecret + "&"
				+ "code=" + code + "&" + "grant_type=authorization_code";

		wxHttpRequest = HttpRequest.doGet(m_activity, wxHttpRequest,
				new HttpListener() {
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							Log.i(TAG, "getAccessToken response received");
							try {
								JSONObject retjson = new JSONObject(response);
								String accessToken = retjson.optString("access_token");
								String openId = retjson.optString("openid");
								saveLocalUserInfo(response);
								getUserInfo(accessToken, openId);
							} catch (JSONException e) {
								e.printStackTrace();
								showToast("通过code获取access_token失败, noneJson.");
							}
						} else {
							showToast("通过code获取access_token失败, isEmpty.");
						}
						wxHttpRequest = null;
					}
					public void onCancelled() {
						wxHttpRequest = null;
					}

					public boolean onCheckResponse(String response) {
						return !TextUtils.isEmpty(response);
					}
				}, postData);
	}

	/**
	 * Copies the arguments into a Bundle and posts WX_SHARE_WEBPAGE. In onShareWebPage, lineType 2
	 * picks the timeline and any other value picks a single chat.
	 */
	public static void shareWebPage(int lineType, String url, String title, String context) {

		Message msg = new Message();

		Bundle chargeData = new Bundle();
		chargeData.putInt("lineType", lineType);
		chargeData.putString("url", url);
		chargeData.putString("title", title);
		chargeData.putString("context", context);
		msg.setData(chargeData);

		msg.what = WX_SHARE_WEBPAGE;
		m_handler.sendMessage(msg);
	}

	/**
	 * Uses the app icon as the thumbnail. If the icon is not found or is not a BitmapDrawable, the
	 * catch below leaves thumbData unset and the share still goes out.
	 */
	public static void onShareWebPage(Bundle data) {

		if (data == null)
			return;

		if (api.isWXAppInstalled()) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = data.getString("url");

			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = data.getString("title");
			msg.description = data.getString("context");

			try {
				PackageManager packageManager = m_activity.getApplicationContext().getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(m_activity.getPackageName(), 0);
				BitmapDrawable bd = (BitmapDrawable) packageManager.getApplicationIcon(applicationInfo);
				Bitmap appIcon = bd.getBitmap();
				int w = appIcon.getWidth();
				int h = appIcon.getHeight();

				// The pixel buffer is row-major, so the cell for row i, column j has index i*w +
				// j, which is the layout Bitmap.createBitmap expects. A 192x192 icon gives 36864
				// entries.
				int[] colorArray = new int[w * h];

				int n = 0;
				for (int i = 0; i < h; i++) {
					for (int j = 0; j < w; j++) {
						// getPixel takes x then y, so the column j is passed first.
						colorArray[n++] = ImageMixUtils.getMixtureWhite(appIcon.getPixel(j , i));
					}
				}

				Bitmap newAppIcon = Bitmap.createBitmap(colorArray, w, h, Bitmap.Config.ARGB_8888);
				// The blended icon is scaled to a fixed 300x300 whatever its aspect ratio, then
				// JPEG-encoded at quality 75.
				Bitmap thumbBitmap = Bitmap.createScaledBitmap(newAppIcon, 300, 300, true);
				ByteArrayOutputStream thumbBuffer = new ByteArrayOutputStream();
				thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 75, thumbBuffer);
				Log.i(TAG, "shareWeb thumbbuffer length: " + thumbBuffer.toByteArray().length);
				msg.thumbData = thumbBuffer.toByteArray();

				// Both intermediate bitmaps are recycled after their bytes are copied. appIcon is
				// left alone because it is the drawable's own bitmap.
				newAppIcon.recycle();
				thumbBitmap.recycle();
			} catch (PackageManager.NameNotFoundException | ClassCastException e) {
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// buildTransaction tags the request with a type prefix plus the current time in
			// milliseconds.
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = (data.getInt("lineType") == 2) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

			api.sendReq(req);
			Log.i(TAG, "shareWebPage " + webpage.webpageUrl);

			showToast("正在打开微信分享，请稍候");
		} else {
			showToast("未找到微信客户端，请先安装");
		}
	}

	/**
	 * Unlike shareWebPage, this sends directly on the calling thread without the handler and shows
	 * no toast on success.
	 */
	public static void shareText(int lineType, String context) {

		if (api.isWXAppInstalled()) {
			WXTextObject textObj = new WXTextObject();
			textObj.text = context;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = context;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			req.scene = (lineType == 2) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);

			Log.i(TAG, "shareText " + context);
		} else {
			showToast("未找到微信客户端，请先安装");
		}
	}

	/**
	 * Also runs on the calling thread. If decodeFile returns null for a missing or undecodable
	 * file, the method only shows a toast.
	 */
	public static void shareImage(int lineType, String fileName, String title, String context) throws IOException {

		if (api.isWXAppInstalled()) {
			Log.i(TAG, "shareImage: " + fileName);
			Bitmap bigBitmap = BitmapFactory.decodeFile(fileName);
			if (bigBitmap != null) {
				WXImageObject image = new WXImageObject(bigBitmap);
				// Each side of the thumbnail is a quarter of the image's, so 1080x1920 becomes
				// 270x480. Integer division truncates, so an image under 4 pixels on a side gives
				// a zero dimension, which createScaledBitmap rejects.
				Bitmap thumbBitmap = Bitmap.createScaledBitmap(bigBitmap, bigBitmap.getWidth() / 4, bigBitmap.getHeight() / 4, true);
				ByteArrayOutputStream thumbBuffer = new ByteArrayOutputStream();
				thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 75, thumbBuffer);
				Log.i(TAG, "shareImage thumbbuffer length: " + thumbBuffer.toByteArray().length);

				WXMediaMessage msg = new WXMediaMessage();
				msg.title = title;
				msg.description = context;
				msg.mediaObject = image;
				msg.thumbData = thumbBuffer.toByteArray();

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("imgshareappdata");
				req.message = msg;
				req.scene = (lineType == 2) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);

				Wechat.showToast("正在打开微信分享, 请稍候...");

				bigBitmap.recycle();
			} else {
				Wechat.showToast("读取截屏文件失败");
			}
		} else {
			showToast("未找到微信客户端，请先安装");
		}
	}

	/**
	 * Maps ERR_OK to the string "true" and every other code, including user cancellation, to
	 * "false" before handing it to native code.
	 */
	public static void onShareFinished(int code) {

		switch (code) {
			case BaseResp.ErrCode.ERR_OK:
				nativeWxShare(true + "");
				break;
			default:
				nativeWxShare(false + "");
				break;
		}
	}

	/**
	 * Builds a request id from the type and the current milliseconds, e.g. "text" at 1234 ms gives
	 * "text1234". A null type gives the bare time.
	 */
	private static String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Returns the uppercase hex MD5 of the UTF-8 bytes. Each byte gives two digits, so the result
	 * is always 32 characters.
	 */
	private static String MD5(String string) {
		byte[] hash;

		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Pads values below 0x10 so that 0x0A becomes "0a" rather than "a". Masking with 0xFF
			// turns a negative byte such as -1 into 255, written "ff".
			if ((b & 0xFF) < 0x10) hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}

		return hex.toString().toUpperCase();
	}
	/**
	 * Draws length characters from lowercase letters and digits with a Random seeded by the
	 * current milliseconds. Both payment nonces use 16.
	 */
	private static String getRandomString(int length) {
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * Unix time in whole seconds as a string, e.g. 12345678 ms gives "12345".
	 */
	private static String getTimeStamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * Joins the pairs as name=value& in the list's own order without sorting, so the caller's
	 * order decides the signed string.
	 */
	private static String getSignByList(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			str.append(params.get(i).getName());
			str.append('=');
			str.append(params.get(i).getValue());
			str.append('&');
		}

		return getSign(str.toString());
	}

	/**
	 * Expects the input to end in '&', appends key= plus wxmd5key, then hashes. For example,
	 * "a=1&b=2&" becomes "a=1&b=2&key=" plus the key before MD5.
	 */
	private static String getSign(String str) {
		str += "key=" + wxmd5key;

		return MD5(str);
	}

	// Returns the first non-loopback IPv4 address, or a fixed fallback address.
	public static String getPsdnIp() {
		// Interfaces are scanned in the order the platform returns them, and only loopback is
		// excluded. Any exception skips to the fallback below.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}

		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}

		return "202.96.134.133";
	}

	public static final String GORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";

	/**
	 * Wraps each pair as <name>value</name> inside <xml>. '&' is replaced first so the entities
	 * added for < and > are not escaped again; "A&B<1>" becomes "A&amp;B&lt;1&gt;". Names are
	 * written unescaped, and a null value becomes the text "null".
	 */
	private static String listToXml(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			String value = String.valueOf(params.get(i).getValue())
					.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append("<" + params.get(i).getName() + ">");
			sb.append(value);
			sb.append("</" + params.get(i).getName() + ">");
		}
		sb.append("</xml>");
		return sb.toString();
	}

	/**
	 * Does blocking network I/O on the calling thread, so it must not run on the main thread.
	 * price goes into total_fee unchanged and orderid into out_trade_no. An HTTP 200 body goes
	 * straight to doWxPay, and any other status only shows a toast.
	 */
	public static void getWxPayOrder(String orderid, String name, String price) throws IOException {

		Wechat.showToast("正在生成微信订单, 请稍候...");
		String nonce = getRandomString(16);
		String tipadd = getPsdnIp();
		String goodsName = wxpartner + "-" + name;
		// getSignByList signs the pairs in list order, and they are added in ascending name order,
		// so a new field must go in its sorted position.
		List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
		packageParams.add(new BasicNameValuePair("appid", wxappid));
		packageParams.add(new BasicNameValuePair("body", goodsName));
		packageParams.add(new BasicNameValuePair("mch_id", wxpartnerid));
		packageParams.add(new BasicNameValuePair("nonce_str", nonce));
		packageParams.add(new BasicNameValuePair("notify_url", wxnotify_url));
		packageParams.add(new BasicNameValuePair("out_trade_no", orderid));
		packageParams.add(new BasicNameValuePair("spbill_create_ip", tipadd));
		packageParams.add(new BasicNameValuePair("total_fee", price));
		packageParams.add(new BasicNameValuePair("trade_type", "APP"));

		String sign = getSignByList(packageParams);
		// sign is appended after signing, so it is not part of its own input.
		packageParams.add(new BasicNameValuePair("sign", sign));
		byte[] xml = listToXml(packageParams).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(Wechat.GORDER_URL).openConnection();
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(5 * 1000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// The length is the UTF-8 byte count, which differs from the character count when the
		// goods name has non-ASCII text.
		conn.setRequestProperty("Content-Length", String.valueOf(xml.length));
		conn.getOutputStream().write(xml);
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			doWxPay(HttpRequest.readBody(conn.getInputStream()));
		} else {
			Wechat.showToast("获取微信订单数据失败");
		}
	}

	/**
	 * Parses the order reply, then signs and sends a PayReq. appId and partnerId come from the
	 * reply, not from the local fields.
	 */
	public static void doWxPay(String xmlString) {
		if (api.isWXAppInstalled()) {
			// The nonce and timestamp are fixed before parsing so the same values go into both the
			// request fields and the signed string.
			String nonce = getRandomString(16);
			String tstr = getTimeStamp();
			PayReq request = new PayReq();
			XmlPullParser parser = Xml.newPullParser();
			String return_code = null, return_msg = null;
			String result_code = null, err_code = null, err_code_des = null;
			try {
				parser.setInput(new ByteArrayInputStream(xmlString.getBytes()), "UTF-8");
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							// On a matching start tag, next() steps onto the text node whose
							// content is read. The loop's own next() then moves past it.
							if (parser.getName().equalsIgnoreCase("return_code")) {
								parser.next();
								return_code = parser.getText();
							} else if (parser.getName().equalsIgnoreCase("return_msg")) {
								parser.next();
								return_msg = parser.getText();
							} else if (parser.getName().equalsIgnoreCase("appid")) {
								parser.next();
								request.appId = parser.getText();
							} else if (parser.getName().equalsIgnoreCase("mch_id")) {
								parser.next();
								request.partnerId = parser.getText();
							} else if (parser.getName().equalsIgnoreCase("result_code")) {
								parser.next();
								result_code = parser.getText();
							} else if (parser.getName().equalsIgnoreCase("err_code")) {
								parser.next();
								err_code = parser.getText();
							} else if (parser.getName().equalsIgnoreCase("err_code_des")) {
								parser.next();
								err_code_des = parser.getText();
							} else if (parser.getName().equalsIgnoreCase("prepay_id")) {
								parser.next();
								request.prepayId = parser.getText();
							}
							break;
						default:
							break;
					}
				}

				// If the reply lacks return_code, or lacks result_code when return_code is not
				// FAIL, equalsIgnoreCase throws a NullPointerException. The catch below only
				// prints it, so no toast or request follows.
				if (return_code.equalsIgnoreCase("FAIL")) {
					showToast("获取微信订单数据失败. code:" + return_code + " msg:" + return_msg);
				} else if (result_code.equalsIgnoreCase("FAIL")) {
					showToast("获取微信订单数据错误. code:" + err_code + " des:" + err_code_des);
				} else {
					request.packageValue = "Sign=WXPay";
					request.timeStamp = tstr;
					request.nonceStr = nonce;
					// The client signature covers appid, noncestr, package, partnerid, prepayid
					// and timestamp in ascending name order. The trailing '&' lets getSign append
					// the key.
					String data = "appid=" + request.appId + "&noncestr=" + request.nonceStr + "&package=Sign=WXPay";
					String sign = data + "&partnerid=" + request.partnerId + "&prepayid=" + request.prepayId + "&timestamp=" + tstr + "&";
					request.sign = getSign(sign);
					api.sendReq(request);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			showToast("未安装微信客户端，请先安装");
		}
	}

	/**
	 * Same mapping as onShareFinished: ERR_OK becomes "true" and any other code "false" for
	 * nativeWxPay.
	 */
	public static void onPayFinished(int code) {
		switch (code) {
			case BaseResp.ErrCode.ERR_OK:
				nativeWxPay(true + "");
				break;
			default:
				nativeWxPay(false + "");
				break;
		}
	}

	/**
	 * These are implemented natively. Login receives the raw profile JSON, while share and pay
	 * receive "true" or "false".
	 */
	public static native void nativeWxLogin(String response);

	public static native void nativeWxShare(String result);

	public static native void nativeWxPay(String result);
}
