/*
 * Owns one legacy android.hardware.Camera and hands it to a GPUImageView for filtered preview.
 * Callers should run loadSettings, then setCameraView, then openCamera. openCamera reads the
 * camera id and the saved white balance set by the first, and it dereferences the view set by the
 * second. switchCamera releases the camera and reopens it with the next id. releaseCamera nulls
 * the camera, so later calls see no open device. The per-camera white-balance map is filled by
 * loadSettings and written back through Prefs by saveSettings.
 */
package com.velbelix.lowlightvision.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraController {
    /**
     * Read once at construction; switchCamera relies on it for the wrap-around of cameraId.
     */
    public final int cameraCount;
    /**
     * Saved white-balance mode per camera id. loadSettings fills ids 0 and 1, with the empty
     * string meaning nothing was saved.
     */
    private final HashMap<Integer, String> whiteBalances = new HashMap<>();
    private Activity activity;
    private Camera mCamera;
    /**
     * Starts at 0 unless loadSettings restores a saved id.
     */
    private int cameraId;
    private GPUImageView cameraView;

    public CameraController(Activity activity) {
        this.activity = activity;
        cameraCount = Camera.getNumberOfCameras();
    }

    public void setCameraView(GPUImageView cameraView) {
        this.cameraView = cameraView;
    }

    public void applyContinuousVideoFocus() {
        // Without an open camera this dereference throws, and the catch only logs it, so the call
        // changes nothing.
        try {
            Camera.Parameters params = mCamera.getParameters();

            // use continuous video focus if supported
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // let Android select the right focus area(s)
            if (params.getMaxNumFocusAreas() > 0) {
                // Null focus areas hand the choice of areas back to the driver.
                params.setFocusAreas(null);
            }
            mCamera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void openCamera() {
        try {
            // If opening fails, the toast is shown and the method returns before any parameter or
            // preview setup.
            mCamera = Camera.open(this.cameraId);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        Camera.Parameters params = mCamera.getParameters();

        // use continuous picture focus if supported
        //noinspection ConstantConditions
        if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // restore the saved white balance for this camera
        if (supportsWhiteBalance()) {
            //noinspection ConstantConditions
            if (whiteBalances.get(cameraId) != null && !whiteBalances.get(cameraId).isEmpty()) {
                params.setWhiteBalance(whiteBalances.get(cameraId));
            }
        }

        // Focus and white balance are committed together in one setParameters call, before the
        // preview is attached.
        mCamera.setParameters(params);

        int degrees = calculatePreviewRotation(activity, this.cameraId);


        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        boolean flipHorizontal = false;
        // Front-facing previews are mirrored horizontally.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            flipHorizontal = true;
        }
        cameraView.getGPUImage().setUpCamera(mCamera, degrees, flipHorizontal, false);
    }

    public void releaseCamera() {
        if (mCamera != null) {
            try {
                // Each step has its own try, so a failure while clearing the callback still lets
                // release run. Nulling afterwards makes repeated calls no-ops.
                mCamera.setPreviewCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera = null;
        }
    }

    public boolean supportsWhiteBalance() {
        if (mCamera != null) {
            try {
                List<String> whiteBalances = mCamera.getParameters().getSupportedWhiteBalance();
                // A device without the feature may report null or an empty list; both count as no
                // support.
                return whiteBalances != null && whiteBalances.size() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void switchCamera() {
        if (cameraCount > 1) {
            releaseCamera();
            // Cycles through the ids; with two cameras, id 1 becomes 0.
            cameraId = (cameraId + 1) % cameraCount;
            openCamera();
        }
    }

    /**
     * Combines the display rotation with the sensor mount angle. For a front camera, orientation
     * 270 with the display at 90 gives (270+90)%360 = 0. For a back camera, orientation 90 with
     * the display at 270 gives (90-270+360)%360 = 180; the +360 keeps the result non-negative.
     */
    public int calculatePreviewRotation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Prefs.putString skips null, so a camera with no map entry keeps whatever value was stored
     * before.
     */
    public void saveSettings(Context context) {
        //noinspection ConstantConditions
        Prefs.putString(context, "currentWhiteBalanceCam0", whiteBalances.get(0));
        //noinspection ConstantConditions
        Prefs.putString(context, "currentWhiteBalanceCam1", whiteBalances.get(1));
        Prefs.putInt(context, "currentCameraId", cameraId);
    }

    /**
     * Same steps as applyContinuousVideoFocus, but with the continuous picture focus mode.
     */
    public void applyContinuousPictureFocus() {
        try {
            Camera.Parameters params = mCamera.getParameters();

            List<String> focusModes = params.getSupportedFocusModes();
            // use continuous picture focus if supported
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // let Android select the right focus area(s)
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }
            mCamera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before openCamera for the restored id and white balance to take effect.
     */
    public void loadSettings(Context context) {
        whiteBalances.put(0, Prefs.getString(context, "currentWhiteBalanceCam0", ""));
        whiteBalances.put(1, Prefs.getString(context, "currentWhiteBalanceCam1", ""));
        cameraId = Prefs.getInt(context, "currentCameraId", 0);

    }
}
