// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only the members that
// RewardedAdController calls. An ad service is not rebuilt; this lets the app's own code run.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
    void onAdShown();

    void onAdDismissed();

    void onAdClicked();

    void onAdImpression(ImpressionData data);

    void onRewarded(Reward reward);

    void onAdFailedToShow(AdError error);
}
