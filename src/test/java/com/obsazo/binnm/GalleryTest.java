/*
 * Runs the path from capture to gallery, and then the viewer. Each test makes its files either
 * through the camera screen's buttons or through Device.addFile followed by
 * FileManager.initPhotosPaths. setUp gives every test a back camera, the camera, storage and audio
 * permissions, and fresh storage. Robolectric only records a startActivity, so each test starts
 * the next screen itself from the intent it reads back. The assertions read
 * FileManager.getInstance() after acting on the screens, so they rely on the screens changing that
 * same object.
 */
package com.obsazo.binnm;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsazo.binnm.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery and the viewer over the files in the app's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{

    @Before
    public void setUp()
    {
        Device.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Device.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        Device.mountStorage();
    }

    /**
     * Throws NullPointerException if no holder is laid out at that position, so only on-screen
     * positions work.
     */
    private View cell(RecyclerView recView, int position)
    {
        return recView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void galleryListsCapturesWithAVideosLength()
    {
        MainActivity main = Device.start(MainActivity.class, null).get();
        // A capture, then after 100 ms a recording started and stopped by two clicks: a photo at
        // position 0 and a video at 1.
        main.findViewById(R.id.btnCapture).performClick();
        Device.idle(100);
        main.findViewById(R.id.btnRecord).performClick();
        main.findViewById(R.id.btnRecord).performClick();
        String video = FileManager.getInstance().getUriForPosition(1);
        // Gives the video's Uri a duration of 65000 ms, which is 65 s, one minute and five
        // seconds, shown as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        main.findViewById(R.id.imgGallery).performClick();
        // getNextStartedActivity pops intents in start order: the first one queued carries pos 0,
        // and the next is the gallery's, which is started for real below.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("pos", -1));
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());

        // Starting it lays out the list, so holders exist for both positions read below.
        RecyclerView recView = Device.start(GalleryActivity.class, gallery).get().findViewById(R.id.recView);
        assertEquals(2, recView.getAdapter().getItemCount());
        assertEquals(View.GONE, cell(recView, 0).findViewById(R.id.iconVideo).getVisibility());
        assertEquals(View.VISIBLE, cell(recView, 1).findViewById(R.id.iconVideo).getVisibility());
        assertEquals("01:05", ((TextView) cell(recView, 1).findViewById(R.id.txtLength)).getText().toString());
    }

    @Test
    public void gridSpacesColumnsAndRowsButNotTheEdges() throws Exception
    {
        // Four 8×8 photos, 20200101 to 20200104, so initPhotosPaths finds four items.
        for (int i = 0; i < 4; i++)
            Device.addFile("2020010" + (i + 1) + "_000000.jpg", 8, 8);
        FileManager.getInstance().initPhotosPaths();
        RecyclerView recView = Device.start(GalleryActivity.class, null).get().findViewById(R.id.recView);
        RecyclerView.LayoutManager grid = recView.getLayoutManager();
        // Rows are {top, left, right} in pixels. The column gap is 10: cell 0's right 7 plus cell
        // 1's left 3, and cell 1's right 4 plus cell 2's left 6. Only cell 3 gets a top of 10, so
        // the grid has three columns and the outer edges get 0.
        int[][] expected = {{0, 0, 7}, {0, 3, 4}, {0, 6, 0}, {10, 0, 7}};
        for (int i = 0; i < 4; i++)
        {
            View cell = cell(recView, i);
            assertEquals(expected[i][0], grid.getTopDecorationHeight(cell));
            assertEquals(expected[i][1], grid.getLeftDecorationWidth(cell));
            assertEquals(expected[i][2], grid.getRightDecorationWidth(cell));
        }
    }

    @Test
    public void viewerSwipesTogglesItsBarsAndPlaysAVideo() throws Exception
    {
        File photo = Device.addFile("20200101_000000.jpg", 8, 8);
        File video = Device.addFile("20200102_000000.mp4", 0, 0);
        // A second apart, so the files never tie; the test expects the photo on page 0 and the
        // video on page 1.
        photo.setLastModified(video.lastModified() - 1000);
        FileManager.getInstance().initPhotosPaths();
        PhotoViewActivity viewer = Device.start(PhotoViewActivity.class, null).get();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        TextView title = viewer.findViewById(R.id.txtTitle);
        View btnEdit = viewer.findViewById(R.id.btnEdit);
        assertEquals(View.VISIBLE, btnEdit.getVisibility());

        // The first tap on page 0 hides both bars and the second shows them again.
        for (int visibility : new int[]{View.GONE, View.VISIBLE})
        {
            pager.getChildAt(0).performClick();
            assertEquals(visibility, viewer.findViewById(R.id.layBar).getVisibility());
            assertEquals(visibility, viewer.findViewById(R.id.bottomBar).getVisibility());
        }

        // Page 1 is the video: the title counts from 1, and edit is hidden for a video.
        pager.setCurrentItem(1);
        assertEquals("2/2", title.getText().toString());
        assertEquals(View.GONE, btnEdit.getVisibility());
        ((ViewGroup) pager.getChildAt(1)).getChildAt(1).performClick();
        // The tap on the video page's second child asks another app to play it, through a content
        // Uri under the app's provider that it is allowed to read.
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue(play.getData().toString().startsWith("content://com.obsazo.binnm.provider/"));
        // Masking ignores any other flags the intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void viewerSharesDeletesAndTheGridRebindsOnReturn() throws Exception
    {
        File first = Device.addFile("20200101_000000.jpg", 8, 8);
        File second = Device.addFile("20200102_000000.jpg", 8, 8);
        first.setLastModified(second.lastModified() - 1000);
        // The .txt file is not counted: the count is 2, and position 2 gives null.
        Device.addFile("notes.txt", 0, 0);
        FileManager.getInstance().initPhotosPaths();
        assertEquals(2, FileManager.getInstance().getFilesCount());
        assertNull(FileManager.getInstance().getPath(2));

        ActivityController<GalleryActivity> galleryController = Device.start(GalleryActivity.class, null);
        GalleryActivity gallery = galleryController.get();
        RecyclerView recView = gallery.findViewById(R.id.recView);
        // Tapping the second cell passes pos 1, so the viewer opens on 2/2.
        cell(recView, 1).findViewById(R.id.img).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("pos", -1));
        // Paused while the viewer runs and resumed later, as when the user comes back.
        galleryController.pause();

        PhotoViewActivity viewer = Device.start(PhotoViewActivity.class, open).get();
        TextView title = viewer.findViewById(R.id.txtTitle);
        assertEquals("2/2", title.getText().toString());

        viewer.findViewById(R.id.btnShare).performClick();
        // The share intent sits inside a chooser as EXTRA_INTENT, and the photo goes as a content
        // Uri from the app's provider.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obsazo.binnm.provider", shared.getAuthority());

        // Delete asks first; after the positive button and 100 ms the file is gone from disk and
        // the viewer moves to its one remaining item.
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(100);
        assertFalse(second.exists());
        assertEquals(1, FileManager.getInstance().getFilesCount());
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("1/1", title.getText().toString());

        // Resuming the gallery brings it up to date with the deletion: afterwards fileDeleted
        // reads false and one row is left.
        galleryController.resume();
        Device.idle(100);
        assertFalse(FileManager.getInstance().fileDeleted);
        assertEquals(1, recView.getChildCount());

        // Deleting the last file leaves nothing to show, so the viewer finishes.
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(100);
        assertTrue(viewer.isFinishing());
    }
}
