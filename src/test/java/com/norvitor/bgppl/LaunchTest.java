/*
 * Drives AppPermissionActivity under Robolectric to check the launch path. A granted launch
 * reaches AppActivity with the link query, and a denial leads to a new request rather than
 * finishing. Permissions already held skip the request, and a launch over a running task only
 * finishes.
 */
package com.norvitor.bgppl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void grantedLaunchHandsTheLinkQueryToTheGame() {
        // launch grants whatever was asked for and builds the AppActivity that was started.
        ActivityController<AppActivity> game = StartApp.launch("bgppl://open?room=7&uid=3");

        assertEquals("room=7&uid=3", game.get().getIntent().getStringExtra("SchemeURL"));
        assertTrue(StartApp.engineCalls().contains("saveSchemeURL room=7&uid=3"));
    }

    @Test
    public void deniedPermissionsAreAskedAgain() {
        AppPermissionActivity activity = Robolectric.buildActivity(AppPermissionActivity.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse("bgppl://open?room=7"))).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the first
        // permission ends up denied.
        int[] denied = new int[first.requestedPermissions.length];
        denied[0] = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, denied);

        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        // The repeat request must carry four permissions, even though only the first one was
        // denied.
        assertEquals(4, again.requestedPermissions.length);
        // Still open, because it is waiting on the second request.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void heldPermissionsStartTheGameWithoutAsking() {
        // Granting the activity's whole list up front makes every check pass, so no dialog is
        // requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppPermissionActivity.permissions);

        AppPermissionActivity activity = Robolectric.buildActivity(AppPermissionActivity.class).setup().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedOnTopOfARunningTaskItJustFinishes() {
        ActivityController<AppPermissionActivity> launch = Robolectric.buildActivity(AppPermissionActivity.class);
        // Must be set before create, since the task-root check runs during create.
        shadowOf(launch.get()).setIsTaskRoot(false);

        launch.create();

        assertTrue(launch.get().isFinishing());
        // The activity finishes before asking for anything.
        assertNull(shadowOf(launch.get()).getLastRequestedPermission());
    }
}
