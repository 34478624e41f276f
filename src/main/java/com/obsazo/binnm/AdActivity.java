/*
 * Shows one interstitial over the calling screen. showAd asks the AppManager singleton first and
 * starts nothing while ads are removed. Otherwise onCreate requests the ad, and its listener does
 * the rest: a loaded ad is flagged in AppManager and shown, and a close or a failed load ends the
 * activity.
 */
package com.obsazo.binnm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obsazo.binnm.utils.AppManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads an interstitial, shows it once loaded, and closes when the ad closes or fails to load.
 */
public class AdActivity extends AppCompatActivity
{

    private InterstitialAd interstitialAd;

    public static void showAd(Activity activity)
    {
        // Either a reward still inside its 24-hour window or the isAdsRemoved flag is enough to
        // skip the ad.
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved)
            return;
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // The flag is set just before show and nothing in this class ever clears it.
                AppManager.getInstance().isAdShowed = true;
                interstitialAd.show();
            }

            @Override
            public void onAdClosed()
            {
                finish();
            }

            @Override
            public void onAdFailedToLoad(int i)
            {
                // Finishing here as well as on close means a failed load returns straight to the
                // caller instead of leaving this screen open.
                finish();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
