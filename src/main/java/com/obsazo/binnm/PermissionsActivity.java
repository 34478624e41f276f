/*
 * Opens MainActivity only once the camera permission is held. Each resume checks it: if granted,
 * MainActivity starts; if not, the system request is shown at most once per instance. A denial
 * reveals the info layout, whose button opens this app's settings page, and the next resume checks
 * the permission again when the user comes back.
 */
package com.obsazo.binnm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obsazo.binnm.utils.FileManager;

public class PermissionsActivity extends AppCompatActivity
{

    /**
     * Stops onResume from asking again, because the permission dialog itself pauses and resumes
     * the activity.
     */
    private boolean askedForPermissions;
    /**
     * Lets both onResume and the permission result call callMainActivity without starting
     * MainActivity twice.
     */
    private boolean mainActivityStarted;
    private View layInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        layInfo = findViewById(R.id.layInfo);
    }


    /**
     * Public with a single View parameter, the signature an onClick attribute in a layout
     * requires; opens this app's details page in system settings.
     */
    public void btnTurnOn_Click(View v)
    {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            callMainActivity();
        } else
        {
            if (!askedForPermissions)
            {
                askedForPermissions = true;
                // Request code 100 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {
                                        Manifest.permission.CAMERA
                                },
                        100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

        if (requestCode == 100)
        {
            // An empty result (the request was cancelled) or any single denied entry blocks the
            // launch.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                    allPermissionsGranted = false;
            }


            if (allPermissionsGranted)
                callMainActivity();
            else
                layInfo.setVisibility(View.VISIBLE);
        }
    }

    private void callMainActivity()
    {
        if (!mainActivityStarted)
        {
            mainActivityStarted = true;
            // Rebuilds FileManager's list now that access is granted, before MainActivity reads
            // it.
            FileManager.getInstance().initPhotosPaths();
            startActivity(new Intent(this, MainActivity.class));
            // Finishing takes this screen off the back stack, so back from MainActivity does not
            // return here.
            finish();
        }
    }
}
