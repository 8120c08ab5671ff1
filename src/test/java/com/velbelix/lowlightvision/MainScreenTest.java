/*
 * Checks MainActivity's camera screen. This covers the preview and its GPUImage filter chain, the
 * hold-to-repeat buttons for zoom, exposure, saturation and contrast and their limits, white
 * balance, torch, camera switching, focusing and the info panel. It also covers what the screen
 * saves on leaving for the next instance to restore. Values are read from the camera parameters,
 * the labels, and private fields of the screen and its filters through Device.field. Device.hold
 * presses a button for a set time, so its repeats add up. Most tests start from Device.startMain:
 * two cameras and the camera permission held.
 */
package com.velbelix.lowlightvision;

import static com.velbelix.lowlightvision.Device.camera;
import static com.velbelix.lowlightvision.Device.field;
import static com.velbelix.lowlightvision.Device.hold;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The value that the named filter of the chain holds, such as the contrast filter's contrast. */
    private static float filter(MainActivity screen, String name) {
        // Reads the screen's field named name + "Filter", then the field name inside it. For
        // example, filter(screen, "exposure") reads exposureFilter.exposure, unboxed to float.
        return field(field(screen, name + "Filter"), name);
    }

    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensTheCameraIntoThePreviewAndLeavingSavesWhatTheNextScreenRestores() {
        ActivityController<MainActivity> controller = Device.startMain();
        MainActivity screen = controller.get();
        // The preview is the first child of layRoot.
        GPUImageView preview = (GPUImageView) ((ViewGroup) screen.findViewById(R.id.layRoot)).getChildAt(0);
        Camera camera = camera(screen);
        assertTrue(shadowOf(camera).isLocked());
        GPUImageFilterGroup chain = field(preview.getGPUImage(), "filter");
        // A filter group applies its filters one after another, so the checks below fix this
        // order: transform, exposure, saturation, contrast, and the movie writer last.
        assertEquals(5, chain.getFilters().size());
        assertTrue(chain.getFilters().get(0) instanceof GPUImageTransformFilter);
        assertTrue(chain.getFilters().get(1) instanceof GPUImageExposureFilter);
        assertTrue(chain.getFilters().get(2) instanceof GPUImageSaturationFilter);
        assertTrue(chain.getFilters().get(3) instanceof GPUImageContrastFilter);
        assertTrue(chain.getFilters().get(4) instanceof GPUImageMovieWriter);

        // A press with no hold still makes one step, from 1.00x to 1.12x. The clicks that follow
        // turn the compass off, choose video mode, turn autofocus off and switch to the front
        // camera.
        hold(screen.findViewById(R.id.plusZoomButton), 0);
        screen.findViewById(R.id.compassButton).performClick();
        screen.findViewById(R.id.photoVideoModeButton).performClick();
        screen.findViewById(R.id.focusButton).performClick();
        screen.findViewById(R.id.btnSwitchCamera).performClick();
        // Lets the switch animation finish, so the front camera is open before leaving.
        Device.idle(1000);
        // Destroying the screen releases the camera and clears its controller's reference.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(null, camera(screen));

        // A fresh screen picks up each of the five settings changed before leaving.
        MainActivity next = Device.startMain().get();
        assertEquals(" 1.12x", text(next, R.id.txtZoom));
        assertEquals(View.GONE, next.findViewById(R.id.compassLayout).getVisibility());
        assertFalse(((ToggleButton) next.findViewById(R.id.focusButton)).isChecked());
        assertEquals(R.drawable.selector_video_mode, shadowOf(next.findViewById(R.id.photoVideoModeButton).getBackground()).getCreatedFromResId());
        // Id 1 is the front camera, as registered by Device.setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void modeButtonSwitchesBetweenPhotoAndVideo() {
        MainActivity screen = Device.startMain().get();
        View mode = screen.findViewById(R.id.photoVideoModeButton);
        assertEquals(R.drawable.selector_photo_mode, shadowOf(mode.getBackground()).getCreatedFromResId());
        mode.performClick();
        assertEquals(R.drawable.selector_video_mode, shadowOf(mode.getBackground()).getCreatedFromResId());
        mode.performClick();
        assertEquals(R.drawable.selector_photo_mode, shadowOf(mode.getBackground()).getCreatedFromResId());
    }

    @Test
    public void zoomHeldStepsTheCameraZoomThenScalesTheViewWithin1To35() {
        MainActivity screen = Device.startMain().get();
        Camera camera = camera(screen);
        Camera.Parameters parameters = camera.getParameters();
        // The camera reports two zoom steps, 1.00x and 1.50x, since zoom ratios are given in
        // hundredths. That lets the test tell apart the camera's part of the zoom and the view's
        // part.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "1");
        parameters.set("zoom-ratios", "100,150");
        camera.setParameters(parameters);
        View plus = screen.findViewById(R.id.plusZoomButton);
        GPUImageTransformFilter transform = field(screen, "transformFilter");

        hold(plus, 0);
        // At 1.12x the camera stays at index 0 and the view is not scaled.
        assertEquals(" 1.12x", text(screen, R.id.txtZoom));
        assertEquals(0, camera.getParameters().getZoom());
        assertEquals(1f, transform.getTransform3D()[0], 0.001f);

        // Held for 250 ms the step grows on each repeat: 0.01, 0.11, 0.21, 0.31.
        hold(plus, 250);
        // The steps add up to 0.64, so 1.12 + 0.64 = 1.76. The camera is then at its last ratio,
        // 1.5, and the view scales by the rest, 1.76 / 1.5 ≈ 1.173.
        assertEquals(" 1.76x", text(screen, R.id.txtZoom));
        assertEquals(1, camera.getParameters().getZoom());
        assertEquals(1.76f / 1.5f, transform.getTransform3D()[0], 0.001f);

        // Five seconds of holding reaches the 35x cap. Holding minus for five seconds returns to
        // 1x, camera index 0 and an unscaled view.
        hold(plus, 5000);
        assertEquals(" 35.00x", text(screen, R.id.txtZoom));
        hold(screen.findViewById(R.id.minusZoomButton), 5000);
        assertEquals(" 1.00x", text(screen, R.id.txtZoom));
        assertEquals(0, camera.getParameters().getZoom());
        assertEquals(1f, transform.getTransform3D()[0], 0.001f);
    }

    @Test
    public void exposureHeldSetsItsLabelTheFilterAndTheCameraCompensationWithinItsRange() {
        MainActivity screen = Device.startMain().get();
        // 50% is the midpoint; the reset test shows it means filter value 0.
        assertEquals("50.0%", text(screen, R.id.txtExposure));
        hold(screen.findViewById(R.id.plusExposureButton), 3000);
        // The label drops its decimal at 100%. The ends map to filter values of ±1.5 and camera
        // compensation of ±6, so 0%, 50% and 100% read -1.5, 0 and 1.5.
        assertEquals("100%", text(screen, R.id.txtExposure));
        assertEquals(1.5f, filter(screen, "exposure"), 0f);
        assertEquals(6, camera(screen).getParameters().getExposureCompensation());
        hold(screen.findViewById(R.id.minusExposureButton), 6000);
        assertEquals("0.0%", text(screen, R.id.txtExposure));
        assertEquals(-1.5f, filter(screen, "exposure"), 0f);
        assertEquals(-6, camera(screen).getParameters().getExposureCompensation());
    }

    @Test
    public void saturationHeldStaysWithin0To2() {
        MainActivity screen = Device.startMain().get();
        // Saturation stops at 2 going up. Its default, 1 according to the reset test, is left with
        // four seconds down, enough to hit 0.
        hold(screen.findViewById(R.id.plusSaturationButton), 3000);
        assertEquals(2f, filter(screen, "saturation"), 0f);
        hold(screen.findViewById(R.id.minusSaturationButton), 4000);
        assertEquals(0f, filter(screen, "saturation"), 0f);
    }

    @Test
    public void contrastHeldStaysWithin0To4() {
        MainActivity screen = Device.startMain().get();
        // Contrast, also 1 by default, stops at 4 and then at 0.
        hold(screen.findViewById(R.id.plusContrastButton), 4000);
        assertEquals(4f, filter(screen, "contrast"), 0f);
        hold(screen.findViewById(R.id.minusContrastButton), 5000);
        assertEquals(0f, filter(screen, "contrast"), 0f);
    }

    @Test
    public void resetPutsAllFourBackToTheirDefaults() {
        MainActivity screen = Device.startMain().get();
        hold(screen.findViewById(R.id.plusZoomButton), 300);
        hold(screen.findViewById(R.id.plusExposureButton), 300);
        hold(screen.findViewById(R.id.minusSaturationButton), 300);
        hold(screen.findViewById(R.id.plusContrastButton), 300);
        // The discard button restores zoom, exposure, saturation and contrast in one press.
        screen.findViewById(R.id.discardButton).performClick();
        assertEquals(" 1.00x", text(screen, R.id.txtZoom));
        assertEquals("50.0%", text(screen, R.id.txtExposure));
        assertEquals(0f, filter(screen, "exposure"), 0f);
        assertEquals(1f, filter(screen, "saturation"), 0f);
        assertEquals(1f, filter(screen, "contrast"), 0f);
        assertEquals(1f, ((GPUImageTransformFilter) field(screen, "transformFilter")).getTransform3D()[0], 0f);
    }

    @Test
    public void whiteBalanceButtonsMarkTheChoiceAndSetTheCamera() {
        MainActivity screen = Device.startMain().get();
        int[] marks = {R.id.selectedEffect0ImageView, R.id.selectedEffect1ImageView, R.id.selectedEffect2ImageView,
                R.id.selectedEffect3ImageView, R.id.selectedEffect4ImageView};
        String[] balances = {"auto", "daylight", "fluorescent", "incandescent", "cloudy-daylight"};
        for (int chosen = 4; chosen >= 0; chosen--) {
            ((ViewGroup) screen.findViewById(marks[chosen]).getParent()).getChildAt(0).performClick();
            for (int i = 0; i < marks.length; i++) {
                // Exactly one mark is visible at a time; the others are INVISIBLE and keep their
                // space.
                assertEquals(i == chosen ? View.VISIBLE : View.INVISIBLE, screen.findViewById(marks[i]).getVisibility());
            }
            // Each choice is written to the camera as its white-balance string, matched by index.
            assertEquals(balances[chosen], camera(screen).getParameters().getWhiteBalance());
        }
    }

    @Test
    public void torchTurnsOnAndOffAndLeavingTurnsItOff() {
        // The flash feature has to be declared before the screen starts; without it, the torch
        // only shows a toast.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<MainActivity> controller = Device.startMain();
        MainActivity screen = controller.get();
        Camera camera = camera(screen);
        View torch = screen.findViewById(R.id.flashImageView);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, image(torch));
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash, image(torch));
        // The torch is turned on again so that pausing has something to turn off.
        torch.performClick();
        controller.pause();
        // Pausing turns the flash off and puts the off icon back.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash, image(torch));
    }

    @Test
    public void torchWithoutAFlashSaysSo() {
        MainActivity screen = Device.startMain().get();
        screen.findViewById(R.id.flashImageView).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        // The icon stays off when there is no flash.
        assertEquals(R.drawable.ic_flash, image(screen.findViewById(R.id.flashImageView)));
    }

    @Test
    public void switchButtonTurnsThenOpensTheOtherCamera() {
        MainActivity screen = Device.startMain().get();
        Camera back = camera(screen);
        View button = screen.findViewById(R.id.btnSwitchCamera);
        button.performClick();
        // The camera is switched after the turn animation, so the looper is run for a second
        // before checking.
        assertTrue(button.getAnimation() != null);
        Device.idle(1000);
        // The back camera is released before the front one is opened.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        button.performClick();
        Device.idle(1000);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchButtonIsHiddenWithOneCamera() {
        Device.setUp(1);
        Device.grant(Manifest.permission.CAMERA);
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        // INVISIBLE rather than GONE, so the button's space in the layout is kept.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnSwitchCamera).getVisibility());
    }

    @Test
    public void motionStartsTheFocusWaitAndAStillSecondAutofocusesUnlessTurnedOff() throws InterruptedException {
        MainActivity screen = Device.startMain().get();
        Camera camera = camera(screen);
        View progress = screen.findViewById(R.id.processingLayout);
        ToggleButton toggle = screen.findViewById(R.id.focusButton);
        // Autofocus starts turned on.
        assertTrue(toggle.isChecked());
        Device.accelerate(0, 0, 9.8f);
        // A 2 m/s² change on x between two readings counts as motion and shows the focus progress.
        Device.accelerate(2, 0, 9.8f);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The focus request comes after a still spell, from off the main thread, so it is polled.
        Device.await(() -> shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // A successful focus hides the progress and shows the success icon.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(R.drawable.focus_succeed, image(screen.findViewById(R.id.imgFocus)));

        toggle.performClick();
        assertFalse(toggle.isChecked());
        // This reading also differs by 2 on x from the one before, the same change that showed
        // progress earlier. With autofocus off, it no longer does.
        Device.accelerate(0, 0, 9.8f);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void aTouchWithAutofocusOffFocusesThere() throws InterruptedException {
        MainActivity screen = Device.startMain().get();
        Camera camera = camera(screen);
        screen.findViewById(R.id.focusButton).performClick();
        View preview = ((ViewGroup) screen.findViewById(R.id.layRoot)).getChildAt(0);
        // A touch a quarter of the way across and halfway down the preview.
        Device.touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 4f, preview.getHeight() / 2f);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        // Focus areas use -1000 to 1000 on each axis: x = -1000 + 0.25 × 2000 = -500, and y =
        // -1000 + 0.5 × 2000 = 0. The area is a rectangle of zero size at that point.
        assertEquals(new Rect(-500, 0, -500, 0), parameters.getFocusAreas().get(0).rect);
        ImageView icon = screen.findViewById(R.id.imgFocus);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.focus, image(icon));
        Device.await(() -> shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        // A failed focus swaps in the failure icon. A second later the icon is GONE.
        assertEquals(R.drawable.focus_failed, image(icon));
        Device.idle(1000);
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void compassButtonTogglesTheOverlay() {
        MainActivity screen = Device.startMain().get();
        View button = screen.findViewById(R.id.compassButton);
        // The overlay starts shown, with the on icon.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.compassLayout).getVisibility());
        assertEquals(R.drawable.compass_button_on, image(button));
        button.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.compassLayout).getVisibility());
        assertEquals(R.drawable.compass_button_off, image(button));
    }

    @Test
    public void backHidesTheInfoPanelFirstAndItsButtonOpensSettings() {
        MainActivity screen = Device.startMain().get();
        View info = screen.findViewById(R.id.layInfo);
        // A denied storage result is how the info panel gets shown.
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, info.getVisibility());
        // While the panel is up, back only hides it and the screen stays open.
        screen.onBackPressed();
        assertEquals(View.GONE, info.getVisibility());
        assertFalse(screen.isFinishing());

        info.setVisibility(View.VISIBLE);
        ((ViewGroup) info).getChildAt(1).performClick();
        // The panel's second child hides the panel and opens the system's details page for this
        // package.
        assertEquals(View.GONE, info.getVisibility());
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velbelix.lowlightvision", settings.getDataString());

        screen.onBackPressed();
        // With the panel hidden, back finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
