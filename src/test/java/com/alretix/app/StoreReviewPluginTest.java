/*
 * Checks StoreReview.request in two activity states. When the activity is resumed, the answer is
 * deferred to work posted on the main looper. When it is paused, request answers false before
 * anything is posted.
 */
package com.alretix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class StoreReviewPluginTest {

  /** Invokes request and returns what it answered before any posted work ran. */
  private static AppTestSupport.Answer requestNow(MainActivity activity) throws Exception {
    return AppTestSupport.invoke(activity, "StoreReview", "request", new JSObject());
  }

  @Test
  public void resumedActivityAsksPlaysReview() throws Exception {
    MainActivity activity = AppTestSupport.start();
    AppTestSupport.Answer answer = requestNow(activity);
    // No answer yet: the result arrives later on the main looper.
    assertNull(answer.data);
    AppTestSupport.idle();
    // Play's review library finds no official Play Store on this machine, so its task fails.
    assertFalse(answer.data.getBoolean("requested"));
  }

  @Test
  public void activityNotResumedAnswersFalseAtOnce() throws Exception {
    // start is not used here, so the WebView package is set by hand before the activity is built,
    // as start does.
    AppTestSupport.setWebView("com.google.android.webview", "120.0.6099.230");
    // pause() leaves the activity not resumed, the case that must answer without waiting.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
    assertFalse(requestNow(activity).data.getBoolean("requested"));
  }
}
