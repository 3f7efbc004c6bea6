/*
 * Checks several parts of MainActivity under Robolectric. When the start check fails, it shows a
 * block screen in the content view. The tests also cover the signature verifier against a foreign
 * certificate, surviving renderer loss, and how WebView packages are recognized and their major
 * versions read. screen takes the content view's first child, and assertBlockScreen expects the
 * blocked title as that view's first child.
 */
package com.alretix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class MainActivityTest {

  private static ViewGroup screen(MainActivity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static void assertBlockScreen(MainActivity activity) {
    TextView title = (TextView) screen(activity).getChildAt(0);
    assertEquals(activity.getString(StringResources.blockedTitle), title.getText().toString());
  }

  @Test
  public void unsignedCopyShowsTheBlockScreenWhoseButtonOpensPlay() {
    MainActivity activity = AppTestSupport.start();
    assertBlockScreen(activity);
    ViewGroup screen = screen(activity);

    ((Button) screen.getChildAt(2)).performClick();
    // The click starts an activity rather than finishing, so the started intent can be read back.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=com.alretix.app", intent.getDataString());
  }

  @Test
  public void copySignedWithAnotherKeyFailsTheSignatureVerifier() {
    android.content.Context context = RuntimeEnvironment.getApplication();
    // Replaces the app's signing info with one made-up certificate, which verifyAppSignature must
    // refuse.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
      new SigningInfo(3, Collections.singletonList(new Signature("3082")), null, null);
    assertFalse(SignatureVerifier.verifyAppSignature(context));
  }

  @Test
  public void rendererLossClearsTheGpuStepAndKeepsTheBlockScreen() throws Exception {
    MainActivity activity = AppTestSupport.start();
    WebView webView = activity.getBridge().getWebView();
    GpuGuardPlugin.GpuStateStore guard = (GpuGuardPlugin.GpuStateStore) shadowOf(webView)
      .getJavascriptInterface("ArmorGpuGuard");
    // A step is marked before the losses, so its clearing can be seen.
    guard.mark("draw:shader:1");

    // Two losses in a row check that a second loss is handled like the first.
    for (int loss = 0; loss < 2; loss++) {
      // Returning true tells WebView the app handled the loss, so the system does not kill the
      // process; the detail passed here is null.
      assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
      AppTestSupport.idle();
    }
    // Losing the renderer clears the recorded step to an empty string.
    assertEquals("", new JSONObject(guard.state()).getString("step"));
    assertFalse(activity.isFinishing());
    assertBlockScreen(activity);
  }

  @Test
  public void webViewMajorReadsChromiumVersionsOnly() {
    assertEquals(98, MainActivity.webViewMajor(AppTestSupport.webViewPackage("com.google.android.webview", "98.0.4758.101")));
    assertEquals(99, MainActivity.webViewMajor(AppTestSupport.webViewPackage("com.android.chrome", "99.0.4844.88")));
    assertEquals(120, MainActivity.webViewMajor(AppTestSupport.webViewPackage("com.chrome.beta", "120.0.6099.230")));
    // Only Chromium packages are read: a Chromium-style version under another package gives 0.
    assertEquals(0, MainActivity.webViewMajor(AppTestSupport.webViewPackage("com.huawei.webview", "120.0.6099.230")));
    // A version that does not start with digits gives 0.
    assertEquals(0, MainActivity.webViewMajor(AppTestSupport.webViewPackage("com.android.webview", "beta-120.0")));
    // A major too large for an int gives 0 rather than an overflowed value.
    assertEquals(0, MainActivity.webViewMajor(AppTestSupport.webViewPackage("com.android.webview", "99999999999.0")));
    // A suffixed package name is accepted for the Google WebView but not for com.android.webview.
    assertTrue(MainActivity.isChromiumWebView("com.google.android.webview.dev"));
    assertFalse(MainActivity.isChromiumWebView("com.android.webview.other"));
  }
}
