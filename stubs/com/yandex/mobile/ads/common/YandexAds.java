// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only the members that
// RewardedAdController calls. An ad service is not rebuilt; this lets the app's own code run.
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class YandexAds {

    public interface InitializationListener {
        void onInitializationCompleted();
    }

    private YandexAds() {}

    /** Nothing to set up; the listener is told at once. */
    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationCompleted();
    }
}
