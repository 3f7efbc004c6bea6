/*
 * Gives the page a JavaScript object, registered as ArmorGpuGuard, that keeps two small files in a
 * no-backup folder: a step record and a free-form saved state. The page marks a step before GPU
 * work and clears it afterwards. If the process dies in between, the next process finds a step
 * recorded under another pid, and state() looks up how that process exited. Native code can clear
 * the step through clearStep, and vulkan() reports the device's Vulkan support.
 */
package com.alretix.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the page's GPU steps; when the previous process died during a step, reports its exit reason.
 */
@CapacitorPlugin(name = "GpuGuard")
public class GpuGuardPlugin extends Plugin {

  /** Clears the recorded step. */
  static void clearStep(Context context) {
    // An empty value passes the step pattern and leaves an empty step file.
    new GpuStateStore(context.getApplicationContext()).mark("");
  }

  @Override
  public void load() {
    WebView webView = getBridge().getWebView();
    // Without a WebView nothing is registered, and the page sees no ArmorGpuGuard object.
    if (webView != null) {
      webView.addJavascriptInterface(
          new GpuStateStore(getContext().getApplicationContext()), "ArmorGpuGuard");
    }
  }

  // Exposed to JavaScript as it is; its files are kept in the no-backup directory.
  static final class GpuStateStore {
    private final Context appContext;
    private final File storeDir;

    GpuStateStore(Context applicationContext) {
      appContext = applicationContext;
      storeDir = new File(appContext.getNoBackupFilesDir(), "gpu-guard");
    }

    @JavascriptInterface
    public String state() {
      JSONObject out = new JSONObject();
      try {
        int pid = android.os.Process.myPid();
        // The record has the form "pid|step".
        String recorded = readCapped("step", 128);
        String step = "";
        int stepPid = -1;
        // cut > 0 needs at least one pid character: "4321|draw:blur:2" gives pid 4321 and that
        // step, while a record with no bar or a leading bar leaves the step empty and stepPid -1.
        int cut = recorded.indexOf('|');
        if (cut > 0) {
          try {
            stepPid = Integer.parseInt(recorded.substring(0, cut));
            step = recorded.substring(cut + 1);
          } catch (NumberFormatException unused) {
            step = "";
          }
        }
        // A step that fails the pattern is dropped, but stepPid is still reported as parsed.
        if (!stepPattern.matcher(step).matches()) step = "";
        out.put("step", step);
        out.put("stepPid", stepPid);
        out.put("pid", pid);
        // A step left by another process asks for that process's exit reason.
        out.put(
            "exit", step.isEmpty() || stepPid == pid ? "none" : exitReasonForPid(stepPid));
        out.put("saved", readCapped("state", 2048));
        out.put("fp", Build.FINGERPRINT != null ? Build.FINGERPRINT : "");
      } catch (JSONException unused) {
      }
      // A JSONException leaves only the keys put before it, so the returned object may lack later
      // keys.
      return out.toString();
    }

    /**
     * 10 + the minor version of the highest supported Vulkan 1.x, 0 when there is none, -1 on error.
     */
    @JavascriptInterface
    public int vulkan() {
      try {
        PackageManager pm = appContext.getPackageManager();
        if (pm == null) return -1;
        // Checks 1.3 down to 1.0, so the first hit is the highest. The feature version packs major
        // 1 at bit 22 and the minor at bit 12; for example, 1.3 is 4206592 and returns 13.
        for (int minor = 3; minor >= 0; minor--) {
          if (pm.hasSystemFeature(
              PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, (1 << 22) | (minor << 12))) {
            return 10 + minor;
          }
        }
        return 0;
      } catch (RuntimeException unused) {
        return -1;
      }
    }

    @JavascriptInterface
    public void mark(String value) {
      if (value == null || !stepPattern.matcher(value).matches()) return;
      if (value.isEmpty()) {
        writeFile("step", "");
        return;
      }
      writeFile("step", android.os.Process.myPid() + "|" + value);
    }

    /** A step: empty, or "prog|draw:name:digit". */
    private static final Pattern stepPattern =
        Pattern.compile("^((prog|draw):[a-z]{3,10}:\\d)?$");

    @JavascriptInterface
    public void save(String value) {
      // The 2048 cap and the ASCII-only rule mean the file never exceeds the 2048 bytes that
      // readCapped accepts, so saved state reads back whole.
      if (value == null || value.length() > 2048) return;
      // Only printable ASCII is accepted.
      for (int i = 0; i < value.length(); i++) {
        char ch = value.charAt(i);
        if (ch < ' ' || ch > '~') return;
      }
      writeFile("state", value);
    }

    /** Reads the file; empty when it is missing, unreadable or over the limit. */
    private String readCapped(String name, int limit) {
      File file = new File(storeDir, name);
      // The size is checked before reading and again while reading, in case the file grows in
      // between.
      if (!file.isFile() || file.length() > limit) return "";
      try (InputStream in = new FileInputStream(file)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int read; (read = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, read);
          if (out.size() > limit) return "";
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
      } catch (IOException unused) {
        return "";
      }
    }

    private String exitReasonForPid(int pid) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return "unknown";
      }
      try {
        ActivityManager am = appContext.getSystemService(ActivityManager.class);
        if (am == null) return "unknown";
        // A null package means the caller's own package. Asking for one row gives the latest exit
        // recorded for that pid, and no record gives "none".
        List<ApplicationExitInfo> rows = am.getHistoricalProcessExitReasons(null, pid, 1);
        if (rows == null || rows.isEmpty()) return "none";
        return switch (rows.get(0).getReason()) {
          case ApplicationExitInfo.REASON_LOW_MEMORY -> "lowmem";
          case ApplicationExitInfo.REASON_ANR -> "anr";
          case ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash";
          default -> "other";
        };
      } catch (RuntimeException unused) {
        return "unknown";
      }
    }

    private void writeFile(String name, String value) {
      // Creates the folder on first use; any failure just drops the write, and false truncates the
      // old content.
      if (!storeDir.isDirectory() && !storeDir.mkdirs()) return;
      try (FileOutputStream out = new FileOutputStream(new File(storeDir, name), false)) {
        out.write(value.getBytes(StandardCharsets.US_ASCII));
      } catch (IOException unused) {
      }
    }

  }
}
