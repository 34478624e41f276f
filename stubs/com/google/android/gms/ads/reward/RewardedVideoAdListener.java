/* Stand-in for Google Mobile Ads' RewardedVideoAdListener: rewarded video callbacks. */
package com.google.android.gms.ads.reward;

/**
 * Omits the real listener's opened and started callbacks.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
