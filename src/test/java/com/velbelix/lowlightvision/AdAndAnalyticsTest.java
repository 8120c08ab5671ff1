/*
 * Checks the ad and analytics events the app logs under the tags Answers and Crashlytics, read
 * back through ShadowLog. Ads are requested by broadcasting NVApplication.showAdAction locally,
 * then running the main looper. Each message starting with INTERSTITIAL_SHOWN counts as one ad
 * shown. The first two tests start on a main screen that already holds the storage and audio
 * permissions.
 */
package com.velbelix.lowlightvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbelix.lowlightvision.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdAndAnalyticsTest {
    /**
     * Only the message texts, in logged order. Each event is its name followed by its attributes
     * in braces, such as "VIDEO {SUCCESS=true}".
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("Answers").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static long shown() {
        return events().stream().filter(event -> event.startsWith("INTERSTITIAL_SHOWN")).count();
    }

    private static void askForAnAd() {
        LocalBroadcastManager.getInstance(Device.app()).sendBroadcast(new Intent(NVApplication.showAdAction));
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing is
        // received until the looper runs.
        Device.idle(0);
    }

    @Test
    public void theAdShowsInTheForegroundAMinuteApartAndNotWhileRecording() {
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Device.startMain();
        MainActivity screen = controller.get();
        assertTrue(events().contains("INTERSTITIAL_LOADED {}"));
        // Starting the main screen already shows one ad, so every later count starts from 1.
        assertEquals(1, shown());
        screen.findViewById(R.id.compassButton).performClick();
        askForAnAd();
        // A second request straight after the first shows nothing.
        assertEquals(1, shown());

        // A minute passes: the app reads the wall clock.
        Prefs.putLong(screen, "lastAdShown", System.currentTimeMillis() - 61000);
        // With the minute passed, switching to video mode and pressing the shutter starts a
        // recording, and the recording holds the ad back.
        screen.findViewById(R.id.photoVideoModeButton).performClick();
        screen.findViewById(R.id.photoButton).performClick();
        askForAnAd();
        assertEquals(1, shown());
        // The second shutter press ends the recording.
        screen.findViewById(R.id.photoButton).performClick();
        controller.pause();
        askForAnAd();
        // While the screen is paused, the request is not served either.
        assertEquals(1, shown());
        controller.resume();
        Device.idle(0);
        // Resuming alone, with no new request, shows the ad that was held back, bringing the count
        // to 2.
        assertEquals(2, shown());
    }

    @Test
    public void openingTheGalleryAndTakingAPhotoOrVideoAreLogged() {
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity screen = Device.startMain().get();
        screen.findViewById(R.id.imgGallery).performClick();
        assertTrue(events().contains("GALLERY {}"));
        screen.findViewById(R.id.photoButton).performClick();
        assertTrue(events().contains("PHOTO {}"));
        screen.findViewById(R.id.photoVideoModeButton).performClick();
        screen.findViewById(R.id.photoButton).performClick();
        // In video mode a single shutter press is enough for VIDEO to be logged with SUCCESS=true.
        assertTrue(events().contains("VIDEO {SUCCESS=true}"));
    }

    @Test
    public void aCameraThatFailsToOpenIsLogged() {
        // setUp installs a GL ES 2 configuration. The empty ConfigurationInfo set below replaces
        // it, so reqGlEsVersion is 0.
        Device.setUp(2);
        Device.grant(Manifest.permission.CAMERA);
        // A phone without OpenGL ES 2, on which the preview cannot start.
        shadowOf((ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(new ConfigurationInfo());
        // setupActivity is used instead of Device.startMain, because startMain would run setUp
        // again and restore GL ES 2.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("Failed to open the camera", ShadowToast.getTextOfLatestToast());
        // Only the first Crashlytics entry is checked, and it must carry an IllegalStateException.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof IllegalStateException);
    }
}
