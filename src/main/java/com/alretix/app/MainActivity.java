/*
 * Hosts the Capacitor web app full screen and guards it at startup. onCreate registers plugins,
 * runs AppIntegrity's signature check, and replaces the content with a block screen when it fails;
 * a callback on the asynchronous StartStatus blocks too when its signature flag is false.
 * Otherwise a notice appears when the Chromium WebView major version is below MIN_WEBVIEW_MAJOR. A
 * renderer crash recreates the activity, deferred to onStart when not started, and a second crash
 * within two minutes shows an error screen instead.
 */
package com.alretix.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

  /**
   * Package id opened in the store by the block screen's button.
   */
  private static final String OFFICIAL_ID = "com.alretix.app";

  /**
   * Majors below this show the notice; 0, meaning unknown, never does.
   */
  static final int MIN_WEBVIEW_MAJOR = 99;

  /**
   * Static so the last renderer loss time survives recreate(), which builds a new activity
   * instance; 0 means none yet.
   */
  private static long lastRendererGone = 0;

  /**
   * Once set, renderer recovery and recreate-on-start are skipped so the block screen stays.
   */
  private boolean blocked = false;

  /**
   * Set when the renderer dies while the activity is below STARTED; onStart consumes it.
   */
  private boolean recreateOnStart = false;

  /**
   * Static so a dismissal lasts for the process, across recreated activities.
   */
  private static boolean oldWebViewDismissed = false;

  private Dialog oldWebViewDialog;

  /**
   * Other WebView providers get major 0 from webViewMajor and skip the version notice.
   */
  static boolean isChromiumWebView(String pkg) {
    return pkg.startsWith("com.google.android.webview")
      || pkg.equals("com.android.webview")
      || pkg.equals("com.android.chrome")
      || pkg.startsWith("com.chrome.");
  }

  /**
   * Takes the digits before the first dot: "98.0.4758.101" gives 98, below 99, so the notice
   * shows. Null fields, other providers, no match or an overflowing number give 0.
   */
  static int webViewMajor(PackageInfo info) {
    if (info.packageName == null || info.versionName == null) return 0;
    if (!isChromiumWebView(info.packageName)) return 0;
    Matcher m = Pattern.compile("^(\\d+)\\.").matcher(info.versionName);
    if (!m.find()) return 0;
    try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException e) { return 0; }
  }

  private int dp(int v) {
    // Converts dp to pixels, rounded: 32 at density 2.75 gives 88.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  /**
   * The update button targets the installed package when it is a Google WebView or Chrome variant,
   * otherwise the Google WebView page, so "com.android.webview" opens
   * "com.google.android.webview".
   */
  private LinearLayout oldWebViewView(String installedPackage, int major) {
    int pad = dp(32);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(pad, pad, pad, pad);
    layout.setBackgroundColor(0xFF0B0F14);

    TextView title = new TextView(this);
    title.setText(StringResources.oldWebViewTitle);
    title.setTextColor(0xFFF2F4F7);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    layout.addView(title);

    TextView message = new TextView(this);
    message.setText(getString(StringResources.oldWebViewMessage, major, MIN_WEBVIEW_MAJOR));
    message.setTextColor(0xFFB8C0CC);
    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    message.setGravity(Gravity.CENTER);
    message.setPadding(0, dp(12), 0, dp(20));
    message.setMaxWidth(dp(560));
    layout.addView(message);

    Button update = new Button(this);
    update.setText(StringResources.oldWebViewUpdateButton);
    String store = "com.google.android.webview";
    if (installedPackage.startsWith("com.google.android.webview")
      || installedPackage.equals("com.android.chrome")
      || installedPackage.startsWith("com.chrome.")) {
      store = installedPackage;
    }
    final String targetPackage = store;
    update.setOnClickListener(v -> openStorePage(targetPackage));
    layout.addView(update);

    Button dismiss = new Button(this);
    dismiss.setText(StringResources.oldWebViewDismissButton);
    dismiss.setOnClickListener(v -> {
      oldWebViewDismissed = true;
      if (oldWebViewDialog != null) {
        oldWebViewDialog.dismiss();
      }
      oldWebViewDialog = null;
    });
    layout.addView(dismiss);

    return layout;
  }

  /**
   * The dialog is not cancelable, so back cannot close it and only its two buttons do; its handle
   * is kept so blockModifiedCopy and onDestroy can dismiss it.
   */
  private void warnIfWebViewTooOld() {
    if (oldWebViewDismissed) return;
    PackageInfo info = currentWebView();
    int major = info == null ? 0 : webViewMajor(info);
    if (major <= 0 || major >= MIN_WEBVIEW_MAJOR) return;
    Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setCancelable(false);
    dialog.setContentView(oldWebViewView(info.packageName, major));
    oldWebViewDialog = dialog;
    dialog.show();
  }

  /**
   * getCurrentWebViewPackage exists from API 26; below that, or on any throwable, null is returned
   * and the caller treats the version as unknown.
   */
  private static PackageInfo currentWebView() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
    try {
      return WebView.getCurrentWebViewPackage();
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Tries the market scheme first, then the web URL; if neither resolves, nothing happens.
   */
  private void openStorePage(String packageName) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException e) {
      try {
        startActivity(
          new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
          )
        );
      } catch (ActivityNotFoundException ignored) {}
    }
  }

  private void onRendererGone() {
    // Runs before any recovery decision, so it happens even when recovery is skipped; the rest is
    // posted because the listener may not be on the UI thread.
    GpuGuardPlugin.clearStep(this);
    runOnUiThread(() -> {
      if (isFinishing() || blocked) return;
      // A recreate while stopped is deferred: the flag makes onStart do it.
      if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
        recreateOnStart = true;
        return;
      }
      // A second renderer loss within two minutes shows an error screen instead of recreating again.
      long now = SystemClock.elapsedRealtime();
      // Losses at 10 000 and 70 000 ms differ by 60 000, under 120 000, so the second shows the
      // error screen. lastRendererGone is updated either way, so each loss is measured from the
      // previous one.
      boolean lostAgainSoon = lastRendererGone != 0 && now - lastRendererGone < 120_000;
      lastRendererGone = now;
      if (lostAgainSoon) setContentView(rendererGoneView());
      else ActivityCompat.recreate(this);
    });
  }

  private LinearLayout rendererGoneView() {
    int pad = dp(32);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(pad, pad, pad, pad);
    layout.setBackgroundColor(0xFF0B0F14);

    TextView title = new TextView(this);
    title.setText(StringResources.rendererGoneTitle);
    title.setTextColor(0xFFF2F4F7);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    layout.addView(title);

    TextView message = new TextView(this);
    message.setText(StringResources.rendererGoneMessage);
    message.setTextColor(0xFFB8C0CC);
    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    message.setGravity(Gravity.CENTER);
    message.setPadding(0, dp(12), 0, dp(20));
    message.setMaxWidth(dp(560));
    layout.addView(message);

    Button retry = new Button(this);
    retry.setText(StringResources.rendererGoneButton);
    // Since lastRendererGone is kept, another loss soon after retrying shows this screen again.
    retry.setOnClickListener(v -> ActivityCompat.recreate(this));
    layout.addView(retry);

    return layout;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins and the signature check come before super.onCreate, which builds the Capacitor
    // bridge.
    registerPlugin(GalleryPlugin.class);
    registerPlugin(IntegrityPlugin.class);
    registerPlugin(GpuGuardPlugin.class);
    registerPlugin(BackPlugin.class);
    registerPlugin(StoreReviewPlugin.class);
    AdsBootstrap.setupAds(this);
    boolean signatureTrusted = AppIntegrity.runStartupCheck(this);

    super.onCreate(savedInstanceState);
    goFullScreen();
    keepWebViewEdgeToEdge();
    if (!signatureTrusted) {
      blockModifiedCopy();
    } else {
      warnIfWebViewTooOld();
    }
    // If the status is already published this runs now; otherwise on the worker thread, hence
    // runOnUiThread. blockModifiedCopy ignores repeats.
    AppIntegrity.addStartCallback(status -> {
      if (!status.signatureTrusted) runOnUiThread(this::blockModifiedCopy);
    });

    if (getBridge() != null) {
      getBridge().addWebViewListener(
        new WebViewListener() {
          @Override
          public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            onRendererGone();
            // Returning true reports the loss as handled, leaving recovery to onRendererGone.
            return true;
          }
        }
      );
    }
  }

  private void goFullScreen() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // Cutout mode ALWAYS on API 30+, SHORT_EDGES on 28 and 29; attributes are rewritten only when
    // the mode differs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      int target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      if (attrs.layoutInDisplayCutoutMode != target) {
        DisplayCutoutHelper.applyCutoutMode(attrs, target);
        getWindow().setAttributes(attrs);
      }
    }
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controller.hide(WindowInsetsCompat.Type.systemBars());
    // Swiping shows the hidden bars temporarily instead of leaving them shown.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  private void keepWebViewEdgeToEdge() {
    // Pads the decor view's bottom by the keyboard's height while the keyboard shows, otherwise 0.
    // Returns the insets with the system bars and the display cutout zeroed.
    ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
      int bottom = insets.isVisible(WindowInsetsCompat.Type.ime()) ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
      view.setPadding(0, 0, 0, bottom);
      return new WindowInsetsCompat.Builder(insets)
        .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
        .build();
    });
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplies full screen each time the window regains focus, for example after a dialog closes.
    if (hasFocus) goFullScreen();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The flag is cleared before recreating so the deferred recreate happens once; a blocked
    // activity never recreates.
    if (recreateOnStart && !blocked) {
      recreateOnStart = false;
      ActivityCompat.recreate(this);
    }
  }

  private void blockModifiedCopy() {
    // Repeat calls do nothing, so the startup path and the callback can both call it.
    if (blocked || isFinishing()) return;
    blocked = true;
    if (oldWebViewDialog != null) {
      oldWebViewDialog.dismiss();
      oldWebViewDialog = null;
    }
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv != null) {
        wv.stopLoading();
        // Blanking the page stops the web app; WebView errors are ignored so the block screen
        // still appears.
        wv.loadUrl("about:blank");
      }
    } catch (Exception ignored) {}
    setContentView(blockView());
  }

  private LinearLayout blockView() {
    int pad = dp(32);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(pad, pad, pad, pad);
    layout.setBackgroundColor(0xFF0B0F14);

    TextView title = new TextView(this);
    title.setText(StringResources.blockedTitle);
    title.setTextColor(0xFFF2F4F7);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    layout.addView(title);

    TextView message = new TextView(this);
    message.setText(StringResources.blockedMessage);
    message.setTextColor(0xFFB8C0CC);
    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    message.setGravity(Gravity.CENTER);
    message.setPadding(0, dp(12), 0, dp(20));
    message.setMaxWidth(dp(560));
    layout.addView(message);

    Button button = new Button(this);
    button.setText(StringResources.blockedButton);
    button.setOnClickListener(v -> openPlay());
    layout.addView(button);

    return layout;
  }

  /**
   * Only the market attempt is caught; the web fallback is tried once it fails.
   */
  private void openPlay() {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + OFFICIAL_ID)));
    } catch (ActivityNotFoundException e) {
      startActivity(
        new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + OFFICIAL_ID)
        )
      );
    }
  }

  @Override
  public void onDestroy() {
    // Dismissing before destruction keeps the dialog from leaking its window.
    if (oldWebViewDialog != null) {
      oldWebViewDialog.dismiss();
      oldWebViewDialog = null;
    }
    super.onDestroy();
  }
}
