/*
 * Shows the files FileManager lists as a full-screen grid of square thumbnails, marking videos
 * with an icon and a duration read through one shared MediaMetadataRetriever. GalleryAdapter asks
 * FileManager for the count and for each position's path, so a rebind always reflects
 * FileManager's current list. onResume rebinds when the fileDeleted flag has been set elsewhere,
 * then clears it. The first visible position survives recreation through saved state, and a tap
 * opens PhotoViewActivity at the tapped item. A banner ad loads unless AppManager reports ads
 * removed, and pressing back broadcasts SHOW_AD before finishing.
 */
package com.obsazo.binnm;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.binnm.utils.AppManager;
import com.obsazo.binnm.utils.FileManager;
import com.obsazo.binnm.utils.GridSpacingItemDecoration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class GalleryActivity extends AppCompatActivity
{

    /**
     * Width of the default display in pixels, set by initScreenWidth; each holder divides it by
     * spanCount to size its thumbnail.
     */
    private int screenWidth;
    /**
     * First visible item to scroll to; -1 means nothing was saved, which makes onResume jump near
     * the end of the list.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Grid column count, 3 by default and 5 when the display is rotated 90 or 270 degrees; it also
     * divides screenWidth to give the thumbnail size.
     */
    private int spanCount = 3;
    private static String LASTPOS = "lastPos";

    private GalleryAdapter adapter;
    private GridLayoutManager manager;
    /**
     * A single retriever reused for every video row that is bound, and released in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_gallery);
        // Must run before the adapter creates holders, because RegularViewHolder reads
        // screenWidth.
        initScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener((v) -> {
            finish();
        });


        // Restores the value that onSaveInstanceState stored, which is the first completely
        // visible item.
        if (savedInstanceState != null)
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);

        spanCount = 3;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();


        // Example: in landscape on a 1920-px-wide display this gives 5 columns of 384-px
        // thumbnails; in portrait on a 1080-px display, 3 columns of 360 px.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            spanCount = 5;


        RecyclerView recyclerView = findViewById(R.id.recView);
        recyclerView.setHasFixedSize(true);


        manager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(manager);


        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);


        // The decoration gets the same span count as the layout manager, so its 10-px gaps line up
        // with the columns.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        manager.scrollToPosition(lastFirstVisiblePosition);


        AdView adView = findViewById(R.id.adView);
        // Ads load only when neither removal flag in AppManager is set; otherwise the banner is
        // removed from the layout.
        if (!AppManager.getInstance().isAdsRemovedWithRewardedVideo() && !AppManager.getInstance().isAdsRemoved)
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else
            adView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // The catch keeps a failure in release from escaping onDestroy.
            retriever.release();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Sends SHOW_AD on the local broadcast manager before finishing, for any receiver
        // registered for that action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // PhotoViewActivity sets this flag after an edit returns OK; clearing it here limits each
        // change to a single refresh.
        if (FileManager.getInstance().fileDeleted)
        {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        // Only when no position was saved: scrolls so the last items show, e.g. 20 files gives
        // position 17. The field then stops being -1, so later resumes keep the user's place.
        if (lastFirstVisiblePosition == -1)
        {
            int count = FileManager.getInstance().getFilesCount();
            lastFirstVisiblePosition = count - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }


    public void initScreenWidth()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the first completely visible item, not one that is only partly shown.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }


    /**
     * Keeps no copy of the data and reads FileManager on each call, so notifyDataSetChanged is
     * enough to pick up changes to its list.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery, parent, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            RegularViewHolder vh = (RegularViewHolder) holder;
            // The same string goes to the image loader and, for videos, to Uri.parse, so it must
            // be in a form both accept.
            String stringPath = FileManager.getInstance().getUriForPosition(position);


            ImageLoader.getInstance().displayImage(stringPath, vh.img);

            // Holders are recycled, so photos hide the icon and duration while videos must set
            // both back to visible.
            if (FileManager.isPhoto(stringPath))
            {
                vh.iconVideo.setVisibility(View.GONE);
                vh.txtLength.setVisibility(View.GONE);
            } else
            {
                vh.iconVideo.setVisibility(View.VISIBLE);
                vh.txtLength.setVisibility(View.VISIBLE);
                try
                {
                    Uri uri = Uri.parse(stringPath);
                    retriever.setDataSource(NVApplication.getContext(), uri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Placeholder that stays if parsing fails; a null duration makes parseLong
                    // throw into the catch.
                    vh.txtLength.setText("00:00");
                    // Converts milliseconds to whole seconds, then splits them. Example: 3725000
                    // ms gives 3725 s, so hours 1, minutes (3725-3600)/60 = 1, seconds 5, shown as
                    // 01:01:05; 65000 ms shows 01:05.
                    long duration = Long.parseLong(time) / 1000;
                    long hours = duration / 3600;
                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + minutes * 60);
                    String minutesString = minutes < 10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
                    String secondsString = seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
                    if (hours == 0)
                    {
                        vh.txtLength.setText(String.format("%s:%s", minutesString, secondsString));
                    } else
                    {
                        vh.txtLength.setText(String.format(Locale.US, "%02d:%s:%s", hours, minutesString, secondsString));
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            vh.img.setTag(position);
            vh.img.setOnClickListener(v -> {
                    Intent i = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    // Reads the holder's adapter position at click time, not the bound position,
                    // so the right item opens after rows shift.
                    i.putExtra("pos", holder.getAdapterPosition());
                    startActivity(i);
            });
        }

        @Override
        public int getItemCount()
        {
            // Asks FileManager on every call, so the count follows its current list.
            return FileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder
        {
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView)
            {
                super(itemView);

                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);

                // Makes a square: the width is screenWidth / spanCount and the height copies it,
                // e.g. 1080 / 3 = 360 px each way.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
