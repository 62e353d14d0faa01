/*
 * Bridges game code to DingTalk sharing through static state. init must run first: it stores the
 * share API, the activity and the app ID, and creates one Handler. share2Dd checks that DingTalk
 * is installed and supports the API, then posts a DD_SHARE message. The handler runs onShare2Dd,
 * which builds a text, web page or image request and sends it. showToast posts DD_TIP messages the
 * same way. onShareFinished turns a result code into "true" or "false" for the native
 * nativeDdShare.
 */
package com.synerel.gamelib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDTextMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

import java.io.File;

public class Dingding {

	private static final String TAG = "com.synerel.gamelib.dingding";
	/**
	 * Values of infoType that onShare2Dd understands; any other value is ignored.
	 */
	protected static final int DD_INFO_TYPE_TEXT = 1;
	protected static final int DD_INFO_TYPE_WEB = 2;
	protected static final int DD_INFO_TYPE_IMAGE = 3;
	/**
	 * Handler message codes; DD_TIP and DD_INFO_TYPE_WEB share the value 2 but are used in
	 * different fields.
	 */
	protected static final int DD_TIP = 2;
	protected static final int DD_SHARE = 1;
	private static IDDShareApi api;
	private static Activity m_activity;
	/**
	 * Stays null until init runs; share2Dd and showToast send through it, so they need init first.
	 */
	private static Handler m_handler = null;
	private static String ddappid = null;
	
	public static void init(Activity act, String appid) {
		api = DDShareApiFactory.createDDShareApi(act, appid, true);
		m_activity = act;
		ddappid = appid;
		initHandler();
		
		Log.i(TAG, "Dingding inited. isAppInstalled:"+api.isDDAppInstalled());
	}
	
	private static void initHandler() {
		// Created only once; a later init keeps the first handler and the thread it was bound to.
		if (m_handler==null) {
			// The no-argument Handler binds to the Looper of the thread that calls init, so
			// sharing and toasts run on that thread.
			m_handler = new Handler() {
				@Override
                public void handleMessage (Message msg) {
			        super.handleMessage(msg);
			        switch(msg.what) {
			        case DD_SHARE: {
			        	Bundle data = msg.getData();
			        	onShare2Dd(data);
			        	break;
			        }
			        case DD_TIP: {
			        	Bundle data = msg.getData();
			        	onShowToast(data);
			        	break;
			        }
			        }
			    }
			};
		}
	}
	
	public static void share2Dd(int infoType, String context, String extdata) {
		Log.v(TAG, "share2Dd");
		// Installation is checked before API support; each failure shows its own toast and posts
		// nothing.
		if (api.isDDAppInstalled()) {
			if(api.isDDSupportAPI()) {
				Message msg = new Message();
				Bundle chargeData = new Bundle();
				chargeData.putInt("infoType", infoType);
				chargeData.putString("context", context);
				chargeData.putString("extdata", extdata);
				msg.setData(chargeData);
				
				msg.what = DD_SHARE;
				// Posting instead of calling onShare2Dd directly moves the message building and
				// the toast onto the handler's thread.
				m_handler.sendMessage(msg);
			} else {
				showToast("钉钉客户端版本过低,无法进行分享");
			}
		} else {
			showToast("请先安装钉钉客户端");
		}
	}
	
	public static void onShare2Dd(Bundle data) {
		if (data!=null) {
			int infoType = data.getInt("infoType");
			String context = data.getString("context");
			String extdata = data.getString("extdata");
			Log.v(TAG, "onShare2Dx type:"+infoType +" context:"+context +" extdata:"+extdata);
			// An unknown infoType falls through with no request and no toast.
			switch(infoType) {
				case DD_INFO_TYPE_TEXT: {
					// 初始化一个DDTextMessage对象
					DDTextMessage textObject = new DDTextMessage();
					textObject.mText = context;
		
					// 用DDTextMessage对象初始化一个DDMediaMessage对象
					DDMediaMessage mediaMessage = new DDMediaMessage();
					mediaMessage.mMediaObject = textObject;
		
					// 初始化一个SendMessageToDD.Req对象，并将它的mMediaMessage成员变量赋值为上面的DDMediaMessage对象
					SendMessageToDD.Req req = new SendMessageToDD.Req();
					req.mMediaMessage = mediaMessage;
					
					// 发送请求
					api.sendReq(req);
					
					showToast("正在打开钉钉分享，请稍候...");
					break;
				}
				case DD_INFO_TYPE_WEB: {
					// extdata 格式为 "标题|内容"
					String[] extdataArr = extdata.split("\\|");
					// 初始化一个DDWebpageMessage对象
					DDWebpageMessage webPageObject = new DDWebpageMessage();
					// For web shares, context carries the page URL.
					webPageObject.mUrl = context;
		
					// 用DDWebpageMessage对象初始化一个DDMediaMessage对象
					DDMediaMessage webMessage = new DDMediaMessage();
					webMessage.mMediaObject = webPageObject;
					webMessage.mTitle = extdataArr[0];
					webMessage.mContent = extdataArr[1];
					try {
						PackageManager packageManager = m_activity.getApplicationContext().getPackageManager();
						ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
								m_activity.getPackageName(), 0);
						// The cast requires the app icon to be a BitmapDrawable. A vector or adaptive
						// icon fails it, and the page goes without a thumbnail.
						BitmapDrawable bd = (BitmapDrawable) packageManager.getApplicationIcon(applicationInfo);
						
						Bitmap appIcon = bd.getBitmap();
						
						// 将应用图标与白色混合后作为缩略图
						int w = appIcon.getWidth();
						int h = appIcon.getHeight();
						int[] colorArray = new int[w*h];
						int n = 0;
						for (int i=0; i<h; i++ ) {
							for (int j=0; j<w; j++ ) {  
								colorArray[n++] = ImageMixUtils.getMixtureWhite(appIcon.getPixel(j, i));
							}
						}
						Bitmap newAppIcon = Bitmap.createBitmap(colorArray, w, h, Bitmap.Config.ARGB_8888);
						// Always scaled to 200x200, whatever the icon's size or aspect ratio.
						Bitmap thumbBmp = Bitmap.createScaledBitmap(newAppIcon, 200, 200, true);
						webMessage.setThumbImage(thumbBmp);
						// Both bitmaps are recycled right after being handed to setThumbImage.
						newAppIcon.recycle();
						thumbBmp.recycle();
					} catch(PackageManager.NameNotFoundException | ClassCastException e){
						Log.e(TAG, "shareWeb get App icon failed.");
					}
					
					// 初始化一个SendMessageToDD.Req对象，并将它的mMediaMessage成员变量赋值为上面的DDMediaMessage对象
					SendMessageToDD.Req webReq = new SendMessageToDD.Req();
					webReq.mMediaMessage = webMessage;
					
					// 发送请求
					api.sendReq(webReq);
					
					showToast("正在打开钉钉分享，请稍候...");
					break;
				}
				case DD_INFO_TYPE_IMAGE: {
					// Empty extdata means context is a local file path. Otherwise extdata is the
					// image URL and context is not used.
					if (TextUtils.isEmpty(extdata)) {
						// 分享本地图片
						File file = new File(context);
						// A missing file shows a toast and returns before any request or "opening"
						// toast.
						if (!file.exists()) {
							showToast("分享的图片文件不存在...");
							return;
						}
						DDImageMessage imageObject = new DDImageMessage();
						imageObject.mImagePath = context;
						
						// 构造一个Req
						DDMediaMessage mediaMessage = new DDMediaMessage();
						mediaMessage.mMediaObject = imageObject;
						
						SendMessageToDD.Req req = new SendMessageToDD.Req();
						req.mMediaMessage = mediaMessage;
						api.sendReq(req);
					} else {
						DDImageMessage imageObject = new DDImageMessage();
						imageObject.mImageUrl = extdata;
						
						// 构造一个Req
						DDMediaMessage mediaMessage = new DDMediaMessage();
						mediaMessage.mMediaObject = imageObject;
						
						SendMessageToDD.Req req = new SendMessageToDD.Req();
						req.mMediaMessage = mediaMessage;
						api.sendReq(req);
					}
					
					showToast("正在打开钉钉分享，请稍候...");
					break;
				}
			}
        }
    }
	
	/**
	 * Only code 0 maps to "true"; any other code, such as -2, maps to "false".
	 */
	public static void onShareFinished(int code) {
		switch (code){
		case 0:
			nativeDdShare("true");
			break;
		default:
			nativeDdShare("false");
			break;
		}
	}
	
	/**
	 * Implemented in native code; it receives the string "true" or "false".
	 */
	public native static void nativeDdShare(String ddsuc);
	
	/**
	 * Callers on any thread post a DD_TIP message, and the toast is built on the handler's thread.
	 */
	public static void showToast(String s) {
		Message msg = new Message();
		msg.what = DD_TIP;
		
		Bundle chargeData = new Bundle();
		chargeData.putString("tip", s); 
		msg.setData(chargeData);
		
		m_handler.sendMessage(msg);
	}
	
	public static void onShowToast(Bundle data) {
		// Reads the "tip" key that showToast puts in the bundle.
		String tip = data.getString("tip");
		Toast.makeText(m_activity, tip, Toast.LENGTH_LONG).show();
	}
    
}
