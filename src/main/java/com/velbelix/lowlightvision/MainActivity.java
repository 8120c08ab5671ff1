/*
 * Runs a full-screen camera screen that shows the camera feed through a GPU filter chain (a
 * transform for digital zoom, then exposure, saturation and contrast, then a movie writer) and
 * captures photos or video from that filtered output. The lifecycle drives it: onCreate finds
 * views and restores saved settings, onResume opens the camera, builds a new preview and filter
 * group and starts the focus and accelerometer watchers, and onPause undoes all of that and writes
 * the settings back. Hold-to-repeat buttons, tap focus, motion-triggered refocus and white-balance
 * choices all end in changes to the shared camera parameters or filter values. Captures are logged
 * in GalleryStore and the system media store, and an interstitial ad is shown at most once every
 * 60 seconds.
 */
package com.velbelix.lowlightvision;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.velbelix.lowlightvision.util.CameraController;
import com.velbelix.lowlightvision.util.DensityUtil;
import com.velbelix.lowlightvision.util.GalleryStore;
import com.velbelix.lowlightvision.util.Prefs;
import com.velbelix.lowlightvision.widgets.FontCache;
import com.velbelix.lowlightvision.widgets.HighlightButton;
import com.velbelix.lowlightvision.widgets.MyProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;

/**
 * Implements the seek bar, click and sensor listener interfaces itself. The seek bar callbacks do
 * nothing, clicks go through onClick, and accelerometer events go through onSensorChanged.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    /**
     * Degrees passed to photo saving and video recording. The orientation listener sets it to 0,
     * 90 or 270.
     */
    private int rotation = 0;
    // declare variables
    private File lastMediaFile;
    /**
     * Flags shared by the handlers below. switchingCamera blocks a second switch until the delayed
     * switch runnable clears it. focusing marks a pending motion-triggered autofocus for the focus
     * watcher. recording guards both the start and the stop of video.
     */
    private boolean recording, autoFocusEnabled, focusing, flashOn, hasFlash, videoMode, compassEnabled, switchingCamera;
    /**
     * elapsedSeconds counts recording time and is reset by stopDurationTimer. focusStartTime is
     * the wall-clock milliseconds of the latest focus request, and the focus watcher measures from
     * it.
     */
    private long elapsedSeconds = 0, focusStartTime;
    /**
     * zoom is the user's total zoom, from 1 to 35. zoomScale is the part of it the transform
     * filter does digitally after the camera's hardware zoom. exposure, saturation and contrast
     * mirror the filter values and are saved to Prefs.
     */
    private float lastX = 0, lastY = 0, lastZ = 0, exposure = 0, saturation = 0, contrast = 0, zoom = 1, zoomScale = 1;
    /**
     * Index 0 to 4 into the five effect markers in updateEffectSelection. Only the on...Clicked
     * handlers set it, and each uses a fixed value in that range.
     */
    private int effectIndex;
    private View fadeView, infoLayout, discardButton, processingLayout, durationLayout, compassLayout, touchedView;
    private HighlightButton compassButton;
    private Button modeButton;
    private TextView durationText, zoomText, exposureText, infoText, processingText, waitText;
    private ToggleButton focusToggle;
    private ImageView switchCameraButton;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private InterstitialAd interstitialAd;
    private OrientationEventListener orientationListener;

    private CameraController cameraManager;
    private ImageView recordIndicator, focusImage, galleryButton, photoButton, flashImage;
    private Handler focusHandler = new Handler();
    private RelativeLayout rootLayout;
    /**
     * Hides the focus marker. It is posted 1 s after a focus result, and focusAt removes it when a
     * new tap starts focusing.
     */
    private Runnable hideFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focusImage.setVisibility(View.GONE);
        }
    };


    private MyProgressBar progressBar;
    private Timer uiTimer, focusTimer;
    private TimerTask durationTask;

    private GPUImageView gpuView;
    /**
     * Receives the local show-ad broadcast that onResume sends, so each resume asks
     * maybeShowInterstitialAd to try showing an ad.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            maybeShowInterstitialAd();
        }
    };
    /**
     * False until the first accelerometer event seeds lastX, lastY and lastZ, so the first reading
     * never counts as motion.
     */
    private boolean sensorInitialized;

    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageContrastFilter contrastFilter;
    private GPUImageTransformFilter transformFilter;
    /**
     * Last filter in the group, so recorded video carries every effect before it. applyFilters
     * replaces it on each call.
     */
    private GPUImageMovieWriter recorder;

    /**
     * Display size in pixels, set by scaleLayouts and used as the recorded video size.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Manual tap focus, active only while auto focus is off. The focus rectangle is the bounding
     * box of the touch ellipse in view-local coordinates, while the raw screen point places the
     * marker image. Returning false leaves the event to other handlers.
     */
    private View.OnTouchListener focusTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !autoFocusEnabled) {
                float x = event.getRawX();
                float y = event.getRawY();
                float x1 = event.getX();
                float y1 = event.getY();
                float major = event.getTouchMajor();
                float minor = event.getTouchMinor();
                // A finger with touchMajor 60 and touchMinor 40 at local point (500, 800) gives
                // the rectangle (470, 780, 530, 820).
                Rect rect = new Rect((int) (x1 - major / 2f), (int) (y1 - minor / 2f), (int) (x1 + major / 2f), (int) (y1 + minor / 2f));
                Point touchPoint = new Point((int) x, (int) y);
                focusAt(rect, touchPoint);
            }
            return false;
        }
    };

    // Handles clicks on the camera controls
    @Override
    public void onClick(View v) {
        // Dispatches by view id. Each case either toggles a flag and refreshes the matching UI, or
        // starts an action.
        switch (v.getId()) {
            case R.id.photoVideoModeButton:
                videoMode = !videoMode;
                updateModeButton();
                break;

            case R.id.compassButton:
                compassEnabled = !compassEnabled;
                updateCompassVisibility();
                maybeShowInterstitialAd();
                break;

            case R.id.btnSwitchCamera:
                // Ignores taps while a switch is still running or no camera is open. Flash is
                // turned off while the current camera is still open.
                if (switchingCamera || getCamera() == null)
                    return;
                //turn off flash
                switchingCamera = true;
                if (flashOn)
                    turnFlashOff();

                //run animation
                Animation rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_animation);
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The switch runs 100 ms after the rotate animation ends. Zoom is
                        // reapplied because the new camera gets its own zoom parameters.
                        // switchingCamera is cleared whether or not the switch threw.
                        switchCameraButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cameraManager.switchCamera();
                                    applyZoom();
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this, "Unable to open the camera", Toast.LENGTH_LONG).show();
                                }
                                switchingCamera = false;
                            }
                        }, 100);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                switchCameraButton.startAnimation(rotateAnimation);
                break;

            case R.id.imgGallery:
                //Tracking the user whenever they press the gallery image button
                Answers.getInstance().logCustom(new CustomEvent("GALLERY"));
                // Intent to start the gallery activity
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                break;

            case R.id.flashImageView:

                // On devices without the flash feature, the user gets a message and the flash
                // state is left untouched.
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getAppContext(), "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // turn on/off the flash
                if (flashOn) {
                    turnFlashOff();
                } else {
                    turnFlashOn();
                }
                break;

            case R.id.discardButton:
                resetSettings();
                break;

            case R.id.photoButton:
                // Sets a continuous focus mode that matches the capture type before capturing. In
                // photo mode, tryTakePhoto shoots straight away whenever continuous-picture mode
                // is active.
                if (videoMode) {
                    cameraManager.applyContinuousVideoFocus();
                    toggleVideoRecording();
                } else {
                    cameraManager.applyContinuousPictureFocus();
                    tryTakePhoto();
                }
                break;

            case R.id.focusButton:
                //Toggle focus
                autoFocusEnabled = !autoFocusEnabled;
                // The flag is read on the next event by onSensorChanged and focusTouchListener, so
                // motion refocus and tap focus swap roles.
                focusToggle.setChecked(autoFocusEnabled);
                break;
        }
    }

    private void updateFlashIcon() {
        if (flashOn)
            flashImage.setImageResource(R.drawable.ic_flash_on);
        else
            flashImage.setImageResource(R.drawable.ic_flash);
    }

    private void toggleVideoRecording() {
        if (recording) {
            stopVideoRecording();
        } else
            startVideoRecording();
    }

    /**
     * Writes the flash mode only when the state changes. flashOn and the icon change only after
     * setParameters succeeds. Any failure, including having no open camera, leaves them as they
     * were.
     */
    private void turnFlashOff() {
        if (flashOn) {
            try {
                Camera.Parameters param = getCamera().getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(param);
                flashOn = false;
                updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses torch mode, so the light stays on during the preview and recording.
     */
    private void turnFlashOn() {
        if (!flashOn) {
            try {
                Camera.Parameters param = getCamera().getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(param);
                flashOn = true;
                updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateCompassVisibility() {
        if (compassEnabled) {
            compassLayout.setVisibility(View.VISIBLE);
            compassButton.setImageResource(R.drawable.compass_button_on);
        } else {
            compassLayout.setVisibility(View.GONE);
            compassButton.setImageResource(R.drawable.compass_button_off);
        }
    }

    private void updateModeButton() {
        if (videoMode)
            modeButton.setBackgroundResource(R.drawable.selector_video_mode);
        else
            modeButton.setBackgroundResource(R.drawable.selector_photo_mode);
    }

    /**
     * Shows the marker for effectIndex and hides the other four. It then reads that marker's tag
     * as a white balance mode string and sets it on the camera. A camera error or a missing camera
     * only prints a stack trace, so the marker can change even when the white balance did not.
     */
    private void updateEffectSelection() {
        ImageView[] imageViews = new ImageView[5];
        imageViews[0] = findViewById(R.id.selectedEffect0ImageView);
        imageViews[1] = findViewById(R.id.selectedEffect1ImageView);
        imageViews[2] = findViewById(R.id.selectedEffect2ImageView);
        imageViews[3] = findViewById(R.id.selectedEffect3ImageView);
        imageViews[4] = findViewById(R.id.selectedEffect4ImageView);

        for (int i = 0; i < imageViews.length; i++) {
            if (i == effectIndex)
                imageViews[i].setVisibility(View.VISIBLE);
            else
                imageViews[i].setVisibility(View.INVISIBLE);
        }

        String whiteBalance = (String) imageViews[effectIndex].getTag();
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            parameters.setWhiteBalance(whiteBalance);
            getCamera().setParameters(parameters);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds labels such as "1 PHOTO" or "3 VIDEOS". The S is added only for counts above 1, so a
     * count of 0 gives "0 PHOTO".
     */
    @SuppressLint("DefaultLocale")
    private void updateCaptureCounts() {
        GalleryStore store = GalleryStore.getInstance();
        String imageText = String.format("%d PHOTO", store.getImageCount());
        String videoText = String.format("%d VIDEO", store.getOtherCount());
        if (store.getImageCount() > 1)
            imageText += "S";

        if (store.getOtherCount() > 1)
            videoText += "S";
    }

    /**
     * Splits zoom between hardware and the transform filter. findZoomIndex picks the step whose
     * ratio range holds zoom. Inside the camera's range, that hardware step is used and zoomScale
     * becomes 1; only at the last step is the remainder done digitally. With ratios 100, 200 and
     * 400, zoom 3 gives step 1 and scale 1, and zoom 6 gives step 2 and scale 6 / 4 = 1.5.
     */
    private void applyZoom() {
        try {
            int index;
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                // A missing or empty ratio list is treated as a single 1x step. findZoomIndex then
                // returns 0, and zoomScale becomes zoom / 1.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                index = findZoomIndex(zoomRatios);
                // The camera is rewritten only when the step changes, so repeated calls while a
                // zoom button is held avoid extra setParameters calls.
                if (parameters.getZoom() != index) {
                    parameters.setZoom(index);
                    getCamera().setParameters(parameters);
                }

                if (index < zoomRatios.size() - 1)
                    zoomScale = 1;
                else {
                    float ratio = zoomRatios.get(index) / 100f;
                    zoomScale = zoom / ratio;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If zoom is unsupported or no camera is open, zoomScale keeps its previous value, which
        // after setZoom is the full zoom, so all the zooming is done here. The identity matrix
        // scaled by zoomScale enlarges the frame, for example 1.5 times.
        float[] m = new float[16];

        Matrix.setIdentityM(m, 0);
        Matrix.scaleM(m, 0, zoomScale, zoomScale, zoomScale);

        transformFilter.setTransform3D(m);

        // Shows the requested total zoom, not the hardware part, for example " 2.50x".
        zoomText.setText(String.format(Locale.US, " %.2fx", zoom));
    }

    /**
     * Hides the info panel and opens this app's system settings page, where the user can grant the
     * permissions named in that panel.
     */
    public void btnTurnOn_Click(View view) {
        infoLayout.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Each white balance handler sets one index into the marker array and reapplies it. The index
     * must match the marker order in updateEffectSelection.
     */
    public void onAdvancedClicked(View view) {
        effectIndex = 3;
        updateEffectSelection();
    }

    public void onAutoModeClicked(View view) {
        effectIndex = 0;
        updateEffectSelection();
    }

    @Override
    public void onBackPressed() {

        // Back first closes the permission info panel if it is open. It leaves the activity only
        // when the panel is already hidden.
        if (infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    public void onCloudyDayClicked(View view) {
        effectIndex = 4;
        updateEffectSelection();
    }

    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {

    }

    /**
     * Called while the activity is starting to build onscreen items.
     *
     * @param savedInstanceState The bundle that contains data supplied in onSaveInstanceState()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and fullscreen window settings are made before setContentView. scaleLayouts
        // runs right after the layout is set, because it looks up and resizes views from it.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        rootLayout = findViewById(R.id.layRoot);

        scaleLayouts();

        infoLayout = findViewById(R.id.layInfo);
        infoText = findViewById(R.id.txtInfo);
        zoomText = findViewById(R.id.txtZoom);
        exposureText = findViewById(R.id.txtExposure);
        processingText = findViewById(R.id.imageProcessingTextView);
        waitText = findViewById(R.id.pleaseWaitTextView);
        focusToggle = findViewById(R.id.focusButton);
        compassButton = findViewById(R.id.compassButton);
        modeButton = findViewById(R.id.photoVideoModeButton);
        compassLayout = findViewById(R.id.compassLayout);

        durationLayout = findViewById(R.id.durationLayout);
        durationText = findViewById(R.id.txtDuration);
        fadeView = findViewById(R.id.viewAnim);
        focusImage = findViewById(R.id.imgFocus);
        flashImage = findViewById(R.id.flashImageView);
        photoButton = findViewById(R.id.photoButton);
        galleryButton = findViewById(R.id.imgGallery);
        recordIndicator = findViewById(R.id.imgAnim);
        processingLayout = findViewById(R.id.processingLayout);
        progressBar = findViewById(R.id.myProgressBar);
        discardButton = findViewById(R.id.discardButton);

        processingText.setTypeface(FontCache.getTypeface(this, "Digital.ttf"));
        waitText.setTypeface(FontCache.getTypeface(this, "Digital.ttf"));

        focusToggle.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        flashImage.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);

        // All eight plus and minus buttons share one touch listener that repeats while held.
        // adjustForButton picks the value to change by view id.
        findViewById(R.id.plusZoomButton).setOnTouchListener(adjustTouchListener);
        findViewById(R.id.minusZoomButton).setOnTouchListener(adjustTouchListener);

        findViewById(R.id.plusExposureButton).setOnTouchListener(adjustTouchListener);
        findViewById(R.id.minusExposureButton).setOnTouchListener(adjustTouchListener);

        findViewById(R.id.plusSaturationButton).setOnTouchListener(adjustTouchListener);
        findViewById(R.id.minusSaturationButton).setOnTouchListener(adjustTouchListener);

        findViewById(R.id.plusContrastButton).setOnTouchListener(adjustTouchListener);
        findViewById(R.id.minusContrastButton).setOnTouchListener(adjustTouchListener);

        // Tap focus is wired to the bottom controls layout here; createPreview also wires it to
        // each new preview view.
        findViewById(R.id.bottomLayout).setOnTouchListener(focusTouchListener);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        cameraManager = new CameraController(this);
        switchCameraButton = findViewById(R.id.btnSwitchCamera);
        switchCameraButton.setOnClickListener(this);
        // With fewer than two cameras the switch button is hidden, but INVISIBLE keeps its space
        // in the layout.
        if (cameraManager.cameraCount < 2) {
            switchCameraButton.setVisibility(View.INVISIBLE);
        }

        // Maps the device angle to the rotation used for saving. Angles from 45 up to 135 give 90,
        // angles from 225 up to 315 give 270, and all others give 0. An unknown orientation leaves
        // the last value in place.
        orientationListener = new OrientationEventListener(
                this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                if (orientation >= 315 || orientation < 45) {
                    rotation = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    rotation = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    rotation = 0;
                } else if (orientation >= 225 && orientation < 315) {
                    rotation = 270;
                }
            }
        };
        // check whether the device has a flash
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // start a thread to update UI
        uiTimer = new Timer();

        // Restores the values written by saveSettings. Only the fields are set here, because the
        // filters do not exist yet; applyFilters in onResume pushes these values into the new
        // filter chain.
        zoom = Prefs.getFloat(this, "currentZoom", 1);
        zoomScale = Prefs.getFloat(this, "currentScale", 1);
        autoFocusEnabled = Prefs.getBoolean(this, "autoFocusEnabled", true);
        compassEnabled = Prefs.getBoolean(this, "compassEnabled", true);
        videoMode = Prefs.getBoolean(this, "videoMode", false);
        exposure = Prefs.getFloat(this, "currentExp", 0);
        saturation = Prefs.getFloat(this, "currentSat", 1);
        contrast = Prefs.getFloat(this, "currentContrast", 1);

        focusToggle.setChecked(autoFocusEnabled);

        // camera began off, so hide the red circle that indicates video
        // recording is taking place
        recordIndicator.setVisibility(View.INVISIBLE);

        updateCompassVisibility();
        updateModeButton();

        // The ad starts loading now. It is shown later, only through maybeShowInterstitialAd, once
        // loaded.
        loadInterstitialAd();

        // Registered here and removed in onDestroy, so the receiver stays active across pause and
        // resume pairs.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(NVApplication.showAdAction));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer also drops any duration task still scheduled on it.
        uiTimer.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFlourCentClicked(View view) {
        effectIndex = 2;
        updateEffectSelection();
    }

    public void onDayLightClicked(View view) {
        effectIndex = 1;
        updateEffectSelection();
    }

    /**
     * Turns the flash off, stops recording and focusing, releases the camera
     * and saves the current settings.
     */
    @Override
    protected void onPause() {
        // Order matters here. Turning the flash off and stopping the recording both need the
        // camera, so they run before releaseCamera. The preview view is paused and removed because
        // onResume adds a new one each time.
        super.onPause();

        turnFlashOff();

        sensorManager.unregisterListener(this);

        stopFocusWatcher();

        // stopVideoRecording returns at once when nothing is recording, so calling it in photo
        // mode changes nothing.
        stopVideoRecording();

        cameraManager.releaseCamera();
        if (gpuView != null) {
            gpuView.onPause();
            rootLayout.removeView(gpuView);
        }

        orientationListener.disable();

        saveSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // One denied permission out of several counts as a refusal. So does an empty result array,
        // as on a cancelled request.
        boolean permissionsGranted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }

        // Code 100 comes from ensureStoragePermission for photos, and 200 from
        // ensureVideoPermissions. When permission is granted, the original action is retried after
        // 1 s, but only if a preview exists. When it is refused, the info panel names the
        // permission that is needed.
        if (requestCode == 100) {
            if (permissionsGranted) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gpuView != null)
                            tryTakePhoto();
                    }
                }, 1000);
            } else {
                infoText.setText(getString(R.string.capture_permission));
                infoLayout.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 200) {
            if (permissionsGranted) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gpuView != null)
                            toggleVideoRecording();
                    }
                }, 1000);
            } else {
                infoText.setText(getString(R.string.record_permission));
                infoLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Called when the app reopens
     */
    @Override
    protected void onResume() {
        super.onResume();

        cameraManager.loadSettings(this);

        focusImage.setVisibility(View.GONE);

        // Without camera permission, this screen starts PermissionsActivity and finishes instead
        // of opening the camera.
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        // createPreview runs first, so the controller already has its view when the camera opens.
        // If either step throws, the rest of resume is skipped, leaving the filters, focus watcher
        // and sensor listener off.
        try {
            createPreview();
            cameraManager.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
            return;
        }

        // applyFilters needs the gpuView made by createPreview, and replays the saved values into
        // fresh filters.
        applyFilters();
        startFocusWatcher();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

        refreshThumbnail(false);

        GalleryStore.getInstance().reload();

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        // updateEffectSelection applies the chosen white balance to the newly opened camera.
        updateCaptureCounts();
        updateEffectSelection();

        // Goes to this activity's own receiver, which tries to show an ad.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.showAdAction));
    }

    /**
     * Motion detector for refocus. A change above 0.5 on any axis between two readings restarts
     * the focus wait. Because each movement resets focusStartTime, autofocus fires only once the
     * phone has been still for over a second. For example, x going from 0.2 to 0.9 (a delta of
     * 0.7) starts a wait, while 0.2 to 0.6 does not.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        if (!sensorInitialized) {
            lastX = x;
            lastY = y;
            lastZ = z;

            sensorInitialized = true;
        }
        float deltaX = Math.abs(lastX - x);
        float deltaY = Math.abs(lastY - y);
        float deltaZ = Math.abs(lastZ - z);
        if (autoFocusEnabled) {
            if (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5) {
                beginFocusWait();
            }
        }
        // The last values update on every event, so motion is measured between consecutive
        // readings, not from a fixed rest position.
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Mirror of the restore in onCreate. Each key must match the key used when reading it back.
     */
    private void saveSettings() {

        Prefs.putFloat(this, "currentZoom", zoom);
        Prefs.putFloat(this, "currentScale", zoomScale);
        Prefs.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        Prefs.putBoolean(this, "compassEnabled", compassEnabled);
        Prefs.putBoolean(this, "videoMode", videoMode);
        Prefs.putFloat(this, "currentExp", exposure);
        Prefs.putFloat(this, "currentSat", saturation);
        Prefs.putFloat(this, "currentContrast", contrast);
        cameraManager.saveSettings(this);
    }

    /**
     * This method starts video capture
     */
    private void startVideoRecording() {
        // The permission check comes first. If it has to request permissions, the result handler
        // calls toggleVideoRecording again after 1 s.
        if (!ensureVideoPermissions()) return;
        if (recording)
            return;

        Camera camera = getCamera();
        if (camera == null)
            return;

        // Type 2 gives a VID_ timestamp path ending in .mp4. Null means the folder could not be
        // created. The analytics event records whether a file was obtained.
        lastMediaFile = createOutputFile(2, 0);

        //video file cannot be initialized, abort recording
        Answers.getInstance().logCustom(new CustomEvent("VIDEO")
                .putCustomAttribute("SUCCESS", Boolean.toString(lastMediaFile != null)));
        if (lastMediaFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }

        // recording is set before the writer starts, so onPause, the ad check and tryTakePhoto all
        // see it.
        recording = true;

        // Frames from the filter group's last stage are encoded at full screen size with the
        // current rotation.
        recorder.startRecording(lastMediaFile.getAbsolutePath(), screenWidth, screenHeight, rotation);

        // Gallery and camera switch stay disabled until stopVideoRecording enables them again.
        galleryButton.setEnabled(false);
        switchCameraButton.setEnabled(false);

        durationLayout.setVisibility(View.VISIBLE);
        startDurationTimer();
    }

    /**
     * Builds a fresh chain on each call, in the order transform, exposure, saturation, contrast,
     * movie writer, and installs it on the current preview. The new filters start neutral. The
     * setters then replay the stored values, clamping them and, for zoom and exposure, also
     * updating the camera. transformFilter must exist before setZoom, because applyZoom writes to
     * it.
     */
    private void applyFilters() {
        List filters = new LinkedList<>();
        transformFilter = new GPUImageTransformFilter();
        filters.add(transformFilter);
        exposureFilter = new GPUImageExposureFilter(0f);
        filters.add(exposureFilter);
        saturationFilter = new GPUImageSaturationFilter(1f);
        filters.add(saturationFilter);
        contrastFilter = new GPUImageContrastFilter(1f);
        filters.add(contrastFilter);
        recorder = new GPUImageMovieWriter();
        filters.add(recorder);

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        gpuView.setFilter(group);

        setZoom(zoom);
        setExposure(exposure);
        setSaturation(saturation);
        setContrast(contrast);
    }

    /**
     * Polls every 500 ms on a timer thread and switches to the UI thread, because triggerAutoFocus
     * touches views and the camera. The null check keeps a single watcher. stopFocusWatcher nulls
     * the field so the next resume can start a new one.
     */
    private void startFocusWatcher() {
        if (focusTimer == null) {
            focusTimer = new Timer();
            focusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fires only after more than 1000 ms without new motion. A wait
                            // started 1200 ms ago fires on this poll; one started 700 ms ago waits
                            // for a later poll.
                            if (focusing && new Date().getTime() - focusStartTime > 1000) {
                                triggerAutoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Runs a single autofocus, but only in auto or macro mode. focusing is cleared right after the
     * request, so each wait gives one attempt. In any other mode, or on an error, only the
     * progress display is hidden and focusing stays set.
     */
    private void triggerAutoFocus() {
        if (getCamera() == null)
            return;
        try {
            String focusMode = getCamera().getParameters().getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // The callback hides the spinner, shows a success or failure marker, and
                        // schedules the marker's removal 1 s later.
                        processingLayout.setVisibility(View.INVISIBLE);
                        progressBar.stop();

                        focusImage.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                        focusHandler.postDelayed(hideFocusRunnable, 1000);
                    }
                });

                focusing = false;
            } else {
                processingLayout.setVisibility(View.INVISIBLE);
                progressBar.stop();
            }
        } catch (Exception e) {
            processingLayout.setVisibility(View.INVISIBLE);
            progressBar.stop();
            e.printStackTrace();
        }
    }

    /**
     * Captures from the filtered preview. During recording, the frame is taken at once without
     * refocusing. In continuous-picture mode it shoots directly. Otherwise a one-shot autofocus
     * runs first, and the photo is taken whether or not focus succeeded. Any camera error still
     * leads to a photo.
     */
    private void tryTakePhoto() {
        if (!ensureStoragePermission()) return;
        Camera camera = getCamera();
        if (camera == null)
            return;

        Answers.getInstance().logCustom(new CustomEvent("PHOTO"));

        //take photo immediately if video recording is in progress
        if (recording) {
            takePhoto();
            return;
        }

        //photo mode is on, cause auto focus to get triggered
        try {
            String focusMode = getCamera().getParameters().getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePhoto();
            } else {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePhoto();
                    }
                });
            }
        } catch (Exception e) {
            takePhoto();
        }
    }

    /**
     * When storage access is missing, it requests permission with code 100 and returns false;
     * onRequestPermissionsResult then retries the photo.
     */
    private boolean ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }

        return true;
    }

    /**
     * Needs both storage and microphone access. If either is missing, both are requested together
     * under code 200.
     */
    private boolean ensureVideoPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
            return false;
        }

        return true;
    }

    private Camera getCamera() {
        return cameraManager.getCamera();
    }

    /**
     * Returns at once when nothing is recording, which lets onPause call it without checking.
     */
    private void stopVideoRecording() {
        if (!recording)
            return;

        // stop the recording
        recording = false;

        // The file is added to GalleryStore right after the writer stops, and before the media
        // store is told about it.
        recorder.stopRecording();
        GalleryStore.getInstance().addOtherFile(lastMediaFile);
        updateCaptureCounts();

        // The thumbnail refreshes twice: once now with the flash animation, and again 1 s later
        // without it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshThumbnail(false);
            }
        }, 1000);

        // inform the user that recording has stopped
        refreshThumbnail(true);
        // stopDurationTimer shows the indicator and resets the clock. The steps after it hide the
        // indicator and the duration panel.
        stopDurationTimer();
        durationLayout.setVisibility(View.INVISIBLE);

        galleryButton.setEnabled(true);
        switchCameraButton.setEnabled(true);

        recordIndicator.setVisibility(View.INVISIBLE);

        // Image column names are used for a video too. registerMedia picks the video table when
        // the path is not an image. The bucket id is the hash of the lower-cased full path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        values.put(MediaStore.Images.Media.BUCKET_ID, lastMediaFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, lastMediaFile.getName().toLowerCase(Locale.US));
        values.put(MediaStore.Images.Media.DATA, lastMediaFile.getAbsolutePath());

        registerMedia(lastMediaFile, values);
    }

    /**
     * Cancels polling and clears the spinner. Does nothing if no watcher is running.
     */
    private void stopFocusWatcher() {
        if (focusTimer != null) {
            focusTimer.cancel();
            focusTimer = null;

            processingLayout.setVisibility(View.INVISIBLE);
            progressBar.stop();
        }
    }

    /**
     * Hands the capture to the preview view, which saves the filtered frame into the app folder
     * under a millisecond-timestamp .jpg name with the current rotation. The listener then adds
     * the file to GalleryStore, updates the counts and the thumbnail with the flash effect, and
     * registers the file with the media store.
     */
    private void takePhoto() {
        gpuView.saveToPictures(getString(R.string.folder_name),
                System.currentTimeMillis() + ".jpg",
                rotation,
                new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(File file) {
                        GalleryStore.getInstance().addImage(file);
                        updateCaptureCounts();
                        refreshThumbnail(true);

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

                        values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                        registerMedia(file, values);
                    }
                });
    }

    /**
     * Kept in Prefs, so the 60 s gap between ads holds across restarts.
     */
    private long getLastAdShownTime() {
        return Prefs.getLong(this, "lastAdShown", 0L);
    }

    private void saveLastAdShownTime(long timeShown) {
        Prefs.putLong(this, "lastAdShown", timeShown);
    }

    /**
     * Creates the ad and starts loading it. Only a successful load is logged; the other callbacks
     * do nothing.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(MainActivity.this, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                Answers.getInstance().logCustom(new CustomEvent("INTERSTITIAL_LOADED"));
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Shows an ad only when all of these hold: the app is in the foreground, no video is
     * recording, a valid ad is loaded, and more than 60000 ms have passed since the last one. The
     * time is saved before show is called, so a show that fails still starts a new 60 s gap.
     */
    private void maybeShowInterstitialAd() {
        if (NVApplication.isForeground() && !recording && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated() && System.currentTimeMillis() - getLastAdShownTime() > 60000) {
            saveLastAdShownTime(System.currentTimeMillis());
            interstitialAd.show();
            Answers.getInstance().logCustom(new CustomEvent("INTERSTITIAL_SHOWN"));
        }
    }

    /**
     * Starts or restarts a focus wait. It shows the spinner and stamps the time the focus watcher
     * measures from, so calling it again pushes the autofocus back.
     */
    private void beginFocusWait() {
        focusing = true;
        processingLayout.setVisibility(View.VISIBLE);
        progressBar.start();
        focusStartTime = new Date().getTime();
    }

    /**
     * Clamps zoom to the range 1 to 35, so 40 becomes 35 and 0.5 becomes 1. It then sets zoomScale
     * to the full value, so that if applyZoom cannot use hardware zoom, the whole zoom is digital.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        if (this.zoom > 35) {
            this.zoom = 35;
        } else if (this.zoom < 1) {
            this.zoom = 1;
        }

        this.zoomScale = this.zoom;
        applyZoom();
    }

    /**
     * Adds a new full-size preview at index 0, so it draws behind the controls, and hands it to
     * the controller and the tap-focus listener. onPause removes it again.
     */
    void createPreview() {

        gpuView = new GPUImageView(this);

        rootLayout.addView(gpuView, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        cameraManager.setCameraView(gpuView);

        gpuView.setOnTouchListener(focusTouchListener);
    }

    /**
     * Scales the top and bottom control bars to the screen width from their design sizes; a 1080
     * px screen and a 360 px design width give a scale of 3. setScaleX and setScaleY change only
     * drawing, not layout bounds, so neighbouring panels get margins computed from the scaled
     * size.
     */
    public void scaleLayouts() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        int designTopViewWidth = getResources().getDimensionPixelSize(R.dimen.topLayoutWidth);
        int designTopViewHeight = getResources().getDimensionPixelSize(R.dimen.topLayoutHeight);
        View topLayout = findViewById(R.id.topLayout);
        float scaleRate = screenWidth / (float) designTopViewWidth;
        topLayout.setScaleX(scaleRate);
        topLayout.setScaleY(scaleRate);
        View processingLayout = findViewById(R.id.processingLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) processingLayout.getLayoutParams();
        // Puts the processing panel 10 dp below the scaled top bar. With a scale of 3 and a design
        // height of 40 px, the margin is 120 px plus 10 dp.
        params.topMargin = (int) (scaleRate * designTopViewHeight + DensityUtil.dpToPx(10));
        processingLayout.setLayoutParams(params);

        int designBottomViewWidth = getResources().getDimensionPixelSize(R.dimen.bottomLayoutWidth);
        int designBottomViewHeight = getResources().getDimensionPixelSize(R.dimen.bottomLayoutHeight);
        View bottomLayout = findViewById(R.id.bottomLayout);
        float scaleRateForBottomLayout = screenWidth / (float) designBottomViewWidth;
        bottomLayout.setScaleX(scaleRateForBottomLayout);
        bottomLayout.setScaleY(scaleRateForBottomLayout);
        View zoomAndExposureTextLayout = findViewById(R.id.zoomAndExposureTextLayout);
        params = (RelativeLayout.LayoutParams) zoomAndExposureTextLayout.getLayoutParams();
        params.bottomMargin = (int) (scaleRateForBottomLayout * DensityUtil.dpToPx(15));
        zoomAndExposureTextLayout.setLayoutParams(params);

        View compassLayout = findViewById(R.id.compassLayout);
        params = (RelativeLayout.LayoutParams) compassLayout.getLayoutParams();
        params.topMargin = (int) (scaleRateForBottomLayout);
        compassLayout.setLayoutParams(params);

        View anglesLayout = findViewById(R.id.anglesLayout);
        params = (RelativeLayout.LayoutParams) anglesLayout.getLayoutParams();
        params.bottomMargin = DensityUtil.dpToPx(40);
        // The term scale * height - height is the extra height gained by scaling. With a scale of
        // 3 and a height of 40 px, it adds 80 px to the 9 dp base.
        params.topMargin = (int) (DensityUtil.dpToPx(9) + scaleRateForBottomLayout * designTopViewHeight - designTopViewHeight);
        anglesLayout.setLayoutParams(params);

        View compassButton = findViewById(R.id.compassButton);
        params = (RelativeLayout.LayoutParams) compassButton.getLayoutParams();
        params.bottomMargin = (int) (DensityUtil.dpToPx(5) + scaleRateForBottomLayout * designBottomViewHeight - designBottomViewHeight);
        compassButton.setLayoutParams(params);


        View durationLayout = findViewById(R.id.durationLayout);
        params = (RelativeLayout.LayoutParams) durationLayout.getLayoutParams();
        params.topMargin = (int) (DensityUtil.dpToPx(9) + scaleRateForBottomLayout * designTopViewHeight - designTopViewHeight);
        durationLayout.setLayoutParams(params);

    }

    /**
     * Restores neutral values, then rebuilds the filter chain so the setters push those values to
     * the filters and the camera.
     */
    public void resetSettings() {
        zoom = 1;
        zoomScale = 1;
        exposure = 0;
        saturation = 1;
        contrast = 1;

        applyFilters();
        maybeShowInterstitialAd();
    }

    /**
     * Ticks once a second, with the first tick after 1 s. The count grows on the timer thread,
     * while the text and the blinking indicator change on the UI thread. Any earlier task is
     * cancelled first, so two tasks never add to the count at once.
     */
    void startDurationTimer() {

        if (durationTask != null)
            durationTask.cancel();

        durationTask = new TimerTask() {
            @Override
            public void run() {
                elapsedSeconds += 1;
                // update TextView here!
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Splits the seconds into hours, minutes and seconds. For example, 3725
                        // gives 1, 2 and 5, shown as 01:02:05. Under an hour, the hour is shown as
                        // 00.
                        long currentHour = elapsedSeconds / 3600, currentMinute, currentSecond;
                        currentMinute = (elapsedSeconds - currentHour * 3600) / 60;
                        currentSecond = elapsedSeconds - currentHour * 3600 - currentMinute * 60;

                        String minuteStr = String.valueOf(currentMinute);
                        String secondStr = String.valueOf(currentSecond);

                        if (currentMinute < 10)
                            minuteStr = String.format(Locale.US, "0%d", currentMinute);

                        if (currentSecond < 10)
                            secondStr = String.format(Locale.US, "0%d", currentSecond);


                        if (currentHour == 0) {
                            durationText.setText("00:" + minuteStr + ":" + secondStr);
                        } else {
                            durationText.setText("0" + currentHour + ":" + minuteStr + ":" + secondStr);
                        }

                        // Toggling on each tick makes the recording indicator blink in one-second
                        // steps.
                        if (recordIndicator.getVisibility() != View.VISIBLE) {
                            recordIndicator.setVisibility(View.VISIBLE);
                        } else {
                            recordIndicator.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        uiTimer.schedule(durationTask, 1000, 1000);
    }

    /**
     * Acts only while a task exists. It resets the count and the text and leaves the indicator
     * visible; stopVideoRecording hides the indicator afterwards.
     */
    void stopDurationTimer() {
        if (durationTask != null) {
            elapsedSeconds = 0;
            durationText.setText("00:00:00");
            recordIndicator.setVisibility(View.VISIBLE);
            durationTask.cancel();
            durationTask = null;
        }
    }

    /**
     * Clamps exposure to the range -1.5 to 1.5 and sets the filter. It then turns the value into a
     * percent from 0 to 100, which also drives the camera's exposure compensation. Exposure 0
     * gives 50, shown as "50.0%"; exposure 1.5 gives 100, shown as "100%".
     */
    public void setExposure(float exposure) {
        this.exposure = exposure;
        if (this.exposure > 1.5f) {
            this.exposure = 1.5f;
        } else if (this.exposure < -1.5f) {
            this.exposure = -1.5f;
        }

        exposureFilter.setExposure(this.exposure);


        // The cast drops the fraction. Exposure 0.01 gives 100 * 1.51 / 3 = 50.33, which becomes
        // 50.
        int progress = (int) ((100 * (this.exposure - -1.5f)) / Math.abs(1.5f - (-1.5f)));

        if (progress == 100) {
            exposureText.setText("100%");
        } else {
            exposureText.setText(String.format(Locale.US, "%.1f%%", (float) progress));
        }

        //camera exposure
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            int minExposure = parameters.getMinExposureCompensation();
            int maxExposure = parameters.getMaxExposureCompensation();
            int currentExposure = parameters.getExposureCompensation();
            // Spreads the percent across the camera's compensation range. With limits -12 and 12,
            // a percent of 50 gives 24 * 0.5 - 12 = 0, and 75 gives 6. A camera whose limits are
            // both 0 always gets 0.
            int normalizedExposure = (int) (Math.abs(maxExposure - minExposure) * (progress / 100f) + minExposure);

            if (normalizedExposure < minExposure)
                normalizedExposure = minExposure;
            if (normalizedExposure > maxExposure)
                normalizedExposure = maxExposure;

            // Writes to the camera only when the value changes, because held buttons call this
            // every 100 ms.
            if (currentExposure != normalizedExposure) {
                parameters.setExposureCompensation(normalizedExposure);
                try {
                    getCamera().setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clamps saturation to the range 0 to 2 and sets only the filter; the camera is not involved.
     */
    public void setSaturation(float sat) {
        this.saturation = sat;

        if (this.saturation > 2f) {
            this.saturation = 2f;
        } else if (this.saturation < 0f) {
            this.saturation = 0f;
        }
        saturationFilter.setSaturation(this.saturation);
    }

    /**
     * Clamps contrast to the range 0 to 4 and sets only the filter; the camera is not involved.
     */
    public void setContrast(float contrast) {
        this.contrast = contrast;

        if (this.contrast > 4f) {
            this.contrast = 4f;
        } else if (this.contrast < 0f) {
            this.contrast = 0f;
        }

        contrastFilter.setContrast(this.contrast);
    }

    /**
     * Shows the latest gallery item on the gallery button, or clears the button when the store has
     * no last item. Loading with Glide is skipped while the activity is finishing. With
     * showAnimation, fadeView fades in over 200 ms and then snaps back to transparent, which gives
     * a capture flash.
     */
    private void refreshThumbnail(boolean showAnimation) {
        String uri = GalleryStore.getInstance().getLastUri();
        if (uri == null) {
            galleryButton.setImageResource(android.R.color.transparent);
        } else if (!isFinishing()) {
            Glide.with(MainActivity.this).load(uri).into(galleryButton);
        }

        if (showAnimation) {
            fadeView.animate().alpha(1.0f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    fadeView.setAlpha(0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Current step for held buttons. It is reset to 0.01 on each press and raised by 0.1 on each
     * repeat.
     */
    private float adjustStep = 0.1f;
    /**
     * True between press and release. The repeater stops rescheduling itself once this is false.
     */
    private boolean adjusting = false;
    /**
     * A press applies one small step at once and starts the repeater, which runs right after and
     * then every 100 ms. The steps go 0.01, 0.11, 0.21 and so on, so a held zoom button speeds up:
     * after three repeats, zoom has risen by 0.01 + 0.11 + 0.21 + 0.31 = 0.64.
     */
    View.OnTouchListener adjustTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_UP or ACTION_CANCEL stops the repeat. Returning false lets the button still
            // get its normal touch handling.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    adjustStep = 0.01f;
                    adjusting = true;
                    adjustForButton(v);
                    adjustHandler.post(adjustRepeater);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    adjusting = false;
                    break;
            }
            return false;
        }

        private final Handler adjustHandler = new Handler();
        // repeats the adjustment while the button is held, growing the step each time
        private final Runnable adjustRepeater = new Runnable() {
            @Override
            public void run() {
                // touchedView is the last button handled by adjustForButton, so each repeat acts
                // on the button being held.
                if (adjusting) {
                    adjustStep += 0.1;
                    adjustForButton(touchedView);
                    adjustHandler.postDelayed(this, 100);
                }
            }
        };
    };

    /**
     * Maps the button id to the value to change. Zoom uses the step as is. Exposure, saturation
     * and contrast use a sixteenth of it, so a press moves them by 0.000625 at first. Each setter
     * clamps, so holding a button past a limit keeps the value at that limit.
     */
    private void adjustForButton(View button) {
        touchedView = button;
        switch (button.getId()) {
            case R.id.plusZoomButton:
                setZoom(zoom + adjustStep);
                break;

            case R.id.minusZoomButton:
                setZoom(zoom - adjustStep);
                break;

            case R.id.plusExposureButton:
                setExposure(exposure + adjustStep / 16);
                break;

            case R.id.minusExposureButton:
                setExposure(exposure - adjustStep / 16);
                break;

            case R.id.plusSaturationButton:
                setSaturation(saturation + adjustStep / 16);
                break;

            case R.id.minusSaturationButton:
                setSaturation(saturation - adjustStep / 16);
                break;

            case R.id.plusContrastButton:
                setContrast(contrast + adjustStep / 16);
                break;

            case R.id.minusContrastButton:
                setContrast(contrast - adjustStep / 16);
                break;
        }
    }

    /**
     * Inserts a row into the image or the video media table, chosen by GalleryStore.isImage on the
     * path. If the insert throws, the file is handed to the media scanner instead, and the scan
     * result is ignored.
     */
    private void registerMedia(File target, ContentValues values) {
        boolean registered = false;

        try {
            getContentResolver().insert(GalleryStore.isImage(target.getAbsolutePath()) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            registered = true;
        } catch (Exception e) {
            // fall back to the media scanner below
        }

        if (!registered) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{target.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a path in a subfolder of the shared pictures directory, creating the folder if needed
     * and returning null if that fails. Type 1 gives IMG_<stamp>.jpg, type 2 gives
     * VID_<stamp>.mp4, and any other type gives null. The stamp is precise to the second, and a
     * non-zero count is appended to it. The file itself is not created here.
     */
    private File createOutputFile(int type, int count) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
        // create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (count != 0)
            timeStamp += count;
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else
            return null;

        return mediaFile;
    }

    /**
     * Returns the first step i where ratio[i] <= zoom <= ratio[i+1], with ratios stored in
     * hundredths, or the last index when none matches. With 100, 150 and 200: zoom 1.2 gives 0,
     * zoom exactly 1.5 gives 0 because the first match wins, and zoom 3 gives 2.
     */
    private int findZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double factor1 = zoomRatios.get(i) / 100.0;
            double factor2 = zoomRatios.get(i + 1) / 100.0;
            if (factor1 <= zoom && zoom <= factor2)
                return i;
        }

        return zoomRatios.size() - 1;
    }

    /**
     * Sets a single weighted focus area on the camera, switches to auto focus mode, and shows the
     * marker centred on the touch. Cameras that report no focus areas skip the area step. Every
     * path past the camera check, errors included, ends in beginFocusWait, so the focus watcher
     * triggers autofocus after a second.
     */
    private void focusAt(Rect touchRect, Point touchPoint) {
        if (getCamera() == null)
            return;

        try {
            // Cancels any pending hide from an earlier focus, so the new marker is not hidden
            // early.
            focusHandler.removeCallbacks(hideFocusRunnable);
            focusImage.setImageResource(R.drawable.focus);
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.getMaxNumFocusAreas() != 0) {
                // map the touch rectangle to the camera's -1000..1000 focus area space
                Rect focusRect = new Rect();
                int viewWidth = gpuView.getWidth();
                int viewHeight = gpuView.getHeight();
                // Maps view pixels to the camera's focus space from -1000 to 1000 on each axis, in
                // integer math. For example, on a 1080 px wide view, left = 270 gives
                // 270*2000/1080-1000 = -500, and left = 1080 gives 1000. A touch near an edge is
                // cut back to that range.
                focusRect.set(touchRect.left * 2000 / viewWidth - 1000, touchRect.top * 2000 / viewHeight - 1000, touchRect.right * 2000 / viewWidth - 1000, touchRect.bottom * 2000 / viewHeight - 1000);
                focusRect.intersect(-1000, -1000, 1000, 1000);
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                // 1000 is the highest weight a camera area accepts. With a single area, the weight
                // has nothing to compete with.
                areas.add(new Camera.Area(focusRect, 1000));

                // The area is paired with auto mode, which is also one of the two modes in which
                // triggerAutoFocus acts on the next focus wait.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                parameters.setFocusAreas(areas);
                getCamera().setParameters(parameters);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The margins centre the marker on the raw screen point. For example, a 100 px
                // marker at (540, 960) gets margins 490 and 910.
                params.setMargins(touchPoint.x - focusImage.getWidth() / 2, touchPoint.y - focusImage.getHeight() / 2, 0, 0);

                focusImage.setVisibility(View.VISIBLE);
                focusImage.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            focusImage.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(hideFocusRunnable, 1000);
        }

        beginFocusWait();

    }
}
