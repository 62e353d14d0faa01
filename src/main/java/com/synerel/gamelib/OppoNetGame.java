/*
 * Bridges Lua game code to the OPPO GameCenterSDK for login, payment and toasts. init stores the
 * activity, creates the Handler and initializes the SDK, and it must run before any send call.
 * sendLogin, sendPay and showToast pack their arguments into a Bundle and post them; the handler
 * then runs onLogin, onPay or onShowToast on its thread. Login chains three asynchronous SDK
 * calls, doLogin, doGetTokenAndSsoid and doGetUserInfo, and only the last success hands the user
 * info string to Lua. A single luaFuncCallback slot is shared by login and payment.
 */
package com.synerel.gamelib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class OppoNetGame {

	private static final String TAG = "com.synerel.gamelib.oppo";
	protected static final int OPPO_LOGIN = 0;
	protected static final int OPPO_PAY = 1;
    protected static final int OPPO_TIP = 2;
    /**
     * Lua function handle waiting for a result; 0 means none. Login and payment share this one
     * slot, so a new request overwrites a handle still waiting.
     */
    private static int luaFuncCallback = 0;
    
    private static Activity m_activity;
	private static Handler m_handler = null;
	
	public static void init(Activity act, String appSecret) {
		m_activity = act;
		initHandler();
        GameCenterSDK.init(appSecret, act);
	}
	
	private static void initHandler() {
		if (m_handler==null) {
			// The no-argument Handler binds to the Looper of the thread that calls init, which is
			// where login, payment and toasts start.
			m_handler = new Handler() {
				@Override
                public void handleMessage (Message msg) {
			        super.handleMessage(msg);
			        switch(msg.what) {
			        case OPPO_LOGIN: {
			        	Bundle data = msg.getData();
			        	onLogin(data);
			        	break;
			        }
			        case OPPO_PAY: {
			        	Bundle data = msg.getData();
			        	onPay(data);
			        	break;
			        }
			        case OPPO_TIP: {
			        	Bundle data = msg.getData();
			        	onShowToast(data);
			        	break;
			        }
			        }
			    }
			};
		}
	}
	
	public static void showToast(String s) {
		Message msg = new Message();
		msg.what = OPPO_TIP;
		
		Bundle chargeData = new Bundle();
		chargeData.putString("tip", s); 
		msg.setData(chargeData);
		
		// Requires init to have created m_handler.
		m_handler.sendMessage(msg);
	}
	
	public static void onShowToast(Bundle data) {
		String tip = data.getString("tip");
		Toast.makeText(m_activity, tip, Toast.LENGTH_LONG).show();
	}
	
	public static void sendLogin(int luaCallback) {
		Log.v(TAG, "sendLogin");
		Message msg = new Message();
		msg.what = OPPO_LOGIN;
		
		Bundle chargeData = new Bundle();
	    chargeData.putInt("luaCallback", luaCallback);
	    msg.setData(chargeData);
		
		m_handler.sendMessage(msg);
	}
	
	private static void onLogin(Bundle data) {
		// Stored so that the nested asynchronous callbacks can reach the handle after this method
		// returns.
		luaFuncCallback = data.getInt("luaCallback");
		GameCenterSDK.getInstance().doLogin(m_activity, new ApiCallback() {
            
            @Override
            public void onSuccess(String content) {
                Log.d(TAG, "Login success . the content:" + content);  
                // The token and ssoid from this second step are needed to request user info.
                GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback(){
                
                    @Override
                    public void onSuccess(String result) {
                    	try {
                    		Log.d(TAG, "Get token success:" + result);
                            // result must be JSON with "token" and "ssoid". A missing key throws,
                            // and the catch below only prints the stack trace: no toast is shown
                            // and Lua is not called.
                            JSONObject json=new JSONObject(result);
                            String token=json.getString("token");
                            String ssoid=json.getString("ssoid");
                            
                            
                            GameCenterSDK.getInstance().doGetUserInfo(new ReqUserInfoParam(token, ssoid), new ApiCallback(){
                                @Override
                                public void onSuccess(String resultMsg) {
                                    Log.d(TAG, "Get UserInfo success:" + resultMsg);
                                    // Lua is called with the raw user info string. The handle is
                                    // then released and the slot reset to 0, so each handle is
                                    // used once.
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncCallback, resultMsg);
                                    Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncCallback);
                                    luaFuncCallback = 0;
                                }

                                @Override
                                public void onFailure(String resultMsg, int resultCode) {
                                	// On any failure the handle stays in luaFuncCallback; only a
                                	// success path calls and clears it.
                                	showToast("登录获取信息失败("+resultCode+":"+resultMsg+"), 请重试");
                                }
                            });
  
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                
                    @Override
                    public void onFailure(String content, int code) {
                    	showToast("登录授权失败("+code+":"+content+"), 请重试");
                    }
                });
            }
            
            @Override
            public void onFailure(String resultMsg, int resultCode) {

               showToast("登录失败("+resultCode+":"+resultMsg+"), 请重试");
            }
        });
	}
	
	public static void sendPay(String orderid, String name, int price, int luaCallback) {
		Log.v(TAG, "sendPay");
		Message msg = new Message();
		msg.what = OPPO_PAY;
		
		Bundle chargeData = new Bundle();
	    chargeData.putString("orderid", orderid);
	    chargeData.putString("name", name);
	    chargeData.putInt("price", price);
	    chargeData.putInt("luaCallback", luaCallback);
	    msg.setData(chargeData);
		
		m_handler.sendMessage(msg);
	}

	private static void onPay(Bundle data) {
		luaFuncCallback = data.getInt("luaCallback");
		// Order ID, price and name come straight from the bundle that sendPay filled.
		final PayInfo payInfo = new PayInfo(data.getString("orderid"), "" , data.getInt("price"));
		payInfo.setProductName(data.getString("name"));
        // Fixed server address to which the payment result is notified.
        payInfo.setCallbackUrl("http://test.platform.example/fcmj/payment/OppoNotify.aspx");
		GameCenterSDK.getInstance().doPay(m_activity, payInfo, new ApiCallback() {
		    
		    @Override
		    public void onSuccess(String resultMsg) {
		        Log.d(TAG, "Pay success . the resultMsg:" + resultMsg);
		        // On success Lua receives the SDK's result message, and the handle is then
		        // released as in login.
		        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncCallback, resultMsg);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncCallback);
                luaFuncCallback = 0;
		    }
		    
		    @Override
		    public void onFailure(String resultMsg, int resultCode) {
		        Log.d(TAG, "Pay Fail. the resultMsg:" + resultMsg);
		        // For example, code 1004 shows "支付已取消", and any other code, such as 1010, shows
		        // "支付失败(code:1010)". In both cases the Lua handle is left in place.
		        if (1004!=resultCode) { // 1004 表示支付已取消
		        	showToast("支付失败(code:"+resultCode+")");
		        } else {
		        	showToast("支付已取消");
		        }
		    }
		    
		});
	}
}
