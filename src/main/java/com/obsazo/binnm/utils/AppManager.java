/*
 * A process-wide singleton for ad state. Two public flags are held only in memory. The rewarded
 * video's time goes to its own preferences file, so load must run before
 * isAdsRemovedWithRewardedVideo can report a reward from an earlier launch; until then rewardTime
 * is 0 and the check is false.
 */
package com.obsazo.binnm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsazo.binnm.NVApplication;

/**
 * App-wide ad state. The rewarded video's time is kept in SharedPreferences, so a relaunch keeps
 * its 24 hours without ads.
 */
public class AppManager
{

    private static final String PREFS = "AppManager";
    private static final String REWARD_TIME = "rewardTime";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The multiplication stays within int range.
     */
    private static final long REWARD_PERIOD = 24 * 60 * 60 * 1000;
    private static AppManager instance;

    /**
     * Set once AdActivity has shown an ad; MainActivity then waits 30 s before its own.
     */
    public boolean isAdShowed;
    public boolean isAdsRemoved;
    private long rewardTime;

    public static AppManager getInstance()
    {
        if (instance == null)
            instance = new AppManager();
        return instance;
    }

    private SharedPreferences prefs()
    {
        // NVApplication.getContext must already be available whenever prefs is called.
        return NVApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void load()
    {
        rewardTime = prefs().getLong(REWARD_TIME, 0);
    }

    /**
     * Called by RemoveAdsFragment when a rewarded video has been watched to its end.
     */
    public void setRewardedVideoWatched()
    {
        rewardTime = System.currentTimeMillis();
        // apply writes in the background; the field is already updated for checks in this process.
        prefs().edit().putLong(REWARD_TIME, rewardTime).apply();
    }

    public boolean isAdsRemovedWithRewardedVideo()
    {
        long now = System.currentTimeMillis();
        // Watched at T, the check is true from T up to T + 86,399,999 ms and false from T + 24 h
        // on. A clock set back before T also gives false.
        return rewardTime > 0 && now >= rewardTime && now - rewardTime < REWARD_PERIOD;
    }
}
