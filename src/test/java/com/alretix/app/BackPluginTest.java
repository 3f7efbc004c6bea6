/*
 * Drives the BackGuard plugin's setOpen through the bridge and checks how the activity then
 * handles back. An open guard registers an enabled back callback that asks the page, through
 * evaluated JavaScript, whether it took the back. An answer of false finishes the activity.
 * Closing the guard leaves no enabled callback.
 */
package com.alretix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class BackPluginTest {

  @Test
  public void openGuardAsksThePageAndPassesAnUntakenBackOn() throws Exception {
    MainActivity activity = AppTestSupport.start();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    AppTestSupport.call(activity, "BackGuard", "setOpen", new JSObject().put("on", true));
    assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

    // The dispatcher runs the guard's callback, which evaluates a script on the page rather than
    // finishing at once.
    activity.getOnBackPressedDispatcher().onBackPressed();
    AppTestSupport.idle();
    assertTrue(webView.getLastEvaluatedJavascript().contains("window.__armorBack"));
    // The string "true" means the page took the back, so the activity stays.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    // Feeding "false" to the same callback afterwards passes the back on, and the activity
    // finishes.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void closedGuardLeavesBackToTheSystem() throws Exception {
    MainActivity activity = AppTestSupport.start();
    AppTestSupport.call(activity, "BackGuard", "setOpen", new JSObject().put("on", true));
    AppTestSupport.call(activity, "BackGuard", "setOpen", new JSObject().put("on", false));
    assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }
}
