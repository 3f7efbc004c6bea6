/*
 * Exposes a request method to JavaScript that tries to start the in-app review flow and resolves
 * with an object holding a boolean "requested". It answers false when the activity is not resumed,
 * before or after fetching ReviewInfo, or when a task or call fails; otherwise it reports whether
 * launching succeeded. Failures resolve rather than reject.
 */
package com.alretix.app;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StoreReview")
public class StoreReviewPlugin extends Plugin {

  private static void answer(PluginCall call, boolean requested) {
    JSObject result = new JSObject();
    result.put("requested", requested);
    call.resolve(result);
  }

  /**
   * Finishing, destroyed or merely started activities count as not resumed, so the review flow is
   * never launched behind another screen.
   */
  private static boolean resumed(AppCompatActivity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
  }

  @PluginMethod
  public void request(PluginCall call) {
    AppCompatActivity activity = getActivity();
    if (!resumed(activity)) {
      answer(call, false);
      return;
    }
    try {
      final ReviewManager manager = ReviewManagerFactory.create(activity);
      manager
        .requestReviewFlow()
        .addOnCompleteListener(
          task -> {
            // Resumed state is checked again because the activity may have paused while ReviewInfo
            // was fetched.
            if (!task.isSuccessful() || !resumed(activity)) {
              answer(call, false);
              return;
            }
            ReviewInfo reviewInfo = task.getResult();
            try {
              // The answer reflects only whether the launch task succeeded, not whether a review
              // was written.
              manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(flow -> answer(call, flow.isSuccessful()));
            } catch (RuntimeException ignored) {
              answer(call, false);
            }
          }
        );
    } catch (RuntimeException ignored) {
      answer(call, false);
    }
  }
}
