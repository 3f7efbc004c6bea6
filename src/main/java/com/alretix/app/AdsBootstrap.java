package com.alretix.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alretix.ads.AdsPlugin;
import com.getcapacitor.BridgeActivity;

/// Wires AdsPlugin: its trust gate gets the verification result combined
/// with the install source, then the plugin is registered with Capacitor.
abstract class AdsBootstrap {

    /**
     * Called before super.onCreate() so the plugin registration reaches Capacitor. The gate
     * answers true only for a fully valid copy installed by Play.
     */
    static void setupAds(BridgeActivity activity) {
        Context ctx = activity.getApplicationContext();
        AdsPlugin.trustWith(onResult -> {
            // Returns the cached result if the check already ran. It guarantees addStartCallback
            // fires even if this gate runs first.
            AppIntegrity.runStartupCheck(ctx);
            AppIntegrity.addStartCallback(status -> {
                onResult.accept(status.signatureTrusted && status.assetsValid && isInstalledFromPlayStore(ctx));
            });
        });
        activity.registerPlugin(AdsPlugin.class);
    }

    /// True only when the Play Store is the installing package.
    static boolean isInstalledFromPlayStore(Context ctx) {
        try {
            String installer;
            PackageManager pm = ctx.getPackageManager();
            // getInstallSourceInfo exists from API 30; older releases use the deprecated call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String legacy = pm.getInstallerPackageName(ctx.getPackageName());
                installer = legacy;
            }
            // A null installer, as with a sideloaded install, gives false, as does any exception
            // above.
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }
}
