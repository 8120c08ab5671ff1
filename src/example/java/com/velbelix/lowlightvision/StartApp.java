/*
 * Builds a phone in Robolectric, starts the splash screen and follows the intent it fires once its
 * delay has run. It then builds the screen named in that intent from the same intent and prints
 * what that screen shows. Nothing is asserted: any wrong state shows up only in the printed lines
 * or as an exception. The device setup has to come before setupActivity, because the screens read
 * it while they are being created.
 */
package com.velbelix.lowlightvision;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/**
 * Starts the app as a user would: the device is set up as a phone (a back and a front camera,
 * OpenGL ES 2, the camera permission granted), SplashActivity is launched, its 2 s run, and the
 * screen it opens is followed and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        // Id 0 is registered as back-facing and id 1 as front-facing. The camera line printed at
        // the end depends on id 0 meaning back.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
        // lower 16, so 0x20000 reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Moves the main looper's clock two seconds ahead, so work the splash screen posted with a
        // delay gets to run. If no activity was started in that time, next is null and the line
        // after next throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is taken from the intent's component, so the trace follows whichever screen
        // the splash chose. asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> nextScreen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the started intent keeps any extras the splash screen put on it.
        Activity screen = Robolectric.buildActivity(nextScreen, next).setup().get();
        // Runs the work the new screen posted while it was created, so its views are read after
        // that work.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        ViewGroup root = screen.findViewById(R.id.layRoot);
        System.out.println("Preview: " + root.getChildAt(0).getClass().getName() + " at index 0 of layRoot");
        // Any camera id other than 0 is printed as front.
        System.out.println("Camera: " + (ShadowCamera.getLastOpenedCameraId() == 0 ? "back" : "front") + " camera open");
        System.out.println("Zoom:" + ((TextView) screen.findViewById(R.id.txtZoom)).getText()
                + "  Exposure: " + ((TextView) screen.findViewById(R.id.txtExposure)).getText());
        System.out.println("Compass overlay: " + (screen.findViewById(R.id.compassLayout).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
