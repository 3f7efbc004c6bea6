/*
 * Loads a single rewarded ad, shows it as soon as it arrives and reports the outcome through
 * RewardCallback. load posts a 30-second timeout and starts the Yandex loader; onAdLoaded stores
 * the ad and calls show, which attaches event handlers and displays it over the activity. Load or
 * show failures, the timeout and dismissal all lead to destroy, which runs once, cancels pending
 * handler work and calls onDismissed with whether the ad appeared. onRewarded is forwarded at most
 * once and never after destroy.
 */
package com.alretix.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

/** Runs exactly one rewarded Yandex ad. */
final class RewardedAdController {
    interface RewardCallback {
        void onRewarded();

        void onDismissed(boolean adShown);
    }

    /**
     * Static, so it is shared by every controller; it is set before initialize is called, so the
     * SDK is initialized at most once per process even if that call throws.
     */
    private static boolean yandexInitialized;

    private final Activity activity;
    private final String adUnitId;
    private final RewardCallback listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private RewardedAdLoader loader;
    private RewardedAd rewardedAd;
    private boolean destroyed;
    private boolean shown;
    private boolean rewarded;

    RewardedAdController(Activity activity, String adUnitId, RewardCallback listener) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    void load() {
        // Posted before loading so a loader that never answers still ends the flow.
        handler.postDelayed(this::onLoadTimeout, 30_000);
        try {
            if (!yandexInitialized) {
                yandexInitialized = true;
                YandexAds.initialize(activity.getApplicationContext(), () -> {});
            }
            loader = new RewardedAdLoader(activity);
            loader.loadAd(new AdRequest.Builder(adUnitId).build(), new RewardedAdLoadListener() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // An ad that arrives after the flow ended (timeout, failure) is dropped.
                    if (destroyed) return;
                    rewardedAd = ad;
                    show();
                }

                @Override
                public void onAdFailedToLoad(AdRequestError error) {
                    destroy();
                }
            });
        } catch (Throwable e) {
            destroy();
        }
    }

    private void onLoadTimeout() {
        // Tears down only if no ad has arrived; a loaded ad is left to its own events.
        if (rewardedAd == null) destroy();
    }

    private void show() {
        // An ad cannot be shown over a finishing or destroyed activity, so the flow ends unshown.
        if (activity.isFinishing() || activity.isDestroyed()) {
            destroy();
            return;
        }
        rewardedAd.setAdEventListener(new RewardedAdEventListener() {
            @Override
            public void onAdShown() {
                shown = true;
            }

            @Override
            public void onAdDismissed() {
                // Give a final SDK callback time before cleanup.
                handler.postDelayed(RewardedAdController.this::destroy, 500);
            }

            @Override
            public void onAdClicked() {}

            @Override
            public void onAdImpression(ImpressionData data) {}

            @Override
            public void onRewarded(Reward reward) {
                // Guards against duplicate reward events and rewards arriving after cleanup.
                if (!destroyed && !rewarded) {
                    rewarded = true;
                    listener.onRewarded();
                }
            }

            @Override
            public void onAdFailedToShow(AdError error) {
                destroy();
            }
        });
        try {
            rewardedAd.show(activity);
        } catch (Throwable e) {
            destroy();
        }
    }

    private void destroy() {
        if (destroyed) return;
        destroyed = true;
        // Drops the pending timeout and any delayed destroy posted on dismissal.
        handler.removeCallbacksAndMessages(null);
        // Detaches the listener so late SDK events no longer reach this controller.
        if (rewardedAd != null) rewardedAd.setAdEventListener(null);
        rewardedAd = null;
        loader = null;
        // The callback runs last, once cleanup is done; the reward, if any, was reported earlier
        // through onRewarded.
        listener.onDismissed(shown);
    }
}
