/*
 * Exercises AdPassState's daily view cap, per-slot limits, pass cooldown and string form. The
 * tests drive reserve, canUse and refresh with a fixed clock and day number, then read the public
 * counters directly. Each test builds its own state, so no count carries over between tests.
 * Fields are also set by hand to reach edge cases without many reserve calls.
 */
package com.alretix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alretix.ads.AdPassState.AdSlot;

import org.junit.Test;

public class AdPassStateTest {

  private static final long NOW = 1_700_000_000_000L;
  private static final long MINUTE = 60_000L;
  /**
   * DAY + 1 is used as the following day; days are plain int values.
   */
  private static final int DAY = 20261216;

  @Test
  public void dailyCapStopsEverySlot() {
    AdPassState state = new AdPassState();
    // Every one of the DAILY_LIMIT reservations must pass, so SLOT_TARGET's own limit never bites
    // before the daily one.
    for (int i = 0; i < AdPassState.DAILY_LIMIT; i++) {
      assertTrue(state.reserve(AdSlot.SLOT_TARGET, NOW, DAY));
    }
    assertEquals(0, state.remainingToday());
    assertFalse(state.canUse(AdSlot.EXPORT, NOW));
    assertFalse(state.reserve(AdSlot.EXPORT, NOW, DAY));
    // A refused reserve records no export either.
    assertEquals(0, state.exportCount);
    // A new day clears the count; an earlier day does not.
    assertTrue(state.reserve(AdSlot.EXPORT, NOW, DAY + 1));
    assertEquals(1, state.shownToday);
    state.refresh(NOW, DAY);
    assertEquals(1, state.shownToday);
  }

  @Test
  public void fullSlotIsRefusedWithoutCountingAView() {
    AdPassState state = new AdPassState();
    // Setting the counter by hand fills the projectile slot without using up any daily views.
    state.projectileCount = AdPassState.SLOT_LIMIT;
    assertFalse(state.canUse(AdSlot.SLOT_PROJECTILE, NOW));
    assertFalse(state.reserve(AdSlot.SLOT_PROJECTILE, NOW, DAY));
    // A refused reserve counts no view, so shownToday stays at zero.
    assertEquals(0, state.shownToday);
    // Limits are per slot: a full projectile slot leaves the target slot open, and a null slot is
    // simply refused.
    assertTrue(state.canUse(AdSlot.SLOT_TARGET, NOW));
    assertFalse(state.canUse(null, NOW));
  }

  @Test
  public void passExtendsByHalfAnHourUnderTheTwoHourCap() {
    AdPassState state = new AdPassState();
    assertTrue(state.reserve(AdSlot.PASS, NOW, DAY));
    // A first pass starts from zero and grants 30 minutes.
    assertEquals(30 * MINUTE, state.cooldownRemaining(NOW));
    state.cooldownUntil = NOW + 100 * MINUTE;
    assertTrue(state.reserve(AdSlot.PASS, NOW, DAY));
    // 100 + 30 = 130 minutes is clipped to the 120-minute cap instead of the reserve being
    // refused.
    assertEquals(NOW + 120 * MINUTE, state.cooldownUntil);
    state.cooldownUntil = NOW + 95 * MINUTE;
    // canUse for PASS needs a full 30 minutes to fit: 95 + 30 = 125 exceeds 120, while 90 + 30 =
    // 120 is allowed.
    assertFalse(state.canUse(AdSlot.PASS, NOW));
    state.cooldownUntil = NOW + 90 * MINUTE;
    assertTrue(state.canUse(AdSlot.PASS, NOW));
  }

  @Test
  public void clockRollbackPastTwoMinutesClearsThePass() {
    AdPassState state = new AdPassState();
    state.reserve(AdSlot.PASS, NOW, DAY);
    // A one-minute step back is ignored: lastSeen keeps the later time and the pass survives.
    state.refresh(NOW - MINUTE, DAY);
    assertEquals(NOW, state.lastSeen);
    assertEquals(NOW + 30 * MINUTE, state.cooldownUntil);
    // Three minutes back counts as a rollback: refresh reports true, drops the pass and moves
    // lastSeen back to the new time.
    assertTrue(state.refresh(NOW - 3 * MINUTE, DAY));
    assertEquals(0, state.cooldownUntil);
    assertEquals(NOW - 3 * MINUTE, state.lastSeen);
  }

  @Test
  public void parseRejectsBadStringsAndReadsWhatSerializeWrites() {
    // Each bad string breaks one rule: null, a wrong version tag, seven fields, a trailing
    // separator, a negative value, too-large values in the fifth and seventh fields, or a
    // non-number.
    String[] bad = {
      null, "v2;0;0;0;0;0;0;0", "v1;0;0;0;0;0;0", "v1;0;0;0;0;0;0;0;", "v1;-1;0;0;0;0;0;0",
      "v1;0;0;0;11;0;0;0", "v1;0;0;0;0;0;21;0", "v1;0;0;0;0;0;0;x",
    };
    for (String raw : bad) assertNull(raw, AdPassState.parse(raw));

    AdPassState state = new AdPassState();
    state.reserve(AdSlot.PASS, NOW, DAY);
    state.reserve(AdSlot.EXPORT, NOW, DAY);
    String raw = state.serialize();
    // Serializing a parsed copy gives back the same string, so no field is lost on the way
    // through.
    assertEquals(raw, AdPassState.parse(raw).serialize());
    // The export reserved before serializing survives parsing and can be consumed; a fresh state
    // has none to consume.
    assertTrue(AdPassState.parse(raw).consumeExport());
    assertFalse(new AdPassState().consumeExport());
  }
}
