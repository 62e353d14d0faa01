/*
 * Shared helpers for the other tests. engineCalls reads what the game was told from Robolectric's
 * log under the bridge's tag, waitFor idles the main looper while background work finishes, and
 * launch walks the permission step through to a running AppActivity.
 */
package com.norvitor.bgppl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * The start: launches the app as Android would, with the link URI of -Duri if given, grants what
 * AppPermissionActivity asks for as a user would and starts the AppActivity that it starts. Run it
 * with -Dtest=StartApp; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Sends the log to stdout, so a manual run shows what the app did.
        ShadowLog.stream = System.out;
        launch(System.getProperty("uri"));
    }

    /** What reached the engine so far, one line a call. */
    public static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            // Each message is kept as logged, e.g. setBatteryLevel 90.
            calls.add(item.msg);
        }
        return calls;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, and rounds are 20 ms apart so background
        // threads can make progress; once 10000 ms have passed, an AssertionError ends the wait.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs what the background work posted back to the main thread, e.g. an onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Returns the AppActivity that the launch started. */
    public static ActivityController<AppActivity> launch(String uri) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (uri != null) {
            // With no uri the launch intent carries no data, as when the app is opened from the
            // home screen.
            launcher.setData(Uri.parse(uri));
        }
        AppPermissionActivity permissionActivity =
                Robolectric.buildActivity(AppPermissionActivity.class, launcher).setup().get();
        // Requires that the permission activity asked for something; when every permission is
        // already held, no request is recorded.
        ShadowActivity.PermissionsRequest request = shadowOf(permissionActivity).getLastRequestedPermission();
        Application app = RuntimeEnvironment.getApplication();
        // Granting on the shadow too keeps later checkSelfPermission calls in line with the result
        // passed below.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        permissionActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // The intent AppPermissionActivity started; building from it keeps its extras, e.g.
        // SchemeURL.
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, started).setup();
        // Lets work posted during setup run before the caller reads engineCalls.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }
}
