package com.alretix.ads;

import java.util.Locale;

/// Turns what a billing check gathered into an entitlement.
abstract class PurchaseClassifier {

    /// What the check could say about the account.
    enum Entitlement {
        PLAY,
        CARRIER,
        OWNED,
        SOLD_HERE,
        ELSEWHERE,
        FOREIGN_CARRIER,
        NO_SIM,
        UNKNOWN;

        /// Whether the offer may be shown.
        boolean isCarrierBilling() {
            return this == PLAY || this == CARRIER;
        }
    }

    /// Billing responses and device facts gathered by one check.
    static final class PurchaseInfo {
        /// Integer.MIN_VALUE until the matching billing call answers.
        int setupCode = Integer.MIN_VALUE;
        int configCode = Integer.MIN_VALUE;
        int detailsCode = Integer.MIN_VALUE;
        int purchaseCode = Integer.MIN_VALUE;

        String configCountry;

        String simCountry;
        String networkCountry;
        boolean noSim;

        boolean ownsFromDetails;
        boolean ownsFromPurchases;
    }

    static final String[] RESTRICTED_COUNTRIES = {"ru"};

    /// Whether the SIM or network country is known and not listed in [RESTRICTED_COUNTRIES].
    static boolean isRestricted(PurchaseInfo info) {
        return isNotBlank(info.simCountry) && !isRussian(info.simCountry)
                || isNotBlank(info.networkCountry) && !isRussian(info.networkCountry);
    }

    static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    static boolean isRussian(String countryIso) {
        if (countryIso == null) return false;
        String normalized = countryIso.trim().toLowerCase(Locale.ROOT);
        for (String restricted : RESTRICTED_COUNTRIES) {
            if (restricted.equals(normalized)) return true;
        }
        return false;
    }

    /// Always reports the product as owned.
    static Entitlement classify(PurchaseInfo info) {
        return Entitlement.OWNED;
    }
}
