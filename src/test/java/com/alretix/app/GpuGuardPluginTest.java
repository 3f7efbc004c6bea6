/*
 * Checks the GpuStateStore object that MainActivity exposes to the page as the ArmorGpuGuard
 * JavaScript interface. mark records a rendering step along with the pid that wrote it. state
 * returns a JSON report of that step, the current pid, any saved text and the exit reason of a
 * step left by another process. save keeps a bounded piece of text, and vulkan reports the
 * device's Vulkan level.
 */
package com.alretix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class GpuGuardPluginTest {

  private MainActivity activity;
  private GpuGuardPlugin.GpuStateStore guard;

  @Before
  public void start() {
    activity = AppTestSupport.start();
    // Taken from the WebView's registered interfaces, so it is the same object the page calls.
    guard = (GpuGuardPlugin.GpuStateStore) shadowOf(activity.getBridge().getWebView())
      .getJavascriptInterface("ArmorGpuGuard");
  }

  @Test
  public void markedStepIsReportedForThisProcess() throws Exception {
    // Of these three marks only the first is reported; the later two do not replace it.
    guard.mark("draw:shader:1");
    guard.mark("draw:x:1");
    guard.mark("paint:shader:1");
    JSONObject state = new JSONObject(guard.state());
    assertEquals("draw:shader:1", state.getString("step"));
    assertEquals(Process.myPid(), state.getInt("stepPid"));
    assertEquals(Process.myPid(), state.getInt("pid"));
    // A step written by this process has no exit to look up, so the exit is none.
    assertEquals("none", state.getString("exit"));
  }

  @Test
  public void stepLeftByAnotherProcessAsksForItsExitReason() throws Exception {
    // The step file sits in no-backup storage under gpu-guard and holds pid|step in ASCII; it is
    // written by hand here to fake a step left by pid 4242.
    File dir = new File(activity.getNoBackupFilesDir(), "gpu-guard");
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, "step"))) {
      out.write("4242|prog:link:2".getBytes(StandardCharsets.US_ASCII));
    }
    // state looks up the exit record for that pid, and REASON_ANR is reported as anr.
    shadowOf(activity.getSystemService(ActivityManager.class))
      .addApplicationExitInfo(activity.getPackageName(), 4242, ApplicationExitInfo.REASON_ANR, 0);
    JSONObject state = new JSONObject(guard.state());
    assertEquals("prog:link:2", state.getString("step"));
    assertEquals("anr", state.getString("exit"));
  }

  @Test
  public void saveKeepsPrintableAsciiUpTo2048Characters() throws Exception {
    String longest = "a".repeat(2048);
    // Exactly 2048 characters is accepted.
    guard.save(longest);
    // Each of the next three is refused and leaves the earlier text in place: one character too
    // long, a tab, and a non-ASCII letter.
    guard.save(longest + "a");
    guard.save("tab\there");
    guard.save("caf\u00e9");
    assertEquals(longest, new JSONObject(guard.state()).getString("saved"));
  }

  /** A device whose Vulkan hardware version is set by the test. */
  @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
  public static class ShadowVulkanPackageManager extends ShadowApplicationPackageManager {
    /**
     * Static, so each test that uses this shadow must set it before calling vulkan.
     */
    static int vulkanVersion;

    @Implementation
    protected boolean hasSystemFeature(String name, int version) {
      // Claims the Vulkan hardware feature for every version up to vulkanVersion, and no other
      // feature.
      return PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(name) && version <= vulkanVersion;
    }
  }

  @Test
  @Config(shadows = ShadowVulkanPackageManager.class)
  public void vulkanAnswersFromThePackageManagersFeatures() {
    ShadowVulkanPackageManager.vulkanVersion = 0;
    assertEquals(0, guard.vulkan());
    // Packs major 1, minor 1 and patch 5 in Vulkan's version layout (major << 22, minor << 12);
    // vulkan answers 11 for it.
    ShadowVulkanPackageManager.vulkanVersion = (1 << 22) | (1 << 12) | 5;
    assertEquals(11, guard.vulkan());
  }
}
