/* Stand-in for Google Mobile Ads' MobileAds (shows nothing, reaches no server): keeps the app id and hands out one rewarded video stand-in. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static String applicationId;
    private static RewardedVideoAd rewardedVideoAd;

    /**
     * Only stores the id; the real initialize also starts the SDK.
     */
    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new StandInRewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    /** Loads at once; show() acts as a finished video: rewards 1 "reward", then closes. */
    private static class StandInRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            // Loads synchronously and never calls onRewardedVideoAdFailedToLoad, whereas the real
            // SDK loads over the network and reports success or failure later.
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            if (listener != null) {
                listener.onRewarded(new RewardItem() {
                    @Override
                    public String getType() {
                        return "reward";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
                listener.onRewardedVideoAdClosed();
            }
        }
    }
}
