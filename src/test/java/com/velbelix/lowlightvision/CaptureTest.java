/*
 * Drives photo and video capture on MainActivity, then checks the result on disk, in GalleryStore
 * and in the content resolver's insert log. A photo needs the storage permission, asked with
 * request code 100. A video asks for storage and audio together with code 200. Saving and
 * thumbnail loading finish off the main thread, so the results are polled with Device.await.
 * Polling gives up after five seconds without failing, so the assertion that follows each wait is
 * what catches a timeout.
 */
package com.velbelix.lowlightvision;

import static com.velbelix.lowlightvision.Device.camera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbelix.lowlightvision.util.GalleryStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * listFiles returns null when the folder is missing and lists files in no fixed order. Index 0
     * is therefore only meaningful when exactly one file has been saved.
     */
    private static File[] saved(MainActivity screen) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), screen.getString(R.string.folder_name));
        return folder.listFiles();
    }

    private static String registered(MainActivity screen, Uri table) {
        // Only the first insert is read. This suits tests where the file checked is the first one
        // registered. The table is asserted before the DATA column, which holds the file path, is
        // returned.
        ShadowContentResolver.InsertStatement insert = shadowOf(screen.getContentResolver()).getInsertStatements().get(0);
        assertEquals(table, insert.getUri());
        return insert.getContentValues().getAsString(MediaStore.Images.Media.DATA);
    }

    @Test
    public void shutterAsksForStorageThenSavesATurnedJpegToTheGallery() throws InterruptedException {
        MainActivity screen = Device.startMain().get();
        Camera camera = camera(screen);
        View preview = screen.findViewById(R.id.layRoot);
        // The phone is turned a quarter to the left.
        Device.accelerate(-9.8f, 0, 0);

        // Storage is not granted yet, so this press only asks for it.
        screen.findViewById(R.id.photoButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Calling onRequestPermissionsResult by hand does not change Robolectric's permission
        // state. The grant is recorded first, so later permission checks agree with the result
        // passed in.
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.idle(1000);

        // This camera focuses on request only, so the shot waits for one autofocus pass.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Reports a successful focus, which lets the waiting shot go ahead.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Device.await(() -> GalleryStore.getInstance().getCount() == 1);

        File photo = saved(screen)[0];
        // Photos are named with digits only and .jpg, unlike the VID_ names of videos.
        assertTrue(photo.getName().matches("\\d+\\.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // The saved image is turned a quarter, so its sides are swapped against the preview. A 480
        // wide, 800 high preview gives a file 800 wide and 480 high.
        assertEquals(preview.getHeight(), bounds.outWidth);
        assertEquals(preview.getWidth(), bounds.outHeight);
        assertEquals(photo.getPath(), GalleryStore.getInstance().getPath(0));
        // getImageCount counts photos, while the video test checks getOtherCount.
        assertEquals(1, GalleryStore.getInstance().getImageCount());
        assertEquals(photo.getPath(), registered(screen, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        ImageView gallery = screen.findViewById(R.id.imgGallery);
        Device.await(() -> gallery.getDrawable() != null);
        // await returns quietly on timeout, so this line fails when the gallery thumbnail never
        // loaded.
        assertTrue(gallery.getDrawable() != null);
    }

    @Test
    public void shutterInVideoModeRecordsUntilPressedAgain() throws InterruptedException {
        // Granting both permissions up front means the shutter starts recording without asking.
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Device.startMain();
        MainActivity screen = controller.get();
        View shutter = screen.findViewById(R.id.photoButton);
        View duration = screen.findViewById(R.id.durationLayout);
        TextView time = screen.findViewById(R.id.txtDuration);
        screen.findViewById(R.id.photoVideoModeButton).performClick();

        shutter.performClick();
        // The video file already exists while recording is under way.
        File video = saved(screen)[0];
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.VISIBLE, duration.getVisibility());
        // Opening the gallery and switching cameras are both turned off while recording.
        assertFalse(screen.findViewById(R.id.imgGallery).isEnabled());
        assertFalse(screen.findViewById(R.id.btnSwitchCamera).isEnabled());
        Device.await(() -> time.getText().toString().equals("00:00:01"));
        assertEquals("00:00:01", time.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgAnim).getVisibility());

        // The second press stops recording: the timer hides (INVISIBLE, keeping its space) and
        // resets to zero.
        shutter.performClick();
        assertEquals(View.INVISIBLE, duration.getVisibility());
        assertEquals("00:00:00", time.getText().toString());
        assertTrue(screen.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(screen.findViewById(R.id.btnSwitchCamera).isEnabled());
        assertEquals(1, GalleryStore.getInstance().getOtherCount());
        // The only file in the store, so position 0 is the video.
        assertEquals(video.getPath(), GalleryStore.getInstance().getPath(0));
        assertEquals(video.getPath(), registered(screen, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // Leaving while recording stops the video as the shutter does.
        shutter.performClick();
        Device.await(() -> time.getText().toString().equals("00:00:01"));
        // Pause, stop, restart, start and resume stand for leaving the screen and coming back.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.INVISIBLE, duration.getVisibility());
        assertTrue(screen.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(screen.findViewById(R.id.btnSwitchCamera).isEnabled());
        // A second insert shows that the interrupted recording was registered like the first one.
        assertEquals(2, shadowOf(screen.getContentResolver()).getInsertStatements().size());
        // After the round trip, one press starts a new recording, and its timer runs again.
        shutter.performClick();
        Device.await(() -> time.getText().toString().equals("00:00:01"));
        assertEquals("00:00:01", time.getText().toString());
    }

    @Test
    public void refusalsSayWhichPermissionIsMissing() {
        // Only the camera permission is held, so both capture modes must ask.
        MainActivity screen = Device.startMain().get();
        TextView info = screen.findViewById(R.id.txtInfo);
        screen.findViewById(R.id.photoVideoModeButton).performClick();
        screen.findViewById(R.id.photoButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        // Audio is the second permission in the video request.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[1]);
        // Storage granted with audio denied puts the audio text in the info panel.
        screen.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layInfo).getVisibility());
        assertEquals(screen.getString(R.string.record_permission), info.getText().toString());

        // A denial under the photo code replaces the text with the storage one. No earlier request
        // is needed for the screen to handle it.
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.capture_permission), info.getText().toString());
    }
}
