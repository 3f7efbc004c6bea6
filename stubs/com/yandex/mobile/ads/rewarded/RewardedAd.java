// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only the members that
// RewardedAdController calls. An ad service is not rebuilt; this lets the app's own code run.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import com.yandex.mobile.ads.common.ImpressionData;

public final class RewardedAd {

    private RewardedAdEventListener listener;

    RewardedAd() {}

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    /** Plays out a watched ad: shown, its impression, one reward, then dismissed. */
    public void show(Activity activity) {
        RewardedAdEventListener events = listener;
        if (events == null) return;
        // Runs every callback before show returns; the SDK sends them later, as the ad plays.
        events.onAdShown();
        events.onAdImpression(new ImpressionData());
        events.onRewarded(new Reward());
        events.onAdDismissed();
    }
}
