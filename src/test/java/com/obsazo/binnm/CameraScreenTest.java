/*
 * Drives MainActivity under Robolectric with shadowed cameras, sensors, permissions and storage.
 * Each camera-screen behaviour is checked through visible views and private fields read by
 * reflection. setUp gives every test one back camera and the camera permission. launch builds a
 * fresh activity and stores it in controller and main, so tests that relaunch first pause, stop
 * and destroy the old one. FileManager is a singleton for the whole process, so file tests compare
 * counts before and after instead of fixed numbers.
 */
package com.obsazo.binnm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.binnm.utils.CameraLoader;
import com.obsazo.binnm.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's jobs, on Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest
{

    /**
     * Replaced by every launch; the previous controller is not torn down automatically.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp()
    {
        // Tests that need a second camera or more permissions add them before they launch.
        Device.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Device.grant(Manifest.permission.CAMERA);
    }

    private void launch()
    {
        controller = Device.start(MainActivity.class, null);
        main = controller.get();
    }

    private String text(int id)
    {
        // Reads the label's current text, which already reflects the activity's last update.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void hold(int id, long millis)
    {
        View button = main.findViewById(id);
        // The button stays pressed while Device.idle runs the clock for millis, so any repeating
        // steps fire before the release.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Device.idle(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The extra 200 ms lets work queued by the release finish before the asserts run.
        Device.idle(200);
    }

    private Camera camera()
    {
        // cameraLoader is private in the activity, so it is read by reflection to reach the open
        // Camera.
        return ((CameraLoader) ReflectionHelpers.getField(main, "cameraLoader")).getCamera();
    }

    private Object filter(String name, String field)
    {
        // Takes the activity's private filter named name and returns that filter's private field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(main, name), field);
    }

    @Test
    public void holdingZoomAndAmplificationButtonsStepsFasterAndFeedsTheFilters()
    {
        launch();
        hold(R.id.btnZoomPlus, 450);
        // Five ticks: 1 + 0.1 + 0.2 + 0.3 + 0.4 + 0.5.
        assertEquals("02.50 X ZOOM", text(R.id.txtZoom));
        // The scale filter's first matrix entry carries the zoom factor; no camera zoom is
        // involved here.
        assertEquals(2.5f, ((float[]) filter("scaleFilter", "transform3D"))[0], 0.001f);

        hold(R.id.btnAmpPlus, 450);
        // Holding amplification plus for the same 450 ms raises the exposure filter to 1.5.
        assertEquals(1.5f, (float) filter("exposureFilter", "exposure"), 0.001f);
        assertEquals("50.00 % AMPL", text(R.id.txtExpPercent));

        // After release the step starts again from 0.1.
        hold(R.id.btnZoomMinus, 0);
        // A zero-length hold is a single tap: one step of 0.1, so 2.50 goes down to 2.40.
        assertEquals("02.40 X ZOOM", text(R.id.txtZoom));
    }

    @Test
    public void zoomAndAmplificationStayInTheirRanges()
    {
        launch();
        // 100 is clamped to the upper limit of 45.
        main.zoomTo(100);
        assertEquals("45.00 X ZOOM", text(R.id.txtZoom));
        main.zoomTo(12);
        assertEquals(" 12.00 X ZOOM", text(R.id.txtZoom));
        main.zoomTo(0);
        assertEquals("0 1.00 X ZOOM", text(R.id.txtZoom));
        main.exposureTo(9);
        // The highest amplification is shown as 99.99, not 100.
        assertEquals("99.99 % AMPL", text(R.id.txtExpPercent));
        main.exposureTo(-9);
        assertEquals("00.00 % AMPL", text(R.id.txtExpPercent));
        // Below the range, the exposure filter is clamped to −2.
        assertEquals(-2f, (float) filter("exposureFilter", "exposure"), 0);
    }

    @Test
    public void zoomUsesTheCameraUpToItsLargestRatioThenScales()
    {
        launch();
        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        // The shadow camera reports zoom only after these parameters are set: two zoom steps with
        // ratios of 1x, 2x and 4x.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "2");
        parameters.set("zoom-ratios", "100,200,400");
        camera.setParameters(parameters);

        main.zoomTo(3);
        assertEquals(1, camera.getParameters().getZoom());
        assertEquals(1f, ((float[]) filter("scaleFilter", "transform3D"))[0], 0.001f);
        // 10x exceeds the largest ratio, so the camera goes to index 2 (4x) and the filter adds
        // the remaining 10 / 4 = 2.5.
        main.zoomTo(10);
        assertEquals(2, camera.getParameters().getZoom());
        assertEquals(2.5f, ((float[]) filter("scaleFilter", "transform3D"))[0], 0.001f);
    }

    @Test
    public void greenModeAndCrosshairToggle()
    {
        launch();
        // Each click flips the mono filter's intensity between 1 and 0.
        main.findViewById(R.id.btnGreenMode).performClick();
        assertEquals(1f, filter("monoFilter", "intensity"));
        main.findViewById(R.id.btnGreenMode).performClick();
        assertEquals(0f, filter("monoFilter", "intensity"));

        // The target button toggles the crosshair between GONE and VISIBLE.
        main.findViewById(R.id.btnTarget).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.imgTargetCenter).getVisibility());
        main.findViewById(R.id.btnTarget).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgTargetCenter).getVisibility());
    }

    @Test
    public void flashTurnsOnAndOffOrSaysThereIsNone()
    {
        launch();
        main.findViewById(R.id.btnFlash).performClick();
        // Without the flash feature, a tap only shows this toast.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        // A full teardown lets the next launch create a new activity that sees the flash feature.
        controller.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch();
        View btnFlash = main.findViewById(R.id.btnFlash);
        btnFlash.performClick();
        // With flash available, a tap switches the open camera to torch and marks the button
        // selected; a second tap turns it off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(btnFlash.isSelected());
        btnFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertFalse(btnFlash.isSelected());
    }

    @Test
    public void motionThenAQuietSecondStartsAutofocus() throws Exception
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(accelerometer);
        launch();
        Camera camera = camera();

        // Two accelerometer readings that differ by 2 on x count as movement.
        for (float x : new float[]{0, 2})
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(new float[]{x, 0, 9.8f}).build());
        // Movement shows the processing overlay right away, but autofocus is not requested yet.
        assertEquals(View.VISIBLE, main.findViewById(R.id.processingLayout).getVisibility());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        // Polls until autofocus is requested once the readings have stopped.
        Device.waitUntil(() -> shadowOf(camera).hasRequestedAutoFocus());
        // A successful focus callback hides the overlay and switches the focus icon to
        // focus_succeed.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.processingLayout).getVisibility());
        ImageView imgFocus = main.findViewById(R.id.imgFocus);
        assertEquals(R.drawable.focus_succeed, shadowOf(imgFocus.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapFocusesWhereTouchedOnlyWithAutofocusOff()
    {
        launch();
        // The preview is taken to be the first child of layRoot.
        View preview = ((ViewGroup) main.findViewById(R.id.layRoot)).getChildAt(0);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        preview.dispatchTouchEvent(tap);
        // While autofocus is on, which is the default, a tap does not show the focus marker.
        assertEquals(View.GONE, main.findViewById(R.id.imgFocus).getVisibility());

        // The click turns autofocus off and clears the button's selected state.
        main.findViewById(R.id.btnAutoFocus).performClick();
        assertFalse(main.findViewById(R.id.btnAutoFocus).isSelected());
        preview.dispatchTouchEvent(tap);
        ImageView imgFocus = main.findViewById(R.id.imgFocus);
        assertEquals(View.VISIBLE, imgFocus.getVisibility());
        assertEquals(R.drawable.focus, shadowOf(imgFocus.getDrawable()).getCreatedFromResId());
        Camera.Parameters parameters = camera().getParameters();
        // With autofocus off, the tap sets exactly one focus area and the auto focus mode on the
        // camera.
        assertEquals(1, parameters.getFocusAreas().size());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
    }

    @Test
    public void captureSavesAJpegThatTheGalleryListsAndShows() throws Exception
    {
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is mounted and media returns the paths that were sent for media scanning.
        Device.MediaFiles media = Device.mountStorage();
        launch();
        int before = FileManager.getInstance().getFilesCount();
        main.findViewById(R.id.btnCapture).performClick();
        // The 100 ms idle lets the capture and save finish before the list is checked.
        Device.idle(100);

        assertEquals(before + 1, FileManager.getInstance().getFilesCount());
        // The new file is the last one in the list, at index before.
        File photo = new File(FileManager.getInstance().getPath(before));
        assertEquals(Device.folder(), photo.getParentFile());
        // The name follows the same yyyyMMdd_HHmmss.jpg pattern that EditActivity uses.
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertTrue(photo.length() > 0);
        // Only the new photo was passed to the media scanner.
        assertEquals(Collections.singletonList(photo.getAbsolutePath()), media.paths);
        ImageView imgGallery = main.findViewById(R.id.imgGallery);
        // The thumbnail is replaced without blocking, so the test polls until it is no longer the
        // ic_def placeholder.
        Device.waitUntil(() -> shadowOf(imgGallery.getDrawable()).getCreatedFromResId() != R.drawable.ic_def);
    }

    @Test
    public void recordingCountsSecondsAndListsTheVideo() throws Exception
    {
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        launch();
        int before = FileManager.getInstance().getFilesCount();
        main.findViewById(R.id.btnRecord).performClick();
        // While recording, the stop animation is visible and the gallery button is disabled.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgAnim).getVisibility());
        assertFalse(main.findViewById(R.id.imgGallery).isEnabled());
        // Waits until the duration label shows that the first second has passed.
        Device.waitUntil(() -> text(R.id.txtDuration).equals("00:00:0 1"));

        // Tapping the animation stops recording, resets the counter, brings back the record button
        // and appends the video.
        main.findViewById(R.id.imgAnim).performClick();
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRecord).getVisibility());
        assertEquals(before + 1, FileManager.getInstance().getFilesCount());
        File video = new File(FileManager.getInstance().getPath(before));
        assertTrue(video.getName().endsWith(".mp4") && video.exists());
    }

    @Test
    public void leavingTheAppWhileRecordingEndsTheRecording() throws Exception
    {
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        launch();
        int before = FileManager.getInstance().getFilesCount();
        main.findViewById(R.id.btnRecord).performClick();
        Device.waitUntil(() -> text(R.id.txtDuration).equals("00:00:0 1"));

        // Pausing alone ends the recording and lists the video, before any resume.
        controller.pause();
        assertEquals(before + 1, FileManager.getInstance().getFilesCount());
        // After resume the controls are back in their idle state and the gallery can be opened
        // again.
        controller.resume();
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRecord).getVisibility());
        assertTrue(main.findViewById(R.id.imgGallery).isEnabled());
    }

    @Test
    public void controlsFollowTheDeviceOrientation()
    {
        launch();
        // The orientation listener is private, so it is called directly instead of being driven by
        // a sensor.
        OrientationEventListener listener = ReflectionHelpers.getField(main, "myOrientationEventListener");
        View layZoom = main.findViewById(R.id.layZoom);
        View btnCapture = main.findViewById(R.id.btnCapture);
        View imgGallery = main.findViewById(R.id.imgGallery);

        // 45 lies between the bands and keeps the layout of 85.
        for (int degree : new int[]{85, 45})
        {
            // Near 90 degrees, the zoom bar is mirrored, the capture button is turned −180 and the
            // gallery −90.
            listener.onOrientationChanged(degree);
            assertEquals(-1f, layZoom.getScaleX(), 0);
            assertEquals(-180f, btnCapture.getRotation(), 0);
            assertEquals(-90f, imgGallery.getRotation(), 0);
        }
        // 265 is in the band around 270, so the mirroring goes away and the gallery turns +90.
        listener.onOrientationChanged(265);
        assertEquals(1f, layZoom.getScaleX(), 0);
        assertEquals(0f, btnCapture.getRotation(), 0);
        assertEquals(90f, imgGallery.getRotation(), 0);
    }

    @Test
    public void switchButtonShowsWithTwoCamerasAndTurnsBetweenThem()
    {
        launch();
        // With one camera the switch button is INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnSwitchCamera).getVisibility());
        // The old activity is destroyed first so the relaunch reads the new camera count.
        controller.pause().stop().destroy();

        Device.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        launch();
        View btnSwitchCamera = main.findViewById(R.id.btnSwitchCamera);
        assertEquals(View.VISIBLE, btnSwitchCamera.getVisibility());
        Camera back = camera();
        btnSwitchCamera.performClick();
        // Switching releases the back camera before opening id 1, and the second click wraps back
        // to id 0.
        assertTrue(shadowOf(back).isReleased());
        assertNotSame(back, camera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        btnSwitchCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void zoomAutofocusAndCameraAreKeptAcrossARelaunch()
    {
        Device.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        launch();
        main.zoomTo(3);
        main.findViewById(R.id.btnAutoFocus).performClick();
        main.findViewById(R.id.btnSwitchCamera).performClick();
        // A full teardown comes before the relaunch, which then has to bring back the zoom, the
        // autofocus setting and camera 1.
        controller.pause().stop().destroy();

        launch();
        assertEquals("03.00 X ZOOM", text(R.id.txtZoom));
        assertFalse(main.findViewById(R.id.btnAutoFocus).isSelected());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void refusedStorageOrMicrophoneShowsTheInfoPanel()
    {
        launch();
        main.findViewById(R.id.btnCapture).performClick();
        // Capturing without storage permission asks for it with request code 100.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // The denial is delivered by hand and opens the info panel with the capture text; Back
        // then hides the panel.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInfo).getVisibility());
        assertEquals(main.getString(R.string.capture_permission), text(R.id.txtInfo));
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.layInfo).getVisibility());

        main.findViewById(R.id.btnRecord).performClick();
        // Recording asks for storage and audio together, and a denial under request code 200 shows
        // the record text.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.record_permission), text(R.id.txtInfo));
        // Turn On opens the app's details page in system Settings.
        main.findViewById(R.id.btnTurnOn).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
