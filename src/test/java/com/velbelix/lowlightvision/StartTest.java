/*
 * Robolectric tests of the launch path. The splash screen starts nothing at once, then hands off
 * to the main screen if the camera permission is held, or otherwise to the permissions screen. The
 * permissions screen asks for the camera with request code 100 and shows an info panel when the
 * request is refused. It goes on to the main screen once the permission is granted, either in the
 * dialog or on return from settings.
 */
package com.velbelix.lowlightvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Device.setUp(2);
    }

    /**
     * Returns the class name of the activity the splash starts. The first check proves the
     * hand-off is not immediate, so only idling the main looper for two seconds releases it.
     */
    private String launchSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensMainWhenTheCameraIsGranted() {
        Device.grant(Manifest.permission.CAMERA);
        assertEquals(MainActivity.class.getName(), launchSplash());
    }

    @Test
    public void splashOpensPermissionsWithoutTheCamera() {
        assertEquals(PermissionsActivity.class.getName(), launchSplash());
    }

    @Test
    public void refusalShowsInfoWhoseButtonOpensSettingsAndAGrantThereGoesOn() {
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity screen = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        View info = screen.findViewById(R.id.layInfo);
        assertEquals(View.GONE, info.getVisibility());
        // Calls the result callback directly with a denial, as the permission dialog would.
        screen.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, info.getVisibility());

        ((ViewGroup) info).getChildAt(1).performClick();
        // Clicking the info panel's second child must open the app-details settings page, whose
        // data names this package.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velbelix.lowlightvision", settings.getDataString());

        // Back from the settings page with the permission turned on.
        Device.grant(Manifest.permission.CAMERA);
        // Pausing then resuming replays the return from settings, so the screen must recheck the
        // permission on resume, start the main screen and finish itself.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGrantInTheDialogGoesOnToMain() {
        PermissionsActivity screen = Robolectric.setupActivity(PermissionsActivity.class);
        // A grant in the dialog leads to the same result without the settings round trip.
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
