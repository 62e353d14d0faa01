/*
 * Acts as a launch gate that requests four runtime permissions before starting the game activity.
 * onCreate stores itself in the static m_activity and runs checkPromission, which hands the
 * permission list and the static callback to the PermissionUtil singleton; permission results are
 * forwarded to that same singleton. When the permissions pass, the callback starts AppActivity,
 * copies the launch URI's query as SchemeURL, and closes this activity. When they are refused, the
 * check simply runs again.
 */
package com.norvitor.bgppl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.synerel.gamelib.PermissionUtil;

public class AppPermissionActivity extends Activity {
    /**
     * Standard Android logger identifier
     */
    private static String TAG = "启动授权页";

    /**
     * This field is static so the static callback can reach the current instance; it is set in
     * onCreate before the first check.
     */
    private static Activity m_activity = null;

    static String permissions[] = {
            Manifest.permission.READ_PHONE_STATE ,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };
    static PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissons() {
            Intent intent = new Intent(m_activity, AppActivity.class);

            Uri cUri = m_activity.getIntent().getData();
            // Without a data URI no SchemeURL extra is added, so AppActivity's checkSchemeURL
            // finds nothing.
            if (null != cUri)
            {
                intent.putExtra("SchemeURL", cUri.getQuery());
            }

            m_activity.startActivity(intent);
            m_activity.finish();
        }

        @Override
        public void forbitPermissons() {
            // There is no fallback: a refusal triggers a new request for the same permissions.
            checkPromission(m_activity);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the app's task already holds an activity below this one, this instance closes at once
        // without requesting permissions or starting another AppActivity.
        if (!this.isTaskRoot()) {
            Log.v(TAG, "Cocos AppPermissionActivity finish because is not TaskRoot.");
            finish();
        }
        else {
            Log.i(TAG, "Cocos AppPermissionActivity onCreate");

            m_activity = this;
            checkPromission(m_activity);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG,"Cocos AppPermissionActivity onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG,"Cocos AppPermissionActivity onResume");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.v(TAG,"Cocos AppPermissionActivity onDestroy");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public static void checkPromission(Activity activity)
    {
        PermissionUtil.getInstance().chekPermissions(activity, permissions, permissionsResult);
    }
}
