/*
 * Builds the simulated phone that the test classes drive through static helpers. Tests call
 * mountStorage in their setup before any file or gallery work, because it moves external storage
 * so that Pictures sits inside it and puts MediaFiles in place as the media store. folder and
 * addFile then write files where the app looks, and the app's later inserts and deletes reach
 * MediaFiles. idle moves the main looper's fake clock, while waitUntil spends real time on work
 * that runs off that clock.
 */
package com.obsazo.binnm;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: cameras, the user's answers to permission dialogs, files already
 * on the phone, and time passing.
 */
final class Device
{

    /**
     * Registers the CameraInfo under id with ShadowCamera, so the app's camera lookups see it; the
     * tests pass Camera.CameraInfo.CAMERA_FACING_BACK as facing.
     */
    static void addCamera(int id, int facing)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static void grant(String... permissions)
    {
        // Grants on the application's shadow, so every activity's later permission checks pass;
        // nothing here revokes them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent)
    {
        // setup runs create, start, postCreate, resume and visible, so the screen is already
        // showing when it is returned; intent may be null.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * As on a phone, the public Pictures folder lies in the external storage that FileProvider
     * serves; FileProvider forgets the roots it kept from an earlier test's storage.
     */
    static MediaFiles mountStorage()
    {
        // Pictures is looked up first and its parent becomes the storage root, so Pictures ends up
        // inside the root that FileProvider resolves.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // sCache is private, hence the reflection; emptying it makes the next FileProvider lookup
        // build its roots from the storage just set.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MediaFiles media = new MediaFiles();
        // Under MediaStore.AUTHORITY the app's media-store calls land here, and the returned
        // object lets a test read paths.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        return media;
    }

    /**
     * The phone's media store, as far as the app uses it: files added by path and deleted by path.
     */
    static class MediaFiles extends ContentProvider
    {
        /**
         * Kept in insertion order; a path inserted twice is listed twice, and a delete removes
         * only the first match.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // Ends in the list size after the add: the first insert gives .../1, the second .../2,
            // and after a delete a number can come back.
            return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Uses only the first selection argument, as the path; gives 1 if it was listed, else
            // 0, and throws when selectionArgs is null or empty.
            return paths.remove(selectionArgs[0]) ? 1 : 0;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        /**
         * query, getType and update do nothing, so a query gets a null cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    static File folder()
    {
        // The app's folder_name string under public Pictures, the folder that mountStorage placed
        // inside storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.folder_name));
    }

    /**
     * A photo of the given size, or an empty video, already in the app's folder.
     */
    static File addFile(String name, int width, int height) throws IOException
    {
        File file = new File(folder(), name);
        // The mkdirs result is ignored; it is false when the folder already exists, which is the
        // case from the second file on.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Only names ending in .jpg get JPEG data, at quality 90; .mp4 or .txt names leave an
            // empty file and width and height unused.
            if (name.endsWith(".jpg"))
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void idle(long millis)
    {
        // Runs everything due within millis of fake time with no real waiting; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Lets real time pass for the app's own timers, running what they post, until done holds.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException
    {
        // At most 50 rounds of 100 ms, about five seconds of real time, with each round running
        // what the timers posted to the main looper.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition that never holds fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
