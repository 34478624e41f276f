/*
 * A panel that lets the user watch a rewarded video to get 24 hours without ads. getInstance keeps
 * the caller's callback. The Watch button loads a video, and the listener methods then take over:
 * show it once loaded, record the reward, and close the panel when the video is closed. Closing,
 * by button or by video, pops the back stack and then runs the callback.
 */
package com.obsazo.binnm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obsazo.binnm.utils.AppManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Offers to remove ads for a while by watching a rewarded video. The callback runs when the panel
 * closes.
 */
public class RemoveAdsFragment extends Fragment implements RewardedVideoAdListener
{

    private Runnable callback;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * The callback is kept only in this instance's field, not in fragment arguments.
     */
    public static RemoveAdsFragment getInstance(Runnable callback)
    {
        RemoveAdsFragment fragment = new RemoveAdsFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_remove_ads, container, false);
        view.findViewById(R.id.btnWatch).setOnClickListener(v -> watchVideo());
        view.findViewById(R.id.btnClose).setOnClickListener(v -> close());
        return view;
    }

    private void watchVideo()
    {
        // The video is fetched only when the user taps Watch, and each tap sets the listener and
        // starts a new load.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
        rewardedVideoAd.setRewardedVideoAdListener(this);
        rewardedVideoAd.loadAd(getString(R.string.ad_unit_id), new AdRequest.Builder().build());
    }

    private void close()
    {
        // The fragment manager is null once the fragment is detached. In that case only the
        // callback runs.
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack();
        if (callback != null)
            callback.run();
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
        // Checking isLoaded guards the show call, so nothing is shown if the ad is not ready.
        if (rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
    }

    @Override
    public void onRewarded(RewardItem reward)
    {
        // The reward time is stored as soon as the reward is granted, before the video is closed.
        AppManager.getInstance().setRewardedVideoWatched();
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        // Closing the video closes the panel and runs the callback whether or not a reward was
        // granted.
        close();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        // The panel stays open after a failure, so the user can tap Watch again or close it.
        Toast.makeText(getContext(), "No video is available now, try again later", Toast.LENGTH_SHORT).show();
    }
}
