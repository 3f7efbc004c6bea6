/*
 * Runs one time-limited sequence of Play Billing calls plus a telephony read, and reduces them to
 * an Entitlement through PurchaseClassifier. check hands a fresh CheckSession to the main looper.
 * The session connects a BillingClient, then reads, in order, the setup code, the billing config,
 * the product details for PRODUCT_ID and the owned in-app purchases, recording each answer in one
 * PurchaseInfo. Every billing callback is posted back to the same main-thread handler. A timeout,
 * a disconnect or a thrown setup error ends the session with UNKNOWN, and finish makes sure the
 * listener hears exactly one answer.
 */
package com.alretix.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/// Queries Play Billing and the device's telephony state to decide the entitlement.
abstract class PurchaseChecker {

    /// Delivered after every [check] on the main thread.
    interface ResultListener {
        void onResult(PurchaseClassifier.Entitlement entitlement);
    }

    /// Runs one best-effort read and delivers the entitlement on the main thread.
    static void check(final Context context, final ResultListener listener) {
        // The application context is kept so that a session lasting up to TIMEOUT_MS holds no
        // reference to the caller's context.
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Started from a posted runnable, so the whole session, start() included, runs on the main
        // thread even when check is called from another thread.
        handler.post(() -> new CheckSession(appContext, handler, listener).start());
    }

    private static final class CheckSession {
        private final Context context;
        private final Handler handler;
        private final ResultListener listener;
        /**
         * Filled step by step. Fields whose step never ran keep their defaults, and classify reads
         * those as not OK.
         */
        private final PurchaseClassifier.PurchaseInfo info = new PurchaseClassifier.PurchaseInfo();
        private BillingClient client;
        /**
         * Set by finish. Every later callback checks it and returns, so answers that arrive after
         * a timeout are dropped.
         */
        private boolean finished;

        CheckSession(Context context, Handler handler, ResultListener listener) {
            this.context = context;
            this.handler = handler;
            this.listener = listener;
        }

        void start() {
            // The timeout is armed first, so it also covers a connection that never calls back. If
            // the session has already finished, it does nothing.
            handler.postDelayed(this::onTimeout, TIMEOUT_MS);
            try {
                // The client allows pending one-time purchases and has a listener that ignores
                // pushed purchase updates; purchases are read only through queryPurchasesAsync.
                client = BillingClient.newBuilder(context)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                        .setListener((result, purchases) -> {
                        })
                        .build();
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        // Posted to handler, so session state is changed only from the main-thread
                        // queue.
                        handler.post(() ->
                                CheckSession.this.onSetupResponse(result.getResponseCode()));
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect at any stage ends the check with UNKNOWN; if an answer was
                        // already given, finish ignores it.
                        handler.post(() -> CheckSession.this.finish(PurchaseClassifier.Entitlement.UNKNOWN));
                    }
                });
            } catch (Exception error) {
                // Any exception while building or connecting ends the check at once with UNKNOWN,
                // and the pending timeout then finds it finished.
                finish(PurchaseClassifier.Entitlement.UNKNOWN);
            }
        }

        private void onSetupResponse(int responseCode) {
            if (finished) return;
            info.setupCode = responseCode;
            // SIM data is read whatever the setup outcome, because classify can still answer
            // CARRIER from the SIM country when setup failed.
            readSimInfo();
            // A failed setup skips every further billing call, so classify sees only the device
            // facts and the setup code.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                finish(PurchaseClassifier.classify(info));
                return;
            }
            client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(),
                    (result, billingConfig) -> handler.post(() ->
                            CheckSession.this.onConfig(result, billingConfig)));
        }

        private void onConfig(BillingResult result, BillingConfig billingConfig) {
            if (finished) return;
            info.configCode = result.getResponseCode();
            // A null config leaves configCountry null, which classify treats as an unknown
            // country.
            info.configCountry = billingConfig != null ? billingConfig.getCountryCode() : null;
            queryProductDetails();
        }

        private void queryProductDetails() {
            // Asks only for the single in-app product PRODUCT_ID.
            List<QueryProductDetailsParams.Product> products = Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(PRODUCT_ID)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
            client.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                    (result, queryResult) -> handler.post(() ->
                            CheckSession.this.onProductDetails(result, queryResult)));
        }

        private void onProductDetails(BillingResult result,
                                      QueryProductDetailsResult queryResult) {
            if (finished) return;
            info.detailsCode = result.getResponseCode();
            if (queryResult != null) {
                for (ProductDetails details : queryResult.getProductDetailsList()) {
                    // A returned details entry for PRODUCT_ID sets ownsFromDetails, which classify
                    // turns into SOLD_HERE when no earlier rule applies.
                    if (PRODUCT_ID.equals(details.getProductId())) info.ownsFromDetails = true;
                }
            }
            // Purchases are queried whatever the details response code, so both codes are
            // recorded.
            queryPurchases();
        }

        private void queryPurchases() {
            client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (result, purchases) -> handler.post(() -> CheckSession.this.onPurchases(result, purchases)));
        }

        private void onPurchases(BillingResult result, List<Purchase> purchases) {
            if (finished) return;
            info.purchaseCode = result.getResponseCode();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // A purchase that lists PRODUCT_ID among its products sets ownsFromPurchases,
                    // which classify ranks above every other fact.
                    if (purchase.getProducts().contains(PRODUCT_ID)) info.ownsFromPurchases = true;
                }
            }
            finish(PurchaseClassifier.classify(info));
        }

        private void onTimeout() {
            finish(PurchaseClassifier.Entitlement.UNKNOWN);
        }

        /// Delivers the first answer only and closes the billing connection.
        private void finish(PurchaseClassifier.Entitlement entitlement) {
            // This guard makes finish act once: the first of timeout, disconnect, error or normal
            // completion decides the answer.
            if (finished) return;
            finished = true;
            try {
                // Failures while ending the connection are swallowed, so the listener is still
                // called.
                if (client != null) client.endConnection();
            } catch (Exception ignored) {
            }
            listener.onResult(entitlement);
        }

        /// Records SIM and network countries and whether a telephony device lacks a SIM.
        private void readSimInfo() {
            try {
                TelephonyManager telephony =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                boolean handset = context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_TELEPHONY);
                // Without a TelephonyManager, a device that declares the telephony feature counts
                // as having no SIM, and one without the feature does not.
                if (telephony == null) {
                    info.noSim = handset;
                    return;
                }
                info.simCountry = telephony.getSimCountryIso();
                info.networkCountry = telephony.getNetworkCountryIso();
                // noSim needs both the telephony feature and an absent SIM, so a device without
                // telephony is never NO_SIM on this path.
                info.noSim = handset
                        && telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
            } catch (Exception e) {
                // Any failure while reading counts as no SIM, which classify turns into NO_SIM
                // unless a purchase was found.
                info.noSim = true;
            }
        }
    }

    static final String PRODUCT_ID = "armor_simulator_full";

    /**
     * Upper bound of 10 seconds on one check; after that the answer is UNKNOWN.
     */
    private static final long TIMEOUT_MS = 10_000;
}
