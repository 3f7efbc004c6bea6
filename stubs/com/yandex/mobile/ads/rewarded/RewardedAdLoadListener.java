// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only the members that
// RewardedAdController calls. An ad service is not rebuilt; this lets the app's own code run.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;

public interface RewardedAdLoadListener {
    void onAdLoaded(RewardedAd ad);

    void onAdFailedToLoad(AdRequestError error);
}
