/*
 * Persists one AdPassState in a no-backup file as its serialized line, a newline, and a hex
 * HMAC-SHA256 made with a key held in the Android Keystore. readState returns a fresh state when
 * the file is missing, too long, badly signed or unparsable. getState loads once into cached,
 * refreshes it against the clock and today's key, and writes back when refresh reports a change.
 * Callers that change the returned object call writeState to store it. lastWritten holds the
 * payload last read or written, so that unchanged states can skip the write.
 */
package com.alretix.ads;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class PassStore {
    private final AtomicFile passFile;
    private AdPassState cached;
    private String lastWritten;

    PassStore(Context context) {
        // The no-backup directory keeps the file out of automatic backups.
        File dir = new File(context.getApplicationContext().getNoBackupFilesDir(), "ads");
        dir.mkdirs();
        // AtomicFile writes a new copy and swaps it in on finishWrite, so a failed write leaves
        // the old file readable.
        passFile = new AtomicFile(new File(dir, "pass-v1"));
    }

    private AdPassState readState() {
        try {
            if (!passFile.getBaseFile().exists()) return new AdPassState();
            String text = new String(passFile.readFully(), StandardCharsets.US_ASCII);
            int split = text.indexOf('\n');
            // split <= 0 covers both a missing newline and an empty payload.
            if (split <= 0 || text.length() > 512) return new AdPassState();
            String payload = text.substring(0, split);
            String mac = text.substring(split + 1).trim();
            // Constant-time comparison; a MAC of different length simply compares unequal.
            if (!MessageDigest.isEqual(mac.getBytes(StandardCharsets.US_ASCII),
                    sign(payload).getBytes(StandardCharsets.US_ASCII))) return new AdPassState();
            AdPassState parsed = AdPassState.parse(payload);
            if (parsed == null) return new AdPassState();
            // Marks the stored payload as current so an unchanged state is not rewritten.
            lastWritten = payload;
            return parsed;
        } catch (Exception e) {
            return new AdPassState();
        }
    }

    synchronized AdPassState getState() {
        if (cached == null) cached = readState();
        // A true result from refresh only requests a write; writeState may still skip it.
        if (cached.refresh(System.currentTimeMillis(), todayKey())) {
            writeState();
        }
        return cached;
    }

    synchronized void writeState() {
        if (cached == null) return;
        String payload = cached.serialize();
        if (payload.equals(lastWritten)) return;
        // Skips writes where only lastSeen moved by under a minute from the stored value: 49
        // seconds later is skipped, 61 seconds later is written.
        if (lastWritten != null && isSameExceptTime(lastWritten, payload)) return;
        try {
            String secured = payload + "\n" + sign(payload);
            byte[] bytes = secured.getBytes(StandardCharsets.US_ASCII);
            FileOutputStream out = passFile.startWrite();
            try {
                out.write(bytes);
                passFile.finishWrite(out);
                // lastWritten advances only after finishWrite succeeds, so a failed write is
                // retried next time.
                lastWritten = payload;
            } catch (Exception e) {
                // failWrite discards the partial new copy.
                passFile.failWrite(out);
            }
        } catch (Exception ignored) {
            // Signing or writing failed; the previous file stays in place.
        }
    }

    synchronized void reset() {
        // Clearing lastWritten disables both skip checks, forcing the cached state to disk;
        // nothing is written if no state has been loaded.
        lastWritten = null;
        writeState();
    }

    private static boolean isSameExceptTime(String first, String second) {
        String[] a = first.split(";", -1);
        String[] b = second.split(";", -1);
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            // Field 2 is lastSeen, compared separately below.
            if (i == 2) continue;
            if (!a[i].equals(b[i])) return false;
        }
        try {
            return Math.abs(Long.parseLong(b[2]) - Long.parseLong(a[2])) < 60_000L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String sign(String payload) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(getOrCreateKey());
        byte[] raw = mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII));
        StringBuilder out = new StringBuilder(raw.length * 2);
        // Masking with 0xff avoids sign extension, giving two lowercase hex digits per byte and 64
        // characters in all.
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore needs load(null) before use.
        store.load(null);
        String alias = "armor-pass-v1";
        // Reuses the existing key; any other entry type under the alias falls through to
        // generation.
        if (store.containsAlias(alias)) {
            KeyStore.Entry entry = store.getEntry(alias, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).build());
        return generator.generateKey();
    }

    static int todayKey() {
        Calendar calendar = Calendar.getInstance();
        // Builds year*10000 + month*100 + day in the default time zone, so keys grow with the
        // calendar date as refresh's day > lastDay check needs; MONTH is zero-based, hence the +1.
        return calendar.get(Calendar.YEAR) * 10_000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
