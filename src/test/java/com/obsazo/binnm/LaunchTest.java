/*
 * Tests the camera permission gate, PermissionsActivity, and MainActivity's return to it when the
 * permission is missing. The first test plays a refusal, a visit to the app's settings page and a
 * grant, using pause and resume as the user leaving and coming back. The second starts the camera
 * screen with no permission granted.
 */
package com.obsazo.binnm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch: the camera permission gate in front of the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{

    @Test
    public void gateAsksOnceShowsTheInfoPanelWhenRefusedAndOpensTheCameraWhenGranted()
    {
        ActivityController<PermissionsActivity> controller = Device.start(PermissionsActivity.class, null);
        PermissionsActivity gate = controller.get();
        // The gate asks during setup; the answer is then fed straight back with request code 100.
        assertEquals(Manifest.permission.CAMERA, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        gate.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, gate.findViewById(R.id.layInfo).getVisibility());
        // Clearing the queue first means the null below shows that a resume, with the permission
        // still refused, starts no activity.
        shadowOf(gate).clearNextStartedActivities();
        controller.pause().resume();
        assertNull(shadowOf(gate).getNextStartedActivity());

        gate.findViewById(R.id.btnTurnOn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(gate).getNextStartedActivity().getAction());
        // Stands for the user switching the permission on in settings; the next resume starts
        // MainActivity, finishes the gate and starts nothing else.
        Device.grant(Manifest.permission.CAMERA);
        controller.pause().resume();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void cameraScreenWithoutPermissionGoesBackToTheGate()
    {
        Device.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Android shows no window for a screen that finishes while it resumes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // With no permission, the camera screen sends the user back to the gate and finishes.
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
