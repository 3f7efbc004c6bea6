// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only the members that
// RewardedAdController calls. An ad service is not rebuilt; this lets the app's own code run.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

public final class RewardedAdLoader {

    public RewardedAdLoader(Context context) {}

    /** Hands back an ad on the main looper, as the SDK does once one is fetched. */
    public void loadAd(AdRequest request, RewardedAdLoadListener listener) {
        // Never fails, unlike the SDK, which can call onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new RewardedAd()));
    }
}
