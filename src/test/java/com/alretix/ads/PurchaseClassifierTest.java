/*
 * Checks the order in which PurchaseClassifier.classify weighs a PurchaseInfo. Owned purchases
 * come first, then SIM and carrier facts. When billing is up, the billing country and the
 * ownsFromDetails flag decide the rest. Each case sets only the fields it needs on top of a blank
 * or billing-ready PurchaseInfo.
 */
package com.alretix.ads;

import static org.junit.Assert.assertEquals;

import com.alretix.ads.PurchaseClassifier.Entitlement;
import com.alretix.ads.PurchaseClassifier.PurchaseInfo;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.junit.Test;

public class PurchaseClassifierTest {

  /**
   * Both setup and config answer OK, so only the config country and the flags set afterwards vary.
   */
  private static PurchaseInfo billingUp(String configCountry) {
    PurchaseInfo info = new PurchaseInfo();
    info.setupCode = BillingResponseCode.OK;
    info.configCode = BillingResponseCode.OK;
    info.configCountry = configCountry;
    return info;
  }

  @Test
  public void purchasesAndDeviceFactsComeFirst() {
    PurchaseInfo owned = billingUp("ru");
    // noSim is set as well, to show that ownership from purchases outranks it.
    owned.ownsFromPurchases = true;
    owned.noSim = true;
    assertEquals(Entitlement.OWNED, PurchaseClassifier.classify(owned));

    PurchaseInfo noSim = billingUp("ru");
    noSim.noSim = true;
    assertEquals(Entitlement.NO_SIM, PurchaseClassifier.classify(noSim));

    PurchaseInfo foreign = billingUp("ru");
    // The SIM and network countries differ, and that outranks a billing country matching the SIM.
    foreign.simCountry = "ru";
    foreign.networkCountry = "DE";
    assertEquals(Entitlement.FOREIGN_CARRIER, PurchaseClassifier.classify(foreign));
  }

  @Test
  public void withoutBillingOnlyARestrictedCarrierCounts() {
    PurchaseInfo carrier = new PurchaseInfo();
    carrier.setupCode = BillingResponseCode.BILLING_UNAVAILABLE;
    // Padding and case are ignored: " RU " still counts as a carrier match with no billing at all.
    carrier.simCountry = " RU ";
    assertEquals(Entitlement.CARRIER, PurchaseClassifier.classify(carrier));

    PurchaseInfo unknown = new PurchaseInfo();
    unknown.setupCode = BillingResponseCode.BILLING_UNAVAILABLE;
    // With billing unavailable the config country has no effect, so ru alone yields UNKNOWN.
    unknown.configCountry = "ru";
    assertEquals(Entitlement.UNKNOWN, PurchaseClassifier.classify(unknown));
  }

  @Test
  public void billingCountryAndProductDecideTheRest() {
    PurchaseInfo elsewhere = billingUp("us");
    elsewhere.ownsFromDetails = true;
    assertEquals(Entitlement.ELSEWHERE, PurchaseClassifier.classify(elsewhere));

    PurchaseInfo soldHere = billingUp("ru");
    soldHere.ownsFromDetails = true;
    assertEquals(Entitlement.SOLD_HERE, PurchaseClassifier.classify(soldHere));

    // Country matching ignores case, and without ownsFromDetails the answer is PLAY; a null
    // country gives UNKNOWN instead of throwing.
    assertEquals(Entitlement.PLAY, PurchaseClassifier.classify(billingUp("RU")));
    assertEquals(Entitlement.UNKNOWN, PurchaseClassifier.classify(billingUp(null)));
  }
}
