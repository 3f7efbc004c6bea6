/*
 * Checks that Integrity.check reports the start check's findings under Robolectric. The signer
 * does not match and debug is off. The assets flag equals whatever
 * AppIntegrity.assetsMatchExpected computes for this build's assets.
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
public class IntegrityPluginTest {

  @Test
  public void checkAnswersTheStartCheckStatus() throws Exception {
    MainActivity activity = AppTestSupport.start();
    JSObject result = AppTestSupport.call(activity, "Integrity", "check", new JSObject()).data;
    assertFalse(result.getBoolean("signer"));
    assertEquals(AppIntegrity.assetsMatchExpected(activity.getAssets()), result.getBoolean("assets"));
    assertFalse(result.getBoolean("debug"));
  }
}
