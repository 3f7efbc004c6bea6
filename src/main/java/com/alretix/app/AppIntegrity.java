/*
 * Checks at startup whether the app's signing certificates and bundled web assets match fixed
 * SHA-256 digests. runStartupCheck does the signature check synchronously under a shared lock,
 * once per process, then starts a daemon thread that hashes the assets and publishes a
 * StartStatus. Callbacks added through addStartCallback before that status exists are queued and
 * later run on the worker thread; ones added afterwards run at once on the caller's thread.
 * Digests are lowercase hex from toHex, so every comparison is plain string equality.
 */
package com.alretix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

abstract class AppIntegrity {

  /**
   * Comma-separated expected certificate digests; trustedSignatureDigests trims and lowercases
   * each entry and drops any not exactly 64 characters long.
   */
  private static final String[] TRUSTED_SIGNATURE_SHA256 = "afcaafbc6a6d40f26ecf30640667b40e293bca69ae60e63625696fd712ced078,831c8b8a697f2d553f6ce7ed84e720c91df1cf2fcca5c22df1cb80455d78292e".split(",");

  /**
   * Expected digest of the listing built by computeAssetsDigest, compared as a lowercase hex
   * string.
   */
  private static final String ASSETS_SHA256 = "6d504366143724f10c01d37e6343f2e469f295837f146a88b87f359a9a9eb0c9";

  /**
   * Guards checkStarted, checkResult, pendingCallbacks and startStatus, which the calling thread
   * and the worker thread both touch.
   */
  private static final Object lock = new Object();

  /**
   * Set by the first runStartupCheck call; later calls return checkResult without checking again
   * or starting another worker.
   */
  private static boolean checkStarted = false;
  private static boolean checkResult = false;

  /**
   * May be invoked on the worker thread, so implementations that touch views must post to the UI
   * thread.
   */
  interface StartCallback {
    void onStarted(StartStatus status);
  }

  /**
   * Filled while startStatus is null; the worker copies and clears it in the same locked step that
   * publishes the status.
   */
  private static final List<StartCallback> pendingCallbacks = new ArrayList<>();
  /**
   * Null until the worker publishes it and never changed afterwards; addStartCallback uses it to
   * choose between queuing and calling directly.
   */
  private static StartStatus startStatus = null;

  static final class StartStatus {

    final boolean signatureTrusted;
    final boolean assetsValid;

    StartStatus(boolean signatureTrusted, boolean assetsValid) {
      this.signatureTrusted = signatureTrusted;
      this.assetsValid = assetsValid;
    }
  }

  /**
   * Entries with surrounding spaces or uppercase letters still match after normalising; an empty
   * result makes hasTrustedSignature return false before any package lookup.
   */
  static Set trustedSignatureDigests() {
    Set out = new HashSet();
    for (String item : TRUSTED_SIGNATURE_SHA256) {
      String digest = item.trim().toLowerCase(Locale.ROOT);
      if (digest.length() == 64) out.add(digest);
    }
    return out;
  }

  /**
   * A 32-byte SHA-256 of the encoded certificate becomes 64 hex characters, the length
   * trustedSignatureDigests requires.
   */
  static String signatureDigest(Signature signature) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    return toHex(md.digest(signature.toByteArray()));
  }

  /**
   * Null or empty input fails, so a package reporting no signers never passes.
   */
  private static boolean allSignaturesTrusted(Signature[] signatures, Set trusted)
    throws NoSuchAlgorithmException {
    if (signatures == null || signatures.length == 0) return false;
    for (Signature signature : signatures) {
      if (!trusted.contains(signatureDigest(signature))) return false;
    }
    return true;
  }

  /**
   * An empty array also falls through to false; one listed certificate anywhere in the array is
   * enough.
   */
  private static boolean anySignatureTrusted(Signature[] signatures, Set trusted)
    throws NoSuchAlgorithmException {
    if (signatures == null) return false;
    for (Signature signature : signatures) {
      if (trusted.contains(signatureDigest(signature))) return true;
    }
    return false;
  }

  /**
   * On API 28+ with several signers every current signer must be listed; with one signer any
   * certificate in its rotation history may match; below API 28 every signer from GET_SIGNATURES
   * must be listed. Any exception yields false.
   */
  static boolean hasTrustedSignature(Context context) {
    Set trusted = trustedSignatureDigests();
    if (trusted.isEmpty()) return false;
    try {
      PackageManager pm = context.getPackageManager();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo signingInfo = info.signingInfo;
        if (signingInfo == null) return false;
        if (signingInfo.hasMultipleSigners()) {
          return allSignaturesTrusted(signingInfo.getApkContentsSigners(), trusted);
        }
        return anySignatureTrusted(signingInfo.getSigningCertificateHistory(), trusted);
      }
      @SuppressWarnings("deprecation")
      PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      return allSignaturesTrusted(info.signatures, trusted);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Paths are sorted so the result does not depend on listing order. Example: "public/index.html"
   * and "capacitor.config.json" sort config first, giving
   * "capacitor.config.json\n<hex>\npublic/index.html\n<hex>\n", whose SHA-256 is returned.
   */
  static String computeAssetsDigest(AssetManager am) throws IOException, NoSuchAlgorithmException {
    List<String> files = new ArrayList<>();
    collectAssetFiles(am, "public", files);
    String[] configs = { "capacitor.config.json", "capacitor.plugins.json" };
    for (String config : configs) {
      if (assetExists(am, config)) files.add(config);
    }
    Collections.sort(files);
    StringBuilder listing = new StringBuilder();
    for (String file : files) {
      listing.append(file).append('\n').append(assetDigest(am, file)).append('\n');
    }
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    return toHex(md.digest(listing.toString().getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Any I/O or digest error counts as a mismatch rather than propagating.
   */
  static boolean assetsMatchExpected(AssetManager am) {
    try {
      return ASSETS_SHA256.equals(computeAssetsDigest(am));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Entries that list children are recursed into; a leaf is kept only if it opens as a file, so an
   * empty folder adds nothing. Paths look like "public/css/app.css".
   */
  private static void collectAssetFiles(AssetManager am, String path, List<String> out)
    throws IOException {
    String[] children = am.list(path);
    if (children == null) return;
    for (String child : children) {
      String sub = path + "/" + child;
      String[] grand = am.list(sub);
      if (grand != null && grand.length > 0) {
        collectAssetFiles(am, sub, out);
      } else if (assetExists(am, sub)) {
        out.add(sub);
      }
    }
  }

  /**
   * Existence is tested by opening and closing the asset; an IOException means absent or a
   * directory.
   */
  private static boolean assetExists(AssetManager am, String path) {
    try {
      InputStream in = am.open(path);
      if (in != null) in.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static String assetDigest(AssetManager am, String path)
    throws IOException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    // Streams in 64 KiB chunks so a large asset is never held whole in memory.
    byte[] buf = new byte[64 * 1024];
    try (InputStream in = am.open(path, AssetManager.ACCESS_STREAMING)) {
      int n;
      while ((n = in.read(buf)) > 0) {
        md.update(buf, 0, n);
      }
    }
    return toHex(md.digest());
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    // "& 0xff" turns a negative byte such as -1 into 255, printed "ff" rather than a sign-extended
    // value.
    for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return sb.toString();
  }

  /**
   * The signature check runs inside the lock, so a concurrent first call waits and reuses its
   * result. The application context is captured so the worker keeps no activity alive.
   */
  static boolean runStartupCheck(Context context) {
    Context app = context.getApplicationContext();
    final boolean signatureTrusted;
    synchronized (lock) {
      if (checkStarted) return checkResult;
      checkStarted = true;
      signatureTrusted = hasTrustedSignature(app);
      checkResult = signatureTrusted;
    }
    // The asset hash is computed in the background; waiting callbacks get the result once it is ready.
    Thread worker = new Thread(
      () -> {
        // The signature flag is reused from the check above, not recomputed.
        boolean assetsValid = assetsMatchExpected(app.getAssets());
        StartStatus status = new StartStatus(signatureTrusted, assetsValid);
        List<StartCallback> callbacks;
        // Publishing and draining together means a callback either gets queued before this point
        // and drained, or sees startStatus and runs directly; none is lost or called twice.
        synchronized (lock) {
          startStatus = status;
          callbacks = new ArrayList<>(pendingCallbacks);
          pendingCallbacks.clear();
        }
        // Callbacks run outside the lock so a slow one does not block other threads waiting on it.
        for (StartCallback callback : callbacks) {
          callback.onStarted(status);
        }
      },
      "app-start"
    );
    // Daemon, so this thread does not keep the process from exiting.
    worker.setDaemon(true);
    worker.start();
    return signatureTrusted;
  }

  /**
   * When the status exists the callback runs immediately on the caller's thread, outside the lock.
   */
  static void addStartCallback(StartCallback callback) {
    StartStatus status;
    synchronized (lock) {
      status = startStatus;
      if (status == null) {
        pendingCallbacks.add(callback);
        return;
      }
    }
    callback.onStarted(status);
  }
}
