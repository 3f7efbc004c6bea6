/*
 * Checks that RewardedAdController ends a load flow for good when its timeout fires first. The
 * stubbed loader posts onAdLoaded to the main looper. The private onLoadTimeout is then called by
 * reflection before that post runs, and idling delivers the late ad afterwards. The callback must
 * report exactly one dismissal with no ad shown and no reward.
 */
package com.alretix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdControllerTest {

  @Test
  public void adLoadedAfterTheTimeoutIsNotShown() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    List<Boolean> dismissed = new ArrayList<>();
    RewardedAdController controller = new RewardedAdController(activity, "R-M-0", new RewardedAdController.RewardCallback() {
      @Override
      public void onRewarded() {
        // The stub's RewardedAd.show calls onRewarded at once, so this fails if the late ad is
        // ever shown.
        fail("rewarded after the flow ended");
      }

      @Override
      public void onDismissed(boolean adShown) {
        dismissed.add(adShown);
      }
    });
    controller.load();
    // The 30-second timer fires before a slow network hands back the ad.
    Method timeout = RewardedAdController.class.getDeclaredMethod("onLoadTimeout");
    timeout.setAccessible(true);
    timeout.invoke(controller);
    // Runs the posted onAdLoaded only now, after the timeout has already ended the flow.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Collections.singletonList(false), dismissed);
    // The controller's own shown flag is read by reflection, so the check does not rest on the
    // callback alone.
    Field shown = RewardedAdController.class.getDeclaredField("shown");
    shown.setAccessible(true);
    assertFalse(shown.getBoolean(controller));
  }
}
