/*
 * Runs once per process to set up crash reporting, AppManager's saved settings, the image loader
 * with memory and disk caching, FileManager's list and mobile ads. It then registers itself for
 * activity lifecycle callbacks to track whether an activity is in the foreground. It also exposes
 * itself as a static Context for code that has none, and holds the SHOW_AD action name the
 * activities broadcast.
 */
package com.obsazo.binnm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.obsazo.binnm.utils.AppManager;
import com.obsazo.binnm.utils.FileManager;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

public class NVApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{

    /**
     * Set in onCreate; getContext returns null until then.
     */
    private static NVApplication instance;
    /**
     * Set true on any resume and false on any pause; when one activity replaces another, the old
     * one pauses before the new one resumes, so the flag ends true.
     */
    private static boolean isAnyActivityVisible;
    /**
     * Action the activities broadcast locally when opened or left with back.
     */
    public static String SHOW_AD = "showAd";

    @Override
    public void onCreate()
    {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        instance = this;

        AppManager.getInstance().load();

        // Default options for every display call that passes none: cached in memory and on disk,
        // ic_def shown while loading, for empty URIs and on failure, and rotation taken from EXIF
        // data.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_def)
                .showImageForEmptyUri(R.drawable.ic_def)
                .showImageOnFail(R.drawable.ic_def)
                .considerExifParams(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .build();

        // Must run before any displayImage call, which both gallery activities make.
        ImageLoader.getInstance().init(config);

        // Builds the file list at startup; PermissionsActivity rebuilds it once access is granted.
        FileManager.getInstance().initPhotosPaths();

        MobileAds.initialize(this, this.getString(R.string.app_id));

        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext()
    {
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        isAnyActivityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        isAnyActivityVisible = false;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    public static boolean isAnyActivityVisible()
    {
        return isAnyActivityVisible;
    }
}
