package com.alretix.app;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Geri tuşunu önce web sayfasına sorar; sayfa olayı üstlenmezse işletim sistemine bırakır.
 */
@CapacitorPlugin(name = "BackGuard")
public class BackPlugin extends Plugin {

    private OnBackPressedCallback callback;

    @Override
    public void load() {
        ComponentActivity activity = getActivity();
        if (activity == null) return;

        callback =
                new OnBackPressedCallback(false) {
                    @Override
                    public void handleOnBackPressed() {
                        // Köprü ya da WebView yoksa doğrudan işletim sistemine bırak; varsa sayfaya sor.
                        if (getBridge() == null || getBridge().getWebView() == null) {
                            passOn();
                            return;
                        }
                        getBridge()
                                .eval(
                                        ASK_PAGE,
                                        result -> {
                                            if (!"true".equals(result)) {
                                                passOn();
                                            }
                                        });
                    }
                };
        activity.getOnBackPressedDispatcher().addCallback(activity, callback);
    }

    @PluginMethod
    public void setOpen(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        Activity activity = getActivity();
        if (callback != null && activity != null) {
            activity.runOnUiThread(() -> callback.setEnabled(on));
        }
        call.resolve();
    }

    private void passOn() {
        androidx.appcompat.app.AppCompatActivity activity = getActivity();
        if (callback == null || activity == null) return;
        callback.setEnabled(false);
        if (activity.isFinishing()) return;
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    // Sayfa geri olayını kendisi işlediyse true döner.
    private static final String ASK_PAGE =
            "(function(){try{return !!(window.__armorBack&&window.__armorBack()===true);}"
                    + "catch(e){return false;}})()";
}
