package com.alretix.app;

import android.content.Context;
import android.content.pm.Signature;
import android.content.res.AssetManager;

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

/**
 * Startup checks of the app's signing certificate and bundled web assets.
 *
 * <p>{@link #startVerification} returns the signature result at once and
 * computes the assets result on a background thread; callbacks registered
 * with {@link #whenVerified} receive both once that thread is done.
 */
abstract class SignatureVerifier {

    /**
     * Guards initialized, cachedResult, currentResult and pendingCallbacks.
     */
    private static final Object lock = new Object();

    /** Full result, published by the background thread. */
    private static VerificationResult currentResult;

    /** Set once {@link #startVerification} has run. */
    private static boolean initialized;

    /** Signature result computed by the first {@link #startVerification} call. */
    private static boolean cachedResult;

    /**
     * Callbacks registered before verification completes.
     * Drained once by the background verification thread.
     * Written only under {@code lock}.
     */
    private static final List<VerificationCallback> pendingCallbacks = new ArrayList<>();

    /** Signature check against the pinned fingerprints, by AppIntegrity's rules. */
    static boolean verifyAppSignature(Context context) {
        return AppIntegrity.hasTrustedSignature(context);
    }

    /** Assets check; always passes in this build. */
    static boolean verifyAssets(AssetManager assets) {
        return true;
    }

    /**
     * SHA-256 over the sorted list of files under {@code public/} plus the
     * Capacitor config files, each entry written as its path and its own
     * SHA-256, one per line.
     */
    static String assetsDigest(AssetManager assets) throws IOException, NoSuchAlgorithmException {
        List<String> files = new ArrayList<>();
        collectAssetFiles(assets, "public", files);
        for (String config : new String[] {"capacitor.config.json", "capacitor.plugins.json"}) {
            // A missing config file is skipped, so adding one later changes the digest.
            if (assetExists(assets, config)) {
                files.add(config);
            }
        }
        // Sorted so the digest does not depend on the order AssetManager.list returns.
        Collections.sort(files);
        StringBuilder sb = new StringBuilder();
        for (String path : files) {
            // Each file adds two lines, its path and then its 64-hex SHA-256.
            sb.append(path);
            sb.append('\n');
            sb.append(hashAsset(assets, path));
            sb.append('\n');
        }
        return toHex(MessageDigest.getInstance("SHA-256")
                .digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Computes the SHA-256 hash of a single signing certificate.
     */
    static String signatureHash(android.content.pm.Signature sig)
            throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = sig.toByteArray();
        return toHex(digest.digest(bytes));
    }

    /**
     * Returns true only if there is at least one certificate AND every
     * certificate's SHA-256 matches one of the pinned hashes.
     */
    private static boolean allSignaturesTrusted(android.content.pm.Signature[] signatures,
                                         Set<String> trustedHashes) throws NoSuchAlgorithmException {
        // A null or empty certificate list is never trusted.
        if (signatures == null || signatures.length == 0) return false;
        for (android.content.pm.Signature sig : signatures) {
            if (!trustedHashes.contains(signatureHash(sig))) return false;
        }
        return true;
    }

    /** Returns true if any one certificate's hash matches a trusted fingerprint. */
    private static boolean anySignatureTrusted(android.content.pm.Signature[] signatures,
                                         Set<String> trustedHashes) throws NoSuchAlgorithmException {
        // A null or empty list returns false.
        if (signatures == null) return false;
        for (android.content.pm.Signature sig : signatures) {
            if (trustedHashes.contains(signatureHash(sig))) return true;
        }
        return false;
    }

    /**
     * Parses the pinned comma-separated SHA-256 certificate fingerprints,
     * keeping only 64-character entries.
     */
    static Set<String> trustedHashes() {
        final String raw = "afcaafbc6a6d40f26ecf30640667b40e293bca69ae60e63625696fd712ced078,831c8b8a697f2d553f6ce7ed84e720c91df1cf2fcca5c22df1cb80455d78292e";

        Set<String> result = new HashSet<>();
        for (String hash : raw.split(",")) {
            String trimmed = hash.trim().toLowerCase(Locale.ROOT);
            // A SHA-256 digest is 32 bytes, or 64 hex characters. Other entries are dropped
            // silently.
            if (trimmed.length() == 64) {
                result.add(trimmed);
            }
        }
        return result;
    }

    // ─── Internals ──────────────────────────────────────────────

    private static boolean assetExists(AssetManager assets, String path) {
        try {
            java.io.InputStream is = assets.open(path);
            if (is != null) is.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void collectAssetFiles(AssetManager assets, String dir, List<String> out)
            throws IOException {
        String[] children = assets.list(dir);
        if (children == null) return;
        for (String child : children) {
            String fullPath = dir + "/" + child;
            String[] sub = assets.list(fullPath);
            // An entry with children is a directory and is walked. Anything else is kept only if
            // it opens.
            if (sub != null && sub.length > 0) {
                collectAssetFiles(assets, fullPath, out);
            } else if (assetExists(assets, fullPath)) {
                out.add(fullPath);
            }
        }
    }

    private static String hashAsset(AssetManager assets, String path)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[64 * 1024]; // 64 KiB read buffer
        try (InputStream in = assets.open(path, AssetManager.ACCESS_STREAMING)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask avoids sign extension. Byte -1 gives "ff", not "ffffffff".
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Callback interface for receiving verification results.
     */
    interface VerificationCallback {
        void onVerified(VerificationResult result);
    }

    /**
     * Immutable result of a complete verification run, with the
     * signature and assets outcomes kept apart.
     */
    static final class VerificationResult {
        /** The signature check passed. */
        final boolean signatureValid;
        /** The assets check passed. */
        final boolean assetsValid;

        VerificationResult(boolean signatureValid, boolean assetsValid) {
            this.signatureValid = signatureValid;
            this.assetsValid = assetsValid;
        }

        /**
         * True only when both checks passed.
         */
        boolean isFullyValid() {
            return signatureValid && assetsValid;
        }
    }

    /**
     * Runs the signature check at once and returns it; later calls return
     * the cached result. The first call also starts a background thread
     * that runs the assets check, publishes the combined result and fires
     * the pending callbacks.
     */
    static boolean startVerification(Context context) {
        // The background thread holds the application context, not the caller.
        final Context app = context.getApplicationContext();
        boolean valid;
        synchronized (lock) {
            // Only the first call does the work. Later calls return the signature result and start
            // no thread.
            if (initialized) return cachedResult;
            initialized = true;
            valid = verifyAppSignature(app);
            cachedResult = valid;
        }

        // The thread is started outside the lock.
        Thread t = new Thread(() -> {
            // The asset check runs off the main thread.
            boolean assetsValid = verifyAssets(app.getAssets());
            VerificationResult res = new VerificationResult(valid, assetsValid);
            List<VerificationCallback> toFire = null;
            // The result is published and the queue snapshotted under one lock. A racing
            // whenVerified therefore either sees the result or is queued, never both and never
            // neither.
            synchronized (lock) {
                currentResult = res;
                toFire = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
            }
            // Callbacks run on the background thread outside the lock. UI work must be posted, and
            // a callback may call whenVerified without deadlock.
            for (VerificationCallback cb : toFire) {
                cb.onVerified(res);
            }
        }, "app-start");
        // A daemon thread does not keep the process's JVM alive.
        t.setDaemon(true);
        t.start();
        return valid;
    }

    /**
     * Registers a callback that fires once when verification completes,
     * or at once on the calling thread if it already has.
     */
    static void whenVerified(VerificationCallback callback) {
        VerificationResult res;
        synchronized (lock) {
            res = currentResult;
            if (res == null) {
                pendingCallbacks.add(callback);
                return;
            }
        }
        // Called outside the lock on the caller's thread.
        callback.onVerified(res);
    }
}
