/*
 * Reduces the facts gathered by one billing check to a single Entitlement, using a fixed country
 * list and Play Billing response codes. Only PLAY and CARRIER allow the offer to be shown.
 */
package com.alretix.ads;

import com.android.billingclient.api.BillingClient;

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
        // For example, a simCountry of "de" with a networkCountry of "ru" gives true, because one
        // known country outside the list is enough. Both countries blank, or both in the list,
        // gives false.
        return isNotBlank(info.simCountry) && !isRussian(info.simCountry)
                || isNotBlank(info.networkCountry) && !isRussian(info.networkCountry);
    }

    static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    static boolean isRussian(String countryIso) {
        if (countryIso == null) return false;
        // Case and surrounding spaces are ignored, so " RU " matches the entry "ru". Null never
        // matches.
        String normalized = countryIso.trim().toLowerCase(Locale.ROOT);
        for (String restricted : RESTRICTED_COUNTRIES) {
            if (restricted.equals(normalized)) return true;
        }
        return false;
    }

    /// A purchase means OWNED, a missing SIM NO_SIM, a carrier known outside [RESTRICTED_COUNTRIES]
    /// FOREIGN_CARRIER. Without billing, a carrier inside the list gives CARRIER. Then a billing
    /// country known outside the list gives ELSEWHERE, a product offered here SOLD_HERE, a billing
    /// country inside the list PLAY; anything else is UNKNOWN.
    static Entitlement classify(PurchaseInfo info) {
        // Order matters: ownership beats a missing SIM, which beats a foreign carrier, so an owner
        // with an out-of-list SIM still gets OWNED.
        if (info.ownsFromPurchases) return Entitlement.OWNED;
        if (info.noSim) return Entitlement.NO_SIM;
        if (isRestricted(info)) return Entitlement.FOREIGN_CARRIER;
        // A known out-of-list country has already returned FOREIGN_CARRIER above. So when setup
        // failed, an in-list SIM or network country gives CARRIER, and blank countries give
        // UNKNOWN.
        if (info.setupCode != BillingClient.BillingResponseCode.OK) {
            return isRussian(info.simCountry) || isRussian(info.networkCountry)
                    ? Entitlement.CARRIER : Entitlement.UNKNOWN;
        }
        // The billing country is checked before the product details, so an out-of-list country
        // yields ELSEWHERE even when the product was returned.
        if (info.configCode == BillingClient.BillingResponseCode.OK
                && isNotBlank(info.configCountry) && !isRussian(info.configCountry)) {
            return Entitlement.ELSEWHERE;
        }
        if (info.ownsFromDetails) return Entitlement.SOLD_HERE;
        // Reached with a blank or in-list config country, or with a config code that is not OK.
        // PLAY needs an in-list country, so a blank one ends as UNKNOWN.
        if (isRussian(info.configCountry)) return Entitlement.PLAY;
        return Entitlement.UNKNOWN;
    }
}
