/*
 * Checks that every Ads plugin method answers in its refusing form on a copy started under
 * Robolectric, whose signer check fails as IntegrityPluginTest shows. status and watch give a
 * zeroed snapshot, offer declines with the reason unknown, and takeExport answers ok false.
 */
package com.alretix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class AdsPluginTest {

  /**
   * The refused snapshot: no videos left, no remaining time, and every slot flag false.
   */
  private static void assertUntrusted(JSObject snapshot) throws Exception {
    assertEquals(0, snapshot.getInt("videosLeft"));
    assertEquals(0, snapshot.getLong("remainingMs"));
    JSObject can = snapshot.getJSObject("can");
    for (String slot : new String[] { "pass", "slotProjectile", "slotTarget", "export" }) {
      assertFalse(slot, can.getBoolean(slot));
    }
  }

  @Test
  public void unsignedCopyIsRefusedByTheTrustGate() throws Exception {
    MainActivity activity = AppTestSupport.start();
    assertUntrusted(AppTestSupport.call(activity, "Ads", "status", new JSObject()).data);

    JSObject offer = AppTestSupport.call(activity, "Ads", "offer", new JSObject()).data;
    assertFalse(offer.getBoolean("offer"));
    assertEquals("unknown", offer.getString("why"));

    // Even a request for the pass reward fails and still carries the zeroed snapshot.
    JSObject watch = AppTestSupport.call(activity, "Ads", "watch", new JSObject().put("reward", "pass")).data;
    assertEquals("failed", watch.getString("result"));
    assertUntrusted(watch);

    assertFalse(AppTestSupport.call(activity, "Ads", "takeExport", new JSObject()).data.getBoolean("ok"));
  }
}
