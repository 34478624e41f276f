/*
 * Drives one launch by hand: it reads the launcher activity from the package manager, starts it,
 * answers its permission request, then starts the activity that it asked for. It prints four
 * values from that screen. Both classes are found by name from the intents, so no screen is named
 * in the code.
 */
package com.obsazo.binnm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.obsazo.binnm.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android hosts this app, and here Robolectric does. This does Android's part and no
 * more: it starts the launcher activity on a device with one back camera, grants the camera
 * permission as a user answering the dialog would, follows the intent into the camera screen and
 * prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back camera with id 0, the same setup that Device.addCamera makes.
        ShadowCamera.addCameraInfo(0, back);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity gate = Robolectric.buildActivity(launcher, launch).setup().get();

        // Granting first means that a check inside the callback also passes, not just the
        // grantResults array.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        gate.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The gate's startActivity only queued this intent; the next screen is built from it here.
        Intent next = shadowOf(gate).getNextStartedActivity();
        Class<Activity> screen = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        Activity camera = Robolectric.buildActivity(screen, next).setup().get();

        System.out.println("Started " + screen.getSimpleName() + " from " + launcher.getSimpleName());
        System.out.println("Zoom: " + ((TextView) camera.findViewById(R.id.txtZoom)).getText());
        System.out.println("Amplification: " + ((TextView) camera.findViewById(R.id.txtExpPercent)).getText());
        // No storage is mounted here, so the count is whatever FileManager's instance holds at
        // this point.
        System.out.println("Gallery files: " + FileManager.getInstance().getFilesCount());
    }
}
