/*
 * start builds MainActivity through Robolectric with a Chromium WebView package set. idle then
 * alternates main-looper runs with short sleeps, so background work has time to post back. invoke
 * hands a PluginCall straight to the bridge's plugin, with an Answer as its message handler that
 * records either the result data or the error message. call adds idling on top of invoke and
 * insists that one of the two arrived.
 */
package com.alretix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, and calls plugins as the page does. */
final class AppTestSupport {

  private AppTestSupport() {}

  /** Robolectric's ServiceWorkerController.getInstance throws; a device hands out one. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Returns a fresh controller on every call; its settings are null and any client set on it
      // is dropped.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * Fills only the package name and version name, the two fields the tests vary.
   */
  static PackageInfo webViewPackage(String packageName, String versionName) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = packageName;
    webView.versionName = versionName;
    return webView;
  }

  static void setWebView(String packageName, String versionName) {
    ShadowWebView.setCurrentWebViewPackage(webViewPackage(packageName, versionName));
  }

  static MainActivity start() {
    // Set before the activity is built, so it sees a Chromium WebView whose major version reads as
    // 120.
    setWebView("com.google.android.webview", "120.0.6099.230");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return activity;
  }

  /** Lets the start check's worker finish, then runs what it posted to the main thread. */
  static void idle() {
    // Fifty rounds of 20 ms give background threads about a second in all, with the main looper
    // drained between sleeps so work posted part-way through also runs.
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // One more drain picks up anything posted during the last sleep.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What a plugin call answered: its data, or its error message. */
  static final class Answer extends MessageHandler {
    /**
     * Each response sets one of these; both stay null until then, which is how call detects a
     * missing answer.
     */
    JSObject data;
    String error;

    Answer(MainActivity activity) {
      super(activity.getBridge(), activity.getBridge().getWebView(), null);
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult failure) {
      try {
        // A failure takes precedence over success; a success with no payload still becomes an
        // empty object, so the call counts as answered.
        if (failure != null) error = new JSObject(failure.toString()).getString("message");
        else data = success == null ? new JSObject() : new JSObject(success.toString());
      } catch (JSONException e) {
        // Rethrown unchecked so a response that is not valid JSON fails the test.
        throw new AssertionError(e);
      }
    }
  }

  /** Calls a plugin method through the bridge, as the page's call arrives, and runs nothing posted. */
  static Answer invoke(MainActivity activity, String plugin, String method, JSObject options)
    throws Exception {
    Answer answer = new Answer(activity);
    // The callback id is always "1"; each call gets its own Answer, so responses cannot mix.
    activity.getBridge().getPlugin(plugin).invoke(method, new PluginCall(answer, plugin, "1", method, options));
    return answer;
  }

  /** Calls a plugin method as invoke does, and waits for its answer. */
  static Answer call(MainActivity activity, String plugin, String method, JSObject options)
    throws Exception {
    Answer answer = invoke(activity, plugin, method, options);
    idle();
    // Fails, naming the plugin and method, when neither data nor an error arrived within the idle
    // window.
    assertTrue(plugin + "." + method + " did not answer", answer.data != null || answer.error != null);
    return answer;
  }
}
