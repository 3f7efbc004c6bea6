/*
 * Lets the page claim the back key: while setOpen has enabled it, the callback runs a script in
 * the WebView and consumes the press only when the page answers true. Otherwise the callback
 * disables itself and replays the press through the dispatcher for the system, and it stays off
 * until setOpen turns it on again.
 */
package com.alretix.app;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Asks the web page about the back key first; what the page does not take goes on to the system.
 */
@CapacitorPlugin(name = "BackGuard")
public class BackPlugin extends Plugin {

    private OnBackPressedCallback callback;

    @Override
    public void load() {
        ComponentActivity activity = getActivity();
        if (activity == null) return;

        // Starts disabled, so presses reach the system until the page opts in.
        callback =
                new OnBackPressedCallback(false) {
                    @Override
                    public void handleOnBackPressed() {
                        // Without a bridge or a WebView, pass it straight on to the system; otherwise ask the page.
                        if (getBridge() == null || getBridge().getWebView() == null) {
                            passOn();
                            return;
                        }
                        // The eval is asynchronous: the result callback, not this method, decides
                        // whether to pass the press on.
                        getBridge()
                                .eval(
                                        ASK_PAGE,
                                        result -> {
                                            // Only the serialized value true keeps the press;
                                            // false or a null result passes it on.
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
            // The call resolves right away, possibly before this change runs on the UI thread.
            activity.runOnUiThread(() -> callback.setEnabled(on));
        }
        call.resolve();
    }

    private void passOn() {
        AppCompatActivity activity = getActivity();
        if (callback == null || activity == null) return;
        // Disabled first so the replayed press skips this callback instead of coming back into it.
        callback.setEnabled(false);
        if (activity.isFinishing()) return;
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    // True when the page handled the back key itself.
    private static final String ASK_PAGE =
            "(function(){try{return !!(window.__armorBack&&window.__armorBack()===true);}"
                    + "catch(e){return false;}})()";
}
