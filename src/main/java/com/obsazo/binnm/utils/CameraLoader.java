/*
 * Owns the one open Camera for a camera screen and connects it to a GPUImageView. The view must be
 * set with setGpuImageView before openCamera. openCamera and releaseCamera bracket each use, and
 * switchCamera releases, moves to the next id and opens again. The selected id can be saved to and
 * restored from UserDefaults. The recording-hint methods change the open camera's parameters and
 * do nothing when none is open.
 */
package com.obsazo.binnm.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens the device's cameras one at a time and hands the open one to the GPUImageView preview.
 */
public class CameraLoader
{

    /**
     * Read once in the constructor, so cameras that appear later aren't counted until a new loader
     * is created.
     */
    public int NumberOfCameras;
    private final Activity activity;
    private int currentCameraId = 0;
    private Camera camera;
    private GPUImageView gpuImageView;

    public CameraLoader(Activity activity)
    {
        this.activity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void restoreState(Context context)
    {
        // The stored id is dropped when the device now has fewer cameras, so a saved front camera
        // falls back to camera 0.
        currentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
        if (currentCameraId >= NumberOfCameras)
            currentCameraId = 0;
    }

    public void saveState(Context context)
    {
        UserDefaults.putInt(context, "currentCameraId", currentCameraId);
    }

    public void setGpuImageView(GPUImageView gpuImageView)
    {
        this.gpuImageView = gpuImageView;
    }

    public Camera getCamera()
    {
        return camera;
    }

    /**
     * Throws when the camera can't be opened; MainActivity then shows its toast.
     */
    public void openCamera()
    {
        // Camera.open throws a RuntimeException when the camera is busy or unavailable.
        camera = Camera.open(currentCameraId);
        Camera.Parameters parameters = camera.getParameters();
        // Autofocus is set only when the camera lists it; otherwise the camera's own default focus
        // mode stays.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Front: sensor 270 with display 90 gives (270 + 90) % 360 = 0. Back: sensor 90 with
        // display 270 gives (90 − 270 + 360) % 360 = 180; the + 360 keeps the result from going
        // negative.
        int orientation = front ? (info.orientation + getDisplayDegrees()) % 360
                : (info.orientation - getDisplayDegrees() + 360) % 360;
        // Front images are flipped horizontally so the preview acts as a mirror; nothing is
        // flipped vertically.
        gpuImageView.setUpCamera(camera, orientation, front, false);
    }

    private int getDisplayDegrees()
    {
        // Any value other than the three listed rotations is treated as 0 degrees.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public void switchCamera()
    {
        releaseCamera();
        // The id wraps around: with two cameras it goes 0, 1, 0. Releasing first matters because a
        // camera can be opened by only one client at a time.
        currentCameraId = (currentCameraId + 1) % NumberOfCameras;
        openCamera();
    }

    public void changeToVideo()
    {
        setRecordingHint(true);
    }

    public void changeToPhoto()
    {
        setRecordingHint(false);
    }

    private void setRecordingHint(boolean hint)
    {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRecordingHint(hint);
        camera.setParameters(parameters);
    }

    public void releaseCamera()
    {
        if (camera != null)
        {
            // Preview is stopped before release, and the field is nulled so getCamera and
            // setRecordingHint can see that the camera is closed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
