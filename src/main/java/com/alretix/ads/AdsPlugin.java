/*
 * Serves four bridge methods (watch, offer, takeExport and status) that answer JavaScript calls
 * about rewarded-ad passes. Every method first goes through whenTrusted, which asks the installed
 * TrustSource once per process and caches the answer in static state shared by all plugin
 * instances. watch and offer also need a billing entitlement from PurchaseChecker, which is kept
 * in settled once it is known. watch then runs one RewardedAdController at a time and, on a
 * reward, reserves the slot in the PassStore state. Replies are JSObject snapshots of that state,
 * or an all-false view when trust is refused.
 */
package com.alretix.ads;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

@CapacitorPlugin(name = "Ads")
public class AdsPlugin extends Plugin {

    /// Decides once whether the plugin's calls may be served.
    public interface TrustSource {
        void requestTrust(Consumer<Boolean> result);
    }

    /**
     * Set through trustWith and volatile, so a source set on one thread is seen by whenTrusted on
     * another. If it is still null when trust is first needed, trust settles as false.
     */
    private static volatile TrustSource trust;

    public static void trustWith(TrustSource source) {
        trust = source;
    }

    /// Settled trust outcome; null until the first answer arrives.
    private static Boolean trusted;
    /**
     * Callbacks waiting for the first trust answer, guarded by the AdsPlugin class lock. The first
     * one added triggers the request, and settleTrust drains the list.
     */
    private static final List<Consumer<Boolean>> waiting = new ArrayList<>();

    /// Last billing answer other than UNKNOWN.
    private static PurchaseClassifier.Entitlement settled;

    /// Whether an offer() billing lookup is running; calls arriving meanwhile wait in offerCalls.
    private static boolean asking;
    private static final List<PluginCall> offerCalls = new ArrayList<>();

    /// Whether a watch() billing lookup is running.
    private static boolean starting;

    /**
     * Created lazily by store() under the class lock and then shared by every plugin instance.
     */
    private static PassStore store;

    /// The ad being shown, if any.
    private static RewardedAdController running;

    private PassStore store() {
        synchronized (AdsPlugin.class) {
            if (store == null) store = new PassStore(getContext());
            return store;
        }
    }

    /**
     * Runs then on the main thread with the cached trust outcome, or queues it until the outcome
     * is known. The queue size decides who asks: with two calls before any answer, the first sees
     * size 1 and calls the source, and the second sees size 2 and only waits.
     */
    private void whenTrusted(Consumer<Boolean> then) {
        boolean ask;
        synchronized (AdsPlugin.class) {
            if (trusted != null) {
                final boolean outcome = trusted;
                getBridge().executeOnMainThread(() -> then.accept(outcome));
                return;
            }
            waiting.add(then);
            ask = waiting.size() == 1;
        }
        // Only the first waiting caller asks; later ones are answered by settleTrust.
        if (!ask) return;
        // Read once into a local, so the null check and the call below use the same source even if
        // trustWith runs meanwhile.
        TrustSource source = trust;
        if (source == null) {
            settleTrust(false);
            return;
        }
        source.requestTrust(AdsPlugin.this::settleTrust);
    }

    /**
     * Keeps only the first outcome, so a second answer from the source cannot flip the cached
     * value. The listeners are copied and the list is cleared under the lock, then they are run on
     * the main thread outside it, so a listener that queues again through whenTrusted does not
     * change the list being iterated.
     */
    private void settleTrust(boolean outcome) {
        List<Consumer<Boolean>> listeners;
        synchronized (AdsPlugin.class) {
            if (trusted == null) trusted = outcome;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        // Read back from trusted rather than outcome, so a late answer still hands listeners the
        // first stored outcome.
        final boolean value = trusted;
        getBridge().executeOnMainThread(() -> {
            for (Consumer<Boolean> listener : listeners) listener.accept(value);
        });
    }

    /**
     * Loads one rewarded ad for slot and resolves call once, from onDismissed, with "rewarded",
     * "closed" or "failed". While running is non-null, watch refuses other requests; onDismissed
     * clears it.
     */
    private void play(final PluginCall call, final AdPassState.AdSlot slot,
                      final PassStore store) {
        // A one-element array, so the anonymous callback can set a flag that onDismissed reads
        // later.
        final boolean[] rewarded = {false};
        running = new RewardedAdController(getActivity(),
                "YOUR_AD_UNIT_ID", new RewardedAdController.RewardCallback() {
            @Override
            public void onRewarded() {
                synchronized (store) {
                    // Locked on the store, like takeExport, so a reserve and a consume never
                    // interleave. The reward counts, and reset runs, only when reserve accepts the
                    // slot at this time and day key.
                    if (store.getState().reserve(slot, System.currentTimeMillis(), PassStore.todayKey())) {
                        rewarded[0] = true;
                        store.reset();
                    }
                }
            }

            @Override
            public void onDismissed(boolean adShown) {
                running = null;
                // A reward takes precedence over adShown. Otherwise a shown ad reports "closed",
                // and an ad that was never shown reports "failed".
                call.resolve(watchResult(rewarded[0] ? "rewarded"
                        : adShown ? "closed" : "failed", store.getState()));
            }
        });
        running.load();
    }

    /**
     * Uses the snapshot shape of a fresh AdPassState, but forces every can flag to false and
     * videosLeft to 0, so an untrusted caller sees nothing usable.
     */
    private static JSObject untrusted() {
        JSObject result = snapshot(new AdPassState());
        JSObject can = new JSObject();
        can.put("pass", false);
        can.put("slotProjectile", false);
        can.put("slotTarget", false);
        can.put("export", false);
        result.put("can", can);
        result.put("videosLeft", 0);
        return result;
    }

    private static JSObject watchResult(String result, AdPassState state) {
        JSObject payload = snapshot(state);
        payload.put("result", result);
        return payload;
    }

    /**
     * Builds the payload shared by status and watch: cooldown remaining, videos left today, the
     * three counters and a can flag for each slot. All of these are evaluated at a single now, so
     * the fields agree with one another.
     */
    private static JSObject snapshot(AdPassState state) {
        long now = System.currentTimeMillis();
        JSObject payload = new JSObject();
        payload.put("remainingMs", state.cooldownRemaining(now));
        payload.put("videosLeft", state.remainingToday());
        payload.put("slotsProjectile", state.projectileCount);
        payload.put("slotsTarget", state.targetCount);
        payload.put("exports", state.exportCount);
        JSObject can = new JSObject();
        can.put("pass", state.canUse(AdPassState.AdSlot.PASS, now));
        can.put("slotProjectile", state.canUse(AdPassState.AdSlot.SLOT_PROJECTILE, now));
        can.put("slotTarget", state.canUse(AdPassState.AdSlot.SLOT_TARGET, now));
        can.put("export", state.canUse(AdPassState.AdSlot.EXPORT, now));
        payload.put("can", can);
        return payload;
    }

    /**
     * offer is true only for PLAY or CARRIER. why is the entitlement name in lower case; for
     * example, CARRIER gives "carrier".
     */
    private static JSObject offerResult(PurchaseClassifier.Entitlement kind) {
        JSObject payload = new JSObject();
        payload.put("offer", kind.isCarrierBilling());
        payload.put("why", kind.name().toLowerCase(Locale.ROOT));
        return payload;
    }

    @PluginMethod
    public void watch(final PluginCall call) {
        // slot may be null for a missing or unrecognised key, and that case is answered as failed
        // below.
        final AdPassState.AdSlot slot = AdPassState.AdSlot.fromKey(call.getString("reward"));
        whenTrusted(trustedNow -> {
            final PassStore store = store();
            // Refuses at once unless every condition holds: trust is granted, the slot is known,
            // an earlier lookup settled on PLAY or CARRIER, no ad or lookup is running, an
            // activity exists and the slot is usable now. Because settled must already be
            // non-null, a watch made before any successful offer lookup always fails.
            if (!trustedNow || slot == null || settled == null
                    || !settled.isCarrierBilling() || running != null
                    || starting || getActivity() == null
                    || !store.getState().canUse(slot, System.currentTimeMillis())) {
                // Trusted callers get their real state and others get the untrusted view; both are
                // marked failed.
                JSObject payload = trustedNow ? snapshot(store.getState()) : untrusted();
                payload.put("result", "failed");
                call.resolve(payload);
                return;
            }
            // Set before the lookup, so a second watch in the meantime is refused. It is cleared
            // when the answer arrives.
            starting = true;
            PurchaseChecker.check(getContext(), entitlement -> {
                starting = false;
                // UNKNOWN never overwrites settled, so a timed-out check keeps the last real
                // entitlement in place.
                if (entitlement != PurchaseClassifier.Entitlement.UNKNOWN) settled = entitlement;
                // Conditions may have changed while billing was queried.
                if (!entitlement.isCarrierBilling() || running != null
                        || getActivity() == null
                        || !store.getState().canUse(slot, System.currentTimeMillis())) {
                    call.resolve(watchResult("failed", store.getState()));
                    return;
                }
                play(call, slot, store);
            });
        });
    }

    @PluginMethod
    public void offer(final PluginCall call) {
        whenTrusted(trustedNow -> {
            if (!trustedNow) {
                call.resolve(offerResult(PurchaseClassifier.Entitlement.UNKNOWN));
                return;
            }
            // A settled entitlement answers at once, with no billing lookup, so later offer calls
            // reuse the first non-UNKNOWN answer until a watch lookup replaces it.
            PurchaseClassifier.Entitlement known = settled;
            if (known != null) {
                call.resolve(offerResult(known));
                return;
            }
            // Queued before the asking check, so this call is answered by whichever lookup
            // finishes next.
            offerCalls.add(call);
            // A lookup already running answers this call too.
            if (asking) return;
            asking = true;
            PurchaseChecker.check(getContext(), entitlement -> {
                asking = false;
                if (entitlement != PurchaseClassifier.Entitlement.UNKNOWN) settled = entitlement;
                // Every queued call receives this lookup's answer, even UNKNOWN. Because UNKNOWN
                // is not stored, the next offer starts a fresh lookup.
                List<PluginCall> pending = new ArrayList<>(offerCalls);
                offerCalls.clear();
                for (PluginCall answer : pending) answer.resolve(offerResult(entitlement));
            });
        });
    }

    @PluginMethod
    public void takeExport(PluginCall call) {
        whenTrusted(trustedNow -> {
            // Stays false when trust is refused, so an untrusted caller gets ok false without
            // touching the store.
            boolean ok = false;
            if (trustedNow) {
                PassStore store = store();
                synchronized (store) {
                    // Uses the same store lock as the reward path in play. reset runs only after a
                    // consume that succeeded.
                    ok = store.getState().consumeExport();
                    if (ok) store.reset();
                }
            }
            JSObject out = new JSObject();
            out.put("ok", ok);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        whenTrusted(trustedNow -> call.resolve(trustedNow ? snapshot(store().getState()) : untrusted()));
    }
}
