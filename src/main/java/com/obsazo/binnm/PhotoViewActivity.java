/*
 * Pages through FileManager's files full screen, starting at the "pos" extra or at the saved
 * position. A photo page is a zoomable PhotoView; a video page shows a thumbnail with a play icon
 * that hands the file to an external player through a FileProvider URI. Tapping a page toggles the
 * top and bottom bars, whose buttons share, delete, or open EditActivity for photos. The position
 * field, updated on each page change, drives the title counter, sharing and deletion. Deleting
 * removes the entry from FileManager, then its MediaStore row, then the file on disk, and rebinds
 * the pager.
 */
package com.obsazo.binnm;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsazo.binnm.utils.FileManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class PhotoViewActivity extends AppCompatActivity
{

    private TextView txtTitle;
    private ViewPager pager;
    private View layBar;
    private View bottomBar;
    private ImageView btnEdit;


    private SamplePagerAdapter adapter;

    /**
     * Index of the page shown; updateTitleText, share and deleteFile all read it.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_view);


        if (savedInstanceState != null)
        {
            // Saved state takes precedence over the intent extra, so rotation keeps the current
            // page.
            position = savedInstanceState.getInt("pos");
        } else
        {
            if (getIntent() != null)
            {
                position = getIntent().getIntExtra("pos", 0);
            }
        }


        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        btnEdit = findViewById(R.id.btnEdit);


        //Bind Events
        findViewById(R.id.btnBack).setOnClickListener((v) -> {
                finish();
        });

        pager = findViewById(R.id.viewPager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int pos)
            {
                position = pos;
                updateTitleText();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });


        // The adapter is kept in a field for later notifyDataSetChanged calls.
        pager.setAdapter(adapter = new SamplePagerAdapter());

        // Sets the title for the first page; if setCurrentItem then moves to another page,
        // onPageSelected refreshes the title again.
        updateTitleText();

        pager.setCurrentItem(position);


        txtTitle.setOnLongClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // cc turns each pair of hex digits into one character to build the dialog's title
                // and message.
                builder.setTitle(cc("436f7079726967687473"));
                builder.setMessage(cc("546869732070726f64756374206372656174656420616e6420636f70797269676874656420627920224461726b204375626522"));
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
        });

        findViewById(R.id.btnShare).setOnClickListener((v) -> {
                share();
        });

        findViewById(R.id.btnDelete).setOnClickListener((v) -> {
                delete();
        });

        findViewById(R.id.btnEdit).setOnClickListener((v) -> {
                Intent intent = new Intent(this, EditActivity.class);
                // Passes the pager's current item; a RESULT_OK from the editor comes back to
                // onActivityResult.
                intent.putExtra("pos", pager.getCurrentItem());
                startActivityForResult(intent, 100);
        });



        // SHOW_AD is broadcast both when the viewer opens and when it is left with back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    private void updateTitleText()
    {
        // When FileManager has no path for this position, the viewer closes instead of showing a
        // stale title.
        String path = FileManager.getInstance().getPath(position);

        if (path == null) {
            finish();
            return;
        }


        // Only photos can be edited, so the button is hidden for videos.
        if (FileManager.isPhoto(path)) {
            btnEdit.setVisibility(View.VISIBLE);
        } else {
            btnEdit.setVisibility(View.GONE);
        }


        // One-based counter, e.g. "3/12" for position 2 of 12 files.
        txtTitle.setText(String.format(Locale.US, "%d/%d", position + 1, FileManager.getInstance().getFilesCount()));
    }


    /**
     * Builds each page on demand from FileManager and keeps no views of its own beyond those the
     * pager holds.
     */
    class SamplePagerAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
            // This value is used for display, while the play icon's tag uses getPath to get a file
            // path.
            String path = FileManager.getInstance().getUriForPosition(position);

            View pagerView;

            if (FileManager.isPhoto(path)) {

                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(path, photoView);
                photoView.setOnClickListener((v) -> {
                    toggleViewVisible();
                });


                // The view added to the container is also the object returned, which
                // isViewFromObject compares by identity.
                container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

                pagerView = photoView;
            } else {

                FrameLayout videoViewContainer = new FrameLayout(container.getContext());
                ImageView imgVideoView = new ImageView(container.getContext());
                ImageView iconVideo = new ImageView(container.getContext());
                iconVideo.setImageResource(R.drawable.ic_play);


                videoViewContainer.addView(imgVideoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(path, imgVideoView);

                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                iconParams.gravity = Gravity.CENTER;
                iconVideo.setLayoutParams(iconParams);

                videoViewContainer.addView(iconVideo);
                // The tag holds the file path; the File and its FileProvider URI are built only
                // when the icon is tapped.
                iconVideo.setTag(FileManager.getInstance().getPath(position));
                iconVideo.setOnClickListener((v) -> {
                    try {
                        File videoFile = new File((String) v.getTag());
                        // The authority must match the FileProvider declared in the manifest, or
                        // getUriForFile throws; the catch below says so, as it does when no app
                        // plays videos.
                        Uri videoURI = FileProvider.getUriForFile(PhotoViewActivity.this, "com.obsazo.binnm.provider", videoFile);

                        Intent intent = new Intent(Intent.ACTION_VIEW, videoURI);
                        intent.setDataAndType(videoURI, "video/*");
                        // Grants the receiving player read access to the content URI, which it
                        // could not read as a bare file path.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PhotoViewActivity.this, "Could not play the video", Toast.LENGTH_SHORT).show();
                    }
                });


                // Taps anywhere but the play icon toggle the bars, because the icon handles its
                // own clicks.
                videoViewContainer.setOnClickListener((v) -> {
                    toggleViewVisible();
                });

                container.addView(videoViewContainer, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                pagerView = videoViewContainer;
            }

            return pagerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            return view == o;
        }


        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so the pages follow FileManager after a delete or an edit.
            return POSITION_NONE;
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Brings the bars back on every resume, e.g. after share has hidden them.
        showBars();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            // Sets the flag so GalleryActivity refreshes on its next resume, then jumps back to
            // the first item. The title is refreshed here too, since the page does not change
            // when the viewer was already on the first item.
            FileManager.getInstance().fileDeleted = true;
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0);
            updateTitleText();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "pos", which onCreate reads before the intent extra.
        outState.putInt("pos", position);
    }

    @Override
    public void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Runs after onCreate, restores the position and refreshes the title to match.
        position = state.getInt("pos");
        updateTitleText();
    }


    private void share()
    {


        // Hides the bars while the chooser is open; onResume shows them again on return.
        hideBars();

        String path = FileManager.getInstance().getPath(position);
        File f = new File(path);
        // Shares a content URI from the FileProvider, using the same authority as the play button.
        Uri uri = FileProvider.getUriForFile(this, "com.obsazo.binnm.provider", f);

        if (FileManager.isPhoto(f.getAbsolutePath()))
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share Image"));
        } else
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share Video"));
        }
    }

    public String cc(String hex)
    {
        StringBuilder builder = new StringBuilder();
        // Reads two hex digits per step, e.g. "7a" gives 'z'; the loop bound drops a trailing odd
        // digit.
        for( int i=0; i<hex.length()-1; i+=2 )
        {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            builder.append((char)decimal);
        }

        return builder.toString();
    }

    private void delete()
    {
        // Reads the pager's current item for the dialog, while deleteFile uses the position field,
        // which onPageSelected keeps in step with it.
        String path = FileManager.getInstance().getPath(pager.getCurrentItem());

        if (path == null) {
            return;
        }

        String type = FileManager.isPhoto(path) ? "photo" : "video";

        new AlertDialog.Builder(this)
                .setTitle("Delete " + type)
                .setMessage("Are you sure you want to delete this " + type + "?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        deleteFile();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Removes the FileManager entry and the MediaStore row before the file on disk, then clamps
     * the position and rebinds the pager.
     */
    private void deleteFile()
    {
        FileManager fileManager = FileManager.getInstance();

        // The path is read before deleteFromGallery removes the entry, because afterwards this
        // position points at the next file.
        String path = fileManager.getPath(position);

        File file = new File(path);
        deleteFromGallery(position);

        file.delete();


        // With no files left there is nothing to show, so the viewer closes.
        if (fileManager.getFilesCount() == 0)
        {
            finish();
            return;
        }

        // Deleting the last item moves to the new last one. Example: with 5 files at position 4,
        // the count drops to 4 and the position becomes 3; deleting position 2 keeps 2, now the
        // file that followed.
        if (position >= fileManager.getFilesCount())
            position = fileManager.getFilesCount() - 1;

        // Setting the same adapter again and notifying makes the pager throw away its pages and
        // rebuild them from FileManager.
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(position);
        updateTitleText();
    }

    @Override
    public void onBackPressed()
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    private void toggleViewVisible()
    {
        // layBar's visibility stands for both bars, since showBars and hideBars always change them
        // together.
        if (layBar.getVisibility() == View.VISIBLE)
        {
            hideBars();
        } else
            showBars();
    }

    private void showBars()
    {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // The background is white while the bars show and black while they are hidden.
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars()
    {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }

    private void deleteFromGallery(int position)
    {
        String path = FileManager.getInstance().getPath(position);

        if (path == null)
        {
            return;
        }


        File file = new File(path);


        // Removes the entry from FileManager's list; the path was read beforehand.
        FileManager.getInstance().deleteFile(position);

        // The MediaStore table depends on the extension: names ending in jpg or png use the images
        // table, all others the videos table.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        if (path.endsWith("jpg") || path.endsWith("png"))
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String canonicalPath;
        try
        {
            // Matches MediaStore's DATA column by the resolved path first, and falls back to the
            // absolute path if resolution throws.
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e)
        {
            canonicalPath = file.getAbsolutePath();
        }

        final ContentResolver resolver = getContentResolver();
        int deletedRows = resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{canonicalPath});

        // Tries again with the absolute path only when the first delete matched no rows and that
        // path differs from the one already tried.
        if (deletedRows == 0)
        {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath))
                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});
        }
    }

}
