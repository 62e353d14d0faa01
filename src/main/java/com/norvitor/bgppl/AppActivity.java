/*
 * Hosts the Cocos2d-x game and passes device state into native code through CJniHelper. onCreate
 * sets full-screen flags, initializes CJniHelper, Wechat and Dingding, and sets up Bugly crash
 * reporting and the AMap location client. It then starts listening for battery broadcasts and
 * signal-strength changes. Battery percent, GSM signal level and each location fix (as a JSON
 * string) go to CJniHelper as they arrive. onPause and onResume drop and reattach the battery and
 * signal listeners, onDestroy stops location updates, and the SchemeURL and SchemeRoomInfo extras
 * are read both at creation and on each new intent.
 */
package com.norvitor.bgppl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.norvitor.bgppl.ddshare.DDConstants;
import com.norvitor.bgppl.wxapi.WXConstants;
import com.synerel.gamelib.CJniHelper;
import com.synerel.gamelib.Dingding;
import com.synerel.gamelib.Wechat;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Standard Android logger identifier
     */
    private static String TAG = "泡泡龙";

    static {
        // These libraries load in a static initializer, so they are present before any instance
        // exists or any native call runs.
        System.loadLibrary("YvImSdk");
        System.loadLibrary("agoraSdkCWrapper");
    }

    TelephonyManager telephonyManager;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Cocos Platform Activity onCreate");
        // API 18 gets a single fixed visibility flag. API 19 and later get the immersive sticky
        // set, which hides the status and navigation bars and hides them again after the user
        // swipes them in. Below API 18 no flags are set.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) 
    	{
            getWindow().getDecorView().setSystemUiVisibility(8);
    	} 
    	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
    	{
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
    	}

        // Keep on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // CJniHelper is initialized before any listener below is registered, because the battery,
        // signal and location callbacks all report through it.
        CJniHelper.init(this);
        Wechat.init(this, WXConstants.APP_ID);
        Wechat.setPartner(WXConstants.SECRET, WXConstants.PARTNER_ID, WXConstants.PARTNER_NAME, WXConstants.MD5KEY, WXConstants.NOTIFY_URL);
        Dingding.init(this, DDConstants.APP_ID);

        Context context = getApplicationContext();
        // 获取当前包名.
        String packageName = context.getPackageName();
        // 获取当前进程名.
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Only the main process, whose name equals the package name, uploads crash reports. A
        // process name that could not be read (null) also counts as the main process.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly.
        CrashReport.initCrashReport(getApplicationContext(), strategy);
        Log.i(TAG, "Bugly CrashReport init.");

        // Init AMap.
        initAMapLocation();

        // 注册广播监听电池电量变化.
        registerReceiver(batteryReceiver, batteryIntentFilter);

        //注册网络状态监听.
        telephonyManager = ( TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
        // The receiver and listener passed here are instance fields built when the object is
        // constructed, so they already exist when onCreate runs.
        telephonyManager.listen(phoneStateReceiver, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        Log.v(TAG, "Cocos Platform Activity onCreate checkSchemeURL.");
        checkSchemeURL(getIntent());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG,"Cocos Platform Activity onPause");
        // This pairs with onResume: both listeners are removed while paused, so no battery or
        // signal updates arrive in the background, and onResume registers them again.
        unregisterReceiver(batteryReceiver);
        telephonyManager.listen(phoneStateReceiver, PhoneStateListener.LISTEN_NONE);
     }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG,"Cocos Platform Activity onResume");
        registerReceiver(batteryReceiver, batteryIntentFilter);
        telephonyManager.listen(phoneStateReceiver, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    protected void onDestroy()
    {
        // onPause has normally unregistered the receiver already, and in that case
        // unregisterReceiver throws; the empty catch absorbs that.
        try {
            unregisterReceiver(batteryReceiver);
        }
        catch (Exception e){
        }
        super.onDestroy();
        Log.v(TAG,"Cocos Platform Activity onDestroy");
        // Location updates stop only here, so fixes keep arriving while the activity is paused.
        destroyAMapLocation();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replaces the stored intent, so later getIntent calls see the new launch data instead of
        // the intent from onCreate.
        setIntent(intent);

        Log.v(TAG, "Cocos Platform Activity onNewIntent checkSchemeURL.");
        checkSchemeURL(intent);
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. Entries there are NUL-separated, and trim
     * strips trailing NULs and whitespace, so "com.x.y\0" becomes "com.x.y". Any error is printed
     * and null is returned, and the reader is closed in every case.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    // 实时监控手机电量状况
    IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    class BatteryReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                // Converts the level and scale extras to a percentage using integer division:
                // level 37 with scale 50 gives 3700 / 50 = 74. If both extras are missing, the
                // defaults give 0 * 100 / 100 = 0.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int percent = level * 100 / scale;
                CJniHelper.setBatteryLevel(percent);
            }
        }
    }
    BatteryReceiver batteryReceiver = new BatteryReceiver();

    // 实时监控手机信号强度
    class PhoneStateReceiver extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // getGsmSignalStrength returns the raw GSM value (0–31, or 99 when unknown), and it is
            // passed on unconverted.
            int gsm = signalStrength.getGsmSignalStrength();
            CJniHelper.setMobileLevel(gsm);
        }
    }
    PhoneStateReceiver phoneStateReceiver = new PhoneStateReceiver();

    // 高德定位
    private AMapLocationClient aLocationClient;
    private AMapLocationClientOption aLocationOption;
    /**
     * The HTTP protocol is set statically before the client is created. The options then ask for
     * continuous (not one-shot) battery-saving positioning every 5000 ms, with a 10 s network
     * timeout, Wi-Fi scanning, cached results and address lookup. The client starts immediately.
     */
    private void initAMapLocation() {
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        aLocationClient = new AMapLocationClient(getApplicationContext());
        aLocationOption = new AMapLocationClientOption();
        aLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        aLocationOption.setGpsFirst(false);
        aLocationOption.setHttpTimeOut(10000);
        aLocationOption.setInterval(5000);
        aLocationOption.setNeedAddress(true);
        aLocationOption.setOnceLocation(false);
        aLocationOption.setOnceLocationLatest(false);
        aLocationOption.setSensorEnable(false);
        aLocationOption.setWifiScan(true);
        aLocationOption.setLocationCacheEnable(true);
        aLocationClient.setLocationOption(aLocationOption);
        aLocationClient.setLocationListener(aLocationListener);
        aLocationClient.startLocation();
        Log.i(TAG, "AMap init and started.");
    }
    /**
     * Does nothing if the client was never created or was already destroyed; setting both fields
     * to null keeps a second call from touching the released client.
     */
    private void destroyAMapLocation() {
        if(aLocationClient != null) {
            aLocationClient.stopLocation();
            aLocationClient.onDestroy();
            aLocationClient = null;
            aLocationOption = null;
        }
    }
    AMapLocationListener aLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            // Each fix is written into one JSON object that includes ErrCode and LocType, so a
            // failed fix is still forwarded along with its error code. If a put throws, the fields
            // added up to that point are still sent.
            if (loc != null) {
                JSONObject inf = new JSONObject();
                try {
                    inf.put("timestamp", loc.getTime());
                    inf.put("latitude", loc.getLatitude());
                    inf.put("longitude", loc.getLongitude());
                    inf.put("accuracy", loc.getAccuracy());
                    inf.put("address", loc.getAddress());
                    inf.put("country", loc.getCountry());
                    inf.put("province", loc.getProvince());
                    inf.put("city", loc.getCity());
                    inf.put("district", loc.getDistrict());
                    inf.put("street", loc.getStreet());
                    inf.put("cityCode", loc.getCityCode());
                    inf.put("adCode", loc.getAdCode());
                    inf.put("AOI", loc.getAoiName());
                    inf.put("ErrCode", loc.getErrorCode());
                    inf.put("LocType", loc.getLocationType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CJniHelper.setAMapLocation(inf.toString());
            } else {
                Log.e(TAG,"高德定位失败，AMapLocation loc is null");
            }
        }
    };

    /**
     * Reads two independent extras and forwards each one only when it is present; nothing happens
     * when the intent has no extras. SchemeURL holds the URI query string set by SchemeActivity or
     * AppPermissionActivity.
     */
    private void checkSchemeURL(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String schemeURL = bundle.getString("SchemeURL");
            if (schemeURL != null) {
                Log.i(TAG, "Found schemeURL: " + schemeURL);
                CJniHelper.saveSchemeURL(schemeURL);
            } else {
                Log.i(TAG, "Found no schemeURL.");
            }

            String schemeRoomInfo = bundle.getString("SchemeRoomInfo");
            if (schemeRoomInfo != null) {
                Log.i(TAG, "Found schemeRoomInfo: " + schemeRoomInfo);
                CJniHelper.saveSchemeRoomInfo(schemeRoomInfo);
            } else {
                Log.i(TAG, "Found no schemeRoomInfo.");
            }
        }
    }
}
