/*
 * Tests ad timing, ad removal through a rewarded video, the long-press dialogs and the photo
 * editor. setUp sets AppManager's isAdShowed back to false, which AdActivity sets to true, as the
 * first test checks. It then gives each test a back camera, the camera permission and fresh
 * storage. Most ad checks go through lastAdShownAfterAdRequest, which reads the time of the last
 * interstitial from MainActivity.
 */
package com.obsazo.binnm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obsazo.binnm.utils.AppManager;
import com.obsazo.binnm.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad screen, the ad removal panel, the photo editor and the long-press dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{

    @Before
    public void setUp()
    {
        AppManager.getInstance().isAdShowed = false;
        Device.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Device.grant(Manifest.permission.CAMERA);
        Device.mountStorage();
    }

    /**
     * Sends SHOW_AD locally, runs what is due, and reads the private lastAdShown field; the tests
     * take 0 to mean that no interstitial was shown.
     */
    private long lastAdShownAfterAdRequest(MainActivity main)
    {
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        Device.idle(0);
        return ReflectionHelpers.getField(main, "lastAdShown");
    }

    @Test
    public void adScreenShowsAnAdAfterTenSecondsAndCloses()
    {
        MainActivity main = Device.start(MainActivity.class, null).get();
        // 9 s of looper time start nothing; the tenth second starts AdActivity.
        Device.idle(9000);
        assertNull(shadowOf(main).getNextStartedActivity());
        Device.idle(1000);
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());

        Activity adScreen = Device.start(AdActivity.class, ad).get();
        assertTrue(AppManager.getInstance().isAdShowed);
        // AdActivity sets isAdShowed and is already finishing when setup returns.
        assertTrue(adScreen.isFinishing());

        // The interstitial then waits 30 s from the camera screen's start.
        MainActivity next = Device.start(MainActivity.class, null).get();
        // The new screen stamps lastAdShown when it starts, so a request made at once leaves the
        // stamp as it was.
        assertNotEquals(0L, (long) ReflectionHelpers.getField(next, "lastAdShown"));
        long started = ReflectionHelpers.getField(next, "lastAdShown");
        assertEquals(started, lastAdShownAfterAdRequest(next));
    }

    @Test
    public void interstitialShowsOnRequestAtMostOnceIn30Seconds()
    {
        MainActivity main = Device.start(MainActivity.class, null).get();
        // The first request on a fresh screen shows the interstitial and stamps the time; a second
        // one right after leaves the stamp unchanged.
        long shown = lastAdShownAfterAdRequest(main);
        assertNotEquals(0L, shown);
        assertEquals(shown, lastAdShownAfterAdRequest(main));
    }

    @Test
    public void watchedVideoRemovesTheButtonTheInterstitialAndTheBanner()
    {
        MainActivity main = Device.start(MainActivity.class, null).get();
        View btnRemoveAds = main.findViewById(R.id.btnRemoveAds);
        // Closing the panel takes btnWatch out of the layout, so findViewById gives null, and
        // leaves btnRemoveAds showing.
        btnRemoveAds.performClick();
        Device.idle(0);
        main.findViewById(R.id.btnClose).performClick();
        Device.idle(0);
        assertNull(main.findViewById(R.id.btnWatch));
        assertEquals(View.VISIBLE, btnRemoveAds.getVisibility());

        btnRemoveAds.performClick();
        Device.idle(0);
        // After watching, the panel is gone, the button is hidden and AppManager records the
        // reward.
        main.findViewById(R.id.btnWatch).performClick();
        Device.idle(0);
        assertNull(main.findViewById(R.id.btnWatch));
        assertEquals(View.GONE, btnRemoveAds.getVisibility());
        assertTrue(AppManager.getInstance().isAdsRemovedWithRewardedVideo());

        // With the reward, a request leaves lastAdShown at 0, ten seconds start no AdActivity, and
        // new gallery and camera screens hide the banner and the button.
        assertEquals(0L, lastAdShownAfterAdRequest(main));
        Device.idle(10000);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, Device.start(GalleryActivity.class, null).get().findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, Device.start(MainActivity.class, null).get().findViewById(R.id.btnRemoveAds).getVisibility());
    }

    @Test
    public void rewardLastsADayAcrossRestarts()
    {
        Context app = RuntimeEnvironment.getApplication();
        // 3,600,000 ms fits in an int, so 60 * 60 * 1000 cannot overflow before it widens to long.
        long hour = 60 * 60 * 1000;
        AppManager.getInstance().setRewardedVideoWatched();
        AppManager.getInstance().load();
        assertTrue(AppManager.getInstance().isAdsRemovedWithRewardedVideo());

        // A stamp 23 hours old still counts; one 25 hours old has lapsed, and one an hour in the
        // future is also refused.
        for (long age : new long[]{23 * hour, 25 * hour, -hour})
        {
            // commit writes before it returns, so load reads the new rewardTime.
            app.getSharedPreferences("AppManager", Context.MODE_PRIVATE).edit()
                    .putLong("rewardTime", System.currentTimeMillis() - age).commit();
            AppManager.getInstance().load();
            assertEquals(age == 23 * hour, AppManager.getInstance().isAdsRemovedWithRewardedVideo());
        }
    }

    @Test
    public void longPressOnTheViewerTitleOrTheTurnOnButtonShowsADialog() throws Exception
    {
        Device.addFile("20200101_000000.jpg", 8, 8);
        FileManager.getInstance().initPhotosPaths();
        PhotoViewActivity viewer = Device.start(PhotoViewActivity.class, null).get();
        MainActivity main = Device.start(MainActivity.class, null).get();
        // Refusing the storage permission shows the camera screen's info panel, where btnTurnOn
        // can be long-pressed.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInfo).getVisibility());

        for (View owner : new View[]{viewer.findViewById(R.id.txtTitle), main.findViewById(R.id.btnTurnOn)})
        {
            // true means a listener handled the press; the dialog must then show a title and a
            // message that are not empty.
            assertTrue(owner.performLongClick());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNotEquals(0, ((TextView) dialog.findViewById(R.id.alertTitle)).length());
            assertNotEquals(0, ((TextView) dialog.findViewById(android.R.id.message)).length());
            dialog.dismiss();
        }
    }

    @Test
    public void editSavesATurnedCopyThatTheViewerCounts() throws Exception
    {
        // 40 wide by 20 high, so a quarter turn shows up in the saved copy as 20 by 40.
        Device.addFile("20200101_000000.jpg", 40, 20);
        FileManager.getInstance().initPhotosPaths();
        PhotoViewActivity viewer = Device.start(PhotoViewActivity.class, null).get();

        viewer.findViewById(R.id.btnEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(100, edit.requestCode);
        EditActivity editor = Device.start(EditActivity.class, edit.intent).get();
        // Back cancels and saves nothing: the count stays 1.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(1, FileManager.getInstance().getFilesCount());

        // A second editor on the same intent rotates once and saves: the result is OK, and a new
        // .jpg in the app's folder at position 1 decodes as 20 by 40.
        editor = Device.start(EditActivity.class, edit.intent).get();
        editor.findViewById(R.id.btnRotate).performClick();
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertEquals(2, FileManager.getInstance().getFilesCount());
        String saved = FileManager.getInstance().getPath(1);
        assertTrue(saved.startsWith(Device.folder().getPath()) && saved.endsWith(".jpg"));
        Bitmap turned = BitmapFactory.decodeFile(saved);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // When the result comes back, the viewer reloads: it now has 2 pages, stays on the first
        // at 1/2, and fileDeleted reads true.
        shadowOf(viewer).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(FileManager.getInstance().fileDeleted);
    }
}
